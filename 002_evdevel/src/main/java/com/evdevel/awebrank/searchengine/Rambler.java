/*
 * Adapts one search site to the shared search-engine framework, using windows-1251 both for
 * encoding the query and for parsing links. Three regular expressions pull the result links, the
 * next-page link and the hit count out of returned HTML. Pages come either from
 * GetQueryURLForPageN, which computes a start index from the first-page URL, or from GetQueryURL
 * with a non-zero page. The latter reuses mNextPageURL as set by the last ExtractURLsFromPage
 * call. Compiled patterns are static and shared by every instance.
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

public class Rambler extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

    /**
     * Fifteen results per page, both for the inherited position estimate and, as a literal, for
     * the start index in GetQueryURLForPageN.
     */
    private static final int kDefaultResultsPerPage = 15;
    private static final String kName = "Rambler";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/rambler.gif";

    /**
     * Captures the href of the anchor whose onclick calls R(this, '...') inside a div of class ttl
     * in each list item; the anchor must also carry target=_blank unquoted.
     */
    private static final String kRegEx = "li>\\s*<div\\s+class=\"ttl\">.*?<a\\s+onclick=\"R\\(this,\\s+'[^\"]*?'\\)\"\\s+href=\"(.*?)\"\\s+target=_blank>";

    private static Pattern mRegEx = null;

    /**
     * The greedy prefix selects the last anchor before the "&gt;&gt;" text.
     */
    private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\">.*&gt;&gt;</a";

    private static Pattern mNextRegEx = null;

    /**
     * The greedy .* places the capture after the last colon in the title, so the count is the text
     * from there to the closing parenthesis.
     */
    private static final String kNoResultsRegEx = "<title>Rambler:.*:(.*?)[)]</title>";

    private static Pattern mNoResultsRegEx = null;
    
    private static final String kSEURL = "http://search.rambler.ru";

    /**
     * Registers one sub-engine under kName, which also serves as display name and GetName value.
     */
    public Rambler() {

        super();

        AddSubSearchEngine(kName, kImagePath,
                           "ru", "ru", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine) {

        return kName;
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
     * Created once from the keys of mImagePaths and returned as the same list afterwards; entries
     * registered later are not picked up.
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
     * Unlike a shortcut that returns page 1 unchanged, every page gets a start parameter of
     * (page-1)*15+1. Page 1 gives &start=1 and page 3 gives &start=31.
     */
    public URL GetQueryURLForPageN(Query aQuery,
                                   int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException {

        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }

        String str = url.toString();
        str += "&start="+((aPageNumber-1)*15+1);

        return new URL(str);

    }

    public int GetPageAproximationForPosition(int aPosition) {

        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Page 0 builds the first-page URL from the query encoded in windows-1251. Other page numbers
     * ignore the query and return mNextPageURL, which is only set by ExtractURLsFromPage.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber,
                           String aCountry) throws MalformedURLException,
        UnsupportedEncodingException {

        String query = URLEncoder.encode(aQuery.GetName(), "windows-1251");
        String url = kSEURL;
        if (aPageNumber == 0) {
            // prva stranica
            url += "/srch?words="+query+"&where=1";
        }
        else {
            // sljedece stranice dobivamo iz mNextPageURL
            url = mNextPageURL;
        }
      
        return new URL(url);
    }

    /**
     * Returns the captured count after inherited GetSearchResults processing, or the string 0 when
     * the title does not match.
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
     * Appends links first, then scrapes and stores the next link, then tests for the last page
     * using the list's total size. The false flag has no effect because the local IsLastPage
     * ignores it.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {

        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    /**
     * The link picked by LastPage is joined with the site root through GetNextWithPrefix.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {

        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    /**
     * Appends each matched link to aResult, passing windows-1251 so link parsing uses the same
     * charset as the query.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {

        GetURLs(aResult, aPage, GetRegExPattern(), "windows-1251");
    }

    /**
     * Ignores aSEName and aNewResults; only the inherited size-and-next-link check decides.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL,
                              String aSEName, boolean aNewResults) throws Exception {

        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetName () {
        return kName;
    }

    /**
     * A null country uses the single mImage cache. Each other country is cached in mImageObjects,
     * holding its own icon loaded from the same kImagePath.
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

        return "windows-1251";
    }

    public String GetImageName(String aSearchEngine) {

        return mImagePaths.get(aSearchEngine);
    }

    /**
     * Compiled once on first use with DOTALL and CASE_INSENSITIVE; the same scheme applies to the
     * other two patterns below.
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
