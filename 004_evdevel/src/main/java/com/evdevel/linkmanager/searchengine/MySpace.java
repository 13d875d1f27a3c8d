/*
 * Adapts the MySpace site search to the search engine framework: it builds result-page URLs, pulls
 * result URLs and result counts out of the returned HTML, and pages through site: queries by
 * itself. Regex patterns are compiled lazily into static fields on first use. GetSearchTargetQuery
 * starts a site: search at page 1 and records the domain. Each later GetNext call raises the page
 * number and rebuilds the URL from that stored state. GetQueryURL and GetQuery clear the flag, so
 * GetNext returns null for those searches.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Unlike the patterns and the icon, the paging state (mSearchTargetQuery, mPageNumber,
 * mCurrentDomain) belongs to each instance.
 */
public class MySpace extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {
	
	private static final String kName = "MySpace";

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/myspace.gif";
	
	private static Pattern mRegEx = null;
	
	private static Pattern mExcludeSponsoredRegEx = null;
	
	private static Pattern mExtractPattern = null;
	
	private static ImageIcon mImage = null;
	
	private static ArrayList mSubSearchEngineList = null;
	
	private static HashMap mSeParams = null;
	
	/**
	 * True only while a site: search started through GetSearchTargetQuery is being paged; GetNext
	 * checks it to decide whether it can build a next URL.
	 */
	boolean mSearchTargetQuery = false;
	
	/**
	 * Stays -1 until the first site: query sets it to 1.
	 */
	int mPageNumber = -1;
	
	String mCurrentDomain = null;
	
	@Override
	public int ExtractResultsFromPage(String aBodyPart, String aUserId) 
    throws Exception
	{
		// For a page text like "1-10 of 1,234 results", group 1 is "1,234". It goes through
		// GetSearchResults before base-10 parsing. Without a match the method returns 0 and never
		// parses.
		Matcher matcher = GetExtractPattern().matcher(aBodyPart);
		boolean result = false;
		String results_str = new String("");
		if (matcher.find())
		{
			result = true;
			// the first group is the actual number of results
			results_str = matcher.group(1);
		}
		results_str = GetSearchResults(results_str);
		if (result)
			return Integer.parseInt(results_str, 10);
		else
			return 0;
	}

	@Override
	public String GetDisplayName(String aSubSearchEngine) {
		return kName;
	}

	@Override
	public String GetEncoding() {
		return "UTF-8";
	}

	@Override
	public ImageIcon GetImage(String aSubSearchEngine) {
		if (mImage == null)
        {
            mImage = GetImageIcon(kImagePath);
        }
        return mImage;  
	}

	@Override
	public String GetName() {
		return kName;
	}

	@Override
	public String GetNext(String aHtmlBody, String aUrl) throws Exception {
		if (mSearchTargetQuery)
		{
			// The page number is raised before the URL is rebuilt, so the first call after a site:
			// search starts asks for page 2. Passing true keeps the stored domain and page instead
			// of restarting. The aUrl argument is not used.
			mPageNumber ++;
			return GetSearchTargetQuery(mCurrentDomain, true).toString();
		}
		return null;
	}

	/**
	 * Builds the link: query URL; the page number is the query index plus one.
	 */
	@Override
	public URL GetQueryURL(String aNewQuery, int aQueryIndex, String aUserId) 
	throws MalformedURLException, UnsupportedEncodingException 
	{
		// Clearing the site-paging flag makes a later GetNext return null; these searches page
		// only through aQueryIndex, where index 0 gives pg=1.
		mSearchTargetQuery = false;
		URL url = null;
		String queryURL = null;
		String query_encoded = null;
		// The "link:" prefix is added after encoding, so its colon stays literal while the query
		// text itself is UTF-8 form-encoded.
		query_encoded = "link:" + URLEncoder.encode(aNewQuery, GetEncoding());

		queryURL = "http://searchservice.myspace.com" +
				"/index.cfm?fuseaction=sitesearch.results" +
				"&type=Web" +
				"&qry=" + query_encoded +
				"&submit=Search&pg=" + (aQueryIndex + 1);
				
		url = new URL(queryURL);
		return url;
	}

	/**
	 * 
	 * @see ISearchEngine#GetQueryURL(String, int, String, Object)
	 */
	public URL GetQueryURL(String aNewQuery, int aQueryIndex, String aUserName, Object aParams) 
    throws MalformedURLException, UnsupportedEncodingException
	{
		return null;
	}
	
