/*
 * Represents one page path under a domain. The page holds its own Google and Moz rank records,
 * while the Alexa rank and the domain's Moz rank are read through the linked DomainValue. The path
 * is trimmed and given a leading slash; an empty path means all pages and "/" means the index
 * page. SetDomain links the page to its domain, registers it there and clears the cached hash and
 * URL strings, which hashCode and the to...URL methods rebuild on first use.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.Application;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.Serializable;

public class DomainPage implements Serializable {
    public static final long serialVersionUID = 1111111L;

    // The domain id
    private int mDomainId;

    /**
     * Stays -1 when the page is built by the shorter constructors.
     */
    private int mId;

    private boolean mStopIfFound;

    private DomainValue mDomain;

    private String mPage;

    /**
     * Both labels are read from the application's resource bundle once, when the class is loaded.
     */
    public final static String kAllPages = LocalizedStrings.getString(Application.getResourceBundle(), "all.pages");

    public final static String kIndexPages = LocalizedStrings.getString(Application.getResourceBundle(), "index.page");

    /**
     * The three URL strings are built lazily by the matching to...URL methods; null means not
     * built yet, and SetDomain resets them.
     */
    public String mToURL;

    public String mTODisplayURL;

    public String mToURLWithoutProtocol;

    private boolean mPageRankChanged;

    private GoogleRank mGooglePageRank = null;

    private MozRank mMozPageRank = null;

    public final static int kDefaultRank = -2;

    /**
     * -1 means the hash has not been computed since the last SetDomain.
     */
    private int mHashCode;

    /**
     * Starts with id -1, every rank value at -1 and both updated flags false.
     */
    public DomainPage(String aPage, boolean aStopIfFound, int aDomainId) {
        this(-1, aPage, aStopIfFound, aDomainId, -1, -1, -1, false, -1, -1, -1, false);
    }

    public DomainPage(int aId, String aPage, boolean aStopIfFound, int aDomainId) {
        this(aId, aPage, aStopIfFound, aDomainId, -1, -1, -1, false, -1, -1, -1, false);
    }

    /**
     * The page is trimmed and slash-prefixed, so " about.html " becomes "/about.html", while null
     * and "" are kept as they are. Both rank records are always created here, so the rank
     * accessors below need no null check.
     */
    public DomainPage(int aId, String aPage, boolean aStopIfFound, int aDomainId,
                      int aPageRank, int aPrevPageRank, int aPrevPageRankDate, boolean aPageRankUpdated,
                      float aMozPageRank, float aPrevMozPageRank, int aPrevMozPageRankDate, boolean aMozRankUpdated) {
        mHashCode = -1;
        mId = aId;
        if (aPage != null) {
            aPage = aPage.trim();
        }
        mPage = CheckForSlash(aPage);
        mStopIfFound = aStopIfFound;
        mDomainId = aDomainId;
        mGooglePageRank = new GoogleRank(aPageRank, aPrevPageRank, aPrevPageRankDate, aPageRankUpdated);
        mMozPageRank = new MozRank(aMozPageRank, aPrevMozPageRank, aPrevMozPageRankDate, aMozRankUpdated);
    }

    /**
     * Copies the id, path, flags and rank values into new rank records but shares the same domain
     * object, with which SetDomain then registers the copy.
     */
    public DomainPage(DomainPage aPage) {
        this(aPage.mId, aPage.mPage, aPage.mStopIfFound, aPage.mDomainId,
                aPage.GetGoogleRank(), aPage.GetGooglePrevRank(),
                aPage.GetGoogleRankPrevDate(), aPage.GetGoogleRankUpdated(),
                aPage.GetMozRank(), aPage.GetMozPrevRank(),
                aPage.GetMozRankPrevDate(), aPage.GetMozRankUpdated());
        SetDomain(aPage.GetDomain());
    }

    public void SetDomain(DomainValue aDomainObj) {
        // Changing the domain clears the hash and the cached URLs.
        mHashCode = -1;
        mToURL = null;
        mTODisplayURL = null;
        mToURLWithoutProtocol = null;
        mDomain = aDomainObj;
        if (mDomain != null) {
            mDomainId = mDomain.GetId();
            // The domain's own id replaces the stored one, and the page is passed to AddPage again
            // on each SetDomain call.
            mDomain.AddPage(this);
        } else {
            mDomainId = -1;
        }
    }

    public DomainValue GetDomain() {
        return mDomain;
    }

    public DomainPage Clone() {
        return new DomainPage(this);
    }

    /**
     * Maps an engine index to a rank source. 0 gives the page Google rank (the domain's for the
     * root page), 1 the domain's Alexa rank, 2 the page Moz rank and 3 the domain's Moz rank; any
     * other value gives null.
     */
    public PageRank GetPageRank(int aSE) {
        if (aSE == 0) {
            return GetGooglePageRank();
        } else if (aSE == 1) {
            return GetAlexaPageRank();
        } else if (aSE == 2) {
            return GetMozPageRank();
        } else if (aSE == 3) {
            return GetDomainMozRank();
        }
        return null;
    }

    /**
     * Returns the Alexa page rank of this page's domain.
     *
     * @return The Alexa page rank of this page's domain, or null if the page has no domain.
     */
    public AlexaRank GetAlexaPageRank() {
        if (mDomain == null)
            return null;
        return mDomain.GetAlexaPageRank();
    }

    /**
     * Returns the Google page rank for this domain page; for an empty or root page the
     * domain's Google page rank is returned instead.
     *
     * @return The Google page rank, or null if the domain's rank is needed but the page
     *         has no domain.
     */
    public GoogleRank GetGooglePageRank() {
        // mPage must not be null here, or length() throws.
        if (mPage.length() != 0 && !mPage.equals("/")) {
            return mGooglePageRank;
        } else {
            return mDomain != null ? mDomain.GetGooglePageRank() : null;
        }
    }

    /**
     * These Google accessors always use the page's own record, even for an empty or root page,
     * where GetGooglePageRank answers with the domain's rank.
     */
    public int GetGoogleRank() {
        return mGooglePageRank.GetPageRank();
    }

    public void SetGoogleRank(int aRank) {
        mGooglePageRank.SetPageRank(aRank);
    }

    public int GetGooglePrevRank() {
        return mGooglePageRank.GetPrevPageRank();
    }

    public void SetGooglePrevRank(int aPrevRank) {
        mGooglePageRank.SetPrevPageRank(aPrevRank);
    }

    public int GetGoogleRankPrevDate() {
        return mGooglePageRank.GetPrevPageRankDate();
    }

    public boolean GetGoogleRankUpdated() {
        return mGooglePageRank.GetPageRankUpdated();
    }

    public void SetGoogleRankUpdated(boolean aUpdated) {
        mGooglePageRank.SetPageRankUpdated(aUpdated);
    }

    public void SetGoogleRankPrevDate(int aDate) {
        mGooglePageRank.SetPrevPageRankDate(aDate);
    }

    /**
     * get domain moz rank
     */
    public MozRank GetDomainMozRank() {
        return mDomain != null ? mDomain.GetMozPageRank() : null;
    }

    /**
     * get page moz rank
     */
    public MozRank GetMozPageRank() {
        return mMozPageRank;
    }

    /**
     * The Moz accessors likewise use only the page's record; the domain's Moz rank comes from
     * GetDomainMozRank.
     */
    public float GetMozRank() {
        return mMozPageRank.GetPageRank();
    }

    public void SetMozRank(float aRank) {
        mMozPageRank.SetPageRank(aRank);
    }

    public float GetMozPrevRank() {
        return mMozPageRank.GetPrevPageRank();
    }

    public void SetMozPrevRank(float aPrevRank) {
        mMozPageRank.SetPrevPageRank(aPrevRank);
    }

    public int GetMozRankPrevDate() {
        return mMozPageRank.GetPrevPageRankDate();
    }

    public boolean GetMozRankUpdated() {
        return mMozPageRank.GetPageRankUpdated();
    }

    public void SetMozRankUpdated(boolean aUpdated) {
        mMozPageRank.SetPageRankUpdated(aUpdated);
    }

    public void SetMozRankPrevDate(int aDate) {
        mMozPageRank.SetPrevPageRankDate(aDate);
    }

    public void SetPageRankChanged(boolean aChanged) {
        mPageRankChanged = aChanged;
    }

    public boolean GetPageRankChanged() {
        return mPageRankChanged;
    }

    public String GetDomainName() {
        return mDomain != null ? mDomain.GetDomain() : null;
    }

    public int GetId() {
        return mId;
    }

    public int GetDomainId() {
        // A linked domain's id takes precedence over the stored mDomainId.
        return mDomain == null ? mDomainId : mDomain.GetId();
    }

    public void SetId(int aId) {
        mId = aId;
    }

    public void SetStopIfItFound(boolean aStopIfFound) {
        mStopIfFound = aStopIfFound;
    }

    public boolean GetStopIfFound() {
        return mStopIfFound;
    }

    public String GetPage() {
        return mPage;
    }

    @Override
    public boolean equals(Object aObj) {
        if (!(aObj instanceof DomainPage)) {
            return false;
        }
        // Identity is checked after the type test, so a page equals itself even without a domain,
        // while two separate pages that both lack a domain are never equal.
        if (this == aObj) {
            return true;
        }

        DomainPage thePage = (DomainPage) aObj;
        String theDomainName = GetDomainName();
        String thePageDomainName = thePage.GetDomainName();

        boolean thePageEqual = (mPage != null && mPage.equals(thePage.mPage))
                               || (mPage == null && thePage.mPage == null);

        return (thePageEqual && mStopIfFound == thePage.mStopIfFound
                && mId == thePage.mId && (theDomainName != null && theDomainName
                .equals(thePageDomainName)));
    }

    @Override
    public int hashCode() {
        if (mHashCode != -1) {
            return mHashCode;
        }

        String theDomainName = GetDomainName();

        mHashCode = 7;

        // Each step adds 31 times the running value plus the part's hash. Starting at 7, the path
        // step gives 7 + 217 + pathHash, and the domain step multiplies that by 32 and adds the
        // name hash. The id and the stop flag are left out, so pages that are equal still get
        // equal hashes.
        mHashCode += 31 * mHashCode + (null == mPage ? 0 : mPage.hashCode());
        mHashCode += 31 * mHashCode + (null == theDomainName ? 0 : theDomainName.hashCode());
        return mHashCode;
    }

    @Override
    public String toString() {
        if (mDomain == null)
            return "";
        // With no domain, toString returns "", the display and no-protocol URLs hold the page
        // alone, and toURL appends the text "null".
        StringBuffer theResult = new StringBuffer(GetDomainName());
        String thePage = GetPage();
        // For the root page, "/" is followed by the index-page label, so "example.com" shows as
        // "example.com/" plus kIndexPages; an empty path adds nothing.
        if (thePage.equals("/")) {
            theResult.append("/");
            theResult.append(kIndexPages);
        } else if (thePage.length() > 0) {
            theResult.append(thePage);
        }
        return theResult.toString();
    }

    public String toDisplayURL() {
        if (mTODisplayURL != null) {
            return mTODisplayURL;
        }

        // Gives the same text as toString when a domain is linked, but caches it.
        StringBuffer theResult = new StringBuffer(GetDomainName() == null ? "" : GetDomainName());
        String thePage = GetPage();
        if (thePage.length() != 0) {
            theResult.append(thePage);
            if (thePage.equals("/")) {
                theResult.append(kIndexPages);
            }
        }

        mTODisplayURL = theResult.toString();

        return mTODisplayURL;
    }

    public String toURL() {
        if (mToURL != null) {
            return mToURL;
        }

        // a domain kept with its scheme gets no second one
        StringBuffer theResult = new StringBuffer(TextEscaper.hasScheme(GetDomainName()) ? "" : "http://");
        theResult.append(GetDomainName());
        String thePage = GetPage();
        if (thePage.length() != 0 || thePage.equals("/")) {
            theResult.append(thePage);
        }

        mToURL = theResult.toString();

        return mToURL;
    }

    public String toURLWithoutProtocol() {
        if (mToURLWithoutProtocol != null)
            return mToURLWithoutProtocol;

        StringBuffer theResult = new StringBuffer(GetDomainName() == null ? "" : GetDomainName());
        String thePage = GetPage();
        if (thePage.length() != 0 || thePage.equals("/")) {
            theResult.append(thePage);
        }
        mToURLWithoutProtocol = theResult.toString();
        return mToURLWithoutProtocol;
    }

    public Color GetColor() {
        // Black when no domain is linked.
        return mDomain == null ? Color.BLACK : mDomain.GetColor();
    }

    public boolean IsAllPages() {
        // True for the empty path, which means every page of the domain.
        return mPage.length() == 0;
    }

    /**
     * Adds a leading slash when one is missing; null and "" come back unchanged.
     */
    private String CheckForSlash(String aPage) {
        if (aPage == null || aPage.length() == 0) {
            return aPage;
        } else if (aPage.startsWith("/")) {
            return aPage;
        } else {
            return "/" + aPage;
        }
    }
}
