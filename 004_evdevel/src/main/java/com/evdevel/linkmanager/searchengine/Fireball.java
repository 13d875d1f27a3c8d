/*
 * Builds JSON API query URLs for keyword and site searches and pulls result URLs and hit counts
 * out of the responses with regular expressions. GetQueryURL and GetQuery build keyword queries
 * for ten results per page, starting at index*10+1; these never page on their own, and GetNext
 * returns null for them. A site search started through GetSearchTargetQuery keeps its domain and
 * page number in instance fields. Each GetNext call then advances the page and rebuilds the URL,
 * until GetQueryURL or GetQuery ends that mode. Icons are loaded on demand and cached in static
 * tables that each constructor replaces.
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

public class Fireball extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {

    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/fireball.gif";
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    /**
     * Site-search paging state. mSearchTargetQuery marks an active site search, and mPageNumber is
     * its 1-based page.
     */
    boolean mSearchTargetQuery = false;
    /**
     * Stays -1 until the first site search sets it to 1.
     */
    int mPageNumber = -1;
    /**
     * Domain reused by every GetNext call of the current site search.
     */
    String mCurrentDomain = null;



    public Fireball() {
        super();
        // Each construction replaces the shared static tables, so icons cached through an earlier
        // instance are dropped.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Fireball", kImagePath);
    }

    @Override
    public String GetNext(String pageContent, String lastUrl) throws Exception {

        // Only a site search pages itself. Otherwise null is returned, for example after GetQuery.
        if (mSearchTargetQuery) {
            // The page is incremented before the URL is built, so the first GetNext after a new
            // site search asks for page 2, start 11.
            mPageNumber++;
            return GetSearchTargetQuery(mCurrentDomain, true).toString();
        }
        return null;
    }

    @Override
    public void GetURLsFromPage(String pageContent, ArrayList urlList,
            HashSet urlBlackHash, String query) throws Exception {


        // Every response is scanned with the same pattern and UTF-8, whatever the mode.
        GetURLs(urlList, urlBlackHash, pageContent,
                GetRegExPattern(), "UTF-8");
    }

    @Override
    public boolean IsLastPage(int count, String pageContent, String lastUrl,
            boolean moreLinks) throws Exception {
        // Ends purely on whether the previous page gave more links; count, content and URL are
        // ignored.
        return !moreLinks;
    }

    @Override
    public URL GetQueryURL(String keywords, int iqueryIndex, String proxyAddress)
            throws MalformedURLException, UnsupportedEncodingException {
        mSearchTargetQuery = false;
        String linkQuery = URLEncoder.encode(keywords,"UTF-8");

        // Ten results per page, counted from 1: index 0 gives start 1 and index 2 gives start 21.
        int startIndex = iqueryIndex*10 +1;

        String query = "http://boss.yahooapis.com/ysearch/web/v1/" + linkQuery + "?format=json&callback=YBOSS.retrieved"+
                "&appid=YOUR_APP_ID&count=10&start="+startIndex;

        return new URL(query);

    }

    @Override
    public String GetName() {
        return "Fireball";
    }

    @Override
    public ImageIcon GetImage(String key) {
        if (key == null) {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);

            return mImage;
        }
        String imgPath = (String) mImagePaths.get(key);
        ImageIcon image = (ImageIcon) mImageObjects.get(key);

        if (image == null) {
            image = GetImageIcon(imgPath);
            mImageObjects.put(key, image);
        }

        return image;
    }

    @Override
    public String GetEncoding() {
        return "UTF-8";
    }
    private static Pattern mRegEx;

    private Pattern GetRegExPattern() {
        // Captures the quoted "url" value in each object that begins with "abstract". The lazy gap
        // stops at the first "url" after each "abstract".
        if (mRegEx == null)
            mRegEx = Pattern.compile("[{]\"abstract\"[:].*?\"url\"[:]\"(.*?)\"[}]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }
    private static Pattern mNoResultsRegEx;

    private Pattern GetNoResultsRegExPattern() {
        // Captures the quoted "totalhits" value; for example, "totalhits":"1234" gives "1234".
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile("\"totalhits\"\\:\"([^\"]*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        return mNoResultsRegEx;
    }

    @Override
    public int ExtractResultsFromPage(String content, String query)
            throws Exception {

        Matcher m = GetNoResultsRegExPattern().matcher(content);
        String number = new String("");
        boolean found = false;

        // Only the first match counts, and no match yields 0. If the text from GetSearchResults is
        // not a decimal integer, parseInt throws NumberFormatException.
        if (m.find()) {
            number = m.group(1);
            found = true;
        }

        number = GetSearchResults(number);

        if (found) {
            return Integer.parseInt(number, 10);
        } else {
            return 0;
        }
    }

    @Override
    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys present at that time, which is just "Fireball", and then kept
        // in a static field.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while (keys.hasMoreElements()) {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    @Override
    public String GetDisplayName(String key) {
        return "Fireball";
    }

    @Override
    public boolean IsUpdateAvailable() {
        return true;
    }

    @Override
    public URL GetQueryURL(String linkCommaLink, int queryIndex, String proxyAddress, Object oCountry) {
        return null;
    }

    @Override
    public URL GetQuery(String keywords, String lang, HashMap seParams, int startIndex) throws MalformedURLException {
        // Ends any site search, so GetNext returns null for this query.
        mSearchTargetQuery=false;

        String linkQuery =null;
        try {
             linkQuery = URLEncoder.encode(keywords,"UTF-8");
        } catch (Exception e) {
        }

        // If encoding fails, linkQuery stays null and the raw keywords are used instead.
        if(linkQuery == null)
            linkQuery = keywords;

        // lang and seParams are not used. The start follows the same index*10+1 rule as
        // GetQueryURL.
        String query = "http://boss.yahooapis.com/ysearch/web/v1/" + linkQuery
                + "?format=json&callback=YBOSS.retrieved"+
                "&appid=YOUR_APP_ID&count=10&start="+(startIndex*10 +1);
        
        return new URL(query);

    }

    @Override
    public HashMap GetQueryParameters(String key) {
        return null;
    }

    @Override
    public String GetParameterDescription(String key, int paramNumber) {
        return null;
    }

    @Override
    public String GetValueDescription(String key, int paramNumber, int pos) {
        return null;
    }

    @Override
    public int GetMaxParameterIndex() {
        return 0;
    }

    @Override
    public int[] GetParameterType(int paramNumber) {
        return null;
    }

    @Override
    public void BuildSEParameters() {
    }


    public URL GetSearchTargetQuery(String domain) throws MalformedURLException
    {
        // Always starts a new site search at page 1.
        return GetSearchTargetQuery(domain, false);
    }

    /**
     * A call not coming from GetNext starts a new site search at page 1.
     * Calls from GetNext keep the domain and the incremented page. For example, page 3 gives start
     * 21.
     */
    public URL GetSearchTargetQuery(String domain, boolean calledFromNext) throws MalformedURLException {

        if (!calledFromNext)
            mSearchTargetQuery = false;

        if (!mSearchTargetQuery) {
            mSearchTargetQuery = true;
            mPageNumber = 1;
            mCurrentDomain = domain;
        }
        // The domain is appended after "site%3A" without further encoding. When the search is
        // continuing, the domain argument is ignored in favour of mCurrentDomain.
        String query = "http://boss.yahooapis.com/ysearch/web/v1/site%3A" + mCurrentDomain
                + "?format=json&callback=YBOSS.retrieved"+
                "&appid=YOUR_APP_ID&count=10&start="
                + ((mPageNumber-1) *10 +1);

        return new URL(query);
    }
}
