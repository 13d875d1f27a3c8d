/*
 * Builds search URLs for the Tessame engine and scrapes its result pages with three regular
 * expressions: one for result URLs, one for the next-page link and one for the match count. The
 * caller fetches page 0 from GetQueryURL and passes the HTML to ExtractURLsFromPage, which fills
 * the result list and stores the next-page link in mNextPageURL. Later GetQueryURL calls for pages
 * above 0 return that stored link, so pages must be fetched in order. GetQueryURLForPageN instead
 * computes any page's URL directly from the page number.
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

/**
 * Tessame search engine.
 */
public class Tessame extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
												  ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
 	/**
 	 * Page size passed to the inherited GetPageAproximationForPosition to turn a result position
 	 * into a page number.
 	 */
 	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Tessame";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/tessame.gif";
	/**
	 * Group 1 is the text after a bold "Url:" label, up to the closing font tag, taken lazily so
	 * each result yields its own match.
	 */
	private static final String kRegEx = "<strong>Url\\:</strong>\\s+(.*?)</font>";
	private static Pattern mRegExPattern;

	/**
	 * The greedy "<html.*" backtracks from the end of the page, so group 1 is the href of the last
	 * link whose text begins "Next Page".
	 */
	private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\">Next\\s+Page";
	private static Pattern mNextRegExPattern;

	/**
	 * Group 1 is the count between the strong tags in "Found ... Matches"; whitespace around it is
	 * allowed.
	 */
	private static final String kNoResultsRegEx = ">\\s*Found\\s*<strong>\\s*(.*?)\\s*</strong>\\s*Matches<";
	private static Pattern mNoResultsRegExPattern;

	public Tessame()
	{
		// Registers the single sub-engine "Tessame"; its properties are what the per-name getters
		// below look up.
		AddSubSearchEngine("Tessame", kImagePath, "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return "Tessame";
	}
  	
	public String GetCategory(String aSearchEngine) {
		// mProperties holds only registered names, so an unknown name gives a null prop and this
		// throws NullPointerException; the same holds for the four getters that follow.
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
		// Built once from the keys of mImagePaths and then cached, so sub-engines registered after
		// the first call are not listed.
		if (mSubSearchEngineList==null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		// Each page is a window of 7 results: page 2 gives st=14&nd=21, page 0 gives st=0&nd=7,
		// the same window GetQueryURL uses.
		String url = "http://www.tessame.com/pseek/search2.cgi?st=" + aPageNumber * 7 + "&nd=" + (aPageNumber+1) * 7 + "&keywords=";
		url = url + query + "&cat_search=";
  		return new URL(url);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
   

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = "http://www.tessame.com/pseek/search2.cgi?st=0&nd=7&keywords=";
		// Pages above 0 return mNextPageURL, which is null until ExtractURLsFromPage has parsed
		// the previous page.
		if (aPageNumber==0)
			url = url + query + "&cat_search=";
		else
			url = mNextPageURL;
		return new URL(url);
	}
 
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// With no count on the page the result is "0"; otherwise the matched text goes through
		// GetSearchResults.
		if (matcher.find()) {
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next link must be stored before IsLastPage runs, because the last-page test reads
		// it.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country caches one icon in mImage; each other country gets its own cached icon in
		// mImageObjects, all loaded from the same image path.
		if (aCountry==null) {
			if (mImage==null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if (image==null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine) {
  		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetNextRegExPattern()
	{
		// The patterns are static, so all instances share one compiled copy made on first use;
		// DOTALL lets matches cross line breaks.
		if (mNextRegExPattern==null) {
			mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExPattern;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegExPattern==null) {
			mNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegExPattern;
	}

	private Pattern GetRegExPattern()
	{
		if (mRegExPattern==null) {
			mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExPattern;
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
  		return "http://www.tessame.com/pseek/addurl.cgi";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
  		return null;
	}

	public String GetDescriptionURL(String aSearchEngineName) {
  		return "tessame.html";
	}

	public String GetImageURL(String aSearchEngineName) {
  		return "tessame.gif";
	}

}
