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
 * Reddit search engine.
 */
public class Reddit extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser
{
	// number of results per page
	private static final int kDefaultResultsPerPage = 25;
	// name
	private static final String kName = " Reddit";
	// image file path
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/reddit.gif";
	// RegEx used to parse the url list
	private static final String kRegEx =
		"<p\\s+class=\"title\"><a\\s+class=\"title\\s*\"\\s+href=\"" +
					"([^\"]*?)\"\\s*";
	private static Pattern mRegEx = null;
	// next URL reg ex
	private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"[^>]*?>next";
	private static Pattern mNextRegEx = null;
	// no result regex
	private static final String kNoResultsRegEx = "<div class=\"(?:summary|result-count)\">about\\s+(.*?)\\s+results";
	private static Pattern mNoResultsRegEx = null;
	// Search engine name
	private static final String kSEName = "Reddit";
	// Search engine url
	private static final String kSEURL = "http://www.reddit.com";

	public Reddit()
	{
		super();
		// A single sub engine is registered: English language, US country, general category.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	/**
	 * Gets the search engine display name.
	 * The strSEName parameter is ignored by many search engine classes
	 * that do not treat sub search engines.
	 * @param strSEName  the sub search engine name
	 * @return the display name
	 */
	public String GetDisplayName(String strSEName)
	{
		return kSEName;
	}


	/**
	 * Gets the search engine category: gen = general, cat = directory, mult = multimedia
	 * @param strSearchEngineName  the sub search engine name
	 * @return the category
	 */
	public String GetCategory(String strSearchEngineName)
	{
		return mProperties.get(strSearchEngineName).getCategory();
	}

	/**
	 * Gets the languages supported by this search engine
	 * @param strSearchEngineName  the sub search engine name
	 * @return array of language codes
	 */
	public String[] GetLanguage(String strSearchEngineName)
	{
		return mProperties.get(strSearchEngineName).getLanguage();
	}

	/**
	 * Gets the countries supported by this search engine
	 * @param strSearchEngineName  the sub search engine name
	 * @return array of country codes
	 */
	public String[] GetCountry(String strSearchEngineName)
	{
		return mProperties.get(strSearchEngineName).getCountry();
	}

	/**
	 * The search engine search in a specified country
	 * @param strSearchEngineName  the sub search engine name
	 * @return true of false if it will or not search in a specified country.
	 */
	public boolean GetSearchInCountry(String strSearchEngineName)
	{
		return mProperties.get(strSearchEngineName).isSearchInCountry();
	}

	/**
	 * The search engine search in a specified language
	 * @param strSearchEngineName  the sub search engine name
	 * @return true of false if it will or not search in a specified language.
	 */
	public boolean GetSearchInLanguage(String strSearchEngineName)
	{
		return mProperties.get(strSearchEngineName).isSearchInLanguage();
	}


	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration keys=mProperties.keys();

			while (keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/**
	 * Gets the query URL for the n-th result page.
	 * @param objQuery  the query
	 * @param pageN     the query page
	 * @param strSEName the name of the subsearch engine. It will be null for
	 *                  those classes that do not treat sub search engines in GetURL.
	 * @return the query URL
	 */
	public URL GetQueryURLForPageN(Query objQuery, int pageN, String strSEName)
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(objQuery, 0, strSEName);

		if (url == null)
		{
			return null;
		}

		// Page 1 and anything below it return the plain search URL with no count parameter.
		if (pageN <= 1)
		{
			return url;
		}

		String baseUrl = url.toString();
		// The offset counts results to skip: page 2 gives count=25, page 3 gives count=50.
		String str = baseUrl + "&count="+(kDefaultResultsPerPage*(pageN-1));

		return new URL(str);
	}

	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Gets the query URL for the n-th result page
	 * @param objQuery  the query
	 * @param iPageNo   the query page
	 * @param strSearchEngineName the name of the subsearch engine. It will be null for
	 *                  those classes that do not treat sub search engines in GetURL.
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 * @return the query URL
	 */
	public URL GetQueryURL(Query objQuery, int iPageNo, String strSearchEngineName)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String encodedQuery, str;

		// UTF-8 is used here to match GetEncoding.
		encodedQuery = URLEncoder.encode(objQuery.GetName(), "UTF-8");

		String strBase = kSEURL;

		if (iPageNo == 0)
		{
			str = strBase + "/search?q=" + encodedQuery;
		}
		else
		{
			// Pages after the first use the link saved by ExtractURLsFromPage from the previous
			// page. It is null when no next link was found.
			str = mNextPageURL;
		}

		return new URL(str);
	}

	/**
	 * Extracts number of results from first results page (and returns to caller),
	 * when parsing starts.
	 * @param strPage  the HTML page
	 * @param strSearchEngineName the name of the search engine
	 * @throws Exception
	 * @return number of results
	 */
	public String ExtractResultsFromPage(String strPage, String strSearchEngineName)
		throws Exception
	{
		String strResults = null;
		// The pattern is applied to the whole page. Only the first match is used.
		Matcher m = GetNoResultsRegExPattern().matcher(strPage);

		if (m.find())
		{
			strResults = GetSearchResults(m.group(1));
		}
		else
		{
			strResults = "0";
		}
		return strResults;
	}



