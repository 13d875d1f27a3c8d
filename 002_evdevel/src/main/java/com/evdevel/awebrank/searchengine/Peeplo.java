package com.evdevel.awebrank.searchengine;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**  Search engine support for Peeplo.
 */
public class Peeplo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,  ISearchEngineParser,  ISearchEngineTitleDescription
{

	////////////////////////////////////////////////////////////////

	// Regular expression used to extract URLs

    private static Pattern  mRegEx;

    /**
     * Group 1 is the URL, group 2 the title, and group 3 the optional description paragraph, which
     * may be missing without losing the result.
     */
    private static final String kRegEx = "<p\\s+class=\"title_center\"><h2><a\\s+href=\"([^\"]*)\"[^>]*?>(.*?)</a>(?:(?:(?!<p\\s+class=\"title_center\">).)*?<p\\s+class=\"description_center\">\\s*(.*?)\\s*</p>)?";

    private static Pattern mNextRegEx;

    /**
     * The greedy html.* makes the match the last Next list item on the page, not the first.
     */
    private static final String kNextRegEx = "html.*<li\\s+class=\"Next\"><a\\s+href=\"([^\"]*?)\"";

    private static Pattern mNoResultsRegEx;

    /**
     * Captures the text after "of about :" up to the space before "(", e.g. "1-10 of about : 2,340
     * (" gives "2,340".
     */
    private static final String kNoResultsRegEx = "\\d+\\-\\d+\\s+of\\s+about\\s+\\:\\s+(.*?)\\s+\\(";

	////////////////////////////////////////////////////////////////

	// Number of results per page that the search engine displays in
	// its pages.
	private static final int  kDefaultResultsPerPage = 10;  

	////////////////////////////////////////////////////////////////


	// The Name of this search engine to be displayed in the table
	private static final String  kName = " Peeplo";
	
	// The path of the image that runs on this search engine
	private static final String  kImagePath = "com/evdevel/awebrank/searchengine/peeplo.gif";



	private static final String kSEName = "Peeplo";
	
	private static final String kSEURL = "http://www.peeplo.com";

	////////////////////////////////////////////////////////////////

	/**  Contructor. Create the search engine and its subsearch engines.
	 */
	public Peeplo(){
		super();	
		
		// Registers the only sub-search engine, with language "en" and country "us".
		AddSubSearchEngine( kSEName,kImagePath,"en","us", false, false, "gen");
	}

	/**  Return the search engine's name without displaying " sub-search engine's name". 
	 * @param seName the name and the option(if it has any) of sub-search engine/country-code of this search engine
	 * @return the name of the search engine to appear on display
	 */
	public String  GetDisplayName( String seName ) { 
		// The display name carries no language or country, unlike GetName's value.
		return kSEName;

	}  

	/** Return the category for this search engine.
	 * @param the name of the sub-Search Engine
	 * @return the category of the name.
	 */
	public String GetCategory(String seName){
		
	    // seName must be a registered sub-search engine, or the cast result is null and this
	    // throws NullPointerException.
	    return mProperties.get(seName).getCategory();

	}
	
	/** Return languages for this search engine.
	 * @param the name of the sub-Search Engine
	 * @return the string array containing the languages for the search engine.
	 */
	public String [] GetLanguage( String seName ){
		
		 return mProperties.get(seName).getLanguage();
		
	}
	
	/** Return countries for this search engine.
	 * @param the name of the sub-Search Engine
	 * @return the string array containing the countries for the search engine.
	 */
	public String [] GetCountry( String seName ){
		return mProperties.get(seName).getCountry();
		
	}
	
	/** Return boolean if it searches in a specific country
	 * @param the name of the sub-Search Engine
	 * @return boolean value if it searches in a specific country
	 */
	public boolean GetSearchInCountry(String seName){
		return mProperties.get(seName).isSearchInCountry();
		
	}
	
