/*
 * Adapts the BaziBaza web search to the shared SearchEngine framework: it builds query URLs, and
 * it parses result pages with three regular expressions for result links, the next-page link and
 * the total result count. The constructor registers a single sub-engine whose properties the Get*
 * accessors read back. ExtractURLsFromPage stores the next-page link in mNextPageURL, and
 * GetQueryURL reads it back for any nonzero start. Pages must therefore be parsed in order before
 * later pages are requested.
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

public class BaziBaza extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
    private static final int kDefaultResultsPerPage = 10;   
    private static final String kName = " BaziBaza"; //SearchEngine's name
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/bazibaza.gif"; // SearchEngine's image name
    /**
     * Group 1 is the result href, group 2 the link title and group 3 the paragraph text after it.
     * A trailing " - (digits…" suffix inside the anchor is left out of the title.
     */
    private static final String kRegExUrlTitleDescription = "<li[^>]*?>\\s+<p>(?:<strong>)*<a\\s+href=\"([^\"]*?)\"\\s+[^>]*?>(.*?)(?:\\s*\\-\\s+\\(\\d+.*?)*</a>(?:</strong>)*</p>\\s*<p[^>]*?>\\s*(.*?)\\s*</p>";
    /**
     * Compiled on first use by GetRegExPattern and shared by all instances, as are the other two
     * static patterns.
     */
    private static Pattern mRegEx;
    /**
     * DOTALL lets the greedy ".*" span lines and back off from the end. The capture is the href
     * nearest before the "Next" link text that can still reach it.
     */
    private static final String kNextRegEx = "html.*href=\"(.*?)\">Next";
    private static Pattern mNextRegEx;
    /**
     * Group 1 holds the total shown in "of about <strong>N</strong> pages".
     */
    private static final String kNoResultsRegEx = "of\\s+about\\s+<strong>(.*?)</strong>\\s+pages";
    private static Pattern mNoResultsRegEx;
    private static final String kSEName = "BaziBaza";
    private static final String kSEURL = "http://media.bazibaza.com";
    
    public BaziBaza ()
    {
        // Registers the only sub-engine under kSEName. GetSubSearchEngineList and the property
        // getters depend on this entry in mProperties.
        AddSubSearchEngine (kSEName, kImagePath, "en", "us", false, false, "gen");
    }
        
    public String GetDisplayName (String subSearchEngine)
    {
        return kSEName;
    }
    
    public String GetCategory (String subSearchEngine)
    {
        // The property getters look up the key in mProperties, so they only find the name
        // registered in the constructor.
        return mProperties.get (subSearchEngine).getCategory();
    }
    
    public String[] GetLanguage (String subSearchEngine)
    {
        return mProperties.get (subSearchEngine).getLanguage();
    }
    
    public String[] GetCountry (String subSearchEngine)
    {
        return mProperties.get (subSearchEngine).getCountry();
    }
    
    public boolean GetSearchInCountry (String subSearchEngine)
    {
        return mProperties.get (subSearchEngine).isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage (String subSearchEngine)
    {
        return mProperties.get (subSearchEngine).isSearchInLanguage();
    }
    
    public ArrayList GetSubSearchEngineList()
    {
        // The list is built from mProperties once and cached. Sub-engines added after the first
        // call do not appear in it.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration enumeration = mProperties.keys();
            while (enumeration.hasMoreElements( ))
                mSubSearchEngineList.add (enumeration.nextElement());
        }
        return mSubSearchEngineList;
    }
    
    public URL GetQueryURLForPageN (Query query, int n, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        // Always starts from the first-page URL and never from the stored next link, so paging
        // here works without earlier parsing.
        URL searchURL = GetQueryURL (query, 0, subSearchEngine);
        if (searchURL == null) 
            return null;
        // Page 1 and lower values return the plain query URL.
        if (n <= 1) 
            return searchURL;
        
        String searchURLString;
        searchURLString = searchURL.toString();
        // For example, query "foo" and n=3 give ".../index.php?KEYWORDS=foo&search_mode=all&N=3".
        searchURLString = searchURLString + "&N=" + n;
        return new URL(searchURLString);
    }

    
    public int GetPageAproximationForPosition(int position)
    {
    	// Assumes 10 results per page when mapping a position to a page.
    	return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    
    public URL GetQueryURL (Query query, int startResultsFrom, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        URL searchURL;
        String narrowedQuery;
        String searchURLString;
        String SEURL = kSEURL;
        // URL-encoded as UTF-8, so "a b" becomes "a+b".
        narrowedQuery = URLEncoder.encode (query.GetName(), "UTF-8");
        
        if (startResultsFrom == 0)
        {
            searchURLString = SEURL + "/index.php?KEYWORDS=" + narrowedQuery + "&search_mode=all";
        }
        else
        {
            // Any nonzero start reuses the link saved by the last ExtractURLsFromPage call. The
            // numeric value itself is ignored.
            searchURLString = this.mNextPageURL;
        }
        searchURL = new URL (searchURLString);
        return searchURL;
    }
    
    public String ExtractResultsFromPage (String pageContents, String subSearchEngine) throws Exception
    {
        Matcher regExMatcher = GetNoResultsRegExPattern().matcher(pageContents);
        String result = null;
        if (regExMatcher.find())
        {
            // The captured count text goes to GetSearchResults for conversion.
            result = GetSearchResults (regExMatcher.group(1));
        }
        else
            result = "0";
        return result;
    }
    
    public boolean ExtractURLsFromPage (String pageContents, ArrayList foundURLs, String subSearchEngine) throws Exception
    {
        
        GetURLsFromPage (pageContents, foundURLs, subSearchEngine);
        // Overwrites the saved next-page link, which the next GetQueryURL call with a nonzero
        // start depends on.
        this.mNextPageURL = GetNext (pageContents, subSearchEngine);
        
        // Passing true makes the answer depend only on the result count and the next link.
        return IsLastPage (foundURLs.size() , mNextPageURL, subSearchEngine, true);      
    }
    
    public String GetNext (String pageContents, String subSearchEngine) throws Exception
    {
        // LastPage applies the next-link pattern to the page, and the result is then prefixed with
        // the site URL by GetNextWithPrefix.
        String nextPage = LastPage (pageContents, GetNextRegExPattern());
        nextPage = GetNextWithPrefix(kSEURL, nextPage);
        return nextPage;
    }
    
    public void GetURLsFromPage (String pageContents, ArrayList foundURLs, String subSearchEngine) throws Exception
    {
        GetURLsFromPage (pageContents, foundURLs, subSearchEngine, false);
    }
    
    public void GetURLsFromPage (String pageContents, ArrayList foundURLs, String subSearchEngine, boolean filterByTitleDescrption) throws Exception
    {
        // Result pages are decoded as UTF-8, which matches GetEncoding.
        GetURLs (foundURLs, pageContents, GetRegExPattern(), "UTF-8", filterByTitleDescrption);
    }
    
    public void GetURLsTitleDescriptionFromPage (String pageContents, ArrayList foundURLs, String subSearchEngine, boolean filterByTitleDescrption) throws Exception
    {
        GetURLsFromPage (pageContents, foundURLs, GetSearchEngineName (subSearchEngine), filterByTitleDescrption);
    }
    
    public boolean IsLastPage(int resultsSize , String nextPageURL, String subSearchEngine, boolean anyResultOnCurrentPage) throws Exception
    {
        
        // A page counts as the last one if the base check says so or if the current page had no
        // results.
        return ( IsLastPage(resultsSize , nextPageURL) || !anyResultOnCurrentPage);
    }
    
    public String GetName()
    {
        return kName;
    }
    public ImageIcon GetImage(String subSearchEngine)
    {
        ImageIcon img;
        // A null sub-engine uses the engine-wide icon, loaded once into mImage.
        if (subSearchEngine == null)
        {
            if (mImage == null)
                mImage = GetImageIcon (kImagePath);
            img = mImage ;
        }
        else
        {
            // Icons for named sub-engines are cached per name. Every name loads the same image
            // path.
            img = mImageObjects.get (subSearchEngine);
            //if there isn't image for that subSearchEngine
            if (img == null)
            {
                img = GetImageIcon (kImagePath);
                mImageObjects.put (subSearchEngine, img);
            }
        }
        return img;
    }
    
    public String GetEncoding()
    {
        return "UTF-8";
    }
    
    public String GetImageName(String subSEName)
    {
        return mProperties.get (subSEName).getImagePath();
    }
    
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile( kRegExUrlTitleDescription, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return  mRegEx;
    }
    
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile( kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return  mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile( kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return  mNoResultsRegEx;
    }
}
