/*
 * Runs searches against meta.ua, pulls result links and the forward-page link out of the returned
 * HTML, and decides when paging stops. The constructor registers a single sub-engine named "Meta".
 * The ISearchEngine getters read that sub-engine's properties from the inherited map. A first-page
 * URL comes from GetQueryURL with page 0. ExtractURLsFromPage then stores the next-page link in
 * mNextPageURL, and GetQueryURL returns that link for any nonzero page, so each page must be
 * parsed before the next one is requested. Both regex patterns are compiled lazily into static
 * fields that every instance shares.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Meta
	extends SearchEngine
		implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Used only to turn a result position into an approximate page number.
	 */
	private static final int kDefaultResultsPerPage		= 10;
	private static final String kName					= " Meta";
	private static final String kImagePath				= "com/evdevel/awebrank/searchengine/meta.gif";
	/**
	 * Matches each result-title anchor that opens in a new window; group 1 holds the href text
	 * after its first '?' up to the closing quote, because the lazy \S*? stops at the first '?'.
	 */
	private static final String kRegEx					= "<a\\s+class=rtitle\\s+href=\"\\S*?[?](.*?)\"\\s+target=_blank>";
	private static Pattern mRegEx						= null;
	/**
	 * Group 1 captures the href of the anchor whose id is linkForward, the link to the following
	 * results page.
	 */
	private static final String kNextRegEx				= "<a\\s+id=\"linkForward\"\\s+href=\"(.*?)\">";
	private static Pattern mNextRegEx					= null;	
	private static final String kSEName					= "Meta";
	private static final String kSEURL					= "http://meta.ua";
	
	public Meta() {
		// Registers the "Meta" sub-engine with English language, Ukraine country, both search-in
		// flags false and category "gen"; the property getters below rely on this entry.
		AddSubSearchEngine(kSEName, kImagePath, "en", "ua", false, false, "gen");			
	}
		
	// ISearchEngine
	public String GetDisplayName(String aSearchEngine)
	{
		return kSEName;
	}	
	
	public String GetCategory(String aSearchEngine)
	{
		// Properties are keyed by sub-engine name, and the constructor registers only "Meta".
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	// ISearchEngine2
	public ArrayList GetSubSearchEngineList()
	{
		// The list is filled from the image-path keys on the first call only, so sub-engines added
		// later do not appear in it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}	
		
	// ISearchEnginePageN
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
		
		// Page 0 always yields the first-page URL, which ends in "&pg=1" and serves as the
		// template for later pages.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) {
			return null;
		}
		
		// Page 1, 0 or a negative number returns the first-page URL unchanged.
		if (aPageNumber <= 1) {
			return url;
		}
		
		String str = url.toString();
		// The first-page pg value is replaced with aPageNumber, so page 3 carries "&pg=3".
		str = str.replace("&pg=1", "&pg=" + aPageNumber);
		return new URL(str);
	}	

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}		
		
	// ISearchEngineParser
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {		
		
		// The query is encoded as UTF-8 to match GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		
		if (aPageNumber == 0) {
			url = url + "/search.asp?q=" + query + "&pg=1";
		} else {
			// Any nonzero page reuses the link saved by the last ExtractURLsFromPage call rather
			// than building a URL.
			url = mNextPageURL;
		}

		return new URL(url);
	}	
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResults, String aSearchEngineName)
		throws Exception {

		GetURLsFromPage(aPage, aResults, aSearchEngineName);
		// The link saved here is what GetQueryURL returns for the next nonzero page.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		return IsLastPage(aResults.size(), mNextPageURL, aSearchEngineName, true);		
	}	

	public String GetNext(String aPage, String aSearchEngineName)
		throws Exception {
		// The captured forward link is passed together with the site root to GetNextWithPrefix to
		// form the next-page address.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}	
	
	public void GetURLsFromPage(String aPage, ArrayList aResults, String aSearchEngineName)
		throws Exception {
		GetURLs(aResults, aPage, GetRegExPattern(), GetEncoding());
	}	
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults)
		throws Exception {
		// Stops when the base check reports the last page or when no new results arrived;
		// ExtractURLsFromPage passes true, so there only the base check decides.
		return (IsLastPage(aResultSize, aNextPageURL) || (!aNewResults) );
	}	
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry) {
		
		// With no country, a single cached icon is used; with a country, each country gets its own
		// cache entry, though every entry loads the same image path.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		
		return image;		
	}	
	
	public String GetEncoding() {
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSearchEngine) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	public String GetGroupParent(String aSearchEngine) {
		// Returns null only for the exact name "Google" and an empty string for every other name.
		if (aSearchEngine.equals("Google")) {
			return null;
		} else {
			return "";
		}
	}
	
	public String GetDescriptionURL(String aSearchEngine) {
		return "google.html";
	}
	
	public String GetImageURL(String aSearchEngine) {
		return "google.gif";
	}
	
	// Local works
	private Pattern GetRegExPattern() {
		// Compiled once per class; DOTALL lets the match span line breaks in the page.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern(){
		if(mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}
}
