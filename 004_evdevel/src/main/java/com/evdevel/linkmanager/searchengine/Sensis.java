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

/**
 * 
 * Class that implements Sensis search engine
 * 
 */
public class Sensis extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{
	/**
	 * Path to Sensis image icon
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/sensis.gif";

	/**
	 * Regular expression used to find URLs in search result page
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<h4\\s+class=\"title\">\\s*<a\\s+href=\"(?:\\S+&target=)*(.*?)(?:&clickPos=[^\"]*?)*\"\\s+(?:onclick=|title=)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Regular expression used to find next result page in search result page
	 */
	private static Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"[^>]*?>Next", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Regular expression used to find the number of results in search result page
	 */
	private static Pattern mNoResultsPattern = Pattern.compile("\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Image instance of Sensis image icon
	 */
	private static ImageIcon mImage;

	/**
	 * The list of subsearch engines that can be attached to this search engine
	 */
	private static ArrayList mSubSearchEngineList;

	/**
	 * Image paths for subsearch engines
	 */
	private static Hashtable mImagePaths;

	/**
	 * ImageIcon objects for subsearch engines
	 */
	private static Hashtable mImageObjects;

	/**
	 * Filled lazily by GetCountries per instance, unlike the static icon maps.
	 */
	private ArrayList mCountries;

	/**
	 * Creates a Sensis object
	 */
	public Sensis()
	{
		// Initialize images for sub search engines
		mImagePaths = new Hashtable();
		// These maps are static, but each constructor replaces them, so icons cached by earlier
		// instances are dropped.
		mImageObjects = new Hashtable();

		// Put Sensis logo
		mImagePaths.put("Sensis", kImagePath);
	}

	/**
	 * Returns the URL for next page given current page
	 * 
	 * @param aURL
	 *            page content
	 * @param arelativeURL
	 *            page relative path
	 * @return next result page URL
	 * @see ISearchEngine#GetNext(java.lang.String, java.lang.String)
	 */
	public String GetNext(String aURL, String arelativeURL) throws Exception
	{
		// The greedy "<html.*" picks the last link on the page followed by "Next".
		return GetNextWithPrefix("http://www.sensis.com.au/", LastPage(aURL, kNextRegExPattern));
	}

	/**
	 * Extracts the result links from the page and adds them to the given list
	 * 
	 * @see ISearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, 
     *   java.lang.String)
	 */
	public void GetURLsFromPage(String sCode, ArrayList arArgURLs, HashSet arOutURLs, String pageURL)
			throws Exception
	{
		GetURLs(arArgURLs, arOutURLs, sCode, kRegExPattern, "ISO-8859-1");
	}

	/**
	 * Determines if it's the last result page in search result
	 * 
	 * @param index
	 *            page index
	 * @param aURL
	 *            page content
	 * @param relativeURL
	 *            page address
	 * @param hasNext
	 *            the flag that indicates if it's the last page of search
	 *            results Returns the true in case last page or false otherwise
	 * 
	 * @see ISearchEngine#IsLastPage(int, java.lang.String, java.lang.String,
     *   boolean)
	 */
	public boolean IsLastPage(int index, String aURL, String relativeURL, boolean hasNext)
			throws Exception
	{
		// The flag is read as "a next page exists", so false ends paging.
		return (IsLastPage(index, aURL) || (hasNext == false));
	}

	/**
	 * Given the value represented by index, language and a keyword generate and
	 * return the associated URL for Sensis search engine
	 * 
	 * @param index
	 *            results page index
	 * @param strWantedInformation
	 *            search wanted information
	 * @param language
	 *            the language where the search is being performed Return the
	 *            associated URL
	 * @return query URL
	 * @see ISearchEngine#GetQueryURL(java.lang.String, int,
     *   java.lang.String)
	 */
	public java.net.URL GetQueryURL(String strWantedInformation, int index, String language)
			throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		String strQuery = "http://www.sensis.com.au/";

		// Characters outside Latin-1 are sent as "%3F". Only index 0 adds the "link%3A" query;
		// other indexes return the bare base URL.
		String encWantedInformation = URLEncoder.encode(strWantedInformation, "ISO-8859-1");
		if (index == 0)
		{
			strQuery += "search.do?partnerId=&find=link%3A" + encWantedInformation + "&profile=global-only";
		}

		return new java.net.URL(strQuery);
	}

	/**
	 * Returns the name of this search engine
	 * 
	 * @see ISearchEngine#GetName()
	 */
	public String GetName()
	{
		return "Sensis";
	}

	/**
	 * Gets a image representing this search engine
	 * 
	 * @param specifier
	 *            particular objects of the search engine
	 * @return <code>ImageIcon</code> object instance associated with the search
	 *         engine.
	 * @see ISearchEngine#GetImage(java.lang.String)
	 */
	public javax.swing.ImageIcon GetImage(String specifier)
	{
		if (specifier == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}

		// Only "Sensis" is put in mImagePaths, so any other specifier looks up a null path.
		String path = (String) mImagePaths.get(specifier);
		ImageIcon icon = (ImageIcon) mImageObjects.get(specifier);

		if (icon == null)
		{
			icon = GetImageIcon(path);
			// Hashtable rejects null values, so GetImageIcon must return an icon here.
			mImageObjects.put(specifier, icon);
		}

		return icon;
	}

