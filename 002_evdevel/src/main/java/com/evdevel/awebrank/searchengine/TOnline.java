/*
 * Builds query URLs for the T-Online web search and scrapes its ISO-8859-1 result pages for result
 * links, the next-page link and the approximate result count. A first-page URL carries fixed
 * portal parameters plus a language filter picked by the option value. Later pages either reuse
 * mNextPageURL, which ExtractURLsFromPage stores after parsing a page, or add page and offset
 * parameters to the first-page URL. The methods ending in "1" map a country to a sub-engine name
 * and option before calling the plain versions. The three regex patterns are compiled lazily into
 * static fields that all instances share.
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

public class TOnline extends com.evdevel.awebrank.searchengine.SearchEngine implements com.evdevel.awebrank.searchengine.ISearchEngine, com.evdevel.awebrank.searchengine.ISearchEngine2,
                                                                     com.evdevel.awebrank.searchengine.ISearchEngineResults,
                                                                     com.evdevel.awebrank.searchengine.ISearchEnginePageN,
                                                                     com.evdevel.awebrank.searchengine.ISearchEngineParser,
                                                                     com.evdevel.awebrank.searchengine.ISearchEngine4
{

    /**
     * Page size used for the www_start offset, the www_num and num parameters, and page estimates
     * from a position.
     */
    private final static int kDefaultResultsPerPage = 10;
    private final static String kName = "T-Online Engines";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/tonline.gif";
    private final static String kRegEx =
        "<li\\s+class=\"tsc_Content\"><a\\s+target=\"_blank\"\\s+href=\"(.*?)\"\\s+id=\"tscc.www.\\d+.title\"";
    private static java.util.regex.Pattern mRegEx = null;
    /**
     * "<html.*" is greedy under DOTALL, so the last tsc_nav_pf link that is followed by a "weiter"
     * image is captured.
     */
    private final static String kNextRegEx =
        "<html.*class=\"tsc_nav_pf\"\\s+href=\"(.*?)\">\\s+<img\\s+alt=\"weiter\"";
    private static java.util.regex.Pattern mNextRegEx = null;
    /**
     * Captures the total after "von ca."; for example "1-10 von ca. 12.345 </div>" yields
     * "12.345".
     */
    private final static String kNoResultsRegEx =
        "\\d+\\-\\d+\\s+von\\s+ca[.]\\s+(.*?)\\s+</div>";
    private static java.util.regex.Pattern mNoResultsRegEx = null;
    /**
     * Host for the first-page URL; GetNext uses this host plus the CGI path as its prefix.
     */
    private final static String kSEURL = "http://brisbane.t-online.de";

    public TOnline()
    {
        // Registers the single sub-engine "T-Online.de" with country "de", language "de" and
        // category "gen", keyed in mImagePaths and mProperties.
        AddSubSearchEngine("T-Online.de", "com/evdevel/awebrank/searchengine/tonline.gif", "de", "de", false, true, "gen");
    }

    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * With no mapped sub-engine the country string is used as the engine name and option 0, the
     * "lang=any" case.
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


    public String GetDisplayName(String aSearchEngine)
    {
        String displayName = GetDisplayName1(aSearchEngine);
        // Only the first language and country entries are used, so both arrays must be non-empty
        // for a registered sub-engine.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
    {
        return "T-Online";
    }

    /**
     * Each property getter needs a registered sub-engine name; an unknown name gives a null entry,
     * and calling its getter throws NullPointerException.
     */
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

    /**
     * Filled once from the keys of mImagePaths and then cached, so later registrations are not
     * reflected.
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
     * Always starts from a freshly built first-page URL, so it does not depend on mNextPageURL.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        //Get the first page URL and extend it for the requested page
        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if (url == null)
            return null;

        // Page 1 or below returns the first-page URL unchanged, which already holds start=0 and
        // num=10.
        if (aPageNumber <= 1)
            return url;

        //Append the page number and start offset of the requested page
        int rs = (aPageNumber - 1) * kDefaultResultsPerPage;
        String str = url.toString();
        // Worked example: page 3 gives rs = 20 and appends
        // "&adpage=3&www_start=20&www_num=10&num=10", after the start=0 and num=10 already in the
        // first-page URL.
        str += "&adpage=" + aPageNumber + "&www_start=" + rs+ "&www_num=" + kDefaultResultsPerPage + "&num=" + kDefaultResultsPerPage;
        return new URL(str);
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

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        // The query is encoded as ISO-8859-1, the same encoding GetEncoding gives for parsing.
        String query = URLEncoder.encode(aQuery.GetName(), GetEncoding());
        String url =  null;
        url = kSEURL;
        // Page 0 builds a new URL; any other page number returns mNextPageURL from the last
        // ExtractURLsFromPage call, so a page must have been parsed first.
        if (aPageNumber == 0)
        {
            url += "/fast-cgi/tsc?q=" + query + "&mandant=toi&device=html&portallanguage=de&userlanguage=de&dia=hdr&" +
                    "context=internet-tab&ptl=std&classification=internet-tab_internet_std&" +
                    "start=0&num=10&ocr=yes&tpc=internet";
            // Option 0 adds "lang=any", option 1 adds "lang=primary", and any other value adds no
            // lang parameter.
            switch (aOption)
            {
                case 0: url += "&lang=any";break;
                case 1: url += "&lang=primary";break;
            }
        }
        else
            url = mNextPageURL;

        return new URL(url);
    }

    /**
     * Returns "0" when the count text is absent, otherwise the captured text after
     * GetSearchResults.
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
     * The next-page URL must be stored in mNextPageURL before the last-page test, and GetQueryURL
     * reads it for later pages.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // Runs of whitespace in the captured link become "+", so "q=foo  bar" turns into
        // "q=foo+bar"; a null result skips the replacement.
        String next = LastPage(aPage, GetNextRegExPattern());
        if (next != null)
            next = next.replaceAll("\\s+","+");

        return GetNextWithPrefix("http://brisbane.t-online.de/fast-cgi/tsc", next);
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
    }

    /**
     * The engine name and aNewResults flag do not affect the result.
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
     * With no country a single icon is cached in mImage from kImagePath; per country, the path
     * comes from mImagePaths for that country and the icon is cached in mImageObjects.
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
        	String path = mImagePaths.get(aCountry);
            ImageIcon image = mImageObjects.get(aCountry);
            if (image == null)
            {
                image = GetImageIcon(path);
                mImageObjects.put(aCountry, image);
    		}
            return image;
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
     * Lazy, unsynchronized init of shared static patterns; DOTALL lets the patterns span line
     * breaks and CASE_INSENSITIVE ignores tag case.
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
