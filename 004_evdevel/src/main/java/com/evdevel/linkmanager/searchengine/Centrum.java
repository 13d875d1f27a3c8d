/*
 * Scrapes an HTML results site for backlink, keyword and site queries. A query builder makes the
 * first-page URL. GetURLsFromPage narrows the page to the block between the result count and the
 * ads, then pulls link targets out with kRegExPattern. GetNext finds the next-page link and
 * prefixes the host, while IsLastPage and ExtractResultsFromPage read paging and the result count
 * from the same content. Image and sub-engine tables are static and shared, and each constructor
 * rebuilds them.
 */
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

public class Centrum extends SearchEngine implements ISearchEngine, ISearchKeyword,
ISearchInLangCountry,ISearchTargets {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/centrum.gif";
	/**
	 * Captures the block from the search-count div up to the first ads div or str paragraph; lazy
	 * matching stops at whichever comes first, which keeps the ad entries out of the scan.
	 */
	private static final Pattern kOmitSponsoredRegExPattern = Pattern.compile("<div\\s+class=\"search\\-count\\s+clearfix\">(.*?)(?:<div\\s+class=\"ads\">|<p\\s+class=\"str\">)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    /**
     * Captures the href of each result heading. The optional repeated group consumes any redirect
     * wrapper on the engine's own host ending in url=, so group 1 is the target address that
     * follows it.
     */
    private static final Pattern kRegExPattern = Pattern.compile("<li\\s+class=\"p\\d+\">\\s+<div\\s+class=\"entry\\-wrap\">\\s+<h2>\\s+<a[^>]*?\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:centrum)[.]\\S+?(?:url=))*(.*?)\"\\s*>",
    		Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    //	manage next pages
    private static Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"\\s+class=\"velky\"><strong>Dal", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    /**
     * Captures the text inside the parentheses after the Internet tab label, leaving out a
     * trailing +.
     */
    private static Pattern mNoResultsPattern = Pattern.compile("Internet</a>\\s+<span\\s*class=\"results[-]no\">&#160;[(]([^\\)]*?)[+]?[)]</span>",
    		Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    
    /**
     * Language list built lazily by GetLanguages and kept for the life of the instance.
     */
    private ArrayList mSELang;
    
	/**
	 * Replaces the shared static tables, so every construction drops icons cached by earlier
	 * instances.
	 */
	public Centrum() {
		super();
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Centrum",kImagePath);
	}

	public String GetNext(String pContent,String pEncoding) throws Exception {
		// The href located with kNextRegExPattern through LastPage is joined to the site host by
		// GetNextWithPrefix.
		return GetNextWithPrefix("http://search.centrum.cz",LastPage(pContent,kNextRegExPattern));
	}

	public void GetURLsFromPage(String pContent,ArrayList vURLs,HashSet vBadURLs,String pEncoding) throws Exception {
		Matcher lNewPages = kOmitSponsoredRegExPattern.matcher(pContent);
		// When the results block is found, only its captured text is scanned; otherwise the whole
		// page is, ads included.
		if ( lNewPages.find() ) {
			GetURLs(vURLs,vBadURLs,lNewPages.group(1),kRegExPattern,"ISO-8859-1");
		}
		else {
			GetURLs(vURLs,vBadURLs,pContent,kRegExPattern,"ISO-8859-1");
		}
	}

	public boolean IsLastPage(int pBackLinksIndex,String pContent,String pStrHTTPResponse,boolean pHasNextPage) throws Exception {
		// Paging ends when the inherited check on pBackLinksIndex and the content says so, or when
		// the caller reports no next page.
		return IsLastPage(pBackLinksIndex,pContent) || pHasNextPage == false;
	}

	public URL GetQueryURL(String pStrKeyword,int pPageIndex,String pStrLang) throws MalformedURLException, UnsupportedEncodingException {
		String lURL = "http://search.centrum.cz";
		String lNewKeyword = URLEncoder.encode(pStrKeyword,"ISO-8859-1");

		// Only page 0 gets a path and query; any other index returns the bare host URL, and later
		// pages are reached through GetNext.
		if (pPageIndex==0) {
			// l= is left empty, so backlink queries carry no language restriction.
			lURL += "/index.php?sec=mix&q=link%3A" + lNewKeyword + "&kibitz=0&l=";
		}
		return new URL(lURL);
	}

	public String GetName() 
	{
		return "Centrum";
	}

	public ImageIcon GetImage(String pImageName)
	{
		if (pImageName==null) {
			if ( mImage == null ) {
				mImage = GetImageIcon( kImagePath );
			}
			return mImage;
		}
		else {
			// A name that is not in mImagePaths yields a null path, which is passed on to
			// GetImageIcon; the loaded icon is cached under the name.
			String lImagePath = (String)mImagePaths.get(pImageName);
			ImageIcon lImage = (ImageIcon)mImageObjects.get(pImageName);
			if (lImage==null) {
				lImage = GetImageIcon(lImagePath);
				mImageObjects.put(pImageName,lImage);
			}
			return lImage;
		}
	}
	
	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public int ExtractResultsFromPage(String pContent,String pEncType) throws Exception {
		Matcher lExtractResults = mNoResultsPattern.matcher(pContent);
		
		String lSearchResults = new String("");
		boolean lFound = false;
		// Without a match, lFound stays false and 0 is returned, although GetSearchResults still
		// runs on the empty string. With a match, the filtered text is parsed in base 10, so
		// anything that is not a plain integer after filtering throws NumberFormatException to the
		// caller.
		if (lExtractResults.find()) {
			lSearchResults = lExtractResults.group(1);
			lFound = true;
		}
		int i=0;
		String lRezFilterd = GetSearchResults(lSearchResults);
		if (lFound) {
			i = Integer.parseInt(lRezFilterd,10);
		}
		return i;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList() {
		
		// Lazy and unsynchronised; the list is a snapshot of the mImagePaths keys at the first
		// call.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration  kListNames = mImagePaths.keys();
			while(kListNames.hasMoreElements()) {
				mSubSearchEngineList.add(kListNames.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String pStr) {
		return "Centrum";
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#IsUpdateAvailable()
	 */
	public boolean IsUpdateAvailable() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL(String pStrKeyword,int pPageIndex,String pStrToLang,Object pSEParameters) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQuery(java.lang.String, java.lang.String, java.util.HashMap, int)
	 */
	public URL GetQuery(String pStrKeyword,String pStrFromLang,HashMap pAllParameters,int pPageIndex) throws MalformedURLException {
		String lURL = "http://search.centrum.cz/index.php?sec=mix&kibitz=0&q=";
		String lStrKeyword = null;
		try {
			// If ISO-8859-1 is unsupported, the raw keyword is used unencoded.
			lStrKeyword = URLEncoder.encode(pStrKeyword, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException lUEE) {
			lStrKeyword = pStrKeyword;
		}
		// URLEncoder writes a space as '+' and a literal plus as %2B, so this swaps only spaces:
		// "a b" becomes "a+b" and then "a%20b".
		String lNewKeyword = lStrKeyword.replaceAll("[+]","%20");
		
		// For any page after 0 the keyword is not appended, which leaves q empty.
		if (pPageIndex==0) {
			lURL += lNewKeyword;
		}
		// pAllParameters must be non-null. Country search is ignored: only the language flag adds
		// cs, and otherwise l stays empty.
		SELangCountryParam lSELangCountry = (SELangCountryParam) pAllParameters.get(LANG_SEARCH);
		if (lSELangCountry!=null && lSELangCountry.GetSearchInLanguage()) {
			lURL+="&l=cs"; 
		}
		else {
			lURL+="&l="; 
		}
				
		return new URL(lURL);
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryParameters(java.lang.String)
	 */
	public HashMap GetQueryParameters(String pFromLang) {
		return new HashMap();
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterDescription(java.lang.String, int)
	 */
	public String GetParameterDescription(String pFromLang,int pParamIndex) {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetValueDescription(java.lang.String, int, int)
	 */
	public String GetValueDescription(String pLang,int pParamIndex,int pParamValueIndex) {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetMaxParameterIndex()
	 */
	public int GetMaxParameterIndex() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterType(int)
	 */
	public int[] GetParameterType(int pParamIndex) {
		return null;
	}
	
	public void BuildSEParameters() {
		
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetCountries()
	 */
	public ArrayList GetCountries() {
		
		// No country restriction is offered; callers get null, not an empty list.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetLanguages()
	 */
	public ArrayList GetLanguages() {
		// Built on first use and returned unchanged afterwards; the only language offered is cs.
		if (mSELang != null) {
			return mSELang;
		}
		mSELang = new ArrayList();
		mSELang.add("cs");
		
		return mSELang;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayCountryString(java.lang.String)
	 */
	public String GetDisplayCountryString(String pCntrCode) {
		return GetDisplayCountryStringSE(pCntrCode);
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayLanguageString(java.lang.String)
	 */
	public String GetDisplayLanguageString(String pLangCode) {
		return GetDisplayLanguageStringSE(pLangCode);
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchTargets#GetSearchTargetQuery(java.lang.String)
	 */
	public URL GetSearchTargetQuery(String pStrTargets) throws MalformedURLException {
		// pStrTargets is inserted unencoded, with an empty language parameter; only the first-page
		// URL is built here.
		String lURL = "http://search.centrum.cz/index.php?sec=mix&kibitz=0&q=site%3A" + pStrTargets + "&l=";
		return new URL(lURL);
	}

}
