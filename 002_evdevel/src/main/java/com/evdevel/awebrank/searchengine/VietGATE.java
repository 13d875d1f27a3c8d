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

//
// Engine based search engines
//
public class VietGATE
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

    // results per page
    private final static int kDefaultResultsPerPage = 20;

    // engine name
    private final static String kName = " VietGATE";

    // engine image path
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/vn.gif";

    /**
     * Group 1 is the result URL that follows a numbered item such as "1.".
     */
    private final static String kRegEx = "dt><strong>\\d+\\.</strong>\\s+<a\\s+href=\"(.*?)\">";
    private static Pattern mRegEx = null;

    /**
     * Group 1 is the text before "Matches found", used as the total count.
     */
    private final static String kNoResultsRegEx = "<h1\\s+align=center>([^<]*?)\\s+Matches\\s+found";
    private static Pattern mNoResultsRegEx = null;

    //
    // search engines properties list
    //
    private final static String kSEName        = "VietGATE";

    private final static String kSEURL         = "http://www.vietgate.net";


    //
    // constructor
    //
    public VietGATE() {

        // Registered as English/Vietnam with both search flags off.
        AddSubSearchEngine(kSEName, kImagePath, "en", "vn", false, false, "gen");

    }

    //
    // returns engine name (e.g. "AltaVista")
    //
    public String GetDisplayName(String pSEId) {

        return kSEName;

    }

    //
    // returns engine category
    //
    public String GetCategory(String pSEId) {

        return mProperties.get(pSEId).getCategory();

    }

    public String[] GetLanguage(String pSEId) {

        return mProperties.get(pSEId).getLanguage();

    }

    public String[] GetCountry(String pSEId) {

        return mProperties.get(pSEId).getCountry();

    }

    public boolean GetSearchInCountry(String pSEId) {

        return mProperties.get(pSEId).isSearchInCountry();

    }

    public boolean GetSearchInLanguage(String pSEId) {

        return mProperties.get(pSEId).isSearchInLanguage();

    }

    public ArrayList GetSubSearchEngineList() {

        if (mSubSearchEngineList == null) {

            mSubSearchEngineList = new ArrayList();

            Enumeration e = mProperties.keys();

            while (e.hasMoreElements()) {
                mSubSearchEngineList.add(e.nextElement());
            }
        }

        return mSubSearchEngineList;

    }


    //
    // Returns a String with the query URL for result page N.
    // returns null if the query URL is invalid
    //
    public URL GetQueryURLForPageN(Query pQuery, int pHitPageNumber, String pSEId)
    throws MalformedURLException, UnsupportedEncodingException {

        URL startURL = GetQueryURL(pQuery, 0, pSEId);

        if (startURL == null)
            return null;

        String url = startURL.toString();

        if (pHitPageNumber <= 1)
            return startURL;

        // Rewrites the existing pg value, e.g. "pg=1" becomes "pg=4" for page 4; the page number
        // is used as is, not as a result offset.
        url = url.replaceAll("pg=\\d+", "pg=" + pHitPageNumber);

        return new URL(url);

    }

    //
    // returns number of the next page
    // that must be browsed in order to find the result whose index is index
    //
    public int GetPageAproximationForPosition(int pResultIndex) {

        return GetPageAproximationForPosition(pResultIndex, kDefaultResultsPerPage);

    }

    //
    // Returns the query URL for this query; the page is selected through the pg parameter
    //
    public URL GetQueryURL(Query pQuery, int pPageURLIndex, String pSEId)
    throws MalformedURLException, UnsupportedEncodingException {

        String  query = URLEncoder.encode(pQuery.GetName(), "UTF-8");
        // Pages are numbered from 1 while pPageURLIndex starts at 0, so index 0 gives "pg=1". The
        // parameters are separated by ";".
        String  mainURL = kSEURL + "/cgi-bin/vietsearch?pg=" + (pPageURLIndex + 1) + ";q=" + query;

        return new URL(mainURL);

    }

    //
    // Will return a String containing the number of results from the result page.
    // If No results was returned, "0" will be returned.
    // The String returned can not be null.
    //
    public String ExtractResultsFromPage(String pHTMLContent, String pSEId)
    throws Exception {
        
        Matcher results1 = GetNoResultsRegExPattern().matcher(pHTMLContent);
        String noResults = null;

        if (results1.find()) {
        
            noResults = GetSearchResults(results1.group(1));
        
        }
        else {
        
            noResults = "0";
        
        }

        return noResults;
        
    }

    //
    // Collects the result URLs and the next page link; returns true when crawling should stop
    //
    public boolean ExtractURLsFromPage(String pHTMLContent, ArrayList pURLListDestination, String pSEId)
    throws Exception {

        GetURLsFromPage(pHTMLContent, pURLListDestination, pSEId);
        mNextPageURL = GetNext(pHTMLContent, pSEId);

        // Passing true makes IsLastPage return false, so stopping depends on the caller, not on
        // this result.
        return IsLastPage(pURLListDestination.size(), mNextPageURL, pSEId, true);

    }

    //
    // No next page link is parsed; pages are reached through the pg parameter
    //
    public String GetNext(String pHTMLContent, String pSEId)
    throws Exception {

        // Always null, so mNextPageURL is cleared after each page.
        return null;

    }

    public void GetURLsFromPage(String htmlText, ArrayList destList, String SEId)
    throws Exception {

        GetURLs(destList, htmlText, GetRegExPattern(), GetEncoding());

    }

    // if last page returns true, crawling will stop
    public boolean IsLastPage(int nrOfResultsFromHTMLPage, String nextURL, String SEName, boolean canUseNextURL) throws Exception {

        // Only the flag decides; the result count and next URL are ignored.
        return canUseNextURL ? false : true;

    }

    //
    // Returns engine name (e.g. "Susi")
    //
    public String GetName() {

        return kName;

    }

    //
    // returns the engine icon
    //
    public ImageIcon GetImage(String pSEName) {

        ImageIcon ret = null;

        if (pSEName == null) {

            if (mImage == null) {

                mImage = GetImageIcon(kImagePath);

            }

            ret = mImage;

        } else {

            if((ret = mImageObjects.get(pSEName)) == null) {

                ret = GetImageIcon(kImagePath);
                mImageObjects.put(pSEName, ret);

            }

        }

        return ret;

    }

    public String GetEncoding() {

        return "UTF-8";

    }

    public String GetImageName(String pSEId) {

        return mProperties.get(pSEId).getImagePath();

    }

    //
    // returns reg ex expression
    //
    private Pattern GetRegExPattern() {

        if (mRegEx == null) {

            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        }

        return mRegEx;

    }

    private Pattern GetNoResultsRegExPattern() {

        if (mNoResultsRegEx == null) {

            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        }

        return mNoResultsRegEx;

    }

}
