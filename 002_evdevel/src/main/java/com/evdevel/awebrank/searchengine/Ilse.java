/*
 * Builds query URLs for one Dutch-language sub-engine and scrapes its result pages for links and
 * the total match count. Paging is done by putting a page number in the URL rather than by
 * following a link, since GetNext returns null. ExtractURLsFromPage collects links and then asks
 * IsLastPage, which ends paging on an empty page or when the caller reports no new results. The
 * two regex patterns are static fields, compiled on first use and shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Ilse extends SearchEngine
	implements
		ISearchEngine,
		ISearchEngine2,
		ISearchEngineResults,
		ISearchEnginePageN,
		ISearchEngineParser,
		ISubmitter {
	/**
	 * Number of Search Engine results per page.
	 * 
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Name of Search Engine.
	 * 
	 */
	private static final String kName = " Ilse";

	/**
	 * Path to the Search Engine GIF.
	 * 
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/ilse.gif";

	/**
	 * The Ilse reg ex pattern.
	 * 
	 */
	private static final String kRegEx = "<li>\\s+<h3>\\s+<A\\s+href=\"(?:\\S+(?:r3)\\S+?(?:url=))*(?:http://\\S+[.](?:ilse)[.]\\S+?(?:url=))*(.*?)\"";

	/**
	 * Shared compiled kRegEx; its two repeatable non-capturing groups skip leading redirect
	 * prefixes that end in url=, so group 1 holds the remaining link text up to the closing quote.
	 */
	private static Pattern mRegEx;

	/**
	 * Group 1 is the total between "Resultaten N-M van" and "voor", e.g. the text after a range
	 * such as 1-10.
	 */
	private static final String kNoResultsRegEx = "Resultaten\\s+\\d+-\\d+\\s+van\\s+(.*?)\\s+voor";

	private static Pattern mNoResultsRegEx;
	
	
	/**
	 * Registers the single sub-engine, with "nl" for both language and country and category "gen".
	 */
	public Ilse() {
		AddSubSearchEngine("Ilse", kImagePath, "nl", "nl", false, false,
			"gen");

	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSearchEngine) {
		// Returns a fixed name with no language or country added.
		return "Ilse";
	}

	public String GetCategory(String aSearchEngine) {
		// An unknown name makes get return null and the call throws NullPointerException; the same
		// holds for the getters below.
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetLanguage(java.lang.String)
	 */
	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCountry(java.lang.String)
	 */
	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInCountry(java.lang.String)
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInLanguage(java.lang.String)
	 */
	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
			.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public java.util.ArrayList GetSubSearchEngineList() {
		// Built once from the mImagePaths keys and then returned as the same cached list.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new java.util.ArrayList();
			java.util.Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
		String aCountry) throws MalformedURLException,
		UnsupportedEncodingException {
		URL retURL;
		// Page 0 is requested so the base URL carries no paging parameters of its own.
		retURL = GetQueryURL(aQuery, 0, aCountry);
		if (null == retURL) {
			return null;
		}

		String s = retURL.toString();
		// The URL page number is zero-based: page 3 appends pagnum=2, and page 1 appends pagnum=0.
		s += "&pagnum=" + (aPageNumber - 1);

		return new URL(s);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition,
			kDefaultResultsPerPage);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetQueryURL(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
		String queryName = aQuery.GetName();

		queryName = java.net.URLEncoder.encode(queryName, "UTF-8");

		String url = "http://search.ilse.nl";
		url += "/searchresults.jspx?search_for=" + queryName;
		// Only a positive page number adds the family, rid=NEXT and pagnum parameters; page 0
		// gives the plain search URL.
		if (aPageNumber > 0) {
			url += "&family=&rid=NEXT&pagnum=" + aPageNumber;
		}
		return new URL(url);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#ExtractResultsFromPage(java.lang.String,
	 *      java.lang.String)
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {
		Pattern p = GetNoResultsRegExPattern();
		Matcher m = p.matcher(aPage);
		// Only the first count match is used; a page without the phrase yields "0".
		if (m.find()) {
			String results = null;

			results = m.group(1);

			results = GetSearchResults(results);
			return results;
		}
		return "0";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#ExtractURLsFromPage(java.lang.String,
	 *      java.util.ArrayList, java.lang.String)
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
		String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// GetNext always returns null here, so mNextPageURL is set to null; because false is
		// passed as aNewResults, IsLastPage returns true on this call whatever the result count.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage()
	 */
	public ImageIcon GetImage(String aCountry) {
		// A null country shares one lazily loaded icon; each country gets its own cached icon in
		// mImageObjects, all loaded from kImagePath.
		if (aCountry == null) {
			if (mImage == null) mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		ImageIcon img = mImageObjects.get(aCountry);
		if (img == null) {
			img = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, img);
		}
		return img;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetImageName(java.lang.String)
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext(java.lang.String,
	 *      java.lang.String)
	 */
	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		return null;//Ignore the Next link
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String,
	 *      java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		// Collects group 1 of each result match into aResult, decoding with UTF-8.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#IsLastPage(int,
	 *      java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
		String aSEName, boolean aNewResults) throws Exception {
		// An empty result page always ends paging; otherwise the caller's aNewResults flag
		// decides, and aNextPageURL and aSEName are ignored.
		if (aResultSize == 0) {
			return true;
		}
		if (aNewResults == false) //Overrides default functionality
		{
			return true;
		}
		return false;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSubmissionURL(String)
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://aanmelden.ilse.nl/?aanmeld_mode=add_url";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine3#GetGroupParent(String)
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		return null;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDescriptionURL(String)
	 */
	public String GetDescriptionURL(String aSearchEngineName) {
		return "ilse.html";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetImageURL(String)
	 */
	public String GetImageURL(String aSearchEngineName) {
		return "ilse.gif";
	}

	/**
	 * Returns the Ilse reg ex pattern.
	 */
	private Pattern GetRegExPattern() {
		// Static and lazily compiled, so every instance shares one pattern; DOTALL lets a result
		// entry span line breaks.
		if (mRegEx == null)
		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
			| Pattern.DOTALL);
		return mRegEx;
	}

	/**
	 * Returns the Search Engine no results reg ex pattern.
	 */
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
