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
 * This class performs queries and parses results from web search engine "Mixcat".
 * This class is also responsible of supplying all the required information needed
 * automated search process (URL, RegEx pattern etc..).
 */
public class Mixcat extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEnginePageN, ISearchEngineParser {
	/**
	 * Default number of results the search engine returns per page
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Content match URL encoded keyword
	 * Running result:
	 * elements[0] = http://www.mixcat.com/search.php?q=keyword&start=0
	 */
	private static final String kRegExKWEncoded = "\\S+q=(.*?)&\\S+";

	/**
	 * Pattern to allow kRegExKWEncode to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mRegExKWEncoded;

	/**
	 * 	Name of SE, to be displayed
	 */
	private static final String kName = " Mixcat";

	/**
	 * 	Image file path to find SE logo
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/mixcat.gif";

	/**
	 * match result URL from Mixcat
	 */
	private static final String kRegEx = "<h1\\s+style=\"[^\"]*?\">\\s+<a\\s+href=\"(.*?)\"\\s+style";

	/**
	 * Pattern to allow kRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mRegEx;

	/**
	 * match next page URL from Mixcat
	 * running result:
	 * elements[1] = http://www.mixcat.com/search.php?q=keyword&start=20
	 */
	private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"[^>]*?>Next";

	/**
	 * Pattern to allow kNextRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mNextRegEx;

	/**
	 * SE identification string as it is found in property file.
	 */
	private static final String kSEName = "Mixcat";

	/**
	 * Search URL
	 */
	private static final String kSEURL = "http://www.mixcat.com/";


	public Mixcat() {
		super();
		AddSubSearchEngine(kSEName,kImagePath,"en","us",false,false,"gen");
	}

	/**
	 * <p>Get display name for specific search engine - the name to be dispalyed in
	 * the UI of application.</p>
	 *
	 * @param aSearchEngine - name of the search engine
	 * @return Display name for specific search engine
	 */
	public String GetDisplayName(String aSearchEngine) {
		// The aSearchEngine argument is ignored; every name gets the same display string, which
		// has no leading space unlike kName.
		return kSEName;
	}

