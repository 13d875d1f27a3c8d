/*
 * Adapts the Shopwiki shopping search to the search engine framework by building query URLs and
 * pulling the result count and offer titles out of fetched HTML with two lazily compiled regexes.
 * The constructor registers one sub-engine, whose stored properties and image the getters look up
 * by name. Paging rewrites the page parameter of the first-page URL instead of following a next
 * link, so GetNext always returns null.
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

public class Shopwiki extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	private static final int kDefaultResultsPerPage = 25;
	private static final String kName = " Shopwiki";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/shopwiki.gif";
	/**
	 * Captures the anchor text of the first link after each offer_title div, trimmed of
	 * surrounding whitespace; DOTALL lets the lazy gaps span line breaks.
	 */
	private static final String kRegEx = "<div\\s+class=\"offer_title\">.*?<a[^>]*?href=\"[^>]*?>\\s*(.*?)\\s*</a>";
	private static Pattern mRegEx;
	
	/**
	 * Group 1 is the raw text of the num_results span, which GetSearchResults turns into the count
	 * that is returned.
	 */
	private static final String kNoResultsRegEx = "<span\\s+id=\"num_results\">(.*?)</span>";
	private static Pattern mNoResultsRegEx;

	private static final String kSEName = "Shopwiki";
	private static final String kSEURL = "http://www.shopwiki.com";
	public Shopwiki() {
		super();
		
		AddSubSearchEngine("Shopwiki","com/evdevel/awebrank/searchengine/shopwiki.gif","en","us",false,false, "gen");
	}

	/**
	 * Returns the same fixed name whatever seName is passed.
	 */
	public String GetDisplayName(String seName) {

		return kSEName;
	}

	public String GetCategory(String seName) {
		return mProperties.get(seName).getCategory();
	}

	public String[] GetLanguage(String seName) {
		return mProperties.get(seName).getLanguage();
	}

	public String[] GetCountry(String seName) {
		return mProperties.get(seName).getCountry();
	}

	public boolean GetSearchInCountry(String seName) {
		return mProperties.get(seName).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String seName) {
		return mProperties.get(seName).isSearchInLanguage();
	}

	/**
	 * Built once from the keys of mProperties; later calls return that same list even if
	 * sub-engines are registered afterwards.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration keys = mProperties.keys(); keys.hasMoreElements();)
				mSubSearchEngineList.add(keys.nextElement());
		}

		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query query, int pageNuber, String seName) throws MalformedURLException,
			UnsupportedEncodingException {

		// Page index 0 yields the first-page URL with page=1, which is returned unchanged for any
		// pageNuber of 1 or less.
		URL url = GetQueryURL(query, 0, seName);
		
		if (url == null)
			return null;
		
		if (pageNuber <= 1)
			return url;
		
		// Rewrites every page=digits match, so for pageNuber 3 "page=1" becomes "page=3".
		String link = url.toString().replaceAll("page=\\d+", "page=" + pageNuber);
		
		return new URL(link);
	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String seName) throws MalformedURLException, UnsupportedEncodingException {
		String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8");

		String requestLine = 
			kSEURL + "/" +
			encodedQuery + "?sb=1&page=" + (page + 1);  // results are shown from zero
		
		return new URL(requestLine);
	}

	/**
	 * The url parameter holds page content, not an address; when no num_results span is found the
	 * count is "0".
	 */
	public String ExtractResultsFromPage(String url, String seName) throws Exception {
		String results = null;
		Pattern rexp = GetNoResultsRegExPattern();
		
		Matcher matcher = rexp.matcher(url);

		if (matcher.find()) {
			results = matcher.group(1);
			return GetSearchResults(results);
		}

		return "0";
	}

	public boolean ExtractURLsFromPage(String url, ArrayList urlList, String seName) throws Exception {
		GetURLsFromPage(url, urlList, seName);
		mNextPageURL = GetNext(url, seName); // can be just a flag
		// With useSize passed as true, IsLastPage returns false, so this method always reports
		// that more pages remain.
		return IsLastPage(urlList.size(), mNextPageURL, seName, true);
	}

	public String GetNext(String content, String seName) throws Exception {
		return null;  // next page is obtained by parameter page
	}

	public void GetURLsFromPage(String url, ArrayList urlList, String seName) throws Exception {
		GetTitles(urlList, url, GetRegExPattern(),"UTF-8");
	}

	public boolean IsLastPage(int size, String nextStoredURL, String seName,
			boolean useSize) throws Exception {
		// True only when useSize is false; size and nextStoredURL are ignored.
		return (!useSize);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String seName) {
		ImageIcon image;
		
		// A null seName shares one cached icon in mImage, while named sub-engines are cached per
		// name in mImageObjects; both load from the same image path.
		if (seName == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			image = mImage;
		} else {
			image = mImageObjects.get(seName);

			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(seName, image);
			}
		}

		return image;
	}
	
	public String GetEncoding() {
		return "UTF-8";
	}
	
	public String GetImageName(String seName) {
		return mProperties.get(seName).getImagePath();
	}
	
	/**
	 * Compiled on first use and kept in a static field shared by all instances.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		return mRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		return mNoResultsRegEx;
	}
}
