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
 * This is The search engine for http://search.Jubii.dk/<br>
 * Jubii is a search engine for the Danish content
 *
 */
public class Jubii extends SearchEngine implements ISearchEngine,
ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
ISearchEngineParser, ISubmitter, ISearchEngine4 {

	/* Default results per page */
	private static final int 	kDefaultResultsPerPage 	= 10;
	/**
	 * Display name for the whole engine; GetDisplayName returns the per-sub-engine name "Jubii"
	 * instead.
	 */
	private static final String kName 			= "Jubii Engines";
	private static final String kImagePath  	=
		"com/evdevel/awebrank/searchengine/jubii.gif";

	/* The reg ex, that will transform the page in an array of URLs */
	private static final String kRegEx =
		"<li>\\s+"
		+ "<h3><a\\s+id=\"[^\"]*?\"\\s+"
		+ "(?:class=\"result\"|<div\\s+class=\"dkresult\">\\s+<a)*\\s+"
		+ "(?:target=\"_blank\"|title=\"(?:.*?)\"\\s+)*href=\""
		+ "(?:http://\\S+[.](?:yahoo|jubii|inktomi|tradedoubler)[.]\\S+?"
		+ "(?:/[*]-|u=|URL=|l_wres/|url%3D))*(.*?)(?:&y.*?)*\"";
	/**
	 * Compiled lazily by GetRegExPattern and kept per instance; group 1 is the result URL once any
	 * tracking redirect prefix is stripped.
	 */
	private Pattern	mRegEx;
	/* Used to omit sponsored links */
	private static final String kOmitSponsoredRegex = "(?:<html.*"
		+ "<strong>Jubii\\s+Verdenss&oslash;gning</strong>|<html.*?<div\\s+"
		+ "class=\"breaker\"></div>\\s+<div\\s+class=\"hr\"></div>\\s+"
		+ "</div>)(.*?)<div\\s+class=\"sectionsbody_ns\">\\s+"
		+ "<div\\s+class=\"hr\"></div>";
	/**
	 * Group 1 of this pattern is the organic results block; when it matches, URLs are taken only
	 * from that block, so sponsored links before it are skipped.
	 */
	private Pattern	mOmitSponsoredRegEx;
	/* The reg ex, that will transform the page in its 'next section' */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+"
		+ "tabindex=\"[^\"]*?\"\\s+title=\"next page\"";
	/**
	 * The greedy "<html.*" makes the match bind to the last "next page" link in the page, not the
	 * first.
	 */
	private Pattern	mNextRegEx;
	/**
	 * Group 1 is the total hit count taken from text shaped like "1 - 10 ud af 1.234 resultater".
	 */
	private static final String kNoResultsRegEx	=	"class=\"right\">\\d+"
		+ "\\s+\\-\\s+\\d+\\s+ud\\s+af\\s+(.*?)\\s+resultater";
	private Pattern mNoResultsRegEx;
	/**
	 * Base for first-page queries and the prefix added to relative next-page links.
	 */
	private static final String kSeUrl			= "http://search.jubii.dk";


	/**
	 * Constructs a search engine.
	 *
	 */
	public Jubii (){

		/* Information for search engine, to be used by the SearchEngineManager
		 * to load the search engines. sub search engine name, image, language
		 */
		AddSubSearchEngine("Jubii", kImagePath, "da", "dk", false, true,
				"gen");
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#Init()
	 */
	public void Init() {
		// Must run after the constructor has registered the sub engine, because it reads
		// mImagePaths and mProperties.
		InitCountryLanguage(mImagePaths, mProperties);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetQueryURL(
	 * com.evdevel.awebrank.searchengine.query.Query, int, java.lang.String)
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNo, String aSubSEName)
			throws MalformedURLException,
			UnsupportedEncodingException {

		// With no registered name/option pair, the raw name is used with option 0, which
		// GetQueryURL treats as a "web" search.
		SENameOption sENameOption =GetSearchEngineNameAndSearchOption(aSubSEName);
		return GetQueryURL(aQuery, aPageNo,
				sENameOption == null ? aSubSEName :sENameOption.mSEName,
						sENameOption == null ? 0 : sENameOption.mOption);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#
	 * GetQueryURLForPageN(com.evdevel.awebrank.searchengine.query.Query,
	 * int, java.lang.String)
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNo,
			String aSubSEName) throws MalformedURLException,
			UnsupportedEncodingException {
		SENameOption sENameOption =GetSearchEngineNameAndSearchOption(aSubSEName);
		return GetQueryURLForPageN(aQuery, aPageNo,
				sENameOption == null ? aSubSEName :sENameOption.mSEName,
						sENameOption == null ? 0 : sENameOption.mOption);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetNext(
	 * java.lang.String, java.lang.String)
	 */
	public String GetNext1(String aPage, String aSubSEName) throws Exception {

		// Maps the sub engine name before delegating; the mapped name is not used by GetNext
		// itself here.
		return GetNext(aPage, GetSearchEngineName(aSubSEName));
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#
	 * ExtractResultsFromPage(java.lang.String, java.lang.String)
	 */
	public String ExtractResultsFromPage1(String aPage, String aSearchEngineName)
			throws Exception {

		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSearchEngineName));
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetURLsFromPage(
	 * java.lang.String, java.util.ArrayList, java.lang.String)
	 */
	public void GetURLsFromPage1(String aPage, ArrayList aResult,
			String aSearchEngineName) throws Exception {
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSearchEngineName));
	}


	/**
	 * Return the Display name for specified search engine name.
	 *
	 * @param aSeName - the search engine name
	 * @return a string with the search engine display name
	 */
	public String GetDisplayName(String aSeName){

		String sDisplayName =  GetDisplayName1(aSeName);
		return AddLanguageCountryToDisplayName(sDisplayName, aSeName,
				GetLanguage(aSeName)[0], GetCountry(aSeName)[0]);
	}
	public String GetDisplayName1(String aSeName){
		return "Jubii";
	}

	/**
	 * Returns the category for this sub search engine
	 * @return the category
	 * @param aSeName - sub search engine name
	 */
	public String GetCategory(String aSeName){

		// Throws NullPointerException when aSeName was never registered, since get then returns
		// null; the same holds for the property getters below.
		SearchEngineProperties sep = mProperties.get(aSeName);
		return  sep.getCategory();
	}
	/**
	 * Returns the languages supported by this sub search engine
	 * @return the language list supported by this sub search engine
	 * @param aSeName - sub search engine name
	 */
	public String[] GetLanguage(String aSeName){

		SearchEngineProperties sep = mProperties.get(aSeName);
		return  sep.getLanguage();
	}
	public String[] GetCountry(String aSeName){

		SearchEngineProperties sep = mProperties.get(aSeName);
		return  sep.getCountry();
	}
	public boolean GetSearchInCountry(String aSeName){

		SearchEngineProperties sep = mProperties.get(aSeName);
		return sep.isSearchInCountry();
	}
	public boolean GetSearchInLanguage(String aSeName){

		SearchEngineProperties sep = mProperties.get(aSeName);
		return sep.isSearchInLanguage();
	}

	/**
	 * Return all sub search engine's for this search engine
	 *
	 * @return a ArrayList with all subsearch engine's names
	 */
	public ArrayList GetSubSearchEngineList(){

		// Built once from the image path keys; sub engines added after the first call are not
		// listed.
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

		int option = GetSECountryLanguageOption(this, aSearchEngineName);
		return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineName,
				option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
			String aSearchEngineName, int aOption) throws MalformedURLException,
			UnsupportedEncodingException {

		// Always builds the first-page URL; a page-0 call never reads mNextPageURL, so later pages
		// are reached only through the parameter appended below.
		URL url = GetQueryURL(aQuery, 0, aSearchEngineName, aOption);
		if(url == null) return null;

		// Page numbers of 1 or less all give the first page.
		if(aPageNumber <= 1) return url;

		String s = url.toString();
		// The "pag" parameter is zero-based, so page 3 sends "&pag=2".
		s = s + "&pag=" + (aPageNumber - 1);
		return  new URL(s);
	}

	/**
	 * Returns the approximation of page where appears the result at 'pos'
	 * position.
	 * @param aPosition The position
	 * @return The approximation of page
	 */
	public int GetPageAproximationForPosition(int aPosition){

		// With 10 results per page, the base class maps a rank to its approximate page.
		return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNo,	String aSearchEngineName)
	throws MalformedURLException, UnsupportedEncodingException {

		int option = GetSECountryLanguageOption(this, aSearchEngineName);
		return GetQueryURL(aQuery, aPageNo, aSearchEngineName, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNo, String aSearchEngineName,
			int aOption)
			throws MalformedURLException, UnsupportedEncodingException {

		// The query is sent as UTF-8, matching the "enc" parameter and GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSeUrl;
		// Only page 0 builds a fresh URL; any other page number reuses mNextPageURL from the last
		// ExtractURLsFromPage call, so these calls must come in page order.
		if (aPageNo == 0) {
			url += "/cgi-bin/pursuit?query=" + query + "&enc=" + "UTF-8";
            //lekerdezes vegere cat parameter, ertekei:
            //loc: csak lokalis talalatok
            //web: globalis talalatok is
			if ( aOption == 1 ){
            	url += "&cat=loc";
            }
            else{
            	url += "&cat=web";
            }
		} else {
			// If no page has been parsed yet, mNextPageURL may be null and new URL then fails.
			url = mNextPageURL;
		}
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage,
			String aSearchEngineName) throws Exception {

		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String txt = null;
		// A page without the count text is reported as "0" results, not as a parse failure.
		if(matcher.find()) {
			txt = matcher.group(1);
			txt = GetSearchResults(txt);
		} else return "0";
		return txt;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSearchEngineName) throws Exception {

		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		// Saving the next link here is what lets GetQueryURL fetch the following page.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		// Passes false for aNewResults, but the overload below ignores it; last-page detection
		// rests on the result count and the next URL only.
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, false);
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
		// A null name uses the shared mImage; named sub engines each cache their own icon loaded
		// from the same path.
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
	 * This method gets the link for the next page, prefixed with the
	 * search engine URL.
	 * @param aPage The page wich I search for the next link
	 * @return The string with the next page link
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {

		// LastPage applies the next-page pattern; the relative link it finds is then made absolute
		// against kSeUrl.
		String nextUrl = LastPage(aPage, GetNextRegExPattern());
		return GetNextWithPrefix(kSeUrl, nextUrl);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult,
			String aSearchEngineName) throws Exception {
		Pattern p = GetOmitSponsoredRegExPattern();
		Matcher m = p.matcher(aPage);
		// Falls back to scanning the whole page when the organic block markers are not found, so
		// sponsored links may then be included.
		if(m.find()){
			String s = m.group(1);
			GetURLs(aResult, s, GetRegExPattern(), "UTF-8");
		} else
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aNumberOfResults, String aNextPageURL,
			String aSearchEngineName, boolean aNewResults) throws Exception {

		return IsLastPage(aNumberOfResults, aNextPageURL);
	}

	/**
	 * Get the URL where the search engine allows manual submission, respectively
	 * where the url must be added
	 * @return The URL where the user will add the URL it wants to submit
	 */
	public String GetSubmissionURL(String aSearchEngineName){

		return "http://www.jubii.dk/links";
	}
	/**
	 * Return the parent group name for the sub search engine.
	 *
	 * @param aSubSearchEngineName The sub search engine
	 * @return always null for this search engine
	 */
	public String GetGroupParent(String aSubSearchEngineName) {

		return null;
	}
	/**
	 *
	 * @return the name of HTML file with description.
	 */
	public String GetDescriptionURL(String aSearchEngineName){
		return "jubii.html";
	}

	public String GetImageURL(String aSearchEngineName){
		return "jubii.gif";
	}
	/**
	 * Each pattern is compiled once on first use; DOTALL lets ".*" cross line breaks in the HTML.
	 */
	private Pattern GetRegExPattern(){
		if(mRegEx == null)
			mRegEx = Pattern.compile(kRegEx,
					Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegEx;
	}
	private Pattern GetOmitSponsoredRegExPattern(){
		if(mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegex,
					Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mOmitSponsoredRegEx;
	}
	private Pattern GetNextRegExPattern(){
		if(mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx,
					Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegEx;
	}
	private Pattern GetNoResultsRegExPattern(){
		if(mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
