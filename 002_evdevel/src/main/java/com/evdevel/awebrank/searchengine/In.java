/*
 * Builds query URLs for one Greek sub-engine whose pages use the windows-1253 encoding, and
 * scrapes each page for result links, titles and optional descriptions, the next-page link and the
 * total count. ExtractURLsFromPage stores the extracted next-page href in mNextPageURL, and
 * GetQueryURL appends it to the base address for any nonzero page, so pages must be parsed in
 * order on the same instance. The three patterns are static fields, compiled on first use and
 * shared by all instances.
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
 * Search Engines "In Greece".  
 */
public class In extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISearchEngineTitleDescription
{
	/**
	 * Used only to turn a result position into an approximate page; paging URLs pass the page
	 * number directly.
	 */
	private static final int kDefaultResultsPerPage = 20;
	private static final String kName = " In";
	private static final String kSEName = "In";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/ingreece.gif";

	private static Pattern mRegExPattern = null;
	private static Pattern mNextRegExPattern = null;

	/**
	 * Compiled count pattern, despite the k prefix set lazily like the other two.
	 */
	private static Pattern kNoResultsRegExPattern = null;
	
	public In()
	{
		// Registers the single sub-engine with language "el", country "gr" and category "gen".
		AddSubSearchEngine(kSEName, kImagePath, "el", "gr", false, false, "gen");
	}

	public String GetDisplayName(final String subSESubmit)
	{
		// The country name comes from the resource bundle key country.gr; the argument is not
		// used.
		final String name = GetResourceBundle().getString("country.gr");
		return "In " + name;
	}
	
	@Override
	public String GetCategory(final String subSEName) {
		return mProperties.get(subSEName).getCategory();
	}

	@Override
	public String[] GetLanguage(final String subSEName) {
		return mProperties.get(subSEName).getLanguage();
	}

	@Override
	public String[] GetCountry(final String subSEName) {
		return mProperties.get(subSEName).getCountry();
	}

	@Override
	public boolean GetSearchInCountry(final String subSEName) {
		return mProperties.get(subSEName).isSearchInCountry();
	}

