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

public class Exalead extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {

	private static final String	kImagePath	 = "com/evdevel/linkmanager/searchengine/exalead.gif";
	/**
	 * The lazy .*? lets the match cross lines from each resultContent div to the first title
	 * anchor after it, capturing that anchor's href.
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"resultContent\">.*?<a\\s+class=\"title\"\\s+href=\"(.*?)\"[^>]*?>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * [^"]*? keeps group 1 inside one attribute value, and the greedy .* picks the last href that
	 * still precedes the "Next page" label.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"([^\"]*?)\"[^>]*?>\\s*Next\\s+page",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * Captures the total after the end-index span, e.g. ...>10</span></span> of <span
	 * class="orange">1,234</span> gives "1,234".
	 */
	private static Pattern mExtractPattern = Pattern.compile("<span\\s+id=\"endIndex\">\\d+</span></span>\\s*of\\s+<span\\s+class=\"orange\">(.*?)</span>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	/**
	 * Runs on each construction and discards icons cached by earlier instances.
	 */
	public Exalead() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Exalead", kImagePath);
	}

	public String GetNext(String aPage, String currentQuery) throws Exception {
		return GetNextWithPrefix("http://www.exalead.com",LastPage(aPage,kNextRegExPattern));
	}

	public void GetURLsFromPage(String aPage, ArrayList urls, HashSet domains, String url) throws Exception {
		GetURLs(urls,domains,aPage,kRegExPattern,"UTF-8");
	}

	public boolean IsLastPage(int count, String page, String nextQuery, boolean useSynonimSearch) throws Exception { 
		// The inherited check always runs; synonym search off forces true.
		return IsLastPage(count,page) || !useSynonimSearch;
	}

	public URL GetQueryURL(String URL,int pageNo, String currentQuery) throws MalformedURLException, java.io.UnsupportedEncodingException {
		String query = java.net.URLEncoder.encode(URL,"UTF-8");
		String url = "http://www.exalead.com";
		if(pageNo == 0)
			url= new StringBuffer(url).append("/search/web/results/?q=link:").append(query).toString();
		return new URL(url);
	}

	public String GetName() {
		return "Exalead";
	}

	public ImageIcon GetImage(String key) {
		// A null key uses one shared icon; other keys cache separate icons, all loaded from
		// kImagePath.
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
		Matcher m = mExtractPattern.matcher(page);
		String s = new String("");
		boolean ok = false;
		// Only a matched total is parsed; cleaned text that is not a base-10 integer makes
		// parseInt throw NumberFormatException.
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
		// Built once from the image-path keys present at the first call, so it holds "Exalead".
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
		return "Exalead";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}
	
	public URL GetQueryURL(String URL,int pageNo, String currentQuery, Object param) {
		return null;
	}

	public URL GetQuery(String URL, String searchEngine,HashMap queries, int iIndex) throws MalformedURLException {
		String query = null;
		try {
			query = java.net.URLEncoder.encode(URL,"UTF-8");
		}catch (java.io.UnsupportedEncodingException ex) {
			query = URL;
		}
		
		String url = "http://www.exalead.com";
		if(iIndex == 0)
			url= new StringBuffer(url).append("/search/web/results/?q=").append(query).append("&x=0&y=0").toString();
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

	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException {
		String url = "http://www.exalead.com/search/web/results/?q=site%3A";
		// The domain is appended without encoding after a pre-encoded site%3A.
		url = new StringBuffer(url).append(aDomain).toString();
		return new URL(url);
	}
}
