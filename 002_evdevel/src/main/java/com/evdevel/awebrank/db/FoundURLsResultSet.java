package com.evdevel.awebrank.db;

import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntegerUtils;

/**
 * This result set allows for double look up of the URLs results.
 */
public class FoundURLsResultSet extends 
	DoubleHashtableResultSet
{
    
    public static final long serialVersionUID = 1111111L;

	
    /*	default column index for the url */
	private static final int kDefaultURLColumnIndex = 1;

	/**	default column index for the URL id */
	private static final int kDefaultIDColumnIndex = 0;

	/*	default column index for the google page rank */
	private static final int kDefaultGoogleRankColumnIndex = 2;
	
	/*	default column index for the previous google page rank */
	private static final int kDefaultPrevGoogleRankColumnIndex = 3;
	
	/*	default column index for the previous google page rank date*/
	private static final int kDefaultPrevGoogleRankDateColumnIndex = 4;
	
	private int mURLColumnIndex;
	private int mIDColumnIndex;
	private int mGoogleRankColumnIndex;	
	private int mPrevGoogleRankColumnIndex;	
	private int mPrevGoogleRankDateColumnIndex;
	
	public FoundURLsResultSet()
	{
		// Lookup uses the URL as one key and the id as the other; the id column appears twice in
		// the mapping.
		super(new int[]{kDefaultURLColumnIndex, -1, 
		     			kDefaultIDColumnIndex, kDefaultIDColumnIndex,
		     			kDefaultURLColumnIndex});
		mURLColumnIndex = kDefaultURLColumnIndex;
		mIDColumnIndex = kDefaultIDColumnIndex;
		mGoogleRankColumnIndex = kDefaultGoogleRankColumnIndex;
		mPrevGoogleRankColumnIndex = kDefaultPrevGoogleRankColumnIndex;
		mPrevGoogleRankDateColumnIndex = kDefaultPrevGoogleRankDateColumnIndex;

	}
	
   /**
 	* @param mRecordColumnIndexes
 	*/
	public FoundURLsResultSet(int[] mRecordColumnIndexes)
  	{
  		super(mRecordColumnIndexes);
  		// Only positions 0 and 2 of the custom mapping pick the URL and id columns; rank columns
  		// stay at their defaults.
  		mURLColumnIndex = mRecordColumnIndexes[0];
		mIDColumnIndex = mRecordColumnIndexes[2];
		mGoogleRankColumnIndex = kDefaultGoogleRankColumnIndex;
		mPrevGoogleRankColumnIndex = kDefaultPrevGoogleRankColumnIndex;
		mPrevGoogleRankDateColumnIndex = kDefaultPrevGoogleRankDateColumnIndex;
  	}


  /** 
   * Reads one record into the hashtables. Records with a missing column
   * or an invalid id are skipped. Always returns false.
   */     
  @Override
  protected boolean AddNewRow(String[] strRecord)
   {
   	
   	//url column
    String strURL = null;
   	if (mURLColumnIndex != -1)
   	{
		if (strRecord[mURLColumnIndex] == null)
			return false;
		else
			strURL = strRecord[mURLColumnIndex];
	}
	
	//URL ID column
	String strID = null;
	if (mIDColumnIndex != -1)
	{
		if (strRecord[mIDColumnIndex] == null)
			return false;
		else
			strID = strRecord[mIDColumnIndex];
	}
    
    Integer id;
    try
    {
    	// With the id column disabled strID stays null, and the row is dropped unless the parse
    	// yields an id.
    	id = IntegerUtils.parseInteger(strID);
    }
    catch (NumberFormatException ex)
    {
      id = null;
    }
    
    // Rank columns are optional and default to -1, but the id is needed as a lookup key.
    if (id == null) //mandatory column
    	return false;
    
   	//google column
    int googleRank = -1;
    if (mGoogleRankColumnIndex != -1)
    {
    	String strGoogleRank = null;
   		if (strRecord[mGoogleRankColumnIndex] == null)
   			return false;
   		else
   			strGoogleRank = strRecord[mGoogleRankColumnIndex];
  
    	try
    	{
      		googleRank = Integer.parseInt(strGoogleRank, 10); 
    	}
    	catch (NumberFormatException ex)
    	{
      		googleRank = -1;
    	}
	}
    
    //prev google column
    int prevGoogleRank = -1;
    if (mPrevGoogleRankColumnIndex != -1)
    {
    	String strPrevGoogleRank = null;
   		if (strRecord[mPrevGoogleRankColumnIndex] == null)
   			return false;
   		else
   			strPrevGoogleRank = strRecord[mPrevGoogleRankColumnIndex];
  
    	try
    	{
      		prevGoogleRank = Integer.parseInt(strPrevGoogleRank, 10); 
    	}
    	catch (NumberFormatException ex)
    	{
      		prevGoogleRank = -1;
    	}
   	}
	//prev google rank date column
    int prevGoogleRankDate = -1;
    if (mPrevGoogleRankDateColumnIndex != -1)
    {
    	 String strPrevGoogleRankDate = null;
   		 if (strRecord[mPrevGoogleRankDateColumnIndex] == null)
   			return false;
   		else
   			strPrevGoogleRankDate = strRecord[mPrevGoogleRankDateColumnIndex];
  
    	try
    	{
    	  prevGoogleRankDate = Integer.parseInt(strPrevGoogleRankDate, 10); 
    	}
     	catch (NumberFormatException ex)
    	{
      		prevGoogleRankDate = -1;
    	}
	}
	
	FoundURL foundURL = new FoundURL(id.intValue(), strURL, 
									googleRank, prevGoogleRank, 
			 						prevGoogleRankDate);
    //add the value in the hastables
    PutKeyValue(strURL, foundURL, id, foundURL, true);
    // Returns false whether or not the row was stored.
    return false;
  }

   /**
   * Searches for a url with the given id
   * @param id Url id
   * @return the registered url object
   */
   public FoundURL GetFoundURLForId(Integer id)
	{
	  	// A null id is passed straight to the reverse lookup, unlike the domain id lookup, which
	  	// returns null first.
	  	Object retrObj = GetValueReversed(id);
	    if (retrObj == null)
	    	return null;
	    
	    return (FoundURL)retrObj;
	}

}
