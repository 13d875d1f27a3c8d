/*
 * Adapts a search registered under the "blog" category to the SearchEngine framework, with a
 * default sub-engine and a second one registered with "ja" and "jp" codes. The parsing methods
 * pick a separate pattern set and base URL by comparing the sub-engine name with kSENameJP, while
 * GetQueryURL makes the same choice from its aCountry argument. Query URLs always address the
 * first page with fixed authority and language parameters, and GetQueryURLForPageN adds a "start"
 * offset for later pages. ExtractURLsFromPage collects the links, then stores the next-page link
 * in mNextPageURL through GetNext.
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

public class Technorati extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	/**
	 * Page size used both for the start offset in GetQueryURLForPageN and for the position-to-page
	 * estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Technorati";
	private static final String kSENameJP = "Technorati.jp";
	private static final String kSEName = "Technorati";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/technorati.gif";
	private static final String kRegEx = "<a\\s+rel=\"bookmark\"\\s+class=\"url\"\\s+href=\"(?:[^\"]*?more\\s+information\\:\\s*)*(.*?)\">";
	private static Pattern mRegEx;
	 
	/**
	 * The greedy "html.*" backtracks from the end of the page, so the last link whose text starts
	 * with "next" is captured.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\">next";
	private static Pattern mNextRegEx;

	/**
	 * Captures the text between the subject span and "results for": "<span class="subject"> 1,234
	 * results for" yields "1,234".
	 */
	private static final String kNoResultsRegEx = "<span\\s+class=\"subject\">\\s+(.*?)\\s+results\\s+for";
	private static Pattern mNoResultsRegEx;
	
	/**
	 * For "<h2>abc 1,234 xyz</h2>", the lazy group grows to "1,234", because after "1" the
	 * non-digit run "," is followed by digits, not "</h2>".
	 */
	private static final String kNoResultsRegExJP = "title=\"RSS[^\"]*?\">RSS[^<]*?</a>\\s+</div>\\s+<h2>\\D+(.*?)\\D+</h2>";
	private static Pattern mNoResultsRegExJP;
	
	/**
	 * Captures the href of the first h2 anchor that follows an li.
	 */
	private static final String kRegExJP = "<li>.*?<h2><a\\s+href=\"(.*?)\">";
	private static Pattern mRegExJP;
	
	/**
	 * The "." before &raquo; matches exactly one character of the localized "next" label.
	 */
	private static final String kNextRegExJP = "<html.*<li\\s+class=\"next\"><a\\s+href=\"(.*?)\">.\\s+&raquo;";
	private static Pattern mNextRegExJP;
	
	private static final String kURL = "http://www.technorati.com";
	private static final String kURLJP = "http://www.technorati.jp";
	
	public Technorati() {
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "blog");
		// GetImageName reports this image path for the second sub-engine, while GetImage loads
		// kImagePath for every country.
		AddSubSearchEngine(kSENameJP, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "blog");
	}

	public String GetDisplayName(String aSearchEngine) {
		// Only kSENameJP gets its own display name; any other name maps to kSEName.
		if (aSearchEngine.equals(kSENameJP))
			return "Technorati Japan";
		else
			return kSEName;
	}
	
	public String GetCategory(String aSearchEngine) { 
		// aSearchEngine is expected to be a name registered in the constructor.
		return mProperties.get(aSearchEngine).getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine) {
		return mProperties.get(aSearchEngine).getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine) {
		return mProperties.get(aSearchEngine).getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine) {
		return mProperties.get(aSearchEngine).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine) {
		return mProperties.get(aSearchEngine).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList() {
		// Built once from the image-path keys and then cached.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements(); ) {
				mSubSearchEngineList.add(en.nextElement());				
			}
		}
		
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		// aCountry is passed through, so it also chooses the host for later pages.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		
		if (url == null)
			return null;
			
		// Page 1 or lower returns the base URL; page 3 appends "&start=20", that is 10 * (3 - 1),
		// after the query string from GetQueryURL.
		if (aPageNumber <= 1)
			return url;
	
		String str = url.toString();
		if (aPageNumber > 1)
			str += "&start=" + (kDefaultResultsPerPage * (aPageNumber - 1));
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String str = null;
		
		// The host is chosen by comparing aCountry with kSENameJP, so aCountry must not be null.
		if (aCountry.equals(kSENameJP))
			str =  kURLJP;
		else
			str = kURL;
			
		// aPageNumber is ignored; the URL always addresses the first page
		str = str + "/search/" + query + "?authority=a4&language=en";
		
		return new URL(str);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		Pattern pn = null;
		
		// Any name other than kSENameJP uses the default count pattern.
		if (aSEName.equals(kSENameJP))
			pn = GetNoResultsRegExJPPattern();
		else 
			pn =  GetNoResultsRegExPattern();
		
		Matcher mt = pn.matcher(aPage);
		
		if (mt.find()) {
			String result = null;
			
			result = mt.group(1);
			result = GetSearchResults(result);
			
				return result;
		}
		
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		
		mNextPageURL = GetNext(aPage, aSEName);
		
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	public String GetNext(String aPage, String aSEName) throws Exception {
		String result = null;
		
		if (aSEName.equals(kSENameJP))
			result = GetNextWithPrefix(kURLJP, LastPage(aPage, GetNextRegExJPPattern()));
		else
			result = GetNextWithPrefix(kURL, LastPage(aPage, GetNextRegExPattern()));
		
		// Strips every whitespace run, so an href broken across lines still becomes one URL
		// string.
		result = result.replaceAll("\\s+", "");
		
		return result; 
	}
	
	public void GetURLsFromPage(String aPage,  ArrayList aResult, String aSEName) throws Exception {
		// Both branches parse in UTF-8, and only the pattern differs between them.
		if (aSEName.equals(kSENameJP))
			GetURLs(aResult, aPage, GetRegExJPPattern(), "UTF-8");
		else
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8"); 
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, 
			String aSEName, boolean aNewResults) throws Exception {
		// A false aNewResults makes this return true regardless of the size and the next link.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country shares one cached icon, and each other country caches its own copy loaded
		// from kImagePath.
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;			
		} else {
			ImageIcon image = mImageObjects.get(aCountry);
			
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			
			return image;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
		
    /**
     * Each of the six pattern getters compiles its constant on first use into a static field
     * shared by all instances, with DOTALL letting "." span lines.
     */
    private Pattern GetRegExPattern() {
    	if (mRegEx == null)
    		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
    	if (mNextRegEx == null)
    		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
    	if (mNoResultsRegEx == null)
    		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNoResultsRegEx;
    }
    
    private Pattern GetRegExJPPattern() {
    	if (mRegExJP == null)
    		mRegExJP = Pattern.compile(kRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mRegExJP;
    }
    
    private Pattern GetNextRegExJPPattern() {
    	if (mNextRegExJP == null)
    		mNextRegExJP = Pattern.compile(kNextRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNextRegExJP;
    }
    
    private Pattern GetNoResultsRegExJPPattern() {
    	if (mNoResultsRegExJP == null)
    		mNoResultsRegExJP = Pattern.compile(kNoResultsRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNoResultsRegExJP;
    }
}
