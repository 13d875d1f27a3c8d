/*
 * Queries one web search site: it builds a first-page URL with a cols=2 parameter, extracts result
 * links from a narrowed part of the HTML, reads the result total, and finds the next-page link.
 * ExtractURLsFromPage stores that link in mNextPageURL, and GetQueryURL returns it for any nonzero
 * page number, so each page must be parsed before the next is requested. A "#" next link is
 * treated as no next page. Patterns are compiled once into static fields shared across instances.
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

public class Cuil extends SearchEngine implements ISearchEngine,  ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	/**
	 * Page size for position estimates, and the base of the pi step in GetQueryURLForPageN.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Cuil";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/cuil.gif";

	//<div id="r1">
	//<div class="divTitle">0.708 score</div>
	private static final String kOmitDuplicateRegEx = "<div\\s+class=\"double_wrap\">(.*?)<div\\s+class=\"triple_wrap\">";
			
	//<div class="result"><h2 class="t"><a href="http://www.helpout.com/Helpouts/dramatic-bone-move-introduction-CLID-790702c031f7775139.html" mw="1">How to use dramatic bone move in  - Helpout.com</a></h2>
	private static final String kRegEx = "<div[^<]*?class=\"result\"><h2\\s+class=\"t\"><a\\s+href=\"(.*?)\">";
	
	//<div id="fetching_results">Results 1-10 of 26,925 for <em>goa flights</em> (0.29 seconds)
	private static final String kNoResultsRegEx = "<div\\s+id=\"div_status\">(.*?)\\s+results\\s+for";
	
	//<a href="#" id="a_next"><span id="span_next" style="visibility:visible">Next &#187;</span></a></div>
	private static final String kNextRegEx = "<html.*style=\"visibility\\:visible\">.*?</a><a\\s+id=(?:\"|\')*a_next(?:\"|\')*\\s+href=\"(.*?)\"[^<]*?>";
	
	private static final String kSEName = "Cuil"; 
	
	/**
	 * Host only. The first-page path and the relative next links are appended to it.
	 */
	private static final String kSEURL = "http://www.cuil.com"; //http://www.cuil.com/search?q=dune&cols=2
	
	/**
	 * Compiled lazily by the private getters below and shared by all instances.
	 */
	private static Pattern mOmitDuplicateRegEx = null;
	
	private static Pattern mRegEx = null;
	
	private static Pattern mNextRegEx = null;
	
	private static Pattern mNoResultsRegEx = null;
	
	/**
	 * Registers the only sub-engine entry, with language "en", country "us", two false flags and
	 * category "gen".
	 */
	public Cuil() {
		AddSubSearchEngine("Cuil", 
				"com/evdevel/awebrank/searchengine/cuil.gif", "en", "us", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine) {
		return "Cuil";
	}
	
	public String GetCategory(String aSearchEngine) {
		// These getters expect aSearchEngine to be a name registered through AddSubSearchEngine.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and cached afterwards.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
	    }
		return mSubSearchEngineList;
	}	
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// Page 0 forces the fresh first-page URL rather than the stored next link.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) return null;
		if (aPageNumber <= 1) return url;
		String urlString = url.toString();
		// The pi value steps by 10 + 1 = 11 per page, so page 2 gives 11 and page 3 gives 22.
		// Pages 1 and below return the base URL.
		urlString += "&pi=" + ((aPageNumber - 1) * (kDefaultResultsPerPage + 1));
		return new URL(urlString);
	}
	
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		// http://www.cuil.com/search?q=dune
		// http://www.cuil.com/search?q=nitromethane&page=2
		String url = kSEURL;
		// Only page 0 builds the URL from the query. Other values reuse mNextPageURL from the last
		// parsed page.
		if (aPageNumber == 0)
			url = url + "/search?q=" + query + "&cols=2";
		else
			url = mNextPageURL;
		return new URL(url);
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName) 
			throws Exception {
		// Captures the text inside <div id="div_status"> up to " results for". GetSearchResults
		// converts it, and a missing match reports "0".
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		if (matcher.find()) {
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
		} else {
			noResults = "0";
		}
		return noResults;
	}	
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// Saving the next link lets a later nonzero-page GetQueryURL call continue from this page.
		mNextPageURL = GetNext(aPage, aSEName); 
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	
	public String GetNext(String aPage, String aSEName) throws Exception {
		// Greedy "<html.*" then requires a visible-style marker, a closing </a>, and an anchor
		// with id a_next (quotes optional). The pattern captures that anchor's href.
		String nextPage = LastPage(aPage, GetNextRegExPattern());
		// A "#" href means no real next page; blanking it keeps a URL from being built from the
		// placeholder.
		if (nextPage.equals("#"))
			nextPage = "";
		String nextUrl = GetNextWithPrefix(kSEURL, nextPage);
		// A link that was found gets "&cols=2", so following pages carry the same parameter as the
		// first-page URL.
		if (nextUrl != "")
			nextUrl += "&cols=2";
		return nextUrl;
	}	
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		// The lazy group captures from the first <div class="double_wrap"> up to the next <div
		// class="triple_wrap">. When that block is not found, the whole page is scanned instead.
		Pattern pattern = GetOmitDuplicateRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		if (matcher.find()) {
			// The link pattern captures the href of the anchor inside <h2 class="t"> within a div
			// whose class is "result".
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		}
	}	
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
			throws Exception {
		// True when the base check reports the last page or the caller reports no new results.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}	
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry) {
		// Null country shares one icon cached in mImage; other countries get per-country entries
		// in mImageObjects from the same kImagePath.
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
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * Each getter compiles with CASE_INSENSITIVE and DOTALL so '.' matches line breaks across the
	 * whole page.
	 */
	private Pattern GetOmitDuplicateRegExPattern() {
		if (mOmitDuplicateRegEx == null)
			mOmitDuplicateRegEx = Pattern.compile(kOmitDuplicateRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitDuplicateRegEx;
	}	
	
	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}	
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}	
	
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
