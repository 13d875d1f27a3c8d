/*
 * Wraps a JFreeChart line-and-shape chart with a date domain axis and a numeric range axis over a
 * ChartDataset, plus per-chart bookkeeping: a caller-supplied series map, registered series keys,
 * series lists per color and styles per key. initChart must run before any method that touches
 * chart or dataset, and reset must run before registerSeriesKey, because only reset creates
 * seriesKeys. updateRange sets the range axis bounds either from the caller's min and max or from
 * a scan of every data item, padded by power-of-ten steps. createShape supplies the marker shapes
 * that series styles select by number.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.MyLegendTitle;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.RangeType;
import org.jfree.data.time.ChartDataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class TimeSeriesChart
{
	public static final int DEFAULT_SHAPE_SIZE = 5;
	private boolean showTooltips;
	private JFreeChart chart;
	private boolean inverted = false;
	private ChartDataset dataset;

	/**
	 * Takes effect only when tooltips are off; then initChart creates a legend and limits its
	 * height.
	 */
	private boolean restrictLegendHeight = true;

	private HashMap seriesByColor = new HashMap();

	/**
	 * Set only through setSeriesMap; hasSeries and isTimeSeriesData read it, so it must be set
	 * before they are called.
	 */
	private HashMap seriesMap;
	private HashMap styleMap = new HashMap();
	private HashSet seriesKeys;
	private String rangeLabelKey;
	private boolean initialized = false;

	public TimeSeriesChart(boolean showTooltips, String rangeLabelKey, boolean inverted, boolean restrictLegendHeight)
	{
		this.showTooltips = showTooltips;
		this.rangeLabelKey = rangeLabelKey;
		this.inverted = inverted;
		this.restrictLegendHeight = restrictLegendHeight;
	}

	boolean isShowTooltips()
	{
		return showTooltips;
	}

	boolean isRestrictLegendHeight()
	{
		return restrictLegendHeight;
	}

	public void setSeriesMap(HashMap hm)
	{
		seriesMap = hm;
	}

	HashMap getSeriesMap()
	{
		return seriesMap;
	}

	boolean hasSeries()
	{
		Collection col = seriesMap.values();
		if(col == null)
			return false;
		return col.size() > 0;
	}

	/**
	 * Looks only at the first value; on an empty map next() throws NoSuchElementException, so
	 * check hasSeries first.
	 */
	boolean isTimeSeriesData()
	{
		return (seriesMap.values().iterator().next() instanceof TimeSeries);
	}

	public ChartDataset getDataset()
	{
		return dataset;
	}

	public void addSeries(TimeSeries series)
	{
		dataset.addSeries(series);
	}

	HashSet getSeriesKeys()
	{
		return seriesKeys;
	}

	/**
	 * Keys are compared in their toString form; duplicates and series without items are skipped,
	 * so the set only holds keys of series with data.
	 */
	void registerSeriesKey(TimeSeries series)
	{
		if(seriesKeys.contains(series.getKey().toString()) || series.getItemCount() == 0)
			return;
		seriesKeys.add(series.getKey().toString());
	}

	ArrayList getSeriesByColor(Color clr)
	{
		return ((ArrayList)seriesByColor.get(clr));
	}

	void putSeriesByColor(Color color, ArrayList list)
	{
		seriesByColor.put(color, list);
	}

	SeriesStyle getStyle(String key)
	{
		return ((SeriesStyle)styleMap.get(key));
	}

	void putStyle(String key, SeriesStyle style)
	{
		styleMap.put(key, style);
	}

	public JFreeChart getChart()
	{
		return chart;
	}

	public void updateRange(long min, long max)
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis axis = (NumberAxis)plot.getRangeAxis();
		long minValue;
		long maxValue = max;
		minValue = min;
		// Runs when the caller gives a positive max other than the Long.MAX_VALUE sentinel, or a
		// positive min. Example without negative range: min 10 and max 50 give lower 9.5 and upper
		// 50.5.
		if((maxValue > 0 && maxValue != Long.MAX_VALUE) || minValue > 0)
		{
			if(!allowNegativeRange)
			{
				axis.setAutoRangeStickyZero(true);
				if(minValue > 0) axis.setLowerBound(minValue - 0.5);
				else axis.setLowerBound(minValue);
			}
			if(maxValue != Long.MAX_VALUE)
				axis.setUpperBound(maxValue + 0.5);
			else
			{
				// A max of Long.MAX_VALUE is open-ended: the top becomes the largest data value
				// plus a tick step, and it is left unchanged when there is no data.
				maxValue = findMaxValue();
				if(maxValue != Long.MIN_VALUE)
					axis.setUpperBound(maxValue + calcTickStep(minValue, maxValue));
			}
		}
		else
		{
			// A lower bound of zero here only holds if the data branch below does not move it
			// again.
			if(!allowNegativeRange)
				axis.setLowerBound(0);
			// Both bounds come from the data. Example: values 120 to 580 give delta 460 and tick
			// step 10, so upper is 590; since min exceeds 100, margin step 10 moves lower to 110.
			maxValue = findMaxValue();
			minValue = findMinValue();
			// Both sentinels remaining means the scans found no item, as with an empty dataset;
			// the axis is then pinned to 0..0.
			if(maxValue == Long.MIN_VALUE && minValue == Long.MAX_VALUE)
			{
				axis.setUpperBound(0);
				axis.setLowerBound(0);
				return;
			}
			if(maxValue != Long.MIN_VALUE)
				axis.setUpperBound(maxValue + calcTickStep(minValue, maxValue));
		    // Only single-valued data or minima above 100 get a lower margin. Example: all values
		    // 5 give steps of 0.5, so the axis runs from 4.5 to 5.5.
		    if(minValue == maxValue || minValue > 100)
		    	axis.setLowerBound(minValue - calcMarginStep(minValue, maxValue));
		}
	}

	/**
	 * Returns a tenth of the largest power of ten below delta, capped at 100000000, and 0.5 when
	 * delta is 10 or less. Example: delta 460 gives 10, delta 5000 gives 100.
	 */
	private float calcTickStep(long min, long max)
	{
		long delta = max - min;
		if(delta > 1000000000)
			return 100000000;
		if(delta > 100000000)
			return 10000000;
		if(delta > 10000000)
			return 1000000;
		if(delta > 1000000)
		    return 100000;
		if(delta > 100000)
		    return 10000;
		if(delta > 10000)
			return 1000;
		if(delta > 1000)
		    return 100;
		if(delta > 100)
		    return 10;
		if(delta > 10)
			return 1;
		return 0.5f;
	}

	/**
	 * Like calcTickStep, but a step is chosen only when min also exceeds it, so subtracting it
	 * keeps the bound positive. Example: min 50, max 5050 gives 10, because 100 would need min
	 * above 100.
	 */
	private float calcMarginStep(long min, long max)
	{
		long delta = max - min;
		if(delta > 1000000000 && min > 100000000)
			return 100000000;
		if(delta > 100000000 && min > 10000000)
			return 10000000;
		if(delta > 10000000 && min > 1000000)
			return 1000000;
		if(delta > 1000000 && min > 100000)
		    return 100000;
		if(delta > 100000 && min > 10000)
		    return 10000;
		if(delta > 10000 && min > 1000)
			return 1000;
		if(delta > 1000 && min > 100)
		    return 100;
		if(delta > 100 && min > 10)
		    return 10;
		if(delta > 10 && min > 1)
			return 1;
		return 0.5f;
	}

	boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Largest item value over all series, truncated by longValue; Long.MIN_VALUE when the dataset
	 * has no items.
	 */
	private long findMaxValue()
	{
		long maxValue = Long.MIN_VALUE;
		for(int si = 0; si < dataset.getSeriesCount(); ++si)
		{
			TimeSeries series = dataset.getSeries(si);
			for(int i = 0; i < series.getItemCount(); ++i)
			{
				long value = series.getDataItem(i).getValue().longValue();
				if(value > maxValue)
					maxValue = value;
			}
		}
		return maxValue;
	}

	/**
	 * Smallest counted value; negatives are skipped unless allowNegativeRange is set, and
	 * Long.MAX_VALUE is returned when nothing is counted.
	 */
	private long findMinValue()
	{
		long minValue = Long.MAX_VALUE;
		for(int si = 0; si < dataset.getSeriesCount(); ++si)
		{
			TimeSeries series = dataset.getSeries(si);
			for(int i = 0; i < series.getItemCount(); ++i)
			{
				long value = series.getDataItem(i).getValue().longValue();
				if(!allowNegativeRange && value < 0)
					continue;
				if(value < minValue)
					minValue = value;
			}
		}
		return minValue;
	}

	/**
	 * Creates a new dataset and chart, so series added earlier are dropped. The legend flag equals
	 * the later restrict condition, so the MyLegendTitle cast only runs when createChart built
	 * that legend.
	 */
	public void initChart(ResourceBundle bundle)
	{
		dataset = new ChartDataset();
		String rangeLabelKey = this.rangeLabelKey;
		chart = createChart(null, LocalizedStrings.getString(bundle, "date"),
				LocalizedStrings.getString(bundle, rangeLabelKey), dataset,
				!isShowTooltips() && restrictLegendHeight, true, false);
		chart.setBackgroundPaint(new Color(255, 255, 255, 0));
		if(chart.getLegend() != null)
		{
			chart.getLegend().setBorder(0, 0, 0, 0);
			chart.getLegend().setBackgroundPaint(new Color(255, 255, 255, 0));
		}
		if(!isShowTooltips() && restrictLegendHeight)
		{
			((MyLegendTitle) chart.getLegend()).SetRestrictHeight(true);
		}
		XYPlot plot = chart.getXYPlot();
		plot.getRangeAxis().setInverted(inverted);
		plot.getRangeAxis();
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
		// Data bounds count hidden series too, so hiding a series does not rescale the axes.
		renderer.setDataBoundsIncludesVisibleSeriesOnly(false);
		// Replaces the generator createChart set with one using TOOLTIP_FORMAT, or with none when
		// tooltips are off.
		setTooltipGenerator(renderer);
		NumberAxis range = (NumberAxis)plot.getRangeAxis();
		range.setAutoRangeIncludesZero(false);
		range.setRangeType(RangeType.POSITIVE);
		range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		DateAxis domainAxis = ((DateAxis)plot.getDomainAxis());
		domainAxis.setStandardTickUnits(createTickUnits());
		initialized = true;
	}
	/**
	 * Defaults to false and is read by updateRange and findMinValue; its setter needs initChart to
	 * have run.
	 */
	private boolean allowNegativeRange;

	/**
	 * 
	 * @param allowNegativeRange If true, the range axis includes zero, covers
	 * negative values and shows the zero baseline. If false, the range axis
	 * is restricted to positive values.
	 */
	public void setAllowNegativeRange(boolean allowNegativeRange)
	{
		this.allowNegativeRange = allowNegativeRange;
		XYPlot plot = chart.getXYPlot();
		NumberAxis range = (NumberAxis)plot.getRangeAxis();
		if(!allowNegativeRange)
		{
			range.setAutoRangeIncludesZero(false);
			range.setRangeType(RangeType.POSITIVE);
			plot.setRangeZeroBaselineVisible(false);
		}
		else
		{
			range.setAutoRangeIncludesZero(true);
			range.setRangeType(RangeType.FULL);
			plot.setRangeZeroBaselineVisible(true);
		}
	}
	public static Font tickLabelFont = new Font("SansSerif", Font.BOLD, 10);

	/**
	 * Builds the plot from MyXYPlot and a renderer drawing both lines and shapes, with a 2% margin
	 * at each end of the date axis; the tooltip and URL generators stay null unless requested.
	 */
	public static JFreeChart createChart(final String title, final String domainLabel,
										 final String rangeLabel, final XYDataset dataset,
										 final boolean legend, final boolean showTooltips,
										 final boolean showUrls)
	{
		final ValueAxis xAxis = new DateAxis(domainLabel);
		xAxis.setLowerMargin(0.02);
		xAxis.setUpperMargin(0.02);
		xAxis.setTickLabelFont(tickLabelFont);
		final NumberAxis yAxis = new NumberAxis(rangeLabel);
		yAxis.setTickLabelFont(tickLabelFont);
		yAxis.setAutoRangeIncludesZero(false);
		final MyXYPlot plot = new MyXYPlot(dataset, xAxis, yAxis, null);
		StandardXYToolTipGenerator sg = null;
		if (showTooltips)
		{
			sg = StandardXYToolTipGenerator.getTimeSeriesInstance();
		}

		StandardXYURLGenerator ug = null;
		if (showUrls)
		{
			ug = new StandardXYURLGenerator();
		}
		final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		renderer.setBaseToolTipGenerator(sg);
		renderer.setURLGenerator(ug);
		plot.setRenderer(renderer);
		// false stops JFreeChart from adding its own legend; the custom one is added below when
		// legend is true.
		final JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		if (legend)
		{
			// the program's legend, so a report can restrict its height (SetRestrictHeight)
			final MyLegendTitle legendTitle = new MyLegendTitle(plot);
			legendTitle.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
			legendTitle.setFrame(new LineBorder());
			legendTitle.setPosition(RectangleEdge.BOTTOM);
			chart.addLegend(legendTitle);
		}
		return chart;
	}

	void setRangeLabel(ResourceBundle bundle, String rangeLabelKey)
	{
		this.rangeLabelKey = rangeLabelKey;
		String labelKey = this.rangeLabelKey;
		chart.getXYPlot().getRangeAxis().setLabel(LocalizedStrings.getString(bundle, labelKey));
	}

	/**
	 * Day units are labeled day-month, month units month-year and year units year, all in the
	 * application locale; the date axis picks among these standard units.
	 */
	private TickUnits createTickUnits()
	{
		TickUnits tickUnits = new TickUnits();

		SimpleDateFormat formatMonthDay =
				new SimpleDateFormat("d-MMM", AbstractApplication.GetLocale());
		tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 1, formatMonthDay));
		tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 1, formatMonthDay));
		tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 2, formatMonthDay));
		tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 7, formatMonthDay));
		tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 15, formatMonthDay));
		
		SimpleDateFormat formatMonthYear =
				new SimpleDateFormat("MMM-yyyy", AbstractApplication.GetLocale());
		tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 1, formatMonthYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 2, formatMonthYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 6, formatMonthYear));

		SimpleDateFormat formatYear =
				new SimpleDateFormat("yyyy", AbstractApplication.GetLocale());
		tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 1, formatYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 2, formatYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 5, formatYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 10, formatYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 25, formatYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 50, formatYear));
		tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 100, formatYear));
		
		return tickUnits;
	}

	/**
	 * StandardXYToolTipGenerator placeholders: {0} series name, {1} date, {2} value, so a tooltip
	 * reads "[date] series value".
	 */
	public static final String TOOLTIP_FORMAT = "[{1}] {0} {2}";

	protected void setTooltipGenerator(XYLineAndShapeRenderer renderer)
	{

		StandardXYToolTipGenerator sg = null;
		if (isShowTooltips())
		{
			sg = new StandardXYToolTipGenerator(TOOLTIP_FORMAT,
					AbstractApplication.GetDateFormatter().getDateFormat(),
					NumberFormat.getInstance());
		}

		renderer.setBaseToolTipGenerator(sg);
	}

	/**
	 * Empties the dataset and the color and style maps and creates a fresh key set, so references
	 * to the old set keep their contents; seriesMap is left as is.
	 */
	void reset()
	{
		dataset.removeAllSeries();
		seriesKeys = new HashSet();
		seriesByColor.clear();
		styleMap.clear();
	}

	public boolean isInverted()
	{
		return inverted;
	}

    /**
     * s is the full width and xs is half of it. Types 0 to 9 have fixed shapes and any other value
     * gives a vertical ellipse. Polygon points are truncated to int: at x = y = 0 and s = 5, the
     * up triangle gets (0, -2), (2, 2) and (-2, 2).
     */
    public static Shape createShape(double x, double y, double s, int type)
    {
		Object shape = null;
		double xs = 0.5 * s;
		switch(type)
		{
		case 0:		// Circle
			shape = new Ellipse2D.Double(x - xs, y - xs, s, s);
			break;

		case 1:		// Square
			shape = new Rectangle2D.Double(x - xs, y - xs, s, s);
			break;

		case 2:		// TriangleUp
			int[] xUp = toCoords3(x, x + xs, x - xs);
			int[] yUp = toCoords3(y - xs, y + xs, y + xs);
			shape = new Polygon(xUp, yUp, 3);
			break;

		case 3:		// Diamond
			int[] xDia = toCoords4(x, x + xs, x, x - xs);
			int[] yDia = toCoords4(y - xs, y, y + xs, y);
			shape = new Polygon(xDia, yDia, 4);
			break;

		case 4:		// Horizontal rectangle
			shape = new Rectangle2D.Double(x - xs, y - xs / 2.0, s, s / 2.0);
			break;

		case 5:		// TriangleDown
			int[] xDwn = toCoords3(x - xs, x + xs, x);
			int[] yDwn = toCoords3(y - xs, y - xs, y + xs);
			shape = new Polygon(xDwn, yDwn, 3);
			break;

		case 6:		// Horizontal ellipse
			shape = new Ellipse2D.Double(x - xs, y - xs / 2.0, s, s / 2.0);
			break;

		case 7:		// TriangleRight
			int[] xRight = toCoords3(x - xs, x + xs, x - xs);
			int[] yRight = toCoords3(y - xs, y, y + xs);
			shape = new Polygon(xRight, yRight, 3);
			break;

		case 8:		// Vertical rectangle
			shape = new Rectangle2D.Double(x - xs / 2.0, y - xs, s / 2.0, s);
			break;

		case 9:		// TriangleLeft
			int[] xLeft = toCoords3(x - xs, x + xs, x + xs);
			int[] yLeft = toCoords3(y, y - xs, y + xs);
			shape = new Polygon(xLeft, yLeft, 3);
			break;

		default:	// Vertical ellipse
			shape = new Ellipse2D.Double(x - xs / 2.0, y - xs, s / 2.0, s);
			break;
		}
		return (Shape)shape;
    }

	private static int[] toCoords3(double a1, double a2, double a3)
	{
		return new int[] {(int)a1, (int)a2, (int)a3};
	}

	private static int[] toCoords4(double a1, double a2, double a3, double a4)
	{
		return new int[] {(int)a1, (int)a2, (int)a3, (int)a4};
	}
}
