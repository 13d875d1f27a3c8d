/*
 * Connects one sub-engine to the shared search framework and parses its result pages with regular
 * expressions. Paging works two ways. GetQueryURL returns the stored mNextPageURL for any page
 * after the first, and ExtractURLsFromPage fills that field from the page just read.
 * GetQueryURLForPageN instead builds a page directly by adding a result offset to the first-page
 * address. Before scanning for links, GetURLsFromPage cuts the page down to the part after the
 * results-list marker when that marker is found. ExtractResultsFromPage reads the approximate
 * total shown in the page heading, and all patterns are compiled lazily into static fields.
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
 * Vihtori search engine class.
 */
 
public class Vihtori extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{    
	private final static int kDefaultResultsPerPage = 10; 
	private final static String kName               = " Vihtori";  
	private final static String kImagePath          = "com/evdevel/awebrank/searchengine/vihtori.gif";
	
	/**
	 * Greedy <html.* makes group 1 start after the last <ol id="results"> that still has a </html>
	 * after it, and the lazy group ends at the first </html>, so anything above that list is left
	 * out of the link scan.
	 */
	private final static String kOmitSponsoredRegEx = "<html.*<ol\\s+id=\"results\">(.*?)</html>";
	private static Pattern mOmitSponsoredRegEx;
	
	/**
	 * Group 1 is the href of a result anchor with class blue. At least one whitespace character
	 * must come before <li, and an optional class="more" attribute is allowed. Example: a newline,
	 * then <li><a href="u" class="blue">T<br><span class="style1"> gives u.
	 */
	private final static String kRegEx  = "\\s+<li(?:\\s+class=\"more\")*><a\\s+href=\"(.*?)\"\\s+class=\"blue\">(?:.*?)<br><span class=\"style1\">";
	private static Pattern mRegEx;
	
	/**
	 * Greedy <html.* backtracks from the end, so group 1 is normally the quoted href just before
	 * the last Seuraava link text.
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\">Seuraava";
	private static Pattern mNextRegEx;
	
	/**
	 * Group 1 is the approximate total before "sivulta"; the optional "\d+-\d+&nbsp;" part allows
	 * a shown range such as "1-10" to appear or be left out.
	 */
	private final static String kNoResultsRegEx = "<h1>Hakutuloksesi\\s+'(?:.*?)'&nbsp;(?:\\d+-\\d+&nbsp;)*noin\\s+(.*?)\\s+sivulta";
	private static Pattern mNoResultsRegEx;
	
	private final static String kSEName = "Vihtori";
	private final static String kSEURL = "http://www.vihtori.fi";
	
	public Vihtori(){
		AddSubSearchEngine(kSEName, kImagePath, "fi", "fi", false, false, "gen");
	}
     
	public String GetDisplayName(String aSearchEngine)
	{
		return "Vihtori";
	}
	
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine) 
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine) 
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	/**
	 * Pages 0 and 1 return the first-page address; page n adds &o= with (n-1) times 10, so page 3
	 * gives &o=20. It always starts from the page-0 form, so it does not depend on mNextPageURL.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if(url == null) {
			return null;
		}
		if(aPageNumber <= 1) {
			return url;
		}
		else {
			String str = url.toString();
			str += "&o=" + ((aPageNumber-1)*kDefaultResultsPerPage);
			return new URL(str);
		}
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}		
	
	/**
	 * Page 0 appends /s/?q= plus the UTF-8 encoded query and fixed submit.x and submit.y values.
	 * Any other page number returns mNextPageURL as set by the latest ExtractURLsFromPage, and
	 * aCountry is not read.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
		String url = kSEURL;
		if(aPageNumber == 0){
			url = url+"/s/?q="+query+"&submit.x=0&submit.y=0" ;
		} else {
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
	/**
	 * Only the first match is used, and its group 1 is passed through GetSearchResults. A page
	 * without the heading gives the string "0" rather than null.
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;	
		if(matcher.find())
		{
			noResults  = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	/**
	 * Passes true as the new-results flag, so the stop decision here rests only on the result
	 * count and the next link.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage( aPage, aResult, aSEName);
		mNextPageURL =  GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}	
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));
	}
	
	/**
	 * When the results-list marker is missing, the whole page is scanned instead, so links outside
	 * the list may also be collected.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
		if(matcher.find())
		{
			GetURLs(aResult, matcher.group(1), GetRegExPattern(),"UTF-8");
		}
		else
		{
			GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
		}
	}
	
	/**
	 * A false aNewResults always ends paging, whatever the count or the next link.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}
	
	public String GetName(){
		return kName;
	}
	
	/**
	 * Caches the icon under null in mImage and per country in mImageObjects; every entry is loaded
	 * from kImagePath.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if(aCountry == null) {
			if(mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else {
			ImageIcon image = mImageObjects.get(aCountry);
			if(image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}
	
	public String GetEncoding(){
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
		if( aSubSearchEngineName.equals("Google") ) {
			return null;
		}
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}
	
	/**
	 * Compiled on first use and kept in a static field, so all instances share one Pattern; the
	 * other pattern getters below follow the same scheme.
	 */
	private Pattern GetOmitSponsoredRegExPattern() 
	{
		if (mOmitSponsoredRegEx == null) mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitSponsoredRegEx;
	}
	
	private Pattern GetRegExPattern(){
		if (mRegEx == null) mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern(){
		if (mNextRegEx == null) mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern(){
		if (mNoResultsRegEx == null) mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
}
