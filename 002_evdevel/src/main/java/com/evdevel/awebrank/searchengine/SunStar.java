/*
 * Builds query URLs for a site-restricted custom search, parses the returned HTML with three
 * regular expressions, and hands result counts and result URLs to the SearchEngine base class. The
 * first page is built from the query text. Later pages come either from a start offset added by
 * GetQueryURLForPageN or from mNextPageURL, which ExtractURLsFromPage stores after each parsed
 * page. GetQueryURL with a nonzero page therefore depends on an earlier ExtractURLsFromPage call
 * on the same instance.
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

public class SunStar extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser {

	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " SunStar";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/sunstar.gif";

	/**
	 * Group 1 is the href of each h2 class r heading link. The alternation accepts either a plain
	 * g div followed by any text and table cells, or a g div with attributes and an optional span
	 * or link element before the heading.
	 */
	private static final String kRegEx = "(?:(?:<div class=g>(?:<!--m-->)?\\s*).*?" +
	    "(?:<td\\s+valign=top>)*|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
	    "\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	
	private static Pattern mRegEx;

	/**
	 * The greedy .* under DOTALL makes group 1 the last href that sits directly before the nn div,
	 * so earlier links on the page are skipped.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><div\\s+id=nn>";

	private static Pattern mNextRegEx;

	/**
	 * Group 1 is the bold text after the bold first-last range; for '<b>1</b> - <b>10</b> of
	 * <b>1,234</b>' it captures 1,234.
	 */
	private static final String kNoResultsRegEx = "align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";

	private static Pattern mNoResultsRegEx;

	private static final String kSEName = "SunStar";

	private static final String kSEURL = "http://www.google.com";

	public SunStar() {
		AddSubSearchEngine(kSEName, kImagePath, "en", "ph", false, false,
		    "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return kSEName;
	}

	public String GetCategory(String aSearchEngine) {
		// Expects a registered sub-engine name; for an unknown name get returns null and this line
		// throws NullPointerException.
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
		// The list is built once from the mImagePaths keys and then cached, so sub-engines added
		// after the first call never appear in it.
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

		// Page 0 makes GetQueryURL build the first-page URL from the query, not return the stored
		// next-page link.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;

		if (aPageNumber <= 1) {
			return url;
		}

		String str = url.toString();
		// The offset is zero-based, so page 2 gives start=10 and page 3 gives start=20.
		str += "&start=" + (aPageNumber - 1) * kDefaultResultsPerPage;

		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
	    throws MalformedURLException, UnsupportedEncodingException {

		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;

		if (aPageNumber == 0) {
			url += "/custom"
			    + "?domains=www.sunstar.com.ph"
			    + "&q="
			    + query
			    + "&sitesearch="
			    + "&sa=Search"
			    + "&client=pub-XXXXXXXXXXXXXXXX"
			    + "&forid=1" + "&ie=ISO-8859-1" + "&oe=ISO-8859-1" + "&safe=active"
			    + "&hl=en";
		} else {
			// Any nonzero page reuses the link saved by the last ExtractURLsFromPage, and aQuery
			// is ignored.
			url = mNextPageURL;
		}

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
	    throws Exception {
		// count pages results
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		// Only the first match counts, and its text goes through GetSearchResults before it is
		// returned.
		if (matcher.find()) {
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

		// This has to run before IsLastPage, because the stored link feeds both the last-page test
		// and the next GetQueryURL call.
		mNextPageURL = GetNext(aPage, aSEName);

		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName)
	    throws Exception {
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	    throws Exception {

		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
	    String aSEName, boolean aNewResults) throws Exception {

		// A false aNewResults always ends paging. ExtractURLsFromPage passes true, so there the
		// result depends only on the size and next-link check.
		return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country shares one cached icon, while each other country gets its own cached
		// entry in mImageObjects, all loaded from kImagePath.
		ImageIcon image = null;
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
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
			    | Pattern.CASE_INSENSITIVE);
		return mRegEx;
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
