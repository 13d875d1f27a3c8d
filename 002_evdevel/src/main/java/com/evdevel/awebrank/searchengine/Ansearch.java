/*
 * Queries one search site and reads its result pages using three regular expressions: one for
 * result links, one for the "NEXT" link and one for the result count, each compiled on first use
 * and kept per instance. GetQueryURL with page 0 builds the first search URL from the query text
 * and a country option. ExtractURLsFromPage then collects the result URLs and stores the page's
 * next link in mNextPageURL, which any later GetQueryURL call with a nonzero page returns as is,
 * so pages must be fetched in order. The methods ending in "1" first resolve a country through the
 * base class, then delegate.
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

public class Ansearch extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4 {

	private final static int kDefaultResultsPerPage = 10;

	private static final String kName = "Ansearch Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/ansearch.gif";

    /**
     * Group 1 is the part of a result link's href after its first "?", up to the closing quote,
     * for example "u=x" from href="/r?u=x" inside a div with class "title".
     */
    private final static String kRegEx = "<div\\s+class=\"title\"><a\\s+href=\"\\S*?\\?([^\"]*?)\">";
    private Pattern mRegEx;

    /**
     * Under DOTALL the greedy ".*" after "<html" runs as far as it can, so the match is the last
     * "NEXT" link on the page; the label may be followed by numbers such as "NEXT 10".
     */
    private final static String kNextRegEx = "<html.*href=\"(.*?)\">NEXT(?:\\s+\\d+)*</a>";
    private Pattern mNextRegEx;

    /**
     * Group 1 is the text just before "+ Results Found" inside the div with class "number".
     */
    private final static String kNoResultsRegEx = "<div\\s+class=\"number\">(.*?)\\+\\s+Results\\s+Found</div>";
    private Pattern mNoResultsRegEx;

	private static final String kSEURL = "http://www.ansearch.com.au";

	public Ansearch() {

		// Registers one sub-engine, "Ansearch", with language "en", country "au", the flags true
		// then false, and category "gen"; GetSubSearchEngineList and the property getters read
		// this data.
		AddSubSearchEngine("Ansearch", kImagePath, "en", "au",
				true, false, "gen");
	}

	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {
		// With no mapping for aCountry, aCountry itself is used as the engine name with option 0,
		// which GetQueryURL turns into "&cc=com".
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName,
				senameoption == null ? 0 : senameoption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName,
				senameoption == null ? 0 : senameoption.mOption);
	}


	public String GetNext1(String aPage, String aCountry)
	throws Exception {
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName)
	throws Exception {
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
	throws Exception {

		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));

	}

	public String GetDisplayName(String aSearchEngine) {
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0],
				GetCountry(aSearchEngine)[0]);
	}
	
	public String GetDisplayName1(String aSearchEngine) {
		return "Ansearch";
	}
	
	public String GetCategory(String aSearchEngine) {
		// Expects aSearchEngine to be a registered sub-engine name; the looked-up properties are
		// used with no null check, as in the getters below.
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
		// Built once from the keys of mImagePaths and then cached, so sub-engines added later will
		// not be listed.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {

		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
	throws MalformedURLException, UnsupportedEncodingException {

		// The base URL is always the first-page search URL, so this path never uses mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null) {
			return null;
		}

		if (aPageNumber <= 1) {
			return url;
		}

		String str = url.toString();
		// Adds the page number times 10 as "showhits", e.g. page 3 gives "&showhits=30"; pages 1
		// and below return the base URL unchanged.
		str = new StringBuffer().append(str).append("&showhits=").append(aPageNumber * kDefaultResultsPerPage).toString();
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {

		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {

		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
	throws MalformedURLException, UnsupportedEncodingException {

		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		// Page 0 builds a fresh search URL; any other page number returns the next link saved by
		// the last ExtractURLsFromPage call.
		if (aPageNumber == 0) {
			url = new StringBuffer().append(url).append("/search?search=").append(query).append("&s=all&a=all").toString();
			// Option 2 restricts results with "&cc=au"; every other option, including 0, uses
			// "&cc=com".
			if(aOption == 2)
				url= new StringBuffer().append(url).append("&cc=au").toString();
			else
				url= new StringBuffer().append(url).append("&cc=com").toString();
		}
		else
			url= mNextPageURL;
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
	throws Exception {

		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// The matched count text goes through GetSearchResults; a page without the count text
		// yields "0".
		if(matcher.find()) {
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception {

		GetURLsFromPage(aPage, aResult, aSEName);
		// Saves the next link so a later GetQueryURL call with a nonzero page can follow it.
		mNextPageURL = GetNext(aPage, aSEName);
		// Passes false for aNewResults, but the four-argument IsLastPage below ignores that flag
		// and aSEName.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
	
		// A null country shares one icon cached in mImage; each other country gets its own cached
		// icon, all loaded from kImagePath.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else {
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

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetNext(String aPage, String aSearchEngineName)
	throws Exception {

		// The last "NEXT" href found by LastPage is combined with the site root through
		// GetNextWithPrefix.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception {

		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		// The extracted list is then passed to ReplaceBInUrls, which updates aResult.
		ReplaceBInUrls(aResult);
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
	throws Exception {

		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		return null;
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}
	private Pattern GetRegExPattern()
	{
		// Compiled case-insensitively with DOTALL on first call and reused after that.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}

}
