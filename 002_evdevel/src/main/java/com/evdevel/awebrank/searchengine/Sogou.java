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
 * Search engine adapter for Sogou, Chinese language and country, UTF-8. Pages after the first
 * follow the next link parsed from the previous page.
 */
public class Sogou extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription
{

	// default results per page
	private static final int kDefaultResultsPerPage = 10;

	// human readable name for the search engine
	private static final String kName = " Sogou";

	// path to search engine image in the .jar file
	private static final String kImagePath =
			"com/evdevel/awebrank/searchengine/sogou.gif";


	/**
	 * Its group 1 is the part between <div class="results"> and <div class="left">. Only that part
	 * is parsed, so entries outside it are skipped.
	 */
	private static Pattern mOmitSponsoredRegEx = null;

	/*
	Parsing for link, title and description in one regular expression: the first
	group is the link, the second one the title and the third one the description.
	Both the table based result layout and the <h3 class="pt"> one are matched.
	 */
	private static final String kRegEx =
			"(?:<table\\s+border=\"0\"\\s+cellpadding=\"0\"\\s+cellspacing=\"0\"\\s+id=\"\\d+\">\\s*" +
					"<tr>\\s*<td\\s+class=\"*f\"*>|<h3\\s+class=\"pt\">)" +
					".*?<a[^>]*?href=\"([^\"]*?)\"[^>]*?>(.*?)</a>\\s*(?:(?:(?!<table\\s+border=\"0\"\\s+cellpadding=\"0\"\\s+cellspacing=\"0\"\\s+id=\"\\d+\">|<h3\\s+class=\"pt\">).)*?" +
					"(?:<br>\\s*<font size=\"-1\"[^>]*?>|<div\\s+class=\"ft\"\\s+" +
					"id=\"cacheresult_summary_\\d+\">)(.*?)(?:<br>|</div>))?";

	private static Pattern mRegEx = null;

	// regex used for parsing the "next page" link from search results page
	private static Pattern mNextRegEx = null;

	// regex used for parsing the "no results" link
	// <!--resultbarnum:368000-->
	private static Pattern mNoResultsRegEx = null;

	// search engine and sub-search engines names
	private static final String kSEName = "Sogou";

	public Sogou()
	{
		super();

		// add sub-search engines
		AddSubSearchEngine(kSEName, kImagePath, "cn", "cn",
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
		URL queryUrl = GetQueryURL(query, 0, searchEngineName);
		if (queryUrl == null) {
			return null;
		}

		if (page <= 1) {
			return queryUrl;
		}

		String url = queryUrl.toString();
		// Pages 0 and 1 both give the first results page; page 4 appends "&page=4".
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

		// default url
		String urlString = "http://www.sogou.com/web";
		if (page == 0) {
			urlString += "?query=" + queryUTF8 +
					"&_asf=www.sogou.com";
		} else { // from every result page
			// Any page other than 0 depends on the next link stored by the last
			// ExtractURLsFromPage call, so pages have to be fetched in order.
			urlString = mNextPageURL;
		}

		return new URL(urlString);
	}

	// return the number of result for the current query
	public String ExtractResultsFromPage(String page, String searchEngineName)
			throws Exception
	{
		String searchResults= null;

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
		// The next link must be stored before IsLastPage, because GetQueryURL reads it for the
		// next page.
		mNextPageURL = GetNext(page, searchEngineName);
		return IsLastPage(urlList.size(), mNextPageURL, searchEngineName, true);
	}

	// get the next page link
	public String GetNext(String page, String searchEngineName) throws Exception
	{
		String next = LastPage(page, GetNextRegExPattern());
		// The next href is relative, so it gets the /web search path as its prefix.
		return GetNextWithPrefix("http://www.sogou.com/web", next);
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
		// Eliminate ads: only the part between <div class="results"> and <div class="left"> is parsed

		// clean the page
		Matcher match = GetOmitSponsoredRegExPattern().matcher(page);
		// When the results block is found, only that block is parsed; otherwise the whole page is
		// parsed.
		if (match.find()) {
			GetURLs(urlList, match.group(1), GetRegExPattern(), "UTF-8", description);
		} else { // get the URL from the web page
			GetURLs(urlList, page, GetRegExPattern(), "UTF-8", description);
		}
	}

	// check if it's the last search result page
	public boolean IsLastPage(int currentSize, String nextURL,
			String searchEngineName, boolean webPageSearch)
					throws Exception
	{
		boolean lastPage = IsLastPage(currentSize, nextURL);
		if (lastPage == true) return lastPage;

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

	// get OmitSponsored regex pattern
	private Pattern GetOmitSponsoredRegExPattern()
	{
		if (mOmitSponsoredRegEx == null) {
			mOmitSponsoredRegEx = Pattern.compile("<div\\s+class=\"results\">(.*?)<div\\s+class=\"left\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mOmitSponsoredRegEx;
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
			// Group 1 is the href of the anchor with id "sogou_next", taken as written up to the
			// first quote.
			mNextRegEx = Pattern.compile("<a\\s+id=\"sogou_next\"\\s+href=\"(.*?)\"[^>]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	// no results regex pattern
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile("<!\\-\\-resultbarnum\\:(.*?)\\-\\->", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}

}
