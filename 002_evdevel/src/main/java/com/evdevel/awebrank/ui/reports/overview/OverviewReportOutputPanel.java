/*
 * Shows an overview report as a table whose first two columns hold each row's first and second
 * item. After them come optional page-rank columns and one rank column per primary item, with a
 * net gain/loss table below that follows the table's horizontal scrolling. updateView decides,
 * from the host's pending change or from changed filter, selection, view and filter text, whether
 * refresh reloads rank data. refresh loads the item lists, ensures a sort state and rebuilds rows
 * through refreshRows on the event thread. Sort settings, column widths and the resize mode
 * persist in project storage, keyed per mode.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankEntry;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportOutputModel;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.ColumnWidthMenu;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.InputPanelParams;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.items.ItemComparator;
import com.evdevel.awebrank.ui.reports.overview.items.OverviewItem;
import com.evdevel.awebrank.ui.reports.overview.items.OverviewRow;
import com.evdevel.awebrank.ui.reports.overview.items.PageItem;
import com.evdevel.awebrank.ui.reports.overview.items.QueryItem;
import com.evdevel.awebrank.ui.reports.overview.items.SearchEngineItem;
import com.evdevel.event.ReportInputListener;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.DataRange;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.treetable.ColumnClickEvent;
import com.evdevel.ui.treetable.ColumnClickListener;
import com.evdevel.ui.util.CellDecorator;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Every persisted key appends searchEngineMode, so a panel in search-engine mode and one in query
 * mode keep separate sort and width settings within one project's storage.
 */
public class OverviewReportOutputPanel extends AbstractReportPanel {
    /**
     * Cast of the constructor's ReportPanel. It supplies the report type (0, 1 or 2), the current
     * view, the source items, and the pending change per view that updateView consumes and then
     * clears.
     */
    private OverviewReport host;

    /**
     * Width-mode menu backed by project storage. restoreColumnWidths applies its mode only while
     * the table is not auto-resizing subsequent columns.
     */
    private ColumnWidthManager widthManager;

    private OverviewReportSEView seView;

    /**
     * Starts true so the first refreshRows repaints the header. ensureSortState sets it again when
     * it resets a sort column above the expected count, so the header's sort arrow follows the
     * reset.
     */
    private boolean headerRepaintPending = true;

    /**
     * Source of the start and end date fields and of the current filter setting. The constructor
     * registers this panel as its input listener.
     */
    private ReportContext reportSource;

    /**
     * Last selection range recorded by refresh or refreshOnDataChange. A different non-null range
     * forces a refresh with rank reload.
     */
    private DataRange lastSelection = null;

    /**
     * Snapshots compared against live state, where -1 and null mean nothing is recorded yet, so
     * the first comparison always differs. refreshRows writes lastRowCount and lastReportType;
     * refresh and refreshOnDataChange write lastFilter and lastViewIndex, among others.
     */
    private int lastRowCount = -1;
    private int lastReportType = -1;
    private DataFilterSetting lastFilter = null;
    private int lastViewIndex = -1;
    /**
     * Filter enabled flag and filter text, first recorded on the first updateView.
     * refreshOnDataChange compares against them to choose a refresh without rank reload.
     */
    private boolean lastFilterEnabled;
    private String filterText;
    private JPanel panel;
    /**
     * Host source items, replaced on every updateView. loadRankData locks on this list, so it must
     * be assigned before the first rank load.
     */
    private AbstractList sourceList;

    /**
     * Result of the project's overview rank query, handed unchanged by refreshRows to
     * ReportUtils.buildOverviewRows. A refresh without rank reload reuses the previous map
     * together with newly loaded column lists.
     */
    private HashMap rankData;

    private FixedColumnsTable table;

    /**
     * Table model over rows and primaryColumns, created together with the table in createPanel.
     */
    private ReportData reportData;

    private static final ResourceBundle resourceBundle = Application.GetResourceBundle();

    /**
     * Primary items become data columns, one rank column each, placed after any page-rank columns.
     * Secondary items reach only rank loading and row building. The load*Columns methods clear and
     * refill both lists, and other code receives copies of them.
     */
    private Vector primaryColumns = new Vector();
    private Vector secondaryColumns = new Vector();
    /**
     * Rows shown by ReportData. refreshRows clears and refills this same Vector, and
     * HeaderClickListener sorts it in place.
     */
    private Vector rows;
    private NumberRenderer numberRenderer;
    /**
     * Chooses which item kind is primary in each report type, and is appended to every persisted
     * key as "true" or "false".
     */
    private boolean searchEngineMode;
    private CustomScrollPane scrollPane;
    /**
     * Null until ensureSortState finds primary columns. onViewUpdated drops it on a project change
     * so it is rebuilt from the new project's storage.
     */
    private ReportOutputModel sortState;

    /**
     * Storage key prefixes. Stored keys append searchEngineMode and often the report type:
     * sortColumnKey in search-engine mode becomes "Overview.sortcolumntrue", and overviewColumnKey
     * with mode false and report type 2 becomes "Overview.columnfalse2".
     */
    public final static String overviewColumnKey = "Overview.column";
    public final static String secondOverviewColumnKey = "second." + overviewColumnKey;
    public final static String sortColumnKey = "Overview.sortcolumn";
    public final static String sortByChangeKey = "Overview.sortbychange";
    public final static String sortOrderKey = "Overview.sortorder";
    public final static String sortColumnStringKey = "Overview.kSortingColumnString";
    private static final String queryTitle = resourceBundle.getString("query.title");
    private static final String seTitle = resourceBundle.getString("se.title");
    private static final String crTitle = resourceBundle.getString("cr.url");
    /**
     * Inserted between the mode and the report type for the averaged data column width, giving for
     * example "Overview.columntruerest0".
     */
    public static final String restKey = "rest";
    /**
     * Stays true until restoreColumnWidths first runs, and saveColumnWidths does nothing
     * meanwhile. Widths of a table not yet sized from storage are therefore never written over
     * stored ones.
     */
    private boolean widthsLoading = true;

    private OverviewNetGainLossTable netGainLossTable;

    /**
     * The -1 start values make the first hasChanges call report a change, so the first refreshRows
     * takes its structural-change branch.
     */
    private int lastProjectId;
    private int lastPrimaryCount;
    private int lastSecondaryCount;
    /**
     * Replaced by a new RankEntry on each refreshRows and filled by buildOverviewRows. A snapshot
     * keeps the object that was current when it was made.
     */
    private RankEntry rankCounts;
    /**
     * Set by updateRefreshFlags and consumed once by hasChanges. It forces one pass through the
     * structural-change branch of refreshRows even when the column counts stay the same.
     */
    private boolean needsRefresh;

    private static final String	widthResizeModeKey = "OverviewColumnWidthResizeMode";
    /**
     * Shared across instances. HeaderRenderer loads each icon once from the system class loader.
     */
    private static ImageIcon downIcon;
    private static ImageIcon upIcon;
    /**
     * More primary columns than this turn auto-resize off and keep the horizontal scroll bar
     * always visible.
     */
    private static final int maxAutoResizeColumns = 8;

    public OverviewReportOutputPanel(ReportPanel host,
        ReportContext reportSource, boolean searchEngineMode,
        OverviewReportSEView seView) {
        super(host);
        this.host = (OverviewReport) host;
        this.reportSource = reportSource;
        // This class declares no interfaces itself, so the cast holds only when
        // AbstractReportPanel provides ReportInputListener.
        this.reportSource.addInputListener((ReportInputListener) this);
        this.searchEngineMode = searchEngineMode;
        // The -1 counts and project id make the first hasChanges return true.
        this.lastProjectId = -1;
        this.lastPrimaryCount = -1;
        this.lastSecondaryCount = -1;
        this.needsRefresh = false;
        this.widthManager = new ColumnWidthManager();
        this.seView = seView;
        // rows exists from construction, so ReportData reports an empty table rather than failing
        // before the first refresh.
        rows = new Vector();
    }

    public void onViewUpdated() {
        // On a project change the sort state is dropped. The next ensureSortState then rebuilds it
        // from the new project's storage instead of keeping the old project's column identifier.
        ChangeType changeType = this.host.getPendingChange(this.host.getView());
        if ((changeType != null) && (changeType.includes(ChangeType.PROJECT_CHANGED)))
            sortState = null;

        this.host.outputUpdated(this);
    }

    public boolean hasRankColumns() {
        return seView.hasRankColumns();
    }

    /**
     * Computes the sort state inside a project task, then applies it to the rows. This assumes
     * runTask has finished before it returns. The sort state read back may be null, because
     * ensureSortState returns null while there are no primary columns.
     */
    public void notifyColumns() {
        // The task object itself is passed to ensureSortState as its ProgressFilter argument, so
        // sort keys are looked up through that task.
        class ColumnsReader extends ProjectTask {
            private ReportOutputModel sortState = null;

            @Override
            public void execute() throws SQLite.Exception {
                sortState = ensureSortState(this);
            }

            public ReportOutputModel getSortState() {
                return sortState;
            }

            @Override
            public String getTaskName() {
                return "OverviewReportOutputPanel.NotifyColumnsReader";
            }
        }
        ColumnsReader reader = new ColumnsReader();
        getReportPanel().getProject().runTask(reader);
        ReportOutputModel sortState = reader.getSortState();
        if (sortState != null)
            sortState.setView(seView);
        // refreshRows runs even when the sort state read back is null, so rows are still rebuilt,
        // only without a sort state.
        refreshRows(sortState);
    }

    @Override
    public void clearView() {
    }

