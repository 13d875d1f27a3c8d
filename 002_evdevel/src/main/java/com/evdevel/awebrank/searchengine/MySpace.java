/*
 * Builds MySpace site-search request URLs and scrapes the result pages for two sub-engines, a web
 * search ("MySpace") and a video search ("MySpace.video"), both registered in the constructor. A
 * caller gets a URL from GetQueryURL or GetQueryURLForPageN and fetches that page. It then passes
 * the HTML to ExtractURLsFromPage for the result links and to ExtractResultsFromPage for the total
 * count. The sub-engine name passed in selects which regular expression is applied. Compiled
 * patterns are kept in static fields, created on first use and shared by every instance.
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

public class MySpace extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
    /**
     * Page size used both to turn a page number into the &s= offset and to estimate a page from a
     * result position.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " MySpace";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/myspace.gif";
    private static Pattern mRegEx;
    /**
     * Captures the href of the first link inside each videoInfo div; the lazy group stops at the
     * first closing quote.
     */
    private static final String kRegExVideo = "<div\\s+class=\"videoInfo\"><a\\s+href=\"(.*?)\">";
    private static Pattern mRegExVideo;
    /**
     * Captures the total that follows the shown range, so for "Displaying 1-10 of 1,234 results"
     * group 1 is "1,234".
     */
    private static final String kNoResultsRegExVideo = "class=\"displaySummary\">\\s+Displaying\\s+<span\\s+class=\"searchTerm\">\\d+\\-\\d+</span>\\s+of\\s+(.*?)\\s+results";
    private static Pattern mNoResultsRegEx;
    private static Pattern mNoResultsRegExVideo;
    
    // search engine names
    private static final String kSEName = "MySpace";
    private static final String kVideoSEName = "MySpace.video";

    public MySpace() {
        
        //               sub search engine                    image path                                            language   country  default  special  category
        AddSubSearchEngine(kSEName,                            kImagePath,            "en", "us", false,   false,   "gen");
        AddSubSearchEngine(kVideoSEName,                       kImagePath,            "en", "us", false,   false,   "video");
    }
    
 
    /**
     * Any name other than kSEName, including an unregistered one, yields the video label.
     */
    public String GetDisplayName(String aSearchEngine) {
        if(aSearchEngine.equals(kSEName))
            return "MySpace";
        else
            return "MySpace Video";
   }

    /**
     * This getter and the ones below read the properties registered for the sub-engine name by
     * AddSubSearchEngine in the constructor.
     */
    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }
    
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
    
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
    
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }
    
    /**
     * Built once from the keys of mImagePaths and then cached, so sub-engines added after the
     * first call are not listed.
     */
    public ArrayList GetSubSearchEngineList() {
        if(mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while(en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }
        return mSubSearchEngineList;
    }     
   
    
    /**
     * Always starts from the first-page URL and adds an offset of (aPageNumber - 1) * 10. For
     * example, page 3 appends "&s=20", while pages 0 and 1 return the base URL unchanged.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        // Page 0 is requested so the base URL carries pg=1; later pages differ only by the
        // appended s offset.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if(url == null)
            return null;
        if(aPageNumber <= 1)
            return url;
        String str = url.toString();
        str +="&s=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * aCountry carries the sub-engine name here: "MySpace" adds type=Web, "MySpace.video" adds
     * type=MySpaceTV, and any other value leaves type off. aPageNumber is zero-based, so 0 gives
     * pg=1. The query is form-encoded as UTF-8, so "red car" becomes "red+car".
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        String query = null;
        if(aCountry.equals(kSEName)) {
            query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        } else {
            query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        }
//        http://searchservice.myspace.com/index.cfm?fuseaction=sitesearch.results&qry=this&submit=search&pg=1
        String url = "http://searchservice.myspace.com";
        url +="/index.cfm?fuseaction=sitesearch.results&qry=" + query + "&submit=Search&pg=" + (aPageNumber + 1);
        if(aCountry.equals(kSEName)) {
            url += "&type=Web";
        } else if(aCountry.equals(kVideoSEName)) {
//            http://searchservice.myspace.com/index.cfm?fuseaction=sitesearch.results&qry=this&type=MySpaceTV
            url += "&type=MySpaceTV";
        }
        return new URL(url);
    }

    /**
     * Picks the count pattern by suffix: "MySpace" ends with kSEName while "MySpace.video" does
     * not, so video pages use their own pattern. Group 1 holds the raw total, which
     * GetSearchResults turns into the returned string; a page without a match yields "0".
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {

        Pattern pattern = null;
        if(aSEName.endsWith(kSEName)) {
            pattern = GetNoResultsRegExPattern();
        } else {
            pattern = GetNoResultsRegExVideoPattern();
        }
        
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        if (matcher.find()) {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        return "0";
    }

    /**
     * Collects links into aResult first, then stores GetNext's value, which is null here, in
     * mNextPageURL. IsLastPage receives true for aNewResults, so this returns false.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }
    
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        return null;
    }

    /**
     * Unlike ExtractResultsFromPage this uses an exact match, so only "MySpace" reads web links
     * and every other name reads video links.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        if(aSEName.equals(kSEName)) {
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");   
        } else {
            GetURLs(aResult, aPage, GetRegExVideoPattern(), "UTF-8");
        }
    }
   
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return !aNewResults;
    }

    public String GetName() {
        return kName;
    }

    /**
     * A null key shares the single mImage; any other key gets its own icon, loaded once and cached
     * in mImageObjects.
     */
    public ImageIcon GetImage(String aCountry) {
        if(aCountry == null) {
            if(mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon image = mImageObjects.get(aCountry);
        if(image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }
        return image;
    }
    
    public String GetEncoding() {
        return "UTF-8";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }
    
    
    /**
     * Matches the anchor right after a webResults element and captures its href; an id attribute
     * must follow the href for a match.
     */
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile("class=\"webResults\">\\s+<a\\s+href=\"(.*?)\"\\s+id=[^>]*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
   }
    
    private Pattern GetRegExVideoPattern() {
        if (mRegExVideo == null) {
            mRegExVideo = Pattern.compile(kRegExVideo, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegExVideo;
    }
   
    /**
     * Web count pattern: the number captured after "of" must be followed by "results for", unlike
     * the video pattern, which requires the Displaying prefix instead.
     */
    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile("<span\\s+class=\"searchTerm\">\\d+\\-\\d+</span>\\s+of\\s+(.*?)\\s+results\\s+for", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegEx;
    }
    
    private Pattern GetNoResultsRegExVideoPattern() {
        if (mNoResultsRegExVideo == null) {
            mNoResultsRegExVideo = Pattern.compile(kNoResultsRegExVideo, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExVideo;
    }
   
}
