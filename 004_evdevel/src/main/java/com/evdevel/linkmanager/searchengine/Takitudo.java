/*
 * Builds Takitudo query URLs and pulls result links and hit counts from its ISO-8859-1 result
 * pages for the SearchEngine framework. A caller gets a URL from GetQueryURL (a link: query) or
 * from GetQuery (the keyword placed in one of four form fields, chosen by the single "search
 * using" parameter). It fetches the page and hands it to GetURLsFromPage and
 * ExtractResultsFromPage. Paging is not followed: GetNext yields null and IsLastPage depends only
 * on the caller's next flag. Icons, the image path table and the sub-engine list are static, so
 * all instances share them, and each constructor call replaces the path and icon tables.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class	Takitudo extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private static final String	kImagePath				= "com/evdevel/linkmanager/searchengine/takitudo.gif";
	/**
	 * The greedy html.* runs to the last "PUBLICIDADE</font>" marker, and group 1 is the text from
	 * there to the closing html tag, so link scanning skips everything up to that marker.
	 */
	private static final Pattern	kOmitSponsoredRegExPattern	= Pattern
		.compile( "<html.*PUBLICIDADE\\s*</font>(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	/**
	 * Group 1 is the href of each result anchor inside a styled paragraph with the Arial navy font
	 * tag; attribute order and quoting must match the page exactly or nothing is found.
	 */
	private static final Pattern	kRegExPattern =
		Pattern
			.compile(
				"<p\\s+style=[^>]*?><font\\s+face=\"Arial\"\\s+color=\"#000080\"><a\\s+target=\"_blank\"\\s+href=\"(.*?)\">",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	// pattern for extracting the number of results
	private static final Pattern	mNoResultsPattern	= Pattern.compile( "Resultados[:]\\s+\\d+\\s+a\\s+\\d+\\s+de\\s+(.*?)\\s+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	/**
	 * Default icon, loaded on the first GetImage(null) call and shared by all instances.
	 */
	private static ImageIcon		mImage;

	private static ArrayList		mSubSearchEngineList;

	/**
	 * Maps sub-engine name to image path; it holds only the "Takitudo" entry and is the key source
	 * for GetSubSearchEngineList.
	 */
	private static Hashtable		mImagePaths;
	/**
	 * Icons cached per name, filled on demand by GetImage.
	 */
	private static Hashtable		mImageObjects;

	boolean mSearchTargetQuery = false;
	int   mPageNumber = -1;
	String  mCurrentDomain = null;
	boolean mNextCalled = false;
	
	private HashMap mSEParameters;
	
	public Takitudo()
	{
		// Because these tables are static, creating a new instance drops icons cached under names
		// by earlier instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put( "Takitudo", kImagePath );
	}

	public String GetNext( String aHTMLPage, String aURL ) throws Exception
	{
		// Always null, so this engine never supplies a next-page URL.
		return null;
	}

	public void GetURLsFromPage( String aHTMLPage, ArrayList aURLs, HashSet aVisitedURLs, String aURLSource )
		throws Exception
	{
		Matcher lMatcher = kOmitSponsoredRegExPattern.matcher( aHTMLPage );
		// If the marker is found, only the text after it is scanned; otherwise the whole page is
		// scanned, so pages without the marker still yield links.
		if ( lMatcher.find() )
			GetURLs( aURLs, aVisitedURLs, lMatcher.group( 1 ), kRegExPattern, "ISO-8859-1" );
		else
		{
			GetURLs( aURLs, aVisitedURLs, aHTMLPage, kRegExPattern, "ISO-8859-1" );
		}
		
	}

	public boolean IsLastPage( int aPageNumber, String aHTMLPage, String aCurrentPage,
		boolean aIsNext ) throws Exception
	{
		// Ignores page number and content: the page counts as last exactly when the caller reports
		// no next page.
		return ( !aIsNext );
	}

	public URL GetQueryURL( String aKeyword, int aPageNumber, String aQueryResults )
		throws MalformedURLException, UnsupportedEncodingException
	{
		// URLEncoder turns spaces into plus signs and escapes other reserved characters as
		// ISO-8859-1 bytes, matching GetEncoding.
		String lEncodeKeyword = URLEncoder.encode( aKeyword, "ISO-8859-1" );
		String lURL = new StringBuffer().append( "http://takitudo.com/" ).append( "indexi.php?area=2&procura_ini=&procura=" )
			.append( "link%3A" ).append( lEncodeKeyword ).append( "&pesquisa=Pesquisar&npag=" ).append( aPageNumber ).toString();
		return new URL( lURL );
	}

	public String GetName()
	{
		return "Takitudo";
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
			String lPath = ( String ) mImagePaths.get( aName );
			ImageIcon lIcon = ( ImageIcon ) mImageObjects.get( aName );
			// Icons are cached per name, so the path lookup and image load happen only on the
			// first request for that name.
			if ( lIcon == null )
			{
				lIcon = GetImageIcon( lPath );
				mImageObjects.put( aName, lIcon );
			}
			return lIcon;
		}

	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public int ExtractResultsFromPage( String aQueryResults, String aSearchInfo ) throws Exception
	{
		Matcher lMatcher = null;
		String lResults = new String( "" );
		boolean lFound = false;

		// extracts the number of results.
		lMatcher = mNoResultsPattern.matcher( aQueryResults );
		if ( lMatcher.find() )
		{
			lResults = lMatcher.group( 1 );
			lFound = true;
		}

		//	Normalize the string containing the number of results so it can be parsed
		lResults = GetSearchResults( lResults );

		// When no count text was found the method returns 0, whatever the normalization gives;
		// when one was found, parseInt throws NumberFormatException if the normalized text is not
		// a plain decimal integer.
		if ( lFound )
			return Integer.parseInt( lResults, 10 );

		return 0;
	}

    public ArrayList GetSubSearchEngineList()
	{
		// Built once from the path table keys and kept static, so it lists "Takitudo" and does not
		// change on later constructor calls.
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
		return "Takitudo";
   }

   public boolean IsUpdateAvailable()
   {
      return true;
   }

   /**
    * This four-argument form always returns null; parameterized queries go through GetQuery.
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
   	// The entry under ZERO carries the chosen "search using" option; a missing entry falls back to
   	// index 0.
   	SEParameter	lSEParam = (SEParameter)aQueryParameters.get(ZERO);

   	StringBuffer lURL = new StringBuffer()
   	.append( "http://takitudo.com/pesquisa2.php?entrada=1&npag=").append(aPageNumber);
   	
   	lURL
   	.append( GetQueryUsing(lSEParam != null ? lSEParam.GetSelectedIndex() : 0, aKeyword) )
   	.append( "&procurar=Pesquisa+Takitudo" );
   	
      return new URL( lURL.toString() );
   }
   
   private String GetQueryUsing( int aSelectedIndex, String aKeyword )
   {
   	String lEncoded = null;
   	
   	try {
	   	lEncoded = URLEncoder.encode( aKeyword, "ISO-8859-1" );
   	} catch (UnsupportedEncodingException e) {
   		lEncoded = aKeyword;
   	}

   	StringBuffer lBuffer = new StringBuffer();
   	lBuffer.append("&menu1=todos&menu2=todos&menu3=todos&menu4=todos");
   	lBuffer.append("&campo1=");
   	if(aSelectedIndex == 0)
         lBuffer.append(lEncoded);
      lBuffer.append("&campo2=");
      if(aSelectedIndex == 1)
         lBuffer.append(lEncoded);
      lBuffer.append("&campo3=");
      if(aSelectedIndex == 2)
	      lBuffer.append(lEncoded);
      lBuffer.append("&campo4=");
		  if(aSelectedIndex == 3)
	      lBuffer.append(lEncoded);		

      return lBuffer.toString();
   }
   
   public HashMap GetQueryParameters(String lTarget )
   {
   	// Built on the first request and then reused for every target; the target argument is ignored.
   	if(mSEParameters == null)
   		BuildSEParameters();
   	return mSEParameters;
   }
   
   public String GetParameterDescription( String aTarget, int aParameter )
   {
		switch(aParameter)
		{
			case 0: return Message.Arg(GetResourceBundle(), "search.using");
		}
	   return null;
   }

   public String GetValueDescription( String aTarget, int aParameter, int aValue )
   {
   	
   // Values 0 to 3 are labelled in the same order as campo1 to campo4 in GetQueryUsing; any other
   // parameter or value gives null.
   switch(aParameter)
   {
   	case 0:
   	{
   		switch(aValue)
      	{
         	case 0: return Message.Arg(GetResourceBundle(), "all.words");
         	case 1: return Message.Arg(GetResourceBundle(), "exact.phrase");
         	case 2: return Message.Arg(GetResourceBundle(), "any.word");
         	case 3: return Message.Arg(GetResourceBundle(), "none.of.words");
      	}
      	break;
   	}
   }
   	return null;
   }

   public int GetMaxParameterIndex() 
   {
   	// Only parameter 0 exists, and it is the one GetParameterDescription and GetValueDescription
   	// describe.
   	return 1;
   }

   public int[] GetParameterType(int aParameter ) 
   {
   	if(aParameter == 0)
   		return new int[]{0, 1};
   	return null;
   }
  
   public void BuildSEParameters()
   {
   	
   	// Key ZERO maps to the four option values ZERO through THREE, one per form field choice in
   	// GetQueryUsing.
   	mSEParameters = new HashMap();
   	
   	ArrayList lAllWords = new ArrayList();
   	lAllWords.add(ZERO);
   	lAllWords.add(ONE);
   	lAllWords.add(TWO);
   	lAllWords.add(THREE);
   	mSEParameters.put(ZERO,lAllWords);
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
