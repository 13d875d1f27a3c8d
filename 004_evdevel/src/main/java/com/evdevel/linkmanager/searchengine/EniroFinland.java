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

public class EniroFinland extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchInLangCountry,ISearchTargets,ISearchEngineGroup{

	private static final String	kImagePath	 	= "com/evdevel/linkmanager/searchengine/eniro finland.gif";
	/**
	 * Group 1 stops at the first '&' inside the href, because the optional (&...)* tail can take
	 * the rest up to the closing quote; href="/r?u=x&y=1" yields "/r?u=x".
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<li>\\s+<h4><a\\s+href=\"(.*?)(?:&[^\"]*?)*\"",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * The greedy .* after <html makes the match settle on the last href=" from which the
	 * `">Seuraava` text can still be reached, that is, the link carrying that label.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">Seuraava",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * Captures the text inside the parentheses of the header span, e.g. <span>(1 234)</span> gives
	 * "1 234".
	 */
	private static final Pattern kNoResultsRegExPattern = Pattern.compile("<div\\s+class=\"header\">\\s+<h2>.*?<span>\\((.*?)\\)</span>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private ArrayList mCountries;
	
	/**
	 * Replaces the static icon tables on each construction, dropping icons cached by earlier
	 * instances; mSubSearchEngineList is built once, from whichever table exists at its first
	 * call.
	 */
	public EniroFinland() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Eniro Finland", kImagePath);
	}
	
	public String GetNext(String aPage, String currentQuery) throws Exception {
		return GetNextWithPrefix("http://www.eniro.fi",LastPage(aPage,kNextRegExPattern));
	}

	public void GetURLsFromPage(String aPage, ArrayList urls, HashSet domains, String url) throws Exception {
		GetURLs(urls,domains,aPage,kRegExPattern,"UTF-8");
	}

	public boolean IsLastPage(int count, String page, String nextQuery, boolean useSynonimSearch) throws Exception { 
		// The inherited two-argument check always runs first; the result is true whenever synonym
		// search is off, whatever that check says.
		return IsLastPage(count,page) || !useSynonimSearch;
	}

	public URL GetQueryURL(String URL,int pageNo, String currentQuery) throws MalformedURLException, java.io.UnsupportedEncodingException {
		String query = java.net.URLEncoder.encode(URL,"UTF-8");
		String url = "http://www.eniro.fi";
		if(pageNo == 0)
			url= new StringBuffer(url).append("/query?search_word=link%3A").append(query).append("&lang=&ax=&what=web").toString();
		return new URL(url);
	}

	public String GetName() {
		return "Eniro Finland";
	}

	public ImageIcon GetImage(String key) {
		// A null key shares one lazily loaded icon; any other key gets its own cached ImageIcon,
		// though every entry is loaded from the same kImagePath.
		if (key == null) {
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		} else {
			ImageIcon im = (ImageIcon)mImageObjects.get(key);
			if(im == null) {
				im = GetImageIcon(kImagePath);
				mImageObjects.put(key,im);
			}
			return im;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String page,String query) throws Exception {
		Matcher m = kNoResultsRegExPattern.matcher(page);
		String s = new String("");
		boolean ok = false;
		// The text goes through GetSearchResults even when nothing matched, but only a match is
		// parsed. A cleaned value that is not a base-10 integer makes parseInt throw
		// NumberFormatException out of this method.
		if (m.find()) {
			s = m.group(1);
			ok = true;
		}
		s = GetSearchResults(s);
		if(ok)
			return (Integer.parseInt(s, 10));
		return 0;
	}
	
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements()) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	public String GetDisplayName(String searchEngine) {
		return "Eniro Finland";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}
	
	public URL GetQueryURL(String URL,int pageNo, String currentQuery, Object param) {
		return null;
	}

	public URL GetQuery(String URL, String searchEngine, HashMap queries, int iIndex) throws MalformedURLException {
		// A missing LANG_SEARCH entry leaves langCountry null, which selects the plain what=web
		// filter below.
		SELangCountryParam langCountry = (SELangCountryParam)queries.get(LANG_SEARCH);
		String query = null;
		try {
			query = java.net.URLEncoder.encode(URL,"UTF-8");
		}catch (java.io.UnsupportedEncodingException e) {
			query = URL;
		}
		
		String url = "http://www.eniro.fi";
		if(iIndex == 0)
			url= new StringBuffer(url).append("/query?search_word=").append(query).append("&lang=&ax=").toString();
		// what=web_local is chosen only when a country parameter is present and asks for search in
		// country; otherwise what=web is appended.
		if (langCountry != null && langCountry.GetSearchInCountry()) {
			url = new StringBuffer(url).append("&what=web_local").toString();
				
		} else {
			url = new StringBuffer(url).append("&what=web").toString();
		}
			
		return new URL(url);
	}

	public HashMap GetQueryParameters(String searchEngine) {
		return new HashMap();
	}

	public String GetParameterDescription(String aParamKey, int paramNo) {
		return "";
	}

	public String GetValueDescription(String aParamKey, int paramNo, int valueNo) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int aType) {
		return null;
	}

	public void BuildSEParameters() {
		
	}

	public String GetDisplayCountryString(String value) {
		return GetDisplayCountryStringSE(value);
	}

	public String GetDisplayLanguageString(String value) {
		return GetDisplayLanguageStringSE(value);
	}

	/**
	 * Built lazily per instance and then reused, holding the single country code "fi".
	 */
	public ArrayList GetCountries() {
		if (mCountries != null)
			return mCountries;
		mCountries = new ArrayList();
		mCountries.add("fi");
		return mCountries;
	}

	public ArrayList GetLanguages() {
		return null;
	}
	
	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException {
		// The domain is appended without URL encoding; only the colon after site is pre-encoded as
		// %3A.
		String url = "http://www.eniro.fi/query?search_word=site%3A";
		url = new StringBuffer(url).append(aDomain).append("&lang=&ax=&what=web").toString();
		return new URL(url);
	}

	public int GetParentId() {
		// String.hashCode is fixed by the Java specification, so this id is the same on every run.
		return "Eniro".hashCode();
	}
}
