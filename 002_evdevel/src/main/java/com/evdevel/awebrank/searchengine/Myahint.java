/*
 * Builds query URLs for one web search site, pulls result links, titles and descriptions out of
 * its HTML pages with regular expressions, and reports result counts and paging. GetQueryURL
 * builds the first-page URL from the query name. ExtractURLsFromPage then collects the links and
 * stores the next-page link in mNextPageURL, and later calls to GetQueryURL with a nonzero page
 * reuse that stored link. GetQueryURLForPageN instead adds a page offset to the first-page URL.
 * All three patterns are compiled on first use into static fields that every instance shares.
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

public class Myahint extends SearchEngine
        implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineResults, ISearchEngineParser, ISearchEngineTitleDescription {

    private static final int kDefaultResultsPerPage = 10;

    private static final String kName = " Myahint";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
    private static final String kSEName = "Myahint";
    private static final String kSEURL = "http://www.myahint.com/";

    /**
     * Per numbered result entry, group 1 is the href value up to the closing '>', group 2 is the
     * link text, and group 3 is the description up to the next size-2 font tag.
     */
    private static final String kRegEx = "\\d+\\.\\s+<br></td><td\\s+width=\\d+><font\\s+size=3><a\\s+href=([^>]*?)>(.*?)</a>.*?<br><font\\s+size=2>(.*?)(?:<br>\\s*<font size=2>|<font size=2><br>)";
    private static Pattern mRegEx;
    private static final String kNoResultsRegEx = "Myahint\\s+found\\s+(.*?)\\s+web\\s+pages";
    private static Pattern mNoResultsRegEx;
    /**
     * The greedy html.* moves the capture to the last href= that still has a later >next, so the
     * link nearest the next label is taken.
     */
    private static final String kNextRegEx = "html.*href=(.*?)>next";
    private static Pattern mNextRegEx;

    public Myahint() {
        super();
        AddSubSearchEngine("Myahint", "com/evdevel/awebrank/searchengine/us.gif", "en", "us", false, false, "gen");
    }

    public String GetDisplayName(String alias) {
        return "Myahint";
    }

    public String GetCategory(String alias) {
        // If an alias has no entry in mProperties, get returns null and this call throws
        // NullPointerException; the other per-alias getters behave the same way.
        return mProperties.get(alias).getCategory();
    }

    public String[] GetLanguage(String alias) {
        return mProperties.get(alias).getLanguage();
    }

    public String[] GetCountry(String alias) {
        return mProperties.get(alias).getCountry();
    }

    public boolean GetSearchInCountry(String alias) {
        return mProperties.get(alias).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String alias) {
        return mProperties.get(alias).isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            // The key list is built once and cached, so aliases added to mProperties after the
            // first call do not show up in it.
            for (Enumeration i = mProperties.keys(); i.hasMoreElements(); mSubSearchEngineList.add(i.nextElement())) ;
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query query, int page, String alias)
            throws MalformedURLException, UnsupportedEncodingException {
        // Passing page 0 always gives the first-page URL, so this method never depends on
        // mNextPageURL.
        URL url = GetQueryURL(query, 0, alias);
        if (url == null)
            return null;
        String urlPath = url.toString();
        // Pages 1 and below get no offset; page 3 appends "&nummer=2", so the offset counts from
        // zero.
        if (page > 1)
            urlPath = (new StringBuffer()).append(urlPath).append("&nummer=").append(page - 1).toString();
        return new URL(urlPath);
    }

    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query query, int page, String alias)
            throws MalformedURLException, UnsupportedEncodingException {
        String name = URLEncoder.encode(query.GetName(), "UTF-8");
        String seURL = "http://www.myahint.com/";
        String url;
        // A nonzero page uses the link stored by the most recent ExtractURLsFromPage, so that call
        // must come first.
        if (page == 0)
            url = (new StringBuffer()).append(seURL).append("search?key=").append(name).append("&taal=a").toString();
        else
            url = mNextPageURL;
        return new URL(url);
    }

    public boolean ExtractURLsFromPage(String htmlPage, ArrayList urls, String alias)
            throws Exception {
        GetURLsFromPage(htmlPage, urls, alias);
        // The next link must be stored before the last-page check, because that check reads it.
        mNextPageURL = GetNext(htmlPage, alias);
        return IsLastPage(urls.size(), mNextPageURL, alias, false);
    }

    public String ExtractResultsFromPage(String htmlPage, String alias)
            throws Exception {
        // Group 1 is the count text between "found" and "web pages", and GetSearchResults turns it
        // into the returned string; a page without that phrase reports "0".
        Matcher mNoResultsMatcher = GetNoResultsRegExPattern().matcher(htmlPage);
        String results = null;
        if (mNoResultsMatcher.find())
            results = GetSearchResults(mNoResultsMatcher.group(1));
        else
            results = "0";
        return results;
    }

    public String GetNext(String htmlPage, String alias)
            throws Exception {
        return GetNextWithPrefix("http://www.myahint.com/", LastPage(htmlPage, GetNextRegExPattern()));
    }

    public void GetURLsTitleDescriptionFromPage(String htmlPage, ArrayList urls, String alias, boolean addDescription)
            throws Exception {
        // This passes GetSearchEngineName(alias) as the alias argument, not the alias itself.
        GetURLsFromPage(htmlPage, urls, GetSearchEngineName(alias), addDescription);
    }

    public void GetURLsFromPage(String htmlPage, ArrayList urls, String alias)
            throws Exception {
        GetURLsFromPage(htmlPage, urls, alias, false);
    }

    public void GetURLsFromPage(String htmlPage, ArrayList urls, String alias, boolean addDescription)
            throws Exception {
        // Results are decoded as UTF-8, the same encoding GetEncoding reports.
        GetURLs(urls, htmlPage, GetRegExPattern(), "UTF-8", addDescription);
    }

    public boolean IsLastPage(int urls, String nextPageURL, String alias, boolean verbose)
            throws Exception {
        // When verbose is false this always returns true, so ExtractURLsFromPage, which passes
        // false, always reports a last page.
        return IsLastPage(urls, nextPageURL) || !verbose;
    }

    public String GetName() {
        return " Myahint";
    }

    public ImageIcon GetImage(String source) {
        // A null source returns one cached default icon; any other source loads its own icon once
        // and caches it in mImageObjects.
        if (source == null) {
            if (mImage == null)
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
            return mImage;
        }
        String fileName = mProperties.get(source).getImagePath();
        ImageIcon imageIcon = mImageObjects.get(source);
        if (imageIcon == null) {
            imageIcon = GetImageIcon(fileName);
            mImageObjects.put(source, imageIcon);
        }
        return imageIcon;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    public String GetImageName(String alias) {
        return mProperties.get(alias).getImagePath();
    }

    private Pattern GetRegExPattern() {
        // CASE_INSENSITIVE matches tags in any letter case, and DOTALL lets .*? span line breaks
        // between tags.
        if (mRegEx == null)
            mRegEx = Pattern.compile("\\d+\\.\\s+<br></td><td\\s+width=\\d+><font\\s+size=3><a\\s+href=([^>]*?)>(.*?)</a>.*?<br><font\\s+size=2>(.*?)(?:<br>\\s*<font size=2>|<font size=2><br>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile("Myahint\\s+found\\s+(.*?)\\s+web\\s+pages", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile("html.*href=(.*?)>next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }
}
