/*
 * Represents one table row as an id key into the owning model's object map, plus a selection flag
 * that starts as false. The row's text comes from the model on demand, so the row stores no name
 * itself.
 */
package com.evdevel.awebrank.ui.reports.overview.spider;

public class SelectableRow
{
    /** id of the row */
    private Integer rowId;

    /** selected state of the row */
    private Boolean selected = Boolean.FALSE;

    private SelectableModel owner;

    /** Constructor of SelectableRow. */
    public SelectableRow(Integer pId, SelectableModel pOwner)
    {
        rowId = pId;
        owner = pOwner;
    }

    public Integer getId()
    {
        return rowId;
    }

    public Boolean getSelected()
    {
        return selected;
    }

    /**
     * Only the shared Boolean constants are stored, so getSelected never returns null.
     */
    public void setSelected(boolean pBoolean)
    {
        if (pBoolean)
        {
            selected = Boolean.TRUE;
        }
        else
        {
            selected = Boolean.FALSE;
        }
    }
    
    public String toString()
    {
        return owner.GetStringForID(rowId);
    }
}
