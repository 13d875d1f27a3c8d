/*
 * Builds Rediff search URLs and scrapes each returned HTML page for result links, the total-result
 * text and the next-page link, using three regex patterns compiled on first use.
 * ExtractURLsFromPage fills the caller's list and stores the next-page link in the inherited
 * mNextPageURL. GetQueryURL returns that stored link for any page number other than 0, so a page
 * must be parsed before the following page's URL is asked for. The constructor registers one
 * sub-engine named "Rediff", and the property getters look it up by that name in mProperties.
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

public class Rediff extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	
	/*
	 *Search Engine specific data
	 *
	 */
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * GetName returns this value unchanged, including its leading space.
	 */
	private static final String kName = " Rediff";
	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/rediff.gif";
	
	/**
	 * Group 1 captures the href of an anchor that comes right after a closing style attribute and
	 * carries an onmousedown="return enc(this, handler; anchors without that handler are not
	 * collected.
	 */
	private static final String kRegEx = "style=\"[^\"]*?\"><a\\s+href=\"(.*?)\"\\s+onmousedown=\"return\\s+enc\\(this,\\s+";		
	/**
	 * Static, so all instances share one compiled pattern; GetRegExPattern builds it on first
	 * call.
	 */
	private static Pattern mRegEx = null;
	
	/**
	 * Under DOTALL the greedy "<html.*" runs to the end of the page and backs off, so the captured
	 * href is the last one followed by "<b>Next ".
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><b>Next ";
	private static Pattern mNextRegEx = null;
	
	/**
	 * Group 1 is the count text between "of about" and "for"; for "Results 1 - 10 of about 1,234
	 * for" it is "1,234", which GetSearchResults then converts.
	 */
	private static final String kNoResultsRegEx = "Results\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
	private static Pattern mNoResultsRegEx = null;
	
	/**constructor*/
	public Rediff(){
		super();
		
		// Registers language "en", country "in", both search-in flags false and category "gen"
		// under the key "Rediff".
		AddSubSearchEngine("Rediff", kImagePath, "en", "in", false, false, "gen");
	}
	/**ISearchEngine implementation*/
	public String GetDisplayName(String aSearchEngine) {
		return "Rediff";
	}

	public String GetCategory(String aSearchEngine) {
		// Reads back the properties stored by AddSubSearchEngine for the given sub-engine name;
		// the other getters below work the same way.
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
		// The list is built once from the keys of mImagePaths, and later calls return the same
		// cached list object.
		if(mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
	        Enumeration e = mImagePaths.keys();
	        while(e.hasMoreElements()){
	            mSubSearchEngineList.add(e.nextElement());
	        }
		}
	    
		return mSubSearchEngineList;
	}
	/**ISearchEngine2 implementation*/
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		// The base URL is always built for page 0, so it is the fresh search URL and never the
		// stored mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if(url == null){
			return null;
		}
		if(aPageNumber <= 1){
			return url;
		}
		String urlText = url.toString();
		// Page N starts at result (N-1)*10, so page 3 sends firstres=20. Pages 0 and 1 never reach
		// this line and use the base URL.
		urlText += "&firstres=" + String.valueOf((aPageNumber-1)*kDefaultResultsPerPage);
		return new URL(urlText);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		// Passes 10 results per page to the inherited helper.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException{
		// Encoded as UTF-8, matching GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		
		String url = "http://www.rediff.com";
        // Page 0 builds a fresh search URL; any other value returns mNextPageURL from the last
        // parsed page, and the number itself is not used.
        if(aPageNumber == 0){
        	url += "/dirsrch/default.asp?MT="+ query;
        } else {
        	url = mNextPageURL;
        }
        return new URL(url);
	}
	
	/**ISearchEngineResults implementation*/
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		
		String noResults = null;
		
		if (matcher.find()) {
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		} 
		// When no count text is found the result is the string "0".
		return "0";
	}
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLsFromPage(aPage, aResult, aSEName);
		// Links are collected first, then the next-page link is stored so that a later GetQueryURL
		// call with a nonzero page can use it.
		mNextPageURL = GetNext(aPage, aSEName);
		// Since this is always true, the last-page decision depends only on the result count and
		// the next-page URL.
		boolean newResults = true;
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, newResults);
	}
	/**ISearchEngineParser implementation*/	
	public String GetNext(String aPage, String aSearchEngineName)throws Exception{
		String nextUrl = LastPage(aPage, GetNextRegExPattern());
		// Each run of whitespace becomes one "%20", so "a  b" becomes "a%20b".
		nextUrl = nextUrl.replaceAll("\\s+", "%20");
		// The inherited helper receives the site root to combine with the extracted link.
		return GetNextWithPrefix("http://www.rediff.com", nextUrl);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception{
		return IsLastPage(aResultSize, aNextPageURL) || aNewResults == false;
	}
	/**ISearchEngine2 implementation*/
	public String GetName(){
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry){
		// A null country uses the single shared mImage; any other country gets its own cached icon
		// in mImageObjects, all loaded from kImagePath.
		if(aCountry == null){
			if(mImage == null){
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null){
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}
	
	public String GetEncoding() {
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
	
	/*
	 * return the parent of the sub search engine
	 */
	public String GetGroupParent(String aSubSearchEngineName){
		// Only the exact name "Google" yields null; every other name, including "Rediff", yields
		// "".
		if(aSubSearchEngineName.equals("Google")){
			return null; //the search engine belongs to the main google
		}
		
		return ""; //the search engine is by default on the top level
	}
	
	public String GetDescriptionURL(String aSearchEngineName){
		return "google.html";
	}
	
	public String GetImageURL(String aSearchEngineName){
		return "google.gif";
	}
	
	/*Private functions*/
	/*
	 * Returns the pattern for the given search engine
	 * for the URLs association
	 */
	private Pattern GetRegExPattern(){
		if(mRegEx == null){
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;		
	}
	
	private Pattern GetNextRegExPattern(){
		if(mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;		
	}
	
	private Pattern GetNoResultsRegExPattern(){
		if(mNoResultsRegEx == null){
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;		

	}
}
