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
 * Search engine adapter for <a href="http://www.cometquery.com">http://www.cometquery.com</a>
 */
public class CometQuery extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " CometQuery";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/cometquery.gif";
	/**
	 * Group 1 is the result link, group 2 its title and the optional group 3 the text of the "ds"
	 * span. DOTALL lets ".*?" span line breaks between the table row and the link.
	 */
	private static final String kRegEx = "<tbody>\\s*<tr>.*?<a\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)\\s*</a>(?:(?:(?!<tbody>).)*?<span\\s+class=\"ds\">\\s*(.*?)\\s*</span>)?";
	private static Pattern mRegEx = null;
	/**
	 * The greedy "html.*" makes the capture the last href before the "Next Results" text.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\"[^>]*?>\\s*Next\\s+Results";
	private static Pattern mNextRegEx = null;

	private static final String kSEName = "CometQuery";
	private static final String kSEURL = "http://www.cometquery.com/fast.php";

	/**
	 * Registers the sub search engines.
	 */
	public CometQuery() {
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
		// The list is built once from the keys of mProperties and then cached. Sub engines
		// registered after the first call do not appear in it.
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
		// The base URL is always built as page 0 so it holds the fresh query string and never the
		// stored next-page link.
		URL baseUrl = this.GetQueryURL(query, 0, engine);
		if (baseUrl == null) {
			return null;
		}
		// Page 1 and below (including 0 and negatives) map to the plain first-page URL with no
		// offset.
		if (page <= 1) {
			return baseUrl;
		}
		String url = baseUrl.toString();
		// Page numbers are 1-based and each page holds kDefaultResultsPerPage results, so the
		// offset is the index of the first result on that page: page 3 gives start=(3-1)*10=20.
		url += "&start=" + ((page - 1) * kDefaultResultsPerPage);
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
		// Only page 0 builds a URL from the query. Any other value reuses mNextPageURL from the
		// last ExtractURLsFromPage call, so pages must be fetched in order.
		if (page == 0) {
			url += "?s=" + q;
		} else {
			url = mNextPageURL;
		}
		return new URL(url);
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
		// The next link must be stored here, after the results are parsed, because GetQueryURL
		// reads mNextPageURL for every page after the first.
		mNextPageURL = GetNext(pageData, engine);
		return IsLastPage(urls.size(), mNextPageURL, engine, true);
	}

	/**
	 * From [ISearchEngine2]
	 */
	public String GetNext(String pageData, String engine) throws Exception {
		// Whitespace in the captured link is folded to "+" before the site prefix is added, so a
		// link split across lines still forms one URL.
		return GetNextWithPrefix(kSEURL, LastPage(pageData, GetNextRegExPattern()).replaceAll("\\s+", "+"));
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
		// The pattern is compiled once, on first use, and then shared by all instances through the
		// static field.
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
}
