/*
 * Builds search-request URLs for a single sub-engine and pulls result links and the next-page link
 * out of the returned HTML. GetQueryURL forms the first-page URL from the UTF-8 encoded query
 * name, and GetQueryURLForPageN adds a result offset to it. ExtractURLsFromPage collects the links
 * and stores the next-page link in mNextPageURL. GetQueryURL then reads that field for any nonzero
 * page number, so a page must be parsed before the URL of the page after it is asked for. Both
 * regex patterns are compiled on first use into static fields shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * @see SearchEngine
 */
public class Bbc extends SearchEngine implements ISearchEngine, ISearchEngine2,
                                   ISearchEnginePageN, ISearchEngineParser {
	//blocks of 10 results per page
    private final static int kDefaultResultsPerPage = 10;
	private final static String kName = "BBC Engines";
	private final static String kSEURL = "http://search.bbc.co.uk";
	/**
	 * Captures the href of an anchor that follows an h3 opening tag; the flags make it
	 * case-insensitive and let it match across line breaks.
	 */
	private final static String kRegEx = "<h3[^<]*?><a\\s+href=\"(.*?)\"";
	private static Pattern mRegExPattern;
	/**
	 * The greedy ".*" after "<html" makes the capture the href of the last anchor on the page
	 * whose text starts with "Next".
	 */
	private final static String kNextRegEx = "<html.*href=\"([^>]*?)\"(?:[^>]*?)>Next";
	private static Pattern mNextRegExPattern;

	public Bbc() {
		// Registers the only sub-engine key, "Bbc"; the property getters and GetImageName look up
		// this key, so other names find no entry.
		AddSubSearchEngine("Bbc", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return "BBC";
	}

	public String GetCategory(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * Built once from the keys of mImagePaths and then cached, so sub-engines added after the
	 * first call do not appear.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements();) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
    	// Passing page 0 builds the base first-page URL and keeps mNextPageURL out of it.
    	URL url = GetQueryURL(aQuery, 0, aCountry);
    	if (url == null) return null;
    	// Pages 0 and 1 both return the unmodified first-page URL.
    	if (aPageNumber <= 1) return url;
    	String str = url.toString();
    	// "start" is the result offset of the page's first result; page 3 gives
    	// "&start=20".
    	str += "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
    	return new java.net.URL(str);
	}

    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");        
		String url = kSEURL;
    	// For a nonzero page the stored next link is appended to the host, so it must be a
    	// host-relative path captured from the previous page.
    	if (aPageNumber == 0 ) {
 			url += "/cgi-bin/search/results.pl?go=homepage&q=" + query
 	                + "&Search.x=29&Search.y=16&Search=Search&scope=all&tab=web";
    	} else {
    		url += mNextPageURL;
    	}
    	return new URL(url);
	}
    
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		// Stored without the host prefix because GetQueryURL adds it.
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());

		// No next link means last page; a page that has a next link but yields no results throws
		// instead of passing as an empty page.
		boolean lastPage = (mNextPageURL.length() == 0? true: false);
		if (!lastPage && aResult.size() == 0) {
			throw new Exception("Empty result array.");
		}
		return lastPage;
	}
	
	public String GetName() {
		return kName;
	}
    
	/**
	 * A null country is cached in mImage and any other country per key in mImageObjects; both load
	 * the same image file.
	 */
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/uk.gif");
			}
			return mImage;
		} else {
            ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = GetImageIcon("com/evdevel/awebrank/searchengine/uk.gif");
                mImageObjects.put(aCountry,image);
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
     * Unlike ExtractURLsFromPage, it passes the link through GetNextWithPrefix with the host,
     * turns null into "", and leaves mNextPageURL unchanged.
     */
    public String GetNext(String aPage, String aSearchEngineName)
			throws Exception 
	{
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		if (nextUrl == null || nextUrl.length() == 0) {
 			nextUrl = "";
		}
		return nextUrl;
	}
    
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	/**
	 * The name and aNewResults are ignored; only the inherited two-argument check decides.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	/**
	 * Compiled on first call and kept in a static field shared by all instances.
	 */
	private Pattern GetRegExPattern() {
		if (mRegExPattern == null) {
			mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExPattern;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegExPattern == null) {
			mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExPattern;
	}

}
