/*
 * Queries the Gogo site, encoding the query and reading pages as windows-1251, and scrapes the hit
 * count and result links from each page. Paging is done only through the sf offset in the URL:
 * GetQueryURL sets it to page*10 and GetQueryURLForPageN rewrites it for one-based page numbers,
 * while GetNext returns null. The methods ending in 1 resolve the given name through
 * GetSearchEngineNameAndSearchOption or GetSearchEngineName and then call the plain versions,
 * falling back to the raw name and option 0 when no resolution is returned. Init hands the
 * image-path and property maps to InitCountryLanguage.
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

public class Gogo extends SearchEngine implements ISearchEngine, 
ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, 
ISearchEngine4
{
    /**
     * Matches the step of sf in the query URLs, so position-to-page estimates agree with the
     * offsets requested.
     */
    private static final int kDefaultResultsPerPage = 10;

	private static final String  kName  = "Gogo Engines";
	
	    /**
	     * Group 1 is the href of each result link carrying class "ttas" and target "_blank", read
	     * up to the closing quote before onclick.
	     */
	    private static final String  kRegEx = "<a\\s+class=\"ttas\"\\s+target=\"_blank\"\\s+href=\"(.*?)\"\\s+onclick=\"";
	    private static Pattern mRegEx;
	
	    /**
	     * Skips the text after class="find_all">, a first bold value and a dash, then group 1
	     * takes the text of the following bold element as the count.
	     */
	    private static final String  kNoResultsRegEx =
        "class=\"find_all\">[^<]*?<b>[^<]*?</b>[^<]*?\\-\\s+<b>(.*?)</b>";
	    private static Pattern mNoResultsRegEx; 
	
	    private static final String kSEURL = "http://www.gogo.ru" ;


    /**
     * Constructs the object.
     */
    public Gogo() {
        super();
        // Registers one sub engine "Gogo" with language and country "ru"; its image path is the
        // key source for GetSubSearchEngineList and GetImage.
        AddSubSearchEngine( "Gogo" , "com/evdevel/awebrank/searchengine/ru.gif", "ru", "ru", false , false ,"gen");

    }

    public void Init()
    {
        InitCountryLanguage( mImagePaths, mProperties );
    }

    // The *1 methods resolve the sub search engine name before delegating
    public URL GetQueryURL1( Query aQuery , int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
    	 SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);

         // A null resolution means aCountry is used as the engine name with option 0.
         return GetQueryURL( aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption );
    }

    public URL GetQueryURLForPageN1( Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);

        return GetQueryURLForPageN( aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption );
    }

    public String GetNext1( String aPage, String aCountry ) throws Exception
    {
        // Converts the combined name to a plain engine name before calling GetNext.
        return GetNext( aPage, GetSearchEngineName( aCountry ));
    }

    public String ExtractResultsFromPage1( String aPage ,String aSEName ) throws Exception
    {
        return ExtractResultsFromPage( aPage, GetSearchEngineName( aSEName ));
    }


    public void GetURLsFromPage1( String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
        GetURLsFromPage( aPage, aResult, GetSearchEngineName( aSEName ));
    }

    public String GetDisplayName( String aSearchEngine )
    {
        String displayName =  GetDisplayName1( aSearchEngine );

        // Appends the first language and first country entries of the sub engine to the base name
        // "Gogo".
        return AddLanguageCountryToDisplayName( displayName, aSearchEngine, GetLanguage( aSearchEngine )[0], GetCountry( aSearchEngine )[0] );
    }

    public String GetDisplayName1( String aSearchEngine )
    {
        return "Gogo";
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
        // Built once from the image-path keys; later calls return the cached list.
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
    
    public URL GetQueryURLForPageN( Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
    	// Looks up the option for aCountry, then uses the four-argument version.
    	int option = SearchEngine.GetSECountryLanguageOption( this, aCountry );

        return GetQueryURLForPageN( aQuery, aPageNumber, aCountry, option );
    }

    public URL GetQueryURLForPageN( Query aQuery, int aPageNumber, String aCountry, int aOption ) throws MalformedURLException, UnsupportedEncodingException
    {
        // Starts from the page 0 URL, which ends with "&sf=0".
        URL url = GetQueryURL( aQuery, 0, aCountry );
        if( url == null )
        {
            return null;
        }
        
        // Pages are one-based here, so 0 and 1 both give the first page.
        if( aPageNumber <= 1)
        {
            return url;
        }
        
        String str = url.toString();
        // The offset is (aPageNumber-1)*10, so page 3 uses sf=20.
        str = str.substring( 0, str.lastIndexOf( "&sf=" ) ) + "&sf=" + ((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL( str );
    }

    public int GetPageAproximationForPosition( int aPosition )
    {
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage);
    }
    
    public URL GetQueryURL( Query aQuery , int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        int option = SearchEngine.GetSECountryLanguageOption( this, aCountry );

        return GetQueryURL( aQuery, aPageNumber, aCountry, option );
    }

    /**
     * The query is encoded in windows-1251 to match GetEncoding and the charset given to GetURLs.
     */
    public URL GetQueryURL( Query aQuery , int aPageNumber, String aCountry, int aOption ) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode( aQuery.GetName() , "windows-1251");
        
        String url = null;
            url = kSEURL;
        
        // sf is the zero-based result offset: page index 2 gives sf=20.
        url += "/go?q=" + query + "&sf=" + (aPageNumber*10);

        return new URL( url );
    }


    public String ExtractResultsFromPage( String aPage ,String aSEName) throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage );
        // A missing count marker yields "0"; otherwise group 1 is normalized by GetSearchResults.
        if( matcher.find() )
        {
        	String noResults = null;

        	noResults = matcher.group(1);                      
            noResults = GetSearchResults( noResults );
            return noResults;
        }
        return "0";
    }

    public boolean ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName )throws Exception
    {
       GetURLsFromPage( aPage, aResult, aSEName);
       // GetNext returns null, so no next URL is stored and paging goes through
       // GetQueryURLForPageN.
       mNextPageURL = GetNext( aPage, aSEName);
       
       // Passing false makes IsLastPage return true after every page.
       return IsLastPage( aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext( String aPage, String aSearchEngineName ) throws Exception
    {
    	return null;
    }

    public void GetURLsFromPage( String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
        GetURLs( aResult, aPage, GetRegExPattern() , "windows-1251" );

    }

    public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception
    {
    	 return !aNewResults;
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses the ru.gif icon cached in mImage.
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/ru.gif");

            return mImage;
        };

        // Other keys load the path registered for that key in mImagePaths and cache the icon in
        // mImageObjects.
        String path = mImagePaths.get( aCountry );
        ImageIcon image = mImageObjects.get(aCountry);

        if (image == null)
        {
            image = GetImageIcon(path);
            mImageObjects.put(aCountry, image);
        };

        return image;
    }


    public String GetEncoding()
    {
        return "windows-1251";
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
        if( mRegEx == null ) {
            // DOTALL and CASE_INSENSITIVE let matches span lines and ignore HTML case; the
            // compiled pattern is shared by all instances.
            mRegEx = Pattern.compile( kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
    }


    private Pattern GetNoResultsRegExPattern()
    {
        if( mNoResultsRegEx == null )
            mNoResultsRegEx = Pattern.compile( kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }
}
