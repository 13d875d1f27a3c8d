/*
 * Builds search URLs for a Portuguese-language web portal and scrapes its result pages, offering
 * link, keyword and site searches. Link and keyword queries send a one-based page number, pag =
 * pageIndex + 1. Site searches keep state in mSearchTargetQuery, mPageNumber and mCurrentDomain:
 * GetSearchTargetQuery(query) starts at page 1, and each GetNext raises the page and rebuilds the
 * URL. GetQueryURL and GetQuery clear that state, after which GetNext returns null. Link
 * extraction is limited to the main result list when that block is found.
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

public class Globo extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/globo.gif";

    /**
     * Group 1 runs from the opening "lista-de-resultados" list to the first </dd> followed by
     * </dl>; the lazy match stops at that first closing pair.
     */
    private static final Pattern kOmitSponsoredRegExPattern = Pattern
        .compile("<dl\\s+id=\"lista\\-de\\-resultados\">(.*?)</dd>\\s+</dl>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Group 1 is the quoted href of an anchor inside a dt element; [^"]*? stops at the closing
     * quote.
     */
    private static final Pattern kRegExPattern = Pattern
        .compile("<dt><a\\s+href=\"([^\"]*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * For "Exibindo 1 a 10 de aproximadamente 5.300 resultados", group 1 is "5.300", which is then
     * passed through GetSearchResults.
     */
    private static Pattern mExtractPattern = Pattern
        .compile(
            "Exibindo\\s+\\d+\\s+a\\s+\\d+\\s+de\\s+aproximadamente\\s+(.*?)\\s+resultados",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static ImageIcon mImage;

    private static ArrayList mSubSearchEngineList;
    /**
     * Static tables shared by all instances and replaced by each constructor.
     */
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    /**
     * Site-search state: the active flag, the one-based page (-1 until a site search starts), and
     * the domain being searched.
     */
    boolean mSearchTargetQuery = false;
    int mPageNumber = -1;
    String mCurrentDomain = null;

    public Globo()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Globo", kImagePath);
    }

    public String GetNext(String page, String url)
        throws Exception
    {
        if (mSearchTargetQuery == true)
        {
            // Raised before rebuilding, so the first GetNext after a site search starts asks for
            // pag=2.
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
        // Restrict the search to the result list so sponsored links are skipped
        Matcher m = kOmitSponsoredRegExPattern.matcher(pageSrc);
        // Without the result-list block, the whole page is scanned, so links outside that list can
        // also be collected.
        if (m.find())
            GetURLs(urlVct, urlValidationSet, m.group(1), kRegExPattern, GetEncoding());
        else
            GetURLs(urlVct, urlValidationSet, pageSrc, kRegExPattern, GetEncoding());
    }

    public boolean IsLastPage(int pageIndex, String pageData, String currentUrl, boolean nextLink)
        throws Exception
    {
        // Only the next-link flag decides the end; pageIndex and the page text are ignored.
        return !nextLink;
    }

    public URL GetQueryURL(String link, int pageIndex, String originalQuery)
        throws MalformedURLException, java.io.UnsupportedEncodingException
    {
        // Leaves site-search mode so a later GetNext returns null.
        mSearchTargetQuery = false;
        String str = java.net.URLEncoder.encode(link, GetEncoding());
        StringBuffer urlName = new StringBuffer(
            "http://busca2.globo.com/Busca/web/?query=link%3A");
        // pageIndex 0 maps to pag=1.
        urlName.append(str).append("&aba=todos&pag=").append(pageIndex + 1);
        return new URL(urlName.toString());
    }

    public String GetName()
    {
        return "Globo";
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
        // Each engine name gets its own cache entry, but every entry is loaded from kImagePath.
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
        return "ISO-8859-1";
    }

    public int ExtractResultsFromPage(String page, String engine)
        throws Exception
    {
        String groupValue;
        int result = 0;
        boolean grouped = false;
        // Returns 0 when no count is found; a matched value that GetSearchResults does not reduce
        // to decimal digits makes parseInt throw.
        Matcher m = mExtractPattern.matcher(page);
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
            // Built once from the keys of mImagePaths and not refreshed when a later constructor
            // replaces that table.
            for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
                mSubSearchEngineList.add(e.nextElement());
        }
        return mSubSearchEngineList;
    }

    public String GetDisplayName(String engine)
    {
        return "Globo";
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
        // Clears site mode, as GetQueryURL does.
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
        StringBuffer urlName = new StringBuffer("http://busca2.globo.com/Busca/web/?");
        urlName.append("query=").append(str).append("&aba=todos").append("&pag=")
            .append(pageIndex + 1);
        return new URL(urlName.toString());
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

    public URL GetSearchTargetQuery(String query, boolean nextCalled) throws MalformedURLException
    {
        // Only a call coming from GetNext keeps the current site search; a fresh call always
        // restarts it.
        if (!nextCalled)
            mSearchTargetQuery = false;

        if (mSearchTargetQuery == false)
        {
            mSearchTargetQuery = true;
            mPageNumber = 1;
            mCurrentDomain = query;
        }

        // The stored domain is used, not the argument, and it goes in unencoded; pag takes the
        // one-based page directly, so page 3 gives pag=3.
        query = "site%3A" + mCurrentDomain;
        String str = "http://busca2.globo.com/Busca/" + "web/?query=" + query + "&aba=todos" +
            "&pag=" + mPageNumber;
        return new URL(str);
    }
}
