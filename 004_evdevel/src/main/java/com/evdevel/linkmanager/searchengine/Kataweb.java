/*
 * Builds result-page URLs for a search front end reached through mSEURL, reads the hit count and
 * result links out of the returned HTML, and supplies the option lists and labels behind an
 * advanced query form. Keyword searches go through GetQueryURL or GetQuery, the latter adding
 * fields from GetExtraQuery and the language or country parameter; both clear mSearchTargetQuery,
 * so GetNext then returns null. Site searches start with GetSearchTargetQuery, which stores the
 * domain and page in instance fields, and each later GetNext call advances the page and rebuilds
 * the URL from that state. Icons and the sub-engine list are cached in static fields shared by all
 * instances.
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

/** 
 * This class defines a kataweb search engine.
 */

public class Kataweb extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets, ISearchInLangCountry
{
    /**
     * Each construction replaces the static path and icon tables, so icons cached by earlier
     * instances are dropped; "Kataweb" is the only key registered.
     */
    public Kataweb()
    {
    	mImagePaths = new Hashtable<>();
    	mImageObjects = new Hashtable<>();
        mImagePaths.put("Kataweb", kImagePath);
    }

    @Override
    public String GetDisplayName(String searchEngineInfo)
    {
        return "Kataweb";
    }

    @Override
    public URL GetQueryURL(
        String query,
        int startAt,
        String searchEngineInfo )
        throws MalformedURLException, UnsupportedEncodingException
    {
        // Marks this as a keyword search so that GetNext returns null instead of continuing an
        // earlier site search.
        mSearchTargetQuery = false;
        String encoding = URLEncoder.encode( query, "ISO-8859-1" );
        // Pages are ten results apart, so startAt 3 gives start=30; the encoded query is preceded
        // by link%3A, the percent-encoded "link:" operator.
        String fullQueryString = mSEURL + "/custom?hl=it&safe=active&" +
            "client=pub-0000000000000000&" + "q=" + "link%3A" + encoding +
            "&start=" + ( startAt * 10 ) + "&" + "sa=N";

        return new URL( fullQueryString );
    }

    @Override
    public int ExtractResultsFromPage(
        String resultsPage,
        String searchEngineInfo ) throws Exception
    {
        boolean found = false;

        // Group 1 is the bold text that follows the "<b>first</b> - <b>last</b>" range in the
        // right-aligned header cell and is read as the total hit count; DOTALL lets the lazy gaps
        // span line breaks.
        Pattern kRegExResultsPattern = Pattern.compile(
            "align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-" +
            "\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>", Pattern.CASE_INSENSITIVE |
            Pattern.DOTALL );
        Matcher matcher = kRegExResultsPattern.matcher( resultsPage );
        String numberOfHits = new String( "" );

        if( matcher.find() )
        {
            numberOfHits = matcher.group( 1 );

            found = true;
        }
        // GetSearchResults runs even without a match, but its result is parsed base 10 only when
        // found is true, so a page without the header yields 0.
        numberOfHits = GetSearchResults( numberOfHits );

        return( found ? Integer.parseInt( numberOfHits, 10 ) : 0 );
    }

