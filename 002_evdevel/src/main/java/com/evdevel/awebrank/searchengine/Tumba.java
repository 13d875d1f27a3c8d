/*
 * Scrapes a Portuguese search site for result counts, result links and next-page links,
 * registering one sub-engine. ExtractURLsFromPage collects links and stores the raw next-page link
 * in mNextPageURL. GetQueryURL then uses that link as the complete URL for any page other than 0,
 * so pages must be parsed in order. Regex patterns are compiled lazily into static fields that all
 * instances share.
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

public class Tumba extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
		ISearchEnginePageN, ISearchEngineParser
{
	private final static int kDefaultResultsPerPage = 10;
	private final static String kName = " Tumba";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/pt.gif";
	/**
	 * The optional leading group skips any Tumba redirect prefix ending in "&amp;page=", so group
	 * 1 holds the target URL.
	 */
	private final static String kRegEx = "<span\\s+class=\"results\\-snippet\\-url\">\\s+</span>\\s+</span>\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:tumba)[.]\\S+?(?:&amp;page=))*(.*?)\">";
	static private Pattern mRegEx;
	/**
	 * Greedy ".*" makes group 1 the last href on the page directly followed by the next-page
	 * label; the "." in the label matches any single character, including an accented one.
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\">Pr.xima";
	static private Pattern mNextRegEx;
	/**
	 * Group 1 is the total in the "Documentos x a y de N" summary; pages without it report "0".
	 */
	private final static String kNoResultsRegEx = "Documentos\\s+<b>\\d+</b>\\s+a\\s+<b>\\d+</b>\\s+de\\s+<b>(.*?)</b>";
	static private Pattern mNoResultsRegEx;
	
	private final static String kSEName = "Tumba";
	private final static String kSEURL = "http://www.tumba.pt";

	public Tumba()
	{
		super();
		AddSubSearchEngine(kSEName, "com/evdevel/awebrank/searchengine/pt.gif",
			"pt", "pt", false, false, "gen");
	}
	
    /**
     * Every sub-engine name maps to the same display name.
     */
    public String GetDisplayName(final String aSearchEngine)
	{
		return kSEName;
	}
    
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	/**
	 * Built once from the mImagePaths keys and cached; names added after the first call are not
	 * picked up.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, 
		String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 forces a freshly built query instead of the stored next-page link.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
			
		if (aPageNumber <= 1)
			return url;
	
		String str = url.toString();
		// Ten results per page, e.g. page 4 appends "&start=30"; page numbers of 1 or less return
		// the base URL unchanged.
		str += "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
		
		return new URL(str); 
	}

	public int GetPageAproximationForPosition(final int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, 
		String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// UTF-8 here matches GetEncoding, which GetURLsFromPage uses when decoding scraped links.
		final String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		
		if (aPageNumber == 0)
			url +=
				"/?lang=pt&flavor=pt&collection=PT9&sessionID=1201274294658&search=true&advanced=false&terms=" +
				query +
				"&tumba.x=0&tumba.y=0&tumba=tumba";
		else
			url = mNextPageURL;
			
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
		throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		String noResults = null;
		
		if (matcher.find())
		{
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String aPage, 
		ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// Passes true for aNewResults, so only the result count and next link decide whether this
		// is the last page.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	
	public String GetNext(String aPage, String aSearchEngineName)
		throws Exception
	{
		// Returns the raw match with no prefix or whitespace handling; ExtractURLsFromPage stores
		// this value directly in mNextPageURL.
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,	
		String aSEName, boolean aNewResults) throws Exception
	{
		// A caller reporting no new results ends paging even when a next link exists.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName()
	{
		return kName;
	}

	/**
	 * A null country uses one shared lazily loaded icon. Any other country gets its own cached
	 * ImageIcon loaded from kImagePath on first request.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		
		return image;
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(final String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
		if (aSubSearchEngineName.equals("Google"))
			return null;
			
		return "";	
	}
	
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}
	
	/**
	 * Compiled once on first use with CASE_INSENSITIVE and DOTALL, so the spaces matched by "\\s+"
	 * can include line breaks between the nested spans and the anchor.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNoResultsRegEx;
	}

}
