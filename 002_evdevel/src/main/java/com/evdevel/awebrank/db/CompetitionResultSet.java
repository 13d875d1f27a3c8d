package com.evdevel.awebrank.db;

import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntegerUtils;

/**
 * CompetitionResultSet
 * This is the class used to hold the keyword Search Engine id and competition data.
 */
public class CompetitionResultSet extends HashtableResultSet {
    public static final long serialVersionUID = 1111111; // serial version id
    
    /**
     * GetCompetition(String, String) returns this zero value for a missing entry; the Integer and
     * int overloads return null instead.
     */
    public final static Long kNoCompetition = Long.valueOf(0);

    private static final int kDefaultSEIDColumnIndex = 0;
    private static final int kDefaultKeyIDColumnIndex = 1;
    private static final int kDefaultCompetitionIDColumnIndex = 2;
    
    /**
     * Construct an empty CompetitionResultSet.
     */
    public CompetitionResultSet() {
        // The three key indices are engine id, keyword id and competition value, matching row
        // positions 0, 1 and 2.
        super(new int[] {kDefaultSEIDColumnIndex, kDefaultKeyIDColumnIndex, 
            kDefaultCompetitionIDColumnIndex}, true, false);
     }

    /**
     * Add a new row to the CompetitionResultSet.
     * 
     * @param row   the row data
     */
    protected boolean AddNewRow(String [] row) {
        Integer SEID = null;
        Integer KeywordID = null;
        Long CompetitionValue = null;
        
        // Any unparsable column rejects the whole row; nothing partial is stored.
        try {
            // extract the search engine id            
            SEID = IntegerUtils.parseInteger(row[0]);

        } catch (NumberFormatException ex) {
            return false;
        }
        
        try {
            // extract the keyword id
            KeywordID = IntegerUtils.parseInteger(row[1]);

        } catch (NumberFormatException ex) { 
            return false;
        }

        try {
            // extract the competition value
            CompetitionValue = Long.valueOf(row[2]);

        } catch (NumberFormatException ex) {
            return false;
        }

        PutKeyValue(SEID, KeywordID, CompetitionValue, true);

        // False is returned even after a successful put.
        return false;
    }
    
    public Long GetCompetition( String searchEngine, String keyword ) {
        // The String arguments are parsed to the Integer keys that rows are stored under.
        Long competition;
        try {
            competition = (Long)GetValue( IntegerUtils.parseInteger(searchEngine), IntegerUtils.parseInteger(keyword) );
        } catch (NumberFormatException ex) {
            return kNoCompetition;
        }
        if ( competition != null ) return competition;
        return kNoCompetition;
    }

    public Long GetCompetition(int searchEngine, int keyword) {
        return (Long)GetValue(IntegerUtils.toInteger(searchEngine), IntegerUtils.toInteger(keyword));
    }
    
    public Long GetCompetition(Integer searchEngine, Integer keyword) {
        return (Long)GetValue(searchEngine, keyword);
    }    
}
