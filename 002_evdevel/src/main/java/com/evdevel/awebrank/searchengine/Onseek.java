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
 * One sub search engine, named by kSEName, is registered in the constructor; the property getters
 * below look that name up in mProperties.
 */
public class Onseek extends SearchEngine
                          implements ISearchEngine, ISearchEngine2,
                                       ISearchEngineResults,
                                       ISearchEnginePageN,
                                       ISearchEngineParser
{
    // default results per page
    private static final   int    kDefaultResultsPerPage = 10;

    // name
    private static final String kName                  = " Onseek";

    // path to image
    private static final String kImagePath             = "com/evdevel/awebrank/searchengine/onseek.gif";

    // regular expressions
    // TODO: review regular expressions

    // regular expression to extract URLs
    private static final String kRegEx           = "<td\\s+width=\"\\d+\"></td>\\s+<td>\\s+<p><a\\s+href=\"(.*?)\">";
    private static       Pattern mRegEx;

    // no results
    private static final String kNoResultsRegEx  = "<b>\\s+Found\\s+(.*?)\\s+for";
    private static       Pattern mNoResultsRegEx;

    private static final String kSEName = "Onseek";

    private static final String kSEURL = "http://search.onseek.com";

    // constructor
    public Onseek()
    {
         AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }


    /**
     * Get display name
     * @param aSearchEngine
     * @return
     */
    public String GetDisplayName(String aSearchEngine)
    {
        return kSEName;
    }

	/**
	 * Get category for search engine
	 */
	public String GetCategory(String aSearchEngine)
	{
	    // The cast assumes the name was registered through AddSubSearchEngine; an unknown name
	    // returns null from the map and the getter call then throws.
	    SearchEngineProperties prop = mProperties.get(aSearchEngine);
	    return prop.getCategory();
	}

	/**
	 * Get languages for search engine
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * Get countries
	 */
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
        // The list is built once from the image path keys on first call and reused after that, so
        // sub engines added later are not listed.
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


    /**
     * Gets the nth query URL
     * @param aQuery
     * @param aPageNumber
     * @param aCountry optional Country filter   
     * @return Object that describes the query URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
                                                   throws MalformedURLException,
                                                          UnsupportedEncodingException
   {
      // The first-page URL is always built with page 0 here, whatever page was asked for, and its
      // start is set below.
      URL url = GetQueryURL(aQuery, 0, aCountry);
      if (url == null)
         return null;

      if (aPageNumber <= 1)
         return url;

      String str = url.toString();
      // Page 1 and below return the first-page URL unchanged; from page 2 on, "start" carries the
      // page number as GetQueryURL does for the crawl, so page 3 gives "start=3".
      str = str.replaceFirst("&start=1&", "&start=" + aPageNumber + "&");

      return new URL(str);
    }


    /**
     * Gets an aproximation of the page a result is on if the result is at a given position
     * @param aPosition
     * @return the page number
     */
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
    

    /**
     * Get query URL
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
                                     throws MalformedURLException,
                                            UnsupportedEncodingException
    {
        String query    = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String baseUrl  = kSEURL;

        String url;

        // The query text is URL-encoded as UTF-8 before it is put into the query string, so spaces
        // and symbols in the query do not break the URL.
        if (aPageNumber == 0)
        { // main page

            // Both branches build the same URL, so "start" is always the passed page number plus
            // one: page 0 gives start=1, page 4 gives start=5.
            url = baseUrl + "/exact/seek/onseek/?query=" + query + "&start=" +
                    (aPageNumber + 1) + "&offset=&lang=ENG";
        }
        else
        { // next page
            url = baseUrl + "/exact/seek/onseek/?query=" + query + "&start=" + 
                    (aPageNumber + 1) + "&offset=&lang=ENG";

        }

        return new URL(url);
    }


    /**
     * Get search results count.
     * @param aPage
     * @param aSearchEngineName
     * @return
     * @throws Exception
     */
    public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
    {
        // match pattern
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher (aPage);

        String result = null;

        // When the results-count text is not found, the count is reported as "0" and not as null.
        if (matcher.find ())
        {

            result = matcher.group(1);


            // extract results count
            result = GetSearchResults(result);
            return result;
        }

        return "0";
    }

	/**
	 * Extract URLsFromPage.
	 * @param aPage
	 * @param aResult
	 * @param aSearchEngineName
	 * @return
	 * @throws Exception
	 */
	public boolean ExtractURLsFromPage(String         aPage,
                                                                    ArrayList      aResult,
                                                                    String         aSearchEngineName)
		                                                                          throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		// The last-page test is passed true for unique results, so its answer comes only from this
		// class's IsLastPage override below.
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);
	}

    /**
     * Extract "Next" from page
     * @param aPage
     * @param aSearchEngineName
     * @return
     * @throws Exception
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
    	// A null next-page URL is stored by ExtractURLsFromPage after every page, so paging here
    	// relies on GetQueryURLForPageN and not on a parsed "Next" link.
    	return null;
    }

    /**
     * Extract urls from page.
     * @param aPage
     * @param aResult
     * @param aSearchEngineName
     * @throws Exception
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
    {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

	/**
	 * Check if it's last page.
	 * @param aResultSize
	 * @param aNextPageURL
	 * @param aSearchEngineName
	 * @param aUniqueResults
	 * @return true if this is the last page
	 * @throws Exception
	 */
	public boolean IsLastPage(int aResultSize,
		                      String aNextPageURL,
		                      String aSearchEngineName,
                              boolean aUniqueResults)
	                                  throws Exception
	{
		// Result count and next-page URL are ignored here; with unique results requested this
		// returns false, and true only when they are not.
		return !aUniqueResults;
	}

    public String GetName()
    {
        return kName;
    }


    public ImageIcon GetImage(String aCountry)
    {
        // With no country, a single shared icon is loaded once and cached; otherwise one icon is
        // cached per country, each loaded from the same image path.
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);

            return mImage;
        }

        ImageIcon ret = mImageObjects.get(aCountry);
        if (ret == null)
        {
            ret = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, ret);
        }
        return ret;
    }


    /**
     * Get encoding of the search results
     */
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
        // "Google" is the only name that gets a null parent; every other name, including this
        // engine's own, gets an empty string.
        if (aSubSearchEngineName.equals("Google"))
        {
            return null;
        }
        return "";
    }

    // methods below this point:
    // they are used in Search Engine Properties

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "google.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";
    }

    // return pattern (lazily initiated)
    private Pattern GetRegExPattern()
    {
        // The pattern is compiled on first use and kept in a static field, so all instances share
        // it; DOTALL lets ".*?" span line breaks in the page HTML.
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegEx;
    }


    // return pattern (lazily initiated)
    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNoResultsRegEx;
    }
}
