/*
 * Searches six regional sub engines. The US engine ("Miva") is queried by URL parameters, parsed
 * with its own patterns and paged through a parsed "Next" link. The other engines get a fixed
 * results URL plus form parameters (Keyword, Hits, Page) that GetQueryURL stores in mParameters
 * and GetPostParameters hands out. Those parameters must therefore be read after the GetQueryURL
 * call for the same request. For the non-US engines, paging stops at the first page that adds no
 * results.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * @AddSearchEngine Engine name = "Miva Engines" Engine icon =
 *                  "com/evdevel/awebrank/searchengine/miva.gif" Subsearch
 *                  engine name = "Miva" Country = "us" Language = "en" Category =
 *                  "gen" Image name = "com/evdevel/awebrank/searchengine/miva.gif"
 *                  Subsearch engine name = "Miva.uk" Country = "uk" Language = "en"
 *                  Category = "gen" Image name =
 *                  "com/evdevel/awebrank/searchengine/uk.gif" Subsearch search
 *                  engine name = "Miva.es" Country = "es" Language = "es" Category =
 *                  "ppp" Image name =
 *                  "com/evdevel/awebrank/searchengine/es.gif" Subsearch search
 *                  engine name = "Miva.de" Country = "de" Language = "de" Category =
 *                  "gen" Image = "com/evdevel/awebrank/searchengine/de.gif" Subsearch
 *                  search engine name = "Miva.fr" Country = "fr" Language = "fr"
 *                  Category = "ppp" Image =
 *                  "com/evdevel/awebrank/searchengine/fr.gif" Subsearch search
 *                  engine name = "Miva.it" Country = "it" Language = "it" Category =
 *                  "ppp" Image = "com/evdevel/awebrank/searchengine/it.gif"
 */
