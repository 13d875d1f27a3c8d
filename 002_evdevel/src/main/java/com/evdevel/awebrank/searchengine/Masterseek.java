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
 * Search engine class for Masterseek.
 * 
 * 
 */
public class Masterseek extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {

	/**
	 * Default number of results per page.
	 */
	private static final int kDefaultResultsPerPage = 14;

	/**
	 * Search engine name.
	 */
	private static final String kName = " Masterseek";

	/**
	 * Image for the search engine.
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";

	/**
	 * Index of Title Description and URL.
	 */
	private static final int[] kTitleDescriptionURL = new int[] { 3, 1, 2 };

	/**
	 * Regular expression to parse links.
	 */
	private static final String kRegEx = "<tr\\s+valign=\"top\">"
			+ ".*?"
			+ "<a\\s+[^>]*?>\\s*(.*?)\\s*</a>"
			+ "(?:(?:(?!<span\\s+class=\"resultCompanyURL).)*?<span[^>]*?class=\"resultNewdesc\\d+\"[^>]*?>\\s*(.*?)\\s*</span><br\\s*/>)?"
			+ ".*?" + "<span\\s+class=\"resultCompanyURL\\d+\"\\s+title=\"([^\"]*?)\">";

	/**
	 * The compiled pattern is created lazily and shared by every instance; see GetRegExPattern.
	 */
	private static Pattern mRegEx;

	/**
	 * Regular expression to get next page URL.
	 */
	private static final String kNextRegEx = "<body.*"
			+ "<input[^>]*?type=\"button\"\\s*+value=\"\\s*Next\\s*\"[^>]*?onclick=\"document\\.location\\.href='(.*?)'\"\\s*/>";

	/**
	 * The compiled pattern is created lazily and shared by every instance; see
	 * GetNextRegExPattern.
	 */
	private static Pattern mNextRegEx;

	/**
	 * Search engine name constants for this search engine.
	 */
	private static final String kSEName = "Masterseek";

	/**
	 * Search engine URLs for this search engine.
	 */
	private static final String kSEURL = "http://www.masterseek.com";

	/**
	 * Constructor.
	 */
	public Masterseek() {

		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	/**
	 * Returns the display name for a sub search engine.
	 * 
	 * @param subSearchEngineName The name of the subsearchengine.
	 * @return The full search engine name.
	 */
	public String GetDisplayName(String subSearchEngineName) {

		return kSEName;
	}

	/**
	 * Gets category for sub search engine.
	 * 
	 * @param subSearchEngineName Sub search engine name.
	 * @return Category for sub search engine.
	 * 
	 */
	public String GetCategory(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getCategory();
	}

	/**
	 * Gets the language of this search engine.
	 * 
	 * @param subSearchEngineName - name of subsearch engine.
	 * @return Language name.
	 * 
	 */
	public String[] GetLanguage(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getLanguage();
	}

	/**
	 * Gets the country of this search engine.
	 * 
	 * @param subSearchEngineName - name of subsearch engine.
	 * @return Country name.
	 * 
	 */
	public String[] GetCountry(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getCountry();
	}

	/**
	 * Returns true if search is done in specific country.
	 * 
	 * @param subSearchEngineName - name of subsearch engine.
	 * @return True/False.
	 * 
	 */
	public boolean GetSearchInCountry(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).isSearchInCountry();
	}

