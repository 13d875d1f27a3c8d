/*
 * Adapts the SearchEurope directory to the shared SearchEngine framework. It builds query URLs,
 * then uses three regular expressions to pull result links, titles and optional descriptions, the
 * total hit count and the next-page link out of the returned HTML. The constructor registers one
 * sub-engine under kSEName, and the per-name getters read its settings back from mProperties.
 * ExtractURLsFromPage stores the scraped next link in mNextPageURL, and GetQueryURL returns that
 * link for any nonzero page, so each page must be parsed before the following one is requested.
 * The compiled patterns are static, built on first use and shared by all instances.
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
public class SearchEurope extends SearchEngine implements ISearchEngine,
ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
ISearchEngineParser, ISearchEngineTitleDescription
{

	public SearchEurope()
	{
		super();
		// Registers the single sub-engine under kSEName; the getters below look their values up in
		// mProperties by that same key.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	// SITE SPECIFIC PARAMETERS

	// SE Name
	private static final String kName = " SearchEurope";

	// end SE Name

	// SE Display Name
	private static final String kSEName = "SearchEurope"; // no white spaces

	@Override
	public String GetDisplayName(String name)
	{
		// Returns the registry key whatever name is passed, since only one sub-engine is
		// registered.
		return kSEName;
	}

	// end SE Display Name

	// Search Image	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/searcheurope.gif";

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
		// Built from the keys of mProperties on the first call and cached, so sub-engines added
		// after that call do not appear in the returned list.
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

		// Without the "sites" link the page reports "0" results.
		if (matcher.find())
			return GetSearchResults(matcher.group(1)); // Number of results
		else
			return "0";
	}
	// end ISearencEngineResult intfc fcts***********************************************************************

	// ISearencEnginePageN intfc fcts
	@Override
	public URL GetQueryURLForPageN(Query query, int pageNumber, String searchEngineName)
	throws MalformedURLException, UnsupportedEncodingException
	{
		// 1 get first constructed page
		URL firstPageQueryURL = GetQueryURL(query, 0, searchEngineName);
		if (firstPageQueryURL == null)
			return null;

		// Pages 0 and 1 both map to the plain first-page URL; for page 3 the result is that URL
		// with "&nh=3" appended.
		if (pageNumber <= 1) // no adjustments are needed to the first page
			return firstPageQueryURL;
		String encodedQueryURLStr = firstPageQueryURL.toString(); 
		encodedQueryURLStr = encodedQueryURLStr + "&nh=" + pageNumber;   

		return new URL(encodedQueryURLStr);
	}

	/**
	 * Page size handed to the inherited position-to-page estimate.
	 */
	private static final int kDefaultResultsPerPage = 25;

	@Override
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	// end ISearencEnginePageN intfc fcts

	// ISearencEngineParser intfc fcts

	// get URL from the query
	@Override
	public	URL	GetQueryURL(Query	query,	int	pageN, String searchEngineName)	throws MalformedURLException,	UnsupportedEncodingException
	{			
		// 1	replace	spaces	and	other	special	charge	with	their	code
		String nameStr = query.GetName();
		// URLEncoder form-encodes the terms, so "red car" becomes "red+car" and the first-page URL
		// ends in "&type=keyword&query=red+car".
		String encodedQuery = URLEncoder.encode(nameStr, "UTF-8");																					 

		// 2	construct	URL
		String baseURL = kSEURL;
		String URLStr;
		// Only page 0 is built from the query; any other pageN returns the link saved by the last
		// ExtractURLsFromPage call, so that call must have parsed the previous page first.
		if(pageN == 0)
		URLStr =	baseURL +
		"search.cgi?mh=25&bool=and&d=1&From=Search&type=keyword&query=" +
		encodedQuery;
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

		// Order matters: this page's links are appended before the next link is saved. The
		// last-page test uses the list's size afterwards, which includes any entries the caller
		// passed in.
		GetURLsFromPage(pageStr,	URLList, searchEngineName);
		mNextPageURL	=	GetNext(pageStr, searchEngineName);

		return IsLastPage(URLList.size(),mNextPageURL, searchEngineName, true); 
	}

	private static final String kSEURL = "http://www.searcheurope.com/cgi-bin/links/";

	// get the next url every time this function is called
	@Override
	public	String	GetNext(String	pageStr,	String	searchEngineName)
	throws	Exception
	{
		// The captured link is joined to kSEURL by GetNextWithPrefix, and the result becomes the
		// next mNextPageURL.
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
	public	void	GetURLsFromPage(String	pageStr, ArrayList	URLList, String searchEngineName)	throws	Exception
	{
		// Plain link extraction: descriptions are not requested.
		GetURLsFromPage(pageStr,	URLList, searchEngineName, false);
	}
	
	public void GetURLsFromPage(String pageStr, ArrayList	URLList, String searchEngineName, boolean getDescription) throws	Exception
	{
		// All matches of the result pattern go to GetURLs with UTF-8 as the page encoding;
		// getDescription is passed through unchanged.
		GetURLs(URLList,	pageStr,	GetRegExPattern(),	GetEncoding(), getDescription);
	}

	@Override
	public	boolean	IsLastPage(int numberOfURLs, String	nextPageURL, String engineName, boolean nextPageURLforResultsPage) throws	Exception
	{
		// Only the URL count and the next link decide; the engine name and the results-page flag
		// are not consulted here.
		return	IsLastPage(numberOfURLs, nextPageURL);
	}

	// end ISearencEngineParser intfc fcts

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String searchEngineName)
	{
		ImageIcon image = null;
		// A null name asks for the engine's own icon, cached in mImage. Any other name gets its
		// own cached ImageIcon in mImageObjects, each loaded from the same kImagePath.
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

	public String GetImageName(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getImagePath();
	}

	/**
	 * Group 1 is the result href, group 2 the trimmed link text and group 3 the optional
	 * description inside the linktextdesc font; each match ends at the green font after the entry.
	 * DOTALL lets a match span lines, and the lazy quantifiers stop it at the nearest closing
	 * tags.
	 */
	private static final String kRegEx = "<li><a\\s+rel=\"nofollow\"\\s+target=\"_top\"\\s+class=\"link\"\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>.*?(?:<font class=\"linktextdesc\">\\s*(.*?)\\s*</font>.*?)?<font[^>]*?color=green>";
	private static Pattern mRegEx = null;

	private Pattern GetRegExPattern()
	{
		// Compiled on first use and kept in the static field, so all instances share one Pattern.
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mRegEx;
	}

	/**
	 * With DOTALL the greedy ".*" after "html" backtracks from the end of the page, so group 1 is
	 * the href of the last link labelled "[>>]".
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\">\\[>>\\]";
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
	 * For "<a href="#sites"><strong>1,234 sites</a>" group 1 is "1,234".
	 */
	private static final String kNoResultsRegEx = "<a\\s+href=\"#sites\"><strong>(.*?)\\s+sites</a>";
	private static Pattern mNoResultsRegEx = null;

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
