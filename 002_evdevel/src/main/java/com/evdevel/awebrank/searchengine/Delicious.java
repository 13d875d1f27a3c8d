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
 * JMSearchEngine - Delicious
 * 
 * Characteristics:
 * <ul>
 * <li>parsing RegEx
 * <li>interface: ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN and ISearchEngineParser
 * <li>page numbering: page number paging with position <-> number estimation <br>
 * </ul>
 * 
 */

public class Delicious extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser {
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Captures the value of the p parameter in a pager link, up to the first following ampersand;
	 * the keyword is found here so it can be re-encoded.
	 */
	private static final String kRegExKWEncoded = "\\S+\\?p=(.*?)&\\S+"; //$NON-NLS-1$
	private static Pattern mRegExKWEncoded;

	private static final String kName = " Delicious"; //$NON-NLS-1$
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/delicious.gif"; //$NON-NLS-1$
	/**
	 * Group 1 is the href of each result link. DOTALL and the \s+ runs let the tag span line
	 * breaks.
	 */
	private static final String kRegEx = "<h4>\\s+<a\\s+rel=\"nofollow\"\\s+class=\"taggedlink\"\\s+href=\"(.*?)\"\\s+>"; //$NON-NLS-1$
	private static Pattern mRegEx;
	/**
	 * The leading <html.* is greedy, so with DOTALL the match lands on the last Next link in the
	 * page.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"pn\\s+next\">Next"; //$NON-NLS-1$
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is the raw count text before the word "results"; it is normalised by
	 * GetSearchResults.
	 */
	private static final String kNoResultsRegEx = "</div><h3><div><em>(.*?)</em>\\s+results"; //$NON-NLS-1$
	private static Pattern mNoResultsRegEx;

	private final static String kURL = "http://delicious.com"; //$NON-NLS-1$

	public Delicious() {
		AddSubSearchEngine("Delicious", kImagePath, "en", "us", false, false, "gen"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	
	public String GetDisplayName(String aSearchEngine) {
		return "Del.icio.us"; //$NON-NLS-1$
	}

	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.data.Query,
	 *      int)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// Always builds the first-page URL and then appends the page number, so mNextPageURL is
		// not used here.
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null) {
			return null;
		}

		// Add the prefix for next pages
		String str = url.toString();

		// Page 1 (and any value below it) keeps the plain first-page URL; from page 2 on,
		// "&page=N" is appended, e.g. page 3 gives "...&lc=1&page=3".
		if (aPageNumber > 1) {
			str = str + "&page=" + aPageNumber; //$NON-NLS-1$
		}

		return new URL(str);
	}

	/**
	 * @param aPosition
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int)
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * @param aQuery
	 * @param aPageNumber
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetQueryURL(com.evdevel.awebrank.data.Query,
	 *      int)
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder
				.encode(aQuery.GetName(), "UTF-8"); //$NON-NLS-1$
		// first page
		String url = kURL;
		// Only page 0 builds a URL from the query. Any other page number uses the full link
		// saved by the last ExtractURLsFromPage call, so that call must come first.
		if (aPageNumber == 0) {
			url = url + "/search?context=all&p=" + query + "&lc=1"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			url = mNextPageURL;
		}
		return new URL(url);
	}

	/**
	 * Extracts the number of results from the page, "0" if it is not found.
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineResults#ExtractResultsFromPage(java.lang.String,
	 *      java.lang.String)
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		boolean found = false;
		if (matcher.find()) {
			noResults = matcher.group(1);
			found = true;
			noResults = GetSearchResults(noResults);
		}
		// A match that normalises to an empty string is reported as "0", the same as no match.
		if (found && noResults.length() > 0) {
			return noResults;
		}
		return "0"; //$NON-NLS-1$
	}

	/**
	 * A function that searches for the links from the serp and writes them into
	 * aResult
	 * 
	 * @param aPage
	 * @param aResult
	 * @param aSEName
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next link is stored on the instance, so GetQueryURL for a later page depends on the
		// last page parsed by this object.
		mNextPageURL = GetNext(aPage, aSEName);		
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	private Pattern GetRegExPatternKWEncoded() {
		if (mRegExKWEncoded == null) {
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExKWEncoded;
	}

	/**
	 * Extracts the pager link for the next results page
	 * 
	 * @param aPage
	 * @return
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// The next link is run through the keyword pattern; if the page has no Next link, this
		// depends on what LastPage returns.
		String next = LastPage(aPage, GetNextRegExPattern());
		Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
		String KWEncoded = null;
		if (matcher.find()) {
			String keyword = matcher.group(1);
			// Only a keyword that fails ContainsASCIICharacters is URL-encoded again as UTF-8 and
			// put back in place of the captured value.
			if (!ContainsASCIICharacters(keyword)) {
				KWEncoded = URLEncoder.encode(keyword, "UTF-8"); //$NON-NLS-1$
			}
		}
		
		if(KWEncoded == null) {
			// With no re-encoded keyword, whitespace in the link becomes %20 so it still forms a
			// valid URL, e.g. "p=a b" becomes "p=a%20b".
			next = next.replaceAll("\\s+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			return GetNextWithPrefix(kURL, next);
		}
		// Replaces only the p value, up to the first ampersand, with its UTF-8 encoded form.
		next = next.replaceAll("\\?p=(.*?)&", "?p=" + KWEncoded + "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return GetNextWithPrefix(kURL, next);
	}

	/**
	 * Extracts the pager link for the next results page
	 * 
	 * @param aPage
	 * @param aSearchEngineName
	 * @param aQuery
	 * @return
	 * @throws Exception
	 */
	public String GetNextForQuery(String aPage, String aSearchEngineName,
			String aQuery) throws Exception {
		String next = LastPage(aPage, GetNextRegExPattern());
		// When no next link is found, an empty string is returned instead of a URL.
		if (next == null) {
			return ""; //$NON-NLS-1$
		}
		String query = URLEncoder
				.encode(aQuery, "UTF-8"); //$NON-NLS-1$
		// The query is inserted as a path segment between "/search/" and the relative pager link.
		return kURL + "/search/" + query + next; //$NON-NLS-1$
	}
  
	/**
	 * A function that searches for the links from the serp and writes them into aResult
	 * @param aPage
	 * @param aResult
	 * @param aSEName
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}

	/**
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage()
	 */
	public ImageIcon GetImage(String aCountry) {
		if(aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	/**
	 * @return
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding() {
		return "UTF-8"; //$NON-NLS-1$
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImageName()
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern
					.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

}
