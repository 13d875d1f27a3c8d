/*
 * Adapts one web search site to the ranking framework by building its first query URL, pulling
 * title, description and URL from result pages with a regex, and remembering the next-page link
 * for paging. ExtractURLsFromPage should run before GetQueryURL is called with a nonzero
 * startFrom, because that call reuses the stored next-page URL. Both patterns are compiled on
 * first use and cached in static fields shared by all instances.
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

public class OneRiot extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription {

	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " OneRiot";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/oneriot.gif";
	
	/**
	 * Capture groups of the result regex in the order GetURLs receives them: 3 is the URL text, 1
	 * the link title, 2 the optional h4 text.
	 */
	private static final int kTitleDescriptionURL[] = {3, 1, 2};
	
	/**
	 * Each match starts at a searchResultBlock div and captures the title link text, any h4 text
	 * and the URL text from a div or span; text from ".." onward is left out of the URL group.
	 */
	private static final String kRegExTitleDescriptionUrl = 
			"<div\\s+class=\"searchResultBlock\">.*?" +
			"<h3><a[^>]*?id=\"titleLink\\d+\"[^>]*?>(.*?)</a></h3>(?:\\s*<h4>(.*?)</h4>)*" +
			".*?<(?:div|span)\\s+class=\"searchResultURL\">(.*?)(?:\\.\\..*?)*</(?:div|span)>";

	private static Pattern mRegEx;

	/**
	 * The greedy "html.*" backtracks to the last nextBtn item in the page, so group 1 is the href
	 * of that final occurrence.
	 */
	private static final String kNextRegEx = 
		"html.*<li\\s+class=\"nextBtn\"><a\\s+rel=\"nofollow\"\\s+href=\"(.*?)\"";

	private static Pattern mNextRegEx;

	// optional
	private static final String kSEName = "OneRiot";
	private static final String kSEURL = "http://www.oneriot.com";

	@Override
	public String GetDisplayName(String searchEngineName) {
		return kSEName;
	}

	public String GetCategory(String searchEngineName) {
		return mProperties.get(searchEngineName).getCategory();
	}

	public String[] GetLanguage(String searchEngineName) {
		return mProperties.get(searchEngineName).getLanguage();
	}
	
	public String[] GetCountry(String searchEngineName) {
		return mProperties.get(searchEngineName).getCountry();
	}
	
	public boolean GetSearchInCountry(String searchEngineName) {
		return mProperties.get(searchEngineName).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String searchEngineName) {
		return mProperties.get(searchEngineName).isSearchInLanguage();
	}
	
	@Override
	public ArrayList GetSubSearchEngineList() {
		// Built once from the property keys and then reused on every later call.
		if (mSubSearchEngineList == null) {
				mSubSearchEngineList = new ArrayList();
				Enumeration keys = mProperties.keys();
				while (keys.hasMoreElements()) {
					mSubSearchEngineList.add(keys.nextElement());
				}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int pageN, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		URL queryURL = GetQueryURL(query, 0, searchEngineName);

		if (queryURL == null){
			return null;
		}

		// Pages 0 and 1 both map to the plain first-page URL; for example, pageN 3 appends
		// "&page=3" to it.
		if (pageN <=1){
			return queryURL;
		}

		String strURL = queryURL.toString();

		strURL = strURL + "&page=" + pageN;

		return new URL(strURL);
	}

	@Override
	public int GetPageAproximationForPosition(int position){
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int startFrom, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		String UTF8Query = URLEncoder.encode(query.GetName(), "UTF-8");
		String baseStr = "http://www.oneriot.com";
		
		String URL;
		
		// Only startFrom 0 builds a fresh URL; any other value returns the next-page URL saved by
		// the last ExtractURLsFromPage call.
		if (startFrom == 0) {
			URL = baseStr + "/search?q=" + UTF8Query + "&st=web&ot=PULSE";	
		} else {
			URL = mNextPageURL;
		}
		
		return new URL(URL);
	}

	public boolean ExtractURLsFromPage(String contents, ArrayList arr, String searchEngineName) throws Exception {
		GetURLsFromPage(contents, arr, searchEngineName);
		// Saved here so a later GetQueryURL with a nonzero start can follow it.
		mNextPageURL = GetNext(contents, searchEngineName); 
		return IsLastPage(arr.size(), mNextPageURL, searchEngineName, true);
	}

	public String GetNext(String contents, String searchEngineName) throws Exception {
		String nextPage = LastPage(contents, GetNextRegExPattern());
		// The scraped href is combined with the site root to form a full URL.
		return GetNextWithPrefix("http://www.oneriot.com", nextPage);
	}

	public void GetURLsTitleDescriptionFromPage(String contents, ArrayList arr, String searchEngineName, boolean titleDescription) throws Exception {
		GetURLsFromPage(contents, arr, GetSearchEngineName(searchEngineName), titleDescription);
	}

	public void GetURLsFromPage(String contents, ArrayList arr, String searchEngineName) throws Exception {
		GetURLsFromPage(contents, arr, searchEngineName, false);
	}

	public void GetURLsFromPage(String contents, ArrayList arr, String searchEngineName, boolean titleDescription) throws Exception {
		GetURLs(arr, contents, GetRegExPattern(), "UTF-8", titleDescription, kTitleDescriptionURL);
	}

	public boolean IsLastPage(int arr, String nextPageURL, String searchEngineName, boolean titleDescription) throws Exception {
		// With titleDescription false, this always returns true, so every page counts as last;
		// ExtractURLsFromPage passes true, leaving only the two-argument check.
		return IsLastPage(arr, nextPageURL) || !titleDescription; 
	}

	@Override
	public String GetName() {
		return kName;
	}

	@Override
	public ImageIcon GetImage(String searchEngineName) {
		// A null name shares one cached icon, while each named sub-engine gets its own cache
		// entry, all loaded from the same image path.
		if (searchEngineName == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			} 
			return mImage;
		} else {
			ImageIcon icon = mImageObjects.get(searchEngineName);
			if (icon == null) {
				icon = GetImageIcon(kImagePath);
				mImageObjects.put(searchEngineName, icon);
			} 
			return icon;
		}
	}

	@Override
	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String searchEngineName) {
		return mProperties.get(searchEngineName).getImagePath();
	}

	private Pattern GetRegExPattern(){
		if (mRegEx == null){
			// DOTALL lets the lazy wildcards cross line breaks in the HTML.
			mRegEx = Pattern.compile(kRegExTitleDescriptionUrl,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern(){
		if (mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	{
		// Runs on every construction and registers the sole sub-engine name; the per-name getters
		// above read its entry from mProperties.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

}
