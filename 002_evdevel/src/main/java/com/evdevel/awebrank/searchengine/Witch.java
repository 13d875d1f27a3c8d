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
 * Parser for Witch result pages. It pages by result offset and uses ISO-8859-1 for both query and
 * result text.
 */
public class Witch extends SearchEngine implements 
	ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
	ISearchEngineParser, ISubmitter, ISearchEngineTitleDescription {

	// Default number results per page
	private static final int kDefaultResultsPerPage = 10;

	// Internal name of search engines collection
	private static final String kName = " Witch";

	// Image display for search engines
	private static final String kImagePath = 
		"com/evdevel/awebrank/searchengine/witch.gif";

	// Compiled regular expressions for parsing URLs
	private static final String kRegEx = "(?:<FONT\\s+Size=[^>]*?>|<br><br>)\\s*<a\\s+href=\"(.*?)\"\\s*TARGET=\"_NEW\">\\s*(.*?)\\s*</a>(?:(?:(?!(?:<FONT\\s+Size=[^>]*?>|<br><br>)\\s*<a\\s+href=).)*?<br>\\s*<font\\s+size=\"\\-1\">\\s*(.*?)\\s*</font><br>)?";
	/**
	 * Shared by all instances and compiled lazily by GetRegExPattern.
	 */
	private static Pattern mRegEx;

	// Search engine name
	private static final String kSEName = "Witch";

	// Search engine base URL
	private final static String kSEURL = "http://www.witch.de";

	// Creates a ISearchEngine structure
	public Witch() {
		// Add search engine properties
		AddSubSearchEngine(kSEName, kImagePath, "de", "de",
						   false, false, "gen");
	}


	public String GetDisplayName(String subIdentifier) {
		return kSEName;
	}

	public String GetCategory(String subIdentifier) {
		return mProperties.get(subIdentifier).
			getCategory();		
	}

	public String[] GetLanguage(String subIdentifier) {
		return mProperties.get(subIdentifier).
			getLanguage();		
	}

	public String[] GetCountry(String subIdentifier) {
		return mProperties.get(subIdentifier).
			getCountry();		
	}

	public boolean GetSearchInCountry(String subIdentifier) {
		return mProperties.get(subIdentifier).
			isSearchInCountry();		
	}

	public boolean GetSearchInLanguage(String subIdentifier) {
		return mProperties.get(subIdentifier).
			isSearchInLanguage();		
	}
	
	public java.util.ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new java.util.ArrayList();
			Enumeration e = mProperties.keys();
			while (e.hasMoreElements()) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * Get the URL for page with position 'pageNumber'
	 * @param query SER Query
	 * @param pageNumber First page is page 1
	 * @return URL
	 * @throws java.net.MalformedURLException
	 */
	public java.net.URL GetQueryURLForPageN(
            Query query, int pageNumber, String subIdentifier)
			throws MalformedURLException, UnsupportedEncodingException {
        URL queryUrl = GetQueryURL(query, 0, subIdentifier);
        if (queryUrl == null) {
            return null;
        } else if (pageNumber <= 1)
            return queryUrl;
        String queryFirst = queryUrl.toString();
        // The cn parameter is a zero-based result offset. For example, page 3 gives (3-1)*10 = 20,
        // and page 1 stays at cn=0 from GetQueryURL.
        String queryNext = 
            queryFirst.replaceAll("&cn=\\d+", "&cn=" + (pageNumber - 1) * kDefaultResultsPerPage);
        return new URL(queryNext);
    }


	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Get the URL for query (page 0)
	 * @param query SER Query
	 * @return URL
	 * @throws java.net.MalformedURLException
	 */
	public java.net.URL GetQueryURL(Query query, int pageNumber, String subIdentifier)
			throws MalformedURLException, UnsupportedEncodingException {
		// Encodes with ISO-8859-1, matching GetURLs and GetEncoding. Characters outside that
		// charset cannot be represented in the query.
		String keepThis = URLEncoder.encode(query.GetName(), "ISO-8859-1");
		String queryStr = kSEURL + "/search-result.php?searchtype=phonetisch&search=" + keepThis +
				    "&cn=" + (pageNumber * kDefaultResultsPerPage);
		return new URL(queryStr);
	}

	/**
	 * Get the number of results from web page
	 * @param pageContent Web Page
	 * @return Number of results Web Page .
	 * @throws Exception 
	 */
	public String ExtractResultsFromPage(String pageContent, String subIdentifier) throws Exception {
		// Always reports "0"; the page's result count is never read.
		return "0";
	}

	/**
	 * Fill a list with URLs from page
	 * @param page WebPage
	 * @param list Store URLs here
	 * @return true if this is the last page
	 * @throws Exception 
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList list, String subIdentifier) throws Exception {
		GetURLsFromPage(page, list, subIdentifier);
		mNextPageURL = GetNext(page, subIdentifier);
		// Passing true means a page is never reported as the last one, and GetNext always yields
		// null.
		return IsLastPage(list.size(), mNextPageURL, subIdentifier, true);
	}

	public String GetNext(String webPage,
                          String subIdentifier) throws Exception {
		return null;
	}

	public void GetURLsTitleDescriptionFromPage(String page,
                                                ArrayList list,
                                                String subIdentifier, boolean loadDescription) throws Exception {
        GetURLsFromPage(page, list, GetSearchEngineName(subIdentifier), loadDescription);
    }

	public void GetURLsFromPage(String webPage, ArrayList list,
								String subIdentifier) throws Exception {
		GetURLsFromPage(webPage, list, subIdentifier, false);
	}
		
	public void GetURLsFromPage(
            String webPage, ArrayList list, String subIdentifier, boolean loadDescription)
            throws Exception {
		// No group-order array is passed, unlike Winoo, because this pattern already captures URL,
		// title, description in that order.
		GetURLs(list, webPage, GetRegExPattern(), "ISO-8859-1", loadDescription);
	}

	public boolean IsLastPage(int numberResults,
                              String nextLink, String subIdentifier, boolean hasNextPage) throws Exception {
		return (!hasNextPage);
	}



	/**
	 * Get search engines name
	 * @return name
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * Get search engine image
	 * @return Image
	 */
	 public javax.swing.ImageIcon GetImage(String subIdentifier) {
		 if (subIdentifier == null) {
			 if (mImage == null)
				 mImage = GetImageIcon(kImagePath);
			 return mImage;
		 } else {
			 ImageIcon image = mImageObjects.get(subIdentifier);
			 if (image == null) {
				 image = GetImageIcon(kImagePath);
				 mImageObjects.put(subIdentifier, image);
			 }
			 return image;
		 }
	 }

	/**
	 * Get page URLs encoding
	 * @return String
	 */
	public String GetEncoding() {
		return "ISO-8859-1";
	}

	/**
	 * Get image path
	 * @return String
	 */
	public String GetImageName(String subIdentifier) {
		return mProperties.get(subIdentifier).
			getImagePath();
	}

	/**
	 * Returns submitter URL
	 */
	public String GetSubmissionURL(String subIdentifier) {
		return "http://www.witch.de/add.php";
	}

	public String GetGroupParent(String subIdentifier) {
		return null;
	}

	public String GetDescriptionURL(String subIdentifier) {
		return "witch.html";
	}

	public String GetImageURL(String subIdentifier) {
		return "witch.gif";
	}

	// Pattern for a result entry: URL, title, description
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx,
								Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

}
