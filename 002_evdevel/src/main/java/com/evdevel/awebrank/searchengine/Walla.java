/*
 * Adapts the Walla web search to the shared SearchEngine framework: it builds query URLs and
 * parses result pages with three regular expressions into result links, a total-results string and
 * a next-page link. ExtractURLsFromPage runs GetURLsFromPage, GetNext and IsLastPage in turn and
 * keeps the next link in mNextPageURL. GetQueryURL uses that link unchanged for every page number
 * except 0. Property getters read entries of the inherited mProperties map by sub-engine name, and
 * patterns are compiled on first use into static fields that all instances share.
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

public class Walla extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser {

    // default number of results per page
    private static final int kDefaultResultsPerPage = 10;

    // The search engine name, short version.
    private final static String kName = " Walla";

    // The icon used for this search engine.
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/walla.gif";

    // the main search engine URL. All queries will have this URL as prefix.
    private final static String kSEURL = "http://search.walla.co.il";

    // Regex used to extract urls
    private final static String kRegEx = "<td\\s+class=sw><a\\s+href=\"(.*?)\"\\s+onclick=";

    /**
     * Compiled kRegEx; group 1 is the quoted href of the anchor in a td of class sw that carries
     * an onclick handler.
     */
    private static Pattern mRegEx = null;

    /**
     * The greedy "<html.*" prefix makes find() settle on the last btn table in the page; group 1
     * is the location.href target inside the double quotes.
     */
    private static final String kNextRegEx = "<html.*<table\\s+onclick='location\\.href=\"(.*?)\"'\\s+class=btn\\s+cellspacing";

    private static Pattern mNextRegEx = null;

    /**
     * Matches a bold range such as "1 - 10"; then, with no ">" allowed in between, it captures the
     * following bold text up to "</b></span>".
     */
    private static final String kNoResultsRegEx = "<b>\\d+\\s+-\\s+\\d+</b>[^>]*?<b>(.*?)</b></span>";

    private static Pattern mNoResultsRegEx = null;

    public Walla() {
        // Registers the single key "Walla" with language "iw" and country "il".
        AddSubSearchEngine("Walla", kImagePath, "iw", "il", false, false,
                "gen");
    }

    public String GetDisplayName(String aSearchEngine) {
        return "Walla";
    }

    public String GetCategory(String aSearchEngine) {
        // A missing entry leaves prop null, so this and the other property getters throw
        // NullPointerException.
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // Built on the first call from the mImagePaths keys and returned as the same list
        // afterwards.
        if (null == mSubSearchEngineList) {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while (keys.hasMoreElements()) {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    // Gets URL for a specific page N
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }
        if (aPageNumber <= 1) {
            return url;
        }
        String urlText = url.toString();
        // &p carries the zero-based page index: page 4 appends &p=3, while pages 1 and below get
        // the plain first-page URL.
        urlText += "&p=" + (aPageNumber - 1);

        return new URL(urlText);
    }

    // Gets an approximate value for the page on which the result with a
    // specific position will reside
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition,
                kDefaultResultsPerPage);
    }

    // Gets the Query URL
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;

        if (aPageNumber == 0) {
            // kSEURL lacks a trailing slash, so the path supplies it; e=utf accompanies the UTF-8
            // encoded query.
            url = url + "/?t=0&e=utf&q=" + query;
        } else {
            // Every other page number returns the link GetNext built with kSEURL as the prefix, so
            // ExtractURLsFromPage must have parsed the previous page first.
            url = mNextPageURL;
        }

        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName)
            throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        if (matcher.find()) {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);

            return noResults;
        }

        // just assume a default value
        return "0";
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
            String aSEName) throws Exception {
        // Links are gathered before mNextPageURL is replaced and before IsLastPage sees
        // aResult.size().
        GetURLsFromPage(aPage, aResult, aSEName);

        mNextPageURL = GetNext(aPage, aSEName);

        // Passing true for aNewResults reduces the override to the two-argument IsLastPage.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName)
            throws Exception {
        // LastPage extracts the link with kNextRegEx, and kSEURL is supplied as its prefix.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL,
            String aSEName, boolean aNewResults) throws Exception {
        // A false base result is replaced by !aNewResults: base false with aNewResults false
        // returns true, and with true returns false.
        return IsLastPage(aResultSize, aNextPageURL) ? true : !aNewResults;
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String aCountry) {
        if (null == aCountry) {
            if (null == mImage) {
                mImage = GetImageIcon(kImagePath);
            }

            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);

        if (null == image) {
            image = GetImageIcon(kImagePath);

            mImageObjects.put(aCountry, image);
        }

        return image;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    // Gets the image name for the specified engine
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * The address is constant and does not depend on aSubSearchEngineName.
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Returns null only for the exact name "Google"; every other name, "Walla" included, gets "",
     * and a null name throws NullPointerException.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        // google has no group
        if (aSubSearchEngineName.equals("Google")) {
            return null;
        }

        return "";
    }

    /**
     * The description and image names are fixed strings whatever the argument.
     */
    public String GetDescriptionURL(String aSearchEngineName) {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "google.gif";
    }

    private Pattern GetRegExPattern() {
        // Compiled once into the static field, case-insensitive and with DOTALL, so ".*" crosses
        // line breaks.
        if (null == mRegEx) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (null == mNextRegEx) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }

        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (null == mNoResultsRegEx) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNoResultsRegEx;
    }

}
