/*
 * Adapts the 163.com web search to the shared SearchEngine framework: it builds query URLs and
 * parses result pages with three regular expressions into result links, a total-results string and
 * a next-page link. ExtractURLsFromPage stores the next link, still relative, in mNextPageURL. A
 * later GetQueryURL call with a non-zero page number adds kSEURL in front of that link, so a page
 * must be parsed before the following one is requested. The property getters look up the
 * sub-engine name in the inherited mProperties map. Compiled patterns are kept in static fields
 * that are built on first use and shared by all instances.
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

public class WWW163com extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser {

    // default number of results per page
    private static final int kDefaultResultsPerPage = 10;

    // The search engine name, short version.
    private final static String kName = " www163com";

    // the main search engine URL. All queries will have this URL as prefix.
    private final static String kSEURL = "http://so.163.com/";

    // Regex used to extract urls
    private final static String kRegEx = "<tr>\\s+<td\\s+class=\"[^\"]*?\">[^\"]*?<a\\s+href=\"(.*?)\"\\s+id=\"hitURL\\d+\"\\s+onclick=";

    /**
     * Compiled form of kRegEx; group 1 is the href of an anchor whose id is hitURL followed by
     * digits.
     */
    private static Pattern mRegExPattern = null;

    /**
     * The greedy "<html.*" prefix with DOTALL backtracks from the end of the page, so find()
     * returns the last matching nobr link rather than the first; group 1 stops before the
     * whitespace ahead of the closing quote.
     */
    private static final String kNextRegEx = "<html.*<div\\s+style=\"width\\:\\d+em;\\s+border\\:none\">\\s+<nobr><a\\s+href='(.*?)\\s+'>";

    private static Pattern mNextRegExPattern = null;

    /**
     * Each bare dot matches any one character, so the text around the first bold element is
     * matched by length only; group 1 is the bold text ending just before "?</b>".
     */
    private static final String kNoResultsRegEx = "class=bart><font\\s+size=-*\\d+>.....\\s+<b>[^\"]*?</b>\\s+....\\s+<b>(.*?)\\?</b>";

    private static Pattern mNoResultsRegEx = null;

    public WWW163com() {
        // Registers the single sub-engine key "163.com" with language "zh" and country "cn"; the
        // getters and GetImageName look entries up by this key.
        AddSubSearchEngine("163.com",
                "com/evdevel/awebrank/searchengine/cn.gif", "zh", "cn",
                false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine) {
        return "163.com";
    }

    public String GetCategory(String aSearchEngine) {
        // If no properties are stored for aSearchEngine, prop is null, and this getter and the
        // ones below it throw NullPointerException.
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
        // Filled once from the keys of mImagePaths, in their enumeration order; later calls return
        // the same list object.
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
        // Always starts from the page-0 URL, so the stored next link plays no part in page-N
        // addressing.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }
        if (aPageNumber <= 1) {
            return url;
        }
        String urlText = url.toString();
        // The offset counts results, not pages: page 3 gives &start=20 at 10 results per page.
        urlText += "&start=" + (aPageNumber - 1) * kDefaultResultsPerPage;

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
        // Encoded as UTF-8 form data, so "a b" becomes "a+b".
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;

        // Any non-zero page number reuses the relative link saved by ExtractURLsFromPage, so that
        // call has to run first for the link to belong to the current query.
        if (aPageNumber == 0) {
            url = url + "search.php?q=" + query;
        } else {
            url = url + mNextPageURL;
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
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");

        // Saved without kSEURL; GetQueryURL adds the prefix when the next page is requested.
        mNextPageURL = LastPage(aPage, GetNextRegExPattern());

        boolean toReturn = (0 == mNextPageURL.length()) ? true : false;

        // A page that has a next link but yielded no URLs throws, while an empty last page simply
        // returns true.
        if (!toReturn && (0 == aResult.size())) {
            throw new Exception("Empty result array.");
        }

        return toReturn;
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String aCountry) {
        // A null country uses the single mImage; every other code gets its own cached entry in
        // mImageObjects, each loaded from the same cn.gif.
        if (null == aCountry) {
            if (null == mImage) {
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/cn.gif");
            }

            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);

        if (null == image) {
            image = GetImageIcon("com/evdevel/awebrank/searchengine/cn.gif");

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

    public String GetNext(String aPage, String aSearchEngineName)
            throws Exception {
        // Unlike ExtractURLsFromPage, this passes kSEURL to GetNextWithPrefix, and a null or empty
        // result is turned into "".
        String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage,
                GetNextRegExPattern()));

        if (null == nextUrl || 0 == nextUrl.length()) {
            nextUrl = "";
        }

        return nextUrl;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL,
            String aSEName, boolean aNewResults) throws Exception {
        // aSEName and aNewResults are ignored; the answer comes only from the two-argument
        // IsLastPage.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    private Pattern GetRegExPattern() {
        // Each of the three pattern getters compiles its pattern on first use; DOTALL lets ".*"
        // cross line breaks in the HTML.
        if (null == mRegExPattern) {
            mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }

        return mRegExPattern;
    }

    private Pattern GetNextRegExPattern() {
        if (null == mNextRegExPattern) {
            mNextRegExPattern = Pattern.compile(kNextRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNextRegExPattern;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (null == mNoResultsRegEx) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNoResultsRegEx;
    }

}
