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
 * Search engine plugin for Soso. Result pages are fetched and decoded as gb2312, and links are
 * scraped with regular expressions, so any change in the page markup silently yields no URLs or a
 * count of "0".
 */
public class Soso extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4{
	// Number of results per page: 10
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Soso Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/soso.gif";
	/**
	 * Captures the href of each organic result. The div class suffix, the line-height percentage
	 * and the st_get index may be any digits, but the rest of the markup must match exactly,
	 * including the unquoted target=_blank.
	 */
	private static final String kRegEx = "<div\\s+class=\"mb\\d+\"\\s+style=\"line\\-height\\:\\d+\\%;\"><a\\s+" +
			"href=\"(.*?)\"\\s+onClick=\"st_get\\(this,'w\\.r',\\d+\\);\"\\s+target=_blank>";
	/**
	 * Compiled lazily on first use and shared by all instances.
	 */
	private static Pattern mRegEx = null;

	/**
	 * The four and three unconstrained characters around the group skip fixed-width text around
	 * the count. The group is then narrowed to its first number by GetSearchResults.
	 */
	private static final String kNoResultsRegEx = "</a></td>\\s+<td\\s+align=right\\s+nowrap>....(.*?)...&nbsp;&nbsp;</td>";
	private static Pattern mNoResultsRegEx = null;
	private static final String kSEURL = "http://www.soso.com";

	public Soso() {
		AddSubSearchEngine("Soso", kImagePath, "zh", "ch", false, true, "gen");

	}

	/**
	 * Init the search engine, always call after creating the object
	 */
	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}

	//------------------------------------------------------------------------

	/**
	 * Gets the proper query URL for the query based on the name of the search engine
	 * @param aQuery The query
	 * @param aPageNumber The 0-based index of the page
	 * @param aSearchEngineName The search engine name
	 * @return The queried URL containing the results
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		SENameOption so = GetSearchEngineNameAndSearchOption(aSearchEngineName);

		// An unknown name is passed on unchanged with option 0, which selects the "lr=eng" form of
		// the query URL.
		return GetQueryURL(aQuery, aPageNumber, so == null ? aSearchEngineName : so.mSEName, so == null ? 0 : so.mOption);
	}

	/**
	 * Gets the proper query URL for the given page based on the name of the search engine
	 * @param aQuery The query
	 * @param aPageNumber The page number
	 * @param aSearchEngineName The search engine name
	 * @return The queried URL containing the results
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		SENameOption so = GetSearchEngineNameAndSearchOption(aSearchEngineName);

		return GetQueryURLForPageN(aQuery, aPageNumber, so == null ? aSearchEngineName : so.mSEName, so == null ? 0 : so.mOption);
	}

	/**
	 * Parses the page and return the next URL if this is not the last page. If this is the last page, return null.
	 * @param aPage The page to parse
	 * @return The next page URL or null if this is the last page.
	 * @throws Exception
	 */
	public String GetNext1(String aPage, String aSearchEngineName) throws Exception {
		return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
	}

	/**
	 * Extracts the number of results from the page aPage.
	 * If results can not be found on the page "0" is returned.
	 * @param aPage The page string
	 * @return The number of results
	 */
	public String ExtractResultsFromPage1(String aPage, String aSearchEngineName) throws Exception {
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSearchEngineName));
	}

	/**
	 * Parses the URLs from the page aPage and adds them to aResult.
	 * @param aPage The page string
	 * @param aResult The resulted array
	 */
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSearchEngineName));
	}

	/**
	 * Get the proper display name for the internationalized search engine
	 */
	public String GetDisplayName(String aSearchEngineName) {
		String name = "Soso";
		return AddLanguageCountryToDisplayName(name, aSearchEngineName, GetLanguage(aSearchEngineName)[0], GetCountry(aSearchEngineName)[0]);
	}

	public String GetCategory(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngineName) {
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		// The option comes from the country and language settings registered for this sub-engine.
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
		// Page numbers here are 1-based. Values 0 and 1 both give the first page, built for
		// page 0, which carries "pg=1".
		if (aPageNumber <= 1) {
			return GetQueryURL(aQuery, 0, aCountry, aOption);
		}
		// start with 1; GetQueryURL takes a 0-based index and carries its own single pg parameter
		return GetQueryURL(aQuery, aPageNumber - 1, aCountry, aOption);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
		// The query is encoded in gb2312 to match GetEncoding. Characters outside that charset
		// cannot be sent correctly.
		String query = URLEncoder.encode(aQuery.GetName(), "gb2312");

		String url = kSEURL;

		// Option 1 leaves lr empty. Every other value, including 0, sends lr=eng.
		if(aOption==1){
			// Converts the 0-based page index to Soso's 1-based pg, so index 2 gives pg=3.
			url += "/q?w=" + query + "&lr=&sc=web&ch=w.p&pid=&gid=&cin=&pg=" + (aPageNumber + 1);
		}
		else {
			url += "/q?w=" + query + "&lr=eng&sc=web&ch=w.p&pid=&gid=&cin=&pg=" + (aPageNumber + 1);
		}

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception {
		Pattern reg = GetNoResultsRegExPattern();
		Matcher m = reg.matcher(aPage);
		String res = null;

		if (m.find()) {
			// get the no of results
			res = m.group(1);

			//search within the results string to get just the first number
			res = GetSearchResults(res);

		} else {
			// When the count pattern is not found, the result is "0" rather than null.
			res = "0";
		}

		return res;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSearchEngineName);

		mNextPageURL = GetNext(aPage, aSearchEngineName);

		// Passes false for aNewResults, and IsLastPage returns its negation, so every page is
		// reported as the last one.
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, false);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			// The null-country icon is cached separately from the per-country map.
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;

		} else {
			// All countries load the same image path, but each country keeps its own cached icon
			// instance.
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}

			return image;
		}
	}

	public String GetEncoding() {
		return "gb2312";
	}

	public String GetImageName(String aSubSearchEngine) {
		return mImagePaths.get(aSubSearchEngine);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// Always null, so no next-page URL is derived from the page. Paging relies on
		// GetQueryURLForPageN.
		return null;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
		// Result links are decoded using gb2312, the same charset as the query.
		GetURLs(aResult, aPage, GetRegExPattern(),"gb2312");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception {
		//if there are no new query URLs from the last page - return true
		return !aNewResults;
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		}
		return "Google";
	}

	public String GetDescriptionURL(String aSubSearchEngineName) {
		return "google.html";
	}

	public String GetImageURL(String aSubSearchEngineName) {
		return "google.gif";
	}

	/**
	 * @return The RegEx pattern for the RegEx string
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNoResultsRegEx;
	}

}
