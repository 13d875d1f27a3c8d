package com.evdevel.awebrank.db;

import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds all the information for the domain.
 */   
public class DomainValue implements Serializable {
	
	public static final long serialVersionUID = 1111111L;

	/** domain id */
	private int mId;
	
	/** domain */
	private String mDomain;
	
	/** domain's opaque color */
	private Color mColor;
	
	/**
	 * Kept only for its getter and setter; CreateDefaultPage passes it to the new default page.
	 */
	private boolean mStopIfFound;
	
	/**
	 * -1 means no position in the list, but every constructor overwrites it with the index it is
	 * given.
	 */
	private int mIndexOrder = -1;
	
	/** pages associated with this domain - 
	 * ArrayList<com.evdevel.awebrank.db.DomainPage>
	 */
	private ArrayList mPages;	

	/** aliases of the domain  */
	private ArrayList mAliases;

	/**
	 * Dropdown for aliases - show domain instead of alias 
	 */
	private boolean mForAliasShowDomain;

	/** Alexa PageRank value */
	private PageRank mAlexaPageRank;
	
	/** Google PageRank value */
	private PageRank mGooglePageRank;
	
	/** the default PageRank */
	public static final int kDefaultRank = -2;
	
	/** set to true if the PageRank changed */
	private boolean mPageRankChanged;
	
	/* used in hashCode() */
	private int mHashCode = -1;
	
	/**
	 * Creates a new "DomainValue" with all it's data
	 * @param id Id of the domain
	 * @param domain Name of the domain
	 * @param color Color of the domain
	 * @param alexaRank Present rank at alexa 
	 * @param googleRank Present rank at google
	 * @param googlePrevRank Previous rank at google
	 * @param googlePrevRankDate The previous date used when calculating the 
	 * 							google rank 
	 * @param alexaPrevRank Prevoius rank at alexa
	 * @param alexaPrevRankDate The previous date used when calculating the 
	 * 							alexa rank
	 */
	public DomainValue(int id, String domain, Color color, int index,
			int alexaRank, int googleRank, int googlePrevRank,
			int googlePrevRankDate, int alexaPrevRank, int alexaPrevRankDate,
			boolean forAliasShowDomain)
	{
		mId = id;
		mDomain = domain;
		mColor = color;
		mIndexOrder = index;
		
		mAlexaPageRank = new PageRank(alexaRank, alexaPrevRank,
				alexaPrevRankDate, false);
		mGooglePageRank = new PageRank(googleRank,
				googlePrevRank,googlePrevRankDate, true);
		
		mForAliasShowDomain = forAliasShowDomain;
	}
	
	public DomainValue(String domain)
	{
		// Black colour, index 0, no alias flag, and -1 for the id and all six rank and date
		// values.
		this(-1, domain, Color.BLACK, 0, -1, -1, -1, -1, -1, -1, false);
	}
	
	/**
	 * Copy constructor
	 * @param other
	 */
	public DomainValue(DomainValue other)
	{
		this(other.mId, 
			other.mDomain, 
			other.mColor, 
			other.mIndexOrder, 
			other.mAlexaPageRank.GetPageRank(),
			other.mGooglePageRank.GetPageRank(), 
			other.mGooglePageRank.GetPrevPageRank(),
			other.mGooglePageRank.GetPrevPageRankDate(),
			other.mAlexaPageRank.GetPrevPageRank(),
			other.mAlexaPageRank.GetPrevPageRankDate(),
			other.mForAliasShowDomain);
		
		// Pages are cloned one by one, so editing a page in the copy leaves the source untouched.
		if (other.GetPages() != null)
		{
			mPages = new ArrayList();
			Iterator pageIt = other.GetPages().iterator();
			while (pageIt.hasNext())
			{
				DomainPage dp = (DomainPage)pageIt.next();
				mPages.add(dp.Clone());
			}
		}
		
		// Aliases are copied into a new list but the alias objects themselves are shared.
		if (other.GetAliases() != null)
		{
			mAliases = new ArrayList();
			mAliases.addAll(other.GetAliases());
		}
		
	}
	