	/**
	 * Extracts the URLs from the current page and stores the next page URL.
	 * @param strPage  the HTML page
	 * @param vcResult the hits vector
	 * @param strSearchEngineName the name of the sub search engine
	 * @throws Exception
	 * @return true if it is the last page; otherwise, false
	 */
	public boolean ExtractURLsFromPage(String strPage, ArrayList vcResult, String strSearchEngineName)
		throws Exception
	{
		this.GetURLsFromPage(strPage, vcResult, strSearchEngineName);

		// This is stored before IsLastPage so that the check and the next GetQueryURL call both
		// see the new link.
		mNextPageURL = GetNext(strPage, strSearchEngineName);

		return IsLastPage(vcResult.size(), mNextPageURL, strSearchEngineName, true);
	}

	/**
	 * Parses the HTML page and extracts the next URL.
	 * @param strPage  the HTML page
	 * @throws Exception
	 * @return next URL from page
	 */
	public String GetNext(String strPage, String strSearchEngineName)
		throws Exception
	{
		return LastPage(strPage, GetNextRegExPattern());
	}

	/**
	 * Parses the HTML page and extracts the URLs that match the search engine
	 * specific regex expression.
	 * @param strPage          the HTML page
	 * @param vcResult         the hits vector
	 * @param strSEName        the name of the subsearch engine. It will be null for
	 *                  those classes that do not treat sub search engines in GetURL.
	 * @throws Exception
	 */
	public void GetURLsFromPage(String strPage, ArrayList vcResult, String strSEName)
		throws Exception
	{
		// The captured hrefs are site-relative, so the host has to be prepended after extraction.
		GetURLs(vcResult, strPage, GetRegExPattern(), GetEncoding());
		// the URL starts with / so we add kSEURL
		AddDomainToURL(vcResult, kSEURL);
	}

	/**
	 * Determines when parsing process is finished for this search engine.
	 * <p>A parsing process is considered finished when any of the following conditions is met:</p>
	 * <ul>
	 * <li>no hits;</li>
	 * <li>numberOfHits hits</li>
	 * <li>there is no more next page</li>
	 * <li>there is an infinite loop: next page is the same as current page</li>
	 * <li>the next page is not on the same domain</li>
	 * </ul>
	 * @param iHits                   number of hits
	 * @param strNextURL              next result page URL
	 * @param strSearchEngineName               the name of the sub search engine
	 * @throws Exception
	 * @return true when it is the last page, otherwise false
	 */
	public boolean IsLastPage(int iHits, String strNextURL, String strSearchEngineName,
		boolean bDoParseTitleDescription) throws Exception
	{
		boolean lastPage = IsLastPage(iHits, strNextURL);

		// When bDoParseTitleDescription is false, every page counts as the last one, so only the
		// first page is read. ExtractURLsFromPage passes true, so paging continues until the base
		// checks stop it.
		return lastPage || !bDoParseTitleDescription;
	}

	/**
 	 * Gets the search engine's name
 	 * @return the search engine name
 	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * Returns an ImageIcon, or null if the path is invalid.
	 * @param strSearchEngineName  the key sub search engine (used by class that treat
	 *                sub search engines in GetURL)
	 * @return ImageIcon
	 */
	public ImageIcon GetImage(String strSearchEngineName)
	{
		if (strSearchEngineName==null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}

		ImageIcon img = mImageObjects.get(strSearchEngineName);
		if (img == null)
		{
			img = GetImageIcon(kImagePath);
			mImageObjects.put(strSearchEngineName, img);
		}
		return img;
	}

	/**
	 * Gets the search engine page encoding
	 * @return the encoding
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}

	/**
	 * Gets the image file path.
	 * @param strSearchEngineName  the subsearch engine name
	 * @return the image file path
	 */
	public String GetImageName(String strSearchEngineName)
	{
		return mProperties.get(strSearchEngineName).getImagePath();

	}

	/**
	 * The regular expression that matches the results.
	 * In this case there are 1 group:
	 * -- first group = url
	 * @return regular expression
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			String strMatch = kRegEx;
			mRegEx = Pattern.compile( strMatch, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	/**
	 * The regular expression that matches the next page URL.
	 * In this case there is 1 groups:
	 * -- first group = url
	 * @return regular expression
	 */
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			String strMatch = kNextRegEx;

			mNextRegEx = Pattern.compile( strMatch, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/**
	 * RegEx used to extract number of result from search results page
	 * In this case there is 1 group:
	 * -- first group = number of results
	 * @return regular expression
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			String strMatch = kNoResultsRegEx;

			mNoResultsRegEx = Pattern.compile( strMatch, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

}
