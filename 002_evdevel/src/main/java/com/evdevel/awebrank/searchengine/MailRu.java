/*
 * Connects the go.mail.ru web search and image search to the shared search-engine framework. It
 * builds query URLs and uses regular expressions to pull result links, the next-page link and the
 * hit-count text out of returned HTML. Property lookups are answered from maps held by the base
 * class. Both sub-engines, "Mail" and "Mail.images", live in this one class and branch on the name
 * passed in to choose their URL path and patterns. ExtractURLsFromPage saves the scraped next link
 * in mNextPageURL, and GetQueryURL returns that link for any non-zero page, so a page must be
 * parsed before the following page's URL is requested.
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

public class MailRu extends SearchEngine
			implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
			ISearchEngineParser
{
	//---Constants-----------------------------
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Mail";	
	private static final String kMailImages = "Mail.images";
	private static final String kMail = "Mail";	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/mail.gif";
	/**
	 * Captures the href of each result link inside a list item of class num, after an onclick and
	 * a target attribute; the attributes must appear in exactly this order or the page yields no
	 * URLs.
	 */
	private static final String kRegEx = "<li\\s+class=\"num\">\\s+<a\\s+onclick=\"[^\"]*?\"\\s+target=\"_blank\"\\s+href=\"(.*?)\">";
	private static Pattern mRegEx;
	/**
	 * The greedy .* after <html, with DOTALL, runs on to the last href followed by a &nbsp; and a
	 * bold sized font, so the capture is the final such link on the page.
	 */
	private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\">[^<]*?&nbsp;<font\\s+size=\"\\+\\d+\"><b>";
	private static Pattern mNextRegEx;
	private static final String kNoResultsRegEx = "<div\\s+class=\"gr_1\">[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;
	
	/**
	 * Captures the value of the pageurl parameter inside each image-box link, up to the next &.
	 */
	private static final String kRegExImages = "<div\\s+class=\"imgbox\">\\s+" +
												"<div\\s+class=\"imgpos\"><div\\s+class=\"im\"><a\\s+target=\"_blank\"\\s+href=\\S+&pageurl=(.*?)&\\S+\"\\s+onClick";
	private static Pattern mRegExImages;
	
	private static final String kNextRegExImages = "<html.*href=\"(.*?)\">.....&nbsp;<font\\s+size=\"\\+1\">";
	private static Pattern mNextRegExImages;
	
	/**
	 * Skips a first bold run made only of digits and commas and captures the next bold text as the
	 * hit count.
	 */
	private static final String kNoResultsRegExImage = "<p\\s+class=gr_1>[^<]*?<b>(?:\\d+|,)*</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExImage;
	
	/**
	 * Base for both query paths and the prefix GetNext puts before the scraped next-page link.
	 */
	private static final String kSEURl = "http://go.mail.ru";
	
	//---Methods-----------------------------
	/**
	 * Constructor for MailRu.
	 */
	public MailRu()
	{
		// Both sub-engines get the same icon and identical ru settings; these names are the keys
		// matched by every name-based branch below.
		AddSubSearchEngine( kMail, kImagePath,	"ru", "ru", false, false, "gen");
		AddSubSearchEngine( kMailImages, kImagePath,	"ru", "ru", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		// Any other name, including an unknown one, is shown as Mail.
		if(aSearchEngine.equals(kMailImages))
			return "Mail Images";
		return "Mail";
	}
	
	public String GetCategory(String aSearchEngine)
	{
		// aSearchEngine must be one of the names registered in the constructor for a property
		// record to be found.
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
		// Built once from the image-path keys and then cached, so engines added after the first
		// call are not listed.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry);
		
		if (url == null)
			return null;
		String str = url.toString();
		
		// sf is a zero-based result offset: page 1 gives sf=0, and page 3 gives (3-1)*10 = 20.
		str = str + "&sf=" + (aPageNumber - 1) * kDefaultResultsPerPage;
		
		return new URL(str);
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// The query is percent-encoded in windows-1251, the same charset this class reports from
		// GetEncoding and passes to GetURLs.
		String query = URLEncoder.encode(aQuery.GetName(), "windows-1251");
		String url = kSEURl;
		if (aPageNumber == 0)
		{
			// The image path is taken only when aCountry holds the image sub-engine name; any
			// other value gets the web search path.
			if (aCountry .equals (kMailImages))
				url += "/search_images?q=" + query;
			else
				url += "/search?q=" + query;
		}
		else
			url = mNextPageURL;
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = null;
		if(aSEName.equals(kMailImages))
			pattern = GetNoResultsRegExImagePattern();
		else
			pattern = GetNoResultsRegExPattern();
			
		Matcher matcher = pattern.matcher(aPage);

		if (matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		
		// When no hit-count text is found, the result is the string 0, not null.
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult,aSEName);
		// Saved so that the next GetQueryURL call with a non-zero page follows it.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		if(aSearchEngineName.equals(kMailImages))
			return GetNextWithPrefix(kSEURl, LastPage(aPage,GetNextRegExImagesPattern()));
		return GetNextWithPrefix(kSEURl, LastPage(aPage,GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		if(aSEName.equals(kMailImages))
			GetURLs(aResult,aPage, GetRegExImagesPattern(), "windows-1251");
		else
			GetURLs(aResult,aPage, GetRegExPattern(), "windows-1251");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// The name and new-results flag are ignored; only the count and the next link are passed
		// on.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses one shared icon, while each other country gets its own cached icon,
		// all loaded from the same path.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image =  mImageObjects.get(aCountry);
		if(image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return "windows-1251";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	private Pattern GetRegExPattern()
	{
		// Compiled on first use and kept in a static field, as are the other five patterns below.
		if(mRegEx == null)
				mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
				mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
				mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
	
	private Pattern GetRegExImagesPattern()
	{
		if(mRegExImages == null)
				mRegExImages = Pattern.compile(kRegExImages, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mRegExImages;
	}
	
	private Pattern GetNextRegExImagesPattern()
	{
		if(mNextRegExImages == null)
				mNextRegExImages = Pattern.compile(kNextRegExImages, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mNextRegExImages;
	}
	
	private Pattern GetNoResultsRegExImagePattern()
	{
		if(mNoResultsRegExImage == null)
				mNoResultsRegExImage = Pattern.compile(kNoResultsRegExImage, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		return mNoResultsRegExImage ;
	}
}
