/*
 * Adapts one Canadian web search site to the common search-engine interfaces: it builds query and
 * paging URLs, then scrapes result links, the next-page link and the total hit count out of the
 * returned HTML with three regular expressions. A search starts with GetQueryURL at page 0. Each
 * ExtractURLsFromPage call fills the caller's list and stores the scraped next-page path in the
 * inherited mNextPageURL, which GetQueryURL reads for any nonzero page number, so pages must be
 * parsed in order. The compiled patterns sit in static fields, are built on first use and are
 * shared by every instance; text is handled as ISO-8859-1.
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
 * Registers a single sub-engine, so the per-name getters below only find data for the key
 * "Canada".
 */
public class Canada
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
               ISearchEnginePageN, ISearchEngineParser
{

    /**
     * Results per page assumed when estimating which page holds a given rank position.
     */
    private static final int kDefaultResultsPerPage = 10;

    private static final String kName = "Canada Engines";
    private static final String kSEURL = "http://www.canada.com/";
    
    // RegEx to extract URLs from list.
    private static final String kRegEx = "<a\\s+href=\"([^<]*?)\"\\s+class=\"eventname\">";

    /**
     * Sub-engine key and display name, and the only country value for which GetQueryURL adds the
     * search path.
     */
    private final static String kCanada = "Canada";

    /**
     * Group 1 of kRegEx is the href of an anchor whose class is "eventname"; [^<]*? keeps the
     * capture from running past the start of another tag.
     */
    private static Pattern mRegExPattern;

    // RegEx to extract next page URL from source.
    private static final String kNextRegEx = "<html.*href=\"([^>]*?)\"><span>next\\s+page";
    /**
     * With DOTALL, the greedy .* after <html backtracks to the last href that sits directly before
     * a "next page" span, so group 1 is the final such link on the page; [^>]*? keeps it inside
     * one tag.
     */
    private static Pattern   mNextRegExPattern;
    
    // RegEx to extract the number of documents found 
    private static final String 
        kNoResultsRegEx = "results\\s+showing[:]\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+(.*?)\\]";

    /**
     * Group 1 is everything between "of" and the first following ']': for "Results showing: 1 - 10
     * of 4,210]" it is "4,210".
     */
    private static Pattern
        kNoResultsRegExPattern;

    public
    Canada()
    {
        // Registers the only sub-engine under "Canada"; GetSubSearchEngineList and the per-name
        // getters work from what this call stores.
        super.AddSubSearchEngine( 
            kCanada,
            "com/evdevel/awebrank/searchengine/ca.gif",
            "en", "ca", false, false, "gen" );
    }

    public String
    GetDisplayName( String aSearchEngine )
    {
        return kCanada;
    }
    
    public String
    GetCategory( String aSearchEngine )
    {
        // Lookups are keyed by sub-engine name, and "Canada" is the only key this class registers.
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
        // Built once from the keys of mImagePaths; every later call returns that same list object.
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
        // Always starts from the first-page URL, so the result does not depend on mNextPageURL.
        URL url = GetQueryURL( aQuery, 0, aCountry );

        if ( null == url )
        {
            return null;
        }

        // Pages 0 and 1 both map to the plain first-page URL.
        if ( aPageNumber <= 1 )
        {
            return url;
        }

        String str = url.toString();
        // For page 3 this gives "...index.html?q=<query>&p=3".
        str += "&p=" + aPageNumber ;

        return new URL( str );
    }
    
    public int
    GetPageAproximationForPosition( int aPosition )
    {
        // Delegates with 10 results per page.
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage);
    }

    public URL
    GetQueryURL( Query aQuery, int aPageNumber, String aCountry )
    throws MalformedURLException, UnsupportedEncodingException
    {
        // Form-encodes the query in ISO-8859-1, so a space becomes '+'.
        String query = URLEncoder.encode( aQuery.GetName(), "ISO-8859-1");
        String url = kSEURL;

        if ( aPageNumber == 0 )
        {
            // Only country "Canada" gets the search path; any other value leaves the bare site
            // root, and a null country throws NullPointerException from equals.
            if(aCountry.equals(kCanada)){
                url +=  "findit/search/web/index.html?q=" + query ;
            }
        }
        else
        {
            // Later pages join the site root to the path stored by the last ExtractURLsFromPage
            // call; the query argument is not used.
            url = kSEURL + mNextPageURL;
        }

        return new URL( url );
    }

    public String
    ExtractResultsFromPage( String aPage, String aSEName )
    throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage );
        String noResults = null;
        boolean found = false;

        // Only the first match counts, because the loop breaks after one pass.
        while ( matcher.find() )
        {
            noResults = matcher.group( 1 );
            found = true;
            noResults = GetSearchResults( noResults );
            break;
        }

        if ( found )
        {
            return noResults;
        }

        // A page with no count text is reported as "0".
        return "0";
    }

    public boolean
    ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName )
    throws Exception
    {
        GetURLs( aResult, aPage, GetRegExPattern(), "ISO-8859-1");
        // Saves the next-page path for the following GetQueryURL call.
        mNextPageURL = LastPage( aPage, GetNextRegExPattern() );
        
    	// An empty next-page string marks the last page.
    	boolean lastPage = (mNextPageURL.length() == 0);
        // A page that offers a next link but yields no result URLs is raised as an error instead
        // of being treated as the end.
        if (lastPage == false && aResult.size() == 0)
        {
            throw new Exception( "Empty result array." );
        }

        return lastPage;
    }
    
    public String
    GetName()
    {
        return kName;
    }

    public ImageIcon
    GetImage( String aCountry )
    {
        // A null country uses one lazily loaded icon; each non-null country gets its own cached
        // ImageIcon from the same file.
        if ( null == aCountry )
        {
            if ( null == mImage )
            {
                mImage = GetImageIcon( "com/evdevel/awebrank/searchengine/ca.gif" );
            }

            return mImage;
        }
        else
        {
            ImageIcon image = mImageObjects.get( aCountry );

            if ( null == image )
            {
                image = GetImageIcon( "com/evdevel/awebrank/searchengine/ca.gif" );
                mImageObjects.put( aCountry, image );
            }

            return image;
        }
    }
    
    public String
    GetEncoding()
    {
        return "ISO-8859-1";
    }

    public String
    GetImageName( String aSearchEngine )
    {
        return mImagePaths.get( aSearchEngine );
    }
    
    public String
    GetNext( String aPage, String aSearchEngineName )
    throws Exception
    {
        // Unlike ExtractURLsFromPage, this returns the link with the site root already prefixed
        // and leaves mNextPageURL untouched.
        String next = GetNextWithPrefix( kSEURL, LastPage( aPage, GetNextRegExPattern() ) );
        
        // A null or empty result is normalised to "".
        if(next == null || next.length() == 0)
            next = "";
        
        return next;
    }
    
    public void
    GetURLsFromPage( String aPage, ArrayList aResult, String aSEName )
    throws Exception
    {
        GetURLs( aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }
    
    public boolean
    IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults )
    throws Exception
    {
        // The sub-engine name and the new-results flag are ignored here.
        return IsLastPage( aResultSize, aNextPageURL );
    }
    
    private Pattern
    GetRegExPattern()
    {
        // Compiled on first use and shared by all instances; the other two pattern getters work
        // the same way.
        if ( null == mRegExPattern )
        {
            mRegExPattern =
                Pattern.compile( kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }

        return mRegExPattern;
    }

    private Pattern GetNextRegExPattern()
    {
        if ( null == mNextRegExPattern )
        {
            mNextRegExPattern =
                Pattern.compile( kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }

        return mNextRegExPattern;
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if ( null == kNoResultsRegExPattern )
        {
            kNoResultsRegExPattern =
                Pattern.compile( kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }

        return kNoResultsRegExPattern;
    }
}
