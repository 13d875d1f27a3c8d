/*
 * Adapts the Scirus search to the shared search-engine framework by building a query URL whose p
 * parameter holds the result offset, and by parsing result pages with two regular expressions, one
 * for result links and one for the total hit count. No next-page link is parsed: GetNext returns
 * null, and each page is requested directly from its number. Compiled patterns are cached in
 * static fields shared by all instances.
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

public class Scirus extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
										ISearchEnginePageN, ISearchEngineParser
{
	private final static int kDefaultResultsPerPage = 10;
	private final static String kName = " Scirus";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/scirus.gif";

	/**
	 * Group 1 takes the text after "&amp;url=" in the href up to a closing quote or the next '&',
	 * so the target URL is extracted from the redirect link.
	 */
	private static final String kRegEx = "colspan=\"\\d+\"><a\\s+name=\"url\"\\s+href=\"(?:\\S*(?:&amp;url=))(.*?)(?:\"|&\\S*)>";
	private static Pattern mRegEx; // getURLsFromPage

	// regular expression pattern for parsing the no results number

	private static final String kNoResultsRegEx = "\\d+\\-\\d+\\s+of\\s+(.*?)\\s+hits\\s+for";
	/**
	 * In text such as "1-10 of 1,234 hits for", group 1 takes "1,234".
	 */
	private static Pattern mNoResultsRegEx; // ExtractResultsFromPage

	private static final String kSEURL = "http://www.scirus.com/";
// http://www.scirus.com/srsapp/search?q=robot&ds=jnl&ds=nom&ds=web&g=s&t=all&p=10


	public Scirus()
	{
		super();
		// Registers the single sub-engine "Scirus", the key for the property and image-path
		// lookups.
		AddSubSearchEngine("Scirus", kImagePath, "en", "us", false,      false, "gen");
	}

	public String GetDisplayName(String aSearchEngine)
	{
		// Returns the same name for any argument and adds no language or country.
		return "Scirus";
	}

	public String GetCategory(String aSearchEngine)
	{
		// The name must be present in mProperties, because the entry is dereferenced without a
		// null check; the getters below share this rule.
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and reused on later calls.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

 	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Turns the 1-based page number into the 0-based one that GetQueryURL expects: page 1
		// gives p=0, and page 3 gives p=20.
		final URL url = GetQueryURL(aQuery, aPageNumber-1, aCountry);
		if (url == null)
			return null;
		String str = url.toString();
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		final String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");//$NON-NLS-1$
		String url = kSEURL;
		// The offset is ten per page, matching kDefaultResultsPerPage; the other parameters are
		// the same for every query.
		url += "srsapp/search?q=" + query + "&ds=jnl&ds=nom&ds=web&g=s&t=all&p=" + (aPageNumber * 10);
		return new URL(url);
	}
	/*
	*	take the page and find out the number of results
	*/
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		final Pattern pattern = GetNoResultsRegExPattern(); // get the pattern
		final Matcher matcher = pattern.matcher(aPage); // check if match
		String noResults = null;
		if (matcher.find()) // it found the pattern
		{
			// the number of results is in group 1
			noResults = matcher.group(1);
			// The raw matched text is passed through GetSearchResults before it is returned; with
			// no match the result is "0".
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// GetNext leaves mNextPageURL null, and passing true as the new-results flag makes
		// IsLastPage return false here.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return null;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Only the new-results flag decides; the result count and the next link are ignored.
		return !aNewResults;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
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

    public String GetImageName(String aSearchEngine)
    {
    	return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
    	return "http://www.google.com/addurl/?continue=/addurl";
    }

	public String GetGroupParent(String aSubSearchEngineName)
	{
		if (aSubSearchEngineName.equals("Google"))
			return null;
		return "";
	}

    public String GetDescriptionURL(String aSearchEngineName)
    {
    	return "google.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
    	return "google.gif";
    }


    private Pattern GetRegExPattern()
	{
		// Compiled on first use and cached in a static field; the hit-count pattern below works
		// the same way.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

}
