/*
 * Adapts the Searchfoo web search to the SearchEngine framework. It passes one sub-engine (codes
 * "en" and "uk", category gen) to AddSubSearchEngine and builds query URLs with an explicit page
 * parameter. Result pages are scraped with regular expressions. Paging never depends on a parsed
 * link: GetNext returns null, and ExtractURLsFromPage passes false as aNewResults, so it reports
 * the last page after every call. Both Patterns are compiled on first use into static fields that
 * every instance shares.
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

/**
 * Searchfoo (UK)
 *
 */
public class Searchfoo extends SearchEngine implements
                                                       ISearchEngine,
                                                       ISearchEngine2,
                                                       ISearchEnginePageN,
                                                       ISearchEngineParser,
                                                       ISearchEngineResults
{
    /**
     * Used only to derive page estimates through the inherited GetPageAproximationForPosition.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Searchfoo";
    private static final String kRegEx =
"href=\"http://www.alexa.com/data/details/traffic_details[?]url=(.*?)\"";
    private static Pattern mRegEx;
    private static final String kNoResultsRegEx =
"<br\\s*/>SearchFoo.com\\s+has\\s+found\\s+about\\s+(.*?)\\s+results\\s+for";
    private static Pattern mNoResultsRegEx;

    private static final String kSEURL = "http://www.searchfoo.com/";


    public Searchfoo()
    {
        AddSubSearchEngine("Searchfoo",
                           "com/evdevel/awebrank/searchengine/uk.gif",
                           "en", "uk",
                           false, false,
                           "gen");
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return "Searchfoo";
    }
    public String GetCategory(String aSearchEngine)
    {
        // The name must have an entry in mProperties; a null lookup makes the following call throw
        // NullPointerException, as in the other getters.
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.getCategory();
    }
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList()
    {
        // Filled once from the keys of mImagePaths and then cached, so keys added after the first
        // call are not listed.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            for (Enumeration keys = mImagePaths.keys(); keys.hasMoreElements();)
            {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws
                 MalformedURLException, UnsupportedEncodingException
    {
        // Zero or negative page numbers are treated as page 1.
        if (aPageNumber <= 0)
        {
            aPageNumber = 1;
        }

        // Index 0 gives the base query URL, and N is then appended as a page parameter; page 3
        // adds &page=3.
        URL url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null)
        {
            return null;
        }

        String urlString = url.toString();

        urlString = new StringBuffer().append(urlString).append("&page=").append(aPageNumber).toString();
         
        return new URL(urlString);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws
        MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");

        String url = kSEURL;

        url = new StringBuffer().append(url).append("search.php?keywords=").append(query).append("&page=").append(aPageNumber+1).toString();

        return new URL(url);
        
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {

        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        // With no count phrase on the page the result is "0"; otherwise the captured text goes
        // through GetSearchResults.
        if (matcher.find())
        {
            String noResults = null;
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        else
        {
            return "0";
        }
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws
                                                            Exception
    {
       GetURLsFromPage(aPage, aResult, aSEName);

       // GetNext returns null, so mNextPageURL is cleared after each page.
       mNextPageURL = GetNext(aPage, aSEName);

       // aNewResults is passed as false here, so this call returns true for every page.
       return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws
                                            Exception
    {
        return null;
    }

    public void GetURLsFromPage(String aPage,
                                ArrayList aResult,
                                String aSEName) throws Exception
    {
        // ISO-8859-1 matches GetEncoding and the charset used when encoding the query.
        GetURLs(aResult,
				aPage,
				GetRegExPattern(),
				"ISO-8859-1");
    }

    public boolean IsLastPage(int aResultSize,
							  String aNextPageURL,
							  String aSEName,
							  boolean aNewResults) throws Exception
    {
		// the last page unless the caller reports new results
		return !aNewResults;
    }


    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses one lazily loaded icon. Any other country gets its own entry in
        // mImageObjects, all loaded from the same uk.gif resource.
        if (aCountry == null)
        {
            if (mImage == null)
            {
                 mImage = GetImageIcon("com/evdevel/awebrank/searchengine/uk.gif");
            }
            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);
        if(image == null)
        {
            image = GetImageIcon("com/evdevel/awebrank/searchengine/uk.gif");
            mImageObjects.put(aCountry, image);
        }

        return image;
    }

    public String GetEncoding()
    {
        return "ISO-8859-1";
    }

    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }


    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            // Compiled on first call and then reused by every instance through the static field.
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegEx;
    }
}
