/*
 * Adapts a link-search site to the shared search-engine interfaces. It builds query URLs for
 * backlink ("link:"), keyword and "site:" searches, pulls result links out of returned pages with
 * one pattern, and supplies an icon and a one-entry engine list. Site searches keep state across
 * calls: GetSearchTargetQuery sets mSearchTargetQuery, mPageNumber and mCurrentDomain. Each later
 * GetNext then raises the page and rebuilds the same site query. GetQueryURL and GetQuery clear
 * the flag, so GetNext returns null after them. Paging stops once the caller reports no more
 * results.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Winoo extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/winoo.gif";
    /**
     * Captures the href of each anchor that follows a color attribute and opens in a new window
     * with nofollow; DOTALL lets a match span line breaks.
     */
    private static final Pattern mRegExPattern = Pattern.compile(
            "color=\"[^\"]*?\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+rel=\"nofollow\">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static ImageIcon mImage;
    /**
     * Built from the image-path keys on the first call and kept afterwards; since the constructor
     * puts only one key, the list holds just "Winoo".
     */
    private static ArrayList mSubSearchEngineList;
    /**
     * Static and therefore shared by every instance; each constructor call replaces both tables
     * with fresh ones.
     */
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    boolean mSearchTargetQuery = false;
    int mPageNumber = -1;
    String mCurrentDomain = null;

    public Winoo(){
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();


        mImagePaths.put("Winoo", kImagePath);
    }
    /**
     * Returns the next site-search page, or null when the last query was not a site search; the
     * counter moves before the URL is built, so the first GetNext after a site query asks for page
     * 2.
     */
    public String GetNext(String regExpression, String pageContents) throws Exception {
        if(mSearchTargetQuery) {
            mPageNumber++;
            return GetSearchTargetQuery(mCurrentDomain, true).toString();
        }
        return null;
    }

    public void GetURLsFromPage(String pageContents, ArrayList urlList, HashSet domainHashSet, String internalInfo) throws Exception {
        GetURLs(urlList, domainHashSet, pageContents, mRegExPattern, "UTF-8");
    }

    public boolean IsLastPage(int resultsPerPage, String rankingSearchString, String pageContents, boolean moreResults) throws Exception {
        // Only the caller's moreResults flag decides the end, and page size and page contents play
        // no part.
        return !moreResults;
    }

    public URL GetQueryURL(String searchString, int page, String internalInfo) throws MalformedURLException, UnsupportedEncodingException {
        mSearchTargetQuery = false;
        String epsearchString = URLEncoder.encode(searchString, "UTF-8");
        epsearchString = epsearchString.replaceAll("\\s+", "%20");

        // The caller's page is zero-based while the site's p parameter starts at 1, so page 0
        // becomes p=1; "link%3A" is the encoded "link:" prefix.
        String query = "http://www.winoo.com/search/index.cfm?s=link%3A" + epsearchString + "&m=a&p=" + (page + 1);
        return new URL(query);
    }

    public String GetName() {
        return "Winoo";
    }

    /**
     * A null name returns the shared static icon, loaded once; any other name gets its own icon
     * from the same image path, cached under that name after the first load.
     */
    public ImageIcon GetImage(String seName) {
        if(seName == null) {
            if(mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon iicon = (ImageIcon)mImageObjects.get(seName);
        if(iicon == null) {
            iicon = GetImageIcon(kImagePath);
            mImageObjects.put(seName, iicon);
        }
        return iicon;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    public int ExtractResultsFromPage(String pageContents, String internalInfo) throws Exception {
        return 0;
    }

    public ArrayList GetSubSearchEngineList() {
        if(mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while(keys.hasMoreElements())
                mSubSearchEngineList.add(keys.nextElement());
        }
        return mSubSearchEngineList;
    }

    public String GetDisplayName(String seName) {
        return "Winoo";
    }

    public boolean IsUpdateAvailable() {
        return true;
    }

    public URL GetQueryURL(String searchString, int page, String internalInfo, Object seParams) {
        return null;  
    }

    public URL GetQuery(String searchString, String domain, HashMap parameters, int page) throws MalformedURLException {
        mSearchTargetQuery = false;
        URL query = null;
        String epsearchString = null;
        try {
            epsearchString = URLEncoder.encode(searchString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this fallback to the raw text
            // is not reached in practice.
            epsearchString = searchString;
        }
        epsearchString = epsearchString.replaceAll("\\s+", "%20");
        // Plain keyword search without the "link:" prefix, using the same one-based page
        // numbering.
        query = new URL("http://www.winoo.com/search/index.cfm?s=" + epsearchString + "&m=a&p=" + (page + 1));
        return query;
    }

    public HashMap GetQueryParameters(String seName) {
        return new HashMap();
    }

    public String GetParameterDescription(String seName, int paramIndex) {
        return "";
    }

    public String GetValueDescription(String seName, int paramIndex, int index) {
        return "";
    }

    public int GetMaxParameterIndex() {
        return 0;
    }

    public int[] GetParameterType(int paramIndex) {
        return null;
    }

    public void BuildSEParameters() {
    }

    public String GetDisplayCountryString(String countryCode) {
        return GetDisplayCountryStringSE(countryCode);
    }

    public String GetDisplayLanguageString(String langCode) {
        return GetDisplayLanguageStringSE(langCode);
    }

    public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
        return GetSearchTargetQuery(domain, false);
    }
     
    public URL GetSearchTargetQuery(String domain, boolean next) throws MalformedURLException {
        // A new call from outside restarts the state on the given domain instead of going on
        // with the old one.
        if(!next)
            mSearchTargetQuery = false;

        // The first call of a run starts at page 1 and remembers the domain that GetNext later
        // passes back in.
        if(!mSearchTargetQuery) {
            mSearchTargetQuery = true;
            mPageNumber = 1;
            mCurrentDomain = domain;
        }

        // Here the page is mPageNumber itself, already one-based, and the domain is inserted
        // without encoding.
        String query = "http://www.winoo.com/search/index.cfm?s=site%3A" + domain + "&m=a&p=" + (mPageNumber);
        return new URL(query);
    }
}
