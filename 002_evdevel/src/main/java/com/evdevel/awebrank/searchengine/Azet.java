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
 * Java class that describes the Azet search engine.
 */
public class Azet extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	
	/**
	 * Default number of results per page.
	 */
	private final static int kDefaultResultsPerPage = 10;
	
	/**
	 * Azet search engine name.
	 */
	private final static String kName = " Azet";

	/**
	 * Azet image path.
	 */
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/sk.gif";
	
	/**
	 * Azet regular expression used to isolate URLs.
	 */
	private final static String kRegEx = "div\\s+class=\"kat\\-item\\-content\"[^>]*?>" +
			"<h4><a\\s+href=\"(.*?)\">";

	/**
	 * Azet regex pattern.
	 */
	private static Pattern mRegEx;

	/**
	 * Azet next page regular expression.
	 */
	private final static String kNextRegEx = "html.*href=\"(.*?)\"\\s+title=\".al.ia\\s+strana\">.al.ia";
	
	/**
	 * Azet next page pattern.
	 */
	private static Pattern mNextRegEx;
	
	/**
	 * Azet regular expression for getting the number of results.
	 */
	private final static String kNoResultsRegEx = "</b>\\s+n.jden.ch\\s+<b>(.*?)</b>\\s+z.znamov";
	
	/**
	 * Azet regex pattern for getting the number of results.
	 */
	private static Pattern mNoResultsRegEx;
	
	/**
	 * Azet base search engine name
	 */
	private static final String kSEName = "Azet";
	
	/**
	 * Azet base search engine URL
	 */
	private static final String kSEURL = "http://www.azet.sk";
	
	/**
	 * Create a new Azet search engine.
	 */
	public Azet() {
		// A single sub engine is registered with language "sk" and country "sk"; the property
		// accessors depend on this name.
		AddSubSearchEngine(kSEName, kImagePath, "sk", "sk", false, false, "gen");
	}

	/**
	 * Get the search engine's display name in the settings dialog.
	 * @see ISearchEngine#GetDisplayName(String)
	 * @param aSearchEngine - the sub search engine.
	 * @return String - the search engine's display name.
	 */
	public String GetDisplayName(String aSearchEngine) {
		// Always returns the single base name, whatever sub engine is asked for.
		return kSEName;
	}

	/**
	 * Get the search engine category.
	 * @see ISearchEngine#GetCategory(String)
	 * @param aSearchEngine - Azet search engine.
	 * @return String - the search engine's category.
	 */
	public String GetCategory(String aSearchEngine) {
		// Only kSEName has properties stored; any other name yields null and the next line throws.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * Get the search engine language.
	 * @see ISearchEngine#GetLanguage(String)
	 * @param aSearchEngine - Azet search engine.
	 * @return String[] - array with the search engine language codes, following the ISO 639-1 table.
	 */
	public String[] GetLanguage(String aSearchEngine) {
		// Same precondition as GetCategory: the name must be registered.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	/**
	 * Get the search engine country.
	 * @see ISearchEngine#GetCountry(String)
	 * @param aSearchEngine - Azet search engine.
	 * @return String[] - array with the search engine country codes, follows the ISO 3166 standard.
	 */
	public String[] GetCountry(String aSearchEngine) {
		// Same precondition as GetCategory: the name must be registered.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * Get if the search engine searches in country.
	 * @see ISearchEngine#GetSearchInCountry(String)
	 * @param aSearchEngine - Azet search engine.
	 * @return boolean - true if the search engine supports searching in country, false otherwise.
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		// Same precondition as GetCategory: the name must be registered.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * Get if the search engine searches in language.
	 * @see ISearchEngine#GetSearchInLanguage(String)
	 * @param aSearchEngine - Azet search engine.
	 * @return boolean - true if the search engine supports searching in language, false otherwise.
	 */
	public boolean GetSearchInLanguage(String aSearchEngine) {
		// Same precondition as GetCategory: the name must be registered.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		// Returns the flag stored for the registered sub engine.
		return prop.isSearchInLanguage();
	}

	/**
	 * Returns the list of sub search engines.
	 * @see ISearchEngine2#GetSubSearchEngineList()
	 * @return ArrayList - list of sub search engines for this engine.
	 */
	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the image path keys and cached on first call.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				// Keys are added in Enumeration order.
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		// The cached list is shared with every caller rather than copied.
		return mSubSearchEngineList;
	}
	
	/**
	 * Gets the query url for the specified page number.
	 * @see ISearchEnginePageN#GetQueryURLForPageN(Query, int, String)
	 * @param aQuery the query object
	 * @param aPageNumber the page number
	 * @param aCountry the country code
	 * @return URL - the query url
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		//get the URL corresponding to the first page
		URL url = GetQueryURL(aQuery, 0, aCountry);
		
		//check if it's valid
		if (url == null)
			return null;
		
		//check if the page is 1st, 2nd etc.
		if (aPageNumber <= 1)
			return url;
		
		//get the URL as a string
		String str = url.toString();
		
		//append the page number
		str += "&start=" + (aPageNumber - 1) * 10;
		
		//create a new URL object
		url = new URL(str);
		
		// Pages one and below reuse the first page URL; for later pages "start" steps by ten, so
		// page 3 appends "&start=20".
		return url;
	}

	/**
	 * Returns an aproximation of the page that contains the received position.
	 * @see ISearchEnginePageN#GetPageAproximationForPosition(int)
	 * @param aPosition - the position to get a page aproximate for
	 * @return int - the aproximate page
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Ten results per page is assumed, matching the step of ten used for "start".
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * Returns the query URL.
	 * @see ISearchEngineParser#GetQueryURL(Query, int, String)
	 * @param aQuery - the search query.
	 * @param aPageNumber - the page number, zero for the first page, one for the second, two for the third etc.
	 * @param aCountry - the country code.
	 * @return URL - a URL representing the search query.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		//get query's string  
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		
		//set default URL
		String url = kSEURL;
		
		//check to see if it's the first page
		if (aPageNumber == 0) {
			//append the request
			url += "/katalog/vyhladavanie/internet/?q=" + query;
		}
		else {
			// Later pages reuse the "Next" link saved by ExtractURLsFromPage, so the first page
			// must be parsed before any other is requested.
			url = mNextPageURL;
		}
		
		//construct and return the URL
		return new URL(url);
	}

	/**
	 * Extract the results from the given page.
	 * @see ISearchEngineParser#ExtractResultsFromPage(String, String)
	 * @param aPage - the page code.
	 * @param aSEName - the search engine name.
	 * @return String - the result number.
	 * @throws Exception - if there is an error during the extraction.
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		//get result regex pattern 
		Pattern pattern = GetNoResultsRegExPattern();
		
		//get a matcher for the page
		Matcher matcher = pattern.matcher(aPage);
		
		// Stays null unless the count pattern matches; otherwise the method returns "0".
		String noResults = null;
		
		//look for the first occurrence
		if (matcher.find()) {
			//get the results
			noResults = matcher.group(1);
			//normalize the result count
			noResults = GetSearchResults(noResults);
			// Only the first match is used; group 1 is the bold value between the two phrases in
			// the pattern.
			return noResults;
		}
		//no results
		return "0";
	}

	/**
	 * Extract the URLs from the given page.
	 * @see ISearchEngineParser#ExtractURLsFromPage(String, ArrayList, String)
	 * @param aPage - the page code.
	 * @param aResult - the result vector.
	 * @param aSEName - the search engine name.
	 * @return boolean - true if its the last page of results for the query, false otherwise.
	 * @throws Exception - if there is an error during the extraction.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		//get the URL
		GetURLsFromPage(aPage, aResult, aSEName);
		
		//save the next page URL
		mNextPageURL = GetNext(aPage, aSEName);
		
		//check to see if it's the last page
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	/**
	 * Returns the "Next" link.
	 * @see ISearchEngineParser#GetNext(String, String)
	 * @param aPage - the page code.
	 * @param aSearchEngineName - the search engine's name.
	 * @return String - the next page link 
	 * @throws Exception - if there was an error during the retrieval.
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// kSEURL has no trailing slash, so the captured link is joined with the bare host.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	/**
	 * Gets the page URLs for this engine.
	 * @see ISearchEngineParser#GetURLsFromPage(String, ArrayList, String)
	 * @param aPage - the page code.
	 * @param aResult - the result array.
	 * @param aSEName - the search engine name.
	 * @throws Exception - if there is an error during the extraction.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		// Uses ISO-8859-1, which must match both GetEncoding and the encoding of the query in
		// GetQueryURL.
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	/**
	 * Checks if the current page is the last page.
	 * @see ISearchEngineParser#IsLastPage(int, String, String, boolean)
	 * @param aResultSize - the result size
	 * @param aNextPageURL - the next page URL
	 * @param aSEName - the search engine name
	 * @param aNewResults - if we added any new results to the result vector or not (true for we found new results, false otherwise)
	 * @return boolean - true if we are on the last page, false otherwise
	 * @throws Exception if there was an error during the processing
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		// A page counts as the last one either by the shared test or when the caller reports that
		// no new results were found.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}
	
	/**
	 * Get the search engine's name.
	 * @see ISearchEngine#GetName()
	 * @return String - the search engine's name.
	 */
	public String GetName() {
		// The name keeps its leading space as it is returned.
		return kName;
	}

	/**
	 * Get the search engine's image.
	 * @see ISearchEngine#GetImage(String)
	 * @param aCountry - the country code.
	 * @return ImageIcon - an image that represents the search engine.
	 */
	public ImageIcon GetImage(String aCountry) {
		//check if country is specified else return global image
		if (aCountry == null) {
			// With no country given, one shared icon is created on first use.
			if (mImage == null) {
				// The same image path as the one registered in the constructor.
				mImage = GetImageIcon(kImagePath);
			}
			// The shared icon is returned whenever the country is null.
			return mImage;
		}
		
		//try to get from already created image objects
		ImageIcon image = mImageObjects.get(aCountry);
		
		//check if it already exists
		if (image == null) {
			//create it
			image = GetImageIcon(kImagePath);
			//save it
			mImageObjects.put(aCountry, image);
		}
		
		// Icons are cached per country, and all of them are loaded from the same file.
		return image;
	}

	/**
	 * Get the encoding switch that will be used for the CharsetDecoder.
	 * @see ISearchEngine#GetEncoding()
	 * @return String - the encoding switch.
	 */
	public String GetEncoding() {
		// Must stay in line with the ISO-8859-1 used when encoding the query and extracting URLs.
		return "ISO-8859-1";
	}

	/**
	 * Get the image name based on the subsearch engine.
	 * @param aSearchEngine - the sub search engine.
	 * @return String - the image name.
	 */
	public String GetImageName(String aSearchEngine) {
		// Returns null for a name that was never registered.
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * Returns the regex pattern.
	 * @return Pattern - the regex pattern.
	 */
	private Pattern GetRegExPattern() {
		// Compiled lazily once into a static field shared by all instances.
		if (mRegEx == null) {
			// DOTALL and CASE_INSENSITIVE let result blocks match across line breaks and in any
			// letter case.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		// Every later call returns the cached compiled pattern.
		return mRegEx;
	}
	
	/**
	 * Returns the next page regex pattern.
	 * @return Pattern - the regex pattern.
	 */
	private Pattern GetNextRegExPattern() {
		// Compiled once and kept in a static field shared by all instances.
		if (mNextRegEx == null) {
			// The greedy "html.*" together with DOTALL picks the last matching link on the page.
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		// Every later call returns the cached compiled pattern.
		return mNextRegEx;
	}
	
	/**
	 * Returns the no results regex pattern.
	 * @return Pattern - the no results regex pattern.
	 */
	private Pattern GetNoResultsRegExPattern() {
		// Compiled once and kept in a static field shared by all instances.
		if (mNoResultsRegEx == null) {
			// DOTALL and CASE_INSENSITIVE let the count phrase match across line breaks and in any
			// letter case.
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		// Every later call returns the cached compiled pattern.
		return mNoResultsRegEx;
	}
}
