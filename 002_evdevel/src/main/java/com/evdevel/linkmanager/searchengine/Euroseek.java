/*
 * Adapts one search site to the link-search interfaces by building a first-page "link:" query URL
 * and using regular expressions to pull the result URLs, the next-page link and the total hit
 * count out of the returned HTML. All patterns, the icon, the sub-engine list and the parameter
 * map are static and built lazily on first use, so every instance shares them. Query URLs come
 * from GetQueryURL or GetQuery, and fetched pages go through GetURLsFromPage,
 * ExtractResultsFromPage and GetNext, while IsLastPage decides when to stop. The keyword interface
 * is supported but exposes no parameters.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Euroseek extends SearchEngine implements ISearchEngine, ISearchKeyword {

    private static final String kName = "Euroseek";
    private static final String kImagePath =
        "com/evdevel/linkmanager/searchengine/euroseek.gif";
    
    /**
     * Each pattern stays null until its private getter first compiles it, and is then reused by
     * every instance.
     */
    private static Pattern mRegEx;
    private static Pattern mExcludeSponsoredRegEx;
    private static Pattern mNextRegEx;
    private static Pattern mExtractPattern;
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static HashMap mSeParams;
    
    public Euroseek() {
        super();
    }
    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#ExtractResultsFromPage(java.lang.String, java.lang.String)
     */
    public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        // Finds the first "( 1-10 of N )" style header, and group 1 holds the total; for "( 1-10
        // of 3,400)" group 1 is "3,400".
        Matcher m = GetExtractPattern().matcher(aPage);
        String nr = new String("");
        boolean resultFound = false;
        if (m.find()) {
            nr = m.group(1);
            resultFound = true;
        }

        // GetSearchResults runs even when nothing matched (with an empty string), but its result
        // is parsed only after a match, so a page without the header yields 0; after a match its
        // output must be plain decimal digits or parseInt throws.
        nr = GetSearchResults(nr);

        if (resultFound)
            return (Integer.parseInt(nr, 10));
        else
            return 0;
    }
    
    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
     */
    public String GetDisplayName(String aSearchEngineName) {
        return "Euroseek";
    }
    
    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetEncoding()
     */
    public String GetEncoding() {
        return "UTF-8";
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage(java.lang.String)
     */
    public ImageIcon GetImage(String aCountry) {
        // The country argument is ignored, and one icon is loaded once and shared.
        if (mImage == null)
            mImage = GetImageIcon(kImagePath);
        
        return mImage;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
     */
    public String GetName() {
        return kName;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetNext(java.lang.String, java.lang.String)
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // The greedy next-link pattern picks the last matching link on the page, and the host
        // prefix is handed in for links that lack one.
        String r = GetNextWithPrefix("http://euroseek.com", LastPage(aPage,
                GetNextRegExPattern()));
        if (r != null) {
            // A percent-encoded colon means the link came back escaped, so the whole string is
            // decoded once; for example "string=link%3Aexample.com" becomes
            // "string=link:example.com".
            if (r.indexOf("%3a") != -1 || r.indexOf("%3A") != -1)
                r = URLDecoder.decode(r, "UTF-8");
            
            // Any run of whitespace becomes a single '+', so "a  b" turns into "a+b" and the
            // result stays one URL token.
            r = r.replaceAll("\\s+", "+");
        }
        return r;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String)
     */
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        // Only the user's text is encoded, and the "link:" operator is prepended afterwards so it
        // stays literal; "a b" becomes "link:a+b".
        String eQuery = "link:" + URLEncoder.encode(aQuery, "UTF-8");
        
        String s = "http://euroseek.com";
        // Only page 0 gets the search path, and for any other page number the returned URL is just
        // the host.
        if (aPageNumber == 0)
            s += "/system/search.cgi?mode=internet&string=" + eQuery + "&language=en";
            
        return new URL(s);
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
     */
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters)
            throws MalformedURLException, UnsupportedEncodingException {
        // Returns null for every input, so query URLs have to come from the three-argument
        // overload or GetQuery.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once, with the engine name as its only entry.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            mSubSearchEngineList.add(kName);
        }
        
        return mSubSearchEngineList;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, java.lang.String)
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet,
            String aSEName) throws Exception {
        
        // Group 1 is everything after the "Search Results (1-10" header, so links that come before
        // the header are never scanned; if the header is missing, the whole page is scanned.
        Matcher tmpMatcher = GetExcludeSponsoredRegExPattern().matcher(aPage);
        if (tmpMatcher.find())
            GetURLs(aResult, aResultSet, tmpMatcher.group(1), GetRegExPattern(), "UTF-8");
        else
            GetURLs(aResult, aResultSet, aPage, GetRegExPattern(), "UTF-8");
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsLastPage(int, java.lang.String, java.lang.String, boolean)
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,
            boolean aNewResults) throws Exception {
        // Stops as soon as a page produced no new results, and otherwise defers to the base-class
        // check.
        return !aNewResults || IsLastPage(aResultSize, aNextPageURL);
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsUpdateAvailable()
     */
    public boolean IsUpdateAvailable() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#BuildSEParameters()
     */
    public void BuildSEParameters() {
        // Replaces the shared static map with an empty one, which affects all instances.
        mSeParams = new HashMap();
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetMaxParameterIndex()
     */
    public int GetMaxParameterIndex() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterDescription(java.lang.String, int)
     */
    public String GetParameterDescription(String aSearchEngineName, int aParameterIndex) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterType(int)
     */
    public int [] GetParameterType(int aParameterIndex){
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQuery(java.lang.String, java.lang.String, java.util.HashMap, int)
     */
    public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage)
            throws MalformedURLException {
        // Unlike GetQueryURL, no "link:" operator is added, so the keywords go to the site as
        // given; if encoding fails, q stays null and the raw text is used.
        String q = null;
        try {
            q = URLEncoder.encode(aQuery, "UTF-8");
        }
        catch (Exception e) { /* should not happen */}
        
        if (q == null)
            q = aQuery;
        String s = "http://euroseek.com";
        if (aPage == 0)
            s += "/system/search.cgi?mode=internet&string=" + q + "&language=en";
        return new URL(s);
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryParameters(java.lang.String)
     */
    public HashMap GetQueryParameters(String aSearchEngineName) {
        // Lazily creates the shared map, which stays empty because nothing here adds entries.
        if (mSeParams == null)
            mSeParams = new HashMap();
        
        return mSeParams;
    }

    public String GetValueDescription(String aSearchEngineName, int aParameterIndex,
            int aValueIndex) {
        return null;
    }
    
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            // Captures the href of the first anchor after each left-aligned "searchlinktext" div,
            // and the lazy group stops at the closing quote.
            String regex = "<div\\s+align=\"left\"\\s+class=\"searchlinktext\">" +
                    "\\s+<a href=\"(.*?)\"";
            mRegEx = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mRegEx;
    }

    private Pattern GetExcludeSponsoredRegExPattern() {
        if (mExcludeSponsoredRegEx == null) {
            // Needs digits on both sides of the dash; the greedy trailing group then runs to the
            // end of the page because DOTALL lets '.' cross newlines.
            String regex = ">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)";
            mExcludeSponsoredRegEx = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mExcludeSponsoredRegEx;
    }
    
    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            // The greedy "<html.*" backtracks from the end, so group 1 is the last href whose
            // anchor text starts with "next".
            String regex = "<html.*href=\"(.*?)\">\\s*next";
            mNextRegEx = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mNextRegEx;
    }

    private Pattern GetExtractPattern() {
        if (mExtractPattern == null) {
            // Needs at least one whitespace after "(" and captures lazily up to the first ")"; for
            // "( 11-20 of 3,400)" group 1 is "3,400".
            String regex = "[(]\\s+\\d+-\\S+\\s+of\\s+(.*?)[)]";
            mExtractPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mExtractPattern;
    }
}
