package com.evdevel.awebrank.db;

import com.evdevel.awebrank.Application;
import com.evdevel.util.Messages;

import java.awt.Color;
import java.io.Serializable;

/**
 * DomainPages
 * This is the class used to hold a single domain page in the database. 
 */
public class DomainPage implements Serializable {
    public static final long serialVersionUID = 1111111; // serial version id
    
	// domain page id
	private int mId;

	// domain page
	private String mPage;

	// domain id pointed to by page
	private int mDomainId;

	// the domain pointed to by the page
	private DomainValue mDomain;

	// stop if page found flag
	private boolean mStopIfFound;

	// strings for use by all pages
	public static final String kAllPages =
		Messages.getString(Application.GetResourceBundle(), "all.pages");

	// string for use by index pages
	public static final String kIndexPages =
		Messages.getString(Application.GetResourceBundle(), "index.page");
    
    // cached URL values
    public String mToURL;   
    /**
     * The toURL, toDisplayURL and toURLWithoutProtocol results are cached here and built on first
     * use.
     */
    public String mTODisplayURL;
    public String mToURLWithoutProtocol;

    // flag if PageRank has changed
    private boolean mPageRankChanged;

	// page rank
    private PageRank mGooglePageRank;
	/**
	 * Default rank value for a page that has no rank.
	 */
	public final static int kDefaultRank = -2;

    // cached hash code
    private int mHashCode = -1;
    
	/**
	 *  Constructs a domain page.
	 *
	 * @param page String page value.
	 * @param stopIfFound boolean stop if page is found.
	 */
	public DomainPage(String page, boolean stopIfFound,
	                  int domainId) {
		// Ids, ranks and the previous rank date all default to -1.
		this(-1, page, stopIfFound, domainId, -1, -1, -1);
	}

    public DomainPage(int id, String page, boolean stopIfFound,
            int domainId) {
        this(id, page, stopIfFound, domainId, -1, -1, -1);
    }

	/**
	 * Constructs a domain page.
	 *
	 * @param id int domain page id.
	 * @param page String page value.
	 * @param stopIfFound boolean stop if page is found.
	 */
	public DomainPage(int id, String page, boolean stopIfFound,
	                  int domainId, int gPageRank, int gPrevPageRank, 
                      int gPrevRankDate) {
		mId = id;
		// The page is trimmed and then given a leading slash, so "a.html" becomes "/a.html"; an
		// empty or null page is kept as it is.
		if (page != null) page = page.trim();
		mPage = CheckForSlash(page);
		mStopIfFound = stopIfFound;
		mDomainId = domainId;
        mGooglePageRank = new PageRank(gPageRank, gPrevPageRank, gPrevRankDate, true);
	}

	/**
	 *  Constructs a domain page.
	 *
	 * @param page DomainPage object to clone.
	 */
	public DomainPage(DomainPage page) {
        this(page.mId, page.mPage, page.mStopIfFound, page.mDomainId,
                page.GetGoogleRank(), page.GetGooglePrevRank(), page.
                GetGoogleRankPrevDate());

        // The clone is linked to the same domain object, and SetDomain registers the clone with
        // that domain as well.
        SetDomain(page.GetDomain());
	}

	/**
	 *  Sets the domain.
	 *
	 * @param domain DomainValue new domain.
	 */
	public void SetDomain(DomainValue domain) {
        // The hash depends on the domain name, so it must be recomputed after the domain changes.
        mHashCode = -1;
        // The URL caches are built from the domain name, so they are cleared too.
        mToURL = null;
        mTODisplayURL = null;
        mToURLWithoutProtocol = null;
        
        // set the domain
		mDomain = domain;
		if (mDomain != null) {
			mDomainId = mDomain.GetId();
            // The domain takes a reference back to this page, so both objects point at each other.
            mDomain.AddPage( this );
        }
		else
			mDomainId = -1;
	}

	/**
	 *  Gets the domain.
	 *
	 * @return DomainValue domain.
	 */
	public DomainValue GetDomain() {
		return mDomain;
	}

	/**
	 *  Clones a domain page.
	 *
	 * @return cloned DomainPage.
	 */
	public DomainPage Clone() {
		return new DomainPage(this);
	}

