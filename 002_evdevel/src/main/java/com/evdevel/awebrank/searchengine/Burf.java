/*
 * Adapts the Burf web search to the shared SearchEngine framework, with one registered sub-engine.
 * GetQueryURL builds the first-page URL, and GetURLsFromPage pulls result links with one regex.
 * ExtractURLsFromPage then finds the "Next" link and stores it in mNextPageURL, which later
 * GetQueryURL calls return for any page other than 0. So pages must be fetched in order, each one
 * parsed before the next URL is asked for.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Burf extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{

	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Burf";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/burf.gif";

	/**
	 * Captures only the href of the anchor inside each search_results_title span; titles and
	 * descriptions are not read.
	 */
	private static final String kRegEx = "<span\\s+class=\"search_results_title\"><a\\s+href=\"(.*?)\">";

	private static Pattern mRegEx = null;

	/**
	 * The greedy .* with DOTALL makes the match settle on the last href that is directly followed
	 * by a "Next" label.
	 */
	private static final String kNextRegEx = "<body.*href=\"(.*?)\">Next";

	private static Pattern mNextRegEx = null;

	private static final String kSEName = "Burf";

	private static final String kSEURL = "http://www.burf.com/";

	{

		AddSubSearchEngine(kSEName, kImagePath, "en", "uk", false, false, "gen");
		
	}

	public Burf()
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

		URL url = GetQueryURL(query, 0, name);
		if (url == null)
			return null;

		if (page <= 1)
			return url;

		String s = url.toString();

		// The page number is added as-is, not as an offset, so page 3 gives
		// "...search.php?query=red+car&page=3".
		s += "&page=" + page;
		return new URL(s);
	}

	public int GetPageAproximationForPosition(int position)
	{

		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String name) throws MalformedURLException, UnsupportedEncodingException
	{

		String q = URLEncoder.encode(query.GetName(), "UTF-8");

		String url = kSEURL;

		// Here the query keeps URLEncoder's '+' for spaces, which is valid in a query string.
		if (page == 0)
			url += "search.php?query=" + q;
		else
			url = mNextPageURL;

		return new URL(url);
	}

	public boolean ExtractURLsFromPage(String page, ArrayList list, String name) throws Exception
	{

		GetURLsFromPage(page, list, name);
		// Links are read before the next-page URL is stored, and both feed IsLastPage with the
		// result count so far.
		mNextPageURL = GetNext(page, name);

		return IsLastPage(list.size(), mNextPageURL, name, true);
	}

	public String GetNext(String page, String name) throws Exception
	{

		// The last "Next" href found by the pattern is passed through LastPage and then
		// GetNextWithPrefix with the site root, which gives the value stored as mNextPageURL.
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String page, ArrayList list, String name) throws Exception
	{

		GetURLs(list, page, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int position, String page, String name, boolean titleDescription) throws Exception
	{

		// The name and titleDescription flags are ignored; only the count and the next-page URL
		// decide the result.
		return IsLastPage(position, page);
	}

	public String GetName()
	{

		return kName;
	}

	public ImageIcon GetImage(String name)
	{

		if (name == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		ImageIcon img = mImageObjects.get(name);

		if (img == null)
		{
			img = GetImageIcon(kImagePath);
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

	private Pattern GetNextRegExPattern()
	{

		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	}
}
