/*
 * Builds search URLs for one web search engine, pulls result links out of its HTML pages with a
 * regular expression, and reports paging state. The constructor registers a single sub-engine, and
 * the per-engine getters read its properties back from the inherited mProperties map.
 * GetQueryURLForPageN builds on GetQueryURL. ExtractURLsFromPage runs GetURLsFromPage, GetNext and
 * IsLastPage in that order and keeps the next-page link in mNextPageURL. The compiled pattern and
 * the icons are created lazily and cached.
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

public class Aesop extends SearchEngine implements ISearchEngine, ISearchEngine2, 
					ISearchEnginePageN, ISearchEngineParser
{
	private static final String kName			= " Aesop";
	private static final String kImagePath		= "com/evdevel/awebrank/searchengine/aesop.gif";
	
	/**
	 * Group 1 captures the href of the first link in a table cell that follows an empty
	 * fixed-width cell.
	 */
	private static final String kRegEx	= "<td\\s+width=\"\\d+\"></td>\\s*<td>\\s+<p><a\\s+href=\"(.*?)\"";
	/**
	 * Static, so it is compiled once and shared by all instances.
	 */
	private static Pattern		mRegEx;
	
	private static final int	kDefaultResultsPerPage	= 20;
	
	private static final String kSEName				= "Aesop"; 
	private static final String kSEURL				= "http://search.aesop.com";
	
	public Aesop()
	{
		AddSubSearchEngine(kSEName,		kImagePath,		"en",		"us",		false, 		false, 		"gen");
	}
	
	public String	GetDisplayName(String se)
	{
		return kSEName;
	}
	
	public String	GetCategory(String se)
	{
		// se must be a registered key, otherwise sep is null and the call throws
		// NullPointerException.
		SearchEngineProperties sep = mProperties.get(se);
		return sep.getCategory();
	}
	
	public String[]	GetLanguage(String se)
	{
		SearchEngineProperties sep = mProperties.get(se);
		return sep.getLanguage();
	}
	
	public String[]	GetCountry(String se)
	{
		SearchEngineProperties sep = mProperties.get(se);
		return sep.getCountry();
	}
	
	public boolean	GetSearchInCountry(String se)
	{
		SearchEngineProperties sep = mProperties.get(se);
		return sep.isSearchInCountry();
	}
	
	public boolean	GetSearchInLanguage(String se)
	{
		SearchEngineProperties sep = mProperties.get(se);
		return sep.isSearchInLanguage();
	}
	
	public ArrayList	GetSubSearchEngineList()
	{
		// Built from the keys only on the first call, so sub-engines added later are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mProperties.keys();
			while (keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	public URL	GetQueryURLForPageN(Query query, int pageNumber, String se) throws MalformedURLException, UnsupportedEncodingException
	{
		// The base URL already carries start=1&offset=0, and later pages append their own values
		// after it, so page 3 adds &start=3&offset=40.
		URL url = GetQueryURL(query, 0, se);
		if (url == null)
		{
			return null;
		}

		// Pages 0 and 1, and negative numbers, all map to the first result page.
		if (pageNumber <= 1)
		{
			return url;
		}

		String urlStr					= url.toString();
		StringBuffer nextPageBuffer		= new StringBuffer(urlStr);
		nextPageBuffer.append("&start=");
		nextPageBuffer.append(pageNumber);
		nextPageBuffer.append("&offset=");
		nextPageBuffer.append((pageNumber-1)*kDefaultResultsPerPage);

		return new URL(nextPageBuffer.toString());
	}
	
	public int	GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);		
	}
	
	public URL	GetQueryURL(Query query, int pageNumber, String se) throws MalformedURLException, UnsupportedEncodingException
	{
		String queryStr		= URLEncoder.encode(query.GetName(), "UTF-8");
		String urlStartStr	= kSEURL;

		// Here pageNumber is zero-based: 2 gives start=3 and offset=2*20=40.
		String urlStr =  urlStartStr + "/webclient/?query=" + queryStr + "&start=" + (pageNumber+1) + "&offset=" + (pageNumber*kDefaultResultsPerPage) +"&lang=ENG";
		
		return new URL(urlStr);
	}
	
	public boolean	ExtractURLsFromPage(String page, ArrayList results, String se) throws Exception
	{
		GetURLsFromPage(page, results, se);
		// GetNext returns null, so the stored next-page link is cleared on every call.
		mNextPageURL = GetNext(page, se);
		return IsLastPage(results.size(), mNextPageURL, se, true);
	}
	
	public String	GetNext(String html, String se) throws Exception
	{
		return null;
	}
	
	public void		GetURLsFromPage(String page, ArrayList results, String se) throws Exception
	{
		GetURLs(results, page, GetRegExPattern(), "UTF-8");	
	}
	
	public boolean	IsLastPage(int noResults, String nextPage, String se, boolean globalSubmit) throws Exception
	{
		// The counts and the next-page link are ignored, so ExtractURLsFromPage, which passes
		// true, always gets false.
		return !globalSubmit;
	}

	public String	GetName()
	{
		return kName;
	}

	public ImageIcon	GetImage(String se)
	{
		// A null se shares one cached icon, while each named sub-engine gets its own cache entry
		// loaded from the same path.
		if (se == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}

		ImageIcon image = mImageObjects.get(se);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(se, image);
		}
		return image;
	}

	public String	GetEncoding()
	{
		return "UTF-8";
	}
	
	public String	GetImageName(String se)
	{
		SearchEngineProperties sep = mProperties.get(se);
		return sep.getImagePath();
	}

	private Pattern	GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// DOTALL lets the lazy group and whitespace span line breaks, and CASE_INSENSITIVE
			// also matches upper-case tags.
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
}
