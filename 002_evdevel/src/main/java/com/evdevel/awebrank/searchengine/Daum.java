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
 * Search engine for Daum. Every page URL is built from the query and a page number, since GetNext
 * never returns a link.
 */
public class Daum extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Daum";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/kr.gif";
	
	//Regular expression which matches when looking for every position for every searched key word 
	private static final String kRegEx = "<li[^<]*?>(?:\\s+<span\\s+class=\"tit\">)*<a\\s+href=(?:'|\")(?:\\S+(?:&q=cache[:]\\S+?[:]))*([^'|^\"]*?)(?:&oq=([^'|^\"]*?))*(?:'|\")\\s+onclick=";
	private static Pattern mRegEx = null;
		
	//Regular expression which gives the number of matches found for the search
	private static final String kNoResultsRegEx = "<em\\s+class=\"nrl g_tit\">\\(\\d+\\-\\d+\\s+[/]\\s+..\\s+(.*?)..\\)</em>";
	private static Pattern mNoResultsRegEx = null;

	
	public Daum() {
		super();
		AddSubSearchEngine(kSEName, kImagePath, "ko", "kr", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return kSEName;
	}

	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		if(mSubSearchEngineList == null) {
			//the sub search engine names are cached in an ArrayList
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while(enumeration.hasMoreElements()) {
				mSubSearchEngineList.add(enumeration.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	/**
	 * Page 2 gives "&start=20&adpage=3": start is ten times the page number and adpage is one
	 * above it, matching GetQueryURL for pages above 0.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		//getting the url for the first page
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if(url == null) {
			//no url found
			return null;
		}

		//pages 0 and 1 both use the first page url
		if(aPageNumber <= 1 ) {
			return url;
		}
		
		String urlString = url.toString();

		// The first page URL already holds start-free parameters, so both values are appended with
		// '&'.
		String pagedUrl = urlString + 
		"&start=" + (aPageNumber * 10) +
		"&adpage=" + (aPageNumber + 1);
		
		return new URL(pagedUrl);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		//query is encoded to UTF-8
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		// Page 0 uses the form-submit parameters; every other page asks for ten results and gives
		// its offset in start.
		if(aPageNumber == 0) {
			//the url for the first page of the search engine
			url += 	"wsa/search?w=dir" +
					"&nil_profile=g" +
					"&nil_search=btn" +
					"&q=" + query;
		}
		else {
			//the url for the following pages of search
			url += 	"wsa/search?w=dir" +
					"&m=web" +
					"&q=" + query +
					"&filetype=0" +
					"&num=10" +
					"&mode=gweb" +
					"&start=" + (aPageNumber * 10) +
					"&adpage=" + (aPageNumber + 1);
		}
		
		return new URL(url);
	}

	/**
	 * Method which extracts from the page number of search results
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		//getting results from no results regex
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		//in this string we'll keep the matched result
		String noResults = null;
		if(matcher.find()) {
			//if found the result from the page is extracted
			noResults = GetSearchResults(matcher.group(1));
		}
		else {
			noResults = "0";
		}
		//returning the extracted number of results
		return noResults;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception {
		int previousSize = aResult.size();
		GetURLsFromPage(aPage, aResult, aSEName);
		
		mNextPageURL = GetNext(aPage, aSEName);
		// GetNext returns null here, so mNextPageURL becomes null after every parsed page.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, aResult.size() > previousSize);
	}

	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		//no next page url is extracted for this search engine
		return null;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		//the URL's are found using the regular expression for the search engine
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	/**
	 * The next URL and result size are ignored: the search ends only when aNewResults is false.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		
		return !aNewResults;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		if(aCountry == null) {
			if(mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else {
			ImageIcon icon = mImageObjects.get(aCountry);
			if(icon == null) {
				icon = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, icon);
			}
			return icon;
		}
	}	
	
	public String GetEncoding() {
		return "UTF-8";
	}	

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";				
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		// Throws NullPointerException when the name is null.
		if(aSubSearchEngineName.equals("Google")) {
			return null;
		}
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";		
	}

	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";		
	}

	private Pattern GetRegExPattern()  {
		if(mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	private Pattern GetNoResultsRegExPattern()  {
		if(mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
	}	
	
	private static final String kSEName = "Daum";
	/**
	 * Ends with a slash; GetQueryURL appends "wsa/search" without one.
	 */
	private static final String kSEURL = "http://web.search.daum.net/";

}
