package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine adapter for Clusty that pages by result offset in the query URL instead of
 * following next-page links.
 */
public class Clusty extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser
{

	// default number of results for a page
	private static final int kDefaultResultsPerPage = 10;

	// search engine name
	private static final String kName = " Clusty";

	// search engine icon
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/clusty.gif";

	// RegEx to match URLs from the search engine results page
	private static final String kRegEx = "<li\\s+class=\"document\"><div\\s+class=\"document-header\"><a" +
		"(?:\\s+target=\"\\S+\")*\\s+href=\"(?:\\S*http://\\S+[.](?:looksmart)[.]\\S+?(?:ts=%7C))*(.*?)\"";
	/**
	 * Group 1 is the result URL; the optional prefix strips a looksmart redirect up to "ts=%7C" so
	 * the target URL is captured instead.
	 */
	private static java.util.regex.Pattern mRegEx = null;

	// RegEx to match next page from the search engine results page
	private static final String kNextRegEx = "<a\\s+class=\"listnext\"\\s+href=\"(.*?)\">Next.*</a>";
	private static java.util.regex.Pattern mNextRegEx = null;

	// RegEx to match number of results for the search criteria
	private static final String kNoResultsRegEx = "least\\s+<span\\s+class=\"intronum\">(.*?)</span>";
	/**
	 * Group 1 is the count following "least", read from the intronum span.
	 */
	private static java.util.regex.Pattern mNoResultsRegEx = null;

	// Regex to match the result URLs from Clusty results page
	private static java.util.regex.Pattern mUrlsResult = null;

	// search engine base URL
	private static final String kSEURL = "http://clusty.com";

	//~ Constructors -----------------------------------------------------------------------------------------------------

	/**
	 * constructor
	 */
	public Clusty()
	{
		// Registers a single "Clusty" sub engine with language "en", country "us" and category
		// "gen".
		AddSubSearchEngine("Clusty", kImagePath, "en", "us", false, false, "gen");
	}

	//~ Methods ----------------------------------------------------------------------------------------------------------

	public String GetDisplayName(String aSearchEngine)
	{
		// Returns the fixed name without the leading space that kName carries.
		return "Clusty";
	}

	/**
	 * 
	 * @param aSearchEngine string with clusty search engine key
	 * @return Clusty Search Engine category
	 */
	public String GetCategory(String aSearchEngine)
	{
		// An unregistered key makes mProperties return null and this throws.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();

	}

	/**
	 * 
	 * @param aSearchEngine string with clusty search engine key
	 * @return Clusty Search Engine language
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * @param aSearchEngine - which search engine country will be returned
	 * @return - search engine country
	 */
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * @param aSearchEngine - search if this Search engine search in country
	 * @return - true if search engine aCountry searches in country
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * @param aSearchEngine - search if this Search engine search in language
	 * @return - true if search engine aCountry searches in language
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * 
	 * @return return a list of all 'Clusty' SubSearchEngines
	 */
	public ArrayList GetSubSearchEngineList()
	{
		java.util.Enumeration en;

		// Built once from the image-path keys and cached afterwards.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * function which creates the query url for a certain search engine, search
	 * query and page number
	 *
	 * @param aQuery - query to be searched
	 * @param aPageNumber - number of page for which url is created
	 * @param aCountry - search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		// get the base query URL
		URL url = GetQueryURL(aQuery, aPageNumber - 1, aCountry);
		// Page numbers are 1-based here and shifted to the 0-based offset GetQueryURL expects,
		// e.g. page 3 becomes offset index 2.
		if (url == null)
		{
			return null;
		}

		String str = url.toString();

		return new URL(str);
	}

	/**
	 * function which for a certain result position within the whole results,
	 * search engine, and number of results in page, gives an approximate page
	 * number
	 *
	 * @param aPosition - position of fragment
	 * @return an approximation for the page where position is located
	 */
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * function which creates the query url for a certain search engine, search
	 * query and page number
	 *
	 * @param aQuery - query to be searched
	 * @param aPageNumber - number of page for which url is created
	 * @param aCountry - search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		// put the query in the UTF-8 charset
		String query = java.net.URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;