	/**
	 *  Gets the page pageRank.
	 *
	 * @param getGoogle boolean flag of which page pageRank to retreive.
	 * @return PageRank of page.
	 */
	public PageRank GetPageRank(boolean getGoogle) {
        if (getGoogle) return GetGooglePageRank();
        else return GetAlexaPageRank();
	}

	/**
	 *  Gets the page Google pageRank.
	 *
	 * @return Google PageRank of page.
	 */
	public PageRank GetGooglePageRank() {
        // for domain pages (page = "", "/"), use the pagerank stored at
        // the domain level, rather than the one stored at the domain page level
        if ((mPage.length() == 0) || (mPage.equals("/")))
            if (mDomain != null) return mDomain.GetGooglePageRank();
            else return null;
        else
    		return mGooglePageRank;
	}

	/**
	 *  Gets the page Alexa pageRank.
	 *
	 * @return Alexa PageRank of page.
	 */
	public PageRank GetAlexaPageRank() {
        if (mDomain == null) return null;
        return mDomain.GetAlexaPageRank();
	}

	/**
	 *  Gets the page pageRank.
	 *
	 * @return int pageRank.
	 */
	public int GetGoogleRank() {
		return mGooglePageRank.GetPageRank();
	}

	/**
	 *  Sets the page pageRank.
	 *
	 * @param pageRank int new pageRank.
	 */
	public void SetGoogleRank(int pageRank) {
		mGooglePageRank.SetPageRank(pageRank);
	}

	/**
	 *  Gets the previous page pageRank.
	 *
	 * @return int previous pageRank.
	 */
	public int GetGooglePrevRank() {
		return mGooglePageRank.GetPrevPageRank();
	}

	/**
	 *  Sets the previous page pageRank.
	 *
	 * @param prevPageRank int new previous pageRank.
	 */
	public void SetGooglePrevRank(int prevPageRank) {
		mGooglePageRank.SetPrevPageRank(prevPageRank);
	}

	/**
	 *  Gets the previous page pageRank date.
	 *
	 * @return int previous pageRank date.
	 */
	public int GetGoogleRankPrevDate() {
		return mGooglePageRank.GetPrevPageRankDate();
	}

	/**
	 *  Sets the previous page pageRank date.
	 *
	 * @param date int new previous pageRank date.
	 */
	public void SetGoogleRankPrevDate(int date) {
		mGooglePageRank.SetPrevPageRankDate(date);
	}

	/**
	 *  Set flag if PageRank has changed
	 */
    public void SetPageRankChanged(boolean changed) {
        mPageRankChanged = changed;
    }

	/**
	 *  Get flag if PageRank has changed
	 */
    public boolean GetPageRankChanged() {
        return mPageRankChanged;
    }

	/**
	 * Gets the domain pointed to by the page. This value may be null if
	 * no domain is set.
	 *
	 * @return String domain name.
	 */
	public String GetDomainName() {
        if (mDomain == null) return null;
        return mDomain.GetDomain();
	}

	/**
	 * Gets the domain page id.
	 *
	 * @return int domain page id.
	 */
	public int GetId() {
		return mId;
	}

	/**
	 * Gets the domain page's domain id.
	 *
	 * @return int domain page's domain id.
	 */
	public int GetDomainId() {
        // An attached domain's id takes precedence over the stored id.
        if (mDomain == null) return mDomainId;
        else return mDomain.GetId();
	}

	/**
	 * Sets the domain page id.
	 *
	 * @param id int domain page id.
	 */
	public void SetId(int id) {
		mId = id;
	}

	/**
	 * Sets the stop if found value.
	 *
	 * @param stopIfFound boolean stop if found.
	 */
	public void SetStopIfItFound(boolean stopIfFound) {
		mStopIfFound = stopIfFound;
	}

	/**
	 * Gets the stop if found value.
	 *
	 * @return boolean stop if found.
	 */
	public boolean GetStopIfFound() {
		return mStopIfFound;
	}

	/**
	 *  Gets the domain page.
	 *
	 * @return String domain page.
	 */
	public String GetPage() {
		return mPage;
	}

