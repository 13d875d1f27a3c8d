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
 * Search engine implementation for Softpedia and its site search.
 */
public class Softpedia extends SearchEngine implements ISearchEngine, ISearchEngine2,
ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	/**
	 * Default number of results per page
	 */
	private final static int kDefaultResultsPerPage = 10;
	/**
	 * Display name of the Softpedia SE
	 */
	private static final String kName = " Softpedia";
	/**
	 * Image of the Softpedia SE
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/softpedia.gif";
	/**
	 * Regular expression for result links
	 */
	private static final String kRegEx = "<td\\s+valign=\"top\">\\s+<h2><a\\s+href=\"(.*?)\"\\s+title=\"[^\"]*?\">";
	/**
	 * Cached Compiled Regular expression
	 */
	private static Pattern mRegEx = null;
	/**
	 * Regular expression for No of results
	 */
	private static final String kNoResultsRegEx = "results\\s+\\d+\\-\\d+\\s+of\\s+about\\s+(.*?)\\)";
	/**
	 * Cached Compiled Regular expression
	 */
	private static Pattern mNoResultsRegEx = null;
	/**
	 * Regular expression for site search result links
	 */
	private static final String kRegExSiteSearch = "(?:(?:<div class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	/**
	 * Cached Compiled Regular expression
	 */
	private static Pattern mRegExSiteSearch = null;
	/**
	 * Names of the sub search engines
	 */
	private static final String kSEName = "Softpedia";
	private static final String kSENameSiteSearch = "Softpedia.sitesearch";
	/**
	 * Base URLs of the sub search engines
	 */
	private static final String kSEURL = "http://www.softpedia.com";
	private static final String kSEURLSiteSearch = "http://www.google.com";
	/**
	 * Constructor
	 */
    public Softpedia() {
        super();
        // Both sub engines share the same image and properties; they differ only by name, which
        // picks the URL and regex below.
        AddSubSearchEngine(kSEName, kImagePath, "en", "ro", false, false, "gen");
        AddSubSearchEngine(kSENameSiteSearch, kImagePath, "en", "ro", false, false, "gen");
    }

	/**
	 * Gets the displayName attribute of the Softpedia object
	 *
	 * @return               The displayName value
	 */
	public String GetDisplayName(String aSearchEngine) {
		// Any name other than kSEName, including unknown ones, is shown as the site search.
		if (aSearchEngine.equals(kSEName)) {
			return "Softpedia";
		} else {
			return "Softpedia Site Search";
		}
	}

	/**
	 * Gets the category of the Softpedia object
	 *
	 * @return               The category value
	 */
	public String GetCategory(String aSearchEngine) {
		// Assumes aSearchEngine is one of the two registered names; an unknown name makes prop
		// null and the next line throws.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * Gets the language of the Softpedia object
	 *
	 * @return               The language value
	 */
	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * Gets the country of the Softpedia object
	 *
	 * @return               The country value
	 */
	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * Gets the searchInCountry attribute of the Softpedia object
	 *
	 * @return               The searchInCountry value
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * Gets the searchInLanguage attribute of the Softpedia object
	 *
	 * @return               The searchInLanguage value
	 */
	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * Gets the subSearchEngineList attribute of the Softpedia object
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
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws
	MalformedURLException, UnsupportedEncodingException {
		// Here the third argument reaches GetQueryURL as the sub engine name; a country value does
		// not equal kSEName, so the site-search URL is built.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) {
			return null;
		}
		if (aPageNumber <= 1) {
			return url;
		}
		// Page N is GetQueryURL's 0-based page N-1: page 3 gives p_page=3, or start=20 for site search.
		return GetQueryURL(aQuery, aPageNumber - 1, aCountry);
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
	 * Gets the query URL for the given sub search engine and page.
	 *
	 * @return             The query URL value
	 * @exception          MalformedURLException,
	 *      UnsupportedEncodingException
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName) throws
	MalformedURLException, UnsupportedEncodingException {
	    // Encoded as ISO-8859-1 to match GetEncoding, with "+" turned into "%20" so spaces stay
	    // spaces inside the nested rurl value.
	    String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1").replaceAll("\\+", "%20");		
		String urlENV = null;
		String url = kSEURL;
		// Any name other than kSEName is sent to the site-search host.
		if (aSearchEngineName.equals(kSEName)) {
			urlENV = kSEURL;
		} else {
			urlENV = kSEURLSiteSearch;
		}
		if (aSearchEngineName.equals(kSEName)) {
			// p_page is 1-based while aPageNumber is 0-based: page 0 requests p_page=1.
			url = urlENV  + "/dyn-search.php?search_term=" + query + "&p_page=" + (aPageNumber+ 1);
		} else {
				// The query appears twice, once percent-encoded inside rurl and once as q; start
				// counts results, so page 2 gives start=20.
				url = urlENV + "/custom?hl=en&safe=active&client=pub-0000000000000000&channel=0000000000"
								+	"&cof=FORID:10%3BAH:left%3BCX:WINDOWS%2520SE%3BL:http://www.google.com/coop/intl/en/images/custom_search_sm.gif%3B" + "LH:65%3BLP:1%3BLC:%230000ff%3BVLC:%23663399%3BGFNT:%230000ff%3BGIMP:%230000ff%3BDIV:%23336699%3B&ad=w9&cx=partner-pub-0000000000000000:xxxxxxxxxxx&rurl=http://www.softpedia.com/progSearch%3F" + "cx%3Dpartner-pub-0000000000000000%253Axxxxxxxxxxx%26cof%3DFORID%253A10%26q%3D" + query + "%26sa%3DSearch%26google_rsg%3DRSG_TOKEN%3D&oe=ISO-8859-1&q=" + query + "&start=" + (aPageNumber*10) + "&sa=N";
		}
		return new URL(url);
	}

	/**
	 * Extracts the number of search engine results from a page having the given
	 * URL. If the number of search results can't be retrieved the method
	 * returns "0".
	 *
	 * @param aSearchEngineName		 name of the sub search engine
	 * @return						 Total number of Results
	 */
	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws
	Exception {
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		// Only the first match counts; a page without the "results x-y of about" text gives "0".
		if (matcher.find()) {
			return GetSearchResults(matcher.group(1));
		}
		return "0";
	}

	/**
	 * Extracts the list with URLs from the search engine result page having the
	 * given URL.
	 *
	 * @param aResult				 The result object
	 * @param aSearchEngineName		 name of the sub search engine
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws
	Exception {
		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		// GetNext always returns null, so the stored next link is cleared after every parse.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		// aNewResults is passed as true, so with the check below this always returns false and
		// paging stops only by the caller's own limits.
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);
	}

	/**
	 * Gets the url for the next page; not available for this search engine.
	 *
	 * @return					 The next value
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		return null;
	}

	/**
	 * Gets the list with urls from the given page, using the given regex
	 * expression.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws
	Exception {
		// Only the exact site-search name uses the site-search pattern; every other name uses the
		// main Softpedia pattern.
		if (aSearchEngineName.equals(kSENameSiteSearch)) {
			GetURLs(aResult, aPage, GetRegExSiteSearchPattern(), "ISO-8859-1");
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		}
	}
	// ////////  ISearchEngineParser  ////////

	/**
	 * Checks to see if the current page is the last page.
	 *
	 * @param aNextPageURL			 The new lastPage value
	 * @exception					 Exception
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception {
		// Ignores the result count and the next link, so the page counts as last only when no new
		// results were found.
		return !aNewResults;
	}

	/**
	 * Gets the name attribute of the Softpedia object
	 *
	 * @return   The name value
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * Gets the imageIcon for this search engine.
	 *
	 * @return			The image value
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
		return "ISO-8859-1";
	}

	/**
	 * Gets the imageName attribute of the Softpedia object
	 *
	 * @return			   The imageName value
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/////////  Private  ////////
	/**
	 * Gets the compiled Regular expression.
	 *
	 * @return   The regExPattern value
	 */
	private Pattern GetRegExPattern() {
		// Lazy static cache shared by every instance; a race between threads only compiles the
		// same pattern twice.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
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

	/**
	 * Gets the compiled Regular expression for site search results.
	 *
	 * @return   The regExPattern value
	 */
	private Pattern GetRegExSiteSearchPattern() {
		if (mRegExSiteSearch == null) {
			mRegExSiteSearch = Pattern.compile(kRegExSiteSearch, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExSiteSearch;
	}

}
