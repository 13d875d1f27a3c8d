/*
 * Adapter for the 7Search engine that builds query URLs, parses result pages into a results list
 * and follows the "Next" link between pages. ExtractURLsFromPage fills the list using the result
 * pattern, then stores the link found by the next-page pattern in mNextPageURL. GetQueryURL reads
 * that field for any page other than zero, so a page must be parsed before the URL of the page
 * after it is requested. Both patterns are compiled on first use into static fields that every
 * instance shares.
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

public class SevenSearch extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
													ISearchEngineParser, ISearchEngineTitleDescription {
	
	/**
	 * Constants
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String	kName = " SevenSearch";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/sevensearch.gif";
	
	/**
	 * Each match starts at a div of class "sr". Group 1 is the link target, with any prefix ending
	 * in "&du=" and any "&cu=" tail left out. Group 2 is the title. Group 3 is optional and holds
	 * the text of a following div of class "d", reached before the next "sr" div, so a result with
	 * no description cannot take the next result's description.
	 */
	private static final String kRegEx = "<div\\s+class=\"sr\">\\s*" +
										"<a\\s+href=\"(?:[^\"]*?&du=)*(.*?)(?:&cu=[^\"]*?)*\"\\s+class=\"t\">(.*?)</a>" +
										"(?:(?:(?!<div\\s+class=\"sr\">).)*?<div\\s+class=\"d\">\\s*(.*?)\\s*</div>)?";
	static private Pattern mRegEx = null;
	
	/**
	 * With DOTALL the greedy ".*" spans lines and backtracks from the end, so the last href whose
	 * link text starts with "Next" is the one captured.
	 */
	static private final String kNextRegEx = "html.*href=\"(.*?)\">Next";
	static private Pattern mNextRegEx = null;
	
	// Engine name
	private static final String kSEName = "SevenSearch";
	
	// Engine Url
	private static final String kSEURL = "http://7search.com/scripts/search/";

	public SevenSearch() {
		
		// Registers the only sub-engine under kSEName. The mProperties lookups below key on this
		// name, so any other name makes get return null and the chained getter throw
		// NullPointerException.
		AddSubSearchEngine(kSEName, "com/evdevel/awebrank/searchengine/sevensearch.gif", "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String anSearchEngineName)
	{
		return "7Search";
	}
	
	/**
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetCategory(java.lang.String)
	 */
	public String GetCategory(final String aSEName)
	{
		return mProperties.get(aSEName).getCategory();
	}

	public String[] GetLanguage(final String anSEName)
	{
		return mProperties.get(anSEName).getLanguage();
	}
	
	public String[] GetCountry(final String aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).getCountry();
	}

	public boolean GetSearchInCountry(final String aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(final String aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).isSearchInLanguage();
	}
	
			
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the property keys and then cached, so names registered after
		// the first call are not included.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			
			Enumeration enumKeys = mProperties.keys();
			while (enumKeys.hasMoreElements())
			{
				mSubSearchEngineList.add(enumKeys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(	Query query, int pageNo, String aSearchEngineName) throws MalformedURLException,
																		UnsupportedEncodingException
	{
		// Every page starts from the page-0 URL, so this path never uses mNextPageURL. Pages 0 and
		// 1 come back unchanged, while page 3 gets "&pn=3" appended after "&affiliate=0".
		URL lURL = GetQueryURL(query, 0, aSearchEngineName);
		
		if (null == lURL)
		{
			return null;
		}		

		if (pageNo <= 1)
		{
			// it is first page and it needs no special add-ons
			return lURL;
		}

		String lURLString = lURL.toString();
		lURLString = lURLString +"&pn="+ pageNo;

		return new URL(lURLString);
	}

	public int GetPageAproximationForPosition(int positionAbs)
	{
		// Assumes 10 results per page when mapping an absolute position to a page.
		return GetPageAproximationForPosition(positionAbs, kDefaultResultsPerPage);
	}

	/**
	 * Builds the first page URL; later pages use the stored next page URL.
	 */
	public URL GetQueryURL(	Query query, int pageNo, String aSearchEngineName) throws MalformedURLException,
																UnsupportedEncodingException
	{
		// The query text is UTF-8 URL-encoded, so "a b" becomes "a+b".
		String lWords = URLEncoder.encode(query.GetName(), "UTF-8");
		String lURLString = null;
				
		if (pageNo == 0)
		{
			lURLString = kSEURL +
				"search.aspx" +
				"?qu=" + lWords +
				"&searchSubmit.x=0&searchSubmit.y=0&searchSubmit=search&affiliate=0";
		}
		else
		{
			// Depends on an earlier ExtractURLsFromPage call having stored the next link.
			lURLString = mNextPageURL;
		}
		
		return new URL(lURLString);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#ExtractURLsFromPage(java.lang.String, java.util.List)
	 */
	public boolean ExtractURLsFromPage(	String aSearchPageContent, ArrayList anResultsList,
										String aSearchEngineName) throws Exception
	{
		GetURLsFromPage(aSearchPageContent, anResultsList, aSearchEngineName);
		// Results are extracted first, then the next link is stored for GetQueryURL to use on the
		// following page.
		this.mNextPageURL = GetNext(aSearchPageContent, aSearchEngineName);
		return IsLastPage(anResultsList.size(), mNextPageURL, aSearchEngineName, true);
	}
	
	public String GetNext(final String aSearchPageContent, String aSEName) throws Exception
	{
		// The captured link is combined with kSEURL by GetNextWithPrefix.
		return GetNextWithPrefix(kSEURL, LastPage(aSearchPageContent, GetNextRegExPattern()));
	}
	
	public void GetURLsTitleDescriptionFromPage(final String aSearchPageContent,
												ArrayList anResultsList,
												final String aSearchEngineName,
												final boolean aExtractDescription) throws Exception
	{
		GetURLsFromPage(aSearchPageContent, anResultsList, GetSearchEngineName(aSearchEngineName), aExtractDescription);
	}
	
	public void GetURLsFromPage(	String aSearchPageContent, ArrayList anResultsList,
										String aSearchEngineName) throws Exception
	{
		GetURLsFromPage(aSearchPageContent, anResultsList, aSearchEngineName, false);
	}
	
	public void GetURLsFromPage(	final String aSearchPageContent, ArrayList anResultsList,
									String aSearchEngineName, final boolean aExtractDescription) throws Exception
	{
		GetURLs(anResultsList, aSearchPageContent, GetRegExPattern(), "UTF-8", aExtractDescription);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine4#IsLastPage(int, java.lang.String)
	 */
	public boolean IsLastPage(int nrResults, String aURL, String aSearchEngineName,
								boolean aIsVerifyingInExtractPageJob) throws Exception
	{
		// Outside the extract-page job this always reports a last page, whatever the count or
		// link.
		return IsLastPage(nrResults, aURL) ||
									!aIsVerifyingInExtractPageJob;
	}
	
	/**
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetName()
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetImage(java.lang.String)
	 */
	public ImageIcon GetImage(String aSearchEngineName)
	{
		// A null name uses the single cached mImage. Any other name gets its own cache entry, but
		// every image is loaded from the same kImagePath.
		if (aSearchEngineName == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}

		ImageIcon lImage = mImageObjects.get(aSearchEngineName);
		if (lImage == null)
		{
			lImage = GetImageIcon(kImagePath);
			mImageObjects.put(aSearchEngineName, lImage);
		}
		return lImage;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#GetEncoding()
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).getImagePath();
	}
	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// CASE_INSENSITIVE and DOTALL let the markup match in any letter case and across line
			// breaks.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
}
