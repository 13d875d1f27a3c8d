/*
 * Builds query URLs for the Wirtualna Polska search at szukaj.wp.pl and parses its result pages
 * for links, optional titles and descriptions, and the reported result count. Paging works through
 * an offset parameter of ten results per page, because GetNext returns null and no next-page link
 * is stored. The query is encoded in ISO-8859-2, the same charset that is handed to GetURLs and
 * reported by GetEncoding. The two patterns are built lazily into static fields, so every instance
 * shares them.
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

public class Wp extends SearchEngine 
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineDomain, ISearchEngineTitleDescription
{
	private final static int kDefaultResultsPerPage = 10;
    private final static String kName = "Wirtualna Polska Engines";
    private final static String kSEName = "Wirtualna Polska";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/wp.gif";	
    
    public Wp()
    {
    	AddSubSearchEngine(kSEName, kImagePath, "pl", "pl", false, true, "gen");
    }

	public void Init()
	{
		InitCountryLanguage(mProperties);
	}
	
	// The *1 variants take a combined engine name / search option string.
	public URL GetQueryURL1(Query query, int nResultPageN, String seInfo)											throws MalformedURLException, UnsupportedEncodingException 
	{
		SENameOption seInfo2 = GetSearchEngineNameAndSearchOption(seInfo);
		return GetQueryURL(query, nResultPageN, seInfo2 == null ? seInfo : seInfo2.mSEName, seInfo2 == null ? 0 : seInfo2.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query query, int nResultPageN, String seInfo)									throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seInfo2 = GetSearchEngineNameAndSearchOption(seInfo);
		return GetQueryURLForPageN(query, nResultPageN, seInfo2 == null ? seInfo : seInfo2.mSEName, seInfo2 == null ? 0 : seInfo2.mOption);
	}
	
	public String GetNext1(String strPage, String seInfo) throws Exception											{return GetNext(strPage, GetSearchEngineName(seInfo));}
	
	public String ExtractResultsFromPage1(String strPage, String seInfo)	throws Exception 							{return ExtractResultsFromPage(strPage, GetSearchEngineName(seInfo));}

	public void GetURLsFromPage1(String strPage, ArrayList aURLs, String seInfo) throws Exception					{GetURLsFromPage(strPage, aURLs, GetSearchEngineName(seInfo));}
	
	public String GetDisplayName(String seName) 
	{
		// Indexes the first language and country entries, so both arrays must be non-empty; an
		// unknown seName makes the mProperties lookups throw NullPointerException.
		return AddLanguageCountryToDisplayName(GetDisplayName1(seName), seName, GetLanguage(seName)[0], GetCountry(seName)[0]);
	}
    
    public String GetDisplayName1(String seName)																	{return kSEName;}
    
    public String GetCategory(String seName)																		{return mProperties.get(seName).getCategory();}
	
	public String[] GetLanguage(String seName)																		{return mProperties.get(seName).getLanguage();}
	
	public String[] GetCountry(String seName)																		{return mProperties.get(seName).getCountry();}
	
	public boolean GetSearchInCountry(String seName)																{return mProperties.get(seName).isSearchInCountry();}
	
	public boolean GetSearchInLanguage(String seName)																{return mProperties.get(seName).isSearchInLanguage();}
	
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			// Names are taken from the keys of mProperties on the first call only; later calls
			// return the same list.
			for(Enumeration e = mProperties.keys(); e.hasMoreElements();)
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query query, int nResultPageN, String seName)									throws MalformedURLException, UnsupportedEncodingException 	
	{		
		return GetQueryURLForPageN(query, nResultPageN, seName, GetSECountryLanguageOption(this, seName));
	}
	
	public URL GetQueryURLForPageN(Query query, int nResultPageN, String seName, int so)							throws MalformedURLException, UnsupportedEncodingException
	{
		
		URL url = GetQueryURL(query, 0, seName, so);
		if (url == null)
			return null;
		
		// Pages 0 and 1 return the first-page URL. A page N above 1 appends offset=(N-1)*10; for
		// example, page 3 adds &offset=20 after the &offset=0 already present in the first-page
		// URL.
		if (nResultPageN <= 1)  
			return url;  

		String newUrl = url.toString() + "&offset=" + ((nResultPageN - 1) * kDefaultResultsPerPage);
		return new URL(newUrl);
		
	}

	public int GetPageAproximationForPosition(int pos)																{return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);}

	public URL GetQueryURL(Query query, int nResultPageN, String seName)											throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURL(query, nResultPageN, seName, GetSECountryLanguageOption(this, seName));
	}
	public URL GetQueryURL(Query query, int nResultPageN, String seName, int so)									throws MalformedURLException, UnsupportedEncodingException
	{
		// Here the page number counts from zero, so nResultPageN 2 gives offset=20.
		String url = "http://szukaj.wp.pl/szukaj.html?z=T&p=T&szukaj="
			+ 
			URLEncoder.encode(query.GetName(), "ISO-8859-2")
			+ "&offset=" + (nResultPageN * kDefaultResultsPerPage)
			;
		return new URL(url);
	}	
	
	public String ExtractResultsFromPage(String strPage, String seName) throws Exception 
	{
		// The pattern matches the "<strong>1-10</strong>&nbsp;z <strong>N</strong>" counter. The
		// text captured from the third strong tag is what gets passed to GetSearchResults.
		Matcher m = GetNoResultsRegExPattern().matcher(strPage);
		if (m.find())
		{
			String strSearchResults = null;
			return GetSearchResults(m.group(1));
		}
		
		return "0";				// no information.
	}

	public boolean ExtractURLsFromPage(String strPage, ArrayList aURLs, String seName) throws Exception 
	{
		GetURLsFromPage(strPage, aURLs, seName);
		// GetNext returns null, so every parse clears mNextPageURL, and later pages depend only on
		// the offset URLs.
		mNextPageURL = GetNext(strPage, seName);
		return IsLastPage(aURLs.size(), mNextPageURL, seName, false);
	}
	
	public String GetNext(String strPage, String seName) throws Exception
	{
		return null;
	}

	public void GetURLsTitleDescriptionFromPage(String strPage, ArrayList aURLs, String seInfo, boolean getDescription) 
		throws Exception 
	{
		// seInfo is the combined string, so the engine name is split out before parsing; the flag
		// decides whether descriptions are collected too.
		GetURLsFromPage(strPage, aURLs, GetSearchEngineName(seInfo), getDescription);
	}

	public void GetURLsFromPage(String strPage, ArrayList aURLs, String seInfo) throws Exception 
	{
		GetURLsFromPage(strPage, aURLs, seInfo, false);
	}
	public void GetURLsFromPage(String strPage, ArrayList aURLs, String seName, boolean getDescription) throws Exception 
	{
		GetURLs(aURLs, strPage, GetRegExPattern(), "ISO-8859-2", getDescription);
	}

	@Override
	public boolean IsLastPage(int aNumberOfFoundURLs, String sNext, String seInfo, boolean isLastRequestSuccededNotAvailable) 
		throws Exception
	{		
		// Returns the negation of the flag. ExtractURLsFromPage passes false, so that call reports
		// true whatever the URL count or next link.
		return !isLastRequestSuccededNotAvailable;
	}

	public String GetName()
	{
		return kName;
	}	
	
	public ImageIcon GetImage(String seName)
	{
		// A null name shares the icon cached in mImage. Each other name gets its own entry in
		// mImageObjects, all loaded from kImagePath.
		if (seName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon imageIcon = mImageObjects.get(seName);
		if (imageIcon == null) 
		{
			imageIcon = GetImageIcon(kImagePath);
			mImageObjects.put(seName, imageIcon);
		}
		return imageIcon;
	}
	
	public String GetEncoding()
	{
		return "ISO-8859-2";
	}
	
	public String GetImageName(String seName)
	{
		// The path comes from the engine's properties, so an unknown name throws
		// NullPointerException.
		return mProperties.get(seName).getImagePath();
	}

	public String GetSubmissionURL(String seName)
	{
		return "http://szukaj.wp.pl/dodaj.html?ns=T";
	}


	public String GetGroupParent(String seName) 
	{
		return null;
	}
	
	public String GetDescriptionURL(String seName) 
	{
		return "wp.html";
	}
	
	public String GetImageURL(String seName) 
	{
		return "wp.gif";
	}
	
	private static Pattern mRegEx = null; 
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// A result starts at either a div with a class and further attributes, or a div with
			// id oSearchRes-N, optionally followed by big tags. Group 1 is the double-quoted href,
			// and group 2 is the link text up to </a>.
			final String sRegExStart = "(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id=\"oSearchRes\\-\\d+\"[^>]*?>)"+"(?:<big>)*<a\\s+href=\"";
			final String sRegExURL = "([^\"]*?)";
			final String sRegExURLEnd = "\"\\s*>";
			final String sRegExTitle = "(.*?)";
			final String sRegExTitleEnd = "</a>";
			// optional description
			final String sRegExDescription = "(?:(?:(?!(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id=\"oSearchRes\\-\\d+\"[^>]*?>)(?:<big>)*<a\\s+href=\").)*?</big><br\\s*/>(.*?)<br/>)?";

			mRegEx = Pattern.compile(
					sRegExStart+sRegExURL+sRegExURLEnd+
					 	sRegExTitle+sRegExTitleEnd+sRegExDescription, 
					Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mRegEx;
	}

	private static Pattern mNoResultsRegEx = null; 
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			final String sSpace = "\\s";
			// The range in the first strong tag, such as 11-20, is matched but not captured, and
			// any run of whitespace may follow the z. For example, "<strong>11-20</strong>&nbsp;z
			// <strong>1 234</strong>" yields "1 234".
			final String sRegExStart = "<strong>\\d+\\-\\d+</strong>&nbsp;z"+sSpace+"*<strong>";
			final String sRegExNoResults = "(.*?)";
			final String sRegExEnd = "</strong>";
			mNoResultsRegEx = Pattern.compile(
					sRegExStart+sRegExNoResults+sRegExEnd, 
					Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL
					);
		}
		return mNoResultsRegEx;
	}

	public String GetSearchEngineDomain() 				{return "www.wp.pl";}

	public boolean GetFolowRedirects() 					{return false;}
}
