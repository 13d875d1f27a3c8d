/*
 * Builds Interia search URLs, pages through the results and parses result pages with three regular
 * expressions, each compiled on first use. The first-page URL comes from the encoded query plus an
 * option that picks w=pl or w=sw. Later pages reuse mNextPageURL, which ExtractURLsFromPage stores
 * from the next link on the current page, so page N must be parsed before the URL for page N+1 is
 * asked for. The methods ending in 1 first map a country key to an engine name and option, then
 * delegate. Properties, images and the sub-engine list come from maps filled by the constructor's
 * AddSubSearchEngine call.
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

public class Interia extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, 
			ISearchEngineParser, ISubmitter, ISearchEngine4
{
	/**
	 * Passed to the inherited page approximation as the number of results assumed per page.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Interia";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/interia.gif";

	/**
	 * Group 1 is the href of the first anchor after each div of class "row". DOTALL lets the lazy
	 * gap span line breaks, so each match stops at the nearest following anchor.
	 */
	private static final String kRegEx = "<div\\s+class=\"row\">.*?<a\\s+href=\"(.*?)\">";
	/**
	 * Static, so one compiled pattern is shared by all instances once GetRegExPattern has built
	 * it.
	 */
	private static Pattern mRegEx = null;

	/**
	 * Group 1 is the href of the anchor with this exact inline style whose text starts with
	 * "Nast". Any change to the style string stops the match.
	 */
	private static final String kNextRegEx = "<a\\s+style=\"color: #0000CC; font-weight: bold; margin-left: 20px;\"\\s+href=\"(.*?)\">Nast";
	private static Pattern mNextRegEx = null;

	/**
	 * Group 1 holds the text in the bold tag between "Znaleziono:" and "stron";
	 * ExtractResultsFromPage passes it to GetSearchResults.
	 */
	private static final String kNoResultsRegEx = "Znaleziono[:]\\s+<b>(.*?)</b>\\s+stron";
	private static Pattern mNoResultsRegEx = null;

	public Interia()
	{
		super();
		// Registers one sub-engine, "Interia", with its image path, the language and country code
		// "pl", two flags and the category "gen".
		AddSubSearchEngine("Interia", kImagePath, "pl", "pl", false, true, "gen");
	}

	public void Init()
	{
		 super.InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
        // If no mapping exists for aCountry, aCountry itself is used as the engine name with
        // option 0, which gives w=sw in GetQueryURL.
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
    }

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
	}

    public String GetNext1(String aPage, String aCountry) throws Exception
    {
        // The name is resolved only to match the interface, because GetNext does not read it.
        return GetNext(aPage, GetSearchEngineName(aCountry));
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
        String displayName = GetDisplayName1(aSearchEngine);
        // Only the first language and the first country of the registered arrays are added to the
        // name.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine)
	{
	    return "Interia";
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
		// The list is built once from the keys of mImagePaths. Later calls return the same list,
		// so sub-engines registered after the first call are not in it.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);

		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// Always builds the first-page URL, then appends the page parameter. Pages 0 and 1 return
		// it unchanged, and page 3 gives "...&szukaj=&p=3".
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
		str = str + "&p=" + aPageNumber; 
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);

		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// Encoded as UTF-8 to match GetEncoding.
		String 	query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = "http://google.interia.pl";
		if (aPageNumber == 0)
		{
			// Option 1 selects w=pl; every other option, including the fallback 0, selects w=sw.
			if (aOption == 1)
				url += "/szukaj?q=" + query + "&s=szukaj&w=pl&szukaj=";
			else
				url += "/szukaj?q=" + query + "&s=szukaj&w=sw&szukaj=";
		}
		else
			// later pages follow the next link found on the previous page
			url = mNextPageURL;
		
		// For a page other than 0, mNextPageURL must already be set; when it is null, new URL
		// throws MalformedURLException.
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// Only the first match is used. A page without the count text reports "0".
		if (matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}

		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);

		// Stored before the last-page check so that the next GetQueryURL call with a page above 0
		// can follow this link.
		mNextPageURL = GetNext(aPage, aSEName); 
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName()
	{
		return kName;
	}

	/**
	 * A null country uses the single cached mImage. Any other country gets its own cached entry in
	 * mImageObjects, each loaded from the same image path.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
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
		String nextUrl;
    	nextUrl = LastPage(aPage, GetNextRegExPattern());
		// Whitespace runs in the extracted link become %20, so "a b" turns into "a%20b", before
		// the host prefix is added.
		nextUrl = nextUrl.replaceAll("\\s+", "%20");
		
		return GetNextWithPrefix("http://google.interia.pl", nextUrl);
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
		// "Google" has no parent, and every other name reports "Google" as its group parent.
		if (aSubSearchEngineName.equals("Google"))
		{
			return null;
		}
		return "Google";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "interia.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "interia.gif";
	}

	/**
	 * Compiled once, case-insensitive and with DOTALL.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
