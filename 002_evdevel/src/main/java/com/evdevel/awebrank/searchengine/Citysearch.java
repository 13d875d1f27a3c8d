/*
 * Adapts one listings search site to the shared search-engine framework: it builds query URLs,
 * reads the total hit count, collects result titles and follows "Next" links. Sub-engines come
 * from locales added through AddSearchEngineLocale, and GetSubSearchEngineList turns them into
 * registered sub-engines the first time it is called. ExtractURLsFromPage stores the parsed
 * next-page link in mNextPageURL, and GetQueryURL with a non-zero option returns that stored link.
 * So a page must be parsed before the following page is requested that way. The regex patterns are
 * compiled on first use into static fields that all instances share.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Citysearch extends SearchEngine implements ISearchEngine, ISearchEngine2, 
														ISearchEngineResults, ISearchEnginePageN, 
														ISearchEngineParser, ISearchEngine4,
														ISearchEngineWithLocalSettings
{
	/**
	 * Ten results per page, used both as the only page option and for estimating the page that
	 * holds a given result position.
	 */
	private final static int kDefaultResultsPerPage = 10;

	private final static String kName = "Citysearch Engines";

	private final static String kImagePath = "com/evdevel/awebrank/searchengine/citysearch.gif";	
	
	// Extraction options
	private final static String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx;

	/**
	 * Group 1 is the anchor text of the organisation-name link inside each numbered result item;
	 * it is the only group, and it is passed to GetTitles.
	 */
	private final static String kRegEx = "<li\\s+id=\"result\\d+\"[^>]*?>\\s+<span\\s+class=\"number\">.*?<strong\\s+class=\"fn\\s+org\">\\s+<a\\s+name=[^>]*?href=[^>]*?>\\s*(.*?)\\s*</a>";
	private static Pattern mRegEx;

	/**
	 * Group 1 is the total after "of". For "<strong>1-10</strong> of <strong>245</strong>" it
	 * captures "245"; the unescaped "." between the digit runs matches the hyphen or any other
	 * single character.
	 */
	private final static String kNoResultsRegEx = "<strong>\\d+.\\d+</strong>\\s+of\\s+<strong>(.*?)</strong>";
	private static Pattern mNoResultsRegEx;
	
	/**
	 * Keys are kSEName, a dot and the locale key; values are LocalObject entries. The table stays
	 * null until the first AddSearchEngineLocale call.
	 */
	private Hashtable mLocales;

	private final static String kSEURL = "http://national.citysearch.com";

	private final static String kSEName = "Citysearch";
	
	public void Init()
	{
		// Hands the sub-engine property map to the inherited country and language setup.
		InitCountryLanguage(mProperties);
	}

	public URL GetQueryURL1(Query query, int option, String subSEName)
															throws MalformedURLException, UnsupportedEncodingException
	{
		// A combined sub-engine name is split into engine name and search option; when no split is
		// found, the name is used as given with option 0. The option from the split becomes the
		// fourth argument, not the page option.
		SENameOption se = GetSearchEngineNameAndSearchOption(subSEName);
		return GetQueryURL(query, option, se == null ? subSEName : se.mSEName,
				se == null ? 0 : se.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query query, int page, String subSEName)
															throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption se = GetSearchEngineNameAndSearchOption(subSEName);
		return GetQueryURLForPageN(query, page, se == null ? subSEName : se.mSEName,
															se == null ? 0 : se.mOption);
	}
	
	public String GetNext1(String html, String subSEName) throws Exception 
	{
		// Parsing is the same for every sub-engine, so the resolved name only travels along.
		return GetNext(html, GetSearchEngineName(subSEName));
	}
	
	public String ExtractResultsFromPage1(String html, String subSEName) throws Exception
	{
		return ExtractResultsFromPage(html, GetSearchEngineName(subSEName));
	}
	
	public void GetURLsFromPage1(String html, ArrayList list, String subSEName) throws Exception
	{
		GetURLsFromPage(html, list, GetSearchEngineName(subSEName));
	}
	
	public String GetDisplayName(String subSEName)
	{
		return AddLanguageCountryToDisplayName(GetDisplayName1(subSEName), subSEName, 
				GetLanguage(subSEName)[0], GetCountry(subSEName)[0]);
	}

	public String GetDisplayName1(String subSEName)
	{
		// The name must be a full key as stored by AddSearchEngineLocale, prefix included.
		LocalObject lo = (LocalObject)mLocales.get(subSEName);
		return "Citysearch " + lo.GetName();
	}

	public String GetCategory(String subSEName)
	{
		return mProperties.get(subSEName).getCategory();
	}
	
	public String[] GetLanguage(String subSEName)
	{
		return mProperties.get(subSEName).getLanguage();
	}
	
	public String[] GetCountry(String subSEName)
	{
		return mProperties.get(subSEName).getCountry();
	}
	
	public boolean GetSearchInCountry(String subSEName)
	{
		return mProperties.get(subSEName).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String subSEName)
	{
		return mProperties.get(subSEName).isSearchInLanguage();
	}
	
	/**
	 * Built once and then cached, so locales added after the first call never show up in the list.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			if (mLocales != null)
			{
				for (Iterator it = mLocales.keySet().iterator(); it.hasNext();) 
				{
					String item = (String) it.next();

					// Every locale is registered with the shared image, "en"/"us", both flags
					// false and category "gen", whatever language and country were passed to
					// AddSearchEngineLocale.
					AddSubSearchEngine(item, kImagePath, "en", "us", false, false, "gen");
				}
			}

			mSubSearchEngineList = new ArrayList();
			// The list follows Hashtable enumeration order, not the order in which engines were
			// added.
			for (Enumeration e = mProperties.keys() ; e.hasMoreElements() ;) 
			{
				Object item = e.nextElement();
				
				mSubSearchEngineList.add(item);
			}
		}
		
		return mSubSearchEngineList;
	}
	
	public int[] GetPageOptions(String subSEName)
	{
		int [] c = new int[1];
		c[0] = kDefaultResultsPerPage;
		return c;
	}
	
	public URL GetQueryURLForPageN(Query query, int page, String subSEName) throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(query, page, subSEName, SearchEngine.GetSECountryLanguageOption(this, subSEName));
	}
	
	public URL GetQueryURLForPageN(Query query, int page, String subSEName, int option) throws MalformedURLException, UnsupportedEncodingException
	{
		// Option 0 always rebuilds the full query instead of reusing the stored next-page link.
		URL url = GetQueryURL(query, 0, subSEName, option);
		if (url == null)
			return null;
		
		if (page <= 1)
			return url;

		String surl = url.toString();

		// For page 3 this appends "&page=3" after the trailing "nonbillable=" parameter.
		surl = surl + "&page=" + page;
		
		return new URL(surl);
	}
	
	public int GetPageAproximationForPosition(int resultNumber)
	{
		return GetPageAproximationForPosition(resultNumber, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query query, int option, String subSEName) throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURL(query, option, subSEName, SearchEngine.GetSECountryLanguageOption(this, subSEName));
	}

	public String ExtractResultsFromPage(String html, String subSEName) throws Exception
	{
		String results = null;
		boolean findPattern = false;
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(html);

		// Only the first match counts; a page without the "x of y" line yields "0".
		if (matcher.find())
		{
			String result = matcher.group(1);
			findPattern = true;
			results = GetSearchResults(result);
		}

		if (findPattern)
			return results;
		else
			return "0";
	}
	
	public URL GetQueryURL(Query query, int option, String subSEName, int COLoptions) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		// URLEncoder turns spaces into "+", so "pizza place" becomes "pizza+place".
		String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8");
		String surl;
		String page = kSEURL;
		
		// Any non-zero option returns the link saved by the last ExtractURLsFromPage call.
		if (option == 0)
		{
			surl = page + "/change?ref_uri=%2Flistings&what=" + encodedQuery;
			if (mLocales != null)
			{
				LocalObject lo = (LocalObject)mLocales.get(subSEName);
				// Sub-engines without a locale entry send no "where" parameter.
				if (lo != null)
				{
					String loc = URLEncoder.encode(lo.GetName(), "UTF-8");
					surl += "&where=" + loc;
				}
			}
			surl += "&geoId=&collector%2Ftopnav%2Fgo%2Fnonbillable=";
		}
		else
			surl = mNextPageURL;
		
		url = new URL(surl);
		
		return url;
	}

	public boolean ExtractURLsFromPage(String html, ArrayList listURL, String subSEName) throws Exception
	{
		// The list size before parsing shows whether this page added any titles.
		int sizeBefore = listURL.size();
		GetURLsFromPage(html, listURL, subSEName);
		mNextPageURL = GetNext(html, subSEName);
		return IsLastPage(listURL.size(), mNextPageURL, subSEName, listURL.size() > sizeBefore);
	}

///////////////////////////////////////////////////
// ISearchEngine implementation
///////////////////////////////////////////////////
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String subSEName)
	{
		// A null name returns the engine-wide icon, loaded once into mImage. Any other name loads
		// the icon from that sub-engine's configured path and caches it in mImageObjects.
		if (subSEName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			String imageName = mProperties.get(subSEName).getImagePath();
			
			ImageIcon img = mImageObjects.get(subSEName);
			if (img == null)
			{
				img = GetImageIcon(imageName);
				mImageObjects.put(subSEName, img);
			}
			
			return img;
		}
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String subSEName)
	{
		return mProperties.get(subSEName).getImagePath();
	}

/////////////////////////////////////////////////////////
	public String GetNext(String html, String subSEName)
														throws Exception
	{
		// LastPage applies the "Next" pattern to the page, and its result goes to
		// GetNextWithPrefix together with the site base URL.
		String ext = LastPage(html, GetNextRegExPattern());
		return GetNextWithPrefix(kSEURL, ext);
	}

	public void GetURLsFromPage(String html, ArrayList list, String subSEName)
			throws Exception
	{
		 GetTitles(list, html, GetRegExPattern(), "UTF-8");
	}
/////////////////////////////////////////////////////////
// IsLastPage implementation
////////////////////////////////////////////////////////
	public boolean IsLastPage(int nrResultsOnCurentPage, String nextPageURL, String subSEName, boolean genericErrorOccured) throws Exception
	{
		// The crawler passes in the last argument whether the page brought new results: a page
		// without new results is the last one, otherwise the inherited check decides.
		return IsLastPage(nrResultsOnCurentPage, nextPageURL) ||
				!genericErrorOccured;
	}
//////////////////////////////////////////////////////////
	
	private Pattern GetNextRegExPattern()
	{
		// DOTALL lets "." cross line breaks in the HTML; CASE_INSENSITIVE lets tags match in any
		// case.
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx,
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
	
	public void AddSearchEngineLocale(String key, String locName, String language, String country, String description)
	{
		if (mLocales == null)
			mLocales = new Hashtable();
		
		// Hashtable.put replaces an earlier locale with the same key. Language, country and
		// description are kept only inside the LocalObject.
		mLocales.put(kSEName + "." + key, new LocalObject(key, locName, language, country, description));
	}
}
