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
 * Search engine adapter for Searchnz: builds query URLs, scrapes result links, the total hit count
 * and the next-page link from the returned HTML using regular expressions.
 */
public class Searchnz extends SearchEngine implements ISearchEngine,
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
	private final static String kName = " Searchnz";

	private final static String kImagePath =
			"com/evdevel/awebrank/searchengine/searchnz.gif";
	
	/**
	 * Group 1 is the result URL. The optional prefix skips a webads redirect wrapper ending in
	 * "asp?", and the trailing "&..." group drops redirect parameters, so a link without a
	 * following "&" is not matched.
	 */
	private final static String kRegEx = "<td\\s+class=small\\s+" +
	"width=100%><font\\s+face=\"arial,helvetica\"\\s+size=-1>" +
	"<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:webads)[.]\\S+?(?:asp[?]))*" +
	"(.*?)(?:&\\S+)\"><b>";

	private static Pattern mRegEx = null;

	/**
	 * Because of DOTALL, the greedy ".*" runs to the last href before "&gt;", so the last such
	 * link on the page is taken as the next page.
	 */
	private final static String kNextRegEx = "html.*href=\"(.*?)\">.&gt;";

	private static Pattern mNextRegEx = null;
	
	/**
	 * Group 1 is the total after "of", as in "Sites 1-10 of 1,234"; GetSearchResults turns it into
	 * the returned count.
	 */
	private final static String kNoResultsRegEx = "Sites\\s+<b>\\d+-" +
	"\\d+</b>\\s+of\\s+<b>(.*?)</b>";
	
	private static Pattern mNoResultsRegEx = null;
	
	private final static String kSEURL = "http://www.searchnz.co.nz";

	///////////////// Ctor ///////////////////////////
	//
	//
	public Searchnz() {
		super();
		// Registers one sub engine, with language "en" and country "nz", in category "gen",
		// without country or language restricted search.
		AddSubSearchEngine("Searchnz",kImagePath,
				"en",
				"nz",
				false,
				false,
				"gen"
		);
	}

	///////////////// Interface implementation ///////////////////
	//
	//
	public String GetDisplayName(String aSearchEngine) {
		return "Searchnz";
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
		// Pages 0 and 1 both mean the first page.
		if (aPageNumber <= 1)
			return url;
		String str = url.toString();
		// page number begins from 0
		str += "&np=" + (aPageNumber - 1);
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
		// so pages must be fetched in order; if no next link was found, new URL(null) throws.
		if (aPageNumber == 0) {
			url += "/search.aspx?q=" + query + "&search.x=0&search.y=0";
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
		// A page without the count phrase is reported as zero results.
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
	 * Override this if the search engine has a different way of extracting
	 * URLs.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception {
		GetURLs(aResult,aPage,GetRegExPattern(),GetEncoding());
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

	/**
	 * A null country shares one cached icon; every other country caches its own copy of the same
	 * image.
	 */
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
		return("UTF-8");
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		// Only the name "Google" has no group parent (null); every other name gets an empty
		// string.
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
		return "searchnz.html";
	}	
	
	public String GetImageURL(String aSearchEngineName) {
		return "searchnz.gif";
	}

	// ///////// auxiliary private methods //////////////////////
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
	
	public String GetName() {
		return kName;
	}
	
	public String GetNext(String aPage, String aSearchEngineName)
	throws Exception {
		// A relative next link is prefixed with the site root.
		return GetNextWithPrefix(kSEURL,
							LastPage(aPage,GetNextRegExPattern()));
	}
	
}
