/*
 * Connects a search site with two sections to the framework. The constructor registers a web
 * sub-engine and an Islam-section sub-engine, and GetQueryURL chooses the base URL by comparing
 * its aCountry argument with their names. Result pages are parsed with regular expressions for
 * result links, with any redirect prefix stripped, for the next-page link and for the hit count.
 * ExtractURLsFromPage stores the next link in mNextPageURL for GetQueryURL to use on any page
 * other than 0. The patterns are compiled once into static fields, and icons are cached per
 * country.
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

public class Araby extends SearchEngine implements ISearchEngine,ISearchEngine2,ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    /**
     * Used for position-to-page estimates; GetQueryURLForPageN repeats 10 as a literal offset
     * step.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Araby Engines";
    private static final String kRegEx = "<h2\\s+class=\"reshead\">\\s*<a\\s+target=\"_blank\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:bah1)[.]\\S+?(?:[?]url=))*(.*?)\"\\s+onmousedown=";
    private static Pattern mRegEx;
    
    /**
     * Group 1 is the last href on the page followed directly, with no space, by class="nextprev";
     * the greedy ".*" with DOTALL selects the last such link.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"class=\"nextprev\"";
    private static Pattern mNextRegEx;
    
    /**
     * Group 1 is the text after the bold label and "&nbsp;", ending before whitespace and the next
     * "(". It is passed to GetSearchResults as the hit count.
     */
    private static final String kNoResultsRegEx = "</strong>\\s*</div>..&nbsp[;]<b>(?:.*?)</b>\\s+[:]\\s+&nbsp[;](.*?)\\s+.*?[(]";
    private static Pattern mNoResultsRegEx;
    /**
     * Sub-engine keys; GetQueryURL and GetDisplayName compare the name they are given against
     * these exact strings.
     */
    private static final String kArabyWeb="Araby.web";    
    private static final String kArabyIslam="Arabi.isl";
    private static final String kSEURL="http://araby.com";    
    /**
     * Base URL for the Islam sub-engine only; GetNext always uses kSEURL as its prefix, whichever
     * sub-engine produced the page.
     */
    private static final String kSEURLDir="http://araby.com/Islam";
    
    public Araby()
    {        
        super();        
        // Both sub-engines share the same icon resource, but each gets its own settings, which the
        // property getters below look up by key.
        AddSubSearchEngine(kArabyWeb,"com/evdevel/awebrank/searchengine/sa.gif","ar","sa",false,false,"gen");
        AddSubSearchEngine(kArabyIslam,"com/evdevel/awebrank/searchengine/sa.gif","iw","sa",false,false,"gen");
    }

    /**
     * Any name other than the two keys returns null.
     */
    public String GetDisplayName(String aSearchEngine) {
        String displayName=null;
        if(aSearchEngine.equals(kArabyWeb))        
            return "Araby Web";
        if(aSearchEngine.equals(kArabyIslam))        
            return "Araby Islam";
        return displayName;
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
     * Built once from the image-path keys and cached, so both sub-engines appear if both were
     * registered before the first call.
     */
    public ArrayList GetSubSearchEngineList() {
        if( mSubSearchEngineList == null ) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();           
            for(; en.hasMoreElements(); ){
                mSubSearchEngineList.add(en.nextElement());
            }    
        }
        return mSubSearchEngineList;
    }

    /**
     * Page 1 or lower returns the base URL unchanged; page n appends "&start=" with (n-1)*10, so
     * page 3 gives "&start=20".
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0,aCountry);
        if (url == null) return null;
        if (aPageNumber <= 1) {
            return url;
        }
        String str = url.toString();
        str += "&start="+(aPageNumber-1)*10;
        return new URL(str);
    }

    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }    

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");        
        String url = null;             
          
          // Page 0 builds the URL for the sub-engine named by aCountry; aCountry must not be null,
          // because equals is called on it. A name matching neither key leaves url null. Other
          // pages reuse the mNextPageURL saved from the last parsed page.
          if( aPageNumber==0 ){
              if(aCountry.equals(kArabyWeb)){
                  url=kSEURL;
                  url+="?q="+query+"&source=verticalswitch";
              }
              else
                  if(aCountry.equals(kArabyIslam)){
                      url=kSEURLDir;
                      url+="?q="+query+"&source=verticalswitch";
                  }
          }else{
              url = mNextPageURL;
          }   
        return new URL(url);
    }
        
    /**
     * The loop returns on its first match, so only the first occurrence counts; if nothing
     * matches, the result is "0".
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();            
        Matcher matcher = pattern.matcher(aPage);
        String noResults=null;
        while (matcher.find()) {
            noResults = matcher.group(1);            
            noResults=GetSearchResults(noResults);
            return noResults;            
        }                
        return "0";
    }

    /**
     * The order matters: links are appended before aResult's size is read, and mNextPageURL is
     * replaced before the last-page test and before the next GetQueryURL call reads it.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception {
        // extract the links from the pages
        GetURLsFromPage(aPage, aResult, aSEName);        
        // extract the link to the next page
        mNextPageURL = GetNext(aPage, aSEName);        
        // extract the "last page" status
        return IsLastPage(aResult.size(),mNextPageURL,aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {        
        String str = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
        // the first parameter after the page name must start with '?'
        if( str!=null )
            str = str.replaceFirst("[.]jhtml&", ".jhtml?");
        return str ;
    }
    
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * True when the base check reports the last page, or when the caller reports no new results;
     * ExtractURLsFromPage always passes true.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
    }   
        
    public String GetName() {       
        return kName;
    }   

    /**
     * A null country shares one lazily loaded icon; every other key caches its own ImageIcon from
     * the same resource.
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
     * Must agree with the charset used to encode queries and to read links in GetURLsFromPage.
     */
    public String GetEncoding()
    {
        return "UTF-8";
    }
    
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }  

    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Returns null only for the exact name "Google"; both Araby keys get an empty string.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        if( aSubSearchEngineName.equals("Google") )
            return null;
        return "";
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";
    }     
        
    /**
     * Each pattern getter compiles on first use, case-insensitive and with DOTALL, and keeps the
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
