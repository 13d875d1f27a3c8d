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

/**
 * Search engine backed by a single registered sub engine. Unlike URL arithmetic paging,
 * GetQueryURL reaches later pages by following the "next" link parsed from the previous page.
 */
public class Startsiden extends SearchEngine implements ISearchEngine,ISearchEngine2,ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
	/**
	 * Used only to estimate a result's page; the URLs built here do not use it.
	 */
	private final static int kDefaultResultsPerPage = 20;

	/**
	 * The name of the Search Engine.
	 */
	private final static String kName = " Startsiden";

	/*
	 * The regular expression used to parse the results.
	 */
	private final static String kRegEx = "<h3><a\\s+class=\"searchtitle\"\\s+href=\"(.*?)\"\\s+onclick=[^>]*?>";
	private static Pattern mRegEx;

	/**
	 * Group 1 is the href of the "next" link. The greedy prefix keeps the last such link on the
	 * page.
	 */
	private final static String kNextRegEx = "html.*href=\"(.*?)\">Neste\\s+&raquo";
	private static Pattern mNextRegEx;

	/**
	 * Group 1 is the approximate hit count shown on the page.
	 */
	private final static String kNoResultsRegEx = "av\\s+ca[.]\\s+<strong>(.*?)</strong>\\s+for";
	private static Pattern mNoResultsRegEx;

	private final static String kSEURL = "http://abcsok.no/";

	/**
	 * Constructor. Registers the sub search engine.
	 */
	public Startsiden ()
	{
		// The language, country and category given here are what GetLanguage, GetCountry and
		// GetCategory read back after Init.
		AddSubSearchEngine("Startsiden","com/evdevel/awebrank/searchengine/no.gif","no","no",true,false,"gen");

	}

	public void Init()
	{
		InitCountryLanguage(mImagePaths,mProperties);
	}

	public String GetDisplayName(String aSearchEngine)
	{
		String name = GetDisplayName1(aSearchEngine);

		// Only the first language and country are shown, so the registered arrays must not be
		// empty.
		return AddLanguageCountryToDisplayName(name,aSearchEngine,GetLanguage(aSearchEngine)[0],GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine)
	{
		return "Startsiden";
	}

	public String GetCategory(String aSearchEngine)
	{
		// The name must be registered, otherwise sep is null and the call throws.
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}

		return mSubSearchEngineList;
	}


	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// With no sub engine found for the country, the country string itself serves as the engine
		// name and option 0 is used.
		SENameOption n = GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURL(aQuery, aPageNumber,n == null? aCountry : n.mSEName, n == null? 0 : n.mOption);
	}

	public URL GetQueryURLForPageN1 (Query aQuery, int aPageNumber,String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption n = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber,
							   n == null? aCountry : n.mSEName, n == null? 0 : n.mOption);
	}


	public URL GetQueryURLForPageN (Query aQuery, int aPageNumber, String aCountry, int aOption)
        throws MalformedURLException, UnsupportedEncodingException
	{
		// The page parameter is appended to the first-page URL, which already holds a "?q=" query
		// string, so it is joined with "&". Page 2 gives "&page=20".
		URL url = GetQueryURL(aQuery,0, aCountry, aOption);
		if (url == null)
			return null;

		// Pages 0 and 1 share the unmodified first-page URL.
		if (aPageNumber <= 1)
			return url;

		String s = url.toString();

		s += "&page=" + (aPageNumber * 10);

		return new URL(s);
	}

	/**
	 * Allows other classes to get the URL for different pages returned
	 * by the same query.
	 *
	 * @param aQuery The Query object that is the subject of the Search.
	 *
	 * @param aPageNumber Indicates which page of results to retrieve.
	 *
	 * @return The requested URL.
	 */
	public URL GetQueryURLForPageN (Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);

		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	/**
	 * Allows the Results Thread to approximate what page a result will be on.
	 *
	 * @param aPosition is the position of the result in the result list.
	 *
	 * @return The page that this result is likely to be found on.
	 */
	public int GetPageAproximationForPosition (int aPosition)
    {
        return GetPageAproximationForPosition (aPosition, kDefaultResultsPerPage);
    }

	/**
	 * Returns the URL to be submitted to the Search Engine for the given query.
	 *
	 * @param aQuery The Query object that is the subject of the Search.
	 *
	 * @return The constructed URL.
	 */
	public URL GetQueryURL (Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
  		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURL (Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
    {
		// The query is encoded in ISO-8859-1 to match the encoding of the result pages.
		String query = URLEncoder.encode (aQuery.GetName (), "ISO-8859-1");
		String url = kSEURL;


		if (aPageNumber == 0)
        {
			url += "index.html?q=" + query;

            // Option 0 adds the fixed "lr" language restriction; other options add none.
            if (aOption == 0)
                url += "&lr=www-en-us";
        }
        else
        {
			// Later pages follow the link parsed from the previous page
			url = mNextPageURL;
		}
		return new URL (url);
    }

	public String ExtractResultsFromPage1(String aPage, String aSEName)
		throws Exception
	{
		return ExtractResultsFromPage(aPage,GetSearchEngineName(aSEName));
	}

	public String ExtractResultsFromPage (String aPage, String aSEName)
		throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// With no hit count on the page, the count is reported as the string "0" rather than null.
		if (matcher.find())
        {
           String result = null;
		    result = matcher.group(1);
		    result = GetSearchResults(result);
		    return result;
        }
		else
			return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage,aResult,aSEName);
		// Stores the next link for GetQueryURL to follow, so pages must be parsed in order.
		mNextPageURL = GetNext(aPage,aSEName);

		return IsLastPage(aResult.size(),mNextPageURL,aSEName,false);
	}

	public String GetNext1(String aPage, String aCountry)
		throws Exception
	{
		return GetNext(aPage,GetSearchEngineName(aCountry));
	}

	public String GetNext(String aPage, String aSearchEngineName)
		throws Exception
	{
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage,aResult,GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName)
		throws Exception
	{
		GetURLs(aResult,aPage,GetRegExPattern(),"ISO-8859-1");
	}


	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception
	{
		// Delegates to the base check on result count and next URL; aNewResults is ignored.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	/**
	 * Returns the SearchEngine name.
	 *
	 * @return The name.
	 */
	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/no.gif");

			return mImage;
		}
		else
		{
			// Each country gets its own cached icon object, all loaded from the same image.
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null)
			{
				image = GetImageIcon("com/evdevel/awebrank/searchengine/no.gif");
				mImageObjects.put(aCountry,image);
			}

			return image;
		}
	}

	/**
	 * Returns the encoding used by this Search Engine's pages.
	 *
	 * @return The encoding name.
	 */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

  /* From ISearchEngine4 */
  public String GetImageName(String aSearchEngine)
  {
	  return mImagePaths.get(aSearchEngine);
  }

	/*
	 * Private methods used locally by this SearchEngine.
	 */

	 private Pattern GetRegExPattern()
	 {
		 if(mRegEx == null)
		 {
			 mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		 }

		 return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

}
