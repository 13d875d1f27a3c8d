/*
 * Orders rows by their selection flag alone, with the direction fixed when the comparator is
 * built.
 */
package com.evdevel.awebrank.ui.reports.overview.spider;

import java.util.Comparator;

class SelectionComparator implements Comparator
{

    private boolean ascending = false;

    /** Constructor of SelectionComparator.
     * @param pAscending argument ascending
     */
    public SelectionComparator(boolean pAscending)
    {
        super();
        ascending = pAscending;
    }

    public int compareRows(SelectableRow pRow1, SelectableRow pRow2)
    {
        // Boolean.compareTo puts false before true, so an unselected row against a selected one
        // gives a negative value; when ascending is false this is negated and selected rows come
        // first.
        int cReturn = pRow1.getSelected().compareTo(pRow2.getSelected());

        return ascending ? cReturn : -cReturn;
    }

    public int compare(Object pA, Object pB)
    {
        SelectableRow cRow1 = (SelectableRow)pA;
        SelectableRow cRow2 = (SelectableRow)pB;
        return compareRows(cRow1, cRow2);
    }
}
