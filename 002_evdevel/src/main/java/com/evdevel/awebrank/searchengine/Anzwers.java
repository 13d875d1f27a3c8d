/*
 * Builds search URLs for the Anzwers engine's two sub-engines, Australia and New Zealand, and
 * parses the HTML it returns for result links, titles, descriptions and the next-page link. The
 * first page's URL is built from the query text and a cc parameter. Later pages reuse the Next
 * link that ExtractURLsFromPage stores in mNextPageURL, so a page must be parsed before
 * GetQueryURL is asked for the one after it. The methods ending in 1 take a name that may carry a
 * search option, split it, and delegate. Per-sub-engine data is looked up in mProperties by name,
 * and both regex patterns are compiled once and shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Anzwers
	extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineTitleDescription {

	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = "Anzwers Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/anzwers.gif";

	private static final String kSEURL = "http://www.anzwers.com.au";

	private static final String kSENameAU = "Anzwers.au";

	private static final String kSENameNZ = "Anzwers.nz";

	/**
	 * Group 1 is the URL from the onmouseover status text, and group 2 is the link's inner HTML.
	 * Group 3 is the description, which is optional and only taken if its span comes before the
	 * next main_result block, because the negative lookahead stops the scan there.
	 */
	private static final String kRegEx =
		"<dl\\s+class=main_result>\\s*<a\\s+href=[^>]*?onmouseover=\"window\\.status='([^']*?)'[^>]*?>(.*?)</a>(?:(?:(?!<dl\\s+class=main_result>).)*?<span\\s+class=\"main_result_description\">\\s*(.*?)\\s*</span><br\\s*/>)?";

	/**
	 * Compiled on first use by GetRegExPattern with CASE_INSENSITIVE and DOTALL, so . also matches
	 * line breaks inside a result block.
	 */
	private static Pattern mRegEx;

	/**
	 * The greedy "<html.*" runs to the last "navb" Next link on the page. Group 1 is its href,
	 * which GetNext joins to kSEURL.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"navb\">Next";

	private static Pattern mNextRegEx;

	public Anzwers() {

		// The two names registered here are also the strings that GetQueryURL searches for in a
		// name to choose the cc value.
		AddSubSearchEngine(kSENameAU, "com/evdevel/awebrank/searchengine/au.gif", "en", "au", true, false, "gen");

		AddSubSearchEngine(kSENameNZ, "com/evdevel/awebrank/searchengine/nz.gif", "en", "nz", true, false, "gen");
	}

	public void Init() {
		InitCountryLanguage(mProperties);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int)
	 * @inheritDoc
	 */
	public URL GetQueryURL1(Query query, int nIndexOfPage, String sSEName)
		throws MalformedURLException, UnsupportedEncodingException {

		// An unsplittable name is used as given with option 0, which GetQueryURL turns into
		// "&cc=com".
		SENameOption nameOption = GetSearchEngineNameAndSearchOption(sSEName);
		return GetQueryURL(
			query,
			nIndexOfPage,
			nameOption == null ? sSEName : nameOption.mSEName,
			nameOption == null ? 0 : nameOption.mOption);
	}

	/**
	 * @inheritDoc
	 */
	public URL GetQueryURLForPageN1(Query query, int nIndexOfPage, String sSEName)
		throws MalformedURLException, UnsupportedEncodingException {

		SENameOption nameOption = GetSearchEngineNameAndSearchOption(sSEName);
		return GetQueryURLForPageN(
			query,
			nIndexOfPage,
			nameOption == null ? sSEName : nameOption.mSEName,
			nameOption == null ? 0 : nameOption.mOption);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetNext(java.lang.String)
	 */
	public String GetNext1(String page, String sSEName) throws Exception {
		return GetNext(page, GetSearchEngineName(sSEName));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine4#ExtractResultsFromPage(java.lang.String, java.lang.String)
	 */
	public String ExtractResultsFromPage1(String page, String sSEName) throws Exception {
		// Always returns "0" whatever the page holds; no total result count is read from Anzwers
		// pages.
		return "0";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String, java.util.ArrayList)
	 */
	public void GetURLsFromPage1(String page, java.util.ArrayList URLs, String sSEName) throws Exception {
		GetURLsFromPage(page, URLs, GetSearchEngineName(sSEName));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String sSEName) {
		// For example, "Anzwers.nz" yields "Anzwers " plus the bundle's "country.nz" text, then
		// decorated with its first language and country.
		return AddLanguageCountryToDisplayName(
			GetDisplayName1(sSEName),
			sSEName,
			GetLanguage(sSEName)[0],
			GetCountry(sSEName)[0]);
	}

	public String GetDisplayName1(String sSEName) {
		ResourceBundle bundle = GetResourceBundle();
		// ResourceBundle.getString throws MissingResourceException if the country key is absent
		// from the bundle.
		return "Anzwers " + bundle.getString("country." + GetCountry(sSEName)[0]);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCategory(java.lang.String)
	 */
	public String GetCategory(String sSENAme) {

		return mProperties.get(sSENAme).getCategory();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetLanguage(java.lang.String)
	 */
	public String[] GetLanguage(String sSEName) {

		return mProperties.get(sSEName).getLanguage();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCountry(java.lang.String)
	 */
	public String[] GetCountry(String sSEName) {

		return mProperties.get(sSEName).getCountry();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInCountry(java.lang.String)
	 */
	public boolean GetSearchInCountry(String sSEName) {
		return mProperties.get(sSEName).isSearchInCountry();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInLanguage(java.lang.String)
	 */
	public boolean GetSearchInLanguage(String sSEName) {
		return mProperties.get(sSEName).isSearchInLanguage();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the mProperties keys and then cached, so later changes to
		// mProperties are not reflected in it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enu = mProperties.keys();
			while (enu.hasMoreElements()) {
				mSubSearchEngineList.add(enu.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.searchengine.Query, int)
	 */
	public URL GetQueryURLForPageN(Query query, int nIndexOfPage, String sSEName)
		throws MalformedURLException, UnsupportedEncodingException {

		// The search option is taken from SearchEngine.GetSECountryLanguageOption for this
		// sub-engine.
		return GetQueryURLForPageN(query, nIndexOfPage, sSEName, SearchEngine.GetSECountryLanguageOption(this, sSEName));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.searchengine.Query, int)
	 */
	public URL GetQueryURLForPageN(Query query, int nIndexOfPage, String sSEName, int nSearchOption)
		throws MalformedURLException, UnsupportedEncodingException {

		// Page 0 is requested here, so the base URL is always freshly built and never taken from
		// mNextPageURL.
		URL url = GetQueryURL(query, 0, sSEName, nSearchOption);
		if (url == null) {
			return null;
		}
		// Index 0 or 1 both mean the first page, so the base URL is returned without a start
		// offset.
		if (nIndexOfPage <= 1) {
			return url;
		}
		String tempURL = url.toString();
		// For example, page 3 gives "&start=21", since (3 - 1) * 10 + 1 = 21. This step size is
		// kDefaultResultsPerPage (10), which GetPageAproximationForPosition also uses.
		tempURL += "&start=" + ((nIndexOfPage - 1) * kDefaultResultsPerPage + 1);
		return new URL(tempURL);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int)
	 */
	public int GetPageAproximationForPosition(int nPosition) {
		return GetPageAproximationForPosition(nPosition, kDefaultResultsPerPage);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int)
	 * @inheritDoc
	 */
	public URL GetQueryURL(Query query, int nIndexOfPage, String sSEName)
		throws MalformedURLException, UnsupportedEncodingException {

		return GetQueryURL(query, nIndexOfPage, sSEName, SearchEngine.GetSECountryLanguageOption(this, sSEName));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int)
	 * @inheritDoc
	 */
	public URL GetQueryURL(Query query, int nIndexOfPage, String sSEName, int nSearchOption)
		throws MalformedURLException, UnsupportedEncodingException {
		// The query is encoded as ISO-8859-1, the same charset that GetEncoding reports and
		// GetURLsFromPage decodes with.
		String encodedKeyword = URLEncoder.encode(query.GetName(), "ISO-8859-1");
		String tempURL = null;
		String langCountryVar = null;
		if (nIndexOfPage == 0) {
			tempURL = kSEURL + "/search?search=" + encodedKeyword;
			// Option 2 restricts results to a country. A name containing "Anzwers.au" gives cc=au,
			// and any other name gives cc=nz. Every other option gives cc=com.
			if (nSearchOption == 2) {
				if (sSEName.indexOf(kSENameAU) != -1) {
					tempURL += "&cc=au";
				} else {
					tempURL += "&cc=nz";
				}
			} else {
				tempURL += "&cc=com";
			}
		} else {
			// Any nonzero index uses the Next link stored by the most recent ExtractURLsFromPage
			// call, so the index value itself is not used here.
			tempURL = mNextPageURL;
		}
		return new URL(tempURL);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#ExtractURLsFromPage(java.lang.String, java.util.ArrayList)
	 */
	public boolean ExtractURLsFromPage(String page, java.util.ArrayList URLs, String sSEName) throws Exception {
		// The order matters: results are collected first, then the Next link is stored for the
		// following GetQueryURL call, and then the result count and that link decide whether this
		// was the last page.
		GetURLsFromPage(page, URLs, sSEName);
		mNextPageURL = GetNext(page, sSEName);
		return IsLastPage(URLs.size(), mNextPageURL, sSEName, false);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {

		return kName;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage(java.lang.String)
	 */
	public ImageIcon GetImage(String name) {
		// With a null name the engine-wide icon is returned, cached in mImage. Otherwise each
		// sub-engine's icon is loaded once and cached in mImageObjects under its name.
		if (name == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		String imageName = mProperties.get(name).getImagePath();

		ImageIcon image = mImageObjects.get(name);
		if (image == null) {
			image = GetImageIcon(imageName);
			mImageObjects.put(name, image);
		}
		return image;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding() {
		return "ISO-8859-1";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetImageName(java.lang.String)
	 */
	public String GetImageName(String sSEName) {
		return mProperties.get(sSEName).getImagePath();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetNext(java.lang.String)
	 */
	public String GetNext(String page, String sSEName) throws Exception {
		// The Next link is found with the shared next-link pattern and given the kSEURL prefix by
		// GetNextWithPrefix.
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsTitleDescriptionFromPage(String page, ArrayList URLs, String sSEName, boolean includeInvisibleDomain)
		throws Exception {
		// The name is normalised here, but parsing ignores it, so both sub-engines share one
		// pattern.
		GetURLsFromPage(page, URLs, GetSearchEngineName(sSEName), includeInvisibleDomain);
	}

	public void GetURLsFromPage(String page, ArrayList URLs, String sSEName) throws Exception {
		GetURLsFromPage(page, URLs, sSEName, false);
	}

	public void GetURLsFromPage(String page, ArrayList URLs, String sSEName, boolean includeInvisibleDomain)
		throws Exception {
		// Each match of kRegEx becomes a result added to URLs, with the page decoded as
		// ISO-8859-1.
		GetURLs(URLs, page, GetRegExPattern(), "ISO-8859-1", includeInvisibleDomain);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#IsLastPage(int, java.lang.String)
	 */
	public boolean IsLastPage(int nbrOfURLsFetched, String nextURL, String sSEName, boolean bHasNext) throws Exception {
		// The sub-engine name and bHasNext are ignored; only the count and the next URL reach the
		// two-argument check.
		return IsLastPage(nbrOfURLsFetched, nextURL);
	}

	/**
	 * The unsynchronised lazy compile stores the result in a static field, so every instance
	 * reuses the same Pattern.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
}
