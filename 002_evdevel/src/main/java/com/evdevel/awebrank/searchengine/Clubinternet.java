package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine adapter that builds French result-page URLs for the "Clubinternet" sub engine and
 * scrapes result URLs, the next-page link and the total result count from the returned HTML.
 */
public class Clubinternet extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngine4
{

	// default number of results for a page
	private static final int kDefaultResultsPerPage = 10;

	// search engine name
	private static final String kName = "Clubinternet Engines";

	// RegEx to match URLs from the search engine results page
	private static final String kRegEx = "<li\\s+about=\"r\\d+\">(?:<div\\s+class=\"indent\">)*<h4>\\s+" +
			"<a\\s+class=\"find\"\\s+target='_blank'\\s+href=\"[^>]*?&amp;clickedItemURN=(.*?)&amp;title=[^>]*?>";

	/**
	 * Compiled lazily from kRegEx on first use and shared by all instances; group 1 is the
	 * clickedItemURN value, which GetURLs decodes as UTF-8.
	 */
	private static java.util.regex.Pattern mRegEx = null;

	// RegEx to match next page from the search engine results page
	private static final String kNextRegEx =
			"<html.*href=\"(.*?)\"><span class=\"nextRes\">Suivant";

	/**
	 * Compiled lazily; the leading "<html.*" with DOTALL makes the match greedy over the whole
	 * page, so group 1 is the last href before the "Suivant" span.
	 */
	private static java.util.regex.Pattern mNextRegEx = null;

	// RegEx to match number of results for the search criteria
	private static final String kNoResultsRegEx =
			"</span></b>&nbsp;sur&nbsp;un\\s+total\\s+de&nbsp;<b>(.*?)</b>";
	/**
	 * Compiled lazily; group 1 is the raw total taken from the "sur un total de" text.
	 */
	private static java.util.regex.Pattern mNoResultsRegEx = null;

	// SubSearchENgine name
	private static final String kSEName = "Clubinternet";

	// search engine base URL
	private static final String kSEURL = "http://www.recherche.aol.fr/aol/";

	// search engine icon
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/club-internet.gif";

	/**
	 * constructor<br/>
	 */
	public Clubinternet()
	{
		// Registers the single sub engine under kSEName with language "fr", country "fr" and
		// category "gen"; the two flags are passed positionally to AddSubSearchEngine.
		AddSubSearchEngine(kSEName, kImagePath, "fr", "fr", true, false, "gen");
	}

	/**
	 * initialize the properties for this search engine
	 */
	public void Init()
	{
		// initialize
		InitCountryLanguage(mImagePaths, mProperties);
	}

