/*
 * Gives access to a chart's series keys, per-color series lists, per-key styles, series map and
 * JFreeChart, and lets callers update its value range.
 */
package com.evdevel.charts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.jfree.chart.JFreeChart;

interface ChartAccess
{
	HashSet getSeriesKeys();

	void updateRange(long min, long max);

	ArrayList getSeriesByColor(Color clr);
	void putSeriesByColor(Color color, ArrayList list);

	SeriesStyle getStyle(String key);
	void putStyle(String key, SeriesStyle style);

	HashMap getSeriesMap();
	void setSeriesMap(HashMap hm);
	JFreeChart getChart();

}
