/*
 * Searches a product site and scrapes its listing pages, returning each result's link, title and
 * description. The query goes into the URL path, and the page number is the trailing "<n>.html"
 * segment. ExtractURLsFromPage collects results and stores the btnNext link in mNextPageURL, which
 * GetQueryURL returns for any nonzero start. ExtractResultsFromPage reads the product count from
 * the results header. The three compiled patterns are static and shared by every instance.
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

public class Alibaba extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription{

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Alibaba";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/alibaba.gif";
	/**
	 * Group 1 is the result link and group 2 the anchor text. The tempered "(?!<div class=box...)"
	 * part keeps the optional description (group 3) from being taken from a later result box.
	 */
	private static final String kRegEx = "<div\\s+class=\"box\\d+\">.*?<h2>\\s*<a[^>]*?href=\"([^\"]*?)\"[^>]*?>(.*?)</a>(?:(?:(?!<div\\s+class=\"box\\d+\">).)*?<div\\s+class=\"description\">\\s*(.*?)\\s*</div>)?";
	private static Pattern mRegEx;
	/**
	 * The greedy ".*" after "<body" makes the match land on the last btnNext anchor in the page.
	 */
	private static final String kNextRegEx = "<body.*<a\\s+class=\"btnNext\"\\s+href=\"([^\"]*?)\"";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 captures the text before " Products" in the search summary, which is taken as the
	 * total count.
	 */
	private static final String kNoResultsRegEx = "<b>Search\\s*\\:\\s*<span\\s+class='keywords'>[^<]*?</span></b>\\s*<strong>(.*?)\\s+Products</strong>";
    private static Pattern mNoResultsRegEx;
    private static final String kSEName = "Alibaba";
    private static final String kSEURL = "http://www.alibaba.com";


	public Alibaba()
	{
		// Registers one sub-engine keyed by kSEName with language "en", country "us", both
		// search-in flags false and category "gen".
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}
	
	public String GetDisplayName(String theKey) {
		return kSEName;
	}
	
	public String GetCategory(String theKey)
	{
		// An unregistered key makes get return null, so this throws NullPointerException. The same
		// applies to the other property getters.
		return mProperties.get(theKey).getCategory();
	}
	
	public String[] GetLanguage(String theKey)
	{
		return mProperties.get(theKey).getLanguage();
	}
	
	public String[] GetCountry(String theKey)
	{
		return mProperties.get(theKey).getCountry();
	}
	
	public boolean GetSearchInCountry(String theKey)
	{
		return mProperties.get(theKey).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String theKey)
	{
		return mProperties.get(theKey).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Filled once from the mProperties keys on the first call, then reused.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			
			for (Enumeration e = mProperties.keys(); e.hasMoreElements(); ) 
			{
				Object key = e.nextElement();
				mSubSearchEngineList.add(key);
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query theQuery, int pageno, String key) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(theQuery, 0, key);
		if (url == null)
		{
			return null;
		}
		// Page numbers of 1 or lower return the first-page URL as built.
		if (pageno <= 1)
		{
			return url;
		}
		
		// the page number is the trailing "<n>.html" part of the URL
		String result = url.toString().replaceAll("\\d+\\.html", pageno+".html");
		
		return new URL(result);
	}
	
	public int GetPageAproximationForPosition(int pos)
	{
		return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int nextPageStart, String subEngine) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		String encodedQuery = URLEncoder.encode(query.GetName(),"UTF-8");
		
		String sebaseURL = kSEURL;

		String URLString;
		// A nonzero start ignores its value and returns the link stored by the last
		// ExtractURLsFromPage call.
		if (nextPageStart == 0)
		{
			URLString = new StringBuffer().append(sebaseURL).append("/products/").
				append(encodedQuery).append("/------------20----------------/1.html").toString();
		}
		else
		{
			URLString = mNextPageURL;
		}
		
		url = new URL(URLString);
		
		return url;
	}
	
	public String ExtractResultsFromPage(String thePage, String subEngine) throws Exception
	{
		String results = null;
		boolean isResult = false;
		Matcher m = GetNoResultsRegExPattern().matcher(thePage);
		// If the header is missing, the method returns "0". Otherwise the captured text goes to
		// GetSearchResults.
		if (m.find())
		{
			results = m.group(1);
			isResult = true;
		}
		if (isResult)
		{
			return GetSearchResults(results);
		}
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String thePage, ArrayList theList, String subEngine) throws Exception
	{
		GetURLsFromPage(thePage, theList, subEngine);
		// Stored for the next GetQueryURL call with a nonzero start.
		mNextPageURL = GetNext(thePage, subEngine);
		
		// Passing true turns off the "|| !allowDuplicate" part, so only the base count and
		// next-link check decide the result.
		return IsLastPage(theList.size(), mNextPageURL, subEngine, true);
	}

	public String GetNext(String thePage, String subEngine) throws Exception
	{
		// Unlike the URL builder, the found link is returned with no base prefix added.
		return LastPage(thePage, GetNextRegExPattern());
	}
	
	public void GetURLsTitleDescriptionFromPage(String thePage, ArrayList theList, String subEngine, boolean allowDuplicate) throws Exception
	{
		// The sub-engine key is first mapped through GetSearchEngineName before being passed on.
		GetURLsFromPage(thePage, theList, GetSearchEngineName(subEngine), allowDuplicate);
	}

	public void GetURLsFromPage(String thePage, ArrayList theList, String key) throws Exception {
		// This three-argument form always passes allowDuplicate false.
		GetURLsFromPage(thePage, theList, key, false);
	}

	public void GetURLsFromPage(String thePage, ArrayList theList, String subEngine, boolean allowDuplicate) throws Exception {
		GetURLs(theList, thePage, GetRegExPattern(), "UTF-8", allowDuplicate);
	}

	public boolean IsLastPage(int thesize, String theNextURL, String subEngine, boolean allowDuplicate) throws Exception
	{
		// Example: with allowDuplicate false this is true even when results and a next link exist.
		return IsLastPage(thesize, theNextURL) || !allowDuplicate;
	}
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String subEngine) 
	{
		// A null key shares mImage. Other keys are cached one per key in mImageObjects, all loaded
		// from the same kImagePath.
		if (subEngine == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(subEngine);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(subEngine, image);
		}
		
		return image;
	}
	
	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String theKey)
	{
		return mProperties.get(theKey).getImagePath();
	}
	
	private Pattern GetRegExPattern() 
	{
		if (mRegEx == null) 
		{
			// Compiled once. CASE_INSENSITIVE and DOTALL let the tags match in any case and span
			// line breaks.
			mRegEx = Pattern.compile(kRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() 
	{
		if (mNextRegEx == null) 
		{
			mNextRegEx = Pattern.compile(kNextRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern() 
	{
		if (mNoResultsRegEx == null) 
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
	
}
