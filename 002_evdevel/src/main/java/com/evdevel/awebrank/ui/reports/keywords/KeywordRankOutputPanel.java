/*
 * Shows keyword rank rows for the selected search engine and pages in a Swing table and keeps them
 * in step with project changes. `loadData` chooses between three paths: a full re-query of the
 * project, a rebuild from the cached records, or a refresh of row state plus a repaint. Project
 * records (`rankData`) are filtered into `rankRows` by `ReportUtils.filterRankings` and
 * `applyFilter`, sorted by `rowComparator`, then copied into the `ReportData` model on the event
 * thread. `getOrCreateTablePanel` must create the table before `restoreLayout` runs, and
 * `restoreLayout` must build the model, renderers and comparator before data is shown. The popup
 * menu and the double-click action work on the selected row.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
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
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.DataRange;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.ReportInputListener;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportPanel;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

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

public class KeywordRankOutputPanel
  extends AbstractReportPanel
{
  private KeywordRankController controller;

  private ReportContext reportSettings;

  private CellRenderer cellRenderer;

  private HeaderRenderer headerRenderer;

  /**
   * Filtered and sorted rows; the table model keeps its own copy, so edits here show only after
   * the next `SetData`.
   */
  private Vector rankRows;

  /**
   * Range selection seen at the last reload; `checkAndReload` compares against it to decide on a
   * full reload.
   */
  private DataRange sourceSelection = null;

  /**
   * Filter id seen at the last check; it starts at -1, so the first check with any real id
   * triggers a rebuild.
   */
  private int lastViewId = -1;

  private boolean lastFilterEnabled;

  /**
   * Data filter seen at the last reload; a different one triggers a reload only when
   * `ReportContext.requiresReload` says so.
   */
  private DataFilterSetting lastDataSource = null;

  private ReportData tableModel;

  private KeywordRankComparator rowComparator;

  private ResourceBundle resourceBundle = com.evdevel.awebrank.Application.GetResourceBundle();

  private KeywordRankView view;

  private JPanel tablePanel;

  private JTable table;

  private Action openUrlAction;

  private Action copyLinkAction;

  private Action openPositionAction;

  private JPopupMenu popupMenu;

  private TopDateAction topDateAction;

  /**
   * Sort column read from storage in `initSorter`; `saveLayout` writes the column only when it
   * differs from this value.
   */
  private int sortColumn;

  public static final int columnCount = KeywordRankController.columnTitleKeys.length + 2;

  /**
   * Twice the column count; it is passed to the comparator and used as the base of the encoded
   * `defaultSortColumn`, whose terms all multiply by zero, so it evaluates to 0.
   */
  private static final int sortKeyRange = 2 * columnCount;

  private static final int sortBaseOffset = 0;

  /**
   * Value 1 is the column offset given to the header renderer and the click handler, matching the
   * query-title column that the model places before the visible columns.
   */
  private static final int sortAscDesc = 1;

  private static final int sortFlags = 3;

  public static final String sortByColumnKey = "QueryRank.SortByColumn";

  public static final int defaultSortColumn = 0 * sortKeyRange * sortKeyRange + 0 * sortKeyRange + 0;

  public static final String columnWidthKey = "QueryRank.ColumnWidth";

  /**
   * Records loaded from the project for the date range; `rebuildRows` derives `rankRows` from this
   * cache without querying again.
   */
  private ArrayList rankData;

  public KeywordRankOutputPanel(ReportPanel controller, ReportContext reportSettings, KeywordRankView view)
  {
    super(controller);

    this.controller = (KeywordRankController) controller;
    this.reportSettings = reportSettings;

    // The cast requires this panel to implement `ReportInputListener`; a panel that does not fails
    // here with a `ClassCastException`.
    this.reportSettings.addInputListener((ReportInputListener) this);

    rankRows = new Vector();
    rankData = new ArrayList();

    this.view = view;
  }

  @Override
  public boolean allowsFilter() {
    return true;
  }

  public void registerWithController() {
    controller.registerPanel(this);
  }

  /**
   * Lazily builds the table, and must run before `restoreLayout` and any data update, because they
   * use `table` directly. Column reordering is turned off so that view column 0 stays model column
   * 0, which the row actions rely on.
   */
  public JPanel getOrCreateTablePanel() {
    if (tablePanel == null) {
      tablePanel = new JPanel(new BorderLayout());
      table = new JTable();
      table.getTableHeader().setReorderingAllowed(false);
      CustomScrollPane jtbScrollPane = new CustomScrollPane(table);
      tablePanel.add(jtbScrollPane, BorderLayout.CENTER);
    }

    return tablePanel;
  }

  public JPanel getTablePanel() {
    return tablePanel;
  }

  @Override
  public String getTitleKey() {
    return null;
  }

  @Override
  public String getPanelName() {
    return "KeywordRankOutputPanel";
  }

  @Override
  public AbstractResultSet getResultSet() {
    return null;
  }

  @Override
  public synchronized void loadData() {
    // The filter combo is reset later on the event thread, so it runs after the current event
    // finishes rather than during `InitFilters`.
    view.getFilterCombo().InitFilters(view.hasDateRange(), this);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        view.getFilterCombo().ResetSelectedItem();
      }
    });

    SEInputPanel seInput = SEInputPanel.getDefault((Project) getReportPanel().getDocument());
    int searchEngine = seInput.getSelectedSEId();
    // With an unavailable engine or no selected pages, the table is emptied and nothing is loaded.
    if (!SearchEngineRegistry.getInstance().isAvailable(searchEngine)) {
      clearData();
      return;
    }

    AbstractList selectedPages = URLInputPanel.getInstance((Project) getReportPanel().getDocument()).getSelectedPages();
    if ((selectedPages == null) || (selectedPages.size() == 0)) {
      clearData();
      return;
    }

    int fromDate = reportSettings.getFromDatePicker().getDate().GetJulianDay();
    int toDate = reportSettings.getToDatePicker().getDate().GetJulianDay();

    // The first call always re-queries the project. Later calls act on the pending change for the
    // current view: data changes re-query, row changes rebuild from the cache, and no pending
    // change falls through to `checkAndReload`'s own comparison.
    if (!isInitialized()) {
      reloadRankData(true, fromDate, toDate, searchEngine, selectedPages);
      setInitialized();
      return;
    }

    ChangeType ct = controller.getChanges(controller.getCurrentView());
    if (ct == null) {
      checkAndReload(fromDate, toDate, searchEngine, selectedPages);
      return;
    }
    boolean isDataChange = isDataChange(ct);
    boolean isRowChange = isRowChange(ct);

    if (isDataChange) {
      reloadRankData(true, fromDate, toDate, searchEngine, selectedPages);
    } else if (isRowChange) {
      reloadRankData(false, fromDate, toDate, searchEngine, selectedPages);
    }
    // Pending changes are cleared even when neither kind matched, so the next call goes through
    // `checkAndReload`.
    controller.setChanges(controller.getCurrentView(), null);
  }

  @Override
  public int getInitialIndex() {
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
  public int getPeriodType() {
    return 0;
  }

  public Object getRowsCopy() {
    return new Vector(rankRows);
  }

  public void restoreLayout() {
    // Order matters: `initSorter` hands the comparator to `headerRenderer`, which `initTableModel`
    // creates on its first call.
    initTableModel();
    initSorter();
    ReportUtils.validateSortColumn(rowComparator, view.getVisibleColumns(), KeywordRankController.defaultColumns, 6);
    ReportUtils.restoreColumnWidth(getProject(), table.getColumnModel(), null, "QueryRank.ColumnWidth", 1);
  }

  /**
   * Uses 0 when no comparator exists yet; column widths are saved every time.
   */
  public void saveLayout() {
    ProjectStorage2 storage = getProject().GetProjectStorage();
    int column = sortBaseOffset;
    if (rowComparator != null)
      column = rowComparator.getSortColumn();
    if (column != sortColumn)
      storage.putInt("QueryRank.SortByColumn", column);
    ReportUtils.saveColumnWidths(getProject(), table.getColumnModel(), null, "QueryRank.ColumnWidth");
  }

  public void refreshColumns() {
    // Widths are saved before the structure change because, with Swing's default auto-create
    // setting, firing it rebuilds the column model; they are restored afterwards.
    ReportUtils.saveColumnWidths(getProject(), table.getColumnModel(), null, "QueryRank.ColumnWidth");
    tableModel.fireTableStructureChanged();
    headerRenderer.SetComparator(rowComparator);
    ReportUtils.restoreColumnWidth(getProject(), table.getColumnModel(), null, "QueryRank.ColumnWidth", 1);
  }

  /**
   * Enabled state is recomputed on every call, so each new popup reflects the current visible
   * columns.
   */
  private Action getCopyLinkAction() {
    if (copyLinkAction == null) {
      copyLinkAction = new KRCopyLinkAction();
    }

    copyLinkAction.setEnabled(isLinkColumnSelected());
    return copyLinkAction;
  }

  private void initTableModel()
  {
    // Renderers and mouse listeners are installed only on the first call, which keeps repeated
    // layout restores from stacking duplicate listeners. Later calls only swap in an empty model.
    if (tableModel == null) {
      tableModel = new ReportData();
      table.setModel(tableModel);
      initRenderers((Project) ((KeywordRankController) getReportPanel()).getDocument(), view);
      installMouseListeners();
    } else {
      tableModel = new ReportData();
      table.setModel(tableModel);
    }
  }

  private void initRenderers(Project project, OutputView view)
  {
    // Every model column reports `RankData.class`, so this one renderer draws every cell. On the
    // first call `rowComparator` may still be null here, and `initSorter` supplies it afterwards.
    cellRenderer = new CellRenderer(view);
    table.setDefaultRenderer(RankData.class, cellRenderer);

    JTableHeader header = table.getTableHeader();
    headerRenderer = new HeaderRenderer(rowComparator, this.view, columnCount, sortAscDesc);
    header.setDefaultRenderer(headerRenderer);

    table.setIntercellSpacing(new Dimension(0, 1));
    table.setShowVerticalLines(false); }

  private void installMouseListeners() { MouseHandler listener = new MouseHandler();
    table.addMouseListener(listener);

    JTableHeader header = table.getTableHeader();
    HeaderMouseHandler headerListener = new HeaderMouseHandler(table, headerRenderer, view);
    headerListener.setColumnOffset(sortAscDesc);

    header.addMouseListener(headerListener); }

  private void scheduleRepaint() {
    if (EventQueue.isDispatchThread())
      repaintTable();
    else
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          repaintTable();
        }
      });
  }

  private void repaintTable()
  {
    ReportUtils.toggleHorizontalLines(table, ReportColors.showHorizontalLines());
    table.repaint();
  }

  /**
   * With `reloadData` false, the cached `rankData` is reused. The current selection and data
   * filter are recorded as the baseline for later `checkAndReload` comparisons. Rows are rebuilt
   * without a refresh because the model is filled right after, on the event thread.
   */
  private void reloadRankData(boolean reloadData, int fromDate, int toDate, int searchEngineId, AbstractList pages) {
    if (reloadData) {
      rankData = getProject().GetKeywordsRankData(this, searchEngineId, pages, fromDate, toDate);
    }

    sourceSelection = toDataRange(controller.getCurrentView().getRangeSelection());
    lastDataSource = reportSettings.getDataFilter();

    rebuildRows(this, false);

    updateRowState(reloadData);

    if (EventQueue.isDispatchThread())
      applyDataToTable();
    else
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          applyDataToTable();
        }
      });
  }

  private void applyDataToTable()
  {
    ReportUtils.toggleHorizontalLines(table, ReportColors.showHorizontalLines());
    tableModel.SetData(rankRows);
    tableModel.fireTableDataChanged();
  }

  /**
   * Always refreshes each row's selected flag. URL colour, display text and attached queries are
   * refreshed only when data was not reloaded and the pending change carries those flags, since
   * freshly loaded records already include them.
   */
  private void updateRowState(boolean dataReloaded) {
    if (rankRows == null) {
      return;
    }
    ChangeType ct = controller.getChanges(controller.getCurrentView());

    Project project = getProject();
    boolean refreshQueries = (!dataReloaded) && (ct != null) && (ct.has(ChangeType.QUERIES));

    QueryResultSet queryResults = null;

    // Queries are loaded once for all rows rather than once per row.
    if (refreshQueries) {
      queryResults = project.GetQueries(this);
    }
    for (Iterator iter = rankRows.iterator(); iter.hasNext(); ) {
      RankData data = (RankData)iter.next();
      int keywordId = data.GetKeyId();
      data.SetSelected(project.IsKeywordInSelectedList(keywordId));

      if ((!dataReloaded) && (ct != null) && (ct.has(ChangeType.URLS))) {
        String url = data.GetURL();
        data.SetURLColor(project.GetURLColor(url, data.GetMatchedPages(), this));
        data.SetDisplayString(project.GetURLDisplayString(url, data.GetMatchedPages(), this));
      }

      if (refreshQueries) {
        Query qMem = data.GetAttachedQuery();
        Query qLoaded = queryResults.GetQuery(keywordId);

        // A row without a query takes the loaded one; otherwise only the colour is copied onto the
        // query it already holds.
        if (qMem == null)
          data.AttachQuery(qLoaded);
        else
          qMem.SetQueryColor(qLoaded.GetQueryColor());
      }
    }
  }

  private Action getOpenPositionAction() {
    if (openPositionAction == null) {
      openPositionAction = new OpenPositionAction();
    }

    return openPositionAction;
  }

  /**
   * Builds a fresh menu each time; the top-date item appears only when the row has a best date
   * that is neither null nor -1.
   */
  private JPopupMenu createPopupMenu(Integer bestDate) {
    popupMenu = new JPopupMenu();

    popupMenu.add(getOpenUrlAction());
    popupMenu.add(getCopyLinkAction());
    popupMenu.add(getOpenPositionAction());

    if ((bestDate != null) && (bestDate.intValue() != -1)) {
      topDateAction = new TopDateAction(bestDate, reportSettings);
      popupMenu.addSeparator();
      popupMenu.add(topDateAction);
    }
    return popupMenu;
  }

  private Action getOpenUrlAction() {
    if (openUrlAction == null) {
      openUrlAction = new OpenURLAction();
    }
    openUrlAction.setEnabled(isLinkColumnSelected());
    return openUrlAction;
  }

  synchronized void rebuildRows(ProgressFilter filter, boolean refresh) {
    // Rows are cleared first, so a missing cache or a foreign current view leaves the table empty.
    rankRows.clear();
    if (rankData == null) {
      return;
    }
    // When another view is current, view 0 is asked to refresh, but only if it is active and not
    // already refreshing, which stops a refresh from re-entering itself.
    if (!(controller.getCurrentView() instanceof KeywordRankView)) {
      // another view is current; let the keyword view refresh itself instead
      KeywordRankView ownerView = (KeywordRankView)controller.getView(0);

      if ((ownerView.isActive()) && (!ownerView.isRefreshing()))
      {
        ownerView.refresh();
      }
      return;
    }

    KeywordRankView currentView = (KeywordRankView)controller.getCurrentView();

    Filter filter2 = null;
    if (controller.isFilterEnabled()) {
      filter2 = currentView.getSelectedFilter();
    }

    // Filtering runs in two stages, the saved filter (if enabled) and then the text filter in
    // `applyFilter`; sorting happens last so the comparator sees only the surviving rows.
    rankRows.addAll(ReportUtils.filterRankings(
      filter2, 
      rankData, 
      getProject(), 
      false));
    applyFilter();
    ChangeType ct = controller.getChanges(controller.getCurrentView());

    resetSortIfChanged(rowComparator, ct);

    Collections.sort(rankRows, rowComparator);

    if (refresh)
      refreshTableData();
  }

  /**
   * Builds a new comparator from the stored column when the pending change includes queries or
   * URLs; a null comparator or no pending change keeps the current one.
   */
  private void resetSortIfChanged(KeywordRankComparator c, ChangeType changes)
  {
    if ((c == null) || (changes == null)) {
      return;
    }
    if ((changes.has(ChangeType.QUERIES)) || (changes.has(ChangeType.URLS)))
    {
      initSorter();
    }
  }

  private void refreshTableData() {
    if (EventQueue.isDispatchThread())
      refreshTableDataInEventThread();
    else
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          refreshTableDataInEventThread();
        }
      });
  }

  private void refreshTableDataInEventThread()
  {
    tableModel.SetData(rankRows);
    tableModel.fireTableDataChanged();
  }

  /**
   * Link actions are enabled only when visible column index 5 is among the view's visible columns;
   * a null list disables them.
   */
  private boolean isLinkColumnSelected() {
    int[] columns = view.getVisibleColumns();

    if (columns == null) {
      return false;
    }
    for (int i = 0; i < columns.length; i++) {
      if (columns[i] == 5) {
        return true;
      }
    }
    return false;
  }

  private Project getProject() {
    return (Project)((KeywordRankController)getReportPanel()).getDocument();
  }

  /**
   * Used when no change is pending. A different data filter triggers a reload only if
   * `requiresReload` agrees, while a different range selection always forces one. Toggling the
   * filter or picking another filter id rebuilds from the cache. For example, switching the filter
   * id from 3 to 4 with the same selection sets `rebuild` but not `isReload`, so
   * `rebuildRows(this, true)` runs. With nothing changed, only row state and the repaint are
   * refreshed.
   */
  private void checkAndReload(int dateFrom, int dateTo, int searchEngineId, AbstractList pages)
  {
    boolean isReload = false;

    DataRange sel = toDataRange(controller.getCurrentView().getRangeSelection());
    DataFilterSetting source = reportSettings.getDataFilter();

    if ((source != null) && (!source.equals(lastDataSource))) {
      lastDataSource = source;
      isReload = ReportContext.requiresReload(source);
    }

    if ((sel != null) && (!sel.equals(sourceSelection))) {
      sourceSelection = sel;
      isReload = true;
    }

    boolean rebuild = false;

    if (lastFilterEnabled != controller.isFilterEnabled()) {
      lastFilterEnabled = controller.isFilterEnabled();
      rebuild = true;
    }

    // When another view is current, the last id is reused, so that case never counts as a filter
    // change.
    int viewId = (controller.getCurrentView() instanceof KeywordRankView)
      ? ((KeywordRankView)controller.getCurrentView()).getSelectedFilterId() : lastViewId;
    if (lastViewId != viewId) {
      lastViewId = viewId;
      rebuild = true;
    }

    if (isReload) {
      reloadRankData(true, dateFrom, dateTo, searchEngineId, pages);
    } else {
      if (rebuild)
        rebuildRows(this, true);
      else {
        updateRowState(false);
        scheduleRepaint();
      }
    }
  }

  /**
   * These changes alter which rank records exist, so the project must be queried again.
   */
  private boolean isDataChange(ChangeType changeType) {
    return (changeType.has(ChangeType.KEYWORDS_ADDED)) || (changeType.has(ChangeType.KEYWORDS_REMOVED)) || (changeType.has(ChangeType.PAGES)) || (changeType.has(ChangeType.SEARCH_ENGINES)) || (changeType.has(ChangeType.RANKS_UPDATED)) || (changeType.has(ChangeType.RANKS_DELETED)) || (changeType.has(ChangeType.IMPORT)) || (changeType.has(ChangeType.PROJECT)) || (changeType.has(ChangeType.DATES));
  }

  /**
   * These changes affect only filtering, selection or decoration of rows that are already cached.
   */
  private boolean isRowChange(ChangeType changeType)
  {
    return (changeType.has(ChangeType.SELECTION)) || (changeType.has(ChangeType.FILTERS)) || (changeType.has(ChangeType.QUERIES)) || (changeType.has(ChangeType.URLS));
  }

  private void clearData() {
    if (rankData != null)
      rankData.clear();
    if (rankRows != null)
      rankRows.clear();
    refreshTableData();
  }

  /**
   * Reads the stored column (default 0), sorts ascending, and gives the comparator to the header
   * renderer so the header can show the sort state; `headerRenderer` must already exist.
   */
  private void initSorter() {
    sortColumn = getProject().GetProjectStorage().getInt("QueryRank.SortByColumn", defaultSortColumn);

    rowComparator = new KeywordRankComparator(sortColumn, sortFlags, columnCount, sortKeyRange);
    rowComparator.setProject(getProject());
    rowComparator.setSortDescending(false);
    headerRenderer.SetComparator(rowComparator);
  }

  /**
   * With filtering off, the rows are only sorted. With it on, criteria 1 keeps rows whose attached
   * query name matches the filter pane, and rows without a query are dropped. Criteria 0 matches
   * on the URL, and any other criteria value leaves the list empty.
   */
  public synchronized void applyFilter() {
    if (!controller.isFilterEnabled()) {
      Collections.sort(rankRows, rowComparator);
      return;
    }
    KeywordRankView view = (KeywordRankView)controller.getCurrentView();
    Vector filteredPos = new Vector();

    int criteria = view.getSelectedCriteria();

    Iterator iter = rankRows.iterator();
    ExtendedFilterPane efp = view.getFilterPane();
    while (iter.hasNext()) {
      RankData data = (RankData)iter.next();
      switch (criteria) {
      case 1:
        if ((data.GetAttachedQuery() != null) && ReportUtils.matchesExtendedFilter(efp, data.GetAttachedQuery().GetName()))
        {
          filteredPos.add(data);
        }
        break;
      case 0:
        if (ReportUtils.matchesExtendedFilter(efp, data.GetURL()))
        {
          filteredPos.add(data);
        }break;
      }
    }
    rankRows.clear();
    rankRows.addAll(filteredPos);
  }

  @Override
  public void onDeactivate()
  {
  }

  /**
   * A press with more than one click opens the URL. Popup triggers are checked on both press and
   * release because platforms differ on which of these events is the trigger.
   */
  private class MouseHandler extends MouseAdapter
  {
    private MouseHandler()
    {
    }

    public void mousePressed(MouseEvent e)
    {
      if (e.getClickCount() > 1) {
        KeywordRankOutputPanel.this.getOpenUrlAction().actionPerformed(null);
      }
      else
        showPopupIfTrigger(e);
    }

    public void mouseReleased(MouseEvent e) {
      showPopupIfTrigger(e);
    }

    private void showPopupIfTrigger(MouseEvent e) {
      if (e.isPopupTrigger()) {
        int row = KeywordRankOutputPanel.this.table.rowAtPoint(e.getPoint());
        // The row under the pointer is selected first, so that the menu actions, which read the
        // selected row, act on it.
        KeywordRankOutputPanel.this.table.changeSelection(row, 0, false, false);

        // Every column returns the whole row, so column 2 simply yields this row's `RankData`.
        RankData temp = (RankData)KeywordRankOutputPanel.this.table.getModel().getValueAt(row, 2);
        if (temp == null) {
          return;
        }
        Integer bestDate = temp.GetBestDate();

        JPopupMenu menu = KeywordRankOutputPanel.this.createPopupMenu(bestDate);
        menu.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  private class HeaderMouseHandler
    extends HeaderClickHandler
  {
    public HeaderMouseHandler(JTable table, HeaderRenderer rndr, OutputView ov)
    {
      super(table, rndr, ov);
    }

    @Override
    public void onSortPrepare()
    {
    }

    /**
     * Re-sorts the cached rows with the shared comparator and pushes them to the model, without
     * filtering or querying again.
     */
    @Override
    public void onSortChanged() {
      Collections.sort(rankRows, rowComparator);
      refreshTableData();
    }
  }

  private class OpenPositionAction extends AbstractAction
  {
    public OpenPositionAction() {
      putValue("Name", Messages.getString(resourceBundle, "show.position"));
    }

    public void actionPerformed(ActionEvent e) {
      CurrentRankOutputPanel.showPosition((RankData)KeywordRankOutputPanel.this.table.getModel().getValueAt(KeywordRankOutputPanel.this.table.getSelectedRow(), KeywordRankOutputPanel.this.table.convertColumnIndexToModel(0)));
    }
  }

  /**
   * Column 0 is the query title, and columns 1 to n map to the view's visible column indexes. For
   * example, visible columns {2, 5} give three columns, and column 2 is titled from
   * `columnTitleKeys[5]`. Every cell returns the whole `RankData`, which leaves the renderer to
   * pick the field.
   */
  private class ReportData extends AbstractTableModel
  {
    private Vector mData = new Vector();

    public ReportData()
    {
    }

    /**
     * Copies the rows, so later changes to `rankRows` do not reach the table until this is called
     * again.
     */
    public void SetData(Vector data) {
      mData.clear();
      mData.addAll(data);
    }

    public int getColumnCount() {
      return KeywordRankOutputPanel.this.view.getVisibleColumns().length + 1;
    }

    public int getRowCount() {
      return mData.size();
    }

    public String getColumnName(int column) {
      if (column == 0) {
        return Messages.getString(KeywordRankOutputPanel.this.resourceBundle, "query.title");
      }
      int[] columns = KeywordRankOutputPanel.this.view.getVisibleColumns();

      return Messages.getString(KeywordRankOutputPanel.this.resourceBundle, KeywordRankController.columnTitleKeys[columns[(column - 1)]]);
    }

    public Class getColumnClass(int columnIndex) {
      return RankData.class;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      return mData.get(rowIndex);
    }
  }

  private class KRCopyLinkAction extends CopyLinkAction
  {
    private KRCopyLinkAction()
    {
    }

    /**
     * Returns null when the selected cell holds no `RankData`.
     */
    protected String RetrieveLink()
    {
      int row = KeywordRankOutputPanel.this.table.getSelectedRow();
      int column = KeywordRankOutputPanel.this.table.convertColumnIndexToModel(0);
      Object data = KeywordRankOutputPanel.this.table.getModel().getValueAt(row, column);

      if (!(data instanceof RankData)) {
        return null;
      }
      return ((RankData)data).GetURL();
    }
  }

  private class OpenURLAction extends AbstractAction
  {
    public OpenURLAction()
    {
      putValue("Name", Messages.getString(KeywordRankOutputPanel.this.resourceBundle, "open.menu"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // Any column would do, since each cell holds the whole row.
      int col = 1;

      RankData temp = (RankData)KeywordRankOutputPanel.this.table.getModel().getValueAt(KeywordRankOutputPanel.this.table.getSelectedRow(), col);

      if (temp == null) {
        return;
      }
      String url = temp.GetURL();
      if (url == null) {
        return;
      }
      // Runs of whitespace become one `%20`, so "a  b" opens as "a%20b".
      Application.GetBrowserOpener().open(
        url.replaceAll("\\s+", "%20"));
    }
  }
}
