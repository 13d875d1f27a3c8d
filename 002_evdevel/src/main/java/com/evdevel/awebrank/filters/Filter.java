/*
 * Abstract base for filters, holding an ID and a name. Subclasses decide how rank or cell data is
 * matched, whether another filter ID is nested inside, and how to copy themselves under a new
 * name.
 */
package com.evdevel.awebrank.filters;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.ui.reports.topsites.CellData;

import java.io.Serializable;

public abstract class Filter implements Serializable
{
    public static final long serialVersionUID = 1111111L;
    /**
     * Stays -1 until an ID is given through the constructor or SetID.
     */
    protected int mID = -1;
    protected String mName;

    public Filter(int id, String name)
    {
        mID = id;
        mName = name;
    }

    public abstract boolean ContainsFilter(int id);
    public abstract boolean MatchesRankData(OverviewRankData rank);
    public abstract boolean MatchesCellData(CellData data);
    public abstract Filter Copy(String name);

    public void SetID(int id)
    {
        mID = id;
    }

    public int GetID()
    {
        return mID;
    }

    public String GetName()
    {
        return mName;
    }
}
