/*
 * Shows the visibility report as a Swing table of per-page ranking statistics. The primary panel
 * has one row per domain page; the other panel is transposed, so each page is a column and each
 * statistic a row. showResults decides, from a change event or by comparing with the last recorded
 * inputs, whether to refetch rank data, rebuild the DomainRow aggregates or only refilter.
 * rebuildRows fills rowsByPage and rowList, applyFilter copies the passing rows into visibleRows,
 * and refreshTable sorts them with RowComparator and hands them to the table model on the event
 * dispatch thread. The row collections, cached inputs and sort state are static, so every instance
 * reads and writes the same data, and getPanel must build the table before any refresh reaches it.
 */
package com.evdevel.awebrank.ui.reports.visibility;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.DomainPageComparator;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.ColumnResizeMenu;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.treetable.HeaderClickListener;
import com.evdevel.ui.treetable.HeaderEvent;
import com.evdevel.ui.util.PopupTriggerAdapter;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class VisibilityTableOutputPanel extends CompletableOutputPanel {

    /**
     * When set, getDisplayOwner passes this object instead of the panel as the database owner for
     * the fast compare queries in rebuildRows.
     */
    private DatabaseAccess alternateOwner;
    public static final String DASH = "-";

    /**
     * The report input, cast once in the constructor; it supplies the per-view change event and
     * the isViewReady flag that gates filtering and the compare-flag check.
     */
    private VisibilityReport visibilityModel;
    private VisibilityReportPanel reportPanel;

	/**
	 * Threshold for switching the table to AUTO_RESIZE_OFF. The primary table compares it with the
	 * visible statistic columns plus the page column, the transposed table with the number of
	 * visible pages; for example nine primary columns turn auto-resize off.
	 */
	private static final int AUTO_RESIZE_ROW_LIMIT = 8;
	
	// Variable indicating if this output panel is the primary one
	private boolean primary;
	
	// Contains the GUI elements for the result panel
	private JPanel panel;
	
	// Contains non-primary table pop-up menu
	private JPopupMenu popupMenu;

	// Reference to the date range panel
	private DateRangePanel dateRangePanel;

	// Columns
	private TableModel tableModel;
	
	// Renderer for the number columns
	private NumberRenderer numberRenderer;
	
	// Table that display the result set data.
	private FixedColumnsTable table;
	
	// The visibility rank data by day to display in table.
	private static HashMap overviewRankData;
	
	/**
	 * Every DomainRow built by the last rebuildRows, before filtering; applyFilter returns early
	 * while it is still null.
	 */
	private static ArrayList rowList;
	
	// Contains the visible (filtered) rows
	private static Vector visibleRows;
	
	// Handles the column resize mode
	private ColumnWidthHandler columnWidthHandler;
	
	/**
	 * Rows keyed by page id. The slow path in rebuildRows merges each page's rank entries into one
	 * DomainRow here, while the fast paths take the map straight from the project.
	 */
	private static HashMap rowsByPage;
	
	// Resource bundle for the output panel
	private ResourceBundle bundle = Application.getResourceBundle();	

	// Contains the sorting column for the current view
	private static int sortColumn;
	/**
	 * Shared by both panel kinds. refreshTable passes it to RowComparator.setDescending, and
	 * header clicks and row clicks flip it when the same column or row is chosen again.
	 */
	private static boolean sortAscending;
	
	// Contains the width for the first column
	private int firstColumnWidth;
	
	// Key used for storing the column resize mode
	private static final String columnWidthResizeModeKey = "ColumnWidthResizeMode";
	
	/**
	 * False until the stored first column width has been applied once after readSettings;
	 * afterwards table updates keep whatever width the column currently has.
	 */
	private boolean columnWidthApplied;
	
	// Contains the comparator used for sorting the rows
	private RowComparator comparator;
	
	// Keys used for storing sort options in the configuration file
	private static String comparatorColumnKey = "ComparatorColumn";
	private static String comparatorOrderKey = "ComparatorOrder";
	/**
	 * The sort column and order keys are shared by both panels, while the first column width key
	 * gets the primary flag appended, giving separate entries such as FirstColumnWidthtrue and
	 * FirstColumnWidthfalse.
	 */
	private static String firstColumnWidthKey = "FirstColumnWidth";
	
	/**
	 * Column kind held by NumberRenderer until the visible column's id has been read.
	 */
	public static final int NONE = -1;
	
	/**
	 * Column kind ids. labelKeys is indexed by them, and GetPosAndPrevPos, RowComparator and
	 * getColumnLabelKey switch on them.
	 */
	public static final int FIRST_PLACE = 0;
	public static final int TOP5 = 1;
	public static final int TOP10 = 2;
	public static final int TOP20 = 3;
	public static final int TOP30 = 4;
	public static final int UP = 5;
	public static final int DOWN = 6;
	public static final int NOT_CHANGED = 7;
	public static final int KW_ANALYSIS_ADDED = 8;
	public static final int DROPPED = 9;
	public static final int RANKED = 10;
	public static final int NOT_RANKED = 11;
	public static final int VISIBILITY_SCORE = 12;
	public static final int VISIBILITY_PERCENT = 13;
	public static final int SITE_RANK = 14;
	public static final int AVERAGE_SITE_RANK = 15;
	public static final int GAIN_LOSS = 16;
	public static final int NET_GAIN_LOSS = 17;
	/**
	 * The four rank kinds read page or domain rank objects instead of counted statistics, and
	 * compactColumnOrder leaves them out.
	 */
	public static final int FILTER_RANK = 18;
	public static final int ALEXA_RANK = 19;
	public static final int MOZ_RANK = 20;
	public static final int DOMAIN_MOZ_RANK = 21;
	public static final int TOP3 = 22;
	
	// last state
	private int lastFilterId = -1;
	/**
	 * Snapshot of VisibilityReport.isViewReady, compared in refreshIfChanged to spot a change of
	 * the compare view.
	 */
	private boolean lastCompareFlag;
	/**
	 * Last seen date range selection and page data input; a differing value makes refreshIfChanged
	 * request a refetch.
	 */
	private InputValues lastSelection = null;
	private TypedValues lastPeriod = null;
	
	// last mouse position - for table popup
	private int lastMouseX;
	/**
	 * Popup position, read by the sort by row menu action to find the row under the pointer.
	 */
	private int lastMouseY;

	/**
	 * Static caches of the inputs of the last slow fetch, compared by inputsChanged, which fills
	 * keywordSet with the queries, pageIdSet with the search engine ids and seSet with the
	 * selected page ids.
	 */
	private static HashSet seSet;
	private static HashSet keywordSet;
	private static HashSet pageIdSet;
	
	/**
	 * Day and compare day of the last slow fetch; resetCompareCache sets both to -1.
	 */
	private static int cachedDay;
	private static int compareOrder;
	
	/**
	 * Memoizes getColumnLabelKey results per column kind, including null for unknown kinds.
	 */
	private static IntHashTable labelCache;

	/**
	 * Resource keys by column kind id: entry n is the key for the constant with value n, the same
	 * string getColumnLabelKey returns for ids 0 to 22.
	 */
	public static String labelKeys[] =
	{
		"first.place",
		"current.filter.top5",
		"current.filter.top10",
		"current.filter.top20",
		"current.filter.top30",
		"current.filter.up",
		"current.filter.down",
		"not.changed",
		"kw.analysis.added",
		"current.filter.dropped",
		"current.filter.ranked",
		"current.filter.notranked",
		"visibility.score",
		"visibility.percent",
		"site.rank",
		"average.site.rank",
		"gain.loss",
		"net.gain.loss1",
		"filter.rank",
		"alexarank",
		"mozRank",
		"Domain mozRank",
		"current.filter.top3"
	};
	
	//Define the order of the columns.
	public static int[] columnOrder =
	{
		FILTER_RANK,
		ALEXA_RANK,
		MOZ_RANK,
		DOMAIN_MOZ_RANK,
		FIRST_PLACE,
		TOP3,
		TOP5,
		TOP10,
		TOP20,
		TOP30,
		UP,
		DOWN,
		GAIN_LOSS,
		NET_GAIN_LOSS,
		NOT_CHANGED, 
		KW_ANALYSIS_ADDED,
		DROPPED,
		RANKED,
		NOT_RANKED,
		VISIBILITY_SCORE,
		VISIBILITY_PERCENT,
		SITE_RANK,
		AVERAGE_SITE_RANK
	};
	
	//Define the order of the columns.
	public static int[] compactColumnOrder =
	{
		FILTER_RANK,
		FIRST_PLACE,
		TOP3,
		TOP5,
		TOP10,
		TOP20,
		TOP30,
		UP,
		DOWN,
		GAIN_LOSS,
		NET_GAIN_LOSS,
		NOT_CHANGED, 
		KW_ANALYSIS_ADDED,
		DROPPED,
		RANKED,
		NOT_RANKED,
		VISIBILITY_SCORE,
		VISIBILITY_PERCENT,
		SITE_RANK,
		AVERAGE_SITE_RANK
	};

	/**
	 * Loaded once, by the first HeaderRenderer constructed, and kept for all later ones.
	 */
	private static ImageIcon downChangeIcon;
	private static ImageIcon upChangeIcon;

	/**
	 * Registers with the date range panel, prepares the comparator and the column resize handler,
	 * and replaces the shared visibleRows vector, so the newest instance's vector is the one every
	 * panel filters into.
	 */
	public VisibilityTableOutputPanel(AbstractSettingsPanel settings, DateRangePanel rangePanel, boolean primary, 
		VisibilityReportPanel panel) {
		super(settings);
		this.primary = primary;
		this.dateRangePanel = rangePanel;
		dateRangePanel.addListener((ReportInputChangedListener) this);
		comparator = new RowComparator(getProject());
		visibilityModel = (VisibilityReport) getInput();
		this.reportPanel = panel;
		this.columnWidthHandler = new ColumnWidthHandler();
		
		visibleRows = new Vector();
	}
	
	/**
	 * Loads sort column, direction, first column width (default 200) and resize mode from project
	 * storage; the transposed panel always starts ascending. Resetting columnWidthApplied makes
	 * the next table update apply the loaded width.
	 */
	public void readSettings()
	{
		ProjectStorage storage = getProject().GetStorage();
		sortColumn = storage.getIntPreference(comparatorColumnKey, 0);
		if (primary)
			sortAscending = storage.getBooleanPreference(comparatorOrderKey, true);
		else
			sortAscending = true;
		firstColumnWidth = storage.getIntPreference(firstColumnWidthKey + primary, 200);
		columnWidthApplied = false;
		columnWidthHandler.onResize();
	}
	
	/**
	 * Stores sort state, first column width and resize mode. The width is read inside a try block,
	 * so a failure there, such as a table not yet built, skips only that value: the sort keys are
	 * written before it and the resize mode after it.
	 */
	public void saveSettings()
	{
		ProjectStorage storage = getProject().GetStorage();
		storage.setIntPreference(comparatorColumnKey, sortColumn);
		storage.setBooleanPreference(comparatorOrderKey, sortAscending);
		try 
		{
			storage.setIntPreference(firstColumnWidthKey + primary, table.GetColumnWidth(0));
		} catch (Exception e){}
		columnWidthHandler.onRefresh();
	}
	
	/**
	 * Returns a copy, so callers hold a stable list while applyFilter clears and refills the
	 * shared vector.
	 */
	public AbstractList getVisibleRows() 
	{
		return new Vector(visibleRows);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// General functionality of the output panels
	//
	////////////////////////////////////////////////////////////////////////////
	
	public void registerListener() {
		getInput().addAction(this);
	}
	
	/**
	 * These overrides return null, an empty string or zero; the rows come from rebuildRows rather
	 * than from a result set or query.
	 */
	@Override
	public AbstractResultSet getResultSet() {
		return null;
	}

	@Override
	public String getQuery() {
		return "";
	}

	/**
	 * Primary and transposed panels report different names.
	 */
	@Override
	public String getLogName() {
		if (primary)
			return "VisibilityReportOutputPanel";
		else 
			return "VisibilityReversedReportOutputPanel";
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

	@Override
	public void beforeQuery() {
		return;
	}
	
	/**
	 * Reset the result set and update the results of the panel.
	 */
	@Override
	public void showResults() {
		// Filters are reinitialised and the filter selection reset on every call, before deciding
		// how much to rebuild.
		reportPanel.getFilterCombo().InitFilters(reportPanel.hasStartDate(), this);
		reportPanel.resetFilterSelection();
		
		// The domain ordering used when sorting on column 0 follows the current URL preferences.
		comparator.setDomainComparator(ReportUtils.createUrlSettings(getProject().GetStorage().getPreferences()));
		
		// Both days are Julian day numbers; a compare day of -1 means no comparison, which
		// NumberRenderer also checks.
		int day = dateRangePanel.getSelectedDate().getJulianDay().GetJulianDay();
		int compareDay = dateRangePanel.getCompareDate().getJulianDay().GetJulianDay();
		
		// first run -> display results and exit
		if (!isCompleted()) {

			// update settings & filter
			reportPanel.applyPendingSettings();
			// First run: the current filter, compare flag and data input become the baseline
			// refreshIfChanged compares against, then everything is fetched and built.
			lastFilterId = reportPanel.getFilterIndex();
			lastCompareFlag = ((VisibilityReport) getInput()).isViewReady();
			lastPeriod = getDataInput(reportPanel.getPageModel());
			rebuildRows(day, compareDay, true, true);
			
			markCompleted();
			return;
		}
		
		// get the update event information
		DatabaseChangeInfo info = visibilityModel.getEventForView(reportPanel);
		
		// no update information - check for changes
		if (info == null) {
			// Without a change event, only differences from the recorded state trigger any work.
			refreshIfChanged(day, compareDay);
			return;
		}
		
		// if update information present, check which main change occurs
		
		if (needsFullReload(info))
			rebuildRows(day, compareDay, true, true);
		else if (needsPartialReload(info))
			rebuildRows(day, compareDay, false, true);

		// The event is cleared even when it matched neither change set, so each event is handled
		// once.
		visibilityModel.setEventForView(reportPanel, null);
	}

	// Compares the last state with the current state, and refreshes the table
	private void refreshIfChanged(int day, int compareDay) {
		// fetch type of changes
		Boolean firstRangeEquals = null;
		
		// A new date range selection counts only for value kinds -2 to -5; it and a new page data
		// input both request a refetch (TRUE).
		InputValues selection = dateRangePanel.getInputValues();
		if (selection != null && (
					selection.getValueKind() == -3 ||
					selection.getValueKind() == -2 ||
					selection.getValueKind() == -4 ||
					selection.getValueKind() == -5
					) && 
				!selection.equals(lastSelection)) {
			lastSelection = selection;
			firstRangeEquals = Boolean.TRUE;
		}
		
		TypedValues period = getDataInput(reportPanel.getPageModel());
		if (period != null && !period.equals(lastPeriod)) {
			lastPeriod = period;
			firstRangeEquals = Boolean.TRUE;
		}

		// A filter change alone needs no refetch (FALSE). Because lastFilterId is updated only
		// here, a filter change arriving together with a date change is picked up again on the
		// next call as a rebuild without fetch.
		if (firstRangeEquals == null && reportPanel.getFilterIndex() != lastFilterId) {
			lastFilterId = reportPanel.getFilterIndex();
			firstRangeEquals = Boolean.FALSE;
		}

		// A change of the compare flag is always recorded and requests a rebuild without fetch
		// unless a refetch is already requested.
		if (lastCompareFlag != visibilityModel.isViewReady()) {
			lastCompareFlag = visibilityModel.isViewReady();
			if (firstRangeEquals == null)
				firstRangeEquals = Boolean.FALSE;
		}
		
		if (firstRangeEquals == null)
			return;
		
		// Example: a new period sets TRUE and rebuilds with a fetch; only a new filter index sets
		// FALSE and rebuilds from the cached rank data.
		if (firstRangeEquals.booleanValue()) 
			rebuildRows(day, compareDay, true, true);
		else // compare changed (or filter)
			rebuildRows(day, compareDay, false, true);
	}

	/**
	 * Any of these change types in the event makes showResults refetch and rebuild.
	 */
	private boolean needsFullReload(DatabaseChangeInfo info) {
		return 
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_11) ||
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_1)  ||
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_2)  ||
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_13) ||
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_3)  ||
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_15)  ||
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_8)  ||
		   info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_9);
	}

	/**
	 * These change types make showResults rebuild from the cached rank data without refetching;
	 * they are checked only when needsFullReload is false.
	 */
	private boolean needsPartialReload(DatabaseChangeInfo info) {
	   return
		  info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_5) ||
		  info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_4) ||
		  info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_16) ||
		  info.hasChange(DatabaseChangeInfo.CHANGE_TYPE_17);
	}
	
	/**
	 * Owner handed to the project's compare queries; this panel unless alternateOwner is set.
	 */
	protected DatabaseAccess getDisplayOwner() {
		return alternateOwner != null ? alternateOwner : this;
	}
	
	/**
	 * Rebuild the underlying rows based on the selected dates and filter.
	 *  
	 * @param day primary day
	 * @param compareDay compare day
	 * @param fetch true if data is to be fetched, false if only rebuilt
	 * @param build true if page rows are to be rebuilt/recalculated
	 */
	private void rebuildRows(int day, int compareDay, boolean fetch, boolean build) {
		
		// Collects the current selections from the shared input panels; page ids are extracted
		// because the project queries and inputsChanged work with ids.
		Project project = getProject();
		KeywordInputPanel keywordInputPanel = KeywordInputPanel.getVisibilityPanel(getProject());
		SEInputPanel seInputPanel = SEInputPanel.getMultiSelectInstance(getProject());
		Collection selectedPages = URLInputPanel.getInstance(getProject()).getSelectedPages();
		Collection selectedPageIds = new ArrayList();
		for (Iterator iter = selectedPages.iterator(); iter.hasNext(); )
		{
			selectedPageIds.add(((DomainPage) iter.next()).GetId());
		}
		Collection queries = keywordInputPanel.getQueriesCopy();
		Collection searchEngines = seInputPanel.getSelectedIds();

		// try to shortcut compare reports
		// only if all queries and all (or a single) search engines are selected
		// -> otherwise long calc
		boolean allQueries = queries.size() == getProject().GetActiveQueriesIDs(this).size();
		// Fast paths use a project compare query that returns page rows directly: all queries with
		// all engines, or all queries with exactly one engine, both skipped while the selected day
		// is still updating. Example: 3 of 3 queries and 1 of 4 engines takes the second branch.
		boolean allSEs = searchEngines.size() == 
			((ProjectStorage) getProject().GetProjectStorage()).getSearchEngineMap(this).size();
		boolean day1Updated = project.IsLastDayUpdating(day, this);
		
		if (allQueries && allSEs && !day1Updated) {
			rowsByPage = getProject().GetVisibilityFromDatabaseCompare(getDisplayOwner(), day, compareDay, selectedPageIds);
			// The fast path bypasses the input cache, so the cache is emptied and the next slow
			// path is forced to refetch.
			resetCompareCache();
		} else if (allQueries && searchEngines.size() == 1 && !day1Updated) {
			rowsByPage = getProject().GetVisibilityFromDatabaseCompare(getDisplayOwner(), day, compareDay, selectedPageIds, searchEngines);
			resetCompareCache();
		} else {
		
			// if data is to be fetched, refetch the data
			if (fetch)
			{
				// If selections and days equal those of the last fetch, the rows are kept and only
				// repainted; the method returns before filtering, so visibleRows is left as it
				// was.
				if (!inputsChanged(queries, searchEngines, selectedPageIds, day, compareDay))
				{			
					table.repaint();
					return;
				}

				// The result is kept in the static overviewRankData, which rebuilds with fetch
				// false reuse.
				overviewRankData = project.GetOverviewReportRankData(this, queries, searchEngines, selectedPageIds, day, compareDay, true);
			}
			
			// recalculate rows
			if (rowsByPage == null)
				rowsByPage = new HashMap();
			else 
				rowsByPage.clear();
			
			// With build false the map stays empty and the table shows no rows.
			if (build) 
			{
				// Each new row gets the project's maximum priority and search depth before rank
				// entries are recorded.
				int maxPriority = getProject().GetMaximumPriority(this);
				int searchDepth = getProject().GetProjectSearchDepth(true);
				
				if (overviewRankData != null) {
					Iterator iterator = overviewRankData.keySet().iterator();
					while (iterator.hasNext()) {
						// Get the rankings for the URL, SE, Keyword and Day
						ProjectStorage.SEKeywordUrlDay rankings = (ProjectStorage.SEKeywordUrlDay) iterator.next();
						// Only per-day entries are aggregated; other keys in the rank data are
						// skipped.
						if (!rankings.isDay) {
							continue;
						}

						OverviewRankData data = (OverviewRankData) overviewRankData.get(rankings);
						Integer pageId = rankings.urlId;

						// Entries for page ids not found among the project's domain pages are
						// dropped.
						DomainPage page = project.GetStorage().getDomainPages(this).GetPageForId(pageId);
						if (page == null) {
							continue;
						}
						// Entries with the same page id accumulate into one DomainRow, with one
						// recordOverview call per key.
						DomainRow row = (DomainRow) rowsByPage.get(pageId);
						if (row == null) {
							row = new DomainRow(day, compareDay, this);
							row.setMaxPriority(maxPriority);
							// The search depth is the lowest position still counted as ranked.
							row.setMaxPosition(searchDepth);
							row.setDomainPage(page);
							// DomainRow counts its samples itself as the rank entries are recorded,
							// so the engine and keyword totals need not be handed over.
							rowsByPage.put(pageId, row);
						}
						row.recordOverview(data);
					}
				}
			}
		}
		
		// Snapshot of the rows before filtering; applyFilter refills visibleRows from it and
		// refreshes the table.
		rowList = new ArrayList(rowsByPage.values());
		applyFilter();
	}
	
	// check if inputs changed before and after refresh
	private boolean inputsChanged(Collection queries, Collection searchEngines, Collection selectedPages, int day1, int day2)
	{
		// Each collection is compared with its cached set as a set, ignoring order, and the cache
		// is replaced on any difference. Every block runs, so all caches are brought up to date
		// even after the first difference, and the first call reports a change because the sets
		// are still null.
		boolean changed = false;
		if (keywordSet == null){
			keywordSet = new HashSet();
			if (queries != null)
			{
				keywordSet.addAll(queries);
			}
			changed = true;
		}
		else if (queries == null)
		{
			// set was not null, queries is null => changed!
			keywordSet.clear();
			changed = true;
		}
		else if (keywordSet.size() != queries.size())
		{
			keywordSet.clear();
			keywordSet.addAll(queries);
			changed = true;
		}
		else if (!keywordSet.containsAll(queries) ||
				!queries.containsAll(keywordSet))
		{
			keywordSet.clear();
			keywordSet.addAll(queries);
			changed = true;
		}
				
		if (pageIdSet == null)
		{
			pageIdSet = new HashSet();
			if (searchEngines != null)
			{
				pageIdSet.addAll(searchEngines);
			}
			changed = true;
		}
		else if (searchEngines == null)
		{
			// set was not null, searchEngines is null => changed!
			pageIdSet.clear();
			changed = true;
		}
		else if (pageIdSet.size() != searchEngines.size())
		{
			pageIdSet.clear();
			pageIdSet.addAll(searchEngines);
			changed = true;
		}
		else if (!pageIdSet.containsAll(searchEngines) ||
				!searchEngines.containsAll(pageIdSet))
		{
			pageIdSet.clear();
			pageIdSet.addAll(searchEngines);
			changed = true;
		}
				
		if (seSet == null){
			seSet = new HashSet();
			if (selectedPages != null)
			{
				seSet.addAll(selectedPages);
			}
			changed = true;
		}
		else if (selectedPages == null)
		{
			// set was not null, selectedPages is null => changed!
			seSet.clear();
			changed = true;
		}
		else if (seSet.size() != selectedPages.size())
		{
			seSet.clear();
			seSet.addAll(selectedPages);
			changed = true;
		}
		else if (!seSet.containsAll(selectedPages) ||
				!selectedPages.containsAll(seSet))
		{
			seSet.clear();
			seSet.addAll(selectedPages);
			changed = true;
		}
				
		// After resetCompareCache both cached days are -1, so any real day reports a change.
		if (day1 != cachedDay)
		{
			cachedDay = day1;
			changed = true;
		}
		if (day2 != compareOrder)
		{
			VisibilityTableOutputPanel.compareOrder = day2;
			changed = true;
		}
		
		return changed;
	}

	/**
	 * Applies the current selected filter to the underlying data.
	 * This method only work on the data already loaded, and doesn't
	 * fetch any report data.
	 *
	 */
	public synchronized void applyFilter() {
		// Nothing to filter before the first rebuildRows.
		if (rowList == null)
			return;
		
		int filterId = reportPanel.getFilterIndex();
		
		// While the compare view isn't ready, filter 0 is applied whatever the filter combo shows.
		if (!visibilityModel.isViewReady()) {
			filterId = 0;
		}
        
		// visibleRows is cleared and refilled in place, so the vector shared by every panel
		// changes for all of them.
		visibleRows.clear();
		for (Iterator iter = rowList.iterator(); iter.hasNext(); ) {
			DomainRow row = (DomainRow) iter.next(); 
			if (row.passesFilter(filterId)) {
				visibleRows.add(row);
			}
		}

		refreshTable();
	}
	
	/**
	 * Refresh the sorting and visual representation of the table.
	 * The data passed is already filtered and includes only the
	 * rows that must be visible.
	 * 
	 * This method can be called from non-EDT same as from EDT.
	 */
	public synchronized void refreshTable() {
		// RowComparator receives sortAscending as its descending flag, and column ids from
		// reportPanel.getDefaultColumnWidths, which getSortColumnId indexes with sortColumn - 1.
		comparator.setDescending(sortAscending);
		comparator.setSortColumn(sortColumn);		
		comparator.setColumnIds(reportPanel.getDefaultColumnWidths());
			
		// Sorting happens here under the lock, before the model copy is made on the dispatch
		// thread.
		if (visibleRows != null)
			Collections.sort(visibleRows, comparator);
		
		if (primary) {
			// Example: 8 visible statistic columns plus the page column give 9, more than 8, so
			// the table scrolls horizontally instead of squeezing columns.
			if (reportPanel.getVisibleColumnCount() + 1 > AUTO_RESIZE_ROW_LIMIT)
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			else
				table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			
			// Model swaps run on the event dispatch thread; from any other thread the update is
			// queued with invokeLater.
			if (EventQueue.isDispatchThread())
				updateTableFull();
			else{
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateTableFull();
					}
				});	
			}
		}
		else {
			// In the transposed table pages are the columns, so the number of visible pages
			// decides.
			if (visibleRows != null && visibleRows.size() > AUTO_RESIZE_ROW_LIMIT)
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			else
				table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			
			if (EventQueue.isDispatchThread())
				updateTableCompact();
			else{
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateTableCompact();
					}
				});	
			}
		}
	}
	
	/**
	 * This method runs on the event dispatch thread
	 */
	private void updateTableFull() {

		//first reset 
		ReportUtils.setHorizontalLines(table, ReportPreferencesPanel.isUseAlternateColor());
		int index = 0;
		int width;
		// The width is captured before the model is replaced and set back afterwards, so a model
		// swap doesn't lose the first column's width; only the first update after readSettings
		// uses the stored width.
		if (!columnWidthApplied){
			width = firstColumnWidth;
			columnWidthApplied = true;
		}
		else
		{
			width = table.GetColumnWidth(0);
		}
		
		// The model copies visibleRows, so later refills of the shared vector appear only after
		// the next update.
		tableModel.SetModel(visibleRows);
		table.setModel(tableModel);
			
		table.SetColumnWidth(0, width);
		// Then the chosen resize mode is applied to the columns.
		columnWidthHandler.resizeColumns(table.getColumnModel(), columnWidthHandler.getMode(), table);
	}
	
	/**
	 * This method runs on the event dispatch thread
	 */
	private void updateTableCompact() {

		//first reset 
		ReportUtils.setHorizontalLines(table, ReportPreferencesPanel.isUseAlternateColor());
		int index = 0;
		int width;
		if (!columnWidthApplied){
			width = firstColumnWidth;
			columnWidthApplied = true;
		}
		else
		{
			width = table.GetColumnWidth(0);
		}
		
		tableModel.SetModel(visibleRows);
		table.setModel(tableModel);
			
		table.SetColumnWidth(0, width);
		// The transposed table resizes columns only with more than 8 pages, the same case in which
		// refreshTable turns auto-resize off.
		if (visibleRows != null && visibleRows.size() > AUTO_RESIZE_ROW_LIMIT)
			columnWidthHandler.resizeColumns(table.getColumnModel(), columnWidthHandler.getMode(), table);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Output panel UI
	//
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the column resize menu.
	 */	
	private JMenu getHeaderMenu() {
		return columnWidthHandler.getMenu();
	}
	
	/**
	 * Returns the panel with the report. The method create the table,
	 * column popup menu and the table pop-up menu.
	 */
	public JPanel getPanel() {
		// Built once and reused; the refresh methods use table and tableModel, so this must run
		// before them.
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			tableModel = new TableModel();
						
			table = new FixedColumnsTable(tableModel, 1 );
			table.AddMouseListener(new TableMouseAdapter(getPopupMenu()));			
			
			table.setIntercellSpacing(new Dimension(0, 1));
			table.setShowVerticalLines(false);
			table.setShowHorizontalLines(!ReportPreferencesPanel.isUseAlternateColor());
			numberRenderer = new NumberRenderer();
			// Statistic cells have the DomainRow column class and go to NumberRenderer; page cells
			// and labels use CellRenderer.
			table.setDefaultRenderer(DomainRow.selfClass, numberRenderer);
			table.setDefaultRenderer(DomainPage.class, new CellRenderer());
			table.setDefaultRenderer(String.class, new CellRenderer());
			table.AddHeaderListener(new HeaderClickHandler());
			table.SetHeaderRenderer(new HeaderRenderer());
						
			panel.add(table.GetDisplayComponent(), BorderLayout.CENTER);
			// The resize submenu is added after any sort item, so in the transposed panel it sits
			// at index 1, which onPopupTrigger relies on.
			getPopupMenu().add(getHeaderMenu());
			
		}
		return panel;
	}

	// Returns the table popup menu
	private JPopupMenu getPopupMenu() {
		// Created lazily once; only the transposed panel gets the sort by row item, at index 0.
		if (popupMenu != null) 
			return popupMenu;
		
		popupMenu = new JPopupMenu();
		if (!primary)
		{
			JMenuItem menuItem = new JMenuItem(LocalizedStrings.getString(bundle, "sort.by.row"));
			popupMenu.add(menuItem);

			menuItem.addActionListener(
					new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Row r of the transposed table is a statistic, stored as sort column r +
						// 1 because comparator column 0 means page order; choosing the current row
						// again flips direction. A point outside any row gives -1 and so sort
						// column 0.
						int rowIndex = table.rowAtPoint(new Point(lastMouseX, lastMouseY));
						if (sortColumn == rowIndex + 1)
							sortAscending = !sortAscending;
						else
							sortColumn = rowIndex+1;
						refreshTable();
					}
			});
		}
		return popupMenu;
	}
	
	/**
	 * Adapter class for listening the mouse events on the table.
	 */
	public class TableMouseAdapter extends PopupTriggerAdapter 
	{
		JPopupMenu popupMenu;
		
		public TableMouseAdapter(JPopupMenu popupMenu) { this.popupMenu = popupMenu; }
		
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			// A double click on a row of the transposed table sorts the pages by that statistic,
			// like the menu item, but ignores clicks outside any row.
			if (e.getClickCount() > 1 && !primary) {
                int rowIndex = table.rowAtPoint(e.getPoint());
                if (rowIndex < 0)
                    return;
                
                if (sortColumn == rowIndex + 1) 
                    sortAscending = !sortAscending;
                else 
                    sortColumn = rowIndex+1; 
                
                refreshTable();
            } 
		}		
    	
        /*
    	 * Displays the popup menu and remembers the mouse position.
    	 */
        @Override
        public void onPopupTrigger(MouseEvent e) 
        {
        	//if it is primary we not need this the primary table must stay in the same manner
        	if (!primary)
        	{
        		// The resize submenu at index 1 is shown only while auto-resize is off.
        		int autoResize = table.getAutoResizeMode();
        		if (autoResize != JTable.AUTO_RESIZE_OFF)
        			popupMenu.getComponent(1).setVisible(false);
        		else 
        			popupMenu.getComponent(1).setVisible(true);
        	}
        	
	        // The position is stored before showing, so the sort by row action can find the row
	        // under the pointer.
	        lastMouseX = e.getX();
	        lastMouseY = e.getY();
			popupMenu.show(e.getComponent(), lastMouseX, lastMouseY); 
        }

    }
	
	/**
	 * Renderer for the table cells.
	 * The renderer will display the correct square color and the domain name.
	 */
	class CellRenderer extends DefaultTableCellRenderer 
	{
		public CellRenderer() {
			super();
		}
		
    	/*
    	 * Change the color based on Selection and square. 
    	 */
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
 			// Empty cells get plain colours and no text.
 			if (value == null)
			{
				SetColor(table, isSelected, Color.BLACK, row);
				setText(null);
				return this;
			}
        	if (column == 0)
        		setBorder(UserInterface.LEFT_INSET_BORDER);	
        	
        	Color color = Color.black;
        	String text = null;
        	
			// Page cells are coloured by their domain. String cells are statistic labels in the
			// transposed table, marked with the sort icon when their row is the sort row (row + 1
			// equals sortColumn).
			if (value instanceof DomainPage)
        	{
        		DomainPage page = (DomainPage) value;
        		DomainValue domain = page.GetDomain();
        		if (domain != null) 
        			color = domain.GetColor();
        		text = page.toString();
        	}
        	else
        	{
        		text = (String) value;
        		if (row + 1 == sortColumn && !primary)
    				setIcon(getSortIcon());
    			else 
    				setIcon(null);
        	}
			// With no rows, the text and colours are left unset.
			if (table.getRowCount() <= 0)
				return this;
			setText(text);
			SetColor(table, isSelected, color, row);
			// The square drawn by SquareSwatchUtil uses the same domain colour as the text.
			return SquareSwatchUtil.decorateWithSquare(this, isSelected, column, 0, color, false);
        }

		// Changes the text color and background color based on the color parameter
        private void SetColor(JTable table, boolean isSelected, Color color, int row)
        {
			// Selected cells take the table's selection colours; others get the given colour as
			// text on white, or on alternating white and the preference colour by row parity, even
			// rows white.
			if (isSelected) 
			{
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} 
			else 
			{
				setBackground(table.getBackground());
				setForeground(color);
				if (ReportPreferencesPanel.isUseAlternateColor())
				{
					setBackground(row %2 == 0 ? ReportPreferencesPanel.whiteColor: ReportPreferencesPanel.getAlternateColor());
				}
				else {
					setBackground(ReportPreferencesPanel.whiteColor);
				}
			}
        }        
	}
		
	// Class handling sort when user clicks the column header button
	class HeaderClickHandler implements HeaderClickListener {
		public void headerClicked(HeaderEvent e) 
        {
			// Ignored while visibleRows is null.
			if (visibleRows == null) 
			    return;

			// The header is repainted later, so the sort icon follows the new state.
			SwingUtilities.invokeLater(
				new Runnable() {
				public void run() {
					table.getTableHeader().repaint();
				}
			});
			
			
			// In the transposed panel only column 0 reacts, toggling page order; page columns
			// aren't sortable.
			int clickedViewColumn = e.getColumn();
			
			// the table is not resortable.
			if (!primary)
                if (clickedViewColumn != 0) {
			        return;
			    }
			
			// Clicking a new column sorts it with sortAscending true; clicking the current one
			// flips it. Example: sorting on column 3 and clicking 3 again makes sortAscending
			// false.
			if (clickedViewColumn != sortColumn) {
			    sortColumn = clickedViewColumn;
                sortAscending = true;
            }
			else
				sortAscending = !sortAscending;

			// Resorting is queued rather than run inside the header event.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						refreshTable();
					}
			});
            return;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Table model used for the visibility report
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Visibility report data model used to display the data. 
	 */
	class TableModel extends AbstractTableModel
	{
		/**
		 * Private copy of the visible rows, replaced only by SetModel.
		 */
		private Vector mData;

		public TableModel()
		{
			super();
			mData = new Vector();
		}
		
		/**
		 * Copies the contents and fires no event; the callers then set the model on the table,
		 * which makes the table read it again.
		 */
		public void SetModel(Vector model)
		{
			mData.clear();
			mData.addAll(model);
		}
		
		////////////////////////////////////////////////////////////////////
		//
		// TableModel interface
		//
		////////////////////////////////////////////////////////////////////

        /**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			// Example: 5 visible statistics and 3 pages give 3 rows by 6 columns in the primary
			// table and 5 rows by 4 columns in the transposed one.
			if (primary)
				return mData.size();
			
			return reportPanel.getVisibleColumnCount();
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 * @return the count of the columns.
		 */
		public int getColumnCount()
		{
			if (primary) 
				return reportPanel.getVisibleColumnCount() + 1;
			
			return mData.size() + 1;
		}
		
		/**
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		@Override
		public Class getColumnClass(int column)
		{
			// Column 0 is declared String even in the primary table, where getValueAt returns a
			// DomainPage there; other columns carry DomainRow.selfClass, so NumberRenderer gets
			// them.
			if (column == 0) 
				return String.class;
			
			return DomainRow.selfClass;
		}

		/**
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			DomainRow row;
			
			// the non-primary table has columns as rows, and rows as columns ;)
			if (!primary) {
				// Column 0 shows the localized label of the statistic in this row; every other
				// cell is that page's whole DomainRow, and the renderer picks the statistic by
				// row.
				if (columnIndex == 0) 
					return LocalizedStrings.getString(bundle, reportPanel.getVisibleColumns()[rowIndex].getName());
				
				if (mData == null || mData.size() == 0)
					return null;
				try 
				{
					// An index past the data yields null, rendered as the not found text.
					row = (DomainRow) mData.get(columnIndex - 1);
				} 
				catch (Exception e)
				{
					return null;
				}
				return row;
			} 
			else 
			{
				// primary table
				try {
					// Rows are pages: column 0 returns the DomainPage, every other column the
					// whole DomainRow, with the statistic chosen by the renderer from the column
					// index.
					row = (DomainRow) mData.get(rowIndex);
				} 
				catch (Exception e) 
				{
					// data not existing
					return null;
				}
				if (row == null)
					return null;
				
				DomainPage page = row.getDomainPage();
				if (page == null)
					return null;
				
				// return appropriate value for PAGE column					
				if (columnIndex == 0)
				{
					return page;
				}
				
				// return DomainRow for other columns
				return row;
			}
		}
		
		/**
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int columnIndex) {
			// Primary headers come from the visible column descriptors, shifted by one for the
			// page column; the descriptor whose getWidth equals SITE_RANK is padded with four
			// spaces on each side.
			if (primary)
			{
				if (columnIndex == 0) 
				{
					return LocalizedStrings.getString(bundle, "domain.page");
                }
				else if (reportPanel.getVisibleColumns()[columnIndex - 1].getWidth() == SITE_RANK)
					return "    " + reportPanel.getVisibleColumns()[columnIndex - 1].getName() + "    ";
				else
					return reportPanel.getVisibleColumns()[columnIndex - 1].getName();
			}
			// Transposed headers: an empty label column, then each page's text from visibleRows.
			if (columnIndex == 0)
				return "";

			if (mData == null) return null;
			        
        	DomainPage page = getPageAt(columnIndex);
        	if (page == null) 
        	    return null;
        	
        	return page.toString();
		}
	}

	class NumberRenderer extends OverviewReportOutputPanel.PositionAndChangePanel implements TableCellRenderer
	{
		
		/**
		 * Text shown for missing data and for values that aren't rows.
		 */
		private final String kNotFoundStr = LocalizedStrings.getString(bundle, "cr.no");
		
		public NumberRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) 
		{
			if (value == null || !(value instanceof DomainRow)) 
			{
				SetPosition(kNotFoundStr);
				SetChange(ReportUtils.notUpdatedIcon, "");
			}
			else
			{				
				DomainRow element = (DomainRow) value;
				DomainRow previousElement = element.getPreviousStats();
				//get the filterId of the column
				int filterId = NONE; 
				try {
					// The kind id is the visible column descriptor's getWidth value: taken by
					// column minus the page column in the primary table, by row in the transposed
					// one. An index outside the visible columns returns null.
					if (primary)
						filterId = reportPanel.getVisibleColumns()[column - 1].getWidth();
					else
						filterId = reportPanel.getVisibleColumns()[row].getWidth();
				}
				catch (ArrayIndexOutOfBoundsException e) {
					return null;
				}
				//this to prevent displaying column value without previous info
				boolean showPrevious = dateRangePanel.getCompareDate().getJulianDay().GetJulianDay() != -1;
				
				// Rank kinds show the DomainPage's stored rank object; a missing one shows the not
				// found text.
				if (filterId == FILTER_RANK || filterId == ALEXA_RANK || filterId == MOZ_RANK || filterId == DOMAIN_MOZ_RANK)
				{
					// Has to display page rank
					int val = 0;
					
					PageRank pageRank = null;
					switch (filterId)
					{
						case FILTER_RANK : 
							pageRank = element.getDomainPage().GetGooglePageRank();
							break;
							
						case ALEXA_RANK :
							pageRank = element.getDomainPage().GetAlexaPageRank();
							break;
							
						case MOZ_RANK :
							pageRank = element.getDomainPage().GetMozPageRank();
							break;
							
						case DOMAIN_MOZ_RANK :
							pageRank = element.getDomainPage().GetDomainMozRank();
							break;
					}
					
					if (pageRank != null)
						SetPageRankCells(pageRank);
					else
					{
						SetPosition(kNotFoundStr);
						SetChange(ReportUtils.notUpdatedIcon, "");
					}
				}
				else
				{
					// Other kinds take current and compare values from GetPosAndPrevPos; the two
					// gain/loss kinds show only a signed magnitude.
					int[] posAndPrevPos = GetPosAndPrevPos(element, filterId);
														
					int pos = posAndPrevPos[0];
					int prevPos = posAndPrevPos[1];
					
					if (filterId == GAIN_LOSS || filterId == NET_GAIN_LOSS)
						SetGainLossCells(showPrevious, pos);
					else 
						SetMostCells(showPrevious, pos, prevPos, previousElement);
				}
			}
			
			// Unselected cells get black text on white, or row parity alternate backgrounds;
			// selected cells use the table's selection colours.
			if (!isSelected) 
			{
				setTextColor(Color.BLACK);
				setBackgroundColor(Color.WHITE);
				if (ReportPreferencesPanel.isUseAlternateColor())
				{
					SetBackgroundColor(row %2 == 0 ? ReportPreferencesPanel.whiteColor: ReportPreferencesPanel.getAlternateColor());
				}
			} else 
			{
				setTextColor(table.getSelectionForeground());
				setBackgroundColor(table.getSelectionBackground());
			}
			
			return this;
		}
		
		/**
		 * Returns {current, previous}, -1 where unknown. For count kinds such as TOP10 the
		 * previous value comes from getPreviousStats; change kinds such as UP, DOWN and GAIN_LOSS
		 * are already differences, so both entries carry the same value. Unknown kinds leave both
		 * at -1.
		 */
		private int[] GetPosAndPrevPos(DomainRow element, int filterId)
		{
			int[] result = new int[2];
			result[0] = -1;
			result[1] = -1;
			if (element == null)
				return result;
			
			DomainRow previousElement = element.getPreviousStats();			
			
			switch (filterId)
			{
			case TOP3: 
				result[0] = element.getTop3Count();
				if (previousElement != null)
					result[1] = previousElement.getTop3Count();
				break;
			case FIRST_PLACE: 
				result[0] = element.getFirstPlaceCount();
				if (previousElement != null)
					result[1] = previousElement.getFirstPlaceCount();
				break;				
			case TOP5: 
				result[0] = element.getTop5Count();
				if (previousElement != null)
					result[1] = previousElement.getTop5Count();
				break;
			case TOP10: 
				result[0] = element.getTop10Count();
				if (previousElement != null)
					result[1] = previousElement.getTop10Count();
				break;
			case TOP20: 
			    result[0] = element.getTop20Count();
			    if (previousElement != null)
			        result[1] = previousElement.getTop20Count();
			    break;
			case TOP30: 
				result[0] = element.getTop30Count();
				if (previousElement != null)
					result[1] = previousElement.getTop30Count();
				break;
			case UP:
				result[0] = element.getRaiseCount();
				result[1] = element.getRaiseCount();
				break;
			case DOWN:
				result[0] = element.getDropCount();
				result[1] = element.getDropCount();
				break;
			case NOT_CHANGED:
				result[0] = element.getSameCount();
				result[1] = element.getSameCount();
				break;
			case KW_ANALYSIS_ADDED:
			    result[0] = element.getNewCount();
				result[1] = element.getNewCount();
				break;
			case DROPPED:
				result[0] = element.getLostCount();
				result[1] = element.getLostCount();
				break;
			case RANKED:
				result[0] = element.getFoundCount();
				if (previousElement != null)
					result[1] = previousElement.getFoundCount();
				break;
			case NOT_RANKED:
				result[0] = element.getNotFoundCount();
				if (previousElement != null)
					result[1] = previousElement.getNotFoundCount();
				break;
			case VISIBILITY_SCORE:
				result[0] = element.getPositionScoreSum();
				if (previousElement != null)
					result[1] = previousElement.getPositionScoreSum();
				break;
			case VISIBILITY_PERCENT:
				result[0] = element.getVisibilityPercent();
				if (previousElement != null)
					result[1] = previousElement.getVisibilityPercent();
				break;
			case SITE_RANK:
				result[0] = element.getWeightedTraffic();
				if (previousElement != null)
					result[1] = previousElement.getWeightedTraffic();
				break;
			case AVERAGE_SITE_RANK:
				result[0] = element.getAverageTraffic();
				if (previousElement != null)
					result[1] = previousElement.getAverageTraffic();
				break;
			case GAIN_LOSS:
				result[0] = element.getNetMoveCount();
				result[1] = element.getNetMoveCount();
				break;
			case NET_GAIN_LOSS:
				result[0] = element.getNetDropDistance();
				result[1] = element.getNetDropDistance();
				break;
			}
			
			return result;
		}

		/**
		 * Without a compare day only the no comparison image shows. Otherwise the sign picks the
		 * arrow and the magnitude is the text: -3 shows 3 with GetChangeIcon(1, 0, true), 4 shows
		 * 4 with GetChangeIcon(0, 1, true), and 0 shows no number with
		 * OverviewRankReport.getChangeIcon(1).
		 */
		private void SetGainLossCells(boolean showPrevious, int val)
		{		
			setToolTipText(null);
			
			if (!showPrevious) 
			{				
					SetNoComparisonImage(RankData.GetChangeIcon(-1, -1, false));
					SetChange(null, "");
			}
			else if (val < 0) {
			  SetChange(RankData.GetChangeIcon(1, 0, true), "");
			  SetPosition(Integer.toString(new Integer(Math.abs(val)).intValue()));
			}
			else if (val > 0){
				SetPosition(Integer.toString(new Integer(Math.abs(val)).intValue()));
			  SetChange(RankData.GetChangeIcon(0, 1, true), "");
			}
			else
			{
				SetPosition("");
				SetChange(OverviewRankReport.getChangeIcon(1), "");
			}
		}
		
		private void SetMostCells(boolean showPrevious, int val, int prevVal, DomainRow previousElement)
		{
			setToolTipText(null);
			
			// Both values are shifted down by one, so 0 and the -1 marker both become negative and
			// show no number. A count of 4 becomes 3 and is printed as 4; a count of 0 becomes -1
			// and shows an empty cell, or the no comparison image without a compare day.
			// GetChangeIcon and GetChangeText receive the shifted values.
			val--;
			prevVal--;
			// everything => very last rank (-1) => should be empty
			if (val < 0)
			{
				//this is used for modeling the difference in shown text between positions and date change ranks(top5, top30, etc)
				//but for first place we have no position cell and we can use notRanked replacement
				if (showPrevious){
				  SetPosition(""); //notranked.icon
				}
				else {
					SetChange(null, "");
				  SetNoComparisonImage(RankData.GetChangeIcon(val, prevVal, false));
				}
			}
			else
				SetPosition(Integer.toString(new Integer(val + 1).intValue()));
			
			 	// The change icon and text are set only when there is a compare day and previous
			 	// stats exist.
			 	if (showPrevious)
			 	{
			 		if (previousElement != null){
			 			SetChange(RankData.GetChangeIcon(val, prevVal, false), 
			 					RankData.GetChangeText(val,prevVal));
			 		}
			 		else
			 			SetChange(null, "");
			 	}
			 	else
			 		SetChange(null, "");
		}
	}

    class HeaderRenderer extends DefaultTableCellRenderer
	{
		public HeaderRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			// Icons are loaded from the system class path and kept in static fields.
			if (upChangeIcon == null)
			{
				URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/upchange.gif");
				upChangeIcon = new ImageIcon(url); 				
			}
			if (downChangeIcon == null)
			{
				URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/downchange.png");
				downChangeIcon = new ImageIcon(url); 				
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			JTableHeader headerRenderer = table.getTableHeader();
			// Transposed page headers take the page's domain colour, black when there is no
			// domain; getPageAt maps the column to visibleRows index column - 1.
			if (primary || column == 0){
				setForeground(headerRenderer.getForeground());
			}
			else
			{
				//column-1 because there is row header
				DomainPage page = getPageAt(column);
				Color color = Color.black;
				if (page != null)
				{
					DomainValue domain = page.GetDomain();
					if (domain != null) 
						color = domain.GetColor();
				}
				setForeground(color);
			}
			setBackground(headerRenderer.getBackground());
			
		    
			// Only the sort column's header gets the icon; in the transposed table that can only
			// be column 0.
			if (sortColumn == 0 && !primary && sortColumn == column) 
				setIcon(getSortIcon());
			else if (column == sortColumn && primary)
				setIcon(getSortIcon());
			else 
				setIcon(null);
				
			if (value == null )
			{
				setText("");
			}
			else 
			{
				String columnName = value.toString();
				// An empty header, the transposed label column, gets the overview.order.urls
				// tooltip.
				if (columnName.length() == 0)
					setToolTipText(LocalizedStrings.getString(bundle, "overview.order.urls"));
				else
					setToolTipText(columnName);				
				setText(columnName);
			}
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	/**
	 * Comparator used to sort the table rows
	 */
	public static class RowComparator implements Comparator {
		private int sortColumn;
		private boolean descending;
		private int[] columnIds;
		private DomainValueComparator domainComparator;
		private DomainPageComparator domainRowComparator;
		
		public RowComparator(Project project)
		{
		}
		
		public void setSortColumn(int column)
		{
			sortColumn = column;
		}

		public void setDescending(boolean descending)
		{
			this.descending = descending;
		}

		public void setColumnIds(int[] columnIds) {
			this.columnIds = columnIds;
		}

		public void setDomainComparator(DomainValueComparator comparator) {
			domainComparator = comparator;
		}
		
		/**
		 * Translates the view sort column to a kind id: 0 gives -1, page order; n gives
		 * columnIds[n - 1]; any failure, such as no ids or an index past them, gives 0, which is
		 * FIRST_PLACE.
		 */
		public int getSortColumnId() {
            
            if (sortColumn == 0)
                return -1; // first column
            
		    try {
		        return columnIds[sortColumn - 1];
		    }
		    catch(Exception e) {
		        return 0;
		    }
		}
		
		public int compare(Object o1, Object o2)
		{
            // Null rows come first whatever the direction, since these returns skip the flip at
            // the end.
            if (o1 == null && o2 == null)
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;

		    int order = 0;
            
		    DomainRow row1 = (DomainRow) o1;
            DomainRow row2 = (DomainRow) o2;
            
		    switch (getSortColumnId()) {
		    case -1:
                // Page order compares domains with the URL preference comparator, then pages of
                // the same domain with DomainPageComparator set to the same ascending flag; rows
                // without a domain come first whatever the direction. Without a domain comparator,
                // page texts are compared ignoring case.
                if (domainComparator != null)
                {
					boolean ascending = domainComparator.isAscending();

					if (domainRowComparator == null)
					{
						domainRowComparator = new DomainPageComparator();
					}
                    domainComparator.setAscending(ascending);
                    domainRowComparator.setAscending(ascending);
                    DomainValue domain1 = row1.getDomainPage().GetDomain();
                    DomainValue domain2 = row2.getDomainPage().GetDomain();
                    if (domain1 == null && domain2 == null)
                        return 0;
                    if (domain1 == null)
                        return -1;
                    if (domain2 == null)
                        return 1;
                    if (domain1.equals(domain2))
                    {
                    	order = domainRowComparator.compare(row1.getDomainPage(), row2.getDomainPage());
                    }
                    else 
                    	order = domainComparator.compare(domain1, domain2);
                } 
                else 
                {
					DomainPage page1 = row1.getDomainPage();
					DomainPage page2 = row2.getDomainPage();
					order = page1.toString().compareToIgnoreCase(page2.toString());
				}
                break;
		    	//first place
                case FIRST_PLACE: 
                    order = row1.getFirstPlaceCount() - row2.getFirstPlaceCount();
                    break;
                case TOP5: 
                    order = row1.getTop5Count() - row2.getTop5Count();
                    break;
                case TOP10: 
                    order = row1.getTop10Count() - row2.getTop10Count();
                    break;
                case TOP20:
                    order = row1.getTop20Count() - row2.getTop20Count();
                    break;
                case TOP30: 
                    order = row1.getTop30Count() - row2.getTop30Count();
                    break;
				case UP:
                    order = row1.getRaiseCount() - row2.getRaiseCount();
                    break;                    
				case DOWN:
                    order = row1.getDropCount() - row2.getDropCount();
                    break;                    
				case NOT_CHANGED:
                    order = row1.getSameCount() - row2.getSameCount();
                    break;                    
				case KW_ANALYSIS_ADDED:
                    order = row1.getNewCount() - row2.getNewCount();
                    break;                    
				case DROPPED:
                    order = row1.getLostCount() - row2.getLostCount();
                    break;                    
				case RANKED:
                    order = row1.getFoundCount() - row2.getFoundCount();
                    break;                    
				case NOT_RANKED:
                    order = row1.getNotFoundCount() - row2.getNotFoundCount();
                    break;                    
				case VISIBILITY_SCORE:
                    order = row1.getPositionScoreSum() - row2.getPositionScoreSum();
                    break;                    
				case VISIBILITY_PERCENT:
                    // The percent difference is multiplied by 100 before being cast to int.
                    order = (int)((row1.getVisibilityPercent() - row2.getVisibilityPercent()) * 100);
                    break;                    
				case SITE_RANK:
                    order = row1.getWeightedTraffic() - row2.getWeightedTraffic();
                    break;                    
				case AVERAGE_SITE_RANK:
                    order = row1.getAverageTraffic() - row2.getAverageTraffic();
                    break;                    
				case GAIN_LOSS:
                    order = row1.getNetMoveCount() - row2.getNetMoveCount();
                    break;                    
				case NET_GAIN_LOSS:
                    order = row1.getNetDropDistance() - row2.getNetDropDistance();
                    break;                    
			case FILTER_RANK:
                    // Missing Google ranks count as -1, so those rows compare as lowest.
                    order = getGoogleRank(row1) - getGoogleRank(row2);
                    break;                    
			case ALEXA_RANK:
				// Alexa ranks compare reversed, a smaller number ranking higher: row1 at 10
				// against row2 at 500 gives 490. A missing rank (-1) returns MAX_VALUE or
				// MIN_VALUE at once, skipping the direction flip, so such rows go last in both
				// directions.
				int ord2 = getAlexaRank(row2);
				int ord1 = getAlexaRank(row1);
				if (ord1 >= 0 && ord2 >=0){//both values are ok!
					order = ord2 - ord1;
				} 
				else if (ord1 < 0 && ord2 < 0) {//both of them are DASH
					order = 0;
				}
				else {//one of them is DASH 
					if (ord1 < 0 )//its higher place
						return Integer.MAX_VALUE;
					else if (ord2 < 0)//its higher place
						return Integer.MIN_VALUE;
				}
				break;                    
			case MOZ_RANK:
				// Moz differences are floats, reduced to -1, 0 or 1; for example 4.6 against 4.2
				// gives 1.
				float moz = getMozRank(row1) - getMozRank(row2);
				order = moz == 0 ? 0 : moz > 0 ? 1 : -1;
				break;
			case DOMAIN_MOZ_RANK:
				float domainMoz = getDomainMozRankValue(row1) - getDomainMozRankValue(row2);
				order = domainMoz == 0 ? 0 : domainMoz > 0 ? 1 : -1;
				break;
                case TOP3: 
                    order = row1.getTop3Count() - row2.getTop3Count();
                    break;
			}
			
            // the rows must be ordered by: domain, then page 
            // i need to handle situation when the rows are ascending or descending
			
			if (descending)
			{
				// When descending is true, page order keeps the computed result and other columns
				// are negated; when false, page order is negated and other columns kept.
				// refreshTable passes sortAscending here, so with sortAscending true larger counts
				// come first.
				if (sortColumn == 0) 
					return order;
				else
					return -order;
			}
			if (sortColumn == 0) 
				return -order;
			else
				return order;
		}
		
	}
	
	// Returns the resource key of the label for the given column kind (cached)
	public static String getColumnLabelKey(int filterId)
	{
		// Lookups are memoized in labelCache; an unknown id is cached and returned as null.
		if (labelCache == null)
			labelCache = new IntHashTable();
		
		String key = (String) labelCache.get(filterId);
		if (key != null)
			return key;
		
		switch (filterId)
		{
			case FIRST_PLACE:
				key = "first.place";
				break;
			case TOP5:
				key = "current.filter.top5";
				break;
			case TOP10:
				key = "current.filter.top10";
				break;
			case TOP20:
				key = "current.filter.top20";
				break;
			case TOP30:
				key = "current.filter.top30";
				break;
			case UP:
				key = "current.filter.up";
				break;
			case DOWN:
				key = "current.filter.down";
				break;
			case NOT_CHANGED:
				key = "not.changed";
				break;
			case KW_ANALYSIS_ADDED:
				key = "kw.analysis.added";
				break;
			case DROPPED:
				key = "current.filter.dropped";
				break;
			case RANKED:
				key = "current.filter.ranked";
				break;
			case NOT_RANKED:
				key = "current.filter.notranked";
				break;
			case VISIBILITY_SCORE:
				key = "visibility.score";
				break;
			case VISIBILITY_PERCENT:
				key = "visibility.percent";
				break;
			case SITE_RANK:
				key = "site.rank";
				break;
			case AVERAGE_SITE_RANK:
				key = "average.site.rank";
				break;
			case GAIN_LOSS:
				key = "gain.loss";
				break;
			case NET_GAIN_LOSS:
				key = "net.gain.loss1";
				break;
			case FILTER_RANK:
				key = "filter.rank";
				break;
			case ALEXA_RANK:
				key = "alexarank";
				break;
			case MOZ_RANK:
				key = "mozRank";
				break;
			case DOMAIN_MOZ_RANK:
				key = "Domain mozRank";
				break;
			case TOP3:
				key = "current.filter.top3";
				break;
			default:
				break;
		}
		labelCache.put(filterId, key);
		return key;
	}
	
	public static int getColumnIndex(int filterId)
	{
		// Looks the kind up in columnOrder through ReportUtils.indexOf; in that array FILTER_RANK
		// is at 0 and TOP3 at 5.
		return ReportUtils.indexOf(columnOrder, filterId);
	}
		
	private Project getProject() {
		return (Project) ((VisibilityReport) getInput()).getProject();
	}
	
	private DomainPage getPageAt(int column)
    {
	    try {
            if (visibleRows == null)
                return null;
            // Column c maps to visibleRows index c - 1 because column 0 holds labels; any failure
            // returns null.
            return ((DomainRow) visibleRows.get(column-1)).getDomainPage();
        }
        catch (Exception e) {
            return null;
        }
    }
	
	// returns the sort icon corresponding to the sort type
	private ImageIcon getSortIcon()
	{
		ImageIcon sortIcon = null;
		// Primary and transposed tables use different icon pairs; the direction follows
		// sortAscending.
		if (primary)
		{
			sortIcon = sortAscending ? 
				UserInterface.getGotoIcon() : 
					UserInterface.getOkIcon();
		}
		else sortIcon = sortAscending ? UserInterface.getTableRightIcon() : UserInterface.getTableLeftIcon();
		return sortIcon;
	}
	
	// reset compare cache
	public static void resetCompareCache()
	{
		// Both days go to -1 and the three input sets are emptied, so the next slow path in
		// rebuildRows refetches; being static, this affects every panel.
		cachedDay = -1;
		VisibilityTableOutputPanel.compareOrder = -1;
		if (keywordSet != null)
			keywordSet.clear();
		if (pageIdSet != null)
			pageIdSet.clear();
		if (seSet != null)
			seSet.clear();
	}
    
    /**
     * The Alexa rank comes from the page's domain, -1 when there is none.
     */
    private static int getAlexaRank(DomainRow row) {
	    
        int order = -1;
	    DomainValue domainRank = row.getDomainPage().GetDomain();
		
	    if (domainRank != null) {
            order = domainRank.GetAlexaRank();
	    }
	    return order;
	}
    
	/**
	 * For the site root page, an empty path or "/", the domain's rank stands for the page; other
	 * pages use their own. The result is -1 when unknown.
	 */
	private static int getGoogleRank(DomainRow row) {
	    
	    int order = -1;
	    DomainPage pageRank = row.getDomainPage();
	    
	    if (pageRank != null) {
	        if (pageRank.GetPage().equals("") || pageRank.GetPage().equals("/"))
	        {
	            DomainValue domainRank = pageRank.GetDomain();
	            if (domainRank != null)
	                order = domainRank.GetGoogleRank();
	        }else {
	        	order = pageRank.GetGoogleRank();
	        }
	    	
	    }
	    return order;
	}
	
	/**
	 * Same root page rule as getGoogleRank, applied to Moz values.
	 */
	private static float getMozRank(DomainRow row) {
	    
	    float order = -1;
	    DomainPage pageRank = row.getDomainPage();
	    
	    if (pageRank != null) {
	        if (pageRank.GetPage().equals("") || pageRank.GetPage().equals("/"))
	        {
	            DomainValue domainRank = pageRank.GetDomain();
	            if (domainRank != null)
	                order = domainRank.GetMozRank();
	        }else{
	        	order = pageRank.GetMozRank();
	        }
	    	
	    }
	    return order;
	}
	
	private static float getDomainMozRankValue(DomainRow row)
	{
		// Stays -1 when there is no page or no rank object.
		float order = -1;
	    DomainPage pageRank = row.getDomainPage();
	    
	    if (pageRank != null) {
	        // For the root page the domain value is used; for other pages the page's domain
	        // mozRank object is read when present.
	        if (pageRank.GetPage().equals("") || pageRank.GetPage().equals("/"))
	        {
	            DomainValue domainRank = pageRank.GetDomain();
	            if (domainRank != null)
	                order = domainRank.GetMozRank();
	        } else {
	        	MozRank domainMoz = pageRank.GetDomainMozRank();
	        	if (domainMoz != null)
	        		order =  domainMoz.GetPageRank();
	        }
	    	
	    }
	    return order;
	}
	
    /**
     * Class that persists the column resize mode in the project storage.
     */
    private class ColumnWidthHandler extends ColumnResizeMenu 
    {
        @Override
        public void onResize()
    	{
    		// Default mode 2 is the one onMediumSelected applies; the key gets the primary flag
    		// appended, so each panel keeps its own mode.
    		setMode(((ProjectStorage) getProject().GetProjectStorage()).getIntPreference(columnWidthResizeModeKey + primary, 2));
    		
    	}
    	
        @Override
        public void onRefresh() 
    	{
    		((ProjectStorage) getProject().GetProjectStorage()).setIntPreference(columnWidthResizeModeKey + primary, getMode());
    	}
    
    	@Override
        protected void onFitSelected()
		{
			// Menu choices resize at once, with modes 0 fit, 1 large, 2 medium and 3 small.
			resizeColumns(table.getColumnModel(), 0, table);
		}
    
    	@Override
        protected void onLargeSelected()
		{
			resizeColumns(table.getColumnModel(), 1, table);
		}
    
    	@Override
        protected void onMediumSelected()
		{
			resizeColumns(table.getColumnModel(), 2, table);
		}
    
    	@Override
        protected void onSmallSelected()
		{
			resizeColumns(table.getColumnModel(), 3, table);
		} 
    }
}
