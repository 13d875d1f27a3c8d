/*
 * Builds first-page and page-N query URLs for a partner search endpoint. It narrows the returned
 * HTML to the web-hits block when that block is present, extracts result URLs and the result count
 * with regular expressions, and records the next-page link. The methods ending in 1 resolve a
 * country key into a sub-engine name and search option, fall back to the key itself and option 0,
 * and then call the plain methods. A nonzero page in GetQueryURL returns mNextPageURL, which only
 * ExtractURLsFromPage updates, so pages must be parsed in order.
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

public class Suomi24 extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngine4 {

	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = "Suomi24 Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/fi.gif";

	/**
	 * Group 1 is the href of an h4 link in a list item that directly follows an opening ul or a
	 * closing li, so every item in a result list matches.
	 */
	private static final String kRegEx = "(?:<ul>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)\"\\s+>";

	private Pattern mRegEx;

	/**
	 * Group 1 is the web-hits div content up to the first closing ul that is followed by a closing
	 * div; the lazy .*? stops at that first pair.
	 */
	private static final String kOmitSponsoredRegEx = "<div\\s+id=\"web[-]hits\">(.*?)</ul>\\s+</div>";

	private static Pattern mOmitSponsoredRegEx;

	/**
	 * The greedy prefix picks the href directly before the next-page span whose text starts with
	 * Seuraava.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><span\\s+class=\"next\">Seuraava";

	private Pattern mNextRegEx;

	/**
	 * The lazy [^"]*? takes the first word after the heading start, and group 1 takes the rest up
	 * to osumaa. For '<h2> word 1 234 osumaa </h2>' group 1 is '1 234', so at least one word must
	 * come before the count.
	 */
	private static final String kNoResultsRegEx = "<html.*(?:<h2>|</span>)(?:\\s+[^\"]*?)\\s+(.*?)\\s+osumaa\\s+</h2>";

	private Pattern mNoResultsRegEx;

	private static final String kSEURL = "http://www.eniro.fi";

	public Suomi24() {
		// GetDisplayName later reads back the first language and the first country stored for this
		// name.
		AddSubSearchEngine("Suomi24", kImagePath, "fi", "fi", true, false,
		    "gen");
	}

	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
	    throws MalformedURLException, UnsupportedEncodingException {

		// A null result means aCountry is used unchanged as the engine name with option 0, which
		// GetQueryURL turns into a plain web search.
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber,
		    (senameoption == null) ? aCountry : senameoption.mSEName,
		    (senameoption == null) ? 0 : senameoption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber,
	    String aCountry) throws MalformedURLException, UnsupportedEncodingException {

		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber,
		    (senameoption == null) ? aCountry : senameoption.mSEName,
		    (senameoption == null) ? 0 : senameoption.mOption);
	}

	public String GetNext1(String aPage, String aCountry) throws Exception {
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

		// Only index 0 of the language and country arrays is read, so the sub-engine needs at
		// least one of each.
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine,
		    GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine) {
		return "Suomi24";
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

	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the mImagePaths keys and cached, so later registrations are
		// not reflected.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
	    throws MalformedURLException, UnsupportedEncodingException {

		// The option comes from the country and language settings for aCountry, and GetQueryURL
		// uses it only to choose between web and local web.
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
	    String aCountry, int aOption) throws MalformedURLException,
	    UnsupportedEncodingException {

		// Page 0 forces a freshly built first-page URL instead of the stored next-page link.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null)
			return null;

		if (aPageNumber <= 1) {
			return url;
		}

		String str = url.toString();
		// The offset is zero-based from page 1: page 2 gives stq=10,
		// page 3 gives stq=20.
		str += "&stq=" + (aPageNumber - 1) * kDefaultResultsPerPage;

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

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry,
	    int aOption) throws MalformedURLException, UnsupportedEncodingException {

		// UTF-8 matches GetEncoding, which is also passed to GetURLs for the extracted links.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;

		if (aPageNumber == 0) {
			url += "/query?partnerid=s24&hpp=&ax=" + "&search_word=" + query
			    + "&lang=";
			// option 2 searches local web
			if (aOption == 2) {
				url += "&what=web_local";
			} else {
				url += "&what=web";
			}
		} else {
			// Any nonzero page returns the link saved by the last ExtractURLsFromPage, and the
			// query and option are ignored.
			url = mNextPageURL;
		}

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
	    throws Exception {
		// count pages results
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// Only the first match is used, and its group goes through GetSearchResults before it is
		// returned.
		if (matcher.find()) {
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		} else {
			// no results count on the page
			return "0";
		}
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
	    String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);

		// This runs after the URLs are collected and before the last-page test, because both that
		// test and the next GetQueryURL call read the stored link.
		mNextPageURL = GetNext(aPage, aSEName);

		// The false flag has no effect, since this class's IsLastPage ignores aNewResults.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		ImageIcon image = null;
		// A null country shares one cached icon, while each other country gets its own cached
		// entry in mImageObjects, all loaded from the same image path.
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		} else {
			image = mImageObjects.get(aCountry);
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
		}
		return image;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetNext(String aPage, String aSearchEngineName)
	    throws Exception {
		return GetNextWithPrefix(kSEURL, LastPage(aPage,
		    GetNextRegExPattern
		    ()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	    throws Exception {
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
		// When the web-hits block is found, only its content is scanned and links outside it are
		// left out; otherwise the whole page is scanned.
		if (matcher.find()) {
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), GetEncoding());
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
		}
		// eliminate bold ex. <b>
		ReplaceBInUrls(aResult);
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
	    String aSEName, boolean aNewResults) throws Exception {
		// The decision rests only on the result count and the next-page link.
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

	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
			    | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetOmitSponsoredRegExPattern() {
		// This pattern is static and shared by all instances, while the other three are compiled
		// once per instance.
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL
			    | Pattern.CASE_INSENSITIVE);
		return mOmitSponsoredRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL
			    | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL
			    | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

}
