/*
 * Connects DuckDuckGo to the rank checker. It builds query URLs for the d.js endpoint, turns page
 * numbers into result offsets, and pulls address, snippet and title out of the returned text with
 * one regular expression. The constructor registers a single sub-engine, and the getters read its
 * properties back from mProperties by name. Parsing runs from ExtractURLsFromPage through
 * GetURLsFromPage to GetURLs, using a pattern that is compiled on first use and then shared.
 * GetNext yields null, so paging comes from GetQueryURLForPageN rewriting the offset instead of
 * from a next link.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * 
 * Search Engine DuckDuckGo.com
 * 
 *         EN
 */
public class DuckDuckGo extends SearchEngine implements ISearchEngine, ISearchEngine2,
        ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
    /**
     * Results are paged 10 at a time through the "s" offset parameter.
     */
    private static final int kDefaultResultsPerPage = 10;

    private static final String kName = " DuckDuckGo";

    private static final String kImagePath = "com/evdevel/awebrank/searchengine/duckduckgo.gif";

    // catches address, snippet and title
    private static final String kRegEx = "\\{\"c\"\\:[^\\}]*?,\"u\"\\:\"([^\"]*?)\".*?(?:,\"a\"\\:\"([^\\}]*?)\",.*?)?,\"t\"\\:\"([^\\}]*?)\"";
    
    /**
     * Static, so every instance shares the one Pattern that GetRegExPattern builds the first time
     * it is needed.
     */
    private static Pattern mRegEx = null;

    private static final String kSEName = "DuckDuckGo";

    private static final String kSEURL = "http://duckduckgo.com";
    
    
    /**
     * Constructor
     */
    public DuckDuckGo()
    {
        // Registers the only sub-engine, keyed by kSEName, with category "gen". The getters below
        // look up their subSE in mProperties, so they expect this registered name.
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetDisplayName(java.lang.String)
     */
    public String GetDisplayName(String subSE)
    {
        // Returns the same fixed name whatever subSE is passed.
        return kSEName;
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCategory(java.lang.String)
     */
    public String GetCategory(String subSE)
    {
        return mProperties.get(subSE).getCategory();
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetLanguage(java.lang.String)
     */
    public String[] GetLanguage(String subSE)
    {
        return mProperties.get(subSE).getLanguage();
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetCountry(java.lang.String)
     */
    public String[] GetCountry(String subSE)
    {
        return mProperties.get(subSE).getCountry();
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInCountry(java.lang.String)
     */
    public boolean GetSearchInCountry(String subSE)
    {
        return mProperties.get(subSE).isSearchInCountry();
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInLanguage(java.lang.String)
     */
    public boolean GetSearchInLanguage(String subSE)
    {
        return mProperties.get(subSE).isSearchInLanguage();
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        // Builds the list once from the mProperties keys and caches it, so entries added to
        // mProperties later do not appear in it.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();

            for (Enumeration e = mProperties.keys(); e.hasMoreElements();)
            {
                mSubSearchEngineList.add(e.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.searchengine.Query,
     *      int, java.lang.String)
     */
    public URL GetQueryURLForPageN(Query query, int pageN, String subSE)
            throws MalformedURLException, UnsupportedEncodingException
    {
        // Always starts from the page-0 URL, which ends in "&s=0", and rewrites that offset for
        // later pages.
        URL u = GetQueryURL(query, 0, subSE);
        if (u == null)
            return null;

        // Page numbers here count from 1, so page 1, and any value of 0 or below, keep offset 0.
        if (pageN <= 1)
            return u;

        // Replaces the digits after "&s=" with (pageN - 1) * 10. For example, pageN 3 gives
        // "&s=20", which asks for results 21 to 30.
        String sURL = u.toString().replaceAll("&s=\\d+", "&s=" + (pageN - 1) * kDefaultResultsPerPage);
        u = new URL(sURL);
        return u;
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int)
     */
    public int GetPageAproximationForPosition(int position)
    {
        // Delegates with 10 results per page, the same size used to compute the "s" offsets.
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURL(com.evdevel.awebrank.searchengine.Query,
     *      int, java.lang.String)
     */
    public URL GetQueryURL(Query query, int pageN, String subSE) throws MalformedURLException,
            UnsupportedEncodingException
    {
        // The query text is UTF-8 encoded so spaces and symbols survive in the URL.
        String encodedQueryName = URLEncoder.encode(query.GetName(), "UTF-8"); //$NON-NLS-1$
        // Here pageN is multiplied straight into the offset, so 0 gives s=0 and 1 gives s=10.
        // Language and region stay fixed at "us-en" whatever subSE is given.
        String url = "http://duckduckgo.com/d.js?q=" + encodedQueryName + "&t=D&l=us-en&s=" + pageN
                * kDefaultResultsPerPage;

        return new URL(url);
    }

    /**
     * Extract URLs from a result page
     */
    public boolean ExtractURLsFromPage(String sPage, ArrayList vURLs, String subSE)
            throws Exception
    {
        /**
         * Get urls from page
         */
        GetURLsFromPage(sPage, vURLs, subSE);
        /**
         * Set next page URL
         */
        mNextPageURL = GetNext(sPage, subSE);

        // GetNext returns null and bDescription is passed as true, so IsLastPage yields false and
        // this method always returns false.
        return IsLastPage(vURLs.size(), mNextPageURL, subSE, true);
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetNext(java.lang.String,
     *      java.lang.String)
     */
    public String GetNext(String sPage, String subSE) throws Exception
    {
        // No next-page link is read from the page; the result is null for any input.
        return null;
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsTitleDescriptionFromPage(java.lang.String,
     *      java.util.ArrayList, java.lang.String, boolean)
     */
    public void GetURLsTitleDescriptionFromPage(String sPage, ArrayList vURLs, String subSE,
            boolean bDescription) throws Exception
    {
        // The name from GetSearchEngineName is passed as subSE, which the four-argument overload
        // does not read.
        GetURLsFromPage(sPage, vURLs, GetSearchEngineName(subSE), bDescription);
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String,
     *      java.util.ArrayList, java.lang.String)
     */
    public void GetURLsFromPage(String sPage, ArrayList vURLs, String subSE) throws Exception
    {
        GetURLsFromPage(sPage, vURLs, subSE, false);
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String,
     *      java.util.ArrayList, java.lang.String, boolean)
     */
    public void GetURLsFromPage(String sPage, ArrayList vURLs, String subSE, boolean bDescription)
            throws Exception
    {
        // Every match of the shared pattern is handed to GetURLs, which reads the page as UTF-8;
        // bDescription is passed along unchanged.
        GetURLs(vURLs, sPage, GetRegExPattern(), "UTF-8", bDescription);
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#IsLastPage(int, java.lang.String,
     *      java.lang.String, boolean)
     */
    public boolean IsLastPage(int nResults, String next, String subSE, boolean bDescription)
            throws Exception
    {
        // Only bDescription decides the result: true gives false (not the last page) and false
        // gives true. nResults and next are ignored.
        return !bDescription;
    }

    /*
     * @see com.evdevel.awebrank.searchengine.SearchEngine#GetName()
     */
    public String GetName()
    {
        return kName;
    }

    /*
     * @see com.evdevel.awebrank.searchengine.SearchEngine#GetImage(java.lang.String)
     */
    public ImageIcon GetImage(String subSE)
    {
        // A null subSE uses the single cached mImage. Other keys get their own entry in
        // mImageObjects, but each entry loads the same kImagePath.
        if (subSE == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }

        ImageIcon image = mImageObjects.get(subSE);
        if (image == null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(subSE, image);
        }

        return image;
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
     */
    public String GetEncoding()
    {
        // Matches the charset used to encode queries in GetQueryURL and to read pages in
        // GetURLsFromPage.
        return "UTF-8";
    }

    /*
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetImageName(java.lang.String)
     */
    public String GetImageName(String subSearchEngine)
    {
        // Reads the image path registered for this key in the constructor.
        return mProperties.get(subSearchEngine).getImagePath();
    }

    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            // Group 1 captures the "u" value, group 2 the optional "a" value (null when it is
            // absent), and group 3 the "t" value. DOTALL lets ".*?" run across line breaks between
            // fields.
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

}
