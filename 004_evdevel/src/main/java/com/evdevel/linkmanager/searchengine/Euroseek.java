/*
 * Adapts the Euroseek search site to the SearchEngine framework. Query URLs point at
 * euroseek.com's search.cgi with language=en, and result pages are parsed with four regular
 * expressions that are compiled lazily into static fields on first use. GetURLsFromPage first cuts
 * the page down to the part after the "Search Results (n-m" heading before collecting links.
 * GetNext rewrites the extracted next-page link, and ExtractResultsFromPage reads the total from
 * the "( n-m of total)" text. The parameter map is an empty static HashMap shared by all
 * instances.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Euroseek extends SearchEngine implements ISearchEngine,ISearchKeyword {

	private static final String	kName			= "Euroseek";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/euroseek.gif";
	private static Pattern		mRegEx;
	private static Pattern		mExcludeSponsoredRegEx;
	private static Pattern		mNextRegEx;
	private static Pattern		mExtractPattern;
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static HashMap mSeParams;
	
	public int ExtractResultsFromPage(String page,String query) throws Exception {
		Matcher m = GetExtractPattern().matcher(page);
		String s = new String("");
		boolean ok = false;
		if (m.find()) {
			s = m.group(1);
			ok = true;
		}
		s = GetSearchResults(s);
		if (ok) {
			return (Integer.parseInt(s, 10));
		}
		return 0;
	}

	public String GetDisplayName(String SubSearchEngine) {
		return kName;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * The key is ignored; every caller gets the same lazily loaded icon.
	 */
	public ImageIcon GetImage(String key) {
		if (mImage == null)
			mImage = GetImageIcon(kImagePath);
		return mImage;
	}

	public String GetName() {
		return kName;
	}

	public String GetNext(String page, String query) throws Exception {
		String s = GetNextWithPrefix("http://euroseek.com",LastPage(page,GetNextRegExPattern()));
		// A null result means no next link was produced and is returned as is. A link holding %3a
		// or %3A is URL-decoded, then each whitespace run becomes '+': "string=link%3Aa.com+b"
		// decodes to "string=link:a.com b" and ends as "string=link:a.com+b".
		if (s != null) {
			if (s.indexOf("%3a") != -1 || s.indexOf("%3A") != -1) {
				s = java.net.URLDecoder.decode(s, "UTF-8");
			}
			s = s.replaceAll("\\s+", "+");
		}
		return s;
	}

	public URL GetQueryURL(String URL, int pageNo, String currentQuery) throws MalformedURLException, UnsupportedEncodingException {
		URL = new StringBuffer("link:").append(java.net.URLEncoder.encode(URL, "UTF-8")).toString();
		String url = "http://euroseek.com";
		// Any pageNo other than 0 yields the bare site root.
		if (pageNo == 0)
			url = new StringBuffer(url).append("/system/search.cgi?mode=internet&string=").append(URL).append("&language=en").toString();
		return new URL(url);
	}

	public URL GetQueryURL(String URL, int pageNo, String currentQuery,	Object params) throws MalformedURLException, UnsupportedEncodingException {
		return null;
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add("Euroseek");
		}
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String page, ArrayList urls, HashSet domains, String query) throws Exception {
		Matcher m = GetExcludeSponsoredRegExPattern().matcher(page);
		// Group 1 runs from the results heading to the end of the page, so links that appear
		// before it are skipped; without the heading the whole page is scanned.
		if (m.find()) {
			String sub = m.group(1);
			GetURLs(urls, domains, sub, GetRegExPattern(),"UTF-8");
		} else {
			GetURLs(urls, domains, page, GetRegExPattern(),"UTF-8");
		}
	}

	public boolean IsLastPage(int count, String page, String nextQuery, boolean useSynonimSearch) throws Exception {
		// Returns before the inherited check runs when synonym search is off.
		if (!useSynonimSearch)
			return true;
		else
			return IsLastPage(count, page);
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public void BuildSEParameters() {
		mSeParams = new HashMap();
		
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public String GetParameterDescription(String key, int no) {
		return null;
	}

	public int[] GetParameterType(int no) {
		return null;
	}

	public URL GetQuery(String url, String searchEngine,HashMap queries, int index) throws MalformedURLException {
		String query = null;
		try {
			// Any exception from encoding leaves query null, so the raw url is used instead;
			// unlike GetQueryURL, no link: prefix is added.
			query = URLEncoder.encode(url, "UTF-8");
		} catch (Exception ex) {
		}

		if (query == null)
			query = url;

		// The url parameter is reused to hold the result URL string.
		url = "http://euroseek.com";
		if (index == 0)
			url = new StringBuffer(url).append("/system/search.cgi?mode=internet&string=").append(query).append("&language=en").toString();
		return new URL(url);
	}

	public HashMap GetQueryParameters(String value) {
		if (mSeParams == null) {
			mSeParams = new HashMap();
		} 
		return mSeParams;
	}

	public String GetValueDescription(String key, int no, int no1) {
		return null;
	}
	
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile("<div\\s+align=\"left\"\\s+class=\"searchlinktext\">\\s+<a href=\"(.*?)\"", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetExcludeSponsoredRegExPattern() {
		if (mExcludeSponsoredRegEx == null) {
			// (.*) with DOTALL is greedy, so the capture extends to the last character of the
			// page.
			mExcludeSponsoredRegEx = Pattern.compile(">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mExcludeSponsoredRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\">\\s*next", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	private Pattern GetExtractPattern() {
		if (mExtractPattern == null) {
			// Needs whitespace after "(" and reads the total lazily up to the first ")", e.g. "(
			// 1-10 of 1,234)" captures "1,234".
			mExtractPattern = Pattern.compile("[(]\\s+\\d+-\\S+\\s+of\\s+(.*?)[)]", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mExtractPattern;
	}
}
