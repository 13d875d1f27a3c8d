/*
 * Adapter for the Najdi search site. It builds the first query URL and offset page URLs, and
 * parses returned HTML with three lazily compiled static regular expressions: one for result
 * links, one for the next-page link and one for the result count. It also serves the properties
 * and icon of its single sub-engine. ExtractURLsFromPage must run before GetQueryURL is asked for
 * a nonzero page, because that call reuses the next-page URL the parse stored in mNextPageURL. The
 * compiled patterns are static, so every instance shares them.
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

public class Najdi extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Number of results per page. It sets the step of the o= offset and is passed to the
	 * position-to-page estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Najdi";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/najdi.gif";
	
	//next page format:
	//http://www.najdi.si/search.jsp?q=winery&o=10
	
	private static final String kRegEx = "<li\\s+class=\"main_results\\S*\">.*?" +
									"<a\\s+class=\"main_link\"\\s+" +
									"(?:onclick=\"return clickPage[(]this, \\d+, (?:true|false)[)]\"\\s+)*" +
									"href=\"(.*?)(?:\")";
	/**
	 * Compiled once from kRegEx on first use. DOTALL lets the lazy .*? cross line breaks between
	 * the list item and its link, and any number of onclick attributes may come before href. Group
	 * 1 is the result URL.
	 */
	private static Pattern mRegEx = null;
	//group #1 - URL

	// used for next page detection
	private static final String kNextRegEx = "<html.*a\\s+href=\"(.*?)\"\\s+[^>]*?>" +
								"<span><strong>Naslednja\\s+stran</strong>";
	/**
	 * The leading greedy "<html.*" with DOTALL makes the match settle on the last link that is
	 * followed by the next-page label.
	 */
	private static Pattern mNextRegEx = null;
	//group #1 - next page URL
	
	private static final String kNoResultsRegEx = "<span\\s+class=\"main_smalltitle_red\"[^>]*?>\\s+od\\s+(.*?)" +
												  "</span>";
	/**
	 * Group 1 is the text after "od" inside the red small-title span. It is treated as the raw
	 * total count.
	 */
	private static Pattern mNoResultsRegEx = null;

	private static final String kURL = "http://www.najdi.si";
	
	private static final String kNajdi = "Najdi";

	public Najdi ()
	{
		// Registers the only sub-engine under "Najdi". The per-name getters below look their
		// properties up under that name.
		AddSubSearchEngine (kNajdi, kImagePath, "sl", "si", false, false, "gen");
	}
	
	public String GetDisplayName (String aSearchEngine)
	{
		return kNajdi;
	}
	
	public String GetCategory (String aSearchEngine)
	{
		// The lookup is keyed by sub-engine name. A name that was never registered leaves prop
		// null, and the following call then throws NullPointerException.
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
		// Built once from the keys of mImagePaths and then cached, so sub-engines added later are
		// not listed. The order follows the enumeration.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN (Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL (aQuery, 0, aCountry);
		if (url == null)
			return null;
		
		String str = url.toString();
		// Page 1 or lower adds no offset. Page 3 gives o=(3-1)*10 = 20, which is the first result
		// of the third page.
		if (aPageNumber > 1)
		{
			str += "&o=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
		}
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL (Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kURL;

		if (aPageNumber == 0)
		{
			url += "/search.jsp?q=" + query;
		}
		else
		{
			// Depends on mNextPageURL, which only ExtractURLsFromPage sets, so a nonzero page
			// number is only valid after a page has been parsed; the stored value already holds
			// kURL and is used as the whole URL.
			url = mNextPageURL;
		}
		return new URL (url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String result;
		// When the pattern does not match, the method returns "0". Otherwise the captured text
		// goes through GetSearchResults before it is returned.
		if (matcher.find())
		{
			result = null;
			result = matcher.group(1);
			result = GetSearchResults(result);
		}
		else
			return "0";
		return result;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next-page link is stored for a later GetQueryURL call with a nonzero page number. It
		// must be taken from the same page whose links were just collected.
		mNextPageURL = GetNext(aPage, aSEName);
		// false is passed for aNewResults, but this class's four-argument IsLastPage ignores that
		// flag.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// The captured link is prefixed with kURL, which is why GetQueryURL can use mNextPageURL
		// as the complete URL.
		return GetNextWithPrefix(kURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName ()
	{
		return kName;
	}

	public ImageIcon GetImage (String aCountry)
	{
		// A null country shares one icon cached in mImage. Each named country gets its own cached
		// entry in mImageObjects. Every entry is loaded from the same image path.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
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
	
	public String GetEncoding ()
	{
		return "UTF-8";
	}

	public String GetImageName (String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern ()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile (kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern ()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile (kNextRegEx,
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile (kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
}
