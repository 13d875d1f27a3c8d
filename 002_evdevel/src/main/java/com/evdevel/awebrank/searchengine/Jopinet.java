/*
 * Builds Jopinet search URLs and scrapes its ISO-8859-1 result pages for result links, the
 * next-page link and the reported result count. GetQueryURL with position 0 builds the first-page
 * query, GetQueryURLForPageN rewrites that URL's page parameter, and any other position reuses
 * mNextPageURL. ExtractURLsFromPage fills the URL list, stores the link found by GetNext in
 * mNextPageURL and then decides whether paging stops, so it must run before a follow-up
 * GetQueryURL with a non-zero position. The three regular expressions are compiled lazily into
 * static fields shared by all instances.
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
 * <p>Title: Jopinet</p>
 * <p>Description: The Jopinet search engine</p>
 */

public class Jopinet extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
ISearchEnginePageN, ISearchEngineParser, ISubmitter {

	private static final String kName = " Jopinet";
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * Captures the href of a link opened with target="_blank" that follows a bold number and a
	 * closing span; the lazy "(.*?)" stops at the first closing quote.
	 */
	private static final String kRegEx = "<b>\\d+</b>[^<]*?</span><a href=\"(.*?)\"\\s+target=\"_blank\">";
	private static Pattern mRegEx;
	/**
	 * The greedy "html.*" makes the match land on the last single-quoted class=sub link whose text
	 * starts with "[Siguiente"; group 1 is its relative href, which GetNext prefixes with the
	 * search base.
	 */
	private static final String kNextRegEx = "html.*href='(.*?)'\\s+class=sub>\\[Siguiente";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is whatever sits in bold between "Se han encontrado" and "enlaces"; \s+ lets the
	 * words be split by any whitespace, line breaks included.
	 */
	private static final String kNoResultsRegEx = "Se\\s+han\\s+encontrado\\s+<b>(.*?)</b>\\s+enlaces";
	private static Pattern mNoResultsRegEx;
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/jopinet.gif";
	private static final String kSEName = "Jopinet";
	private static final String kSEURL = "http://www.jopinet.com/buscador/";
	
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
	
	
	/**
	 * Built once from the keys of mProperties; once the list exists it is returned as is, so
	 * sub-engines added afterwards do not appear in it.
	 */
	public ArrayList GetSubSearchEngineList( )
	{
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
	
	
	
	
	public Jopinet( )
	{
		// Adds one sub-engine under kSEName with the image path and the fixed values "es", "es",
		// false, false and "gen".
		AddSubSearchEngine(kSEName, kImagePath, "es", "es", false, false, "gen");
	}
	
	
	
	
	/**
	 * Page numbers at or below 1 return the first-page URL unchanged. For higher pages the page
	 * number itself replaces the "&paginaactual=1" of the base URL, e.g. page 3 gives
	 * "&paginaactual=3".
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aStartPosition, String aSearchEngineName) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Always starts from the first-page URL (position 0), so this method never depends on
		// mNextPageURL.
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
			
			// The "$" anchor only matches the parameter at the very end of the URL, which is where
			// GetQueryURL puts it; elsewhere the string would pass through unchanged.
			String NewResultAsString = ResultAsString.replaceFirst("&paginaactual=1$", "&paginaactual=" + aStartPosition);
			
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
		String QueryEncoded = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String URLString = kSEURL;
		
		// Position 0 means a fresh query; every other value reuses the link stored by the last
		// ExtractURLsFromPage call, so that call must come first.
		if (aStartPosition == 0)
		{
			URLString = URLString + "index.asp?busca=" + QueryEncoded + "&paginaactual=1";
		}
		else
		{
			URLString = mNextPageURL;
		}

		return new URL (URLString);
	}
	
	
	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
	{
		Pattern RegEx = GetNoResultsRegExPattern();

		Matcher m = RegEx.matcher(aPage);

		Matcher OldMatcher = null;

		// With a match, the raw bold text goes to GetSearchResults for conversion; a page without
		// the count phrase yields "0".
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
		
		  // Stored before the last-page check because GetQueryURL reads it on the next call with a
		  // non-zero position.
		  mNextPageURL = GetNext(aPage, aSearchEngineName);

		  // Passing true means only the found-URL count and the next link decide whether paging
		  // stops.
		  return (IsLastPage(aURLsList.size(), mNextPageURL, aSearchEngineName, true));
	}
	
	
	public String GetNext(String aLastPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix("http://www.jopinet.com/buscador/", LastPage(aLastPage, GetNextRegExPattern()));
	}

	
	public void GetURLsFromPage(String aPage, ArrayList aURLsList, String aSearchEngineName) throws Exception
	{
		GetURLs(aURLsList, aPage, GetRegExPattern(), "ISO-8859-1");
	}
	
	
	public boolean IsLastPage(int aFoundURLs, String aNextPageURL, String aSearchEngineName, boolean aMultiReplacer) throws Exception
	{
		// A false aMultiReplacer forces a last-page answer regardless of what was found.
		return (IsLastPage(aFoundURLs, aNextPageURL) || !aMultiReplacer);
	}
	

	public String GetName( )
	{
		return kName;
	}
	
	
	/**
	 * A null name shares one lazily loaded icon; any other name gets its own cache entry, although
	 * every entry is loaded from the same kImagePath.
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
		// Matches the charset used to encode the query and the one passed to GetURLs when reading
		// result links.
		return "ISO-8859-1";
	}
	
	
	public String GetImageName(String  aSearchEngineName)
	{
		return mProperties.get(aSearchEngineName).getImagePath();
	}
	
	
	public String GetSubmissionURL(String aSEName)
	{
		return "http://www.jopinet.com/pag/add.asp";
	}
	
	public String GetGroupParent(String aSEName)
	{
		return null;
	}
	
	public String GetDescriptionURL(String aSEName)
	{
		return "jopinet.html";
	}

	public String GetImageURL(String aSEName)
	{
		return "jopinet.gif";
	}


	private Pattern GetRegExPattern( )
	{
		if (mRegEx == null)
		{
			// Compiled on first use with DOTALL so "." also crosses line breaks in the HTML, and
			// case-insensitively so tag case does not matter.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}

	
	private Pattern GetNextRegExPattern( )
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegEx;
	}
	
	
	private Pattern GetNoResultsRegExPattern( )
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
}
