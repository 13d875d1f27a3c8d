/*
 * Adapts a UTF-8 search site to the SearchEngine framework, covering link queries, site queries
 * and an optional Czech-language filter. When a gcount div is present, result links are read only
 * from the page text after it, and the link pattern strips redirect wrappers. The hit count is
 * scaled by ten. Patterns are compiled eagerly as statics. The constructor fills the shared table
 * from sub-engine name to icon path that GetImage and GetSubSearchEngineList read, and a second
 * shared table caches the loaded icons.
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

public class Atlas extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets {

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/atlas.gif";	
	
	/**
	 * Group 1 runs from the first gcount div to the first </html> after it, so anything before
	 * that div is left out of link extraction.
	 */
	private static final Pattern kOmitSponsoredRegExPattern = Pattern.compile("<div class=\"gcount\">(.*?)</html>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);	

	/**
	 * Group 1 is the head link's href with any leading redirect prefix removed. That prefix is an
	 * http address (with :// or an encoded colon) containing .atlas. and ending in &amp;url=.
	 */
	private static final  Pattern kRegExPattern = 				
		Pattern.compile("<div\\s+class=\"head\">\\s*<h3><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atlas)[.]\\S+?(?:&amp;url=))*(.*?)\"(?:\\s+target=\"_top\")*>" ,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

	
	
	/**
	 * Greedy .* makes group 1 come from the last span of class next on the page.
	 */
	private static  Pattern kNextRegExPattern = 
		Pattern.compile("<html.*<span\\s+class=\"next\"><a[^>]*?href=\"(.*?)\">", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	/**
	 * Captures the text between "z asi" and </strong>, e.g. "<strong>10 z asi 320</strong>" gives
	 * "320".
	 */
	private static  Pattern mNoResultsPattern =  Pattern.compile("<strong>\\d+\\s+z\\s+asi\\s+(.*?)</strong>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;	
	
	private ArrayList mSELang;
	
	public Atlas()
	{
		// Each construction replaces both static tables, which empties the icon cache; "Atlas" is
		// the only path entry.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		
		mImagePaths.put("Atlas", "com/evdevel/linkmanager/searchengine/atlas.gif");
	}
	
	public String GetNext(String page, String keyword) throws Exception {
		String next = LastPage(page, kNextRegExPattern);
		return GetNextWithPrefix("http://searchatlas.centrum.cz/", next);
	}

	public void GetURLsFromPage(String page, ArrayList URLs, HashSet hs, String keyword) throws Exception 
	{
		Matcher m = kOmitSponsoredRegExPattern.matcher(page);
		
		// Falls back to scanning the whole page when it has no gcount div.
		if ( m.find() )
		{
			String out = m.group(1);
			GetURLs(URLs, hs, out, kRegExPattern, "UTF-8");				
		}
		else
		{
			GetURLs(URLs, hs, page, kRegExPattern, "UTF-8");		
		}			
	}

	public boolean IsLastPage(int searchResultCount, String page, String keyword, boolean moreResults) throws Exception {
		return (IsLastPage(searchResultCount, page) || !moreResults);
	}

	public URL GetQueryURL(String keyword, int searchIndex, String subSE)
			throws MalformedURLException, UnsupportedEncodingException {
		String url = "http://searchatlas.centrum.cz/";
		
		String encKw = URLEncoder.encode(keyword, "UTF-8");
		
		// The first page asks for link%3A plus the keyword; other indexes return the bare host.
		if (searchIndex == 0)
		{
			url += "?t=a&utf=y&q=link%3A" + encKw;
		}
		
		return new URL(url);
	}

	public String GetName() {
		return "Atlas";
	}

	public ImageIcon GetImage(String subSE) 
	{	
		// A null subSE uses one static icon. Any other name looks up its path in the table and
		// caches the loaded icon under that name.
		if (subSE == null)
		{			
			if ( mImage == null )				
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		
		String path = (String)mImagePaths.get(subSE);
		ImageIcon img = (ImageIcon)mImageObjects.get(subSE);
		if ( img == null ) 
		{
			img = GetImageIcon(path);		
			mImageObjects.put(subSE, img);
		}
		
		return img;
	}
	
	public String GetEncoding() {		
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String page, String keyword) throws Exception {
		
		Matcher m = mNoResultsPattern.matcher(page);
		
		boolean Found = false;
		String res = new String("");
		
		if ( m.find() )
		{
			res = m.group(1);
			Found = true;
		}		
		
		String output = GetSearchResults(res);
		
		// The parsed count is multiplied by ten, so 320 becomes 3200; no match gives 0.
		return (Found ? Integer.parseInt(output,10) * 10 : 0);
	}

	public ArrayList GetSubSearchEngineList() {
		 // Built once from the table's keys, which gives [Atlas] with the single entry. Hashtable
		 // key order is unspecified if more entries exist.
		 if ( mSubSearchEngineList == null )
		 {
			 mSubSearchEngineList = new ArrayList();
			 
			 Enumeration keys = mImagePaths.keys();			 
			 
			 while(keys.hasMoreElements())
			 {			
				 mSubSearchEngineList.add(keys.nextElement());				 
			 }
		 }
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String subSE) {
		return "Atlas";
	}
	
	
	public boolean IsUpdateAvailable() {		
		return true;
	}

	
	public URL GetQueryURL(String keyword, int searchIndex, String subSE,
			Object options) {
		return null;
	}

	
	public URL GetQuery(String keyword, String subSE, HashMap params,
			int searchIndex) throws MalformedURLException {
		String url = "http://searchatlas.centrum.cz/";
		
		String encKw = null;
		
		try
		{
			encKw = URLEncoder.encode(keyword, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
		}
		
		if (encKw == null) encKw = keyword;
		// URLEncoder turns spaces into + and a literal + into %2B, so this swaps only encoded
		// spaces: "a b" becomes "a%20b".
		String encKw2 = encKw.replaceAll("[+]", "%20");
		
		if (searchIndex == 0)
			url += "?t=a&utf=y&q=" + encKw2;
		
		// Unlike GetQueryURL, no link%3A prefix is added. The language option appends &l=cs only
		// when the entry exists and its flag is true.
		SELangCountryParam lang = (SELangCountryParam)params.get(LANG_SEARCH);
		if (lang != null && lang.GetSearchInLanguage())
			url += "&l=cs";
		
		return new URL(url);
		 		
	}

	
	public HashMap GetQueryParameters(String subSE) {
		
		// Returns a new empty map on every call, so nothing put into it is kept.
		return new HashMap();
	}

	
	public String GetParameterDescription(String subSE, int index) {
		return "";
	}

	
	public String GetValueDescription(String subSE, int index, int value) {
		return "";
	}

	
	public int GetMaxParameterIndex() {
		return 0;
	}

	
	public int[] GetParameterType(int index) {
		return null;
	}

	
	public void BuildSEParameters() {		
	}


	public ArrayList GetCountries() {
		return null;
	}


	public ArrayList GetLanguages() {
		// Cached per instance rather than statically; "cs" is the only language offered.
		if (mSELang != null)
			return mSELang;
		
		mSELang = new ArrayList();
		mSELang.add("cs");		
		
		return mSELang;
	}


	public String GetDisplayCountryString(String country) {
		return GetDisplayCountryStringSE(country);
	}

	
	public String GetDisplayLanguageString(String language) {
		return GetDisplayLanguageStringSE(language);
	}

	public URL GetSearchTargetQuery(String url) throws MalformedURLException {
		// The target url is appended unencoded after site%3A.
		return new URL("http://searchatlas.centrum.cz/?t=a&utf=y&q=site%3A" + url);
	}
}
