/*
 * Builds search URLs for the site at kSEURL and scrapes each returned page for its result links,
 * total hit count and next-page link, using helpers inherited from SearchEngine. A caller fetches
 * a URL from GetQueryURL or GetQueryURLForPageN, then passes the page text to
 * ExtractResultsFromPage and ExtractURLsFromPage. ExtractURLsFromPage stores the next link in the
 * inherited mNextPageURL, and GetQueryURL reads it for any Page other than 0, so a page must be
 * parsed before the next one is requested that way.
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

public class Growyn extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription
{

    // default num results per page
    private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Growyn";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/growyn.gif";
	/**
	 * Capture group numbers of kRegEx handed to GetURLs: group 1 is the result anchor's inner
	 * text, group 2 the optional paragraph after it, group 3 the text of the link paragraph.
	 */
	private static final int kTitleDescriptionURL[] = { 3, 1, 2 };

	// to exclude sponsored results
	private static final String kOmitSponsoredRegEx = "<div\\s+class=\"cntNat\">(.*?)(?:</div>\\s*</div>\\s+</div>|<div id=\"pagination\">)";
	/**
	 * Compiled on first use; its group 1 runs from the first cntNat div to either three closing
	 * div tags or the pagination div, whichever the lazy match reaches first.
	 */
	private static Pattern mOmitSponsoredRegEx = null;

	// expresia folosita pentru a extrage datele.
	private static final String kRegEx = "<div\\s+class=\"item\">\\s*<a\\s+href=\"[^>]*?>(.*?)</a>(?:(?:(?!<div\\s+class=\"item\">).)*?<p>\\s*(.*?)\\s*</p>)?.*?<p\\s+class=\"link\">(.*?)</p>";

	// expresia folosita pentru testarea paginii.
	private static Pattern mRegEx = null;

	// expresia folosita pentru a extrage URL-ul catre urmatoarea pagina.
	private static final String kNextRegEx = "html.*href=\"(.*?)\">N.sta";

	// expresia folosita pentru a testa daca mai exista pagini care urmeaza.
	private static Pattern mNextRegEx = null;

	// expresia folosita pentru a vedea cate rezultate sunt afisate
	private static final String kNoResultsRegEx = "<p\\s+class=\"results\">\\D+\\s*\\d+\\s+\\-\\s+\\d+\\s+av\\s+(.*?)\\s+resultat</p>";

	// the search engine name
	private static final String kSEName = "Growyn";

	private static Pattern mNoResultsRegEx = null;

	// the search engine URL
	private static final String kSEURL = "http://www.growyn.com/search";

	public Growyn()
	{

		AddSubSearchEngine(kSEName, kImagePath, "se", "se", false, false,
				"gen");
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
	 * Page 1 or less returns the first-page URL unchanged; higher pages append an offset of (Page
	 * - 1) times 10, so Page 3 adds "&start=20". It always passes 0 to GetQueryURL, so it never
	 * reads mNextPageURL.
	 */
	public URL GetQueryURLForPageN(Query query, int Page, String SubEngineID)
			throws MalformedURLException, UnsupportedEncodingException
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
			URLQueryPage += "&start=" + (Page - 1) * kDefaultResultsPerPage;
			return new URL(URLQueryPage);
		}
	}

	public int GetPageAproximationForPosition(int poz)
	{
		return GetPageAproximationForPosition(poz, kDefaultResultsPerPage);
	}

	/**
	 * Page 0 appends the encoded query, so "red car" becomes "?q=red+car"; any other Page returns
	 * mNextPageURL as left by the last ExtractURLsFromPage call and ignores the query.
	 */
	public URL GetQueryURL(Query Query, int Page, String SubEngineID)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// transmiterea criteriului de cautare
		String UtfQuery = URLEncoder.encode(Query.GetName(), "UTF-8");
		String URLSearch = kSEURL;
		if (Page == 0)
			URLSearch += "?q=" + UtfQuery;
		else
			URLSearch = mNextPageURL;

		return new URL(URLSearch);
	}

	/**
	 * Group 1 is the total after "av" in the results paragraph and goes to GetSearchResults;
	 * without that paragraph the answer is the string "0".
	 */
	public String ExtractResultsFromPage(String Content, String SubEngineID)
			throws Exception
	{
		Matcher m = GetNoResultsRegExPattern().matcher(Content);
		String discard = null;
		return ((m.find()) ? GetSearchResults(m.group(1)) : "" + 0);
	}

	/**
	 * Results are collected first, then the next link is stored for a later GetQueryURL; template
	 * is passed as true so the inherited two-argument IsLastPage decides.
	 */
	public boolean ExtractURLsFromPage(String Content, ArrayList URLs,
			String SubEngineID) throws Exception
	{
		GetURLsFromPage(Content, URLs, SubEngineID);
		mNextPageURL = GetNext(Content, SubEngineID);
		return IsLastPage(URLs.size(), mNextPageURL, SubEngineID, true);
	}

	/**
	 * The greedy html.* prefix makes the match settle on the last link whose text matches N.sta;
	 * whitespace runs in it become %20, and a missing link passes null on.
	 */
	public String GetNext(String Content, String SubEngineID) throws Exception
	{
		String Next = LastPage(Content, GetNextRegExPattern());

		if (Next != null)
			Next = Next.replaceAll("\\s+", "%20");
		return GetNextWithPrefix(kSEURL, Next);
	}

	public void GetURLsTitleDescriptionFromPage(String Content, ArrayList URLs,
			String SearchEngine, boolean template) throws Exception
	{
		GetURLsFromPage(Content, URLs, GetSearchEngineName(SearchEngine),
				template);
	}

	public void GetURLsFromPage(String Content, ArrayList URLs, String SubEngine) throws Exception
	{
		GetURLsFromPage(Content, URLs, SubEngine, false);
	}

	/**
	 * When the sponsored-block pattern matches, only its group 1 is parsed, otherwise the whole
	 * page; ReplaceBInUrls then runs over the entire list.
	 */
	public void GetURLsFromPage(String Content, ArrayList URLs,
			String SubEngineID, boolean template) throws Exception
	{
		Matcher m;
		m = GetOmitSponsoredRegExPattern().matcher(Content);
		if (m.find())
			GetURLs(URLs, m.group(1), GetRegExPattern(), "UTF-8",
					template, kTitleDescriptionURL);
		else
			GetURLs(URLs, Content, GetRegExPattern(), "UTF-8", template,
					kTitleDescriptionURL);
		ReplaceBInUrls(URLs);
	}

	public boolean IsLastPage(int URLssz, String URLNext, String SubEngineID,
			boolean template) throws Exception
	{
		return IsLastPage(URLssz, URLNext)
				|| !template;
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

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String SubEngineID)
	{
		return mProperties.get(SubEngineID)
				.getImagePath();
	}

	/**
	 * Each pattern getter compiles once with CASE_INSENSITIVE and DOTALL, so a dot also crosses
	 * the line breaks in fetched HTML.
	 */
	private Pattern GetOmitSponsoredRegExPattern()
	{
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitSponsoredRegEx;
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}
}
