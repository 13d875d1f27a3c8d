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
 * Search engine adapter for search.com. The country argument can swap the host, and results are
 * read from the metasearch section when the page has one.
 */
public class Search extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineParser, ISubmitter, ISearchEngineResults
{
	private static final String kName = " Search";
	private final static String kImagePath  = "com/evdevel/awebrank/searchengine/search.gif";
	
	public Search() 
	{
        // Registers one US English sub engine under the name "Search".
        AddSubSearchEngine("Search", kImagePath, "en", "us", false, false, "gen");
    }

	/**
	 * Returns the category of the subsearch engine.
	 * @param aSearchEngine the name of the subsearch engine
	 * @return subsearch category
	 */
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	/**
	 * Gets the name of the search engine that is to be displayed.
	 * @param aSearchEngine	an engine name
	 * @return	String */
	public String GetDisplayName(String aSearchEngine)
	{
		return "Search";
	}

	/**
	 * Returns the language of the subsearch engine.
	 * @param aSearchEngine the name of the subsearch engine
	 * @return subsearch engine's languages
	 */
	public String[] GetLanguage(String aSearchEngine)
	{		
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * Returns the country of the subsearch engine.
	 * @param aSearchEngine the name of the subsearch engine
	 * @return subsearch engine's countries
	 */
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * Returns true if the subsearch engine keeps stats per country
	 * @param aSearchEngine the name of the subsearch engine
	 * @return true if the subsearch engine keeps stats per country
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * Returns true if the subsearch engine keeps stats per language
	 * @param aSearchEngine the name of the subsearch engine
	 * @return true if the subsearch engine keeps stats per language
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * Gets the SubSearchEngine list, built on first use from the registered image paths.
	 * @return a list of strings containing subsearch engine names.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	/**
	 * Builds a search engine URL with a query.
	 * @param aQuery the query object
	 * @param aPageNumber if 0 a first search is done; otherwise the stored next page URL is used
	 * @param aCountry the host that replaces "search.com" in the URL, unless it is "search"
	 * @return a URL
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
         String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url  = kSEURL ;
		if (aPageNumber == 0)
		{
			// kSEURL ends in "/", so the path is joined without adding a separator.
			url += "search?q=" + query;
		}
		else
		{
			// Later pages replace the whole URL with the stored next-page value, so that value
			// must be an absolute URL.
			url = mNextPageURL;
		}
		
		// Any non-null country other than "search", compared case-insensitively, replaces the
		// first "search.com" in the URL. This applies to both first and later pages.
		if(aCountry != null && aCountry.compareToIgnoreCase("search") != 0)
		{
			url = url.replaceFirst("search.com", aCountry);
		}
	    return new URL(url);
    }

	/** Extracts the number of results from the page
	 * @param aPage - an html page resulted from SE query
	 * @param aSEName - search engine name
	 * @return a String containing the number of results found
	 * @throws Exception */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
	    String noResults = null;
		if(matcher.find())
		{
			noResults = matcher.group(1);
			// The captured count is normalised by GetSearchResults. A page without the count line
			// reports "0".
			noResults = GetSearchResults(noResults);
			return noResults;
	    }else{
	    	return "0";	    	
	    }
	}



