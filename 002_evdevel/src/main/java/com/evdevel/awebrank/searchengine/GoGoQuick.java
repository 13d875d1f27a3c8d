/*
 * Builds GoGoQuick search URLs, extracts result title links and the next-page link from each page,
 * and reports the fixed settings of its single "GoGoQuick" sub engine. ExtractURLsFromPage saves
 * the next-page link in mNextPageURL, and GetQueryURL reads it back for any page other than 0, so
 * the two must be called in that order. GetQueryURLForPageN instead derives a page directly from
 * the first-page URL. Both patterns are static and compiled lazily, so all instances share them.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class GoGoQuick extends SearchEngine implements ISearchEngine, ISearchEngine2,
        ISearchEnginePageN, ISearchEngineParser {
	
    private final static int kDefaultResultsPerPage = 10;
	
	private final static String kName = " GoGoQuick";
	
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
	
	/**
	 * Group 1 is the href of a title anchor inside an h4 with class "title". The anchor must
	 * follow either the opening results div or a closing div, with whitespace in between.
	 */
	private final static String kRegEx = "(?:<div\\s+class=\"results\">|</div>)\\s+" +
									"<h4\\s+class=\"title\"><a\\s+style=\"[^\"]*?\"\\s+href=\"(.*?)\">";
	
	private static Pattern mRegEx;
	
	/**
	 * The greedy ".*" after "<html" makes the capture the last href before link text starting with
	 * "Next".
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\">\\s*Next";
	
	private static Pattern mNextRegEx;
	
	private static final String kSEName = "GoGoQuick";
	
	private static final String kSEURL = "http://www.gogoquick.com/";
	
	public GoGoQuick() {
		AddSubSearchEngine("GoGoQuick", kImagePath, "en", "us", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine) {
		return "GoGoQuick";
	}
	
	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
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
	
	/**
	 * Lazily filled from the keys of mImagePaths and then reused, so later registrations are not
	 * reflected in it.
	 */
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
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null) {
			return null;
		}

		// The page parameter is the page number itself, not a result offset. Page 3 appends
		// "&page=3", while 0 or 1 return the first-page URL as built.
		if (aPageNumber <= 1) {
			return url;
		}

		String str = url.toString();
		str += "&page=" + aPageNumber;
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;

		// Page 0 builds the full query URL with page=1. Any other value returns whatever
		// ExtractURLsFromPage last stored in mNextPageURL.
		if (aPageNumber == 0) {
			url += "?category=webs&query=" + query + "&page=1&search=1";
		} else {
			url = mNextPageURL;
		}

		return new URL(url);
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
        // Must run after GetURLsFromPage on the same page so that a later nonzero-page GetQueryURL
        // follows this page's Next link.
        mNextPageURL = GetNext(aPage, aSEName);

        // Because true is passed, "!aNewResults" contributes nothing here. The answer comes only
        // from the inherited two-argument IsLastPage.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSEName) throws Exception {
		// The captured Next href goes to GetNextWithPrefix together with the site root kSEURL.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		// UTF-8 matches both the query encoding in GetQueryURL and GetEncoding.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
			throws Exception {
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName() {
		return GoGoQuick.kName;
	}

	public ImageIcon GetImage(String aCountry) {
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

	private Pattern GetRegExPattern() {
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
}
