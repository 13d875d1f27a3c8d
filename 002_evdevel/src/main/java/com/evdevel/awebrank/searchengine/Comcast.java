/*
 * Builds search URLs for one web search site, pulls result links, the total-result count and the
 * next-page link out of the returned HTML, and supplies the registration data, icons and
 * properties for its single sub-engine. A caller builds the first page with GetQueryURL(query, 0,
 * ...), fetches it, and passes the HTML to ExtractURLsFromPage. That call collects the links and
 * stores the next-page link in mNextPageURL. Any later GetQueryURL call with a nonzero page number
 * returns that stored link. The four regex patterns are compiled once, on first use, into static
 * fields that every instance shares.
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

public class Comcast extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser {

	/**
	 * Page size used both to turn a page number into an offset in GetQueryURLForPageN and to
	 * estimate the page for a result position.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Comcast";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/comcast.gif";

	// http://search.comcast.net/?q=drag+racing+nitromethane+vintage&x=21&y=6&con=GNET&cat=Web
	// http://search.comcast.net/q=dune&cat=Web&con=NET&offset=10&appEventId=9451&page=2&x=25&y=5
	// http://search.comcast.net/q=kart+racing+street+dunes&cat=Web&con=NET&offset=7380&appEventId=39629&page=739&x=41&y=16

	// <div class="serp_container" id="mainbox">
	private static final String kOmitSponsoredRegEx = "<html.*<dl\\s+class=\"weblist\">(.*?)\\s*</dl>\\s*</div>";

	// <dt class="title"><a onclick="s_objectID='&amp;lid=60L1'" href="http://www.ec-online.com.ar/">
	private static final String kRegEx = "<dt\\s+class=\"title\"><a\\s+(?:onclick=\""
			+ "s_objectID='&amp;lid=\\d+L\\d+'\"\\s+)*"
			+ "href=\"(.*?)\">";

	// Current results: <strong>1-10</strong> of about <b>452</b> for
	private static final String kNoResultsRegEx = "of\\s+about\\s+<b>(.*?)</b>";

	// <div id="pagination_top">
	// <a href="http://search.comcast.net/q=dune&cat=Web&con=NET&offset=10&appEventId=9451&page=2&x=25&y=5">
	private static final String kNextRegEx = "html.*href=\"(.*?)\">Next";

	/**
	 * Used as the host prefix of the first-page URL and passed to GetNextWithPrefix when the
	 * next-page link is built.
	 */
	private static final String kSEURL = "http://search.comcast.net/"; // http://search.comcast.net/?q=drag+racing+nitromethane+vintage&x=21&y=6

	/**
	 * Compiled lazily by the private getters at the end of the class; being static, one compiled
	 * pattern serves all instances.
	 */
	private static Pattern mOmitSponsoredRegEx = null;

	private static Pattern mRegEx = null;

	private static Pattern mNextRegEx = null;

	private static Pattern mNoResultsRegEx = null;

	/**
	 * Registers the only sub-engine entry: its image path, language "en", country "us", two false
	 * flags and category "gen". The property getters below look entries up by this name.
	 */
	public Comcast() {
		AddSubSearchEngine("Comcast",
				"com/evdevel/awebrank/searchengine/comcast.gif", "en", "us",
				false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return "Comcast";
	}

	public String GetCategory(String aSearchEngine) {
		// This getter and the ones after it depend on aSearchEngine matching a name registered
		// through AddSubSearchEngine, as in the constructor.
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
		// The list is built once from the keys of mImagePaths and then cached, so a sub-engine
		// registered after the first call is not added.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
			String aCountry) throws MalformedURLException,
			UnsupportedEncodingException {
		// Passing 0 makes GetQueryURL build a fresh first-page URL rather than return the stored
		// next-page link.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		if (aPageNumber <= 1)
			return url;
		String urlString = url.toString();
		// Offset counts results to skip. For page 3 it is (3 - 1) * 10 = 20. Page numbers of 1 or
		// less returned the base URL unchanged above.
		urlString += "&offset="
				+ ((aPageNumber - 1) * kDefaultResultsPerPage);
		return new URL(urlString);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// Form encoding turns spaces into '+', so "drag racing" becomes "drag+racing".
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		// http://search.comcast.net/?q=dune&x=29&y=8&con=net&cat=web
		// http://search.comcast.net/q=dune&cat=web&con=net&offset=10&page=2&x=29&y=8
		// http://search.comcast.net/q=drag+racing+nitromethane+vintage&cat=web&con=net&offset=10&page=2&x=29&y=8
		// http://www.comcast.net/searchpage?q=nitromethane+drag+racing+vintage&s=24&cat=comcast.net%2Cweb&con=net
		String url = kSEURL;
		// Only page 0 builds a URL from the query. Any other value reuses mNextPageURL, which
		// holds the link found by the last ExtractURLsFromPage call, so a page must be parsed
		// before this branch is used.
		if (aPageNumber == 0)
			url = url + "?q=" + query + "&x=20&y=8&cat=Web&con=net";
		else
			url = mNextPageURL;
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {
		// The pattern captures the text between "of about <b>" and "</b>", for example "452" in
		// "of about <b>452</b>". That text goes through GetSearchResults. A page without the
		// phrase reports "0".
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

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// Stores the next link that GetQueryURL follows on the next nonzero-page call; it runs
		// after the URLs are collected from the same page.
		mNextPageURL = GetNext(aPage, aSEName);

		// Passing true for aNewResults leaves the decision to the two-argument base check alone.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		// The greedy "html.*" prefix makes the match settle on the last href that is directly
		// followed by ">Next". GetNextWithPrefix then combines that link with kSEURL.
		String next = LastPage(aPage, GetNextRegExPattern());
		return GetNextWithPrefix(kSEURL, next);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		// Greedy "<html.*" picks the last <dl class="weblist"> on the page, and the lazy group
		// stops at the first following "</dl></div>". Anchors outside that list are not scanned.
		// When the block is not found, the whole page is scanned.
		Pattern pattern = GetOmitSponsoredRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		if (matcher.find()) {
			// The link pattern captures the href of the anchor inside each <dt class="title">,
			// allowing any number of onclick tracking attributes before it.
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		}
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		// Reports the last page when the base check says so or when the caller reports no new
		// results.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country uses one icon cached in mImage. Other countries each get their own entry
		// in mImageObjects, but every entry is loaded from the same kImagePath.
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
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

	public String GetSubmissionURL(String aSubSearchEngineName) {
		// Returns the same fixed submission page whatever name is given.
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		// Every name other than "Google" reports "Google" as its parent; that name itself has no
		// parent.
		if (aSubSearchEngineName.equals("Google"))
			return null;
		return "Google";
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "comcast.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "comcast.gif";
	}

	/**
	 * Each pattern getter compiles with CASE_INSENSITIVE and DOTALL, so '.' also crosses the line
	 * breaks of a whole HTML page.
	 */
	private Pattern GetOmitSponsoredRegExPattern() {
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitSponsoredRegEx;
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
