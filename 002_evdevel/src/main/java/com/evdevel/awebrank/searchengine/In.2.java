/*
 * Adapts a Greek-language web search engine to the program's search engine interfaces. It builds
 * query URLs in windows-1253 encoding and scrapes three things from the returned HTML, each with
 * its own lazily compiled regular expression: result links, the total result count and the
 * next-page link. ExtractURLsFromPage stores the next-page link in mNextPageURL, and GetQueryURL
 * appends it for any page number other than zero, so a page must be parsed before the following
 * one is requested. The compiled patterns sit in static fields shared by every instance.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class In extends SearchEngine
	implements
		ISearchEngine,
		ISearchEngine2,
		ISearchEngineResults,
		ISearchEnginePageN,
		ISearchEngineParser {
	/**
	 * Number of Search Engine results per page.
	 * 
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Name of Search Engine.
	 * 
	 */
	private static final String kName = " In";

	/**
	 * Path to the Search Engine Home URL.
	 * 
	 */
	private static final String kSEURL = "http://find.in.gr/";

	/**
	 * Pattern
	 */
	private static final String kRegEx = "<DIV\\s+class=\"title\"><a\\s+href=\"(.*?)\">";

	/**
	 * Compiled by GetRegExPattern; group 1 is the href of each link inside a DIV of class "title",
	 * which are the result links.
	 */
	private static Pattern mRegExPattern;

	/**
	 * Because the leading .* is greedy and DOTALL lets it cross lines, group 1 is the href of the
	 * last link in the page whose text is bold and which is followed by a closing DIV.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><b>[^>]*?</b></a>\\s+</DIV>";

	private static Pattern mNextRegExPattern;

	/**
	 * Skips two runs of digits and captures the rest up to the closing tags; for bold text such as
	 * "Results 1 - 10 of 250" the groups consume "Results ", "1", " - ", "10", " of " and capture
	 * "250".
	 */
	private static final String kNoResultsRegEx = "<p><br><b>\\D+\\d+\\D+\\d+\\D+(.*?)</b></p>";

	private static Pattern kNoResultsRegExPattern;

	public In() {
		// Registers one sub-engine under the key "In" with the gr.gif image, codes "el" and "gr",
		// two false flags and category "gen".
		AddSubSearchEngine("In", "com/evdevel/awebrank/searchengine/gr.gif",
			"el", "gr", false, false, "gen");
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSearchEngine) {
		ResourceBundle strBundle = GetResourceBundle();
		// ResourceBundle.getString throws MissingResourceException if "country.gr" is absent from
		// the bundle.
		String greece = strBundle.getString("country.gr");
		return "In " + greece;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCategory(java.lang.String)
	 */
	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.getCategory();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetLanguage(java.lang.String)
	 */
	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.getLanguage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCountry(java.lang.String)
	 */
	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.getCountry();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInCountry(java.lang.String)
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInLanguage(java.lang.String)
	 */
	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSubSearchEngineList()
	 */
	public java.util.ArrayList GetSubSearchEngineList() {
		// Built once from the keys of mImagePaths and then cached, so sub-engines added after the
		// first call never appear in the list.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new java.util.ArrayList();
			java.util.Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
		String aCountry) throws MalformedURLException,
		UnsupportedEncodingException {
		URL retURL;
		// Always builds the first-page URL (page 0) and then adds the page as a pageId parameter;
		// for page 3 the result ends in "&q=<encoded query>&pageId=3".
		retURL = GetQueryURL(aQuery, 0, aCountry);
		if (null == retURL) {
			return null;
		}

		String s = retURL.toString();
		s += "&pageId=" + aPageNumber;

		return new URL(s);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int)
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Uses the fixed ten results per page.
		return GetPageAproximationForPosition(aPosition,
			kDefaultResultsPerPage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURL(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
		String queryName = aQuery.GetName();
		// Encoded in windows-1253 to match GetEncoding; an unsupported charset surfaces as
		// UnsupportedEncodingException.
		queryName = java.net.URLEncoder.encode(queryName, "windows-1253");
		queryName = queryName.replaceAll(" ", "%20");
		String url = kSEURL;

		// Any non-zero page reuses the relative link saved by the most recent ExtractURLsFromPage
		// call, appended to the site root.
		if (aPageNumber == 0) {
			url += "result.asp?secId=0&q=" + queryName;

		} else {
			url += mNextPageURL;
		}

		return new URL(url);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#ExtractResultsFromPage(java.lang.String,
	 *      java.lang.String)
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {
		Pattern p = GetNoResultsRegExPattern();
		Matcher m = p.matcher(aPage);
		String results = null;
		boolean found = false;
		// Only the first match is used; a page without the count paragraph yields "0" rather than
		// null.
		if (m.find()) {
			results = m.group(1);
			found = true;
			results = GetSearchResults(results);
		}
		if (found)
			return results;
		else
			return "0";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#ExtractURLsFromPage(java.lang.String,
	 *      java.util.ArrayList, java.lang.String)
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
		String aSEName) throws Exception {
		// Found links are appended to aResult, so URLs from earlier pages already in the list
		// count toward the size check below.
		GetURLs(aResult, aPage, GetRegExPattern(), "windows-1253");
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());

		// An empty next link marks the last page; a page that still has a next link but gave no
		// URLs is treated as a parse failure and throws.
		boolean lastPage = mNextPageURL.length() == 0;
		if (!lastPage && aResult.size() == 0) {
			throw new Exception("Empty result array.");
		}

		return lastPage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {
		return kName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage()
	 */
	public ImageIcon GetImage(String aCountry) {
		// A null country uses the single cached mImage; any other country gets its own cache
		// entry, though every entry is loaded from the same gr.gif.
		if (aCountry == null) {
			if (mImage == null) mImage = GetImageIcon("com/evdevel/awebrank/searchengine/gr.gif");
			return mImage;
		}
		ImageIcon img = mImageObjects.get(aCountry);
		if (img == null) {
			img = GetImageIcon("com/evdevel/awebrank/searchengine/gr.gif");
			mImageObjects.put(aCountry, img);
		}
		return img;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding() {
		return "windows-1253";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetImageName(java.lang.String)
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext(java.lang.String,
	 *      java.lang.String)
	 */
	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		// The link is prefixed with the site root; unlike ExtractURLsFromPage, the result is
		// returned without being stored in mNextPageURL.
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage,
			GetNextRegExPattern()));
		nextUrl = nextUrl.replaceAll(" ", "%20");
		if (nextUrl == null || nextUrl.length() == 0)
			nextUrl = "";
		return nextUrl;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String,
	 *      java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "windows-1253");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#IsLastPage(int,
	 *      java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
		String aSEName, boolean aNewResults) throws Exception {
		// Delegates to the two-argument check; the engine name and the new-results flag play no
		// part here.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	/**
	 * CASE_INSENSITIVE and DOTALL let tags in any letter case match, including ones that span line
	 * breaks; the other two getters compile their patterns the same way.
	 */
	private Pattern GetRegExPattern() {
		if (mRegExPattern == null)
		mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
			| Pattern.DOTALL);
		return mRegExPattern;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegExPattern == null)
		mNextRegExPattern = Pattern.compile(kNextRegEx,
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExPattern;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (kNoResultsRegExPattern == null)
		kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx,
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return kNoResultsRegExPattern;
	}

}
