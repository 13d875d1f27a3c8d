/*
 * Base type shared by every filter: an id and a display name, plus abstract matching against rank
 * data, top-sites cells and competition position changes, a check for whether it contains a filter
 * id, and copying under a new name.
 */
package com.evdevel.awebrank.filters;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.awebrank.ui.reports.topsites.CellData;

import java.io.Serializable;

public abstract class Filter implements Serializable {
    public static final long serialVersionUID = 1111111L;

    /**
     * Defaults to -1, the same id the dialog gives a filter that has no stored id yet.
     */
    protected int mID = -1; /* ID of the filter */
    protected String mName; /* Display name of the filter */


    public Filter(int id, String name) {
        mID = id;
        mName = name;
    }


    /**
     * The dialog uses this to refuse picking a stored filter that contains the filter being
     * edited.
     */
    public abstract boolean ContainsFilter(int id);

    public abstract boolean MatchesRankData(OverviewRankData ors);

    public abstract boolean MatchesCellData(CellData data);

    public abstract boolean MatchesCompetitionCellData(PositionChange data);

    /**
     * Creates a copy of this filter with a given name
     */
    public abstract Filter Copy(String name);


    public void SetID(int id) {
        mID = id;
    }

    public int GetID() {
        return mID;
    }

    public String GetName() {
        return mName;
    }

}
