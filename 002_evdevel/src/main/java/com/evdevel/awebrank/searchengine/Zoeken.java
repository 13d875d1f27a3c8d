/*
 * Builds Zoeken.nl search URLs with a web-wide or Dutch-only scope and reads result links and the
 * next-page link from the HTML; it never reads a hit count. Init adds the country and language
 * variants. The methods ending in "1" map a variant name to a base name and option through
 * GetSearchEngineNameAndSearchOption, then call the matching plain method. Option 2 gives
 * "where=nl" and any other option gives "where=web". Later pages come from "&pg=N" or from
 * mNextPageURL, which ExtractURLsFromPage saves.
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

/**
 * Dutch Zoeken.nl
 */
public class Zoeken extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, 
		ISearchEngineParser, ISubmitter, ISearchEngine4
{
	public Zoeken()
	{
		// One base sub-engine with language and country "nl", search-in-country on,
		// search-in-language off, category "gen".
		AddSubSearchEngine("Zoeken", kImagePath, "nl", "nl", true, false, "gen");
	}

	/*
	 * Add country/language specific properties
	 */
	public void
	Init()
	{
		// If GetSubSearchEngineList has already cached its list, entries that this call adds to
		// mImagePaths will not show in that list.
		InitCountryLanguage(mImagePaths, mProperties);
	}
	public URL
	GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		// With no mapping the name is used as given with option 0, which GetQueryURL turns into a
		// web-wide search.
		return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}
	public URL
	GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}
	public String
	GetNext1(String aPage, String aCountry)
		throws Exception
	{
		// The mapped name is passed on, but GetNext here builds its result from the page alone.
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}
	public String
	ExtractResultsFromPage1(String aPage, String aSEName)
		throws Exception
	{
		// Always "0", so no hit count is ever parsed.
		return "0";
	}
	public void
	GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}
	/*
	 * Add DisplayName with country and language info
	 */
	public String
	GetDisplayName(String aSearchEngine)
	{
		String displayName = GetDisplayName1(aSearchEngine);
		// Takes the first entry of the language and country arrays. A name with no properties
		// entry fails in those getters.
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}
	public String
	GetDisplayName1(String aSearchEngine)
	{
		return "Zoeken";
	}
	public String
	GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	public String[]
	GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	public String[]
	GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	public boolean
	GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	public boolean
	GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	public ArrayList
	GetSubSearchEngineList()
	{
		// build the list from the hash keys
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	public URL
	GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Looks up the option for this engine and name, then lets the four-argument form build the
		// URL.
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	public URL
	GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Always built as page 0, so it never uses mNextPageURL. Page 2 appends "&pg=2" after the
		// where parameter.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null)
			return null;
		if (aPageNumber <= 1)
			return url;
		String str = url.toString();
		str = str + "&pg=" + aPageNumber;
		return new URL(str);
	}
	public int
	GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	public URL
	GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	public URL
	GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// The vid and sstyle parameters are the same for every query, and the encoded query comes
		// right after "query=".
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		// 1. web
		// 2. nl
		url += "/?vid=l21715664245I1110274480&sstyle=a&query=";
		// Only page 0 builds a fresh URL. Any other page returns the link saved by the last
		// ExtractURLsFromPage.
		if (aPageNumber == 0)
		{
			// Any value other than 2, including the 0 given for an unmapped name, gives the
			// web-wide scope.
			if (aOption == 2)
			{
				url += query + "&where=nl";
			}
			else
			{
				url += query + "&where=web";
			}
		}
		else
			url = mNextPageURL;
		return new URL(url);
	}
	public boolean
	ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// The false flag has no effect, because this class's IsLastPage ignores it.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	public String
	GetNext(String aPage, String aSearchEngineName)
		throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	public void
	GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	public boolean
	IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception
	{
		// Only the size and the next link decide; the sub-engine name and aNewResults are ignored.
		return IsLastPage(aResultSize, aNextPageURL);
	}
	public String
	GetName()
	{
		return kName;
	}
	public ImageIcon
	GetImage(String aCountry)
	{
		// A null country uses one cached icon. Other keys are cached one by one in mImageObjects,
		// all from the same image path.
		if(aCountry == null)
		{
			if (mImage == null) 
			{
		        mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(aCountry);
			if(image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}
	public String
	GetEncoding()
	{
		return "UTF-8";
	}
	public String
	GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	public String
	GetSubmissionURL(String aSubSearchEngineName)
	{
		// The same page for every sub-engine name.
		return "http://www.zoeken.nl/?sttname=adverteren";
	}
	public String
	GetGroupParent(String aSubSearchEngineName)
	{
		// Null for every name, so none of the variants is grouped under a parent.
		return null;
	}
	public String
	GetDescriptionURL(String aSearchEngineName)
	{
		return "zoeken.html";
	}
	public String
	GetImageURL(String aSearchEngineName)
	{
		return "zoeken.gif";
	}	
	
	/*
	 * Matches the result links inside <div class="title_up"> blocks.
	 */
	private Pattern 
	GetRegExPattern()
	{
		// Compiled once into a static field that all instances share.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		return mRegEx;
	}
	private Pattern 
	GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		return mNextRegEx;
	}

	private static final int kDefaultResultsPerPage = 10;
	/**
	 * In kNextRegEx the optional greedy leading span group makes the match skip ahead, so the
	 * captured href is the last "Volgende" link inside an "nn" span.
	 */
	private static final String
		kName = "Zoeken Engines",
		kImagePath = "com/evdevel/awebrank/searchengine/zoeken.gif",
		kRegEx = "<div\\s+class=\"title\\_up\">\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"title\"\\s+onclick=",
		kNextRegEx = "(?:<span\\s+class=nn>.*)?<span\\s+class=nn><a\\s+href=\"(.*?)\"><u>Volgende",
		kSEURL = "http://www.zoeken.nl";
	private static Pattern
		mRegEx, mNextRegEx;
}
