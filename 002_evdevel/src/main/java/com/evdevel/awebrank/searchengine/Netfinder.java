/*
 * Runs searches against one sub-engine named Netfinder. It builds UTF-8 query URLs on kSEURL and
 * scrapes result pages with three lazily compiled patterns for result links, the next-page link
 * and the result count. For each page, ExtractURLsFromPage collects links through GetURLsFromPage,
 * stores the next link from GetNext in the inherited mNextPageURL, and decides whether paging
 * ends. A later GetQueryURL call with a non-zero page number uses that stored link as the whole
 * address, so pages are read in order. GetQueryURLForPageN instead rewrites the PageNo parameter
 * of the first-page URL.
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

public class Netfinder 
	extends SearchEngine 
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults,	ISearchEnginePageN, ISearchEngineParser 
{	
	//Default number of results per page
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Netfinder";

	private static final String kImagePath="com/evdevel/awebrank/searchengine/netfinder.gif";

	/**
	 * Group 1 is the url parameter of a transfer.asp link on an anchor with class linkthumb. It
	 * ends before &redirector, with trailing whitespace dropped. The unescaped . after
	 * transfer\.asp matches any single character, such as ?.
	 */
	private static final String kRegEx = "<a\\s+class=linkthumb\\s+title=[^>]*?href=transfer\\.asp.id=\\d+&url=(.*?)\\s*&redirector";
	private static Pattern mRegEx = null;
	
	/**
	 * The greedy <html.* runs to the last href that is directly followed by >NEXT, so when several
	 * exist, the final one on the page wins. CASE_INSENSITIVE also lets it match Next.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">NEXT";
	private static Pattern mNextRegEx = null;

	/**
	 * Group 1 is the bold text between >>&nbsp; and &nbsp;Search results. It is passed to
	 * GetSearchResults.
	 */
	private static final String kNoResultsRegEx = ">>&nbsp;<B>(.*?)</b>&nbsp;Search results";
	private static Pattern mNoResultsRegEx = null;

	private static final String kSEURL="http://www.netfinder.co.nz";
	
	public Netfinder ()
	{		
		// Registers one sub-engine with language en, country nz, both flags false and category
		// gen.
		AddSubSearchEngine("Netfinder", kImagePath, "en", "nz", false, false, "gen");
	}

	//Returns the displayed name of the sub engine
	public String GetDisplayName(String aSearchEngine) 
	{
		return "Netfinder";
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
		// Always starts from the first-page URL, never from mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;

		if (aPageNumber <= 1)
			return url;

		String urlString = url.toString();
		// replaceFirst takes a regex, but PageNo=1& has no special characters, so it swaps text
		// literally. Page 4 turns index.asp?PageNo=1&stats=... into index.asp?PageNo=4&stats=...
		urlString = urlString.replaceFirst("PageNo=1&", "PageNo=" + aPageNumber + "&");
		return new URL(urlString);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	//Get the query URL for a given aQuery, encoded according to the encoding of the search engine
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws  UnsupportedEncodingException, MalformedURLException
	{	
		String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
		query = query.replaceAll("\\s+", "%20");
		String url = kSEURL;
		// Page 0 builds a fresh search. Any other value uses mNextPageURL as the whole address.
		// Neither this method nor GetNext adds kSEURL, so the stored link must already be a
		// complete URL.
		if (aPageNumber == 0)
			url = url + "/index.asp?PageNo=1&stats=&zstats=&keywords=" + query;
		else
			url = mNextPageURL;

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		// Only the first match counts. With no match, the count is reported as the string 0.
		if (matcher.find())
		{
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			
			return noResults;
		}
		
		return "0";
	}
	
	public boolean  ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		
		// Passing true for aNewResults leaves the decision to the base check on result count and
		// next link.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);

	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// LastPage must return a non-null string because replaceAll is called on it. Each run of
		// whitespace in the captured link becomes one %20, so "a b  c" gives a%20b%20c.
		String nextURL = LastPage(aPage, GetNextRegExPattern());
		nextURL = nextURL.replaceAll("\\s+", "%20");
		return nextURL;
	}
	
	public void  GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	//--------------------------------------------------------------------------
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception 
	{
		// A caller that passes false for aNewResults always gets true, whatever the other two
		// arguments are.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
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

    //Gets the submission URL address.
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		// Returns the same fixed address for every name; the argument is ignored.
		return "http://www.google.com/addurl/?continue=/addurl";
	}


	//--------------------------------------------------------------------------

	//Gets the group parent name for this sub search engine.
	public String GetGroupParent(String aSubSearchEngineName)
	{
		// Only the exact name Google gives null; every other name gives an empty string. A null
		// argument throws, because equals is called on it.
		if (aSubSearchEngineName.equals("Google"))
            return null;
		else
            return "";
	}

		
    public String GetDescriptionURL(String aSearchEngineName)
    {
	  // A fixed relative name, the same for every argument; GetImageURL below does the same.
	  return "netfinder.html";
	}    

	public String GetImageURL(String aSearchEngineName)
	{
		return "netfinder.gif";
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
