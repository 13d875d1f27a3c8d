/*
 * Builds search URLs for two Skynet variants, French "Skynet" and Dutch "Skynet.nl", and scrapes
 * result links, the next-page link and the total result count from their pages. The first page
 * goes to a language-specific path with a google query string. ExtractURLsFromPage takes links
 * from the results block when it is found and stores the next link in mNextPageURL, which
 * GetQueryURL returns for any nonzero page number. ExtractResultsFromPage chooses the French or
 * Dutch count pattern by sub-engine name.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Skynet extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
        ISearchEnginePageN, ISearchEngineParser {

    private final static int kDefaultResultsPerPage = 10;

    private final static String kName = " Skynet";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/be.gif";

    /**
     * Group 1 is the text from the liensResultats div up to the precedentSuivante paragraph, so
     * links outside that block are skipped.
     */
    private final static String kOmitSponsoredRegEx =
            "<html.*<div\\s+class=\"liensResultats\">(.*?)<p\\s+class=\"precedentSuivante\">";
    private static Pattern mOmitSponsoredRegEx = null;
    private final static String kRegEx = "<a\\s+class=\"firstLink\"\\s+href=\"(.*?)\">";
    private static Pattern mRegEx = null;
    /**
     * Accepts either Suivante or Volgende as the bold label, covering both variants; the greedy .*
     * makes group 1 the last quoted href that still has such a label after it.
     */
    private final static String kNextRegEx = "<html.*href=\"(.*?)\"\\s*>.*?<b>(?:Suivante|Volgende)";
    private static Pattern mNextRegEx = null;
    /**
     * Group 1 is the total after the range, e.g. "1 - 10 sur un total d'environ 1 230 </p>" gives
     * "1 230"; the dot after d matches any single character.
     */
    private final static String
            kNoResultsRegEx = "\\d+\\s+\\-\\s+\\d+\\s+sur\\s+un\\s+total\\s+d.environ\\s+(.*?)\\s+</p>";
    private static Pattern mNoResultsRegEx = null;
    /**
     * Dutch form of the count: "1 - 10 van circa 5.000 </p>" gives group 1 "5.000".
     */
    private final static String
            kNoResultsRegExNL = "\\d+\\s+\\-\\s+\\d+\\s+van\\s+circa\\s+(.*?)\\s+</p>";
    private static Pattern mNoResultsRegExNL = null;

    private final static String kSEName = "Skynet";
    private final static String kSENameNL = "Skynet.nl";
    private final static String kSEURL = "http://www.skynet.be";

    public Skynet() {
        super();
        // Both sub-engines share country be and differ in language fr and nl; their names are the
        // keys that GetQueryURL and ExtractResultsFromPage compare against.
        AddSubSearchEngine(kSEName, kImagePath, "fr", "be", false, false, "gen");
        AddSubSearchEngine(kSENameNL, "com/evdevel/awebrank/searchengine/nl.gif", "nl", "be", false, false, "gen");
    }


    public String GetDisplayName(String aSearchEngine) {
        // Composes the label from the sub-engine's first country and first language, so a name
        // without a properties entry fails here.
        return GetDisplayNameLang(GetDisplayName(kSEName, GetCountry(aSearchEngine)[0]), GetLanguage(aSearchEngine)[0]);
    }

    public String GetCategory(String aSearchEngine) {
        // A name with no entry in mProperties yields null here and a NullPointerException on the
        // next line; the other getters follow the same rule.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);

        return prop.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);

        return prop.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);

        return prop.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);

        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);

        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mImagePaths and reused, so later registrations are not
        // reflected.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();

            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }

        return mSubSearchEngineList;
    }


    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        URL baseURL = GetQueryURL(aQuery, 0, aCountry);
        if (baseURL == null) {
            return null;
        }
        if (aPageNumber <= 1) {
            return baseURL;
        }

        String sURL = baseURL.toString();

        // Example: page 2 gives "&start=20" and page 3 "&start=30"; pages 0 and 1 return the
        // first-page URL unchanged.
        sURL += "&start=" + ((aPageNumber) * kDefaultResultsPerPage);

        return new URL(sURL);
    }


    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }


    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

        String sURL = kSEURL;

        if (aPageNumber == 0) {
            // first page

            //if this is the french variant
            if (aCountry.equals(kSEName)) {
                sURL += "/services/recherche";
            }
            //if this is the dutch variant
            else {
                sURL += "/diensten/zoeken";
            }

            // With the query "red car" the URL ends in "keywords=red+car", since URLEncoder turns
            // spaces into plus signs.
            sURL += "/google?go_search=1&as_cr=google&keywords=" + query;
        }
        else {
            // Any nonzero page number reuses the link stored by the last ExtractURLsFromPage call,
            // so that call must come first.
            sURL = mNextPageURL;
        }

        // Applies to both first-page and scraped next-page URLs; each whitespace run becomes one
        // %20, e.g. "a  b" becomes "a%20b".
        sURL = sURL.replaceAll("\\s+", "%20");
        return new URL(sURL);
    }


    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        // Stays "0" when the chosen count pattern finds no match.
        String searchResults = "0";
        Matcher match = null;

        // Only "Skynet" uses the French pattern; any other name uses the Dutch one.
        if (aSEName.equals(kSEName)) {
            match = GetNoResultsRegExPattern().matcher(aPage);
        }
        else {
            match = GetNoResultsRegExNLPattern().matcher(aPage);
        }

        if (match.find()) {
            searchResults = GetSearchResults(match.group(1));
        }

        return searchResults;
    }

    public boolean ExtractURLsFromPage(String aPage, java.util.ArrayList aResult, String aSEName) throws Exception {
        // Extract all URLs from current page and attach them to aResult
        GetURLsFromPage(aPage, aResult, aSEName);

        mNextPageURL = GetNext(aPage, aSEName);

        // Passing true makes the !aNewResults term false, leaving the decision to the base
        // IsLastPage check.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // The scraped link is stored with no kSEURL prefix, so GetQueryURL can build a URL from it
        // only if it is already absolute.
        return LastPage(aPage, GetNextRegExPattern());
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        Matcher match = GetOmitSponsoredRegExPattern().matcher(aPage);

        // When the results block is not found, the whole page is scanned, which may also pick up
        // links outside it.
        if (match.find()) {
            GetURLs(aResult, match.group(1), GetRegExPattern(), "UTF-8");
        }
        else {
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        }
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception {
        return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);

    }

    public String GetName() {
        return kName;
    }


    /**
     * A null country caches one icon in mImage; other countries each get a cached icon in
     * mImageObjects from kImagePath.
     */
    public ImageIcon GetImage(String aCountry) {
        if (aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        else {
            ImageIcon image = mImageObjects.get(aCountry);
            if (image == null) {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(aCountry, image);
            }

            return image;
        }
    }

    public String GetEncoding() {
        return "UTF-8";
    }


    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * Gives Google's add-URL page for every sub-engine name.
     */
    public String GetSubmissionURL(String aSearchEngine) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String GetGroupParent(String aSearchEngine) {
        // Returns null only for the name "Google" and an empty string for any other, including
        // both Skynet sub-engines.
        if (aSearchEngine.equals("Google")) {
            return null;
        }
        return "";
    }

    public String GetDescriptionURL(String aSearchEngine) {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngine) {
        return "google.gif";
    }

    private Pattern GetOmitSponsoredRegExPattern() {
        // Compiled once on first use and shared by all instances through the static field, as are
        // the other patterns below.
        if (mOmitSponsoredRegEx == null) {
            mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL
                    | Pattern.CASE_INSENSITIVE);
        }

        return mOmitSponsoredRegEx;
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
                    | Pattern.CASE_INSENSITIVE);
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL
                    | Pattern.CASE_INSENSITIVE);
        }

        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL
                    | Pattern.CASE_INSENSITIVE);
        }

        return mNoResultsRegEx;
    }

    private Pattern GetNoResultsRegExNLPattern() {
        if (mNoResultsRegExNL == null) {
            mNoResultsRegExNL = Pattern.compile(kNoResultsRegExNL, Pattern.DOTALL
                    | Pattern.CASE_INSENSITIVE);
        }

        return mNoResultsRegExNL;
    }
}
