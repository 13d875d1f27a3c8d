/*
 * Builds query URLs for the Fresheye Japanese search and scrapes result links and the next-page
 * link from its pages, with the query encoded in EUC-JP. GetQueryURL with page 0 produces the
 * first request. ExtractURLsFromPage then parses a downloaded page and saves the next link in the
 * inherited mNextPageURL, which GetQueryURL returns for any nonzero page, so parsing has to come
 * before following. GetQueryURLForPageN instead builds a direct URL for page N from the first-page
 * URL. Patterns are compiled on first use into static fields shared across instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Fresheye extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser {

	/**
	 * Used by GetPageAproximationForPosition to turn a ranking position into an estimated page.
	 */
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Fresheye";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/fresheye.gif";
	/**
	 * Group 1 is the result target. An optional redirect prefix on a fresheye or yahoo host,
	 * written plainly or percent-encoded, is skipped up to its "go=" or "u%3d" parameter. The
	 * capture then stops at the closing quote or at an encoded "&y".
	 */
	private static final String kRegEx = "<li>\\s*<p(?:\\s+class=\"title\")*>\\s*<a\\s+href=\"(?:http(?:://|%3a%2f%2f)\\S+(?:[.]|%2e)(?:fresheye|yahoo)(?:[.]|%2e)\\S+?(?:go=|u%3d))*(.*?)(?:\"|%26y)"; 
	private static Pattern mRegEx;
	/**
	 * Matches a "1 - 10&nbsp;&nbsp;" range followed by a link. The quotes around the href are
	 * optional, so unquoted attributes also match.
	 */
	private static final String kNextRegEx = "\\d+\\s*-\\s*\\d+&nbsp;&nbsp;\\s*<a\\s+href=\"*(.*?)\"*>";
	private static Pattern mNextRegEx;
		
	public Fresheye() {
		// Registers the only sub-engine, keyed "Fresheye", with language "ja" and country "jp";
		// the property getters look up this key.
		AddSubSearchEngine("Fresheye", kImagePath, "ja", "jp", false, false, "gen");
	}
	
	
	
	
	public String GetDisplayName(String aSearchEngine){
		return "Fresheye";
	}

	public String GetCategory(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	/**
	 * Filled once from the keys of mImagePaths and cached for later calls.
	 */
	public ArrayList GetSubSearchEngineList(){
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements();) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.searchengine.Query, int)
	 */
	  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException { 
		URL url = null;
		
		url = GetQueryURL(aQuery, 0, aCountry);
		
		if(url == null)
			return null;
		
		String str = url.toString();
		// The pg parameter is the page number minus one: page 1 becomes "&pg=0" and page 4 becomes
		// "&pg=3".
		str = new StringBuffer().append(str).append("&pg=").append(aPageNumber - 1).toString();
		url = new URL(str);
		return url;
	 }

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int)
	 */
	  public int GetPageAproximationForPosition(int aPosition) {
		  return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	  }

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		URL url = null;
		
		// The EUC-JP encoding here matches the encoding used when result URLs are extracted and
		// the one GetEncoding reports.
		String query = URLEncoder.encode(aQuery.GetName(), "EUC-JP");
		String sEngineUrl = "http://search.fresheye.com";
			
		if (aPageNumber == 0) {
			//http://search.fresheye.com/?ord=s&rt=&kw=marketing
			sEngineUrl += "/?ord=s&rt=&kw=" + query;
					
					
		}else{
			sEngineUrl = mNextPageURL;
		}
		
		url = new URL(sEngineUrl);
		
		return url;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception  {
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next link is saved before the last-page check, so that check and a later
		// nonzero-page GetQueryURL call see the same value.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {	
		return LastPage(aPage, GetNextRegExPattern());
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLs(aResult, aPage, GetRegExPattern(), "EUC-JP");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName() {
		return kName;
	}
	
	/**
	 * A null country uses one shared icon; other keys are cached per country in mImageObjects, all
	 * from the same path.
	 */
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {	
			if (mImage == null) mImage = GetImageIcon(kImagePath);
			return mImage;
		} else {
			ImageIcon tmpImage = mImageObjects.get(aCountry);
			if (tmpImage == null) {	
				tmpImage = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, tmpImage);
			}
			return tmpImage;
		}  
	}

	public String GetEncoding() {
		return "EUC-JP";
	}
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	/**
	 * DOTALL lets the range-and-link pattern match across line breaks in the page.
	 */
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}

}
