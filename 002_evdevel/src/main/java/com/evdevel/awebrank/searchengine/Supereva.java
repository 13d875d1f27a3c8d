/*
 * Adapts the Supereva search service to the search-engine framework. It builds query URLs, reads
 * the total hit count from a result page and pulls result links out of the page HTML. The query
 * and parsing wrappers ending in 1 first map the caller's key to an engine name through base class
 * helpers, then call the matching main method. Page HTML is parsed with three regular expressions,
 * each compiled on first use and kept in a static field shared by all instances. Paging assumes
 * ten results per page.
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

public class Supereva extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser, ISubmitter, ISearchEngine4 {
    /**
     * Page size used for the start and Firstresult offsets and for approximating a page from a
     * result position.
     */
    private static final int kDefaultResultsPerPage = 10;

    private static final String kName = "Supereva Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/supereva.gif";
    /**
     * Matches the start of one result: either a <td valign=top> cell, or a <div class=g...>
     * optionally followed by <!--m--> and a span or link tag, then <h2 class=r><a href="...">.
     * Group 1 is the href value up to its closing quote. It is compiled case-insensitive and
     * DOTALL, so a match may run across line breaks.
     */
    private static final String kRegEx =
            "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)"
                    + "\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"";

    private static Pattern mRegEx;

    /**
     * For a line like "Results <b>1</b> - <b>10</b> of about <b>1,230</b> for", group 1 is
     * "1,230", which is passed on to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "Results\\s+<b>\\d+</b>\\s+\\-\\s+"
            + "<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
    private static Pattern mNoResultsRegEx;

    private static Pattern mGetUrlFromPageResult;

    private static final String kSEURL = "http://search.supereva.com";

    /**
     * Creates a new instance of Supereva
     */
    public Supereva() {
        // Registers the one sub-engine, named "Supereva", under which the property lookups below
        // are made.
        AddSubSearchEngine("Supereva", kImagePath, "it", "it", true, false, "gen");
    }

    public void Init() {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {

        // When the key has no mapping, the key itself is used as the engine name with option 0,
        // which takes the motore=1 branch in GetQueryURL.
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName,
                senameoption == null ? 0 : senameoption.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
            UnsupportedEncodingException {

        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
        // Same fallback as GetQueryURL1, but the page number here is one-based.
        return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName,
                senameoption == null ? 0 : senameoption.mOption);
    }

    public String GetNext1(String aPage, String aCountry) throws Exception {
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }

    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
    }

    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }

    /**
     * Requires registered properties for aSearchEngine with at least one language and one country,
     * since the first entry of each is appended to the name.
     */
    public String GetDisplayName(String aSearchEngine) {
        String displayName = GetDisplayName1(aSearchEngine);
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine) {
        return "Supereva";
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
     * Built from the keys of mImagePaths on the first call and then cached, so sub-engines
     * registered afterwards are not listed.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();

            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }

        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
            UnsupportedEncodingException {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }

    /**
     * Takes a one-based page. It builds the first-page URL (start=0) and, for pages above 1,
     * appends Firstresult with the offset. Page 3 gives Firstresult=20, while start=0 stays in the
     * URL.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException,
            UnsupportedEncodingException {

        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if (url == null)
            return null;

        // if the page number is one, just repeat the first result page
        if (aPageNumber <= 1)
            return url;

        String str = url.toString();

        str += "&Firstresult=" + ((aPageNumber - 1) * kDefaultResultsPerPage);

        return new URL(str);
    }

    /**
     * Passes ten results per page to the base class approximation.
     */
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
            UnsupportedEncodingException {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }

    /**
     * Takes a zero-based page, with start = aPageNumber * 10, so page 0 gives start=0 and page 2
     * gives start=20. The query text is form-encoded as UTF-8, so a space becomes "+".
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
            throws MalformedURLException, UnsupportedEncodingException {

        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

        String url = kSEURL;

        url += "/cgi-bin/p_gsearch.chm?sefull=1&q=" + query;

        // option 2 restricts the search to Italian pages
        if (aOption == 2) {
            url += "&lr=lang_it&hl=it&motore=4";
        } else {
            // Any other option, including the fallback 0, sends motore=1 with no language
            // parameters.
            url += "&motore=1";
        }

        url = url + "&start=" + (aPageNumber * kDefaultResultsPerPage);

        return new URL(url);
    }

    /**
     * Returns "0" when the count line is absent, for example on a page with no hits.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {

        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);

        if (matcher.find()) {

            String noResults = null;
            noResults = matcher.group(1);

            noResults = GetSearchResults(noResults);

            return noResults;
        }

        return "0";
    }

    /**
     * GetNext returns null here, and IsLastPage is called with aNewResults false, so this returns
     * true: every fetched page is treated as the last one.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {

        // find URLs
        GetURLsFromPage(aPage, aResult, aSEName);

        // find next page
        mNextPageURL = GetNext(aPage, aSEName);

        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        return null;
    }

    /**
     * When the lista marker is found, only the text after it is searched, up to the end of the
     * page because (.*) runs under DOTALL. Otherwise the whole page is searched.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        Matcher matcher = GetUrlFromPageResultPattern().matcher(aPage);
        if (matcher.find()) {
            GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
        } else {
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        }
    }

    /**
     * Ignores the size, next URL and name; the result depends only on aNewResults.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return aNewResults == false;
    }

    public String GetName() {
        return kName;
    }

    /**
     * A null country shares one icon held in mImage. Each other country gets its own cached icon,
     * and every one of them is loaded from the same image path.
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
        return "http://supereva.it/addurl.html";
    }

    public String GetGroupParent(String aSubSearchEngineName) {
        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName) {
        return "supereva.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "supereva.gif";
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

    private Pattern GetUrlFromPageResultPattern() {
        if (mGetUrlFromPageResult == null) {
            // the result list starts at <div id="lista">
            mGetUrlFromPageResult = Pattern.compile("<div\\s+id=\"lista\">\\s*<dl>(.*)",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mGetUrlFromPageResult;
    }
}
