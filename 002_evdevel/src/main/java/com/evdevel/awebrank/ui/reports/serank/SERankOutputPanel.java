package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.change.ChangeType;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.reports.HeaderClickHandler;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.event.ReportInputListener;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class SERankOutputPanel extends AbstractReportPanel
{
	/* flags used for cache invalidation */
	private int cachedViewMode = -1;
	/**
	 * Last seen filter-enabled state. reloadIfChanged compares against it to decide whether the
	 * view must be rebuilt.
	 */
	private boolean filterEnabled;

	private ReportController controller;

	private ReportContext reportInput;

	/** The table renderer that paints the column headers */
	private HeaderRenderer headerRenderer;

	/** The raw data */
	private ArrayList rawData;

	/** A list with the filtered data */
	private FilteredSERankDataList filteredData;
	private SERankView view;

    /* cached data model */
	private com.evdevel.data.DataRange cachedRangeData = null;
	private com.evdevel.data.DataFilterSetting cachedDateFilter = null;

	/** Table model for the report */
	private ReportData tableModel;

	/** The column comparator for the rank report columns */
	private SERankComparator rankComparator;

	private ResourceBundle resources;

	/** The panel hosting the report data table */
	private JPanel panel;

	/** The report data table */
	private JTable table;

	/** The table cell renderer that paints the report cell values */
	private CellRenderer cellRenderer;

	/** Action to open target URL in browser */
	private Action openUrlAction;

	/** Action to display the Position tab */
	private Action openPositionAction;

	/** Pop-up menu to display when the user right-clicks in the table. */
	private JPopupMenu popupMenu;

	/** Menu action: highlight top date */
	private TopDateAction topDateAction;

	/**
	 * The sorting order used when the report was initialized.
	 * This value is stored in the ped when the settings are saved.
	 */
	private int sortColumnHandle;

	/** The key used for handle to sort column order for the SE rank report */
	public static final String sortByColumnKey = "SERank.SortByColumn";

	/** The total column count */
	private static final int columnCount =
		ReportController.COLUMN_KEYS.length+2;
	/**
	 * Used in the computation of the order handle. Is > columnCount.
	 * @see SERankOutputPanel#sortColumnHandle
	 */
	private static final int columnStride = (columnCount << 1);

	/**
	 * Used in the computation of the order handle.
	 * @see #sortColumnHandle
	 */
	private static final int sortKind = 3;

	/**
	 * This is the default order handle.
	 * @see #sortColumnHandle
	 */
	public static final int defaultSortKey =
	    (  0 + (     columnCount     * ((0) +
		    (     sortKind             * (0)) ) ));

	/** The key used to retrieve the column widths */
	public static final String columnWidthKey = "SERank.ColumnWidth";

	/** Use this to store the column widths */
	private int[] columnWidths =
		new int[7];

	private static final int MODE_BY_URL = 0;
	private static final int MODE_BY_SE_ID = 1;

	/** Copy link to clipboard action */
    private Action copyLinkAction;

	// end Members

	//-------------------------------------------------------------------------
	// Constructors.
	//-------------------------------------------------------------------------

	/** Constructor
	 * @param reportPanel
	 */
	public SERankOutputPanel(ReportPanel reportPanel, ReportContext reportInput, SERankView view)
	{
		super(reportPanel);

		resources = Application.GetResourceBundle();
		controller = (ReportController)reportPanel;
		this.reportInput = reportInput;
		this.reportInput.addInputListener((ReportInputListener)this);
		filteredData = new FilteredSERankDataList();
		this.view = view;
	}

	//-------------------------------------------------------------------------
	// Methods.
	//-------------------------------------------------------------------------

	@Override
	public boolean isSelectable() { return true; }

	public JPanel getOrCreatePanel()
	{
		if ( panel == null )
		{
			panel = new JPanel( new BorderLayout() );
			table = new JTable();

			// table header cannot be reordered
			table.getTableHeader().setReorderingAllowed( false );

			CustomScrollPane sp = new CustomScrollPane( table );

			panel.add( sp, BorderLayout.CENTER );
		}

		return panel;
	}

	public JPanel getPanel() { return panel; }

	public void initSorting()
	{
		ProjectStorage2 ped = getProject().GetProjectStorage();
		// prepareModel runs before the comparator is created, so on the first call configureTable
		// gives HeaderRenderer a null comparator. SetComparator below replaces it.
		prepareModel();

		// The stored handle falls back to defaultSortKey. That key works out to 0 + columnCount *
		// (0 + 3 * 0) = 0.
		sortColumnHandle =
			ped.getInt(
				sortByColumnKey,
				defaultSortKey
			);

		rankComparator = new SERankComparator(
	    	sortColumnHandle,
			sortKind,
			columnCount,
			columnStride);

	    rankComparator.setActive(true);

		ReportUtils.initSortColumns(
			rankComparator,
			view.getSelectedColumns(),
			ReportController.COLUMN_ORDER,
			6);

	    headerRenderer.SetComparator(rankComparator);

			// Restores the column widths that were saved under columnWidthKey.
			ReportUtils.restoreColumnWidths(
				getProject(),
				table.getColumnModel(),
				columnWidths,
				columnWidthKey,
				1);
	}

	public void saveSortState()
	{
		ProjectStorage2 ped = getProject().GetProjectStorage();

		int sortByHandle = 0;
		if ( rankComparator != null )
		{
			sortByHandle = rankComparator.getOrderHandle();
		}
		// The value is written only when the order differs from the one read at init. When no
		// comparator exists, the handle 0 is the default key.
		if ( sortByHandle != sortColumnHandle )
		{
			ped.putInt( sortByColumnKey,
					 sortByHandle);
		}

		ReportUtils.storeColumnWidths( getProject(), table.getColumnModel(),
								 	 columnWidths,
								 	 columnWidthKey );
	}

	//-------------------------------------------------------------------------
	//  Overrides of ReportPanel.
	//-------------------------------------------------------------------------

	public void unregisterPanel()
	{
		controller.removePanel(this);
	}

	public void refreshColumns()
	{
		// save column widths
		ReportUtils.storeColumnWidths( getProject(), table.getColumnModel(),
				columnWidths, columnWidthKey );

		// fire a structure changed event
		tableModel.fireTableStructureChanged();

		headerRenderer.SetComparator(rankComparator);
		ReportUtils.restoreColumnWidths(
			getProject(),
			table.getColumnModel(),
			columnWidths,
			columnWidthKey,
			1);
	}

	//-------------------------------------------------------------------------
	//  Overrides of OutputPanel.
	//-------------------------------------------------------------------------

	@Override
	public String getDescription() { return null; }

	//-------------------------------------------------------------------------
	//  Overrides of ReportPanel.
	//-------------------------------------------------------------------------

	@Override
	public String getPanelName()
	{
		return "SERankOutputPanel";
	}

	/**
	 * Returns a <code>Vector</code> of <code>RankData</code>
	 * that has been first filtered then sorted.
	 * @see SERankOutputPanel#filteredData
	 */
	public Object copyFilteredData()
	{
		return new Vector( filteredData );
	}

	/**
	 * @return null
	 */
	@Override
	public AbstractResultSet getExtraResultSet()
	{
		return null;
	}

	@Override
	public synchronized void reloadData()
	{
		view.getFilterSelector().InitFilters(view.getFilterType(), this);
		SEResultSet allResults = Application.GetStorage().getSEResultSet(this);

		rankComparator.setProject((Project)view.getOwnerPanel().getProjectObject());
		rankComparator.getResultComparator().setResultSet(allResults);

		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				view.getFilterSelector().ResetSelectedItem();
			}
		});


		Query selectedQuery =
			KeywordInputPanel.getInstance(
					(Project)getReportPanel().getProjectObject()).
					getSelectedQuery();

		int queryId = -1;
		if ( selectedQuery != null )
		{
			queryId = selectedQuery.GetID();
		}

		// No keyword is selected, so the table is emptied instead of loaded. queryId stays -1 only
		// on this path, which returns here.
		if ( selectedQuery == null )
		{
			clearData();
			return;
		}

		// URL input panel
		AbstractList selectedPages = URLInputPanel.getInstance(
					(Project)getReportPanel().getProjectObject()).
					getSelectedPages();

		// A null or empty page selection also empties the table. GetSERankData is never asked for
		// zero page ids.
		if ( selectedPages == null || selectedPages.size() == 0 )
		{
			clearData();
			return;
		}

		// Search engine input panel
		int seId = SEInputPanel.getDefault(
			(Project)getReportPanel().getProjectObject()).
			getSelectedSEId();

		// get the date interval
		int jd0 = reportInput.getStartDateInput().getDate().
			GetJulianDay();
		int jd1 = reportInput.getEndDateInput().getDate().
			GetJulianDay();

		// we have everything we need
		// now check if we have to reload the data
		if ( !isDirty() )
		{
			loadRows(queryId, selectedPages, jd0, jd1, true, true);
			markLoaded();
			return;
		}

		ChangeType changeType =
			controller.getChange(
				controller.getActiveView());

		/* changeType can be null if the range data panel has
		 * changed
		 */
		if ( changeType == null )
		{
			reloadIfChanged( jd0, jd1, seId, selectedPages, queryId );
			return;
		}
		else
		if ( needsFullReload( changeType ) )
		{
			loadRows( queryId, selectedPages, jd0, jd1, true, true );
		}
		else
		if ( needsPartialReload( changeType ) )
		{
			loadRows(
				queryId,
				selectedPages,
				jd0,
				jd1,
				false,
				changeType.contains(ChangeType.VIEW));
		}

		// The recorded change is cleared once it has been handled. If the change matches neither
		// the full nor the partial sets, nothing is reloaded but the change is still cleared.
		controller.setChange(
			controller.getActiveView(),
			null);
	}

	//-------------------------------------------------------------------------
	//  Implementation of ReportPanel abstract methods
	//-------------------------------------------------------------------------

	@Override
	public int getDefaultId() { return 0; }

	@Override
	public JulianDay getEndDate() { return null; }

	@Override
	public JulianDay getStartDate() { return null; }

	@Override
	public int getKind() { return 0; }

	/**
	 * Load the data that will be displayed into the table
	 * @param queryId the handle of the keyword to be loaded
	 * @param selectedPages the selected URLs
	 */
	void loadRows(
		int queryId,
		AbstractList selectedPages,
		int startJD,
		int endJD,
		boolean reloadAll,
		boolean reloadView)
	{

		// find out if we need to reload all data
		if ( reloadAll )
		{
			// Page ids are gathered in selection order and passed with the keyword and the Julian
			// day range to fetch raw rows.
			ArrayList ids = new ArrayList();

			Iterator i = selectedPages.iterator();
			while ( i.hasNext() )
			{
				DomainPage domainPage = (DomainPage)i.next();
				ids.add( IntegerUtils.toInteger(domainPage.GetId() ) );
			}

			rawData = getProject().GetSERankData(
				this,
				queryId,
				ids,
				startJD,
				endJD);
		}

		// update the cached filter
		cachedRangeData = toDataRange(controller.getActiveView().getRangeData());
		cachedDateFilter = reportInput.getDateFilter();

		if ( reloadView )
		{
			rebuildFilteredData();
		}

	    // redraw data, update selection
	    updateSelectionAndUrls(reloadAll);

		// Swing models must be touched on the event thread. This runs inline when already on it
		// and is posted otherwise.
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// update the horizontal grid lines
				ReportUtils.toggleHorizontalLines(table, ReportColors.isHorizontalLinesEnabled());

				// notify changes
				tableModel.SetData(filteredData);
				tableModel.fireTableDataChanged();
			}
		};
		if (EventQueue.isDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}// loadRows

	/**
	 * Update selection based on change type and search criteria
	 *
	 * @param reloadAll whether all data has been reloaded
	 */
	private void updateSelectionAndUrls(boolean reloadAll)
	{
		if ( this.filteredData == null )
		{
			return;
		}

		ChangeType changeType =
			controller.getChange(
				controller.getActiveView());

		Project project = getProject();
		Iterator it = filteredData.iterator();
		while ( it.hasNext() )
		{
			RankData data = (RankData) it.next();
			data.SetSelected(
		    	project.IsSEInSelectedList(
		    		data.GetSEId()
				)
			);
			// Selection is refreshed for every row on every load.
			if ( !reloadAll
				 && changeType != null
				 && changeType.contains(ChangeType.URL_DISPLAY) )
			{
				String url = data.GetURL();
				data.SetURLColor(
					project.GetURLColor(url, data.GetMatchedPages(), this));
				data.SetDisplayString(
					project.GetURLDisplayString(url, data.GetMatchedPages(), this));
			}
		}
	}

	//-------------------------------------------------------------------------
	//  Private methods.
	//-------------------------------------------------------------------------

	/**
	 * Prepares the table model upon changes in the the project
	 */
	private void prepareModel()
	{
		if ( tableModel == null )
		{
			tableModel = new ReportData();

			table.setModel(tableModel);

			configureTable((Project)((ReportController)getReportPanel()).getProjectObject(),
					        view);

			installListeners();
		}
		else
		{
			// reset the model cache
			tableModel = new ReportData();

			// setup the table model
			table.setModel(tableModel);
		}
	}

	/** Configures the main table with the cell and header renderers
	 * and the grid settings
	 */
	private void configureTable(
		Project project,
		OutputView outputView)
	{
		cellRenderer = new CellRenderer(outputView);

		table.setDefaultRenderer(
		   RankData.class,
		   cellRenderer);

   		JTableHeader tableHeader = table.getTableHeader();
   		headerRenderer = new HeaderRenderer(
   			rankComparator,
   			view,
    		columnCount,
    		2);

   		tableHeader.setDefaultRenderer(headerRenderer);

		// override default inter-cell spacing
		table.setIntercellSpacing(new Dimension(0, 1));
		table.setShowVerticalLines(false);
	}

	/**
	 * Adds listeners to table headers and body.
	 */
	private void installListeners()
	{
		openUrlAction = new OpenURLAction();

		TableMouseListener mouseListener = new TableMouseListener();
		table.addMouseListener(mouseListener);

		JTableHeader tableHeader = table.getTableHeader();
		HeaderMouseListener headerListener =
			new HeaderMouseListener(table, headerRenderer, view);
		// Column offset 2 matches the 2 given to HeaderRenderer. columnCount is the key count plus
		// 2.
		headerListener.setColumnOffset(2);
		tableHeader.addMouseListener(headerListener);
	}

	/**
	 * Returns the action to be performed when the corresponding menu
	 * item is selected.
	 * <p>
	 *
	 * <b>Note:</b> It is used in multiple contexts, so we need to
	 * enforce way of not creating it more than once.
	 *
	 * @return The action.
	 */
	private Action getPositionAction()
	{
		if (openPositionAction == null)
			openPositionAction = new OpenPositionAction();

		return openPositionAction;
	}

	/**
	 * Returns the action to be performed when the Open option is selected
	 * from the context menu.
	 *
	 * <b>Note:</b> It is used in multiple contexts, so we need to
	 * enforce way of not creating it more than once.
	 *
	 * @return The action.
	 */
	private Action getOpenUrlAction()
	{
		if (openUrlAction == null)
			openUrlAction = new OpenURLAction();

		// The enabled state is recomputed each time the menu is built, because the selected
		// columns can change between menus.
		openUrlAction.setEnabled( isUrlColumnSelected() );

		return openUrlAction;
	}

	/**
	 * Builds a context menu to be displayed when the user
	 * right-clicks in the table.
	 *
	 * @return The menu.
	 */
	private JPopupMenu buildContextMenu(Integer bestDate)
	{
		popupMenu = new JPopupMenu();
		popupMenu.add(getOpenUrlAction());
		popupMenu.add(getCopyLinkAction());
		popupMenu.add(getPositionAction());

		// -1 or null means there is no best date, so the top-date item and its separator are left
		// out.
		if (bestDate != null && bestDate.intValue() != -1)
		{
			topDateAction = new TopDateAction(bestDate, reportInput);
			popupMenu.addSeparator();
			popupMenu.add(topDateAction);
		}
		return popupMenu;
	}

	/**
	 * Returns <code>true</code> if the URL column is among the selected columns.
	 * This is used to enable/disable the open URL context menu item.
	 */
	private boolean isUrlColumnSelected()
	{
		int[] columns = view.getSelectedColumns();
		if ( columns == null ) return false;
		for (int i = 0; i < columns.length; i++) {
			// Selected column index 5 is treated as the URL column. Both the open action and the
			// copy action depend on it.
			if ( columns[i] == 5 ) return true;
		}
		return false;
	}

	/**
     * Returns the action to copy the selected link
     * to the clipboard.
     *
     * @return The action.
     */
    private Action getCopyLinkAction() {
        if ( copyLinkAction == null ) {
            copyLinkAction = new SRCopyLinkAction();
        }
        copyLinkAction.setEnabled( isUrlColumnSelected() );
        return copyLinkAction;
    }

	/** Returns the current project */
	private Project getProject() {
		return (Project)((ReportController)getReportPanel()).
			getProjectObject();
		}

	/**
	 * Checks if something has changed and reloads the data as necessary.
	 * First checks if the date filter or the date range has been modified,
	 * and if yes, reloads the data from DB.
	 */
	private void reloadIfChanged(
		int jd0,
		int jd1,
		int seId,
		AbstractList selectedPages,
		int queryId )
	{
		// check if the date range has been updated
		com.evdevel.data.DataRange dataRange = toDataRange(
			controller.getActiveView().
				getRangeData());

		com.evdevel.data.DataFilterSetting dateFilter =  reportInput.getDateFilter();

		boolean reloadAll = false;
		// A null date filter never triggers a reload. A changed date filter reloads from the store
		// only if ReportContext.requiresReload says so, though it is cached either way.
		if ( dateFilter != null && !dateFilter.equals( cachedDateFilter ) )
		{
			cachedDateFilter = dateFilter;
			reloadAll = ReportContext.requiresReload(dateFilter);
		}

		// Any change in the range data forces a full reload and overrides the date filter's
		// decision.
		if ( (dataRange != null && !dataRange.equals( cachedRangeData )) )
		{
			cachedRangeData = dataRange;
			reloadAll = true;
		}

		boolean reloadView = false;

		/* check if the filter has been enabled or disabled */
		if ( filterEnabled != controller.isFilterEnabled() )
		{
			filterEnabled = controller.isFilterEnabled();
			reloadView = true;
		}

		/* check if the table changed */
		int oldMode = cachedViewMode;
		cachedViewMode = ((SERankView)controller.
			getActiveView()).getViewMode();
		if ( oldMode != cachedViewMode )
		{
			reloadView = true;
		}

		// Precedence: a full reload also rebuilds the view; otherwise the view is rebuilt only if
		// the filter flag or the view mode changed.
		if ( reloadAll )
		{
			loadRows( queryId, selectedPages, jd0, jd1, true, true );
		}
		else
		if ( reloadView == false )
		{
			loadRows( queryId, selectedPages, jd0, jd1, false, false );
		}
		else
		{
			 loadRows( queryId, selectedPages, jd0, jd1, false, true );
		}
	}

	/**
	 * Returns true if the change requires reloading all data.
	 */
	private boolean needsFullReload(ChangeType changeType)
	{
		return (
			changeType.contains(ChangeType.PROJECT) ||
			changeType.contains(ChangeType.QUERIES) ||
			changeType.contains(ChangeType.PAGES) ||
			changeType.contains(ChangeType.SEARCH_ENGINES) ||
			changeType.contains(ChangeType.RANKINGS) ||
			changeType.contains(ChangeType.DATE_RANGE) ||
			changeType.contains(ChangeType.DOMAINS) ||
			changeType.contains(ChangeType.KEYWORDS) ||
			changeType.contains(ChangeType.STORAGE)
		);
	}

	private boolean needsPartialReload(ChangeType changeType)
	{
		return (
			changeType.contains(ChangeType.SELECTION) ||
			changeType.contains(ChangeType.COLUMNS) ||
			changeType.contains(ChangeType.SETTINGS) ||
			changeType.contains(ChangeType.URL_DISPLAY) ||
			changeType.contains(ChangeType.VIEW)
		);
	}

	/**
	 * Rebuilds the the internal data `filteredData' based on the current
	 * underlying data `rawData' and the current view settings
	 */
	synchronized void rebuildFilteredData()
	{
		if ( filteredData != null )
		{
		    filteredData.clear();
		}
		else
		{
		    filteredData = new FilteredSERankDataList();
		}

		// With no raw data, filteredData becomes null instead of staying as an empty list.
		// updateSelectionAndUrls returns early on null, and SetData treats null as an empty table.
		if ( rawData == null )
		{
		    filteredData = null;
		    return;
		}

		// When the active view is not an SE rank view, only view 0 is checked for a valid option.
		// filteredData stays empty and is not sorted.
		if ( controller.getActiveView() instanceof SERankView == false )
		{
		    SERankView view = (SERankView)controller.getView(0);

		    if ( view.isActive() )
		    {
		        if ( !view.hasValidOption() )
		        {
		            view.selectValidOption();
		        }
		    }

		    return;
		}

		// Order matters here: all raw rows are copied first, then the row filter and the extended
		// filter narrow them, and the sort comes last so it only sees the rows that survive.
		filteredData.addAll(rawData);

		SERankView view = (SERankView)controller.
			getActiveView();

		Filter rowFilter = null;
	    if (controller.isFilterEnabled()) {
	        rowFilter = view.getRowFilter();
		}
	    filteredData.ExtractFilteredData( rowFilter );
		filteredData.FilterByCriteria();

	    // sort according to the actual underlying sorter
	    Collections.sort(filteredData, rankComparator);

	}

	private void clearData()
	{
	    if ( rawData != null)
	    {
	        rawData.clear();
	    }
	    if ( filteredData != null )
	    {
	        filteredData.clear();
	    }
		refreshTable();
	}

	private void refreshTable()
	{
	    if ( EventQueue.isDispatchThread() ) {
			tableModel.SetData(filteredData);
			tableModel.fireTableDataChanged();
	    } else {
	        SwingUtilities.invokeLater(
	            new Runnable()
	            {
	                public void run() {
	        			tableModel.SetData(filteredData);
	        			tableModel.fireTableDataChanged();
	                }
	            }
	        );
	    }
	}

	//-------------------------------------------------------------------------
	//  Inner classes.
	//-------------------------------------------------------------------------
    private class SRCopyLinkAction extends CopyLinkAction {

        @Override
        protected String RetrieveLink() {
            int viewRow = table.getSelectedRow();
            int dataCol = table.convertColumnIndexToModel(0);
            Object val  = table.getModel().getValueAt(viewRow, dataCol);

            if ( !(val instanceof RankData) ) {
                return null;
            }

            return ((RankData)val).GetURL();
        }
    }

	/**
	 * Table model class for the main data table.
	 */
	private class ReportData extends AbstractTableModel
	{
		/** The raw data */
		private Vector mData = new Vector();

		public ReportData()
		{
		}

		public void SetData(Vector vector)
		{
			mData.clear();
			if ( vector != null )
			{
				mData.addAll(vector);
			}
		}

		/** Returns the number of columns currently displayed */
		public int getColumnCount() {
			// Model column 0 is the search engine column; each further model column maps to
			// selected column col-1.
			return view.getSelectedColumns().length + 1;
		}

		public int getRowCount() { return mData.size(); }

		/** Returns the column name for a given column index */
		@Override
		public String getColumnName(int col) {
			if ( col == 0 ) {
				return Messages.getString(
					resources, "cr.se");
			}

			int[] cols = view.getSelectedColumns();

			return Messages.getString(resources,
				ReportController.COLUMN_KEYS[
					cols[col-1]]);
		}

		/** Returns <code>RankData.class</code> always */
		@Override
		public Class getColumnClass(int col) { return RankData.class; }

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Every column returns the whole row object, and CellRenderer picks out the field to
			// paint. Because of this the column argument in getValueAt callers does not matter.
			return mData.get(rowIndex);
		}

	}

	/** The mouse listener that is attached to the table */
	private class TableMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			// A double press opens the URL and does not show the popup on press.
			if (e.getClickCount() > 1)
			{
				getOpenUrlAction().actionPerformed(null);
			}
			else
			{
				showPopupIfTriggered(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			showPopupIfTriggered(e);
		}

		private void showPopupIfTriggered (MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				Point p = e.getPoint();
				int row = table.rowAtPoint(p);
				table.changeSelection(row, 0, false, false);
				RankData rankData =
					(RankData)table.getModel().getValueAt(row, 8);

				Integer bestDate = rankData.GetBestDate();

				JPopupMenu menu = buildContextMenu(bestDate);
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}// showPopupIfTriggered
	}

	/** A simple action to open a selected URL in an external browser */
	private class OpenURLAction extends AbstractAction
	{
		public OpenURLAction()
		{
			putValue( Action.NAME, Messages.getString(resources, "open.menu") );
		}

		public void actionPerformed(ActionEvent e)
		{
			int viewRow = table.getSelectedRow();
			RankData rankData = (RankData)table.getModel().
				getValueAt(viewRow, 0);

			if ( rankData == null )	return;

			String url = rankData.GetURL();
			if ( url == null ) return;

			// Runs of whitespace become %20 before the URL is handed to the browser.
			Application.GetBrowserOpener().openURL(url.replaceAll("\\s+", "%20"));
		}
	}

	/** Shows the position tab corresponding to the selected URL */
	private class OpenPositionAction extends AbstractAction
	{
		public OpenPositionAction()
		{
			putValue( Action.NAME, Messages.getString( resources, "show.position") );
		}//init

		public void actionPerformed(ActionEvent e) {
			int viewRow = table.getSelectedRow();
			int dataCol = table.convertColumnIndexToModel( 0 );
			CurrentRankOutputPanel.showPosition(
					(RankData) table.getModel().getValueAt(viewRow, dataCol));
		}//actionPerformed
	}

	/** The table header click handler */
	private class HeaderMouseListener extends HeaderClickHandler
	{
		public HeaderMouseListener(
			JTable table,
			HeaderRenderer headerRenderer,
			OutputView outputView)
		{
			super(table, headerRenderer, outputView);
		}// HeaderMouseListener.init

		@Override
		public void handleColumnMove()
		{
			// do nothing, column reordering is not supported
		}

		@Override
		public void handleOrderChange()
		{
			// The sort takes the panel lock shared with reloadData and rebuildFilteredData, so it
			// cannot interleave with a rebuild.
			synchronized(SERankOutputPanel.this) {
		        Collections.sort( filteredData, rankComparator);
			}

			// refresh table display
			refreshTable();
		}// handleOrderChange
	}

	private class FilteredSERankDataList extends Vector {
		/**
		 * Replaces this list's contents with the rows accepted by rowFilter. A null result from
		 * filterRankings leaves the list empty.
		 */
		public synchronized void ExtractFilteredData(Filter rowFilter)
		{
			AbstractList filtered = ReportUtils.
				filterRankings(
					rowFilter,
					this,
					getProject(),
					false
				);

			// filterRankings may return this same list; clearing it first would wipe the result
			// before it is copied back, so the copy is skipped in that case.
			if ( filtered != this )
			{
				clear();
				if ( filtered != null )
				{
					addAll(filtered);
				}
			}
		}

		/**
		 * With the row filter disabled this only sorts the rows in place with rankComparator; with
		 * it enabled it narrows them by the extended filter pane and then sorts.
		 */
		public synchronized void FilterByCriteria()
		{
			if ( !controller.isFilterEnabled() )
			{
				Collections.sort(this, rankComparator);
				return;
		    }

 			// When the filter is enabled this copies only rows from the enclosing panel's
 			// filteredData whose search engine name or URL matches the extended filter pane, then
 			// replaces this list's contents. A filter mode other than MODE_BY_URL or MODE_BY_SE_ID
 			// matches no case, so the list is emptied.
 			SERankView view = (SERankView)controller.
 				getActiveView();

 			// create new vector to store filtered data
 			ArrayList filteredData_ = new ArrayList();

 			// get a reference to the filter pane
 			ExtendedFilterPane ep = view.getExtendedFilterPane();

 			// get the current data model
 			int mode = view.getFilterMode();
 			switch (mode) {
 			case MODE_BY_SE_ID:
 			    Iterator iterator = filteredData.iterator();
 				while (iterator.hasNext()) {
 					RankData rd = (RankData) iterator.next();
 					String name = SearchEngineRegistry.getInstance().
 						getName(
 						rd.GetSEId()
 						  );
 					if ( ReportUtils.matchesExtendedFilter(ep, name))
 						filteredData_.add( rd );
 				}
 				break;
 			case MODE_BY_URL:
 				iterator = filteredData.iterator();
 				while (iterator.hasNext()) {
 					RankData rd = (RankData) iterator.next();
 					String url = rd.GetURL();
 					if ( ReportUtils.matchesExtendedFilter(ep, url))
 						filteredData_.add( rd );
 				}
 				break;
 			}

 			// set new filtered data
 			clear();
 			addAll( filteredData_ );

 		    Collections.sort(this, rankComparator);
		}
	}// FilteredSERankDataList

	@Override
	public void onClose() {
	}

}// class SERankOutputPanel
