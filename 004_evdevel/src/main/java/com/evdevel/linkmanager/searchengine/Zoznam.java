/*
 * Adapter with two modes selected by the instance flag mIsSearchTarget. Link and keyword searches
 * go to the engine's own results page and are scraped with one pattern. GetSearchTargetQuery
 * switches to an external custom search whose result links and next-page links need different
 * patterns. The query builders set or clear the flag, and GetURLsFromPage and GetNext read it
 * afterwards, so on one instance a URL must be built before its page is parsed. Patterns, the
 * icon, the sub-engine list and the parameter map are static and created on first use; only the
 * flag belongs to each instance.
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

public class Zoznam extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchTargets
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/zoznam.gif";
	private static Pattern mSearchTargetRegEx = null;
	private static Pattern mSearchTargetNextRegEx = null;
	private static Pattern mRegEx = null;
	private static Pattern mExtractPattern = null;
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static HashMap mSeParams = null;
	/**
	 * Set to true only by GetSearchTargetQuery or SetIsSearchTarget; GetQueryURL and GetQuery
	 * clear it. Because it is per instance, two interleaved searches of different modes need
	 * separate instances.
	 */
	private boolean mIsSearchTarget = false;

	/**
	 * Accepts several result-block markups before the anchor: a div or li with class g, or a table
	 * cell with valign=top. Group 1 is the href with any /url?...q= or interstitial?url= redirect
	 * prefix removed, along with trailing usg or ei parameters in either plain or &amp;-escaped
	 * form.
	 */
	private Pattern GetSearchTargetRegExPattern()
	{
		if (mSearchTargetRegEx == null)
			mSearchTargetRegEx = Pattern
					.compile(
							"(?:(?:<(?:div|li) class=\"*g(?:\\s+s)?\">(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*"
									+ "|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?"
									+ "|(?:<table[^>]*?><tr>|</div></a>)<td\\s+valign=top\\s+style=[^>]*?>(?:<font\\s+size=\\-\\d+>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*"
									+ "<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=)*([^>]*?)(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)",
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mSearchTargetRegEx;
	}

	/**
	 * The leading <html.* is greedy, so with DOTALL the match backtracks to the last nowrap
	 * class=b cell in the page, and group 1 is that cell's href.
	 */
	private Pattern GetSearchTargetNextRegExPattern()
	{
		if (mSearchTargetNextRegEx == null)
			mSearchTargetNextRegEx = Pattern.compile(
					"<html.*<td\\s+nowrap\\s+class=b><a\\s+href=\"(.*?)\"><span>..?al..?ia",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mSearchTargetNextRegEx;
	}

	/**
	 * Group 1 is the href of the anchor with class link_title inside a div of class link or
	 * link_right.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern
					.compile(
							"<div\\s+class=\"link(?:_right)*\">\\s+(?:<div>)*\\s+<a\\s+href=\"(.*?)\"[^>]*?class=\"link_title\"[^>]*?>",
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	/**
	 * Group 1 is the text after the phrase's final z up to the closing </b>; any number - number
	 * ranges before that z are skipped.
	 */
	private Pattern GetExtractPattern()
	{
		if (mExtractPattern == null)
			mExtractPattern = Pattern
					.compile(
							"Zobrazujem\\s+odkazy\\s+(?:\\d+\\s+-\\s+\\d+\\s+)*z\\s+(.*?)</b>\\s+",
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mExtractPattern;
	}

	/**
	 * Returns 0 when the phrase is absent; otherwise the text GetSearchResults derives must be a
	 * base-10 int, or a NumberFormatException propagates.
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

	public String GetDisplayName(String subSEName)
	{
		return "Zoznam";
	}

	public String GetEncoding()
	{
		return "windows-1250";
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
		return "Zoznam";
	}

	public String GetNext(String pageContent, String query) throws Exception
	{
		String nextPage = null;
		String urlNextPage = null;

		if (mIsSearchTarget)
		{
			nextPage = "http://www.google.sk";
			// Relative href taken from the last next-page cell; GetNextWithPrefix joins it to the
			// fixed host held in nextPage.
			urlNextPage = LastPage(pageContent, GetSearchTargetNextRegExPattern());
			if (urlNextPage != null)
			{
				// Decodes only when an encoded colon is present, using windows-1250. A decoding
				// error leaves the string as it was, and any whitespace run is then turned into a
				// single +.
				if (urlNextPage.indexOf("%3a") != -1
						|| urlNextPage.indexOf("%3A") != -1)
				{
					try
					{
						urlNextPage = URLDecoder.decode(urlNextPage,
							GetEncoding());
					}
					catch (Exception e)
					{
					}
				}
				urlNextPage = urlNextPage.replaceAll("\\s+", "+");
			}
			return GetNextWithPrefix(nextPage, urlNextPage);
		}
		else
			// TODO NEXT PAGE IN STANDARD SEARCH
			return null;
	}

	public URL GetQueryURL(String query, int queryID, String page)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String q;
		String queryUrl;

		// Clears the mode so the next page is parsed with the standard pattern. Offsets step by 20
		// per query ID: queryID 3 requests of=60.
		mIsSearchTarget = false;;
		q = "link%3A" + URLEncoder.encode(query, "windows-1250");
		queryUrl = "http://www.zoznam.sk/hladaj.fcgi?co=odkazy&fsearch=&scope=all&a=search&of="
				+ queryID * 20 + "&s=" + q;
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
		// The branch depends on the mode left by the most recent query builder or
		// SetIsSearchTarget call on this instance.
		if (mIsSearchTarget)
			GetURLs(URLsFound, resultKeys, pageContent, GetSearchTargetRegExPattern(),
				GetEncoding());
		else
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
	 * Keyword variant without the link: prefix. Encoding errors fall back to the raw query, and
	 * the page and parameters arguments play no part in the URL.
	 */
	public URL GetQuery(String query, String page, HashMap parameters,
			int queryID) throws MalformedURLException
	{
		String q = null, queryUrl;
		mIsSearchTarget = false;;
		try
		{
			q = URLEncoder.encode(query, GetEncoding());
		}
		catch (Exception e)
		{

		}

		q = (q != null) ? q : query;
		queryUrl = "http://www.zoznam.sk/hladaj.fcgi?co=odkazy&fsearch=&scope=all&a=search&of="
				+ queryID * 20 + "&s=" + q;
		return new URL(queryUrl);
	}

	public URL GetSearchTargetQuery(String query) throws MalformedURLException
	{
		String queryUrl;

		// Sets the mode so GetURLsFromPage and GetNext switch to the search-target patterns. The
		// query is appended without encoding, and results always start at start=0.
		mIsSearchTarget = true;;
		queryUrl = "http://www.google.sk/custom?hl=sk&inlang=pl&client=pub-XXXXXXXXXXXXXXXX&cof=FORID:11&ad=w9&q=site%3A" + query + "&start=0&sa=N";
		return new URL(queryUrl);
	}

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
	 * Overrides whichever mode the last query builder chose; it affects only later GetURLsFromPage
	 * and GetNext calls on this instance.
	 */
	public void SetIsSearchTarget(boolean isSearchTarget)
	{
		mIsSearchTarget = isSearchTarget;
	}
}
