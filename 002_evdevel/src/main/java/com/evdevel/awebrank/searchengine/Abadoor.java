/*
 * Handles the Abadoor search engine. It builds ISO-8859-1 encoded query URLs, reads result links,
 * the hit count and the next-page link from result HTML, and re-encodes the search word inside
 * that next link before reuse. The constructor registers the sub-engine "Abadoor" with language
 * and country "de". ExtractURLsFromPage must run on a page before GetQueryURL is called with a
 * non-zero page number, because the stored mNextPageURL is what it returns.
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

public class Abadoor extends SearchEngine implements
												ISearchEngine, 
												ISearchEngine2,
												ISearchEngineResults,
												ISearchEnginePageN,
												ISearchEngineParser
{
    /**
     * Used both for the skip offset and for the position-to-page estimate.
     */
    private static final int kDefaultResultsPerPage = 10;
    
    public Abadoor( )
    {
        //add subsearch engines
        AddSubSearchEngine ( "Abadoor", kImagePath, "de", "de", false, false, "gen");
    }
    
    public String GetDisplayName(String aSearchEngine)
    {
        return "Abadoor";
    }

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
    	
    	// Pages 0 and 1 both map to the plain first-page URL, so numbering here starts at 1.
    	if ( aPageNumber <= 1 )
    	{
    	    //for the page 1 return the url generated for page 0 which respects our format
    	    return url;
    	}
    	
    	// For page n of 2 or more, the skip is 10 × (n − 1). Page 3 gives &skip=20.
    	String str = url.toString();
    	
    	//if we are on page n, where n >= 2
    	str += "&skip=" + (kDefaultResultsPerPage * (aPageNumber - 1));
    	
    	return new URL( str );
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition( aPosition, kDefaultResultsPerPage );
    }
    
	/**
	 * The query is encoded as ISO-8859-1, so "Müller" becomes "M%FCller", while page parsing
	 * elsewhere uses UTF-8.
	 */
	public URL GetQueryURL (Query aQuery, int aPageNumber, 
		                      String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		//encode query so it respects urlencoding standards		
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		// kSEURL has no trailing slash, so the path appended below starts with one.
		String url = kSEURL;
		if ( aPageNumber == 0 )
		{
			url += "/cgi-bin/search62/qualisearch.pl?search=";
			url += query;
		}
		else
		{
			//try to extrcat the next link
			url = mNextPageURL;
		}
		
		return new URL( url );
	}
	
	public String ExtractResultsFromPage(
										String aPage, String aSearchEngineName) throws Exception
	{
	    
		Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher( aPage );
        
        String noResults = null;
        // The count comes from the navy font text just before "Treffer für Suchwort". On a miss,
        // the result is "0".
        if ( matcher.find() )
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults( noResults );
            return noResults;
        }
        else
        {
            return "0";
        }
	}
	
	public boolean ExtractURLsFromPage (String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage( aPage, aResult, aSEName );
		mNextPageURL = GetNext( aPage, aSEName );
        // Passing true makes the !aNewResults term in IsLastPage false, so only the inherited
        // check decides.
        return IsLastPage( aResult.size(), mNextPageURL, aSEName, true );   
	}

	private Pattern GetRegExPatternKWEncoded()
	{
	    if ( mRegExKWEncoded == null )
	   	{
			//extract the search word
			String regEx = kRegExKWEncoded;
			
			mRegExKWEncoded = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExKWEncoded;
	}
	
	/**
	 * Takes the next-page href and rebuilds its search= parameter so the keyword stays ISO-8859-1
	 * encoded before the link is prefixed with kSEURL.
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
	    String str = LastPage( aPage, GetNextRegExPattern() );
	    //extract the search word from the next page
	    Pattern pat = GetRegExPatternKWEncoded();
	    Matcher matcher = pat.matcher( str );
	    String KWEncoded = null;
	    // kRegExKWEncoded captures the value between "search=" and the first following '&'. A link
	    // with no '&' after it is left to the fallback below.
	    if ( matcher.find() )
	    {
	        String keyword = matcher.group(1);
	        	        
	        // The value is re-encoded only when ContainsASCIICharacters reports false for it.
	        // URLEncoder turns a '+' already in the link into %2B, which is then turned into %20
	        // so it reads as a space.
	        if ( !ContainsASCIICharacters( keyword ) )
	        {
		        //this keyword is not encoded
		        KWEncoded = URLEncoder.encode( keyword, "ISO-8859-1");
		        // workaround for the encoding problem
		        KWEncoded = KWEncoded.replaceAll("%2B", "%20");
	        }
	    }
	    
	    // With no re-encoded keyword, every whitespace run in the href becomes %20 so the string
	    // can still be turned into a URL.
	    if ( KWEncoded == null )
	    {
	        //set the string to the string in next page
	        //change spaces with %20
	        str = str.replaceAll("\\s+", "%20");
	        return GetNextWithPrefix( kSEURL, str );
	    }
	    else
	    {
	        // The encoded keyword can go straight into the replacement string, because URLEncoder
	        // output contains no '$' or backslash.
	        str = str.replaceAll("search=(.*?)&", 
	                             "search=" + KWEncoded + "&");
	        return GetNextWithPrefix( kSEURL, str );
	    }
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
								throws Exception
	{
	    GetURLs( aResult, aPage, GetRegExPattern(), "UTF-8" );
	}
	
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) 
							throws Exception
	{
		// Also reports the last page whenever aNewResults is false, whatever the count or next
		// link.
		return IsLastPage( aResultSize, aNextPageURL ) || !aNewResults;
	}

    public String GetName()
	{
	    return kName;
	}
	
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
	    return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	/**
	 * Returns null for "Google" and an empty string for any other name. A null argument would
	 * throw on equals.
	 */
	public String GetGroupParent(String aSubSearchEngineName)
	{
	    if(aSubSearchEngineName.equals("Google"))
	    {
	        return null;    
	    }
	    else
	    {
	        return "";
	    }
	}

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";
    }

	
	private Pattern GetRegExPattern()
	{
	    if ( mRegEx == null )
	   	{
			//extract the url
			String regEx = kRegEx;
			
			mRegEx = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
	    if ( mNextRegEx == null )
	   	{
			//extract the url
			String regEx = kNextRegEx;
			
			mNextRegEx = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}
	
    private Pattern GetNoResultsRegExPattern()
    {
        if ( mNoResultsRegEx == null )
        {
            String regEx = kNoResultsRegEx;
            mNoResultsRegEx = Pattern.compile( regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
        }
        return mNoResultsRegEx;
    }
	
	/** private members **/
	private static final String kRegExKWEncoded = "\\S+search=(.*?)&\\S+";
	private static Pattern mRegExKWEncoded;
	private static final String kName = " Abadoor";
	private static final String kImagePath =  "com/evdevel/awebrank/searchengine/abadoor.gif";
	/**
	 * Each hit follows a numbered marker like "3.</b></font>". Group 1 is the quoted href of a
	 * link opened with target _blank.
	 */
	private static final String kRegEx = "\\d+[.]</b></font>\\s+<A\\s+href=\"([^\"]*?)\"\\s+target=\"_blank\">";
	private static Pattern mRegEx;
	/**
	 * The dot in "N.chste" matches any single character, so the umlaut is matched however the page
	 * text was decoded. Group 1 is the href just before that link text.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">N.chste\\s+Seite";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is the navy-coloured text just before "Treffer", which holds the hit count.
	 */
	private static final String kNoResultsRegEx = "<font\\s+color=navy>(.*?)\\s+Treffer\\s+f.r\\s+Suchwort";
	private static Pattern mNoResultsRegEx;
	private static final String kSEURL = "http://www.abadoor.de";
}