	/**
	 * Returns true if search is done in specific language.
	 * 
	 * @param subSearchEngineName - name of subsearch engine.
	 * @return True/False.
	 * 
	 */
	public boolean GetSearchInLanguage(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).isSearchInLanguage();
	}

	/**
	 * Retrieves a list with the names of the sub search engines contained in this search engine.
	 * 
	 * @return The list of subsearch engines.
	 * 
	 */
	public ArrayList GetSubSearchEngineList() {

		if (mSubSearchEngineList == null) {

			mSubSearchEngineList = new ArrayList();

			for (Enumeration e = mProperties.keys(); e.hasMoreElements();) {

				mSubSearchEngineList.add(e.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/**
	 * Creates a query URL for page N with this search engine.
	 * 
	 * @param query The Query object obtained from the expression in the search box.
	 * @param page Page number.
	 * @param subSearchEngineName The name of the subsearchengine used.
	 * @return The URL used for the query.
	 */
	public URL GetQueryURLForPageN(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException {

		// The first-page URL is always built (page 0) and then rewritten, so this method never
		// relies on the next-page URL stored from an earlier parse.
		URL url = GetQueryURL(query, 0, subSearchEngineName);

		if (url == null) {
			return null;
		}

		// Page 1 and any lower value share the first-page URL unchanged.
		if (page <= 1) {
			return url;
		}

		String sURL = url.toString();
		// Masterseek puts the zero-based page index in the path before "/1/", so page 3 rewrites
		// "/q/term/0/1/a.htm" to "/q/term/2/1/a.htm". Every "/digits/1/" segment is replaced, so a
		// query whose encoded text holds such a segment would be changed as well.
		sURL = sURL.replaceAll("/\\d+/1/", "/" + (page - 1) + "/1/");

		return new URL(sURL);
	}

	/**
	 * Returns number of pages for a ranking.
	 * 
	 * <p>
	 * Returns page number for search results position.
	 * </p>
	 * 
	 * @param position - result position.
	 * @return number of the page on which the result is.
	 */
	public int GetPageAproximationForPosition(int position) {

		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Creates a query URL with this search engine.
	 * 
	 * @param query The Query object obtained from the expression in the search box.
	 * @param page Page number.
	 * @param subSearchEngineName The name of the subsearchengine used.
	 * @return The URL used for the query.
	 */
	public URL GetQueryURL(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException {

		// The query is form-encoded as UTF-8, so spaces become "+" inside the path segment.
		String enc_query = URLEncoder.encode(query.GetName(), "UTF-8");

		String url = kSEURL;

		if (page == 0) {
			url = url + "/q/" + enc_query + "/0/1/a.htm?l=us";
		} else {
			// Any nonzero page reuses the next-page URL taken from the last parsed page, so
			// ExtractURLsFromPage must have run on the previous page first; before that the field
			// may still be null.
			url = mNextPageURL;
		}

		return new URL(url);

	}

	/**
	 * Extracts URL-s from the page returned by the search engine.
	 * 
	 * @param body Page content.
	 * @param list List of URL-s.
	 * @param subSearchEngineName The name of the subsearchengine used.
	 * @return true - no more pages, false - continue searching.
	 */
	public boolean ExtractURLsFromPage(String body, ArrayList list, String subSearchEngineName)
			throws Exception {

		GetURLsFromPage(body, list, subSearchEngineName);

		// The next-page URL must be saved before IsLastPage runs, because both the last-page test
		// and the next GetQueryURL call read it.
		mNextPageURL = GetNext(body, subSearchEngineName);

		// Passing true for rankForAll means only the base IsLastPage decides when paging stops.
		return IsLastPage(list.size(), mNextPageURL, subSearchEngineName, true);

	}

	/**
	 * Gets next page URL.
	 * 
	 * @param body Page content.
	 * @param subSearchEngineName The name of the subsearchengine used.
	 * @return Next page URL.
	 */
	public String GetNext(String body, String subSearchEngineName) throws Exception {

		String url = "http://www.masterseek.com";

		// LastPage keeps the link captured by the Next-button pattern; that pattern needs "<body"
		// to appear before the button.
		body = LastPage(body, GetNextRegExPattern());

		// Whitespace left in the captured onclick link is turned into "+" before the site prefix
		// is added.
		return GetNextWithPrefix(url, body.replaceAll("\\s+", "+"));

	}

	/**
	 * Extracts title, description and URL from page.
	 * 
	 * @param body Page content.
	 * @param list List of URL-s.
	 * @param subSearchEngineName The name of the subsearchengine used.
	 * @param getDescription - true to get also site description.
	 * 
	 */
	public void GetURLsTitleDescriptionFromPage(String body, ArrayList list,
			String subSearchEngineName, boolean getDescription) throws Exception {

		// The passed name is resolved to its base search engine name before parsing, but the
		// shorter GetURLsFromPage overload skips that step.
		subSearchEngineName = GetSearchEngineName(subSearchEngineName);

		GetURLsFromPage(body, list, subSearchEngineName, getDescription);
	}

	/**
	 * Extracts the URL-s from the page returned by the search engine.
	 * 
	 * @param body Page content.
	 * @param list List of URL-s.
	 * @param subSearchEngineName The name of the subsearchengine used.
	 * 
	 */
	public void GetURLsFromPage(String body, ArrayList list, String subSearchEngineName)
			throws Exception {

		GetURLsFromPage(body, list, subSearchEngineName, false);
	}

	/**
	 * Extracts URL-s from page.
	 * 
	 * @param body Page content.
	 * @param list List of URL-s.
	 * @param subSearchEngineName The name of the subsearchengine used.
	 * @param getDescription - true to get also site description.
	 * 
	 */
	public void GetURLsFromPage(String body, ArrayList list, String subSearchEngineName,
			boolean getDescription) throws Exception {

		GetURLs(list, body, GetRegExPattern(), "UTF-8", getDescription, kTitleDescriptionURL);
	}

	/**
	 * Tests if it's last page.
	 * 
	 * @param urlCount - url count.
	 * @param nextPageURL - next page URL.
	 * @param subSearchEngineName - subsearch engine name.
	 * @param rankForAll - if true it rank for all URLs.
	 * 
	 * @return - True if it's last page.
	 * 
	 */
	public boolean IsLastPage(int urlCount, String nextPageURL, String subSearchEngineName,
			boolean rankForAll) throws Exception {

		// When rankForAll is false this always reports the last page, so only one page is read.
		return IsLastPage(urlCount, nextPageURL) || !rankForAll;

	}

	// -----------------------------------------------------------------------------------------
	// Other methods
	// -----------------------------------------------------------------------------------------

	/**
	 * Returns the name of the search engine.
	 * 
	 * @return The name of the search engine.
	 */
	public String GetName() {

		return kName;
	}

	/**
	 * Gets Image for search engine or for subsearch engine.
	 * 
	 * @param subSearchEngineName - name of subsearch engine or null for parent search engine.
	 * 
	 * @return Image for search engine or for subsearch engine.
	 * 
	 */
	public ImageIcon GetImage(String subSearchEngineName) {

		// A null name means the parent engine; its icon is cached on its own, apart from the
		// per-sub-engine map.
		if (subSearchEngineName == null) {

			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}

		String imageName = kImagePath;

		// Every sub-engine uses the same image path, but each name still gets its own cached icon.
		ImageIcon imageIcon = mImageObjects.get(subSearchEngineName);

		if (imageIcon == null) {

			imageIcon = GetImageIcon(imageName);

			mImageObjects.put(subSearchEngineName, imageIcon);
		}

		return imageIcon;
	}

	/**
	 * Gets the encoding used on result page.
	 * 
	 * @return Encoding.
	 */
	public String GetEncoding() {

		return "UTF-8";
	}

	/**
	 * Gets the image path.
	 * 
	 * <p>
	 * Path must be used with class loader: "getClass().getClassLoader().getResource(GetImageName()).openStream()"
	 * </p>
	 * 
	 * 
	 * @param subSearchEngineName - name of subsearch engine.
	 * @return Path of image for this search engine.
	 * 
	 */
	public String GetImageName(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getImagePath();
	}

	/**
	 * Gets regular expression pattern.
	 * 
	 * @return Pattern.
	 * 
	 */
	private Pattern GetRegExPattern() {

		// The pattern is compiled on first use. The field is static and the check is not
		// synchronized, so two threads may each compile it once; both results are the same.
		if (mRegEx == null) {

			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}

	/**
	 * Gets regular expression pattern.
	 * 
	 * @return Pattern.
	 * 
	 */
	private Pattern GetNextRegExPattern() {

		if (mNextRegEx == null) {

			mNextRegEx = Pattern
					.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegEx;
	}
}
