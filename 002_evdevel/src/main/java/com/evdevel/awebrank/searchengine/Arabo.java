/*
 * Adapts one directory search site to the shared search-engine framework. Queries are encoded in
 * windows-1256, and each returned HTML page is scanned with three regular expressions: one for
 * result links, one for the next-page link and one for the hit count. ExtractURLsFromPage stores
 * the next-page link in mNextPageURL, and GetQueryURL reads it back for any page number other than
 * 0, so a page must be parsed before the following one can be requested that way. The compiled
 * patterns live in static fields shared by all instances, and icons are cached per country.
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

public class Arabo extends SearchEngine implements ISearchEngine,ISearchEngine2,ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    /**
     * Results per page for position-to-page estimates; GetQueryURLForPageN uses the same 20 as a
     * literal, so the two must change together.
     */
    private static final int kDefaultResultsPerPage = 20;    
    private static Pattern mRegExPattern;
    private static Pattern mNextRegExPattern;
    private static Pattern mNoResultsRegExPattern;            
    private static final String kName="Arabo";    
    /**
     * DOTALL lets "<html.*" span the whole page, and the greedy ".*" backtracks from the end, so
     * group 1 is the last href whose link text reaches "Next Page" without another '>'.
     */
    private static final String kNextRegEx = "<html.*href=\"([^>]*?)\">[^>]*?Next\\s+Page";
    /**
     * Group 1 is the bold font text in the cell just before the cell whose text starts with
     * "Matched"; it is the raw hit count handed to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "<strong><font size=\"2\">(.*?)\\s*</font>\\s*</strong>\\s*</font>\\s*</td>\\s*<td bgcolor=\"#F7F3F7\">\\s*<b>\\s*<font\\s+face=\"Arial\"\\s+size=\"2\">Matched";
    /**
     * Group 1 is the href of a link wrapped in a bold Arial font tag; the lazy group stops at the
     * first closing quote, optionally after whitespace.
     */
    private static final String kRegEx = "<strong><font\\s+face=\"Arial\">\\s*<a\\s+href=\"(.*?)(?:\\s*\")";
        
    public Arabo()
    {        
        super();        
        // Registers the single sub-engine under kName with its flag icon path and further
        // settings; the Get* lookups below read these properties back by that same name.
        AddSubSearchEngine(kName,"com/evdevel/awebrank/searchengine/ae.gif","ar","ae",false,false,"dir");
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
     * Built once from the registered image-path keys and then cached, so sub-engines added after
     * the first call are not listed.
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
     * Always appends a 20-result window to a fresh keyword URL, even for page 1: page 1 gives
     * "&st=0&nd=20", and page 3 gives "&st=40&nd=60".
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0,aCountry);
        if (url == null) return null;
        String str = url.toString();
        str += "&st=";
        str += (aPageNumber-1)*20;
        str += "&nd=";
        str += aPageNumber*20;                
        return new URL(str);
    }

    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }    

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        // URLEncoder turns a space into '+' and a literal '+' into "%2B", so the replacement below
        // rewrites only spaces.
        String query = URLEncoder.encode(aQuery.GetName(),"windows-1256");
        // spaces are sent as %20 instead of '+'
        query = query.replaceAll("[+]", "%20");
        String url = "http://www.arabo.com/cgi-bin/links/search2.cgi?" + "keywords=" ;        
        
        // Page 0 starts a new search; any other value ignores the query and reuses the next-page
        // link saved by the last ExtractURLsFromPage call.
        if( aPageNumber==0 )
            url+=query;
        else
            url = mNextPageURL;

        return new URL(url);        
    }

    /**
     * Only the first match is used; a page without the count pattern yields "0" rather than null.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();            
        Matcher matcher = pattern.matcher(aPage);
        String noResults=null;
        boolean found = false;
        if( matcher.find() ) {
            noResults = matcher.group(1);               
            found=true; 
            noResults=GetSearchResults(noResults);
        }
        if ( found ) return noResults;
        return "0";        
    }

    /**
     * The order matters: links are appended to aResult before its size is read, and mNextPageURL
     * is overwritten before the last-page test and before GetQueryURL next reads it.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception {
        // extract the links from the pages
        GetURLsFromPage(aPage, aResult, aSEName);        
        // extract the link to the next page
        mNextPageURL = GetNext(aPage, aSEName);        
        // extract the "last page" status
        return IsLastPage(aResult.size(),mNextPageURL,aSEName, false);
    }
    
    /**
     * No site prefix is added to the extracted link, unlike the GetNext methods that call
     * GetNextWithPrefix.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception 
    {        
        return LastPage(aPage, GetNextRegExPattern());
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "windows-1256");
    }

    /**
     * aNewResults is ignored here; only the result count and the next link decide.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return IsLastPage(aResultSize, aNextPageURL);
    }   
        
    public String GetName() {       
        return kName;
    }   

    /**
     * A null country returns one shared, lazily loaded icon; every other key gets its own cached
     * ImageIcon, and all of them are loaded from the same resource.
     */
    public ImageIcon GetImage(String aCountry) 
    {
        if( aCountry==null ) {
            if( mImage==null )
              mImage = GetImageIcon("com/evdevel/awebrank/searchengine/ae.gif");                 
            return mImage;
        }
        
        ImageIcon image = mImageObjects.get(aCountry);
        if(image==null) {
            image = GetImageIcon("com/evdevel/awebrank/searchengine/ae.gif");
            mImageObjects.put(aCountry, image);
        }
               
        return image;
    }        

    /**
     * Must match the charset used to encode the query in GetQueryURL and to read links in
     * GetURLsFromPage.
     */
    public String GetEncoding()
    {
        return "windows-1256";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }  

    public String GetImageURL(String aSearchEngineName)
    {
        return "ae.gif";
    }    
            
    /**
     * Each private getter compiles its pattern on first use, case-insensitive and with DOTALL, and
     * keeps it in the static field.
     */
    private Pattern GetNextRegExPattern() {
        if( mNextRegExPattern==null )
          mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        return mNextRegExPattern;
    }
    private Pattern GetNoResultsRegExPattern() {
        if( mNoResultsRegExPattern==null )
          mNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        return mNoResultsRegExPattern;
    } 
    private Pattern GetRegExPattern() {
        if( mRegExPattern==null )
          mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        return mRegExPattern;
    }     
}
