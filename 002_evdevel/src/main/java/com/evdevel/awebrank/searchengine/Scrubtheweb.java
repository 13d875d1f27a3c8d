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
 * Search engine adapter for Scrubtheweb. Its result pages are parsed with patterns written for
 * Google's page layout, and queries are sent to kSEURL.
 */
public class Scrubtheweb extends SearchEngine
	                     implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    /**
     * Ten results per page. Both the offset for page N and the page approximation depend on this
     * value.
     */
    private final static int kDefaultResultsPerPage = 10;	
	private static final String kName       = " Scrubtheweb";
	
    public Scrubtheweb()
	{
        // Registers a single US English sub engine that uses the US flag image as its icon.
        AddSubSearchEngine("Scrubtheweb", "com/evdevel/awebrank/searchengine/us.gif", "en", "us", false, false, "gen");
    }

	/**
	 * Gets the name of the search engine that is to be displayed.
	 * @param aSearchEngine	an engine name
	 * @return	String */
	public String GetDisplayName(String aSearchEngine)
	{
		return "Scrubtheweb";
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
	 * Builds a search engine URL with a query for a given page number.
	 * @param aQuery the query object
	 * @param aPageNumber a page number
	 * @param aCountry the two letter, lowercase country code where the search is done
	 * @return a URL
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // Page number 0 forces a fresh first-page query, not the stored next page URL.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }

        String str  = url.toString();
        // For example, page 3 gives (3-1)*10 = 20. Page 1 or lower gives 0 or a value at or
        // below 0.
        str = str.replace("&start=0", "&start=" + ((aPageNumber-1) * kDefaultResultsPerPage));	// zero-based offset of the first result on the requested page
        return new URL(str);
    }

	/**
	 * Determines an approximate page number for a result position.
	 * @param aPosition - a result position
	 * @return an approx. page number
	 */
    public int GetPageAproximationForPosition(int aPosition)
	{
		// Positions map to pages of 10, so position 25 falls on about page 3.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}


	/**
	 * Builds a search engine URL with a query.
	 * @param aQuery the query object
	 * @param aPageNumber if 0 a first search is done; otherwise the stored next page URL is used
	 * @param aCountry the two letter, lowercase country code where the search is done;
	 * @return a URL
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
         // The query is UTF-8 encoded before it is concatenated. An unencoded "&" would split the
         // parameters.
         String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

        String url = kSEURL ;
		// Only page 0 builds a fresh query, and the query text is used only in that case. Any
		// other page number reuses the path stored by the previous parse.
		if (aPageNumber == 0)
		{
       		url += "/custom?q=" + query + "&hl=en&client=pub-XXXXXXXXXXXXXXXX&cof=FORID:11%3BGL:1%3BLBGC:336699%3BLC:%230000ff%3BVLC:%23663399%3BGALT:%236F6F6F%3BGFNT:%230000ff%3BGIMP:%230000ff%3BDIV:%23336699%3B&ad=w9&start=0&sa=N";
		}
		else
		{
			// The stored path is appended to the host, so it must start with "/" or a query
			// string. It is not a full URL.
			url += mNextPageURL;
		}
	    return new URL(url);
	}

	/** we override this method because of the way the number of results is found
	 * @param aPage - an html page resulted from SE query
	 * @param aSEName - search engine name
	 * @return a String containing the number of results found
	 * @throws Exception */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		// Reads the total from the third bold value, the one after a "<b>x</b> - <b>y</b>" range.
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
	    String noResults = null;
	    boolean found = false;
		if(matcher.find())
		{
			noResults = matcher.group(1);
			found = true;
			// The captured text is normalised by GetSearchResults before it is returned.
			noResults = GetSearchResults(noResults);
	    }

	    if(found)
	    {
	    	return noResults;
	    }
	    else{
	    	// A page without the result count line reports "0" rather than null.
	    	return "0";
	    }
	}


	/**
	 * Method that extracts via regular expression from the html page
	 * the URLs that are results of the search and add them to the given ArrayList.
	 *
	 * If there is a next page but no results were found (that may be caused by a
	 * block from the search engine) it throws an Exception.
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
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		// Stores the raw next-page path captured by LastPage, not the prefixed URL from GetNext,
		// because GetQueryURL adds the host itself.
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());
		// An empty next-page path marks the last page.
		boolean lastPage = mNextPageURL.length() == 0;

        // A page that links to a next page yet yields no results is treated as an error rather
        // than an empty page. This stops paging from continuing on a page that could not be
        // parsed.
        if(!lastPage && aResult.size() == 0)
		{
			throw new Exception("Empty result array.");
		}
        return lastPage;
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
		// A null country shares one icon. Other countries each cache their own copy of the same
		// image.
		if(aCountry == null)
		{
			if(mImage == null)
			{
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
			}
			return mImage;
		}

		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null)
		{
            image = GetImageIcon( "com/evdevel/awebrank/searchengine/us.gif");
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
	 * Get next page url
	 *
	 * @param aPage - an html page resulted from SE query
	 * @param aSearchEngineName - search engine name
	 * @return a String; empty if there is no next page
	 * @throws Exception
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
        // Unlike the value stored by ExtractURLsFromPage, this result carries the kSEURL prefix.
        String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
        // Null and empty are both returned as "", so callers only need to test the length.
        if (nextUrl == null || nextUrl.length() == 0)
        {
            nextUrl = "";
        }
        return nextUrl;
	}

	/**
	 * Get the urls containing the results in aPage
	 *
	 * @param aPage - an html page resulted from SE query
	 * @param aResult - array of results
	 * @param aSEName - search engine name
	 * @throws Exception
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	/**
	 * Returns true if the current page is the last page
	 *
	 * @param aResultSize - the number of results from aPage
	 * @param aNextPageURL - the URL of the next page
	 * @param aSEName - the name of the SubSearchEngine
	 * @param aNewResults indicates if the page contains new results; false - doesn't have new result
	 * @return  true - aPage is the last page
	 * @throws  Exception
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Defers to the base rule on the result count and the next URL. aSEName and aNewResults
		// are ignored.
		return IsLastPage(aResultSize, aNextPageURL);
	}


    /* +++++++::::::::::++++++++++++++++++++++++++++++++++++++++++++
    ++                     PRIVATE AREA
    ++++++++++++++::::::+++++++++++++++++++++++++++++++++++++++++++*/
    private final static String kSEURL		= "http://www.google.com";	//This SE uses Google's regular expressions
    
    /** Regular expression used to extract the results urls from the page */	
	private static final String kRegEx  = "(?:(?:<div class=g(?:>|\\s+))+.*?" +
			                                 "class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>\\s*)<a\\s+(?:class=l\\s+)*" +
			                           "href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|" +
			                           ">|\\s|([&]e=)|\")";
	private static Pattern mRegExPattern;

    /** Regular expression used to extract the link to the next page of results */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">(?:<div\\s+id=nn></div>)*<span>Next";	//This SE uses Google's regular expressions
	private static Pattern mNextRegExPattern;
	
	/** Regular expression used to extract the number of results */
	private final static String kNoResultsRegEx = "align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	private static Pattern kNoResultsRegExPattern;

	/**
	 * Get the compiled regex pattern for extracting urls from page.
	 * @return  Pattern
	 */
	private Pattern GetRegExPattern()
	{
		if(mRegExPattern == null)
		{
			mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExPattern;
	}

	private Pattern GetNextRegExPattern()
	{
		if(mNextRegExPattern == null)
		{
			mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExPattern;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if(kNoResultsRegExPattern == null)
		{
			kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return kNoResultsRegExPattern;
	}
}
