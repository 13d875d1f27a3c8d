/*
 * Builds search URLs for a single registered sub-engine and scrapes its result pages for result
 * links, the next-page link and the total match count. GetQueryURL builds a fresh query only for
 * page 0; for any other page it returns mNextPageURL, which ExtractURLsFromPage stores from the
 * page just parsed, so later pages depend on the previous page having been parsed on the same
 * instance. The methods ending in 1 first resolve a country or sub-engine name through the base
 * class and then call the plain variants. The three regex patterns are compiled on first use and
 * kept in instance fields.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class IlTrovatore extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngine4 {
	/**
	 * Number of Search Engine results per page.
	 * 
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Name of Search Engine.
	 * 
	 */
	private static final String kName = "IlTrovatore Engines";

	/**
	 * Path to the Search Engine GIF.
	 * 
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/iltrovatore.gif";

	/**
	 * The result link reg ex pattern.
	 * 
	 */
	private static final String kRegEx = "<div><p\\s+class=g><a\\s+href=\"(.*?)\">";

	/**
	 * Compiled kRegEx, built on the first call of GetRegExPattern; group 1 is the href of each
	 * result link.
	 */
	private Pattern mRegEx;

	/**
	 * The leading html.* is greedy under DOTALL, so the match binds to the last "next page" link
	 * in the page; group 1 is its href.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+style=\"[^>]*?\">next\\s+page";

	private Pattern mNextRegEx;

	/**
	 * Group 1 is the total-count text between "out of about" and "total matching pages for", later
	 * normalised by GetSearchResults.
	 */
	private static final String kNoResultsRegEx = "out\\s+of\\s+about\\s+(.*?)\\s+total\\s+matching\\s+pages\\s+for";

	private Pattern mNoResultsRegEx;

	/**
	 * Base address that page-zero query URLs are built on by appending search.jsp and its
	 * parameters.
	 */
	private static final String kSEURL = "http://213.215.201.230/";
	
	
	/**
	 * Registers the one sub-engine this class serves; the getters below look it up by name in
	 * mProperties and mImagePaths.
	 */
	public IlTrovatore() {
		AddSubSearchEngine("IlTrovatore", kImagePath, "it", "it", false, true,
				"gen");
	}
	
	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine4#Init()
	 */
	public void Init() {
		// Hands the image-path and property maps filled by the constructor to the base class's
		// country and language setup.
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetQueryURL1(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// When no name and option pair is found for aCountry, the country string itself is used as
		// the engine name with option 0, which GetQueryURL turns into langselect=all.
		SENameOption o = GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURL(aQuery, aPageNumber,
				(o == null ? aCountry : o.mSEName), (o == null ? 0 : o.mOption));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN1(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber,
			String aCountry) throws MalformedURLException,
			UnsupportedEncodingException {
		SENameOption o = GetSearchEngineNameAndSearchOption(aCountry);

		// Uses the same fallback as GetQueryURL1, but builds the URL through the start-offset
		// paging variant.
		return GetQueryURLForPageN(aQuery, aPageNumber,
				(o == null ? aCountry : o.mSEName), (o == null ? 0 : o.mOption));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext1(java.lang.String,
	 *      java.lang.String)
	 */
	public String GetNext1(String aPage, String aCountry) throws Exception {
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#ExtractResultsFromPage1(java.lang.String,
	 *      java.lang.String)
	 */
	public String ExtractResultsFromPage1(String aPage, String aSEName)
			throws Exception {
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage1(java.lang.String,
	 *      java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSearchEngine) 
	{
		// The fixed display name is decorated with the first language and the first country from
		// the sub-engine's properties.
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine,
				GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDisplayName1(java.lang.String)
	 */
	public String GetDisplayName1(String aSearchEngine) 
	{
		return "IlTrovatore";
	}
	
	public String GetCategory(String aSearchEngine)
	{
		// An unknown name makes get return null, so this and the similar getters below fail with
		// NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetLanguage(java.lang.String)
	 */
	public String[] GetLanguage(String aSearchEngine) 
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCountry(java.lang.String)
	 */
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInCountry(java.lang.String)
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInLanguage(java.lang.String)
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	public java.util.ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the mImagePaths keys and cached; every later call returns
		// the same list object.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new java.util.ArrayList();
			java.util.Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}	

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException 
	{
		// Resolves the country or language option through the base class, then uses the
		// four-argument form.
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
			throws MalformedURLException, UnsupportedEncodingException 
	{
		URL retURL;
		// Page 0 is passed so the base query is built fresh and mNextPageURL is not read.
		retURL = GetQueryURL(aQuery, 0, aCountry, aOption);
		if(null == retURL) 
		{
			return null;
		}
		
		// Page 1, page 0 and negative pages all use the base query unchanged.
		if (aPageNumber <= 1)
		{
			return retURL;
		}		
		
		String s = retURL.toString();
		// The offset counts skipped results, e.g. page 3 gives start=(3-1)*10=20.
		s += "&start=" + (aPageNumber - 1) * kDefaultResultsPerPage;
		
		return new URL(s);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		// Converts a result position to a page using 10 results per page.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetQueryURL(com.evdevel.awebrank.gui.Query,
	 *      int, java.lang.String)
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException 
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	public java.net.URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws java.net.MalformedURLException, java.io.UnsupportedEncodingException 
	{
		String queryName = aQuery.GetName();
		
		// URLEncoder with UTF-8 turns spaces into '+' and other non-ASCII characters into percent
		// escapes.
		queryName = java.net.URLEncoder.encode(queryName,"UTF-8");
		
		String url = kSEURL;
		// Only page 0 builds a new query; any other value returns the next-page link stored by the
		// last ExtractURLsFromPage call.
		if (aPageNumber == 0)
		{
			url +="search.jsp?hitsPerPage="+kDefaultResultsPerPage+"&query=" + queryName;
			// Option 0 searches all languages; any other option value restricts the search to
			// Italian.
			if(aOption == 0)
				url += "&langselect=all";
			else
				url += "&langselect=it";			
		}
		else
		{
			url = mNextPageURL;
		}

		return new URL(url);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#ExtractResultsFromPage(java.lang.String,
	 *      java.lang.String)
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception 
	{
		// Only the first count match is used; if the phrase is not on the page the count is "0".
		Pattern p = GetNoResultsRegExPattern();
		Matcher m = p.matcher(aPage);
		if (m.find() == true) 
		{			
			String results = null;
			
			results = m.group(1);
		
			results = GetSearchResults(results);
			return results;
		}
		return "0";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#ExtractURLsFromPage(java.lang.String,
	 *      java.util.ArrayList, java.lang.String)
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception 
	{
		// Order matters: links are collected first, then the next-page link is stored for
		// GetQueryURL, then the last-page test uses the size of aResult and that link.
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage()
	 */
	public ImageIcon GetImage(String aCountry) 
	{
		// A null country shares one lazily loaded icon in mImage; each non-null country gets its
		// own cached entry in mImageObjects, always loaded from the same kImagePath.
		if (aCountry == null) 
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		ImageIcon img = mImageObjects.get(aCountry);
		if (img == null) 
		{
			img = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, img);
		}
		return img;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding() 
	{
		return "UTF-8";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetImageName(java.lang.String)
	 */
	public String GetImageName(String aSearchEngine) 
	{
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext(java.lang.String,
	 *      java.lang.String)
	 */
	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception 
	{
		// LastPage applies the greedy next-page pattern; each whitespace run in the href becomes
		// %20 so it can be passed to new URL, e.g. "a b" gives "a%20b".
		String nextPage = LastPage(aPage, GetNextRegExPattern());
		
		nextPage = nextPage.replaceAll("\\s+", "%20");
		
		return nextPage;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String,
	 *      java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception 
	{
		// Collects group 1 of every result-link match into aResult, decoding with UTF-8.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#IsLastPage(int,
	 *      java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception
	{		
		// Uses the base class's two-argument test on the result count and the next-page link;
		// aSEName and aNewResults are not consulted.
		return IsLastPage(aResultSize, aNextPageURL);//Overrides default
													 // functionality
	}
		
	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine3#GetSubmissionURL(String)
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) 
	{
		return "http://www.google.com/links";
	}	
	
	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine3#GetGroupParent(String)
	 */
	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}
	
	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDescriptionURL(String)
	 */
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}
	
	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetImageURL(String)
	 */
	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}

	/**
	 * Returns the result link reg ex pattern.
	 */
	private Pattern GetRegExPattern() {
		// Compiled case-insensitive and with DOTALL so a match may span line breaks; the two
		// getters below follow the same lazy pattern.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mRegEx;
	}

	/**
	 * Returns the next page reg ex pattern.
	 */
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mNextRegEx;
	}

	/**
	 * Returns the Search Engine no results reg ex pattern.
	 */
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
