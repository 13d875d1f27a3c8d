/*
 * Adapts a second search site to the SearchEngine framework. It builds query URLs from the query
 * text and uses regular expressions to cut result links and the next-page link from the returned
 * HTML. A third expression reads the total hit count from the page heading. Page 0 is built from
 * the query, and later pages reuse the mNextPageURL stored by ExtractURLsFromPage.
 * GetQueryURLForPageN instead appends a page number to the first-page URL.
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

public class Searchles extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
    /**
     * Page size used when mapping a rank position to a page number.
     */
    private static final int kDefaultResultsPerPage = 20;

    private static final String kName = " Searchles";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/searchles.gif";

    /**
     * Captures the href of each title anchor inside an h2 of class posttitle; at least one
     * whitespace character is required between the two tags.
     */
    private static final String kRegEx = "<h2\\s+class=\"posttitle\">\\s+<a\\s+class=\"title\"\\s+href=\"([^\"]*?)\"";
    private static Pattern mRegEx = null;

    /**
     * Matches the escaped text Next >> after a double-quoted href; the greedy .* after html
     * settles on the last such link.
     */
    private static final String kNextRegEx = "html.*href=\"(.*?)\">Next\\s*&gt;&gt;";
    private static Pattern mNextRegEx = null;

    /**
     * Group 1 is the heading text before " results for", so "<h1>1,234 results for" captures
     * 1,234.
     */
    private static final String kNoResultsRegEx = "<html.*<h1>([^<]*?)\\s+results\\s+for";
    private static Pattern mNoResultsRegEx = null;

    private static final String kSEName = "Searchles";
    private static final String kSEURL = "http://searchles.com";

    /**
     * Default constructor
     */
    public Searchles() {
        // Registers the single sub-engine under kSEName, the key the mProperties lookups below
        // expect.
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

    public String GetDisplayName(String se) {
        return (kSEName);
    }

    public String GetCategory(String name) {
        return (mProperties.get(name).getCategory());
    }

    public String[] GetLanguage(String se) {
        return (mProperties.get(se).getLanguage());
    }

    public String[] GetCountry(String se) {
        return (mProperties.get(se).getCountry());
    }

    public boolean GetSearchInCountry(String se) {
        return (mProperties.get(se).isSearchInCountry());
    }

    public boolean GetSearchInLanguage(String se) {
        return (mProperties.get(se).isSearchInLanguage());
    }

    public ArrayList GetSubSearchEngineList() {
        // Filled once from the keys of mProperties; later calls return the cached list unchanged.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration enumeration = mProperties.keys();
            while (enumeration.hasMoreElements()) {
                mSubSearchEngineList.add((String) enumeration.nextElement());
            }
        }
        return (mSubSearchEngineList);
    }

    public URL GetQueryURLForPageN(Query query, int pageno, String name) throws MalformedURLException, UnsupportedEncodingException {
        // Unlike the GetQueryURL path for later pages, this never reads mNextPageURL: it rebuilds
        // page 1 and, for pageno 3, appends &page=3.
        URL firstpageurl = GetQueryURL(query, 0, name);
        if (firstpageurl == null)
            return (null);
        if (pageno <= 1)
            return (firstpageurl);
        String firstpageurlstr = firstpageurl.toString();
        String queryURLString = new StringBuffer().append(firstpageurlstr).append("&page=").append(pageno).toString();
        return (new URL(queryURLString));
    }

    public int GetPageAproximationForPosition(int position) {
        return (GetPageAproximationForPosition(position, kDefaultResultsPerPage));
    }

    public URL GetQueryURL(Query query, int pageno, String name) throws MalformedURLException, UnsupportedEncodingException {
        String queryText = query.GetName();
        String encodedText = URLEncoder.encode(queryText, "UTF-8");
        String addressURLStr = kSEURL;
        if (pageno == 0) {
            String queryURLString = new StringBuffer().append(addressURLStr).append("/search/?search=").append(encodedText).append("&tag=&scope=all&videos=f").toString();
            return (new URL(queryURLString));
        } else {
            // Non-zero pages reuse the link saved by the previous ExtractURLsFromPage call, so
            // pages must be parsed in order.
            return (new URL(mNextPageURL));
        }
    }

    public String ExtractResultsFromPage(String docText, String searchEngineText) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(docText);
        if (matcher.find()) {
            // The captured count text is passed to GetSearchResults; a page without the heading
            // reports "0".
            return (GetSearchResults(matcher.group(1)));
        }
        return ("0");
    }

    public boolean ExtractURLsFromPage(String docText, ArrayList urlList, String se) throws Exception {
        GetURLsFromPage(docText, urlList, se);
        // Stored for the next GetQueryURL call with a non-zero page.
        mNextPageURL = GetNext(docText, se);
        return (IsLastPage(urlList.size(), mNextPageURL, se, true));
    }

    public String GetNext(String docText, String se) throws Exception {
        String page = LastPage(docText, GetNextRegExPattern());
        // The captured link is joined to kSEURL with its whitespace left unchanged.
        return (GetNextWithPrefix(kSEURL, page));
    }

    public void GetURLsFromPage(String docText, ArrayList urlList, String se) throws Exception {
        GetURLs(urlList, docText, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int numberOfAddresses, String mNextPageURL, String searchEngineText, boolean extendedQuery) throws Exception {
        // Passing false for extendedQuery always ends paging; otherwise the base check on the
        // count and the next URL decides.
        return (IsLastPage(numberOfAddresses, mNextPageURL) || !extendedQuery);
    }

    public String GetName() {
        return (kName);
    }

    public ImageIcon GetImage(String name) {
        // With no name, one shared icon is loaded lazily; named requests are cached per name in
        // mImageObjects, all from the same path.
        if (name == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return (mImage);
        }
        ImageIcon sei = mImageObjects.get(name);
        if (sei == null) {
            sei = GetImageIcon(kImagePath);
            mImageObjects.put(name, sei);
        }
        return (sei);
    }

    public String GetEncoding() {
        return ("UTF-8");
    }

    public String GetImageName(String name) {
        return (mProperties.get(name).getImagePath());
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return (mRegEx);
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return (mNextRegEx);
    }

    /**
     * Compiled once on first use and kept in a static field shared by all instances, like the
     * other two patterns.
     */
    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return (mNoResultsRegEx);
    }
}
