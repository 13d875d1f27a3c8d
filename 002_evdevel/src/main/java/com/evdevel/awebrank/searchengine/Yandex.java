/*
 * Yandex builds search URLs for two sub-engines, yandex.ru and yandex.ua. It extracts result
 * links, the next-page link and the result count from the HTML with regular expressions, and
 * supplies ISubmitter details. Paging keeps state: ExtractURLsFromPage stores the parsed next-page
 * link in the inherited mNextPageURL, and GetQueryURL returns that field for any nonzero page, so
 * each page must be parsed before the next one is requested. GetQueryURLForPageN instead appends a
 * p parameter to the first-page URL. Patterns are compiled on first use into static fields that
 * all instances share.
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

public class Yandex extends SearchEngine 
										implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
													ISearchEngineParser, ISubmitter{

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Yandex";
	/**
	 * This key of the second sub-engine is compared in GetDisplayName, GetQueryURL and GetImage to
	 * choose the Ukraine name, the host and the icon.
	 */
	private static final String kYandexUA = "Yandex.ua";
	private static final String kSEURLYA = "http://www.yandex.ua";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/yandex.gif";
	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	private static Pattern mNoResultsRegEx;

	public Yandex() {
		AddSubSearchEngine(kName, kImagePath, "ru", "ru", false, false, "gen");
		AddSubSearchEngine(kYandexUA, "com/evdevel/awebrank/searchengine/ua.gif", "ru", "ua", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine) {
		if( aSearchEngine.equals(kYandexUA) )
			return "Yandex Ukraine";
		return kName;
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
		// The method starts from the page-0 URL and adds a 0-based p parameter: page 1 or less
		// returns that URL unchanged, and page 3 gives &p=2. It never reads mNextPageURL.
		URL url = GetQueryURL( aQuery, 0, aCountry );
		if( url == null )
			return null;
		if( aPageNumber <= 1 )
			return url;
		String urlString = url.toString();
		urlString += "&p="+(aPageNumber - 1);
		return new URL(urlString);
	}
	
	public int GetPageAproximationForPosition( int aPosition ){
		return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage );
	}
	
	public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry ) throws
		MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = null;
		// Any key other than Yandex.ua, the Yandex key included, uses the yandex.ru host.
		if( aCountry.equals(kYandexUA) )
			url = kSEURLYA;
		else
			url = "http://www.yandex.ru";
		
		// Any nonzero page number, whatever its value, returns mNextPageURL; if that field is
		// null, building the URL throws MalformedURLException.
		if( aPageNumber == 0 ){
			if( aCountry.equals(kYandexUA) )
				url += "/yandsearch?text="+query+"&lr=187";
			else
				url += "/yandsearch?stype=www&nl=0&text="+query;
		}else{
			// later pages follow the link parsed from the previous page
			url = mNextPageURL;
		}
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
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
		// The field is overwritten on every call, so only the most recently parsed page decides
		// where the next nonzero page request goes.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception{
		// The yandex.ru host is passed as the prefix for both sub-engines, together with the
		// result of LastPage for the next_page pattern.
		return GetNextWithPrefix("http://www.yandex.ru", LastPage(aPage, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception {
		// Only the result count and the next URL reach the two-argument base check; the engine
		// name and aNewResults are ignored.
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null){
			if( mImage == null )
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if( image == null ){
			if( aCountry.equals(kYandexUA) )
				image = GetImageIcon("com/evdevel/awebrank/searchengine/ua.gif");
			else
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
	 * The ISubmitter members below return fixed values: a submission page, no group parent, a
	 * local description file name and no image URL.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://webmaster.yandex.ru/";
	}
	
	public String GetGroupParent(String aSubSearchEngineName) {
		return null;
	}
	
	public String GetDescriptionURL(String aSearchEngineName) {
		return "yandex.html";
	}
	
	public String GetImageURL(String aSearchEngineName) {
		return null;
	}

	private Pattern GetRegExPattern(){
		if( mRegEx == null )
			mRegEx = Pattern.compile("<div\\s+class=\"title\">.*?href=\"(.*?)\"\\s+target=\"_blank\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern(){
		if( mNextRegEx == null )
			mNextRegEx = Pattern.compile("<a\\s+id=\"next_page\"\\s+href=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern(){
		if( mNoResultsRegEx == null )
			mNoResultsRegEx = Pattern.compile("<div\\s+class=\"refblock\"\\s*>.*?<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
}