public class Miva extends SearchEngine implements ISearchEngine,
													ISearchEngine2,
													ISearchEngineParser,
													ISearchEnginePost
{
	/**
	 * GetDisplayName uses the text before the first space, "Miva".
	 */
	private final static String kName = "Miva Engines";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/miva.gif";

	// first box pattern
	private final static String kRegEx = "<a\\s+class=\"resultsurl\"\\s+href=\".*?\">(.*?)</a><span\\s+class=\"resultscost\">";
	/**
	 * Captures the visible anchor text of a result link, not its href, and only when a resultscost
	 * span follows right after.
	 */
	private static Pattern mRegEx = null;

	/**
	 * A looser pattern for the Italian engine that does not need the following resultscost span.
	 */
	private final static String kRegExIt = "<a\\s+class=\"resultsurl\".*?>(.*?)</a>";
	private static Pattern mRegExIt = null;

	/**
	 * Captures the text of the result link that opens in a new window, right after a "pointer;"
	 * style.
	 */
	private final static String kRegExUS = "pointer;\"><a href=\".*?target=\"_new\">(.*?)</a>";
	private static Pattern mRegExUS = null;

	/**
	 * The greedy "<html.*" makes this match the last "Next" link on the page.
	 */
	private final static String kNextRegExUS = "<html.*a\\s+href=\"(.*?)\">Next</a>";
	private static Pattern mNextRegExUS = null;

	/**
	 * Per-instance form parameters set by GetQueryURL. They are null after a US query and before
	 * any query.
	 */
	private HashMap mParameters;

	/**
	 * "Miva" is the only name without a dot, which makes GetDisplayName return it unchanged.
	 */
	public Miva()
	{
		AddSubSearchEngine("Miva", "com/evdevel/awebrank/searchengine/miva.gif", "en", "us", false, false, "gen");

		AddSubSearchEngine("Miva.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, "gen");

		AddSubSearchEngine("Miva.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, "ppp");

		AddSubSearchEngine("Miva.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");

		AddSubSearchEngine("Miva.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, "ppp");

		AddSubSearchEngine("Miva.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", false, false, "ppp");
	}

	public String GetDisplayName(String aSearchEngine)
	{
		String displayName = null;
		if (kName.startsWith(" "))
		{
			displayName = kName.substring(1);
		} else
		{
			displayName = kName.substring(0, kName.indexOf(" "));
		}

		// Dotted names are shown as the base name combined with their first country code, for
		// example "Miva.de" with "de".
		if (aSearchEngine.indexOf(".") != -1)
			displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
		else
			displayName = aSearchEngine;

		return displayName;
	}

	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String s = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");

		String url = "http://www.miva.com/" + GetCountry(aCountry)[0];

		if (aCountry.equals("Miva"))
		{
			// A non-zero page number is appended as aff_id, for example page 2 adds "&aff_id=2".
			url += "/content/search/ussearch.asp?mt=" + s + "&affiliateId=1&bkfill=1&filter_pref=0";
			if(aPageNumber != 0)
				url += "&aff_id=" + aPageNumber;
			
			// Clearing the map stops an earlier non-US query's parameters from being returned for
			// this request.
			mParameters = null;
		} else
		{
			url += "/content/search/results.asp";
			
			mParameters = new HashMap();
			// Keyword holds the raw query text, not the ISO-8859-1-encoded form used in the US
			// URL.
			mParameters.put("Keyword", aQuery.GetName());
			mParameters.put("Hits", "10");
			// The form's Page counts from 1, so page number 0 is sent as "1".
			mParameters.put("Page", Integer.toString(aPageNumber + 1));
		}

		return new URL(url);
	}

    
    /**
     * Comparing against the size before parsing makes aNewResults true only when this page
     * appended at least one link.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        //	extract URLs from page
        int sizeBefore = aResult.size();
        GetURLsFromPage(aPage, aResult, aSEName);
        
        //	extract next page
        mNextPageURL = GetNext(aPage, aSEName);
        
        //  we have reached the last page
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, aResult.size() > sizeBefore);
     }

	/**
	 * The US engine uses the inherited test on the result count and the next link.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		if(aSEName.equals("Miva"))
		    return IsLastPage(aResultSize, aNextPageURL);
			
		// aNewResults tells whether the page added results, so non-US engines report the last
		// page at the first page that adds none.
		return !aNewResults;
	}
	
	/**
	 * Only the US engine has a parsed next link. The other engines return null and page through
	 * the Page parameter set by GetQueryURL instead.
	 */
	public String GetNext(String aPage, String aSearchEngineName)
	    throws Exception
    {
    
		if(aSearchEngineName.equals("Miva"))
    		return GetNextWithPrefix("http://www.miva.com/us/content/search/", LastPage(aPage, GetNextRegExPatternUS()));
    	else
    		return null;	
	}

	/**
	 * The Italian engine uses the looser pattern. Every branch passes ISO-8859-1, which matches
	 * GetEncoding.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception
	{
		if (aSEName.equals("Miva"))
		{
			GetURLs(aResult, aPage, GetRegExPatternUS(), "ISO-8859-1");
		} else if (aSEName.equals("Miva.it"))
		{
			GetURLs(aResult, aPage, GetRegExItPattern(), "ISO-8859-1");
		} else
		{
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		}

	}

	public String GetName()
	{
		return kName;
	}

	/**
	 * A null argument returns the main icon. Otherwise each sub engine's icon is loaded once from
	 * its registered path and cached in mImageObjects.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}

		String path = mImagePaths.get(aCountry);
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon(path);

			mImageObjects.put(aCountry, image);
		}

		return image;
	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetRegExItPattern()
	{
		if (mRegExIt == null)
		{
			mRegExIt = Pattern.compile(kRegExIt, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExIt;
	}

	private Pattern GetRegExPatternUS()
	{
		if (mRegExUS == null)
		{
			mRegExUS = Pattern.compile(kRegExUS, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExUS;
	}

	private Pattern GetNextRegExPatternUS()
	{
		if (mNextRegExUS == null)
		{
			mNextRegExUS = Pattern.compile(kNextRegExUS, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExUS;
	}

	/**
	 * Returns the map built by the most recent GetQueryURL call, which is null after a US query.
	 */
	public HashMap GetPostParameters()
	{
		return mParameters;
	}
}
