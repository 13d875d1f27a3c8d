/*
 * Turns a query into Vindex search URLs and scrapes the returned HTML for result links, the
 * reported result count and, for national search, the next-page link. The "1" entry points resolve
 * a country string into a sub-engine name and search option, then call the matching worker method;
 * when nothing resolves they use the string itself as the name and option 0. Option 2 selects
 * national search, whose later pages come from mNextPageURL, a field that ExtractURLsFromPage
 * fills from the previous page, so pages must be parsed in order before the next query URL is
 * built. The regular expressions are compiled on first use and kept in static fields shared by all
 * instances.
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

public class Vindex extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults, ISearchEngine4
{
    /**
     * Registers the single sub-engine "Vindex" with its image path and the "nl", "nl", "gen"
     * settings passed to the base class.
     */
    public Vindex()
    {
        AddSubSearchEngine("Vindex", kImagePath, "nl", "nl", true, false, "gen");
    }

    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * When the country string resolves to a name and option, both are used; otherwise the string
     * is taken as the sub-engine name, and option 0 selects the international URL form because it
     * is not 2.
     */
    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, java.io.UnsupportedEncodingException
    {
        SENameOption aSearchEngineOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery, aPageNumber, aSearchEngineOption == null ? aCountry : aSearchEngineOption.mSEName, aSearchEngineOption == null ? 0 : aSearchEngineOption.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption aSearchEngineOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineOption == null ? aCountry : aSearchEngineOption.mSEName, aSearchEngineOption == null ? 0 : aSearchEngineOption.mOption);
    }

    public String GetNext1(String aPage, String aCountry) throws Exception
    {
        SENameOption aSearchEngineOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetNext(aPage, aSearchEngineOption == null ? aCountry : aSearchEngineOption.mSEName, aSearchEngineOption == null ? 0 : aSearchEngineOption.mOption);
    }

    /**
     * Only the name is resolved here, because result-count and link parsing below do not depend on
     * the search option.
     */
    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
    {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
    }

    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }

    /**
     * Appends the first configured language and country to the fixed name "Vindex"; an empty
     * language or country array would make the [0] index throw.
     */
    public String GetDisplayName(String aSearchEngine)
    {
        String aDispName = GetDisplayName1(aSearchEngine);
        return AddLanguageCountryToDisplayName(aDispName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
    {
        return "Vindex";
    }

    /**
     * These property getters look up the sub-engine by its exact name and use the entry directly,
     * so the name must have an entry in mProperties.
     */
    public String GetCategory(String aSearchEngine)
    {
        SearchEngineProperties aProperties = mProperties.get(aSearchEngine);
        return aProperties.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties aProperties = mProperties.get(aSearchEngine);
        return aProperties.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties aProperties = mProperties.get(aSearchEngine);
        return aProperties.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties aProperties = mProperties.get(aSearchEngine);
        return aProperties.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties aProperties = mProperties.get(aSearchEngine);
        return aProperties.isSearchInLanguage();
    }

    /**
     * Built once from the keys of mImagePaths and then reused, so later changes to that map are
     * not reflected; the order is whatever the key enumeration yields.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();

            Enumeration enumKeys = mImagePaths.keys();
            while(enumKeys.hasMoreElements())
            {
                mSubSearchEngineList.add(enumKeys.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName) throws java.net.MalformedURLException, UnsupportedEncodingException
    {
        int aOption = GetSECountryLanguageOption(this, aSearchEngineName);
        return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineName, aOption);
    }

    /**
     * Option 2 always rebuilds the first-page national URL and appends paging parameters, so it
     * does not rely on mNextPageURL; any other option turns the one-based page number into the
     * zero-based page that GetQueryURL expects.
     */
    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName, int aOption) throws java.net.MalformedURLException, UnsupportedEncodingException
    {
        if(aOption == 2)
        {
            URL tempURL = GetQueryURL(aQuery, 0, aSearchEngineName, aOption);
            if(tempURL == null)
                return null;

            if(aPageNumber <= 1)
                return tempURL;

            String tempURLString = tempURL.toString();
            // For page 3 this appends pagnum=2 and offset=20, at ten results per page; pages 0 and
            // 1 already returned the plain first-page URL above.
            tempURLString += "&pagnum=" + (aPageNumber - 1);
            tempURLString += "&offset=" + ((aPageNumber - 1) * kDefaultResultsPerPage);

            return new URL(tempURLString);
        }
        else
            return GetQueryURL(aQuery, aPageNumber - 1, aSearchEngineName, aOption);
    }
    /**
     * Returns "0" when the searchfor span is absent; otherwise the text captured right after that
     * span, up to the next whitespace, is handed to GetSearchResults.
     */
    public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
    {
        Pattern aPattern = GetResultsFromPagePattern();
        Matcher aMatcher = aPattern.matcher(aPage);
        String aResults = "0";
        if(aMatcher.find())
        {
            aResults = null;
            aResults = aMatcher.group(1);
            aResults = GetSearchResults(aResults);
        }
        return aResults;
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        int aOption = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, aOption);
    }

    /**
     * The query text is form-encoded as ISO-8859-1, matching GetEncoding, so spaces become '+'.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        String aQueryStr = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        String aURLStr = kSEURL;
        // National search builds a URL only for page 0 and otherwise reuses mNextPageURL from the
        // last parsed page; the international form carries the zero-based page directly, e.g. page
        // 2 gives pagenum=2 and offset=20.
        if(aOption == 2) //national search
        {
            if(aPageNumber == 0)
                aURLStr += "/vindexsearchresults.jspx?search_for=" + aQueryStr;
            else
                aURLStr = mNextPageURL;
        }
        else 
            aURLStr += "/internationalsearchresults.jspx?search_for=" + aQueryStr + "&pagenum=" + aPageNumber + "&offset=" + (aPageNumber * kDefaultResultsPerPage);

        return new URL(aURLStr);
    }

    /**
     * Collects result links into aResult first; for national search it then stores the next-page
     * link in mNextPageURL for the following GetQueryURL call and lets IsLastPage decide, while
     * other options finish only when aResult is still empty after parsing.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
            GetURLsFromPage(aPage, aResult, aSEName);
            int aOption = GetSECountryLanguageOption(this, aSEName);
            if(aOption == 2) //national search
        {
                mNextPageURL = GetNext(aPage, aSEName);
                return IsLastPage(aResult.size(), mNextPageURL, aSEName, false, aOption);
            }
            return aResult.size() == 0;
    }
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        int aOption = GetSECountryLanguageOption(this, aSearchEngineName);
        return GetNext(aPage, aSearchEngineName, aOption);
    }

    /**
     * Only national search has a next-page link: the capture from kNextRegEx is passed with the
     * vindexsearchresults.jspx base to GetNextWithPrefix, and every other option returns null.
     */
    public String GetNext(String aPage, String aSearchEngineName, int aOption) throws Exception
    {
        StringBuffer aSubURL = new StringBuffer(kSEURL);

        if(aOption == 2)
        {
            aSubURL.append("/vindexsearchresults.jspx");
            return GetNextWithPrefix(aSubURL.toString(), LastPage(aPage, GetNextRegExPattern()));
        }
        else
            return null;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception
    {
        return IsLastPage(aResultSize, aNextPageURL, aSearchEngineName, aNewResults, 0);
    }

    /**
     * The option argument is not consulted. With a next-page link the base-class check decides;
     * without one the search ends unless aNewResults is true, and ExtractURLsFromPage passes
     * false.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults, int aOption) throws Exception
    {
        if(aNextPageURL != null)
            return IsLastPage(aResultSize, aNextPageURL);
        else
                return !aNewResults;
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * A null name shares one icon cached in mImage; any other name gets its own cache entry in
     * mImageObjects, though every entry is loaded from the same kImagePath.
     */
    public ImageIcon GetImage(String aSearchEngine)
    {
        if(aSearchEngine == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        else
        {
            ImageIcon aImage = mImageObjects.get(aSearchEngine);
            if(aImage == null)
            {
                aImage = GetImageIcon(kImagePath);
                mImageObjects.put(aSearchEngine, aImage);
            }
            return aImage;
        }
    }

    public String GetEncoding()
    {
        return "ISO-8859-1";
    }

    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }

    // *** private methods ***

    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Vindex Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/vindex.gif";
    /**
     * Each result is the first link after a nieuws-sterretje div; the repeated non-capturing
     * prefix skips a redirect through a vindex host up to "&url=", so group 1 holds only the
     * remaining target.
     */
    private static final String kRegEx = "<div class=\"nieuws-sterretje\"></div>.*?<a href=\"(?:\\S*http://\\S+[.](?:vindex)[.]\\S+?(?:&url=))*(.*?)\"";
    private static Pattern mRegEx;
    /**
     * The greedy "<html.*" under DOTALL backtracks to the last link whose text is "&raquo;", so
     * the capture is the final such link on the page.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">&raquo;</a>";
    private static Pattern mNextRegEx;
    private static Pattern mUrlsResult;
    private static final String kSEURL = "http://www.vindex.nl";

    /**
     * Each pattern is compiled on the first call, with DOTALL so ".*" and ".*?" cross line breaks
     * and CASE_INSENSITIVE so tag case does not matter.
     */
    private Pattern GetRegExPattern()
    {
        if(mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if(mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        return mNextRegEx;
    }
    
    private Pattern GetResultsFromPagePattern()
    {
        if(mUrlsResult == null)
            mUrlsResult = Pattern.compile("<span\\s+class=\"searchfor\">\\s*(.*?)\\s+", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        return mUrlsResult;
    }
}