	/**
	 * Creates a new "DomainValue" with all it's data
	 * @param id Id of the domain
	 * @param domain Name of the domain
	 * @param color Color of the domain(in RGBA format 
	 * @param alexaRank Present rank at alexa 
	 * @param googleRank Present rank at google
	 * @param googlePrevRank Previous rank at google
	 * @param googlePrevRankDate The previous date used when calculating the 
	 * 							google rank 
	 * @param alexaPrevRank Prevoius rank at alexa
	 * @param alexaPrevRankDate The previous date used when calculating the 
	 * 							alexa rank
	 */
	public DomainValue(int id, String domain, int rgbColor, int index,
			int alexaRank, int googleRank, int googlePrevRank,
			int googlePrevRankDate, int alexaPrevRank, int alexaPrevRankDate,
			boolean forAliasShowDomain)
	{
		// The false flag builds the colour from RGB alone, so alpha bits in rgbColor are dropped
		// and the colour is opaque.
		this(id, domain, new Color(rgbColor, false), index, alexaRank, googleRank,
				googlePrevRank, googlePrevRankDate, alexaPrevRank,
				alexaPrevRankDate, forAliasShowDomain);
	}
	
	public DomainValue(int id, String domain, int rgbColor, int index)
	{
		this(id, domain, new Color(rgbColor, false), index, -1, -1, -1, -1, -1, -1, false);
	}


	/**
	 * The boolean parameter is not read.
	 */
	public DomainValue(String domain, int colorValue, boolean ignored, int index)
	{
		this(-1, domain, new Color(colorValue, false), index, -1, -1, -1, -1, -1, -1, false);
	}
	/**
	 * Sets the ID of the domain
	 * @param id Domain ID
	 */
	public void SetId(int id)
	{
		mId = id;
	}
	
	/**
	 * @return Domain ID
	 */
	public int GetId()
	{
		return mId;
	}
	
	/**
	 * Returns the index of the domain in the list
	 * @return the index of the domain in the list
	 */
	public int GetIndex()
	{
		return mIndexOrder;
	}

	/**
	 * @return the Alexa PageRank for this domain
	 */
	public PageRank GetAlexaPageRank()
	{
		return mAlexaPageRank;
	}
		
	/**
	 * @return the Google PageRank for this domain
	 */
	public PageRank GetGooglePageRank()
	{
		return mGooglePageRank;
	}

	/**
	 * @return Alexa Rank
	 */
	public int GetAlexaRank()
	{
		return mAlexaPageRank.GetPageRank();
	}
	


	/**
	 * @param alexaRank Sets the alexa rank of the domain
	 */
	public void SetAlexaRank(int alexaRank)
	{
		mAlexaPageRank.SetPageRank(alexaRank);
	}
	
	/**
	 * @return Google Rank
	 */
	public int GetGoogleRank()
	{
		return mGooglePageRank.GetPageRank();
	}

	/**
	 * @param googleRank Sets the google rank of the domain
	 */
	public void SetGoogleRank(int googleRank)
	{
		mGooglePageRank.SetPageRank(googleRank);
	}

	/**
	 * @return Previous Google rank
	 */
	public int GetGooglePrevRank()
	{
		return mGooglePageRank.GetPrevPageRank();
	}


	/**
	 * @param googlePrevRank Sets the previous google rank of the domain
	 */
	public void SetGooglePrevRank(int googlePrevRank)
	{
		mGooglePageRank.SetPrevPageRank(googlePrevRank);
	}

	/**
	 * @return Previous Google Rank Date
	 */
	public int GetGoogleRankPrevDate()
	{
		return mGooglePageRank.GetPrevPageRankDate();
	}

	/**
	 * @param googlePrevRankDate Sets the previous google rank date of the domain
	 */
	public void SetGoogleRankPrevDate(int googlePrevRankDate)
	{
		mGooglePageRank.SetPrevPageRankDate(googlePrevRankDate);
	}

