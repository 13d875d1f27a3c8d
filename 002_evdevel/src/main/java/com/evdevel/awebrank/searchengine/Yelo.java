/*
 * Adapts the gulesider.no search to the shared SearchEngine framework. It builds search URLs, then
 * reads result links, the hit count and the next-page link out of the returned HTML with three
 * regular expressions that are compiled once and cached in static fields. A search starts with
 * GetQueryURL at page 0, which builds the first URL from the encoded query and a country/language
 * option. ExtractURLsFromPage then collects the links, stores the next-page link in mNextPageURL
 * and reports whether the page was the last. Calls with a nonzero page number reuse that stored
 * link, so a page must have been parsed first.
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

public class Yelo extends SearchEngine implements ISearchEngine, ISearchEngine2,ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{

    /**
     * Page size used both for the offset parameter in GetQueryURLForPageN and for estimating the
     * page of a result position.
     */
    private static final int kDefaultResultsPerPage=10;
    private static final String kName = " Yelo";
    private static final String kImagePath="com/evdevel/awebrank/searchengine/yelo.gif";
    private static final String kSEUrl = "http://www.gulesider.no";
    private static final String kRegEx = "<p\\s+class=\"name\">\\s+<a\\s+target=\"_top\"\\s+href=\"(.*?)\"\\s+title=\"\">";
    /**
     * Compiled forms of the three patterns, filled lazily by the private getters below and shared
     * by every instance.
     */
    private static Pattern mRegEx;
    /**
     * The leading greedy "<html.*" under DOTALL backtracks from the end of the page, so the
     * captured href is the last link whose text starts with "&gt;".
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">&gt;";
    private static Pattern mNextRegEx;
    /**
     * Captures the total hit count placed between the start-hits and stop-hits markers after the
     * shown range.
     */
    private static final String kNoResultsRegEx = "Viser\\s+treff\\s+<strong>\\d+\\s+-\\s+\\d+</strong>\\s+av\\s+<strong><!--start-hits-->(.*?)<!--stop-hits-->";
    private static Pattern mNoResultsRegEx;

    public Yelo()
    {
        // Registers the single sub-engine "Yelo" with this image path; GetCategory, GetLanguage
        // and the other property getters look up what is stored here.
        AddSubSearchEngine("Yelo",kImagePath,"no","no",false,true,"gen");
    }

    public void Init(){
        InitCountryLanguage(mImagePaths, mProperties );
    }

	public URL GetQueryURL1( Query aQuery, int aPageNumber, String aCountry )
		throws MalformedURLException, UnsupportedEncodingException {
		// When the key maps to no known sub-engine, the raw key is passed on with option 0, which
		// GetQueryURL treats as the international search.
		SENameOption senameoption = GetSearchEngineNameAndSearchOption( aCountry);
		return GetQueryURL( aQuery, aPageNumber, senameoption==null? aCountry : senameoption.mSEName, senameoption==null? 0 :senameoption.mOption);
	}

	/**
	 * Same fallback as GetQueryURL1, but for a direct page-N URL.
	 */
	public URL GetQueryURLForPageN1(Query aQuery,int aPageNumber, String aCountry )  throws MalformedURLException,UnsupportedEncodingException{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption( aCountry);
		return GetQueryURLForPageN( aQuery, aPageNumber, senameoption==null? aCountry : senameoption.mSEName, senameoption==null? 0 :senameoption.mOption);
	}
	
	/**
	 * These wrappers only turn a country key into a sub-engine name; the parsing itself does not
	 * depend on that name.
	 */
	public String GetNext1( String aPage, String aCountry ) throws Exception {
		return GetNext( aPage, GetSearchEngineName( aCountry));
	}

	public String ExtractResultsFromPage1( String aPage, String aSEName) throws Exception {
		return ExtractResultsFromPage(aPage,GetSearchEngineName(aSEName));	
	}

	public void GetURLsFromPage1( String aPage, ArrayList aResult, String aSEName ) throws Exception {
		GetURLsFromPage( aPage, aResult, GetSearchEngineName( aSEName));
	}

	/*----------------------------------------------------------------------*\
     *  	Description:  Gets the display names
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetDisplayName(String aSearchEngine)
    {
    	// Uses the first language and first country of the sub-engine, so both arrays must be
    	// non-empty.
    	String aDisplayName =  GetDisplayName1(aSearchEngine);
    	return AddLanguageCountryToDisplayName(aDisplayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0] );
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  Gets the display names
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetDisplayName1(String aSearchEngine)
    {
        return "Yelo";
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  Gets category (general
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetCategory(String aSearchEngine)
    {


        // The name must be a registered sub-engine; otherwise prop is null and the call below
        // throws.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);

        return prop.getCategory();

    }
      /*----------------------------------------------------------------------*\
     *  	Description: get language for this search engine
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  get country for this search engine
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
      /*----------------------------------------------------------------------*\
     *  	Description: see if the search engine is searching within the country
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  see if the search engine is searching in the language
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }
      /*----------------------------------------------------------------------*\
     *  	Description: get list of strings representing sub seach engines
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public ArrayList GetSubSearchEngineList()
    {
        // The list is built once from the keys of mImagePaths, in the order of the enumeration;
        // sub-engines added after the first call are not included.
        if( mSubSearchEngineList==null){
          mSubSearchEngineList = new ArrayList();
          Enumeration en = mImagePaths.keys();
          while( en.hasMoreElements() )
            mSubSearchEngineList.add( en.nextElement());
        }
		return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber, String aCountry )  throws MalformedURLException,UnsupportedEncodingException{
    	
    	// Looks up the option for the country and then delegates to the four-argument form.
    	int option = SearchEngine.GetSECountryLanguageOption( this, aCountry);
    	return GetQueryURLForPageN( aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber, String aCountry, int aOption )  throws MalformedURLException,UnsupportedEncodingException{
        // Always starts from the page-0 URL, so this path never reads mNextPageURL and does not
        // need a page to have been parsed first.
        URL aURL = this.GetQueryURL(aQuery,0,aCountry, aOption);
        if(aURL==null) return null;
        if(aPageNumber<=1) return aURL;
        String str = aURL.toString();
        // Skips the results of earlier pages, for example page 3 gives offset=(3-1)*10=20; pages 1
        // and below return the base URL unchanged.
        str+="&offset="+((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition){
        return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry )  throws MalformedURLException,UnsupportedEncodingException
	{

    	int option = SearchEngine.GetSECountryLanguageOption( this, aCountry);
    	return GetQueryURL(aQuery,aPageNumber,aCountry,option);    	
    }
    	
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption )  throws MalformedURLException,UnsupportedEncodingException
    {

        String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
        String str = kSEUrl;

        // Page 0 builds a fresh URL; any other page number returns the link saved by the last
        // ExtractURLsFromPage call and ignores the query.
        if(aPageNumber==0){
	        //Build URL
        	switch( aOption){
        	// Option 1 limits the search to Norway with what=no; every other option value searches
        	// abroad with what=foreign.
        	case 1: //norway
				str += "/yelo/index.c?t=&q="+query+"&x=22&y=12&what=no";
				break;
        	default: // international
				str += "/yelo/index.c?t=&q="+query+"&x=30&y=17&what=foreign";
				break;
        	}

        } else {
            str = mNextPageURL;
        }


        return new URL(str);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception    {
        String aResults = null;

        Pattern aRegEx = GetNoResultsRegExPattern();
        Matcher m = aRegEx.matcher(aPage);

        // Only the first match is used; the captured text is normalised by GetSearchResults before
        // question marks are removed.
        if( m.find()) {
            aResults =  m.group(1);
            aResults =  GetSearchResults(aResults);
            // Removes every literal question mark, which the character class makes safe to write
            // as a regex.
            aResults = aResults.replaceAll("[?]","");
	        return aResults;
        }
        
    	// A page with no hit-count block counts as zero results.
    	return "0";
    }


    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName ) throws Exception
    {

        GetURLsFromPage(aPage, aResult, aSEName);

        // Must run after the links are collected, because the stored link drives the next
        // GetQueryURL call with a nonzero page.
        mNextPageURL = GetNext(aPage, aSEName);

        // Passes false for aNewResults, but the four-argument IsLastPage below ignores that flag
        // and the name.
        return IsLastPage(aResult.size(),mNextPageURL,aSEName, false);

    }

    public String GetName(){
        return kName;
    }


    /**
     * A null country shares one icon cached in mImage. Any other country gets its own cached icon
     * object, loaded from the same image path.
     */
    public ImageIcon GetImage(String aCountry) {
        if( aCountry==null) {
            if( this.mImage== null){
                this.mImage=GetImageIcon(kImagePath);
            }
            return mImage;
        }
        ImageIcon img = mImageObjects.get(aCountry);
        if( img==null){
            img=GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, img);
        }
        return img;
	}

    public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine )
    {
        return mImagePaths.get(aSearchEngine);
	}

    public String GetNext(String aPage, String aSearchEngineName ) throws Exception
    {
        String last = LastPage(aPage,GetNextRegExPattern());
        // Runs of whitespace inside the captured link become %20 so that the URL built from it can
        // be parsed.
        last = last.replaceAll("\\s+", "%20");
        return GetNextWithPrefix(kSEUrl, last);

    }


    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
       GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
    }

    /**
     * Decides only from the result count and the next-page link, through the base-class check.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception{

    	return IsLastPage(aResultSize,aNextPageURL);
    }

	public String GetSubmissionURL(String  aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Returns null only for the name "Google"; every other name gets "Google" as its group
        // parent.
        if(aSubSearchEngineName.equals("Google"))
            return null;
        else
        	return "Google";
    }
     /*----------------------------------------------------------------------*\
     *  	Description: Get Description URL
     *   Input:
     *   Output: url
    \*----------------------------------------------------------------------*/
    public String GetDescriptionURL(String aSearchEngineName)
	{
		return "Yelo.html";
	}
     /*----------------------------------------------------------------------*\
     *  	Description: Get Image URL
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetImageURL(String aSearchEngineName)
	{
		return "Yelo.gif";
	}

     /*----------------------------------------------------------------------*\
     *  	Description: creates if necessary and returns the pattern to search for results
     *   Input:
     *   Output: regex pattern
    \*----------------------------------------------------------------------*/
    private Pattern GetRegExPattern(){
        // The check is not synchronized, so concurrent first calls may each compile the pattern,
        // and the last assignment wins.
        if(mRegEx==null)
            mRegEx= Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

     /*----------------------------------------------------------------------*\
     *  	Description: creates if necessary and returns the pattern to search for next page url
     *   Input:
     *   Output: regex pattern
    \*----------------------------------------------------------------------*/
    private Pattern GetNextRegExPattern(){
        if(mNextRegEx==null)
             mNextRegEx= Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegEx;
    }

     /*----------------------------------------------------------------------*\
     *  	Description: creates if necessary and returns the pattern to search for number of results
     *   Input:
     *   Output: regex pattern
    \*----------------------------------------------------------------------*/
    private Pattern GetNoResultsRegExPattern(){
        if(mNoResultsRegEx==null)
             mNoResultsRegEx= Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }

}
