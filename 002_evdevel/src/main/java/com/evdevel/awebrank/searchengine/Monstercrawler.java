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
 * This class performs queries and parses results from web search engine "Monstercrawler".
 * This class is also responsible of supplying all the required information needed
 * automated search process (URL, RegEx pattern etc..).
 */
public class Monstercrawler extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {
	/**
	 * Default number of results the search engine returns per page
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * 	Name of SE, to be displayed
	 */
	private static final String kName = " Monstercrawler";

	/**
	 * 	Image file path to find SE logo
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/monstercrawler.gif";

	/**
	 * result URL match
	 */
	private static final String kRegEx = "<div class=\"listingMain\">\\s+<a\\s+id=\"[^\"]*?\"\\s+class=\"resultsLink\"\\s+onMouseOver=\"window.status='(.*?)';return true\"\\s+onMouseOut=";

	/**
	 * Pattern to allow kRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mRegEx;

	/**
	 * match next page URL
	 */
	private static final String kNextRegEx = "<html.*HREF=\"(.*?)\">Next";

	/**
	 * Pattern to allow kNextRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mNextRegEx;


	/**
	 * Running result
	 * elements[1] = 1.343.438.323
	 */
	private static final String kNoResultsRegEx = "<span\\s+class=\"searchresulttext\"\\s+>\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+</span>";

	/**
	 * Pattern to allow kNoResultsRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mNoResultsRegEx;

	/**
	 * Search URL
	 */
	private static final String kSEURL = "http://search.monstercrawler.com";


	public Monstercrawler() {
		super();
		AddSubSearchEngine("Monstercrawler",kImagePath,"en","us",false,false,"gen");
	}

	/**
	 * <p>Get display name for specific search engine - the name to be dispalyed in
	 * the UI of application.</p>
	 *
	 * @param aSearchEngine - name of the search engine
	 * @return Display name for specific search engine
	 */
	public String GetDisplayName(String aSearchEngine) {
		// The same string for every argument; kName, which has a leading space, is what GetName
		// returns.
		return "Monstercrawler";
	}