    @Override
    public ArrayList GetSubSearchEngineList()
    {
    	// Built once from the keys of the static mImagePaths and then shared, so keys added to
    	// that table later are not listed.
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
    public String GetNext(
        String currentPage,
        String searchEngineInfo ) throws Exception
    {
    	// Only site searches page: each call advances mPageNumber and rebuilds the URL for the
    	// stored domain, so moving from page 1 to page 2 yields start=10.
    	if( mSearchTargetQuery )
    	{
    		mPageNumber++;
    		return GetSearchTargetQuery( mCurrentDomain, true ).toString();
    	}
    	else
    		return null;
    }

    @Override
    public void GetURLsFromPage(
        String currentPage,
        ArrayList results,
        HashSet allGetResults,
        String searchEngineInfo ) throws Exception
    {
        // Result links are taken from group 1 of kRegExPattern, with the same charset that
        // GetEncoding reports.
        GetURLs( results, allGetResults, currentPage, kRegExPattern, "ISO-8859-1" );
    }

    @Override
    public boolean IsLastPage(
        int currentPageNumber,
        String currentPage,
        String searchEngineInfo,
        boolean foundNext ) throws Exception
    {
        // The page number and content are ignored; the search ends exactly when the caller found
        // no next link.
        return( !foundNext );
    }

    @Override
    public String GetName()
    {
    	return "Kataweb";
    }

    @Override
    public ImageIcon GetImage(
        String searchEngineInfo )
    {
    	// A null key selects the default icon, loaded once into the static mImage; any other key
    	// is looked up in mImagePaths and its icon is cached in mImageObjects under that key.
    	if( searchEngineInfo == null )
    	{
	        if( mImage == null )
	        {
	            mImage = GetImageIcon( kImagePath );
	        }
	        return mImage;
    	}

    	String path = (String)mImagePaths.get( searchEngineInfo );
    	ImageIcon img = (ImageIcon)mImageObjects.get( searchEngineInfo );
    	if( img == null )
    	{
    		img = GetImageIcon( path );
    		mImageObjects.put( searchEngineInfo, img );
    	}
    	
    	return img;
    }

    @Override
    public String GetEncoding()
    {
        return "ISO-8859-1";
    }

    /**
     * Returns the registered resource path, or null for any key other than "Kataweb".
     */
    public String GetImageName(
        String searchEngineInfo )
    {
    	return (String)mImagePaths.get( searchEngineInfo );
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
		// Clears the site-search flag like the three-argument GetQueryURL, so GetNext stops
		// paging.
		mSearchTargetQuery = false;
		URL url = null;

        // Can be null when no language or country option is supplied; both appends below check for
        // that.
        SELangCountryParam searchLangParam = (SELangCountryParam)queryParameters.get( LANG_SEARCH );		

        String encoding;
        try 
        {
        	// If the charset is unsupported, the raw query text is used unencoded instead of
        	// failing.
        	encoding = URLEncoder.encode( query, GetEncoding() );
        }
        catch (UnsupportedEncodingException e)
        {
        	encoding = query;
        }
        // Unlike GetQueryURL, no link: operator is added, and the query text itself is appended by
        // GetExtraQuery.
        String fullQueryString = mSEURL + "/custom?hl=it&safe=active&" +
        	"client=pub-0000000000000000&" + 
        	"start=" + ( startAt * 10 ) + "&" + "sa=N";
	
        fullQueryString += GetExtraQuery(encoding, queryParameters);
        
        // For example language "it" adds meta=lr%3Dlang_it, and country "it" is upper-cased to
        // meta=cr%3DcountryIT.
        if(searchLangParam != null && searchLangParam.GetSearchInLanguage())
			fullQueryString += "&meta=lr%3Dlang_" + searchLangParam.GetSearchLanguage();
		
		if(searchLangParam != null && searchLangParam.GetSearchInCountry())
			fullQueryString += "&meta=cr%3Dcountry" + searchLangParam.GetSearchCountry().toUpperCase();

        url = new URL( fullQueryString );
        return url;
	}

	/**
	 * Turns the three selected options into query fields. With no ZERO entry only &q=<query> is
	 * returned. Otherwise ZERO index 0–3 picks as_q, as_epq, as_oq or as_eq for the query, ONE
	 * index 0–3 adds as_occt=title, body, url or links, and TWO index 0 or 1 adds as_dt=i or
	 * as_dt=e with the trimmed parameter text as as_sitesearch; any other index adds nothing.
	 * Example: indices 1, 2, 0 with site text " abc " give
	 * &as_epq=<query>&as_occt=url&as_dt=i&as_sitesearch=abc.
	 */
	private String GetExtraQuery( String encoding, HashMap queryParameters )
	{
		String fullQueryString, part1 = null, part2 = null;
		
		SEParameter zero = (SEParameter)queryParameters.get( ZERO );
		if( zero == null )
		{
			part1 = new StringBuffer("&q=").append(encoding).toString();
			return part1;
		}
		
		StringBuffer fullQueryStringBuffer = new StringBuffer();

		switch( zero.GetSelectedIndex() )
		{
		case 0:
			part2 = new StringBuffer("&as_q=").append(encoding).toString();
			fullQueryStringBuffer.append( part2 );
			break;
		case 1:
			part2 = new StringBuffer("&as_epq=").append(encoding).toString();
			fullQueryStringBuffer.append( part2 );
			break;
		case 2:
			part2 = new StringBuffer("&as_oq=").append(encoding).toString();
			fullQueryStringBuffer.append( part2 );
			break;
		case 3:
			part2 = new StringBuffer("&as_eq=").append(encoding).toString();
			fullQueryStringBuffer.append( part2 );
			break;
		}
		
		SEParameter one = (SEParameter)queryParameters.get( ONE );
		switch( one.GetSelectedIndex() )
		{
		case 0:
			part2 = new StringBuffer("&as_occt=title").toString();
			fullQueryStringBuffer.append( part2 );
			break;
		case 1:
			part2 = new StringBuffer("&as_occt=body").toString();
			fullQueryStringBuffer.append( part2 );
			break;
		case 2:
			part2 = new StringBuffer("&as_occt=url").toString();
			fullQueryStringBuffer.append( part2 );
			break;
		case 3:
			part2 = new StringBuffer("&as_occt=links").toString();
			fullQueryStringBuffer.append( part2 );
			break;
		}

		SEParameter two = (SEParameter)queryParameters.get( TWO );
		switch( two.GetSelectedIndex() )
		{
		case 0:
			part2 = new StringBuffer("&as_dt=i&as_sitesearch=").append(two.GetParamText().trim()).toString();
			fullQueryStringBuffer.append( part2 );
			break;
		case 1:
			part2 = new StringBuffer("&as_dt=e&as_sitesearch=").append(two.GetParamText().trim()).toString();
			fullQueryStringBuffer.append( part2 );
			break;
		}
		
		fullQueryString = fullQueryStringBuffer.toString();
		
		return fullQueryString;
	}

	@Override
	public HashMap GetQueryParameters( String searchEngineInfo )
	{
		// Built on the first request, after which the same map is returned on every call.
		if( mSEParameters == null ) BuildSEParameters();
		
		return mSEParameters;
	}

	@Override
	public String GetParameterDescription( String searchEngineInfo, int pos )
	{
		// Positions 0–2 label, in order, the ZERO, ONE and TWO choices read by GetExtraQuery;
		// other positions give null.
		switch( pos )
		{
		case 0:
			return Message.Arg( GetResourceBundle(), "search.using" );
		case 1:
			return Message.Arg( GetResourceBundle(), "search.text.in" );
		case 2:
			return Message.Arg( GetResourceBundle(), "google.domain.filter" );
		}
		return null;
	}

	@Override
	public String GetValueDescription( String searchEngineInfo, int param,
			int value )
	{
		// Value numbers match GetExtraQuery's cases: param 0 value 1 is "exact.phrase" and yields
		// as_epq, param 2 value 0 is "only" and yields as_dt=i. Unknown combinations break out to
		// null.
		switch( param )
		{
		case 0:
			switch( value )
			{
			case 0:
				return Message.Arg( GetResourceBundle(), "all.words" );
			case 1:
				return Message.Arg( GetResourceBundle(), "exact.phrase" );
			case 2:
				return Message.Arg( GetResourceBundle(), "any.word" );
			case 3:
				return Message.Arg( GetResourceBundle(), "none.of.words" );
			}
			break;
		case 1:
			switch( value )
			{
			case 0:
				return Message.Arg( GetResourceBundle(), "text.in.title" );
			case 1:
				return Message.Arg( GetResourceBundle(), "text.in.body" );
			case 2:
				return Message.Arg( GetResourceBundle(), "text.in.url" );
			case 3:
				return Message.Arg( GetResourceBundle(), "text.in.link" );
			}
			break;
		case 2:
			switch( value )
			{
			case 0:
				return Message.Arg( GetResourceBundle(), "only" );
			case 1:
				return Message.Arg( GetResourceBundle(), "dont" );
			}
			break;
		}
		return null;
	}

	@Override
	public int GetMaxParameterIndex()
	{
		return 3;
	}

	@Override
	public int[] GetParameterType( int parameter )
	{
		// Parameters above 2 have no type array and get null.
		switch( parameter )
		{
		case 0:
			return new int[]{ 0, 1 };
		case 1:
			return new int[]{ 0, 1 };
		case 2:
			return new int[]{ 1, 0, 2 };
		}
		return null;
	}
	
	public void BuildSEParameters()
	{
		// Each option key maps to its list of choice keys; the lists under ZERO, ONE and TWO have
		// as many entries as GetExtraQuery has cases for those options.
		mSEParameters = new HashMap<>();
		
		ArrayList first = new ArrayList();
		first.add( ZERO );
		first.add( ONE );		
		first.add( TWO );
		first.add( THREE );
		
		mSEParameters.put( ZERO, first );

		ArrayList second = new ArrayList();
		second.add( ZERO );
		second.add( ONE );
		second.add( TWO );
		second.add( THREE );
		
		mSEParameters.put( ONE, second );
		ArrayList third = new ArrayList();
		third.add( ZERO );
		third.add( ONE );
	
		mSEParameters.put( TWO, third );
		
		ArrayList forth = new ArrayList();
		forth.add( ZERO );
		forth.add( ONE );
		
		mSEParameters.put( FOUR, forth );
	}
	
	public ArrayList GetLanguages()
	{		
		// Filled once per instance and then the same list is returned, so a caller that changes it
		// changes what later calls see.
		if(mLanguages != null)
			return mLanguages;
		
		mLanguages = new ArrayList();

		mLanguages.add("da");
		mLanguages.add("sv");
		mLanguages.add("en");
		mLanguages.add("ar");
		mLanguages.add("bg");
		mLanguages.add("fi");
		mLanguages.add("fr");
		mLanguages.add("el");
		mLanguages.add("iw");
		mLanguages.add("nl");
		mLanguages.add("sr");
		mLanguages.add("hr");
		mLanguages.add("is");
		mLanguages.add("id");
		mLanguages.add("et");
		mLanguages.add("it");
		mLanguages.add("ja");
		mLanguages.add("zh-CN");
		mLanguages.add("zh-TW");
		mLanguages.add("ko");
		mLanguages.add("lv");
		mLanguages.add("lt");
		mLanguages.add("no");
		mLanguages.add("pt");
		mLanguages.add("pl");
		mLanguages.add("ro");
		mLanguages.add("ru");
		mLanguages.add("sk");
		mLanguages.add("sl");
		mLanguages.add("es");
		mLanguages.add("cs");
		mLanguages.add("tr");
		mLanguages.add("de");
		mLanguages.add("hu");
		
		return mLanguages;		 
	}
	
	public ArrayList GetCountries()
	{
		// Built once per instance like GetLanguages; the codes are lower-case, and GetQuery
		// upper-cases whatever country it is given.
		if(mCountries != null)
			return mCountries;

		mCountries = new ArrayList();
		mCountries.add("ae");
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("ca");
		mCountries.add("ch");
		mCountries.add("cl");
		mCountries.add("es");
		mCountries.add("hu");
		mCountries.add("il");
		mCountries.add("in");
		mCountries.add("je");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("ls");
		mCountries.add("nz");
		mCountries.add("uk");
		mCountries.add("th");
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("br");
		mCountries.add("co");
		mCountries.add("do");
		mCountries.add("fj");
		mCountries.add("gr");
		mCountries.add("hk");
		mCountries.add("mx");
		mCountries.add("mt");
		mCountries.add("nf");
		mCountries.add("ni");
		mCountries.add("np");
		mCountries.add("pa");
		mCountries.add("pe");
		mCountries.add("pk");
		mCountries.add("pr");
		mCountries.add("py");
		mCountries.add("sg");
		mCountries.add("uy");
		mCountries.add("tr");
		mCountries.add("tw");
		mCountries.add("ve");
		mCountries.add("vn");
		mCountries.add("as");
		mCountries.add("bi");
		mCountries.add("cd");
		mCountries.add("de");
		mCountries.add("dj");
		mCountries.add("dk");
		mCountries.add("fi");
		mCountries.add("fm");
		mCountries.add("fr");
		mCountries.add("gg");
		mCountries.add("gl");
		mCountries.add("gm");
		mCountries.add("hn");
		mCountries.add("ie");
		mCountries.add("it");
		mCountries.add("li");
		mCountries.add("lu");
		mCountries.add("lt");
		mCountries.add("lv");
		mCountries.add("ms");
		mCountries.add("mu");
		mCountries.add("mw");
		mCountries.add("nl");
		mCountries.add("pl");
		mCountries.add("pn");
		mCountries.add("pt");
		mCountries.add("rw");
		mCountries.add("sh");
		mCountries.add("sm");
		mCountries.add("td");
		mCountries.add("vg");
		mCountries.add("ro");
		mCountries.add("ph");
		mCountries.add("ec");
		mCountries.add("cn");
		mCountries.add("no");
		mCountries.add("za");
		mCountries.add("bo");

		return mCountries;
	}
	
	@Override
	public String GetDisplayCountryString(String locale)
	{
		return GetDisplayCountryStringSE(locale);
	}

	@Override
	public String GetDisplayLanguageString(String locale)
	{
		return GetDisplayLanguageStringSE(locale);
	}


	@Override
	public URL GetSearchTargetQuery(String targetSite)
	throws MalformedURLException
	{
		// A direct call starts over at page 1 for the given site.
		return GetSearchTargetQuery( targetSite, false );
	}

	public URL GetSearchTargetQuery(String targetSite, boolean isNext)
	throws MalformedURLException
	{
		// A direct call starts a new search; calls made through GetNext keep the current domain
		// and page.
		if( !isNext ) mSearchTargetQuery = false;
		
		// This branch runs only for direct calls, because GetNext calls in only while the flag is
		// already set; it resets to page 1 and remembers the site for later pages.
		if( !mSearchTargetQuery )
		{
			mSearchTargetQuery = true;
			mPageNumber = 1;
			mCurrentDomain = targetSite;
		}

		// Page n maps to start=(n-1)*10, so page 1 gives 0 and page 3 gives 20; the host is
		// written here rather than taken from mSEURL, and the site is inserted without URL
		// encoding.
		URL url = new URL( "http://www.google.it/custom?hl=it&safe=active&" + "client=pub-0000000000000000&" + "q=" + "site%3A" + mCurrentDomain
				+ "&start=" + ( ( mPageNumber - 1 ) * 10 )
				+ "&" + "sa=N" );
		return url;
	}
	

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/kataweb.gif";
    /**
     * Host prefix for GetQueryURL and GetQuery.
     */
    private String mSEURL = "http://www.google.it";	
    private HashMap mSEParameters;
    /**
     * Group 1 captures the href of the anchor in each h2 class=r heading; the alternation accepts
     * two forms of the div class=g markup before it.
     */
    private static final Pattern kRegExPattern = Pattern.compile(
            "(?:(?:<div class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|" + 
            "<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + 
            "\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+" + 
            "(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	/**
	 * Site-search state shared by GetSearchTargetQuery and GetNext; as instance fields they let
	 * one instance follow one site search at a time, and mPageNumber stays -1 until the first one.
	 */
	boolean mSearchTargetQuery = false;
	int mPageNumber = -1;
	String mCurrentDomain = null;

	/**
	 * Static, so the default icon is loaded once for all instances.
	 */
	private static ImageIcon mImage;
	private ArrayList mLanguages;
	private ArrayList mCountries;
	private static ArrayList mSubSearchEngineList;
	/**
	 * Static tables shared by all instances and replaced by each constructor call.
	 */
	private static Hashtable mImagePaths, mImageObjects;
}
