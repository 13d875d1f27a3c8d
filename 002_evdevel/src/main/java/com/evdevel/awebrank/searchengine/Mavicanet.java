/*
 * Adapts a web directory search to the SearchEngine framework: it builds query URLs with an
 * explicit page parameter, reads the result count and extracts listed site addresses from HTML
 * with two regular expressions. It keeps no next-page link: GetNext returns null, so every page
 * URL is computed from the query text and the page number. ExtractURLsFromPage therefore only
 * collects URLs and writes null into mNextPageURL. The compiled patterns sit in static fields
 * shared by every instance.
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

public class Mavicanet extends SearchEngine implements ISearchEngine,
													  ISearchEngine2,
													  ISearchEngineResults,
													  ISearchEnginePageN,
													  ISearchEngineParser
{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Mavicanet";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/mavicanet.gif";
    /**
     * Group 1 is the text inside the single quotes of the window.status assignment in each
     * SiteTitle link's onMouseOver handler. That text is taken as the result URL.
     */
    private static final String kRegEx= "<p\\s+class=SiteTitle><a\\s+href=.*?onMouseOver=\"window[.]status=['](.*?)['];";
    private static Pattern mRegEx;
    
    /**
     * Group 1 is everything after "Items found:" up to the next </font>. GetSearchResults turns it
     * into the count.
     */
    private static final String kNoResultsRegEx = "Items\\s+found[:]\\s+(.*?)</font>";
    private static Pattern mNoResultsRegEx;    
    
    private static final String kSEURL = "http://mavicanet.com/";

    public Mavicanet()
    {
		// This is the only AddSubSearchEngine call, so the name-based lookups below are expected
		// to receive "Mavicanet".
		AddSubSearchEngine("Mavicanet", kImagePath, "en", "pl", false, false,	"gen");
    }
    
	public String GetDisplayName(String aSearchEngine)
	{
		return "Mavicanet";
	}


	public String GetCategory(String aSearchEngine)
	{
		// Looks up the per-sub-engine properties by name. The next four getters use the same
		// lookup.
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
		// The list is built once from the keys of mImagePaths and then reused unchanged.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements(); )
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

		
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // Always starts from the page-0 URL, which carries no page parameter.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
            return null;
        
        if (aPageNumber <= 1)
            return url;
        
        String str = url.toString();
        // The page number is appended unchanged: page 3 appends &page=3. Pages 0 and 1 return the
        // first-page URL as it is.
        str += "&page=" + (aPageNumber);
        
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        // Delegates to the inherited calculation with 10 results per page.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
    
    /**
     * For a non-zero page number the query text fills the search parameter and the page
     * parameter is the zero-based page number plus one.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if (aPageNumber == 0)
        {
        	// Page 0 carries only the iss and search parameters.
        	url += "directory/eng/1.html?iss=1&search=" + query;
        }
        else 
        {
        	// For example, aPageNumber 2 produces a URL ending in page=3&curcat=&SDir=.
        	url += "directory/eng/1.html?iss=1&searchlng=&search="+ query +"&searchurl=&instspace=&sortorder1=8&fsort=&page=" + (aPageNumber + 1) + "&curcat=&SDir=";
        }
        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        if (matcher.find())
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        // When the count pattern finds nothing, the string "0" is returned rather than null.
        return "0";
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        // GetNext returns null here, so mNextPageURL is set to null after every parsed page.
        mNextPageURL = GetNext(aPage, aSEName);
        // The IsLastPage below looks only at aNewResults, and true is passed in, so this call
        // always returns false.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }
    
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
    	return null;
    }
    
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// The whole page is scanned, with no sponsored-block cut.
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // Result size and next link are ignored; only the new-results flag decides.
        return !aNewResults;
    }
    
    public String GetName()
    {
        return kName;
    }
    
    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses the single cached mImage. Any other country gets its own cached copy
        // of the same image file.
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
    
        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null)
        {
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
	
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://www.google.com/addurl/?continue=/addurl";
    }


	public String GetGroupParent(String aSubSearchEngineName)
	{
		if (aSubSearchEngineName.equals("Google"))
			return null;
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "mavicanet.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "mavicanet.gif";
	}


    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

    
    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        	mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    } 
}
