/*
 * Queries the site at kSEURL with ISO-8859-1 encoding and scrapes result pages into a URL list, a
 * hit count and a next-page link, via inherited SearchEngine helpers. ExtractURLsFromPage parses
 * the whole page, then records the next link in the inherited mNextPageURL, which GetQueryURL
 * returns for any Page other than 0. Patterns are static, compiled lazily and shared across
 * instances.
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

public class Gulesider extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription
{

    // default num results per page
    private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Gulesider";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/gulesider.gif";

	// expresia folosita pentru a extrage datele.
	private static final String kRegEx = "<li>\\s*<h3>\\s*<a\\s+class=\"noClick\"\\s+href=\"(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?(?:/n/|[?]url=http%3a%2f%2f|http://))*([^\"]*?)\"\\s*>(.*?)</a>(?:(?:(?!<li>\\s*<h3>).)*?<p>\\s*(.*?)\\s*</p>)?";

	// expresia folosita pentru testarea paginii.
	private static Pattern mRegEx = null;

	// expresia folosita pentru a extrage URL-ul catre urmatoarea pagina.
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">(?:&gt;|Neste)";

	// expresia folosita pentru a testa daca mai exista pagini care urmeaza.
	private static Pattern mNextRegEx = null;

	// expresia folosita pentru a vedea cate rezultate sunt afisate
	private static final String kNoResultsRegEx = "<span\\s+class=\"hitCount\">(.*?)\\s+treff</span>";

	// the search engine name
	private static final String kSEName = "Gulesider";

	/**
	 * Group 1 of the count pattern is whatever precedes "treff" in the hitCount span, so "<span
	 * class="hitCount">5230 treff</span>" yields "5230".
	 */
	private static Pattern mNoResultsRegEx = null;

	// the search engine URL
	// search result xp:
	//
	// <a class="noClick"
	// href="http://kvasir.no/n/go?url=http%3a%2f%2freal.com%2f&q=real&m=2&o=7&i=8&k=30">Watch
	// TV, Listen to Radio, and Join the Movement</a>
	private static final String kSEURL = "http://www.kvasir.no";

	public Gulesider()
	{
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}

	public String GetDisplayName(String SubEngineID)
	{
		return kSEName;
	}

	public String GetCategory(String SubEngineID)
	{
		return mProperties.get(SubEngineID).getCategory();
	}

	public String[] GetLanguage(String SubEngineID)
	{
		return mProperties.get(SubEngineID).getLanguage();
	}

	public String[] GetCountry(String SubEngineID)
	{
		return mProperties.get(SubEngineID).getCountry();
	}

	public boolean GetSearchInCountry(String SubEngineID)
	{
		return mProperties.get(SubEngineID).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String SubEngineID)
	{
		return mProperties.get(SubEngineID).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration SubSE = mProperties.keys();

			while (SubSE.hasMoreElements())
			{
				mSubSearchEngineList.add(SubSE.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/**
	 * Page 1 or less returns the first-page URL; higher pages add "&offset=" with (Page - 1) times
	 * 10, so Page 4 adds "&offset=30".
	 */
	public URL GetQueryURLForPageN(Query query, int Page, String SubEngineID) throws MalformedURLException, UnsupportedEncodingException
	{
		URL URLQuery = GetQueryURL(query, 0, SubEngineID);

		if (URLQuery == null)
			return null;

		if (Page <= 1)
		{
			return URLQuery;
		}
		else
		{
			String URLQueryPage = URLQuery.toString();
			URLQueryPage += "&offset=" + (Page - 1) * kDefaultResultsPerPage;

			return new URL(URLQueryPage);
		}
	}

	public int GetPageAproximationForPosition(int poz)
	{
		return GetPageAproximationForPosition(poz, kDefaultResultsPerPage);
	}

	/**
	 * Page 0 requests kDefaultResultsPerPage results and encodes the query as ISO-8859-1, so "ø"
	 * becomes "%F8"; other pages reuse mNextPageURL.
	 */
	public URL GetQueryURL(Query Query, int Page, String SubEngineID) throws MalformedURLException, UnsupportedEncodingException
	{
		// transmiterea criteriului de cautare
		String UtfQuery = URLEncoder.encode(Query.GetName(), "iso-8859-1");
		String URLSearch = kSEURL;
		if (Page == 0)
			URLSearch += "/nettsok?pageSize=" + kDefaultResultsPerPage + "&q=" + UtfQuery;
		else
			URLSearch = mNextPageURL;

		return new URL(URLSearch);
	}

	public String ExtractResultsFromPage(String Content, String SubEngineID) throws Exception
	{
		Matcher m = GetNoResultsRegExPattern().matcher(Content);
		String discard = null;

		return ((m.find()) ? GetSearchResults(m.group(1)) : "" + 0);
	}

	public boolean ExtractURLsFromPage(String Content, ArrayList URLs, String SubEngineID) throws Exception
	{
		GetURLsFromPage(Content, URLs, SubEngineID);
		mNextPageURL = GetNext(Content, SubEngineID);

		return IsLastPage(URLs.size(), mNextPageURL, SubEngineID, true);
	}

	/**
	 * Takes the last link whose text is "&gt;" or "Neste", with no whitespace rewriting, and
	 * prefixes it through GetNextWithPrefix.
	 */
	public String GetNext(String Content, String SubEngineID) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(Content, GetNextRegExPattern()));
	}

	public void GetURLsTitleDescriptionFromPage(String Content, ArrayList URLs, String SearchEngine, boolean template) throws Exception
	{
		GetURLsFromPage(Content, URLs, GetSearchEngineName(SearchEngine), template);
	}

	public void GetURLsFromPage(String Content, ArrayList URLs, String SubEngine) throws Exception
	{
		GetURLsFromPage(Content, URLs, SubEngine, false);
	}

	/**
	 * No sponsored block is cut out here; the whole page is scanned, decoded as ISO-8859-1.
	 */
	public void GetURLsFromPage(String Content, ArrayList URLs, String SubEngineID, boolean template) throws Exception
	{
		GetURLs(URLs, Content, GetRegExPattern(), "iso-8859-1", template);
	}

	public boolean IsLastPage(int URLssz, String URLNext, String SubEngineID, boolean template) throws Exception
	{
		return IsLastPage(URLssz, URLNext) || !template;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String SubEngineID)
	{
		if (SubEngineID == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}
		else
		{
			ImageIcon II = mImageObjects.get(SubEngineID);
			if (II == null)
			{
				II = GetImageIcon(kImagePath);
				mImageObjects.put(SubEngineID, II);
			}

			return II;
		}
	}

	/**
	 * Matches the charset used to encode queries and to decode extracted URLs.
	 */
	public String GetEncoding()
	{
		return "iso-8859-1";
	}

	public String GetImageName(String SubEngineID)
	{
		return mProperties.get(SubEngineID).getImagePath();
	}

	/**
	 * Groups of kRegEx: 1 is the href after any leading redirect prefixes on hosts carrying one of
	 * the four listed labels are consumed, 2 the anchor text, 3 an optional trimmed paragraph
	 * before the next heading item.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	}

	/**
	 * Compiled once; CASE_INSENSITIVE and DOTALL let the count span match across line breaks.
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}
}
