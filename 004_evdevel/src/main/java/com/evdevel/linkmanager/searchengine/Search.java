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

/**
 * Class that implements Search search engine
 *
 */
public class Search extends SearchEngine implements ISearchEngine, ISearchKeyword {
    /**
     * Search Engine name
     */
    private static final String kName = "Search";
    
    /**
     * Path to Search image icon
     */
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/search.gif";
    
    /**
     * Regular expression used to find URLs in search result page
     */
    private static Pattern mRegEx;
    
    /**
     * Regular expression used to find next result page in search result page
     */
    private static Pattern mNextRegEx;
    
    /**
     * Regular expression used to find the number of results in search result page
     */
    private static Pattern mExtractPattern;
    
    /**
     * Image instance of Search image icon
     */
    private static ImageIcon mImage;
    
    /**
     * The list of subsearch engines that can be attached to this search engine.
     */
    private static ArrayList mSubSearchEngineList;
    
    /**
     * SE Params
     */
    private static HashMap mSeParams;

    /**
     * Extract the number of results for the current search
     */
    public int ExtractResultsFromPage(String sCode, String sPage)
        throws Exception {
        // Looks for "of about <b>N</b>" and captures N; a page without that text counts as 0
        // results.
        Matcher matcher = GetExtractPattern().matcher(sCode);
        String sResults = new String("");
        boolean found = false;

        if (matcher.find()) {
            found = true;
            sResults = matcher.group(1);
        }

        // GetSearchResults runs even when nothing matched, but only a matched value is parsed.
        // parseInt throws NumberFormatException for text that is not a plain decimal within int
        // range.
        sResults = GetSearchResults(sResults);

        if (found) {
            return Integer.parseInt(sResults, 10);
        }

        // Nothing found...
        return 0;
    }

    /**
     * Provides the user friendly display name for this search engine. 
     * This name will be used inside the GUI.
     * 
     * @param specifier sub-Search Engine specifier
     * @return The search engine user friendly name
     */
    public String GetDisplayName(String specifier) {
        return kName;
    }

    /**
     * Returns the encoding used by Search server
     * 
     * @return <code>String</code> object representing the encoding used for communicating with 
     *       the search engine
     */
    public String GetEncoding() {
        return "UTF-8";
    }

    /**
     * Get the image icon for this search engine.
     * 
     * @return <code>ImageIcon</code> object that representing Search engine's logo
     */
    public ImageIcon GetImage(String specifier) {
        if (mImage == null) {
            mImage = GetImageIcon(kImagePath);
        }

        return mImage;
    }

    /**
     * Gets the search engine name.
     * 
     * @return <code>String</code> object representing the search engine name
     */
    public String GetName() {
        return kName;
    }

    /**
     * Return the url for next page given current page.
     * 
     * @param page1 page content
     * @param page2 page relative path
     */
    public String GetNext(String page1, String page2)
        throws Exception {
        // The greedy "<html.*" makes this the last link on the page followed by "next".
        String sNextUrl = LastPage(page1, GetNextRegExPattern());

        sNextUrl = GetNextWithPrefix("http://www.search.com", sNextUrl);
        
        if (sNextUrl != null) {
            // Decodes only when an encoded colon appears, in either hex case. For example,
            // "q=link%3Afoo%20bar" becomes "q=link:foo bar". URLDecoder also turns any '+' into a
            // space.
            if (sNextUrl.indexOf("%3a") != -1 || sNextUrl.indexOf("%3A") != -1) {
                sNextUrl = URLDecoder.decode(sNextUrl, "UTF-8");
            }

            // Turns whitespace runs, including those produced by decoding, back into '+', so
            // "link:foo bar" becomes "link:foo+bar". A null next URL passes through unchanged.
            sNextUrl = sNextUrl.replaceAll("\\s+", "+");
        }

        return sNextUrl;
    }

    /**
     * Returns the URL associated with this Search configuration.
     * 
     * @param WantedInformation search wanted information
     * @param page results page index
     * @param language language that will be used to create the URL
     * @return A <code>URL</code> object instance representing a search query for the wanted information
     */
    public java.net.URL GetQueryURL(String WantedInformation, int page, String language)
        throws MalformedURLException, UnsupportedEncodingException {
        String encWantedInformation = URLEncoder.encode(WantedInformation, "UTF-8");
        // Note that in search engine query, the ' ' character must be
        // replaced by '+'
        encWantedInformation = "link:" + encWantedInformation;

        String strQuery = "http://www.search.com";

        // "link:" is added after encoding, so the colon is sent unescaped. Only page 0 gets the
        // search path; any other page yields the bare host URL.
        if (page == 0) {
            strQuery += ("/search?q=" + encWantedInformation);
        }

        return new java.net.URL(strQuery);
    }

