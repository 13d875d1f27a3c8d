/*
 * Builds UTF-8 query URLs for a books snippet service and pulls result links and a result count
 * out of the returned HTML. Paging works by page number alone: both query builders send p = index
 * + 1, GetNext never yields a link, and IsLastPage just follows the caller's foundNext flag. Links
 * come from matching kRegExPattern against the whole page. The images and the sub-engine list sit
 * in static fields that all instances share.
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

public class A9 extends SearchEngine implements ISearchEngine,ISearchKeyword
{
private static final String kImagePath="com/evdevel/linkmanager/searchengine/a9.gif";

/**
 * Group 1 is the href value. Because it is lazy and followed by an optional "%3FSubscriptionId…"
 * run before the closing quote, that suffix is left out of the captured link.
 */
private static final Pattern kRegExPattern =Pattern.compile("<div\\s+class=\"resBlockHead\">\\d*\\s*<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+onmousedown=\"return\\s+lck\\(event\\)\"(?:\\s+target=\"[^\"]*?\")*\\s+href=\"(.*?)(?:%3FSubscriptionId[^\"]*?)*\"",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
/**
 * Group 1 stops at the first whitespace after the count div, so `<div class="resResultCount">1,234
 * results` captures "1,234".
 */
private static final String kNoResultsRegEx="<div\\s+class=\"resResultCount\">(.*?)\\s+";

private static final Pattern mExtractPattern= Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE| Pattern.DOTALL);
    /**
     * These four statics are shared by every instance; each constructor call replaces both tables.
     */
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    /**
     * Registers the one sub-engine key "A9"; GetSubSearchEngineList later reports this key.
     */
    public A9()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("A9", kImagePath );

    }

    /**
     * Returns null, so no next-page link is offered; later pages are reached through the index
     * passed to the query builders.
     */
    public String GetNext(String htmlCurrentPage,String foundIn) throws Exception
    {
        return null;
    }

    public void GetURLsFromPage(String htmlCurrentPage,ArrayList linkedPages,
                                HashSet mSetTemp,String foundIn) throws Exception
    {
        GetURLs(linkedPages,mSetTemp,htmlCurrentPage,kRegExPattern,"UTF-8");
    }

    public boolean IsLastPage(int pageIndex,String htmlPage, String foundIn,boolean foundNext)  throws Exception
    {
        return !foundNext;
    }


    /**
     * URLEncoder turns spaces into '+', which is then rewritten as %20, so "red car" becomes
     * "red%20car". The encoded query goes into both the q and pageUrl parameters. Index 0 requests
     * p=1.
     */
    public URL GetQueryURL(String queryString,int index, String Language) throws MalformedURLException,UnsupportedEncodingException
    {
        String kGetAllFeeds="http://a9.com/-/layout/snippet.jsp?q=";

        String tempQuery=URLEncoder.encode(queryString,"UTF-8");
        tempQuery=tempQuery.replaceAll("[+]","%20");
        kGetAllFeeds += tempQuery+ "&dtile=books&dptp=xmlhttp" + "&pageUrl=http%3A%2F%2Fa9.com%2F"+tempQuery+"&searchUrl=http%3A%2F%2Fa9.com%2F&p="+(index+1);
        return new URL(kGetAllFeeds);
    }

    public String GetName()
    {
        return "A9";
    }

    /**
     * A null name uses the one cached mImage. Any other name gets its own entry in mImageObjects,
     * but every entry is loaded from kImagePath whatever the name.
     */
    public ImageIcon GetImage(String seName) {
        if (seName == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        } else {
            ImageIcon img = (ImageIcon) mImageObjects.get(seName);
            if (img == null) {
                img = GetImageIcon(kImagePath);
                mImageObjects.put(seName, img);
            }
            return img;
        }
    }


    public String GetEncoding()
   {
       return "UTF-8";
   }

    /**
     * Reads the count from foundIn, not htmlCurrentPage, and returns 0 when the pattern is absent.
     * If the cleaned text is not a plain decimal number, Integer.parseInt throws
     * NumberFormatException to the caller.
     */
    public int ExtractResultsFromPage(String foundIn,String htmlCurrentPage) throws Exception
    {
        Matcher kResultsMatcher=mExtractPattern.matcher(foundIn);
        String tempStr= new String("");
        boolean findOnFirstPage=false;

        if (kResultsMatcher.find())
        {
            findOnFirstPage=true;
            tempStr=kResultsMatcher.group(1);
        }

        tempStr=GetSearchResults(tempStr);

        if (findOnFirstPage!=false)
        {
            int numResults=0;
            numResults=Integer.parseInt(tempStr,10);
            return numResults;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Built once from the keys of mImagePaths and then reused. Because it is static, later
     * constructor calls do not rebuild it.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();

            Enumeration e = mImagePaths.keys();

            while (e.hasMoreElements()) {
                mSubSearchEngineList.add(e.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public String GetDisplayName(String seName)
    {
        return "A9";
    }

    public boolean IsUpdateAvailable() {
            return true;
        }

    public URL GetQueryURL(String feed, int index, String item, Object type) { return null ;}

    public void BuildSEParameters(){}

    public HashMap GetQueryParameters(String language) {
        return new HashMap();
    }

    /**
     * Unlike GetQueryURL, spaces stay as '+'. If encoding throws, the raw query is used. The
     * language and seParams arguments are ignored.
     */
    public URL GetQuery(String query, String language, HashMap seParams, int index) throws MalformedURLException {
        StringBuffer sb = new StringBuffer("http://a9.com");

        String q = null;
        try {
            q = URLEncoder.encode(query, "UTF-8");
        } catch (Exception ignored) {
        }
        if (q == null) q = query;

        String kGetAllFeeds = "/-/layout/snippet.jsp?q=" + q + "&dtile=books&dptp=xmlhttp" + "&pageUrl=http%3A%2F%2Fa9.com%2F" + q + "&searchUrl=http%3A%2F%2Fa9.com%2F&p=" + (index + 1);
        sb.append(kGetAllFeeds);

        return new URL(sb.toString());
    }

    public String GetParameterDescription(String name, int index) {
        return "";
    }

    public String GetValueDescription(String name, int index, int index2) {
        return "";
    }


    public int GetMaxParameterIndex() {
        return 0; // no parameters
    }

    public int[] GetParameterType(int index) {
        return null; // no parameters
    }

    public String GetDisplayCountryString(String country)
    {
        return GetDisplayCountryStringSE(country);
    }

    public String GetDisplayLanguageString(String lang)
    {
        return GetDisplayLanguageStringSE(lang);
    }
 }
