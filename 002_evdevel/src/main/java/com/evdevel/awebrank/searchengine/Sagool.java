/*
 * Builds Sagool search URLs and scrapes each returned HTML page for result links, the total-result
 * text and the next-page link, using three regex patterns compiled on first use.
 * ExtractURLsFromPage fills the caller's list and stores the next-page link in the inherited
 * mNextPageURL. GetQueryURL returns that stored link for any page number other than 0, so a page
 * must be parsed before the next page's URL is asked for. kSEName is both the registration key and
 * the display name, and kSEURL is the root for the query URL and for the extracted next-page
 * links.
 */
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

/*
 * Search Engine for Japan
 * */
public class Sagool extends SearchEngine implements ISearchEngine, ISearchEngine2,ISearchEngineResults,  ISearchEnginePageN, ISearchEngineParser {
	/*
	 *Search Engine specific data
	 *
	 */
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * GetName returns this value unchanged, including its leading space.
	 */
	private static final String kName = " Sagool";
	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/jp.gif";
	
	private static final String kRegEx = "<h3\\s+class=\"title\"><a\\s+target=\"_blank\"\\s+id=\"b\\-\\d+\"\\s+href=\"(.*?)(?:&word=[^\"]*?)*\"\\s+onmousedown=";		
	private static Pattern mRegEx = null;
	
	/**
	 * The greedy "<html.*" makes the captured href the last one followed by id="nextb"
	 * class="nextload".
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+id=\"nextb\"\\s+class=\"nextload\">";
	private static Pattern mNextRegEx = null;
	
	/**
	 * Group 1 is the content of the first <b> element after a red span holding digits, one
	 * character and more digits, with only tag-free text between them.
	 */
	private static final String kNoResultsRegEx = "<span\\s+class=\"red\">\\d+.\\d+</span>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx = null;
	
	private static final String kSEName = "Sagool";
	private static final String kSEURL = "http://sagool.jp/";
	
	public Sagool(){
		super();
		// Registers language "ja", country "jp", both search-in flags false and category "gen"
		// under kSEName.
		AddSubSearchEngine(kSEName, kImagePath, "ja", "jp", false, false, "gen");
	}
	
	
	/**ISearchEngine implementation*/
	public String GetDisplayName(String aSearchEngine) {
		return kSEName;
	}

	public String GetCategory(String aSearchEngine) {
		// Reads back the properties stored by AddSubSearchEngine for the given name; the other
		// getters below work the same way.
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
		// Built once from the keys of mImagePaths; later calls return the same cached list.
		if(mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
	        Enumeration e = mImagePaths.keys();
	        while(e.hasMoreElements()){
	            mSubSearchEngineList.add(e.nextElement());
	        }
		}
	    
		return mSubSearchEngineList;
	}
	/**ISearchEngine2 implementation*/
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		// Always built for page 0, so the base is the fresh search URL rather than mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if(url == null){
			return null;
		}
		if(aPageNumber <= 1){
			return url;
		}
		String urlText = url.toString();
		// Page N adds start=(N-1)*10, so page 2 sends start=10. Pages 0 and 1 use the base URL
		// unchanged.
		urlText += "&start=" + String.valueOf((aPageNumber - 1) * kDefaultResultsPerPage);
		return new URL(urlText);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		// Passes 10 results per page to the inherited helper.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException{
		// Encoded as UTF-8, matching GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		
		String url = kSEURL;
        // Page 0 appends the search path and the encoded query to kSEURL; any other value returns
        // mNextPageURL from the last parsed page, and the number itself is ignored.
        if(aPageNumber == 0){
        	url = url + "s?q=" + query;
        } else {
        	url = mNextPageURL;
        }
        return new URL(url);
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		String noResults = null;

		if (matcher.find()) {
			noResults = matcher.group(1);
			// The matched text is converted by GetSearchResults; when nothing matches, the result
			// is the string "0".
			noResults = GetSearchResults(noResults);
			return noResults;
		} 
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLsFromPage(aPage, aResult, aSEName);
		// Links are collected before the next-page link is stored for the following GetQueryURL
		// call.
		mNextPageURL = GetNext(aPage, aSEName);
		// Always true, so the last-page result depends only on the count and the next-page URL.
		boolean newResults = true;
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, newResults);
	}
	/**ISearchEngineParser implementation*/	
	public String GetNext(String aPage, String aSearchEngineName)throws Exception{
		// The extracted link goes to the prefix helper with its whitespace left as it is, and
		// kSEURL is the site root.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception{
		// The four-argument form adds only the new-results flag to the inherited two-argument
		// check.
		return IsLastPage(aResultSize, aNextPageURL) || aNewResults == false;
	}
	/**ISearchEngine2 implementation*/
	public String GetName(){
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry){
		// A null country uses the shared mImage; other countries get per-country cached icons, all
		// loaded from kImagePath.
		if(aCountry == null){
			if(mImage == null){
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null){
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
	
	public String GetSubmissionURL(String aSubSearchEngineName){
		// Returns the same fixed address whatever name is passed.
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	/*
	 * return the parent of the sub search engine
	 */
	public String GetGroupParent(String aSubSearchEngineName){
		// Only the exact name "Google" yields null; every other name, including kSEName, yields
		// "".
		if(aSubSearchEngineName.equals("Google")){
			return null; //the search engine belongs to the main google
		}
		
		return ""; //the search engine is by default on the top level
	}
	
	public String GetDescriptionURL(String aSearchEngineName){
		return "google.html";
	}
	
	public String GetImageURL(String aSearchEngineName){
		return "google.gif";
	}
	
	/*Private functions*/
	/*
	 * Returns the pattern for the given search engine
	 * for the URLs association
	 */
	private Pattern GetRegExPattern(){
		// Static and shared by all instances, so the pattern is compiled once by whichever call
		// comes first; the two getters below follow the same scheme.
		if(mRegEx == null){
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
	
	private Pattern GetNoResultsRegExPattern(){
		if(mNoResultsRegEx == null){
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;		

	}
	

}
