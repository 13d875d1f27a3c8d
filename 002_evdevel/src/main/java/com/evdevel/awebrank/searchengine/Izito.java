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
 * The Izito class wraps the download and parsing of search results from a search engine.
 * <br><br>
 * Methods overridden: GetDisplayName, GetCategory, GetLanguage, GetCountry, GetSearchInCountry,
 * GetSearchInLanguage, GetSubSearchEngineList, GetPageAproximationForPosition,
 * GetQueryURL, ExtractResultsFromPage, ExtractURLsFromPage, GetName, GetImage, GetEncoding.
 * <br><br>
 * Overrides methods defined in SearchEngine.
 */
public class Izito extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
	/** The number of results per page */
	private static final int kDefaultResultsPerPage = 10;

	/** The search engine's internal name. */
	private static final String kName = "Izito Engines";

	/** The path to the search engine's flag. */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";

	/** The regular expression used to parse the urls. */
	private static final String kRegEx = "<div\\s+class=\"title_up\">\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"title\"";

	/** The cached regular expression. */
	private Pattern mRegEx;

	/** The regular expression used to parse for the next page */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><u>Next";

	/** The regular expression used to parse for the next page */
	private Pattern mNextRegEx;

	/** The regular expression used to parse the number of results */
	private static final String kNoResultsRegEx = "Page\\s+<strong>\\d+</strong>\\s+of\\s+about\\s+<strong>(.*?)</strong>\\s+results";

	/** The regular expression used to parse the number of results */
	private Pattern mNoResultsRegEx;

	/** The URL of the search engine. */
	private static final String kSEURL = "http://www.izito.com";

	/**
	 * The contructor.
	 */
	public Izito()
	{
		// Registers the single sub-engine "Izito" under language "en" and country "us", using the
		// shared flag image and category "gen". Later lookups in mProperties and mImagePaths use
		// this name as the key.
		AddSubSearchEngine("Izito", kImagePath, "en", "us", true, false, "gen");
	}

	/** 
	 * Initializes the search engine's properties.
	 */
	public void Init()
	{
		// Fills the country and language tables from the image paths and properties registered in
		// the constructor, so it must run after construction.
		InitCountryLanguage(mImagePaths, mProperties);
	}

	/**
	 * Returns the search engine's non locale-specific display name.
	 *
	 * @param aDisplayName the search engine's name.
	 * @return the search engine's non locale-specific display name.
	 */
	public String GetDisplayName1(String aDisplayName)
	{
		// The argument is ignored, so every key yields the same base name before the language and
		// country are appended.
		return "Izito";
	}

	/**
	 * Returns the URL with the query results given a query.
	 *
	 * @param aQuery contains the query.
	 * @param aPageNumber the number of the queried page.
	 * @param aCountry the user selected country.
	 * @return the URL with query results.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// When no name and option pair is found for the country, the country string itself is used
		// as the engine key and the option falls back to 0. The URL then ends with
		// "&where=web_izito".
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}

	/**
	 * Returns the URL with the query results given a query.
	 *
	 * @param aQuery contains the query.
	 * @param aPageNumber the number of the queried page.
	 * @param aCountry the user selected country.
	 * @return the URL with query results.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Uses the same fallback as GetQueryURL1: the raw country and option 0 when no pair is
		// found.
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}

	/**
	 * Returns the URL of the next page to be parsed.
	 *
	 * @param aPage the string representation of the page.
	 * @param aCountry the user selected country.
	 * @return the URL of the next page.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 */
	public String GetNext1(String aPage, String aCountry) throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	/**
	 * Extracts the number of results from the page.
	 *
	 * @param aPage the string representation of the page.
	 * @param aCountry the user selected country.
	 * @return the number of results as a string
	 */
	public String ExtractResultsFromPage1(String aPage, String aCountry) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aCountry));
	}

	/**
	 * Extracts results from the page.
	 *
	 * @param aPage the string representation of the page.
	 * @param aResult is a list where results will be stored. When starting all the results are empty.
	 * @param aCountry the user selected country.
	 */
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aCountry) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aCountry));
	}

	/**
	 * Returns the search engine's locale-specific display name.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return the search engine's locale-specific display name.
	 */
	public String GetDisplayName(String aSearchEngineName)
	{
		String displayName = GetDisplayName1(aSearchEngineName);
		// Only the first language and the first country of the engine are shown in the display
		// name.
		displayName = AddLanguageCountryToDisplayName(displayName, aSearchEngineName, GetLanguage(aSearchEngineName)[0], GetCountry(aSearchEngineName)[0]);
		return displayName;
	}

	/**
	 * Returns the search engine's category.
	 *
	 * @param aSearchEngineName the search engine's non locale-specific name.
	 * @return the search engine's category.
	 */
	public String GetCategory(String aSearchEngineName)
	{
		// Throws a NullPointerException for a name that was never registered, because get returns
		// null. The same holds for the property getters below.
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
		// The list is built once from the keys of mImagePaths and then reused, so engines
		// registered after the first call never appear in it.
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
		int option = GetSECountryLanguageOption(this, aSearchEngine);
		return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngine, option);
	}

	/**
	 * Returns the URL with the query results given a query.
	 *
	 * @param aQuery contains the query.
	 * @param aPageNumber the number of the queried page.
	 * @param aSearchEngine the user selected country.
	 * @param aOption some extra information specific to the search engine.
	 * @return the URL with query results.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngine, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// Always builds the first-page URL with page 0, so this path never relies on mNextPageURL
		// and can be called before any page has been parsed.
		URL url = GetQueryURL(aQuery, 0, aSearchEngine, aOption);
		if(url == null)
			return null;
		// Page numbers 0 and 1 both return the first-page URL without a page parameter; page 2
		// and up ask for that page, e.g. page 2 gives "&pg=2".
		if(aPageNumber <= 1)
			return url;
		String str = url.toString();
		str = str + "&pg=" + aPageNumber;
		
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
		int option = GetSECountryLanguageOption(this, aSearchEngine);
		return GetQueryURL(aQuery, aPageNumber, aSearchEngine, option);
	}
	
	/**
	 * Returns the URL with the query results given a query.
	 *
	 * @param aQuery contains the query.
	 * @param aPageNumber the number of the queried page.
	 * @param aSearchEngine the user selected country.
	 * @param aOption some extra information specific to the search engine.
	 * @return the URL with query results.
	 * @throws MalformedURLException something is wrong with the built URL string.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngine, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// The query is percent-encoded as UTF-8, which matches GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		query = query.replaceAll("\\s+", "%20");

		// The first page is built from the query; later pages follow the parsed "Next" link.
		String url = kSEURL;
		// Any page number other than 0 returns mNextPageURL. That field is set only by
		// ExtractURLsFromPage, so the previous page must be parsed before the next one is
		// requested.
		if(aPageNumber==0)
		{
			url += "/?q=" + query + "&s=all&a=all";
			// Option 2 limits the search to "us". Every other option value, including the fallback
			// 0, searches "web_izito".
			if(aOption == 2)
				url += "&where=us";
			else
				url += "&where=web_izito";
		}
		else
			url = mNextPageURL;	
		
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
		// The count is taken from the "Page N of about X results" label. Only the first match is
		// used.
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		if(matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		// A page without the label, such as a page with no hits or a changed layout, reports "0"
		// rather than failing.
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
		// The order matters here. Results are collected first, then the next-page link is stored
		// for the following GetQueryURL call, and then the total count and that link decide
		// whether this is the last page.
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
		// A null key shares one cached icon held in mImage. Named keys each get their own cached
		// icon, although every icon is loaded from the same kImagePath.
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
		return "UTF-8";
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
		// The "<html.*" prefix with DOTALL is greedy, so the captured link is the last "Next"
		// anchor in the page. Relative links get the site root prefixed.
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		// Whitespace left in the scraped link is turned into %20 so that it can be used to build a
		// URL.
		nextUrl = nextUrl.replaceAll("\\s+", "%20");
		return nextUrl;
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
		// Links are captured from the title anchors inside "title_up" divs. The "*?" group stops
		// at the first closing quote.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		// Runs after extraction so that it applies to every URL collected so far in aResult.
		ReplaceBInUrls(aResult);		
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
		// The engine name and aFoundNew are ignored, so the decision rests only on the count and
		// the next-page link.
		return IsLastPage(aCount, aNextPage);
	}

	/**
	 * Returns null since this search engine doesn't have a parent.
	 * Required method defined in the ISearchEngine4 interface.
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
	 * Required method defined in the ISearchEngine4 interface.
	 *
	 * @param aSearchEngineName the string representation of the search engine.
	 * @return the URL of the description page for the search engine.
	 */
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}
	
	/** 
	 * Gets the URL of the image used for the search engine.
	 * Required method defined in the ISearchEngine4 interface.
	 *
	 * @param aSearchEngineName the string representation of the search engine.
	 * @return the URL of the image used for the search engine.
	 */
	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}
	
	/**
	 * Returns the cached regular expression used to parse the urls.
	 *
	 * @return the cached regular expression used to parse the urls.
	 */
	private Pattern GetRegExPattern()
	{
		// Patterns are compiled on first use and cached per instance. CASE_INSENSITIVE and DOTALL
		// let tags match whatever their case and across line breaks.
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
