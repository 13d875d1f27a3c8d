/*
 * Builds query URLs for the single Atweb sub-engine and parses its result pages with three regular
 * expressions that are each compiled once on first use. The first-page URL is assembled from the
 * encoded search term. After each page, ExtractURLsFromPage collects hit URLs into the caller's
 * list and stores the next-page link in mNextPageURL. GetQueryURL returns that stored link for any
 * page number other than zero, so pages must be parsed in order before later ones are requested.
 * ExtractResultsFromPage reads the total hit count, and the remaining methods return fixed names,
 * images and the properties registered in the constructor.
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

public class Atweb extends SearchEngine implements ISearchEngine, ISearchEngine2,ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser 
{
    /**
     * Step size for the start offset in GetQueryURLForPageN and for
     * GetPageAproximationForPosition.
     */
    private final static int kDefaultResultsPerPage = 10; 
    
    private final static String kName="\u0020Atweb";
    private final static String kImagePath="com/evdevel/awebrank/searchengine/at-web.gif";
    
    /**
     * Group 1 captures the href of the link inside an h2 of class r. The h2 must follow either a
     * top-aligned table cell or a div of class g, optionally followed by a comment marker and one
     * span or link element; group 2 holds the anchor's remaining attributes.
     */
    final private static String kRegEx = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";
    static private Pattern mRegEx;
    
    /**
     * The greedy <html.* with DOTALL backtracks from the end of the page, so the match is the last
     * href followed by a span holding a bold word that starts with V, not the first one.
     */
    final private static String kNextRegEx = "<html.*href=\"(.*?)\"><span><b>V\\S+</b>";
    static private Pattern mNextRegEx;
    
    /**
     * Matches a range such as <b>1</b> - <b>10</b> von and captures the next bold text, which is
     * used as the total hit count.
     */
    final private static String kNoResultsRegEx="<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von.*?<b>(.*?)</b>";
    static private Pattern mNoResultsRegEx;
    
    private static final String kSEName="Atweb";
    private static final String kSEURL="http://www.google.de";
    
    public Atweb()
    {
        // Registers the only sub-engine, under kSEName, with the image path and the settings that
        // the property getters below read back from mProperties.
        AddSubSearchEngine(kSEName,kImagePath,"de","de",false,false,"gen");
    }
    
    public String GetDisplayName(String aSearchEngine)
    {
        return "At-web";
    }
    
    public String GetCategory(String aSearchEngine)
    {
        // aSearchEngine must be a registered sub-engine name; otherwise prop is null and the next
        // line throws NullPointerException, and the same holds for the other property getters.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }
    
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
    
    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
    
    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }
    
    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the keys of mImagePaths, in the order the enumeration yields them;
        // sub-engines added after the first call are not listed.
        if(mSubSearchEngineList==null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while(keys.hasMoreElements())
            {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry)
    throws MalformedURLException,UnsupportedEncodingException
    {                         
        // Page 0 makes GetQueryURL build a fresh first-page URL instead of reusing mNextPageURL.
        URL url = GetQueryURL(aQuery,0,aCountry );
        if( null==url )
            return null;
        if( aPageNumber<=1 )
            return url;
        String urlString = url.toString();
        // Appends a zero-based offset of ten results per page, so page 3 gives &start=20.
        urlString = urlString+ "&start="+((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL(urlString);
    }               
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
    }
    
    public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry)
    throws MalformedURLException,UnsupportedEncodingException       
    {
        // The term is percent-encoded as UTF-8, the same charset that GetEncoding reports and that
        // GetURLsFromPage passes to GetURLs.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url=kSEURL;
        // Only page 0 builds a URL from the query. Any other value returns the link saved by the
        // last ExtractURLsFromPage, and if none was saved, new URL receives null and throws
        // MalformedURLException.
        if( aPageNumber==0 )
            url = url+ "/custom?q="+query+"&hl=de&client=pub-XXXXXXXXXXXXXXXX&cof=FORID:11%3BGL:1%3BL:http://www.at-web.de/pictures/at-web-logo.gif%3BLH:50%3BLW:75%3BLBGC:99CCCC%3BLC:%23333333%3BVLC:%23009294%3BGALT:%23009999%3BGFNT:%23333333%3BGIMP:%23333333%3BDIV:%23336699%3B&domains=www.at-web.de&ad=w9&oe=ISO-8859-1&start=0&sa=N";
        else 
            url =  mNextPageURL;
        return new URL(url);
    }  
    
    public String ExtractResultsFromPage(String aPage,String aSEName)
    throws Exception 
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
        // Without a match, for example on a page that shows no hit range, the count is reported as
        // the string "0".
        if( matcher.find() )
        {
            noResults = matcher.group(1);
            // The captured bold text is handed to the inherited GetSearchResults, which forms the
            // returned count.
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        return "0";
    }
    
    public boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String aSEName)
    throws Exception 
    {
        GetURLsFromPage(aPage,aResult,aSEName);
        // Must run before the next GetQueryURL call with a nonzero page, because that call returns
        // this stored link.
        mNextPageURL = GetNext(aPage,aSEName);
        // Passing true for aNewResults leaves the decision to the inherited size-and-link test
        // alone.
        return IsLastPage(aResult.size(),mNextPageURL,aSEName,true);       
    }
    
    public String GetNext(String aPage,String aSearchEngineName) 
    throws Exception 
    {
        // The next-page match chosen by LastPage is prefixed with the same host as kSEURL.
        return GetNextWithPrefix("http://www.google.de",LastPage(aPage, GetNextRegExPattern()));
    }
    
    public void GetURLsFromPage(String aPage,ArrayList aResult,String aSEName)
    throws Exception 
    {
        GetURLs(aResult,aPage,GetRegExPattern(),"UTF-8");
    }
    
    public boolean IsLastPage(int aResultSize, String aNextPageURL,String aSEName,boolean aNewResults )
    throws Exception 
    {
        // True when the inherited check reports the last page, or when the caller reports no new
        // results.
        return IsLastPage(aResultSize,aNextPageURL)|| !aNewResults;
    }
    
    public String GetName() { return kName; }
    
    public ImageIcon GetImage(String aCountry) 
    {
        // A null country shares one cached icon; each non-null country gets its own cached icon,
        // all loaded from kImagePath.
        if(aCountry==null)
        {
            if( mImage==null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon image = mImageObjects.get(aCountry);
        if( image==null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry,image);
        }
        return image;
    }
    
    public String GetEncoding(){ return "UTF-8"; }
    
    public String GetImageName(String aSearchEngine) 
    {
        return mImagePaths.get(aSearchEngine);
    }
    
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Only that literal name yields null; every other name, including the registered kSEName,
        // yields an empty string.
        if( aSubSearchEngineName.equals("Google"))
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
    
    private Pattern GetRegExPattern()
    {
        // Compiled once and kept in a static field shared by all instances; DOTALL lets . cross
        // line breaks in the page HTML.
        if( mRegEx==null )
            mRegEx = Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mRegEx;
    }
    
    private Pattern GetNextRegExPattern()
    {
        if( mNextRegEx==null )
            mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mNextRegEx;        
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if( mNoResultsRegEx==null )
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mNoResultsRegEx;
    }
}
