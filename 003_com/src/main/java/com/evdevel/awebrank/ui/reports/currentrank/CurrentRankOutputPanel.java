/*
 * Shows the Current Rank report as a sortable Swing table of RankData rows, with a summary table
 * beneath it. showResults reads the selected search engine, keyword query, date pair and selected
 * pages from the input panels. Depending on whether the report has completed its first load and
 * which database change is pending for the active view, it refetches rank data from the project,
 * re-filters the cached list, or only recolours rows. Fetched rows are kept in rankDataList, and
 * updateFilteredRows copies the filtered, sorted subset into displayedRows. notifyDataChanged then
 * pushes that vector into the table model and summary table on the event dispatch thread.
 * getContentPanel must run before initializeReport, because the model, renderers and listeners are
 * installed on the table it creates.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.ImportOptions;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.GetRankDialog;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AbstractAddURLToProject;
import com.evdevel.awebrank.ui.reports.ColumnSortListener;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Current Rank report output panel
 */
public class CurrentRankOutputPanel extends CompletableOutputPanel
{
	/**
	 * Created lazily by getAllRankAction and getSelectedRankAction. The first requests updates for
	 * the URL of every displayed row, the second only for the rows selected in the table.
	 */
	private Action allRankAction;
	private Action selectedRankAction;
	
	// Holds the current filtering mode. If true, we are filtering results
	// by selecting a filter. If false, we show all results.
	private boolean filterModeActive;
	
	/**
	 * Built once by getContentPanel and null until then; getExistingPanel returns it without
	 * creating it.
	 */
	private JPanel contentPanel;
	
	/**
	 * Created in getContentPanel. setupTableModel, saveReportState, the listeners and the actions
	 * all dereference it, so getContentPanel has to run first.
	 */
	private JTable rankTable;
	private ReportSummaryTable summaryTable;
	
	/**
	 * Table model holding its own copy of displayedRows. Each setupTableModel call after the first
	 * replaces it with a fresh, empty instance.
	 */
	private ReportData reportData;
	private HeaderRenderer headerRenderer;
	private HeaderSortListener headerMouseListener;
	private CellRenderer cellRenderer;
	
	private static final ResourceBundle bundle = Application.getResourceBundle();
	
	public static final String columnNoKey = "cr.no";
	
	/**
	 * Resolved once, when the class loads, from the application bundle.
	 */
	public static final String columnNoLabel = LocalizedStrings.getString(bundle, "cr.no");
	
	private DateRangePanel reportModel;
	
	// last inputs used for fetching, kept to detect changes
	private TypedValues lastDataSet = null;
	private InputValues lastFilter = null;

	/**
	 * The same settings panel seen as a CurrentRankReport, used for active-view and change-event
	 * lookups. settings is the view whose selected columns, filters and pending state drive the
	 * table.
	 */
	private CurrentRankReport reportView;
	private CurrentRankReport2 settings;

	public static final String sortByColumnKey = "CurrentRank.SortByColumn";

	/**
	 * Sort state loaded from project preferences in initializeReport and compared against the
	 * comparator's state in saveReportState.
	 */
	private int sortColumnIndex;
	private RankDataComparator sortComparator;
	/**
	 * Raw rows from the last GetRankData call; updateFilteredRows rebuilds displayedRows from it.
	 */
	private ArrayList rankDataList;
	/**
	 * Starts at -2 so it differs from the -1 that updateFilteredRows uses when no
	 * CurrentRankReport2 view is active. Because -1 is never stored here, that case never takes
	 * the early return.
	 */
	private int lastFilterId = -2;
	/**
	 * Filtered, sorted rows shown in the table. GetRankAction indexes it directly with table
	 * selection indices, and getRowsSnapshot returns a copy.
	 */
	private Vector displayedRows;

	public static final String columnWidthKey = "CurrentRank.ColumnWidth";

