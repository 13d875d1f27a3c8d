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
 * Search engine adapter for YellowBook: one sub-engine per registered locale and per search kind,
 * business-name search ("who") or product/service search ("what"), with results scraped from the
 * HTML page by regular expressions.
 */
public class YellowBook extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
	ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineWithLocalSettings {
    
    private static final int kDefaultResultsPerPage = 10;

    /**
     * search engine name
     */
    private static final String kName = "YellowBook Engines";

    private static final String kImagePathYellowBook = "com/evdevel/awebrank/searchengine/yellowbook.gif";
    
    /**
     * Captures the href of the link whose text starts with the &#187; entity; the greedy ".*"
     * after "<html" makes the last such link in the page win.
     */
    private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"\\s+onclick[^>]*?>&#187;";
    private static Pattern mNextRegEx;
    
    /**
     * Group 1 is the business name text inside the h2 link of each result block; surrounding
     * whitespace is left outside the group.
     */
    private static final String kRegExYeloowBook = 
	"<div\\s+class=\"bizName clearBlock\">\\s*<h2>\\s*<a\\s+href=[^>]*?>\\s*(.*?)\\s*</a>";

    private static Pattern mRegExYeloowBook;

    /**
     * Matches a summary such as "<strong>1</strong> - <strong>10</strong> of
     * <strong>235</strong>"; group 1 is the total, here 235.
     */
    private static final String kNoResultsRegEx = 
	"<strong>\\d+</strong>\\s+.\\s+<strong>\\d+</strong>\\s+of\\s+<strong>(.*?)</strong>";
    private static Pattern mNoResultsRegEx;

    /**
     * Maps sub-engine names, built in AddSearchEngineLocale, to their LocalObject; it stays null
     * until the first locale is added.
     */
    private Hashtable mLocales;
    
    private static final String kSEURL = "http://www.yellowbook.com";
    
    /**
     * Prefixes of the sub-engine names; the business prefix is tested with indexOf to choose the
     * "who" parameter and the display label.
     */
    private static final String kSENameProduct = "YellowBook.product";
    private static final String kSENameBusiness = "YellowBook.business";

    public void Init() {
	InitCountryLanguage(mProperties);
    }
    
    public URL GetQueryURL1(Query theQuery, int theNextPageNo, String theSearchEngineName)
	    throws MalformedURLException, UnsupportedEncodingException {
	// With no option carried in the name, the name is used as given and option 0 is passed.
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
	// Maps the name, which may carry a search option, to the plain engine name before parsing.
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
	if (theSearchEngineName.indexOf(kSENameBusiness) != -1 ) {
	    return "YellowBook Business " + lObj.GetName();
	}
	return "YellowBook Product/Service " + lObj.GetName();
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
     * Registers every locale key as a sub-engine once, then caches the keys of mProperties; later
     * calls return the cached list even if more locales are added.
     */
    public ArrayList GetSubSearchEngineList() {
	if (mSubSearchEngineList == null) {
	    if (mLocales != null) {
		for (String lSubEngineName : (Set<String>) mLocales.keySet()) {
		    // Every locale sub-engine is registered with fixed English/US settings and the shared
		    // YellowBook image.
		    AddSubSearchEngine(lSubEngineName, kImagePathYellowBook, "en", "us", false, false, "gen");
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
       // Only one page size is offered, the default of 10 results.
       return new int[] {kDefaultResultsPerPage};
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
       // Page 0 always builds a fresh first-page URL; with page 0 GetQueryURL does not fall back
       // to mNextPageURL.
       URL url =  GetQueryURL(theQuery, 0, theSearchEngineName, theSEOption);
       if (url == null) {
   	return null;
       }
       if (thePageNo <= 1) {
   	return url;
       }
       String lQueryStr = url.toString();
       // Pages are addressed by number, so page 3 appends "&page=3" to the first-page URL.
       lQueryStr = lQueryStr + "&page=" + thePageNo;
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
	    // The captured total is passed through GetSearchResults before it is returned.
	    searchResult = GetSearchResults( searchResult );
	}
	if (found) {
	    return searchResult;
	}
	return "0";
    }    
    
    public URL GetQueryURL( Query theQuery, int pageNo, String theSearchEngineName, int theSECountryLanguageOption )
    throws MalformedURLException, UnsupportedEncodingException {
	// Any page number other than 0 reuses mNextPageURL from the last parsed page, so
	// ExtractURLsFromPage must have run first; if it is null, the URL constructor throws
	// MalformedURLException.
	String lQuery = URLEncoder.encode( theQuery.GetName(), "UTF-8");
	String lQueryStr;
	String lSEURL = kSEURL;
	if (pageNo == 0) {
	    if (theSearchEngineName.indexOf(kSENameBusiness) != -1 ) {
		lQueryStr = lSEURL + "/yellow-pages/?who=" + lQuery;
	    }
	    else {
		lQueryStr = lSEURL + "/yellow-pages/?what=" + lQuery;
	    }
	    // The location is added only when the name matches a registered locale; otherwise the
	    // search has no "where" parameter.
	    if (mLocales != null) {
		LocalObject lObj = (LocalObject)mLocales.get(theSearchEngineName);
		if (lObj != null) {
		    String lPlace = URLEncoder.encode( lObj.GetName(), "UTF-8");
		    lQueryStr = lQueryStr + "&where=" + lPlace;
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
	// A null name selects the engine-wide icon, loaded once and cached in mImage.
	if (theSearchEngineName == null) {
	    if (mImage == null)
		mImage = GetImageIcon(kImagePathYellowBook);
	    return mImage;
	}
	String lImagePath = mProperties.get(theSearchEngineName).getImagePath();
	// Per-sub-engine icons are cached by name after the first load.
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
	// The result may be null when no next link exists; trim is applied only to a found link.
	String lNextPageURL = LastPage(thePagebuf, GetNextRegExPattern());
	if (lNextPageURL != null)
	    lNextPageURL = lNextPageURL.trim();
	return lNextPageURL;
    }
    
    public void GetURLsFromPage(String thePagebuf, ArrayList theResults, String theSearchEngineName) throws Exception {
	GetTitles( theResults, thePagebuf, GetRegExYeloowBookPattern(), "UTF-8");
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
	// Patterns are compiled lazily into static fields; DOTALL lets ".*?" span line breaks in the
	// HTML.
	if (mNextRegEx == null)
	    mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	return mNextRegEx;
    }
    
    /**
     * get the <code>mRegExYeloowBook</code>
     * <code>Pattern</code> object
     * @return the pattern
     */
    private Pattern GetRegExYeloowBookPattern() {
	if (mRegExYeloowBook == null)
	    mRegExYeloowBook = Pattern.compile(kRegExYeloowBook, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	return mRegExYeloowBook;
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
	// Each locale creates two sub-engines, a business one and a product one, both sharing the same
	// locale data.
	mLocales.put(kSENameBusiness + "." + theShortName, new LocalObject(theShortName, theLongName, theName, theType, theCategory));
	mLocales.put(kSENameProduct + "." + theShortName, new LocalObject(theShortName, theLongName, theName, theType, theCategory));
    }

}
