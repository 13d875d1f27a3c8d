/*
 * Adapts a site-restricted custom search on a fixed host to the engine framework, covering query
 * URLs, result counts and result-link scraping for a single South African sub-engine. GetQueryURL
 * builds the first page from the encoded query. ExtractURLsFromPage then scrapes result links and
 * saves the next-page link in mNextPageURL, which GetQueryURL appends to kSEURL for any later
 * page, so a page must be parsed before the following one can be requested. The three regex
 * patterns are compiled lazily into static fields that all instances share.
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

public class Tradepage extends SearchEngine 
	implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISearchEngine4
{
	private final static int kDefaultResultsPerPage = 10;
	private final static String kName = "Tradepage.co.za Engines";
	private final static String kSEURL = "http://www.google.co.za";
	/**
	 * Group 1 captures each result's href; DOTALL lets whitespace and attributes run across line
	 * breaks, and CASE_INSENSITIVE tolerates tag-case changes.
	 */
	private final static String kRegEx= 
		"<h2\\s+class=r><a\\s+href=\"(.*?)\"\\s+class=l\\s+onmousedown=\"return\\s+clk";
	private final static String kTradepage = "Tradepage.co.za";
	static private Pattern mRegExPattern;

	/**
	 * The greedy leading ".*" makes group 1 the last href on the page that is followed, apart from
	 * optional empty "nn" divs, by the "<span>Next" label.
	 */
	private final static String kNextRegEx = 
		"<html.*href=\"(.*?)\">(?:<div\\s+id=nn></div>)*<span>Next";
	static private Pattern mNextRegExPattern;
	
	/**
	 * Group 1 is the total shown after "of about", e.g. "1,230" in "Results <b>1</b> - <b>10</b>
	 * of <b>about</b>..." style markup; it is passed to GetSearchResults before being returned.
	 */
	private final static String kNoResultsRegEx =
		"Results\\s*<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
	static private Pattern kNoResultsRegExPattern;	
	
	public Tradepage()
	{
		super();
		AddSubSearchEngine(kTradepage, "com/evdevel/awebrank/searchengine/za.gif",
			"en", "za", true, false, "gen");
	}
	
    /**
     * Builds the base name from the first country of the sub-engine, then lets
     * AddLanguageCountryToDisplayName decorate it with that sub-engine's first language and
     * country.
     */
    public String GetDisplayName(final String aSearchEngine)
	{
		final String name = GetDisplayName("Tradepage", GetCountry(aSearchEngine)[0]);
		return AddLanguageCountryToDisplayName(name, aSearchEngine,	
			GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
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
	 * Builds the list once from the keys of mImagePaths and caches it, so names registered after
	 * the first call are not included; order follows the key enumeration.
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

	/**
	 * Looks up the country/language option for aCountry and delegates to the four-argument
	 * overload.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, 
		String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		final int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, 
		String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 is passed so the base query URL is always rebuilt from scratch rather than taken
		// from mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null)
			return null;
			
		if (aPageNumber <= 1)
			return url;
	
		String str = url.toString();
		// Offsets are page-based with 10 results per page, e.g. page 3 gives "&start=20"; pages 1
		// and below return the unmodified first-page URL.
		str += "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
		
		return new URL(str);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, 
		String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// When the name cannot be resolved, aCountry is used as is, with option 0, which selects
		// the first query form.
		SearchEngine.SENameOption SENameOption
			= GetSearchEngineNameAndSearchOption(aCountry);
		
		return GetQueryURLForPageN(aQuery, aPageNumber, 
			SENameOption == null ? aCountry : SENameOption.mSEName,
			SENameOption == null ? 0 : SENameOption.mOption);
	}

	public int GetPageAproximationForPosition(final int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, 
		String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		final int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, 
		String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Encoded as ISO-8859-1 to match GetEncoding and the ie/oe parameters in the query strings
		// below.
		final String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;
		
		// Option 0 and every other option value produce two different parameter sets for the same
		// domain-restricted search; only page 0 builds a fresh query.
		if (aPageNumber == 0)
			if (aOption == 0)
				url +=
					"/custom?domains=www.tradepage.co.za&q=" +
					query +
					"&sa=Search&sitesearch=&client=pub-0000000000000000&forid=1&channel=0000000000&ie=ISO-8859-1&oe=ISO-8859-1&cof=GALT%3A%23008000%3BGL%3A1%3BDIV%3A%23336699%3BVLC%3A663399%3BAH%3Acenter%3BBGC%3AFFFFFF%3BLBGC%3AFFFFFF%3BALC%3A0000FF%3BLC%3A0000FF%3BT%3A000000%3BGFNT%3A0000FF%3BGIMP%3A0000FF%3BLH%3A50%3BLW%3A161%3BL%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2Ftplogo.gif%3BS%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2F%3BFORID%3A1%3B&hl=en";
			else
				url +=
					"/custom?hl=en&ie=ISO-8859-1&oe=ISO-8859-1&client=pub-0000000000000000&channel=0000000000&cof=FORID%3A1%3BGL%3A1%3BS%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2F%3BL%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2Ftplogo.gif%3BLH%3A50%3BLW%3A161%3BLBGC%3AFFFFFF%3BLC%3A%230000ff%3BVLC%3A%23663399%3BGFNT%3A%230000ff%3BGIMP%3A%230000ff%3BDIV%3A%23336699%3B&domains=www.tradepage.co.za&q="
					+ query +
					"&btnG=Search&sitesearch=&meta=cr%3DcountryZA";
		else
			url += mNextPageURL;

		return new URL(url);
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName)
		throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		String noResults = null;
		boolean found = false;
		
		// Only the first match is used; a page without the count text yields "0".
		if (matcher.find())
		{
			noResults = matcher.group(1);
			found = true;
			noResults = GetSearchResults(noResults);
		}
		
		if (found)
			return noResults;
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String aPage, 
		ArrayList aResult, String aSEName) throws Exception
	{
		// Collects result URLs into aResult, then records the next-page link for the next
		// GetQueryURL call.
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());

		// An empty next link means this is the last page. A page that offers a next link but
		// yields no result URLs is treated as a parsing failure and throws, rather than being
		// reported as a normal result.
		final boolean lastPage = mNextPageURL.length() == 0;
		if (!lastPage && aResult.size() == 0)
			throw new Exception("Empty result array.");
			
		return lastPage;
	}
	
	public String GetName()
	{
		return kName;
	}

	/**
	 * A null country shares one lazily loaded icon. Each named country gets its own cached
	 * ImageIcon, loaded from the same resource path on first request.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");
			return mImage;
		}

		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");
			mImageObjects.put(aCountry, image);
		}
		
		return image;
	}
	
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public String GetImageName(final String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetNext(String aPage, String aSearchEngineName)
		throws Exception
	{
		// Unlike ExtractURLsFromPage, this returns the link with the kSEURL prefix applied, and
		// any whitespace inside the link is removed; a missing link yields "".
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		
		if (nextUrl == null || nextUrl.length() == 0)
			nextUrl = "";
		else
			nextUrl = nextUrl.replaceAll("\\s+","");
			
		return nextUrl;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,	
		String aSEName, boolean aNewResults) throws Exception
	{
		// aSEName and aNewResults are ignored; the decision rests only on the result count and
		// next URL.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	private Pattern GetRegExPattern()
	{
		if (mRegExPattern == null)
			mRegExPattern = Pattern.compile(kRegEx, 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mRegExPattern;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegExPattern == null)
			mNextRegExPattern = Pattern.compile(kNextRegEx, 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNextRegExPattern;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (kNoResultsRegExPattern == null)
			kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return kNoResultsRegExPattern;
	}

	/**
	 * Same name/option resolution as GetQueryURLForPageN1, but for the plain query URL of the
	 * given page.
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, 
		String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		SearchEngine.SENameOption SENameOption
			= GetSearchEngineNameAndSearchOption(aCountry);
		
		return GetQueryURL(aQuery, aPageNumber, 
			SENameOption == null ? aCountry : SENameOption.mSEName,
			SENameOption == null ? 0 : SENameOption.mOption);
	}
	
	/**
	 * The *1 variants resolve the caller's name through GetSearchEngineName first, then delegate
	 * to the matching plain method.
	 */
	public String GetNext1(String aPage, String aSearchEngineName)
		throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aSearchEngineName));	
	}
	
	public String ExtractResultsFromPage1(String aPage, String aSEName)
		throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));		
	}
	
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));	
	}
	
	/**
	 * Fills country and language data from the registered image paths and properties; the property
	 * getters above read mProperties afterwards.
	 */
	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
}
