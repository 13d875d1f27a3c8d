/*
 * Builds query URLs for one search site, extracts result links and a hit count from its HTML, and
 * pages through a site: listing of one domain. GetQueryURL and GetQuery clear the domain mode, so
 * GetNext returns null after a keyword search. GetSearchTargetQuery starts that mode on page 1,
 * and each later GetNext advances mPageNumber and rebuilds the URL from mCurrentDomain. Icons and
 * the sub-engine list live in static fields shared by every instance.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Najdi extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchInLangCountry,ISearchTargets {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/najdi.gif";
	/**
	 * Captures the href of the main_link anchor that opens each list item of class
	 * main_results_plain or main_results_plain_ident; DOTALL lets the whitespace and attribute
	 * gaps span line breaks.
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<li\\s+class=\"main_results_plain(?:_ident)*\">\\s*<a\\s+class=\"main_link\"\\s+[^>]*?href=\"(.*?)\"[^>]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the text after "od " up to the closing div of the search_res_web_data block, which
	 * ExtractResultsFromPage parses as the hit count.
	 */
	private static final Pattern kNoResultsRegExPattern = Pattern.compile("<div\\s+class=\"search_res_web_data\">.*?od\\s+(.*?)\\s*</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private String mSEURL = "http://www.najdi.si/search.jsp";

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths = null;
	private static Hashtable mImageObjects = null;
	
	boolean mSearchTargetQuery = false;
	/**
	 * One-based page of the domain listing; page n maps to offset (n - 1) * 10, so page 3 requests
	 * o=20.
	 */
	int mPageNumber = -1;
	String mCurrentDomain = null;
	
	public Najdi() 
	{
	    // Each construction replaces these shared tables, dropping icons cached by earlier
	    // instances; mSubSearchEngineList keeps the names it read the first time.
	    mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
	    mImagePaths.put("Najdi", kImagePath);
	}
	
	private ArrayList mCountries;
	
	public String GetDisplayName(String pSubSEName) 
	{
		return new String("Najdi");
	}
	
	public URL GetQueryURL(String keyword,int pageIndex,String pSubSEName) throws MalformedURLException, UnsupportedEncodingException 
	{
		
		// As a result, keyword searches are never paged by GetNext.
		mSearchTargetQuery = false; //invalidate it
		
		String encKeyword = URLEncoder.encode(keyword,"UTF-8");
		// Ten results per page, so pageIndex 0, 1 and 2 give o=0, 10 and 20.
		String urlString = mSEURL + "?q=" + encKeyword + "&hpage=my&offset=0&selfld=0&acnum=10&foxsbar=page&searchProvider=world&o=" + (pageIndex * 10);
		
		return new URL(urlString);
	}

	public int ExtractResultsFromPage(String pageData, String pSubSEName) 
	throws Exception {
		Matcher mtc = kNoResultsRegExPattern.matcher(pageData);
		String results = new String("");
		boolean ok = false;
		
		// Without a match the method returns 0; with one, a GetSearchResults value that is not a
		// base-10 integer makes parseInt throw NumberFormatException to the caller.
		if(mtc.find()) {
			results = mtc.group(1);
			ok = true;
		}
		
		results = this.GetSearchResults(results);
		
		if(ok) return Integer.parseInt(results,10);
		
		return 0;
	}


	public ArrayList GetSubSearchEngineList() 
	{
		if(mSubSearchEngineList == null) 
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumKey =  mImagePaths.keys();
			
			while(enumKey.hasMoreElements())
				mSubSearchEngineList.add(enumKey.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	public String GetNext(String HTMLContent,String pSubSEName) 
	throws Exception 
	{
		// The page content is ignored; for a listing started on page 1, the first call moves to
		// page 2 and requests o=10.
		if (mSearchTargetQuery)
		{
			mPageNumber++;
			
			URL nextUrl =  GetSearchTargetQuery(mCurrentDomain, true);
			
			return nextUrl.toString();
		}
		
		return null;
	}

	public void GetURLsFromPage(
		String pageData,
		ArrayList urlList,
		HashSet urlSet,
		String pSubSEName) 
	throws Exception 
	{
		
		this.GetURLs(urlList, urlSet, pageData, kRegExPattern,"UTF-8");
		this.ReplaceBInUrls(urlList);
	    
	}
		

	public boolean IsLastPage(
		int pageIndex,
		String pageData,
		String pSubSEName,
		boolean haveNext) 
	throws Exception 
	{
		return !haveNext;
	}

	public String GetName() 
	{
		return "Najdi";
	}

	public ImageIcon GetImage(String pSubSEName) 
	{
		String imagePath = "";
		
		// A null sub-name uses one lazily loaded icon; other names are resolved through
		// mImagePaths and cached per name in mImageObjects.
		if(pSubSEName == null) 
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);	
			
			return mImage;
		}
		
		imagePath = (String)mImagePaths.get(pSubSEName);
		ImageIcon image = (ImageIcon)mImageObjects.get(pSubSEName);
		
		if(image == null) 
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(pSubSEName,image);
		}
		
		return image;
	}

	public String GetEncoding(){return "UTF-8";}

	public String GetImageName(String seName) 
	{
		return (String)mImagePaths.get(seName);
	}

	public boolean IsUpdateAvailable() 
	{
		return true;
	}

	public URL GetQueryURL(
		String keyword,
		int pageIndex,
		String pSubSEName,
		Object extraParams) {

		return null;
	}

	public URL GetQuery(String query,String SE, HashMap params, int page) throws MalformedURLException
	{
		mSearchTargetQuery = false; //invalidate it
		
		Object searchEngine = null;
		// params must not be null; a missing language entry is treated as a web search.
		SELangCountryParam lang = (SELangCountryParam)params.get(LANG_SEARCH);
		
		String keyword = null;
		
		try 
		{
			keyword = URLEncoder.encode(query,GetEncoding());
		} 
		catch (UnsupportedEncodingException e) 
		{
			keyword = query;
		}
		
		String urlString = mSEURL + "?q=" + keyword + "&hpage=my&offset=0&selfld=0&acnum=10&foxsbar=page&o=" + (page * 10);
		
		// A language parameter whose GetWebSearch is false switches to searchProvider=najdisi;
		// otherwise the worldwide provider is used.
		if(lang != null && !lang.GetWebSearch())
		{
			urlString += "&searchProvider=najdisi";
		}
		else
		{
			urlString += "&searchProvider=world";
		}
		
		return new URL(urlString);
	}
	

	public HashMap GetQueryParameters(String seName) {
		
		return new HashMap();
	}

	public String GetParameterDescription(String seName, int nParameterIdx) {
		return null;
	}

	public String GetValueDescription(
		String seName,
		int nParameterIdx,
		int nParameterValueIdx) {
		return null;
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int nParameterIdx) {
		return null;
	}

	public void BuildSEParameters() 
	{
		

	}

	public ArrayList GetCountries() {
		if(mCountries != null)
			return mCountries;
		else
		{
			mCountries = new ArrayList();
			mCountries.add("si");
		}
		
		return mCountries;
	}

	public ArrayList GetLanguages() {
	
		return null;
	}

	public String GetDisplayCountryString(String code) {
		return GetDisplayCountryStringSE(code);
	}

	public String GetDisplayLanguageString(String lang) {
		return GetDisplayLanguageStringSE(lang);
	}

	public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
			return GetSearchTargetQuery(domain, false);
	
	}

	public URL GetSearchTargetQuery(String domain, boolean fromNext) throws MalformedURLException {
	
		// A direct call always starts a new listing; only GetNext passes true to continue the
		// current one.
		if (!fromNext)
			mSearchTargetQuery = false;
		
		if (!mSearchTargetQuery)
		{
			mSearchTargetQuery = true;
			mPageNumber = 1;
			mCurrentDomain = domain;
		}
		
		// The domain is appended without URL encoding, after the encoded site: prefix.
		String urlString = mSEURL + "?q=" + "site%3A" + domain + "&hpage=my&offset=0&selfld=0&acnum=10" + "&foxsbar=page&searchProvider=world&o=" + ((mPageNumber - 1) * 10) ;
		
		return new URL(urlString);
	}
	

}
