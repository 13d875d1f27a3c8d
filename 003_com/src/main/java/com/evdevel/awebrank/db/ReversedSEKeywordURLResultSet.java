package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.resultset.HashtableResultSet;

/**
 * Reads a resultset of SEKeywordURL contruction data.
 */
public class ReversedSEKeywordURLResultSet extends HashtableResultSet
{
    public static final long serialVersionUID = 1111111L;

    /** Default values for columns */
    private static final int kDefaultIDColumnIndex = 0, kDefaultSEIDColumnIndex = 1, kDefaultKeywordIDColumnIndex = 2,
        kDefaultURLIDColumnIndex = 3;

    /** Column data */
    private int mIDColumnIndex = kDefaultIDColumnIndex;
    private int mSEIDColumnIndex = kDefaultSEIDColumnIndex;
    private int mKeywordIDColumnIndex = kDefaultKeywordIDColumnIndex;
    private int mURLIDColumnIndex = kDefaultURLIDColumnIndex;

    /**
     * Constructor, sets default empty constructor and default columns table flags.
     */
    public ReversedSEKeywordURLResultSet()
    {
        super(new int[] { kDefaultSEIDColumnIndex, -1, kDefaultIDColumnIndex });
    }

    /**
     * Processes a row values of a resultset. Reads the fields to construct an SEKeywordURL object, using the
     * <code>PutKeyValue</code> method to add it to the resultset.
     * 
     * @param rowvalues row values
     * @return always false
     */
    @Override
    protected boolean AddNewRow(String rowvalues[])
    {
        // *** Get ID field
        Integer Id = null;
        try
        {
            Id = Integer.valueOf(rowvalues[mIDColumnIndex]);
        } catch (NumberFormatException e)
        {
            return false;
        }
        // *** Get SEID field
        int SEId = -1;
        try
        {
            SEId = Integer.parseInt(rowvalues[mSEIDColumnIndex], 10);
        } catch (NumberFormatException e)
        {
            return false;
        }
        // *** Get Keyword ID field
        int KeywordId = -1;
        try
        {
            KeywordId = Integer.parseInt(rowvalues[mKeywordIDColumnIndex]);
        } catch (NumberFormatException e)
        {
            return false;
        }
        // *** Get URL ID field
        int URLId = -1;
        try
        {
            URLId = Integer.parseInt(rowvalues[mURLIDColumnIndex]);
        } catch (NumberFormatException e)
        {
            return false;
        }

        // *** Create new SEKeywordURLID done data reading.
        ProjectStorage.SEKeywordURL SEKeywordURLId =
            new ProjectStorage.SEKeywordURL(Id.intValue(), SEId, KeywordId, URLId);
        // Keys are SEKeywordURL objects mapping back to the row ID, the reverse of
        // SEKeywordURLResultSet.
        PutKeyValue(SEKeywordURLId, Id, true);

        return false;
    }
}