	/**
	 * Returns the encoding used by Sensis server
	 * 
	 * @see ISearchEngine#GetEncoding()
	 */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	/**
	 * Extracts the number of results for the current search
	 * 
	 * @throws Exception
	 * @see ISearchEngine#ExtractResultsFromPage(java.lang.String, java.lang.String)
	 */
	public int ExtractResultsFromPage(String sCode, String sPage) throws Exception
	{
		// From "N</b> of about <b>M</b> for", captures M, the total.
		Matcher matcher = mNoResultsPattern.matcher(sCode);
		String sResults = new String("");
		boolean found = false;

		if (matcher.find())
		{
			found = true;
			sResults = matcher.group(1);
		}

		// Only a matched value is parsed. parseInt throws NumberFormatException unless the cleaned
		// text is a plain decimal within int range.
		sResults = GetSearchResults(sResults);

		if (found)
		{
			return (Integer.parseInt(sResults, 10));
		}

		return 0;
	}

	/**
	 * Returns the subsearch engine list
	 * 
	 * @return ArrayList object instance containing the subsearch engine list
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the mImagePaths keys at the first call and shared afterwards.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enum1 = mImagePaths.keys();

			while (enum1.hasMoreElements())
			{
				mSubSearchEngineList.add(enum1.nextElement());
			}

		}

		return mSubSearchEngineList;
	}

	/**
	 * Provides the user friendly display name for this search engine. This name
	 * will be used inside the GUI.
	 * 
	 * @param specifier
	 *            sub-Search Engine specifier
	 * @return The search engine user friendly name
	 */
	public String GetDisplayName(String specifier)
	{
		return "Sensis";
	}

	/**
	 * Checks if a update for this search engine is available
	 * 
	 * @return <code>true</code> if a update is available, <code>false</code>
	 *         otherwise
	 * @see ISearchEngine#IsUpdateAvailable()
	 */
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	/**
	 * Not implemented for this search engine; always returns null
	 */
	public java.net.URL GetQueryURL(String keyword, int index, String language, Object param)
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.evdevel.linkmanager.searchengine.ISearchEngine#GetQuery(java.lang
	 * .String, java.lang.String, java.util.HashMap, int)
	 */
	public java.net.URL GetQuery(String keyword, String keywordSpecifier, HashMap seParams,
			int ContentType) throws java.net.MalformedURLException
	{
	    SELangCountryParam slc = (SELangCountryParam)seParams.get(LANG_SEARCH);
	    String strQuery = "http://www.sensis.com.au/search.do?partnerId=";

	    if (slc != null && slc.GetWebSearch()==false) {
	        strQuery += "&profile=au_web_only";
	    } else {
	        if (slc != null && slc.GetWebSearch()==true) {
	            strQuery += "&profile=global-only";
	        } 
	    }

	    String query = null;
	    try {
	        query = URLEncoder.encode(keyword, "ISO-8859-1");
	    } catch (java.io.UnsupportedEncodingException e) {
	        query = keyword;
	    }
	    // A literal '+' was already encoded as "%2B", so only spaces become "%20".
	    query = query.replaceAll("[+]", "%20");// replace space with %20 not +
	    // Any ContentType other than 0 sends no search text.
	    if (ContentType == 0 ) {
	        strQuery += "&find=" + query;
	    }
	        return new java.net.URL(strQuery);
	    }


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryParameters
	 * (java.lang.String)
	 */
	public HashMap GetQueryParameters(String keywordSpecifier)
	{
		return new HashMap();
	}

	public String GetParameterDescription(String keywordSpecifier, int parameter)
	{
		return "";
	}

	public String GetValueDescription(String keywordSpecifier, int parameter, int value)
	{
		return "";
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int index)
	{
		return null;
	}

	public void BuildSEParameters()
	{
	}

	public ArrayList GetCountries()
	{
		if (mCountries != null)
			return mCountries;
		mCountries = new ArrayList();
		mCountries.add("au");
		return mCountries;
	}

	public ArrayList GetLanguages()
	{
		// No language list is offered, so callers get null.
		return null;
	}

	public String GetDisplayCountryString(String iso)
	{
		return GetDisplayCountryStringSE(iso);
	}

	/**
	 * Gets the display name of the given language code
	 *
	 * @return <code>String</code> object instance representing the language
	 *         display name
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayLanguageString(java.lang.String)
	 */
	public String GetDisplayLanguageString(String iso)
	{
		return GetDisplayLanguageStringSE(iso);
	}

	public URL GetSearchTargetQuery(String sTarget) throws MalformedURLException
	{
		String strTarget = sTarget;
		// sTarget is appended unencoded, so it must already be URL-safe. "site%3A" is the encoded
		// "site:" operator.
		String strQuery = "http://www.sensis.com.au/search.do?partnerId=&find=site%3A" + strTarget +"&profile=global-only";
		return new URL(strQuery);
	}
}
