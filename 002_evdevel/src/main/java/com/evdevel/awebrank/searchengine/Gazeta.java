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

public class Gazeta extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
	                                                  ISearchEnginePageN, ISearchEngineParser
{
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Gazeta";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/gazeta.gif";
	
	/**
	 * The base already ends with a page path, so the query is appended starting with '?'.
	 */
	private static final String kSEURL = "http://szukaj.gazeta.pl/internet/0,0.html";
	
	// extracts the result URLs: the first link inside each "sz_tytul" block
	private static final String kRegEx = "<div\\s+class=\"sz_tytul\">\\s+<a\\s+href=\"(.*?)\">";
	
	/**
	 * The patterns are static and compiled lazily on first use, so all instances share them.
	 */
	private static Pattern mRegExPattern = null;			// search expression compiled into a pattern
	
	/**
	 * The greedy ".*" under DOTALL captures the last href before the next-button image.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">\\s*<img src=\"inc/logo/button_next.gif\"";
	private static Pattern mNextRegExPattern = null;
	
	/**
	 * Captures the text inside the parentheses that follow "Strony WWW", which GetSearchResults
	 * then turns into the count.
	 */
	private static final String kNoResultsRegEx = "Strony\\s+WWW\\s+[(](.*?)[)]";
	private static Pattern mNoResultsRegExPattern = null;		// search expression compiled into a pattern
	
	// constructor
	public Gazeta()
	{
		// Registers the single sub-engine "Gazeta" with language "pl", country "pl", both
		// search-in flags false and category "gen".
		AddSubSearchEngine("Gazeta", kImagePath, "pl", "pl", false, false, "gen");
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		return "Gazeta";
	}
	
	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCategory(java.lang.String)                
     */
	public String GetCategory(String aSearchEngine) 
	{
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
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(Query, int, String)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry);		// Get initial URL
		if (url == null)
		{
			return null;
		}
		
		if (aPageNumber <= 1)
		{
			return url;
		}
		else
		{
			String str = url.toString();
			// The base is always built with start=0, so page 3 ends in "&start=0&ktory=3".
			str = str + "&ktory=" + aPageNumber;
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
		// The query goes into both "q" and "slowo"; start is page*10, e.g. page 0 gives start=0
		// and page 2 gives start=20.
		url = url + "?as_eq=&as_sitesearch=&q=" + query + "&slowo=" + query + "&num=10&start=" + (aPageNumber * kDefaultResultsPerPage);
		return new URL(url);
	}
	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#ExtractResultsFromPage(java.lang.String, java.lang.String)
     */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception 
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		
		boolean found = false;
		String noResults = null;
		if (matcher.find())
		{
			noResults = matcher.group(1);
			found = true;
			noResults = GetSearchResults(noResults);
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
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		
		// Whether this is the last page depends only on whether a next button is present on the
		// page.
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());		// return any new page button if exsists
		
		boolean lastPage = mNextPageURL.length() == 0; 
		// A next button with no extracted URLs means the result pattern did not match, so this
		// throws instead of ending silently.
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
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage  = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null)
			{
				image  = GetImageIcon(kImagePath);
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
		// This always returns null, whatever page is passed.
		return null;		// no more pages..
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
		// The answer depends only on the new-results flag.
		return !aNewResults;
	}

	// creates a pattern from regular expression
	private Pattern GetRegExPattern()
	{
		if (mRegExPattern == null)
		{
			// CASE_INSENSITIVE and DOTALL let the match span line breaks and ignore tag case.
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
