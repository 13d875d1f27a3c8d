/*
 * Queries the Arianna search service on arianna.libero.it and scrapes its result pages, building
 * query URLs and pulling result links, the estimated hit count and the next-page link out of the
 * returned HTML with regular expressions. ExtractURLsFromPage stores the scraped next-page link in
 * mNextPageURL. GetQueryURL reads that field for any page number other than 0, so a page must be
 * parsed before the following one is requested that way. GetQueryURLForPageN instead always starts
 * from the page-0 URL and appends a page parameter. Property, image and sub-engine lookups go
 * through maps inherited from SearchEngine, keyed by sub-engine name.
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

public class Arianna  extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
	ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4{
	
	/**
	 * Results per page, used only to turn a result position into a page estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName ="Arianna Engines";
	
	private static final String kImagePath="com/evdevel/awebrank/searchengine/arianna.gif";
	
	/**
	 * Group 1 captures the href of the anchor that opens each paragraph with class "g"; zero or
	 * more class="testo..." attributes may sit between A and href.
	 */
	private static final String kRegEx="<p\\s+class=\"g\"><A(?:\\s+class=\"testo\\S+\")*\\s+href=\"(.*?)\"";	
	private static Pattern mRegEx;

	/**
	 * The greedy <html.* with DOTALL backtracks from the end of the page, so when several
	 * "Successive" links exist, group 1 holds the href of the last one.
	 */
	private static final String kNextRegEx="<html.*<a\\s+class=\"testoblu\"\\s+href=\"(.*?)\"><b>Successive";
	private static Pattern mNextRegEx;

	/**
	 * Group 1 is the text between <b> and </b> after "su circa", later passed to GetSearchResults
	 * as the hit count.
	 */
	private static final String kNoResultsRegEx="su\\s+circa\\s+<b>(.*?)</b>\\s+per";
	private static Pattern mNoResultsRegEx;

	public Arianna()
	{
		// Registers the single sub-engine "Arianna", whose name is also the key for the property
		// and image lookups below.
		AddSubSearchEngine("Arianna", kImagePath, "it", "it", false, false, "gen");
	}
	
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// When no name/option pair is found for aCountry, aCountry is used as the engine name with
		// option 0, which GetQueryURL maps to the integrata.cgi search.
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, (senameoption == null)? aCountry : senameoption.mSEName, (senameoption == null)? 0 : senameoption.mOption) ;
	}
	
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, (senameoption == null)? aCountry : senameoption.mSEName, (senameoption == null)? 0 : senameoption.mOption);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// The option picks which search path GetQueryURL builds (see the option table there).
		int option  = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery,aPageNumber, aCountry, option);
	}
	
	public String GetNext1(String aPage, String aCountry) throws Exception
	{
		// The resolved name is passed on, but GetNext builds the link from the page text alone.
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage, aSEName);
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}
	
	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		// The first language and first country registered for the engine are appended to the base
		// name.
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine) 
	{
		String displayName = null;
		// kName "Arianna Engines" has no leading space, so the else branch keeps the text before
		// the first space, "Arianna".
		if(kName.startsWith(" "))
		{
			displayName = kName.substring(1);
		} 
		else 
			displayName = kName.substring(0, kName.indexOf(" "));
		// Only a name containing a dot uses the computed name with its country; otherwise the
		// argument itself is returned, e.g. "Arianna" gives "Arianna".
		if(aSearchEngine.indexOf(".") != -1)
			displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
		else
			displayName = aSearchEngine;
		return displayName;
	}

	public String GetCategory(String aSearchEngine) 
	{
		// aSearchEngine must be a key present in mProperties; the same holds for the four lookups
		// below.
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
		// The list is built once from the keys of mImagePaths and reused, so keys added to
		// mImagePaths later do not appear in it.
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
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
			{
		// The page-0 URL is always the base, so this method never reads mNextPageURL.
		URL url = GetQueryURL(aQuery, 0,aCountry, aOption);
		if(url == null)
			return null;
		// Pages 0 and 1 return the base URL unchanged; page 3 gives the base URL followed by
		// "&pag=3".
		if(aPageNumber <= 1)
			return url;
		String str = url.toString();
		str += "&pag=" + aPageNumber;
		return new URL(str);
			}

	public int GetPageAproximationForPosition(int aPosition) 
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)throws MalformedURLException, UnsupportedEncodingException
	{
		// The query text is percent-encoded as ISO-8859-1, matching GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = "http://arianna.libero.it/search/abin/";
		// For page 0, option 2 gives google?tr=1, option 1 gives google?tr=0 and any other value
		// gives integrata.cgi; for any other page number the stored mNextPageURL is used as is.
		if(aPageNumber == 0)
			if(aOption == 2)
				url = url + "google?tr=1&query=" + query;
			else if(aOption == 1)
				url = url + "google?tr=0&query=" + query;
			else url = url + "integrata.cgi?query=" + query;
		else 
			url = mNextPageURL;
		// A country other than "arianna" (case ignored) is substituted once via replaceFirst,
		// whose first argument is treated as a regular expression.
		if(aCountry != null && aCountry.compareToIgnoreCase("arianna") != 0)
			url = url.replaceFirst("arianna.it", aCountry);
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)throws Exception 
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		boolean found = false;
		if(matcher.find())
		{
			noResults = matcher.group(1);
			found = true;
			noResults = GetSearchResults(noResults);
		}
		if(found)
			return noResults;
		// A page without the hit-count phrase reports "0".
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// Kept so the next GetQueryURL call with a non-zero page number continues from this page.
		mNextPageURL = GetNext(aPage, aSEName);
		// Arianna passes false for new results, and its IsLastPage ignores that flag anyway.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName() 
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry) 
	{
		// A null country shares one cached icon; each country gets its own cached icon in
		// mImageObjects, all loaded from the same path.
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
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetNext(String aPage, String aSearchEngineName)throws Exception
	{
		// The next-page href found by the pattern is handed to GetNextWithPrefix with the site
		// root as prefix.
		return GetNextWithPrefix("http://arianna.libero.it", LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// DOTALL lets the greedy group run from the heading across line breaks to the end of the
		// page.
		Pattern pattern =  Pattern.compile("RISULTATI\\s+NEL\\s+WEB(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(aPage);
		if(matcher.find()) // parse only the web results section when present
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "ISO-8859-1");
		else
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)throws Exception
	{
		// The engine name and new-results flag are ignored; the decision rests on the result count
		// and next-page URL.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetSubmissionURL(String aSubSearchEngineName) 
	{
		return "http://arianna.libero.it/addurl/inserisci.html";
	}

	public String GetGroupParent(String aSubSearchEngineName) 
	{
		return "Libero";
	}

	public String GetDescriptionURL(String aSearchEngineName) 
	{
		return "libero.html";
	}

	public String GetImageURL(String aSearchEngineName) 
	{
		return "libero.gif";
	}

	private Pattern GetRegExPattern()
	{
		// Each pattern is compiled on first use and kept in a static field shared by all
		// instances.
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
