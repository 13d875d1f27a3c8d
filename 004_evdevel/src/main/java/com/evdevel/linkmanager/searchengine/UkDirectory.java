/*
 * Builds UkDirectory search URLs, including link-domain and site queries, and extracts result
 * links and next-page links from its ISO-8859-1 result pages. A first page comes from GetQueryURL,
 * GetQuery or GetSearchTargetQuery. Each fetched page goes to GetURLsFromPage, and GetNext
 * supplies the next-page link with the site host for the following fetch until IsLastPage reports
 * the end. No hit count is read from the page, and the engine takes no query parameters. Its icon
 * tables and sub-engine list are static and shared by all instances.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class	UkDirectory extends SearchEngine implements ISearchEngine,ISearchKeyword, ISearchTargets
{
	private static final String	kImagePath			= "com/evdevel/linkmanager/searchengine/ukdirectory.gif";
	/**
	 * Group 1 is the visible link text, not the href, of the target=_blank rel=nofollow anchor
	 * that follows the h3 link inside a list item.
	 */
	private static final Pattern	mRegExPattern			= Pattern.compile( "<li><h3><a\\s+href=\".*?<a\\s+href=.*?target=\"_blank\"\\s+rel=\"nofollow\">(.*?)</a>",
	Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * The greedy html.* picks the last anchor whose text starts with "Next"; group 1 is its href.
	 */
	private static final Pattern	kNextRegExPattern		= Pattern.compile( "<html.*href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private static ImageIcon	mImage;

	private static ArrayList	mSubSearchEngineList;

	private static Hashtable	mImagePaths;
	private static Hashtable	mImageObjects;

	public UkDirectory()
	{
		// Each construction replaces the static tables, clearing icons cached under names.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put( "UkDirectory", kImagePath );
	}
	public String GetNext( String aHTMLPage, String aURL ) throws Exception
	{
		// The href found by LastPage is passed with the site host to GetNextWithPrefix.
		return GetNextWithPrefix( "http://www.ukdirectory.co.uk", LastPage( aHTMLPage, kNextRegExPattern ) );
	}

	public void GetURLsFromPage( String aHTMLPage, ArrayList aURLs, HashSet aVisitedURLs, String aURLSource )
		throws Exception
	{
		GetURLs( aURLs, aVisitedURLs, aHTMLPage, mRegExPattern, "ISO-8859-1" );
	}

	public boolean IsLastPage( int aPageNumber, String aHTMLPage, String aCurrentPage,
		boolean aIsNext ) throws Exception
	{
		// The page is last when the shared page check agrees or when the caller reports no next
		// link.
		return ( IsLastPage( aPageNumber, aHTMLPage ) || ( !aIsNext ) );
	}

	public URL GetQueryURL( String aKeyword, int aPageNumber, String aQueryResults )
		throws MalformedURLException, UnsupportedEncodingException
	{
		String lEncodeKeyword = URLEncoder.encode( aKeyword, "ISO-8859-1" );
		String lURL = new String( "http://www.ukdirectory.co.uk" );

		if ( aPageNumber == 0 )
			lURL = new StringBuffer().append( lURL ).append( "/search/?Search=linkdomain%3A" )
				.append( lEncodeKeyword ).toString();
		return new URL( lURL );
	}

	public String GetName()
	{
		return "UkDirectory";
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
			// Every name shares the one image, cached under that name.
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
		// Always 0: no hit count is parsed for this engine.
		return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the path keys, so it holds only "UkDirectory".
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
		return "UkDirectory";
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

   /**
    * Always null; GetQuery builds the parameterized URL.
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
   	try {
	   	// An unsupported charset falls back to the raw keyword.
	   	lEncodeKeyword = URLEncoder.encode( aKeyword, "ISO-8859-1" );
   	} catch (UnsupportedEncodingException e) {
   		lEncodeKeyword = aKeyword;
   	}

   	String lURL = new String( "http://www.ukdirectory.co.uk" );
		// Plain keyword search; non-zero pages again yield only the host.
		if ( aPageNumber == 0 )
			lURL = new StringBuffer().append( lURL ).append( "/search/?Search=" )
				.append( lEncodeKeyword ).toString();
		return new URL( lURL );
	}

   public HashMap GetQueryParameters(String aTarget )
   {
   	// A fresh empty map per call: there are no parameters, in line with GetMaxParameterIndex
   	// returning 0.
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
	
	public String GetDisplayLanguageString(String aLanguage)
	{
		return GetDisplayLanguageStringSE(aLanguage);
   }
   
	public URL GetSearchTargetQuery( String aDomainName ) throws MalformedURLException
	{
		return new URL( new StringBuffer()
		.append( "http://www.ukdirectory.co.uk/search/?Search=site%3A" )
		.append( aDomainName ).toString() );
	}
   
}
