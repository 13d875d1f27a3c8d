/*
 * Abstract report section that owns one TimeSeriesChart, built with tooltips off, no inversion and
 * a height-limited legend, and meets ChartAccess and ChartUpdater mostly by forwarding to it;
 * subclasses supply the ChartStyleProvider methods and isSupported. Calls run in the order
 * initChart, then refreshChart, whose reset creates the key set, then applySeriesStyle for each
 * series.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimeSeries;

/**
 * Numeric report container panel
 */
public abstract class TimeSeriesChartPanel extends ReportSection implements ChartStyleProvider, ChartUpdater, ChartAccess
{
	protected ResourceBundle resourceBundle;
	private TimeSeriesChart chart;

	public TimeSeriesChartPanel(AbstractReportGenerator gen, String rangeLabelKey)
	{
		super(gen);
		resourceBundle = AbstractApplication.getResourceBundle();
		// a report's legend takes at most the share of the chart the report preferences give
		chart = new TimeSeriesChart(false, rangeLabelKey, false, true);
	}

	public void initChart()
	{
		chart.initChart(resourceBundle);
	}

	/**
	 * Does nothing until a reset has created the key set. The series is added with a default
	 * circle, then restyled from getSeriesStyle; a null style keeps the circle and the renderer's
	 * default paint. Unselected series get alpha 255 * opacity / 100, e.g. opacity 40 gives 102,
	 * so opacity must lie in 0 to 100 or Color throws IllegalArgumentException.
	 */
	public void applySeriesStyle(TimeSeries series, int index, int opacity)
	{
		if(getSeriesKeys() == null)
			return;
		XYItemRenderer renderer = chart.getChart().getXYPlot().getRenderer();
		chart.addSeries(series);
		renderer.setSeriesShape(index,
			TimeSeriesChart.createShape(0, 0, TimeSeriesChart.DEFAULT_SHAPE_SIZE, 0));

		chart.registerSeriesKey(series);
		final SeriesStyle style = getSeriesStyle(series);
		if(style == null)
			return;
		final int shapeNumber = style.getIndex();
		Color color = style.getColor();
		renderer.setSeriesShape(index,
			TimeSeriesChart.createShape(0, 0, TimeSeriesChart.DEFAULT_SHAPE_SIZE, shapeNumber));
		if(!isSeriesSelected(series, style.getLabel()))
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 255 * opacity / 100);
		renderer.setSeriesPaint(index, color);
	}

	/**
	 * Clears the previous series and updates the range
	 */
	public void refreshChart(long minValue, long maxValue)
	{
		// Order: clear the series and bookkeeping, flag the subclass as updating, fire the
		// dataset's change notice, then set the range axis bounds.
		chart.reset();
		setUpdating(true);
		chart.getDataset().FireAllChanges();
		updateRange(minValue, maxValue);
	}

	/**
	 * Forwards (0, 0) to onRangeChanged, which does nothing here unless a subclass overrides it.
	 */
	public void resetRange()
	{
		onRangeChanged(0, 0);
	}

	public void onRangeChanged(long timeMin, long timeMax)
	{
	}
	
	public void onDataUpdated()
	{
	}

	public JFreeChart getChart()
	{
		return chart.getChart();
	}

	public ArrayList getSeriesByColor(Color clr)
	{
		return chart.getSeriesByColor(clr);
	}

	public HashMap getSeriesMap()
	{
		return chart.getSeriesMap();
	}

	public HashSet getSeriesKeys()
	{
		return chart.getSeriesKeys();
	}

	public SeriesStyle getStyle(String key)
	{
		return chart.getStyle(key);
	}

	public void putSeriesByColor(Color color, ArrayList list)
	{
		chart.putSeriesByColor(color, list);
	}

	public void putStyle(String key, SeriesStyle style)
	{
		chart.putStyle(key, style);
	}

	public void updateRange(long min, long max)
	{
		chart.updateRange(min, max);
	}

	public void setSeriesMap(HashMap hm)
	{
		chart.setSeriesMap(hm);
	}

	public abstract boolean isSupported();

	public void setRangeLabel(ResourceBundle bundle, String rangeLabelKey)
	{
		chart.setRangeLabel(bundle, rangeLabelKey);
	}

}
