/*
 * Builds search URLs for one sub engine on kSEURL and parses its result pages. The first page is a
 * fixed query URL. Later pages come either from a pg parameter appended in GetQueryURLForPageN or
 * from the next-page link that ExtractURLsFromPage stores in mNextPageURL after each parse.
 * ExtractURLsFromPage decides the last page itself from whether GetNext found a link, and GetNext
 * never returns null, so that check cannot fail on null. Both patterns are compiled once and kept
 * in static fields.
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

public class Webmenu extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{
	private static final int			kDefaultResultsPerPage =    10;
	private static final String			kName =     " Webmenu";
	private static final String         kSEURL =    "http://www.webmenu.com/";
	/**
	 * The href must start at "/clclicks" and run through "c2c2,,". An optional redirect prefix on
	 * the host label named in the pattern, ending in "%3Fhref%3D", is skipped, and group 1 is the
	 * target up to the next "&" or closing quote. A title attribute that is empty or blank must
	 * follow.
	 */
	private static final String         kRegEx =    "valign=top><a[^\"]*?(?:class=.*?)*href=\"(?:[/]clclicks.*?c2c2,,)(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atdmt)[.]\\S+?(?:%3Fhref%3D))*(.*?)(?:&\\S*|\").*?title=\"\\s*\">";
	private static Pattern				mRegExPattern = null;
	/**
	 * The href may be quoted or not; quotes around it are left out of the capture.
	 */
	private static final String     kNextRegEx = "<html.*href=[\"']?(.*?)[\"']?>Next";
	private static Pattern				mNextRegExPattern = null;
	
	public Webmenu()
	{
		super();
                // Registers the single sub engine with the us.gif image, language "en" and country
                // "us".
                AddSubSearchEngine("Webmenu", "com/evdevel/awebrank/searchengine/us.gif", "en", "us", false, false, "gen");
	}
        
	public String GetDisplayName(String aSearchEngine)
	{                
		return "Webmenu";
	}
	
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties  prop =  mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties  prop =  mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties  prop =  mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties  prop =  mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties  prop =  mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()	
	{
		Enumeration     en;
		
                if (mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
			en = mImagePaths.keys();
				
			while (en.hasMoreElements()){
				mSubSearchEngineList.add(en.nextElement());
			}
                }
		
		return mSubSearchEngineList;
	}
        
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		URL                 url = null;
		String              urlStr = null;
        
		url = GetQueryURL(aQuery, 0, aCountry);
		
		if (url == null) return null;
        
		// Pages 0 and 1 return the first-page URL; page 3 appends "&pg=3" after the fixed "where"
		// parameters.
		if (aPageNumber <= 1){
			return url;
		}
        
		urlStr = url.toString();
        urlStr =	new StringBuffer(urlStr).append("&pg=").append(aPageNumber).toString();
		url = new URL(urlStr);
		
		return url;
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		URL         url = null;
		String      queryStr = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String      urlStr = kSEURL;
		
		if (aPageNumber == 0){
			// The encoded query goes into "query"; "where" is sent twice, once as "web" and once
			// as "Cluster+Search".
			urlStr =	new StringBuffer(urlStr).append("?query=").append(queryStr).
							append("&sstyle=c&where=web&where=Cluster+Search").toString();
		} else {
			// mNextPageURL comes from ExtractURLsFromPage through GetNext, which has already
			// prefixed kSEURL and escaped the link.
			urlStr =    mNextPageURL;
		}
		
		url = new URL(urlStr);
		
		return url;
	}
	
    public boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String aSEName) throws Exception
    {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        mNextPageURL = GetNext(aPage, aSEName);
        // An empty next link marks the last page, and the inherited IsLastPage is not consulted
        // here.
        boolean             lastPage = (mNextPageURL.length() == 0);
        
        // aResult.size() counts the whole list, so this throws only when a page links onward and
        // the list is still empty after matching.
        if (!lastPage && aResult.size() == 0){
            throw new Exception("Empty result array.");
        }
        
        return lastPage;
    }
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
        ImageIcon           image;
		
        // A null country shares one lazily loaded icon; each other country key caches its own copy
        // of the same us.gif image.
        if (aCountry == null){
			if (mImage == null){
				mImage =    GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
			}
			
            return mImage;
		}
		
		image = mImageObjects.get(aCountry);
		
        if (image == null){
			image = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
            mImageObjects.put(aCountry, image);
		}
		
		return image;
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
		
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
        String              nextUrl = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
                
		// A null or empty match becomes "", so ExtractURLsFromPage can call length() without a
		// null check.
		if (nextUrl == null || nextUrl.length() == 0){
			nextUrl = "";
		}
        // Commas and spaces in the link are escaped before GetQueryURL builds a URL from it; for
        // example, "a b,c" becomes "a+b%2Cc".
        nextUrl = nextUrl.replaceAll(",", "%2C");
        nextUrl = nextUrl.replaceAll(" ", "+");
        
        return nextUrl;
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{		
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
    private Pattern GetRegExPattern()
    {
		// Compiled on first use and shared by all instances; both flags let the pattern span lines
		// and ignore case.
		if (mRegExPattern == null){
			mRegExPattern =    Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExPattern;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegExPattern == null){
			mNextRegExPattern =    Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegExPattern;
	}
}
