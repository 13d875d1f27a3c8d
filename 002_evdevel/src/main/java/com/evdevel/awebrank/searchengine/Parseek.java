/*
 * Builds search URLs for one web search service and scrapes its HTML result pages with three
 * regular expressions: one for result links, one for the next-page link and one for the total hit
 * count. A search starts with GetQueryURL at page 0. Each fetched page goes to
 * ExtractURLsFromPage, which collects the links and stores the next-page link in mNextPageURL, and
 * later pages reuse that stored link. Properties, images and the sub-engine list come from
 * inherited maps keyed by engine name. The methods whose names end in 1 first map a country key to
 * a registered engine name and search option.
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

public class Parseek
        extends SearchEngine
        implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
    /**
     * Results per page, used both to turn a page number into a start offset and to turn a rank
     * position into a page.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Parseek Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/ca.gif";
    /**
     * Captures the href of each result anchor that follows a class=i marker and carries
     * target="_blank"; DOTALL lets the captured href itself span lines.
     */
    private static final String kRegEx = "class=i\\s+>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"";
    private Pattern mRegEx;
    /**
     * The greedy html.* pushes the match to the last anchor with class="" in the page, so the
     * final such link is taken as the next-page link.
     */
    private static final String kNextRegEx = "html.*href=\"(.*?)\"\\s+class=\"\">";
    private Pattern mNextRegEx;
    /**
     * Captures the text of the span with class r, which ExtractResultsFromPage passes through
     * GetSearchResults as the hit count.
     */
    private static final String kNoResultsRegEx = "<span\\s+class=\"r\"\\s+>(.*?)</span>";
    private Pattern mNoResultsRegEx;
    private static final String kSEName = "Parseek";
    private static final String kSEURL = "http://www.parseek.com/search/";

    public Parseek()
    {
        // Registers the single sub-engine under kSEName with its image, two codes, two flags and
        // category gen; the property getters below look it up by that name.
        AddSubSearchEngine(kSEName, kImagePath, "fa", "ca", false, true, "gen");
    }

    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // When no mapping is found, aCountry itself is used as the engine name with option 0, so
        // no language flag is added to the query.
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
    }

    public String GetNext1(String aPage, String aCountry) throws Exception
    {
        // The incoming key is first mapped to an engine name, although GetNext itself does not use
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
        String displayName = GetDisplayName1(aSearchEngine);
        // Only the first language and the first country of the engine are appended to the name.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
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
        // The option is looked up from the country key, and the four-argument overload then builds
        // the URL.
        int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        // Page 0 forces a fresh query URL instead of the stored next-page link, so page N is
        // reached by an offset rather than by following links.
        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if(url == null)
        {
            return null;
        }
        if(aPageNumber <= 1)
        {
            return url;
        }
        String str = url.toString();
        // The offset is zero-based: page 3 gives start=(3-1)*10=20, which skips the first 20
        // results.
        str += "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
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
        // The query is percent-encoded as UTF-8; for example, spaces become + signs.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if(aPageNumber == 0)
        {
            url += "?q=" + query;

            // Option 1 is the only value that changes the URL, by adding the persian=true
            // parameter.
            if(aOption == 1)
            {
                url += "&persian=true";
            }
        }
        else
        {
            // Any non-zero page reuses the link saved by the last ExtractURLsFromPage call, so
            // that call must already have run on the previous page, and aQuery plays no part in
            // this URL.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        if(matcher.find())
        {
            String noResults = null;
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
        // Storing the next link here is what lets GetQueryURL fetch the following page.
        mNextPageURL = GetNext(aPage, aSEName);
        // This class's IsLastPage ignores the false flag and decides only from the result count
        // and the next link.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one cached icon; every other country gets its own cached entry in
        // mImageObjects, all loaded from the same kImagePath.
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

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        String next = LastPage(aPage, GetNextRegExPattern());
        // Each run of whitespace becomes one %20, so "a  b" becomes "a%20b" before the base
        // address is prefixed.
        next = next.replaceAll("\\s+", "%20");
        next = GetNextWithPrefix(kSEURL, next);
        return next;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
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


    /**
     * Each pattern is compiled on first use, case-insensitive and with DOTALL, and is then kept in
     * an instance field.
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
