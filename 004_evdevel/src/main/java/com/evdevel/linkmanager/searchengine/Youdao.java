/*
 * Adapter for a UTF-8 search engine that builds link:, keyword and site: search URLs and pulls
 * result links from the returned pages. Links are extracted through the inherited GetURLs with a
 * lazily compiled pattern. The next-page anchor is found by LastPage and joined to kSEURL, and the
 * total-hits figure is parsed from a count span. Patterns, the icon, the sub-engine list and the
 * parameter map are static and shared across instances, each created on first request. IsLastPage
 * stops paging when either the inherited page check says so or the caller reports no next link.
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

public class Youdao extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchTargets
{
	private static final String kName = "Youdao";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/youdao.gif";
	public static final String kSEURL = "http://www.youdao.com/";
	/**
	 * Group 1 is the href of the anchor whose id is hitURL plus digits, inside the h3 of a list
	 * item; DOTALL lets the lazy gaps span line breaks.
	 */
	private static final String kRegEx = "<li[^>]*?>.*?\\s+<h3>.*?\\s+<a\\s+href=\"([^\"]*?)\"\\s+id=\"hitURL\\d+\"\\s+onclick=[^>]*?>";
	private static Pattern mRegEx = null;
	/**
	 * Captures the single-quoted href of the next-page anchor; GetNext passes this pattern to
	 * LastPage and prefixes kSEURL to the result.
	 */
	private static final String kNextRegEx = "<a\\s+class=\"next\\-page\"\\s+href='(.*?)'>";
	private static Pattern mNextRegEx = null;
	/**
	 * Skips any leading non-digits, the first whole run of digits and the non-digits after it,
	 * then captures lazily up to the final non-digit text before </span>. The first number in the
	 * span is therefore never part of group 1.
	 */
	private static final String kNoResultsRegEx = "<span\\s+class=\"fr\">\\D*\\d+\\D+(.*?)\\D+</span>";
	private static Pattern mExtractPattern = null;
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static HashMap mSeParams = null;

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}

	private Pattern GetExtractPattern()
	{
		if (mExtractPattern == null)
			mExtractPattern = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		return mExtractPattern;
	}

	/**
	 * Returns 0 when the count span is missing; otherwise the text GetSearchResults derives from
	 * group 1 must parse as a base-10 int, or a NumberFormatException propagates.
	 */
	public int ExtractResultsFromPage(String pageContent, String query)
			throws Exception
	{
		int resultsAvailable = 0;
		String searchSource = "";
		String count;
		Matcher matcher;

		matcher = GetExtractPattern().matcher(pageContent);
		if (matcher.find())
		{
			resultsAvailable = 1;
			searchSource = matcher.group(1);
		}
		count = GetSearchResults(searchSource);
		if (resultsAvailable == 1)
			return Integer.parseInt(count, 10);
		else
			return 0;
	}

	public String GetDisplayName(String subSE)
	{
		return kName;
	}
	
	public String GetEncoding() 
	{
		return "UTF-8";
	}

	public ImageIcon GetImage(String subSE)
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

	public String GetNext(String pageContent, String query) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(pageContent,
				GetNextRegExPattern()));
	}

	/**
	 * Only queryID 0 gets the search path; any other ID returns the bare kSEURL. Example: the
	 * query "a b" encodes to a+b, giving kSEURL +
	 * search?q=link%3Aa+b&btnIndex=&ue=utf8&keyfrom=web.index.
	 */
	public URL GetQueryURL(String query, int queryID, String page)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String q;
		String queryUrl = kSEURL;

		q = URLEncoder.encode(query, "UTF-8");
		if (queryID == 0)
			queryUrl += "search?q=link%3A" + q + "&btnIndex=&ue=utf8&keyfrom=web.index";
		return new URL(queryUrl);
	}

	public URL GetQueryURL(String query, int queryID, String page, Object parameter)
			throws MalformedURLException, UnsupportedEncodingException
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

	public void GetURLsFromPage(String pageContent, ArrayList URLsFound,
			HashSet resultKeys, String query) throws Exception
	{
		GetURLs(URLsFound, resultKeys, pageContent, GetRegExPattern(),
				GetEncoding());
	}

	/**
	 * Paging ends if either test says so; a page is continued only when the inherited check passes
	 * and a next link exists.
	 */
	public boolean IsLastPage(int page, String pageContent, String query,
			boolean hasNext) throws Exception
	{
		return IsLastPage(page, pageContent) || !hasNext;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public void BuildSEParameters()
	{
		mSeParams = new HashMap();
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public String GetParameterDescription(String subSE, int parameterID)
	{
		return null;
	}

	public int[] GetParameterType(int parameterID)
	{
		return null;
	}

	/**
	 * Same URL shape as GetQueryURL without the link: prefix. An encoding failure falls back to
	 * the unencoded query instead of throwing, and non-zero IDs again yield the bare base URL.
	 */
	public URL GetQuery(String query, String subSE, HashMap parameters,
			int queryID) throws MalformedURLException
	{
		String q = null, queryUrl;
		try
		{
			q = URLEncoder.encode(query, "UTF-8");
		}
		catch (Exception e)
		{

		}

		q = (q != null) ? q : query;
		queryUrl = kSEURL;
		if (queryID == 0)
			queryUrl += "search?q=" + q + "&btnIndex=&ue=utf8&keyfrom=web.index";
		return new URL(queryUrl);
	}

	/**
	 * Creates the map directly rather than through BuildSEParameters; both leave it empty.
	 */
	public HashMap GetQueryParameters(String subSESearch)
	{
		if (mSeParams == null)
			mSeParams = new HashMap();
		return mSeParams;
	}

	public String GetValueDescription(String subSE, int parameterID, int value)
	{
		return null;
	}

	/**
	 * Unlike the other builders, the query is inserted without URL encoding and no query ID is
	 * involved, so characters such as spaces or & reach the URL as given.
	 */
	public URL GetSearchTargetQuery(String query) throws MalformedURLException
	{
		String queryUrl;

		queryUrl = kSEURL + "search?q=" + "site%3A" + query
				+ "&btnIndex=&ue=utf8&keyfrom=web.index";
		return new URL(queryUrl);
	}

}
