/*
 * Builds YouTube search URLs for two sub-engines, videos and channels, and reads result links, the
 * next-page link and the total hit count out of the returned HTML with regular expressions.
 * GetQueryURL and GetQueryURLForPageN build a first-page URL from the sub-engine name.
 * ExtractURLsFromPage collects links with the pattern for that sub-engine and puts the YouTube
 * host on each one. It also stores the page's next link in mNextPageURL, which GetQueryURL returns
 * for any nonzero page number. All four patterns are compiled on first use into static fields that
 * every instance shares.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * YouTube search engine with two subcategories Videos and Channels
 * http://www.youtube.com/results?search_query=test&search_type=&aq=-1&oq=test
 * http://www.youtube.com/results?search_query=test&search_type=search_users&aq=f
 * next page:		http://www.youtube.com/results?search_query=test&search_type=&aq=-1&oq=test&page=2
 * 					http://www.youtube.com/results?search_query=test&page=2&search_type=search_users
 */
public class YouTube extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser
{
	public YouTube()
	{
		// Both sub-engines get the same icon, "en"/"us", both search flags false and category
		// "video". The name is the key that the getters below use in mProperties and mImagePaths.
		AddSubSearchEngine(kVideosSEName, kImagePath, "en", "us", false, false, "video");
		AddSubSearchEngine(kChannelsSEName, kImagePath, "en", "us", false, false, "video");
	}
	
	public String
	GetDisplayName(String aSearchEngine)
	{
		// Any name other than the videos key, including an unknown one, gets the channels label.
		if (aSearchEngine.equals(kVideosSEName))
			return "YouTube Videos";
		else
			return "YouTube Channels";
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
			// Built only once and cached, in the order the hash yields its keys. Names added to
			// mImagePaths after the first call never appear in the list.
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
		// Always starts from the page-0 URL built from the sub-engine name, so mNextPageURL is not
		// used here. Pages 0 and 1 return it as is, and page 3 appends "&page=3".
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		if (aPageNumber <= 1)
			return url;
		String str = url.toString();
		str = str + "&page=" + aPageNumber;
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
		// Form encoding in UTF-8, so "cat video" becomes "cat+video".
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			// aCountry carries the sub-engine name here. A name other than these two, or any
			// nonzero page, falls back to the link saved by the last ExtractURLsFromPage.
			if (aCountry.equals(kVideosSEName))
				url += "/results?search_query=" + query + "&search_type=&aq=-1&oq=";
			else if (aCountry.equals(kChannelsSEName))
				url += "/results?search_query=" + query + "&search_type=search_users&aq=f";
			else
				url = mNextPageURL;
		}
		else
			url = mNextPageURL;
		return new URL(url);
	}
	public String
	ExtractResultsFromPage(String aPage, String aSEName)
		throws Exception
	{
		// Group 1 is the text in the third bold element of "X - Y of about Z". It goes through
		// GetSearchResults, and when nothing matches the count is "0".
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		if (matcher.find())
		{
			noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
			return noResults;
		}
        else
            return "0";
	}
	public boolean
	ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);

		// Runs after the links are collected, and it overwrites the link that later GetQueryURL
		// calls with a nonzero page will return.
		mNextPageURL = GetNext(aPage, aSEName);	
		// Passing true leaves the decision to the size and next-link check alone.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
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
		// The channels name, and any name that is not the videos one, uses the channels pattern.
		if (aSEName.equals(kVideosSEName))
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	    else
			GetURLs(aResult, aPage, GetRegExChannelsPattern(), "UTF-8");
		AddDomainToURL(aResult);
	}
	private void
	AddDomainToURL(ArrayList aResult)
	{
		// put the YouTube host in place of the bare "http://" prefix of each result
		ArrayList results = new ArrayList();
		Iterator it = aResult.iterator();
		while (it.hasNext())
		{
			String url = (String)it.next();
			url = url.replaceFirst("http\\://", kSEURL);
			results.add(url);
		}
		// Clears the caller's list in place so the same object ends up holding the rewritten
		// strings in their original order.
		while (aResult.size() > 0)
			aResult.remove(0);
		aResult.addAll(results);
	}
	public boolean
	IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception
	{
		// A false aNewResults always ends paging, whatever the size or next link.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}
	public String
	GetName()
	{
		return kName;
	}
	public ImageIcon
	GetImage(String aCountry)
	{
		// A null country uses one cached icon. Any other key gets its own cache entry in
		// mImageObjects, loaded from the same image path.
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
	private Pattern 
	GetRegExPattern()
	{
		// Compiled once into a static field shared by all instances. Case-insensitive, and DOTALL
		// lets ".*?" span line breaks.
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
	private Pattern 
	GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	private Pattern 
	GetRegExChannelsPattern()
	{
		if (mRegExChannels == null)
			mRegExChannels = Pattern.compile(kRegExChannels, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		return mRegExChannels;
	}
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * The leading "html.*" in kNextRegEx is greedy, so the captured href is the last "Next" pager
	 * link on the page. kRegExChannels allows any number of dir attributes before the class.
	 */
	private static final String
		kName = " YouTube",
		kImagePath = "com/evdevel/awebrank/searchengine/youtube.gif",
		kRegEx = "<div\\s+class=\"vlshortTitle\">\\s+<span\\s+id=\"translated_short_prefix.*?</span>\\s+<a\\s+href=\"(.*?)\"\\s+title=\"[^\"]*?\">",
		kNextRegEx = "html.*<a\\s+href=\"(.*?)\"\\s+class=\"pagerNotCurrent\">Next",
		kNoResultsRegEx = "<strong>\\d+\\s+\\-\\s+\\d+</strong>\\s+of\\s+about\\s+<strong>(.*?)</strong>",
		kRegExChannels = "<div(?:\\s+dir='rt.')*\\s+class=\"vltitle\">\\s+<a\\s+href=\"(.*?)\">",
		kVideosSEName = "YouTube.videos",
		kChannelsSEName = "YouTube.channels",
		kSEURL = "http://www.youtube.com";
	private static Pattern
		mRegEx,
		mNextRegEx, mNoResultsRegEx, mRegExChannels;
}
