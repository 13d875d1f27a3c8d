/*
 * Adapts one web search site to the shared search-engine framework: it builds the query URL, pulls
 * result links, titles and descriptions out of the returned HTML with regular expressions, and
 * reads the total-results count and the link to the following page. The property getters read the
 * sub-engine's settings from the inherited mProperties table. ExtractURLsFromPage stores the
 * scraped next-page link in mNextPageURL, and GetQueryURL reads it back for any nonzero page, so a
 * page must be parsed before the next page's URL is asked for. The three patterns are static and
 * compiled lazily on first use.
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

/**
 * The Jafose SearchEngine class implements the Jafose search engine.
 *  
 */
public class Jafose extends SearchEngine
    implements ISearchEngine,
    ISearchEngine2, 
    ISearchEnginePageN,
    ISearchEngineParser,
    ISearchEngineResults, ISearchEngineTitleDescription
{
    private final static int kDefaultResultsPerPage = 10;

    /**
     * Returned by GetName exactly as written, leading space included.
     */
    private static final String kName = " Jafose";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/jafose.gif";
    /**
     * Group 1 is the href, group 2 the link text, and group 3 the optional description; the
     * tempered dot stops the description search at the next resultlink anchor, so one hit never
     * takes the following hit's description.
     */
    private static final String kRegEx = "<a\\s+class=\"resultlink\"\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:(?:(?!<a\\s+class=\"resultlink\").)*?<span\\s+class=\"resultdescription\">\\s*(.*?)\\s*</span>)?";
    private static Pattern mRegEx;
    /**
     * The greedy .* after <body makes this capture the href of the last anchor whose span text
     * starts with "Next"; DOTALL lets it run across line breaks.
     */
    private static final String kNextRegEx = "<body.*href=\"([^\"]*?)\"><span\\s+class=\"footerpagelink\">Next";
    private static Pattern mNextRegEx;
    /**
     * Group 1 is the raw text inside the totalresults span that follows "out of".
     */
    private static final String kNoResultsRegEx = "out\\s+of\\s+<span\\s+class=\"totalresults\">(.*?)</span>";
    private static Pattern mNoResultsRegEx;
    
    private final static String kSEName = "Jafose";
    private final static String kSEURL = "http://jafose.com";

    public Jafose()
    {
        super();
     
        // Registers the only sub-engine this class adds.
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");

    } // constructor

    public String GetDisplayName(String iSEName)
    {
        return kSEName;
        
    } //  GetDisplayName

    public String GetCategory(String iSubSearchEngine)
    {
        // This getter and the four below look up the sub-engine by name in the inherited
        // mProperties table.
        return mProperties.get(iSubSearchEngine).getCategory();
        
    } // GetCategory

    public String[] GetLanguage(String iSubSearchEngine)
    {
        return mProperties.get(iSubSearchEngine).getLanguage();
        
    } // GetLanguage

    public String[] GetCountry(String iSubSearchEngine)
    {
        return mProperties.get(iSubSearchEngine).getCountry();

    } // GetCountry

    public boolean GetSearchInCountry(String iSubSearchEngine)
    {
        return mProperties.get(iSubSearchEngine).isSearchInCountry();
        
    } // GetSearchInCountry

    public boolean GetSearchInLanguage(String iSubSearchEngine)
    {
        return mProperties.get(iSubSearchEngine).isSearchInLanguage();
        
    } // GetSearchInLenguage

    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the table keys and then cached, so sub-engines added after the first
        // call are not listed.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mProperties.keys();
            while (keys.hasMoreElements())
            {
                mSubSearchEngineList.add(keys.nextElement());
            } // while
        } // if
        return mSubSearchEngineList;

    } // GetSubSearchEngineList

    public URL GetQueryURLForPageN(Query iQuery, int iPage, String iSEName)
        throws MalformedURLException, UnsupportedEncodingException
    {
        // Passing 0 always builds the page-one search URL, so this method never depends on
        // mNextPageURL.
        URL URL = GetQueryURL(iQuery, 0, iSEName);
        if (URL == null)
            return null;

        // Page 1, and also 0 or negative values, get the plain URL; page 3 gets "&startpage=3"
        // appended.
        if (iPage <= 1) // page = 1 is
            return URL; // a special case

        String urlStr = URL.toString();

        urlStr += "&startpage=" + iPage;

        return new URL(urlStr);

    } // GetQueryURLForPageN

    public int GetPageAproximationForPosition(int iPosition)
    {
        // Uses 10 results per page for the approximation.
        return GetPageAproximationForPosition(iPosition, kDefaultResultsPerPage);
        
    } // GetPageAproximationForPosition

    public URL GetQueryURL(Query iQuery, int iPage, String iSEName)
        throws MalformedURLException, UnsupportedEncodingException
    {
        // URLEncoder turns the query "java rank" into "java+rank", giving
        // ".../index.php?page=search/web&search=java+rank&type=web&fl=0".
        String query = URLEncoder.encode(iQuery.GetName(), "UTF-8");
        
        String urlStr = "";
        if (iPage == 0)
            urlStr = kSEURL + "/index.php" +
            "?page=search/web"+
            "&search=" + query +
            "&type=web"+
            "&fl=0";
        else
            urlStr = mNextPageURL;

        return new URL(urlStr);
        
    } // GetQueryURL

    public String ExtractResultsFromPage(String iPage, String iSEName)
        throws Exception
    {
        Matcher matcher = GetNoResultsRegExPattern().matcher(iPage); 
        String output = null;

        // When the count pattern is absent, the method reports "0" instead of failing.
        if (matcher.find())
        {
            // The captured text is handed to the inherited GetSearchResults unchanged.
            return GetSearchResults(matcher.group(1));
        } // if

        return "0";
        
    } // ExtractResultsFromPage

    public boolean ExtractURLsFromPage(String iPage, ArrayList iResults, String iSEName)
        throws Exception
    {
        // Results are collected first, then the next link is saved for GetQueryURL, and only then
        // is the last-page decision made.
        GetURLsFromPage(iPage, iResults, iSEName);

        mNextPageURL = GetNext(iPage, iSEName);

        return IsLastPage(iResults.size(), mNextPageURL, iSEName, true);

    } // ExtractURLsFromPage

    public String GetName()
    {
        return kName;
        
    } // GetName

    public ImageIcon GetImage(String iSubEngineName)
    {
        if (iSubEngineName == null)
        {
            // A null name shares one cached icon, while named sub-engines get their own cache
            // entry; every entry is loaded from the same kImagePath.
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        } // if
        else
        {
            ImageIcon imageIcon = mImageObjects.get(iSubEngineName);
            if (imageIcon == null)
                mImageObjects.put(iSubEngineName, imageIcon = GetImageIcon(kImagePath));
            return imageIcon;
        } // else

    } // GetImage

    public String GetEncoding()
    {
        return "UTF-8";
        
    } // GetEncoding

    public String GetImageName(String iSubEngineName)
    {
        return mProperties.get(iSubEngineName).getImagePath();
        
    } // GetImageName

    public String GetSubmissionURL(String iSubEngineName)
    {
        return "http://www.google.com/addurl/?continue=/addurl";

    } // GetSubmissionURL

    public String GetNext(String iPage, String iSEName)
        throws Exception
    {
        return LastPage(iPage, GetNextRegExPattern());
        
    } // GetNext

    public void GetURLsTitleDescriptionFromPage(String iPage, ArrayList iResults,
        String iSEName, boolean iDoYouWantDescription)
        throws Exception
    {
        // Unlike the three-argument GetURLsFromPage, this resolves iSEName through
        // GetSearchEngineName before parsing.
        GetURLsFromPage(iPage, iResults, GetSearchEngineName(iSEName), iDoYouWantDescription);

    } // GetURLsTitleDescriptionFromPage
    
    public void GetURLsFromPage(String iPage,  ArrayList iResults, String iSEName) throws Exception
    {
    	GetURLsFromPage(iPage, iResults, iSEName, false);
    	
    } // GetURLsFromPage
    
    public void GetURLsFromPage(String iPage, ArrayList iResults, String iSEName, boolean iDoYouWantDescription) throws Exception
    {
        GetURLs(iResults, iPage, GetRegExPattern(), "UTF-8", iDoYouWantDescription);
        
    } // GetURLsFromPage

    public boolean IsLastPage(int iNumberResults, String iNextPageURL, String iSEName, boolean iExtractNextPage)
        throws Exception
    {
        // A false iExtractNextPage always yields true; ExtractURLsFromPage passes true, so there
        // the inherited check decides.
        return IsLastPage(iNumberResults, iNextPageURL) || ! iExtractNextPage;
        
    } // IsLastPage

    public String GetGroupParent(String iSubEngineName)
    {
        // A null name throws NullPointerException because equals is called on it.
        return (iSubEngineName.equals("Google"))?null:"";
        
    } // GetGroupParent

    /**
     * Returns the relative URL of the description page of the given SubEngine.
     *  
     */
    public String GetDescriptionURL(String iSubEngineName)
    {
        return "google.html";
        
    } // GetDescriptionURL

    public String GetImageURL(String iSubEngineName)
    {
        return "google.gif";
        
    } // GetImageURL

    private Pattern GetRegExPattern()
    {
        // CASE_INSENSITIVE and DOTALL let the tag patterns match in any letter case and across
        // line breaks; the other two patterns use the same flags.
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        return mRegEx;
        
    } // GetRegExPattern 

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        return mNextRegEx;
        
    } // GetNextRegExPattern 

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        return mNoResultsRegEx;
        
    } // GetNoResultsRegExPattern 

} // Jafose
