/*
 * Connects one results site to the shared SearchEngine base. It builds paged result-page URLs from
 * a query and scrapes result links and the total-count text out of fetched HTML using two lazily
 * compiled regular expressions. It answers the metadata getters from the property and image tables
 * held by the base class. The constructor registers a single sub-engine, and each per-name getter
 * reads back what that registration stored. Paging is purely numeric: no next link is parsed, so
 * mNextPageURL is always set to null and the last-page answer never depends on page content.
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

public class LasEmpresas extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser
{
	// number of results assumed on each page of results
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Returned by GetName with the leading space kept, unlike kSEName, which is the key used for
	 * the property tables and the display name.
	 */
	private static final String kName = " LasEmpresas";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/es.gif";

	/**
	 * Captures the href value of each anchor of class Links2 that follows a span of class font;
	 * the lazy group stops at the first closing quote, so each match yields one link.
	 */
	private static final String kRegEx = "span\\s+class=\"font\">\\s+<a\\s+href=\"(.*?)\"\\s+class=\"Links2\"\\s+target=\"_blank\">";
	/**
	 * Static, so one compiled pattern is shared by all instances once GetRegExPattern has run.
	 */
	private static Pattern mRegEx;

	/**
	 * With DOTALL, the greedy .* after <html runs to the end of the page and backtracks, so the
	 * group comes from the last bracketed total registros block in the page, not the first.
	 */
	private static final String kNoResultsRegEx = "<html.*\\[\\s+total\\s+registros\\s+(.*?)\\s+\\]";
	private static Pattern mNoResultsRegEx;

	private static final String kSEName = "LasEmpresas";

	private static final String kSEURL = "http://www.LasEmpresas.biz";

	public LasEmpresas()
	{
		// Registers the sole sub-engine under kSEName. Each per-name getter below looks that name
		// up in mProperties and dereferences the result without a null check, so callers must pass
		// this registered name.
		this.AddSubSearchEngine(kSEName, kImagePath, "es", "es",
				false, false,
				"gen");
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	@Override
	public String GetDisplayName(String aSearchEngine)
	{
		return kSEName;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCategory(java.lang.String)
	 */
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCategory();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetLanguage(java.lang.String)
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getLanguage();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCountry(java.lang.String)
	 */
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCountry();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInCountry(java.lang.String)
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.isSearchInCountry();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInLanguage(java.lang.String)
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.isSearchInLanguage();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and then cached, so names registered after the
		// first call are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();

			while (keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// Page numbers 1 and below get the first-page URL.
		if (aPageNumber <= 1)
		{
			return GetQueryURL(aQuery, 0, aCountry);
		}

		// Requested page 2 produces "pag=2"; GetQueryURL adds one to the number it is given.
		return GetQueryURL(aQuery, aPageNumber - 1, aCountry);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// convert query to a URI string, subject to encoding rules, and select
		// the encoding
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;

		// Both branches send one more than the argument: 0 gives pag=1 and 2 gives pag=3. The
		// query is UTF-8 form-encoded, so red car is sent as paraula=red+car.
		if (aPageNumber == 0)
		{
			url += "/results.php?pag=1&paraula=" + query;
		}
		else // if (next pages)
		{
			url += "/results.php?pag=" + (aPageNumber + 1) + "&paraula=" + query;
		}

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		String noResults = null;

		// search the page for occurrence of the regex that will return
		// the number of results
		if (matcher.find())
		{
			noResults = matcher.group(1);
			// Only the first match is used; the captured count text passes through the base class
			// GetSearchResults and stays a string all the way to the caller.
			noResults = GetSearchResults(noResults);

			return noResults;
		}

		// if the regex was not found, return 0 results
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Order matters: links are gathered into aResult first, then mNextPageURL is overwritten
		// with the null from GetNext. Passing true as aNewResults makes IsLastPage return false,
		// so this method never reports a last page.
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);

		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return null;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Parsing is handed to the base class GetURLs with the link pattern and UTF-8, working on
		// the caller's own aResult list.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Result count and next URL are not read; only aNewResults decides, so true gives false
		// and false gives true.
		return !aNewResults;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetName()
	 */
	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country shares one cached icon in mImage. Each non-null country gets its own
		// cached ImageIcon in mImageObjects, although every one is loaded from the same
		// kImagePath.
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

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetEncoding()
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		// Fixed value whatever the argument, as are GetDescriptionURL and GetImageURL.
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetGroupParent(java.lang.String)
	 */
	public String GetGroupParent(String aSubSearchEngineName)
	{
		// these fields should be implemented only for engine groups principal parents
		// sons should return an empty string
		if (aSubSearchEngineName.equals("Google"))
		{
			// Only an exact, case-sensitive match on the one literal name returns null. Every
			// other name, including kSEName, gets an empty string, and a null argument throws
			// NullPointerException.
			return null;
		}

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

	/**
	 * Loads the result REGEX
	 * @return the pattern
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// CASE_INSENSITIVE (2) and DOTALL (32) are separate bits, so their sum, 34, is the
			// same as OR-ing them.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		}

		return mRegEx;
	}

	/**
	 * Loads the number of results REGEX
	 * @return the pattern
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			// Same lazy compile as GetRegExPattern, into its own static field.
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
}
