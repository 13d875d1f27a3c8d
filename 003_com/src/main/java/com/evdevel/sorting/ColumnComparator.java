/*
 * Compares rows by a primary column and, on ties, by the previously chosen column, leaving each
 * column comparison to compareByColumn in subclasses. setSortColumn keeps both levels up to date
 * as columns are chosen.
 */
package com.evdevel.sorting;

import java.util.Comparator;

public abstract class ColumnComparator implements Comparator
{
    private int sortColumn = -1;
    private boolean ascending = true;
    private boolean secondaryAscending = true;
    private boolean secondarySortDisabled = false;
    protected int secondarySortColumn = -1;
    
    public void setSecondarySortDisabled(boolean secondarySortDisabled) 
    {
        this.secondarySortDisabled = secondarySortDisabled;
    }

    public int compare(Object o1, Object o2)
    {
        int compareresult = compareByColumn(o1, o2,
            sortColumn, ascending);
        if (compareresult == 0 && !secondarySortDisabled && secondarySortColumn != -1)
        {
            compareresult = compareByColumn(o1, o2, 
                secondarySortColumn, secondaryAscending);
        }
        return compareresult;
    }

    protected abstract int compareByColumn(Object o1, Object o2, int sortColumn,
        boolean ascending);

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    public void setSortColumn(int sortColumn)
    {
        // Example: sorted by column 2 ascending, choosing column 3 makes 3 the primary in
        // ascending order and 2 the secondary in ascending order; choosing 3 again turns it
        // descending. With secondary sort disabled, choosing the same column again resets it to
        // ascending instead of toggling, and it also becomes its own secondary.
        if (this.sortColumn == sortColumn && !secondarySortDisabled)
        {
            // same column again: toggle the direction
            this.ascending = !ascending;
        } else
        {
            secondarySortColumn = this.sortColumn;
            this.sortColumn = sortColumn;
            secondaryAscending = this.ascending;
            this.ascending = true;
        }
    }

    public int getSortColumn()
    {
        return sortColumn;
    }

    public boolean isAscending()
    {
        return ascending;
    }
}
