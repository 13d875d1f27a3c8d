/*
 * Builds query URLs for the single Seznam sub-engine, then parses the returned HTML with three
 * per-instance regex patterns: one for result links, one for the next-page link and one for the
 * total hit count. Page 0 is built from scratch. A later page either reuses mNextPageURL, which
 * ExtractURLsFromPage stores after parsing a page, or has its from= offset rewritten from the
 * first-page URL. The "…1" methods resolve a combined name through the base class before
 * delegating.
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

public class Seznam extends SearchEngine implements ISearchEngine, 
													ISearchEngine2, 
													ISearchEngineResults,
													ISearchEnginePageN,
													ISearchEngineParser,
													ISearchEngine4
{
	private final static int kDefaultResultsPerPage = 10;
	
	private final static String kName = "Seznam Engines";
	
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/sk.gif";
	
	/**
	 * Group 1 is the href of the anchor inside the h3 of a dtl div, stopping before its title
	 * attribute.
	 */
	private final static String kRegEx = "<div\\s+class=\"dtl\">\\s+<h3>\\s+<a\\s+href=\"(.*?)\"\\s+title=";
	private Pattern mRegEx;
	
	/**
	 * Group 1 is the href of the anchor inside the next span; it cannot contain '>'.
	 */
	private final static String kNextRegEx = "<span\\s+class=\"next\">\\s*<a\\s+href=\"([^>]*?)\">";
	private Pattern mNextRegEx;

	/**
	 * Matches the range text "<strong>a</strong> - <strong>b</strong> z <strong>N</strong>"; group
	 * 1 is the total N.
	 */
	private final static String kNoResultsRegEx = "<strong>\\d+</strong>\\s+-\\s+<strong>\\d+</strong>\\s+z\\s+<strong>(.*?)</strong>";
	private Pattern mNoResultsRegEx;

	/**
	 * kSEURL is the base for first-page queries and the prefix for next-page links. kSEURLCountry
	 * replaces it only when option 2 is selected.
	 */
	private final static String kSEURL = "http://search1.seznam.cz";
	private final static String kSEURLCountry = "http://search.seznam.cz";
	
	public Seznam() {
		super();
		AddSubSearchEngine("Seznam", kImagePath, "cs", "cz", true, false, "gen"); 
	
	}
	
	
	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);		
	}
	
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		SearchEngine.SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, (senameoption == null? aCountry: senameoption.mSEName), (senameoption == null? 0: senameoption.mOption));
	}
	
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		SearchEngine.SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, (senameoption == null? aCountry: senameoption.mSEName), (senameoption == null? 0: senameoption.mOption));
	}
	
	public String GetNext1(String aPage, String aCountry) throws Exception {
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}
	
	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception {
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}
	
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}
	
	
	public String GetDisplayName(String aSearchEngine) {
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}
	
	/**
	 * Returns "Seznam" whatever name is passed in.
	 */
	public String GetDisplayName1(String aSearchEngine) {
			return "Seznam";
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
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException 
	{
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null)
			return null;

		// Pages 0 and 1 both return the first-page URL. If "&from=1&" does not appear in the URL,
		// the replace below leaves it unchanged.
		if (aPageNumber <= 1)
			return url;
		String str = url.toString();
		// Replaces the from=1 set in GetQueryURL with the one-based index of the page's first
		// result. Page 3 gives "&from=21".
		str = str.replace("&from=1&", "&from=" + ((aPageNumber - 1) * 10 + 1) + "&");
		return new URL(str);
	}
	
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	
	/**
	 * For page 0 the encoded query is written into both q and w, with from=1 and count=10; option
	 * 2 switches the host to kSEURLCountry. Other pages return the stored mNextPageURL.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException 
	{	
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = null;
		if (aPageNumber == 0) {
			url = Seznam.kSEURL;
			url += "/google?q=" + query + "&from=1&count=" + kDefaultResultsPerPage;
			
			if (aOption == 2)
				url = Seznam.kSEURLCountry;
			url += "/?q=" + query + "&w=" + query + "&from=1&count=" + kDefaultResultsPerPage;
		}
		else 
			url = mNextPageURL;			
		
		return new URL(url);
	}
	
	
	
	
	
	/**
	 * Returns the string "0" when the range text is absent. Otherwise it returns the captured
	 * total after GetSearchResults has processed it.
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		Pattern pattern = GetNoResultsRegExPattern();		
		Matcher matcher = pattern.matcher(aPage);
			
		if (matcher.find()) {
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;	
		}
		return "0";	
	}
	
	/**
	 * The URLs are collected, then the next-page link is stored for the following GetQueryURL
	 * call. The false flag has no effect, because IsLastPage ignores it.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL,aSEName, false);
	}
	
	
	public String GetName() {
		return kName;
	}
	
	
	/**
	 * Every name shares the same kImagePath icon, cached once in mImage for null and once per name
	 * in mImageObjects.
	 */
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			if (mImage == null) 
				 mImage = super.GetImageIcon(kImagePath);
			return mImage;
		 }
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = super.GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
	}

	public String GetEncoding()  {
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
	
	/**
	 * Takes the next-page link through LastPage and prefixes it with kSEURL by way of
	 * GetNextWithPrefix.
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception 
	{	
		return super.GetNextWithPrefix( Seznam.kSEURL, super.LastPage(aPage, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
	}
	
    
	/**
	 * Delegates to the base two-argument check; aSEName and aNewResults are ignored.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		return super.IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetGroupParent(String aSubSearchEngineName) {
		return null;
	}
	
	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}
	
	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}
	
	/**
	 * Unlike the static patterns in Sesam, these are compiled lazily per instance, with
	 * CASE_INSENSITIVE and DOTALL.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