    public boolean isSearchEngineMode() {
        return searchEngineMode;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public FixedColumnsTable getTable() {
        return table;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPanelName() {
        // Each mode reports its own name, which keeps the two panels apart wherever panels are
        // named.
        if (searchEngineMode == true)
            return "OverviewSEReportOutputPanel";
        return "OverviewQueryReportOutputPanel";
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }

    public Object createSnapshot() {
        // The rows and both column lists are copied, so the snapshot stays intact when refreshRows
        // later clears rows. The source item list and rankCounts are passed as they are; the next
        // refreshRows replaces rankCounts rather than changing it.
        OverviewSnapshot snapshot = new OverviewSnapshot(new Vector(rows), host.getSourceItems(), rankCounts, new Vector(
            this.primaryColumns), new Vector(this.secondaryColumns));
        snapshot.setSearchEngineMode(searchEngineMode);
        return snapshot;
    }

    @Override
    public synchronized void updateView() {
        // The filter panel and controls are refreshed from the view on every call, whether or not
        // the data is refreshed afterwards.
        seView.getFilterPanel().InitFilters(seView.getFilterSettings(), this);
        seView.refreshControls();

        // These two Julian day numbers travel through refresh to loadRankData as its two filter
        // arguments, and from there to the project's rank query.
        int startDay = reportSource.getStartDateField().getDate().GetJulianDay();
        int endDay = reportSource.getEndDateField().getDate().GetJulianDay();

        // Must come before any refresh call, because loadRankData synchronizes on sourceList.
        sourceList = host.getSourceItems();
        // Report type 2 also refreshes the view's domain part before the data.
        if (this.host.getReportType() == 2) {
            this.seView.updateDomainView();
        }

        // After the first call, a null pending change falls back to comparing recorded state.
        // Otherwise update actions reload ranks and refresh actions only rebuild rows. A change in
        // both sets, such as SEARCH_ENGINES_REPLACED, takes the update path, and isRefreshAction,
        // with its needsRefresh side effect, runs only when isUpdateAction is false. The pending
        // change is cleared even when neither set matches.
        if (isInitialized()) {
            ChangeType changeType = this.host.getPendingChange(this.host.getView());

            if (changeType == null) {
                refreshOnDataChange(startDay, endDay);
                return;
            }
            if (isUpdateAction(changeType)) {
                refresh(startDay, endDay, true, this);
            } else if (isRefreshAction(changeType)) {
                refresh(startDay, endDay, false, this);
            }
            this.host.setPendingChange(this.host.getView(), null);
        } else {
            // The first call records the view index, the filter enabled flag and the filter text
            // for later comparison in refreshOnDataChange. It then always loads ranks before
            // marking the panel initialized.
            OverviewReportSEView changeView = this.host.getView();
            lastViewIndex = changeView.getViewIndex();
            lastFilterEnabled = host.isFilterEnabled();
            filterText = changeView.getFilterText();

            refresh(startDay, endDay, true, this);

            setInitialized();
        }
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public int getDisplayMode() {
        return 0;
    }

    @Override
    public JulianDay getStartDate() {
        return null;
    }

    @Override
    public JulianDay getEndDate() {
        return null;
    }

    @Override
    public int getSpanType() {
        return 0;
    }

    public JPanel createPanel() {
        // Built once; later calls return the same panel and table together with their listeners.
        if (this.panel == null) {
            this.panel = new JPanel(new BorderLayout());
            reportData = new ReportData();
            this.table = new FixedColumnsTable(reportData, 2);

            // Rows are one pixel apart vertically with no vertical grid lines. With alternating
            // row colors the horizontal lines are turned off as well, and rows are told apart by
            // their background.
            table.setIntercellSpacing(new Dimension(0, 1));
            table.setShowVerticalLines(false);
            if (ReportColors.useAlternateRowColors()) {
                table.setShowHorizontalLines(false);
            }

            scrollPane = (CustomScrollPane) table.GetScroll();
            // The scroll pane and its bars cannot take focus, so keyboard focus stays with the
            // table.
            scrollPane.setFocusable(false);
            scrollPane.getVerticalScrollBar().setFocusable(false);
            scrollPane.getHorizontalScrollBar().setFocusable(false);
            scrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setBorder(SingleBevelBorder.CreateLowered());

            this.panel.add(table.GetDisplayComponent(),
                BorderLayout.CENTER);

            netGainLossTable = new OverviewNetGainLossTable(this);
            this.panel.add(netGainLossTable, BorderLayout.SOUTH);

            // Copies the main viewport's position into the net gain/loss table's viewport so its
            // columns stay under the data columns. Events with getValueIsAdjusting true are
            // skipped, so during a drag the lower table catches up only on release.
            scrollPane.getHorizontalScrollBar().addAdjustmentListener(
                new AdjustmentListener() {
                public void adjustmentValueChanged(AdjustmentEvent event) {
                    if (event.getValueIsAdjusting()) {
                        return;
                    }
                    JScrollPane scPane = netGainLossTable.GetScrollPane();
                    scPane.getViewport().setViewPosition(
                        scrollPane.getViewport().getViewPosition());
                    scPane.revalidate();
                    scPane.repaint();
                }
            });

            // One NumberRenderer serves both rank-data and PageRank columns. ColorRenderer serves
            // String and Integer, the classes ReportData reports for columns 0 and 1; their values
            // are in fact OverviewItems, which ColorRenderer casts them to.
            if (numberRenderer == null) {
                numberRenderer = new NumberRenderer();
            }

            table.setDefaultRenderer(OverviewRankData.class, numberRenderer);
            ColorRenderer colorRenderer = new ColorRenderer();
            table.setDefaultRenderer(String.class, colorRenderer);
            table.setDefaultRenderer(Integer.class, colorRenderer);
            table.setDefaultRenderer(PageRank.GetClass(), numberRenderer);

            table.AddMouseListener(new TableMouseHandler());
            table.getSelectionModel().addListSelectionListener(
                new RowSelectionListener());

            // A hand cursor marks the cells that clicks can act on: page items, which open in the
            // browser, and rank cells, which open their position.
            table.AddMouseMotionListener(new MouseMotionListener() {
                public void mouseMoved(MouseEvent mouseEvent) {
                    Point point = mouseEvent.getPoint();
                    if (point == null) {
                        return;
                    }
                    int col = table.ColumnAtPoint(mouseEvent);
                    int row = table.rowAtPoint(point);
                    Object obj = table.GetValueAt(row, col);
                    if (obj == null) {
                        return;
                    }

                    if (obj instanceof PageItem ||
                        obj instanceof OverviewRankData) {
                        table.SetCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        table.SetCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }

                public void mouseDragged(MouseEvent mouseEvent) {
                }
            });

            table.SetHeaderRenderer(new HeaderRenderer());
            table.AddHeaderListener(new HeaderClickListener());
            table.AddHeaderMouseMotionListener(new HeaderTooltipListener());
            // The table starts without auto-resize when the count exceeds 10, counting primary
            // columns in search-engine mode and secondary columns otherwise.
            // updateHorizontalScrolling decides again from the primary columns whenever
            // refreshRows takes its structural-change branch.
            int countOfColumns =0;
            if(searchEngineMode)
                    countOfColumns = primaryColumns == null ? 0 :primaryColumns.size();
            else
                    countOfColumns = secondaryColumns == null ? 0 :secondaryColumns.size();

            if(countOfColumns > 10)
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            else
                    table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        }

        return this.panel;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void restoreWidthResizeMode()
    {
        widthManager.loadMode();
    }

    public void saveSortState()
    {
        ProjectStorage persistence = jX().GetStorage();

        widthManager.saveMode();
        saveColumnWidths();

        ReportOutputModel sortState = getSortState();
        if (sortState != null)
        {
            boolean byPosition = sortState.isSortByChange();
            persistence.putBoolean(sortByChangeKey + searchEngineMode, byPosition);

            int column = sortState.getSortColumn();
            persistence.putInt(sortColumnKey + searchEngineMode, column);

            int order = 0;
            if (sortState.isAscending())
                order = 1;
            persistence.putInt(sortOrderKey + searchEngineMode, order);

            // The identifier key also appends the report type, for example
            // "Overview.kSortingColumnStringfalse1". restoreSortState reads it with the stored
            // "Overview.LastSelectedInput" value as the last part. A null identifier leaves any
            // earlier stored value in place.
            String columnId = sortState.getSortColumnId();
            if (columnId != null)
            {
                persistence.putString(sortColumnStringKey + searchEngineMode
                    + host.getReportType(), columnId);
            }
        }
    }

    public ReportContext getReportSource() {
        return this.reportSource;
    }

    // null: the filter change needs no refresh for the current report type
    public Boolean evaluateFilter(DataFilterSetting filter) {
        int type = host.getReportType();

        // Criteria -2, -3 and -4 each matter to one report type: -2 returns true only for type 1,
        // -3 only for type 0 and -4 only for type 2, with null for the other two types. Any other
        // criterion returns true. For example criterion -4 in type 0 yields null, and
        // refreshOnDataChange then stops without refreshing.
        switch (filter.getCriterion()) {
        case -2:
            switch (type) {
            case 2:
                return null;
            case 0:
                return null;
            case 1:
                return true;
            }
        case -3:
            switch (type) {
            case 2:
                return null;
            case 0:
                return true;
            case 1:
                return null;
            }
        case -4:
            switch (type) {
            case 2:
                return true;
            case 0:
                return null;
            case 1:
                return null;
            }
        }

        return true;
    }

    public static ReportOutputModel createDefaultSortState(Project project,
        ProgressFilter progressFilter){
        ProjectStorage2 projectStorage = project.GetProjectStorage();

        // A last active view of 0, which is also the default when nothing is stored, means
        // search-engine mode.
        int lastView =
            projectStorage.getInt("Overview.LastActiveView", 0);

        boolean searchEngineMode = lastView == 0;

        return createSortState(project, searchEngineMode, progressFilter);

    }

    public static ReportOutputModel createSortState(Project project,
            boolean searchEngineMode,ProgressFilter progressFilter) {
        // Builds a fresh sort state, binds it to the item settings stored for the mode, then
        // restores its column, order and identifier.
        ReportOutputModel sortState = new ReportOutputModel(project, progressFilter);
        sortState.setView(OverviewReportSEView.readItemSettings(project,
            searchEngineMode));
        return restoreSortState(project, searchEngineMode, sortState,
            progressFilter);
    }

    public static ReportOutputModel restoreSortState(Project project,
        boolean searchEngineMode,
        ReportOutputModel sortState,
        ProgressFilter progressFilter) {
        ProjectStorage2 persistence = project.GetProjectStorage();
        // Column 1 holds the row's second item and is never sortable, since HeaderClickListener
        // ignores it. A stored 1 or a negative value therefore falls back to column 0. Order
        // defaults to 1, which means ascending.
        int column = persistence.getInt(sortColumnKey + searchEngineMode,
            0);
        // set first column as default
        if ((column < 0) || (column == 1))
            column = 0;
        sortState.setSortByChange(persistence.getBoolean(
            sortByChangeKey + searchEngineMode, false));
        int order = persistence.getInt(sortOrderKey + searchEngineMode, 1);
        boolean isAscending = order == 1;
        sortState.setSortColumn(column);
        int lastView = project.GetProjectStorage().getInt(
            "Overview.LastSelectedInput", 0);
        // A stored identifier is preferred. When none exists, loadSortKey derives one from the
        // column index, using the view given by "Overview.LastSelectedInput".
        String columnId = persistence.getString(sortColumnStringKey
            + searchEngineMode
            +
            lastView,
            null);
        if (columnId == null)
            columnId = loadSortKey(project, searchEngineMode, lastView,
                sortState, progressFilter);
        sortState.setSortColumnId(columnId);
        sortState.setAscending(isAscending);
        return sortState;
    }

    private static String loadSortKey(Project project,
        boolean searchEngineMode,
        int view,
        ReportOutputModel sortState,
        ProgressFilter progressFilter) {
        // Subtracts the two item columns and the rank columns. Sort column 5 with one rank column
        // gives index 2, the third key. Column 0 gives a negative index, for which lookupSortLabel
        // returns null.
        int index = sortState.getSortColumn() - 2 - sortState.getRankColumnCount();
        return lookupSortLabel(project, index, searchEngineMode, view,progressFilter);
    }

    private static AbstractList buildPageKeys(Project project,boolean
        searchEngineMode, ProgressFilter progressFilter){
         // Only search-engine mode yields keys: the IDs of the project's domain pages, unsorted,
         // in the order returned. The other mode returns an empty list, so every lookup through it
         // returns null.
         Collection domainPages = null;
        AbstractList output;
        if(searchEngineMode) {
                domainPages = project.GetDomainPages(progressFilter);
                ArrayList targetList = new ArrayList();
                if (domainPages != null)
                        for (Iterator iterator = domainPages.iterator();
                            iterator.hasNext();){
                                targetList.add((DomainPage)iterator.next());
                }
                output = new ArrayList();
                for (Iterator iterator = targetList.iterator(); iterator
                    .hasNext();)
                    output.add(IntegerUtils.valueOf(((DomainPage) iterator.next())
                        .GetId()));
        }else
            output = new ArrayList();

        return output;
    }

    private static AbstractList buildSortKeys(Project project,boolean
        searchEngineMode, ProgressFilter progressFilter){
        // Search-engine mode returns domain page IDs sorted with the project's websites
        // comparator. The other mode returns the IDs of the queries listed under key 1, sorted
        // with the query comparator.
        Collection domainPages = null;
        AbstractList output;
        ArrayList targetList;
        Iterator iterator;
        if(searchEngineMode) {
                domainPages = project.GetDomainPages(progressFilter);
                ArrayList arrayList = new ArrayList();
                if (domainPages != null)
                        for (Iterator iterator1 = domainPages.iterator();
                            iterator1.hasNext();){
                                arrayList.add((DomainPage)iterator1.next());
                }
                Collections.sort(arrayList, project
                    .GetWebSitesComparator(progressFilter));
                targetList = arrayList;
                output = new ArrayList();
                for (iterator = targetList.iterator(); iterator
                    .hasNext();)
                    output.add(IntegerUtils.valueOf(((DomainPage) iterator.next())
                        .GetId()));
        }else
        {
            Collection queries = project.GetStorage().getQuerySet(progressFilter).GetValues(IntegerUtils.valueOf(1));
            ArrayList arrayList = new ArrayList();

            if (queries != null)
                    for (Iterator iterator2 = queries.iterator(); iterator2.hasNext();){
                            arrayList.add(iterator2.next());
            }
            Collections.sort(arrayList, project.GetQueryComparator());

            targetList = arrayList;
            output = new ArrayList();
            Query query;
            // The loop body assigns query and the update clause then adds its ID, so each query is
            // added exactly once, after it is read.
            for(iterator = targetList.iterator(); iterator.hasNext(); output
                .add(IntegerUtils.valueOf(query.GetID())))
                    query = (Query) iterator.next();
        }
        return output;

    }

    private static AbstractList buildSearchEngineKeys(Project project,boolean
        searchEngineMode, ProgressFilter progressFilter){
        // Search-engine mode returns engine IDs parsed from strings, sorted by the shared static
        // comparator. Each call reconfigures that comparator with the stored result set, sort
        // column (default 0) and order. The other mode returns sorted query IDs as in
        // buildSortKeys.
        Collection searchEngines = null;
        AbstractList output;
        if (searchEngineMode)
        {
            SEResultSet searchEngineResultSet = Application.GetStorage().getSearchEngineResultSet(progressFilter);

            searchEngines =
                project.GetStorage().getSearchEngineSet(progressFilter).GetValues("1");
            ArrayList targetList = new ArrayList();
            if (searchEngines != null)
                for (Iterator iterator1 = searchEngines.iterator();
                    iterator1.hasNext(); ) {
                    targetList.add(iterator1.next());
                }

            SearchEngineComparator comparator = getSortComparator();
            comparator.setResultSet(searchEngineResultSet);
            int sestcolumn = project.GetStorage().getInt("SearchEngineSelection.SortByColumn",0);
            comparator.setSortColumn(sestcolumn);
            boolean seIsAscending = project.GetStorage().getBoolean("SearchEngineSelection.SortOrder", true);
            comparator.setAscending(seIsAscending);
            Collections.sort(targetList, comparator);

            output = new ArrayList();
            for (Iterator iterator = targetList.iterator(); iterator.hasNext();)
                output.add(IntegerUtils.valueOf((String) iterator.next()));
        } else{
            Collection queries = project.GetStorage().getQuerySet(progressFilter).GetValues(IntegerUtils.valueOf(1));
            ArrayList arrayList1 = new ArrayList();

            // build a list of query IDs
            if (queries != null)
                    for (Iterator iterator1 = queries.iterator(); iterator1.hasNext();){
                            arrayList1.add(iterator1.next());
            }
            Collections.sort(arrayList1, project.GetQueryComparator());

            Iterator iterator;
            Query query;

            output = new ArrayList();
            for(iterator = arrayList1.iterator(); iterator.hasNext(); output
                .add(IntegerUtils.valueOf(query.GetID())))
                    query = (Query) iterator.next();

        }

        return output;
    }

    private static String lookupSortLabel(Project project, int columnIndex, boolean searchEngineMode,
            int view, ProgressFilter progressFilter)
    {
            // rebuilds all the keys in memory before taking the one at the index
            AbstractList keys = null;

            // View 2 uses engine keys, view 0 sort keys and view 1 page keys; any other view
            // leaves keys null. An index inside the list returns the ID as decimal text, so
            // Integer 17 gives "17". An index outside it gives null.
            if (view == 2)
                    keys = buildSearchEngineKeys(project, searchEngineMode, progressFilter);
            else if (view == 0)
                    keys = buildSortKeys(project, searchEngineMode, progressFilter);
            else if (view == 1)
                    keys = buildPageKeys(project, searchEngineMode, progressFilter);

            if (keys == null)
                    return null;

            if (columnIndex >= 0 && columnIndex < keys.size())
                    return keys.get(columnIndex).toString();

            return null;
    }

    public static ReportOutputModel createSortStateForView(
            OverviewReportSEView seView)
    {
            // The sort state is bound to the given view and restored with a null progress filter.
            // That filter reaches loadSortKey only when no identifier is stored.
            Project project = seView.getProject();
            ReportOutputModel sortState = new ReportOutputModel(project, seView);
            return restoreSortState(project, seView.isSearchEngineMode(), sortState,
                null);
    }

    public ReportOutputModel ensureSortState(ProgressFilter progressFilter)
    {
        // The expected count is the primary columns plus any rank columns plus the two item
        // columns. An existing sort state is returned untouched unless the view changed; in that
        // case it is rebound and its column checked.
        int column = getExpectedColumnCount();

        if (sortState != null)
        {
            if (!seView.hasChanged())
            {
                return sortState;
            }
            sortState.setView(seView);

            int oldColumns = sortState.getSortColumn();
            // Two checks use the same count. A column above it resets here, once the panel is
            // initialized, and schedules a header repaint. A column equal to it resets in
            // clampSortColumn. With 3 primary and 1 rank column the count is 6, so column 7 resets
            // here and column 6 there.
            if ((oldColumns > column) && isInitialized())
            {
                headerRepaintPending = true;
                sortState.setSortColumn(0);
            }
            else
                clampSortColumn(sortState);

            return sortState;
        }
        // No sort state is created before any primary column exists, so callers get null until a
        // load fills primaryColumns.
        if ((primaryColumns == null) || (primaryColumns.size() ==
            0))
            return null;

        sortState = createSortState(jX(), searchEngineMode,progressFilter);
        // Engine ordering follows the stored SearchEngineSelection.SortByColumn value, defaulting
        // to 0.
        sortState.getItemComparator().getSearchEngineComparator().setSortColumn(jX().GetStorage().getInt("SearchEngineSelection.SortByColumn",0));
        sortState.setView(seView);

        return sortState;
    }

    int getReportType() {
        return host.getReportType();
    }

    boolean isTypeChanged() {
        // True only after initialization, when the report type differs from the one refreshRows
        // last recorded on a structural change.
        return isInitialized() && (lastReportType != host.getReportType());
    }

    void setFilterText(String text) {
        this.filterText = text;
    }

    void refresh(int notificationType, int notification,
                 boolean rankRefresh,ProgressFilter progressFilter) {
        // This order is required: loadData fills the column lists that loadRankData copies and
        // ensureSortState counts. Selection and filter are recorded before rows are rebuilt, so
        // refreshOnDataChange does not later count them as changes. notificationType and
        // notification are the start and end Julian days from updateView.
        loadData(progressFilter);
        // Without a rank reload, the previous rankData is reused with the newly loaded column
        // lists.
        if (rankRefresh)
            loadRankData(notificationType, notification);
        lastSelection = toDataRange(this.host.getView().getSelection());
        lastFilter = reportSource.getFilterSetting();
        final ReportOutputModel sortState =
            ensureSortState(progressFilter);
        ChangeType changeType = this.host.getPendingChange(this.host.getView());
        updateSortState(sortState, changeType);

        // refreshRows touches Swing components, so off the event thread it is queued, and the
        // final local keeps the sort state computed here. lastViewIndex is recorded at once,
        // before a queued rebuild has run.
        if (EventQueue.isDispatchThread())
            refreshRows(sortState);
        else
            try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshRows(sortState);
                }
            });
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO,
                "Failed to refresh overview output panel " + e.getMessage(), e);
        }
        lastViewIndex = host.getView().getViewIndex();
    }

