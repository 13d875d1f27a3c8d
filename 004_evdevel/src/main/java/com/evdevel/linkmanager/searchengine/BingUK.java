package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine extracting the search results for the UK from Bing.
 */


public class BingUK extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, IUserAgent {

	/**
	 * Display name; GetName and GetDisplayName always return it, and it is the only key put into
	 * mImagePaths.
	 */
	private static final String kSEName = "Bing UK";
	private static final String kSEUrl = "http://www.bing.com";

	// Define the regular expressions to get data from Bing
	private static final Pattern mNoResultsPattern = Pattern.compile("<span[^>]*?id=\"count\">\\s*\\d+\\s*\\S+\\s*\\d+\\s+\\S+\\s+(?:\\D+\\s+)*(.*?)\\s+[^<]*?</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 is the href of the first anchor with class sb_pagN after the html tag; GetNext reads
	 * the next results page from it.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*?<a\\s+href=\"([^\"]*?)\"\\s+class=\"sb_pagN\"[^>]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 runs from the results div to the end of the document, so link extraction skips
	 * whatever comes before the result list.
	 */
	private static final Pattern mGetUrlPattern = Pattern.compile("<div\\s+id=\"results\"[^>]*?>(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 is the result link, with any leading msn redirect prefix skipped; it ends at a
	 * quote, a doubled escaped ampersand, or a colon before a quote or slash.
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<li.*?<div\\s+class=\"sb_tlst\"><h3><a\\s+(?:target=\"_blank\"\\s+)*href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;|[:]\"|[:][/]\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// View of the search engine
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/bing uk.gif";

	/**
	 * These tables are static but the constructor replaces them, so every new instance clears the
	 * shared icon cache.
	 */
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private static ArrayList mSubSearchEngineList;
	//Image
	private static ImageIcon mImage;

	// Parameters of the last keyword query
	private static HashMap mParameters;
	private HashMap mSEParameters;
	//Countries
	private ArrayList mCountries;


	/**
	 * Constructor
	 */
	public BingUK(){
		// Each instance registers its single sub-engine: the engine name mapped to its icon path.
		super();
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put(kSEName, kImagePath);
	}

	/**
	 * The market and filter are added to the next-page link so that later pages keep the en-uk
	 * market. filt=rf is used only while the stored keyword parameters ask for a country search;
	 * otherwise filt=all. An empty link is passed on unchanged.
	 */
	public String GetNext(String page, String httpURL) throws Exception {
		String newURL = LastPage(page, kNextRegExPattern);
		if (newURL.length() > 0){
			newURL += "&mkt=en-uk";
			if (mParameters != null){
				SELangCountryParam lang = (SELangCountryParam)mParameters.get(LANG_SEARCH);
				if (lang != null && lang.GetSearchInCountry()){
					newURL += "&filt=rf";
				}else{
					newURL += "&filt=all";
				}
			}else {
				newURL += "&filt=all";
			}
		}
		return GetNextWithPrefix(kSEUrl, newURL);
	}

	/**
	 * Links are read from the results block when it is present, and from the whole page otherwise.
	 */
	public void GetURLsFromPage(String page, ArrayList dynamicRegExList, HashSet alreadyGot, String httpURL) throws Exception {
		Matcher matcher = mGetUrlPattern.matcher(page);
		if (matcher.find()){
			GetURLs(dynamicRegExList, alreadyGot, matcher.group(1), kRegExPattern, "UTF-8"); //$NON-NLS-1$
		}else
			GetURLs(dynamicRegExList, alreadyGot, page, kRegExPattern, "UTF-8"); //$NON-NLS-1$
	}

	/**
	 * True when the caller's flag is false or no non-blank next URL exists.
	 */
	public boolean IsLastPage(int resultsPerPage, String nextURL, String htmlResult, boolean isLastPage) throws Exception {
		 return ((!isLastPage || nextURL == null || nextURL.trim().length() == 0));
	}

	public URL GetQueryURL(String site,int version, String extraArgument)throws MalformedURLException, UnsupportedEncodingException {
		String domain = URLEncoder.encode(GetDomain(site, true), "UTF-8");
		String keyword = URLEncoder.encode(site, "UTF-8"); //$NON-NLS-1$
		StringBuffer searchUrl = new StringBuffer(""); //$NON-NLS-1$
		// Only version 0 builds a query; otherwise new URL("") throws MalformedURLException.
		if (version == 0)
			searchUrl.append(kSEUrl).append("/search?q=").append(keyword).append("+-site%3A").append(domain).append("&go=&form=QBRE&filt=all&qs=n&mkt=en-uk&first=0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Clearing the stored keyword parameters makes later GetNext calls use filt=all.
		mParameters = null;
		return new URL(searchUrl.toString());
	}

	public String GetName() {
		return kSEName;
	}

	/**
	 * A null name returns the default icon, loaded once. Other names are looked up by path and
	 * cached per name.
	 */
	public ImageIcon GetImage(String engineName) {
		if (engineName == null){
			if (mImage == null){
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		String image = (String) mImagePaths.get(engineName);
		ImageIcon ic = (ImageIcon) mImageObjects.get(engineName);
		if (ic == null){
			ic = GetImageIcon(image); //$NON-NLS-1$
			mImageObjects.put(engineName, ic);
		}
		return ic;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * Returns 0 when the count span is missing. Otherwise the GetSearchResults output is parsed in
	 * base 10, and non-digits throw NumberFormatException.
	 */
	public int ExtractResultsFromPage(String page, String httpURL) throws Exception {
		//Match the page with the apropriate pattern
		Matcher matcher = mNoResultsPattern.matcher(page);
		String countText = new String(""); //$NON-NLS-1$
		boolean found = false;

		if (matcher.find()){
			countText = matcher.group(1);
			found = true;
		}

		//Get the result of the search if there are some
		String result = GetSearchResults(countText);

		//Parse the number of results if it was found
		if (found == true){
			return Integer.parseInt(result, 10);
		}
		return 0 ;
	}

	public ArrayList GetSubSearchEngineList(){
		// Built once from the keys of mImagePaths at the first call, and reused after that.
		if (mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
			for(Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}
	public String GetDisplayName(String name){
		return kSEName;
	}

	public boolean IsUpdateAvailable(){
		return true;
	}

	public URL GetQueryURL(String keywords, int version, String extraArgument, Object context){
		//Not supported by this search engine
		return null;
	}



	/**
	 * If UTF-8 encoding is unavailable, the keyword is used unencoded. A non-zero indexParameter
	 * leaves the base URL empty.
	 */
	public URL GetQuery(String keyword, String extraArgument, HashMap parameterTable, int indexParameter) throws MalformedURLException {
		/*
		 * Create the search url for the respective search engine
		 */
		StringBuffer keywordBufferUTF8 = new StringBuffer();
		try {
			keyword = URLEncoder.encode(keyword.toString(), "UTF-8"); //$NON-NLS-1$
	    } catch (UnsupportedEncodingException e) {
	    	keyword = keyword.toString();
	    }
		keywordBufferUTF8.append(keyword);
		String keywordUTF8 = keywordBufferUTF8.toString();

        //start creating the query
        StringBuffer searchUrlBuffer = new StringBuffer("");
        if (indexParameter == 0)
        	searchUrlBuffer.append(kSEUrl).append("/search?q=").append(keywordUTF8).append("&form=QBRE&qs=n&first=0&mkt=en-uk");
        /*
		 * Apply parameters if necessary
		 */
    	mParameters = parameterTable;
		// The table is stored for GetNext. Only country search adds a filter (rf), because this
		// engine lists no languages.
		SELangCountryParam lang = (SELangCountryParam)mParameters.get(LANG_SEARCH);
		if (lang != null && lang.GetSearchInCountry()){
			searchUrlBuffer.append("&filt=rf");
		}
		return new URL(searchUrlBuffer.toString());
	 }

	/**
	 * Returns if the search engine have extra parameters
	 * @return  HashMap for parameters and theirs IDs
	 */
	public HashMap GetQueryParameters(String extraArgument){
		if (mSEParameters == null)
			BuildSEParameters();
		return mSEParameters;
	}

	/**
	 * Gets the parameter display name given the id
	 * @param paramIndex param index
	 * @return String the name of the parameter
	 */
	public String GetParameterDescription(String extraArgument, int paramIndex){
		return null;
	}

	/**
	 * Gets ID based on the interface display string
	 * @param ParamIndex, valueIndex
	 * @return String the name for the value
	 */
	public String GetValueDescription(String extraArgument, int paramIndex, int valueIndex){
		return null;
	}

	public int GetMaxParameterIndex(){
		return 0;
	}

	/**
	 * Gets the parameter type, int value, bool value etc
	 * @param ParamIndex
	 * @return int[] if not null than the array specifies the parameter type
	 */
	public int[] GetParameterType(int paramIndex){
		return null;
	}

	/**
	 * Creates the empty search engine parameters map
	 */
	public void BuildSEParameters(){
		mSEParameters = new HashMap();
	}

	public ArrayList GetCountries() {
		if (mCountries != null)
			return mCountries;
		mCountries = new ArrayList();
		mCountries.add("uk"); //$NON-NLS-1$
		return mCountries;
	}

	/**
	 * Returns null rather than an empty list when language search is not offered.
	 */
	public ArrayList GetLanguages() {
		//No language search for this search engine
		return null;
	}

	/**
	 * Get the country string that will be displayed in the UI for a given country code
	 */
	public String GetDisplayCountryString(String country) {
		return GetDisplayCountryStringSE(country);
	}

	/**
	 * Get the language string that will be displayed in the UI for a given language code
	 */
	public String GetDisplayLanguageString(String language) {
		return GetDisplayLanguageStringSE(language);
	}

	public URL GetSearchTargetQuery(String target) throws MalformedURLException {
	    StringBuffer searchUrlBuffer = new StringBuffer("");
	    // The target is appended without encoding, so it must already be URL-safe.
	    searchUrlBuffer.append("http://www.bing.com/search?q=").append("site%3A").append(target).append("&mkt=en-uk&filt=all&first=0&form=QBRE&qs=n"); //$NON-NLS-1$ //$NON-NLS-2$
	    // Reset the stored parameters
	    mParameters = null;
	    return new URL(searchUrlBuffer.toString());
	}

	/**
	 * Gets the Domain of an URL.
	 * @param URL the URL string used to extract the Domain name
	 * @param LowerCase set if the extracted Domain is Lowercase
	 */
	public static String GetDomain(String URL, boolean LowerCase){
		int start;
		String domain = URL;
		if (domain == null)
			return null;
		start = domain.indexOf("://");//$NON-NLS-1$
		if (start != -1)
			domain = domain.substring(start + 3);
		start = domain.indexOf("/");  //$NON-NLS-1$
		if (start != -1)
			domain = domain.substring(0, start);
		if (LowerCase)
			return domain.toLowerCase();
		else
			return domain;
	}

    public String GetUserAgent(){
        return "Mozilla/4.0 (compatible; MSIE 6.0; Windows CE; IEMobile m.n)";
    }
}
