/*
 * Builds search URLs for search.virginmedia.com and parses the returned HTML with regular
 * expressions to get the result count, the result links and the link to the next page. A caller
 * fetches the first page from GetQueryURL with page 0 and then passes the page to
 * ExtractURLsFromPage. That call collects the links and stores the Next link in mNextPageURL,
 * which GetQueryURL reuses for any later page, so pages must be fetched and parsed in order.
 * GetQueryURLForPageN skips this chain by adding a start offset to the first-page URL. The
 * 1-suffixed methods first map a country or engine name through the base class before delegating.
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

public class Ntlworld extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
	/**
	 * Page size used for the start offset in page-N URLs and for page approximation; for example,
	 * page 3 gives start=(3-1)*10=20.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = "Ntlworld Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/uk.gif";

	/**
	 * Captures the href of a result-title anchor that follows a div with classes result and
	 * clearfix; any run of whitespace, including newlines, may separate the tokens.
	 */
	private static final String kRegEx =
		"<div\\s+class=\"result\\s+clearfix\">\\s+" +
		"<a\\s+href=\"(.*?)\"\\s+class=\"result-title\"\\s+" +
		"target=\"_blank\">";
	/**
	 * Each static Pattern field stays null until its getter first compiles it, and is then shared
	 * by every instance.
	 */
	private static Pattern mRegEx = null;

	/**
	 * The greedy .* makes the match settle on the last "You searched" heading in the page; group 1
	 * runs from just after the next "for" up to the closing html tag.
	 */
	private static final String kOmitSponsoredRegEx = "<html.*<h3>You\\s+searched.*?for(.*?)</html>";
	private static Pattern mOmitSponsoredRegEx = null;

	/**
	 * Because .* is greedy, group 1 is the href of the last anchor on the page whose text starts
	 * with Next.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null;

    private static final String kNoResultsRegEx = "<span\\s+class=\"results-total\">(.*?)</span>";
	private static Pattern mNoResultsRegEx = null;

    private static final String kSEURL = "http://search.virginmedia.com/";

	public Ntlworld()
	{
        // Registers a single sub-engine named Ntlworld with language en, country uk, category gen
        // and the uk flag image.
        AddSubSearchEngine("Ntlworld", kImagePath, "en", "uk", true, false, "gen");
	}

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query	aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// When no name/option pair is found for aCountry, the country string is used as the engine
		// name with option 0, which builds the query without the UK restriction.
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, (seNameOption == null) ? aCountry : seNameOption.mSEName, (seNameOption == null) ? 0 : seNameOption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, (seNameOption == null) ? aCountry : seNameOption.mSEName, (seNameOption == null) ? 0 : seNameOption.mOption);
	}

	public String GetNext1(String page, String seName) throws Exception
	{
		return GetNext(page, GetSearchEngineName(seName));
	}

	public String ExtractResultsFromPage1(String page, String seName) throws Exception
	{
		return ExtractResultsFromPage(page, GetSearchEngineName(seName));
	}

	public void GetURLsFromPage1(String page, ArrayList result, String seName) throws Exception
	{
		GetURLsFromPage(page, result, GetSearchEngineName(seName));
	}

	public String GetDisplayName(String aSearchEngine)
	{
		String displayName = GetDisplayName1(aSearchEngine);
		// Only the first language and country entries of the sub-engine's properties are added to
		// the name.
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine)
	{
		return "Ntlworld";
	}

	public String GetCategory(String aSearchEngine)
	{
		// aSearchEngine must be a key in mProperties; otherwise prop is null and the next call
		// throws. The same holds for the four getters below.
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
		// Built once from the mImagePaths keys and then cached, so sub-engines added later do not
		// appear in the list.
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
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// The URL is always rebuilt from page 0, so the offset goes onto a fresh query and not
		// onto a stored Next link.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null)
		{
			return null;
		}
		if (aPageNumber <= 1)
		{
			return url;
		}
		String str = url.toString();
		// This search engine starts the search from position 0
		str += "&start=" + (((aPageNumber-1) * kDefaultResultsPerPage));
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if (aPageNumber == 0)
		{
            // Option 2 restricts the search to the UK
            if (aOption == 2)
            	url += "results/index.php?channel=other&q="+ query +"&cr=countryUK&x=43&y=12";
            else
            	url += "results/index.php?channel=other&q="+ query +"&cr=&x=35&y=8";
		}
		else
		{
			// Any nonzero page reuses the Next link saved by the last ExtractURLsFromPage call.
			url = mNextPageURL;
		}
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception

 {
		// When the results-total span is present, its text is passed through GetSearchResults and
		// returned as the count.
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
		// Saving the link here is what lets GetQueryURL reach the following page.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		// The false passed for aNewResults has no effect, because this class's IsLastPage ignores
		// that argument and the engine name.
		return IsLastPage(aResult.size(),  mNextPageURL, aSearchEngineName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// LastPage applies the Next pattern to the page, and GetNextWithPrefix joins its result
		// with kSEURL.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
	{
		// When the "You searched" heading is found, only the text after it is scanned for result
		// links; otherwise the whole page is scanned.
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
		if (matcher.find())
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
		else
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String  aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses one shared cached icon; each named country gets its own cache entry,
		// although every entry is loaded from kImagePath.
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
		return "http://insite.lycos.com/";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
		return "Lycos";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "ntlworld.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "uk.gif";
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetOmitSponsoredRegExPattern()
	{
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mOmitSponsoredRegEx;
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
