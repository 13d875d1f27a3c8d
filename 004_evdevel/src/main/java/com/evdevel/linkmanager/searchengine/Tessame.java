/*
 * Builds Tessame search URLs and extracts result links, hit counts and next-page links from its
 * ISO-8859-1 result pages. GetQueryURL (a link: query) or GetQuery (a plain keyword) supplies the
 * first page. Each fetched page then goes to GetURLsFromPage, ExtractResultsFromPage and GetNext,
 * and the link GetNext finds drives further pages until IsLastPage reports the end. The engine
 * takes no query parameters, and its icon tables and sub-engine list are static and shared by all
 * instances.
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

public class	Tessame extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private static final String	kImagePath			= "com/evdevel/linkmanager/searchengine/tessame.gif";
	/**
	 * Group 1 is the text after a bold "Url:" label up to the closing font tag, that is, the
	 * address as printed on the page rather than an href.
	 */
	private static final Pattern	mRegExPattern			= Pattern.compile( "<strong>Url\\:</strong>\\s+(.*?)</font>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * The greedy html.* makes the match use the last "Next Page" anchor on the page; group 1 is
	 * its href.
	 */
	private static final Pattern	kNextRegExPattern		= Pattern.compile( "<html.*<a\\s+href=\"(.*?)\">Next\\s+Page",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * Example: ">Found <strong> 42 </strong> Matches<" captures "42", with surrounding spaces left
	 * outside the group.
	 */
	private static final Pattern	mExtractResPattern	= Pattern.compile( ">\\s*Found\\s*<strong>\\s*(.*?)\\s*</strong>\\s*Matches<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private static ImageIcon		mImage;

	private static ArrayList		mSubSearchEngineList;

	private static Hashtable		mImagePaths;
	private static Hashtable		mImageObjects;

	public Tessame()
	{
		// Reassigning the static tables on each construction clears icons cached by earlier
		// instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put( "Tessame", kImagePath );
	}

	public String GetNext( String aHTMLPage, String aURL ) throws Exception
	{
		return LastPage( aHTMLPage, kNextRegExPattern );
	}

	public void GetURLsFromPage( String aHTMLPage, ArrayList aURLs, HashSet aVisitedURLs, String aURLSource )
		throws Exception
	{
		GetURLs( aURLs, aVisitedURLs, aHTMLPage, mRegExPattern, "ISO-8859-1" );
	}

	public boolean IsLastPage( int aPageNumber, String aHTMLPage, String aCurrentPage,
		boolean aIsNext ) throws Exception
	{
		// True when the shared page check says so or when the caller reports no next link.
		return ( IsLastPage( aPageNumber, aHTMLPage ) || ( !aIsNext ) );
	}

	public URL GetQueryURL( String aKeyword, int aPageNumber, String aQueryResults )
		throws MalformedURLException, UnsupportedEncodingException
	{
		String lEncodeKeyword = URLEncoder.encode( aKeyword, "ISO-8859-1" );
		String lURL = new String( "http://www.tessame.com" );

		// Only page 0 gets the search path; any other page number yields the bare host URL,
		// because later pages come from GetNext.
		if ( aPageNumber == 0 )
			lURL = new StringBuffer().append( lURL ).append( "/pseek/search2.cgi?st=0&nd=7&keywords=link:" )
				.append( lEncodeKeyword ).toString();
		return new URL( lURL );
	}

	public String GetName()
	{
		return "Tessame";
	}

	public ImageIcon GetImage( String aName )
	{
		if ( aName == null )
		{
			if ( mImage == null )
			{
				mImage = GetImageIcon( kImagePath );
			}
			return mImage;
		}
		else
		{
			// Every name resolves to the same image, cached separately under each name.
			ImageIcon lIcon = ( ImageIcon ) mImageObjects.get( aName );
			if ( lIcon == null )
			{
				lIcon = GetImageIcon( kImagePath );
				mImageObjects.put( aName, lIcon );
			}
			return lIcon;
		}

	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

   public int ExtractResultsFromPage( String aQueryResults, String aGroup ) throws Exception
   {
      Matcher lMatcher = null;
      String lResults = new String( "" );
      boolean lFound = false;

      // extracts the number of results.
      lMatcher = mExtractResPattern.matcher( aQueryResults );
      if ( lMatcher.find() )
      {
         lResults = lMatcher.group( 1 );
         lFound = true;
      }

      //	Normalize the string containing the number of results so it can be parsed
      lResults = GetSearchResults( lResults );

      // With no match the result is 0; a match whose normalized text is not a decimal integer
      // makes parseInt throw NumberFormatException.
      if ( lFound )
         return Integer.parseInt( lResults, 10 );

      return 0;
   }

   public ArrayList GetSubSearchEngineList()
	{
		// Filled once from the path table keys, so it holds only "Tessame".
		if ( mSubSearchEngineList == null )
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration lEnumeration = mImagePaths.keys();
			while ( lEnumeration.hasMoreElements() )
				mSubSearchEngineList.add( lEnumeration.nextElement() );
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName( String aName )
	{
		return "Tessame";
   }

   public boolean IsUpdateAvailable()
   {
      return true;
   }

   /**
    * Always null; GetQuery is the parameterized entry point.
    */
   public URL GetQueryURL( String aKeyword, int pageNumber, String aQueryResults, Object aQueryParam )
   {
   	
      return null;
   }
   
   public URL GetQuery(
   	String 	aKeyword, 
   	String 	aTarget,
   	HashMap 	aQueryParameters,
   	int 		aPageNumber
   ) throws MalformedURLException
   {
   	String lEncodeKeyword = null;
   	// An unsupported charset falls back to the raw keyword instead of failing.
   	try {
	   	lEncodeKeyword = URLEncoder.encode( aKeyword, "ISO-8859-1" );
   	} catch (UnsupportedEncodingException e) {
   		lEncodeKeyword = aKeyword;
   	}

   	String lURL = new String( "http://www.tessame.com" );
		// Same layout as GetQueryURL without the link: prefix; non-zero page numbers get only the
		// host URL.
		if ( aPageNumber == 0 )
			lURL = new StringBuffer().append( lURL ).append( "/pseek/search2.cgi?st=0&nd=7&keywords=" )
				.append( lEncodeKeyword ).toString();
		return new URL( lURL );
   }

   public HashMap GetQueryParameters(String aTarget )
   {
   	// A fresh empty map on each call, because this engine has no search parameters, in line with
   	// GetMaxParameterIndex returning 0.
   	return new HashMap();
   }

   public String GetParameterDescription( String aTarget, int aParameter )
   {
	   return "";
   }

   public String GetValueDescription(String aTarget,  int aParameter, int aValue )
   {
   	return "";
   }

   public int GetMaxParameterIndex() 
   {
   	return 0;
   }
   
   public int[] GetParameterType(int aParameter ) 
   {
   	return null;
   }

   public void BuildSEParameters()
   {
   	
   }

   public String GetDisplayCountryString( String aCountry ) 
	{
		return GetDisplayCountryStringSE( aCountry );
	}
	
	public String GetDisplayLanguageString( String aLanguage ) 
	{
		return GetDisplayLanguageStringSE( aLanguage );
	}
}
