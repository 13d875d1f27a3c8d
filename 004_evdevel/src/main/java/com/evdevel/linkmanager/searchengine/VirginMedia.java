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
 * Class that implements the VirginMedia search engine. It is a subclass of
 * <code>SearchEngine</code> and implements the interface <code>ISearchEngine</code>, 
 * <code>ISearchKeyword</code>, <code>ISearchInLangCountry</code>, <code>ISearchTargets</code>.
 */

public class VirginMedia extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/virgin media.gif";
	/**
	 * Group 1 keeps only the text between the "Web results" heading and the last "/result" comment
	 * marker, so links placed above that heading are not collected.
	 */
	private static final Pattern kOmitSponsoredRegExPattern = Pattern.compile("<html.*<h3[^>]*?>Web\\s+results(.*)<!\\-\\-\\s+/result\\s+\\-\\->", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 is the raw href of each result title, taken up to the next double quote.
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"result\\s+clearfix\">\\s*<div\\s+class=\"result\\-title\"><a\\s+href=\"([^\"]*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The pattern starts at "<html" and the greedy ".*" backtracks, so group 1 is the href of the
	 * last "Next" link on the page, not the first.
	 */
	private static Pattern kNextRegExPattern =  Pattern.compile("<html.*href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern mNoResultsPattern = Pattern.compile("<span\\s+class=\"results-total\">(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private ArrayList mCountries;
	/**
	 * Creates a <code>VirginMedia</code> instance.
	 */
	public VirginMedia() {
		// These tables are static but are replaced on every construction, so creating a new
		// instance discards icons cached by earlier instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		// create subsearch engines:
		mImagePaths.put("Virgin Media", kImagePath); // the subsearch
		// engine is icon name = search engine name , images has the same name as the main search engine
	}
       
    /**
     * Returns the URL of the next page with results.
     * 
     * @see ISearchEngine
     */
	public String GetNext(String html, String lvl)
	throws Exception
	{
		// Relative next-page links are resolved against the site root.
		return GetNextWithPrefix("http://search.virginmedia.com/", LastPage(html, kNextRegExPattern));
	}

   /**
	* In case html contains regular results, appends links from the result
	* page to the urls list.
	* 
	* @see ISearchEngine
    */
	public void GetURLsFromPage(String html, ArrayList urls, HashSet updates, String lvl)
	throws Exception
	{
		// keep only the web results section, skipping sponsored links
		Matcher m = kOmitSponsoredRegExPattern.matcher(html);
		// When the web results section cannot be found, the whole page is scanned, which can also
		// pick up sponsored links.
		if (m.find())
		{
	    	html = m.group(1);
	    	GetURLs(urls, updates, html, kRegExPattern, "UTF-8");
		}
		else
			GetURLs(urls, updates, html, kRegExPattern, "UTF-8");
	}

	/**
	 * Checks if this is last page with results and returns true in this case; otherwise, returns false
	 * 
     * @see ISearchEngine
	 */
	public boolean IsLastPage(int resultsPerDoc, String html, String lvl, boolean nLinksFromPage)
	throws Exception
	{
		// Paging stops when the shared check reports the last page or when this page yielded no
		// links.
		return IsLastPage(resultsPerDoc, html) || !nLinksFromPage;
	}

	 /**
	 * Returns the search string formated for search engine: if any space characters exist in the original search
	 * stringit will be replaced. 
	 * 
     * @see ISearchKeyword
	 */
	public URL GetQueryURL(String keyword, int resultsPerDoc, String lvl)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String toSearch = "http://search.virginmedia.com/";
		String search = URLEncoder.encode(keyword, "UTF-8");
		// Only the first page gets a query path; for any other value the bare site root is
		// requested.
		if (resultsPerDoc == 0)
			toSearch += "results/index.php?channel=search&q=link%3A" + search;

		return new URL(toSearch);
	}

   /**
    * Returns the name of the search engine.
	* 
    * @see ISearchEngine
    */
	public String GetName()
	{
		return "Virgin Media";
	}
	
	/**
	* Returns the image corresponding with this search engine. 
	* If subSearchEngine is null, the main engine's image is returned.
	* 
	* @see ISearchEngine
	*/
	public ImageIcon GetImage(String subSearchEngine)
	{	
		if (subSearchEngine == null)
		{
		    // create the image icon of the main search engine
		    if (mImage == null) 
			    mImage = GetImageIcon(kImagePath);
		    
		    return mImage;
		}
		
		// create the image icon for the subsearch engine
		String path = (String)mImagePaths.get(subSearchEngine); // get the path from Hashtable
		
		ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngine);
		
		if (image == null)
		{
		    image = GetImageIcon(path);	    
		    mImageObjects.put(subSearchEngine, image);
		}
		    
		return image;
	}
	
	/**
	 * Returns the default encoding used by this search engine.
	 * 
	 * @see ISearchEngine
	 */
    public String GetEncoding()
	{
		return "UTF-8";
	}

   /**
    * Extract from html the number of results returned by this search.
	* 
    * @see ISearchEngine
    */
	public int ExtractResultsFromPage(String html, String lvl) throws Exception
	{
		Matcher m = mNoResultsPattern.matcher(html);
		// If the count span is missing, this empty string still passes through GetSearchResults,
		// but its result is ignored and 0 is returned.
		String searchResults = new String("");
		boolean found = false;
		if(m.find())
		{
			found = true;
			searchResults = m.group(1);
		}
		String value = GetSearchResults(searchResults);
		// A found but non-numeric count makes Integer.parseInt throw NumberFormatException to the
		// caller.
		if (found)
			return Integer.parseInt(value, 10);
		else
			return 0;	
	}
	 
	/**
     * Returns a list with all subsearch engines of this search engine.
     * 
     * @see ISearchEngine
     */
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the image table's keys and then shared by every instance.
		if (mSubSearchEngineList == null)
		{
		    mSubSearchEngineList = new ArrayList();
			
		    for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) 
				mSubSearchEngineList.add(e.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	/**
	 * Returns the display name for a subsearch engine.
	 * 
	 * @see ISearchEngine
	 */
	public String GetDisplayName(String subSearchEngine)
	{
		return "Virgin Media";
	}
	
	public boolean IsUpdateAvailable()
	{	
		return true;
	}

	public URL GetQueryURL(String keyword, int resultsPerDoc, String lvl, Object options)
	{
		return null;
	}

	public URL GetQuery(String keyword, String lvl, HashMap seParameters, int nr)
	throws MalformedURLException
	{
		String toSearch = null;
		String search;

		try
		{
			search = URLEncoder.encode(keyword, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// should never get here since UTF-8 is always supported
			search = keyword;
		}

		// encode spaces as %20 instead of +
		String replE = search.replaceAll("[+]", "%20");

		SELangCountryParam seParam = (SELangCountryParam)seParameters.get(LANG_SEARCH);
		toSearch = "http://search.virginmedia.com/";
		
		// Only page 0 gets a query; for later pages the bare site root is requested.
		if (nr == 0)
		{
			toSearch += ("results/index.php?channel=search&q="+ replE);
			// The UK restriction is added only when a language/country parameter exists and
			// web-wide search is turned off.
			if ((seParam == null) || (seParam.GetWebSearch() == true))
			{
				; 
			}
			else
			{
				toSearch += "&cr=countryUK";
			}
		}

		return new URL(toSearch);
	}

	public HashMap GetQueryParameters(String lvl)
	{
		return new HashMap();
	}

	public String GetParameterDescription(String lvl, int valueID)
	{
		return "";
	}

	public String GetValueDescription(String lvl, int pID, int vID)
	{
		return "";
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int parID)
	{
		return null;
	}

	/*
	 * The search engine has no parameters. 
	 */
	public void BuildSEParameters()
	{
	}

	public ArrayList GetCountries()
	{
		// The list is built once per instance and later calls return the same list.
		if (mCountries != null)
			return mCountries;

		mCountries = new ArrayList();
		mCountries.add("uk");

		return mCountries;
	}

	/*
	 * It doesn't support choosing the language in which to search.
	 */
	public ArrayList GetLanguages()
	{
		return null;
	}

	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}

	public String GetDisplayLanguageString(String language)
	{
		return GetDisplayLanguageStringSE(language);
	}

	public URL GetSearchTargetQuery(String siteName) throws MalformedURLException
	{
		String toSearch = "http://search.virginmedia.com/results/index.php?channel=search&q=";
		// The site name is appended without encoding, so it must already be safe for use in a URL.
		toSearch += "site%3A"+siteName;
		return new URL(toSearch);
	}
}
