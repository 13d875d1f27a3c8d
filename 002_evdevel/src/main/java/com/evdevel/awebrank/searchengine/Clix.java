/*
 * Adapts a Portuguese web search site to the common search-engine interfaces: it builds the query
 * URL, appends paging parameters, and scrapes result links and the next-page link from the HTML,
 * using UTF-8 for both. GetQueryURL serves page 0 from a fixed template and every later page from
 * the inherited mNextPageURL. ExtractURLsFromPage sets that field through GetNext after collecting
 * links, so pages have to be parsed in order. Link scraping is narrowed to the part of the page
 * from the "Pesquisa Nacional" text onward when that text is present. Patterns are static,
 * compiled on first use and shared by all instances.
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
 * Does not implement ISearchEngineResults, so no hit count is scraped here.
 */
public class Clix
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
               ISearchEngineParser
{
        
    /**
     * GetName returns it with the leading space; registration and GetDisplayName use the trimmed
     * form.
     */
    private static final String kName = " Clix";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/clix.gif";
    /**
     * Group 1 is the href of the anchor that opens a result row in a td with class
     * "verdana11cinza".
     */
    private static final String kRegEx     = "<tr><td\\s+class=\"verdana11cinza\"><a\\s+href=\"(.*?)\"\\s+class=";
    private static Pattern   mRegEx;        
    /**
     * The greedy .* after <html puts group 1 on the last link whose underlined label starts with
     * "Seguinte".
     */
    private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s+class=\"\\S+\"><u>Seguinte";
    private static Pattern  mNextRegEx;
    /**
     * Holds the section pattern built by GetUrlFromPageResultPattern; unlike the other two
     * patterns, its source has no string constant.
     */
    private static Pattern  mUrlsResult;

    /**
     * Site root; GetNext prefixes it to scraped next-page links.
     */
    private static final String kSEURL = "http://pesquisa.clix.pt";

    /**
     * Results per page for position-to-page estimates.
     */
    private final static int kDefaultResultsPerPage = 10;

    public Clix(){
        // Registers the only sub-engine under "Clix", the trimmed name; the per-name getters
        // expect that key.
        AddSubSearchEngine( 
            kName.trim(),
            kImagePath,
            "pt","pt", false, false, "gen" );
    }

    public String
    GetDisplayName( String aSearchEngine )
    {
        return kName.trim();
    }
    
    public String
    GetCategory( String aSearchEngine )
    {
        // Keyed by sub-engine name; "Clix" is the only key registered here.
        SearchEngineProperties prop =
            mProperties.get( aSearchEngine );
        return prop.getCategory();
    }

    public String[]
    GetLanguage( String aSearchEngine )
    {
        SearchEngineProperties prop =
            mProperties.get( aSearchEngine );
        return prop.getLanguage();
    }

    public String[]
    GetCountry( String aSearchEngine )
    {
        SearchEngineProperties prop =
            mProperties.get( aSearchEngine );
        return prop.getCountry();
    }

    public boolean
    GetSearchInCountry( String aSearchEngine )
    {
        SearchEngineProperties prop =
            mProperties.get( aSearchEngine );
        return prop.isSearchInCountry();
    }

    public boolean
    GetSearchInLanguage( String aSearchEngine )
    {
        SearchEngineProperties prop =
            mProperties.get( aSearchEngine );
        return prop.isSearchInLanguage();
    }

    public ArrayList
    GetSubSearchEngineList()
    {
        // Built once from the keys of mImagePaths and reused on later calls.
        if ( mSubSearchEngineList == null )
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();

            while ( en.hasMoreElements() )
            {
                mSubSearchEngineList.add( en.nextElement() );
            }
        }

        return mSubSearchEngineList;
    }

    public URL
    GetQueryURLForPageN( Query aQuery, int aPageNumber, String aCountry )
    throws MalformedURLException, UnsupportedEncodingException
    {
        // Starts from the first-page URL whatever page is asked for.
        URL url = GetQueryURL( aQuery, 0, aCountry );

        if ( null == url )
        {
            return null;
        }

        String str = url.toString();
        // Page parameters are appended for every page number, 0 and 1 included; page 2 gives
        // "...&ckWhere=Portugues&nnacional=10&pdirectorio=1&pnacional=2".
        str += "&nnacional=10&pdirectorio=1&pnacional=" + aPageNumber ;

        return new URL( str );
    }
    
    public int
    GetPageAproximationForPosition( int aPosition )
    {
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage);
    }

    public URL
    GetQueryURL( Query aQuery, int aPageNumber, String aCountry )
    throws MalformedURLException, UnsupportedEncodingException
    {        
        // Encoded as UTF-8, matching GetEncoding, so a space becomes '+'.
        String query = URLEncoder.encode( aQuery.GetName(), "UTF-8" );
        String url = kSEURL;        

        if ( aPageNumber == 0 )
        {
            // The first page is a fixed template with the keyword in question=; aCountry is not
            // used.
            url +=  "/resultado.html?t=Homepage&c=pesquisa&in=Nacional&question=" + 
                    query + "&ok.x=21&ok.y=14&ckWhere=Portugues";
            
        }
        else
        {
            // Later pages reuse the absolute URL stored by the previous ExtractURLsFromPage call.
            url = mNextPageURL;
        }   
        
        return new URL( url );
    }
    
    public boolean
    ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName )
    throws Exception
    {
        GetURLsFromPage( aPage, aResult, aSEName );
        // Stores the absolute next-page URL that the following GetQueryURL call reads.
        mNextPageURL = GetNext( aPage, aSEName );
        return IsLastPage( aResult.size(), mNextPageURL,aSEName,false);
    }
    
    public String
    GetNext( String aPage, String aSearchEngineName )
    throws Exception
    {        
        String next = LastPage( aPage, GetNextRegExPattern() );
        // Whitespace runs in the scraped href become %20 before the site root is prefixed.
        next = next.replaceAll( "\\s+", "%20" );
        return GetNextWithPrefix( kSEURL, next );
    }
    
    public void
    GetURLsFromPage( String aPage, ArrayList aResult, String aSEName )
    throws Exception
    {        
        Matcher matcher = GetUrlFromPageResultPattern().matcher( aPage );

        // group(0) is the whole match, from the "Pesquisa Nacional" text to </html>, so links
        // before that text are skipped; without it the full page is scanned.
        if(matcher.find()){
            GetURLs( aResult, matcher.group(0), GetRegExPattern(), "UTF-8");            
        }
        else{
            GetURLs( aResult, aPage, GetRegExPattern(), "UTF-8");            
        }
        
    }
    
    public boolean
    IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults )
    throws Exception
    {
        // without new results the search stops here
        if(!aNewResults)
            return true;
        
        // With new results, the size and next-URL check decides.
        return IsLastPage( aResultSize, aNextPageURL );
    }
    
    public String
    GetName()
    {
        return kName;
    }

    public ImageIcon
    GetImage( String aCountry )
    {
        // A null country uses one shared, lazily loaded icon; other countries each get a cached
        // icon from the same file.
        if ( null == aCountry )
        {
            if ( null == mImage )
            {
                mImage = GetImageIcon( kImagePath );
            }

            return mImage;
        }
        else
        {
            ImageIcon image = mImageObjects.get( aCountry );

            if ( null == image )
            {
                image = GetImageIcon( kImagePath );
                mImageObjects.put( aCountry, image );
            }

            return image;
        }
    }
 
    public String
    GetEncoding()
    {
        // Same charset this class passes to URLEncoder and to GetURLs.
        return "UTF-8";
    }

    public String
    GetImageName( String aSearchEngine )
    {
        return mImagePaths.get( aSearchEngine );
    }
    
    private Pattern
    GetRegExPattern()
    {
        // Compiled on first use and shared across instances; the other two pattern getters do the
        // same.
        if ( null == mRegEx )
        {
            mRegEx =
                Pattern.compile( kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if ( null == mNextRegEx )
        {
            mNextRegEx =
                Pattern.compile( kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }

        return mNextRegEx;
    }
    
    private Pattern GetUrlFromPageResultPattern()
    {
        if ( null == mUrlsResult )
        {
            // The lazy (.*?) with DOTALL stops at the first </html> after the marker text.
            mUrlsResult =
                Pattern.compile( "Pesquisa\\s+Nacional(.*?)</html>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }

        return mUrlsResult;
    }
    
}
