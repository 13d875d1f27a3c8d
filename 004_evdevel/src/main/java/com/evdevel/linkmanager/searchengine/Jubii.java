/*
 * Sends the Jubii engine's searches through a Google custom search page. Page-zero queries come in
 * three forms: link:, plain keyword and site:. Result pages are parsed by inherited helpers using
 * this class's result-link and next-link patterns. The image tables are static and are reset by
 * each constructor, and the sub-engine list is built once from their keys. ExtractResultsFromPage
 * returns 0 for every page, so no result count is ever read.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Jubii extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	
	private static final String 
    					kName = "Jubii",
						kImagePath = "com/evdevel/linkmanager/searchengine/jubii.gif";
	
	/**
	 * Group 1 is the href of the h2 class=r result link. The link is reached either after a td
	 * valign=top cell, or after a div class=g with an optional comment and an optional span or
	 * link tag. Group 2 holds the anchor's remaining attributes. kNextRegExPattern takes the href
	 * of the anchor inside a td nowrap class=b cell whose bold text starts with N and contains
	 * "ste".
	 */
	private static final Pattern 
    					kRegExPattern = Pattern.compile(	"(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*" +
																	"(?:<span.*?</span>|<link[^>]*?>)?)" +
																		"\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>",
    									Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
    					kNextRegExPattern = Pattern.compile(                     
    									"<td\\s+nowrap\\s+class=b><a\\s+href=\"(.*?)\"><span><b>N[^<]*?ste", 
					                     Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon 
    					mImage = null;
	private static ArrayList 
    					mSubSearchEngineList = null;
	private static Hashtable	mImagePaths = null;  // maps SE name to image path
    private static Hashtable 	mImageObjects = null;

	public Jubii()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kName, kImagePath);
	}
	
	public String GetNext(String urlString, String characterEncoding)	throws Exception 
	{
		// Queries go to the Google custom search page, so the Google host, with no trailing slash,
		// is the prefix for next-page links.
		return GetNextWithPrefix("http://www.google.com", LastPage(urlString, kNextRegExPattern));
	}

	public void GetURLsFromPage(	String htmlPage, 
									ArrayList urlArray, 
									HashSet urlSet, 
									String characterEncoding) throws Exception 
	{
		// characterEncoding is ignored; UTF-8 is passed in every case.
		GetURLs(urlArray, urlSet, htmlPage, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(	int pageNum, 
								String urlString, 
								String htmlPage, 
								boolean lastResultsFound) throws Exception 
	{
		// Stops when the inherited check says so or when the last page produced no results.
		return IsLastPage(pageNum, urlString) || !lastResultsFound;
	}

	public URL GetQueryURL(String keyword, int pageNumber, String characterEncoding)
																		throws MalformedURLException, UnsupportedEncodingException
	{
		String 
				encodedKeyword = URLEncoder.encode(keyword, "UTF-8");

		String 
				queryURL = "http://www.google.com";

		// Only page zero gets a path; other page numbers return the bare host. Example:
		// "example.com" yields q=link%3Aexample.com, where the colon is already percent-encoded in
		// the literal.
		if (pageNumber == 0) 
		{
			queryURL 	+= 	"/custom?hl=da&client=google-coop&cof=FORID:11%3BAH:left%3BCX:Jubii&ad=w9&q=link%3A" +  
						  	encodedKeyword + "&sa=N&cx=CUSTOM_SEARCH_ENGINE_ID";
		}

		return new URL(queryURL);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String subEngineName)
	{

		// A null name shares one lazily loaded icon, while each named entry caches its own icon
		// from the same kImagePath.
		if (subEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		
		ImageIcon searchImage = (ImageIcon)mImageObjects.get(subEngineName);
	
		if (searchImage == null)
		{
			searchImage = GetImageIcon(kImagePath);
			mImageObjects.put(subEngineName, searchImage);
		}
		
		return searchImage;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	/**
	 * Always returns 0; the page text is never inspected.
	 */
	public int ExtractResultsFromPage(String urlString, String characterEncoding) throws Exception 
	{
		return 0;
	}

	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while(e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}			
		
		return mSubSearchEngineList;
	}
	
	public String	GetDisplayName(String subSearch)
	{
		return ("Jubii");
	}
	
	public boolean	IsUpdateAvailable()
	{
		return true;
	}
	
	public URL GetQueryURL(	String keyword, 
							int pageNumber, 
							String characterEncoding,
							Object privateData)
	{
		return null;
	}

	public URL GetQuery(String keyword, String characterEncoding, HashMap parameters, 
																					int pageNumber) throws MalformedURLException
	{
		// Builds the same custom search URL as GetQueryURL, but uses the keyword as a plain query
		// without the link: operator. UTF-8 support is mandatory, so the catch branch does not
		// fire in practice.
		try
		{
			keyword = URLEncoder.encode(keyword, "UTF-8");
		}
		catch (UnsupportedEncodingException e1){ /* keep the keyword unencoded */ }
		
		String 
			queryURL = "http://www.google.com";
		
		if (pageNumber == 0)
			queryURL += "/custom?hl=da&client=google-coop&cof=FORID:11%3BAH:left%3BCX:Jubii&ad=w9&q=" + keyword + 
						  "&sa=N&cx=CUSTOM_SEARCH_ENGINE_ID";
		
		return new URL(queryURL);
	}
	
	public HashMap GetQueryParameters(String searchEngineName)
	{
		return new HashMap();
	}
	
	public String	GetParameterDescription(String keyword, int valueIndex)
	{
		return new String("");
	}
	
	public String	GetValueDescription(String keyword, int parameterIndex, int valueIndex)
	{
		return new String("");
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int index)
	{
		return null;
	}

	public void BuildSEParameters()
	{
	}

	/**
	 * The domain is concatenated without URL encoding, so the caller must pass text that is
	 * already valid in a query string. Example: "example.com" gives q=site%3Aexample.com.
	 */
	public URL GetSearchTargetQuery(String domain) throws MalformedURLException
	{
		return new URL(	"http://www.google.com/custom?hl=da&client=google-coop&cof=FORID:11%3BAH:left%3BCX:Jubii&ad=w9&q=site%3A" + 
						domain + "&sa=N&cx=CUSTOM_SEARCH_ENGINE_ID");
	}
}
