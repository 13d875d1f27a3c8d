/*
 * Adapts the AlltheWeb search engine to the shared SearchEngine framework. It builds query URLs
 * for a chosen page and sub-engine, and parses the HTML of result pages with regular expressions
 * to get the result count, the result URLs and the next-page link. The constructor registers three
 * sub-engines, and per-sub-engine data is then read from mProperties by name. The methods ending
 * in "1" first resolve their string argument through base-class helpers and then delegate to the
 * plain versions. The regex patterns are compiled on first use and cached in static fields shared
 * by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class AlltheWeb extends SearchEngine 
    implements ISearchEngine, ISearchEngine2,
    ISearchEngineResults, ISearchEngine3, ISearchEnginePageN,
    ISearchEngineParser, ISubmitter, ISearchEngine4 {
	
    /**
     * Results per page assumed when mapping a result position to a page number; GetQueryURL
     * computes its offset with its own literal 10.
     */
    private static final int kDefaultResultsPerPage = 10;
	
	/**
	 * Static patterns are compiled lazily by the private getters at the end of the class, so read
	 * them only through those getters.
	 */
	private static Pattern kRegExPattern;
    /**
     * Maps a country code to the pattern for the result count; InitHashRegEx fills only the "us"
     * key, so GetHashRegExResults falls back to it for every other country.
     */
    private Hashtable mRegExResults;
    private static Pattern kNextRegExPattern;
    private static Pattern kNoResultsRegExPattern;
    private static Pattern mUrlFromPage;
    private static final String kName = "AlltheWeb Engines";
    private static final String kImagePath = 
    	"com/evdevel/awebrank/searchengine/alltheweb.gif";
    
    public AlltheWeb() {
        // Must run before any call to GetHashRegExResults, which expects mRegExResults to exist.
        InitHashRegEx();
        
        // Each sub-engine is registered under its name with an icon path, two locale codes, two
        // flags and "gen"; the property getters below later read this data back by the same name.
        AddSubSearchEngine("AlltheWeb", kImagePath,
                "en", "us", 
                		false, true, "gen");
        AddSubSearchEngine("AlltheWeb.nl",
        		"com/evdevel/awebrank/searchengine/nl.gif", "nl", 
                "nl", false, true, "gen");
        AddSubSearchEngine("AlltheWeb.fr",
            "com/evdevel/awebrank/searchengine/fr.gif", "fr", 
                "fr", false, true, "gen");
    }
    
    /*
     * Returns the display name with the language and country appended
     */
    public String GetDisplayName(String aSearchEngine) {
        // Precondition: aSearchEngine must be a registered sub-engine name, because the language
        // and country arrays are read from its properties and indexed at 0.
        String displayName = GetDisplayName1(aSearchEngine);

        return AddLanguageCountryToDisplayName(
                displayName, 
                aSearchEngine, 
                GetLanguage(aSearchEngine)[0], 
                GetCountry(aSearchEngine)[0]);
    }
    
    public String GetDisplayName1(String aSearchEngine) {
        String displayName = null;

        // A dotted name other than "AlltheWeb.lang" is shown as the base name plus its first
        // country; for example "AlltheWeb.fr" is formatted from "AllTheWeb" and the country array
        // stored for "AlltheWeb.fr".
        if (aSearchEngine.indexOf(".") != -1
                && 
                !aSearchEngine.equals("AlltheWeb.lang")) {
            displayName = GetDisplayName("AllTheWeb", 
                    GetCountry(aSearchEngine)[0]);
        } else if (aSearchEngine.equals("AlltheWeb.lang")) {
            displayName = "AllTheWeb";
        } else {
            displayName = aSearchEngine;
        }

        return displayName;
    }
    
    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties prop = 
            mProperties.get(aSearchEngine);
        return prop.getCategory();
    }
    
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = 
            mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
    
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = 
            mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
    
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = 
            mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    /**
     * The same array instance is returned to every caller whatever the engine name, so a change
     * made by one caller is seen by all.
     */
    private static int []mPageOptions = {
        10, 25, 50, 75, 100    
    };
    
    public int []GetPageOptions(String aSearchEngine) {
        return mPageOptions;
    }
    
    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mImagePaths and cached; sub-engines added after the first
        // call are not included.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(
            Query aQuery, 
            int aPageNumber, 
            String aCountry) 
    throws MalformedURLException, UnsupportedEncodingException {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }
    
    public URL GetQueryURLForPageN(
            Query aQuery, 
            int aPageNumber, 
            String aCountry, 
            int aOption) 
    throws MalformedURLException, UnsupportedEncodingException {

        // Page numbers here are 1-based: zero or a negative page becomes page 1, and the page is
        // then turned into the 0-based index that GetQueryURL expects.
        if (aPageNumber <= 0) {
            aPageNumber = 1;
        }
        
        // Passes true so that GetSEResultsPerPage uses the default number of results per page.
        return GetQueryURL(aQuery, aPageNumber - 1, aCountry, aOption, true);
    }

	/**
	 * Converts a result position to a page number using 10 results per page.
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(
				aPosition, kDefaultResultsPerPage);
	}
	
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
    throws MalformedURLException, UnsupportedEncodingException {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option, false);
    }
    
    public URL GetQueryURL(
            Query aQuery, 
            int aPageNumber,
            String aCountry, 
            int aOption,
            boolean aDefaultResultsPerPage) 
    throws MalformedURLException, UnsupportedEncodingException {
        // aPageNumber is 0-based and the offset assumes 10 results per page; for example index 2
        // gives "&o=20". The query is encoded as ISO-8859-1, which matches the "cs" parameter.
        int startPage = aPageNumber * 10;
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        
        String url = "http://www.alltheweb.com/";
        url += "search?q=" + query + "&cat=web&cs=" + "ISO-8859-1"
               + "&o=" + startPage;
        
        int results = GetSEResultsPerPage(
                this, aCountry, aOption, aDefaultResultsPerPage);

        String pageOption = "&hits=" + results;

        url += pageOption;
        
        // Option 0 searches in any language; any other value restricts the search to the first
        // language of the sub-engine named by aCountry, which must therefore be registered.
        if (aOption == 0) {
            url += "&_sb_lang=any";
        } else {
            url += "&_sb_lang=" + GetLanguage(aCountry)[0];
        }
        
        return new URL(url);
    }

    public void Init() {
        InitCountryLanguage(mImagePaths, mProperties);
    }
    
	public URL GetQueryURL1(
            Query aQuery, 
            int aPageNumber, 
            String aCountry) 
    throws MalformedURLException, UnsupportedEncodingException {
	    
        // When the name cannot be resolved, aCountry is used as the engine name and option 0 is
        // used, which means any language.
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(
                aCountry);
        
        return GetQueryURL(aQuery, aPageNumber, 
                senameoption == null ?
                        aCountry : senameoption.mSEName,
                senameoption == null ? 
                        0 : senameoption.mOption, false);
    }
	
	public URL GetQueryURLForPageN1(
			Query aQuery, 
			int aPageNumber, 
			String aCountry) 
	throws MalformedURLException, UnsupportedEncodingException {
	    
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(
                aCountry);
        
        return GetQueryURLForPageN(aQuery, aPageNumber, 
                senameoption == null ?
                        aCountry : senameoption.mSEName,
                senameoption == null ? 
                        0 : senameoption.mOption);
	}
    
    public String GetNext1(String aPage, String aCountry) 
    throws Exception {
        // Resolves the sub-engine name before delegating; GetNext itself does not use the name.
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }
    
    public String ExtractResultsFromPage1(String aPage, String aSEName) 
    throws Exception {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
    }
    
    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
    throws Exception {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }

    /* 
     * Gets the number of results from alltheweb
     */
    public String ExtractResultsFromPage(String aPage, String aSEName)
    throws Exception {
        // The name is resolved again here, so the wrappers above resolve it twice before lookup.
        aSEName = GetSearchEngineName(aSEName);
        Pattern pattern = GetHashRegExResults(aSEName);

        Matcher matcher = pattern.matcher(aPage);
        boolean found = false;

        String noResults = null;

        // Only the first match counts; its group is normalised by GetSearchResults, and a page
        // without the count span reports "0".
        if (matcher.find()) {
            noResults = matcher.group(1);
            found = true;
            noResults = GetSearchResults(noResults);
        }

        if (found) {
            return noResults;
        } else {
            return "0";
        }
    }
    
    public boolean ExtractURLsFromPage(
            String aPage, 
            ArrayList aResult, 
            String aSEName)
    throws Exception {
        // Compares the list size before and after extraction, so "no new URLs" means this page
        // added nothing, even when aResult already held results.
        int prevResults = aResult.size();
        
        GetURLsFromPage(aPage, aResult, aSEName);
        
        // The next-page URL is stored on the instance and replaced on every call, so it always
        // refers to the page parsed most recently.
        mNextPageURL = GetNext(aPage, aSEName);
        
        boolean last = (prevResults == aResult.size());
        
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, 
                !last);
    }

    public String GetName() {
        return kName;
    }

    /*
     * Returns the icon for the given sub search engine, or the default icon
     */
    public ImageIcon GetImage(String aCountry) {
        // A null argument returns the default icon, loaded once and cached in mImage.
        if (aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        
        // Icons are cached per sub-engine name; on a cache miss the icon is loaded from kImagePath
        // and stored under aCountry.
        ImageIcon image = mImageObjects.get(aCountry);
        
        if (image != null) {
            return image;
        } else {
            image = GetImageIcon(kImagePath);            
            mImageObjects.put(aCountry, image);
        }
        
        return image;
    }
    
    /*
     * Returns the encoding of the search engine 
     */
    public String GetEncoding() {
        return "ISO-8859-1";
    }

    private void InitHashRegEx() {
        mRegExResults = new Hashtable();
        
        mRegExResults.put("us", GetNoResultsRegExPattern());
    }

    /**
     * @return Returns the results count pattern for the search engine's country,
     * falling back to the "us" one.
     */
    public Pattern GetHashRegExResults(String aSearchEngineName) {
        String country = null;
        
        // A name without a dot is treated as "us"; otherwise the first country of the sub-engine
        // is used. For example "AlltheWeb.nl" looks up its country, finds no entry and gets the
        // "us" pattern.
        if (aSearchEngineName.indexOf(".") == -1) {
            country = "us";
        } else {
            country = GetCountry(aSearchEngineName)[0];
        }

        Pattern result = (Pattern)mRegExResults.get(country);

        if (result == null) {
            return (Pattern)mRegExResults.get("us");
        } else {
            return result;
        }
    }
    
    /* 
     * Returns the image path of the given sub search engine
     */
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /*
     * Gets the next page's url
     */
    public String GetNext(String aPage, String aSearchEngineName) 
    throws Exception {
        // LastPage applies the next-link pattern; a null result means the page has no Next link.
        String next = LastPage(aPage, GetNextRegExPattern());
        
        if (next != null) {
            // The link is decoded only when it contains an encoded colon ("%3a" or "%3A"), and
            // then each run of whitespace becomes "+"; for example "a  b" becomes "a+b".
            if (next.indexOf("%3a") != -1 
                    || next.indexOf("%3A") != -1) {
                next = URLDecoder.decode(next, "ISO-8859-1");
            }
                
            next = next.replaceAll("\\s+", "+"); 
        }
        
        return next;
    }

    /*
     * Gets the urls from the page and stores them into aResult
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
    throws Exception {
        // When the "Web Results" header is present, URLs are taken only from the text after it;
        // without it the whole page is scanned.
        Matcher matcher = GetUrlFromPageResultsPattern().matcher(aPage);
                
        if (matcher.find()) {
            GetURLs(aResult, matcher.group(1), 
                    GetRegExPattern(), "ISO-8859-1");
        } else {
            GetURLs(aResult, aPage, 
                    GetRegExPattern(), "ISO-8859-1");
        }
    }

    public boolean IsLastPage(
            int aResultSize, 
            String aNextPageURL,
            String aSEName,
            boolean aNewResults)
    throws Exception {
	    // The last page is reached when this page added no URLs or when the next link is missing
	    // or blank; aResultSize and aSEName are not used.
	    return !aNewResults 
        || (aNextPageURL == null)
        || aNextPageURL.trim().length() == 0;
    }

    /**
     * All sub-engines share one submission URL and one group parent, whatever name is passed.
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return 
            "http://submit.search.yahoo.com/free/request";
    }
    
    public String GetGroupParent(String aSubSearchEngineName) {
        return 
            "Yahoo";
    }
    
    public String GetDescriptionURL(String aSearchEngineName) {
        return "alltheweb.html";
    }
    
    public String GetImageURL(String aSearchEngineName) {
        return "alltheweb.gif";
    }

    /**
     * Captures the text of each resURL span; the lazy group together with DOTALL keeps each match
     * inside a single span, even one that spans several lines.
     */
    private Pattern GetRegExPattern() {
        if (kRegExPattern == null) {
            kRegExPattern = Pattern.compile(
                     "<span\\s+class=\"resURL\">(.*?)</span>", 
                     Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return kRegExPattern;
    }

    private Pattern GetNextRegExPattern() {
        if (kNextRegExPattern == null) {
            kNextRegExPattern = Pattern.compile(
                     "Result\\sPage.*href=\"(?:http://\\S+[.](?:rds.yahoo)" +
                     "[.]\\S+?(?:/[*][*]))*(.*?)\"\\sclass=\"rnavLink\">Next</a>", 
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return kNextRegExPattern;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (kNoResultsRegExPattern == null) {
            // Group 1 is the content of the ofSoMany span without the whitespace around it.
            kNoResultsRegExPattern = Pattern.compile(
                     "<span\\s+class=\"ofSoMany\">\\s*(.*?)\\s*</span>", 
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return kNoResultsRegExPattern;
    }

    private Pattern GetUrlFromPageResultsPattern() {
        if (mUrlFromPage == null) {
            // Group 1 is everything after the "Web Results" header to the end of the page, thanks
            // to DOTALL and the greedy ".*".
            mUrlFromPage = Pattern.compile(
                    ">Web\\s+Results</b></span>(.*)", 
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mUrlFromPage;
    }
}
