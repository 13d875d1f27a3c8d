/*
 * Shows a current-rank report as a tree table: in query-based mode rank rows are grouped by query
 * under one chosen search engine, and in engine-based mode they are grouped by search engine under
 * one chosen query. loadData reads the input panels and date choosers, then decides through the
 * controller's change type, or by comparing saved settings, whether to fetch rank data from the
 * project again. Fetched data goes into rankDataByStorage, is filtered into rankDataMap, and is
 * then pushed into the table model, sorted and shown on the event thread. getPanel must run before
 * initialize, because initialize swaps the model on the table that getPanel builds. Popup menus
 * and nested actions then act on the selected row: opening URLs, copying links, adding URLs,
 * fetching page ranks and jumping to the chart tab.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AbstractAddURLToProject;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.HeaderClickHandler;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.tablemodel.CurrentRankTableModel;
import com.evdevel.awebrank.ui.reports.inputpanels.InputPanelParams;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.DataRange;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.ReportInputListener;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.treetable.TreeTableModelAdapter;
import com.evdevel.ui.util.CellDecorator;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ExtendedCurrentRankOutputPanel extends AbstractReportPanel
{
    /**
     * The report panel passed to the constructor, cast once and kept for change types, views,
     * filter state and tab switching.
     */
    private CurrentRankColumns controller;
    private static final SearchEngineRegistry searchEngines = SearchEngineRegistry.getInstance();

    private ExtendedCurrentRankView view;

    /**
     * Compared with the view's selected criteria in filterRankData: SELECTED_RANKS filters whole
     * query/engine groups by name, and ALL_RANKS filters the individual URLs inside each group.
     */
    private int ALL_RANKS = 0;
    private int SELECTED_RANKS = 1;

    // Last input selection, used to select the matching node again
    private int selectedQueryId = -2;
    /**
     * Set by loadData and resetView; -1/-1 is the pair that hasNoSelection treats as empty, which
     * forces a reload on the next reloadIfChanged. The starting value of -2 does not count as
     * empty.
     */
    private int selectedEngineId = -2;

    public ExtendedJTreeTable treeTable;
    private RankColumnComparator sortComparator;
    /**
     * Kept so that saveColumnState writes to project storage only when the user has picked a
     * different sort column.
     */
    private int savedSortColumn; //sort column loaded from the project storage

    public static final String SORT_BY_COLUMN_KEY = "ExtendedCurrentRank.SortByColumn";

    /** The model and renderers for the table or tree */
    public CurrentRankTableModel tableModel;
    /**
     * Created in setupRenderers before initialize has built sortComparator, so initialize and
     * reloadModel pass the comparator to it afterwards.
     */
    private HeaderRenderer headerRenderer;

    /** maps query/search engine keys to lists of RankData */
    private HashMap rankDataMap = new HashMap();

    /** The latest data loaded from database;
     * before going to tableModel, this is filtered down to only the requested pages/queries/services */
    private HashMap rankDataByStorage;

    /** Saved column widths */
    private int[] columnWidths = new int[CurrentRankColumns.COLUMNS.length + 1];

    public static final String COLUMN_WIDTH_KEY = "ExtendedCurrentRank.ColumnWidth";

    private ResourceBundle resourceBundle = Application.GetResourceBundle();

    private Action openUrlAction;
    private Action copyLinkAction;
    private Action addUrlAction;

    private AbstractList selectedUrls; //the URLs selected as input for this view

    private DataFilterSetting lastDataSelection = null;
    private DataRange lastDataRange = null;

    private CompetitionResultSet competitionResults;

    private ReportContext reportContext;

    private static final String EXPAND_COLLAPSE_KEY = "expandedcollapsedtree";

    /**
     * Passed as requiresReload when the view has no data yet, which makes applyData fetch from the
     * project.
     */
    private static final boolean ENABLED = true;
    public JPanel panel;
    private Action topDateAction;
    private Action expandAllAction;
    private Action collapseAllAction;
    private Action pageRankSelectedAction;
    private Action pageRankAllAction;
    private CellRenderer cellRenderer;
    private Query query;

    /**
     * Registers as an input listener right away, so report-context changes reach this panel before
     * initialize or getPanel have run.
     */
    ExtendedCurrentRankOutputPanel(ReportPanel industryBenchmarkPanel, ReportContext reportContext, ExtendedCurrentRankView view)
    {
        super(industryBenchmarkPanel);
        this.controller = (CurrentRankColumns)industryBenchmarkPanel;

        this.reportContext = reportContext;
        this.reportContext.addInputListener((ReportInputListener) this);

        this.view = view;
    }

    @Override
    public boolean allowsSorting()
    {
        return true;
    }

    public void attachToController()
    {
        controller.setOutputPanel(this);
    }

    public boolean isQueryBased()
    {
        return view.isQueryBased();
    }

    /**
     * Needs treeTable and headerRenderer to exist already, because setupTable(false) only swaps
     * the model; getPanel is what creates them. The sort column comes from project storage
     * (falling back to the default), the comparator built from it is handed to the header
     * renderer, and saved column widths are applied to the new columns last.
     */
    public void initialize()
    {
        setupTable(false);

        ProjectStorage2 projectStorage = getProject().GetProjectStorage();

        //we need to have the latest query type and se
        this.reportContext.setQueryBased(this.view.isQueryBased());

        this.savedSortColumn = projectStorage.getInt(SORT_BY_COLUMN_KEY, CurrentRankColumns.DEFAULT_SORT_COLUMN);

        sortComparator = new RankColumnComparator(savedSortColumn, 3, CurrentRankColumns.COLUMN_IDS, CurrentRankColumns.COLUMN_SORT_ORDERS);
        ReportUtils.hideUnselectedColumn(sortComparator, view.getSelectedItems(), CurrentRankColumns.OPTIONAL_COLUMNS, 7);
        headerRenderer.SetComparator(sortComparator);
        ReportUtils.restoreColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);
    }

    public void saveColumnState()
    {
        ProjectStorage2 projectStorage = getProject().GetProjectStorage();
        int sortColumn = sortComparator.getSortColumn();
        if (sortColumn != savedSortColumn)
            projectStorage.putInt(SORT_BY_COLUMN_KEY, sortColumn);

        ReportUtils.saveColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);
    }

    @Override
    public int getPanelType()
    {
        return 0;
    }

    /**
     * Pushes mode, fixed query, fixed engine, data and result set into the model, then sorts each
     * group list in rankDataMap in place with the current comparator; it does not repaint, so
     * updateView has to follow.
     */
    public void refreshResults(SEResultSet rs)
    {
        tableModel.setQueryBased(view.isQueryBased()); //query based or SE based
        tableModel.setQuery(query);
        tableModel.setSearchEngineId(SEInputPanel.getDefault((Project) getReportPanel().getDocument()).getSelectedSEId());
        tableModel.setData(rankDataMap, rs);
        sortRankData();
    }

    @Override
    public void updateView()
    {
        super.updateView();

        treeTable.SetRootVisible(rankDataMap.size() != 0);
        treeTable.updateUI();
        if (treeTable.GetExpandColumnsStatus())
            treeTable.expandAllNodes();
        else
            treeTable.CollapseAllNodes();
        scrollToSelection();

        // A fresh MyTreeCellRenderer is installed after updateUI so that the tree keeps drawing
        // with this panel's labels.
        treeTable.getTree().setCellRenderer(new MyTreeCellRenderer());
        treeTable.repaint();
    }

    @Override
    public String getHelpTopic()
    {
        return null;
    }

    @Override
    public String getPanelName()
    {
        return "ExtendedCurrentRankOutputPanel";
    }

    @Override
    public AbstractResultSet getResultSet()
    {
        return null;
    }

    /**
     * Setting a new model makes JTable rebuild its columns by default, which would lose the
     * widths, so they are saved first and restored once the comparator is back on the header.
     */
    public void reloadModel()
    {
        ReportUtils.saveColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);

        treeTable.SetModel(tableModel);

        headerRenderer.SetComparator(sortComparator);
        ReportUtils.restoreColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);
    }

    @Override
    public void loadData()
    {
        //refresh the lists
        view.getFilterSelector().InitFilters(view.getFilterItems(), this);
        // Deferred to the event queue so the selector is reset only after InitFilters has finished
        // filling it.
        SwingUtilities.invokeLater (new Runnable()
        {
            public void run()
            {
                view.getFilterSelector().ResetSelectedItem();
            }
        });

        //get the start date and end date from the date picker
        int startDate = reportContext.getStartDateChooser().getDate().GetJulianDay();
        int endDate = reportContext.getEndDateChooser().getDate().GetJulianDay();
        Project project = getProject();

        int seID = SEInputPanel.getDefault((Project)getReportPanel().getDocument()).getSelectedSEId();
        if (!searchEngines.isValidId(seID))
        {
            if (isQueryBased()) //we're reporting on Query
            {
                clearResults();
                return;
            }
        }

        int queryId;
        Query query = KeywordInputPanel.getInstance((Project)getReportPanel().getDocument()).getSelectedQuery();
        queryId = query != null ? query.GetID() : -1;
        this.query = query;

        if (this.query == null && !isQueryBased())
        {
            clearResults();
            return;
        }

        selectedUrls = URLInputPanel.getInstance((Project)getReportPanel().getDocument()).getSelectedPages();

        // Must be loaded before applyData, because loadRankData stamps every key with its
        // competition data from these results.
        competitionResults = project.GetStorage().getCompetitions(true, this);

        // isDataReady is checked before the change type because a view without data needs a full
        // load whatever changed.
        if (!isDataReady())
        {
            //the view controller still does not have data
            applyData(seID, queryId, startDate, endDate, ENABLED);
            return;
        }

        ChangeType changeType = controller.getChangeType(controller.getCurrentView());
        if (changeType == null)
        {
            reloadIfChanged(seID, queryId, startDate, endDate);
            setSelectedKeys(queryId, seID);
            return;
        }

        if (needsFullReload(changeType))
        {
            applyData(seID, queryId, startDate, endDate, true);
        }
        else if (needsPartialReload(changeType))
        {
            applyData(seID, queryId, startDate, endDate, false);
        }
        setSelectedKeys(queryId, seID);

        controller.setChangeType(controller.getCurrentView(), null);
    }

    /**
     * In query mode the data is fetched for the chosen engine, and the result is keyed per query;
     * in engine mode it is fetched for the chosen query, keyed per engine. The project storage
     * replaces rankDataByStorage each time, and a null result leaves it null.
     */
    private void loadRankData(int seId, int queryId, int startDate, int endDate)
    {
        if (view.isQueryBased())
        {
            rankDataByStorage = ((Project)((CurrentRankColumns)getReportPanel()).getDocument()).GetRankData(this, seId, startDate, endDate, true);
        }
        else //Search engines based report
        {
            rankDataByStorage = ((Project)((CurrentRankColumns)getReportPanel()).getDocument()).GetRankData(this, queryId, startDate, endDate, false);
        }

        if (rankDataByStorage != null)
        {
            // Each key's updateTime is overwritten with the competition found for its
            // engine/keyword pair in competitionResults.
            for (Iterator it = rankDataByStorage.keySet().iterator(); it.hasNext();)
            {
                ProjectStorage.QueryDayKey qdKey = (ProjectStorage.QueryDayKey) it.next();
                qdKey.updateTime = competitionResults.GetCompetition(qdKey.seID, qdKey.keywordID);
            }
        }

        //Save filter, date range and date parameters to see if they changed the next time we load the report
        lastDataRange = createDataRange(controller.getCurrentView().getDataSettings());
        lastDataSelection = reportContext.getDataFilterSetting();
    }

    @Override
    public int getRowCount()
    {
        return 0;
    }

    @Override
    public JulianDay getStartDate()
    {
        return null;
    }

    @Override
    public JulianDay getEndDate()
    {
        return null;
    }

    private Project getProject()
    {
        return (Project) getReportPanel().getDocument();
    }

    /**
     * Builds the panel, table, renderers and listeners on the first call only and returns the same
     * panel afterwards.
     */
    public JPanel getPanel()
    {
        if (panel == null)
        {
            panel = new JPanel(new BorderLayout());
            setupTable(true);
            CustomScrollPane sp = new CustomScrollPane(treeTable);

            panel.add(sp, BorderLayout.CENTER);
        }

        return panel;
    }
    public JPanel getPanelComponent()
    {
        return panel;
    }

    /**
     * Returns preferred widths in the header's current column order, with one entry per column
     * shown now.
     */
    public int[] getColumnWidths()
    {
        JTableHeader header = this.treeTable.getTableHeader();
        int[] columnWidths = new int[header.getColumnModel().getColumnCount()];

        for (int i = 0; i < columnWidths.length; i++)
            columnWidths[i] = header.getColumnModel().getColumn(i).getPreferredWidth();

        return columnWidths;
    }

    /**
     * With the filter disabled, every loaded group is copied unchanged. With it enabled and the
     * current view being an extended view, each group passes the name test (SELECTED_RANKS) or the
     * per-URL test (ALL_RANKS) and then the user's selected Filter; groups left empty are dropped.
     * For any other current view, view 1 only gets its filter pane built, and rankDataMap stays
     * empty.
     */
    void filterRankData(ProgressFilter filter)
    {
        rankDataMap.clear();

        Project proj = getProject();
        if (!controller.isFilterEnabled())
        {
            if (rankDataByStorage != null)
                rankDataMap.putAll(rankDataByStorage);
        }
        else
        {
            if (controller.getCurrentView() instanceof ExtendedCurrentRankView)
            {
                Filter f = ((ExtendedCurrentRankView)controller.getCurrentView()).getSelectedFilter();
                ExtendedCurrentRankView v = (ExtendedCurrentRankView)controller.getCurrentView();
                ExtendedFilterPane ptr = v.getFilterPane();

                int selectMode = v.getSelectedCriteria();

                // rankDataMap has already been cleared above, so returning here leaves an empty
                // report.
                if (rankDataByStorage == null)
                    return;

                try
                {
                    for (Iterator iter = rankDataByStorage.keySet().iterator(); iter.hasNext();)
                    {
                        ProjectStorage.DayKeyUrl dkKey = (ProjectStorage.DayKeyUrl) iter.next();

                        if ((selectMode == SELECTED_RANKS))
                        {
                            if (!matchesFilter(dkKey, ptr))
                                continue;
                        }

                        ArrayList al = (ArrayList)rankDataByStorage.get(dkKey);
                        if (al == null)
                            continue;

                        //keep only the RankData objects that comply with the extended filter and with the filter selected by the user
                        ArrayList alFiltered = null;
                        if (selectMode == ALL_RANKS)
                        {
                            ArrayList list = filterList(al, ptr, controller.isFilterEnabled());
                            alFiltered = (ArrayList) ReportUtils.filterRankings(f, list, proj, false);
                        }
                        else
                            alFiltered = (ArrayList) ReportUtils.filterRankings(f, al, proj, false);

                        //if there're no ranks to be displayed for this query/se after filtering,
                        //don't add it to the map
                        if (alFiltered == null || alFiltered.size() == 0)
                            continue;

                        rankDataMap.put(dkKey, alFiltered);
                    }
                }
                catch (ConcurrentModificationException ex)
                {
                    AbstractApplication.log(Level.INFO, Messages.getString(resourceBundle, "unknown.exception"), ex);
                }
            }
            else
            {
                //build filter pane on fly
                ExtendedCurrentRankView v = (ExtendedCurrentRankView)controller.getView(1);
                if (v.isDataReady() && !v.isFilterPaneReady())
                    v.buildFilterPane();
            }
        }
    }

    public Object getRankDataMap()
    {
        return rankDataMap;
    }

    /**
     * The first call builds the table together with its renderers and listeners; later calls only
     * put a new model, built around the same rankDataMap, onto the existing table.
     */
    private void setupTable(boolean firstTable)
    {
        if (!firstTable)
        {
            tableModel = new CurrentRankTableModel(rankDataMap, view);
            treeTable.SetModel(tableModel);
            return;
        }

        tableModel = new CurrentRankTableModel(rankDataMap, view);
        treeTable = new ExtendedJTreeTable(tableModel);
        treeTable.getTableHeader().setReorderingAllowed(false);
        setupRenderers((Project)((CurrentRankColumns)getReportPanel()).getDocument(), view);
        setupListeners();

        //Expand the tree if last time was done
        {
            ProjectStorage storage = getProject().GetStorage();
            // Restores whether the tree was expanded last time, defaulting to expanded when
            // nothing has been stored.
            treeTable.SetExpandColumnsStatus(storage.getBoolean(EXPAND_COLLAPSE_KEY, true));
        }
    }

    private void setupRenderers(Project project, OutputView view)
    {
        // One CellRenderer serves both the String cells and the RankData cells.
        cellRenderer = new CellRenderer(view);
        treeTable.setDefaultRenderer(String.class, cellRenderer);
        treeTable.setDefaultRenderer(RankData.class, cellRenderer);
        JTableHeader header = treeTable.getTableHeader();
        headerRenderer = new HeaderRenderer(sortComparator, this.view, CurrentRankColumns.COLUMN_IDS, 0);
        header.setDefaultRenderer(headerRenderer);

        treeTable.getTree().setCellRenderer(new MyTreeCellRenderer());
    }

    private void setupListeners()
    {
        PopupMouseListener popupListener = new PopupMouseListener();
        treeTable.addMouseListener(popupListener);

        ProjectStorage storage = getProject().GetStorage();
        treeTable.SetExpandColumnsStatus(storage.getBoolean(EXPAND_COLLAPSE_KEY, true));

        treeTable.getTableHeader().addMouseListener(new ColumnHeaderListener(treeTable, headerRenderer, view));
    }

    private void setSelectedKeys(int queryId, int seId)
    {
        selectedQueryId = queryId;
        selectedEngineId = seId;
    }

    /**
     * True only after resetView, which sets both ids to -1.
     */
    private boolean hasNoSelection()
    {
        return selectedQueryId == -1 && selectedEngineId == -1;
    }

    /**
     * Reloads when the selection was reset, when the date range from the view's data settings
     * differs from the last load, or when the data filter setting differs and ReportContext
     * reports that it needs a reload. A null current value never counts as a change. Each changed
     * value becomes the new baseline, and applyData runs either way.
     */
    private void reloadIfChanged(int seId, int queryId, int startDate, int endDate)
    {
        boolean requiresReload = hasNoSelection();

        DataRange currentRange = createDataRange(controller.getCurrentView().getDataSettings());
        DataFilterSetting currentFilterSetting = reportContext.getDataFilterSetting();

        if (currentFilterSetting != null && !currentFilterSetting.equals(lastDataSelection))
        {
            lastDataSelection = currentFilterSetting;
            requiresReload |= ReportContext.isReloadRequired(controller, currentFilterSetting);
        }
        if (currentRange != null && !currentRange.equals(lastDataRange))
        {
            lastDataRange = currentRange;
            requiresReload = true;
        }

        applyData(seId, queryId, startDate, endDate, requiresReload);
    }

    //if something from the above changed
    private boolean needsFullReload(ChangeType changeType)
    {
        boolean changedQuery = true;
        if (changeType.contains(ChangeType.QUERY) && isQueryBased())
            changedQuery = true;

        boolean changedEngine = false;
        if (changeType.contains(ChangeType.SEARCH_ENGINE) && isQueryBased())
            changedEngine = true;

        // Any of the structural changes listed here leads loadData to fetch everything again
        // through applyData with requiresReload true.
        return changeType.contains(ChangeType.PROJECT) ||
                changeType.contains(ChangeType.FILTER) ||
                changeType.contains(ChangeType.DATE_RANGE) ||
                changeType.contains(ChangeType.MEASURES) ||
                changedQuery ||
                changeType.contains(ChangeType.URLS) ||
                changedEngine ||
                changeType.contains(ChangeType.COMPETITORS) ||
                changeType.contains(ChangeType.RESULT_SETS) ||
                changeType.contains(ChangeType.SETTINGS);
    }

    //if something from the above changed
    private boolean needsPartialReload(ChangeType changeType)
    {
        boolean changedQuery = true;
        if (changeType.contains(ChangeType.QUERY) && isQueryBased())
            changedQuery = false;

        boolean changedEngine = false;
        if (changeType.contains(ChangeType.SEARCH_ENGINE) && isQueryBased())
            changedEngine = true;

        // Display-only changes such as visible items, URL colour or display strings, or filter
        // state are meant to be handled by refiltering and repainting the data already loaded.
        return changeType.contains(ChangeType.VISIBLE_ITEMS) ||
                changeType.contains(ChangeType.URL_DISPLAY) ||
                changeType.contains(ChangeType.FILTER_STATE) ||
                !changedQuery ||
                !changedEngine;
    }

    /**
     * Reloads when asked, then refilters, marks each RankData as selected when its URL is in the
     * selected URL list, and refreshes URL colour and display strings when this is a URL_DISPLAY
     * change without a reload. It then rebuilds the model and schedules updateView on the event
     * thread.
     */
    private void applyData(int seId, int queryId, int startDate, int endDate, boolean requiresReload)
    {
        if (requiresReload)
        {
            loadRankData(seId, queryId, startDate, endDate);
        }

        filterRankData(this);

        if (this.rankDataMap != null)
        {
            // With no selected URLs, every rank is marked unselected, which stops
            // MyTreeCellRenderer from drawing any of them in bold.
            boolean hasUrls = selectedUrls != null && selectedUrls.size() != 0;
            ChangeType changeType = controller.getChangeType(controller.getCurrentView());

            Project project = getProject();
            for (Iterator k = rankDataMap.values().iterator(); k.hasNext();)
            {
                ArrayList listResult = (ArrayList) k.next();
                if (listResult == null)
                    continue;

                for (Iterator iter = listResult.iterator(); iter.hasNext();)
                {
                    RankData rankData = (RankData) iter.next();
                    if (hasUrls)
                    {
                        boolean selected = project.IsURLInSelectedList(rankData.GetURLID(), selectedUrls, rankData.GetMatchedPages(), this);
                        rankData.SetSelected(selected);
                    }
                    else
                    {
                        rankData.SetSelected(false);
                    }

                    if (!requiresReload && changeType != null)
                    {
                        if (changeType.contains(ChangeType.URL_DISPLAY))
                        {
                            String url = rankData.GetURL();
                            rankData.SetURLColor(project.GetURLColor(url, rankData.GetMatchedPages(), this));
                            rankData.SetDisplayString(project.GetURLDisplayString(url, rankData.GetMatchedPages(), this));
                        }
                    }
                }
            }
        }
        refreshResults(Application.GetStorage().getSEResultSet(this));

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                updateView();
            }
        });
    }

    /**
     * In query mode it looks for the chosen query's name, in engine mode for the chosen engine's
     * name. When there is no name or no matching visible row, it selects row 0 instead.
     */
    private void scrollToSelection()
    {
        String searchStr = null;

        if (view.isQueryBased()) //Query based
        {
            Query query = KeywordInputPanel.getInstance((Project)getReportPanel().getDocument()).getSelectedQuery();
            if (query != null)
            {
                searchStr = query.GetName();
            }
        }
        else  //SE based
        {
            int ID = SEInputPanel.getDefault((Project)getReportPanel().getDocument()).getSelectedSEId();
            if (searchEngines.isValidId(ID))
            {
                searchStr = searchEngines.getName(ID);
            }
        }

        if (searchStr == null)
        {
            selectFirstRow();
            return;
        }

        int row = findRowForName(searchStr);

        if (row == -1)
        {
            selectFirstRow();
        }
        else
        {
            Rectangle rect = treeTable.getCellRect(row, 0, true);
            if (rect != null)
            {
                treeTable.scrollRectToVisible(rect);
                treeTable.setRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Only rows the JTree shows now are checked, so a group under a collapsed parent is not found.
     * Node ids are turned back into names (query names or engine names) and compared exactly, and
     * the first match wins.
     */
    private int findRowForName(String searchStr)
    {
        JTree tree = treeTable.getTree();
        int row = -1;

        ProjectStorage storage = getProject().GetStorage();

        for (int i = 0, rows = tree.getRowCount(); i < rows; i++)
        {
                Object compo = tree.getPathForRow(i).getLastPathComponent();
                if (compo == null)
                    continue;

                if (compo instanceof CurrentRankTableModel.RankTreeNode)
                {
                    CurrentRankTableModel.RankTreeNode node = (CurrentRankTableModel.RankTreeNode)compo;
                    String content = null;
                    //it could occur the requested table cell does not have a name
                    if (view.isQueryBased()) //query
                    {
                        Query query = storage.findQueryById(node.id);
                        if (query != null)
                            content = query.GetName();
                    }
                    else
                    {
                        if (searchEngines.isValidId(node.id))
                            content = searchEngines.getName(node.id);
                    }


                    if (searchStr.equals(content))
                    {
                        row = i;
                        break;
                    }
                }
        }

        return row;
    }

    private void selectFirstRow()
    {
        if (treeTable.getRowCount() > 0)
            treeTable.setRowSelectionInterval(0, 0);
    }

    /**
     * When filtering is off, the same list comes back. A null input gives a new empty list. URLs
     * are lower-cased before they are matched against the extended filter pane.
     */
    private static ArrayList filterList(ArrayList input, ExtendedFilterPane filterPane, boolean filtered)
    {
        if (!filtered)
            return input;

        ArrayList output = new ArrayList();
        if (input == null)
            return output;

        for (Iterator it = input.iterator(); it.hasNext();)
        {
            RankData rankData = (RankData) it.next();
            if (ReportUtils.matchesExtendedFilter(filterPane, rankData.GetURL().toLowerCase()))
                output.add(rankData);
        }
        return output;
    }

    /**
     * The top-date entry appears only when the clicked rank has a date other than -1. A new
     * TopDateAction is made for each menu because it carries that date, while the open, add and
     * copy actions are shared instances.
     */
    private JPopupMenu createPopupMenu(Integer date)
    {
        JPopupMenu popup = new JPopupMenu();

        popup.add(getOpenUrlAction());
        popup.add(getAddUrlAction());
        popup.add(getCopyLinkAction());

        if ((date != null) && (date.intValue() != -1))
        {
            topDateAction = new TopDateAction(date, reportContext);
            popup.addSeparator();
            popup.add(topDateAction);
        }

        JMenu getPageRank = new JMenu(Messages.getString(resourceBundle, "get.page.rank1"));
        AbstractUserInterface.applyMenuMargin(getPageRank);
        popup.add(getPageRank);
        getPageRank.add(getPageRankAllAction());
        getPageRank.add(getPageRankSelectedAction());

        return popup;
    }

    private Action getCopyLinkAction()
    {
        if (copyLinkAction == null)
            copyLinkAction = new ECRCopyLinkAction();

        return copyLinkAction;
    }

    private Action getAddUrlAction()
    {
        if (addUrlAction == null)
            addUrlAction = new AddURLAction();

        return addUrlAction;
    }

    private Action getOpenUrlAction()
    {
        if (openUrlAction == null)
            openUrlAction = new OpenURLAction();

        return openUrlAction;
    }

    /**
     * Sorts every group's list in place with the comparator, so later passes over rankDataMap see
     * the rows in the displayed order.
     */
    private void sortRankData()
    {
        if (rankDataMap == null)
            return;

        //iterate on each query and sort its list
        for (Iterator iter = rankDataMap.values().iterator(); iter.hasNext();)
        {
            ArrayList listByQuery = (ArrayList) iter.next();

            if (listByQuery == null)
                continue;

            Collections.sort(listByQuery, this.sortComparator);
        }
    }

    private void addExpandCollapseItems(final JPopupMenu popupMenu)
    {
        if (this.expandAllAction == null)
            this.expandAllAction = new ExpandAllAction();

        popupMenu.add(expandAllAction);

        if (collapseAllAction == null)
            collapseAllAction = new CollapseAllAction();

        popupMenu.add(collapseAllAction);
    }

    /**
     * In query mode the group's query name is matched; in engine mode the engine's internal name,
     * not its display name.
     */
    private boolean matchesFilter(ProjectStorage.DayKeyUrl currentQDKey, ExtendedFilterPane filterPane)
    {
        //if the current key matches the filter selected from the dropdown list
        //in the keyword/services column
        String name = null;

        Project project = getProject();
        if (view.isQueryBased()) //Query based
        {
            Query query = project.GetStorage().findQueryById(currentQDKey.keywordID);
            name = query.GetName();
        }
        else //SE based
        {
            name = searchEngines.getInternalName(currentQDKey.seID);
        }

        return ReportUtils.matchesExtendedFilter(filterPane, name);
    }

    /**
     * Empties both maps and refreshes with no result set. updateView runs straight away here,
     * whereas applyData defers it to the event queue.
     */
    private void clearResults()
    {
        if (rankDataByStorage != null)
            rankDataByStorage.clear();

        if (rankDataMap != null)
            rankDataMap.clear();

        //trigger building and refreshing
        filterRankData(null);
        refreshResults((SEResultSet)null);
        updateView();
    }

    private Action getPageRankSelectedAction()
    {
        if (pageRankSelectedAction == null)
        {
            pageRankSelectedAction = new GetPageRankAction(false);
        }

        return pageRankSelectedAction;
    }

    private Action getPageRankAllAction()
    {
        if (pageRankAllAction == null)
        {
            pageRankAllAction = new GetPageRankAction(true);
        }

        return pageRankAllAction;
    }

    /**
     * The -1 ids make the next loadData that takes the reloadIfChanged path fetch data again.
     */
    public void resetView()
    {
        reportContext.setQueryBased(view.isQueryBased());
        setSelectedKeys(-1, -1);

        attachToController();
        view.refreshView();
    }

    @Override
    public void onClose()
    {
    }

    private class GetPageRankAction extends AbstractAction
    {
        private boolean mAll;
        public GetPageRankAction(boolean getRanksForAllPages)
        {
            mAll=getRanksForAllPages;

            if (!mAll)
                putValue(NAME, Messages.getString(resourceBundle, "get.page.rank.selected"));
            else
                putValue(NAME, Messages.getString(resourceBundle, "get.page.rank.all"));
        }

        /**
         * In all-pages mode every URL in every group of rankDataMap is collected, duplicates
         * included. Otherwise only the column-0 value of the selected row is taken, and it must be
         * a String for the cast to succeed.
         */
        public void actionPerformed(ActionEvent ae)
        {
            ArrayList<String> selectedRows = new ArrayList<String>();

            if (mAll)
            {
                Collection cr = rankDataMap.values();
                for (Iterator iterator = cr.iterator(); iterator.hasNext();)
                {
                    ArrayList<RankData> rankDatas = (ArrayList<RankData>) iterator.next();
                    for (Iterator iterator1 = rankDatas.iterator(); iterator1.hasNext();)
                    {
                        RankData rankData = (RankData) iterator1.next();
                        selectedRows.add( rankData.GetURL());
                    }
                }
            }
            else
            {
                selectedRows.add((String) treeTable.getModel().getValueAt(treeTable.getSelectedRow(), 0));
            }

            getProject().StartUpdatePageRankFromThread(8, selectedRows);
        }
    }

    private class ECRCopyLinkAction extends CopyLinkAction
    {
        @Override
        protected String RetrieveLink()
        {
            int row = treeTable.getSelectedRow();
            int column = treeTable.convertColumnIndexToModel(0);
            Object value = treeTable.getModel().getValueAt(row, column);

            String link = null;
            if (value instanceof RankData)
                link = ((RankData)value).GetURL();
            else if (value instanceof String)
                link = value.toString();

            return link;
        }
    }

    /**
     * Draws tree cells with one reused label: the root shows the fixed query or engine, group
     * nodes show a name with a count, and rank leaves show the URL in its own colour.
     */
    class MyTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private JLabel mLabelComponent;
        private final JLabel kDefaultLabel = new JLabel();
        private final Color kSelectionColor = new JTextField().getSelectedTextColor();

        public MyTreeCellRenderer()
        {
            mLabelComponent = new JLabel();
            mLabelComponent.setIcon(null);
        }

        //Returns the component used for drawing the cell.
        @Override
        public java.awt.Component getTreeCellRendererComponent(JTree tree,
                                      Object value,
                                      boolean sel,
                                      boolean expanded,
                                      boolean leaf,
                                      int row,
                                      boolean hasFocus)
        {

            // In engine mode RankTreeNode values skip the square decoration, and in query mode
            // DefaultMutableTreeNode values skip it. Decorated cells are rendered unselected
            // first, and the selection state is passed to CellDecorator instead.
            if (Application.ShowSquare()
                    && (!(value instanceof CurrentRankTableModel.RankTreeNode) || view.isQueryBased())
                    && (!view.isQueryBased() || !(value instanceof DefaultMutableTreeNode)))
            {
                Component component = GetTreeCellRendererComponent(tree, value, false, expanded, leaf, row, hasFocus);
                return CellDecorator.decorate(component, sel, 0, 0, component.getForeground(), true);
            }
            else
                return GetTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }

        public java.awt.Component GetTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                             boolean leaf, int row, boolean hasFocus)
        {
            // The default renderer still updates its own state, but the component returned is
            // mLabelComponent. Font, text and icon are reset because the same label is reused for
            // every cell.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            mLabelComponent.setFont(ChangePanel.kPlainFont);
            mLabelComponent.setText(null);
            mLabelComponent.setIcon(null);

            String content = null;
            Color color = Color.BLACK;

            // The root shows whichever side is fixed for the report: the chosen query and its
            // colour in engine mode, or the chosen engine's name and icon in query mode.
            if (value instanceof DefaultMutableTreeNode)
            {
                if (!tableModel.hasData())
                    return mLabelComponent;

                if (!view.isQueryBased()) //SE based
                {
                    if (tableModel.getQuery() != null)
                    {
                        Query query = tableModel.getQuery();
                        if (query != null)
                        {
                            content = query.GetName();
                            color = query.GetColor();
                        }
                    }
                }
                else //query based
                {
                    SearchEngineRegistry registry = searchEngines;
                    if (registry.isValidId(tableModel.getSearchEngineId()))
                    {
                        content = registry.getName(tableModel.getSearchEngineId());

                        String seInternalName = registry.getInternalName(tableModel.getSearchEngineId());
                        ISearchEngine se = registry.getSearchEngine(registry.getInternalName(tableModel.getSearchEngineId()));
                        mLabelComponent.setIcon(se.GetImage(seInternalName));
                    }
                }

                if (!sel && color != null)
                    mLabelComponent.setForeground(color);
                else
                    SetSelectColor(tree);

                mLabelComponent.setText(content);
            }
            else if (value instanceof CurrentRankTableModel.RankTreeNode)
            {
                CurrentRankTableModel.RankTreeNode node = (CurrentRankTableModel.RankTreeNode)value;

                if (view.isQueryBased())
                {
                    Query query = node.query;
                    if (query != null)
                    {
                        content = query.GetName();
                        long count = node.count;
                        // A positive count is added after the name, so a query with count 1234
                        // appears as its name followed by " (" plus the formatted count plus ")";
                        // a count of 0 shows the name alone.
                        if (count > 0)
                        {
                            String countStr = ReportUtils.formatLongNumber(count, null);
                            content += " (" + countStr + ")";
                        }
                        color = query.GetColor();
                    }
                }
                else //SE
                {
                    int serviceIndex = node.id;
                    if (searchEngines.isValidId(serviceIndex))
                    {
                        String se = searchEngines.getInternalName(serviceIndex);
                        ISearchEngine searchEngine = searchEngines.getSearchEngine(searchEngines.getInternalName(serviceIndex));
                        content = searchEngine.GetDisplayName(se);
                        long count = node.count;
                        if (count > 0)
                        {
                            String countStr = ReportUtils.formatLongNumber(count, null);
                            content += " (" + countStr + ")";
                        }
                        mLabelComponent.setIcon(searchEngine.GetImage(se));
                    }
                }

                // A group without a usable name gets the separate blank label, so the shared label
                // keeps its state.
                if (content == null || content.trim().length() == 0 )
                    return kDefaultLabel;

                mLabelComponent.setText(content.trim());
                if (!sel && color != null)
                    mLabelComponent.setForeground(color);
                else
                    SetSelectColor(tree);
            }
            else if (value instanceof RankData)
            {
                if (((RankData)value).GetURL() == null)
                    return mLabelComponent;

                // An unselected rank with no URL colour returns the label before its text is set,
                // so it shows no URL.
                if (!sel)
                {
                    Color urlColor = ((RankData)value).GetURLColor();
                    if (urlColor == null)
                        return mLabelComponent;

                    mLabelComponent.setForeground(urlColor);
                }
                else
                    SetSelectColor(tree);

                // Bold marks ranks whose URL applyData found in the selected URL list.
                if (((RankData)value).IsSelected())
                    mLabelComponent.setFont(ChangePanel.kBoldFont);
                mLabelComponent.setText(UrlUtils.toDisplayText(((RankData)value).GetDisplayString()));
            }

            return mLabelComponent;
        }
        /**
         * Selected cells show the text-selection colour on the tree's own background instead of a
         * filled highlight.
         */
        private void SetSelectColor(JTree tree)
        {
            mLabelComponent.setForeground(kSelectionColor);
            setBackgroundSelectionColor(tree.getBackground());
        }
    }

    private class ColumnHeaderListener extends HeaderClickHandler
    {
        public ColumnHeaderListener(JTable table, HeaderRenderer renderer, OutputView view)
        {
            super(table, renderer, view);
        }

        @Override
        public void saveColumnWidths()
        {
            // Header width changes are copied into the shared UserInterface.counters array in the
            // current column order.
            UserInterface.counters = ExtendedCurrentRankOutputPanel.this.getColumnWidths();
        }

        @Override
        public void onResetRequested()
        {
            ExtendedCurrentRankOutputPanel.this.refreshResults((SEResultSet)null);
            ExtendedCurrentRankOutputPanel.this.updateView();
        }
    }

    private class PopupMouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // A double press opens the selected URL. Any other press, and every release, goes to
            // showPopup, because Swing reports the popup trigger on press on some platforms and on
            // release on others.
            if (e.getClickCount() > 1)
            {
                getOpenUrlAction().actionPerformed(null);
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
            if (e.isPopupTrigger())
            {
                int row = treeTable.rowAtPoint(e.getPoint());
                // Column 1 is null on grouping rows and holds rank data on URL rows, which is what
                // tells the two menu kinds apart.
                Object val = treeTable.getModel().getValueAt(row, 1);
                if (val == null)
                {
                    //a group row of the tree
                    TreePath selpath = treeTable.getTree().getPathForRow(row);
                    if (selpath == null)
                        return;

                    // A path of length 2 is a query or engine group directly under the root, and
                    // it also gets the chart jump; length 1 is the root itself.
                    if (selpath.getPath().length == 2)
                    {
                        JPopupMenu popup = new JPopupMenu();
                        addExpandCollapseItems(popup);

                        popup.addSeparator();
                        popup.add(new GotoChartAction(selpath));

                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                    else if (selpath.getPath().length == 1)
                    {
                        JPopupMenu popup = new JPopupMenu();
                        addExpandCollapseItems(popup);

                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                    treeTable.changeSelection(row, 0, false, false);
                }
                else
                {
                    //a row with rank data
                    treeTable.changeSelection(row, 0, false, false);

                    // get the date from the RankData object of the first column whose type is neither 6 nor 5
                    int min = -1;
                    int max = treeTable.getModel().getColumnCount();

                    int p = 0;
                    // Column i matches view.getSelectedItems()[i-1]. For example, with selected
                    // items {6, 2, ...}, column 1 (type 6) is skipped and column 2 becomes min.
                    // The date then comes from the RankData in that column.
                    for (int i = 1; (i < max) && (min == -1); i++, p++)
                    {
                        int sequence = view.getSelectedItems()[p];
                        if ((sequence == 6) || (sequence == 5))
                            continue;

                        min=i;
                    }

                    Integer date = ((RankData) treeTable.getModel().getValueAt(row, min)).GetBestDate();
                    JPopupMenu popup = createPopupMenu(date);
                    popup.addSeparator();
                    addExpandCollapseItems(popup);

                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }

    private class OpenURLAction extends AbstractAction
    {
        public OpenURLAction()
        {
            putValue(NAME, Messages.getString(resourceBundle, "open.menu"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Row 0 is ignored, so the root row never opens anything.
            if (treeTable.getSelectedRow() == 0)
                 return;

            ProjectStorage storage = getProject().GetStorage();
            Object obj = treeTable.getModel().getValueAt(treeTable.getSelectedRow(), 0);

            Query query = null;

            if (obj instanceof String)
            {
                String str = (String) obj;

                Object compo = treeTable.getTree().getSelectionPath().getLastPathComponent();
                // Unless direct links are on, a group row opens the search engine's result page
                // for its query. In query mode the node gives the query and selectedEngineId gives
                // the engine; in engine mode the node gives the engine and selectedQueryId gives
                // the query.
                if (!DisplayUtil.useDirectLinks() && ((compo != null) && (compo instanceof CurrentRankTableModel.RankTreeNode)))
                {
                    if (view.isQueryBased()) //query based
                    {
                        query = storage.findQueryById(((CurrentRankTableModel.RankTreeNode)compo).id);
                        if (query == null)
                            return;

                        if (searchEngines.isValidId(selectedEngineId))
                        {
                            CurrentRankOutputPanel.openPageInBrowser(selectedEngineId, 1, query);
                        }
                    }
                    else //se based
                    {
                        query = storage.findQueryById(selectedQueryId);
                        if (query == null)
                            return;

                        CurrentRankOutputPanel.openPageInBrowser(((CurrentRankTableModel.RankTreeNode)compo).id, 1, query);
                    }
                }
                else
                {
                    // Each run of whitespace becomes one %20, so "a  b" opens as "a%20b".
                    Application.GetBrowserOpener().openURL(str.replaceAll("\\s+", "%20"));
                }
            }
        }
    }

    private class GotoChartAction extends AbstractAction
    {
        private String mSE;
        private String mQuery;

        /**
         * The names are captured when the menu is built, from path component 1, which is the group
         * node that was clicked, so the action still works after the selection changes.
         */
        public GotoChartAction(TreePath treePath)
        {
            if (!view.isQueryBased()) //SE based
            {
                CurrentRankTableModel.RankTreeNode node = (CurrentRankTableModel.RankTreeNode)treePath.getPathComponent(1);
                mSE = searchEngines.getInternalName(node.id);
                mQuery = tableModel.getQuery().GetName();
            }
            else //Query based
            {
                CurrentRankTableModel.RankTreeNode node = (CurrentRankTableModel.RankTreeNode)treePath.getPathComponent(1);
                ProjectStorage storage = getProject().GetStorage();
                mQuery = storage.findQueryById(node.id).GetName();
                mSE = searchEngines.getInternalName(tableModel.getSearchEngineId());
            }

            putValue(NAME, Messages.getString(resourceBundle, "goto.chart"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Switches to tab 2 first, then sets the matching input panel so that tab opens on the
            // same engine or query.
            controller.showTab(2);

            if (!view.isQueryBased()) //SE based
            {
                InputPanelParams params = new InputPanelParams(-3);
                params.setValue(Integer.toString(mSE.hashCode()), false);
                SEInputPanel.getDefault((Project)getReportPanel().getDocument()).setInput(params);
            }
            else //Query based
            {
                InputPanelParams params = new InputPanelParams(-2);
                params.setValue(mQuery, false);
                KeywordInputPanel.getInstance((Project)getReportPanel().getDocument()).selectQueryFromData(params);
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
                // Reads through the table view rather than the model, and expects a String in
                // column 0 of the selected row.
                int selectedRow = treeTable.getSelectedRow();
                String url = (String) treeTable.getValueAt(selectedRow, 0);
                return url;
        }
    }

    private static class ExtendedJTreeTable extends JTreeTable
    {
        private boolean mExpandColumnsStatus;

        public ExtendedJTreeTable ()
        {
        }

        /**
         * Wraps the model in an adapter around the existing tree, so the tree renderer and the
         * table rows keep reading the same model.
         */
        public void SetModel(final TreeTableModel treeTableModel)
        {
            super.setModel( new TreeTableModelAdapter(treeTableModel, tree));
            setModel(treeTableModel);
        }

        public ExtendedJTreeTable(TreeTableModel treeTableModel)
        {
            // The tree is created here, after the superclass constructor has been given a null
            // renderer, so that this subclass's row-colouring renderer is the one installed.
            super(treeTableModel, null);

            // Create the tree. It will be used as a renderer.
            tree = new ExtendedTreeTableCellRenderer(treeTableModel);
            super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

            // Force the JTable and JTree to share their row selection models.
            JTreeTable.ListToTreeSelectionModelWrapper selectionWrapper = new JTreeTable.ListToTreeSelectionModelWrapper();
            tree.setSelectionModel(selectionWrapper);
            tree.setRootVisible(true);
            tree.setShowsRootHandles(false);
            setSelectionModel(selectionWrapper.getListSelectionModel());

            // Install the tree editor renderer and editor.
            setDefaultRenderer(TreeTableModel.class, tree);
            setDefaultEditor(TreeTableModel.class, new JTreeTable.TreeTableCellEditor());

            // No grid.
            setShowGrid(false);

            // No intercell spacing
            setIntercellSpacing(new Dimension(0, 0));

            //single selection
            setSelectionMode(0);

            // And update the height of the trees row to match that of
            // the table.
            if (tree.getRowHeight() < 1)
            {
                // Used only when the tree reports no positive row height of its own.
                setRowHeight(18);
            }

            getTableHeader().addMouseListener(new JTreeTable.HeaderMouseListener());
        }

        /**
         * Only stores the flag; updateView reads it to choose between expanding and collapsing,
         * and CollapseAllNodes clears it.
         */
        public void SetExpandColumnsStatus(boolean expand)
        {
            mExpandColumnsStatus = expand;
        }
        public boolean GetExpandColumnsStatus()
        {
            return mExpandColumnsStatus;
        }

        public void SetRootVisible(boolean visible)
        {
            tree.setRootVisible(visible);
        }

        /**
         * Row 0 stays open while the rows from 1 upward are collapsed one after another.
         * Collapsing a row hides its children, so the next index lands on the next sibling: with
         * the root at 0 and A at 1 holding three leaves, collapsing A moves sibling B up to row 2.
         */
        @Override
        public void CollapseAllNodes()
        {
            SetExpandColumnsStatus(false);
            int row = 1;
            TreePath selectedPath = tree.getSelectionPath();

            try
            {
                while (row < tree.getRowCount())
                    tree.collapseRow(row++);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                AbstractApplication.log(Level.FINE, "Cannot collapse tree!", e);
            }

            // The selection made before collapsing is put back, even if its row is now hidden.
            tree.setSelectionPath(selectedPath);
        }

        private class ExtendedTreeTableCellRenderer extends TreeTableCellRenderer
        {
            public ExtendedTreeTableCellRenderer(TreeModel treeModel)
            {
                super(treeModel, null);
            }
            /**
             * Selected rows use the table's selection background and other rows the alternating
             * ReportUtils colour. visibleRow is stored so the tree paints the row the table asked
             * for.
             */
            @Override
            public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column)
            {
                if (isSelected)
                    setBackground(table.getSelectionBackground());
                else
                    setBackground(ReportUtils.rowColor(row));

                visibleRow = row;
                return this;
            }
        }
    }

    private class CollapseAllAction extends AbstractAction
    {
        public CollapseAllAction()
        {
            putValue(NAME, Messages.getString(Application.GetResourceBundle(), "collapse"));
        }
        public void actionPerformed(ActionEvent ae)
        {
            if (treeTable == null)
                return;

            // The path is kept so the same node, now at a different row, can be selected again
            // after collapsing.
            TreePath selectedPath = treeTable.getTree().getSelectionPath();

            treeTable.CollapseAllNodes();

            int row = treeTable.getTree().getRowForPath(selectedPath);
            treeTable.getSelectionModel().setSelectionInterval(row, row);

            treeTable.repaint();
        }
    }

    private class ExpandAllAction extends AbstractAction
    {
        public ExpandAllAction()
        {
            putValue(NAME, Messages.getString(Application.GetResourceBundle(), "expand"));
        }
        public void actionPerformed(ActionEvent ae)
        {
            if (treeTable == null)
                return;

            // The flag is set first so later calls to updateView keep the tree expanded.
            treeTable.SetExpandColumnsStatus(true);

            TreePath selectedPath = treeTable.getTree().getSelectionPath();

            treeTable.expandAllNodes();

            int row = treeTable.getTree().getRowForPath(selectedPath);
            treeTable.getSelectionModel().setSelectionInterval(row, row);

            treeTable.repaint();
        }
    }
}
