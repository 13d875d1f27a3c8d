package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Go adapter that builds result-page URLs for one Yahoo-hosted search and parses its HTML for
 * result URLs, the total count and the next-page link.
 */
public class Go extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISubmitter, ISearchEngineTitleDescription {

	// kDefaultResultsPerPage - the number of results per page
	private static final int kDefaultResultsPerPage = 10;

	// kName - the name of this search engine, with a leading " "
	private static final String kName = " Go";

	// SEName - the base name of this search engine
	private static final String kSEName = "Go";

	// kImagePaht - the path to the image of this search engine
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/go.gif";

	// mRegEx - the precompiled regular expression (cached for performance)
	private static Pattern mRegEx = null;

	// kNextRegEx - the regular expression to extract the url of the next page
	// of results
	private static final String kNextRegEx = "<html.*(?:<div id=yschnxtb><big><a|<a[^>]*?\\s+id=\"pg\\-next\")\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";

	// mNextRegEx - the precompiled regular expression (cached for performance)
	private static Pattern mNextRegEx = null;

	// kNoResultsRegEx - regular expression to extract the number of total
	// results
	private static final String kNoResultsRegEx = "<strong\\s+id=\"resultCount\">(.*?)</strong>\\s+results\\s+for";

	// mNoResultsRegEx - the precompiled regular expression (cached for
	// performance)
	private static Pattern mNoResultsRegEx = null;

	// kSEURL - the base search url for this search engine
	private static final String kSEURL = "http://search.yahoo.com/search?";

	/**
	 * Function Name: Go Description: Class constructor. In the construcotor
	 * all sub search engine attached to this search engine will be created
	 */
	public Go() {

		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen"); //$NON-NLS-1$ //$NON-NLS-2$

	}

	/**
	 * Function Name: GetDisplayName Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return String - the display name of this search engine
	 */
	public String GetDisplayName(String aName) {

		return kSEName;

	}

	/**
	 * Function Name: GetCategory Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return String - the category of the given subengine name
	 */
	public String GetCategory(String aName) {

		// An unknown sub-engine name makes the get return null and the cast call throw
		// NullPointerException. The same holds for the other property getters.
		return mProperties.get(aName).getCategory();

	}

	/**
	 * Function Name: GetLanguage Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return String[] - represent the language used by this search enigne
	 */
	public String[] GetLanguage(String aName) {

		return mProperties.get(aName).getLanguage();

	}

	/**
	 * Function Name: GetCountry Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return String[] - represent the country used by this search enigne
	 */
	public String[] GetCountry(String aName) {

		return mProperties.get(aName).getCountry();

	}

	/**
	 * Function Name: GetSearchInCountry Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return boolean - true if this search engine can search web pages by
	 *         country, false otherwise
	 */
	public boolean GetSearchInCountry(String aName) {

		return mProperties.get(aName).isSearchInCountry();

	}

	/**
	 * Function Name: GetSearchInLanguage Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return boolean - true if this search engine can search web pages by
	 *         language, false otherwise
	 */
	public boolean GetSearchInLanguage(String aName) {

		return mProperties.get(aName).isSearchInLanguage();

	}

	/**
	 * Function Name: GetSubSearchEngineList Description:
	 * 
	 * @return ArrayList - list with all sub search engine names
	 */
	public ArrayList GetSubSearchEngineList() {

		// The list is built once from the property keys and then reused, so sub-engines added
		// later are not included.
		if (mSubSearchEngineList == null) {

			mSubSearchEngineList = new ArrayList();

			for (Enumeration keys = mProperties.keys(); keys.hasMoreElements();) {

				mSubSearchEngineList.add(keys.nextElement());

			}

		}

		return mSubSearchEngineList;

	}

