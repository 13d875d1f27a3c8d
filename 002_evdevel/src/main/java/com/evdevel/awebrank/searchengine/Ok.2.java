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
 * Search engine adapter for Ok.hu with a single sub search engine; it builds query URLs, parses
 * result pages with regular expressions and follows the page's own "next" link.
 */
public class Ok extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISearchEngine4
{
	/**
	 * Page size used both for the offset parameter and for mapping a rank position to a page; it
	 * must match what the site returns per page, or offsets skip or repeat results.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Ok.hu Engines";
	private static final String kSEURL = "http://ok.hu";
	/**
	 * Group 1 captures the href of each numbered list item that carries an onmouseover attribute;
	 * the reluctant quantifiers keep one match from spanning several items under DOTALL.
	 */
	private static final String kRegEx = 
		"<li\\s+value=\"\\d+\">.*?\\s+<a\\s+href=\"(.*?)\"" + 
		"\\s+onmouseover=[^>]*?>";
	private static final String kOk = "Ok.hu";
	/**
	 * Compiled lazily on first use and shared by all instances; the null check is not
	 * synchronized, so two threads may both compile it, which only wastes work.
	 */
	private static Pattern mRegExPattern = null;
	/**
	 * The leading greedy "html.*" pushes the match to the last "kovetkezo" link on the page, so
	 * group 1 is the final next link and not an earlier one.
	 */
	private static final String kNextRegEx = 
		"html.*<a\\s+href=\"(.*?)\"\\s+class=\"kovetkezo\"";
	private static Pattern mNextRegExPattern = null;
	/**
	 * Group 1 is the bold text after the total label; it is passed to GetSearchResults rather than
	 * returned raw.
	 */
	private static final String kNoResultsRegEx = 
		"id=\"weblapok-szama\">.*?sszesen[^>]*?\\s+<b>(.*?)</b>";
	private static Pattern kNoResultsRegExPattern = null;
	
	
	public Ok()
	{
		// Registers the only sub search engine: Hungarian country and language, search in country
		// on, search in language off, category "gen".
		super.AddSubSearchEngine(kOk,
				"com/evdevel/awebrank/searchengine/hu.gif", "hu", "hu", true, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		// The base name is chosen by the first country of this sub engine before language and
		// country are appended.
		String name = GetDisplayName("Ok", GetCountry(aSearchEngine)[0]);
		return AddLanguageCountryToDisplayName(name, aSearchEngine, GetLanguage(
				aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}//GetDisplayName()
	
	public String GetCategory(String aSearchEngine)
	{
		// Throws NullPointerException if aSearchEngine was never registered, as do the other
		// property getters below.
		SearchEngineProperties prop = 
			mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = 
			mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = 
			mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = 
			mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = 
			mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the registered image path keys and cached; engines registered after the
		// first call are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}//GetSubSearchEngineList()
	
	/**
	 * Get the search engine query url that retrieves search results after page 1.
	 * Will figure out the search option to use.
	 * @param aQuery the query to be sent to the search engine
	 * @param aPageNumber the new page number to retrieve;
	 * 		should be greater then 1 because after page 1 we need this
	 * @param aCountry the country associated to the search engine, to get the search option
	 * @return the url of the current page
	 * @throws MalformedURLException in case of wrong url string
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}//GetQueryURLForPageN()

	
	/**
	 * Get the search engine query url that retrieves search results after page 1.
	 * @param aQuery the query to be sent to the search engine
	 * @param aPageNumber the new page number to retrieve;
	 * 		should be greater then 1 because after page 1 we need this
	 * @param aCountry the country associated to the search engine, to get the search option
	 * @param aOption the search option
	 * @return the url of the current page
	 * @throws MalformedURLException in case of wrong url string
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 always builds the first page URL, so the offset is appended to a fresh query and
		// does not depend on mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null) { return null; }
		// Pages 0 and 1 both map to the first page with no offset.
		if (aPageNumber <= 1)
		{
			return url;
		}
		String urlString = url.toString();
		// Offset counts skipped results: page 3 gives (3-1)*10 = 20.
		urlString = urlString + "&offset=" + ((aPageNumber-1)*kDefaultResultsPerPage);
		return new URL(urlString);
	}//GetQueryURLForPageN()
	
	/**
	 * Get the search engine query url that retrieves search results after page 1.
	 * @param aQuery the query to be sent to the search engine
	 * @param aPageNumber the new page number to retrieve;
	 * 		should be greater then 1 because after page 1 we need this
	 * @param aCountry the country associated to the search engine, to get the search option
	 * @return the url of the current page
	 * @throws MalformedURLException in case of wrong url string
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption nameOption = GetSearchEngineNameAndSearchOption(aCountry);
		// When no name and option can be resolved for aCountry, the country itself is used as the
		// engine name with option 0.
		return GetQueryURLForPageN(aQuery, aPageNumber, nameOption == null ? aCountry : nameOption.mSEName,
				nameOption == null ? 0 : nameOption.mOption);
	}//GetQueryURLForPageN1()
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/**
	 * Get the search engine query url to retrieve first search result page.
	 * Will figure out the search option to use.
	 * @param aQuery the query to be sent to the search engine
	 * @param aPageNumber page number to retrieve by default
	 * 		if zero then we retrieve the first page
	 * @param aCountry the country associated to the search engine, to get the search option
	 * @return The url of the retrieved page.
	 * @throws MalformedURLException in case of wrong url string
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	/**
	 * Get the search engine query url to retrieve first search result page.
	 * @param aQuery the query to be sent to the search engine
	 * @param aPageNumber page number to retrieve by default
	 * 		if zero then we retrieve the first page
	 * @param aCountry the country associated to the search engine, to get the search option
	 * @param option which search engine is found relative to this engine, and which search option to use
	 * @return The url of the retrieved page.
	 * @throws MalformedURLException in case of wrong url string
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int option) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		// The query is encoded in ISO-8859-1 to match GetEncoding; a different charset would
		// garble accented Hungarian terms.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;
		
		if(aPageNumber == 0)
		{
			// Option 0 adds hol=2, any other option adds x=0&y=0; both use mode=1.
			if(option == 0)
				url += "/katalogus?q="+query+"&mode=1&hol=2";
			else
				url += "/katalogus?q="+query+"&mode=1&x=0&y=0";
		}
		else
		{
			// Any non-zero page number reuses the relative next link stored by the last
			// ExtractURLsFromPage call, so pages must be fetched in order; before any parse this
			// appends whatever mNextPageURL holds.
			url += mNextPageURL;
		}
		return new URL(url);
	}
	
	/**
	 * Extracts the number of results returned from the current query.
	 * @param aPage the string of the current page of results
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Ok.hu")
	 * @return the number of search results as a string
	 * 		or the string "0" if not results are found
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) 
		throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;
		// Only a match sets found; a page without the count pattern yields "0", never null.
		boolean found = false;
		//if we have results
		if(matcher.find())
		{
			noResults = matcher.group(1);
			found = true;
			noResults = GetSearchResults(noResults);
		}
		if(found)
		{
			return noResults;
		}
		//No results count found on the page.
		return "0";
	}

	/**
	 * Extracts the site/page url from the page
	 * @param aPage the string of the current page of results
	 * @param aResult the resulting list where URLs extracted from the page are saved
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Ok.hu")
	 * @return ture if this is the last results page.
	 * @throws Exception when search parsing errors occur FIXME specific exceptions necessary
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
		throws Exception
	{
		// Matches are appended to aResult; the list is not cleared first.
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		// Stores the next link for the following GetQueryURL call with a non-zero page; an empty
		// string marks the last page.
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());
		boolean lastPage = mNextPageURL.length() == 0;
		// A page with a next link but no parsed results points to a changed page layout, so it
		// fails rather than silently walking on.
		if (!lastPage && aResult.size() == 0)
		{
			throw new Exception("Empty result array.");
		}
		return lastPage;
	}//ExtractURLsFromPage()
	
	public String GetName()
	{
		return kName;
	}//GetName()
	
	public ImageIcon GetImage(String aCountry)
	{
		// A null country shares one cached icon; other countries get their own cached icon, all
		// loaded from the same image.
		if(aCountry == null)
		{
			if (mImage == null) { mImage = GetImageIcon(
					"com/evdevel/awebrank/searchengine/hu.gif"); } 
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null)
		{
			image = GetImageIcon("com/evdevel/awebrank/searchengine/hu.gif");
			
			mImageObjects.put(aCountry, image);
		}
		return image;
	} //GetImage()
	
	public String GetEncoding()
	{
		return "ISO-8859-1";
	} //GetEncoding()
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	/**
	 * Extracts the search result URL for the second and other following
	 * result pages.
	 * @param aPage the string of the current result page; (first page is page 0)
	 * @param aSearchEngineName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Ok.hu")
	 * @return the URL of the next page results or an empty string "".
	 * @throws Exception when no match can be found for the "next result page" expression
	 */
	public String GetNext(String aPage, String aSearchEngineName) 
		throws Exception
	{
		// The captured link is prefixed with the site URL before whitespace is stripped.
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		if(nextUrl != null && nextUrl.length() != 0)
		{
			// Whitespace is removed from the whole link, including any spaces that were inside the
			// captured href.
			nextUrl = nextUrl.replaceAll("\\s+", "");
		}
		else
		{
			nextUrl = "";
		}
		return nextUrl;
	} //GetNext()
	
	/**
	 * Extracts the page/site url from the page
	 * @param aPage the string of the current page of results
	 * @param aResult the resulting list where URLs extracted from the page are saved
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Ok.hu")
	 * @throws Exception when search parsing errors occur FIXME specific exceptions necessary
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
		throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}//GetURLsFromPage()
	
	/**
	 * Tells if this page is the last results page.
	 * @param aResultSize the size of the result list that should not be empty
	 * @param aNextPageURL the URL found for the next result page
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Ok.hu")
	 * @return ture if this is the last results page.
	 * @throws Exception if aResultSize is zero
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) 
		throws Exception
	{
		// aSEName and aNewResults are ignored; the decision rests only on the size and the next
		// URL.
		return IsLastPage(aResultSize, aNextPageURL);
	}//IsLastPage()
	
	private Pattern GetRegExPattern()
	{
		if (mRegExPattern == null)
		{
			mRegExPattern = Pattern.compile(kRegEx, 
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExPattern;
	}//GetRegExPattern()
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegExPattern == null)
		{
			mNextRegExPattern = Pattern.compile(kNextRegEx, 
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExPattern;
	}//GetNextRegExPattern()
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (kNoResultsRegExPattern == null)
		{
			kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, 
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return kNoResultsRegExPattern;
	}//GetNoResultsRegExPattern

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) 
			throws MalformedURLException, UnsupportedEncodingException 
	{
		SENameOption nameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, nameOption == null ? aCountry : nameOption.mSEName, 
				nameOption == null ? 0 : nameOption.mOption);
	}

	public String GetNext1(String aPage, String aSearchEngineName)
            throws Exception
    {
        return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
    }
    
    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
            throws Exception
    {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }

    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
    {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
    }
    public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
}
