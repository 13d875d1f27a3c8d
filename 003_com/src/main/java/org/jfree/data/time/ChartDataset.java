package org.jfree.data.time;

import java.util.ArrayList;

/**
 * The program's own dataset of its time charts (a class of the program, in JFreeChart's package):
 * the time series collection of the chart, where several series may share one key (the series of
 * an item and its comparison series), and whose change event is fired once after a batch of
 * changes.
 */
public class ChartDataset extends TimeSeriesCollection
{
	public ChartDataset()
	{
		super();
	}

	/**
	 * Tells the chart that the series changed.
	 */
	public void FireAllChanges()
	{
		// Opens the protected fireDatasetChanged to callers that batch their changes.
		fireDatasetChanged();
	}

	/**
	 * The series with the given key, in the order they were added; empty if none.
	 */
	public ArrayList getSeriesCollection(Comparable key)
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < getSeriesCount(); i++)
		{
			TimeSeries series = getSeries(i);
			// A null key matches the series whose key is null.
			if (key == null ? series.getKey() == null : key.equals(series.getKey()))
			{
				result.add(series);
			}
		}
		return result;
	}

	/**
	 * True when at least one series holds a value.
	 */
	public boolean ChartHasData()
	{
		// Also false when there are no series at all.
		for (int i = 0; i < getSeriesCount(); i++)
		{
			if (getSeries(i).getItemCount() > 0)
			{
				return true;
			}
		}
		return false;
	}
}