	@Override
	public boolean GetSearchInLanguage(final String subSEName) {
		return mProperties.get(subSEName).isSearchInLanguage();
	}	
	
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			// Unlike the image-based listing used elsewhere, the list is built from the
			// mProperties keys, once, and then cached.
			Enumeration keys = mProperties.keys();
			while (keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(final Query query, final int pageNumber, final String subSEName) 
		throws MalformedURLException, UnsupportedEncodingException 
	{
		final URL url = GetQueryURL(query, 0, subSEName);
		
		if (url == null) 
		{
			return null;
		}   
		
		final String strUrl = url.toString();
		
		// The page number goes into pg unchanged, e.g. page 3 appends pg=3.
		final String pagedUrl = strUrl + "&pg=" + pageNumber;
		return new URL(pagedUrl);
	}
	
	public int GetPageAproximationForPosition(final int index)
	{
		return GetPageAproximationForPosition(index, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(final Query query, final int resultsPage, final String subSEName) 
		throws MalformedURLException, UnsupportedEncodingException 
	{
		// Encodes the query in the page encoding so that Greek text is escaped the way the site
		// expects.
		final String queryStr = URLEncoder.encode(query.GetName(), GetEncoding()).replaceAll(" ", "%20");
		final String strUrl = "http://find.in.gr/"; 
		URL url = null;
		
		if (resultsPage == 0) 
		{
			url = new URL(strUrl + "?qs=" + queryStr + "&src=0");
		}   
		else // later pages use the next page link extracted from the previous page
		{
			// The stored next-page href is appended to the base address as it stands.
			url = new URL(strUrl + mNextPageURL);
		}
	
		return url;
	}
	
	public String ExtractResultsFromPage(final String strHTMLPage, final String subSearchEngine) throws Exception
	{
		// Group 1 is the text of the second strong element after a strong range of the form
		// digits, dash, digits.
		final Matcher resultsMatcher = GetNoResultsRegExPattern().matcher(strHTMLPage);
		
		String strResult = null;
		boolean foundNumberOfResults = false;
		if (resultsMatcher.find())	
		{                           
            String matchText = resultsMatcher.group(1);
            foundNumberOfResults = true;

		    // extract the relevant data from the html page
		    //
		    strResult = GetSearchResults(matchText); 
		}
		
		if (!foundNumberOfResults)
		    return "0";
		
		return strResult; 
	}
	
	public boolean ExtractURLsFromPage(final String strHTMLPage, final ArrayList vURLList, final String subSEName) 
		throws Exception
	{
		// Links are decoded with windows-1253; the next-page href is taken straight from LastPage
		// without the %20 rewriting done by GetNext.
		GetURLs(vURLList,strHTMLPage, GetRegExPattern(), GetEncoding());
		
		mNextPageURL = LastPage(strHTMLPage, GetNextRegExPattern());  
			
		// An empty next-page href means there are no more pages.
		final boolean isLastPage = mNextPageURL.length() == 0;
	
		// A page that offers a next link but yields no results throws, so a layout change is not
		// mistaken for a normal end.
		if (!isLastPage) 
		{
			if (vURLList.size() == 0) 
			{
				throw new Exception("Empty result array.");
		    }
		}
		return isLastPage;
	}
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String subSEName)
	{
		if (subSEName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(subSEName);
			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(subSEName, image);
			}
			return image;
		}
	}

	public String GetEncoding()
	{
		return "windows-1253";
	}

	public String GetImageName(String subSEName) {
		return mProperties.get(subSEName).getImagePath();
	}
	
	public String GetNext(final String strHTMLPage, final String subSEName) throws Exception
	{
		String nextPage = LastPage(strHTMLPage, GetNextRegExPattern()); // ultima pagina 
		// A missing or empty link becomes "", so the whitespace replacement below never runs on
		// null.
		if (nextPage == null || nextPage.length() == 0) 
		{
			nextPage = "";
		}
		return nextPage.replaceAll("\\s+","%20");
	}

	public void GetURLsTitleDescriptionFromPage(String strHTMLPage, ArrayList vURLList, String subSEName, boolean aicaFetchDescription)
		throws Exception
	{
		// Resolves the sub-engine name first, then passes the description flag through.
		GetURLsFromPage(strHTMLPage, vURLList, GetSearchEngineName(subSEName), aicaFetchDescription);
	}

	public void GetURLsFromPage(final String strHTMLPage, final ArrayList vURLList, final String subSEName)
		throws Exception
	{
		// Collects links and titles without asking for descriptions.
		GetURLsFromPage(strHTMLPage, vURLList, subSEName, false);
	}
	
	public void GetURLsFromPage(final String strHTMLPage, final ArrayList vURLList, 
			final String subSEName, final boolean aicaFetchDescription)
		throws Exception	
	{
		GetURLs(vURLList, strHTMLPage, GetRegExPattern(), GetEncoding(), aicaFetchDescription);
	}
	
	public boolean IsLastPage(final int iResultSize, final String strNexturl, 
			final String subSearchEngine, final boolean validNextPageLink) 
		throws Exception
	{
		// The base test on count and next link ends paging, as does a caller reporting no valid
		// next-page link.
		return IsLastPage(iResultSize, strNexturl) || !validNextPageLink;
	}
	
	private Pattern GetRegExPattern()
	{
		if (mRegExPattern == null)
			mRegExPattern = Pattern.compile("<li><a\\s+href=\"([^\"]*?)\"[^>]*?class=\"title\\s+pad\"[^>]*?>(.*?)</a>(?:(?:(?!<li><a\\s+href=).)*?<p\\s+class=\"google-search-result\">(.*?)</p>)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExPattern;
	}

	private Pattern GetNextRegExPattern()
    {
        if (mNextRegExPattern == null)
            mNextRegExPattern = Pattern.compile("<body.*<li\\s+class=\"next\">\\s*<a[^>]*?href=\"([^\"]*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegExPattern;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (kNoResultsRegExPattern == null)
            kNoResultsRegExPattern = Pattern.compile("<strong>\\d+\\D+\\-\\D+\\d+</strong>.*?<strong>(.*?)</strong>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return kNoResultsRegExPattern;
    }

}
