/*
 * Builds Timway search URLs, including link-domain and site queries, and extracts result links,
 * hit counts and next-page links from its UTF-8 result pages. The first page comes from
 * GetQueryURL, GetQuery or GetSearchTargetQuery. Each fetched page goes to GetURLsFromPage and
 * ExtractResultsFromPage, while GetNext passes the next-page link on with the site host, and
 * IsLastPage ends the run. It has no query parameters, and its icon tables and sub-engine list are
 * static and shared by all instances.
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

public class	Timway extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	private static final String	kImagePath=	"com/evdevel/linkmanager/searchengine/timway.gif";
	/**
	 * Group 1 is the href of an anchor with target=_blank that follows a list item and one inner
	 * tag, separated by whitespace.
	 */
	private static final Pattern	mRegExPattern= Pattern.compile( "<li><[^>]*?>\\s+<a\\s+href=\"(.*?)\" target=_blank>",
	Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * The greedy html.* selects the last matching anchor on the page; group 1 is its href.
	 */
	private static final Pattern	kNextRegExPattern= Pattern.compile( "<html.*href=\"(.*?)\">\\[.U.@..\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * Group 1 is the trimmed text inside the strong tag of the right-aligned div that follows a
	 * quoted string.
	 */
	private static final Pattern	mExtractResPattern= Pattern.compile(
	"<div\\s+align=right>\\s+\"[^\"]*?\"\\s+.@....\\s+<strong>\\s+(.*?)\\s+</strong>\\s+.j.u..G.\\s+</div>",
	Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private static ImageIcon mImage;

	private static ArrayList mSubSearchEngineList;

	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	public Timway()
	{
		// Each construction replaces the static tables, dropping icons cached under names.
		mImagePaths=new Hashtable();
		mImageObjects=new Hashtable();
		mImagePaths.put( "Timway", kImagePath );
	}

	public String	GetNext( String aHTMLPage,String aURL ) throws Exception
	{
		// The href found by LastPage is handed to GetNextWithPrefix together with the site host.
		return GetNextWithPrefix( "http://srch.timway.com", LastPage( aHTMLPage, kNextRegExPattern ) );
	}

	public void	GetURLsFromPage( String aHTMLPage,ArrayList aURLs,HashSet aVisitedURLs,String aURLSource )
	throws Exception
	{
		// GetURLs gets UTF-8 as its charset here, matching GetEncoding and the keyword encoding.
		GetURLs( aURLs, aVisitedURLs, aHTMLPage, mRegExPattern, "UTF-8" );
	}

	public boolean IsLastPage( int aPageNumber,String aHTMLPage,String aCurrentPage, boolean aIsNext )
	throws Exception
	{
		return ( IsLastPage( aPageNumber, aHTMLPage ) || ( !aIsNext ) );
	}

	public URL GetQueryURL( String aKeyword,int aPageNumber, String aQueryResults )
	throws MalformedURLException, UnsupportedEncodingException
	{
		String lEncodeKeyword =URLEncoder.encode( aKeyword, "UTF-8" );
		String lURL =new String( "http://srch.timway.com" );
		if( aPageNumber==0 )
			lURL =new StringBuffer()
		.append( lURL )
		.append( "/cgi/search.cgi?query=linkdomain:" )
		.append( lEncodeKeyword )
		.toString();
		return new URL( lURL );
	}

	public String GetName(){ return "Timway"; }

	public ImageIcon GetImage( String aName )
	{
		if( aName==null )
		{
			if( mImage==null )
			{
				mImage=GetImageIcon( kImagePath );
			}
			return mImage;
		}
		else
		{
			// Any name maps to the one image, cached under that name.
			ImageIcon lIcon=(ImageIcon)mImageObjects.get( aName );
			if( lIcon==null )
			{
				lIcon=GetImageIcon( kImagePath );
				mImageObjects.put( aName, lIcon );
			}
			return lIcon;
		}

	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public int ExtractResultsFromPage( String aQueryResults, String aGroup )
	throws Exception
	{
		Matcher lMatcher =null;
		String lResults =new String("");
		boolean lFound =false;

		// extracts the number of results.
		lMatcher =mExtractResPattern.matcher( aQueryResults );
		if( lMatcher.find() )
		{
			lResults =lMatcher.group( 1 );
			lFound =true;
		}

		//	Normalize the string containing the number of results so it can be parsed
		lResults =GetSearchResults( lResults );

		// Returns 0 when no count is found; a count that is found but not numeric after
		// normalization makes parseInt throw NumberFormatException.
		if( lFound )
			return Integer.parseInt( lResults, 10 );
		return 0;
	}
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the path keys, so it contains only "Timway".
		if( mSubSearchEngineList==null )
		{
			mSubSearchEngineList=new ArrayList();
			Enumeration lEnumeration =mImagePaths.keys();
			while( lEnumeration.hasMoreElements() )
				mSubSearchEngineList.add( lEnumeration.nextElement() );
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName( String aName ){ return "Timway"; }

   public boolean IsUpdateAvailable(){ return true; }

   /**
    * Always null; callers use GetQuery instead.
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
   	// If UTF-8 encoding fails the raw keyword is used, so only a malformed URL can throw.
   	try {
	   	lEncodeKeyword = URLEncoder.encode( aKeyword, "UTF-8" );
   	} catch (UnsupportedEncodingException e) {
   		lEncodeKeyword = aKeyword;
   	}

   	String lURL = new String( "http://srch.timway.com" );
		// Like GetQueryURL but a plain keyword query; non-zero page numbers yield only the host.
		if ( aPageNumber == 0 )
			lURL = new StringBuffer().append( lURL ).append( "/cgi/search.cgi?query=" )
				.append( lEncodeKeyword ).toString();
		return new URL( lURL );
	}

   /**
    * No parameters: a fresh empty map on each call, consistent with GetMaxParameterIndex returning
    * 0.
    */
   public HashMap GetQueryParameters(String aTarget )
   {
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
   
	public URL GetSearchTargetQuery( String aDomainName ) throws MalformedURLException
	{
		return new URL( new StringBuffer()
			.append( "http://srch.timway.com/cgi/search.cgi?query=site%3A" )
			.append( aDomainName ).toString() );
	}
}
