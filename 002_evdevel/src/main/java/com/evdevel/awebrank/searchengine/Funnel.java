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

public class Funnel extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
	                                                  ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Ten results per page; GetQueryURLForPageN turns page N into the offset (N-1)*10, e.g. page 3
	 * gives "&p=20".
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Funnel";
	/**
	 * This base is prefixed both to the first-page query path and to the relative next-page path
	 * stored in mNextPageURL.
	 */
	private static final String kSEURL = "http://spiderman.funnel.co.za";
	
	// following search expression is used to extract URLs from result page - each URL is the href of a link with class "heading"
	private static final String kRegEx = "(?:start\\s+|</a>)\\-\\->\\s*<a\\s+href=\"(.*?)\"\\s+class=\"heading\">";
	
	/**
	 * The patterns are static and compiled lazily on first use, so every Funnel instance shares
	 * one compiled copy.
	 */
	private static Pattern mRegExPattern = null;			// search expression compiled into a pattern
	
	/**
	 * With DOTALL, the greedy ".*" after "<html" runs as far as it can, so the href captured is
	 * the last one directly before the next-button image.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">\\s*<img src=\"/images/button_next.gif\"";
	private static Pattern mNextRegExPattern = null;
	
	// following search expression is used to extract number of results, eg. "possible matches - showing ..."
	private static final String kNoResultsRegEx = "possible\\s+matches\\s+\\-\\s+showing\\s+(.*?)</td>";
	private static Pattern mNoResultsRegExPattern = null;		// search expression compiled into a pattern
	
	// constructor
	public Funnel() 
	{
		// Registers the single sub-engine "Funnel" with language "en", country "za", both
		// search-in flags false and category "gen".
		AddSubSearchEngine("Funnel", "com/evdevel/awebrank/searchengine/za.gif", "en", "za", false, false, "gen");
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		return "Funnel";
	}
	
	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCategory(java.lang.String)                
     */
	public String GetCategory(String aSearchEngine) 
	{
		// The name must be one registered through AddSubSearchEngine; otherwise prop is null and
		// the call throws NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
    }
	
	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetLanguage(java.lang.String)                
     */
    public String[] GetLanguage(String aSearchEngine) 
    {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.getLanguage();
    }
    
	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCountry(java.lang.String)                
     */
    public String[] GetCountry(String aSearchEngine) 
    {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.getCountry();
    }
    
	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInCountry(java.lang.String)                
     */
    public boolean GetSearchInCountry(String aSearchEngine)
    {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.isSearchInCountry();
    }
    
	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInLanguage(java.lang.String)                
     */
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.isSearchInLanguage();
    }
    
	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSubSearchEngineList()
     */
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the image-path keys; sub-engines added after the first call
		// do not appear in it.
		if (mSubSearchEngineList == null)
		{
			// if the sub-search engine list is not computed yet then compute it from paths map
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		
		return this.mSubSearchEngineList;		
	}

	/*
	 * This methos is used to build the URL for a specified page
	 * @see ISearchEnginePageN#GetQueryURLForPageN(Query, int, String)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
	{
		// Page number 0 makes GetQueryURL build the fresh first-page query instead of following
		// mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry);		// Get initial URL
		if (url == null)
		{
			return null;
		}
		
		// Page 1, page 0 and negative numbers all return the first-page URL unchanged.
		if (aPageNumber <= 1)
		{
			return url;
		}
		else
		{
			String str = url.toString();
			// The offset skips earlier pages: page 2 gives "&p=10", page 5 gives "&p=40".
			str = str + "&p=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
			return new java.net.URL(str);
		}
	}

	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int, int)
     */
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetQueryURL(com.evdevel.awebrank.searchengine.Query, int, java.lang.String)
     */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException 
	{
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		// Any non-zero page follows mNextPageURL, a relative path, so ExtractURLsFromPage must
		// have run on the previous page first.
		if (aPageNumber == 0)
		{
			url = url + "/cgi-bin/funnel/funnel-apisearch2.pl?qt=" + query + "&col=saweb";
		}
		else
		{
			url = url + mNextPageURL;
		}
		
		return new URL(url);
	}

	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#ExtractResultsFromPage(java.lang.String, java.lang.String)
     */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception 
	{
		// extract number of results from page, eg. "possible matches - showing ...</td>"
		
		Pattern pattern = GetNoResultsRegExPattern();
		// Only the first match on the page is used for the result count.
		Matcher matcher = pattern.matcher(aPage);
		
		boolean found = false;
		String noResults = null;
		if (matcher.find())
		{
			noResults = matcher.group(1);
			found = true;
			// The captured text is turned into the count by GetSearchResults; a page without the
			// phrase reports "0".
			noResults = GetSearchResults(noResults);		// get the number of results from search expression 
		}
		
		if (found)
		{
			return noResults;
		}
		else
		{
			return "0";
		}
	}

	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#ExtractURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
     */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception 
	{
		// URLs are collected before the next link is stored, because GetQueryURL uses mNextPageURL
		// for the following request.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());		// return any new page button if exsists
		
		// An empty next link means the last page; the length check needs LastPage to return a
		// non-null string.
		boolean lastPage = mNextPageURL.length() == 0; 
		// A next button with no extracted URLs means the result pattern no longer matches the
		// page, so this throws instead of quietly ending.
		if (!lastPage && aResult.size() == 0)
		{
			throw new Exception("Empty result array.");
		}
		return lastPage;
	}

	/*
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() 
	{
		return kName;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage(java.lang.String)
	 */
	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses the shared mImage; any other country gets its own cached icon,
		// loaded from the same gif.
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage  = GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");
				
			}
			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null)
			{
				image  = GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}	
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetImageName(java.lang.String)
	 */
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	// Based on page that was returned by search engine, check if another next page button exsists (...next 10) 
	public String GetNext(String aPage, String aSearchEngineName) throws Exception 
	{
		// The relative link is made absolute with kSEURL, and a null or empty result is normalised
		// to "".
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		if (nextUrl == null || nextUrl.length()==0)
		{
			nextUrl = "";
		}
		return nextUrl;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#IsLastPage(int, java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Delegates to the two-argument base version; the engine name and the new-results flag are
		// ignored.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	// creates a pattern from regular expression
	private Pattern GetRegExPattern()
	{
		if (mRegExPattern == null)
		{
			// CASE_INSENSITIVE and DOTALL let tags match whatever their case and across line
			// breaks.
			mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExPattern;
	}
	
	// creates a pattern from the next button search expression
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegExPattern == null)
		{
			mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExPattern;
	}
	
	// Creates a pattern from no-results search expression
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegExPattern == null)
		{
			mNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegExPattern;
	}
}
