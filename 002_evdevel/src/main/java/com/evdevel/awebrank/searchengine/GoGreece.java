/*
 * Builds GoGreece search URLs, reads the total hit count from a result page and collects the
 * result links from it. GetQueryURL encodes the query in UTF-8 into a fixed search address whose
 * whichpage parameter is the zero-based page number plus one, and GetQueryURLForPageN reuses that
 * address and only swaps the page number. ExtractURLsFromPage scrapes links with a lazily compiled
 * pattern, stores a next-page URL that GetNext always leaves null, and reports whether the last
 * page was reached. The compiled patterns sit in static fields, so all instances share them.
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

public class GoGreece extends SearchEngine implements ISearchEngine, 
ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    /**
     * Matches the pagesize=10 written into every query URL, so position-to-page estimates line up
     * with the pages actually fetched.
     */
    private static final int kDefaultResultsPerPage = 10;

    // Search engine properties
    private static final String  kName  = " GoGreece";
    private static final String  kImagePath = "com/evdevel/awebrank/searchengine/gogreece.gif";
    /**
     * Group 1 is the href of the first link inside a paragraph aligned left within a table cell
     * that carries a numeric width attribute.
     */
    private static final String  kRegEx = "<td\\s+width=\"\\d+\"\\s+[^>]*?><p\\s+align=\"left\"><a\\s+href=\"(.*?)\"" +
         "\\s+" +
        ">";
    /**
     * Compiled on first use by GetRegExPattern; null until then.
     */
    private static Pattern mRegEx;
   
    /**
     * Group 1 is the total count shown after "of about&nbsp;" in bold. ExtractResultsFromPage
     * passes it to GetSearchResults, and a page without this text yields "0".
     */
    private static final String  kNoResultsRegEx = "of\\s+about&nbsp;<b>(.*?)</b>";
    private static Pattern mNoResultsRegEx; 
    
    private static final String kSEName = "GoGreece";
    private static final String kSEURL= "http://www.gogreece.com";

    
    /**
     * Constructs the object.
     */
    public GoGreece() {
        super();
        // Registers the single sub engine under kSEName, the key later used to look up properties
        // and image paths.
        AddSubSearchEngine( kSEName , kImagePath, "en", "ca", false , false ,"gen");

    }

    /**
     * Returns the same name for any argument, since only one sub engine is registered.
     */
    public String GetDisplayName( String aSearchEngine )
    {
        return kSEName;
    }

    public String GetCategory( String aSearchEngine )
    {
        // Expects aSearchEngine to be a name registered through AddSubSearchEngine, as do the
        // other property getters below.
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
        // The list is built once from the image-path keys and then cached, so later calls return
        // the same list object.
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
        // Always starts from the first-page URL, which contains whichpage=1&, and then rewrites
        // only that parameter.
        URL url = GetQueryURL( aQuery, 0, aCountry );
        if( url == null )
        {
            return null;
        }
        
        // Page numbers here are one-based, so 0 and 1 both mean the first page.
        if( aPageNumber <= 1)
        {
            return url;
        }
        
        String str = url.toString();
        // For page 3, "whichpage=1&" becomes "whichpage=3&"; the rest of the URL is unchanged.
        str = str.replaceFirst( "whichpage=1&", "whichpage=" + aPageNumber + "&" );
        return new URL( str );
    }

    public int GetPageAproximationForPosition( int aPosition )
    {
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL( Query aQuery , int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode( aQuery.GetName() , "UTF-8");

        String url = kSEURL;
        
        // whichpage is aPageNumber+1, so page index 0 asks for page 1; the query sits inside the
        // encoded sqlQuery parameter.
        url += "/search/search.asp?whichpage=" + (aPageNumber+1) + "&pagesize=10&sqlQuery=Search+0%2C0%2C0%2C0%2C0%2C%27%25" + query + "%25%27%2C%27%27%2C%27%27%2C%27%27%2C%27%27%2C%27%27%2C%27%27";
        
        return new URL( url );
    }

    public String ExtractResultsFromPage( String aPage ,String aSEName) throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();

        Matcher matcher = pattern.matcher( aPage );
        
        
        String noResults = null;

        // The count text goes through GetSearchResults; a page without the "of about" marker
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
       // GetNext returns null, so mNextPageURL is always cleared here.
       mNextPageURL = GetNext( aPage, aSEName);
       
       // Passing true makes IsLastPage return false, so this method never reports the last page.
       return IsLastPage( aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext( String aPage, String aSearchEngineName ) throws Exception
    {
        return null;
    }

    public void GetURLsFromPage( String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
        GetURLs( aResult, aPage, GetRegExPattern(),"UTF-8" );
        // AddDomainToURL is given the site root kSEURL along with the collected list.
        AddDomainToURL( aResult, kSEURL);
    }

    public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception
    {
    	// Ignores the count and next URL; the result depends only on aNewResults.
    	return !aNewResults;
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one icon cached in mImage.
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);

            return mImage;
        };

        // Every country key gets an icon loaded from the same kImagePath, cached per key in
        // mImageObjects.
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
        if( mRegEx == null )
        {
            // DOTALL lets a match span line breaks in the HTML, and CASE_INSENSITIVE ignores tag
            // and attribute case.
            mRegEx = Pattern.compile( kRegEx, 
               Pattern.DOTALL | Pattern.CASE_INSENSITIVE 
               );
        }
     return mRegEx;   
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if( mNoResultsRegEx == null )
        {
            mNoResultsRegEx = Pattern.compile( kNoResultsRegEx, 
               Pattern.DOTALL | Pattern.CASE_INSENSITIVE 
               );
        }
     return mNoResultsRegEx;   
    }


}
