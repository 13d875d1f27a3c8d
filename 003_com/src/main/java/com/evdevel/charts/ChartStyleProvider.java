package com.evdevel.charts;

import org.jfree.data.time.TimeSeries;

/**
 * Style and selection state that decides how each series is drawn.
 */
public interface ChartStyleProvider
{
	void setUpdating(boolean aFlag);

	boolean isSeriesEnabled(String label);

	/**
	 * Series that are not selected are drawn with reduced opacity
	 */
	boolean isSeriesSelected(TimeSeries series, String label);

	SeriesStyle getSeriesStyle(TimeSeries series);

}
