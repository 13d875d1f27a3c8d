/*
 * Builds metasearch URLs for the Ixquick engine and scrapes its result pages for result links, the
 * next-page link and the hit count, and supplies fixed submission and description data for the
 * ISubmitter interface. ExtractURLsFromPage saves the next link in mNextPageURL, which GetQueryURL
 * uses for every page other than 0, so pages must be parsed in order. Before result links are
 * collected, the page is cut to the part after a marker table cell when that cell is present. The
 * patterns are per-instance fields, each compiled on first use.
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

public class Ixquick extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults
							, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
	/**
	 * Page size used to compute the startat offset and the page approximation for a position.
	 */
	private static final int kDefaultResultsPerPage	=	10;

	private static final String kImagePath		=	"com/evdevel/awebrank/searchengine/ixquick.gif";
	private Pattern	mRegEx;
	private Pattern mNextRegEx;
	private Pattern mNoResultsRegEx;
	/**
	 * Cuts the page to the text after a marker cell before links are scanned.
	 */
	private Pattern mIgnoreSponsored;

	public	Ixquick()
	{
		AddSubSearchEngine("Ixquick", kImagePath, "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine)
	{
 		return "Ixquick";
	}

	public String GetCategory(String aSearchEngine)
	{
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
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration aEnum = mImagePaths.keys();
			while (aEnum.hasMoreElements())
				mSubSearchEngineList.add(aEnum.nextElement());
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException
																				, UnsupportedEncodingException
	{
  		URL aURL = GetQueryURL(aQuery, 0, aCountry);
  		if (aURL == null)
  			return null;

 		String aS = aURL.toString();
 		// The offset is appended, not substituted; page 3 gives startat=20 and page 1 gives
 		// startat=0.
 		aS = aS + "&startat=" + (new Integer((aPageNumber - 1) * kDefaultResultsPerPage)).toString();

		return new URL(aS);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition,  kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// UTF-8 encoding matches GetEncoding and the charset used to decode result links.
		String aS = java.net.URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String aLocation	=	"http://ixquick.com/";

		// Page 0 builds the query URL; any other page reuses the link saved by the last
		// ExtractURLsFromPage.
		if (aPageNumber == 0)
		{
			aLocation += ("/do/metasearch.pl?cat=web&cat=web" +
										"&cmd=process_search&language=english&query="
										+ aS);
		}
		else
			aLocation = mNextPageURL;

		// For a non-null name other than "ixquick" in any case, the first regex match of
		// "Ixquick.com" (case-sensitive) is replaced by that name.
		if (aCountry != null && aCountry.compareToIgnoreCase("ixquick") != 0)
		{
 			aLocation = aLocation.replaceFirst("Ixquick.com", aCountry);
		}

		return new URL(aLocation);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern aPattern = GetNoResultsRegExPattern();
		// The first "from at least N matching" phrase supplies the count; without it "0" is
		// returned.
		Matcher aMatcher = aPattern.matcher(aPage);
		if (aMatcher.find())
		{
			String aSearchResults = null;
			aSearchResults = aMatcher.group(1);
			aSearchResults = GetSearchResults(aSearchResults);
			return aSearchResults;
		}

		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Links are collected first, then the next link is stored for GetQueryURL and passed to
		// the last-page test.
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName()
	{
		return "Ixquick";
	}

	public ImageIcon GetImage(String aCountry)
	{
		ImageIcon	aIcon;

		// A null name shares one icon; other names each get a cached icon loaded from the same
		// path.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			Object aObj = mImageObjects.get(aCountry);
			if (aObj == null)
			{
				aIcon = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, aIcon);
			}
			else
				aIcon = (ImageIcon)aObj;

			return aIcon;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		String aNextURL = null;

		String aLastURL = LastPage(aPage, GetNextRegExPattern());
		// The captured link is returned without any prefix; a null or empty match becomes "", so
		// this never returns null.
		if (aLastURL != null && aLastURL.length() != 0)
			aNextURL	=	aLastURL;
		else
			aNextURL	=	"";

		return aNextURL;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
  		Pattern aIgnoreSponsored = GetIgnoreSponsoredPattern();
  		Matcher aMatcher = aIgnoreSponsored.matcher(aPage);
  		// When the marker cell exists, only the text after it (group 1) is scanned; otherwise the
  		// whole page is.
  		if (aMatcher.find())
  		{
  			GetURLs(aResult, aMatcher.group(1), GetRegExPattern(), "UTF-8");
  		}
  		else
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
 		// The engine name and the new-results flag play no part in the decision.
 		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://ixquick.com/eng/aboutixquick/advertise_whyhow_add.html";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "ixquick.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "ixquick.gif";
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile("<td>\\s+<div>.*?(?:target='_blank'" +
									"|target=\"_blank\").*?onMouseOver=\"window.status=" +
									"'(.+?)';\\s+return true;\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile("</a>&nbsp;\\s*&nbsp;&nbsp;" +
				"<a href=\"(.*?)\"\\s*class=\"numbers\">Next\\s*&gt;&gt;",
												Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	}


	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile("from\\s+at" +
								"\\s+least\\s+(.*?)\\s+matching", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}

	private Pattern GetIgnoreSponsoredPattern()
	{
		if (mIgnoreSponsored == null)
			mIgnoreSponsored = Pattern.compile("<HTML.*<td\\s+width=72\\s+" +
                                           "BGCOLOR='#F7F9FF'>(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mIgnoreSponsored;
	}
}
