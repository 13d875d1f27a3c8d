/*
 * Adapts the Francite search site to the shared search-engine framework as a single sub-engine
 * with language and country fr. Query URLs carry the offset of the first result in a total
 * parameter, ten results per page, so any page can be addressed directly without following links.
 * Parsing pulls each result link with its title and optional description from the numbered list,
 * and the total hit count from the search summary. No next link is ever extracted, so paging rests
 * on URL arithmetic rather than on page content.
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

public class Francite extends SearchEngine implements ISearchEngine, 
													  ISearchEngine2,
													  ISearchEngineResults,
													  ISearchEnginePageN,
													  ISearchEngineParser,
													  ISearchEngineTitleDescription
{
	
	/**
	 * Results per page; this sets the step of the total offset in both URL builders and in the
	 * page approximation.
	 */
	private static final int 	kDefaultResultsPerPage = 10; 
	
	/**
	 * Returned by GetName with its leading space as written; GetDisplayName returns kSEName
	 * instead.
	 */
	private static final String kName = " Francite";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/francite.gif";

	//	results REGEX
	private static final String kRegEx = "\\d+\\.</B><A\\s+HREF=\"([^\"]*?)\"\\s+TARGET=\"_top\">\\s*(.*?)\\s*</a>(?:(?:(?!\\d+\\.</B><A\\s+HREF=).)*?<BR><FONT\\s+face=\"Verdana\"\\s+style=\"font\\-size\\:\\d+px\">\\s*(.*?)\\s*</FONT><br>)?";
	/**
	 * Compiled kRegEx. Group 1 is the href after a numbered "N.</B>" marker, group 2 is the link
	 * text, and the optional group 3 is the description in the following Verdana FONT block. The
	 * negative lookahead stops that optional part from reaching into the next numbered result, so
	 * group 3 stays unmatched when a result has no description.
	 */
	private static Pattern mRegEx = null;

	//	no result REGEX
	private static final String kNoResultsRegEx = "<b>Mot\\(s\\)\\s+recherch.\\(s\\).*?</a>\\((.*?)\\)";
	/**
	 * Compiled kNoResultsRegEx; group 1 is the parenthesised count that follows the link after the
	 * searched-words label.
	 */
	private static Pattern mNoResultsRegEx = null;
	
	private static final String kSEName = "Francite";
	
	private static final String kSEURL = "http://recherche.francite.com";
	
	
	public Francite()
	{	
		AddSubSearchEngine(kSEName,  kImagePath, "fr", "fr", false, false, "gen");
	}
	
	public String GetDisplayName(String iSEName) {
		// Returns the same name for every argument, since only one sub-engine is registered.
		return kSEName;		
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

		URL url = GetQueryURL(iQuery, 0, iSearchEngineName);
		if (url == null)
			return null;
		
		if (iPageNr <= 1)
			return url;
		
		String query = url.toString();
		// Builds page 1, then rewrites its offset. For page 3 the offset is (3-1)*10 = 20, giving
		// &total=20; page 1 or below keeps &total=0.
		query = query.replaceAll("&total=\\d+", "&total=" + ((iPageNr-1) * kDefaultResultsPerPage));
		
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
			throws MalformedURLException,
			UnsupportedEncodingException {
	 
		String key = URLEncoder.encode(iQuery.GetName(),  "UTF-8");
		String url = kSEURL;
		// Here iPage counts from zero, so iPage 2 gives total=20, the same URL GetQueryURLForPageN
		// builds for page 3. The quelrech and ortho parameters are fixed.
		url += "/cgi-win/recherche.exe?name=" + key + "&total=" + (iPage * kDefaultResultsPerPage) 
				+ "&quelrech=ou&ortho=exact";			
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String iPageSource, String iSearchEngineName) throws Exception {
		String noResultsString;       
        Matcher m = GetNoResultsRegExPattern().matcher(iPageSource);
        if(m.find()){					
			// Only the first match is used, and GetSearchResults normalises the captured text. A
			// page without the label reports "0".
			noResultsString = m.group(1);
					
			return GetSearchResults(noResultsString);
        }
        
        return "0";
	}

	// ISearchEngine4
	public boolean ExtractURLsFromPage(String iPageSource, ArrayList iURLList, String iSearchEngineName) throws Exception {
    	// get all the results from the page
    	GetURLsFromPage(iPageSource, iURLList, iSearchEngineName);
    	
        // extract the next URL
        mNextPageURL = GetNext(iPageSource, iSearchEngineName);
    	
        // GetNext always returns null, so mNextPageURL is cleared. IsLastPage called with a true
        // title flag returns false, so this method never reports a last page, and ending the crawl
        // is left to the caller.
        return IsLastPage(iURLList.size(), mNextPageURL, iSearchEngineName, true);
	}
	
	public String GetNext(String iPageSource, String iSearchEngineName) throws Exception {
		// No link is followed for paging, because the URL builders compute each page's offset
		// directly.
		return null;
	}

	// ISearchEngineTitleDescription
	public void GetURLsTitleDescriptionFromPage(String iPageSource, ArrayList iURLList,	String iSearchEngineName, boolean iHasTitle) throws Exception {
		// The name is resolved through GetSearchEngineName before extraction, and the title flag
		// is forwarded to GetURLs.
		GetURLsFromPage(iPageSource, iURLList, GetSearchEngineName(iSearchEngineName), iHasTitle);
	}

	public void GetURLsFromPage(String iPageSource, ArrayList iURLList, String iSearchEngineName) throws Exception {
		// Plain URL extraction passes false as the title flag.
		GetURLsFromPage(iPageSource, iURLList, iSearchEngineName, false);
	}
	
	public void GetURLsFromPage(String iPageSource, ArrayList iURLList,	String iSearchEngineName, boolean iHasTitle) throws Exception {
		GetURLs(iURLList, iPageSource, GetRegExPattern(), "UTF-8", iHasTitle);
	}
	
	public boolean IsLastPage(int iURLs, String iNext, String iSearchEngineName, boolean iHasTitle) throws Exception {
		// Ignores the link count and the next link; the answer is only the negation of the title
		// flag.
		return !iHasTitle;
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
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);			
			}
			return mImage;
		}
		else
		{
			// Every name shares the main icon path, but each name still gets its own cached
			// ImageIcon in mImageObjects.
			String imagePath = kImagePath;			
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
		// Unlike GetImage, this reads the registered path from mProperties rather than using
		// kImagePath.
		return mProperties.get(iSearchEngineName).getImagePath(); 
	}
	

	/**
	 * Get regular expression pattern for getting urls
	 * 
	 * @return Pattern object
	 */
	private Pattern GetRegExPattern()
	{
		// Compiled once with case-insensitive and DOTALL matching, then shared by every instance
		// through the static field.
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, 
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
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
