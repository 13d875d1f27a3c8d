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
 * Adapter for a Dutch Google-backed start page. It uses UTF-8 throughout and can also extract
 * titles and descriptions.
 */
public class Startpagina extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineTitleDescription {
    static final private int kDefaultResultsPerPage = 10;
    static final private String kName = "Startpagina Engines";
    static final private String kImagePath = "com/evdevel/awebrank/searchengine/startpagina.gif";
    /**
     * Group 1 is the result href and group 2 is the title. The optional group 3 captures the
     * description up to the next font tag. It stays null when the tail does not match, for example
     * when the snippet markup is missing.
     */
    static final private String kRegEx = "<p\\s+class=\"g\"><a\\s+href=\"([^\"]*?)\"[^>]*?>(.*?)</a>(?:(?:(?!<p\\s+class=\"g\">).)*?<font\\s+size=\"\\-1\">\\s*(.*?)\\s*<font\\s+color=)?";
    static private Pattern mRegEx = null;
    /**
     * The greedy "<body.*" picks the last href that is followed by a bold "volgende" label.
     */
    static final private String kNextRegEx = "<body.*href=\"([^\"]*?)\"[^>]*?>.*?<b>volgende";
    static private Pattern mNextRegEx = null;
    /**
     * Matches a range line like "1 - 10</b> van circa <b>12.300</b>" and captures "12.300" as the
     * raw count text.
     */
    static final private String kNoResultsRegEx = "\\d+\\s*\\-\\s*\\d+</b>\\s+van\\s+circa\\s+<b>(.*?)</b>";
    static private Pattern mNoResultsRegEx = null;
    static final private String kSEName = "Startpagina";
    static final private String kSEURL = "http://startgoogle.startpagina.nl/";

    /**
     * Constructor
     */
    public Startpagina() {
        // The flag order is the reverse of Spray's. Here country search is off and language search
        // is on.
        AddSubSearchEngine(kSEName, kImagePath, "nl", "nl", false, true, "gen");
    }

    public void Init() {
        InitCountryLanguage(mProperties);
    }

    /**
     * Compose the query link that will be used to get the results - helper function
     *
     * @param query
     * @param pageNumber
     * @return URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL1(Query query, int pageNumber, String SEName) throws MalformedURLException, UnsupportedEncodingException {
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(SEName);
        if (seNameOption == null) { //the SE name is simple name(like: <Google>) without options
            return GetQueryURL(query, pageNumber, SEName, 0);
        } else {//the SE name contains options(like: <Google_fr>)
            return GetQueryURL(query, pageNumber, seNameOption.mSEName, seNameOption.mOption);
        }
    }

    /**
     * Compose the link we used to fetch the URLs
     *
     * @param query
     * @param pageNumber
     * @return URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN1(Query query, int pageNumber, String SEName) throws MalformedURLException, UnsupportedEncodingException {
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(SEName);
        if (seNameOption == null) { //the SE name is simple name(like: <Google>) without options
            return GetQueryURLForPageN(query, pageNumber, SEName, 0);
        } else {//the SE name contains options(like: <Google_fr>)
            return GetQueryURLForPageN(query, pageNumber, seNameOption.mSEName, seNameOption.mOption);
        }
    }

    /**
     * Get the link pointing to the next results page. - helper function
     * Overwrite if needed.
     *
     * @param HTMLpage
     * @return URL string or empty string when there's no next link
     * @throws Exception
     */
    public String GetNext1(String HTMLpage, String SEName) throws Exception {
        return GetNext(HTMLpage, GetSearchEngineName(SEName));
    }

    /**
     * helper function
     *
     * @param source
     * @return number of results as string
     * @throws Exception
     */
    public String ExtractResultsFromPage1(String source, String SEName) throws Exception {
        return ExtractResultsFromPage(source, GetSearchEngineName(SEName));
    }

    /**
     * helper function
     *
     * @param stringLink
     * @param allData
     * @throws Exception
     */
    public void GetURLsFromPage1(String stringLink, ArrayList allData, String SEName) throws Exception {
        GetURLsFromPage(stringLink, allData, GetSearchEngineName(SEName));
    }

    public String GetDisplayName(String SEName) {
        return AddLanguageCountryToDisplayName(GetDisplayName1(SEName), SEName, GetLanguage(SEName)[0], GetCountry(SEName)[0]);
    }

    /*
     * helper function
     */
    public String GetDisplayName1(String SEName) {
        return kSEName;
    }

    public String GetCategory(String SEName) {
        return mProperties.get(SEName).getCategory();
    }

    public String[] GetLanguage(String SEName) {
        return mProperties.get(SEName).getLanguage();
    }

    public String[] GetCountry(String SEName) {
        return mProperties.get(SEName).getCountry();
    }