	/**
	 * <p>Get category of specific search engine.</p>
	 *
	 * @param aSearchEngine - name of the search engine
	 * @return Category. Empty category is represented as null
	 */
	public String GetCategory(String aSearchEngine) {
		// Only "Monstercrawler" is registered, so any other name makes prop null and throws
		// NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * <p>Get language of specific search engine.</p>
	 *
	 * @param aSearchEngine - name of the search engine
	 * @return Array of supported languages or
	 * 		   null if language is not supported
	 */
	public String[] GetLanguage(String aSearchEngine) {
		// The same lookup as GetCategory; an unregistered name throws NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
		
	}

	/**
	 * <p>Get country of specific search engine.</p>
	 *
	 * @param aSearchEngine - name of the search engine
     * @return Two letter ISO code of the country or
     * 		   null if country is not supported
	 */
	public String[] GetCountry(String aSearchEngine) {
		// The same lookup; it returns the country array registered in the constructor.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * <p>Determine if this search engine searches in country results.</p>
	 * @param aSearchEngine - name of the search engine
	 * @return true if SE supports search in country results.
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		// The same lookup; the constructor registers the country flag as false.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * <p>Determine if this search engine searches in language results.</p>
	 * @param aSearchEngine - name of the search engine
	 * @return true if SE supports search in language results.
	 */
	public boolean GetSearchInLanguage(String aSearchEngine){
		// The same lookup; the constructor registers the language flag as false.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * <p>Get list of sub SearchEngines  supported by this SearchEngine
	 * Must always contain at least current class as first list element</p>
	 *
	 * @return Array of sub search engine names
	 */
	public ArrayList GetSubSearchEngineList() {
		// The list is filled once from the mImagePaths keys; later registrations are not seen.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en=mImagePaths.keys();
			while (en.hasMoreElements()){
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * <p>Get URL to query a specific result page.</p>
	 *
	 * @param aQuery - string encoded query
	 * @param aPageNumber - number of the page to be searched, begining with 1
	 * @param aCountry - two letter iso code of the country to searched
	 * @return the URL to be queried
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,UnsupportedEncodingException {
		// The page URL is always built on the first page URL, never on the stored next page URL.
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null) {
			return null;
		}

		// Page numbers of 1 or less return the first page URL unchanged.
		if (aPageNumber <= 1) {
			return url;
		}

		// The first page URL already has "?_IceUrl=true", so the page number is added as a
		// further parameter; for example page 3 gives "...?_IceUrl=true&page=3".
		String myPageUrl = url.toString();

		//	Override page number
		myPageUrl += "&page="+aPageNumber;

		return new URL(myPageUrl);
	}

	/**
	 * <p>Get proximation for page depending on the number of results per page.</p>
	 *
	 * @param aPosition - the ranking of the result
	 * @return the approximate number of page on which this result is to be found
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Uses 10 results per page.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * <p>Get URL to build query.</p>
	 *
	 * @param aQuery - string encoded query
	 * @param aPageNumber - 0 for the first page, otherwise the next page URL is used
	 * @param aCountry - two letter iso code of the country to searched
	 * @return the URL to be queried
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		if (aPageNumber == 0) {
			// The path segments after the query are fixed; only the encoded keyword varies. A '+'
			// that stands for a space therefore sits in a path segment, not in a query string.
			url += "/monster/ws/results/Web/" + query +"/1/417/top/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
		} else {
			// Nonzero pages use the raw next URL; GetNext here does not add kSEURL, so this works
			// only if the captured href is absolute.
			url = mNextPageURL;
		}

		return new URL(url);
	}

	/**
	 * <p>Extracts the total number of results from the page, "0" if not found.</p>
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();

		Matcher matcher = pattern.matcher(aPage);

		String noResults = null;

		if (matcher.find()) {
			noResults = matcher.group(1);
			// The captured total is passed through GetSearchResults, which may normalise
			// separators such as dots.
			noResults = GetSearchResults(noResults);
		} else {
			// "0" is returned both for a true zero and for a page whose layout no longer matches
			// the pattern.
			noResults = "0";
		}

		return noResults;
	}

	/**
	 * <p>Extracts URLs from the search engine page and store them in aResult vector.</p>
	 * <p>First, it extracts the URLs (using kRegEx).</p>
	 * <p>Then, from the page content it extracts the URL for next result page.
	 * Next result page is also stored as mNextPageURL</p>
	 *
	 * @param aPage - string representation of the HTML page
	 * @param aResult - ArrayList of ResultElement
	 * @param aSEName - name of the search engine
	 * @return true if this was the last page
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		//	First - extract URLs from page
		GetURLsFromPage(aPage, aResult,aSEName);
		//	Second - extract next page URL
		mNextPageURL = GetNext(aPage,aSEName);

		// Passing true leaves the decision to the two-argument base check.
		return IsLastPage(aResult.size(), mNextPageURL,aSEName,true);
	}

	/**
	 * <p>Get the next page for search engine. In this case is the Next button.</p>
	 *
	 * @param aPage - string representation of the HTML page
	 * @param aSearchEngineName - name of the search engine
	 * @return the URL for next result page
	 */
	public String GetNext(String aPage,String aSearchEngineName) throws Exception {
		// The raw href is returned: it is not re-encoded and kSEURL is not prepended, unlike the
		// other engines. The greedy "<html.*" picks the last "Next" link.
		return LastPage(aPage,GetNextRegExPattern());
	}

	/**
	 * <p>Extracts URLs from the search engine page myContent and store them in aResult vector.</p>
	 * <p>URLs must have the following string: kRegEx</p>
	 *
	 * @param aPage - string representation of the HTML page
	 * @param aResult - ArrayList of ResultElement
	 * @param aSEName - name of the search engine
     */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		// The result pattern takes the URL from the onMouseOver status text, not from an href
		// attribute.
		GetURLs(aResult,aPage,GetRegExPattern(),"UTF-8");
	}

	/**
	 * <p>Checks if this is the last response page from search engine.</p>
	 *
	 * @param aResultSize - number of results in last page. If this value is 0 then there are no results found.
	 * @param aNextPageURL - URL for next page from search engine response
	 * @return true if this is the last response page from search engine
     */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,String aSEName,boolean aNewResults) throws Exception {
		// Returns true when the base check says so, or when the caller reports no new results.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	/**
	 * Get name of this Specifier, as it is shown in the List
	 * This will be displayed in the ResultTreeTable
	 *
	 * @return the name of this Specifier
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * Get image to be shown in ResultTreeTable for this entry
	 */
	public ImageIcon GetImage(String aCountry) {
		// A null country uses one shared icon; other countries each cache an icon loaded from the
		// same path.
		if (aCountry == null) {
			if (mImage==null){
				mImage=GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon image=mImageObjects.get(aCountry);
			
			if (image==null){
				image=GetImageIcon(kImagePath);
				mImageObjects.put(aCountry,image);
			}
			
			return image;
		}
	}

	/**
	 * <p>Retuns the encoding this search engine. If it is necessary search engine
	 * could return a document on html structure from which links are parsed and keywords
	 * are get. In this document, when keywords (words inside <b>) are made by combination
	 * of ASCII and UNICODE alphabet characters, the value returned will influence the application
	 * behavior (when it re encode the word).</p>
     *
	 * @return encoding that is used to encode HTML page
     */
	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * Returns the image path
	 *
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * <p>Main SearchEngine-s can return a different URL for search engine submission.</p>
	 * <p>This method is called from RIGHT-Click menu item "Submit link", in the
	 * ResultTreeTable View</p>
	 *
	 * @param aSubSearchEngineName - String
	 * @return String representing the submission URL.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		//	Return a generic submit URL
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * Returns the group to which this sub SE belongs. Or null if it doesn't have a group
	 * Returning "" means it will be added in current group
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		// Only the exact name "Google" gets a null group; everything else gets "", the current
		// group.
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		} else {
			return "";
		}
	}

	/**
	 * <p>Get URL that describes this SE</p>
	 *
	 * @return the URL to the description for this SE
	 */
	public String GetDescriptionURL(String aSearchEngineName) {
		return "monstercrawler.html";
	}

	/**
	 * <p>Get URL to a big image specific to each engine</p>
	 *
	 * @return the URL to the image for this SE
	 */
	public String GetImageURL(String aSearchEngineName) {
		return "monstercrawler.gif";
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetRegExPattern() {
		// This is lazy, unsynchronised initialisation of a static pattern that all instances
		// share.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx,
								      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetNextRegExPattern() {
		// This is also static and shared by all instances, with the same lazy initialisation.
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx,
									      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNextRegEx;
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetNoResultsRegExPattern() {
		// This is also lazy and static; DOTALL lets the whitespace in the pattern span line
		// breaks.
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
									           Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNoResultsRegEx;
	}
}
