/*
 * Builds Amidalla search URLs for seven sub-engines that differ only by top-level domain, and
 * parses result pages with regular expressions into a caller-supplied list. The first page's URL
 * is built from the query name and the text after the dot in the sub-engine name.
 * ExtractURLsFromPage fills the list, then stores the page's "forward" link in mNextPageURL.
 * GetQueryURL returns that stored link for any nonzero page, so each later page must be preceded
 * by ExtractURLsFromPage on the page before it. Both patterns are compiled once and kept in static
 * fields shared by all instances.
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

public class Amidalla extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Amidalla Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/amidalla.gif";
	/**
	 * Group 1 is the href with any leading part up to "?ou=" dropped, group 2 the link text, and
	 * the optional group 3 the description inside the white-background span up to "</div><p>". The
	 * negative lookahead stops a description search from running into the next result's "<div><a
	 * href=".
	 */
	private static final String kRegEx = "<div><a\\s+href=\"(?:[^\"]*?\\?ou=)*([^\"]*?)\"\\s+id=[^>]*?>(.*?)</a>(?:(?:(?!<div><a\\s+href=).)*?<span\\s+style='background\\:\\s+white;\\s+background\\-color\\:\\s+white;'>\\s*(.*?)\\s*</div><p>)?";
	private static Pattern mRegEx;
	/**
	 * Captures the href of the link whose text starts with "forward", which is taken as the next
	 * result page.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\">forward";
	private static Pattern mNextRegEx;

	// sub search engines
	private static final String kSENameCom = "Amidalla.com";
	private static final String kSENameEdu = "Amidalla.edu";
	private static final String kSENameGov = "Amidalla.gov";
	private static final String kSENameNet = "Amidalla.net";
	private static final String kSENameOrg = "Amidalla.org";
	private static final String kSENameUs = "Amidalla.us";
	private static final String kSENameDe = "Amidalla.de";
	
	// search engines URL
	private static final String kSEURL = "http://www.amidalla.de";
	
	public Amidalla() {
		// All seven entries share one image, languages "en" and "de", flags false and category
		// "gen"; only the name, and so the tld, differs.
		AddSubSearchEngine(kSENameCom, kImagePath, "en", "de", false, false, "gen");
		AddSubSearchEngine(kSENameEdu, kImagePath, "en", "de", false, false, "gen");
		AddSubSearchEngine(kSENameGov, kImagePath, "en", "de", false, false, "gen");
		AddSubSearchEngine(kSENameNet, kImagePath, "en", "de", false, false, "gen");
		AddSubSearchEngine(kSENameOrg, kImagePath, "en", "de", false, false, "gen");
		AddSubSearchEngine(kSENameUs, kImagePath, "en", "de", false, false, "gen");
		AddSubSearchEngine(kSENameDe, kImagePath, "en", "de", false, false, "gen");
	}

	/**
	 * @see searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSEName) {
		// Matches by substring, so any name that contains none of the first six, even an unknown
		// one, falls through to "Amidalla (De)".
		if (aSEName.indexOf(kSENameCom) != -1)
			return "Amidalla (Com)"; 
		else if (aSEName.indexOf(kSENameEdu) != -1)
				return "Amidalla (Edu)";
			else if (aSEName.indexOf(kSENameGov) != -1)
					return "Amidalla (Gov)";
				else if (aSEName.indexOf(kSENameNet) != -1)
						return "Amidalla (Net)";
					else if (aSEName.indexOf(kSENameOrg) != -1)
							return "Amidalla (Org)";
						else if (aSEName.indexOf(kSENameUs) != -1)
								return "Amidalla (Us)";
							else // kSENameDe
								return "Amidalla (De)";
	}
	
	/* (non-Javadoc)
	 * @see searchengine.ISearchEngine#GetCategory(java.lang.String)
	 */
	public String GetCategory(String aSEName){
		// The name must be one registered in the constructor, since the lookup result is
		// dereferenced directly.
		return mProperties.get(aSEName).getCategory();		
	}
		
	/* (non-Javadoc)
	 * @see searchengine.ISearchEngine#GetLanguage(java.lang.String)
	 */
	public String[] GetLanguage(String aSEName){
		return mProperties.get(aSEName).getLanguage();
	}

	/* (non-Javadoc)
	 * @see searchengine.ISearchEngine#GetCountry(java.lang.String)
	 */
	public String[] GetCountry(String aSEName){
		return mProperties.get(aSEName).getCountry();
	}

	/**
	 *	@see searchengine.ISearchEngine#GetSearchInCountry(java.lang.String)
	 */
	public boolean GetSearchInCountry(String aSEName){
		return mProperties.get(aSEName).isSearchInCountry();
	}

	/**
	 *	@see searchengine.ISearchEngine#GetSearchInLanguage(java.lang.String)
	 */
	public boolean GetSearchInLanguage(String aSEName){
		return mProperties.get(aSEName).isSearchInLanguage();
	}
	
	/**
	 * Get sub search engine list names
	 */
	public ArrayList GetSubSearchEngineList() {
		// Built once from the property keys on first call and reused afterwards, so engines added
		// later would not appear; the key order is whatever the enumeration yields.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mProperties.keys();
			while(enumeration.hasMoreElements())
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		return mSubSearchEngineList;
	}

	/* 
	 * (non-Javadoc)
	 * @see searchengine.ISearchEnginePageN#GetQueryURLForPageN(Query, int, String)
	 */
	public URL GetQueryURLForPageN(Query aQuery, int anIndexPage, String aSubSE)
			throws MalformedURLException, UnsupportedEncodingException {

		// Always starts from the first-page URL (page 0) rather than the stored next link, then
		// adds a page number. Example: anIndexPage 3 gives "...&tld=com&page=3", while 0 and 1
		// both give the plain first-page URL.
		URL aURL = GetQueryURL(aQuery, 0, aSubSE);
		if (aURL == null)
			return null;

		if (anIndexPage <= 1)
			return aURL;

		String aString = aURL.toString();
		aString += "&page=" + anIndexPage;

		return new URL(aString);
	}

	/**
	 * Get page appoximation for a position
	 * @return int  The page appoximation
	 */
	public int GetPageAproximationForPosition(int aPosition) {
		// Ten per page matches the break=10 sent in the first-page query.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 *  Returns the query URL to search.
	 *	@param aQuery Query
	 *	@param aPage Page
	 *	@return URL
	 */
	public URL GetQueryURL(Query aQuery, int aPage, String aSubSE) throws MalformedURLException, UnsupportedEncodingException {
		String aQueryName = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String aURLStr = kSEURL;
		// "Amidalla.com" gives "com"; a name with no dot gives indexOf -1, so the whole name is
		// used.
		String aTld = aSubSE.substring(aSubSE.indexOf(".") + 1);

		if (aPage == 0) {			
			// "%2B" is an encoded "+" placed on both sides of the encoded query.
			aURLStr += "/cgi-bin/amisearch.cgi?search=%2B" + aQueryName + "%2B&break=10&af=2&et=2&tld=" + aTld;
		} else
			aURLStr = mNextPageURL;

		return new URL(aURLStr);
	}

	public boolean ExtractURLsFromPage(String aContent, ArrayList anArray, String aSubSE) throws Exception {
		GetURLsFromPage(aContent, anArray, aSubSE);
		// Stored on the instance, so it is shared by every sub-engine this object serves.
		mNextPageURL = GetNext(aContent, aSubSE);
		// Passing true makes the result equal to the two-argument IsLastPage check.
		return IsLastPage(anArray.size(), mNextPageURL, aSubSE, true);
	}


	public String GetNext(String aContent, String aSubSE) throws Exception {
		return LastPage(aContent, GetNextRegExPattern());
	}

	public void GetURLsTitleDescriptionFromPage(String aContent, ArrayList anArray, String aSubSE, boolean hasDescription)
	throws Exception {
		// Parsing uses the same pattern for every sub-engine, so the name passed on does not
		// change what is extracted.
		GetURLsFromPage(aContent, anArray, GetSearchEngineName(aSubSE), hasDescription);
	}
	
	public void GetURLsFromPage(String aContent, ArrayList anArray, String aSubSE)
	throws Exception {
		GetURLsFromPage(aContent, anArray, aSubSE, false);
	}

	/**
	 * Extracts the short URLs from the page content and puts them into anArray
	 * anArray is an out parameter (we need the result here)
	 */
	public void GetURLsFromPage(String aContent, ArrayList anArray, String aSubSE, boolean hasDescription)
	throws Exception {
		GetURLs(anArray, aContent, GetRegExPattern(), "UTF-8", hasDescription);
	}

	/**
	 *	@see searchengine.ISearchEngineParser#IsLastPage(int, java.lang.String)
	 */
	public boolean IsLastPage(int aCount, String anURL, String aSubSE, boolean encounteredErrorFetchingNextPage) throws Exception {
		boolean lastPage = IsLastPage(aCount, anURL);
		// A false flag forces true, ending paging regardless of the count or next URL.
		return lastPage || !encounteredErrorFetchingNextPage;
	}

	/**
	 *  Returns the name of the search engine.
	 */	
	public String GetName(){
		return kName;
	}

	/**
	 *  Returns the image of the search engine.
	 *	@return ImageIcon  Name of the image
	 */
	public ImageIcon GetImage(String aSEName){
		// A null name gets one cached icon in mImage. Named engines each get their own cached
		// entry in mImageObjects, though all load the same image.
		if (aSEName == null){
			if (mImage == null){
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon aImage = mImageObjects.get(aSEName);
			if (aImage == null) {
				aImage = GetImageIcon(kImagePath);
				mImageObjects.put(aSEName, aImage);
			}
			return aImage;
		}
	}
	
	/**
	 * Returns the encoding of the search engine
	 * @see searchengine.ISearchEngineParser#GetEncoding()
	 */
	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 *  Returns the name of the image of the search engine.
	 *	@return String  Name of the image
	 */
	public String GetImageName(String aSEName){
		return mProperties.get(aSEName).getImagePath();
	}


	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(Amidalla.kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(Amidalla.kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
}
