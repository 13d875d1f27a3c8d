/*
 * A chart item plotted at one period whose tooltip shows a separate date, kept as a Julian day
 * number and converted to a Gregorian date each time the tooltip date is requested.
 */
package com.evdevel.charts;

import com.evdevel.util.JulianDay;

import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;

public class CompareTimeSeriesDataItem extends ChartTimeSeriesDataItem
{
  private int mTooltipDate;
  
  public CompareTimeSeriesDataItem(RegularTimePeriod thePeriod, int tooltipDate, double theValue)
  {
    super(thePeriod, theValue);
    mTooltipDate = tooltipDate;
  }

  public Date GetTooltipDate()
  {
    JulianDay date = new JulianDay(mTooltipDate);

    return date.GetGregorianDate();
  }
}
