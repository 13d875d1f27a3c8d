/*
 * Adapts a German web-catalogue search site to the shared SearchEngine framework. It builds the
 * first query URL, scrapes result links and the hit count from the HTML, and keeps the scraped
 * next-page link in mNextPageURL for the following request. Each result link is taken from the
 * entry's onmouseover status text, not from its href. GetQueryURLForPageN can also jump straight
 * to a page by appending a start offset to the first-page URL. The last four public methods return
 * fixed strings, with a single name check in GetGroupParent.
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

public class Allesklar extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults
{
    /**
     * Results per page passed to the shared page-estimate helper.
     */
    private static final int   kDefaultResultsPerPage = 10;
    private static final String kName           = " Allesklar";
    
    private static final String kImagePath      = "com/evdevel/awebrank/searchengine/allesklar.gif";

    /**
     * Each entry begins with a number and a dot that close a table cell; the href is skipped, and
     * the captured URL is the text inside status='...' up to the quote followed by "; return
     * true".
     */
    private static final String kRegEx          = "\\d+\\.\\s*</td>.*?class=\"katalogtitel\"><a\\s+class=\"katalogtitel\"\\s+" 
                                                  + "target=\"_blank\"\\s+href=\"[^\"]*?\"[^>]*?" 
                                                  + "onmouseover=\"status='(.*?)';\\s*return\\s+true;\"\\s*>";

    private static Pattern mRegEx;

    /**
     * Captures the text after "Webkatalog (" up to the whitespace before the word starting
     * "Eintr", for example "1.234" from "Webkatalog (1.234 Einträge".
     */
    private static final String kNoResultsRegEx = "class=\"mini\">Webkatalog\\s+\\((.*?)\\s+Eintr";
    private static Pattern mNoResultsRegEx;

    /**
     * Greedy "<html.*" picks the last "weiter" link in the page; it must sit inside a noscript
     * block followed by "&gt;".
     */
    private static final String kNextRegEx = "<html.*class=\"bodytext\"\\s+href=\"(.*?)\">weiter</a>\\s+</noscript>\\s+&gt;";    
    private static Pattern mNextRegEx;

    private static final String kSEName         = "Allesklar";
    private static final String kSEURL          = "http://www.allesklar.de";
    
   
	
    public Allesklar()
    {
        // Registers one sub-engine under kSEName with the image, the two de codes, both boolean
        // options cleared and category gen.
        AddSubSearchEngine(kSEName,kImagePath,"de","de",false,false,"gen");
    }
	
    public String GetDisplayName(String aSearchEngine)
    { 
        // Returns the bare name with no language or country suffix.
        return kSEName;
    }

    public String GetCategory(String aSearchEngine)
    {
        // Each property getter dereferences the lookup result without a null check, so the name
        // must be a registered one.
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
        // Built on the first call from the keys of mImagePaths and cached; names registered later
        // do not appear.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();

            Enumeration names = mImagePaths.keys();

            while (names.hasMoreElements())
            {
                mSubSearchEngineList.add(names.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException
    {
        // Calls GetQueryURL with page 0, so the result never depends on mNextPageURL.
        URL url = GetQueryURL(aQuery, 0,aCountry);
    
        if (url == null)
        {
            return null;
        }
    
        if (aPageNumber <= 1)
        {
            return url;
        }
    
        String urlString = url.toString();
    
        // Page 2 appends &startAt=11 and page 4 appends &startAt=31, from (N - 1) * 10 + 1; page 1
        // or less returns the URL unchanged.
        urlString += "&startAt=" + ((aPageNumber - 1) * 10 + 1);
    
        return new URL(urlString);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public  URL GetQueryURL(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException
    {
        // Form-encoded as ISO-8859-1, so ü becomes %FC. Any non-zero page discards the query and
        // returns mNextPageURL as stored by ExtractURLsFromPage.
        String query=URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");        
        String url = kSEURL;
         
        if(aPageNumber==0)
        {
            url += "/s.php?words="+query+"&ws_only=true";    
        }
        else
           url=mNextPageURL;
        
        return new java.net.URL(url);        
    }
    

    public String ExtractResultsFromPage(String aPage,String aSEName) throws Exception
    { 
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher =  pattern.matcher(aPage);

        String  noResults=null;

        // A page without the catalogue count reports "0"; a found count is normalized by
        // GetSearchResults.
        if(matcher.find()) 
        {
            noResults=matcher.group(1);
            
            noResults = GetSearchResults(noResults);
            
            return noResults;
        }
        else
            return "0"; 
    }
    
    public  boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String aSEName) throws Exception
    {   
        // The links are collected first, then the next-page link is stored for the next
        // GetQueryURL call.
        GetURLsFromPage(aPage,aResult,aSEName);
        
        mNextPageURL=GetNext(aPage, aSEName);
        
        return IsLastPage(aResult.size(),mNextPageURL,aSEName,true);
    }

    public String GetNext(String aPage,String aSearchEngineName) throws Exception
    {    
        // The match from LastPage is joined with the site root by GetNextWithPrefix; the engine
        // name is not used.
        return GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));        
    }

    
    public void GetURLsFromPage(String aPage,ArrayList aResult,String aSEName) throws Exception
    {    
        // Passes UTF-8, the same name that GetEncoding returns.
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }
  
    public boolean IsLastPage(int aResultSize,String aNextPageURL,String aSEName,boolean aNewResults) throws Exception
    { 
        // True when the two-argument check says so or aNewResults is false; ExtractURLsFromPage
        // always passes true.
        return (IsLastPage(aResultSize,aNextPageURL) || !aNewResults);
    }
  
    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one lazily loaded icon; other keys are cached per key but load the
        // same image path.
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }

            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);

        if (image == null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry,image);
        }

        return image;
    }
    
    
    public String GetEncoding()
    {
        return "UTF-8";
    }

    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }
    
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        // Returns the same fixed submission page for every name.
        return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Only the exact, case-sensitive name "Google" yields null; every other name gets an empty
        // string, and a null argument throws NullPointerException from equals.
        if (aSubSearchEngineName.equals("Google"))
        {
            return null;
        }
        
        return "";
    }
    
    public String GetDescriptionURL(String aSearchEngineName)
    {
        // The description and image names are fixed and do not depend on the argument.
        return "google.html";
    }
    
    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";
    }
        
    private Pattern GetRegExPattern()
    {
        // Compiled once into static fields shared by all instances; DOTALL lets the wildcards
        // cross line breaks in the page.
        if(mRegEx==null)
            mRegEx=Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

        return mRegEx; 
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if(mNoResultsRegEx==null)
           mNoResultsRegEx=Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

        return mNoResultsRegEx; 
    }
   
    private Pattern GetNextRegExPattern()
    {
        if(mNextRegEx==null)
           mNextRegEx=Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

        return mNextRegEx; 
    }
}
