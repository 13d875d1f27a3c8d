package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine adapter for Searchsight: builds query URLs, scrapes displayed result URLs, the hit
 * count and the next-page link from the returned HTML.
 */
public class Searchsight extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser {

	////////////////////// Constants ///////////////////////
	//
	// Kind of like a constant number of page
	// results, but still an approximation.
	private final static int kDefaultResultsPerPage = 10;

	/**
	 * The leading space is part of the returned name; keep it unless callers that compare or sort
	 * by name change too.
	 */
	private final static String kName = " Searchsight";

	private final static String kImagePath =
			"com/evdevel/awebrank/searchengine/searchsight.gif";
	
	/**
	 * Group 1 is the visible link text, not the href, so it may hold bold tags and line breaks
	 * that ReplaceSpacesAndTagsInUrls strips.
	 */
	private final static String kRegEx =
	
		"<span\\s+class=\"lurl\"><a\\s+title=\"Q[:]\\s+" +
		"(?:\\d+\\.0)*\"\\s+href=\"[^\"]*?\">(.*?)</a>\\s+</span>";
	
	private static Pattern mRegEx = null;
	
	/**
	 * Matches a "Next N &gt;" link; the greedy ".*" from "<html" selects the last such link on the
	 * page.
	 */
	private final static String kNextRegEx =
	
		"<html.*href=\"(.*?)\">Next\\s+-*\\d+\\s+&gt;</a>";
	
	private static Pattern mNextRegEx = null;
	
	/**
	 * Group 1 is the text between "Found" and "web site listings for", passed to GetSearchResults
	 * for the count.
	 */
	private final static String kNoResultsRegEx =
	
		"Found\\s+(.*?)\\s+web\\s+site\\s+listings\\s+for";
	
	private static Pattern mNoResultsRegEx = null;
	
	private final static String kSEName = "Searchsight";

	private final static String kSEURL = "http://searchsight.com/";

	////////////////// Ctor ///////////////////////////////
	//
	//
	public Searchsight() {
		super();
		// Registers one sub engine, with language "en" and country "us", in category "gen",
		// without country or language restricted search.
		AddSubSearchEngine("Searchsight",kImagePath,
				"en",
				"us",
				false,
				false,
				"gen"
		);
	}

	//////////////////////// Engine specific information implementation ////////
	//
	//
	public String GetDisplayName(String aSearchEngine) {
		return "Searchsight";
	}

	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop =
			mProperties.get(aSearchEngine);
			// Throws NullPointerException when aSearchEngine was never registered through
			// AddSubSearchEngine.
			return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop =
			mProperties.get(aSearchEngine);
			return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop =
			mProperties.get(aSearchEngine);
			return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop =
			mProperties.get(aSearchEngine);
			return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop =
			mProperties.get(aSearchEngine);
			return prop.isSearchInLanguage();
	}

	/**
	 * Built lazily once from the registered image paths; later registrations are not picked up
	 * after the first call.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return(mSubSearchEngineList);
	}

	/**
	 * Builds the URL of the given result page; the first page uses
	 * the plain query URL.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {
		// Always starts from the first-page URL, so mNextPageURL from an earlier scrape is not
		// used here.
		URL url = GetQueryURL(aQuery,0,aCountry);
		if (url == null)
			return null;
		if (aPageNumber <= 1)
			return url;
		String str = url.toString();
		// Unlike Searchnz, the page number is passed unchanged, so page 3 becomes "&p=3".
		str += "&p=" + aPageNumber;
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		// kDefaultResultsPerPage results per page
		return(GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage));
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(),
		GetEncoding());

		String url = kSEURL;
		// Any page other than 0 reuses the next link stored by the last ExtractURLsFromPage call,
		// so pages must be fetched in order.
		if (aPageNumber == 0) {
			// The base URL already ends with "/", so no slash is added here.
			url += "search.htm?search=" + query;
		} else {
			// extract next links from the last search
			url = mNextPageURL;
		}

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage,String aSEName)
	throws Exception {
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		if(matcher.find()) {
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	/**
	 * Obtains from a page in this engine's format a list of URLs and
	 * a URL to the next series of results
	 * @param aPage to extract the URLs from
	 * @param aResult to put the URLs into
	 * @return true if the last page of search results was found.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception {
		// get URLs from the current page
		GetURLsFromPage(aPage,aResult,aSEName);
		// get next page URL (if non-last page)
		mNextPageURL = GetNext(aPage,aSEName);
		// Always passes true for new results, so the end is decided only by the result count and
		// whether a next link exists.
		return IsLastPage(aResult.size(),mNextPageURL,aSEName,true);
	}

	/**
	 * Extracts the next page link, with whitespace encoded as %20.
	 */
	public String GetNext(String aPage, String aSearchEngineName)
	throws Exception {
		String next = GetNextWithPrefix(kSEURL,
								LastPage(aPage,GetNextRegExPattern()));
		if (next != null) {
			// Each whitespace run becomes one %20 so the link can be used to build a URL; for
			// example "a  b" becomes "a%20b".
			next = next.replaceAll("\\s+","%20");
		}
		return next;
	}
	
	
	/**
	 * Override this if the search engine has a different way of extracting
	 * URLs.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception {
		GetURLs(aResult,aPage,GetRegExPattern(),GetEncoding());
		// Cleanup runs after GetURLs, so the stored entries are the cleaned strings.
		ReplaceSpacesAndTagsInUrls(aResult);
	}

	private void ReplaceSpacesAndTagsInUrls(ArrayList aResult) {
		ArrayList results = new ArrayList();
		Iterator it = aResult.iterator();
		while (it.hasNext()) {
			String url = (String)it.next();
			// Whitespace is removed rather than encoded, since in a displayed URL it comes only
			// from wrapping.
			url = url.replaceAll("\\s+","");
			url = url.replaceAll("<b>","");
			url = url.replaceAll("</b>","");
			results.add(url);
		}
		// Clears the caller's list in place instead of replacing it, so the caller's reference
		// sees the cleaned entries in the same order.
		while (aResult.size() > 0) {
			aResult.remove(0);
		}
		aResult.addAll(results);
	}
	
	
	/**
	 * Make sure you're running a check that would be generic for all the
	 * engines. If needed, override it.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
	throws Exception {
		// no new results means the end
		return IsLastPage(aResultSize,aNextPageURL) || !aNewResults;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return(mImage);
		} else {
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry,image);
			}
			return(image);
		}
	}

	///////////////// From ISearchEngine2 /////////////////////
	//
	//
	public String GetEncoding() {
		// Both the query encoding and the URL extraction use windows-1252 instead of UTF-8.
		return("windows-1252");
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		} else {
			return "";
		}
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return("http://www.google.com/addurl/?continue=/addurl");
	}
	
	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}	
	
	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}

	// ///////////// auxiliary private methods ////////////////////
	//
	//
	private Pattern GetRegExPattern() {
		// Compiled once and shared by all instances in static fields; concurrent first calls may
		// compile twice, which gives equivalent patterns.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx,
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return(mRegEx);
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx,
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return(mNextRegEx);
	}
	
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return(mNoResultsRegEx);
	}
	
	
}
