/*
 * Adapts the shared search-engine base to Hispavista. It builds query URLs on
 * buscar.hispavista.com and uses three case-insensitive patterns to pull result links, the
 * next-page link and the reported result count out of returned HTML. A crawl calls GetQueryURL or
 * GetQuery for the first page, then for each fetched body GetURLsFromPage, ExtractResultsFromPage
 * and IsLastPage, and GetNext to reach the following page. The image-path and icon tables and the
 * sub-engine list are static and shared by all instances, while the country and language lists are
 * cached per instance.
 */
package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Hispavista extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry
{

    private static final String		kImagePath	= "com/evdevel/linkmanager/searchengine/hispavista.gif";

    /**
     * Group 1 is the href of each result anchor with class links2 and target _blank that follows
     * one of three markers; the optional repeated group skips any redirect prefix up to one of
     * three query markers, so only the target part is captured.
     */
    private static final Pattern	kRegExPattern			= Pattern.compile("(?:<br><br>\\s+|class=\"links2\">|<tr><td>\\s+)<A\\s+HREF=\"(?:http\\S+(?:\\?u=|%2526url%253d|%26t%3D))*(.*?)\"\\s+class=\"links2\"\\s+target=\"_blank\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The greedy <html.* prefix with DOTALL makes the match land on the last href before the word
     * Siguiente on the page, which is taken as the next-page link.
     */
    private static final Pattern	kNextRegExPattern		= Pattern.compile("<html.*<a\\s+href=\"(.*?)\"\\s*(?:CLASS=\"links2\")*>Siguiente", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 	
    /**
     * Group 1 is the total after the range, e.g. '<strong>1 - 10</strong> de aproximadamente
     * <strong>2.345</strong>' gives '2.345'.
     */
    private static final Pattern	kNoResultsRegExPattern	= Pattern.compile("<strong>\\d+\\s*\\-\\s*\\d+</strong>\\s+de\\s+aproximadamente\\s+<strong>(.*?)</strong>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static ImageIcon	mImage					= null;

    /**
     * Filled from the keys of mImagePaths on the first GetSubSearchEngineList call and then
     * reused, so later changes to mImagePaths do not show up in it.
     */
    private static ArrayList	mSubSearchEngineList	= null;

    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    private ArrayList mSELang;
    private ArrayList mSECntr;
    
    public Hispavista()
    {
        // Each construction replaces the shared static tables, which drops any icons that earlier
        // instances cached in mImageObjects.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Hispavista", kImagePath);
    }
    
    public String GetNext(String body, String domain) throws Exception
    {
    	String next = LastPage(body, kNextRegExPattern);
		// Whitespace runs in the extracted href become %20 before the host is prefixed, e.g. 'a
		// b' becomes 'a%20b'.
		next = next.replaceAll("\\s+", "%20");
		return GetNextWithPrefix("http://buscar.hispavista.com", next);
    }
    
    public void GetURLsFromPage(String body, ArrayList URLs, HashSet Unique, String domain)	throws Exception
	{
    	GetURLs(URLs, Unique, body, kRegExPattern, "ISO-8859-1");
	}

    public boolean IsLastPage(int nPagesSoFar, String body, String domain, boolean response) throws Exception
    {
    	boolean last = IsLastPage(nPagesSoFar, body);
    	// Paging stops when the base check says so or when the last fetch got no response.
    	return last || !response;
     }

    /**
     * Builds a Hispavista search query for the given text.
     *
     * @param domain
     * @param intpage = page needed
     * @return @throws java.net.MalformedURLException
     */
    public URL GetQueryURL(String domain, int intpage, String domain_prefix) throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {
    	domain = java.net.URLEncoder.encode(domain, "ISO-8859-1");
        String query = "http://buscar.hispavista.com";

        // Only page 0 gets a query string; any other page value returns just the host URL, and
        // later pages are reached through the link that GetNext extracts.
        if(intpage == 0)
        {
        	query += "/?cadena=" + domain + "&ambito=0&Submit=Buscar+en+Internet&buscaren=0&oculto=SPAIN";
        }
        return new java.net.URL(query);
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
     */
    public String GetName()
    {
        return("Hispavista");
    }

    public ImageIcon GetImage(String tag)
    {
    	// A null tag uses the single shared icon; any other tag gets its own icon, loaded once
    	// from the same image path and kept in mImageObjects under that tag.
    	if (tag == null)
    	{
    		if (mImage == null)
    			mImage = GetImageIcon(kImagePath);
    		return mImage;
    	}

    	ImageIcon ret_val = (ImageIcon)mImageObjects.get(tag);
    	if (ret_val == null)
    	{
    		ret_val = GetImageIcon(kImagePath);
    		mImageObjects.put(tag, ret_val);
    	}
    	return ret_val;
    }
    
    public String GetEncoding()
    {
     return "ISO-8859-1";
    }

	/**
	 * Extracts the total number of results reported on a result page.
	 * @param body - body of page to work with
	 * @param domain - searched domain
	 * @return - the number of results, or 0 if the page does not show it
	 */
	public int ExtractResultsFromPage(String body, String domain) throws Exception
	{
		Pattern resultsRegExPattern = kNoResultsRegExPattern;
		
		//search for number of results 
		Matcher resultsMatcher = resultsRegExPattern.matcher(body);
		String strResults = new String("");
		boolean bFound = false;
		
		// Only the first match counts; without a match the method returns 0 whatever
		// GetSearchResults yields for the empty string.
		if (resultsMatcher.find())
		{
			strResults = resultsMatcher.group(1);
			bFound = true;
		}
		//hispavista formats results adding . to the result numbers
		strResults = GetSearchResults(strResults);
		
		// Integer.parseInt throws NumberFormatException if the cleaned text is not a plain
		// decimal, and that exception propagates to the caller.
		return (bFound ? Integer.parseInt(strResults, 10) : 0);
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumImagePaths = mImagePaths.keys();
			while (enumImagePaths.hasMoreElements())
			{
				mSubSearchEngineList.add(enumImagePaths.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String nameTag)
	{
		return "Hispavista";
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public URL GetQueryURL(String keyword, int page, String country, Object SEParameters)
	{
		return null;
	}

	public URL GetQuery(String keyword, String country, HashMap SEParameters, int option) throws MalformedURLException
	{			
		SELangCountryParam aLangParam = null;
		String domain = keyword;
		try
		{
			domain = java.net.URLEncoder.encode(domain, "ISO-8859-1");
		}
		catch(java.io.UnsupportedEncodingException ex)
		{
			domain = keyword;
		}
		String query = "http://buscar.hispavista.com";

		// Any option other than 0 leaves only the host, and the buscaren value below is appended
		// to it.
		if(option == 0)
		{
			query += "/?cadena=" + domain + "&ambito=0&Submit=Buscar+en+Internet&buscaren=0&oculto=SPAIN";
		}

		// Appends buscaren=1 for a language search, 2 for a country search, and 0 otherwise or
		// when no parameter is stored under LANG_SEARCH; this comes after the buscaren=0 already
		// in the base query.
		aLangParam = (SELangCountryParam) SEParameters.get(LANG_SEARCH);
		if (aLangParam != null)
		{
			//search in language
			if (aLangParam.GetSearchInLanguage())
			{
				query = query + "&buscaren=1";
			}
			else if (aLangParam.GetSearchInCountry())
			{
				//search in country
				query = query + "&buscaren=2";
			}
			else
				query = query + "&buscaren=0";
		}
		else
		{
			query = query + "&buscaren=0";
		}
		return new java.net.URL(query);
	}

	public HashMap GetQueryParameters(String country)
	{
		return new HashMap();
	}
	
	public void BuildSEParameters()
	{
	}
	
	public String GetParameterDescription(String param, int index)
	{
		return "";
	}

	public String GetValueDescription(String param, int index, int value)
	{
		return "";
	}

	public int[] GetParameterType(int index)
	{
		return null;
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public String GetDisplayCountryString(String displayTag)
	{
		return GetDisplayCountryStringSE(displayTag);
	}

	public String GetDisplayLanguageString(String displayTag)
	{
		return GetDisplayLanguageStringSE(displayTag);
	}
	
	public ArrayList GetCountries()
	{
		// Built on first call and cached per instance, so callers share the same one-element list.
		if (mSECntr != null) {
			return mSECntr;
		}
		mSECntr = new ArrayList();
		mSECntr.add("es");
		return mSECntr;
	}
	
	
	public ArrayList GetLanguages()
	{
		if (mSELang != null) {
			return mSELang;
		}
		mSELang = new ArrayList();
		mSELang.add("es");		
		return mSELang;
	}
}
