/*
 * Queries a games search corpus and scrapes its HTML result pages with regular expressions to get
 * result URLs, the reported hit count and the link to the next page. The first page is built from
 * the encoded query text. ExtractURLsFromPage stores the scraped next link in mNextPageURL, and
 * GetQueryURL reuses that link for any nonzero page number, so a page must be parsed before a
 * later page is requested. The three patterns are compiled on first use into static fields shared
 * by every instance.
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

/**
 * Class GenieKnows Search Engine
 * 
 */
public class Genieknows extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	public Genieknows() {
        // The property getters below dereference the mProperties entry for the name passed in
        // without a null check, so a name with no entry raises a NullPointerException.
        AddSubSearchEngine("Genieknows", kImagePath, "en", "us", false, false, "gen");
    }

	public String GetDisplayName(String aSearchEngine) {
		return "Genieknows";
	}

	private static final int kDefaultResultsPerPage = 10;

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
        // The list is built once from the keys of mImagePaths and then cached, so keys added to
        // mImagePaths afterwards do not appear in it.
        if (mSubSearchEngineList == null) {
        	mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
        }

        return mSubSearchEngineList;
	}

	public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// Page 0 is passed so the first-page URL is always built from the query text, never from
		// mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null) {
			return null;
		}

		// Page numbers of 1 or less, including 0 and negatives, get the plain first-page URL.
		// Higher pages add a zero-based index, so page 3 adds "&pg=2".
		if ( aPageNumber <= 1 ) {
			return url;
		}

		String str = url.toString();
		// The page parameter is zero based
		str += "&pg=" + (aPageNumber - 1);
		url = new URL(str);
		return url;
	}

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/genieknows.gif";

	private static final String kName = " Genieknows";

	private static final String kSEURL = "http://games.genieknows.com";

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        // Group 1 is the text in the third span, so "Results <span>1</span> - <span>10</span> of
        // <span>1,234</span> for" yields "1,234" before GetSearchResults processes it. A page
        // without this phrase reports "0".
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
		if (matcher.find()) {
        	noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSEName);
        // This must run before a nonzero page is requested, because GetQueryURL reads the
        // mNextPageURL stored here. Passing true leaves the last-page decision to the size and
        // next-link check alone.
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// Because the pattern starts with a greedy "<html.*" in DOTALL mode, the capture is the
		// href of the last link whose text starts with "next", and it is then combined with the
		// site root.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		// Reports the last page when the base check on size and next link says so, or when the
		// caller reports no new results.
		return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country uses one cached icon in mImage. Otherwise each country code gets its own
		// cached entry in mImageObjects, all loaded from the same image path.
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

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {

		// The query is encoded as UTF-8, so "racing games" becomes "racing+games" in the query
		// parameter.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;

		if ( aPageNumber == 0 ) {
			url += "/search?corpus=games&query=" + query;
		} else {
			// Any nonzero page number ignores the query text and uses the absolute next link saved
			// by the last ExtractURLsFromPage call.
			url = mNextPageURL;
		}

		return new URL(url);
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		}
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}

	/**
	 * Matches each result title anchor inside a dt of class "web-search-item title indent-N".
	 * Group 1 is the value of the link's url= parameter, up to the first "&amp;". The lazy ".*?"
	 * with DOTALL lets the anchor sit on a later line than the dt.
	 */
	private static final String kRegEx =
		"<dt\\s+class=\"web\\-search\\-item\\s+title\\s+indent\\-\\d+\">.*?<a\\s+href=\"\\S+\\?url=(.*?)&amp;\\S+\"\\s+onmouseover";

	private Pattern GetRegExPattern() {
        if (mRegEx == null) {
	        mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
	}

	private static Pattern mRegEx;

	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=[^<]*?>next";

	private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
	        mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNextRegEx;
	}

	private static Pattern mNextRegEx;

	private static final String kNoResultsRegEx =
		"Results\\s+<span>\\d+</span>\\s+\\-\\s+<span>\\d+</span>\\s+of\\s+<span>(.*?)</span>\\s+for";

	private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
	        mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegEx;
	}

	private static Pattern mNoResultsRegEx;
}
