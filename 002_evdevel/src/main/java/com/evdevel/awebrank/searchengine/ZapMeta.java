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
 * Search engine for ZapMeta with one general English sub engine; result URLs, titles and
 * descriptions are read from the HTML page.
 */
public class ZapMeta extends SearchEngine implements ISearchEngine,
ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
ISearchEngineTitleDescription

{
	private static final int kDefaultResultsPerPage = 10;

	// search engine name and description
	private final static String kName = " ZapMeta";

	/**
	 * Used for the class icon and for every sub engine icon.
	 */
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/zapmeta.gif";

	// regex for the result URL, title and description
	private static final String kRegEx = "<div\\s+class=\"title_up\"><a\\s+href=\"(?:[^\"]*?&u=)*([^\"]*?)\"[^>]*?onclick=[^>]*?>\\s*(.*?)\\s*</a>(?:.*?</div>\\s*(.*?)\\s*<br><a)?";


	private static Pattern mRegEx;

	// link to the next page
	private static final String kNextRegEx =
	    "html.*href=\"(.*?)\"><u>Next";
	static private Pattern mNextRegEx;

	// total number of results
	private static final String kNoResultsRegEx = 
		"Page\\s+<strong>\\d+</strong>\\s+of\\s+about\\s+<strong>(.*?)</strong>";
	static private Pattern mNoResultsRegEx;
	
	private final static String kSEName = "ZapMeta";
	
	private final static String kSEURL = "http://www.zapmeta.com";

	public ZapMeta()
	{
		super();
		
	    // add for zapmeta with properties
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}
	
	// method returns the display name of the search engine
	public String GetDisplayName(String seName)
	{
		return kSEName;
	}
	
	// method returns category of search
	public String GetCategory(String seName)
	{
		return mProperties.get(seName).getCategory();
	}

	// method returns language of search
	public String[] GetLanguage(String seName)
	{
		return mProperties.get(seName).getLanguage();
	}

	// method returns the country of search
	public String[] GetCountry(String seName)
	{
		return mProperties.get(seName).getCountry();
	}

	// method returns if the country has to be used in query url
	public boolean GetSearchInCountry(String seName)
	{
		return mProperties.get(seName).isSearchInCountry();
	}

	// method returns if the language has to be used in query url
	public boolean GetSearchInLanguage(String seName)
	{
		return mProperties.get(seName).isSearchInLanguage();
	}


	// method returns the sub search engine list for this class
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration list = mProperties.keys();

			while (list.hasMoreElements())
			{
				mSubSearchEngineList.add(list.nextElement());
			}

		}

		return mSubSearchEngineList;
	}

	
	
	// method returns the query URL for page n starting from 1
	public URL GetQueryURLForPageN(Query query, int page, String seName)
	throws MalformedURLException, UnsupportedEncodingException
	{
		// Pages 1 and below return the first page URL; later pages add "&pg=" to it, so page 3
		// gives ".../?q=golf&pg=3".
		URL url = GetQueryURL(query, 0, seName);

		if (url == null)
		{
			return null;
		}

		if (page <= 1)
		{
			return url;
		}

		// else page >= 2, append the page number to the first page URL
		String u = url.toString();

		u += "&pg=" + page;
		url = new URL(u);

		return url;

	}

	// method returns the page aproximation for a given position
	public int GetPageAproximationForPosition(int position)
	{
		// With 10 results per page, a position is mapped to its page through the shared helper.
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	// method returns the URL for query based on search engine name;
	public URL GetQueryURL(Query query, int page, String seName)
	throws MalformedURLException, UnsupportedEncodingException
	{
		String url = "";

		String encodedName = URLEncoder.encode(query.GetName(), "UTF-8");

		// Page 0 builds a new query; other pages reuse mNextPageURL from the last parsed page, so
		// a page must have been parsed first.
		if (page == 0)
		{
			String urLPrefix = "";

			// Initialize the url with the domain from search engine name
			urLPrefix = kSEURL;
			
			url = urLPrefix + "/?q=" + encodedName;
		}
		else
		{
			// next page, take the URL from inherited mNextPageURL
			url = mNextPageURL;
		}

		return new URL(url);
	}

	// method extracts the number of results as String
	// from the page, If the
	// pattern is not found it will return "0"
	public String ExtractResultsFromPage(String content, String seName)
	throws Exception
	{

		// no results string
		String nrResultsFound = "0";

		Matcher m = GetNoResultsRegExPattern().matcher(content);
		Matcher categorySE = null;

		if (m.find())
		{
			nrResultsFound = GetSearchResults(m.group(1));
		}

		return nrResultsFound;

	}

	// method extracts the URL from page using kRegEx
	// returns true if last page was reached
	public boolean ExtractURLsFromPage(String content, ArrayList allURLs,
			String seName) throws Exception
	{

		GetURLsFromPage(content, allURLs, seName);

		// The next link is stored before the last page check, since both the next query URL and
		// that check use it.
		mNextPageURL = GetNext(content, seName);

		// check if this is last page, this should ALWAYS be called !
		return IsLastPage(allURLs.size(), mNextPageURL, seName, true );

	}

	// method returns the next page URL
	public String GetNext(String content, String seName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(content, GetNextRegExPattern()));
	}

	// method extracts the URLs from page using kRegEx
	public void GetURLsFromPage(String content, ArrayList allURLs, String seName)
	throws Exception
	{
		// Plain listing takes URLs only; titles and descriptions come through
		// GetURLsTitleDescriptionFromPage.
		boolean addSrchTitleSnipet = false; 
		GetURLsFromPage(content, allURLs, seName, addSrchTitleSnipet);
	}
	
	// method extracts the URLs from page using kRegEx
    public void GetURLsTitleDescriptionFromPage(String content, ArrayList allURLs, String seName, boolean addSrchTitleSnipet)
        throws Exception
    {
        // The name is reduced to the plain sub engine name before parsing.
        GetURLsFromPage(content, allURLs, GetSearchEngineName(seName), addSrchTitleSnipet);
    }
    
	// method extracts the URLs from page using kRegEx,
	// optionally with title and description
	public void GetURLsFromPage(String content, ArrayList allURLs, String seName,
			boolean addSrchTitleSnipet)
	throws Exception
	{
		GetURLs(allURLs, content, GetRegExPattern(), "UTF-8", addSrchTitleSnipet);
	}

	// method determines if the current page is the last page
	public boolean IsLastPage(int currentURLsCount, String nextPageURL,
			String seName, boolean pageExtracted) throws Exception
	{
		// A page that was not extracted always counts as the last page.
		boolean isLastPage = IsLastPage(currentURLsCount, nextPageURL) ? true : false;

		if (!pageExtracted)
		{
			isLastPage = true;
		}

		return isLastPage;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String searchEngine)
	{
		if (searchEngine == null){
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		// create one image object per sub search engine
		ImageIcon image = mImageObjects.get(searchEngine);
		if (image == null)
		{
			// Every sub engine shares the class icon path, but each still gets its own cached
			// icon.
			image = GetImageIcon(kImagePath);
			mImageObjects.put(searchEngine, image);
		}
        return image;
 }

	// get intial encoding, before reading URL;
	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String seName)
	{
		return mProperties.get(seName).getImagePath();
	}

	// get pattern
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}

	// get Next Regex Pattern
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	// get No Results Regex Pattern
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}

}
