package com.evdevel.awebrank.searchengine;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * <p>Implements the methods specific to the Noxtrum search engine.</p>
 * @see SearchEngine
 */
public class Noxtrum extends SearchEngine
		implements ISearchEngine
		, ISearchEngine2
		, ISearchEnginePageN
		, ISearchEngineParser


{
	/**
	 * Page size for GetPageAproximationForPosition. The query URL itself carries only a page
	 * index.
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * GetName keeps the leading space; GetDisplayName trims it.
	 */
	private static final String kName = " Noxtrum";
	private static final String kImagePath = "com/evdevel/awebrank/"
			+ "searchengine/noxtrum.gif";
	/**
	 * Group 1 is the result href. Group 2 is the OnClick text up to the first &amp; parameter run.
	 * Each result must be an li carrying a numeric value attribute and be followed by a titulo
	 * span.
	 */
	private static final String kRegEx =    "<li\\s+value=\"\\s+\\d+\">\\s+" +
												"<a\\s+href=" +
												"\"(.*?)\"" +
												"\\s+" +
												"OnClick=" +
												"\"(.*?)" +
												"(?:&amp;\\S*)*\"\\s*>" +
												"\\s+" +
												"<span\\s+class=\"titulo\">";
	private static Pattern mRegEx;
	/**
	 * The greedy .* after html selects the last href before Siguiente. That href is relative to
	 * the web/ folder, which is why GetNext uses that prefix rather than kSEURL.
	 */
	private static final String kNextRegEx = "html.*href="
			+ "\"(.*?)\""                                                // collect the next URL
			+ "\\s+onclick=\"\"\\s+class=\"\"><strong>Siguiente";

	private static Pattern mNextRegEx;

	/**
	 * The key under which the single sub-engine is stored in the property and image tables.
	 */
	private static final String kSEName = "Noxtrum";
	private static final String kSEURL = "http://www.noxtrum.com/";

	/**
	 * <p>Instantiates the search engine settings.</p>
	 */
	public Noxtrum()
	{
		// The name, image path, language and country codes and category are all stored under
		// kSEName.
		AddSubSearchEngine(kSEName, kImagePath, "es", "es", false, false, "gen");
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
		// Filled once from the mImagePaths keys and reused on every later call.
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
		// Insert the page number
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		// Pages 0 and 1 both give the plain first-page URL.
		if (aPageNumber <= 1)
			return url;
		
		String urlString = url.toString();
		// pagina is zero-based: page 3 appends &pagina=2.
		urlString += "&pagina=" + (aPageNumber - 1);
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
		// Any page other than 0 uses mNextPageURL as it is, so GetNext must have captured it from
		// the previous page first. A null value there makes new URL throw MalformedURLException.
		if (aPageNumber == 0){
			// kSEURL ends with a slash, so this path is appended without one.
			url += ( "web/resultados.jsp?query=" + query +
				"&buscar=Encontrar&buscar=Encontrar");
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
		// Passes true for aNewResults, so the test in IsLastPage comes down to the result size and
		// next URL.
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
		// Each next-page href is resolved against the web/ folder, not the site root.
		return GetNextWithPrefix("http://www.noxtrum.com/web/", LastPage(aPage, GetNextRegExPattern()));
	}
	/**
	 * <p>Extracts an array of URLs from a result page.</p>
	 * @param aPage The result page.
	 * @param aResult The result <code>ArrayList</code>.
	 * @param aSEName The search engine name
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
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
		// A false aNewResults forces the last-page result. Otherwise the base check on result size
		// and next URL decides.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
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
			// A null country uses the shared mImage. Each other country gets its own cached icon
			// loaded from the same path.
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
		// Uses equals, so a null name throws NullPointerException. Only "Google" gets null; every
		// other name gets the empty string.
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
		/**
		 * <p>Returns the a pattern specific to the URLs to extract.</p>
		 * @return The pattern
		 */
		private Pattern GetRegExPattern()
		{
			// Lazy static init shared by all instances. A race only means the pattern may be
			// compiled twice.
			if (mRegEx == null)
				// Pattern is a heavy operation, better to be only once here
				// case insensitive and DOTALL - flags signal '.' operator will also match \n character
				mRegEx = Pattern.compile(
						kRegEx, 
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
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
}
