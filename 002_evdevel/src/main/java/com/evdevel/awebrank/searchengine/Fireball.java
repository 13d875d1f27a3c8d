/*
 * Builds query URLs, handles paging and parses results for one sub engine, using UTF-8 for the
 * query text, the enc parameter, result parsing and GetEncoding alike. There are two paging paths.
 * GetQueryURL for any page above 0 returns the next-page link that ExtractURLsFromPage stored in
 * mNextPageURL from the previous page, so pages must be fetched and parsed in order.
 * GetQueryURLForPageN instead appends a "&pag=" offset to the first-page URL and needs no earlier
 * page. Result links and next-page links are found with two regular expressions, each compiled
 * once and shared by all instances.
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

public class Fireball extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter {

    /**
     * Only feeds the position-to-page estimate; the first-page URL sends no page size.
     */
    private final static int kDefaultResultsPerPage = 10;

    private final static String kName = " Fireball";

    private final static String kImagePath = "com/evdevel/awebrank/searchengine/fireball.gif";

    /**
     * Result-link pattern; GetRegExPattern compiles it on first use, and because it is static all
     * instances share it.
     */
    private static Pattern mRegEx;

    /**
     * Next-page pattern; GetNextRegExPattern compiles it on first use.
     */
    private static Pattern mNextRegEx;

    public Fireball() {
        super();

        AddSubSearchEngine("Fireball",
                "com/evdevel/awebrank/searchengine/fireball.gif", "de", "de",
                false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine) {
        return "Fireball";
    }

    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties
                .get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // The list is filled once from the keys of mImagePaths, so later registrations are not
        // picked up by the cached list.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add((String) en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        // The base is always built as page 0, which never reads mNextPageURL, so this path works
        // without a previously parsed page.
        URL base = GetQueryURL(aQuery, 0, aCountry);
        if (base == null) {
            return null;
        } else if (aPageNumber <= 1) {
            return base;
        } else {
            String urlBase = base.toString();
            // The offset is 0-based: page 2 appends "&pag=1" and page 5 appends "&pag=4", while
            // pages 0 and 1 return the base unchanged above.
            urlBase += "&pag=" + (aPageNumber - 1);

            return new URL(urlBase);
        }
    }

    public int GetPageAproximationForPosition(int aPosition) {
        // Estimates the page with 10 results per page through the base-class helper.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        String keyword = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String strURL = "http://suche.fireball.de";
        // Only page 0 is built from the query text, and the enc parameter states the same UTF-8
        // used to encode the keyword.
        if (aPageNumber == 0) {
            strURL += "/cgi-bin/pursuit?query=" + keyword
                    + "&x=0&y=0&cat=fb_loc&enc=" + "UTF-8";
        } else {
            // later pages follow the link found on the previous page
            strURL = mNextPageURL;
        }
        // For any page above 0 the result depends on mNextPageURL, so ExtractURLsFromPage must
        // already have run on the preceding page of the same search.
        return new URL(strURL);
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
            String aSearchEngineName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSearchEngineName);

        // mNextPageURL is overwritten on every parsed page, and GetQueryURL reads exactly this
        // value for the next page.
        mNextPageURL = GetNext(aPage, aSearchEngineName);
        // aNewResults is passed as false, and IsLastPage below ignores it anyway.
        return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName)
            throws Exception {
        // The page and the next-page pattern go to LastPage, and its result is passed to
        // GetNextWithPrefix with the same host that GetQueryURL starts from.
        return GetNextWithPrefix("http://suche.fireball.de", LastPage(aPage,
                GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult,
            String aSearchEngineName) throws Exception {
        // UTF-8 here must stay in step with the query encoding and with GetEncoding.
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL,
            String aSearchEngineName, boolean aNewResults) throws Exception {
        // Only the result count and the next URL decide; the engine name and aNewResults are
        // ignored.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String aCountry) {
        ImageIcon image;
        // A null country uses the single cached mImage, and any other key gets its own entry in
        // mImageObjects, all loaded from the same path.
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
        return "UTF-8";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://insite.lycos.com/";
    }

    public String GetGroupParent(String aSubSearchEngineName) {
        return "Lycos";
    }

    public String GetDescriptionURL(String aSearchEngineName) {
        return "fireball.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "fireball.gif";
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(
                    "<div\\s+class=\"serpgreycont\"(?:[^>]*?)>\\s*<a\\s+class=\"head\"\\s+href=\"(?:http://\\S+[.](?:yahoo|searchtrack|inktomi)[.]\\S+?(?:/[*]-|u=|%26RURL%3D|[?]u=))*(.*?)\"",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            // Matches a link whose text is "Vorw&auml;rts" as written with the HTML entity,
            // optionally with class "nav"; the greedy "<html.*" under DOTALL backtracks, so the
            // href of the last such link in the page is captured.
            mNextRegEx = Pattern.compile(
                    "<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>Vorw&auml;rts</a>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

}
