/*
 * Runs searches against one sub-engine named Neti, registered with the ee.gif image. It builds
 * ISO-8859-1 query URLs on kSEURL and scrapes result pages with three lazily compiled patterns for
 * result links, the next-page link and the result count. ExtractURLsFromPage collects links,
 * stores the prefixed next link in the inherited mNextPageURL and reports whether paging ends. A
 * later GetQueryURL call with a non-zero page number reuses that link, so pages are read in order.
 * GetQueryURLForPageN instead jumps straight to page N with an alates offset of ten results per
 * page.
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

public class Neti 
	extends SearchEngine 
implements ISearchEngine, ISearchEngine2,ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults

{	
	//	Default number of results per page

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Neti";
	private static final String kRegEx = "<h1\\s+class=\"normal\">(?:.*?)<a\\s+href=\"(?:\\S*(?:http(?:[:]//|%3a)\\S+)*(?:reklaam|cgi-bin)\\S+?(?:http=3a=2f=2f|&url=))*(.*?)\"";
	private static Pattern mRegEx = null;

	/**
	 * The greedy "<html.*" selects the last href whose anchor text is the J&Auml;RGMINE entity
	 * text, matched literally as written in the HTML.
	 */
	private static final String kNextRegEx="<html.*href=\"(.*?)\">J&Auml;RGMINE";
	private static Pattern mNextRegEx = null;

	/**
	 * Group 1 is the content of the bold span that follows the word leitud. It is handed to
	 * GetSearchResults.
	 */
	private static final String kNoResultsRegEx = ">\\s+leitud\\s+<span\\s+class=\"bold\">(.*?)</span>";
	private static Pattern mNoResultsRegEx = null;

	private static final String kSEURL="http://www.neti.ee";
	
	public Neti()
	{		
		// Registers one sub-engine with image ee.gif, language et, country ee, both flags false
		// and category gen. GetImage loads the same literal path.
		AddSubSearchEngine("Neti", "com/evdevel/awebrank/searchengine/ee.gif", "et", "ee", false, false, "gen");
	}


	//Returns the displayed name of the sub engine
	public String GetDisplayName(String aSearchEngine) 
	{
		return "Neti";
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
		// Page 0 counts as page 1, so both give &alates=0. Page 3 gives (3-1)*10, that is
		// &alates=20. The offset is appended for every page, including the first.
		if (aPageNumber == 0)
			aPageNumber = 1;
		
		// Built from the fresh first-page URL, never from mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;

		String urlString = url.toString();
		urlString = urlString + "&alates=" + ((aPageNumber-1)*kDefaultResultsPerPage);
		return new URL(urlString);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	//Get the query URL for a given aQuery, encoded according to the encoding of the search engine
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws  UnsupportedEncodingException, MalformedURLException
	{
		// Encoded as ISO-8859-1 to match GetEncoding and the charset that GetURLsFromPage passes
		// to GetURLs.
		String query = URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");

		String url = kSEURL;

		// Any non-zero page uses mNextPageURL as ExtractURLsFromPage stored it; GetNext built it
		// with kSEURL as the prefix.
		if (aPageNumber == 0)
			url = url + "/cgi-bin/otsing?query="+ query + "&src=web";
		else
			url = mNextPageURL;

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// Only the first match counts. With no match, the count is reported as the string 0.
		if (matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);

			return noResults;
		}
		
		return "0";
	}
	
	public boolean  ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL=GetNext(aPage, aSEName);

		// The false passed for aNewResults is ignored by this class's IsLastPage, so the answer
		// depends only on result count and next link.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// GetNextWithPrefix receives kSEURL and the link that LastPage extracted.
		// ExtractURLsFromPage stores the result for the next GetQueryURL call.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	public void  GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	//--------------------------------------------------------------------------
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception 
	{
		return IsLastPage(aResultSize, aNextPageURL);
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
		// cache entry, but every entry loads the same ee.gif path.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/ee.gif");
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon("com/evdevel/awebrank/searchengine/ee.gif");
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	//--------------------------------------------------------------------------

	//Gets the resource image name for this subsearch engine
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// CASE_INSENSITIVE ignores tag case, and DOTALL lets . match line breaks. The other
			// two patterns use the same flags.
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


	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
}
