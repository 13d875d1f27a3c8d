/*
 * Holds one domain: its name in lower case, its display colour and order, and three rank objects
 * (Google, Alexa, Moz). Each rank object carries a current value, a previous value, the date of
 * the previous value and an updated flag. It also holds optional lists of DomainPage objects and
 * alias strings. Equality and hashing use only the name, so values that differ only in ID or ranks
 * compare equal. The copy constructor, which Clone uses, clones each page but copies the alias
 * strings shallowly. Both lists stay null until something adds to them, so their getters can
 * return null.
 */
package com.evdevel.awebrank.db;

import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DomainValue implements Serializable
{
	public static final long serialVersionUID = 1111111L;
	private int mId;
	private String mDomain;
	private Color mColor;
	private boolean mStopIfFound;
	private int mIndexOrder = -1; // the order number, for display purposes
	private int mAllPagesID = -1; //the id of the "all pages" item
	/**
	 * Null until AddPage, SetPages, CreateDefaultPage or the copy constructor creates it. GetPages
	 * returns this live list, so callers share it.
	 */
	private ArrayList mPages;
	/**
	 * Null until an alias setter or adder, or the copy constructor, creates it. GetAliases returns
	 * the live list.
	 */
	private ArrayList mAliases;
	private boolean mForAliasShowDomain;
	private AlexaRank mAlexaPageRank;
	private GoogleRank mGooglePageRank;
	private MozRank mMozPageRank;
	
	public final static int kDefaultRank = -2;
	
	private boolean mPageRankChanged;
	
	/**
	 * Cache for hashCode, where -1 means not yet computed. The cache stays valid because mDomain
	 * is assigned only in the constructor.
	 */
	private int mHashCode = -1;

	/**
	 * Builds fresh rank objects from the given numbers. The pages, aliases, stop-if-found flag and
	 * rank-changed flag are left at their defaults.
	 */
	public DomainValue(int id, String domain, Color color, int indexOrder, int alexaPageRank, int googlePageRank, float mozPageRank, int prevGooglePageRank, int prevGooglePageRankDate, int prevAlexaPageRank, int prevAlexaPageRankDate, float prevMozPageRank, int prevMozPageRankDate,
							 boolean forAliasShowDomain, boolean googlePageRankUpdated, boolean alexaPageRankUpdated, boolean mozRankUpdated)
	{
		mId = id;
		// Lower-casing makes equals and hashCode ignore the case of the input, so "Example.COM"
		// and "example.com" are equal.
		mDomain = (domain != null) ? domain.toLowerCase() : null; // convert domain to lowercase
		mColor = color;
		mIndexOrder = indexOrder;
		mGooglePageRank = new GoogleRank(googlePageRank, prevGooglePageRank, prevGooglePageRankDate, googlePageRankUpdated);
		mAlexaPageRank = new AlexaRank(alexaPageRank, prevAlexaPageRank, prevAlexaPageRankDate, alexaPageRankUpdated);
		mMozPageRank = new MozRank(mozPageRank, prevMozPageRank, prevMozPageRankDate, mozRankUpdated);
		mForAliasShowDomain = forAliasShowDomain;
	}
	
	public DomainValue(DomainValue value)
	{
		// The ranks pass through the main constructor, so the copy gets new rank objects instead
		// of sharing the source's.
		this(value.mId, value.mDomain, value.mColor, value.mIndexOrder, value.mAlexaPageRank.GetPageRank(), value.mGooglePageRank.GetPageRank(), value.mMozPageRank.GetPageRank(), 
			 value.mGooglePageRank.GetPrevPageRank(), value.mGooglePageRank.GetPrevPageRankDate(), value.mAlexaPageRank.GetPrevPageRank(),
			 value.mAlexaPageRank.GetPrevPageRankDate(), value.mMozPageRank.GetPrevPageRank(), value.mMozPageRank.GetPrevPageRankDate(), 
			 value.mForAliasShowDomain, value.mGooglePageRank.GetPageRankUpdated(), value.mAlexaPageRank.GetPageRankUpdated(), value.mMozPageRank.GetPageRankUpdated());
		
		// cloning:
		if(value.GetPages() != null)
		{
			mPages = new ArrayList();
			Iterator it = value.GetPages().iterator();
			while( it.hasNext() )
			{
				DomainPage sourcePage = (DomainPage)it.next();
				mPages.add(sourcePage.Clone());
				// The all-pages ID is taken from the flagged source page. If more than one page is
				// flagged, the last one wins.
				if( sourcePage.IsAllPages() ) {
					mAllPagesID = sourcePage.GetId();
				}
			}
		}
		
		if(value.GetAliases() != null)
		{
			mAliases = new ArrayList();
			mAliases.addAll(value.GetAliases()); // shallow clone of aliases, contain strings
		}
	}

	public int GetAllPagesID() {
		return mAllPagesID;
	}

	public DomainValue(int id, String domain, int rgbColor, int indexOrder, int alexaPageRank, int googlePageRank, float mozPageRank, int prevGooglePageRank, int prevGooglePageRankDate, int prevAlexaPageRank, int prevAlexaPageRankDate, float prevMozPageRank, int prevMozPageRankDate,
					   boolean forAliasShowDomain, boolean googlePageRankUpdated, boolean alexaPageRankUpdated, boolean mozRankUpdated)
	{
		// new Color(rgb, false) ignores the top eight bits, so the colour is always opaque.
		this(id, domain, new Color(rgbColor, false), indexOrder, alexaPageRank, googlePageRank, mozPageRank, prevGooglePageRank, prevGooglePageRankDate, prevAlexaPageRank, prevAlexaPageRankDate, prevMozPageRank, prevMozPageRankDate, forAliasShowDomain, googlePageRankUpdated, alexaPageRankUpdated, mozRankUpdated);
	}

	public DomainValue(int id, String domain, int rgbColor, int indexOrder)
	{
		// Every rank, previous rank and date is set to -1, and every flag to false.
		this(id, domain, new Color(rgbColor, false), indexOrder, -1, -1, -1.0F, -1, -1, -1, -1, -1.0F, -1, false, false, false, false);
	}
	
	public DomainValue(String domain, int rgbColor, boolean forAliasShowDomain, int indexOrder)
	{
		this(-1, domain, new Color(rgbColor, false), indexOrder, -1, -1, -1.0F, -1, -1, -1, -1, -1.0F, -1, forAliasShowDomain, false, false, false); // set the page rank props to default values
	}
	
	public DomainValue(String domain)
	{
		this(-1, domain, Color.BLACK, 0, -1, -1, -1.0F, -1, -1, -1, -1, -1.0F, -1, false, false, false, false); // set the page rank props to default values; index 0
	}

	public void SetId(int id)
	{
		mId = id;
	}
	
	public int GetId()
	{
		return mId;
	}

	
	public int GetIndex()
	{
		return mIndexOrder;
	}
	
	public GoogleRank GetGooglePageRank() {
		return mGooglePageRank;
	}
	
	public int GetGoogleRank() {
		return mGooglePageRank.GetPageRank();
	}

	public void SetGoogleRank(int aPageRank)  {
		this.mGooglePageRank.SetPageRank(aPageRank);
	}

	public int GetGooglePrevRank() {
		return mGooglePageRank.GetPrevPageRank();
	}

	public void SetGooglePrevRank(int aPrevPageRank) {
		mGooglePageRank.SetPrevPageRank(aPrevPageRank);
	}

	public int GetGoogleRankPrevDate() {
		return mGooglePageRank.GetPrevPageRankDate();
	}

	public void SetGoogleRankPrevDate(int aPrevPageRankDate) {
		this.mGooglePageRank.SetPrevPageRankDate(aPrevPageRankDate);
	}
	
	/**
	 * Returns the Google updated flag, the same value as GetGoogleRankUpdated.
	 */
	public boolean GetPageRankUpdated() {
		return mGooglePageRank.GetPageRankUpdated();
	}

	public boolean GetGoogleRankUpdated() {
		return mGooglePageRank.GetPageRankUpdated();
	}
	
	public void SetGoogleRankUpdated(boolean aPageRankUpdated) {
		mGooglePageRank.SetPageRankUpdated(aPageRankUpdated);
	}	

	public AlexaRank GetAlexaPageRank() {
		return mAlexaPageRank;
	}

	public int GetAlexaRank() {
		return mAlexaPageRank.GetPageRank();
	}

	public void SetAlexaRank(int aPageRank)  {
		this.mAlexaPageRank.SetPageRank(aPageRank);
	}

	public int GetAlexaPrevRank() {
		return mAlexaPageRank.GetPrevPageRank();
	}

	public void SetAlexaPrevRank(int aPrevPageRank) {
		mAlexaPageRank.SetPrevPageRank(aPrevPageRank);
	}
	
	public int GetAlexaRankPrevDate() {
		return mAlexaPageRank.GetPrevPageRankDate();
	}

	public void SetAlexaRankPrevDate(int aPrevPageRankDate) {
		this.mAlexaPageRank.SetPrevPageRankDate(aPrevPageRankDate);
	}
	
	public boolean GetAlexaRankUpdated() {
		return mAlexaPageRank.GetPageRankUpdated();
	}
	
	public void SetAlexaRankUpdated(boolean aPageRankUpdated) {
		mAlexaPageRank.SetPageRankUpdated(aPageRankUpdated);
	}	

	public MozRank GetMozPageRank() {
		return mMozPageRank;
	}

	public float GetMozRank() {
		return mMozPageRank.GetPageRank();
	}

	public void SetMozRank(float aPageRank)  {
		this.mMozPageRank.SetPageRank(aPageRank);
	}

	public float GetMozPrevRank() {
		return mMozPageRank.GetPrevPageRank();
	}

	public void SetMozPrevRank(float aPrevPageRank) {
		mMozPageRank.SetPrevPageRank(aPrevPageRank);
	}

	public int GetMozRankPrevDate() {
		return mMozPageRank.GetPrevPageRankDate();
	}

	public void SetMozRankPrevDate(int aPrevPageRankDate) {
		this.mMozPageRank.SetPrevPageRankDate(aPrevPageRankDate);
	}
	
	public boolean GetMozRankUpdated() {
		return mMozPageRank.GetPageRankUpdated();
	}

	public void SetMozRankUpdated(boolean aPageRankUpdated) {
		mMozPageRank.SetPageRankUpdated(aPageRankUpdated);
	}	
	
	public void SetPageRankChanged(boolean changed)
	{
		mPageRankChanged = changed;
	}

	public boolean GetPageRankChanged()
	{
		return mPageRankChanged;
	}
	
	/**
	 * Clone delegates to the copy constructor.
	 */
	public DomainValue Clone()
	{
		return new DomainValue(this);
	}

	public void SetIndex(int index)
	{
		mIndexOrder = index;
	}

	/**
	 * Returns true only when the alias is new. A null alias is rejected without creating the list,
	 * and duplicates are found with String.equals.
	 */
	public boolean AddAlias( String alias )
	{
		if( alias == null ) {
			return false;
		}

		if( mAliases == null ) {
			mAliases = new ArrayList();
		}
		if( mAliases.indexOf( alias ) == -1 ) {
			mAliases.add( alias );
			return true;
		}
		return false;
	}
	
	/**
	 * Two pages count as the same when their page text is equal by equals. The scan stops at the
	 * first match.
	 */
	public boolean ContainsPage( DomainPage page ) {
		if( page == null ) {
			return false;
		}
		if( mPages == null ) {
			return false;
		}
		
		String pageComp = page.GetPage();
		
		boolean retVal = false;
		
		Iterator i = mPages.iterator();
		while( i.hasNext() && (retVal == false) ) {
			DomainPage pg = (DomainPage)i.next();
			if( pg.GetPage().equals(pageComp) ) {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns true only if the page was added. A page whose text matches an existing entry is
	 * rejected.
	 */
	public boolean AddPage( DomainPage page )
	{
		if( page == null ) {
			return false;
		}
		if( mPages == null ) {
			mPages = new ArrayList();
		}
		
		// The all-pages ID is recorded before the duplicate check runs, so a rejected all-pages
		// duplicate still updates mAllPagesID.
		if( page.IsAllPages() ) {
			mAllPagesID = page.GetId();
		}
		
		String pageComp = page.GetPage();
		
		Iterator i = mPages.iterator();
		while( i.hasNext() ) {
			DomainPage pg = (DomainPage)i.next();
			if( pageComp.equals(pg.GetPage()) ) {
				//found a similar page, return false (no page added)
				return false;
			}
		}
		
		mPages.add( page );
		return true;
	}

	public java.awt.Color GetColor() 
    {
		return mColor;
	}
	
	public boolean GetForAliasShowDomain()
	{
		return mForAliasShowDomain;
	}
	
	public void SetForAliasShowDomain( boolean forAliasShowDomain )
	{
		mForAliasShowDomain = forAliasShowDomain;
	}
	
	public boolean GetStopIfFound()
	{
		return mStopIfFound;
	}
	
	public void SetStopIfFound(boolean stopIfFound)
	{
		mStopIfFound = stopIfFound;
	}
	
	/**
	 * A null colour is ignored and the previous colour is kept.
	 */
	public void SetColor(Color color)
	{
		if( color != null )
		{
			mColor = color;
		}
	}
	
	public String GetDomain()
	{
		return mDomain;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if( (other == null) || !(other instanceof DomainValue) ) {
			return false;
		}
		
		if( this == other )
		{
			return true;
		}
		
		DomainValue otherDomain = (DomainValue)other;
		
		// && binds tighter than ||, so two values are equal when both names are non-null and
		// equal, or when both are null.
		boolean isEqual = 	(mDomain != null) && 
			 				(mDomain.equals(otherDomain.mDomain)) ||
			 				(mDomain == null) && (otherDomain.mDomain == null);
		
		return isEqual;
	}
	
	@Override
	public int hashCode()
	{
		if( mHashCode != -1 ) {
			return mHashCode;
		}
		// The hash is 7*31 plus the name's hash. A null name gives 217, which matches equals
		// treating two null names as equal.
		int result = 7;
		result = 31 * result + ((null == mDomain) ? 0 : mDomain.hashCode());
		mHashCode = result;
		return result;
	}
	
	@Override
	public String toString()
	{
		return mDomain;
	}
	
	/**
	 * Returns black's RGB value when no colour is set.
	 */
	public int GetRGBColor()
	{ 
		int rgb = Color.BLACK.getRGB();
		if( mColor != null )
		{
			rgb = mColor.getRGB();
		}
		return rgb;
	}
	
	/**
	 * Replaces the contents in place, so references already taken from GetPages see the new pages.
	 * mAllPagesID is not recomputed here.
	 */
	public void SetPages(AbstractList pages) {
		
		if( mPages == null )
		{
			mPages = new ArrayList();
		}
		else
		{
			mPages.clear();
		}
		
		if(pages != null)
		{
			mPages.addAll(pages);
		}
	}
	
	public ArrayList GetPages()
	{
		return mPages;
	}

	/**
	 * Replaces the alias contents in place and keeps the same list object.
	 */
	public void SetAliases(Collection aliases) {
		
		if( mAliases == null )
		{
			mAliases = new ArrayList();
		}
		else
		{
			mAliases.clear();
		}
		
		if( aliases != null )
		{
			mAliases.addAll(aliases);
		}
	}
	
	/**
	 * Each element is cast to String. Because each check runs against the growing list, duplicates
	 * inside the argument are also added only once.
	 */
	public void AddAliases(AbstractList aliases)
	{
		if( mAliases == null )
		{
			mAliases = new ArrayList();
		}

		if( aliases != null ) {
			Iterator i = aliases.iterator();
			while(i.hasNext()) {
				String alias = (String)i.next();
				if( !mAliases.contains(alias) ) {
					mAliases.add(alias);
				}
			}
		}
	}
	
	public ArrayList GetAliases()
	{
		return mAliases;
	}
	
	/**
	 * Adds the alias that TextEscaper derives from the domain name, at most once.
	 */
	public void CreateDefaultAlias()
	{
		if( mAliases == null ) {
			mAliases = new ArrayList();
		}
		String alias = TextEscaper.getDomainAlias(mDomain);
		if( !mAliases.contains(alias) ) {
			mAliases.add(alias);
		}
	}
	
	/**
	 * The new page takes this domain's stop-if-found flag and its ID, so SetId should be called
	 * first; the name-only constructors leave the ID at -1. This method empties the page list, but
	 * it does not add the page itself. It only hands the page this domain through SetDomain.
	 */
	public void CreateDefaultPage()
	{
		DomainPage allPages = new DomainPage("", mStopIfFound, mId);
		if( mPages == null )
		{
			mPages = new ArrayList();
		}
		else
		{
			mPages.clear();
		}

		allPages.SetDomain(this);
	}
}
