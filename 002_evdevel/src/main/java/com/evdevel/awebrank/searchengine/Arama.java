/*
 * Adapts the Arama web search to the shared SearchEngine framework. It builds query URLs and
 * parses fetched HTML with three regular expressions: one for result links, one for the next-page
 * link and one for the total hit count. Parsing and URL building share state, because
 * ExtractURLsFromPage stores the next-page address in mNextPageURL and GetQueryURL reads it back
 * for any nonzero page number. A page must therefore be parsed before the following one is
 * requested. The compiled patterns are static and built on first use, so all instances share them.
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

public class Arama extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser{
	static private final int kDefaultResultsPerPage = 10;
    static private final String kName = " Arama";
    static private final String kImagePath = "com/evdevel/awebrank/searchengine/arama.gif";
    /**
     * Group 1 is the href of a result anchor inside a full-width borderless table; it stops at the
     * closing quote or at the first '&' parameter, so any query string after it is dropped. The
     * anchor must open in a new window and carry class b before the bold title.
     */
    static private final String kRegEx = "<table\\s+width=100%\\s+border=0.*?\\s+<a\\s+href=\"(.*?)(?:\"|&\\S+)\\s+TARGET=\"*_blank\"*(?:><STRONG)*\\s*class=\"*b\"*><b>";
    static private Pattern mRegEx;
    
    /**
     * The greedy ".*" after "<html" moves the match to the last link whose text begins with
     * "Sonraki"; group 1 is that link's href.
     */
    static private final String kNextRegEx = "<html.*HREF=\"(.*?)\"><b><BR>Sonraki";
	static private Pattern mNextRegEx;
	
	/**
	 * Group 1 is the bold hit count; each "." in the surrounding words matches any single
	 * character, line breaks included under DOTALL.
	 */
	static private final String kNoResultsRegEx = "sorgulamas.nda\\s+<B>(.*?)</B>\\s+adet\\s+sonu.\\s+bulundu";
	static private Pattern mNoResultsRegEx;	
	
	static private final String kSEName = "Arama";
	static private final String kSEURL = "http://www.arama.com";

    /**
     * Registers one sub-engine named kSEName; the getters below look it up in mProperties by name,
     * so a name that was never registered yields a null entry and a NullPointerException.
     */
    public Arama(){	
        AddSubSearchEngine(kSEName,kImagePath, "tr", "tr", false, false,"gen");
    }
    public String GetDisplayName(String aSearchEngine) {
        return kSEName;
    } 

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
     * The list is built once from the keys of mImagePaths and then returned as the same object, so
     * names registered after the first call are not added.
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
	 * Always starts from the first-page URL; page 1 or below returns it unchanged, and page N
	 * appends "sayfa=N-1", so page 3 gives "&sayfa=2".
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		
		if (aPageNumber <= 1)
			return url;
		
		String urlString = url.toString();
		urlString += "&sayfa=" + (aPageNumber - 1);
		return new URL(urlString);
	}
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage); //10 results per page
		
	}
	/**
	 * Page 0 builds a fresh UTF-8 encoded search URL; any other page number discards both kSEURL
	 * and the query and uses the mNextPageURL saved by the last ExtractURLsFromPage call.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if(aPageNumber == 0){
			url += "/search.php3?q="+ query + "&x=0&y=0&weborcat=web";
		}else{
			url = mNextPageURL;
		}
		
        return new URL(url);
	}
	/**
	 * Returns the matched count after GetSearchResults processes it, or "0" when the page has no
	 * count sentence.
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		if(matcher.find()){
			noResults = matcher.group(1);			
			noResults = GetSearchResults(noResults); 
			return noResults;
		}
		return "0";
	}
	/**
	 * Results are collected first and the next link is then stored for GetQueryURL; passing true
	 * leaves the last-page decision to the base IsLastPage check alone.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {		
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	public String GetNext(String aPage, String aSearchEngineName) throws Exception{
		String nextUrl = kSEURL;
		return GetNextWithPrefix(nextUrl, LastPage(aPage, GetNextRegExPattern()));
    }	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {	
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");		
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,	String aSEName, boolean aNewResults) throws Exception {
		// A false aNewResults ends paging whatever the result size or next link.
		return IsLastPage(aResultSize, aNextPageURL) || aNewResults == false;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country shares one cached icon; each other country gets its own cache entry, all
		// loaded from the same kImagePath.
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
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);						
	}
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	public String GetGroupParent(String aSubSearchEngineName){
		
		if (aSubSearchEngineName.equals("Google"))
			return null;
		else
			return "";
	} 
	
	public String GetDescriptionURL(String aSearchEngineName){
		
		return "google.html";
	}
    public String GetImageURL(String aSearchEngineName){
    	
    	return "google.gif";
    }

	/**
	 * Compiled lazily; DOTALL lets a match span line breaks and CASE_INSENSITIVE ignores tag case.
	 */
	private Pattern GetRegExPattern(){
    	if (mRegEx==null)
    		mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    	return mRegEx;
    }
	private Pattern GetNextRegExPattern(){
		if(mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
	private Pattern GetNoResultsRegExPattern(){
		if(mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

	
}
