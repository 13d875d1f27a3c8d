/*
 * Adapts one search site to the program's search-engine interfaces: it builds query URLs for a
 * phrase and page, then reads the hit count and result links out of the returned HTML using two
 * regular expressions that are compiled on first use and shared by all instances. The constructor
 * registers one sub-engine keyed "A9", and the property getters read it back from inherited maps.
 * Paged requests go through GetQueryURLForPageN, which delegates to GetQueryURL.
 * ExtractURLsFromPage fills the caller's list and then reports the page as the last one.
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

public class A9
extends SearchEngine
implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {
    private static final int kDefaultResultsPerPage = 10;
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/a9.gif";
    /**
     * Static, so every instance uses the same compiled pattern once GetRegExPattern has built it.
     */
    private static Pattern mRegExPattern = null;
    private static Pattern mNoResultsRegExPattern = null;
    
    public A9() {
	super();
	AddSubSearchEngine("A9", "com/evdevel/awebrank/searchengine/a9.gif", "en", "us", false, false, kGen);
    }

    public String GetDisplayName(String name) {
	return "A9";
    }

    public String GetCategory(String name) {
	return mProperties.get(name).getCategory();
    }

    public String[] GetLanguage(String name) {
	return mProperties.get(name).getLanguage();
    }

    public String[] GetCountry(String name) {
	return mProperties.get(name).getCountry();
    }

    public boolean GetSearchInCountry(String name) {
	return mProperties.get(name).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String name) {
	return mProperties.get(name).isSearchInLanguage();
    }

    /**
     * The list is built only once, from the keys of mImagePaths, so keys added after the first
     * call do not appear in it.
     */
    public ArrayList GetSubSearchEngineList() {
	if (mSubSearchEngineList == null) {
	    mSubSearchEngineList = new ArrayList();
	    Enumeration en = this.mImagePaths.keys();
	    while (en.hasMoreElements()) {
		mSubSearchEngineList.add(en.nextElement());
	    }
	}
	return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query query, int m, String key)
    throws MalformedURLException, UnsupportedEncodingException {
	URL url = null;

	// m is one-based and GetQueryURL takes a zero-based page, so m - 1 gives p=m; the page is
	// also passed in the pw parameter appended below.
	url = GetQueryURL(query, m - 1, key);
	if (url == null)
	    return null;
	
	// The base URL already has a query string, so this adds '&'; with m = 3 the URL ends in
	// "&p=3&pw=3".
	String u = url.toString() + "&pw=" + m;
	url = new URL(u);
	
	return url;
    }

    /**
     * Uses ten results per page in the inherited calculation.
     */
    public int GetPageAproximationForPosition(int m) {
	return GetPageAproximationForPosition(m, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query query, int m, String key)
    throws MalformedURLException, UnsupportedEncodingException {
	URL url = null;
	// URLEncoder turns spaces into '+', so they are rewritten as %20; "red car" becomes
	// "red%20car". A literal plus is already encoded as %2B and is not affected.
	String q = URLEncoder.encode(query.GetName(), "UTF-8").replaceAll("[+]", "%20");
	String u = "http://www.a9.com/-/layout/snippet.jsp?q=" + q;
	// The page index m is zero-based, so m = 0 sends p=1.
	u += "&dtile=web&dptp=xmlhttp&pageUrl=http%3A%2F%2Fa9.com%2Fwindows&searchUrl=http%3A%2F%2Fa9.com%2F&p=" + (m + 1);
	url = new URL(u);
	return url;
    }
    
    public String ExtractResultsFromPage(String page, String key)
    throws Exception{
	boolean results = false; 
	String totalresults = null;

	// Only the first match is used. The captured token goes through GetSearchResults, and when
	// there is no match the method returns "0".
	Matcher matcher = GetNoResultsRegExPattern().matcher(page);
	if (matcher.find()) {
	    totalresults = matcher.group(1);
	    results = true;
	    totalresults = GetSearchResults(totalresults);
	}
	if (results)
	    return totalresults;

	return "0";
    }

    public boolean ExtractURLsFromPage(String page, ArrayList results, String key) throws Exception {
	GetURLsFromPage(page, results, key);
	// GetNext always returns null, so this clears any earlier next-page URL.
	mNextPageURL = GetNext(page, key);
	// Because false is passed, IsLastPage returns true and every page counts as the last.
	return IsLastPage(results.size(), mNextPageURL, key, false);
    }

    public String GetNext(String page, String key) throws Exception {
    	return null;
    }

    public void GetURLsFromPage(String page, ArrayList results, String key) throws Exception {
    	GetURLs(results, page, GetRegExPattern(), "UTF-8");
    }
    
    public boolean IsLastPage(int n, String next, String key, boolean b) throws Exception {
	return ! b;
    }
    
    public String GetName() {
	return "A9";
    }

    /**
     * A null key uses the single cached mImage. Any other key gets its own cache entry, but all
     * keys load the same image path.
     */
    public ImageIcon GetImage(String key) {
	if (key == null) {
	    if (mImage == null)
		mImage = GetImageIcon(kImagePath);

	    return mImage;
	} 
	else {
	    ImageIcon icon = mImageObjects.get(key);
	    if (icon == null) {
		icon = GetImageIcon(kImagePath);
		mImageObjects.put(key, icon);
	    }

	    return icon;
	}
    }

    public String GetEncoding() {
	return "UTF-8";
    }

    public String GetImageName(String key) {
	return mImagePaths.get(key);
    }

    /**
     * The query is added as given, without encoding, and a plain string is returned rather than a
     * URL.
     */
    public String GetQueryForPageN(String query, int z) {
	return "http://a9.com/" + query + "?pw=" + z;
    }

    public String GetSubmissionURL(String key) {
    	return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Only the key "Google" has no parent; every other key, including "A9", is grouped under
     * "Google".
     */
    public String GetGroupParent(String key) {
	if (key.equals("Google")) {
	    return null;
	}
	return "Google";
    }
    
    public String GetDescriptionURL(String key) {
    	return "a9.html";
    }
    
    public String GetImageURL(String key) {
    	return "a9.gif";
    }
    
    private Pattern GetNoResultsRegExPattern() {
	if (mNoResultsRegExPattern == null) {
	    // The lazy group stops at the first whitespace after the count div's opening tag, so it
	    // captures only the first token.
	    mNoResultsRegExPattern = Pattern.compile("<div\\s+class=\"resResultCount\">(.*?)\\s+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}
	return mNoResultsRegExPattern;	
    }

    private Pattern GetRegExPattern() {
    	if (mRegExPattern == null) {
    	    // Captures the href value that follows a closing quote and whitespace and comes before
    	    // a target attribute.
    	    mRegExPattern = Pattern.compile("\"\\s+href=\"(.*?)\"\\s+target", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mRegExPattern;
    }
}
