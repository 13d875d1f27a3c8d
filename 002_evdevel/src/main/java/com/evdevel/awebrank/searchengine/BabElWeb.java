/*
 * Adapts one search source, registered as BabElWeb, to the shared SearchEngine framework; the
 * constructor registers a single sub-engine and the getters read its stored properties, path and
 * fixed strings. A search runs in a cycle: GetQueryURL builds the first-page URL,
 * ExtractURLsFromPage pulls result links from a fetched page and stores the next-page link in
 * mNextPageURL, and a later GetQueryURL with a non-zero page returns that stored link.
 * GetQueryURLForPageN instead derives a page URL from a fresh first-page URL. Both patterns are
 * compiled once, on first use, into static fields shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class BabElWeb extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser {

    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " BabElWeb";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/bab-el-web.gif";
    /**
     * regexp: (?:<td\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\s*(?:<span.*?</span>|<link[^>]*?>)?)\s*<h2\s+class=r><a\s+href="([^>]*?)"\s+[^>]*?>
     */
    private static final String kRegEx = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+[^>]*?>";
    /**
     * Compiled kRegEx; group 1 is the href of each anchor inside <h2 class=r> that follows either
     * <td valign=top> or a <div class=g...> opening with optional marker comment and span or link
     * element.
     */
    private static Pattern mRegEx;
    /**
     * The greedy <html.* under DOTALL makes the match settle on the last link on the page whose
     * text starts with a span reading Suivant; group 1 is its href.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"><span>Suivant";
    private static Pattern mNextRegEx;

    private static final String kSEName = "BabElWeb";
    private static final String kSEURL = "http://www.google.com";

    /*
     * Description: by default adds all defined search engines
     */
    public BabElWeb() {
        super();
        // Registers the only sub-engine with language fr, country tn, both search options off and
        // category gen; later lookups use kSEName as the key.
        AddSubSearchEngine(kSEName, kImagePath, "fr", "tn", false, false, "gen");
    }

    /*
     * Description: Returns the display name of the given search engine
     */
    public String GetDisplayName(String aSearchEngine) {
        // Ignores its argument, so every name maps to kSEName.
        return kSEName;
    }

    /*
     * Description: Returns the category for the specified search engine
     */
    public String GetCategory(String aSearchEngine) {
        // An unregistered name gives a null lookup and a NullPointerException here, as in the
        // getters below.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    /*
     * Description: Returns the language for the specified search engine
     */
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

    /**
     * Description: Returns the country for the specified search engine
     */
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }

    /*
     * Description: Returns if the specified search engine has country/global option
     */
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();

    }

    /*
     * Description: Returns the if the specified search engine has language option
     */
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mImagePaths, in enumeration order, and cached; sub-engines
        // added after the first call never appear.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {

        // Always starts from a freshly built page-0 URL, never mNextPageURL, so it does not depend
        // on an earlier ExtractURLsFromPage call.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }
        // Page numbers of 1 or less, including 0 and negatives, return the first-page URL
        // unchanged.
        if (aPageNumber <= 1) {
            return url;
        }
        String str = url.toString();

        // The parameter is appended after an "&" separator following the base URL's last
        // parameter (sa=N). For page 3 the URL ends in "sa=N&page=2".
        str += "&page=" + (aPageNumber - 1);
        return new URL(str);
    }


    public int GetPageAproximationForPosition(int aPosition) {
        //0 being start of the list
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }


    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        // The query is URL-encoded as UTF-8, matching GetEncoding; it is inserted twice below, as
        // q and inside the encoded rurl value.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url;
        url = kSEURL;
        if (aPageNumber == 0) {
            url += "/custom?q=" + query + "&hl=fr&client=google-coop-np&cof=FORID:11%3BAH:left%3BCX:Bab%2520el%2520Web%3BL:http://www.google.com/coop/intl/fr/images/custom_search_sm.gif" +
                    "%3BLH:65%3BLP:1%3B&sitesearch=google.fr&ad=w9&cx=YOUR_CSE_ID&adkw=AELymgW4ftIgxUN2kT5rI-fSiyENzNOsNme6HX0lyDtEbaapvqcFNqfJiupR6XzL07919vKaQhg1p48Bh266oP1cybJOxd-" +
                    "o9HETisJWi6OLtnsT2N0QvWg&rurl=http://www.babelweb.com.tn/home/search-bew.html%3Fcx%3DYOUR_CSE_ID%26cof%3DFORID%253A11%26q%3D" + query + "%26sitesearch%3Dgoogle.fr%26sa%3D%26google_rsg%3D__SPgb0AIr0D5XVANMGHAvC3AuF6E%3D&start=0&sa=N";
        } else {
            // Any non-zero page returns the link saved by the last ExtractURLsFromPage call, so
            // pages must be fetched in order and that call must come first.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception {
        // Order matters: links are collected, the next-page link is stored for the following
        // GetQueryURL call, then the last-page test sees both.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        // Passing true makes the overload below depend only on the inherited count and next-link
        // test.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // LastPage applies the next-link pattern to the page and GetNextWithPrefix joins its
        // result to kSEURL.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception {
        // True when the inherited check reports the last page or when aNewResults is false.
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String aCountry) {
        // With no country one generic icon is cached in mImage; otherwise each key gets its own
        // cached icon, all loaded from kImagePath.
        if (aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }

        return image;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String GetGroupParent(String aSubSearchEngineName) {
        // Null only for the exact name Google; every other name, kSEName included, gets an empty
        // string.
        if (aSubSearchEngineName.equals("Google")) {
            return null;
        } else {
            return "";
        }
    }

    public String GetDescriptionURL(String aSearchEngineName) {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "google.gif";
    }

    private Pattern GetRegExPattern() {
        // Compiled lazily with CASE_INSENSITIVE and DOTALL so . also crosses line breaks; later
        // calls reuse the static pattern.
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }


}
