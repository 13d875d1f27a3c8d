package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine implementation for Skyrock.
 */
public class Skyrock extends SearchEngine implements ISearchEngine, ISearchEngine2,
ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	/**
	 * Default number of results per page
	 */
	private final static int kDefaultResultsPerPage = 10;
	/**
	 * Display name of the Skyrock SE
	 */
	private static final String kName = " Skyrock";
	/**
	 * Flag image of the US
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
	/**
	 * Regular expression for result links
	 */
	private static final String kRegEx = "<li>\\s+<h3><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/[*][*]|%3Fu=))*(.*?)\"\\s+target=\"_top\">";

	/**
	 * Cached Compiled Regular expression
	 */
	private static Pattern mRegEx = null;
	/**
	 * Regular expression for ignoring sponsored links
	 */
	private static final String kOmitSponsoredRegEx = "<html.*<div\\s+id=\"yst\\-web\\-results\">\\s+<h1>Web\\s+Search\\s+Results(.*?)Sponsor\\s+Results";
	/**
	 * Cached Compiled Regular expression
	 */
	private static Pattern mOmitSponsoredRegEx = null;
	/**
	 * Regular expression for Next Button
	 */
	private static final String kNextRegEx = "<html.*href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/[*][*]))*(.*?)\">Next";
	/**
	 * Cached Compiled Regular expression
	 */
	private static Pattern mNextRegEx = null;
	/**
	 * Regular expression for No of results
	 */
	private static final String kNoResultsRegEx = "<html.*Results\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+<strong>(.*?)</strong>\\s+for";
	/**
	 * Cached Compiled Regular expression
	 */
	private static Pattern mNoResultsRegEx = null;
	/**
	 * Name of the sub search engine
	 */
	private static final String kSEName = "Skyrock";
	/**
	 * Base URL of the search engine
	 */
	private static final String kSEURL = "http://uk.yhs.search.yahoo.com/";

    /**
     * Constructor
     */
    public Skyrock() {
        // Registers the single sub search engine under kSEName; every per-engine lookup below uses
        // that key, so other names find no properties.
        super();
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

	/**
	 * Gets the displayName attribute of the Skyrock object
	 *
	 * @return               The displayName value
	 */
	public String GetDisplayName(String aSearchEngine) {
		return kSEName;
	}

	/**
	 * Gets the category of the Skyrock object
	 *
	 * @return               The category value
	 */
	public String GetCategory(String aSearchEngine) {
		// Assumes aSearchEngine was registered in the constructor; an unknown name makes prop null
		// and the next line throws.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * Gets the language of the Skyrock object
	 *
	 * @return               The language value
	 */
	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * Gets the country of the Skyrock object
	 *
	 * @return               The country value
	 */
	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * Gets the searchInCountry attribute of the Skyrock object
	 *
	 * @return               The searchInCountry value
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * Gets the searchInLanguage attribute of the Skyrock object
	 *
	 * @return               The searchInLanguage value
	 */
	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * Gets the subSearchEngineList attribute of the Skyrock object
	 *
	 * @return   The subSearchEngineList value
	 */
	public ArrayList GetSubSearchEngineList() {
		// The list is built once from mImagePaths and cached, so sub engines added after the first
		// call never appear in it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * Gets the query URL for page N.
	 *
	 * @return             The query URL for page N value
	 * @exception          MalformedURLException,
	 *      UnsupportedEncodingException
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {
		// Always builds the page-0 URL and adds an offset, so it never depends on mNextPageURL
		// from an earlier parse.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) {
			return null;
		}
		// Page numbers of 1 or less all map to the first page, with no start parameter.
		if (aPageNumber <= 1) {
			return url;
		}
		String str = url.toString();
		// Offset counts results, not pages: page 3 gives start=(3-1)*10=20.
		str += "&start=" + (aPageNumber - 1) * kDefaultResultsPerPage;
		return new URL(str);
	}

	/**
	 * Gets the page aproximation for position.
	 *
	 * @return           The page aproximation for position value
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * Gets the query URL for this search engine. For pages other than the
	 * first one, the stored next page URL is used.
	 *
	 * @return             The query URL value
	 * @exception          MalformedURLException,
	 *      UnsupportedEncodingException
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {
		// The query is encoded as UTF-8 to match GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if (aPageNumber == 0) {
			// The separators are the literal text "&amp;", not plain "&", so they go into the URL
			// exactly as written.
			url += "iframe/search?fr=yhs-sky&amp;partnerid=yhs-sky&amp;p=" + query;
		} else {
			// Any page other than 0 reuses the next link stored by the last ExtractURLsFromPage
			// call; if no page was parsed yet, or the last one had no next link, this is null or
			// empty and the URL constructor throws MalformedURLException.
			url = mNextPageURL;
		}
		return new URL(url);
	}

	/**
	 * Extracts the number of search engine results from a page having the given
	 * URL. If the number of search results can't be retrieved the method
	 * returns "0".
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws
	Exception {
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		// Only the first match is used; a page without the "Results x - y of about" text gives
		// "0".
		if (matcher.find()) {
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	/**
	 * Extracts the list with URLs from the search engine result page having the
	 * given URL.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws
	Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// Stores the next link before the last-page check, so the following GetQueryURL call with
		// a page above 0 follows it.
		mNextPageURL = GetNext(aPage, aSEName);
		// aNewResults is passed as true, so the result rests only on the result count and the next
		// link.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	/**
	 * Gets the url for the next page.
	 *
	 * @return                   The next value
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		String nextUrl = LastPage(aPage, GetNextRegExPattern());
		// A missing next link becomes "", which the shared last-page check and GetQueryURL both
		// see.
		if (nextUrl == null || nextUrl.length() == 0) {
			return "";
		}
		// The captured link is percent-decoded; spaces that come out are turned back into "+" so
		// the string can be used as a query URL again.
		nextUrl = URLDecoder.decode(nextUrl, "UTF-8");
		nextUrl = nextUrl.replaceAll(" ", "+");
		return nextUrl;
	}

	/**
	 * Gets the list with urls from the given page, using the given regex
	 * expression.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws
	Exception {
		// Limits the search to the organic block between "Web Search Results" and "Sponsor
		// Results"; when that block is missing, the whole page is scanned and sponsored links may
		// be collected too.
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
		if (matcher.find()) {
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		}
	}

	/**
	 * Checks to see if the current page is the last page.
	 *
	 * @param aNextPageURL       The new lastPage value
	 * @exception                Exception
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
	throws Exception {
		// The page counts as last if the shared check says so, or if no new results were found.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	/**
	 * Gets the name attribute of the Skyrock object
	 *
	 * @return   The name value
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * Gets the imageIcon for this search engine.
	 *
	 * @return          The image value
	 */
	public ImageIcon GetImage(String aCountry) {
		// A null country uses one shared icon; other countries each cache their own copy of the
		// same image.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}

	/**
	 * Gets the encoding used for this search engine.
	 *
	 * @return   The encoding value
	 */
	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * Gets the imageName attribute of the Skyrock object
	 *
	 * @return               The imageName value
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * Gets the submissionURL attribute of the Skyrock object
	 *
	 * @return                      The submissionURL value
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * Gets the groupParent attribute of the Skyrock object
	 *
	 * @return                      The groupParent value
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		// Only the exact name "Google" gives null; every other name, including this engine's own,
		// gives "".
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		} else {
			return "";
		}
	}

	/**
	 * Gets the descriptionURL attribute of the Skyrock object
	 *
	 * @return                   The descriptionURL value
	 */
	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}

	/**
	 * Gets the imageURL attribute of the Skyrock object
	 *
	 * @return                   The imageURL value
	 */
	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}

	////////  Private  ////////
	/**
	 * Gets the compiled Regular expression.
	 *
	 * @return   The regExPattern value
	 */
	private Pattern GetRegExPattern() {
		// Lazy static cache; this unsynchronized check-then-set can compile twice when threads
		// race, which only wastes work because the compiled patterns are the same.
		if (mRegEx == null) {
			// DOTALL lets the patterns span line breaks in the page HTML; the leading "<html.*" in
			// the other patterns matches greedily, so their captures come from the last match on
			// the page.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	/**
	 * Gets the compiled Regular expression that ignores sponsored results.
	 *
	 * @return   The regExPattern value
	 */
	private Pattern GetOmitSponsoredRegExPattern() {
		if (mOmitSponsoredRegEx == null) {
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mOmitSponsoredRegEx;
	}

	/**
	 * Gets the compiled Regular expression for next button.
	 *
	 * @return   The nextRegExPattern value
	 */
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/**
	 * Gets the compiled Regular expression for the number of search engine
	 * results.
	 *
	 * @return   The noResultsRegExPattern value
	 */
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

}
