/*
 * Builds query URLs for one web search service and scrapes its result pages in two modes that
 * share instance state. GetQueryURL starts a backlink search for a link. GetQuery starts a keyword
 * search, which can be routed to an Italian or Japanese host. Each of these calls sets
 * mFindLinkPartners, mLang, mPrefixForNext or mEncoding, and GetNext, GetURLsFromPage and
 * GetEncoding read those fields afterwards. A query method must therefore run before the page
 * methods, and the page methods follow whichever query ran last. Result and next-page links are
 * pulled out with regular expressions chosen by mLang; the country-specific ones are compiled
 * lazily into static fields.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/*
 * Excite search engine
 */
public class Excite extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry{

    /**
     * Group 1 is the quoted status-bar text set in each result anchor's mouse-over handler, and
     * GetURLs receives it as the result link. This pattern is used when mLang is null or
     * unrecognised.
     */
    private static final Pattern kRegExPattern = Pattern.compile("class=(?:\"|')resultsLink(?:\"|')\\s+onMouseOver=(?:\"|')window\\.status=(?:\"|')(.*?)(?:\"|');\\s*return", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The greedy leading <html.* makes find() settle on the last href before a "Next" label on the
     * page, so the final such link wins.
     */
    private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"(?:\\s+id=\"nextPagetop\")*>Next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Captures what follows "<n> of" up to the closing span. For example, "1 - 10 of 2,500</span>"
     * gives "2,500" to ExtractResultsFromPage.
     */
    private static final Pattern mExtractPattern = Pattern.compile("\\d+\\s+of\\s+(.*?)</span>" , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/excite.gif";
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    /**
     * Maps each sub-engine key to its icon resource path. The map is shared by all instances and
     * replaced by every constructor call.
     */
    private static Hashtable mImagePaths;
    /**
     * Caches loaded icons by key and is filled on demand by GetImage. Constructing a new instance
     * empties it for every instance.
     */
    private static Hashtable mImageObjects;
    /**
     * Host joined to next-page links in keyword mode; it is empty for a plain web search.
     */
    private String mPrefixForNext;
    private ArrayList mLanguages;
    private ArrayList mCountries;
    /**
     * Reported by GetEncoding and passed to GetURLs. GetQuery resets it to UTF-8 and switches it
     * to Shift-JIS only for the Japanese host.
     */
    private String mEncoding = "UTF-8";
    /**
     * Holds "it", "jp" or null. It selects the scraping patterns and, for "it", the page trimming
     * in GetURLsFromPage.
     */
    private String mLang = null;

    public Excite() {
        super();

        // These tables are static, so each construction replaces the shared tables and drops icons
        // cached through earlier instances.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Excite", kImagePath);
    }

    @Override
    public String GetNext(String pageContent, String lastUrl) throws Exception
    {
        // The next-page link is searched with the pattern for the current mLang.
        String next = LastPage(pageContent, GetNextRegExPattern());

        // In keyword mode the link is joined with the host chosen by GetQuery. In link mode it is
        // used as the pattern returned it.
        if (mFindLinkPartners)
            next = GetNextWithPrefix(mPrefixForNext, next);

        // Each run of whitespace becomes one %20; for example, "q=a  b" gives "q=a%20b".
        return next.replaceAll("\\s+", "%20");
    }

    @Override
    public void GetURLsFromPage(String pageContent, ArrayList urlList, HashSet urlBlackHash, String link)
            throws Exception {
        // Both branches extract with the mLang pattern and the current encoding; they differ only
        // in how much of the page is scanned.
        if(mFindLinkPartners){

            String omitSponsored = null;
            // Only the Italian mode trims the page. Group 1 keeps the text from the last results
            // list to the closing html tag, so markup before that list is not scanned.
            if(mLang == "it"){
                Matcher m = GetOmitSponsoredPattern().matcher(pageContent);
                // If no results list is found, the whole page is scanned.
                if(m.find()){
                    omitSponsored = m.group(1);
                }
                else
                    omitSponsored = pageContent;
            }
            else
                omitSponsored = pageContent;

            GetURLs(urlList, urlBlackHash, omitSponsored,
                    GetRegExPattern(), GetEncoding());
        }
        else
        {
            // use base class method
            GetURLs(urlList, urlBlackHash, pageContent,
                    GetRegExPattern(), GetEncoding());
        }
    }

    @Override
    public boolean IsLastPage(int count, String pageContent, String lastUrl, boolean moreLinks)
            throws Exception
    {
        // Ends when the base-class check on count and page reports the end, or when the caller
        // reports that the last page gave no more links.
        return IsLastPage(count, pageContent) ||  !moreLinks;
    }

    @Override
    public URL GetQueryURL(String linkCommaLink, int startIndex, String proxyAddress)
            throws MalformedURLException,
            UnsupportedEncodingException {

        String linkQuery = null;

        // Encoding and then rewriting yields the path form used below. For example, "x.com/a"
        // becomes "x.com%2Fa", then "x!FEcom%2Fa", then "x!FEcom!2Fa".
        linkQuery = URLEncoder.encode(linkCommaLink, "UTF-8");
        linkQuery = linkQuery.replaceAll("\\.", "!FE");
        linkQuery = linkQuery.replaceAll("%", "!");
        String query = "http://msxml.excite.com/";

        String sLink = new String("link:");

        // Yields "link!3A", the same "!" escaping applied to the operator's colon.
        sLink = sLink.replaceAll("[:]", "!3A");
        // Link-search mode: GetNext and GetURLsFromPage then skip the country prefix and the
        // sponsored-link trimming, and the generic patterns apply.
        mFindLinkPartners = false;
        mLang = null;

        // Only the first page gets a search path; any other startIndex returns the bare host URL.
        // The escaped scheme is added here, so "x.com" ends up as "http!3A!2F!2Fx!FEcom" in the
        // path.
        if (startIndex == 0)
            query += "excite/ws/results/Web/" + sLink + "http!3A!2F!2F" + linkQuery + "/1/0/0/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";

        return new URL(query);
    }

    /**
     * True after GetQuery and false after GetQueryURL. GetNext and GetURLsFromPage read it.
     */
    private boolean mFindLinkPartners = false;

    @Override
    public String GetName() {
        return "Excite";
    }

    @Override
    public ImageIcon GetImage(String key) {
        // A null key returns the single default icon, which is loaded once and shared by all
        // instances; other keys go through the per-key cache.
        if (key == null) {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);

            return mImage;
        }
        String imgPath = (String) mImagePaths.get(key);
        ImageIcon image = (ImageIcon) mImageObjects.get(key);

        // The icon is loaded on the first request for its key. A key absent from mImagePaths
        // passes a null path to GetImageIcon.
        if (image == null) {
            image = GetImageIcon(imgPath);
            mImageObjects.put(key, image);
        }

        return image;
    }

    @Override
    public String GetEncoding() {
        return mEncoding;
    }

    @Override
    public int ExtractResultsFromPage(String content, String query) throws Exception {

        Matcher m = mExtractPattern.matcher(content);
        String number = new String("");
        boolean found = false;

        // Only the first match counts, and no match yields 0. If the text returned by
        // GetSearchResults is not a plain integer, parseInt throws NumberFormatException.
        if (m.find()) {
            number = m.group(1);
            found = true;
        }

        number = GetSearchResults(number);

        if (found)
            return Integer.parseInt(number);
        else
            return 0;
    }

    @Override
    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys present at that time and kept in a static field. It therefore
        // holds just "Excite", and later constructions do not rebuild it.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while (keys.hasMoreElements())
                mSubSearchEngineList.add(keys.nextElement());
        }