	/**
	 * @return Previous Alexa Rank
	 */
	public int GetAlexaPrevRank()
	{
		return mAlexaPageRank.GetPrevPageRank();
	}
	
	/**
	 * @param alexaPrevRank Sets the previous alexa rank of the domain
	 */
	public void SetAlexaPrevRank(int alexaPrevRank)
	{
		mAlexaPageRank.SetPrevPageRank(alexaPrevRank);
	}
	
	/**
	 * @return Previous Alexa Rank Date
	 */
	public int GetAlexaRankPrevDate()
	{
		return mAlexaPageRank.GetPrevPageRankDate();
	}
	
	/**
	 * @param alexaPrevRankDate Sets the previous alexa rank date of the domain
	 */
	public void SetAlexaRankPrevDate(int alexaPrevRankDate)
	{
		mAlexaPageRank.SetPrevPageRankDate(alexaPrevRankDate);
	}
	
	/**
	 * @param changed The mPageRankChanged flag to set.
	 */
	public void SetPageRankChanged(boolean changed)
	{
		mPageRankChanged = changed;
	}
	
	/**
	 * @return Returns the mPageRankChanged.
	 */
	public boolean GetPageRankChanged()
	{
		return mPageRankChanged;
	}


	/**
	 * Deep copy of the page list through the copy constructor; flags set after construction are
	 * not carried over.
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
	 * @param alias
	 * @return true if the alias was added to than list, false if
	 * the alias param was null or the alias was already registered
	 */
	public boolean AddAlias(String alias)
	{
		if (alias == null)
			return false;
		
		if (mAliases == null)
		{
			mAliases = new ArrayList();
		}
		
		// Duplicates are matched with equals, so an alias differing only in case is added as new.
		if (mAliases.indexOf(alias) != -1)
			return false;
				
		mAliases.add(alias);
		return true;
	}
	
	/**
	 * @param page
	 * @return true <code>page</code> is found, false otherwise
	 */
	public boolean ContainsPage(DomainPage  page)
	{
		if (page == null)
			return false;
		
		// A domain that has never had pages behaves like one with an empty list.
		if (mPages == null)
		{
			return false;
		}
		
		String domainPage = page.GetPage();
	
		boolean pageFound = false;
		Iterator iterator = mPages.iterator();
		while (iterator.hasNext() && (!pageFound))
		{
			String pageName = ((DomainPage)iterator.next()).GetPage();
			// Pages match by their page string alone, not by identity or any other field.
			if (pageName.equals(domainPage))
				pageFound = true;
		}
		return pageFound;
	}
	
	/**
	 * @param page
	 * @return true if the page was added to the list, false if 
	 * <code>page</code> is null or if the page is already in the list
	 */
	public boolean AddPage(DomainPage page)
	{
		if (page == null)
			return false;
		
		if (mPages == null)
		{
			mPages = new ArrayList();
		}
		
		String domainPage = page.GetPage();
	
		boolean pageFound = false;
		Iterator iterator = mPages.iterator();
		while (iterator.hasNext())
		{
			String pageName = ((DomainPage)iterator.next()).GetPage();
			// domainPage is the receiver, so a page whose GetPage() is null makes this throw
			// rather than return false.
			if (domainPage.equals(pageName))
			{
				pageFound = true;
				break;
			}
		}
		
		if (pageFound)
			return false;
				
		mPages.add(page);
		return true;
	}
	
	/**
	 * @return the color for the domain
	 */
	public Color GetColor()
	{
		return mColor;
	}

	/**
	 * @return the mForAliasShowDomain
	 */
	public boolean GetForAliasShowDomain()
	{
		return mForAliasShowDomain;
	}

	/**
	 * @param forAliasShowDomain the mForAliasShowDomain flag to set
	 */
	public void SetForAliasShowDomain(boolean forAliasShowDomain)
	{
		this.mForAliasShowDomain = forAliasShowDomain;
	}

	/**
	 * @return the mStopIfFound
	 */
	public boolean GetStopIfFound()
	{
		return mStopIfFound;
	}

