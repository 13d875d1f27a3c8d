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
 * JMSearchEngine - DinoOnline
 * 
 * Characteristics:
 * <ul>
 * <li>parsing RegEx
 * <li>interface: ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN
 * and ISearchEngineParser
 * <li>page numbering:  page number paging <br>
 * </ul>
 */

public class DinoOnline extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser {
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " DinoOnline"; //$NON-NLS-1$
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/dino.gif"; //$NON-NLS-1$
	
	/**
	 * The optional leading group strips redirect prefixes on google hosts up to an encoded q= or
	 * adurl= marker, so group 1 holds the target URL. The rest matches the anchor's target and
	 * onMouseout attributes.
	 */
	private static final String kRegEx = "<div>\\s*<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:google)[.]\\S+?(?:%26q%3D|%26adurl%3D))*(.*?)\"\\s+target=\"_blank\"\\s+onMouseout=\"window.status='';\\s+return\\s+true"; //$NON-NLS-1$
	private static Pattern mRegEx;
	
	/**
	 * Matches the German "Vorwärts" (next) link. The greedy <html.* prefix makes it land on the
	 * last such link in the page.
	 */
	private final static String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"(?:\\s+class=\"f1l\")*><b>Vorw&auml;rts<"; //$NON-NLS-1$
	private static Pattern mNextRegEx;
	
	/**
	 * Group 1 is the total after "Suchergebnisse a-b von ungefähr"; the umlaut is matched as its
	 * HTML entity.
	 */
	private final static String kNoResultsRegEx = ">Suchergebnisse\\s+\\d+-\\d+\\s+von\\s+ungef&auml;hr\\s+(.*?)</div>"; //$NON-NLS-1$
	private static Pattern mNoResultsRegEx;

	public DinoOnline() {
		AddSubSearchEngine("DinoOnline", kImagePath, "de", "de", false, false, "gen");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	public String GetDisplayName(String aSearchEngine) {
		return "DinoOnline"; //$NON-NLS-1$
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
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) {
			return null;
		}

		// Add the prefix for next pages
		String str = url.toString();

		// Unlike other engines here, "&page=N" is appended for every page number, including 0 and
		// 1.
		str += "&page=" + aPageNumber; //$NON-NLS-1$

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
		// The query is encoded as ISO-8859-1 to match GetEncoding, so characters outside Latin-1
		// cannot be sent as typed.
		String query = URLEncoder
				.encode(aQuery.GetName(), "ISO-8859-1"); //$NON-NLS-1$

		// first page
		String url = "http://www.dino-online.de/"; //$NON-NLS-1$
		if (aPageNumber == 0) {
			url = url + "suchergebnis.html?query=" + query //$NON-NLS-1$
					+ "&fref=suche.dino-online.de&js=on&submit.x=0&submit.y=0"; //$NON-NLS-1$
		} else {
			// Pages other than 0 reuse the link stored by ExtractURLsFromPage. The link is used as
			// is, so it has to be absolute.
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
		// Unlike Delicious, an empty normalised count is returned as is, not turned into "0".
		if (found) {
			return noResults;
		}
		return "0"; //$NON-NLS-1$
	}
	
	/**
	 * Extracts the pager link for the next results page
	 * 
	 * @param aPage
	 * @return
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// The raw href is returned with no site prefix added.
		return LastPage(aPage, GetNextRegExPattern());
	}
	
	/**
	 * A function that searches for the links from the serp and writes them into
	 * aResult
	 * 
	 * @param aPage
	 * @param aResult
	 * @param aSEName
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1"); //$NON-NLS-1$
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}

	/**
	 * A function that searches for the links from the serp and writes them into
	 * aResult
	 * 
	 * @param aPage
	 * @param aResult
	 * @param aSEName
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// Stores the next link that GetQueryURL will use for the following page.
		mNextPageURL = GetNext(aPage, aSEName);		
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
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
	public ImageIcon GetImage(String aCountry)
	{
		if(aCountry == null) {
	    	if(mImage == null) {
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
		return "ISO-8859-1";  //$NON-NLS-1$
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
