/*
 * Adapts the Susanin search service to the search-engine framework. It builds query URLs whose
 * page parameter is one-based, reads the hit count from a bold summary line and extracts result
 * links with a regular expression. Both patterns are compiled on first use into static fields
 * shared by all instances. Page approximation assumes twenty results per page.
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

public class Susanin extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
    /**
     * Used only to approximate a page from a result position; query URLs select pages by number,
     * not by offset.
     */
    private static final int kDefaultResultsPerPage = 20;

    private static final String kName = " Susanin";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/ru.gif";

    // matches <p align=justify><b><a href=...> and captures the link target
    private static final String kRegEx = "<p\\s+align=justify><b><a\\s+href=(.*?)>";
    private static Pattern mRegEx;

    /**
     * Skips a <b> tag's text up to "(", then expects "first-last word" and captures the rest up to
     * ")</b>". For "<b>Found (1-20 of 345)</b>", group 1 is "345".
     */
    private static final String kNoResultsRegEx = "<b>[^\\(]*?\\(\\d+\\-\\d+\\s+\\S+\\s+(.*?)\\)</b>";
    private static Pattern mNoResultsRegEx;

    private static final String kSEName = "Susanin";
    private static final String kSEURL = "http://www.susanin.net";

    /**
     * Creates a new instance of Susanin
     */
    public Susanin() {
        // Registers the one sub-engine, named "Susanin", under which the property lookups below
        // are made.
        AddSubSearchEngine("Susanin", kImagePath, "ru", "ru", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine) {
        return kSEName;
    }

    /**
     * Expects properties registered for aSearchEngine, since the lookup result is used directly.
     */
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

    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();

            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }

        return mSubSearchEngineList;
    }

    /**
     * Takes a one-based page and subtracts one for GetQueryURL, which adds it back, so page 3
     * yields page=3 in the URL.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
            UnsupportedEncodingException {

        URL url = GetQueryURL(aQuery, aPageNumber - 1, aCountry);
        if (url == null)
            return null;

        String str = url.toString();

        return new URL(str);
    }

    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Takes a zero-based page, so aPageNumber 0 gives page=1. The x, y and sep=AND parameters are
     * sent unchanged with every query, and the query text is form-encoded as UTF-8.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
            UnsupportedEncodingException {

        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

        String url = kSEURL;
        url += "/search.php3?words=" + query + "&x=0&y=0&sep=AND&page=" + (aPageNumber + 1);

        return new URL(url);
    }

    /**
     * Returns "0" when no summary line matches.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);

        String noResults = null;

        if (matcher.find()) {
            noResults = matcher.group(1);

            noResults = GetSearchResults(noResults);

            return noResults;
        }

        return "0";
    }

    /**
     * IsLastPage gets aNewResults true here, so it returns false and a page is never reported as
     * the last; GetNext returns null.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        // find URLs
        GetURLsFromPage(aPage, aResult, aSEName);

        // find next page
        mNextPageURL = GetNext(aPage, aSEName);

        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        return null;
    }

    /**
     * Each link is the raw text between href= and the next >, so quotes or further attributes
     * inside the tag become part of the captured value.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return (aNewResults == false);
    }

    public String GetName() {
        return kName;
    }

    /**
     * A null country shares one icon held in mImage. Each other country gets its own cached icon,
     * all loaded from the same image path.
     */
    public ImageIcon GetImage(String aCountry) {
        if (aCountry == null) {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);

            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }

        return image;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    ////////////////////////// ISubmitter /////////////////////
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Returns null only for the exact name "Google" and an empty string for any other name.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        return aSubSearchEngineName.equals("Google") ? null : "";
    }

    public String GetDescriptionURL(String aSearchEngineName) {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "google.gif";
    }

    ////////////////////////// Privates /////////////////////
    private Pattern GetRegExPattern() {
        // Compiled once and reused for every later page.
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNoResultsRegEx;
    }
}
