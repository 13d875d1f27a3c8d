/*
 * Adapts two Baidu sub-engines, the Chinese site registered as Baidu and the Japanese site
 * registered as Baidu.jp, to the shared SearchEngine framework; several methods branch on that
 * name. The name Baidu uses gb2312 for query encoding, link parsing and page encoding, while other
 * names use UTF-8 and the Japanese patterns. A search runs in a cycle: GetQueryURL builds the
 * first page, ExtractURLsFromPage collects links and stores the next-page link in mNextPageURL,
 * and a later GetQueryURL with a non-zero page returns it. ExtractResultsFromPage reads the
 * reported hit count; each pattern is compiled lazily into a static field shared by all instances.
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

public class Baidu extends SearchEngine implements ISearchEngine, ISearchEngine3, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults, ISearchEngineEncoding {
    /*
     * default results per page
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Baidu Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/baidu.gif";
    /**
     * Base of Baidu.jp query URLs and the prefix joined to its next-page links.
     */
    public static final String kSEURLJP = "http://www.baidu.jp/";

    private static Pattern mRegEx;
    private static Pattern mNextRegEx;
    private static Pattern mExtractNrResults;
    private static Pattern mGetUrlFromPageResult;

    /**
     * Group 1 is the text of the first span inside an h1, read as the Baidu.jp hit count.
     */
    private static final String kNrResultsRegExJP = "<h1><span>(.*?)</span>";
    /**
     * Group 1 is the href of the first link after a numbered header cell such as 3.</th>.
     */
    private static final String kRegExJP = "\\d+[.]</th>.*?href=\"(.*?)\"\\s+";
    /**
     * The greedy prefix picks the last link carrying class nx; group 1 is the text after href= up
     * to that class attribute.
     */
    private static final String kNextRegExJP = "<html.*<a\\s+href=(.*?)\\s*class=\"nx\"";
    private static Pattern mRegExJP;
    private static Pattern mNextRegExJP;
    private static Pattern mExtractNrResultsJP;

    /*
     * Description: by default adds all defined search engines
     */
    public Baidu() {
        super();
        // Both names registered here are the keys the other methods compare against; Baidu.jp has
        // its own icon path.
        AddSubSearchEngine("Baidu", kImagePath, "zh-CN", "cn", false, false, "gen");
        AddSubSearchEngine("Baidu.jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "gen");
    }

    /*
     * Description: Returns the display name of the given search engine
     */
    public String GetDisplayName(String aSearchEngine) {
        String displayName = null;
        // kName is Baidu Engines, so the else branch keeps the text before the first space, Baidu.
        if (kName.startsWith(" ")) {
            displayName = kName.substring(1);
        } else {
            displayName = kName.substring(0, kName.indexOf(" "));
        }
        // A dotted name such as Baidu.jp goes to the inherited two-argument GetDisplayName with
        // its first country code, jp; a name such as Baidu is returned as is.
        if (aSearchEngine.indexOf(".") != -1) {
            displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
        } else {
            displayName = aSearchEngine;
        }
        return displayName;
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
        // Built once from the keys of mImagePaths, in enumeration order, and cached; later
        // registrations never appear.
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

        // Builds a fresh page-0 URL, never mNextPageURL, passing true as aDefaultPageOption to
        // GetSEResultsPerPage.
        URL url = GetQueryURL(aQuery, 0, aCountry, true);
        if (url == null) {
            return null;
        }
        // Page numbers of 1 or less, including 0 and negatives, return the first-page URL
        // unchanged.
        if (aPageNumber <= 1) {
            return url;
        }
        // pn is a result offset from the fixed page size of 10: page 3 appends pn=(3-1)*10=20.
        String str = url.toString();
        // Baidu counts from 0 instead from 1
        str += "&pn=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
        return new URL(str);
    }


    public int GetPageAproximationForPosition(int aPosition) {
        //0 being start of the list

        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }


    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        // Ordinary queries pass false as aDefaultPageOption.
        return GetQueryURL(aQuery, aPageNumber, aCountry, false);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, boolean aDefaultPageOption)
            throws MalformedURLException, UnsupportedEncodingException {

        String query;
        // aCountry holds the sub-engine name; only Baidu encodes the query as gb2312, any other
        // name as UTF-8.
        if (aCountry.equals("Baidu")) {
            query = URLEncoder.encode(aQuery.GetName(), "gb2312");
        } else {
            query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        }
        String url;
        // Baidu.jp goes to kSEURLJP; every other name, Baidu included, goes to the Chinese site.
        if (aCountry.equals("Baidu.jp")) {
            url = kSEURLJP; //Japanese version
        } else {
            url = "http://www.baidu.com/";
        }
        if (aPageNumber == 0) {
            url += "s?wd=" + query + "&cl=3";
            if (aCountry.equals("Baidu.jp")) {
                // The Japanese site gets extra tn and ie parameters, the latter declaring UTF-8
                // input.
                url += "&tn=baidujp&ie=utf-8";
            }
            // rn comes from GetSEResultsPerPage, so a choice of 50 yields &rn=50 after wd and cl.
            int resultsperpage = GetSEResultsPerPage(this, aCountry, 0, aDefaultPageOption);
            url += "&rn=" + resultsperpage;
        } else {
            // Non-zero pages return the link stored by the last ExtractURLsFromPage call, so that
            // call must come first.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception {
        // Links are collected before the next-page link is stored, and the last-page test then
        // uses both.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        // The false flag has no effect because the overload below ignores it.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // Baidu.jp uses its own next-link pattern and prefix; all other names use the Chinese
        // pattern and site.
        if (aSearchEngineName.equals("Baidu.jp")) {
            return GetNextWithPrefix(kSEURLJP, LastPage(aPage, GetNextRegExJPPattern()));
        }
        return GetNextWithPrefix("http://www.baidu.com/", LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        if (aSEName.equals("Baidu")) {
            // For Baidu, links are sought only in the text after the last ScriptDiv marker when
            // one exists, falling back to the whole page; both paths decode as gb2312.
            Matcher matcher = GetUrlFromPageResultPattern().matcher(aPage);
            if (matcher.find()) {
                GetURLs(aResult, matcher.group(1), GetRegExPattern(), "gb2312");
            } else {
                GetURLs(aResult, aPage, GetRegExPattern(), "gb2312");
            }

        } else {
            // Any other name applies the Japanese link pattern to the whole page with UTF-8.
            GetURLs(aResult, aPage, GetRegExJPPattern(), "UTF-8");
        }
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception {
        // Only the result count and next-page link decide; aSEName and aNewResults are ignored.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    //this is the engine-name : "Baidu Engines"
    public String GetName() {
        return kName;
    }

    //this methods needs to return the icon for the specified search engine
    //if aCountry is null then a generic icon should be returned (the icon for the search engines)
    public ImageIcon GetImage(String aCountry) {
        // With no name one generic icon is loaded from kImagePath and cached in mImage.
        if (aCountry == null) {
            if (mImage == null) {
                //return the generic icon
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }

        // Each sub-engine's icon comes from its own registered path and is cached per name in
        // mImageObjects.
        String path = mImagePaths.get(aCountry);

        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null) {
            image = GetImageIcon(path);
            mImageObjects.put(aCountry, image);
        }
        return image;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    //needed just to offer a type cast method
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            // Group 1 is the href of the link in each <td class=f> cell, allowing optional bold
            // font labels and onclick attributes before href.
            mRegEx = Pattern.compile("<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*<a(?:\\s+onclick=\"(?:[^\"]*?)\")*\\s+href=\"(.*?)\"\\s+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            // The greedy prefix picks the last link whose text is a size-3 font element closing a
            // div before <br>; group 1 is the raw href value.
            mNextRegEx = Pattern.compile("<html.*<a\\s+href=(.*?)><font\\s+size=3>.*?</font></a></div><br>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private static Pattern GetExtractNrResults() {
        if (mExtractNrResults == null) {
            // Group 1 is the text in a right-aligned nowrap cell up to the first digit run
            // followed by a period.
            mExtractNrResults = Pattern.compile("</td>\\s*<td\\s+align=\"right\"\\s+nowrap>(.*?)\\d+[.]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mExtractNrResults;
    }

    private Pattern GetUrlFromPageResultPattern() {
        if (mGetUrlFromPageResult == null) {
            // The greedy prefix settles on the last ScriptDiv marker; group 1 runs from there to
            // the next </html>.
            mGetUrlFromPageResult = Pattern.compile("<html.*<DIV\\s+id=ScriptDiv>(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mGetUrlFromPageResult;
    }

    private Pattern GetRegExJPPattern() {
        if (mRegExJP == null) {
            mRegExJP = Pattern.compile(kRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegExJP;
    }

    private Pattern GetNextRegExJPPattern() {
        if (mNextRegExJP == null) {
            mNextRegExJP = Pattern.compile(kNextRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExJP;
    }

    private static Pattern GetExtractNrResultsJP() {
        if (mExtractNrResultsJP == null) {
            mExtractNrResultsJP = Pattern.compile(kNrResultsRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mExtractNrResultsJP;
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = null;
        // Baidu uses the Chinese count pattern; every other name uses the Japanese one.
        if (aSEName.equals("Baidu")) {
            pattern = GetExtractNrResults();
        } else {
            pattern = GetExtractNrResultsJP();
        }

        Matcher matcher = pattern.matcher(aPage);

        String noResults = null;
        boolean found = false;
        // Only the first match counts; group 1 is normalised by the inherited GetSearchResults,
        // and a page without a match yields the string 0.
        if (matcher.find()) {
            noResults = matcher.group(1);
            found = true;
            noResults = GetSearchResults(noResults);
        }
        if (found) {
            return noResults;
        }

        return "0";
    }

    /**
     * Results-per-page choices for both sub-engines; GetPageOptions returns this same array for
     * any name.
     */
    private static int[] kPageOptions = {10, 20, 50, 100};

    public int[] GetPageOptions(String searchEngine) {
        return kPageOptions;
    }

    public String GetEncoding(String aCountry) {
        // "Baidu" pages are gb2312, like its queries and result parsing; every other name gets UTF-8.
        if (aCountry.equals("Baidu")) {
            return "gb2312";
        }
        return "UTF-8";
    }


}