	/**
	 * Method that extracts via regular expression from the html page
	 * the URLs that are results of the search and add them to the given ArrayList.
	 *
	 * Returns true if this was the last page of results
	 *
	 * @param aPage - an html page resulted from SE query
	 * @param aResult - array with results (urls)
	 * @param aSEName - search engine name
	 * @return true if this was the last page of results, otherwise
	 * return false
	 * @throws Exception
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);

		// The stored next-page URL already carries the kSEURL prefix, which is why GetQueryURL can
		// use it as it stands.
		mNextPageURL = GetNext(aPage, aSEName);
        // aNewResults is passed as false, but the overload ignores it anyway.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

    /**
     * Get next page url
     *
     * @param aPage - an html page resulted from SE query
     * @param aSearchEngineName - search engine name
     * @return a string with the URL of the next page
     * @throws Exception
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // The pattern captures the path without its leading "/", and the prefix ends in "/".
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

	/**
	 * Get the urls containing the results in aPage, skipping the sponsored
	 * part when the metasearch results section is found
	 *
	 * @param aPage - an html page resulted from SE query
	 * @param aResult - array of results
	 * @param aSEName - search engine name
	 * @throws Exception
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Pattern pattern = GetExcludeSponsoredPatterrn();
		Matcher matcher = pattern.matcher(aPage);
        // Parsing only what follows the "Metasearch Results" heading leaves out the sponsored
        // links above it. If the heading is missing, the whole page is parsed.
        if (matcher.find())
        {
            GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
        }
        else
        {
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        }
    }

	/**
	 * Returns true if the current page is the last page
	 *
	 * @param aResultSize - the number of results from aPage
	 * @param aNextPageURL - the URL of the next page
	 * @param aSEName - the name of the SubSearchEngine
	 * @param aNewResults indicates if the page contains new results
	 * @return  true - aPage is the last page
	 * @throws  Exception
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}

	/**
	 * returns the name of the search engine
	 *
	 * @return String
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * Gets the corresponding icon for the search engine.
	 * @param aCountry null if not used; otherwise the key the icon is cached under
	 * @return  the icon as ImageIcon
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if(aCountry == null)
		{
			if(mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}

		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	/**
	 * Returns the encoding used by the search engine.
	 *
	 * @return a string containing the encoding
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}

	/** return the image name for a particular subsearch engine
	 * @param aSearchEngine the name of the subsearch engine whose image name is requested
	 * @return the image name */
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

    /**
     * Return the URL where submission action is performed.
     * @param aSubSearchEngineName is the display name of the sub search engine
     * @return null, no submission url is defined
     */
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return null;
    }

    /**
     * Groups this engine under "DMOZ" for submission.
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {
        return "DMOZ";
    }



    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "search.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "search.gif";
    }

    /* +++++++::::::::::++++++++++++++++++++++++++++++++++++++++++++
    ++                     PRIVATE AREA
    ++++++++++++++::::::+++++++++++++++++++++++++++++++++++++++++++*/
    private Pattern mExcludeSponsoredPattern;
    
	/**
	 * Captures the target from a click-tracking link after "[.]0,", skipping any encoded msn
	 * redirect prefix. The capture ends at a quote, an encoded "&y=", or "%26%26".
	 */
	private static final String kRegEx = "click\\S*[.]0,(?:\\S*http%3A%2F%2F\\S+%2E(?:msn)%2e\\S+?(?:\\d%3F))*(.*?)(?:\"|(?:%2F)*%26y%3D|%26%26)";
	private static Pattern      mRegEx;


	/**
	 * The greedy "<html.*" picks the last "Next page of results" link, and its href is captured
	 * without the leading "/".
	 */
	private static final String kNextRegEx = "<html.*<a\\s*href=\"/(.*?)\"\\s+title=\"Next\\s+page\\s+of\\s+results\"";
	private static Pattern      mNextRegEx;

	/**
	 * Group 1 is the "about" total that follows the "Results x - y" range in the h2 header.
	 */
	private static final String kNoResultsRegEx = "<h2>Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b></h2>";
	private static Pattern      mNoResultsRegEx;

	private final static String kSEURL = "http://www.search.com/";

	/**
	 * Get the compiled regex pattern for the part of the page after the sponsored results.
	 * @return  Pattern
	 */
	private Pattern GetExcludeSponsoredPatterrn()
	{
		if(mExcludeSponsoredPattern == null)
		{
			// Unlike the other patterns, this one is cached per instance, not shared statically.
			// With DOTALL, group 1 runs to the end of the page.
			mExcludeSponsoredPattern = Pattern.compile(">Metasearch\\s+Results</a></h2>(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mExcludeSponsoredPattern;
	}
	/**
	 * Get the compiled regex pattern for extracting urls from page.
	 * @return  Pattern
	 */
	private Pattern GetRegExPattern()
	{
		if(mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	/**
	 * Get the compiled regex pattern for extracting link for next page.
	 * @return  Pattern
	 */
	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/**
	 * Get the compiled regex pattern for extracting the number of results.
	 * @return  Pattern
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
