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
 * This class performs queries and parses results from web search engine "Mweb".
 * This class is also responsible of supplying all the required information needed
 * automated search process (URL, RegEx pattern etc..).
 */
public class Mweb extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {
	/**
	 * Default number of results the search engine returns per page.
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Content match URL encoded keyword.
	 */
	private static final String kRegExKWEncoded = "\\S+q=(.*?)&\\S+";

	/**
	 * Pattern to allow kRegExKWEncode to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mRegExKWEncoded;

	/**
	 * 	Name of SE, to be displayed.
	 */
	private static final String kName = " Mweb";

	/**
	 * 	Image file path to find SE logo.
	 */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/mweb.gif";

	/**
	 * match result URL from Mweb.
	 */
	private static final String kRegEx = "class=\"titleresult\\-link\"\\s+onmousedown=\"[^\"]*?\"\\s+href=\"(.*?)\"\\s+target=\"_self\">";

	/**
	 * Pattern to allow kRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mRegEx;

	/**
	 * match next page URL from Mweb.
	 * running result:
	 * elements[0] = <a href="http://search.mweb.co.za/search?ref=MWSA&q=keyword&s=WORLD&rp=10&p=2&pgmt=1196335695" id="pageNavigator_lnkNext">
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+id=\"pageNavigator_lnkNext\">Next";

	/**
	 * Pattern to allow kNextRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mNextRegEx;

	/**
	 * Omit sponsored links text match from Mweb.
	 *
	 * Running result:
	 * elements[0] = <DIV CLASS="searchresults">etc</table></DIV>
	 */
	private static final String kOmitSponsoredRegEx = "<DIV\\s+class=\"searchresults\">(.*?)</table></DIV>";

	/**
	 * Pattern to allow kOmitSponsoredRegEx to run faster on the server
	 * By compiling it just once.
	 */
	private static Pattern mOmitSponsoredRegEx;

	/**
	 * Running result:
	 * elements[0] = [<b>3912220</b> results in 1.01 seconds
	 */
	private static final String kNoResultsRegEx = "\\[<b>(.*?)</b>\\s+results\\s+in";

	/**
	 * Pattern to allow kNoResultsRegEx to run faster on the server
	 * By compiling it just once.
	 */	
	private static Pattern mNoResultsRegEx;

	/**
	 * Search URL.
	 */
	private static final String kSEURL = "http://search.mweb.co.za/search";

	public Mweb() {
		super();
		// The registration uses language "af" and country "za", unlike the "en"/"us" used by the
		// other engines.
		AddSubSearchEngine("Mweb",kImagePath,"af","za",false,false,"gen");
	}

	/**
	 * <p>Get display name for specific search engine - 
	 * the name to be displayed in the UI of application.</p>
	 * 
	 * @param aSearchEngine - name of the search engine.
	 * @return Display name for specific search engine.
	 */
	public String GetDisplayName(String aSearchEngine) {
		// The same string for every argument; it has no leading space, unlike kName.
		return "Mweb";
	}

