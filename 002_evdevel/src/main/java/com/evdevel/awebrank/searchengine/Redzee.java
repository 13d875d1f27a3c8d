/*
 * Builds Redzee search URLs and scrapes each returned HTML page for result links and the next-page
 * link, with regex patterns compiled on first use. GetURLsFromPage first tries to cut the page
 * down to the text after the sponsored-results heading, then extracts links from what remains.
 * ExtractURLsFromPage stores the next-page link in the inherited mNextPageURL, which GetQueryURL
 * returns for any page number other than 0, so parsing must precede the request for the following
 * page. Query text is encoded as ISO-8859-1, and the property getters read the "Redzee" entry
 * registered in the constructor.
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

public class Redzee extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser {
	
	/*
	 *Search Engine specific data
	 *
	 */
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * GetName returns this value unchanged, including its leading space.
	 */
	private static final String kName = " Redzee";
	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/redzee.gif";
	
	private static final String kRegEx = "<tr><td><a\\s+class=\"ttllnk\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:networkforgood)[.]\\S+?(?:[?]siteurl=))*(.*?)\">";		
	private static Pattern mRegEx = null;
	
	/**
	 * The greedy "<html.*" makes the match start at the last "Sponsored&nbsp;Results" heading, and
	 * group 1 holds everything after it up to "</html>".
	 */
	private static final String kOmitSponsoredRegEx = "<html.*<td\\s+valign=\"top\"\\s+align=\"right\"\\s+nowrap><font\\s+color=\"#CCCCCC\"\\s+size=\"1\">Sponsored&nbsp;Results(.*?)</html>";
	private static Pattern mOmitSponsoredRegEx = null;
	
	/**
	 * The greedy prefix makes the captured href the last one followed by
	 * class="ttllnk">&raquo;</a>.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"ttllnk\">&raquo;</a>";
	private static Pattern mNextRegEx = null;
	
	/**constructor*/
	public Redzee(){
		super();
				
		// Registers language "en", country "us", both search-in flags false and category "gen"
		// under the key "Redzee".
		AddSubSearchEngine("Redzee", kImagePath, "en", "us", false, false, "gen");
	}
	/**ISearchEngine implementation*/
	public String GetDisplayName(String aSearchEngine) {
		return "Redzee";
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
		// ppg is a page index, not a result offset: page 3 sends ppg=2. Pages 0 and 1 return the
		// base URL unchanged.
		urlText += "&ppg=" + String.valueOf(aPageNumber-1);
		return new URL(urlText);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		// Passes 10 results per page to the inherited helper.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException{
		// Encoded as ISO-8859-1, matching GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		
		String url = "http://www.redzee.com";
        // Page 0 builds a fresh search URL; any other value returns mNextPageURL from the last
        // parsed page, and the number itself is ignored.
        if(aPageNumber == 0){
        	url += "/search/search?query="+ query +"&where=Web&tsrc=aws";
        } else {
        	url = mNextPageURL;
        }
        return new URL(url);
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
		String nextUrl = LastPage(aPage, GetNextRegExPattern());
		// Only single space characters are replaced, one by one, so "a  b" becomes "a%20%20b";
		// tabs and newlines are left as they are.
		nextUrl = nextUrl.replaceAll(" ", "%20");
		return GetNextWithPrefix("http://www.redzee.com", nextUrl);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception{
		Pattern omitSponsoredPattern = GetOmitSponsoredRegExPattern();
		Matcher omitSponsoredMatcher = omitSponsoredPattern.matcher(aPage);
		
		// When the sponsored heading is found, only the text after it is parsed and "UTF-8" is
		// passed as the encoding; otherwise the whole page is parsed with "ISO-8859-1".
		if (omitSponsoredMatcher.find()) {
			aPage = omitSponsoredMatcher.group(1);
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		}
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception{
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
		return "ISO-8859-1";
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
		// Only the exact name "Google" yields null; every other name, including "Redzee", yields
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
		if(mRegEx == null){
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;		
	}	
	
	private Pattern GetOmitSponsoredRegExPattern(){
		if(mOmitSponsoredRegEx == null){
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mOmitSponsoredRegEx;		
	}
	
	private Pattern GetNextRegExPattern(){
		if(mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;		
	}
}