	/**
	 * One slot per COLUMN_ORDER entry plus one for the leading URL column, matching
	 * ReportData.getColumnCount. Loaded and saved through ReportUtils under columnWidthKey.
	 */
	private int[] columnWidths = new int[CurrentRankReport.COLUMN_ORDER.length + 1];
	
	private TopDateAction topDateAction;
	private Action copyLinkAction;
	private OpenURLAction openUrlAction;
	private OpenPositionAction openPositionAction;
	private AddURLAction addUrlAction;

	/**
	 * Registers this panel on the date range panel so that input changes reach it. The first
	 * argument must be a CurrentRankReport, or the cast throws ClassCastException.
	 */
	CurrentRankOutputPanel(AbstractSettingsPanel settingsPanel, DateRangePanel dateRangePanel, CurrentRankReport2 settingsPanel2)
	{
		super(settingsPanel);
		reportView = (CurrentRankReport) settingsPanel;
		this.reportModel = dateRangePanel;
		settings = settingsPanel2;
		reportModel.addListener((ReportInputChangedListener) this);
		displayedRows = new Vector();
	}
	
	public void registerView()
	{
		reportView.addAction(this);
	}
	
	@Override
	public boolean needsApplicationDatabase()
	{
		return true;
	}
	
	/**
	 * sortComparator is still null when setupTableModel first builds the header renderer. The
	 * SetComparator call after the comparator is created is what gives the renderer a comparator.
	 * ZERO_INDEX is the sort state used when no preference is stored.
	 */
	public void initializeReport()
	{
		setupTableModel();

		sortColumnIndex = getProject().GetProjectStorage().getIntPreference(sortByColumnKey, CurrentRankReport.ZERO_INDEX);

		sortComparator = new RankDataComparator(sortColumnIndex, 3, CurrentRankReport.COLUMN_COUNT, CurrentRankReport.DOUBLE_COLUMN_COUNT);
		ReportUtils.applyColumnVisibility(sortComparator, settings.getDefaultColumnWidths(), CurrentRankReport.FILTER_COLUMNS, 7);

		headerRenderer.SetComparator(sortComparator);
		ReportUtils.loadColumnWidths(getProject(), rankTable.getColumnModel(), columnWidths, columnWidthKey);
	}
	
	/**
	 * Stores 0 when no comparator exists, otherwise the normalized digit of its state. The
	 * preference is written only when that value differs from the one loaded in initializeReport.
	 * Column widths are saved every time.
	 */
	public void saveReportState()
	{
		ProjectBase projectBase = getProject().GetProjectStorage();
		int level = 0;
		if (sortComparator != null)
			level = sortComparator.getNormalizedDigit(sortComparator.getState());
		
		if (level != sortColumnIndex)
		{
			projectBase.setIntPreference(sortByColumnKey, level);
		}

		ReportUtils.saveColumnWidths(getProject(), rankTable.getColumnModel(), columnWidths, columnWidthKey);
	}

	/**
	 * Returns null because rows come from Project.GetRankData in fetchRankData rather than from a
	 * query string or result set.
	 */
	@Override
	public String getQuery()
	{
		return null;
	}