    synchronized void refreshRows(ReportOutputModel sortState) {
        rankCounts = new RankEntry();
        // The header repaint is done once per request, so a reset sort arrow shows.
        if (headerRepaintPending) {
            table.getTableHeader().repaint();
            headerRepaintPending = false;
        }
        OverviewReportSEView view = host.getView();
        Filter rankFilter = view.getRankFilter();
        String pattern = view.getFilterText();
        // With filtering off, both the text pattern and the rank filter are replaced by null
        // before buildOverviewRows sees them.
        if (!host.isFilterEnabled()) {
            pattern = null;
            rankFilter = null;
        }
        boolean wrapName = ReportColors.wrapNames();
        ArrayList source = host.getSourceItems();
        int minRank = host.getView().getMinRank();
        Vector tempPrimary = new Vector(primaryColumns);
        Vector tempSecondary = new Vector(secondaryColumns);
        ArrayList filtered = ReportUtils.buildOverviewRows(rankData, source,
            tempPrimary, tempSecondary, sortState, rankFilter, pattern, minRank,
            searchEngineMode, host.getReportType(), rankCounts,
            wrapName, null, this);
        // Cleared and refilled in place, because ReportData and HeaderClickListener hold this same
        // Vector.
        rows.clear();
        if (filtered != null)
            rows.addAll(filtered);
        ReportUtils.toggleHorizontalLines(table, ReportColors.useAlternateRowColors());
        // Widths are saved before the model is reset, and only when the project is unchanged, so
        // one project's widths are never written into another project's storage. hasChanges
        // updates lastProjectId afterwards, so this check must stay before it.
        if (lastProjectId == jX().GetID())
            saveColumnWidths();
        boolean modelNeedRecreate = hasChanges();

        // On a structural change, the row count and report type are recorded and the scrolling
        // mode is reset for the new column count. Both branches then set the model, and
        // restoreColumnWidths reapplies the stored widths.
        if (modelNeedRecreate) {
            lastRowCount = countSourceItems();
            updateHorizontalScrolling(sortState);
            if (lastReportType != host.getReportType()) {
                lastReportType = host.getReportType();
            }

            table.setModel(reportData);
        } else {
            table.setModel(reportData);
        }
        restoreColumnWidths();
        netGainLossTable.NotifyModel();
    }

