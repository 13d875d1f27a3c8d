/*
 * Adapts the Folkd search site to the shared search-engine framework, registering a default
 * sub-engine and three language-specific ones whose languages, countries and icons are held in
 * mProperties. A query first yields a /q1/ URL. Each fetched page is then parsed by
 * ExtractURLsFromPage, which collects result links, stores the next-page link in mNextPageURL and
 * decides whether paging ends. GetQueryURL reads that stored link for any page other than 0, so
 * pages must be fetched and parsed in order. The three regex patterns are compiled lazily into
 * static fields shared by all instances.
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

public class Folkd extends SearchEngine implements 	ISearchEngine, 
													ISearchEngine2,
													ISearchEngineResults,
													ISearchEnginePageN,
													ISearchEngineParser,
													ISearchEngine4
													
{
	/**
	 * Results per page, used here only to turn a result position into an approximate page number.
	 */
	private static final int 	kDefaultResultsPerPage = 20; 
	
	private static final String kName = "Folkd Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/folkd.gif";

	// results REGEX
	public static final String kRegEx = "<h3\\s+style=\"padding\\-right\\:\\d+px;\">\\s*<a\\s+href=\"(.*?)\">";
	/**
	 * Compiled kRegEx; group 1 is the href of the anchor inside each h3 that carries a
	 * padding-right style.
	 */
	private static Pattern mRegEx = null;
	
	// next page REGEX
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+rel=\"nofollow\">(?:weiter|next)";
	/**
	 * Compiled kNextRegEx. Because the pattern starts with a greedy <html.* under DOTALL, a match
	 * that begins at the html tag extends to the last rel="nofollow" link whose text is weiter or
	 * next, and group 1 is that link's href.
	 */
	private static Pattern mNextRegEx = null;

	// no result REGEX
	public static final String kNoResultsRegEx = "<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	/**
	 * Compiled kNoResultsRegEx; group 1 is the total in a summary shaped like "<b>1</b> -
	 * <b>20</b> of about <b>N</b>".
	 */
	private static Pattern mNoResultsRegEx = null;

	private static final String kFolkd = "Folkd";
	private static final String kFolkdFR = "Folkd.fr";
	private static final String kFolkdES = "Folkd.es";
	private static final String kFolkdDE = "Folkd.de";
	
	private static final String kSEURL = "http://www.folkd.com";
	
	
	public Folkd()
	{	
		// Only this default sub-engine gets no lang parameter in GetQueryURL; the other three add
		// ?lang= with their first language.
		AddSubSearchEngine(kFolkd, 		kImagePath, "en", "us", false, false, "gen");
		AddSubSearchEngine(kFolkdFR, 	"com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, "gen");
		AddSubSearchEngine(kFolkdES, 	"com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, "gen");
		AddSubSearchEngine(kFolkdDE, 	"com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
	}
	
	public void Init() {
		InitCountryLanguage(mProperties);
	}
	
	public URL GetQueryURL1(Query iQuery, int iPage, String sengine)
			throws MalformedURLException, UnsupportedEncodingException {
		// When the name is not recognised this yields null, and the raw name is used with option
		// 0. The parsing wrappers below resolve the name through GetSearchEngineName instead.
		SENameOption option = GetSearchEngineNameAndSearchOption(sengine);

		return GetQueryURL(iQuery, iPage, option == null ? sengine : option.mSEName,
				option == null ? 0 : option.mOption);	
	}
	
	public URL GetQueryURLForPageN1(Query iQuery, int iPageNr, String sengine)
			throws MalformedURLException, UnsupportedEncodingException {
		SENameOption option = GetSearchEngineNameAndSearchOption(sengine);

		return GetQueryURLForPageN(iQuery, iPageNr, option == null ? sengine : option.mSEName,
				option == null ? 0 : option.mOption);	
	}	

	public String GetNext1(String iPageSource, String sengine) throws Exception {
		return GetNext(iPageSource, GetSearchEngineName(sengine));
	}	

	public String ExtractResultsFromPage1(String iPageSource, String sengine) throws Exception {
		return ExtractResultsFromPage(iPageSource, GetSearchEngineName(sengine));
	}	
	
	public void GetURLsFromPage1(String iPageSource, ArrayList iURLList, String sengine)
	throws Exception {
		GetURLsFromPage(iPageSource, iURLList, GetSearchEngineName(sengine));	
	}
		
	
	public String GetDisplayName(String iSEName) {		
		return AddLanguageCountryToDisplayName(GetDisplayName1(iSEName), iSEName, GetLanguage(iSEName)[0], GetCountry(iSEName)[0]);		
	}		
	
	public String GetDisplayName1(String iSEName) {
		String baseName = null;
		if (kName.startsWith(" ")){
			baseName = kName.substring(1);
		}else{
			baseName = kName.substring(0, kName.indexOf(" "));
		}

		// Dotted names other than Folkd.lang map to the default name plus their first language, so
		// Folkd.de becomes GetDisplayName("Folkd", "de"). Folkd.lang maps to Folkd, and any name
		// without a dot is returned unchanged.
		return (!iSEName.equals("Folkd.lang") && iSEName.indexOf(".") != -1) ? GetDisplayName(kFolkd, GetLanguage(iSEName)[0]) : iSEName.equals("Folkd.lang") ? kFolkd : iSEName;
	}
	
	public String GetCategory(String iSEName) {
		return mProperties.get(iSEName).getCategory();		
	}
	
	public String[]GetLanguage(String iSEName) {
		return mProperties.get(iSEName).getLanguage();		
	}
	
	public String[] GetCountry(String iSEName) {
		return mProperties.get(iSEName).getCountry();		
	}
	
	public boolean GetSearchInCountry(String iSEName) {
		return mProperties.get(iSEName).isSearchInCountry();		
	}

	public boolean GetSearchInLanguage(String iSEName) {
		return mProperties.get(iSEName).isSearchInLanguage();		
	}

	public ArrayList GetSubSearchEngineList() {

		// The list is built once from the keys of mProperties and then cached, so sub-engines
		// registered after the first call do not appear; the order is whatever the key enumeration
		// yields.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			
			Enumeration enumSE = mProperties.keys();
			while(enumSE.hasMoreElements())
			{
				mSubSearchEngineList.add(enumSE.nextElement());
			}
		}
		return mSubSearchEngineList;
	}	
	

	/*	(non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetQueryURLForPageN(com.evdevel.awebrank.searchengine.Query, int, java.lang.String)
	 */
	public URL GetQueryURLForPageN(Query iQuery, int iPageNr,
			String iSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		
		// When the caller gives no option, the country/language option is derived from the engine
		// name.
		return GetQueryURLForPageN(iQuery, iPageNr, iSearchEngineName, GetSECountryLanguageOption(this, iSearchEngineName));
	}
	
	public URL GetQueryURLForPageN(Query iQuery, int iPageNr,
			String iSearchEngineName, int aOption) throws MalformedURLException, UnsupportedEncodingException {

		// Page 0 always builds the first-page URL, so the page number enters only through the path
		// rewrite below.
		URL url = GetQueryURL(iQuery, 0, iSearchEngineName, aOption);
		if (url == null)
			return null;
		
		if (iPageNr <= 1)
			return url;
		
		String query = url.toString();
		query = query.replaceAll("/q\\d+/", "/q" + iPageNr + "/");
		
		url = new URL(query);
		
		return url;	
	}
	
	public int GetPageAproximationForPosition(int iNoResultPosition)
	{
		return GetPageAproximationForPosition(iNoResultPosition, kDefaultResultsPerPage);
	}

	/*	(non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetQueryURL(com.evdevel.awebrank.searchengine.Query, int, java.lang.String)
	 */
	public URL GetQueryURL(Query iQuery, int iPage, String iSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(iQuery, iPage, iSearchEngineName, GetSECountryLanguageOption(this, iSearchEngineName));
	}
		
	public URL GetQueryURL(Query iQuery, int iPage, String iSearchEngineName, int aOption)
			throws MalformedURLException,
			UnsupportedEncodingException {
		// URLEncoder applies form encoding, so a space in the query becomes +.
		String key = URLEncoder.encode(iQuery.GetName(),  "UTF-8");
		String url = kSEURL;
		
		if(iPage == 0)
		{
			url += "/q1/" + key;
			if (!iSearchEngineName.equals(kFolkd))
				url +="?lang=" + GetLanguage(iSearchEngineName)[0];
		}
		else
		{
			// later pages follow the next link found on the previous page
			url = mNextPageURL;
		}

				
		// For any iPage other than 0, the URL is whatever ExtractURLsFromPage last stored, and the
		// query and engine name are ignored. The result is therefore only meaningful after the
		// previous page has been parsed.
		return new URL(url);
	}

	/*	(non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#GetNext(java.lang.String, java.lang.String)
	 */
	public String GetNext(String iPageSource, String iSearchEngineName) throws Exception {
		// The href captured from the last next link is handed to GetNextWithPrefix together with
		// the site root kSEURL.
		String res = LastPage(iPageSource, GetNextRegExPattern());
		res = GetNextWithPrefix(kSEURL, res);
		return res;
	}

	public void GetURLsFromPage(String iPageSource, ArrayList iURLList, String iSearchEngineName) throws Exception {
			
		GetURLs(iURLList, iPageSource, GetRegExPattern(), "UTF-8" );
	}
	
	public boolean IsLastPage(int iURLs, String iNext, String iSearchEngineName,
			boolean iHasTitle) throws Exception {
		
		// The engine name and title flag play no part; the decision rests on the link count and
		// the next link alone.
		return IsLastPage(iURLs, iNext);
	}

	// ISearchEngine4
	public boolean ExtractURLsFromPage(String iPageSource, ArrayList iURLList, String iSearchEngineName)throws Exception 
	{
    	// get all the results from the page
    	GetURLsFromPage(iPageSource, iURLList, iSearchEngineName);
    	
        // extract the next URL
    	mNextPageURL = GetNext(iPageSource, iSearchEngineName);
    	
        // This must run after GetNext, because mNextPageURL is what GetQueryURL uses for the
        // following page. The count is the list's full size, so it includes any entries the caller
        // added before this call.
        return IsLastPage(iURLList.size(), mNextPageURL, iSearchEngineName, false);
	}	

	/**
	 * Get the name of the search engine
	 * 
	 * @return Search Engine Name
	 */
	public String GetName()
	{
		return kName;
	}
	
	/**
	 * Get image associated to the search engine(like a flag of the country)
	 * 
	 * @param iSEName Name of the engine / Name of the language / CountryName - in format XY. If null return image
	 * associated to the search engine 
	 * @return Image object
	 */	
	public ImageIcon GetImage(String iSEName)
	{	
		if (iSEName == null)
		{
			// The engine-level icon is loaded on first request and kept in mImage.
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);			
			}
			return mImage;
		}
		else
		{
			// Icons for each sub-engine come from the registered path and are cached by name in
			// mImageObjects, so each name loads its icon at most once.
			String imagePath = mProperties.get(iSEName).getImagePath();			
			ImageIcon imageIconRet = mImageObjects.get(iSEName);							
			if (imageIconRet == null)
			{				
				imageIconRet = GetImageIcon(imagePath);
				mImageObjects.put(iSEName,imageIconRet);							
			}
			return imageIconRet;
		}
	}
	
	/**
	 * Get the encoding used by the contents returned by this SearchEngine
	 * 
	 * @return Encoding name 
	 */
	public String GetEncoding()
	{		
		return "UTF-8";
	}
	
	
	/**
	 * Get path of the image for the specified search engine name
	 * 
	 * @param iSearchEngineName Name of the engine
	 * @return Path of the image
	 */	
	public String GetImageName(String iSearchEngineName)
	{
		return mProperties.get(iSearchEngineName).getImagePath(); 
	}
	
	/**
	 * Extract the number of results corresponding to the specified search criteria
	 * 
	 * @param iPageSource Search Engine page
	 * @param iSearchEngineName Search engine name
	 * @return Number of results
	 */	
	public String ExtractResultsFromPage(String iPageSource, String iSearchEngineName) throws Exception
	{
        String noResultsString = null;       
        Matcher m = GetNoResultsRegExPattern().matcher(iPageSource);
		
        boolean found = false;
		// Only the first summary on the page counts, and its raw capture is normalised by
		// GetSearchResults. A page without the summary reports "0".
		if(m.find())
		{					
			noResultsString = m.group(1);
			found = true;
			noResultsString = GetSearchResults(noResultsString);
		}

        return found ? noResultsString : "0";
	}

	/**
	 * Get regular expression pattern for getting urls
	 * 
	 * @return Pattern object
	 */
	private Pattern GetRegExPattern()
	{
		// The pattern is compiled once with case-insensitive and DOTALL matching, then reused by
		// every instance; the two getters below follow the same scheme.
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, 
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}	

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, 
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, 
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}	
}
