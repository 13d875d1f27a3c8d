/*
 * Builds Webalta search URLs and parses its result pages for the framework in SearchEngine. The
 * country-keyed methods ending in 1 map a key to an engine name and option, then call the plain
 * versions. GetQueryURL uses that option to add a country filter to the first-page URL. Parsing
 * uses three per-instance patterns, compiled on first use, for result links, the next-page link
 * and the result count. ExtractURLsFromPage stores the next-page link in mNextPageURL, and a later
 * GetQueryURL with a non-zero page returns that stored link, so each page must be parsed before
 * the next one is requested.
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

public class Webalta extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
    //the number of results per page
    private static final int kDefaultResultsPerPage = 10;

    //this is the search engine name
    private static final String kName = "Webalta Engines";

    //icon path
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/webalta.gif";

    //reg expression for extracting the URLs from a page
    private static final String kRegEx = "(?:start='\\d+'>|</li>\\s+)<li><a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+onclick=";

    /**
     * Per-instance cache filled by GetRegExPattern on first use; mNextRegEx and mNoResultsRegEx
     * follow the same scheme.
     */
    private Pattern mRegEx;

    //reg expression for extracting the next page URL
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class='next";

    private Pattern mNextRegEx;

    //the reg expression for extracting the number of results from a page
    private static final String kNoResultsRegEx = "<strong>\\d+-\\d+</strong>\\s+.*?<strong>\\s+(.*?)\\s+</strong>";

    private Pattern mNoResultsRegEx;

    //the search engine home page URL
    private static final String kSEURL = "http://www.webalta.ru/";

    public Webalta()
    {
        // Registers the single "Webalta" sub-engine with "ru" language and country codes, the
        // first boolean true, the second false and the "gen" category.
        AddSubSearchEngine("Webalta", kImagePath, "ru", "ru", true, false, "gen");
    }

    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
        // When the key resolves to no SENameOption, the raw key is used as the engine name with
        // option 0, which adds no country filter.
        return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
    }

    public String GetNext1(String aPage, String aCountry) throws Exception
    {
        // Resolves the key to an engine name first, but GetNext does not use the name, so only
        // aPage affects the result.
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }

    public String ExtractResultsFromPage1(String aPage, String aSEName)throws Exception
    {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
    }

    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }

    public String GetDisplayName(String aSearchEngine)
    {
        String displayName = GetDisplayName1(aSearchEngine);
        // Requires at least one language and one country for the engine, since only element 0 of
        // each array is passed on with the fixed name.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
    {
        return "Webalta";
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
        // Derives the option from the country via GetSECountryLanguageOption, so callers that pass
        // no option get the same filter rule as GetQueryURL.
        int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        //for the first page do the same as the method GetQueryURL.
        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if (url == null)
            return null;
        // Pages 0 and 1 get the first-page URL unchanged. Page 3 turns "search?q=abc" into
        // "search?q=abc&page=3". Because GetQueryURL is called with page 0, mNextPageURL is never
        // used on this path.
        if (aPageNumber <= 1)
            return url;

        //if the first page was already fetched this returns the next page
        String str = url.toString();
        // The page parameter is the requested page, added with '&' after the existing query string.
        str += "&page=" + aPageNumber;
        return new URL(str);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if(aPageNumber == 0)
        {
            url += "search?q=" + query;
            if (aOption == 2)
                url += "&country=RU";
        }
        else
        {
            // Any non-zero page reuses the link saved by the last ExtractURLsFromPage and ignores
            // both the query and the page number's value.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        //extract number of matches
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        // Captures the text of the first <strong> block that follows a range block such as
        // <strong>1-10</strong>; the capture must be padded by whitespace inside its tags. A page
        // without this pattern reports "0".
        if (matcher.find())
        {
            String noResults = null;
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            //do not forget to call GetSearchResults
            return noResults;
        }
        else
        {
            return "0";
        }
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        // GetNext runs after parsing so that a following GetQueryURL call with a non-zero page can
        // use mNextPageURL.
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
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
        Pattern pattern = GetNextRegExPattern();
        // kNextRegEx begins with a greedy <html.* under DOTALL, so the match backtracks to the
        // last href followed by class='next in the page. The found link is then passed with the
        // home URL to GetNextWithPrefix.
        String next = LastPage(aPage, pattern);
        next = GetNextWithPrefix(kSEURL, next);
        return next;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
    {
        // The link pattern takes hrefs of list items that either follow an ordered-list start='N'>
        // or follow a closing </li>, and that carry target="_blank" and an onclick; "UTF-8"
        // matches GetEncoding.
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        //replace B in the begining of URLs
        ReplaceBInUrls(aResult);
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception
    {
        // aNewResults is ignored; the two-argument IsLastPage in SearchEngine decides from the
        // result count and the next-page URL.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://www.google.com/links";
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
        // Compiled with DOTALL and CASE_INSENSITIVE, like the other two patterns, so matches may
        // span lines and any letter case.
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(
                kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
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
