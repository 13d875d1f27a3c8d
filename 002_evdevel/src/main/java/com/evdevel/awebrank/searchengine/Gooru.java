/*
 * Runs queries against the site at kSEURL and parses its result pages for the shared SearchEngine
 * framework. GetQueryURL or GetQueryURLForPageN builds the request URL, and the fetched HTML goes
 * to ExtractResultsFromPage for the hit count and to ExtractURLsFromPage for the result links.
 * ExtractURLsFromPage also stores the next-page link in the inherited mNextPageURL. GetQueryURL
 * reads that link for any nonzero page number, so a page must be parsed before a later page is
 * requested that way. Queries and links use ISO-8859-2, and the three patterns are compiled lazily
 * into static fields shared by all instances.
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

public class Gooru extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
    /**
     * Page size used both for the "f" offset and for mapping a rank position to a page.
     */
    private static final int    kDefaultResultsPerPage  = 10;

    private static final String kName                   = " Gooru";
    private static final String kImagePath              = "com/evdevel/awebrank/searchengine/gooru.gif";

    /**
     * Captures the url= value of each /redir.php link, stopping lazily at the first closing quote.
     */
    private static final String kRegEx                  = "<a\\s+href=\"/redir[.]php[?]url=(.*?)\"";
    private static Pattern              mRegEx              = null;

    /**
     * The greedy ".*" after the first redirect link makes this match the last page-link anchor
     * whose text fits. It also needs at least one result link before that anchor, so a page with
     * no result links yields no next link.
     */
    private static final String kNextRegEx              = "<a\\s+href=\"/redir[.]php[?]url=.*<a\\s+class=\"page-link\"\\s+href=\"(.*?)\">\\s*nast.pne</a>";
    private static Pattern              mNextRegEx          = null;

    /**
     * Group 1 is the text between the bold tags around the total hit count; it is passed to
     * GetSearchResults as captured.
     */
    private static final String kNoResultsRegEx         = "z\\s*<b>(.*?)</b>\\s*znalezionych";
    private static Pattern              mNoResultsRegEx     = null;

    private static final String kSEURL                  = "http://www.gooru.pl";

    public Gooru()
    {
        // Registers the single sub-engine, keyed "Gooru", with the image path, the two "pl" codes
        // and the "gen" category.
        AddSubSearchEngine("Gooru", kImagePath, "pl", "pl", false, false, "gen");
    }

    public String GetDisplayName( String aSearchEngine )
    {
        return "Gooru";
    }

    public String GetCategory( String aSearchEngine )
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    public String[] GetLanguage( String aSearchEngine )
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

    public String[] GetCountry( String aSearchEngine )
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
    public boolean GetSearchInCountry( String aSearchEngine )
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage( String aSearchEngine )
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the keys of mImagePaths and then cached, so sub-engines registered after
        // the first call are not listed.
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

    public URL GetQueryURLForPageN( Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        // Always starts from the page-0 search URL, so mNextPageURL plays no part here.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }
        // Example: page 3 gives f=(3-1)*10+1=21. Page 1 gives f=1, so the parameter is appended
        // even for the first page.
        String str = url.toString();
        // "f" is the 1-based index of the first result on the page
        str = str + "&f=" + ((aPageNumber-1)*kDefaultResultsPerPage+1);
        url = new URL(str);
        return url;
    }

    public int GetPageAproximationForPosition( int aPosition )
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        // Encoded as ISO-8859-2 to match GetEncoding and the charset passed to GetURLs.
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-2");
        String url = kSEURL;
        if (aPageNumber == 0)
        {
            url = url + "/index.php?PHRASE=" + query + "&search=Szukaj";
        }
        else
        {
            // Any nonzero page number reuses the link saved by the last ExtractURLsFromPage call
            // and ignores aQuery, so a page must have been parsed first.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public String ExtractResultsFromPage( String aPage, String aSEName ) throws Exception
    {
        String noResults = null;

        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        // Only the first match counts; when the phrase is absent the method reports "0" rather
        // than null.
        if (matcher.find())
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
        }
        else
        {
            noResults = "0";
        }
        return noResults;
    }

    public boolean ExtractURLsFromPage( String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        // Saved before the last-page check so that the next GetQueryURL call with a nonzero page
        // can follow it.
        mNextPageURL = GetNext(aPage, aSEName);
        // Passes false for aNewResults, which the override below ignores.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext( String aPage, String aSearchEngineName ) throws Exception
    {
        // The href captured by the next-page pattern is joined to the site root by
        // GetNextWithPrefix.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage( String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-2");
    }

    public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception
    {
        // Delegates to the base two-argument check; the engine name and aNewResults have no effect
        // here.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * A null country uses the single cached mImage. Any other country gets its own entry in
     * mImageObjects, though every entry loads the same image file.
     */
    public ImageIcon GetImage( String aCountry )
    {
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }
        return image;
    }

    public String GetEncoding()
    {
        return "ISO-8859-2";
    }

    public String GetImageName( String aSearchEngine )
    {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL( String aSubSearchEngineName )
    {
        return "http://www.gooru.pl/zglosstrone.php";
    }

    public String GetGroupParent( String aSubSearchEngineName )
    {
        return null;
    }

    public String GetDescriptionURL( String aSearchEngineName )
    {
        return "gooru.html";
    }

    public String GetImageURL( String aSearchEngineName )
    {
        return "gooru.gif";
    }

    /**
     * Compiled on first use into a static field, so all instances share one copy; DOTALL lets "."
     * cross line breaks in the HTML.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
