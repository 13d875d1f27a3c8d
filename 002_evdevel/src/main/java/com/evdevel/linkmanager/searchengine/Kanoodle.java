package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Kanoodle extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/kanoodle.gif";
/**
 * Kanoodle SearchEngine
 *
 */
	public Kanoodle()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put("Kanoodle", "com/evdevel/linkmanager/searchengine/kanoodle.gif");
	}

/**
 * Returns the next page of search.
 * @param aPage The search result page
 * @return the next page URL
 */
	public  String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// Relative next links are joined to the site root before they are returned.
		return GetNextWithPrefix("http://www.kanoodle.com/", LastPage(aPage,kNextRegExPattern));
	}

/**
 * @param aPage The result page of a search
 * @param aResult A expandable ArrayList to store the backlinks
 * @param aSEName Search engine name. Not used.
 * @return void
 */
	public void GetURLsFromPage(String aPage,ArrayList aResult, HashSet aResultSet, String aSEName) throws Exception
	{
			GetURLs(aResult,aResultSet,aPage, kRegExPattern, "UTF-8");
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

/**
 * This method checks if we reached the last result page
 * considering if the search has recently received results.
 * @param aResultSize the webpage result size. Not used.
 * @param aNextPageURL the URL of the next result page. Not used.
 * @param aSEName The search engine name. Not used.
 * @param aNewResults if there are new results
 * @return true if last page, false otherwise
 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,boolean aNewResults) throws Exception
	{
		// The end is reached as soon as a page brings no new results; the page size and next URL
		// are ignored.
		return !aNewResults;
	}


/**
 * Constructs the query to submit to Kanoodle
 * @param aQuery String containing the search term
 * @param aPageNumber The number of the result page
 * @param aCountry Not used.
 * @return The query URL
 * @throws MalformedURLException
 * @throws UnsupportedEncodingException
 */
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		aQuery = URLEncoder.encode(aQuery, "UTF-8");

		String url = "http://www.kanoodle.com";
		// drop an encoded trailing slash
		if(aQuery.toLowerCase().endsWith("%2f"))
		{
			// The last 3 characters are exactly the "%2F" just matched.
			aQuery = aQuery.substring(0, aQuery.length() - 3);
		}
		// When the page is not 0, the URL is only the site root with no query.
		if (aPageNumber==0)
			url = url+"/results.html?query=linkdomain:"+aQuery;

		return new URL(url);
	}

	public String GetName()
	{
		return "Kanoodle";
	}

	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon icon = (ImageIcon) mImageObjects.get(aCountry);
			if (icon == null)
			{
				icon = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, icon);
			}
			return icon;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Matcher mMatcher = mExtractPattern.matcher(aPage);
		boolean isResults = false;

		String noResults = new String("");
		if(mMatcher.find())
		{
			noResults = mMatcher.group(1);
			isResults = true;
		}
		noResults = GetSearchResults(noResults);
		if(isResults==true)
		return (Integer.parseInt(noResults, 10));
		else
		return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String aSearchEngineName)
	{
		return "Kanoodle";
	}

// searching for www*Relative*hrefs
// group(1) => the URL
	private static final Pattern kRegExPattern = Pattern.compile("JavaScript:\\s+pop_window[(]'http://web.archive.org/web/[*]/(.*?)'[)];",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The leading "<html.*" is greedy under DOTALL, so the last "Next" link on the page is the one
	 * matched.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile( "<html.*href=\"(.*?)\">Next<a>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// searching for www*Start*Results*Results
	// group(1) => the result number
	private static final Pattern mExtractPattern = Pattern.compile("</b>\\s+of\\s+about\\s+<b>(.*?)</b>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters)
	{
		return null;
	}

	public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException
	{
		String encQuery = null;
		try
		{
			encQuery = URLEncoder.encode(aQuery, "UTF-8");
		}
		catch (UnsupportedEncodingException aEx)
		{
			encQuery = aQuery;
		}

		String url = "http://www.kanoodle.com";
		// Outside page 0 only the bare host is returned.
		if (aPage == 0)
		{
			url = url+"/results.html?query="+encQuery;
		}
		return new URL(url);
	}

	public HashMap GetQueryParameters(String aSearchEngineName)
	{
		return new HashMap();
	}

	public String GetParameterDescription(String aSearchEngineName, int aParameterIndex)
	{
		return "";
	}

	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex)
	{
		return "";
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int aParameterIndex)
	{
		return null;
	}

	public void BuildSEParameters()
	{
	}

	public String GetDisplayCountryString(String aCountry)
	{
		return GetDisplayCountryStringSE(aCountry);
	}

	public String GetDisplayLanguageString(String aLanguage)
	{
		return GetDisplayLanguageStringSE(aLanguage);
	}

	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException
	{
		return new URL("http://www.kanoodle.com/results.cool?query=site%3A"+aDomain);
	}

}
