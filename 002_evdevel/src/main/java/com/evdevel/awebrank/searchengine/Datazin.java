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
 * Search engine for Datazin: builds query URLs, pulls result links and the next page link out of
 * returned HTML, and reports the result count. Page 0 is built from the query, later pages reuse
 * the next page URL stored by the last parsed page.
 */
public class Datazin extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * Captures the value of the q parameter; the lazy group stops at the first '&', so q must not
	 * be the last parameter or nothing matches.
	 */
	private static final String kRegExKWEncoded = "\\S+q=(.*?)&\\S+";
	private static Pattern mRegExKWEncoded = null;
	/**
	 * The leading space is part of the name returned by GetName.
	 */
	private static final String kName = " Datazin";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
	
	//Regular Expression which matches for every position for every searched key word 
	private static final String kRegEx = "<div\\s+class=title><a\\s+rel='nofollow'\\s+href=\"(.*?)\">";
	/**
	 * Patterns are compiled lazily and kept in static fields, so all instances share them; two
	 * threads may both compile on first use, which only costs a duplicate compile.
	 */
	private static Pattern mRegEx = null;
	
	//Regular Expression which matches for the next pages url 
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null;
	
	//Regular Expression which gives the number of matches found for the search
	private static final String kNoResultsRegEx = "Displaying\\s+\\d+\\s+\\-\\s+\\d+\\s+out\\s+of\\s+(.*?)\\s+results";

	private static Pattern mNoResultsRegEx = null;
	
	public Datazin() {
		super();
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return kSEName;
	}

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

	public ArrayList GetSubSearchEngineList() {
		if(mSubSearchEngineList == null) {
			//the sub search engine names are cached in an ArrayList
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/**
	 * The first page URL is built with page 0 whatever the caller passes. Page 2 adds "&page=2"
	 * and page 5 adds "&page=5", so the appended value is aPageNumber itself.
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
		
		String str = url.toString();
		// The first page URL already holds "?q=", so the parameter is appended with '&'.
		str = str + "&page=" + aPageNumber;
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * Any page number other than 0 returns mNextPageURL, which is only set by ExtractURLsFromPage.
	 * Calling it before a page was parsed gives new URL(null), which throws MalformedURLException.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
			throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		//the query must not have space characters
		query = query.replaceAll("\\s+", "%20");
		
		String url = kSEURL;

		if(aPageNumber == 0) {
			url += "search.php?q=" + query;	
		}
		else {
			url = mNextPageURL;
		}
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		//getting results from no results regex
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		//in this string we'll keep the matched result
		String noResults = null;
		// With no match the count is reported as "0" rather than null.
		if(matcher.find()) {
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
		}
		else {
			//no results found
			noResults = "0";
		}
		return noResults;
	}

	/**
	 * Parses the page and stores the next page URL for the following GetQueryURL call, so pages
	 * must be parsed in order. The last-page check passes true, so only the inherited size and
	 * next-URL test decides.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception {
		//getting results from the page
		GetURLsFromPage(aPage, aResult, aSEName);
		
		//now we will get next page url 
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	private Pattern GetRegExPatternKWEncoded() {
		if(mRegExKWEncoded == null) {
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExKWEncoded;
	}

	/**
	 * Takes the next link from LastPage, re-encodes the q value in ISO-8859-1 when
	 * ContainsASCIICharacters reports false, and prefixes the site URL.
	 */
	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		String next = LastPage(aPage, GetNextRegExPattern());
		
		Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
		String KWEncoded = null;
		//getting the key word
		if(matcher.find()) {
			String keyword = matcher.group(1);
			if(!ContainsASCIICharacters(keyword)) {
				KWEncoded = URLEncoder.encode(keyword, "ISO-8859-1");
			}
		}
		// Whitespace in the link is replaced with %20 because a raw space is not allowed in a URL.
		if(KWEncoded == null) {
			//the key word does not need encoding
			next = next.replaceAll("\\s+", "%20");
			return GetNextWithPrefix(kSEURL, next);
		}
		//it's a special format for this variable q
		next = next.replaceAll("q=(.*?)&", "q=" + KWEncoded + "&");
		next = GetNextWithPrefix(kSEURL, next);
		return next;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		
		// aNewResults set to false always ends the search, whatever the inherited check returns.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName() {
		return kName;
	}

	/**
	 * A null country uses one shared icon; each other country gets its own icon cached in
	 * mImageObjects, all loaded from the same image file.
	 */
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
		return "ISO-8859-1";
	}	

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
	/**
	 * Method for getting a submission URL for a sub search engine
	 *  
	 * @param aSubSearchEngineName
	 * @return A submission URL used by
	 * aSearchEngineName.
	 * In some case the submission URL is for more sub search engines,
	 * for example for all Google sub-search engines.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";				
	}
	/**
	 * Method for getting the sub-search engine group
	 * 
	 * @param aSubSearchEngineName
	 * @return Parent, or null if current is a group.
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		// Throws NullPointerException when the name is null.
		if(aSubSearchEngineName.equals("Google")) {
			return null;
		}
		return "";
	}
	/**
	 * Method for getting the description page name
	 * for each search Engine
	 * 
	 * @return google.html
	 */
	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";		
	}
	/**
	 * Method for getting the logo name.
	 * 
	 * @return google.gif for every search engine.
	 */
	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";		
	}

	private Pattern GetRegExPattern()  {
		if(mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()  {
		if(mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()  {
		if(mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
	}	
	
	/**
	 * Ends without a slash; GetQueryURL appends "search.php" directly after it.
	 */
	private static final String kSEName = "Datazin";
	private static final String kSEURL = "http://www.datazin.com/";
}
