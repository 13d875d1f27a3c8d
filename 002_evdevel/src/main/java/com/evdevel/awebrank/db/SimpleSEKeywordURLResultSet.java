/*
 * Parses four integer columns (row ID, search engine ID, keyword ID, URL ID) into
 * ProjectStorage.SEKeywordURL objects keyed by the row ID. It can keep only rows whose engine and
 * keyword IDs are in given sets.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.resultset.IntPriKeyHashtableResultSet;
import com.evdevel.ui.util.IntHashSet;

public class SimpleSEKeywordURLResultSet extends IntPriKeyHashtableResultSet
{    
    public static final long serialVersionUID = 1111111L;
	
    private static final int kDefaultIDColumnIndex    = 0;
    private static final int kDefaultSEIDColumnIndex  = 1;
    private static final int kDefaultKeywordIDColumnIndex  = 2;
    private static final int kDefaultURLIDColumnIndex  = 3;

    /**
     * A null set turns that filter off; the no-argument constructor leaves both null, so every
     * parseable row is kept.
     */
    private IntHashSet mKeys, mSes; //If used, only SEKeywordURL containing keyID or sesID in their sets shall be added
	
	

    public SimpleSEKeywordURLResultSet()
    {
        super();
    }  

    public SimpleSEKeywordURLResultSet(IntHashSet keys, IntHashSet ses)
    {
        super();
		this.mKeys = keys;
		this.mSes = ses;
    }      
    
    /**
     * Any column that does not parse rejects the whole row instead of falling back to a default.
     */
    @Override
    protected boolean AddNewRow(String[] fields)
    {
    	int id = -1;
        try
        {
            id = Integer.parseInt(fields[kDefaultIDColumnIndex]);
        }
        catch (NumberFormatException e)
        {
        	return false;
        }

		int sesID = -1;
        try
        {
            sesID = Integer.parseInt(fields[kDefaultSEIDColumnIndex]);
			
			// The engine filter runs before the keyword column is parsed, so a row rejected here
			// never reaches the keyword check; e.g. with mSes holding only 3, a row with engine ID
			// 4 returns false here.
			if(mSes != null && !mSes.contains(sesID))
			{
				return false;
			}
        }
        catch (NumberFormatException e)
        {
        	return false;
        }

		int keyID = -1;
        try
        {
            keyID = Integer.parseInt(fields[kDefaultKeywordIDColumnIndex]);
			
			if(mKeys != null && !mKeys.contains(keyID))
			{
				return false;
			}
        }
        catch (NumberFormatException e)
        {
        	return false;
        }

		int urlID = -1;
        try
        {
            urlID = Integer.parseInt(fields[kDefaultURLIDColumnIndex], 10);
        }
        catch (NumberFormatException e)
        {
        	return false;
        }
		
    	ProjectStorage.SEKeywordURL seKeywordUrl = new ProjectStorage.SEKeywordURL(id, sesID, keyID, urlID);
        
        PutKeyValue(id, seKeywordUrl);
        
        return false;
    }
}
