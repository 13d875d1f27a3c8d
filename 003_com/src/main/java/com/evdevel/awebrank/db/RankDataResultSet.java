/*
 * Turns each database row into a rank entry keyed by the integer day in column 0. A detailed entry
 * is built only for the day given to the constructor, and a SimpleRankData from columns 2 and 1 is
 * built for every other day. A flag records whether any row has been added; CleanupAll resets it
 * and ShallowCopy copies it.
 */
package com.evdevel.awebrank.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;

public class RankDataResultSet extends HashtableResultSet
{
    public static final long serialVersionUID = 1111111L;

    private int mDay;
    private int mReportType;
    // true until a row has been added
    private boolean mIsEmpty = true;

    public RankDataResultSet(int day, int reportType)
    {
        super(new int[] { 0, -1, 1 }, true, false);
        mDay = day;
        mReportType = reportType;
    }

    public int GetReportType()
    {
        return mReportType;
    }

    @Override
    public boolean newrow(String[] columns)
    {
        if (!mInSync)
            mInSync = true;
        Integer key = Integer.valueOf(columns[0]);
        SimpleRankData rankData = null;
        /*
         * If the date for extracting rank data is the date we are currently looking at then a detailed report is shown.
         * If not a summary report is shown.
         */
        if (key.intValue() == mDay)
        {
            // Report type 3 uses OverviewRankData, and other types use RankData. Both take page
            // from column 3, position from column 2 and URL id from column 1. For example, with
            // mDay 20, the row 20,7,3,1 gives page 1, position 3 and URL id 7.
            if (mReportType == 3)
                rankData =
                    new OverviewRankData(Integer.parseInt(columns[3]), Integer.parseInt(columns[2]), Integer
                        .parseInt(columns[1]));
            else
                rankData =
                    new RankData(Integer.parseInt(columns[3]), Integer.parseInt(columns[2]), Integer
                        .parseInt(columns[1]));

        } else
            rankData = new SimpleRankData(Integer.parseInt(columns[2]), Integer.parseInt(columns[1]));
        PutKeyValue(key, rankData);
        mIsEmpty = false;
        return false;
    }

    @Override
    public void CleanupAll()
    {
        super.CleanupAll();
        mIsEmpty = true;
    }

    public boolean IsEmpty()
    {
        return mIsEmpty;
    }

    @Override
    public void ShallowCopy(AbstractResultSet _src)
    {
        super.ShallowCopy(_src);
        // _src must be a RankDataResultSet, or the cast throws ClassCastException.
        mIsEmpty = ((RankDataResultSet) _src).mIsEmpty;
    }
}
