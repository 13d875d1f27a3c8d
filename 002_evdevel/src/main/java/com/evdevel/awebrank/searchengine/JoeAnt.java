/*
 * Adapts the JoeAnt directory search to the search-engine framework by building query URLs,
 * scraping result pages with regular expressions, and reporting result totals and paging. The
 * first page URL comes from the encoded query. ExtractURLsFromPage then collects result links and
 * stores the page's next link in mNextPageURL, which GetQueryURL returns for any nonzero page, so
 * pages must be parsed in order. The three patterns are compiled on first use and kept in static
 * fields shared by all instances.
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

public class JoeAnt extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Returned by GetName; kSEName, not this value, is the key for the sub-engine properties.
	 */
	private static final String kName = " JoeAnt";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/joeant.gif";

	/**
	 * Group 1 is the HREF value, group 2 the link text, and group 3 the optional description; the
	 * negative lookahead stops the description search at the next title cell, so a result without
	 * a description is not given the next result's one.
	 */
	private static final String kRegEx = "<td><span\\s+class='title'><b><A\\s+HREF=([^>]*?)>(.*?)</a>(?:(?:(?!<td><span\\s+class='title'>).)*?<span\\s+class='desc'>\\s*(.*?)\\s*</span>)?";
	private static Pattern mRegEx;

	private static final String kNextRegEx = "html.*href=\"(.*?)\">next";
	private static Pattern mNextRegEx;

	/**
	 * Matches a summary such as "1 - 10 of <b>250</b>" and captures the total, here 250.
	 */
	private static final String kNoResultsRegEx = "\\d+\\s+\\-\\s+\\d+\\s+of\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;

	private static final String kSEName = "JoeAnt";
	private static final String kSEURL = "http://www.joeant.com";
	
	public JoeAnt()
	{
		// Registers the only sub-engine under kSEName, whose entry in mProperties serves the
		// per-name lookups below.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false,"gen");
	}

	public String  GetDisplayName(String aSEName)  { return kSEName; }
	
	public String GetCategory(String aSEName) { return mProperties.get(aSEName).getCategory(); }
	public String[] GetLanguage(String aSEName) { return mProperties.get(aSEName).getLanguage();}
    public String[] GetCountry(String aSEName) { return mProperties.get(aSEName).getCountry();}
	public boolean GetSearchInCountry(String aSEName) { return mProperties.get(aSEName).isSearchInCountry();}
	public boolean GetSearchInLanguage(String aSEName) { return mProperties.get(aSEName).isSearchInLanguage();}
     public ArrayList GetSubSearchEngineList()
     {
    		// Built once from the property keys and then reused, so sub-engines added later are
    		// not listed.
    		if (mSubSearchEngineList == null)
    		{
    			mSubSearchEngineList = new ArrayList();

    			for (Enumeration p = mProperties.keys(); p.hasMoreElements();)
				mSubSearchEngineList.add(p.nextElement());
    		}

    		return mSubSearchEngineList;
     }

	public URL    GetQueryURLForPageN(Query q, int page, String aSEName) throws MalformedURLException, UnsupportedEncodingException 
	{
		// Always starts from the first-page URL and appends an offset of ten per page, so page 3
		// gives "&page=20"; page 1 or lower returns the base URL unchanged.
		URL u = GetQueryURL(q, 0, aSEName);

		if (u == null)
			return null;
		if (page <= 1)
			return u;
	
		
		String urlCorect = u.toString() + "&page=" + (10 * (page - 1));
		return new URL(urlCorect);
	}
	
	public int GetPageAproximationForPosition(int pos)
	{
		return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
	}

	public URL    GetQueryURL(Query aQuery, int aPage, String aSEName) throws MalformedURLException, UnsupportedEncodingException
	{
		String name = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		StringBuffer sb = null;

		// Page 0 builds a fresh URL, while any other page reuses the next link stored by the last
		// ExtractURLsFromPage call.
		if (aPage == 0)
		{
			sb = new StringBuffer();
			sb.append(url);
			sb.append("/DIR/search.php?keywords=");
			sb.append(name);
			url = sb.toString();
		}
		else
			url = mNextPageURL;

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Matcher matcher = GetNoResultsRegExPattern().matcher(aPage);
		boolean found = false;
		String result = null;

		if (matcher.find())
		{
			found = true;
			result = GetSearchResults(matcher.group(1).toString());
		}

		// A page without the summary yields "0" rather than null.
		if (found)
			return result;
		else
			return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);

		// Saved so that the following GetQueryURL call with a nonzero page fetches this link.
		mNextPageURL = GetNext(aPage, aSEName);
		
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSEName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	/**
	 * Unlike the three-argument overload, this maps the name through GetSearchEngineName first.
	 */
	public void   GetURLsTitleDescriptionFromPage(String aPage, ArrayList aResult, String aSEName, boolean aDescriptionNeeded) throws Exception { GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName), aDescriptionNeeded); }

	public void   GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {  GetURLsFromPage(aPage, aResult, aSEName, false); }
	
	public void   GetURLsFromPage(String aPage, ArrayList aResult, String aSEName, boolean aDescriptionNeeded) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8", aDescriptionNeeded);
	}

	public boolean IsLastPage(int aLinksNo, String aNextPage, String aSEName, boolean aDescriptionNeeded) throws Exception
	{
		// With aDescriptionNeeded false this always reports the last page, so only one page is
		// read.
		return IsLastPage(aLinksNo, aNextPage) || !aDescriptionNeeded;
	}

	public String GetName() { return kName; }

	public ImageIcon GetImage(String aSEName) 
	{ 
		// A null name shares one cached icon; each other name gets its own cached icon, all loaded
		// from the same image.
		if (aSEName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}

		ImageIcon imageIcon = mImageObjects.get(aSEName);

		if (imageIcon == null)
		{
			imageIcon = GetImageIcon(kImagePath);
			mImageObjects.put(aSEName, imageIcon);
		}

		return imageIcon;
	}

	public String GetEncoding() { return "UTF-8"; }
       public String GetImageName(String aSEName) 
       { 
		return mProperties.get(aSEName).getImagePath(); 
	}

	private Pattern GetRegExPattern() 
	{ 
		if (mRegEx == null) 
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE); 
		
		return mRegEx; 
	}

	private Pattern GetNextRegExPattern() 
	{ 
		if (mNextRegEx == null) 
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE); 
		
		return mNextRegEx; 
	}

       private Pattern GetNoResultsRegExPattern() 
	{
		if (mNoResultsRegEx == null)  
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE); 
		
		return mNoResultsRegEx; 
	}
}
