/*
 * Builds search URLs for the Timway engine and scrapes its result pages with three regular
 * expressions for result links, the next-page link and the match count. Query URLs take a search
 * option from GetSECountryLanguageOption, and page 0 selects a different option value when it is
 * 2. The methods ending in "1" first resolve the caller's key through
 * GetSearchEngineNameAndSearchOption or GetSearchEngineName and then call the plain versions.
 * ExtractURLsFromPage stores the next-page link in mNextPageURL, which GetQueryURL returns for
 * every page after 0, so pages must be parsed in order; GetQueryURLForPageN builds any page
 * directly with an nh parameter.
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

/**
 * Timway search engine.
 */
public class Timway extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
												  ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
 	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Timway Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/hk.gif";
	/**
	 * Group 1 is the href of a link that follows an opening tag at the start of a list item and
	 * opens in a new window.
	 */
	private static final String kRegEx = "<li><[^>]*?>\\s+<a\\s+href=\"(.*?)\" target=_blank>";
	/**
	 * Unlike Tessame these compiled patterns are instance fields, so each Timway object compiles
	 * its own on first use.
	 */
	private Pattern mRegEx;

	/**
	 * The greedy "<html.*" makes group 1 the href of the last link on the page that matches the
	 * bracketed label.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">\\[.U.@..\\]";
	private Pattern mNextRegEx;

	/**
	 * Group 1 is the text inside the strong tags of a right-aligned div that follows a quoted
	 * string.
	 */
	private static final String kNoResultsRegEx = "<div\\s+align=right>\\s+\"[^\"]*?\"\\s+.@....\\s+<strong>\\s+(.*?)\\s+</strong>\\s+.j.u..G.\\s+</div>";
	private Pattern mNoResultsRegEx;
	
	private static final String kSEURL = "http://srch.timway.com";

	public Timway()
	{
		// Registers the single sub-engine "Timway" with language "cn" and country "hk"; the
		// property getters below look up this entry by name.
		AddSubSearchEngine("Timway", kImagePath, "cn", "hk", true, false, "gen");
	}

	public void Init() {
		// Passes the registered image paths and properties to InitCountryLanguage.
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// When no name-and-option entry is found, the key itself is used as the engine name and
		// the option is 0, which selects "atw" on page 0.
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, (senameoption==null)?aCountry:senameoption.mSEName, (senameoption==null)?0:senameoption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, (senameoption==null)?aCountry:senameoption.mSEName, (senameoption==null)?0:senameoption.mOption);
	}

	public String GetNext1(String aPage, String aCountry) throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	public String GetDisplayName(String aSearchEngine) {
		String displayName = GetDisplayName1(aSearchEngine);
		// Adds the first language and first country of the entry to the base name "Timway"; an
		// unregistered name throws NullPointerException in GetLanguage.
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine) {
		return "Timway";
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
		if (mSubSearchEngineList==null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// The option comes from GetSECountryLanguageOption for this engine and the given key.
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url==null)
			return null;
		// Pages 0 and 1 both return the first-page URL, so numbering here effectively starts at 1.
		if (aPageNumber<=1)
			return url;
    	String str = url.toString();
		// The nh value is one less than the page: page 3 appends "&nh=2" after the option
		// parameter.
		str = str + "&nh=" + (aPageNumber-1);
  		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// The query is encoded as UTF-8, matching GetEncoding, which is also used when decoding
		// result URLs.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		// Only page 0 is built from the query; any later page returns mNextPageURL, which is null
		// until ExtractURLsFromPage has parsed a page, and new URL(null) then throws
		// MalformedURLException.
		if (aPageNumber==0)  {
			url = url + "/cgi/search.cgi?query=" + query;
			// Option 2 selects "hkv"; every other value, including the 0 used when no option is
			// found, selects "atw".
			if (aOption==2)
				url = url + "&option=hkv";
			else
				url = url + "&option=atw";
		}
		else
			url = mNextPageURL;
  		return new URL(url);
	}
 
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// Without a match the count is "0"; otherwise group 1 is passed through GetSearchResults.
		if (matcher.find()) {
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
 		GetURLsFromPage(aPage, aResult, aSEName);
		// The next link is stored before the last-page test because IsLastPage reads it along with
		// the number of results collected.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country caches one icon in mImage; other countries each cache their own icon in
		// mImageObjects, all from the same image path.
		if (aCountry==null) {
			if (mImage==null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if (image==null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
  		return mImagePaths.get(aSearchEngine);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
		// After the matched URLs are decoded and added, the whole list is passed through
		// ReplaceBInUrls.
		ReplaceBInUrls(aResult);
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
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

	private Pattern GetRegExPattern()
	{
		// Compiled case-insensitive with DOTALL on first use so matches can span line breaks in
		// the HTML.
		if (mRegEx==null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx==null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx==null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

}
