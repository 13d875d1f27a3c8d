/*
 * Adapts alltheweb.com to the shared search-engine framework: it builds link: and keyword search
 * URLs for the first page and reads result links, the next-page link and the hit count from
 * returned HTML. All regular expressions are compiled on first use by private getters and kept in
 * static fields, as are the icon, the single-entry sub-engine list and the parameter map. Later
 * pages are not built from an offset; GetNext turns the page's Next link into a usable URL by
 * decoding escaped colons and replacing whitespace. Result links are taken only from the part of
 * the page starting at the result-well marker when that marker is present.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Alltheweb extends SearchEngine implements ISearchEngine, ISearchKeyword
{
    private static final String kName = "Alltheweb";

    private final static String kImagePath = "com/evdevel/linkmanager/searchengine/alltheweb.gif";

    /**
     * Each pattern field stays null until its private getter first runs.
     */
    private static Pattern mRegEx = null;

    private static Pattern mExcludeSponsoredRegEx = null;

    private static Pattern mNextRegEx = null;

    private static Pattern mExtractPattern = null;

    private static ImageIcon	mImage;

    private static ArrayList    mSubSearchEngineList = null;

    /**
     * Shared parameter map: GetQueryParameters creates it on demand and BuildSEParameters replaces
     * it with a new empty one, so callers still holding the old map keep a detached copy.
     */
    private static HashMap		mSeParams = null;

    public int ExtractResultsFromPage(String str, String subSEName) throws Exception
    {
        // The count pattern captures the trimmed span text, e.g. "12,345" from <span
        // class="ofSoMany"> 12,345 </span>; with no match GetSearchResults runs on the empty
        // string and 0 is returned.
        Matcher m = GetExtractPattern().matcher(str);
        String sTmp = new String("");
        boolean bFound = false;

        if(m.find())
        {
            bFound = true;
            sTmp = m.group(1);
        }

        String strNumber = GetSearchResults(sTmp);
        if(bFound)
        {
            return Integer.parseInt(strNumber, 10);
        }
        return 0;
    } //end ExtractResultsFromPage

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
     */
    public String GetDisplayName(String seName)
    {
        return kName;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetEncoding()
     */
    public String GetEncoding()
    {
        return "UTF-8";
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage(java.lang.String)
     */
    public ImageIcon GetImage(String subSEName)
    {
        // The sub-engine name is ignored: one icon is loaded once and shared for every name.
        if(mImage == null)
        {
            mImage = GetImageIcon(kImagePath);
        }
        return mImage;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
     */
    public String GetName()
    {
        return kName;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetNext(java.lang.String, java.lang.String)
     */
    public String GetNext(String page, String query) throws Exception
    {
        // LastPage applies the Next-link pattern; a null result skips the fixes below and is
        // returned unchanged.
        String returnValue = LastPage(page, GetNextRegExPattern());
        if(returnValue != null)
        {
            // replace hex with their values
            if(returnValue.indexOf("%3a") != -1 || returnValue.indexOf("%3A") != -1)
            {
                // The whole URL is decoded only when it contains an escaped colon, so
                // "search?q=link%3Aexample.com" becomes "search?q=link:example.com"; if decoding
                // throws, the value stays encoded.
                try {
                    returnValue = URLDecoder.decode(returnValue, "UTF-8");
                } catch (Exception e) {
                }
            } //end if 

            //there is some strange behavior, the don't all parameters encoded, so search for space and replace them.
            returnValue = returnValue.replaceAll("\\s+", "+");
        } //end if returnValue not null
        
        // Because the whitespace replacement runs after decoding, pluses that URLDecoder turned
        // into spaces become "+" again, e.g. "q=a b" ends as "q=a+b".
        return returnValue;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String)
     */
    public URL GetQueryURL(String query, int queryOffset, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        String enc = URLEncoder.encode(query, "UTF-8");
        String sQuery = "http://www.alltheweb.com/";
        if(queryOffset == 0) //only the first page gets a search query
        {
           // For query "example.com" this gives ...&q=link:example.com&rys=0...; any other offset
           // returns just the site root.
           sQuery += "search?cat=web&cs=iso88591&q=link:" + enc + "&rys=0&itag=crv&_sb_lang=any";
        } 
        return new URL(sQuery);
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
     */
    public URL GetQueryURL(String expression, int queryOffset, String subSEName, Object seParams) throws MalformedURLException, UnsupportedEncodingException
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            // The only sub-engine is the engine itself.
            mSubSearchEngineList.add(kName);
        }
        return mSubSearchEngineList;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, java.lang.String)
     */
    public void GetURLsFromPage(String str, ArrayList urlList, HashSet alreadyGot, String subSEName) throws Exception
    {
        // The greedy capture runs from the first resultWell div to the closing </html>, so text
        // before that div is never searched for links.
        Matcher m = GetExcludeSponsoredRegExPattern().matcher(str);
        if (m.find())
        {
            //exclude sponsored links
            GetURLs(urlList, alreadyGot, m.group(1), GetRegExPattern(), "UTF-8");
        } else {
            // no result section found, search the whole page
            GetURLs(urlList, alreadyGot, str, GetRegExPattern(), "UTF-8");
        }
    }

    public boolean IsLastPage(int offset, String page, String subSearchEngine, boolean hasNext) throws Exception {
		// Paging ends when the base-class check on offset and page says so or no next link was
		// found.
		return IsLastPage(offset, page) || !hasNext;
	}
    
    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsUpdateAvailable()
     */
    public boolean IsUpdateAvailable()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#BuildSEParameters()
     */
    public void BuildSEParameters()
    {
        // Discards any earlier map instead of clearing it.
        mSeParams = new HashMap();
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetMaxParameterIndex()
     */
    public int GetMaxParameterIndex()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterDescription(java.lang.String, int)
     */
    public String GetParameterDescription(String subSEName, int index)
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterType(int)
     */
    public int[] GetParameterType(int index)
    {
        return null;
    }

    public URL GetQuery(String query, String subSEName, HashMap configuration, int offset) throws MalformedURLException
    {

        String enc = null;
        try {
            enc = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
        }
        // Any encoding failure is swallowed and leaves enc null, in which case the raw query goes
        // into the URL.
        String q = (enc != null) ? enc : query;
        String sQuery = "http://www.alltheweb.com/";
        if(offset == 0) //only the first page gets a search query
        {
           // No link: operator here, so the query text is searched as given; only offset 0 carries
           // it.
           sQuery += "search?cat=web&cs=iso88591&q=" + q + "&rys=0&itag=crv&_sb_lang=any";
        } 
        return new URL(sQuery);
    } //end GetQuery

    public HashMap GetQueryParameters(String subSEName)
    {
        // Created lazily for callers that ask before BuildSEParameters has run.
        if (mSeParams == null)
            mSeParams = new HashMap();

        return mSeParams;
    }

    public String GetValueDescription(String subSEName, int index, int value)
    {
        return null;
    }

    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile("<span\\s+class=\"resURL\">(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetExcludeSponsoredRegExPattern()
    {
        if (mExcludeSponsoredRegEx == null)
            mExcludeSponsoredRegEx = Pattern.compile("<div\\s+class=\"resultWell\">(.*)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mExcludeSponsoredRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile("Result\\sPage.*href=\"(?:http://\\S+[.](?:rds.yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"\\sclass=\"rnavLink\">Next</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetExtractPattern()
    {
        if (mExtractPattern == null)
            mExtractPattern = Pattern.compile("<span\\s+class=\"ofSoMany\">\\s*(.*?)\\s*</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mExtractPattern;
    }
} //end Alltheweb