	@Override
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add(kName);
		}
		return mSubSearchEngineList;
	}

	@Override
	public void GetURLsFromPage(String ibody, ArrayList urlqueue,
			HashSet aChecksumSet, String aUserId) throws Exception {
		
		// When both the "Search Results" header and the numeric pagination nav are found, only the
		// markup between them is scanned for URLs. Otherwise the whole page is scanned.
		Matcher matcher = GetExcludeSponsoredRegExPattern().matcher(ibody);
		if (matcher.find())
		{
            GetURLs(urlqueue, aChecksumSet, matcher.group(1), GetRegExPattern(), GetEncoding());
            return;
        }
        else
        {
            GetURLs(urlqueue, aChecksumSet, ibody, GetRegExPattern(), GetEncoding());
            return;
        }
	}

	@Override
	public boolean IsLastPage(int aQueryIndex, String aBodyPart,
			String aUserName,
			boolean bNextOK) throws Exception {
		// The decision rests only on bNextOK; the query index and the body are not consulted.
		return !bNextOK;
	}

	/**
     * @return always true
     */    
    public boolean IsUpdateAvailable()
    {
        
        return true;
    }
	@Override
	public void BuildSEParameters() {
		// Replaces the shared static map with an empty one; GetQueryParameters creates it lazily
		// if this was never called.
		mSeParams = new HashMap();
	}

	@Override
	public int GetMaxParameterIndex() {
		return 0;
	}

	@Override
	public String GetParameterDescription(String aSubSearchEngine,
			int aParamIndex) {
		return null;
	}

	@Override
	public int[] GetParameterType(int aParamIndex) {
		return null;
	}

	/**
	 * 
	 * @see ISearchEngine#GetQuery(String, String, HashMap, int)
	 */
	@Override
	public URL GetQuery(String aNewQuery, String aSubSearchEngine,
			HashMap mapParams, int aQueryIndex) throws MalformedURLException
	{
		mSearchTargetQuery = false;
		URL url = null;
		String queryURL = null;
		
		String query_encoded = null;
		// Any encoding failure is swallowed here, and the null check below falls back to the raw
		// query text.
		try
		{
			query_encoded = URLEncoder.encode(aNewQuery, GetEncoding());
		}
		catch (Exception ex1)
		{

		}
		if (query_encoded == null)
			query_encoded = aNewQuery;

		queryURL = "http://searchservice.myspace.com" +
				"/index.cfm?fuseaction=sitesearch.results" +
				"&type=Web" +
				"&qry=" + query_encoded +
				"&submit=Search&pg=" + (aQueryIndex + 1);

		url = new URL(queryURL);
		return url;
	}

	@Override
	public HashMap GetQueryParameters(String aSubSearchEngine) {
		if (mSeParams == null)
			mSeParams = new HashMap();
		return mSeParams;
	}

	@Override
	public String GetValueDescription(String aSubSearchEngine, int aParamIndex,
			int aValueIndex) {
		return null;
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// Group 1 is the href of the anchor with class "url" inside the h4 of each result's
			// details list.
			mRegEx = Pattern.compile(
					"<ul class=\"details\">\\s+" +
					"<li>\\s+" +
					"<h4>\\s+" +
					"<a\\s+class=\"url\"\\s+href=\"(.*?)\">",
		                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}
	
	private Pattern GetExcludeSponsoredRegExPattern()
	{
		if (mExcludeSponsoredRegEx == null)
		{
			mExcludeSponsoredRegEx = Pattern.compile(
			"<header><h3>Search\\s+Results</h3></header>" +
			"(.*?)<nav class=\"pagination\\s+numeric\\s+group\">",
		                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mExcludeSponsoredRegEx;
	}
	
	private Pattern GetExtractPattern()
	{
		if (mExtractPattern == null)
		{
			mExtractPattern = Pattern.compile(
			"\\d+\\-\\d+\\s+of\\s+(.*?)\\s+results",
		                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mExtractPattern;
	}

	public URL GetSearchTargetQuery(String aURLDomain) throws MalformedURLException	{
		return GetSearchTargetQuery(aURLDomain, false);
	}
	
	/**
	 * A call from outside restarts at page 1 with the given domain.
	 */
	public URL GetSearchTargetQuery(String aURLDomain, boolean aFromNext) throws MalformedURLException	{
		
		// An outside call always resets paging, so the block below restarts at page 1 with the new
		// domain.
		if (!aFromNext)
			mSearchTargetQuery = false;
		
		if (!mSearchTargetQuery)
		{
			mSearchTargetQuery = true;
			mPageNumber = 1;
			mCurrentDomain = aURLDomain;
		}
		
        // The domain is inserted without encoding after "site%3A"; for example.com on page 3 this
        // yields qry=site%3Aexample.com&submit=Search&pg=3.
        String queryURL = "http://searchservice.myspace.com" +
			"/index.cfm?fuseaction=sitesearch.results" +
			"&type=Web" +
			"&qry=site%3A" + mCurrentDomain +
			"&submit=Search&pg=" + mPageNumber;

        URL url = new URL(queryURL);
        return url;
	}	
}
