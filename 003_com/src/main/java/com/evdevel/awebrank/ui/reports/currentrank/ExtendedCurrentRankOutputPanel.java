/*
 * Shows the current-rank report as a tree table of rank rows. In search-engine group mode the
 * groups are keywords for one selected engine; otherwise they are engines for one selected
 * keyword. showResults uses the selected engine, keyword, date range and any pending database
 * change event to decide whether to query the project again. loadRankData stores the unfiltered
 * groups in rankDataByQuery, and applyFilters rebuilds rankDataMap from them. loadResults and
 * markCompleted then feed the tree model, sort each group, apply the saved expand state and select
 * the row for the current selection. Popup actions open, copy or add URLs, jump to the chart view
 * and start rank updates; sort column and column widths persist in project preferences.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.ImportOptions;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.GetRankDialog;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AbstractAddURLToProject;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.ColumnSortListener;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.ranktree.CurrentRankTreeModel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SpecialItemType;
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
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class ExtendedCurrentRankOutputPanel extends CompletableOutputPanel
{

    /**
     * Created once by initTable(true) from getPanel; later initTable(false) calls only give it a
     * new model, so getPanel must run before restoreState or refreshModel.
     */
    private ExtendedJTreeTable treeTable;
    /**
     * Rebuilt by every initTable call around the same rankDataMap instance; loadResults configures
     * it and it supplies the query and engine id the tree renderer shows on the root.
     */
    private CurrentRankTreeModel rankDataMap_model;
    private ExtendedCurrentRankView view;
    private DateRangePanel dateRange;
    private CurrentRankReport report;
    private Action openUrlAction;
    private Action addUrlAction;
    private Action copyLinkAction;
    private JPanel panel;
    private Action topDateAction;
    private Action updateAllAction;
    private Action updateSelectedAction;
    private Action expandAllAction;
    private Action collapseAllAction;

    /**
     * Compared with view.getSelectedCriteria() in applyFilters: with rankModeAll the extended pane
     * filters rows inside each group by URL, and with rankModePane it keeps or drops whole groups
     * by their name.
     */
    private int rankModeAll = 0;
    private int rankModePane = 1;

    /**
     * Snapshots of the page input and date-range input taken at the last load; reloadIfChanged
     * compares fresh values against them to decide whether a reload is needed.
     */
    private TypedValues lastData = null;
    private InputValues lastSettings = null;

    /**
     * Filtered groups the tree shows, keyed by group id with an ArrayList of RankData as each
     * value. It is cleared and refilled in place rather than replaced, because the tree model was
     * built around this instance.
     */
    private HashMap rankDataMap = new HashMap();
    /**
     * Unfiltered groups from the last successful load, or null before the first one; applyFilters
     * reads from it and never changes it.
     */
    private HashMap rankDataByQuery;

    /**
     * Ids seen by the last showResults. They start at -2 so a new panel is not taken as reset;
     * resetView sets both to -1, and isIdsUnset turns that into a forced reload.
     */
    private int lastSeId = -2;
    private int lastQueryId = -2;
    /**
     * Pages picked in the URL input panel; loadAndRefresh marks rows whose URL is in this list as
     * selected, and the tree renderer shows those in bold.
     */
    private AbstractList selectedUrls;
    private ReportSummaryTable summaryTable;

    private CompetitionResultSet competitionResults;
    /**
     * The comparator carries the active sort state. sortColumn keeps the value read from
     * preferences so saveState writes only when the user changed it.
     */
    private RankDataComparator sortComparator;
    private int sortColumn;
    private HeaderRenderer headerRenderer;
    private ResourceBundle resources = Application.getResourceBundle();

    public final static String columnWidthKey = "ExtendedCurrentRank.ColumnWidth";
    /**
     * Holds one more slot than CurrentRankReport.COLUMN_ORDER has entries; ReportUtils saves and
     * loads widths through it under columnWidthKey.
     */
    private int[] columnWidths = new int[CurrentRankReport.COLUMN_ORDER.length + 1];
    public final static String sortByColumnKey = "ExtendedCurrentRank.SortByColumn";

    /**
     * Preference key for whether groups start expanded; expandByDefault is used when the project
     * has no stored value.
     */
    private static final String expandedTreeKey = "expandedcollapsedtree";
    private static final boolean expandByDefault = true;
    /**
     * Keyword selected at the last showResults; loadResults gives it to the tree model, which uses
     * it as the root label in by-engine mode.
     */
    private Query currentQuery;

    ExtendedCurrentRankOutputPanel(AbstractSettingsPanel input, DateRangePanel inputSettingsPanel, ExtendedCurrentRankView viewArg)
    {
        // The cast to ReportInputChangedListener succeeds only if this class or a superclass
        // implements it; otherwise construction fails with ClassCastException.
        super(input);
        report = (CurrentRankReport) input;
        dateRange = inputSettingsPanel;

        dateRange.addListener((ReportInputChangedListener) this);

        view = viewArg;
    }

    public void refreshView()
    {
        // Passes this panel to report.addAction; resetView calls this after setting the -1 ids, so
        // the next showResults reloads.
        report.addAction(this);
    }

    public boolean isKeywordMode()
    {
        // The two names mean the same mode: groups are keywords under one engine, so without a
        // known engine id there is nothing to load.
        return view.isSeGroupMode();
    }

    public void restoreState()
    {
        // initSorting must come first: it reads headerRenderer, which only initTable(true)
        // creates, and builds the comparator that applyColumnVisibility uses below.
        initSorting();
        initTable(false);

        dateRange.setUseSeidSelection(view.isSeGroupMode());

        ReportUtils.applyColumnVisibility(sortComparator, view.getDefaultColumnWidths(), CurrentRankReport.FILTER_COLUMNS, 7);

        // Widths are loaded after the new model is set, so they apply to the columns the new model
        // brings.
        ReportUtils.loadColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, columnWidthKey);
    }

    public void saveState()
    {
        // The sort state is reduced to a column number by getNormalizedDigit before it is compared
        // with the number read at startup; column widths are saved every time.
        ProjectBase project = getProject().GetProjectStorage();

        int currentSortColumn = sortComparator.getNormalizedDigit(sortComparator.getState());
        if(currentSortColumn != sortColumn)
        {
            project.setIntPreference(sortByColumnKey, currentSortColumn);
        }

        ReportUtils.saveColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, columnWidthKey);
    }

    private void initSorting()
    {
        // Falls back to CurrentRankReport.ZERO_INDEX when the project has no stored sort column;
        // the new comparator then replaces the one the header renderer held.
        sortColumn = getProject().GetProjectStorage().getIntPreference(sortByColumnKey, CurrentRankReport.ZERO_INDEX);
        sortComparator = new RankDataComparator(sortColumn, 3, CurrentRankReport.COLUMN_COUNT, CurrentRankReport.DOUBLE_COLUMN_COUNT);
        headerRenderer.SetComparator(sortComparator);
    }


    @Override
    public int getQueryTarget()
    {
        return 0;
    }

    public void loadResults(SEResultSet set)
    {
        // The model is set up before loadGroups so groups are built for the current mode and
        // keyword. The engine id is stored as the model offset, which the renderer and
        // GotoChartAction read back.
        rankDataMap_model.setKeywordMode(view.isSeGroupMode());
        rankDataMap_model.setQuery(currentQuery);
        rankDataMap_model.setOffset(SEInputPanel.getInstance((Project) getInput().getProject()).getSelectedSEID());

        if(summaryTable != null)
        {
            // The summary reads every row in rankDataMap, so it reflects the filtered groups and
            // not the full load.
            summaryTable.SetData(getAllRankData());
        }

        // loadGroups builds the tree from rankDataMap; every caller here passes null for the
        // result set. sortRankData then orders each group's list in place.
        rankDataMap_model.loadGroups(rankDataMap, set);
        sortRankData();
    }

    /**
     * Marks this panel as having completed its task and enables displaying of data to the screen
     */
    @Override
    public void markCompleted()
    {
        // Shows the root only when at least one group survived filtering. updateUI runs before the
        // expand or collapse, and the stored expand flag decides which one is used, so collapsing
        // by hand is undone on the next refresh when the flag is true.
        super.markCompleted();

        treeTable.SetRootVisible(!(rankDataMap == null || rankDataMap.size() == 0));
        treeTable.updateUI();
        if(treeTable.GetExpandColumnsStatus())
        {
            treeTable.expandAllNodes();
        }
        else
        {
            treeTable.CollapseAllNodes();
        }

        selectCurrentQueryRow();

        // A new tree renderer is set on every completion, and the table is repainted to show it.
        treeTable.getTree().setCellRenderer(new MyTreeCellRenderer());
        treeTable.repaint();
    }

    @Override
    public String getQuery()
    {
        return null;
    }

    @Override
    public String getLogName()
    {
        return "ExtendedCurrentRankOutputPanel";
    }

    @Override
    public AbstractResultSet getResultSet()
    {
        return null;
    }


    public void refreshModel()
    {
        // Widths are saved before the swap and loaded after, so widths stored from the old columns
        // are applied to the columns present afterwards.
        ReportUtils.saveColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, columnWidthKey);

        treeTable.SetModel(rankDataMap_model);

        headerRenderer.SetComparator(sortComparator);

        ReportUtils.loadColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, columnWidthKey);
    }


    /**
     * Resets this panel - ensures it is up to date with the current project state
     */
    @Override
    public void showResults()
    {
        // Pending view state is applied first, so isSeGroupMode, hasEndDate and the filter
        // settings read below are current. The combo reset runs later on the event thread, after
        // InitFilters has refilled it.
        view.applyPendingState();
        view.getFilterCombo().InitFilters(view.hasEndDate(), this);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                view.getFilterCombo().ResetSelectedItem();
            }
        });

        SEInputPanel seip = SEInputPanel.getInstance((Project) getInput().getProject());
        int seId;

        // The selected and compare dates are handed to the data load as Julian day numbers.
        int selectedDay = dateRange.getSelectedDate().getJulianDay().GetJulianDay();
        int compareDay = dateRange.getCompareDate().getJulianDay().GetJulianDay();

        final Project project = getProject();
        final ProjectStorage storage = project.GetStorage();

        seId = seip.getSelectedSEID();
        // An unknown engine id blocks only keyword mode. By-engine mode loads every engine for the
        // keyword, so it goes on without a selected engine.
        if(!SearchEngineRegistry.getInstance().hasSubEngineId(seId))
        {
            if(isKeywordMode())
            {
                clearResults();
                return;
            }

        }

        // queryId stays -1 when no keyword is selected, and that value is what setLastIds records.
        int queryId = -1;
        final Query query = KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).getCurrentQuery();
        if(query != null)
        {
            queryId = query.GetID();
        }

        currentQuery = query;
        
        // By-engine mode needs a keyword to group engines under, so without one the view is
        // cleared.
        if(currentQuery == null && !isKeywordMode())
        {
            clearResults();
            return;
        }

        selectedUrls = URLInputPanel.getInstance((Project) getInput().getProject()).getSelectedPages();

        // Competition values are fetched before any load, because loadRankData copies them onto
        // every group key.
        competitionResults = storage.getCompetitionResults(true, this);
        // Until the first completion every call does a full load and ignores change events.
        if(!isCompleted())
        {
            loadAndRefresh(seId, queryId, selectedDay, compareDay, true);
            return;
        }

        // A null event means the database did not change for this view, so only changes to the
        // date range or page input are checked.
        DatabaseChangeInfo changes = report.eventForView(report.getActiveView());
        if(changes == null)
        {
            reloadIfChanged(seId, queryId, selectedDay, compareDay);

            // The ids are recorded only after reloadIfChanged has run, because isIdsUnset reads
            // the previous ids to spot a reset.
            setLastIds(queryId, seId);
            return;
        }

        // A full reload queries the project again; a partial one keeps rankDataByQuery and only
        // refilters and refreshes rows. The event is cleared afterwards in either case so it is
        // not handled twice.
        if(needsFullReload(changes))
        {
            loadAndRefresh(seId, queryId, selectedDay, compareDay, true);
        }
        else if(needsPartialReload(changes))
        {
            loadAndRefresh(seId, queryId, selectedDay, compareDay, false);
        }

        setLastIds(queryId, seId);
        report.setEventForView(report.getActiveView(), null);
    }

    private void loadRankData(int seId, int queryId, int selectedDay, int compareDay)
    {
        // This local variable hides the field of the same name. The field is not touched here, and
        // the result goes into rankDataByQuery.
        HashMap rankDataMap = null;

        if(view.isSeGroupMode())
        {
            // Engine-group mode loads by engine id with the flag true; by-engine mode loads by
            // keyword id with the flag false. The same two dates are passed in both cases.
            rankDataMap = ((Project) ((CurrentRankReport) getInput()).getProject()).GetRankData(this, seId, selectedDay, compareDay, true);
        }
        else
        {
            rankDataMap = ((Project) ((CurrentRankReport) getInput()).getProject()).GetRankData(this, queryId, selectedDay, compareDay, false);
        }

        // If the project returns null, rankDataByQuery keeps the previous load. Otherwise it is
        // replaced by a new map whose HashSet values become ArrayLists so they can be sorted and
        // filtered.
        if(rankDataMap != null)
        {
            rankDataByQuery = new HashMap();

            Iterator itr = rankDataMap.entrySet().iterator();

            while(itr.hasNext())
            {
                Map.Entry e = (Map.Entry) itr.next();
                ProjectStorage.CompetitionEntry ce = (ProjectStorage.CompetitionEntry) e.getKey();

                // A missing competition value counts as 0.
                Long score = competitionResults.GetCompetition(ce.seId, ce.keywordId);
                ce.competitionValue = score == null ? 0L : score.longValue();

                HashSet set = (HashSet) e.getValue();
                ArrayList list = new ArrayList();
                if(set != null)
                {
                    list.addAll(set);
                }

                rankDataByQuery.put(ce, list);
            }
        }
        // The snapshots are taken even when nothing was loaded, so reloadIfChanged compares
        // against the state at this call.
        lastData = getDataInput(report.getActiveView().getPageModel());
        lastSettings = dateRange.getInputValues();
    }

    @Override
    public int getDateRangeMode()
    {
        // These overrides report no date range mode and no start or end day; the dates for this
        // report come from dateRange in showResults.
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

    private Project getProject()
    {
        return (Project) getInput().getProject();
    }

    /**
     * @return a panel containing the table object used by this ouputAssembler
     */
    public JPanel getPanel()
    {
        // The panel, table and summary are built only on the first call, and later calls return
        // the same panel. The summary table is created after initTable, which is why loadResults
        // checks it for null.
        if(panel == null)
        {
            panel = new JPanel(new BorderLayout());
            initTable(true);
            CustomScrollPane scrollPane = new CustomScrollPane(treeTable);
            panel.add(scrollPane, BorderLayout.CENTER);

            summaryTable = new ReportSummaryTable();
            panel.add(summaryTable, BorderLayout.SOUTH);
        }

        return panel;
    }

    public JPanel getCreatedPanel()
    {
        // Returns null until getPanel has built the panel.
        return panel;
    }

    public int[] getColumnWidths()
    {
        // Returns each column's preferred width in column-model order; HeaderClickListener stores
        // this array when a header click is released.
        JTableHeader headerTable = this.treeTable.getTableHeader();
        int columns = headerTable.getColumnModel().getColumnCount();
        int[] result = new int[columns];

        for(int i = 0; i < columns; i++)
        {
            result[i] = headerTable.getColumnModel().getColumn(i).getPreferredWidth();
        }

        return result;
    }

    void applyFilters(DatabaseAccess db)
    {
        // The map is cleared in place, so every branch below that returns early leaves the tree
        // with no groups.
        this.rankDataMap.clear();

        Project project = getProject();
        // Without multiple dates every loaded group is copied unfiltered. putAll copies
        // references, so the lists are shared with rankDataByQuery and sortRankData reorders both.
        if(!report.isMultipleDateEnabled() && rankDataByQuery != null)
        {
            rankDataMap.putAll(rankDataByQuery);
        }
        else
        {
            // When another view is active, filtering waits: view 1 is asked to refresh only if it
            // is ready and has no refresh pending, so repeated calls do not queue duplicates.
            if(!(report.getActiveView() instanceof ExtendedCurrentRankView))
            {
                ExtendedCurrentRankView view = (ExtendedCurrentRankView)report.getView(1);
                if(view.isReady() && !view.isRefreshPending())
                {
                    view.requestRefresh();
                }
                return;
            }

            Filter f = ((ExtendedCurrentRankView) report.getActiveView()).getSelectedFilter();

            ExtendedCurrentRankView view = (ExtendedCurrentRankView)report.getActiveView();
            ExtendedFilterPane pane = view.getFilterPane();
            int criteria = view.getSelectedCriteria();
            QueryCategory category = ((ExtendedCurrentRankView) report.getActiveView()).getSelectedCategory();

            // This return comes after the active-view check, so from here on multiple dates are
            // enabled; filterByPane below therefore always filters.
            if(rankDataByQuery == null)
            {
                return;
            }

            try
            {
                Iterator itr = rankDataByQuery.keySet().iterator();
                while(itr.hasNext())
                {
                    ProjectStorage.SEKeywordUrlDay groupid = (ProjectStorage.SEKeywordUrlDay) itr.next();
                    Query query = getProject().GetStorage().getQueryById(groupid.keywordId);

                    // A group whose keyword does not match the selected category is skipped before
                    // any row is examined.
                    if(category != null && !category.MatchesQuery(query))
                    {
                        continue;
                    }

                    // In pane mode a whole group is kept or dropped by its keyword or engine name.
                    // Its rows then pass only the filter selected in the combo.
                    if(criteria == rankModePane)
                    {
                        if(!matchesPane(groupid, pane))
                        {
                            continue;
                        }
                    }

                    ArrayList data = (ArrayList) rankDataByQuery.get(groupid);
                    if(data == null)
                    {
                        continue;
                    }

                    ArrayList l = null;
                    // In all-rows mode each row's URL is first matched against the pane, and only
                    // the survivors go through the selected filter.
                    if(criteria == rankModeAll)
                    {
                        data = filterByPane(data, pane, report.isMultipleDateEnabled());
                        l = (ArrayList)ReportUtils.filterList(f, data, project, false);
                    }
                    else
                    {
                        l = (ArrayList)ReportUtils.filterList(f, data, project, false);
                    }
                    // Groups left with no rows are dropped, so the tree never shows an empty
                    // group.
                    if(l == null || l.size() == 0)
                    {
                        continue;
                    }
                    rankDataMap.put(groupid, l);
                }
            }
            catch(ConcurrentModificationException e)
            {
                AbstractApplication.log(Level.INFO, LocalizedStrings.getString(resources, "unknown.exception"), e);
            }
        }
    }

    public Object getRankDataMap()
    {
        return this.rankDataMap;
    }

    private void initTable(boolean bNewTable)
    {
        if(!bNewTable)
        {
            // Both branches wrap the same rankDataMap field. The false branch only swaps the model
            // on the existing table and keeps its renderers and listeners.
            rankDataMap_model = new CurrentRankTreeModel(this.rankDataMap, view);
            treeTable.SetModel(rankDataMap_model);
        }
        else
        {
            rankDataMap_model = new CurrentRankTreeModel(this.rankDataMap, view);
            treeTable = new ExtendedJTreeTable(rankDataMap_model);
            // Column reordering is disabled, so view column 0 stays model column 0, which the URL
            // actions read.
            treeTable.getTableHeader().setReorderingAllowed(false);

            setupRenderers((Project) ((CurrentRankReport) getInput()).getProject(), view);
            setupListeners();

            ProjectStorage storage = getProject().GetStorage();

            // Stored expand preference; markCompleted reads it back from the table to choose
            // between expanding and collapsing.
            boolean expandTree = storage.getBooleanPreference(expandedTreeKey, expandByDefault);
            treeTable.SetExpandColumnsStatus(expandTree);
        }
    }

    private Collection getAllRankData()
    {
        // Flattens every group into one Vector for the summary table. A URL found in several
        // groups appears once per group, and null lists are skipped.
        if(rankDataMap == null)
        {
            return null;
        }

        Vector result = new Vector();

        Set set = rankDataMap.entrySet();
        Iterator itr = set.iterator();

        while(itr.hasNext())
        {
            Map.Entry e = (Map.Entry) itr.next();

            Collection c = (Collection) e.getValue();
            if(c != null)
            {
                result.addAll(c);
            }
        }

        return result;
    }

    private void setupRenderers(Project p, AbstractViewPanel avp)
    {
        // One CellRenderer serves both String and RankData columns. The header renderer starts
        // with the comparator current at this point; initSorting and refreshModel later replace it
        // through SetComparator.
        cellRenderer = new CellRenderer(avp);
        treeTable.setDefaultRenderer(String.class, cellRenderer);
        treeTable.setDefaultRenderer(RankData.class, cellRenderer);

        JTableHeader tableHeader = treeTable.getTableHeader();
        headerRenderer = new HeaderRenderer(sortComparator, view, CurrentRankReport.COLUMN_COUNT, 0);
        tableHeader.setDefaultRenderer(headerRenderer);
        treeTable.getTree().setCellRenderer(new MyTreeCellRenderer());
    }

    private void setupListeners()
    {
        // The table listener handles double-clicks and popups; the header listener turns header
        // clicks into a re-sort through HeaderClickListener.resort.
        TableMouseListener tml = new TableMouseListener();
        treeTable.addMouseListener(tml);

        ProjectStorage storage = getProject().GetStorage();
        boolean expandTree = storage.getBooleanPreference(expandedTreeKey, expandByDefault);
        treeTable.SetExpandColumnsStatus(expandTree);

        treeTable.getTableHeader().addMouseListener(new HeaderClickListener(this.treeTable, headerRenderer, view));
    }

    private void setLastIds(int queryId, int seId)
    {
        this.lastQueryId = queryId;
        this.lastSeId = seId;
    }

    /**
     * @return true if Keywoed id, and SE id are UNSET
     */
    private boolean isIdsUnset()
    {
        // The starting -2 values do not count, so only a resetView call makes this true.
        return (this.lastQueryId == -1) && (this.lastSeId == -1);
    }

    /**
     * Reloads rank data in the event that date range selection changed
     */
    private void reloadIfChanged(int seId, int queryId, int selectedDay, int compareDay)
    {
        // Date input changes count only when DateRangePanel.matchesCurrentRank accepts them, while
        // any change to the page input counts. For example, an irrelevant date change gives false,
        // but a changed page selection in the same call still ends true.
        boolean changesDetected = false;
        TypedValues data = getDataInput(report.getActiveView().getPageModel());
        InputValues input = dateRange.getInputValues();

        if((input != null) && !input.equals(lastSettings))
        {
            lastSettings = input;
            changesDetected = DateRangePanel.matchesCurrentRank(report, input);
        }

        if((data != null) && !data.equals(lastData))
        {
            lastData = data;
            changesDetected = true;
        }

        if(!changesDetected)
        {
            // Force a reload when the ids were reset
            changesDetected = isIdsUnset();
        }
        // loadAndRefresh runs even when nothing changed, so filters, selection marks and sorting
        // are always refreshed; the flag only decides whether the project is queried again.
        loadAndRefresh(seId, queryId, selectedDay, compareDay, changesDetected);
    }

    private boolean needsFullReload(DatabaseChangeInfo changes)
    {
        // Lists the change kinds for which showResults queries the project again instead of only
        // refiltering the last load.
        boolean pageChanged = true;
        if(changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_6) && isKeywordMode())
        {
            pageChanged = true;
        }

        boolean kwdChanged = false;
        if(changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_4) && isKeywordMode())
        {
            kwdChanged = true;
        }

        return changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_11) ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_1) ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_2) ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_16) ||
                pageChanged ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_3) ||
                kwdChanged ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_17) ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_8) ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_9);
    }

    private boolean needsPartialReload(DatabaseChangeInfo changes)
    {
        // Checked only when needsFullReload is false. A true result refilters and refreshes rows
        // from rankDataByQuery without querying the project.
        boolean pageChanged = false;
        if(changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_6) && isKeywordMode())
        {
            pageChanged = true;
        }

        boolean kwdChanged = false;

        if(changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_4) && isKeywordMode())
        {
            kwdChanged = true;
        }

        return changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_5) ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_18) ||
                changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_12) ||
                pageChanged ||
                !kwdChanged;
    }

    private void loadAndRefresh(final int seId, final int queryId, int selectedDay, int compareDay, boolean reloadData)
    {
        // The project is queried only when asked; filtering always runs, so a partial refresh
        // still reflects the current filter, category and pane.
        if(reloadData)
        {
            loadRankData(seId, queryId, selectedDay, compareDay);
        }

        applyFilters(null);
        if(rankDataMap != null)
        {
            boolean hasSelectedUrls = (selectedUrls != null) && (selectedUrls.size() != 0);
            // The change event is read here before showResults clears it, so a partial refresh can
            // tell whether page colors and display strings need recomputing.
            DatabaseChangeInfo changes = report.eventForView(report.getActiveView());
            Project p = getProject();

            // Only rows in the filtered map are updated, so rows that were filtered out keep their
            // old selection mark and color until they are shown again.
            Iterator iter = rankDataMap.values().iterator();

            while(iter.hasNext())
            {
                ArrayList engineData = (ArrayList) iter.next();
                if(engineData == null)
                {
                    continue;
                }
                Iterator it = engineData.iterator();
                while(it.hasNext())
                {
                    RankData type = (RankData) it.next();
                    // Every row is marked again each time: it is selected only if its URL is in
                    // the URL panel's selection, and with an empty or null selection all marks are
                    // cleared.
                    if(hasSelectedUrls)
                    {
                        type.SetSelected(p.IsURLInSelectedList(type.GetURLID(), selectedUrls, type.GetMatchedPages(), this));
                    }

                    else
                    {
                        type.SetSelected(false);
                    }

                    // Colors and display strings are recomputed only on a partial refresh with
                    // CHANGE_TYPE_18 pending, because a full load already brings fresh rows.
                    if(!reloadData && (changes != null))
                    {
                        if(changes.hasChange(DatabaseChangeInfo.CHANGE_TYPE_18))
                        {
                            // reset page color and reset display string
                            String url = type.GetURL();
                            Color pageColor = p.GetURLColor(url, type.GetMatchedPages(), this);
                            type.SetURLColor(pageColor);
                            type.SetDisplayString(p.GetURLDisplayString(url, type.GetMatchedPages(), this));
                        }
                    }
                }
            }
        }

        // The search engine column sorts by the application's search engine list.
        sortComparator.setProject(getProject());
        // The engine comparator gets the application-wide search engine result set, not a project
        // one.
        sortComparator.getSeComparator().setResultSet(Application.GetStorage().getSeResultSet());

        // The tree model takes the loaded rows, and markCompleted() shows them; both touch Swing
        // components, so they are queued on the event dispatch thread instead of the caller's thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                loadResults(null);
                markCompleted();
            }
        });
    }

    private void selectCurrentQueryRow()
    {
        // The target is the label of the selected keyword in engine-group mode, or of the selected
        // engine in by-engine mode. findRowForQuery builds group labels the same way, so matching
        // is by display text.
        String msg = null;

        if(view.isSeGroupMode())
        {
            Query query = KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).getCurrentQuery();

            if(query != null)
            {
                msg = Application.GetQueryUIDisplay(query);
            }
        }
        else
        {
            int seId = SEInputPanel.getInstance((Project) getInput().getProject()).getSelectedSEID();
            if(SearchEngineRegistry.getInstance().hasSubEngineId(seId))
            {
                msg = SearchEngineRegistry.getInstance().getDisplayNameById(seId);
            }
        }

        // Without a usable selection, or when no group carries the target label, the first row is
        // selected instead.
        if(msg == null)
        {
            selectFirstRow();
            return;
        }

        int selectedRow = findRowForQuery(msg);

        if(selectedRow == -1)
        {
            selectFirstRow();
        }

        else
        {
            // The table scrolls before it selects, so the chosen group is brought into view.
            Rectangle rect = treeTable.getCellRect(selectedRow, 0, true);
            if(rect != null)
            {
                treeTable.scrollRectToVisible(rect);
                treeTable.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }

    }

    private int findRowForQuery(String targetMsg)
    {
        // Only visible rows are walked, since the tree's row count covers expanded nodes only.
        // Roots and rank rows are skipped, and when two groups share a label the first one wins.
        JTree tree = treeTable.getTree();
        Object node;
        String msg = null;

        ProjectStorage storage = getProject().GetStorage();

        int row, rowcount = tree.getRowCount();

        for(row = 0; row < rowcount; row++)
        {
            node = tree.getPathForRow(row).getLastPathComponent();
            if((node == null) || !(node instanceof CurrentRankTreeModel.RankGroup))
            {
                continue;
            }
            CurrentRankTreeModel.RankGroup group = ((CurrentRankTreeModel.RankGroup) node);
            msg = null;
            if(view.isSeGroupMode())
            {
                // Group keys are keyword ids in engine-group mode and engine ids otherwise,
                // matching how the groups were loaded.
                Query query = storage.getQueryById(group.key);

                if(query != null)
                {
                    msg = Application.GetQueryUIDisplay(query);
                }
            }
            else
            {
                if(SearchEngineRegistry.getInstance().hasSubEngineId(group.key))
                {
                    msg = SearchEngineRegistry.getInstance().getDisplayNameById(group.key);
                }
            }

            if(targetMsg.equals(msg))
            {
                return row;
            }
        }

        return -1;
    }

    private void selectFirstRow()
    {
        // Does nothing on an empty table.
        if(treeTable.getRowCount() > 0)
        {
            treeTable.setRowSelectionInterval(0, 0);
        }
    }

    private CellRenderer cellRenderer;

    private static ArrayList filterByPane(ArrayList values, ExtendedFilterPane pane, boolean bUseExtendedPane)
    {
        // When the flag is false the same list object comes back unfiltered. When it is true, null
        // input gives a new empty list.
        if(!bUseExtendedPane)
        {
            return values;
        }

        ArrayList list = new ArrayList();

        if(values == null)
        {
            return list;
        }

        RankData rd;
        Iterator it = values.iterator();
        while(it.hasNext())
        {
            rd = (RankData) it.next();
            // URLs are lowercased before matching, and each row must have a non-null URL here.
            if(FilterMatcher.matchesExtendedPane(pane, rd.GetURL().toLowerCase()))
            {
                list.add(rd);
            }
        }

        return list;
    }

    /**
     * Popups are checked on both press and release because Swing platforms differ on which mouse
     * event is the popup trigger. A double-click opens the URL instead.
     */
    private class TableMouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            if(e.getClickCount() > 1)
            {
                getOpenURLAction().actionPerformed(null);
            }
            else
            {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            showPopup(e);
        }

        private void showPopup(MouseEvent e)
        {
            if(e.isPopupTrigger())
            {
                Point p = e.getPoint();
                int row = treeTable.rowAtPoint(p);

                // A null value in model column 1 takes the group path. Path length 2 is a group
                // under the root and gets expand and collapse plus a chart item; length 1 is the
                // root and gets only expand and collapse.
                Object obj = treeTable.getModel().getValueAt(row, 1);
                if(obj == null)
                {
                    TreePath tp = treeTable.getTree().getPathForRow(row);
                    if(tp == null)
                    {
                        return;
                    }

                    if(tp.getPath().length == 2)
                    {
                        JPopupMenu popup = new JPopupMenu();
                        addExpandCollapseActions(popup);

                        popup.addSeparator();
                        popup.add(new GotoChartAction(tp));
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                    else if(tp.getPath().length == 1)
                    {
                        JPopupMenu popup = new JPopupMenu();
                        addExpandCollapseActions(popup);
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }

                    treeTable.changeSelection(row, 0, false, false);
                    return;
                }

                treeTable.changeSelection(row, 0, false, false);

                int rankColumn = -1;

                int totalColumns = treeTable.getModel().getColumnCount();

                // i walks model columns from 1 while j walks the visible column list, and each
                // column's id is read from its width field. The first column whose id is not 5, 6,
                // 13 or 14 becomes the rank column. For example, with ids [5, 2] the loop skips
                // j=0 and picks i=2.
                for(int i = 1, j = 0; i < totalColumns && rankColumn == -1; i++, j++)
                {
                    int columnId = view.getVisibleColumns()[j].getWidth();
                    if(
                            columnId != 5 &&
                                    columnId != 6 &&
                                    columnId != 13 &&
                                    columnId != 14
                            )
                    {
                        rankColumn = i;
                    }
                }
                RankData data = (RankData) treeTable.getModel().getValueAt(row, rankColumn);

                // The best date comes from the row under the mouse and decides whether
                // createPopupMenu adds a jump-to-date item.
                Integer bestDate = data.GetBestDate();

                JPopupMenu popup = createPopupMenu(bestDate);

                popup.addSeparator();
                addExpandCollapseActions(popup);

                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private JPopupMenu createPopupMenu(Integer bestDate)
    {
        JPopupMenu popup = new JPopupMenu();

        popup.add(getOpenURLAction());
        popup.add(getAddURLAction());
        popup.add(getCopyLinkAction());

        // A new TopDateAction is made for each popup because it holds this row's date; -1 and null
        // both mean there is no date to jump to.
        if(bestDate != null && bestDate.intValue() != -1)
        {
            topDateAction = new TopDateAction(bestDate, dateRange);
            popup.addSeparator();
            popup.add(topDateAction);
        }
        //Add "Update rank"

        JMenu updateRankMenu = new JMenu(LocalizedStrings.getString(resources, "update.rank"));
        // The update-rank submenu reuses the cached all-URLs and selected-URL actions in every
        // popup.
        AbstractUserInterface.applyMenuMargin(updateRankMenu);
        popup.add(updateRankMenu);
        updateRankMenu.add(getUpdateAllAction());
        updateRankMenu.add(getUpdateSelectedAction());

        return popup;
    }

    private class ECRCopyLinkAction extends CopyLinkAction
    {
        @Override
        protected String RetrieveLink()
        {
            String result = null;

            // Reads the model column behind view column 0 of the selected row. It copies the URL
            // of a RankData, the text of a String, or null for anything else.
            int row = treeTable.getSelectedRow();

            int column = treeTable.convertColumnIndexToModel(0);
            Object temp = treeTable.getModel().getValueAt(row, column);
            if(temp instanceof RankData)
            {
                RankData data = (RankData) temp;
                result = data.GetURL();
            }
            else if(temp instanceof String)
            {
                result = temp.toString();
            }
            return result;
        }
    }

    private Action getCopyLinkAction()
    {
        // These getters create each action on first use and then reuse it in every popup.
        if(copyLinkAction == null)
        {
            copyLinkAction = new ECRCopyLinkAction();
        }
        return copyLinkAction;
    }

    private Action getAddURLAction()
    {
        if(addUrlAction == null)
        {
            addUrlAction = new AddURLAction();
        }
        return addUrlAction;
    }

    private Action getOpenURLAction()
    {
        if(openUrlAction == null)
        {
            openUrlAction = new OpenURLAction();
        }

        return openUrlAction;
    }


    private void sortRankData()
    {
        // Each group's list is sorted in place with the current comparator; null lists are
        // skipped.
        if(rankDataMap == null)
        {
            return;
        }

        Iterator itr = rankDataMap.values().iterator();
        while(itr.hasNext())
        {
            ArrayList list = (ArrayList) itr.next();

            if(list == null)
            {
                continue;
            }

            Collections.sort(list, this.sortComparator);
        }
    }


    private class OpenURLAction extends AbstractAction
    {
        public OpenURLAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(resources, "open.menu"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Row 0 is ignored, and so is any row whose column 0 value is not a String.
            if(treeTable.getSelectedRow() == 0)
            {
                return;
            }

            ProjectStorage storage = getProject().GetStorage();

            Object obj = treeTable.getModel().getValueAt(treeTable.getSelectedRow(), 0);
            String url;
            Query query;

            if(obj instanceof String)
            {
                url = (String) obj;
            }
            else
            {
                return;
            }

            Object node = treeTable.getTree().getSelectionPath().getLastPathComponent();
            // Off macOS a selected group node opens a first page of search results instead of a
            // URL. In engine-group mode that page is for the group's keyword on the last engine;
            // otherwise it is for the group's engine with the last keyword. On macOS this step is
            // skipped.
            if(!OsDetector.isMac())
            {
                if(node != null && node instanceof CurrentRankTreeModel.RankGroup)
                {
                    CurrentRankTreeModel.RankGroup group = ((CurrentRankTreeModel.RankGroup) node);

                    if(view.isSeGroupMode())
                    {
                        query = storage.getQueryById(group.key);
                        if(query != null)
                        {
                            if(SearchEngineRegistry.getInstance().hasSubEngineId(lastSeId))
                            {
                                int seId = lastSeId;
                                CurrentRankOutputPanel.openSearchResultPage(seId, 1, query);
                            }
                        }

                    }
                    else
                    {
                        query = storage.getQueryById(lastQueryId);
                        if(query != null)
                        {
                            CurrentRankOutputPanel.openSearchResultPage(group.key, 1, query);
                        }
                    }

                    return;
                }
            }

            // Runs of whitespace become %20 before opening; for example "my  page" becomes
            // "my%20page".
            Application.GetBrowserOpener().openInBackground(url.replaceAll("\\s+", "%20"), true, true);
        }
    }

    private class GotoChartAction extends AbstractAction
    {
        private String mQuery;
        private String mSE;

        /**
         * Path component 1 is the group node. Engine and keyword names are captured when the popup
         * is built, one from the group and the other from the tree model's query or offset.
         */
        public GotoChartAction(TreePath tp)
        {
            CurrentRankTreeModel.RankGroup n ;

            if(!view.isSeGroupMode())
            {
                n = (CurrentRankTreeModel.RankGroup) tp.getPathComponent(1);
                mSE = SearchEngineRegistry.getInstance().getSubEngineName(n.key);
                mQuery = Application.GetQueryUIDisplay(rankDataMap_model.getQuery());
            }
            else
            {
                n = (CurrentRankTreeModel.RankGroup) tp.getPathComponent(1);
                mQuery = Application.GetQueryUIDisplay(getProject().GetStorage().getQueryById(n.key));

                mSE = SearchEngineRegistry.getInstance().getSubEngineName(rankDataMap_model.getOffset());
            }

            putValue(Action.NAME, LocalizedStrings.getString(resources, "goto.chart"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Switches to view index 2 first, then preselects the group's item in the matching
            // input panel.
            report.setActiveViewIndex(2);

            if(!view.isSeGroupMode())
            {
                // In by-engine mode the list key is the decimal hash code of the engine name; for
                // a name "abc" that is String.hashCode() = 96354, giving "96354".
                SpecialItemType item = new SpecialItemType(-3);
                item.getOrCreateList(Integer.toString(mSE.hashCode()), false);

                SEInputPanel.getInstance((Project) getInput().getProject()).selectSEFromInput(item);
            }
            else
            {
                SpecialItemType item = new SpecialItemType(-2);
                item.getOrCreateList(mQuery, false);

                KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).restoreSelection(item);
            }
        }
    }

    private class AddURLAction extends AbstractAddURLToProject
    {
        public AddURLAction()
        {
            super(getProject());
        }

        @Override
        protected String GetURLToInsert()
        {
            // The value in view column 0 of the selected row is cast to String, so this action
            // only works on rows whose first column holds text.
            int row = treeTable.getSelectedRow();
            return (String) treeTable.getValueAt(row, 0);
        }
    }

    private class ExpandAllAction extends AbstractAction
    {
        public ExpandAllAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "expand"));
        }

        public void actionPerformed(java.awt.event.ActionEvent e)
        {
            if(treeTable == null)
            {
                return;
            }

            // Stores the expanded flag so later markCompleted calls keep the tree open.
            treeTable.SetExpandColumnsStatus(true);

            // The selection is saved as a path because expanding shifts row numbers; it is then
            // selected again at its new row.
            TreePath tp = treeTable.getTree().getSelectionPath();
            treeTable.expandAllNodes();

            int row = treeTable.getTree().getRowForPath(tp);

            treeTable.getSelectionModel().setSelectionInterval(row, row);
            treeTable.repaint();
        }
    }

    private class CollapseAllAction extends AbstractAction
    {
        public CollapseAllAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "collapse"));
        }

        public void actionPerformed(java.awt.event.ActionEvent e)
        {
            if(treeTable == null)
            {
                return;
            }

            // Unlike ExpandAllAction this leaves the stored expand flag as it is, so the next
            // markCompleted applies that flag.
            TreePath tp = treeTable.getTree().getSelectionPath();
            treeTable.CollapseAllNodes();

            int row = treeTable.getTree().getRowForPath(tp);
            treeTable.getSelectionModel().setSelectionInterval(row, row);
            treeTable.repaint();
        }
    }

    @Override
    public void beforeQuery()
    {
    }

    private void addExpandCollapseActions(JPopupMenu popup)
    {
        // One expand and one collapse action are created lazily and shared by every popup.
        if(expandAllAction == null)
        {
            expandAllAction = new ExpandAllAction();
        }

        popup.add(expandAllAction);

        if(collapseAllAction == null)
        {
            collapseAllAction = new CollapseAllAction();
        }

        popup.add(collapseAllAction);
    }

    private boolean matchesPane(ProjectStorage.SEKeywordUrlDay groupid, ExtendedFilterPane pane)
    {
        Project project = getProject();
        String name;

        // Names are built the same way the tree labels them: the keyword display in engine-group
        // mode, the engine sub-name otherwise.
        if(view.isSeGroupMode())
        {
            name = Application.GetQueryUIDisplay(project.GetStorage().getQueryById(groupid.keywordId));
        }
        else
        {
            name = SearchEngineRegistry.getInstance().getSubEngineName(groupid.seId);
        }

        return FilterMatcher.matchesExtendedPane(pane, name);
    }


    class MyTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private JLabel mLabelComponent;
        private final JLabel kDefaultLabel = new JLabel();

        public MyTreeCellRenderer()
        {
            mLabelComponent = new JLabel();
            mLabelComponent.setIcon(null);
        }

        @Override
        public Component getTreeCellRendererComponent(
                JTree tree,
                Object node,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus)
        {
            // With ShowSquare on, a swatch decorates every node except engine groups in by-engine
            // mode and DefaultMutableTreeNode nodes in engine-group mode. The inner call gets
            // selected=false so the label keeps its own color, and the selection state goes to the
            // decorator.
            boolean skipSquare = false;

            if(Application.ShowSquare())
            {
                skipSquare = (node instanceof CurrentRankTreeModel.RankGroup) && !view.isSeGroupMode();

                if(view.isSeGroupMode() && node instanceof DefaultMutableTreeNode)
                {
                    skipSquare = true;
                }

                if(!skipSquare)
                {
                    Component c = GetTreeCellRendererComponent(tree, node, false, expanded, leaf, row, hasFocus);
                    return SquareSwatchUtil.decorateWithSquare(c, selected, 0, 0, c.getForeground(), true);
                }
            }

            return GetTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus);
        }

        public Component GetTreeCellRendererComponent(
                JTree tree,
                Object node,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus)
        {
            // The superclass call keeps DefaultTreeCellRenderer's state set for this cell, but a
            // separate shared label is returned. That label's font, text and icon are reset each
            // time, because one label serves every node.
            super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus);

            Color groupColor;

            mLabelComponent.setFont(ChangePanel.kPlainFont);
            mLabelComponent.setText(null);
            mLabelComponent.setIcon(null);

            String display = null;
            groupColor = Color.BLACK;

            // The root is labelled with the model's query in by-engine mode, or with the offset
            // engine's name and icon in engine-group mode; it stays blank while the model has no
            // groups.
            if(node instanceof DefaultMutableTreeNode)
            {
                if(!rankDataMap_model.hasGroups())
                {
                    return mLabelComponent;
                }

                // Query
                if(!view.isSeGroupMode())
                {
                    Query query;
                    if(rankDataMap_model.getQuery() != null)
                    {
                        query = rankDataMap_model.getQuery();
                        if(query != null)
                        {
                            display = Application.GetQueryUIDisplay(query);
                        }

                        if(query != null)
                        {
                            groupColor = query.GetColor();
                        }
                    }
                }

                // SE name
                else
                {
                    SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
                    if(registry.hasSubEngineId(rankDataMap_model.getOffset()))
                    {
                        display = registry.getDisplayNameById(rankDataMap_model.getOffset());
                        String seName = registry.getSubEngineName(rankDataMap_model.getOffset());
                        // The engine is found through its sub-name and must be non-null here for
                        // the icon lookup.
                        ISearchEngine engine = registry.getEngineBySubName(registry.getSubEngineName(rankDataMap_model.getOffset()));
                        mLabelComponent.setIcon(engine.GetImage(seName));
                    }

                }

                if(!selected && groupColor != null)
                {
                    mLabelComponent.setForeground(groupColor);
                }
                else
                {
                    SetSelectColor(tree);
                }

                mLabelComponent.setText(display);
            }
            else if(node instanceof CurrentRankTreeModel.RankGroup)
            {
                CurrentRankTreeModel.RankGroup group = ((CurrentRankTreeModel.RankGroup) node);

                // Query
                if(view.isSeGroupMode())
                {
                    Query query = group.query;

                    if(query != null)
                    {
                        display = Application.GetQueryUIDisplay(query);

                        // A positive sort value is appended in brackets. For example, a sort value
                        // of 1200 gives "name (" + ReportUtils.formatLong(1200, null) + ")"; zero
                        // or less adds nothing.
                        long l = group.sortValue;
                        if(l > 0l)
                        {
                            String formatstring = ReportUtils.formatLong(l, null);

                            display = display + " (" + formatstring + ")";
                        }

                        groupColor = query.GetColor();
                    }
                }

                // SE name
                else
                {
                    int key = group.key;
                    if(SearchEngineRegistry.getInstance().hasSubEngineId(key))
                    {
                        String seName = SearchEngineRegistry.getInstance().getSubEngineName(key);
                        ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(SearchEngineRegistry.getInstance().getSubEngineName(key));

                        display = SearchEngineRegistry.getInstance().getDisplayName(seName);

                        long l = group.sortValue;
                        if(l > 0l)
                        {
                            String formatstring = ReportUtils.formatLong(l, null);
                            display = display + " (" + formatstring + ")";
                        }


                        mLabelComponent.setIcon(engine.GetImage(seName));
                    }

                }

                // A group label that is empty after trimming gets a separate blank label, so the
                // shared label's state is left as it is.
                if(display == null || ((display = display.trim()).length() == 0))
                {
                    return kDefaultLabel;
                }

                mLabelComponent.setText(display);
                if(!selected && groupColor != null)
                {
                    mLabelComponent.setForeground(groupColor);
                }
                else
                {
                    SetSelectColor(tree);
                }
            }
            else if(node instanceof RankData)
            {
                // Rows without a URL, and unselected rows without a color, return the label with
                // no text set.
                if(((RankData) node).GetURL() == null)
                {
                    return mLabelComponent;
                }

                if(!selected)
                {
                    Color color = ((RankData) node).GetURLColor();
                    if(color == null)
                    {
                        return mLabelComponent;
                    }
                    mLabelComponent.setForeground(color);
                }
                else
                {
                    SetSelectColor(tree);
                }

                // Rows marked selected from the URL panel are drawn bold.
                if(((RankData) node).IsSelected())
                {
                    mLabelComponent.setFont(ChangePanel.kBoldFont);
                }

                mLabelComponent.setText(TextEscaper.escape(((RankData) node).GetDisplayString()));
            }

            return mLabelComponent;
        }

        private void SetSelectColor(JTree tree)
        {
            // Selected cells take the table's selection foreground and use the tree background as
            // their selection background.
            mLabelComponent.setForeground(treeTable.getSelectionForeground());
            setBackgroundSelectionColor(tree.getBackground());
        }
    }

    private void clearResults()
    {
        // Both maps are cleared in place. Unlike loadAndRefresh, this rebuilds the model and marks
        // completion directly on the calling thread.
        if(rankDataByQuery != null)
        {
            rankDataByQuery.clear();
        }

        if(rankDataMap != null)
        {
            rankDataMap.clear();
        }

        applyFilters(null);
        loadResults(null);        
        markCompleted();

    }

    /**
     * Action that initiates Get Rank of all the URLs
     */
    private Action getUpdateAllAction()
    {
        if(updateAllAction == null)
        {
            updateAllAction = new GetRankAction(true);
        }

        return updateAllAction;
    }

    /**
     * Action that initiates Get Rank of the Selected URLs
     */
    private Action getUpdateSelectedAction()
    {
        if(updateSelectedAction == null)
        {
            updateSelectedAction = new GetRankAction(false);
        }

        return updateSelectedAction;
    }

    public abstract static class AbstractGetRankAction extends AbstractAction
    {
        protected boolean mAll;

        public AbstractGetRankAction(boolean allUrls)
        {
            // The flag picks the menu label here and tells GetRankAction which URLs to collect;
            // actionPerformed hands off to the subclass's Action.
            mAll = allUrls;

            if(!mAll)
            {
                putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "get.page.rank.selected"));
            }
            else
            {
                putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "get.page.rank.all"));
            }
            putValue(Action.SMALL_ICON, UserInterface.transparentIcon);
        }

        public void actionPerformed(ActionEvent e)
        {
            Action();
        }

        public abstract void Action();
    }

    private class GetRankAction extends AbstractGetRankAction
    {
        GetRankAction(boolean allUrls)
        {
            super(allUrls);
        }

        @Override
        public void Action()
        {
            GetRankDialog getRankDialog = new GetRankDialog(new JFrame(), getProject());

            // A null result skips the update; otherwise the collected URLs go into the options
            // before the project starts the update.
            ImportOptions options = getRankDialog.ShowEditDialog();

            if(options != null)
            {
                ArrayList urls = collectUrls(mAll);

                options.setItems(urls);
                getProject().StartUpdatePageRankFromThread(options);
            }
        }
    }

    private ArrayList collectUrls(boolean all)
    {
        ArrayList result = new ArrayList();
        // With all set, every URL in the filtered groups is collected, and a URL in several groups
        // is added once per group. Otherwise the column 0 value of the selected row must be a
        // String.
        if(all)
        {
            String url;
            for(Iterator it = rankDataMap.values().iterator(); it.hasNext();)
            {
                for(Iterator it2 = ((ArrayList) it.next()).iterator(); it2.hasNext();)
                {
                    RankData data = (RankData) it2.next();
                    url = data.GetURL();
                    result.add(url);
                }
            }
        }
        else
        {
            String url = (String) treeTable.getModel().getValueAt(treeTable.getSelectedRow(), 0);
            result.add(url);
        }
        return result;
    }


    /**
     * Setting the ids to -1/-1 makes the next showResults() force a data reload through isIdsUnset().
     */
    public void resetView()
    {
        // The date panel's engine-based selection is kept in line with the grouping mode before
        // the forced reload is requested.
        this.dateRange.setUseSeidSelection(view.isSeGroupMode());
        setLastIds(-1, -1);
        refreshView();
        view.updateFilterItemLabels();
    }

    private class HeaderClickListener extends ColumnSortListener
    {

        public HeaderClickListener(JTable newTable, HeaderRenderer headerRenderer, AbstractViewPanel viewPanel)
        {
            super(newTable, headerRenderer, viewPanel);
        }

        @Override
        public void resort()
        {
            // The model is rebuilt and each group re-sorted with the comparator's current state,
            // then redrawn through markCompleted.
            loadResults(null);
            markCompleted();
        }

        @Override
        public void onHeaderReleased()
        {
            // Stores the column widths current when a header click is released.
            UserInterface.keyCodes = getColumnWidths();
        }
    }
}
