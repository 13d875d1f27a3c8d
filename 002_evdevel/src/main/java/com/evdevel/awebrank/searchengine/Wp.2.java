/*
 * Builds search URLs for one Polish-language search site, then parses its ISO-8859-2 result pages
 * into result URLs, a total hit count and a next-page link. The public entry points turn a country
 * or sub-engine key into an engine name and option, and pass them on to GetQueryURL or the
 * parsers. Paging is stateful: ExtractURLsFromPage stores the parsed next link in mNextPageURL,
 * and GetQueryURL returns that stored link for any page number other than 0, so a page must be
 * parsed before the next one is requested. The compiled regex patterns are cached in static fields
 * shared by all instances.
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

public class Wp
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineDomain
{

    public Wp()
    {
    	AddSubSearchEngine( "Wirtualna Polska", "com/evdevel/awebrank/searchengine/wp.gif", "pl", "pl", false, true, "gen");
    }
    
	public void Init()
	{
		InitCountryLanguage( mImagePaths, mProperties);
	}

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
    	throws MalformedURLException, UnsupportedEncodingException
	{
        // When no name/option pair is found for the key, the raw country string is used as the
        // engine name with option 0.
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL( aQuery, aPageNumber, senameoption == null ? aCountry
                : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
    	throws MalformedURLException, UnsupportedEncodingException
	{
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN( aQuery, aPageNumber, senameoption == null ? aCountry
                : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}

    public String GetNext1( String aPage, String aCountry )
    	throws Exception
	{
        return GetNext( aPage, GetSearchEngineName( aCountry));
	}

    public String ExtractResultsFromPage1( String aPage, String aCountry )
    	throws Exception
    {
        return ExtractResultsFromPage( aPage, GetSearchEngineName( aCountry));
    }

    public void GetURLsFromPage1( String aPage, ArrayList aResult, String aCountry )
    	throws Exception
    {
        GetURLsFromPage( aPage, aResult, GetSearchEngineName( aCountry));
    }

    public String GetDisplayName(String aSearchEngine)
    {
        String displayName = GetDisplayName1( aSearchEngine);
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage( aSearchEngine)[ 0], GetCountry( aSearchEngine)[0]);
    }
    
    public String GetDisplayName1( String aSearchEngine)
    {
    	return "Wirtualna Polska";
    }

    public String GetCategory( String aSearchEngine)
    {
    	SearchEngineProperties prop = mProperties.get( aSearchEngine);
    	return prop.getCategory();
    }

    public String[] GetLanguage( String aSearchEngine)
    {
    	SearchEngineProperties prop = mProperties.get( aSearchEngine);
    	return prop.getLanguage();
    }

    public String[] GetCountry( String aSearchEngine)
    {
    	SearchEngineProperties prop = mProperties.get( aSearchEngine);
    	return prop.getCountry();
    }

    public boolean GetSearchInCountry( String aSearchEngine)
    {
    	SearchEngineProperties prop = mProperties.get( aSearchEngine);
    	return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage( String aSearchEngine)
    {
    	SearchEngineProperties prop = mProperties.get( aSearchEngine);
    	return prop.isSearchInLanguage();
    }

    /**
     * Built once from the keys of mImagePaths and cached, so engines registered after the first
     * call are not listed.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if( mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while( en.hasMoreElements())
            {
                mSubSearchEngineList.add( en.nextElement());
            }
        }
        
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
    	throws MalformedURLException, UnsupportedEncodingException
    {
    	int option = SearchEngine.GetSECountryLanguageOption( this, aCountry);
    	return GetQueryURLForPageN( aQuery, aPageNumber, aCountry, option);
    }

    /* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine4#GetQueryURLForPageN(com.evdevel.awebrank.searchengine.Query, int, java.lang.String, int)
	 */
	
	public URL GetQueryURLForPageN( Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 is requested so that the fresh search URL is built rather than the stored
		// next-page link.
		URL url = GetQueryURL( aQuery, 0, aCountry, aOption);
		if( url == null)
		{
			return null;
		}
		
		if( aPageNumber <= 1)
		{
			return url;
		}
		
		String pageUrl = url.toString();
		// Twenty results per page: for page 3 the offset is (3 - 1) * 20 = 40, appended as
		// "&offset=40".
		pageUrl += "&offset=" + (( aPageNumber - 1) * 20);
		
		return new URL( pageUrl);
	}

	/* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#GetPageAproximationForPosition(int)
     */
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
    	throws MalformedURLException, UnsupportedEncodingException
    {
    	int option = SearchEngine.GetSECountryLanguageOption( this, aCountry);
    	return GetQueryURL( aQuery, aPageNumber, aCountry, option);
    }

    /* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine4#GetQueryURL(com.evdevel.awebrank.searchengine.Query, int, java.lang.String, int)
	 */
    public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Encoded as ISO-8859-2 to match GetEncoding, so Polish characters reach the site in the
		// charset its pages use.
		String query = URLEncoder.encode( aQuery.GetName(), "ISO-8859-2");
        String url = kSEURL1;
        
        if( aPageNumber == 0)
        {
            url += "szukaj.html?z=T&p=T&szukaj=" +  query;
        }
        else
        {
            // Reuses the link saved by the last ExtractURLsFromPage call; if no page has been
            // parsed yet, this is whatever mNextPageURL already holds.
            url = mNextPageURL;
        }
        
        return new URL( url);
    }   
    
    public String ExtractResultsFromPage( String aPage, String aSEName)
		throws Exception
	{
    	Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage);

        // Group 1 is the text between the strong tags before the result label; GetSearchResults
        // turns it into the returned count string.
        if( matcher.find())
        {
            String noResults = null;
            noResults = matcher.group(1);
            noResults = GetSearchResults( noResults);
            return noResults;
        }
		// A page without the count phrase is reported as zero results.
		return "0";
	}

	public boolean ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName)
	    throws Exception
    {
        GetURLsFromPage( aPage, aResult, aSEName);
        // Must run after the URLs are collected: GetQueryURL depends on this stored value to fetch
        // the following page.
        mNextPageURL = GetNext( aPage, aSEName);
        
        // aNewResults is not used by this class's IsLastPage, so only the result count and the
        // next link decide.
        return IsLastPage( aResult.size(), mNextPageURL, aSEName, false);
    }

    /*****************************************
     **************** G E T   &   S E T ******
     *****************************************/

    public String GetName()
    {
        return kName;
    }
    
    public ImageIcon GetImage( String aCountry)
    {
    	// A null country returns one shared icon; other keys get their own cached icon, loaded
    	// from the same image file.
    	if( aCountry == null)
    	{
    		if( mImage == null)
    	    {
    		    mImage = GetImageIcon( "com/evdevel/awebrank/searchengine/wp.gif");
    	    }
    	    return mImage;
    	}
    	
    	ImageIcon image = mImageObjects.get( aCountry);
    	if( image == null)
    	{
    		image = GetImageIcon( "com/evdevel/awebrank/searchengine/wp.gif");
    		mImageObjects.put( aCountry, image);
    	}
    	
    	return image;
    }

    public String GetEncoding()
    {
        return "ISO-8859-2";
    }

    public String GetImageName( String aSearchEngine)
    {
    	return mImagePaths.get( aSearchEngine);
    }

    /*****************************************
     **********  I S E N G I N E ***
     *****************************************/

	public String GetNext( String aPage, String aSearchEngineName)
        throws Exception
    {
        // LastPage is given the next-link pattern, whose leading "<html.*" is greedy, so the last
        // matching anchor in the page wins.
        String lastpage = LastPage( aPage, GetNextRegExPattern());
        if( lastpage != null)
            lastpage = lastpage.replaceAll("\\s+", "+");
        String res = GetNextWithPrefix( kSEURL1, lastpage);
        return res;
    }   

	public void GetURLsFromPage( String aPage, ArrayList aResult, String aSEName)
        throws Exception
    {
		// Restrict the search to the results table when it can be found
		Pattern pattern = Pattern.compile( "<tbody><tr>(.*)<tbody><tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	  
	   	Matcher matcher = pattern.matcher( aPage);	
	   	if ( matcher.find())
	   	{
	   		GetURLs( aResult, matcher.group(1), GetRegExPattern(), "ISO-8859-2");
	   	}
	   	else
	   	{
    		// Without two such markers, the whole page is scanned for result links.
    		GetURLs( aResult, aPage, GetRegExPattern(), "ISO-8859-2");
	   	}
    }

    public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
        throws Exception
    {
        // Delegates to the two-argument base check; the engine name and the new-results flag are
        // ignored here.
        return IsLastPage( aResultSize, aNextPageURL);
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "wp.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "wp.gif";
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://szukaj.wp.pl/dodaj.html?ns=T";
    }

    /*****************************************
     ************** U T I L I T Y ************
     *****************************************/

    private Pattern GetRegExPattern()
    {
        // Lazily compiled into a static field, so the first call from any instance fills it for
        // all.
        if( mRegEx == null)
        {
            mRegEx = Pattern.compile( kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if( mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile( kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
    	if( mNoResultsRegEx == null)
    	{
    		mNoResultsRegEx = Pattern.compile( kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	}
    	return mNoResultsRegEx;
    }

    
	/*****************************************
     **************** D A T A ****************
     *****************************************/

    private static final int kDefaultResultsPerPage = 20;
    
    private static final String kName = "Wirtualna Polska Engines";
    
    /**
     * Matches an anchor at the start of a div carrying a class, with optional big tags before it;
     * group 1 is the href value up to its closing quote.
     */
    private static final String kRegEx = "<div\\s+class=\"\\S+\">(?:<big>)*<a\\s+href=\"([^>\"]*?)(?:\"\\s+>)";
    private static Pattern mRegEx;

    /**
     * Group 1 is the href of the anchor that directly precedes the next-page label, optionally
     * wrapped in strong tags.
     */
    private static final String kNextRegEx = "<html.*<A\\s+HREF=\"(.*?)\">(?:<strong>)*nast.pna";
    private static Pattern mNextRegEx;

    /**
     * Group 1 captures the total hit count written between the strong tags.
     */
    private static final String kNoResultsRegEx = "&nbsp;z\\s+<strong>(.*?)</strong>&nbsp;znalezionych";
    private static Pattern mNoResultsRegEx;
    
    /**
     * Site root used both for new queries and as the prefix for relative next-page links.
     */
    private String kSEURL1 = "http://szukaj.wp.pl/";

    /* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineDomain#GetSearchEngineDomain()
	 */
	public String GetSearchEngineDomain()
	{
		return "www.wp.pl";
	}

	public boolean GetFolowRedirects() 
	{
		return false;
	}
}