	@Override
	public String getLogName()
	{
		return "CurrentRankOutputPanel";
	}

	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}
	
	/**
	 * A copy, so callers can iterate it while displayedRows is cleared and refilled.
	 */
	public Object getRowsSnapshot()
	{
		return new Vector(displayedRows);
	}


	@Override
	public synchronized void showResults()
	{
		// Pending settings are applied before the filter combo is rebuilt from isEndDateSet.
		settings.applyPendingState();
		
		settings.getFilterCombo().InitFilters(settings.isEndDateSet(), this);

		// Resetting the combo selection is queued on the event dispatch thread, since showResults
		// may run off it, as the thread check in notifyDataChanged allows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				settings.getFilterCombo().ResetSelectedItem();
			}
		});

		Application.log(Level.FINEST, "[" + getLogName() + "] Process ResultSet & Refresh UI.");

		// If the engine id is unknown or no query is selected, both row lists are emptied and an
		// empty table is pushed.
		int selectedSeId = SEInputPanel.getInstance((Project) getInput().getProject()).getSelectedSEID();
		if (!SearchEngineRegistry.getInstance().hasSubEngineId(selectedSeId))
		{
			clearResults();
			return;
		}

		Query selectedQuery = KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).getCurrentQuery();

		if (selectedQuery == null)
		{
			clearResults();
			return;
		}

		// The selected date and the compare date, as Julian day numbers, bound the GetRankData
		// call.
		int firstDate = reportModel.getSelectedDate().getJulianDay().GetJulianDay();
		int lastDate = reportModel.getCompareDate().getJulianDay().GetJulianDay();
		AbstractList selectedPages = URLInputPanel.getInstance((Project) getInput().getProject()).getSelectedPages();
		
		// The first load fetches all rows; later loads react to the pending
		// database change of the active view, if there is one.
		if(!isCompleted()) 
		{
			updateRows(selectedSeId, selectedQuery, firstDate, lastDate, selectedPages, true);
			markCompleted();
		}
		else
		{
			// With no pending event, loadResults compares the inputs. Reload types force a fetch,
			// and URL types re-filter and recolour without fetching. Any other type only clears
			// the event.
			DatabaseChangeInfo changeInfo = reportView.eventForView(reportView.getActiveView());
			if (changeInfo == null)
			{
				loadResults(selectedSeId, selectedQuery, firstDate, lastDate, selectedPages);
			}
			else
			{
				if(needsReload(changeInfo))
				{
					updateRows(selectedSeId, selectedQuery, firstDate, lastDate, selectedPages, true);
				}
				else if(needsUrlRefresh(changeInfo))
				{
					updateRows(selectedSeId, selectedQuery, firstDate, lastDate, selectedPages, false);
					refreshTable();
				}

				// The event is cleared only after updateRows, because updateRows reads the same
				// event to decide whether to recompute URL colours and display strings.
				reportView.setEventForView(reportView.getActiveView(), null);
			}
		}
	}

	private void loadResults(int selectedSeId, Query selectedQuery, int firstDate, int lastDate, AbstractList selectedPages)
	{
		TypedValues dataSet = getDataInput(reportView.getActiveView().getPageModel());
		InputValues filter = reportModel.getInputValues();

		// Example: an unchanged data input with a new filter value leaves doSelect as
		// matchesCurrentRank's answer. A changed data input then sets it to true regardless. If
		// neither changed, rows are only re-filtered.
		boolean doSelect = false;
		if (filter != null && !filter.equals(lastFilter))
		{
			lastFilter = filter;
			doSelect = DateRangePanel.matchesCurrentRank(reportView, filter);
		}

		if (dataSet != null && !dataSet.equals(lastDataSet))
		{
			lastDataSet = dataSet;
			doSelect = true;
		}

		updateRows(selectedSeId, selectedQuery, firstDate, lastDate, selectedPages, doSelect);

		refreshTable();
	}

	/**
	 * Any one of these change types makes showResults fetch rank data again instead of reusing
	 * rankDataList.
	 */
	private boolean needsReload(DatabaseChangeInfo changeInfo)
	{
		return changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.RESULTS_CHANGED)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_13)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_14);
	}

	/**
	 * Change types that keep the fetched rows but need page selection, and for CHANGE_TYPE_16 also
	 * colour and display text, recomputed.
	 */
	private boolean needsUrlRefresh(DatabaseChangeInfo changeInfo)
	{
		return changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5)
				|| changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16);
	}

	private void fetchRankData(int selectedSeId, Query selectedQuery, int firstDate, int lastDate)
	{
		// The inputs current at fetch time are recorded so that loadResults can skip refetching
		// while they stay the same.
		int querryId = selectedQuery.GetID();
		rankDataList = (getProject()).GetRankData(this, selectedSeId, querryId, null, firstDate, lastDate,
				Application.ShowOnlyBestInUIReports(), true, true);
		lastDataSet = getDataInput(reportView.getActiveView().getPageModel());
		lastFilter = reportModel.getInputValues();
	}

	@Override
	public int getDateRangeMode()
	{
		return 0;
	}

	@Override
	public JulianDay getStartDay()
	{
		return null;
	}

	@Override
	public JulianDay getEndDay()
	{
		return null;
	}
	
	/**
	 * Creates the panel, table and summary table on first call and returns the same panel
	 * afterwards. Column reordering is disabled on the header.
	 */
	public JPanel getContentPanel()
	{
		if (contentPanel == null)
		{
			// create the panel
			contentPanel = new JPanel(new BorderLayout());
			rankTable = new JTable();
			UserInterface.setupTable(rankTable);
	
			rankTable.getTableHeader().setReorderingAllowed(false);
			
			// add the scroll pane with the table
			CustomScrollPane scrollPane = new CustomScrollPane(rankTable);
			contentPanel.add(scrollPane, BorderLayout.CENTER);
			
			summaryTable = new ReportSummaryTable();
			contentPanel.add(summaryTable, BorderLayout.SOUTH);
		}
		return contentPanel;
	}
	
	public JPanel getExistingPanel()
	{
		return contentPanel;
	}

	@Override
	public int getQueryTarget()
	{
		return 0;
	}
	
	/**
	 * Refreshes the displayed rows of the current rank report. When doSelect is true
	 * the rows are fetched again from the database first, then filtered into the
	 * displayed rows.
	 */
	void updateRows(int selectedSeId, Query selectedQuery, int firstDate, int lastDate, AbstractList selectedPages, boolean doSelect)
	{
		if (doSelect)
			fetchRankData(selectedSeId, selectedQuery, firstDate, lastDate);
		
		// force an update when the filtering mode was switched
		boolean forceUpdate = false;
		// Toggling multiple-date mode on a CurrentRankReport2 view changes which filter applies,
		// so the rows are rebuilt even when nothing was fetched.
		AbstractViewPanel activePanel = reportView.getActiveView();
		if (activePanel instanceof CurrentRankReport2)
		{
			if (filterModeActive != reportView.isMultipleDateEnabled())
			{
				forceUpdate = true;
				filterModeActive = reportView.isMultipleDateEnabled();
			}
		}

		// bRefresh is false because notifyDataChanged runs once at the end of this method.
		updateFilteredRows(doSelect || forceUpdate, this, false);

		if (displayedRows != null)
		{
			boolean isSelectedPage;
			// With no selected pages every row is unselected. Otherwise each row is marked by
			// whether its URL id, together with its matched pages, is in the selection.
			boolean hasSelections = selectedPages != null && selectedPages.size() > 0;
			DatabaseChangeInfo changeInfo = reportView.eventForView(reportView.getActiveView());
			Project project = getProject();

			for (Iterator iter = displayedRows.iterator(); iter.hasNext();)
			{
				RankData data = (RankData) iter.next();

				if (hasSelections)
				{
					int urlId = data.GetURLID();
					isSelectedPage = project.IsURLInSelectedList(urlId, selectedPages, data.GetMatchedPages(), this);
					data.SetSelected(isSelectedPage);
				}
				else
				{
					data.SetSelected(false);
				}

				// Colours and display strings are recomputed only for a CHANGE_TYPE_16 event when
				// no fetch happened in this call.
				if (!doSelect && changeInfo != null
						&& changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16))
				{
					String url = data.GetURL();

					Color newColor = project.GetURLColor(url, data.GetMatchedPages(), this);
					data.SetURLColor(newColor);
					data.SetDisplayString(project.GetURLDisplayString(url, data.GetMatchedPages(), this));
				}
			}
		}

		notifyDataChanged();
	}
	
	private Action getAllRankAction()
	{
		if (allRankAction == null)
		{
			allRankAction = new GetRankAction(true);
		}
		return allRankAction;
	}
	
	private Action getSelectedRankAction()
	{
		if (selectedRankAction == null)
		{
			selectedRankAction = new GetRankAction(false);
		}
		return selectedRankAction;
	}
	
	/**
	 * Collects the URLs of all displayed rows, or of the selected rows, and asks for import
	 * options in a GetRankDialog. It then starts a threaded rank update for those URLs. With no
	 * selection in the selected-rows mode, or a null dialog result, nothing starts.
	 */
	private class GetRankAction extends ExtendedCurrentRankOutputPanel.AbstractGetRankAction
	{
		public GetRankAction(boolean all)
		{
			super(all);
		}

		@Override
		public void Action()
		{
			ArrayList pages = new ArrayList();
			
			if (mAll)
			{
				for (Iterator iter = displayedRows.iterator(); iter.hasNext(); )
				{
					RankData data = (RankData) iter.next();
					pages.add(data.GetURL());
				}
			}
			else
			{
				int[] selected = rankTable.getSelectedRows();
				if (selected == null || selected.length == 0)
					return;
				
				for (int i = 0; i < selected.length; ++i)
				{
					RankData data = (RankData) displayedRows.get(selected[i]);
					pages.add(data.GetURL());
				}
			}
			
			ImportOptions defaultOptions = new GetRankDialog(new JFrame(), getProject()).ShowEditDialog();
			if (defaultOptions != null)
			{
				defaultOptions.setItems(pages);
				getProject().StartUpdatePageRankFromThread(defaultOptions);
			}
		}

	}
	
	/**
	 * Empties both lists and pushes the empty state to the table and summary.
	 */
	private void clearResults()
	{
		if (rankDataList != null)
			rankDataList.clear();
		
		if (displayedRows != null)
			displayedRows.clear();
		
		notifyDataChanged();
	}
	
	private AddURLAction getAddUrlAction()
	{
		if (addUrlAction == null)
			addUrlAction = new AddURLAction(getProject());
		return addUrlAction;
	}

	private OpenURLAction getOpenUrlAction()
	{
		if (openUrlAction == null)
			openUrlAction = new OpenURLAction();
		
		return openUrlAction;
	}
	
	private OpenPositionAction getOpenPositionAction()
	{
		if(openPositionAction == null)
			openPositionAction = new OpenPositionAction();
		return openPositionAction;
	}
	
	/**
	 * Builds a new menu on each popup. The top-date entry, and its separator, are added only when
	 * the row's best date is non-null and not -1. topDateAction is replaced each time.
	 */
	private JPopupMenu createPopupMenu(Integer bestDate)
	{
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(getOpenUrlAction());
		popupMenu.add(getCopyLinkAction());
		popupMenu.add(getOpenPositionAction());
		popupMenu.add(getAddUrlAction());
		if(bestDate != null && bestDate.intValue() != -1)
		{
			topDateAction = new TopDateAction(bestDate, reportModel);
			popupMenu.addSeparator();
			popupMenu.add(topDateAction);
		}

		JMenu updateMenu = new JMenu(LocalizedStrings.getString(bundle, "update.rank"));
		popupMenu.add(updateMenu);
		AbstractUserInterface.applyMenuMargin(updateMenu);
		
		updateMenu.add(getAllRankAction());
		updateMenu.add(getSelectedRankAction());
		
		return popupMenu;
	}

	private Action getCopyLinkAction()
	{
		if (copyLinkAction == null)
		{
			copyLinkAction = new CRCopyLinkAction();
		}
		return copyLinkAction;
	}
	
	/**
	 * Returns the URL of the selected row, or null when nothing is selected or the cell is not a
	 * RankData.
	 */
	private class CRCopyLinkAction extends CopyLinkAction
	{
		@Override
		protected String RetrieveLink()
		{
			int index = rankTable.getSelectedRow();
			if (index == - 1)
				return null;
			
			int dataIndex = rankTable.convertColumnIndexToModel(0);
			Object temp = rankTable.getModel().getValueAt(index, dataIndex);
			if (!(temp instanceof RankData))
				return null;
			
			RankData data = (RankData) temp;
			return data.GetURL();
		}
	}
	
	/**
	 * Preferred widths in the header's current column order, one per visible column.
	 */
	public int[] getColumnWidths()
	{
		TableColumnModel colModel = rankTable.getTableHeader().getColumnModel();
		int[] array = new int[colModel.getColumnCount()];
		for (int i = 0; i < array.length; i++)
			array[i] = colModel.getColumn(i).getPreferredWidth();
		return array;
	}

	/**
	 * Adds one to the stored page before opening it. Example: page 2 opens result page 3, and any
	 * negative page opens page 1.
	 */
	public static void openRankPosition(OverviewRankData data)
	{
		if (data == null)
			return;
		
		int page = data.GetPage();
		page = (page < 0) ? 1 : data.GetPage() + 1;
		Query query = data.GetAttachedQuery();
		openSearchResultPage(data.GetSEId(), page, query);
	}
	
	/**
	 * Does nothing when ReportUtils cannot build a search page URL.
	 */
	public static void openSearchResultPage(int selectedSeId, int page, Query searchQuery)
	{
		URL url = ReportUtils.getSearchPageUrl(selectedSeId, searchQuery, page);
		if (url == null)
			return;
		
		Application.GetBrowserOpener().open(url.toString());
	}
	
	/**
	 * Rebuilds displayedRows unless b is false and the selected filter id equals lastFilterId.
	 * Example: filter 4 selected twice with b false returns early and keeps the rows; selecting 5
	 * rebuilds them and stores 5. Only a CurrentRankReport2 active view refills the rows;
	 * otherwise displayedRows is left empty. Synchronized on the panel, like showResults.
	 */
	synchronized void updateFilteredRows(boolean b, DatabaseAccess databaseAccess, boolean bRefresh)
	{
		int filterId = -1;

		if (reportView.getActiveView() instanceof CurrentRankReport2)
		{
			filterId = ((CurrentRankReport2) reportView.getActiveView()).getSelectedFilterId();
		}

		if (!b && (lastFilterId == filterId))
			return;

		if (filterId != -1)
			lastFilterId = filterId;

		if (displayedRows != null)
			displayedRows.clear();

		if (rankDataList == null)
			return;

		AbstractList filteredList = null;

		if (reportView.getActiveView() instanceof CurrentRankReport2)
		{
			CurrentRankReport2 crView = (CurrentRankReport2) reportView.getActiveView();
			// In multiple-date mode the selected filter applies; otherwise filterList receives a
			// null filter.
			if (reportView.isMultipleDateEnabled())
			{
				Filter filter = crView.getSelectedFilter();
				filteredList = ReportUtils.filterList(filter, rankDataList, getProject(), false);
			}
			else
			{
				filteredList = ReportUtils.filterList(null, rankDataList, getProject(), false);
			}
			

			if (filteredList != null)
			{
				displayedRows.addAll(filteredList);
			}
			else
			{
				displayedRows.clear();
			}
			// Sorting after every rebuild keeps the header's sort order across filter changes.
			Collections.sort(displayedRows, sortComparator);

			if (bRefresh)
			{
				notifyDataChanged();
			}
		}
	}

	/**
	 * fireTableStructureChanged makes the JTable recreate its columns, which drops their widths.
	 * Widths are therefore saved first and loaded back afterwards, and the comparator is handed to
	 * the header renderer again.
	 */
	public void onStructureChanged()
	{
		ReportUtils.saveColumnWidths(getProject(), rankTable.getColumnModel(), columnWidths, columnWidthKey);
		reportData.fireTableStructureChanged();
		headerRenderer.SetComparator(sortComparator);
		ReportUtils.loadColumnWidths(getProject(), rankTable.getColumnModel(), null, columnWidthKey);
	}
	
	/**
	 * Every cell returns the whole RankData for its row, so the RankData default renderer draws
	 * each cell. The column count is the selected columns plus the URL column at index 0.
	 */
	private class ReportData extends AbstractTableModel
	{
		private Vector mData = new Vector();

		/**
		 * Copies the rows so the model keeps its contents while displayedRows is cleared and
		 * refilled.
		 */
		public void SetData(Vector data)
		{
			mData.clear();
			
			// copy all data
			mData.addAll(data);
		}
		
		public int getColumnCount()
		{
			return (settings.getSelectedColumns()).length + 1;
		}
		
		public int getRowCount()
		{
			return mData.size();
		}
		
		
		@Override
		public String getColumnName(int index)
		{
			if (index == 0)
			{
				return LocalizedStrings.getString(bundle, "cr.url");
			}
			else
			{
				return LocalizedStrings.getString(bundle, settings.getSelectedColumns()[index - 1].getName());
			}
		}
	
		@Override
		public Class getColumnClass(int column)
		{
			return RankData.class;
		}
	
		/**
		 * Vector.get throws ArrayIndexOutOfBoundsException for an index outside the rows, so
		 * out-of-range indices yield null instead.
		 */
		public RankData GetRow(int index)
		{
			try
			{
				return (RankData) mData.get(index);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				return null;
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			try
			{
				return mData.get(rowIndex);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				return null;
			}
		}
	}
	
	/**
	 * Model, summary and change event are updated on the event dispatch thread. When called from
	 * another thread the work is queued, and it reads displayedRows when it runs, not when it is
	 * queued.
	 */
	private void notifyDataChanged()
	{
		if (EventQueue.isDispatchThread())
		{
			reportData.SetData(displayedRows);
			summaryTable.SetData(displayedRows);
			reportData.fireTableDataChanged();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					reportData.SetData(displayedRows);
					summaryTable.SetData(displayedRows);
					reportData.fireTableDataChanged();
				}
			});
		}
	}
	
	@Override
	public void beforeQuery()
	{
	}
	
	/**
	 * On header release, stores the current column widths in UserInterface.keyCodes. resort sorts
	 * displayedRows in place with the shared comparator and pushes the result.
	 */
	private class HeaderSortListener extends ColumnSortListener
	{
		public HeaderSortListener(JTable table, HeaderRenderer renderer, AbstractViewPanel settingsPanel) 
		{
			super(table, renderer, settingsPanel);
		}
		
		@Override
		public void onHeaderReleased()
		{
			UserInterface.keyCodes = getColumnWidths();
		}
		
		@Override
		public void resort()
		{
			Collections.sort(displayedRows, sortComparator);
			notifyDataChanged();
		}
	}
	
	/**
	 * Renderers and listeners are installed only on the first call. Later calls just swap in a
	 * new, empty model, which stays empty until the next notifyDataChanged.
	 */
	private void setupTableModel()
	{
		if (reportData == null)
		{
			reportData = new ReportData();
			rankTable.setModel(reportData);

			setupRenderers((Project) ((CurrentRankReport) getInput()).getProject(), settings);
			configureTable();
		}
		else {
			reportData = new ReportData();
			rankTable.setModel(reportData);
		}
	}
	
	/**
	 * Horizontal grid lines are shown only when the alternate-colour preference is off.
	 */
	private void configureTable()
	{
		MouseListener mouseListener = new PanelMouseListener();
		rankTable.addMouseListener(mouseListener);
		
		headerMouseListener = new HeaderSortListener(rankTable, headerRenderer, settings);
		
		JTableHeader header = rankTable.getTableHeader();
		header.addMouseListener(headerMouseListener);
		
		rankTable.setIntercellSpacing(new Dimension(0, 1));
		rankTable.setShowVerticalLines(false);
		rankTable.setShowHorizontalLines(!ReportPreferencesPanel.isUseAlternateColor());
	}

	/**
	 * String and RankData cells share one renderer. The header renderer is built here with
	 * whatever sortComparator holds at this point.
	 */
	private void setupRenderers(Project project, AbstractViewPanel view)
	{	
		cellRenderer = new CellRenderer(view);
		rankTable.setDefaultRenderer(String.class, cellRenderer);
		rankTable.setDefaultRenderer(RankData.class, cellRenderer);
		
		JTableHeader header = rankTable.getTableHeader();
		headerRenderer = new HeaderRenderer(sortComparator, settings, CurrentRankReport.COLUMN_COUNT, 0);
		header.setDefaultRenderer(headerRenderer);
	}
	
	
	/**
	 * repaintTable re-reads the alternate-colour preference, so a preference change takes effect
	 * on the next refresh.
	 */
	public void refreshTable()
	{
		if (EventQueue.isDispatchThread())
		{
			repaintTable();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					repaintTable();
				}
			});
		}
	}
	
	private void repaintTable()
	{
		ReportUtils.setHorizontalLines(rankTable, ReportPreferencesPanel.isUseAlternateColor());
		rankTable.repaint();
	}
	
	/**
	 * A double click opens the row's URL. The popup trigger is checked on both press and release,
	 * since Swing platforms differ on which event carries it.
	 */
	private class PanelMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (e.getClickCount() > 1)
			{
				openSelectedUrl();
			}
			else
			{
				maybeShowPopup(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				int selectedRowIndex = rankTable.getSelectedRow();
				if (selectedRowIndex == -1)
					return;
				
				RankData data = reportData.GetRow(selectedRowIndex);
				if (data == null)
					return;
				
				Integer bestDate = data.GetBestDate();
				
				JPopupMenu popupMenu = createPopupMenu(bestDate);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Whitespace runs in the URL become %20 before it opens in the background. Example: "a b  c"
	 * becomes "a%20b%20c".
	 */
	private void openSelectedUrl()
	{
		int index = rankTable.getSelectedRow();
		if (index == -1)
			return;
		
		TableModel model = rankTable.getModel();
		RankData data = (RankData) model.getValueAt(index, 0);
		if (data == null)
			return;
		
		String url = data.GetURL();
		Application.GetBrowserOpener().openInBackground(url.replaceAll("\\s+", "%20"), true, true);
	}
	
	private class OpenURLAction extends AbstractAction
	{
		public OpenURLAction()
		{
			putValue(Action.NAME, LocalizedStrings.getString(bundle, "open.menu"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			openSelectedUrl();
		}
		
	}
	
	/**
	 * Supplies the selected row's URL to the base action, or null when no row is selected or the
	 * index has no row.
	 */
	private class AddURLAction extends AbstractAddURLToProject
	{
		public AddURLAction(Project project)
		{
			super(project);
		}

		@Override
		protected String GetURLToInsert()
		{
			int index = rankTable.getSelectedRow();
			if (index == - 1)
				return null;
			
			RankData data = reportData.GetRow(index);
			if (data == null)
				return null;
			
			return data.GetURL();
		}
	}
	
	private class OpenPositionAction extends AbstractAction
	{
		public OpenPositionAction()
		{
			super();
			putValue(Action.NAME, LocalizedStrings.getString(bundle, "show.position"));
		}
		
		public void actionPerformed(ActionEvent ae)
		{
			int index = rankTable.getSelectedRow();
			if (index == -1)
				return;
			
			TableModel model = rankTable.getModel();
			RankData data = (RankData) model.getValueAt(index, rankTable.convertColumnIndexToModel(0));
			
			openRankPosition(data);
		}
	}
	
	/**
	 * Assumes the input is a CurrentRankReport whose project is a Project; otherwise the casts
	 * throw ClassCastException.
	 */
	private Project getProject()
	{
		return (Project) ((CurrentRankReport) getInput()).getProject();
	}
}
