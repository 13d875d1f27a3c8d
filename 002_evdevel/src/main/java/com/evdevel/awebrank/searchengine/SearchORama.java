/*
 * Adapts the Search-O-Rama web search to the shared SearchEngine framework. It builds query URLs
 * and scrapes numbered result links with titles and descriptions, the total hit count and the
 * "Next" link out of the returned HTML. One sub-engine is registered under kSEName in the
 * constructor, and the per-name getters read it back from mProperties. ExtractURLsFromPage saves
 * the scraped next link in mNextPageURL, which GetQueryURL returns for every nonzero page, so
 * pages must be parsed in order. Its last-page test also reports the end whenever the caller says
 * the link is not for a results page.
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

@SuppressWarnings("serial")
public class SearchORama extends SearchEngine implements ISearchEngine,
ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
ISearchEngineParser, ISearchEngineTitleDescription
{

	public SearchORama()
	{
		super();
		// Registers the only sub-engine under kSEName; every getter that takes a name looks it up
		// in mProperties under that key.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	// SITE SPECIFIC PARAMETERS

	// SE Name
	private static final String kName = " SearchORama";

	// end SE Name

	// SE Display Name
	private static final String kSEName = "SearchORama"; // no white spaces

	@Override
	public String GetDisplayName(String name)
	{
		// The display name is fixed and differs from the key kSEName; the argument is ignored.
		return "Search-O-Rama";
	}

	// end SE Display Name

	// Search Image	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";

	// end Search Image	

	@Override
	public String GetCategory(String name)
	{
		return mProperties.get(name).getCategory();
	}

	@Override
	public String[] GetLanguage(String name)
	{
		return mProperties.get(name).getLanguage();
	}

	@Override
	public String[] GetCountry(String name)
	{
		return mProperties.get(name).getCountry();
	}

	@Override
	public boolean GetSearchInCountry(String name)
	{
		return mProperties.get(name).isSearchInCountry();
	}

	@Override
	public boolean GetSearchInLanguage(String name)
	{
		return mProperties.get(name).isSearchInLanguage();
	}

	@Override
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mProperties on the first call and cached, so sub-engines
		// added after that call are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mProperties.keys();
			while (e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}

	// end SITE SPECIFIC PARAMETERS

	// ISearencEngineResult intfc fcts

	@Override
	public String ExtractResultsFromPage(String pageStr, String engineName)
	throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(pageStr);

		// Group 1 is the total after "of" in the "Displaying x to y of total" line; without that
		// line the count is "0".
		if (matcher.find())
			return GetSearchResults(matcher.group(1)); // Number of results
		else
			return "0";
	}

	// end ISearencEngineResult intfc fcts*************************************************************************

	// ISearencEnginePageN intfc fcts
	@Override
	public URL GetQueryURLForPageN(Query query, int pageNumber, String searchEngineName)
	throws MalformedURLException, UnsupportedEncodingException
	{
		// 1 get first constructed page
		URL firstPageQueryURL = GetQueryURL(query, 0, searchEngineName);

		if (firstPageQueryURL == null)
			return null;
		// Pages 0 and 1 reuse the first-page URL; page 4 appends "&p=4" to it.
		if (pageNumber <= 1) // no adjustments are needed to the first page
			return firstPageQueryURL;

		// personalization of returned URL
		String encodedQueryURLStr = firstPageQueryURL.toString();
		encodedQueryURLStr = encodedQueryURLStr + "&p=" + pageNumber;

		return new URL(encodedQueryURLStr);
	}

	/**
	 * Ten results per page feed the inherited position-to-page estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;

	@Override
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	// end ISearencEnginePageN intfc fcts

	// ISearencEngineParser intfc fcts
	// get URL from the query
	@Override
	public	URL	GetQueryURL(Query	query,	int	pageN, String searchEngineName)	throws	MalformedURLException,	UnsupportedEncodingException
	{
		// 1	replace	spaces	and	other	special	charge
		// with	their	code
		String nameStr = query.GetName();
		String encodedQuery = URLEncoder.encode(nameStr, "UTF-8");

		// 2	construct	URL
		String baseURL = kSEURL;
		String URLStr;
		// Nonzero pages ignore the query and reuse mNextPageURL, so ExtractURLsFromPage must
		// already have parsed the preceding page.
		if(pageN == 0)
		URLStr = baseURL + "search.asp?search=" + encodedQuery
		+ "&s2=Search+the+Web";
		else
		URLStr =	mNextPageURL;

		return	new	URL(URLStr);
	}

	// collect the URLs of the page, remember the next page URL
	// and	return	whether	this	is	the	last	page

	@Override
	public	boolean	ExtractURLsFromPage(String pageStr,	ArrayList	URLList,
			String searchEngineName)	throws	Exception
	{

		// Links are appended before the next link is stored. The last-page test sees the list's
		// total size, including entries the caller passed in.
		GetURLsFromPage(pageStr,	URLList, searchEngineName);
		mNextPageURL	=	GetNext(pageStr, searchEngineName);

		return	IsLastPage(URLList.size(),mNextPageURL, searchEngineName, true);
	}


	private static final String kSEURL = "http://search-o-rama.com/";

	// get the next url every time this function is called
	@Override
	public	String	GetNext(String	pageStr,	String	searchEngineName)
	throws	Exception
	{
		// The last "Next" link is found, joined to kSEURL by GetNextWithPrefix, and stored by the
		// caller as mNextPageURL.
		String	lastPageStr = LastPage(pageStr, GetNextRegExPattern());

		return	GetNextWithPrefix(kSEURL, lastPageStr);
	}

	// get	all	URLs

	@Override
	public	void	GetURLsTitleDescriptionFromPage(String pageStr,
			ArrayList	URLList, String searchEngineName, boolean getDescription)
	throws	Exception
	{
		// The name is normalised through GetSearchEngineName before the four-argument overload
		// runs.
		searchEngineName	=	GetSearchEngineName(searchEngineName);
		GetURLsFromPage(pageStr,	URLList, searchEngineName, getDescription);
	}

	@Override
	public	void	GetURLsFromPage(String	pageStr, ArrayList	URLList, String searchEngineName)
	throws	Exception
	{
		// Plain link extraction: descriptions are not requested.
		GetURLsFromPage(pageStr, URLList, searchEngineName, false);	
	}
	
	public	void	GetURLsFromPage(String	pageStr, ArrayList	URLList, String searchEngineName, boolean getDescription)
	throws	Exception
	{
		// Each match of the result pattern goes to GetURLs with UTF-8 as the encoding;
		// getDescription is passed through unchanged.
		GetURLs(URLList,	pageStr,	GetRegExPattern(),	GetEncoding(), getDescription);
	}	

	@Override
	public	boolean	IsLastPage(int numberOfURLs,	String	nextPageURL, String searchEngine, boolean nextPageURLforResultsPage)	throws	Exception
	{
		// A false nextPageURLforResultsPage always ends paging. ExtractURLsFromPage passes true,
		// so in that call only the URL count and the next link decide.
		return	IsLastPage(numberOfURLs,	nextPageURL) || !nextPageURLforResultsPage;
	}

	// end ISearencEngineParser intfc fcts

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String searchEngineName)
	{
		ImageIcon image = null;
		// A null name returns the engine icon cached in mImage. Other names each get their own
		// cached ImageIcon in mImageObjects, all loaded from the same kImagePath.
		if (searchEngineName == null) // the image for the search engine
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			image = mImage;
		}
		else
		{
			// first check if the object exists inside the mImageObjects
			image = mImageObjects.get(searchEngineName);
			if (image == null)
			{
				// generate the ImageIcon object
				image = GetImageIcon(kImagePath);
				// add it to mImageObjects
				mImageObjects.put(searchEngineName, image);
			}
		}
		return image;
	}

	@Override
	public String GetEncoding()
	{
		return "UTF-8";
	}

	@Override
	public String GetImageName(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getImagePath();
	}

	/**
	 * Each result row gives group 1 the href and group 2 the title after a rank prefix such as "3.
	 * ". Group 3 is the description font text, which must be followed directly by the Arial font
	 * tag; rows laid out otherwise are not captured.
	 */
	private static final String kRegEx = "<tr>.*?<a\\s+href=\"([^\"]*?)\"><b>\\s+<p\\s+align=\"left\"><font[^>]*?>\\d+\\.\\s+(.*?)</font></b></a>\\s+<font[^>]*?>(.*?)</font><font face=\"Arial\">";
	private static final String kRegExUrlTitleDescription = kRegEx;

	private static Pattern mRegEx = null;

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// Compiled once into the static field and shared by all instances.
			mRegEx = Pattern.compile(kRegExUrlTitleDescription,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);		
		}
		return mRegEx;
	}

	/**
	 * The greedy ".*" backtracks from the page end, so group 1 is the href of the last link whose
	 * text starts with "Next".
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null;

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/**
	 * "Displaying 1 to 10 of 1,234 </font>" gives group 1 "1,234"; the trailing \s* keeps spaces
	 * before the tag out of the group.
	 */
	private static final String kNoResultsRegEx = "Displaying\\s+\\d+\\s+to\\s+\\d+\\s+of\\s+(.*?)\\s*</font>";
	private static Pattern mNoResultsRegEx = null;

	private Pattern GetNoResultsRegExPattern()
	{
		// Compiled on first use and kept in the static field for all instances.
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}

}
