/*
 * Adapts one search site to the shared SearchEngine framework. It builds query URLs and reads
 * answers for each engine name from mProperties. It uses two regular expressions to pull result
 * links and the next-page link out of the returned HTML. A query starts with GetQueryURL at page
 * 0. ExtractURLsFromPage then parses that page and stores the following link in mNextPageURL,
 * which later GetQueryURL calls with a non-zero page reuse, so pages must be fetched in order. The
 * methods ending in 1 split an engine string into a name and an option before delegating.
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

public class SearchWebMe extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4 {
    /**
     * Used both as the offset step in direct page URLs and for mapping a rank position to a page
     * number.
     */
    private static final int kDefaultResultsPerPage = 10;

    private static final String kName = "SearchWebMe Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/searchwebme.gif";

    /**
     * Captures the href of each title anchor that follows a <p>; with DOTALL the lazy .*? may
     * cross line breaks between the two.
     */
    private static final String kRegEx = "<p>.*?<a\\s+class=\"title\"\\s+href=\"([^\"]*?)\">";
    /**
     * Compiled on first use by GetRegExPattern and then shared by all instances, as is mNextRegEx.
     */
    private static Pattern mRegEx = null;

    /**
     * The greedy .* after <body makes the match settle on the last single-quoted href that is
     * directly followed by Next.
     */
    private static final String kNextRegEx = "<body.*href='(.*?)'>Next";
    private static Pattern mNextRegEx = null;

    private static final String kSEName = "SearchWebMe";
    private static final String kSEURL = "http://search.searchwebme.com/";

    /**
     * Default constructor
     */
    public SearchWebMe() {
        // Registers the single sub-engine under kSEName, the key that the mProperties lookups
        // below expect.
        AddSubSearchEngine(kSEName, kImagePath, "en", "uk", true, false, "gen");
    }

    public void Init() {
        InitCountryLanguage(mProperties);
    }


    public URL GetQueryURL1(Query query, int pageno, String se) throws MalformedURLException, UnsupportedEncodingException {
        SENameOption nameoption = GetSearchEngineNameAndSearchOption(se);
        // When the engine string yields no name/option pair, it is used unchanged as the name with
        // option 0.
        return GetQueryURL(query, pageno, nameoption == null ? se : nameoption.mSEName, nameoption == null ? 0 : nameoption.mOption);
    }

    public URL GetQueryURLForPageN1(Query query, int pageno, String se) throws MalformedURLException, UnsupportedEncodingException {
        SENameOption nameoption = GetSearchEngineNameAndSearchOption(se);
        return GetQueryURLForPageN(query, pageno, nameoption == null ? se : nameoption.mSEName, nameoption == null ? 0 : nameoption.mOption);
    }

    public String GetNext1(String docText, String submitUrlString) throws Exception {
        return GetNext(docText, GetSearchEngineName(submitUrlString));
    }

    public String ExtractResultsFromPage1(String docText, String submitUrlString) throws Exception {
        return null;
    }

    public void GetURLsFromPage1(String docText, ArrayList urlList, String submitUrlString) throws Exception {
        GetURLsFromPage(docText, urlList, GetSearchEngineName(submitUrlString));
    }

    public String GetDisplayName(String se) {
        // Only the first entry of the language and country arrays is used, so both must be
        // non-empty for se.
        return AddLanguageCountryToDisplayName(GetDisplayName1(se), se, GetLanguage(se)[0], GetCountry(se)[0]);
    }

    public String GetDisplayName1(String se) {
        return kSEName;
    }

    public String GetCategory(String se) {
        // se must be a name registered in mProperties; the same holds for the lookups that follow.
        return mProperties.get(se).getCategory();
    }

    public String[] GetLanguage(String se) {
        return mProperties.get(se).getLanguage();
    }

    public String[] GetCountry(String se) {
        return mProperties.get(se).getCountry();
    }

    public boolean GetSearchInCountry(String se) {
        return mProperties.get(se).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String se) {
        return mProperties.get(se).isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mProperties; later calls return the cached list, so names
        // added afterwards do not appear.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration enumeration = mProperties.keys();
            while (enumeration.hasMoreElements()) {
                mSubSearchEngineList.add((String) enumeration.nextElement());
            }
        }
        return (mSubSearchEngineList);
    }

    public URL GetQueryURLForPageN(Query query, int pageno, String name) throws MalformedURLException, UnsupportedEncodingException {
        return (GetQueryURLForPageN(query, pageno, name, SearchEngine.GetSECountryLanguageOption(this, name)));
    }

    public URL GetQueryURLForPageN(Query query, int pageno, String name, int option) throws MalformedURLException, UnsupportedEncodingException {
        // The first-page URL is always rebuilt from the query, and the paging parameters are
        // appended to it.
        URL firstpageurl = GetQueryURL(query, 0, name, option);
        if (firstpageurl == null)
            return (null);
        if (pageno <= 1)
            return (firstpageurl);
        String firstpageurlstr = firstpageurl.toString();
        // For pageno 3 this appends &start=3&offset=20, skipping two earlier pages of 10 results.
        String queryURLString = new StringBuffer().append(firstpageurlstr).append("&start=").append(pageno).append("&offset=").append((pageno - 1) * kDefaultResultsPerPage).toString();
        return (new URL(queryURLString));
    }

    public int GetPageAproximationForPosition(int position) {
        return (GetPageAproximationForPosition(position, kDefaultResultsPerPage));
    }


    public URL GetQueryURL(Query query, int pageno, String name) throws MalformedURLException, UnsupportedEncodingException {
        return (GetQueryURL(query, pageno, name, SearchEngine.GetSECountryLanguageOption(this, name)));
    }

    public URL GetQueryURL(Query query, int pageno, String name, int option) throws MalformedURLException, UnsupportedEncodingException {
        String queryText = query.GetName();
        String encodedText = URLEncoder.encode(queryText, "UTF-8");
        String addressURLStr = kSEURL;
        // Only page 0 is built from the query: "red car" with option 0 gives
        // ?q=red+car&lang=ENG&en=web after the site address.
        if (pageno == 0) {
            String queryURLString = new StringBuffer().append(addressURLStr).append("?q=").append(encodedText).append("&lang=ENG").toString();
            // Option 2 sets the en parameter to uk; every other option value gives web.
            if (option == 2)
                queryURLString = new StringBuffer().append(queryURLString).append("&en=uk").toString();
            else
                queryURLString = new StringBuffer().append(queryURLString).append("&en=web").toString();
            return (new URL(queryURLString));
        } else {
            // Any other page number ignores query and pageno and reuses the link stored by the
            // last ExtractURLsFromPage call.
            return (new URL(mNextPageURL));
        }
    }

    public boolean ExtractURLsFromPage(String docText, ArrayList urlList, String se) throws Exception {
        GetURLsFromPage(docText, urlList, se);
        // Saved here for the next GetQueryURL call with a non-zero page.
        mNextPageURL = GetNext(docText, se);
        // Passing true lets the override below decide from the result count and the next URL.
        return (IsLastPage(urlList.size(), mNextPageURL, se, true));
    }

    public String GetNext(String docText, String se) throws Exception {
        String page = LastPage(docText, GetNextRegExPattern());

        // Each run of whitespace in the captured link becomes %20, so "a  b" turns into "a%20b"
        // before the site prefix is added.
        page = page.replaceAll("\\s+", "%20");

        return (GetNextWithPrefix(kSEURL, page));
    }

    public void GetURLsFromPage(String docText, ArrayList urlList, String se) throws Exception {
        GetURLs(urlList, docText, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int numberOfAddresses, String mNextPageURL, String searchEngineText, boolean extendedQuery) throws Exception {
        // True when the base check reports the last page, or whenever extendedQuery is false.
        return (IsLastPage(numberOfAddresses, mNextPageURL) || !extendedQuery);
    }

    public String GetName() {
        return (kName);
    }

    public ImageIcon GetImage(String name) {
        // With no name, one shared icon is loaded lazily; each named request gets its own entry in
        // mImageObjects, all loaded from the same path.
        if (name == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return (mImage);
        }
        ImageIcon sei = mImageObjects.get(name);
        if (sei == null) {
            sei = GetImageIcon(kImagePath);
            mImageObjects.put(name, sei);
        }
        return (sei);
    }

    public String GetEncoding() {
        return ("UTF-8");
    }

    public String GetImageName(String name) {
        return (mProperties.get(name).getImagePath());
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            // DOTALL lets .*? span line breaks in the page, and CASE_INSENSITIVE accepts
            // upper-case tags.
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return (mRegEx);
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return (mNextRegEx);
    }
}
