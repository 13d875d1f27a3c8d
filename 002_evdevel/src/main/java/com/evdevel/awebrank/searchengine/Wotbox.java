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

public class Wotbox
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{

    public Wotbox()
    {
    	AddSubSearchEngine( "Wotbox", "com/evdevel/awebrank/searchengine/wotbox.gif", "en", "uk", true, false, "gen");
    }
    
	public void Init()
	{
		InitCountryLanguage( mImagePaths, mProperties);
	}

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
    	throws MalformedURLException, UnsupportedEncodingException
	{
        // When the combined string cannot be split, senameoption is null, so the whole string
        // becomes the engine name and the option defaults to 0.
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
        // Only the first language and country entries are appended, so both arrays must hold at
        // least one element.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage( aSearchEngine)[ 0], GetCountry( aSearchEngine)[0]);
    }
    
    public String GetDisplayName1( String aSearchEngine)
    {
    	return "Wotbox";
    }

    public String GetCategory( String aSearchEngine)
    {
    	// A name missing from mProperties gives null here, and the getter call then throws
    	// NullPointerException; the four lookups below behave the same way.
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

    public ArrayList GetSubSearchEngineList()
    {
        // The list is built from the keys of mImagePaths on the first call and then reused, so
        // names registered later are not included.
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
		pageUrl += "&o=" + aPageNumber;
		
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
		// The query is form-encoded as UTF-8, the same value GetEncoding reports, so "red car"
		// becomes "red+car".
		String query = URLEncoder.encode( aQuery.GetName(), "UTF-8");
        String url = "http://www.wotbox.co.uk/";
        
        if( aPageNumber == 0)
        {
            url += "search?a=true&q=" +  query;
            // Option 2 searches with s=uk; every other value, including the 0 used when no option
            // was parsed, searches with s=web.
            if( aOption == 2)
            {
            	url += "&s=uk";
            }
            else
            {
            	url +="&s=web";
            }
        }
        else
        {
            // A non-zero page ignores the query and reuses the link saved by the last
            // ExtractURLsFromPage call. Pages must therefore be fetched in order, with each page
            // parsed before the next URL is requested.
            url = mNextPageURL;
        }
        
        return new URL( url);
    }   
    
    public String ExtractResultsFromPage( String aPage, String aSEName)
		throws Exception
	{
    	Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage);

        // Group 1 is the count between "found" and "results for", with any bold tags skipped. For
        // example, "Wotbox</b> found <b>1,234</b> results for" yields "1,234", which then goes
        // through GetSearchResults. A page without this phrase reports "0".
        if( matcher.find())
        {
            String noResults = null;
            noResults = matcher.group(1);
            noResults = GetSearchResults( noResults);
            return noResults;
        }
		return "0";
	}

	public boolean ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName)
	    throws Exception
    {
        // The order matters: URLs are collected first, then the next-page link is stored for the
        // following GetQueryURL call, and the last-page check uses both the URL count and that
        // link.
        GetURLsFromPage( aPage, aResult, aSEName);
        mNextPageURL = GetNext( aPage, aSEName);
        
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
    	// A null country shares the one icon cached in mImage. Each other country gets its own
    	// entry in mImageObjects, all loaded from the same kImagePath.
    	if( aCountry == null)
    	{
    		if( mImage == null)
    	    {
    		    mImage = GetImageIcon( kImagePath);
    	    }
    	    return mImage;
    	}
    	
    	ImageIcon image = mImageObjects.get( aCountry);
    	if( image == null)
    	{
    		image = GetImageIcon( kImagePath);
    		mImageObjects.put( aCountry, image);
    	}
    	
    	return image;
    }

    public String GetEncoding()
    {
        return "UTF-8";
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
        // LastPage applies the Next pattern to the page, and GetNextWithPrefix joins its result
        // with the site root kSEURL.
        return GetNextWithPrefix( kSEURL, LastPage( aPage, GetNextRegExPattern()));
    }   

	public void GetURLsFromPage( String aPage, ArrayList aResult, String aSEName)
        throws Exception
    {
        GetURLs( aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
        throws Exception
    {
        // The engine name and the new-results flag are ignored; only the URL count and the next
        // link decide.
        return IsLastPage( aResultSize, aNextPageURL);
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";
    }

    /*****************************************
     ************** U T I L I T Y ************
     *****************************************/

    private Pattern GetRegExPattern()
    {
        // All three patterns use CASE_INSENSITIVE and DOTALL, so a match may span line breaks.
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

    private static final int kDefaultResultsPerPage = 10;
    
    private static final String kName = "Wotbox Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/wotbox.gif";
    
    /**
     * Group 1 is the single-quoted href of the link inside each cell marked class=restitle
     * width=100%.
     */
    private static final String kRegEx = "class=restitle\\s+width=100%><a\\s+href='(.*?)'\\s+target='_blank'>";
    private Pattern mRegEx;

    /**
     * Because the <html.* prefix is greedy, the capture starts at the last href=' that can still
     * reach a following '><b>Next.
     */
    private static final String kNextRegEx = "<html.*href='(.*?)'><b>Next";
    private Pattern mNextRegEx;

    private static final String kNoResultsRegEx = "Wotbox</b>\\s+found\\s+(?:<b>)*(.*?)(?:</b>)*\\s+results\\s+for";
    private Pattern mNoResultsRegEx;
    
    private static final String kSEURL = "http://www.wotbox.co.uk/";
}