	/**
	 * Function Name: GetQueryURLForPageN Description: This method must return
	 * the url as described by the argument of this function
	 * 
	 * @param aQuery -
	 *            the query to be searched
	 * @param aPage -
	 *            the number of the result page (values <= 0 mean the first
	 *            page)
	 * @param aName -
	 *            the sub engine name
	 * @return URL - the url of the requested result page
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPage, String aName)
			throws MalformedURLException, UnsupportedEncodingException {

		// Zero and negative pages are clamped to 1 so the start offset is never negative.
		if (aPage <= 0) {

			aPage = 1;

		}
		
		// The base URL is always built for the first page, with aPage 0, so the stored next-page
		// URL is never used here.
		URL url = GetQueryURL(aQuery, 0, aName);

		if (url == null) {

			return null;
		}
		
		String urlString = url.toString();
		// Pages are 1-based but the start offset is 0-based, so page 1 gives start=0 and page 3
		// gives start=20 with 10 results per page.
		urlString += "&start=" + (aPage - 1) * kDefaultResultsPerPage;
		return new URL(urlString);
		
	}

	/**
	 * Function Name: GetPageAproximationForPosition Description:
	 * 
	 * @param aPosition -
	 *            the position of the result for which the page number must be
	 *            calculated
	 */
	public int GetPageAproximationForPosition(int aPosition) {

		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);

	}

	/**
	 * Function Name: GetQueryURL Description: This method must return the url
	 * as described by the argument of this function
	 * 
	 * @param aQuery -
	 *            the query to be searched
	 * @param aPage -
	 *            0 for the first result page, otherwise the stored next page
	 *            url is used
	 * @param aName -
	 *            the sub engine name
	 * @return URL - the url of the result page
	 */
	public URL GetQueryURL(Query aQuery, int aPage, String aName)
			throws MalformedURLException, UnsupportedEncodingException {

		// encode the query as the ascii of all characters that are not letters
		// or digits
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");//$NON-NLS-1$

		// the url for Go searches is kSEURL followed by "p=queryName"
		String urlString = kSEURL;

		// Only page 0 builds a fresh query URL; any other value reuses mNextPageURL, which holds
		// whatever the last ExtractURLsFromPage call found.
		if (aPage == 0) {

			urlString += "p=" + query; //$NON-NLS-1$

		} else {

			// If no next link was found, mNextPageURL is null and the URL constructor throws
			// MalformedURLException.
			urlString = mNextPageURL;

		}

		return new URL(urlString);

	}

	/**
	 * Function Name: ExtractResultsFromPage Description:
	 * 
	 * @param aPageSource -
	 *            the source of the page that is to be parsed
	 * @param aName -
	 *            the sub engine name
	 * @return String - the total results to be extracted from the page source
	 */
	public String ExtractResultsFromPage(String aPageSource, String aName)
			throws Exception {

		Pattern regEx = GetNoResultsRegExPattern();
		Matcher matcher = regEx.matcher(aPageSource);
		String results = null;
		
		if(matcher.find()) {

			// The captured count text is handed to GetSearchResults as it stands. A page without
			// the marker reports "0" rather than null.
			results =  GetSearchResults(matcher.group(1));
			
		}
		else {
			
			results = "0"; //$NON-NLS-1$
			
		}
		
		return results;

	}

	/**
	 * Function Name: ExtractURLsFromPage Description:
	 * 
	 * @param aPageSource -
	 *            the source of the page that is to be parsed
	 * @param aList -
	 *            the list where the URLs found will be added
	 * @param aName -
	 *            the sub engine name
	 * @return boolean - true if this is the last page, false otherwise
	 */
	public boolean ExtractURLsFromPage(String aPageSource, ArrayList aList,
			String aName) throws Exception {

		GetURLsFromPage(aPageSource, aList, aName);
		// The next link must be stored before IsLastPage runs, because both the check and the
		// following GetQueryURL call read it.
		mNextPageURL = GetNext(aPageSource, aName);

		// The false flag is ignored by this engine's IsLastPage, so the decision rests on the
		// count and the next URL alone.
		return IsLastPage(aList.size(), mNextPageURL, aName, false);

	}

	/**
	 * Function Name: GetNext Description:
	 * 
	 * @param aPageSource -
	 *            the source of the page that is to be parsed
	 * @param aName -
	 *            the sub engine name
	 * @return String - the url of the next result page
	 */
	public String GetNext(String aPageSource, String aName) throws Exception {

		Pattern regEx = GetNextRegExPattern();
		String nextPageURL = LastPage(aPageSource, regEx);
		
		// The next link can arrive percent-encoded, as "http%3A...". Plain links and null pass
		// through unchanged.
		if (nextPageURL != null
				&& (nextPageURL.startsWith("http%3A") || nextPageURL
						.startsWith("http%3a"))) {
			// An encoded "?" means the whole query string is encoded, so the full value is
			// decoded. Otherwise only the scheme colon is restored, which leaves the rest of the
			// encoding in place.
			if (nextPageURL.indexOf("%3f") != -1
					|| nextPageURL.indexOf("%3F") != -1) {
				nextPageURL = URLDecoder.decode(nextPageURL, "UTF-8");
			} else {
				nextPageURL = nextPageURL.replaceFirst("%3A", ":")
						.replaceFirst("%3a", ":");
			}
			// Runs of whitespace become "+" so that the URL constructor gets a usable query
			// string.
			nextPageURL = nextPageURL.replaceAll("\\s+", "+");
		}

		return nextPageURL;

	}

	/**
	 * Function Name: GetURLsTitleDescriptionFromPage Description:
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineTitleDescription#GetURLsTitleDescriptionFromPage(java.lang.String,
	 *      java.util.ArrayList, java.lang.String, boolean)
	 * @param aPageSource -
	 *            the page source
	 * @param aList -
	 *            the list where url objects found will be added to (if URL
	 *            objects derivated classes are returned all URL objects hold on
	 *            the list will be these derivated objects)
	 * @param aName -
	 *            the sub engine name
	 * @param aLastPage -
	 *            passed on to GetURLs
	 */
	public void GetURLsTitleDescriptionFromPage(String aPageSource,
			ArrayList aList, String aName, boolean aLastPage) throws Exception {

		String localSEName = GetSearchEngineName(aName);

		GetURLsFromPage(aPageSource, aList, localSEName, aLastPage);

	}

	/**
	 * Function Name: GetURLsFromPage Description:
	 * 
	 * @param aPageSource -
	 *            the page source
	 * @param aList -
	 *            the list where url objects found will be added to (if URL
	 *            objects derivated classes are returned all URL objects hold on
	 *            the list will be these derivated objects)
	 * @param aName -
	 *            the sub engine name
	 */
	public void GetURLsFromPage(String aPageSource, ArrayList aList,
			String aName) throws Exception {

		GetURLsFromPage(aPageSource, aList, aName, false);

	}

	/**
	 * Function Name: GetURLsFromPage Description:
	 * 
	 * @param aPageSource -
	 *            the page source
	 * @param aList -
	 *            the list where url objects found will be added to (if URL
	 *            objects derivated classes are returned all URL objects hold on
	 *            the list will be these derivated objects)
	 * @param aName -
	 *            the sub engine name
	 * @param regExpresion -
	 *            passed on to GetURLs
	 */
	public void GetURLsFromPage(String aPageSource, ArrayList aList,
			String aName, boolean regExpresion) throws Exception {

		Pattern regEx = GetRegExPattern();

		GetURLs(aList, aPageSource, regEx, "UTF-8", regExpresion);
	}

	/**
	 * Function Name: IsLastPage Description:
	 * 
	 * @param aCurrentNumber -
	 *            the current number of results extracted
	 * @param aNextUrl -
	 *            the next page url to be extracted from the current page
	 *            source or any other containing the type of information that
	 *            allows this verification
	 * @param aSEName -
	 *            the sub engine name
	 * @param aLastURL -
	 *            not used
	 * @return boolean - true if this is the last result page, false otherwise
	 */
	public boolean IsLastPage(int aCurrentNumber, String aNextUrl,
			String aSEName, boolean aLastURL) throws Exception {

		return IsLastPage(aCurrentNumber, aNextUrl);

	}

	/**
	 * Function Name: GetName Description:
	 * 
	 * @return the name of this search engine
	 */
	public String GetName() {

		return kName;

	}

	/**
	 * Function Name: GetImage Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return ImageIcon - the icon associated with this engine
	 */
	public ImageIcon GetImage(String aName) {

		if (aName == null) {

			if (mImage == null) {

				mImage = GetImageIcon(kImagePath);

			}

			return mImage;

		} else {

			// Icons are cached per sub-engine name, and the null name uses its own mImage slot.
			// Every name resolves to the same image file.
			ImageIcon icon = mImageObjects.get(aName);

			if (icon == null) {

				icon = GetImageIcon(kImagePath);
				mImageObjects.put(aName, icon);

			}

			return icon;

		}

	}

	/**
	 * Function Name: GetEncoding Description:
	 * 
	 * @return String - the supported encoding for this search engine
	 */
	public String GetEncoding() {

		return "UTF-8"; //$NON-NLS-1$

	}

	/**
	 * Function Name: GetImageName Description:
	 * 
	 * @param aName -
	 *            the sub engine name
	 * @return String - the image path of the given sub engine
	 */
	public String GetImageName(String aName) {

		return mProperties.get(aName).getImagePath();

	}

	/**
	 * Function Name: GetRegExPattern Description:
	 * 
	 * @return Pattern - the regular expression to extract the URLs from the page
	 */
	private Pattern GetRegExPattern() {

		// The pattern is compiled lazily into a static field. It has no locking, so two threads
		// may each compile it, which does no harm because the result is the same.
		if (mRegEx == null) {
			// The regex is case-insensitive and DOTALL. Group 1 is the target URL with any
			// tracking-redirect prefix removed, group 2 is the title and group 3 the optional
			// abstract. Any markup change on the result page means this pattern has to be updated.
			String regExString = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?</div></li>";
			mRegEx = Pattern.compile(regExString, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

		}

		return mRegEx;
	}

	/**
	 * Function Name: GetNextRegExPattern Description:
	 * 
	 * @return Pattern - the regular expression to extract the next page url
	 */
	private Pattern GetNextRegExPattern() {

		if (mNextRegEx == null) {

			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

		}

		return mNextRegEx;
	}

	/**
	 * Function Name: GetNoResultsRegExPattern Description:
	 * 
	 * @return Pattern - the regular expression to extract the number of results
	 */

	private Pattern GetNoResultsRegExPattern() {

		if (mNoResultsRegEx == null) {

			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		}

		return mNoResultsRegEx;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISubmitter#GetSubmissionURL(java.lang.String)
	 */
	public String GetSubmissionURL(String aName) {

		return "http://search.yahoo.com/info/submit.htmlfree/request/";

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISubmitter#GetGroupParent(java.lang.String)
	 */
	public String GetGroupParent(String aName) {

		return "Yahoo";

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evdevel.awebrank.searchengine.ISubmitter#GetDescriptionURL(java.
	 * lang.String)
	 */
	public String GetDescriptionURL(String aName) {

		return "go.html";

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.awebrank.searchengine.ISubmitter#GetImageURL(java.lang.String)
	 */
	public String GetImageURL(String aName) {

		return "go.gif";

	}

}
