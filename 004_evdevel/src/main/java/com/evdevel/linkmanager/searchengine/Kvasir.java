/*
 * Builds query URLs for a web search site, reads the hit count and result links from its HTML, and
 * moves to later results by following the next link found in each page instead of computing an
 * offset. GetQueryURL and GetQuery add the search path only for startAt 0; further pages come from
 * GetNext, which extracts the link with kNextRegExPattern. No advanced query options are offered,
 * so the parameter methods return empty maps, empty strings, 0 or null. Icons are cached in static
 * fields shared by all instances.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/** 
 * This class defines a kvasir search engine.
 */

public class Kvasir extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
    /**
     * Each new instance replaces the static icon tables, dropping icons cached by earlier ones.
     */
    public Kvasir()
    {
    	mImagePaths = new Hashtable<>();
    	mImageObjects = new Hashtable<>();
        mImagePaths.put("Kvasir", kImagePath);
    }
    
    @Override
    public String GetNext(
        String currentPage,
        String searchEngineInfo ) throws Exception
    {
        // Passes the page and kNextRegExPattern, whose group 1 is the href in the list item of
        // class neste, to LastPage, and hands the result with the site host to GetNextWithPrefix.
        return GetNextWithPrefix( "http://www.kvasir.no", LastPage( currentPage, kNextRegExPattern ) );
    }

    @Override
    public void GetURLsFromPage(
        String currentPage,
        ArrayList results,
        HashSet allGetResults,
        String searchEngineInfo ) throws Exception
    {
        GetURLs( results, allGetResults, currentPage, kRegExPattern, "UTF-8" );
    }

    @Override
    public boolean IsLastPage(
        int currentPageNumber,
        String currentPage,
        String searchEngineInfo,
        boolean foundNext ) throws Exception
    {
        // Paging stops when the inherited two-argument check reports the last page or when no next
        // link was found.
        return( IsLastPage( currentPageNumber, currentPage ) || !foundNext );
    }

    @Override
    public URL GetQueryURL(
        String query,
        int startAt,
        String searchEngineInfo ) throws MalformedURLException, UnsupportedEncodingException
    {
        // UTF-8 matches what GetEncoding reports.
        String encodedQuery = URLEncoder.encode( query, "UTF-8" );
        String fullQueryString = "http://www.kvasir.no";

        // Only the first page gets the search path with the link%3A operator; for any other
        // startAt the URL is the bare host, and later pages are reached through GetNext.
        if( startAt == 0 )
        {
            fullQueryString += "/nettsok?q=link%3A" + encodedQuery;
        }

        return new URL( fullQueryString );
    }

    @Override
    public String GetDisplayName(String searchEngineInfo)
    {
        return "Kvasir";
    }

    @Override
    public String GetName()
    {
        return "Kvasir";
    }

    @Override
    public ImageIcon GetImage(
        String searchEngineInfo )
    {
    	// A null key uses the static mImage; other keys get their own cached icon, but every key
    	// loads the same kImagePath.
    	if( searchEngineInfo == null )
    	{
	        if( mImage == null )
	        {
	            mImage = GetImageIcon( kImagePath );
	        }
	        return mImage;
    	}

    	ImageIcon img = (ImageIcon)mImageObjects.get( searchEngineInfo );
    	if( img == null )
    	{
    		img = GetImageIcon( kImagePath );
    		mImageObjects.put( searchEngineInfo, img );
    	}
    	
    	return img;
    }

    @Override
    public String GetEncoding()
    {
        return "UTF-8";
    }

    @Override
    public int ExtractResultsFromPage(
        String resultsPage,
        String searchEngineInfo ) throws Exception
    {
        boolean found = false;
        // Group 1 is the text between the Netts&oslash;k heading span and the word "treff";
        // without a match 0 is returned and nothing is parsed.
        Matcher matcher = kNoResultsRegExPattern.matcher( resultsPage );
        String numberOfHits = new String( "" );

        if( matcher.find() )
        {
            numberOfHits = matcher.group( 1 );

            found = true;
        }
        numberOfHits = GetSearchResults( numberOfHits );

        return( found ? Integer.parseInt( numberOfHits, 10 ) : 0 );
    }

    @Override
    public ArrayList GetSubSearchEngineList()
    {
    	// Built once from the static table's keys and shared afterwards.
    	if( mSubSearchEngineList == null )
    	{
    		mSubSearchEngineList = new ArrayList<>();
    		Enumeration<?> keys = mImagePaths.keys();
    		while( keys.hasMoreElements() )
    			mSubSearchEngineList.add( keys.nextElement() );
    	}
    	
    	return mSubSearchEngineList;
    }
    
	@Override
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	@Override
	public URL GetQueryURL( String query, int startAt, String searchEngineInfo, Object queryParameters )
	{
		return null;
	}

	@Override
	public URL GetQuery( String query, String searchEngineInfo, HashMap queryParameters, int startAt )
		throws MalformedURLException
	{
		URL url = null;
        String encoding;
        try 
        {
        	encoding = URLEncoder.encode( query, "UTF-8" );
        }
        catch (UnsupportedEncodingException e)
        {
        	// Falls back to the unencoded query if UTF-8 is unsupported.
        	encoding = query;
        }
		
        String fullQueryString = "http://www.kvasir.no";

        // Unlike GetQueryURL the query gets no link: prefix; other start positions again yield the
        // bare host URL.
        if ( startAt == 0 )
            fullQueryString += "/nettsok?q=" + encoding;
        
        url = new URL( fullQueryString );
        
        return url;
	}

	@Override
	public HashMap GetQueryParameters( String searchEngineInfo )
	{
		// A new empty map on each call, so there are no options to present.
		return new HashMap<>();
	}

	@Override
	public String GetParameterDescription( String searchEngineInfo, int pos )
	{
		return "";
	}

	@Override
	public String GetValueDescription( String searchEngineInfo, int param,
			int value )
	{
		return "";
	}

	@Override
	public int GetMaxParameterIndex()
	{
		return 0;
	}

	@Override
	public int[] GetParameterType( int v )
	{
		return null;
	}
	
	public void BuildSEParameters()
	{
	
	}
	
	public String GetDisplayCountryString(String locale)
	{
		return GetDisplayCountryStringSE(locale);
	}

	public String GetDisplayLanguageString(String locale)
	{
		return GetDisplayLanguageStringSE(locale);
	}

	@Override
	public URL GetSearchTargetQuery(String targetSite)
	throws MalformedURLException
	{
		// Keeps no state: the site follows site%3A without encoding, and the URL always asks for
		// the first page.
		return new URL( "http://www.kvasir.no/nettsok?q=" + "site%3A" + targetSite );
	}

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/kvasir.gif";

	/**
	 * Group 1 is the result target; the repeated non-capturing group before it skips any leading
	 * redirect prefixes from the listed hosts.
	 */
	private static final Pattern kRegExPattern = Pattern.compile(
            "<li>\\s*<h3>\\s*" + 
            "<a\\s+class=\"noClick\"\\s+href=\"" + 
            "(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?(?:/n/|[?]url=http%3a%2f%2f|http://))*" + 
            "(.*?)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private static final Pattern kNextRegExPattern = Pattern.compile(
            "<li\\s+class=\"neste\">\\s*<a\\s+href=\"(.*?)\">Neste", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private static final Pattern kNoResultsRegExPattern = Pattern.compile(
            "<span\\s+class=\"nettsok\">Netts&oslash;k</span>\\s+<span>(.*?)\\s*treff", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	
	/**
	 * Static caches shared by every instance.
	 */
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths, mImageObjects;
}
