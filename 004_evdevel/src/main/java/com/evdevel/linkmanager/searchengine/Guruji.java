/*
 * Queries one search site in UTF-8 and scrapes its result pages for link targets, the approximate
 * hit count and the next-page address. GetQueryURL wraps the term in link: and GetQuery sends it
 * plain, both only for page 0. ExtractResultsFromPage, GetURLsFromPage and GetNext each run one
 * precompiled pattern over the fetched page. IsLastPage combines the inherited two-argument check
 * with the next-page flag. No query options are offered, and the static icon tables are shared by
 * every instance and replaced by each constructor call.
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

public class Guruji extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/guruji.gif";
	
	/**
	 * Captures the value of the target= parameter inside each result link, up to the next "&amp;".
	 * The optional target="_blank" attribute is allowed before class="l".
	 */
	private static final Pattern mRegExPattern = Pattern.compile("<div\\s+class=\"g\">\\s+<h2>\\s+<a\\s+href=\"\\S+target=(.*?)&amp;[^\"]*?\"" +
			"(?:\\s+target=\"_blank\")*\\s+class=\"l\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Captures the href of the anchor with class Next whose label starts with Next; the inherited
	 * LastPage decides which match GetNext uses.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("class=\"Next\"\\s+href=\"(.*?)\">Next",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Captures the second bold value in text shaped like "Results <b>1 - 10</b> of about
	 * <b>N</b>"; the first bold range must be two digit runs around a spaced hyphen.
	 */
	private static final Pattern mExtractResPattern = Pattern.compile("Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+" +
			"<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	
	//Constructor 
	public Guruji()
	{
		// Each construction replaces the class-wide tables, so icons cached earlier are dropped
		// and loaded again on their next request.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		
		String lsKey = "Guruji";
		String lsPath = kImagePath;
		mImagePaths.put(lsKey, lsPath);
	}
	
	// Returns the next url, from given page
	public String GetNext(String inBufferString, String subSEName) throws Exception 
	{
		// The host literal also appears in GetQueryURL and GetQuery; changing the host means
		// editing all three places.
		return GetNextWithPrefix("http://guruji.com", LastPage(inBufferString, kNextRegExPattern));
	}

	// Extracts the urls from the given buffer
	public void GetURLsFromPage(String inBufferString, ArrayList inUrlList, HashSet inUrlSet, String displayName) throws Exception 
	{
		// Result links are matched with mRegExPattern and handled with UTF-8, the charset
		// GetEncoding reports.
		GetURLs(inUrlList, inUrlSet, inBufferString, mRegExPattern, "UTF-8");
	}

	// Returns true if this is last page
	public boolean IsLastPage(int inResultsCount, String pageBuffer, String displayName, boolean isNextPage) throws Exception 
	{
		// True when the inherited check reports a last page or when no next page exists; that
		// check alone decides how empty or zero-result pages count.
		return IsLastPage(inResultsCount, pageBuffer) || (isNextPage == false);
	}

	// Returns the url for the specified conditions
	public URL GetQueryURL(String query, int page, String displayName) throws MalformedURLException, UnsupportedEncodingException
	{
		// Term "a b" gives the host plus "/search?hl=en&q=link%3Aa+b", with %3A as the escaped
		// colon.
		String lsQuery = URLEncoder.encode(query, "UTF-8");
		String lsUrlQuery = "http://guruji.com";

		// Any page other than 0 returns the bare host.
		if (page==0)
		{
			lsUrlQuery += "/search?hl=en&q=link%3A" + lsQuery;
		}

		return new URL(lsUrlQuery);	
	}

	// Returns Guruji Name
	public String GetName()
	{
		return "Guruji";
	}

	public ImageIcon GetImage(String displayName)
	{
		String lsImagePath = null;
		
		if (displayName == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);	   
			}
			
			return mImage;
		}
		else
		{
			// Every sub-search engine uses the same image
			ImageIcon loIcon = (ImageIcon)mImageObjects.get(displayName);
			
			// Each display name still gets its own cache entry and its own GetImageIcon call, even
			// though every entry loads the same path.
			if (loIcon == null)
			{
			   lsImagePath = kImagePath;
			   loIcon = GetImageIcon(lsImagePath);
			   mImageObjects.put(displayName, loIcon);
			}
			
			// Returns the image for the sub-search engine Name
			return loIcon;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	// Returns the total result present in given buffer
	public int ExtractResultsFromPage(String inPageBuffer, String displayName) throws Exception
	{
		int liTotalResults = 0;
		boolean lsFlag = false;
		Pattern loPattern;
		 
		loPattern = mExtractResPattern;
		
		Matcher loMatcher = loPattern.matcher(inPageBuffer);
		String lsResponse = new String("");	   
		
		// Without a match the count stays 0 and nothing is parsed.
		if(loMatcher.find())
		{
			lsResponse = loMatcher.group(1);		
			lsFlag = true;
		}
		  
		String totalResults = GetSearchResults(lsResponse);
		  		   
		if(lsFlag)
		{
			// NumberFormatException from a non-numeric or out-of-range value is not caught and
			// reaches the caller.
			liTotalResults = Integer.parseInt(totalResults, 10);
		}

		return liTotalResults;
	}
	
	// Returns the sub search engine list
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the image-path keys and reused by every instance; it holds only
		// "Guruji".
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
		
			Enumeration leEnum = mImagePaths.keys();
		   
			while (leEnum.hasMoreElements())
			{
				mSubSearchEngineList.add((String) leEnum.nextElement());
			}
		}

		return mSubSearchEngineList;
	}
	
	public String GetDisplayName(String inDisplayName)
	{
		return "Guruji";
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
	public URL GetQueryURL(String query, int page, String displayName, Object params)
	{
		return(null);
	}
	
	public URL GetQuery(String query, String displayName, HashMap params, int page) throws MalformedURLException
	{
		String lsQuery = null;

		try
		{
			// The catch exists only because the checked exception must be handled; the Java
			// platform always supports UTF-8.
			lsQuery = URLEncoder.encode(query, "UTF-8");
		}
		catch(UnsupportedEncodingException loEx)
		{
			lsQuery = query;
		}
		
		String lsUrlQuery = "http://guruji.com";

		if (page==0)
		{
			// Term "a b" gives the host plus "/search?hl=en&q=a+b"; other pages get only the host.
			lsUrlQuery += "/search?hl=en&q=" + lsQuery;
		}

		return new URL(lsUrlQuery);	
	}
	
	public HashMap GetQueryParameters(String name)
	{
		// A fresh empty map on each call, since there are no query options; GetMaxParameterIndex
		// returns 0 to match.
		return new HashMap();
	}
	
	public void BuildSEParameters()
	{
	}
	
	public String GetParameterDescription(String key, int paramIndex)
	{
		// Returns an empty string for any index, where Gulesider returns null, so callers cannot
		// use null to detect a missing description here.
		return "";
	}
	
	public String GetValueDescription(String name, int paramIndex, int valIndex)
	{
		return "";
	}
	
    public int GetMaxParameterIndex()
    {
    	return 0;
    }
    
    public int[] GetParameterType(int paramIndex)
    {
    	return null;
    }	
    
	// Returns the display string for a given countryCode
	public String GetDisplayCountryString(String countryCode)
	{
		return GetDisplayCountryStringSE(countryCode);
	}
	
	// Returns the display string for a given languageCode
	public String GetDisplayLanguageString(String languageCode)
	{
		return GetDisplayLanguageStringSE(languageCode);
	}
}
