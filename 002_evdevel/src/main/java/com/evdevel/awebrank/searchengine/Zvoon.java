/*
 * Connects the Zvoon directory search, registered for French language and country, to the search
 * engine framework, and also supplies the address used to submit a site to it. Queries are UTF-8
 * encoded into a path of the form recherche,0,page,query.html. ExtractURLsFromPage collects result
 * links, then asks GetNext for the full next-page URL and stores it in mNextPageURL, which
 * GetQueryURL returns unchanged for any page number other than 0. Both regular expressions are
 * compiled on first use and kept in static fields shared by all instances.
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

public class Zvoon extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter {
    
    private final static int kDefaultResultsPerPage = 10;
    
    private final static String kName = "Zvoon";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/zvoon.gif";
    
    /**
     * Group 1 is the text of an i element directly after a tag whose attribute ends in html, so
     * '<a href="x.html"><i>site.fr</i></a>' yields "site.fr".
     */
    private final static String kRegEx = "html\"><i>(.*?)</i></a>";
    private static Pattern mRegEx;
    
    /**
     * The pattern captures, through the greedy "<html.*", the href of the last "v-11" link whose
     * text is the "&gt;&gt;" next arrow.
     */
    private final static String kNextRegEx = "<html.*<a\\s+class=\"v-11\"\\s+href=\"([^\"]*?)\">&gt;&gt;</a></td>";
    private static Pattern mNextRegEx;

    private final static String kSEURL = "http://www.zvoon.net/";
    
    /**
     * Creates a new instance of Zvoon
     */
    public Zvoon() {
        // kName is the key that every property and image lookup below uses, and it is the only
        // name this constructor registers.
        mImagePaths.put ( kName, kImagePath );
        
        String[] language = { "fr" };
        String[] country = { "fr" };
        
        // Country and language are both fr, the category is gen, and both boolean flags are false.
        mProperties.put ( kName, new SearchEngineProperties( country, language, "gen", false, false ) );
    }
    
    
    public String GetDisplayName(String aSearchEngine) {
        return kName;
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
        SearchEngineProperties prop = mProperties.get ( aSearchEngine );
        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get ( aSearchEngine );
        return prop.isSearchInLanguage();
    }

    
    public ArrayList GetSubSearchEngineList() {
        // The list is built once from the keys of mImagePaths and then cached, so later
        // registrations do not show up in it.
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
     * Builds the URL for obtaining the results page
     * with the given number.
     * @param aQuery The <code>Query</code> to search for.
     * @param aPageNumber The page number
     * @return The <code>URL</code> object that can be used to
     * ask the search engine about results for this query
     */

    
    public URL GetQueryURLForPageN ( Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        // The page number goes into the path unchanged, with no offset arithmetic; the query text
        // is encoded as UTF-8, to match GetEncoding.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String str = kSEURL + "annuaire-francophone/recherche,0," + aPageNumber + "," + query + ".html";

        return new URL ( str );
    }

    
    
    public int GetPageAproximationForPosition ( int aPosition ) {
        return GetPageAproximationForPosition ( aPosition, kDefaultResultsPerPage );
    }
    
    
    
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        
        // Page 0 maps to page 1 in the path; any other value uses mNextPageURL whole, because
        // GetNext already added kSEURL, so ExtractURLsFromPage must have run on the previous page
        // first.
        if ( aPageNumber == 0 ) {
            url += "annuaire-francophone/recherche,0,1," + query + ".html";
        } else {
            // The next page URL already contains the whole query
            url = mNextPageURL;
            
        }
        
        return new URL ( url );
    }
    
    
    
    public boolean ExtractURLsFromPage ( String aPage, ArrayList aResult, String aSEName ) throws Exception {
        
        // Results are read before the next link, and IsLastPage then receives the result count,
        // the new next link and false for the new-results flag.
        GetURLsFromPage ( aPage, aResult, aSEName );

        mNextPageURL = GetNext ( aPage, aSEName );
        return IsLastPage ( aResult.size(), mNextPageURL, aSEName, false );
    }
    

    public String GetNext ( String aPage, String aSearchEngineName ) throws Exception {
        // The last match of the next-arrow pattern is passed to GetNextWithPrefix with the site
        // root as prefix, so the stored link is a full URL.
        return GetNextWithPrefix ( kSEURL, LastPage ( aPage, GetNextRegExPattern() ) );
    }
    
    
    public void GetURLsFromPage ( String aPage, ArrayList aResult, String aSEName ) throws Exception {
        GetURLs ( aResult, aPage, GetRegExPattern(), GetEncoding() );
    }
                                  

    public boolean IsLastPage ( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception {
        return IsLastPage ( aResultSize, aNextPageURL );
    }
        
    
    
    
    public String GetName() {
        return kName;
    }
    
    
    public ImageIcon GetImage(String aCountry) {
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
        return "UTF-8";
    }
    
    
    public String GetImageName ( String aSearchEngine ) {
        return mImagePaths.get ( aSearchEngine );
    }
    

    public String GetSubmissionURL ( String aSubSearchEngineName ) {
        // The same submission address, with category id 0, is returned whatever name is passed.
        return kSEURL + "annuaire_ajouter.php?p_id_category=0";
    }
    
    
    
    public String GetGroupParent ( String aSubSearchEngineName ) {
        // Returns null for every name, so no group parent is reported.
        return null;
    }
    
    
    
    public String GetDescriptionURL ( String aSearchEngineName ) {
        // A fixed relative file name is returned for every name passed, and the same holds for the
        // image URL below.
        return "zvoon.html";
    }
    
    
    
    public String GetImageURL ( String aSearchEngineName ) {
        return "zvoon.gif";
    }
    
    private Pattern GetRegExPattern () {
        // DOTALL lets the patterns span line breaks in the page HTML, which the greedy "<html.*"
        // in the next-arrow pattern depends on.
        if ( mRegEx == null ) {
            mRegEx = Pattern.compile ( kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        }
        
        return mRegEx;
    }
    
    
    private Pattern GetNextRegExPattern () {
        if ( mNextRegEx == null ) {
            mNextRegEx = Pattern.compile ( kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        }
        
        return mNextRegEx;
    }
    
}
