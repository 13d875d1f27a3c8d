/*
 * Builds Metacrawler query URLs and reads Metacrawler result pages for the shared SearchEngine
 * crawl. A caller gets a URL from GetQueryURL, GetQuery or GetSearchTargetQuery. Each fetched page
 * then goes to GetURLsFromPage for links, to ExtractResultsFromPage for the hit total, and to
 * GetNext and IsLastPage to decide whether to go on. GetQuery reads an SEParameter under ZERO,
 * whose index follows the four value descriptions and the choice list built by BuildSEParameters,
 * and an optional SELangCountryParam under LANG_SEARCH. In both GetQueryURL and GetQuery only page
 * 0 carries the search terms, and the image tables and sub-engine list are static, so all
 * instances share them.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class Metacrawler extends SearchEngine implements ISearchEngine, ISearchKeyword,
ISearchInLangCountry, ISearchTargets
{
	public Metacrawler()
	{
		// These tables are static, so each construction replaces them for every instance and drops
		// any icons already cached in mImageObjects; the single entry keys the engine name to the
		// bundled icon path.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Metacrawler", kImagePath);
	}

	public String GetNext (String aPage, String aSearchEngineName) throws Exception
	{
		// Metacrawler has a different next page indicator from other search engines, so this 
		// function is defined in this class.
		return LastPage (aPage, kNextRegExPattern);
	}

	/**
	 * Links come from group 1 of kRegExPattern, the text each result link sets as window.status in
	 * its onMouseOver handler, with UTF-8 passed as the encoding.
	 */
	public void GetURLsFromPage (String aPage, ArrayList aResult, HashSet aHashSet, String aSEName) throws Exception
	{
		GetURLs(aResult, aHashSet, aPage, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage (int aResultSize, String aNextPageURL, String aSEName /*not used*/, boolean aNewResults /*not used*/) throws Exception
	{
		return IsLastPage (aResultSize, aNextPageURL);
	}

	/**
	 * Gets the search engine query URL
	 * @param aQuery The keyword to be used for searching
	 * @param aPageNumber The page to be accessed 
	 * @param aCountry Country two-letter code
	 * @return URL
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURL (String aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = null;
		// URLEncoder turns spaces into '+' and escapes reserved characters, so "a b" becomes
		// "a+b".
		query = URLEncoder.encode(aQuery,"UTF-8");
		String url = null;
		url = "http://www.metacrawler.com";
		// only the first page gets the query appended
		if (aPageNumber == 0) {			
			url += "/info.metac/search/web/link%25253Ahttp%25253A%25252F%25252F" + query;
		}
		// For any page above 0 the URL is only the site root, with no query.
		return new URL(url); 
	}
	
	public String GetName()
	{
		return "Metacrawler";
	}
	
	public ImageIcon GetImage (String aCountry)
	{
		// A null country uses the shared icon, loaded on first use; any other key is looked up in
		// mImagePaths, and its icon is loaded once and cached in mImageObjects.
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		String path = (String)mImagePaths.get(aCountry);
		ImageIcon image = (ImageIcon)mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon(path);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}
	public String GetEncoding( )
	{
		return "UTF-8";
	}
	
	public int ExtractResultsFromPage (String aPage, String aSEName) throws Exception
	{
		Matcher extractMatcher = mExtractPattern.matcher(aPage);			
		String resultsCount = new String ("");
		
		boolean myGotResult = false;
		if (extractMatcher.find()) {
			resultsCount = extractMatcher.group(1);
			myGotResult = true;
		} 
		
		// GetSearchResults also runs on the empty string when nothing matched, but its result is
		// parsed only when the pattern found a total; a page without the total line yields 0, and
		// Integer.parseInt throws NumberFormatException if the cleaned text is not plain decimal
		// digits.
		resultsCount = GetSearchResults(resultsCount);

		if (myGotResult) {
			return Integer.parseInt(resultsCount, 10);
		}
		return 0;
	}
	
	public ArrayList GetSubSearchEngineList ()
	{
		// Built once from the keys of mImagePaths, which after construction hold just
		// "Metacrawler"; later changes to mImagePaths are not reflected.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
					
			}
		}
		return mSubSearchEngineList; 
	}
	public String GetDisplayName(String aSearchEngineName)
	{
		return "Metacrawler";
	}
	// must have one of the group result
	private static final Pattern kRegExPattern = Pattern.compile("<a\\s+id=[^>]*?class=\"resultsLink\"\\s+onMouseOver=\"window\\.status='(.*?)'\\;return\\s+true\"\\s+onMouseOut=\"window.status=", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The greedy .* after <html backtracks from the end of the page, so group 1 is the last href
	 * that is followed by the optional nextPagetop id and the text Next.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"([^>]*?)\"(?:\\s+id=\"nextPagetop\")*>Next", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the total after "of", ending at the first whitespace or non-breaking space
	 * entity, e.g. "1 - 10 of 2,340&nbsp;" gives "2,340".
	 */
	private static final Pattern mExtractPattern = Pattern.compile ("All\\s+Search\\s+Engines&nbsp;\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)(?:\\s+|&nbsp;)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/metacrawler.gif";	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsUpdateAvailable()
	 */
	public boolean IsUpdateAvailable() {		
		return true;
	}
	public String GetParameterDescription(String aSearchEngineName,
			int aParameterIndex) {
		
		// The same description is returned for every parameter index.
		return Message.Arg(GetResourceBundle(), "search.using");
	}
	public int GetMaxParameterIndex() {
		return 1;
	}
	public int[] GetParameterType(int aParameterIndex) {
		// The same two-element array is returned whatever index is asked for.
		return new int[]{0, 1};
	}
	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex) {
		// Value indices 0 to 3 line up with the selected-index cases in GetQuery: all words, any
		// word, exact phrase, none of the words; any other index gives null.
		switch (aValueIndex)
		{
			case 0:
				return Message.Arg(GetResourceBundle(), "all.words") ;
			case 1:
				return Message.Arg(GetResourceBundle(), "any.word");
			case 2:
				return Message.Arg(GetResourceBundle(), "exact.phrase");
			case 3:
				return Message.Arg(GetResourceBundle(), "none.of.words");
			default:
				return null;
		}
	}
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry,
			Object aParameters) {
		return null;
	}
	private HashMap mSEParameters;

	public void BuildSEParameters() {
		// One entry: parameter ZERO maps to its four choices ZERO to THREE, the same four cases
		// GetQuery switches on.
		mSEParameters = new HashMap();
		ArrayList paramsALL = new  ArrayList();
		//Test this search using
		paramsALL.add(ZERO);
		paramsALL.add(ONE);
		paramsALL.add(TWO);
		paramsALL.add(THREE);
		
		mSEParameters.put(ZERO, paramsALL);
	}

	public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException {
		String query = null;
		try{
			// If UTF-8 encoding fails, the raw query is used as is.
			query = URLEncoder.encode(aQuery,"UTF-8");
		} catch (UnsupportedEncodingException ex)
		{
			query = aQuery;
		}
		String url = null;
		url = "http://www.metacrawler.com";

		if (aPage == 0) {
			url += "/metacrawler/ws/results/Web/"+query+"/1/417/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
			// On page 0, aParameters must hold an SEParameter under ZERO, or GetSelectedIndex
			// throws NullPointerException. Example: query "a b" with index 0 gives the results
			// path holding "a+b", then "&adv=qall%3da+b%26domaini%3dinclude".
			SEParameter param = (SEParameter)aParameters.get(ZERO);
			switch (param.GetSelectedIndex())
			{
			case 0:
				url+="&adv=qall%3d"
					+query+"%26domaini%3dinclude";
				break;
			case 1:
				url+="&adv=qany%3d"
					+query+"%26domaini%3dinclude";
				break;
			case 2:
				// the phrase search puts the quoted query into the path
				url = "http://www.metacrawler.com/metacrawler/ws/results/Web/\'"
				+query+"\'/1/485/TopNavigation/" +
						"Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true&adv=qphrase%3d" +
								query+"%26domaini%3dinclude";
				break;
			case 3:
				// None-of-words adds only a q_not parameter with the encoded query, and no adv
				// part.
				url +="&q_not="+query ;
				break;
			// Other indices add nothing beyond the base results path.
			default:
			}
			SELangCountryParam param2 = (SELangCountryParam) aParameters.get(LANG_SEARCH);
			// The language is appended only when the entry exists and its language flag is on; the
			// country fields are not read here.
			if (param2 != null && param2.GetSearchInLanguage())
			{
				url += "&lang=" + param2.GetSearchLanguage(); 
			}
		}
		return new URL(url); 
	}
	public HashMap GetQueryParameters(String aSearchEngineName) {
		// Built on first call, then the same map is returned by reference.
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}
	public ArrayList GetCountries() {
		return null;
	}
	private ArrayList mLanguages;
	public ArrayList GetLanguages() {
		// Cached per instance, so the ten codes are added once and the same list object comes back
		// on later calls.
		if (mLanguages != null)
			return mLanguages;
		mLanguages = new ArrayList();
		mLanguages.add("da");
		mLanguages.add("nl");
		mLanguages.add("en");
		mLanguages.add("fr");
		mLanguages.add("de");
		mLanguages.add("it");
		mLanguages.add("no");
		mLanguages.add("pt");
		mLanguages.add("es");
		mLanguages.add("sv");
		return mLanguages;
	}
	public String GetDisplayCountryString(String aCountry) {
		// from search engine abstraction
		return GetDisplayCountryStringSE(aCountry);
	}
	public String GetDisplayLanguageString(String aLanguage) {
		return GetDisplayLanguageStringSE(aLanguage);
	}
	
	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException {
		// aDomain is appended as given, without URL encoding.
		return new URL ("http://www.metacrawler.com/info.metac/search/web/site%253A" + aDomain);
	}
}
