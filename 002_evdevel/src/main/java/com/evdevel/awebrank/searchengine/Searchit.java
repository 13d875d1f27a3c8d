/*
 * Adapts the Searchit web search to the SearchEngine framework, with one sub-engine (codes "en"
 * and "us", category gen), UTF-8 query encoding and regex scraping. ExtractURLsFromPage collects
 * result links and saves the next-page link in mNextPageURL. GetQueryURL appends that link to the
 * site root for any non-zero page index, so pages reached that way must be parsed in order.
 * GetQueryURLForPageN instead builds a page-numbered URL directly. Both Patterns are compiled on
 * first use into static fields that every instance shares.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Searchit (US)
 *
 */
public class Searchit extends SearchEngine implements ISearchEngine,
                                                             ISearchEngine2,
                                                             ISearchEnginePageN,
                                                             ISearchEngineParser
{
    /**
     * Used only to derive page estimates through the inherited GetPageAproximationForPosition.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Searchit";
    private static final String kSEURL = "http://www.searchit.com/";

    private static final String kRegEx =
"li\\s+value=\"\\d+\">\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:inktomi|looksmart)[.]\\S+?(?:[?]u=|%3B%7C))*(.*?)\"\\s+target=\"_top\">";
    private static Pattern mRegExPattern;

    private static final String kNextRegEx =
"html.*href=\"(.*?)\"><small>Next\\s+Results";
    private static Pattern mNextRegExPattern;

    public Searchit()
    {
        AddSubSearchEngine("Searchit",
                            "com/evdevel/awebrank/searchengine/us.gif",
                            "en", "us",
                            false, false,
                            "gen");
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return "Searchit";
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

    public URL GetQueryURLForPageN(Query aQuery,
                                   int aPageNumber,
                                   String aCountry) throws
        MalformedURLException, UnsupportedEncodingException
    {

        URL url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null)
        {
            return null;
        }

        // Page 1 or below returns the plain query URL; page 4 appends &page=4.
        if (aPageNumber <= 1)
        {
            return url;
        }

        String urlString = url.toString();

        urlString = new StringBuffer().append(urlString).append("&page=").append(aPageNumber).toString();

        return new URL(urlString);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery,
                           int aPageNumber,
                           String aCountry) throws
        MalformedURLException, UnsupportedEncodingException
    {
        // UTF-8 here, matching GetEncoding and the charset given to GetURLs.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

        String url = kSEURL;

        if (aPageNumber == 0)
        {
    	  url = new StringBuffer().append(url).append("search.php?keywords=").append(query).toString();
        }
        else
        {
            // The saved link is appended directly after the trailing slash of kSEURL.
            url = new StringBuffer().append(url).append(mNextPageURL).toString();
        }

        return new URL(url);
    }

    public boolean ExtractURLsFromPage(String aPage,
                                       ArrayList aResult,
                                       String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");

        mNextPageURL = LastPage(aPage, GetNextRegExPattern());
        // An empty next link marks the last page.
        boolean lastPage = mNextPageURL.length() == 0;

        // A page that still offers a next link but yielded no URLs raises an exception instead of
        // passing as an empty page.
        if (!lastPage && aResult.size() == 0)
        {
            throw new Exception("Empty result array.");
        }

	return lastPage;
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses one lazily loaded icon. Any other country gets its own entry in
        // mImageObjects, all loaded from the same us.gif resource.
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
            }
            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);
        if(image == null)
        {
            image = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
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

    public String GetNext(String aPage, String aSearchEngineName) throws
                                            Exception
    {
	// Uses the same pattern as ExtractURLsFromPage, but a null result becomes an empty string;
	// ExtractURLsFromPage does not call this method.
	String nextUrl = LastPage(aPage, GetNextRegExPattern());

	if ((nextUrl == null) || (nextUrl.length() == 0))
	{
	    nextUrl = "";
	}

	return nextUrl;
    }

    public void GetURLsFromPage(String aPage,
                                ArrayList aResult,
                                String aSEName) throws Exception
    {
        GetURLs(aResult,
				aPage,
				GetRegExPattern(),
				"UTF-8");
    }

    public boolean IsLastPage(int aResultSize,
							  String aNextPageURL,
							  String aSEName,
							  boolean aNewResults) throws Exception
    {
	// aSEName and aNewResults are ignored; the inherited two-argument check decides.
	return IsLastPage(aResultSize, aNextPageURL);
    }

    private Pattern GetRegExPattern()
    {
        if (mRegExPattern == null)
        {
            // Compiled on first call and then reused by every instance through the static field.
            mRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegExPattern;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegExPattern == null)
        {
            mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNextRegExPattern;
    }
}
