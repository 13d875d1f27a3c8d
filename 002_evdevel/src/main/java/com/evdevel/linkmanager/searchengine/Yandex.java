/*
 * Builds yandex.ru search URLs and parses its result pages for result links, the next-page link
 * and the result count. GetQueryURL searches with a "link:" prefix, while GetQuery sends the query
 * as plain text, and both add the search path only for page 0. The three patterns are compiled
 * lazily into static fields on first use and shared by all instances. The keyword-parameter
 * methods report no parameters.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Yandex extends SearchEngine implements ISearchEngine, ISearchKeyword
{
    private static HashMap mSEParams; 
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yandex.gif"; 
	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	private static Pattern mNoResultsRegEx;
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;

	/**
	 * Group 1 is the text of the first bold element after a refblock div. It passes through
	 * GetSearchResults and is parsed as base 10, so non-numeric text makes parseInt throw, while a
	 * page without the block counts as 0 results.
	 */
	public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        Matcher matcher = GetNoResultsRegExPattern().matcher(aPage);
        String noResults = new String("");
        boolean found = false;
        if (matcher.find())
        {
            noResults = matcher.group(1);
            found = true;   
        }
        noResults = GetSearchResults(noResults);
        if (found)
        {
            return Integer.parseInt(noResults, 10);
        }
        else
        {   
            // no results found
            return 0;
        }
    }

    public String GetDisplayName(String aSearchEngineName)
    {
        return "Yandex";
    }

    public String GetEncoding()
    {
        return "UTF-8";
    }

    public ImageIcon GetImage(String aCountry)
    {
        if (mImage == null)
        {
            mImage = GetImageIcon(kImagePath);
        }
        return mImage;
    }

    public String GetName()
    {
        return "Yandex";
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // Next links on result pages are relative paths beginning "/yandsearch?", so
        // GetNextWithPrefix receives the site root together with the extracted href.
        return GetNextWithPrefix("http://www.yandex.ru", LastPage(aPage, GetNextRegExPattern()));
    }

    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
            UnsupportedEncodingException
    {
        // The colon after "link" is literal, so "abc" becomes
        // "/yandsearch?stype=www&nl=0&text=link:abc" on the host. Later pages return only the
        // host.
        String query = URLEncoder.encode(aQuery, "UTF-8");
        String url = "http://www.yandex.ru";
        if ( aPageNumber == 0)
        {
            url += "/yandsearch?stype=www&nl=0&text=link:" + query;
        }
        return new URL(url);
    }

    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters)
            throws MalformedURLException, UnsupportedEncodingException
    {
        // The four-argument form returns null.
        return null;
    }

    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            mSubSearchEngineList.add("Yandex");
        }
        return mSubSearchEngineList;    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet, String aSEName)
            throws Exception
    {
        // Result hrefs come from title divs, matched by the lazily compiled result pattern.
        GetURLs(aResult, aResultSet, aPage, GetRegExPattern(), "UTF-8");
        
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
        // Delegates to the two-argument superclass check; the engine name and aNewResults are not
        // used.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public boolean IsUpdateAvailable()
    {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#BuildSEParameters()
     */
    public void BuildSEParameters()
    {
        // Yandex offers no keyword parameters, so the map stays empty.
        mSEParams = new HashMap();
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetMaxParameterIndex()
     */
    public int GetMaxParameterIndex()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterDescription(java.lang.String, int)
     */
    public String GetParameterDescription(String aSearchEngineName, int aParameterIndex)
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterType(int)
     */
    public int[] GetParameterType(int aParameterIndex)
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQuery(java.lang.String, java.lang.String, java.util.HashMap, int)
     */
    public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException
    {
        String q = null;
        try
        {
            q = URLEncoder.encode(aQuery, "UTF-8");
        }
        catch (Exception e)
        {
            
        }
        // If encoding fails, the raw query is used instead of null.
        String query = (q != null) ? q : aQuery; 

        String url = "http://www.yandex.ru";
        if ( aPage == 0)
        {
            url += "/yandsearch?stype=www&nl=0&text=" + query;
        }
        return new URL(url);
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryParameters(java.lang.String)
     */
    public HashMap GetQueryParameters(String aSearchEngineName)
    {
        if (mSEParams == null)
        {
            BuildSEParameters();
        }
        return mSEParams;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetValueDescription(java.lang.String, int, int)
     */
    public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex)
    {
        return null;
    }

    /**
     * Group 1 is the href of the first link inside a title div that carries target="_blank".
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            // <div class="title"><b><a href="..." target="_blank">

            mRegEx = Pattern.compile("<div\\s+class=\"title\">.*?href=\"(.*?)\"\\s+target=\"_blank\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    /**
     * Captures the href of the anchor whose id is next_page.
     */
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            // <a id="next_page" href="/yandsearch?stype=www&groupby=0&lang=0&filter=0&noreask=1&text=link:...&p=1" title="следующая страница: 2"
            
            mNextRegEx = Pattern.compile("<a\\s+id=\"next_page\"\\s+href=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            // <div class="refblock"><b>Ничего не найдено</b></div></div>
            // <div class="refblock"><b>Нашлось результатов: 1.</b></div></div>
            
            mNoResultsRegEx = Pattern.compile("<div\\s+class=\"refblock\"\\s*>.*?<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