    int countSourceItems() {
        ArrayList src = host.getSourceItems();
        // Returns -1 when the host has no list. Callers test for counts above 1, so a null list,
        // an empty one and a single item all collapse column 1 in restoreColumnWidths.
        if (src != null)
            return src.size();
        return -1;
    }

    CustomScrollPane getScrollPane() {
        return this.scrollPane;
    }

    private void updateSortState(ReportOutputModel sortState, ChangeType changeType) {
        if (sortState == null)
            return;
        // When the report type has changed, the identifier is recomputed with the report type used
        // as the view: 0 takes sort keys, 1 page keys and 2 engine keys. Item comparators are
        // reset when queries, engines or pages change.
        if (sortState.getReportType() != host.getReportType()) {
            sortState.setReportType(host.getReportType());
            sortState.setSortColumnId(loadSortKey(jX(),
                searchEngineMode,
                host.getReportType(), sortState,
                this));
        }
        if (changeType == null)
            return;
        if ((changeType.includes(ChangeType.QUERIES_CHANGED)) ||
            (changeType.includes(ChangeType.SEARCH_ENGINES_CHANGED)) ||
            (changeType.includes(ChangeType.SEARCH_ENGINES_REPLACED)) ||
            (changeType.includes(ChangeType.PAGES_CHANGED)))
            sortState.getItemComparator().reset();
    }

    private void clampSortColumn(ReportOutputModel sortState) {
        // With an expected count of 6, valid sort columns are 0 to 5; column 6 or higher goes back
        // to 0.
        int column = sortState.getSortColumn();
        int expectedColumns = getExpectedColumnCount();
        if (expectedColumns <= column) {
            sortState.setSortColumn(0);
        }
    }

    private boolean hasChanges() {

        // Compares and then overwrites every snapshot, so a second call with nothing changed
        // returns false. The local needsRefresh shadows the field, which is read here through this
        // and cleared once consumed.
        boolean needsRefresh =
            (host.getReportType() != lastReportType) ||
            (countSourceItems() != lastRowCount) ||
            (lastProjectId != jX().GetID());
        lastProjectId = jX().GetID();

        int columnCount = this.secondaryColumns.size();
        int rowCount = this.primaryColumns.size();
        boolean columnsChanged = (lastSecondaryCount != columnCount) ||
            (lastPrimaryCount != rowCount);
        lastSecondaryCount = columnCount;
        lastPrimaryCount = rowCount;
        boolean changeNeeded = this.needsRefresh;
        if (this.needsRefresh) {
            this.needsRefresh = false;
        }

        return needsRefresh || columnsChanged || changeNeeded;

    }

    private int getExpectedColumnCount() {
        // Null primary columns count as one. Example: 4 primary items and 2 rank columns give 4 +
        // 2 + 2 = 8.
        int countOfColumns = -1;
        countOfColumns = primaryColumns == null ? 1 : primaryColumns.size();
        if (hasRankColumns()) {
            countOfColumns += seView.getRankColumnCount();
        }
        countOfColumns += 2;
        return countOfColumns;
    }

    private void loadRankData(int firstFilter, int secondFilter) {
        // The column lists are copied while the sourceList lock is held.
        synchronized (sourceList) {

            Project project = (Project) getReportPanel().getProject();
            Vector tempPrimary = new Vector(primaryColumns);
            Vector tempSecondary = new Vector(secondaryColumns);

            // In every branch the list holding queries goes in the first slot, search engines in
            // the second and pages in the third. The mode only swaps which field holds which kind,
            // and sourceList takes the slot of the kind loadData did not load. For example, type 2
            // passes queries, engines, then sourceList.
            switch (host.getReportType()) {
            case 0:
                if (isSearchEngineMode()) {
                    rankData =
                        project.GetOverviewDatabaseRankData(this,
                        tempSecondary,
                        sourceList,
                        tempPrimary,
                        firstFilter,
                        secondFilter,
                        true);
                } else {
                    rankData =
                        project.GetOverviewDatabaseRankData(this,
                        tempPrimary,
                        sourceList,
                        tempSecondary,
                        firstFilter,
                        secondFilter,
                        true);
                }
                break;
            case 1:
                if (isSearchEngineMode()) {
                    rankData =
                        project.GetOverviewDatabaseRankData(this,
                        sourceList,
                        tempSecondary,
                        tempPrimary,
                        firstFilter,
                        secondFilter,
                        true);
                } else {
                    rankData =
                        project.GetOverviewDatabaseRankData(this, sourceList,
                        tempPrimary,
                        tempSecondary,
                        firstFilter,
                        secondFilter,
                        true);
                }
                break;
            case 2:
                if (isSearchEngineMode()) {
                    rankData =
                        project.GetOverviewDatabaseRankData(this,
                        tempSecondary,
                        tempPrimary,
                        sourceList,
                        firstFilter, secondFilter,
                        true);
                } else {
                    rankData =
                        project.GetOverviewDatabaseRankData(this,
                        tempPrimary,
                        tempSecondary,
                        sourceList,
                        firstFilter,
                        secondFilter,
                        true);
                }
                break;
            }
        }
    }

    private boolean isUpdateAction(ChangeType changeType) {
        // Any of these changes reloads rank data from the project.
        return changeType.includes(ChangeType.PROJECT_CHANGED) ||
            changeType.includes(ChangeType.RANKS_UPDATED) ||
            changeType.includes(ChangeType.RANKS_REMOVED) ||
            changeType.includes(ChangeType.DATES_CHANGED) ||
            changeType.includes(ChangeType.HISTORY_CHANGED) ||
            changeType.includes(ChangeType.SETTINGS_CHANGED) ||
            changeType.includes(ChangeType.DATA_IMPORTED) ||
            changeType.includes(ChangeType.DATA_RESTORED) ||
            changeType.includes(ChangeType.SEARCH_ENGINES_REPLACED);
    }

    private boolean isRefreshAction(ChangeType changeType) {
        // These changes only rebuild rows from the loaded data. The call also updates needsRefresh
        // as a side effect.
        boolean refresh =
            changeType.includes(ChangeType.DISPLAY_CHANGED) ||
            changeType.includes(ChangeType.QUERIES_CHANGED) ||
            changeType.includes(ChangeType.SEARCH_ENGINES_CHANGED) ||
            changeType.includes(ChangeType.PAGES_CHANGED) ||
            changeType.includes(ChangeType.SEARCH_ENGINES_REPLACED);

        updateRefreshFlags(changeType);

        return refresh;
    }

    private void updateRefreshFlags(ChangeType changeType) {
        // Only the first matching change kind is considered, so a change with both QUERIES_CHANGED
        // and PAGES_CHANGED applies only the query rules. Example: QUERIES_CHANGED sets the flag
        // in report type 2 only outside search-engine mode, in type 0 only inside it, and in type
        // 1 never.
        int reportType = this.host.getReportType();
        if (changeType.includes(ChangeType.QUERIES_CHANGED)) {
            if (reportType == 2) {
                if (!searchEngineMode) {
                    this.needsRefresh = true;
                }
            } else if (reportType == 0) {
                if (searchEngineMode) {
                    this.needsRefresh = true;
                }
            }
        } else if (changeType.includes(ChangeType.SEARCH_ENGINES_CHANGED) ||
            changeType.includes(ChangeType.SEARCH_ENGINES_REPLACED)) {
            if (reportType == 2) {
                if (searchEngineMode) {
                    this.needsRefresh = true;
                }
            } else if (reportType == 1) {
                if (searchEngineMode) {
                    this.needsRefresh = true;
                }
            }
        } else if (changeType.includes(ChangeType.PAGES_CHANGED)) {
            if (reportType == 0) {
                if (!searchEngineMode) {
                    this.needsRefresh = true;
                }
            } else if (reportType == 1) {
                if (!searchEngineMode) {
                    this.needsRefresh = true;
                }
            }
        }
    }

    private void handleRowClick(int selectedRow, int col) {
        if (sourceList.size() <= 0) {
            return;
        }

        Object columnObject = table.GetValueAt(selectedRow, col);

        if (columnObject instanceof PageItem) {
            PageItem pageObject = (PageItem)columnObject;

            DomainPage page = (DomainPage) pageObject.getObject();

            if (page != null) {
                Application.GetBrowserOpener().open("http://" +
                    page.toString());
            }
        } else if (columnObject instanceof OverviewRankData) {
            OverviewRankData rankObject = (OverviewRankData) columnObject;
            if ((countSourceItems() > 1) && (col < 2))
                return;
            CurrentRankOutputPanel.showPosition(rankObject);
        }
    }

    private void handleRankClick(int selectedRow, int col) {
        // Used for report type 0. With more than one source item every click is ignored.
        if (countSourceItems() > 1) {
            return;
        }
        if (sourceList.size() <= 0) {
            return;
        }

        Object columnObject =
            table.GetValueAt(selectedRow, col);

        if (columnObject instanceof PageItem) {
            PageItem pageObject = (PageItem)columnObject;
            DomainPage page = (DomainPage) pageObject.getObject();

            if (page != null) {
                Application.GetBrowserOpener().open("http://" +
                    page.toString());
            }
        } else if (columnObject instanceof OverviewRankData) {
            OverviewRankData rankObject = (OverviewRankData) columnObject;
            CurrentRankOutputPanel.showPosition(rankObject);
        }
    }

    private void handleRowDoubleClick(int selectedRow, int col) {
        // Used for report type 2. Unlike the other two handlers, it reads the cell without
        // checking the source list first.
        Object columnObject =
            table.GetValueAt(selectedRow, col);

        if (columnObject instanceof PageItem) {
            PageItem pageObject = (PageItem)columnObject;

            DomainPage page = (DomainPage) pageObject.getObject();

            if (page != null) {
                Application.GetBrowserOpener().open("http://" +
                    page.toString());
            }
        } else if (columnObject instanceof OverviewRankData) {
            OverviewRankData rankObject = (OverviewRankData) columnObject;
            if ((countSourceItems() > 1) && (col < 2))
                return;
            CurrentRankOutputPanel.showPosition(rankObject);
        }
    }

    private void handleMouseAction(MouseEvent event) {
        // Row and column come from the event point; which handler runs then depends only on the
        // report type.
        int row = -1;
        int col = -1;

        Point clickPoint = event.getPoint();
        row = table.rowAtPoint(clickPoint);
        col = table.ColumnAtPoint(event);

        // This returns when isValidIndex is false, matching the check in ReportData.
        if (!ReportUtils.isValidIndex(rows, row)) {
            return;
        }
        int reportType = host.getReportType();
        switch (reportType) {
        case 0:
            handleRankClick(row, col);

            break;
        case 1:
            handleRowClick(row, col);
            break;
        case 2:
            handleRowDoubleClick(row, col);
            break;
        default:
            break;
        }
    }

