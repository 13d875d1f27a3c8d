/*
 * Adapts one directory-style search site to the shared search-engine framework. It builds query
 * URLs, and three regular expressions pull the result links, the next-page link and the site count
 * out of the returned HTML. The constructor registers one sub-engine whose settings the getters
 * read back by name from inherited maps. GetQueryURLForPageN derives a later page from the
 * first-page URL, while GetQueryURL with a non-zero page reuses the next link that
 * ExtractURLsFromPage stored in mNextPageURL. A page therefore has to be parsed before the next
 * one is fetched that way.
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

public class Qango extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

    /**
     * Page size handed to the inherited position-to-page estimate.
     */
    private static final int kDefaultResultsPerPage = 10;
    /**
     * Returned by GetName; the leading space keeps it distinct from kSEName, the registration key.
     */
    private static final String kName = " Qango";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/uk.gif";

    /**
     * Captures the href of the first anchor inside a linktitle span at the start of each list
     * item; only whitespace may separate those tags.
     */
    private static final String kRegEx = "<li>\\s+<span\\s+class=\"linktitle\">\\s+<a\\s+href=\"(.*?)\">";

    private static Pattern mRegEx = null;

    /**
     * The greedy .* after <html backtracks to the last anchor whose text is a single > character,
     * so the captured href belongs to that anchor.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">></a>";

    private static Pattern mNextRegEx = null;

    /**
     * Captures the text between categories and <strong> and the closing strong tag before the word
     * sites, which is the site count.
     */
    private static final String kNoResultsRegEx = "<html.*categories\\s+and\\s+<strong>(.*?)</strong>\\s+sites";

    private static Pattern mNoResultsRegEx = null;
    
    private static final String kSEName = "Qango";
    private static final String kSEURL = "http://www.qango.com";

    /**
     * Registers a single sub-engine under kSEName; aSearchEngine in the getters below must be that
     * name.
     */
    public Qango() {

        super();

        AddSubSearchEngine(kSEName, kImagePath,
                           "en", "uk", false, false, "gen");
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
     * Filled once from the keys of mImagePaths on the first call and then returned as the same
     * shared list, so later registrations are not reflected.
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
     * Built on the first-page URL, so it does not read mNextPageURL. Pages 1 and below are
     * returned as is. For higher pages, the page number plus one is joined as text after the digit
     * 3, so page 2 appends ;nh=33 and page 3 appends ;nh=34.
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
        str += ";nh=3"+(aPageNumber+1);

        return new URL(str);
    }

    public int GetPageAproximationForPosition(int aPosition) {

        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Page 0 yields the first-page search URL with the query UTF-8 encoded. Any other number drops
     * the query and uses mNextPageURL, which ExtractURLsFromPage set from the last page it parsed.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber,
                           String aCountry) throws MalformedURLException,
        UnsupportedEncodingException {

        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if (aPageNumber == 0) {
            // prva stranica
            url += "/cgi-local/dir/search.cgi?query="+query;
        }
        else {
            // sljedece stranice dobivamo iz mNextPageURL
            url = mNextPageURL;
        }
      
        return new URL(url);
    }

    /**
     * Returns the captured count after inherited GetSearchResults processing, or the string 0 when
     * the count pattern finds nothing.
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
     * Appends the page's links to aResult, then stores the scraped next link for GetQueryURL, then
     * judges the last page from the list's total size. Passing true leaves that judgement to the
     * inherited check.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
                                       String aSEName) throws Exception {

        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    /**
     * Unlike engines that join the result with a site prefix, this returns LastPage's result
     * directly, so the captured href is used unchanged as the next URL.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {

        return LastPage(aPage, GetNextRegExPattern());
    }

    /**
     * Appends every link matched by the result pattern, passing UTF-8 to the inherited GetURLs.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult,
                                String aSEName) throws Exception {

        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * True when the inherited size-and-next-link check says so, or when aNewResults is false.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL,
                              String aSEName, boolean aNewResults) throws Exception {

        return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
    }

    public String GetName () {

        return kName;
    }

    /**
     * A null country is served from the single mImage cache. Other countries are cached separately
     * in mImageObjects, each holding its own icon loaded from the same kImagePath.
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

    public String GetEncoding() {

        return "UTF-8";
    }

    public String GetImageName(String aSearchEngine) {

        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName) {

        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Returns null only for the exact name compared below and an empty string for any other name,
     * including kSEName; a null name throws NullPointerException.
     */
    public String GetGroupParent(String aSubSearchEngineName) {

        if (aSubSearchEngineName.equals("Google") ) {
            return null;
        }
        else {
            return "";
        }
    }

    public String GetDescriptionURL(String aSearchEngineName) {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "google.gif";
    }

    /**
     * Lazy compile with DOTALL and CASE_INSENSITIVE; the pattern is static, so all instances share
     * it.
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