	/**
	 * <p>Get category of specific search engine.</p>
	 * 
	 * @param aSearchEngine - name of the search engine
	 * @return Category. Empty category is represented as null.
	 */
	public String GetCategory(String aSearchEngine) {
		// Only "Mweb" is registered; any other name makes prop null and throws
		// NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * <p>Get language of specific search engine.</p>
	 * 
	 * @param aSearchEngine - name of the search engine.
	 * @return Array of supported languages or null if language is not supported.
	 */
	public String[] GetLanguage(String aSearchEngine) {
		// The same lookup as GetCategory; an unregistered name throws NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * <p>Get country of specific search engine.</p>
	 * 
	 * @param aSearchEngine - name of the search engine.
     * @return Two letter ISO code of the country or
     * 		   null if country is not supported.
	 */
	public String[] GetCountry(String aSearchEngine) {
		// The same lookup; it returns the country array registered in the constructor.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * <p>Determine if this search engine searches in country results.</p>
	 * @param aSearchEngine - name of the search engine.
	 * @return true if SE supports search in country results.
	 */
	public boolean GetSearchInCountry(String aSearchEngine) {
		// The same lookup; the country flag is registered as false.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * <p>Determine if this search engine searches in language results.</p>
	 * @param aSearchEngine - name of the search engine.
	 * @return true if SE supports search in language results.
	 */
	public boolean GetSearchInLanguage(String aSearchEngine){
		// The same lookup; the language flag is registered as false.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * <p>Get list of sub SearchEngines  supported by this SearchEngine
	 * Must always contain at least current class as first list element.</p>
	 *
	 * @return Array of sub search engine names.
	 */
	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the mImagePaths keys, in their enumeration order.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en=mImagePaths.keys();
			while (en.hasMoreElements()){
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * <p>Get URL to query a specific result page.</p>
	 *
	 * @param aQuery - string encoded query.
	 * @param aPageNumber - number of the page to be searched, begining with 1.
	 * @param aCountry - two letter iso code of the country to searched.
	 * @return the URL to be queried.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,UnsupportedEncodingException {
		URL url = GetQueryURL(aQuery, 0, aCountry);

		// GetQueryURL here always returns a URL or throws, so this branch does not run.
		if (url == null) {
			return null;
		}

		// There is no special case for page 1; every page gets an explicit p value. The
		// results-per-page value is set at 10, the same as kDefaultResultsPerPage.
		String myPageUrl = url.toString();

		//Override number of results per page and page number.
		myPageUrl += "&rp=10&p=" + aPageNumber;

		return new URL(myPageUrl);
	}

	/**
	 * <p>Get proximation for page depending on the number of results per page.</p>
	 *
	 * @param aPosition - the ranking of the result.
	 * @return the approximate number of page on which this result is to be found.
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Uses 10 results per page, which matches the rp=10 sent in the page URL.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * <p>Get URL to build query for the first result page.</p>
	 *
	 * @param aQuery - string encoded query.
	 * @param aPageNumber - not used.
	 * @param aCountry - two letter iso code of the country to searched.
	 * @return the URL to be queried.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,UnsupportedEncodingException {
		// aPageNumber is ignored; paging is done only through GetQueryURLForPageN.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		// This gives "search?&ref=..." with an empty first parameter before ref.
		url += "?&ref=MWSA&q=" + query + "&s=WORLD";

		return new URL(url);
	}

	/**
	 * <p>Extracts the total number of results from the page, "0" if not found.</p>
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();

		Matcher matcher = pattern.matcher(aPage);

		String noResults = null;

		if (matcher.find()) {
			// The capture is the text between <b> and </b> before "results in"; for example
			// "[<b>3912220</b> results in" gives "3912220".
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
		} else {
			// "0" covers both no results and a changed page layout.
			noResults = "0";
		}

		return noResults;
	}

	/**
	 * <p>Extracts URLs from the Mweb page myContent and store them in aResult vector.</p>
	 * <p>URLs must have the following string: kRegEx</p>
	 * <p>First, it extracts the URLs (using kRegEx).</p>
	 * <p>Then, from the page content it extracts the URL for next result page.
	 * Next result page is also stored as mNextPageURL</p>
	 *
	 * @param aPage - string representation of the HTML page.
	 * @param aResult - ArrayList of ResultElement.
	 * @param aSEName - name of the search engine.
	 * @return true if this was the last page.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		//	First - extract URLs from page
		GetURLsFromPage(aPage, aResult,aSEName);

		//	Second - extract next page URL
		mNextPageURL = GetNext(aPage,aSEName);

		// The last page is decided by the result count and the next URL stored just above.
		return IsLastPage(aResult.size(), mNextPageURL,aSEName,true);
	}

	/**
	 * <p>Get the next page for search engine. If the keyword in the Next page URL
	 * contains non ASCII characters, it is replaced with its URL encoded form.</p>
	 *
	 * @param aPage - string representation of the HTML page.
	 * @param aSearchEngineName - name of the search engine.
	 * @return the URL for next result page, empty string if no next page was found.
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		String next = LastPage(aPage,GetNextRegExPattern());

		// An empty or missing Next link returns "" instead of being re-encoded. The keyword
		// pattern matches because "q=" is followed by "&s=".
		if (next != null && next.length() != 0) {
			Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
			String KWEncoded = null;

			if (matcher.find()) {
				String keyword = matcher.group(1);

				//	Check if the keyword contains special characters.
				//	If it contains all ASCII then it is left as it is
				if (ContainsASCIICharacters(keyword)) {
					KWEncoded = null;
				} else {
					KWEncoded = URLEncoder.encode(keyword,"UTF-8");
				}
			} else {
				KWEncoded = null;
			}

			if (KWEncoded == null) {
				//	keyword can not be encoded. Return page with space replaced with % 20
				next = next.replaceAll("\\s+", "%20");

				return next;
			}

			//	Replace existing keyword by URLEncoding
			next = next.replaceAll("q=(.*?)&", "q=" + KWEncoded + "&");

			return next;
		}

		return "";
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spider.
	 */
	private Pattern GetRegExPatternKWEncoded() {
		// This is lazy, unsynchronised static initialisation; at worst the same pattern is
		// compiled twice.
		if (mRegExKWEncoded == null) {
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegExKWEncoded;
	}

	/**
	 * <p>Extracts URLs from the search engine page myContent and store them in aResult vector.</p>
	 * <p>URLs must have the following string: kRegEx.</p>
	 *
	 * @param aPage - string representation of the HTML page.
	 * @param aResult - ArrayList of ResultElement.
	 * @param aSEName - name of the search engine.
     */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		//Omit sponsored results.
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
		// Results are read only from inside the searchresults block, so sponsored links outside it
		// are skipped. The lazy group ends at the first "</table></DIV>".
		if (matcher.find()) {
			GetURLs(aResult,matcher.group(1),GetRegExPattern(),"UTF-8");
		} else {
			// When the block is not found, the whole page is scanned, and sponsored links may be
			// included.
			GetURLs(aResult,aPage,GetRegExPattern(),"UTF-8");
		}
		
	}

	/**
	 * <p>Checks if this is the last response page from search engine.</p>
	 *
	 * @param aResultSize - number of results in last page. If this value is 0 then there are no results found.
	 * @param aNextPageURL - URL for next page from search engine response.
	 * @return true if this is the last response page from search engine.
     */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,String aSEName,boolean aNewResults) throws Exception {
		// Returns true when the base check says so, or when aNewResults is false.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	/**
	 * Get name of this Specifier, as it is shown in the List
	 * This will be displayed in the ResultTreeTable.
	 *
	 * @return the name of this Specifier.
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * Get image to be shown in ResultTreeTable for this entry.
	 */
	public ImageIcon GetImage(String aCountry) {
		// A null country uses one shared icon; other countries each cache their own copy.
		if (aCountry == null) {
			if (mImage==null){
				mImage=GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon image=mImageObjects.get(aCountry);
			
			if (image==null){
				image=GetImageIcon(kImagePath);
				mImageObjects.put(aCountry,image);
			}
			
			return image;
		}
	}

	/**
	 * <p>Retuns the encoding this search engine. If it is necessary search engine
	 * could return a document on html structure from which links are parsed and keywords
	 * are get. In this document, when keywords (words inside <b>) are made by combination
	 * of ASCII and UNICODE alphabet characters, the value returned will influence the application
	 * behavior (when it re encode the word).</p>
     *
	 * @return encoding that is used to encode HTML page.
     */
	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * Returns the image path
	 *
	 */
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * <p>Main SearchEngine-s can return a different URL for search engine submission.</p>
	 *
	 * <p>This method is called from RIGHT-Click menu item "Submit link", in the
	 * ResultTreeTable View.</p>
	 *
	 * @param aSubSearchEngineName - String.
	 * @return String representing the submission URL.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) {
		//	Return a generic submit URL
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * Returns the group to which this sub SE belongs. Or null if it doesn't have a group.
	 * Returning "" means it will be added in current group.
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		// Unlike the other engines, every name except "Google" is grouped under "Google".
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		} else {
			return "Google";
		}
	}

	/**
	 * <p>Get URL that describes this SE.</p>
	 *
	 * @return the URL to the description for this SE.
	 */
	public String GetDescriptionURL(String aSearchEngineName) {
		return "mweb.html";
	}

	/**
	 * <p>Get URL to a big image specific to each engine.</p>
	 *
	 * @return the URL to the image for this SE.
	 */
	public String GetImageURL(String aSearchEngineName) {
		return "mweb.gif";
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetRegExPattern() {
		// This pattern and the ones below are static and lazily compiled. CASE_INSENSITIVE lets
		// "titleresult-link" match in any case.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetNextRegExPattern() {
		// The greedy "<html.*" with DOTALL picks the last "pageNavigator_lnkNext" link in the
		// page.
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNextRegEx;
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetOmitSponsoredRegExPattern() {
		// Case-insensitive, so the upper case "DIV" tags match lower case markup.
		if (mOmitSponsoredRegEx == null) {
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mOmitSponsoredRegEx;
	}

	/**
	 * Create the pattern Description compiled only once, but used for ALL spiders.
	 */
	private Pattern GetNoResultsRegExPattern() {
		// This is lazy, static initialisation like the other pattern getters.
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNoResultsRegEx;
	}

}
