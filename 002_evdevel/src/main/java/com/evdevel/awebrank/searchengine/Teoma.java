/*
 * Builds query URLs for one search engine, parses its result pages and supplies fixed metadata
 * such as the icon, description page, submission URL and parent group. Scraping runs in a fixed
 * order. GetQueryURL builds the first page from the encoded query. ExtractURLsFromPage pulls
 * result links with kRegEx and stores the Next link in the inherited mNextPageURL. Any later
 * GetQueryURL call with a non-zero page number simply reuses that stored link.
 * ExtractResultsFromPage reads the total hit count separately. The regex Patterns are compiled on
 * first use into static fields that all instances share.
 */
package com.evdevel.awebrank.searchengine;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Teoma extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{

    public Teoma()
    {
        // Registers the single sub-engine "Teoma" with its icon, language "en", country "us", both
        // boolean flags false and category "gen". The property getters and GetSubSearchEngineList
        // read the maps filled by this call, so this name is the only key they can answer for.
        AddSubSearchEngine("Teoma", "com/evdevel/awebrank/searchengine/teoma.gif", "en", "us", false, false, "gen");
    }
    public String GetDisplayName(String aSearchEngine)
    {
        return "Teoma";
    }
    public String GetCategory(String aSearchEngine)
    {
        // Each of these property getters returns one field of the SearchEngineProperties stored by
        // AddSubSearchEngine under the given sub-engine name.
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
        // The list is built from the mImagePaths keys on the first call only and then cached, so
        // sub-engines registered after that call never appear in it.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
            {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
        throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {
        // This always starts from a fresh page-0 URL rather than mNextPageURL, so the result does
        // not depend on earlier parsing. Pages 1 and below come back unchanged, and page 3 gets
        // "&page=3" appended after "&jss=0".
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if ( url == null)
            return null;
        
        if ( aPageNumber <= 1)
            return url;
        
        String str = url.toString();
        str += "&page=" +aPageNumber;
        return new URL(str);
    }
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, Teoma.kDefaultResultsPerPage);
    }
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {
        // The query text is form-encoded as UTF-8, so "a b" becomes "a+b".
        String query = java.net.URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;

        // Page 0 builds a new web search URL. Any other page number returns mNextPageURL, which
        // only ExtractURLsFromPage sets, so a previous page must already have been parsed.
        if (aPageNumber == 0)
        url += "web?q=" + query + "&jss=0";
        else
        url = mNextPageURL;

        return new URL(url);
    }
    public String ExtractResultsFromPage(String aPage, String aSEName)
    throws java.lang.Exception
    {
        // Finds the "first-last of TOTAL" counter and captures the text after "of" up to the next
        // whitespace. GetSearchResults converts that text into the returned count, and a page with
        // no counter yields "0".
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults;
        if ( matcher.find())
        {
            noResults = null;
            noResults = matcher.group(1);          
            noResults = GetSearchResults(noResults);            
            return noResults;
        }
        else
        return "0";
    }
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws java.lang.Exception
    {
        // Order matters here. The links are collected first, then the Next link is stored for
        // GetQueryURL, and the last-page decision uses both the list size and that link.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }
    public String GetNext(String aPage, String aSearchEngineName)
    throws java.lang.Exception
    {
        // LastPage applies the Next pattern to the page, and GetNextWithPrefix combines its result
        // with the "web" path under kSEURL.
        return GetNextWithPrefix(kSEURL + "web", LastPage(aPage, GetNextRegExPattern()));
    }
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws java.lang.Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
    throws java.lang.Exception
    {
        // Delegates to the inherited two-argument check, so aSEName and aNewResults have no
        // effect.
        return IsLastPage(aResultSize, aNextPageURL);
    }
    public String GetName()
    {
        return kName;
    }
    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares the single mImage. Other countries are cached one per key in
        // mImageObjects, but every one of them loads the same kImagePath icon.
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
    /**
    *
    * @param aSubSearchEngineName The name of the specified search engine.
    * @return The submission URL.
    */

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://ask.ineedhits.com/";
    }
    /**
    *
    * @param aSubSearchEngineName The name of the specified search engine.
    * @return The name of the parent search engine.
    */
    public String GetGroupParent(String aSubSearchEngineName)
    {
        return "Askjeeves";
    }
    /**
    *
    * @param aSearchEngineName The name of the specified search engine.
    * @return The name of the description page.
    */

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "teoma.html";
    }
    /**
    * @param aSearchEngineName The name of the specified search engine.
    * @return The name of the image file.
    */
    public String GetImageURL(String aSearchEngineName)
    {
        return "teoma.gif";
    }
    
    /**
     * All three pattern getters compile lazily into static fields. DOTALL lets "." span the line
     * breaks in the HTML, and CASE_INSENSITIVE tolerates tag case.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if ( mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegEx;
    }
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Teoma";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/teoma.gif";
    /**
     * Matches a result anchor with id "r<digits>_t" (optionally class L4) or the first link inside
     * a "resultTop<digits>" div. It then skips any redirect prefix through a looksmart, directhit
     * or ask host up to "%7C", "url=" or "u=", and captures the target URL up to the next quote or
     * "&".
     */
    private static final String kRegEx = "(?:<a\\s+id=\"r\\d+_t\"\\s+(?:class=\"L4\"\\s+)*href=\"|<div\\s+id=\"resultTop\\d+\"\\s+style=\"POSITION:\\s+relative\"><a\\s+href=\")(?:http://\\S+[.](?:looksmart|directhit|ask)[.]\\S+?(?:%7C|url=|u=))*(.*?)(?:\"|&)";
    private static Pattern mRegEx;
    /**
     * The greedy ".*" after "<html" backtracks from the end of the page, so group 1 is the href of
     * the last tag whose text starts with "Next".
     */
    private static final String kNextRegEx = "<html.*href=\"([^>]*?)\"(?:[^>]*?)>Next";
    private static Pattern mNextRegEx;
    /**
     * Group 1 is the total after "of" in the "indexFirst-indexLast of N" counter.
     */
    private static final String kNoResultsRegEx = "<span\\s+id='indexFirst'\\s+class='b'>\\d+</span>\\-<span\\s+id='indexLast'\\s+class='b'>\\d+</span>\\s+of\\s+(.*?)\\s+";
    private static Pattern mNoResultsRegEx;
    private static final String kSEURL = "http://www.ask.com/";
}
