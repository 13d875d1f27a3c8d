/*
 * Builds Netscape search URLs and reads its result pages for the shared SearchEngine crawl. Only
 * the first page's URL comes from GetQueryURL or GetQuery. After that, GetNext takes the
 * next-results link from the fetched page, makes it absolute and normalizes it, and IsLastPage
 * decides from the result size and that link. GetURLsFromPage collects result links, and
 * ExtractResultsFromPage reads the approximate hit total. Patterns, icon, sub-engine list and
 * parameter map are static fields created on first use.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Netscape extends SearchEngine implements ISearchEngine, ISearchKeyword
{

	public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Matcher extractMatcher = GetExtractPattern().matcher(aPage);			
		String resultsCount = new String ("");
		
		boolean myGotResult = false;
		if (extractMatcher.find()) {
			resultsCount = extractMatcher.group(1);
			myGotResult = true;
		} 
		// GetSearchResults also runs on the empty string when nothing matched, but only a matched
		// total is parsed; otherwise the result is 0.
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

	public String GetNext(String aPage,String aSearchEngineName) throws Exception
	{
		// LastPage applies the next-link pattern to the page, and GetNextWithPrefix joins the
		// search path to the relative link; when it returns null, normalization is skipped.
		String nextPage2 = LastPage (aPage, GetNextRegExPattern());
		// this is relative URL, need to add http://search.netscape.com
		String prefix = "http://search.netscape.com/search/";
		nextPage2 = GetNextWithPrefix(prefix, nextPage2); 
		if (nextPage2 != null) {
			
			// Only a link holding an encoded colon is decoded. URLDecoder also turns '+' into
			// spaces, and the replaceAll below turns every run of whitespace back into a single
			// '+'.
			if (nextPage2.indexOf("%3a") != -1 || nextPage2.indexOf("%3A") != -1) {
				nextPage2 = URLDecoder.decode(nextPage2, "UTF-8");
			}
			nextPage2 = nextPage2.replaceAll("\\s+","+");
		}
		return nextPage2;
	}

	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException
	{
		
		String query = URLEncoder.encode(aQuery, "UTF-8");
		String url = "http://search.netscape.com/";
		// Page 0 gets the query behind an encoded "link:" operator; other pages get only the site
		// root.
		if (aPageNumber == 0) {
			// first page
			url += "search/search?invocationType=topsearchbox.search&query=link%3A" + query;
		}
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
	public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet, 
			String aSEName)
			throws Exception
	{
		
		GetURLs(aResult, aResultSet, aPage, GetRegExPattern(), "UTF-8");
		
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception
	{
		// aSEName and aNewResults are ignored; the inherited check decides from result size and
		// next-page URL.
		return IsLastPage (aResultSize, aNextPageURL);
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	private static Pattern mRegEx = null; 
	private static final String kName = "Netscape";
	private Pattern GetRegExPattern()
	{
		// Matches each anchor with class find inside an li whose about attribute is r plus digits,
		// optionally behind an indent div or mimetype spans; group 1 is the link target.
		if (mRegEx == null)
		{
			// Group 1 stops before any "&amp;" tail or closing quote; when the href wraps the
			// target in clickedItemURN, only the part after it is captured.
			String regExp = "<li\\s+about=\"r\\d+\">\\s*(?:<div\\s+class=\"indent\">|<span class=\"mimetype\">[^\"]*?</span>)*<a\\s+class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S*clickedItemURN=)*(.*?)(?:&amp;\\S*|\")\\s+property=\"f\\:title\"";
			mRegEx = Pattern.compile (regExp,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	/**
	 * The greedy html.* backtracks from the page end, so group 1 is the last href directly
	 * followed by a nextRes span.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">";
	private static Pattern mNextRegEx = null; 
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
			
		return mNextRegEx;
	}
	/**
	 * Group 1 is the "about" total, e.g. "of&nbsp;about&nbsp;<b>12,000</b>" gives "12,000".
	 */
	private static final String kNoResultsRegEx = "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
	private static Pattern mExtractPattern = null; 
	
	private Pattern GetExtractPattern()
	{
		if (mExtractPattern == null)
		{
			mExtractPattern = Pattern.compile (kNoResultsRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
			
		return mExtractPattern;
	}
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/netscape.gif";
	
	private static ImageIcon mImage = null;
	
	private static ArrayList mSubSearchEngineList;

	public String GetParameterDescription(String aSearchEngineName,
			int aParameterIndex) {
		return null;
	}
	public int GetMaxParameterIndex() {
		// Zero, matching the null description, type and value methods.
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
			q = URLEncoder.encode(aQuery, "UTF-8");
		}
		catch (Exception e) {
		}
		// An encoding failure falls back to the raw query; unlike GetQueryURL, no link: operator
		// is added.
		String query = q!= null ? q : aQuery;
		String url = "http://search.netscape.com/";
		// Later pages get only the site root.
		if (aPage == 0) {
			// first page
			url += "search/search?invocationType=topsearchbox.search&query=" + query;
		}
		return new URL (url);
	}
	public HashMap GetQueryParameters(String aSearchEngineName) {
		// Created empty on first call; BuildSEParameters likewise resets it to an empty map.
		if (mSeParams == null)
		{
			mSeParams = new HashMap();
		}
		return mSeParams;
	}
	private static HashMap mSeParams = null;
	public void BuildSEParameters() {
		mSeParams = new HashMap();
	}
}
