/*
 * Adapts the Yebol search service to the program's search-engine interfaces: it builds paged query
 * URLs, parses result HTML with one regular expression into a caller-supplied list, and answers
 * display questions from the properties registered in the constructor. The compiled pattern is
 * static and shared by all instances, and the image lookups cache their icons on the object.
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

public class Yebol extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Yebol"; 
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/yebol.gif";
	/**
	 * Group 1 is the single-quoted link, group 2 the title and the optional group 3 the first div
	 * text. The lookahead stops that optional part at the next result heading, so a result without
	 * a description does not take its neighbour's.
	 */
	private static final String kRegEx = "<h3\\s+class=\"nra3h3r\"><a\\s+href='([^']*?)'\\s+target=\"_blank\">\\s*(.*?)\\s*</a>(?:(?:(?!<h3\\s+class=\"nra3h3r\">).)*?<div>\\s*(.*?)\\s*</div>)?";
	private static Pattern mRegEx;
	private static final String kSEName = "Yebol";
	private static final String kSEURL = "http://www.yebol.com";
	
	public Yebol () 
	{
		// Registers the only sub-engine, under kSEName; the property getters below look up the
		// entry this call creates.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}
	
	public String GetDisplayName(String seName) 
	{
		return kSEName;
	}						

	public String GetCategory(String seName) 
	{
		return mProperties.get(seName).getCategory();
	}
	
	public String[] GetLanguage(String seName) 
	{
		return mProperties.get(seName).getLanguage();
	}							
    
	public String[] GetCountry(String seName) 
	{
		return mProperties.get(seName).getCountry();
	}							

	public boolean GetSearchInCountry(String seName) 
	{
		return mProperties.get(seName).isSearchInCountry();
	}							

	public boolean GetSearchInLanguage(String seName) 
	{
		return mProperties.get(seName).isSearchInLanguage();
	}							

	public ArrayList GetSubSearchEngineList() 
	{
		// The list is built on the first call and reused, so names added to mProperties later do
		// not appear in it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mProperties.keys() ; e.hasMoreElements() ;) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int page, String seName) throws MalformedURLException, UnsupportedEncodingException 
	{
		URL query1_url = GetQueryURL(query, 0, seName);

		if (query1_url == null)
			return null;
		
		// Pages count from 1 here, and page 1 or lower is the unchanged searchnap=0 URL.
		if (page <= 1)
			return query1_url;
		
		String q1 = query1_url.toString();

		// The service counts pages from zero, so page 3 becomes searchnap=2.
		String qn = q1.replaceAll("&searchnap=\\d+", "&searchnap=" + (page - 1));

		return new URL(qn);
	}
	// returns the (starting) page the URL is found in
	// helps optimizing selecting the URLs to get details
	// redefine it locally in a search engine
	//  searchengine is responsible to:
	//  - extract URLs from a query (maybe 1 page, maybe more pages, etc)
	//  - extract details for URLs (maybe 1 detail per page, etc )
	public int GetPageAproximationForPosition(int pos)
	{
		return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query query, int page, String seName) throws MalformedURLException, UnsupportedEncodingException 
	{
		String query_name = query.GetName();
		String encoded_query_name = URLEncoder.encode(query_name, "UTF-8");
		// The page argument goes straight into searchnap, so GetQueryURLForPageN passes 0 and then
		// rewrites that parameter.
		String query_url = "http://www.yebol.com/fetchsr.jsp?"+ "type=searchPaging&start=0&key=" + encoded_query_name + "&dict_count=1&searchnap=" + page;		
		
		return new URL(query_url);
	}

	public boolean ExtractURLsFromPage(String page, ArrayList out, String seName) throws Exception 
	{
		GetURLsFromPage(page, out, seName);
		// GetNext returns null here, so mNextPageURL is cleared after each page.
		mNextPageURL = GetNext(page, seName);
		// Because nextFound is passed as true, IsLastPage returns false whatever the count.
		return IsLastPage(out.size(), mNextPageURL, seName, true);
	}
	
	public String GetNext(String page, String seName) throws Exception
	{
		return null;
	}	


	public boolean IsLastPage(int count, String nextPageUrl, String seName, boolean nextFound) throws Exception 
	{
		// Only the nextFound flag decides; count and nextPageUrl are not used.
		return !nextFound;
	}

	public void GetURLsTitleDescriptionFromPage(String page, ArrayList out, String searchEngineName, boolean extended) throws Exception
	{		
		GetURLsFromPage(page, out, GetSearchEngineName(searchEngineName), extended);
	}
	public void GetURLsFromPage(String page, ArrayList out, String seName) throws Exception 
	{
		GetURLsFromPage(page, out, seName, false);
	}
	
	public void GetURLsFromPage(String page, ArrayList out, String seName, boolean extended) throws Exception 
	{		
		// Results are decoded as UTF-8, matching GetEncoding, and extended is passed through
		// unchanged.
		GetURLs(out, page, GetRegExPattern(), "UTF-8", extended);			
	}
	
	// internal interface 	
	public String GetName()
	{		
		return kName;		
	}	
	
	public ImageIcon GetImage(String seName)
	{
		// A null name uses the single mImage field, while any other name gets its own icon stored
		// in mImageObjects.
		if (seName == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
			
		ImageIcon ii = mImageObjects.get(seName); 
		if (ii == null) {
			ii = GetImageIcon(kImagePath);
			mImageObjects.put(seName, ii);
		}
				
		return ii;
	}
	
	public String GetEncoding() 
	{
		return "UTF-8";
	}
	
	public String GetImageName(String seName)
	{		
		return mProperties.get(seName).getImagePath();		
	}
	
	private Pattern GetRegExPattern()
	{
		// Compiled once, on first use; DOTALL lets the pattern span line breaks in the page and
		// CASE_INSENSITIVE ignores tag case.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		
		return mRegEx;
	}
}
