/*
 * Shows search-engine rank rows for the current query and the selected pages over a date range. It
 * fetches the rows from the project, filters and sorts them, and puts them in a JTable with a
 * summary table below. showResults is the entry point. It chooses between a first full load, a
 * reload driven by input changes, and a full or partial reload driven by a pending database change
 * event. Each path ends in loadData, which may refetch rawData, may rebuild filteredData through
 * applyFilters, and then hands filteredData to the table model on the event thread. getTablePanel
 * must run before initSortState, because it creates the table that prepareModel installs a model
 * on.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.reports.ColumnSortListener;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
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

public class SERankOutputPanel extends CompletableOutputPanel
{
	/**
	 * Filter id seen by the last reloadData. It starts at -1, so the first comparison re-applies
	 * filters unless the view also reports -1.
	 */
	private int lastViewIndex = -1;
	/**
	 * Multiple-date mode as last seen by reloadData; a change forces the filters to be applied
	 * again.
	 */
	private boolean lastFilterEnabled;

	
    /**
     * The settings panel cast to SERankReport. It supplies the current view, pending database
     * change events and the multiple-date mode flag.
     */
    private SERankReport controller;

    /**
     * Supplies the selected and compare dates; the constructor registers this panel as its input
     * listener.
     */
    private DateRangePanel reportSettings;

	private HeaderRenderer headerRenderer;

    /** unfiltered collection of rank data    */
    private ArrayList rawData;

    /** filtered collection of rank data */
    private FilteredSERankDataList filteredData;

    private SERankView reportView;

	/**
	 * Snapshots of the page-model input and the date input taken at the last load; reloadData
	 * compares the current inputs against them to detect changes.
	 */
	private TypedValues lastDataSet = null;
    private InputValues lastSelectedItem = null;

	
    /**
     * Replaced with a fresh instance every time prepareModel runs.
     */
    private ReportData tableModel;

    private RankDataComparator rankComparator;

	private ResourceBundle resourceBundle;

    private JPanel panel;

    private JTable table;

	private ReportSummaryTable summaryTable;

	private CellRenderer cellRenderer;
	
	private Action openUrlAction;
	
	private Action openPositionAction;

	private JPopupMenu contextMenu;

	private TopDateAction topDateAction;

	/** encoded sorting criteria for table columns */
	private int sortColumn;

	public static final String sortByColumnKey = "SERank.SortByColumn";

	/**
	 * Column count used when encoding and rendering sort keys: the report's column keys plus two.
	 */
	private static final int baseColumnCount = SERankReport.columnKeys.length+2;
	
	/**
	 * Radix of the encoded sort key, which holds sortLevels digits in this base. For example, with
	 * 9 base columns the radix is 18 and a key is d2*324 + d1*18 + d0.
	 */
	private static final int sortKeyBase = 2*baseColumnCount;

	private static final int sortLevels = 3;

	/**
	 * All three digits are zero, so the default key is 0.
	 */
	public static final int sortKeyDefault = 0*sortKeyBase*sortKeyBase + 0*sortKeyBase + 0;

	public static final String columnWidthKey = "SERank.ColumnWidth" ;

	/**
	 * Width buffer that ReportUtils fills and reads when saving and restoring column widths under
	 * columnWidthKey.
	 */
	private int[] columnWidths = new int[9];


	private static final int sortOrderAsc = 0;

	private static final int sortOrderDesc = 1;

	private Action copyLinkAction;



	/**
	 * settings must be a SERankReport or the cast fails. filteredData starts empty, so
	 * getDataSnapshot has a list to copy before any load.
	 */
	public SERankOutputPanel( AbstractSettingsPanel settings, DateRangePanel dateRangePanel, SERankView view ) {
		super(settings);

		resourceBundle = Application.getResourceBundle();
		
		controller = (SERankReport) settings;

		reportSettings = dateRangePanel;
		reportSettings.addListener((ReportInputChangedListener)this);

		filteredData = new FilteredSERankDataList();
		reportView = view;
	}

	/**
	 * Builds the panel once, on the first call. This is the only place the table and summary table
	 * are created, so initSortState and refreshTable depend on it having run.
	 */
	public JPanel getTablePanel () {
		if (panel==null) {
			panel = new JPanel(new BorderLayout());

			// create table
			table = new JTable();
			AbstractUserInterface.setupTable(table);
			table.getTableHeader().setReorderingAllowed(false); // disable column reordering
			CustomScrollPane scrollPanel = new CustomScrollPane (table);
			panel.add(scrollPanel,BorderLayout.CENTER);

			summaryTable = new ReportSummaryTable();
			panel.add(summaryTable,BorderLayout.SOUTH);
		}

		return panel;
	}

	/**
	 * Returns null until getTablePanel has built the panel.
	 */
	public JPanel getPanel() {
		return panel;
	}

    
	/**
	 * Installs a fresh model, then rebuilds the comparator from the stored sort key, then restores
	 * the column widths.
	 */
	public void initSortState() {
		ProjectBase db = getProject().GetProjectStorage();
		
        prepareModel();
        
        sortColumn = db.getIntPreference(sortByColumnKey,sortKeyDefault);
		rankComparator = new RankDataComparator(sortColumn,sortLevels, baseColumnCount, sortKeyBase);
		rankComparator.setActive ( true ) ;
		ReportUtils.applyColumnVisibility( rankComparator, reportView.getDefaultColumnWidths(), SERankReport.seColumnOnly, 6 ) ;

		// prepareModel ran before the new comparator existed, so the header renderer still holds
		// the previous one (null on the first call); this hands it the current comparator.
		headerRenderer.SetComparator(rankComparator);

		ReportUtils.applyColumnWidths( getProject()
				, table.getColumnModel()
				, columnWidths
				, columnWidthKey
				, 1 
				) ;
	}


	
	public void saveSortState() {
		ProjectBase projectBase = getProject().GetProjectStorage();
		// With no comparator the key falls back to 0, which equals sortKeyDefault.
		int sortCol = 0;
		if (rankComparator!=null)
			sortCol = rankComparator.getSortKey();
        
		if (sortCol!=sortColumn) { // anything changed ?
			projectBase.setIntPreference(sortByColumnKey,sortCol);
		}

		// Column widths are saved on every call, unlike the sort key.
		ReportUtils.saveColumnWidths( getProject()
				, table.getColumnModel()
				, columnWidths
				, columnWidthKey  
				) ;
	}


	/**
	 * Registers this panel with the report controller.
	 */
	public void attachToController() {
		controller.addAction(this);
	}


	public void refreshTable() {

		// Widths are saved first because, with JTable's default automatic column creation, a
		// structure change rebuilds the columns from the model and drops their widths.
		ReportUtils.saveColumnWidths( getProject()
				, table.getColumnModel()
				, columnWidths
				, columnWidthKey
				) ;

		tableModel.fireTableStructureChanged();
        
		headerRenderer.SetComparator(rankComparator);
        
		ReportUtils.applyColumnWidths( getProject()
				, table.getColumnModel()
				, columnWidths
				, columnWidthKey
				, 1 
				) ;
		
	}

	@Override
	public String getQuery() {
		return null;
	}

	@Override
	public String getLogName() {
		return "SERankOutputPanel";
	}

	/**
	 * Returns a copy, so later filtering does not change the caller's data.
	 */
	public Object getDataSnapshot ()
	{
		return new Vector(filteredData);
	}


	@Override
	public AbstractResultSet getResultSet() 
	{
		return null;
	}


	@Override
	public synchronized void showResults ()
	{
		// Restores the view's pending state and initialises its filter combo before any data
		// decision is made.
		reportView.restorePendingState();

		reportView.getFilterCombo().InitFilters(reportView.hasDateRange(), this);

		SEResultSet old = Application.GetStorage().getSeResultSet(); 
		rankComparator.setProject((Project) reportView.getApplication().getProject());
		rankComparator.getResultData().setResultSet(old);

		// Resetting the combo's selection is deferred to a later pass of the event queue.
		SwingUtilities.invokeLater(
				new Runnable() 
				{
					public void run()
					{
						reportView.getFilterCombo().ResetSelectedItem();
					}
				}
		);
		
		Query query = KeywordInputPanel.getSelectionPanel((Project)getInput().getProject()).getCurrentQuery();
		int queryId = -1;
		if (query != null)
			queryId = query.GetID();
        
		// Without a current query there is nothing to show, so both lists are emptied and the
		// table is refreshed.
		if (query == null) {
		    clearData();
		    return;
		}
        
		AbstractList selectedPages = URLInputPanel.getInstance((Project)getInput().getProject()).getSelectedPages();
		if ((selectedPages != null) && (selectedPages.size() != 0)) {
			int selectedSEId = SEInputPanel.getInstance((Project)getInput().getProject()).getSelectedSEID();
			int startDate = reportSettings.getSelectedDate().getJulianDay().GetJulianDay();
			int endDate = reportSettings.getCompareDate().getJulianDay().GetJulianDay();
            
			// The first call after the panel is marked incomplete always fetches and filters.
			if (!isCompleted()) {
				loadData(queryId,selectedPages,startDate, endDate, true, true);
				markCompleted();
			} else {
				// A pending database change event for the current view takes priority over
				// comparing inputs.
				DatabaseChangeInfo event = controller.getEventFor(controller.currentView());
				// With no event, reloadData compares the inputs with the last snapshots to choose
				// between refetching, refiltering and redisplaying.
				if (event == null) {
					reloadData(startDate,endDate,selectedSEId,selectedPages,queryId);
				} else {
					// Full reload is checked first, so an event that carries both kinds of change
					// refetches.
					if (needsFullReload(event)) {
						loadData(queryId,selectedPages,startDate, endDate, true, true);
					} else
						if (needsPartialReload(event)) {
							// A partial reload keeps rawData; it re-applies the filters only when
							// the event carries CHANGE_TYPE_12.
							loadData(queryId, selectedPages, startDate, endDate, false, event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12));
						}
					// The event is cleared once handled, so the next call falls back to comparing
					// inputs.
					controller.setEventFor(controller.currentView(),null);
				}
			}
		} else {
		    clearData();			
		}
	}

	/**
	 * retrieveData refetches rawData from the project; reAppliedFilters rebuilds filteredData from
	 * rawData. When both are false, the existing filteredData is only re-marked and redisplayed.
	 */
	void loadData(int queryId, AbstractList selectedPages, int startDate, int endDate, boolean retrieveData, boolean reAppliedFilters)
	{
		if (retrieveData) {
			// The project query takes page ids as Integers, so the DomainPage selection is
			// converted here.
			ArrayList pagesList = new ArrayList();
			for (Iterator iter = selectedPages.iterator(); iter.hasNext();) {
				DomainPage dp = (DomainPage)iter.next();
				pagesList.add(Integer.valueOf(dp.GetId()));
			}
           
			rawData = getProject().GetSERankData(this,queryId,pagesList,
					startDate,endDate);			
		} 
        
		// Snapshots of the current inputs, so a later reloadData sees no change until the user
		// alters them.
		lastDataSet = getDataInput(controller.currentView().getPageModel());
		lastSelectedItem = reportSettings.getInputValues();

		if (reAppliedFilters)
			applyFilters();
		
		updateSelection( retrieveData );

		// Table and summary updates run on the event dispatch thread: directly when already on it,
		// otherwise queued.
		Runnable runnable = new Runnable() {
			public void run() {				
				ReportUtils.setHorizontalLines(table, ReportPreferencesPanel.isUseAlternateColor());
				tableModel.SetData(filteredData);
				summaryTable.SetData(filteredData);
				tableModel.fireTableDataChanged();
			}
		};

		if (EventQueue.isDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}


	/**
	 * Marks each row selected when its search engine is in the project's selected list. On a load
	 * without refetch whose pending event carries CHANGE_TYPE_16, it also recomputes each row's
	 * URL colour and display string.
	 */
	private void updateSelection(boolean fullLoad) {
		if (filteredData != null) {
			DatabaseChangeInfo changeInfo = controller.getEventFor(controller.currentView());
			Project project = getProject();
			for (Iterator iter = filteredData.iterator(); iter.hasNext(); ) {
				RankData srd = (RankData) iter.next();
				srd.SetSelected(project.IsSEInSelectedList(srd.GetSEId()));
				if (!fullLoad && (changeInfo != null) && 
						(changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16))) {
					String url = srd.GetURL();
					srd.SetURLColor(project.GetURLColor(url,srd.GetMatchedPages ( ),this));
					srd.SetDisplayString(project.GetURLDisplayString(url,srd.GetMatchedPages ( ),this));
				}
			}
		}
	}


	/** 
	 * creates a new table model; renderers and listeners are installed the first time
	 */
	private void prepareModel()
	{
		// Renderers and listeners are installed only with the first model. Installing them again
		// would add duplicate mouse handlers, and the RankData renderer stays on the table across
		// model swaps.
		if (tableModel == null) {
			tableModel = new ReportData();						
			table.setModel(tableModel);
			setupRenderers((Project) ((SERankReport)getInput()).getProject(),reportView);
			installListeners();
		} else {
			tableModel = new ReportData();			
			table.setModel(tableModel);
		}
	}


	/**
	 *	install renderers specific to SERank report
	 */
	private void setupRenderers(Project project, AbstractViewPanel view)
	{
		// Every column reports RankData as its class, so this one renderer draws every cell.
		cellRenderer = new CellRenderer(view);
		table.setDefaultRenderer(RankData.class, cellRenderer);
		JTableHeader header = table.getTableHeader();

		headerRenderer = new HeaderRenderer(
				rankComparator, 
				reportView, 
				baseColumnCount, 
				2);

		header.setDefaultRenderer(headerRenderer);

		// this hides the gridlines
		table.setIntercellSpacing(new Dimension(0,1));
		table.setShowVerticalLines(false);
	}
    

	private void installListeners() 
	{
		openUrlAction = new OpenURLAction();
		
		TableMouseListener mouse = new TableMouseListener();
		table.addMouseListener(mouse);

		JTableHeader header = table.getTableHeader();
		// Clicks on the header go to HeaderSortListener.resort, which re-sorts filteredData with
		// the shared comparator.
		HeaderSortListener sortListener = new HeaderSortListener(table,headerRenderer,reportView); 
		sortListener.setSortMode(2);
		header.addMouseListener(sortListener);
	}

	


    private Action getOpenPositionAction()
    {
        if (openPositionAction == null) {
            openPositionAction = new OpenPositionAction();
        }
        return openPositionAction;
    }

    /**
     * Enabled only when a URL column is visible; this is re-evaluated each time the menu is built.
     */
    private Action getOpenUrlAction()
    {
        if (openUrlAction == null) {
            openUrlAction = new OpenURLAction();
        }
        openUrlAction.setEnabled(hasUrlColumn());
        return openUrlAction;
    }


	/**
	 * A new menu is built for each popup. The top-date item and its separator are added only when
	 * the row has a best date other than -1.
	 */
	private JPopupMenu createPopupMenu(Integer bestDate)
	{
	    contextMenu = new JPopupMenu();

	    contextMenu.add(getOpenUrlAction());
	    contextMenu.add(getCopyLinkAction());
        contextMenu.add(getOpenPositionAction());

	    if (bestDate!=null && bestDate.intValue() != -1) {
	        topDateAction = new TopDateAction(bestDate,reportSettings); 
	        contextMenu.addSeparator();
	        contextMenu.add(topDateAction);
	    }
	    
		return contextMenu;
	}

	private boolean hasUrlColumn()
	{
		ColumnSpec[] columns = reportView.getVisibleColumns();
		// No visible columns means no URL column.
		if (columns == null)
			return false;

		for(int i=0; i<columns.length; i++) {
			if (columns[i].getWidth() == 5) // 5 identifies the url column
				return true;
		}
		
		return false;
	}


	@Override
	public int getDateRangeMode() {
		return 0;
	}

	@Override
	public JulianDay getStartDay() {
		return null;
	}

	@Override
	public JulianDay getEndDay() {
		return null;
	}

	@Override
	public int getQueryTarget() {
		return 0;
	}


    private Action getCopyLinkAction()
	{
	    // Created lazily; its enabled state follows hasUrlColumn just as Open URL does.
	    if (copyLinkAction == null)
	        copyLinkAction = new SRCopyLinkAction();

        copyLinkAction.setEnabled(hasUrlColumn());
	    return copyLinkAction;
	}


	/**
	 * The input is the SERankReport; its project is cast to Project.
	 */
	private Project getProject() {
		return (Project) ((SERankReport)getInput()).getProject();
	}


	/**
	 * Reloads the report table data, from input database, based on the current input selection.
	 * 
	 * @param fromDate
	 * @param toDate
	 * @param selectedSEId
	 * @param selectedPages
	 * @param queryId
	 */
	private void reloadData(
	    int fromDate, int toDate,
        int selectedSEId, AbstractList selectedPages, 
        int queryId)
	{
		// A date change forces a refetch only when DateRangePanel.matchesSerank accepts the new
		// selection. A change of the page-model data set always forces one. A change of mode or
		// filter id only re-applies the filters. For example, switching the view's filter from id
		// 2 to 3 with unchanged inputs leads to loadData(..., false, true), which refilters the
		// existing rawData.
		TypedValues currentDataSet = getDataInput(controller.currentView().getPageModel());

		InputValues currentDateSel = reportSettings.getInputValues();
		boolean needsRefreshData = false;

		if ((currentDateSel != null) && (!currentDateSel.equals(lastSelectedItem)) ) {
			lastSelectedItem = currentDateSel;
			needsRefreshData = DateRangePanel.matchesSerank(currentDateSel);
		}

		if ((currentDataSet !=null ) && (!currentDataSet.equals(lastDataSet))) {
			lastDataSet = currentDataSet;
			needsRefreshData = true;
		}
        
		boolean needsApplyFilter = false;
		if (lastFilterEnabled != controller.isMultipleDateMode()) {
			lastFilterEnabled = controller.isMultipleDateMode();
			needsApplyFilter = true;
		}

		int activeView = ((SERankView) controller.currentView()).getSelectedFilterId();
		if (lastViewIndex != activeView) {
			lastViewIndex = activeView;
			needsApplyFilter = true;
		}
        
        
		if (needsRefreshData) {
			loadData(queryId, selectedPages, fromDate,toDate,true, true);
		} 
		else if (needsApplyFilter == false ) {
			loadData(queryId, selectedPages, fromDate, toDate, false, false);
		} else {
			loadData(queryId, selectedPages, fromDate, toDate, false, true);
		}
	}
    
    
	/**
	 * Any of these change types refetches rawData and re-applies the filters.
	 */
	private boolean needsFullReload(DatabaseChangeInfo event)
	{
		return event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_0) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_13)
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8)
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9) 
			||event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_14);
	}


	/**
	 * These change types reuse rawData; showResults decides from CHANGE_TYPE_12 whether the
	 * filters run again.
	 */
	private boolean needsPartialReload(DatabaseChangeInfo event)
	{
		return event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16) 
			|| event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12);
	}

	/**
	 * applies input filters to the currently retrieved rank data
	 */
    synchronized void applyFilters()
    {
		// clear previous filter results
        if (filteredData != null) {
        	filteredData.clear();			
        } else {
            filteredData = new FilteredSERankDataList();
		}
        
		if (rawData == null ) {
			filteredData = null;
			return;
		}
        
		// When the current view is not the rank view, the first view is asked to refresh (unless
		// it is not ready or already has a refresh pending), and filteredData stays empty.
		if (!(controller.currentView() instanceof SERankView) ) {
			SERankView view = (SERankView ) controller.getView(0);
			if (view.isReady() && !view.isRefreshPending()) {
				view.requestRefresh();
			}
			return;
		}
        
        filteredData.addAll(rawData);
        SERankView currentView = (SERankView) controller.currentView();
        // Outside multiple-date mode the filter stays null, and ExtractFilteredData is called with
        // it as is.
        Filter filter = null;
        if (controller.isMultipleDateMode()) {
        	// extract data based on filters
			filter = currentView.getSelectedFilter();
        } 
        filteredData.ExtractFilteredData(filter);

        filteredData.FilterByCriteria();
		Collections.sort(filteredData, rankComparator);
    }
    

	/** invoked when no results need to be shown */
	private void clearData()
	{
	    if (rawData != null)
	        rawData.clear();

	    if (filteredData != null)
	        filteredData.clear();

	    notifyDataChanged();
	}
    

	private void notifyDataChanged()
	{
		if (EventQueue.isDispatchThread()) {
		    tableModel.SetData(filteredData);
		    summaryTable.SetData(filteredData);
			tableModel.fireTableDataChanged();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
				    tableModel.SetData(filteredData);
				    summaryTable.SetData(filteredData);
					tableModel.fireTableDataChanged();
				}
			});
		}
	}

	/**
	 * Vector of RankData rows; its methods synchronize on the list itself as well as on the panel
	 * when called from applyFilters.
	 */
	private class FilteredSERankDataList extends Vector {
		public FilteredSERankDataList() {
			super();
		}


		/**
		 * Keeps what ReportUtils.filterList returns; a null result leaves the list empty.
		 */
		public synchronized void ExtractFilteredData(Filter filter) {
			AbstractList objList = ReportUtils.filterList(filter, this, getProject(),false);

			if (objList!=this) { //if filter doesn't apply, make sure that we don't try to add this data list to 'this'
				clear();
				if (objList!=null)
					addAll(objList);
			}
		}


		/**
		 * Outside multiple-date mode this only sorts. Otherwise it keeps the rows whose URL
		 * (criteria 0) or search engine name (criteria 1) match the view's extended filter pane.
		 */
		public synchronized void FilterByCriteria() {
			if (!controller.isMultipleDateMode()) {
				Collections.sort(this,rankComparator);
				return;
			}

			SERankView view = (SERankView) controller.currentView();
			ExtendedFilterPane filterComp = view.getFilterComponent();
			ArrayList list = new ArrayList();
			int criteria = view.getSelectedCriteria();
			ExtendedFilterPane pane;

			// Reads the panel's filteredData field, which is this list when called from
			// applyFilters. That is why matches are collected in a separate list before clear.
			Iterator it = filteredData.iterator();

			while(it.hasNext()) {
				RankData data = (RankData) it.next();
				switch (criteria) {
				case 0:	// match on url
					pane = filterComp;
					if (FilterMatcher.matchesExtendedPane(pane,data.GetURL()))
						list.add(data);	
					break;

				case 1: // match on search engine name
					pane = filterComp;
					String name = SearchEngineRegistry.getInstance().getSubEngineName(data.GetSEId());
					if (FilterMatcher.matchesExtendedPane(pane,name))
						list.add(data);
					break;
				}
			}

			clear();
			addAll(list);
			Collections.sort(this,rankComparator);
		}
	}




	private class OpenURLAction extends AbstractAction {
		public OpenURLAction() {
			putValue(Action.NAME,LocalizedStrings.getString(resourceBundle, "open.menu"));
		}

		public void actionPerformed (ActionEvent e) {
		    openSelectedUrl();
		}
	}
    
    
    /**
     * Action for navigating to the selected rank position (see 
     * {@link CurrentRankOutputPanel#openRankPosition} ) 
     */
    private class OpenPositionAction extends AbstractAction
    {
        public OpenPositionAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,"show.position"));
        }
	
	    public void actionPerformed(ActionEvent e)
	    {
	        int selectedRow = table.getSelectedRow();
	        
	        if (selectedRow == -1)
	            return;
	        
	        // The model returns the same RankData for every column, so the column index only has
	        // to be valid.
	        RankData selItem = (RankData)
	                table.getModel().getValueAt(selectedRow
	                        ,table.convertColumnIndexToModel(0));
	        
	        CurrentRankOutputPanel.openRankPosition(selItem);
	    }
    
    }
    

	private class TableMouseListener extends MouseAdapter {
		public TableMouseListener() {
		}

		@Override
		public void mousePressed (MouseEvent e) {
            // A double press opens the row's URL; otherwise the press is checked for a popup
            // trigger.
            if (e.getClickCount()>1)
                openSelectedUrl();
            else
                handlePopupTrigger(e);
		}
        
        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Popup triggers are also checked on release, because platforms differ in whether
            // press or release reports them.
            handlePopupTrigger(e);
        }
        
        private void handlePopupTrigger(MouseEvent e)
        {
            if (e.isPopupTrigger()) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow == -1)
                        return;

                // GetRow returns null for an index outside the data, in which case no menu is
                // shown.
                RankData selItem = tableModel.GetRow(selectedRow);
                if (selItem==null)
                    return;

                Integer bestDate = selItem.GetBestDate();
                JPopupMenu popup = createPopupMenu(bestDate);
                popup.show(e.getComponent(),e.getX(),e.getY());
            }
        }

    }

	/**
	 * Each cell holds the whole RankData row, and the RankData renderer decides what to show in
	 * each column.
	 */
	private class ReportData extends AbstractTableModel {
		private Vector mData = new Vector();

		/**
		 * Copies the references into its own vector, so later changes to filteredData show only
		 * after the next SetData.
		 */
		public void SetData (Vector data) {
			mData.clear();
			if (data!=null)
				mData.addAll(data);
		}

		public int getColumnCount () {
			// The extra column is the leading search engine column.
			return reportView.getVisibleColumns().length + 1;
		}

		public int getRowCount () {
			return mData.size();
		}

		@Override
		public String getColumnName (int i) {
			if ( i == 0 ) {
				return LocalizedStrings.getString(resourceBundle,"cr.se");
			}
			
			ColumnSpec[] columns = reportView.getVisibleColumns();
			
			// offset by 1, column 0 is the search engine column
			String header = columns[i-1].getText();

			return LocalizedStrings.getString(resourceBundle, header);
		}

		@Override
		public Class getColumnClass (int c) {
			return RankData.class;
		}

		/**
		 * The column is ignored. An index outside the data makes Vector.get throw
		 * ArrayIndexOutOfBoundsException, which is turned into null.
		 */
		public Object getValueAt (int row, int col) {
			try {
				return mData.get(row);
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				return null;
			}
		}

		public RankData GetRow(int row) {
			try {
				return (RankData) mData.get(row);
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				return null;
			}
		}


	}

	/**
	 * Releasing the header does nothing. resort re-sorts filteredData under the panel's lock, then
	 * pushes the result to the model.
	 */
	private class HeaderSortListener extends ColumnSortListener {
		public HeaderSortListener ( JTable table, HeaderRenderer rend, AbstractViewPanel view ) {
			super(table,rend,view);
		}

		@Override
		public void onHeaderReleased ()
		{
		
		}


		@Override
		public void resort () 
		{

			synchronized (SERankOutputPanel.this)
			{
			    Collections.sort(filteredData,rankComparator);    
			}
			
			notifyDataChanged();
		}
	}



    private class SRCopyLinkAction extends CopyLinkAction {
		@Override
		protected String RetrieveLink() {
		    int selectedRow = table.getSelectedRow();
		    if (selectedRow == -1)
		        return null;
		    
			int columnIndex = table.convertColumnIndexToModel(0);
		    Object selItem = table.getModel().getValueAt(selectedRow,columnIndex);

			if (!(selItem instanceof RankData))
				return null;
		        
			return ((RankData)selItem).GetURL();
		}
	}



	/**
	 * Runs for a double click and for the Open URL action; a missing selection, row or URL ends it
	 * silently.
	 */
	private void openSelectedUrl()
	{
		int selectedRow = table.getSelectedRow();
        if (selectedRow == -1)
            return;
        
        RankData selItem = (RankData) 
        	table.getModel().getValueAt(selectedRow,0);

        if (selItem == null)
        	return;
        String url = selItem.GetURL();
        if (url == null)
            return;
        
        // Each run of whitespace becomes %20, for example "a b  c" becomes "a%20b%20c", before the
        // URL is opened in the background.
        Application.GetBrowserOpener().openInBackground(url.replaceAll("\\s+", "%20") , true, true);			
	}

	@Override
	public void beforeQuery() {
	}
}
