/*
 * Adapts one shopping search site to the shared search-engine framework: it builds query URLs,
 * derives later-page URLs by rewriting the page marker in the first-page URL, and scrapes fetched
 * pages with three regular expressions. Sub-engine settings are registered once in the constructor
 * and then read back by key from the inherited property table. A caller asks for a query URL,
 * fetches the page and then calls the extraction methods. ExtractURLsFromPage stores the next-page
 * link in inherited state, and compiled patterns are cached in static fields on first use.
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

public class Sortprice extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, 
                                                       ISearchEngineParser
{

    /**
     * Passed to the inherited approximation so that a result position maps to a page of 25
     * results.
     */
    private static final int kDefaultResultsPerPage = 25;
    private static final String kName = " Sortprice"; //$NON-NLS-1$
    
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/sortprice.gif"; //$NON-NLS-1$
        
    /**
     * Captures a productName span's text, trimmed; the lazy capture stops before the first pair of
     * dots, so "Camera 10x.. more" yields "Camera 10x".
     */
    private static final String kRegEx = "<span\\s+class=\"productName\">\\s*(.*?)\\s*(?:[.][.].*?)*\\s*</span>"; //$NON-NLS-1$
    private static Pattern mRegEx = null;
    	
	/**
	 * The greedy body match with DOTALL makes the captured href the last one that sits directly
	 * before a "Next" link text.
	 */
	private static final String kNextRegEx = "<body.*href=\"([^\"]*?)\">Next"; //$NON-NLS-1$
	private static Pattern mNextRegEx = null;
	
	/**
	 * Matches a summary such as "1-25 of about 1,234 items" and captures the count text "1,234".
	 */
	private static final String kNoResultsRegEx = "\\d+\\-\\d+\\s+of\\s+about\\s+(.*?)\\s+items"; //$NON-NLS-1$
	private static Pattern mNoResultsRegEx = null;    
	
	private static final String kSEName = "Sortprice"; //$NON-NLS-1$
	private static final String kSEURL = "http://www.sortprice.com"; //$NON-NLS-1$
	
	public Sortprice()
    {                
	    // Registers a single sub-engine keyed by kSEName, so GetSubSearchEngineList holds just
	    // that key.
	    AddSubSearchEngine(kSEName, kImagePath, "en", "uk", false, false, "gen");                        //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }
	
    public String GetDisplayName(String subEngine)
    {
        return kSEName;
    }
    
    /**
     * An unregistered subEngine key makes the lookup return null, so this and the similar getters
     * fail with a NullPointerException.
     */
    public String GetCategory(String subEngine)
    {           
        return mProperties.get(subEngine).getCategory();        
    }
    
    public String[] GetLanguage(String subEngine)
    {         
        return mProperties.get(subEngine).getLanguage();
    }   
    
    public String[] GetCountry(String subEngine)
    {     
        return mProperties.get(subEngine).getCountry();        
    }                
    
    public boolean GetSearchInCountry(String subEngine)
    {     
        return mProperties.get(subEngine).isSearchInCountry();        
    }                
    
    public boolean GetSearchInLanguage(String subEngine)
    {     
        return mProperties.get(subEngine).isSearchInLanguage();        
    }
    
    public ArrayList GetSubSearchEngineList()
	{
        // Built once from the property keys; sub-engines added after the first call are not picked
        // up.
        if (mSubSearchEngineList == null)
        {
        	mSubSearchEngineList = new ArrayList();
        	Enumeration iter;
        	
        	for (iter = mProperties.keys(); iter.hasMoreElements(); )
        	{
        		mSubSearchEngineList.add(iter.nextElement());
        	}	
        }
        
        return mSubSearchEngineList;
	}	
    
    public URL GetQueryURLForPageN(Query query, int pageNumber, String subEngine) throws MalformedURLException, UnsupportedEncodingException
	{
        URL url = null;
        
        // GetQueryURL ignores its page argument and always builds the BQ-0 form.
        url = GetQueryURL(query, 0, subEngine);
        
        if (url == null)
            return null;
        
        // for all the pages from the second one the query url has to be build
        if (pageNumber <= 1)
            return url;
        else
        {
            String strURL = url.toString();
            
            // For pageNumber 3, ".../search-BQ-0-digital+camera" becomes
            // ".../search-BQ-3-digital+camera"; page numbers 0 and 1 both keep BQ-0.
            strURL = strURL.replaceAll("BQ\\-\\d+\\-", "BQ-" + pageNumber + "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            url = new URL(strURL);            
        }
        
	    return url;
	}	
	
    public int GetPageAproximationForPosition(int position)
	{	        	    	           
    	return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

    public URL GetQueryURL(Query query, int page, String subEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        String strURI;                 
        URL url;        
        String strName;
        
        // UTF-8 form encoding turns spaces into '+', keeping the query a single path segment.
        strName = URLEncoder.encode(query.GetName(), "UTF-8"); //$NON-NLS-1$
        strURI = kSEURL + "/search-BQ-0-" + strName; //$NON-NLS-1$
        
        url = new URL(strURI);                
        
        return url;
    }    
    
    public String ExtractResultsFromPage(String strPage, String subEngine) throws Exception
    {
        Pattern noResultPattern = GetNoResultsRegExPattern();
        Matcher m = null;
        
        // verify if there are results for this query
        m = noResultPattern.matcher(strPage);
        // A page without the summary line is reported as "0" results; otherwise the captured count
        // text goes to the inherited GetSearchResults.
        if (m.find() == true)
        	return GetSearchResults(m.group(1));        
        else
            return "0"; //$NON-NLS-1$
    }
    
    public boolean ExtractURLsFromPage(String strPage, ArrayList arrLiknks, String subEngine) throws Exception
    {
        GetURLsFromPage(strPage, arrLiknks, subEngine);
 
        // Kept in inherited state so the next page can be requested without rebuilding the URL.
        mNextPageURL = GetNext(strPage, subEngine);
            
        // Passing true means the result rests only on the inherited link-count and next-URL check.
        return IsLastPage(arrLiknks.size(), mNextPageURL, subEngine, true);
    }        
    
    public String GetNext(String strPage, String subEngine) throws Exception
    {                
    	Pattern rxNext = GetNextRegExPattern();    	   
    	// append the kSEURL
    	return GetNextWithPrefix(kSEURL, LastPage(strPage, rxNext));    	
    } 
    
    public void GetURLsFromPage(String strPage, ArrayList arrLiknks, String subEngine) throws Exception
    {                                
        GetTitles(arrLiknks, strPage, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
        return;
    }       
    
    public boolean IsLastPage(int nrOfResults, String nextPageURL, String subEngine, boolean ignoreOption) throws Exception
	{
	    // With ignoreOption false this always reports the last page, whatever the page held.
	    return IsLastPage(nrOfResults, nextPageURL) || ignoreOption == false; 		
	}	
    
    public String GetName()
    {
        return kName;
    }
    
    public ImageIcon GetImage(String subEngine)
    {
        // A null key uses one shared cached icon; each named sub-engine gets its own cached icon
        // loaded from the same image path.
        if (subEngine == null)
        {
	        if (mImage == null)
	            mImage = GetImageIcon(kImagePath);
	        
	        return mImage;
        }
        else
        {
        	ImageIcon img = mImageObjects.get(subEngine);
        	if (img == null)
        	{
        		img = GetImageIcon(kImagePath);
        		mImageObjects.put(subEngine, img);
        	}
        	
        	return img;
        }
    }
        
    public String GetEncoding()
    {
     	return "UTF-8"; //$NON-NLS-1$
    }
        
    public String GetImageName(String subEngine)
    {    
        return mProperties.get(subEngine).getImagePath();        
    }
    
	private Pattern GetRegExPattern()
	{
	    // Compiled once and shared by all instances; DOTALL lets a span's text cross line breaks.
	    if (mRegEx == null)
	        mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	    
	    return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
	    if (mNextRegEx == null)
	        mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	        
	    return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (null == mNoResultsRegEx)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNoResultsRegEx;
	}				
}
