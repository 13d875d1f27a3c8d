package com.evdevel.awebrank.searchengine;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * <p>Implements the methods specific to the Noogle search engine.</p>
 * @see SearchEngine
 */
public class Noogle extends SearchEngine
		implements ISearchEngine
			, ISearchEngine2
			, ISearchEnginePageN
			, ISearchEngineParser
			

{
	/**
	 * Used only for GetPageAproximationForPosition. No page size is sent in the query URL.
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * GetName returns the name with its leading space; GetDisplayName trims it.
	 */
	private static final String kName = " Noogle";
	private static final String kImagePath = "com/evdevel/awebrank/"
			+ "searchengine/noogle.gif";
	/**
	 * Group 1 is the href of each directory result link. The spacing and quote style must match
	 * the page exactly, apart from letter case.
	 */
	private static final String kRegEx ="<div\\s+class=\"content_site_annu\">\\s+" +
										"<h2><a\\s+class='annu'"
										+"\\s+"
										+ "href=\"(.*?)\""
										+"\\s+"
										+ "target='_blank'>";
	private static Pattern mRegEx;
	private static final String kSEURL = "http://www.noogle.fr";
	
	/**
	 * <p>Instantiates the Noogle search engine settings.</p>
	 */
	public Noogle()
	{
		// Registers the only sub-engine. Its name is the key for every per-engine lookup below.
		AddSubSearchEngine("Noogle", kImagePath, "fr", "fr", false, false, "gen");
	}
	/**
	 * <p>Returns the display name of the current search engine.</p>
	 * <p>It might be the same as the current search engine.</p>
	 * @param aSearchEngine The subsearch engine to return the display name.
	 * @return The search engine name
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		return kName.trim();
	}

	/**
	 * <p>Returns the category for a sub-search engine.</p>
	 * @param aSearchEngine The <code>String</code> sub-search engine name.
	 * @return The category for a sub-search engine
	 */
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	/**
	 * <p>Returns an array of <code>String</code> sub-search engine languages.</p>
	 * @param aSearchEngine The sub-search engine.
	 * @return The array of <code>String</code> languages.
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	/**
	 * <p>Returns an aray with countries for a given sub-search engine.</p>
	 * @param aSearchEngine The sub-search engine.
	 * @return And arrai with countries.
	 */
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	/**
	 * <p>Determines if the search in a <code>String</code> sub-search engine country is allowed.</p>
	 * @param aSearchEngine The sub-search engine.
	 * @return <code>true</code> if the search in a country is allowed, <code>false</code> otherwise.
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	/**
	 * <p>Determines if the search in a <code>String</code> sub-search engine language is allowed.</p>
	 * @param aSearchEngine The sub-search engine.
	 * @return <code>true</code> if the search in a language is allowed, <code>false</code> otherwise
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	/**
	 * <p>Returns a list of subsearch engines as a string. Each subsearch engine is a string object. Avoid overriding this method.
	 * Use AddSubSaerchEngine in the constructor to add new sub-search engines.</p>
	 * @return The list of subsearch engines
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once and cached. Later AddSubSearchEngine calls are not reflected in the list.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while (keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}
		return mSubSearchEngineList;
	}

	/**
	 * <p>Returns the query string for a given query at a given page.</p>
	 * @param aQuery The given query.
	 * @param aPageNumber The query page number.
	 * @param aCountry The sub-search engine country.
	 * @return A <code>URL</code> object with the query URL.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws java.net.MalformedURLException
			, java.io.UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		// Pages 0 and 1 return the first-page URL.
		if (aPageNumber <= 1)
			return url;
		
		// Higher pages also yield the first-page URL unchanged, since no page parameter is added.
		String urlString = url.toString();
		return new URL(urlString);
	}

	/**
	 * <p>Returns the approximated page number for a given query result position.</p>
	 * @param aPosition The position.
	 * @return The int value representing the approximated page number.
	 */
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * <p>Return the URL for the query given a page number.</p>
	 * <p>Each search engine may take a number of parameters and return a
	 * unique URL.</p>
	 * <p>This method will call other methods to build the query. If you
	 * override this method, make sure you keep correctly the URL structure.</p>
	 * @param aQuery The query
	 * @param aPageNumber The page number
	 * @return The URL for the query
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws java.net.MalformedURLException
			, java.io.UnsupportedEncodingException
	{
		String query;
		String url;
		
		// Creates the url
		query = java.net.URLEncoder.encode(aQuery.GetName(), "UTF-8");
		url = kSEURL;
		if (aPageNumber == 0){
			// The query ends with an empty reket_page value.
			url = url + "/annuaire/top-recherche.html?reket="
					+ query + "&reket_cat1=0&reket_cat2=0&template=hor&reket_page=" ;
		}
		else
			url = mNextPageURL;
		
		return new URL(url); // returns the URL
	}
	
	/**
	 * <p>Returns an array of result items for a given result page.</p>
	 * <p>Returns the next result page or null if there isn't any.</p>
	 * @param aPage The result page
	 * @param aResult The result item array
	 * @param aSEName The search engine name
	 * @return <code>true</code> if this is the last result page
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// URLs from this page
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next URL or null if this is the last page
		mNextPageURL = GetNext(aPage, aSEName);
		// IsLastPage always returns true here, so only one results page is ever read.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	/**
	 * <p>Returns the next page URL.</p>
	 * @param aPage The result page
	 * @param aSearchEngineName The search engine name
	 * @return The next page URL or <code>null</code> if this is the last page
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// Always null, so no next page is ever reported.
		return null;
	}
	/**
	 * <p>Extracts an array of URLs from a result page.</p>
	 * @param aPage The result page.
	 * @param aResult The result <code>ArrayList</code>.
	 * @param aSEName The search engine name
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
			// No start marker is searched for; the whole page is matched with the result pattern.
			Pattern p = GetRegExPattern();
			
			// Ask over the whole page result
			GetURLs(aResult, aPage, p, "UTF-8");
	}
	/**
	 * <p>Checks to see if this is the last result page.</p>
	 * @param aResultSize The child result size
	 * @param aNextPageURL The next page URL
	 * @param aSEName The search engine name
	 * @param aNewResults The last page has no new results.
	 * @return <code>true</code> if this is the last page
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
																		throws Exception
	{
		// Every page counts as the last one, whatever the result count or next URL.
		return true;
	}
	/**
	 * <p>Returns the name of the search engine.</p>
	 * <p>It is used in the SearchEngine property Name:</p>
	 * <CODE>public String GetName()</CODE>
	 * @return The search engine name
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * <p>Returns the image representation of the search engine.</p>
	 * @param aCountry The icon image country.
	 * @return The image icon
	 */
	public ImageIcon GetImage(String aCountry)
	{
		ImageIcon image;

		// done this way to minimize references to resources
		if (aCountry == null)
		{
			// A null country shares the single mImage. Each other country gets its own cached icon
			// from the same path.
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	/**
	 * <p>Returns the encoding supported by the extracts method.
	 * @result The supported encoding
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	/**
	 * <p>Returns the SE image file name for a search engine.</p>
	 * @param aSearchEngine The search engine name.
	 * @return The image name.
	 */
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	/**
	 * <p>Returns the submission URL of a subserch engine.</p>
	 * @param aSubSearchEngineName The subsearch engine name.
	 * @return The subsearch engine submission URL
	 */
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	/**
	 * <p>Returns the subsearch engine parent for a given subsearch engine.</p>
	 * @param aSubSearchEngineName The subsearch engine.
	 * @return The subsearch engine parent name
	 */
	public String GetGroupParent(String aSubSearchEngineName)
	{
		// Uses equals, so a null name throws NullPointerException. Only the exact name "Google"
		// gets a null parent. Every other name gets the empty string.
		if (aSubSearchEngineName.equals("Google"))
			return null; // this is the parent
		return ""; // Google is the parent, but be careful to not have a group called Google
	}
	
	/**
	 * <p>Returns the description URL of a subsearch engine.</p>
	 * @param aSearchEngineName The subsearch engine name.
	 * @return The subsearch engine description URL
	 */
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}

	/**
	 * <p>Returns the image URL of a subsearch engine.</p>
	 * @param aSearchEngineName The subsearch engine name.
	 * @return The subsearch engine image URL
	 */
	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}
	// Non public methods
	private Pattern GetRegExPattern()
	{
		// Compiled lazily into a static field that all instances share.
		if (mRegEx == null)
			// Pattern is a heavy operation, better to be only once here
			// case insensitive and DOTALL - flags signal '.' operator will also match \n character
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
}
