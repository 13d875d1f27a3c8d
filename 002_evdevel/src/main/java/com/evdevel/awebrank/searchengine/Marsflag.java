/*
 * Adapts one search site to the SearchEngine framework: it builds query URLs, reads the result
 * count and pulls result links out of returned HTML pages with four regular expressions.
 * GetQueryURL builds the first-page URL from the query text. ExtractURLsFromPage parses a page and
 * stores the next-page link in mNextPageURL, and a later GetQueryURL call with a non-zero page
 * number reuses that stored link, so pages must be parsed in order. GetQueryURLForPageN instead
 * builds numbered pages straight from the first-page URL. The compiled patterns live in static
 * fields shared by every instance.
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

public class Marsflag extends SearchEngine implements ISearchEngine,
													  ISearchEngine2,
													  ISearchEngineResults,
													  ISearchEnginePageN,
													  ISearchEngineParser
{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Marsflag";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/cn.gif";
    /**
     * Group 1 is the link target. The repeated non-capturing group consumes an optional redirect
     * prefix ending in &rawto=, so for a wrapped link only the text after &rawto= up to the
     * closing quote is captured.
     */
    private static final String kRegEx= "<td>\\s+<div\\s+style=\"height\\:\\d+px;overflow\\:hidden;font-size\\:\\s+\\d+px;\">\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:go2net)[.]\\S+?(?:&rawto=))*(.*?)\">";
    private static Pattern mRegEx;
    
    /**
     * Group 1 runs from just after the first digit range (such as 1-10) that follows the last
     * strong/&nbsp; header, up to </html>. Links placed before that header are therefore not
     * parsed.
     */
    private static final String kOmitSponsoredRegEx = "<html.*</strong>.....&nbsp;.*?\\d+-\\d+(.*?)</html>";
    private static Pattern mOmitSponsoredRegEx;
    
    private static final String kNextRegEx = "&nbsp;&nbsp;<font\\s+style='font-size\\:\\d+%;'><a\\s+href='(.*?)'>";
    private static Pattern mNextRegEx;

    /**
     * Group 1 is the text between the header marker and the digit range. GetSearchResults turns it
     * into the result count.
     */
    private static final String kNoResultsRegEx = "<p\\s+class=\"txtRight\"><strong>.*?</strong>.....&nbsp;.(.*?)..\\d+-\\d+";
    private static Pattern mNoResultsRegEx;    
    
    private static final String kSEName = "Marsflag";
    private static final String kSEURL = "http://www.marsflag.com/search.x";

    public Marsflag()
    {
		// This is the only AddSubSearchEngine call, so lookups by sub-engine name are expected to
		// use kSEName.
		AddSubSearchEngine(kSEName, kImagePath, "zh-CN", "cn", false, false,	"gen");
    }
    
	public String GetDisplayName(String aSearchEngine)
	{
		return kSEName;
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
		// The list is built once from the keys of mImagePaths. Names added to mImagePaths after
		// the first call do not appear in the cached list.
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
        // Always starts from the page-0 URL, so the stored next-page link is never used here.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
            return null;
        
        if (aPageNumber <= 1)
            return url;
        
        String str = url.toString();
        // Page numbers are one-based and the site's page parameter is offset by one: page 3
        // appends &page=2. Pages 0 and 1 return the bare first-page URL above.
        str += "&page=" + (aPageNumber-1);
        
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        // Delegates to the inherited calculation with 10 results per page.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
    
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // The query is UTF-8 percent-encoded even for later pages, where the result is not used.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if (aPageNumber == 0)
        	url += "?phrase=" + query + "&mode=";
        else 
        	url = mNextPageURL;
        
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
        // Stored after parsing so that the next GetQueryURL call with a non-zero page follows this
        // link.
        mNextPageURL = GetNext(aPage, aSEName);
        // aNewResults is passed as true, so the answer comes only from the inherited two-argument
        // IsLastPage.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }
    
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
    	// Takes the next-link href found by LastPage with the next pattern and joins it to kSEURL
    	// through GetNextWithPrefix.
    	return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }
    
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		//pull out sponsored results from page so they are not parsed
		Pattern pattern = GetOmitSponsoredRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// If the sponsored-cut pattern matches, only its group 1 is scanned for links. Otherwise
		// the whole page is scanned.
		if (matcher.find())
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
		else
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // Reports the last page when the inherited check says so or when the caller reports no new
        // results.
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
    }
    
    public String GetName()
    {
        return kName;
    }
    
    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses the single cached mImage.
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
    
        // Each country gets its own cache entry, but every entry is loaded from the same
        // kImagePath.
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
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}


    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }
    
    private Pattern GetOmitSponsoredRegExPattern()
    {
        if (mOmitSponsoredRegEx == null)
        	mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        return mOmitSponsoredRegEx;
    }    
    
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        	mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        return mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        	mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    } 
}
