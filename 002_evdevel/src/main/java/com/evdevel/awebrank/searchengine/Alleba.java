/*
 * Adapts one search site to the shared search-engine framework: it builds the first query URL from
 * the encoded query text, then scrapes each results page with case-insensitive, dot-all regular
 * expressions for links, titles, descriptions, the Next link and the result count.
 * ExtractURLsFromPage stores the scraped Next link in mNextPageURL, and GetQueryURL reads it back
 * for any page after the first, so a page must be parsed before the following one is requested.
 * The compiled patterns are cached in static fields on first use and shared by all instances.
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

public class Alleba extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {

	private static final int kDefaultResultsPerPage = 10;
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/alleba.gif";
	
	private static final String kName = " Alleba";
	private static final String kSEName = "Alleba";
	
	private static final String kSEUrl = "http://www.alleba.com/search/";
	
	/**
	 * Group 1 is the link href and group 2 the title text; the optional tail fills group 3 with a
	 * description only when one appears before the next resultset paragraph, because the (?!...)
	 * guard stops the lazy scan from crossing into the following result.
	 */
	private static final String kRegEx = 
	
		"<p\\s+class=\"resultset[^\"]*?\"><span\\s+class=\"title\"><a\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)\\s*</a>" +		// <p class="resultset"><span class="title"><a href="abnormal.htm" target="_blank">
		"(?:(?:(?!<p\\s+class=\"resultset).)*?<span\\s+class=\"description\">\\s*(.*?)\\s*</span>)?";	// <span class="description">
	
	private static Pattern kRegExPattern = null;
	
	/**
	 * The greedy .* after <body makes the match settle on the last anchor whose text starts with
	 * Next, and group 1 is that anchor's href.
	 */
	private static final String kNextRegEx = "<body.*<a\\s+href=\"([^\"]*?)\"[^>]*?>Next";
	private static Pattern kNextRegExPattern = null;
	
	/**
	 * Group 1 is whatever sits inside the strong tags after "of about"; it is handed to
	 * GetSearchResults as raw HTML.
	 */
	private static final String kNoResultsRegEx = "</strong>\\s*of\\s*about\\s*<strong>(.*?)</strong>";
	private static Pattern kNoResultsRegExPattern = null;
	
	public Alleba() {
		
		// Registers the single sub-engine; the mProperties entries read by the getters below are
		// keyed by this name.
		AddSubSearchEngine(kSEName, kImagePath,  "en", "ph", false, false, "gen");
	}
	
    public boolean ExtractURLsFromPage(String pageContent, ArrayList urls, String searchEngineName) throws Exception {

    	GetURLsFromPage(pageContent, urls, searchEngineName);
    	// Kept as instance state because GetQueryURL uses it for every request after the first
    	// page.
    	mNextPageURL = GetNext(pageContent, searchEngineName);
    	
        // Passing true leaves the decision to the base check on the count and the Next link.
        return IsLastPage(urls.size(), mNextPageURL, searchEngineName, /* dontKnowExactNumber = */ true);
    }

	public void GetURLsTitleDescriptionFromPage(String pageContent, ArrayList urls, String searchEngineName,
			boolean withDescription) throws Exception {
		
		// The incoming name is translated through GetSearchEngineName before parsing, unlike the
		// three-argument overload.
		GetURLsFromPage(pageContent, urls, GetSearchEngineName(searchEngineName), withDescription);		
	}

	public void GetURLsFromPage(String pageContent, ArrayList urls, String searchEngineName) throws Exception {

		GetURLsFromPage(pageContent, urls, searchEngineName, /* linkOnly = */ false);		
	}

	public void GetURLsFromPage(String pageContent, ArrayList urls, String searchEngineName, boolean linkOnly) throws Exception {
		
		GetURLs(urls, pageContent, GetRegExPattern(), "UTF-8", linkOnly);		
	}

	public String GetNext(String pageContent, String searchEngineName) throws Exception {
		
		// LastPage applies the Next pattern to the page, and its result is combined with kSEUrl by
		// GetNextWithPrefix.
		return GetNextWithPrefix(kSEUrl, LastPage(pageContent, GetNextRegExPattern()));
	}

	public boolean IsLastPage(int numberOfItems, String nextPageURL, String searchEngineName, boolean dontKnowExactNumber) throws Exception {

    	// When dontKnowExactNumber is false the method always reports the last page, whatever the
    	// item count or Next link.
    	return IsLastPage(numberOfItems, nextPageURL) || (!dontKnowExactNumber);
	}

	public String ExtractResultsFromPage(String pageContent, String searchEngineName) throws Exception {

	    Matcher matcher = GetNoResultsRegExPattern().matcher(pageContent);
	    
	    String results = null;
	    boolean found = false;
	    
	    if (matcher.find()) {
	    
	        found = true;
	        
	        String resultsHTML = matcher.group(1);	        
	        results = GetSearchResults(resultsHTML);
	    }

		if (found) {
		
            return results;
		}
    
        // A page without the count text yields "0" rather than null.
        return /* results = */ "0";
	}

	public String GetCategory(String searchEngineName) {

		return mProperties.get(searchEngineName).getCategory();
	}

	public String[] GetCountry(String searchEngineName) {

		return mProperties.get(searchEngineName).getCountry();
	}

	public String GetDisplayName(String searchEngineName) {
		
		return kSEName;
	}

	public String GetEncoding() {

		return "UTF-8";
	}

	public ImageIcon GetImage(String searchEngineName) {

		if (searchEngineName == null)
		{
			// A null name shares one lazily loaded icon in mImage; named lookups get their own
			// cache entry, though both load the same image path.
			if (mImage == null) { mImage = GetImageIcon(kImagePath); }
			
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(searchEngineName);
		
		if (image == null)
		{
			mImageObjects.put(searchEngineName, image = GetImageIcon(kImagePath));
		}
		
		return image;
	}

	public String[] GetLanguage(String searchEngineName) {

		return mProperties.get(searchEngineName).getLanguage();
	}

	public String GetName() {
		
		return kName;
	}

	public URL GetQueryURL(Query query, int startPage, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		
		String url = "";
		
		// Encoded with the charset from GetEncoding, so a query such as "a b" becomes "a+b".
		String searchWord = URLEncoder.encode(query.GetName(), GetEncoding());
				
		if (startPage == 0)
		{	// [1] http://www.alleba.com/search/?q=Alleba&button=Search&t=web
			
			url = kSEUrl + "?q=" + searchWord + "&button=Search&t=web";
			
		}
		else
		{	// [3] http://www.alleba.com/search/?q=Alleba&button=Search&t=web&start=10
			
			// No URL is built here; it is exactly what the last ExtractURLsFromPage call stored.
			url = mNextPageURL;
		}
		
		return new URL(url); 
	}

	public boolean GetSearchInCountry(String searchEngineName) {

		return mProperties.get(searchEngineName).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String searchEngineName) {

		return mProperties.get(searchEngineName).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		
		// Built once from the mProperties keys on first call; later calls return the same list
		// object.
		if (mSubSearchEngineList == null) {
		
			mSubSearchEngineList = new ArrayList();
			
			Enumeration e = mProperties.keys();
			while (e.hasMoreElements())	mSubSearchEngineList.add(e.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int page, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException {

		URL start = GetQueryURL(query, /* startPage = */ 0, searchEngineName);
		
		if (start == null) {
		
			return null;
		}
		
		// Example: page 3 appends &start=20, from (3-1)*10, to the first-page URL; page 1 or any
		// lower value returns the first-page URL unchanged.
		return (page <= 1) ? start : new URL(
				start.toString() + "&start=" + ((page-1) * kDefaultResultsPerPage)
		);
	}

	public int GetPageAproximationForPosition(int position) {
		
		// Assumes the site's fixed page size of 10 results.
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public String GetImageName(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getImagePath();
	}

	private Pattern GetRegExPattern() {
		
		if (kRegExPattern == null) {		
		
			// DOTALL lets .*? run across line breaks in the HTML, which the result and description
			// pattern depends on.
			kRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		}
		
		return kRegExPattern;
	}
	
	private Pattern GetNextRegExPattern() {
		
		if (kNextRegExPattern == null) {
			
			kNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		}
		
		return kNextRegExPattern;
	}
	
	private Pattern GetNoResultsRegExPattern() {
	
	    if (kNoResultsRegExPattern == null) {
	        
	        kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	    }
	    
	    return kNoResultsRegExPattern;
	}
}
