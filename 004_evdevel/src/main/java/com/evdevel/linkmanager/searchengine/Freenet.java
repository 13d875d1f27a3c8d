/*
 * Builds query URLs for one web search service and scrapes its HTML result pages with fixed
 * regular expressions, using ISO-8859-1 to encode queries and to extract results. GetQueryURL asks
 * for pages linking to a domain, GetQuery for keywords and GetSearchTargetQuery for a site's
 * pages, and each of them builds a first-page URL. Later pages come from the next-page link that
 * GetNext finds and joins with the search base path. Language or country settings only switch the
 * country parameter between WW and DE. The icon, sub-engine list and parameter map live in static
 * fields created on first use.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/*
 * Freenet search engine
 */
public class Freenet extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets, ISearchInLangCountry{

    private static final String kName = "Freenet";
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/freenet.gif";
    /**
     * Captures the href of the title link that follows each result teaser block.
     */
    private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"resultTeaser\"[^>]*?>\\s+<div\\s+class=\"clearBoth\"></div>\\s*<a\\s+class=\"lineh\"[^>]*?\\s+href=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The greedy start picks the last link of class "forwardPageResults" on the page, labelled
     * "Vorw&auml;rts".
     */
    private static final Pattern kNextRegExPattern = Pattern.compile("<html.*<a\\s+class=\"forwardPageResults\"[^>]*?href=\"([^\"]*?)\">Vorw&auml;rts", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern kNoResultsPattern = Pattern.compile("<div\\s+class=\"wordResults\"[^>]*?>\\s*<span>(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //<div class="wordResults" style="padding-top: 0pt;">

    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    /**
     * Shared by all instances. BuildSEParameters replaces it with an empty map, and
     * GetQueryParameters creates it if it is absent.
     */
    private static HashMap mSeParams;
    private ArrayList mCountries;

    @Override
    public int ExtractResultsFromPage(String content, String query) throws Exception {
        Matcher m = kNoResultsPattern.matcher(content);
        String number = new String("");
        boolean found = false;
        // Only the first match counts, and no match yields 0. If the text from GetSearchResults is
        // not a decimal integer, parseInt throws NumberFormatException.
        if (m.find()) {
            number = m.group(1);
            found = true;
        }

        number = GetSearchResults(number);

        if (found)
            return Integer.parseInt(number, 10);
        else
            return 0;
    }

    @Override
    public String GetDisplayName(String key) {
        return kName;
    }

    @Override
    public String GetEncoding() {
        return "ISO-8859-1";
    }

    @Override
    public ImageIcon GetImage(String key) {
        // The key is ignored; one icon is loaded once and shared by all instances.
        if (mImage == null) {
            mImage = GetImageIcon(kImagePath);
        }
        return mImage;
    }

    @Override
    public String GetName() {
        return kName;
    }

    @Override
    public String GetNext(String pageContent, String lastUrl) throws Exception
    {
        // The matched href is joined with the search base path, so later pages stay on the same
        // host.
        return GetNextWithPrefix("http://suche.freenet.de/suche/", LastPage(pageContent, kNextRegExPattern));
    }

    @Override
    public URL GetQueryURL(String keywords, int queryIndex, String proxyAddress) throws MalformedURLException, UnsupportedEncodingException {
        String linkQuery = URLEncoder.encode(keywords,"ISO-8859-1");
        String query = "http://suche.freenet.de/suche/";

        // Only index 0 gets the linkdomain query; any other index returns the bare base path.
        if (queryIndex == 0) {
            query += "?query=linkdomain%3A"+linkQuery +"&country=WW&yarg=off&page=1";
        }

        return new URL(query);
    }

    @Override
    public URL GetQueryURL(String linkCommaLink, int startIndex, String proxyAddress, Object oCountry) throws MalformedURLException, UnsupportedEncodingException {
        return null;
    }

    @Override
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            // The list holds only the single engine name.
            mSubSearchEngineList.add(kName);
        }

        return mSubSearchEngineList;
    }

    @Override
    public void GetURLsFromPage(String pageContent, ArrayList urlList, HashSet urlBlackHash, String query)
            throws Exception {
        GetURLs(urlList, urlBlackHash, pageContent, kRegExPattern, "ISO-8859-1");
    }

    @Override
    public boolean IsLastPage(int count, String pageContent, String lastUrl, boolean moreLinks)
            throws Exception {
        // Ends when the base-class check on count and page reports the end, or when the previous
        // page gave no more links.
        return IsLastPage(count, pageContent) || !moreLinks;
    }

    @Override
    public boolean IsUpdateAvailable() {
        return true;
    }

    @Override
    public void BuildSEParameters() {
        mSeParams = new HashMap();
    }

    @Override
    public int GetMaxParameterIndex() {
        return 0;
    }

    @Override
    public String GetParameterDescription(String key, int paramNumber) {
        return null;
    }

    @Override
    public int[] GetParameterType(int paramNumber) {
        return null;
    }

    @Override
    public URL GetQuery(String keywords, String lang, HashMap seParams, int startIndex) throws MalformedURLException {
        String linkQuery = null;
        try {
            linkQuery = URLEncoder.encode(keywords, "ISO-8859-1");
        } catch (Exception e) {
        }

        if (linkQuery == null) {
            linkQuery = keywords;
        }

        String query = "http://suche.freenet.de/suche/";

        String regionCode = "WW";
        // For a nonzero startIndex the query string is skipped, and only the country parameter
        // below is appended to the base path.
        if (startIndex == 0) {
            query += "?query="+linkQuery + "&yarg=off&page=1";
        }

        SELangCountryParam langCountryParam = (SELangCountryParam) seParams.get(LANG_SEARCH);
        // Any non-web language or country setting selects DE, whichever country or language was
        // chosen. With no parameter, the URL ends "...&page=1&country=WW".
        if(langCountryParam == null || langCountryParam.GetWebSearch()){
            query += "&country=" + regionCode;
        }
        else
            query += "&country=DE";

        return new URL(query);
    }

    @Override
    public HashMap GetQueryParameters(String key) {
        if (mSeParams == null) {
            mSeParams = new HashMap();
        }

        return mSeParams;
    }

    @Override
    public String GetValueDescription(String key, int paramNumber, int pos) {
        return null;
    }

    @Override
    public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
        // The domain is inserted after "site%3A" without encoding, and the search is always
        // worldwide.
        String query = "http://suche.freenet.de/suche/?query=site%3A"+domain+"&country=WW&yarg=off&page=1";
        return new URL(query);
    }

    @Override
    public ArrayList GetLanguages() {
        // No language searches are offered, so callers get null rather than an empty list.
        return null;
    }

    @Override
    public ArrayList GetCountries() {
        if(mCountries != null)
            return mCountries;

        // "de" is the only country listed, matching the DE value that GetQuery sends for a non-web
        // search.
        mCountries = new ArrayList();
        mCountries.add("de");
        return mCountries;
    }

    @Override
    public String GetDisplayCountryString(String country){
        return GetDisplayCountryStringSE(country);
    }

    @Override
    public String GetDisplayLanguageString(String language) {
        return GetDisplayLanguageStringSE(language);
    }
}
