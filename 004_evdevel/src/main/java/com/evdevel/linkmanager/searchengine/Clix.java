/*
 * Builds first-page query URLs for backlink, keyword and site searches on an HTML search site
 * whose scope parameters choose between worldwide and Portuguese national results. GetURLsFromPage
 * scans the part of the page from the national-results heading onward, GetNext turns the last
 * next-page link into a full URL, and ExtractResultsFromPage reads the approximate hit count.
 * Image and sub-engine tables are static and shared, and each constructor rebuilds them.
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

public class Clix extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchTargets,ISearchInLangCountry {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/clix.gif";
	/**
	 * Captures everything from the Pesquisa Nacional heading to the first </html>, so anything
	 * before that heading is left out of the scan.
	 */
	private static final Pattern kOmitSponsoredRegExPattern = Pattern.compile("Pesquisa\\s+Nacional(.*?)</html>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    /**
     * Group 1 is the href of each result link in a table cell of that class.
     */
    private static final Pattern kRegExPattern = Pattern.compile("<tr><td\\s+class=\"verdana11cinza\"><a\\s+href=\"(.*?)\"\\s+class=",
    		Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    /**
     * The greedy <html.* prefix makes the match land on the last link whose text starts with
     * Seguinte; group 1 is its href.
     */
    private static final Pattern kNextRegExPattern = Pattern.compile("<html.*<a\\s+href=\"(.*?)\"\\s+class=\"\\S+\"><u>Seguinte",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    /**
     * Captures the bold figure between "Cerca de" and "resultados".
     */
    private static final Pattern kNoResultsRegExPattern = Pattern.compile("Cerca\\s+de\\s+<b>(.*?)</b>\\s+resultados",
    		Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    /**
     * Both lists are built lazily by GetLanguages and GetCountries and kept for the life of the
     * instance.
     */
    private ArrayList mSELang;
    private ArrayList mSECntr;

	/**
	 * Replaces the shared static tables, so every construction drops icons cached by earlier
	 * instances.
	 */
	public Clix() {
		super();
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Clix",kImagePath);
	}

	public String GetNext(String pContent,String pEncoding) throws Exception {
		// Whitespace runs in the extracted href are replaced with %20 before the host is prefixed,
		// so spaces or line breaks inside the link do not split the URL.
		return GetNextWithPrefix("http://pesquisa.clix.pt",LastPage(pContent,kNextRegExPattern).replaceAll("\\s+", "%20"));
	}

	public void GetURLsFromPage(String pContent,ArrayList vURLs,HashSet vBadURLs,String pEncoding) throws Exception {
		Matcher lNewPages = kOmitSponsoredRegExPattern.matcher(pContent);
		// When the national-results heading is found, only the text after it is scanned; otherwise
		// the whole page is.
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
		String lNewKeyword = URLEncoder.encode(pStrKeyword,"ISO-8859-1");
		String lURL = "http://pesquisa.clix.pt";
			
		// Only page 0 gets the results path; the backlink query uses the worldwide scope,
		// in=Mundial with ckWhere=Mundo.
		if (pPageIndex==0) {
			lURL += "/resultado.html?t=Homepage&c=pesquisa&in=Mundial&question=link%3A"+lNewKeyword +"&ok.x=0&ok.y=0&ckWhere=Mundo";
		}
		return new URL(lURL);
	}

	public String GetName() 
	{
		return "Clix";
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
			// Every non-null name loads kImagePath rather than a path from mImagePaths, and the
			// icon is then cached under that name.
			ImageIcon lImage = (ImageIcon)mImageObjects.get(pImageName);
			if (lImage==null) {
				lImage = GetImageIcon(kImagePath);
				mImageObjects.put(pImageName,lImage);
			}
			return lImage;
		}
	}
	
	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public int ExtractResultsFromPage(String pContent,String pEncType) throws Exception {
		Matcher lExtractResults = kNoResultsRegExPattern.matcher(pContent);
		
		String lSearchResults = new String("");
		boolean lFound = false;
		// Without a match, lFound stays false and 0 is returned. With a match, the filtered text
		// is parsed in base 10, so anything that is not a plain integer after filtering throws
		// NumberFormatException to the caller.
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
		return "Clix";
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
		
		String lStrKeyword = null;
		// If ISO-8859-1 is unsupported, the raw keyword is used unencoded.
		try {
			lStrKeyword = URLEncoder.encode(pStrKeyword, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException lUEE) {
			lStrKeyword = pStrKeyword;
		}
		String lURL = "http://pesquisa.clix.pt";
			
		// Only page 0 gets the results path and the keyword.
		if (pPageIndex==0) {
			lURL += "/resultado.html?t=Homepage&c=pesquisa&question="+lStrKeyword +"&ok.x=0&ok.y=0";
		}
		
		// pAllParameters must be non-null. Language wins over country when both are set. Both pick
		// the national index, in=Nacional, and differ only in ckWhere; with neither flag, or with
		// no LANG_SEARCH entry, the worldwide scope is used.
		SELangCountryParam lSELangCountry = (SELangCountryParam) pAllParameters.get(LANG_SEARCH);
		if (lSELangCountry!=null && lSELangCountry.GetSearchInLanguage()) {
			lURL+="&in=Nacional"+"&ckWhere=Portugues"; 
		}
		else if (lSELangCountry!=null && lSELangCountry.GetSearchInCountry()) {
			lURL+="&in=Nacional"+"&ckWhere=Portugal"; 
		}
		else
			lURL+="&in=Mundial"+"&ckWhere=Mundo";
				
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
		// Site query in the worldwide scope; pStrTargets is inserted without URL encoding.
		String lURL = "http://pesquisa.clix.pt/resultado.html?t=Homepage&c=pesquisa&in=Mundial&question=site%3A" + pStrTargets + "&ok.x=0&ok.y=0&ckWhere=Mundo";
		return new URL(lURL);
	}

	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetCountries()
	 */
	public ArrayList GetCountries() {
		
		// Built on first use and returned unchanged afterwards; the only country offered is pt.
		if (mSECntr != null) {
			return mSECntr;
		}
		mSECntr = new ArrayList();
		mSECntr.add("pt");
		
		return mSECntr;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetLanguages()
	 */
	public ArrayList GetLanguages() {
		// Built on first use and returned unchanged afterwards; the only language offered is pt.
		if (mSELang != null) {
			return mSELang;
		}
		mSELang = new ArrayList();
		mSELang.add("pt");
		
		return mSELang;
	}
	
}
