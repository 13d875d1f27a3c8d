/*
 * Adapts the GouGou web search to the program's search-engine interfaces by building query URLs,
 * pulling result links, titles, descriptions and the result count out of returned HTML with
 * regular expressions, and following the site's own next-page link. Paging is stateful:
 * ExtractURLsFromPage saves the next-page link in mNextPageURL, and GetQueryURL returns that saved
 * link for any nonzero page, so each page must be parsed before the following one is requested.
 * The three patterns are compiled on first use into static fields shared by every instance.
 * Per-engine settings are read from the inherited mProperties table under the name the constructor
 * registers.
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

public class GouGou extends SearchEngine implements ISearchEngine, ISearchEngine2,
ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	private final static int kDefaultResultsPerPage = 10;

	/**
	 * The leading space is part of the value GetName returns, while GetDisplayName returns kSEName
	 * without it.
	 */
	private final static String kName = " GouGou";

	private final static String kImagePath = "com/evdevel/awebrank/searchengine/gougou.gif";

	/**
	 * Group 1 is the result link's href, group 2 the anchor text, and group 3 the optional first
	 * paragraph; the tempered part stops that optional paragraph search at the next ggResultItem
	 * block, so one result never borrows another's description.
	 */
	private final static String kRegEx = "<div\\s+class=\"ggResultItem\">\\s+<h3><a\\s+onmousedown=\"[^>]*?href=\"([^\"]*?)\"\\s+target=\"_blank\">\\s*"+
	"(.*?)\\s*</a>(?:(?:(?!<div\\s+class=\"ggResultItem\">).)*?<p>\\s*(.*?)\\s*</p>)?";
	
	private static Pattern mRegEx;

	private final static String kNextRegEx = "<li\\s+class=\"next\"><a\\s+href=\"(.*?)\">";
	
	private static Pattern mNextRegEx;

	/**
	 * Group 1 is the span text minus two leading and four trailing characters of any kind, which
	 * is handed to GetSearchResults.
	 */
	private final static String kNoResultsRegEx = "<span\\s+class=\"barright\">..(.*?)....</span>";
	
	private static Pattern mNoResultsRegEx;

	/*--------------------------------------------------------------------------*/

	private final static String kSEName = "GouGou";

	private final static String kSEURL = "http://web.gougou.com";

	/*--------------------------------------------------------------------------*/

	public GouGou()
	{
		// The registered key is kSEName, the same name later passed to the mProperties lookups.
		AddSubSearchEngine(kSEName, kImagePath, "cn", "cn", false, false,"gen");
	} // Constructor

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public String GetDisplayName(String name)
	{
		return kSEName;
	} // GetDisplayName

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public String GetCategory(String name)
	{
		return mProperties.get(name).getCategory();
	} // GetCategory

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public String[] GetLanguage(String name)
	{
		return mProperties.get(name).getLanguage();
	} // GetLanguage

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public String[] GetCountry(String name)
	{
		return mProperties.get(name).getCountry();
	} // GetCountry

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public boolean GetSearchInCountry(String name)
	{
		return mProperties.get(name).isSearchInCountry();
	} // GetSearchInCountry

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public boolean GetSearchInLanguage(String name)
	{
		return mProperties.get(name).isSearchInLanguage();
	} //GetSearchInLanguage

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the mProperties keys and then reused, so engines registered
		// after the first call do not appear in it.
		if(mSubSearchEngineList==null)
		{
			mSubSearchEngineList = new ArrayList();
			for(Enumeration e=mProperties.keys(); e.hasMoreElements(); )
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	} // GetSubSearchEngineList

	/*--------------------------------------------------------------------------*/

	/* ISearchEnginePageN */
	public URL GetQueryURLForPageN(Query query, int page, String name) throws MalformedURLException, UnsupportedEncodingException
	{
		URL queryURL = GetQueryURL(query, 0, name);
		if(queryURL==null)
			return null;
		if(page<=1)
			return queryURL;
		String url = queryURL.toString();
		url += "&page=" + page;
		return new URL(url);
	} // GetQueryURLForPageN

	/*--------------------------------------------------------------------------*/

	/* ISearchEnginePageN */
	public int GetPageAproximationForPosition(int resultPosition)
	{
		return GetPageAproximationForPosition(resultPosition,kDefaultResultsPerPage);
	} // GetPageAproximationForPosition

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine */
	public URL GetQueryURL(Query query, int page, String name) throws MalformedURLException, UnsupportedEncodingException
	{
		String keyword = URLEncoder.encode(query.GetName(), "UTF-8");
		String url = "";
		// Page 0 builds a fresh search from the UTF-8 encoded query; any other page value uses the
		// link saved by the last ExtractURLsFromPage call.
		if(page==0)
			url = kSEURL+"/search?search="+keyword+"&id=1";
		else
			url = mNextPageURL;		
		return new URL(url);
	} // GetQueryURL

	/*--------------------------------------------------------------------------*/

	/* ISearchEngineResults */
	public String ExtractResultsFromPage(String page, String name)throws Exception
	{
		Matcher matcher = GetNoResultsRegExPattern().matcher(page);
		String results=null;
		// A page without the count span is reported as "0" results.
		if(matcher.find())
			results = GetSearchResults(matcher.group(1));
		else
			results = "0";
		return results;
	} // ExtractResultsFromPage

	/*--------------------------------------------------------------------------*/

	/* ISearchEnginePageN */
	public boolean ExtractURLsFromPage(String page, ArrayList urlList, String name)throws Exception
	{
		// Order matters: URLs are appended first so their count feeds the last-page check, and the
		// next link is saved before GetQueryURL can need it.
		GetURLsFromPage(page,urlList,name);
		mNextPageURL = GetNext(page,name);
		// Passes strict as true, so the answer depends only on the inherited check of URL count
		// and next link.
		return IsLastPage(urlList.size(), mNextPageURL, name, true);
	} // ExtractURLsFromPage

	/*--------------------------------------------------------------------------*/

	/* ISearchEnginePageN */
	public String GetNext(String page, String name)throws Exception
	{
		return LastPage(page,GetNextRegExPattern());
	} // GetNext

	/*--------------------------------------------------------------------------*/

	/* ISearchEngineTitleDescription */
	public void GetURLsTitleDescriptionFromPage(String page, ArrayList list,String name,boolean cleanText) throws Exception
	{
		// The list is filled under the name returned by GetSearchEngineName(name) rather than the
		// raw name.
		GetURLsFromPage(page,list,GetSearchEngineName(name),cleanText);
	} // GetURLsTitleDescriptionFromPage

	/*--------------------------------------------------------------------------*/

	/* ISearchEngineParser */
	public void GetURLsFromPage(String page, ArrayList list, String name)throws Exception
	{
		GetURLsFromPage(page,list,name,false);
	} // GetURLsFromPage

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public void GetURLsFromPage(String page, ArrayList list, String name,boolean cleanText)throws Exception
	{		
		GetURLs(list, page, GetRegExPattern(),"UTF-8",cleanText);
	} // GetURLsFromPage

	/*--------------------------------------------------------------------------*/

	/* ISearchEnginePageN */
	public boolean IsLastPage(int numberOfURLs, String nextPageURL, String name, boolean strict)throws Exception
	{
		// Because || binds tighter than ?:, this reads as (inherited check || !strict) ? true :
		// false, so a non-strict call always reports the last page.
		return IsLastPage(numberOfURLs, nextPageURL) || (strict==false)?true:false;
	} // IsLastPage

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public String GetName()
	{
		return kName;
	} // GetName

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public ImageIcon GetImage(String name)
	{
		// A null name shares one cached icon in mImage; any other name gets its own entry in
		// mImageObjects, though every icon is loaded from the same kImagePath.
		if(name==null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon img = mImageObjects.get(name);
			if(img==null)
			{
				img = GetImageIcon(kImagePath);
				mImageObjects.put(name, img);
			}
			return img;
		}
	} // GetImage

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public String GetEncoding()
	{
		return "UTF-8";
	} // GetEncoding

	/*--------------------------------------------------------------------------*/

	/* ISearchEngine2 */
	public String GetImageName(String name)
	{
		return mProperties.get(name).getImagePath();
	} // GetImageName

	/*--------------------------------------------------------------------------*/

	private Pattern GetRegExPattern()
	{
		// DOTALL lets a single result match span line breaks in the HTML, and CASE_INSENSITIVE
		// lets the tag and attribute names match in either case.
		if(mRegEx == null)
			mRegEx = Pattern.compile(kRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);		
		return mRegEx;
	} // Pattern GetRegExPattern

	/*--------------------------------------------------------------------------*/

	private Pattern GetNextRegExPattern()
	{
		// Group 1 is the raw href of the next-page link, which LastPage extracts and
		// ExtractURLsFromPage stores in mNextPageURL.
		if(mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);		
		return mNextRegEx;
	} // GetNextRegExPattern

	/*--------------------------------------------------------------------------*/

	private Pattern GetNoResultsRegExPattern()
	{
		// Compiled once on first use like the other two patterns; ExtractResultsFromPage uses only
		// its first match.
		if(mNoResultsRegEx==null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}// GetNoResultsRegExPattern

	/*--------------------------------------------------------------------------*/	

} // class GouGou
