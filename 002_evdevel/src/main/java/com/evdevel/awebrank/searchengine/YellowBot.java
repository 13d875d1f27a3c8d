package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine adapter for YellowBot: one sub-engine per registered locale, with results scraped
 * from the HTML page by regular expressions.
 */
public class YellowBot extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
	ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineWithLocalSettings {
    
    private static final int kDefaultResultsPerPage = 20;

    /**
     * search engine name
     */
    private static final String kName = "YellowBot Engines";

    private static final String kImagePath = "com/evdevel/awebrank/searchengine/yellowbot.gif";
    
    /**
     * Captures the href of the link whose text starts with "Next"; the greedy ".*" makes the last
     * such link in the page win.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"[^>]*?>Next";
    private static Pattern mNextRegEx;
    
    /**
     * Group 1 is the title text in the h3 link of each resultWrapper block; the class value may
     * end with whitespace.
     */
    private static final String kRegEx = 
	"<div\\s+class=\"resultWrapper\\s*\">.*?<h3><a\\s+href[^>]*?>\\s*(.*?)\\s*</a>";

    private static Pattern mRegEx;
    
    /**
     * Matches a summary such as "1 to 20 of 345 listings"; group 1 is the total, here 345, ending
     * before a period or " listing".
     */
    private static final String kNoResultsRegEx = "\\d+\\s+to\\s+\\d+\\s+of\\s+(.*?)(?:\\.|\\s+listing)";
    private static Pattern mNoResultsRegEx;

    /**
     * Maps "YellowBot.<short name>" keys to their LocalObject; it stays null until the first
     * locale is added.
     */
    private Hashtable mLocales;
    
    private static final String kSEURL = "http://www.yellowbot.com";
    
    private static final String kSEName = "YellowBot";
    
    public void Init() {
	InitCountryLanguage(mProperties);
    }

    public URL GetQueryURL1(Query theQuery, int theNextPageNo, String theSearchEngineName)
	    throws MalformedURLException, UnsupportedEncodingException {
	SENameOption lParam = GetSearchEngineNameAndSearchOption(theSearchEngineName);
	return GetQueryURL(theQuery, theNextPageNo, lParam == null ? theSearchEngineName : lParam.mSEName,
		lParam == null ? 0 : lParam.mOption);
    }

    /**
     * get the url for the next page.
     * page means answer resultPage, refer at the mNextPageURL.
     * 
     * @param theQuery the <code>Query</code> data to be searched.
     * @param thePageNo the page number, 1 based page count
     * @param theSearchEngineName the search engine name, possibly carrying a search option
     * @return the url to be visited to get the next page
     * @exception UnsupportedEncodingException */
    public URL GetQueryURLForPageN1(Query theQuery, int thePageNo, String theSearchEngineName)
    throws MalformedURLException, UnsupportedEncodingException {
	SENameOption lParam = GetSearchEngineNameAndSearchOption(theSearchEngineName);
	return GetQueryURLForPageN(theQuery, thePageNo, lParam == null ? theSearchEngineName : lParam.mSEName,
		lParam == null ? 0 : lParam.mOption);
    }

    /**
     * get the next page url 
     * 
     * @param thePagebuf the search page data
     * @return the next page url
     * @exception Exception
     */
    public String GetNext1(String thePagebuf, String theSearchEngineName) throws Exception {
	return GetNext(thePagebuf, GetSearchEngineName(theSearchEngineName));
    }

    /**
     * Extracts the results number from the search page
     * 
     * @param page the search page as string
     * @return the results number as string or null
     * @exception Exception
     */
    public String ExtractResultsFromPage1(String page, String theSearchEngineName) throws Exception {
	return ExtractResultsFromPage(page, GetSearchEngineName(theSearchEngineName));
    }  

    public void GetURLsFromPage1(String thePagebuf, ArrayList theResults, String theSearchEngineName) throws Exception {
	GetURLsFromPage(thePagebuf, theResults, GetSearchEngineName(theSearchEngineName));
    }

    public String GetDisplayName(String theSearchEngineName) {
	return AddLanguageCountryToDisplayName(GetDisplayName1(theSearchEngineName), 
		theSearchEngineName, GetLanguage(theSearchEngineName)[0], GetCountry(theSearchEngineName)[0]);
    }

    public String GetDisplayName1(String theSearchEngineName) {
	// Precondition: the name must be a key of mLocales, otherwise lObj is null and GetName throws.
	LocalObject lObj = (LocalObject)mLocales.get(theSearchEngineName);
	return "YellowBot " + lObj.GetName();
    }

    public String GetCategory(String theSearchEngineName) {
	return mProperties.get(theSearchEngineName).getCategory();
    }

    public String[] GetLanguage(String theSearchEngineName) {
	return mProperties.get(theSearchEngineName).getLanguage();
    }

    public String[] GetCountry(String theSearchEngineName) {
	return mProperties.get(theSearchEngineName).getCountry();
    }

    public boolean GetSearchInCountry(String theSearchEngineName) {
	return mProperties.get(theSearchEngineName).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String theSearchEngineName) {
	return mProperties.get(theSearchEngineName).isSearchInLanguage();
    }

    /**
     * Builds and caches the sub-engine list on the first call; locales added later are not picked
     * up.
     */
    public ArrayList GetSubSearchEngineList() {
	if (mSubSearchEngineList == null) {
	    if (mLocales != null) {
		for (String lSubEngineName : (Set<String>) mLocales.keySet()) {
		    AddSubSearchEngine(lSubEngineName, kImagePath, "en", "us", false, false, "gen");
		}
	    }
	    mSubSearchEngineList = new ArrayList();
	    Enumeration lEnum = mProperties.keys();
	    while (lEnum.hasMoreElements()) {
		mSubSearchEngineList.add(lEnum.nextElement());
	    }
	}
	return mSubSearchEngineList;
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngineWithLocalSettings#GetPageOptions(java.lang.String)
     */
    public int[] GetPageOptions(String engineName) {
	// Offers half the page size used in start offsets, that is 10 against 20.
	return new int[] {kDefaultResultsPerPage / 2};
    }

    /**
     * Get the query url for page N
     * @param query
     * @param pageNo
     * @param engineName
     * @return
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query query, int pageNo, String engineName) throws MalformedURLException,
            UnsupportedEncodingException {
        return GetQueryURLForPageN(query, pageNo, engineName, GetSECountryLanguageOption(this, engineName));
    }
    
    /**
     * get the url for the next page, as selected from SERegister.
     * 
     * @param theQuery The Query
     * @param thePageNo the page number, 1 based page count
     * @param theSearchEngineName the search engine name for which the next page URL will be provided
     * @param theSEOption search option for the search engine
     * @return the url to be visited to get the next page
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query theQuery, int thePageNo, String theSearchEngineName, int theSEOption)
    throws MalformedURLException, UnsupportedEncodingException {
	URL lNextPageQuery = null;
	URL url =  GetQueryURL(theQuery, 0, theSearchEngineName, theSEOption);
	if (url == null) {
	    return null;
	}
	if (thePageNo <= 1) {
	    return url;
	}
	String lQueryStr = url.toString();
	// The offset is 1-based and counts 20 results per page: page 2 gives start=21 and page 3 gives
	// start=41.
	lQueryStr = lQueryStr + "&start=" + ((thePageNo - 1) * kDefaultResultsPerPage + 1);
	lNextPageQuery = new URL(lQueryStr);
	return lNextPageQuery;
    }

    /**
     * get page number - current aproximation - based on GetQueryURLForPageN
     * 
     * @param resultPosition - "1" or "2" or ...
     * @return page number (1 for the first page)
     */
    public int GetPageAproximationForPosition(int resultPosition) {
	// Positions map to pages of 20, matching the start offsets above.
	return GetPageAproximationForPosition(resultPosition, kDefaultResultsPerPage);
    }

    /**
     * @param theQuery
     * @param thePageNo
     * @param theSearchEngineName
     * @return
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(Query theQuery, int thePageNo, String theSearchEngineName) throws MalformedURLException,
            UnsupportedEncodingException {
        return GetQueryURL(theQuery, thePageNo, theSearchEngineName, GetSECountryLanguageOption(this, theSearchEngineName));
    }
    
    /**
     * Extracts the results number from the search page
     * 
     * @param page the search page as string
     * @return the results number as string or null
     * @exception Exception
     */
    public String ExtractResultsFromPage(String page, String theSearchEngineName) throws Exception{
	// When the summary is missing, "0" is returned instead of null.
	Matcher matcher = GetNoResultsRegExPattern().matcher(page);	
	String searchResult = null;
	boolean found = false;

	if (matcher.find()) {
	    searchResult = matcher.group(1);
	    found = true;
	    searchResult = GetSearchResults( searchResult );
	}
	if (found) {
	    return searchResult;
	}
	return "0";
    }    

    public URL GetQueryURL(Query theQuery, int pageNo, String theSearchEngineName, int theSECountryLanguageOption)
    throws MalformedURLException, UnsupportedEncodingException {
	String lQuery = URLEncoder.encode( theQuery.GetName(), "UTF-8");
	String lQueryStr;
	String lSEURL = kSEURL;
	// Nonzero page numbers reuse mNextPageURL from the last parsed page, so ExtractURLsFromPage
	// must have run first.
	if (pageNo == 0) {
	    // The empty map parameters go out with every query; only q and, for a known locale, place
	    // carry values.
	    lQueryStr =  lSEURL +
	    "/search/?zoom_level=&lat=&long=&reverse_place=&q=" + lQuery;
	    if (mLocales != null) {
		LocalObject lObj = (LocalObject)mLocales.get(theSearchEngineName);
		if (lObj != null) {
		    String lPlace = URLEncoder.encode( lObj.GetName(), "UTF-8");
		    lQueryStr = lQueryStr + "&place=" + lPlace;
		}
	    }
	}
	else {
	    lQueryStr = mNextPageURL;
	}
	return new URL (lQueryStr);
    }    

    public boolean ExtractURLsFromPage( String thePagebuf, ArrayList theResults, String theSearchEngineName)
    throws Exception {
	GetURLsFromPage(thePagebuf, theResults, theSearchEngineName);
	// Stores the next link for the following GetQueryURL call with a nonzero page number.
	mNextPageURL = GetNext(thePagebuf, theSearchEngineName);
	// Passing false makes the overriding IsLastPage always return true.
	return IsLastPage(theResults.size(), mNextPageURL, theSearchEngineName, false);
    }    

    public String GetName() {
	return kName;
    }

    public ImageIcon GetImage( String theSearchEngineName ) {
	if (theSearchEngineName == null) {
	    if (mImage == null)
		mImage = GetImageIcon(kImagePath);
	    return mImage;
	}
	String lImagePath = mProperties.get(theSearchEngineName).getImagePath();
	ImageIcon lObj = mImageObjects.get(theSearchEngineName);
	if (lObj == null) {
	    lObj = GetImageIcon(lImagePath);
	    mImageObjects.put(theSearchEngineName, lObj);
	}
	return lObj;
    }

    public String GetEncoding() {
	return "UTF-8";
    }

    public String GetImageName(String theSearchEngineName) {
	return mProperties.get(theSearchEngineName).getImagePath();
    }

    /**
     * get the next page url 
     *
     * @param thePagebuf the search page data
     * @return the next page url
     * @exception Exception 
     */
    public String GetNext(String thePagebuf, String theSearchEngineName) throws Exception {
	// Whitespace runs in the captured link become "%20", so "a  b" turns into "a%20b", and the
	// site URL is prefixed; unlike YellowBook, a missing link makes LastPage's result null and
	// replaceAll throws.
	return GetNextWithPrefix(kSEURL, LastPage(thePagebuf, GetNextRegExPattern()).replaceAll("\\s+", "%20"));
    }

    public void GetURLsFromPage(String thePagebuf, ArrayList theResults, String theSearchEngineName) throws Exception {
	GetTitles( theResults, thePagebuf, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int theResultsNo, String theNextPageURL, String theSearchEngineName, boolean theFirstSearch) throws Exception {
	// Any call with theFirstSearch false reports the last page, whatever the result count.
	return (IsLastPage(theResultsNo, theNextPageURL) || !theFirstSearch);
    }

    /**
     * get the <code>mNextRegEx</code>
     * <code>Pattern</code> object
     * @return the pattern
     */
    private Pattern GetNextRegExPattern() {
	// Patterns are compiled lazily into static fields shared by all instances.
	if (mNextRegEx == null)
	    mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	return mNextRegEx;
    }
    
    /**
     * get the <code>mRegEx</code>
     * <code>Pattern</code> object
     * @return the pattern
     */
    private Pattern GetRegExPattern() {
	if (mRegEx == null)
	    mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	return mRegEx;
    }
    
    /**
     * get the <code>mNoResultsRegEx</code>
     * <code>Pattern</code> object
     * @return the pattern
     */
    private Pattern GetNoResultsRegExPattern() {
	if (mNoResultsRegEx == null)
	    mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	return mNoResultsRegEx;
    }
    
    public void AddSearchEngineLocale(String theShortName, String theLongName, String theName, String theType,
            String theCategory) {
	if (mLocales == null)
	    mLocales = new Hashtable();
	// Each locale creates a single sub-engine; a repeated short name replaces the earlier entry.
	mLocales.put(kSEName + "." + theShortName, new LocalObject(theShortName, theLongName, theName, theType, theCategory));
    }

}
