/*
 * Builds search URLs for the Naaptol shopping site and extracts result links, with optional titles
 * and descriptions, from the returned HTML. The constructor registers one sub-engine, and the
 * property getters look up per-name settings in mProperties. Paging works by rewriting the result
 * offset in the query URL, nine results per step. Parsing applies a cached regex to the page and
 * then hands the site base address to AddDomainToURL for the captured links.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Naaptol extends SearchEngine 
implements ISearchEngine, ISearchEngine2 , ISearchEnginePageN, 
ISearchEngineParser, ISearchEngineTitleDescription
{
	public Naaptol() 
	{
		super();
		// Only this one sub-engine name is registered here, with language "en", country "us" and
		// category "gen".
		AddSubSearchEngine(kSEName, kImagePath, "en","us",false, false,"gen");
		
	}

	public String GetDisplayName(String searchEngineName)
	{
		return kSEName;
	}

	public String GetCategory(String searchEngineName)
	{
		SearchEngineProperties props = mProperties.get(searchEngineName);
		return props.getCategory();		
	}

	public String[] GetLanguage(String searchEngineName)
	{
		SearchEngineProperties props = mProperties.get(searchEngineName);
		return props.getLanguage();		
	}

	public String[] GetCountry(String searchEngineName)
	{
		SearchEngineProperties props = mProperties.get(searchEngineName);
		return props.getCountry();		
	}

	public boolean GetSearchInCountry(String searchEngineName)
	{
		SearchEngineProperties props = mProperties.get(searchEngineName);
		return props.isSearchInCountry();		
	}

	public boolean GetSearchInLanguage(String searchEngineName)
	{
		SearchEngineProperties props = mProperties.get(searchEngineName);
		return props.isSearchInLanguage();		
	}	

	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the keys present at first call and cached, so properties
		// added later are not reflected.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enum1 = mProperties.keys();
			while(enum1.hasMoreElements())
			{
				mSubSearchEngineList.add(enum1.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int pageNumber, String searchEngineName) 
	throws MalformedURLException, UnsupportedEncodingException 
	{
		// Starts from the page-zero URL (frm=0) and swaps the offset, so page 3 gives frm=18 and
		// pages 0 or 1 keep frm=0.
		URL u = GetQueryURL(query, 0, searchEngineName);
		if(u == null)
			return null;
		if(pageNumber <= 1)
			return u;

		String fullQueryURL = u.toString();
		String queryPage = Integer.toString( 9*(pageNumber-1));
		fullQueryURL = fullQueryURL.replaceAll("frm=\\d+", "frm="+queryPage);
		return new URL(fullQueryURL);	
	}

	/**
	 * Approximates with ten results per page through the inherited overload, not the nine used in
	 * query URLs.
	 */
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int pageNumber, String searchEngineName) 
	throws MalformedURLException, UnsupportedEncodingException 
	{
		String queryName = URLEncoder.encode(query.GetName(), "UTF-8");
		String result = kSEURL + "/faces/components/search/shoppingFilterResults.jsp?frm=";
		// The offset grows by nine per page to match max=9, so page 2 starts at result 18.
		result += Integer.toString(pageNumber*9);
		result += "&max=9&sb=2&kw=";
		result += queryName;
		result += "&div_id=shoppingSearchResult";
		return new URL(result);
	}

	public boolean ExtractURLsFromPage(String page, ArrayList urlList, String searchEngineName) throws Exception
	{
		GetURLsFromPage(page, urlList, searchEngineName);
		// GetNext always returns null, so no next-page link is stored and paging relies on
		// GetQueryURLForPageN.
		mNextPageURL = GetNext(page, searchEngineName);
		// With true passed in, IsLastPage returns false, so this method always reports that more
		// pages may follow.
		return IsLastPage(urlList.size(), mNextPageURL, searchEngineName, true);
	}

	public String GetNext(String page, String searchEngineName) throws Exception 
	{
		return null;
	}

	public void GetURLsTitleDescriptionFromPage(String page, ArrayList urlList, String searchEngineName, boolean getTD) throws Exception 
	{
		// Resolves the given name through GetSearchEngineName before parsing.
		String sSEName = GetSearchEngineName(searchEngineName); 
		GetURLsFromPage(page, urlList, sSEName, getTD);	
	}

	public void GetURLsFromPage(String page, ArrayList urlList, String searchEngineName) throws Exception 
	{
		GetURLsFromPage(page, urlList, searchEngineName, false);
	}

	public void GetURLsFromPage(String page, ArrayList urlList, String searchEngineName, boolean getTitleDescription) throws Exception 
	{
		GetURLs(urlList, page, GetRegExPattern(), "UTF-8", getTitleDescription);
		// Must run after GetURLs, because it works on the links that call has just added to
		// urlList.
		AddDomainToURL(urlList, kSEURL);
	}

	public boolean IsLastPage(int resultsNow, String nextPageURL, String searchEngineName, boolean getTitleDescription) throws Exception 
	{
		// Depends only on the flag: it returns true exactly when titles and descriptions were not
		// requested.
		return !getTitleDescription;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String searchEngineName)
	{
		// A null name shares one icon cached in mImage, while named lookups are cached per name;
		// both load kImagePath.
		if(searchEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		ImageIcon image = mImageObjects.get(searchEngineName);
		if(image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(searchEngineName, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String searchEngineName)
	{
		SearchEngineProperties props = mProperties.get(searchEngineName);
		return props.getImagePath();
	}

	private Pattern GetRegExPattern() 
	{
		// Compiled lazily into a static field shared by all instances, and DOTALL lets matches
		// span line breaks.
		if(mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Naaptol";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/naaptol.gif";
	private static Pattern mRegEx; 
	/**
	 * Group 1 captures the href, group 2 the link text and optional group 3 a justified
	 * description cell. The negative lookahead stops the description search at the next titleLink
	 * anchor, so one result cannot take another's text.
	 */
	private static final String kRegEx = 
		"<a\\s+class=\"titleLink\"\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>" +
		"(?:(?:(?!<a\\s+class=\"titleLink\").)*?<td\\s+style=\"text\\-align\\:justify;\">\\s*(.*?)\\s*</td>)?"; 
	private static final String kSEName = "Naaptol";
	private static final String kSEURL = "http://www.naaptol.com";
	
			    	 
}
