/*
 * Builds Eniro query URLs and scrapes its result pages through the SearchEngine base class.
 * GetQueryURL, GetQuery and GetSearchTargetQuery append query strings to mSEURL. GetQuery hands
 * the advanced options to GetExtraQuery, which reads selections from the parameter table that
 * BuildSEParameters fills and the description methods label. Fetched pages pass through
 * GetURLsFromPage, which narrows the HTML to the web-results list before extracting hrefs, and
 * through ExtractResultsFromPage, which reads the result count; GetNext and IsLastPage steer
 * paging. Language choices come from GetLanguages, and icons come from static tables that each
 * constructor call recreates.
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

public class Eniro extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup
{
	/**
	 * Every URL built here starts from this base, and GetNext passes it to GetNextWithPrefix.
	 */
	private String	mSEURL									      = "http://www.eniro.dk";

	private static final String	kImagePath        		      = "com/evdevel/linkmanager/searchengine/eniro.gif";

	// <ul class="web">\n<li><h4> <a href="...">
	private static final Pattern	kOmitSponsoredRegExPattern	= Pattern.compile( "<ul\\s+class=\"web\">(.*?)</ul>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
	/**
	 * The lazy href group stops at the first "&" that the optional tail can absorb. So for
	 * href="/x?a=1&b=2" only "/x?a=1" is captured, while hrefs without "&" are captured whole.
	 */
	private static final Pattern	kRegExPattern             = Pattern.compile( "<li>\\s+<h4><a\\s+href=\"(.*?)(?:&[^\"]*?)*\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
	/**
	 * Matches the last link whose text begins with "N" plus one more character and ends in
	 * "&raquo;"; the greedy ".*" selects the last such link on the page.
	 */
	private static final Pattern	kNextRegExPattern         = Pattern.compile( "<html.*href=\"([^\"]*?)\"[^>]*?>N.[^<]*?(?:\\s+|&nbsp;)&raquo;", Pattern.DOTALL
	                                                                                  | Pattern.CASE_INSENSITIVE );
	private static ImageIcon		mImage;
	private static ArrayList	mSubSearchEngineList;
	/**
	 * These tables are static, but every constructor call reassigns them, so a new instance drops
	 * the icons cached by earlier ones.
	 */
	private static Hashtable	mImagePaths, mImageObjects;
	/**
	 * Filled on the first GetQueryParameters call. It maps each parameter index to its list of
	 * allowed value indexes.
	 */
	private HashMap            mSEParameters;
	/**
	 * Built once per instance by GetLanguages.
	 */
	private ArrayList          mLanguages;

	public Eniro()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put( "Eniro", kImagePath );
	}

	public String GetDisplayName( String subSEName )
	{
		return "Eniro";
	}

	public URL GetQueryURL( String link, int page, String applicationCookie ) throws MalformedURLException, UnsupportedEncodingException
	{
		String queryTerm;

		// encode the link
		String decodedLink = URLEncoder.encode( link, "UTF-8" );

		// build search string
		queryTerm = mSEURL;
		// Only page 0 gets a query; other pages receive the bare mSEURL.
		if ( page == 0 )
			queryTerm += "/query?hpp=&ax=&lang=&adpage=1&search_word=link:" + decodedLink + "&what=web";
		return new URL( queryTerm );
	}

	public int ExtractResultsFromPage( String buffer, String currURL ) throws Exception
	{
		String foundNum, res;
		Pattern p;
		Matcher m;
		boolean found = false;

		res = new String( "" );

		// number of results
		p = Pattern.compile( "<div\\s+id=\"main\\-results\"\\s+class=\"clearfix\">.*?<span>\\((.*?)\\)</span>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		// The pattern is compiled on every call. It captures the text inside the first
		// parenthesised span after the main-results div.
		m = p.matcher( buffer );
		if ( m.find() == true )
		{
			res = m.group( 1 );
			found = true;
		}

		// GetSearchResults runs on the empty string even when nothing matched, but its result is
		// used only when found is true. Integer.parseInt throws NumberFormatException unless the
		// string returned is a plain base-10 integer.
		foundNum = GetSearchResults( res );
		if ( found )
			return Integer.parseInt( foundNum, 10 );
		// A page without the count block reports zero results.
		return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		if ( mSubSearchEngineList == null )
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while ( keys.hasMoreElements() )
				mSubSearchEngineList.add( keys.nextElement() );
		}
		return mSubSearchEngineList;
	}

	public String GetNext( String buffer, String currURL ) throws Exception
	{
		// The last matching Next link on the page is handed to GetNextWithPrefix together with
		// mSEURL.
		return GetNextWithPrefix( mSEURL, LastPage( buffer, kNextRegExPattern ) );
	}

	public void GetURLsFromPage( String buffer, ArrayList urls, HashSet set, String currUrl ) throws Exception
	{
		// When the ul class="web" list is present, only its contents are scanned, so links outside
		// that list are skipped; otherwise the whole page is used.
		Matcher matcher = kOmitSponsoredRegExPattern.matcher( buffer );
		if ( matcher.find() )
			GetURLs( urls, set, matcher.group( 1 ), kRegExPattern, "UTF-8" );
		else
			GetURLs( urls, set, buffer, kRegExPattern, "UTF-8" );
	}

	public boolean IsLastPage( int page, String buffer, String currURL, boolean firstPage ) throws Exception
	{
		boolean currPageEmpty = ( buffer.length() == 0 ? true : false );
		if ( !currPageEmpty && page == 0 )
			throw new Exception( "Empty result array." );
		// Any page after the first, or an empty page, ends paging.
		if ( currPageEmpty || ( !firstPage ) )
			return true;
		return false;
	}

	public String GetName()
	{
		return "Eniro";
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public ImageIcon GetImage( String subSEName )
	{
		// A null name returns the engine icon cached in the static mImage.
		if ( subSEName == null )
		{
			if ( mImage == null )
				mImage = GetImageIcon( kImagePath );
			return mImage;
		}

		// Sub-engine icons are loaded from the path registered for that name and cached per name;
		// the constructor registers only "Eniro".
		String path = (String)mImagePaths.get( subSEName );
		ImageIcon image = (ImageIcon)mImageObjects.get( subSEName );
		if ( image == null )
		{
			image = GetImageIcon( path );
			mImageObjects.put( subSEName, image );
		}
		return image;
	}

	public String GetImageName( String subSEName )
	{
		// Returns the image path registered for the sub-engine name, which is null for any name
		// the constructor did not put into mImagePaths.
		return (String)mImagePaths.get( subSEName );
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL( String userQuery, int page, String applicationCookie, Object searchEngineParams )
	{
	   // Parameter-object queries are not supported here; callers get null.
	   return null;
	}

	/* Returns URL for specified keyword and page
	 * @param keyword 
	 * @param page - index of page into result list (currently only 0)
	 * @param applicationCookie 
	 * @throws MalformedURLException
	 * @return URL object;
	 */
	public URL GetQuery( String keyword, String applicationCookie, HashMap SEParameters, int page ) throws MalformedURLException
	{
		String encodedKeyword, extraQuery;

		// Language settings live under the LANG_SEARCH key, beside the numbered option parameters.
		SELangCountryParam selParam = (SELangCountryParam)SEParameters.get( LANG_SEARCH );

		// build search string
		try
		{
			encodedKeyword = URLEncoder.encode( keyword, GetEncoding() );
		}
		catch ( UnsupportedEncodingException ex )
		{
			encodedKeyword = keyword; // try the same
		}

		String ret = mSEURL;
		if ( page == 0 )
		{
			extraQuery = GetExtraQuery( encodedKeyword, SEParameters );
			ret += "/query?hpp=10&safe=off&what=web&advanced=1&ie=" + GetEncoding() + "&oe=" + GetEncoding() + extraQuery;
 			// search in language 
			if ( selParam != null && selParam.GetSearchInLanguage() )
				ret += "&lr=lang_" + selParam.GetSearchLanguage();
		}
		return new URL( ret );
	}

	private String GetExtraQuery( String keyword, HashMap SEParameters )
	{
		// Without a match-mode selection, only "&q=" is sent and the location and domain options
		// are skipped.
		SEParameter param = (SEParameter)SEParameters.get( ZERO );
		if ( param == null )
			return "&q=" + keyword;

		StringBuffer query = new StringBuffer();
		// The cases follow the value order of BuildSEParameters and GetValueDescription, where 1
		// is exact phrase and 2 is any word. An index outside 0 to 3 adds no keyword field at all.
		switch ( param.GetSelectedIndex() )
		{
			case 0:
            //All Words (default)
				query.append( "&as_q=" + keyword );
				break;
			case 1:
            //Exact Phrase (qphrase)
				query.append( "&as_epq=" + keyword );
				break;
			case 2:
				//Any Word
				query.append( "&as_oq=" + keyword );
				break;
			case 3:
				//None of These Words (-)
				query.append( "&as_eq=" + keyword );
				break;
		}
		// The second parameter picks the as_occt field; for example, index 1 adds "&as_occt=title"
		// and an index above 4 adds nothing.
		param = (SEParameter)SEParameters.get( ONE );
		// where to search
		switch ( param.GetSelectedIndex() )
		{
			case 0: // any part
				query.append( "&as_occt=any" );
				break;
			case 1: // title
				query.append( "&as_occt=title" );
				break;
			case 2: // body
				query.append( "&as_occt=body" );
				break;
			case 3: // url
				query.append( "&as_occt=url" );
				break;
			case 4: // links
				query.append( "&as_occt=links" );
				break;
		}

		// The domain text is trimmed and appended without encoding, so " example.com " with index
		// 0 yields "&as_dt=i&as_sitesearch=example.com". Indexes other than 0 and 1 add nothing.
		param = (SEParameter)SEParameters.get( TWO );
		//Domain
		switch ( param.GetSelectedIndex() )
		{
			case 0: // domain name  include
				// domain i-include e-exclude; domain t=
				query.append( "&as_dt=i&as_sitesearch=" + param.GetParamText().trim() );
				break;
			case 1: // domain name  exclude
				query.append( "&as_dt=e&as_sitesearch=" + param.GetParamText().trim() );
				break;
		}
		return query.toString();
	}

	/**
	 * Return parameters(language, domain, region...)for this searchengine.
	 * @param userQuery
	 * @return HashMap
	 */
	public HashMap GetQueryParameters( String userQuery )
	{
		if ( mSEParameters == null )
			BuildSEParameters();
		return mSEParameters;
	}

	/**
	 * Returns description for given(zero based) parameter.
	 */
	public String GetParameterDescription( String userQuery, int parameterIndex )
	{
		String descr = null;
		switch ( parameterIndex )
		{
			// Indexes 0 to 2 match the parameter keys read by GetExtraQuery; any other index
			// returns null.
			case 0:
				descr = Message.Arg( GetResourceBundle(), "search.using" );
				break;
			case 1:
				descr = Message.Arg( GetResourceBundle(), "search.text.in" );
				break;
			case 2:
				descr = Message.Arg( GetResourceBundle(), "google.domain.filter" );
				break;
		}
		return descr;
	}

	/**
	 * Get description for given parameter and his values
	 */
	public String GetValueDescription( String userQuery, int parameterIndex, int value )
	{
		String descr = null;
		switch ( parameterIndex )
		{
			case 0:
				switch ( value )
				{
					// The order here must match GetExtraQuery, where 1 is exact phrase and 2 is
					// any word.
					case 0:
						descr = Message.Arg( GetResourceBundle(), "all.words" );
						break;
					case 1:
						descr = Message.Arg( GetResourceBundle(), "exact.phrase" );
						break;
					case 2:
						descr = Message.Arg( GetResourceBundle(), "any.word" );
						break;
					case 3:
						descr = Message.Arg( GetResourceBundle(), "none.of.words" );
						break;
				}
				break;
			case 1:
				switch ( value )
				{
					// Values 0 to 4 line up with the as_occt cases in GetExtraQuery, and any other
					// value returns null.
					case 0:
						descr = Message.Arg( GetResourceBundle(), "text.anywhere" );
						break;
					case 1:
						descr = Message.Arg( GetResourceBundle(), "text.in.title" );
						break;
					case 2:
						descr = Message.Arg( GetResourceBundle(), "text.in.body" );
						break;
					case 3:
						descr = Message.Arg( GetResourceBundle(), "text.in.url" );
						break;
					case 4:
						descr = Message.Arg( GetResourceBundle(), "text.in.link" );
						break;
				}
				break;
			case 2:
				switch ( value )
				{
					case 0:
						descr = Message.Arg( GetResourceBundle(), "only" );
						break;
					case 1:
						descr = Message.Arg( GetResourceBundle(), "dont" );
						break;
				}
				break;
		}
		return descr;
	}

	/**
	 * Get max parameter index
	 */
	public int GetMaxParameterIndex()
	{
		// Equals the number of parameter indexes that GetParameterDescription describes.
		return 3;
	}

	/**
	 * return an integer array with all types for this parameter
	 */
	public int [] GetParameterType( int parameterIndex )
	{
		int [] descr = null;
		switch ( parameterIndex )
		{
			case 0:
				descr = new int [] { 0, 1 };
				break;
			case 1:
				descr = new int [] { 0, 1 };
				break;
			case 2:
				descr = new int [] { 1, 0, 2 };
				break;
		}
		return descr;
	}

	public void BuildSEParameters()
	{
		// Keys ZERO to TWO match the parameters that GetExtraQuery reads. Each list holds the
		// value indexes that GetValueDescription names.
		mSEParameters = new HashMap();
		// Where the keywords shoud match
		ArrayList values = new ArrayList();
		values.add( ZERO ); // All Words (default). 
		values.add( ONE ); // "Exact Phrase"
		values.add( TWO ); // "Any Words"
		values.add( THREE ); // ""None Of These Words"
		mSEParameters.put( ZERO, values );
		// search text
		values = new ArrayList();
		values.add( ZERO ); // "anywhere in document"
		values.add( ONE ); // "in title"
		values.add( TWO ); // "in body"
		values.add( THREE ); // "in url"
		values.add( FOUR ); // "in hiperlinks"
		mSEParameters.put( ONE, values );
		//Domain
		values = new ArrayList();
		values.add( ZERO ); // "Only Return results from the site or domain
		values.add( ONE ); // "Don't return results from the site or domain
		mSEParameters.put( TWO, values );
		values = new ArrayList();
		values.add( ZERO );
		values.add( ONE );
		mSEParameters.put( FOUR, values );
	}

	public ArrayList GetCountries()
	{
		// No country list is offered, so callers get null rather than an empty list.
		return null;
	}

	public ArrayList GetLanguages()
	{
		// The list is built once per instance and the same object is returned afterwards, so
		// changes a caller makes to it persist.
		if ( mLanguages != null )
			return mLanguages;

		mLanguages = new ArrayList();
		// GetQuery appends codes of this form after "&lr=lang_", as in "&lr=lang_da", when
		// searching in a language is selected.
		mLanguages.add( "da" ); 
		mLanguages.add( "sv" );
		mLanguages.add( "en" );
		mLanguages.add( "ar" ); 
		mLanguages.add( "bg" ); 
		mLanguages.add( "fi" );
		mLanguages.add( "fr" );
		mLanguages.add( "el" );
		mLanguages.add( "iw" );
		mLanguages.add( "nl" );
		mLanguages.add( "sr" );
		mLanguages.add( "hr" );
		mLanguages.add( "is" );
		mLanguages.add( "id" ); 
		mLanguages.add( "et" ); 
		mLanguages.add( "it" );
		mLanguages.add( "ja" );
		mLanguages.add( "zh-CN" );
		mLanguages.add( "zh-TW" );
		mLanguages.add( "ko" );
		mLanguages.add( "lv" );
		mLanguages.add( "lt" );
		mLanguages.add( "no" );
		mLanguages.add( "pt" );
		mLanguages.add( "pl" );
		mLanguages.add( "ro" );
		mLanguages.add( "ru" );
		mLanguages.add( "sk" );
		mLanguages.add( "sl" );
		mLanguages.add( "es" );
		mLanguages.add( "cs" );
		mLanguages.add( "tr" );
		mLanguages.add( "de" );
		mLanguages.add( "hu" );
		return mLanguages;
	}

	public String GetDisplayCountryString( String country )
	{
		// Display names come from the SearchEngine base helpers.
		return GetDisplayCountryStringSE( country );
	}

	public String GetDisplayLanguageString( String language )
	{
		return GetDisplayLanguageStringSE( language );
	}

	/**
	 * Returnes URL for specified search target and page
	 *
	 * @param searchTarget
	 * @throws MalformedURLException
	 * @return URL objec;
	 */
	public URL GetSearchTargetQuery( String searchTarget ) throws MalformedURLException
	{
		String ret = mSEURL;
		// The target follows "site%3A", the encoded form of "site:", and is appended without
		// encoding. For "example.com" the query reads "search_word=site%3Aexample.com&what=web".
		ret += "/query?hpp=&ax=&lang=&adpage=1&search_word=site%3A" + searchTarget + "&what=web";
		return new URL( ret );
	}

	public int GetParentId()
	{
		// The Java specification fixes String.hashCode, so this id is the same on every run and
		// for every instance.
		return "Eniro".hashCode();
	}

}
