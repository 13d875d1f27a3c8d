/*
 * Builds search URLs for three Looksmart-branded sub-engines ("Looksmart", "Looksmart.com.au" and
 * "Looksmart.co.uk") and scrapes their result pages with regular expressions. The sub-engine name
 * picks the host, the query path, the paging parameter and the patterns that pull out result
 * links, the next-page link and the result count. The constructor registers the sub-engines and
 * fills a country-keyed map of count patterns. Methods ending in "1" resolve a name through
 * GetSearchEngineNameAndSearchOption and then delegate. ExtractURLsFromPage stores the next-page
 * link in mNextPageURL, and GetQueryURL returns that link for any page number other than 0, so
 * pages after the first must be fetched in order.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Looksmart extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISubmitter, ISearchEngine4 {

	/**
	 * Page size used for the US "sn" offset and for page estimates; for example, page 3 gives sn =
	 * (3 - 1) * 15 = 30.
	 */
	private static final int 	kDefaultResultsPerPage	= 15;

	/**
	 * Maps a country code to the pattern that reads the total result count. InitHashRegEx fills
	 * it, and GetHashRegExResults falls back to the "us" entry.
	 */
	private Hashtable mRegExResults;

	private static final String		kName				= "Looksmart Engines";
	private static final String		kImagePath			= "com/evdevel/awebrank/searchengine/looksmart.gif";
	/**
	 * Each result-link pattern captures the link target in group 1; the UK form captures the text
	 * between "&destination=" and "&value" inside a redirect link.
	 */
	private static final String		kRegEx				= "<div\\s+class='item\\-header'>\\s+<h3>\\s+<a\\s+href=\"(.*?)\">";
	private static Pattern			mRegEx;
	private static final String		kRegExCA			= "<div\\s+style='margin\\-bottom\\:\\d+px'><h2><a\\s+href=\"(.*?)\">";
	private static Pattern			mRegExCA;
	private static final String		kRegExUK			= "(?:rel=\"nofollow\">|<b>)<a\\s+href=\"\\S+&destination=(.*?)&value[^\"]*?\"";
	private static Pattern			mRegExUK;
	private static final String		kRegExAU			= "<li\\s+class=\"[^\"]*?\"><h4\\s+class=\"title\"><a\\s+href=\"(.*?)\"";
	private static Pattern			mRegExAU;

	/**
	 * The leading greedy "<html.*" under DOTALL backtracks to the last matching "next" link in the
	 * page, not the first.
	 */
	private static final String		kNextRegEx			= "<html.*<a\\s+href\\s*=\\s*\"(.*?)\">next</a>";
	private static Pattern			mNextRegEx;
	private static final String		kNextRegExUK		= "<html.*href=\"(.*?)\"[^<]*?><b>Next\\s+Page";
	private static Pattern			mNextRegExUK;
	private static final String		kNextRegExAU		= "<html.*<a\\s+href=\"(.*?)\"\\s+class=\"paginationLink\"(?:\\s+title=\"Go\\s+to\\s+next\\s+page\\s+of\\s+results\")*>next</a>";
	private static Pattern			mNextRegExAU;
	private static final String		kNextRegExCa		= "<html.*<a\\s+href\\s*=\\s*\"(.*?)\">NEXT";
	private static Pattern			mNextRegExCa;

	/**
	 * Count patterns capture the total that follows "of" in the "Showing x - y of N" or "x to y of
	 * N" text.
	 */
	private static final String		kNoResultsRegEx		= "<div\\s+id=\"pagination\">\\s+Showing\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+";
	private static Pattern			mNoResultsRegEx;
	private static final String		kNoResultsRegExAU		= "<b>\\d+\\s+to\\s+\\d+\\s+</b>of\\s+<b>(.*?)\\+*</b>";
	private static Pattern			mNoResultsRegExAU;
	private static Pattern mUrlsResult;
	private static Pattern mUrlsResult2;

	public Looksmart() {
		super();

		// These names are the exact strings compared in the URL-building and parsing methods
		// below; any other name matches none of their branches.
		AddSubSearchEngine("Looksmart", "com/evdevel/awebrank/searchengine/looksmart.gif", "en", "us", false, false, "gen");
		AddSubSearchEngine("Looksmart.com.au", "com/evdevel/awebrank/searchengine/au.gif", "en", "au", true, false, "gen");
		AddSubSearchEngine("Looksmart.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, "gen");

		// Must run before ExtractResultsFromPage, which reads mRegExResults.
		InitHashRegEx();
	}

	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}

	/**
	 * When the name does not resolve, the raw name is used with option 0, which for the AU engine
	 * adds "&profile=global-only".
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption
				.mOption);
	}

	public String GetNext1(String aPage, String aCountry) throws Exception {
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception {
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception {
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aSEName);

		GetURLsFromPage(aPage, aResult, senameoption == null ? aSEName : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}

	public String GetDisplayName(String aSearchEngine) {
		String displayName = GetDisplayName1(aSearchEngine);

		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	/**
	 * kName has no leading space, so the text before its first space, "Looksmart", is taken.
	 * Dotted names such as "Looksmart.com.au" are then passed to GetDisplayName with their first
	 * country, and a plain name is returned unchanged.
	 */
	public String GetDisplayName1(String aSearchEngine) {
		String displayName = null;

		if (kName.startsWith(" "))
			displayName = kName.substring(1);
		else
			displayName = kName.substring(0, kName.indexOf(" "));

		if (aSearchEngine.indexOf(".") != -1)
			displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
		else
			displayName = aSearchEngine;

		return displayName;
	}

	public String GetCategory(String aSearchEngine) {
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

	public ArrayList GetSubSearchEngineList() {
		// Built once, on the first call, from the keys of mImagePaths; its order follows that key
		// enumeration, and sub-engines added later are not included.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements();) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);

		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException,
			UnsupportedEncodingException {
		// Always starts from the first-page URL (page 0) and then appends paging parameters, so it
		// does not depend on mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);

		if (url == null)
			return null;

		// Page 0 or 1 returns the first-page URL unchanged.
		if (aPageNumber <= 1)
			return url;

		String str = url.toString();

		// For page 3: US appends "&sn=30", AU appends "&startpage=21" ((3 - 1) * 10 + 1) and UK
		// appends "&page=3".
		if (aCountry.compareTo("Looksmart") == 0)
			str = str + "&sn=" + (aPageNumber - 1) * kDefaultResultsPerPage;
		else if (aCountry.compareTo("Looksmart.com.au") == 0)
			str = str + "&startpage=" + ((aPageNumber - 1) * 10 + 1);
		else if (aCountry.compareTo("Looksmart.co.uk") == 0)
			str = str + "&page=" + aPageNumber;

		// "&pg=" is added for every name, including names that match none of the branches above.
		str = str + "&pg=" + aPageNumber;

		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);

		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
		String query = null;

		// The query is UTF-8 encoded so that it can be placed directly into the query string.
		query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		query = query.replaceAll("\\s+", "%20");

		String url = null;

		if (aCountry.compareTo("Looksmart") == 0)
			url = "http://www.furl.net";
		else if (aCountry.compareTo("Looksmart.com.au") == 0)
			url = "http://www.sensis.com.au";
		else if (aCountry.compareTo("Looksmart.co.uk") == 0)
			url = "http://www.zap.co.uk/";

		if (aPageNumber == 0) {
			if (aCountry.compareTo("Looksmart") == 0)
				url = url + "/search?enc=UTF-8&chn=front&keyword=" + query + "&x=0&y=0";
			else if (aCountry.compareTo("Looksmart.com.au") == 0) {
				url = url + "/search.do?partnerId=&find=" + query;

				// Option 0 limits AU results to "global-only", 1 adds no profile, 2 selects
				// "au_web_only"; any other value adds nothing.
				switch (aOption) {
				case 0:
					url += "&profile=global-only";
					break;
				case 1:
					break;
				case 2:
					url += "&profile=au_web_only";
					break;
				}
			} else if (aCountry.compareTo("Looksmart.co.uk") == 0)
				url = url + "/index.php?s=looksmart.co.uk&Keywords=" + query;
			else if (aCountry.compareTo("Looksmart.co.uk") == 0)
				url = url + "LookSmartSearch.jsp?key=" + query;
		} else
			url = mNextPageURL;

		// For a nonzero page number, url holds the next-page link saved by the last
		// ExtractURLsFromPage call, whatever number was passed, so the previous page must have
		// been parsed first.
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		Pattern pattern = GetHashRegExResults(aSEName);
		Matcher matcher = pattern.matcher(aPage);

		// Only the first match counts; its captured total goes through GetSearchResults, and a
		// page with no match reports "0".
		if (matcher.find()) {
			String noResults = null;

			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);

			return noResults;
		}

		return "0";
	}

	/**
	 * Order matters: links are collected first, then the next-page link is found and stored for
	 * GetQueryURL. Spaces are replaced with %20 before IsLastPage sees it.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);
		mNextPageURL = mNextPageURL.replaceAll("\\s+", "%20");

		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		String url = null;
		Pattern regex = null;

		// Each name pairs a host prefix with its next-link pattern; GetNextWithPrefix joins that
		// prefix to the link LastPage pulls out with the pattern.
		if (aSearchEngineName.compareTo("Looksmart") == 0) {
			url = "http://www.furl.net";
			regex = GetNextRegExPattern();
		} else if (aSearchEngineName.compareTo("Looksmart.com.au") == 0) {
			url = "http://www.sensis.com.au";
			regex = GetNextRegExAUPattern();
		} else if (aSearchEngineName.compareTo("Looksmart.co.uk") == 0) {
			url = "http://www.zap.co.uk/";
			regex = GetNextRegExUKPattern();
		}

		return GetNextWithPrefix(url, LastPage(aPage, regex));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		int option = SearchEngine.GetSECountryLanguageOption(this, aSEName);

		GetURLsFromPage(aPage, aResult, aSEName, option);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName, int aOption) throws Exception {
		if (aSEName.compareTo("Looksmart.co.uk") == 0)
			GetURLs(aResult, aPage, GetRegExUKPattern(), "UTF-8");
		else if (aSEName.compareTo("Looksmart.com.au") == 0)
			GetURLs(aResult, aPage, GetRegExAUWEBPattern(), "UTF-8");
		else {
			// For the US engine, if a "Results from the Web" heading is present, only the text
			// after it is scanned, so links earlier in the page are skipped; otherwise the whole
			// page is scanned.
			Matcher matcher = GetUrlFromPageResultPattern2().matcher(aPage);

			if (matcher.find())
				GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
			else
				GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		}
	}

	/**
	 * The name and the new-results flag are ignored; only the result count and the next-page link
	 * are passed on.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country returns the engine-wide icon, loaded once into mImage. Other names are
		// loaded from their registered path and cached in mImageObjects on first use.
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}

		String path = mImagePaths.get(aCountry);
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			image = GetImageIcon(path);
			mImageObjects.put(aCountry, image);
		}

		return image;
	}

	public String GetEncoding() {
		return "UTF-8";
	}
	
	/**
	 * "us" and "ca" share one pattern, and "au" has its own. Any other country has no entry and
	 * falls back to "us" in GetHashRegExResults.
	 */
	private void InitHashRegEx(){
		mRegExResults = new Hashtable();
		mRegExResults.put("us", GetNoResultsRegExPattern());
		mRegExResults.put("ca", GetNoResultsRegExPattern());
		mRegExResults.put("au", GetNoResultsRegExAUPattern());
	}

	public Pattern GetHashRegExResults(String aSearchEngineName) 
	{
		String country = null;
		
		// Dotted names use their first registered country. For example, "Looksmart.co.uk" was
		// registered with "uk", which has no map entry, so the US pattern is returned. The plain
		// "Looksmart" name maps to "us" directly.
		if (aSearchEngineName.indexOf(".") != -1)
			country = GetCountry(aSearchEngineName)[0];
		else
			country = "us";

		Pattern result = (Pattern)mRegExResults.get(country);
		if(result == null)
			return (Pattern)mRegExResults.get("us");
		return result;
	}
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://looklistings.looksmart.com/";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		// "Looksmart" is the top of the group; the other two sub-engines report it as their
		// parent.
		if (aSubSearchEngineName.equals("Looksmart"))
			return null;
		return "Looksmart";
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "looksmart.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "looksmart.gif";
	}

	/**
	 * Every pattern getter compiles its pattern once, on first use, into a static field shared by
	 * all instances, with case-insensitive and DOTALL matching.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetRegExCAPattern() {
		if (mRegExCA == null)
			mRegExCA = Pattern.compile(kRegExCA, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExCA;
	}

	private Pattern GetRegExUKPattern() {
		if (mRegExUK == null)
			mRegExUK = Pattern.compile(kRegExUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExUK;
	}

	private Pattern GetRegExAUWEBPattern() {
		if (mRegExAU == null)
			mRegExAU = Pattern.compile(kRegExAU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExAU;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetNextRegExUKPattern() {
		if (mNextRegExUK == null)
			mNextRegExUK = Pattern.compile(kNextRegExUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExUK;
	}

	private Pattern GetNextRegExAUPattern() {
		if (mNextRegExAU == null)
			mNextRegExAU = Pattern.compile(kNextRegExAU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExAU;
	}

	private Pattern GetNextRegExCaPattern() {
		if (mNextRegExCa == null)
			mNextRegExCa = Pattern.compile(kNextRegExCa, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExCa;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}

	private Pattern GetNoResultsRegExAUPattern() {
		if (mNoResultsRegExAU == null)
			mNoResultsRegExAU = Pattern.compile(kNoResultsRegExAU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegExAU;
	}

	private Pattern GetUrlFromPageResultPattern() {
		if (mUrlsResult == null)
			mUrlsResult = Pattern.compile("<div\\s+class=\"searchResult\">(.*?)</div>\\s*</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mUrlsResult;
	}

	private Pattern GetUrlFromPageResultPattern2() {
		// The greedy "(.*)" under DOTALL captures everything from the heading to the end of the
		// page.
		if (mUrlsResult2 == null)
			mUrlsResult2 = Pattern.compile("<strong>Results\\s+from\\s+the\\s+Web</strong>(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mUrlsResult2;
	}
}
