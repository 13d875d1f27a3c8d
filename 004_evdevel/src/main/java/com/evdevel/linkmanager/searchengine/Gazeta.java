/*
 * Builds search URLs for a Polish web portal and scrapes its result pages, offering link, keyword
 * and site searches. Link and keyword queries page by a start offset of pageIndex * 10. Site
 * searches keep their own state in mSearchTargetQuery, mPageNumber and mCurrentDomain.
 * GetSearchTargetQuery(query) must run first to start a site search; each later GetNext advances
 * the page and rebuilds the URL. Calling GetQueryURL or GetQuery clears site mode, after which
 * GetNext returns null.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Gazeta extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/gazeta.gif";

    /**
     * Group 1 is the href of the anchor that directly follows a "sz_tytul" div, allowing
     * whitespace between them.
     */
    private static final Pattern kRegExPattern = Pattern
        .compile("<div\\s+class=\"sz_tytul\">\\s+<a\\s+href=\"(.*?)\">",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Group 1 is the text in parentheses after "Strony WWW", which is taken as the hit count.
     */
    private static Pattern mNoResultsPattern = Pattern.compile(
        "Strony\\s+WWW\\s+[(](.*?)[)]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static ImageIcon mImage;

    private static ArrayList mSubSearchEngineList;

    /**
     * These tables are static and shared by all instances; the constructor replaces them.
     */
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    /**
     * Site query state: whether a site search is running, its one-based page number and its
     * domain.
     */
    boolean mSearchTargetQuery = false;
    /**
     * Holds -1 until GetSearchTargetQuery starts a site search and sets it to 1.
     */
    int mPageNumber = -1;
    String mCurrentDomain = null;

    public Gazeta()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Gazeta", kImagePath);
    }

    public String GetNext(String pageSrc, String currentUrl)
        throws Exception
    {
        // The page number is raised before the URL is rebuilt, so the first GetNext after a site
        // search starts asks for page 2 (start=10).
        if (mSearchTargetQuery == true)
        {
            mPageNumber++;
            return GetSearchTargetQuery(mCurrentDomain, true).toString();
        }
        else
            return null;
    }


    public void GetURLsFromPage(String pageSrc, ArrayList urlVct, HashSet urlValidationSet,
        String currentUrl)
        throws Exception
    {
        GetURLs(urlVct, urlValidationSet, pageSrc, kRegExPattern, GetEncoding());
    }


    public boolean IsLastPage(int pageIndex, String pageData, String currentUrl,
        boolean nextLink)
        throws Exception
    {
        // Only the presence of a next link decides the end; pageIndex and the page text are
        // ignored.
        return !nextLink;
    }


    public URL GetQueryURL(String url, int pageIndex, String originalQuery)
        throws MalformedURLException, java.io.UnsupportedEncodingException
    {
        // Leaves site-search mode so that a later GetNext returns null instead of paging an old
        // domain.
        mSearchTargetQuery = false;
        String str = java.net.URLEncoder.encode(url, GetEncoding());

        // The encoded "link:" query fills both the q and slowo parameters; for pageIndex 2,
        // start=20.
        String urlName = new StringBuffer().append(
            "http://szukaj.gazeta.pl/internet/0,0.html?q=link%3A").append(str).append(
            "&slowo=").append("link%3A").append(str).append("&num=10&start=").append(
            pageIndex * 10).toString();

        return new URL(urlName);
    }


    public String GetName()
    {
        return "Gazeta";
    }


    public ImageIcon GetImage(String engine)
    {
        if (engine == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        // The path comes from mImagePaths by engine name, and the loaded icon is cached in
        // mImageObjects under the same name.
        String imagePath = (String) mImagePaths.get(engine);
        ImageIcon img = (ImageIcon) mImageObjects.get(engine);
        if (img == null)
        {
            img = GetImageIcon(imagePath);
            mImageObjects.put(engine, img);
        }
        return img;
    }

    public String GetEncoding()
    {
        return "ISO-8859-1";
    }

    public int ExtractResultsFromPage(String page, String engine)
        throws Exception
    {
        String groupValue;
        int result = 0;
        boolean grouped = false;
        // A missing count leaves result at 0; a found one must come back from GetSearchResults as
        // decimal digits, or parseInt throws.
        Matcher m = mNoResultsPattern.matcher(page);
        groupValue = new String("");
        if (m.find())
        {
            groupValue = m.group(1);
            grouped = true;
        }
        String res = GetSearchResults(groupValue);
        if (grouped)
            result = Integer.parseInt(res, 10);

        return (result);
    }

    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
                mSubSearchEngineList.add(e.nextElement());
        }
        return mSubSearchEngineList;
    }

    public String GetDisplayName(String engine)
    {
        return "Gazeta";
    }

    public boolean IsUpdateAvailable()
    {
        return true;
    }

    public URL GetQueryURL(String link, int pageIndex, String query, Object extraData)
    {
        return null;
    }

    public URL GetQuery(String url, String encoding, HashMap params, int pageIndex)
        throws MalformedURLException
    {
        mSearchTargetQuery = false;
        String str = null;
        try
        {
            str = URLEncoder.encode(url, GetEncoding());
        }
        catch (UnsupportedEncodingException ex)
        {
            // If the encoding is unsupported, the raw text is used unencoded.
            str = url;
        }

        // URLEncoder writes spaces as '+', and this turns them into %20, so "ab cd" becomes
        // "ab%20cd"; a literal plus was already encoded as %2B.
        str = str.replaceAll("[+]", "%20");

        String urlName = new StringBuffer().append(
            "http://szukaj.gazeta.pl/internet/0,0.html?q=").append(str).append("&slowo=")
            .append(str).append("&num=10&start=").append(pageIndex * 10).toString();

        return new URL(urlName);
    }

    public HashMap GetQueryParameters(String engine)
    {
        return new HashMap();
    }

    public String GetParameterDescription(String engine, int parameterIdx)
    {
        return ""; //$NON-NLS-1$
    }

    public String GetValueDescription(String engine, int parameterIdx, int valueIdx)
    {
        return ""; //$NON-NLS-1$

    }

    public int GetMaxParameterIndex()
    {
        return 0;
    }

    public int[] GetParameterType(int paramIndex)
    {
        return null;
    }

    public void BuildSEParameters()
    {
    }

    /**
     * Delegates to the base class helper unchanged.
     */
    public String GetDisplayCountryString(String country)
    {
        return GetDisplayCountryStringSE(country);
    }


    public String GetDisplayLanguageString(String language)
    {
        return GetDisplayLanguageStringSE(language);
    }

    public URL GetSearchTargetQuery(String query) throws MalformedURLException
    {
        return GetSearchTargetQuery(query, false);
    }

    /**
     * nextCalled is true only when called from GetNext; a direct call resets state and starts at
     * page 1.
     */
    public URL GetSearchTargetQuery(String query, boolean nextCalled)
        throws MalformedURLException
    {
        // A direct call (nextCalled false) clears the flag, so the block below restarts at page 1
        // with the new domain. A GetNext call keeps the page number that GetNext just raised.
        if (!nextCalled)
            mSearchTargetQuery = false;

        if (mSearchTargetQuery == false)
        {
            mSearchTargetQuery = true;
            mPageNumber = 1;
            mCurrentDomain = query;
        }

        // The domain is inserted without URL encoding.
        query = "site%3A" + query;
        // The one-based page becomes a ten-result offset: page 1 gives start=0, and page 3 gives
        // start=20.
        String str = new String("http://szukaj.gazeta.pl/internet/0,0.html?q=" + query
            + "&slowo=" + query + "&num=10&start=" + (mPageNumber - 1) * 10);
        return new URL(str);
    }
}
