/*
 * Adapts one Russian metasearch results site to the shared search-engine framework. It builds
 * query URLs, pulls result links with optional titles and descriptions out of the returned HTML
 * through a cached regular expression, and reads a result count from a summary line. The methods
 * ending in "1" first turn a modifier into an engine name and search option, then delegate to the
 * four-argument builders. The page-N builder makes later pages by rewriting the page-zero URL.
 * Compiled patterns live in static fields shared by every instance.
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

public class MetaBot extends SearchEngine implements  ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineTitleDescription
{
	private static final int    kDefaultResultsPerPage = 10;
	private static final String kName = "MetaBot Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/metabot.gif";
	/**
	 * Any href prefix ending in &jp= or &go= is skipped, so group 1 keeps only the text after it.
	 * Group 2 is the anchor text and optional group 3 is the description inside the font tag. Each
	 * entry ends at a double break or at the list end.
	 */
	private static final String kRegEx = "<LI><a\\s+href=\"(?:[^>]*?&jp=|[^>]*?&go=)*([^\"]*?)\"\\s+title=\"[^\"]*?\"\\s+onmouseover=[^>]*?>\\s*(.*?)\\s*</a>.*?(?:<br>\\s*<font face=arial size=2>\\s*(.*?)\\s*</font>.*?)?(?:<BR><BR>|</OL>)";
	private static Pattern      mRegEx;
	/**
	 * Group 1 is the bold text after an underlined label in a small tag; ExtractResultsFromPage
	 * hands it to GetSearchResults as the count.
	 */
	private static final String kNoResultsRegEx = "<small>[^<]*?<u>[^<]*?</u>\\:\\s+<b>(.*?)</b></small>";
	private static Pattern		mNoResultsRegEx;
	private static final String kSEName = "MetaBot";
	private static final String kSEURL = "http:/"+ "/results.metabot.ru";
	public MetaBot()
	{
		// Registers the single sub-engine under kSEName with "ru" as language and country; Init
		// later reads these registered properties.
		AddSubSearchEngine(kSEName, kImagePath, "ru", "ru", false, true, "gen");
	}
	public void Init()
	{
		InitCountryLanguage(mProperties);
	}
	public URL GetQueryURL1(Query theQuery, int thePageNr, String theSearchEngineNameModifier)
		throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption lNameOption = GetSearchEngineNameAndSearchOption(theSearchEngineNameModifier);
		// When the modifier does not resolve, it is used as the name itself with option 0, which
		// GetQueryURL turns into wd=1.
		return GetQueryURL(theQuery, thePageNr, lNameOption == null ? theSearchEngineNameModifier : lNameOption.mSEName, lNameOption == null ? 0 : lNameOption.mOption);
	}	
	public URL GetQueryURLForPageN1(Query theQuery, int thePageNr, String theSearchEngineNameModifier) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption lNameOption = GetSearchEngineNameAndSearchOption(theSearchEngineNameModifier);
		return GetQueryURLForPageN(theQuery, thePageNr, lNameOption == null ? theSearchEngineNameModifier : lNameOption.mSEName, lNameOption == null ? 0 : lNameOption.mOption);
	}	
	public String GetNext1(String theContent, String theSearchEngineNameModifier) 
		throws Exception
	{
		return GetNext(theContent, GetSearchEngineName(theSearchEngineNameModifier));
	}
	public String ExtractResultsFromPage1(String theContent, String theSearchEngineNameModifier)
		throws Exception
	{
		return ExtractResultsFromPage(theContent, GetSearchEngineName(theSearchEngineNameModifier));
	}
	public void GetURLsFromPage1(String theContent, ArrayList theURLList, String theSearchEngineNameModifier) 
		throws Exception
	{
		GetURLsFromPage(theContent, theURLList, GetSearchEngineName(theSearchEngineNameModifier));
	}

	public String GetDisplayName(String theSubSearchEngineName)
	{
		// Takes the first element of the language and country arrays, so both must be non-empty
		// for this sub-engine.
		return AddLanguageCountryToDisplayName(GetDisplayName1(theSubSearchEngineName), theSubSearchEngineName, GetLanguage(theSubSearchEngineName)[0], GetCountry(theSubSearchEngineName)[0]);
	}
	public String GetDisplayName1(String theSubSearchEngineName)
	{
		return kSEName;
	}
	public String GetCategory(String theSubSearchEngineName)
	{
		return mProperties.get(theSubSearchEngineName).getCategory();
	}
	public String[] GetLanguage(String theSubSearchEngineName)
	{
		return mProperties.get(theSubSearchEngineName).getLanguage();
	}
	public String[] GetCountry(String theSubSearchEngineName)
	{
		return mProperties.get(theSubSearchEngineName).getCountry();
	}
	public boolean GetSearchInCountry(String theSubSearchEngineName)
	{
		return mProperties.get(theSubSearchEngineName).isSearchInCountry();
	}
	public boolean GetSearchInLanguage(String theSubSearchEngineName)
	{
		return mProperties.get(theSubSearchEngineName).isSearchInLanguage();
	}
	public ArrayList GetSubSearchEngineList() 
	{
		// Built once from the property keys on first call; sub-engines registered afterwards are
		// not added to the cached list.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration lEnum = mProperties.keys();
			while (lEnum.hasMoreElements())
			{
				mSubSearchEngineList.add(lEnum.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	public URL GetQueryURLForPageN(Query theQuery, int thePageNr, String theSubSearchEngineNameModifier)
		throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(theQuery, thePageNr, theSubSearchEngineNameModifier, GetSECountryLanguageOption(this, theSubSearchEngineNameModifier));
	}
	public URL GetQueryURLForPageN(Query theQuery, int thePageNr, String theSubSearchEngineName, int theSearchOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Always starts from page 0, because GetQueryURL uses the number directly while this
		// method counts pages from 1.
		URL lURL = GetQueryURL(theQuery, 0, theSubSearchEngineName, theSearchOption);
		if (lURL == null)
			return null;
		// Page 1, or any zero or negative number, gets the page-zero URL unchanged.
		if (thePageNr <= 1)
		{
			return lURL;
		}
		else
		{
			// For page 3 this rewrites pg to 2 and fn to 20 (2 times 10 results per page).
			String lURLStr = lURL.toString().replaceAll("&pg=\\d+", "&pg=" + (thePageNr-1));
			lURLStr = lURLStr.replaceAll("&fn=\\d+", "&fn=" + ((thePageNr-1)*kDefaultResultsPerPage));
			return new URL(lURLStr);
		}
	}
	public int GetPageAproximationForPosition(int thePosition)
	{
		return GetPageAproximationForPosition(thePosition, kDefaultResultsPerPage);
	}
	public URL GetQueryURL(Query theQuery, int thePageNr, String theSubSearchEngineNameModifier) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURL(theQuery, thePageNr, theSubSearchEngineNameModifier, GetSECountryLanguageOption(this, theSubSearchEngineNameModifier));
	}
	public URL GetQueryURL(Query theQuery, int thePageNr, String theSubSearchEngineName, int theSearchOption) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		String lQuery = URLEncoder.encode(theQuery.GetName(), "UTF-8");
		// pg is the given number and fn its offset in results, e.g. thePageNr 2 gives pg=2&fn=20.
		String lURL = "http:/" + "/results.metabot.ru/?st="+ lQuery + "&pg=" + (thePageNr) + "&fn=" + (thePageNr*kDefaultResultsPerPage);
		// Option 1 sends wd=0; every other option, including 0, sends wd=1.
		if (theSearchOption == 1)
		{
			lURL += "&wd=0";
		}
		else
		{
			lURL += "&wd=1";
		}
		return new URL(lURL);
	}
	public String ExtractResultsFromPage(String theContent, String theSubSearchEngineName)
		throws Exception
	{
		Pattern regexPattern = GetNoResultsRegExPattern();
		Matcher regexMatcher = regexPattern.matcher(theContent);
		// Without the summary line the count is "0".
		if (regexMatcher.find())
		{
			String lResultNr = null;
			lResultNr = regexMatcher.group(1);
			return GetSearchResults(lResultNr);
		}
		return "0";
	}
	public boolean ExtractURLsFromPage(String theContent, ArrayList theURLList, String theSubSearchEngineName) 
		throws Exception
	{
		GetURLsFromPage(theContent, theURLList, theSubSearchEngineName);
		// GetNext returns null here, so the stored next-page URL is null, and IsLastPage with
		// false reports this page as the last.
		mNextPageURL = GetNext(theContent, theSubSearchEngineName);
		return IsLastPage(theURLList.size(), mNextPageURL, theSubSearchEngineName, false);
	}
	public String GetNext(String theContent, String theSubSearchEngineName) 
		throws Exception
	{
		return null;
	}
	public void GetURLsTitleDescriptionFromPage(String theContent, ArrayList theURLList, String theSubSearchEngineName, boolean isDescriptionNeeded) 
		throws Exception
	{
		// Unlike the three-argument GetURLsFromPage, this path resolves the modifier through
		// GetSearchEngineName before extracting.
		GetURLsFromPage(theContent, theURLList, GetSearchEngineName(theSubSearchEngineName), isDescriptionNeeded);
	}
	public void GetURLsFromPage(String theContent, ArrayList theURLList, String theSubSearchEngineName) 
		throws Exception
	{
		GetURLsFromPage(theContent, theURLList, theSubSearchEngineName, false);
	}
	public void GetURLsFromPage(String theContent, ArrayList theURLList, String theSubSearchEngineName, boolean isDescriptionNeeded) 
		throws Exception
	{
		// Uses the shared result pattern with UTF-8 and fills theURLList in place.
		GetURLs(theURLList, theContent, GetRegExPattern(), "UTF-8", isDescriptionNeeded);
		AddDomainToURL(theURLList, kSEURL);
	}
	public boolean IsLastPage(int theURLListSize, String theNextPageURL, String theSEName, boolean aFirstPage) 
		throws Exception
	{
		// Ignores the list size and next URL: any call not flagged as first page returns true.
		return !aFirstPage;
	}

	public String GetName() 
	{
		return kName;
	}
	public ImageIcon GetImage(String theSubSearchEngine) 
	{
		// A null argument shares one icon in mImage; each named sub-engine gets its own cached
		// icon loaded from the same image path.
		if (theSubSearchEngine == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon lImageIcon = mImageObjects.get(theSubSearchEngine);
			if (lImageIcon == null)
			{
				lImageIcon = GetImageIcon(kImagePath);
				mImageObjects.put(theSubSearchEngine, lImageIcon);
			}
			return lImageIcon;
		}
	}
	public String GetEncoding()
	{
		return "UTF-8";
	}
	public String GetImageName(String theSearchEngineOption) 
	{
		// Looks up the image path of a registered sub-engine by its option name.
		return mProperties.get(theSearchEngineOption).getImagePath();
	}
	
	private Pattern GetRegExPattern()
	{
		// Compiled on first use with CASE_INSENSITIVE and DOTALL so matches can span lines, then
		// reused by every instance.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
