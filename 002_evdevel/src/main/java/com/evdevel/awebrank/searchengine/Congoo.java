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
 * Search engine adapter for <a href="http://www.congoo.com">http://www.congoo.com</a>
 */
public class Congoo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Congoo";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/congoo.gif";
	/**
	 * The repeated non-capturing group skips any href prefix up to its last "&amp;u=", so group 1
	 * is the text after it. Group 2 is the title and the optional group 3 the resultSummary span.
	 */
	private static final String kRegEx = "<tr><td\\s+colspan=\"\\d+\"><FONT[^>]*?><a\\s+id=\"\\s*resultTitle\\d+\"\\s+href=\"(?:[^\"]*?&amp;u=)*(.*?)\">(.*?)</a>(?:(?:(?!<a\\s+id=\"\\s*resultTitle).)*?<span\\s+id=\"\\s*resultSummary\\d+\"[^>]*?>(.*?)</span>)?";
	private static Pattern mRegEx = null;
	/**
	 * The greedy "html.*" makes the capture the last href before the bold "Next" text.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\">\\s*<b>Next";
	private static Pattern mNextRegEx = null;
	/**
	 * Group 1 is the total in text such as "1 - 10 of about 1,234 Results". The range numbers
	 * before it are only matched so the right number is found.
	 */
	private static final String kNoResultsRegEx = "\\d+\\s*\\-\\s*\\d+\\s+of\\s+about\\s+(.*?)\\s+Results";
	private static Pattern mNoResultsRegEx = null;

	private static final String kSEName = "Congoo";
	private static final String kSEURL = "http://www.congoo.com";

	/**
	 * Registers the sub search engines.
	 */
	public Congoo() {
		super();

		// Add standard search engine.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	/**
	 * From [ISearchEngine]
	 */
	public String GetDisplayName(String engine) {
		return kSEName;
	}

	/**
	 * From [ISearchEngine]
	 */
	public String GetCategory(String engine) {
		return mProperties.get(engine).getCategory();
	}

	/**
	 * From [ISearchEngine]
	 */
	public String[] GetLanguage(String engine) {
		return mProperties.get(engine).getLanguage();
	}

	/**
	 * From [ISearchEngine]
	 */
	public String[] GetCountry(String engine) {
		return mProperties.get(engine).getCountry();
	}

	/**
	 * From [ISearchEngine]
	 */
	public boolean GetSearchInCountry(String engine) {
		return mProperties.get(engine).isSearchInCountry();
	}

	/**
	 * From [ISearchEngine]
	 */
	public boolean GetSearchInLanguage(String engine) {
		return mProperties.get(engine).isSearchInLanguage();
	}

	/**
	 * From [ISearchEngine]
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mProperties.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * From [ISearchEngine2]
	 */
	public URL GetQueryURLForPageN(Query query, int page, String engine) throws MalformedURLException, UnsupportedEncodingException {
		// The base URL is always built as page 0 so it holds the query and not the stored
		// next-page link.
		URL baseUrl = this.GetQueryURL(query, 0, engine);
		if (baseUrl == null) {
			return null;
		}
		if (page <= 1) {
			return baseUrl;
		}
		String url = baseUrl.toString();
		// Here the page number is passed as it is, not as a result offset: page 3 appends pid=3.
		url += "&pid=" + page;
		return new URL(url);
	}

	/**
	 * From [ISearchEngine2]
	 */
	public int GetPageAproximationForPosition(int pos) {
		return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
	}

	/**
	 * From [ISearchEngine2]
	 */
	public URL GetQueryURL(Query query, int page, String engine) throws MalformedURLException, UnsupportedEncodingException {
		String q = URLEncoder.encode(query.GetName(), "UTF-8");
		String url = kSEURL;
		if (page == 0) {
			// Only page 0 builds a URL from the query. Other pages reuse mNextPageURL, which
			// ExtractURLsFromPage sets from the previous page.
			url += "/web?query=" + q;
		} else {
			url = mNextPageURL;
		}
		return new URL(url);
	}

	/**
	 * Extract the number of results from page data.
	 *
	 * @param pageData	[IN] String containing the page contents.
	 * @param engine	Engine name.
	 * @return (String) The number of results
	 * @throws Exception
	 */
	public String ExtractResultsFromPage(String pageData, String engine) throws Exception {
		// This default is what the caller gets when the page has no count text.
		String resultsStr = "0";
		String result = null;
		Pattern regEx = GetNoResultsRegExPattern();

		Matcher mrExactOutput = regEx.matcher(pageData);

		// The first match is passed to GetSearchResults for conversion. If nothing matches, the
		// literal "0" is returned.
		if (mrExactOutput.find()) {
			resultsStr = mrExactOutput.group(1);
			result = GetSearchResults(resultsStr);
			return result;
		}

		return resultsStr;
	}

	/**
	 * Extract the analyzed URLs from the current page data.
	 *
	 * @param pageData	String containing the page contents.
	 * @param urls	[OUT] The URLs are stored here.
	 * @param engine	Engine to be used for processing (if it provides a larger
	 *					set of results).
	 * @return True if this is the last page, false otherwise.
	 * @throws Exception
	 */
	public boolean ExtractURLsFromPage(String pageData, ArrayList urls, String engine) throws Exception {
		GetURLsFromPage(pageData, urls, engine);
		// The stored link is what GetQueryURL uses for every page after the first.
		mNextPageURL = GetNext(pageData, engine);
		return IsLastPage(urls.size(), mNextPageURL, engine, true);
	}

	/**
	 * From [ISearchEngine2]
	 */
	public String GetNext(String pageData, String engine) throws Exception {
		// The captured link is joined to the site prefix. Whitespace in it is left as it is.
		return GetNextWithPrefix(kSEURL, LastPage(pageData, GetNextRegExPattern()));
	}

	/**
	 * From [ISearchEngineTitleDescription]
	 */
	public void GetURLsTitleDescriptionFromPage(String pageData, ArrayList urls, String engine, boolean getDescription) throws Exception {
		GetURLsFromPage(pageData, urls, GetSearchEngineName(engine), getDescription);
	}

	/**
	 * Extract the URLs of the results from the downloaded page.
	 *
	 * @param pageData Page downloaded from search engine.
	 * @param urls [IN/OUT] The URLs (Result objects) should be
	 *		added to this list.
	 * @param engine The name the search engines result to filter.
	 *		For general search engines, this is not used.
	 *
	 * @throws Exception
	 */
	public void GetURLsFromPage(String pageData, ArrayList urls, String engine) throws Exception {
		GetURLsFromPage(pageData, urls, engine, false);
	}

	/**
	 * Extract the URLs of the results from the downloaded page.
	 *
	 * @param pageData Page downloaded from search engine.
	 * @param urls [IN/OUT] The URLs (Result objects) should be
	 *		added to this list.
	 * @param engine The name the search engines result to filter.
	 *		For general search engines, this is not used.
	 * @param getDescription get inner description or not
	 *
	 * @throws Exception
	 */
	public void GetURLsFromPage(String pageData, ArrayList urls,
								String engine, boolean getDescription)
					throws Exception {
		GetURLs(urls, pageData, GetRegExPattern(), "UTF-8", getDescription);
	}

	/**
	 * From [ISearchEngine].
	 */
	public boolean IsLastPage(int numberOfResultsOnLastPage, String mNextPageURL, String engine, boolean ignoreLastPage) throws Exception {
		// ignoreLastPage shoud be always TRUE here
		return IsLastPage(numberOfResultsOnLastPage, mNextPageURL) || !ignoreLastPage;
	}

	/**
	 * From [ISearchEngine]
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * From [ISearchEngine]
	 */
	public ImageIcon GetImage(String engine) {

		// If search engine does not have any subsearch engines
		// return single icon.
		if (engine == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}

		// Try to get this search engine icon.
		ImageIcon imgIcon = mImageObjects.get(engine);
		if (imgIcon == null) {
			imgIcon = GetImageIcon(kImagePath);
			mImageObjects.put(engine, imgIcon);
		}
		return imgIcon;
	}

	/**
	 * From [ISearchEngine]
	 */
	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * From [ISearchEngine]
	 */
	public String GetImageName(String engine) {
		return mProperties.get(engine).getImagePath();
	}

	/**
	 * Get the Regular Expresion pattern for searching the results.
	 * If it hasn't been initialized first, do it now.
	 *
	 * @return (Pattern) The RegEx pattern.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	/**
	 * Get the Regular Expresion pattern for the next page link.
	 * If it hasn't been initialized first, do it now.
	 *
	 * @return (Pattern) The RegEx pattern.
	 */
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/**
	 * Get the Regular Expression Pattern for searching
	 * the number of results.
	 * @return (Pattern) The RegEx pattern.
	 */
	private Pattern GetNoResultsRegExPattern() {
		// The pattern is compiled on first use and kept in a static field, so all instances share
		// it.
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
