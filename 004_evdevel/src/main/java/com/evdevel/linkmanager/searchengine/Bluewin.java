/*
 * Builds web search request URLs for the endpoint in mSEURL for backlink, keyword and site
 * queries, and pulls result URLs out of the JSON replies with kRegExPattern. Each request asks for
 * eight results and offsets by page index times eight. Site queries keep state:
 * GetSearchTargetQuery records the domain and resets the page counter, and each GetNext call then
 * advances mPageNumber and rebuilds the site URL. Backlink and keyword queries clear
 * mSearchTargetQuery, so after them GetNext returns null. Image paths and loaded icons live in
 * static tables shared by all instances, and each constructor rebuilds them.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Bluewin extends SearchEngine implements ISearchEngine,ISearchKeyword,
ISearchInLangCountry,ISearchTargets {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/bluewin.gif";
	private String mSEURL = "http://ajax.googleapis.com";

    /**
     * Matches each result object in the JSON reply: after the GwebSearch marker it skips lazily to
     * the first "url" field and captures its quoted value, so group 1 is the result URL without
     * its quotes; DOTALL lets the skip cross line breaks.
     */
    private static final Pattern kRegExPattern = Pattern.compile("GwebSearch\",.*?,\"url\"\\:\"([^\"]*?)\",",
    		Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    private static ImageIcon mImage;
    /**
     * Built once, on the first GetSubSearchEngineList call, from the keys of mImagePaths, and
     * reused after that even if a later constructor replaces mImagePaths.
     */
    private static ArrayList mSubSearchEngineList;
    /**
     * Maps a sub-engine name to its image resource path; the constructor puts in the single
     * Bluewin entry.
     */
    private static Hashtable mImagePaths;
    /**
     * Icons already loaded by GetImage, keyed by image name, so each named resource is read once
     * per table.
     */
    private static Hashtable mImageObjects;
    /**
     * True while GetNext should page through a site query; both plain query builders clear it.
     */
    boolean mSearchTargetQuery = false;
    /**
     * Page counter for site queries; it starts at 0 and the start offset is mPageNumber * 8, so
     * the first site request asks for start=0.
     */
    int mPageNumber = -1;
    /**
     * Domain of the running site query, reused by GetNext for every following page.
     */
    String mCurrentDomain = null;
    /**
     * Built lazily by GetLanguages and kept for the life of the instance; GetCountries does the
     * same for mCountries.
     */
    private ArrayList mLanguages;
    private ArrayList mCountries;

	/**
	 * Replaces the shared static tables, so every construction drops icons cached by earlier
	 * instances.
	 */
	public Bluewin() {
		super();
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Bluewin",kImagePath);
	}
	
	public String GetDisplayName(String pStr) {
		return "Bluewin";
	}
	
	public URL GetQueryURL(String pStrKeyword,int pPageIndex,String pStrLang) throws MalformedURLException, UnsupportedEncodingException {
		mSearchTargetQuery= false;
		// Encoded as ISO-8859-1 to match GetEncoding; URLEncoder turns spaces into '+'. An
		// unsupported encoding throws to the caller instead of falling back.
		String lNewKeyword = URLEncoder.encode(pStrKeyword,"ISO-8859-1");
		// The link: prefix asks for pages that link to the keyword. start is the page index times
		// the page size of eight, so page 2 gives start=16. pStrLang plays no part.
		String lURL = mSEURL + "/ajax/services/search/web?v=1.0&cx=YOUR_CX_ID&callback=gWebSearchCallback&context=web&q=link%3A" + lNewKeyword + "&start=" + (pPageIndex * 8) + "&rsz=8&hl=de&safe=high&key=YOUR_API_KEY";
		
		return new URL(lURL);
	}

	public int ExtractResultsFromPage(String pContent,String pEncType) throws Exception {
		return -1;
	}
	
	public ArrayList GetSubSearchEngineList() {
		
		// Lazy and unsynchronised; the list is a snapshot of the mImagePaths keys at the first
		// call.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration kListNames = mImagePaths.keys();
			while(kListNames.hasMoreElements()) {
				mSubSearchEngineList.add(kListNames.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}
	
	
	public String GetNext(String pContent,String pEncoding) throws Exception {
		// Only site queries page here. The counter is advanced, then the URL is rebuilt with
		// pStrGetNextString true so the stored domain and counter survive. Trace: a site query
		// sent with start=0 leaves mPageNumber at 0; the first GetNext sets it to 1 and returns
		// start=8, and the next returns start=16.
		if (mSearchTargetQuery) {
			mPageNumber = mPageNumber + 1;
			return GetSearchTargetQuery(mCurrentDomain,true).toString();
		}
		else {
			// Keyword and backlink queries have cleared mSearchTargetQuery, so no further page URL
			// is offered.
			return null;
		}
	}

	public void GetURLsFromPage(String pContent,ArrayList vURLs,HashSet vBadURLs,String pEncoding) throws Exception {		
		// The reply is scanned whole, with no sponsored-section filter; pEncoding is ignored and
		// ISO-8859-1 is used instead.
		GetURLs(vURLs,vBadURLs,pContent,kRegExPattern,"ISO-8859-1");
	}

	public boolean IsLastPage(int pBackLinksIndex,String pContent,String pStrHTTPResponse,boolean pHasNextPage) throws Exception {
		// Paging ends only when the caller reports no next page; neither pBackLinksIndex nor the
		// content is consulted.
		return pHasNextPage == false;
	}

	public String GetName() {
		return "Bluewin";
	}

	public ImageIcon GetImage(String pImageName) {
		// A null name selects the default icon, held in mImage. Any other name is looked up in
		// mImagePaths, and the loaded icon is cached in mImageObjects.
		if (pImageName==null) {
			if ( mImage == null ) {
				mImage = GetImageIcon( kImagePath );
			}
			return mImage;
		}
		else {
			// A name that is not in mImagePaths yields a null path, which is handed on to
			// GetImageIcon as is.
			String lNamePath = (String)mImagePaths.get(pImageName);
			ImageIcon lImage = (ImageIcon)mImageObjects.get(pImageName);
			if (lImage == null) {
				lImage = GetImageIcon(lNamePath);
				mImageObjects.put(pImageName,lImage);
			}
			return lImage;
		}
	}
	
	public String GetEncoding() {
		return "ISO-8859-1";
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImageName(java.lang.String)
	 */
	public String GetImageName(String pEngineName) {

		return (String)mImagePaths.get(pEngineName);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#IsUpdateAvailable()
	 */
	public boolean IsUpdateAvailable() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL(String pStrKeyword,int pPageIndex,String pStrToLang,Object pSEParameters) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQuery(java.lang.String, java.lang.String, java.util.HashMap, int)
	 */
	public URL GetQuery(String pStrKeyword,String pStrFromLang,HashMap pAllParameters,int pPageIndex) throws MalformedURLException {		
		// Clears site-query mode so that a later GetNext returns null instead of paging the old
		// domain.
		mSearchTargetQuery = false;
		String lURL = null;
		URL QueryURL = null;
		String lStrKeyword = null;
		// pAllParameters must be non-null; a missing LANG_SEARCH entry only leaves lSELangCountry
		// null, which adds no restriction.
		SELangCountryParam lSELangCountry = (SELangCountryParam) pAllParameters.get(LANG_SEARCH);
		
		try {
			// If the encoding is unsupported, the raw keyword is used unencoded instead of
			// failing.
			lStrKeyword = URLEncoder.encode(pStrKeyword, GetEncoding());
		}
		catch (UnsupportedEncodingException lUEE) {
			lStrKeyword = pStrKeyword;
		}
		
		lURL = mSEURL + "/ajax/services/search/web?v=1.0&cx=YOUR_CX_ID&callback=gWebSearchCallback&context=web&q=" + lStrKeyword + "&start=" + (pPageIndex * 8) + "&rsz=8&hl=de&safe=high&key=YOUR_API_KEY";
		// Language takes precedence: when both language and country search are set, only the
		// language restriction is appended.
		if (lSELangCountry!=null && lSELangCountry.GetSearchInLanguage()) {
			lURL += "&lr=lang_de";
		}
		else if (lSELangCountry!=null && lSELangCountry.GetSearchInCountry()) {
			lURL += "&gl=ch";
		}
		
		QueryURL = new URL(lURL);
		
		return QueryURL;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryParameters(java.lang.String)
	 */
	public HashMap GetQueryParameters(String pFromLang) {
		return new HashMap();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterDescription(java.lang.String, int)
	 */
	public String GetParameterDescription(String pFromLang,int pParamIndex) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetValueDescription(java.lang.String, int, int)
	 */
	public String GetValueDescription(String pLang,int pParamIndex,int pParamValueIndex) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetMaxParameterIndex()
	 */
	public int GetMaxParameterIndex() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterType(int)
	 */
	public int[] GetParameterType(int pParamIndex) {
		return null;
	}

	public void BuildSEParameters() {
		
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetCountries()
	 */
	public ArrayList GetCountries() {
		
		// Built on first use and returned unchanged afterwards; the only country offered is ch.
		if (mCountries != null) {
			return mCountries;
		}
		mCountries = new ArrayList();
		mCountries.add("ch");
		
		return mCountries;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetLanguages()
	 */
	public ArrayList GetLanguages() {
		// Built on first use and returned unchanged afterwards; the only language offered is de.
		if (mLanguages != null) {
			return mLanguages;
		}
		mLanguages = new ArrayList();
		mLanguages.add("de");
		
		return mLanguages;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayCountryString(java.lang.String)
	 */
	public String GetDisplayCountryString(String pCntrCode) {
		return GetDisplayCountryStringSE(pCntrCode);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayLanguageString(java.lang.String)
	 */
	public String GetDisplayLanguageString(String pLangCode) {
		return GetDisplayLanguageStringSE(pLangCode);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchTargets#GetSearchTargetQuery(java.lang.String)
	 */
	public URL GetSearchTargetQuery(String pStrTargets) throws MalformedURLException {
		// A direct call always starts a fresh site query at page 0.
		return GetSearchTargetQuery(pStrTargets,false);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchTargets#GetSearchTargetQuery(java.lang.String, boolean)
	 */
	public URL GetSearchTargetQuery(String pStrTargets,
			boolean pStrGetNextString) throws MalformedURLException {
		
		// A direct call discards the old domain state; calls made from GetNext pass true and
		// keep it.
		if (!pStrGetNextString) {
			mSearchTargetQuery = false;
		}
		// Starting a new site query stores the domain that GetNext will keep paging with, and
		// resets the page counter to 0.
		if (!mSearchTargetQuery) {
			mSearchTargetQuery = true;
			mPageNumber = 0;
			mCurrentDomain = pStrTargets;
		}
		
		// pStrTargets is inserted without URL encoding, so it must already be valid inside a query
		// string. The offset comes from the stored mPageNumber, not from a parameter.
		String lURL = mSEURL + "/ajax/services/search/web?v=1.0&cx=YOUR_CX_ID&callback=gWebSearchCallback&context=web&q=site%3A" + pStrTargets + "&start=" + (mPageNumber * 8) + "&rsz=8&hl=de&safe=high&key=YOUR_API_KEY";

		return new URL(lURL);
	}

}