        return mSubSearchEngineList;
    }

    @Override
    public String GetDisplayName(String key) {
        return "Excite";
    }

    @Override
    public boolean IsUpdateAvailable() {
        return true;
    }

    @Override
    public URL GetQueryURL(String linkCommaLink, int startIndex, String proxyAddress, Object oCountry) {
        // The country-aware link search is not supported here and yields null.
        return null;
    }

    @Override
    public URL GetQuery(String keywords, String lang, HashMap seParams, int startIndex) throws MalformedURLException {
        String linkQuery;
        // Switches to keyword mode and restores UTF-8, so a previous Japanese query does not leave
        // Shift-JIS behind.
        mFindLinkPartners = true;
        mEncoding = "UTF-8";

        linkQuery = null;
        try {
            // The keywords are encoded before any branch below changes mEncoding, so they are
            // UTF-8 encoded in every mode. If encoding fails, the raw keywords are used.
            linkQuery = URLEncoder.encode(keywords,GetEncoding());
        } catch (UnsupportedEncodingException ex1) {
            linkQuery = keywords;
        }


        // Default web-search URL, with the keywords placed inside the path.
        String query = "http://msxml.excite.com/excite/ws/results/Web/";
        query += linkQuery + "/1/0/0/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";

        SELangCountryParam langCountryParam = (SELangCountryParam) seParams.get(LANG_SEARCH);
        // A missing language parameter or an explicit web search keeps the default URL, no prefix
        // and the generic patterns.
        if(langCountryParam == null || langCountryParam.GetWebSearch()){
            mPrefixForNext = "";
            mLang = null;
        }
        else {
            // A country search is checked first, so the language setting is considered only when
            // no country search is requested.
            if(langCountryParam.GetSearchInCountry()){
                String country = langCountryParam.GetSearchCountry();
                if(country.equals("it")){
                    mPrefixForNext = "http://search.excite.it";
                    query = mPrefixForNext + "/web?q=";
                    mLang = "it";
                }
                else if(country.equals("jp")){
                    mPrefixForNext = "http://www.excite.co.jp";
                    query = mPrefixForNext + "/search.gw?lk=excite_jp&c=web&target=combined&pref=all&search=";
                    mEncoding = "Shift-JIS";
                    mLang = "jp";
                }
            }
            else if(langCountryParam.GetSearchInLanguage()){
                String lang1 = langCountryParam.GetSearchLanguage();
                // The language code "ja" maps to the same "jp" mode and Shift-JIS as the country
                // "jp".
                if(lang1.equals("it")){
                    mPrefixForNext = "http://search.excite.it";
                    query = mPrefixForNext + "/web?l=it&q=";
                    mLang = "it";
                }
                else if(lang1.equals("ja")){
                    mPrefixForNext = "http://www.excite.co.jp";
                    query =  mPrefixForNext + "/search.gw?&target=combined&look=excite_jp&Language=japanese&search=";
                    mLang = "jp";
                    mEncoding = "Shift-JIS";
                }
            }
            // The country and language hosts take the keywords as the last query parameter; for
            // example, "red car" is appended as "red+car".
            query += linkQuery;
        }
        return new URL(query);
    }

    @Override
    public HashMap GetQueryParameters(String key) {
        return new HashMap();
    }

    @Override
    public String GetParameterDescription(String key, int paramNumber) {
        return "";
    }

    @Override
    public String GetValueDescription(String key, int paramNumber, int pos) {
        return "";
    }

    @Override
    public int GetMaxParameterIndex() {
        return 0;
    }

    @Override
    public int[] GetParameterType(int paramNumber) {
        return null;
    }

    @Override
    public void BuildSEParameters() {

    }

    @Override
    public ArrayList GetLanguages() {
        // Language codes offered for GetQuery's language branch, built once per instance. The "ja"
        // here corresponds to "jp" in GetCountries.
        if(mLanguages != null)
            return mLanguages;

        mLanguages = new ArrayList();
        mLanguages.add("it");
        mLanguages.add("ja");
        return mLanguages;
    }

    @Override
    public ArrayList GetCountries() {
        if(mCountries != null)
            return mCountries;

        mCountries = new ArrayList();
        mCountries.add("it");
        mCountries.add("jp");
        return mCountries;
    }

    /**
     * mLang is set only by GetQuery; a link search or a plain web search clears it.
     */
    private Pattern GetRegExPattern(){
        // null is checked first because equals cannot be called on it. Any other unrecognised
        // value also falls back to the generic pattern.
        if(mLang == null)
            return kRegExPattern;
        if(mLang.equals("jp"))
            return GetRegExJPPattern();
        else if(mLang.equals("it"))
            return GetRegExITPattern();
        else
            return kRegExPattern;
    }

    private Pattern GetNextRegExPattern(){
        if(mLang == null)
            return kNextRegExPattern;
        if(mLang.equals("jp"))
            return GetNextRegExJPPattern();
        else if(mLang.equals("it"))
            return GetNextRegITPattern();
        else
            return kNextRegExPattern;
    }

    /**
     * Both are compiled on first use and shared by all instances.
     */
    private static Pattern mRegExJP;
    private static Pattern mNextRegExJP;
    private Pattern GetRegExJPPattern(){
        // Captures the href of each hit block. It skips an optional prefix ending in "?u=" and
        // stops before an optional "%26url%3D" tail.
        if(mRegExJP == null)
            mRegExJP = Pattern.compile("</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)\\s+class=\"hit\">\\s+<a\\s+href=\"(?:[^>]*?\\?u=)*(.*?)(?:%26url%3D[^>]*?)*\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExJP;
    }

    private Pattern GetNextRegExJPPattern(){
        // The greedy start picks the last link on the page whose text ends in "&gt;&gt;".
        if(mNextRegExJP == null)
            mNextRegExJP = Pattern.compile("<html.*<a\\s+href=\"*([^\"]*?)\"*>[^<]*?&gt;&gt;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegExJP;
    }

    private static Pattern mOmitSponsored;
    private final static String kOmitSponsored = "<html.*<ul\\s+class=(?:\"|')results(?:\"|')>(.*?)</html>";
    private Pattern GetOmitSponsoredPattern(){
        if(mOmitSponsored == null)
            mOmitSponsored = Pattern.compile(kOmitSponsored, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mOmitSponsored;
    }

    private static Pattern mRegExIT;
    private static Pattern mNextRegExIT;
    private Pattern GetRegExITPattern(){
        // Skips an optional prefix on the listed hosts that ends in "&u=", then captures the rest
        // up to one of the listed attribute endings.
        if(mRegExIT == null)
            mRegExIT = Pattern.compile("<a\\s+class=\"[^\"]*?\"\\s+href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\"|\"\\s+target=\"blank\">)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExIT;
    }


    private Pattern GetNextRegITPattern(){
        // The greedy start picks the last link of class "next" labelled "successiva".
        if(mNextRegExIT == null)
            mNextRegExIT = Pattern.compile("<html.*<a\\s+class=\"next\"\\s+href=(?:\"|')(.*?)(?:\"|')[^>]*?>successiva", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegExIT;
    }

    @Override
    public String GetDisplayCountryString(String country){
        return GetDisplayCountryStringSE(country);
    }

    @Override
    public String GetDisplayLanguageString(String language) {
        return GetDisplayLanguageStringSE(language);
    }
}
