/*
 * Builds a Swing table of per-page ranking statistics for a project over a chosen date range, such
 * as top-band counts, up and down moves, visibility scores and page ranks. In the normal layout
 * each page is a row and each statistic a column; in the reversed layout each statistic is a row
 * and each page a column. reloadData decides whether to refetch rank data, rebuild rows or only
 * refilter; rebuildRows merges day-keyed rank data into one RankEntry per page id, filterRows
 * keeps entries matching the rank mode, and sortAndRender sorts them with RowComparator and pushes
 * them into TableModel on the event thread. Sort state, fetched data, rows and input caches are
 * static, so all instances share them, and getPanel must run before any reload because it alone
 * creates the table the reload path uses.
 */
package com.evdevel.awebrank.ui.reports.visibility;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankEntry;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.DomainComparator;
import com.evdevel.awebrank.ui.PageComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AbstractColumnWidthPersister;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.DataRange;
import com.evdevel.event.ReportInputListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.treetable.ColumnClickEvent;
import com.evdevel.ui.treetable.ColumnClickListener;
import com.evdevel.ui.util.CellDecorator;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class VisibilityTableOutputPanel extends AbstractReportPanel
{
	/**
	 * The same object as getReportPanel(), cast once; supplies the comparison flag and the
	 * recorded change types.
	 */
	private ReportVisibility reportSettings;
	/**
	 * Supplies the rank mode, filters, item count and getColumnOrder(), which maps a table
	 * position to a COLUMN_ constant.
	 */
	private VisibilityReportModel reportModel;
	public static final String DASH = "-";
	/**
	 * Above this many columns (normal layout, page column included) or visible pages (reversed
	 * layout), auto-resize is turned off.
	 */
	private static final int AUTO_RESIZE_COLUMN_LIMIT = 8;
	/**
	 * True selects the layout with one row per page; false selects the reversed layout. The value
	 * is also appended to the storage keys for width and resize mode, so each layout keeps its
	 * own.
	 */
	private boolean isNormalOrder;

	private JPanel panel;

	private JPopupMenu popupMenu;

	private ReportContext reportContext;

	private TableModel tableModel;

	private NumberRenderer numberRenderer;

	private FixedColumnsTable table;

	/**
	 * Rank data keyed by ProjectStorage.DayKeyUrl; kept between loads and reused when
	 * inputsChanged finds the inputs unchanged.
	 */
	private static HashMap rankDataMap;

	/**
	 * Every RankEntry built by the last rebuild, before rank-mode filtering; null until the first
	 * rebuild.
	 */
	private static ArrayList rows;

	/**
	 * Entries that passed filterRows, in sorted order; each constructor replaces this shared
	 * vector with a new, empty one.
	 */
	private static Vector visibleRows;

	private ColumnWidthPersister columnWidthPersister;

	/**
	 * Maps a page id (Integer) to its RankEntry so several day keys for one page merge into one
	 * row.
	 */
	private static HashMap rowsByPageId;

	private ResourceBundle resourceBundle = Application.GetResourceBundle();

	/**
	 * In the normal layout, a table column index where 0 is the page column. In the reversed
	 * layout, a statistic row index plus one, where 0 means sort by page name. RowComparator maps
	 * nonzero values through the column order.
	 */
	private static int sortColumn;

	private static boolean sortAscending;

	/**
	 * Loaded from storage and applied only at the first refresh after loadSettings; later
	 * refreshes keep the width the user set.
	 */
	private int firstColumnWidth;
	private static final String columnWidthResizeModeKey = "ColumnWidthResizeMode";
	private boolean firstColumnWidthApplied;

	private RowComparator rowComparator;

	/**
	 * The sort keys are not suffixed by layout, so both layouts share sortColumn in storage.
	 */
	private static String comparatorColumnKey = "ComparatorColumn";

	private static String comparatorOrderKey = "ComparatorOrder";

	private static String firstColumnWidthKey = "FirstColumnWidth";

	/**
	 * Column constants index columnNames and are the values stored in the column order;
	 * COLUMN_NONE stands for the page-name sort.
	 */
	public static final int COLUMN_NONE = -1;

	public static final int COLUMN_FIRST_PLACE = 0;

	public static final int COLUMN_TOP5 = 1;

	public static final int COLUMN_TOP10 = 2;

	public static final int COLUMN_TOP20 = 3;

	public static final int COLUMN_TOP30 = 4;

	public static final int COLUMN_UP = 5;

	public static final int COLUMN_DOWN = 6;

	public static final int COLUMN_NOT_CHANGED = 7;

	public static final int COLUMN_KW_ANALYSIS_ADDED = 8;

	public static final int COLUMN_DROPPED = 9;

	public static final int COLUMN_RANKED = 10;

	public static final int COLUMN_NOT_RANKED = 11;

	public static final int COLUMN_VISIBILITY_SCORE = 12;

	public static final int COLUMN_VISIBILITY_PERCENT = 13;

	public static final int COLUMN_SITE_RANK = 14;

	public static final int COLUMN_AVERAGE_SITE_RANK = 15;

	public static final int COLUMN_GAIN_LOSS = 16;

	public static final int COLUMN_NET_GAIN_LOSS = 17;

	public static final int COLUMN_FILTER_RANK = 18;

	public static final int COLUMN_ALEXA_RANK = 19;

	public static final int COLUMN_TOP3 = 20;

	/**
	 * Snapshots from the last load that refreshIfChanged compares against to decide between full
	 * reload, refilter or nothing.
	 */
	private int lastRankMode = -1;

	private boolean lastComparisonFlag;

	private DataFilterSetting lastFilter = null;

	private DataRange lastRange = null;

	/**
	 * Position of the last popup trigger, read later by the "sort by row" menu action.
	 */
	private int mouseX, mouseY;

	/**
	 * Inputs of the last fetch, compared by inputsChanged. cachedKeywordIds receives the search
	 * engine ids, and cachedPriority and cachedSearchDepth receive the start and end dates that
	 * rebuildRows passes in those parameters.
	 */
	private static HashSet cachedUrlIds;

	private static HashSet cachedDomainIds;

	private static HashSet cachedKeywordIds;

	private static int cachedPriority;

	private static int cachedSearchDepth;

	/**
	 * Message keys indexed by COLUMN_ constant, so the order must match the constants: for example
	 * COLUMN_SITE_RANK (14) gives "site.rank" and COLUMN_TOP3 (20) the last entry.
	 */
	public static String[] columnNames =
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
			"current.filter.top3" };

	/**
	 * All 21 column constants in a display order, from filter rank to average site rank.
	 */
	public static int[] columnIndexes = new int[] {
		COLUMN_FILTER_RANK,
		COLUMN_ALEXA_RANK,
		COLUMN_FIRST_PLACE,
		COLUMN_TOP3,
		COLUMN_TOP5,
		COLUMN_TOP10,
		COLUMN_TOP20,
		COLUMN_TOP30,
		COLUMN_UP,
		COLUMN_DOWN,
		COLUMN_GAIN_LOSS,
		COLUMN_NET_GAIN_LOSS,
		COLUMN_NOT_CHANGED,
		COLUMN_KW_ANALYSIS_ADDED,
		COLUMN_DROPPED,
		COLUMN_RANKED,
		COLUMN_NOT_RANKED,
		COLUMN_VISIBILITY_SCORE,
		COLUMN_VISIBILITY_PERCENT,
		COLUMN_SITE_RANK,
		COLUMN_AVERAGE_SITE_RANK };

	/**
	 * Loaded from the classpath once by the first HeaderRenderer and shared by all instances.
	 */
	private static ImageIcon downIcon;

	private static ImageIcon upIcon;

	public VisibilityTableOutputPanel(
		ReportPanel panel,
		ReportContext context,
		boolean normalOrder,
		VisibilityReportModel model)
	{
		// Registers with the report context as an input listener, creates the comparator, and
		// replaces the shared visibleRows vector. The report panel must be a ReportVisibility, or
		// the cast throws.
		super(panel);

		isNormalOrder = normalOrder;
		this.reportContext = context;
		this.reportContext.addInputListener((ReportInputListener) this);
		rowComparator = new RowComparator(getProject());
		reportSettings = (ReportVisibility) getReportPanel();
		reportModel = model;

		columnWidthPersister = new ColumnWidthPersister();

		visibleRows = new Vector();
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	public void loadSettings()
	{
		ProjectStorage storage = getProject().GetStorage();

		// The reversed layout always starts ascending; only the normal layout restores the stored
		// direction.
		sortColumn = storage.getInt(comparatorColumnKey, 0);
		if (isNormalOrder)
			sortAscending = storage.getBoolean(comparatorOrderKey, true);
		else
			sortAscending = true;

		// The key gets "true" or "false" appended, so each layout stores its own first-column
		// width, 200 by default.
		firstColumnWidth = storage.getInt(firstColumnWidthKey + isNormalOrder, 200);
		// Cleared so the next refreshTable* call applies the width just loaded.
		firstColumnWidthApplied = false;

		columnWidthPersister.load();
	}

	public void saveSettings()
	{
		ProjectStorage storage = getProject().GetStorage();

		storage.setInt(comparatorColumnKey, sortColumn);
		storage.setBoolean(comparatorOrderKey, sortAscending);

		// table is assigned only in getPanel, so this may fail if the panel was never built; any
		// failure skips only the width, and the sort state and resize mode are still saved.
		try
		{
			storage.setInt(firstColumnWidthKey + isNormalOrder, table.GetColumnWidth(0));
		}
		catch (Exception e)
		{
			//ignore
		}

		columnWidthPersister.save();
	}

	/**
	 * Returns a copy, so callers cannot change the vector that sorting and rendering work on.
	 */
	public AbstractList getVisibleRows()
	{
		return new Vector(visibleRows);
	}

	public void attachToModel()
	{
		getReportPanel().addListener(this);
	}

	@Override
	public String getDescription()
	{
		return "";
	}

	@Override
	public String getPanelName()
	{
		if (isNormalOrder)
			return "VisibilityReportOutputPanel";
		return "VisibilityReversedReportOutputPanel";
	}

	@Override
	public AbstractResultSet getExtraResultSet()
	{
		return null;
	}

	@Override
	public void reloadData()
	{
		// Filters are reinitialized and reset on every reload before any decision is made.
		reportModel.getFilters().InitFilters(reportModel.getFilterData(), this);
		reportModel.resetFilters();

		// sortAndRender replaces these indexes with reportModel.getColumnOrder() before each sort.
		rowComparator.setColumnIndexes(ReportUtils.loadUrlSortSettings(getProject().GetStorage().getReportState(this)));

		int startDate = reportContext.getStartDateSelector().getValue().GetJulianDay();
		int endDate = reportContext.getEndDateSelector().getValue().GetJulianDay();

		//initialize cache
		if (!isDirty())
		{
			lastRankMode = reportModel.getRankMode();
			lastComparisonFlag = ((ReportVisibility) getReportPanel()).isComparisonEnabled();
			lastRange = getDataRange(reportModel.getRangeSetting());

			rebuildRows(startDate, endDate, true, true);

			refreshView();
			return;
		}

		// A recorded change wins over comparing settings. A full change refetches (subject to
		// inputsChanged), a partial one rebuilds rows from the cached rankDataMap, and the change
		// is cleared afterward so it is not applied twice, even when it matched neither group.
		ChangeType change = reportSettings.getChangeType(reportModel);

		if (change == null)
		{
			refreshIfChanged(startDate, endDate);
		}
		else
		{
			boolean fullChange = requiresFullReload(change);
			boolean partialChange = requiresPartialReload(change);

			if (fullChange)
				rebuildRows(startDate, endDate, true, true);
			else if (partialChange)
				rebuildRows(startDate, endDate, false, true);

			reportSettings.setChangeType(reportModel, null);
		}
	}

	private void refreshIfChanged(int startDate, int endDate)
	{
		// Later checks can only promote this: a range change sets true, while rank mode or
		// comparison changes set false only if nothing is pending. For example, a new range plus a
		// toggled comparison flag gives a full reload.
		Boolean reload = null; // true=reload, false=filter, null=no change

		//check filter
		DataFilterSetting filter = reportContext.getFilterSetting();
		
		// Only filter types -2 to -5 are compared; any other filter never triggers a reload, and
		// lastFilter is updated only for these types.
		if (filter != null && (
				filter.getFilterType() == -3 ||
				filter.getFilterType() == -2 ||
				filter.getFilterType() == -4 ||
				filter.getFilterType() == -5 ))
		{
			if (!filter.equals(lastFilter))
			{
				reload = true;
				lastFilter = filter;
			}
		}

		//check range 
		DataRange range = getDataRange(reportModel.getRangeSetting());
		// A null range is ignored and leaves lastRange as it was.
		if (range != null && !range.equals(lastRange))
		{
			reload = true;
			lastRange = range;
		}

		//check rank mode
		if (reload == null && reportModel.getRankMode() != lastRankMode)
		{
			lastRankMode = reportModel.getRankMode();
			reload = false;
		}

		//check comparison settings
		if (lastComparisonFlag != reportSettings.isComparisonEnabled())
		{
			lastComparisonFlag = reportSettings.isComparisonEnabled();
			if (reload == null)
				reload = false;
		}

		//no  change 
		if (reload == null)
		{
			return; //already loaded 
		}

		// load new data or filter 
		if (reload.booleanValue())
			rebuildRows(startDate, endDate, true, true);
		else
			rebuildRows(startDate, endDate, false, true);
	}

	/**
	 * Checked before requiresPartialReload in reloadData, so a change that contains both kinds
	 * gets the full reload.
	 */
	private boolean requiresFullReload(ChangeType type)
	{
		return type.contains(ChangeType.FULL_RELOAD_1)
			|| type.contains(ChangeType.FULL_RELOAD_2)
			|| type.contains(ChangeType.FULL_RELOAD_3)
			|| type.contains(ChangeType.FULL_RELOAD_4)
			|| type.contains(ChangeType.FULL_RELOAD_5)
			|| type.contains(ChangeType.FULL_RELOAD_6)
			|| type.contains(ChangeType.FULL_RELOAD_7)
			|| type.contains(ChangeType.FULL_RELOAD_8);
	}

	private boolean requiresPartialReload(ChangeType type)
	{
		return type.contains(ChangeType.PARTIAL_RELOAD_1)
			|| type.contains(ChangeType.PARTIAL_RELOAD_2)
			|| type.contains(ChangeType.PARTIAL_RELOAD_3)
			|| type.contains(ChangeType.PARTIAL_RELOAD_4);

	}

	/**
	 * With fetchAndBuild true, rank data is refetched if the inputs changed; with false, rows are
	 * rebuilt from the cached rankDataMap. Rows are built only when checkChanged is true, and
	 * every call in this class passes true. The method always ends in filterRows unless the inputs
	 * are unchanged.
	 */
	private void rebuildRows(
		int startDate,
		int endDate,
		boolean fetchAndBuild,
		boolean checkChanged)
	{
		// get new data
		Project project = getProject();

		Collection searchEngines = SEInputPanel.getMultiSelect(
			getProject()).getSelectedIds();
		Collection selectedUrls = URLInputPanel.getInstance(
			getProject()).getSelectedPages();
		// Pages are reduced to Integer ids so inputsChanged and the fetch compare ids, not page
		// objects.
		Collection selectedUrlIds = new ArrayList();
		for (Iterator iter = selectedUrls.iterator(); iter.hasNext();)
		{
			DomainPage page = (DomainPage) iter.next();
			selectedUrlIds.add(IntegerUtils.toInteger(page.GetId()));
		}
		Collection domainIds = KeywordInputPanel
			.getSecondaryInstance(getProject())
			.getQueriesCopy();

		if (fetchAndBuild)
		{
			//check inputs
			boolean inputChanged = inputsChanged(domainIds, searchEngines, selectedUrlIds,
				startDate, endDate);
			// Unchanged inputs only repaint: rows, visibleRows and sorting stay as they were.
			if (!inputChanged)
			{
				table.repaint();
				return;
			}

			rankDataMap = project.GetOverviewReportRankData(
				this,
				domainIds,
				searchEngines,
				selectedUrlIds,
				startDate,
				endDate,
				true);
		}

		// Created lazily and cleared at each rebuild, so rows never carry entries from a previous
		// build.
		if (rowsByPageId == null)
			rowsByPageId = new HashMap();
		else
			rowsByPageId.clear();

		if (checkChanged)
		{
			// Every new row gets the current maximum priority and search depth.
			int priority = getProject().GetMaximumPriority(this);
			int searchDepth = getProject().GetProjectSearchDepth(true);

			//need dataMap to build rows
			if (rankDataMap != null)
			{
				for (Iterator iter = rankDataMap.keySet().iterator(); iter.hasNext();)
				{
					ProjectStorage.DayKeyUrl key = (ProjectStorage.DayKeyUrl) iter.next();
					// Only keys flagged as day contribute rows; other keys are skipped.
					if (!key.day)
						continue;
						
					OverviewRankData rankData = (OverviewRankData) rankDataMap.get(key);
					int pageId = key.urlID;
					Integer pageIdKey = IntegerUtils.toInteger(pageId);

					// Pages the project no longer knows are skipped, so stale rank data produces
					// no row.
					DomainPage page = project.GetStorage().getDomainPages(this).GetPageForId(
						pageIdKey);
					if (page == null)
						continue;

					//add new row
					RankEntry row = (RankEntry) rowsByPageId.get(pageIdKey);
					if (row == null)
					{
						row = new RankEntry(startDate, endDate, this);
						row.setMaximumPriority(priority);
						row.setSearchDepth(searchDepth);
						row.setDomainPage(page);
						if (searchEngines != null)
							row.setSearchEngineCount(searchEngines.size());

						if (domainIds != null)
							row.setKeywordCount(domainIds.size());

						rowsByPageId.put(pageIdKey, row);
					}

					row.addRankData(rankData);
				}
			}
		}

		// HashMap order is unspecified, so the sort in sortAndRender decides the final order.
		rows = new ArrayList(rowsByPageId.values());

		filterRows();
	}

	/**
	 * Each id collection is compared as a set against its cache; a reordered selection of distinct
	 * ids is not a change. A null cache is created and counts as a change, a null input empties
	 * the cache, and a size or membership difference refreshes it. Every check runs, so all caches
	 * are updated on the same call.
	 */
	private boolean inputsChanged(
		Collection domainIds,
		Collection searchEngines,
		Collection selectedUrlIds,
		int priority,
		int searchDepth)
	{
		boolean changed = false;

		if (cachedDomainIds == null)
		{
			cachedDomainIds = new HashSet();
			if (domainIds != null)
				cachedDomainIds.addAll(domainIds);

			changed = true;
		}
		else if (domainIds == null)
		{
			cachedDomainIds.clear();
			changed = true;
		}
		else if (cachedDomainIds.size() != domainIds.size())
		{
			cachedDomainIds.clear();
			cachedDomainIds.addAll(domainIds);
			changed = true;
		}
		else if (!cachedDomainIds.containsAll(domainIds) || !domainIds.containsAll(cachedDomainIds))
		{
			cachedDomainIds.clear();
			cachedDomainIds.addAll(domainIds);
			changed = true;
		}

		if (cachedKeywordIds == null)
		{
			cachedKeywordIds = new HashSet();
			if (searchEngines != null)
				cachedKeywordIds.addAll(searchEngines);

			changed = true;
		}
		else if (searchEngines == null)
		{
			cachedKeywordIds.clear();
			changed = true;
		}
		else if (cachedKeywordIds.size() != searchEngines.size())
		{
			cachedKeywordIds.clear();
			cachedKeywordIds.addAll(searchEngines);
			changed = true;
		}
		else if (!cachedKeywordIds.containsAll(searchEngines)
			|| !searchEngines.containsAll(cachedKeywordIds))
		{
			cachedKeywordIds.clear();
			cachedKeywordIds.addAll(searchEngines);
			changed = true;
		}

		if (cachedUrlIds == null)
		{
			cachedUrlIds = new HashSet();
			if (selectedUrlIds != null)
				cachedUrlIds.addAll(selectedUrlIds);

			changed = true;
		}
		else if (selectedUrlIds == null)
		{
			cachedUrlIds.clear();
			changed = true;
		}
		else if (cachedUrlIds.size() != selectedUrlIds.size())
		{
			cachedUrlIds.clear();
			cachedUrlIds.addAll(selectedUrlIds);
			changed = true;
		}
		else if (!cachedUrlIds.containsAll(selectedUrlIds)
			|| !selectedUrlIds.containsAll(cachedUrlIds))
		{
			cachedUrlIds.clear();
			cachedUrlIds.addAll(selectedUrlIds);
			changed = true;
		}

		// Here priority holds the start date and searchDepth the end date, as rebuildRows passes
		// them.
		if (priority != cachedPriority)
		{
			cachedPriority = priority;
			changed = true;
		}

		if (searchDepth != cachedSearchDepth)
		{
			cachedSearchDepth = searchDepth;
			changed = true;
		}

		return changed;
	}

	/**
	 * Synchronized with sortAndRender so the shared visibleRows is not refilled while it is being
	 * sorted. Does nothing before the first rebuild.
	 */
	public synchronized void filterRows()
	{
		if (rows == null)
			return;

		int rankMode = reportModel.getRankMode();

		// Without comparison, rank mode 0 is used whatever the model holds.
		if (!reportSettings.isComparisonEnabled())
			rankMode = 0;

		visibleRows.clear();

		for (Iterator it2 = rows.iterator(); it2.hasNext();)
		{
			RankEntry entry = (RankEntry) it2.next();

			if (entry.matchesRank(rankMode))
				visibleRows.add(entry);
		}

		sortAndRender();
	}

	public synchronized void sortAndRender()
	{
		// The comparator is refreshed from the shared sort state and current column order on every
		// call, so header and menu changes take effect here.
		rowComparator.setAscending(sortAscending);
		rowComparator.setSortColumn(sortColumn);
		rowComparator.setColumnIndexes(reportModel.getColumnOrder());

		if (visibleRows != null)
			Collections.sort(visibleRows, rowComparator);

		if (isNormalOrder)
		{
			// For example, 8 statistics give 9 columns, over the limit, so auto-resize is turned
			// off; 7 statistics give 8 columns and keep subsequent-column resizing.
			if (reportModel.getItemCount() + 1 > AUTO_RESIZE_COLUMN_LIMIT) // add one for the first column ( domains / urls )
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			else
				table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			// The model update runs directly on the event thread, or is posted there when called
			// from another thread.
			if (EventQueue.isDispatchThread())
				refreshTableFull();
			else
			{
				SwingUtilities.invokeLater(new Runnable() {

					public void run()
					{
						refreshTableFull();
					}
				});
			}
		}
		else
		{
			// The reversed layout has one column per page, so the limit applies to the number of
			// visible pages.
			if (visibleRows != null && visibleRows.size() > AUTO_RESIZE_COLUMN_LIMIT)
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			else
				table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			if (EventQueue.isDispatchThread())
				refreshTableReversed();
			else
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						refreshTableReversed();
					}
				});
			}
		}
	}

	private void refreshTableFull()
	{
		ReportUtils.toggleHorizontalLines(table, ReportColors.isAlternatingRows());

		int width = 0;
		// The width is captured before setModel and restored after it; after the first refresh,
		// the current width is kept across model resets.
		if (!firstColumnWidthApplied)
		{
			width = firstColumnWidth;
			firstColumnWidthApplied = true;
		}
		else
		{
			width = table.GetColumnWidth(0);
		}

		// SetModel copies visibleRows, so later changes to visibleRows show only at the next
		// refresh.
		tableModel.SetModel(visibleRows);
		table.setModel(tableModel);
		table.SetColumnWidth(0, width);

		columnWidthPersister.applyWidths(table.getColumnModel(), columnWidthPersister
			.getResizeMode(), table);
	}

	private void refreshTableReversed()
	{
		ReportUtils.toggleHorizontalLines(table, ReportColors.isAlternatingRows());

		int width = 0;
		if (!firstColumnWidthApplied)
		{
			width = firstColumnWidth;
			firstColumnWidthApplied = true;
		}
		else
		{
			width = table.GetColumnWidth(0);
		}

		tableModel.SetModel(visibleRows);
		table.setModel(tableModel);
		table.SetColumnWidth(0, width);

		// Persisted widths are applied only in the case where sortAndRender turned auto-resize
		// off, that is, with more than 8 pages.
		if (visibleRows != null && visibleRows.size() > AUTO_RESIZE_COLUMN_LIMIT)
			columnWidthPersister.applyWidths(table.getColumnModel(), columnWidthPersister
				.getResizeMode(), table);
	}

	@Override
	public int getDefaultId()
	{
		return 0;
	}

	@Override
	public JulianDay getEndDate()
	{
		return null;
	}

	@Override
	public JulianDay getStartDate()
	{
		return null;
	}

	@Override
	public int getKind()
	{
		return 0;
	}

	@Override
	public void onClose()
	{
		return;
	}

	private JMenu createColumnMenu()
	{
		return columnWidthPersister.createMenu();
	}

	public JPanel getPanel()
	{
		// Built once. Later calls return the same panel, table and renderers.
		if (panel == null)
		{
			panel = new JPanel(new BorderLayout());

			tableModel = new TableModel();
			table = new FixedColumnsTable(tableModel, 1);

			table.AddMouseListener(new TableMouseListener(getPopupMenu()));
			table.setIntercellSpacing(new Dimension(0, 1));
			table.setShowVerticalLines(false);
			// Grid lines are shown only when rows do not alternate colors; refreshTable* reapplies
			// this through toggleHorizontalLines.
			table.setShowHorizontalLines(!ReportColors.isAlternatingRows());

			numberRenderer = new NumberRenderer();

			// Renderers are chosen by column class: column 0 is declared String, and CellRenderer
			// handles both String labels and DomainPage values, so column 0 is rendered the same
			// way in both layouts.
			table.setDefaultRenderer(RankEntry.ENTRY_CLASS, numberRenderer);
			table.setDefaultRenderer(DomainPage.class, new CellRenderer());
			table.setDefaultRenderer(String.class, new CellRenderer());

			table.AddHeaderListener(new HeaderClickListener());

			table.SetHeaderRenderer(new HeaderRenderer());

			panel.add(table.GetDisplayComponent(), BorderLayout.CENTER);

			// Added after getPopupMenu has built the menu, so in the reversed layout the width
			// menu is component 1, after "sort by row", which showPopupIfTriggered relies on.
			getPopupMenu().add(createColumnMenu());
		}

		return panel;
	}

	private JPopupMenu getPopupMenu()
	{
		if (popupMenu != null)
			return popupMenu;

		popupMenu = new JPopupMenu();

		// Only the reversed layout gets "sort by row", because its statistics are rows.
		if (!isNormalOrder) // horizontal form
		{
			JMenuItem item = new JMenuItem(Messages.getString(resourceBundle, "sort.by.row"));
			popupMenu.add(item);

			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// The row under the last popup position becomes sortColumn plus one. The same
					// row again toggles direction; a different row keeps the current direction. A
					// point below the last row gives -1, which selects sortColumn 0, the page-name
					// sort.
					int ycoorVisual = table.rowAtPoint(new Point(mouseX, mouseY));
					if (sortColumn == ycoorVisual + 1)
						sortAscending = !sortAscending;
					else
						sortColumn = ycoorVisual + 1;

					sortAndRender();
				}
			});
		}

		return popupMenu;
	}

	private Project getProject()
	{
		return (Project) ((ReportVisibility) getReportPanel()).getProjectObject();
	}

	/**
	 * In the reversed layout, table column c shows visibleRows[c - 1], because column 0 holds
	 * labels. Reads visibleRows, not the model's copy; an index out of range or any other failure
	 * gives null.
	 */
	private DomainPage getPageForColumn(int column)
	{
		try
		{
			if (visibleRows == null)
				return null;

			return ((RankEntry) visibleRows.get(column - 1)).getDomainPage();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public class TableMouseListener extends MouseAdapter
	{
		JPopupMenu popupMenu;

		public TableMouseListener(JPopupMenu popupMenu)
		{
			this.popupMenu = popupMenu;
		}

		/**
		 * The popup trigger is checked on both press and release because platforms differ in which
		 * of the two events is the trigger.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			showPopupIfTriggered(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			showPopupIfTriggered(e);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			// In the reversed layout, a double click on a statistic row sorts pages by that
			// statistic, toggling the direction when the row is already the sort row; clicks
			// outside rows are ignored.
			if (e.getClickCount() > 1 && !isNormalOrder) // sort the rows
			{
				int ycoorVisual = table.rowAtPoint(e.getPoint());
				if (ycoorVisual < 0)
					return;

				if (sortColumn == ycoorVisual + 1)
					sortAscending = !sortAscending;
				else
					sortColumn = ycoorVisual + 1;

				sortAndRender();
			}
		}

		private void showPopupIfTriggered(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				if (!isNormalOrder) //horizontal
				{
					//the column width menu is only shown when auto resize is off
					if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_OFF)
						popupMenu.getComponent(1).setVisible(false);
					else
						popupMenu.getComponent(1).setVisible(true);
				}

				mouseX = e.getX();
				mouseY = e.getY();

				popupMenu.show(e.getComponent(), mouseX, mouseY);
			}
		}

	};

	class CellRenderer extends DefaultTableCellRenderer
	{
		public CellRenderer()
		{
		}

		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			// A null value gets black text and no text, so an emptied cell shows nothing.
			if (value == null)
			{
				SetColor(table, isSelected, Color.BLACK, row);
				setText(null);
			}
			else
			{
				if (column == 0)
					setBorder(UserInterface.cellBorder);

				Color rowColor = Color.black;
				String pageDisplay = null;

				// Page cells take their domain's color; pages without a domain stay black.
				if (value instanceof DomainPage)
				{
					DomainPage page = (DomainPage) value;
					DomainValue domainValue = page.GetDomain();
					if (domainValue != null)
						rowColor = domainValue.GetColor();

					pageDisplay = page.toString();
				}
				else
				{
					pageDisplay = (String) value;
					// Statistic labels in the reversed layout carry the sort icon on the row whose
					// index plus one equals sortColumn.
					if ((row + 1 == sortColumn) && !isNormalOrder)
						setIcon(VisibilityTableOutputPanel.this.getSortIcon());
					else
						setIcon(null);
				}

				// Text and colors are set and decorated only when the table has rows; otherwise
				// the plain renderer is returned.
				if (table.getRowCount() > 0)
				{
					setText(pageDisplay);

					SetColor(table, isSelected, rowColor, row);

					return CellDecorator.decorate(this, isSelected, column, 0, rowColor, false);
				}
			}

			return this;
		}

		private void SetColor(JTable table, boolean isSelected, Color color, int row)
		{
			// Selected cells use the table's selection colors; other cells use the given
			// foreground and, with alternating rows, the base background on even rows and the
			// alternate one on odd rows (row 3 gets the alternate).
			if (isSelected)
			{
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			}
			else
			{
				setBackground(table.getBackground());
				setForeground(color);
				if (ReportColors.isAlternatingRows())
				{
					setBackground(
						(row % 2 == 0
							? ReportColors.backgroundColor
							: ReportColors.alternateBackgroundColor()));
				}
				else
				{
					setBackground(ReportColors.backgroundColor);
				}
			}
		}
	}

	class HeaderClickListener implements ColumnClickListener
	{
		public void onColumnClick(ColumnClickEvent event)
		{
			if (visibleRows == null)
				return;

			// The header is repainted later so the sort icon follows the new state.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					table.getTableHeader().repaint();
				}
			});

			int clickedColumn = event.getColumnIndex();

			// In the reversed layout, columns other than 0 are pages, so only column 0 (sort by
			// page name) reacts.
			if (!isNormalOrder && clickedColumn != 0)
				return;

			// A new column always starts ascending, and a second click on the same column toggles.
			// For example, clicking column 3 twice gives ascending, then descending.
			if (clickedColumn != sortColumn)
			{
				sortColumn = clickedColumn;
				VisibilityTableOutputPanel.sortAscending = true;
			}
			else
				VisibilityTableOutputPanel.sortAscending = !VisibilityTableOutputPanel.sortAscending;

			// Sorting is posted to the event queue, so it runs after the current click is handled.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					sortAndRender();
				}
			});

		}
	}

	private ImageIcon getSortIcon()
	{
		ImageIcon icon = null;

		// The reversed layout uses row-style icons because it sorts by rows.
		if (isNormalOrder)
		{
			icon = sortAscending ? UserInterface.getAscendingSortIcon() : UserInterface.getDescendingSortIcon();
		}
		else
		{
			icon = sortAscending ? UserInterface.getAscendingRowSortIcon() : UserInterface.getDescendingRowSortIcon();
		}

		return icon;
	}

	public static class RowComparator implements Comparator
	{
		/**
		 * A table position (normal layout) or row plus one (reversed layout); 0 means the page
		 * sort.
		 */
		private int sortColumn;

		private boolean ascending;

		/**
		 * Maps a nonzero sortColumn to a column constant: entry sortColumn - 1.
		 */
		private int[] columnIndexes;

		private DomainComparator subComparator;

		private PageComparator pageComparator;

		/**
		 * The project argument is not stored.
		 */
		public RowComparator(Project project)
		{
		}

		public void setSortColumn(int column)
		{
			sortColumn = column;
		}

		public void setAscending(boolean ascending)
		{
			this.ascending = ascending;
		}

		public void setColumnIndexes(int[] indexes)
		{
			columnIndexes = indexes;
		}

		public void setSubComparator(DomainComparator dc)
		{
			subComparator = dc;
		}

		/**
		 * For example, with indexes {14, 0, ...} and sortColumn 1 the result is COLUMN_SITE_RANK.
		 * An out-of-range index or null indexes gives COLUMN_FIRST_PLACE.
		 */
		public int getSortColumnIndex()
		{
			if (sortColumn == 0)
				return -1;

			try
			{
				return columnIndexes[sortColumn - 1];
			}
			catch (Exception e)
			{
				return COLUMN_FIRST_PLACE;
			}
		}

		public int compare(Object object1, Object object2)
		{
			int result = 0;
			// Null entries sort before non-null ones.
			if (object1 == null && object2 == null)
				return 0;
			if (object1 == null)
				return -1;
			if (object2 == null)
				return 1;

			RankEntry lhs = (RankEntry) object1;
			RankEntry rhs = (RankEntry) object2;

			switch (getSortColumnIndex())
			{
				case COLUMN_NONE : //Page
					//first compare by domain
					if (subComparator != null)
					{
						boolean domainAscending = subComparator.isAscending();
						if (pageComparator == null)
							pageComparator = new PageComparator();

						subComparator.setAscending(domainAscending);
						pageComparator.setAscending(domainAscending);

						DomainValue domain1 = lhs.getDomainPage().GetDomain();
						DomainValue domain2 = rhs.getDomainPage().GetDomain();
						if (domain1 == null && domain2 == null)
							return 0;
						if (domain1 == null)
							return -1;
						if (domain2 == null)
							return 1;

						if (domain1.equals(domain2))
							result = pageComparator.compare(lhs.getDomainPage(), rhs.getDomainPage());
						else
							result = subComparator.compare(domain1, domain2);
					}
					else //compare like strings
					{
						{
							DomainPage page1 = lhs.getDomainPage();
							DomainPage page2 = rhs.getDomainPage();

							result = (page1.toString()).compareToIgnoreCase(page2.toString());
						}
					}

					break;
				case COLUMN_FIRST_PLACE :
					// Numeric cases use the plain difference, positive when lhs is larger; the
					// direction step below decides which order that gives.
					result = lhs.getFirstPlaceCount() - rhs.getFirstPlaceCount();
					break;

				case COLUMN_TOP5 :
					result = lhs.getTop5Count() - rhs.getTop5Count();
					break;

				case COLUMN_TOP10 :
					result = lhs.getTop10Count() - rhs.getTop10Count();
					break;

				case COLUMN_TOP20 :
					result = lhs.getTop20Count() - rhs.getTop20Count();
					break;

				case COLUMN_TOP30 :
					result = lhs.getTop30Count() - rhs.getTop30Count();
					break;

				case COLUMN_UP :
					result = lhs.getUpCount() - rhs.getUpCount();
					break;

				case COLUMN_DOWN :
					result = lhs.getDownCount() - rhs.getDownCount();
					break;

				case COLUMN_NOT_CHANGED :
					result = lhs.getNotChangedCount() - rhs.getNotChangedCount();
					break;

				case COLUMN_KW_ANALYSIS_ADDED :
					result = lhs.getKwAnalysisAddedCount() - rhs.getKwAnalysisAddedCount();
					break;

				case COLUMN_DROPPED :
					result = lhs.getDroppedCount() - rhs.getDroppedCount();
					break;

				case COLUMN_RANKED :
					result = lhs.getRankedCount() - rhs.getRankedCount();
					break;

				case COLUMN_NOT_RANKED :
					result = lhs.getNotRankedCount() - rhs.getNotRankedCount();
					break;

				case COLUMN_VISIBILITY_SCORE :
					result = lhs.getVisibilityScore() - rhs.getVisibilityScore();
					break;

				case COLUMN_VISIBILITY_PERCENT :
					// The difference is scaled by 100 and truncated, so percents closer than 0.01
					// count as equal: 12.345 and 12.34 differ by 0.5 after scaling, which
					// truncates to 0.
					result = (int) ((lhs.getVisibilityPercent() - rhs
						.getVisibilityPercent()) * 100.0F);
					break;

				case COLUMN_SITE_RANK :
					result = lhs.getLandeTo() - rhs.getLandeTo();
					break;

				case COLUMN_AVERAGE_SITE_RANK :
					result = lhs.getAverageLandeTo() - rhs.getAverageLandeTo();
					break;

				case COLUMN_GAIN_LOSS :
					result = lhs.getGainLoss() - rhs.getGainLoss();
					break;

				case COLUMN_NET_GAIN_LOSS :
					result = lhs.getNetGainLoss() - rhs.getNetGainLoss();
					break;

				case COLUMN_FILTER_RANK :
					// Uses the Google rank of the page, or of the domain for a root page, as
					// getGoogleRankOf chooses.
					result = VisibilityTableOutputPanel.getGoogleRankOf(lhs)
						- VisibilityTableOutputPanel.getGoogleRankOf(rhs);
					break;

				case COLUMN_ALEXA_RANK :
					int alexaRank1 = VisibilityTableOutputPanel.getAlexaRankOf(lhs);
					int alexaRank2 = VisibilityTableOutputPanel.getAlexaRankOf(rhs);
					// With both ranks known the difference is reversed, so a smaller rank number
					// counts as greater. Missing ranks return directly, bypassing the direction
					// step: MAX_VALUE for a missing lhs and MIN_VALUE for a missing rhs, so
					// entries without a rank always end up last.
					if(alexaRank1 >= 0 && alexaRank2 >= 0)
					{
						result = alexaRank2 - alexaRank1;
					}
					else if (alexaRank1 < 0 && alexaRank2 < 0)
					{
						return 0;
					}
					else if (alexaRank1 < 0)
					{
						return Integer.MAX_VALUE;
					}
					else if (alexaRank2 < 0)
					{
						return Integer.MIN_VALUE;						
					}
					break;

				case COLUMN_TOP3 :
					// This column sorts by getFilterRank.
					result = lhs.getFilterRank() - rhs.getFilterRank();
					break;
			}

			// The page sort (sortColumn 0) keeps its natural order when ascending, while numeric
			// columns are negated: top-10 counts 5 and 2 give 3, negated to -3, so the entry with
			// 5 comes first, and "ascending" lists larger values first.
			if (ascending)
			{
				if (sortColumn == 0)
					return result;
				return -result;
			}
			else
			{
				if (sortColumn == 0)
					return -result;
				return result;
			}
		}
	}

	class NumberRenderer extends OverviewReportOutputPanel.PositionAndChangePanel implements
		TableCellRenderer
	{
		/**
		 * Shown for cells whose value is not a RankEntry.
		 */
		private final String kNotFoundStr = Messages.getString(resourceBundle, "cr.no");

		/**
		 * Taken from a throwaway text field so selected cells use the look-and-feel's text
		 * selection colors.
		 */
		private final Color kSelectedColor;

		private final Color kSelectionColor;

		public NumberRenderer()
		{
			JTextField tf = new JTextField();
			kSelectedColor = tf.getSelectedTextColor();
			kSelectionColor = tf.getSelectionColor();
		}

		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			if (value != null && value instanceof RankEntry)
			{
				RankEntry rankEntry = (RankEntry) value;
				RankEntry lastDay = rankEntry.getPreviousEntry();

				int reportColumn;
				try
				{
					// The column constant comes from the column (minus the label column) in the
					// normal layout and from the row in the reversed layout. An index outside the
					// column order returns null instead of a component.
					if (isNormalOrder)
						reportColumn = reportModel.getColumnOrder()[column - 1];
					else
						reportColumn = reportModel.getColumnOrder()[row];
				}

				catch (ArrayIndexOutOfBoundsException e)
				{
					return null;
				}

				// An end-date Julian day of -1 means there is nothing to compare against.
				boolean hasValidDates =
					reportContext.getEndDateSelector().getValue().GetJulianDay() != -1;

				// Page-rank columns show a PageRank; gain and loss columns show a signed
				// magnitude; all others show a count with a change against the previous entry.
				if (reportColumn != COLUMN_FILTER_RANK && reportColumn != COLUMN_ALEXA_RANK)
				{
					int[] positions = GetPosAndPrevPos(rankEntry, reportColumn);
					int position = positions[0];
					int previousPosition = positions[1];

					if (reportColumn == COLUMN_GAIN_LOSS || reportColumn == COLUMN_NET_GAIN_LOSS)
					{
						SetGainLossCells(hasValidDates, position);
					}
					else
					{
						SetMostCells(hasValidDates, position, previousPosition, lastDay);
					}
				}
				else // if (reportColumn == COLUMN_FILTER_RANK || COLUMN_ALEXA_RANK)
				{
					PageRank pageRank = null;
					switch (reportColumn)
					{
						case COLUMN_FILTER_RANK :
							pageRank = rankEntry.getDomainPage().GetGooglePageRank();
							break;
						case COLUMN_ALEXA_RANK :
							pageRank = rankEntry.getDomainPage().GetAlexaPageRank();
							break;
					}

					SetPageRankCells(pageRank);
				}
			}
			else
			{
				//nothing for this date, fill with blanks
				SetPosition(kNotFoundStr);
				SetChange(ReportUtils.notUpdatedIcon, "");
			}

			// Unselected cells get black text, and their background is changed only when
			// alternating rows are enabled.
			if (!isSelected)
			{
				setTextColor(Color.BLACK);
				setSelectionColor(Color.WHITE);
				if (ReportColors.isAlternatingRows())
				{
					if (ReportColors.isAlternatingRows())
					{
						SetBackgroundColor(
							(row % 2 == 0
								? ReportColors.backgroundColor
								: ReportColors.alternateBackgroundColor()));
					}
					else
					{
						SetBackgroundColor(ReportColors.backgroundColor);
					}
				}
			}
			else
			{
				setTextColor(kSelectedColor);
				setSelectionColor(kSelectionColor);
			}

			return this;
		}

		/**
		 * Returns the current and previous values, both -1 by default; the previous value stays -1
		 * when there is no previous entry. Up, down, unchanged, added, dropped and gain or loss
		 * columns put the same value in both slots: an up count of 4 gives [4, 4].
		 */
		private int[] GetPosAndPrevPos(RankEntry rankEntry, int column)
		{
			int[] positions = new int[2];
			positions[0] = -1;
			positions[1] = -1;
			if (rankEntry == null)
				return positions;

			RankEntry previousDay = rankEntry.getPreviousEntry();
			switch (column)
			{
				case COLUMN_FIRST_PLACE :
					positions[0] = rankEntry.getFirstPlaceCount();
					if (previousDay != null)
						positions[1] = previousDay.getFirstPlaceCount();
					break;

				case COLUMN_TOP5 :
					positions[0] = rankEntry.getTop5Count();
					if (previousDay != null)
						positions[1] = previousDay.getTop5Count();
					break;

				case COLUMN_TOP10 :
					positions[0] = rankEntry.getTop10Count();
					if (previousDay != null)
						positions[1] = previousDay.getTop10Count();
					break;

				case COLUMN_TOP20 :
					positions[0] = rankEntry.getTop20Count();
					if (previousDay != null)
						positions[1] = previousDay.getTop20Count();
					break;

				case COLUMN_TOP30 :
					positions[0] = rankEntry.getTop30Count();
					if (previousDay != null)
						positions[1] = previousDay.getTop30Count();
					break;

				case COLUMN_UP :
					positions[0] = rankEntry.getUpCount();
					positions[1] = rankEntry.getUpCount();
					break;

				case COLUMN_DOWN :
					positions[0] = rankEntry.getDownCount();
					positions[1] = rankEntry.getDownCount();
					break;

				case COLUMN_NOT_CHANGED :
					positions[0] = rankEntry.getNotChangedCount();
					positions[1] = rankEntry.getNotChangedCount();
					break;

				case COLUMN_KW_ANALYSIS_ADDED :
					positions[0] = rankEntry.getKwAnalysisAddedCount();
					positions[1] = rankEntry.getKwAnalysisAddedCount();
					break;

				case COLUMN_DROPPED :
					positions[0] = rankEntry.getDroppedCount();
					positions[1] = rankEntry.getDroppedCount();
					break;

				case COLUMN_RANKED :
					positions[0] = rankEntry.getRankedCount();
					if (previousDay != null)
						positions[1] = previousDay.getRankedCount();
					break;

				case COLUMN_NOT_RANKED :
					positions[0] = rankEntry.getNotRankedCount();
					if (previousDay != null)
						positions[1] = previousDay.getNotRankedCount();
					break;

				case COLUMN_VISIBILITY_SCORE :
					positions[0] = rankEntry.getVisibilityScore();
					if (previousDay != null)
						positions[1] = previousDay.getVisibilityScore();
					break;

				case COLUMN_VISIBILITY_PERCENT :
					positions[0] = rankEntry.getVisibilityPercentRounded();
					if (previousDay != null)
						positions[1] = previousDay.getVisibilityPercentRounded();
					break;

				case COLUMN_SITE_RANK :
					positions[0] = rankEntry.getLandeTo();
					if (previousDay != null)
						positions[1] = previousDay.getLandeTo();
					break;

				case COLUMN_AVERAGE_SITE_RANK :
					positions[0] = rankEntry.getAverageLandeTo();
					if (previousDay != null)
						positions[1] = previousDay.getAverageLandeTo();
					break;

				case COLUMN_GAIN_LOSS :
					positions[0] = rankEntry.getGainLoss();
					positions[1] = rankEntry.getGainLoss();
					break;

				case COLUMN_NET_GAIN_LOSS :
					positions[0] = rankEntry.getNetGainLoss();
					positions[1] = rankEntry.getNetGainLoss();
					break;

				case COLUMN_TOP3 :
					positions[0] = rankEntry.getFilterRank();
					if (previousDay != null)
						positions[1] = previousDay.getFilterRank();
					break;

				default :
					break;
			}

			return positions;
		}

		private void SetGainLossCells(boolean hasValidDates, int gainLoss)
		{
			setToolTipText(null);
			// Without valid dates only the no-comparison image is shown. A loss shows its
			// magnitude with GetChangeIcon(1, 0, true), so -3 shows "3"; a gain uses
			// GetChangeIcon(0, 1, true); zero shows no number and the rank-change icon 1.
			if (hasValidDates == false) // no comparison possible
			{
				SetNoComparisonImage(RankData.GetChangeIcon(-1, -1, false));
				SetChange(null, "");
			}
			else if (gainLoss < 0) // loss
			{
				SetChange(RankData.GetChangeIcon(1, 0, true), "");
				SetPosition(Integer.toString(Math.abs(gainLoss)));
			}
			else if (gainLoss > 0)
			{
				SetPosition(Integer.toString(Math.abs(gainLoss)));
				SetChange(RankData.GetChangeIcon(0, 1, true), "");
			}
			else //equal
			{
				SetPosition("");
				SetChange(OverviewReport.getRankChangeIcon(1), "");
			}
		}

		private void SetMostCells(boolean hasValidDates, int position, int previousPosition,
			RankEntry lastDay)
		{
			setToolTipText(null);
			// Both values are shifted down by one so a count of 0 becomes -1, the not-ranked case.
			// The display adds the one back: a count of 5 becomes 4 and shows "5", and a count of
			// 0 shows blank when dates are valid.
			position--;
			previousPosition--;
			if (position < 0) //not ranked
			{
				if (hasValidDates)
					SetPosition("");
				else
				{
					SetChange(null, "");
					SetNoComparisonImage(RankData.GetChangeIcon(position, previousPosition, false));
				}
			}
			else
				SetPosition(Integer.toString(position + 1));

			if (hasValidDates)
			{
				// The change icon and text are built from the shifted values, and only when there
				// is a previous entry.
				if (lastDay != null)
					SetChange(
						RankData.GetChangeIcon(position, previousPosition, false),
						RankData.GetChangeText(position, previousPosition));
				else //no previous position for this date
					SetChange(null, "");
			}
			else //no comparison at all
			{
				SetChange(null, "");
			}
		}
	}

	class HeaderRenderer extends DefaultTableCellRenderer
	{

		public HeaderRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);

			// The icons are loaded through the system class loader once and kept in the shared
			// static fields.
			if (upIcon == null)
			{
				URL url = ClassLoader
					.getSystemResource("com/evdevel/awebrank/ui/upchange.gif");
				upIcon = new ImageIcon(url);
			}

			if (downIcon == null)
			{
				URL url = ClassLoader.getSystemResource(
					"com/evdevel/awebrank/ui/downchange.gif");
				downIcon = new ImageIcon(url);
			}

		}

		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			JTableHeader header = table.getTableHeader();
			if (isNormalOrder)
			{
				setForeground(header.getForeground());
			}
			else
			{
				// In the reversed layout, page columns show their header in the page's domain
				// color, or black when there is none.
				if (column == 0)
				{
					setForeground(header.getForeground());
				}
				else
				{
					DomainPage page = getPageForColumn(column);
					Color rowColor = Color.black;
					if (page != null)
					{
						DomainValue domainValue = page.GetDomain();
						if (domainValue != null)
							rowColor = domainValue.GetColor();
					}
					setForeground(rowColor);
				}
			}

			setBackground(header.getBackground());

			// The reversed layout shows the sort icon only on column 0 during the page sort; the
			// normal layout shows it on the sorted column.
			if ((sortColumn == 0) && (!isNormalOrder) && (sortColumn == column))
			{
				setIcon(VisibilityTableOutputPanel.this.getSortIcon());
			}
			else if (column == sortColumn && isNormalOrder)
			{
				setIcon(VisibilityTableOutputPanel.this.getSortIcon());
			}
			else
				setIcon(null);

			if (value == null)
				setText("");
			else
			{
				String str = value.toString();
				// An empty header, column 0 in the reversed layout, gets the "overview.order.urls"
				// message as its tooltip.
				if (str.length() == 0)
					setToolTipText(
						Messages.getString(resourceBundle, "overview.order.urls"));
				else
					setToolTipText(str);

				setText(str);
			}

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return this;
		}
	}

	private class ColumnWidthPersister extends AbstractColumnWidthPersister
	{
		@Override
		public void load()
		{
			// The resize mode is stored per layout under a key with "true" or "false" appended,
			// defaulting to subsequent-column resizing.
			setResizeMode(
				((ProjectStorage) getProject().GetProjectStorage()).getInt(
					columnWidthResizeModeKey + isNormalOrder,
					JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS));
		}

		@Override
		public void save()
		{
			((ProjectStorage) getProject().GetProjectStorage()).setInt(
				columnWidthResizeModeKey + isNormalOrder,
				getResizeMode());
		}

		@Override
		protected void applyOffMode()
		{
			// Each apply*Mode maps to a JTable mode: off to OFF, first to NEXT_COLUMN, next to
			// SUBSEQUENT_COLUMNS, last to LAST_COLUMN.
			applyWidths(table.getColumnModel(), JTable.AUTO_RESIZE_OFF, table);
		}

		@Override
		protected void applyFirstMode()
		{
			applyWidths(table.getColumnModel(), JTable.AUTO_RESIZE_NEXT_COLUMN, table);
		}

		@Override
		protected void applyNextMode()
		{
			applyWidths(table.getColumnModel(), JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS, table);
		}

		@Override
		protected void applyLastMode()
		{
			applyWidths(table.getColumnModel(), JTable.AUTO_RESIZE_LAST_COLUMN, table);
		}
	}

	class TableModel extends AbstractTableModel
	{
		private Vector mData = new Vector();

		/**
		 * Copies the given rows into the model's own vector, replacing the previous contents.
		 */
		public void SetModel(Vector pData)
		{
			mData.clear();
			mData.addAll(pData);
		}

		public int getRowCount()
		{
			// In the normal layout there is one row per page; in the reversed layout there is one
			// row per statistic.
			if (isNormalOrder)
				return mData.size();
			else
				return reportModel.getItemCount();
		}

		@Override
		public String getColumnName(int c)
		{
			if (isNormalOrder)
			{
				if (c == 0)
					return Messages.getString(resourceBundle, "domain.page");
				else if (
					columnNames[reportModel.getColumnOrder()[c - 1]].equals(
						"site.rank"))
				{
					// The site-rank header is padded with four spaces on each side, which makes
					// its text wider than the message alone.
					return "    "
						+ Messages.getString(
							resourceBundle,
							columnNames[reportModel.getColumnOrder()[c - 1]])
						+ "    ";
				}
				else
					return Messages.getString(
						resourceBundle,
						columnNames[reportModel.getColumnOrder()[c - 1]]);
			}
			else
			{
				if (c == 0)
					return "";
				if (mData == null)
					return null;

				// In the reversed layout, each column after 0 is named after its page.
				DomainPage page = getPageForColumn(c);
				if (page == null)
					return null;

				return page.toString();
			}
		}

		public int getColumnCount()
		{
			// For example, 5 visible pages in the reversed layout give 6 columns; 5 statistics in
			// the normal layout also give 6.
			if (isNormalOrder)
				return reportModel.getItemCount() + 1;
			else
				return mData.size() + 1;
		}

		@Override
		public Class getColumnClass(int columnIndex)
		{
			// Non-label columns get RankEntry.ENTRY_CLASS so NumberRenderer draws them.
			if (columnIndex == 0)
				return String.class;
			else
				return RankEntry.ENTRY_CLASS;
		}

		public Object getValueAt(int row, int column)
		{
			Object result = null;
			if (isNormalOrder == false)
			{
				// In the reversed layout, column 0 holds the statistic label for the row. Every
				// other column returns that page's whole RankEntry, and NumberRenderer picks the
				// statistic by row.
				if (column == 0)
					return Messages.getString(
						resourceBundle,
						columnNames[reportModel.getColumnOrder()[row]]);

				if (mData == null || mData.size() == 0)
					return null;
				try
				{
					return (RankEntry) mData.get(column - 1);
				}
				catch (Exception e)
				{
					return null;
				}
			}
			else //vertical
			{
				// In the normal layout, column 0 gives the row's DomainPage and other columns the
				// whole RankEntry; NumberRenderer picks the statistic by column. Missing rows or
				// pages give null.
				RankEntry entry = null;
				try
				{
					entry = (RankEntry) mData.get(row);
				}
				catch (Exception e)
				{
					return null;
				}

				if (entry == null)
					return null;

				DomainPage page = entry.getDomainPage();
				if (page == null)
					return null;

				if (column == 0)
					return page;

				return entry;
			}
		}
	}

	public static void resetCaches()
	{
		// The -1 values differ from any start or end date other than -1, and the emptied sets
		// differ from any non-empty selection, so the next fetch refetches unless every input is
		// empty and both dates are -1.
		cachedPriority = -1;
		cachedSearchDepth = -1;

		if (cachedDomainIds != null)
			cachedDomainIds.clear();

		if (cachedKeywordIds != null)
			cachedKeywordIds.clear();

		if (cachedUrlIds != null)
			cachedUrlIds.clear();
	}

	/**
	 * Always uses the domain's Alexa rank, even for subpages; -1 when the page has no domain.
	 */
	private static int getAlexaRankOf(RankEntry rankEntry)
	{
		int alexaRank = -1;
		DomainValue domainValue = rankEntry.getDomainPage().GetDomain();
		if (domainValue != null)
			alexaRank = domainValue.GetAlexaRank();
		return alexaRank;
	}

	/**
	 * Root pages ("" or "/") take the domain's Google rank and other pages their own; -1 when the
	 * page or the domain is missing.
	 */
	private static int getGoogleRankOf(RankEntry rankEntry)
	{
		int googleRank = -1;
		DomainPage domainPage = rankEntry.getDomainPage();
		if (domainPage != null)
		{
			if (domainPage.GetPage().equals("") || domainPage.GetPage().equals("/"))
			{
				DomainValue domainValue = domainPage.GetDomain();
				if (domainValue != null)
					googleRank = domainValue.GetGoogleRank();
			}
			else
			{
				googleRank = domainPage.GetGoogleRank();
			}
		}
		return googleRank;
	}
}
