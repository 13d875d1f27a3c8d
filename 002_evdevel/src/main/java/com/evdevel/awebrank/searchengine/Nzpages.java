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

public class Nzpages extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Page size used for the Jump offset and for page approximation.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Nzpages";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/nzpages.gif";

	/**
	 * Captures the href of the first anchor inside each div with class SiteNormal, allowing any
	 * whitespace between the tags.
	 */
	private static final String kRegEx =
		"<div\\s+class=\"SiteNormal\">\\s+" +
		"<a\\s+href=\"(.*?)\"";
	private static Pattern mRegEx = null;

	/**
	 * The greedy .* makes group 1 the href of the last anchor on the page whose text starts with
	 * Next.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null;

    /**
     * Group 1 is the text between "Search Results - " and " matches", which ExtractResultsFromPage
     * passes to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "Search\\s+Results\\s+-\\s+(.*?)\\s+matches";
	private static Pattern mNoResultsRegEx = null;

	private static final String kSEURL = "http://www.nzpages.co.nz/";

	public Nzpages()
	{
        // Registers a single sub-engine named Nzpages with language en, country nz and category
        // gen.
        AddSubSearchEngine("Nzpages", kImagePath, "en", "nz", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine)
	{
		return "Nzpages";
	}

	public String GetCategory(String aSearchEngine)
	{
		// aSearchEngine must be a key in mProperties; otherwise prop is null and the next call
		// throws. The same holds for the getters below.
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

	public ArrayList GetSubSearchEngineList()
	{
		// Filled once from the mImagePaths keys; later additions are not reflected.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Always starts from the page-0 URL, so the offset goes onto a fresh query and not onto a
		// stored Next link.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
		{
			return null;
		}
		if (aPageNumber <= 1)
		{
			return url;
		}
		String str = url.toString();
		// Jump is 1-based, so page 2 gives Jump=11 and page 3 gives Jump=21. It is appended with
		// "&", since the first-page URL
		// already contains "?q=".
		str += "&Jump="+ ((aPageNumber-1) * kDefaultResultsPerPage + 1);
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if (aPageNumber == 0)
		{
    		url += "search.html?q="+ query;
		}
		else
		{
			// Uses the Next link saved by the latest ExtractURLsFromPage call, so that call must
			// run on the previous page first.
			url = mNextPageURL;
		}
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception

 {
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		if (matcher.find())
		{
			String noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		// The RegEx is not found, there are no search results.
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		// Saving the link here is what lets GetQueryURL follow to the next page.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		// Passing true makes the second term of IsLastPage false, so the result rests only on the
		// result count and the Next link.
		return IsLastPage(aResult.size(),  mNextPageURL, aSearchEngineName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
	{
		// Unlike the heading-restricted scan in Ntlworld, the whole page is searched for result
		// links.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String  aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception
	{
		// When a caller passes false for aNewResults, the page is always reported as the last one.
		return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses one shared cached icon; every named country gets its own cache entry
		// loaded from the same path.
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
		// aSubSearchEngineName must not be null, since equals is called on it; the result is null
		// only for "Google" and an empty string for every other name.
		if (aSubSearchEngineName.equals("Google"))
			return null;
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "nzpages.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "nzpages.gif";
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
}
