package com.evdevel.awebrank.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntegerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This result set allows for double look up of the domains by both
 * ID's and and the associated names of the domains.
 */
public class DomainsResultSet extends 
	DoubleHashtableResultSet
{
    
    public static final long serialVersionUID = 1111111L;
	
	private static final int kDomainColumnIndex = 1;
	private static final int kIDColumnIndex = 0;
	private static final int kColorColumnIndex = 2;	
	private static final int kIndexColumnIndex = 4;	
	private static final int kAlexaRankColumnIndex = 5;	
	private static final int kGoogleRankColumnIndex = 6;	
	private static final int kPrevGoogleRankColumnIndex = 7;	
	private static final int kPrevGoogleRankDateColumnIndex = 8;	
	private static final int kPrevAlexaRankColumnIndex = 9;	
	private static final int kPrevAlexaRankDateColumnIndex = 10;	
	private static final int kForAliasShowDomainColumnIndex = 11;
	
	private boolean mForAliasShowDomain;
	
	/**
	 * Did any registered Domain had the flag for show instead of alias
	 * @return the mForAliasShowDomain
	 */
	public boolean GetForAliasShowDomain()
	{
		return mForAliasShowDomain;
	}

	/**
	 * Resets the flag - e.g. before the data has been re-loaded, 
	 * that may have changed this setting.
	 */
	public void ResetForAliasShowDomain()
	{
		mForAliasShowDomain = false;
	}

	public DomainsResultSet()
	{
		// Default column mapping passed to the double lookup: name column 1 as one key, id column
		// 0 as the other.
		super(new int[]
		    {kIDColumnIndex, -1, kDomainColumnIndex, 
		     			kDomainColumnIndex, kIDColumnIndex});
	}
	
   /**
  	* @param mRecordColumnIndexes
  	*/
	public DomainsResultSet(int[] mRecordColumnIndexes)
  {
  	super(mRecordColumnIndexes);
  }
  
  /** 
   * Reads one record into the hashtables. Records with a missing name, color,
   * id or rank column are skipped. Always returns false.
   */     
  @Override
  protected boolean AddNewRow(String[] strRecord)
   {
   	
   	//name column
    String strName = null;
   	// Columns 1 and 2 through 11 are read by fixed position; column 3 is never read.
   	if (strRecord[kDomainColumnIndex] == null)
   		return false;
   	else
   		strName = strRecord[kDomainColumnIndex];
   	
   	//color column
   	int colorRGBValue;
   	String strColor = null;
   	if (strRecord[kColorColumnIndex] == null)
   		return false;
   	else
   		strColor= strRecord[kColorColumnIndex];
   
	   	try
	   	{
	   		// A color that does not parse becomes 0, so the domain is shown black rather than
	   		// skipped.
	   		colorRGBValue = Integer.parseInt(strColor, 10);  
	   		
	   	}
	   	catch (NumberFormatException ex)
	   	{   		
	   		colorRGBValue = 0;
	   	}
	   	
    //domain id column
    Integer id = null;
    String strID = null;
    if (strRecord[kIDColumnIndex] == null)
    	return false;
    else
    	strID = strRecord[kIDColumnIndex];
    try
    {
    	id = IntegerUtils.parseInteger(strID);
    }
    catch (NumberFormatException ex)
    {
      id = null;
    }
    // A missing or unparsable id skips the row, since the id is one of the two lookup keys.
    if (id == null)
    	return false;
	   	
	   	//index column
	   	int index;
	   	String strIndex  = null;
	   	if (strRecord[kIndexColumnIndex ] == null)
	   		return false;
	   	else
	   		strIndex = strRecord[kIndexColumnIndex];
	   	
		   	try
		   	{
		   		index = Integer.parseInt(strIndex, 10);  
		   		
		   	}
		   	catch (NumberFormatException ex)
		   	{   		
		   		// Unlike a missing column, an unparsable index or rank keeps the row with -1 in
		   		// its place.
		   		index = -1;
		   	}
	   	
	   	//alexa column
    int alexaRank;
    String strAlexaRank = null;
    
   	if (strRecord[kAlexaRankColumnIndex] == null)
   		return false;
   	else
   		strAlexaRank = strRecord[kAlexaRankColumnIndex];
  
    try
    {
      alexaRank = Integer.parseInt(strAlexaRank, 10);  
    }
    catch (NumberFormatException ex)
    {
      alexaRank = -1;
    }
    
   	//google column
    int googleRank;
    String strGoogleRank = null;
   	if (strRecord[kGoogleRankColumnIndex] == null)
   		return false;
   	else
   		strGoogleRank = strRecord[kGoogleRankColumnIndex];
  
    try
    {
      googleRank = Integer.parseInt(strGoogleRank, 10); 
    }
    catch (NumberFormatException ex)
    {
      googleRank = -1;
    }
    
    //prev google column
    int prevGoogleRank;
    String strPrevGoogleRank = null;
   	if (strRecord[kPrevGoogleRankColumnIndex] == null)
   		return false;
   	else
   		strPrevGoogleRank = strRecord[kPrevGoogleRankColumnIndex];
  
    try
    {
      prevGoogleRank = Integer.parseInt(strPrevGoogleRank, 10); 
    }
    catch (NumberFormatException ex)
    {
      prevGoogleRank = -1;
    }
   
	//prev google rank date column
    int prevGoogleRankDate;
    String strPrevGoogleRankDate = null;
   	if (strRecord[kPrevGoogleRankDateColumnIndex] == null)
   		return false;
   	else
   		strPrevGoogleRankDate = strRecord[kPrevGoogleRankDateColumnIndex];
  
    try
    {
      prevGoogleRankDate = Integer.parseInt(strPrevGoogleRankDate, 10); 
    }
    catch (NumberFormatException ex)
    {
      prevGoogleRankDate = -1;
    }
   
	//prev alexa column
    int prevAlexaRank;
    String strPrevAlexaRank = null;
   	if (strRecord[kPrevAlexaRankColumnIndex] == null)
   		return false;
   	else
   		strPrevAlexaRank = strRecord[kPrevAlexaRankColumnIndex];
  
    try
    {
      prevAlexaRank = Integer.parseInt(strPrevAlexaRank, 10); 
    }
    catch (NumberFormatException ex)
    {
    	prevAlexaRank = -1;
    }
    
	//prev alexa rank date column
    int prevAlexaRankDate;
    String strPrevAlexaRankDate = null;
   	if (strRecord[kPrevAlexaRankDateColumnIndex] == null)
   		return false;
   	else
   		strPrevAlexaRankDate = strRecord[kPrevAlexaRankDateColumnIndex];
  
    try
    {
      prevAlexaRankDate = Integer.parseInt(strPrevAlexaRankDate, 10); 
    }
    catch (NumberFormatException ex)
    {
    	prevAlexaRankDate = -1;
    }

    //mForAliasShowDomain column
    boolean forAliasShowDomain;
    int isForAliasShowDomain;
    String strForAliasShowDomain = null;
   	if (strRecord[kForAliasShowDomainColumnIndex] == null)
   		return false;
   	else
   		strForAliasShowDomain = strRecord[kForAliasShowDomainColumnIndex];
  
    try
    {
    	isForAliasShowDomain = Integer.parseInt(strForAliasShowDomain, 10); 
    }
    catch (NumberFormatException ex)
    {
    	isForAliasShowDomain = 0;
    }
    	
    // Only the text "1" turns the flag on; any other number or unparsable text means false.
    forAliasShowDomain = (isForAliasShowDomain == 1);
    // The set-wide flag is only ever raised here, so it must be cleared with
    // ResetForAliasShowDomain before a reload.
    if (forAliasShowDomain)
    	mForAliasShowDomain = true;
    
    //add the value in the hastables
    int value = id.intValue();
    DomainValue domainVal = new 
    	DomainValue(value, strName, colorRGBValue, index, 
    			alexaRank, googleRank, prevGoogleRank, 
    			prevGoogleRankDate, prevAlexaRank, 
    			prevAlexaRankDate, forAliasShowDomain);
    // The same object is stored under both keys, so lookups by name and by id return one shared
    // instance.
    PutKeyValue(strName, domainVal, id, domainVal, true);
    // Returns false whether or not the row was stored.
    return false;
  }
   
   /**
   * Returns the ID of the given Domain.
   * @param name Name of the domain 
   * @return Id of the domain. Returns -1 if name is null or not found
   */
   public int GetDomainIDForString(String name)
	{
	  	DomainValue domainVal = GetDomainForString(name);
	  	if (domainVal != null)
	  		return domainVal.GetId();
		    
	   	return -1;
	}
   

   /**
   * @param name Name of the domain 
   * @return the domain for this name
   */
   public DomainValue GetDomainForString(String name)
	{
	  	if (name == null)
	  		return null;
	   
	  	Object retrObj = GetValue(name);
	    if (retrObj == null)
	    	return null;
	    return (DomainValue)retrObj;
	}
   
   
	/**
	 * @param id ID of the domain
	 * @return the domain with this <b><code>id</code></b>
	 */
	public DomainValue GetDomainForId(Integer id)
	{
		if (id == null)
			return null;
		
		Object retrObj = GetValueReversed(id);
		if (retrObj == null)
			return null;
		 	  
		return (DomainValue)retrObj;
	}
  
	/**
	 * @param id Id of the domain 
	 * @return the Name of the domain 
	 */
	public String GetDomainNameForId(Integer id)
	{
		DomainValue domainVal = GetDomainForId(id);
		if (domainVal == null)
			return null;
		
		return domainVal.GetDomain();
	}
   
   /**
    * Returns values in the order GetKeys yields them; an empty list if there are no keys.
    */
   public Collection GetValues()
   {
   	ArrayList values = new ArrayList();
   	Collection keys = GetKeys();
   	if (keys == null)
   		return values;
   	
   	Iterator keysIt = keys.iterator();
   	while (keysIt.hasNext())
   	{
   		Object key = keysIt.next();
   		values.add(GetValue(key));
   	}
   	return values;
   }
   
   /**
    * @see AbstractResultSet#ShallowCopy(AbstractResultSet)
    */
   @Override
   public void ShallowCopy(AbstractResultSet copy)
   {
   	super.ShallowCopy(copy);
   	// Copies the aggregate alias flag too, which the base shallow copy does not know about.
   	mForAliasShowDomain = ((DomainsResultSet)copy).mForAliasShowDomain;
   }
}
