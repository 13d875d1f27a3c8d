/*
 * Adapts one German-language search site to the link-search interfaces: it builds a "linkdomain:"
 * query URL and uses regular expressions to extract result links (removing a redirect prefix), the
 * "Vorw&auml;rts" next-page link and a "von N deutsch" hit count. Patterns, the icon, the
 * sub-engine list and the parameter map are static and built lazily, so all instances share them.
 * Query URLs come from GetQueryURL or GetQuery, and fetched pages go through GetURLsFromPage,
 * ExtractResultsFromPage and GetNext. The keyword interface is supported with an empty parameter
 * map.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Fireball extends SearchEngine implements ISearchEngine, ISearchKeyword {

    private static final String kImagePath =
        "com/evdevel/linkmanager/searchengine/fireball.gif";
    
    private static Pattern mRegEx;
    private static Pattern mNextRegEx;
    private static Pattern mExtractNrLinks;
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static HashMap mSEParams;
    
    public Fireball() {
        super();
    }
    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#ExtractResultsFromPage(java.lang.String, java.lang.String)
     */
    public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        // For "</strong> von 1.234 deutsch" group 1 is "1.234", taken lazily up to the whitespace
        // before "deutsch".
        Matcher m = GetExtractLinks().matcher(aPage);
        String nr = new String("");
        boolean resultFound = false;
        if (m.find()) {
            nr = m.group(1);
            resultFound = true;
        }
        
        // Runs even without a match, but the value is parsed only after a match, so a missing
        // count yields 0; after a match the output must be plain decimal digits or parseInt
        // throws.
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
        return "Fireball";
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
        // The country is ignored, and one icon is loaded once and shared.
        if (mImage == null)
            mImage = GetImageIcon(kImagePath);
        
        return mImage;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
     */
    public String GetName() {
        return "Fireball";
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetNext(java.lang.String, java.lang.String)
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // The last "Vorw&auml;rts" link on the page is combined with the site host by the
        // base-class helper.
        return GetNextWithPrefix("http://suche.fireball.de", LastPage(aPage, GetNextRegExPattern()));
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String)
     */
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        
        // Only the user's text is encoded, and "linkdomain:" stays literal; "example.com" gives
        // "query=linkdomain:example.com", with enc=UTF-8 declaring the same charset.
        String query = URLEncoder.encode(aQuery, "UTF-8");
        String s = "http://suche.fireball.de";
        // Only page 0 gets the search path, and any other page number returns just the host.
        if (aPageNumber == 0)
            s += "/cgi-bin/pursuit?query=linkdomain:" + query + "&x=0&y=0&cat=fb_loc&enc=" + "UTF-8";
            
        return new URL(s);
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
     */
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters)
            throws MalformedURLException, UnsupportedEncodingException {
        // Returns null for every input, so the three-argument overload or GetQuery must be used.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once, with one entry, the engine name.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            mSubSearchEngineList.add("Fireball");
        }
        
        return mSubSearchEngineList;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, java.lang.String)
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet,
            String aSEName) throws Exception {
        
        // The whole page is scanned, because no sponsored-results section is cut away here.
        GetURLs(aResult, aResultSet, aPage, GetRegExPattern(), "UTF-8");
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsLastPage(int, java.lang.String, java.lang.String, boolean)
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,
            boolean aNewResults) throws Exception {
        // The new-results flag is ignored, and the base-class check alone decides.
        return IsLastPage(aResultSize, aNextPageURL);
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
        // Replaces the shared static map with an empty one.
        mSEParams = new HashMap();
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
        // No "linkdomain:" operator is added, so the keywords are sent as given; if encoding
        // fails, q stays null and the raw text is used.
        String q = null;
        try {
            q = URLEncoder.encode(aQuery, "UTF-8");
        }
        catch (Exception e) {}
        
        if (q == null)
            q = aQuery;
        
        String s = "http://suche.fireball.de";
        if (aPage == 0)
            s += "/cgi-bin/pursuit?query=" + q + "&x=0&y=0&cat=fb_loc&enc=" + "UTF-8";
            
        return new URL(s);
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryParameters(java.lang.String)
     */
    public HashMap GetQueryParameters(String aSearchEngineName) {
        // Built lazily through BuildSEParameters, so the same shared empty map is returned
        // afterwards.
        if (mSEParams == null) {
            BuildSEParameters();
        }
        
        return mSEParams;
    }

    public String GetValueDescription(String aSearchEngineName, int aParameterIndex,
            int aValueIndex) {
        return null;
    }
    
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            String regex = "<div\\s+class=\"serpgreycont\"(?:[^>]*?)>\\s*" +
                    "<a\\s+class=\"head\"\\s+href=\"(?:http://\\S+[.](?:yahoo|searchtrack|inktomi)[.]\\S+?" +
                    "(?:/[*]-|u=|%26RURL%3D|[?]u=))*(.*?)\"";
            mRegEx = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            // Greedy, so this picks the last href before "Vorw&auml;rts</a>", with an optional
            // class="nav" attribute allowed in between.
            String regex = "<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>Vorw&auml;rts</a>";
            mNextRegEx = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mNextRegEx;
    }
    
    /**
     * Static and compiled once, so the count pattern is shared by all instances.
     */
    private static Pattern GetExtractLinks() {
        if (mExtractNrLinks == null) {
            String regex = "</strong>\\s*von\\s*(.*?)\\s*deutsch";
            mExtractNrLinks = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mExtractNrLinks;
    }

}
