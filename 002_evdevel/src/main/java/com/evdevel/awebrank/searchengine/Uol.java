/*
 * Adapter for the Uol search engine. It builds query URLs against one of two hosts, then uses
 * regular expressions to read result links (with titles and descriptions), the total result count
 * and the next-page link from each result page. GetQueryURL records the search option in
 * mSEOption, and GetNext later reads it to pick the host prefix, so a first-page URL must be built
 * before pages are parsed. ExtractURLsFromPage stores the parsed next link in mNextPageURL, which
 * GetQueryURL returns for any nonzero page index, so each later page depends on the previous one
 * having been parsed. The methods ending in 1 resolve a sub-engine id into a name and option
 * before delegating.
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

//
// Engine based search engines
//
public class Uol
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineTitleDescription {

    // results per page
    private final static int kDefaultResultsPerPage = 10;

    // engine name
    private final static String kName = "Uol Engines";

    // engine image path
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/uol.gif";

    /**
     * Group 1 is the href, group 2 the link text and the optional group 3 the text of a dd element
     * with class descricao; the (?!<dt>) guard stops the description search at the next result's
     * dt, so a result without a description leaves group 3 null instead of borrowing the next one.
     */
    private final static String      kRegEx             = "<dt><a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:(?:(?!<dt>).)*?<dd\\s+class=\"descricao\">\\s*(.*?)\\s*</dd>)?";
    private static       Pattern     mRegEx             = null;

    /**
     * With DOTALL the greedy body-anchored .* runs to the end of the page and backtracks, so group
     * 1 is the href of the last link whose class is next.
     */
    private final static String      kNextRegEx = "<body.*href=\"(.*?)\"\\s+class=\"next\">";
    private static       Pattern     mNextRegEx = null;

    /**
     * Group 1 is the raw text inside the total-results element.
     */
    private final static String      kNoResultsRegEx = "<strong\\s+id=\"total\\-results\">(.*?)</strong>";
    private static       Pattern     mNoResultsRegEx = null;

    //
    // search engines properties list
    //
    private final static String kSEName        = "Uol";

    /**
     * Default host, used for every option other than 2.
     */
    private final static String kSEURL         = "http://mundo.busca.uol.com.br";

    /**
     * Host used when the search option is 2.
     */
    private final static String kSEURLCntr     = "http://brasil.busca.uol.com.br";

    /**
     * Written by GetQueryURL and read by GetNext, so both calls must use the same instance for one
     * search.
     */
    private        int mSEOption;

    //
    // constructor
    //
    public Uol() {

        // Registers the single sub-engine under kSEName with language pt, country br and category
        // gen.
        AddSubSearchEngine(kSEName, kImagePath, "pt", "br", true, false, "gen");

    }

    //
    // initialization
    //
    public void Init() {

        InitCountryLanguage(mProperties);

    }

    public URL GetQueryURL1(Query query, int hitPageNumber, String SEId)
    throws MalformedURLException, UnsupportedEncodingException {

        // An id that does not resolve is used as the name itself with option 0, which selects the
        // default host.
        SENameOption option = GetSearchEngineNameAndSearchOption(SEId);
        String       name   = (option==null) ? SEId : option.mSEName;
        int          seopt  = (option==null) ?    0 : option.mOption;

        // hitPageNumber is used as the page URL index: 0 builds a fresh query URL, any other value
        // returns the stored next-page link.
        return GetQueryURL(query, hitPageNumber, name, seopt);

    }

    public URL GetQueryURLForPageN1(Query query, int pageNumber, String SEId)
    throws MalformedURLException, UnsupportedEncodingException {

        SENameOption option = GetSearchEngineNameAndSearchOption(SEId);
        String       name   = (option==null) ? SEId : option.mSEName;
        int          seopt  = (option==null) ?    0 : option.mOption;
        return GetQueryURLForPageN(query, pageNumber, name, seopt);

    }

    public String GetNext1(String htmlPage, String SEId)
    throws Exception {

        String name = GetSearchEngineName(SEId);
        return GetNext(htmlPage, name);

    }

    public String ExtractResultsFromPage1(String HTMLContent, String SEId)
    throws Exception {

        String name = GetSearchEngineName(SEId);
        return ExtractResultsFromPage(HTMLContent, name);

    }

    public void GetURLsFromPage1(String HTMLContent, ArrayList destList, String SEId)
    throws Exception {

        String name = GetSearchEngineName(SEId);
        GetURLsFromPage(HTMLContent, destList, name);

    }

    //
    // returns engine name (e.g. "AltaVista")
    //
    public String GetDisplayName(String pSEId) {

        // Uses only the first language and first country entries of the sub-engine.
        return AddLanguageCountryToDisplayName(GetDisplayName1(pSEId), pSEId, GetLanguage(pSEId)[0], GetCountry(pSEId)[0]);

    }

    public String GetDisplayName1(String pSEId) {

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

        // The list is filled once from the property keys on the first call; later calls return the
        // same list.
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

        // The option comes from the sub-engine's country and language settings.
        return GetQueryURLForPageN(pQuery, pHitPageNumber, pSEId, SearchEngine.GetSECountryLanguageOption(this, pSEId));

    }

    //
    // GetQueryURLForPageN variant
    // taking in SEOption parameter
    //
    public URL GetQueryURLForPageN(Query pQuery, int pHitPageNumber, String pSEId, int pSEOption)
    throws MalformedURLException, UnsupportedEncodingException {

        // Index 0 always builds the URL from the query itself and also resets mSEOption.
        URL startURL = GetQueryURL(pQuery, 0, pSEId, pSEOption);

        if (startURL == null)
            return null;

        // Pages 0 and 1 both map to the unmodified first-page URL.
        if (pHitPageNumber <= 1)
            return startURL;

        String  url   = startURL.toString();
        // Example: page 3 gives (3 - 1) * 10 = 20, so "&start=20" is appended.
        int     off   = (pHitPageNumber - 1) * kDefaultResultsPerPage;
        String  fname = url + "&start=" + off;

        return new URL(fname);

    }

    //
    // returns number of the next page
    // that must be browsed in order to find the result whose index is index
    //
    public int GetPageAproximationForPosition(int pResultIndex) {

        // Uses 10 results per page for the estimate.
        return GetPageAproximationForPosition(pResultIndex, kDefaultResultsPerPage);

    }

    //
    // Returns the query URL for this query and page index.
    // Pages after the first one use the next page URL parsed from the previous page.
    //
    public URL GetQueryURL(Query pQuery, int pPageURLIndex, String pSEId)
    throws MalformedURLException, UnsupportedEncodingException {

        return GetQueryURL(pQuery, pPageURLIndex, pSEId, SearchEngine.GetSECountryLanguageOption(this, pSEId));

    }

    //
    // GetQueryURL variant
    // taking in SEOption parameter
    //
    public URL GetQueryURL(Query pQuery, int pPageURLIndex, String pSEId, int pSEOption)
    throws MalformedURLException, UnsupportedEncodingException {

        // Encoded as ISO-8859-1 to match GetEncoding; a space becomes "+".
        String  query  = URLEncoder.encode(pQuery.GetName(), "ISO-8859-1");
        String  mainURL = null;

        // Stored before the branch so that GetNext later builds links on the same host as this
        // query.
        mSEOption = pSEOption;

        if (pPageURLIndex == 0) {
            
            // option 2 searches the Brazilian site
            if (pSEOption==2) {

                mainURL = kSEURLCntr + "/buscar.html?q=" + query + "&ad=on";

            }
            else {

                mainURL = kSEURL + "/buscar.html?ref=homeuol&ad=on&q=" + query + "&x=0&y=0";

            }

        }
        else {

            // Holds whatever the last ExtractURLsFromPage call parsed on this instance.
            mainURL = mNextPageURL;

        }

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
        
        // The matched text is handed to GetSearchResults; a page without the element yields "0".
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
        // Saved so the next GetQueryURL call with a nonzero index follows this link.
        mNextPageURL = GetNext(pHTMLContent, pSEId);
        
        // canUseNextURL is passed as false here.
        return IsLastPage(pURLListDestination.size(), mNextPageURL, pSEId, false);

    }

    //
    // Will return the link to the next hit page
    //
    public String GetNext(String pHTMLContent, String pSEId)
    throws Exception {

        String nextURL = "";
        String prefix  = "";
        
        // Depends on the option recorded by the most recent GetQueryURL call.
        if (mSEOption==2) {
        
            prefix = kSEURLCntr;
            
        }
        else {

            prefix = kSEURL;
            
        }
        
        // LastPage applies the next-link pattern to the page, and GetNextWithPrefix joins the
        // result with the chosen host.
        nextURL = GetNextWithPrefix(prefix, LastPage(pHTMLContent, GetNextRegExPattern()));

        return nextURL;

    }

    public void GetURLsTitleDescriptionFromPage(String htmlText, ArrayList destList, String SEId, boolean getSummary)
    throws Exception {

        String name = GetSearchEngineName(SEId);

        // The id is resolved to a name first; getSummary is passed straight through to GetURLs.
        GetURLsFromPage(htmlText, destList, name, getSummary);

    }

    public void GetURLsFromPage(String htmlText, ArrayList destList, String SEId)
    throws Exception {

        // Plain link extraction always passes getSummary as false.
        GetURLsFromPage(htmlText, destList, SEId, false);

    }

    public void GetURLsFromPage(String htmlText, ArrayList destList, String SEId, boolean getSummary)
    throws Exception {

        // Parses with the result pattern and the ISO-8859-1 page encoding.
        GetURLs(destList, htmlText, GetRegExPattern(), GetEncoding(), getSummary);

    }

    // if last page returns true, crawling will stop
    public boolean IsLastPage(int nrOfResultsFromHTMLPage, String nextURL, String SEName, boolean canUseNextURL) throws Exception {

        // The ternary binds looser than ||, so the value is the two-argument IsLastPage result,
        // or, when that is false, the negation of canUseNextURL; with canUseNextURL false, as
        // ExtractURLsFromPage passes, the result is true.
        return IsLastPage(nrOfResultsFromHTMLPage, nextURL) ? true : false || (canUseNextURL ? false : true);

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

        // A null name uses the single cached mImage; any other name gets its own entry in
        // mImageObjects, but every entry is loaded from the same kImagePath.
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

        // Used both for encoding the query and for decoding result pages.
        return "ISO-8859-1";

    }

    public String GetImageName(String pSEId) {

        return mProperties.get(pSEId).getImagePath();

    }

    //
    // returns reg ex expression
    //
    private Pattern GetRegExPattern() {

        // Compiled on first use and kept in a static field, so all instances share it.
        if (mRegEx == null) {

            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        }

        return mRegEx;

    }

    private Pattern GetNextRegExPattern() {

        if (mNextRegEx == null) {

            // Compiled with the same flags as the result pattern; DOTALL is what lets the
            // body-anchored match span the whole page.
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        }

        return mNextRegEx;

    }

    private Pattern GetNoResultsRegExPattern() {

        if (mNoResultsRegEx == null) {

            // Case-insensitive and DOTALL, so the count element may span lines or differ in letter
            // case.
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        }

        return mNoResultsRegEx;

    }

}
