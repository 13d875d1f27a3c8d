/*
 * Queries one search site using UTF-8. It builds query URLs that carry a page parameter, pulls
 * numbered result links, the hit count and a Next link out of the HTML, and answers name, image
 * and property lookups for the single sub engine registered in the constructor.
 * ExtractURLsFromPage stores the prefixed Next link in the inherited mNextPageURL. GetQueryURL
 * then returns that link for any nonzero page number, so pages must be parsed in order when paging
 * that way. GetQueryURLForPageN instead derives a page URL from the page number alone. The three
 * patterns are compiled on first use and cached in static fields.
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

/**
 * Factory class to create Anoox search engines.
 */
public class Anoox extends SearchEngine
    implements ISearchEngine,
               ISearchEngine2,
               ISearchEngineResults,
               ISearchEnginePageN,
               ISearchEngineParser {

    // common strings
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Anoox";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/anoox.gif";
    /**
     * Matches a numbered result row such as <tr class='text'><td><B>3. <A target='_blank' HREF=...
     * class='gr'>. Group 1 is the unquoted HREF value up to the whitespace before class='gr', so
     * any quotes around it stay in the capture.
     */
    private static final String kRegEx =
        "<tr\\s+class='text'><td><B>\\d+[.]\\s+<A\\s+target='_blank'" +
        "\\s+HREF=(.*?)\\s+class='gr'>";
    private static Pattern mRegEx;
    /**
     * With DOTALL, the greedy <html.* puts the match on the last Next anchor carrying the
     * onClick='stop();' handler. Group 1 is its unquoted href.
     */
    private static final String kNextRegEx =
            "<html.*href=(.*?)\\s+onClick='stop\\(\\)[;]'>Next"; 
    private static Pattern mNextRegEx;
    /**
     * For example, Result 1 to 10 of about 5,000 for captures 5,000 in group 1.
     */
    private static final String kNoResultsRegEx =
            "Result\\s+\\d+\\s+to\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
    private static Pattern mNoResultsRegEx;

    // special strings for Anoox
    private static final String kSEName = "Anoox";
    private static final String kSEURL = "http://www.anoox.com/";

    public Anoox() {
        // Registers the single sub engine with "en", "us", two false flags and "gen". The property
        // getters below read these back by name.
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

    /**
     * @see ISearchEngine2#GetDisplayName
     */
    public String GetDisplayName(String aSearchEngine) {
        return "Anoox";
    }

    /**
     * @see ISearchEngine2#GetCategory
     */
    public String GetCategory(String aSearchEngine) {
        // Looks up the properties stored for the named sub engine. The four getters that follow
        // use the same lookup, each returning one stored property.
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    /**
     * @see ISearchEngine2#GetLanguage
     */
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

    /**
     * @see ISearchEngine2#GetCountry
     */
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
        return prop.getCountry();
    }

    /**
     * @see ISearchEngine2#GetSearchInCountry
     */
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    /**
     * @see ISearchEngine2#GetSearchInLanguage
     */
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    /**
     * Get sub search engine list.
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mImagePaths and cached, so sub engines registered after the
        // first call are not added.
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
     * Get the query URL for the given page number.
     * @param aQuery           the query
     * @param aPageNumber      the page number
     * @param aCountry         the country of the search engine
     * @return                 a URL with the required query
     * @throws MalformedURLException if the query is not well formed.
     */
    public URL GetQueryURLForPageN(
        final Query aQuery,
        final int aPageNumber,
        final String aCountry
    ) throws MalformedURLException, UnsupportedEncodingException {
        // Always starts from the fresh page-zero URL, so mNextPageURL plays no part here.
        URL  url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null) {
            return null;
        }

        // Page 1 and below return the base URL, which already carries pg=1.
        if (aPageNumber <= 1) {
            return url;
        }

        String str = url.toString();
        // The page number is used as is, not as an offset. Page 3 appends &pg=3, so the URL then
        // holds pg=1 followed by pg=3.
        str += "&pg=" + aPageNumber;
        return new URL(str);
    }

    /**
     * Calculate the aproximative page number in which the position can be found
     * using the default number of results.
     * @param aPosition        Position.
     * @return                 Page number.
     */
    public int GetPageAproximationForPosition(final int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * @see ISearchEngine#GetQueryURL
     */
    public URL GetQueryURL(Query aQuery, 
                           final int aPageNumber, 
                           final String aCountry)
        throws MalformedURLException, UnsupportedEncodingException {
        // The query text is URL-encoded as UTF-8; a space becomes +, for example.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = null;

        // Page zero builds the fixed search URL starting at pg=1. Any other number returns the
        // next link stored by the last ExtractURLsFromPage call.
        if (aPageNumber == 0) {
            url = kSEURL + "search1.jsp?web=" + query + "&pg=1";
        } else {
            url = mNextPageURL;
        }

        return new URL(url);
    }

    /**
     * @see ISearchEngineResults#ExtractResultsFromPage
     */
    public String ExtractResultsFromPage(final String aPage, final String aSEName)
        throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        // Only the first match is used, passed through GetSearchResults. A page without the
        // summary returns "0".
        if (matcher.find()) {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        return "0";
    }

    /**
     * @see ISearchEngineParser#ExtractURLsFromPage
     */
    public boolean ExtractURLsFromPage(
        final String aPage,
        ArrayList aResult,
        final String aSEName) throws Exception {
        // URLs are collected before mNextPageURL is replaced, and the last-page test below uses
        // both the URL count and the new link.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);

        // Passing true for aNewResults leaves the decision to the two-argument IsLastPage.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    /**
     * @see ISearchEngineParser#GetNext
     */
    public String GetNext(final String aPage, final String aSearchEngineName)
        throws Exception {
        String next = null;

        next = LastPage(aPage, GetNextRegExPattern());
        // Joins the scraped href to the site root; no further rewriting is applied to the joined
        // link.
        next = GetNextWithPrefix(kSEURL, next);

        return next;
    }

    /**
     * @see ISearchEngineParser#GetURLsFromPage
     */
    public void GetURLsFromPage(
        final String aPage, ArrayList aResult, final String aSEName)
        throws Exception {
        // Adds the captured HREF of every numbered result row to aResult, with UTF-8 as the
        // character set for GetURLs.
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * @see ISearchEngineParser#IsLastPage
     */
    public boolean IsLastPage(final int aResultSize, 
                              final String aNextPageURL,
                              final String aSEName,
                              final boolean aNewResults)
        throws Exception {
        // True when the base test says so, or when the caller reports no new results.
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
    }

    /**
     * @see ISearchEngine#GetName
     */
    public String GetName() {
        return kName;
    }

    /**
     * @see ISearchEngine#GetImage
     */
    public ImageIcon GetImage(final String aCountry) {
        // A null country returns one icon cached in mImage. Other countries each get a cached icon
        // in mImageObjects, all loaded from the same image path.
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
     * @see ISearchEngine#GetEncoding()
     */
    public String GetEncoding() {
    	return "UTF-8";
    }

	/**
     * @see ISearchEngine#GetImageName
     */
    public String GetImageName(final String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * @see ISubmitter#GetSubmissionURL
     */
    public String GetSubmissionURL(final String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * @see ISubmitter#GetGroupParent
     */
    public String GetGroupParent(final String aSubSearchEngineName) {
        // Returns null only for that one fixed sub engine name and an empty string for any other.
        // A null name throws NullPointerException from equals.
        if (aSubSearchEngineName.equals("Google"))
            return null;
        return "";
    }

    /* --- non SDK methods --- */

    public String GetDescriptionURL(final String aSearchEngineName) {
        return "google.html";
    }

    public String GetImageURL(final String aSearchEngineName) {
        return "google.gif";
    }

    /**
     * @return the regular expression pattern used to identify URLs
     */
    private Pattern GetRegExPattern() {
        // Compiles the pattern on first use into a static field shared by all instances. The two
        // getters below follow the same scheme.
        if (mRegEx == null) {
            mRegEx =
                Pattern.compile(
                    kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    /**
     * @return the regular expression pattern used to identify next page's URL
     */
    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx =
                Pattern.compile(
                    kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    /**
     * @return the regular expression pattern used to identify the number of results
     */
    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx =
                Pattern.compile(
                    kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
