/*
 * Adapter for the Sina search site: it builds keyword, link: and site: queries against one search
 * script and scrapes the result pages. Link extraction first narrows the page to the content
 * block, and the hit total is read from emphasised text placed before the shown range. Keyword
 * queries page by a page*10 offset in the URL. Site: searches page themselves:
 * GetSearchTargetQuery sets the domain and page number and GetNext advances them. GetQueryURL and
 * GetQuery switch that mode off, so GetNext then returns null. Icons and the sub-engine list live
 * in static fields that each constructor resets.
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

public class Sina extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	private static final String kImagePath		 = "com/evdevel/linkmanager/searchengine/sina.gif";
	public static final  String kName			 = "Sina";

	/**
	 * Group 1 is everything from the content div after a comment close up to the closing html tag,
	 * so whatever comes before it is skipped.
	 */
	private static final Pattern kOmitSponsoredRegExPattern =
		Pattern.compile("\\-\\->\\s+<div\\s+id=\"content\">(.*?)</html>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the href of the title link in each result block that opens in a new window.
	 */
	private static final Pattern kRegExPattern =
		Pattern.compile("<div\\s+class=\"conts\">\\s+<div\\s+class=\"stitle\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The greedy html prefix makes group 1 the last emphasised text that is followed by an
	 * emphasised range such as 1-10.
	 */
	private static final Pattern kNoResultsRegExPattern =
		Pattern.compile("<html.*<em>([^<]*?)</em>[^<]*?<em>\\d+\\-\\d+",  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static ImageIcon    mImage = null;
	private static ArrayList	mSubSearchEngineList  = null;
	private static Hashtable    mImagePaths           = null;
	private static Hashtable    mImageObjects		  = null;
    
    /**
     * Paging state for site: queries. mPageNumber is 1-based once a target query starts, and
     * mCurrentDomain holds the site being paged.
     */
    boolean						mSearchTargetQuery	  = false;
    int							mPageNumber			  = -1;
    String						mCurrentDomain		  = null;

	public Sina ()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kName,kImagePath);
	}

	
	/**
	 * Each call advances one page, so the first call after GetSearchTargetQuery yields page 2,
	 * which is search_start=10.
	 */
	public String GetNext ( String SEResponse , String pageURL ) throws Exception
	{
		// only search target queries are paged, by building the next query URL
		if (mSearchTargetQuery) {
        	mPageNumber++;
        	return GetSearchTargetQuery(mCurrentDomain,true).toString();
		}
		return null;
	}

	/**
	 * When the content block is missing the whole response is scanned; both branches use the same
	 * pattern and encoding.
	 */
	public void GetURLsFromPage ( String response , ArrayList urls , HashSet urlHash , String toRemove ) throws Exception
	{        
        //find content containing only URLs
        Matcher regEx = kOmitSponsoredRegExPattern.matcher(response);
        if ( regEx.find() == true )
        {
            response = regEx.group(1);
    		GetURLs( urls , urlHash , response , kRegExPattern , "UTF-8" );
        }
        else
    		GetURLs( urls , urlHash , response , kRegExPattern , "UTF-8" );
	}

	
	/**
	 * Ignores the page and the response and returns the negation of noNextLink.
	 */
	public boolean IsLastPage ( int currentPage , String removePrefix , String response ,  boolean noNextLink ) throws Exception 
	{
		return  !noNextLink;
    }

	/**
	 * Leaves site: paging mode. The offset is page*10, so page 0 gives search_start=0 and page 2
	 * gives 20, with ten results per page.
	 */
	public URL GetQueryURL ( String keyword , int page , String lang ) throws MalformedURLException , java.io.UnsupportedEncodingException
	{
		mSearchTargetQuery = false;
		
		keyword = URLEncoder.encode(keyword,"UTF-8");
		String urlString = "http://google.sina.com/google_search.php?" +
	                   "search_key=link%3A" +
	                   keyword +
	                   "&search_type=webs&search_charset=all&search_start=" +
	                   String.valueOf(page * 10) +
	                   "&charset=UTF-8&num_web=10";
		
		return new URL(urlString);
	}

	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String subSEName)
	{
		ImageIcon image;
		if (subSEName == null)
		{
			// return most used/best suited search engine image
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		// Every sub-engine name gets an icon from the same image path, cached per name.
		image = (ImageIcon)mImageObjects.get(subSEName);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(subSEName,image);
		}
		return image;
	}

	public String GetEncoding()
	{
	    return "UTF-8";
	}

	public int ExtractResultsFromPage( String response , String pageURL ) throws Exception {
    	Matcher regEx = kNoResultsRegExPattern.matcher(response);
		// if we cannot find any result => no results
    	boolean bFound = false;
    	String toConvert = new String("");
    	if ( regEx.find() == true )
    	{
    		bFound = true;
    		toConvert = regEx.group(1); 
    	}
        // With no match GetSearchResults still gets the empty string but 0 is returned; a match
        // must convert to base-10 digits or parseInt throws.
        String results = GetSearchResults(toConvert);
		if (bFound)
			return Integer.parseInt(results, 10);
		return 0;
	}

	/**
	 * Built once from the keys of mImagePaths and reused, even though later constructions replace
	 * that map.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumKey = mImagePaths.keys();
			while (enumKey.hasMoreElements())
				mSubSearchEngineList.add(enumKey.nextElement());
		}
		return  mSubSearchEngineList; 
	}

	public String GetDisplayName(String searchEngineName)
	{
		return kName;
	}
	
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public URL GetQueryURL (String keyword,int page,String lang,Object params)
	{
		return null;
	}
	
	

	/**
	 * Unlike GetQueryURL, the keyword goes in without the link: prefix, and spaces stay as + from
	 * URLEncoder.
	 */
	public URL GetQuery(String keyword, String lang, HashMap otherQueryParams, int page) throws MalformedURLException
	{
		mSearchTargetQuery = false;
		try
		{
			keyword = URLEncoder.encode(keyword,"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// keep the unencoded keyword
		}
		String urlString = "http://google.sina.com/google_search.php?" +
	                   "search_key=" +
	                   keyword +
	                   "&search_type=webs&search_charset=all&search_start=" +
	                   String.valueOf(page * 10) +
	                   "&charset=UTF-8&num_web=10";
	
		
		return new URL(urlString);
	}

	public HashMap GetQueryParameters(String subSEName)
	{
		return new HashMap();
	}

	public String GetParameterDescription(String subSEName, int nPar)
	{
		return "";
	}
	
	public String GetValueDescription(String subSEName, int nPar, int nVal)
	{
			return "";
	}
	
	public int GetMaxParameterIndex()
	{
		return 0;
	}
	
	public int[] GetParameterType(int nPar)
	{
		return null;
	}
	public void BuildSEParameters()
	{
	}

	/**
	 * External entry point: it always restarts paging at page 1 for siteName.
	 */
	public URL GetSearchTargetQuery(String siteName)
			throws MalformedURLException {
			
			return GetSearchTargetQuery(siteName,false);
	}
	
	public URL GetSearchTargetQuery(String siteName,boolean nextLinkUsed)
			throws MalformedURLException {
		// A fresh external call discards the old paging state, so a new site or a repeated one
		// starts again at page 1.
		if (!nextLinkUsed)
			mSearchTargetQuery = false;
		// Entered only on a fresh call, because GetNext passes true only while the mode is already
		// on; page numbering restarts at 1 for siteName.
		if (!mSearchTargetQuery)
		{
			mSearchTargetQuery = true;
			mPageNumber        = 1;
			mCurrentDomain     = siteName;
		}
			
		// search_start is (mPageNumber-1)*10, so page 1 gives 0 and page 3 gives 20. siteName is
		// inserted without URL encoding.
		String urlString = "http://google.sina.com/google_search.php?" +
					   "search_key=site%3A" +
					   siteName +
					   "&search_type=webs&search_charset=all&search_start=" +
					   String.valueOf((mPageNumber-1) * 10) +
					   "&charset=UTF-8&num_web=10";		
		
		return new URL(urlString);
	}
}
