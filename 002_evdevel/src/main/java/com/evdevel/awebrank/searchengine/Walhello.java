/*
 * Adapts the Walhello web search to the shared SearchEngine framework. It builds query URLs,
 * collects result links from the part of the page after the "Web Search Results" heading, reads
 * the total-results text and finds the next-page link. ExtractURLsFromPage runs GetURLsFromPage,
 * GetNext and IsLastPage in that order and saves the next link in mNextPageURL. GetQueryURL
 * returns that link as the whole URL for any page number other than 0. Property getters look up
 * the sub-engine name in the inherited mProperties map, and patterns are compiled on first use
 * into static fields shared by all instances.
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

public class Walhello extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser {

    // default number of results per page
    private static final int kDefaultResultsPerPage = 10;

    // The search engine name, short version.
    private final static String kName = " Walhello";

    // The icon used for this search engine.
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/walhello.gif";

    // Regex used to extract urls
    private final static String kRegEx = "<br></td><td\\s+width=515><font\\s+size=3><a\\s+href=(.*?)>";

    /**
     * Compiled kRegEx; the lazy capture ends at the first ">", so an unquoted href is taken whole
     * and a quoted one keeps its quotes.
     */
    private static Pattern mRegEx = null;

    /**
     * Because "<html.*" is greedy under DOTALL, the capture starts at the last "href=" that is
     * still followed later by ">next".
     */
    private static final String kNextRegEx = "<html.*href=(.*?)>next";

    private static Pattern mNextRegEx = null;

    /**
     * Group 1 is the count text between "found" and "web pages".
     */
    private static final String kNoResultsRegEx = "found\\s+(.*?)\\s+web\\s+pages";

    private static Pattern mNoResultsRegEx = null;

    /**
     * The greedy prefix picks the last "Web Search Results" in the page; group 1 runs from there
     * to the end of the page.
     */
    private static final String kOmitSponsoredRegEx = "<html.*Web\\s+Search\\s+Results(.*)";

    private static Pattern mOmitSponsoredRegEx = null;

    // the main search engine URL. All queries will have this URL as prefix.
    private final static String kSEURL = "http://www.walhello.info/";

    public Walhello() {
        // Registers the single key "Walhello" with language "en" and country "us".
        AddSubSearchEngine("Walhello", kImagePath, "en", "us", false, false,
                "gen");
    }

    public String GetDisplayName(String aSearchEngine) {
        return "Walhello";
    }

    public String GetCategory(String aSearchEngine) {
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
        // Filled on the first call from the mImagePaths keys; each later call returns that same
        // list.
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
        // This engine takes a page index, not a result offset: page 3 appends &nummer=2, and pages
        // 1 and below return the plain query URL.
        urlText += "&nummer=" + (aPageNumber - 1);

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
            // taal and ap are fixed parameters sent with every first-page query.
            url = url + "search?key=" + query + "&taal=a&ap=Internet+search";
        } else {
            // mNextPageURL was built by GetNext with kSEURL as the prefix, so it is used
            // unchanged; it must come from an earlier ExtractURLsFromPage call on the previous
            // page.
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
        // URLs are collected before the check, so the size handed to IsLastPage includes this
        // page's links.
        GetURLsFromPage(aPage, aResult, aSEName);

        mNextPageURL = GetNext(aPage, aSEName);

        // With aNewResults fixed at true, the override gives exactly the two-argument IsLastPage
        // result.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName)
            throws Exception {
        // Passes kSEURL as the prefix for the link that LastPage extracts with kNextRegEx.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception {
        // skip the sponsored links when the results section is found
        Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);

        // Links above the heading, such as sponsored ones, are left out; a page without the
        // heading is scanned whole.
        if (matcher.find()) {
            GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
        } else {
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        }
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL,
            String aSEName, boolean aNewResults) throws Exception {
        // The two-argument check decides first; if it says false, the answer is !aNewResults, so a
        // false base result with aNewResults false gives true.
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
     * Returns the same fixed address whatever sub-engine name is passed.
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Only the exact name "Google" gets null; "Walhello" and any other name get "", and a null
     * name throws NullPointerException from equals.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        // google has no group
        if (aSubSearchEngineName.equals("Google")) {
            return null;
        }

        return "";
    }

    /**
     * This method and GetImageURL return constants that do not depend on the argument.
     */
    public String GetDescriptionURL(String aSearchEngineName) {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "google.gif";
    }

    private Pattern GetRegExPattern() {
        // Each pattern getter compiles its expression once, case-insensitive and with DOTALL, so
        // matches may span lines.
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

    private Pattern GetOmitSponsoredRegExPattern() {
        // DOTALL is what lets group 1 of kOmitSponsoredRegEx take in the whole multi-line
        // remainder of the page.
        if (null == mOmitSponsoredRegEx) {
            mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mOmitSponsoredRegEx;
    }

}
