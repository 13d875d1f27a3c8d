/*
 * Adapts a Czech web search site to the common search-engine interfaces, turning a query into
 * request URLs and scraping result links, the next-page link and the total hit count from its
 * HTML. A search starts with GetQueryURL at page 0. ExtractURLsFromPage collects links through
 * GetURLsFromPage, builds the absolute next-page URL through GetNext and stores it in the
 * inherited mNextPageURL, which GetQueryURL returns for every later page, so pages must be parsed
 * in order. GetNext may also re-encode the keyword inside the scraped link. All patterns are
 * static, compiled on first use and shared by every instance.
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
 * Registers one sub-engine, "Centrum", the key the property getters and GetImageName expect.
 */
public class Centrum extends SearchEngine implements ISearchEngine,ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{

    //constants for results
    private final static int kDefaultResultsPerPage = 10;
    /**
     * Group 1 is a q= value up to the next '&'; the greedy \S+ before it moves the match to the
     * rightmost such q= within one run of non-space text.
     */
    private final static String kRegExKWEncoded   = "\\S+q=(.*?)&\\S+";
    private static Pattern mRegExKWEncoded;
    
    
    /**
     * GetName returns this value with its leading space, while the sub-engine is registered under
     * kSEName without it.
     */
    private static final String kName = " Centrum";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/centrum.gif";
    /**
     * Matches the link inside each numbered <li id="pN"><h2> result. The repeated non-capturing
     * group skips any redirect prefix on a centrum host up to and including "url=", so for a link
     * of the form <centrum redirect>?url=<target> group 1 is only <target>; a direct link repeats
     * the group zero times and is captured whole.
     */
    private static final String kRegEx     = "<li\\s+class=\"\"\\s+id=\"p\\d+\">\\s+<h2>\\s+<a[^>]*?\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:centrum)[.]\\S+?(?:url=))*(.*?)\"\\s+>";
    private static Pattern   mRegEx;
    /**
     * The greedy .* after <html makes group 1 the href of the last anchor with class "velky" on
     * the page.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"velky\">";
    private static Pattern   mNextRegEx;
    /**
     * Group 1 is the total in "<b>1&ndash;10</b> z&nbsp;<b>TOTAL</b> nalezen?ch". The '.' stands
     * in for the accented letter.
     */
    private static final String kNoResultsRegEx = "<b>\\d+&ndash;\\d+</b>\\s+z&nbsp;<b>(.*?)</b>\\s+nalezen.ch";
    /**
     * Group 1 is raw text; ExtractResultsFromPage passes it through GetSearchResults before
     * returning it.
     */
    private static Pattern mNoResultsRegEx;
     
    /**
     * Sub-engine key and display name, without the leading space of kName.
     */
    private static final String kSEName = "Centrum";
    private static final String kSEURL = "http://search.centrum.cz";

    public Centrum(){
	    // GetSubSearchEngineList and the per-name getters read back what this call stores.
	    AddSubSearchEngine( 
            kSEName,
            kImagePath,
            "cs","cz", false, false, "gen" );
	}

    
    public String
    GetDisplayName( String aSearchEngine )
    {
        return kSEName;
    }
    
    public String
    GetCategory( String aSearchEngine )
    {
        // Keyed by sub-engine name; only "Centrum" is registered by this class.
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
        // Built once from the keys of mImagePaths; every later call returns that same list.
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
        // Always derived from the first-page URL, independent of mNextPageURL.
        URL url = GetQueryURL( aQuery, 0, aCountry );

        if ( null == url )
        {
            return null;
        }

        // Pages 0 and 1 both return the first-page URL unchanged.
        if ( aPageNumber <= 1 )
        {
            return url;
        }

        String str = url.toString();
        // The first-page URL already has a query string, so the page parameter is appended
        // with '&'. Page 2 gives "...&offset=3&from=2".
        str += "&from=" + aPageNumber;

        return new URL( str );
    }
    