	/**
	 * @param stopIfFound the mStopIfFound to set
	 */
	public void SetStopIfFound(boolean stopIfFound)
	{
		this.mStopIfFound = stopIfFound;
	}

	/**
	 * @param color the color to set
	 */
	public void SetColor(Color color)
	{
		// Null is ignored so mColor keeps its current value.
		if (color != null)
			mColor = color;
	}

	/**
	 * @return Name of the domain
	 */
	public String GetDomain()
	{
		return mDomain;
	}

   @Override
   public boolean equals(Object obj)
   {
		if (!(obj instanceof DomainValue))
			return false;
		
		if (this == obj)
			return true;

		// Well, the domain field is unique ... and it is the only one that 
		// matters
		DomainValue other = (DomainValue)obj;
		// Equality rests only on the domain name; two values with equal names but different ids,
		// colours or pages are equal.
		return mDomain != null && mDomain.equals(other.mDomain)
			|| mDomain == null && other.mDomain == null;		
		
	   
   }

   /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() 
  {
	  // The hash is cached at first call and mDomain has no setter, so it stays valid; -1 marks
	  // "not yet computed".
	  if (mHashCode != -1)
		  return mHashCode;
	  
	  int result = 7;
	  result = 31 * result + (null == mDomain ? 0 : mDomain.hashCode());
	  mHashCode = result;
	  return result;
  }

  /**
   * Returns the domain as string.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() 
  {
		return mDomain;
  }

  /**
    * @return the RGB color value
    */
   public int GetRGBColor()
   {
   		// Falls back to black when no colour is set.
   		int rgbColor = Color.BLACK.getRGB();
   		if (mColor != null)
   			rgbColor = mColor.getRGB();
   		return rgbColor;
   }
   
	/**
	 * The existing list object is reused and cleared, so callers holding the GetPages() result see
	 * the change; null leaves it empty.
	 */
	public void SetPages(AbstractList pages)
	{
		if (mPages == null)
		  mPages = new ArrayList();
		else
			mPages.clear();
		
		if (pages == null)
			return;
		
		mPages.addAll(pages);
	}
	
	/**
	 * @return list of pages associated with the domain
	 */
	public ArrayList GetPages()
	{
		// The live internal list, which may be null if no pages were ever set.
		return mPages;
	}
		
	public void SetAliases(Collection aliases)
	{
		if (mAliases == null)
		  mAliases = new ArrayList();
		else
			mAliases.clear();
				
		if (aliases == null)
			return;
		
		mAliases.addAll(aliases);
	}
	
	/**
	 * Merges rather than replaces, skipping aliases already present by equals.
	 */
	public void AddAliases(AbstractList aliases)
	{
		if (mAliases == null)
			mAliases = new ArrayList();
		
		if (aliases == null)
			return;
				
		Iterator aliasesIt = aliases.iterator();
		while (aliasesIt.hasNext())
		{
			Object alias = aliasesIt.next();
			if (!mAliases.contains(alias))
				mAliases.add(alias);
		}
	}
	/**
	 * @return list of aliases of the domain
	 */
	public ArrayList GetAliases()
	{
		return mAliases;
	}
	
	/**
	 * Creates the default alias of the domain
	 */
	public void CreateDefaultAlias()
	{
		if (mAliases == null)
			mAliases  = new ArrayList();

		// The default alias is added at most once.
		String alias = UrlUtils.toDefaultAlias(mDomain);
		if (!mAliases.contains(alias))
			mAliases.add(alias);
	}
	
	/**
	 * Creates the default page of the domain and clears the page list
	 */
	public void CreateDefaultPage()
	{
		// The page string is empty and the page carries the current stop flag and id; the page
		// list is emptied first.
		DomainPage defPage = new DomainPage("", mStopIfFound, mId);
		if (mPages == null)
			mPages = new ArrayList();
		else
			mPages.clear();
	
		// Only the page gets a link back to this domain; it is not added to mPages here.
		defPage.SetDomain(this);
	}
}