	/**
	 * function which creates the query url for a certain search engine, search
	 * query and page number
	 *
	 * @param aQuery
	 *            query to be searched
	 * @param aPageNumber
	 *            number of page for which url is created
	 * @param aCountry
	 *            search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 * @throws java.net.MalformedURLException
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
		throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		// When the key maps to no name/option pair, the raw key is used as the engine name with
		// option 0, which selects the generic query form below.
		SENameOption se = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, se == null ? aCountry : se.mSEName, se == null ? 0 : se.mOption);
	}

	/**
	 * function which creates the query url for a certain search engine, search
	 * query and page number
	 *
	 * @param aQuery
	 *            query to be searched
	 * @param aPageNumber
	 *            number of page for which url is created
	 * @param aCountry
	 *            search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 * @throws java.net.MalformedURLException
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
		throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		// Same fallback as GetQueryURL1: an unknown key is passed through unchanged with option 0.
		SENameOption se = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, se == null ? aCountry : se.mSEName, se == null ? 0 : se.mOption);
	}

	/**
	 * get next page of results from the current page results
	 *
	 * @param aPage
	 *            - the page in which to search
	 * @param aCountry
	 *            - the name of search engine
	 * @return the url of the next page of results
	 */
	public String GetNext1(String aPage, String aCountry) throws Exception
	{
		// Translates the caller's key to the sub engine name before the next-link lookup.
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	/**
	 * extract number of results from the search engine results page
	 *
	 * @param aPage
	 *            - the page in which to search
	 * @param aCountry
	 *            - the name of search engine
	 * @return a string with the number of results
	 */
	public String ExtractResultsFromPage1(String aPage, String aCountry)
		throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aCountry));
	}

	/**
	 * search and store urls which match query from a search engine results page
	 *
	 * @param aPage - the page in which to search
	 * @param aResult - the list where to store the urls
	 * @param aCountry - the name of search engine
	 */
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aCountry)
		throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aCountry));
	}

	/**
	 *
	 * @param aSearchEngine string with clubinternet search engine key
	 * @return Clubinternet Search Engine name
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		// The base name is decorated with only the first language and first country entry, so a
		// sub engine must have at least one of each or this throws.
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine,
				GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine)
	{
		return kSEName;
	}

	/**
	 *
	 * @param aSearchEngine string with clubinternet search engine key
	 * @return Clubinternet Search Engine category
	 */
	public String GetCategory(String aSearchEngine)
	{
		// Assumes aSearchEngine is a registered key; an unknown key yields null and the getter
		// call throws NullPointerException. The same holds for the property getters below.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 *
	 * @param aSearchEngine string with clubinternet search engine key
	 * @return Clubinternet Search Engine language
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 *
	 * @param aSearchEngine - which search engine country will be returned
	 * @return - search engine country
	 */
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 *
	 * @param aSearchEngine - search if this Search engine search in country
	 * @return - true if search engine aCountry searches in country
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 *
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
	 * @return return a list of all 'Clubinternet' SubSearchEngines
	 */
	public ArrayList GetSubSearchEngineList()
	{
		java.util.Enumeration en;

		// The list is built once from the image-path keys and then cached, so sub engines added
		// after the first call are not listed.
		if (mSubSearchEngineList == null) {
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
	 * @param aQuery
	 *            query to be searched
	 * @param aPageNumber
	 *            number of page for which url is created
	 * @param aCountry
	 *            search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 * @throws java.net.MalformedURLException
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
		String aCountry) throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		// Resolves the country/language option for this key so the four-argument overload can pick
		// the query form.
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	/**
	 * function which creates the query url for a certain search engine, search
	 * query and page number
	 *
	 * @param aQuery
	 *            query to be searched
	 * @param aPageNumber
	 *            number of page for which url is created
	 * @param aCountry
	 *            search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 * @throws java.net.MalformedURLException
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
		String aCountry, int aOption) throws java.net.MalformedURLException,
			UnsupportedEncodingException
	{
		// get the base query URL
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);

		// Kept so a null base URL is passed on instead of being extended.
		if (url == null) {
			return null;
		}

		// Pages 0 and 1 both map to the first results page with no page parameter.
		if (aPageNumber <= 1) {
			return url;
		}

		String str = url.toString();

		// Later pages append the page number directly, e.g. page 3 gives "...&page=3" on top of
		// the first-page URL.
		str += "&page=" + aPageNumber;

		return new URL(str);
	}

	/**
	 * function which for a certain result position within the whole results,
	 * search engine, and number of results in page, gives an approximate page
	 * number
	 *
	 * @param aPosition
	 *            - position of fragment
	 * @return an approximation for the page where position is located
	 */
	public int GetPageAproximationForPosition(int aPosition)
	{
		// Uses 10 results per page for the approximation.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * function which creates the query url for a certain search engine, search
	 * query and page number
	 *
	 * @param aQuery
	 *            query to be searched
	 * @param aPageNumber
	 *            number of page for which url is created
	 * @param aCountry
	 *            search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 * @throws java.net.MalformedURLException
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		// Looks up the option so callers without one still get the country-specific form when it
		// applies.
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	/**
	 * function which creates the query url for a certain search engine, search
	 * query and page number
	 *
	 * @param aQuery
	 *            query to be searched
	 * @param aPageNumber
	 *            number of page for which url is created
	 * @param aCountry
	 *            search engine with name identifier aCountry
	 * @return a url corresponding to the requested search engine, query and
	 *         page number
	 * @throws java.net.MalformedURLException
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		// put the query in the UTF-8 charset
		String query = java.net.URLEncoder.encode(aQuery.GetName(), "UTF-8");

		// Only page 0 builds a fresh URL; any other page number reuses the next-page link saved by
		// ExtractURLsFromPage, so pages must be fetched in order after the first.
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			// Option 2 restricts results to France and French with cr/lr; any other option uses
			// the generic form with an empty lr.
			if (aOption == 2) {
				url += "search?invocationType=topsearchbox.search&query=" + query + "&cr=countryFR&lr=lang_fr";
			} else {
				url += "search?q=" + query + "&lr=&enc=iso&invocationType=club-redir";
			}
		} else {
			// Is null until a page has been parsed, in which case building the URL fails.
			url = mNextPageURL;
		}

		return new URL(url);
	}

	/**
	 * function which extracts from the document page the number of results for
	 * the search criteria
	 *
	 * @param aPage - the document
	 * @param aSEName - the name of the search engine
	 * @return A string with the number of results
	 * @exception Exception
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
		throws Exception
	{
		java.util.regex.Pattern pattern = GetNoResultsRegExPattern();
		java.util.regex.Matcher matcher = pattern.matcher(aPage);

		String results = null;

		// Only the first occurrence is used; a page without the total text reports "0".
		if (matcher.find())
		{
			results = matcher.group(1);

			// The raw text is normalised by the shared base-class helper before being returned.
			results = super.GetSearchResults(results);
		}
		else
		{
			results = "0";
		}
		return results;
	}

	/**
	 * function which parses the document page and extracts the urls of
	 * fragments
	 *
	 * @param aPage
	 *            - the document
	 * @param aResult
	 *            - the vector in which to add the urls
	 * @param aCountry
	 *            - the country of the search engine
	 * @return page is valid
	 * @exception Exception
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aCountry)
			throws Exception
	{
		// do the job
		GetURLsFromPage(aPage, aResult, aCountry);

		// Stored so that the next GetQueryURL call with a non-zero page follows this link.
		mNextPageURL = GetNext(aPage, aCountry);
		// Passes true as the validity flag, so the result follows what IsLastPage(int, String)
		// returns.
		return IsLastPage(aResult.size(), mNextPageURL, aCountry, true);
	}

        /**
	 * function which searches within the document page for the link that gives
	 * the next page of results
	 *
	 * @param aPage
	 *            - the document
	 * @param aSearchEngineName
	 *            - the name of the search engine
	 * @return the link to the next page
	 * @throws Exception
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws
			Exception
	{
		// Relative links found here are made absolute against kSEURL.
		String next = LastPage(aPage, GetNextRegExPattern());

		return GetNextWithPrefix(kSEURL, next);
	}

        /**
	 * add to aResult all unique urls that match in document page
	 *
	 * @param aPage
	 *            document in which to search for
	 * @param aResult
	 *            urls vector
	 * @param aCountry
	 *            - the country of the search engine
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aCountry)
		throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

        /**
	 * function which checks if the hole list of pages has been finished
	 *
	 * @param aResultSize
	 *            current number of fragments from page 0 to current page
	 * @param aNextPageURL
	 *            url to the next page
	 * @param aCountry
	 *            - the country of the search engine
	 * @return true if this is the last page
	 * @exception Exception
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aCountry,
		boolean aPageValid) throws Exception
	{
		// An invalid page ends paging even when a next link exists.
		return IsLastPage(aResultSize, aNextPageURL) || !aPageValid;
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
	 * @param aCountry
	 *            search engine name
	 * @return image icon
	 */
	public ImageIcon GetImage(String aCountry)
	{
		// A null key shares one cached icon; every other key gets its own cached entry, all loaded
		// from the same image path.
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
	 * gets the common RegExPattern that retrieves the urls for Clubinternet
	 *
	 * @return Pattern for Clubinternet search engine
	 */
	private Pattern GetRegExPattern()
	{
		// The lazy init is unsynchronised; concurrent first calls may compile twice, which only
		// wastes work since the patterns are equal.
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
	 * @return Pattern for Clubinternet search engine
	 */
	private Pattern GetNextRegExPattern()
	{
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
	 * @return Pattern for Clubinternet search engine
	 */

        private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE |
	                       Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
