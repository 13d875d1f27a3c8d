/*
 * Builds search URLs for one Finnish-language sub engine, parses its result pages, and reports
 * images and properties to the SearchEngine base. Callers holding a country key use the methods
 * ending in 1. These resolve the key through GetSearchEngineNameAndSearchOption into an engine
 * name and option, and fall back to the key itself and option 0. The first page is a fixed URL on
 * kSEURL; later pages come either from rewriting the s2 offset in GetQueryURLForPageN or from the
 * mNextPageURL that ExtractURLsFromPage saves after each parse, so parsing and fetching must
 * alternate in that path. Each instance compiles and keeps its own three patterns.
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

public class Webinfo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
	private static final int			kDefaultResultsPerPage =    10;
	private static final String		    kName = "Webinfo Engines";
	private static final String         kWebinfo = "Webinfo";
	private static final String			kImagePath =    "com/evdevel/awebrank/searchengine/fi.gif";
	/**
	 * The optional repeated group skips redirect prefixes, each a URL whose host contains
	 * ".webinfo." and ends in "&url=", so group 1 holds the target link; the anchor must then
	 * carry a class attribute and target="new".
	 */
	private static final String     kRegEx =    "<li>\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:webinfo)[.]\\S+?(?:&url=))*(.*?)\"\\s+class=\"[^\"]*?\"\\s+target=\"new\"";
	private Pattern						mRegEx =    null;
	/**
	 * Group 1 is the href of the link whose bold text starts with "seuraavat". The greedy ".*"
	 * under DOTALL makes the last such link on the page win.
	 */
	private static final String     kNextRegEx =    "<html.*href=\"(.*?)\"><b>seuraavat";
	private Pattern						mNextRegEx =    null;
	/**
	 * Matches the Finnish "Tulokset www-sivuilta&nbsp;(N kpl)" banner. Group 1 is the raw count
	 * text.
	 */
	private static final String	    kNoResultsRegEx = "Tulokset\\s+www\\-sivuilta&nbsp;\\((.*?)\\s+kpl\\)";
	private Pattern						mNoResultsRegEx = null;
	/**
	 * Serves as the prefix for the first-page URL and for the next-page links that GetNext
	 * returns.
	 */
	private static final String     kSEURL = "http://haku2.webinfo.fi";
	
    public Webinfo()
    {
		super();
                // Registers the single sub engine with "fi" as both language and country.
                AddSubSearchEngine(kWebinfo, kImagePath, "fi", "fi", false, false, "gen");
    }
    
    public void Init()
    {
        // Hands the registration maps filled in the constructor to the base class helper.
        InitCountryLanguage(mImagePaths, mProperties);
    }
    
    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
	SearchEngine.SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
	// When the key resolves to nothing, the key itself is passed as the engine name and the option
	// is 0.
	return GetQueryURL(aQuery, aPageNumber, (senameoption == null) ? aCountry : senameoption.mSEName, (senameoption == null) ? 0 : senameoption.mOption);
    }
    
    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
	SearchEngine.SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
	return GetQueryURLForPageN(aQuery, aPageNumber, (senameoption == null) ? aCountry : senameoption.mSEName, (senameoption == null) ? 0 : senameoption.mOption);
    }
    
    public String GetNext1(String aPage, String aCountry) throws Exception 
    {
	// The key is turned into an engine name before delegating, though GetNext below does not read
	// that name.
	return GetNext(aPage, GetSearchEngineName(aCountry));
    }
    
    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception 
    {
	return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
    }        
    
    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
	GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }
        
	public String GetDisplayName(String aSearchEngine)
	{                
		return kWebinfo;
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
		int                 aOption;
        
		// The option is resolved for this engine and country first; the four-argument overload
		// builds the URL.
		aOption = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, aOption);
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		URL                 url = null;
		String              urlStr = null;
        
		url = GetQueryURL(aQuery, 0, aCountry, aOption);
		
		if (url == null) return null;
        
		// Pages 0 and 1 both return the first-page URL unchanged, still ending in "s2=0".
		if (aPageNumber <= 1){
			return url;
		}
        
		urlStr = url.toString();
		// The first-page URL already ends with "&s2=0". That value is cut off and replaced with
		// the offset for the requested page. For example, page 3 yields "...s2=60". The step of
		// 20 per page also differs from kDefaultResultsPerPage.
		urlStr =    urlStr.substring(0, urlStr.lastIndexOf("s2="));
		urlStr =    new StringBuffer(urlStr).append("s2=").append(aPageNumber * 20).toString();        
		url = new URL(urlStr);
		
		return url;
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
        int         aOption = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        
		return GetQueryURL(aQuery, aPageNumber, aCountry, aOption);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		URL         url = null;
		// Neither aCountry nor aOption changes the URL; only the query text and the page number
		// do.
		String      queryStr = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String      urlStr = kSEURL;
		
		// Page 0 builds the search URL. Any other page number returns mNextPageURL from the last
		// ExtractURLsFromPage call, and if that is still null, new URL throws
		// MalformedURLException.
		if (aPageNumber == 0){
			urlStr =    new StringBuffer(urlStr).append("/index.icf?search_string=").append(queryStr).
                                        append("&&inflects=1&s1=140&s2=0").toString();
		} else {
			urlStr = mNextPageURL;
		}
		
		url = new URL(urlStr);
		
		return url;
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
        Pattern         pattern = GetNoResultsRegExPattern();
        Matcher         matcher = pattern.matcher(aPage);
        String          noResults = null;
		
        // A page without the count banner reports "0" and does not reach GetSearchResults.
        if (matcher.find()){
            noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
        } else {
			return "0";
		}
		
        return noResults;
	}
    
    public boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String aSEName) throws Exception
    {
		// Matches are appended first, and then the next link is saved for GetQueryURL. IsLastPage
		// then sees the whole list size, including any earlier entries.
		GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName); 
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
        ImageIcon           image;
		
        // A null country shares one lazily loaded icon; each other country key caches its own icon
        // from the same kImagePath.
        if (aCountry == null){
			if (mImage == null){
				mImage = GetImageIcon(kImagePath);
			}
			
            return mImage;
		}
		
		image = mImageObjects.get(aCountry);
		
        if (image == null){
			image = GetImageIcon(kImagePath);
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
        // The matched href is passed together with kSEURL to GetNextWithPrefix; the result is what
        // ExtractURLsFromPage stores for the next page request.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        // The whole list goes to ReplaceBInUrls after matching, including entries that were
        // already in it.
        ReplaceBInUrls(aResult);
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{		
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}

    private Pattern GetRegExPattern()
    {
		// Compiled on first use per instance; both flags let the pattern span lines and ignore
		// case.
		if (mRegEx == null){
			mRegEx =    Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null){
			mNextRegEx =    Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null){
			mNoResultsRegEx =    Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegEx;
	}
}
