/*
 * Connects the Zoznam directory search to the shared search engine framework. It builds
 * windows-1250 encoded query URLs, reads the reported result count, pulls result links out of each
 * page and finds the link to the next page. ExtractURLsFromPage stores the raw next-page link in
 * mNextPageURL, and GetQueryURL appends that link to kSEURL for any page number other than 0, so
 * result pages have to be parsed in order. The three regular expressions are compiled on first use
 * and held in static fields shared by all instances.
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

public class Zoznam extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
    
    /**
     * Results per page that the offset and page-estimate arithmetic assume; changing it shifts
     * every computed "&of=" offset.
     */
    private final static int kDefaultResultsPerPage = 10;
    
    private final static String kName = " Zoznam";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/zoznam.gif";
    private final static String kSEURL = "http://zoznam.sk/";
    
    /**
     * Group 1 is the href of an anchor with class link_title inside a div of class link or
     * link_right, optionally after an inner div; the lazy [^>]*? parts allow other attributes
     * before and after the class attribute.
     */
    private final static String kRegEx = "<div\\s+class=\"link(?:_right)*\">\\s+(?:<div>)*\\s+<a\\s+href=\"(.*?)\"[^>]*?class=\"link_title\"[^>]*?>";
    private static Pattern mRegExPattern;
    
    /**
     * The greedy "<html.*" makes the match take the last link before a "&raquo;" marker, so group
     * 1 is the link closest to the end of the page.
     */
    private final static String kNextRegEx = "<html.*href=(?:'|\")(.*?)(?:'|\")>.*?&raquo;(?:&raquo;)*\\s*</a>";
    private static Pattern mNextRegExPattern;
    
    /**
     * Group 1 is the total shown after the word z, up to the closing b tag; for "Zobrazujem odkazy
     * 1 - 10 z 250</b> " it captures "250", and the optional range group lets the text match with
     * or without the "1 - 10" span.
     */
    private final static String kNoResultsRegEx = "Zobrazujem\\s+odkazy\\s+(?:\\d+\\s+-\\s+\\d+\\s+)*z\\s+(.*?)</b>\\s+";
    private static Pattern mNoResultsRegExPattern;
    
    /**
     * Creates a new instance of Zoznam
     */
    public Zoznam() {
        // The sub search engine is registered without the leading space of kName
        AddSubSearchEngine("Zoznam", kImagePath, "sk", "sk", false, false, "gen");
    }
    
    
    public String GetDisplayName(String aSearchEngine) {
        return "Zoznam";
    }
    
    public String GetCategory(String aSearchEngine) {
        // The name must be one registered through AddSubSearchEngine, because the looked-up
        // properties are used without a null check; the same holds for the getters below.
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
    
    
    
    public ArrayList GetSubSearchEngineList() {
        // The list is built once from the keys of mImagePaths and then cached, so sub search
        // engines added after the first call never appear in it.
        if ( mSubSearchEngineList == null ) {
            
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while ( en.hasMoreElements() ) {
                mSubSearchEngineList.add ( en.nextElement() );
            }
            
        }
        
        return mSubSearchEngineList;
    }
    
    
    /**
     * Builds the URL for obtaining the results of
     * a query on the given page.
     * @param aQuery The <code>Query</code> to search for.
     * @param aPageNumber The page number; pages up to 1 give the first page
     * @return The <code>URL</code> object that can be used to
     * ask the search engine about results for this query
     */
    
    
    public URL GetQueryURLForPageN ( Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        // Passing page 0 makes GetQueryURL build the first-page search URL from the query text
        // instead of using the stored next-page link.
        URL url = GetQueryURL ( aQuery, 0, aCountry );
        
        if (url == null) {
            return null;
        }
        
        // Page 1 and any lower number need no offset.
        if (aPageNumber <= 1) {
            return url;
        }
        
        String str = url.toString();
        
        // The offset grows by kDefaultResultsPerPage per page; page 3 gives "&of=20".
        str += "&of=" + ( ( aPageNumber - 1 ) * kDefaultResultsPerPage );
        
        return new URL ( str );
    }
    
    
    
    public int GetPageAproximationForPosition ( int aPosition ) {
        return GetPageAproximationForPosition ( aPosition, kDefaultResultsPerPage );
    }
    
    
    
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException {
        // Encoding uses the site's windows-1250 charset, so letters with diacritics become
        // single-byte escapes and spaces become "+".
        String query = URLEncoder.encode(aQuery.GetName(), "windows-1250");
        String url = kSEURL;
        
        // Page 0 starts a new search; any other value relies on mNextPageURL having been set by
        // ExtractURLsFromPage from the previous page.
        if ( aPageNumber == 0 ) {
            url += "hladaj?c=odkazy&s=" + query + "&co=zoznam&partner=";
        } else {
            // The next page URL already contains the whole query
            url += mNextPageURL;
            
        }
        
        return new URL ( url );
    }
    
    public String ExtractResultsFromPage ( String aPage, String aSEName ) throws Exception {
        
        Matcher m = null;
        // Get the results count
        Pattern p = GetNoResultsRegExPattern ();
        m = p.matcher ( aPage );
        
        String noResults = null;
        boolean found = false;
        
        // Only the first match counts, and the captured text is passed through GetSearchResults
        // before being returned.
        if ( m.find () ) {
            noResults = m.group(1);
            found = true;
            
            noResults = GetSearchResults ( noResults );
        }
        
        
        if ( found ) {
            return noResults;
        } else {
            //we failed to find the number of results presented to the user in the
            //Zoznam result page, so we return 0
            
            return "0";
        }
        
    }
    
    
    
    public boolean ExtractURLsFromPage ( String aPage, ArrayList aResult, String aSEName ) throws Exception {
        
        // Links are collected before the next-page link is read, with the same windows-1250
        // charset that GetEncoding reports.
        GetURLs ( aResult, aPage, GetRegExPattern(), "windows-1250" );
        
        // The raw link is stored rather than a full URL, because GetQueryURL later prefixes it
        // with kSEURL; an empty string means no next-page marker was found and marks the last
        // page.
        mNextPageURL = LastPage ( aPage, GetNextRegExPattern() );
        boolean lastPage = ( mNextPageURL.length() == 0 );
        
        // A page that has a next link but gave no results is raised as an error instead of being
        // treated as the end of the results.
        if ( ! lastPage && aResult.size() == 0 ) {
            throw new Exception ( "Empty result array." );
        }
        
        return lastPage;
    }
    
    

    
    public String GetName() {
        return kName;
    }
    
    
    public ImageIcon GetImage(String aCountry) {
        // A null country shares one lazily loaded icon; each named country gets its own entry in
        // mImageObjects, loaded from the same image path.
        if ( aCountry == null ) {
            if ( mImage == null ) {
                mImage = GetImageIcon ( kImagePath );
            }
            
            return mImage;
        } else {
            ImageIcon image = mImageObjects.get ( aCountry );
            
            if ( image == null ) {
                image = GetImageIcon ( kImagePath );
                mImageObjects.put ( aCountry, image );
            }
            
            return image;
        }
        
    }
    
    public String GetEncoding () {
        return "windows-1250";
    }
    
    
    public String GetImageName ( String aSearchEngine ) {
        return mImagePaths.get ( aSearchEngine );
    }
    
    
    public String GetNext ( String aPage, String aSearchEngineName ) throws Exception {
        
        String nextUrl;
        // A link that already starts with hladaj gets only the site root as prefix, while any
        // other link is given kSEURL plus hladaj; LastPage runs the next-page pattern again for
        // each use.
        if (LastPage ( aPage, GetNextRegExPattern() ).startsWith("hladaj")) {
            nextUrl = GetNextWithPrefix ( kSEURL, LastPage ( aPage, GetNextRegExPattern() ) );
        } else {
            nextUrl = GetNextWithPrefix ( kSEURL + "hladaj", LastPage ( aPage, GetNextRegExPattern() ) );
        }
        if ( nextUrl == null || nextUrl.length() == 0 ) {
            nextUrl = "";
        }
        
        // Runs of whitespace inside the link become "+", so "a  b" ends up as "a+b".
        nextUrl = nextUrl.replaceAll("\\s+", "+" );
        
        return nextUrl;
    }
    
    
    public void GetURLsFromPage ( String aPage, ArrayList aResult, String aSEName ) throws Exception {
        GetURLs ( aResult, aPage, GetRegExPattern(), GetEncoding() );
    }
    
    
    public boolean IsLastPage ( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception {
        return IsLastPage ( aResultSize, aNextPageURL );
    }
    
    
    private Pattern GetRegExPattern () {
        // DOTALL lets the patterns span line breaks in the page HTML, which the greedy "<html.*"
        // in the next-page pattern depends on to reach the last marker.
        if ( mRegExPattern == null ) {
            mRegExPattern = Pattern.compile ( kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        }
        
        return mRegExPattern;
    }
    
    
    private Pattern GetNextRegExPattern () {
        if ( mNextRegExPattern == null ) {
            mNextRegExPattern = Pattern.compile ( kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        }
        
        return mNextRegExPattern;
    }
    
    
    private Pattern GetNoResultsRegExPattern() {
        if ( mNoResultsRegExPattern == null ) {
            mNoResultsRegExPattern = Pattern.compile ( kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        }
        
        return mNoResultsRegExPattern;
    }
    
}
