/*
 * Orders the rows of a SelectableModel by handing a delegate comparator either each row's id, the
 * object the model maps that id to, or that object's domain, depending on the delegate's type. The
 * result is then negated unless the model's sorting order is true. Without a delegate, or with a
 * delegate of another type, every pair compares equal.
 */
package com.evdevel.awebrank.ui.reports.overview.spider;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;

import java.util.Comparator;

/**
 * Comparator for two rows.
 *
 */
public class RowComparator implements Comparator
{

    /** table model */
    private SelectableModel model;

    /** comparator used to compare columns */
    private Comparator delegate;

    /** Constructor of RowComparator. */
    public RowComparator(SelectableModel pModel)
    {
        super();
        model = pModel;
    }

    /** getter
     * @return Returns the model.
     */
    public SelectableModel getModel()
    {
        return model;
    }

    public void setDelegate(Comparator pDelegate)
    {
        delegate = pDelegate;
    }

    public int compareRows(SelectableRow pA, SelectableRow pB)
    {
        int cReturn = 0;
        if (delegate != null)
        {
            if (delegate instanceof SearchEngineComparator)
            {
                // Search engine comparators receive the raw Integer ids rather than the mapped
                // objects.
                cReturn = delegate.compare(pA.getId(), pB.getId());
            }
            else if (delegate instanceof QueryComparator)
            {
                cReturn = delegate.compare(model.GetObjectByID(pA.getId()), model.GetObjectByID(pB.getId()));
            }
            else if (delegate instanceof DomainValueComparator)
            {
                // The casts require every mapped object to be a DomainPage when this delegate is
                // set; any other type throws ClassCastException.
                cReturn = delegate.compare(((DomainPage)model.GetObjectByID(pA.getId())).GetDomain(), ((DomainPage)model.GetObjectByID(pB.getId())).GetDomain());
            }
        }
        // For example, a delegate result of 3 stays 3 when the sorting order is true and becomes
        // -3 when it is false, which is the model's initial value.
        if (model.GetSortingOrder())
        {
            return cReturn;
        }
        else
        {
            return -cReturn;
        }
    }

    public int compare(Object pA, Object pB)
    {
        SelectableRow cRow1 = (SelectableRow)pA;
        SelectableRow cRow2 = (SelectableRow)pB;
        return compareRows(cRow1, cRow2);
    }
}
