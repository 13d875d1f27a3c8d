/*
 * Builds InsiderPages search URLs and reads result pages with three regular expressions: one for
 * result titles, one for the total count and one for the next-page link. GetQueryURL builds the
 * first-page URL from the encoded query plus an optional location taken from mLocales.
 * ExtractURLsFromPage collects the titles and stores the next link in mNextPageURL. For any page
 * other than 0, GetQueryURL returns that stored link, so a page must be parsed before the
 * following one is requested. Locales added through AddSearchEngineLocale feed
 * GetSubSearchEngineList, which builds its list once and caches it.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class InsiderPages extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser, ISearchEngine4, ISearchEngineWithLocalSettings {
    /**
     * The only page size offered by GetPageOptions, and also the divisor used for page
     * approximation.
     */
    private static final int kDefaultResultsPerPage = 10;

    private static final String kName = "InsiderPages Engines";

    private static final String kImagePath = "com/evdevel/awebrank/searchengine/insiderpages.gif";

    /**
     * With DOTALL, the greedy leading .* backtracks to the last href whose tag is directly
     * followed by the text "next", case-insensitively.
     */
    private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"[^>]*?>next";

    private static Pattern mNextRegEx = null;

    /**
     * The lazy .*? stops at the first h2 link after each search_result div, and group 1 is that
     * link's text with surrounding whitespace trimmed.
     */
    private static final String kRegEx = "<div\\s+class=\"content\\s+search_result\">.*?<h2><a\\s+href=[^>]*?>\\s*(.*?)\\s*</a>";

    private static Pattern mRegEx = null;

    /**
     * For text such as "1-10 of 245", group 1 captures "245", the part after "of".
     */
    private static final String kNoResultsRegEx = "<div\\s+class=\"results_count\">\\d+\\-\\d+\\s+of\\s+(.*?)</div>";

    private static Pattern mNoResultsRegEx = null;

    /**
     * Maps "InsiderPages." plus a location name to its LocalObject; stays null until
     * AddSearchEngineLocale is first called.
     */
    private Hashtable mLocales;

    private static final String kSEURL = "http://www.insiderpages.com";

    private static final String kSEName = "InsiderPages";

    public void Init() {
        InitCountryLanguage(mProperties);
    }

    public URL GetQueryURL1(Query q, int page_number, String sub_name)
            throws MalformedURLException, UnsupportedEncodingException {
        // When the lookup yields null, sub_name is passed through unchanged with option 0.
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(sub_name);

        return GetQueryURL(q, page_number,
                senameoption == null ? sub_name : senameoption.mSEName,
                senameoption == null ? 0 : senameoption.mOption);
    }

    public URL GetQueryURLForPageN1(Query q, int page, String sub_name)
            throws MalformedURLException, UnsupportedEncodingException {
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(sub_name);

        return GetQueryURLForPageN(q, page,
                senameoption == null ? sub_name : senameoption.mSEName,
                senameoption == null ? 0 : senameoption.mOption);
    }

    public String GetNext1(String content, String sub_name)
            throws Exception {
        return GetNext(content, GetSearchEngineName(sub_name));
    }

    public String ExtractResultsFromPage1(String content, String sub_name)
            throws Exception {
        return ExtractResultsFromPage(content, GetSearchEngineName(sub_name));
    }

    public void GetURLsFromPage1(String content, ArrayList out, String sub_name)
            throws Exception {
        GetURLsFromPage(content, out, GetSearchEngineName(sub_name));
    }

    public String GetDisplayName(String sub_name) {
        return AddLanguageCountryToDisplayName(
                GetDisplayName1(sub_name),
                sub_name,
                GetLanguage(sub_name)[0],
                GetCountry(sub_name)[0]);
    }

    public String GetDisplayName1(String sub_name) {
        // sub_name must be a key that AddSearchEngineLocale added; the result is the site name, a
        // space, and the locale's name.
        LocalObject localobject = (LocalObject) mLocales.get(sub_name);
        return kSEName + " " + localobject.GetName();
    }

    public String GetCategory(String sub_name) {
        return mProperties.get(sub_name).getCategory();
    }

    public String[] GetLanguage(String sub_name) {
        return mProperties.get(sub_name).getLanguage();
    }

    public String[] GetCountry(String sub_name) {
        return mProperties.get(sub_name).getCountry();
    }

    public boolean GetSearchInCountry(String sub_name) {
        return mProperties.get(sub_name).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String sub_name) {
        return mProperties.get(sub_name).isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // The list is built only on the first call, so locales added later do not appear in it.
        if (mSubSearchEngineList == null) {
            if (mLocales != null) {
                Set keys = mLocales.keySet();
                for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    // Every locale is registered with the same defaults: English, US, category
                    // "gen", and both search-in flags false.
                    AddSubSearchEngine(key, kImagePath, "en", "us", false, false, "gen");
                }
            }

            // The cached list is filled from the keys of mProperties, not from mLocales directly.
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mProperties.keys();
            for (; keys.hasMoreElements();) {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    public int[] GetPageOptions(String sub_name) {
        return new int[]{
                kDefaultResultsPerPage
        };
    }

    public URL GetQueryURLForPageN(Query q, int page, String sub_name) throws
            MalformedURLException, UnsupportedEncodingException {
        return GetQueryURLForPageN(q, page, sub_name,
                GetSECountryLanguageOption(this, sub_name));
    }

    public URL GetQueryURLForPageN(Query q, int page, String sub_name, int option) throws
            MalformedURLException, UnsupportedEncodingException {
        // Page 0 is requested so that the base URL is rebuilt from the query instead of reusing
        // mNextPageURL.
        URL url = GetQueryURL(q, 0, sub_name, option);
        if (url == null) {
            return null;
        }

        // Pages 0 and 1 both return the base URL; page 3, for example, appends "&page=3".
        if (page <= 1) {
            return url;
        }

        String tmp = url.toString();
        tmp += "&page=" + page;
        return new URL(tmp);
    }

    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query q, int page, String sub_name) throws MalformedURLException,
            UnsupportedEncodingException {
        return GetQueryURL(q, page, sub_name,
                GetSECountryLanguageOption(this, sub_name));
    }

    public String ExtractResultsFromPage(String content, String sub_name) throws
            Exception {
        // When no count block is found, the page is treated as having zero results.
        Matcher matcher = GetNoResultsRegExPattern().matcher(content);

        String ret = null;
        boolean found = false;
        if (matcher.find()) {
            String ret_string = matcher.group(1);
            found = true;
            ret = GetSearchResults(ret_string);
        }

        if (found) {
            return ret;
        }

        return "0"; // no results
    }

    public URL GetQueryURL(Query q, int page, String sub_name, int option) throws MalformedURLException,
            UnsupportedEncodingException {
        String query = URLEncoder.encode(q.GetName(), "UTF-8");

        String url = kSEURL;

        // Only page 0 builds a fresh URL; any other value returns the next link saved by the last
        // ExtractURLsFromPage call.
        if (page == 0) {
            url += "/search/search?query=" + query;

            if (mLocales != null) {
                LocalObject localobject = (LocalObject) mLocales.get(sub_name);
                if (localobject != null) {
                    // The locale name is form-encoded, so "New York" becomes "New+York".
                    String location = URLEncoder.encode(localobject.GetName(), "UTF-8");
                    url += "&location=" + location;
                }
            }
        } else {
            url = mNextPageURL;
        }

        return new URL(url); // throws MalformedURLException
    }

    public boolean ExtractURLsFromPage(String content, ArrayList out, String sub_name) throws
            Exception {
        GetURLsFromPage(content, out, sub_name);
        // This must run after the titles are collected; it saves the next link that later
        // GetQueryURL calls with a non-zero page depend on.
        mNextPageURL = GetNext(content, sub_name);
        // The page count passed in is the size of out, which includes anything the caller had
        // already added to that list.
        return IsLastPage(out.size(), mNextPageURL, sub_name, false);
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String sub_name) {
        if (sub_name == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }

        String imagePath = mProperties.get(sub_name).getImagePath();

        // Icons are cached per sub_name in mImageObjects; a null sub_name returns the engine's own
        // icon, cached in mImage.
        ImageIcon cntry = mImageObjects.get(sub_name);
        if (cntry == null) {
            cntry = GetImageIcon(imagePath);
            mImageObjects.put(sub_name, cntry);
        }

        return cntry;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    public String GetImageName(String sub_name) {
        return mProperties.get(sub_name).getImagePath();
    }

    public String GetNext(String content, String sub_name) throws Exception {
        String next = LastPage(content, GetNextRegExPattern());
        // Each run of whitespace in the extracted href becomes %20 before the link is joined to
        // the site root by GetNextWithPrefix.
        next = next.replaceAll("\\s+", "%20");

        return GetNextWithPrefix(kSEURL, next);
    }

    public void GetURLsFromPage(String content, ArrayList out, String sub_name) throws
            Exception {
        GetTitles(out, content, GetRegExPattern(), GetEncoding());
    }

    public boolean IsLastPage(int pagePosition, String nextUrl, String sub_name, boolean checkSubSearchEngineAcceptsNextLink) throws Exception {
        // Returns true when the inherited check reports the last page, or whenever
        // checkSubSearchEngineAcceptsNextLink is false.
        return IsLastPage(pagePosition, nextUrl) || !checkSubSearchEngineAcceptsNextLink;
    }

    private Pattern GetNextRegExPattern() {
        // The pattern is compiled on first use and held in a static field shared by all instances;
        // DOTALL lets the expressions match across line breaks.
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx,
                    Pattern.DOTALL |
                    Pattern.CASE_INSENSITIVE);
        }

        return mNextRegEx;
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx,
                    Pattern.DOTALL |
                    Pattern.CASE_INSENSITIVE);
        }

        return mRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                    Pattern.DOTALL |
                    Pattern.CASE_INSENSITIVE);
        }

        return mNoResultsRegEx;
    }

    public void AddSearchEngineLocale(String sub_name, String localCode,
            String extraCode1, String extraCode2, String yahooCode) {
        if (mLocales == null) {
            mLocales = new Hashtable();
        }

        // The key gets the site prefix, so sub_name "Boston" is stored as "InsiderPages.Boston",
        // the form later looked up by GetDisplayName1 and GetQueryURL.
        mLocales.put(kSEName + "." + sub_name,
                new LocalObject(sub_name, localCode, extraCode1,
                        extraCode2, yahooCode));
    }
}
