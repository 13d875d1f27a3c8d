/*
 * Builds MySpace site-search URLs and reads its result pages for the shared SearchEngine crawl.
 * Paging runs through the URL alone. GetQueryURL and GetQuery put aPage+1 into the pg parameter,
 * GetNext returns no link, and IsLastPage stops once a page brought no new results.
 * GetURLsFromPage skips the text before the search-results header when it finds one, and
 * ExtractResultsFromPage reads the hit total. Patterns, icon, sub-engine list and parameter map
 * are static and created on first use.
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

public class MySpace extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	public static final String kRelated = "related:";
	
	public int ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {
		Matcher extractMatcher = GetExtractPattern().matcher(aPage);
		String resultsCount = new String ("");
		
		boolean myGotResult = false;
		if (extractMatcher.find()) {
			resultsCount = extractMatcher.group(1);
			myGotResult = true;
		} 
		
		// A page without the total line yields 0; otherwise the matched text goes through
		// GetSearchResults and Integer.parseInt, which throws NumberFormatException on anything
		// but decimal digits.
		resultsCount = GetSearchResults(resultsCount);

		if (myGotResult) {
			return Integer.parseInt(resultsCount, 10);
		}
		return 0;
	}

	public String GetDisplayName(String aSearchEngineName)
	{
		return kName;
	}
	public String GetEncoding()
	{
		return "UTF-8";
	}
	public ImageIcon GetImage(String aCountry)
	{
		if (mImage == null)
		{
			mImage = GetImageIcon(kImagePath);
		}
		return mImage;
	}

	public String GetName()
	{
		return kName;
	}

	public String GetNext(String aPage,String aSearchEngineName)
			throws Exception
	{
		// pager appears only on 1st page, afterwards parameters in URL have to be changed
		return null;
	}

	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException
	{
		// Only the user's query is encoded, while the "link:" prefix stays literal; page 0 becomes
		// pg=1 and page 1 becomes pg=2.
		String query = "link:" + URLEncoder.encode(aQuery, "UTF-8");
		String url = "http://searchservice.myspace.com";
		url += "/index.cfm?fuseaction=sitesearch.results&type=Web&qry="+query+"&submit=Search&pg=" + (aPageNumber+1);
		return new URL (url);
	}
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters) throws MalformedURLException, UnsupportedEncodingException
	{
		return null;
	}
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add(kName);
		}
		return mSubSearchEngineList;
	}
	public void GetURLsFromPage(String aPage, ArrayList aResult,
 HashSet aResultSet, 
 String aSEName)
			throws Exception
	{
		// Group 1 is everything after the first "Search Results (n-m" header, greedy to the end of
		// the page, so links above that header are never scanned; without the header the whole
		// page is scanned.
		Matcher excludeMatcher = GetExcludeSponsoredRegExPattern().matcher(aPage);
		// exclude sponsored
		if (excludeMatcher.find()) {
			GetURLs (aResult, aResultSet, excludeMatcher.group(1), GetRegExPattern(),
					"UTF-8");
		} else {
			GetURLs(aResult, aResultSet, aPage, GetRegExPattern(), "UTF-8");
		}		
	}

	/**
	 * Result size and next-page URL play no part, as GetNext returns null.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception
	{
		// continue as long as new results were found
		return !aNewResults;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	private static Pattern mRegEx = null; 
	private static final String kName = "MySpace";
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// Group 1 is the href of each anchor that directly follows an element with class
			// webResults.
			String regExp = "class=\"webResults\">\\s+<a\\s+href=\"(.*?)\"\\s+id=[^>]*?>";
			mRegEx = Pattern.compile (regExp,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	private static Pattern mExcludeSponsoredRegEx = null; 
	private Pattern GetExcludeSponsoredRegExPattern()
	{
		if (mExcludeSponsoredRegEx == null)
		{
			String regExp = ">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)";
			mExcludeSponsoredRegEx = Pattern.compile (regExp,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mExcludeSponsoredRegEx;
	}

	private static Pattern mExtractPattern = null; 
	
	private Pattern GetExtractPattern()
	{
		if (mExtractPattern == null)
		{
			// Group 1 is the text between "of" and "results for", e.g. "<span
			// class="searchTerm">1-10</span> of 2,340 results for" gives "2,340".
			String regExp = "<span\\s+class=\"searchTerm\">\\d+\\-\\d+</span>\\s+of\\s+(.*?)\\s+results\\s+for";
			mExtractPattern = Pattern.compile (regExp,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
			
		return mExtractPattern;
	}
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/myspace.gif";
	
	private static ImageIcon mImage = null;
	
	private static ArrayList mSubSearchEngineList;

	public void BuildSEParameters() {
		// Replaces the shared map with a new empty one; this engine has no query parameters.
		mSeParams = new HashMap();
	}
	public String GetParameterDescription(String aSearchEngineName,
			int aParameterIndex) {
	
		return null;
	}
	public int GetMaxParameterIndex() {
		// Zero, matching the null description, type and value methods below.
		return 0;
	}
	public int[] GetParameterType(int aParameterIndex) {
		return null;
	}
	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex) {
		return null;
	}
	public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException {
		String q = null;
		try{
			// Any encoding failure leaves q null, so the raw query is used; unlike GetQueryURL, no
			// "link:" prefix is added.
			q = URLEncoder.encode(aQuery, "UTF-8");
		}
		catch (Exception e) {
		}
		String query = q!= null ? q : aQuery;
		String url = "http://searchservice.myspace.com";
		url += "/index.cfm?fuseaction=sitesearch.results&type=Web&qry="+query+"&submit=Search&pg=" + (aPage+1);
		return new URL (url);
	}
	public HashMap GetQueryParameters(String aSearchEngineName) {
		if (mSeParams == null)
		{
			mSeParams = new HashMap();
		}
		return mSeParams;
	}

	private static HashMap mSeParams = null; 
}
