/*
 * Runs searches on one web search service. It builds the query URL, pulls result links, the total
 * hit count and the next-page link out of the returned HTML, and answers name, image and property
 * lookups for the single sub engine registered in the constructor. Paging state lives in the
 * inherited mNextPageURL. ExtractURLsFromPage stores the scraped next link there, and a later
 * GetQueryURL call with a nonzero page number reuses it, so a page must be parsed before the
 * following page is requested that way. GetQueryURLForPageN instead builds any page directly from
 * a start offset. Regular expressions are compiled on first use into static fields shared by all
 * instances.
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
 * Amfibi search engines.
 */
public class Amfibi extends SearchEngine
    implements
        ISearchEngine,
        ISearchEngine2,
        ISearchEngineResults,
        ISearchEnginePageN,
        ISearchEngineParser {

    // common strings
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Amfibi Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/amfibi.gif";
    /**
     * With DOTALL, the greedy html.* makes the match settle on the last href that is followed by
     * the 16px-styled Next label. Group 1 is that href, up to its closing quote.
     */
    private static final String kNextRegEx =
        "html.*href=\"(.*?)\"\\s+style=\"font-size:16px\">Next";
    /**
     * Cache of the compiled kNextRegEx, filled by GetNextRegExPattern and shared by every
     * instance.
     */
    private static Pattern mNextRegEx;
    /**
     * Each result-item start marker is followed by an anchor. Group 1 captures that anchor's
     * quoted href, lazily, so it stops at the first closing quote.
     */
    private static final String kRegExDir =
        "<!\\-\\-\\s+RESULT\\s+ITEM\\s+START\\s+\\-\\->\\s+" +
        "<a\\s+href=\"(.*?)\"\\s+style=\"[^>]*?>";
    private static Pattern mRegExDir;

    /**
     * Matches the summary line. For example, Results <b>1</b> - <b>10</b> of about <b>1,234</b>
     * for gives group 1 as the text in the third bold tag, here 1,234.
     */
    private static final String kNoResultsRegExDir =
        "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+" +
        "<b>(.*?)</b>\\s+for";
    
    private static Pattern mNoResultsRegExDir;

    // special strings for Amfibi.web
    private static final String kAmfibiWeb = "Amfibi.web";
    private static final String kSEURL = "http://www.amfibi.com/";

    public Amfibi() {
        // Registers the single sub engine with its image path, "en", "uk", two false flags and
        // "gen". These are the values the property getters below read back by name.
        AddSubSearchEngine(kAmfibiWeb, kImagePath, "en", "uk", false, false, "gen");
    }

    /**
     * @see ISearchEngine2#GetDisplayName
     */
    public String GetDisplayName(String aSearchEngine) {
        return "Amfibi Web";
    }

    /**
     * @see ISearchEngine2#GetCategory
     */
    public String GetCategory(String aSearchEngine) {
        // Looks up the properties stored for the named sub engine. The four getters that follow
        // use the same lookup, each returning one stored property.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    /**
     * @see ISearchEngine2#GetLanguage
     */
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

    /**
     * @see ISearchEngine2#GetCountry
     */
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }

    /**
     * @see ISearchEngine2#GetSearchInCountry
     */
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    /**
     * @see ISearchEngine2#GetSearchInLanguage
     */
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    /**
     * Get sub search engine list.
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mImagePaths and cached in the inherited field, so sub
        // engines registered after the first call are not added.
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
        int aPageNumber,
        final String aCountry
    ) throws MalformedURLException, UnsupportedEncodingException {
        // Always starts from the fresh page-zero URL, so mNextPageURL plays no part here.
        URL  url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null) {
            return null;
        }

        // Page 1, and any lower number, returns the bare query URL without an offset.
        if (aPageNumber <= 1) {
            return url;
        }

        String str = url.toString();
        // The offset is zero-based at 10 results per page, so page 3 appends &start=20.
        str += "&start=" + (aPageNumber - 1) * kDefaultResultsPerPage;
        return new URL(str);
    }

    /**
     * Calculate the aproximative page number in which the position can be found
     * using the default number of results.
     * @param aPosition        Position.
     * @return                 Page number.
     */
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * @see ISearchEngine#GetQueryURL
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException {
        // The query text is URL-encoded as UTF-8; a space becomes +, for example.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = null;

        // Page zero builds a fresh search URL. Any other number reuses the next-page link stored
        // by the last ExtractURLsFromPage call, so the query text is not used in that branch.
        if (aPageNumber == 0) {
            url = kSEURL;
            url += "search?query=" + query;
        } else {
            url = mNextPageURL;
        }

        return new URL(url);
    }

    /**
     * @see ISearchEngineResults#ExtractResultsFromPage
     */
    public String ExtractResultsFromPage(
        String aPage, String aSEName) throws Exception {
        Pattern pattern = null;
        pattern = GetNoResultsRegExPatternDir();

        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        // Only the first match is used, and its captured count goes through GetSearchResults
        // before it is returned. A page without the summary line reports "0".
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

        // Order matters: URLs are collected first, then mNextPageURL is replaced, and the
        // last-page test uses both the URL count and the new link.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);

        // Passing true for aNewResults leaves the decision to the two-argument IsLastPage.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    /**
     * @see ISearchEngineParser#GetNext
     */
    public String GetNext(String aPage, final String aSearchEngineName)
        throws Exception {
        String next = null;
        next = LastPage(aPage, GetNextRegExPattern());
        // GetNextWithPrefix joins the scraped href to the site root before the rewrite below.
        next = GetNextWithPrefix(kSEURL, next);

        if (next != null) {
            // Turns the first .jhtml& into .jhtml?, so a link such as
            // search.jhtml&query=x&start=10 becomes search.jhtml?query=x&start=10.
            next = next.replaceFirst("[.]jhtml&", ".jhtml?");
        }

        return next;
    }

    /**
     * @see ISearchEngineParser#GetURLsFromPage
     */
    public void GetURLsFromPage(
        final String aPage, ArrayList aResult, final String aSEName)
        throws Exception {

        // Adds the captured href of every result marker to aResult, passing UTF-8 as the character
        // set to GetURLs.
        GetURLs(aResult, aPage, GetRegExPatternDir(), "UTF-8");
    }

    /**
     * @see ISearchEngineParser#IsLastPage
     */
    public boolean IsLastPage(int aResultSize, final String aNextPageURL,
                              final String aSEName, final boolean aNewResults)
        throws Exception {

        // True when the base test says so, or when the caller reports that no new results arrived.
        return IsLastPage(aResultSize, aNextPageURL) ||
               !aNewResults;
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
        // A null country returns one icon cached in mImage. Every other country gets its own
        // cached icon in mImageObjects, all loaded from the same image path.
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
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * @see ISubmitter#GetSubmissionURL
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * @see ISubmitter#GetGroupParent
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        // Returns null only for that one fixed sub engine name and an empty string for every other
        // name. A null name throws NullPointerException from equals.
        if (aSubSearchEngineName.equals("Google"))
            return null;
        return "";
    }

    /* --- non SDK methods --- */

    public String GetDescriptionURL(String aSearchEngineName) {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "google.gif";
    }

    /**
     * @return the regular expression pattern used to identify next page's URL
     */
    private Pattern GetNextRegExPattern() {
        // Compiles the pattern on first use and keeps it in a static field shared by every
        // instance. The two getters below follow the same scheme.
        if (mNextRegEx == null) {
            mNextRegEx =
                Pattern.compile(
                    kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetRegExPatternDir() {
        if (mRegExDir == null) {
            mRegExDir =
                Pattern.compile(
                    kRegExDir, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegExDir;
    }

    private Pattern GetNoResultsRegExPatternDir() {
        if (mNoResultsRegExDir == null) {
            mNoResultsRegExDir =
                Pattern.compile(
                    kNoResultsRegExDir,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExDir;
    }
}
