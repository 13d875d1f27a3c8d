package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * The class implementing ISearchEngine interface for the Websearch
 * search engine. Please see the interface for details.
 */
public class Websearch extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {
    /**
     * Classpath-relative resource path of the logo, registered under kName as the only sub search
     * engine.
     */
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/websearch.gif";
    //GROUP(1) MATCHES THE URL
    private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"ls\\_left\"><div\\s+class=\"ls\\_sponz\\d+\">\\s+<a\\s+href=\"[^\"]*?\"\\s+onmouseover=\"status='(.*?)'\\;\\s+return", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    //GROUP(1) MATCHES THE NEXT PAGE URL
    private static final Pattern kNextRegExPattern = Pattern.compile("<body.*href=\"([^\"]*?)\">Next&gt", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Static caches are shared by every Websearch instance; mImage is filled lazily on the first
     * GetImage(null) call.
     */
    private static ImageIcon mImage = null;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    public final static String kName = "Websearch";

    /**
     * Each construction replaces the shared static tables and drops previously cached named icons.
     */
    public Websearch() {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put(kName, kImagePath);
    }

    // ========================================== METHODS =========================================
    /** Get the link to the next page of results. It
    * must return null if there are no more pages to iterate.
    * @param page - the page from wich to extract the results
    * @param searchKeyword - the keyword in case the engine is keyword based
    * @return The link to the next page or null
    */
    public String GetNext(String page, String searchKeyword) throws Exception {
        // The greedy ".*" after "<body" makes the last "Next&gt" link on the page supply the next
        // page URL; only a double-quoted href is accepted.
        return LastPage(page, kNextRegExPattern);
    }

    /** Load all URLs from page source and add them to the provided ArrayList parameter.
    * @param page - the page which to analyze
    * @param urlList - an ArrayList to hold the URLs
    * @param excludedFileTypes - file types for which to return no results
    * @param searchKeyword - the keyword in case the engine is keyword based
    * @exception Exception if an exception occurs during the processing of a page
    */
    public void GetURLsFromPage(String page, ArrayList urlList, HashSet excludedFileTypes, String searchKeyword) throws Exception {
        // Result URLs come from the status text set in the onmouseover of sponsored-style result
        // blocks, decoded as UTF-8.
        GetURLs(urlList, excludedFileTypes, page, kRegExPattern, "UTF-8");
    }

    /** Returns true if the current page is the last page of results false otherwise.
    * @param page - the current page number
    * @param name - the name of the search engine (used to determine if the engine has new or removed urls)
    * @param searchKeyword - the keyword in case the engine is keyword based
    * @param hasMorePages - true if the engine has more pages of results false otherwise
    * @return true if the current page is the last page of results false otherwise
    * @exception Exception if an exception occurs during the processing of a page
    */
    public boolean IsLastPage(int page, String name, String searchKeyword, boolean hasMorePages) throws Exception {
        // The base class last-page check wins over the caller's flag.
        boolean isLast = IsLastPage(page, name);
        return (isLast) ? true : !hasMorePages;
    }

    /** Return the URL object for the specified page, query and keyword.
    * @param searchPhrase - the query to use to find links to this site
    * @param page - the page number of the result at which to search
    * @param searchKeyword - the keyword in case the engine is keyword based
    * @return An URL object which represents the query URL
    */
    public URL GetQueryURL(String searchPhrase, int page, String searchKeyword) throws MalformedURLException, UnsupportedEncodingException {
        searchPhrase = URLEncoder.encode(searchPhrase, "UTF-8");
        String str = "http://www.websearch.com";
        if (page == 0) {
            // Only page 0 gets a query; other pages yield the bare host URL and rely on GetNext
            // for links. The "linkdomain" operator is already percent-encoded, and the phrase is
            // encoded after it.
            str += "/search/results.aspx?spcollation=0&qkw=linkdomain%3A" + searchPhrase;
        }
        return new URL(str);
    }

    /** Return the URL object for find target call.
    * @param name - the name of the target
    */
    public URL GetSearchTargetQuery(final String name) throws MalformedURLException {
        // The name is appended without URL encoding.
        String str = "http://www.websearch.com/search/results.aspx?spcollation=0&qkw=site%3A" + name;
        return new URL(str);
    }

    // ========================================== GET METHODS ========================================
    /** Returns the name of this search engine.
    */
    public String GetName() {
        return kName;
    }

    /** Returns the logo for the search engine.
    */
    public ImageIcon GetImage(String name) {
        // A null name uses one shared icon; any other name gets its own cached icon from the same
        // path.
        if (name == null) {
            if (mImage == null) mImage = GetImageIcon(kImagePath);
            return mImage;
        } else {
            ImageIcon icon = (ImageIcon)mImageObjects.get(name);
            if (icon == null) {
                icon = GetImageIcon(kImagePath);
                mImageObjects.put(name, icon);
            }
            return icon;
        }
    }

    /** Returns the encoding used for parsing the resource obtained
     * from the querys.
     */
    public String GetEncoding() {
        return "UTF-8";
    }

    /** The number of results is not extracted for this engine; always returns 0.
    */
    public int ExtractResultsFromPage(String page, String searchKeyword) throws Exception {
        return 0;
    }

    /** Returns a list of the sub search engines supported
     * by the search engine. The names of the sub search engines
     * are returned as elements in the list.
     * @return An ArrayList containing the sub search engine names
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once from mImagePaths and then reused.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration enumerator = mImagePaths.keys();
            while (enumerator.hasMoreElements()) mSubSearchEngineList.add(enumerator.nextElement());
        }
        return mSubSearchEngineList;
    }

    /** Returns a string to be used as a display name. This will
     * be used for groups in the results data type and to map user
     * selections to icons.
     * @param The URL string
     * @return The display name
     */
    public String GetDisplayName(String URLString) {
        return kName;
    }

    /**
     * Denotes whether this search engine can be updated. Search engines will either have
     * both update methods overloaded or not at all and this flag will denote that. When
     * using this method on the search engine interface use this to denote to the user
     * that it can be updated online.
     * @return If the search engine can be updated remotely
     */
    public boolean IsUpdateAvailable() {
        return true;
    }

    /**
     * Return the URL object for the specified page, query and keyword. This is only used
     * during updates to search engines and not for regular search engine users.
     * @param searchPhrase The query to use to find links to this site.
     * @param page The page number of the result at which to search
     * @param searchKeyword The keyword in case the engine is keyword based
     * @param subSearchEngine The sub search engine to use
     * @return An URL object which represents the query URL
     */
    public URL GetQueryURL(String searchPhrase, int page, String searchKeyword, Object subSearchEngine) {
        // Returns null for every argument, even though IsUpdateAvailable reports true.
        return null;
    }

    /**
     * Gets the query URL. Based on the key string it will determine all necessary parameters
     * to append to the query and the search engine will return the URL that will be used to
     * retrieve data.
     * @param searchPhrase The query to use to find links to this site
     * @param key The URL key string used to build all parameters used in the URL
     * @param params The search engine parameters list and values
     * @param page The page number of the result at which to search
     * @return The URL that will be used to search the given criteria
     */
    public URL GetQuery(String searchPhrase, String key, HashMap params, int page) throws MalformedURLException {
        String encodedPhrase = null;

        try {
            // UTF-8 is always supported, so the raw-phrase fallback is not expected to run.
            encodedPhrase = URLEncoder.encode(searchPhrase, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            encodedPhrase = searchPhrase;
        }

        URL url = null;
        String URLString = "http://www.websearch.com";

        // No "linkdomain" operator is added here, and pages other than 0 give only the host URL.
        if (page == 0) {
            // Page still 0 indexed
        URLString += "/search/results.aspx?spcollation=0&qkw=" + encodedPhrase;
        }

        url = new URL(URLString);

        return url;
    }

    /**
     * Gets the parameters and default values from the URL string. For each wildcard
     * in the string it should create a new parameter object and assign it a pre-defined
     * constant. Each object should be defined in the arrays mParameterKeys and 
     * mParameterValues that are both part of a search engine.
     * Please see the documentation on these two objects for further detail.
     * @param key The key for which to create the list
     * @return A map with each parameter and its default values
     */
    public HashMap GetQueryParameters(String key) {
        return new HashMap();
    }

    /**
    * Returns a description for the parameter with the given index.
    * @param key The search engine key
    * @param index The parameter index
    * @return The description for the parameter as string
    **/
    public String GetParameterDescription(String key, int index) {
        return "";
    }

    /** 
    * Returns a description for the parameter's value with the given index.
    * @param key The search engine key
    * @param param The parameter index
    * @param value The value index
    * @return The description of the parameter's value as string
    **/
    public String GetValueDescription(String key, int param, int value) {
        return "";
    }

    /**
    * Returns the maximum number of parameters the search engine can
    * accept. This number should be equal to the size of the 
    * mParameterValues and mParameterKeys arrays.
    * @return The maximum parameter index the search engine supports
    **/
    public int GetMaxParameterIndex() {
        // Zero parameters are defined; GetQueryParameters returns an empty map to match.
        return 0;
    }

    /**
    * Returns the parameter type for the given parameter identified by
    * index. Returns null if the parameter does not exist.
    * @param index The parameter index
    * @return The int array with parameter info
    **/
    public int[] GetParameterType(int index) {
        return null;
    }

    /**
    * Method called after the users selectes which search engines he wants to use.
    * He can build the parameter values  or parameter keys array based on the server
    * results or other information; like category or some metadata saved with the search engine to create
    * a faster view in the interface or get more search options
    */
    public void BuildSEParameters() {
    }
}
