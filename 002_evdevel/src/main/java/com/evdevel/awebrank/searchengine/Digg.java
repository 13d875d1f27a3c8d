/*
 * Runs Digg searches for rank checks: it builds the first results URL from the query, pulls result
 * links out of each fetched page with a regular expression, and finds the pager's Next link.
 * ExtractURLsFromPage stores that link in mNextPageURL, and a later GetQueryURL call with a
 * nonzero page number returns it, so page fetches must alternate with extraction.
 * GetQueryURLForPageN instead builds a page URL directly from the page-0 address. The country
 * overloads work out a name or option first and then call the same URL builders. The compiled
 * patterns are kept in static fields and shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * JMSearchEngine - Digg
 * 
 * Characteristics:
 * <ul>
 * <li>parsing RegEx
 * <li>interface: ISearchEngine, ISearchEngine2, ISearchEnginePageN,
 * ISearchEngineParser
 * <li>page numbering: page number deducing with next page marker
 * <li>position estimation: explicit postion <-> page <-> number estimation <br>
 * </ul>
 * 
 */

public class Digg extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEnginePageN,
		ISearchEngineParser {


	/**
	 * Page size handed to the base class's position-to-page estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = "Digg Engines";  //$NON-NLS-1$
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/digg.gif";  //$NON-NLS-1$
	/**
	 * Group 1 captures the href of the anchor inside each result heading whose id is "title"
	 * followed by digits, such as title12.
	 */
	private static final String kRegEx = "<h3\\s+id=\"title\\d+\">\\s*<a\\s+href=\"(.*?)\"\\s+rel=\"dc\\:source\"\\s+property=\"dc\\:title\">";  //$NON-NLS-1$
	private static Pattern mRegEx;
	/**
	 * With DOTALL, the greedy ".*" after "<html" runs to the last Next link of class nextprev on
	 * the page, so group 1 is the href of that last occurrence.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"nextprev\"\\s+title=\"Go to Next Page\">Next"; //$NON-NLS-1$
	private static Pattern mNextRegEx;
	/**
	 * Host used for the first-page URL and passed to GetNextWithPrefix when building the next-page
	 * link.
	 */
	private final static String kSEURL = "http://www.digg.com"; //$NON-NLS-1$
	
	/**
	 * Registers the only sub-engine, keyed "Digg". The property getters, GetImageName and
	 * GetSubSearchEngineList all look up or list by this key.
	 */
	public Digg() {
		AddSubSearchEngine("Digg", kImagePath, "en", "us",false, false,"gen"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}

	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetQueryURL(com.evdevel.awebrank.data.Query, int)
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{		
		// When GetSearchEngineNameAndSearchOption returns null, the raw aCountry is passed on with
		// option 0. Otherwise the resolved engine name and option are used.
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}
	
	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLforPageN(com.evdevel.awebrank.data.Query, int)
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#getNext(java.lang.String, java.lang.String)
	 */
	public String GetNext1(String aPage, String aCountry) throws Exception
	{
		// The country is mapped to a sub-engine name before the page is parsed.
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
	throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}
	
    public String GetDisplayName(String aSearchEngine)
    {
    	// Appends the first language and first country registered for this sub-engine, here "en"
    	// and "us", to the base name "Digg".
    	String displayName = GetDisplayName1(aSearchEngine);
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }
    
    public String GetDisplayName1(String aSearchEngine)
    {
        return "Digg";  //$NON-NLS-1$
    }

	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the keys of mImagePaths. Sub-engines added after the first
		// call do not appear in it.
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.data.Query,
	 *      int)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// Looks up the country/language option for this engine and forwards it to the
		// four-argument overload.
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.data.Query,
	 *      int)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
			String aCountry, int aOption) throws MalformedURLException,
			UnsupportedEncodingException {
		// Always starts from the page-0 URL, so it never reads mNextPageURL and does not depend on
		// earlier extraction.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null) {
			return null;
		}
		if(aPageNumber <= 1) {
			return url;		
		}
		String str = url.toString();
		str = str + "/page" + aPageNumber; //$NON-NLS-1$
		return new URL(str);
	}

	/**
	 * @param aPosition
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int)
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetQueryURL(com.evdevel.awebrank.data.Query, int)
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetQueryURL(com.evdevel.awebrank.data.Query, int)
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// URLEncoder turns spaces into '+' and percent-encodes other UTF-8 bytes, so "digg news"
		// becomes "digg+news".
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8"); //$NON-NLS-1$
		// first page
		String url = kSEURL;
		if(aPageNumber == 0)  {
			url += "/search?section=all&s=" + query; //$NON-NLS-1$
		}
		else {
			// Any nonzero page number returns the link saved by the most recent
			// ExtractURLsFromPage call. That call must run on the previous page first.
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
	/**
	 * A function that searches for the links from the serp and writes them into aResult
	 * @param aPage
	 * @param aResult
	 * @param aSEName
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		// Links are collected before the next link is stored, and the last-page check then uses
		// both the number of links gathered in aResult and the new next link.
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	/**
	 * Extracts the pager link for the next results page
	 * @param aPage
	 * @return
	 * @throws Exception
	 */
	public String GetNext(String aPage, String aSearchEngineName)
	throws Exception {
		// LastPage applies the greedy next-link pattern, and its result is joined with the site
		// host by GetNextWithPrefix.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	/**
	 * A function that searches for the links from the serp and writes them into aResult
	 * @param aPage
	 * @param aResult
	 * @param aSEName
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");  //$NON-NLS-1$
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		// Drops aSEName and aNewResults and decides only from the result count and the next-page
		// URL.
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName()
	{
	    return kName;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#getImage()
	 */
	public ImageIcon GetImage(String aCountry)
	{
		// A null country shares one lazily loaded icon. Each other country gets its own icon,
		// loaded from the same image path and cached in mImageObjects under that country key.
		if(aCountry == null) {
	    	if(mImage == null) {
	    		mImage = GetImageIcon(kImagePath);
	    	}
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding()
	{
	    return "UTF-8";  //$NON-NLS-1$
	}
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetSubmissionURL()
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		// No submission URL is given for this engine.
		return null;
	}

	/**
	 * Reports "Google" as the group parent, and the next two methods return the google.html and
	 * google.gif names.
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		return "Google"; //$NON-NLS-1$
	}

    public String GetDescriptionURL(String aSearchEngineName)
    {
    	return "google.html";  //$NON-NLS-1$
    }

	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";  //$NON-NLS-1$
	}
	
	private Pattern GetRegExPattern() {
		// Compiled on first use with case-insensitive and DOTALL matching, then reused from the
		// static field.
		if(mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

}