		// the page is selected through the result offset in the state parameter
		url += "/search?query=" + query
				+ "&v:state=root%7Croot-"
				+ (aPageNumber * kDefaultResultsPerPage)
				+ "-" + kDefaultResultsPerPage + "%7C0";
		// The state value encodes start offset and page size: page index 2 gives
		// "root%7Croot-20-10%7C0", starting at result 20.
		return new URL(url);
	}

	/**
	 * function which extracts from the document page the number of results for
	 * the search criteria
	 *
	 * @param aPage - the document
	 * @param aSEName - the name of the search engine
	 * @return A string with the number of results
	 * @throws java.lang.Exception
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception
	{
		java.util.regex.Pattern pattern = GetNoResultsRegExPattern();
		java.util.regex.Matcher matcher = pattern.matcher(aPage);

		String results = null;
		boolean resultFound = false;

		// Only the first match counts; no match reports "0".
		if (matcher.find())
		{
			results = matcher.group(1);
			resultFound = true;
			results = super.GetSearchResults(results);
		}		
		if(resultFound) 
		{
			return results;
		}
	
		return "0";
	}

	/**
	 * function which parses the document page and extracts the urls of
	 * fragments
	 *
	 * @param aPage - the document
	 * @param aResult - the vector in which to add the urls
	 * @param aCountry - the country of the search engine
	 * @return page is valid
	 * @throws java.lang.Exception
	 */
	public boolean ExtractURLsFromPage(String aPage,
			ArrayList aResult, String aCountry)
			throws Exception
	{
		// do the job
		GetURLsFromPage(aPage, aResult, aCountry);

		// GetNext always returns null here, so mNextPageURL is cleared after every page.
		mNextPageURL = GetNext(aPage, aCountry);
		// The false flag makes IsLastPage report true for every page parsed through this method.
		return IsLastPage(aResult.size(), mNextPageURL, aCountry, false);
	}

	/**
	 * function which searches within the document page for the link that gives
	 * the next page of results
	 *
	 * @param aPage - the document
	 * @param aSEName - the name of the search engine
	 * @return the link to the next page
	 * @throws Exception
	 */
	public String GetNext(String aPage, String aSEName)
			throws Exception
	{
		// No next link is scraped; paging relies only on the computed offset in GetQueryURL.
		return null;
	}

	/**
	 * add to aResult all unique urls that match in document page
	 *
	 * @param aPage
	 *            document in which to search for
	 * @param aResult
	 *            urls vector
	 * @param aCountry
	 *            - the name of the search engine
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aCountry)
			throws Exception
	{
		java.util.regex.Pattern pattern = GetUrlFromPageResultPattern();
		java.util.regex.Matcher matcher = pattern.matcher(aPage);
		// When the "Search Results" section is found, only it is scanned so links earlier in the
		// page are skipped; otherwise the whole page is scanned.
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
	 * function which checks if the hole list of pages has been finished
	 *
	 * @param aResultSize - current number of fragments from page 0 to current
	 *            page
	 * @param aNextPageURL - url to the next page
	 * @param aCountry - the country of the search engine
	 * @return true if this is the last page
	 * @throws java.lang.Exception
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aCountry, boolean aPageValid)
			throws Exception
	{
		// The result count and next link are ignored; only the validity flag decides.
		return !aPageValid;
	}

	/**
	 * get the default search engine name (without any language/country
	 * information added)
	 *
	 * @return name
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * get the image icon corresponding to search engine aCountry
	 *
	 * @param aCountry - search engine name
	 * @return image icon
	 */
	public ImageIcon GetImage(String aCountry)
	{
		// A null key uses one shared icon; other keys are cached per key from the same path.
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

	/**
	 *
	 * @param aSearchEngine which is subsearch engine key
	 * @return subsearchengine image name
	 */
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * gets the common RegExPattern that retrieves the urls for Clusty
	 *
	 * @return Pattern for Clusty search engine
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE |
					Pattern.DOTALL);
		}
		return mRegEx;
	}

	/**
	 * gets the common RegExPattern that retrieves the link to the next page
	 *
	 * @return Pattern for Clusty search engine
	 */
	private Pattern GetNextRegExPattern()
	{
		// Compiled on demand; nothing in this class calls this method.
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE |
					Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/**
	 * gets the common RegExPattern that retrieves the number of results
	 *
	 * @return Pattern for Clusty search engine
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

	/**
	 * gets the Patern that retrieves the domain urls from a Clusty results page
	 * 
	 * @return Pattern for the domain urls pattern
	 */
	private Pattern GetUrlFromPageResultPattern()
	{
		if (mUrlsResult == null)
		{
			// Group 1 is everything from the "Search Results" header to the closing html tag,
			// non-greedy with DOTALL so it may span lines.
			mUrlsResult = Pattern.compile("div\\s+class=\"header\">Search Results(.*?)" +
					"</html>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mUrlsResult;
	}
}
