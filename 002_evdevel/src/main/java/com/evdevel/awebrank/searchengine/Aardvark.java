/*
 * Handles the Aardvark search engine. It builds query URLs against kSEURL, pulls result links, the
 * hit count and the next-page link out of result HTML with lazily compiled static patterns, and
 * answers property and image lookups. The constructor registers one sub-engine, "Aardvark",
 * through AddSubSearchEngine. Property and image tables come from SearchEngine. Paging is
 * stateful: ExtractURLsFromPage stores the next link in mNextPageURL, and GetQueryURL returns it
 * for any non-zero page number.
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

public class Aardvark extends SearchEngine implements
												ISearchEngine, 
												ISearchEngine2,
												ISearchEngineResults,
												ISearchEnginePageN,
												ISearchEngineParser,
												ISubmitter
{
    /**
     * Page size used both for the start offset in GetQueryURLForPageN and for converting a result
     * position to a page.
     */
    private static final int kDefaultResultsPerPage = 10;
	/***
	 *  Constructors
	 */
    public Aardvark( )
    {
        //add subsearch engines
        AddSubSearchEngine ( "Aardvark", kImagePath, "en", "za", false, false, "gen");
    }
	
    //Properties' setter/getter
    public String GetDisplayName (String aSearchEngine)
    {
        return "Aardvark";
    }

    /**
     * Reads the properties registered under the sub-engine name; "Aardvark" is the only name the
     * constructor adds.
     */
    public String GetCategory(String aSearchEngine)
    {
        SearchEngineProperties prop; 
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

	/**
	 * Built once from the keys of mImagePaths on first call. Sub-engines registered later are not
	 * added to the cached list.
	 */
	public ArrayList GetSubSearchEngineList()
    {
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
	
    public URL GetQueryURLForPageN ( Query aQuery, int aPageNumber, 
		            			   String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
    	URL url = GetQueryURL( aQuery, 0, aCountry );
    	if ( url == null )
    	{
    		return null;
    	}
    	
    	String str = url.toString();
    	
    	// The offset is page times 10, so page 3 gives &start=30 and page 0 gives &start=0.
    	str += "&start=" + (kDefaultResultsPerPage * aPageNumber);
    	
    	return new URL( str );
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage );
    }
    
	/**
	 * UTF-8 is used for encoding, so spaces become '+'. That is valid inside the Terms query
	 * parameter.
	 */
	public URL GetQueryURL (Query aQuery, int aPageNumber, 
		                      String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		//encode query so it respects urlencoding standards		
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if ( aPageNumber == 0 )
		{
			url += "AfricanSearch.php?search_selector=on&Terms=";
			url += query;
			url += "&type=&term=&app=hyperseek&cb=&x=0&y=0";
		}
		else
		{
			//try to extrcat the next link
			url = mNextPageURL;
		}
		
		// A country other than "aardvark" (ignoring case) replaces the first host match.
		// replaceFirst reads its pattern as a regex, so the dots match any character. Passing null
		// or "Aardvark" keeps the default host.
		if ( aCountry != null && aCountry.compareToIgnoreCase( "aardvark" ) != 0 )
		{
		    //check to see if is a "real" country
		    url = url.replaceFirst( "aardvark.co.za", aCountry);
		}
		
		return new URL( url );
	}
	
	public String ExtractResultsFromPage(
										String aPage, String aSearchEngineName) throws Exception
	{
	    
		Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage );
        
        String noResults = null;
        boolean found = false;
        // Group 1 is the figure between "of about" and "for". For example, "</b> of about
        // <b>1,230</b> for <b>" yields "1,230", which is then passed to GetSearchResults.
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
	
	
	/**
	 * mNextPageURL is updated here, before IsLastPage runs. The next GetQueryURL call with a
	 * non-zero page depends on this.
	 */
	public boolean ExtractURLsFromPage (String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage( aPage, aResult, aSEName );
		mNextPageURL = GetNext( aPage, aSEName );
        return IsLastPage( aResult.size(), mNextPageURL, aSEName, false );   
	}

	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
        String str = LastPage( aPage, GetNextRegExPattern() );
        // The href captured by the Next pattern is combined with kSEURL by GetNextWithPrefix.
        return GetNextWithPrefix( kSEURL, str );
	}
	
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
							throws Exception
	{
	    GetURLs( aResult, aPage, GetRegExPattern(), "UTF-8" );
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) 
							throws Exception
    {
        return IsLastPage( aResultSize, aNextPageURL );
    }

    public String GetName()
	{
	    return kName;
	}
	
	/**
	 * A null argument returns one shared icon. Any other key gets its own cached icon, loaded from
	 * the same kImagePath.
	 */
	public ImageIcon GetImage(String aCountry)
	{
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
	
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
	    return "http://www.aardvark.co.za/search/submit1.php";
	}
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
	    return null;
	}

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "aardvark.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "aardvark.gif";
    }

	
	/**
	 * Each getter compiles its pattern once into a static field, so all instances share it.
	 */
	private Pattern GetRegExPattern()
	{
	    if ( mRegExPattern == null )
	   	{
			//extract the url
			String regEx = kRegEx;
			
			mRegExPattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExPattern;
	}
	
	private Pattern GetNextRegExPattern()
	{
	    if ( kNextRegExPattern == null )
	   	{
			//extract the url
			String regEx = kNextRegEx;
			
			kNextRegExPattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return kNextRegExPattern;
	}
	
    private Pattern GetNoResultsRegExPattern()
    {
        if ( kNoResultsRegExPattern == null )
        {
            String regEx = kNoResultsRegEx;
            kNoResultsRegExPattern = Pattern.compile( regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        }
        return kNoResultsRegExPattern;
    }
	
	/** private members **/
	private static final String kName = " Aardvark";
	private static final String kImagePath =  "com/evdevel/awebrank/searchengine/aardvark.gif";
	/**
	 * Inside each results_style paragraph, group 1 is the href of the link in the search_options
	 * span, up to its closing quote.
	 */
	private static final String kRegEx = "<p class=\"results_style\">.*?<span class=search_options><a href=\"(.*?)(?:\")";
	private static Pattern mRegExPattern;
	/**
	 * The href is unquoted, so group 1 runs from "href=" up to the ">>> Next" link text. The
	 * greedy ".*" before "navigation" picks the last navigation block.
	 */
	private static final String kNextRegEx = "class\\s*=\\s*\"nav_numbering\">.*class\\s*=\\s*\"navigation\">\\s*<a\\s+href=(.*?)>>>\\s*Next\\s*</a>.*";
	private static Pattern kNextRegExPattern;
	private static final String kNoResultsRegEx = "</b>\\s+of\\s+about\\s+<b>\\s*(.*?)\\s*</b>\\s+for\\s+<b>";
	private static Pattern kNoResultsRegExPattern;
	/**
	 * Base for both the first query and next-page links; it ends in a slash, so the appended path
	 * must not start with one.
	 */
	private static final String kSEURL = "http://www.aardvark.co.za/search/";
}
