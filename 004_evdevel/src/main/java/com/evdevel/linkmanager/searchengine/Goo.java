/*
 * Builds Goo web search URLs in EUC-JP and scrapes Goo result pages for a hit count and for result
 * links. The caller fetches the page for a URL from GetQueryURL or GetQuery, then hands its HTML
 * to ExtractResultsFromPage for the total and to GetURLsFromPage. GetURLsFromPage first cuts the
 * page down to the marked results block and then calls the inherited GetURLs with the link
 * pattern. The regex patterns, icon, one-entry sub-engine list and parameter map are static,
 * created on first use and shared by every instance.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Japanese goo.ne - SE implementation
 */
public class Goo extends SearchEngine implements ISearchEngine, ISearchKeyword
{
    /** Pattern used to obtain all URLs from source */
    private static Pattern mRegEx = null;
    private static Pattern mExcludeSponsoredRegEx = null;
    private static Pattern mExtractPattern = null;
    private static final String kName = "Goo"; //$NON-NLS-1$
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/goo.gif"; //$NON-NLS-1$
    private static ImageIcon mImage = null;
    private static ArrayList mSubSearchEngineList = null;

    /**
     * Shared by all instances. BuildSEParameters always swaps in a fresh empty map, while
     * GetQueryParameters only creates one when none exists; nothing here adds entries.
     */
    private static HashMap<String, String> mSeParams = null;

    public Goo()
    {
    }

    /**
     * The total comes from the first RN=... comment in the page. Its text goes through
     * GetSearchResults and is parsed in base 10, so text that does not reduce to digits makes
     * parseInt throw NumberFormatException.
     */
    public int ExtractResultsFromPage(String aFirstPageData, String aSearchFor) throws Exception
    {
        Pattern pattern = GetExtractPattern();
        Matcher matcher = pattern.matcher(aFirstPageData);

        String contents = new String(""); ////$NON-NLS-1$
        boolean foundamount = false;

        if(matcher.find())
        {
            contents = matcher.group(1);
            foundamount = true;
        }
        // Runs on an empty string when nothing matched, but that result is discarded and 0 is
        // returned.
        String sResults = GetSearchResults(contents);

        if(foundamount)
            return Integer.parseInt(sResults, 10);

        return 0;
    }

    public String GetDisplayName(String aSearchFor)
    {
        return kName;
    }

    public String GetEncoding()
    {
        return "EUC-JP";
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage(java.lang.String)
     */
    public ImageIcon GetImage(String aDoc)
    {
        if(mImage == null)
            mImage = GetImageIcon(kImagePath);
        return mImage;
    }

    public String GetName()
    {
        return kName;
    }
    
    public String GetNext(String aFirstPageData, String aSearchFor) throws Exception
    {
        return null;
    }
    
    public URL GetQueryURL(String aSearchFor, int aPageNo, String aWhere) throws MalformedURLException, UnsupportedEncodingException
    {
        // Builds a link: query, encoded as EUC-JP to match GetEncoding.
        String query = "link:" + java.net.URLEncoder.encode(aSearchFor, "EUC-JP");
        // FR is the result offset at ten hits per page: page 0 gives FR=0 and page 3 gives FR=30.
        // Multiplication binds before string concatenation, so the offset is computed as a number
        // first.
        String sQuery = "http://search.goo.ne.jp/web.jsp?" + "MT=" + query + "&FR=" + 10 * aPageNo + "&from=next";
        return new URL(sQuery);
    }

    public URL GetQueryURL(String aWhat, int aStartPosition, String aWhereToSearch, Object aLooselyCoupledObject)
            throws MalformedURLException, UnsupportedEncodingException
    {
        return null;
    }

    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            mSubSearchEngineList.add(kName);
        }

        return mSubSearchEngineList;
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, java.lang.String)
     */
    public void GetURLsFromPage(String aSearchIn,ArrayList aResult, HashSet aStopAt, String aWhat) throws Exception
    {
        //-- output : <!--SEARCH-RESULTS-->  ......... <!--/SEARCH-RESULTS--> 
        Pattern p = GetExcludeSponsoredRegExPattern();
        // The marker pattern is greedy, so the block runs from the first opening marker to the
        // last closing one.
        Matcher m = p.matcher(aSearchIn);
        if(m.find())
            GetURLs(aResult, aStopAt, m.group(1), GetRegExPattern(), GetEncoding() );
        else
            //-- if there are no search results use all data received from SE
            GetURLs(aResult, aStopAt, aSearchIn, GetRegExPattern(), GetEncoding() );
    }

    public boolean IsLastPage(int aResultCount, String aSearchIn, String aWhat, boolean aFoundMore) throws Exception
    {
        // Paging stops as soon as the caller reports no further results; the result count and page
        // text play no part.
        return !aFoundMore;
    }
    
    public boolean IsUpdateAvailable()
    {
        return true;
    }

    public void BuildSEParameters()
    {
        mSeParams = new HashMap<String, String>();
    }

    public int GetMaxParameterIndex()
    {
        return 0;
    }

    public String GetParameterDescription(String anSE, int aParamIdx)
    {
        return null;
    }

    public int[] GetParameterType(int aParameterId)
    {
        return null;
    }

    public URL GetQuery(String aWhat, String aWhereString, HashMap aParameters, int aStartPosition)
            throws MalformedURLException
    {
        String query = null;
        try
        {
            // If encoding fails, the raw keyword goes into the URL unencoded. aWhereString and
            // aParameters are not used.
            query = java.net.URLEncoder.encode(aWhat, GetEncoding());
        }
        catch(Exception e)
        {
        }
        String s = query != null ? query : aWhat;
        // Unlike GetQueryURL, this sends the plain keyword with no link: prefix, using the same
        // ten-per-page FR offset; start position 2 gives FR=20.
        String sURL = "http://search.goo.ne.jp/web.jsp?from=query&MT=" + s + "&web.x=0&web.y=0&FR=" + 10 * aStartPosition + "&from=next";
        return new URL(sURL);
    }

    public HashMap GetQueryParameters(String s)
    {
        if(mSeParams == null)
            mSeParams = new HashMap<String, String>();
        return mSeParams;
    }

    public String GetValueDescription(String anSE, int aParamIdx, int aSelectIdx)
    {
        return null;
    }

    private Pattern GetRegExPattern()
    {
        // Captures the href of each anchor inside a div of class res whose onclick calls
        // cc('search',...). The lazy capture is followed by an optional repeated group, which
        // keeps any &sitesearch= or %26sitesearch%3D tail out of the captured URL.
        if(mRegEx == null)
            mRegEx = Pattern.compile("<div\\s+class=\"res\">\\s+.*?<a[^>]*?\\s+href=\"([^\"]*?)(?:%26sitesearch%3D[^\"]*?|&sitesearch=[^\"]*?)*\"[^>]*?onclick=\"return\\s+cc\\('search',this,'\\d+'\\)\"\\s+class=\"link\"\\s*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
        return mRegEx;
    }

    private Pattern GetExcludeSponsoredRegExPattern()
    {
        if(mExcludeSponsoredRegEx == null)
            mExcludeSponsoredRegEx = Pattern.compile("<\\!--SEARCH-RESULTS-->(.*)<\\!--/SEARCH-RESULTS-->", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
        
        return mExcludeSponsoredRegEx;
    }

    private Pattern GetExtractPattern()
    {
        // The lazy (.*?) stops at the first closing -->, so only that one comment's value is
        // captured.
        if(mExtractPattern == null)
            mExtractPattern = Pattern.compile("<\\!--RN=(.*?)-->", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
        
        return mExtractPattern;
    }
}
