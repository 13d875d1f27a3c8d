/*
 * Adapts one search site, registered with "pt" codes, to the shared SearchEngine framework. It
 * builds query URLs and uses three regular expressions to pull result links, the next-page link
 * and the result count out of returned HTML. It also describes the single registered sub-engine.
 * ExtractURLsFromPage stores the next-page URL in mNextPageURL, and GetQueryURL reads it back for
 * any page number other than 0. A page must therefore be parsed before the next page's URL is
 * requested that way, while GetQueryURLForPageN rewrites the first-page URL and needs no earlier
 * parse.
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

public class Takitudo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	/**
	 * Results per page assumed when a result position is turned into an approximate page number.
	 */
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Takitudo";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/pt.gif";
	/**
	 * Captures each result href from an anchor that directly follows a font color attribute; the
	 * lazy group stops at the first closing quote.
	 */
	private static final String kRegEx = "color=\"#\\d+\"><a\\s+target=\"_blank\"\\s+href=\"(.*?)\">";
	private static Pattern mRegEx;
	 
	/**
	 * With DOTALL, the greedy "<html.*" backtracks from the end of the page, so the last link
	 * whose text begins with Seguinte is the one captured.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><font\\s+color=\"[^\"]*?\">Seguinte";
	private static Pattern mNextRegEx;

	/**
	 * Captures the total that follows "de": for "Resultados: 1 a 10 de 1.234 " the group is
	 * "1.234", stopping at the next whitespace.
	 */
	private static final String kNoResultsRegEx = "Resultados\\:\\s+\\d+\\s+a\\s+\\d+\\s+de\\s+(.*?)\\s+";
	private static Pattern mNoResultsRegEx;
	
	private static final String kSEName = "Takitudo";	
	private static final String kSEURL = "http://takitudo.com/";	


	public Takitudo() {
		// Registers the only sub-engine under kSEName with kImagePath, filling the property and
		// image-path tables that the getters below read.
		AddSubSearchEngine(kSEName, kImagePath, "pt", "pt", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return kSEName;
	}
	
	public String GetCategory(String aSearchEngine) {
		// aSearchEngine is expected to be a name registered in the constructor, because the
		// looked-up properties are used without a check.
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
		// Built from the image-path keys on the first call and then cached, so sub-engines added
		// later will not appear in it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements(); ) {
				mSubSearchEngineList.add(en.nextElement());				
			}
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 yields the first-page URL containing "npag=0&", which the replacement below
		// relies on; a null base URL is returned as is.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		
		if (url == null)
			return null;
			
		// Page numbers are 1-based here, so 1 and anything lower return the first page unchanged.
		if (aPageNumber <= 1)
			return url;
	
		String str = url.toString();
		// Pages 2 and up replace the "npag=0" already in the base URL with aPageNumber - 1, so
		// page 2 asks for npag=1.
		str = str.replaceFirst("npag=0&", "npag=" + (aPageNumber - 1) + "&");
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String str = kSEURL;
		
		// Page 0 builds a fresh search URL; any other value uses mNextPageURL from the last
		// ExtractURLsFromPage call, which replaces kSEURL entirely instead of being appended to
		// it.
		if (aPageNumber == 0)
			str += "indexi.php?npag=0&procura=" + query;
		else
			str = mNextPageURL;
		
		return new URL(str);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		String result = null;
		Pattern pn = GetNoResultsRegExPattern();
		Matcher mt = pn.matcher(aPage);
		
		// Only the first match is used, and a page without the count line reports "0".
		if (mt.find()) {
			result = mt.group(1);
			result = GetSearchResults(result);
			return result;
		}
		
		return "0";
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		// Saved so that a later GetQueryURL call with a nonzero page number can follow it.
		mNextPageURL = GetNext(aPage, aSEName);
		
		// Passing true for new results leaves the answer to the two-argument IsLastPage alone.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	
	public String GetNext(String aPage, String aSEName) throws Exception {
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String aPage,  ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8"); 
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, 
			String aSEName, boolean aNewResults) throws Exception {
		// A false aNewResults forces a last-page answer whatever the size or the next link.
		return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country shares one cached icon; each non-null country gets its own cached icon,
		// and all of them are loaded from kImagePath.
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;			
		} else {
			ImageIcon image = mImageObjects.get(aCountry);
			
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			
			return image;
		}
	}


	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		if (aSubSearchEngineName.equals("Google"))
			return null;
		else
			return "";
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}
	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}

    /**
     * Compiled on first use and cached in a static field shared by all instances; DOTALL lets "."
     * cross the line breaks in the HTML.
     */
    private Pattern GetRegExPattern() {
    	if (mRegEx == null)
    		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
    	if (mNextRegEx == null)
    		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
    	if (mNoResultsRegEx == null)
    		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNoResultsRegEx;
    }
}
