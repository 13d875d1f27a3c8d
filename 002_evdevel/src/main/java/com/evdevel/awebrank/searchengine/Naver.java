/*
 * Adapter for the Naver search site. It builds the first query URL and page URLs with a start=
 * offset, and reads result links, the next-page link and the result count out of returned HTML
 * through lazily compiled static patterns. ExtractURLsFromPage stores the next-page link in
 * mNextPageURL, and GetQueryURL then uses that link for any nonzero page number, so a page must be
 * parsed before it is requested. It also registers its one sub-engine and returns fixed strings
 * for submission, description and image URLs.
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

public class Naver extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Page size used both in the start= arithmetic and in the position-to-page estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Naver";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/kr.gif";

	private static final String kRegEx = "<li\\s+id=\"site\\_preview\\_layerlist\\_\\d+\">\\s+" +
									"<dl>\\s+" +
									"<dt><a\\s+href=\"(.*?)\"\\s+target=_blank\\s+onClick=";

	/**
	 * DOTALL and case-insensitive. Group 1 is the href of the first link in each numbered preview
	 * list item.
	 */
	private static Pattern mRegEx = null;

	private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s+onClick=[^>]*?" +
									"class=\"next\">";

	/**
	 * The leading greedy "<html.*" makes the match pick the last anchor whose tag carries
	 * class="next".
	 */
	private static Pattern mNextRegEx = null;
	//group #1 - next page URL
	
	private static final String kNoResultsRegEx = "of\\s+about&nbsp;<b>(.*?)</b>";
	/**
	 * Group 1 is the bold text after "of about&nbsp;", taken as the raw total count.
	 */
	private static Pattern mNoResultsRegEx = null;
	
	private static final String kSEName = "Naver";
	private static final String kSEURL = "http://web.search.naver.com";

	public Naver ()
	{
		AddSubSearchEngine (kSEName, kImagePath, "ko", "kr", false, false, "gen");
	}
	
	public String GetDisplayName (String aSearchEngine)
	{
		return kSEName;
	}
	
	public String GetCategory (String aSearchEngine)
	{
		// A sub-engine name that was never registered leaves prop null, and the next call then
		// throws NullPointerException.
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
	
	public URL GetQueryURLForPageN (Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL (aQuery, 0, aCountry);
		if (url == null)
			return null;
		
		// Page 1 or lower returns the first-page URL unchanged.
		if (aPageNumber <= 1)
			return url;
		
		String str = url.toString();
		// Traced: page 2 gives start=2*10+1 = 21 and page 3 gives start=31.
		str += "&start=" + (aPageNumber * kDefaultResultsPerPage + 1);

		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL (Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = aQuery.GetName();
		query = URLEncoder.encode(query, "UTF-8");

		String url = kSEURL;
		if (aPageNumber == 0)
		{
			url += "/search.naver?sm=tab_hty&where=site&query="+ query + "&x=0&y=0";
		}
		else
		{
			// The stored link already starts with kSEURL, because GetNext adds that prefix. It is
			// null until ExtractURLsFromPage has run.
			url = mNextPageURL;
		}
		return new URL (url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String result = null;
		// When the count pattern does not match, the method returns "0" instead of null.
		if (matcher.find())
		{
			result = matcher.group(1);
			result = GetSearchResults(result);
		}
		else
			return "0";

		return result;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// Must follow link extraction on the same page so the next GetQueryURL call for a nonzero
		// page reads this page's link.
		mNextPageURL = GetNext(aPage, aSEName);

		// Passing true leaves the decision to the base check alone.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Reports the last page when the base check says so or when the caller indicates that no
		// new results arrived.
		return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
		// Returns null only for the exact name "Google" and the empty string for every other name.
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

	public String GetName ()
	{
		return kName;
	}

	/**
	 * A null country shares the icon cached in mImage. Each named country gets its own cached copy
	 * in mImageObjects, loaded from the same path.
	 */
	public ImageIcon GetImage (String aCountry)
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
	
	public String GetEncoding ()
	{
		return "UTF-8";
	}

	public String GetImageName (String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern ()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern ()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile (kNextRegEx,
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile (kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
}
