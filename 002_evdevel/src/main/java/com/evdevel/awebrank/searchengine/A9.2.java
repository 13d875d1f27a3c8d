/*
 * Builds query URLs for the A9 search endpoint, reads the result count and result links out of the
 * returned HTML with lazily compiled regular expressions, and supplies display, image and
 * submission details for the one sub-engine the constructor registers. The per-name getters read
 * that sub-engine's entry from the inherited mProperties table. Paging builds the first-page URL
 * and rewrites its p parameter. ExtractURLsFromPage collects links, stores the next-page URL in
 * mNextPageURL and reports whether paging should stop. Both patterns sit in static fields shared
 * by every instance.
 */
package com.evdevel.awebrank.searchengine;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class A9 extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISubmitter {
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Compiled on first use by GetRegExPattern; mNoResultsRegExPattern below works the same way
	 * through GetNoResultsRegExPattern.
	 */
	private static Pattern mRegExPattern = null;

	private static Pattern mNoResultsRegExPattern = null;

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/a9.gif";

	public A9() {
		// web
		AddSubSearchEngine("A9", kImagePath, "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String seName) {
		return "A9";
	}

	public String GetCategory(String seName) {
		return mProperties.get(seName)
				.getCategory();
	}

	public String[] GetLanguage(String seName) {
		return mProperties.get(seName)
				.getLanguage();
	}

	public String[] GetCountry(String seName) {
		return mProperties.get(seName).getCountry();
	}

	public boolean GetSearchInCountry(String seName) {
		return mProperties.get(seName)
				.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String seName) {
		return mProperties.get(seName)
				.isSearchInLanguage();
	}

	/**
	 * The list is filled from the keys of mProperties on the first call only and then cached, so
	 * sub-engines added after that call are not listed.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enKeys = mProperties.keys();
			while (enKeys.hasMoreElements()) {
				mSubSearchEngineList.add(enKeys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query q, int pageN, String iSearchEngine)
			throws java.net.MalformedURLException,
			java.io.UnsupportedEncodingException {
		// The page-0 URL carries p=1, which is then replaced by pageN exactly as given, so pageN 3
		// yields &p=3, unlike GetQueryURL, which adds one.
		URL url = GetQueryURL(q, 0, iSearchEngine);
		if (url == null)
			return null;
		String sUrl = url.toString().replaceAll("&p=\\d+",
				"&p=" + new StringBuffer().append(pageN).toString());
		return new URL(sUrl);
	}

	public int GetPageAproximationForPosition(int iPosition) {
		return GetPageAproximationForPosition(iPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query q, int pageN, String iSearchEngine)
			throws java.net.MalformedURLException,
			java.io.UnsupportedEncodingException {
		// URLEncoder writes spaces as '+', so they are swapped for %20; "red car" becomes
		// red%20car and is inserted both as q and in pageUrl.
		String sQuery = java.net.URLEncoder.encode(q.GetName(), "UTF-8")
				.replaceAll("[+]", "%20");
		// p is pageN + 1, so page 0 requests p=1.
		String sUrl = new StringBuffer().append(
				"http://a9.com/-/layout/snippet.jsp?q=").append(sQuery)
				.append("&dtile=books&dptp=xmlhttp&pageUrl=http%3A%2F%2Fa9.com%2F")
				.append(sQuery).append("&searchUrl=http%3A%2F%2Fa9.com%2F&p=")
				.append(pageN + 1).toString();
		return new URL(sUrl);
	}

	public String ExtractResultsFromPage(String sPage, String iSearchEngine)
			throws Exception {
		// Group 1 is the text after the resResultCount div up to the first whitespace; it is
		// converted by the inherited GetSearchResults, and "0" is returned when the div is absent.
		Matcher mm = GetNoResultsRegExPattern().matcher(sPage);
		String sResults = null;
		boolean tag = false;
		if (mm.find()) {
			String sNumber = mm.group(1);
			tag = true;
			sResults = GetSearchResults(sNumber);
		}

		if (tag)
			return sResults;
		return "0";
	}

	public boolean ExtractURLsFromPage(String sPage, ArrayList arrUrls,
			String iSearchEngine) throws Exception {
		GetURLsFromPage(sPage, arrUrls, iSearchEngine);
		mNextPageURL = GetNext(sPage, iSearchEngine);
		// GetNext always returns null here, and IsLastPage is called with bIsMain false, so this
		// always returns true.
		return IsLastPage(arrUrls.size(), mNextPageURL, iSearchEngine, false);
	}

	public String GetNext(String sPage, String sSearchEngine) throws Exception {
		return null;
	}

	public void GetURLsFromPage(String sPage, ArrayList arrUrls,
			String iSearchEngine) throws Exception {
		// Each match of the link pattern is handed with the UTF-8 encoding to the inherited
		// GetURLs, which fills arrUrls.
		GetURLs(arrUrls, sPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int iSize, String sNextPage,
			String sSearchEngine, boolean bIsMain) throws Exception {
		// Only the main call reports more pages; iSize and sNextPage are ignored.
		return !bIsMain;
	}

	public String GetName() {
		return "A9";
	}

	/**
	 * A null name uses the single cached mImage; any other name gets its own cached entry in
	 * mImageObjects, all loaded from kImagePath.
	 */
	public javax.swing.ImageIcon GetImage(String sSearchEngine) {
		if (sSearchEngine == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		javax.swing.ImageIcon image;
		image = mImageObjects.get(sSearchEngine);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(sSearchEngine, image);
		}
		return image;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String seName) {
		return mProperties.get(seName)
				.getImagePath();
	}

	public String GetSubmissionURL(String name) {
		return "http://www.a9.com/-/opensearch";
	}

	public String GetGroupParent(String name) {
		return null;
	}

	public String GetDescriptionURL(String name) {
		return "a9.html";
	}

	public String GetImageURL(String name) {
		return "a9.gif";
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegExPattern == null) {
			mNoResultsRegExPattern = Pattern.compile(
					"<div\\s+class=\"resResultCount\">(.*?)\\s+",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegExPattern;
	}

	/**
	 * Allows optional digits after the div and any number of target attributes; the lazy group 1
	 * stops before a trailing %3FSubscriptionId suffix, so that suffix is left out of the captured
	 * link.
	 */
	private Pattern GetRegExPattern() {
		if (mRegExPattern == null) {
			mRegExPattern = Pattern
					.compile(
							"<div\\s+class=\"resBlockHead\">\\d*\\s*"
									+ "<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+onmousedown=\"return\\s+lck\\(event\\)\"(?:\\s+target=\"[^\"]*?\")*"
									+ "\\s+href=\"(.*?)(?:%3FSubscriptionId[^\"]*?)*\"",
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExPattern;
	}
}
