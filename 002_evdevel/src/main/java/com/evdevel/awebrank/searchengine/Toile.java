/*
 * Queries the single "Toile" engine (French, country "ca") and scrapes its result pages, and also
 * supplies fixed submission data through ISubmitter. GetQueryURL builds the first-page URL,
 * ExtractURLsFromPage collects result links and stores the next-page link in mNextPageURL, and
 * GetQueryURL returns that stored link for any page number other than 0. The engine and country
 * arguments are accepted to fit the shared interfaces, but URL building and parsing do not branch
 * on them.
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

public class Toile
	extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
	/**
	 * Twenty results per page, passed to the base position-to-page approximation.
	 */
	private static final int kDefaultResultsPerPage			= 20;

	/**
	 * GetName returns this string unchanged, leading space included.
	 */
	private static final String kName						= " Toile";
	private static final String kImagePath					= "com/evdevel/awebrank/searchengine/" + "toile.gif";
	/**
	 * The optional repeated group skips a redirect wrapper on a "toile" host up to its "?",
	 * whether the colon is written plainly or as "%3a", so group 1 holds the rest of the href.
	 */
	private static final String kRegEx						= "<div\\s+class=\"tres\"\\s+style=\"[^>]*?\">\\s*<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:toile)[.]\\S+?(?:[?]))*(.*?)\"\\s+class=\"rlink\">";
	private static Pattern mRegEx							= null;
	/**
	 * The greedy "<html.*" under DOTALL picks the last link whose image is btn_next.gif.
	 */
	private static final String kNextRegEx					= "<html.*href=\"(.*?)\"(?:><img.*?btn_next.gif)";
	private static Pattern mNextRegEx						= null;
	/**
	 * Matching starts at "sultats", so the characters before it (such as an accented letter or its
	 * entity) are not part of the pattern; group 1 is the count before "trouv".
	 */
	private static final String kNoResultsRegEx				= "sultats\\s+\\d+\\s+-\\s+\\d+</b>.*?<b>(.*?)</b>\\s+trouv";
	private static Pattern mNoResultsRegEx					= null;

	private static final String kSEURL						= "http://www.toile.com/";
	
	
	public Toile()	
	{
		// Registers the one sub-engine under the key "Toile", which the property and image lookups
		// use.
		AddSubSearchEngine("Toile", kImagePath, "fr", "ca", false, false, "gen");
	}


	//************************************************************************//
	public String GetDisplayName(String aSearchEngine)
	{
		// The same label is returned whatever name is passed.
		return "Toile";
	}


	//************************************************************************//
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCategory();
	}


	//************************************************************************//
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getLanguage();
	}


	//************************************************************************//
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCountry();
	}


	//************************************************************************//
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		
		return prop.isSearchInCountry();
	}


	//************************************************************************//
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		
		return prop.isSearchInLanguage();
	}
	
	
	//************************************************************************//
	public ArrayList GetSubSearchEngineList()
	{
		// first time called
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();

			while(keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}

		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Page-0 URL plus "&p=N"; unlike Tiscali there is no early return for page 1, so page 1
		// still gets "&p=1".
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if(url == null)
			return null;

		String urlString = url.toString();
		
		urlString		+= "&p=" + aPageNumber;

		return new URL(urlString);
	}
	
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query				= URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url					= kSEURL;
		
		// For any page number other than 0, the URL is the link stored by the last
		// ExtractURLsFromPage call; aCountry is not used.
		if(aPageNumber == 0)
			url	+= ("search?sen=tle&q=" + query); 
		else
			url	= mNextPageURL;

		return new URL(url);
	}
	
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		// Unlike Tiscali, one count pattern serves every engine name; a non-matching page reports
		// "0".
		Pattern pattern				= GetNoResultsRegExPattern();
		Matcher matcher				= pattern.matcher(aPage);
	
		if(matcher.find() == true)
		{
			String noResults		= null;
			
			noResults				= matcher.group(1);
			noResults				= GetSearchResults(noResults);
			
			return noResults;
		}
		else
			return "0";
	}
	
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		
		// This stored link feeds the next GetQueryURL call with a nonzero page, so pages must be
		// parsed in order.
		mNextPageURL		= GetNext(aPage, aSEName);
		
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception 
	{
		// Result links are always decoded as UTF-8.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");	
	}
	
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// The engine name and new-results flag are ignored.
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	
	//************************************************************************//
	public String GetName()
	{
		return kName;
	}
	
	
	//************************************************************************//
	public ImageIcon GetImage(String aCountry)
	{
		if(aCountry == null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}
		else
		{
			// Every country key maps to the same toile.gif icon, loaded once per key and cached in
			// mImageObjects.
			ImageIcon image = mImageObjects.get(aCountry);

			if(image == null) 
			{
				image	= GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}

			return image;
		}
	}
	
	
	//************************************************************************//
	public String GetEncoding()
	{
		return "UTF-8";
	}


	// local implementations
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}


	// ISubmitter implementation
	public String GetSubmissionURL(String aSubSearchEngineName)  
	{
		// The ISubmitter values are fixed strings; GetGroupParent returns null because this engine
		// has no parent group.
		return "http://www.toile.com/reg"; 	
	}

	
	public String GetGroupParent(String aSubSearchEngineName) 	
	{
		return null;
	}

	
	public String GetDescriptionURL(String aSearchEngineName)	
	{
		return "toile.html"; 
	}

	
	public String GetImageURL(String aSearchEngineName)			
	{
		return "toile.gif"; 
	}
	
	
	// private methods
	private Pattern GetRegExPattern()
	{
		// Compiled on first use with CASE_INSENSITIVE and DOTALL and then shared by all instances
		// through the static field.
		if(mRegEx == null)
			mRegEx			= Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}


	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
			mNextRegEx	= Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	}


	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}


}
