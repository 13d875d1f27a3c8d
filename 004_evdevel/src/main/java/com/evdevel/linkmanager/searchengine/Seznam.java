/*
 * Adapter for the Seznam search site: it builds query URLs for link:, keyword and site: searches
 * and scrapes the result pages. Result links are pulled with kRegExPattern through the inherited
 * GetURLs. The next-page link is found with kNextRegExPattern and passed on with the host as
 * prefix, and the hit total is read with mNoResultsPattern. Icons and the sub-engine name list
 * live in static fields that every constructor call replaces, so all instances share them.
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

public class Seznam extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{
	private static final String kImagePath	 = "com/evdevel/linkmanager/searchengine/seznam.gif";

	/**
	 * Captures the href of a link inside each result table that carries an onMouseDown attribute;
	 * lazy matching keeps each match within one result.
	 */
	private static final Pattern kRegExPattern =
		Pattern.compile("<table\\s+class=\"result\">.*?<a\\s+href=\"(.*?)\"\\s+[^>]*?onMouseDown=", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the href inside the span of class next; the greedy body prefix makes the last
	 * such span on the page win.
	 */
	private static       Pattern kNextRegExPattern    =
		Pattern.compile("<body.*<span\\s+class=\"next\">\\s*<a\\s+href=\"([^\"]*?)\">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the total count text that follows the shown range of the form N - M.
	 */
	private static       Pattern mNoResultsPattern    =
		Pattern.compile("<div\\s+id=\"counts\">\\s+<span\\s+class=\"zobrazuji\">Zobrazujeme\\s+\\d+\\s+\\-\\s+\\d+\\s+z\\s+(.*?)\\s+nalez",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static ImageIcon        mImage = null;
	private static ArrayList		mSubSearchEngineList = null;
	private static Hashtable		mImagePaths			 = null;
	private static Hashtable		mImageObjects = null;
	
	private ArrayList mSELang;

	
	/**
	 * Replaces the shared static maps on each construction, dropping icons cached by earlier
	 * instances, and registers the single sub-engine name with its icon path.
	 */
	public Seznam ()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Seznam",kImagePath);
	}
	
	public String GetNext ( String SEResponse , String pageURL ) throws Exception
	{
		return GetNextWithPrefix ("http://search.seznam.cz", LastPage(SEResponse,kNextRegExPattern));
	}

	public void GetURLsFromPage ( String response , ArrayList urls , HashSet urlHash , String pageURL ) throws Exception
	{
		GetURLs( urls , urlHash , response , kRegExPattern , "UTF-8" );
	}
	
	/**
	 * True when the inherited page check says so, or when noNextLink is false, since the flag is
	 * negated as passed in.
	 */
	public boolean IsLastPage ( int currentPage , String response , String pageURL ,  boolean noNextLink ) throws Exception 
	{
		return IsLastPage(currentPage, response) || !noNextLink;
    }

	/**
	 * Only page 0 gets the link: query; for any other page the URL is the bare host. Example:
	 * keyword a b encodes to a+b, giving /?q=link%3Aa+b&source=web.
	 */
	public URL GetQueryURL ( String keyword , int page , String lang ) throws MalformedURLException , java.io.UnsupportedEncodingException
	{
		String urlString = "http://search.seznam.cz";
		URL    queryURL;
		
		keyword = URLEncoder.encode(keyword,"UTF-8");
		if (page == 0)
			urlString += "/?q=" + "link%3A" + keyword + "&source=web";
		
		queryURL = new URL(urlString);
		
		return queryURL;
	}

	public String GetName()
	{
		return "Seznam";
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
		
		// For a named sub-engine the icon is loaded on the first request from its registered path
		// and then cached per name.
		String imagePath = (String)mImagePaths.get(subSEName);
		image = (ImageIcon)mImageObjects.get(subSEName);
		if (image == null)
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(subSEName,image);
		}
		return image;
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	/**
	 * With no match the empty string still goes through GetSearchResults but 0 is returned; with a
	 * match the converted text must parse as a base-10 int or parseInt throws.
	 */
	public int ExtractResultsFromPage( String response , String pageURL ) throws Exception
	{
    	Matcher regEx = mNoResultsPattern.matcher(response);
    	boolean bFound = false;
    	String toConvert = new String("");
    	if ( regEx.find() == true )
    	{
    		bFound = true;
    		toConvert = regEx.group(1);
    	}
        String results = GetSearchResults(toConvert);
		if (bFound)
			return Integer.parseInt(results, 10);
		return 0;
	}

	/**
	 * Built once from the keys of mImagePaths on the first call and reused afterwards, even though
	 * later constructions replace that map.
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
		return "Seznam";
	}
	
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public URL GetQueryURL ( String keyword , int page , String lang ,Object extraQueryParams)
	{
		return null;
	}

	/**
	 * otherQueryParams must not be null. A language parameter with in-language search switched on
	 * selects the local web search path; otherwise the /svet path is used.
	 */
	public URL GetQuery(String keyword , String lang , HashMap otherQueryParams , int page) throws MalformedURLException
	{
		String urlString = "http://search.seznam.cz";
		
		SELangCountryParam langObj = (SELangCountryParam)otherQueryParams.get(LANG_SEARCH);
		
		if (langObj != null && langObj.GetSearchInLanguage() == true)
			urlString += "/?source=web&q=";
		else
			urlString += "/svet?q=";
		
		URL    queryURL = null;
		try
		{
			keyword = URLEncoder.encode(keyword, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{} // keep the unencoded keyword
		// URLEncoder writes spaces as + and a literal plus as %2B, so this only turns spaces into
		// %20: a b becomes a+b, then a%20b.
		keyword = keyword.replaceAll("[+]", "%20");
		// Pages other than 0 leave the query empty, so the URL ends at q=.
		if (page == 0)
			urlString += keyword;
		
		queryURL = new URL(urlString);
		
		return queryURL;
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
	
	public ArrayList GetCountries()
	{
		return null;
	}
	  
	/**
	 * Cached per instance: the one-element list holding cs is built on the first call.
	 */
	public ArrayList GetLanguages()
	{
		if (mSELang != null)
			return mSELang;
		mSELang = new ArrayList();
		mSELang.add("cs");
		return mSELang;
	}
	
	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}
	
	public String GetDisplayLanguageString(String language)
	{
	  return GetDisplayLanguageStringSE(language);
	}

	/**
	 * siteName is appended without URL encoding.
	 */
	public URL GetSearchTargetQuery(String siteName) throws MalformedURLException
	{
		return new URL("http://search.seznam.cz/svet?q="+"site%3A"+siteName+"&source=top");
	}
}
