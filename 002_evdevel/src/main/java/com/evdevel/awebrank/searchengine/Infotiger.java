/*
 * Queries a single-engine search site with an ISO-8859-1 query, scrapes result links and the
 * next-page link from its pages, and supports both numbered page URLs and sequential paging.
 * Numbered pages add a page parameter to the first-page URL. ExtractURLsFromPage stores the next
 * link in mNextPageURL, and GetQueryURL returns that link for any nonzero page number. Patterns
 * are compiled lazily into static fields shared by all instances.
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

public class Infotiger extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{
	private final static int kDefaultResultsPerPage = 10;
	/**
	 * GetName returns this value with its leading space, while GetDisplayName returns kSEName
	 * without it.
	 */
	private final static String  kName = " Infotiger";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/infotiger.gif";
	/**
	 * The optional repeated prefix skips a redirect through the site's own host up to its "?", so
	 * group 1 is the remaining link up to the quote before the onMouseOver handler.
	 */
	private final static String kRegEx = "<td><font\\s+face=helvetica\\s+size=-*\\d+><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:infotiger)[.]\\S+?(?:[?]))*(.*?)\"\\s+onMouseOver=\"window[.]status='.*?';\\s+return\\s+true\"\\s+target=\"_blank\">";
	private static Pattern mRegEx;

	/**
	 * The greedy ".*" after "<html" makes group 1 the href of the last TARGET=_top link whose text
	 * is "&gt;&gt;&gt;".
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\"\\s+TARGET=_top>&gt;&gt;&gt;</a>";
	private static Pattern mNextRegEx;
	
	private final static String kSEName = "Infotiger";
	private final static String kSEURL = "http://www.infotiger.com";
	
	public Infotiger()
	{
		// Registered with language "en" and country "de", which GetLanguage and GetCountry then
		// report.
		AddSubSearchEngine("Infotiger", "com/evdevel/awebrank/searchengine/infotiger.gif", "en", "de", false, false, "gen");
	} 
	
	public String GetDisplayName(String aSearchEngine)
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

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and then cached, so sub-engines registered later
		// are not listed.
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
		URL url = GetQueryURL(aQuery,0,aCountry);
		if (url == null)
			return null;
		
		// Pages 0 and 1 return the base query URL unchanged, while page 4, for example, appends
		// "&page=4".
		if (aPageNumber <= 1)
			return url;
		
		String pageUrl = url.toString();
		pageUrl = pageUrl + "&page=" + aPageNumber;
		return new URL(pageUrl);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);		
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String url = null;
		
		// The query is encoded as ISO-8859-1, the same charset GetEncoding reports and
		// GetURLsFromPage decodes with.
		String queryName = URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");
		// The kSEURL prefix survives only for page 0; any other page number replaces it with
		// mNextPageURL, used as stored because GetNext adds no prefix.
		url = kSEURL;
		
		if (aPageNumber == 0)
		{
			url = url + "/search?qs=" + queryName + "&OK=++search++";
		}
		else
		{
			url = mNextPageURL;
		}
		
		return new URL(url);
	}
		
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// aNewResults is always true here, so only the inherited two-argument IsLastPage decides
		// whether paging ends.
		return IsLastPage(aResult.size(),mNextPageURL,aSEName,true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, this.GetRegExPattern(),"ISO-8859-1");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);

	}
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		// The shared null-country icon and each per-country entry in mImageObjects all load
		// kImagePath.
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
			mImageObjects.put(aCountry,image);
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
		// Only the exact name "Google" yields null; the registered "Infotiger" and any other name
		// get an empty string.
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
}
