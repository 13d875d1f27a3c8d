package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class Ixquick extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
private static final String kImagePath = "com/evdevel/linkmanager/searchengine/ixquick.gif";
/**
 * Ixquick SearchEngine
 *
 */
	public Ixquick()
	{
		// These tables are static and shared by every instance, so each construction replaces the
		// tables seen by all of them.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put("Ixquick", "com/evdevel/linkmanager/searchengine/ixquick.gif");
	}


/**
 * Returns the next page of search.
 * @param aPage The search result page
 * @return the next page URL, or an empty string if there is none
 */
	public  String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// A missing or empty next link is turned into "" so callers never get null from this
		// method.
		String nextUrl = LastPage(aPage,kNextRegExPattern);
		if (nextUrl == null || nextUrl.length() == 0)
			return "";
		return (nextUrl);
	}

/**
 * @param aPage The result page of a search
 * @param aResult A expandable ArrayList to store the backlinks
 * @param aSEName Search engine name. Not used.
 * @return void
 */
	public void GetURLsFromPage(String aPage,ArrayList aResult, HashSet aResultSet, String aSEName) throws Exception
	{
		// When the page holds the marked table cell, only the text after that cell is searched for
		// result links; otherwise the whole page is searched.
		Matcher matcher = mGetUrlsPattern.matcher(aPage);
		if (matcher.find())
		{
			GetURLs(aResult,aResultSet,matcher.group(1), kRegExPattern, "UTF-8");
		}
		else
			GetURLs(aResult,aResultSet,aPage, kRegExPattern, "UTF-8");
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

/**
 * This method checks if we reached the last result page
 * @param aResultSize the website result size
 * @param aNextPageURL the URL of the next result page
 * @param aSEName The search engine name. Not used.
 * @return true if last page, false otherwise
 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}


/**
 * Constructs the query to submit to Ixquick search engine
 * @param aQuery String containing the search term
 * @param aPageNumber The number of the result page
 * @param aCountry A host name replacing "Ixquick.com" in the query URL
 * @return The query URL
 * @throws MalformedURLException
 * @throws UnsupportedEncodingException
 */
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		aQuery = URLEncoder.encode(aQuery, "UTF-8");

		// The base ends in "/" and the page-0 path starts with "/", so the page-0 URL contains
		// "ixquick.com//do/metasearch.pl".
		String url = "http://ixquick.com/";
		// For any page other than 0 only the bare site root is returned; later pages come from the
		// link found by GetNext.
		if (aPageNumber==0)
			url = url+"/do/metasearch.pl?cat=web&cat=web&cmd=process_search&language=english&query=link:http://"+aQuery;

		// Only a non-null country that is not "ixquick", compared without regard to case, triggers
		// the host swap.
		if (aCountry!=null && aCountry.compareToIgnoreCase("ixquick")!=0)
		{
			// replaceFirst takes a regular expression and is case-sensitive, so "Ixquick.com" has
			// to match the same case in the URL text.
			url = url.replaceFirst("Ixquick.com",aCountry);
		}

		return new URL(url);
	}

	public String GetName()
	{
		return "Ixquick";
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
			// Icons are cached per country, yet every country gets the same image loaded from
			// kImagePath.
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

	public int ExtractResultsFromPage(String aPage, String aSEName)throws Exception
	{
		Matcher matcher = mExtractPattern.matcher(aPage);
		boolean isResults = false;

		String noResults = new String("");
		if(matcher.find())
		{
			noResults = matcher.group(1);
			isResults = true;
		}
		// GetSearchResults runs even when nothing matched; its output is only parsed when the
		// pattern was found, otherwise the count is 0.
		noResults = GetSearchResults(noResults);
		if(isResults==true)
		return (Integer.parseInt(noResults, 10));
		else
		return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the static path table and then reused, so later changes to
		// that table are not reflected.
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
		return "Ixquick";
	}

// searching for www*Relative*hrefs
// group(1) => the URL
	private static final Pattern kRegExPattern = Pattern.compile("<td>\\s+<div>.*?(?:target='_blank'|target=\"_blank\").*?onMouseOver=\"window.status='(.+?)';\\s+return true;\"",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kNextRegExPattern = Pattern.compile("</a>&nbsp;\\s*&nbsp;&nbsp;<a href=\"(.*?)\"\\s*class=\"numbers\">Next\\s*&gt;&gt;",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// searching for www*Start*Results*Results
	// group(1) => the result number
	private static Pattern mExtractPattern = Pattern.compile("from\\s+at\\s+least\\s+(.*?)\\s+matching",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern mGetUrlsPattern = Pattern.compile("<HTML.*<td\\s+width=72\\s+BGCOLOR='#F7F9FF'>(.*)",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	/** constants for query parameters indexes */
	private static final int kIxquickSearchUsingParam = 0;
	private static final int kIxquickTextInParam = 1;
	private static final int kIxquickFromDomPar = 2;
	private static final int kIxquickToDomPar = 3;

	private HashMap mSEParameters = null;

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

		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append("http://eu.ixquick.com/do/metasearch.pl?language=english&cat=web&query=");
		// Terms are added only for the first page; for any other page the URL stops at "query="
		// with nothing after it.
		if (aPage == 0)
		{
			// Keys ZERO to THREE follow the order set in BuildSEParameters: search mode, text-in
			// field, from-domain, to-domain. p1 and p2 are used without a null check, so the map
			// must hold both.
			SEParameter p1 = (SEParameter) aParameters.get(ZERO);
			SEParameter p2 = (SEParameter) aParameters.get(ONE);
			SEParameter p3 = (SEParameter) aParameters.get(TWO);
			SEParameter p4 = (SEParameter) aParameters.get(THREE);
			String text = p2.GetParamText();
			String fromDomain = p3 == null ? "" : p3.GetParamText();
			String toDomain = p4 == null ? "" : p4.GetParamText();
			try
			{
				text = URLEncoder.encode(text, "UTF-8");
				fromDomain = URLEncoder.encode(fromDomain, "UTF-8");
				toDomain = URLEncoder.encode(toDomain, "UTF-8");
			}
			catch (UnsupportedEncodingException aEx)
			{
			}

			// Only indexes 0 and 1 add a prefix; any other index adds nothing for the text-in
			// field.
			switch (p2.GetSelectedIndex())
			{
				case 0: 	//url
					// A text made only of blanks adds nothing; non-blank text is appended URL-encoded.
					if (!(p2.GetParamText().trim().length() == 0))
					{
						urlBuf.append("url:%22");
						urlBuf.append(text);
						urlBuf.append("%22");
						urlBuf.append("+");
					}
					break;
				case 1: 	//title
					if (!(p2.GetParamText().trim().length() == 0))
					{
						urlBuf.append("title:%22");
						urlBuf.append(text);
						urlBuf.append("%22");
						urlBuf.append("+");
					}
					break;
			}
			// Domain terms are only added when the parameter exists and its text is not empty; the
			// text is URL-encoded as the url:/title: text is.
			if (p3 != null && p3.GetParamText().length() > 0)
			{
				urlBuf.append("host:" + fromDomain + "+");
			}

			if (p4 != null && p4.GetParamText().length() > 0)
			{
				urlBuf.append("link:" + toDomain + "+");
			}

			// The mode prefix goes before the encoded query. For example, with mode 0 and the
			// query "a b" the tail is "%2Ba+b".
			switch (p1.GetSelectedIndex())
			{
				case 0: 	//ALL the words
					encQuery = "%2B" + encQuery;
					break;
				case 1: 	//ANY of the words
					break;
				case 2: 	//This exact phrase
					encQuery = "%22" + encQuery + "%22";
					break;
				case 3: 	//NONE of the words
					encQuery = "-" + encQuery;
					break;
			}
			urlBuf.append(encQuery);
		}
		return new URL(urlBuf.toString());
	}

	public HashMap GetQueryParameters(String aSearchEngineName)
	{
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}

	public String GetParameterDescription(String aSearchEngineName, int aParameterIndex)
	{
		String description = "";

		switch (aParameterIndex)
		{
			case kIxquickSearchUsingParam:
				description += Message.Arg(GetResourceBundle(), "search.using");
				break;
			case kIxquickTextInParam:
				description += Message.Arg(GetResourceBundle(), "text.in.the");
				break;
			case kIxquickFromDomPar:
				description += Message.Arg(GetResourceBundle(), "from.domain") + ":";
				break;
			case kIxquickToDomPar:
				description += Message.Arg(GetResourceBundle(), "to.domain") + ":";
				break;
		}

		return description;
	}

	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex)
	{
		// Combinations not listed here return null, not an empty string.
		String description = null;

		switch (aParameterIndex)
		{
			case kIxquickSearchUsingParam:
				switch (aValueIndex)
				{
					case 0: 	//ALL the words
						description = Message.Arg(GetResourceBundle(), "all.words");
						break;
					case 1: 	//ANY the words
						description = Message.Arg(GetResourceBundle(), "any.word");
						break;
					case 2: 	//This exact phrase
						description = Message.Arg(GetResourceBundle(), "exact.phrase");
						break;
					case 3: 	//NONE of the words
						description = Message.Arg(GetResourceBundle(), "none.of.words");
						break;
				}
				break;
			case kIxquickTextInParam:
				switch (aValueIndex)
				{
					case 0: 	//URL
						description = Message.Arg(GetResourceBundle(), "url");
						break;
					case 1: 	//Title
						description = Message.Arg(GetResourceBundle(), "title");
						break;
				}
				break;
		}

		return description;
	}

	/**
	 * This returns 4, one past the last index used here (3).
	 */
	public int GetMaxParameterIndex()
	{
		return 4;
	}

	public int[] GetParameterType(int aParameterIndex)
	{
		int[] types = null;

		switch (aParameterIndex)
		{
			case kIxquickSearchUsingParam:
				// An unknown index gives null here.
				types = new int[]{0, 1};
				break;
			case kIxquickTextInParam:
				types = new int[]{0, 1, 2};
				break;
			case kIxquickFromDomPar:
				types = new int[]{0, 2};
				break;
			case kIxquickToDomPar:
				types = new int[]{0, 2};
				break;
		}

		return types;
	}

	public void BuildSEParameters()
	{
		// Parameter 0 offers four choices, parameter 1 offers two, and parameters 2 and 3 are free
		// text with no fixed choices.
		mSEParameters = new HashMap();

		ArrayList values = new ArrayList();
		values.add(ZERO);
		values.add(ONE);
		values.add(TWO);
		values.add(THREE);
		mSEParameters.put(ZERO, values);

		values = new ArrayList();
		values.add(ZERO);
		values.add(ONE);
		mSEParameters.put(ONE, values);

		values = new ArrayList();
		mSEParameters.put(TWO, values);

		values = new ArrayList();
		mSEParameters.put(THREE, values);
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
		return new URL("http://eu.ixquick.com/do/metasearch.pl?language=english&cat=web&query=host:" + aDomain);
	}
}
