/*
 * Adapts the siciliano.it company search to the shared search-engine framework. The constructor
 * registers one sub-engine, and GetQueryURL builds the first-page query. ExtractURLsFromPage
 * parses a fetched page with a regex that is compiled once on first use, then stores the next-page
 * link in mNextPageURL. Later GetQueryURL calls with a nonzero page return that stored link, so
 * pages must be parsed in order.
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

public class Siciliano extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription{

    private static final int kDefaultResultsPerPage = 25;
	private static final String kName          = " Siciliano";
	private static final String kImagePath     = "com/evdevel/awebrank/searchengine/siciliano.gif";
	/**
	 * Captures the link text, an optional paragraph before the first br, and the italic text. The
	 * negative lookahead stops the optional paragraph from running into the next result's h1 cell.
	 */
	private static final String kRegEx         = "<td><h1><a\\s+href=[^>]*?target=\"_blank\">(.*?)</a></h1>(?:(?:(?!<td><h1>).)*?<p>\\s*(.*?)\\s*<br>)?.*?<i>(.*?)</i>";
	private static Pattern      mRegEx;

	/**
	 * The greedy prefix makes the match settle on the last href that can still reach a "prossimi_"
	 * link.
	 */
	private static final String kNextRegEx     = "html.*href=\"(.*?)\">prossimi_\\d+";
	private static Pattern mNextRegEx;

	private static final String kSEName = "Siciliano";
	private static final String kSEURL = "http://www.siciliano.it";
	// regex group order for title, description and URL
	private static final int[] kTitleDescrptionURL = new int[]{3, 1, 2};


	public Siciliano() {
		// Registers the only sub-engine; the getters below read its properties back from
		// mProperties by name.
		AddSubSearchEngine(kSEName, kImagePath, "it", "it", false, false, "gen");

		}
	public String GetDisplayName(String seName) {
		return kSEName;
	}

	public String GetCategory(String seName) {
		return mProperties.get(seName).getCategory();
	}

	public String[] GetLanguage(String seName) {
		return mProperties.get(seName).getLanguage();
	}

	public String[] GetCountry(String seName) {
		return mProperties.get(seName).getCountry();
	}

	public boolean GetSearchInCountry(String seName) {
		return mProperties.get(seName).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String seName) {
		return mProperties.get(seName).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the registered names and then reused as it stands.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mProperties.keys();
			while (keys.hasMoreElements()) {
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int page, String seName) throws MalformedURLException, UnsupportedEncodingException {
		URL q = GetQueryURL(query, 0, seName);
		if (q == null)
			return null;
		if (page <= 1)
			return q;
		String url = q.toString();
		// StartRow is 1-based, so page 3 gives (3-1)*25+1 = 51, the first row of the third block
		// of 25.
		url += "&StartRow="+ ((page-1)*kDefaultResultsPerPage+1);
		return new URL(url);

		}
	public int GetPageAproximationForPosition(int position) {
		return this.GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String seName) throws MalformedURLException, UnsupportedEncodingException {
		String encquery = URLEncoder.encode(query.GetName(), "UTF-8");
		String url = kSEURL;
		// Page 0 builds a fresh search URL; any other value reuses the link saved by the last
		// ExtractURLsFromPage, so the result depends on which page was parsed before.
		url = ((page == 0) ? url + "/cerca_aziende.cfm?q=" + encquery : mNextPageURL);

		return new URL(url);
	}

	public boolean ExtractURLsFromPage(String htmlCode, ArrayList results, String seName) throws Exception {
		GetURLsFromPage(htmlCode, results, seName);
		// Results must be collected first because IsLastPage reads their count; the link saved
		// here feeds the next GetQueryURL call.
		mNextPageURL = GetNext(htmlCode, seName);
		return IsLastPage(results.size(), mNextPageURL, seName, true);
	}

	public String GetNext(String htmlCode, String seName) throws Exception {
		return GetNextWithPrefix(kSEURL, LastPage(htmlCode, GetNextRegExPattern()));
	}

	public void GetURLsTitleDescriptionFromPage(String htmlCode, ArrayList results, String seName, boolean retrieveDescription) throws Exception {
		GetURLsFromPage(htmlCode, results, this.GetSearchEngineName(seName), retrieveDescription);
	}

	public void GetURLsFromPage(String htmlCode, ArrayList results, String seName) throws Exception {
		GetURLsFromPage(htmlCode, results, seName, false);
	}

	public void GetURLsFromPage(String htmlCode, ArrayList results, String seName, boolean retrieveDescription) throws Exception {
		GetURLs(results, htmlCode, GetRegExPattern(), "UTF-8", retrieveDescription, kTitleDescrptionURL);
	}

	public boolean IsLastPage(int resultsRetrievedNbr, String nextPageURL, String seName, boolean foundNextPage) throws Exception {
		// The page counts as last if the base check says so or if no next page was found.
		return IsLastPage(resultsRetrievedNbr, nextPageURL) || !foundNextPage;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String seName) {
		// A null name uses the single cached mImage; any other name gets its own cache entry,
		// though every entry loads the same image path.
		if (seName == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		ImageIcon image = mImageObjects.get(seName);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(seName, image);
		}
		return image;
	}
	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String seName) {
		return mProperties.get(seName).getImagePath();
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
}
