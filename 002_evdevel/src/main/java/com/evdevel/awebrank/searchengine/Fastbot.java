/*
 * Builds query URLs, handles paging and parses results for the single sub engine registered in the
 * constructor. The query text is encoded as ISO-8859-1 and sent as a GET request with a 1-based
 * page parameter, and result links are pulled from each fetched page with one shared regular
 * expression. No next-page link is read from the pages, so paging depends only on page numbers
 * passed to GetQueryURL and GetQueryURLForPageN. The image, the sub-engine list and the compiled
 * pattern are each built on first use and then cached.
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

public class Fastbot extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEnginePageN, ISearchEngineParser {

    /**
     * Used only to turn a result position into an approximate page number; the query URL itself
     * sends no page size.
     */
    private final static int kDefaultResultsPerPage = 10;

    private final static String kName = " Fastbot";

    private final static String kImagePath = "com/evdevel/awebrank/searchengine/fastbot.gif";

    private final static String kRegEx = "<b><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:fastbot)[.]\\S+?(?:[+]http://))+(.*?)\"\\s+target=\"_blank\">";

    /**
     * Static, so it is shared by all instances; GetRegExPattern compiles it on first use.
     */
    private static Pattern mRegEx;

    private final static String kSEURL = "http://www.fastbot.de/";

    public Fastbot() {
        super();

        AddSubSearchEngine("Fastbot",
                "com/evdevel/awebrank/searchengine/fastbot.gif", "de", "de",
                false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine) {
        return "Fastbot";
    }

    public String GetCategory(String aSearchEngine) {
        return mProperties.get(aSearchEngine)
                .getCategory();
    }

    public String[] GetLanguage(String aSearchEngine) {
        return mProperties.get(aSearchEngine)
                .getLanguage();
    }

    public String[] GetCountry(String aSearchEngine) {
        return mProperties.get(aSearchEngine)
                .getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine) {
        return mProperties.get(aSearchEngine)
                .isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        return mProperties.get(aSearchEngine)
                .isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // The list is built once from the keys of mImagePaths and then reused, so sub engines
        // added after the first call do not appear in it.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add((String) en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    /**
     * Page numbers are 1-based here: page 0 or 1 returns the base URL unchanged, page 3 gives
     * "&page=3".
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        // Built with page 0, so the base carries "&page=1"; later pages are built by GetQueryURL
        // with their 0-based page, which carries "&page=N".
        URL base = GetQueryURL(aQuery, 0, aCountry);
        if (base == null) {
            return null;
        } else if (aPageNumber <= 1) {
            return base;
        } else {
            return GetQueryURL(aQuery, aPageNumber - 1, aCountry);
        }
    }

    public int GetPageAproximationForPosition(int aPosition) {
        // Delegates to the base-class helper with 10 results per page.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        URL searchURL;
        String strURL;

        // ISO-8859-1 matches GetEncoding and the charset used when the result page is parsed.
        String keyword = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        // The engine's page parameter is 1-based while aPageNumber is 0-based: 0 gives "&page=1"
        // and 2 gives "&page=3".
        strURL = kSEURL + "index.php?query=" + keyword + "&page="
                + (aPageNumber + 1);
        searchURL = new URL(strURL);

        return searchURL;
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
            String aSearchEngineName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSearchEngineName);

        // GetNext returns null here, so mNextPageURL is set to null after every parsed page.
        mNextPageURL = GetNext(aPage, aSearchEngineName);
        // Passing true makes IsLastPage return false for every page, whatever the result count.
        return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName)
            throws Exception {
        // No next-page link is parsed, so page URLs come only from GetQueryURL.
        return null;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult,
            String aSearchEngineName) throws Exception {
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL,
            String aSearchEngineName, boolean aNewResults) throws Exception {
        // Only the aNewResults flag decides the result; the size, the next URL and the engine name
        // are ignored.
        return !aNewResults;
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String aCountry) {
        ImageIcon image;

        // A null country uses the single cached mImage, and any other key gets its own cached
        // entry in mImageObjects, though every entry loads the same image path.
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

    public String GetEncoding() {
        return "ISO-8859-1";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String GetGroupParent(String aSubSearchEngineName) {
        // Only the exact name "Google" yields null; every other name, "Fastbot" included, yields
        // an empty string.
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
        if (mRegEx == null) {
            // CASE_INSENSITIVE lets the tags match in any letter case, and DOTALL lets ".*?" cross
            // line breaks inside the anchor.
            mRegEx = Pattern.compile(kRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mRegEx;
    }

}
