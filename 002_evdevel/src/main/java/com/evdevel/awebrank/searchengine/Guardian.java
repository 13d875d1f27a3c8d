/*
 * Builds web-search URLs for the site at kSEURL and parses its result pages into a URL list, a
 * total hit count and a next-page link, through helpers inherited from SearchEngine. GetQueryURL
 * builds the first request; ExtractURLsFromPage then collects results and saves the next link in
 * the inherited mNextPageURL, which GetQueryURL returns for any nonzero Page. The patterns live in
 * static fields, compiled on first use and shared by every instance.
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

public class Guardian extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription
{

    // default num results per page
    private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Guardian";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/guardian.gif";

	// to exclude sponsored results
	private static final String kOmitSponsoredRegEx = "<div\\s+id=\"results\">(.*?)</ul>";
	/**
	 * Its group 1 keeps only the text from the results div up to the first closing ul tag, so
	 * links after that list are not parsed.
	 */
	private static Pattern mOmitSponsoredRegEx = null;

	// expresia folosita pentru a extrage datele.
	private static final String kRegEx = "<li>\\s*<h3><a\\s+href=\"([^\"]*?)\">(.*?)</a>(?:(?:(?!<li>\\s*<h3>).)*?<p>(.*?)</p>)?";

	// expresia folosita pentru testarea paginii.
	private static Pattern mRegEx = null;

	// expresia folosita pentru a extrage URL-ul catre urmatoarea pagina.
	private static final String kNextRegEx = "html.*href=\"(.*?)\">Next";

	// expresia folosita pentru a testa daca mai exista pagini care urmeaza.
	private static Pattern mNextRegEx = null;

	// expresia folosita pentru a vedea cate rezultate sunt afisate
	private static final String kNoResultsRegEx = "\\d+\\s+\\-\\s+\\d+</span>\\s+of\\s+about\\s+<span>(.*?)</span>\\s+for";

	// the search engine name
	private static final String kSEName = "Guardian";

	/**
	 * Group 1 is the text between the spans after "of about"; for "1 - 10</span> of about
	 * <span>2,345</span> for" it captures "2,345".
	 */
	private static Pattern mNoResultsRegEx = null;

	// the search engine URL
	private static final String kSEURL = "http://www.guardian.co.uk/websearch";

	public Guardian()
	{
		AddSubSearchEngine(kSEName, kImagePath, "en", "uk", false, false, "gen");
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

	/**
	 * Built from the keys of mProperties on the first call only; sub-engines added afterwards do
	 * not show up.
	 */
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
	 * Page 1 or less gives the first-page URL; Page 2 appends "&start=10" and Page 5 "&start=40",
	 * each step being kDefaultResultsPerPage.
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
			URLQueryPage += "&start=" + (Page - 1) * kDefaultResultsPerPage;

			return new URL(URLQueryPage);
		}
	}

	public int GetPageAproximationForPosition(int poz)
	{
		return GetPageAproximationForPosition(poz, kDefaultResultsPerPage);
	}

	/**
	 * Page 0 builds the full request with the web radio choice and the UTF-8 encoded query; any
	 * other Page returns mNextPageURL without looking at the query.
	 */
	public URL GetQueryURL(Query Query, int Page, String SubEngineID) throws MalformedURLException, UnsupportedEncodingException
	{
		// transmiterea criteriului de cautare
		String UtfQuery = URLEncoder.encode(Query.GetName(), "UTF-8");
		String URLSearch = kSEURL;

		if (Page == 0)
			URLSearch += "?sitesearch-radio=web&q=" + UtfQuery + "&go-guardian=Search";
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

	/**
	 * The next link must be stored after the URLs are read so a later GetQueryURL with a nonzero
	 * Page follows it.
	 */
	public boolean ExtractURLsFromPage(String Content, ArrayList URLs, String SubEngineID) throws Exception
	{
		GetURLsFromPage(Content, URLs, SubEngineID);
		mNextPageURL = GetNext(Content, SubEngineID);

		return IsLastPage(URLs.size(), mNextPageURL, SubEngineID, true);
	}

	/**
	 * The greedy prefix makes the match land on the last link labelled Next; spaces in it become
	 * plus signs.
	 */
	public String GetNext(String Content, String SubEngineID) throws Exception
	{
		String Next = LastPage(Content, GetNextRegExPattern());

		// the last page has no next link
		if (Next != null)
			Next = Next.replaceAll("\\s+", "+");
		return GetNextWithPrefix(kSEURL, Next);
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
	 * Falls back to the whole page when the results block is not found.
	 */
	public void GetURLsFromPage(String Content, ArrayList URLs, String SubEngineID, boolean template) throws Exception
	{
		Matcher m;
		m = GetOmitSponsoredRegExPattern().matcher(Content);
		if (m.find())
			GetURLs(URLs, m.group(1), GetRegExPattern(), "UTF-8", template);
		else
			GetURLs(URLs, Content, GetRegExPattern(), "UTF-8", template);
	}

	/**
	 * Only template runs get the real end test; a false template always reports the last page.
	 */
	public boolean IsLastPage(int URLssz, String URLNext, String SubEngineID, boolean template) throws Exception
	{
		return IsLastPage(URLssz, URLNext) || !template;
	}

	public String GetName()
	{
		return kName;
	}

	/**
	 * A null id caches one shared icon in mImage; each other id gets its own icon from the same
	 * kImagePath, stored in mImageObjects on first request.
	 */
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
		return mProperties.get(SubEngineID).getImagePath();
	}

	private Pattern GetOmitSponsoredRegExPattern()
	{
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mOmitSponsoredRegEx;
	}

	/**
	 * Groups of kRegEx: 1 is the href, 2 the anchor text, 3 an optional paragraph found before the
	 * next list item with a heading.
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

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	}
}
