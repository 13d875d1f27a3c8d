/*
 * Adapts the ok.hu catalogue search to the shared search-engine interfaces: it builds query URLs,
 * reads the hit count, extracts result links and finds the next-page link in returned HTML. The
 * first page's URL is built from the encoded query. ExtractURLsFromPage stores the next-page link
 * in mNextPageURL, and GetQueryURL with a non-zero position then appends that stored link, so
 * later pages need a parse of the previous page first. Regex patterns are compiled lazily into
 * static fields shared by all instances.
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

public class Ok extends SearchEngine implements ISearchEngine, ISearchEngine2,
ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{	
	private final static int kDefaultResultsPerPage = 10;
	private final static String kName = "Ok.hu Engines";
	private final static String kSEURL = "http://ok.hu";
	
	/**
	 * Matches numbered list items and captures whatever follows "url=" in the link's href up to
	 * the closing quote; DOTALL lets the whitespace and lazy parts span lines.
	 */
	private final static String kRegEx = "<li\\s+value=\"\\d+\">\\s+<a\\s+href=\"(?:.*?)url=(.*?)\">";
	private final static String kOk = "Ok.hu";
	private static Pattern mRegExPattern;
	
	/**
	 * The greedy "html.*" makes the match backtrack to the last anchor with class "kovetkezo" on
	 * the page, capturing its href.
	 */
	private final static String kNextRegEx = "html.*<a\\s+href=\"(.*?)\"\\s+class=\"kovetkezo\"";
	private static Pattern mNextRegExPattern;
	
	/**
	 * Captures the bold text after the "Az ... weben" phrase inside the talalat-szam block, which
	 * ExtractResultsFromPage turns into the result count.
	 */
	private final static String kNoResultsRegEx = "id=\"talalat-szam\">\\s+<p>\\s+Az.*?weben\\s+<b>(.*?)</b>";
	private static Pattern kNoResultsRegExPattern;	

	public Ok()
	{	
		// Registers the single sub-engine under the key "Ok.hu", so mImagePaths, and hence
		// GetSubSearchEngineList, hold just this entry.
		super.AddSubSearchEngine(kOk, "com/evdevel/awebrank/searchengine/hu.gif", "hu", "hu", true, false, kGen);
	}	

	public String GetDisplayName(String name)
	{
		return AddLanguageCountryToDisplayName(GetDisplayName("Ok", GetCountry(name)[0]), name, GetLanguage(name)[0], GetCountry(name)[0]);
	}
	
	public String GetCategory(String name)
	{
		return mProperties.get(name).getCategory();
	}
	
	public String[] GetLanguage(String name)
	{
		return mProperties.get(name).getLanguage();
	}
	
	public String[] GetCountry(String name)
	{
		return mProperties.get(name).getCountry();
	}
	
	public boolean GetSearchInCountry(String name)
	{
		return mProperties.get(name).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String name)
	{
		return mProperties.get(name).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and cached; entries registered after the first
		// call are not picked up.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for ( Enumeration e = mImagePaths.keys(); e.hasMoreElements(); )
				mSubSearchEngineList.add( e.nextElement() );
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int startPosition, String searchEngineName)
			throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(query, startPosition, searchEngineName, GetSECountryLanguageOption(this, searchEngineName));
	}
	
	public URL GetQueryURLForPageN(Query query, int startPosition, String searchEngineName, int option)
	throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(query, 0, searchEngineName);
		
		if (url == null)
			return null;
		
		// Positions 0 and 1 both mean the first page and get the unmodified query URL.
		if (startPosition <= 1)
			return url;
			
		String tmp = url.toString();
		// Offset is zero-based in steps of ten results, e.g. startPosition 3 gives (3 - 1) * 10 =
		// offset=20.
		String url0 = tmp + "&offset=" + ((startPosition - 1) * kDefaultResultsPerPage);
		return new URL(url0);
	}
	
	public URL GetQueryURLForPageN1(Query query, int startPosition, String country)
	throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption option = GetSearchEngineNameAndSearchOption(country);
		// When no name/option pair is found for the country, the country string itself is used as
		// the engine name with option 0.
		return GetQueryURLForPageN(query, startPosition, (option == null? country: option.mSEName), (option == null? 0: option.mOption));
	}

	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int position, String subSearchEngine) 
	throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURL(query, position, subSearchEngine, GetSECountryLanguageOption(this, subSearchEngine));
	}
	
	public URL GetQueryURL(Query query, int position, String subSearchEngine, int option) 
	throws MalformedURLException, UnsupportedEncodingException
	{
		// The query is encoded in ISO-8859-1 to match the encoding GetEncoding reports for this
		// engine.
		String queryEncoding = URLEncoder.encode(query.GetName(), "ISO-8859-1");
		String url = kSEURL;		
		if (position == 0)
		{
			// Option 0 adds hol=2, while any other option sends x=0&y=0 instead.
			if (option == 0)
				url += "/katalogus?q=" + queryEncoding + "&mode=1&hol=2";
			else
				url += "/katalogus?q=" + queryEncoding + "&mode=1&x=0&y=0";
		}
		else
			url += mNextPageURL;
			
		return new URL(url);
	}

	public String ExtractResultsFromPage(String page, String subSearchEngine) throws Exception
	{
		Matcher noresults = GetNoResultsRegExPattern().matcher(page);
		String searchResults = null;
		boolean found = false;		
		if (noresults.find())
		{
			found = true;			
			searchResults = GetSearchResults(noresults.group(1));
		}

		// A page without the count block is reported as "0" results rather than null.
		if (!found)
			searchResults = "0";
		
		return searchResults;
	}

	public boolean ExtractURLsFromPage(String page, ArrayList list, String subSearchEngine)
			throws Exception
	{
		GetURLs(list, page, GetRegExPattern(), "ISO-8859-1");
		// Stores the next-page link for the following GetQueryURL call with a non-zero position;
		// an empty string marks the last page.
		mNextPageURL = LastPage(page, GetNextRegExPattern());	
		
		boolean lastPage = mNextPageURL.length() == 0;
		// A page that still offers a next link but yielded no URLs in the list is treated as a
		// parse failure.
		if (!lastPage && (list.size() == 0))
			throw new Exception("Empty result array.");		
		return lastPage;
	}

	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String requester)
	{
		// Without a requester one shared icon is cached in mImage; otherwise each requester gets
		// its own cached icon in mImageObjects.
		if (requester == null)
		{
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/hu.gif");
			
			return mImage;
		}
		else
		{
			ImageIcon img = mImageObjects.get(requester);
			if (img == null)
			{
				img = GetImageIcon("com/evdevel/awebrank/searchengine/hu.gif");
				mImageObjects.put(requester, img);
			}
			
			return img;
		}
	}
	
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}
	
	public String GetImageName(String searchEngine)
	{
		return mImagePaths.get(searchEngine);
	}
	
	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	public String GetNext1(String page, String country) throws Exception
	{
		return GetNext(page, GetSearchEngineName(country));
	}

	public String GetNext(String page, String subSearchEngine) throws Exception
	{
		// The relative next link is prefixed with the site root and any whitespace inside it is
		// removed; no link yields "".
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
		if (nextUrl == null || nextUrl.length() == 0)
			return "";		
		return nextUrl.replaceAll("\\s+", "");		
	}
	
	public URL GetQueryURL1(Query query, int position, String subSearchEngine) 
	throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption option = GetSearchEngineNameAndSearchOption(subSearchEngine);
		return GetQueryURL(query, position, (option == null? subSearchEngine: option.mSEName), (option == null? 0: option.mOption));
	}
	
	public String ExtractResultsFromPage1(String page, String country) throws Exception
	{
		return ExtractResultsFromPage(page, GetSearchEngineName(country));
	}
	
	public void GetURLsFromPage1(String page, ArrayList urls, String country) throws Exception
	{
		GetURLsFromPage(page, urls, GetSearchEngineName(country));
	}
	
	public void GetURLsFromPage(String page, ArrayList urls, String subSearchEngine) throws Exception
	{
		// Unlike ExtractURLsFromPage, this only collects links and leaves mNextPageURL untouched.
		GetURLs(urls, page, GetRegExPattern(), "ISO-8859-1");
	}

	public boolean IsLastPage(int nrOfURLsFetched, String nextPageURL, String subSearchEngine, boolean executeRecusiveQuery)
			throws Exception
	{
		return IsLastPage(nrOfURLsFetched, nextPageURL);
	}
	
	private Pattern GetRegExPattern()
	{
		if (mRegExPattern == null)
			mRegExPattern = Pattern.compile( kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
		return mRegExPattern;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegExPattern == null)
			mNextRegExPattern = Pattern.compile( kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
		return mNextRegExPattern;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (kNoResultsRegExPattern == null)
			kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
		return kNoResultsRegExPattern;
	}
}
