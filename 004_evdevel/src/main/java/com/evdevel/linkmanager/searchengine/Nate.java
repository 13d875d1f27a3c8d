/*
 * Builds query URLs for one search site, extracts result URLs from its HTML pages, and follows its
 * next-page link. Only page 0 is built from the keyword; GetNext reads the last next link in a
 * page and prefixes it with the search path. The euc-kr charset is used to encode queries and is
 * passed to GetURLs, and the result count is always reported as 0. Icons and the sub-engine list
 * are cached in static fields shared by every instance.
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

public class Nate extends SearchEngine implements ISearchEngine, ISearchKeyword {  
	
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/nate.gif";
	public static final String kName = "Nate";
	 
	/**
	 * The greedy prefix makes the match start at the last search-list list in the body, and the
	 * lazy group stops at its first closing ul, so links outside that list are skipped.
	 */
	private static final Pattern kOmitSponsoredRegExPattern = Pattern.compile("<body.*<ul\\s+class=(?:\"|')search\\-list(?:\"|')>(.*?)</ul>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the visible text of each anchor with class 'url', not its href; the lazy group
	 * stops before any ".." sequence, so a shortened text such as "a/b/c..." yields "a/b/c".
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<li>.*?<dd><a\\s+[^>]*?class='url'[^>]*?>\\s*(.*?)(?:\\.\\..*?)*\\s*</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy leading .* makes this pick the last href placed before the next-on paging class.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"\\s+class='pageFunc\\s+next\\-on'\\s+title=",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths = null;
	private static Hashtable mImageObjects = null;
	 
	public Nate() {
		// Each construction replaces these shared tables, dropping icons cached by earlier
		// instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kName, kImagePath);
	}
		
	public String GetNext(String HTMLContent,String pSubSEName) throws Exception {

		String search = "http://search.nate.com/search/web.html";
				
		// Whitespace runs in the link returned by LastPage become %20, so "a  b" turns into
		// "a%20b".
		return GetNextWithPrefix(search, LastPage(HTMLContent,kNextRegExPattern).replaceAll("\\s+", "%20"));
			        
	}
	
	
	public void GetURLsFromPage(
		String pageData,
		ArrayList urlList,
		HashSet urlSet,
		String pSubSEName) 
	throws Exception 
	{
		Matcher sponsoredMatcher = kOmitSponsoredRegExPattern.matcher(pageData);
		
		// The whole page is used when the result list is not found.
		if (sponsoredMatcher.find())
			this.GetURLs(urlList, urlSet, sponsoredMatcher.group(1), kRegExPattern,"euc-kr");
		else
		    this.GetURLs(urlList, urlSet, pageData, kRegExPattern,"euc-kr");
	    
	}
	
	
	public boolean IsLastPage(
		int pageIndex,
		String pageData,
		String pSubSEName,
		boolean haveNext) 
	throws Exception 
	{
		// Either the inherited page check or a missing next link ends paging.
		return this.IsLastPage(pageIndex,pageData) || !haveNext;
	}
	
	
	public URL GetQueryURL(String keyword,int pageIndex,String pSubSEName) throws MalformedURLException, UnsupportedEncodingException {
		String enkw = URLEncoder.encode(keyword,GetEncoding());
		// Page 0 searches for the keyword behind an encoded link: term; any other index yields the
		// bare search path with no query.
		String str = "http://search.nate.com/search/web.html" + (pageIndex == 0 ? "?z=E&s=p&tq=&sg=&nq=&sc=&afc=&thr=tab&q=link%3A" + enkw : "");
		return new URL(str);
	}
	
	/**
	 * Gets the module name
	 */

	public String GetName() {
		return kName;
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
		
		// Every sub-name loads the same image file but caches its own icon object.
		ImageIcon image = (ImageIcon)mImageObjects.get(pSubSEName);
		if(image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(pSubSEName,image);
		}
		return image;

	}

	public String GetEncoding(){return "euc-kr";}
		
	/**
	 * Gets the number of results
	 */
	public int ExtractResultsFromPage(
		String pageData,
		String pSubSEName) 
	throws Exception {
		return 0;
	}

	
	/**
	 * Gets sub search engine list
	 */
	public ArrayList GetSubSearchEngineList(){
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
		return new String(kName);
	}
	


	public boolean IsUpdateAvailable(){
		return true;		
	}
	
	public URL GetQueryURL(String keyword,int pageIndex,String pSubSEName,Object extraParams) {
		return null;
	}

	public URL GetQuery(String query,String SE, HashMap params, int page) throws MalformedURLException {
		Object searchEngine = null;
		String Keyword=null;
		try {
			Keyword = URLEncoder.encode(query,GetEncoding());
		} catch (UnsupportedEncodingException e) {
			Keyword = query;
		}
		// This has the same layout as GetQueryURL but without the link: term; if the charset is
		// unsupported, the raw query is used.
		String str = "http://search.nate.com/search/web.html" + (page == 0 ? "?z=E&s=p&tq=&sg=&nq=&sc=&afc=&thr=tab&q=" + Keyword : "");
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


}
