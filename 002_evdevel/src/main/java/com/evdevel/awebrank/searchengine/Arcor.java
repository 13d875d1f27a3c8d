/*
 * Adapts the Arcor web search to the SearchEngine framework, encoding queries and decoding result
 * links in ISO-8859-1. ExtractURLsFromPage pulls result targets out of redirect links and saves
 * the next-page href in mNextPageURL. GetQueryURL appends that href to kSEURL for any nonzero page
 * number, so each page must be parsed before the next is requested. Both patterns are static,
 * compiled once on first use and shared across instances.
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

public class Arcor extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser{
	static private final int kDefaultResultsPerPage = 10;
    static private final String kName = " Arcor";
    static private final String kImagePath = "com/evdevel/awebrank/searchengine/arcor.gif";
    static private final String kSEURL = "http://www.arcor.de/content/srearchresult.jsp";
    
    /**
     * Group 1 is the target address taken from the "url" parameter of a redirect link, whether the
     * parameter is written as "=", "%3D" or "%3Fu%3D"; it ends at the next "&amp;" or the closing
     * quote.
     */
    static private final String kRegEx = "</b>&nbsp;<a\\s+target=\"_blank\"\\s+href=\"(?:.*?)&amp;url(?:=|%3D|%3Fu%3D)(.*?)(?:&amp;\\S+|\")>";
    static private Pattern mRegExPattern;
    
    /**
     * The greedy ".*" picks the last "&gt;&gt;" link on the page; group 1 excludes '>' so it stays
     * inside the href attribute.
     */
    static private final String kNextRegEx = "<html.*href=\"([^>]*?)\">&gt;&gt;";
	static private Pattern mNextRegExPattern;
	
	public Arcor(){	
        // Registers the single sub-engine "Arcor" with the de.gif path, which GetImageName
        // returns; GetImage loads kImagePath instead.
        AddSubSearchEngine("Arcor","com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
    }
    public String GetDisplayName(String aSearchEngine) {
        return "Arcor";
    } 

     /**
      * An unregistered name finds no properties entry, and this getter and the ones below then
      * throw a NullPointerException.
      */
     public String GetCategory(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.getCategory();
    }
    public String[] GetLanguage(String aSearchEngine){
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.getLanguage();
    }
    public String[] GetCountry(String aSearchEngine){
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.getCountry();
    }
    public boolean GetSearchInCountry(String aSearchEngine){
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.isSearchInCountry();
    }
    public boolean GetSearchInLanguage(String aSearchEngine){
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.isSearchInLanguage();
    }
    /**
     * Built once from the keys of mImagePaths and then reused, so later registrations do not
     * appear.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null){
        	mSubSearchEngineList = new ArrayList();

            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
            	mSubSearchEngineList.add(en.nextElement()); 

        }

        return mSubSearchEngineList;
    }
	/**
	 * Page 1 or below keeps the base URL; page N adds "currentPage=N-1", so page 4 gives
	 * "&currentPage=3".
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		
		if (aPageNumber <= 1)
			return url;
		
		String urlString = url.toString();
		urlString += "&currentPage=" + (aPageNumber - 1);
		return new URL(urlString);
	}
	/**
	 * Delegates with kDefaultResultsPerPage, that is 10 results per page.
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage); //10 results per page
		
	}
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException{
		// ISO-8859-1 matches GetEncoding and the charset given to GetURLs, so each non-ASCII query
		// character is escaped as a single byte.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;
		// Page 0 builds the first search URL from the encoded keywords; any other number ignores
		// the query and appends the href last saved by ExtractURLsFromPage directly to kSEURL.
		if(aPageNumber == 0){
			url += "?scategorytype=web&Keywords="+ query;
		}else{
			url += mNextPageURL;
		}
		
        return new URL(url);
	}
	/**
	 * An empty next link marks the last page. A page that still has a next link but yields no
	 * results throws instead of being treated as a normal empty page.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {		
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
			
        mNextPageURL = LastPage(aPage, GetNextRegExPattern());
        boolean lastPage = mNextPageURL.length() == 0;
		
        if(!lastPage && aResult.size() == 0)
			throw new Exception("Empty result array.");
		
		return lastPage;
	}
	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);

            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null){
        	image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }  
        return image;
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);						
	}
	
	/**
	 * Unlike ExtractURLsFromPage, this neither stores the link nor checks results; a null or empty
	 * match both come back as "".
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception{
    	
		String nextUrl = LastPage(aPage, GetNextRegExPattern());
		
		if((nextUrl == null) || (nextUrl.length() == 0) ){
			nextUrl = "";
		}
		return  nextUrl;
    }
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}
    
	/**
	 * aSEName and aNewResults are ignored, so the decision rests only on the base check of result
	 * size and next link.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,	String aSEName, boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	/**
	 * Compiled lazily; DOTALL lets a match cross line breaks and CASE_INSENSITIVE ignores the case
	 * of tags and attributes.
	 */
	private Pattern GetRegExPattern(){
    	if (mRegExPattern==null)
    		mRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    	return mRegExPattern;
    }
	private Pattern GetNextRegExPattern(){
		if(mNextRegExPattern == null)
			mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegExPattern;
	}
	
}
