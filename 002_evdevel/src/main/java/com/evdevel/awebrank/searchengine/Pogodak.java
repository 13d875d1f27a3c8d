/*
 * Adapts one search site to the shared search-engine framework. It builds query URLs, and three
 * regular expressions pull the result links, the next-page link and the total hit count out of the
 * returned HTML. The constructor registers a single sub-engine, and the metadata getters look it
 * up by that name in inherited maps. Paging has two routes: GetQueryURLForPageN builds any page
 * from an offset, while GetQueryURL with a non-zero page reuses the link that ExtractURLsFromPage
 * stored in mNextPageURL. For that second route, a page must be parsed before the following one is
 * requested.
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

public class Pogodak extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

    /**
     * Page size for the inherited position-to-page estimate; GetQueryURLForPageN writes its own
     * literal 10 into the offset.
     */
    private static final int kDefaultResultsPerPage = 10;
    /**
     * Returned by GetName; the leading space makes it differ from kSEName, which is the key used
     * for registration and lookups.
     */
    private static final String kName = " Pogodak";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/pogodak.gif";

    /**
     * Matches each result list item and captures what follows redirect= in its link, up to the
     * onMouseOver attribute. With DOTALL the lazy .*? may cross line breaks but stops at the first
     * such link in the item.
     */
    private static final String kRegEx = "<li\\s+class=\"[^\"]*?\">.*?<a\\s+href=\"\\S+redirect=(.*?)\"\\s+onMouseOver=\"window";

    /**
     * Compiled lazily from kRegEx by GetRegExPattern and then reused; the other two Pattern fields
     * follow the same scheme.
     */
    private static Pattern mRegEx = null;

    /**
     * The greedy .* after <html makes the match backtrack to the last results_pages_link anchor
     * whose text opens with <strong>, and that anchor's href is captured.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"results_pages_link\"><strong>";

    private static Pattern mNextRegEx = null;

    /**
     * Captures the total that follows a visible range such as 1-10 and the word od, up to the
     * closing span.
     */
    private static final String kNoResultsRegEx = "\\s+\\d+-\\d+</span><span\\s+class=\"main_smalltitle_red\">\\s+od\\s+(.*?)</span>";

    private static Pattern mNoResultsRegEx = null;
    
    private static final String kSEName = "Pogodak";
    private static final String kSEURL = "http://www.pogodak.hr";

    /**
     * Registers one sub-engine under kSEName with the image path and fixed settings; the getters
     * below read settings back by name, so aSearchEngine must be that registered name.
     */
    public Pogodak() {

        super();

        AddSubSearchEngine(kSEName, kImagePath,
                           "hr", "hr", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine) {

        return kSEName;
    }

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

    /**
     * Built once, on the first call, from the keys of mImagePaths, so sub-engines added afterwards
     * do not appear; every caller gets the same list instance.
     */
    public ArrayList GetSubSearchEngineList() {

        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    /**
     * Always starts from the first-page URL, so it never depends on mNextPageURL. Page 1 or lower
     * returns that URL unchanged; otherwise it appends an offset of (page-1)*10, so page 3 gives
     * &o=20.
     */
    public URL GetQueryURLForPageN(Query aQuery,
                                   int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException {

        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }

        if (aPageNumber <= 1) {
            return url;
        }

        String str = url.toString();
        str += "&o=" + ((aPageNumber-1)*10);

        return new URL(str);
    }

    public int GetPageAproximationForPosition(int aPosition) {

        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Page 0 builds the first-page URL from the UTF-8 encoded query. Any other value ignores the
     * query and uses mNextPageURL, which only ExtractURLsFromPage sets, so it holds the link
     * scraped from the most recently parsed page.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber,
                           String aCountry) throws MalformedURLException,
        UnsupportedEncodingException {

        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if (aPageNumber == 0) {
            // prva stranica
            url += "/search.jsp?q="+query;
        }
        else {
            // sljedece stranice dobivamo iz mNextPageURL
            url = mNextPageURL;
        }
      
        return new URL(url);
    }

    /**
     * Returns the captured total after inherited GetSearchResults processing, or the string 0 when
     * the count pattern is not found.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {

        String result = null;

        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        if (matcher.find()) {
            result = matcher.group(1);
            result = GetSearchResults(result);
            return result;
        }
        else {
            return "0";
        }
    }

    /**
     * Order matters. Links are appended to aResult first, then the next-page link is scraped and
     * kept for GetQueryURL. The last-page test then uses the list's new size, which counts
     * anything the caller already put in it. Passing true leaves the decision to the inherited
     * check.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
                                       String aSEName) throws Exception {

        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    /**
     * Takes the link chosen by the next-page pattern via LastPage and hands it with the site root
     * to GetNextWithPrefix.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {

        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    /**
     * Appends each link matched by the result pattern to aResult, passing UTF-8 on to the
     * inherited GetURLs.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult,
                                String aSEName) throws Exception {

        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * Last page when the inherited check on size and next link says so, or when the caller signals
     * no new results.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL,
                              String aSEName, boolean aNewResults) throws Exception {

        return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
    }

    public String GetName () {

        return kName;
    }

    /**
     * A null country returns one icon cached in mImage. Each non-null country gets its own cached
     * icon in mImageObjects, although every icon is loaded from the same kImagePath.
     */
    public ImageIcon GetImage(String aCountry) {

        if (aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);

        if (image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }

        return image;
    }

    /**
     * Same charset used to encode the query and to parse links.
     */
    public String GetEncoding() {

        return "UTF-8";
    }

    public String GetImageName(String aSearchEngine) {

        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName) {

        return "http://www.pogodak.hr/service.jsp?submenu=addurl";
    }

    /**
     * Returns null for every name, so this engine reports no group parent.
     */
    public String GetGroupParent(String aSubSearchEngineName) {

        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName) {

        return "pogodak.html";
    }

    public String GetImageURL(String aSearchEngineName) {

        return kImagePath;
    }

    /**
     * Compiles on first use: DOTALL lets patterns span lines and CASE_INSENSITIVE ignores tag
     * case. The static result is shared by all instances.
     */
    private Pattern GetRegExPattern() {

        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx , Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {

        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx , Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {

        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx , Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mNoResultsRegEx;
    }
}
