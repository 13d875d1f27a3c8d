/*
 * Connects one web search site to the framework. A query is UTF-8 encoded into a search.aspx URL,
 * and each result page is scanned with regular expressions for result links, the next-page link
 * and the hit count. ExtractURLsFromPage stores the next link, built from kSEURL and the extracted
 * href, in mNextPageURL; GetQueryURL uses that stored link for every page number except 0. The
 * patterns are compiled once into static fields, and the submission, description and image URLs
 * are fixed strings.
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

public class Arabul extends SearchEngine implements ISearchEngine,ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    private static final int kDefaultResultsPerPage = 10;
    /**
     * The leading space is part of the key: this is the name registered in the constructor, so
     * property lookups must pass it exactly, and GetName and GetDisplayName return it with the
     * space.
     */
    private static final String kName = " Arabul";
    /**
     * Group 1 is the single-quoted href of the link inside a searchcard-header span in a
     * bottom-aligned cell.
     */
    private static final String kRegEx = "<td\\s+valign='bottom'><span\\s+class='searchcard-header'><a\\s+href='(.*?)'\\s*";  
    private static Pattern mRegEx;
  
    /**
     * With DOTALL, the greedy ".*" makes group 1 the last double-quoted href on the page whose
     * link text begins with "sonraki".
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">sonraki";
    private static Pattern mNextRegEx;
    
    /**
     * Group 1 is the bold text immediately before "arama sonucundan", and it is taken as the raw
     * hit count.
     */
    private static final String kNoResultsRegEx = "<b>(.*?)</b>\\s+arama\\s+sonucundan";
    private static Pattern mNoResultsRegEx;
    
    /**
     * Base of the first query URL, and also the prefix that GetNext passes along with the
     * extracted next link.
     */
    private static final String kSEURL = "http://www.arabul.com/";
    
    public Arabul()
    {        
        super();        
        // Registers the one sub-engine under kName, with its icon path and further settings that
        // the property getters below read back.
        AddSubSearchEngine(kName,"com/evdevel/awebrank/searchengine/sa.gif","iw","sa",false,false,"gen");
    }
    
    public String GetDisplayName(String aSearchEngine) {
        return kName;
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
     * Filled once from the image-path keys and then cached, so later registrations are not
     * reflected.
     */
    public ArrayList GetSubSearchEngineList() {
        if( mSubSearchEngineList == null ) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();           
            for(; en.hasMoreElements(); )
                mSubSearchEngineList.add(en.nextElement());
        }
        return mSubSearchEngineList;
    }
        
    /**
     * Page 1 or lower returns the base URL unchanged, which already carries "Page=0". For higher
     * pages that value is replaced: page 3 gives "...&Page=2".
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0,aCountry);
        if (url == null) return null;
        if (aPageNumber <= 1) {
            return url;
        }
        String str = url.toString();
        str = str.replace("&Page=0", "&Page="+(aPageNumber-1));                
        return new URL(str);
    }
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }    
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
        String url = kSEURL;
        
          // Page 0 builds a fresh URL with spaces left as '+', and its fixed "&Page=0" is the text
          // that GetQueryURLForPageN replaces. Any other page number ignores the query and loads
          // mNextPageURL from the last parsed page.
          if( aPageNumber==0 ){
              url += "search.aspx?keyword="+
                      query+
                      "&total=61&Page=0";
          }else{
            url = mNextPageURL;
        }   
        return new URL(url);        
    }
    
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();            
        Matcher matcher = pattern.matcher(aPage);
        String noResults=null;
        // The loop returns on its first match, so only the first occurrence counts; if nothing
        // matches, the result is "0".
        while (matcher.find()) {
            noResults = matcher.group(1);            
            noResults=GetSearchResults(noResults);
            return noResults;            
        }                
        return "0";
    }
    
    /**
     * Links are collected before the size is read, and mNextPageURL is replaced before the
     * last-page test. Passing true means only the count and the next link decide here.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception {
        // extract the links from the pages
        GetURLsFromPage(aPage, aResult, aSEName);        
        // extract the link to the next page
        mNextPageURL = GetNext(aPage, aSEName);        
        // extract the "last page" status
        return IsLastPage(aResult.size(),mNextPageURL,aSEName, true);
    }
      /**
       * The extracted href is passed together with kSEURL to GetNextWithPrefix, and its result
       * becomes the next mNextPageURL.
       */
      public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }
   
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * True when the base check reports the last page, or when the caller reports no new results.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
    }   
        
    public String GetName() {       
        return kName;
    }   
    
    /**
     * A null country shares one lazily loaded icon; every other key caches its own copy of the
     * same resource in mImageObjects.
     */
    public ImageIcon GetImage(String aCountry) 
    {
        if( aCountry==null ) {
            if( mImage==null )
              mImage = GetImageIcon("com/evdevel/awebrank/searchengine/sa.gif");                 
            return mImage;
        }
        
        ImageIcon image = mImageObjects.get(aCountry);
        if(image==null) {
            image = GetImageIcon("com/evdevel/awebrank/searchengine/sa.gif");
            mImageObjects.put(aCountry, image);
        }
               
        return image;
    }
    
    /**
     * Must agree with the charset used in GetQueryURL and GetURLsFromPage.
     */
    public String GetEncoding()
    {
        return "UTF-8";
    }
    
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }  
    
    /**
     * Returns the same fixed address whatever sub-engine name is given.
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    /**
     * Returns null only for the exact name "Google"; any other name, including this class's "
     * Arabul", gets an empty string.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        if( aSubSearchEngineName.equals("Google") )
            return null;
        return "";
    }
        
    public String GetDescriptionURL(String aSearchEngineName)
    {
        // Fixed file name, independent of the argument.
        return "google.html";
    }
    
    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";       
    }      
    
    /**
     * Each pattern getter compiles on first use, case-insensitive and with DOTALL, and caches the
     * result in a static field shared by all instances.
     */
    private Pattern GetRegExPattern() {
        if( mRegEx==null )
          mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        return mRegEx;
    }
    
    private Pattern GetNextRegExPattern() {
        if( mNextRegEx==null )
          mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        return mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern() {
        if( mNoResultsRegEx==null )
          mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        return mNoResultsRegEx;
    }
}
