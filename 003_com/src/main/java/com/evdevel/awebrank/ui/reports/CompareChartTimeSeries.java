/*
 * Chart time series that returns a separate tooltip name given at construction, while pName is
 * passed to ChartTimeSeries.
 */
package com.evdevel.awebrank.ui.reports;

import java.awt.Color;

public class CompareChartTimeSeries extends ChartTimeSeries
{
	private String mTooltipName;
	
	public CompareChartTimeSeries(String pName, String pTooltipName)
	{
		super(pName);
		mTooltipName = pTooltipName;
	}
	
	public CompareChartTimeSeries(String pName, String pTooltipName, Color pColor, boolean pShowItem)
	{
		super(pName, pColor, pShowItem);
		mTooltipName = pTooltipName;
	}
	
	@Override
	public String GetTooltipName()
	{
		return mTooltipName;
	}
}
