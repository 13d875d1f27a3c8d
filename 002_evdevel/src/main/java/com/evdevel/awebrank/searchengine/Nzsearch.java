/*
 * Adapts one search site to the shared SearchEngine framework, using UTF-8 for the query, for link
 * extraction and in GetEncoding. Later pages follow a scraped link. ExtractURLsFromPage collects
 * result links and stores the next-page link in mNextPageURL, and GetQueryURL then uses that
 * stored link for any nonzero page. A page must therefore be parsed before the URL of the
 * following page is requested. Three static patterns, compiled on first use, find the result
 * links, the next link and the total count.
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

public class Nzsearch extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser 
{
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Nzsearch";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/nzsearch.gif";
	/**
	 * Group 1 is the text an anchor writes to window.status on mouseover, and it is taken as the
	 * result URL; the href value itself is skipped.
	 */
	private static final String kRegEx = "<a\\s+href=\"[^>]*\"\\s+onmouseover=\"window.status='(.*?)';\\s+return\\s+true;\">";
	private static Pattern mRegEx;
	/**
	 * With DOTALL the greedy .* backtracks from the end of the page. The match therefore lands on
	 * the last href whose closing quote is followed by >, then any one character, then >>.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\">.>>";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is the total in text such as Links 1-10</b> of <b>TOTAL</b>.
	 */
	private static final String kNoResultsRegEx = "Links\\s+\\d+-\\d+</b>\\s+of\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;
	private static final String kSEURL = "http://www.nzsearch.co.nz/";

	public Nzsearch()
	{
		AddSubSearchEngine("Nzsearch", kImagePath, "en", "nz", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		return "Nzsearch";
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

		// Pages up to 1 reuse the first-page URL; page 3 appends &page=3.
		if (aPageNumber <= 1)
		  return url;
		String str = url.toString();
		  str = str + "&page=" + aPageNumber;
		
		return new URL(str);
	}
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage); 
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 builds the first search URL from the UTF-8 encoded query, with the searchbutton
		// parameters sent as fixed values.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			url = url + "search.aspx?id=623&q=" + query + "&engine=NZS&searchbutton.x=6&searchbutton.y=12&searchbutton=go";
		} 
		else
		{
			// later pages use the next link found on the previous page
			url = mNextPageURL;
		}

		// For nonzero pages this depends on ExtractURLsFromPage having already set mNextPageURL;
		// aQuery is then not used.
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

		// Passing true leaves the decision to the two-argument IsLastPage, which sees the result
		// count and the freshly stored next link.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// LastPage applies the next-link pattern to the page, and its value is passed with the
		// site root kSEURL to GetNextWithPrefix; ExtractURLsFromPage stores the outcome in
		// mNextPageURL.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Pattern pattern = GetRegExPattern();
		// UTF-8 here matches the query encoding and GetEncoding.
		GetURLs(aResult, aPage, pattern, "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// True when the inherited check says so, or when no new results were reported.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses the one cached mImage; other countries get their own cached icon in
		// mImageObjects, all loaded from kImagePath.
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
		// Only the exact name Google yields null; a null argument throws NullPointerException.
		if (aSubSearchEngineName.equals("Google"))
		{
			return null;
		}
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName) 
	{
		return "nzsearch.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "nzsearch.gif";
	}

	private Pattern GetRegExPattern() 
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() 
	{
		// Compiled once into a static field shared by all instances; the same lazy pattern holds
		// for the other two patterns.
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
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
