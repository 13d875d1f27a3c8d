/*
 * Adapts one web search site to the search-engine framework: it builds query URLs and scrapes
 * result HTML with regular expressions for the result count, the result links with titles and
 * optional descriptions, and the next-page link. A caller gets a URL from GetQueryURL or
 * GetQueryURLForPageN, fetches it, then passes the page to ExtractURLsFromPage, which collects
 * results and stores the next-page link in mNextPageURL. GetQueryURL returns that stored link for
 * any non-zero page number, so fetching and extracting must alternate in that order. The four
 * patterns are compiled on first use into static fields shared by all instances.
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

public class Kazzoom extends SearchEngine implements ISearchEngine, 
													 ISearchEngine2, 
													 ISearchEngineResults,
													 ISearchEnginePageN, 
													 ISearchEngineParser,
													 ISearchEngineTitleDescription
{


	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Kazzoom";
	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/kazzoom.gif";
	     
	/**
	 * Group 1 captures everything from the end of the opening tag of a centered table up to the
	 * first "&lt;&nbsp;" after it; GetURLsFromPage scans only that slice when it is found.
	 */
	private static final String kOmitSponsoredRegEx =                            //
	                                               "<table[^>]*?" + //
	                                               "align=\"center\">" + //
	                                               "(.*?)" + //
	                                               "&lt;&nbsp;";
	private static Pattern mOmitSponsoredRegEx = null;

	/**
	 * Each result starts at a br or p tag followed by a link; group 1 is the href and group 2 the
	 * trimmed anchor text. The optional tail captures into group 3 the text between the next two
	 * br tags, and its lookahead stops that tail from running past the start of the following
	 * result link, so a result without a description leaves group 3 unset.
	 */
	private static final String kRegEx =                                     //
	                                   "" + //
	                                   "(?:<br>|<p>\\s*)" + //
	                                   "<a\\s+href=\"(.*?)\"\\s+target=\"_blank\">" + //
	                                   "\\s*(.*?)\\s*" + //
	                                   "</a>" + //
	                                   "(?:" + //
	                                      "(?:(?!(?:<br>|<p>\\s*)<a\\s+href=).)*?<br>" + //
	                                      "\\s*(.*?)\\s*" + //
	                                      "<br>" + //
	                                   ")?";
	private static Pattern mRegEx = null;

	/**
	 * The greedy prefix makes the match settle on the last href before the "Next" label rather
	 * than the first link on the page.
	 */
	private static final String kNextRegEx =                            //
	                                       "html.*href=\"(.*?)\">" + //
	                                       "<small>Next";
	private static Pattern mNextRegEx = null;

	/**
	 * Group 1 is the text between "Found" and "results", for example "1,234" from "Found 1,234
	 * results"; the greedy prefix settles on the last "Found" in the body.
	 */
	private static final String kNoResultsRegEx =                      //
	                                            "<body.*Found" + //
	                                            "\\s+" + //
	                                            "([^<]*?)" + //
	                                            "\\s+" + //
	                                            "results";
	private static Pattern mNoResultsRegEx = null;

	private static final String kSEName = "Kazzoom";
	private static final String kSEURL = "http://www.kazzoom.com";

	public Kazzoom()
	{
		// Registers a single sub-engine under kSEName, which fills mProperties so the per-name
		// getters below can look up "Kazzoom".
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String sename)
	{
		return kSEName;
	}

	public String GetCategory(String sename)
	{
		return mProperties.get(sename).getCategory();
	}
	public String[] GetLanguage(String sename)
	{
		return mProperties.get(sename).getLanguage();
	}
	public String[] GetCountry(String sename)
	{
		return mProperties.get(sename).getCountry();
	}
	public boolean GetSearchInCountry(String sename)
	{
		return mProperties.get(sename).isSearchInCountry();
	}
	public boolean GetSearchInLanguage(String sename)
	{
		return mProperties.get(sename).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the keys of mProperties; sub-engines added after the first
		// call do not appear in it.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration engines = mProperties.keys();
			while(engines.hasMoreElements())
			{
				mSubSearchEngineList.add(engines.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	

	public URL GetQueryURLForPageN(Query query, int pageno, String sename)
		throws MalformedURLException, UnsupportedEncodingException
	{
		int pageNumber = 0; // build the first page URL
		URL result = null;

		// Page 0 always yields the keyword URL, so this method never depends on mNextPageURL.
		result = GetQueryURL(query, pageNumber, sename);

		if (result == null)
			return null;

		// Page numbers of 0, 1 or less all map to the plain first-page URL; page 3, for example,
		// gets "&page=3" appended.
		if (pageno <= 1)
			return result;

		String url = result.toString();

		// append the page number at the end of the URL
		String urlPageN = url + "&page=" + pageno;

		return new URL(urlPageN);
	}

	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * A non-zero pageNumber ignores the query and returns mNextPageURL, so ExtractURLsFromPage must
	 * have run on the previous page first; if no next link was found that field may be null.
	 */
	public URL GetQueryURL(Query query, int pageNumber, String sename)
		throws MalformedURLException, UnsupportedEncodingException
	{

		String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8");

		String url = kSEURL;

		if (0 == pageNumber)
		{	
			// first page
			url =
				kSEURL
					+ "/search.php?username=\u0026keywords="
					+ encodedQuery
					+ "\u0026submit.x=0\u0026submit.y=0\u0026submit=Search";
		}
		else
		{
			// next page
			url = mNextPageURL;
		}
	
		return new URL(url);
	}

	public String ExtractResultsFromPage(String page, String sename)
		throws Exception
	{

		String results = "0";

		// When the count text is missing, the result stays "0" instead of failing.
		Matcher matcher = GetNoResultsRegExPattern().matcher(page);
		if(matcher.find())
		{
			results = GetSearchResults(matcher.group(1));
		}
		

		return results;
	}

	public boolean ExtractURLsFromPage(String page,
		ArrayList results,
		String sename)
		throws Exception
	{

		GetURLsFromPage(page, results, sename);

		// The next-page link is stored here so the following GetQueryURL call with a non-zero
		// pageNumber can use it.
		mNextPageURL = GetNext(page, sename);

		// wantDescriptions is passed as true here, so the outcome rests only on the URL count and
		// whether a next link was found.
		return IsLastPage(results.size(), mNextPageURL, sename, true);
	}

	public String GetNext(String page, String sename) throws Exception
	{
		return LastPage(page, GetNextRegExPattern());
	}

	public void GetURLsTitleDescriptionFromPage(String page,
		ArrayList results,
		String sename,
		boolean wantDescriptions)
		throws Exception
	{
		// The name is normalized before it reaches the four-argument overload.
		sename = GetSearchEngineName(sename);
		GetURLsFromPage(page, results, sename, wantDescriptions);
	}

	public void GetURLsFromPage(String page, ArrayList results, String sename)
		throws Exception
	{
		GetURLsFromPage(page, results, sename, false);
	}

	public void GetURLsFromPage(String page,
		ArrayList results,
		String sename,
		boolean wantDescriptions)
		throws Exception
	{
		String strippedPage = page;
		Pattern pattern = GetOmitSponsoredRegExPattern();
		Matcher matcher = pattern.matcher(strippedPage);

		// eliminate the non-relevant sponsored links block
		if(matcher.find())
		{
			// Only the captured slice is scanned, which drops the page content outside it; if the
			// table is not found the whole page is scanned.
			strippedPage = matcher.group(1);
			GetURLs(results, strippedPage, GetRegExPattern(), "UTF-8", wantDescriptions);
		} else
			GetURLs(results, page, GetRegExPattern(), "UTF-8", wantDescriptions);
	}

	public boolean IsLastPage(int numURLs,
		String nextPage,
		String sename,
		boolean wantDescriptions)
		throws Exception
	{
		// A false wantDescriptions always reports the last page, whatever the count or next link.
		return IsLastPage(numURLs, nextPage) || !wantDescriptions;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String sename)
	{
		// A null name uses one shared cached icon; any other name gets its own cache entry,
		// although every entry loads the same image path.
		if(sename == null)
		{
			if(mImage==null) 
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon img = mImageObjects.get(sename);
			if(img == null){
				img = GetImageIcon(kImagePath);
				mImageObjects.put(sename, img);
			}
			return img;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String sename){
		return mProperties.get(sename).getImagePath();
	}

	private Pattern GetOmitSponsoredRegExPattern() {
		// Each pattern is compiled case-insensitive with DOTALL, so its wildcards also cross line
		// breaks in the HTML.
		if (mOmitSponsoredRegEx == null)
		{
			mOmitSponsoredRegEx =
				Pattern.compile(kOmitSponsoredRegEx, //
																Pattern.CASE_INSENSITIVE
																		| Pattern.DOTALL);
		}
		return mOmitSponsoredRegEx;
	}

	private Pattern GetRegExPattern()
	{
		if(mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
