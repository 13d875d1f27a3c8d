/*
 * Orders Query objects for a sortable table by one selected column: index, name, priority or
 * color. A sign factor of 1 or -1 flips the order for descending. Priority and color ties fall
 * back to a case-insensitive name comparison.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.searchengine.Query;

import java.util.Comparator;

public class QueryComparator implements Comparator
{
    /**
     * Holds 1 for ascending and -1 for descending, and every non-zero result is multiplied by it.
     */
    private int ascending	     = 1;
    private int sortColumn	   = -1;
    private int previousSortColumn   = -1;

    public static final int SORT_BY_INDEX    = 0;
    public static final int SORT_BY_NAME     = 1;
    public static final int SORT_BY_PRIORITY = 2;
    public static final int SORT_BY_COLOR    = 3;

    public void setAscending(boolean value)
    {
	if (value)
	{
	    ascending = 1;
	}
	else
	{
	    ascending = -1;
	}
    }

    public boolean isAscending()
    {
	if (ascending == 1)
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Saves the old column before replacing it, so callers can tell whether the same column was
     * chosen twice.
     */
    public void setSortColumn(int value)
    {
	previousSortColumn = sortColumn;
	sortColumn = value;
    }

    public int getSortColumn()
    {
	return sortColumn;
    }

    public int getPreviousSortColumn()
    {
	return previousSortColumn;
    }

    /**
     * Returns 0 for nulls, for a non-Query first argument, and for any unknown column, including
     * the initial -1. With the stable Collections.sort, such items keep their current order.
     */
    public int compare(Object o1, Object o2)
    {
	if (o1 != null && o2 != null)
	{
	    Query q1 = null;
	    Query q2 = null;

	    if (o1 instanceof Query)
	    {
		q1 = (Query)o1;
		q2 = (Query)o2;

	    }

	    if (q1 != null && q2 != null)
	    {
		switch (sortColumn)
		{
		    case SORT_BY_INDEX:
			// For example, indexes 2 and 7 with ascending=1 give -5, so index 2 sorts first.
			return (q1.GetIndex() - q2.GetIndex()) *ascending;

		    case SORT_BY_NAME:
			if (q1.GetName().equals(q2.GetName()) == true)
			{
			    return 0;
			}
			else
			{
			    return q1.GetName().compareToIgnoreCase(
				    q2.GetName())
				    * ascending;
			}

		    // A higher priority sorts first when ascending: priorities 5 and 3 give -1.
		    case SORT_BY_PRIORITY:
			if (q1.GetPriority() == q2.GetPriority())
			{
			    return ascending *
				    q1.GetName().compareToIgnoreCase(q2.GetName());
			}
			else if (q1.GetPriority() > q2.GetPriority())
			{
			    return -ascending;
			}
			else
			{
			    return ascending;
			}

		    case SORT_BY_COLOR:
			// Compares the packed ARGB ints from getRGB, with the larger value first when
			// ascending.
			int color1 = q1.GetColor().getRGB();
			int color2 = q2.GetColor().getRGB();

			if (color1 == color2)
			{
			    return ascending *
				    q1.GetName().compareToIgnoreCase(q2.GetName());
			}
			else if (color1 > color2)
			{
			    return -ascending;
			}
			else
			{
			    return ascending;
			}
		}

		return 0;
	    }
	    else
	    {
		return 0;
	    }
	}
	else
	{
	    return 0;
	}
    }
}
