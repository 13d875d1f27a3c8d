/*
 * Adapts one Spanish-language search site to the shared search-engine framework through a single
 * sub-engine, registered in the constructor. Query URLs put the encoded query in the path and
 * select pages with a "page" parameter. Results are parsed with a regex that yields URL, title and
 * an optional description, and the hit count comes from the results heading. GetNext never yields
 * a link, so paging works by rewriting the page number, and the last page is recognised when a
 * page adds no new results. The regex patterns are compiled on first use into static fields that
 * all instances share.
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

public class Clarin extends SearchEngine implements ISearchEngine, ISearchEngine2, 
														ISearchEngineResults, ISearchEnginePageN, 
														ISearchEngineParser, ISearchEngine4,
														ISearchEngineTitleDescription
{
	/**
	 * Used only for estimating the page of a result position; ten results per page.
	 */
	private final static int kDefaultResultsPerPage = 10;

	private final static String kName = "Clarin Engines";

	private final static String kImagePath = "com/evdevel/awebrank/searchengine/clarin.gif";
	

	/**
	 * Group 1 is the link, group 2 the title, group 3 the optional text after the "hora" span. The
	 * tempered "(?!<h2)" keeps that optional part from running into the next result's heading, so
	 * a result without a description leaves group 3 unmatched.
	 */
	private final static String kRegEx = "<h2><a\\s+href=\"([^\"]*?)\"\\s*>(.*?)</a>(?:(?:(?!<h2).)*?<span\\s+class=\"hora\">.*?</span>\\s*(.*?)\\s*</p>)?";
	private static Pattern mRegEx;

	//Resultado de la busqueda<span>+ 36 coincidencias para </span></h1>
	private final static String kNoResultsRegEx = "<h1\\s+class=\"resultado\">Resultado\\s+de\\s+la\\s+busqueda\\s*<span>\\+\\s*(.*?)\\s+coincidencias";
	private static Pattern mNoResultsRegEx;
	
	private final static String kSEName = "Clarin";

	private final static String kSEURL = "http://buscador.clarin.com/";
	
	public Clarin()
	{
		// The only sub-engine, added at construction so that Init and GetSubSearchEngineList find
		// it in mProperties. It is registered as "es"/"ar", with flags false and true and category
		// "gen".
		AddSubSearchEngine(kSEName, kImagePath, "es", "ar", false, true, "gen");
	}
	
	public void Init()
	{
		InitCountryLanguage(mProperties);
	}

	public URL GetQueryURL1(Query query, int option, String subSEName)
															throws MalformedURLException, UnsupportedEncodingException
	{
		// A combined name is split into engine name and option; when no split is found, the name
		// is used as is with option 0.
		SENameOption se = GetSearchEngineNameAndSearchOption(subSEName);
		return GetQueryURL(query, option, se == null ? subSEName : se.mSEName,
				se == null ? 0 : se.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query query, int page, String subSEName)
															throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption se = GetSearchEngineNameAndSearchOption(subSEName);
		return GetQueryURLForPageN(query, page, se == null ? subSEName : se.mSEName,
															se == null ? 0 : se.mOption);
	}
	
	public String GetNext1(String html, String subSEName) throws Exception 
	{
		// Resolves the combined sub-engine name before delegating; the same applies to the next
		// two wrappers.
		return GetNext(html, GetSearchEngineName(subSEName));
	}
	
	public String ExtractResultsFromPage1(String html, String subSEName) throws Exception
	{
		return ExtractResultsFromPage(html, GetSearchEngineName(subSEName));
	}
	
	public void GetURLsFromPage1(String html, ArrayList list, String subSEName) throws Exception
	{
		GetURLsFromPage(html, list, GetSearchEngineName(subSEName));
	}

	public String GetDisplayName(String subSEName)
	{
		return AddLanguageCountryToDisplayName(GetDisplayName1(subSEName), subSEName, 
				GetLanguage(subSEName)[0], GetCountry(subSEName)[0]);
	}

	public String GetDisplayName1(String subSEName)
	{
		// Always the fixed engine name, for any sub-engine.
		return kSEName;
	}
	
	public String GetCategory(String subSEName)
	{
		return mProperties.get(subSEName).getCategory();
	}
	
	public String[] GetLanguage(String subSEName)
	{
		return mProperties.get(subSEName).getLanguage();
	}
	
	public String[] GetCountry(String subSEName)
	{
		return mProperties.get(subSEName).getCountry();
	}
	
	public boolean GetSearchInCountry(String subSEName)
	{
		return mProperties.get(subSEName).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String subSEName)
	{
		return mProperties.get(subSEName).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			// Filled once from the property keys and cached for later calls.
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mProperties.keys() ; e.hasMoreElements() ;) 
			{
				Object item = e.nextElement();
				
				mSubSearchEngineList.add(item);
			}
		}
		
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query query, int page, String subSEName) throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(query, page, subSEName, SearchEngine.GetSECountryLanguageOption(this, subSEName));
	}
	
	public URL GetQueryURLForPageN(Query query, int page, String subSEName, int option) throws MalformedURLException, UnsupportedEncodingException
	{
		// Option 0 makes the base URL always carry "?page=1", which the replacement below then
		// rewrites.
		URL url = GetQueryURL(query, 0, subSEName, option);
		if (url == null)
			return null;
		
		if (page <= 1)
			return url;
		// For the query "curso informatica" and page 3, "...curso+informatica?page=1" becomes
		// "...curso+informatica?page=3".
		String ss = url.toString().replaceAll("\\?page=\\d+", "?page="+page);
		
		return new URL(ss);
	}
	
	public int GetPageAproximationForPosition(int resultNumber)
	{
		return GetPageAproximationForPosition(resultNumber, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query query, int option, String subSEName) throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURL(query, option, subSEName, SearchEngine.GetSECountryLanguageOption(this, subSEName));
	}

	public URL GetQueryURL(Query query, int option, String subSEName, int COLoptions) throws MalformedURLException, UnsupportedEncodingException
	{
		String s;
		String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8");
		String page = kSEURL;
		
		// The option is a zero-based page offset: option 0 gives page=1 and option 2 gives page=3.
		// The encoded query sits directly after the base URL as a path segment.
		s = page + encodedQuery + "?page=" + (option + 1);
		
		return new URL(s);
	}

