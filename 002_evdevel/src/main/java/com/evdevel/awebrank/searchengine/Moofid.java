/*
 * Adapts the Moofid search site to the shared SearchEngine framework. It builds query URLs, pulls
 * result links, titles and descriptions out of returned HTML with regular expressions, and reads
 * the total hit count. The constructor registers one sub-engine, and the property getters read its
 * settings back by name. Paging relies on shared state: ExtractURLsFromPage stores the page's
 * "Suivant" link in mNextPageURL, and GetQueryURL returns that stored link for any page index
 * other than zero. So each page must be parsed before the next page's URL is requested.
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

public class Moofid
	extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults, ISearchEngineTitleDescription {

	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Moofid";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/moofid.gif";
	/**
	 * Group 1 is the result's href, group 2 its link text and optional group 3 the text of the
	 * sub-title1 div. The tempered (?!<h2...) step stops the optional description from running
	 * into the next result's heading.
	 */
	private static final String kRegEx = "<table[^>]*?>\\s*<tr>\\s*<td[^>]*?>\\s*<h2\\s*><a\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)\\s*</a>(?:(?:(?!<h2\\s*><a\\s+href=).)*?<div class=\"sub\\-title1\">\\s*(.*?)\\s*<br>\\s*<span)?";
	private static Pattern mRegEx;
														   
	/**
	 * The greedy body match backtracks to the last href whose own tag ends in "Suivant", so with
	 * several such links the last one wins.
	 */
	private static final String kNextRegEx = "<body.*href=\"([^\"]*?)\"[^>]*?>Suivant";
	private static Pattern mNextRegEx;
														   
														   
														   
	/**
	 * Captures the third bold value, the total after "sur". For "<b>1</b> - <b>10</b> sur <b>1
	 * 234</b>", group 1 is "1 234".
	 */
	private static final String kNoResultsRegEx = "<b>\\d+</b>[^<]*?<b>\\d+</b>\\s+sur\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;

	private static final String kSEName = "Moofid";
	
	private static final String kSEURL = "http://www.moofid.com/";
	
	public Moofid() {
		super();
		
		// Registers the only sub-engine under kSEName, the key the mProperties lookups below use.
		AddSubSearchEngine(kSEName, kImagePath,	"fr", "dz", false, false, "gen");
	}

	public String GetDisplayName(String pSearchEngineName) {
		return kSEName;
	}
	
	public String GetCategory(String pSearchEngineName) {
		return mProperties.get(pSearchEngineName).getCategory();
	}

	public String[] GetLanguage(String pSearchEngineName) {
		return mProperties.get(pSearchEngineName).getLanguage();
	}
	
	public String[] GetCountry(String pSearchEngineName) {
		return mProperties.get(pSearchEngineName).getCountry();
	}
	
	public boolean GetSearchInCountry(String pSearchEngineName) {
		return mProperties.get(pSearchEngineName).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String pSearchEngineName) {
		return mProperties.get(pSearchEngineName).isSearchInLanguage();
	}

	/**
	 * Built once from the property keys on first call; later registrations are not added.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mProperties.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				mSubSearchEngineList.add(key);
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(
		Query pQuery, int pPageNo, String pSearchEngineName)
		throws java.net.MalformedURLException,
			UnsupportedEncodingException {
		// Index 0 always yields the plain search.jsp URL, so this path does not depend on
		// mNextPageURL.
		URL firstOne = GetQueryURL(pQuery, 0, pSearchEngineName);
		if (firstOne == null)
			return null;

		if (pPageNo <= 1) {
			// we require first page, return it
			return firstOne;
		}

		String q = firstOne.toString();
		
		// The offset assumes ten results per page, for example page 3 gives "&start=20".
		q += "&start=" + ((pPageNo-1)*10);
	
		return new URL(q);
	}
	
	public int GetPageAproximationForPosition(int pPosition) {
		return GetPageAproximationForPosition(pPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(
		Query pQuery, int pPageIndex, String pSearchEngineName)
		throws MalformedURLException,
			UnsupportedEncodingException {
		URL resultUrl;

		String q = URLEncoder.encode(pQuery.GetName(), "UTF-8");
	
		String url = kSEURL;
	
		if (pPageIndex == 0) {
			url += "search.jsp?q="+q;
		} else {
			// Uses the next link saved by the last ExtractURLsFromPage call, so the query text is
			// ignored here.
			url = mNextPageURL;
		}
		resultUrl = new URL(url);
			
		return resultUrl;
	}	

	public String ExtractResultsFromPage(String pPageContent, String pSearchEngineName) throws Exception {
	 	Matcher m = GetNoResultsRegExPattern().matcher(pPageContent);
		String strResultsmMatch = null;
		if (m.find()) {
			strResultsmMatch = m.group(1);
			// GetSearchResults receives the raw captured total; when the count pattern is absent
			// the result is "0".
			return GetSearchResults(strResultsmMatch);
		}
		
		
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String pPageContent, ArrayList pURLs, String pSearchEngineName)
	throws Exception {
		GetURLsFromPage(pPageContent, pURLs, pSearchEngineName);

		// The next link must be stored before the last-page test, which reads it.
		mNextPageURL = GetNext(pPageContent, pSearchEngineName);
		return IsLastPage(pURLs.size(), mNextPageURL, pSearchEngineName, true);		
	}
	
	public String GetNext(String pPageContent, String pSearchEngineName)
	 	throws Exception {
	 	return GetNextWithPrefix(kSEURL, LastPage(pPageContent, GetNextRegExPattern()));
 	}

	public void GetURLsTitleDescriptionFromPage(String pPageContent, ArrayList pURLs, String pSearchEngineName, boolean continueFlag)
	throws Exception {
		GetURLsFromPage(pPageContent, pURLs, GetSearchEngineName(pSearchEngineName), continueFlag);
	}
	
	public void GetURLsFromPage(String pPageContent, ArrayList pURLs, String pSearchEngineName)
	throws Exception {
		GetURLsFromPage(pPageContent, pURLs, pSearchEngineName, false);
	}

	public void GetURLsFromPage(String pPageContent, ArrayList pURLs, String pSearchEngineName, boolean continueFlag)
	throws Exception {
			
		
		GetURLs(pURLs, pPageContent, GetRegExPattern(), "UTF-8", continueFlag);
	}
	
	public boolean IsLastPage(
		int pGeneratedURLsCount,
		String pNextPageURL,
		String pSearchEngineName, 
		boolean continueFlag)
		throws Exception {
		
		// A false continueFlag reports the last page no matter how many URLs were found.
		return IsLastPage(pGeneratedURLsCount, pNextPageURL) || !continueFlag;
	}

	public String GetName() {
		return kName;
	}
	public ImageIcon GetImage(String pSearchEngineName) {
		// A null name caches one shared icon in mImage; named engines each get their own cached
		// icon, loaded from the same image path.
		if(pSearchEngineName == null){
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon ii = mImageObjects.get(pSearchEngineName);
			if( ii == null){
				ii = GetImageIcon(kImagePath);
				mImageObjects.put(pSearchEngineName, ii);
			}
			return ii;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String pSearchEngineName) {
		return mProperties.get(pSearchEngineName).getImagePath();
	}
	
	
	
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			// Compiled once into the static field and then reused; DOTALL lets matches span line
			// breaks and CASE_INSENSITIVE tolerates tag case.
			mRegEx = Pattern.compile(kRegEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern() {
	if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
	}
	
	
}
