/*
 * Builds search URLs for the Nate web search and pulls result URLs, titles and descriptions out of
 * the returned euc-kr HTML. GetQueryURL builds the first-page URL from the query text.
 * ExtractURLsFromPage parses a page and stores the page's next link in mNextPageURL, so it must
 * run before GetQueryURL is asked for any non-zero page. The regex patterns are static, compiled
 * on first use and shared by every instance.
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

public class Nate extends SearchEngine implements ISearchEngine,
												  ISearchEngine2,
												  ISearchEnginePageN,
												  ISearchEngineParser,
												  ISearchEngineTitleDescription
{
	
	/**
	 * Results per page: used for the "e" offset in GetQueryURLForPageN and for page approximation.
	 */
	static final private int kDefaultResultsPerPage = 10;
	
	/**
	 * Engine name. Used as display name, and preferences key
	 */
	static private final String kName = " Nate";
	
	/**
	 * Image path
	 */
	static final private String kImagePath = "com/evdevel/awebrank/searchengine/nate.gif";
	
	/**
	 * Title description URL information
	 */
	static private final int kTitleDescriptionURL[] = { 3, 1, 2 };
	
	/**
	 * RegExs used to get URLs. Make them static initialized. All instances will share the same object
	 */
	static private Pattern mOmitSponsoredRegEx;
	/**
	 * Pattern for one result entry, built by GetRegExPattern.
	 */
	static private Pattern mRegEx;
	static private Pattern mNextRegEx;
	
	static private final String kSEName = "Nate";
	
	public Nate()
	{
		super();
		// Registers the only sub-engine, under the name "Nate" with language ko, country kr and
		// category gen; the property getters below look up their argument under this name in
		// mProperties.
		AddSubSearchEngine(kSEName,kImagePath,"ko","kr",false,false,"gen");
	}
	
	public String GetDisplayName(String SearchEngine)
	{
		return kSEName;
	}

	public String GetCategory(String SubSearchEngine)
	{
		SearchEngineProperties pProperties = mProperties.get(SubSearchEngine);
		return pProperties.getCategory();
	}

	public String[] GetLanguage(String SubSearchEngine)
	{
		SearchEngineProperties pProperties = mProperties.get(SubSearchEngine);
		return pProperties.getLanguage();
	}

	public String[] GetCountry(String SubSearchEngine)
	{
		SearchEngineProperties pProperties = mProperties.get(SubSearchEngine);
		return pProperties.getCountry();
	}

	public boolean GetSearchInCountry(String SubSearchEngine)
	{
		SearchEngineProperties pProperties = mProperties.get(SubSearchEngine);
		return pProperties.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String SubSearchEngine)
	{
		SearchEngineProperties pProperties = mProperties.get(SubSearchEngine);
		return pProperties.isSearchInLanguage();
	}

	/**
	 * Built once from the keys of mProperties and then cached, so sub-engines added after the
	 * first call are not listed.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mProperties.keys();
			while (e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int page, String SearchEngine) throws MalformedURLException, UnsupportedEncodingException
	{

		int start = 0;
		URL url = this.GetQueryURL(query, 0, SearchEngine);
		
		if (url == null)
			return null;
		if (page <= 1)
			return url;
		
		// Offsets are 1-based: page 3 gives (3 - 1) * 10 + 1 = 21, appended as "&e=21"; pages of 1
		// or less return the first-page URL unchanged.
		start = (page - 1) * kDefaultResultsPerPage + 1;
		
		String newURL = url.toString();
		newURL += "&e=" + start;
		return new URL(newURL);
	}

	public int GetPageAproximationForPosition(int PagePosition)
	{
		return GetPageAproximationForPosition(PagePosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int pageNumber, String SearchEngine) throws MalformedURLException, UnsupportedEncodingException
	{
		String url;
		// The query is encoded in euc-kr, the same charset GetEncoding reports and the parser
		// decodes with.
		String strFilter = URLEncoder.encode(query.GetName(),"euc-kr"); // Encoding should be here the SE encoding, not default
		
		url = "http://search.nate.com/search/web.html"; 
		
		if (pageNumber == 0)
		{
			url += "?z=E&s=p&tq=&sg=&nq=&sc=&afc=&thr=tab&q=" + strFilter;
		}
		else
		{
			// Any non-zero page number ignores the query and reuses the link saved by the latest
			// ExtractURLsFromPage call.
			url = mNextPageURL;
		}

		return new URL(url);
	}

	public boolean ExtractURLsFromPage(String strPage, ArrayList results, String SearchEngine) throws Exception
	{
		GetURLsFromPage(strPage, results, SearchEngine);
		// The next link is saved after parsing so that the following GetQueryURL call can fetch
		// the next page.
		mNextPageURL = GetNext(strPage, SearchEngine);

		// Passing true leaves the result to the base IsLastPage(count, nextURL) check.
		return IsLastPage(results.size(), mNextPageURL, SearchEngine, true);
	}
	
	public String GetNext(String strPage, String SearchEngine) throws Exception
	{
		// The captured next link is prefixed with the web.html base address.
		return GetNextWithPrefix("http://search.nate.com/search/web.html", LastPage(strPage, GetNextRegExPattern()));
	}

	public void GetURLsTitleDescriptionFromPage(String strPage, ArrayList urls, String SubSearchEngine, boolean clean) throws Exception
	{
		GetURLsFromPage(strPage, urls, GetSearchEngineName(SubSearchEngine), clean);
	}
	
	public void GetURLsFromPage(String strPage, ArrayList urls, String SubSearchEngine) throws Exception
	{
		GetURLsFromPage(strPage, urls, SubSearchEngine, false);
	}
	
	public void GetURLsFromPage(String strPage, ArrayList urls, String SubSearchEngine, boolean clean) throws Exception
	{
	
		Matcher m = GetOmitSponsoredRegExPattern().matcher(strPage);
		// When the "search-list" list is found, only its contents are parsed, leaving out the page
		// content outside it; otherwise the whole page is scanned.
		if (m.find())
			GetURLs(urls,m.group(1),GetRegExPattern(),"euc-kr", clean, kTitleDescriptionURL);
		else
			GetURLs(urls,strPage,GetRegExPattern(),"euc-kr", clean, kTitleDescriptionURL);
	}
	
	public boolean IsLastPage(int URLCount, String nextURL, String SubSearchEngine, boolean last) throws Exception
	{
		// A false "last" flag always reports the last page, whatever the count and next link are.
		if (IsLastPage(URLCount,nextURL) || !last)
			return true;
		else
			return false;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String SubSearchEngine)
	{
		// A null name uses the single shared mImage; other names get their own cached icon, all
		// loaded from the same kImagePath.
		if (SubSearchEngine == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		ImageIcon imageObject = mImageObjects.get(SubSearchEngine);
		if (imageObject == null)
		{
			imageObject = GetImageIcon(kImagePath);
			mImageObjects.put(SubSearchEngine, imageObject);
		}
		return imageObject;
	}

	public String GetEncoding()
	{
		return "euc-kr";
	}

	public String GetImageName(String SubSearchEngineName)
	{
		SearchEngineProperties properties = mProperties.get(SubSearchEngineName);
		return properties.getImagePath();
		
	}
	
	/////// private methods and fields
	
	private Pattern GetOmitSponsoredRegExPattern()
	{
		// Captures, lazily, the body of the first ul with class search-list after body; DOTALL
		// lets it span lines.
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile("<body.*<ul\\s+class=(?:\"|')search\\-list(?:\"|')>(.*?)</ul>",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mOmitSponsoredRegEx;
	}
	
	private Pattern GetRegExPattern()
	{
		// Group 1 is the link text, group 2 the optional search-content description, and group 3
		// the displayed URL with any trailing ".." part dropped; kTitleDescriptionURL lists these
		// group numbers as 3, 1, 2.
		if (mRegEx == null) // static, no need for sync
			mRegEx = Pattern.compile("<li>.*?<a\\s+href=[^>]*?>\\s*(.*?)\\s*</a>.*?(?:<dd\\s+class='search\\-content'>\\s*(.*?)\\s*</dd>.*?)?<dd><a\\s+[^>]*?class='url'[^>]*?>\\s*(.*?)(?:\\.\\..*?)*\\s*</a>",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\"\\s+class='pageFunc\\s+next\\-on'\\s+title=",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegEx;
	}
}
