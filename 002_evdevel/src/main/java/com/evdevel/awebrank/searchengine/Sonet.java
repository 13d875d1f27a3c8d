/*
 * Builds search URLs for the So-net engine and parses its result pages with regular expressions
 * compiled once into static fields on first use. GetQueryURL makes the first-page URL with the
 * query encoded as EUC-JP. ExtractURLsFromPage then collects result links from the web results
 * section, stores the next-page link in mNextPageURL and asks IsLastPage whether to stop. A later
 * GetQueryURL call with a nonzero page number returns that stored link, so pages must be parsed in
 * order. GetQueryURLForPageN instead builds page N directly from the first-page URL with an offset
 * parameter.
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

public class Sonet extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "So-net Engines";
    /**
     * The greedy "<html.*" with DOTALL makes this match the last webResult span in the page, and
     * group 1 runs from there to the first following br clear="all" tag.
     */
    private static final String kOmitSponsoredRegEx = "<html.*<span\\s+class=\"webResult\">"
            + "(.*?)"
            + "<br clear=\"all\">";
    private static Pattern mOmitSponsoredRegEx;
    /**
     * Group 1 is the href of an anchor found after a title div whose closing quote is directly
     * followed by an onMouseOver attribute.
     */
    private static final String kRegEx = "<div\\s+class=\"title\">\\s+.*?<a\\s+href=\""
            + "(.*?)"
            + "\"\\s+onMouseOver=";
    private static Pattern mRegEx;
    /**
     * Also greedy from "<html", so it takes the link after the last <strong> tag that is followed
     * by whitespace and two non-breaking spaces.
     */
    private static final String kNextRegEx = "<html.*<strong>\\s+"
            + "&nbsp;&nbsp;<a\\s+href=\"(.*?)\">";
    private static Pattern mNextRegEx;
    /**
     * Group 1 is the text inside an HTML comment starting with "RN="; ExtractResultsFromPage
     * passes it to GetSearchResults, or returns "0" when no such comment exists.
     */
    private static final String kNoResultsRegEx = "<!--RN="
            + "(.*?)"
            + "-->";
    private static Pattern mNoResultsRegEx;
    /**
     * The next-page href is appended to this base in GetNext, so the stored next link is already
     * absolute when GetQueryURL uses it.
     */
    private static final String kURL = "http://so-net.search.goo.ne.jp/so-net/";

    public Sonet() {
        AddSubSearchEngine("So-net", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine) {
        return "So-net";
    }

    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties searchEngineProperties =
                    mProperties.get(aSearchEngine);
        return searchEngineProperties.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties searchEngineProperties =
                    mProperties.get(aSearchEngine);
        return searchEngineProperties.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties searchEngineProperties =
                    mProperties.get(aSearchEngine);
        return searchEngineProperties.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties searchEngineProperties =
                        mProperties.get(aSearchEngine);
        return searchEngineProperties.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties searchEngineProperties =
                        mProperties.get(aSearchEngine);
        return searchEngineProperties.isSearchInLanguage();
    }

    /**
     * Built once from the keys of mImagePaths and then cached, so sub-engines added after the
     * first call are not listed.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration values = mImagePaths.keys();
            while (values.hasMoreElements()) {
                mSubSearchEngineList.add(values.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query query, int pageNumber, String searchEngineName)
            throws MalformedURLException, UnsupportedEncodingException {
        URL url = this.GetQueryURL(query, 0, searchEngineName);
        if (url == null) {
            return null;
        }
        String newUrl = url.toString();

        // Page 1 keeps the first-page URL unchanged; higher pages add b as the count of skipped
        // results at ten per page, e.g. page 4 gives b=30.
        if (pageNumber > 1) {
            newUrl = new StringBuffer().append(newUrl).append("&b=").append((pageNumber - 1) * 10).toString();
        }
        return new URL(newUrl);
    }

    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int pageNbr, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException {
        // EUC-JP matches GetEncoding and the encoding passed to GetURLs when links are parsed.
        String queryNameEncoded = URLEncoder.encode(aQuery.GetName(),
                                                    "EUC-JP");
        String str = kURL;
        if (pageNbr == 0) {
            str = new StringBuffer().append(str).
                          append(
                          "web.jsp?UI=web&DC=10&PT=SO-NET&JP=1&DE=2&OCR=0&CK=1&NKW=1&QGR=1&IME=1&QGA=1&HIS=0&MT=").
                          append(queryNameEncoded).toString();
            // The fixed parameters around MT are sent unchanged on every first-page request.
            str = new StringBuffer().append(str).append(
                          "&web.x=0&web.y=0&web=%A5%A6%A5%A7%A5%D6").
                          toString();
        } else {
            // Later pages use the stored next link, which GetNext has already prefixed with kURL.
            str = mNextPageURL;
        }
        return new URL(str);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName)throws Exception {
        Pattern nbrRegExPattern = GetNoResultsRegExPattern();
        Matcher lMatcher = nbrRegExPattern.matcher(aPage);
        String resultsCount = null;
        if (lMatcher.find()) {
            resultsCount = lMatcher.group(1);
            return GetSearchResults(resultsCount);
        }
        return "0";
    }

    public boolean ExtractURLsFromPage(String aPage,ArrayList arrayList, String szSEName) throws Exception{
        GetURLsFromPage(aPage, arrayList, szSEName);
        mNextPageURL = GetNext(aPage, szSEName);
        // Because false is passed, the !aNewResults term in IsLastPage makes this return true
        // whatever the list size or next link.
        return IsLastPage(arrayList.size(), mNextPageURL, szSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName)throws Exception {
        return GetNextWithPrefix(kURL, LastPage(aPage, GetNextRegExPattern()));
    }

    /**
     * Gives the same result as GetNext; the engine name and country code do not affect the next
     * link.
     */
    public String GetNextForQuery(String aPage, String aSearchEngineName, String aCountryCode) throws Exception {
        return GetNextWithPrefix(kURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList arrayList, String aSEName) throws Exception {
        Pattern lPattern = GetOmitSponsoredRegExPattern();
        Matcher lMatcher = lPattern.matcher(aPage);
        // skip sponsored links by parsing only the web results section when it is present
        if (lMatcher.find()) {
            aPage = lMatcher.group(1);
            GetURLs(arrayList, aPage, GetRegExPattern(), "EUC-JP");
        }else {
            // Without the web results section, the whole page, sponsored parts included, is
            // scanned with the same pattern.
            GetURLs(arrayList, aPage, GetRegExPattern(), "EUC-JP");
        }
    }

    public boolean IsLastPage(int resultSize, String urlNext, String szSEName, boolean aNewResults)throws Exception {
        // True when the base check on list size and next link says so, or when the caller reports
        // no new results.
        return (IsLastPage(resultSize, urlNext) || (!aNewResults));
    }

    public String GetName() {
        return kName;
    }

    /**
     * A null country shares the single cached jp.gif icon in mImage; other countries load the
     * image path stored under that key in mImagePaths and cache the icon in mImageObjects.
     */
    public ImageIcon GetImage(String aCountry) {
        if(aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/jp.gif");
            }
            return mImage;
        }else{
            String imageName = mImagePaths.get(aCountry);
            ImageIcon awebrankICON = mImageObjects.get(aCountry);
            if(awebrankICON == null){
                awebrankICON = GetImageIcon(imageName);
                mImageObjects.put(aCountry, awebrankICON);
            }
            return awebrankICON;
        }
    }

    public String GetEncoding() {
        return "EUC-JP";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    private Pattern GetOmitSponsoredRegExPattern() {
        if (mOmitSponsoredRegEx == null) {
            mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mOmitSponsoredRegEx;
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
            mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }

}
