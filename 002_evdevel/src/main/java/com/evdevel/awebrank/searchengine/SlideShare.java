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
 * Search engine adapter for SlideShare with a single sub-search engine; page 1 is built from the
 * query, and every later page follows the next link parsed from the previous page.
 */
public class SlideShare extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription
{

	// default results per page
	private static final int kDefaultResultsPerPage = 10;

	// human readable name for the search engine
	private static final String kName = " SlideShare";

	// path to search engine image in the .jar file
	private static final String kImagePath =
			"com/evdevel/awebrank/searchengine/slideshare.gif";

	/*
	   Regex used for parsing the result links. First capturing group is the link.
	   Second one is the title of a link, and third one is the description.

       Example (sequence must be encountered as it is):

        <li class="clearfix">
        <a href="..."  title="How To Take Care For Leukemia/Cancer" id='click_page_row_863'>
          <span class="img">
          </span>
          <span class="slideshow-title">How To Take Care For Leukemia/Cancer</span>
                    <span class="dlink">

          <a href="..."  id='click_page_row_link_863'>...</a>
                    </span>

          <span class="transcript">            </span>
        </a>
        </li>

	 */
	private static final String kRegEx =
			"<li\\s+class=\"clearfix\">\\s+<a\\s+href=\"([^\"]*?)\"[^>]*?id=['\"]click_page[^>]*?>" +
					".*?<span\\s+class=\"slideshow\\-title\">(.*?)</span>" +
					"(?:(?:(?!<li\\s+class=\"clearfix\">).)*?<span class=\"transcript\">\\s*(.*?)\\s*</span>)?";
	/**
	 * Compiled lazily on first use from kRegEx with case-insensitive and DOTALL flags, so ".*?"
	 * may span line breaks between the anchor, title span and transcript span.
	 */
	private static Pattern mRegEx = null;

	// regex used for parsing the "next page" link from search results page
	private static final String kNextRegEx = "<body.*href=\"([^\"]*?)\"\\s+[^>]*?>Next";
	/**
	 * The pattern is greedy between "<body" and "href", so with DOTALL it takes the last href on
	 * the page that is directly followed by a tag ending in "Next".
	 */
	private static Pattern mNextRegEx = null;

	/*
	 * Example:
	 *
	   	<span class="result-count">1 - 10 of 1,240 results</span>
	 */
	private static final String kNoResultsRegEx =
			"<span\\s+class=\"result\\-count\">(.*?)\\s+results";
	/**
	 * Group 1 keeps the whole counter text before "results", e.g. "1 - 10 of 1,240";
	 * GetSearchResults is handed that text as it stands.
	 */
	private static Pattern mNoResultsRegEx = null;

	// search engine and sub-search engines names
	private static final String kSEName = "SlideShare";

	// search engine and sub-search engines url
	private static final String kSEURL = "http://www.slideshare.net";

	public SlideShare()
	{
		super();

		// add sub-search engines
		AddSubSearchEngine(kSEName, kImagePath, "en", "us",
				false, false, "gen");
	}

	@Override
	public String GetDisplayName(String searchEngineName)
	{
		return kSEName;
	}

	@Override
	public String GetCategory(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getCategory();
	}

	@Override
	public String[] GetLanguage(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getLanguage();
	}

	@Override
	public String[] GetCountry(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getCountry();
	}

	@Override
	public boolean GetSearchInCountry(String searchEngineName)
	{
		return mProperties.get(searchEngineName).isSearchInCountry();
	}

	@Override
	public boolean GetSearchInLanguage(String searchEngineName)
	{
		return mProperties.get(searchEngineName).isSearchInLanguage();
	}

