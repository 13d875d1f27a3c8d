/*
 * Builds search URLs for a Sohu sub-engine that sends its queries to a sogou.com endpoint, and
 * parses the returned HTML with regular expressions compiled once into static fields on first use.
 * GetQueryURL makes the first-page URL from the GBK-encoded query. ExtractURLsFromPage then
 * collects result links into the caller's list, stores the next-page link in mNextPageURL and asks
 * IsLastPage whether to stop. A later GetQueryURL call with a nonzero page number returns that
 * stored link, so a page must be parsed before the next one is requested. Per-engine settings are
 * read from mProperties by engine name.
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

public class Sohu extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Sohu";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/sohu.gif";
    private static final String kRegEx = "<h\\d+>[^\"]*?<a\\s+(?:class=\"\\S+\"\\s+)*href=\"(?:\\S*http(?:[:]" + "//" + "|%3a)\\S+[.](?:" + "sogou" + ")[.]\\S+?(?:&url=))*(.*?)\"";
    private static Pattern mRegEx;
    private static final String kNextRegEx = "<a\\s+id=\"*sogou_next\"*\\s+href=\"(.*?)\"";
    private static Pattern mNextRegEx;
    /**
     * Group 1 is the whitespace-delimited token after the first word of the span in the result-bar
     * div, which must be followed by a parenthesised part; ExtractResultsFromPage passes it to
     * GetSearchResults.
     */
    private static final String kNoResultsRegEx = "<div\\s+id=\"result-bar\">\\s*<span>.*?\\s+(.*?)\\s+.*?[(](?:[^\"]*?)[)]";
    private static Pattern mNoResultsRegEx;
    private static Pattern mUrlsResult;
    private static final String kSEURL = "http://www.sogou.com/sohu";

    public Sohu() {
        AddSubSearchEngine("Sohu", kImagePath, "zh-CN", "cn", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine){
        return "Sohu";
    }

    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties lSearchEngineProperties = mProperties.get(aSearchEngine);
        return lSearchEngineProperties.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties lSearchEngineProperties = mProperties.get(aSearchEngine);
        return lSearchEngineProperties.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties lSearchEngineProperties = mProperties.get(aSearchEngine);
        return lSearchEngineProperties.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties lSearchEngineProperties = mProperties.get(aSearchEngine);
        return lSearchEngineProperties.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties lSearchEngineProperties = mProperties.get(aSearchEngine);
        return lSearchEngineProperties.isSearchInLanguage();
    }

    /**
     * Built once from the keys of mImagePaths and then cached, so sub-engines added after the
     * first call are not listed.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration lEnumeration = mImagePaths.keys();
            while (lEnumeration.hasMoreElements()) {
                mSubSearchEngineList.add(lEnumeration.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query query, int pageNumber, String searchEngineName)
            throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(query, 0, searchEngineName);
        if (url == null) {
            return null;
        }
        String newUrl = url.toString();
        // pn counts skipped results at ten per page, e.g. page 3 gives pn=20 and page 1 gives
        // pn=0; the parameter is appended even for page 1.
        newUrl = new StringBuffer().append(newUrl).append("&pn=").append((pageNumber - 1) * 10).toString();
        return new URL(newUrl);
    }

    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    /**
     * pageNbr 0 builds a fresh URL; any other value returns mNextPageURL as set by the last
     * ExtractURLsFromPage call, and the encoded query is then not used.
     */
    public URL GetQueryURL(Query aQuery, int pageNbr, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        String queryNameEncoded = URLEncoder.encode(aQuery.GetName(), "gbk");
        String str = kSEURL;
        if (pageNbr == 0) {
            str = new StringBuffer().append(str).append("?query=").append(queryNameEncoded).toString();
        } else {
            str = mNextPageURL;
        }
        return new URL(str);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName)throws Exception {
        Pattern nbrRegExPattern = GetNoResultsRegExPattern();
        Matcher lMatcher = nbrRegExPattern.matcher( aPage);
        String str = null;
        if (lMatcher.find()) {
            str = lMatcher.group(1);
            str = GetSearchResults(str);
            return str;
        }
        // Returned as text when the count pattern does not match, so a page without the result bar
        // reports zero results.
        return "0";
    }

    public boolean ExtractURLsFromPage(String aPage,
                                       ArrayList arrayList, String aSEName) throws Exception {
        GetURLsFromPage(aPage, arrayList, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        // aNewResults is passed as false, but this engine's IsLastPage ignores it and decides from
        // the list size and next link alone.
        return IsLastPage(arrayList.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList result, String szSeName) throws Exception{
        Pattern lPattern = GetUrlFromPageResultPattern();
        Matcher lMatcher = lPattern.matcher(aPage);
        // restrict parsing to the organic results section when it is present
        if (lMatcher.find()) {
            aPage = lMatcher.group(1);
            GetURLs(result, aPage, GetRegExPattern(), "gbk");
        }else{
            // Without the script marker, the whole page is scanned with the same pattern and GBK
            // encoding.
            GetURLs(result, aPage, GetRegExPattern(), "gbk");
        }
    }

    public boolean IsLastPage(int resultSize, String urlNext, String szSEName, boolean aNewResults)throws Exception {
        return IsLastPage(resultSize, urlNext);
    }

    public String GetName() {
        return kName;
    }

    /**
     * A null country shares one cached icon in mImage; each other country gets its own cached
     * entry in mImageObjects, all loaded from the same kImagePath.
     */
    public ImageIcon GetImage(String aCountry) {
        if(aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        } else {
            ImageIcon awebrankImage = mImageObjects.get(aCountry);
            if(awebrankImage == null){
                awebrankImage = GetImageIcon(kImagePath);
                mImageObjects.put(aCountry, awebrankImage);
            }
            return awebrankImage;
        }
    }

    public String GetEncoding() {
        return "gbk";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }

    private Pattern GetUrlFromPageResultPattern(){
        if (mUrlsResult == null) {
            // Group 1 spans from the "if(excl_Agnt == false)" script text up to the closing html
            // tag, matched case-insensitively across line breaks.
            mUrlsResult = Pattern.compile("if[(]excl_Agnt\\s+==\\s+false[)](.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mUrlsResult;
    }

}
