/*
 * Builds Shopzilla search URLs and scrapes product links and the next-page link from result pages.
 * The first page is built from the UTF-8 encoded query with start=0. ExtractURLsFromPage collects
 * result links, rewrites host-less ones to the Shopzilla domain, and stores the scraped next link
 * in mNextPageURL. GetQueryURL returns that stored link for any nonzero page number, so each later
 * page depends on ExtractURLsFromPage having run on the page before it.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Shopzilla extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{

	/**
	 * Offset step for GetQueryURLForPageN and the page estimate: page 3 starts at (3 - 1) * 20 =
	 * 40.
	 */
	private final static int kDefaultResultsPerPage = 20;

	private final static String kName = " Shopzilla";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/shopzilla.gif";

	/**
	 * Group 1 is the target after any "?t=" redirect prefix and before any "&amp;pos=" suffix, so
	 * a tracking link keeps only its destination part.
	 */
	private final static String kRegEx = "class=\"item_description\"[^>]*?>\\s+<a\\s+[^>]*?href=\"(?:\\S*[?]t=)*(.*?)(?:&amp;pos=\\S*)*\">";
	/**
	 * Compiled once on first use by GetRegExPattern and then shared by all instances through this
	 * static field; mNextRegEx works the same way.
	 */
	private static Pattern mRegEx = null;
	/**
	 * The greedy .* under DOTALL makes group 1 begin at the last href=" in the page that still has
	 * a ">Next after it.
	 */
	private final static String kNextRegEx = "html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null;

	private final static String kSEName = "Shopzilla";
	private final static String kSEURL = "http://www.shopzilla.com";

	public Shopzilla()
	{
		super();
		// Registers one sub-engine keyed "Shopzilla" with language en, country us and gen; the
		// property getters below look it up by that key.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false,
				"gen");
	}


	public String GetDisplayName(String aSearchEngine)
	{
		return "Shopzilla";
	}

	public String GetCategory(String aSearchEngine)
	{
		// A name with no entry in mProperties yields null here and a NullPointerException on the
		// next line; the other getters follow the same rule.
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
		// Built once from the keys of mImagePaths and then reused, so sub-engines registered after
		// the first call do not appear.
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

	// Specific for this engine

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Always rebuilds the first-page URL instead of following mNextPageURL, so any page can be
		// requested directly.
		URL baseURL = GetQueryURL(aQuery, 0, aCountry);
		if (baseURL == null)
		{
			return null;
		}

		if (aPageNumber <= 1)
		{
			return baseURL;
		}

		String sURL = baseURL.toString();

		// Example: page 3 turns "?start=0" into "?start=40"; a URL without that exact text comes
		// back with the same text.
		sURL = sURL.replace("?start=0", "?start=" + ((aPageNumber - 1) * kDefaultResultsPerPage));

		return new URL(sURL);
	}


	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}


	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String sURL = kSEURL;

		if (aPageNumber == 0)
		{
			// first page
			sURL += "/" + query + "/search?start=0";
		}
		else
		{
			// Any nonzero page number returns the link scraped by the last ExtractURLsFromPage
			// call, so that call must come first; the number itself is not used.
			sURL = mNextPageURL;
		}

		return new URL(sURL);
	}

	public boolean ExtractURLsFromPage(String aPage,
									   java.util.ArrayList aResult, String aSEName) throws Exception
	{
		// Extract all URLs from current page and attach them to aResult
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);

		// Passing true makes the !aNewResults term false, so the result rests only on the base
		// IsLastPage check.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{

		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));

	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		AddDomainToURL(aResult);
	}

	// Turns host-less result links ("http:///...") into full shopzilla links
	private void AddDomainToURL(ArrayList aResult)
	{
		ArrayList results = new ArrayList();
		String url;
		for(Iterator it = aResult.iterator(); it.hasNext();)
		{
			url = (String) it.next();
			url = url.replaceFirst("http\\:///", "http://www.shopzilla.com/");
			results.add(url);
		}

		// The caller's list is emptied and refilled in place, in the same order, so its reference
		// now holds the rewritten links.
		while(aResult.size() > 0)
		{
			aResult.remove(0);
		}

		aResult.addAll(results);
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
							  String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
	}

	public String GetName()
	{
		return kName;
	}


	public ImageIcon GetImage(String aCountry)
	{
		// A null country caches one icon in mImage; any other country gets its own cached icon in
		// mImageObjects, all loaded from kImagePath.
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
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

	public String GetEncoding()
	{
		return "UTF-8";
	}


	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		}

		return mNextRegEx;
	}

}
