/*
 * Builds search URLs for apexoo.com in UTF-8 and scrapes its result pages for linked URLs and the
 * hit count. Keyword and link: searches page through the start parameter that the caller's offset
 * supplies, and GetNext returns null for them. site: searches page through instance state instead.
 * GetSearchTargetQuery(domain) records the domain and sets page 1, each GetNext bumps the page and
 * rebuilds the URL, and GetQuery or GetQueryURL clear the flag so that GetNext stops paging. The
 * icon caches and the sub-engine list are static and shared by every instance.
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

/**
 * Encapsulates functionality for Apexoo search engine. 
 * @see SearchEngine
 *
 */
public class Apexoo extends com.evdevel.linkmanager.searchengine.SearchEngine
        implements com.evdevel.linkmanager.searchengine.ISearchEngine, com.evdevel.linkmanager.searchengine.ISearchKeyword, ISearchTargets{

	/**
	 * The file for this apexoo.com icon
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/apexoo.gif";
	private static final String kName = "Apexoo";
	
	/**
	 * Group 1 is the href of the first _self-target link after an element whose class is 'site' or
	 * 'linkItem'.
	 */
	private static final Pattern mRegExPattern = Pattern.compile(
			"class='(?:site|linkItem)'.*?<a\\s+href=\"(.*?)\"\\s+target=\"_self\">",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Group 1 is the total in "Results n - m of total </strong>", so "Results 1 - 10 of 1,234
	 * </strong>" gives "1,234".
	 */
	private static final Pattern mExtractResPattern = Pattern.compile(
			"Results\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+</strong>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage=null;
	
	private static ArrayList mSubSearchEngineList = null;
	
	private static Hashtable mImagePaths = null;
	private static Hashtable mImageObjects = null;
	
	 /**
	  * True while a site: search is being paged; mPageNumber and mCurrentDomain only matter while
	  * it is set.
	  */
	 boolean mSearchTargetQuery = false;
    
     /**
      * The page number of the site: search, starting at 1; the URL's start value is this number
      * minus one.
      */
     int mPageNumber = -1;
     
     String mCurrentDomain = null;
	
	/**
	 * Reassigns the shared static maps, dropping icons cached through earlier instances.
	 */
	public Apexoo(){
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kName,Apexoo.kImagePath);
	}
	
	/**
	 * Only site: queries are paged; keyword searches return null here.
	 */
	public String GetNext(String url_, String page_) throws Exception {
		
	    // Only search target queries are paged
	    if (mSearchTargetQuery) {
	        // If GetSearchTargetQuery("ex.com") gave start=0, the first call here sets page 2 and
	        // returns start=1, and the next call sets page 3 and returns start=2.
	        mPageNumber++;
	        return GetSearchTargetQuery(mCurrentDomain,true).toString();
            } else {
	                return null;
	            }
	}

	public void GetURLsFromPage(String page_, ArrayList url_, HashSet urlSet_, String host_) throws Exception {
		
	    GetURLs(url_,urlSet_,page_,mRegExPattern,"UTF-8");
	}

	/**
	 * Relies only on lastHref_; the offset and the page content are not checked.
	 */
	public boolean IsLastPage(int offset_, String host_, String page_, boolean lastHref_) throws Exception {
		
	    return !lastHref_;
	}

	public URL GetQueryURL(String userQuery_, int offset_, String host_) throws MalformedURLException, UnsupportedEncodingException {

		// Clears site: paging, so GetNext returns null for this query.
		mSearchTargetQuery = false;
		
        String query = URLEncoder.encode(userQuery_, "UTF-8");
		
		// offset_ goes into the start parameter unchanged.
		String urlString = "http://apexoo.com/search/?" +
		"token=link%3A"+query+"&Submit1=Search+with+Apexoo&start="+offset_;
									
		return new URL(urlString);

	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String seName_) {
		if(seName_==null){
			if(mImage == null)
					mImage = GetImageIcon(kImagePath);
					
			return mImage;
		}
		// Every non-null name maps to the same icon file, which is loaded once per name and
		// cached.
		ImageIcon imIcon = (ImageIcon)mImageObjects.get(seName_);
		if(imIcon==null){
			
			imIcon = GetImageIcon(Apexoo.kImagePath);
			mImageObjects.put(seName_,imIcon);
		}
		
		return imIcon;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * No match gives 0; otherwise the text cleaned by GetSearchResults must parse as a decimal
	 * int, or parseInt throws.
	 */
	public int ExtractResultsFromPage(String page_, String url_) throws Exception {

        boolean found = false;
        
        Matcher m = mExtractResPattern.matcher(page_);
        String noOfResults =  new String("");
        
        if(m.find()){
            
            found = true;
            noOfResults = m.group(1);
        }
        noOfResults = GetSearchResults(noOfResults);
        
        if (found)
            return Integer.parseInt(noOfResults,10);
        else return 0;
	}

	public ArrayList GetSubSearchEngineList() {
		if(mSubSearchEngineList==null){
			
			mSubSearchEngineList = new ArrayList();
			
			Enumeration enumeration = mImagePaths.keys();
			
			while(enumeration.hasMoreElements())
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String seName_) {
		return kName;
	}

	public boolean IsUpdateAvailable(){
		return true;
	}

	public URL GetQueryURL(String userQuery_, int offset_, String host_,Object optionalParemeter) {
		return null;
	}

	public URL GetQuery(String userQuery, String host_, HashMap seParameters_, int offset) throws MalformedURLException {
		mSearchTargetQuery = false;
		
		String query = null;
		
		try {
			
			query = URLEncoder.encode(userQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
			query = userQuery;
		}
		
        String urlStr = "http://apexoo.com/search/?" +
        "token="+query+"&Submit1=Search+with+Apexoo&start="+offset;
		
		return new URL(urlStr.toString());
	}
	
	/**
	 * Returns the widget parameters for the search using the corresponding international
	 * search engine.
	 */
	public HashMap GetQueryParameters(String url_) {
		
	    return new HashMap();
	}
	
	public String GetParameterDescription(String seName_, int index_){
		
	    return "";
	}
	
	public String GetValueDescription(String seName_, int index_, int valueIndex_){
	   return "";
	}
	
	public int GetMaxParameterIndex(){
		return 0;
	}
	
	/**
	 * Returns an array representing the parameter groupings from the ui.
	 * For example: if there will be two select boxes and three radio boxes
	 * it will be returned {0,0,1,1,1} -> 0-select boxes, 1-radio boxes
	 */
	public int[] GetParameterType(int parameterIndex_){
	    return null;
	}
	    
	public void BuildSEParameters(){
	   return;
	}
	
    public String GetDisplayCountryString(String country_) {
        
        return GetDisplayCountryStringSE(country_);
    }

    public String GetDisplayLanguageString(String language_) {
        
        return GetDisplayLanguageStringSE(language_);
    }

    public URL GetSearchTargetQuery(String targetDomain_) throws MalformedURLException {
        
        return GetSearchTargetQuery(targetDomain_,false);
    }

    /**
     * When calledFromNext_ is false, the call starts a new query.
     */
    public URL GetSearchTargetQuery(String targetDomain_, boolean calledFromNext_) throws MalformedURLException {
        
        // A new search target query restarts paging
        if (!calledFromNext_)
            mSearchTargetQuery = false;
        
        // Paging state is set only when a new search starts; calls from GetNext keep the stored
        // page and domain, and use the domain that GetNext passes in.
        if (!mSearchTargetQuery) {
	            mSearchTargetQuery = true;
	            mPageNumber = 1;
	            mCurrentDomain = targetDomain_;
	        }
        
		// Page 1 gives start=0. targetDomain_ is appended without encoding.
		String urlStr = "http://apexoo.com/search/?" +
		"token=site%3A"+targetDomain_+"&Submit1=Search+with+Apexoo&start="+(mPageNumber-1);
        
        return new URL(urlStr);
    }
}
