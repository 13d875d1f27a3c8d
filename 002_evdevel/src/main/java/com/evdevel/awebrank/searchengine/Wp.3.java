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
 * Search engine definition for the Polish engine. Queries and result parsing use ISO-8859-2, not
 * UTF-8. Redirects are not followed.
 */
public class Wp extends SearchEngine
		implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4,
		ISearchEngineDomain
{
	private static final int kDefaultResultsPerPage = 20;

	private static final String kName = "Wirtualna Polska Engines";

	// the default RegEx pattern used to extract the result URLs from the HTML
	private static final String kRegEx =
			"<div\\s+class=\"\\S+\">(?:<big>)*<a\\s+href=\"([^>\"]*?)(?:\"\\s+>)";

	// the RegEx pattern used to extract the "Next page" URL
	private static final String kNextRegEx = "<html.*<A\\s+HREF=\"(.*?)\">(?:<strong>)*nast.pna";

	// the RegEx pattern used to extract "no results" title
	private static final String kNoResultsRegEx =
			"&nbsp;z\\s+<strong>(.*?)</strong>&nbsp;znalezionych";

	// hold the precompiled RegEx for parsing the result URLs
	private static Pattern mRegEx;

	// hold the precompiled RegEx for extracting the "Next page" URL
	private static Pattern mNextRegEx;

	// hold the precompiled RegEx for extracting the "no results" title
	private static Pattern mNoResultsRegEx;

	// the partial URL of the search engine
	private String kSEURL1 = "http://szukaj.wp.pl/";

	// constructor
	// we add the information about the default subengine "Wirtualna Polska"
	public Wp()
	{
		// default language and country is "pl"
		AddSubSearchEngine("Wirtualna Polska", "com/evdevel/awebrank/searchengine/wp.gif", "pl", "pl", false, true, kGen);
	}

	/**
	 Init
	 */
	public void Init()
	{
		// create all the countries and languages for list
		InitCountryLanguage(mImagePaths, mProperties);
	}

	/**
	 GetQueryURL1
	 */
	// return the URL to the request when search for aQuery is done
	// aPage is the page number, important only for the NEXT method response
	public URL GetQueryURL1(Query aQuery, int aPage,
							String aSubSearchEngine) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// If no name and option pair is found for the subengine, the raw subengine name is used
		// with option 0.
		SENameOption lOpts = GetSearchEngineNameAndSearchOption(aSubSearchEngine);
		return GetQueryURL(aQuery, aPage, lOpts == null ? aSubSearchEngine : lOpts.mSEName, lOpts
				== null ? 0 : lOpts.mOption);
	}

	/**
	 GetQueryURLForPageN1
	 */
	// return the URL to the next request
	// aPage is the current page number
	public URL GetQueryURLForPageN1(Query aQuery, int aPage, String aSubSearchEngine) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption lOpts = GetSearchEngineNameAndSearchOption(aSubSearchEngine);
		return GetQueryURLForPageN(aQuery, aPage, lOpts == null ? aSubSearchEngine
				: lOpts.mSEName, lOpts == null ? 0 : lOpts.mOption);
	}

	/**
	 GetNext1
	 */
	public String GetNext1(String aPageContents, String aSubSearchEngine) throws
			Exception
	{
		return GetNext(aPageContents, GetSearchEngineName(aSubSearchEngine));
	}

	public String ExtractResultsFromPage1(String aPageContents, String aSubSearchEngine) throws
			Exception
	{
		return ExtractResultsFromPage(aPageContents, GetSearchEngineName(aSubSearchEngine));
	}

	/**
	 GetURLsFromPage1
	 */
	public void GetURLsFromPage1(String aPageContents, ArrayList aResultList,
								 String aSubSearchEngine) throws Exception
	{
		GetURLsFromPage(aPageContents, aResultList, GetSearchEngineName(aSubSearchEngine));
	}

	// returns user-friendly name for the subengine aSubSearchEngine
	public String GetDisplayName(String aSubSearchEngine)
	{
		// Takes the first language and first country of the subengine. This assumes both arrays
		// are non-empty and the subengine is registered in mProperties.
		return AddLanguageCountryToDisplayName(GetDisplayName1(aSubSearchEngine),
				aSubSearchEngine, GetLanguage(aSubSearchEngine)[0],
				GetCountry(aSubSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSubSearchEngine)
	{
		return "Wirtualna Polska";
	}

	/**
	 GetCategory
	 */
	public String GetCategory(String aSubEngine)
	{
		return mProperties.get(aSubEngine).getCategory();
	}

	/**
	 GetLanguage
	 */
	public String[] GetLanguage(String aSubEngine)
	{
		return mProperties.get(aSubEngine).getLanguage();
	}

	public String[] GetCountry(String aSubEngine)
	{
		return mProperties.get(aSubEngine).getCountry();
	}

	/**
	 GetSearchInCountry
	 */
	public boolean GetSearchInCountry(String aSubEngine)
	{
		return mProperties.get(aSubEngine).isSearchInCountry();
	}

	/**
	 GetSearchInLanguage
	 */
	public boolean GetSearchInLanguage(String aSubEngine)
	{
		return mProperties.get(aSubEngine).isSearchInLanguage();
	}

	/**
	 GetSubSearchEngineList
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration lEnum = mImagePaths.keys();
			while (lEnum.hasMoreElements())
			{
				mSubSearchEngineList.add(lEnum.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/**
	 GetQueryURLForPageN
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPage, String aSubSearchEngine) throws
			MalformedURLException, UnsupportedEncodingException
	{
		// The country and language option is computed here but has no effect on the URL built
		// below.
		return GetQueryURLForPageN(aQuery, aPage, aSubSearchEngine,
				GetSECountryLanguageOption(this, aSubSearchEngine));
	}

	/**
	 GetQueryURLForPageN
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPage, String aSubSearchEngine,
								   int aCountryLanguageOption) throws
			MalformedURLException, UnsupportedEncodingException
	{
		// get the first page URL
		URL lNPageURL = GetQueryURL(aQuery, 0, aSubSearchEngine, aCountryLanguageOption);

		// if no more results could be retreived
		if (lNPageURL == null)
		{
			return null;
		}

		// if the first page is required return the first page
		if (aPage <= 1)
		{
			return lNPageURL;
		}

		// create the request page url
		StringBuffer lBuffer = new StringBuffer(lNPageURL.toString());
		// The offset is (aPage - 1) times 20, so page 2 gives offset=20 and page 3 gives
		// offset=40. Page 1 and lower never reach this line.
		lBuffer.append("&offset=");
		lBuffer.append((aPage - 1) * kDefaultResultsPerPage);

		// convert the StringBuffer to a URL
		return new URL(lBuffer.toString());
	}

	/**
	 GetPageAproximationForPosition
	 */
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 GetQueryURL
	 */
	public URL GetQueryURL(Query aQuery, int aPage, String aSubEngine) throws
			MalformedURLException,
			UnsupportedEncodingException
	{
		return GetQueryURL(aQuery, aPage, aSubEngine,
				GetSECountryLanguageOption(this, aSubEngine));
	}

	/**
	 GetQueryURL
	 */
	public URL GetQueryURL(Query aQuery, int aPage, String aSubEngine,
						   int aCountryLanguageOption) throws
			MalformedURLException,
			UnsupportedEncodingException
	{
		// convert the query to URL clean string
		// we build the next query for this engine
		String lQuery = URLEncoder.encode(aQuery.GetName(), "ISO-8859-2");
		String lURL = kSEURL1;

		// if is the first time called
		if (aPage == 0)
		{
			lURL = lURL + "szukaj.html?z=T&p=T&szukaj=" + lQuery;
		} else
		{
			// Any nonzero page follows the link saved by the previous ExtractURLsFromPage, not
			// aPage.
			lURL = mNextPageURL;
		}

		// create the URL
		return new URL(lURL);
	}

	/**
	 ExtractResultsFromPage
	 */
	// return the number of results for aQuery
	// the HTML whith results is in aPageContent
	public String ExtractResultsFromPage(String aPageContents, String aSubEngine) throws
			Exception
	{
		// The method returns "0" when the count text is missing. It never returns null.
		Matcher lMatcher = GetNoResultsRegExPattern().matcher(aPageContents);
		String lResults = null;

		if (lMatcher.find())
		{
			lResults = lMatcher.group(1);

			if (lResults != null)
			{
				return GetSearchResults(lResults);
			} else
			{
				return "0";
			}
		} else
		{
			return "0";
		}
	}

	/**
	 ExtractURLsFromPage
	 */
	// get the result unique URLs from the aPageContent document
	// aResultList is filled with the search results result and unique
	// matchType indicates how the URLs is matched
	// if matchType is kNone no filtering is done on each URL result
	// Step 1: exclude the URLs that begins with http
	// Step 2: exclude the URLs that begins with the specified host
	// Step 3: exclude the URLs that end not with an accepted suffix
	// the URL must send with one ofthe matchType charcaters
	// Step 4: exclude the URLs that has an parsing error
	public boolean ExtractURLsFromPage(String aPageContents, ArrayList aResultList,
									   String aSubSearchEngine) throws
			Exception
	{
		// get the URLs from the page
		GetURLsFromPage(aPageContents, aResultList, aSubSearchEngine);

		// get the NEXT page request
		mNextPageURL = GetNext(aPageContents, aSubSearchEngine);

		// the next page is getted from mNextPageURL;
		// allways can match bcoouse the format of the next page URL is allways the same
		return IsLastPage(aResultList.size(), mNextPageURL, aSubSearchEngine, false);
	}

	/**
	 GetNext
	 */
	// Helper method: get the next page URL
	// kNextRegEx is the pattern for searching
	public String GetNext(String aPageContents, String aSubEngine) throws
			Exception
	{
		String lReturn = LastPage(aPageContents, GetNextRegExPattern());

		if (lReturn != null)
		{
			// Runs of whitespace inside the captured link become "+". This keeps spaces out of the
			// URL built from it.
			lReturn = lReturn.replaceAll("\\s+", "+");
		}

		return GetNextWithPrefix(kSEURL1, lReturn);
	}

	/**
	 GetURLsFromPage
	 */
	// get the results from a HTML
	// aResultList is filled with the search results result
	public void GetURLsFromPage(String aPageContents, ArrayList aResultList, String aSubEngine) throws
			Exception
	{
		String lBuffer;

		// The pattern is compiled on every call. Because of the greedy group, the search runs from
		// the first "<tbody><tr>" to the last one. If there are fewer than two such markers, the
		// whole page is searched.
		Pattern lPattern = Pattern.compile("<tbody><tr>(.*)<tbody><tr>",
				Pattern.
						CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher lMatcher = lPattern.matcher(aPageContents);

		if (lMatcher.find())
		{
			lBuffer = lMatcher.group(1);

			// search results
			GetURLs(aResultList, lBuffer, GetRegExPattern(), "ISO-8859-2");

		} else
		{
			// search results
			GetURLs(aResultList, aPageContents, GetRegExPattern(), "ISO-8859-2");
		}
	}

	/**
	 IsLastPage
	 */
	// Helper method: check if the last page was already processed
	// aPageContent is the Generated Page
	// kNextRegEx is the pattern for searching for the NEXT
	public boolean IsLastPage(int aExtractedCount, String aNextPageURL, String aSubEngine,
							  boolean aMatch) throws
			Exception
	{
		// aMatch is ignored, so only the extracted count and the next link decide whether this is
		// the last page.
		return IsLastPage(aExtractedCount, aNextPageURL);
	}

	// returns the Search Engine name
	public String GetName()
	{
		return kName;
	}

	/**
	 GetImage
	 */
	// i.e."main" or "google"
	public ImageIcon GetImage(String aSubEngine)
	{
		// return the general Wirtualna Polska image
		if (aSubEngine == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/wp.gif");
			}
			return mImage;
		}

		// search for the image for the particular subengine
		ImageIcon lIcon = mImageObjects.get(aSubEngine);

		// the hash does not contain the imageIcon
		if (lIcon == null)
		{
			// select the image
			lIcon = GetImageIcon("com/evdevel/awebrank/searchengine/wp.gif");
			// put the image in the hash
			mImageObjects.put(aSubEngine, lIcon);
		}

		return lIcon;
	}

	public String GetEncoding()
	{
		// return the encoding
		return "ISO-8859-2";
	}

	public String GetImageName(String aSubEngine)
	{
		return mImagePaths.get(aSubEngine);
	}

	public String GetSubmissionURL(String aSubEngine)
	{
		return "http://szukaj.wp.pl/dodaj.html?ns=T";
	}

	/**
	 GetGroupParent
	 */
	public String GetGroupParent(String aSubEngine)
	{
		return null;
	}

	public String GetDescriptionURL(String aSubEngine)
	{
		return "wp.html";
	}

	public String GetImageURL(String aSubEngine)
	{
		return "wp.gif";
	}

	// make a default pattern for parsing the results
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// The result pattern captures the href inside a div with a class. The captured value
			// stops at a quote or '>'.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE |
					Pattern.DOTALL);
		}
		return mRegEx;
	}

	// make a default pattern for extracting the "Next page" URL
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE |
					Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	// make a default pattern for extracting "no results" title
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE |
					Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

	/**
	 GetSearchEngineDomain
	 */
	public String GetSearchEngineDomain()
	{
		return "www.wp.pl";
	}

	/**
	 GetFolowRedirects
	 */
	public boolean GetFolowRedirects()
	{
		// Redirects are not followed for this engine.
		return false;
	}
}
