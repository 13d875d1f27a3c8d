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
 * Java class that describes the Ayna search engine.
 */
public class Ayna extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	/**
	 * Default number of results per page.
	 */
	private final static int kDefaultResultsPerPage = 10;
	
	/**
	 * Ayna search engine name.
	 */
	private final static String kName = " Ayna";
	
	/**
	 * Ayna regular expression.
	 */
	private final static String kRegEx = "<a\\s+target=ayna\\s+href=\"\\S+?s=(.*?)\"";

	/**
	 * Ayna regular expression pattern.
	 */
	private static Pattern kRegExPattern;
	
	/**
	 * Ayna next page regular expression.
	 */
	private final static String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\">&gt;</a>";
	
	/**
	 * Ayna next page regular expression pattern.
	 */
	private static Pattern kNextRegExPattern;
	
	/**
	 * Ayna no results regular expression.
	 */
	private final static String kNoResultsRegEx = "<td><b>\\d+\\s+\\-\\s+\\d+</b></td>\\s+" +
			"<td>[^<]*?</td>\\s+<td><b>(.*?)\\s+</b>";
	
	/**
	 * Ayna no results regular expression pattern.
	 */
	private static Pattern kNoResultsRegExPattern;
	
	/**
	 * Ayna URL.
	 */
	private final static String kURL = "http://ayna.com/search.ar.php";
	
	/**
	 * Create a new Ayna search engine.
	 */
	public Ayna() {
		// A single sub engine is registered with language "ar" and the us image; the accessors
		// below depend on this name being registered.
		AddSubSearchEngine("Ayna", "com/evdevel/awebrank/searchengine/us.gif", "ar", "us", false, false, "gen");
	}
	
	/**
	 * Get the search engine's display name in the settings dialog.
	 * @param aSearchEngine the sub search engine.
	 * @return the search engine's display name.
	 */
	public String GetDisplayName(String aSearchEngine) {
		// A fixed string is returned for any sub engine name.
		return "Ayna";
	}
	
	/**
	 * Get the search engine category.
	 * @see ISearchEngine#GetCategory(String)
	 * @param aSearchEngine - the sub search engine.
	 * @return String - the search engine's category.
	 */
	public String GetCategory(String aSearchEngine) {
		// Only the name registered in the constructor has properties; any other name yields null
		// here and the next line throws.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * Get the search engine language.
	 * @see ISearchEngine#GetLanguage(String)
	 * @param aSearchEngine - the sub search engine.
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
	 * @param aSearchEngine - the sub search engine.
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
	 * @param aSearchEngine - the sub search engine.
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
	 * @param aSearchEngine - the sub search engine.
	 * @return boolean - true if the search engine supports searching in language, false otherwise.
	 */
	public boolean GetSearchInLanguage(String aSearchEngine) {
		// Same precondition as GetCategory: the name must be registered.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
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
				// Keys are added in Enumeration order, which need not match the order of
				// registration.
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
		
		//get the URL as a string
		String str = url.toString();
		
		//append the page number
		str += "&np=" + (aPageNumber - 1);
		
		//create a new URL object
		url = new URL(str);
		
		// No lower bound is applied to the page number here; the value is page minus one, so page
		// 3 appends "&np=2".
		return url;
	}
	
	/**
	 * Returns an aproximation of the page that contains the received position.
	 * @see ISearchEnginePageN#GetPageAproximationForPosition(int)
	 * @param aPosition - the position to get a page aproximate for
	 * @return int - the aproximate page
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Ten results per page is assumed when mapping a position to a page.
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
		String url = kURL;
		
		//check to see if it's the first page
		if (aPageNumber == 0) {
			//append the request
			url += "?q=" + query + "&c=w";
		}
		else {
			// Pages after the first come from the "Next" link saved in ExtractURLsFromPage, so
			// they must be requested in sequence.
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
		//get the no results regular expression pattern
		Pattern kNoResultsPat = GetNoResultsRegExPattern();
		//get the matcher object
		Matcher matcherNoRes = kNoResultsPat.matcher(aPage);
		//check to see if we have results
		boolean isResultsFound = false;
		// Stays null unless the count pattern matches.
		String noResults = null;
		//look for the first occurrence
		if (matcherNoRes.find()) {
			//get the results
			noResults = matcherNoRes.group(1);
			// This flag alone decides the return value, so "0" is returned only when the pattern
			// does not match.
			isResultsFound = true;
			
			//normalize the result count
			noResults = GetSearchResults(noResults);
		}
		
		//return the result or 0, if not found results in the page
		if (isResultsFound) {
			// Normalized text of group 1, which is the bold number that follows the range cell.
			return noResults;
		}
		// Returned as the count when the page has no match.
		return "0"; //$NON-NLS-1$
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
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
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
		// Each result URL is group 1, the value after "s=" in links that target "ayna", handled as
		// UTF-8.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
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
		// The greedy "<html.*" means the last "&gt;" link on the page is the one captured.
		String next = LastPage(aPage, GetNextRegExPattern());
		// Whitespace runs inside the captured link are replaced with "%20", so that a link such as
		// "a b" becomes "a%20b" before new URL parses it.
		next = next.replaceAll("\\s+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
		// The cleaned link is joined with the search page address, and the result is saved for the
		// next page request.
		return GetNextWithPrefix(kURL, next);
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
				// This is the same path that was registered in the constructor.
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
			}
			// The shared icon is returned whenever the country is null.
			return mImage;
		}
		//try to get from already created image objects
		ImageIcon image = mImageObjects.get(aCountry);
		//check if it already exists
		if (image == null) {
			//create it
			image = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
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
		// Must agree with the UTF-8 used for query encoding and URL extraction.
		return "UTF-8";
	}

	/**
	 * Get the image displayed besides the subsearch engine.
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
		// Static lazily compiled pattern; despite the k prefix, this field is not final.
		if (kRegExPattern == null) {
			// CASE_INSENSITIVE and DOTALL let result links match in any letter case and across
			// line breaks.
			kRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		// Every later call returns the cached compiled pattern.
		return kRegExPattern;
	}
	
	/**
	 * Returns the "next" regex pattern.
	 * @return Pattern - the "next" regex pattern.
	 */
	private Pattern GetNextRegExPattern() {
		// Compiled once and kept in a static field shared by all instances.
		if (kNextRegExPattern == null) {
			// DOTALL lets "<html.*" run across the whole page.
			kNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		// Every later call returns the cached compiled pattern.
		return kNextRegExPattern;
	}
	
	/**
	 * Returns the "no results" regex pattern.
	 * @return Pattern - the "no results" regex pattern.
	 */
	private Pattern GetNoResultsRegExPattern() {
		// Compiled once and kept in a static field shared by all instances.
		if (kNoResultsRegExPattern == null) {
			// DOTALL and CASE_INSENSITIVE let the count cells match across line breaks and in any
			// letter case.
			kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		// Every later call returns the cached compiled pattern.
		return kNoResultsRegExPattern;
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
		// aNewResults is ignored here, so only the result size and the next link decide;
		// ExtractURLsFromPage passes false, which has no effect.
		return IsLastPage(aResultSize, aNextPageURL);
	}
}
