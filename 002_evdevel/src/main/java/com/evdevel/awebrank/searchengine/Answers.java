/*
 * Queries one search site and parses its result pages with three regular expressions held in
 * static fields, so every instance shares the compiled patterns once the lazy getters have set
 * them. GetQueryURL with page 0 builds the first search URL; ExtractURLsFromPage gathers result
 * links and keeps the page's "Next" link in mNextPageURL for the following GetQueryURL call with a
 * nonzero page. GetQueryURLForPageN instead jumps straight to a page through a "start" offset. The
 * last-page test also ends paging whenever no new results are reported.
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

public class Answers extends SearchEngine
implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	private final static int kDefaultResultsPerPage = 10;

	private static final String kName = " Answers";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/answers.gif";

	/**
	 * Group 1 is the href of an anchor written with rel="nofollow", then href, then
	 * class="headerLink", in that order.
	 */
	private final static String kRegEx = "<a\\s+rel=\"nofollow\"\\s+href=\"(.*?)\"\\s+class=\"headerLink\"";
	/**
	 * Static, so it is shared by all instances and set by the first GetRegExPattern call.
	 */
	private static Pattern mRegEx;

	/**
	 * The greedy "html.*" makes the match the last "Next" link that has class "boldLink" and
	 * target "_self".
	 */
	private final static String kNextRegEx = "html.*href=\"(.*?)\"\\s+class=\"boldLink\"\\s+target=\"_self\">Next";
	private static Pattern mNextRegEx;

	/**
	 * The captured count sits between "&nbsp;<b>" and "</b>", so markup inside that bold element
	 * ends up in group 1.
	 */
	private final static String kNoResultsRegEx = "of\\s+about&nbsp;<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;

	private static final String kSEName = "Answers";
	
	private static final String kSEURL = "http://www.answers.com";

	public Answers() {

		// Registers one sub-engine, "Answers", with language "en", country "us", both flags false
		// and category "gen".
		AddSubSearchEngine("Answers", kImagePath, "en", "us",
				false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return "Answers";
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

		// Starts from the first-page URL; page 1 or below returns it unchanged.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) {
			return null;
		}

		if (aPageNumber <= 1) {
			return url;
		}

		String str = url.toString();
		// The offset is (page - 1) times 10, e.g. page 3 gives "&start=20".
		str = new StringBuffer().append(str).append("&start=").append((aPageNumber - 1) * kDefaultResultsPerPage).toString();
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {

		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {

		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		// Page 0 builds a fresh search URL with "ws_only=true"; any other page number returns the
		// link saved by the last ExtractURLsFromPage call.
		if (aPageNumber == 0) {
			url = new StringBuffer().append(url).append("/main/ntquery?s=").append(query).append("&ws_only=true").toString();
		}
		else {
			url = mNextPageURL;
		}
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
	throws Exception {

		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		
		// Group 1 is raw text from the bold element and goes through GetSearchResults; without a
		// match the count is "0".
		if(matcher.find()) {
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception {

		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// Passes true, so the last-page decision here rests only on the two-argument check.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName)
	throws Exception {

		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception {

		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
	throws Exception {

		// True when the base check reports the last page, or whenever aNewResults is false.
		return (IsLastPage(aResultSize, aNextPageURL) || aNewResults == false);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {

		// A null country shares the icon cached in mImage; other countries each get a cached icon
		// from the same image path.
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

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		// Null only for the exact, case-sensitive name "Google"; any other name gets an empty
		// string, and a null name throws NullPointerException.
		if (aSubSearchEngineName.equals("Google"))
			return null;

		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}
	
    private Pattern GetRegExPattern()
    {
        // Compiled case-insensitively with DOTALL on first call and reused by every instance after
        // that.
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
