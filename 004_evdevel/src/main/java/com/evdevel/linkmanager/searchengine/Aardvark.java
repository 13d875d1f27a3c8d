/*
 * Builds queries for the search host held in mSEURL and scrapes result links, next-page links and
 * result counts from its /custom pages. GetQueryURL makes a "link:" query, GetQuery makes a
 * keyword query with an optional country filter, and GetSearchTargetQuery makes a "site:" query.
 * Only index 0 yields a real query; later pages come from GetNext, which prefixes the relative
 * next link with mSEURL. Images and the sub-engine list are static and shared by all instances.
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

public class Aardvark extends SearchEngine implements ISearchEngine,ISearchKeyword, ISearchTargets {
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/aardvark.gif";
    public static final String  kName = "Aardvark";

    private String mSEURL = "http://www.google.co.za";
    /**
     * Group 1 is the href and group 2 the anchor's remaining attributes, for links inside `<h2
     * class=r>` that follow either a `<td valign=top>` or a `<div class=g…>` result block.
     */
    private static final Pattern kRegExPattern = Pattern.compile(
            "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The greedy ".*" after "class=b" makes group 1 the href of the last anchor followed by the
     * "Next" span.
     */
    private static final Pattern kNextRegExPattern = Pattern.compile("class=b.*<a\\s+href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*><div id=nn></div><span>Next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;


    public Aardvark() {

        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Aardvark", kImagePath);

    }

    public String GetDisplayName(String seName)
    {
        return kName;
    }

    /**
     * For index 0 with "example.com" this asks the /custom page for q=link:example.com; any other
     * index returns just mSEURL.
     */
    public URL GetQueryURL(String queryString, int index, String Language) throws MalformedURLException, UnsupportedEncodingException {

        String tempQuery = URLEncoder.encode(queryString, "utf-8");

        String query = mSEURL;

        if (index == 0) {
            query = query + "/custom?hl=en&btnG=Search&q=link:" + tempQuery;
        }

        return new URL(query);
    }

    public int ExtractResultsFromPage(String foundIn, String htmlCurrentPage) throws Exception {
        // Compiled on every call. It matches "<b>1</b> - <b>10</b> … <b>N</b>" and captures N,
        // which GetSearchResults cleans before parsing; 0 is returned when there is no match.
        Matcher kResultsMatcher = Pattern.compile("<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(foundIn);

        boolean findOnFirstPage = false;
        String tempStr = new String("");

        if (kResultsMatcher.find()) {
            findOnFirstPage = true;
            tempStr = kResultsMatcher.group(1);
        }

        tempStr = GetSearchResults(tempStr);

        if (findOnFirstPage != false) {
            int numResults = 0;
            numResults = Integer.parseInt(tempStr, 10);
            return numResults;
        } else {
            return 0;
        }
    }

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

    public String GetNext(String htmlCurrentPage, String foundIn) throws Exception {
        return GetNextWithPrefix(mSEURL, LastPage(htmlCurrentPage, kNextRegExPattern));
    }

    public void GetURLsFromPage(String htmlCurrentPage, ArrayList linkedPages,
                                HashSet mSetTemp, String foundIn) throws Exception {

        GetURLs(linkedPages, mSetTemp, htmlCurrentPage, kRegExPattern, "utf-8");
    }

    /**
     * htmlPage must be non-null. At pageIndex 0, a non-empty page throws "Empty result array." and
     * an empty page returns true. At later indexes, an empty page or a missing next link returns
     * true, otherwise false.
     */
    public boolean IsLastPage(int pageIndex, String htmlPage, String foundIn, boolean foundNext) throws Exception {
        boolean isEmpty = false;

        if (htmlPage.length() == 0) {
            isEmpty = true;
        }

        if (!isEmpty && pageIndex == 0) {
            throw new Exception("Empty result array.");
        }

        if (isEmpty || !foundNext) {
            return true;
        }

        return false;
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String seName) {
        if (seName == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;

        } else {
            String path = (String) mImagePaths.get(seName);

            ImageIcon img = (ImageIcon) mImageObjects.get(seName);
            if (img == null) {
                img = GetImageIcon(path);
                mImageObjects.put(seName, img);
            }
            return img;
        }
    }


    public String GetEncoding() {
        return "utf-8";
    }

    /**
     * Returns null for any name other than "Aardvark".
     */
    public String GetImageName(String seName) {
        return (String) mImagePaths.get(seName);
    }

    public boolean IsUpdateAvailable() {
        return true;
    }

    public URL GetQueryURL(String feed, int index, String item, Object type) { return null ;}

    public void BuildSEParameters(){}

    public HashMap GetQueryParameters(String language) {
        return new HashMap();
    }

    public URL GetQuery(String query, String language, HashMap seParams, int index) throws MalformedURLException {


        String q = null;

        // seParams must be non-null; the language/country entry may be absent.
        SELangCountryParam selcp = (SELangCountryParam)seParams.get(LANG_SEARCH);

        try {
            q = URLEncoder.encode(query, GetEncoding());
        } catch (UnsupportedEncodingException ignored) {
        }
        if (q == null) q = query;

        String kGetAllFeeds = mSEURL;

        if (index == 0) {
            kGetAllFeeds = kGetAllFeeds + "/custom?hl=en&btnG=Search&q=" + q;

            if (selcp != null)
            {
                // The country restriction is added only on the first page and only when
                // GetSearchInCountry() is true.
                if (selcp.GetSearchInCountry() == true)
                {
                    kGetAllFeeds = kGetAllFeeds + "&meta=cr%3DcountryZA";
                }
            }

        }

        return new URL(kGetAllFeeds);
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


    public URL GetSearchTargetQuery(String url) throws MalformedURLException
   {
       // The url is appended as given, without the URL encoding the other builders apply.
       String kGetAllFeeds = "http://www.google.co.za/custom?hl=en&btnG=Search&q=site%3A" + url;

        return new URL(kGetAllFeeds);
    }

 }
