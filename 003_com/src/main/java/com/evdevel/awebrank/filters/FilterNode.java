package com.evdevel.awebrank.filters;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.ui.reports.topsites.CellData;

/**
 * The simple filter node, contains the filter that is applied and whether it
 * is negated or not.
 */
class FilterNode extends Node {

    private Filter mFilter;
    private boolean mNegation;

    public static final long serialVersionUID = 1111111L;

    FilterNode(Filter filter, boolean negation) {
        mFilter = filter;
        mNegation = negation;
    }


    /**
     * The value represents the negated value of the filter value or
     * just the value itself.
     */
    @Override
    boolean Value(Object obj) {
        boolean result = false;

        // A node with no filter evaluates to false, or to true when negated.
        if (mFilter != null)  {
            if (obj instanceof OverviewRankData) {
                result = mFilter.MatchesRankData((OverviewRankData) obj);
            } else { // instanceof CellData
                result = mFilter.MatchesCellData((CellData) obj);
            }
        }

        return (mNegation) ? !result : result;
    }

}
