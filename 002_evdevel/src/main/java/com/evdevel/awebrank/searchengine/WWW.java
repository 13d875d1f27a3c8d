/*
 * Adapts one web search service that has three regional sub-engines, Estonian, Finnish and
 * Russian, to the program's search-engine interfaces. The sub-engine name picks the host, the URL
 * layout, the regular expressions that pull result links and totals from a page, and how the next
 * page is found. ExtractURLsFromPage stores the next-page link in mNextPageURL, and GetQueryURL
 * uses that stored link for Finnish and Russian pages after the first. So those pages must be
 * parsed in order before the next one is requested. Patterns are compiled lazily and cached.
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

public class WWW extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{   
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * Finds the keyword segment of a Finnish next-page path, e.g. /haku/word.offset; the unescaped
	 * dot matches any character, so it also matches "?offset".
	 */
	private static final String kRegExKWEncoded = "[/]haku[/](.*?).offset";
	private static Pattern mRegExKWEncoded = null;

	private static final String kName  = "WWW Engines";
	private static final String kWWWFI = "WWW.fi";
	private static final String kWWWRU = "WWW.ru";
	private static final String kWWW = "WWW";
	private static final String kImagePath  = "com/evdevel/awebrank/searchengine/www.gif";
	// estonian WWW
    private static final String kRegEx =
   	   "<div\\s+id\\s+=\\s+\"result\\d+\"\\s+style\\s+=.*?</a>&nbsp;\\s+<a\\s+href\\s+=\\s+\"(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:www)[.][^\"]*?(?:&amp;url=))*(.*?)(?:&amp;[^\"]*?)*\"\\s+style\\s+=\\s+\"color\\:\\s+#CC0000;";
	/**
	 * kRegEx group 1 is the result link with any redirect prefix up to &amp;url= removed and
	 * trailing &amp; parameters dropped.
	 */
	private static Pattern mRegEx;
   
    /**
     * Group 1 is everything after a closing definition list followed by a rule and two breaks, so
     * results are only searched after that divider.
     */
    private static final String kNoSponsoredResultsRegEx = "</dl>\\s*<hr>\\s*<br>\\s*<br>(.*)";
    private static Pattern mNoSponsoredResultsRegEx;
    /**
     * Group 1 is the text between the Finnish results heading and the closing html tag, which
     * keeps earlier listings out of the search.
     */
    private static final String kOmitSponsoredResultsRegExFI = "<html.*Hakutulokset\\s+Suomesta(.*?)</html>";
    private static Pattern mOmitSponsoredResultsRegExFI;
    // finnish WWW
    private static final String kRegExFI =
    	"(?:<div\\s+id='listings'>|</div>)<div\\s+class='listing'><a\\s+href=.*?</p>\\s+<span>(.*?)</span>";
    /**
     * kRegExFI captures the text of the span after each listing's paragraph, not the anchor's
     * href.
     */
    private static Pattern mRegExFI;
    /**
     * The greedy <html.* prefix makes the match settle on the last link followed by the next-page
     * text.
     */
    private static final String kNextRegExFI =
    	"<html.*href=\"(.*?)\">(?:J.rgmine|Seuraava)";
    /**
     * This and the other non-static next and count patterns are compiled once per instance rather
     * than shared.
     */
    private Pattern mNextRegExFI;
   	/**
   	 * Group 1 is the total that follows a range such as 1-10/ in the Finnish results heading.
   	 */
   	private static final String kNoResultsRegExFI =
     	"<div\\s+id='resultsCont'><p\\s+class='resstr'>Hakutulokset\\s+Suomesta\\s+\\d+\\-\\d+[/](.*?)</p>";
    private Pattern mNoResultsRegExFI;
    // russian WWW
	private static final String kRegExRU =
        "<b><a\\s+href=\"(.*?)\">";
	/**
	 * The href is captured as written and may be relative, which is why GetURLsFromPage later
	 * passes the list to AddDomainToURL with the Russian host.
	 */
	private static Pattern mRegExRU;
	private static final String kNextRegExRU =
       	"<html.*href=\"(.*?)\">Next";
	private Pattern mNextRegExRU;
   	private static final String kNoResultsRegEx =
     	"</font>\\s+leiti\\s+<font\\s+color\\s+=\\s+\"#CC0000\"><b>(.*?)</b></font>\\s+vastet";
    private Pattern mNoResultsRegEx;
        
    private static final String kSEURL = "http://search.www.ee";
   	private static final String kSEURLFI = "http://www.02.fi";
	private static final String kSEURLRU = "http://www.ru/eng/";

	
	public WWW()
	{ 
		AddSubSearchEngine(kWWW, kImagePath, "et", "ee", false, false, "gen");
		AddSubSearchEngine(kWWWFI, "com/evdevel/awebrank/searchengine/fi.gif", "fi", "fi", false, false, "gen");
		AddSubSearchEngine(kWWWRU, "com/evdevel/awebrank/searchengine/ru.gif", "ru", "ru", false, false, "gen");
	}
	
	public String GetDisplayName(String aSubSearchEngineName)
	{
		// kName has no leading space, so the base name becomes the text before the first space,
		// "WWW".
		String aSearchEngineName = null ;
		
		if ( kName.startsWith(" ") )
			aSearchEngineName = kName.substring(1);
		else
			aSearchEngineName = kName.substring(0, kName.indexOf(" ") );
		
		if (aSubSearchEngineName.indexOf(".") != -1)
			aSearchEngineName = GetDisplayName(aSearchEngineName, GetCountry(aSubSearchEngineName)[0]);
		else
			aSearchEngineName = aSubSearchEngineName;
		
		return aSearchEngineName;
	}	

	public String GetCategory(String aSubSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSubSearchEngineName);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSubSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSubSearchEngineName);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSubSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSubSearchEngineName);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSubSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSubSearchEngineName);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSubSearchEngineName)
	{
		SearchEngineProperties prop = mProperties.get(aSubSearchEngineName);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 is treated as page 1, and the number is added as &p=N to the first-page URL, e.g.
		// page 3 on the Estonian host gives ...PageNum=1&p=3.
		if (aPageNumber == 0) 
			aPageNumber = 1;
		
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
			
		String str = url.toString();
		str = str + "&p=" + aPageNumber;
		
		return new URL(str);
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// UTF-8 matches GetEncoding; every name other than the Finnish and Russian ones falls to
		// the Estonian host.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = null;
		if (aCountry.equals(kWWWFI))
			url = kSEURLFI;
		else if(aCountry.equals(kWWWRU))
			url = kSEURLRU;	
		else
			url = kSEURL;
		// The Estonian layout counts PageNum from 1, so page 0 gives PageNum=1.
		if( !aCountry.equals(kWWWFI) && !aCountry.equals(kWWWRU) ) 
			url += "/et/search/" + query + "/?SType=1&PageNum=" + (aPageNumber + 1);
		else {	
			if( aPageNumber == 0){
				if (aCountry.equals(kWWWFI))
					url += "/haku/" + query;
				else if(aCountry.equals(kWWWRU))
					url += "/index.search.html?s2f=" + query + "&slang=1";
				
			}
			else 
				url = mNextPageURL;	
		}
		return new URL(url);
	}
	
	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		String noResults = null;
		Pattern pattern = null;
		// Only the Estonian name uses its own count pattern; every other name, the Russian one
		// included, is matched against the Finnish heading, and no match yields "0".
		if (aSEName.equals(kWWW))
			pattern = GetNoResultsRegExPattern();
		else
			pattern = GetNoResultsRegExFIPattern();
		if (pattern == null)
			return "0";

		Matcher matcher = pattern.matcher(aPage);
		if (matcher.find())
		{
			noResults = matcher.group(1);
			// The captured text is handed to GetSearchResults, and its result is returned as the
			// count.
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		else
			return "0";
	}	

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// The next link is saved to mNextPageURL before the last-page check, so GetQueryURL can
		// use it for the following page.
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	private Pattern GetRegExPatternKWEncoded()
	{
		if (mRegExKWEncoded == null)
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExKWEncoded;
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{	
			
		if (aSearchEngineName.equals(kWWWFI)) 
		{
			// The next link is the text LastPage obtains from the page with the greedy Finnish
			// next-link pattern.
			String lastPage = LastPage(aPage, GetNextRegExFIPattern());
			
			// URL-encode the keyword taken from the next-page link when needed
			Matcher matcher = GetRegExPatternKWEncoded().matcher(lastPage);
			String KWEncoded = null;
			if (matcher.find())
			{
				String keyword = matcher.group(1);
				// The keyword is UTF-8 encoded only when ContainsASCIICharacters reports false for
				// it.
				if (!ContainsASCIICharacters(keyword))
					KWEncoded = URLEncoder.encode(keyword, "UTF-8");
			}
			// Without an encoded keyword, only whitespace is escaped, e.g. "/haku/a b?offset=10"
			// becomes "/haku/a%20b?offset=10" before the host is prefixed.
			if (KWEncoded == null) 
			{		
				lastPage = lastPage.replaceAll("\\s+", "%20");
				return GetNextWithPrefix(kSEURLFI, lastPage);
			}
			// The whole /haku/...offset span is rewritten with the encoded keyword and a literal
			// "?offset", which keeps the offset value that followed.
			lastPage = lastPage.replaceAll(kRegExKWEncoded, "/haku/" + KWEncoded + "?offset");
			return GetNextWithPrefix(kSEURLFI, lastPage);
		}
		else if(aSearchEngineName.equals(kWWWRU)) 
			return GetNextWithPrefix(kSEURLRU, LastPage(aPage, GetNextRegExRUPattern()));
		else
			return null;	
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		if (aSEName.equals(kWWW))
		{
			// When the divider is found, only the text after it is scanned; otherwise the whole
			// page is.
			Matcher matcher = GetNoSponsoredResultsRegExPattern().matcher(aPage);
			if (matcher.find())
				GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
			else
				GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		} else	if(aSEName.equals(kWWWRU)){
			GetURLs(aResult, aPage, GetRegExRUPattern(), "UTF-8");
			AddDomainToURL(aResult, kSEURLRU );
		}	
		else
		{
			// Any name that is neither Estonian nor Russian takes this Finnish path and scans only
			// the Finnish results section when that heading is present.
			Matcher matcher = GetOmitSponsoredResultsRegExFIPattern().matcher(aPage);
			if (matcher.find())

				GetURLs(aResult, matcher.group(1), GetRegExFIPattern(), "UTF-8");
			else
				GetURLs(aResult, aPage, GetRegExFIPattern(), "UTF-8");

		}	
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Only the Finnish engine judges the last page by the result count and next link; the
		// others get true from ExtractURLsFromPage, which passes false.
		if( aSEName.equals(kWWWFI) )
			return IsLastPage(aResultSize, aNextPageURL);
		else
			return !aNewResults;    

	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aSubSearchEngineName)
	{
		if (aSubSearchEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		// Each sub-engine has its own image path, and its icon is built once and cached by name.
		String imagePath = mImagePaths.get(aSubSearchEngineName);
		ImageIcon image = mImageObjects.get(aSubSearchEngineName);
		if (image == null)
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(aSubSearchEngineName, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngineName)
	{
		return mImagePaths.get(aSearchEngineName);
	}
 
	
	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			// estonian WWW
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
    private Pattern GetNoSponsoredResultsRegExPattern()
    {
        // Static, so the compiled divider pattern is shared by every instance.
        if (mNoSponsoredResultsRegEx == null)
            mNoSponsoredResultsRegEx = Pattern.compile(kNoSponsoredResultsRegEx, 
            		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoSponsoredResultsRegEx;
    }
    
    private  Pattern GetOmitSponsoredResultsRegExFIPattern()
    {
    	if (mOmitSponsoredResultsRegExFI == null)
    		mOmitSponsoredResultsRegExFI = Pattern.compile(kOmitSponsoredResultsRegExFI, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mOmitSponsoredResultsRegExFI;	
    }
    
    private Pattern GetRegExFIPattern()
    {
    	if (mRegExFI == null)
    		mRegExFI = Pattern.compile(kRegExFI, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mRegExFI;
    }
    
    private Pattern GetNextRegExFIPattern()
    {
    	if (mNextRegExFI == null)
    		mNextRegExFI = Pattern.compile(kNextRegExFI, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mNextRegExFI;
    }
    
    private Pattern GetNoResultsRegExFIPattern()
    {
    	if (mNoResultsRegExFI == null)
    		mNoResultsRegExFI = Pattern.compile(kNoResultsRegExFI, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mNoResultsRegExFI;
    }
    
    private Pattern GetRegExRUPattern()
    {
    	if(mRegExRU == null)
    		mRegExRU = Pattern.compile(kRegExRU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mRegExRU;
    }	
	
    private Pattern GetNextRegExRUPattern()
    {
    	if(mNextRegExRU == null)
    		mNextRegExRU = Pattern.compile(kNextRegExRU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mNextRegExRU;
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
    	// Case-insensitive and DOTALL, so the lazy capture works across line breaks.
    	if (mNoResultsRegEx == null)
    		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mNoResultsRegEx;
    }
}