    /**
     * Not implemented for this SE.
     * <p>
     * 
     * Return the URL associated with this Search configuration.
     * 
     * @param strWantedInformation search wanted information
     * @param index results page index
     * @param language language that will be used to create the URL
     * @param param by default is null
     * @return always null
     */
    public java.net.URL GetQueryURL(String strWantedInformation, int index, String language,
        Object param) throws MalformedURLException, UnsupportedEncodingException {
        return null;
    }

    /**
     * Returns the subsearch engine list.
     * 
     * @return An <code>ArrayList</code> object instance containing strings representing the Search Engine's name list
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            mSubSearchEngineList.add(kName);
        }

        return mSubSearchEngineList;
    }

    /**
     * Extract and add the links that were extracted from the search 
     * result page to a specified list.
     * 
     * @param html page content
     * @param arArgURLs <code>ArrayList</code> object instance 
     *          representing the list that will be used for adding the URLs
     * @param arOutURLs <code>HashSet</code> object instance
     *          representing the checking table for the duplicates
     * @param strRelURL relative URL
     */
    public void GetURLsFromPage(String html, ArrayList arArgURLs, HashSet arOutURLs,
    		String strRelURL) throws Exception {
        GetURLs(arArgURLs, arOutURLs, html, GetRegExPattern(), "UTF-8");
    }

    /**
     * Check to see if the page is the last page in search result.
     *
     * @param page results page index
     * @param html page content
     * @param pageURL  page address
     * @param isLastPage flag that indicates the last results page
     * 
     * @return <code>true</code> if this is the last page, 
     *         <code>false</code> otherwise
     */
    public boolean IsLastPage(int page, String html, String pageURL, boolean isLastPage)
        throws Exception {
            // If IsLastPage return true means that is the end otherwise continue
        return (IsLastPage(page, html) || (isLastPage == false));
    }

    /**
     * Checks if a update for this search engine is available.
     * 
     * @return <code>true</code> if a update is available, <code>false</code> otherwise
     */
    public boolean IsUpdateAvailable() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evdevel.linkmanager.searchengine.ISearchEngine#GetQuery(java.lang
     * .String, java.lang.String, java.util.HashMap, int)
     */
    public URL GetQuery(String WantedInformation, String WantedInformationSpecifier,
        java.util.HashMap seParams, int ContentType) throws MalformedURLException {
        String query = null;
        try {
            query = URLEncoder.encode(WantedInformation, "UTF-8");
        } catch (Exception e) {
        }

        if (query == null) {
            query = WantedInformation;
        }

        String strQuery = "http://www.search.com";

        // Spaces stay as '+' here. Only ContentType 0 adds the search path; any other value yields
        // the bare host URL.
        if (ContentType == 0) {
            strQuery += "/search?q=" + query;
        }

        return new java.net.URL(strQuery);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryParameters
     * (java.lang.String)
     */
    public HashMap GetQueryParameters(String WantedInformationSpecifier) {
        // This map is shared by all instances. BuildSEParameters replaces it with a new empty map,
        // so callers holding the old map stop seeing the current one.
        if (mSeParams == null) {
            mSeParams = new HashMap();
        }

        return mSeParams;
    }

    public void BuildSEParameters() {
        mSeParams = new HashMap();
    }

    public String GetParameterDescription(String WantedInformationSpecifier, int ParameterIndex) {
        return null;
    }

    public String GetValueDescription(String WantedInformationSpecifier, int ParameterIndex,
        int ValueIndex) {
        return null;
    }

    public int[] GetParameterType(int index) {
        return null;
    }

    public int GetMaxParameterIndex() {
        return (0);
    }

    /**
     * Returns the regular expression instance used to extract the URLs
     */
    private Pattern GetRegExPattern() {
        // The patterns are compiled on first use and then shared by all instances. This one
        // captures each result title href up to the first quote.
        if (mRegEx == null) {
            mRegEx = Pattern.compile("<li><p\\s+class=\"title\"><a\\s+href=\"([^\"]*?)\"",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mRegEx;
    }

    /**
     * Returns the regular expression instance used to find next page link
     */
    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            // The greedy "<html.*" backtracks from the end of the page, so the captured href is
            // the last one whose tag is followed by "next" in any case. The page must contain
            // "<html".
            mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\"(?:[^>]*?)>next",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mNextRegEx;
    }

    /**
     * Returns the regular expression instance used to extract the number of results of a search
     */
    private Pattern GetExtractPattern() {
        if (mExtractPattern == null) {
            // 34 is Pattern.DOTALL (32) plus Pattern.CASE_INSENSITIVE (2), the same flags the
            // other patterns name.
            mExtractPattern = Pattern.compile("of\\s+about\\s+<b>(.*?)</b>", 34);
        }

        return mExtractPattern;
    }
}
