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
 * Search engine adapter for TheFind. URLs are encoded as UTF-8. Result links and next-page links
 * are relative to kSEURL, so they are prefixed with the site before use.
 */
public class TheFind extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineTitleDescription
{
    /**
     * Used only to estimate the page that holds a result position.
     */
    private static final int    kDefaultResultsPerPage = 24;

    private static final String kName = " TheFind";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/thefind.gif";
    /**
     * Group 1 is the relative product link, group 2 the title and group 3 the description. Because
     * the pattern is anchored on the tf_search_item class names, changes to that markup make the
     * extraction return nothing.
     */
    private static final String kRegEx = "<div\\s+class=\"tf_search_item_productinfo\">\\s*<h3\\s+class=\"tf_search_item_title\">\\s*<a\\s+href=\"(.*?)\"\\s+[^>]*?>(.*?)</a>\\s*</h3>\\s*<p\\s+class=\"tf_search_item_description\">(.*?)</p>\\s*</div>";
    private static Pattern mRegEx;
    /**
     * The greedy ".*" after "<html" selects the last "pagination_results_top_next" link on the
     * page.
     */
    private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"\\s+name=\"pagination_results_top_next\">Next";
    private static Pattern mNextRegEx;
    private static final String kNoResultsRegEx =  "<li\\s+class=\"tf_info_message tf_info_resultcount\">.*?with\\s+(.*?)\\s+products";
    private static Pattern mNoResultsRegEx;
    private static final String kSEURL = "http://www.thefind.com";
    private static final String kSEName = "TheFind";

    public TheFind() {
        // Registers the only sub search engine: English, Canada, not country or language specific,
        // category "gen".
        AddSubSearchEngine(kSEName, kImagePath, "en", "ca", false, false, "gen");
    }

    public void Init()
    {
        // Initialises the country and language data from the registered properties. Call it after
        // the constructor has added the sub search engine.
        InitCountryLanguage(mProperties);
    }

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        // The name may carry a search option. If it cannot be split into name and option, the raw
        // name is used with option 0.
        SENameOption lSEName      = GetSearchEngineNameAndSearchOption(aSearchEngineName);
        return GetQueryURL(aQuery, aPageNumber, lSEName == null ? aSearchEngineName : lSEName.mSEName, lSEName == null ? 0 : lSEName.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption lSEName      = GetSearchEngineNameAndSearchOption(aSearchEngineName);
        return GetQueryURLForPageN(aQuery, aPageNumber, lSEName == null ? aSearchEngineName : lSEName.mSEName, lSEName == null ? 0 : lSEName.mOption);
    }

    public String GetNext1(String aPageCode, String aSearchEngineName) throws Exception
    {
        return GetNext(aPageCode, GetSearchEngineName(aSearchEngineName));
    }

    public String ExtractResultsFromPage1(String aPageCode, String aSearchEngineName) throws Exception
    {
        return ExtractResultsFromPage(aPageCode, GetSearchEngineName(aSearchEngineName));
    }

    /**
     *  Extract the URLs using the search engine name resolved from aSearchEngineName
     */
    public void GetURLsFromPage1(String aPageCode, ArrayList aURLs, String aSearchEngineName) throws Exception
    {
        GetURLsFromPage(aPageCode, aURLs, GetSearchEngineName(aSearchEngineName));
    }

    /**
     * Return the Display name of the Search Engine, with language and country added
     * @return
     */
    public String GetDisplayName(String aName) {
        // Only the first language and the first country are shown. An empty array from the
        // properties throws ArrayIndexOutOfBoundsException.
        return AddLanguageCountryToDisplayName(GetDisplayName1(aName), aName, GetLanguage(aName)[0], GetCountry(aName)[0]);
    }

    /**
     * Return the Display name of the Search Engine
     * @return
     */
    public String GetDisplayName1(String aName) {
        return kSEName;
    }

    /**
     * Return the category of the search engine Name, e.g. gen
     * @param aSearchEngineName
     * @return
     */
    public String GetCategory(String aSearchEngineName) {
        return mProperties.get(aSearchEngineName).getCategory();
    }

    /**
     * Return the language of the Search Engine, e.g. en
     * @return
     */
    public String[] GetLanguage(String aName) {
        return mProperties.get(aName).getLanguage();
    }

    /**
     * Return the country of the Search Engine, e.g. ca
     * @return
     */
    public String[] GetCountry(String aName) {
        return mProperties.get(aName).getCountry();
    }

