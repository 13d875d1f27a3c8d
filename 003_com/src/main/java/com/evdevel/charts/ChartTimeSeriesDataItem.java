/*
 * A time series item whose tooltip date is the start of its period; subclasses can override
 * GetTooltipDate to report a different date.
 */
package com.evdevel.charts;

import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesDataItem;

public class ChartTimeSeriesDataItem extends TimeSeriesDataItem
{
  public ChartTimeSeriesDataItem(RegularTimePeriod thePeriod, double theValue)
  {
    super(thePeriod, theValue);
  }
  
  public Date GetTooltipDate()
  {
    return this.getPeriod().getStart();    
  }
}
