/*
 * Adapts one search site to the shared SearchEngine framework. The constructor registers a single
 * sub-engine, the query methods build ISO-8859-1 encoded search URLs, and the extract methods
 * scrape a fetched result page with two static patterns that are compiled on first use. Paging
 * appends a result offset to the first-page URL instead of following a link, because GetNext
 * yields null. The property getters look up mProperties by sub-engine name and throw
 * NullPointerException for a name that has no entry.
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

public class Nzs extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser 
{
	/**
	 * Only feeds GetPageAproximationForPosition; the srt offsets in the URLs step by 25 instead.
	 */
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Nzs";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/nzs.gif";
	/**
	 * Group 1 is the result link of an anchor with class link inside a list item. The optional
	 * leading group skips a redirect prefix whose host contains resultspage or nzs, up to &url=.
	 * The capture ends before &uid= or before the closing quote that precedes title=.
	 */
	private static final String kRegEx = "<li>\\s+<a\\s+class=\"link\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:resultspage|nzs)[.]\\S+?(?:&url=))*(.*?)(?:&uid=\\S+\"|\")\\s+title=\"";
	private static Pattern mRegEx;
	/**
	 * Group 1 is the total in text such as 1 - 10</strong> of <strong>TOTAL</strong>; the two
	 * leading numbers are the shown range and are not kept.
	 */
	private static final String kNoResultsRegEx = "\\d+\\s+\\-\\s+\\d+</strong>\\s+of\\s+<strong>(.*?)</strong>";
	private static Pattern mNoResultsRegEx;
	private static final String kSEURL = "http://nzs.resultspage.com/";

	public Nzs()
	{
		AddSubSearchEngine("Nzs", kImagePath, "en", "nz", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		return "Nzs";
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
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
		{
			return null;
		}

		// Pages 0 and 1, and negative numbers, reuse the first-page URL unchanged.
		if (aPageNumber <= 1)
		  return url;
		String str = url.toString();
		  // The offset is the page number minus one times 25, so page 2 gives "&srt=25" and page 3
		  // gives "&srt=50".
		  str = str + "&srt=" + ((aPageNumber - 1)*25);
		
		return new URL(str);
	}
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage); 
	}

	/**
	 * The query is encoded as ISO-8859-1 to match GetEncoding. A nonzero page selects a longer
	 * form whose srt is the page number times 25, so 2 gives srt=50.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			url = url + "search?w=" + query;
		} else
		{
			url = url + "search?p=Q&srid=S3%2d1&lbc=nzs&ts=custom&w=" + query + "&uid=47474805&method=and&isort=score&srt=" + (aPageNumber*25);
		}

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
		// A page without the range line counts as zero results.
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		//get the urls
		GetURLsFromPage(aPage, aResult, aSEName);

		//get the next page link
		mNextPageURL = GetNext(aPage, aSEName);

		// mNextPageURL has just been overwritten with null from GetNext, and passing true makes
		// IsLastPage return false, so this call never reports the last page.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		String tUrl = null;
		
		return tUrl;
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Pattern pattern = GetRegExPattern();
		GetURLs(aResult, aPage, pattern, "ISO-8859-1");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return !aNewResults;
	}
	
	public String GetName()
	{
		return kName;
	}
	
	/**
	 * A null country uses the one cached mImage; other countries get their own cached icon in
	 * mImageObjects, each loaded from the same kImagePath.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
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
		return "ISO-8859-1";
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
		// Only the exact name Google yields null; every other name yields an empty string, and a
		// null argument throws NullPointerException.
		if (aSubSearchEngineName.equals("Google"))
		{
			return null;
		}
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName) 
	{
		return "nzs.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "nzs.gif";
	}

	private Pattern GetRegExPattern() 
	{
		// Compiled once into a static field shared by all instances; DOTALL lets the (.*?) capture
		// cross line breaks.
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
