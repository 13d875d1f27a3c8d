/*
 * Queries an English-language search service, pulls result links from its UTF-8 pages, reads the
 * reported result total and locates the next-page link. GetResultsURL assembles both first-page
 * and numbered-page URLs from fixed positional path segments. Sequential paging goes through
 * ExtractURLsFromPage instead, which stores the next link in mNextPageURL for GetQueryURL to
 * return when its page number is not 0. Patterns are compiled lazily into static fields shared by
 * all instances.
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

public class Infospace extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	private final static int kDefaultResultsPerPage = 10;
	/**
	 * The leading space is part of the value GetName returns, while GetDisplayName returns fixed
	 * text without it.
	 */
	private final static String  kName = " Infospace";
	/**
	 * The repeated non-capturing prefix strips redirect wrappers from these hosts, so group 1
	 * holds the target link up to the first quote, "&amp;" or "&usg".
	 */
	private final static String kRegEx = "class=\"listingmain\"\\s+style=\"\"><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:google|yahoo|ask|overture|infospace|about|looksmart)[.]\\S+?(?:q=|adurl=|yargs=|rawto=|u=|ts=\\|))*(.*?)(?:\"|&amp;|&usg)";
	private static Pattern mRegEx;
	
	/**
	 * The greedy ".*" after "<html" backtracks, so group 1 is the href of the last link with id
	 * "nextPagebottom" whose text begins with "Next".
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\"\\s+id=\"nextPagebottom\">Next";
	private static Pattern mNextRegEx;
	
	/**
	 * Group 1 is the text after the last "of " following the SearchResultsFor element, up to the
	 * next "<"; for example "Results 1-20 of 1,234<" yields "1,234".
	 */
	private final static String kNoResultsRegEx = "class=\"SearchResultsFor\">[^>]*of\\s+(.*?)<";
	private static Pattern mNoResultsRegEx;
	
	private final static String kSEURL = "http://msxml.infospace.com/home/search";
	
	public Infospace()
	{	
		AddSubSearchEngine("Infospace","com/evdevel/awebrank/searchengine/us.gif", "en", "us", false, false, "gen");
	}
		
	public String GetDisplayName(String aSearchEngine)
	{
		return "Infospace";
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

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Pages 0 and 1, and any negative number, all map to the same first-page URL.
		if(aPageNumber <= 1){
			return GetQueryURL(aQuery,0,aCountry);
		}
		
		// The start position is 20 * (page - 1) + 1, so page 2 gives 21 and page 3 gives 41.
		return new URL(GetResultsURL(aQuery, 20 * (aPageNumber - 1) + 1, aPageNumber));
	}

	/**
	 * The path segments are positional: the start position, 20 results, the page number, and the
	 * URL-encoded query repeated near the end.
	 */
	private static String GetResultsURL(Query aQuery, int aStart, int aPage) throws UnsupportedEncodingException
	{
		// Apart from the start, the page and the two copies of the encoded query, every segment is
		// a fixed literal.
		String queryName = URLEncoder.encode(aQuery.GetName(),"UTF-8");
		return kSEURL + "/web/" + queryName + "/" + aStart + "/20/" + aPage + "/-/0/0/1/1/1/1/-/-/-/"
		+ "di16%253A1175155553052/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/" + queryName
		+ "/-/1/-/-/-/-/-/-/-/-/-/-/0";
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);		
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String url = null;
		
		// GetQueryURLForPageN also routes page 1 here, so pages 0 and 1 request the same URL.
		if (aPageNumber == 0)
		{
			// start 1, page 0
			url = GetResultsURL(aQuery, 1, 0);
		}
		else
		{
			// A nonzero page number returns the link stored by the previous ExtractURLsFromPage
			// call rather than one derived from aPageNumber.
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		// A match is passed through GetSearchResults before it is returned; when the count header
		// is missing, the result is the string "0" rather than null.
		if ( matcher.find() )
		{
			noResults = matcher.group(1);
			noResults = this.GetSearchResults(noResults);
			return noResults;
		}
		return "0";
		
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// aNewResults is always true here, so a page that added no links does not end paging by
		// itself and the inherited two-argument IsLastPage decides alone.
		return IsLastPage(aResult.size(),mNextPageURL,aSEName,true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// The matched href is returned without any host prefix, so GetQueryURL can only open it if
		// it is already an absolute URL.
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Each match of kRegEx is handed to GetURLs with UTF-8 as the charset.
		GetURLs(aResult, aPage, this.GetRegExPattern(),"UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Paging stops when the inherited check reports the last page or when the caller reports
		// that no new results were found.
		return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);

	}
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		// A null country shares one cached icon, while each non-null country gets its own entry in
		// mImageObjects, though every entry loads the same image.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
			mImageObjects.put(aCountry,image);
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
		// Only the exact name "Google" yields null; the registered sub-engine "Infospace" and any
		// other name get an empty string.
		if (aSubSearchEngineName.equals("Google"))
			return null;
		return "";
	}
	
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "infospace.html";
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		return "infospace.gif";
	}
	
	private Pattern GetRegExPattern() 
	{
		if (mRegEx == null)
		{
			// Compiled on first use and kept in a static field, so every instance shares one
			// Pattern.
			mRegEx = Pattern.compile(kRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() 
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern() 
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
	}
}
