/*
 * Queries Godado, walks its result pages by following the next-page link found on each page, and
 * reads the hit count and result links with regular expressions. GetQueryURL builds the keyword
 * URL only for page 0; for any other page it returns mNextPageURL, which ExtractURLsFromPage sets
 * from GetNext, so a page must be parsed before the next one is requested. The three patterns are
 * compiled on first use and held in static fields shared by all instances.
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

public class Godado extends SearchEngine implements ISearchEngine, 
ISearchEngine2, ISearchEngineResults, ISearchEngineParser
{
    // Search engine properties
    private static final String  kName  = " Godado";
    private static final String  kImagePath = "com/evdevel/awebrank/searchengine/godado.gif";
   
    /**
     * Matches a title link whose href is "#"; the repeated optional group skips any leading
     * onClick text that holds an http address with an ask host up to "%26u%3D", and group 1 lazily
     * takes the rest up to the quote before the title span.
     */
    private static final String  kRegEx = "<a\\s+href=\"[#]\"\\s+class=\"titolo\"\\s+onClick=\"" +   // start parsing here
                                "(?:\\S*http(?:[:]//|%3a)\\S+[.](?:ask)[.]\\S+?(?:%26u%3D))*" +
                                "(.*?)" + // group 1 - url
                                "'.;\"><span\\s+class=title>";

    private static Pattern mRegEx;                                
                                
    /**
     * With DOTALL the greedy ".*" after "<html" runs across the page and backtracks, so group 1 is
     * the last href= that is still followed by whitespace and the nextpage class.
     */
    private static final String  kNextRegEx = "<html.*href=(.*?)\\s+class=\"*nextpage\"*>";
    private static Pattern mNextRegEx;
    
    /**
     * Group 1 is the count text between "&raquo;" and "risultati".
     */
    private static final String  kNoResultsRegEx = "&raquo;\\s+(.*?)\\s+risultati";
    private static Pattern mNoResultsRegEx; 
    

    
    /**
     * Constructs the object.
     */
    public Godado() {
        super();
        // Registers one sub engine named "Godado" with language and country "it".
        AddSubSearchEngine( "Godado" , kImagePath, "it", "it", false , false ,"gen");

    }

    public String GetDisplayName( String aSearchEngine )
    {
        // Fixed display name for any argument.
        return "Godado";
    }

    public String GetCategory( String aSearchEngine )
    {
        // Expects aSearchEngine to be a registered sub engine name, as do the other property
        // getters.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }


    public String[] GetLanguage( String aSearchEngine )
    {
        SearchEngineProperties  prop = mProperties.get(aSearchEngine);
        return  prop.getLanguage();
    }


    public String[] GetCountry( String aSearchEngine )
    {
        SearchEngineProperties  prop = mProperties.get(aSearchEngine);
        return  prop.getCountry();
    }


    /**
     * Show if results are filtered based on country
     * @param aSearchEngine 
     */
    public boolean GetSearchInCountry( String aSearchEngine )
    {
        SearchEngineProperties  prop = mProperties.get(aSearchEngine);
        return  prop.isSearchInCountry();   
    }


    /**
     * Show if results are filtered based on language
     * @param aSearchEngine 
     */
    public boolean GetSearchInLanguage( String aSearchEngine )
    {
        SearchEngineProperties  prop = mProperties.get(aSearchEngine);
        return  prop.isSearchInLanguage();
    }

    /**
     * Returns the list of search engines supported by this searchengine
     */
    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the image-path keys, then the cached list is returned on every call.
        if( mSubSearchEngineList == null )
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while( en.hasMoreElements() )
            {
                mSubSearchEngineList.add( en.nextElement() );
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURL( Query aQuery , int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        // The query is encoded only for page 0; later pages reuse the stored URL as is.
        String query = URLEncoder.encode( aQuery.GetName() , "UTF-8");

        String url = "http://www.godado.it";
        
        // later pages follow the link found on the previous page
        if(aPageNumber==0) {
        	url += "/godado.pperl/?Keywords=" + query;
        }else {
        	// Relies on the previous ExtractURLsFromPage call having stored the next link; before
        	// any page is parsed this field holds whatever the base class set.
        	url = mNextPageURL;
        }
        return new URL( url );
    }

    public String ExtractResultsFromPage( String aPage ,String aSEName) throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();

        Matcher matcher = pattern.matcher( aPage );
        
        
        String noResults = null;

        // Group 1 goes through GetSearchResults; a page without the "&raquo; ... risultati" text
        // yields "0".
        if( matcher.find() )
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults( noResults );
            return noResults;
        }
        return "0";
    }

    public boolean ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName )throws Exception
    {
       GetURLsFromPage( aPage, aResult, aSEName);
       // Stores the next link so the following GetQueryURL call with a non-zero page can use it.
       mNextPageURL = GetNext( aPage, aSEName );
       
       // The false flag has no effect, since this IsLastPage ignores aNewResults.
       return IsLastPage( aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext( String aPage, String aSearchEngineName ) throws Exception
    {
        // The captured next-page href and the page are handed to LastPage, whose result becomes
        // mNextPageURL.
        return LastPage(aPage, GetNextRegExPattern());
    }

    public void GetURLsFromPage( String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
        GetURLs( aResult, aPage, GetRegExPattern(),"UTF-8" );

    }

    public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception
    {
        // Decides from the result count and the next URL only, via the base two-argument version.
        return  IsLastPage( aResultSize, aNextPageURL );
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one icon cached in mImage; other keys get their own cached copy of
        // the same image.
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);

            return mImage;
        };

        ImageIcon image = mImageObjects.get(aCountry);

        if (image == null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        };

        return image;
    }


    public String GetEncoding()
    {
        return "UTF-8";
    }

    public String GetImageName( String aSearchEngine )
    {
        return mImagePaths.get( aSearchEngine );
    }

    /**
     * Retrieves the regular expression for the result URLs.
     */
    private Pattern GetRegExPattern()
    {
        // DOTALL and CASE_INSENSITIVE let matches cross line breaks and ignore HTML case.
        if( mRegEx == null )
            mRegEx = Pattern.compile( kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        
            return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if( mNextRegEx == null )
            mNextRegEx = Pattern.compile( kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        
            return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if( mNoResultsRegEx == null )
            mNoResultsRegEx = Pattern.compile( kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            return mNoResultsRegEx;
    }

}
