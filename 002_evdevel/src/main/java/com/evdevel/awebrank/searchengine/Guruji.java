/*
 * Queries the site at kSEURL through an English search path and parses its result pages for the
 * shared SearchEngine framework. Page URLs come from GetQueryURL or GetQueryURLForPageN.
 * ExtractResultsFromPage reads the hit total. ExtractURLsFromPage collects result links, saves the
 * next-page link in the inherited mNextPageURL, and reports whether this is the last page.
 * GetQueryURL follows mNextPageURL for any nonzero page number, so a page must be parsed first.
 * Queries and link decoding use UTF-8, and the three patterns are compiled lazily into static
 * fields shared by all instances.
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

public class Guruji extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
    /**
     * Page size behind the "s" offset and the position-to-page estimate.
     */
    private static final int    kDefaultResultsPerPage  = 10;

    private static final String kName                   = " Guruji";
    private static final String kImagePath              = "com/evdevel/awebrank/searchengine/guruji.gif";

    /**
     * Group 1 captures the "target=" value inside each result link, up to the first "&amp;"; the
     * remaining query text inside the href is skipped by the lazy "[^\"]*?".
     */
    private static final String kRegEx                  = "<div\\s+class=\"g\">\\s+<h2>\\s+<a\\s+href=\"\\S+target=(.*?)&amp;[^\"]*?\"\\s+class=\"l\">";
    private static Pattern              mRegEx              = null;

    /**
     * Captures the href of the anchor with class "Next", lazily up to the closing quote before the
     * link text.
     */
    private static final String kNextRegEx              = "class=\"Next\"\\s+href=\"(.*?)\">Next";
    private static Pattern              mNextRegEx          = null;

    /**
     * Group 1 is the bold total that follows the "Results a - b of about" range; it is passed to
     * GetSearchResults as captured.
     */
    private static final String kNoResultsRegEx         = "Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
    private static Pattern              mNoResultsRegEx     = null;
    /**
     * Key under which the one sub-engine is registered, and also the name GetDisplayName returns.
     */
    private static final String kSEName                 = "Guruji";
    private static final String kSEURL                  = "http://guruji.com";

    public Guruji()
    {
        // Registers the one sub-engine with the image path, the "en" and "in" codes and the "gen"
        // category.
        AddSubSearchEngine(kSEName, kImagePath, "en", "in", false, false, "gen");
    }

    public String GetDisplayName( String aSearchEngine )
    {
        return kSEName;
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
        // Always built from the page-0 search URL; mNextPageURL plays no part here.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }
        // Page 1, and any page number below it, gets no "s" parameter and is returned unchanged.
        if (aPageNumber <= 1)
        {
            return url;
        }
        // Example: page 3 gives s=(3-1)*10=20.
        String str = url.toString();
        // "s" is the 0-based offset of the first result on the page
        str = str + "&s=" + ((aPageNumber-1)*kDefaultResultsPerPage);
        url = new URL(str);
        return url;
    }

    public int GetPageAproximationForPosition( int aPosition )
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
    {
        // UTF-8 here matches GetEncoding and the charset passed to GetURLs.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        if (aPageNumber == 0)
        {
            url = url+"/search?hl=en&q=" + query;
        }
        else
        {
            // Nonzero page numbers follow the link saved by the last ExtractURLsFromPage call and
            // ignore aQuery.
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public String ExtractResultsFromPage( String aPage, String aSEName ) throws Exception
    {
        String noResults = null;

        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        // Only the first match is read; a page without the range line reports "0".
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
        // Passes true for aNewResults, so only the base check decides the result of this call.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext( String aPage, String aSearchEngineName ) throws Exception
    {
        // The href captured by the next-page pattern is joined to the site root by
        // GetNextWithPrefix.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage( String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception
    {
        // Adds one rule to the base check: any call with aNewResults false reports the last page,
        // whatever the size or next link.
        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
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
        return "UTF-8";
    }

    public String GetImageName( String aSearchEngine )
    {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL( String aSubSearchEngineName )
    {
        // The site root doubles as the submission address.
        return kSEURL;
    }

    public String GetGroupParent( String aSubSearchEngineName )
    {
        return null;
    }

    public String GetDescriptionURL( String aSearchEngineName )
    {
        return "phantis.html";
    }

    public String GetImageURL( String aSearchEngineName )
    {
        // Returns the full classpath-style image path rather than a bare file name.
        return kImagePath;
    }

    /**
     * Compiled on first use into a static field, so all instances share one copy; DOTALL lets "."
     * and "\s" patterns span line breaks in the HTML.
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
