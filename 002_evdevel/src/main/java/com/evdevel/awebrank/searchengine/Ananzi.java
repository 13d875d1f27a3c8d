/*
 * Queries one search site. It builds ISO-8859-1 encoded query URLs, pulls bold result links, the
 * hit summary and an image-based next link from the HTML, and answers name, image, property and
 * submission lookups for the single sub engine set up in the constructor. Paging runs through the
 * inherited mNextPageURL, which ExtractURLsFromPage fills and GetQueryURL reuses for nonzero page
 * numbers. GetQueryURLForPageN instead adds a result offset to a fresh page-zero URL.
 * ExtractURLsFromPage decides the last page itself from whether the next link is empty, and throws
 * when a further page exists but no links were found. Compiled patterns are cached in static
 * fields.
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

/**
 * Factory class to create Ananzi search engines.
 */
public class Ananzi extends SearchEngine implements
        ISearchEngine,
        ISearchEngine2,
        ISearchEngineResults,
        ISearchEnginePageN,
        ISearchEngineParser,
        ISubmitter {

    // common strings
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Ananzi";
    private static final String kImagePath =
                                        "com/evdevel/awebrank/searchengine/ananzi.gif";
    
    /**
     * Group 1 is the href of an anchor that directly follows a <b> tag, ending lazily at the first
     * quote. The trailing non-capturing group only requires that quote to be present.
     */
    private static final String kRegEx = "<b><a href=\"(.*?)(?:\")";

    private static Pattern mRegExPattern;

    /**
     * With DOTALL, the greedy <body.* places the match on the last anchor in the page whose
     * content is the next.gif image. Group 1 is that anchor's href.
     */
    private static final String kNextRegEx =
            "<body.*<a\\s+href=\"(.*?)\"><img\\s+src=\"http://www.ananzi.co.za/images/next.gif";
    
    private static Pattern mNextRegExPattern;

    /**
     * Group 1 captures everything between the word showing and the next <br>, lazily, so it stops
     * at the first one.
     */
    private static final String kNoResultsRegEx =
                            "nbsp;\\s+-\\s+showing\\s+(.*?)<br>";

    /**
     * Cache of the compiled kNoResultsRegEx, filled on the first GetNoResultsRegExPattern call and
     * shared by all instances.
     */
    private static Pattern kNoResultsRegExPattern;

    public Ananzi() {
        // Registers the single sub engine with "en", "za", two false flags and "gen". These are
        // the values the property getters below read back by name.
        AddSubSearchEngine("Ananzi",
                           kImagePath,
                           "en", "za", false, false, "gen");
    }

    /**
     * @see ISearchEngine2#GetDisplayName
     */
    public String GetDisplayName(String aSearchEngine) {
        return "Ananzi";
    }

    /**
     * @see ISearchEngine2#GetCategory
     */
    public String GetCategory(String aSearchEngine) {
        // Looks up the properties stored for the named sub engine. The four getters that follow
        // use the same lookup, each returning one stored property.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    /**
     * @see ISearchEngine2#GetLanguage
     */
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

    /**
     * @see ISearchEngine2#GetCountry
     */
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }

    /**
     * @see ISearchEngine2#GetSearchInCountry
     */
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    /**
     * @see ISearchEngine2#GetSearchInLanguage
     */
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    /**
     * Get sub search engine list.
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mImagePaths and cached, so sub engines registered after the
        // first call are not added.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    /**
     * Get the query URL for the given page number.
     * @param aQuery           the query
     * @param aPageNumber      the page number
     * @param aCountry         the country of the search engine
     * @return                 a URL with the required query
     * @throws MalformedURLException if the query is not well formed.
     */
    public URL GetQueryURLForPageN(
        final Query aQuery,
        int aPageNumber,
        final String aCountry
    ) throws MalformedURLException, UnsupportedEncodingException {
        // The base is always the fresh page-zero URL, never mNextPageURL. Every page, including
        // page 1, gets an offset appended.
        URL  url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }
        String str = url.toString();
        // The offset is one-based at 10 results per page: page 1 gives &andy=1 and page 3 gives
        // &andy=21. Page 0 would yield &andy=-9.
        str += "&andy=" + ((aPageNumber - 1) * kDefaultResultsPerPage + 1);
        return new URL(str);
    }

    /**
     * Calculate the aproximative page number in which the position can be found
     * using the default number of results.
     * @param aPosition        Position.
     * @return                 Page number.
     */
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * @see ISearchEngine#GetQueryURL
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException {

        // The query is encoded with ISO-8859-1 rather than UTF-8, so a character such as é becomes
        // %E9.
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        String url = "http://ananzi.co.za/";

        // Page zero appends the fixed search script path and parameter string to the host. Any
        // other page replaces the whole URL with the stored next-page link.
        if (aPageNumber == 0) {
            url += "cgi-bin/ananzi/ananzi-apisearch.pl?ht=0&qt=" + query
                   + "&qs=&qc=&pw=100%25&ws=0&qm=0&st=1&nh=10&lk=1&rf=0"
                   + "&si=1&rq=0&col=sasites&rq=0&x=0&y=0";
        } else {
            url = mNextPageURL;
        }
        return new URL(url);
    }

    /**
     * @see ISearchEngineResults#ExtractResultsFromPage
     */
    public String ExtractResultsFromPage(String aPage, String aSEName)
        throws Exception {

        String noResults = null;

        Pattern pattern = GetNoResultsRegExPattern();

        Matcher matcher = pattern.matcher(aPage);
        boolean found = false;

        // Only the first summary match counts, and its text goes through GetSearchResults. The
        // found flag makes a page without the summary return "0".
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
     * @see ISearchEngineParser#ExtractURLsFromPage
     */
    public boolean ExtractURLsFromPage(final String aPage,
                                       ArrayList aResult,
                                       final String aSEName)
        throws Exception {
        // Reads the links directly with UTF-8 instead of going through GetURLsFromPage.
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");

        // try to determine if there is a next page
        mNextPageURL = GetNext(aPage, aSEName);
        // The link is stored with the host prefix that GetNext adds.
        boolean lastPage = (mNextPageURL.length() == 0);
        // lastPage relies on GetNext returning an empty string, never null, when no link is found.
        // A page with a next link but no extracted result links throws instead of returning false.
        if (!lastPage && (aResult.size() == 0)) {
            throw new Exception("Empty result array.");
        }

        return lastPage;
    }

    /**
     * @see ISearchEngine#GetName
     */
    public String GetName() {
        return kName;
    }

    /**
     * @see ISearchEngine#GetImage
     */
    public ImageIcon GetImage(final String aCountry) {
        // A null country returns one icon cached in mImage. Other countries each get a cached icon
        // in mImageObjects, all loaded from the same image path.
        if (aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }
        return image;
    }

    /**
     * @see ISearchEngine#GetEncoding()
     */
    public String GetEncoding() {
        return "UTF-8";
    }

	/**
     * @see ISearchEngine#GetImageName
     */
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * @see ISearchEngineParser#GetNext
     */
    public String GetNext(String aPage, final String aSearchEngineName)
        throws Exception {
        // This is the host prefix without a trailing slash; GetNextWithPrefix joins it with the
        // scraped href.
        String nextUrl = "http://www.ananzi.co.za";

        nextUrl = GetNextWithPrefix(nextUrl, LastPage(aPage, GetNextRegExPattern()));

        // Normalises both null and empty to "", the last-page marker that ExtractURLsFromPage
        // tests by length.
        if (nextUrl == null || nextUrl.length() == 0) {
            nextUrl = ""; // last page
        }


        return nextUrl;
    }

    /**
     * @see ISearchEngineParser#GetURLsFromPage
     */
    public void GetURLsFromPage(final String aPage,
                                ArrayList aResult,
				final String aSEName)
		throws Exception {

        // Passes ISO-8859-1 as the character set for GetURLs, the same encoding used for the
        // query.
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");	
    }

    /**
     * @see ISearchEngineParser#IsLastPage
     */
    public boolean IsLastPage(int aResultSize, final String aNextPageURL,
                              final String aSEName, final boolean aNewResults)
        throws Exception {
        // aNewResults is ignored here; only the result count and the next link decide.
        return IsLastPage(aResultSize, aNextPageURL);
    }


    /**
     * @see ISubmitter#GetSubmissionURL
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://search2.ananzi.co.za/Add_site/";
    }

    /**
     * @see ISubmitter#GetGroupParent
     */
    public String GetGroupParent(String aSubSearchEngineName) {
        // No group parent is reported for this engine, whatever name is passed.
        return null;

    }

    /* --- non SDK methods --- */

    public String GetDescriptionURL(String aSearchEngineName) {
        return "ananzi.html";
    }

    public String GetImageURL(String aSearchEngineName) {
        return "ananzi.gif";
    }

    /* --- private methods --- */

    /**
     * @return the regular expression pattern used to identify URLs
     */
    private Pattern GetRegExPattern() {
        // Compiles the pattern on first use and keeps it in a static field shared by every
        // instance. The two getters below do the same for their patterns.
        if (mRegExPattern == null) {
            mRegExPattern =
                Pattern.compile(
                        kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegExPattern;
    }

    /**
     * @return the regular expression pattern used to identify next page's URL
     */
    private Pattern GetNextRegExPattern() {
        if (mNextRegExPattern == null) {
            mNextRegExPattern =
                Pattern.compile(
                    kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExPattern;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (kNoResultsRegExPattern == null) {
            kNoResultsRegExPattern =
                Pattern.compile(
                    kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return kNoResultsRegExPattern;
    }
}
