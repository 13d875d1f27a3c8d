/*
 * Shows rank positions for many rows over a series of dates as a chart above a table in a vertical
 * split pane, with subclasses supplying column names, the data source reload and how a filter
 * block is applied. refresh() drives the flow: it chooses between a full reload, a redraw, or an
 * update from the current selection, then reloadAll() loads data into the shared MultipleDateData,
 * rebuilds the visible rows through the search text and rank filter, sorts them, and schedules the
 * table model swap on the Swing event thread. Selecting table rows dims unselected chart series,
 * and header clicks resort through RowComparator. Divider location, fixed column widths and the
 * column width mode are stored per data folder in project storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.dates.DateTemplate;
import com.evdevel.awebrank.dates.RelativeDateTemplate;
import com.evdevel.awebrank.db.MultipleDateData;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.awebrank.ui.reports.ColumnWidthMenu;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.charts.ChartPanelWithLocale;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.DataRange;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.treetable.ColumnClickEvent;
import com.evdevel.ui.treetable.ColumnClickListener;
import com.evdevel.ui.util.CellDecorator;
import com.evdevel.util.JulianDay;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.jfree.chart.axis.NumberAxis;

public abstract class MultipleDateOutputPanel extends AbstractReportPanel {

  private JPanel rootPanel;
  private JSplitPane splitPane;
  private JPanel topPanel;
  private JPanel bottomPanel;
  protected FixedColumnsTable table;
  protected TableModel tableModel;
  protected MultipleDateSource source;
  protected ChartPanelWithLocale chartPanel;
  protected MultipleDateView view;
  protected MultipleDateData reportData;
  private static final String DIV_LOCATION_SUFFIX = ".DivLocation";
  private static final String FIRST_COLUMN_WIDTH_SUFFIX = ".FirstColumnWidth";
  private static final int DEFAULT_COLUMN_WIDTH = 200;
  private int[] columnWidths;
  /**
   * Number of leading name columns before the date columns; it also sizes columnWidths, so only
   * these leading widths are cached and persisted.
   */
  private int fixedColumnCount = 2;
  /**
   * Last selection range and filter block seen by updateFromSelection, kept so a repeated refresh
   * with the same values does not force a source reload.
   */
  private DataRange lastSelection = null;
  private DataFilterSetting lastBlock = null;
  private static final String RESIZE_MODE_KEY_SUFFIX = "MultipleDateColumnWidthResizeMode";
  private ColumnWidthMode columnWidthMode;

  public MultipleDateOutputPanel(ReportPanel parent, MultipleDateSource source, MultipleDateView view, int fixedColumnCount, MultipleDateData data) {
    super(parent);

    reportData = data;

    this.source = source;
    this.view = view;

    // Rows start sorted by the first fixed column, the row name, before any header click.
    RowComparator comparator = new RowComparator(fixedColumnCount);
    comparator.setSortColumn(0);

    reportData.setComparator(comparator);

    this.fixedColumnCount = fixedColumnCount;
    this.columnWidths = new int[this.fixedColumnCount];

    this.columnWidthMode = new ColumnWidthMode();
  }

  abstract protected String[] getColumnNames();

  @Override
  public JulianDay getStartDay() {
    return null;
  }

  @Override
  public JulianDay getEndDay() {
    return null;
  }

  @Override
  public int getPanelType() {
    return 2;
  }

  @Override
  public String getSettingsPrefix() {
    return getReportPanel().resolveDataFolder()+".MultipleDateOutputPanel";
  }

  @Override
  public String getSelectedDay() {
    return null;
  }

  @Override
  public AbstractResultSet getResultSet() {
    return null;
  }

  @Override
  public int getStatsMode() {
    return 0;
  }

  @Override
  public synchronized void refresh() {
    // Filters are reinitialized on every refresh, while the combo's selected item is reset later
    // on the event thread, after events already queued have run.
    view.getFilterCombo().InitFilters(view.isChangeShownInView(), this);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        view.getFilterCombo().ResetSelectedItem();
      }
    });

    // The first refresh always does a full load including the data source, then marks the panel
    // initialized and skips the change checks.
    if (!isInitialized()) {
      reloadAll(true);
      initialize();
      return;
    }

    // With no pending change for the current view item, only selection and filter block
    // differences can cause a source reload.
    ChangeType change = view.findFilter(view.getViewManager().getCurrentItem());
    if (change == null) {
      updateFromSelection();
      return;
    }

    // Data-affecting changes reload the source; colour and display changes reload from the
    // existing source and repaint; a change matching neither does nothing here.
    if (needsFullReload(change)) {
      reloadAll(true);

    } else if (needsRefresh(change)) {
      reloadAll(false);
      refreshViews();
    }

    // After a change is handled, the current item's filter is set to null.
    view.setFilter(view.getViewManager().getCurrentItem(), null);
  }

  private void updateFromSelection() {
    DataRange selection = getDataRange(view.getViewManager().getCurrentItem().getSelection());
    DataFilterSetting block = source.getFilterSetting();

    // keyChanged becomes true when a new block is accepted by applyBlock or when the selection
    // differs from the last one; a null block or null selection never forces a reload.
    boolean keyChanged = false;

    if (block != null && !block.equals(lastBlock)) {
      lastBlock = block;
      keyChanged = applyBlock(block);
    }

    if (selection != null && !selection.equals(lastSelection)) {
      lastSelection = selection;
      keyChanged = true;
    }

    reloadAll(keyChanged);
    refreshViews();
  }

  abstract protected boolean applyBlock(DataFilterSetting block);

  /**
   * May be called from any thread; table repaint is always done on the event dispatch thread.
   */
  public void refreshViews() {
    if (EventQueue.isDispatchThread()) {
      repaintTable();
    } else {
      SwingUtilities.invokeLater(new Runnable() {
                         public void run() {
                           repaintTable();
                        }
                      });
    }
  }

  private void repaintTable()
  {
    ReportUtils.toggleHorizontalLines(table, ReportColors.isAlternateRowColors());
    table.repaint();
  }

  private boolean needsFullReload(ChangeType change) {
    return change.contains(ChangeType.KEYWORDS) ||
           change.contains(ChangeType.SEARCH_ENGINES) ||
           change.contains(ChangeType.SITES) ||
           change.contains(ChangeType.COMPETITORS) ||
           change.contains(ChangeType.PROJECT) ||
           change.contains(ChangeType.DATES) ||
           change.contains(ChangeType.RANKINGS) ||
           change.contains(ChangeType.GROUPS) ||
           change.contains(ChangeType.LOCATIONS) ||
           change.contains(ChangeType.TAGS) ||
           change.contains(ChangeType.SETTINGS);
  }

  private boolean needsRefresh(ChangeType change) {
    return change.contains(ChangeType.COLORS) || change.contains(ChangeType.DISPLAY);
  }

  /**
   * The date template is pushed into the report data before loading so the load uses the current
   * dates; when sourceChanged is false only reloadData runs against the already loaded source.
   */
  private void reloadAll(boolean sourceChanged) {
    DateTemplate dateTemplate = source.getDateTemplate();
    reportData.setDateTemplate(dateTemplate);

    if (sourceChanged) {
      reloadDataSource();
    }

    reloadData();
    scheduleColumnUpdate();
  }

  /**
   * Refresh the content of the table
   * @param forceRefresh if false the rows are rebuilt from the current filters before the table is refreshed
   */
  public void refreshTable(boolean forceRefresh) {
    // With forceRefresh true the current row list is only resorted and republished, keeping any
    // previous filtering.
    if (!forceRefresh)
      rebuildRows();

    reportData.sortRows();
    tableModel.SetData(reportData.getRows(), reportData.getDates());

    tableModel.fireTableDataChanged();
  }


  /**
   * Rebuild the rows depending on new filter selection
   */
  protected synchronized void rebuildRows() {
    // Rows and visible entries are emptied first, so each call rebuilds them from the full lists
    // in getAllRows and getAllEntries.
    reportData.getRows().clear();
    reportData.getVisibleEntries().clear();

    // With no active filter, every row and entry is shown unfiltered and adjustedPositions are
    // cleared.
    if (!view.isFilterActive()) {
        for (RowData rowData : (Vector<RowData>) reportData.getAllRows())
          rowData.adjustedPositions = null;
        reportData.getRows().addAll(reportData.getAllRows());
        reportData.getVisibleEntries().putAll(reportData.getAllEntries());
        return;
    }
    // One OverviewRankData object is created lazily and reused for every position test, each time
    // given the current and previous position.
    OverviewRankData positionData = null;
    for (RowData rowData : (Vector<RowData>) reportData.getAllRows()) {

      //Check and adjust rows based on search filter
      boolean rowVisible = ReportUtils.matchesSimpleFilter(view.getSearchText(), rowData.name);
      if (rowData.secondaryName != null)
        rowVisible = rowVisible || ReportUtils.matchesSimpleFilter(view.getSearchText(), rowData.secondaryName);
      if (!rowVisible)
        continue;

      // With a search active but no filter selected, rows keep their raw positions;
      // adjustedPositions is set to null so rendering and sorting use positions.
      Filter f = view.getSelectedFilter();
      if (f == null) {
        reportData.getRows().add(rowData);
        rowData.adjustedPositions = null;
      } else {
        boolean passedFilter = false;
        rowData.adjustedPositions = new int[rowData.positions.length];
        for (int i=0; i<rowData.positions.length; i++) {
          int rankPosition = rowData.positions[i];
          // The first date column has no predecessor, so -2, the value RowData uses for an empty
          // position, stands in as its previous position.
          int prevRankPosition = i == 0 ? -2 : rowData.positions[i-1];
          if (positionData == null)
            positionData = new OverviewRankData();
          positionData.SetPosition(rankPosition);
          positionData.SetPrevPosition(prevRankPosition);

          // Because && binds tighter than ||, a position passes either when the filter ID is 17
          // and the row has a non-black colour or change colour, or when the filter accepts the
          // position pair.
          if (f.GetID() == 17 &&
                  ((rowData.color != null && !rowData.color.equals(Color.BLACK)) ||
                   (rowData.changeColor != null && !rowData.changeColor.equals(Color.BLACK)))  ||
                  f.MatchesRankData(positionData)) {
            passedFilter = true;
            rowData.adjustedPositions[i] = rankPosition;
          } else {
            // A failing position is stored as HIDDEN_POSITION, shown blank, only when hiding
            // filtered positions is enabled; otherwise the raw position is kept.
            if (ReportColors.isHideFilteredPositions())
              rowData.adjustedPositions[i] = RowData.HIDDEN_POSITION;
            else
              rowData.adjustedPositions[i] = rankPosition;
          }
        }
        // A row stays visible if at least one of its date positions passed the filter, even when
        // the others were hidden.
        if (passedFilter)
          reportData.getRows().add(rowData);
      }
    }

    //Adjust secondary rows
    for (Map.Entry e: (Set<Map.Entry>) reportData.getAllEntries().entrySet()) {
      boolean rowVisible = ReportUtils.matchesSimpleFilter(view.getSearchText(), e.getKey().toString());
      if (rowVisible)
        reportData.getVisibleEntries().put(e.getKey(), e.getValue());
    }
  }

  abstract protected void reloadDataSource();

  protected void reloadData() {
    // Order matters: data is loaded, then filtered into the visible rows, then sorted, and only
    // then is the chart rebuilt from that data.
    reportData.loadData(this);
    rebuildRows();
    reportData.sortRows();

    reportData.updateChart();
  }

  public void refreshTableData()
  {
    reportData.sortRows();

    tableModel.SetData(reportData.getRows(), reportData.getDates());

    tableModel.fireTableDataChanged();
  }

  private void scheduleColumnUpdate() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Current fixed column widths are read from the live table before the model is replaced,
        // because setting a new model rebuilds the columns; they are written back below.
        if ((table.IsInitialized())&&(table.GetColumnCount()>0)) {
          for (int i=0; i<columnWidths.length; i++)
            columnWidths[i] = table.GetColumnWidth(i);
        }
        tableModel = new TableModel();
        tableModel.SetData(reportData.getRows(), reportData.getDates());

        table.setModel(tableModel);
        // Above ten columns, for example two fixed columns plus nine dates, auto resize is turned
        // off and the saved width mode is applied to the date columns; with ten or fewer, columns
        // share the table width.
        if (table.GetColumnCount() > 10)
          table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        else
          table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS)
          columnWidthMode.applyColumnWidths(columnWidthMode.getMode(), table);

        // Notifies the chart that all series changed so it redraws with the newly loaded data.
        reportData.getChartData().getDataset().FireAllChanges();

        for (int i=0; i<columnWidths.length; i++)
          table.SetColumnWidth(i, columnWidths[i]);

        updateChartBounds();
       }
    });
  }


  public void updateChartBounds() {
    // Range index 0 shows all data with automatic bounds; any other index uses the selected range
    // value as a day count, for example "30" limits the chart to days 1 through 30.
    if (view.getSelectedRangeIndex() == 0) {
      chartPanel.restoreAutoDomainBounds();
      chartPanel.restoreAutoRangeBounds();
      NumberAxis rangeAxis = (NumberAxis) chartPanel.getChart().getXYPlot().getRangeAxis();
      rangeAxis.setLowerBound(0.5);
    } else {
      updateChartRange(1, Integer.parseInt(view.getSelectedRangeValue()), true);
    }
  }

  public void updateChartRange(int dayFrom, int dayTo, boolean isFixedRange) {
    // Does nothing before getPanel has created the chart panel.
    if (chartPanel == null)
      return;
    chartPanel.restoreAutoDomainBounds();
    chartPanel.restoreAutoRangeBounds();

    NumberAxis rangeAxis = (NumberAxis)chartPanel.getChart().getXYPlot().getRangeAxis();
    // The range axis lower bound is fixed at 0.5 so rank 1 sits just above the bottom edge of the
    // plot.
    rangeAxis.setLowerBound(0.5);

    if (isFixedRange) {
      double currLow = rangeAxis.getLowerBound();

      // With both ends zero or negative the automatic bounds are kept; otherwise dayFrom is raised
      // to the axis lower bound when below it, and since dayFrom and dayTo are ints, dayTo below
      // the 0.5 lower bound means dayTo of zero or less.
      if (dayTo <= 0 && dayFrom <= 0) {
        //all data
        return;
      } else if (dayTo < currLow) {
        reportData.getChartData().setRange(dayFrom, dayTo);
      } else {
        if (dayFrom < currLow)
          dayFrom = (int)currLow;
        reportData.getChartData().setRange(dayFrom, dayTo);
      }
    } else {
      reportData.getChartData().setRange(dayFrom, dayTo);
    }
  }

  protected Project getProject() {
    return (Project)getReportPanel().getDocument();
  }

  @Override
  public void onDeactivate() {
  }

  public void registerPanel() {
    getReportPanel().addPanel(this);
  }

  public void restoreLayout() {
    // Default divider sits halfway down the main frame height minus 100, for example 400 for a 900
    // pixel frame.
    int defaultDivLocation = (int)((UserInterface.getMainFrame().getHeight() - 100) * 0.5);
    final int dividerLocation = getProject().GetStorage().getInt(getSettingsPrefix()+ DIV_LOCATION_SUFFIX,
                                                                 defaultDivLocation);
    // The divider is moved on the event dispatch thread; widths read here are only cached and are
    // applied the next time scheduleColumnUpdate runs.
    if (EventQueue.isDispatchThread()) {
      splitPane.setDividerLocation(dividerLocation);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          splitPane.setDividerLocation(dividerLocation);
        }
      });
    }

    for (int i=0; i<columnWidths.length; i++) {
      columnWidths[i] = getProject().GetStorage().getInt(getSettingsPrefix()+FIRST_COLUMN_WIDTH_SUFFIX+i,
                                                                   DEFAULT_COLUMN_WIDTH);
    }
    columnWidthMode.restoreMode();
  }

  public void saveLayout() {
    // Nothing is saved before the first refresh, so an unused panel does not overwrite stored
    // layout.
    if (!isInitialized())
      return;

    getProject().GetStorage().setInt(getSettingsPrefix()+ DIV_LOCATION_SUFFIX,
                                      splitPane.getDividerLocation());
    for (int i=0; i<columnWidths.length; i++) {
      getProject().GetStorage().setInt(getSettingsPrefix()+FIRST_COLUMN_WIDTH_SUFFIX+i,
                                        table.IsInitialized() ? table.GetColumnWidth(i) : columnWidths[i]);
    }

    columnWidthMode.saveMode();
  }

  public JPanel getPanel() {
    // The component tree is built once and reused on later calls.
    if (rootPanel != null)
      return rootPanel;

    rootPanel = new JPanel(new BorderLayout());

    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    // Resize weight 1.0 gives all extra height from resizing to the chart on top.
    splitPane.setResizeWeight(1.0);
    rootPanel.add(splitPane, BorderLayout.CENTER);

    reportData.createChart(true, "cr.pos", true, false,
            AbstractApplication.GetResourceBundle());

    chartPanel = new ChartPanelWithLocale(reportData.getChartData().getChart());
    topPanel = new JPanel(new BorderLayout());
    splitPane.setTopComponent(topPanel);
    topPanel.add(chartPanel, BorderLayout.CENTER);

    bottomPanel = new JPanel(new BorderLayout());
    splitPane.setBottomComponent(bottomPanel);

    tableModel = new TableModel();
    // The table starts with an empty DefaultTableModel; scheduleColumnUpdate later installs a
    // TableModel holding the real rows and dates.
    table = new FixedColumnsTable(new DefaultTableModel(), fixedColumnCount);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    table.setDefaultRenderer(Object.class, new CellRenderer());
    table.SetHeaderRenderer(new TableHeaderRenderer());
    UserInterface.configureTable(table);

    table.setShowGrid(false);
    table.setIntercellSpacing(new Dimension(0, 1));

    table.getTableHeader().setReorderingAllowed(false);
    table.AddHeaderListener(new HeaderClickListener());

    table.AddMouseListener(new MouseHandler());

    bottomPanel.add(table.GetDisplayComponent(), BorderLayout.CENTER);

    table.AddListSelectionListener(new SelectionListener());

    return rootPanel;
  }

  private String formatColumnHeader(JulianDay column) {
    DateTemplate dateTemplate = source.getDateTemplate();
    // Relative templates with interval 2 get headers formatted with the application date
    // formatter; all other templates use the JulianDay's own text.
    if (dateTemplate instanceof RelativeDateTemplate &&
            ((RelativeDateTemplate)dateTemplate).getInterval() == 2) {
      return Application.GetDateFormatter().format(column.GetGregorianDate());
    } else {
      return column.toString();
    }
  }

  public void updateSeriesColors() {
    // Selected table row indexes map directly into reportData.getRows(), the same list the table
    // model copies, and each row is turned into its chart series key.
    int[] selectedRows = table.getSelectedRows();
    Hashtable selection = new Hashtable();
    for (int i: selectedRows) {
      RowData row = (RowData)reportData.getRows().get(i);
      selection.put(keyOf(row), row);
    }

    for (int i=0; i<reportData.getChartData().getDataset().getSeriesCount(); i++) {
      ChartTimeSeries series = (ChartTimeSeries)reportData.getChartData().getDataset().getSeries(i);

      // With no selection every series is drawn opaque; with a selection, only series whose key
      // matches a selected row stay opaque and the rest become translucent.
      if (selectedRows.length == 0) {
        series.SetColor(opaqueColor(series.GetColor()));
        chartPanel.getChart().getXYPlot().getRenderer().setSeriesPaint(i, series.GetColor());
      } else if (selection.containsKey(series.getKey())) {
        series.SetColor(opaqueColor(series.GetColor()));
        chartPanel.getChart().getXYPlot().getRenderer().setSeriesPaint(i, series.GetColor());
      } else {
        series.SetColor(transparentColor(series.GetColor()));
        chartPanel.getChart().getXYPlot().getRenderer().setSeriesPaint(i, series.GetColor());
      }
    }
    reportData.getChartData().getDataset().FireAllChanges();
  }

  protected String keyOf(RowData row) {
    return reportData.getSeriesKey(row);
  }

  public MultipleDateData getReportData() {
    return reportData;
  }

  /**
   * The three-argument Color constructor gives full alpha, undoing an earlier translucent colour.
   */
  private Color opaqueColor(Color color) {
    return new Color(color.getRed(), color.getGreen(), color.getBlue());
  }

  private Color transparentColor(Color color) {
    // The stored value, default 20, is passed directly as the alpha component on the 0 to 255
    // scale.
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), Application.GetStorage()
          .getInt("kAlphaChannelPercent", 20));
  }

  private class MouseHandler extends MouseAdapter {

    @Override
    public void mousePressed(MouseEvent e) {
      showPopupIfTrigger(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      showPopupIfTrigger(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 1)
        return;
    }

    /**
     * Both press and release are checked because platforms differ on which of them is the popup
     * trigger; the row under the cursor is selected before the menu appears.
     */
    private void showPopupIfTrigger(MouseEvent e) {
      if (!e.isPopupTrigger())
        return;

      int rowIndex = table.rowAtPoint(e.getPoint());
      int columnIndex = table.columnAtPoint(e.getPoint());
      table.changeSelection(rowIndex, columnIndex, false, false);

      JPopupMenu popup = null;
      // The width mode menu is offered only when auto resize is off, which scheduleColumnUpdate
      // sets for tables with more than ten columns; otherwise no popup appears.
      if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS) {
        if (popup == null)
          popup = new JPopupMenu();

        popup.add(columnWidthMode.getMenu());
      }
      if (popup != null)
        popup.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  private class ColumnWidthMode extends ColumnWidthMenu {

    @Override
    public void restoreMode() {
        // Mode values match the setters below: 0 fit to header, 1 fixed wide, 2 narrow, 3 compact;
        // with nothing stored the default is 2.
        setMode(((ProjectStorage)getProject().GetProjectStorage()).getInt(getSettingsPrefix()+RESIZE_MODE_KEY_SUFFIX,
                                       2));
    }

    @Override
    public void saveMode() {
        ((ProjectStorage)getProject().GetProjectStorage()).setInt(getSettingsPrefix()+RESIZE_MODE_KEY_SUFFIX,
                                       getMode());
    }

    @Override
    protected void setFitToHeader() {
        applyColumnWidths(0, table);
    }

    @Override
    protected void setFixedWide() {
        applyColumnWidths(1, table);
    }

    @Override
    protected void setNarrow() {
        applyColumnWidths(2, table);
    }

    @Override
    protected void setCompact() {
        applyColumnWidths(3, table);
    }

    /**
     * Widths are set at index i plus the fixed column count, so the fixed name columns keep their
     * widths; type 0 uses the header text width plus 20 pixels, 1 uses 200, 2 uses 100 and 3 uses
     * 60, and any other type uses 200.
     */
    public void applyColumnWidths(int type, FixedColumnsTable tableToUpdate) {
        Font font = tableToUpdate.getTableHeader().getFont();
        int width = 0;
        int columnsCount = tableToUpdate.getColumnCount();
        int fixedCount = tableToUpdate.GetFixedColumnCount();
        for (int i=0; i<columnsCount; i++) {
          width = DEFAULT_COLUMN_WIDTH;
          switch(type) {
            case 0:
              String header = tableToUpdate.getColumnName(i);
              width = tableToUpdate.getTableHeader().getFontMetrics(font).stringWidth(header) + 20;
              setSelection(true, false, false, false);
              break;

           case 1:
                width = DEFAULT_COLUMN_WIDTH;
                setSelection(false, false, false, true);

           break;

          case 2:
            width = 100;
            setSelection(false, false, true, false);

          break;

        case 3:
            width = 60;
            setSelection(false, true, false, false);

          break;

        default:
          break;
          }

          tableToUpdate.SetColumnWidth(i+fixedCount, width);
        }

        tableToUpdate.repaint();
    }
  }

  class HeaderClickListener implements ColumnClickListener {

    public void onHeaderClicked(ColumnClickEvent e) {
        int columnIndex = e.getColumn();
        // The clicked column becomes the sort column, and the visible rows are resorted and
        // republished without rebuilding the filter.
        reportData.getComparator().setSortColumn(columnIndex);
        refreshTableData();
        e.getSourceEvent().getComponent().repaint();
    }
  }

  public static class RowComparator extends ColumnComparator {

    private int fixedColumns;

    public RowComparator(int fixedColumns) {
      super();
      this.fixedColumns = fixedColumns;
    }

    @Override
    protected int compareRows(Object o1, Object o2, int columnIndex, boolean ascending) {
      RowData r1 = (RowData)o1;
      RowData r2 = (RowData)o2;
      // Rows with different numbers of date positions compare as equal.
      if (r1.positions.length != r2.positions.length)
        return 0;

      // columnCount is the date column's index into positions, for example column 4 with two fixed
      // columns reads positions[2]; an index past the last date falls back to sorting by name.
      int columnCount = columnIndex - fixedColumns;
      if (columnCount >= r1.positions.length)
        columnIndex = 0;

      int result = 0;
      switch (columnIndex) {
        case 0:
          result = r1.name.compareToIgnoreCase(r2.name);
          break;
        case 1:
          // With a single fixed column, column 1 is the first date column, so this case falls
          // through to the position comparison.
          if (fixedColumns > 1) {
            result = r1.secondaryName.compareToIgnoreCase(r2.secondaryName);
            break;
          }
        default:
            int r1Pos = r1.adjustedPositions == null ? r1.positions[columnCount] : r1.adjustedPositions[columnCount];
            int r2Pos = r2.adjustedPositions == null ? r2.positions[columnCount] : r2.adjustedPositions[columnCount];
            // Negative positions, meaning empty, hidden or missing ranks, are mapped to
            // Integer.MAX_VALUE so they sort after real ranks in ascending order.
            r1Pos = r1Pos < 0 ? Integer.MAX_VALUE : r1Pos;
            r2Pos = r2Pos < 0 ? Integer.MAX_VALUE : r2Pos;

            result = r1Pos - r2Pos;
            break;
      }
      return ascending ? result : -result;
    }
  }

  class SelectionListener implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      if (e.getValueIsAdjusting())
        return;

      updateSeriesColors();
    }
  }

  class TableHeaderRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(
      JTable         table,
      Object         value,
      boolean        isSelected,
      boolean        hasFocus,
      int            row,
      int            column
    ) {
        Component component = super.getTableCellRendererComponent(
          table, value, isSelected, hasFocus, row, column
        );
        JTableHeader header = table.getTableHeader();
        setHorizontalAlignment(CENTER);
        setHorizontalTextPosition(LEFT);
        setForeground(header.getForeground());
        setBackground(header.getBackground());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));

        // Only the current sort column shows an arrow icon, up for ascending and down for
        // descending.
        if(column == reportData.getComparator().getSortColumn()) {
            if(reportData.getComparator().isAscending())
                setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/up.gif")));
            else
                setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/down.gif")));
        } else {
            setIcon(null);
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return component;
    }
  }

  class CellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,    boolean isSelected, boolean hasFocus, int row, int column) {
      // Each cell receives the whole RowData from the model; the column index decides which field
      // is drawn.
      RowData rowData = (RowData)value;

      if (column < fixedColumnCount) {
        if (column == 0) {
          if (MultipleDateOutputPanel.this instanceof UrlMultipleDateOutputPanel) {
            setText( UrlUtils.formatUrl(rowData.name) );
          } else {
            setText(rowData.name);
          }
        }
        else
          setText(UrlUtils.formatUrl(rowData.secondaryName));
        setHorizontalAlignment(LEFT);
        SetColor(isSelected, getForeground(), table.getSelectionForeground(), table.getSelectionBackground(), row);
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        // The first column is decorated with the row colour and the second with the change colour.
        return CellDecorator.decorate(this, isSelected, column, column, column == 0 ? rowData.color : rowData.changeColor, false);
      } else {

        // Positions are stored zero-based and shown plus one; HIDDEN_POSITION shows blank and
        // other negative values show a dash.
        int position = rowData.adjustedPositions == null ? rowData.positions[column - fixedColumnCount] :
                rowData.adjustedPositions[column - fixedColumnCount];
        if (!AbstractApplication.ShowChangeInMultipleDateView()) {

          if (position == RowData.HIDDEN_POSITION)
            setText("");
          else if (position < 0)
            setText("-");
          else
            setText(Integer.toString(position+1));

          setHorizontalAlignment(CENTER);
          SetColor(isSelected, getForeground(), table.getSelectionForeground(), table.getSelectionBackground(), row);
          return  CellDecorator.decorate(this, isSelected, column, 0, rowData.color, false);

        } else {

          // The change is computed against the previous date column's raw position, not its
          // filtered one; the first date column compares against -2.
          int[] posArray = new int[2];

          posArray[0] = position;
          if (column - fixedColumnCount - 1 >= 0)
            posArray[1] = rowData.positions[column - fixedColumnCount - 1];
          else
            posArray[1] = -2;

          OverviewReportOutputPanel.PositionAndChangePanel cellContent =
                              new OverviewReportOutputPanel.PositionAndChangePanel();

          cellContent.SetPosition( position >= 0 ? Integer.toString(position+1) : "");

          // Hidden positions get no change icon or text, so they render as an empty cell.
          if (position != RowData.HIDDEN_POSITION) {
            cellContent.SetChange(OverviewRankData.GetChangeIcon(posArray[0], posArray[1], true),
                                    OverviewRankData.GetChangeText(posArray[0], posArray[1]));
          }

          SetColor(cellContent, row, isSelected, rowData.color);

          return cellContent;
        }
      }
    }

    /**
     * Unselected cells use the row colour as text colour unless squares are shown, in which case
     * text is black; the background is set only when alternate row colours are enabled.
     */
    private void SetColor(OverviewReportOutputPanel.PositionAndChangePanel cellContent, int row, boolean isSelected, Color rowColor) {
       if (!isSelected) {
          if (! AbstractApplication.ShowSquare())
            cellContent.setTextColor(rowColor);
          else
            cellContent.setTextColor(Color.BLACK);

          cellContent.setSelectionColor(Color.WHITE);

          if (ReportColors.isAlternateRowColors()) {
            if (ReportColors.isAlternateRowColors())
              cellContent.SetBackgroundColor((row%2) == 0 ?  ReportColors.ROW_BACKGROUND :  ReportColors.getAlternateRowBackground());
            else
              cellContent.SetBackgroundColor(ReportColors.ROW_BACKGROUND);
          }
      } else {
          cellContent.setTextColor(table.getSelectionForeground());
          cellContent.setSelectionColor(table.getSelectionBackground());
      }
    }

    private void SetColor(boolean isSelected, Color normalForeground, Color selectedForeground, Color selectedBackground, int row) {
      if (isSelected) {
        setForeground(selectedForeground);
        setBackground(selectedBackground);
      } else {
        setForeground(normalForeground);
         setBackground(ReportUtils.rowColor(row));
      }
    }
  }

  /**
   * Holds one table row: its zero-based rank for each date column, the names shown in the fixed
   * columns, and colours for the name and change columns.
   */
  public static class RowData
  {
    public int[] positions;
    public int[] adjustedPositions; //after filter
    public String name;
    public String secondaryName;
    public Color color;
    public Color changeColor;
    public int rowIndex;
    public int rowVersion;

    /**
     * Marks a position hidden by the rank filter; it is distinct from -2, the default for a date
     * with no rank.
     */
    public final static int HIDDEN_POSITION = -3;

    public RowData(int size)
    {
      // Every position starts at -2 until the data load fills it.
      positions = new int[size];
      for (int i=0; i<positions.length; i++) {
        positions[i] = -2;
      }
    }

    public int getPosition(int index) {
      // Returns the filtered position when a filter has produced adjustedPositions, otherwise the
      // raw position.
      return adjustedPositions == null ? positions[index] : adjustedPositions[index];
    }

  }

  /**
   * Serves copies of the row and date vectors taken in SetData, so later changes to reportData
   * lists do not reach the table until SetData and fireTableDataChanged run again.
   */
  class TableModel extends AbstractTableModel {

    private Vector mDataCopy;
    private Vector mColumnsCopy;

    public int getColumnCount() {
      // Column count is the fixed name columns plus one per date; before SetData it is zero.
      return mColumnsCopy == null ? 0 : mColumnsCopy.size() + fixedColumnCount;
    }

    @Override
    public String getColumnName(int columnIndex) {
      if (mColumnsCopy == null)
        return null;
      if (columnIndex < fixedColumnCount)
        return getColumnNames()[columnIndex];
      else
        return formatColumnHeader((JulianDay)mColumnsCopy.get(columnIndex - fixedColumnCount));
    }

    public int getRowCount() {
      return mDataCopy == null ? 0 : mDataCopy.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      RowData row = (RowData) mDataCopy.get(rowIndex);
      return row;
    }

    public void SetData(Vector rowData, Vector columnData) {
      mDataCopy = new Vector(rowData);
      mColumnsCopy = new Vector(columnData);
    }
  }
}
