/*
 * Shows a JFreeChart built by ChartModel in a Swing panel, with a legend table under it in a
 * vertical split pane. The legend table lists per-series statistics and can be sorted by clicking
 * its header. The chart's popup menu is changed to offer cursor-based zoom in and out, fit-to-page
 * and image export to PNG or JPEG. The model, legendTable, chartPanel and splitPane are shared
 * across these paths, and zoomIn/zoomOut record axis bounds in upperRange/lowerRange for
 * zoomRangeAxes to read. initComponents (run by most constructors) must come before
 * buildChartPanel, and buildChartPanel before range, zoom or legend calls that use chartPanel or
 * the legend table.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.common.ColumnComparator;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartOwner;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.MyLegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.ChartDataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;

public abstract class Chart extends AbstractReportPanel implements ChartCallback, ChartRefresher, ChartEvents , ChartOwner {

  public final int gap = 20;

  /**
   * Position in the chart panel's popup menu where setupPopupMenu swaps in its own zoom and fit
   * items.
   */
  public static final int zoomMenuIndex = 6;

  // chart fills 80% of panel height when updating chart
  public static final double dividerRatio = 0.8;

  // model for this chart
  private ChartModel model;

  private JTable legendTable;
  
  /**
   * Last end value passed to applyRange; fitToPage reuses it. It stays Integer.MAX_VALUE until
   * applyRange first runs.
   */
  private int visibleLimit = Integer.MAX_VALUE;

  // chart display widget
  protected ChartPanelWithLocale chartPanel;

  protected JPanel infoPanel = null;

  protected static final String separator = " - ";

  /**
   * Set only by the constructor that takes a width and height; the other constructors leave both
   * at 0.
   */
  protected int fixedHeight;
  protected int fixedWidth;

  // used for remembering the position of the dividers after the rebuild of
  // chart
  private int dividerLocation;

  /**
   * Two-element [lower, upper] bounds recorded by zoomIn/zoomOut: upperRange for the primary range
   * axis, lowerRange for the secondary one. zoomRangeAxes reads them only when zooming out.
   */
  protected double[] upperRange = new double[ 2];
  protected double[] lowerRange = new double[ 2];

  protected ResourceBundle bundle = AbstractApplication.GetResourceBundle();
  protected ResourceBundle localeBundle = ChartPanelWithLocale.GetResourceBundle();

  protected static final double zoomInFactor = 0.9;
  protected static final double zoomOutFactor = 2.2222222222222223;

  /**
   * Project storage key under which saveChartImage remembers the last directory it wrote to.
   */
  public static final String saveDirKey = "savechart.dir";

  //Popup menu for the chart widget
  protected JPopupMenu popupMenu;
  
  private JSplitPane splitPane;
  
  private JScrollPane tableScrollPane;
  
  private JPanel mainPanel;
  
  private ComponentListener dividerListener;

  /**
   * When true, the range axis is treated as a NumberAxis and the requested
   * range is limited by its bounds.
   */
  protected boolean useNumberAxis = false;

  /**
   * Day number that updateLegend compares with each series' last non-negative item to decide
   * whether the Current column shows a value.
   */
  protected int julianDay;
  
  /**
   * One sorter shared by every TableLegendModel, the header renderer and the header click
   * listener, so the sort column and direction survive table model replacement.
   */
  private LegendSorter legendSorter = new LegendSorter();
  
  /**
   * Delegates with disableSeries false, and through the next constructor with useTimeSeries true.
   */
  public Chart(ReportPanel parent, boolean allowNegativeRange, String seriesType) {
    this(parent, allowNegativeRange, seriesType, false);
  }

  public Chart(ReportPanel parent, boolean allowNegativeRange, String seriesType, boolean disableSeries) {
    this(parent, allowNegativeRange, seriesType, disableSeries, true);
  }

  public Chart(ReportPanel parent, boolean allowNegativeRange, String seriesType, boolean disableSeries, boolean useTimeSeries) {
    super(parent);
    // The model must exist before initComponents, which builds the legend table whose sorter reads
    // model.isReversed().
    model = new ChartModel(allowNegativeRange, seriesType, disableSeries, useTimeSeries);
    initComponents();

  }

  /**
   * This constructor does not call initComponents, so splitPane and mainPanel stay null. The
   * fourth argument to ChartModel here is useTimeSeries, true as in the other constructors.
   */
  public Chart(ReportPanel parent, boolean allowNegativeRange, int width, int height, String seriesType) {
    super(parent);
    model = new ChartModel(allowNegativeRange, seriesType, false, true);
    fixedWidth = width;
    fixedHeight = height;
  }

  public void initModel(ResourceBundle bundle, String seriesType) {
    model.initialize(bundle, seriesType);
  }

  public boolean isTableVisible() {
    return model.isTableVisible();
  }

  public JPanel getInfoPanel() {
    return infoPanel;
  }

  public void setSeriesMap(HashMap hm) {
    model.setSeriesMap(hm);
  }

  public HashMap getSeriesMap() {
    return model.getSeriesMap();
  }

  public HashSet getKeySet() {
    return model.getKeySet();
  }

  public ArrayList getSeriesByColor(Color color) {
    return model.getSeriesByColor( color);
  }

  public void setSeriesByColor(Color c, ArrayList alTimeSeries) {
    model.setSeriesByColor(c, alTimeSeries);
  }

  public SeriesInfo getSeriesInfo(String key) {
    return model.getSeriesInfo( key);
  }

  public void setSeriesInfo(String key, SeriesInfo inf) {
    model.setSeriesInfo(key, inf);
  }

  public JFreeChart getChart() {
    return model.getChart();
  }

  public ChartDataset getDataset() {
    return model.getDataset();
  }

  public JPanel getMainPanel() {
    return mainPanel;
  }

  /**
   * Falls back to 0 x 0 when buildChartPanel has not yet created the chart panel.
   */
  private Dimension getChartSize() {
    if (chartPanel == null) {
      return new Dimension(0, 0);
    }
    return chartPanel.getSize();
  }

  /**
   * used to update the chart (refreshing data)
   */
  public void reload(int startDay, int endDay) {
    // Reloads and fires the change before setRange, so the auto bounds that setRange restores are
    // computed from the new data.
    model.reload();
    setHasData(true);
    model.getDataset().FireAllChanges();
    setRange(startDay, endDay);
  }

  /**
   * Asks for a PNG or JPEG target file, appends the missing extension, confirms overwrites, then
   * renders a copy of the chart with a legend added at the bottom. Returns without a dialog when
   * the parent panel has no user interface.
   */
  public void saveChartImage(Window parent) {
    if (getParentPanel().getUserInterface() == null)
      return;
      
    ProjectStorage2 ps = getParentPanel().getUserInterface().GetProjectStorage();
    // Starts in the last directory used for a save, or the working directory if none was stored.
    String dir = ps.getString(saveDirKey, System.getProperty("user.dir"));
    JFileChooser fc = new JFileChooser(dir);
    fc.setDialogTitle(Messages.getString(bundle, "savechart.png"));

    FileFilter pngFilter = new FileFilter() {
      public boolean accept(File f) {
        if (f != null) {
          String filename = f.getName();
          if (f.isDirectory() || filename.toLowerCase().endsWith(".png")) {
            return true;
          }
        }
        return false;
      }

      public String getDescription() {
        return Messages.getString(bundle, "pngfilter");
      }
    };

    fc.addChoosableFileFilter(pngFilter);

    FileFilter jpgFilter = new FileFilter() {
      public boolean accept(File f) {
        if (f != null) {
          String filename = f.getName();
          if (f.isDirectory() || filename.toLowerCase().endsWith(".jpg")) {
            return true;
          }
        }
        return false;
      }

      public String getDescription() {
        return Messages.getString(bundle, "jpgfilter");
      }
    };

    fc.addChoosableFileFilter(jpgFilter);
    // Only the two image filters are offered, with JPEG preselected.
    fc.setAcceptAllFileFilterUsed(false);
    fc.setFileFilter(jpgFilter);

    int returnVal = fc.showSaveDialog(parent); // show save file dialog
    if (returnVal != JFileChooser.APPROVE_OPTION) { // cancelled
      return;
    }


    File chartFile = null;
    File promptedFile = fc.getSelectedFile();

    // Returns when nothing usable was picked, including a directory.
    if (promptedFile == null || promptedFile.isDirectory()) {
      //user chosen nothing
      return;
    }
    // The format is chosen by matching the selected filter's localized description; anything other
    // than the JPEG text is saved as PNG.
    String fd = fc.getFileFilter().getDescription();
    String extension = null;

    int filterType = 0; // types are pngFilter && jpgFilter
    if (fd.equals(Messages.getString(bundle, "jpgfilter"))) {
      filterType = 1;
    }

    switch (filterType) {
      case 0:
        extension = ".png";
        break;

      case 1:
        extension = ".jpg";
        break;

    }

    // The check is case-insensitive: "chart" becomes "chart.jpg", while "chart.JPG" is kept as is.
    if (!promptedFile.getName().toLowerCase().endsWith(extension)) {
      chartFile = new File(promptedFile.getPath() + extension);
    }
    else {
      chartFile = promptedFile;
    }

    if (chartFile.exists() == true) {
      int status = JOptionPane.showConfirmDialog(parent,
          Messages.getString(bundle, "prj.targetOverwriteConfirmation"),
          Messages.getString(bundle, "prj.targetOverwriteTitle")
          , JOptionPane.YES_NO_OPTION);
      if (status != JOptionPane.YES_OPTION) {
        return;
      }
    }

    try {
      // Works on a clone so the legend subtitle and white background are not added to the chart
      // shown on screen.
      JFreeChart chart = ( JFreeChart) model.getChart().clone();
      chart.setBackgroundPaint(Color.white);
      MyLegendTitle legend = new MyLegendTitle(chart.getPlot());
      legend.setMargin(new RectangleInsets(1, 1, 1, 1));
      legend.setFrame(new LineBorder());
      legend.setPosition(RectangleEdge.BOTTOM);
      chart.addSubtitle(legend);

      double cHeight = getChartSize().height;
      double cWidth = getChartSize().width;

      // The legend is laid out within the current chart panel size only to measure its height.
      // With no chart panel the size is 0 x 0, and creating the 0 x 0 image throws, which the
      // catch below logs.
      RectangleConstraint constraint = new RectangleConstraint(cWidth, new Range(0, cWidth),
          LengthConstraintType.RANGE, cHeight, new Range(0, cHeight), LengthConstraintType.RANGE);
      Size2D size = legend.arrange(new BufferedImage( ( int) cWidth, ( int) cHeight,
          BufferedImage.TYPE_INT_RGB).createGraphics(), constraint);

      // The image height is the panel height plus the legend height: a 600 x 400 panel with a
      // 40-pixel legend gives a 600 x 440 file.
      switch (filterType) {
        case 0:
          ChartUtilities.saveChartAsPNG(chartFile,
              chart,
              getChartSize().width,
              getChartSize().height + ( int) size.getHeight());

          break;
        case 1:
          writeJpegFile(chartFile,
              chart,
              getChartSize().width,
              getChartSize().height + ( int) size.getHeight());
          break;
      }

      chart = null;
    }
    catch (Exception exc) {
      AbstractApplication.log(Level.WARNING, Messages.format(bundle,"unabletosave.chart",chartFile.getPath()), exc);
    }

    // Runs after the catch, so the directory is stored even when writing failed.
    ps.putString(saveDirKey, chartFile.getParent());
  }

  /**
   * Renders the chart to an RGB image of the given size and encodes it as JPEG into the file,
   * overwriting any existing content.
   */
  private static void writeJpegFile(File file, JFreeChart chart, int width, int height) throws Exception {
    FileOutputStream out = null;
    BufferedImage bufferedImage = chart.createBufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB, null);
    out = new FileOutputStream(file);
    EncoderUtil.writeBufferedImage(bufferedImage, "jpeg", out);
    try {
      out.close();
    } catch (Throwable e) {
    }
  }

  /**
   * clears the series collection
   */
  public void clearSeries() {
    // Removes every series, marks the panel as having no data, then notifies listeners so the plot
    // redraws empty.
    model.getDataset().removeAllSeries();
    setHasData(false);
    model.getDataset().FireAllChanges();
  }

  protected void initComponents() {
    // Fill BOTH with weights of 1 lets the split pane take the whole main panel.
    mainPanel = new JPanel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;

    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
    splitPane.setBorder(BorderFactory.createEmptyBorder());

    // Built here so the table exists before buildChartPanel places it in the split pane.
    initLegendTable();
    mainPanel.add(splitPane, gbc);
  }
  
  private void initLegendTable() {
    // Makes repeat calls harmless; buildChartPanel calls this again on every rebuild.
    if (legendTable != null) return;
    
    legendTable = new JTable(new TableLegendModel(null));
    // Any change in row selection removes all series from the dataset through clearSeries.
    legendTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent e) {
        clearSeries();
      }});
    legendTable.getColumnModel().getColumn(0).setPreferredWidth(300);
    legendTable.setShowGrid(false);
    legendTable.getTableHeader().addMouseListener(new SortHeaderListener());
    legendTable.setIntercellSpacing(new Dimension(0, 2));
    Renderer renderer = new Renderer();
    legendTable.setDefaultRenderer(Object.class, renderer);
    legendTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
    
  }

  public void buildChart() {
    buildChartPanel(true);
  }
  
  /**
   * Builds a fresh chart and chart panel from the model, then, only when the table is visible,
   * adds zoom handling, the custom popup menu and the chart-over-table split. A disabled model
   * leaves everything as it was. This uses splitPane, so it needs initComponents to have run.
   */
  public void buildChartPanel(boolean allowZoom) {
    if (model.isDisabled()) {
      return;
    }
    
    initLegendTable();
    model.createChart(bundle);
    chartPanel = new ChartPanelWithLocale(model.getChart());
    
    chartPanel.setBorder(SingleBevelBorder.CreateLowered());
    // With the table hidden, the new chart panel gets no zoom listener or popup changes and is not
    // placed in the split pane here.
    if (!model.isTableVisible()) {
      return;
    }
    if (allowZoom) {
      ZoomMouseListener zoomListener = new ZoomMouseListener();
      chartPanel.addMouseListener(zoomListener);
    }
    
    chartPanel.setMouseZoomable(true, false);
    setupPopupMenu();
    
    // attach the table to a scrollpane
    tableScrollPane = new CustomScrollPane(legendTable);
    tableScrollPane.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    tableScrollPane.setVerticalScrollBarPolicy(
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

    // Called once before and again after the components are set, so the remembered divider
    // position is applied again once both sides are in place.
    restoreDivider(dividerLocation);
    splitPane.setBottomComponent(tableScrollPane);
    splitPane.setTopComponent(chartPanel);

    restoreDivider(dividerLocation);
    // Gives the chart 80% of any extra height when the split pane is resized.
    splitPane.setResizeWeight(dividerRatio);
  }

  /**
   * Touches the dividers to make sure they are at least set.
   */
  public void restoreDivider(int location) {
    // A positive location is remembered as given; otherwise the divider is placed at 80% of the
    // split pane's current height and that pixel value is remembered.
    if (location > 0) {
      dividerLocation = location;
    }
    else {
      splitPane.setDividerLocation(dividerRatio);
      dividerLocation = splitPane.getDividerLocation();
    }

    splitPane.setDividerLocation(dividerLocation);

    if (dividerListener == null) {
      dividerListener = new ComponentListener() {
        public void componentHidden(ComponentEvent e) {

        }

        public void componentMoved(ComponentEvent e) {

        }

        public void componentResized(ComponentEvent e) {
          dividerLocation = splitPane.getDividerLocation();
        }

        public void componentShown(ComponentEvent e) {

        }
      };
    }

  }

  public int getDividerLocation() {
    return splitPane.getDividerLocation();
  }

  /**
   * Styles one series in the renderer: a default shape first, then the shape type and color from
   * its SeriesInfo. When the table is visible and some legend rows are selected, unselected series
   * are faded.
   */
  public void setSeriesStyle(TimeSeries ts, int tsIndex, int opacity) {

    if (getKeySet() == null) {
      return;
    }

    XYItemRenderer itemRenderer = ( XYItemRenderer) model.getChart().getXYPlot().getRenderer();

    model.prepareSeries( ts);
    // Set before the SeriesInfo lookup so the series keeps a shape even when no info is found and
    // the method returns early.
    itemRenderer.setSeriesShape( tsIndex, ChartModel.createShape( 0.0, 0.0, 5, 0));
    model.initSeriesInfo( ts);
    SeriesInfo si = findSeriesInfo( ts);

    if (si == null) {
      return;
    }
    int markIcon = si.getShapeType();
    Color color = si.getColor();
    itemRenderer.setSeriesShape( tsIndex, ChartModel.createShape( 0.0, 0.0, 5, markIcon));

    boolean isThisFromTopTenList = true;
    if (isTableVisible()) {
      isThisFromTopTenList = isSelected(ts);
    }
    // Alpha is opacity as a percentage of 255: an opacity of 30 gives 30 * 255 / 100 = 76.
    if (!isThisFromTopTenList) {
      color = new Color(color.getRed(), color.getGreen(), color.getBlue(),
          opacity * 255 / 100);
    }
    itemRenderer.setSeriesPaint( tsIndex, color);
  }

  /**
   * Rebuilds the legend rows from the given series keys, skipping keys that are hidden, have no
   * SeriesInfo or have no value above zero. The table model is replaced only when the table is
   * visible.
   */
  public void updateLegend(ArrayList alSeriesInUse) {
    Vector legendData = new Vector();
    
    if (model.isLegendEnabled() && alSeriesInUse != null) {
      for (int i = 0; i < alSeriesInUse.size(); i++) {
        String seriesKey = ( String) alSeriesInUse.get(i);
        if (model.isTableVisible()) {
          if (!isSeriesVisible( seriesKey)) {
            continue;
          }
        }

        SeriesInfo si = model.getSeriesInfo( seriesKey);
        if (si == null) {
          continue;
        }
        Color color = si.getColor();
        ArrayList listOfSeries = model.getDataset().getSeriesCollection( seriesKey);

        // The last series in the key's collection is the one stored in the legend entry and later
        // matched by isSelected.
        TimeSeries ts = ( TimeSeries) listOfSeries.get(listOfSeries.size() - 1);


        Shape lineShape = ChartModel.createShape( 8.0, 6.0, 8, si.getShapeType());
        // Despite the variable name, this checks that no item in any series exceeds zero; a series
        // of only zeros is skipped too.
        boolean areAllValuesNegative = allValuesNonPositive(listOfSeries);

        if (areAllValuesNegative) {
          continue;
        }

        TimeSeriesDataItem lastNonNegativeItem = findLastNonNegativeItem(listOfSeries);
        // The Current column is filled only when the last non-negative item starts on julianDay;
        // otherwise the entry stores false and the column shows "-".
        boolean selected = (lastNonNegativeItem != null) ? new JulianDay(lastNonNegativeItem.getPeriod().getStart()).GetJulianDay() == julianDay : false;
        
        LegendEntry legEntry = new LegendEntry(
            seriesKey,
            lineShape,
            color,
            lastNonNegativeItem,
            findBestItem(listOfSeries),
            findWorstItem(listOfSeries),
            averageValue(listOfSeries),
            ts,
            selected);
        legendData.add(legEntry);

      }
    }
    if (isTableVisible()) {
      updateTableModel(legendData);
    }
  }

  /**
   * Returns false as soon as any item's integer value is above zero; with no items at all it
   * returns true.
   */
  private boolean allValuesNonPositive(ArrayList listOfTimeSeries) {
    for (int i = listOfTimeSeries.size() - 1; i >= 0; i--) {
      TimeSeries ts = ( TimeSeries) listOfTimeSeries.get(i);
      for (int idx = 0; idx < ts.getItemCount(); idx++) {
        if (ts.getValue( idx).intValue() > 0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * JTable.setModel rebuilds the columns from the new model and drops their widths, so widths are
   * copied out first and reapplied by index. Both models have six columns, so the indexes line up.
   */
  private void updateTableModel(Vector data) {
    TableColumnModel columnModel = legendTable.getColumnModel();
    int[] columnWidths = new int[columnModel.getColumnCount()];
    
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      columnWidths[i] = columnModel.getColumn(i).getWidth();
    }
    
    legendTable.setModel(new TableLegendModel(data));
    
    TableColumnModel newColumnModel = legendTable.getColumnModel();
    
    for (int i = 0; i < newColumnModel.getColumnCount(); i++) {
      newColumnModel.getColumn(i).setWidth(columnWidths[i]);
      newColumnModel.getColumn(i).setPreferredWidth(columnWidths[i]);
    }
    
  }

  public void setJulianDay(int julianDay) {
    this.julianDay = julianDay;
    
  }

  /**
   * Records the current upper bounds of both range axes, then zooms all axes in around the clicked
   * point.
   */
  private void zoomIn(Point2D point) {
    upperRange[ 0] = 0;
    upperRange[ 1] = model.getChart().getXYPlot().getRangeAxis().getUpperBound();
    lowerRange[ 0] = 0;
    lowerRange[ 1] = secondaryUpperBound();
    zoomAt(point.getX(), point.getY(), zoomInFactor);
  }

  private void zoomOut(Point2D point) {
    upperRange[ 0] = 0;
    upperRange[ 1] = model.getChart().getXYPlot().getRangeAxis().getUpperBound();
    lowerRange[ 0] = 0;
    lowerRange[ 1] = secondaryUpperBound();
    zoomAt(point.getX(), point.getY(), zoomOutFactor);
  }

  /**
   * Returns 0 when the plot has no secondary range axis.
   */
  private double secondaryUpperBound() {
    ValueAxis axis = model.getChart().getXYPlot().getRangeAxis(1);
    return axis != null ? axis.getUpperBound() : 0;
  }

  /**
   * A factor below 1 zooms in and above 1 zooms out; exactly 1 changes nothing.
   */
  private void zoomAt(double x, double y, double factor) {
    zoomDomainAxis( x, factor);
    zoomRangeAxes( y, factor);
  }

  /**
   * Converts the screen x to a domain value using the data area of the last rendering. Zooming in
   * uses ValueAxis.resizeRange, so range 0..100 clicked at 40 becomes 35..85 with factor 0.9.
   */
  private void zoomDomainAxis(double x, double factor) {

    JFreeChart chart = model.getChart();
    ChartRenderingInfo chartRenderingInfo = chartPanel.getChartRenderingInfo();

    if ( chart.getPlot() instanceof XYPlot) {
      XYPlot plot = ( XYPlot) chart.getPlot();

      ValueAxis domainAxis = plot.getDomainAxis();
      if (domainAxis != null) {
        double wantedX = domainAxis.java2DToValue( ( float) x,
            chartRenderingInfo.getPlotInfo().getDataArea(), plot.getDomainAxisEdge());
        if (factor < 1) {
          domainAxis.resizeRange(factor, wantedX);

        } else if (factor > 1) {
          // Zooming out is bounded by the plot's data range for this axis.
          Range currentRange = plot.getDataRange(domainAxis);
          zoomAxis(domainAxis, currentRange, factor, wantedX);
        }
      }
    }
  }

  /**
   * Applies the same zoom to the primary range axis and, when present, to the secondary one, each
   * using its own edge to convert the screen y.
   */
  private void zoomRangeAxes(double y, double factor) {

    JFreeChart chart = model.getChart();
    ChartRenderingInfo chartRenderingInfo = chartPanel.getChartRenderingInfo();

    if ( chart.getPlot() instanceof XYPlot) {
      XYPlot plot = ( XYPlot) chart.getPlot();
      ValueAxis rangeAxis = plot.getRangeAxis();
      if (rangeAxis != null) {
        double wantedY = rangeAxis.java2DToValue( ( float) y,
            chartRenderingInfo.getPlotInfo().getDataArea(), plot.getRangeAxisEdge());
        if (factor < 1) {
          rangeAxis.resizeRange(factor, wantedY);
        }
        else if (factor > 1) {
          // The primary axis is bounded by 0 to the upper bound recorded by zoomIn/zoomOut rather
          // than by the data range.
          zoomAxis(rangeAxis, new Range(upperRange[ 0], upperRange[ 1]), factor, wantedY);
        }
      }

      if ( chart.getPlot() instanceof XYPlot) {
        plot = ( XYPlot) chart.getPlot();
        rangeAxis = plot.getRangeAxis(1);
        if (rangeAxis != null) {
          double wantedY = rangeAxis.java2DToValue( ( float) y,
              chartRenderingInfo.getPlotInfo().getDataArea(), plot.getRangeAxisEdge(1));
          if (factor < 1) {
            rangeAxis.resizeRange(factor, wantedY);
          }
          else if (factor > 1) {
            // The secondary axis uses lowerRange, which runs from 0 to the secondary axis's upper
            // bound as recorded by zoomIn/zoomOut.
            zoomAxis(rangeAxis, new Range(lowerRange[ 0], lowerRange[ 1]), factor, wantedY);
          }
        }
      }
    }
  }

  /**
   * Widens the axis by factor around wantedValue, then shifts the window to stay inside dataBounds
   * plus the axis margins. Example: bounds 0..100 with margins 0.05 give limits -5..105; a current
   * length of 50 with factor 2.2222 gives half-width 55.56, so clicking at 90 wants 34.44..145.56.
   * The top is clipped to 105 and the bottom shifted down to max(-6.11, -5) = -5, giving -5..106.
   */
  private void zoomAxis(ValueAxis axis, Range dataBounds, double factor,
      double wantedValue) {
    if (axis != null && dataBounds != null) {
      double axisMinValue = dataBounds.getLowerBound() - dataBounds.getLength() *
          axis.getLowerMargin();
      double axisMaxValue = dataBounds.getUpperBound() + dataBounds.getLength() *
          axis.getUpperMargin();

      double wantedMinValue = wantedValue - axis.getRange().getLength() * factor / 2.0;
      double wantedMaxValue = wantedValue + axis.getRange().getLength() * factor / 2.0;
      double actualMinValue = wantedMinValue;
      // When the window runs past the lower limit, it is clamped there and the upper end is pushed
      // up by the same amount.
      if (wantedMinValue < axisMinValue) {
        actualMinValue = axisMinValue;
        wantedMaxValue = wantedMaxValue + (axisMinValue - wantedMinValue);
      }
      double actualMaxValue = wantedMaxValue;
      // When the window then runs past the upper limit, the lower end is moved down by the
      // overshoot but never below the lower limit.
      if (wantedMaxValue > axisMaxValue) {
        actualMaxValue = axisMaxValue;
        actualMinValue = Math.max(wantedMinValue - (wantedMaxValue -
            axisMaxValue), axisMinValue);
      }
      axis.setRange(new Range(actualMinValue, actualMaxValue+1));
    }
  }

  /**
   * Starts at 0 and ends at the last end applied, or Integer.MAX_VALUE before any range was set.
   */
  public void fitToPage() {
    setRange(0, visibleLimit);
  }

  /**
   * Restores automatic bounds, then applies the requested span. With useNumberAxis the primary
   * range axis bounds it: an end of Integer.MAX_VALUE is replaced by the axis upper bound, and a
   * start below the axis lower bound is raised to it. Does nothing before buildChartPanel has
   * created the chart panel.
   */
  public void setRange(int startDay, int endDay) {
    if (chartPanel == null) {
      return;
    }
    chartPanel.restoreAutoDomainBounds();
    chartPanel.restoreAutoRangeBounds();
    if (useNumberAxis) {
      NumberAxis na = ( NumberAxis) chartPanel.getChart().getXYPlot().getRangeAxis();
      double lb = na.getLowerBound();
      int up = endDay;
      if (up == Integer.MAX_VALUE) {
        up = ( int) na.getUpperBound();
      }
      // A span ending at or before 0 and starting at or before 0 leaves only the restored
      // automatic bounds.
      if (endDay <= 0 && startDay <= 0) {
        return;
      }
      // When the end lies below the axis lower bound, the start is passed unclamped. Otherwise,
      // with lower bound 1, start 0 and end 50, this applies 1..50.
      if (endDay < lb) {
        applyRange(startDay, up);
      }
      else {
        if (startDay < lb) {
          startDay = ( int) lb;
        }
        applyRange(startDay, up);
      }

    } else {
      applyRange(startDay, endDay);
    }
  }

  /**
   * Stores the end for fitToPage before passing the span to the model.
   */
  public void applyRange(int startDay, int endDay) {
    visibleLimit = endDay;
    model.setRange(startDay, endDay);
  }

  /**
   * Edits the chart panel's popup menu by position. Each remove shifts later items down, so every
   * index refers to the menu as left by the steps before it, and reordering these lines changes
   * which items are removed.
   */
  protected void setupPopupMenu() {
    popupMenu = chartPanel.getPopupMenu();

    // Two removals at the same index drop the items at 6 and 7; zoom in, zoom out and fit are then
    // inserted at 6, 7 and 8.
    popupMenu.remove(zoomMenuIndex);
    popupMenu.remove(zoomMenuIndex);
    popupMenu.add(new JMenuItem(new ZoomInAction()), zoomMenuIndex);
    popupMenu.add(new JMenuItem(new ZoomOutAction()), zoomMenuIndex + 1);
    popupMenu.add(new JMenuItem(new FitAction()), zoomMenuIndex + 2);

    // Runs after the three insertions, so it counts them.
    popupMenu.remove(10);

    popupMenu.remove(2);
    popupMenu.add(new JMenuItem(new SaveAsAction()), 2);

    // Removing index 0 twice drops the first two items; the last line drops the final item.
    popupMenu.remove(0);
    popupMenu.remove(0);
    popupMenu.remove(popupMenu.getComponentCount() - 1); // remove last
  }

  /**
   * Opens the export dialog through the parent panel's user interface, handing it this chart.
   */
  protected class ExportAction extends AbstractAction {

    public ExportAction() {
      putValue(NAME, Messages.getString(bundle, "kw.export"));
    }

    public void actionPerformed(ActionEvent e) {
      getParentPanel().getUserInterface().ShowUIExportRankEvolutionDialog(Chart.this);
    }
  }

  protected class FitAction extends AbstractAction {

    public FitAction() {
      putValue(NAME, Messages.getString(bundle, "chart.fit.to.page"));
    }

    public void actionPerformed(ActionEvent e) {
      fitToPage();
    }
  }

  protected class SaveAsAction extends AbstractAction {

    public SaveAsAction() {
      putValue(NAME, Messages.getString(bundle, "button.saveas"));
    }

    public void actionPerformed(ActionEvent e) {
      // Saving happens only when the legend table is visible; otherwise the action does nothing.
      if (model.isTableVisible()) {
        saveChartImage(AbstractUserInterface.getMainFrame());
      }
    }

  }

  /**
   * Does not zoom by itself: it switches the chart panel to a cursor named "zoomin", and
   * ZoomMouseListener zooms at the next mouse release.
   */
  protected class ZoomInAction extends AbstractAction {

    public ZoomInAction() {
      putValue(NAME, Messages.getString(localeBundle,"Zoom_In"));
    }

    public void actionPerformed(ActionEvent e) {
      Toolkit tk = Toolkit.getDefaultToolkit();
      Image img = null;
      String resource = DisplayUtil.usePngIcons() ? "com/evdevel/ui/zoomin16.png" : "com/evdevel/ui/zoom-in16.gif";
      img = tk.getImage(ClassLoader.getSystemResource(resource));
      // The hotspot is the image's top-left corner, and the cursor name is what zoomAtCursor
      // checks.
      Cursor zoomInCursor = tk.createCustomCursor(img, new Point(0, 0), "zoomin");
      chartPanel.setCursor(zoomInCursor);
    }
  }

  protected class ZoomOutAction extends AbstractAction {

    public ZoomOutAction() {
      putValue(NAME, Messages.getString(localeBundle,"Zoom_Out"));
    }

    public void actionPerformed(ActionEvent e) {
      Toolkit tk = Toolkit.getDefaultToolkit();
      Image img = null;

      String resource = DisplayUtil.usePngIcons() ? "com/evdevel/ui/zoomout16.png" : "com/evdevel/ui/zoom-out16.gif";
      img = tk.getImage(ClassLoader.getSystemResource(resource));
      Cursor zoomOutCursor = tk.createCustomCursor(img, new Point(0, 0), "zoomout");
      chartPanel.setCursor(zoomOutCursor);
    }
  }

  /**
   * Added only when buildChartPanel is called with allowZoom true.
   */
  protected class ZoomMouseListener extends MouseAdapter {

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
      // A double-click fits to page instead of zooming.
      if (e.getClickCount() == 2) {
        fitToPage();
        return;
      }
      zoomAtCursor(e);
    }

    protected void zoomAtCursor(MouseEvent e) {
      Point p = e.getPoint();
      // if cursor equals custom zoom, zoom chart to this point and restore
      // cursors
      Cursor cursor = chartPanel.getCursor();
      // After one zoom the cursor goes back to default, so each zoom step needs a new menu choice.
      if (cursor.getName().equals("zoomin")) {
        zoomIn(p);
        chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      if (cursor.getName().equals("zoomout")) {
        zoomOut(p);
        chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }
  
  public void showTimeRangeDialog(TimeRangeDialog trd) {
    trd.ShowDialog(AbstractUserInterface.getMainFrame());
  }
  
  protected abstract boolean isMultiSeries();
  
  /**
   * The first item seen is kept without any check. Afterwards a normal model keeps the largest
   * value, and a reversed model keeps the smallest value that is not negative. Example, normal:
   * values 4, 9, 2 give 9; reversed: 4, -1, 2 give 2.
   */
  private TimeSeriesDataItem findBestItem(ArrayList seriesList) {
    TimeSeriesDataItem bestItem = null;
    
    for (Object o : seriesList) {
      TimeSeries ts = (TimeSeries) o;
      for (int i = 0; i < ts.getItemCount(); i++) {
        TimeSeriesDataItem item = ts.getDataItem(i);
        if (bestItem == null) {
          bestItem = item;
        }
        else {
          int value = item.getValue().intValue();
          // A negative value never replaces the current best in a reversed model, but it can still
          // be kept if it comes first.
          if (model.isReversed()) {
            if (value < bestItem.getValue().intValue() && value >= 0) {
              bestItem = item;
            }
          }
          else {
            if (value > bestItem.getValue().intValue()) {
              bestItem = item;
            }
          }
        }
      }
    }

    return bestItem;
  }
  
  /**
   * Mirrors findBestItem: a normal model keeps the smallest non-negative value, a reversed model
   * keeps the largest. The first item is taken unchecked.
   */
  private TimeSeriesDataItem findWorstItem(ArrayList seriesList) {
    TimeSeriesDataItem worstItem = null;
    
    for (Object o : seriesList) {
      TimeSeries ts = (TimeSeries) o;
      for (int i = 0; i < ts.getItemCount(); i++) {
        TimeSeriesDataItem item = ts.getDataItem(i);
        if (worstItem == null) {
          worstItem = item;
        }
        else {
          int value = ts.getValue(i).intValue();
          if (model.isReversed()) {
            if (value > worstItem.getValue().intValue()) {
              worstItem = item;
            }
          }
          else {
            if (value < worstItem.getValue().intValue() && value >= 0) {
              worstItem = item;
            }
          }
        }
      }
    }

    return worstItem;
  }
  
  /**
   * Only the final item of each series is checked, walking from the last series back; empty
   * series are skipped. Returns null when every final item is negative.
   */
  private static TimeSeriesDataItem findLastNonNegativeItem(ArrayList a) {
    for (int i = a.size() - 1; i >= 0; i--) {
      TimeSeries ts = (TimeSeries) a.get(i);
      if (ts.getItemCount() == 0)
        continue;
      TimeSeriesDataItem item = ts.getDataItem(ts.getItemCount() - 1);
      int value = item.getValue().intValue();
      if (value >= 0) {
        return item;
      }
    }
    
    return null;
  }
  
  /**
   * Averages only non-negative values across all series, using integer division: values 3, -1 and
   * 8 give 11 / 2 = 5. Returns 0 when there are none.
   */
  private static int averageValue(ArrayList timeSeriesList) {
    int sum = 0, count = 0;
    for (Object o : timeSeriesList) {
      TimeSeries ts = (TimeSeries) o;
      for (int i = 0; i < ts.getItemCount(); i++) {
        int val = ts.getValue(i).intValue();
        if (val >= 0) {
          sum += val;
          count ++;
        }
      }
    }
    
    return count > 0 ? sum / count : 0;
  }
  
  /**
   * Sorts the existing rows in place with the shared sorter and repaints, so the header icon
   * updates as well.
   */
  private void resortLegend() {
    ((TableLegendModel)legendTable.getModel()).Resort();
    legendTable.revalidate();
    legendTable.repaint();
    legendTable.getTableHeader().repaint();
    // Clearing a non-empty selection fires the table's selection listener, which clears the
    // chart's series.
    legendTable.clearSelection();
  }

  /**
   * One legend table row. Every column's value is this whole entry, and the renderer picks the
   * field to show by column.
   */
  private static class LegendEntry {
    private String seriesName;
    private Icon icon;
    
    /**
     * minMaxItem holds the item from findBestItem and is shown as the Max column; maxItem holds
     * the item from findWorstItem and is shown as the Min column.
     */
    private TimeSeriesDataItem lastItem;
    private TimeSeriesDataItem minMaxItem;
    private TimeSeriesDataItem maxItem;
    private int averageItem;
    
    private TimeSeries series;

    private boolean selected;
        
    public LegendEntry(String seriesName, Shape shape, Color color,
        TimeSeriesDataItem lastItem, TimeSeriesDataItem minimumItem,
        TimeSeriesDataItem maximumItem, int averageItem, TimeSeries series, boolean isSelected) {
      this.seriesName = seriesName;
      icon = new LegendIcon(shape, color);
      this.lastItem = lastItem;
      this.minMaxItem = minimumItem;
      this.maxItem = maximumItem;
      this.averageItem = averageItem;
      this.series = series;
      selected = isSelected;
    }
    
    public TimeSeries getSeries() {
      return series;
    }
    
    public String getSeriesName() {
      return seriesName;
    }

    public Icon getIcon() {
      return icon;
    }
    
    /**
     * Returns -1 unless the last item fell on the chart's current day; the renderer shows -1 here
     * as "-".
     */
    public int getCurrentValue() {
      if (selected) 
        return getLastValue();
      else 
        return -1;
    }
    
    public int getLastValue() {
      if (lastItem == null) {
        return -1;
      }
      return lastItem.getValue().intValue();
    }
    
    public Date getLastDate() {
      if (lastItem == null) {
        return null;
      }
      return lastItem.getPeriod().getStart();
    }
    
    /**
     * -1 stands for no item; unlike the Current column, the renderer prints it as "-1".
     */
    public int getMaxValue() {
      if (minMaxItem == null) {
        return -1;
      }
      return minMaxItem.getValue().intValue();
    }
    
    public Date getMaxDate() {
      if (minMaxItem == null) {
        return null;
      }
      return minMaxItem.getPeriod().getStart();
    }

    public int getMinValue() {
      if (maxItem == null) {
        return -1;
      }
      return maxItem.getValue().intValue();
    }
    
    public Date getMinDate() {
      if (maxItem == null) {
        return null;
      }
      return maxItem.getPeriod().getStart();
    }

    public int getAverageValue() {
      return averageItem;
    }
  }

  /**
   * Draws a legend shape in its color at the shape's own coordinates, with a fixed 16 x 16 size.
   */
  private static class LegendIcon implements Icon {
  
    private Shape shape;
    private Color color;
    
    public LegendIcon(Shape shape, Color color) {
      this.shape = shape;
      this.color = color;
    }
    
    public void paintIcon(Component arg0, Graphics g, int arg2, int arg3) {
      g.setColor(color);

      // The antialiasing hint is saved and put back afterwards, so the shared Graphics is returned
      // with its previous hint.
      Object renderingHint = ( ( Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      ( ( Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
          
      ((Graphics2D)g).draw(shape);
      ( ( Graphics2D) g).fill(shape);
      ( ( Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
    }

    public int getIconWidth() {
      return 16;
    }
    
    public int getIconHeight() {
      return 16;
    }
  }
  
  /**
   * Read-only table model over a list of LegendEntry, kept sorted by the shared legendSorter. The
   * list itself holds display order.
   */
  private class TableLegendModel extends DefaultTableModel {
    
    private Vector mData = new Vector();
    
    public TableLegendModel(Vector data) {
      if (data != null) mData.addAll(data);
      // A null argument gives an empty, sorted model; initLegendTable starts this way.
      Collections.sort(mData, legendSorter);
    }
    
    public boolean isCellEditable(int row, int col) {
      return false;
    }
    
    public Class getColumnClass(int col) {
      return Object.class;
    }

    public int getRowCount() {
      if (mData == null) return 0;
      
      return mData.size();
    }
    
    public void Resort() {
      Collections.sort(mData, legendSorter);
    }
    
    /**
     * Selected view rows are used directly as positions in mData; this holds because sorting
     * reorders mData itself rather than the view.
     */
    public TimeSeries[] GetSelectedTS() {
      int[] selectedRows = legendTable.getSelectedRows();
      
      TimeSeries[] selected = new TimeSeries[selectedRows.length];
      for (int i = 0; i < selected.length; i++) {        
        selected[i] = ((LegendEntry)mData.get(selectedRows[i])).getSeries();
      }
      
      return selected;
    }
    
    public int getColumnCount() {
      return 6;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0: return Messages.getString( AbstractApplication.GetResourceBundle(), "chart.item");
        case 1: return Messages.getString( AbstractApplication.GetResourceBundle(), "chart.current");
        case 2: return Messages.getString( AbstractApplication.GetResourceBundle(), "chart.last");
        case 3: return Messages.getString( AbstractApplication.GetResourceBundle(), "chart.max");
        case 4: return Messages.getString( AbstractApplication.GetResourceBundle(), "chart.min");
        case 5: return Messages.getString( AbstractApplication.GetResourceBundle(), "chart.avg");
      }
      
      return "";
    }
    
    /**
     * Every column returns the same entry; the column decides what the renderer shows.
     */
    public Object getValueAt(int row, int col) {
      return (LegendEntry)mData.get(row);
    }
  }

  /**
   * Formats a LegendEntry for the column being drawn, with date tooltips on the Last, Max and Min
   * columns. It starts from the default renderer and then overrides text, icon, alignment and
   * tooltip.
   */
  private static class Renderer extends DefaultTableCellRenderer {
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                             int row, int column) {
      Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The renderer is reused for every cell, so the previous cell's tooltip is cleared first.
      setToolTipText(null);

      if (value == null) return c;

      LegendEntry leg = (LegendEntry)value;


      switch (column) {
        case 0: {
          setText(leg.getSeriesName());
          setIcon(leg.getIcon());
          setHorizontalAlignment(LEFT);
          setToolTipText(null);
        } break;
        case 1: {
          int current = leg.getCurrentValue();
          if (current < 0) {
            setText("-");
          } else {
            setText(Integer.toString(current));
          }
          setIcon(null);
          setHorizontalAlignment(CENTER);
          setToolTipText(null);
        } break;
        case 2: {
          setText(Integer.toString(leg.getLastValue()));
          setIcon(null);
          setHorizontalAlignment(CENTER);
          Date lastDate = leg.getLastDate();
          if (lastDate != null) {
            setToolTipText(AbstractApplication.GetDateFormatter().format(lastDate));
          } else {
            setToolTipText(null);
          }
        } break;
        case 3: {
          Date maxDate = leg.getMaxDate();
          if (maxDate != null) {
            setToolTipText(AbstractApplication.GetDateFormatter().format(maxDate));
          } else {
            setToolTipText(null);
          }
          setText(Integer.toString(leg.getMaxValue()));
          setIcon(null);
          setHorizontalAlignment(CENTER);
        } break;
        case 4: {
          setText(Integer.toString(leg.getMinValue()));
          setIcon(null);
          setHorizontalAlignment(CENTER);
          Date minDate = leg.getMinDate();
          if (minDate != null) {
            setToolTipText(AbstractApplication.GetDateFormatter().format(minDate));
          } else {
            setToolTipText(null);
          }
        } break;
        case 5: {
          setText(Integer.toString(leg.getAverageValue()));
          setIcon(null);
          setHorizontalAlignment(CENTER);
          setToolTipText(null);
        } break;
      }

      return c;
    }
  }
  
  /**
   * Centers header text and shows an up or down icon, following the sorter's direction, only on
   * the sorted column.
   */
  class HeaderRenderer extends DefaultTableCellRenderer {

    public HeaderRenderer() {
      setHorizontalAlignment(CENTER);
      setHorizontalTextPosition(LEFT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, 
        boolean isSelected, boolean hasFocus, int row, int col) {

      if (table != null) {
        JTableHeader header = table.getTableHeader();
        if (header != null) {
          setForeground(header.getForeground());
          setBackground(header.getBackground());
          Font font = header.getFont();
          // Compared as a model index, so the icon follows the column even if the view reorders
          // columns.
          if (table.convertColumnIndexToModel(col) != legendSorter.getSortColumn()) {
            setIcon(null);
          } else {
              setIcon(legendSorter.isAscending() ? AbstractUserInterface.getUpIcon() : AbstractUserInterface.getDownIcon());
          }
          setFont(font);
        }
      }
      
      setText((value == null) ? "" : value.toString());

      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      return this;
    }
  }
  
  /**
   * Starts sorted by column 0, the series name.
   */
  class LegendSorter extends ColumnComparator {
    
    public LegendSorter() {
      super();
      sortBy( 0);
    }

    @Override
    protected int compareColumn( Object obj1, Object obj2, int column, boolean descending) {
      LegendEntry e1 = ( LegendEntry) obj1;
      LegendEntry e2 = ( LegendEntry) obj2;
      
      int ret = 0;
      switch (column) {
        case 0: {
          // Compares e2 with e1, so the name order before the descending flag is the reverse of
          // alphabetical.
          ret = e2.getSeriesName().compareToIgnoreCase(e1.getSeriesName());
        } break;
        case 1: {
          int current1 = e1.getCurrentValue();
          int current2 = e2.getCurrentValue();
          // In a reversed model, a missing current value (-1) becomes Integer.MAX_VALUE; after the
          // sign flip it sorts ahead of real values. In a normal model -1 stays, so 10 against -1
          // gives 11 and missing values sort lowest.
          if (current1 == -1 && model.isReversed()) {
            current1 = Integer.MAX_VALUE;
          }
          if (current2 == -1 && model.isReversed()) {
            current2 = Integer.MAX_VALUE;
          }
          ret = current1 - current2;
          if (model.isReversed()) ret = -ret;
        } break;
        case 2: {
          ret = e1.getLastValue() - e2.getLastValue();
          if (model.isReversed()) ret = -ret;
        } break;
        case 3: {
          ret = e1.getMaxValue() - e2.getMaxValue();
          if (model.isReversed()) ret = -ret;
        } break;
        case 4: {
          ret = e1.getMinValue() - e2.getMinValue();
          if (model.isReversed()) ret = -ret;
        } break;
        case 5: {
          ret = e1.getAverageValue() - e2.getAverageValue();
          if (model.isReversed()) ret = -ret;
        } break;
      }
      
      // The direction from the base comparator is applied last, on top of the flip for a reversed
      // model.
      return descending ? -ret : ret;
    }
  }
  
  /**
   * Sorts by the clicked column, then resorts and repaints the table through resortLegend.
   */
  class SortHeaderListener extends MouseAdapter {

    public void mouseClicked(MouseEvent e) {
      int columnIndex = legendTable.columnAtPoint(e.getPoint());
      legendSorter.sortBy( columnIndex);
      resortLegend();
    }
  }

  /**
   * Treats every series as selected when no legend row is selected; otherwise matches it against
   * the selected rows' series by the text of their keys.
   */
  private boolean isSelected(TimeSeries timeSeries) {
    if (legendTable.getSelectedRowCount() == 0) {
      return true;
    }
    
    TableLegendModel legendModel = (TableLegendModel) legendTable.getModel();
    TimeSeries[] timeSeries2;
    timeSeries2 = legendModel.GetSelectedTS();
    
    for (int i = 0; i < timeSeries2.length; i++) {
      if (timeSeries.getKey().toString().equals(timeSeries2[i].getKey().toString())) {
        return true;
      }
    }
    
    return false;
  }

}
