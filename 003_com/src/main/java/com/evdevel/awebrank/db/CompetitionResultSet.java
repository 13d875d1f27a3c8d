/*
 * Maps a pair of search engine id and keyword id to a Long competition value read from text rows.
 * Lookups by strings or ints fall back to kNoCompetition, which is 0, when nothing is stored.
 */
package com.evdevel.awebrank.db;

import com.evdevel.resultset.HashtableResultSet;

public class CompetitionResultSet extends HashtableResultSet {

    /**
     * The default version UID for this class.
     */
    public static final long serialVersionUID = 1111111L;

    public final static Long kNoCompetition = 0L;

    private static final int kDefaultSEIDColumnIndex = 0;

    private static final int kDefaultKeyIDColumnIndex = 1;

    private static final int kDefaultCompetitionIDColumnIndex = 2;

    public CompetitionResultSet() {
        super(new int[] {
                kDefaultSEIDColumnIndex, kDefaultKeyIDColumnIndex, kDefaultCompetitionIDColumnIndex
        }, true, false);
    }

    @Override
    protected boolean AddNewRow(String[] aRow) {
        // Integer.valueOf and Long.valueOf throw NumberFormatException for null as well as for
        // non-numeric text, so either case rejects the row without storing anything.
        Integer theSE, theKey;
        Long theCompetition;
        try {
            theSE = Integer.valueOf(aRow[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        try {
            theKey = Integer.valueOf(aRow[1]);
        } catch (NumberFormatException e) {
            return false;
        }

        try {
            theCompetition = Long.valueOf(aRow[2]);
        } catch (NumberFormatException e) {
            return false;
        }

        PutKeyValue(theSE, theKey, theCompetition, true);
        return false;
    }

    public Long GetCompetition(String aSE, String aKey) {
        // The String arguments are parsed to the Integer keys that rows are stored under.
        try {
            // parseInt yields ints, so the int overload and its 0 default are used.
            return GetCompetition(Integer.parseInt(aSE), Integer.parseInt(aKey));
        } catch (NumberFormatException e) {
            return kNoCompetition;
        }
    }

    public Long GetCompetition(int aSE, int aKey) {
        Long theResult = (Long) GetValue(Integer.valueOf(aSE), Integer.valueOf(aKey));
        if (theResult != null) {
            return theResult;
        }
        return kNoCompetition;
    }

    /**
     * Unlike the int overload, this one returns null for a missing pair, and calls made with
     * Integer objects resolve here rather than to the int version.
     */
    public Long GetCompetition(Integer S, Integer K) {
        return (Long) GetValue(S, K);
    }
}