    public boolean equals( Object o ) {
    	if(!(o instanceof DomainPage))
    		return false;
    	
    	if(this == (DomainPage)o)
    		return true;
    	
    	DomainPage opage = (DomainPage)o;
    	String domainName = GetDomainName();
    	String oDomainName = opage.GetDomainName();
    	// Two null pages count as equal.
    	boolean eqPage = ((mPage != null) && mPage.equals(opage.mPage))
    	|| ((mPage == null) && (opage.mPage == null));
    	
    	return eqPage && mStopIfFound == opage.mStopIfFound &&
    	mId == opage.mId && domainName != null &&
    	domainName.equals(oDomainName);
    }
    
    public int hashCode() {
    	if(mHashCode != -1)
    		return mHashCode;
    	
    	int result = 7;
    	String domainName = GetDomainName();
    	
    	// The id and the stop flag are left out of the hash; that is consistent with equals, which
    	// checks more fields than the hash does.
    	result = result + 31 * result +
    	(null == mPage ? 0 : mPage.hashCode());
    	result = result + 31 * result +
    	(null == domainName ? 0 : domainName.hashCode());
    	mHashCode = result;
    	
    	return result;
    }
    
	/**
	 * Returns the domain page as a string.
	 *
	 * @return String as "domain/page".
	 */
	public String toString() {
        // A page with no domain prints as an empty string.
        if (mDomain == null) return "";
        
        // build domain page
		StringBuffer page = new StringBuffer(GetDomainName());
		String pageStr = GetPage();
		// This call fails for a null page; the same holds for the URL builders below.
		if (pageStr.equals("/")) {
			// index page
			page.append("/");
            page.append(kIndexPages);
		} else if (pageStr.length() > 0)
			// simple page
			page.append(pageStr);

		return page.toString();
	}

    public String toDisplayURL() {
        // This is built once and never recomputed, even if the domain changes later.
        if (mTODisplayURL != null ) return mTODisplayURL;
        
        // build domain page
        StringBuffer page = new StringBuffer(GetDomainName() == null ? "" : GetDomainName());
        String pageStr = GetPage();
        if ( pageStr.length() == 0 ) {
            // do nothing more
        }
        else if (pageStr.equals("/")) {
            // index page
            page.append(pageStr);
            page.append(kIndexPages);
        } else {
            // simple page
            page.append(pageStr);
        }

        mTODisplayURL = page.toString();
        return mTODisplayURL;
    }

    public String toURL() {
        if(mToURL != null)
            return mToURL;
        
        StringBuffer page = new StringBuffer("http://");
        page.append( GetDomainName() );
        String pageStr = GetPage();
        if ( pageStr.length() == 0) {
            // do nothing
        }
        else if ( pageStr.equals( "/" ) ) {
            // index page
            page.append( pageStr );
        }
        else {
            // domain page
            page.append( pageStr );
        }
        
        mToURL = page.toString();
        return mToURL;
    }

    public String toURLWithoutProtocol() {
        if ( mToURLWithoutProtocol != null ) return mToURLWithoutProtocol; 
        
        StringBuffer page = new StringBuffer( GetDomainName() == null ? "" : GetDomainName() );
        String pageStr = GetPage();
        if ( pageStr.length() == 0) {
            // do nothing
        }
        else if ( pageStr.equals( "/" ) ) {
            // index page
            page.append( pageStr );
        }
        else {
            // domain page
            page.append( pageStr );
        }
        
        mToURLWithoutProtocol = page.toString();
        
        return mToURLWithoutProtocol;
    }
    
    public Color GetColor() {
        if ( mDomain == null ) return Color.BLACK;
        return mDomain.GetColor();
    }
    
    /**
	 * Checks for a slash at the beginning of the  page and adds it if not there.
	 *
	 * @param page String page value.
	 */
	private String CheckForSlash(String page) {

		// Null and empty pages pass through unchanged, so both mean the domain root.
		if ((page == null) || (page.length() == 0))
			return page;

		// check for slash at beginning of string
		if (!page.startsWith("/")) {
			page = "/" + page;
		}

		return page;
	}
}
