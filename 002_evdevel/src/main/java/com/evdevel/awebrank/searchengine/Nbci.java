/*
 * Adapter for the Nbci search site. It requests pages by number instead of following next-page
 * links, so GetNext always returns null and the page index is written straight into the query URL.
 * Link extraction first narrows the HTML to the organic results block and falls back to the whole
 * page when that block is not found. It registers a single sub-engine, caches its icon per country
 * and returns fixed strings for submission, description and image URLs. It does not implement
 * ISearchEngineResults and has no result-count parsing.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Nbci extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Page size used for the first= offset and for the position-to-page estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Nbci";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/nbci.gif";

	/**
	 * Group 1 is the href of a link inside a heading that opens a list item.
	 */
	private static final String kRegEx = "<li[^>]*?>\\s*<h\\d+><a\\s+href=\"(.*?)\">";
	private static Pattern mRegEx = null;

	// group #1 - the organic results block, without sponsored links
	private static final String kOmitSponsoredRegEx = "<html.*<div\\s+id=\"results\"><h2\\s+class=\"hide\">Results</h2>(.*?)" +
																"<h2>Related searches:</h2>";
	/**
	 * The greedy "<html.*" selects the last results div. The lazy group then stops at the first
	 * "Related searches" heading after it.
	 */
	private static Pattern mOmitSponsoredRegEx = null;
	
	private static final String kSEName = "Nbci";
	private static final String kSEURL = "http://www.nbc.com";

	public Nbci ()
	{
		// Registers the only sub-engine under "Nbci" with English language, US country and
		// category "gen".
		AddSubSearchEngine (kSEName, kImagePath, "en", "us", false, false, "gen");
	}
	
	public String GetDisplayName (String aSearchEngine)
	{
		return kSEName;
	}
	
	public String GetCategory (String aSearchEngine)
	{
		// An unregistered name leaves prop null, and the call on it then throws
		// NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN (Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL (aQuery, 0, aCountry);
		if (url == null)
			return null;
		
		// Page 1 or lower uses the plain first-page URL.
		if (aPageNumber <= 1)
			return url;
		
		String str = url.toString();
		// The base URL was built with page=1, and this adds the offset. For example, page 3
		// appends first=(3-1)*10 = 20.
		str += "&first=" + (aPageNumber - 1) * kDefaultResultsPerPage;

		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL (Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = aQuery.GetName();
		query = URLEncoder.encode(query, "UTF-8");

		String url = kSEURL;
		// The zero-based page number becomes one-based in the URL. aPageNumber 0 gives page=1 and
		// 2 gives page=3.
		url += "/app/search/?searchString=" + query + "&page=" + (aPageNumber + 1) + "&contentType=WEB";

		return new URL (url);
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// Always stores null, because GetNext never returns a link.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// pages are requested by number, no next-page link is used
		return null;
	}


	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Pattern pattern = GetOmitSponsoredRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// Falls back to scanning the whole page, sponsored links included, when the organic block
		// is not found.
		if (matcher.find())
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
		else
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Ignores the size and the next-page link. ExtractURLsFromPage passes true, so that path
		// always returns false.
		return !aNewResults;
	}
	
	public String GetName ()
	{
		return kName;
	}

	public ImageIcon GetImage (String aCountry)
	{
		// A null country uses the single cached mImage. Other countries get their own cached copy
		// in mImageObjects, loaded from the same path.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}
	
	public String GetEncoding ()
	{
		return "UTF-8";
	}

	public String GetImageName (String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
		if (aSubSearchEngineName.equals("Google"))
			return null;
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}

	private Pattern GetRegExPattern ()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile (kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	private Pattern GetOmitSponsoredRegExPattern ()
	{
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile (kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mOmitSponsoredRegEx;
	}
}