	/** Return boolean if it searches for results in a specific language
	 * @param the name of the sub-Search Engine
	 * @return boolean value if it searches for results in a specific language
	 */
	public boolean GetSearchInLanguage(String seName){
		return mProperties.get(seName).isSearchInLanguage();
		
	}
	/** Initialize the sub search engine list if necessary and return that array.
	 * @return <ArrayList>containing all the sub search engine list for a certain country and/or language
	 */	
	public ArrayList GetSubSearchEngineList() {
	
	    // The list is built once; later changes to mProperties are not reflected.
	    if( mSubSearchEngineList == null ){
	    	mSubSearchEngineList = new ArrayList();
	    	Enumeration e = mProperties.keys();
	    	
	    	while( e.hasMoreElements() ){
	    		mSubSearchEngineList.add( e.nextElement() );
	    	}
	    	
	    }
	      
	    return  mSubSearchEngineList;
	}
    
	/**  Return the URL that provides the information for the Nth page.
	 * @param  the query for which the URL is computed
	 * @param  the number of the page (starting with 1) that we want the information
	 * @param  the name of sub-search engine of this search engine
	 * @return The URL of the Nth page
	 */
	public java.net.URL  GetQueryURLForPageN( Query query, int pageN, String seName ) 
	throws java.net.MalformedURLException, java.io.UnsupportedEncodingException {

	    // If the first page is requested then simply return the result of the
	    // <GetQueryURL> method; other pages append the page number to it.

		java.net.URL  firstPageURL = GetQueryURL( query, 0, seName );	
		
		if ( firstPageURL == null )
			return null;
		
    	// Zero and negative page numbers are treated as page 1.
    	if ( pageN <= 1 )
			return firstPageURL;
		
		String  urlString = firstPageURL.toString();
		
		// Pages are path segments after the first-page URL, which already ends in "/". For
		// example, page 3 gives ".../web/keyword/3/".
		urlString = urlString + pageN + "/";
		
		// Create a URL object for the new URL.
		return new java.net.URL( urlString );
	}
    
	/**  Return the approximate page where the string would appear.
	 *   This method is called only if a search engine doesn't
	 *   return the correct (or any) value as the total number of pages.
	 * @param position position for the query string
	 * @return approximate page number for which the string will appear
	 */
	public int  GetPageAproximationForPosition( int position ) { 
		// Ten results per page.
		return  GetPageAproximationForPosition( position, kDefaultResultsPerPage );
	}
	
	/**  Return the query URL for the first page, or the stored next page URL.
	 * @param   query the query for which the URL is computed
	 * @param   resultIndex the result index in the first page (first result on the first page has index 0).
	 * @return  the URL as an instance of the java.net.URL class
	 */
	public java.net.URL  GetQueryURL( Query query, int resultIndex, String seName ) 
	throws java.net.MalformedURLException, java.io.UnsupportedEncodingException {
	
		String  urlEncodedKeyword = java.net.URLEncoder.encode( query.GetName(), "UTF-8" );
	 	String  urlString = "http://www.peeplo.com";
        
	 	if (resultIndex == 0) {

	 	    // The encoded keyword forms a path segment and ends with "/", which the page-N URLs
	 	    // rely on when they append the page number.
	 	    urlString = urlString + "/web/" + urlEncodedKeyword + "/";
			
	 	} else {
			// Past index 0 the stored next-page link is used instead, so ExtractURLsFromPage must
			// have run on a previous page.
			urlString = mNextPageURL;
	    
	 	}
	    
	 	return  new java.net.URL( urlString );
	
	}
      
	/**  Returns the total number of results for this string query.
	 * @param html the HTML text of the page.
	 * @return the total number of results for this string query 
	 */
	public  String  ExtractResultsFromPage( String html, String seName )
	throws Exception {

		Matcher matNo = GetNoResultsRegExPattern().matcher( html );

		// Stays "0" when no count phrase is found.
		String  nofhits = "0";

		if ( matNo.find() )				
			 nofhits = GetSearchResults( matNo.group( 1 ));

		return  nofhits;
	}

