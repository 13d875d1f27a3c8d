/*
 * Builds search URLs for Freenet's German search and scrapes result links, the next-page link and
 * the approximate hit count from the returned HTML. A caller gets the first URL from GetQueryURL
 * with page 0 and passes each downloaded page to ExtractURLsFromPage. That call stores the
 * next-page link in the inherited mNextPageURL, and GetQueryURL returns that link for any nonzero
 * page, so a page must be parsed before the next one is requested. The three regular expressions
 * are compiled on first use into static fields shared by all instances.
 */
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

public class Freenet extends SearchEngine implements ISearchEngine, ISearchEngine2, 
	ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	
	/**
	 * Results per page passed to the base approximation, so that a ranking position can be mapped
	 * to a page number.
	 */
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Freenet";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/freenet.gif";
	/**
	 * Group 1 is the href of each result link, which follows an HTML comment marker and any number
	 * of indented div wrappers.
	 */
	private static final String kRegEx = "<!--</td><td>-->(?:<div\\s+style=\"margin-left:\\s*\\d+px;\">)*<div><a href=\"(.*?)\"";
	private static Pattern mRegEx;
	/**
	 * With DOTALL the greedy "<html.*" prefix spans line breaks and binds the match to the last
	 * link on the page whose bold text is "Vorw&auml;rts"; group 1 is its href.
	 */
	private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"(?:\\s+class=\"f1l\")*><b>Vorw&auml;rts<";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is the total-hit text that follows the "von ungef&auml;hr" phrase in the
	 * result-range line.
	 */
	private static final String kNoResultsRegEx = ">Suchergebnisse\\s+\\d+-\\d+\\s+von\\s+ungef&auml;hr\\s+(.*?)</div>";
	private static Pattern mNoResultsRegEx;
	
	public Freenet() {
		// Registers the only sub-engine, under the key "Freenet"; the property getters and
		// GetImageName look up that key.
		AddSubSearchEngine("Freenet", kImagePath, "de", "de", false, false, "gen");
		
	}

	public String GetDisplayName(String aSearchEngine) {
		return "Freenet";
	}

	public String GetCategory(String aSearchEngine){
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
	
	/**
	 * Built once from the keys of mImagePaths and then cached, so sub-engines registered after the
	 * first call are not added.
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

	 public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException { 
		URL url = null;
		
		// Starts from the first-page URL so the search parameters stay the same, then appends the
		// page number as given; page 3 makes the URL end in "&page=3".
		url = GetQueryURL(aQuery, 0, aCountry);
		//url = <url>&page=1, <url>&page=2
		if(url == null)
			return null;
		
		String str = url.toString();
		str = new StringBuffer().append(str).append("&page=").append(aPageNumber).toString();
		url = new URL(str);
		return url;
	 }
	  
	  public int GetPageAproximationForPosition(int aPosition) {
		  return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	  }

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		URL url = null;
		
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String sEngineUrl = "http://suche.freenet.de/";
		
		// Page 0 builds a fresh query URL; any other value returns the link saved by the previous
		// ExtractURLsFromPage call, so aPageNumber only chooses between these two cases.
		if (aPageNumber == 0) {
			//http://suche.freenet.de/suche?query=pag&page=1&js=on&sp=de
			sEngineUrl += "suche?query=" + query + "&page=1&js=on&sp=de";
		}else{
			sEngineUrl = mNextPageURL;
		}
		
			url = new URL(sEngineUrl);
		return url;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next link is stored after the URLs are collected and before the last-page test,
		// which receives both the result count and that link.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {	
		return LastPage(aPage, GetNextRegExPattern());
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception  {
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName() {
		return kName;
	}
	
	/**
	 * A null country shares one cached icon; each other country key gets its own entry in
	 * mImageObjects, all loaded from the same image path.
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
		return "ISO-8859-1";
	}
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		
		String results = "";
		Pattern noResultsPattern = GetNoResultsRegExPattern();
		Matcher matcher = noResultsPattern.matcher(aPage);
		
		// When the hit-count line is missing, the text "0" is returned, so a page without that
		// line reads as zero hits.
		if(matcher.find()){
			results = matcher.group(1);
			results = GetSearchResults(results);
		}else{
			results = "0";
		}
		return results;
	}

}
