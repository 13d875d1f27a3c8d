/*
 * Builds GoClick search URLs, pulls result links and the next-page link out of each result page,
 * and answers the shared search-engine queries for its single sub engine, registered in the
 * constructor. Paging runs through mNextPageURL: ExtractURLsFromPage stores the next-page link,
 * and a later GetQueryURL call with a nonzero page reads it back. The compiled patterns are
 * static, so every instance shares them, and each is compiled on first use. ISO-8859-1 is used
 * both to encode the query and to read the page.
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

public class GoClick extends SearchEngine implements ISearchEngine, ISearchEngine2,
        ISearchEnginePageN, ISearchEngineParser {
	
	private final static int kDefaultResultsPerPage = 10;

	private final static String kName = " GoClick";

	private final static String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";

	/**
	 * Group 1 is the result link. A GoClick redirect prefix ending in "&N=" is skipped before the
	 * group, and trailing "&IP=..." parameters are skipped after it.
	 */
	private final static String kRegEx = "</B></TD>\\s+"
			+ "<TD><a\\s+HREF=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:goclick)[.]\\S+?"
			+ "(?:&N=))*(.*?)(?:&IP=[^>]*?)*\"><FONT";

	private static Pattern mRegEx;

	/**
	 * With DOTALL, the greedy ".*" backtracks from the end of the page, so the capture is the last
	 * href whose link text begins with "Next".
	 */
	private final static String kNextRegEx = "html.*href=\"(.*?)\">Next";

	private static Pattern mNextRegEx;

	private static final String kSEName = "GoClick";

	private static final String kSEURL = "http://www.goclick.com";

	public GoClick() {
		AddSubSearchEngine("GoClick", kImagePath, "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return "GoClick";
	}

	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * Built once from the keys of mImagePaths and then cached, so sub engines added after the
	 * first call never appear in the list.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/**
	 * Always builds from the first-page URL (page 0), so it does not depend on mNextPageURL. Pages
	 * up to 1 return that URL unchanged.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {

		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null) {
			return null;
		}

		if (aPageNumber <= 1) {
			return url;
		}
		
		String str = url.toString();
		// The offset counts the results on the preceding pages, at kDefaultResultsPerPage per
		// page.
		str += "&START=" + (aPageNumber - 1) * kDefaultResultsPerPage;
		return new URL(str);

	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;

		// Page 0 builds a fresh search URL. Any other value reuses the link saved by the last
		// ExtractURLsFromPage call, so that call must come first.
		if (aPageNumber == 0) {
			url += "/search.mod?SEARCH=" + query + "&x=0&y=0&REF=6694&NB=1";
		} else {
			url = mNextPageURL;
		}

		return new URL(url);
	}

	/**
	 * Collects this page's links, then saves the next-page link for GetQueryURL. Passing true
	 * makes the "|| !aNewResults" term false, so only the base check decides.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);

		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {

		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {

		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
			throws Exception {
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName() {
		return GoClick.kName;
	}

	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}

		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}

		return image;
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	/**
	 * Returns the image path registered for the given sub search engine.
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(GoClick.kRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (GoClick.mNextRegEx == null) {
			GoClick.mNextRegEx = Pattern.compile(GoClick.kNextRegEx,
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return GoClick.mNextRegEx;
	}
}
