/*
 * Builds query URLs for one search site and pulls result URLs, titles and descriptions out of the
 * returned HTML with regular expressions. A first query is built from the query name.
 * ExtractURLsFromPage then parses the page and stores its "Next" link in mNextPageURL. A later
 * GetQueryURL call with a nonzero page returns that stored link, so pages must be fetched and
 * extracted in order. The compiled patterns are static, built on first use and shared by all
 * instances.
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

public class Netsearch extends SearchEngine
		implements
			ISearchEngine,
			ISearchEngine2,
			ISearchEnginePageN,
			ISearchEngineParser,
			ISearchEngineTitleDescription
{
	/**
	 * Default results per page
	 */
	private static final int kDefaultResultsPerPage = 10;
	
	/**
	 * Default search engine instance name
	 */
	private static final String kName = " Netsearch";
	
	/**
	 * Path to the loaded image
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/netsearch.gif";
	
	/**
	 * regular expression used to find URL : description and URLs
	 */
	private static final String kRegExUrlTitleDescription = "<li\\s+value=\"\\d+\">\\s*<a\\s+href=\"([^\"]*?)\">(.*?)</a>(?:(?:(?!<li\\s+value=).)*?<br>\\s*(.*?)\\s*<br>)?";

	/**
	 * Compiled regular expression used to find URL : description and URLs
	 */
	private static Pattern mRegEx;
	
	/**
	 * Regular expression used to find "next" page reference
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><font[^>]*?>Next";
	
	/**
	 * Compiled regular expression to find "next" page reference
	 */
	private static Pattern mNextRegEx;
	
	/**
	 * Default search engine name 
	 */
	private static final String kSEName = "Netsearch";
	
	/**
	 * Default search engine URL for simple search
	 */
	private static final String kSEURL = "http://www.netsearch.org/w/";


	/**
	 * Constructor
	 */
	public Netsearch()
	{
		super();
		
		// Registers a single sub-engine keyed by kSEName, which is the entry the mProperties-based
		// getters below look up.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false,
				"gen");
	}
	
	
	/**
	 * Gets the descriptive name of this search engine.
	 * 
	 * @param inSearchEngineName name of the search engine
	 * @return <b>non-null</b> a value containing the engine display name
	 */
	public String GetDisplayName(String inSearchEngineName)
	{
		return kSEName;
	}

	public String GetCategory(String inName)
	{
		// A name that was never registered makes get return null, so this and the similar getters
		// throw NullPointerException.
		return mProperties.get(inName).getCategory();
	}

	public String[] GetLanguage(String inName)
	{
		return mProperties.get(inName).getLanguage();
	}

	public String[] GetCountry(String inName)
	{
		return mProperties.get(inName).getCountry();
	}

	public boolean GetSearchInCountry(String inName)
	{
		return mProperties.get(inName).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String inName)
	{
		return mProperties.get(inName).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the keys present at that time, and later calls return the
		// same cached list.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			
			Enumeration keyEnum = mProperties.keys();
			while (keyEnum.hasMoreElements())
				mSubSearchEngineList.add(keyEnum.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query inQuery, int page, String inSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		String urlString;
		
		// The base URL always comes from page 0 and never from the stored next link, so this
		// method does not depend on extraction state.
		url = GetQueryURL(inQuery, 0, inSearchEngineName);
		if (url == null)
			return null;
		if (page <= 1)
			return url;
		urlString = url.toString();
		// The offset is the number of results skipped, so page 3 gives (3 - 1) * 10 = 20, appended
		// as "&s=20".
		urlString = urlString + "&s=" + (page - 1) * kDefaultResultsPerPage;
		
		return new URL(urlString);
	}

	public int GetPageAproximationForPosition(int inPosition)
	{
		return GetPageAproximationForPosition(inPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query inQuery, int page, String inSearchEngineName)
	throws MalformedURLException, UnsupportedEncodingException
	{
		String qs = URLEncoder.encode(inQuery.GetName(), "UTF-8");
		String url = null, finalURL, SEURL;
		
		SEURL = kSEURL;
		
		if (page == 0)
		{
			url = SEURL + "search.cgi?username=&keywords=" + qs;
		}
		else
		{	
			// Holds the link saved by the last ExtractURLsFromPage call, so it stays null until a
			// page has been extracted.
			url = mNextPageURL;
		}
		
		finalURL = url;

		return new URL(finalURL);
	}

	public boolean ExtractURLsFromPage(String inBuffer, ArrayList outList, String inSearchEngineName)
	throws Exception
	{
		GetURLsFromPage(inBuffer, outList, inSearchEngineName);
		// Overwrites the stored next link on every extraction, which is what makes the next
		// nonzero-page GetQueryURL follow on from this page.
		mNextPageURL = GetNext(inBuffer, inSearchEngineName);
		
		return IsLastPage(outList.size(), mNextPageURL, inSearchEngineName, true);
	}

	public String GetNext(String inBuffer, String inSearchEngineName)
	throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(inBuffer, GetNextRegExPattern()));
	}

	public void GetURLsTitleDescriptionFromPage(String inBuffer,
			ArrayList outList, String inSearchEngineName, boolean gatherTitle)
	throws Exception
	{
		// Unlike the other parse paths, the name is first resolved through GetSearchEngineName.
		GetURLsFromPage(inBuffer, outList, GetSearchEngineName(inSearchEngineName), gatherTitle);
	}

	public void GetURLsFromPage(String inBuffer, ArrayList outList, String inSearchEngineName)
	throws Exception
	{
		GetURLsFromPage(inBuffer, outList, inSearchEngineName, false);
	}

	public void GetURLsFromPage(String inBuffer, ArrayList outList, String inSearchEngineName, boolean gatherTitle)
	throws Exception
	{
		GetURLs(outList, inBuffer, GetRegExPattern(), "UTF-8", gatherTitle);
	}

	public boolean IsLastPage(int inUrlCount, String nextPage, String inSearchEngineName, boolean gatherTitle)
	throws Exception
	{
		// Whenever gatherTitle is false the result is true, whatever the count or next link.
		return IsLastPage(inUrlCount, nextPage) || !gatherTitle;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String inName)
	{
		ImageIcon lImageObject;

		if (inName == null)
		{
			// A null name shares one icon, while each non-null name gets its own cached icon
			// loaded from the same image path.
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}
		else
		{
			lImageObject = mImageObjects.get(inName);

			if (lImageObject == null)
			{
				lImageObject = GetImageIcon(kImagePath);
				mImageObjects.put(inName, lImageObject);
			}

			return lImageObject;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String inSEName)
	{
		SearchEngineProperties lProperties = mProperties.get(inSEName);
		return lProperties.getImagePath();
	}

	/**
	 * Gets the pattern for normal search.
	 * @return returns the pattern
	 */	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// DOTALL lets ".*?" cross line breaks inside a result entry, and CASE_INSENSITIVE
			// matches tags in any letter case.
			mRegEx = Pattern.compile(kRegExUrlTitleDescription, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		}
		
		return mRegEx;
	}

	/**
	 * Gets the pattern for next page of a normal search.
	 * 
	 * @return returns the pattern
	 */	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		}
		
		return mNextRegEx;
	}
}
