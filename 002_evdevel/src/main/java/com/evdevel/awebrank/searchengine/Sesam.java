/*
 * Builds search URLs for the Sesam.no and Sesam.se sub-engines, then scrapes the returned HTML for
 * result links, the total hit count and the link to the next page, using lazily compiled static
 * regex patterns. Only page 0 gets a freshly built query URL. Later pages reuse the link that
 * ExtractURLsFromPage stores in mNextPageURL, so pages must be parsed in order. The hit-count
 * pattern is looked up by country code in a static table that every constructor rebuilds. The "…1"
 * methods first resolve a combined name through the base class, then call the matching plain
 * method.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Sesam extends SearchEngine implements ISearchEngine, 
												   ISearchEngine2, 
												   ISearchEngineResults,
												   ISearchEnginePageN,
												   ISearchEngineParser,
												   ISubmitter,
												   ISearchEngine4
{
	private final static int kDefaultResultsPerPage = 10;
	
	private final static String kName = "Sesam Engines";
	
	/**
	 * Group 1 is the link target of an anchor that comes right after an opening <p> tag, which may
	 * carry class attributes. The optional prefixes consume a pos=N/ path segment and a redirect
	 * wrapper ending in ?u=, so the captured text starts after them.
	 */
	private final static String kRegEx = "<p(?:\\s+class=\"\\S+\")*>\\s+<a\\s+href=\"(?:\\S+pos=\\d+/)*(?:\\S*http(?:[:]//|%3a)\\S+[.](?:inktomi)[.]\\S+?(?:[?]u=))*(.*?)\"";
	private static Pattern mRegEx = null;
	
	/**
	 * Group 1 is the text between the counter element's closing "> and the following hit word;
	 * ExtractResultsFromPage hands it to GetSearchResults for normalising.
	 */
	private final static String kNoRegExPattern = "(?:mid_bar_num|mid_bar_q|midbarCurrentLen|midbarCurrent)\">\\s*(.*?)\\s+(?:treff|tr..ffar)";
	private static Pattern mNoRegExPattern = null;
	
	/**
	 * The greedy .* after <html backtracks to the last href that is directly followed by the
	 * next-page label, and an optional paging/ path prefix is kept out of group 1.
	 */
	private final static String kNextRegExPattern = "<html.*href=\"(?:\\S+=paging/)*(.*?)\">(?:<b>Neste|<strong>N\\S+sta)";
	private static Pattern mNextRegExPattern = null;
	
	/**
	 * Group 1 runs from the first search_result div to the closing html tag, so it holds
	 * everything after any markup that precedes that div.
	 */
	private final static String kIgnoreSponsoredRegExPattern = "<div\\s+class=\"search_result\">(.*?)</html>";
	private static Pattern mIgnoreSponsoredRegExPattern = null;
	
	/**
	 * This table is static but reassigned by every constructor. It maps a country code to its
	 * hit-count pattern and is read only through GetHashRegExResults.
	 */
	private static Hashtable mRegExResults = null;	
	
	public Sesam() {
		super();
				
		// This must run before any ExtractResultsFromPage call, because that method reads
		// mRegExResults and would otherwise meet a null table.
		InitHashRegEx();
		
		AddSubSearchEngine("Sesam.no", "com/evdevel/awebrank/searchengine/no.gif", "no", "no", true, false, "gen");
		AddSubSearchEngine("Sesam.se", "com/evdevel/awebrank/searchengine/se.gif", "sv", "se", true, false, "gen");		
	}
	
	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	
	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);		
	}
	
	/**
	 * When the name cannot be resolved, the raw string is used with option 0, which GetQueryURL
	 * treats like any value other than 2 (it adds &c=g).
	 */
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
	 * kName has no leading space, so the else branch keeps the text before the first space; "Sesam
	 * Engines" gives "Sesam".
	 */
	public String GetDisplayName1(String aSearchEngine) {
		String displayName = null;
		if (kName.startsWith(" "))
			displayName = kName.substring(1);
		else
			displayName = kName.substring(0, kName.indexOf(" "));
			
		// Names without a dot are returned unchanged. Dotted names such as "Sesam.no" are combined
		// with their first configured country.
		if (aSearchEngine.indexOf(".") != -1)
			displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
		else
			displayName = aSearchEngine;
			
		return displayName;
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
	 * The list is built once from the keys of mImagePaths and then cached. Its order follows
	 * Hashtable enumeration, not registration order.
	 */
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
	
	/**
	 * Example: "Sesam.se" gives country "se", which maps to the shared count pattern. A name
	 * without a dot, or a country missing from the table, falls back to the "us" entry.
	 */
	public Pattern GetHashRegExResults(String aSearchEngineName) {
		
		String country = null;
			
		if (aSearchEngineName.indexOf(".") != -1)
			country = GetCountry(aSearchEngineName)[0];
		else
			country = "us";
			
		Pattern result = (Pattern)mRegExResults.get(country);
		
		if (result == null)
			return (Pattern)mRegExResults.get("us");
		else	
			return result;
	}
	
	private void InitHashRegEx() {
		mRegExResults = new Hashtable();
		
		mRegExResults.put("no", GetNoRegExPattern());
		mRegExResults.put("se", GetNoRegExPattern());
	}
	
	
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	/**
	 * Starts from the first-page URL built with page 0, then appends paging parameters to its
	 * string form.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException 
	{
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null)
			return null;
		// A page number of 0 or less returns the first-page URL untouched.
		if (aPageNumber <= 0)
			return url;

		int from = 0, to = 0;
		String str = url.toString();		
		// &page= is appended for every engine, and the branches below add further engine-specific
		// offsets; for "AOL.fr", page 3 also gets &s=20.
		str += "&page=" + aPageNumber;
		if (aCountry.compareTo("AOL") == 0)
			str += "&page=" + aPageNumber;
		else if (aCountry.compareTo("AOL.co.uk") == 0) {
			// One-based result range of the page: page 3 gives first=21 and last=30.
			from = aPageNumber * kDefaultResultsPerPage - (kDefaultResultsPerPage - 1);
			to = aPageNumber * kDefaultResultsPerPage;
			str += "&first=" + from;
			str += "&last=" + to;
		}
		else if (aCountry.compareTo("AOL.de") == 0)
			str += "&cpi=" + aPageNumber;
		else if (aCountry.compareTo("AOL.fr") == 0)
			str += "&s=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
			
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
	 * Only page 0 is built here; c=d is used for option 2 and c=g otherwise. Any other page number
	 * returns mNextPageURL, which the previous ExtractURLsFromPage call stored.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException 
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = null;
		if (aPageNumber == 0) {			

			// Only the two registered Sesam names produce a host; the query is UTF-8 URL-encoded.
			if (aCountry.compareTo("Sesam.no") == 0)
				url = "http://sesam.no/search/?q=" + query;	
			else if (aCountry.compareTo("Sesam.se") == 0)
				url = "http://sesam.se/search/?q=" + query;

			if (aOption == 2)
				url += "&c=d";	
			else
				url += "&c=g";
		}
		else 
			url = mNextPageURL;			
		return new URL(url);
	}
	
	
	/**
	 * Returns the string "0" when the count pattern does not match. Otherwise it returns group 1
	 * after GetSearchResults has processed it.
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		Pattern pattern = GetHashRegExResults(aSEName);
		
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
	 * The URLs are collected first, and the next-page link is then stored for GetQueryURL. Passing
	 * true means the end is decided only by whether that link is empty.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception 
	{
		GetURLsFromPage(aPage, aResult, aSEName);				
		mNextPageURL = GetNext(aPage, aSEName);		
		return IsLastPage(aResult.size(), mNextPageURL,aSEName, true);
	}
	
	
	public String GetName() {
		return kName;
	}
	
	
	/**
	 * A null name gives the default no.gif icon, cached in mImage. Other names are loaded from
	 * their mImagePaths entry and cached per name in mImageObjects.
	 */
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null)
			{
				if (mImage == null)
				 mImage = super.GetImageIcon("com/evdevel/awebrank/searchengine/no.gif");
				return mImage;
			 }
			String path = mImagePaths.get(aCountry);
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = super.GetImageIcon(path);
				mImageObjects.put(aCountry, image);
			}
			return image;
	}
	
	
	public String GetEncoding()  {
		return "ISO-8859-1";
	}
	
	
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
	
	/**
	 * Takes the next-page link through the base LastPage helper and strips every whitespace
	 * character from it.
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception  
	{
		String next = super.LastPage(aPage, GetNextRegExPattern());
		if (next != null)
			next = next.replaceAll("\\s+", "");
		
		// Only the Sesam.se link is passed to GetNextWithPrefix with the sesam.se search base; the
		// Sesam.no link is returned exactly as extracted.
		if (aSearchEngineName.equals("Sesam.se"))
			return GetNextWithPrefix("http://www.sesam.se/search/", next);
		else //for Sesam.no		
			return next;
	}
	
	
	/**
	 * When a search_result block exists, links are taken only from the first block onward, and
	 * each further block match is appended to aResult. With no such block, the whole page is
	 * scanned.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception 
	{
		Matcher matcher = GetIgnoreSponsoredRegExPattern().matcher(aPage);
		if (matcher.find()) {
			String page = matcher.group(1);				
				
			//Get the search result page
			GetURLs(aResult, page, GetRegExPattern(), "UTF-8");
				

			while(matcher.find()) {
				//Add another search result page to aResult
				GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
			}	
		} 
		else {
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");				
		}
	}
	
    
	
	/**
	 * aResultSize is ignored. The page is last when aNewResults is false or the next link is null
	 * or blank.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception 
	{
		return !aNewResults || aNextPageURL == null || aNextPageURL.trim().length() == 0;		
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return null;
	}
	
	public String GetGroupParent(String aSubSearchEngineName) {
		return "Google";
	}
	
	public String GetDescriptionURL(String aSearchEngineName) {
		return "aol.html";
	}
	
	public String GetImageURL(String aSearchEngineName) {
		return "aol.gif";
	}
	
	/**
	 * The four pattern getters compile on first use into static fields shared by all instances.
	 * CASE_INSENSITIVE and DOTALL let matches ignore tag case and span line breaks.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	

	private Pattern GetNoRegExPattern() {
		if (mNoRegExPattern == null)
			mNoRegExPattern = Pattern.compile(kNoRegExPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoRegExPattern;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegExPattern == null)
			mNextRegExPattern = Pattern.compile(kNextRegExPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExPattern;
	}
	
	
	private Pattern GetIgnoreSponsoredRegExPattern() {
		if (mIgnoreSponsoredRegExPattern == null)
			mIgnoreSponsoredRegExPattern = Pattern.compile(kIgnoreSponsoredRegExPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mIgnoreSponsoredRegExPattern;
	}
}
