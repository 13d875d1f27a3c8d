package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Single-sub-engine parser for Jumpcity; paging follows the "show next group" link rather than
 * building page URLs.
 */
public class Jumpcity extends SearchEngine implements ISearchEngine, ISearchEngine2,
ISearchEnginePageN, ISearchEngineParser {

	/* Default results per page */
	private static final int 	kDefaultResultsPerPage 	= 10;
	/**
	 * The leading space is part of the engine name as written; GetDisplayName returns kSEName
	 * without it.
	 */
	private static final String kName 			= " Jumpcity";
	private static final String kImagePath  	= "com/evdevel/awebrank/searchengine/jumpcity.gif";

	/* The reg ex, that will transform the page in an array of URLs */
	private static final String kRegEx =
		"<a\\s+target=\"_top\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:jumpcity)[.]"
		+ "\\S+?(?:[?]http://))*(.*?)\"><[^>]*?alt=\"\\[jump\\]\"";
	/**
	 * Static, so the compiled pattern is shared by all instances; group 1 is the target URL after
	 * any jumpcity redirect prefix is removed.
	 */
	private static Pattern mRegEx;

	/* The reg ex, that will transform the page in its 'next section' */
	private static final String kNextRegEx =
		"html.*" +
		"href=\"(.*?)\">" +
		"show\\s+next\\s+group" ;
	/**
	 * The greedy "html.*" picks the last "show next group" link on the page.
	 */
	private static Pattern mNextRegEx;

	private static final String kSEName			= "Jumpcity";
	private static final String kSEURL 			= "http://www.jumpcity.com/";


	/**
	 * Constructs the Jumpcity search engine
	 */
	public Jumpcity (){

		super();
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	/**
	 * Get the Display name which will be showed in the search engines list
	 *
	 * @return a string with the search engine display name
	 */
	public String GetDisplayName(String aSearchEngineName){
		return kSEName;
	}

	/**
	 * Get search engine category, can be 'gen, loc, search, etc.'
	 * @return the category
	 */
	public String GetCategory(String aSearchEngineName){

		SearchEngineProperties sep = mProperties.get(aSearchEngineName);
		return  sep.getCategory();
	}
	/**
	 * Get the list of languages (es fr etc. see ccTLD) which is supported by this search engine
	 * @return the language list supported by this search engine
	 */
	public String[] GetLanguage(String aSearchEngineName){

		SearchEngineProperties sep = mProperties.get(aSearchEngineName);
		return  sep.getLanguage();
	}
	public String[] GetCountry(String aSearchEngineName){

		SearchEngineProperties sep = mProperties.get(aSearchEngineName);
		return  sep.getCountry();
	}
	public boolean GetSearchInCountry(String aSearchEngineName){

		SearchEngineProperties sep = mProperties.get(aSearchEngineName);
		return sep.isSearchInCountry();
	}
	public boolean GetSearchInLanguage(String aSearchEngineName){

		SearchEngineProperties sep = mProperties.get(aSearchEngineName);
		return sep.isSearchInLanguage();
	}

	/**
	 * Return all sub search engine's for this search engine
	 *
	 * @return a ArrayList with all subsearch engine's names
	 */
	public ArrayList GetSubSearchEngineList(){

		if(mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();

			while(en.hasMoreElements()){
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#
	 * GetQueryURLForPageN(com.evdevel.awebrank.searchengine.query.Query, int,
	 * java.lang.String)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
			String aSearchEngineName) throws MalformedURLException,
			UnsupportedEncodingException {

		// Every page number gives the same first-page URL; pages past the first come only through
		// mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aSearchEngineName);
		if(url == null) return null;

		if(aPageNumber <= 1) return url;

		String s = url.toString();
		return  new URL(s);
	}

	/**
	 * Returns the approximation of page where appears the result at 'pos'
	 * position.
	 * @param aPosition The position
	 * @return The approximation of page
	 */
	public int GetPageAproximationForPosition(int aPosition){

		return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNo,
			String aSearchEngineName) throws MalformedURLException,
			UnsupportedEncodingException {

		String query = EncodeURL(aQuery.GetName());
		// Whitespace left after EncodeURL is turned into "%20" so the key stays one URL token.
		query = query.replaceAll("\\s+", "%20");
		String url = kSEURL;
		if(aPageNo == 0){
			// Asks for results 0 to 10 in the engine's "key:...+0:10" query syntax.
			url += "cgi-bin/search?key:" + query + "+0:10";
		} else url = mNextPageURL;
		return new URL(url);
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSearchEngineName) throws Exception {

		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		mNextPageURL = GetNext(aPage, aSearchEngineName);

		// Passes true, so only the count and next link decide whether this is the last page.
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);
	}

	/**
	 * This method gets the link for the next page, prefixed with the
	 * search engine URL and with spaces encoded.
	 * @param aPage The page wich I search for the next link
	 * @return The string with the next page link
	 */
	public String GetNext(String aPage, String aSearchEngineName)
	throws Exception {

		String nextUrl = LastPage(aPage, GetNextRegExPattern());
		String url = GetNextWithPrefix( kSEURL, nextUrl);
		// Spaces in the extracted href are encoded, or the URL built from it would be rejected.
		url = url.replaceAll(" ", "%20");
		return url;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult,
			String aSearchEngineName) throws Exception {

		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aNumberOfResults, String aNextPageURL,
			String aSearchEngineName, boolean aNewResults) throws Exception {

		// A false aNewResults always ends paging, whatever the count or next link say.
		return IsLastPage(aNumberOfResults, aNextPageURL) || !aNewResults;
	}

	/**
	 * @return a String with the name of the search engine
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * @return an Image for the Search Engine from the resources.
	 */
	public ImageIcon GetImage(String aSubSearchEngine){
		if(aSubSearchEngine == null){
			if (mImage == null)
				mImage = GetImageIcon  (kImagePath);
				return mImage;
		}
		else{
			ImageIcon image =  mImageObjects.get(aSubSearchEngine);
			if(image == null){
				image = GetImageIcon  (kImagePath);
				mImageObjects.put(aSubSearchEngine, image);
			}
			return image;
		}
	}

	/**
	 * @return the page encoding
	 */
	public String GetEncoding() {
		return "UTF-8";
	}

	public String  GetImageName(String aSubSearchEngine){
		return mImagePaths.get(aSubSearchEngine);
	}

	/**
	 * Get the URL where the search engine allows manual submission, respectively
	 * where the url must be added
	 * @return The URL where the user will add the URL it wants to submit
	 */
	public String GetSubmissionURL(String aSearchEngineName){

		return "http://www.google.com/addurl/?continue=/addurl";
	}
	/**
	 * Return the parent group name for the sub search engine.
	 *
	 * @param aSubSearchEngineName The sub search engine
	 * @return null for "Google", otherwise the empty string
	 */
	public String GetGroupParent(String aSubSearchEngineName) {

		// Throws NullPointerException for a null name; only the exact name "Google" gives null.
		if(aSubSearchEngineName.equals("Google"))
			return null;
		return "";
	}
	/**
	 *
	 * @return the name of HTML file with description.
	 */
	public String GetDescriptionURL(String aSearchEngineName){
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName){
		return "google.gif";
	}


	private Pattern GetRegExPattern(){
		if(mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegEx;
	}
	private Pattern GetNextRegExPattern(){
		if(mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegEx;
	}
}