    // many data columns need horizontal scrolling instead of auto-resizing
    private void updateHorizontalScrolling(ReportOutputModel sortState) {
        // Example: 9 primary items exceed the limit of 8, so auto-resize is turned off and the
        // scroll bar stays visible; 8 or fewer are fitted by resizing subsequent columns.
        if (primaryColumns.size() > maxAutoResizeColumns) {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            scrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            scrollPane.repaint();
        } else {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            scrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.repaint();
        }
    }

    private void restoreColumnWidths() {
        try {
            // widthsLoading is cleared first, which permits later saves. Stored widths below 10
            // count as unset and become 200.
            widthsLoading = false;
            ProjectStorage config = jX().GetStorage();
            int width = 0;
            width = config.getInt(overviewColumnKey + searchEngineMode +
                this.host.getReportType(),
                200);
            if (width < 10) {
                width = 200;
            }
            table.SetColumnWidth(0, width);
            // With at most one source item, column 1 is collapsed to width 0. saveColumnWidths
            // skips a zero width for column 1, so its stored width is left alone.
            if (countSourceItems() <= 1) {
                table.SetColumnWidth(1, 0);
            } else {
                width =
                    config.getInt(secondOverviewColumnKey +
                    searchEngineMode +
                    this.host.getReportType(), 200);
                if (width < 10) {
                    width = 200;
                }
                table.SetColumnWidth(1, width);

            }
            // Only while not auto-resizing is the chosen width mode applied on top of the restored
            // widths. Failures are logged at FINE and leave the widths as they were.
            if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS)
                widthManager.applyColumnWidths(widthManager.getMode(), table);
        } catch (Exception e1) {
            AbstractApplication.log(Level.FINE,
                "Exception sorting the array!", e1);
        }
    }

    private int computeRestColumnWidth() {
        // Counts the primary columns plus one, plus one more when there is more than one source
        // item, and compares the result with the column model. On a mismatch it returns the stored
        // value, default 100. Otherwise it averages columns 1 to count−1: 3 primary items and 2
        // source items give 5, so the widths of columns 1 to 4 are summed and divided by 4.
        int width = 0;
        int colCount = this.primaryColumns.size();
        colCount++;
        if (countSourceItems() > 1)
            colCount++;
        TableColumnModel model = table.getColumnModel();
        if (colCount != model.getColumnCount())
            return jX().GetStorage().getInt(
                overviewColumnKey + searchEngineMode +
                restKey +
                host.getReportType(), 100);
        for (int i = 1; i < colCount; ++i) {
            width += model.getColumn(i).getWidth();
        }
        colCount -= 1;
        if (colCount == 0)
            return 100;
        return width / colCount;
    }

    private void loadData(final ProgressFilter progressFilter) {
        // Report type 0 loads queries and pages, type 1 search engines and pages, type 2 search
        // engines and queries. Any other type leaves the lists as they were.
        switch (host.getReportType()) {
        case 0:
            loadKeywordColumns(progressFilter);
            break;
        case 1:
            loadSearchEngineColumns(progressFilter);
            break;
        case 2:
            loadMixedColumns(progressFilter);
            break;
        }
    }

    /**
     * Fills the primary and secondary column lists with items of the given
     * types (0 search engine, 1 query, 2 page) and sorts them.
     */
    private void fillColumns(ProgressFilter progressFilter,Collection firstColumns,
                             int firstType, Vector tempPrimary,
                             Collection secondColumns, int secondType,
                             Vector tempSecondary,
                             Project project) {
        // Items are appended, so callers clear the lists first, and every ID must be an Integer.
        if (tempPrimary == null || tempSecondary == null)
            return;

        ItemComparator comparator = new ItemComparator(project, progressFilter);

        boolean ascending;

        if (firstColumns != null) {
            for (Iterator iter = firstColumns.iterator(); iter.hasNext(); ) {
                Object obj = iter.next();
                Integer index = (Integer) obj;
                switch (firstType) {
                case 0:
                    tempPrimary.add(new SearchEngineItem(project, index));
                    break;
                case 1:
                    tempPrimary.add(new QueryItem(project,
                        index,
                        project.
                        GetStorage().getQuery(progressFilter, index.
                        intValue())));
                    break;
                case 2:
                    tempPrimary.add(new PageItem(project, index,
                        project.GetStorage().getPageSet(progressFilter)
                        .
                        GetPageForId(
                        index.intValue())));
                    break;
                }
            }
            // Sets the direction for the primary sort. Queries and pages use their comparator's
            // own direction. Search engines use the stored SearchEngineSelection.SortOrder
            // (default true), and the engine comparator takes the stored result set and sort
            // column, which defaults to 5 here.
            ascending = true;
            if (firstType == 1) {
                ascending =
                    comparator.getQueryComparator().isAscending();
            } else if (firstType == 2) {
                ascending =
                    comparator.getPageComparator()
                    .isAscending();
            } else if (firstType == 0) {
                ascending = jX().GetStorage().getBoolean("SearchEngineSelection.SortOrder", true);
                comparator.getSearchEngineComparator().setResultSet(
                    Application.GetStorage().getSearchEngineResultSet(progressFilter));
                comparator.getSearchEngineComparator().setSortColumn(jX().GetStorage().getInt("SearchEngineSelection.SortByColumn",5));
                comparator.getSearchEngineComparator().setAscending(true);

            }
            // The live sort state's engine comparator receives the same result set and stored
            // column, plus the direction chosen for the primary items.
            if (sortState != null) {
                sortState.getItemComparator()
                    .getSearchEngineComparator().setResultSet(
                    Application.GetStorage().getSearchEngineResultSet(progressFilter));
                sortState.getItemComparator()
                    .getSearchEngineComparator().setSortColumn(jX().GetStorage().getInt("SearchEngineSelection.SortByColumn",5));
                sortState.getItemComparator()
                    .getSearchEngineComparator().setAscending(ascending);
            }
            comparator.setAscending(ascending);

            Collections.sort(tempPrimary, comparator);
        }
        // Secondary items are sorted with the comparator as set up for the primary type. If
        // firstColumns is null, that comparator keeps its initial direction.
        if (secondColumns != null) {
            for (Iterator iter = secondColumns.iterator(); iter.hasNext(); ) {
                Object obj = iter.next();
                Integer index = (Integer) obj;
                switch (secondType) {
                case 0:
                    tempSecondary.add(new SearchEngineItem(project, index)
                        );

                    break;
                case 1:
                    tempSecondary.add(new QueryItem(project,
                        index,
                        project.
                        GetStorage().getQuery(progressFilter, index.
                        intValue())));
                    break;
                case 2:
                    tempSecondary.add(
                        new PageItem(project, index,
                        project.
                        GetStorage().getPageSet(progressFilter).
                        GetPageForId(
                        index.intValue())));
                    break;
                }
            }

            Collections.sort(tempSecondary, comparator);
        }
    }

    private void loadSearchEngineColumns(final ProgressFilter progressFilter) {
        // Engine IDs arrive as strings under key "1" and are parsed to Integer; page IDs come from
        // the domain pages. Search-engine mode makes pages primary and engines secondary, and the
        // other mode swaps them.
        primaryColumns.clear();
        secondaryColumns.clear();
        Project project = jX();

        Collection searchEngines =
            project.GetStorage().getSearchEngineSet(progressFilter)
            .GetValues("1");
        ArrayList searchEngineIDs = new ArrayList();
        if (searchEngines != null) {
            for (Iterator iterator = searchEngines.iterator();
                 iterator.hasNext(); ) {
                searchEngineIDs.add(IntegerUtils.valueOf((String) iterator
                    .next()));
            }
        }

        ArrayList pageIDs = new ArrayList();
        Collection domainPages = project.GetDomainPages(progressFilter);
        if (domainPages != null) {
            for (Iterator iterator = domainPages.iterator();
                 iterator.hasNext(); ) {
                pageIDs.add(IntegerUtils.valueOf(((DomainPage)
                    iterator
                    .next()).GetId()));
            }
        }

        if (searchEngineMode) {
            fillColumns(progressFilter, pageIDs, 2,
                primaryColumns,
                searchEngineIDs, 0,
                secondaryColumns, jX());
        } else {
            fillColumns(progressFilter, searchEngineIDs,
                0,
                primaryColumns,
                pageIDs, 2, secondaryColumns,
                jX());
        }
    }

    private void loadKeywordColumns(final ProgressFilter progressFilter) {
        // Follows the same pattern for queries, taken from the query set under key 1, and pages:
        // pages are primary in search-engine mode, queries otherwise.
        primaryColumns.clear();
        secondaryColumns.clear();
        Project project = jX();

        // build the list of UI identifiers for queries
        Collection queries =
            project.GetStorage().getQuerySet(progressFilter)
            .GetValues(IntegerUtils.valueOf(1));
        ArrayList queryIDs = new ArrayList();
        if (queries != null) {
            for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
                queryIDs.add(IntegerUtils.valueOf(((Query) iterator.next())
                    .GetID()));
            }
        }

        ArrayList pageIDs = new ArrayList();
        Collection domainPages = project.GetDomainPages(progressFilter);
        if (domainPages != null) {
            for (Iterator iterator = domainPages.iterator();
                 iterator.hasNext(); ) {
                pageIDs.add(IntegerUtils.valueOf(((DomainPage)
                    iterator
                    .next()).GetId()));
            }
        }

        if (searchEngineMode) {
            fillColumns(progressFilter,pageIDs, 2,
                primaryColumns, queryIDs,
                1,
                secondaryColumns, jX());
        } else {
            fillColumns(progressFilter,queryIDs, 1,
                primaryColumns, pageIDs,
                2,
                secondaryColumns,
                jX());

        }
    }

    private void loadMixedColumns(final ProgressFilter progressFilter) {
        // Follows the same pattern for search engines and queries: engines are primary in
        // search-engine mode, queries otherwise.
        primaryColumns.clear();
        secondaryColumns.clear();
        Project project = jX();

        // build the list of UI identifiers for search engines
        Collection searchEngines =
            project.GetStorage().getSearchEngineSet(progressFilter)
            .GetValues("1");
        ArrayList searchEngineIDs = new ArrayList();
        if (searchEngines != null) {
            for (Iterator iterator = searchEngines.iterator();
                 iterator.hasNext(); ) {
                searchEngineIDs.add(IntegerUtils.valueOf((String) iterator
                    .next()));
            }
        }

        // build the list of UI identifiers for queries
        Collection queries =
            project.GetStorage().getQuerySet(progressFilter)
            .GetValues(IntegerUtils.valueOf(1));
        ArrayList queryIDs = new ArrayList();
        if (queries != null) {
            for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
                queryIDs.add(IntegerUtils.valueOf(((Query) iterator.next())
                    .GetID()));
            }
        }

        if (searchEngineMode) {
            fillColumns(progressFilter,searchEngineIDs,
                        0,
                        primaryColumns, queryIDs,
                        1,
                        secondaryColumns, jX());
        } else {
            fillColumns(progressFilter,queryIDs, 1,
                primaryColumns, searchEngineIDs,
                0,
                secondaryColumns,
                jX());
        }
    }

    private void saveColumnWidths() {
        // Nothing is stored while either list is empty or before the first restore. Three values
        // are written: the averaged data width under the rest key, column 0's width, and column
        // 1's width unless it is 0. Storage failures are ignored.
        if (primaryColumns == null || secondaryColumns == null || primaryColumns.size() ==
            0 || secondaryColumns.size() == 0) {
            return;
        }
        if(widthsLoading)
            return;
        int width = computeRestColumnWidth();
        int width1 = table.GetColumnWidth(0);
        int width2 = table.GetColumnWidth(1);
        ProjectStorage config = jX().GetStorage();
        try {
            config.putInt(overviewColumnKey + searchEngineMode +
                restKey +
                host.getReportType(), width);
            config.putInt(overviewColumnKey + searchEngineMode +
                this.host.getReportType(),
                width1);
            if(width2!=0)
                    config.putInt(secondOverviewColumnKey + searchEngineMode +
                    this.host.getReportType(), width2);
        } catch (Exception ex) {
        }
    }

    /**
     * opens an entry in the input panel that matches its type
     *
     * @param row int
     */
    private void openSelectedRow(int row) {
        // The row's column 0 item picks the input panel: type 0 is a search engine (params -3), 1
        // a query (-2), 2 a page (-4). The panel is applied only when the item is not already
        // selected there, so choosing a row for the current entry changes nothing.
        OverviewItem itemObject =
            (OverviewItem)reportData.getValueAt(row, 0);
        switch (itemObject.getType()) {
        case 0:
            Integer searchEngineID = itemObject.getId();
            InputPanelParams params;
            params = new InputPanelParams(-3);
            params.setValue(searchEngineID.toString(), false);
            SEInputPanel sePanel = SEInputPanel.getInstance((Project)getReportPanel().getProject());
            if (sePanel.getSelectedEngineId() != searchEngineID.intValue())
                sePanel.apply(params);
            break;
        case 1:
            Query query = (Query) itemObject.getObject();
            params = new InputPanelParams(-2);
            params.setValue(query.GetName(), false);
            KeywordInputPanel queryPanel =
                KeywordInputPanel.getInstance((Project)getReportPanel().getProject());
            Query currentQuery = queryPanel.getSelectedQuery();
            // With no current query the ID -1 never matches, so only the list of selected queries
            // can stop the apply.
            int current = (currentQuery != null) ? currentQuery.GetID() : -1;
            int next = query.GetID();
            if (next == current) {
                break;
            }
            Collection queries = queryPanel.getSelectedQueries();
            if (queries != null)
                for (Iterator iter = queries.iterator(); iter.hasNext(); ) {
                    Query queryItem = (Query) iter.next();
                    if (queryItem.GetID() == next) {
                        return;
                    }
                }
            queryPanel.apply(params);
            break;
        case 2:
            Integer pageInt = itemObject.getId();
            int pageId = pageInt.intValue();
            params = new InputPanelParams(-4);
            params.setValue(pageInt.toString(), false);

            URLInputPanel pagePanel =
                URLInputPanel.getInstance((Project)getReportPanel().getProject());
            Collection pages = pagePanel.getSelectedPages();
            if (pages != null)
                for (Iterator iter = pages.iterator(); iter.hasNext(); ) {
                    DomainPage domainPage = (DomainPage) iter.next();
                    if (domainPage.GetId() == pageId) {
                        return;
                    }
                }
            pagePanel.apply(params);
            break;
        }
    }

    private void refreshOnDataChange(int startDate, int endDate) {
        // refresh holds one of three outcomes: null does nothing, false rebuilds rows, true also
        // reloads ranks. Most later steps set it only while it is still null, but a selection
        // change and a report type change force true.
        Boolean refresh = null;
        DataFilterSetting filter = reportSource.getFilterSetting();

        // A changed filter of type -2, -3, -4 or -5 is checked first. When evaluateFilter returns
        // null the method ends at once, skipping the remaining checks and their snapshot updates.
        if ((filter != null) &&
            ((filter.getFilterType() == -4) ||
             (filter.getFilterType() == -3) ||
             (filter.getFilterType() == -2) ||
             (filter.getFilterType() == -5)) &&
            (!filter.equals(lastFilter))) {
            lastFilter = filter;
            refresh = evaluateFilter(filter);
            if (refresh == null) {
                return;
            }
        }
        DataRange br = toDataRange(this.host.getView().getSelection());
        if ((br != null) && (!br.equals(lastSelection))) {
            lastSelection = br;
            refresh = true;
        }
        OverviewReportSEView changeView = host.getView();
        int viewIndex = changeView.getViewIndex();
        if ((refresh == null) && (viewIndex != lastViewIndex)) {
            lastViewIndex = viewIndex;
            refresh = false;
        }
        // A toggled filter leads to a rebuild only when nothing else has decided and the view
        // index is not 0. The new state is recorded either way.
        if (lastFilterEnabled != host.isFilterEnabled()) {
            lastFilterEnabled = host.isFilterEnabled();
            if ((refresh == null) && (viewIndex != 0)) {
                refresh = false;
            }
        }
        String newText = changeView.getFilterText();

        // The first text seen is only recorded. Later differing text gives false when nothing else
        // has decided: from null to "seo" just stores "seo", while a following change to "seo
        // tools" rebuilds rows.
        if ((filterText == null) || (!filterText.equals(newText))) {
            if ((refresh == null) && (filterText != null)) {
                refresh = false;
            }
            filterText = newText;
        }
        // A report type different from the one refreshRows last recorded upgrades null or false to
        // true.
        if ((host.getReportType() != lastReportType) &&
            ((refresh == null) || (!refresh))) {
            refresh = true;
        }
        if (refresh == null) {
            return;
        }
        if (refresh) {
            refresh(startDate, endDate, true, this);
        } else {
            refresh(startDate, endDate, false, this);
        }
    }

    private Project jX() {
        // Returns the report panel's project; the report panel must be an OverviewReport for the
        // cast to hold.
        return (Project) ((OverviewReport)
            getReportPanel()).getProject();
    }

    private String getDataColumnName(int column) {
        // Indexes count from the table's left edge. With a one-entry rank order, column 2 gets the
        // rank column's localized name. Column 3 gives index 1, which is reduced to 0 and labels
        // the first primary item with its protocol.
        if (this.primaryColumns == null) {
            return "";
        } else {
            int relativeIndex = column - 2;

            String rankColName = this.getRankColumnName(relativeIndex);
            if (rankColName == null) {
                if (this.hasRankColumns()) {
                    relativeIndex -= seView.getRankColumnCount();
                }
                OverviewItem item =
                    (OverviewItem)this.primaryColumns.get(relativeIndex);
                return ReportUtils.getEntryLabelWithProtocol(item, true);
            }

            return rankColName;
        }
    }

    private Object getRankValue(int row, int column) {
        // column is relative to the data columns. A rank column reads one value from the row's
        // first item's page, or from the second item's page in report type 2. Rank order entries 0
        // and 1 select the two DomainPage rank getters, and an item that is not a DomainPage gives
        // null. Other columns go to getRankDataValue.
        if (!this.hasRankColumns()) {
            return this.getRankDataValue(row, column);
        } else {
            int[] rankOrder = seView.getRankOrder();

            if ((rankOrder != null) && (rankOrder.length > 0) &&
                (column < rankOrder.length)) {
                OverviewRow oView =
                    (OverviewRow)this.rows.get(row);
                if (oView != null) {
                    int repType = this.getReportType();
                    boolean secValues = (repType == 2);

                    try {
                        DomainPage page = null;

                        if (!secValues) {
                            page =
                                (DomainPage)oView.getFirstItem().getObject();
                        } else {
                            page =
                                (DomainPage)oView.getSecondItem().getObject();
                        }

                        if (rankOrder[column] == 0) {
                            return page.GetGooglePageRank();
                        } else if (rankOrder[column] == 1) {
                            return page.GetAlexaPageRank();
                        }
                    } catch (ClassCastException cce) {
                        return null;
                    }
                }

                return null;
            }
            return this.getRankDataValue(row, column);
        }
    }

    private Object getRankDataValue(int row, int column) {
        // Subtracts the rank columns and indexes the row's rank data array. With two rank columns,
        // data column 3 reads element 1; an index outside the array gives null.
        if (hasRankColumns()) {
            column -= seView.getRankColumnCount();
        }
        OverviewRow oView =
            (OverviewRow)this.rows.get(row);
        OverviewRankData value = null;
        OverviewRankData[] rankData = oView.getRankData();
        if ((column >= 0) && (column < rankData.length)) {
            value = rankData[column];
        }
        return value;
    }

    // returns column name that corresponds to page rank criterion
    private String getRankColumnName(int col) {
        // Returns the localized label of RANK_COLUMN_KEYS at the column's rank order entry, or
        // null when the column lies past the rank columns or there are none.
        int[] rankOrder = seView.getRankOrder();
        if (this.hasRankColumns() && (rankOrder.length > 0) &&
            (col < rankOrder.length)) {
            return Messages.getString(resourceBundle, OverviewReport.RANK_COLUMN_KEYS[
                rankOrder[col]]);
        }
        return null;

    }

    private String getTypeTitle() {
        // Header title for column 1, chosen by report type; null for any type outside 0 to 2.
        switch (this.host.getReportType()) {
        case 0:
            return seTitle;
        case 1:
            return queryTitle;
        case 2:
            return crTitle;
        default:
            return null;
        }
    }

    /**
     * One comparator shared by all instances. buildSearchEngineKeys overwrites its result set,
     * column and direction on every call.
     */
    private static SearchEngineComparator sortComparator;
    private static SearchEngineComparator getSortComparator(){
        if(sortComparator == null){
            sortComparator = new SearchEngineComparator();
        }
        return sortComparator;
    }

    private String getFirstColumnTitle() {
        // Header title for column 0, which depends on both mode and report type; null for types
        // outside 0 to 2.
        if (searchEngineMode) {
            switch (this.host.getReportType()) {
            case 0:
                return queryTitle;
            case 1:
                return seTitle;
            case 2:
                return queryTitle;
            }
        } else {
            switch (this.host.getReportType()) {
            case 0:
                return crTitle;
            case 1:
                return crTitle;
            case 2:
                return seTitle;
            }
        }

        return null;
    }

    public void resetViewIndex() {
        // -1 makes the next refreshOnDataChange see a view change.
        lastViewIndex = -1;
    }

    public ReportOutputModel getSortState() {
        return sortState;
    }

    static class IntPair {
        private int first;
        private int second;
        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Opens the selected row's item in its input panel once the selection settles. No selection
     * (-1) does nothing.
     */
    class RowSelectionListener implements ListSelectionListener {
        public RowSelectionListener() {
        }

        public void valueChanged(ListSelectionEvent event) {
            if (event.getValueIsAdjusting()) {
                return;
            }
            int viewRow = table.getSelectedRow();
            if (viewRow < 0) {
                return;
            }
            openSelectedRow(viewRow);
        }
    }

    /**
     * Renders the two item columns. A null value yields no component. The foreground is the item's
     * entry color unless the row is selected. With alternating colors, even rows get ROW_COLOR and
     * odd rows the alternate color. The component finally passes through CellDecorator.
     */
    static class ColorRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
            String label = null;
            if (value == null) {
                return null;
            }

            if (column == 0) {
                setBorder(UserInterface.CELL_BORDER);
            }

            if (table.getRowCount() <= 0) {
                return this;
            }

            Color c = ReportUtils.getEntryColor((OverviewItem) value);
            Object entry = null;

            OverviewItem reportItem = (OverviewItem) value;
            int type = reportItem.getType();

            // Page items show their display URL; other items show the label from ReportUtils.
            if (type == 2) {
                label =
                    ((DomainPage) reportItem.getObject()).toDisplayURL();
            } else {
                label = ReportUtils.getEntryLabel((OverviewItem) value);
            }

            setText(label);

            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(c);

                if (ReportColors.useAlternateRowColors()) {
                    setBackground((row % 2 ==
                        0) ? ReportColors.ROW_COLOR :
                        ReportColors.getAlternateRowColor());
                } else {
                    setBackground(ReportColors.ROW_COLOR);
                }
            }
            return CellDecorator.decorate(this, isSelected, column, column,
                c, false);
        }
    }

    /**
     * Rank cell built from two halves of a 1×2 grid. The position label sits at the right edge of
     * the left half and the change label at the left edge of the right half, so the two meet in
     * the middle.
     */
    public static class PositionAndChangePanel extends JPanel {

        private JLabel mPostitionLabel;
        private JLabel mChangeLabel;
        private JPanel mPositionPanel;
        private JPanel mChangesPanel;

        public PositionAndChangePanel() {
            setLayout(new GridLayout(1, 2));
            mPositionPanel = new JPanel(new GridBagLayout());
            mChangesPanel = new JPanel(new GridBagLayout());
            add(mPositionPanel);
            add(mChangesPanel);

            // One constraints object is reused; only the anchor and insets change for the change
            // label.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();

            mPostitionLabel = new JLabel();

            gridBagConstraints.anchor = GridBagConstraints.EAST;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.insets = new Insets(1, 0, 0, 2);

            mPositionPanel.add(mPostitionLabel, gridBagConstraints);

            mChangeLabel = new JLabel();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(0, 2, 0, 0);

            mChangesPanel.add(mChangeLabel, gridBagConstraints);
            setSelectionColor(Color.WHITE);

            mPostitionLabel.setOpaque(true);
            mChangeLabel.setOpaque(true);
            setOpaque(true);
            mPositionPanel.setOpaque(true);
            mChangesPanel.setOpaque(true);
        }

        /**
         * Replaces the position text with an icon.
         */
        public void SetNoComparisonImage(ImageIcon image) {
            mPostitionLabel.setText("");
            mPostitionLabel.setIcon(image);
        }

        public void setToolTip(String text) {
            mPostitionLabel.setToolTipText(text);
            mChangeLabel.setToolTipText(text);
            mPositionPanel.setToolTipText(text);
            mChangesPanel.setToolTipText(text);
            super.setToolTipText(text);
        }

        public void SetPosition(String text) {
            SetPosition(text, false);
        }

        public void SetPosition(String text, boolean bold) {
            mPostitionLabel.setText(text);
            mPostitionLabel.setIcon(null);
            if (bold)
                mPostitionLabel.setFont(ChangePanel.kBoldFont);
            else
                mPostitionLabel.setFont(ChangePanel.kPlainFont);
        }

        public void SetPositionFont(Font font) {
            mPostitionLabel.setFont(font);
        }

        public void SetChange(ImageIcon image, String text) {
            SetChange(image, text, false);

        }

        /**
         * The bold flag sets the position label's font too, overriding any font set through
         * SetPosition.
         */
        public void SetChange(ImageIcon image, String text, boolean bold) {
            mChangeLabel.setIcon(image);
            mChangeLabel.setText(text);
            if (bold) {
                mPostitionLabel.setFont(ChangePanel.kBoldFont);
                mChangeLabel.setFont(ChangePanel.kBoldFont);
            } else {
                mPostitionLabel.setFont(ChangePanel.kPlainFont);
                mChangeLabel.setFont(ChangePanel.kPlainFont);
            }
        }

        public void setSelectionColor(Color color) {
            mPostitionLabel.setBackground(color);
            mChangeLabel.setBackground(color);
            setBackground(color);
            mPositionPanel.setBackground(color);
            mChangesPanel.setBackground(color);
        }

        public void setTextColor(Color color) {
            mPostitionLabel.setForeground(color);
            mChangeLabel.setForeground(color);
            setForeground(color);
            mPositionPanel.setForeground(color);
            mChangesPanel.setForeground(color);
        }

        public void SetBackgroundColor(Color color) {
            mPostitionLabel.setBackground(color);
            mChangeLabel.setBackground(color);
            setBackground(color);
            mPositionPanel.setBackground(color);
            mChangesPanel.setBackground(color);

        }

        public void SetPageRankCells(PageRank rank) {
            SetPageRankCells(rank, false);
        }

        public void SetPageRankCells(PageRank rank, boolean bold) {
            if (rank == null)
                return;
            SetPageRankCells(rank.GetPageRank(),
                             rank.GetPrevPageRank(),
                             rank.GetPrevPageRankDate(),
                             rank.IsGoogleRank(), bold);
        }

        public void SetPageRankCells(int mCurPosition,
                                     int mLastPosition,
                                     int mLastPositionDate,
                                     boolean google,
                                     boolean bold) {

            // A negative current position shows "-" with no change. Otherwise a positive
            // last-change date adds a date tooltip, and a non-negative last position adds a change
            // icon and text. The google flag swaps the arguments given to compareRanks: current 3
            // and last 5 compare as (5, 3) with the flag and (3, 5) without it.
            setToolTipText(null);
            if (mCurPosition < 0) {
                SetPosition("-", bold);
                SetChange(null, "", bold);
            } else {
                SetPosition(Integer.toString(mCurPosition), bold);
                if (mLastPositionDate > 0) {
                    JulianDay date = new JulianDay(mLastPositionDate);
                    final String globalDateFormat =
                        Application.GetDateFormatter().format(date.GetGregorianDate());

                    setToolTipText(Messages.getString(Application.GetResourceBundle(),
                        "last.change.date") +
                        " " +
                        globalDateFormat);
                }

                if (mLastPosition >= 0) {
                    ImageIcon icon;
                    int im = 0;
                    if (google) {
                        im = OverviewReport.compareRanks(mLastPosition, mCurPosition);
                    } else {
                        im = OverviewReport.compareRanks(mCurPosition,
                            mLastPosition);

                    }

                    icon = OverviewReport.getChangeIcon(im);
                    SetChange(icon, RankData.GetChangeText(mCurPosition,
                        mLastPosition),
                        bold);
                } else {
                    SetChange(null, "", bold);
                }
            }

        }
    }

    /**
     * Renders PageRank cells, OverviewRankData cells and null; any other value gets no component.
     * Stored positions are zero-based, so position 0 displays as "1".
     */
    class NumberRenderer extends PositionAndChangePanel
        implements TableCellRenderer {
        private final String kNotFoundStr =
            Messages.getString(resourceBundle, "cr.no");
        private final Color kSelectedColor;
        private final Color kSelectionColor;

        private final String kNotFoundToolTip =
        Messages.getString(resourceBundle, "data.not.found");
        private final String kDroppedTip =
            Messages.getString(resourceBundle, "current.filter.dropped");

        public NumberRenderer() {
            // A throwaway text field supplies the look and feel's selection colors.
            JTextField temp = new JTextField();
            kSelectedColor = temp.getSelectedTextColor();
            kSelectionColor = temp.getSelectionColor();
        }

        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus, int row,
            int column) {

            if ((value == null) || (value instanceof OverviewRankData) ||
                (value instanceof PageRank)) {
                if (value != null) {
                    if (value instanceof PageRank) {
                        PageRank rank = (PageRank) value;
                        SetPageRankCells(rank);
                    } else {
                        // show the value
                        OverviewRankData rankData = (OverviewRankData)
                            value;
                        int newRank = rankData.GetPosition();
                        // A negative position means no rank. The tooltip says dropped when a
                        // previous position exists, and not found otherwise.
                        if (newRank < 0) {

                            int oldRank = rankData.GetPrevPosition();

                            if (oldRank >= 0) {
                                setToolTip(kDroppedTip);
                            } else {
                                setToolTipText(kNotFoundToolTip);
                            }

                            // An end-date Julian day of -1 switches the display: the not-found
                            // text replaces the blank position, and for position -1 the
                            // no-comparison icon replaces the change text.
                            if (reportSource.getEndDateField().getDate().
                                GetJulianDay() != -1)
                                SetPosition("");
                            else
                                SetPosition(kNotFoundStr);
                        } else {
                            setToolTipText(Messages.getString(resourceBundle,
                                "show.position") + " (" +
                                Messages.getString(resourceBundle,
                                "double.click") + ")");
                            SetPosition(Integer.toString(newRank +
                                1));
                        }
                        if (reportSource.getEndDateField().getDate().GetJulianDay() !=
                            -1)
                            SetChange(OverviewReport.getChangeIcon(OverviewReport.getRankChange(
                            rankData)), rankData.
                            GetChangeText());
                        else {
                            SetChange(null, "");
                            if (rankData.GetPosition() == -1) {
                                SetNoComparisonImage(OverviewReport.
                                    getChangeIcon(OverviewReport.
                                    getRankChange(rankData)));
                            }
                        }
                    }
                } else {
                    // A null cell means no rank data. With an end date it shows the not-updated
                    // icon; otherwise it shows only the no-comparison icon for a null change.
                    if (reportSource.getEndDateField().getDate().GetJulianDay() != -1) {
                        setToolTipText(Messages.getString(Application.
                            GetResourceBundle(),
                            "not.updated"));
                        SetPosition("");
                        SetChange(ReportUtils.notUpdatedIcon, "");
                    } else {
                        SetChange(null, "");
                        SetNoComparisonImage(OverviewReport.getChangeIcon(OverviewReport.
                            getRankChange(null)));
                    }

                }
                SetColor(row, isSelected);
            } else {
                SetColor(row, isSelected);
                return null;
            }
            return this;

        }

        private void SetColor(int row, boolean isSelected) {
            // Unselected text is black when ShowSquare holds, and otherwise takes the color of the
            // row's column 0 item.
            if (isSelected == false) {
                setTextColor((AbstractApplication.ShowSquare()) ? Color.black :
                    ReportUtils.getEntryColor((OverviewItem) reportData.
                    getValueAt(row, 0)));
                setSelectionColor(Color.WHITE);
                if (ReportColors.useAlternateRowColors()) {
                    if (ReportColors.useAlternateRowColors()) {
                        SetBackgroundColor((row % 2 ==
                            0) ? ReportColors.ROW_COLOR :
                            ReportColors.
                            getAlternateRowColor());
                    } else {
                        SetBackgroundColor(ReportColors.ROW_COLOR);
                    }
                }
            } else {
                setTextColor(kSelectedColor);
                setSelectionColor(kSelectionColor);
            }
        }

    }

    /**
     * Column classes steer which renderer is used: column 0 is String, column 1 Integer, then
     * PageRank for rank columns and OverviewRankData for the rest.
     */
    class ReportData extends AbstractTableModel {
        @Override
        public Class getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return String.class;
            }
            if (columnIndex == 1) {
                return Integer.class;
            }
            if (!hasRankColumns()) {
                return OverviewRankData.class;
            } else {
                columnIndex -= 2;
                if (columnIndex < seView.getRankColumnCount()) {
                    return PageRank.GetClass();
                }
                return OverviewRankData.class;
            }

        }

        /**
         * column counts from the first data column.
         */
        public boolean IsRankColumn(int column) {
            boolean result = false;
            if (hasRankColumns()) {
                result = column < seView.getRankColumnCount();
            }
            return result;
        }

        public OverviewRow GetRow(int rowIndex) {
            if (rows == null) {
                return null;
            }
            return (OverviewRow) rows.get(rowIndex);

        }

        public int getRowCount() {
            if (rows == null) {
                return 0;
            }
            return rows.size();
        }

        public int getDataColumnCount() {
            if (primaryColumns == null) {
                return 1;
            }
            int rankCount = hasRankColumns() ? seView.getRankColumnCount() : 0;

            return primaryColumns.size() + rankCount;

        }

        /**
         * Example: 3 primary items and 1 rank column give 2 + 4 = 6 columns.
         */
        public int getColumnCount() {
            if (primaryColumns == null) {
                return 1;
            }
            return 2 + getDataColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return getFirstColumnTitle();
            }
            if (column == 1) {
                return getTypeTitle();
            }
            return getDataColumnName(column);
        }

        public Object getDataValue(int rowIndex, int columnIndex) {
            if (!ReportUtils.isValidIndex(rows, rowIndex)) {
                return null;
            }
            return getRankValue(rowIndex, columnIndex);
        }

        public Object getValueAt(int row, int column) {
            if (!ReportUtils.isValidIndex(rows, row)) {
                return null;
            }

            OverviewRow oView =
                (OverviewRow)rows.get(row);
            if (column == 0) {
                return oView.getFirstItem();
            } else if (column == 1) {
                return oView.getSecondItem();
            }
            // Columns past 1 are shifted by two, because getRankValue works on data-relative
            // indexes.
            column -= 2;
            return getRankValue(row, column);
        }
    }

    /**
     * Loads the two change arrows once and shows an icon only on the current sort column.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {
        public HeaderRenderer() {
            super();
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
            if (upIcon == null) {
                URL urlUp =
                    ClassLoader.getSystemResource(
                    "com/evdevel/awebrank/ui/upchange.gif");
                upIcon = new ImageIcon(urlUp);
            }
            if (downIcon == null) {
                URL urlDown =
                    ClassLoader.getSystemResource(
                    "com/evdevel/awebrank/ui/downchange.gif");
                downIcon = new ImageIcon(urlDown);
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            Font headerFont = header.getFont();

            // Column 1 never gets an icon, and without a sort state the icon is left as it was.
            int sortedColumnIndex = column;
            ReportOutputModel sortState = OverviewReportOutputPanel.this.sortState;
            if (sortState != null) {
                if (sortedColumnIndex == 1) {
                    setIcon(null);
                } else if (sortedColumnIndex != sortState.getSortColumn()) {
                    setIcon(null);
                } else {
                    setIcon(GetImageIcon(sortedColumnIndex));
                }
            }

            setFont(headerFont);
            if (value == null) {
                setText("");
            } else {
                setText(value.toString());
            }
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setToolTipText(getText());

            return this;
        }

        private ImageIcon GetImageIcon(int colIndex) {
            ImageIcon icon;
            ReportOutputModel sortState = OverviewReportOutputPanel.this.sortState;
            if (sortState == null) {
                return null;
            }

            // Column 0 always shows the standard arrows. In both icon sets, ascending picks the up
            // icon.
            if ((sortState.isSortByChange()) && (colIndex != 0)) {
                // sorting by change uses the change arrows
                icon = (sortState.isAscending()) ? upIcon :
                    downIcon;
            } else {
                icon = (sortState.isAscending()) ? UserInterface.getUpIcon() :
                    UserInterface.getDownIcon();
            }
            return icon;
        }
    }

    class HeaderClickListener implements ColumnClickListener {
        public void columnClicked(ColumnClickEvent event) {
            int viewColumn = event.getColumn();
            if (viewColumn == 1) {
                // cannot sort by second column
                return;
            }
            // No click toggles the direction stored in the sort state; the button only chooses
            // between sorting by value and by change.
            boolean leftClick = event.getMouseEvent().getButton() ==
                MouseEvent.BUTTON1;

            if (rows == null) {
                return;
            }
            table.getTableHeader().repaint();
            if (sortState == null) {
                return;
            }
            sortState.setSortColumn(viewColumn);
            // if data column is selected, store its title - useful when
            // dynamically changing modes
            int index = viewColumn - 2 - sortState.getRankColumnCount();
            // Column 0 and rank columns give a negative index, clamped to 0, so they store the
            // first primary item's identifier. Column 4 with one rank column stores the second
            // primary item's identifier.
            if (index < 0) {
                index = 0;
            }
            String columnIdentifier = primaryColumns.get(index).toString();
            sortState.setSortColumnId(columnIdentifier);
            // any other button sorts by change
            sortState.setSortByChange(!leftClick);

            try {
                // rows is sorted in place with the sort state as the comparator. Failures are
                // logged at FINE, and the table still redraws.
                Collections.sort(rows, sortState);
            } catch (Exception e1) {
                AbstractApplication.log(Level.FINE,
                    "Exception sorting the array!",
                    e1);
            }
            reportData.fireTableDataChanged();
        }
    }

    /**
     * Sets the header tooltip to the column identifier, but only when the pointer moves to a
     * different column.
     */
    static class HeaderTooltipListener extends MouseMotionAdapter {
        private TableColumn lastColumn;

        @Override
        public void mouseMoved(MouseEvent event) {
            TableColumn column = null;
            JTableHeader header = (JTableHeader) event.getSource();
            TableColumnModel model = header.getTable().getColumnModel();

            int columnIndex = model.getColumnIndexAtX(event.getX());

            if ((columnIndex < 0) || (columnIndex >= model.getColumnCount())) {
                return;
            }
            column = model.getColumn(columnIndex);
            if (column != lastColumn) {
                Object id = column.getIdentifier();
                String stringId = null;
                if (id != null) {
                    stringId = id.toString();
                }
                header.setToolTipText(stringId);
                lastColumn = column;
            }
        }

    }

    /**
     * Replays the stored mouse event through handleMouseAction, so the menu item acts like a
     * double click at that point.
     */
    private class OpenPositionAction extends AbstractAction {
        MouseEvent mEvent;

        public OpenPositionAction(MouseEvent event) {
            super();
            this.putValue(NAME,
                Messages.getString(resourceBundle, "show.position"));
            mEvent = event;
        }

        public void actionPerformed(ActionEvent event) {
            handleMouseAction(mEvent);
        }

    }

    private class TableMouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent event) {
            // Both press and release are checked, since platforms differ on which of the two is
            // the popup trigger.
            showContextMenu(event);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            showContextMenu(event);
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            // A single click only changes the selection, which RowSelectionListener handles;
            // double and later clicks act on the cell.
            if (event.getClickCount() == 1) {
                return;
            }
            handleMouseAction(event);
        }

        private void showContextMenu(MouseEvent event) {
            if (!event.isPopupTrigger()) {
                return;
            }

            int currentRow =
                table.rowAtPoint(event.getPoint());
            int currentCol =
                table.columnAtPoint(event.getPoint());

            // The cell under the pointer is selected first, which can fire RowSelectionListener.
            table.changeSelection(currentRow, currentCol,
                false,
                false);
            int col = table.ColumnAtPoint(event);
            JPopupMenu menu = null;
            // A show-position item appears over rank-data columns, which lie past any page-rank
            // columns. The width menu appears only while the table is not auto-resizing subsequent
            // columns.
            if (col >= 2) {
                boolean isRankColumn = false;
                if (!hasRankColumns()) {
                    isRankColumn = true;
                } else {
                    col -= 2;
                    isRankColumn = (col >= seView.getRankColumnCount());
                }

                if (isRankColumn) {
                    JMenuItem openMenuItem =
                        new JMenuItem(new OpenPositionAction(event));
                    menu = new JPopupMenu();
                    menu.add(openMenuItem);
                }
            }
            if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS) {
                if (menu == null)
                    menu = new JPopupMenu();
                if (col >= 2)
                    menu.addSeparator();
                menu.add(widthManager.getMenuItem());
            }
            if (menu != null)
                menu.show(event.getComponent(), event.getX(),
                    event.getY());
        }
    }

    /**
     * Persists the width mode per mode, defaulting to 2, and applies fixed widths for it.
     */
    private class ColumnWidthManager extends ColumnWidthMenu {
        @Override
        public void loadMode() {
            setMode(((ProjectStorage)jX().GetProjectStorage()).
                            getInt(widthResizeModeKey+searchEngineMode,
                                    2));

        }

        @Override
        public void saveMode() {
            ((ProjectStorage)jX().GetProjectStorage()).
                    putInt(widthResizeModeKey+searchEngineMode, getMode());

        }

        @Override
        protected void fitToHeaders() {
            applyColumnWidths(0, table);

        }

        @Override
        protected void setWideColumns() {
            applyColumnWidths(1, table);

        }

        @Override
        protected void setMediumColumns() {
            applyColumnWidths(2, table);

        }

        @Override
        protected void setNarrowColumns() {
            applyColumnWidths(3, table);

        }

        public void applyColumnWidths(int mode, FixedColumnsTable table){

             // Widths per mode: 0 uses the header text width plus 20, so a 40-pixel title gets 60;
             // 1 uses 200, 2 uses 100 and 3 uses 60. Each column i below the table's column count
             // is set at i plus the fixed column count, and the net gain/loss table is then told
             // to follow.
             Font headerFont = table.getTableHeader().getFont();
                int colCount = table.getColumnCount();
                int startIdx = table.GetFixedColumnCount();
                for (int i = 0; i < colCount; i++) {
                        int width = 200;
                        switch(mode)
                        {
                                case 0:
                                        String colName = table.getColumnName(i);
                                        width = table.getTableHeader().getFontMetrics(headerFont).stringWidth(colName);
                                        width = width + 20;
                                        setChecked(true, false, false, false);
                                        break;
                                case 1:
                                        width = 200;
                                        setChecked(false, false, false, true);
                                        break;
                                 case 2:
                                                    width = 100;
                                                    setChecked(false, false, true, false);
                                                    break;
                                 case 3:
                                                     width = 60;
                                                     setChecked(false, true, false, false);
                                                     break;
                        }
                        table.SetColumnWidth(i+startIdx, width);
                }
                table.repaint();
                netGainLossTable.NotifyModel();

        }
    }
}
