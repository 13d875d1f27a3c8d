package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine adapter for Scroogle. Every query returns all results on one page, so paging
 * always stops after the first page.
 */
public class Scroogle extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngine3
{
	/**
	 * Page size used only for approximating a page number from a result position. Requested
	 * queries take their size from the country and option settings instead.
	 */
	private final static int kDefaultResultsPerPage = 20;
	/**
	 * The leading space is part of the name returned by GetName. The display name uses kSEName
	 * without the space.
	 */
	private static final String kName = " Scroogle";

    private static final String kSEName     = "Scroogle";
    private final static String kImagePath  = "com/evdevel/awebrank/searchengine/scroogle.gif";
    private final static String kSEURL		= "http://www.scroogle.org";

    public Scroogle()
	{
        // Registers the single sub engine, keyed by kSEName, for English and the US in the "gen"
        // category. The per-country and per-language flags are both off.
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

	/**
	 * Gets the name of the search engine that is to be displayed.
	 * @param aSearchEngine	an engine name
	 * @return String
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		return kSEName;
	}

	/**
	 * Returns the category of the subsearch engine.
	 * @param aSearchEngine the name of the subsearch engine
	 * @return subsearch category
	 */
	public String GetCategory(String aSearchEngine)
	{
		// Looks up the properties registered in the constructor. A name that was never registered
		// returns null here, and the next line then throws NullPointerException.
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
		// Built once and cached. Engines registered after the first call are not added to the
		// list.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			// The order of the list follows the enumeration order of the image path keys, not the
			// order of registration.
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
        // Always asks for the first page. GetQueryURL ignores the page number for this engine.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }
        else if (aPageNumber <= 1)
        {
            return url;
        }

        // For any higher page the same query URL is rebuilt. No page offset is added.
        String str  = url.toString();
        return new URL(str);
    }

	/**
	 * Determines an approximate page number for a result position.
	 * @param aPosition - a result position
	 * @return an approx. page number
	 */
    public int GetPageAproximationForPosition(int aPosition)
	{
		// Positions map to pages of 20, so position 45 falls on about page 3.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * Builds a search engine URL with a query.
	 * @param aQuery the query object
	 * @param aPageNumber the page number (not used by this search engine)
	 * @param aCountry the two letter, lowercase country code where the search is done;
	 * @return a URL
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Works out the country and language option for aCountry, which then decides the page size
		// used in the URL.
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option, false);
    }

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption, boolean aDefaultResultsPerPage) throws MalformedURLException, UnsupportedEncodingException
	{
		// When aDefaultResultsPerPage is true, the page size comes from the engine defaults rather
		// than from the user's option.
		int resultsperpage = SearchEngine.GetSEResultsPerPage(this, aCountry, aOption, aDefaultResultsPerPage);
         // The query text is UTF-8 percent-encoded, so spaces become "+" and "&" becomes "%26".
         // This keeps user text from breaking the query parameters.
         String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url  = kSEURL ;
		// The only parameters are the query (Gw) and the page size (n). Country and language are
		// not sent to the engine.
		url += "/cgi-bin/nbbw.cgi?Gw=" + query + "&n=" + resultsperpage;
	    return new URL(url);
	}


	/**
	 * Get an array of usual page sizes
	 * @param aSearchEngine the name of the subsearch engine
	 * @return	an array containing usual page sizes
	 */
	public int[] GetPageOptions(String aSearchEngine)
	{
		// One shared static array is returned, so any change a caller makes affects every
		// instance.
		return mPageOptions;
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
		// Results are appended to aResult, and earlier entries in it are kept.
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next page URL is always null here, and the stored value is overwritten on every
		// parse.
		mNextPageURL = GetNext(aPage, aSEName);
        // Passes the running total of results. The answer is always true whatever is passed.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	/**
	 * Get next page url; there is none for this search engine.
	 *
	 * @param aPage - an html page resulted from SE query
	 * @param aSearchEngineName - search engine name
	 * @return always null
	 * @throws Exception
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
        return null;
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
	 * Tells whether the current page is the last page; all results come on a single page here.
	 *
	 * @param aResultSize - the number of results from aPage
	 * @param aNextPageURL - the URL of the next page
	 * @param aSEName - the name of the SubSearchEngine
	 * @param aNewResults indicates if the page contains new results; false - doesn't have new result
	 * @return  always true
	 * @throws  Exception
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return true;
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
		// A null country shares one lazily loaded icon. Any other country gets its own cached
		// icon, built from the same image.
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

    /* +++++++::::::::::++++++++++++++++++++++++++++++++++++++++++++
    ++                     PRIVATE AREA
    ++++++++++++++::::::+++++++++++++++++++++++++++++++++++++++++++*/
    private static int[] mPageOptions = {20, 50, 100};
    /**
     * Captures the href of an anchor that follows a numbered entry such as "12. <A Href=...>".
     * Matching is lazy, so the capture stops at the first closing quote followed by ">".
     */
    private static final String  kRegEx = "\\d+\\.\\s+<A\\s+Href=\"(.*?)\">";
	private static Pattern       mRegEx;

	/**
	 * Get the compiled regex pattern for extracting urls from page.
	 * @return  Pattern
	 */
	private Pattern GetRegExPattern()
	{
		// Lazily compiled and stored in a static field. Concurrent first calls may each compile
		// the pattern, which gives an equal result.
		if(mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}
}
