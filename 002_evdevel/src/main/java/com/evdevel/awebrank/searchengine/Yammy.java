/*
 * Yammy builds search URLs for yammy.ee and scrapes result links and the result count from its
 * HTML pages with regular expressions. The constructor registers one sub-engine, whose inherited
 * properties answer the category, language and country lookups. Paging uses a 1-based n parameter.
 * GetNext returns null and IsLastPage is called with false, so ExtractURLsFromPage reports every
 * page as the last and no next-page link is kept. Patterns are compiled on first use into static
 * fields that all instances share.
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

public class Yammy extends SearchEngine 
							implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults{

	private static final int kDefaultResultsPerPage = 10;
	/**
	 * The leading space is part of what GetName returns, while GetDisplayName returns "Yammy"
	 * without it.
	 */
	private static final String kName = " Yammy";
	/**
	 * Group 1 is the link target: the non-capturing group strips any number of yammy.ee redirect
	 * prefixes (none, one or several), and the lazy capture followed by \s*" leaves trailing
	 * whitespace out of the URL.
	 */
	private static final String kRegEx = "<li value=\\d+>\\s*<font size=\"2\">\\s*<font size=\"3\">\\s*<a href=\"(?:http://yammy.ee/redirect/\\d+/)*(.*?)\\s*\"";
	private static Pattern mRegEx;
	/**
	 * Group 1 is the text between <font size=2> and the word starting "lehek", with the whitespace
	 * around it trimmed; ExtractResultsFromPage passes it to GetSearchResults.
	 */
	private static final String kNoResultsRegEx = "<font size=2>\\s*(.*?)\\s*lehek";
	private static Pattern mNoResultsRegEx;
	private static final String kSEURL = "http://www.yammy.ee";

	public Yammy() {
		AddSubSearchEngine("Yammy", "com/evdevel/awebrank/searchengine/ee.gif", "et", "ee", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine) {
		return "Yammy";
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

	/**
	 * The list is built once from the keys of mImagePaths and then cached, so sub-engines added
	 * after the first call are not listed.
	 */
	public ArrayList GetSubSearchEngineList() {
		if( mSubSearchEngineList == null ){
			mSubSearchEngineList = new ArrayList();
			Enumeration names = mImagePaths.keys();
			while( names.hasMoreElements() ){
				mSubSearchEngineList.add(names.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws
												MalformedURLException, UnsupportedEncodingException {
		// Page 0 and page 1 both map to the first page, and the 1-based number becomes
		// GetQueryURL's 0-based one: page 3 gives GetQueryURL(2), which gives &n=3.
		if( aPageNumber == 0 )
			aPageNumber = 1;
		return GetQueryURL( aQuery, aPageNumber-1, aCountry );
	}
	
	public int GetPageAproximationForPosition( int aPosition ){
		return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage );
	}
	
	public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry ) throws
											MalformedURLException, UnsupportedEncodingException{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		
		// n is 1-based, so 0-based page 0 gives &n=1; URLEncoder turns spaces in the query into
		// '+'.
		url += "/?q="+query+"&n="+(aPageNumber+1);
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// Only the first match is used, and a page without one yields "0".
		if( matcher.find() ){
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}else{
			return "0";
		}
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLsFromPage(aPage, aResult, aSEName);
		// GetNext returns null, and IsLastPage with false returns true, so this method returns
		// true for every page.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception{
		return null;
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception {
		return !aNewResults;
	}
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null){
			if( mImage == null )
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/ee.gif");
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if( image == null ){
			image = GetImageIcon("com/evdevel/awebrank/searchengine/ee.gif");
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

	private Pattern GetRegExPattern(){
		if( mRegEx == null )
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern(){
		if( mNoResultsRegEx == null )
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
}
