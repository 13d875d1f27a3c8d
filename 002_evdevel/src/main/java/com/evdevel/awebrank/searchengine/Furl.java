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

public class Furl extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
	                                                  ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Ten per page is used only for the position approximation; GetQueryURLForPageN steps by 25.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Furl Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/looksmart.gif";
	
	// following search expression is used to extract URLs from result page - each URL is the first link inside an "item-header" block
	private static final String kRegEx = "<div\\s+class='item\\-header'>\\s+<h3>\\s+<a\\s+href=\"(.*?)\">";

	/**
	 * The patterns are compiled lazily on first use and reused afterwards.
	 */
	private static Pattern mRegEx = null;			// search expression compiled into a pattern
	
	// following search expression is used to extract number of results, eg. "Showing 1 - 10 of ..."
	private static final String kNoResultsRegEx = "<div\\s+id=\"pagination\">\\s+Showing\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+";
	private static Pattern mNoResultsRegEx = null;		// search expression compiled into a pattern
	
	/**
	 * The greedy ".*" under DOTALL picks the last href before a "Next" label on the page.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	/**
	 * Unlike the other patterns, this one is an instance field, so each Furl compiles its own
	 * copy.
	 */
	private Pattern mNextRegEx = null;
	
	private static final String kFurl = "Furl";
	
	private static final String kSEURL = "http://www.furl.net";
	
	// constructor
	public Furl()
	{
		// Registers the single sub-engine "Furl" with language "en", country "ca", both search-in
		// flags false and category "gen".
		AddSubSearchEngine("Furl", kImagePath, "en", "ca", false, false, "gen");
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		return kFurl;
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
			// Example: page 2 gives "&pos=26", page 3 gives "&pos=51".
			str = str + "&pos=" + ((aPageNumber - 1) * 25 + 1);
			return new java.net.URL(str);
		}
	}
	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int, int)
     */
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetQueryURL(com.evdevel.awebrank.searchengine.Query, int, java.lang.String)
     */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException 
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			url = url + "/search?enc=UTF-8&chn=front&keyword=" + query + "&x=0&y=0";
		}
		else
		{
			// mNextPageURL is used as a complete URL here, because GetNext has already prefixed it
			// with kSEURL.
			url = this.mNextPageURL;
		}
		
		return new URL(url);
	}
	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#ExtractResultsFromPage(java.lang.String, java.lang.String)
     */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception 
	{
		Pattern pattern = null;
		
		pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		if (matcher.find())
		{
			String noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		return "0";
	}
	
	/*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#ExtractURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
     */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next link must be stored before the following request, since GetQueryURL reads
		// mNextPageURL for any non-zero page.
		mNextPageURL = GetNext(aPage, aSEName);		// return any new page button if exsists
		// Because true is passed, IsLastPage returns false here unless no next link was found,
		// whatever the result size.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true); 
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		String next = null;
		next = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		if (next != null)
		{
			// Only the first ".jhtml&" becomes ".jhtml?", so the query string starts with '?'; a
			// null link is passed through as null.
			next = next.replaceFirst("[.]jhtml&", ".jhtml?");
		}
		return next;
	}

	/*
     * @see com.evdevel.awebrank.searchengine.SearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }
	
	/*
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#IsLastPage(int, java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception 
	{
		// The answer depends on the new-results flag and on whether a next link exists (GetNext
		// gives "" when there is none); the size is not consulted.
		return !aNewResults || aNextPageURL == null || aNextPageURL.length() == 0;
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
	
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	// "Google" has no group parent; every other sub-search engine gets an empty one
	public String GetGroupParent(String aSubSearchEngineName)
	{
		// A null name throws NullPointerException from equals.
		if (aSubSearchEngineName.equals("Google"))
		{
			return null;
		}
		
		return "";
	}
	
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}
	
	// creates a pattern from regular expression
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}
	
	// Creates a pattern from no-results search expression
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
	
	// creates a pattern from the next button search expression
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
}
