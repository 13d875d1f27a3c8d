/*
 * Shows keyword rank rows for the selected search engine and pages over a date range, in a Swing
 * table with a summary table below it. showResults decides how much work a call needs. On the
 * first call it loads rank data. Later calls either compare the current inputs with snapshots of
 * the last ones (reloadIfChanged) or act on the change info pending for the active view: a full
 * reload, a rebuild of the rows, or nothing. loadRankData reads rankData from the project,
 * populateRows filters and sorts it into rankRows, and updateRowDetails marks selected keys. The
 * table model then receives a copy of rankRows on the event thread. getMainPanel must run before
 * initialize, which must run before showResults, because each builds what the next one uses.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.reports.ColumnSortListener;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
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
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.IntHashSet;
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

/**
 * Output panel whose rows come from the project's keyword rank data and whose layout (sort column,
 * column widths) is stored in the project's preferences.
 */
public class KeywordRankOutputPanel extends CompletableOutputPanel
{
    private KeywordRankReport report;
    private DateRangePanel dateRangePanel;

    private CellRenderer cellRenderer;
    private HeaderRenderer headerRenderer;
    /**
     * Rows actually shown: the subset of rankData that passes the category and filter, sorted by
     * comparator; the table models receive copies of it.
     */
    private Vector rankRows;
    /**
     * Raw rank data as last read from the project; rebuilding the rows reuses it without touching
     * the database.
     */
    private ArrayList rankData;
    /**
     * Category seen by the last reloadIfChanged; showResults does not record it, so the first
     * later call with a non-null view category rebuilds the rows once.
     */
    private QueryCategory category;
    /**
     * Multi-date mode as last seen; a change forces the rows to be rebuilt.
     */
    private boolean filterEnabled;
    private ReportTableModel tableModel;
    private KeywordRankComparator comparator;
    private ResourceBundle rb = Application.getResourceBundle();
    private KeywordRankView view;
    private JPanel mainPanel;
    private JTable URLTable;
    private ReportSummaryTable summaryTable;
    private Action openUrlAction, openPosition;
    private JPopupMenu popup;
    private TopDateAction topDateAction;
    /**
     * Sort column read from preferences by createSorter; saveLayout writes the preference only
     * when the comparator's state differs from it.
     */
    private int sortBy;
    private Action onCopyLink;

    public static final String SORT_COLUMN_KEY = "QueryRank.SortByColumn";
    public static final String WIDTH_KEY = "QueryRank.ColumnWidth";


    /**
     * ReportTableModel returns the whole RankData for any column, so both constants reach the same
     * row object.
     */
    private static final int URL_COLUMN = 0;
    private static final int QUERY_COLUMN = 1;

    /**
     * Snapshots taken when data is loaded; reloadIfChanged compares against them to tell whether
     * the database must be read again.
     */
    private TypedValues lastDataSource = null;
    private int lastViewId = -1;
    private InputValues lastSelection = null;

    /**
     * Casts input to KeywordRankReport and this panel to ReportInputChangedListener, so either
     * cast fails if the objects are of another type. No Swing components are built here;
     * getMainPanel does that lazily.
     */
    public KeywordRankOutputPanel(AbstractSettingsPanel input, DateRangePanel dateRangePanel, KeywordRankView view)
    {
        super(input);
        report = (KeywordRankReport) input;
        this.dateRangePanel = dateRangePanel;
        this.dateRangePanel.addListener((ReportInputChangedListener) this);
        rankRows = new Vector();
        rankData = new ArrayList();
        this.view = view;
    }

    public void attachToReport()
    {
        report.addAction(this);
    }

