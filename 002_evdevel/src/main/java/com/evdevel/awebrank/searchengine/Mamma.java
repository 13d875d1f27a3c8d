/*
 * Connects the Mamma search site to the shared framework as a single sub-engine. It builds UTF-8
 * query URLs and extracts result links, the next-page link and the hit count from HTML by regular
 * expression. Fixed submission details are supplied through ISubmitter. ExtractURLsFromPage saves
 * the scraped next link in mNextPageURL, and GetQueryURL reuses it for any non-zero page, so pages
 * must be parsed in order. Patterns are static, compiled on first use and shared by all instances.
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

public class Mamma extends SearchEngine
implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
ISearchEngineParser, ISubmitter
{
	//---Constants-----------------------------
	private static final int kDefaultResultsPerPage = 15;
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/mamma.gif";
	
	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	private static Pattern mNoResultsRegEx;
	
	//---Methods-----------------------------
	/**
	 * Constructor for Mamma.
	 */
	public Mamma()
	{
		// Registered only under the name Mamma, so property lookups need exactly that name.
		AddSubSearchEngine("Mamma",	kImagePath,"en", "us", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		return "Mamma";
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
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry);
		
		if (url == null)
			return null;
		String str = url.toString();
		// index is a one-based result number: page 1 gives 1, and page 3 gives (3-1)*15+1 = 31.
		str = str + "&index=" + ((aPageNumber - 1) * kDefaultResultsPerPage + 1);
		
		return new URL(str);
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		
		String url = "http://www.mamma.com";
		if (aPageNumber == 0)
		{
			url = "http://www.mamma.com/Mamma?qtype=0&query=" + query;
		}
		else
			url = mNextPageURL;
		return new URL(url);
	}
	

	public String ExtractResultsFromPage(String aPage, String aSEName)
		throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		if (matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1);
			//The problem is in to many results
			//eg: "1-25 of 2,911,151 for <b>"
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		// When no range text is found, the result is the string 0.
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage, aResult,aSEName);
		// Saved so that GetQueryURL can follow it for the next page.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// The captured href gets no host prefix, unlike MailRu.GetNext, so it must already be a
		// full URL for GetQueryURL to build a URL from it.
		return LastPage(aPage,GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// The name and new-results flag are ignored.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
		return "Mamma";
	}
	
	
	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image =  mImageObjects.get(aCountry);
		if(image == null)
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

	/**
	 * @see ISubmitter#GetSubmissionURL(String)
	 */
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		// Each ISubmitter method here returns a fixed value and ignores its name argument.
		return "http://www.mammamediasolutions.com/advertisers/ppc/index.html";
	}

	/**
	 * @see ISubmitter#GetGroupParent(String)
	 */
	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}

	/**
	 * @see ISubmitter#GetDescriptionURL(String)
	 */
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "mamma.html";
	}

	/**
	 * @see ISubmitter#GetImageURL(String)
	 */
	public String GetImageURL(String aSearchEngineName)
	{
		return "mamma.gif";
	}
	
	private Pattern GetRegExPattern()
	{
		// Skips any chain of redirect URLs on the listed hosts, each ending in one of the encoded
		// separators, then captures the rest of the dest value up to the next &.
		if(mRegEx == null)
				mRegEx = Pattern.compile("<a\\s+id=MR.*?dest=(?:\\S*http\\S+[.](?:mamma|ask|business|looksmart|infospace|inktomi)[.]\\S+?(?:%26u%3D|%26bdcu%3D|%3Bts%3D%7C|%26rawto%3D|%26u%3D))*(.*?)(?:&)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		// Captures the href of a link that opens right after a closing </a> and a [ bracket.
		if(mNextRegEx == null)
				mNextRegEx = Pattern.compile("</a>\\s*\\[<a\\s+href=\"(.*?)\"", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		// Needs a closing </b> before the 1-N of range; the capture is everything between of and
		// for <b>.
		if(mNoResultsRegEx == null)
				mNoResultsRegEx = Pattern.compile("</b>\\s*1-\\d+\\s+of\\s+(.*?)\\s+for\\s+<b>", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
}
