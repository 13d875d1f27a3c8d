/*
 * Builds query URLs for the szukacz.pl search and scrapes its ISO-8859-2 result pages for result
 * links, the next-page link and the result count. A first-page URL is built from the encoded query
 * text. Later pages either reuse mNextPageURL, which ExtractURLsFromPage stores after parsing a
 * page, or append a start offset to the first-page URL. The methods ending in "1" map a country to
 * a sub-engine name and option, then call the plain versions. The regex patterns are compiled
 * lazily into static fields that all instances share.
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

public class Szukacz extends SearchEngine implements ISearchEngine, ISearchEngine2,
                                                                     ISearchEngineResults,
                                                                     ISearchEnginePageN,
                                                                     ISearchEngineParser,
                                                                     ISubmitter,
                                                                     ISearchEngine4
{

    /**
     * Page size used for start offsets and for page estimates from a result position.
     */
    private final static int kDefaultResultsPerPage = 10;
    private final static String kName = "Szukacz Engines";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/szukacz.gif";
    /**
     * Captures, non-greedily, the target after "./redir.aspx?url=" up to the closing quote of the
     * href; "[.]" matches a literal dot.
     */
    private final static String kRegEx =
 		"<a\\s+href=\"[.]/redir.aspx[?]url=(.*?)\"";
    /**
     * Compiled on first use by GetRegExPattern and shared by all instances.
     */
    private static Pattern mRegEx = null;
    /**
     * Greedy ".*" with DOTALL means the last link before "Nast.pna &gt;&gt;" inside the Pages
     * block is taken; the "." stands for the single non-ASCII letter, so the pattern does not
     * depend on how that letter is decoded.
     */
    private final static String kNextRegEx = 
        "<div\\s+class=\"Pages\">\\s*Strony[:].*<a\\s+href=\"(.*?)\">Nast.pna\\s*&gt;&gt;";
    private static Pattern mNextRegEx = null;
    /**
     * Captures the text of the QueryInfoG cell, whose class attribute is unquoted in the pattern,
     * for ExtractResultsFromPage.
     */
    private final static String kNoResultsRegEx = 
        "<td\\s+class=QueryInfoG>(.*?)</td>";
    private static Pattern mNoResultsRegEx = null;
    /**
     * Base for the first-page URL and the prefix that GetNext joins to the relative next-page
     * link.
     */
    private final static String kSEURL = "http://www.szukacz.pl";

    public Szukacz()
    {
        // Registers the single sub-engine "Szukacz", whose key GetSubSearchEngineList and the
        // property getters use, with country "pl", language "pl" and category "gen".
        AddSubSearchEngine("Szukacz", "com/evdevel/awebrank/searchengine/szukacz.gif", "pl", "pl", true, false, "gen");
    }

    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * If the country maps to no sub-engine, the country string itself is used as the engine name
     * and the option falls back to 0.
     */
    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
    	SENameOption se = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery, aPageNumber, (se == null)? aCountry: se.mSEName, (se == null) ? 0: se.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
    	SENameOption se = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, (se == null) ? aCountry: se.mSEName, (se == null) ? 0: se.mOption);
    }

    /**
     * Resolves the sub-engine name from the country first; GetNext itself ignores that name.
     */
    public String GetNext1(String aPage, String aCountry) throws Exception
    {
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }

    public String ExtractResultsFromPage1(String aPage, String aCountry) throws Exception
    {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aCountry));
    }

    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aCountry) throws Exception
    {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aCountry));
    }

    /**
     * Uses only the first language and first country entry; aSearchEngine must be a registered
     * key, and an empty language or country array would throw ArrayIndexOutOfBoundsException.
     */
    public String GetDisplayName(String aSearchEngine)
    {
        String displayName = GetDisplayName1(aSearchEngine);
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
    {
        return "Szukacz";
    }

    /**
     * The property getters look up mProperties by sub-engine name, so an unregistered name gives a
     * null entry and a NullPointerException.
     */
    public String GetCategory(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).getCategory();
    }

    public String[] GetLanguage(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).getLanguage();
    }

    public String[] GetCountry(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).isSearchInLanguage();
    }

    /**
     * Built once from the keys of mImagePaths and then cached, so sub-engines registered after the
     * first call do not appear.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
        	mSubSearchEngineList = new ArrayList();
            for (Enumeration en = mImagePaths.keys(); en.hasMoreElements();)
                mSubSearchEngineList.add(en.nextElement());
        }

        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }

    /**
     * Always starts from the freshly built first-page URL (page 0), so it does not depend on
     * mNextPageURL.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        //Get the first page URL and extend it for the requested page
        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if (url == null)
            return null;

        // Page 1, 0 or a negative number all give the plain first-page URL.
        if (aPageNumber <= 1)
            return url;

        //Append the start offset of the requested page
        String urlStr = url.toString();
        // Worked example: page 3 gives (3 - 1) * 10 = 20, appending "&start=20".
        urlStr += "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
        return new URL(urlStr);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }

    /**
     * aCountry and aOption do not change the URL; the country parameters are fixed to "polska".
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        // The query is encoded in ISO-8859-2 to match the enc parameter sent in the URL.
        String query = URLEncoder.encode(aQuery.GetName(), GetEncoding());
        String url =  null;
        url = kSEURL;
        // Page 0 builds a new query URL; any other page number returns mNextPageURL as stored by
        // the last ExtractURLsFromPage call, so a page must be parsed first, or new URL(null) is
        // attempted.
        if (aPageNumber == 0)
        {
            url += "/szukaj.aspx?pc=polska&enc=ISO-8859-2&q=" + query + "&ct=";
            url += "polska";
        }
        else
            url = mNextPageURL;

        return new URL(url);
    }

    /**
     * When the count cell is missing, "0" is returned instead of null; otherwise the captured text
     * goes through GetSearchResults.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        Pattern noResultsPattern = GetNoResultsRegExPattern();
        Matcher m = noResultsPattern.matcher(aPage);
        if (m.find())
        {
            String noResults = null;
            noResults = m.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        else
            return "0";    	
    }

    /**
     * Order matters: the links are collected, then mNextPageURL is stored for the next GetQueryURL
     * call with a page number above 0, then the last-page test uses both.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    /**
     * Takes the match chosen by LastPage with the next-page pattern and joins it to kSEURL; the
     * engine name is not used.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
    }

    /**
     * aSEName and aNewResults are ignored; only the result count and next-page URL are passed on.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * With no country one shared icon is cached in mImage; with a country an icon is cached per
     * country in mImageObjects, but always loaded from kImagePath.
     */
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

    /**
     * Used both to encode the query and to pass to GetURLs when link text is extracted.
     */
    public String GetEncoding()
    {
    	return "ISO-8859-2";
    }


	public String GetImageName(String aSearchEngine)
	{
    	return mImagePaths.get(aSearchEngine);
	}

    public String GetSubmissionURL(String aSearchEngine)
    {
        return "http://www.szukacz.pl/DodajUrl.aspx";
    }

    public String GetGroupParent(String aSearchEngine)
    {
        return null;
    }

	public String GetDescriptionURL(String aSearchEngine)
	{
    	return "szukacz.html";
	}

	public String GetImageURL(String aSearchEngine)
	{
		return "szukacz.gif";
	}

    /**
     * Lazy init without synchronization; DOTALL lets ".*?" cross line breaks, and CASE_INSENSITIVE
     * lets tag and attribute case vary.
     */
    private Pattern GetRegExPattern()
    {
    	if (mRegEx == null)
    		mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    	return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
    	if (mNextRegEx == null)
    		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    	return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
    	if (mNoResultsRegEx == null)
    		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    	return mNoResultsRegEx;
    }    
}
