/*
 * Adapts the Search.ch web search to the SearchEngine framework. It passes one sub-engine (codes
 * "de" and "ch", category gen) to AddSubSearchEngine, builds query URLs and scrapes result pages
 * with regular expressions. GetQueryURL builds a fresh query for page 0. For any other page it
 * reuses mNextPageURL, which only ExtractURLsFromPage sets, so a page must be parsed before the
 * next one is requested. The three Patterns are compiled on first use into static fields that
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
 * Search.ch (CH)
 *
 */
public class Searchch extends SearchEngine implements ISearchEngine,
                                                             ISearchEngine2,
                                                             ISearchEngineResults,
                                                             ISearchEnginePageN,
                                                             ISearchEngineParser,
                                                             ISubmitter
{
    /**
     * Results per page: GetQueryURLForPageN uses it to turn a page number into a rank offset, and
     * GetPageAproximationForPosition passes it to the inherited helper.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Search.ch";
    /**
     * Captures the href of each anchor with class www_result_title inside a top-aligned cell whose
     * style holds zero or more padding-left:Nex; entries.
     */
    private static final String kRegEx =
        "<td\\s+valign=\"top\"\\s+style=\"(?:padding-left[:]\\d+ex;)*\"><a\\s+href=\"(.*?)\"\\s+class=\"www_result_title\"";
    private static Pattern mRegEx;
    /**
     * Under DOTALL the greedy leading <html.* backtracks from the end of the page. The capture
     * therefore comes from the latest anchor whose text starts with N and is followed somewhere by
     * chste, with any characters allowed between them.
     */
    private static final String kNextRegEx =
        "<html.*<a href=\"(.*?)\">N.*chste";
    private static Pattern mNextRegEx;

    /**
     * Captures the count text between von&nbsp;ca. and gefundenen; only the first match is read.
     */
    private static final String kNoResultsRegEx =
        "von&nbsp;ca[.]\\s+<b>(.*?)</b>\\s+gefundenen";
    private static Pattern mNoResultsRegEx;

    private static final String kSEURL = "http://www.search.ch";


    public Searchch()
    {
        // The property getters below look entries up by the name given here.
        AddSubSearchEngine("Search.ch",
                           "com/evdevel/awebrank/searchengine/ch.gif",
                           "de", "ch",
                           false, false,
                           "gen");
    }

    public String GetCategory(String aSearchEngine)
    {
        // The name must have an entry in mProperties; a null lookup makes the following call throw
        // NullPointerException, as in the other getters.
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.getCategory();
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return "Search.ch";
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

        // Page index 0 makes GetQueryURL build a fresh query rather than return the saved next
        // link.
        URL url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null)
        {
            return null;
        }

        String urlString = url.toString();

        // The rank is (page-1)*10: page 1 gives rank=0 and page 3 gives rank=20.
        urlString = new StringBuffer().append(urlString).append("&rank=").append((aPageNumber-1)*kDefaultResultsPerPage).toString();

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
        // ISO-8859-1 matches GetEncoding and the charset passed to GetURLs.
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");

        String url = kSEURL;

        if (aPageNumber == 0)
        {
    	  url = new StringBuffer().append(url).append("/search.html?q=").append(query).append("&loc=ch").toString();
        }
        else
        {
    	  // Pages are reached in order this way, since each ExtractURLsFromPage call replaces this
    	  // link.
    	  url = mNextPageURL;
        }

        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage,
                                         String aSEName) throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        // With no count phrase on the page the result is "0"; otherwise the captured text goes
        // through GetSearchResults first.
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
    
    public boolean ExtractURLsFromPage(String aPage,
                                       ArrayList aResult,
                                       String aSEName) throws Exception
    {
       // Results are collected first so IsLastPage sees their count. mNextPageURL is then
       // overwritten, ready for the next GetQueryURL call.
       GetURLsFromPage(aPage, aResult, aSEName);

       mNextPageURL = GetNext(aPage, aSEName);

       return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws
                                            Exception
    {
        // LastPage applies the next-link pattern, and GetNextWithPrefix receives its result
        // together with the site root.
        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage,
                                ArrayList aResult,
                                String aSEName) throws Exception
    {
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
		// aSEName and aNewResults are ignored; the inherited two-argument check decides.
		return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetName()
    {
        // kName keeps its leading space, unlike GetDisplayName.
        return kName;
    }


    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses one lazily loaded icon. Any other country gets its own entry in
        // mImageObjects, though every entry loads the same ch.gif resource.
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/ch.gif");
            }
            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);
        if(image == null)
        {
            image = GetImageIcon("com/evdevel/awebrank/searchengine/ch.gif");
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

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        // The same submission page is returned for any sub-engine name.
        return "http://www.search.ch/addurl.html";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
	return "search.ch.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
	return "search.ch.gif";
    }

    private Pattern GetRegExPattern()
    {
        // Compiled on first call and then reused by every instance through the static field.
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNextRegEx;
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
