/*
 * Turns string rows of best-position results into BestPositionData records held in a
 * HashtableResultSet. AddNewRow reads five values from fixed columns: the date, position, URL id,
 * search engine id and keyword id. It builds a record with no URL text and stores it under a
 * ProjectStorage.SEKeywordURL key made of the search engine and keyword ids, with the URL id as a
 * second key. Column positions come from the kDefault constants and do not change once the
 * constructor has run.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntegerUtils;

public class BestPosResultSet extends HashtableResultSet {    
    public static final long serialVersionUID = 1111111; // serial version id

    /**
     * Cell layout of an incoming row: id 0, position 1, date 2, search engine id 3, keyword id 4,
     * URL id 5.
     */
    private static final int kDefaultIDColumnIndex = 0;
    private static final int kDefaultPositionColumnIndex = 1;
    private static final int kDefaultDateColumnIndex = 2;
    private static final int kDefaultSEIDColumnIndex = 3;
    private static final int kDefaultKeyIDColumnIndex = 4;
    private static final int kDefaultURLIDColumnIndex = 5;
    
    /**
     * Setting any of these to -1 makes AddNewRow skip that column and keep its value at -1.
     */
    private int mDateColumnIndex;    
    private int mPositionColumnIndex = kDefaultPositionColumnIndex;
    private int mSEIDColumnIndex;
    private int mKeyIDColumnIndex;
    private int mURLIDColumnIndex;

    /**
     * Construct an empty BestPosResultSet.
     */
    public BestPosResultSet() {
        super(new int[] {kDefaultIDColumnIndex, kDefaultIDColumnIndex, kDefaultPositionColumnIndex}, 
                false, true);
        
        mDateColumnIndex = kDefaultDateColumnIndex;
        mSEIDColumnIndex = kDefaultSEIDColumnIndex;
        mKeyIDColumnIndex = kDefaultKeyIDColumnIndex;
        mURLIDColumnIndex = kDefaultURLIDColumnIndex;
    }
    
    /**
     * Add a new row to the BestPosResultSet.
     * 
     * @param row   the row data
     */
    protected boolean AddNewRow(String [] row) {
        // Each value stays -1 when its cell is not a number. For a row of 7, 3, 12045, 2, 15, 88
        // the record gets position 3, day 12045 and URL id 88, keyed by search engine 2 and
        // keyword 15.
        int Day = -1;
        int BestPosition = -1;
        int URLID = -1;
        int SearchEngineID = -1;
        int KeywordID = -1;

        // extract the date data
        if (mDateColumnIndex != -1) {
            // A null cell drops the whole row before anything is stored, unlike a non-numeric
            // cell, which only leaves -1.
            if (row[mDateColumnIndex] == null)
                return false;

            try {
                Day = Integer.parseInt(row[mDateColumnIndex]);
            } catch (NumberFormatException ex) {}
        } 
                
        // extract the best pos data
        if (mPositionColumnIndex != -1) {
            if (row[mPositionColumnIndex] == null)
                return false;

            try {
                BestPosition = Integer.parseInt(row[mPositionColumnIndex], 10);
            } catch (NumberFormatException ex) {}
        }
        
        // extract the url id
        if (mURLIDColumnIndex != -1) {
            if (row[mURLIDColumnIndex] == null)
                return false;

            try {
                URLID = Integer.parseInt(row[mURLIDColumnIndex], 10);
            } catch (NumberFormatException ex) {}
        }
        
        // extract the search engine id
        if (mSEIDColumnIndex != -1) {
            if (row[mSEIDColumnIndex] == null)
                return false;

            try {
                SearchEngineID = Integer.parseInt(row[mSEIDColumnIndex], 10);
            } catch (NumberFormatException ex) {}
        }
        
        // extract the keyword id
        if (mKeyIDColumnIndex != -1) {
            if (row[mKeyIDColumnIndex] == null)
                return false;

            try {
                KeywordID = Integer.parseInt(row[mKeyIDColumnIndex], 10);
            } catch (NumberFormatException ex) {}
        }

        // create a new record
        BestPositionData data = new BestPositionData(null, BestPosition, Day, URLID);

        // add to result set
        PutKeyValue(new ProjectStorage.SEKeywordURL(SearchEngineID, KeywordID, -1),
                IntegerUtils.toInteger(URLID), data, true);
        
        return false;
    }
}
