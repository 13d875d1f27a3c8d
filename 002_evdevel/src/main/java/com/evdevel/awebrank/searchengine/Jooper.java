/*
 * Queries a single search engine registered as one sub-engine and parses its result pages into
 * result URLs, a next-page link and an "about N" result total. A page URL is either rebuilt from
 * the query with a "start" offset (GetQueryURLForPageN) or taken from mNextPageURL, which
 * ExtractURLsFromPage fills from the last parsed page. ExtractURLsFromPage always reports the last
 * page when IsLastPage gets false for new results, and it passes true, so only the count and next
 * link decide there. The patterns are compiled lazily into shared static fields.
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

public class Jooper
extends SearchEngine
implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
    
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Jooper";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/jooper.gif";
	
    /**
     * Captures each result link's href, as written in the page, from an anchor with target "_self"
     * at the start of a top-aligned table cell.
     */
    private static final String kRegEx = "<td\\s+width=\"[^\"]*?\"\\s+valign=\"top\"\\s*>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_self\">";
	private static Pattern mRegEx;
	
	/**
	 * The greedy "<html.*" makes the capture the href of the last link whose text is in
	 * parentheses and which is followed by another link.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">\\([^<]*?\\)</a>[^<]*?<a\\s+href=\"[^\"]*?\">";
	private static Pattern mNextRegEx;
	
	/**
	 * Captures the total after "of about", with or without bold tags; "Results <b>1 - 10</b> of
	 * about <b>1,234</b> for" yields "1,234".
	 */
	private static final String kNoResultsRegEx = "Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+(?:<b>)?(.*?)(?:</b>)?\\s+for";
	private static Pattern mNoResultsRegEx;
	
	private static final String kSEName = "Jooper";	
	private static final String kSEURL = "http://jooper.com/search.php";	

    public Jooper() {
        // Only one sub-engine is registered, so the list built by GetSubSearchEngineList holds a
        // single name.
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }
    
	/**
	 * Returns the same name for any argument.
	 */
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
	
	
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList==null){
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
	/**
	 * Pages 0 and 1 both return the first-page URL. For higher pages the offset is the page number
	 * minus one times the results per page, so page 3 appends "&start=20".
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
	    
	    // Page 0 always builds a fresh URL from the query, so this method does not depend on
	    // mNextPageURL.
	    URL url = GetQueryURL(aQuery, 0, aSearchEngineName);
		if (url==null)
			return null;
		if (aPageNumber<=1)
			return url;
		String str = url.toString();		
		str += "&start="+((aPageNumber-1)*kDefaultResultsPerPage);
	    return new URL(str);	   	    
	}

	
	public int GetPageAproximationForPosition(int aPosition){
		
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
	    	    
	    // Form-encodes the query as UTF-8 before appending it as the "keywords" parameter.
	    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
	    
	    String url = kSEURL;
	    
		if (aPageNumber == 0){
			url += "?keywords=" + query;
		} else{
			// A nonzero page ignores the query and reuses the link saved by the last
			// ExtractURLsFromPage call.
			url = mNextPageURL;
		}		
		return new URL(url);
	}

	   
	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception{		
	    	
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);			
		String result = null;
		if(matcher.find()){
			result = matcher.group(1);
		    // The raw capture goes through GetSearchResults; when nothing matches, "0" is
		    // returned.
		    result = GetSearchResults(result);
		  return result;		  
		}else{		  
			return "0";
		}		
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception{
		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		// Stored in the shared field so the following GetQueryURL call with a nonzero page uses
		// it.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);		
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {	
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	 }
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
	
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());	
    }

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception {

	    // False for aNewResults forces the last page whatever the count and next link show.
	    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;        
	}	

	public String GetName(){
		return kName;
	}
	
	public ImageIcon GetImage(String aSearchEngineName){
			
		if (aSearchEngineName == null){
			if (mImage==null){
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}else{
			// Every name gets the same icon file, but the loaded icon is cached separately under
			// each name.
			ImageIcon image = mImageObjects.get(aSearchEngineName);
			if (image==null){
				image =  GetImageIcon(kImagePath);
				mImageObjects.put(aSearchEngineName, image);
			}
			return image;			
		}
	}	
	
	public String GetEncoding(){
		return "UTF-8";
	}	

	public String GetImageName(String aSearchEngineName){
		return mImagePaths.get(aSearchEngineName);
	}

	/**
	 * Returns the same fixed value for any engine name.
	 */
	public String GetSubmissionURL(String aSearchEngineName){	
	    return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSearchEngineName){		
		// Null only for one fixed name; any other name, including this engine's own, gives an
		// empty string.
		return (aSearchEngineName.equals("Google")) ? null : "";			
	}

	public String GetDescriptionURL(String aSearchEngineName){		
		return "google.html";		
	}

	public String GetImageURL(String aSearchEngineName){		
		return "google.gif";
	}	
	
    /**
     * Built once and then reused by every instance; DOTALL lets "." span the page's line breaks.
     */
    private Pattern GetRegExPattern(){
    	if (mRegEx == null){
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
		return mRegEx;
    }
    
    private Pattern GetNextRegExPattern(){
		if (mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern(){
		if (mNoResultsRegEx == null){
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
    }
}
