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
 * Java class that describes the AvantFind search engine.
 */
public class AvantFind extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	
	/**
	 * Default number of results per page.
	 */
	private final static int kDefaultResultsPerPage = 10;
	
	/**
	 * AvantFind search engine name.
	 */
	private final static String kName = " AvantFind";
	
	/**
	 * AvantFind image path.
	 */
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
	
	/**
	 * AvantFind regular expression used to isolate its result URLs.
	 */
	private final static String kRegEx = "<tr><td\\s+width=\"\\d+px\"\\s+nowrap>[^\"]*?</td>\\s+<td>\\s+<font\\s+" +
			"face=\"Arial\"><B><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:decdna|ebay|inktomi|pttf|bluestreak|" +
			"overture|atdmt)[.]\\S+?(?:%2526mpro%253d|%3Floc%3D|yargs=|%26amp%253BDURL%3D|[?]u=|[?]href=|%26u%3D|" +
			"%252F|/n/\\d+/\\d+/|%3Fhref%3D))*(.*?)(?:&amp;\\S+|\")\\s+target=\"_blank\">";
	
	/**
	 * AvantFind regex Pattern for isolating result URLs.
	 */
	private static Pattern mRegEx;

	/**
	 * AvantFind next page regular expression used to isolate the next page URL.
	 */
	private final static String kNextRegEx = "html.*href='(.*?)'><b><u><font\\s+color=\"[^\"]*?\">Next";
	
	/**
	 * AvantFind next page regex pattern.
	 */
	private static Pattern mNextRegEx;
	
	/**
	 * AvantFind regular expression for getting the number of results.
	 */
	private final static String kNoResultsRegEx = "Web\\s+Results\\s+<b>\\d+\\s+-\\s+\\d+</b>\\s+" +
			"\\(out\\s+of\\s+about\\s+(.*?)\\)";
	
	/**
	 * AvantFind no results regex pattern.
	 */
	private static Pattern mNoResultsRegEx;

	/**
	 * AvantFind base search engine name.
	 */
	private static final String kSEName = "AvantFind";
	
	/**
	 * AvantFind base search engine URL.
	 */
	private static final String kSEURL = "http://www.avantfind.com/";

	/**
	 * Creates a new AvantFind search engine object. 
	 */
	public AvantFind() {
		//append the base search engine
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}
	
	/**
	 * Get the search engine's display name in the settings dialog.
	 * @see ISearchEngine#GetDisplayName(String)
	 * @param aSearchEngine - AvantFind search engine.
	 * @return String - the search engine's display name.
	 */
	public String GetDisplayName(String aSearchEngine) {
		// Always returns the single base name, whatever sub engine is asked for, because the
		// constructor registers only one sub engine.
		return kSEName;
	}
	
	/**
	 * Get the search engine category.
	 * @see ISearchEngine#GetCategory(String)
	 * @param aSearchEngine - AvantFind search engine.
	 * @return String - the search engine's category.
	 */
	public String GetCategory(String aSearchEngine) {
		// The sub engine name must be one registered through AddSubSearchEngine; for any other key
		// the lookup yields null and the next line throws a NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * Get the search engine language.
	 * @see ISearchEngine#GetLanguage(String)
	 * @param aSearchEngine - AvantFind search engine.
	 * @return String[] - array with the search engine language codes, following the ISO 639-1 table.
	 */
	public String[] GetLanguage(String aSearchEngine) {
		// Same precondition as GetCategory: an unregistered name makes the cast value null and the
		// call below fails.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	/**
	 * Get the search engine country.
	 * @see ISearchEngine#GetCountry(String)
	 * @param aSearchEngine - AvantFind search engine.
	 * @return String[] - array with the search engine country codes, follows the ISO 3166 standard.
	 */
	public String[] GetCountry(String aSearchEngine) {
		// Same precondition as GetCategory: only registered sub engine names have properties
		// stored.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * Get if the search engine searches in country.
	 * @see ISearchEngine#GetSearchInCountry(String)
	 * @param aSearchEngine - AvantFind search engine.
	 * @return boolean - true if the search engine supports searching in country, false otherwise.
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		// Same precondition as GetCategory: the name must be a registered sub engine.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * Get if the search engine searches in language.
	 * @see ISearchEngine#GetSearchInLanguage(String)
	 * @param aSearchEngine - AvantFind search engine.
	 * @return boolean - true if the search engine supports searching in language, false otherwise.
	 */
	public boolean GetSearchInLanguage(String aSearchEngine) {
		// Same precondition as GetCategory: the name must be a registered sub engine.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * Returns the list of sub search engines.
	 * @see ISearchEngine2#GetSubSearchEngineList()
	 * @return ArrayList - list of sub search engines for this engine.
	 */
	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the image path keys and then cached, so sub engines added
		// after the first call do not show up in it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		// The cached list itself is returned, so a caller that changes it changes what later
		// callers see.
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
		str += "&first=" + (aPageNumber - 1) * 10;
		
		//create a new URL object
		url = new URL(str);
		
		// Pages one and below reuse the first page URL; for page N the offset is (N - 1) * 10, so
		// page 3 appends "&first=20".
		return url;
	}
	
	/**
	 * Returns an aproximation of the page that contains the received position.
	 * @see ISearchEnginePageN#GetPageAproximationForPosition(int)
	 * @param aPosition - the position to get a page aproximate for
	 * @return int - the aproximate page
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Ten results per page is assumed, matching the step of ten used for the "first" offset
		// above.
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
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		
		//set default URL
		String url = kSEURL;
		
		//check to see if it's the first page
		if (aPageNumber == 0) {
			//append the request
			url += "search.asp?uil=&keywords=" + query + "&image.x=0&image.y=0";
		}
		else {
			// Any page other than zero reuses the "Next" link saved by the last
			// ExtractURLsFromPage call, so pages must be fetched in order, and aQuery is not used
			// for them.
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
		//get no result regex pattern
		Pattern pattern = GetNoResultsRegExPattern();
		
		//get a matcher for the page
		Matcher matcher = pattern.matcher(aPage);
		
		// Stays null unless the count pattern matches; the method then returns "0" instead.
		String noResults = null;
		
		//look for the first occurrence
		if (matcher.find()) {
			//get the results	
			noResults = matcher.group(1);
			
			//normalize the result count
			noResults = GetSearchResults(noResults);
			
			// Only the first match on the page is used; group 1 is the text inside "(out of about
			// ...)".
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
		// The "Next" link captured from the page is joined with the site root, and the result is
		// stored by ExtractURLsFromPage for GetQueryURL to use on the following page.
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
		// Result URLs are taken from group 1 of kRegEx, after the optional tracking redirect
		// prefixes in the pattern have been skipped, and are handled as UTF-8.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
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
		// A page counts as the last one either by the shared size and next-link test or when the
		// caller reports that no new results were found.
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
			// With no country given, one shared icon is created on first use and then reused.
			if (mImage == null) {
				// The same image path is used for every country.
				mImage = GetImageIcon(kImagePath);
			}
			// The shared icon is returned for every null country.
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
		
		// Each country gets its own cached icon object, although all of them are loaded from the
		// same image path.
		return image;
	}

	/**
	 * Get the encoding switch that will be used for the CharsetDecoder.
	 * @see ISearchEngine#GetEncoding()
	 * @return String - the encoding switch.
	 */
	public String GetEncoding() {
		// Must agree with the UTF-8 used in GetQueryURL and GetURLsFromPage.
		return "UTF-8";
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
	 * Get the Search Engine Submission URL from Settings Dialog.
	 * @param aSubSearchEngineName - the sub search engine name for which this request is executed.
	 * @return String - the submission URL.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		// A fixed string is returned whatever sub engine name is passed in.
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * Get this search engine's main search engine.
	 * @param aSubSearchEngineName - the sub search engine name for which this request is executed.
	 * @return String - the main search engine.
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		// aSubSearchEngineName must not be null, or equals throws; only the exact name "Google"
		// gives null.
		if (aSubSearchEngineName.equals("Google")) {
			// null is returned here, while every other name gets an empty string.
			return null;
		}
		// Every name other than "Google" receives an empty string rather than null.
		return "";
	}

	/**
	 * Get the description URL displayed in help.
	 * @param aSearchEngineName - the search engine name for which this request is executed.
	 * @return String - the description URL.
	 */
	public String GetDescriptionURL(String aSearchEngineName) {
		// A fixed file name is returned for every engine name.
		return "google.html";
	}

	/**
	 * Get the image URL for all search engines.
	 * @param aSearchEngineName - the search engine name for which this request is executed.
	 * @return String - the image URL.
	 */
	public String GetImageURL(String aSearchEngineName) {
		// A fixed image name is returned for every engine name.
		return "google.gif";
	}

	/**
	 * Returns the regex pattern.
	 * @return Pattern - the regex pattern.
	 */
	private Pattern GetRegExPattern() {
		// The pattern is compiled lazily once and kept in a static field shared by all instances.
		if (mRegEx == null) {
			// DOTALL lets ".*?" run across line breaks inside the result markup, and
			// CASE_INSENSITIVE accepts tags written in any case.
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
		// Compiled once and shared statically across instances.
		if (mNextRegEx == null) {
			// DOTALL lets the leading "html.*" span the whole page; being greedy, it makes the
			// last "Next" link on the page the one captured.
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
		// Compiled once and shared statically across instances.
		if (mNoResultsRegEx == null) {
			// DOTALL and CASE_INSENSITIVE let the count phrase match across line breaks and in any
			// letter case.
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		// Every later call returns the cached compiled pattern.
		return mNoResultsRegEx;
	}
}
