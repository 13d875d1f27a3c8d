/*
 * Adapts one French-language web search service to the program's shared search-engine interfaces.
 * The constructor registers a single sub-engine, and the property getters read back what the base
 * class stores for it. The query builders turn a Query and page number into a search URL, and
 * GetQueryURLForPageN adds a result offset for later pages. Result links are pulled from a page
 * with one lazily compiled regular expression. No next-page link or total count is ever parsed, so
 * each page must be requested through a page-number URL.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Voila extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Voila Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/voila.gif";
	/**
	 * Group 1 holds the link target; any chain of redirect-host prefixes ending in a url-style
	 * parameter is skipped, and capture stops at the closing quote or at a trailing redirect
	 * parameter.
	 */
	final static String kRegEx = 
    "<div(?:\\s+lang=\"\\S*\")?><a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*href=\"(?:http://\\S+[.](?:voila|overture|search.ke.voila)[.]\\S+?(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=))*(.*?)(\"|&rurl=|%26part%3D|%26rurl%3D)";
	/**
	 * Static, so every instance shares one compiled pattern; GetRegExPattern fills it on first
	 * use.
	 */
	private static Pattern mRegEx;
	public Voila()
	{
		AddSubSearchEngine("Voila", kImagePath, "fr", "fr", false, true, "gen");
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// The base class maps the country to an option, and the four-argument overload uses it to
		// choose between worldwide and French results.
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		// When the lookup finds nothing, the raw argument serves as the engine name and option 0
		// is used, which selects the worldwide branch of the URL.
		return GetQueryURL(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
	}	
	public String GetNext1(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
	}	

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
	}	
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		// No total-result count is parsed from the page, so callers always get "0".
		return "0";
	}	

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}	

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}	
	
	public String GetDisplayName(String aSubSearchEngineName)
	{
		String aSearchEngineName = "Voila";
		return AddLanguageCountryToDisplayName(aSearchEngineName, aSubSearchEngineName, GetLanguage(aSubSearchEngineName)[0], GetCountry(aSubSearchEngineName)[0]);
	}	
	
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSubSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSubSearchEngineName);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the image-path keys and then reused, so sub-engines added after the
		// first call are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// The URL for page 0 is the base (ap=1, keap=0), and aOption is not used here because the
		// three-argument GetQueryURL derives the option again from aCountry.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		String str = url.toString();
		// A second keap is added for pages above 1, e.g. page 2 gives 8 and page 3 gives 8 + 1*10
		// = 18; pages 0 and 1 keep only keap=0.
		if (aPageNumber > 1)
			str = str + "&keap=" + (8 + (aPageNumber - 2) * 10);
		return new URL(str);
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// The keyword is encoded in ISO-8859-1, the same charset GetEncoding reports for result
		// pages.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = "http://search.ke.voila.fr";
		
		// For page 2 this gives ap=3 and keap=20, since ap counts from 1 and keap is the page
		// times 10.
		url += "/S/voila?rtype=kw&rdata=" + query + "&profil=voila&ap=" + (aPageNumber + 1) + "&keap=" + (aPageNumber * kDefaultResultsPerPage);
		if (aOption == 0)
		    url += "&bhv=web_mondial&page=" + (aPageNumber + 1);
		else
		    url += "&bhv=web_fr";
		
		return new URL(url);
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// GetNext always returns null here, and IsLastPage receives false, so this always reports
		// the last page.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	public String GetNext(String aPage, String aSearchengineName) throws Exception
	{
		return null;	
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		{
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		}
	}
		
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Only the flag decides the result; size and next URL are ignored.
		return !aNewResults;   
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aSubSearchEngineName)
	{
		// A null name returns one shared default icon; a named sub-engine gets its own cached
		// icon, built from the same image path.
		if (aSubSearchEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aSubSearchEngineName);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aSubSearchEngineName, image);
			
		}
		return image;
	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngineName)
	{
		return mImagePaths.get(aSearchEngineName);
	}

	


	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://guide-voila.search.ke.voila.fr/Soumission/";
	}
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}

	
	public String GetDescriptionURL(String aSearchEngineName) 
	{	
		return "voila.html";
	}
    
    public String GetImageURL(String aSearchEngineName)
    {
        return "voila.gif";
    }
    
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
}
