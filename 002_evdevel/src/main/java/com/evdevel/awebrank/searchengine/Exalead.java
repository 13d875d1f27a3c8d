package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Exalead extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, IUserAgent {
	
	// default results per page		
	private final static int kDefaultResultsPerPage = 10;	
	
	// the name of the search engine
	private final static String kName = "Exalead Engines";
	
	// image path
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/exalead.gif";

	// regular expression to match the url
	private final static String kRegEx = "</span>\\s+</a>\\s+<a\\s+class=\"c\\d+\"\\s+href=\"(.*?)\"\\s+onclick=\"xt_med";

	// compiled regular expression object
	private static Pattern mRegEx = null;

	// NextPage RegExp
	private final static String kNextRegEx = "<html.*href=\"(.*?)\"[^>]*?>Next";

	// compile next Reg Ex
	private static Pattern mNextRegEx = null;

	// NoResults RegularEx
	private final static String kNoResultsRegEx = "of\\s+about\\s+<b>(.*?)</b>";

	// compiled No Results RegularEx
	private static Pattern mNoResultsRegEx = null;

	// RegularEx for the IPhone version
	private final static String kRegExIPhone = "<link>(.*?)</link>";

	// Compiled Regular Expression
	private static Pattern mRegExIPhone = null;
	
	//Hashtable keep URLs for each search engine as key value pairs
	private static Hashtable mCountryURLs = null;
	
	
	private final static String kURL = "http://www.exalead.com/search/";
	private final static String kExaleadIPhone = "Exalead.iphone";
	
	
	
	public Exalead() {

		AddSubSearchEngine("Exalead", kImagePath, "en", "us", false, false, "gen");
		AddSubSearchEngine("Exalead.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, "gen");
		AddSubSearchEngine("Exalead.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, "gen");
		AddSubSearchEngine("Exalead.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, "gen");
		AddSubSearchEngine("Exalead.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
		AddSubSearchEngine("Exalead.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", false, false, "gen");
		AddSubSearchEngine("Exalead.iphone", kImagePath, "en", "us", false, false, "mobile");
		
		// The table is static but is rebuilt by every constructor call, so the last Exalead
		// instance created replaces it for all instances.
		mCountryURLs = new Hashtable();
		mCountryURLs.put("Exalead", "http://www.exalead.com/search/");
		mCountryURLs.put("Exalead.fr", "http://www.exalead.fr/search/");
		mCountryURLs.put("Exalead.co.uk", "http://www.exalead.co.uk/search/");
		mCountryURLs.put("Exalead.it", "http://www.exalead.it/search/");
		mCountryURLs.put("Exalead.es", "http://www.exalead.es/search/");
		mCountryURLs.put("Exalead.de", "http://www.exalead.de/search/");
		mCountryURLs.put("Exalead.iphone", "http://i.exalead.com/search");
		
	}// end Exalead()
	
	
	
	private static String GetCountryURL(String aCountry) {
		String retURL = (String)mCountryURLs.get(aCountry);
		// An unknown sub engine name falls back to the .com search root.
		return (retURL != null) ? retURL : kURL;
		
	}// end GetCountryURL(...)
	
	
	
	
	public String GetDisplayName(String aSearchEngine) {
		
		String name = "Exalead";
		// "Exalead.iphone" is tested first. Other names containing a dot are named from the first
		// country in their properties, and a name without a dot is shown as it stands.
		if (aSearchEngine.equals("Exalead.iphone")) {
			return "Exalead IPhone";
		}
		else {
			if (aSearchEngine.indexOf(".") != -1) {
				name = GetDisplayName(name, GetCountry(aSearchEngine)[0]);
			}
			else 
				name = aSearchEngine;
		}
		return name;
			 
	}// end GetDisplayName(...)
	
	
	
	
	public String GetCategory(String aSearchEngine) {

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

	
	
	
	// get an array with all the sub search engines the map has the name of the
	// sub search engine as the key and the path of the image as the value
	public ArrayList GetSubSearchEngineList() {

		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}

		return mSubSearchEngineList;

	}// end GetSubSearchEngineList()

	
	

	// get query url given a query and page number
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
			String aCountry) throws MalformedURLException,
			UnsupportedEncodingException {
		
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		String str = url.toString();
		// Pages 0 and 1 get no b parameter. Page 3 gives b=(3-1)*10=20. For the iPhone engine the
		// base URL already carries b=0, so a second b is appended.
		if(aPageNumber > 1) {
		    int next = (aPageNumber - 1) * kDefaultResultsPerPage;

		    str += "&b=" + next;
		}
		
		return new URL(str);

	}// end GetQueryURLForPageN(...)

	
	
	
	// get page aproximation for a certain search position
	public int GetPageAproximationForPosition(int aPosition) {

		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);

	}// end GetPageAproximationForPosition(...)


	
	
	
	// get query url given a query and page number
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
			UnsupportedEncodingException {
		
		// try to encode the query name
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		// builde the complete path to the search engine
		String url = GetCountryURL(aCountry);

		// aCountry must not be null here, because equals is called on it. The iPhone URL sets b to
		// the page number times 10 and asks for 10 hits. For example, page 2 gives b=20&nhits=10.
		if (aCountry.equals(kExaleadIPhone)) {
			// the iphone version builds every page from the page number
			url += "?output=onesearchv0_9&scope=web&q=" + query + "&b=" + aPageNumber * kDefaultResultsPerPage + "&nhits=" + kDefaultResultsPerPage + "&_origCountry=en&l=en&language=en";

		} else {
			// Only page 0 builds a fresh query. Any other page uses the full link that
			// ExtractURLsFromPage stored in mNextPageURL, so the previous page must be parsed
			// first. If none was found, no URL can be built.
			if (aPageNumber == 0) {
				url += "results?q=" + query;
			} else {
				url = mNextPageURL;
			}
		}

		// build the url
		return new URL(url);

	}// end GetQueryURL()

	
	

	// this parses trough the page and returns the number of results as a String
	// when no results are found "0" is returned
	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {

		Pattern pat = GetNoResultsRegExPattern();

		Matcher m = pat.matcher(aPage);
		String resultsString = null;

		if (m.find()) {
			resultsString = m.group(1);
			// delete comas
			resultsString = GetSearchResults(resultsString);

			return resultsString;
		}

		return "0";

	}// end ExtractResultsFromPage(...)

	
	
	
	
	// get the URLs form the current page
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception {

		int previousSize = aResult.size();

		// get the urls from the current page
		GetURLsFromPage(aPage, aResult, aSEName);

		// get the next page url
		mNextPageURL = GetNext(aPage, aSEName);

		// test if this is the last page
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, aResult.size() > previousSize);

	}// end ExtractURLsFromPage(...)

	
	
	
	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		
		// the iphone version has no next page link
		if(aSearchEngineName.equals(kExaleadIPhone))
		    return null;
		// The next-page link is resolved against the sub engine's own country site rather than the
		// .com root.
		String countryURL = GetCountryURL(aSearchEngineName);
		return GetNextWithPrefix(countryURL,LastPage(aPage, GetNextRegExPattern()));

	}// end GetNext(...)
	
	
	
	// aPage - the text of the current page
	// returns - the url for the next page
	public String GetNextForQuery(String aPage, String aSearchEngineName, String aQuery) throws Exception {
		
		// Like GetNext, this prefixes the named sub engine's own country site.
		return GetNextWithPrefix(GetCountryURL(aSearchEngineName),LastPage(aPage, GetNextRegExPattern()));
			
	}// end GetNextForQuery(...)	

	
	
	
	// returns all the urls in the page
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {

		if (aSEName.equals(kExaleadIPhone)) {
			// The iPhone engine returns a feed, so its URLs come from the <link> elements instead
			// of the HTML result markup.
			GetURLs(aResult, aPage, GetRegExIPhonePattern(), "UTF-8");
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		}

	}// end GetURLsFromPage(...)

	
	
	
	// test if this if the last result page
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {

		
		// The iPhone engine reports the last page once a page brings no new results. Other sub
		// engines decide from the result count and next link in the superclass.
		if (aSEName.equals(kExaleadIPhone)) {
			// the iphone version stops when no new results were found
			return (aNewResults != true);
		} else {
			// delegate to superclass
			return IsLastPage(aResultSize, aNextPageURL);
		}
	}// end IsLastPage(...)

	
	
	
	
	// get this seach engine name
	public String GetName() {
		
		return kName;
	
	}// end GetName()

	
	

	// get this seach engine image
	public ImageIcon GetImage(String aCountry) {

		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}

		// Each sub engine has its own flag image. An unregistered name gives a null path to
		// GetImageIcon.
		String path = mImagePaths.get(aCountry);
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			image = GetImageIcon(path);
			mImageObjects.put(aCountry, image);
		}

		return image;

	}// end GetImage()

	
	
	public String GetEncoding() {
		
		return "UTF-8";
	
	}

	
	
	// get the image name for the specified subsearch engine
	public String GetImageName(String aSearchEngine) {

		return mImagePaths.get(aSearchEngine);

	}// end GetImageName(...)

	
	
	// returns a custom user agent for the Exalead/IPhone search engine
	public String GetUserAgent(String subSearchEngineName) {

		// The same iPhone agent string is returned for every sub engine name passed in.
		return "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
	}// end GetUserAgent(...)
	
	
	
	// get a compiled regular expression pattern
	private Pattern GetRegExPattern() {

		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mRegEx;

	}// end GetRegExPattern()

	
	
	// get a compiled next page regular expresion
	private Pattern GetNextRegExPattern() {
		
		// The leading "<html.*" is greedy under DOTALL, so the match lands on the last "Next" link
		// on the page.
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	
	
	

	// get a compiled no result regular expresion pattern
	private Pattern GetNoResultsRegExPattern() {
		
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
	
	
	
	
	// get a compiled url regular expresion pattern for the iphone version of
	// Exalead
	private Pattern GetRegExIPhonePattern() {
		if (mRegExIPhone == null) {
			mRegExIPhone = Pattern.compile(kRegExIPhone,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegExIPhone;
	}

}// end class Exalead
