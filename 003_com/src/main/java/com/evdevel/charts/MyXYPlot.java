/*
 * Builds the plot's legend across all datasets. It keeps one item per label and sorts the result
 * alphabetically ignoring case, so a label shared by several datasets appears once.
 */
package com.evdevel.charts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class MyXYPlot extends XYPlot
{
  /**
   * A single stateless comparator is shared by all plots.
   */
  private static LegendItemComparator mLegendComparator = new LegendItemComparator();
  
  public MyXYPlot(){}
  
  public MyXYPlot(XYDataset theDataset, ValueAxis theDomainAxis, ValueAxis theRangeAxis, XYItemRenderer theRenderer)
  {
    super(theDataset, theDomainAxis, theRangeAxis, theRenderer);
  }
  
  public LegendItemCollection getLegendItems()
  {
    // Tracks labels already taken; a later item with an exact duplicate label is dropped, so the
    // first dataset in index order wins.
    HashSet set = new HashSet();
    LegendItemCollection result = new LegendItemCollection();
    
    ArrayList list = new ArrayList();

    int datasetCount = getDatasetCount();
    for (int i=0; i<datasetCount; i++)
    {
      XYDataset dataset = this.getDataset(i);
      if (dataset == null)
      {
        continue;
      }
      // A dataset without its own renderer is drawn with renderer 0, so its legend items come from
      // that renderer too.
      XYItemRenderer renderer = this.getRenderer(i);
      if (renderer == null)
      {
        renderer = this.getRenderer(0);
      }
      if (renderer != null)
      {
        // determine the legend items for the datasets...
        int seriesCount = dataset.getSeriesCount();
        for (int series = 0; series < seriesCount; series++)
        {
          // Series that are hidden, or hidden only from the legend, are left out.
          if (renderer.isSeriesVisible(series) && renderer.isSeriesVisibleInLegend(series))
          {
            LegendItem item = renderer.getLegendItem(i, series);
            if (item != null && !set.contains(item.getLabel()))
            {
              list.add(item);
              set.add(item.getLabel());
            }
          }
        }
      }
    }

    // The sort is stable and ignores case. For example, "abc" and "ABC" both survive the
    // exact-match duplicate check, compare equal, and keep their dataset order.
    Collections.sort(list, mLegendComparator);
    Iterator iterator = list.iterator();
    
    while (iterator.hasNext())
    {
      LegendItem item = (LegendItem) iterator.next();
      result.add(item);
    }
    
    return result;
  }
  
  static class LegendItemComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      if (o1 instanceof LegendItem && o2 instanceof LegendItem)
      {
        int result;
        LegendItem firstLegend = (LegendItem) o1;
        LegendItem secondLegend = (LegendItem) o2;
        result = firstLegend.getLabel().compareToIgnoreCase(secondLegend.getLabel());
        return result;
      }
      
      // Anything other than a LegendItem compares as equal, which leaves its position unchanged in
      // a stable sort.
      return 0;
    }
  }
}
