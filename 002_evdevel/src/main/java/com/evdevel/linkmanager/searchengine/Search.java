/*
 * Scrapes one web search engine's result pages. It builds the first-page query URL, pulls result
 * URLs out of a page with a regular expression, finds the next-page link and reads the reported
 * hit count. The three patterns are compiled on first use and kept in static fields, as are the
 * icon, the sub-engine list and the parameter map, so all instances share them. Page walking is
 * left to inherited helpers such as GetURLs, LastPage, GetNextWithPrefix and IsLastPage; this
 * class supplies the patterns, base URL and encoding.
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

public class Search  extends SearchEngine 
					implements ISearchEngine, ISearchKeyword
{
	private static final String kName = "Search";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/search.gif";

	/**
	 * Captures the part of a result link's href after its last comma, up to the closing quote; the
	 * greedy [^\"]* is what carries the capture past every earlier comma.
	 */
	private static final String kRegEx = "<li><p\\s+class=\"title\"><a\\s+href=\"[^\"]*,(.*?)\">" ;
	private static Pattern mRegEx;
	/**
	 * Because the leading .* is greedy under DOTALL, the captured href is the last one in the page
	 * that the pattern can pair with a following "next".
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"(?:[^>]*?)next";
	private static Pattern mNextRegEx;
	public static final String kNoResultsRegEx = "of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mExtractPattern;
	private static final String kSEURL = "http://www.search.com";
	private static final String kEncoding = "UTF-8"; 
	
	private static ImageIcon			mImage;
	private static ArrayList			mSubSearchEngineList;
	private static HashMap				mSeParams;	
	
		
	public Search()
	{
		
	}
	
	
	/**
	 * This method extracts the number of results from the search engine page.
	 * The page shows a pattern of the form
	 * <p>
	 * "of about X" - so the regular expression will extract the "X"
	 *
	 * @param aPage The content of the page to extract the number of results from.
	 * @param aSEName The search engine name.
	 */
	public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		// Only the first "of about <b>X</b>" match is used. X goes through GetSearchResults before
		// parsing, and a result that still holds non-digits makes parseInt throw
		// NumberFormatException.
		Matcher matcher = GetExtractPattern().matcher(aPage);
		String strNoResults = new String("");
		boolean success = false;
		if (matcher.find())
		{
			strNoResults = matcher.group(1);
			success = true;			
		}
		
		strNoResults = GetSearchResults(strNoResults);
		
		if (success)
		{
			
			// parse the amount and return the number
			return Integer.parseInt(strNoResults, 10);
		}
		
		// if we made it here we have not found a pattern of the form "of about X" so
		// return 0
		return 0;
	}

	
	
	public String GetDisplayName(String aSearchEngineName)
	{
			return kName;
	}


	public String GetEncoding() 
	{
		return kEncoding;
	}
	
	public ImageIcon GetImage(String aCountry) 
	{
		if (mImage == null)
		{
			mImage = GetImageIcon(kImagePath);
		}
		return (mImage);
	}
	
	public String GetName() 
	{
		return kName;
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// The next-page href is cut from the page with the cached next pattern and joined to the
		// base URL; a null result is returned unchanged.
		String retVal = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));

		if (retVal != null)
		{
			// decode the next page URL when it is percent-encoded
			if (retVal.indexOf("%3a") != -1 || retVal.indexOf("%3A") != -1)
			{
				retVal = URLDecoder.decode(retVal, "UTF-8");
			}			

			// keywords in the search engine's URL are separated by +
			retVal = retVal.replaceAll("\\s+", "+");
		}

		return retVal;
	}
	

	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) 
						throws MalformedURLException , UnsupportedEncodingException
	{
		// "link:" is added after encoding, so its colon stays literal; for example "a b" becomes
		// q=link:a+b.
		String query = "link:"; 
		query = query + URLEncoder.encode(aQuery, kEncoding);
		String url = kSEURL;
		// Only page 0 gets the search path; any other page number yields the bare base URL, so
		// later pages have to come from GetNext.
		if (aPageNumber == 0)
		{
			url = url + "/search?q=" + query;
		}			
		return (new URL(url));
	}
		
	
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters)
							throws MalformedURLException , UnsupportedEncodingException 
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
		return (mSubSearchEngineList);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet, String aSEName) throws Exception 
	{
		GetURLs(aResult, aResultSet, aPage, GetRegExPattern(), kEncoding);
	}

	/**
	 * Delegates to the inherited two-argument check; the engine name and aNewResults play no part.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {

		return IsLastPage(aResultSize, aNextPageURL);
	}

	public boolean IsUpdateAvailable() 
	{
		return true;
	}


/**
 * Replaces the shared map with a new empty one, dropping anything callers added to the map
 * returned by GetQueryParameters.
 */
public void BuildSEParameters()
	{					
		mSeParams = new HashMap();
	}
	
	
	public int GetMaxParameterIndex()
	{
		return 0;
	}
	
	public String GetParameterDescription(String aSearchEngineName, int aParameterIndex)
	{
		return null;
	}

	public int[] GetParameterType(int aParameterIndex)
	{							 
		return null;
	}
	
	public URL GetQuery(String aQuery, String aSE,
						HashMap	aParameters, int aPage)
						throws MalformedURLException
	{
	
		StringBuffer	buffer = new StringBuffer();

		
		String query = null;
		try
		{
			// Unlike GetQueryURL, no "link:" prefix is added; if encoding throws, the raw query
			// text is used instead.
			query =  URLEncoder.encode(aQuery, "UTF-8");
		}
		catch (Exception ex) 
		{}

		if (query == null)
			query = aQuery;
						   
		buffer.append(kSEURL);		

		if (aPage == 0)
		{

			buffer.append("/search?q=");
			buffer.append(query);
		}

		String url = buffer.toString();
		return (new URL(url));

	}

	
	public HashMap GetQueryParameters(String aSearchEngineName) 
	{
		if (mSeParams == null)
		{
			mSeParams = new HashMap();
		}
		return (mSeParams);
	}
	
	
	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex)
	{
		return null;
	}

	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return (mRegEx);
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return (mNextRegEx);
	}

	private Pattern GetExtractPattern()
	{
		if (mExtractPattern == null)
		{
			mExtractPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return (mExtractPattern);
	}


}