    /**
     * Returns true if the SearchEngine take Country into account while searching (e.g. uk),
     * or false otherwise
     * @return
     */
    public boolean GetSearchInCountry(String aName) {
        return mProperties.get(aName).isSearchInCountry();
    }

    /**
     * Returns true if the SearchEngine take Language into account while searching,
     * or false otherwise
     * @return
     */
    public boolean GetSearchInLanguage(String aName) {
        return mProperties.get(aName).isSearchInLanguage();
    }

    /**
     * Returns the list of sub search engine names, built once from the properties
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once on the first call and cached. Later changes to mProperties are not picked up.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            for(Enumeration enumeration = mProperties.keys(); enumeration.hasMoreElements(); ) {
                mSubSearchEngineList.add(enumeration.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    /**
     * Returns the URL of a query for requesting the Nth page of search resutls
     * @param aQuery
     * @param aPageNumber page for searh
     * @param aSearchEngineName
     * @return
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineName, GetSECountryLanguageOption(this, aSearchEngineName));
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName, int aCountryLanguageOption) throws MalformedURLException, UnsupportedEncodingException
    {
        // Always starts from the first-page URL, so it does not depend on mNextPageURL. A null
        // base URL is passed back as null.
        URL lURL = GetQueryURL(aQuery, 0, aSearchEngineName, aCountryLanguageOption);
        if (lURL == null)
            return null;
        else if (aPageNumber <= 1)
            return lURL;

        String lURLStr = lURL.toString();
        // The page number is appended as the bracketed "filter[pagenum]" parameter, already
        // percent-encoded. For example, aPageNumber 3 appends &filter%5Bpagenum%5D=3.
        lURLStr += "&filter%5Bpagenum%5D=" + aPageNumber;       // compose a URL string for page 2 and further
        return new URL(lURLStr);
    }

    /**
     * Returns the approximate page for a result position
     * @return
     */
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Returns the search query URL using the country/language option of the search engine
     * @param aQuery contains search string and other properties of the query
     * @param aPageNumber
     * @param aSearchEngineName
     * @return
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        return GetQueryURL(aQuery, aPageNumber, aSearchEngineName, GetSECountryLanguageOption(this, aSearchEngineName));
    }

    /**
     * Returns the search query URL; pages after the first use the next page URL found on the previous page
     * @param aQuery contains search string and other properties of the query
     * @param aPageNumber
     * @param aSearchEngineName
     * @return
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName, int aCountryLanguageOption) throws MalformedURLException, UnsupportedEncodingException
    {
        String      lQuery = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        // lSEName and aCountryLanguageOption are not used when building the URL. Every option
        // produces the same query.
        SENameOption lSEName = null;
        String         lURL;
        String      lSite = kSEURL;


        if (aPageNumber == 0)                       // first page
        {
            // The bracketed filter names are written pre-encoded as %5B and %5D. The price filter
            // bounds are part of every first-page query.
            lURL = lSite + "/search?query=" + lQuery + "&filter%5Bprice%5D%5Bmin%5D=%241&filter%5Bprice%5D%5Bmax%5D=%245200&settings%5Bsearch.view%5D=list";
		}
        else
            lURL = mNextPageURL;

        return new URL(lURL);
    }

    /**
     * Retrieve from the page the number of search results for the query
     * @param aPageCode
     * @param aSearchEngineName
     * @return
     * @throws Exception
     */
    public String ExtractResultsFromPage(String aPageCode, String aSearchEngineName) throws Exception
    {
        Matcher     lMatcher = GetNoResultsRegExPattern().matcher(aPageCode);
        // A page without the result-count message reports "0".
        if (lMatcher .find())
            return GetSearchResults(lMatcher.group(1));
        return "0";
    }

    /**
     * Retrieve from the page the URLs and the next page URL
     * @param aPageCode
     * @param aURLs
     * @param aSearchEngineName
     * @return true if this is the last page
     * @throws Exception
     */
    public boolean ExtractURLsFromPage(String aPageCode, ArrayList aURLs, String aSearchEngineName) throws Exception
    {
        GetURLsFromPage(aPageCode, aURLs, aSearchEngineName);
        // The next link must be parsed after the URLs, because the last-page check uses both the
        // URL count and this link.
        mNextPageURL = GetNext(aPageCode, aSearchEngineName);
        return IsLastPage(aURLs.size(), mNextPageURL, aSearchEngineName, true);
    }

    /**
     * Retrieve the next page to be requested to find all the results
     * @param aPageCode page source code
     * @param aSearchEngineName used just for internal logic
     * @return next page URL string
     * @throws Exception
     */
    public String GetNext(String aPageCode, String aSearchEngineName) throws Exception
    {
        // The brackets in the captured link are percent-encoded before the site prefix is added,
        // because java.net.URL would otherwise receive raw '[' and ']' characters in the query.
        // For example, "/search?filter[pagenum]=2" becomes "/search?filter%5Bpagenum%5D=2" before
        // being prefixed with kSEURL.
        return GetNextWithPrefix(kSEURL, LastPage(aPageCode, GetNextRegExPattern()).replaceAll("\\[", "%5B").replaceAll("\\]", "%5D"));
    }


    /**
     * Extract the URLs with titles and descriptions, using the search engine name resolved from aSearchEngineName
     * @param aPageCode
     * @param aURLs
     * @param aSearchEngineName
     * @throws Exception
     */
    public void GetURLsTitleDescriptionFromPage(String aPageCode, ArrayList aURLs, String aSearchEngineName, boolean firstPage) throws Exception
    {
        GetURLsFromPage(aPageCode, aURLs, GetSearchEngineName(aSearchEngineName), firstPage);
    }
    /**
     * Extract the list with URLs from page source into aURLs
     * @param aURLs
     * @param aPageCode
     * @throws Exception
     */
    public void GetURLsFromPage(String aPageCode, ArrayList aURLs, String aSearchEngineName) throws Exception
    {
        GetURLsFromPage(aPageCode, aURLs, aSearchEngineName, false);
    }
    /**
     * Extract the list with URLs from page source into aURLs, prefixed with the site domain
     * @param aURLs
     * @param aPageCode
     * @throws Exception
     */
    public void GetURLsFromPage(String aPageCode, ArrayList aURLs, String aSearchEngineName, boolean firstPage) throws Exception
    {
        GetURLs(aURLs, aPageCode, GetRegExPattern(), "UTF-8", firstPage);
        // The extracted links are relative, so they are prefixed with kSEURL after GetURLs has
        // filled aURLs.
        AddDomainToURL(aURLs, kSEURL);
    }

    /**
     * Checks if is the last page of the search
     * @param aPageURLs
     * @param aNextPageURL
     * @param aSearchEngineName
     * @return
     * @throws Exception
     */
    public boolean IsLastPage(int aPageURLs, String aNextPageURL, String aSearchEngineName, boolean firstPage) throws Exception
    {
        // This returns true whenever firstPage is false, as the crawl passes it for a page that
        // brought no new results. ExtractURLsFromPage passes true, so there the URL count and the
        // next page link decide.
        return IsLastPage(aPageURLs, aNextPageURL) || !firstPage;
    }

    /**
     * Returns the search engine's  name
     * @return
     */
    public String GetName()
    {
        return kName;
    }

    /**
     * Get the engine icon of the searchengine
     * @param aSearchEngineName
     * @return
     */
    public ImageIcon GetImage(String aSearchEngineName)
    {
        if (aSearchEngineName == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);                  // create image and return the corresponding object
            return mImage;
        }
        // Unlike the shared icon, a named sub search engine uses the image path from its own
        // properties. An unregistered name throws NullPointerException.
        SearchEngineProperties lSEProperties = mProperties.get(aSearchEngineName);
        String lImagePath = lSEProperties.getImagePath();
        ImageIcon lImage = mImageObjects.get(aSearchEngineName);      // find the image object for this sub search engine
        if (lImage == null)
        {
            lImage = GetImageIcon(lImagePath);             // create image and return the corresponding object
            mImageObjects.put(aSearchEngineName, lImage);
        }
        return lImage;                                           // return the subsearchengine imageIcon
    }

    public String GetEncoding() {
    	return "UTF-8";
    }

    /**
     * Get the imagePath for the sub search engine name
     *  e.g. com/evdevel/awebrank/searchengine/no.gif
     * @param aSearchEngineName
     * @return
     */
    public String GetImageName(String aSearchEngineName) {
        SearchEngineProperties lSEProperties = mProperties.get(aSearchEngineName);
        return lSEProperties.getImagePath();
    }

    /**
     * Returns the constructed pattern for URL found in page result
     * @return
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    /**
     * Returns the constructed pattern for next URL found in page result
     * @return
     */
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegEx;
    }
}
