/*
 * Builds link-search and keyword-search URLs for one web search engine and scrapes its result
 * pages. GetQueryURL or GetQuery produce the request URL. GetURLsFromPage hands the page and a
 * lazily compiled link pattern to the inherited GetURLs, and ExtractResultsFromPage reads the
 * total-hits figure. The compiled patterns, the icon, the sub-engine list and the parameter map
 * sit in static fields that are built on first use and shared by all instances. GetNext always
 * returns null, and IsLastPage simply negates the caller's hasNext flag.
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

public class Yatinoo extends SearchEngine implements ISearchEngine,
		ISearchKeyword
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yatinoo.gif";
	private static HashMap mSEParams = null;
	private static Pattern mRegEx = null;
	private static Pattern mNoResultsRegEx = null;
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;

	/**
	 * Matches each result iframe that has an empty src and a numbered srcN attribute. The repeated
	 * non-capturing group strips any chain of redirect prefixes: those ending in %26t%3D, &mpro=,
	 * %26RURL%3D or %3Fhref%3D, the double-encoded mpro form, or a /digits/digits/ path. Group 1
	 * is therefore the remaining URL up to the closing quote before loaded.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern
					.compile(
							"<iframe\\s+id=\"qlook_fra\\d+\"\\s+src=\"\"\\s+src\\d+=\"(?:\\S+%26t%3D|\\S+[/]\\d+[/]\\d+[/]|\\S+%2526mpro%253d|\\S+&mpro=|\\S+%26RURL%3D|\\S+%3Fhref%3D)*(.*?)\"\\s+loaded",
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern
					.compile(
							"<span\\s+class=\"total_results\">(.*?)</span>",
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}

	/**
	 * Returns 0 when the total_results span is absent; GetSearchResults still runs on an empty
	 * string, but its result is discarded. When the span is present, the text GetSearchResults
	 * derives must be a base-10 int, otherwise parseInt throws a NumberFormatException out of this
	 * method.
	 */
	public int ExtractResultsFromPage(String pageContent, String query)
			throws Exception
	{
		int resultsAvailable = 0;
		String searchSource = "";
		String count;
		Matcher matcher;

		matcher = GetNoResultsRegExPattern().matcher(pageContent);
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

	public String GetDisplayName(String subSEName)
	{
		return "Yatinoo";
	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public ImageIcon GetImage(String subSEName)
	{
		if (mImage == null)
		{
			mImage = GetImageIcon(kImagePath);
		}
		return mImage;

	}

	public String GetName()
	{
		return "Yatinoo";
	}

	public String GetNext(String pageContent, String query) throws Exception
	{
		return null;
	}

	/**
	 * Prefixes the encoded query with link: (sent as link%3A) and passes queryID as the index
	 * parameter; the page argument plays no part in the URL.
	 */
	public URL GetQueryURL(String query, int queryID, String page)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String q;
		String queryUrl;

		q = URLEncoder.encode(query, "ISO-8859-1");
		q = q.replaceAll("\\s+", "%20");
		queryUrl = "http://search.wiinoo.com/search.php?search=link%3A" + q
				+ "&type=Web&index=" + queryID;
		return new URL(queryUrl);
	}

	public URL GetQueryURL(String query, int queryID, String page,
			Object parameter) throws MalformedURLException,
			UnsupportedEncodingException
	{
		return null;
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add(GetName());
		}
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String pageContent, ArrayList URLsFound,
			HashSet resultKeys, String query) throws Exception
	{
		GetURLs(URLsFound, resultKeys, pageContent, GetRegExPattern(),
				GetEncoding());
	}

	public boolean IsLastPage(int page, String pageContent, String query,
			boolean hasNext) throws Exception
	{
		return !hasNext;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	/**
	 * Replaces any existing map with a new empty one, so repeated calls discard earlier contents;
	 * no parameters are defined, matching GetMaxParameterIndex returning 0.
	 */
	public void BuildSEParameters()
	{
		mSEParams = new HashMap();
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
	 * Keyword form of GetQueryURL without the link: prefix. An encoding failure is swallowed and
	 * the raw query is used instead of throwing; page and parameters do not affect the URL.
	 */
	public URL GetQuery(String query, String page, HashMap parameters,
			int queryID) throws MalformedURLException
	{
		String q = null, queryUrl;
		try
		{
			q = URLEncoder.encode(query, "ISO-8859-1");
		}
		catch (Exception e)
		{

		}

		q = (q != null) ? q : query;
		q = q.replaceAll("\\s+", "%20");
		queryUrl = "http://search.wiinoo.com/search.php?search=" + q
				+ "&type=Web&index=" + queryID;
		return new URL(queryUrl);
	}

	/**
	 * Builds the map only on first request; later calls return the same shared static instance.
	 */
	public HashMap GetQueryParameters(String subSESearch)
	{
		if (mSEParams == null)
			BuildSEParameters();
		return mSEParams;
	}

	public String GetValueDescription(String subSE, int parameterID, int value)
	{
		return null;
	}

}
