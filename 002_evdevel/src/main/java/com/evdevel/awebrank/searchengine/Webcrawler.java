/*
 * Builds search URLs for one registered sub engine, parses its result pages, and reports image,
 * category and grouping details to the SearchEngine base. A query starts with GetQueryURL or
 * GetQueryURLForPageN. Each fetched page then goes through ExtractURLsFromPage, which collects
 * result links and stores the next-page link in the inherited mNextPageURL. A later GetQueryURL
 * call with a nonzero page number returns that stored link, so each page must be parsed before the
 * next is requested. ExtractResultsFromPage reads the total hit count on its own, and the three
 * patterns are compiled once and kept in static fields.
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

public class Webcrawler extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
	private static final int		kDefaultResultsPerPage =    10;
	private static final String		kName =     " Webcrawler";
	private static final String		kImagePath =    "com/evdevel/awebrank/searchengine/webcrawler.gif";
	private static final String		kSEName =   "Webcrawler";
	/**
	 * Group 1 is the text a result link writes into window.status on mouse-over; the lazy group
	 * stops at the first quote followed by ";return".
	 */
	private static final String     kRegEx =    "class=\"resultsLink\"\\s+onMouseOver=\"window.status='(.*?)';return";
	private static Pattern			mRegEx =    null;
	/**
	 * With DOTALL the greedy ".*" backtracks from the end of the page, so group 1 is the href that
	 * sits closest before the last "Next" that fits the pattern.
	 */
	private static final String     kNextRegEx =    "<html.*href=\"(.*?)\">Next";
	private static Pattern			mNextRegEx =    null;
	private static final String	    kNoResultsRegEx = "All\\s+Search\\s+Engines(?:&nbsp;\\s+|\\s+)\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)</span>";
	private static Pattern			mNoResultsRegEx = null;
	
    public Webcrawler()
    {
        super();
	    // Registers the single sub engine under kSEName, and mProperties then answers the Get...
	    // lookups below for that name.
	    AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

	public String GetCategory(String searchEngine)
	{
		// A name that was never registered gives a null prop, and the next line then throws
		// NullPointerException.
		SearchEngineProperties  prop =  mProperties.get(searchEngine);
		return prop.getCategory();
	}
	    
    public String GetDisplayName(String searchEngine)
    {
        return kSEName;
    }
    
    public String[] GetLanguage(String searchEngine)
    {
		SearchEngineProperties  prop =  mProperties.get(searchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String searchEngine)
	{
		SearchEngineProperties  prop =  mProperties.get(searchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String searchEngine)
	{
		SearchEngineProperties  prop =  mProperties.get(searchEngine);
		return prop.isSearchInCountry();
	}
	
    public boolean GetSearchInLanguage(String searchEngine)
    {
		SearchEngineProperties  prop =  mProperties.get(searchEngine);
		return prop.isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		Enumeration     en;
		
        // The list is built once from the keys of mImagePaths and reused, so sub engines
        // registered after the first call never appear; the order follows the key enumeration.
        if (mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
			en = mImagePaths.keys();
				
			while (en.hasMoreElements()){
					mSubSearchEngineList.add(en.nextElement());
			}
        }
		
		return mSubSearchEngineList;
	}
	
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        URL                 url = null;
        String              urlStr = null;
        StringBuffer        bf = null;
		
        url = GetQueryURL(aQuery, 0, searchEngineName);
		
		if (url == null) return null;
        
		urlStr = url.toString();
		
		bf = new StringBuffer(urlStr);
            // The offset in the path is the 1-based index of the first result at 10 per page: page
            // 1 gives 1, and page 3 gives (3 - 1) * 10 + 1 = 21. The query is encoded again and
            // placed near the end of the path.
            bf.append("/").append((aPageNumber - 1) * 10 + 1).append("/20/2/-/0/0/1/1/1/1/-/-/-/").
                append("on4%253A1110809993849%253A0%253A/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/").
                append(URLEncoder.encode(aQuery.GetName(), "UTF-8")).
                append("/-/1/-/-/-/-/-/-/-/-/-/-/0");
		
		url = new URL(bf.toString());
			
		return url;
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException
	{
		URL         url = null;
		String      queryStr = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String      urlStr = "http://www.webcrawler.com";
		
		// Page 0 builds a fresh search URL; any other page number returns whatever mNextPageURL
		// the last ExtractURLsFromPage call left.
		if (aPageNumber == 0){
			urlStr = new StringBuffer().append("http://msxml.webcrawler.com/info.wbcrwl/search/web/").
					append(queryStr).toString();
		} else {
			urlStr = mNextPageURL;
		}
		
		// URLEncoder already turns the spaces in the query into "+", so this only changes spaces
		// inside a stored next-page link.
		urlStr = urlStr.replaceAll(" ", "%20");
		
		// a sub search engine name other than the default one replaces the host
		if (searchEngineName != null && searchEngineName.compareToIgnoreCase(kSEName) != 0){
			urlStr = urlStr.replaceFirst("webcrawler.com", searchEngineName);
		}
		
		url = new URL(urlStr);
		
		return url;
	}
	
	public String ExtractResultsFromPage(String aPage, String searchEngineName) throws Exception
	{
		Pattern         pattern = GetNoResultsRegExPattern();
		Matcher         matcher = pattern.matcher(aPage);
		String          noResults = null;
		
		// Group 1 is the text after "of" up to the closing span; without the banner the count is
		// "0" and GetSearchResults is not called.
		if (matcher.find()){
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
		} else {
			noResults = "0";
		}
		
		return noResults;
	}
    
    public boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String searchEngineName) throws Exception
    {
		// Matches are appended, so IsLastPage sees the full size of aResult, including entries the
		// caller put there earlier.
		GetURLsFromPage(aPage, aResult, searchEngineName);
        // The link is kept for the next GetQueryURL call with a nonzero page number.
        mNextPageURL = GetNext(aPage, searchEngineName); 
        return IsLastPage(aResult.size(), mNextPageURL, searchEngineName, false);
    }
	
	public String GetNext(String aPage, String searchEngineName) throws Exception
	{
		return LastPage(aPage, GetNextRegExPattern());
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String searchEngineName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String searchEngineName, boolean aNewResults) throws Exception
	{		
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName()
	{
		return kName;
	}
	
    public ImageIcon GetImage(String country)
    {
        ImageIcon           image;
		
        // A null country shares one lazily loaded icon; every other country key gets its own
        // cached icon, loaded from the same kImagePath.
        if (country == null){
			if (mImage == null){
				mImage = GetImageIcon(kImagePath);
			}
			
            return mImage;
		}
		
		image =   mImageObjects.get(country);
		
        if (image == null){
			image = GetImageIcon(kImagePath);
            mImageObjects.put(country, image);
		}
		
		return image;
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String searchEngine)
	{
		return mImagePaths.get(searchEngine);
	}
	
	private Pattern GetRegExPattern()
	{
		// Compiled on first use; both flags let the pattern span lines and ignore case.
		if (mRegEx == null){
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null){
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegEx;
	}

	public String GetSubmissionURL(String aSearchEngine)
	{
		return null;
	}

	public String GetGroupParent(String aSearchEngine)
	{
		return "Dogpile";
	}

	public String GetDescriptionURL(String aSearchEngine)
	{
		return "webcrawler.html";
	}
    
	public String GetImageURL(String aSearchEngine)
	{
		return "webcrawler.gif";
	}
}
