/*
 * Queries a Japanese search site through two sub-engines registered in the constructor, scrapes
 * result links from its EUC-JP pages and finds the link to the following page. ExtractURLsFromPage
 * parses one page, appends links to the caller's list and stores the next-page link in the
 * inherited mNextPageURL field. GetQueryURL reads that field for any page number other than 0, so
 * a page must be parsed before the next one is requested that way. GetQueryURLForPageN builds
 * numbered pages from an offset instead and never reads the stored link. The three regular
 * expressions are compiled lazily into static fields shared by all instances.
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

public class Infoseek extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
	private final static int kDefaultResultsPerPage = 10;
	private final static String  kName = "Infoseek Engines";
	/**
	 * Group 1 is the href of the first link inside the h4 heading of each div with class "data";
	 * the lazy (.*?) stops at the first closing quote.
	 */
	private final static String kRegEx = "<div\\s+class=\"data\">\\s+<h4><a\\s+href=\"(.*?)\"\\s*>";
	private static Pattern mRegEx;
	
	/**
	 * The greedy ".*" after "<html" backtracks, so group 1 is the href of the last link whose
	 * strong text holds a digit followed by "&gt;&gt;".
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\"><strong>[^>]*?\\d+[^>]*?&gt;&gt;</strong>";
	private static Pattern mNextRegEx;
	
	private static Pattern mUrlsResult;
	
	private final static String kURL = "http://search.www.infoseek.co.jp";
	
	public Infoseek()
	{
		// Both entries share flag, language and country; the name of the second ends in "google",
		// which changes both its display name and its query URL path.
		AddSubSearchEngine("Infoseek.co.jp","com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "gen");
		AddSubSearchEngine("Infoseek.co.jp.google","com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "gen");
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		String parent = null;
		// kName has no leading space, so the else branch keeps the text before its first space as
		// the parent name; a name with a leading space would instead keep everything after that
		// space.
		if (kName.startsWith(" "))
		{
			parent = kName.substring(1);
		}		
		else
		{
			parent =  kName.substring( 0, kName.indexOf( " " ) );
		}
		String displayName = aSearchEngine;
		// A name containing a dot gets a name built from the parent and its first country code,
		// and a name ending in "google" also gets a suffix, so "Infoseek.co.jp.google" takes both
		// steps.
		if (aSearchEngine.indexOf(".") != -1)
			displayName = GetDisplayName( parent, GetCountry(aSearchEngine)[0] );
		
		if (aSearchEngine.endsWith("google"))
			displayName += " (Google)";
		
		return displayName;
	}

	public String GetCategory(String aSearchEngine)
	{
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
		// Built once from the keys of mImagePaths and then cached, so sub-engines registered after
		// the first call are not listed; order is whatever the key enumeration yields.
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

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Always starts from the page-0 URL and appends an offset, for example page 3 gives
		// st=(3-1)*10=20 and page 1 gives st=0.
		URL url = GetQueryURL(aQuery,0,aCountry);
		if (url == null)
			return null;
		String pageUrl = url.toString();
		pageUrl = pageUrl + "&st=" + ((aPageNumber-1)*kDefaultResultsPerPage);
		return new URL(pageUrl);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);		
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = null;
		
		String queryName = URLEncoder.encode(aQuery.GetName(),"UTF-8");
			
		if (aPageNumber == 0)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(kURL);
			// aCountry is compared with a sub-engine name, not a country code: only the exact name
			// "Infoseek.co.jp" selects the Web path, and every other value, including the google
			// sub-engine, selects the OTitles path.
			if (aCountry.equals("Infoseek.co.jp")){
				sb.append("/Web?qt=");
				sb.append(queryName);
				sb.append("&col=OW&nc=1&lg=all&svp=SEEK&enc=EUC-JP");
			}
			else{
				sb.append("/OTitles?lk=noframes&qp=0&st=0&nh=10&col=OW&qt=");
				sb.append(queryName);
				sb.append("&svp=SEEK&svx=101963&wd=&lg=&nc=1");
			}
			
			url = new URL(sb.toString());
		}
		else
		{
			// Any page number other than 0 returns the link stored by the last ExtractURLsFromPage
			// call and ignores both aQuery and aPageNumber.
			url = new URL(mNextPageURL);
		}
		return url;
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// The size before parsing lets IsLastPage tell whether this page contributed any links.
		int previousSize = aResult.size();
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// aNewResults tells whether this page added any results to the list.
		return IsLastPage(aResult.size(),mNextPageURL,aSEName,aResult.size() > previousSize);
	
	}

	public String GetNext(String aPage, String aSEName) throws Exception
	{
		// The matched next-page link is passed together with the site root kURL to
		// GetNextWithPrefix.
		return GetNextWithPrefix(kURL,LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Matcher matcher = GetUrlFromPageResultPattern().matcher(aPage);
		
		String pUrls = null;
		if ( matcher.find() )
		{
			// only parse the part of the page after the result list marker
			pUrls = matcher.group(1);
			GetURLs(aResult, pUrls, this.GetRegExPattern(), "EUC-JP");
		}
		else
		{
			// When the start-of-list marker is absent, the whole page is scanned with the same
			// result pattern.
			GetURLs(aResult, aPage, this.GetRegExPattern(), "EUC-JP");
		}
	}
	
	

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Paging continues only if this page added links and produced a non-blank next URL; a page
		// with links but no next link, or a next link but no new links, ends it.
		return (aNewResults && aNextPageURL != null && aNextPageURL.trim().length() != 0) ? false : true ;
	}
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		// A null country shares one cached icon, while each non-null country gets its own entry in
		// mImageObjects, though every entry loads the same image.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/jp.gif");
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon("com/evdevel/awebrank/searchengine/jp.gif");
			mImageObjects.put(aCountry,image);
		}
		return image;
	}
	
	public String GetEncoding()
	{
		return "EUC-JP";
	}
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.infoseek.co.jp/Help?pg=help_addurl.html&lk=noframes&sf=1&svx=199700";
	}
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}
	
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "infoseek.html";
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		return "infoseek.gif";
	}
	
	private Pattern GetRegExPattern() 
	{
		// Compiled on first use and kept in a static field, so every instance shares one Pattern.
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() 
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}
	
	private Pattern GetUrlFromPageResultPattern() 
	{
		if (mUrlsResult == null)
		{
			// With DOTALL, group 1 holds everything from the end of the start-of-result-list
			// comment to the end of the page.
			mUrlsResult = Pattern.compile("<!--\\s+START\\s+RESULT\\s+LIST\\s+-->(.*)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mUrlsResult;
	}
}
