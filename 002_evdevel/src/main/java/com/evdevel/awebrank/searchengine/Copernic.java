/*
 * Drives one web search site: it builds the first-page URL with the query as a path segment, scans
 * returned HTML for result entries, the result total and the next-page link, and answers property
 * and icon requests for its single sub-engine. ExtractURLsFromPage stores the found next link in
 * mNextPageURL. GetQueryURL with any nonzero page number returns that stored link, so pages are
 * walked by parsing each one before asking for the next. Regex patterns are compiled once into
 * static fields shared by all instances.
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

public class Copernic extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser {
	
	/**
	 * Used only for estimating a page from a result position; page URLs built in
	 * GetQueryURLForPageN step by their own count.
	 */
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Copernic";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/ca.gif";
	
	//http://ws.copernic.com/copern/ws/results/Web/%2Bnitromethane/1/20/topnavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true
	//<div class="listingMain">
	private static final String kRegEx = "<div\\s+class=\"listingMain\">\\s+"
										+"<a[^>]*?onMouseOver=\"window\\.status=\'(.*?)\'"
										+";return\\s+true[^>]*?\">";

	//<div class="topTitle">Search Results 1 - 20 of 353,870 for &quot;+nitromethane&quot;</div>
	private static final String kNoResultsRegEx = "Search\\s+Results\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+for";

	//<a href="http://ws.copernic.com/copern/ws/results/Web/+nitromethane/21/20/topnavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true" title="Next 20">Next <span class="right"></span>
	private static final String kNextRegEx = "<html.*href=\"([^\"]*)\"[^>]*>Next";
	
	/**
	 * Host only, without a trailing slash; GetQueryURL appends the path that begins with '/'.
	 */
	private static final String kSEURL = "http://ws.copernic.com"; //http://ws.copernic.com/copern/ws/results/Web/nitromethane/1/20/topnavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true

	/**
	 * Compiled lazily by the private getters and shared by every instance.
	 */
	private static Pattern mRegEx = null;
	
	private static Pattern mNextRegEx = null;
	
	private static Pattern mNoResultsRegEx = null;
	
	/**
	 * Registers the only sub-engine entry, with language "en", country "ca", two false flags and
	 * category "gen".
	 */
	public Copernic() {
		AddSubSearchEngine("Copernic", 
				"com/evdevel/awebrank/searchengine/ca.gif", "en", "ca", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine) {
		return "Copernic";
	}
	
	public String GetCategory(String aSearchEngine) {
		// This getter and those that follow need aSearchEngine to match the name registered in the
		// constructor.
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
		// Built once from the keys of mImagePaths and cached; later registrations are not
		// reflected.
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
		// Page 0 forces a fresh first-page URL instead of the stored next link.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) return null;
		if (aPageNumber <= 1) return url;
		String urlString = url.toString();
		// Appends an index after the existing query string. For page 3 it is (3 - 1) * 15 + 1 =
		// 31. Pages 1 and below keep the base URL.
		urlString += "&&index=" + ((aPageNumber - 1) * 15 + 1);
		return new URL(urlString);
	}	
	
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition,
				kDefaultResultsPerPage);
	}	
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// The encoded query is placed in the URL path, not in a query parameter.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");				

		// http://ws.copernic.com/copern/ws/results/Web/nitromethane/1/20/topnavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true
		String url = kSEURL;
		// Only page 0 builds the path from the query. Other values return mNextPageURL as saved by
		// the last ExtractURLsFromPage call, so a page must have been parsed first.
		if (aPageNumber == 0)
			url = url + "/copern/ws/results/Web/" + query + "/1/417/topnavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
		else
			url = mNextPageURL;
		return new URL(url);
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		// Captures the text between "Search Results a - b of" and "for". From "Search Results 1 -
		// 20 of 353,870 for", the group is "353,870", which GetSearchResults then converts. A page
		// without the phrase reports "0".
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
		// Saving the next link here is what lets a later nonzero-page GetQueryURL call continue
		// the walk.
		mNextPageURL = GetNext(aPage, aSEName);
		
		// Passes true for aNewResults, so only the two-argument base check decides.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// Greedy "<html.*" makes the match land on the last href whose tag is followed by "Next".
		// The link is returned as found, with no kSEURL prefix, so GetQueryURL uses it exactly as
		// the page wrote it.
		return LastPage(aPage, GetNextRegExPattern());
	}	
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		// Scans the whole page. For each anchor directly inside <div class="listingMain">, the
		// pattern captures the text of its onMouseOver window.status='...' assignment, not its
		// href.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}	
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,
			boolean aNewResults) throws Exception {
		// True when the base check reports the last page or the caller reports no new results.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}	
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry) {
		// Null country shares one icon cached in mImage; other countries are cached separately in
		// mImageObjects, all loaded from kImagePath.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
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
	 * Each getter compiles with CASE_INSENSITIVE and DOTALL so patterns match across line breaks
	 * of the full page.
	 */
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