    public boolean GetSearchInCountry(String SEName) {
        return mProperties.get(SEName).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String SEName) {
        return mProperties.get(SEName).isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration enu = mProperties.keys();
            while (enu.hasMoreElements())
                mSubSearchEngineList.add(enu.nextElement());
        }
        return mSubSearchEngineList;
    }

    /**
     * Compose the link we used to fetch the next URLs when we have more then one page
     *
     * @param query
     * @param pageNumber
     * @return URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query query, int pageNumber, String SEName) throws MalformedURLException, UnsupportedEncodingException {
        return GetQueryURLForPageN(query, pageNumber, SEName, GetSECountryLanguageOption(this, SEName));
    }

    /**
     * Compose the link we used to fetch the next URLs when we have more then one page
     *
     * @param query
     * @param pageNumber
     * @return URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query query, int pageNumber, String SEName, int countryLanguageOption) throws MalformedURLException, UnsupportedEncodingException {
        URL qUrl = GetQueryURL(query, 0, SEName, countryLanguageOption);
        if (qUrl == null)
            return null;
        if (pageNumber <= 1)
            return qUrl;

        String tempURL = qUrl.toString();
        // The offset is counted in results, not pages. For example, page 3 gives
        // start=(3-1)*10=20. This has to stay in step with kDefaultResultsPerPage.
        tempURL += "&start=" + ((pageNumber - 1) * kDefaultResultsPerPage);

        return new URL(tempURL);
    }

    /**
     * Get the approximation number for current search result position
     *
     * @param position
     * @return page number aproximation, 1-based
     */
    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    /**
     * Compose the query link that will be used to get the results
     *
     * @param query
     * @param pageNumber
     * @return URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(Query query, int pageNumber, String language) throws MalformedURLException, UnsupportedEncodingException {
        return GetQueryURL(query, pageNumber, language, GetSECountryLanguageOption(this, language));
    }

    /**
     * Compose the query link that will be used to get the results
     *
     * @param query
     * @param pageNumber
     * @return URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(Query query, int pageNumber, String language, int countryLanguageOption) throws MalformedURLException, UnsupportedEncodingException {
        String url;
        String encoding = "UTF-8";
        String urlTerms = URLEncoder.encode(query.GetName(), encoding);

        if (pageNumber == 0) {
            // Option 1 restricts results to Dutch-language pages through the source parameter.
            // Every other option value falls back to the plain query.
            if (countryLanguageOption == 1) {
                url = kSEURL + "index.php?q=" + urlTerms + "&source=nederlands";
            } else {
                url = kSEURL + "?q=" + urlTerms;
            }
        } else {
            // Any nonzero pageNumber depends on mNextPageURL having been set by an earlier
            // ExtractURLsFromPage call.
            url = mNextPageURL;
        }

        return new URL(url);
    }

    /**
     * Get the results from the current page
     *
     * @param source
     * @return number of results as string
     * @throws Exception
     */
    public String ExtractResultsFromPage(String source, String language) throws Exception {
        Matcher matcher = GetNoResultsRegExPattern().matcher(source);
        if (matcher.find()) {
            String resultsFound = matcher.group(1);
            return GetSearchResults(resultsFound);
        } else {
            return "0";
        }
    }

    /**
     * Extract the links for the URLs from current HTML Page
     *
     * @param HTMLpage
     * @param allData  - collection to add the URLs
     * @return true if this is the last page of the query - no more results
     * @throws Exception
     */
    public boolean ExtractURLsFromPage(String HTMLpage, ArrayList allData, String language) throws Exception {
        GetURLsFromPage(HTMLpage, allData, language);
        mNextPageURL = GetNext(HTMLpage, language);
        return IsLastPage(allData.size(), mNextPageURL, language, true);
    }

    /**
     * Get the next link
     *
     * @param HTMLpage
     * @return next link
     * @throws Exception
     */
    public String GetNext(String HTMLpage, String language) throws Exception {
        String next = LastPage(HTMLpage, GetNextRegExPattern());
        // Whitespace inside the captured link would make new URL or the request fail, so each
        // whitespace run becomes a single %20. An empty result, meaning no next page, is returned
        // unchanged.
        if (next.length() > 0)
            next = next.replaceAll("\\s+", "%20");
        return next;
    }

    /**
     * helper function
     *
     * @param stringLink - the HTML of each page
     * @param allData    - collection to add the URLs
     * @throws Exception
     */
    public void GetURLsTitleDescriptionFromPage(String stringLink, ArrayList allData, String SEName, boolean withDescription) throws Exception {
        // The suffixed name is reduced to the base engine name before parsing, just as the other
        // "1" helpers do.
        GetURLsFromPage(stringLink, allData, GetSearchEngineName(SEName), withDescription);
    }

    /**
     * @param stringLink - the HTML of each page
     * @param allData    - collection to add the URLs
     * @throws Exception
     */
    public void GetURLsFromPage(String stringLink, ArrayList allData, String language) throws Exception {
        // The default skips titles and descriptions, and only URLs are collected.
        GetURLsFromPage(stringLink, allData, language, false);
    }

    /**
     * @param stringLink    - the HTML of each page
     * @param allData       - collection to add the URLs
     * @param getCategories - get title and description if TRUE
     * @throws Exception
     */
    public void GetURLsFromPage(String stringLink, ArrayList allData, String language, boolean getCategories) throws Exception {
        // The charset given here must match GetEncoding, which is used when decoding extracted
        // values.
        GetURLs(allData, stringLink, GetRegExPattern(), "UTF-8", getCategories);
    }

    public boolean IsLastPage(int allDataSize, String nextPageURL, String language, boolean checkNextPage) throws Exception {
        // Unless checkNextPage is set, every page is reported as the last one.
        return IsLastPage(allDataSize, nextPageURL) || !checkNextPage;
    }

    /**
     * @return Search engine name
     */
    public String GetName() {
        return kName;
    }

    /**
     * Reads search engine's image
     *
     * @return Image icon
     */
    public ImageIcon GetImage(String language) {
        ImageIcon m_image;

        if (language == null) {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        } else {
            m_image = mImageObjects.get(language);
            if (m_image == null) {
                m_image = GetImageIcon(kImagePath);
                mImageObjects.put(language, m_image);
            }
            return m_image;
        }
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    public String GetImageName(String SEName) {
        return mProperties.get(SEName).getImagePath();
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegEx;
    }
}
