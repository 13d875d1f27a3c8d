/*
 * Builds Intute search URLs that page through the results with a limit offset, and parses result
 * pages with two regular expressions, each compiled on first use. GetQueryURL treats the page
 * number as zero-based (limit = 25 × N), while GetQueryURLForPageN treats it as one-based (limit =
 * 25 × (N−1)). No next link is ever extracted, so whether paging stops depends only on the
 * aNewResults flag given to IsLastPage. Properties and images come from maps filled by the
 * constructor's AddSubSearchEngine call.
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

public class Intute extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, 
												ISearchEngineParser
{
	/**
	 * Passed to the inherited page approximation as the number of results per page.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Intute";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/intute.gif";
	
	private static final String kRegEx = "alt=\"[^>]*?record\">\\s+<a\\s+href=\"(?:\\S*(?:redir|google)[.]\\S+?(?:[?]url=|cache[^>]+?[:]))*(.*?)(?:&handle\\S*|\")\\s+target=_blank>";
	private static Pattern mRegEx = null;

	/**
	 * Group 1 is the total after "showing: <b>a - b</b> of" and before "records".
	 */
	private static final String kNoResultsRegEx = "showing[:]\\s+<b>\\d+\\s+-\\s+\\d+</b>\\s+of\\s+(.*?)\\s+records";
	private static Pattern mNoResultsRegEx = null;
	
    private static final String kSEURL = "http://www.intute.ac.uk";

	public Intute()
	{
		super();
		// Registers one sub-engine, "Intute", with language "en", country "uk", both flags false
		// and category "gen".
		AddSubSearchEngine("Intute", kImagePath, "en", "uk", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine)
	{
        return "Intute";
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

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// The page-0 URL always contains "?limit=0&", which the replacement below relies on.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
		{
			return null;
		}
		if (aPageNumber <= 1)
		{
			return url;
		}
		String str = url.toString();
		// The base URL contains "?limit=0", which is replaced by "?limit=" holding
		// 25*(N-1). For example, page 3 gives "...?limit=50&subject=...".
		str = str.replaceFirst("\\?limit=0&", "?limit=" + (25 * (aPageNumber - 1)) + "&"); 
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Encoded as ISO-8859-1 bytes, not UTF-8.
		String 	query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;
		// The offset steps by 25 per page, so page 2 gives limit=50. "subject=%" is sent as
		// written, without encoding.
		url += "/cgi-bin/search.pl?limit=" + (aPageNumber * 25) + "&subject=%&term1=" + query + "&rank=score";
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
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

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName); 
		// Passes true, so IsLastPage returns false; mNextPageURL is always null here.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
    	// no next link is extracted; paging uses the limit parameter
    	return null;
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
	    // Returns the inverse of the flag and ignores the size and the next URL.
	    return !aNewResults;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine)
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
		{
			return null;
		}
		// Names other than "Google" get an empty string, not null.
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
	 * Compiled once, case-insensitive and with DOTALL.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
