/*
 * Models one search keyword query with its display name, priority, priority source, color,
 * database ID, list index, active and delimiter flags and an optional translation. It can be built
 * from a pipe-delimited string, copied, or filled field by field, for example from stored rows.
 * The color is kept twice, as a packed RGB int and as an AWT Color, and each color setter updates
 * both. Two equalities exist: equalsIgnoreId compares every stored field except the ID, and equals
 * additionally requires matching IDs.
 */
package com.evdevel.awebrank.searchengine;

import com.evdevel.AbstractApplication;

import java.awt.Color;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class Query implements Serializable {
  
	public static final long serialVersionUID = 1111111L;
	/**
	 * These four codes are the only values SetPrioritySource accepts; anything else is stored as
	 * kCustomSource.
	 */
	public static final int kCustomSource = 0;
	public static final int kOvertureSource = 1;
	public static final int kWordTrackerSource = 2;
	public static final int kGoogleSource = 3;
	/**
	 * Lazily filled by GetInstancesClass and shared by all callers.
	 */
	private static Class mInstance = null;


	private String mName;
	private int mPriority = 0;
	/**
	 * The packed 0xRRGGBB value that mQueryColor mirrors; it must be kept in step with it.
	 */
	private int mColor = 0;
	private Color mQueryColor = java.awt.Color.BLACK;
	private int mPrioritySource;
	/**
	 * -1 marks a query that has no ID assigned yet.
	 */
	private int mID = -1;
	private boolean mActive = true;
	/**
	 * -1 marks a query that has no view index assigned yet.
	 */
	private int mIndex = -1;
	private String mTranslation = null;
	private boolean mIsDelimiter = false;

	/**
	 * Creates new query for the given name. The colors and the priority are
	 * 0;
	 *@param name -
	 *            the name of this query
	 */
	public Query (String name) {
		mName = name ;
	}

	/**
	 * Creates a new query for the given name and the given priority. The color is 0.
	 *@param name -
	 *            the name of this query
	 *@param priority -
	 *            the priority of this query
	 */
	public Query(String name, int priority) {
		mName = name;
		mPriority = priority;
	}

	/**
	 * Creates a new query from given string. The string parameter should be in the following
	 * format. $queryName|||$query
	 * $priority|||$red|||$green|||$blue
	 * @param pString a formatted string to create a query from
	 */

	public Query (String pString,boolean from)
	{
		// An empty string leaves every field at its default, so the name stays null.
		if (pString.length() == 0)
			return;
		try
		{
		// StringTokenizer treats each '|' as a separate delimiter and skips empty tokens, so "|||"
		// splits exactly as a single '|' would.
		StringTokenizer st = new StringTokenizer(pString,"|||");
		int red = 0;
		int green = 0;
		int blue = 0;
		if (st.countTokens()>0)
		{
			// Takes the first token as the raw name, for example "1 shoes" from "1
			// shoes|||5|||255|||0|||0".
			pString = st.nextToken();
			if (st.hasMoreTokens())
				mPriority = Integer.parseInt(st.nextToken());
			if (st.hasMoreTokens())
			{
				// Once a red token appears, green and blue must follow; a missing one throws
				// NoSuchElementException, which the catch logs.
				red = Integer.parseInt(st.nextToken());
				green = Integer.parseInt(st.nextToken());
				blue = Integer.parseInt(st.nextToken());
			}
			mPrioritySource = kCustomSource;
		}
		// Keeps the text after the first space: "1 shoes" becomes "shoes". With no space, indexOf
		// returns -1, so the substring starts at 0 and the whole token is kept.
		mName = pString.substring(pString.indexOf(" ")+1);
		// Tracing the sample: priority 5, red 255, green 0, blue 0, so the packed color is
		// 255*65536 = 16711680.
		SetColor(red,green,blue);
		}
		catch (Exception e)
		{
		    AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

	}
	/**
	 * Copy constructor. Creates a new query and fill the values from the existing one.
	 * @param query
	 */
	public Query (Query query)
	{
		mID = query.GetID();
		mName =query.GetName();
		mColor = query.GetQueryColor();
		// Rebuilds the AWT color from the packed int rather than sharing the source object's
		// Color.
		mQueryColor = new Color(mColor);
		mActive = query.GetActive();
		mPriority = query.GetPriority();
		mPrioritySource = query.GetPrioritySource();
		mIndex = query.GetIndex();
		mIsDelimiter = query.IsDelimiter();
		// Reads the field directly, so the copy gets the same translation string, null included.
		mTranslation = query.mTranslation;
	}
	/**
	 * Creates a new query with all relevant informations
	 */
	public Query (int pID, String pQueryName, int pColor, int pPriority, int pPrioritySource, boolean pActive, int pViewIndex, boolean isDelimiter, String translation )
	{
		mName = pQueryName;
		mPriority = pPriority;
		mPrioritySource = pPrioritySource;
		mID = pID;
		mColor = pColor;
		// Color(int) uses only the low 24 bits, so the packed value maps to red, green and blue
		// bytes.
		mQueryColor = new Color(mColor);
		mActive = pActive;
		mIndex = pViewIndex;
		mIsDelimiter = isDelimiter;
		mTranslation = translation;
	}
	
	/*-------------------------------------------------[ Name ]---------------------------------------------------*/
	public String GetName()
	{
		return mName;
	}
	
/*-------------------------------------------------[ TranslatedName ]---------------------------------------------------*/
	public String GetNameWithTranslation()
	{
		// Appends the translation in parentheses only when it is non-empty: name "shoes" with
		// translation "Schuhe" gives "shoes (Schuhe)", while a null or "" translation gives just
		// "shoes".
		return mName + (mTranslation != null && mTranslation.length() > 0 ? " (" + mTranslation + ")" : "");
	}
	
	/*-------------------------------------------------[ Name ]---------------------------------------------------*/
	public void SetName(String pName)
	{
		mName = pName;;
	}
	
/*-------------------------------------------------[ Priority ]---------------------------------------------------*/
	public void SetPriority(int pPriority)
	{
		//validation
		if(pPriority < 0)
			pPriority = 0;
		// Negative input has already been clamped, so the stored priority is never below 0 when it
		// is set through this method.
		mPriority = pPriority;
	}
	
	/*-------------------------------------------------[ Index ]---------------------------------------------------*/
	public void SetIndex(int pIndex)
	{
		mIndex = pIndex;
	}
/*-------------------------------------------------[ Color ]---------------------------------------------------*/
	public void SetColor(int pRed,int pGreen,int pBlue)
	{
		// Packs the components as 0xRRGGBB: (255, 128, 0) gives 255*65536 + 128*256 + 0 =
		// 16744448.
		mColor = pRed*256*256 +pGreen *256+ pBlue;
		try
		{
			mQueryColor = new java.awt.Color(mColor);
		}
		catch (IllegalArgumentException e)
		{
			mQueryColor = new java.awt.Color(0,0,0);
		}
		
	}
	/*-------------------------------------------------[ Priority ]---------------------------------------------------*/
	public int GetPriority()
	{
		return mPriority;
	}
	public int GetIndex()
	{
		return mIndex;
	}
	/*-------------------------------------------------[ Color ]---------------------------------------------------*/
	public java.awt.Color GetColor()
	{
		return mQueryColor;
	}
	
	/*-------------------------------------------------[ Color ]---------------------------------------------------*/
	public int GetQueryColor()
	{
		return mColor;
	}
	
	/*-------------------------------------------------[ Color ]---------------------------------------------------*/
	public void SetQueryColor(int pColor)
	{
		mColor = pColor ;
		// Keeps the AWT color in step with the new packed value, as SetColor does.
		mQueryColor = new java.awt.Color(mColor);
	}
	public String toString()
	{
		return GetName();
	}
	/*-------------------------------------------------[ Source ]---------------------------------------------------*/
	public void SetPrioritySource(int pSource)
	{
		// The constructors bypass this check and store the source value as given.
		switch(pSource)
		{
			case kCustomSource:
			case kOvertureSource:
			case kWordTrackerSource:
			case kGoogleSource:
				mPrioritySource = pSource;
				break;
			default:
				mPrioritySource = kCustomSource;
		}
	}
	public int GetPrioritySource()
	{
		return mPrioritySource;
	}
	/*-------------------------------------------------[ ID ]---------------------------------------------------*/
	public void SetID(int pID)
	{
		mID = pID;
	}
	public int GetID()
	{
		return mID;
	}
	public boolean GetActive()
	{
		return mActive;
	}
	/*-------------------------------------------------[ Active ]---------------------------------------------------*/
	public void SetActive(boolean pActive)
	{
		mActive = pActive;
	}
	
	/*-------------------------------------------------[ EqualsIgnoreId ]---------------------------------------------------*/
	public boolean equalsIgnoreId(Object pObj)
	{
		// Compares every stored field except mID, so equals can reuse it and then add the ID
		// check.
		if (this == pObj)
	    {
	      return true;
	    }
	    // Requires the exact same runtime class, so a subclass instance never matches.
	    if ( (pObj == null) || (pObj.getClass() != this.getClass()) )
	    {
	      return false;
	    }
	    //object must be Query at this point
	    Query queryObj = (Query) pObj;
	    // The name and the translation are compared null-safely: both null counts as a match, and
	    // exactly one null counts as a mismatch.
	    return  mQueryColor.equals(queryObj.GetColor()) &&
	    		(mName == null && queryObj.GetName() == null ? true : (mName != null && queryObj.GetName() != null && mName.equals(queryObj.GetName()))) &&  
	    		mPriority == queryObj.GetPriority() &&  
		        mPrioritySource == queryObj.GetPrioritySource() &&  
		        mActive == queryObj.GetActive() &&
		        mIndex == queryObj.GetIndex() &&
		        mIsDelimiter == queryObj.IsDelimiter() &&
		        ((mTranslation == null && queryObj.GetTranslation() != null) ? false : 
		        (mTranslation != null && queryObj.GetTranslation() == null) ? false : 
			    (mTranslation == null && queryObj.GetTranslation() != null) ||
			    (mTranslation != null && queryObj.GetTranslation() == null) ? false : 
			    (mTranslation != null && queryObj.GetTranslation() != null) ? mTranslation.equals(queryObj.GetTranslation()) : true);  
	}
	
	public boolean equals(Object pObj) 
	{
	    if (this == pObj)
	    {
	      return true;
	    }
	    if ( (pObj == null) || (pObj.getClass() != this.getClass()) )
	    {
	      return false;
	    }
	    //object must be Query at this point
	    Query queryObj = (Query) pObj;
	    // Two queries are equal only when their IDs match and every other field matches as well.
	    return mID == queryObj.GetID() && equalsIgnoreId(pObj); 
  	}
	/*-------------------------------------------------[ HashCode ]---------------------------------------------------*/
	public int hashCode()
	{
		
		// Each step computes hash = 32*hash + field, since the running value is added back in. The
		// first step gives 7 + 31*7 + mID = 224 + mID. Active, index, delimiter and translation
		// are left out, which keeps the hash consistent with equals.
		int hash = 7;
	    hash += 31 * hash + (mID);
	    hash += 31 * hash + mPriority;
	    hash += 31 * hash + mPrioritySource;
	    hash += 31 * hash + mQueryColor.hashCode();
	    hash += 31 * hash + (null == mName ? 0 : mName.hashCode());
	    return hash;
		
	}
	/*-------------------------------------------------[ getInstanceClass ]---------------------------------------------------*/
	public static Class GetInstancesClass(){
		if (mInstance == null) {
			// Uses the single-String name constructor, not the pipe-parsing one, just to obtain
			// the runtime class, which is then cached.
			mInstance = new Query("").getClass();
		}
		return mInstance;
	}
	/*-------------------------------------------------[ translation ]---------------------------------------------------*/
	public void SetTranslation(String translation) {
		mTranslation = translation;
	}
	public String GetTranslation() {
		return mTranslation;
	}
	
	/*-------------------------------------------------[ Delimiter ]---------------------------------------------------*/
	public void SetDelimiter(boolean isDelimiter) {
		mIsDelimiter = isDelimiter;
	}
	public boolean IsDelimiter() {
		return mIsDelimiter;
	}

}
