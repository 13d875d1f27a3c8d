package com.evdevel.awebrank.searchengine;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * <p>Implements the methods specific to the Nomade search engine.</p>
 * @see SearchEngine
 */
public class Nomade extends SearchEngine
		implements ISearchEngine
		, ISearchEngine2
		, ISearchEngineResults
		, ISearchEnginePageN
		, ISearchEngineParser
{
	/**
	 * Results per page the engine is asked for. It is sent as the hits parameter, used to turn a
	 * page number into an offset, and used to estimate a page from a result position.
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * The leading space is part of the name returned by GetName; GetDisplayName trims it off.
	 */
	private static final String kName = " Nomade";
	private static final String kImagePath = "com/evdevel/awebrank/" + "searchengine/nomade.gif";
	/**
	 * Group 1 is the href value of a result link. Redirect prefixes from overture or google ending
	 * in yargs= or adurl= are skipped before the group, so an ad link yields its target URL.
	 */
	private static final String kRegEx = "<li>\\s*(?:<a(?:\\s+class=\"\\S+\")*\\s+TARGET=\"_blank\".*?HREF=\")"
			+ "(?:http://\\S+[.](?:overture|google)[.]\\S+?(?:yargs=|adurl=))*"
			+ "(.*?)(?:\")";
	private static Pattern mRegEx;

	/**
	 * The greedy .* after <body makes the match use the last link before the word Suivante. Group
	 * 1 is the href, which is relative and gets kSEURL put in front of it in GetNext.
	 */
	private static final String kNextRegEx = "<body.*<a\\s+href\\s*=\\s*\"(.*?)\"\\s+class=\"\\S+\">(?:<b>)*Suivante";
	private static Pattern mNextRegEx;

	/**
	 * Group 1 is the text between the bolded query and the word before "ponses"; the r. accepts
	 * any character where the accented letter stands.
	 */
	private static final String kNoResultsRegEx = "pour\\s+<b>.*?</b>\\s+(.*?)\\s+r.ponses";
	private static Pattern mNoResultsRegEx;

	/**
	 * Compiled on first use in GetUrlFromPageResultPattern; it captures everything after the
	 * results list opening tag.
	 */
	private static Pattern mUrlsResult;

	private static final String kSEURL = "http://rechercher.aliceadsl.fr";

	/**
	 * <p>Instantiates the Nomade search engine settings.</p>
	 */
	public Nomade()
	{
		// The name given here is the key used for mProperties and mImagePaths. The getters below
		// look it up and will throw on a name that was never added.
		AddSubSearchEngine("Nomade", kImagePath, "fr", "fr", false, false, "gen");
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
	 * <p>Returns the category of a sub-search engine.</p>
	 * @param aSearchEngine The <code>String</code> sub-search engine name.
	 * @return The category of a sub-search engine.
	 */
	public String GetCategory(String aSearchEngine)
	{
		// Throws NullPointerException if aSearchEngine was not registered in the constructor.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	/**
	 * <p>Returns an array of <code>String</code> sub-search engine languages.</p>
	 * @param aSearchEngine The sub-search engine.
	 * @return The array of <code>String</code>languages.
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
	 * @return <code>true</code> if the search in a country is allowed, false otherwise.
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	/**
	 * <p>Determines if the search in a <code>String</code> sub-search engine language is allowed.</p>
	 * @param aSearchEngine The sub-search engine.
	 * @return <code>true</code> if the search in a language is allowed, false otherwise.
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
		// Built once from the mImagePaths keys and then cached, so sub-engines added after the
		// first call are not listed. The order follows the table's enumeration, not the order they
		// were added.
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
		// Negative pages are clamped to 0.
		if (aPageNumber < 0)
			aPageNumber = 0;
		
		// Insert the page number
		URL url = GetQueryURL(aQuery, 0, aCountry);
		// The page-0 URL is built first and the offset is appended to it, so the first-page query
		// parameters are kept.
		if (url == null)
			return null;
		String urlString = url.toString();
		// For example, page 3 gives offset (3-1)*10 = 20. A clamped page 0 gives offset -10.
		urlString += "&offset=" + (aPageNumber - 1) * kDefaultResultsPerPage;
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
		StringBuffer url;
		
		// Creates the StringBuffer url
		query = java.net.URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		url = new StringBuffer(kSEURL);
		// Page 0 builds a fresh query. Any other page reuses mNextPageURL, which is the URL
		// captured by the last ExtractURLsFromPage call, so pages must be fetched in order.
		if (aPageNumber == 0)
			url.append("/recherche/cgi/recherche.cgi"
					+ "?qs="
					+ query
					+ "&hits=" + kDefaultResultsPerPage
					+ "&dom=s");
		else
			url = new StringBuffer(mNextPageURL);
		
		String myURL = url.toString(); // Transforms the string buffer in a string
		// A country other than "nomade" replaces the first "nomade.fr" in the URL. kSEURL does not
		// contain that text, so only a next-page URL that holds it would change.
		if (aCountry != null && aCountry.compareToIgnoreCase("nomade") != 0) // nomade it is the default country
			myURL = myURL.replaceFirst("nomade.fr", aCountry);
		return new URL(myURL); // returns the URL
	}
	/**
	 * <p>Returns the number of hits for a given query found on a search engine.</p>
	 * @param aPage The result page.
	 * @param aSEName The search engine name.
	 * @return The number of hits for a given query.
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Matcher matcher;
		String results;
		
		// First look if there are any results
		matcher = GetNoResultsRegExPattern().matcher(aPage);
		// Without a count phrase on the page, the hit count is reported as "0".
		if (matcher.find())
		{
			results = null;
			// Extract the real result
			results = matcher.group(1);
			results = GetSearchResults(results);
		}
		else
			results = "0"; // no results
		
		return results;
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
		// The mNextPageURL assignment must come before this call, and before any GetQueryURL call
		// for the following page.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	/**
	 * <p>Returns the next page URL.</p>
	 * @param aPage The result page
	 * @param aSearchEngineName The search engine name
	 * @return The next page URL or <code>null</code> if this is the last page
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// A relative next-page href gets kSEURL put in front of it.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	/**
	 * <p>Extracts an array of URLs from a result page.</p>
	 * @param aPage The result page.
	 * @param aResult The result <code>ArrayList</code>.
	 * @param aSEName The search engine name.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Matcher matcher;
		
		matcher = GetUrlFromPageResultPattern().matcher(aPage);
		// Search is limited to the results list when it is found, so links before it are not
		// matched. Otherwise the whole page is scanned.
		if (matcher.find())
		{
			// Only look after the results list start
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "ISO-8859-1");
		}
		else
		{
			// Ask over the whole page result
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		}
	}

	/**
	 * <p>Checks to see if this is the last result page.</p>
	 * @param aResultSize The child result size.
	 * @param aNextPageURL The next page URL
	 * @param aSEName The search engine name
	 * @param aNewResults The last page has no new results.
	 * @return <code>true</code> if this is the last page
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
																				throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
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
			// The icon for a null country is cached in mImage. Other countries get one cached icon
			// each in mImageObjects, all loaded from the same image path.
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
		// This must match the charset used for URLEncoder in GetQueryURL and for GetURLs.
		return "ISO-8859-1";
	}
	/**
	 * <p>Returns the SE image file name for a search engine.</p>
	 * @param aSearchEngine The search engine name
	 * @return The image name
	 */
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	// Non public methods
	/**
	 * <p>Returns the a pattern specific to the URLs to extract.</p>
	 * @return The pattern
	 */
	private Pattern GetRegExPattern()
	{
		// Lazy static init without locking. Concurrent first calls may each compile a pattern, and
		// all of them are equal.
		if (mRegEx == null)
			// Pattern is a heavy operation, better to be only once here
			// case insensitive and DOTALL - flags signal '.' operator will also match \n character
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	/**
	 * <p>Returns the a pattern specific to the next page to extract, if any.</p>
	 * @return The pattern
	 */
	private Pattern GetNextRegExPattern()
	{
		// Pattern is a heavy operation, better to be only once here
		// case insensitive and DOTALL flag signal '.' operator will also match \n character
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	/**
	 * <p>Returns the pattern for the no results found "message", if any.</p>
	 * @return The pattern
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		// Gets the pattern for the no results found
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, 
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	/**
	 * <p>Returns the pattern for the URLs from one page only.</p>
	 * @return The pattern
	 */
	private Pattern GetUrlFromPageResultPattern()
	{
		// Gets the pattern for the part of the page that holds the results list
		if (mUrlsResult == null)
			mUrlsResult = Pattern.compile(("<html.*<ul\\s+class=\"elenco\">(.*)"), 
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mUrlsResult;
	}
}
