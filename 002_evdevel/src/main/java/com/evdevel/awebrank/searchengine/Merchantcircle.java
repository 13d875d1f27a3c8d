package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine class for Merchantcircle.
 * 
 * 
 */
public class Merchantcircle extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, 
		ISearchEngine4, ISearchEngineWithLocalSettings{

	/** Default number of results per page. */
	private static final int kDefaultResultsPerPage = 20;
	/** Search engine name. */
	private static final String kName = "Merchantcircle Engines";
	/** Image for the search engine. */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/merchantcircle.gif";

	/** Regular expression to get next page URL. */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"[^>]*?>Next";
	private static Pattern mNextRegEx;
	/** Regular expression to parse links. */
	private static final String kRegEx = "<td\\s+class=\"merchantInfo\"\\s*>\\s*<a\\s+[^>]*?><span\\s+class=\"listName\"[^>]*?>\\s*(.*?)\\s*</span><br\\s*/>";

	private static Pattern mRegEx;
	/** Regular expression to parse the page containing the number of results. */
	private static final String kNoResultsRegEx = "\\d+\\s*\\-\\s*\\d+\\s+of\\s+(.*?)\\s+</span>";
	private static Pattern mNoResultsRegEx;
	/** Locales. */

	private Hashtable mLocales;

	/** Search engine URLs for this search engine. */
	private static final String kSEURL = "http://www.merchantcircle.com";
	/** Search engine name constants for this search engine. */
	private static final String kSEName = "Merchantcircle";

	/**
	 * Initializes the country and language settings.
	 */
	public void Init(){
		
		// This must run before the four-argument query methods, which read the country and
		// language option.
		InitCountryLanguage(mProperties);	
	}

	/**
	 * Creates a query URL, resolving the search option from the sub search engine name.
	 * 
	 * @param query
	 *            The Query object obtained from the expression in the search box.
	 * @param page
	 *            Page number.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return The URL used for the query.
	 */
	public URL GetQueryURL1(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException {

		SearchEngine.SENameOption nameOption = GetSearchEngineNameAndSearchOption(subSearchEngineName);

		// If the name carries no option, the name is used as it is and the option is 0.
		return GetQueryURL(query, page, nameOption == null ? subSearchEngineName : nameOption.mSEName,
				nameOption == null ? 0 : nameOption.mOption);
	}

	/**
	 * Creates a query URL for page N, resolving the search option from the sub search engine name.
	 * 
	 * @param query
	 *            The Query object obtained from the expression in the search box.
	 * @param page
	 *            Page number.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return The URL used for the query.
	 */
	public URL GetQueryURLForPageN1(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException {

		SearchEngine.SENameOption nameOption = GetSearchEngineNameAndSearchOption(subSearchEngineName);

		return GetQueryURLForPageN(query, page, nameOption == null ? subSearchEngineName
				: nameOption.mSEName, nameOption == null ? 0 : nameOption.mOption);
	}

	/**
	 * Gets next page URL using the base search engine name.
	 * 
	 * @param body
	 *            Page content.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return Next page URL.
	 */
	public String GetNext1(String body, String subSearchEngineName) throws Exception {

		return GetNext(body, GetSearchEngineName(subSearchEngineName));
	}

	/**
	 * Gets the results number string using the base search engine name.
	 * 
	 * @param body
	 *            Page content.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return Results number string.
	 */
	public String ExtractResultsFromPage1(String body, String subSearchEngineName) throws Exception {

		return ExtractResultsFromPage(body, GetSearchEngineName(subSearchEngineName));
	}

	/**
	 * Extracts the URL-s from the page using the base search engine name.
	 * 
	 * @param body
	 *            Page content.
	 * @param list
	 *            List of URL-s.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 */
	public void GetURLsFromPage1(String body, ArrayList list, String subSearchEngineName)
			throws Exception {

		GetURLsFromPage(body, list, GetSearchEngineName(subSearchEngineName));
	}

	/**
	 * Creates a query URL.
	 * 
	 * @param query
	 *            The Query object obtained from the expression in the search box.
	 * @param page
	 *            Page number.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return The URL used for the query.
	 */
	public URL GetQueryURL(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException {		
	
		// The option comes from the country and language settings that Init put in place.
		return GetQueryURL(query, page, subSearchEngineName, GetSECountryLanguageOption(this, subSearchEngineName));
	}

	/**
	 * Creates a query URL for page N with this search engine.
	 * 
	 * @param query
	 *            The Query object obtained from the expression in the search box.
	 * @param page
	 *            Page number.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return The URL used for the query.
	 */
	public URL GetQueryURLForPageN(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException {

		return GetQueryURLForPageN(query, page, subSearchEngineName, GetSECountryLanguageOption(
				this, subSearchEngineName));
	}

	/**
	 * Creates a query URL for page N with this search engine.
	 * 
	 * @param query
	 *            The Query object obtained from the expression in the search box.
	 * @param page
	 *            Page number.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @param option 
	 * 					select specific search engine locale
	 * @return The URL used for the query.
	 */
	public URL GetQueryURLForPageN(Query query, int page, String subSearchEngineName, int option)
			throws MalformedURLException, UnsupportedEncodingException {


		// This always starts from the first-page URL, ignoring the stored next-page link.
		URL url = GetQueryURL(query, 0, subSearchEngineName, option);

		if (url == null) {
			return null;
		}

		if (page <= 1) {
			return url;
		}

		String sURL = url.toString();

		// The "s" parameter is a result offset of 20 per page, so page 3 adds "&s=40".
		// GetPageOptions gives 10, but paging uses 20.
		sURL = sURL + "&s=" + ((page - 1) * kDefaultResultsPerPage);

		return new URL(sURL);

	}

	/**
	 * Returns number of pages for a ranking.
	 * 
	 * <p>
	 * Returns page number for search results position.
	 * </p>
	 * 
	 * @param position
	 *            - result position.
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
	 * @param option Option specific to the search engine.
	 * @return The URL used for the query.
	 */
	public URL GetQueryURL(Query query, int page, String subSearchEngineName, int option) 
		throws MalformedURLException,   UnsupportedEncodingException {	
						
		String enc_query = URLEncoder.encode(query.GetName(), "UTF-8");
		String url = kSEURL;	
		if (page == 0) {
		url += "/search?sortedBy=None&q=" + enc_query;			
		// The "qn" locale parameter is added only for a registered locale; other names search with
		// no locale filter.
		if(mLocales != null){
			
			LocalObject localeObj = (LocalObject)mLocales.get(subSearchEngineName);
			if(localeObj != null){
				String locale = URLEncoder.encode(localeObj.GetName(),"UTF-8");
				url += "&qn=" + locale;
				
			}
		}
		
		}else{
				
		  // Any nonzero page reuses the next link from the last parsed page, so pages must be read
		  // in order.
		  url = mNextPageURL;		 
		}
		
		return new URL(url);
	}



	/**
	 * Gets the results number string (n. of sites containing search string).
	 * 
	 * @param body
	 *            Page content.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return Results number string.
	 */
	public String ExtractResultsFromPage(String body, String subSearchEngineName) throws Exception {

		String resultsString = null;
		Matcher matcher = GetNoResultsRegExPattern().matcher(body);
		boolean returnResults = false;

		if (matcher.find()) {

			resultsString = matcher.group(1);
			returnResults = true;
		}

		if (returnResults) {

			return GetSearchResults(resultsString);
		}

		return "0";
	}

	/**
	 * Extracts URL-s from the page returned by the search engine.
	 * 
	 * @param body
	 *            Page content.
	 * @param list
	 *            List of URL-s.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return true - no more pages, false - continue searching.
	 */
	public boolean ExtractURLsFromPage(String body, ArrayList list, String subSearchEngineName)
			throws Exception {

		GetURLsFromPage(body, list, subSearchEngineName);

		mNextPageURL = GetNext(body, subSearchEngineName);

		// Passing false means this always counts as the last page, so only the first page of
		// results is read per query.
		return IsLastPage(list.size(), mNextPageURL, subSearchEngineName, false);

	}

	/**
	 * Returns the display name for a sub search engine.
	 * 
	 * @param subSearchEngineName
	 *            The name of the subsearchengine.
	 * @return The full search engine name.
	 */
	public String GetDisplayName(String subSearchEngineName) {

		String name = GetDisplayName1(subSearchEngineName);
		
		// Only the first language and country entries go into the display name.
		return AddLanguageCountryToDisplayName(name,subSearchEngineName, 
		GetLanguage(subSearchEngineName)[0], GetCountry(subSearchEngineName)[0]);
	}
	
	public String GetDisplayName1(String subSearchEngineName){
		// mLocales must already hold this name; a missing entry, or a null table, throws
		// NullPointerException.
		LocalObject localeObj = (LocalObject)mLocales.get(subSearchEngineName);
		
		return kSEName + " " + localeObj.GetName();
	}

	/**
	 * Gets category for sub search engine.
	 * 
	 * @param subSearchEngineName
	 *            Sub search engine name.
	 * @return Category for sub search engine.
	 * 
	 */
	public String GetCategory(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getCategory();
	}

	/**
	 * Gets the language of this search engine.
	 * 
	 * @param subSearchEngineName -
	 *            name of subsearch engine.
	 * @return Language name.
	 * 
	 */
	public String[] GetLanguage(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getLanguage();
	}

	/**
	 * Gets the country of this search engine.
	 * 
	 * @param subSearchEngineName -
	 *            name of subsearch engine.
	 * @return Country name.
	 * 
	 */
	public String[] GetCountry(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getCountry();
	}

	/**
	 * Returns true if search is done in specific country.
	 * 
	 * @param subSearchEngineName -
	 *            name of subsearch engine.
	 * @return True/False.
	 * 
	 */
	public boolean GetSearchInCountry(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).isSearchInCountry();
	}

	/**
	 * Returns true if search is done in specific language.
	 * 
	 * @param subSearchEngineName -
	 *            name of subsearch engine.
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

			if (mLocales != null) {

				// Sub-engines for the locales are registered only on the first call, while the
				// list is still null. Locales added afterwards are not listed until the list is
				// reset. If mLocales is null, only engines added elsewhere are listed.
				for (String sublocale : (Set<String>) mLocales.keySet()) {

					// Every locale is registered as English/US in the "gen" category, whatever
					// language and country its LocalObject holds.
					AddSubSearchEngine(sublocale, kImagePath, "en", "us", false, false, "gen");
				}
			}

			mSubSearchEngineList = new ArrayList();

			for (Enumeration e = mProperties.keys(); e.hasMoreElements();) {

				mSubSearchEngineList.add(e.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/**
	 * Return list of available page options.
	 * 
	 * @return - list of page options.
	 */
	public int[] GetPageOptions(String subSearchEngineName) {

		return new int[] { 10 };
	}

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
	 * @param subSearchEngineName -
	 *            name of subsearch engine or null for parent search engine.
	 * 
	 * @return Image for search engine or for subsearch engine.
	 * 
	 */
	public ImageIcon GetImage(String subSearchEngineName) {

		if (subSearchEngineName == null) {

			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}

		// The icon path comes from the sub-engine's properties, so an unknown name throws
		// NullPointerException.
		String imagePath = mProperties.get(subSearchEngineName)
				.getImagePath();

		ImageIcon imageIcon = mImageObjects.get(subSearchEngineName);

		if (imageIcon == null) {

			imageIcon = GetImageIcon(imagePath);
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
	 * Path must be used with class loader:
	 * "getClass().getClassLoader().getResource(GetImageName()).openStream()"
	 * </p>
	 * 
	 * 
	 * @param subSearchEngineName -
	 *            name of subsearch engine.
	 * @return Path of image for this search engine.
	 * 
	 */
	public String GetImageName(String subSearchEngineName) {

		return mProperties.get(subSearchEngineName).getImagePath();
	}

	/**
	 * Gets next page URL.
	 * 
	 * @param body
	 *            Page content.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * @return Next page URL.
	 */
	public String GetNext(String body, String subSearchEngineName) throws Exception {		
		
		body = LastPage(body, GetNextRegExPattern());

		// Whitespace in the captured link becomes "%20" here, not the "+" used by other engines.
		return GetNextWithPrefix("http://www.merchantcircle.com", body.replaceAll("\\s+", "%20"));
	}

	/**
	 * Extracts the URL-s from the page returned by the search engine.
	 * 
	 * @param body
	 *            Page content.
	 * @param list
	 *            List of URL-s.
	 * @param subSearchEngineName
	 *            The name of the subsearchengine used.
	 * 
	 */
	public void GetURLsFromPage(String body, ArrayList list, String subSearchEngineName)
			throws Exception {		
		
		// Only listing names are gathered as titles; the regex has no URL group.
		GetTitles(list, body, GetRegExPattern(), "UTF-8");		
	}

	/**
	 * Tests if it's last page.
	 * 
	 * @param urlCount -
	 *            url count.
	 * @param nextPageURL -
	 *            next page URL.
	 * @param subSearchEngineName -
	 *            subsearch engine name.
	 * @param rankForAll -
	 *            if true it rank for all URLs.
	 * 
	 * @return - True if it's last page.
	 * 
	 */
	public boolean IsLastPage(int urlCount, String nextPageURL, String subSearchEngineName,
			boolean rankForAll) throws Exception {

		return IsLastPage(urlCount, nextPageURL) || !rankForAll;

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

	/**
	 * Gets regular expression pattern.
	 * 
	 * @return Pattern.
	 * 
	 */
	private Pattern GetRegExPattern() {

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
	private Pattern GetNoResultsRegExPattern() {

		if (mNoResultsRegEx == null) {

			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}

	public void AddSearchEngineLocale(String qn, String dn, String language, String country,
			String code) {

		if (mLocales == null) {

			mLocales = new Hashtable();
		}

		// Locale keys get the "Merchantcircle." prefix, and these keys become sub-engine names. A
		// repeated qn replaces the earlier entry.
		mLocales.put("Merchantcircle." + qn, new LocalObject(qn, dn, language, country, code));
	}

}
