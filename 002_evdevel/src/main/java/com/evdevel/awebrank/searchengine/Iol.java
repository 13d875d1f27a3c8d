/*
 * Builds search URLs for one Portuguese sub-engine named "Iol" and parses its HTML result pages
 * with three regular expressions: one for result links, one for the next-page link and one for the
 * total hit count. The "1" variants first resolve a combined engine name, then delegate to the
 * plain methods. ExtractURLsFromPage stores the parsed next-page link in mNextPageURL, and
 * GetQueryURL reads it back for any non-zero page, so each page must be parsed before the next one
 * is requested. The patterns are static, compiled on first use and shared by all instances.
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

public class Iol extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults
	, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
	/**
	 * Page size used to turn a page number into a start offset and to approximate the page for a
	 * ranking position.
	 */
	private static final int kDefaultResultsPerPage		=	10;

	private static final String kName 					= 	"Iol Engines";
	private static final String kImagePath				=	"com/evdevel/awebrank/searchengine/iol.gif";
 	/**
 	 * Group 1 captures the href of each result heading (an h2 or h3 of class r) that follows a div
 	 * or li of class g, optionally after an HTML comment, a span, a link tag or table cells.
 	 */
 	private static final String	kRegEx					= 	"(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	/**
	 * Shared by every instance; stays null until GetRegExPattern first compiles it.
	 */
	private static Pattern mRegEx;
	/**
	 * Group 1 is the href of an anchor after "class=b" that precedes a next marker (the nav_next
	 * image or an element with id nn); the greedy ".*" prefers the last such anchor.
	 */
	private static final String	kNextRegEx				=	"class=b.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<span\\s+id=nn>|<div\\s+id=nn>)";
	private static Pattern mNextRegEx	;
 	/**
 	 * Matches a "<b>1</b> - <b>10</b> ... <b>total</b>" range line and captures the third bold
 	 * text, the total hit count.
 	 */
 	private static final String kNoResultsRegEx			=	"<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx	;
 	/**
 	 * Base for the first-page search URL and the prefix joined to relative next-page links in
 	 * GetNext.
 	 */
 	private static final String kSEURL					=	"http://www.google.pt";

	public	Iol()
	{
		AddSubSearchEngine("Iol", kImagePath, "pt", "pt", true, true, "gen");
	}

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aSEName) throws MalformedURLException
																			, UnsupportedEncodingException
	{
		SENameOption aNameOption = GetSearchEngineNameAndSearchOption(aSEName);
		// When the name cannot be split into name and option, it is used as is with option 0,
		// which builds the URL with no country or language restriction.
		return GetQueryURL(aQuery, aPageNumber, (aNameOption == null) ? aSEName : aNameOption.mSEName,
							(aNameOption == null) ? 0 : aNameOption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSEName) throws MalformedURLException
															, UnsupportedEncodingException
	{
		SENameOption aNameOption = GetSearchEngineNameAndSearchOption(aSEName);
		return GetQueryURLForPageN(aQuery, aPageNumber, (aNameOption == null) ? aSEName : aNameOption.mSEName,
								(aNameOption == null) ? 0 : aNameOption.mOption);
	}

	public String GetNext1(String aPage, String aSEName) throws Exception
	{
		// These wrappers only normalise the engine name with GetSearchEngineName before
		// delegating.
		return GetNext(aPage, GetSearchEngineName(aSEName));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	public String GetDisplayName(String aSearchEngine)
	{
		// Decorates the fixed base name with the first language and first country registered for
		// the engine.
		return AddLanguageCountryToDisplayName(GetDisplayName1(aSearchEngine), aSearchEngine,
										GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine)
	{
		return "Iol";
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
		// Built once from the keys of mImagePaths on the first call; later calls return the same
		// cached list.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration aEnum = mImagePaths.keys();
			while (aEnum.hasMoreElements())
				mSubSearchEngineList.add(aEnum.nextElement());
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSEName) throws MalformedURLException
															, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(aQuery, aPageNumber, aSEName, SearchEngine.GetSECountryLanguageOption(this, aSEName));
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSEName, int aOption) throws MalformedURLException
															, UnsupportedEncodingException
	{
		// The page-0 URL is built first because it always holds the "&start=0&" text that is
		// rewritten below.
		URL aURL = GetQueryURL(aQuery, 0, aSEName, aOption);
		if (aURL == null)
			return null;

		if (aPageNumber <= 1)
			return aURL;

  		// The first-page URL carries "start=0", which is replaced by the page offset; page 3
  		// gives start=20. Pages 1 and below return the first-page URL unchanged.
  		String aS = aURL.toString();
		aS = aS.replaceFirst("&start=0&", "&start=" + (new Integer((aPageNumber - 1) * kDefaultResultsPerPage)).toString() + "&");

		return new URL(aS);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName) throws MalformedURLException
															, UnsupportedEncodingException
	{
		return GetQueryURL(aQuery, aPageNumber, aSEName, SearchEngine.GetSECountryLanguageOption(this, aSEName));
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName, int aOption) throws MalformedURLException
															, UnsupportedEncodingException
	{
		String aS = java.net.URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String aLocation	=	kSEURL;

		// Only page 0 builds a fresh URL; any other page number uses the link saved by the last
		// ExtractURLsFromPage, whatever the requested page.
		if (aPageNumber == 0)
		{
			// option 2 restricts to the country, option 1 to the language
			if (aOption == 2)
			{
				aLocation += ("/search?q=" + aS + "&hl=pt-PT&cr=countryPT&start=0&sa=N");
			}
			else if (aOption == 1)
			{
				// hl = pt - language type
				// lr = lang_pt - language in search engine

				aLocation += ("/search?q=" + aS + "&hl=pt-PT&lr=lang_pt&start=0&sa=N");
			}
			else
			{
				// hl = pt - language type

				aLocation += ("/search?q=" + aS + "&hl=pt-PT&start=0&sa=N");
			}
		}
		else
			aLocation = mNextPageURL;

		return new URL(aLocation);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		// Only the first range line counts; its captured total is normalised by GetSearchResults,
		// and a page without one reports "0".
		Pattern aRegEx = GetNoResultsRegExPattern();

		Matcher aMatcher = aRegEx.matcher(aPage);
		if (aMatcher.find())
		{
			String aS = null;

			aS = aMatcher.group(1);

			// convert the result
			aS = GetSearchResults(aS);

			return aS;
		}

		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// The link must be stored before IsLastPage runs, since both the last-page test and the
		// next GetQueryURL call rely on it.
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		String aNextURL	=	kSEURL;

		// combine
		String aLastURL = LastPage(aPage, GetNextRegExPattern());
		aLastURL = aLastURL.replaceAll(" ", "%20");
		aNextURL = GetNextWithPrefix(aNextURL, aLastURL);

		return aNextURL;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Result links are decoded as ISO-8859-1, the same charset used to encode the query.
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// The engine name and the new-results flag are ignored; only the result count and next
		// link decide.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aSearchEngine)
	{
		ImageIcon aIcon;

		// A null name uses one shared icon; each named engine gets its own cached icon, though all
		// load the same image path.
		if (aSearchEngine == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			Object aObj = mImageObjects.get(aSearchEngine);

			if (aObj == null)
			{
				aIcon = GetImageIcon(kImagePath);
				mImageObjects.put(aSearchEngine, aIcon);
			}
			else
				aIcon = (ImageIcon)aObj;

			return aIcon;
		}
	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx	==	null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx	==	null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx	==	null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}
}
