/*
 * Adds a current and a previous integer rank to the previous-rank date and updated flag handled by
 * PageRank; the accessors read and write those two fields directly.
 */
package com.evdevel.awebrank.db;

public class AlexaRank extends PageRank {
    private int mPageRank;
    private int mPrevPageRank;

    public AlexaRank(int aPageRank, int aPrevPageRank, int aPrevPageRankDate, boolean aPageRankUpdated) {
        super(aPrevPageRankDate, aPageRankUpdated);
        mPageRank = aPageRank;
        mPrevPageRank = aPrevPageRank;
    }

    public void SetPageRank(int aRank) {
        mPageRank = aRank;
    }

    public int GetPageRank() {
        return mPageRank;
    }

    public void SetPrevPageRank(int aPrevRank) {
        mPrevPageRank = aPrevRank;
    }

    public int GetPrevPageRank() {
        return mPrevPageRank;
    }
}
