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
 *
 * Wanadoo search engine.
 */
public class Wanadoo extends SearchEngine implements ISearchEngine,
        ISearchEngine2,
        ISearchEngineResults,
        ISearchEnginePageN,
        ISearchEngineParser,
        ISubmitter,
        ISearchEngine4
{
    /**
     * Default number of results per page.
     */
    private final static int kDefaultResultsPerPage = 10;

    /**
     * Search engine name.
     */
    private static final String kName = "Wanadoo Engines";

    /**
     * Search engine url.
     */
    private static final String kSEURL = "http://search.ke.voila.fr";

    /**
     * Seach engine uk url.
     */
    private static final String kSEURLUK = "http://search.orange.co.uk";

    /**
     * Image path.
     */
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/wanadoo.gif";

    /**
     * Regular expresion to decode the results.
     */
    private static final String kRegEx = "<div(?:\\s+lang=\"\\S*\")?><a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*" +
            "href=\"(?:http://\\S+[.](?:voila|overture|search.ke.voila)[.]\\S+?" +
            "(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=))*(.*?)(\"|&rurl=|%26part%3D|%26rurl%3D)";

    /**
     * Compiled on first use by GetRegExPattern and shared by all instances. The compiled Pattern
     * is immutable, so if two threads compile it at once, either result can be kept.
     */
    private static Pattern mRegEx;

    /**
     * No results regex.
     */
    private static final String kNoResultsRegEx = "span\\s+class=\".*?\">page\\s+\\d+\\s+of\\s+(.*?)\\s+results\\s+for";

    /**
     * Compiled lazily by GetNoResultsRegExPattern. Group 1 holds the total-results text after
     * "page N of" on the French result page.
     */
    private static Pattern mNoResultsRegEx;

    /**
     * Regular expresion to decode the results.
     */
    private static final String kRegExUK = "<div class=\"result\">\\s+<div\\s+class=\"title\"><a(?:[^>]*?)\\s+href=\"" +
            "(?:\\S*(?:redirect|inktomi|pttf|decdna|ebay)\\S+?(?:&u=|%3Fu%3D|%2526t%253D|%2Fn%2F\\d+%2F\\d+%2F|%2526mpre%253D))*" +
            "(.*?)\"\\s+target=\"(?:_self)*_blank\">";

    /**
     * Compiled lazily by GetRegExPatternUK. The optional repeated group skips redirector prefixes
     * ending in "&u=", "%3Fu%3D" and similar markers, so group 1 holds the target address and not
     * the redirect link.
     */
    private static Pattern mRegExUK;

    /**
     * Next regular expresion.
     */
    private static final String kNextRegExUK = "<html.*href=\"(.*?)\">next";

    /**
     * Compiled lazily by GetNextRegExPatternUK. The greedy "<html.*" with DOTALL makes the match
     * use the last "next" link on the page.
     */
    private static Pattern mNextRegExUK;

    /**
     * No results regular expresion.
     */
    private static final String kNoResultsRegExUK = "page\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+results\\s+for";

    /**
     * Compiled lazily by GetNoResultsRegExPatternUK. It differs from the French pattern only by
     * the word "about" before the count.
     */
    private static Pattern mNoResultsRegExUK;

    /**
     * Constructor.
     */
    public Wanadoo()
    {
        // The two sub engine names registered here are the exact strings that the branches below
        // compare with equals(). Renaming one means changing every "Wanadoo" or "Wanadoo.co.uk"
        // test in this class.
        AddSubSearchEngine("Wanadoo",
                kImagePath,
                "fr",
                "fr",
                false,
                true, "gen");

        AddSubSearchEngine("Wanadoo.co.uk",
                "com/evdevel/awebrank/searchengine/uk.gif",
                "en",
                "uk",
                false,
                true, "gen");
    }

    /**
     * Transform the query into an url.
     *
     * @param aQuery    search query.
     * @param aPageNumber   first page to retrive.
     * @param aCountry  country of search engine.
     * @return          the url for the given query.
     * @throws MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURL(Query aQuery,
                           int aPageNumber,
                           String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // The option comes from the country or language settings. GetQueryURL reads 0 as a
        // worldwide search and any other value as a local one.
        int lOption = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, lOption);
    }

    /**
     * Transform the query into an url.
     *
     * @param aQuery    search query.
     * @param aPageNumber   first page to retrive.
     * @param aCountry  country of search engine.
     * @return          the url for the given query.
     * @throws MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURL1(Query aQuery,
                           int aPageNumber,
                           String aCountry) throws MalformedURLException, UnsupportedEncodingException
   {
       // When no name or option mapping exists, the given name is used unchanged and option 0
       // (worldwide) is applied.
       SearchEngine.SENameOption lOptions = GetSearchEngineNameAndSearchOption(aCountry);

       return GetQueryURL(aQuery,
               aPageNumber,
               lOptions == null ? aCountry:lOptions.mSEName,
               lOptions == null ? 0:lOptions.mOption);
   }

    /**
     * Parse the contents of a web page and extract the url for the next page.
     *
     * @param aPage                 web page.
     * @param aSearchEngineName     Name of search engine.
     *
     * @return  url for the next page.
     * @throws Exception
     */
    public String GetNext1(String aPage, String aSearchEngineName) throws Exception
    {
        // Maps the given name to the sub engine name that GetNext compares with.
        String lSEName = GetSearchEngineName(aSearchEngineName);

        return GetNext(aPage, lSEName);
    }

    /**
     * Transform the query into an url, when searching on pages after the first.
     *
     * @param aQuery        search query.
     * @param aPageNumber   first page to retrive.
     * @param aCountry      country of search engine.
     * @return          the url for the given query.
     * @throws MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN1(Query aQuery,
                                    int aPageNumber,
                                    String aCountry) throws MalformedURLException, UnsupportedEncodingException
   {
        // Same fallback as GetQueryURL1: use the raw name and option 0 when no mapping exists.
        SearchEngine.SENameOption lOptions = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber,
                lOptions == null ?aCountry:lOptions.mSEName,
                lOptions == null ? 0:lOptions.mOption);
   }

    /**
     * Extract the result number, for the query, from a html page.
     *
     * @param aPage             Page bein parsed.
     * @param aSEName           Search engine name.
     *
     * @return the total number of results for the search query, from this page results.
     * @throws Exception when a problem occurs in decoding the html page.
     */
    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
    {
        // The name must be converted first, because ExtractResultsFromPage picks the UK pattern
        // only on an exact "Wanadoo.co.uk".
        String lSEName = GetSearchEngineName(aSEName);

        return ExtractResultsFromPage(aPage, lSEName);
    }

    /**
     * Extract from the given page the url results and put them into the given array list.
     *
     * @param aPage web page to be retrived.
     * @param aResult array list to put the result URLs.
     * @param aSEName Search engine name.
     * 
     * @throws Exception if something happens in transforming the html page into a string.
     */
    public void GetURLsFromPage1(String aPage,
                                ArrayList aResult,
                                String aSEName) throws Exception
    {
        // The name is converted before GetURLsFromPage picks the pattern and charset by exact
        // name.
        String lSEName = GetSearchEngineName(aSEName);
        GetURLsFromPage(aPage, aResult, lSEName);
    }

    /**
     * Initialization. 
     */
    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * Get the String to be displayed for a search engine.
     *
     * @param aSearchEngine Search engine.
     *
     * @return  String displayed for this search engine.
     */
    public String GetDisplayName(String aSearchEngine)
    {
        // Only the first country is used to build the label.
        String lName = GetDisplayName("Wanadoo", (GetCountry(aSearchEngine))[0]);
        return AddLanguageCountryToDisplayName(lName,
                                               aSearchEngine,
                                               (GetLanguage(aSearchEngine))[0],
                                               (GetCountry(aSearchEngine))[0]);
    }

    /**
     * Returns the category of the aSearchEngine specified.
     *
     * @param aSearchEngine       Search engine which category is returned.
     * @return String - category of search engine.
     */
    public String GetCategory(String aSearchEngine)
    {
        // An unknown name gives a null property object, and the next call then throws
        // NullPointerException. The same holds for the four lookups below.
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);

        return lProp.getCategory();
    }

    /**
     * Returns the language(s) of the aSearchEngine specified.
     *
     * @param aSearchEngine       Search engine which language(s) are returned.
     * @return String[] - array of languages associated to the search engine.
     */
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);

        return lProp.getLanguage();
    }

    /**
     * Returns the country associated to the aSearchEngine specified.
     *
     * @param aSearchEngine      Search engine which country is returned.
     * @return String[] - array of countries associated to the search engine.
     */
    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);

        return lProp.getCountry();
    }

    /**
     * Returns the value for the search in country property of the given aSearchEngine.
     *
     * @param aSearchEngine       Search engine.
     * @return true, if search results for this search engine are influenced by the country associated to this 
     * search engine.
     */
    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);

        return lProp.isSearchInCountry();
    }

    /**
     * Returns the value for the search in language property of the given aSearchEngine.
     *
     * @param aSearchEngine       Search engine.
     * @return true, if search results for this search engine are influenced by the language associated to this 
     * search engine.
     */
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);

        return lProp.isSearchInLanguage();
    }

    /**
     * @return the list of sub search engines for this search engine.
     */
    public ArrayList GetSubSearchEngineList()
    {
        // Built only once from the keys of mImagePaths. Sub engines added later are not listed,
        // and the order follows the key enumeration.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration lEnum = mImagePaths.keys();

            while(lEnum.hasMoreElements())
            {
                mSubSearchEngineList.add(lEnum.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery,
                                   int aPageNumber,
                                   String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        int lOption = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, lOption);
    }

    /**
     * Transform the query into an url, when searching on pages after the first.
     *
     * @param aQuery    search query.
     * @param aPageNumber   the page to retrive, the page has to be bigger than 1.
     * @param aCountry  country of search engine.
     * @return          the url for the given page.
     * @throws MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query aQuery,
                                   int aPageNumber,
                                   String aCountry,
                                   int aOption)  throws MalformedURLException, UnsupportedEncodingException
    {
        // The base URL is always built for page 0 using the looked-up option, so the aOption
        // argument does not reach it. For a page of 1 or less, the base URL is returned as a new
        // URL.
        URL lURLObject = GetQueryURL(aQuery, 0, aCountry);

        if (lURLObject == null)
        {
            return null;
        }

        String lURL = lURLObject.toString();

        if (aPageNumber > 1)   // try to go to the given page
        {
            // The offset skips 8 results on page 2 and then 10 more per page: page 2 gives 8, page
            // 3 gives 18, page 4 gives 28. On the French host the base URL already holds
            // "&keap=0", so this adds a second keap parameter.
            lURL += "&keap=" + ((aPageNumber - 2) * 10 + 8);

            if (aCountry.equals("Wanadoo.co.uk") == true)
            {
                // Only the UK host also gets an explicit page number, e.g. "&pge=3".
                lURL += "&pge=" + aPageNumber;
            }
        }

        return new URL(lURL);
    }

    /**
     * Returns the page aproximation for the given position.
     *
     * @param aPosition Page number for this position.
     * @return page aproximation for this position.
     */
    public int GetPageAproximationForPosition(int aPosition)
    {
        // Assumes 10 results per page for both sub engines.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Transform the query into an url.
     *
     * @param aQuery    search query.
     * @param aPageNumber   first page to retrive.
     * @param aCountry  country of search engine.
     * @return          the url for the given query.
     * @throws MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURL(Query aQuery,
                           int aPageNumber,
                           String aCountry,
                           int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        String lQueryURL;

        // The query is encoded as ISO-8859-1 for both hosts, even though UK result links are
        // decoded as UTF-8 in GetURLsFromPage.
        String lQuery = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        lQueryURL = kSEURL;

        // The host is chosen first: the UK host for "Wanadoo.co.uk", the French host for anything
        // else. The path is then chosen separately below.
        if (aCountry.equals("Wanadoo.co.uk") == true)
        {
            lQueryURL = kSEURLUK;
        }        

        if (aCountry.equals("Wanadoo")==true)
        {
            // For page 0 this gives ap=1 and keap=0. For page 2 it gives ap=3 and keap=20.
            lQueryURL += "/S/voila?rtype=kw&rdata=" + lQuery + "&profil=voila&ap=" + (aPageNumber + 1) + "&keap=" + 10 * aPageNumber;

            if (aOption == 0)
            {
                // Option 0 is a worldwide search and carries an explicit page number. Any other
                // option limits the search to French results.
                lQueryURL += "&bhv=web_mondial&page=" + (aPageNumber + 1);
            }
            else
            {
                lQueryURL += "&bhv=web_fr";
            }
        }
        else
        {
            // Any name other than exactly "Wanadoo" gets the UK path, on whichever host was chosen
            // above. The page number is not used on this path.
            lQueryURL += "/all?brand=ouk&p=_searchbox&q=" + lQuery;

            if (aOption == 0)
            {
                // Option 0 is the web-wide tab. Any other option is the home tab.
                lQueryURL += "&pt=todayweb_box&search.x=0&search.y=0&search=search&weboruk=web&tab=web";
            }
            else
            {
                lQueryURL += "&pt=resultgo&actualtabweb=home&tabRadio=home&tab=home";
            }
        }

        return new URL(lQueryURL);
    }

    /**
     * Extract the result number, from a html page.
     *
     * @param aPage             String representing the page to be parsed.
     * @param aSEName Search engine name.
     *
     * @return the total number of results for the search query, from this page results.
     * @throws Exception when a problem occurs in decoding the html page.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        Pattern lPattern;

        // Only an exact "Wanadoo.co.uk" gets the UK pattern. Every other name, null excepted, uses
        // the French pattern.
        if (aSEName.equals("Wanadoo.co.uk") == true)
        {
            lPattern = GetNoResultsRegExPatternUK();
        }
        else
        {
            lPattern = GetNoResultsRegExPattern();
        }
        Matcher lMatcher = lPattern.matcher(aPage);

        if (lMatcher.find() == true)
        {
            String lResult = null;

            lResult = lMatcher.group(1);
            // The raw captured text (for example "1,234") is handed to GetSearchResults for
            // normalizing.
            lResult = GetSearchResults(lResult);

            return lResult;
        }

        // A page without the results line reports "0" and not null.
        return "0";
    }

    /**
     * Extract the result URLs, from the given page and check if this is the last page.
     *
     * @param aPage             the page containing the URL results.
     * @param aResult           ArrayList to place the result URLs.
     * @param aSEName           Search engine name.
     * @return true, if the current page is the last page of the search results, false otherwise.
     * @throws Exception
     */
    public boolean ExtractURLsFromPage(String aPage,
                                       ArrayList aResult,
                                       String aSEName) throws Exception
    {
        // URLs are collected first. The next link is then stored in mNextPageURL so that later
        // page requests can follow it.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);

        // With aNewResults fixed at true, this always returns false, so the page is never
        // reported as the last.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    /**
     * Parse the contents of a web page and extract the url for the next page.
     *
     * @param aPage                 Contents of web page.
     * @param aSearchEngineName <code>String</code> search engine name.
     *
     * @return url for next page or null if the search engine has no next page.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // Only the UK pages are parsed for a next link. The French sub engine always returns null
        // and is paged through offset URLs.
        if (aSearchEngineName.equals("Wanadoo.co.uk") == true)
        {
            return GetNextWithPrefix(kSEURLUK,
                    LastPage(aPage, GetNextRegExPatternUK()));
        }

        return null;
    }

    /**
     * Extract from the given page the url results and put them into the given array list.
     *
     * @param aPage web page to be retrived.
     * @param aResult array list to put the result URLs.
     * @param aSEName Search engine name.
     *
     * @throws Exception if something happens in transforming the html page into a string.
     */
    public void GetURLsFromPage(String aPage,
                                ArrayList aResult,
                                String aSEName) throws Exception
    {
        if (aSEName.equals("Wanadoo.co.uk") == true)
        {
            // UK result links are decoded as UTF-8 and French ones as ISO-8859-1, matching each
            // site's pages.
            GetURLs(aResult, aPage, GetRegExPatternUK(), "UTF-8");
        }
        else
        {
            GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
        }
    }

    /**
     * Analyze a page and decide if it is the last page, according to the
     * search engine conventions.
     *
     * @param aResultSize Current result size (sum of all retrived results...).
     * @param aNextPageURL Next page URL.
     * @return true if this is the last page, false otherwise.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // The size and next URL are not used. The answer depends only on aNewResults.
        return !aNewResults;
    }

    /**
     * @return the name of the Search Engine.
     */
    public String GetName()
    {
        return kName;
    }

    /**
     * @return the Search Engine image.
     */
    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses one shared icon in mImage. Other countries get an icon cached per
        // country in mImageObjects, loaded from the same image path.
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }

            return mImage;
        }

        ImageIcon lImage = mImageObjects.get(aCountry);

        if (lImage == null)
        {
            lImage = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry,
                    lImage);
        }

        return lImage;
    }

    /**
     * @return the encoding of web pages.
     */
    public String GetEncoding()
    {
        // This single encoding is reported for both sub engines, even though UK results are
        // decoded as UTF-8 above.
        return "ISO-8859-1";
    }

    /**
     * @param aSearchEngine search engine.
     * @return the image name associated to this search engine.
     */
    public String GetImageName(String aSearchEngine)
    {
        // Returns null for a name that was never registered.
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * Returns the URL for the submission page.
     *
     * @param aSubSearchEngineName <code>String</code> sub search engine name.
     * @return <code>String</code> the URL for the submission page.
     */
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "http://ads.wanadooregie.com/html.ng/sn=voila&pn=moteur.v&sz=468x60&ord=9022751865?";
    }

    /**
     * Returns the search engine that owns aSubSearchEngineName.
     *
     * @param aSubSearchEngineName      The name of the sub series engine.
     * @return <code>String</code> the search engine name that owns the given sub search engine name.
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {
        return "Voila";
    }

    /**
     * @return the URL holding the description of the search engine.
     */
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "wanadoo.html";
    }

    /**
     * @return the URL holding search engine logo.
     */
    public String GetImageURL(String aSearchEngineName)
    {
        return "wanadoo.gif";
    }


    /**
     * Create the regular expresion fot the results pages.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetRegExPattern()
    {
        // Lazy compile. Both flags matter: results may span lines, and tag case may vary.
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
                                 + Pattern.DOTALL);

            return mRegEx;
        }

        return mRegEx;
    }
    
    /**
     * Create the no results regex.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetNoResultsRegExPattern()
    {
        // Lazy compile on first result count lookup.
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE
                         + Pattern.DOTALL);

            return mNoResultsRegEx;
        }

        return mNoResultsRegEx;
    }

    /**
     * Create the regular expresion fot the results pages.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetRegExPatternUK()
    {
        // Lazy compile on first UK URL extraction.
        if (mRegExUK == null)
        {
            mRegExUK = Pattern.compile(kRegExUK, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

            return mRegExUK;
        }

        return mRegExUK;
    }

    /**
     * Create the next page regular expresion.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetNextRegExPatternUK()
    {
        // Lazy compile. DOTALL lets ".*" cross line breaks so that the last "next" link wins.
        if (mNextRegExUK == null)
        {
            mNextRegExUK = Pattern.compile(kNextRegExUK, Pattern.CASE_INSENSITIVE
                             + Pattern.DOTALL);

            return mNextRegExUK;
        }

        return mNextRegExUK;
    }

    /**
     * Create the no results regex.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetNoResultsRegExPatternUK()
    {
        // Lazy compile on first UK result count lookup.
        if (mNoResultsRegExUK == null)
        {
            mNoResultsRegExUK = Pattern.compile(kNoResultsRegExUK, Pattern.CASE_INSENSITIVE
                         + Pattern.DOTALL);

            return mNoResultsRegExUK;
        }

        return mNoResultsRegExUK;
    }
}
