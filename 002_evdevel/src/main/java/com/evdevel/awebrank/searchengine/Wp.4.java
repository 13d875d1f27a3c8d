/*
 * Adapts one search site to the shared SearchEngine framework: it builds query URLs, scrapes
 * result links, the total hit count and the next-page link out of returned HTML with regular
 * expressions, and supplies display metadata. A crawl starts with GetQueryURL at page 0, then
 * ExtractURLsFromPage parses each page and stores the next-page link in mNextPageURL, which the
 * following non-zero GetQueryURL call returns. Lookup tables and compiled patterns are static, so
 * every instance shares them.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Wp extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
	/**
	 * Page size used both for the offset parameter and for estimating which page holds a ranking
	 * position.
	 */
	private static final int kDefaultResultsPerPage = 20;

	final private static String kName = " Wirtualna Polska";
	final private static String kEncoding = "iso-8859-2";

	final private static String kImagePath = "com/evdevel/awebrank/searchengine/wp.gif";
	/**
	 * DOTALL and the lazy group capture each result href up to its closing quote, even across line
	 * breaks.
	 */
	final private static String kRegEx = "<div\\s+class=\"record_title\"><a\\s+href=\"(.*?)(?:\")";
	private static Pattern mRegEx;
    
    /**
     * The greedy .* under DOTALL skips ahead to the last matching link after the table start, not
     * the first.
     */
    final private static String kNextRegEx = "<table\\s+background=\"i/hd03_bg_bottom.gif\".*<A\\s+HREF=\"(.*?)\">nast.pna";
	private static Pattern mNextRegEx;

    final private static String kNoResultsRegEx = "</b>\\s*z\\s*<b>(.*?)</b>\\s*znalezionych";
	private static Pattern mNoResultsRegEx;
    
	private static ImageIcon mImage;
	
	private static ArrayList mSubSearchEngineList;
	
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
					
	private static Hashtable mProperties;
	
	/**
	 * Set by ExtractURLsFromPage and read back by GetQueryURL for any page other than 0, so pages
	 * must be parsed in order.
	 */
	private String mNextPageURL;
	
	private String kSEURL1 = "http://szukaj.wp.pl/";
    private String kSEURL2 = "&_err=5&ticket=6758020496314453JbgXNP81BVACSH9Xa6zWQCAL7aMZLWiwHgZmxp6ZGJU0RNviGeNLm28rV4xnQSq2yrDX5rpd0shEImyUkVRlysY6Xuyetw8O7ypY3%2BdQLHSCVmyvN02xNGxr%2B65xig%2BF";

	/**
	 * Each construction replaces the shared static tables with fresh ones holding the single
	 * sub-engine key, its image path and its properties.
	 */
	public Wp()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Wirtualna Polska", kImagePath);
		
		String[] langs;
		String[] countries;
		
		mProperties = new Hashtable();
		langs = new String[1];
		langs[0] = "pl";
		
		countries = new String[1];
		countries[0] = "pl";
		mProperties.put("Wirtualna Polska", new SearchEngineProperties(countries, langs, "gen", false, true));
	}
	
	public String GetDisplayName(String subSearchEngine)
	{
		return "Wirtualna Polska";
	}
	
	public String GetCategory(String subSearchEngine)
	{
		return ((SearchEngineProperties)mProperties.get(subSearchEngine)).getCategory();
	}

	public String[] GetLanguage(String subSearchEngine)
	{
		return ((SearchEngineProperties)mProperties.get(subSearchEngine)).getLanguage();
	}

	public String[] GetCountry(String subSearchEngine)
	{		
		return ((SearchEngineProperties)mProperties.get(subSearchEngine)).getCountry();
	}

	public boolean GetSearchInCountry(String subSearchEngine)
	{
		return ((SearchEngineProperties)mProperties.get(subSearchEngine)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String subSearchEngine)
	{
		return ((SearchEngineProperties)mProperties.get(subSearchEngine)).isSearchInLanguage();
	}
 		
	/**
	 * Built once from the image-path keys and cached, so later changes to mImagePaths are not
	 * reflected.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
			{
				mSubSearchEngineList.add(e.nextElement());			
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * Offset counts results, not pages: page 1 gives offset=0 and page 3 gives (3 - 1) * 20 = 40,
	 * appended to the page-0 URL.
	 */
	public java.net.URL GetQueryURLForPageN(Query searchQuery, int pageNo, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException
	{
		URL queryURL = GetQueryURL(searchQuery, 0, subSearchEngine);
		if (queryURL == null)
		{
			return null;
		}
		String url = queryURL.toString();
		url += "&offset=" + ((pageNo - 1) * kDefaultResultsPerPage);
		return new URL(url);
	}
	
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}
    
    public java.net.URL GetQueryURL(Query searchQuery, int pageNo, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        // The query is percent-encoded in the same charset the site pages use.
        String urlEncodedSearchString = URLEncoder.encode(searchQuery.GetName(), "iso-8859-2");
        String url = kSEURL1;
        String nsp = kSEURL2;
        // Page 0 builds a fresh URL; the stored preference for this sub-engine (or its framework
        // default) picks p=T when it equals 1 and sw=T otherwise.
        if (pageNo == 0)
        {
            Preferences prefs = Preferences.userNodeForPackage(SearchEngine.class);
            int value = prefs.getInt(subSearchEngine, SearchEngine.GetSEDefaultOption(this, subSearchEngine));
            if (value == 1)
            {
                url += "szukaj.html?z=T&p=T&szukaj=" + urlEncodedSearchString + nsp;
            }
            else
            {
                url += "szukaj.html?z=T&sw=T&szukaj=" + urlEncodedSearchString + nsp;
            }
        }
        else   
        {
            // Relies on mNextPageURL having been filled by a prior ExtractURLsFromPage call.
            url = mNextPageURL;
        }
        
        return new URL(url);
    }

	/**
	 * Returns the hit-count text captured by the count pattern after SearchEngine.GetSearchResults
	 * processes it, or "0" when the pattern is absent from the page.
	 */
	public String ExtractResultsFromPage(String page, String subSearchEngine) throws Exception
	{		                                
		Pattern pattern = GetNoResultsRegExPattern();
 		Matcher matcher = pattern.matcher(page);
 		
 		String searchResults = new String("");
 		boolean found = false;
 		
 		if (matcher.find())
 		{
 			searchResults = matcher.group(1);
 			found = true;
		}	

		searchResults = SearchEngine.GetSearchResults(searchResults);
		if (found)
		{
			return searchResults;
		}
		return "0";
	}

	/**
	 * Order matters: links are collected first, then the next link is stored for GetQueryURL, and
	 * both feed the last-page test.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList urls, String subSearchEngine) throws Exception
	{       
        GetURLsFromPage(page, urls, subSearchEngine);
        mNextPageURL = GetNext(page, subSearchEngine);
        return IsLastPage(urls.size(), mNextPageURL, subSearchEngine, false);
	}

	public String GetNext(String page, String subSearchEngine) throws Exception
	{		
		// A non-empty match is a relative link, so it is wrapped with the same base and suffix
		// used for page-0 queries; an empty result marks no further page.
		String tmpRes = SearchEngine.LastPage(page, GetNextRegExPattern());
		if (tmpRes.length() > 0)
		{
			return kSEURL1 + tmpRes + kSEURL2; 
		}
		else
		{
			return "";
		}
	}

	public void GetURLsFromPage(String page, ArrayList urls, String subSearchEngine) throws Exception
	{
		GetURLs(urls, page, GetRegExPattern(), "iso-8859-2");
	}

    // sub search engine and parse flag are ignored here
    public boolean IsLastPage(int noResults, String next, String subSearchEngine, boolean parse) throws Exception
	{
        return IsLastPage(noResults, next);
	}
	
	public String GetName()
	{
		return kName;
	}
    
	/**
	 * With no sub-engine the shared icon is loaded once; otherwise an icon is cached per key,
	 * always loaded from kImagePath.
	 */
	public ImageIcon GetImage(String subSearchEngine)
	{
		if (subSearchEngine == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
		
			return mImage;
		}		
		
		String imagePath = (String)mImagePaths.get(subSearchEngine);		
		
		ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngine);		
		
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(subSearchEngine, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return kEncoding;
	}

	public String GetImageName(String subSearchEngine)
	{
		return (String)mImagePaths.get(subSearchEngine);
	}

	public String GetSubmissionURL(String subSearchEngine)
	{
		return "http://szukaj.wp.pl/dodaj.html?ns=T";
	}

	public String GetGroupParent(String subSearchEngine)
	{
		return null;
	}

	public String GetDescriptionURL(String subSearchEngine)
	{
		return "wp.html";
	}

	public String GetImageURL(String subSearchEngine)
	{
		return "wp.gif";
	}

    /**
     * Lazily compiles and caches the result-link pattern; the two pattern getters below follow the
     * same scheme with their own expressions.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }
    
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
