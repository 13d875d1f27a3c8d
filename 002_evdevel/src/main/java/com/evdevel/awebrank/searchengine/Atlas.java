/*
 * Queries the Czech search service at search.atlas.cz and scrapes its result pages for result
 * links, the hit count and the next-page link, using patterns compiled on first use and cached in
 * static fields. ExtractURLsFromPage records the scraped next-page link in mNextPageURL, which
 * GetQueryURL returns for any page number other than 0. GetQueryURLForPageN instead pages by
 * appending a result offset to the first-page URL.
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

public class Atlas  extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
	ISearchEngineParser{
/**
 * Sets both the offset step used in GetQueryURLForPageN and the position-to-page estimate.
 */
private static final int kDefaultResultsPerPage = 20;

/**
 * The leading space is kept in GetName; GetDisplayName returns "Atlas" without using this
 * constant.
 */
private static final String kName =" Atlas";
private static final String kImagePath="com/evdevel/awebrank/searchengine/atlas.gif";

/**
 * The optional prefix group skips an Atlas redirect up to "&amp;url=", so group 1 holds the target
 * URL. Non-redirect links are captured whole.
 */
private static final String kRegEx="<div\\s+class=\"head\">\\s*<h3><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atlas)[.]\\S+?(?:&amp;url=))*(.*?)\"(?:\\s+target=\"_top\")*>";
private static Pattern mRegEx;
/**
 * The greedy <html.* with DOTALL makes group 1 the href of the last "dal.." link on the page.
 */
private static final String kNextRegEx="<html.*next\"><a\\s+href=\"(.*?)\">dal..</a>";
private static Pattern mNextRegEx;

/**
 * Group 1 is the text between the <strong> tags after "z", later passed to GetSearchResults.
 */
private static final String kNoResultsRegEx="</strong>\\s+z\\s+<strong>(.*?)</strong>\\s+nalezen";
private static Pattern mNoResultsRegEx;

private static final String kSEURL = "http://search.atlas.cz";

public Atlas()
{
	AddSubSearchEngine("Atlas", kImagePath, "cs", "cz", false, false, "gen"); 
}

public String GetDisplayName(String aSearchEngine) 
{
	// The same name is returned whatever sub-engine is asked for.
	return "Atlas";
}

public String GetCategory(String aSearchEngine) 
{
	// aSearchEngine must be a key present in mProperties; the same holds for the lookups below.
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
	// Built once from the keys of mImagePaths and reused on later calls.
	if(mSubSearchEngineList == null)
	{
		mSubSearchEngineList = new ArrayList();
		Enumeration en = mImagePaths.keys();
		while(en.hasMoreElements()) 
			mSubSearchEngineList.add(en.nextElement());
	}
	return mSubSearchEngineList;
}

public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
{
	URL url = GetQueryURL(aQuery, 0, aCountry);
	if(url == null)
		return null;
	if(aPageNumber <= 1)
		return url;
	String str = url.toString();
	// The offset is the count of results on earlier pages: page 3 adds "&f=40", while pages 0 and
	// 1 return the first-page URL.
	str += "&f=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
	return new URL(str);
}

public int GetPageAproximationForPosition(int aPosition) 
{
	return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
}

public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)throws MalformedURLException, UnsupportedEncodingException
{
	// The query is percent-encoded as windows-1250 before being placed in q.
	String query = URLEncoder.encode(aQuery.GetName(), "windows-1250");
	String url = kSEURL;
	// Only page 0 builds a fresh URL; other page numbers reuse mNextPageURL from the last parsed
	// page.
	if(aPageNumber == 0)
		url = url + "/?q=" + query + "&lang=0";
	else 
		url = mNextPageURL;

	return new URL(url);
}

public String ExtractResultsFromPage(String aPage, String aSEName)throws Exception 
{
	Pattern pattern = GetNoResultsRegExPattern();
	Matcher matcher = pattern.matcher(aPage);
	String noResults = null;
	if(matcher.find())
	{
		noResults = matcher.group(1);
		noResults = GetSearchResults(noResults);
		return noResults;
	}
	// "0" is reported when the hit-count phrase is missing.
	return "0";
}

public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
{
	GetURLsFromPage(aPage, aResult, aSEName);
	mNextPageURL = GetNext(aPage, aSEName);
	// Passing true makes IsLastPage depend only on the result count and next-page URL.
	return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
}

public String GetNext(String aPage, String aSearchEngineName)throws Exception
{
	return GetNextWithPrefix("http://search.atlas.cz", LastPage(aPage, GetNextRegExPattern()));
}

public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
{
	GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
}

public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)throws Exception
{
	// A false aNewResults forces the last-page answer regardless of the other checks.
	return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
}

public String GetName() 
{
	return kName;
}

public ImageIcon GetImage(String aCountry) 
{
	// A null country shares one cached icon; other countries each get their own cached copy in
	// mImageObjects.
	if(aCountry == null)	
	{
		if(mImage == null)
			mImage = GetImageIcon(kImagePath);
			return mImage;
	} else {
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null)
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

public String GetSubmissionURL(String aSubSearchEngineName) 
{
	return "http://www.google.com/addurl/?continue=/addurl";
}

public String GetGroupParent(String aSubSearchEngineName) 
{
	// Only the name "Google" yields null; every other name, including "Atlas", yields an empty
	// string.
	if(aSubSearchEngineName.equals("Google"))
		return null;
	else 
		return "";	
}

public String GetDescriptionURL(String aSearchEngineName) 
{
	return "google.html";
}

public String GetImageURL(String aSearchEngineName) 
{
	return "google.gif";
}
private Pattern GetRegExPattern()
{
	// Compiled once and stored in a static field shared by all Atlas instances.
	if(mRegEx == null)
		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	return mRegEx;
}
private Pattern GetNextRegExPattern()
{
	if(mNextRegEx == null)
		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	return mNextRegEx;
}
private Pattern GetNoResultsRegExPattern()
{
	if(mNoResultsRegEx == null)
		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	return mNoResultsRegEx;
}
}