	/** Extract all the URLs from the HTML content. 
	 * It has to return true if this is the last page, false otherwise.
	 * @param html the HTML code of the loaded page
	 * @param urls the arraylist where the result URLs have to be stored
	 * @return true if this is the last page, false otherwise 
	 * 
	 */
	public boolean ExtractURLsFromPage( String html, java.util.ArrayList urls, String seName ) throws Exception {
		
		// The URLs are collected before mNextPageURL is replaced; the last-page test then uses
		// both.
		GetURLsFromPage( html, urls, seName );
		mNextPageURL = GetNext( html,seName );
		return IsLastPage( urls.size(), mNextPageURL,seName,true );
	
	}

	/**  Return the string from where the next link is on the seond (third, etc)
	 * page. 
	 * @param html All HTML text for the results page.
	 * @return the location of the next page URL
	 */
	public String  GetNext( String html, String seName ) throws Exception{
		// The captured link is joined to the site root by GetNextWithPrefix.
		return GetNextWithPrefix("http://www.peeplo.com", LastPage(html, GetNextRegExPattern()));
	}

	/*
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineTitleDescription#GetURLsTitleDescriptionFromPage(java.lang.String, java.util.ArrayList, java.lang.String, boolean)
	 */
	public void GetURLsTitleDescriptionFromPage( String html, ArrayList urls, String seName, boolean getTitleDescription ) throws Exception {
		GetURLsFromPage( html, urls, GetSearchEngineName(seName), getTitleDescription);    
	}

	/*
	 * Extracts the result URLs from the page.
	 */
	public void GetURLsFromPage( String html, ArrayList urls, String seName ) throws Exception {
		GetURLsFromPage(html, urls, seName, false);      
	}

	/*
	 * Extracts the result URLs, optionally with titles and descriptions.
	 */
	public void GetURLsFromPage( String html, ArrayList urls, String seName, boolean getTitleDescription ) throws Exception {
		String encoding  = GetEncoding();
		GetURLs( urls, html, GetRegExPattern(), encoding, getTitleDescription );

	}

    /**
	 * Returns true if this is the last page.
	 */
	public boolean IsLastPage( int pos, String nextPage, String seName, boolean getTitleDescription) throws Exception{
		return  IsLastPage( pos, nextPage );
	}

	/**  Return the name of this searching engine.
	 * @return the name of this searching engine
	 */
	public  String  GetName() { return kName; }
	  
 	/**  Return the image associated with this search engine, creating it
	 * on first use.
	 *@return The image.
	 */
    public ImageIcon GetImage( String seName )
    {
        // A null name shares mImage; named sub-search engines get icons cached per name.
        if(seName==null)
        {
            if( mImage == null) 
                    // Create the image.
                    mImage = GetImageIcon( kImagePath );
            
            return mImage;
        }
        ImageIcon icon = mImageObjects.get(seName);
        if(icon==null)
        {
            icon = GetImageIcon( kImagePath );
            mImageObjects.put(seName,icon);
        }
        
        return  icon;
        
    }   
	    /**
     * @return the encoding
     */
    public String  GetEncoding() { return "UTF-8"; }

    ////////////////////////////////////////////////////////////////

    /**  Returns the image path of the given sub-search engine.
	 */
    public String  GetImageName( String seName ) { return mProperties.get( seName ).getImagePath(); }
	   

    ///
	/// Private Methods
	///
	    
	////////////////////////////////////////////////////////////////
    /**  Return the compiled regular expressions pattern to find the URLs.
	 * @return the compiled regular expressions pattern
     */
    private Pattern  GetRegExPattern(){
	    if ( mRegEx == null )
		    mRegEx = Pattern.compile( kRegEx,  Pattern.DOTALL |  Pattern.CASE_INSENSITIVE );
	    return mRegEx;		
    }
	    
    private Pattern GetNextRegExPattern(){
	    if(mNextRegEx == null)
	        mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL |  Pattern.CASE_INSENSITIVE);
	    return mNextRegEx;
    }    
    
    private Pattern GetNoResultsRegExPattern(){
	    if(mNoResultsRegEx==null)
	        mNoResultsRegEx=Pattern.compile(kNoResultsRegEx,Pattern.DOTALL |  Pattern.CASE_INSENSITIVE);
	    return mNoResultsRegEx;
    }
}
