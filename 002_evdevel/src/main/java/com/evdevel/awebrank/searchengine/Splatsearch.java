/*
 * Connects the Splatsearch site to the ranking framework: it builds query URLs and parses result
 * pages with three regexes, one each for result links, the "NEXT" link and the result count.
 * Paging is stateful. ExtractURLsFromPage stores the parsed page's next link in mNextPageURL, and
 * GetQueryURL reuses that link for every page after the first. A page must therefore be parsed
 * before the following page's URL is requested. Properties and image paths are looked up by
 * sub-engine name in maps held by the base class.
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

public class Splatsearch extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	// Number of results per page: 10
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Splatsearch";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/splat.gif";
	private static final String kRegEx = "<LI><b><a\\s+href=\"(?:\\S*[.]cgi.)*(.*?)\">.*?</a></b>";
	private static Pattern mRegEx = null;

	/**
	 * With DOTALL, the greedy "html.*" lets the capture start at the last href=" that is still
	 * followed by a ">NEXT link.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\">NEXT";
	private static Pattern mNextRegEx = null;

	/**
	 * Captures the text between <b> and "+". For "Your search returned <b>1,200+</b>" the capture
	 * is "1,200", which GetSearchResults then reduces.
	 */
	private static final String kNoResultsRegEx = "Your\\s+search\\s+returned\\s+<b>(.*?)[+]</b>";
	private static Pattern mNoResultsRegEx = null;
	
	private static final String kSEURL = "http://www.splatsearch.com/";

	public Splatsearch() {
		AddSubSearchEngine("Splatsearch", kImagePath, "en", "us", false, false, "gen");
	}

	//------------------------------------------------------------------------

	public String GetDisplayName(String aSearchEngineName) {
		return "Splatsearch";
	}

	public String GetCategory(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInLanguage();
	}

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

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) {
			return null;
		}
		// Page numbers are 1-based here, and pages 0 and 1 both return the base URL.
		if (aPageNumber <= 1) {
			return url;
		}
		// The base URL already ends in "&page=1", so page 3 becomes "...&page=1&page=3".
		String str = url.toString();
		// start with 1;
		str += "&page=" + (aPageNumber);
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		// Only a zero page builds a fresh query. Any other value ignores the number and returns
		// whatever next link the last ExtractURLsFromPage call stored.
		if (aPageNumber == 0) {
			url += "cgi-bin/splatsearch?searchstring=" + query + "&page=1";
		} else {
			url = mNextPageURL;
		}

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception {
		Pattern reg = GetNoResultsRegExPattern();
		Matcher m = reg.matcher(aPage);
		String res = null;

		if (m.find()) {

			// get the no of results
			res = m.group(1);

			//search within the results string to get just the first number
			res = GetSearchResults(res);

		} else {
			// A page with no count text yields "0" rather than null, so callers always get a
			// string.
			res = "0";
		}

		return res;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		// The order matters: links are collected first, then the next-page link is saved into
		// shared state for the following GetQueryURL call.
		mNextPageURL = GetNext(aPage, aSearchEngineName);

		// Passing true means the decision rests only on the two-argument IsLastPage check of
		// result count and next link.
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		Pattern reg = GetNextRegExPattern();
		return LastPage(aPage, reg);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception {
		// When aNewResults is false, this always reports the last page, whatever the count or
		// link.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// The null-country icon is loaded once and kept in mImage. Per-country icons are cached in
		// mImageObjects, but each one is loaded from the same image path.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;

		} else {
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}

			return image;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String aSubSearchEngine) {
		return mImagePaths.get(aSubSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		}
		// Any name other than "Google" gets an empty parent rather than null.
		return "";
	}

	public String GetDescriptionURL(String aSubSearchEngineName) {
		return "splatsearch.html";
	}

	public String GetImageURL(String aSubSearchEngineName) {
		return "splatsearch.gif";
	}

	/**
	 * @return The RegEx pattern for the RegEx string
	 */
	private Pattern GetRegExPattern() {
		// The patterns are static and compiled on first use, so every Splatsearch instance shares
		// one compiled copy.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNoResultsRegEx;
	}

}