//	<h1 class="resultado">Resultado de la busqueda <span>+ 482 coincidencias para <b>curso inform&aacute;tica</b></span></h1>
	public String ExtractResultsFromPage(String html, String subSEName) throws Exception
	{
		String results = null;
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(html);
		if (matcher.find())
		{
			results = null;
			String result = matcher.group(1);
			// GetSearchResults turns the captured count text into the returned result string.
			results = GetSearchResults(result);

		} else
			/*
			 * we were unable to parse, or there are really NO results found
			 */
			results = "0";
		return results;
	}

	public boolean ExtractURLsFromPage(String html, ArrayList listURL, String subSEName) throws Exception
	{
		int sizeBefore = listURL.size();
		GetURLsFromPage(html, listURL, subSEName);
		// GetNext always returns null here, so the stored next-page URL is cleared after each
		// page.
		mNextPageURL = GetNext(html, subSEName);
		return IsLastPage(listURL.size(), mNextPageURL, subSEName, listURL.size() > sizeBefore);				
	}

///////////////////////////////////////////////////
// ISearchEngine implementation
///////////////////////////////////////////////////
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String subSEName)
	{
		if (subSEName == null)
		{
			// Both branches load the same image path; named sub-engines just get their own cache
			// entry in mImageObjects.
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon img = mImageObjects.get(subSEName);
			if (img == null)
			{
				img = GetImageIcon(kImagePath);
				mImageObjects.put(subSEName, img);
			}
			
			return img;
		}
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String subSEName)
	{
		return mProperties.get(subSEName).getImagePath();
	}

/////////////////////////////////////////////////////////
	public String GetNext(String html, String subSEName)
														throws Exception
	{

		// No next-page link is taken from the HTML; the following pages are reached through the
		// page number in the query URL.
		return null;
	}

	public void GetURLsTitleDescriptionFromPage(String html, ArrayList list, String subSEName, boolean skipDescription)
			throws Exception
	{
		// Resolves the combined name, then keeps the caller's choice about descriptions.
		GetURLsFromPage(html, list, GetSearchEngineName(subSEName), skipDescription);
	}

	public void GetURLsFromPage(String html, ArrayList list, String subSEName)
			throws Exception
	{
		// Descriptions are collected unless the caller asks otherwise.
		GetURLsFromPage(html, list, subSEName, false);
	}

	public void GetURLsFromPage(String html, ArrayList list, String subSEName, boolean skipDescription)
		throws Exception
	{
		// The skip flag goes to GetURLs together with the URL, title and description pattern.
		GetURLs(list, html, GetRegExPattern(), "UTF-8", skipDescription);
	}

/////////////////////////////////////////////////////////
// IsLastPage implementation
////////////////////////////////////////////////////////
	public boolean IsLastPage(int nrResultsOnCurentPage, String nextPageURL, String subSEName, boolean genericErrorOccured) throws Exception
	{
		// Only whether the page added new results decides; the result count and the next URL are
		// not consulted.
		return !genericErrorOccured;
	}
//////////////////////////////////////////////////////////
	
	private Pattern GetRegExPattern()
	{
		// Compiled once with DOTALL so that results spanning several lines match, and
		// case-insensitive for tag case.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
	

}
