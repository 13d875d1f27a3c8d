/*
 * Turns rows of text cells into BestPositionData entries keyed by search engine, keyword and URL
 * id. The column layout is fixed by the constants: 1 position, 2 date, 3 search engine id, 4
 * keyword id and 5 URL id; AddNewRow does not read column 0.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.resultset.HashtableResultSet;

public class BestPosResultSet extends HashtableResultSet {

    public static final long serialVersionUID = 1111111L;

    private static final int kDefaultIDColumnIndex = 0;

    private static final int kDefaultPositionColumnIndex = 1;

    private static final int kDefaultDateColumnIndex = 2;

    private static final int kDefaultSEIDColumnIndex = 3;

    private static final int kDefaultKeyIDColumnIndex = 4;

    private static final int kDefaultURLIDColumnIndex = 5;

    private int mPositionColumnIndex;

    private int mDateColumnIndex;

    private int mSEIDColumnIndex;

    private int mKeyIDColumnIndex;

    private int mURLIDColumnIndex;

    public BestPosResultSet() {
        super(new int[] {
                kDefaultIDColumnIndex, kDefaultIDColumnIndex, kDefaultPositionColumnIndex
        }, false, true);

        mPositionColumnIndex = kDefaultPositionColumnIndex;

        mDateColumnIndex = kDefaultDateColumnIndex;

        mSEIDColumnIndex = kDefaultSEIDColumnIndex;

        mKeyIDColumnIndex = kDefaultKeyIDColumnIndex;

        mURLIDColumnIndex = kDefaultURLIDColumnIndex;
    }

    /**
     * Reads each column whose index is not -1. A null cell rejects the whole row, while text that
     * is not a number leaves that value at -1. For example, cells {"9","3","15020","0","12","44"}
     * give position 3, date 15020, engine 0, keyword 12 and URL id 44. Every path returns false,
     * whether a row was stored or not.
     */
    @Override
    protected boolean AddNewRow(String[] aRow) {
        int theDate = -1;
        if (mDateColumnIndex != -1) {
            if (aRow[mDateColumnIndex] == null) {
                return false;
            }
            try {
                theDate = Integer.parseInt(aRow[mDateColumnIndex]);
            } catch (NumberFormatException e) {
                // OK.
            }
        }

        int thePosition = -1;
        if (mPositionColumnIndex != -1) {
            if (aRow[mPositionColumnIndex] == null) {
                return false;
            }
            try {
                thePosition = Integer.parseInt(aRow[mPositionColumnIndex], 10);
            } catch (NumberFormatException e) {
                // OK.
            }
        }

        int theURLID = -1;
        if (mURLIDColumnIndex != -1) {
            if (aRow[mURLIDColumnIndex] == null) {
                return false;
            }
            try {
                theURLID = Integer.parseInt(aRow[mURLIDColumnIndex], 10);
            } catch (NumberFormatException e) {
                // OK.
            }
        }

        int theSEID = -1;
        if (mSEIDColumnIndex != -1) {
            if (aRow[mSEIDColumnIndex] == null) {
                return false;
            }
            try {
                theSEID = Integer.parseInt(aRow[mSEIDColumnIndex], 10);
            } catch (NumberFormatException e) {
                // OK.
            }
        }

        int theKeyID = -1;
        if (mKeyIDColumnIndex != -1) {
            if (aRow[mKeyIDColumnIndex] == null) {
                return false;
            }
            try {
                theKeyID = Integer.parseInt(aRow[mKeyIDColumnIndex], 10);
            } catch (NumberFormatException e) {
                // OK.
            }
        }

        // The URL text is null here; only its id is kept.
        BestPositionData theBestPosData = new BestPositionData(null, thePosition, theDate, theURLID);

        // The first key holds engine and keyword with -1 in the URL slot, and the URL id is given
        // separately as the second key, so the example row lands under (0, 12, -1) and 44.
        PutKeyValue(new ProjectStorage.SEKeywordURL(theSEID, theKeyID, -1), Integer.valueOf(theURLID),
                theBestPosData, true);
        return false;
    }

}
