/*
 * Builds keyword and link search URLs for one ISO-8859-1 search site and scrapes its result pages.
 * Both query builders send the zero-based pageIndex as a one-based "page" parameter. GetNext
 * always returns null, so the caller moves through pages only by raising pageIndex until
 * IsLastPage sees no next link. Result links come from a pattern compiled lazily by
 * GetRegExPattern. The parameter map mSeParams is static and shared: BuildSEParameters replaces
 * it, and GetQueryParameters creates it on demand.
 */
package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Geona extends SearchEngine implements ISearchEngine, ISearchKeyword
{
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/geona.gif";

    /**
     * Null until GetRegExPattern compiles it on first use; after that, the same pattern is reused
     * by every instance.
     */
    private static Pattern mRegEx = null;

    /**
     * For "Results 1-10 of 1,234 documents", group 1 is "1,234", which goes through
     * GetSearchResults before parsing.
     */
    private static Pattern mNoResultsPattern = Pattern.compile(
        "Results\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s+documents", Pattern.CASE_INSENSITIVE
            | Pattern.DOTALL);

    private static ImageIcon mImage;

    private static ArrayList mSubSearchEngineList;

    private static HashMap mSeParams;

    /**
     * Returns 0 when the count text is absent; a matched value that GetSearchResults does not
     * reduce to decimal digits makes parseInt throw.
     */
    public int ExtractResultsFromPage(String page, String engine)
        throws Exception
    {
        String groupValue;
        int result = 0;
        boolean grouped = false;
        Matcher m = mNoResultsPattern.matcher(page);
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


    public String GetDisplayName(String engine)
    {
        return "Geona";
    }


    public String GetEncoding()
    {
        return "ISO-8859-1";
    }


    /**
     * The engine name is ignored; every caller gets the one shared icon, loaded on first use.
     */
    public ImageIcon GetImage(String engineName)
    {
        if (mImage == null)
            mImage = GetImageIcon(kImagePath);
        return mImage;
    }


    public String GetName()
    {
        return "Geona";
    }


    public String GetNext(String pageSrc, String currentUrl)
        throws Exception
    {
        // Always returns null, so paging never follows a link taken from the page.
        return null;
    }


    public java.net.URL GetQueryURL(String link, int pageIndex,
        String originalQuery)
        throws MalformedURLException,
            java.io.UnsupportedEncodingException
    {
        // The link text is sent as the query with no operator prefix; pageIndex 0 maps to page=1.
        String str = java.net.URLEncoder.encode(link, GetEncoding());
        StringBuffer urlName = new StringBuffer("http://geona.net/search");
        urlName.append("?q=").append(str).append("&page=").append(pageIndex + 1);
        return new URL(urlName.toString());
    }


    public java.net.URL GetQueryURL(String link, int pageIndex,
        String originalQuery, Object extraData)
        throws MalformedURLException,
            java.io.UnsupportedEncodingException
    {
        return null;
    }


    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            mSubSearchEngineList.add("" //$NON-NLS-1$
                + "Geona"); //$NON-NLS-1$
        }
        return mSubSearchEngineList;
    }


    public void GetURLsFromPage(String pageSrc, ArrayList urlVct,
        HashSet urlValidationSet, String currentUrl)
        throws Exception
    {
        GetURLs(urlVct, urlValidationSet, pageSrc, GetRegExPattern(),
            GetEncoding());
    }


    public boolean IsLastPage(int pageIndex, String pageData, String currentUrl,
        boolean nextLink)
        throws Exception
    {
        // Only the next-link flag decides the end; pageIndex and the page text are ignored.
        return !nextLink;
    }


    public boolean IsUpdateAvailable()
    {
        return true;
    }


    public void BuildSEParameters()
    {
        // Replaces the shared map with an empty one, dropping any entries added by earlier
        // callers.
        mSeParams = new HashMap();

    }


    public int GetMaxParameterIndex()
    {
        return 0;
    }


    public String GetParameterDescription(String engine, int paramIndex)
    {
        return null;
    }


    public int[] GetParameterType(int paramIndex)
    {
        return null;
    }


    public java.net.URL GetQuery(String link, String encoding,
        HashMap seParameters, int pageIndex)
        throws MalformedURLException
    {
        String str = null;
        try
        {
            str = java.net.URLEncoder.encode(link, GetEncoding());
        }
        catch (Exception ex)
        {
            ;
        }
        str = (str != null ? str : link);
        StringBuffer urlName = new StringBuffer("http://geona.net/search");
        urlName.append("?q=").append(str).append("&page=").append(pageIndex + 1);
        return new URL(urlName.toString());
    }


    public HashMap GetQueryParameters(String engine)
    {
        if (mSeParams == null)
            mSeParams = new HashMap();
        return mSeParams;
    }


    public String GetValueDescription(String engine, int paramIndex,
        int valueIndex)
    {
        return null;
    }


    /**
     * Matches an unquoted HREF in an anchor that is preceded by either <BR> plus optional
     * whitespace or <TD>. It captures everything up to the whitespace before CLASS=A0; if the href
     * is quoted, the quotes are captured too.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            StringBuffer regExpr = new StringBuffer();
            regExpr.append("(?:"); //$NON-NLS-1$
            regExpr.append("<BR>\\s*|<TD>"); //$NON-NLS-1$
            regExpr.append(")"); //$NON-NLS-1$
            regExpr.append("<A\\s+HREF="); //$NON-NLS-1$
            regExpr.append("(.*?)"); //$NON-NLS-1$
            regExpr.append("\\s+CLASS=A0"); //$NON-NLS-1$
            mRegEx = Pattern.compile(regExpr.toString(), Pattern.CASE_INSENSITIVE
                | Pattern.DOTALL);
        }
        return mRegEx;
    }
}
