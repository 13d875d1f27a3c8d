/*
 * Adapts one web search engine to the ranking framework: it builds query URLs, scrapes result
 * links, titles and descriptions with regular expressions, and reads the estimated hit count. The
 * constructor registers a single sub-engine under kSEName, and the per-name getters read its
 * settings from the inherited mProperties map. Paging holds state: ExtractURLsFromPage saves the
 * scraped next-page link in mNextPageURL, and GetQueryURL with a nonzero page number returns that
 * saved link, so each page must be parsed before the URL of the page after it is requested. The
 * three patterns are static and compiled on first use.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class SonicRun extends SearchEngine implements ISearchEngine,
													  ISearchEngine2,
													  ISearchEnginePageN,
													  ISearchEngineParser,
													  ISearchEngineTitleDescription,
													  ISearchEngineResults {

	// Regular expression for results
	// Group 1 = url
	// GROUP 2 = title
	// GROUP 3 = description
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * Has a leading space and is returned by GetName, while GetDisplayName returns kSEName without
	 * it.
	 */
	private static final String kName = " SonicRun";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/sonicrun.gif";
	/**
	 * Each match starts at a numbered entry such as "3.&nbsp;</font>" and takes the first anchor
	 * after it. The font block up to "<br>" is optional, so an entry with no description still
	 * matches and leaves group 3 empty. The match stops at the next "<span".
	 */
	private static final String kRegExUrlTitleDescription = "\\d+\\.&nbsp;</font>.*?<a\\s+href=\"([^\"]*?)\">(.*?)</a>.*?(?:<font\\s+style=\"font\\-family\\:\\s+arial,\\s+helvetica,\\s+sans\\-serif;\\s+font\\-size\\:\\s+12px;\">\\s*(.*?)\\s*<br>)*\\s*<span";
	private static Pattern mRegEx = null;

	//Regular expresion for next page
	// Group 1 = URL for the next page
	private static final String kNextRegEx = "html.*href=([^>]*?)>Next";
	/**
	 * Holds a greedy ".*" after "html", so it backtracks to the last "href=" that is followed
	 * directly by ">Next". The captured value runs up to the first '>' and keeps any quotes.
	 */
	private static Pattern mNextRegEx = null;
	
	// Regexp for results
	// GROUP 1 = Results
	private static final String kNoResultsRegEx = "<b>\\d+\\-\\d+</b>\\s+\\(out\\s+of\\s+about\\s+(.*?)\\s+total";
	/**
	 * For "<b>1-10</b> (out of about 1,234 total", group 1 is "1,234".
	 */
	private static Pattern mNoResultsRegEx = null;
	
	private static final String kSEName = "SonicRun";
    private static final String kSEURL = "http://search.sonicrun.com";

    public SonicRun() {
        super();
        
        // Registers the one sub-engine this class defines, under kSEName and with the shared image
        // path.
        AddSubSearchEngine(kSEName, kImagePath, "en", "ca", false, false, "gen");
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetDisplayName(java.lang.String)
 */
    public String GetDisplayName(String seName) { 
    	// Returns the same name whatever seName is.
    	return kSEName;
    }
    
/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCategory(java.lang.String)
 */
    public String GetCategory(String seName) {
        // If seName was never registered, get returns null and this call throws
        // NullPointerException. The getters below behave the same way.
        return mProperties.get(seName).getCategory();
    }
    
/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetLanguage(java.lang.String)
 */
    public String[] GetLanguage(String seName) {
    	return mProperties.get(seName).getLanguage();
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCountry(java.lang.String)
 */
    public String[] GetCountry(String seName) {
    	return mProperties.get(seName).getCountry();
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInCountry(java.lang.String)
 */
    public boolean GetSearchInCountry(String seName) {
    	return mProperties.get(seName).isSearchInCountry();
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInLanguage(java.lang.String)
 */
    public boolean GetSearchInLanguage(String seName) {
    	return mProperties.get(seName).isSearchInLanguage();
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSubSearchEngineList()
 */
    public ArrayList GetSubSearchEngineList() {
        // The list is built from the mProperties keys once and then cached, so engines registered
        // after the first call are not listed.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();

            Enumeration e = mProperties.keys();

            while(e.hasMoreElements())
            	mSubSearchEngineList.add(e.nextElement());
        }
        
        return mSubSearchEngineList;
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.searchengine.Query, int, java.lang.String)
 */
    public URL GetQueryURLForPageN(Query query, int pageN, String seName) throws MalformedURLException, UnsupportedEncodingException {
    	// First page
        URL url = GetQueryURL(query, 0, seName);

        if (url == null)
            return null;

        // Page numbers 0 and 1 both return the first-page URL unchanged.
        if (pageN <= 1)
         	return url;

        String strURL = url.toString();
        // The offset is (pageN - 1) * 10 + 1: pageN 2 gives start=11 and pageN 3 gives start=21.
        int firstResult =  (pageN - 1) * 10 + 1;
        
        // Uses '&' because the first-page URL already has a query string.
        strURL += "&start=" + firstResult;

        return new URL(strURL);
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#GetPageAproximationForPosition(int)
 */
    public int GetPageAproximationForPosition(int position) {
        // Assumes kDefaultResultsPerPage, which is 10 results a page.
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetQueryURL(com.evdevel.awebrank.searchengine.Query, int, java.lang.String)
 */
    public URL GetQueryURL(Query query, int pageNo, String seName) throws MalformedURLException,
                                                                            UnsupportedEncodingException {

		String strURL = "";
		// Encodes the query as UTF-8 form data, so "new cars" becomes "new+cars".
		String queryString = URLEncoder.encode(query.GetName(),"UTF-8");

		// Only pageNo 0 builds a fresh URL. Any other value reuses the link saved from the last
		// parsed page and ignores query.
		if (pageNo == 0) {
            strURL = kSEURL; 

            strURL += "/search.jsp?query=" + queryString + "&search_type=web&hitsPerSite=1";
		} else {
			// Holds the value GetNext stored during the previous ExtractURLsFromPage call, so it
			// is only meaningful after that call.
			strURL = mNextPageURL;
		}

		return new URL(strURL);
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#ExtractURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
 */
    public boolean ExtractURLsFromPage(String page, ArrayList urls, String seName) throws Exception {
		// The order matters: URLs are appended first, then the next link is saved, then the saved
		// link and the new list size decide whether this is the last page.
		GetURLsFromPage(page, urls, seName);

    	// Get the next page url
    	mNextPageURL = GetNext(page, seName);
    	
    	// Passes true, so the answer depends only on the two-argument IsLastPage.
    	return IsLastPage(urls.size(), mNextPageURL, seName, true);
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#ExtractResultsFromPage(java.lang.String, java.lang.String)
 */
    public String ExtractResultsFromPage(String page, String seName) throws Exception {
    	// first determine if there are any results
    	Pattern nrPattern = GetNoResultsRegExPattern();
    	Matcher nrMatcher = nrPattern.matcher(page);
    	Matcher nrMatcher2 = null;
    	String sRetVal = null;
    	
    	// Only the first match is used, and its captured count text goes to GetSearchResults.
    	if (nrMatcher.find()) {
    		sRetVal = GetSearchResults(nrMatcher.group(1));
    		
    		return sRetVal;
    	} else {
    		// A page without the "out of about ... total" text reports "0" as a string, not null.
    		return "0";
    	}
    }


/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext(java.lang.String, java.lang.String)
 */
    public String GetNext(String page, String seName) throws Exception {
        // Applies the inherited LastPage to the next-link pattern.
        return LastPage(page, GetNextRegExPattern());
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngineTitleDescription#GetURLsTitleDescriptionFromPage(java.lang.String, java.util.ArrayList, java.lang.String, boolean)
 */
    public void GetURLsTitleDescriptionFromPage(String page, ArrayList urls, String seName, boolean isTitleDescriptionEnabled) throws Exception {
    	// Maps seName through GetSearchEngineName before parsing. The parse itself never uses the
    	// name.
    	GetURLsFromPage(page, urls, GetSearchEngineName(seName), isTitleDescriptionEnabled);
    }
        
/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
 */
    public void GetURLsFromPage(String page, ArrayList urls, String seName) throws Exception {
    	// Parses with title and description capture turned off.
    	GetURLsFromPage(page, urls, seName, false);
    }
        
/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String, boolean)
 */
    public void GetURLsFromPage(String page, ArrayList urls, String seName, boolean isTitleDescriptionEnabled) throws Exception {
    	// Decodes with UTF-8, the same as GetEncoding.
    	GetURLs(urls, page, GetRegExPattern(), "UTF-8", isTitleDescriptionEnabled);
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#IsLastPage(int, java.lang.String, java.lang.String, boolean)
 */
    public boolean IsLastPage(int size, String nextPageURL, String seName, boolean isTitleDescriptionEnabled) throws Exception {
        // The second operand is true whenever isTitleDescriptionEnabled is false, so any call with
        // false reports the last page.
        return (IsLastPage(size, nextPageURL)) || (!isTitleDescriptionEnabled == true);
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
 */
    public String GetName() {
        return kName;
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage(java.lang.String)
 */
    public ImageIcon GetImage(String seName) {
        
        ImageIcon resizedImage = null;
        
        // A null name uses the single cached mImage. Each other name gets its own cached icon in
        // mImageObjects, and all of them are loaded from kImagePath.
        if (seName == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            
            return mImage;
        }

        // The first call for a name loads and stores the icon, and later calls return the stored
        // one.
        if ((resizedImage = mImageObjects.get(seName)) == null){
            resizedImage = GetImageIcon(kImagePath);
            mImageObjects.put(seName, resizedImage);
        }

        return resizedImage;
    }

    public String GetEncoding(){
    	return "UTF-8";
    }

/*
 * (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImageName(java.lang.String)
 */
	public String GetImageName(String seName) {
		// Returns the path that was registered in the constructor.
		return mProperties.get(seName).getImagePath();
	}

    private Pattern GetRegExPattern() {
    	// DOTALL lets ".*?" cross line breaks in the HTML, and CASE_INSENSITIVE accepts tags in
    	// any case.
    	if (mRegEx == null)
    		mRegEx = Pattern.compile(kRegExUrlTitleDescription, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    	return mRegEx;
    }
    
    private Pattern GetNextRegExPattern() {
    	// Uses the same flags, so the greedy ".*" can span the whole page.
    	if (mNextRegEx == null)
    		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    	return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
    	// Uses the same flags as the other patterns.
    	if (mNoResultsRegEx == null)
    		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    	return mNoResultsRegEx;
    }
}
