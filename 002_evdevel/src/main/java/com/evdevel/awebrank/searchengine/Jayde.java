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
 * The Jayde class wraps the download and parsing of search results from a search engine.
 * <br><br>
 * Methods overridden: GetDisplayName, GetCategory, GetLanguage, GetCountry, GetSearchInCountry,
 * GetSearchInLanguage, GetSubSearchEngineList, GetPageAproximationForPosition,
 * GetQueryURL, ExtractResultsFromPage, ExtractURLsFromPage, GetName, GetImage, GetEncoding,
 * GetSubmissionURL.
 * <br><br>
 * Overrides methods defined in SearchEngine.
 */
public class Jayde extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
		/** The number of results per page */
	private static final int kDefaultResultsPerPage = 25;

	/** The search engine's internal name. */
	private static final String kName = " Jayde";

	/** The path to the search engine's flag. */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/jayde.gif";

	/** The regular expression used to parse the urls. */
	private static final String kRegEx =   "<!-- Item Start -->\\s*\\d+.*?<br>\\s+<a\\s+href=\"(.*?)\"\\s+class=\"site\"";		

	/** The cached regular expression. */
	private Pattern mRegEx;

	/** The regular expression used to parse for the next page */
	private static final String kNextRegEx = "<html.*<A\\s+HREF=\"(.*?)\"\\s+class=\"next\"><strong>";
	
	/** The regular expression used to parse for the next page */
	private Pattern mNextRegEx;

	/** The regular expression used to parse the number of results */
	private static final String kNoResultsRegEx = "</strong>\\s+[(](.*?)total\\s+entries\\s+found[)]</td>";

	/** The regular expression used to parse the number of results */
	private Pattern mNoResultsRegEx;

	/**
	 * The contructor.
	 */
	public Jayde()
	{
		// Registers "Jayde" as the only sub-engine ("en", "us", category "gen"), with the
		// search-in-country flag off, unlike Izito.
		AddSubSearchEngine("Jayde", kImagePath, "en", "us", false, false, "gen");
	}

	/**
	 * Returns the search engine's locale-specific display name.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return the search engine's locale-specific display name.
	 */
	public String GetDisplayName(String aSearchEngineName)
	{
		// Returns a fixed name for every key, without any language or country suffix.
		return "Jayde";
	}

	/**
	 * Returns the search engine's category.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return the search engine's category.
	 */
	public String GetCategory(String aSearchEngineName)
	{
		// Throws a NullPointerException for an unregistered name, because get returns null.
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCategory();
	}
	/**
	 * Returns the search engine's language.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return the search engine's language.
	 */
	public String[] GetLanguage(String aSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getLanguage();
	}
	/**
	 * Returns the search engine's country.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return the search engine's country.
	 */
	public String[] GetCountry(String aSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCountry();
	}

	/**
	 * Returns whether the search is in the search engine's country.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return whether the search is in the search engine's country.
	 */
	public boolean GetSearchInCountry(String aSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInCountry();
	}

	/**
	 * Returns whether the search is in the search engine's language.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return whether the search is in the search engine's language.
	 */
	public boolean GetSearchInLanguage(String aSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInLanguage();
	}

	/**
	 * Returns a list of other search engines that this search engine wraps.
	 *
	 * @return a list of other search engines.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built lazily from mImagePaths on the first call and never rebuilt afterwards.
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
	 * Returns the URL with the query results given a query.
	 *
	 * @param aQuery contains the query.
	 * @param aPageNumber the number of the queried page.
	 * @param aSearchEngine the user selected country.
	 * @return the URL with query results.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngine) throws MalformedURLException, UnsupportedEncodingException
	{
		// Starts from the first-page URL, built with page 0, so the result does not depend on
		// mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aSearchEngine);
		if(url == null)
			return null;
		
		String str = url.toString();
		// The offset uses 25 results per page. Page 1 gives r=0 and page 3 gives r=50. Page 0
		// would give r=-25.
		str = str + "&r=" + (aPageNumber - 1) * 25;
		return new URL(str);
	}	
	
	/**
	 * Returns the page number that contains a specific result.
	 *
	 * @param aPosition the search engine position. Regular web search result without any "sponsored", inline, etc. links.
	 * @return the page aproximation.
	 */
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/**
	 * Returns the URL with the query results given a query.
	 *
	 * @param aQuery contains the query.
	 * @param aPageNumber the number of the queried page.
	 * @param aSearchEngine the user selected country.
	 * @return the URL with query results.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngine) throws MalformedURLException, UnsupportedEncodingException
	{
		// Encoded as ISO-8859-1 to match GetEncoding. Characters outside that set become '?'.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = "http://directory.jayde.com";
		// Any page number other than 0 reuses mNextPageURL. That field is only set by
		// ExtractURLsFromPage, so the pages must be parsed in order.
		if(aPageNumber == 0)
			url += "/search?a=0&query=" + query + "&search=search";           
		else
			url =  mNextPageURL;
		
		return new URL(url);		
	}

	/**
	 * Extracts the number of results from the page.
	 *
	 * @param aPage the string representation of the page.
	 * @param aSearchEngine the user selected country.
	 * @return the number of results as a string
	 */
	public String ExtractResultsFromPage(String aPage, String aSearchEngine) throws Exception
	{
		// Reads the number inside "(X total entries found)". Only the first match counts.
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		if(matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		// Returns "0" when the label is missing.
		return "0";
	}

	/**
	 * Extracts results from the page.
	 *
	 * @param aPage the string representation of the page.
	 * @param aResult is a list where results will be stored. When starting all the results are empty.
	 * @param aSearchEngine the user selected country.
	 * @return whether the page contains more results.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngine) throws Exception
	{
		// Collects the URLs first, then stores the next link for GetQueryURL, then checks whether
		// this is the last page, in that order.
		GetURLsFromPage(aPage, aResult, aSearchEngine);
		mNextPageURL = GetNext(aPage, aSearchEngine);
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngine, false);
	}

	/**
	 * Gets the search engine's internal name.
	 *
	 * @return the search engine's internal name.
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * Gets image icon representing the search engine.
	 *
	 * @param aSearchEngine the user selected country.
	 * @return the image icon representing the search engine.
	 */
	public ImageIcon GetImage(String aSearchEngine)
	{
		// A null key uses the shared mImage. Other keys are cached one by one in mImageObjects,
		// all loaded from kImagePath.
		if(aSearchEngine == null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;		
		}
		
		ImageIcon image = mImageObjects.get(aSearchEngine);
		if(image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aSearchEngine, image);
		}
		
		return image;
	}

	/**
	 * Gets the search engine's encoding.
	 *
	 * @return the search engine's encoding.
	 */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}
	
	/**
	 * Returns the search engine's image path.
	 *
	 * @param aSearchEngine the user selected country.
	 * @return the search engine's image path.
	 */
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	/**
	 * Returns the URL of the next page to be parsed.
	 *
	 * @param aPage the string representation of the page.
	 * @param aSearchEngine the user selected country.
	 * @return the URL of the next page.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 */
	public String GetNext(String aPage, String aSearchEngine) throws Exception
	{
		// The greedy "<html.*" with DOTALL picks the last anchor with class "next", and relative
		// links are prefixed with the directory host. Unlike Izito, whitespace in the link is left
		// as it is.
		return GetNextWithPrefix("http://directory.jayde.com", LastPage(aPage, GetNextRegExPattern()));
	}

	/**
	 * Gets a list of URL from the search engine's results.
	 *
	 * @param aPage the string representation of the page.
	 * @param aResult is a list where results will be stored. When starting all the results are empty.
	 * @param aSearchEngine the user selected country.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngine) throws Exception
	{	
		// Each result link is the "site" anchor after an "Item Start" marker and its item number.
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	/**
	 * Returns whether it is the last page of results.
	 * Overrides the method defined in SearchEngine.
	 *
	 * @param aCount the number of results found so far.
	 * @param aNextPage the URL of the next page.
	 * @param aSearchEngine the user selected country.
	 * @param aFoundNew whether to verify for new results.
	 * @return whether it is the last page of results.
	 */
	public boolean IsLastPage(int aCount, String aNextPage, String aSearchEngine, boolean aFoundNew) throws Exception
	{
		// The engine name and aFoundNew are ignored; only the count and the next link decide.
		return IsLastPage(aCount, aNextPage);
	}

	/**
	 * Returns the URL of the page used to submit a web site to this search engine.
	 * Required method defined in the ISubmitter interface.
	 *
	 * @param aSearchEngineName the string representation of the search engine.
	 * @return the URL of the page used to submit a web site to this search engine.
	 */
	public String GetSubmissionURL(String aSearchEngineName)
	{
		return "http://dir.jayde.com/cgi-bin/submit.cgi";
	}

	/**
	 * Returns null since this search engine doesn't have a parent.
	 *
	 * @param aSearchEngineName the string representation of the search engine.
	 * @return null.
	 */
	public String GetGroupParent(String aSearchEngineName)
	{
		return null;
	}
	
	/** 
	 * Gets the URL of the description page for the search engine.
	 *
	 * @param aSearchEngineName the string representation of the search engine.
	 * @return the URL of the description page for the search engine.
	 */
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "jayde.html";
	}
	
	/** 
	 * Gets the URL of the image used for the search engine.
	 *
	 * @param aSearchEngineName the string representation of the search engine.
	 * @return the URL of the image used for the search engine.
	 */
	public String GetImageURL(String aSearchEngineName)
	{
		return "jayde.gif";
	}
	
	/**
	 * Returns the cached regular expression used to parse the urls.
	 *
	 * @return the cached regular expression used to parse the urls.
	 */
	private Pattern GetRegExPattern()
	{
		// Compiled once per instance and then reused. CASE_INSENSITIVE lets "HREF" and "href" both
		// match.
		if(mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	/**
	 * Returns the cached regular expression used to parse for the next page.
	 *
	 * @return the cached regular expression used to parse for the next page.
	 */
	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	

	/**
	 * Returns the cached regular expression used to parse for the no results label.
	 *
	 * @return the cached regular expression used to parse for the no results label.
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
