package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Sub engine "Findwhat" is queried by GET with the keyword in the URL; any other sub engine name
 * gets a bare URL and its query in POST parameters from GetPostParameters.
 */
public class Findwhat extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEngineParser, ISubmitter, ISearchEnginePost {

    private final static String kName = " Findwhat";

    private final static String kImagePath = "com/evdevel/awebrank/searchengine/findwhat.gif";

    /**
     * Captures the anchor text after the result link, not its href, so results are whatever text
     * the page shows inside that anchor.
     */
    private final static String kRegEx = "pointer;\"><a href=\".*?target=\"_new\">(.*?)</a>";

    private static Pattern mRegEx;

    /**
     * The greedy "<html.*" moves the match to the last "Next" link in the page.
     */
    private final static String kNextRegEx = "<html.*a\\s+href=\"(.*?)\">Next</a>";

    private static Pattern mNextRegEx;

    /**
     * Set by each GetQueryURL call and read by GetPostParameters, so the two calls must stay
     * paired for the same query; null selects a plain GET.
     */
    private HashMap mParameters;

    // initialize the SearchEngine

    public Findwhat() {
        super();

        AddSubSearchEngine("Findwhat",
                "com/evdevel/awebrank/searchengine/findwhat.gif", "en", "us",
                false, false, "gen");
    }

    // return the display name of the engine
    public String GetDisplayName(String aSearchEngine) {
        return "Findwhat";
    }

    // return the category of engine
    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getCategory();
    }

    // return language of the seach engine
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getLanguage();
    }

    // return country of the serach engine
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getCountry();
    }

    // find if its a country search
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    // find if its a lenguage search
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    /*
     * this method return the list with all name of subengines.
     * 
     * @return ArrayList
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {

            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add((String) en.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    /*
     * Construct and return the URL needed to execute a query on the search
     * engine. The query parameters are extracted from aQuery. For sub engines
     * other than "Findwhat" the query is sent as POST parameters.
     * 
     * @param aQuery the query that consists the search parameter
     * 
     * @param aPageNumber the number of the requested page
     * 
     * @aParam aCountry the name of the sub search engine
     * 
     * @return URL the url of the page
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        URL searchURL;
        String strURL;
        String keyword;

        keyword = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");

        strURL = "http://www.miva.com/" + GetCountry(aCountry)[0];

        if (aCountry.equals("Findwhat")) {
            strURL += "/content/search/ussearch.asp?mt=" + keyword
                    + "&affiliateId=1&bkfill=1&filter_pref=0";
            // Page 0 adds no paging parameter; page 2 adds "&aff_id=2".
            if (aPageNumber != 0) {
                strURL += "&aff_id=" + aPageNumber;
            }
            mParameters = null;
        } else {
            mParameters = new HashMap();
            mParameters.put("Keyword", aQuery.GetName());
            // Page size for POST requests is fixed at 10; Page is 1-based, so aPageNumber 0 sends
            // "1".
            mParameters.put("Hits", "10");
            mParameters.put("Page", Integer.toString(aPageNumber + 1));
        }

        searchURL = new URL(strURL);

        return searchURL;
    }

    /*
     * extract the result urls from aPage and remember the next page url
     * 
     * @param aPage
     * 
     * @param aResult
     * 
     * @param aSearchEngineName
     * 
     * @return true if is the last page of results otherwise return false
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
            String aSearchEngineName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSearchEngineName);

        mNextPageURL = GetNext(aPage, aSearchEngineName);
        // Passes false for aNewResults, so for "Findwhat.uk" and "Findwhat.de" IsLastPage returns
        // true after the first page.
        return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName,
                false);
    }

    /*
     * get the url of the next page of results
     * 
     * @param aPage
     * 
     * @param aSearchEngineName
     * 
     * @return the url of the next page
     */
    public String GetNext(String aPage, String aSearchEngineName)
            throws Exception {
        // Only the "Findwhat" sub engine follows a next link, prefixed with the search path; other
        // names get null.
        if (aSearchEngineName.equals("Findwhat")) {
            return GetNextWithPrefix("http://www.miva.com/us/content/search/",
                    LastPage(aPage, GetNextRegExPattern()));
        } else {
            return null;
        }
    }

    /*
     * get the url of the page of result in aResults, extracted from aPage
     * 
     * @param aPage the source of web page
     * 
     * @param aResults
     * 
     * @param aSearchEngineName
     * 
     * @throws Exception
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult,
            String aSearchEngineName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    /*
     * return true if we reach the last page of results
     * 
     * @param aResultSize
     * 
     * @param aNextPageURL
     * 
     * @param aSearchEngineName
     * 
     * @param aNewResults return true if we reach the last page of results
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL,
            String aSearchEngineName, boolean aNewResults) throws Exception {
        // These two names stop on aNewResults alone; every other name defers to the base check on
        // result count and next URL.
        if (aSearchEngineName.equals("Findwhat.uk")
                || aSearchEngineName.equals("Findwhat.de")) {
            return !aNewResults;
        } else {
            return IsLastPage(aResultSize, aNextPageURL);
        }
    }

    /*
     * return the name of search engine
     */
    public String GetName() {
        return kName;
    }

    /*
     * return image of this search engine
     */
    public ImageIcon GetImage(String aCountry) {
        ImageIcon image;

        if (aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }

        image = mImageObjects.get(aCountry);

        if (image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }

        return image;
    }

    /*
     * return the encoding used in the search engine
     */
    public String GetEncoding() {
        return "ISO-8859-1";
    }

    /*
     * return image name of choosen search engine
     */
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /*
     * get the submission URL of search engine
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "https://secure.findwhat.com/signup/signup.asp";
    }

    /*
     * return the GroupParent of the search engine
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        return null;
    }

    /*
     * return the descriptioin of the search engine
     */
    public String GetDescriptionURL(String aSearchEngineName) {
        return "findwhat.html";
    }

    /*
     * return image name of choosen description
     */
    public String GetImageURL(String aSearchEngineName) {
        return "findwhat.gif";
    }

    /**
     * Returns the map from the most recent GetQueryURL call, or null after a "Findwhat" query.
     */
    public HashMap GetPostParameters() {
        return mParameters;
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }

        return mNextRegEx;
    }

}
