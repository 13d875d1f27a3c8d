/*
 * Scrapes an HTML results page for inbound links to a site. GetQueryURL builds the first-page
 * request, GetURLsFromPage pulls result links out with mRegExPattern, GetNext reads the "Next"
 * href to follow paging, and ExtractResultsFromPage reads the reported total. The image and name
 * tables are static and shared by every instance, and each constructor call replaces them.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Yahoo domain link search engine
 * Gets results from siteexplorer.search.yahoo.com
 */
public class YahooDomainSearch extends SearchEngine implements ISearchEngine, ISearchTargets, ISearchEngineGroup {
	private static Pattern mRegExPattern = Pattern.compile("<td\\s+class=\"info\">\\s+<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * DOTALL lets the leading ".*" span the whole page, so group 1 is the href of the "last next"
	 * button followed by the "Next" label.
	 */
	private static Pattern mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the text inside the parentheses after a "Pages" or "Inlinks" button label, which
	 * holds the total result count.
	 */
	private static Pattern mNoResultsPattern = Pattern.compile("<span class=\"btn\">(?:Pages|Inlinks)\\s*\\((.*?)\\)<i class=\"tl\">",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	private static final String kEncoding = "UTF-8";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo domain search.gif";

	private static ImageIcon mImage;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private static ArrayList mSubSearchEngineList;
	
	private final static String kDomainSearch = "Yahoo Domain Search";


	/**
	 * Reassigning the static tables drops icons cached by earlier instances; only the single
	 * engine name is registered as a sub-engine.
	 */
	public YahooDomainSearch() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kDomainSearch, kImagePath);
	}

	public String GetNext(String aPage, String aQuery) throws Exception {
		String match = null;
		match = LastPage(aPage, mNextRegExPattern);
		
		if(match.startsWith("http%3A") || match.startsWith("http%3a"))
		{
			if(match.indexOf("%3f") != -1 || match.indexOf("%3F") != -1)
			{
				match = URLDecoder.decode(match, "UTF-8");
			}
			else
			{
				 // Both case spellings are tried, each for its first occurrence only, so the other
				 // escapes in the path stay encoded.
				 match = match.replaceFirst("%3A", ":");
				 match = match.replaceFirst("%3a", ":");
			}
			
			// URLDecoder turns "+" into spaces, so runs of whitespace are set back to "+" to keep
			// the link usable as a URL.
			match = match.replaceAll("\\s+", "+");
		}
		return match;
	}

	public void GetURLsFromPage(String aPage, ArrayList aURLList, HashSet aDomainSkipList, String aQuery) throws Exception {
		GetURLs(aURLList, aDomainSkipList, aPage, mRegExPattern, "UTF-8");
		
		ReplaceBInUrls(aURLList);
	}

	/**
	 * Check if we have reached the last page of results
	 */
	public boolean IsLastPage(int aPage, String aPageStr, String aQuery, boolean aUseCache) throws Exception {
		// A non-empty page at index 0 throws. Otherwise the result is true if the page is empty or
		// caching is off, and false only for a non-empty later page with caching on.
		boolean aEmptyResult = (aPageStr.length() == 0);
		
		if((aEmptyResult == false) && (aPage == 0))
			throw new Exception("Empty result array.");	
		
		if(aEmptyResult || !aUseCache)
			return true;
		else
			return false;
	}

	public URL GetQueryURL(String aQuery, int anOffset, String aCharEncoding) throws MalformedURLException, UnsupportedEncodingException {
		aQuery = URLEncoder.encode(aQuery, "UTF-8");

		StringBuffer urlStr = new StringBuffer("");
		//First page
		if(anOffset == 0)
		{
			urlStr.append("http://siteexplorer.search.yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=s&p=");
			
			//construct query
			if(anOffset == 0)urlStr.append("http%3A%2F%2F").append(aQuery);
		}
		else 
		{
			urlStr.append("http://siteexplorer.search.yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=s&p=");
		}
		
		return new URL(urlStr.toString().replaceFirst("%3A//", "://"));
	}

	public String GetName() {
		return kDomainSearch;
	}

	/**
	 * A null name returns the default icon, loaded once. A named lookup loads from mImagePaths and
	 * caches the icon per name in mImageObjects.
	 */
	public ImageIcon GetImage(String anEngineName) {
		if(anEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		else
		{
			Object path = mImagePaths.get(anEngineName);
			ImageIcon img = (ImageIcon)mImageObjects.get(anEngineName);
			
			if(img == null)
			{
				img = GetImageIcon((String)path);
				mImageObjects.put(anEngineName, img);
			}			
		
			return img;
		}
	}

	public String GetEncoding() {
		return kEncoding;
	}

	/**
	 * The matched text goes through GetSearchResults before parseInt, which throws if the result
	 * is not a base-10 integer. If the pattern does not match, 0 is returned.
	 */
	public int ExtractResultsFromPage(String aPage, String aQuery) throws Exception {
		int count = 0;
		boolean resultsFound = false;
		
		//Find number of links
		Matcher aMatcher = mNoResultsPattern.matcher(aPage);
		
		String aResults = new String("");
		
		if (aMatcher.find()) {
			aResults = aMatcher.group(1);
			resultsFound = true;
		}
		
		aResults = GetSearchResults(aResults);
		
		//If we found the results count then return it
		if(resultsFound == true)
			count = Integer.parseInt(aResults, 10);
		
		return count;		
	}

	/**
	 * Built on the first call from the registered names and then reused, so later constructor
	 * calls do not rebuild it.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration anEnum = mImagePaths.keys();
			
			while (anEnum.hasMoreElements()) {
				mSubSearchEngineList.add(anEnum.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public String GetDisplayName(String aName) {
		return "Yahoo Linkdomain";
	}

	public boolean IsUpdateAvailable() {		
		return true;
	}

	/**
	 * This overload is not supported and returns null.
	 */
	public URL GetQueryURL(String aQuery, int anOffset, String aCharEncoding,
			Object anExtraInfo) {
		return null;
	}

	public HashMap GetQueryParameters(String aName) {
		return new HashMap();
	}

	public String GetParameterDescription(String aName, int anIndex) {
		return "";
	}

	public String GetValueDescription(String aName, int aPIndex,
			int aVIndex) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}


	public int[] GetParameterType(int anIndex) {
		return null;
	}

	public String GetDisplayCountryString(String aCountryCode) {
		return GetDisplayCountryStringSE(aCountryCode);
	}

	public String GetDisplayLanguageString(String aLangCode) {
		return GetDisplayLanguageStringSE(aLangCode);
	}

	/**
	 * The domain is concatenated without URL encoding.
	 */
	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException {
		return new URL("http://siteexplorer.search.yahoo.com/search?p=" + aDomain + "&fr=yfp-t-501&fr2=seo-rd-se&bwmf=d");
	}

	/**
	 * The export engine returns the same hash, which places both engines under one parent id.
	 */
	public int GetParentId() {
		return "Yahoo".hashCode();
	}

}
