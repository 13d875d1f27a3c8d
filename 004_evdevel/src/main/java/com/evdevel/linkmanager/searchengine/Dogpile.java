/*
 * Builds Dogpile query URLs and scrapes its result pages, working through the SearchEngine base
 * class. GetQueryURL, GetQuery and GetSearchTargetQuery each produce a first-page URL under the
 * same /ws/results/Web/ path. GetQuery also adds match-mode and domain options, chosen from the
 * parameter table that BuildSEParameters fills and that GetParameterDescription and
 * GetValueDescription label. GetURLsFromPage narrows each fetched page to its results block before
 * pulling links, while GetNext and IsLastPage steer paging. Icon lookups use static tables shared
 * by all instances, and each constructor call recreates them.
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

/**############################################################
 * Search engine plugin for Dogpile
 ##########################################################*/
public class Dogpile extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	private static final String kSEName = "Dogpile";

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/dogpile.gif";
	/**
	 * Captures the text that a result link's onmouseover handler assigns to window.status, up to
	 * the first "';return". The "[^>]*?" part keeps the search for the handler inside the opening
	 * tag.
	 */
	private static final Pattern kRegExPattern = Pattern.compile( "<a\\s+id=\"[^\"]*?WebResult_ResultLink\"\\s+class=\"resultLink\"\\s+onmouseover=[^>]*?window\\.status='(.*?)';return", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
	/**
	 * The greedy ".*" after "<html" backtracks to the last href directly followed by '">Next', so
	 * the final Next link on the page is the one captured.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile( "<html.*href=\"([^\"]*?)\">Next", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
	/**
	 * Compiled lazily by GetOmitSponsoredRegExPattern, then shared by all instances.
	 */
	private static Pattern mOmitSponsoredRegEx;
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	/**
	 * These tables are static, but every constructor call reassigns them, so creating a new
	 * instance drops the icons cached by earlier ones.
	 */
	private static Hashtable mImagePaths, mImageObjects;
	/**
	 * Filled on the first GetQueryParameters call. It maps each parameter index to its list of
	 * allowed values.
	 */
	private HashMap mSEParameters;

	public Dogpile()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put( kSEName, kImagePath );
	}

	public String GetNext( String buffer, String currURL ) throws Exception
	{
		// The captured href is HTML-escaped, so "&amp;" is turned back into "&". A null from
		// LastPage is passed through unchanged.
		String next = LastPage( buffer, kNextRegExPattern );
		if ( next != null )
			next = next.replaceAll( "&amp;", "&" );
		return next;
	}

	public void GetURLsFromPage( String buffer, ArrayList urls, HashSet set, String currUrl ) throws Exception
	{
		// When the results block is found, links are pulled only from it, so anchors elsewhere on
		// the page are not collected; otherwise the whole page is scanned.
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher( buffer );
		if ( matcher.find() )
			GetURLs( urls, set, matcher.group( 1 ), kRegExPattern, "UTF-8" );
		else
			GetURLs( urls, set, buffer, kRegExPattern, "UTF-8" );
	}

	public boolean IsLastPage( int page, String buffer, String currURL, boolean firstPage ) throws Exception
	{
		// Only a non-blank first page is treated as having more to fetch. Every later page, and an
		// empty or null first page, ends the run.
		if ( firstPage && buffer != null && buffer.trim().length() != 0 )
			return false;
		return true;
	}

	public URL GetQueryURL( String link, int page, String applicationCookie ) throws MalformedURLException, UnsupportedEncodingException
	{
		String queryTerm;

		// encode the link
		String decodedLink = link;
		// Java always supports UTF-8, so the fallback to the raw link is not expected to run.
		try
		{
			decodedLink = URLEncoder.encode( link, "UTF-8" );
		}
		catch ( Exception ex )
		{
		}

		// build search string
		String prefix = "link:";
		try
		{
			prefix = URLEncoder.encode( prefix, "UTF-8" );
		}
		catch ( Exception ex )
		{
		}

		queryTerm = "http://www.dogpile.com/dogpile/ws/results/Web/";
		// The path form uses "!" in place of "%", so "link%3A" becomes "link!3A". For example,
		// link "example.com/x" encodes to "example.com%2Fx" and then "example.com!2Fx", giving
		// ".../Web/link!3Ahttp!3A!2F!2Fexample.com!2Fx/1/417/...".
		prefix = prefix.replaceAll( "[%]3A", "!3A" );
		decodedLink = decodedLink.replaceAll( "[%]", "!" );
		// Only page 0 gets a query; for any other page the bare results path is returned.
		if ( page == 0 )
			queryTerm = queryTerm + prefix + "http!3A!2F!2F" + decodedLink + "/1/417/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";

		return new URL( queryTerm );
	}

	public int ExtractResultsFromPage( String buffer, String currURL ) throws Exception
	{
		// No result count is parsed for this engine; -1 is returned for every page.
		return -1;
	}

	private Pattern GetOmitSponsoredRegExPattern()
	{
		if ( mOmitSponsoredRegEx == null )
		{
			// Captures from the results-group div up to the first clear-both div or, if none
			// follows, up to the closing html tag.
			mOmitSponsoredRegEx = Pattern.compile( "<html.*<div\\s+id=\"icePage_SearchResults_ResultsRepeaterByRelevance_SearchResultGroup\">(.*?)(?:<div\\s+style=\"clear\\:\\s+both\">|</html>)",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		}
		return mOmitSponsoredRegEx;
	}

	public String GetName()
	{
		return kSEName;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public ImageIcon GetImage( String subSEName )
	{
		// A null name means the engine's own icon, cached once in mImage. Each named sub-engine
		// gets its own cached copy of the same image in mImageObjects.
		if ( subSEName == null )
		{
			if ( mImage == null )
				mImage = GetImageIcon( kImagePath );
			return mImage;
		}

		ImageIcon image = (ImageIcon) mImageObjects.get( subSEName );
		if ( image == null )
		{
			image = GetImageIcon( kImagePath );
			mImageObjects.put( subSEName, image );
		}
		return image;
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys present in mImagePaths at the first call, so later constructor
		// calls do not change it.
		if ( mSubSearchEngineList == null )
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while ( keys.hasMoreElements() )
				mSubSearchEngineList.add( keys.nextElement() );
		}
		return mSubSearchEngineList;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public String GetDisplayName( String subSEName )
	{
		return kSEName;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL( String userQuery, int page, String applicationCookie, Object searchEngineParams )
	{
	    // Parameter-object queries are not supported here; callers get null.
	    return null;
	}

	/**
	* Returnes URL for specified keyword and page
	*
	* @param keyword - search keyword
	* @param page - index of page into result list
	* @param applicationCookie - sessions id
	* @throws MalformedURLException
	* @return URL object;
	*/
	public URL GetQuery( String keyword, String applicationCookie, HashMap SEParameters, int page ) throws MalformedURLException
	{
		SELangCountryParam selParam = null;
		String encodedKeyword;
		// build search string
		try
		{
			// Spaces become "+", so "red car" encodes to "red+car".
			encodedKeyword = URLEncoder.encode( keyword, "UTF-8" );
		}
		catch ( UnsupportedEncodingException ex )
		{
			encodedKeyword = keyword; // try the same
		}

		String ret = "http://www.dogpile.com/dogpile/ws/results/Web/";

		if ( page == 0 )
		{
			String extra = null;
			// Without a match-mode parameter, the plain keyword path is used and no "&adv=" string
			// is added.
			SEParameter param = (SEParameter)SEParameters.get( ISearchKeyword.ZERO );
			if ( param != null )
			{
				extra = "&adv=";
				// The cases follow the value order in BuildSEParameters and GetValueDescription.
				// For "red car" with index 2, the extra becomes "&adv=qphrase%3dred+car" and the
				// path segment becomes "'red+car'". An index outside 0 to 3 leaves just "&adv=".
				switch ( param.GetSelectedIndex() )
				{
					case 0:
						//All Words (default)
						extra += "qall%3d" + encodedKeyword;
						break;
					case 1:
						//Any Word (qany)
						extra += "qany%3d" + encodedKeyword;
						break;
					case 2:
						//Exact Phrase (qphrase)
						extra += "qphrase%3d" + encodedKeyword;
						encodedKeyword = "'" + encodedKeyword + "'"; // for quotes
						break;
					case 3:
						//None of These Words (-)
						extra += "qnot%3d" + encodedKeyword;
						encodedKeyword = "-" + encodedKeyword; // for exclude
						break;
				}
				param = (SEParameter)SEParameters.get( ISearchKeyword.ONE );
				//Domain
				switch ( param.GetSelectedIndex() )
				{
					case 0: // domain name  include
						// domain i-include e-exclude; domain t=
						extra += "%26domaini%3dinclude%26domaint%3d" + param.GetParamText().trim();
						break;
					case 1: // domain name  exclude
						extra += "%26domaini%3dexclude%26domaint%3d" + param.GetParamText().trim();
						break;
				}
				// Keyword queries use "/1/485/" in the path, while the link and site queries use
				// "/1/417/".
				ret += encodedKeyword + "/1/485/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true" + extra;
			}
			else
				ret += encodedKeyword + "/1/485/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
		}
		return new URL( ret );
	}

	public HashMap GetQueryParameters( String userQuery )
	{
		if ( mSEParameters == null )
			BuildSEParameters();
		return mSEParameters;
	}

	public String GetParameterDescription( String userQuery, int parameterIndex )
	{
		String descr = null;
		switch ( parameterIndex )
		{
			case 0:
				// Index 0 labels the match mode and index 1 the domain filter, matching the keys
				// BuildSEParameters uses; any other index returns null.
				descr = Message.Arg( GetResourceBundle(), "search.using" );
				break;
			case 1:
				descr = Message.Arg( GetResourceBundle(), "google.domain.filter" );
				break;
		}
		return descr;
	}

	public String GetValueDescription( String userQuery, int parameterIndex, int value )
	{
		String descr = null;
		switch ( parameterIndex )
		{
			case 0:
				// This value order must stay in step with the switch in GetQuery, where 1 is any
				// word and 2 is exact phrase.
				switch ( value )
				{
					case 0:
						descr = Message.Arg( GetResourceBundle(), "all.words" );
						break;
					case 1:
						descr = Message.Arg( GetResourceBundle(), "any.word" );
						break;
					case 2:
						descr = Message.Arg( GetResourceBundle(), "exact.phrase" );
						break;
					case 3:
						descr = Message.Arg( GetResourceBundle(), "none.of.words" );
						break;
				}
				break;
			case 1:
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

	public int GetMaxParameterIndex()
	{
		// Equals the number of parameter indexes that GetParameterDescription describes.
		return 2;
	}

	public int[] GetParameterType( int parameterIndex )
	{
		int[] descr = null;
		switch ( parameterIndex )
		{
			case 0:
				descr = new int[] { 0, 1 };
				break;
			case 1:
				descr = new int[] { 1, 0, 2 };
				break;
		}
		return descr;
	}

	public void BuildSEParameters()
	{
		// Each key is a parameter index, and each list holds the selectable value indexes that
		// GetValueDescription names.
		mSEParameters = new HashMap();
		Integer id = ISearchKeyword.ZERO;
		//Search using
		ArrayList values = new ArrayList();
		values.add( ISearchKeyword.ZERO ); // "All Words"
		values.add( ISearchKeyword.ONE ); // "Any Words" 
		values.add( ISearchKeyword.TWO ); // "Exact Phrase"
		values.add( ISearchKeyword.THREE ); // ""None Of These Words" 
		mSEParameters.put( id, values );
		//Domain
		id = ISearchKeyword.ONE;
		values = new ArrayList();
		values.add( ISearchKeyword.ZERO ); // "Only return results from the site or domain"
		values.add( ISearchKeyword.ONE ); // "Don't return results from the site or domain"
		mSEParameters.put( id, values );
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
		String ret = "http://www.dogpile.com/dogpile/ws/results/Web/";
		// The target is appended unencoded after "site!3A", the same "!" escaping that GetQueryURL
		// applies to the colon.
		ret += "site!3A" + searchTarget + "/1/417/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
		return new URL( ret );
	}
}
