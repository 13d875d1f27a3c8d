/*
 * Adapts an Italian-language search portal to the SearchEngine framework: it builds query URLs,
 * reads the approximate result count and collects displayed result URLs from the HTML with four
 * regular expressions. GetQueryURL builds the first page from the query text. ExtractURLsFromPage
 * parses a page and stores the next-page link in mNextPageURL, and GetQueryURL with a non-zero
 * page number then loads that stored link, so pages must be parsed in order. GetQueryURLForPageN
 * instead computes a result offset from the page number. Sponsored blocks are cut away before URLs
 * are extracted, and the compiled patterns are static and shared by every instance.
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

public class Mediaset extends SearchEngine implements ISearchEngine,
													  ISearchEngine2,
													  ISearchEngineResults,
													  ISearchEnginePageN,
													  ISearchEngineParser
{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Mediaset";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/mediaset.gif";
    /**
     * Group 1 is the text inside <em> within each meta div, which is the address shown under a
     * result rather than the link's href.
     */
    private static final String kRegEx= "<div\\s+class=\"meta\">\\s+<em>(.*?)</em>";
    private static Pattern mRegEx;
    
    /**
     * Group 1 is the part of the Successiva link's href after its last digits-slash-two-asterisks
     * marker, up to the closing quote.
     */
    private static final String kNextRegEx = "<li\\s+class=\"next\"\\s+rel=\"next\"><a\\s+href=\"\\S+\\d+\\/\\*\\*(.*?)\">Successiva";
    private static Pattern mNextRegEx;

    /**
     * Group 1 is the figure inside <strong> after "Risultati N - M di circa". GetSearchResults
     * turns it into the count.
     */
    private static final String kNoResultsRegEx = "<html.*Risultati\\s+\\d+\\s+\\-\\s+\\d+\\s+di\\s+circa\\s+<strong>(.*?)</strong>\\s+per";
    private static Pattern mNoResultsRegEx; 
    
    /**
     * Group 1 runs from the web-results div to the first following south overture div, which
     * leaves out content outside that span.
     */
    private static final String kOmitSponsored = "<html.*<div\\s+id=\"web\\-results\">(.*?)<div\\s+class=\"overture\\s+south\">";
    private static Pattern mOmitSponsoredRegEx;
    
    private static final String kSEName = "Mediaset";
    private static final String kSEURL = "http://it.hs.search.yahoo.com";

    public Mediaset()
    {
		// This is the only AddSubSearchEngine call, so lookups by sub-engine name are expected to
		// use kSEName.
		AddSubSearchEngine(kSEName, kImagePath, "it", "it", false, false,	"gen");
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
        // Always starts from the page-0 URL, so the stored next-page link is never used here.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
            return null;
        
        if (aPageNumber <= 1)
            return url;
        
        String str = url.toString();
        // Ten results per page give an offset of (page - 1) * 10: page 3 appends &start=20. Pages
        // 0 and 1 return the bare first-page URL.
        str += "&start=" + (aPageNumber-1)*10;
        
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        // Delegates to the inherited calculation with the same 10 results per page used for the
        // start offset.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
    
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if (aPageNumber == 0)
        {
        	// The fixed parameters are appended after the encoded query exactly as written and are
        	// not derived from the arguments.
        	url += "/yhs/search?p=" + query +
        			"&ei=UTF-8&fr=yhs-mdast&yhs_ec=1&yhs_aw=1&y_b=1&b=11&yr_b=1";
        }
        else 
        {
        	// Any non-zero page loads mNextPageURL as left by the last ExtractURLsFromPage call.
        	// The query and the actual page value are ignored.
        	url = mNextPageURL;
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
        // Stored after parsing so that the next GetQueryURL call with a non-zero page follows this
        // link.
        mNextPageURL = GetNext(aPage, aSEName);
        // aNewResults is passed as true, so the answer comes only from the inherited two-argument
        // IsLastPage.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }
    
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
    	String next = LastPage(aPage, GetNextRegExPattern());
    	next = next.replaceAll("%3A", ":");
    	return next;
    }
    
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		//pull out sponsored results from page so they are not parsed
		Pattern pattern = GetOmitSponsoredRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// If the sponsored-cut pattern matches, only the web-results span is scanned. Otherwise
		// the whole page is scanned.
		if (matcher.find())
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
		else
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		// Called with the whole aResult list, whichever branch above filled it.
		ReplaceBInUrls(aResult);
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
    
    private Pattern GetOmitSponsoredRegExPattern()
    {
        // Same lazy compilation as the other patterns. The sponsored-cut pattern relies on DOTALL
        // because its span covers many lines.
        if (mOmitSponsoredRegEx == null)
        	mOmitSponsoredRegEx = Pattern.compile(kOmitSponsored, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        return mOmitSponsoredRegEx;
    }
}
