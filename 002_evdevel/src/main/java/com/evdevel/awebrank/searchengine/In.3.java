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
 * Search engine adapter for in.gr, using ISO-8859-7 encoding. Paging follows the next-page link
 * scraped from each result page and stored in mNextPageURL. So GetQueryURL for any page after 0
 * depends on the last page that ExtractURLsFromPage parsed.
 */
public class In extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
        ISearchEnginePageN, ISearchEngineParser
{

    /* ====================================================================
     * C O N S T A N T S
     * ====================================================================
     */
    /** The default number of results per page. */
    private final static int kDefaultResultsPerPage = 10;
    /** The name of the search engine. */
    private final static String kName = " In";
    /** The SearchEngine URL */
    private static final String kSEURL = "http://find.in.gr/";

    //---------------------------------------------------------------------------------------------

    //    <dt class="SerpResItemPl" >
    //
    //            <a href="http://site.example/" >
    //            Title <br>
    //            Description ... <br>
    //            </a>
    //
    //        </dt>
    private final static String kRegEx = "<dt[^<]*?>\\s+<a\\s+href=\"(.*?)\"";
    private static Pattern mRegExPattern = null;

    //---------------------------------------------------------------------------------------------

    private final static String kNextRegEx = "<html.*href=\"(.*?)\"><b>&raquo";
    private static Pattern mNextRegExPattern = null;

    //---------------------------------------------------------------------------------------------
    //    <strong>1-10</strong>
    //     <span class='SerpResItemDescStyle'> από <strong>1</strong> αποτελέσματα.
    private final static String kNoResultsRegEx = "<strong>\\d+\\s*-\\s*\\d+</strong>.*?<strong>(.*?)</strong>";
    private static Pattern kNoResultsRegExPattern = null;

    //---------------------------------------------------------------------------------------------

    /**
     * The default constructor.
     * <p/>
     * It initializes the fields with default values.
     */
    public In()
    {
        super();
        // Registers the single sub-engine "In" with language "el" and country "gr". The same image
        // path is used as the default in GetImage.
        AddSubSearchEngine("In", "com/evdevel/awebrank/searchengine/gr.gif", "el", "gr", false, false, kGen);
    }


    //---------------------------------------------------------------------------------------------
    //    ISearchEngine2 Methods
    //---------------------------------------------------------------------------------------------

    public String GetDisplayName(final String theParent)
    {
        // Appends the localized name for Greece to the engine name. The resource bundle must have
        // the key "country.gr".
        String countryStr = GetResourceBundle().getString("country.gr");
        String searchengine = "In" + " " + countryStr;
        return searchengine;
    }

    public String GetCategory(final String theParent)
    {
        SearchEngineProperties sep = mProperties.get(theParent);
        return sep.getCategory();
    }

    public String[] GetLanguage(final String theParent)
    {
        SearchEngineProperties sep = mProperties.get(theParent);
        return sep.getLanguage();
    }

    public String[] GetCountry(final String theParent)
    {
        SearchEngineProperties sep = mProperties.get(theParent);
        return sep.getCountry();
    }

    public boolean GetSearchInCountry(final String theParent)
    {
        SearchEngineProperties sep = mProperties.get(theParent);
        return sep.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(final String theParent)
    {
        SearchEngineProperties sep = mProperties.get(theParent);
        return sep.isSearchInLanguage();
    }

    /**
     * Built once from the keys of mImagePaths and then cached.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                mSubSearchEngineList.add(key);
            }
        }
        return mSubSearchEngineList;
    }

    /**
     * Gets the query URL for a specified page number.
     * <p/>
     *
     * @param theQuery         The query.
     * @param theQueryPageNo   The page number.
     * @param theParent The parent engine.
     * @return The query URL.
     */
    public URL GetQueryURLForPageN(Query theQuery, int theQueryPageNo, String theParent)
            throws MalformedURLException, UnsupportedEncodingException
    {
        URL aQueryURL = GetQueryURL(theQuery, 0, theParent);
        if (aQueryURL == null)
            return null;

        String strQueryURL = aQueryURL.toString();
        // The andy parameter is the 1-based index of the first result, assuming 10 per page. Page
        // 1 gives 1, page 3 gives 21.
        strQueryURL += "&andy=" + ((theQueryPageNo - 1) * 10 + 1);
        return new URL(strQueryURL);
    }

    /**
     * Computes the page number for a certain position.
     * <p/>
     *
     * @param thePosition The position in results.
     * @return The page number.
     */
    public int GetPageAproximationForPosition(int thePosition)
    {
        return GetPageAproximationForPosition(thePosition, kDefaultResultsPerPage);
    }

    //---------------------------------------------------------------------------------------------
    //    ISearchEngine4 Methods
    //---------------------------------------------------------------------------------------------

    /**
     * Gets the query URL.
     * <p/>
     *
     * @param theQuery         The query for which the API will generate the URL.
     * @param thePageNo        The page number; 0 for the first page.
     * <p/>
     * @param theSearchEngine The parent.
     * @return The query URL.
     */
    public URL GetQueryURL(final Query theQuery, final int thePageNo, final String theSearchEngine)
            throws MalformedURLException, UnsupportedEncodingException
    {
        String encodedQuery = URLEncoder.encode(theQuery.GetName(), "ISO-8859-7");
        String qurl = kSEURL;
        // http://find.in.gr/index.php?q=greek
        String requestURL;
        if (thePageNo == 0)
        {
            requestURL = qurl + "index.php?q=" + encodedQuery;
        } else
        {
            // For pages after 0, the stored relative link is appended to kSEURL and the query is
            // ignored. ExtractURLsFromPage must have run on the previous page first, or the link
            // is stale or null.
            requestURL = qurl + mNextPageURL;
        }

        final URL url = new URL(requestURL);

        return url;
    }

    /**
     * Extracts the results from a page pointed by a certain query.
     * <p/>
     *
     * @param thePage          The page contents.
     * @param theSearchEngine The parent.
     * @return the number of the results as a <code>String</code>.
     */
    public String ExtractResultsFromPage(String thePage, String theSearchEngine) throws Exception
    {
        String results = null;
        Matcher aMatcher = GetNoResultsRegExPattern().matcher(thePage);
        boolean found = false;
        if (aMatcher.find())
        {
            String theNoResultsStr = aMatcher.group(1);
            found = true;
            results = GetSearchResults(theNoResultsStr);
        }
        if (found) return results;
        return "0";
    }

    /**
     * Extracts the URLs from the page pointed by a certain query.
     * <p/>
     * An ArrayList is sent and in it will be added the URLs that were found on that page.
     *
     * @param thePage          The page contents.
     * @param theURLList       The list in which we add the URLs.
     * @param theSearchEngine The parent.
     * @return <code>true</code> if this is the last page of results, <code>false</code> otherwise.
     */
    public boolean ExtractURLsFromPage(final String thePage, final ArrayList theURLList, final String theSearchEngine)
            throws Exception
    {
        GetURLs(theURLList, thePage, GetRegExPattern(), "ISO-8859-7");

        // Stores the raw link without a prefix, because GetQueryURL adds kSEURL itself. GetNext
        // adds the prefix for other callers. This assumes LastPage returns an empty string, not
        // null, when there is no link; otherwise the length call would fail.
        mNextPageURL = LastPage(thePage, GetNextRegExPattern());
        boolean isLastPage = (mNextPageURL.length() == 0);
        // If there is a next-page link but no results were parsed, the page layout probably did
        // not match the pattern. The method throws rather than reporting a normal empty page.
        if (!isLastPage && theURLList.size() == 0)
        {
            throw new Exception("Empty result array.");
        }

        return isLastPage;
    }

    //---------------------------------------------------------------------------------------------
    //    ISearchEngineBase2 Methods
    //---------------------------------------------------------------------------------------------

    /** @return The name of the search engine. */
    public String GetName()
    {
        return kName;
    }

    /**
     * Gets the image object to be shown by the UI for a particular search engine
     * <p/>
     * This implementation always returns the default image. If a different image should be used for each search
     * engine, its definition must be added to every search engine.
     *
     * @param theSearchEngineName The name of the image to retrieve, which identifies a specific search engine.
     * @return A reference to the ImageIcon object
     */
    public ImageIcon GetImage(String theSearchEngineName)
    {
        String defaultLogo = "com/evdevel/awebrank/searchengine/gr.gif";
        if (theSearchEngineName != null)
        {
            // Cached per name. A null name uses the shared mImage.
            ImageIcon anImage = mImageObjects.get(theSearchEngineName);
            if (anImage == null)
            {
                // get the default icon
            	anImage = GetImageIcon(defaultLogo);

                mImageObjects.put(theSearchEngineName, anImage);
            }

            return anImage;

        } else
        {
            if (mImage == null)
                mImage = GetImageIcon(defaultLogo);

            return mImage;
        }
    }


    //---------------------------------------------------------------------------------------------
    //    ISearchEngine Methods
    //---------------------------------------------------------------------------------------------

    /** @return The URL encoding of the search engine. */
    public String GetEncoding()
    {
        return "ISO-8859-7";
    }

    public String GetImageName(String theSearchEngineName)
    {
        return mImagePaths.get(theSearchEngineName);
    }

    /**
     * Gets the URL of the next page of results.
     *
     * @param thePage          The page contents.
     * @param theSearchEngine The parent.
     * @return The URL of the next page of results.
     */
    public String GetNext(final String thePage, final String theSearchEngine) throws Exception
    {
        String nextPageURL = GetNextWithPrefix(kSEURL, LastPage(thePage, GetNextRegExPattern()));

        // Null or empty both become "", so callers see an empty string when there is no next page.
        if (nextPageURL == null || nextPageURL.length() == 0)
        {
            nextPageURL = "";
        }

        return nextPageURL;

    }

    /**
     * Gets the URLs from the page pointed by a certain query.
     * <p/>
     * An ArrayList is sent and in it will be added the URLs that were found on that page.
     *
     * @param thePage          The page contents.
     * @param theURLList       The list in which we add the URLs.
     * @param theSearchEngine The parent.
     */
    public void GetURLsFromPage(String thePage, ArrayList theURLList, final String theSearchEngine) throws Exception
    {
        GetURLs(theURLList, thePage, GetRegExPattern(), "ISO-8859-7");
    }

    /**
     * Checks whether the current results page was the last page of results.
     *
     * @param theURLsFound     The number of URLs found on the current page.
     * @param theNextPageURL  The URL of te next page.
     * @param theSearchEngine The parent.
     * @param theIgnoreTotalResults Whether this search engine should ignore the total number of results
     * to discover this analysis is no longer needed.
     */
    public boolean IsLastPage(int theURLsFound, String theNextPageURL, final String theSearchEngine, boolean theIgnoreTotalResults)
            throws Exception
    {
        return IsLastPage(theURLsFound, theNextPageURL);
    }


    //---------------------------------------------------------------------------------------------
    //    Private Methods
    //---------------------------------------------------------------------------------------------

    private Pattern GetRegExPattern()
    {
        // Lazy static compile. It isn't synchronized, but compiling twice does no harm.
        if (mRegExPattern == null)
        {
            mRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegExPattern;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegExPattern == null)
        {
            mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNextRegExPattern;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (kNoResultsRegExPattern == null)
        {
            kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return kNoResultsRegExPattern;
    }
}
