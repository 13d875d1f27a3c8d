/*
 * Builds search URLs for Webbes and parses its result pages for the SearchEngine framework. The
 * first-page URL carries p=1 with fixed id, range and stype parameters. GetQueryURLForPageN
 * rewrites p for a requested page, while GetQueryURL with a non-zero page returns the link that
 * the last ExtractURLsFromPage saved in mNextPageURL. Three patterns extract result links, the
 * next-page link and the total count; each is compiled on first use into a static field shared by
 * all instances.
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

public class Webbes extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    //the number of results per page
    private static final int kDefaultResultsPerPage = 10;

    //this is the search engine name
    private static final String kName = " Webbes";

    //icon path
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/webbes.gif";

    //reg expression for extracting the URLs from a page
    private static final String kRegEx = "<b><a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"schwarz\">";

    private static Pattern mRegEx;

    //reg expression for extracting the next page URL
    private static final String kNextRegEx = "<html.*<br\\s+clear=\"all\"><a\\s+href=\"(.*?)\"><img\\s+src=";

    private static Pattern mNextRegEx;

    //the reg expression for extracting the number of results from a page
    private static final String kNoResultsRegEx = "<b>\\d+\\s+-\\s+\\d+\\s+von\\s+(.*?)\\s+Eintr.gen";

    private static Pattern mNoResultsRegEx;

    //the search engine home page URL
    private static final String kSEURL = "http://webbes.de/";

    public Webbes()
    {
        // Registers one sub-engine named "Webbes" with "de" language and country codes, both flags
        // false and the "gen" category.
        AddSubSearchEngine("Webbes", kImagePath, "de", "de", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return "Webbes";
    }
    
    public String GetCategory(String aSearchEngine)
    {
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
        //for the first page do the same as the method GetQueryURL.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
            return null;
        // Pages 0 and 1 keep the first-page URL, and page 4 turns "search.jsp?p=1&id=0..." into
        // "search.jsp?p=4&id=0...". mNextPageURL is never used here because GetQueryURL is called
        // with page 0.
        if (aPageNumber <= 1)
            return url;

        //if the first page was already fetched this returns the next page
        String str = url.toString();
        // The first-page URL carries p=1, so that value is replaced with the requested page.
        str = str.replaceFirst("\\?p=1&", "?p=" + aPageNumber + "&");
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
            url += "search.jsp?p=1&id=0&search=" + query + "&range=0&stype=0";
        }
        else
        {
            // Any other page number reuses the link found on the last parsed page, so
            // ExtractURLsFromPage must already have run on the previous page.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName)throws Exception
    {
        //extract number of matches
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
        // Captures the total between a bold "N - M von" range and the word matched by Eintr.gen,
        // whose dot accepts any single character. With no match the count is "0".
        if (matcher.find())
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            //do not forget to call GetSearchResults
        }
        else
        {
            return "0";
        }

        return noResults;
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        // Passing true makes !aNewResults false, so only the two-argument IsLastPage in
        // SearchEngine decides, from the result count and the next-page URL.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        else
        {
            ImageIcon image = mImageObjects.get(aCountry);
            if (image == null)
            {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(aCountry, image);
            }
            return image;
        }
    }

    public String GetEncoding()
    {
        return "UTF-8";
    }

    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }

    //this returns a string or null
    // the next page URL or null in case of last page.
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        //extract next page
        String next = LastPage(aPage, GetNextRegExPattern());
        // The greedy <html.* in kNextRegEx makes the match settle on the last link that follows
        // <br clear="all"> and wraps an <img>. Spaces in that link are escaped as %20 before
        // GetNextWithPrefix applies the home URL, so the stored link can later be turned into a
        // URL.
        next = next.replaceAll(" ", "%20");
        next = GetNextWithPrefix(kSEURL, next);
        return next;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult,String aSearchEngineName) throws Exception
    {
        // Takes the href of each bold link that opens with target="_blank" and class "schwarz",
        // and appends the matches to the caller's list.
        GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception
    {
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Returns null only for the single name tested here and an empty string for every other
        // name. equals is called on the argument, so a null name throws NullPointerException.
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
        {
            // Being static, the first instance to parse a page compiles it for all instances;
            // DOTALL lets .*? span line breaks in the HTML.
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx,
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegEx;
    }

}
