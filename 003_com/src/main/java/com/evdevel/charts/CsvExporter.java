/*
 * Writes chart data as CSV. It collects values from TimeSeries objects found directly in the map
 * or nested in Hashtables, HashMaps and ArrayLists, keyed by series name plus a yyyy-MM-dd date.
 * It then writes a header row of series names and one row per date in sorted order. Series that
 * chartStyle reports as disabled are left out of both, and the separator comes from application
 * settings.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

public class CsvExporter 
{
  public static final String SEPARATOR_KEY = "CSVSeparator";
  public static final String SEPARATOR = ",";

// Exports the provided data into the specified file
  public static void exportCsv(HashMap dataCollectors, String filename, ChartStyleProvider chartStyle)
  {

    String separator = getSeparator();
    
    // Keys join the series name and the formatted date with no delimiter between them. Lookups
    // rebuild the key the same way.
    @SuppressWarnings("unchecked")
    HashMap valueMap = new HashMap();
    
    // Column order follows this set's iteration. The header and every row iterate the same
    // unchanged set, so the cells stay aligned.
    @SuppressWarnings("unchecked")
    HashSet series = new HashSet();
    
    @SuppressWarnings("unchecked")
    ArrayList dates = new ArrayList();
    
    Iterator iterator = dataCollectors.values().iterator();
    
    while (iterator.hasNext())
    {
      Object obj = iterator.next();
      if (obj instanceof TimeSeries)
      {
        collectSeries(chartStyle, (TimeSeries) obj, valueMap, dates, series);
      }
      else
      {
        Collection collection = null;
          
        if (obj instanceof Hashtable)
        {
          collection = ((Hashtable)obj).values();
        }
        else if (obj instanceof HashMap)
        {
          collection = ((HashMap)obj).values();
        }
        else if (obj instanceof ArrayList)
        {
          collection = (ArrayList)obj;
        }
        
        collectValues(collection, chartStyle, valueMap, dates, series);
      }
    }
    
    Collections.sort(dates);
    FileOutputStream fos = null;
    PrintWriter out = null;

    String seriesName;
    
    try
    {
      fos = new FileOutputStream(filename);
      out = new PrintWriter(fos);
      iterator = series.iterator();
      // The blank first cell sits above the date column.
      out.print(" " + separator);
      while (iterator.hasNext())
      {
        Object obj = iterator.next();
        if (obj instanceof String)
        {
          seriesName = (String) obj;
          if (!chartStyle.isSeriesEnabled(seriesName))
          {
            continue;
          }
          // A name that contains the separator is wrapped in quotes. For example, with "," the
          // name A,B is written as "A,B", followed by the separator. When the separator is itself
          // a quote character, no quoting is done.
          if ("\"".equals(separator) || seriesName.indexOf(separator) == -1)
          {
            out.print(seriesName + separator);
          }
          else
          {
            out.print("\"" + seriesName + "\"" + separator);
          }
        }
      }
      out.println();

      iterator = dates.iterator();
      
      while (iterator.hasNext())
      {
        Object datum = iterator.next();
        
        // Each row starts with its date, and each cell, including the last, is followed by the
        // separator.
        out.print(datum.toString() + separator);

        Iterator it = series.iterator();

        while (it.hasNext())
        {
          Object obj = it.next();

          if (obj instanceof String)
          {
            seriesName = (String) obj;
            if (!chartStyle.isSeriesEnabled(seriesName))
            {
              continue;
            }
            Object value = valueMap.get(seriesName + datum.toString());
  
            if (value != null)
            {
              Number number = (Number) value;
              // Values are truncated to int. For example, 2.7 is written as 2.
              out.print(number.intValue() + separator);
            }
            else
            {
              // A date with no value for this series gets a blank cell.
              out.print(" " + separator);
            }
          }
        }
        out.println();
      }
      
      // Returning from inside try still runs the finally block, so the streams are closed on
      // success too.
      return;
    }
    catch (IOException ioe)
    {
      // Only the file open can raise IOException here, because PrintWriter records its own write
      // errors instead of throwing them.
      AbstractApplication.log(Level.WARNING, "Cannot export to file " + filename, ioe);
    }
    finally
    {
      try
      {
        if (out != null)
        {
          out.close();
        }
      }
      catch (Exception e) {}

      try
      {
        if (fos != null)
        {
          fos.close();
        }
      }
      catch (Exception f) {}
    }
  }

  private static String getSeparator()
  {
    // Without application storage, the comma default is used.
    ReportSettings settings = AbstractApplication.GetApplicationStorage();
    
    if (settings == null)
    {
      return SEPARATOR;
    }
    
    return settings.getString(SEPARATOR_KEY, SEPARATOR);
  }
  
  @SuppressWarnings("unchecked")
  private static void collectSeries(ChartStyleProvider chartStyle, TimeSeries theSeries, HashMap valueMap, ArrayList dates, HashSet seriesNames)
  {
    SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd");
    TimeSeries s = theSeries;

    // A disabled series adds nothing at all, not even its name, so it gets no column.
    if (!chartStyle.isSeriesEnabled(s.getKey().toString()))
    {
      return;
    }
    
    for (int i = 0; i < s.getItemCount(); i++)
    {
      TimeSeriesDataItem item = s.getDataItem(i);
      Number number = item.getValue();
      Object datum = item.getPeriod().getStart();
      String date = pattern.format(datum);
      valueMap.put(s.getKey().toString() + date, number);
      // A name is recorded only when the series has at least one item, so empty series produce no
      // column.
      seriesNames.add(s.getKey().toString());
      // The linear contains check keeps each date string once, even when several series share it.
      if (!dates.contains(date))
      {
        dates.add(date);
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  private static void collectValues(Collection theCollection, ChartStyleProvider chartStyle, HashMap valueMap, ArrayList dates, HashSet seriesNames)
  {
    Iterator it = theCollection.iterator();

    while (it.hasNext())
    {
      Object obj = it.next();

      // Elements can be a TimeSeries or an ArrayList of them, and other types are skipped. Every
      // element of an inner list is cast to TimeSeries, so anything else there throws
      // ClassCastException.
      if (obj instanceof TimeSeries)
      {
        collectSeries(chartStyle, (TimeSeries) obj, valueMap, dates, seriesNames);
      }
      else if (obj instanceof ArrayList)
      {
        Iterator itr = ((ArrayList) obj).iterator();
        
        while (itr.hasNext())
        {
          obj = itr.next();
          collectSeries(chartStyle, (TimeSeries) obj, valueMap, dates, seriesNames);
        }
      }
    }
  }
}
