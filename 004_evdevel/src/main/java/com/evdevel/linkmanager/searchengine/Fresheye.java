/*
 * Builds request URLs for a euc-jp encoded web search service and scrapes its result pages.
 * GetQueryURL and GetQuery put the query only into the page-0 URL; for later pages they return the
 * bare base path. Paging therefore goes through GetNext, which pulls the next-page link out of the
 * page source and joins it to that base path. GetURLsFromPage collects result links with
 * mRegExPattern, and ExtractResultsFromPage reads the hit count. The icon tables are static, so
 * every instance shares them, and each constructor replaces them.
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

public class Fresheye extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
    /**
     * One resource path serves both the shared default icon and every per-engine icon.
     */
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/fresheye.gif";
    public static final String kName = "Fresheye";

    /**
     * Group 1 is the href of the anchor inside an h3 that follows an li; the lazy group ends at
     * the first quote followed by '>'.
     */
    private static final Pattern mRegExPattern = Pattern
        .compile("<li>\\s+<h3><a\\s+href=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches the "next" anchor followed by the escaped "&gt;&gt" text; the leading html.* with
     * DOTALL spans the whole page before it.
     */
    private static final Pattern kNextRegExPattern = Pattern
        .compile("<html.*<a\\s+class=\"next\"\\s+href=\"(.*?)\">[^<]*?&gt;&gt", Pattern.CASE_INSENSITIVE
            | Pattern.DOTALL);

    /**
     * Group 1 is the first span text after the "cnt" paragraph, which ExtractResultsFromPage reads
     * as the hit count.
     */
    private static final Pattern kNoResultsRegExPattern = Pattern.compile(
        "<p\\s+class=\"cnt\">[^<]*?<span>(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static ImageIcon mImage;

    /**
     * Filled once from the keys of mImagePaths and never rebuilt afterwards, even when a later
     * constructor replaces that table.
     */
    private static ArrayList mSubSearchEngineList;

    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    /**
     * Recreates the static tables on every construction, which discards icons cached by earlier
     * instances.
     */
    public Fresheye()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Fresheye", kImagePath);
    }

    public String GetNext(String pageSrc, String currentUrl)
        throws Exception
    {
        // Whitespace runs in the extracted link become %20 before joining, so "a  b" turns into
        // "a%20b".
        String pageName = LastPage(pageSrc, kNextRegExPattern);

        String str = "http://kotochu.fresheye.com/search-web/";

        return GetNextWithPrefix(str, pageName.replaceAll("\\s+", "%20"));
    }


    public void GetURLsFromPage(String pageSrc, ArrayList urlVct, HashSet urlValidationSet,
        String currentUrl)
        throws Exception
    {
        GetURLs(urlVct, urlValidationSet, pageSrc, mRegExPattern, GetEncoding());
    }


    public boolean IsLastPage(int pageIndex, String pageData, String currentUrl,
        boolean nextLink)
        throws Exception
    {
        // Ends paging when the base-class check reports the last page or when the page has no next
        // link.
        return IsLastPage(pageIndex, pageData) || !nextLink;
    }


    public URL GetQueryURL(String link, int pageIndex, String originalQuery)
        throws MalformedURLException,
            java.io.UnsupportedEncodingException
    {
        // The link is encoded as euc-jp to match the site, and "linkdomain%3A" is the
        // percent-encoded form of "linkdomain:".
        String str = java.net.URLEncoder.encode(link, GetEncoding());

        String baseURL = "http://kotochu.fresheye.com/search-web/";

        // Any pageIndex other than 0 leaves the base URL without a query, so later pages must come
        // from GetNext.
        if (pageIndex == 0)
            baseURL = new StringBuffer().append(baseURL).append("?kw=linkdomain%3A").append(str)
                .toString();

        return new URL(baseURL);
    }


    public String GetName()
    {
        return kName;
    }


    public ImageIcon GetImage(String engine)
    {
        // A null engine uses the single shared mImage; a named engine gets its own cache entry,
        // but every entry is loaded from kImagePath.
        if (engine == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        ImageIcon img = (ImageIcon) mImageObjects.get(engine);
        if (img == null)
        {
            img = GetImageIcon(kImagePath);
            mImageObjects.put(engine, img);
        }
        return img;
    }

    public String GetEncoding()
    {
        return "euc-jp";
    }

    public int ExtractResultsFromPage(String page, String engine)
        throws Exception
    {
        String groupValue;
        int result = 0;
        boolean grouped = false;
        // Without a match, result stays 0; with a match, parseInt throws NumberFormatException
        // unless GetSearchResults returns plain decimal digits.
        Matcher m = kNoResultsRegExPattern.matcher(page);
        groupValue = new String(""); //$NON-NLS-1$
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
        return kName;
    }

    public boolean IsUpdateAvailable()
    {
        return true;
    }

    /**
     * This four-argument variant builds nothing; only the three-argument GetQueryURL produces link
     * queries.
     */
    public URL GetQueryURL(String link, int pageIndex, String query, Object extraData)
    {
        return null;
    }

    public URL GetQuery(String url, String encoding, HashMap params, int pageIndex)
        throws MalformedURLException
    {
        String str = null;
        try
        {
            str = URLEncoder.encode(url, GetEncoding());
        }
        catch (UnsupportedEncodingException ex)
        {
            // If euc-jp is unsupported, the raw text is used unencoded.
            str = url;
        }
        String baseURL = "http://kotochu.fresheye.com/search-web/";

        if (pageIndex == 0)
            baseURL = new StringBuffer().append(baseURL).append("?kw=").append(str).toString();

        return new URL(baseURL);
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
     * The query goes in after "site%3A" without encoding, so the caller must pass URL-safe text.
     */
    public URL GetSearchTargetQuery(String query)
        throws MalformedURLException
    {
        String str = new String("http://kotochu.fresheye.com/search-web/?kw=site%3A" + query
            + "&cs=utf8&sbtype%3Dweb.x=0&sbtype%3Dweb.y=0&sbtype%3Dweb=web");
        return new URL(str);
    }

}
