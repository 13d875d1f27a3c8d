/*
 * Adapts the A9 web search to the shared SearchEngine framework. It builds paged query URLs for
 * A9's snippet endpoint and pulls the reported result count and the result links out of the
 * returned HTML. It also supplies display, image, description and submission details. A caller
 * builds a URL with GetQueryURL or GetQueryURLForPageN, fetches the page, and then hands the text
 * to ExtractResultsFromPage and ExtractURLsFromPage. Sub-engine settings are read from the
 * inherited mProperties map, keyed by sub-engine name. The two regular expressions are compiled on
 * first use into static fields that every instance shares.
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

public class A9 extends SearchEngine implements ISearchEngine, ISearchEngine2, 
    ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
    /**
     * Page size passed to the inherited GetPageAproximationForPosition, which maps a result
     * position to a page.
     */
    private static final int kDefaultResultsPerPage = 10;
    
    /**
     * Registers the single sub-engine "A9"; that name is the key later used with mProperties and
     * mImagePaths.
     */
    public A9()
    {
        //add subsearch engines
        AddSubSearchEngine ( "A9", kImagePath, "en", "us", false, false, "gen");
    }
    
    public String GetDisplayName(String aSearchEngine)
    {
        return GetName();
    }
    
    public String GetCategory(String aSearchEngine)
    {
        SearchEngineProperties prop; 
        // aSearchEngine must be a registered sub-engine name, because prop is dereferenced without
        // a null check; the property getters below share this precondition.
        prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop; 
        prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop; 
        prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }

	public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop; 
        prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }    
	
	public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop; 
        prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }    

	public ArrayList GetSubSearchEngineList()
    {
        // The list is built once from the keys of mImagePaths and then cached, so sub-engines
        // added later do not appear in it.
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
    
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, 
            			           String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // aPageNumber is one-based and GetQueryURL takes a zero-based page, so page 3 gives p=3;
        // the URL also carries the pw parameter.
        URL url = GetQueryURL( aQuery, aPageNumber - 1, aCountry );
        // Passes a null result from GetQueryURL straight through instead of appending pw to it.
        if ( url == null )
        {
            return null;
        }
        String str = url.toString();
        
        // The base URL already carries a query string, so pw is joined with "&".
        str += "&pw=" + (aPageNumber);
        
        return new URL( str );
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage );
    }
    
    
    public URL GetQueryURL(Query aQuery, int aPageNumber,
                            String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode( aQuery.GetName(), "UTF-8" ); 
        // URLEncoder turns spaces into "+", and this line rewrites them as "%20", so "red car"
        // becomes "red%20car"; a literal plus was already encoded as "%2B" and is left alone.
        query = query.replaceAll( "[+]", "%20" );
        String url1 = "http://www.a9.com/-/layout/snippet.jsp?q=";
        String url2 = "&dtile=web&dptp=xmlhttp&pageUrl=http%3A%2F%2Fa9.com%2Fwindows&searchUrl=http%3A%2F%2Fa9.com%2F&p=";
        String url = url1;
        url += query;
        url += url2;
        // The right side is evaluated as a number before it is appended, so a zero-based
        // aPageNumber of 0 yields "p=1".
        url += aPageNumber + 1;
        
        return new URL ( url );
    }
    
    
    public String ExtractResultsFromPage(String aPage, String aSEName)
    	throws Exception
    {
        
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage );
        
        String noResults = null;
        boolean found = false;
        // Only the first resResultCount match counts; GetSearchResults post-processes the captured
        // text, and a page without the marker reports "0".
        if ( matcher.find() )
        {
            noResults = matcher.group(1);
            found = true;            
            noResults = GetSearchResults( noResults );
        }
        
        if ( found )
        {
            return noResults;
        }
        else
        {
         return "0";   
        }
    }
    
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    	throws Exception
    {
        GetURLsFromPage( aPage, aResult, aSEName );
        // GetNext always returns null, so mNextPageURL is cleared on every call.
        mNextPageURL = GetNext( aPage, aSEName );
        // Because false is passed as aNewResults, IsLastPage returns true, and each call reports
        // the last page.
        return IsLastPage( aResult.size(), mNextPageURL, aSEName, false );   
    }
    
    public String GetNext(String aPage, String aSearchEngineName)
    	throws Exception
    {   
        return null;
    }
    
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    	throws Exception
    {
        // Group 1 of the pattern holds the href of each numbered result link, and GetURLs adds the
        // matches to aResult.
        GetURLs( aResult, aPage, GetRegExPattern(), "UTF-8" );
    }
    
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
    	throws Exception
    {
        return !aNewResults;
    }
    
    public String GetName()
    {
        return "A9";
    }
    
    public ImageIcon GetImage(String aCountry)
    {
    	// A null country uses one cached image, while each non-null country gets its own cached
    	// entry in mImageObjects; both are loaded from the same kImagePath.
    	if ( aCountry == null)
    	{
	        if ( mImage == null )
	        {
	            mImage = GetImageIcon( kImagePath );
	        }
	        return mImage;
    	}
    	ImageIcon image = mImageObjects.get(aCountry);
    	
    	if (image == null)
    	{
    		//add it to the list of all images
        	image = GetImageIcon( kImagePath );
        	mImageObjects.put(aCountry, image);
    	}
    	return image;
    }
    
    public String GetEncoding()
    {
        return "UTF-8";
    }
    
	public String GetImageName(String aSearchEngine)
	{
	    return mImagePaths.get(aSearchEngine);
	}	

	public String GetQueryForPageN(String aQuery, int aPage)
	{
        String pageNQuery = "http://a9.com/";
        pageNQuery += aQuery;
        pageNQuery += "?pw=";
        pageNQuery += aPage;
        return pageNQuery;
    }


    public String GetSubmissionURL(String aSubSearchEngineName)
	{
	    return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
	    // Only the name "Google" has no parent; every other name, "A9" included, is grouped under
	    // "Google".
	    if(aSubSearchEngineName.equals("Google"))
	    {
	        return null;    
	    }
	    else
	    {
	        return "Google";
	    }
	}

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "a9.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "a9.gif";
    }
    
    
    
    private Pattern GetNoResultsRegExPattern()
    {
        // Lazily compiled on first use and then reused by every instance through the static field.
        if ( mNoResultsRegExPattern == null )
        {
            // The lazy group stops at the first whitespace, so `<div class="resResultCount">1,234
            // results` captures "1,234".
            String regEx = "<div\\s+class=\"resResultCount\">(.*?)\\s+";        
            mNoResultsRegExPattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPattern;
    }
    
    private Pattern GetRegExPattern()
    {
        if ( mRegExPattern == null )
        {
            //extract the url
            String regEx = "\\d+\\s+<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+onmousedown=\"return\\s+lck\\(event\\)\"(?:\\s+target=\"[^\"]*?\")*\\s+href=\"(.*?)\"*(?:\\s+target=\"[^\"]*?\")*>";        
            
            mRegExPattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mRegExPattern;
    }

    
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/a9.gif";
    private static Pattern mRegExPattern;
    private static Pattern mNoResultsRegExPattern;
}
