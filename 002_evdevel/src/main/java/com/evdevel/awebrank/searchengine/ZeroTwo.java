/*
 * Adapts the 02.fi search site to the shared search-engine framework, with a Finnish sub-engine
 * and an English sub-engine. It builds query and page URLs and parses result pages with three
 * regular expressions. The methods ending in "1" resolve a sub-engine name and option through
 * inherited helpers, then delegate to the main methods. Paging depends on shared state:
 * ExtractURLsFromPage stores the parsed next-page link in mNextPageURL, and GetQueryURL returns
 * that link for any nonzero index. A page must therefore be parsed before a later index is
 * requested.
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

public class ZeroTwo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngine4,ISearchEngineTitleDescription {
	
	//defaults
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "ZeroTwo Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/zerotwo.gif";
	//regays
	private static final String kRegEx = "<div\\s+class='listing'><a\\s+href='([^']*?)'>\\s*(.*?)\\s*</a>(?:(?:(?!<div\\s+class='listing'>).)*?<p>\\s*(.*?)\\s*</p>)?";
	private static Pattern    mRegEx;
	/**
	 * Unlike listing links, the next link's href is double-quoted, and group 1 captures it.
	 */
	private static final String kNextRegEx = "<a\\s+class='nextLink'\\s+href=\"(.*?)\">";
	private static Pattern    mNextRegEx;
	/**
	 * Group 1 takes the total after the "a - b" range and a slash or " of about ", so "1 - 10 of
	 * about 2,340</p>" yields "2,340".
	 */
	private static final String kNoResultsRegEx = "<div\\s+id='resultsCont'><p\\s+class='resstr'>.*?\\d+\\s*\\-\\s*\\d+(?:[/]|\\s+of\\s+about\\s+)(.*?)</p>";
	private static Pattern    mNoResultsRegEx;
	//names
	private static final String kSEName = "ZeroTwo";
	private static final String kSENameEnglish = "ZeroTwo.en";
	private static final String kDisplayName = "02.fi";
	private static final String kSEURL = "http://www.02.fi";
	private static final String kSEURLEnglish = "http://en.02.fi";
	
	/**
	 * Constructor
	 */
	public ZeroTwo() {
		super();
		// sub search engines
		AddSubSearchEngine( kSEName, kImagePath, "fi", "fi", true, true, "gen");
		AddSubSearchEngine(kSENameEnglish, kImagePath, "fi", "fi", true, true, "gen");
	}
	
	public void Init() {
		InitCountryLanguage(mProperties);
		
	}
	
	public URL GetQueryURL1( Query query, int startNumber, String subSE )
		throws MalformedURLException, UnsupportedEncodingException {

		SENameOption option = GetSearchEngineNameAndSearchOption(subSE);

		// When the name cannot be resolved, subSE is used as given with option 0, which
		// GetQueryURL turns into a plain web search.
		return GetQueryURL(query, startNumber, (option == null) ? subSE : 
			option.mSEName,
			(option == null) ? 0 : option.mOption );

	}
	
	public URL GetQueryURLForPageN1( Query query, int pageNo, String subSE )
		throws MalformedURLException, UnsupportedEncodingException {

		SENameOption option = GetSearchEngineNameAndSearchOption(subSE);
		
		return GetQueryURLForPageN(query,pageNo, (option == null) ? subSE : 
			 option.mSEName,
			(option == null) ? 0 : option.mOption );
	}
	
	public String GetNext1( String htmlPage, String subSE ) throws Exception
	{
		return GetNext( htmlPage, GetSearchEngineName( subSE ) );
	}
	
	public String ExtractResultsFromPage1( String htmlPage, String subSE )
		throws Exception {

		return ExtractResultsFromPage( htmlPage, GetSearchEngineName(subSE) );
	}
	
	public void GetURLsFromPage1( String htmlPage, ArrayList urlsList, String subSE )
		throws Exception {
		
		GetURLsFromPage( htmlPage, urlsList, GetSearchEngineName(subSE) );

	}
	
	public String GetDisplayName(String subSE) {
		return AddLanguageCountryToDisplayName(GetDisplayName1(subSE), subSE,
				GetLanguage(subSE)[0], GetCountry(subSE)[0]);

	}
	
	
	public String GetDisplayName1(String subSE) {
		// A substring test, so any name containing the English sub-engine name gets the "en"
		// display name; every other name gets the bare display name.
		if (subSE.indexOf(kSENameEnglish) != -1) {
			return GetDisplayNameLang(kDisplayName, "en");
		} else {
			return  kDisplayName ;
		}
	}
	
	public String GetCategory( String subSE ) {
		// These property getters require subSE to be a key that was registered in mProperties.
		return mProperties.get(subSE).getCategory();
	}
	
	public String[] GetLanguage( String subSE ) {
		return mProperties.get(subSE).getLanguage();
	}
	
	public String[] GetCountry( String subSE ) {
		return mProperties.get(subSE).getCountry();
	}
	
	public boolean GetSearchInCountry( String subSE ) {
		return mProperties.get(subSE).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage( String subSE ) {
		return mProperties.get(subSE).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList() {
		
		// The list is built once from the keys of mProperties and then cached, so later changes to
		// mProperties are not reflected in it.
		if( mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			//will obtain the list from mProperties
			Enumeration list = mProperties.keys();
			while( list.hasMoreElements() == true)
			{
				mSubSearchEngineList.add( list.nextElement() );
			}
		}

		return mSubSearchEngineList;
	
	}
	
	public URL GetQueryURLForPageN( Query query, int pageNo, String sePrefix )
		throws MalformedURLException, UnsupportedEncodingException {

		return GetQueryURLForPageN( query, pageNo, sePrefix,
				GetSECountryLanguageOption(this, sePrefix) );
	}
	
	public URL GetQueryURLForPageN( Query query, int pageNo, String sePrefix, int option )
		throws MalformedURLException, UnsupportedEncodingException {
		URL url;

		// Every page URL starts from the first-page URL (index 0), so it never reuses the stored
		// next-page link.
		url = GetQueryURL( query, 0, sePrefix, option );

		if( url == null )
			return null;
		
		if( pageNo <= 1 )
			return url;

		// if page no is bigger than 1 we need 
		// to transform the url using the 'offset' field
		String suffix = url.toString();
		// The offset is 1-based: page 3 gives (3 - 1) * 10 + 1 = 21, and pages at or below 1
		// return the base URL unchanged.
		String urlString = (suffix) + "&offset=" + ((pageNo - 1) * kDefaultResultsPerPage + 1);
		return new URL( urlString );

	}

	public int GetPageAproximationForPosition(int position )
	{
		return GetPageAproximationForPosition( position, kDefaultResultsPerPage );
	}

	public URL GetQueryURL(Query query, int index, String subSE )
		throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(query, index, subSE,
				GetSECountryLanguageOption(this, subSE));
	}
	
	public URL GetQueryURL( Query query, int index, String subSE, int option )
		throws MalformedURLException, UnsupportedEncodingException {
	
		String startString = "";
		String allWords;

	    String urlString;
	    // The query text is form-encoded in UTF-8 and placed in the URL path rather than in a
	    // query parameter.
	    allWords = URLEncoder.encode( query.GetName(), "UTF-8" ).replaceAll("\\s+", "+");
		
		if( index == 0 )
		{
			// set options
			if( subSE.equals( kSEName) == true )
			{
				startString = new StringBuffer().append( kSEURL ).append( "/haku/" ).append( allWords ).append( "/?scope=FINLAND&" ).toString();
			}
			else
			{
				startString = new StringBuffer().append( kSEURLEnglish ).append( "/google+search/" ).append( allWords ).append( "/?" ).toString();
			}
		
				// Option 2 restricts to pages from Finland, 1 to pages in Finnish, and any other
				// value searches the whole web.
				if(option ==2){
					//Pages from Finland
					urlString =new StringBuffer().append( startString ).append( "searchType=fromFinland" ).toString();
				}else 
					if(option ==1){
					//Pages in Finnish
					urlString =new StringBuffer().append( startString ).append( "searchType=inFinnish" ).toString();
				}else {
				urlString =new StringBuffer().append( startString ).append( "searchType=web" ).toString();
		
		}
		
		}else{
			// A nonzero index ignores query, subSE and option and returns whatever
			// ExtractURLsFromPage last stored.
			urlString = mNextPageURL;
		}
		return new URL( urlString );

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#ExtractResultsFromPage(java.lang.String, java.lang.String)
	 */
	public String ExtractResultsFromPage(String htmlPage,
			String sePrefix) throws Exception
	{

		String noResults;
		
		Matcher noResultsMatch = GetNoResultsRegExPattern().matcher(htmlPage);
	
		// The total comes from group 1 and is normalised by GetSearchResults; a page without the
		// results banner counts as "0".
		if( noResultsMatch.find() == true ) {
			noResults = null;
	
	
			// obtain the number of results
			String results = noResultsMatch.group(1);
			return GetSearchResults(results);
		}
	
	
		return "0";
	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#ExtractURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
	 */
	public boolean ExtractURLsFromPage( String htmlPage, ArrayList urlsList,
			String searchEnginePrefix ) throws Exception
	{
		// URLs are collected first, then mNextPageURL is overwritten for this page, and the
		// last-page decision uses both the count found and that link.
		this.GetURLsFromPage( htmlPage, urlsList, searchEnginePrefix );
		// determine the next URL
		mNextPageURL = GetNext( htmlPage, searchEnginePrefix );
	
		// determine if this is the last page in the list
		return IsLastPage( urlsList.size(), mNextPageURL, searchEnginePrefix, false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext(java.lang.String, java.lang.String)
	 */
	public String GetNext( String htmlPage, String subSE ) throws Exception {

		String prefix = "";
		// Whitespace in the extracted link becomes '+' before the host prefix for the sub-engine
		// is added.
		String endRegEx = LastPage( htmlPage, GetNextRegExPattern() ).replaceAll("\\s+","+");
		
		// The substring test matches the one in GetDisplayName1, so naming stays consistent
		// between display and next-page hosts.
		if( subSE.indexOf( kSENameEnglish ) != -1 ) {
			prefix = kSEURLEnglish;
		} else {
			prefix = kSEURL;
		}
		
		return GetNextWithPrefix( prefix, endRegEx );

	}
	
	public void GetURLsTitleDescriptionFromPage( String htmlPage, 
			ArrayList urlList,
			String subSE, 
			boolean searchForDescription) throws Exception {
		GetURLsFromPage( htmlPage, urlList, GetSearchEngineName( subSE ),
			searchForDescription );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage( String htmlPage, ArrayList urlList, String subSE )
		throws Exception {
		GetURLsFromPage(htmlPage, urlList, subSE, false);
	}

	public void GetURLsFromPage( String htmlPage, ArrayList urlList, String subSE, boolean searchForDescription )
		throws Exception {

		// get the URLs
		GetURLs( urlList, htmlPage, GetRegExPattern(), "UTF-8", searchForDescription );

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#IsLastPage(int, java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int size, String nextPageURL, String searchEnginePrefix, boolean searchForDescription) throws Exception
	{
		// The prefix and description flag are not used; the decision rests only on the URL count
		// and the next link.
		return IsLastPage( size, nextPageURL );
	}

	/*
	 * (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {
		return kName;
	}


	public ImageIcon GetImage( String subSE ) {
		// A null name uses one shared cached icon; each named sub-engine gets its own cached icon,
		// all loaded from the same image path.
		if( subSE == null ) {
			if( mImage == null ) {
				mImage = GetImageIcon( kImagePath );
			}

			return mImage;
		} else {
			ImageIcon image = mImageObjects.get( subSE );

			if( image == null ) {
				image = GetImageIcon( kImagePath );
				mImageObjects.put( subSE, image );
			}

			return image;
		}

	}
	
	public String GetEncoding() {
		return "UTF-8";
	}
	
	public String GetImageName( String subSE ) {
		return mProperties.get(subSE).getImagePath();
	}
	
	 private Pattern GetRegExPattern() {
		// Compiled once into a static field on first use; DOTALL lets the lazy wildcards span line
		// breaks, and CASE_INSENSITIVE matches tag names in any case.
		if( mRegEx == null ) mRegEx = 
	        Pattern.compile( kRegEx,  Pattern.DOTALL | Pattern.CASE_INSENSITIVE );

		return mRegEx;
	}

	 private Pattern GetNextRegExPattern() {
		if( mNextRegEx == null ) mNextRegEx = 
	        Pattern.compile( kNextRegEx,  Pattern.DOTALL | Pattern.CASE_INSENSITIVE );   

		return mNextRegEx;
	}


	 private Pattern GetNoResultsRegExPattern() {
		if( mNoResultsRegEx == null ) mNoResultsRegEx = 
	        Pattern.compile( kNoResultsRegEx,  Pattern.DOTALL | Pattern.CASE_INSENSITIVE );   

		return mNoResultsRegEx;
	}
	

}
