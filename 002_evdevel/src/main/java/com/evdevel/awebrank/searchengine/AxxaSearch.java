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
 * This class allow search on one ore more search engines. The only responsibility of this class is to provide the url
 * for the search engine in order to be able to extract the url's from the result page. It extend a SearchEngine in
 * order to provide functionality for loading images for search engine and as well as parsing search engine page.
 */
public class AxxaSearch extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
    ISearchEngineParser, ISearchEngineResults, ISearchEngineTitleDescription
{
	private final static int	kDefaultResultsPerPage	= 10;

	private final static String	kName					= " AxxaSearch";

	private final static String	kImagePath				= "com/evdevel/awebrank/searchengine/axxasearch.gif";

	/**
	 * The regex groups are 1 = title, 2 = description and 3 = url, so this lists them in the order
	 * url, title, description.
	 */
	private final static int	kTitleDescriptionURL[]	= { 3, 1, 2 };

	/**
	 * Each group stops lazily at the next quote and delimiter, so a result matches only when its
	 * fields appear in exactly this order and a comma follows the url.
	 */
	private final static String	kRegEx					= "\\{\"title\"\\:\"(.*?)\",\"description\"\\:\"(.*?)\",\"url\"\\:\"(.*?)\",";

	private static Pattern		mRegEx;

	/**
	 * Captures everything between "total": and the first comma after it.
	 */
	private final static String	kNoResultsRegEx			= "\\{\"total\"\\:(.*?),";

	private static Pattern		mNoResultsRegEx;
	private final static String	kSEName					= "AxxaSearch";
	private final static String	kSEURL					= "http://www.bing.com";

	public AxxaSearch()
	{
		super();
		AddSubSearchEngine(kSEName, kImagePath, "en", "de", false, false, "gen");
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName()
	 */
	public String GetDisplayName(String searchEngine)
	{
		return kSEName;
	}

	/**
	 * @return the category of the search engine
	 */
	public String GetCategory(String searchEngine)
	{
		// A name that was never registered makes get return null and this call throws a
		// NullPointerException.
		return mProperties.get(searchEngine).getCategory();
	}

	/**
	 * @return the languages of the search engine
	 */
	public String[] GetLanguage(String searchEngine)
	{
		return mProperties.get(searchEngine).getLanguage();
	}

	/**
	 * @return the countries of the search engine
	 */
	public String[] GetCountry(String searchEngine)
	{
		return mProperties.get(searchEngine).getCountry(); 
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInCountry()
	 */
	public boolean GetSearchInCountry(String searchEngine)
	{
		return mProperties.get(searchEngine).isSearchInCountry();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInLanguage()
	 */
	public boolean GetSearchInLanguage(String searchEngine)
	{
		return mProperties.get(searchEngine).isSearchInLanguage();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once on first call; keys added to mProperties later are not reflected.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mProperties.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int page, String searchEngine) throws MalformedURLException,
	    UnsupportedEncodingException
	{
		URL queryURL = GetQueryURL(query, 0, searchEngine);
		if (queryURL == null)
			return null;
		// Pages 1 and below keep the URL built for page 0, which already has first=1.
		if (page <= 1)
			return queryURL;
		String rv = queryURL.toString();
		// Page N starts at result (N - 1) * 10 + 1; page 3 gives first=21. The pattern rewrites
		// only a "&first=" followed by digits.
		rv = rv.replaceAll("&first=\\d+", "&first=" + ((page - 1) * kDefaultResultsPerPage + 1));
		return new URL(rv);
	}

	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String searchEngine) throws MalformedURLException,
	    UnsupportedEncodingException
	{
		String q = URLEncoder.encode(query.GetName(), "UTF-8");

		String rv = null;
		String SEURL = "http://www.bing.com/";
		// http://www.bing.com/json.aspx?sourcetype=spell&sourcetype=web&
		// sourcetype=ads&q=cas+couche&q1=&count=10&adscount=2&locale=en-US&charset=utf-8&FORM=LSBSOW&ver=1260456528053&first=11
		rv = SEURL + "json.aspx?sourcetype=spell&sourcetype=web&sourcetype=ads&q=" +
		    q + "&q1=&count=10" +
		    "&adscount=2&locale=en-US&charset=utf-8&FORM=LSBSOW&ver=1260456528053" + "&first=" + ((page * 10) + 1);
		return new URL(rv);
	}

	public String ExtractResultsFromPage(String axxaSearch, String SEName) throws Exception
	{
		// Returns "0" when the page has no total field, and only the first match is used.
		String rv = "0";
		Pattern nrp = GetNoResultsRegExPattern();
		Matcher m = nrp.matcher(axxaSearch);
		String s = null;
		if (m.find())
		{
			s = m.group(1);
			rv = GetSearchResults(s);
		}
		return rv;
	}

	public boolean ExtractURLsFromPage(String content, ArrayList urls, String searchEngine) throws Exception
	{
		GetURLsFromPage(content, urls, searchEngine);
		mNextPageURL = GetNext(content, searchEngine);
		// Always passes true for resultsFound, so this call never reports the last page.
		return IsLastPage(urls.size(), mNextPageURL, searchEngine, true);
	}

	/**
	 * There is no next link for axxasearch; pages are addressed through the "first" parameter
	 */
	public String GetNext(String AxxaSearch, String searchEngine) throws Exception
	{
		return null;
	}

	public void GetURLsTitleDescriptionFromPage(String searchEngineResult, ArrayList searchEngineResults,
	    String search, boolean includeTitleDescription) throws Exception
	{
		GetURLsFromPage(searchEngineResult, searchEngineResults, GetSearchEngineName(search), includeTitleDescription);
	}

	public void GetURLsFromPage(String searchEngineResult, ArrayList searchEngineResults, String searchEngine)
	    throws Exception
	{
		GetURLsFromPage(searchEngineResult, searchEngineResults, searchEngine, false);
	}

	/**
	 * This method parse the document and add the next url on the page to the provided ArrayList
	 */
	public void GetURLsFromPage(String searchEngineResult, ArrayList searchEngineResults, String searchEngine,
	    boolean includeTitleDescription) throws Exception
	{
		GetURLs(searchEngineResults, searchEngineResult, GetRegExPattern(), "UTF-8", includeTitleDescription,
		    kTitleDescriptionURL);
		ReplaceEntities(searchEngineResults);
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngineParser#IsLastPage(int, String, String,boolean)
	 */
	public boolean IsLastPage(int resultsCount, String nextPage, String searchEngine, boolean resultsFound)
	    throws Exception
	{
		return (!resultsFound);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String searchEngine)
	{
		// Without a name the shared mImage is used. Otherwise each name is cached separately,
		// though every entry is loaded from the same kImagePath.
		if (searchEngine == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		} else
		{
			ImageIcon image = mImageObjects.get(searchEngine);
			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(searchEngine, image);
			}
			return image;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	/** return the name of the resource(file or URL) to be opened for image icon */
	public String GetImageName(String searchEngine)
	{
		return mProperties.get(searchEngine).getImagePath();
	}

	/**
	 * Compiled on first use and then shared by all instances through the static field.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

	/**
	 * Decodes the HTML entities of each result, a URL or a URL, title and description array. The
	 * list is refilled in place, so callers holding a reference to it see the change.
	 */
	private void ReplaceEntities(ArrayList results)
	{
		for (int i = 0; i < results.size(); i++)
		{
			Object result = results.get(i);
			// Array entries are decoded element by element inside the array. Every other entry
			// must be a String or the cast throws.
			if (result instanceof String[])
			{
				String[] parts = (String[]) result;
				for (int j = 0; j < parts.length; j++)
					parts[j] = ReplaceHTMLSpecialEntities(parts[j]);
			}
			else
				results.set(i, ReplaceHTMLSpecialEntities((String) result));
		}
	}
}
