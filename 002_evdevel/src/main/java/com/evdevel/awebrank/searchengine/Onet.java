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
 * Search engine adapter for Onet with a single Polish sub search engine; it also supplies
 * submission data through ISubmitter.
 */
public class Onet extends SearchEngine implements ISearchEngine,
	ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISubmitter, ISearchEngine4
{
	
	/**
	 * Results per page used for the st parameter and for page approximation; must match the site's
	 * page size.
	 */
	private static final int kDefaultResultsPerPage = 25;
	private static final String kName = " Onet";
	private static final String kImagePath =
		"com/evdevel/awebrank/searchengine/onet.gif";
	/**
	 * Group 1 captures result links that follow one of three preceding markups; a link without one
	 * of them is not collected.
	 */
	private static final String kRegEx = 
		"(?:class=\"a_small\">[^<]*?</a>\\s+</p><p>|</div><p>|<span\\s+class=\"file\">[^<]*?</span>\\s*)"+
		"<a\\s+href=\"(.*?)\">";
	private static Pattern mRegEx = null;
	/**
	 * The greedy "<html.*" makes the match pick the last "next" image link on the page.
	 */
	private static final String kNextRegEx = 
		"<html.*href=\"(.*?)\"><img\\s+src=\"_s/nastepne.gif\"" +
			"\\s+alt=\"Nast.pna\">";
	private static Pattern mNextRegEx = null;
	/**
	 * The dots in the literal text match any single character, so accented letters in either
	 * encoding still match.
	 */
	private static final String kNoResultsRegEx = 
		"\\d+\\s*-\\s*\\d+\\s+spo.r.d\\s+(.*?)</td>";
	private static Pattern mNoResultsRegEx = null;
	private static final String kSEURL = "http://szukaj.onet.pl/";
		
	public Onet()
	{
		// Registers the only sub search engine: Polish country and language, search in country
		// off, search in language on, category "gen".
		AddSubSearchEngine("Onet",
				kImagePath,"pl", "pl", false, true, "gen");
	}

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption nameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, nameOption == null ? aCountry : nameOption.mSEName,
				nameOption == null ? 0 : nameOption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber,
			String aCountry) throws MalformedURLException,
			UnsupportedEncodingException
	{
		SENameOption nameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, nameOption == null ? aCountry : nameOption.mSEName,
				nameOption == null ? 0 : nameOption.mOption);
	}

	public String GetNext1(String aPage, String aCountry) 
		throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName)
			throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult,
			String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	public String GetDisplayName(String aSearchEngine)
	{
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}
	
	public String GetDisplayName1(String aSearchEngine)
	{
		return "Onet";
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
	 * Get the search engine query url that retrieves search results 
	 * after page 1 of a settled country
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
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) 
			throws MalformedURLException, UnsupportedEncodingException
	{
		// Unlike Ok, the option is passed through, so the first page URL keeps the region filter.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null) { return null; }
		if (aPageNumber <= 1)
		{
			return url;
		}
		String urlString = url.toString();
		// st is the 1-based index of the first result: page 3 gives (3-1)*25+1 = 51.
		urlString = urlString + 
			"&st=" + ((aPageNumber-1)*kDefaultResultsPerPage+1);
		return new URL(urlString);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/**
	 * Get the search engine query url to retrieve first search result
	 * page of a settled country.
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
		return  GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	/**
	 * Get the search engine query url to retrieve first search result
	 * page of a settled country and search option.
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
		// Encoded as ISO-8859-2, the same charset GetEncoding reports, so Polish characters
		// survive.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-2");
		String url= kSEURL;
		if(aPageNumber == 0)
		{
			url += "query.html?qt="+query;
			// Only option 1 restricts results to the region parameter; any other option searches
			// without it.
			if(option == 1)
				url += "&lr=Polska";
		}
		else
		{
			// A non-zero page replaces the whole URL with the stored absolute next link, which
			// GetNext built with the site prefix; it is only valid after ExtractURLsFromPage has
			// run.
			url = mNextPageURL;
		}
		return new URL( url);
	}//GetQueryURL()
	
	/**
	 * Extracts the number of results returned from the current query.
	 * @param aPage the string of the current page of results
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Onet")
	 * @return the number of search results as a string
	 * 		or the string "0" if not results are found
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) 
		throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		
		if(matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1); 
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		else
		{
			return "0";
		}
	}
	
	/**
	 * Extracts the site/page url from the page
	 * @param aPage the string of the current page of results
	 * @param aResult the resulting list where URLs extracted from the page are saved
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Onet")
	 * @return true if this is the last results page, false otherwise
	 * @throws Exception when search parsing errors occur FIXME specific exceptions necessary
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
		throws Exception
	{
		// Results are appended to aResult before the next link is read, so IsLastPage sees the
		// full list size.
		GetURLsFromPage(aPage, aResult, aSEName);
		//Get the next results page URL
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}//ExtractURLsFromPage()
	
	public String GetNext(String aPage, String aSearchEngineName) 
		throws Exception
	{
		// Unlike Ok, whitespace is not stripped from the link here.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	/**
	 * Extracts the page/site url from the page
	 * @param aPage the string of the current page of results
	 * @param aResult the resulting list where URLs extracted from the page are saved
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Onet")
	 * @throws Exception when search parsing errors occur FIXME specific exceptions necessary
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
		throws Exception
	{
		
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-2");
	}//GetURLsFromPage()
	
	/**
	 * Tells if this page is the last results page.
	 * @param aResultSize the size of the result list that should not be empty
	 * @param aNextPageURL the URL found for the next result page
	 * @param aSEName the name of the actual search engine from the list
	 * 		of supported sub search engines of this search engine ("Onet")
	 * @return true if this is the last results page, false otherwise
	 * @throws Exception if aResultSize is zero
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName()
	{
		return kName;
	}//GetName()
	
	public ImageIcon GetImage(String aCountry)
	{
		if(aCountry == null)
		{
			if (mImage == null) { mImage = GetImageIcon(kImagePath); } 
			return mImage;
		}
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null)
		{
			image = GetImageIcon(kImagePath);
			
			mImageObjects.put(aCountry, image);
		}
		return image;
	} //GetImage()
	
	public String GetEncoding()
	{
		return "ISO-8859-2";
	} //GetEncoding()
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	//ISubmitter
	public String GetSubmissionURL(String aSubSearchEngineName) {
		// Submission page path is relative to the site root.
		return kSEURL+ "pomoc/1,dodaj.html";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		return null;
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "onet.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "onet.gif";
	}
	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, 
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}//GetRegExPattern()
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, 
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}//GetNextRegExPattern()
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, 
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}//GetNoResultsRegExPattern
}
