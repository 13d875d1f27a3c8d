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

public class Mamma extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/mamma.gif";
/**
 * Mamma SearchEngine
 *
 */
	public Mamma()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put("Mamma", "com/evdevel/linkmanager/searchengine/mamma.gif");
	}

/**
 * Returns the next page of search.
 * @param aPage The search result page
 * @return the next page URL
 */
	public  String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// Unlike the other engines, the next link is returned as the pattern found it, possibly
		// null or relative.
		return LastPage(aPage,kNextRegExPattern);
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
 * @param aResultSize the webpage result size
 * @param aNextPageURL the URL of the next result page
 * @param aSEName The search engine name. Not used.
 * @param aNewResults if there are new results. Not used.
 * @return true if last page, false otherwise
 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}


/**
 * Constructs the query to submit to Mamma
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

		String url = "http://www.mamma.com";
		// Page 0 replaces the whole base; any other page returns just the site root.
		if (aPageNumber==0)
			url = "http://www.mamma.com/Mamma?qtype=0&query=linkdomain:http://" + aQuery;

		return new URL(url);
	}

	/**
	 * Returns the name of this search engine.
	 * @return the name of the search engine
	 */
	public String GetName()
	{
		return "Mamma";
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
		return "Mamma";
	}

// searching for www*Relative*hrefs
// group(1) => the URL
	private static final Pattern kRegExPattern = Pattern.compile("<a\\s+id=MR.*?dest=(?:\\S*http\\S+[.](?:mamma|ask|business|looksmart|infospace|inktomi)[.]\\S+?(?:%26u%3D|%26bdcu%3D|%3Bts%3D%7C|%26rawto%3D|%26u%3D))*(.*?)(?:&)",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kNextRegExPattern = Pattern.compile("</a>\\s*\\[<a\\s+href=\"(.*?)\"",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// searching for www*Start*Results*Results
	// group(1) => the result number
	private static Pattern mExtractPattern = Pattern.compile("</b>\\s*1-\\d+\\s+of\\s+(.*?)\\s+for\\s+<b>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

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

		String url = "http://www.mamma.com";
		// The query is added only for page 0; any other page gets the bare host.
		if (aPage == 0)
		{
			url = "http://www.mamma.com/Mamma?qtype=0&query=" + encQuery;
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
		return new URL("http://www.mamma.com/Mamma?query=site%3A" + aDomain);
	}

}
