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

/**
 * This class describes a actual implementation of a ISearcEngine.
 */
public class Paran extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
               ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {

    //defaults
    private static final int kDefaultResultsPerPage = 10;

    /**
     * The leading space is part of the name returned by GetName, and it differs from kSEName used
     * for the sub engine.
     */
    private static final String kName = " Paran";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/paran.gif";

    // regexp to search for all href URLs in the page
    private static final String kRegEx =
        "<li>\\s*" +
        "<strong\\s*class=\"t\"><a\\s+href=\"([^\"]*?)\\s*\"[^>]*?>" +
        "\\s*(.*?)\\s*</a>" +
        "(?:.*?</strong>\\s*(.*?)\\s*<span\\s+class=\"if\">)?";

    private static       Pattern mRegEx;

    // regexp to extract the number of results from the page
    private static final String kNoResultsRegEx =
        "<span\\s+class=\"aa\">\\(\\D+\\d+~\\d+,\\s*..\\s*(.*?).\\)";
    private static      Pattern mNoResultsRegEx;

    private static final String kSEName = "Paran";
    private static final String kSEURL = "http://search.paran.com";

    /**
     * Ctor.
     */
    public Paran() {

        AddSubSearchEngine(kSEName, kImagePath, "ko", "kr", false, false, "gen");
    }

    /**
     * The display name of the GUI engines.
     * @param subEngineName - the sub engine name.
     * @return String - the display name of the sub engines.
     */
    public String GetDisplayName(String subEngineName) {
        return kSEName;
    }

    /**
     * Return the category of the sub search engine.
     * It can be a "gen" or a "local".
     * @param subSearchEngineName the sub search engine name.
     * @return String - the category of the sub search engine or null.
     */
    public String GetCategory(String subSearchEngineName) {
        // An unregistered name makes the lookup return null, and the next line throws
        // NullPointerException.
        SearchEngineProperties properties =
                mProperties.get(subSearchEngineName);

        return properties.getCategory();
    }

    /**
     * Return an array of language codes for an particular sub search engines.
     * @param subSearchEngineName the sub search engine name.
     * @return String [] - a array of language codes.
     */
    public String[] GetLanguage(String subSearchEngineName) {
        SearchEngineProperties properties =
                mProperties.get(subSearchEngineName);

        return properties.getLanguage();
    }

    /**
     * Return an array of country codes for an particular sub search engines.
     * @param subSearchEngineName the sub search engine name.
     * @return String [] - a array of country codes.
     */
    public String[] GetCountry(String subSearchEngineName) {
        SearchEngineProperties properties =
                mProperties.get(subSearchEngineName);

        return properties.getCountry();
    }

    public boolean GetSearchInCountry(String subSearchEngineName) {
        SearchEngineProperties properties =
                mProperties.get(subSearchEngineName);

        return properties.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String subSearchEngineName) {
        SearchEngineProperties properties =
                mProperties.get(subSearchEngineName);

        return properties.isSearchInLanguage();
    }

    /**
     * Return a list of sub search engines for a particular search engine.
     * @return an ArrayList containing the list of sub search engines
     */
    public ArrayList GetSubSearchEngineList() {

        // The list is built once and cached. With a single registration it holds just "Paran".
        if (null == mSubSearchEngineList) {

            mSubSearchEngineList = new ArrayList();

            Enumeration names = mProperties.keys();
            while (names.hasMoreElements()) {

                mSubSearchEngineList.add(names.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    /**
     * Gets the <code>URL</code> which is used by a <code>Job</code>
     * to deploy the actual query to a search engine.
     * @param query - the <code>Query</code> to be performed.
     * @param pageNo - the number of page in the result set
     * @param subSearchEngineName
     *        the sub search engine name
     * @return a <code>URL</code> object to be deployed.
     */
    public URL GetQueryURLForPageN(Query query, int pageNo, String subSearchEngineName)
        throws MalformedURLException, UnsupportedEncodingException {

        // The page-1 URL already ends in "&pg=1", so later pages only swap that number.
        URL url = GetQueryURL(query, 0, subSearchEngineName);
        if(url == null){
            return null;
        } else if(pageNo <= 1) {
            //1st page
            return url;
        } else {
            //all other pages
            String urlString = url.toString();
            //pg param is the page number
            urlString = urlString.replaceAll("&pg=\\d+", "&pg=" + pageNo);
            return new URL(urlString);
        }
    }

    /**
     * Method used to give a current aproximation on the SE page from a given result UI position.
     * Used for statistics/debugging purpose.
     * @param pos - the position of the result (1..)
     * @return int - the page number for the position
     */
    public int GetPageAproximationForPosition(int pos) {

        return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
    }

    /**
     * Gets the <code>URL</code> which is used by a <code>Job</code>
     * to deploy the actual query to a search engine.
     * @param query - the <code>Query</code> to be performed.
     * @param pageNo - the number of page in the result set
     * @param subSearchEngineName - the sub search engine name
     * @return URL - a <code>URL</code> object to be deployed.
     */
    public URL GetQueryURL(Query query, int pageNo, String subSearchEngineName)
        throws MalformedURLException, UnsupportedEncodingException {

        // The query is encoded in EUC-KR to match the site's page encoding (see GetEncoding), not
        // UTF-8.
        String name = URLEncoder.encode(query.GetName(), "EUC-KR");

        String stringURL =
            kSEURL +
            "/pdoc/index.php?sort=&svc=&filter=&acyn=0&re_wQuery=0&where=&" +
            "p_eye=&rurl=&nowtab=search&auto_check=N&searchurl=&"
            + "Query=" + name +
            "&pg=" + (pageNo + 1);

        return new URL(stringURL);
    }

    /**
     * Gets the number of results for the query.
     * The results count is retrived from the result page.
     * @param resultPage - the content of the results web page.
     * @param subSearchEngineName - the sub search engine name
     * @return String - the number of results.
     */
    public String ExtractResultsFromPage(String resultPage, String subSearchEngineName)
    throws Exception {

        Pattern pattern = null;

        // One pattern serves every sub engine name, because only one sub engine is registered.
        pattern = GetNoResultsRegExPattern();

        Matcher matcher = pattern.matcher(resultPage);

        Object mAux = null;
        if(matcher.find()) {
            String sNoResults = matcher.group(1);
            return GetSearchResults(sNoResults);
        } else {
            return "0";
        }
    }

    /**
     * Extracts the URLs from the current result page and the link to the next page.
     * @param resultPage - the content of the current result page.
     * @param list - the list to be filled.
     * @param subSearchEngineName - the sub search engine name
     * @return boolean - true if the analyze of materials is finished
     */
    public boolean ExtractURLsFromPage(String resultPage, ArrayList list, String subSearchEngineName)
        throws Exception {

        GetURLsFromPage(resultPage, list, subSearchEngineName);

        // GetNext always returns null, so no next link is ever stored. Paging goes through
        // GetQueryURLForPageN instead.
        mNextPageURL = GetNext(resultPage, subSearchEngineName);
        return IsLastPage(list.size(), mNextPageURL, subSearchEngineName, true);
    }

    /**
     * @return String - Extract next page URL from the page.
     * @param resultPage - the result page for the query.
     * @param subSearchEngineName - the sub search engine name
     */
    public String GetNext(String resultPage, String subSearchEngineName)
        throws Exception {
        return null;
    }

    public void GetURLsTitleDescriptionFromPage(String resultPage, ArrayList list, String subSearchEngineName, boolean parseDescription)
        throws Exception {
        // The name passes through GetSearchEngineName before parsing, while the three-argument
        // overload passes the name unchanged.
        GetURLsFromPage(resultPage, list, GetSearchEngineName(subSearchEngineName), parseDescription);
    }

    public void GetURLsFromPage(String resultPage, ArrayList list, String subSearchEngineName)
        throws Exception {

        GetURLsFromPage(resultPage, list, subSearchEngineName, false);
    }

    /**
     * Extract the URLs from the result page.
     * Calling version.
     */

    public void GetURLsFromPage(
        String resultPage, ArrayList list, String subSearchEngineName, boolean parseDescription)
        throws Exception {

        // The page is parsed as EUC-KR. The descriptions in group 3 are kept only when
        // parseDescription is true.
        GetURLs(list, resultPage, GetRegExPattern(), "EUC-KR", parseDescription);
    }

    public boolean IsLastPage(int resultsCount, String nextPageURL, String subSearchEngineName, boolean nextPageNeeded) throws Exception {
      // Result count and next link are ignored. Paging stops only when the caller passes
      // nextPageNeeded as false.
      return !nextPageNeeded;
    }

    /**
     * Gets the name of the search engine.
     * @return String containing the name of the search engine.
     */
    public String GetName() {
        return kName;
    }

    /**
     * Gets the image associated to the search engine.
     * @return ImageIcon image.
     */
    public ImageIcon GetImage(String subEngine) {
        // A null sub engine uses one shared icon. Named sub engines each get their own cached
        // icon, all loaded from the same image path.
        if(subEngine == null) {
            if ( null == mImage ){
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        } else {
            ImageIcon image = mImageObjects.get(subEngine);
            if ( null == image ){
                image = GetImageIcon(kImagePath);
                mImageObjects.put(subEngine, image);
            }
            return image;
        }
    }

    /**
     *
     * @return encoding name for the result page.
     */
    public String GetEncoding() {
        return "EUC-KR";
    }

    /**
     * Gets the detailed image's path associated to the search engine.
     * * @param subEngineName - the sub search engine name
     * @return detailed image's path
     */
    public String GetImageName(String subEngineName) {

        SearchEngineProperties properties =mProperties.get(subEngineName);

        return properties.getImagePath();
    }

    /**
     * @return Pattern - the regular expression to use when
     * search for URL links in the result page.
     */
    private Pattern GetRegExPattern() {

        if(null == mRegEx) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    /**
     * @return Pattern - the regular expression to use when
     * search for the "no results" statement in the result page.
     */
    private Pattern GetNoResultsRegExPattern() {

        if(null == mNoResultsRegEx) {
            mNoResultsRegEx =
                Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
