/*
 * Builds query URLs for a web search service and scrapes its result pages with three lazily
 * compiled patterns: one for result links, one for the next-page link and one for the total hit
 * count. A search starts from GetQueryURL at page 0. ExtractURLsFromPage then collects the links,
 * stores the next link in mNextPageURL and reports whether the last page was reached. Later pages
 * either follow that stored link or are addressed directly through GetQueryURLForPageN. The
 * constructor registers one sub-engine, and the property getters look it up by name in the
 * inherited mProperties.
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

public class Phantis extends SearchEngine
        implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Phantis";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/phantis.gif";
    /**
     * Captures the href of the anchor in the cell that follows a numbered rank cell such as
     * "3.</b></td>".
     */
    private static final String kRegEx = "\\d+\\.</b></td>\\s+<td><a\\s+href=\"(.*?)\">";
    /**
     * The patterns are static, so all instances share one compiled copy once any instance first
     * needs it.
     */
    private static Pattern mRegEx;
    /**
     * The greedy <html.* pushes the match to the last anchor followed by <SMALL>Next, so the final
     * such link in the page wins.
     */
    private static final String kNextRegEx = "<html.*HREF=\"(.*?)\"><SMALL>Next";
    private static Pattern mNextRegEx;
    /**
     * From text like "Sites 1-10 of <B>1,234</B>" this captures the total, here 1,234.
     */
    private static final String kNoResultsRegEx = "<div\\s+id=sitesfound>\\s+Sites\\s+\\d+\\-\\d+\\s+of\\s+<B>(.*?)</B>";
    private static Pattern mNoResultsRegEx;
    private static final String kSEName = "Phantis";
    private static final String kSEURL = "http://world.phantis.com";

    public Phantis()
    {
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
    }

    /**
     * Returns kSEName alone, with no language or country appended.
     */
    public String GetDisplayName(String aSearchEngine)
    {
        return kSEName;
    }

    public String GetCategory(String aSearchEngine)
    {
        // Precondition: aSearchEngine must be a registered name, otherwise prop is null and the
        // call throws NullPointerException; the getters below follow the same rule.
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
        // Built once from the keys of mImagePaths and then cached, so engines registered after the
        // first call are not listed.
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while(en.hasMoreElements())
            {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // Page 0 always rebuilds the first-page URL from the query and ignores any stored next
        // link.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if(url == null)
        {
            return null;
        }
        if(aPageNumber <= 1)
        {
            return url;
        }
        String str = url.toString();
        // np counts pages from zero: page 3 gives np=2, while pages 0 and 1 return the plain
        // first-page URL above.
        str += "&np=" + (aPageNumber - 1);
        return new URL(str);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if(aPageNumber == 0)
        {
            // The query is UTF-8 encoded, and cs=utf-8 is sent along with it.
            url += "/spade.get?q=" + query + "&cs=utf-8";
        }
        else
        {
            // Non-zero pages reuse the link stored by the last ExtractURLsFromPage call, so that
            // call must come first.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
        if(matcher.find())
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        else
        {
            return "0";//just because the page doesnt contain the information dont return null
        }
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        // With true passed, the !aNewResults term in IsLastPage is false, so only the count and
        // next-link test decide.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // The captured link gets the base address prefixed by GetNextWithPrefix, and any
        // whitespace in it is not escaped here.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // Passing false for aNewResults always reports the last page, whatever the count or next
        // link.
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * A null country shares one cached icon; every other country gets its own cached entry in
     * mImageObjects, all loaded from the same kImagePath.
     */
    public ImageIcon GetImage(String aCountry)
    {
        if(aCountry == null)
        {
            if(mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        ImageIcon image = mImageObjects.get(aCountry);
        if(image == null)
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
        return "http://www.pogodak.hr/service.jsp?submenu=addurl";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "phantis.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return kImagePath;
    }


    /**
     * Compiled once, case-insensitive and with DOTALL, into the shared static field; the two
     * getters below work the same way.
     */
    private Pattern GetRegExPattern()
    {
        if(mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if(mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if(mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