	/**
	 * <p>Get category of specific search engine.</p>
	 *
	 * @param aSearchEngine - name of the search engine
	 * @return Category. Empty category is represented as null
	 */
	public String GetCategory(String aSearchEngine) {
		// Only names registered through AddSubSearchEngine have an entry, so any other name makes
		// prop null and the next line throws NullPointerException.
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
		// The same lookup as GetCategory; an unregistered name throws NullPointerException instead
		// of returning null.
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
		// The same lookup; the result is whatever country array was registered in the constructor.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * <p>Determine if this search engine searches in country results.</p>
	 * @param aSearchEngine - name of the search engine
	 * @return true if SE supports search in country results.
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		// The same lookup; the constructor registers this engine with the first boolean flag set
		// to false.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * <p>Determine if this search engine searches in language results.</p>
	 * @param aSearchEngine - name of the search engine
	 * @return true if SE supports search in language results.
	 */
	public boolean GetSearchInLanguage(String aSearchEngine){
		// The same lookup; the constructor registers this engine with the second boolean flag set
		// to false.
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
		// The list is built once, on the first call; sub engines added after that call are not in
		// it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			// The order is the key order of mImagePaths, so "first element" is only certain while
			// one sub engine is registered.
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
		// The base URL always comes from the first page path, so the stored next page URL is never
		// used here.
		URL url = GetQueryURL(aQuery, 0, aCountry);

		// The GetQueryURL shown here either returns a URL or throws, so this branch guards only an
		// override.
		if (url == null) {
			return null;
		}

		// Page 1 and any smaller or negative number map to the plain first page URL without a
		// start parameter.
		if (aPageNumber <= 1) {
			return url;
		}

		// The start offset is (page - 1) times 10; for example page 2 gives
		// "&start=10" and page 3 gives "&start=20".
		String pageUrl = url.toString();

		//	Override page number
		pageUrl += "&start=" + String.valueOf((aPageNumber - 1) * kDefaultResultsPerPage);

		return new URL(pageUrl);
	}

	/**
	 * <p>Get proximation for page depending on the number of results per page.</p>
	 *
	 * @param aPosition - the ranking of the result
	 * @return the approximate number of page on which this result is to be found
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Uses 10 results per page, the same size the start offset above is built on.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * <p>Get URL to build query. For the first page the URL is built from the keyword,
	 * otherwise the stored next page URL is used.</p>
	 *
	 * @param aQuery - string encoded query
	 * @param aPageNumber - 0 for the first page, otherwise the next page URL is used
	 * @param aCountry - two letter iso code of the country to searched
	 * @return the URL to be queried
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,UnsupportedEncodingException {
		// Encoding is done before the branch, so a non-UTF-8 query name fails here even when the
		// stored next page URL is used.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		// Any nonzero page number returns mNextPageURL, which the last ExtractURLsFromPage call
		// set; before the first parse it is whatever the base class holds.
		if (aPageNumber == 0) {
			url += "search.php?q=" + query;
		} else {
			url = mNextPageURL;
		}


		// A null or relative mNextPageURL makes this constructor throw MalformedURLException.
		return new URL(url);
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

		// The true flag means only the base two-argument check decides the result.
		return IsLastPage(aResult.size(), mNextPageURL,aSEName,true);
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetRegExPatternKWEncoded() {
		// This is lazy and unsynchronised; two threads may each compile the pattern, but both get
		// the same regex, so the only cost is extra work.
		if (mRegExKWEncoded == null) {
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded,
											   Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegExKWEncoded;
	}

	/**
	 * <p>Extracts the next page URL (using kNextRegEx). If the keyword in that URL
	 * contains non ASCII characters, it is replaced with its URL encoded form.</p>
	 *
	 * @param aPage - string representation of the HTML page
	 * @param aSearchEngineName - name of the search engine 
	 * @return the URL for next result page
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// The leading "<html.*" is greedy, so when several "Next" links exist the last one on the
		// page is captured.
		String next = LastPage(aPage,GetNextRegExPattern());

		// The keyword pattern needs a '&' after q=, so a next URL that ends at the keyword does
		// not match and takes the no-encode branch.
		Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
		String KWEncoded = null;

		if (matcher.find()) {
			String keyword = matcher.group(1);

			//	Check if the keyword contains special characters.
			//	If it contains all ASCII then it is left as it is
			if (ContainsASCIICharacters(keyword)) {
				KWEncoded = null;
			} else {
				KWEncoded = URLEncoder.encode(keyword,"UTF-8");
			}
		} else {
			KWEncoded = null;
		}

		if (KWEncoded == null) {
			//	keyword can not be encoded. Return page with space replaced with % 20
			next = next.replaceAll("\\s+", "%20");

			// kSEURL ends with "/", so the prefix step joins it to a relative href such as
			// "search.php?...".
			return GetNextWithPrefix(kSEURL,next);
		}

		//	Replace existing keyword by URLEncoding
		next = next.replaceAll("q=(.*?)&", "q=" + KWEncoded + "&");

		return GetNextWithPrefix(kSEURL,next);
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
		// Results are decoded as UTF-8, the same value GetEncoding returns.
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
		// A null country caches one shared icon; each other country caches its own copy loaded
		// from the same image path.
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
		// Only the exact, case-sensitive name "Google" gets a null group; every other name, this
		// engine included, gets "".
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
		// This returns another engine's description file, not one named after this engine.
		return "google.html";
	}

	/**
	 * <p>Get URL to a big image specific to each engine</p>
	 *
	 * @return the URL to the image for this SE
	 */
	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetRegExPattern() {
		// This is lazy, unsynchronised initialisation, like the other pattern getters;
		// CASE_INSENSITIVE lets the h1 and href tags match in any case.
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
		// With DOTALL the greedy "<html.*" can cross lines and reach the last "Next" link in the
		// document.
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx,
									      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNextRegEx;
	}
}
