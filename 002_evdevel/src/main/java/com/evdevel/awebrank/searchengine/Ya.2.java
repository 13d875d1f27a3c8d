/*
 * Adapts one Spanish-language web search site to the shared SearchEngine framework. It builds
 * query URLs, then scrapes result links, the result count and the next-page link out of the
 * returned HTML using three regular expressions that are compiled lazily. The methods ending in
 * "1" map a country key to a sub-engine name and option, then delegate to the main methods. Any
 * page after the first is fetched from mNextPageURL, which ExtractURLsFromPage sets from the
 * previous page, so that method must run on page N before GetQueryURL is asked for page N+1.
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

public class Ya extends SearchEngine 
						implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4{

	/**
	 * Page size used both for the &start offset in GetQueryURLForPageN and for
	 * GetPageAproximationForPosition.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Ya Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/ya.gif";
	/**
	 * Group 1 captures the href of each result anchor that follows the result-start marker
	 * comment.
	 */
	private static final String kRegEx = "<!-- LatinVar\\:result\\:Start -->\\s+<p><a\\s+class=\"lgros\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
	private static Pattern mRegEx;
	/**
	 * Group 1 captures the href of the anchor whose class is "siguiente", which is the next-page
	 * link.
	 */
	private static final String kNextRegEx = "<html.*?href=\"([^<]*?)\"\\s+class=\"siguiente\">siguiente";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 captures the count text between the "Sitios Web Encontrados:" label and the word
	 * "sitios".
	 */
	private static final String kNoResultsRegEx = "Sitios\\s+Web\\s+Encontrados\\:</strong>\\s+<span\\s+class=\"gris2\"><strong>(.*?)\\s+sitios";
	private static Pattern mNoResultsRegEx;
	private static final String kSEName = "Ya";
	private static final String kSEURL = "http://busca.ya.com/search";
	
	public Ya() {
		// Registers the one sub-engine this constructor adds, under kSEName, with the shared image
		// path.
		AddSubSearchEngine(kSEName, kImagePath, "es", "es", true, true, "gen");
	}
	
	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber,
			String aCountry) throws MalformedURLException,
			UnsupportedEncodingException {
		SearchEngine.SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		// When no mapping exists, the country string itself is used as the engine name and option
		// 0 is used, which selects the rbpref=all query in GetQueryURL.
		return GetQueryURL(aQuery, aPageNumber, (seNameOption == null) ? aCountry : seNameOption.mSEName, (seNameOption == null) ? 0 : seNameOption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber,
			String aCountry) throws MalformedURLException,
			UnsupportedEncodingException {
		SearchEngine.SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, (seNameOption == null) ? aCountry : seNameOption.mSEName, (seNameOption == null) ? 0 : seNameOption.mOption);
	}

	public String GetNext1(String aPage, String aCountry)
			throws Exception {
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName)
			throws Exception {
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	public String GetDisplayName(String aSearchEngine) {
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0] , GetCountry(aSearchEngine)[0]);
	}
	
	public String GetDisplayName1(String aSearchEngine) {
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

	/**
	 * The list is built once from the keys of mImagePaths and then reused, so keys added to
	 * mImagePaths afterwards do not appear in it.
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
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException,
		UnsupportedEncodingException {
		// Passing page 0 forces a freshly built query string instead of mNextPageURL; the start
		// offset is then appended to it. For example, page 3 gives &start=20, and pages 0 and 1
		// return the base URL unchanged.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if( url == null )
			return null;
		if( aPageNumber <= 1 )
			return url;
		String urlString = url.toString();
		urlString += "&start=" + ((aPageNumber-1) * kDefaultResultsPerPage);
		return new URL(urlString);
	}
	
	public int GetPageAproximationForPosition( int aPosition ){
		return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage );
	}
	
	public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry ) throws
		MalformedURLException, UnsupportedEncodingException {
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry, int aOption ) throws
			MalformedURLException, UnsupportedEncodingException{
		// The query name is URL-encoded as UTF-8 before it is concatenated into the query string.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		
		// Option 2 sends rbpref=sp, option 1 sends rbpref=pref, and any other value sends
		// rbpref=all; the three strings also differ in their image2 coordinates.
		if( aPageNumber == 0 ){
			if (aOption  == 2 )
				url += "?buscar="+query+"&first=&image2.x=9&image2.y=24&rbpref=sp&destino=web&filtrofamiliar=&xargs=&estat=";
			else if( aOption  == 1 )
				url += "?buscar="+query+"&first=&image2.x=36&image2.y=12&rbpref=pref&destino=web&filtrofamiliar=&xargs=&estat=";
			else
				url += "?buscar="+query+"&first=&image2.x=34&image2.y=18&rbpref=all&destino=web&filtrofamiliar=&xargs=&estat=";
		}else{
			// later pages follow the link parsed from the previous page
			url = mNextPageURL;
		}
		
		// For a page number other than 0 this depends on mNextPageURL having been set; per the
		// java.net.URL contract, a null spec raises MalformedURLException.
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// Only the first match is used, and its captured text is passed through GetSearchResults.
		// When the label is absent, the method reports "0".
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
		// URLs are appended to aResult before the next link is stored, so IsLastPage receives the
		// size of the whole list, including any entries the caller had already added.
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception{
		// The raw next-page link has its spaces replaced with %20 and is then joined with kSEURL
		// by GetNextWithPrefix.
		String next = LastPage(aPage, GetNextRegExPattern());
		next = next.replaceAll(" ", "%20");
		return GetNextWithPrefix(kSEURL, next);
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		// Each match of kRegEx contributes one URL, and UTF-8 is passed as the page encoding.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception {
		// Always true when aNewResults is false.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry) {
		// A null country uses the single cached mImage; otherwise one icon is cached per country
		// in mImageObjects, each loaded from the same kImagePath.
		if (aCountry == null){
			if( mImage == null )
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if( image == null ){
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

	/**
	 * The compiled pattern is held in a static field, so it is shared by all instances. DOTALL
	 * lets .*? span the line breaks in the HTML.
	 */
	private Pattern GetRegExPattern(){
		if( mRegEx == null )
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	/**
	 * With DOTALL, the leading html.*? can scan across the whole page up to the "siguiente"
	 * anchor.
	 */
	private Pattern GetNextRegExPattern(){
		if( mNextRegEx == null )
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	/**
	 * The same lazy, static compilation is used here as for the other two patterns.
	 */
	private Pattern GetNoResultsRegExPattern(){
		if( mNoResultsRegEx == null )
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
}
