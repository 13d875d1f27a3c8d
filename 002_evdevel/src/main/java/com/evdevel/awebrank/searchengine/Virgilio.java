/*
 * Turns a query into Virgilio search URLs and scrapes the returned HTML for result links, the
 * result count and the next-page link, and also returns fixed submission, description and image
 * names. Only the first page's URL is built from the query; every later page reuses mNextPageURL,
 * which ExtractURLsFromPage stores after parsing the previous page, so pages must be parsed in
 * order. The "1" entry points resolve a country string into a sub-engine name and option before
 * delegating. The regular expressions are compiled lazily into static fields shared by all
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

public class Virgilio extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
    /**
     * Registers the single sub-engine "Virgilio" with its image path and the "it", "it", "gen"
     * settings passed to the base class.
     */
    public Virgilio()
    {
        AddSubSearchEngine("Virgilio", kImagePath, "it", "it", false, true, "gen");
    }

    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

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

    /**
     * The next-page lookup needs only the resolved name, since GetNext here ignores both name and
     * option.
     */
    public String GetNext1(String aPage, String aCountry) throws Exception
    {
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
        String aDispName = GetDisplayName1(aSearchEngine);
        return AddLanguageCountryToDisplayName(aDispName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }


    public String GetDisplayName1(String aSearchEngine)
    {
        return "Virgilio";
    }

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
     * Builds the first-page URL and, from page 2 on, appends a one-based offset and a fixed hit
     * count rather than following mNextPageURL; for page 3 the offset is (3-1)*10+1 = 21 with
     * hits=10.
     */
    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName, int aOption) throws java.net.MalformedURLException, UnsupportedEncodingException
    {
        URL tempURL = GetQueryURL(aQuery, 0, aSearchEngineName, aOption);
        if(tempURL == null)
            return null;

        if(aPageNumber <= 1)
            return tempURL;

        String tempURLString = tempURL.toString();
        tempURLString += "&offset=" + ((aPageNumber - 1 )* kDefaultResultsPerPage + 1);
        tempURLString += "&hits=" + kDefaultResultsPerPage;

        return new URL(tempURLString);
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
     * Page 0 builds the query URL, adding the Italian-language parameter only for option 1; any
     * other page number returns mNextPageURL unchanged, so the number only chooses between these
     * two cases.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        String aQueryStr = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        // URLEncoder turns spaces into '+', which this replaces with %20: "pizza napoli" becomes
        // "pizza%20napoli"; a literal plus in the query was already encoded as %2B and is left
        // alone.
        aQueryStr = aQueryStr.replaceAll("[+]", "%20");
        String aURLStr = kSEURL;
        if(aPageNumber == 0)
        {
            aURLStr += "ricerca?qs=" + aQueryStr + "&Cerca=";
            if(aOption == 1)
                aURLStr += "&lr=it";
        }
        else
        {
            // When mNextPageURL is still null, the URL constructor below throws
            // MalformedURLException.
            aURLStr = mNextPageURL;
        }


        return new URL(aURLStr);
    }

    /**
     * Returns "0" when the Web listing heading is absent; otherwise the text before "risultati
     * per" is converted by GetSearchResults.
     */
    public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
    {
        Pattern aPattern = GetNoResultsRegExPattern();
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

    /**
     * Parses links first, then stores the next-page link in mNextPageURL, which GetQueryURL uses
     * for every page after the first; this happens whatever the search option is.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
            GetURLsFromPage(aPage, aResult, aSEName);
            mNextPageURL = GetNext(aPage, aSEName);
            return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }
    /**
     * The capture from the last "Avanti" link is passed with the site root to GetNextWithPrefix;
     * the name argument is unused.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    /**
     * Ignores the name and aNewResults and leaves the decision to the base check on the result
     * count and next-page link.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception
    {
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * A null name shares one icon cached in mImage; any other name gets its own entry in
     * mImageObjects, each loaded from the same kImagePath.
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

    /**
     * Reports no parent group for any sub-engine name.
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "virgilio.html";
    }
    
    public String GetImageURL(String aSearchEngineName)
    {
        return "virgilio.gif";
    }
    
    /**
     * The same submission page is returned whatever name is passed, just as the description and
     * image names above are fixed file names.
     */
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://wmc.virgilio.it/wmc/jsp/index.jsp";
    }
    
    // *** private methods ***

    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Virgilio Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/virgilio.gif";
    /**
     * Group 1 is the href of each h3 link whose class is "link" followed by digits; the link text
     * is not matched.
     */
    private static final String kRegEx = "<h3><a\\s+href=\"(.*?)\"\\s+class=\"link\\d+\">";
    /**
     * The greedy "<html.*" makes this capture the last link whose content starts with a span
     * reading "Avanti", allowing any number of class attributes on the anchor.
     */
    private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"(?:\\s+class=\"\\w+\")*><span>Avanti";
    private static final String kSEURL = "http://ricerca.alice.it/";
    /**
     * Captures the result-count text between the Web heading's span and "risultati per";
     * ExtractResultsFromPage reads it through GetNoResultsRegExPattern.
     */
    private static final String kNoResultsRegEx = "class=\"listing-title\"><h2>Web</h2><span>(.*?)\\s+risultati\\s+per";
    private static Pattern mRegEx;
    private static Pattern mNoResultsRegEx;
    private static Pattern mNextRegEx;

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

    private Pattern GetNoResultsRegExPattern()
    {
        if(mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }
}
