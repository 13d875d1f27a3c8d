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

/**
 * Find.In - in.gr
 */
public class In extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/in.gif";
	private final static Pattern kRegExPattern = Pattern.compile("<li><a\\s+href=\"([^\"]*?)\"[^>]*?class=\"title\\s+pad\"[^>]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy ".*" after the body tag makes the match land on the last "next" list item in the
	 * page, not the first.
	 */
	private final static Pattern kNextRegExPattern = Pattern.compile("<body.*<li\\s+class=\"next\">\\s*<a[^>]*?href=\"([^\"]*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 is the text inside the second strong tag after a "number - number" range; it is
	 * passed to GetSearchResults before being parsed as the hit count.
	 */
	private final static Pattern kNoResultsRegExPattern = Pattern.compile("<strong>\\d+\\D+\\-\\D+\\d+</strong>.*?<strong>(.*?)</strong>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	public In()
	{
		// These maps are static but are replaced by every constructor call, so a new instance
		// drops the icons cached by earlier ones.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("In", kImagePath);
	}

	/**
	 * Returns the next search page of this search engine.
	 * @param sPageBody - the page body
	 * @param sPageProtocolAndHost - the protocol + host name
	 * @return - the URL string of the next page
	 */
	public String GetNext( String sPageBody, String sPageProtocolAndHost ) throws Exception
	{
		// The next-page href is taken as is, only with each run of whitespace turned into %20 so
		// the string can be parsed as a URL; no host prefix is added, so the match is expected to
		// be a full URL.
		return LastPage(sPageBody, kNextRegExPattern).replaceAll("\\s+", "%20");
	}

	/**
	 * Adds to the linksList the URLS inside the page.
	 * @param sBody - body of the page
	 * @param linksList - the list of links
	 * @param domainNames - domain names that are discarded (already traversed)
	 * @param sPageProtocolAndHost - the protocol + host name
	 */
	public void GetURLsFromPage( String sBody, ArrayList linksList, HashSet domainNames, String sPageProtocolAndHost ) throws Exception
	{
		// Links are decoded as windows-1253, the same charset used to encode the query, so both
		// directions agree.
		GetURLs(linksList, domainNames, sBody, kRegExPattern, "windows-1253");
	}

	/**
	 * The Last page query, is overwritten for a better check.
	 * @param iCount - how many hits found
	 * @param sBody - the page body
	 * @param sPageProtocolAndHost - the protocol + host name
	 * @param bLinksArrayEmpty - true if Linksarray is not empty, so it's not realy the first page of the search engine
	 * @return - is it the last page
	 */
	public boolean IsLastPage(int iCount, String sBody, String sPageProtocolAndHost, boolean bLinksArrayEmpty) throws Exception
	{
		// The page counts as the last one when the base check says so, or whenever the links array
		// already holds entries, so only one results page is read per search.
		return IsLastPage(iCount, sBody) || !bLinksArrayEmpty;
	}

	/**
	 * Returns the query URL ( first page) of this search engine.
	 * @param sSearchString - the search string
	 * @return URL String
	 */
	public URL GetQueryURL( String sSearchString, int iNrOfReturnedLinks, String sProtocolAndUserAgent ) throws MalformedURLException, UnsupportedEncodingException
	{
		String sEndoded = URLEncoder.encode(sSearchString, "windows-1253");

		String sURL = "http://find.in.gr/";

		// Only a request for zero returned links gets the query string; any other count yields the
		// bare host URL.
		if (iNrOfReturnedLinks == 0)
		{
			// The search string is prefixed with "link%3A", the encoded form of "link:", so the
			// engine is asked for pages linking to it.
			sURL += "?qs=link%3A" + sEndoded + "&src=0&pg=1"; ;
		}
		return new URL(sURL);
	}

	
	/**
	 * 
	 * Returns the Search Engine's name
	 * 
	 * @return the Search Engine name
	 */
	
	public String GetName()
	{
		return "In";
	}

	/**
	 * 
	 * Returns the Search Engine's image
	 * 
	 * @return the Search Engine image 
	 */
	
	public ImageIcon GetImage(String name)
	{
		if (name == null)
		{
			if (mImage == null)	
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		else
		{
			ImageIcon imageIcon = (ImageIcon)mImageObjects.get(name);
			if (imageIcon == null)
			{
				// Every sub-engine name gets the same image path, and each name keeps its own
				// cached icon after the first call.
				imageIcon = GetImageIcon(kImagePath);
				mImageObjects.put(name, imageIcon);
			}
			return imageIcon;
		}
	}
	
	/**
	 * Returns the encoding of the Search Engine
	 * 
	 * @return the encoding of the Search Engine 
	 */
	public String GetEncoding()
	{
		return "windows-1253";
	}

	/**
	 * Finds the number of results in the current page.
	 * @param page - the body of the page
	 * @param sURL - the URL of the page
	 * @return the number of results
	 * @throws Exception
	 */
	public int ExtractResultsFromPage(String page, String sURL)
			throws Exception 
	{
		Matcher matcher = kNoResultsRegExPattern.matcher(page);
		boolean bFound = false;
		// With no match the empty string still goes through GetSearchResults, but its result is
		// not parsed and 0 is returned.
		String sResults = new String("");
		
		if (matcher.find())
		{
			sResults = matcher.group(1);
			bFound = true;
		}
		
		sResults = GetSearchResults(sResults);
		
		// Integer.parseInt throws NumberFormatException if the cleaned text still holds anything
		// other than an optional sign and digits.
		if (bFound)
			return Integer.parseInt(sResults,10);
		
		return 0;
	}
	
	/**
	 * Returns the list with the names of all SubSearchEngines
	 * 
	 * @return the list with names of all SubSearchEngines 
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the keys present at that moment and is then shared by all
		// instances.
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
	 * Returns the name for the corresponding sub-search engine name
	 * 
	 * @return the name for the corresponding sub-search engine name 
	 */
	public String GetDisplayName(String name)
	{
		return "In";
	}	
	
	/**
	 * Returns true if the SE is updated
	 * @return true if the SE parameters are updated
	 */
	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
	/**
	 * This is a dummy method for the ISearchKeyword interface
	 * 
	 * @param sSearchString
	 * @param iNrOfReturnedLinks
	 * @param sProtocolAndUserAgent
	 * @param object
	 * @return null
	 */
	public URL GetQueryURL( String sSearchString, int iNrOfReturnedLinks, String sProtocolAndUserAgent, Object object )
	{
		return null;
	}
	
	/**
	 * Returns query URL based on the search word, select language and other options
	 * @param query
	 * @param language
	 * @param options
	 * @param iNrOfReturnedLinks
	 * @return query URL
	 * @throws MalformedURLException
	 */
	public URL GetQuery(String query, String language, HashMap options, int iNrOfReturnedLinks) throws MalformedURLException 
	{
		String sEndoded = null;
		try 
		{
			sEndoded = URLEncoder.encode(query, "windows-1253");
		} 
		catch (UnsupportedEncodingException e) 
		{
			// If the charset is not supported, the raw query is used unencoded.
			sEndoded = query;
		}

		String sURL = "http://find.in.gr/";
		if (iNrOfReturnedLinks == 0) 
		{
			sURL += "?qs=" + sEndoded + "&src=0&pg=1";
		}
		
		return new URL(sURL);
	}	
	
	/**
	 * This method is not used
	 * 
	 * @param language
	 */
	public HashMap GetQueryParameters(String language) 
	{
		return new HashMap();
	}	
	
	/**
	 * This method is not used
	 * 
	 * @param sUsedLanguage
	 * @param guiParamIndex
	 */
	public String GetParameterDescription(String sUsedLanguage, int guiParamIndex)
	{
		return "";
	}

	/**
	 * This method is not used
	 * 
	 * @param sUsedLanguage
	 * @param guiParamIndex
	 */
	public String GetValueDescription(String sUsedLanguage, int guiParamIndex, int seParamIndex)
	{
		return "";		
	}

	/**
	 * This method is not used
	 */
	public int GetMaxParameterIndex()
	{
		return 0;
	}

	/**
	 * This method is not used
	 */
	public int[] GetParameterType(int index)
	{
		return null;
	}

	/**
	 * This method is not used
	 */
	public void BuildSEParameters()
	{
	}

	/**
	 * Returns the country for this Search Engine, in a specific display locale
	 * @param locale
	 * @return country for this search engine, in a specific display locale
	 */
	public String GetDisplayCountryString(String locale) 
	{
		return GetDisplayCountryStringSE(locale);
	}

	/**
	 * Returns the language for this Search Engine, in a specific display locale
	 * @param locale
	 * @return language for this Search Engine, in a specific display locale
	 */
	public String GetDisplayLanguageString(String locale) 
	{
		return GetDisplayLanguageStringSE(locale);
	}

	/**
	 * Return the search query of this search engine 
	 * @param sSearchString
	 * @return the search query of this search engine 
	 * @throws MalformedURLException
	 */
	public URL GetSearchTargetQuery(String sSearchString) throws MalformedURLException {
		
		// The search string goes into the URL without being encoded, so characters such as '&' or
		// spaces will change the query or make the URL fail to parse.
		return new URL("http://find.in.gr/?qs=site%3A" + sSearchString + "&src=0&pg=1");
	}
}
