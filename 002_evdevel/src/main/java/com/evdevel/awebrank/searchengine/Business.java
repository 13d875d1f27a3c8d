package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine wrapper for business.com with one English, US sub-engine; it also supplies
 * submission and description links.
 */
public class Business extends SearchEngine implements ISearchEngine , ISearchEngine2 , ISearchEngineResults, 
                         ISearchEnginePageN, ISearchEngineParser, ISubmitter{

    // maximum number of results returned by the search engine per page 
    private static final int kDefaultResultsPerPage = 10;     
    
    /**
     * The search engine name 
     */
    private static final String kName = " Business";
    
    /**
     * Image of the search engine
     */
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/business.gif";
    
    /**
     * Regular expression pattern that extracts the url of each result from the search engine page.
     * Redirect prefixes in front of the result url are skipped.
     */
    private static final String kRegEx = 
        "(?:(?:<div class=\"listing\">|<div\\s+id=\"listlink\">)\\s*<a\\s+(?:rel=\"nofollow\"\\s+)*" +  //match the begining of the result. The tag is div 
        "(?:target=_blank\\s+)*href=\")" + // match the begining of the url 
        "(?:(?:http://|http%3A%2F%2F)" + // match the begining of a redirect prefix 
        "\\S+(?:[.]|%2E)(?:business|doubleclick|mediaplex)(?:[.]|%2E)\\S+?(?:&bdcu=|%3floc%3d|query%3Drelated%253A|%26mpro%3D))*" + // match the rest of the redirect prefix 
        "(.*?)(?:\"|&bd)";//group 1 - result url   

    /**
     * The result pattern strips any chain of redirect prefixes, plain or percent-encoded, that
     * ends in one of the listed markers, so group 1 is the target URL; the capture stops at a
     * quote or "&bd".
     */
    private static Pattern mRegEx = null;
    
    /**
     * Regular expression pattern that extracts the link to the next page of search results.
     * This is used to find the next link in the search engine page
     */
    private static final String kNextRegEx = 
        "<html.*<a\\s+href=\"" + //match the beginning of the next link
        "(?:(?:http://|http%3A%2F%2F)" + // match the beginning of a redirect prefix 
        "\\S+(?:[.]|%2E)(?:business)(?:[.]|%2E)\\S+?(?:bdcu=))*" + // match the rest of the redirect prefix 
        "(.*?)\"(?:\\s*" +// group 1 - url of the next page 
        "(onclick=\"[^>]*?\")*" +// eventually will be a JavaScript function
        ">" +// match the final part of the html tag
        "Next" +// match the keyword for the next link          
        "|<b>Next" + //match the bold version of the keyword
        ")";

    private static Pattern mNextRegEx = null;
    
    /**
     * Regular expression pattern that extracts the number of results found. 
     * This is used to find this info in the search engine page
     */
    private static final String kNoResultsRegEx = 
        "<!--\\s+TotalMatches\\s+=\\s+(.*?)\\s+-->";

    private static Pattern mNoResultsRegEx = null;
    
    /**
     * Group 1 is the part after the "Web Listings" heading up to the end of the page, so sponsored
     * listings above the heading are skipped when the heading exists.
     */
    private static final String kOmitSponsored = "<div\\s+id=\"bh1\">(?:Web\\s+Listings)+</div>(.*?)</html>";
    private static Pattern mUrlsResult = null;

    public Business(){
        AddSubSearchEngine("Business", 
            "com/evdevel/awebrank/searchengine/business.gif",  "en" , "us", false , false, "gen");
    }
    
    public String GetDisplayName(String aSearchEngine) {
        return "Business";
    }
    
    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }
    
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
    
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }
    
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
    /**
     * Get the query URL for page n. It transforms the URL for page one in the URL for page n
     * 
     * @return the query URL for page n
     * 
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if(url == null) return null;
        
        String str = url.toString();
        // Unlike Bluewin there is no page-1 shortcut: page 1 appends StartAt=0, and page 4 appends
        // StartAt=30.
        str += "&StartAt=" + ((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL(str);
    }

    /**
     * Get the number of the results page aProximatelly corresponding to aPosition
     * 
     * @param aPosition	the position of the result for which we search the page number
     * 
     * @return 			the number of the results page
     */
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {
        String str;
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        str = "http://www.business.com/";
        if (aPageNumber == 0){
            str += "search/rslt_default.asp?vt=all&type=web&set=1&query=" + query;                  
        }
        else {
            // Pages after the first reuse the next link stored by ExtractURLsFromPage; if no page
            // was parsed yet, str is null and new URL throws.
            str = mNextPageURL;
        }
        return new URL(str);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        String next = LastPage(aPage, GetNextRegExPattern());
        // check to see if the link needs to be URL decoded
        if (next != null && next.indexOf("%3A%2F%2F") != -1) //only the http:// is checked
            next = URLDecoder.decode(next, "ISO-8859-1");
        return (next);
    }
    
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    	Matcher matcher = GetUrlFromPageResultPattern().matcher(aPage);
        // If the "Web Listings" heading is missing, the whole page is scanned, sponsored entries
        // included.
        if (matcher.find())
        	GetURLs(aResult, matcher.group(1), GetRegExPattern(), "ISO-8859-1");
        else
        	GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

	/**
	 * 
	 * Extracts the total number of results from the search engine page.
	 * 
	 * @param aPage		the page to parse
	 * @param aSEName	the search engine name
	 * 
	 * @return 			the number of the result in a string
	 *  
	 */
 	public String ExtractResultsFromPage(String aPage, String aSEName)
	throws Exception {
		Pattern pattern = GetNoResultsRegExPattern();// find the no results in the page
		Matcher matcher = pattern.matcher(aPage);
		
		String result = null;
		boolean matched = false;
		if (matcher.find()){
			result = matcher.group(1);
			matched = true;
			// parse result to get the number
			result = GetSearchResults(result);					
		}
		if(matched) {
			return result;
		}
		else {
			// in case no information about results is available, the process has to continue
			return "0";
		}
	}

	/**
	 * Extracts the external URLs from the search engine page. The result is put in  
	 * aResult.
	 * 
	 * @param aPage		the page to parse
	 * @param aResult	the results array
	 * @param aSEName	the search engine name
	 * @return 			true if this is the last page of results
	 * 
	 * @exception Exception
	 * 
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        int oldSize = aResult.size();
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, aResult.size() > oldSize);
	}

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
    	// Unlike Bluewin, a page that brought no new results also ends paging.
    	return IsLastPage(aResultSize, aNextPageURL) || aNewResults == false;
    }
    
	public String GetName() {
        return kName;
    }
    
    public ImageIcon GetImage(String aCountry) {
        if (aCountry == null) {
            if(mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        // Every country key gets the same icon, but each is cached under its own key.
        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }
        return image;
    }

    public String GetEncoding() {
        return "ISO-8859-1";
    }
    
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName){
        return "http://www.business.com/info/advertisewithus.asp?mkt=bdc.fasm.top.fl";
    }

    public String GetGroupParent(String aSubSearchEngineName){
        return null;
    }
    
    public String GetDescriptionURL(String aSearchEngineName){
        return "business.html";
    }
    
    public String GetImageURL(String aSearchEngineName){
        return "business.gif";
    }

    private Pattern GetRegExPattern() {
	    if (mRegEx == null)
	        mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        return mRegEx;
    }

	private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        return mNextRegEx;
    }
    
	private Pattern GetNoResultsRegExPattern() {
	    if (mNoResultsRegEx == null)
	        mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        return mNoResultsRegEx;
	}

    private Pattern GetUrlFromPageResultPattern() {
        if (mUrlsResult == null)
            mUrlsResult = Pattern.compile(kOmitSponsored, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        return mUrlsResult;
    }

}
