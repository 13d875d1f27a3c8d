/*
 * Hooks a report chart must offer: initialization, per-series styling with opacity, refresh over a
 * value range, and range or data-change callbacks.
 */
package com.evdevel.charts;

import org.jfree.data.time.TimeSeries;

interface ChartUpdater
{
	/**
	 * A report specific chart initialization method
	 */
	public void initChart();

	void applySeriesStyle(TimeSeries series, int key, int opacity);

	public void refreshChart(long minValue, long maxValue);

	public void resetRange();

	public void onRangeChanged(long timeMin, long timeMax);
	
	public void onDataUpdated();

}
