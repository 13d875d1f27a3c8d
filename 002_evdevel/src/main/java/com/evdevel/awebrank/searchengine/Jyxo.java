/*
 * Builds Jyxo queries and scrapes its UTF-8 result pages for result links, the next-page link and
 * the reported result count. The first page comes from GetQueryURL with position 0; later pages
 * are either computed by GetQueryURLForPageN from a fixed 15 results per page or taken from
 * mNextPageURL. ExtractURLsFromPage sets mNextPageURL from GetNext before deciding whether paging
 * stops, so it must run before GetQueryURL is called with a non-zero position. The patterns are
 * compiled on first use into static fields shared by every instance.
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

/**
 * <p>Title: Jyxo</p>
 * <p>Description: The Jyxo search engine</p>
 */

public class Jyxo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
ISearchEnginePageN, ISearchEngineParser {

	private static final String kName = " Jyxo";
	/**
	 * Page size used both for the skip offset in GetQueryURLForPageN and for the page
	 * approximation.
	 */
	private static final int kDefaultResultsPerPage = 15;
	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	private static Pattern mNoResultsRegEx;
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/jyxo.gif";
	private static final String kSEName = "Jyxo";
	
	public String GetDisplayName(String  aSearchEngineName)
	{
		return kSEName;
	}
	
	
	public String GetCategory(String  aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).getCategory();
	}
	
	
	public String[] GetLanguage(String  aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).getLanguage();
	}
	
	
	public String[] GetCountry(String  aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).getCountry();
	}
	
	
	public boolean  GetSearchInCountry(String  aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).isSearchInCountry();
	}
	
	
	public boolean  GetSearchInLanguage(String  aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).isSearchInLanguage();
	}
	
	
	public ArrayList GetSubSearchEngineList( )
	{
		// Filled once from the keys of mProperties and then reused, so later additions are not
		// reflected.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
		
			Enumeration LanguageKeys = mProperties.keys();
		
			while(LanguageKeys.hasMoreElements())
			{
				mSubSearchEngineList.add(LanguageKeys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	
	
	public Jyxo( )
	{
		// Adds one sub-engine under kSEName with the image path and the fixed values "cs", "cz",
		// false, false and "gen".
		AddSubSearchEngine(kSEName, kImagePath, "cs", "cz", false, false, "gen");
	}
	
	
	public URL GetQueryURLForPageN(Query aQuery, int aStartPosition, String aSearchEngineName) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL Result = GetQueryURL(aQuery, 0, aSearchEngineName);
		
		if (Result == null)
		{
			return null;
		}
		else if (aStartPosition <= 1)
		{
			return Result;
		}
		else
		{
			String ResultAsString = Result.toString();
			
			// The page number becomes an offset of skipped results: page 3 appends
			// "&skip=30&page=3", since (3 - 1) * 15 = 30. Pages at or below 1 have already
			// returned without these parameters.
			String NewResultAsString = ResultAsString + "&skip=" + ((aStartPosition -1) * kDefaultResultsPerPage)+"&page="+aStartPosition;
			
			return new URL(NewResultAsString);
		}
	}
	
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	
	
	public URL GetQueryURL(Query aQuery, int aStartPosition, String aSearchEngineName)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// UTF-8 here matches GetEncoding and the charset GetURLsFromPage passes to GetURLs.
		String QueryEncoded = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String URLString = "http://jyxo.1188.cz";
		
		if (aStartPosition == 0)
		{
			// The first-page URL ends with an empty "cnt=" value, so parameters appended by
			// GetQueryURLForPageN follow it directly.
			URLString = URLString + "/s?q=" + QueryEncoded + "&d=cz&src=semp" +"&cnt=";
		}
		else
		{
			// Any non-zero position reads the link stored by the previous ExtractURLsFromPage
			// call.
			URLString = mNextPageURL;
		}
		
		return new URL (URLString);
	}
	
	
	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
	{
		Pattern RegEx = GetNoResultsRegExPattern();
	
		Matcher m = RegEx.matcher(aPage);
		
		Matcher OldMatcher = null;
		
		// Group 1 is the bold text after "Jyxo nalezlo"; a page without that notice yields "0".
		if (m.find())
		{
			return GetSearchResults(m.group(1));
		}
	
		return "0";
	}
	

	public boolean ExtractURLsFromPage(String aPage, ArrayList aURLsList, String aSearchEngineName)
		throws Exception
	{
		// daca a ajuns si aici inseamna ca pot extrage URL-urile
		  GetURLsFromPage(aPage, aURLsList, aSearchEngineName);
		
		  // Saved before the last-page check so the next GetQueryURL with a non-zero position can
		  // use it.
		  mNextPageURL = GetNext(aPage, aSearchEngineName);

		  return (IsLastPage(aURLsList.size(), mNextPageURL, aSearchEngineName, true));
	}
	
	
	public String GetNext(String aLastPage, String aSearchEngineName) throws Exception
	{
		// The captured href is relative, so the host is put in front of it.
		return GetNextWithPrefix("http://jyxo.1188.cz", LastPage(aLastPage, GetNextRegExPattern()));
	}

	
	public void GetURLsFromPage(String aPage, ArrayList aURLsList, String aSearchEngineName) throws Exception
	{
		GetURLs(aURLsList, aPage, GetRegExPattern(), "UTF-8");
	}
	
	
	/**
	 * With aMultiReplacer false this always reports the last page; ExtractURLsFromPage passes
	 * true, leaving the decision to the found count and next link.
	 */
	public boolean IsLastPage(int aFoundURLs, String aNextPageURL, String aSearchEngineName, boolean aMultiReplacer) throws Exception
	{
		return (IsLastPage(aFoundURLs, aNextPageURL) || !aMultiReplacer);
	}
	

	public String GetName( )
	{
		return kName;
	}
	
	
	/**
	 * A null name uses one shared icon, loaded once; other names each get a cached icon, all
	 * loaded from kImagePath.
	 */
	public ImageIcon GetImage(String aSEName)
	{
		if (aSEName == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else
		{
			ImageIcon imageIcon = mImageObjects.get(aSEName);
			
			if(imageIcon == null)
			{
				imageIcon = GetImageIcon(kImagePath);
				mImageObjects.put(aSEName, imageIcon);
			}
			return imageIcon;
		}
	}


	public String GetEncoding( )
	{
		return "UTF-8";
	}
	
	
	public String GetImageName(String  aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).getImagePath();
	}


	private Pattern GetRegExPattern( )
	{
		if (mRegEx == null)
		{
			// Matches result anchors inside a div whose class is r with or without single quotes
			// ("'*"), requiring class=ri and an onmousedown handler starting with "return"; group
			// 1 is the href.
			mRegEx = Pattern.compile("<div\\s+class='*r'*[^>]*?><A\\s+HREF=\"(.*?)\"[^>]*?class=ri[^>]*?onmousedown=\"return", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern( )
	{
		if (mNextRegEx == null)
		{
			// The greedy "html.*" picks the last matching link. "Dal.." allows any two characters
			// after "Dal" in the link text before "&raquo".
			mNextRegEx = Pattern.compile("html.*href=\"(.*?)\"\\s+accesskey=\"N\">Dal..\\s+&raquo", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}        

		return mNextRegEx;
	}
	
	
	private Pattern GetNoResultsRegExPattern( )
	{
		if (mNoResultsRegEx == null)
		{
			// Compiled once, case-insensitively; DOTALL lets the lazy group span line breaks
			// inside the bold tag.
			mNoResultsRegEx = Pattern.compile("<div\\s+class=\"wrn\">Jyxo\\s+nalezlo\\s+<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
}
