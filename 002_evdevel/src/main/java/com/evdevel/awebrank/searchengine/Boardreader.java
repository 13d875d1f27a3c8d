/*
 * Adapts the forum search site at boardreader.com to the shared SearchEngine framework. It builds
 * the search URL for a query, reads the result count from the page, and uses one regex to pull
 * each result's link, title and optional snippet. It registers a single sub-engine, and its
 * properties are looked up by name in mProperties. Patterns are compiled on first use and shared
 * by all instances. Paging is by result offset, and the next-link step returns null and reports
 * every page as the last.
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

public class Boardreader extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{

	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Boardreader";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/boardreader.gif";

	/**
	 * Group 1 is the link taken from the onmouseover window.status text, and group 2 is the title
	 * inside the bdo element. Group 3 is the KonaBody snippet, which the negative lookahead only
	 * allows before the next title anchor, so one result never takes another's description.
	 */
	private static final String kRegEx = "<a\\s+class=\"title\"\\s+onmouseover=\"window\\.status='(.*?)';[^>]*?>\\s*<bdo\\s+dir=\"ltr\">\\s*(.*?)\\s*</a>(?:(?:(?!<a\\s+class=\"title\").)*?<div class=\"KonaBody\">\\s*(.*?)\\s*</div>)?";

	private static Pattern mRegEx = null;

	private static final String kNoResultsRegEx = "<span\\s+class=\"numOfPosts\">(.*?)</span>";

	private static Pattern mNoResultsRegEx = null;

	private static final String kSEName = "Boardreader";

	private static final String kSEURL = "http://boardreader.com/s"; // search

	{

		// This instance initializer runs on every construction, before the constructor body, and
		// registers the one sub-engine as English, US, general category.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
		
		
	}

	public Boardreader()
	{

		super();
	}

	public String GetDisplayName(String name)
	{

		return kSEName;
	}

	public String GetCategory(String name)
	{

		SearchEngineProperties p = mProperties.get(name);
		return p.getCategory();
	}

	public String[] GetLanguage(String name)
	{

		SearchEngineProperties p = mProperties.get(name);
		return p.getLanguage();
	}

	public String[] GetCountry(String name)
	{

		SearchEngineProperties p = mProperties.get(name);
		return p.getCountry();
	}

	public boolean GetSearchInCountry(String name)
	{

		SearchEngineProperties p = mProperties.get(name);
		return p.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String name)
	{

		SearchEngineProperties p = mProperties.get(name);
		return p.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{

		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			for (Enumeration enu = mProperties.keys(); enu.hasMoreElements();)
				mSubSearchEngineList.add(enu.nextElement());
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int page, String name) throws MalformedURLException, UnsupportedEncodingException
	{

		// Page 0 is passed so GetQueryURL builds the fixed .html search URL instead of returning
		// mNextPageURL; page 3 then gets "?o=20".
		URL url = GetQueryURL(query, 0, name);
		if (url == null)
			return null;

		if (page <= 1)
			return url;

		// The first-page URL ends in .html; page N adds the offset of its first result, ?o=(N-1)*10.
		String url1 = url.toString() + "?o=" + ((page - 1) * kDefaultResultsPerPage);
		return new URL(url1);
	}

	public int GetPageAproximationForPosition(int position)
	{

		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String name) throws MalformedURLException, UnsupportedEncodingException
	{

		String q = URLEncoder.encode(query.GetName(), "UTF-8");

		if (q != null)
			q = q.replaceAll("\\+", "%20");

		String url = "http://boardreader.com/s";

		if (page == 0)
			url += "/" + q + ".html";
		else
			url = mNextPageURL;

		return new URL(url);
	}

	public String ExtractResultsFromPage(String page, String name) throws Exception
	{

		// The numOfPosts span text goes to GetSearchResults; a page without that span reports "0".
		Matcher m = GetNoResultsRegExPattern().matcher(page);
		if (m.find())
			return GetSearchResults(m.group(1));

		return "0";
	}

	public boolean ExtractURLsFromPage(String page, ArrayList list, String name) throws Exception
	{

		GetURLsFromPage(page, list, name);
		// GetNext returns null here, so mNextPageURL is cleared after every page, and IsLastPage
		// below returns true.
		mNextPageURL = GetNext(page, name);

		return IsLastPage(list.size(), mNextPageURL, name, true);
	}

	public String GetNext(String page, String name) throws Exception
	{

		return null;
	}

	public void GetURLsTitleDescriptionFromPage(String page, ArrayList list, String name, boolean keepTitleDescription)
			throws Exception
	{

		// The sub-engine name is resolved through GetSearchEngineName before parsing, unlike the
		// three-argument overload.
		GetURLsFromPage(page, list, GetSearchEngineName(name), keepTitleDescription);
	}

	public void GetURLsFromPage(String page, ArrayList list, String name) throws Exception
	{

		GetURLsFromPage(page, list, name, false);
	}

	public void GetURLsFromPage(String page, ArrayList list, String name, boolean keepTitleDescription) throws Exception
	{

		GetURLs(list, page, GetRegExPattern(), "UTF-8", keepTitleDescription);
	}

	public boolean IsLastPage(int position, String page, String name, boolean titleDescription) throws Exception
	{

		return true;
	}

	public String GetName()
	{

		return kName;
	}

	public ImageIcon GetImage(String name)
	{

		// A null name shares one cached icon in mImage, while named sub-engines each get their own
		// entry in mImageObjects, all loaded from the same image path.
		if (name == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		String imagePath = kImagePath;

		ImageIcon img = mImageObjects.get(name);

		if (img == null)
		{
			img = GetImageIcon(imagePath);
			mImageObjects.put(name, img);
		}

		return img;
	}

	public String GetEncoding()
	{

		return "UTF-8";
	}

	public String GetImageName(String name)
	{

		return mProperties.get(name).getImagePath();
	}

	private Pattern GetRegExPattern()
	{

		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{

		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}
}