	// return the list of sub-search engines
	@Override
	public ArrayList GetSubSearchEngineList()
	{
		// check to see if it is initialized
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration propertiesName = mProperties.keys();
			while (propertiesName.hasMoreElements()) {
				mSubSearchEngineList.add(propertiesName.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	// method that returns the search query URL for page n of search results
	public URL GetQueryURLForPageN(Query query, int page, String searchEngineName)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// The base URL is always built for page 0; the page number is appended as a separate
		// parameter, so this never depends on mNextPageURL.
		URL queryUrl = GetQueryURL(query, 0, searchEngineName);
		if (queryUrl == null) {
			return null;
		}

		// Pages 0 and 1 both give the first results page. Page 3 appends "&page=3" to the search
		// URL.
		if (page <= 1) {
			return queryUrl;
		}

		String url = queryUrl.toString();
		url += "&page=" + page;

		return new URL(url);
	}

	// return the page approximation for a given position
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	// method that returns the search query URL
	public URL GetQueryURL(Query query, int page, String searchEngineName)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String queryUTF8 = URLEncoder.encode(query.GetName(), "UTF-8");

        String urlString = kSEURL;
        if (page == 0) {
			// http://www.slideshare.net/search/slideshow?q=epic
			urlString += "/search/slideshow?searchfrom=header&q=" + queryUTF8;
        } else {
        	// Any page other than 0 reuses the next link saved by the last ExtractURLsFromPage
        	// call, so pages have to be fetched in order. If that link is null, new URL throws
        	// MalformedURLException.
        	urlString = mNextPageURL;
        }

		return new URL(urlString);
	}

	// return the number of result for the current query
	public String ExtractResultsFromPage(String page, String searchEngineName)
			throws Exception
	{
		String searchResults= null;

		// When the counter span is absent, "0" is returned rather than null.
		Matcher matchNoResults = GetNoResultsRegExPattern().matcher(page);
		if (matchNoResults.find()) {
			searchResults = GetSearchResults(matchNoResults.group(1));
		} else {
			return "0";
		}

		return searchResults;
	}

	// extract a list of URLs from the returned page
	public boolean ExtractURLsFromPage(String page, ArrayList urlList,
			String searchEngineName)
			throws Exception
	{
		GetURLsFromPage(page, urlList, searchEngineName);
		// The next link is stored before IsLastPage is called so that GetQueryURL can use it for
		// the following page.
		mNextPageURL = GetNext(page, searchEngineName);
		return IsLastPage(urlList.size(), mNextPageURL, searchEngineName, true);
	}

	// get the next page link
	public String GetNext(String page, String searchEngineName) throws Exception
	{
		String next = LastPage(page, GetNextRegExPattern());
		// Relative next links are given the site root as a prefix before they are stored.
		return GetNextWithPrefix(kSEURL, next);
	}

	// get URLs and title and description from the returned page
	public void GetURLsTitleDescriptionFromPage(String page, ArrayList list,
			String searchEngineName, boolean description)
					throws Exception
	{
		String sseName = GetSearchEngineName(searchEngineName);
		GetURLsFromPage(page, list, sseName, description);
	}

	// get URLs from the returned page
	public void GetURLsFromPage(String page, ArrayList list, String searchEngineName)
			throws Exception
	{
		GetURLsFromPage(page, list, searchEngineName, false);
	}

	// extract a list of URLs from the returned page
	public void GetURLsFromPage(String page, ArrayList urlList,
			String searchEngineName, boolean description)
					throws Exception
	{
		GetURLs(urlList, page, GetRegExPattern(), "UTF-8", description);
		// Result links are relative on this site, so the domain is added after parsing; it must
		// come after GetURLs has filled the list.
		AddDomainToURL(urlList, kSEURL);
	}

	// check if it's the last search result page
	public boolean IsLastPage(int currentSize, String nextURL,
			String searchEngineName, boolean webPageSearch)
					throws Exception
	{
		// This stops when the base check says so; otherwise it continues only for web page
		// searches.
		boolean lastPage = IsLastPage(currentSize, nextURL);
		if (lastPage == true) return lastPage;

		// A non-web-page search always stops after one page.
		return !webPageSearch;
	}

	/**
	 * Get the human readable name for this search engine
	 *
	 * @return a <code>String</code> containing the human readable name of the
	 *         search engine.
	 */
	@Override
	public String GetName()
	{
		return kName;
	}

	/**
	 * Get the icon for this search engine.
	 *
	 * @return an <code>ImageIcon</code> object loaded from the path.
	 */
	@Override
	public ImageIcon GetImage(String searchEngineName)
	{
		// check to see if is initialized
		if (searchEngineName == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}

		// get it from the list
		ImageIcon image = mImageObjects.get(searchEngineName);

		// check to see if is initialized
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(searchEngineName, image);
		}

		return image;
	}

	/**
	 * Get the page encoding for this search engine
	 *
	 * @return a <code>String</code> containing the page encoding for this search
	 *         engine.
	 */
	@Override
	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getImagePath();
	}

	// get regex pattern
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}

	// next page regex pattern
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	// no results regex pattern
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
}
