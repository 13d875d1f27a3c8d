package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine adapter for Lastminute: builds query URLs from result offsets and scrapes result
 * links with its own URL cleanup.
 */
public class Lastminute extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
		ISearchEngineParser
{
	// number of results assumed on each page of results
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Lastminute";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/lastminute.gif";

	/**
	 * The captured group is the href of each highlighted result link.
	 */
	private static final String kRegEx = "<p>\\s+<a class=\"text_highlight\"\\s+href=\"(.*?)\">";
	private static Pattern mRegEx;

	private static final String kSEName = "Lastminute";

	private static final String kSEURL = "http://www.lastminute.com";

	public Lastminute()
	{
		this.AddSubSearchEngine(kSEName, kImagePath, "en", "uk",
				false, false,
				"gen");
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	@Override
	public String GetDisplayName(String aSearchEngine)
	{
		return kSEName;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCategory(java.lang.String)
	 */
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCategory();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetLanguage(java.lang.String)
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getLanguage();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCountry(java.lang.String)
	 */
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCountry();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInCountry(java.lang.String)
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.isSearchInCountry();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInLanguage(java.lang.String)
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.isSearchInLanguage();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();

			while (keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// Page N maps to zero-based page N-1; with N=1 the offset below is start=0&end=10.
		URL url = GetQueryURL(aQuery, aPageNumber - 1, aCountry);

		if (url == null)
		{
			return null;
		}

		String urlString = url.toString();

		return new URL(urlString);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// convert query to a URI string, subject to encoding rules, and select
		// the encoding
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;

		// Each page covers ten results: page index 2 gives start=20&end=30. This ten is written
		// here directly, not taken from kDefaultResultsPerPage.
		url += "/site/search/homepage.html?skin=engb.lastminute.com&keyword=" + query + "&category=0&start=" +
				(aPageNumber * 10) + "&end=" + ((aPageNumber + 1) * 10);

		return new URL(url);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return null;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsLastminute(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	/**
	 * Loads Lastminute specific pattern addresses
	 * @param aResult The result list
	 * @param aPage the page
	 * @param aRegEx the regex
	 * @param aEncoding the encoding
	 * @return results
	 */
	public ArrayList GetURLsLastminute(ArrayList aResult, String aPage, Pattern aRegEx, String aEncoding) throws
			Exception
	{
		try
		{
			// search the page for occurrence of the regex that will return
			// the URL
			Matcher matcher = aRegEx.matcher(aPage);
			String url = null;

			while (matcher.find())
			{
				// extract the URL from the received regex match
				url = matcher.group(1);

				if (url == null)
				{
					// group(1) is null only if the capture did not take part; treated as a parse
					// error.
					throw new Exception("Null pattern returned!");
				}

				// decode the URL
				try
				{
					// Decodes repeatedly until no '%' is left, so doubly encoded links are fully
					// unescaped; a decode failure keeps the partly decoded text.
					while (url.indexOf("%") != -1)
					{
						url = URLDecoder.decode(url, aEncoding);
					}
				}
				catch (Exception ex)
				{}

				// format the URL
				url = url.trim();
				// HTML entity and stray whitespace around slashes or line breaks are removed so
				// the link forms a usable URL.
				url = url.replaceAll("&amp;", "&");
				url = url.replaceAll(" /", "/");
				url = url.replaceAll("/ ", "/");
				url = url.replaceAll("\n", "");

				// check if not http present at the beginning of URL
				if (!url.toLowerCase().matches("\\w+://.*"))
				{
					url = kSEURL + url;
				}

				// add the URL to the list
				aResult.add(url);
			}
		}
		catch (Throwable t)
		{
			// Any failure, including from the regex or decoding, is rewrapped so callers see a
			// single exception type with the cause attached.
			throw new Exception("Error parsing page.", t);
		}

		return aResult;
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws
			Exception
	{
		return !aNewResults;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetName()
	 */
	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}
		else
		{
			ImageIcon image = mImageObjects.get(aCountry);

			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}

			return image;
		}
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetEncoding()
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * Loads the result REGEX
	 * @return the pattern
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		}

		return mRegEx;
	}

	/**
	 * Extracts the URLs from the page and tells whether it is the last page
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);

		// GetNext returns null and aNewResults is true, so this always reports "not last page".
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
}
