/*
 * Builds query URLs for the Mynet search site and scrapes its result pages for a single
 * sub-engine, "Mynet", set to Turkish language and country. The first-page URL carries the encoded
 * query plus a restriction chosen by an option: all words, language or country. For later pages
 * GetQueryURL returns mNextPageURL, which ExtractURLsFromPage fills from the next-page link in the
 * page just parsed, so pages must be parsed in order. Methods ending in 1 first split a combined
 * name into a sub-engine name and an option through the base class, then delegate. Query encoding
 * and link scraping both use ISO-8859-1.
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

public class Mynet extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
                                                 ISearchEnginePageN, ISearchEngineParser, ISubmitter, 
                                                 ISearchEngine4 {
    /**
     * Used only to estimate a page from a result position; paging itself uses &start= with the
     * page number or the scraped next link.
     */
    private static final int kDefaultResultsPerPage = 20;
    private static final String kName = "Mynet Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/tr.gif";
    private static final String kSEURL = "http://arama.mynet.com/";

    // 	<td class="content1"><a href="..." class="linkr">
    private static final String kRegEx = "<td\\s+class=\"content1\"><a\\s+href=\"(.*?)\"\\s+class=\"linkr\">";
    private static Pattern mRegEx;
    /**
     * With DOTALL the greedy <html.* prefix spans the whole page before backtracking, so the match
     * settles on the last link whose strong label fits, and group 1 is that link's href.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">\\s+<strong\\s+style=\"font-size\\:\\d+px;\\s+color:[^\"]*?\">Sonraki";
    private static Pattern mNextRegEx;
    /**
     * Group 1 is the text inside the strong tag that comes before the strong range of the form "1
     * - 20 ".
     */
    private static final String kNoResultsRegEx ="&nbsp;<strong>(.*?)</strong>&nbsp;son..tan&nbsp;<strong>\\d+\\s+-\\s+\\d+\\s+</strong>";
    /**
     * Unlike the other patterns this cache is per instance, so each Mynet object compiles it once.
     */
    private Pattern mNoResultsRegEx;
    
    public Mynet() {
        //                sub search engine                 image path                                            language   country  default  special  category 
        AddSubSearchEngine("Mynet",                      kImagePath,            "tr", "tr", true,    true, "gen"); 
    }

    /**
     * Runs InitCountryLanguage over the image paths and properties registered in the constructor.
     */
    public void Init() {
        InitCountryLanguage(mImagePaths, mProperties);
    }
    
   /**
    * When the name cannot be split into sub-engine and option, aCountry is used as the name with
    * option 0, which selects the all-words form.
    */
   public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        SearchEngine.SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
    }
 
    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        SearchEngine.SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
    }
    
    /**
     * Maps the combined name to its sub-engine name before reading the next link.
     */
    public String GetNext1(String aPage, String aCountry) throws Exception {
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }
    
    /**
     * aSEName is not used; the single count pattern serves the one sub-engine. Returns the group-1
     * text after GetSearchResults, or "0" when the count text is absent.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);

        if (matcher.find()) {
            String noResults = null;

            int group =  1;
            noResults = matcher.group(group);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        return "0";
    }
    
    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception {
        return ExtractResultsFromPage(aPage, aSEName);
    }
    
    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }
    
    /**
     * Adds the first listed language and country to the fixed "Mynet" label.
     */
    public String GetDisplayName(String aSearchEngine) {
        String displayName = GetDisplayName1(aSearchEngine);
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }
    
    public String GetDisplayName1(String aSearchEngine) {
        return "Mynet";
    }
    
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
    * Derives the option from aCountry through GetSECountryLanguageOption before building the URL.
    */
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }
    
   /**
    * Always rebuilds the first-page URL and appends the page number itself, not a result offset:
    * page 3 gives &start=3, and pages 0 and 1 return the base URL. Because page 0 is passed,
    * mNextPageURL is never read on this path.
    */
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if(url == null)
            return null;
        if(aPageNumber <= 1) 
            return url;

        String str = url.toString();
        str += "&start=" + aPageNumber;
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }
    
    /**
     * Encodes the query as ISO-8859-1 to match GetEncoding. The option fills the i parameter: 0
     * repeats the query and adds wo=all (q=foo&i=foo&wo=all), 1 gives i=lr%3Dlang_tr, 2 gives
     * i=cr%3DcountryTR, and any other value leaves i empty. A non-zero page ignores the query and
     * returns mNextPageURL from the last ExtractURLsFromPage call.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        
//http://arama.mynet.com/search.aspx?pg=q&kw=&news=ALL&q=plinia&i=
        String url = null;
        url = kSEURL;

        // Only the first page has query parameters
        // the following pages use the next page url extracted from the previous page
        if(aPageNumber == 0) {
            url = url + "search.aspx?pg=q&kw=&news=ALL&q=" + query + "&i=";
            switch (aOption) {
            case 0:
                url = url + query + "&wo=all";
                break;
            case 1:
                url = url + "lr%3Dlang_tr";
                break;
            case 2:
                url = url + "cr%3DcountryTR";
                break;
            default:
                 break;  
            }
        } else
            url = mNextPageURL;

        return new URL(url);
   }
  
    /**
     * The next link is saved to mNextPageURL here, so a later GetQueryURL call with a non-zero
     * page can use it. IsLastPage then decides from the result count and that link.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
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
        return "ISO-8859-1";
    }

    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }
    
  
    /**
     * LastPage applies the next-page pattern to the page, and its result is passed with kSEURL to
     * GetNextWithPrefix.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        // Every sub-engine name reads links with the same pattern, decoded as ISO-8859-1.
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }


    /**
     * Ignores aSEName and aNewResults and decides only from the result count and the next-page
     * URL.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return IsLastPage(aResultSize, aNextPageURL);
    }   
    
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com";
    }

    public String GetGroupParent(String aSubSearchEngineName) {
        return null;
    }
    
    public String GetDescriptionURL(String aSearchEngineName) {
        return "Mynet.html";
    }
    
    public String GetImageURL(String aSearchEngineName) {
        return "Mynet.gif";
    }

    /**
     * Captures the href of each anchor with class linkr placed directly in a content1 cell.
     */
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
   }
    
    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNextRegEx;
   }
    
    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                              Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegEx;
    }
   
}
