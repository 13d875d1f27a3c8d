/*
 * Builds query URLs for one search site, extracts result links and a hit count from its HTML
 * pages, and follows its next-page link. Page 0 is built from the keyword; GetNext finds the last
 * next link in a page and prefixes it with the site host. The ISO-8859-1 charset is used for query
 * encoding and is passed to GetURLs. Icons and the sub-engine list are cached in static fields
 * shared by every instance.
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

public class Neti extends SearchEngine implements ISearchEngine, ISearchKeyword {  
	
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/neti.gif";
	
	/**
	 * Captures the href of the first link after each h1 of class normal; the repeated group skips
	 * any leading part running through reklaam or cgi-bin up to http=3a=2f=2f or &url=, so only
	 * the remainder after that marker is captured.
	 */
	private static final Pattern mRegExPattern = Pattern.compile("<h1\\s+class=\"normal\">(?:.*?)<a\\s+href=\"(?:\\S*(?:http(?:[:]//|%3a)\\S+)*(?:reklaam|cgi-bin)\\S+?(?:http=3a=2f=2f|&url=))*(.*?)\"",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy leading .* picks the last href that directly precedes the fixed next-page label.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">J&Auml;RGMINE",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the bold span after the word leitud, which is read as the hit count.
	 */
	private static final Pattern mExtractResPattern = Pattern.compile(">\\s+leitud\\s+<span\\s+class=\"bold\">(.*?)</span>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths = null;
	private static Hashtable mImageObjects = null;
	 
	public Neti() {
		// Each construction replaces these shared tables, dropping icons cached by earlier
		// instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Neti",kImagePath);
	}
	
	/**
	 * Tries to find the next page using regular expressions
	 */
	public String GetNext(String HTMLContent,String pSubSEName) throws Exception {
	    String URLString = "http://www.neti.ee";
		return GetNextWithPrefix(URLString, LastPage(HTMLContent,kNextRegExPattern));
	}
	
	/**
	 * Extracts the urls from page and adds it to the list of urls
	 */
	public void GetURLsFromPage(
		String pageData,
		ArrayList urlList,
		HashSet urlSet,
		String pSubSEName) 
	throws Exception 
	{
	    this.GetURLs(urlList, urlSet, pageData, mRegExPattern,"ISO-8859-1");
	}

	/**
	 * Tries to see if is last page
	 */
	public boolean IsLastPage(
		int pageIndex,
		String pageData,
		String pSubSEName,
		boolean haveNext) 
	throws Exception 
	{
		return this.IsLastPage(pageIndex,pageData) || !haveNext;
	}
	
	public URL GetQueryURL(String keyword,int pageIndex,String pSubSEName) 
	throws MalformedURLException, UnsupportedEncodingException 
	{
		String enkw = URLEncoder.encode(keyword,GetEncoding());
		// Page 0 searches for the keyword behind an encoded link: term with src=web; any other
		// index yields the bare host with no query.
		String str = "http://www.neti.ee" + (pageIndex == 0 ? "/cgi-bin/otsing?query=link%3A" + enkw + "&src=web" : "");
		return new URL(str);
	}
	
	/**
	 * Gets the module name
	 */

	public String GetName() {
		return "Neti";
	}
	
	/**
	 * Gets the module icon
	 */

	public ImageIcon GetImage(String pSubSEName) {
		if(pSubSEName == null) {
		    if(mImage == null)	
		        mImage = GetImageIcon(kImagePath);	
		    return mImage;
		}
		
		ImageIcon image = (ImageIcon)mImageObjects.get(pSubSEName);
		if(image == null) {
			// Every sub-name loads the same image file but caches its own icon object.
			image = GetImageIcon(kImagePath);
			mImageObjects.put(pSubSEName,image);
		}
		return image;

	}

		public String GetEncoding(){return "ISO-8859-1";}
		
	/**
	 * Gets the number of results
	 */
	public int ExtractResultsFromPage(
		String pageData,
		String pSubSEName) 
	throws Exception {
	    
	    Matcher mtc = mExtractResPattern.matcher(pageData);
		String results = new String("");
		boolean ok = false;
		
		// Without a match the method returns 0; with one, a GetSearchResults value that is not a
		// base-10 integer makes parseInt throw NumberFormatException.
		if(mtc.find()) {
			results = mtc.group(1);
			ok = true;
		}
		
		results = this.GetSearchResults(results);
		
		if(ok) return Integer.parseInt(results,10);
		
		return 0;
	}

	
	/**
	 * Gets sub search engine list
	 */
	public ArrayList GetSubSearchEngineList() {

		// Built once from the icon table's keys, which here hold the single name Neti.
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumKey =  mImagePaths.keys();
			while(enumKey.hasMoreElements()) {
				mSubSearchEngineList.add(enumKey.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	/**
	 * Gets text string to be displayed
	 */
	public String GetDisplayName(String pSubSEName) {
		return new String("Neti");
	}
	

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(
		String keyword,
		int pageIndex,
		String pSubSEName,
		Object extraParams) {
			
		return null;
	}

	public URL GetQuery(String query,String SE, HashMap params, int page) throws MalformedURLException {
		Object searchEngine = null;
		String keyword = null;
		
		try {
			keyword = URLEncoder.encode(query,GetEncoding());
		} catch (UnsupportedEncodingException e) {
			keyword = query;
		}
		
		// This has the same layout as GetQueryURL but without the link: term; if the charset is
		// unsupported, the raw query is used.
		String str = "http://www.neti.ee" + (page == 0 ? "/cgi-bin/otsing?query=" + keyword + "&src=web" : "");
		return new URL(str);

	}
	
	public HashMap GetQueryParameters(String seName) {

		return new HashMap();
	}

	public String GetParameterDescription(String seName, int nParameterIdx) {
		return "";
	}

	public String GetValueDescription(
		String seName,
		int nParameterIdx,
		int nParameterValueIdx) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int nParameterIdx) {
		return null;
	}

	public void BuildSEParameters() {

	}
	/**
	 * Called to get CountryString
	 */
	public String GetDisplayCountryString(String country) {
		return GetDisplayCountryStringSE(country);
	}
	/**
	 * Called to get LanguageString
	 */
	public String GetDisplayLanguageString(String language) {
		return GetDisplayLanguageStringSE(language);
	}
	

	
}
