/*
 * Shows a time-series chart above a sortable legend table in a vertical split pane, and keeps both
 * in step with a TimeSeriesChart model. A subclass feeds series through applySeriesStyle, which
 * adds each one to the model and sets its shape and colour; populateLegend then turns each series
 * key into a LegendRow holding last, max, min and average values. Selecting legend rows calls
 * onDataUpdated, which clears the dataset so the chart is rebuilt, and applySeriesStyle dims the
 * series that are not selected. Zooming works in two steps: a popup action sets a named cursor,
 * and the next mouse release on the chart zooms around the click. The constructor with a title
 * must run before buildPanel, because initLayout creates the split pane that buildPanel and
 * restoreDividerLocation fill; zoom and range calls need buildPanel to have created chartPanel.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectBase;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.RangeStore;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.ui.UiUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BasicStroke;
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
import java.awt.event.ActionListener;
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
import java.util.Iterator;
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
import javax.swing.SwingConstants;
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

/**
 * Most style, series and chart accessors pass straight through to chartModel. The RangeStore part
 * supplies localized texts and routes a chosen range into updateRange.
 */
public abstract class Chart
    extends CompletableOutputPanel
    implements ChartStyleProvider,ChartUpdater,ChartAccess, RangeStore

{
	
	final public int defaultPadding = 20;
	/**
	 * Must match the six column names in TableLegendModel.getColumnName and the cases 0 to 5
	 * handled by Renderer and LegendSorter.
	 */
	public static final int legendColumnCount = 6;
	/**
	 * A proportion, not pixels. It is used only when restoreDividerLocation gets a location of
	 * zero or less, so the chart gets about 70% of the split pane's height.
	 */
	public static final double defaultDividerRatio = 0.7;
	/**
	 * Application storage key for the folder of the last CSV export. It seeds the file chooser and
	 * is overwritten with the chosen file's parent folder.
	 */
	public static final String lastCsvPathKey = "Chart.Export.CSV.Last.Path";
	
//	 the model
	protected TimeSeriesChart chartModel;
	
	private JTable legendTable;
	/**
	 * The end of the last range passed to updateRange. resetRange reuses it so that fit-to-page
	 * restarts from 0 but keeps the end. Long.MAX_VALUE means no end was set; onRangeChanged
	 * replaces it with the axis upper bound when restrictToRange is on.
	 */
	private long rangeEnd = Long.MAX_VALUE;

	/**
	 * Stays null until buildPanel runs, which is why getChartSize and onRangeChanged check it
	 * first.
	 */
	protected ChartPanelWithLocale chartPanel;
	protected JPanel placeholderPanel = null;
    protected static final String separator = " - ";
    /**
     * Set only by the constructor that takes offsets; the other constructors leave both offsets at
     * 0.
     */
    protected int endOffset ;
    protected int startOffset;
	/**
	 * Divider position in pixels, used by restoreDividerLocation; zero or less means no position
	 * is known yet.
	 */
	private int dividerLocation;
	/**
	 * Two-element arrays refilled by zoomInAt and zoomOutAt before every zoom. upperBounds holds 0
	 * and the primary range axis upper bound. zoomRange uses them as the outer limits when zooming
	 * out.
	 */
	protected double[] upperBounds = new double[2];
	protected double[] lowerBounds = new double[2];
	
	protected ResourceBundle bundle = AbstractApplication.getResourceBundle();
	protected ResourceBundle chartBundle = ChartPanelWithLocale.GetResourceBundle();

	/**
	 * Multiplies the current axis length, so any factor below 1 zooms in and any above 1 zooms
	 * out. For example, a 100-unit axis becomes 90 units on zoom-in and about 222 units on
	 * zoom-out, before zoomAxis clamps the result.
	 */
	protected static final double zoomInFactor = 0.9;
    protected static final double zoomOutFactor = 2.2222222222222223;
	/**
	 * Project preference key for the folder where the last chart image was saved.
	 */
	public static final String saveDirKey = "savechart.dir";
	protected JPopupMenu popupMenu;
	private JSplitPane splitPane;
    private JScrollPane tableScrollPane;
	private JPanel mainPanel;
	private ComponentListener dividerListener;

	/**
	 * When true, onRangeChanged raises a start that lies below the range axis lower bound up to
	 * that bound.
	 */
	protected boolean restrictToRange = false;
	/**
	 * A Julian day number. populateLegend compares it with the day of each series' last item to
	 * decide whether the Current column shows that value.
	 */
	protected int rankDate;
	protected ArrayList itemList;
	protected HashMap seriesMap;
	/** The stroke of the note lines drawn over a chart (AWRChart's annotations). */
	protected static final BasicStroke annotationStroke = new BasicStroke(2.5f);

	protected static final int defaultHeight = 50;
	protected static final int defaultWidth = 40;
	/**
	 * One sorter is shared by every TableLegendModel instance and by HeaderRenderer, so the sort
	 * column and direction survive each time replaceTableRows swaps the model.
	 */
	private LegendSorter sorter = new LegendSorter();
	

	
	/**
	 * Builds a chart with no range selector and a restricted Y axis.
	 */
	public Chart(InterfaceContext in, boolean forExportOnly,String title) {
		this(in,forExportOnly,title,false);
	}
	
	public Chart(InterfaceContext in, boolean forExportOnly,
	        String title, boolean rangeSelector) {
		this(in,forExportOnly,title,rangeSelector,true);
	}

	/**
	 * The model is built before initLayout, and initLayout must run here because buildPanel fills
	 * the split pane it creates.
	 */
	public Chart(InterfaceContext in, boolean forExportOnly,String title, boolean rangeSelector, boolean _restrictedYAxis) {
		super(in);
		
		this.chartModel = new TimeSeriesChart(forExportOnly, title,rangeSelector,
		    _restrictedYAxis);
		
		initLayout();
	}
	
	/**
	 * Unlike the other constructors, this one stores the offsets and does not call initLayout, so
	 * mainPanel, splitPane and legendTable are not created here.
	 */
	public Chart(InterfaceContext in, boolean forExportOnly,int cStartOffset, int cEndOffset, String title)
	{
		super(in);
		this.chartModel = new TimeSeriesChart(forExportOnly,title,false,true);
		this.startOffset = cStartOffset;
		this.endOffset = cEndOffset;
	}

	
	


	

	public void setLabels(ResourceBundle bundle, String label){
		chartModel.setRangeLabel(bundle, label);
	}
	/**
	 * Whether a legend exists is tied to the model's tooltip flag; buildPanel and applySeriesStyle
	 * branch on the same flag.
	 */
	public boolean hasLegend(){
		return chartModel.isShowTooltips();
	}
	
	public JPanel getPlaceholderPanel() {
		return placeholderPanel;
	}
	
	public void setSeriesMap(HashMap seriesMap) {
		chartModel.setSeriesMap(seriesMap);
	}
	
	public HashMap getSeriesMap() {
		return chartModel.getSeriesMap();
	}
	
	public HashSet getSeriesKeys() {
		return chartModel.getSeriesKeys();
	}
	
	public ArrayList getSeriesByColor(Color color) {
	    return chartModel.getSeriesByColor(color);
	}
	
	public void putSeriesByColor(Color color, ArrayList value) {
	    chartModel.putSeriesByColor(color, value);
	}

	public SeriesStyle getStyle(String column) {
	    return chartModel.getStyle(column);
	}
	
	public void putStyle(String column, SeriesStyle style) {
	    chartModel.putStyle(column, style);
	}
	
	public JFreeChart getChart()
	{
		return chartModel.getChart();
	}
	
	public ChartDataset getDataset() {
	    return chartModel.getDataset();
	}
	
	public JPanel getMainPanel()
	{
		return mainPanel;
	}
	
	/**
	 * Returns 0 by 0 before buildPanel has created the chart panel.
	 */
	private Dimension getChartSize()
	{
		if(chartPanel == null)
			return new Dimension(0, 0);
		return chartPanel.getSize();
	}
		
	public void refreshChart(long start, long end)
	{
		// Resets the model and marks it as updating before firing changes, so listeners redraw the
		// cleared dataset; only then is the range applied.
		chartModel.reset();
		setUpdating(true);
		chartModel.getDataset().FireAllChanges();
		onRangeChanged(start, end);
		
	}

	/**
	 * Determines the title that will be displayed as the chart title.
	 */
	public String getChartTitle()
	{
	    return getInput().getTitleKey();
	}

	/**
	 * Does nothing without a project, because the last save folder is stored in the project's
	 * preferences; the default folder is the working directory.
	 */
	public void saveChartAs(Window dialogParent)
	{
		if(getInput().getProject() == null)
			 return;
		
		ProjectBase project = getInput().getProject().GetProjectStorage();
		
		String savedDir = project.getPreference(saveDirKey, System.getProperty("user.dir"));
		JFileChooser chooser = new JFileChooser(savedDir);
  		chooser.setDialogTitle(LocalizedStrings.getString(bundle, "savechart.png"));
  		
  		FileFilter png = new FileFilter() {
   	    	public boolean accept(File f){ 
   	    		if(f != null)
	   	    		if(f.isDirectory() || f.getName().toLowerCase().endsWith(".png"))
	   	    			return true;
   	    		return false;
   	    	}
   	    	public String getDescription(){ return LocalizedStrings.getString(bundle, "pngfilter");}
   	    }; 
   	    
   	   FileFilter jpg = new FileFilter() {
            public boolean accept(File f){ 
                if(f != null)
                    if(f.isDirectory() || f.getName().toLowerCase().endsWith(".jpg"))
                        return true;
                return false;
            }
            public String getDescription(){ return LocalizedStrings.getString(bundle, "jpgfilter");}
        }; 
        
        chooser.addChoosableFileFilter(png);
        chooser.addChoosableFileFilter(jpg);
        // Only the PNG and JPEG filters can be chosen and JPEG is preselected, so the active
        // filter alone decides the format.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(jpg);
        
  		int ret = chooser.showSaveDialog(dialogParent); 

  		if(ret != JFileChooser.APPROVE_OPTION) return;
  		String savedPath = null;
  	    File selected = chooser.getSelectedFile();
  	    if(selected != null && !selected.isDirectory())
  	    {
  			// The format is chosen by comparing the filter's description with the localized JPEG
  			// text; any other description produces a PNG.
  			String type = chooser.getFileFilter().getDescription();
  			int target = 0;
  			if(type.equals(LocalizedStrings.getString(bundle, "jpgfilter")))
  				target = 1;
  			String extension = null;
  			switch(target)
  			{
  				case 0: extension = ".png"; break;
  				case 1: extension = ".jpg";  break;
  			}
			// Adds the extension only when the name lacks it, ignoring case: "trend" becomes
			// "trend.jpg", while "Trend.JPG" is kept as it is.
			if(!selected.getName().toLowerCase().endsWith(extension))
				selected = new File(selected.getPath() + extension);
  			 if(selected.exists()) 
             {
                 // Any answer other than Yes cancels the save, and the save folder preference is
                 // not updated.
                 if(JOptionPane.showConfirmDialog(dialogParent, LocalizedStrings.getString(bundle, "prj.targetOverwriteConfirmation"), LocalizedStrings.getString(bundle, "prj.targetOverwriteTitle"), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION) return;
             }
             
  			try {
  			    // Works on a clone, so the title, white background and bottom legend are added
  			    // only to the exported image, not to the chart on screen.
  			    JFreeChart newChart = (JFreeChart) chartModel.getChart().clone();
  			    newChart.setTitle(getChartTitle());
  			    newChart.setBackgroundPaint(Color.white);
  			    MyLegendTitle newLegend = new MyLegendTitle(newChart.getPlot());
  			    newLegend.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
                newLegend.setFrame(new LineBorder());
                newLegend.setPosition(RectangleEdge.BOTTOM);
                newChart.addSubtitle(newLegend);
                
                double w = getChartSize().width;
                double h = getChartSize().height;
                
                // The legend is laid out on an off-screen graphics context of the chart's size
                // only to measure its height. The image then gets that much extra height: a 600 by
                // 400 panel with a 60-pixel legend is written as 600 by 460.
                RectangleConstraint rc = new RectangleConstraint(w, new Range(0.0, w), LengthConstraintType.RANGE, h, new Range(0.0, h), LengthConstraintType.RANGE);
                Size2D dim = newLegend.arrange(
                        new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_RGB).createGraphics(), rc);
                
	  			switch(target)
	  			{
	  				case 0: ChartUtilities.saveChartAsPNG(selected, newChart, getChartSize().width, getChartSize().height + (int) dim.getHeight()); break;
	  				case 1: writeJpeg(selected, newChart, getChartSize().width, getChartSize().height + (int) dim.getHeight());  break;
	  			}
                newChart = null;
	  			
  			} catch (Exception e) {
  			     // Any failure while building or writing the image is only logged.
  			     AbstractApplication.log(Level.WARNING,LocalizedStrings.format(bundle, "unabletosave.chart", selected.getPath()), e );
  			} 
  			 
  			// The folder is stored even if writing the image failed.
  			project.savePreference(saveDirKey, selected.getParent());
  	    }
	}

	/**
	 * Renders the chart into an RGB image of w by h and encodes it as JPEG into the file.
	 * Exceptions from rendering, opening or encoding propagate to saveChartAs, which logs them;
	 * errors on close are ignored.
	 */
	private static void writeJpeg(File f, JFreeChart chart, int w, int h)
    throws Exception {
        BufferedImage bufferedImage =
            chart.createBufferedImage(w, h, BufferedImage.TYPE_INT_RGB, null);
        FileOutputStream out = new FileOutputStream(f);
        EncoderUtil.writeBufferedImage(bufferedImage, "jpeg", out);
        try {
            out.close();
        } catch (Throwable e) {}
    }

	@Override
	public void onDataUpdated() {

		// Called from the legend selection listener, among other callers. Clearing all series and
		// clearing the updating flag before firing changes leaves the chart empty until series are
		// added again.
		chartModel.getDataset().removeAllSeries();
		setUpdating(false);
		chartModel.getDataset().FireAllChanges();
	}

	protected void initLayout(){
	    
		// A single grid cell with weight 1 and BOTH fill lets the split pane take all the space;
		// buildPanel adds the chart and the legend to it later.
		mainPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);	
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		
		initTable();
		
		mainPanel.add(splitPane,c);

	}

	private void initTable()
	{
		// initLayout and buildPanel both call this method, so the guard keeps a second call from
		// replacing the table and its listeners.
		if(legendTable != null)
    		return;
		
		legendTable = new JTable(new TableLegendModel(null));
		
		// Every selection change, including the clearing done by resortTable, rebuilds the chart
		// through onDataUpdated.
		legendTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onDataUpdated();
            }});
		legendTable.getColumnModel().getColumn(0).setPreferredWidth(300);
		legendTable.setShowGrid(false);
		// A click on a header changes the sort column; a popup trigger on the body offers CSV
		// export.
		legendTable.getTableHeader().addMouseListener(new HeaderClickListener());
		legendTable.setIntercellSpacing(new Dimension(0,2));
		
		Renderer rend = new Renderer();
        legendTable.setDefaultRenderer(Object.class , rend);
        legendTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        legendTable.addMouseListener(new PopupListener());
	}
	
	@Override
	public void initChart()
	{
		buildPanel(true);
	}

	/**
	 * Whether the chart is built: buildPanel has run (it builds only once).
	 */
	public boolean isConfigured()
	{
		return chartModel.isInitialized();
	}
	
	/**
	 * Runs only once, because the model reports itself as initialized after its first initChart.
	 * Without tooltips it stops once chartPanel is created, so no zoom listener, popup changes or
	 * legend are set up, and the chart is not placed in the split pane here.
	 */
	public void buildPanel(boolean addZoom) {
			
		if(chartModel.isInitialized())
			return;
		
		initTable();
		chartModel.initChart(bundle);
		chartPanel = new ChartPanelWithLocale(chartModel.getChart());
		
		if(!chartModel.isShowTooltips())
			return;

		if(addZoom)
		{
			ZoomMouseListener zoo = new ZoomMouseListener();
			chartPanel.addMouseListener(zoo);
		}
		// Enables mouse zooming on the domain axis only.
		chartPanel.setMouseZoomable(true, false);
		configurePopupMenu();
		tableScrollPane = new CustomScrollPane(legendTable);
		tableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		tableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The divider is set before the components are added and again after, so the stored
		// location is applied to the filled pane. Resize weight 0.8 gives the chart 80% of any
		// extra space.
		restoreDividerLocation(dividerLocation);
		splitPane.setBottomComponent(tableScrollPane);
		splitPane.setTopComponent(chartPanel);
		restoreDividerLocation(dividerLocation);
		splitPane.setResizeWeight(0.8);
		
	}
	
	/**
	 * A positive location is kept as the pixel position. Zero or less falls back to the 0.7
	 * proportion, and the resulting pixel position is read back and remembered.
	 */
	public void restoreDividerLocation(int location) {
	    if(location > 0) {
	        dividerLocation = location;
	    }
	    else {
	        splitPane.setDividerLocation(defaultDividerRatio);
	        dividerLocation = splitPane.getDividerLocation();
	    }
	    splitPane.setDividerLocation(dividerLocation);
		
		if(dividerListener == null) {
		    dividerListener = new ComponentListener() {
                @Override
                public void componentHidden(ComponentEvent e) {}
                @Override
                public void componentMoved(ComponentEvent e) {}
                @Override
                public void componentResized(ComponentEvent e) {
                    // Keeps the remembered divider position in step with the split pane whenever a
                    // component it is registered on is resized.
                    dividerLocation = splitPane.getDividerLocation();}
                @Override
                public void componentShown(ComponentEvent e) {}
            };
	    }
    }
    
    public int getDividerLocation() {
        // Reads the live position from the split pane rather than the remembered field.
        return splitPane.getDividerLocation();
    }

	/*
	 * configures the chart renderer for the time series
	 * @param TimeSeries
	 * @param index of series
	 */
	public void applySeriesStyle(TimeSeries s, int i, int dimNonRelevant)
	{
	
	    // When the model has no set of series keys, the series is not added at all.
	    if(getSeriesKeys() == null)
			return;
		
		XYItemRenderer renderer = chartModel.getChart().getXYPlot().getRenderer();
		
		chartModel.addSeries(s);
		// Shape index 0 is set first, so a series with no style still gets a shape before the
		// early return.
		renderer.setSeriesShape(i, TimeSeriesChart.createShape(0, 0, 5, 0));
				
		chartModel.registerSeriesKey(s);
		SeriesStyle style = getSeriesStyle(s);
		
		if(style == null)
			return;
		
		int shapeIdx = style.getIndex();
		Color newColor = style.getColor();
		renderer.setSeriesShape(i, TimeSeriesChart.createShape(0, 0, 5, shapeIdx));
		
		boolean isSelected = true;
		// Without a legend every series keeps full colour; with a legend and no rows selected,
		// isSeriesSelected also reports every series as selected.
		if(hasLegend())
			isSelected = isSeriesSelected(s);
		
		if(!isSelected){
			// Alpha is dimNonRelevant percent of 255 in integer arithmetic, so 30 gives 76. The
			// value must stay within 0 to 100, because Color rejects an alpha above 255.
			newColor = new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), dimNonRelevant * 255 / 100);
	
		}
		
		renderer.setSeriesPaint(i, newColor);
		
	}

	public void populateLegend(ArrayList seriesKeys )
	{
		Vector rows = new Vector();
		// Rows are built only when the model restricts legend height and keys are given; otherwise
		// the table is emptied. Keys are skipped when they are disabled while tooltips show, have
		// no style, have no series, or have no positive value.
		if(chartModel.isRestrictLegendHeight() && seriesKeys != null)
		{
			for(Iterator i = seriesKeys.iterator(); i.hasNext(); )
			{
					String key = (String) i.next();
					if(chartModel.isShowTooltips() && !isSeriesEnabled(key))
					    continue;
					SeriesStyle style = chartModel.getStyle(key);

					if(style == null)
						continue;
					
					Color color = style.getColor();
					
					ArrayList list = chartModel.getDataset().getSeriesCollection(key);
					
					if(list == null || list.size() < 1)
						continue;
					
					// Despite its name, first holds the last series in the key's collection;
					// isSeriesSelected matches selection against this series' key.
					TimeSeries first = (TimeSeries)list.get(list.size() - 1);
										
						Shape shape = null;
						
						shape = TimeSeriesChart.createShape(8, 6,8,style.getIndex());
						
					// Values are truncated with intValue, so a series whose values are all 0.9 or
					// below counts as non-positive and gets no row.
					if(allValuesNonPositive(list))
						continue;

					TimeSeriesDataItem lastItem = findLastNonNegative(list);
					
					boolean useLastForCurrent = false;
					
					if(lastItem == null)
					    useLastForCurrent = false;
					else
					{
					    Date dt = lastItem.getPeriod().getStart();
					    // The Current column shows the last value only when the Julian day of the
					    // last item's period start equals rankDate; otherwise it shows "-".
					    useLastForCurrent = new JulianDay(dt).GetJulianDay() == rankDate;
					}
					
					LegendRow row = new LegendRow(key, shape, color,lastItem, findMaxItem(list), findMinItem(list), averageValue(list),first,useLastForCurrent);
					
					rows.add(row);
					
			}
		}

		if(hasLegend())
			replaceTableRows(rows);
	}
	
	/**
	 * Returns true for an empty list too; values are compared after truncation to int.
	 */
	private boolean allValuesNonPositive(ArrayList list)
	{
		for(int x = list.size() - 1; x >= 0; x--)
		{
			TimeSeries s = (TimeSeries)list.get(x);
			for(int i = 0; i < s.getItemCount(); i++)
			{
				if(s.getValue(i).intValue() > 0)
					return false;
			}
		}
		return true;
	}

	private void replaceTableRows(Vector rows)
	{
		
		TableColumnModel columnModel = legendTable.getColumnModel();
		
		// setModel rebuilds the table's columns from the new model, so widths are saved first and
		// put back afterwards. Both models have six columns, so the indices line up.
		int[] sizes = new int[columnModel.getColumnCount()];
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			sizes[i] = columnModel.getColumn(i).getWidth();
		}

		legendTable.setModel(new TableLegendModel(rows));
		columnModel = legendTable.getColumnModel();
	
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setWidth(sizes[i]);
			columnModel.getColumn(i).setPreferredWidth(sizes[i]);
		}
	}

	public void exportCsv() {
		// Starts in the last CSV folder from application storage, or in the user's home folder the
		// first time.
		String path = AbstractApplication.GetApplicationStorage().getString(
				lastCsvPathKey, System.getProperty("user.home"));
		JFileChooser chooser = new JFileChooser(path);

		int ret = chooser.showSaveDialog(legendTable);
		if (ret != JFileChooser.APPROVE_OPTION)
			return;
		File selected = chooser.getSelectedFile();
		if (selected == null)
			return;
		if (selected.isDirectory())
			return;
		// Adds ".csv" only when the name has no dot at all: "ranks" becomes "ranks.csv", but
		// "ranks.v2" is kept as it is.
		if (selected.getName().indexOf('.') == -1)
			selected = new File(selected.getAbsolutePath() + ".csv");
		if (selected.exists())
			if (JOptionPane.showConfirmDialog(legendTable, LocalizedStrings
					.getString(AbstractApplication.getResourceBundle(),
							"file.overwrite"), LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		String parent = selected.getParentFile().getAbsolutePath();
		AbstractApplication.GetApplicationStorage().setString(
				lastCsvPathKey, parent);

		// Writes the legend table's cells using the application's CSV separator.
		UiUtils.exportTableToCsv(legendTable, selected, AbstractApplication.GetInstanceCSVSeparator());
	}

	
	/**
	 * Takes effect at the next populateLegend, which compares it with each series' last date.
	 */
	public void setRankDate(int rankDate) {
	    this.rankDate = rankDate;
	}

	/**
	 * Sorts legend rows on the column chosen by a header click, starting with the name column.
	 * Numeric columns subtract the row values and flip the sign on inverted charts; the final
	 * result is negated when the order is ascending.
	 */
	class LegendSorter extends ColumnComparator {
		
		public LegendSorter() {
			super();
			
			setSortColumn(0);
		}

		@Override
		protected int compareByColumn(Object r1, Object r2, int column,
				boolean ascending) {
			LegendRow lr2 = (LegendRow) r2;
			LegendRow lr1 = (LegendRow) r1;
			int result = 0;
			
			switch (column) {
			case 0:
				// Names are compared case-insensitively, with r2's name compared against r1's.
				result = lr2.getSeriesName().compareToIgnoreCase(lr1.getSeriesName());
				break;
			case 1:
				// Here val2 holds r1's value and val1 holds r2's. On an inverted chart, -1 (not
				// current) becomes Integer.MAX_VALUE. For example, r1 with 3 and r2 with -1 gives
				// 3 minus MAX_VALUE, which is negative, and the inversion then makes it positive.
				int val2 = lr1.getCurrentValue();
				int val1 = lr2.getCurrentValue();
				if(val2 == -1 && chartModel.isInverted())
					val2 = Integer.MAX_VALUE;
				if(val1 == -1 && chartModel.isInverted())
				    val1 = Integer.MAX_VALUE;
				result = val2 - val1;
				
				if(chartModel.isInverted())
					result = -result;
				break;
			case 2:
				// For example, r1 with last value 5 and r2 with 8 gives -3, which becomes 3 on an
				// inverted chart and is negated once more when ascending.
				result = lr1.getLastValue() - lr2.getLastValue();
				if(chartModel.isInverted())
					result = -result;
				break;
			case 3:
				result = lr1.getMaxValue() - lr2.getMaxValue();
				if(chartModel.isInverted())
					result = -result;
				break;
	
			case 4:
				result = lr1.getMinValue() - lr2.getMinValue();
				if(chartModel.isInverted())
					result = -result;
				break;
			case 5:
				result = lr1.getAverage() - lr2.getAverage();
				if(chartModel.isInverted())
					result = -result;
				break;
			}
			
			return ascending?-result:result;
		}
	}
	
	class HeaderRenderer extends DefaultTableCellRenderer {
		
		public HeaderRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}
		
		/**
		 * Colours and font are copied from the real header on every call. The column index is
		 * converted to the model index, so the sort icon follows the column even if it is dragged
		 * to another place.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			
			if(table != null) {
				JTableHeader header = table.getTableHeader();
				if(header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font font = header.getFont();
					// the sort icon is shown only on the sorted column
					if(table.convertColumnIndexToModel(column) != sorter.getSortColumn())
						setIcon(null);
					else
						setIcon(sorter.isAscending() ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
					setFont(font);
				}
			}
			setText(value == null ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}
	
	
	/**
	 * Keeps its rows in its own mData vector instead of DefaultTableModel's data, and each cell
	 * returns the whole LegendRow so Renderer can pick the field by column. The rows are sorted
	 * with the shared sorter when the model is created.
	 */
	private class TableLegendModel extends DefaultTableModel {

		private Vector mData = new Vector();
		
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
		
		@Override
		public Class getColumnClass(int index) {
			return Object.class;
		}
		
		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0: return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "chart.item");
			case 1: return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "chart.current");
			case 2: return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "chart.last");
			case 3: return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "chart.max");
			case 4: return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "chart.min");
			case 5: return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "chart.avg");
			}
			
			return "";
		}		
		
		public TableLegendModel(Vector data)
		{	
			if(data != null)
				mData.addAll(data);
			
			Collections.sort(mData, sorter);
			
		}
		
		@Override
		public int getRowCount() {
			// Field initializers run only after the DefaultTableModel constructor returns, so any
			// getRowCount call made during that constructor sees mData as null.
			if(mData == null)
				return 0;
			return mData.size();
		}
		
		public void Resort() {
			Collections.sort(mData, sorter);
		}
		
		/**
		 * Selected view rows are used directly as indices into mData, which works because no row
		 * sorter is installed on the table.
		 */
		public TimeSeries[] GetSelectedTS() {
			int[] selectedRows = legendTable.getSelectedRows();
			TimeSeries[] result = new TimeSeries[selectedRows.length];
			for(int i = 0; i < result.length; i++)
				result[i] = ((LegendRow) mData.get(selectedRows[i])).getSeries();
			return result;
		}

		@Override
		public int getColumnCount() {
			return legendColumnCount;
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			return (LegendRow)mData.get(row);
		}
		
	}
	
	
	/**
	 * A snapshot of one legend line taken when populateLegend runs. Values are truncated to int,
	 * and -1 stands for a missing item.
	 */
	private static class LegendRow {

		private String seriesName;
		private Icon icon;
		private TimeSeriesDataItem lastItem, maxItem, minItem;
		private int average;
		private TimeSeries series;
		private boolean active;
		
		public LegendRow(String seriesName, Shape shape, Color color, TimeSeriesDataItem lastItem, TimeSeriesDataItem maxItem, TimeSeriesDataItem minItem,
				int avg,TimeSeries series,  boolean active) {
			super();
			this.seriesName = seriesName;
			icon = new SeriesIcon(shape, color);
			this.lastItem = lastItem;
			this.maxItem = maxItem;
			this.minItem = minItem;
			this.average = avg;
			this.series = series;
			this.active = active;
		}
		
		public TimeSeries getSeries(){
			return series;
		}
		
		public String getSeriesName() {
			return seriesName;
		}

		public Icon getIcon() {
			return icon;
		}

		/**
		 * Returns -1 unless populateLegend found that the last item falls on rankDate; Renderer
		 * shows "-" for that case.
		 */
		public int getCurrentValue() {
			if(active)
				return getLastValue();
			return -1;
		}
		
		public int getLastValue() {
			if(lastItem == null)
				return -1;
			return lastItem.getValue().intValue();
		}

		public Date getLastDate() {
			return toDate(lastItem);
		}
		
		public int getMaxValue() {
			if(maxItem == null)
				return -1;
			return maxItem.getValue().intValue();
		}
		
		public Date getMaxDate() {
            return toDate(maxItem);
		}
		
		public int getMinValue() {
			if(minItem == null)
				return -1;
			return minItem.getValue().intValue();		
		}

		public Date getMinDate() {
		    return toDate(minItem);
		}
		
		public int getAverage() {
			return average;
		}
		
		/**
		 * Items of type ChartTimeSeriesDataItem supply their own tooltip date; any other item uses
		 * the start of its period.
		 */
		public Date toDate(TimeSeriesDataItem tsdi) {
			if(tsdi == null)
			    return null;
			if(tsdi instanceof ChartTimeSeriesDataItem)
			    return ((ChartTimeSeriesDataItem) tsdi).GetTooltipDate();
			else
			    return tsdi.getPeriod().getStart();
		    
		}
	}
	
	private static class SeriesIcon implements Icon {
		
		private Shape shape;
		private Color color;
		
		public SeriesIcon(Shape shape, Color color) {
			super();
			this.shape = shape;
			this.color = color;
		}

		/**
		 * Turns antialiasing on only for this shape and then restores the previous hint, so the
		 * rest of the table is painted as before.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			
			g.setColor(this.color);
			Object envRender = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).draw(shape);
			((Graphics2D)g).fill(shape);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, envRender);
		}

		/**
		 * Reports a fixed 16 by 16 size whatever the bounds of the shape.
		 */
		public int getIconWidth() {
			return 16;
		}

		public int getIconHeight() {
			return 16;
		}
		
	}

	class HeaderClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {

			// The clicked column becomes the sort column, and the rows are re-sorted at once.
			int index = legendTable.columnAtPoint(e.getPoint());
			sorter.setSortColumn(index);
			resortTable();
		}
	}

	private void resortTable() {
		((TableLegendModel)legendTable.getModel()).Resort();
		legendTable.revalidate();
		legendTable.repaint();
		legendTable.getTableHeader().repaint();
		// Clearing a non-empty selection fires the legend's selection listener, so the chart is
		// rebuilt with every series at full colour.
		legendTable.clearSelection();
	}
	
	class PopupListener extends MouseAdapter {
		
		/**
		 * Checks the popup trigger on press, release and click, because platforms differ in which
		 * mouse event counts as the trigger.
		 */
		public void mouseClicked(MouseEvent e) {
			showPopup(e);
		}

		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		public void showPopup(MouseEvent e) {

			if (!e.isPopupTrigger())
				return;

			// Builds a new one-item menu on each trigger; its only entry exports the legend to
			// CSV.
			JPopupMenu popup = new JPopupMenu();
			JMenuItem export = new JMenuItem(LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "kw.export"));
			export.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					exportCsv();
				}
			});
			popup.add(export);
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	private boolean isSeriesSelected(TimeSeries series){
		
		// An empty selection counts every series as selected, so nothing is dimmed.
		if(legendTable.getSelectedRowCount() == 0)
			return true;
		TimeSeries[] selectedRows  = ((TableLegendModel)legendTable.getModel()).GetSelectedTS();
		for(int i = 0; i < selectedRows.length; i++){	
			// Series are matched by the string form of their keys, not by identity.
			if(series.getKey().toString().equals(selectedRows[i].getKey().toString()))
				return true;
		}
		return false;
	}
	
	private static class Renderer extends DefaultTableCellRenderer {
        
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			
			// The superclass call supplies the selection colours. The icon, alignment and tooltip
			// are then set for every column, because this one component is reused for all cells.
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
			setToolTipText(null);
			if (value == null)
				return comp;

			LegendRow legendRow = (LegendRow) value;
			switch (column) {

			case 0:
				this.setText(legendRow.getSeriesName());
				this.setIcon(legendRow.getIcon());
				this.setHorizontalAlignment(SwingConstants.LEFT);
				this.setToolTipText(null);
				break;
			case 1:
				if(legendRow.getCurrentValue() < 0)
					setText("-");
				else
					this.setText(Integer.toString(legendRow.getCurrentValue()));
				setIcon(null);
				setHorizontalAlignment(SwingConstants.CENTER);
				this.setToolTipText(null);
				break;

			case 2:

			   	 // Unlike the Current column, a missing last item is shown here as the text -1.
			   	 this.setText(Integer.toString(legendRow.getLastValue()));
				setIcon(null);
				setHorizontalAlignment(SwingConstants.CENTER);
				// The tooltips on Last, Max and Min show the date of that item, formatted with the
				// application's date formatter.
				Date d = legendRow.getLastDate();
				if(d != null)
					this.setToolTipText(AbstractApplication.GetDateFormatter().formatDate(d));
	    		else
	    		    this.setToolTipText(null);
				break;
			case 3:
			    
	    		if(legendRow.getMaxDate() != null)
		        	this.setToolTipText(AbstractApplication.GetDateFormatter().formatDate(legendRow.getMaxDate()));
	    		else
	    		    this.setToolTipText(null);
				this.setText(Integer.toString(legendRow.getMaxValue()));
				setIcon(null);	
				setHorizontalAlignment(SwingConstants.CENTER);
				break;
			case 4:
				this.setText(Integer.toString(legendRow.getMinValue()));
				setIcon(null);
				setHorizontalAlignment(SwingConstants.CENTER);
				d = legendRow.getMinDate();
                if(d != null)
                    this.setToolTipText(AbstractApplication.GetDateFormatter().formatDate(d));
                else
                    this.setToolTipText(null);
				break;
			case 5:
				this.setText(Integer.toString(legendRow.getAverage()));
				setIcon(null);
				setHorizontalAlignment(SwingConstants.CENTER);
				this.setToolTipText(null);
				break;
		}
		return comp;
		
		}
	}
	public Color fadeColor(Color c) {
		
		// Keeps the colour and sets alpha to 50 out of 255.
		return new Color(c.getRed(), c.getGreen(),c.getBlue(),50);
	}
	

	/**
	 * Get the data items with maximum value in the dataset.
	 * @param list
	 * @return
	 */
	private TimeSeriesDataItem findMaxItem(ArrayList list)
	{
		TimeSeriesDataItem result = null;
		for(Iterator i = list.iterator(); i.hasNext();)
		{
			TimeSeries ts = (TimeSeries)i.next();
			for(int j = 0; j < ts.getItemCount(); j++)
			{
				TimeSeriesDataItem tsdi = ts.getDataItem(j);
				// The first item seeds the result. On a normal chart, later items with an equal or
				// larger value replace it, so the last of several equal maxima wins.
				if(result == null)
				{
					result = tsdi;
					continue;
				}
				int newVal = tsdi.getValue().intValue();
		        if(chartModel.isInverted())
				{
					// On an inverted chart the best value is the smallest non-negative one, and a
					// negative seed is replaced by the first non-negative item. For example, 5, 2,
					// -1, 2 ends on the second 2.
					if(newVal <= result.getValue().intValue() && newVal >= 0)
						result = tsdi;
					else if(newVal >= 0 && result.getValue().intValue() < 0)
					    result = tsdi;
				}
				else
				{
					if(newVal >= result.getValue().intValue())
						result = tsdi;
				}
			}
		}
		return result;
	}
	
	/**
	 * Get the data items with minimum value in the dataset.
	 * @param list
	 * @return
	 */
	private TimeSeriesDataItem findMinItem(ArrayList list)
	{
		TimeSeriesDataItem result = null;
		for(Iterator i = list.iterator(); i.hasNext();)
		{
			TimeSeries ts = (TimeSeries)i.next();
			for(int j = 0; j < ts.getItemCount(); j++)
			{
			    TimeSeriesDataItem tsdi = ts.getDataItem(j);
			    if(result == null)
				{
					result = tsdi;
				}
				else
				{
					int newVal = ts.getValue(j).intValue();
					if(chartModel.isInverted())
					{
						if(newVal >= result.getValue().intValue())
							result = tsdi;
					}
					else
					{
						// On a normal chart the minimum is the smallest non-negative value, and a
						// negative seed gives way to the first non-negative one. For example, 4,
						// -1, 7, 3 ends on 3; on an inverted chart the largest value wins instead.
						if(newVal <= result.getValue().intValue() && newVal >= 0)
							result = tsdi;
						else if(newVal >= 0 && result.getValue().intValue() < 0)
						    result = tsdi;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Get the latest non negative value. 
	 * @param list
	 * @return
	 */
	private static TimeSeriesDataItem findLastNonNegative(ArrayList list)
	{
        // Looks only at the final item of each series, walking from the last series back. If the
        // last series ends at -1 and the one before ends at 12, the item holding 12 is returned;
        // null means none qualifies.
        for(int x = list.size() - 1; x >= 0; x--)
        {
       	   TimeSeries ts =(TimeSeries) list.get(x);
       	   if(ts.getItemCount() == 0)
       	       continue;
       	   TimeSeriesDataItem tsdi = ts.getDataItem(ts.getItemCount() - 1);

			if(tsdi.getValue().intValue() >= 0)
				return tsdi;
		}
		return null;
	}
	
	/**
	 * Returns the integer mean of the non-negative values, truncated, and 0 when there are none.
	 * For example, 3, 4 and -1 give 7 / 2 = 3.
	 */
	private static int averageValue(ArrayList list)
	{
		int sum = 0;
		int count = 0;
		
		for(Iterator i = list.iterator(); i.hasNext();)
		{
			TimeSeries ts =(TimeSeries) i.next();
			for(int j = 0; j < ts.getItemCount(); j++)
			{
				int val = ts.getValue(j).intValue();
				if(val >= 0)
				{
					sum += val;
					count++;
				}
			}
		}
		return (count > 0) ? sum/count : 0;
	}

	private void zoomInAt(Point2D location)
	{
	    // The limits are captured from the current axes just before zooming. Zoom-out is then
	    // confined to 0 through these upper bounds, plus the axis margins.
	    upperBounds[0] = 0;
	    upperBounds[1] = chartModel.getChart().getXYPlot().getRangeAxis().getUpperBound();
	    lowerBounds[0] = 0;
        lowerBounds[1] = secondaryUpperBound();
	    
	    zoomAt(location.getX(), location.getY(), zoomInFactor);
	}

	private double secondaryUpperBound()
	{
	    ValueAxis axis = chartModel.getChart().getXYPlot().getRangeAxis(1);
	    // Returns 0 when the plot has no second range axis.
	    return axis != null ? axis.getUpperBound() : 0;
	}
	    
	private void zoomOutAt(Point2D location)
	{
	    upperBounds[0] = 0;
        upperBounds[1] = chartModel.getChart().getXYPlot().getRangeAxis().getUpperBound();
        lowerBounds[0] = 0;
        lowerBounds[1] = secondaryUpperBound();
		zoomAt(location.getX(), location.getY(), zoomOutFactor);
	}
		
	private void zoomAt(double x, double y, double factor)
	{
		// The same factor and click point are applied to the domain axis first and then to the
		// range axes.
		zoomDomain(x, factor);
		zoomRange(y, factor);
		
	}
	
	private void zoomDomain(double x, double factor) {
		
		JFreeChart chart = chartModel.getChart();
		
		ChartRenderingInfo info = chartPanel.getChartRenderingInfo();
 
		if(!(chart.getPlot() instanceof XYPlot))
            return;
    		
        Range range;
		XYPlot plot = (XYPlot) chart.getPlot();
		ValueAxis domainAxis = plot.getDomainAxis();
    	if(domainAxis != null) {
            // The pixel is turned into a data value using the data area from the last rendering,
            // so the zoom centres on what was under the mouse. A factor of exactly 1 changes
            // nothing.
            double domainX = domainAxis.java2DToValue((float) x, info.getPlotInfo().getDataArea(), plot.getDomainAxisEdge());
            if(factor < 1) {  //zoom-in
                domainAxis.resizeRange(factor, domainX);
            }
            else if(factor > 1){//zoom-out
               	// On zoom-out the domain axis is limited to the plot's full data range.
               	range = plot.getDataRange(domainAxis);
                zoomAxis(domainAxis, range, factor, domainX);
            }
        }
		
	}
	
	private void zoomRange(double y, double factor) {
		
		JFreeChart chart = chartModel.getChart();
		
		ChartRenderingInfo info = chartPanel.getChartRenderingInfo();
		
		if(!(chart.getPlot() instanceof XYPlot))
			return;
			
		Range range;
		
		XYPlot plot = (XYPlot) chart.getPlot();	
			
		ValueAxis rangeAxis = plot.getRangeAxis();
			
		if(rangeAxis != null) { // get the right Y coordinate
			double rangeY = rangeAxis.java2DToValue((float) y,
					info.getPlotInfo().getDataArea(),
					plot.getRangeAxisEdge());
			if(factor < 1) { //zoom-in
				rangeAxis.resizeRange(factor, rangeY);
			}
			else if(factor > 1){//zoom-out
				range = new Range(upperBounds[0], upperBounds[1]);
				zoomAxis(rangeAxis, range, factor, rangeY);
			}
		}

		if(!(chart.getPlot() instanceof XYPlot))
			return;
			
		plot = (XYPlot) chart.getPlot();
		
		// The second range axis is zoomed about the same pixel, converted with its own axis edge.
		rangeAxis = plot.getRangeAxis(1);
			
		if(rangeAxis != null) { 
			double rangeY = rangeAxis.java2DToValue((float) y,
					info.getPlotInfo().getDataArea(),
					plot.getRangeAxisEdge(1));
			if(factor < 1) { //zoom-in
				rangeAxis.resizeRange(factor, rangeY);
			}
			else if(factor > 1){//zoom-out
				// The secondary axis is clamped to lowerBounds, which holds 0 and the secondary
				// axis upper bound captured before this zoom.
				range = new Range(lowerBounds[0], lowerBounds[1]);
				zoomAxis(rangeAxis, range, factor, rangeY);
			}
		}	
	}
	
	/**
	 * Makes the axis length the current length times factor, centred on newMiddle, then shifts it
	 * to fit inside sides widened by the axis margins. For example, sides 0 to 100 with 5% margins
	 * give limits of -5 to 105; a length of 40 times 2.2222 is about 88.9, and around 80 that
	 * spans 35.6 to 124.4, which shifts to 16.1 to 105.
	 */
	private void zoomAxis(ValueAxis axis, Range sides, double factor, double newMiddle) 
	{
		if(axis == null || sides == null)
			return;
        double lower = sides.getLowerBound() - (sides.getLength() * axis.getLowerMargin());
        double upper = sides.getUpperBound() + (sides.getLength() * axis.getUpperMargin());
        double newRange = axis.getRange().getLength() * factor;
        double leftChunk = newMiddle - (newRange / 2.0);
        double rightChunk = newMiddle + (newRange / 2.0);
        if(leftChunk < lower) {
            rightChunk += (lower-leftChunk);
            leftChunk = lower;
        }
        if(rightChunk > upper) {
            leftChunk -= (rightChunk-upper);
            rightChunk = upper;
            // If the new length is wider than the limits, this clamp leaves the whole limit span.
            leftChunk = Math.max(leftChunk, lower);
        }
        
	    // The upper end is set one unit above the computed edge.
	    axis.setRange(new Range(leftChunk, rightChunk+1));
	}

	public void resetRange()
	{
        // Restarts from 0 but keeps the end of the last range.
        onRangeChanged(0, rangeEnd);
	}
	
	public void onRangeChanged(long start,long end)
	{
		// Does nothing before buildPanel has created the chart panel.
		if(chartPanel == null)
			return;
		
		// Auto bounds are restored first, so the bounds read next are the full automatic ones and
		// not a previous zoom.
		chartPanel.restoreAutoDomainBounds();
		chartPanel.restoreAutoRangeBounds();
		
		if(restrictToRange)
		{
			NumberAxis axis = (NumberAxis)chartPanel.getChart().getXYPlot().getRangeAxis();
			double lb = axis.getLowerBound();
			long ub = end;
			// An unset end is replaced by the axis upper bound, truncated to int.
			if(ub == Long.MAX_VALUE)
				ub = (int)axis.getUpperBound();
			
			// When both start and end are 0 or less, no range is applied in restricted mode. A
			// start below the axis lower bound is raised to it only when end is not below that
			// bound; for example, bound 1 and start 0 become start 1.
			if(end > 0 || start > 0)
			{
			    if(end < lb)
			        updateRange(start, ub);
			    else
			    {
			        if(start < lb)
			            start = (int)lb;
			        updateRange(start, ub);
			    }
			}
		}
		else
		    updateRange(start, end);
	}

	public void updateRange(long start, long end) {
	    
		// The end is remembered for resetRange before the model applies the range.
		this.rangeEnd = end;
		chartModel.updateRange(start, end);
	}
	    
	protected void configurePopupMenu() {
		
		// replaces entries of the chart panel's default popup menu with this chart's actions
		popupMenu =  chartPanel.getPopupMenu();
		
	      popupMenu.remove(7);
          popupMenu.remove(7);
	      popupMenu.add(new JMenuItem(new ZoomInAction()), 7);
	      popupMenu.add(new JMenuItem(new ZoomOutAction()), 8);
	      popupMenu.add(new JMenuItem(new FitAction()), 9);
	          
	     
	      popupMenu.remove(10);
	         
	      popupMenu.remove(2);
	      popupMenu.add(new JMenuItem(new ExportAction()), 3);
	      popupMenu.remove(2);
	      popupMenu.add(new JMenuItem(new SaveAsAction()), 2);
	    
	    
	
	      popupMenu.remove(0);
	      popupMenu.remove(0);
	      popupMenu.remove(popupMenu.getComponentCount()-1);
	}
	
	protected class ZoomInAction extends AbstractAction {

		public ZoomInAction() {
			super();
			putValue(AbstractAction.NAME, LocalizedStrings.getString(chartBundle, "Zoom_In"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			Toolkit tk  = Toolkit.getDefaultToolkit();
			// Does not zoom by itself. It sets a custom cursor named "zoomin", which
			// ZoomMouseListener checks by name on the next mouse release over the chart.
			Image im = tk.getImage(ClassLoader.getSystemResource("com/evdevel/ui/images/zoomin16.png"));
			Cursor c = tk.createCustomCursor(im, new Point(0,0), "zoomin");
			chartPanel.setCursor(c);
		}
		
	}
	
	protected class ZoomOutAction extends AbstractAction {

		public ZoomOutAction() {
			super();
			putValue(AbstractAction.NAME, LocalizedStrings.getString(chartBundle, "Zoom_Out"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			Toolkit tk  = Toolkit.getDefaultToolkit();
			Image im = tk.getImage(ClassLoader.getSystemResource("com/evdevel/ui/images/zoomout16.png"));
			Cursor c = tk.createCustomCursor(im, new Point(0,0), "zoomout");
			chartPanel.setCursor(c);
			
		}
		
	}
	
	protected class FitAction extends AbstractAction {

		public FitAction() {
			super();
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "chart.fit.to.page"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the whole range again by restarting from 0 and keeping the current end.
			resetRange();
		}	
	}
	

	protected class SaveAsAction extends AbstractAction {

		public SaveAsAction() {
			super();
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "button.saveas"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Saving is offered only for charts with tooltips, which are the only charts that get
			// this popup menu.
			if(chartModel.isShowTooltips())
				saveChartAs(AbstractUserInterface.getMainWindow());
		}
		
	}
	
	protected class ExportAction extends AbstractAction {

		public ExportAction() {
			super();
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "kw.export"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Hands this chart to the project's export dialog.
			getInput().getProject().ShowUIExportRankEvolutionDialog(Chart.this);
		}
		
	}
	
	/**
	 * Added only when buildPanel is called with addZoom set. A double-click resets the range; a
	 * single release zooms only if a zoom cursor is active.
	 */
	protected class ZoomMouseListener extends MouseAdapter {
		
		public void mousePressed(MouseEvent e) {
		}
		
		public void mouseReleased(MouseEvent e){
			
			if(e.getClickCount() == 2) {
				resetRange();
				return;
			}
			
			handleZoomClick(e);
		}
		
		protected void handleZoomClick(MouseEvent e) {
			
			Point2D mouseCoordinates = e.getPoint();
			Cursor c = chartPanel.getCursor();
			// The cursor goes back to the default after each zoom, so every further zoom needs the
			// menu action again.
			if(c.getName().equals("zoomin")) {
				zoomInAt(mouseCoordinates);
				chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			if(c.getName().equals("zoomout")) {
				zoomOutAt(mouseCoordinates);
				chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		
	}

	 public void showTimeRangeDialog(TimeRangeDialog dlg) {
		 // The dialog is shown with the main window as its parent.
		 dlg.ShowDialog(AbstractUserInterface.getMainWindow());
	} 

	// RangeStore: the texts and the range of this chart for the range filter
	// (AbstractRangeFilterPanel) and its custom range dialog.

	public String getTitle() {
		return getChartTitle();
	}

	public String getStartLabel() {
		return LocalizedStrings.getString(bundle, "range.start");
	}

	public String getEndLabel() {
		return LocalizedStrings.getString(bundle, "range.end");
	}

	public String getOkLabel() {
		return AbstractUserInterface.OK_LABEL;
	}

	public String getCancelLabel() {
		return AbstractUserInterface.CANCEL_LABEL;
	}

	public String getHelpLabel() {
		return AbstractUserInterface.HELP_LABEL;
	}

	public String getFromText() {
		return LocalizedStrings.getString(bundle, "range.from");
	}

	public String getToText() {
		return LocalizedStrings.getString(bundle, "range.to");
	}

	public String getErrorText() {
		return LocalizedStrings.getString(bundle, "min.max.constraint");
	}

	public String getHint() {
		return LocalizedStrings.getString(bundle, "range.hint");
	}

	/**
	 * The chart starts on its whole range, the first entry of the range list.
	 */
	public int getDefaultRange() {
		return 0;
	}

	/**
	 * The range chosen in the filter becomes the chart's range.
	 */
	public void setRange(long start, long end) {
		// Goes straight to updateRange, so the restrictToRange clamp in onRangeChanged does not
		// apply to a range chosen in the filter.
		updateRange(start, end);
	}

	/**
	 * The custom range dialog of the filter; the chart shows it with showTimeRangeDialog.
	 */
	public void attach(TimeRangeDialog callbacks) {
		rangeDialog = callbacks;
	}

	private TimeRangeDialog rangeDialog;

	 /**
	   * Checks if chart input has data available
	   */
	  protected abstract boolean isDataAvailable();
}
