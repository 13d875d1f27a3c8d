/*
 * Connects one results site to the shared SearchEngine base. It builds the first result-page URL
 * from a query, then scrapes result links, the total-count text and the next-page link from
 * fetched HTML using three lazily compiled static patterns. It answers the metadata getters from
 * the tables held by the base class. Link-based paging relies on shared state: ExtractURLsFromPage
 * stores the parsed next link in mNextPageURL, and GetQueryURL returns it for any page number
 * other than 0, so a page must be parsed before the following one is requested.
 * GetQueryURLForPageN instead appends a numeric start parameter to the first-page URL.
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

public class Leenq extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser
{
	// number of results assumed on each page of results
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Returned by GetName with its leading space; the sub-engine key and the display name are the
	 * bare literal Leenq.
	 */
	private static final String kName = " Leenq";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/leenq.gif";

	/**
	 * The href value is unquoted in this markup, so the lazy group ends at the first whitespace
	 * that comes before target=_blank.
	 */
	private static final String kRegEx = "</font><a\\s+href=(.*?)\\s+target=_blank>";
	private static Pattern mRegEx;

	/**
	 * With DOTALL, the greedy .* after <html backtracks from the end of the page, so the group is
	 * the href written directly before the last ">Successiva" in the page.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Successiva";
	private static Pattern mNextRegEx;

	/**
	 * There is no greedy prefix here, so the first Sono stati selezionati ... risultati phrase
	 * wins, and the group holds whatever text lies between those words.
	 */
	private static final String kNoResultsRegEx = "Sono\\s+stati\\s+selezionati\\s+(.*?)\\s+risultati";
	private static Pattern mNoResultsRegEx;

	private static final String kSEURL = "http://www.leenq.it";

	public Leenq()
	{
		// Registers the sole sub-engine under the literal Leenq. The per-name getters below look
		// it up in mProperties and dereference the result without a null check, so they need that
		// registered name.
		this.AddSubSearchEngine("Leenq", kImagePath, "it", "it", false, false, "gen");
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	@Override
	public String GetDisplayName(String aSearchEngine)
	{
		return "Leenq";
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
		// Filled once from the keys of mImagePaths and cached, so later registrations do not
		// appear.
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
		// Always starts from the page-0 URL, so mNextPageURL plays no part on this path.
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null)
		{
			return null;
		}

		if (aPageNumber <= 1)
		{
			return url;
		}

		String urlString = url.toString();

		// The raw page number is appended; for example, page 3 adds &start=3 after &search=1.
		urlString += "&start=" + aPageNumber;

		return (new URL(urlString));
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

		// Only page 0 is built from the query. Any other value, negative included, returns
		// mNextPageURL from the most recent ExtractURLsFromPage call, and the encoded query is
		// then not used.
		if (aPageNumber == 0)
		{
			url += "/search.php?tab=0&query=" + query + "&m1=+cerca+&valore=1&search=1";
		}
		else // if it is the next page
		{
			url = mNextPageURL;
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
			// The captured text goes through the base class GetSearchResults and is returned to
			// the caller as a string.
			noResults = GetSearchResults(noResults);

			return noResults;
		}

		// if the regex was not found, return 0 results
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Order matters: links are collected first, then mNextPageURL is replaced by this page's
		// next link, which a later GetQueryURL call with a non-zero page returns. Passing true as
		// aNewResults leaves the decision to the two-argument IsLastPage.
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);

		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// The base class LastPage is given the page and the next-link pattern; its result is then
		// adjusted for spaces and joined to the site root through GetNextWithPrefix.
		String next = LastPage(aPage, GetNextRegExPattern());

		// replace the spaces with %20 - the request has to be a valid URL
		next = next.replaceAll(" ", "%20");

		// For example, a link of search.php?query=a b reaches this call as search.php?query=a%20b.
		return GetNextWithPrefix("http://www.leenq.it", next);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Parsing is delegated to the base class GetURLs with the link pattern and UTF-8, working
		// on the caller's aResult list.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws
			Exception
	{
		// Short-circuit OR: when the base check reports the last page, aNewResults is not read;
		// when aNewResults is false, the page counts as last whatever the base check says.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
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
		// A null country shares one cached icon in mImage. Each non-null country caches its own
		// ImageIcon in mImageObjects, all loaded from kImagePath.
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
		// Fixed value; the argument is not read, as in GetDescriptionURL and GetImageURL.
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
			// other name, including Leenq, gets an empty string, and a null argument throws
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
	 * Loads the next REGEX
	 * @return the pattern
	 */
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			// DOTALL is what lets the greedy .* in kNextRegEx cross line breaks from <html to the
			// last next link.
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	/**
	 * Loads the number of results REGEX
	 * @return the pattern
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			// Compiled once into a static field shared by all instances, like the other two
			// patterns.
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
}
