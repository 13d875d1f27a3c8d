/*
 * Builds query URLs for the Australian search engine Sensis and parses its result pages, serving
 * two sub engines: "Sensis" (profile au_web_only) and "Sensis.web" (profile global-only). The
 * first page is built from the query with spaces sent as %20. Later pages either add a startPage
 * offset or follow the next-page link that ExtractURLsFromPage stored in mNextPageURL, so parsing
 * must come before any request for a nonzero page. The hit-count pattern is looked up by country
 * in mRegExResults, which the constructor fills. The link, next-page and count patterns are static
 * and compiled on first use.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Sensis extends SearchEngine
                    implements ISearchEngine,
                               ISearchEngine2,
                               ISearchEnginePageN,
                               ISearchEngineParser,
                               ISearchEngineResults
{
    /**
     * Page size used for the startPage offset and for estimating which page a ranking position
     * falls on.
     */
    private final static int kDefaultResultsPerPage = 10; 
    
    private final static String kName = "Sensis Engines";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/sensis.gif";
    private final static String kRegEx = "<li\\s+class=\"[^\"]*?\"><h4\\s+class=\"title\"><a\\s+href=\"(.*?)\"\\s+onclick=";
    /**
     * Static, so once one instance compiles it, every instance shares it.
     */
    private static Pattern mRegEx;

    private final static String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s+class=\"paginationLink\"(?:\\s+title=\"Go\\s+to\\s+next\\s+page\\s+of\\s+results\")*>next</a>";
    /**
     * Next-page pattern: the greedy .* after <html finds the last paginationLink anchor whose text
     * is "next". The title attribute is optional, and group 1 is the href.
     */
    private static Pattern mNextRegEx;

    // <h1><span class="topnav_search_results"><b>1</b>of <b>1,080,000</b> results for
    private final static String kNoResultsRegEx = "</b>of\\s+<b>(.*?)[+]*\\s+results\\s+for\\s+";
    /**
     * Group 1 is the count text, for example 1,080,000 in the sample above; trailing plus signs
     * are left outside the group.
     */
    private static Pattern mNoResultsRegEx;

    private final static String kSEURL = "http://www.sensis.com.au";

    /**
     * Maps a country code to its hit-count pattern; only "au" is filled in.
     */
    private Hashtable mRegExResults;

    public Sensis()
    {
        AddSubSearchEngine("Sensis", kImagePath, "en", "au", false, false, "gen");
        AddSubSearchEngine("Sensis.web", kImagePath, "en", "au", false, false, "gen");
        // Runs after both sub engines are registered, so the table is ready before any page is
        // parsed.
        InitHashRegEx();            
    }

    private void InitHashRegEx()
    {
        mRegExResults = new Hashtable();
        mRegExResults.put("au", GetNoResultsRegExPattern());
    }

    public Pattern GetHashRegExResults(String aSE)
    {
        // Names without a dot use "au" directly. "Sensis.web" takes the first country from its
        // properties, which is au, so both sub engines currently get the same pattern. Unknown
        // countries fall back to "au".
        String aCountry = null;
        if(aSE.indexOf(".") != -1) 
            aCountry = GetCountry(aSE)[0]; 
        else
            aCountry = "au";        
        Pattern aRegEx = (Pattern)mRegExResults.get(aCountry);
        if(aRegEx == null)
            return (Pattern)mRegExResults.get("au");
        return aRegEx;
    }

    public String GetDisplayName(String aSE)
    {
        String aName = "Sensis";
        // "Sensis" gets a country-qualified display name; any other sub engine is shown as "Sensis
        // Web".
        if(aSE.equals(aName))
            return GetDisplayName(aName, GetCountry(aSE)[0]);
        else
            return new StringBuffer().append(aName).append(" Web").toString();
    }

    public String GetCategory(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.getCategory();
    }

    public String[] GetLanguage(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.getLanguage();
    }

    public String[] GetCountry(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.getCountry();
    }

    public boolean GetSearchInCountry(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            for(Enumeration aEnum = mImagePaths.keys(); aEnum.hasMoreElements();)
            {
                mSubSearchEngineList.add(aEnum.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // Unlike Seekport, startPage is always added: page 1 gives startPage=1, and page 3 gives
        // (3 - 1) * 10 + 1 = 21.
        URL aURL = GetQueryURL(aQuery, 0, aCountry);
        if(aURL == null)
            return null;

        String aUrl = aURL.toString();
        aUrl = new StringBuffer().append(aUrl).append("&startPage=").append((aPageNumber - 1) * kDefaultResultsPerPage + 1).toString();
        return new URL(aUrl);        
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // URLEncoder turns a space into + and a literal plus into %2B, so the replacement below
        // only touches spaces: "car hire" becomes "car%20hire".
        String aQueryName = URLEncoder.encode(aQuery.GetName(), "UTF-8");

        // Spaces are sent as "%20" instead of "+"
        aQueryName = aQueryName.replaceAll("[+]", "%20");
        
        String aUrl = kSEURL;
        if(aPageNumber == 0)
        {
            aUrl = new StringBuffer().append(aUrl).append("/search.do?partnerId=&find=").append(aQueryName).toString();
            // The sub engine name chooses the scope: "Sensis.web" searches globally, and every
            // other name uses Australian web results.
            if(aCountry.equals("Sensis.web"))
                aUrl = new StringBuffer().append(aUrl).append("&profile=global-only").toString();    
            else
                aUrl = new StringBuffer().append(aUrl).append("&profile=au_web_only").toString();    
        }
        else
        {
            // Any nonzero page reuses the link saved by ExtractURLsFromPage from the previous
            // page.
            aUrl = mNextPageURL;
        }
        return new URL(aUrl);        
    }

    public String ExtractResultsFromPage(String aText, String aSE) throws Exception
    {
        // Chooses the count pattern by sub engine. If it does not match, "0" is returned; if it
        // does, the captured text goes through GetSearchResults.
        Pattern aRegEx = GetHashRegExResults(aSE);
        Matcher aMatcher = aRegEx.matcher(aText);
        if (aMatcher.find())
        {
            String aResults = null;
            aResults = aMatcher.group(1);
            aResults = GetSearchResults(aResults);
            return aResults;
        }
        return "0";        
    }

    public String ExtractResultsFromPage1(String aText, String aSE) throws Exception
    {
        // Resolves the given name through the superclass before extracting the count.
        return ExtractResultsFromPage(aText, GetSearchEngineName(aSE));
    }

    public boolean ExtractURLsFromPage(String aText, ArrayList aUrls, String aSE) throws Exception
    {
        GetURLsFromPage(aText, aUrls, aSE);
        // The next link is stored before the last-page check, so the next GetQueryURL call with a
        // nonzero page follows it.
        mNextPageURL = GetNext(aText, aSE);

        return IsLastPage(aUrls.size(), mNextPageURL, aSE, false);
       
    }

    public String GetNext(String aText, String aSE) throws Exception
    {
        // The site root has no trailing slash and is put in front of the href that LastPage
        // selects.
        return GetNextWithPrefix(kSEURL, LastPage(aText, GetNextRegExPattern()));
    }
    
    public void GetURLsFromPage(String aText, ArrayList aUrls, String aSE) throws Exception
    {
        GetURLs(aUrls, aText, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aUrlsCount, String aText, String aSE, boolean aEmptined) throws Exception
    {
        // The sub engine and the flag are ignored; only the URL count and the next link decide.
        return IsLastPage(aUrlsCount, aText);
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one cached icon, and each other country gets its own cached copy
        // of the same image.
        if(aCountry == null)
        {
            if(mImage == null) 
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon aImage = mImageObjects.get(aCountry);
        if(aImage == null)  
        {
            aImage = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, aImage);
        }    
        return aImage; 
    }

     public String GetEncoding()
     {
        return "UTF-8";
     }

    public String GetImageName(String aSE)
    {
        return mImagePaths.get(aSE);
    }

    public String GetSubmissionURL(String aSE)
    {
        return kSEURL + "/contact_us_submitSite.do?method=doDisplaySubmitSite";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

  public String GetDescriptionURL(String aSE)
  {
    return "sensis.html";
  }

  public String GetImageURL(String aSE)
  {
    return "sensis.gif";
  }

    private Pattern GetRegExPattern()
    {
        // Compiled once for all instances. DOTALL and case-insensitive matching let the pattern
        // span line breaks and mixed-case tags.
        if(mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if(mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if(mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }

}
