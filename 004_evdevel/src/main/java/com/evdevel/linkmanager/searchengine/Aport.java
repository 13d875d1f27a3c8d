/*
 * Adapts one windows-1251 search site to the shared SearchEngine framework. It builds the first
 * results-page URL for a keyword and reads the hit count from the page title. It pulls result
 * links and the next-page link out of fetched HTML with lazily compiled static patterns. Inherited
 * helpers do the link and next-page work, and this class supplies only the patterns, the charset
 * and the URL prefix. The icon, the sub-engine list and the parameter map are static and created
 * on first use, so every instance shares them.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Aport extends SearchEngine implements ISearchEngine, ISearchKeyword {
	
	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/aport.gif";	
	private static  Pattern mRegEx;
	private static  Pattern mNextRegEx;
	private static  Pattern mExtractPattern;
	
	private static  ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;

	private static HashMap mSeParams;
	
	/**
	 * Group 1 is the href of an anchor inside a title span that follows a number and a closing
	 * div; the quotes around the class value are optional.
	 */
	private Pattern GetRegExPattern()
	{
		if ( mRegEx == null ) 			
			mRegEx = Pattern.compile("\\d+\\s+</div>\\s+<span\\s+class=\"*title\"*>\\s*<a\\s+href=\"(.*?)\"", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);					
		return mRegEx;
	}
		
	/**
	 * Because .* is greedy under DOTALL, group 1 is the href of the last anchor with id nextpage
	 * on the page, not the first.
	 */
	private Pattern GetNextRegExPattern()
	{
		if ( mNextRegEx == null ) 			
			mNextRegEx = Pattern.compile("<html.*<a\\s+href=\"([^\"]*?)\"\\s+id=\"nextpage\">", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);		
		return mNextRegEx;
	}

	/**
	 * Captures from the first opening parenthesis in the title up to the next whitespace, e.g.
	 * <title>x (1234 hits)</title> yields 1234.
	 */
	private Pattern GetExtractPattern()
	{
		if ( mExtractPattern == null ) 			
			mExtractPattern = Pattern.compile("<title>[^\\(]*?\\((.*?)\\s+", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);		
		return mExtractPattern;
	}
	
	/**
	 * GetSearchResults is called even when the title does not match, with an empty string, but the
	 * method then returns 0. On a match its output must be base-10 digits, or parseInt throws.
	 */
	public int ExtractResultsFromPage(String page, String keyword) throws Exception {
		Matcher m = GetExtractPattern().matcher(page);
		
		String res = new String("");
		boolean Found = false;
		
		if ( m.find() )
		{
			res = m.group(1);
			Found = true;
		}
		
		String output = GetSearchResults(res);
		
		return (Found ? Integer.parseInt(output,10) : 0);
	}

	public String GetDisplayName(String subSE) {
		return "Aport"; 
	}

	public String GetEncoding() {
		return "windows-1251";
	}

	public ImageIcon GetImage(String subSE) {
		if ( mImage == null )
			mImage = GetImageIcon(kImagePath);

		return mImage;
	}

	public String GetName() {
		return "Aport";
	}

	public String GetNext(String page, String keyword) throws Exception {
		// The last next-page href is passed, together with the search base, to GetNextWithPrefix.
		String next = LastPage(page, GetNextRegExPattern());
		return GetNextWithPrefix("http://sm.aport.ru/search", next);				
	}

	public URL GetQueryURL(String keyword, int searchIndex, String subSE)
			throws MalformedURLException, UnsupportedEncodingException {
		
		// Only searchIndex 0 gets a query string; any other index returns the bare search address.
		// The keyword is encoded in windows-1251 to match GetEncoding.
		String url = "http://sm.aport.ru/search";
		String kw = URLEncoder.encode(keyword, "windows-1251");
		
		if (searchIndex == 0)
			url += "?That=std&r=" + kw;
		
		
		return new URL(url);
	}

	public URL GetQueryURL(String keyword, int searchIndex, String subSE,
			Object options) throws MalformedURLException,
			UnsupportedEncodingException {
		return null;
	}

	public ArrayList GetSubSearchEngineList() {		
		 if ( mSubSearchEngineList == null )
		 {
			 mSubSearchEngineList = new ArrayList();
			 mSubSearchEngineList.add("Aport");			 
		 }
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String page, ArrayList URLs, HashSet hs, String subSE) throws Exception {
		GetURLs(URLs, hs, page, GetRegExPattern(), "windows-1251");

	}

	/**
	 * An empty page ends the search. A non-empty page that yielded no results throws instead of
	 * ending. Otherwise the caller's moreResults flag decides.
	 */
	public boolean IsLastPage(int searchResultCount, String page, String subSE, boolean moreResults) throws Exception {
		boolean emptyPage = page.length() == 0;
		
		if (!emptyPage && searchResultCount == 0)
			throw new Exception("Empty result array.");
		
		return (emptyPage || !moreResults);
	}

	
	public boolean IsUpdateAvailable() {
		return true;
	}

	
	/**
	 * Replaces the shared map, so a map returned earlier by GetQueryParameters is no longer the
	 * one later callers get.
	 */
	public void BuildSEParameters() {
		mSeParams = new HashMap();
	}

	
	public int GetMaxParameterIndex() {
		return 0;
	}

	
	public String GetParameterDescription(String subSE, int index) {
		return null;
	}

	
	public int[] GetParameterType(int index) {
		return null;
	}

	
	public URL GetQuery(String keyword, String subSE, HashMap params,
			int searchIndex) throws MalformedURLException {
		
		// Builds the same URL as GetQueryURL, but an encoding failure is swallowed and the raw
		// keyword is used instead; params and subSE are ignored.
		String encKw = null;
		
		try
		{
			encKw = URLEncoder.encode(keyword, "windows-1251");
		}
		catch(Exception e)
		{
		}
		
		if (encKw == null) encKw = keyword;
		
		String url = "http://sm.aport.ru/search";
		
		if (searchIndex == 0)
			url += "?That=std&r=" + encKw;
		
		
		return new URL(url);
	}

	
	public HashMap GetQueryParameters(String subSE) {
		if ( mSeParams == null ) 
			mSeParams = new HashMap();
		return mSeParams;		
	}

	
	public String GetValueDescription(String subSE, int index, int value) {
		return null;
	}

}
