/*
 * Queries a bookmark-topic site for a term and parses its UTF-8 result pages into URLs, with
 * titles and optional descriptions. A query becomes a topic path with the page number inside it.
 * ExtractURLsFromPage collects matches and stores the next link in mNextPageURL, which GetQueryURL
 * returns for any page number other than 0. The patterns are compiled lazily into static fields.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Xmarks extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	static private final int kDefaultResultsPerPage = 10;
    private static final String kName = " Xmarks";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/xmarks.gif";
    private static final String kSEName = "Xmarks";
    private static final String kSEURL = "http://www.xmarks.com";

    public Xmarks()
    {		
    	AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

	public String GetDisplayName(String seName) 
	{
		return kSEName;
	}

	public String GetCategory(String seName)
	{
		return mProperties.get(seName).getCategory();
	}
	
	public String[] GetLanguage(String seName)
	{
		return mProperties.get(seName).getLanguage();
	}
	
	public String[] GetCountry(String seName)
	{
		return mProperties.get(seName).getCountry();
	}
	
	public boolean GetSearchInCountry(String seName)
	{
		return mProperties.get(seName).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String seName)
	{
		return mProperties.get(seName).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for(Enumeration e = mProperties.keys(); e.hasMoreElements();)
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int nResultPageN, String seInfo) 
		throws MalformedURLException, UnsupportedEncodingException 	
	{
		// Page 0 yields the fresh topic URL; its "/sites/1/" segment is then rewritten for later
		// pages.
		URL url = GetQueryURL(query, 0, seInfo);
		if (url == null)
			return null;
		
		if (nResultPageN <= 1)  
			return url;

		// For page 3, "/topic/sites/1/term?created=all" becomes "/topic/sites/3/term?created=all";
		// pages 0 and 1 returned the URL unchanged above.
		String newUrl = url.toString().replaceAll("/sites/\\d+/", "/sites/" + (nResultPageN) + "/");
		return new URL(newUrl);
	}

	public int GetPageAproximationForPosition(int pos) 
	{
		return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int nResultPageN, String seInfo)
		throws MalformedURLException, 	UnsupportedEncodingException 
	{
		//http://www.xmarks.com/topic/sites/1/food-and-drinks?created=all
		String rawQuery = URLEncoder.encode(query.GetName(),"UTF-8");
		String sURL = 
		    (nResultPageN == 0 
		    	? 
		    	kSEURL + "/topic/sites/1/" + rawQuery + 
		    	"?created=all"
		    	: 
		    	mNextPageURL);
		return new URL(sURL);
	}

	public boolean ExtractURLsFromPage(String page, ArrayList urls, String seName) throws Exception 
	{
		GetURLsFromPage(page, urls, seName);
		mNextPageURL = GetNext(page, seName);

		// Passing true makes the override below depend only on the base result-count and next-link
		// check.
		return IsLastPage(urls.size(), mNextPageURL, seName, true);
	}

	public String GetNext(String page, String seInfo) throws Exception 
	{
		// A link found by the next-page pattern is prefixed with the site root before it is
		// stored.
		return super.GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}
	
	public void GetURLsTitleDescriptionFromPage(String strPage, ArrayList aURLs, String seInfo, boolean getDescription) 
		throws Exception 
	{
		// The key is mapped to an engine name first; the description flag decides whether group 3
		// is collected.
		GetURLsFromPage(strPage, aURLs, GetSearchEngineName(seInfo), getDescription);
	}

	public void GetURLsFromPage(String page, ArrayList newUrls, String seInfo) throws Exception {
		GetURLsFromPage(page, newUrls, seInfo, false);
	}
	
	public void GetURLsFromPage(String page, ArrayList newUrls, String seName, boolean getDescription) throws Exception {
		GetURLs(newUrls, page, GetRegExPattern(), "UTF-8", getDescription);
	}

	@Override
	public boolean IsLastPage(int aNumberOfFoundURLs, String sNext, String seInfo, boolean isLastRequestSuccededNotAvailable) throws Exception {
		// A false flag always ends paging, whatever the count or next link.
		return	IsLastPage(aNumberOfFoundURLs, sNext)
				|| !isLastRequestSuccededNotAvailable;
	}
	
	/**
	 * Group 1 is the link href, group 2 the title text, group 3 an optional description; the
	 * lookahead keeps the description from running into the next title span.
	 */
	private final static String kRegEx =
	       "<span\\s+class=\"title\">\\s+"+

		       "<span\\s+class=\"ugc\"><a\\s+href=\"" + "([^\"]*?)\"[^>]*?>"  + "(.*?)" + "</a>"+
		   "(?:(?:(?!<span\\s+class=\"title\">).)*?"+

			   "<div\\s+class=\"description\">\\s*"+
		   
		   		"<span\\s+class=\"ugc\">\\s*"+
		   		
		   		"(.*?)" + // desc
		    		    		   
		   "\\s*</span>)?"; 
		
	private static Pattern mRegEx = null; 
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null) 
			mRegEx = Pattern.compile(kRegEx,
					Pattern.CASE_INSENSITIVE |
					Pattern.DOTALL
					) ;
		return mRegEx;
	}
	
	//*** GetNext ***
	private static final String kNextRegEx = "html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null; 
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null) 
			mNextRegEx = Pattern.compile(kNextRegEx, 
					Pattern.CASE_INSENSITIVE |
					Pattern.DOTALL
					);
		return mNextRegEx;
	}
	
    //*** GetImage ***
	public ImageIcon GetImage(String seInfo)
	{
		// A null key returns one shared icon; other keys cache an icon each, all from kImagePath.
		if (seInfo == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon imageIcon = mImageObjects.get(seInfo);
		if (imageIcon == null) 
		{
			imageIcon = GetImageIcon(kImagePath);
			mImageObjects.put(seInfo, imageIcon);
		}
		return imageIcon;
	}
	
	public String GetName()
	{
		return kName;
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String seName)
	{
		return mProperties.get(seName).getImagePath();
	}
	
}