    public JPanel getMainPanel()
    {
        // URLTable and summaryTable exist only after this first call; initialize and every table
        // update depend on them, and getPanel returns null before it.
        if (mainPanel == null)
        {
            mainPanel = new JPanel(new BorderLayout());
            URLTable = new JTable();
            AbstractUserInterface.setupTable(URLTable);
            URLTable.getTableHeader().setReorderingAllowed(false);
            CustomScrollPane scroller = new CustomScrollPane(URLTable);
            mainPanel.add(scroller, BorderLayout.CENTER);
            summaryTable = new ReportSummaryTable();
            mainPanel.add(summaryTable, BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    public JPanel getPanel()
    {
        return mainPanel;
    }

    @Override
    public String getQuery()
    {
        return null;
    }

    @Override
    public String getLogName()
    {
        return "KeywordRankOutputPanel";
    }

    @Override
    public AbstractResultSet getResultSet()
    {
        return null;
    }

    /**
     * Synchronized, so two result requests cannot interleave their changes to rankRows and the
     * snapshots.
     */
    @Override
    public synchronized void showResults()
    {
        view.applyPendingSettings();
        view.getFilterCombo().InitFilters(view.hasEndDate(), this);

        // Queued to the event thread, so the reset runs after this call has returned.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                view.getFilterCombo().ResetSelectedItem();
            }
        });

        // Stops with an empty table when the selected engine id is not registered as a sub-engine,
        // or when no pages are selected.
        int selectedSEId = SEInputPanel.getInstance((Project) getInput().getProject()).getSelectedSEID();
        if (!SearchEngineRegistry.getInstance().hasSubEngineId(selectedSEId))
        {
            clearRows();
            return;
        }

        AbstractList selectedPages = URLInputPanel.getInstance((Project) getInput().getProject()).getSelectedPages();
        if (selectedPages == null || selectedPages.size() == 0)
        {
            clearRows();
            return;
        }

        int rawBegin = dateRangePanel.getSelectedDate().getJulianDay().GetJulianDay();
        int rawEnd = dateRangePanel.getCompareDate().getJulianDay().GetJulianDay();

        // First run: record the mode and the filter id as baselines for reloadIfChanged, then do a
        // full load.
        if (!isCompleted())
        {
            filterEnabled = report.isMultiDateMode();
            lastViewId = view.getSelectedFilterId();
            loadRankData(true,rawBegin, rawEnd, selectedSEId, selectedPages);
            markCompleted();
        } else
        {
            DatabaseChangeInfo pendingInfo = report.getViewEvent(report.getActiveView());
            if (pendingInfo == null)
            {
                reloadIfChanged(rawBegin, rawEnd, selectedSEId, selectedPages);
                return;
            }

            // The pending info is still set while the data loads, so populateRows and
            // updateRowDetails can read it. It is cleared only afterwards, so the same change is
            // not handled twice. A change that needs neither a reload nor a rebuild is cleared
            // without any work.
            boolean fullReload = requiresReload(pendingInfo);
            if (fullReload)
                loadRankData(true,rawBegin, rawEnd, selectedSEId, selectedPages);
            else if(requiresResort(pendingInfo))
                loadRankData(false, rawBegin, rawEnd, selectedSEId, selectedPages);

            report.setViewEventInfo(report.getActiveView(), null);
        }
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

    @Override
    public int getQueryTarget()
    {
        return 0;
    }

    /**
     * Returns a shallow copy, so callers cannot change the panel's row list.
     */
    public Object getRankRows()
    {
        return new Vector(rankRows);
    }

    /**
     * Order matters: setupTableModel creates headerRenderer, which createSorter then updates with
     * the new comparator. Widths are applied last, to the final column model.
     */
    public void initialize()
    {
        setupTableModel();
        createSorter();
        ReportUtils.applyColumnVisibility(comparator, view.getDefaultColumnWidths(), KeywordRankReport.TITLE_COLUMNS, 6);
        ReportUtils.applyColumnWidths(getProject(), URLTable.getColumnModel(), null, WIDTH_KEY, QUERY_COLUMN);
    }

    /**
     * When no comparator exists, column 0 is compared with sortBy. Column widths are saved on
     * every call.
     */
    public void saveLayout()
    {
        ProjectBase pb = getProject().GetProjectStorage();
        int column = 0;
        if (comparator != null)
        {
            column = comparator.getState();
        }

        if (column != sortBy)
        {
            pb.setIntPreference(SORT_COLUMN_KEY, column);
        }

        ReportUtils.saveColumnWidths(getProject(), URLTable.getColumnModel(), null, WIDTH_KEY);
    }

    /**
     * Widths are saved first because fireTableStructureChanged makes the JTable rebuild its
     * columns from the model, which drops their widths. They are applied again once the new
     * columns exist.
     */
    public void refreshColumns()
    {
        ReportUtils.saveColumnWidths(getProject(), URLTable.getColumnModel(), null, WIDTH_KEY);
        tableModel.fireTableStructureChanged();
        headerRenderer.SetComparator(comparator);
        ReportUtils.applyColumnWidths(getProject(), URLTable.getColumnModel(), null, WIDTH_KEY, QUERY_COLUMN);
    }

    /**
     * Created once, but its enabled state is checked again each time a popup is built.
     */
    private Action getCopyLinkAction()
    {
        if(onCopyLink == null){
            onCopyLink = new KRCopyLinkAction();
        }

        onCopyLink.setEnabled(isOpenUrlEnabled());
        return onCopyLink;
    }

    /**
     * Renderers and listeners are installed only with the first model; later calls only swap the
     * model, so the listeners are not added twice.
     */
    private void setupTableModel()
    {
        if (tableModel == null)
        {
            tableModel = new ReportTableModel();
            URLTable.setModel(tableModel);
            setupRenderers();
            addTableListeners();
        } else
        {
            tableModel = new ReportTableModel();
            URLTable.setModel(tableModel);
        }
    }

    private void setupRenderers()
    {
        // A single default renderer for RankData covers every column, since getColumnClass always
        // reports RankData.
        cellRenderer = new CellRenderer(view);
        URLTable.setDefaultRenderer(RankData.class, cellRenderer);
        JTableHeader header = URLTable.getTableHeader();
        // On the first initialize the comparator is still null here; createSorter passes the real
        // one afterwards.
        headerRenderer = new HeaderRenderer(comparator, view, KeywordRankReport.COLUMN_SLOTS, 1);
        header.setDefaultRenderer(headerRenderer);
        URLTable.setIntercellSpacing(new Dimension(0, 1));
        URLTable.setShowVerticalLines(false);
    }

    private void addTableListeners()
    {
        TablePopupListener tpl = new TablePopupListener();
        URLTable.addMouseListener(tpl);
        JTableHeader header = URLTable.getTableHeader();
        SortableHeaderListener shl = new SortableHeaderListener(URLTable, headerRenderer, view);
        shl.setSortMode(1);
        header.addMouseListener(shl);
    }

    /**
     * Runs the style update on the event thread, directly when already on it.
     */
    private void scheduleRepaint()
    {
        if (EventQueue.isDispatchThread())
            applyTableStyle();
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    applyTableStyle();
                }
            });
        }
    }

    private void applyTableStyle()
    {
        ReportUtils.setHorizontalLines(URLTable, ReportPreferencesPanel.isUseAlternateColor());
        URLTable.repaint();
    }

    /**
     * When reloadData is false, the rows are rebuilt from the rankData already held. populateRows
     * is told not to update the table because updateTableData below does it. updateRowDetails is
     * forced only on a real reload, which skips the colour refresh.
     */
    private void loadRankData(boolean reloadData, int rawBegin, int rawEnd, int selectedSEId, AbstractList selectedPages)
    {
        if (reloadData)
            rankData = getProject().GetKeywordsRankData(this, selectedSEId, selectedPages, rawBegin, rawEnd);

        // Snapshots the inputs used for this load, so reloadIfChanged reloads only when they move
        // on.
        lastDataSource = getDataInput(report.getActiveView().getPageModel());
        lastSelection = dateRangePanel.getInputValues();

        populateRows(this, false);
        updateRowDetails(reloadData);

        if (EventQueue.isDispatchThread())
            updateTableData();
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateTableData();
                }
            });
        }
    }

    /**
     * SetData copies rankRows, so later changes to rankRows stay unseen until the next SetData.
     */
    private void updateTableData()
    {
        ReportUtils.setHorizontalLines(URLTable, ReportPreferencesPanel.isUseAlternateColor());
        tableModel.SetData(rankRows);
        summaryTable.SetData(rankRows);
        tableModel.fireTableDataChanged();
    }

    /**
     * Selection flags are set on every call. Colours and display strings are refreshed only when
     * forceRegenerate is false and change info is pending. For example, a pending change with
     * CHANGE_TYPE_11 reached through showResults and loadRankData(false) recolours each URL, while
     * a full reload leaves colours as loaded. A null key list leaves every row unselected.
     */
    private void updateRowDetails(boolean forceRegenerate)
    {
        if (rankRows == null)
            return;

        DatabaseChangeInfo pendingInfo = report.getViewEvent(report.getActiveView());
        boolean generateAll = true;
        if (!forceRegenerate)
        {
            generateAll = false;
        }

        Project project = getProject();
        // Copied into an IntHashSet so that each row's membership test is a hash lookup, not a
        // scan of the Vector.
        IntHashSet selectedKeys = new IntHashSet();
        Vector vKeys = project.GetSelectedKeys();

        if (vKeys != null)
        {
            for (Iterator vKeyIterator = vKeys.iterator(); vKeyIterator.hasNext();)
            {
                Integer key = (Integer) vKeyIterator.next();
                selectedKeys.add(key.intValue());
            }
        }

        for (Iterator iterator = rankRows.iterator(); iterator.hasNext();)
        {
            RankData obj = (RankData) iterator.next();
            int keyId = obj.GetKeyId();
            obj.SetSelected(selectedKeys.contains(keyId));

            // Colors and display strings are only refreshed from the pending change info
            if (generateAll || pendingInfo == null)
                continue;

            if (pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11))
            {
                String URL = obj.GetURL();
                obj.SetURLColor(project.GetURLColor(URL, obj.GetMatchedPages(), this));
                obj.SetDisplayString(project.GetURLDisplayString(URL, obj.GetMatchedPages(), this));
            }

            if (pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10))
            {
                // Query colour is taken from the project's query with this row's key id.
                obj.GetAttachedQuery().SetQueryColor(project.GetQueries(this).GetQuery(keyId).GetQueryColor());
            }
        }
    }

    private Action getOpenPositionAction()
    {
        if(openPosition == null){
            openPosition = new OpenPositionAction();

        }
        return openPosition;
    }

    /**
     * Builds a new menu on every call. The top-date item appears only when the row has a best date
     * other than -1.
     */
    private JPopupMenu createPopupMenu(Integer bestDate)
    {
        popup = new JPopupMenu();
        popup.add(getOpenUrlAction());
        popup.add(getCopyLinkAction());
        popup.add(getOpenPositionAction());
        if(bestDate != null && bestDate.intValue() != -1)
        {
            topDateAction = new TopDateAction(bestDate, dateRangePanel);
            popup.addSeparator();
            popup.add(topDateAction);
        }
        return popup;
    }

    private Action getOpenUrlAction()
    {
        if (openUrlAction == null)
        {
            openUrlAction = new OpenURLAction();
        }
        openUrlAction.setEnabled(isOpenUrlEnabled());
        return openUrlAction;
    }

    /**
     * Synchronized with showResults and filterRows, which also replace rankRows. rankRows is
     * cleared first, so a null rankData or an inactive view leaves it empty.
     */
    synchronized void populateRows(DatabaseAccess db, boolean updateTable)
    {
        rankRows.clear();
        if (rankData == null) return;

        // When the active view is not a KeywordRankView, view 0 is asked to refresh unless it is
        // not ready or already has a refresh pending, and no rows are built.
        if (!(report.getActiveView() instanceof KeywordRankView))
        {
            KeywordRankView view = (KeywordRankView) report.getView(0);
            if (view.isReady() && !view.isRefreshPending())
                view.requestRefresh();
            return;
        }

        KeywordRankView activeView = (KeywordRankView) report.getActiveView();
        Filter currentFilter = null;
        QueryCategory currentCategory = null;

        // Category and filter apply only in multi-date mode; otherwise filterListWithFlags is
        // given a null filter and the full rankData.
        if (report.isMultiDateMode())
        {
            currentCategory = activeView.getSelectedCategory();
            currentFilter = activeView.getSelectedFilter();
        }

        if(currentCategory != null)
        {
            rankRows.addAll(
                    ReportUtils.filterListWithFlags(currentFilter,
                            currentCategory.MatchesRankData(rankData),
                            getProject(), false, false));

        } else
        {
            rankRows.addAll(
                    ReportUtils.filterListWithFlags(currentFilter,
                            rankData,
                            getProject(), false, false));
        }

        filterRows();
        // The comparator may be rebuilt from the pending change before the final sort, so the rows
        // are ordered by the new sorter.
        DatabaseChangeInfo pendingInfo = report.getViewEvent(report.getActiveView());
        resortIfNeeded(comparator, pendingInfo);
        Collections.sort(rankRows, comparator);
        if (updateTable)
            refreshTableModel();
    }

    /**
     * Does nothing before initialize has created a comparator or when no change is pending.
     * CHANGE_TYPE_10 or CHANGE_TYPE_11 recreate the sorter from the stored sort preference.
     */
    private void resortIfNeeded(KeywordRankComparator comparator, DatabaseChangeInfo pendingInfo)
    {
        if (comparator == null || pendingInfo == null)
            return;

        boolean isCategoryChange = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10);
        boolean isFilterChange = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11);
        if (isCategoryChange || isFilterChange)
            createSorter();
    }

    /**
     * Table models must be touched on the event thread; off it, the update is queued and reads
     * rankRows when it runs.
     */
    private void refreshTableModel()
    {
        if (EventQueue.isDispatchThread())
        {
            tableModel.SetData(rankRows);
            summaryTable.SetData(rankRows);
            tableModel.fireTableDataChanged();
        } else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    tableModel.SetData(rankRows);
                    summaryTable.SetData(rankRows);
                    tableModel.fireTableDataChanged();
                }
            });
        }
    }

    /**
     * True only when some visible column has width 5. A null column array gives false, and the
     * open-URL and copy-link actions are disabled.
     */
    private boolean isOpenUrlEnabled()
    {
        ColumnSpec[] visibleColumns = view.getVisibleColumns();
        if (visibleColumns == null) return false;

        for (ColumnSpec cs : visibleColumns)
        {
            if (cs.getWidth() == 5)
                return true;
        }
        return false;
    }

    private Project getProject()
    {
        return (Project) ((KeywordRankReport) getInput()).getProject();
    }


    /**
     * Three outcomes, in priority: reload from the database, rebuild the rows from the held data,
     * or only refresh the row details and repaint. For example, if only the view's filter id
     * changes from 2 to 3, lastViewId is updated and populateRows rebuilds and pushes the rows.
     */
    private void reloadIfChanged(int rawBegin, int rawEnd, int selectedSEId, AbstractList selectedPages)
    {
        TypedValues pageModel = getDataInput(report.getActiveView().getPageModel());

        // Reloading from the database is needed when the inputs changed; only re-filtering when the view settings did
        boolean isDataRefreshNeeded = false;
        boolean isListRepopulateNeeded = false;

        InputValues currentSelection = dateRangePanel.getInputValues();
        // A new date selection is always stored. It triggers a reload only when
        // DateRangePanel.matchesKeyword accepts it, and a null selection is ignored.
        if (currentSelection != null && !currentSelection.equals(lastSelection))
        {
            lastSelection = currentSelection;
            isDataRefreshNeeded = DateRangePanel.matchesKeyword(currentSelection);
        }

        if (pageModel != null && !pageModel.equals(lastDataSource))
        {
            lastDataSource = pageModel;
            isDataRefreshNeeded = true;
        }

        if (filterEnabled != report.isMultiDateMode())
        {
            filterEnabled = report.isMultiDateMode();
            isListRepopulateNeeded = true;
        }

        // The filter and category are read from this panel's own view, which need not be the
        // active one (see populateRows).
        int filterId = view.getSelectedFilterId();
        if (lastViewId != filterId)
        {
            lastViewId = filterId;
            isListRepopulateNeeded = true;
        }

        // Null-safe equality: a category appearing, disappearing or changing each counts as a
        // change.
        QueryCategory actualCategory = view.getSelectedCategory();
        if ((category == null && actualCategory != null) ||
          (category != null && actualCategory == null) ||
          (category != null && actualCategory != null && !category.equals(actualCategory)))
        {
            category = actualCategory;
            isListRepopulateNeeded = true;
        }

        if (isDataRefreshNeeded)
            loadRankData(true, rawBegin, rawEnd, selectedSEId, selectedPages);
        else if(!isListRepopulateNeeded)
        {
            updateRowDetails(false);
            scheduleRepaint();
        }else
            populateRows(this, true);
    }

    // Change types after which the rank data must be read again
    private boolean requiresReload(DatabaseChangeInfo pendingInfo)
    {
        boolean pageChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12);
        boolean siteChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1);
        boolean engineChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2);
        boolean queryListChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_13);
        boolean queryChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3);
        boolean dateChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4);
        boolean querySettingsChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16);
        boolean cityChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8);
        boolean privacyChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9);
        boolean devicetypeChanges = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_14);

        return (pageChanged || siteChanged || engineChanged || queryListChanged || queryChanged ||
                dateChanged || querySettingsChanged || cityChanged || privacyChanged || devicetypeChanges);
    }

    // Change types after which the loaded rows only need to be rebuilt
    private boolean requiresResort(DatabaseChangeInfo pendingInfo)
    {
        boolean sortOrByChanged = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5) ||
                                  pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6);
       boolean isCategoryChange = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10);
       boolean isFilterChange = pendingInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11);

       return sortOrByChanged || isCategoryChange || isFilterChange;

    }

    /**
     * Empties both the raw data and the shown rows, then pushes the empty list to both tables.
     */
    private void clearRows()
    {
        if (rankData != null)
            rankData.clear();
        if (rankRows != null)
            rankRows.clear();

        refreshTableModel();
    }

    /**
     * Uses the stored sort column, or KeywordRankReport.ZERO_OFFSET when none is stored, with
     * descending order. headerRenderer must already exist, so setupRenderers has to run first.
     */
    private void createSorter()
    {
        ProjectBase pb = getProject().GetProjectStorage();
        sortBy = pb.getIntPreference(SORT_COLUMN_KEY, KeywordRankReport.ZERO_OFFSET);
        comparator = new KeywordRankComparator(sortBy, 3,
                                               KeywordRankReport.COLUMN_SLOTS, KeywordRankReport.DOUBLE_COLUMN_SLOTS);
        comparator.setProject(getProject());
        comparator.setAscending(false);
        headerRenderer.SetComparator(comparator);
    }

    private void openSelectedUrl()
    {
        // The selected view row is used directly as a model index. Nothing happens without a
        // selection, a row, or a URL.
        if (URLTable.getSelectedRow() == -1)
            return;

        RankData row = (RankData) URLTable.getModel().getValueAt(URLTable.getSelectedRow(), QUERY_COLUMN);
        if (row == null)
            return;

        String urlLink = row.GetURL();
        if (urlLink == null)
            return;

        // Each run of whitespace becomes one %20; for example "a  b" becomes "a%20b".
        urlLink = urlLink.replaceAll("\\s+","%20");
        Application.GetBrowserOpener().openInBackground(urlLink, true, true);
    }

    /**
     * Outside multi-date mode this only sorts. In it, rows are kept when the view's filter pane
     * matches their URL (criteria 0) or their query name (criteria 1). Any other criteria value
     * matches neither case, so every row is dropped.
     */
    public synchronized void filterRows()
    {
        if (!report.isMultiDateMode())
        {
            Collections.sort(rankRows, comparator);
            return;
        }
        KeywordRankView activeView = (KeywordRankView) report.getActiveView();
        Vector selected = new Vector();
        int criteria = activeView.getSelectedCriteria();
        Iterator iterator = rankRows.iterator();
        ExtendedFilterPane filterPane = activeView.getFilterPane();
        while (iterator.hasNext())
        {
            RankData rd = (RankData) iterator.next();

            // 0 filters by URL, 1 by query name
            switch(criteria)
            {
            case 0:
            {
                if (FilterMatcher.matchesExtendedPane(filterPane, rd.GetURL()))
                    selected.add(rd);
                break;
            }

            case 1:
            {
                if (FilterMatcher.matchesExtendedPane(filterPane, rd.GetAttachedQuery().GetName()))
                    selected.add(rd);
                break;
            }
            }
        }
        rankRows.clear();
        rankRows.addAll(selected);
    }

    private class OpenURLAction extends AbstractAction
    {
        public OpenURLAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(rb, "open.menu"));
        }

        public void actionPerformed(ActionEvent e)
        {
            openSelectedUrl();
        }
    }

    /**
     * Holds its own copy of the rows. It has one column per visible column plus a leading query
     * column.
     */
    private class ReportTableModel extends AbstractTableModel
    {
        private Vector mData = new Vector();

        public void SetData(Vector data)
        {
            mData.clear();
            mData.addAll(data);
        }

        public int getColumnCount()
        {
             return(view.getVisibleColumns().length + 1);
        }

        public int getRowCount()
        {
            return mData.size();
        }

        @Override
        public String getColumnName(int col)
        {
            if (col == 0)
            {
                return(LocalizedStrings.getString(rb, "query.title"));
            }
            else
            {
                return LocalizedStrings.getString(rb, view.getVisibleColumns()[col - 1].getText());
            }
        }

        @Override
        public Class getColumnClass(int col)
        {
            return RankData.class;
        }

        /**
         * Any column of a row returns the same RankData. Vector.get throws
         * ArrayIndexOutOfBoundsException for a bad index, which turns into null here.
         */
        public Object getValueAt(int row, int col)
        {
            try {
                return(mData.get(row));
            } catch (ArrayIndexOutOfBoundsException ex) { }
            return null;
        }

        public RankData GetRow(int row)
        {
            try {
                return (RankData)mData.get(row);
            } catch (ArrayIndexOutOfBoundsException ex) { }
            return null;
        }
    }

    /**
     * The popup trigger is checked on both press and release because platforms differ on which
     * event carries it. The menu acts on the selected row, not on the row under the pointer.
     */
    private class TablePopupListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // A press counted as a double click opens the URL instead of showing the menu.
            if (e.getClickCount() > 1)
            {
                openSelectedUrl();
            }
            else showPopupIfTriggered(e);
        }

        @Override
        public void mouseReleased(MouseEvent e){ showPopupIfTriggered(e); }

        private void showPopupIfTriggered(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                int row = URLTable.getSelectedRow();
                if (row == -1) return;
                RankData selectedRow = tableModel.GetRow(row);
                if (selectedRow == null)
                    return;
                Integer bestDate = selectedRow.GetBestDate();
                JPopupMenu popup = createPopupMenu(bestDate);
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    @Override
    public void beforeQuery()
    {}

    private class SortableHeaderListener extends ColumnSortListener
    {
        public SortableHeaderListener(JTable table, HeaderRenderer renderer, AbstractViewPanel panel)
        {
            super(table, renderer, panel);
        }

        @Override
        public void onHeaderReleased()
        {
        }

        /**
         * Sorts with the current comparator, which the base listener is expected to have updated,
         * then pushes the rows to the tables.
         */
        @Override
        public void resort()
        {
            Collections.sort(rankRows, comparator);
            refreshTableModel();
        }
    }

    public class KRCopyLinkAction extends CopyLinkAction
    {
        @Override
        protected String RetrieveLink()
        {
            int rowIndex = URLTable.getSelectedRow();
            if (rowIndex == -1) return null;
            // The model ignores the column, so this index only has to be valid. It returns null
            // when no row is selected or the cell holds no RankData.
            int columnIndex = URLTable.convertColumnIndexToModel(URL_COLUMN);
            Object cellValue = URLTable.getModel().getValueAt(rowIndex, columnIndex);
            if (!(cellValue instanceof RankData))
                return null;

            return ((RankData)cellValue).GetURL();
        }
    }

    private class OpenPositionAction extends AbstractAction
    {
        public OpenPositionAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(rb, "show.position"));
        }

        public void actionPerformed(ActionEvent e)
        {
            int selectedRow = URLTable.getSelectedRow();
            if (selectedRow == -1)
                return;
            // The selected view row is used as the model row; the RankData found there is handed
            // to CurrentRankOutputPanel.
            RankData toOpen = (RankData) URLTable.getModel().getValueAt(selectedRow, URLTable.convertColumnIndexToModel(URL_COLUMN));
            CurrentRankOutputPanel.openRankPosition(toOpen);
        }
    }
}
