/*
 * Runs searches against one sub-engine named Nerede. It builds UTF-8 query URLs under kSEURL and
 * scrapes each result page with three lazily compiled patterns: one for result links, one for the
 * next-page link and one for the result count. ExtractURLsFromPage fills the caller's list and
 * stores the raw next link in the inherited mNextPageURL. A later GetQueryURL call with a non-zero
 * page number reads that link, so a page must be parsed before the following one is requested.
 * GetQueryURLForPageN instead reaches page N by adding pg_which to the first-page URL.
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

public class Nerede 
	extends SearchEngine 
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults,	ISearchEnginePageN, ISearchEngineParser 
{	
	//	Default number of results per page


	private static final int kDefaultResultsPerPage = 10;
	/**
	 * The leading space is part of the value that GetName returns.
	 */
	private static final String kName = " Nerede";
	private static final String kImagePath="com/evdevel/awebrank/searchengine/nerede.gif";
	private static final String kSEURL="http://www.nerede.com/upload/";
	/**
	 * Group 1 is the text between the single quotes of an onmouseover window.status handler that
	 * is followed by return true;. It is passed to GetURLs as the result-link pattern.
	 */
	private static final String kRegEx = "onmouseover=\"window.status='(.*?)';\\s+return\\s+true;\">";
	/**
	 * Compiled once, on first use, by GetRegExPattern, and shared by all instances because it is
	 * static. The other two pattern fields work the same way.
	 */
	private static Pattern mRegExPattern = null;

	/**
	 * Needs an <html tag first, then captures the href of an anchor with class=pagination. The
	 * lazy gaps let the match run on through later markup, even across line breaks, until the
	 * first >Next after that anchor.
	 */
	private static final String kNextRegEx="<html.*?<a\\s+class=pagination\\s+href=\"(.*?)\"\\s+.*?>Next";
	private static Pattern mNextRegExPattern = null;

	/**
	 * Group 1 is the lazily matched text between the literal words kategori ve and the next
	 * whitespace plus ba. GetSearchResults later turns it into the count.
	 */
	private static final String kNoResultsRegEx = "kategori\\s+ve\\s+(.*?)\\s+ba.*?</p>";
	private static Pattern mNoResultsRegExPattern = null;


	public Nerede ()
	{
		// Registers one sub-engine with image kImagePath, tr as both language and country, both
		// flags false and category gen.
		AddSubSearchEngine("Nerede", kImagePath, "tr", "tr", false, false, "gen");
	}

	//Returns the displayed name of the sub engine
	public String GetDisplayName(String aSearchEngine) 
	{
		return "Nerede";
	}

	//Returns the category for this search engine(general page, image search, news, etc.)
	public String GetCategory(String aSearchEngine)
	{
		// prop is used without a null check, so aSearchEngine must have an entry in mProperties.
		// The four getters below need the same.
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

	//Get the list of the displayed English name of the sub engines
	public ArrayList GetSubSearchEngineList() 
	{
		// Built once from the keys of mImagePaths and then cached, so names added after the first
		// call are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration engineNames = mImagePaths.keys();
			while (engineNames.hasMoreElements()) 
				mSubSearchEngineList.add(engineNames.nextElement());			
		}

		return mSubSearchEngineList;
	}

	//Get the query URL for page N, encoded according to the encoding of the search engine
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Always starts from the first-page URL (page 0), never from mNextPageURL. Page 3 gives
		// ...search.php?keyword=q&sa=Ara&pg_which=3. Pages 1 and below return the plain first-page
		// URL.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;

		if (aPageNumber <= 1)
			return url;

		String urlString = url.toString();
		urlString = urlString + "&pg_which=" + aPageNumber;
		return new URL(urlString);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		// Uses 10 results per page; the arithmetic is in the base-class overload.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	//Get the query URL for a given aQuery, encoded according to the encoding of the search engine
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws  UnsupportedEncodingException, MalformedURLException
	{	
		// URLEncoder turns spaces into + and non-ASCII characters into UTF-8 percent escapes,
		// which matches GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");

		String url = kSEURL;
		// Page 0 builds a fresh search. Any other number appends mNextPageURL to kSEURL, so it
		// expects the unprefixed link that ExtractURLsFromPage saved.
		if (aPageNumber == 0)
			url = url + "search.php?keyword=" + query + "&sa=Ara";
		else
			url = url + mNextPageURL;

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		// Only the first match is used. With no match, the count is reported as the string 0.
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		boolean found = false;
		if (matcher.find())
		{
			noResults = matcher.group(1);
			found = true;
			noResults = GetSearchResults(noResults);
		}
		
		if (found)
			return noResults;
		
		return "0";
	}
	
	public boolean  ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		// Saves the raw matched link, without kSEURL, for the next GetQueryURL call. The length()
		// call below needs LastPage to return a non-null string; empty means there is no next
		// link.
		mNextPageURL=LastPage(aPage, GetNextRegExPattern());
		boolean lastPage = mNextPageURL.length() == 0;//If no more "next pages"
		
		// A page that offers a next link but gives no result addresses is treated as a parse
		// failure, not an end, so the caller gets an exception.
		if (!lastPage && aResult.size() == 0)
			throw new Exception("Empty result array.");
		
		return lastPage;

	}
	
	//Get the name of the search engine
	public String GetName()
	{
		return kName;
	}
	
	//Get loaded image for this search engine
	public ImageIcon GetImage(String aCountry)
	{	
		// A null country uses one image cached on the instance. Each other country gets its own
		// cache entry, but every entry is loaded from the same kImagePath.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	//--------------------------------------------------------------------------

	//Gets the resource image name for this subsearch engine
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	//--------------------------------------------------------------------------
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// Unlike the link ExtractURLsFromPage stores, this result goes through GetNextWithPrefix
		// with kSEURL. A null or empty result becomes the empty string.
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		if (nextUrl == null || nextUrl.length() == 0)
			nextUrl = "";
		return nextUrl;
	}
	
	public void  GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	//--------------------------------------------------------------------------
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception 
	{
		// aSEName and aNewResults do not affect the answer.
		return IsLastPage(aResultSize, aNextPageURL);
	}
		
	private Pattern GetRegExPattern()
	{
		if (mRegExPattern == null)
		{
			// CASE_INSENSITIVE ignores tag case, and DOTALL lets . match line breaks in the page.
			// The other two patterns use the same flags.
			mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegExPattern;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegExPattern == null)
		{
			mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegExPattern;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegExPattern == null)
		{
			mNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegExPattern;
	}
}