    //returns number of pages approximation
    public int
    GetPageAproximationForPosition( int aPosition )
    {
        // Uses 10 results per page.
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage);
    }

    //returns next URL to search
    public URL
    GetQueryURL( Query aQuery, int aPageNumber, String aCountry )
    throws MalformedURLException, UnsupportedEncodingException
    {
        // The keyword is form-encoded in ISO-8859-1, so a space becomes '+'.
        String query = URLEncoder.encode( aQuery.GetName(), "ISO-8859-1");
        String url = kSEURL;

        if ( aPageNumber == 0 )
        {
            // The first page carries from=1 and offset=3 along with fixed sec and mt options;
            // aCountry is not used.
            url +=  "/index.php?from=1&q=" + query + "&sec=mix&mt=2&offset=3";            
        }
        else
        {
            // Later pages use, as is, the absolute URL GetNext stored during the previous
            // ExtractURLsFromPage call.
            url = mNextPageURL;
        }
         
        return new URL( url );
    }
    
    //returns number of results found
    public String
    ExtractResultsFromPage( String aPage, String aSEName )
    throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage );
        String noResults = null;            

        // Returns on the first match, so only the first count on the page is used; with no match
        // the method falls through to "0".
        while ( matcher.find() )
        {
            noResults = matcher.group( 1 );
            noResults = GetSearchResults( noResults );                
            return noResults;
        }
                

        return "0";
    }
    
    //returns urls from page and parse next page url, return if it's last page
    public boolean
    ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName )
    throws Exception
    {
        // GetNext must run before IsLastPage, which tests the stored next-page URL; the same
        // stored value is what the following GetQueryURL call fetches.
        GetURLsFromPage( aPage, aResult, aSEName );
        mNextPageURL = GetNext( aPage, aSEName );
        // Passing true leaves the decision to the two-argument IsLastPage check.
        return IsLastPage( aResult.size(), mNextPageURL,aSEName,true);
    }
	
    private Pattern
    GetRegExPatternKWEncoded()
    {
        if ( null == mRegExKWEncoded )
        {
            mRegExKWEncoded =
                Pattern.compile( kRegExKWEncoded, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }
        return mRegExKWEncoded;
    }	
    
    public String
    GetNext( String aPage, String aSearchEngineName )
    throws Exception
    {        
        // Raw href of the next-page link, as it appears in the HTML.
        String next = LastPage( aPage, GetNextRegExPattern() );                
        Matcher matcher = GetRegExPatternKWEncoded().matcher( next );
        String KWEncoded= null;
        // Only the first q= match is looked at, because the loop breaks after one pass.
        while ( matcher.find() )
        {
            String keyword = matcher.group( 1 );
            // Re-encoding happens only when ContainsASCIICharacters returns false for the captured
            // keyword; otherwise KWEncoded stays null.
            if ( !ContainsASCIICharacters( keyword ) )
            {
                KWEncoded = URLEncoder.encode( keyword, "ISO-8859-1");
                // URLEncoder turns a literal '+' into %2B; this swaps it for %20, so a captured
                // "ab+cd" becomes "ab%2Bcd" and then "ab%20cd".
                KWEncoded = KWEncoded.replaceAll( "%2B", "%20" );               
            }
            break;
        }
        
        // Without a re-encoded keyword the link is kept, with each run of whitespace turned into a
        // single %20.
        if(null == KWEncoded){
            next = next.replaceAll( "\\s+", "%20" );
            return GetNextWithPrefix( kSEURL, next );
        }
        
        // Every "q=...&" run receives the re-encoded keyword; URLEncoder output holds no '$' or
        // '\', so replaceAll reads it literally.
        next = next.replaceAll("q=(.*?)&","q="+KWEncoded+"&");
        return GetNextWithPrefix( kSEURL, next );
    }
    
    //returns all urls from page
    public void
    GetURLsFromPage( String aPage, ArrayList aResult, String aSEName )
    throws Exception
    {
        GetURLs( aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }
	
	public boolean
	IsLastPage( int aResultSize, String aNextPageURL,String aSEName, boolean aNewResults ) 
    throws Exception
	{
		// The page counts as the last one when the base check says so or when the caller reports
		// no new results.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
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
        // ImageIcon loaded from kImagePath.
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
    
    //returns search engine encoding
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
    GetSubmissionURL( String aSubSearchEngineName )
    {
        // Returns this fixed URL whatever name is passed.
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String
    GetGroupParent( String aSubSearchEngineName )
    {    	
        // Only the exact name "Google" gets null; every other name gets an empty string, and a
        // null name throws NullPointerException.
        if ( aSubSearchEngineName.equals( "Google" ) )
        {    		
            return null;
        }
        else
        {
            return "";
        }
    }
    
    public String
    GetDescriptionURL( String aSearchEngineName )
    {
        return "google.html";
    }
    
    public String
    GetImageURL( String aSearchEngineName )
    {
        return "google.gif";
    }

    private Pattern GetRegExPattern()
    {
        // Compiled once on first use and shared by all instances, as with the other two patterns.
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
    
    private Pattern GetNoResultsRegExPattern()
    {
        if ( null == mNoResultsRegEx )
        {
            mNoResultsRegEx =
                Pattern.compile( kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }

        return mNoResultsRegEx;
    }
    
}
