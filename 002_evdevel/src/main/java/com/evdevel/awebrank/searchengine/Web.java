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
 * Web search engine.
 */
public class Web extends SearchEngine implements ISearchEngine,
							  ISearchEngine2, 
                                                          ISearchEngineResults,
                                                          ISearchEnginePageN,
                                                          ISearchEngineParser,
                                                          ISearchEngine4
{
    /* Default number of results per page. */
    private final static int kDefaultResultsPerPage = 10;

    /* Search engine name. */
    private static final String kName = "Web Engines";

    /* Image path. */
    private static final String kImagePath = 
            "com/evdevel/awebrank/searchengine/web.gif";

    /* Regular expresion to decode the results. */
    private static final String kRegEx = "<div\\s+class=\"resultContent\">\\s+<h3><span\\s+class=\"fileformat\"></span>\\s+<a\\s+onClick=[^<]*?href=\"(.*?)\">";
    
    /**
     * Compiled lazily by GetRegExPattern. Group 1 is the href of each result heading link, after
     * its onClick handler.
     */
    private static Pattern mRegEx;

    /* Next regular expresion. */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"><span>Weiter";

    /**
     * The greedy "<html.*" with DOTALL picks the last link whose text starts with "Weiter". Group
     * 1 is relative and gets the host prefix in GetNext.
     */
    private static Pattern mNextRegEx;

    /**
     * Group 1 is the count text shown after "Suchergebnisse im Web:". GetSearchResults normalizes
     * it.
     */
    private static final String kNoResultsRegEx = "<dt>\\s+Suchergebnisse\\s+im\\s+Web\\:\\s+</dt>\\s+<dd>\\s+(.*?)\\s+</dd>";

    private static Pattern mNoResultsRegEx;

    /**
     * Compiled lazily by GetUrlFromPageResultPattern. It captures everything after the border div
     * so that result parsing skips links above it.
     */
    private static Pattern mUrlsResult;

    private static final String kSEURL = "http://suche.web.de";

    /**
     * Constructor.
     */
    public Web()
    {
        // "Web" is the only sub engine, so the name arguments are not compared anywhere in this
        // class.
        AddSubSearchEngine("Web",
                kImagePath,
                "de",
                "de",
                true,
                true, "gen");
    }

    /**
     * Initialization.
     */
    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * Transform the query into an url.
     *
     * @param aQuery    search query.
     * @param aPageNumber   first page to retrive.
     * @param aCountry  country of search engine.
     * @return          the url for the given query.
     * @throws java.net.MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURL1(Query aQuery,
                           int aPageNumber,
                           String aCountry) throws MalformedURLException, UnsupportedEncodingException
   {
       // When no mapping exists, the given name is used unchanged and option 0 (international) is
       // applied.
       SearchEngine.SENameOption lOptions = GetSearchEngineNameAndSearchOption(aCountry);

       return GetQueryURL(aQuery,
               aPageNumber,
               lOptions == null ? aCountry:lOptions.mSEName,
               lOptions == null ? 0:lOptions.mOption);
   }

    /**
     * Transform the query into an url, when searching on pages after the first.
     *
     * @param aQuery    search query.
     * @param aPageNumber   first page to retrive.
     * @param aCountry  country of search engine.
     * @return          the url for the given query.
     * @throws java.net.MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN1(Query aQuery,
                                    int aPageNumber,
                                    String aCountry) throws MalformedURLException, UnsupportedEncodingException
   {
        // Same fallback: use the raw name and option 0 when no mapping exists.
        SearchEngine.SENameOption lOptions = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber,
                lOptions == null ?aCountry:lOptions.mSEName,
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
        String lSEName = GetSearchEngineName(aSearchEngineName);

        return GetNext(aPage, lSEName);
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
        String lSEName = GetSearchEngineName(aSEName);
        GetURLsFromPage(aPage, aResult, lSEName);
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
        return AddLanguageCountryToDisplayName(GetDisplayName1(aSearchEngine),
                                               aSearchEngine,
                                               (GetLanguage(aSearchEngine))[0],
                                               (GetCountry(aSearchEngine))[0]);
    }

    /**
     * Get the String to be displayed for a search engine.
     *
     * @param aSearchEngine Search engine.
     *
     * @return  String displayed for this search engine.
     */
    public String GetDisplayName1(String aSearchEngine)
    {
        return "Web";
    }

    /**
     * Returns the category of the aSearchEngine specified.
     *
     * @param aSearchEngine       Search engine which category is returned.
     * @return String - category of search engine.
     */
    public String GetCategory(String aSearchEngine)
    {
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

    /**
     * Transform the query into an url, when searching on pages after the first.
     *
     * @param aQuery    search query.
     * @param aPageNumber   the page to retrive, the page has to be bigger than 1.
     * @param aCountry  country of search engine.
     * @return          the url for the given page.
     * @throws java.net.MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query aQuery,
                                   int aPageNumber,
                                   String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // The option is looked up from the country or language settings of this engine.
        return GetQueryURLForPageN(aQuery,
                aPageNumber,
                aCountry,
                SearchEngine.GetSECountryLanguageOption(this,
                        aCountry));
    }

    /**
     * Transform the query into an url, when searching on pages after the first.
     *
     * @param aQuery        search query.
     * @param aPageNumber   the page to retrive, the page has to be bigger than 1.
     * @param aCountry      country of search engine.
     * @param aOption       search options.
     * 
     * @return          the url for the given page.
     * @throws java.net.MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query aQuery,
                                   int aPageNumber,
                                   String aCountry,
                                   int aOption)  throws MalformedURLException, UnsupportedEncodingException
    {
        // The base URL is built for page 0, so it never depends on mNextPageURL.
        URL lURLObject = GetQueryURL(aQuery, 0, aCountry, aOption);

        if (lURLObject == null)
        {
            return null;
        }

        if (aPageNumber <= 1)
        {
            return lURLObject;
        }

        String lURL = lURLObject.toString();

        // Offsets count results: page 2 gives offset 10, page 3 gives offset 20.
        lURL += "&offset=" + (10 * (aPageNumber - 1));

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
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Transform the query into an url.
     *
     * @param aQuery    search query.
     * @param aPageNumber   first page to retrive.
     * @param aCountry  country of search engine.
     * @return          the url for the given query.
     * @throws java.net.MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURL(Query aQuery,
                           int aPageNumber,
                           String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // The option is looked up here: 2 limits results to the country, 1 to the language, and
        // any other value is international.
        return GetQueryURL(aQuery, aPageNumber, aCountry, SearchEngine.GetSECountryLanguageOption(this,
                aCountry));
    }

    /**
     * Transform the query into an url.
     *
     * @param aQuery                            Search query.
     * @param aPageNumber                       first page to retrive.
     * @param aCountry                          country of search engine.
     * @param aOption                           search options.
     * 
     * @return the url for the given query.
     * @throws java.net.MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public URL GetQueryURL(Query aQuery,
                           int aPageNumber,
                           String aCountry,
                           int aOption) throws MalformedURLException, UnsupportedEncodingException
    {


        String lQueryURL;
        String lQuery = URLEncoder.encode(aQuery.GetName(),
                                          "ISO-8859-1");

        lQueryURL = kSEURL;

        if (aPageNumber == 0 )
        {
            // The three forms differ in the webRb filter: countryDE, lang_de, or int.
            if (aOption == 2)
                {   
                    lQueryURL += "/search/web/?allparams=&smode=&su=" + lQuery + "&submit.x=38&submit.y=12&submit=Suchen&webRb=countryDE&mc=";
                    }
            else if (aOption == 1)
                {
                    lQueryURL += "/search/web/?allparams=&smode=&su=" + lQuery + "&submit.x=45&submit.y=20&submit=Suchen&webRb=lang_de&mc=";
                    }
            else
                {
                     lQueryURL += "/search/?su=" + lQuery + "&smode=&webRb=int";
                    }
          } 
        else
         {
           // Any page other than 0 reuses the next-page URL stored by the last ExtractURLsFromPage
           // call. That page must therefore be parsed first. If no next link was found,
           // mNextPageURL is null here and new URL throws.
           lQueryURL = mNextPageURL;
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
        // There is one sub engine, so the name is not used to pick the pattern.
        Pattern lPattern = GetNoResultsRegExPattern();

        Matcher lMatcher = lPattern.matcher(aPage);

        if (lMatcher.find() == true)
        {
            String lResult = null;

            lResult = lMatcher.group(1);
            lResult = GetSearchResults(lResult);

            return lResult;
        }

        // A page without the count line reports "0" and not null.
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
        GetURLsFromPage(aPage, aResult, aSEName);
        // Stored so that GetQueryURL can follow it for the next non-zero page.
        mNextPageURL = GetNext(aPage, aSEName);

        // The aNewResults value is not used by the four-argument IsLastPage of this class.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    /**
     * Parse the contents of a web page and extract the url for the next page.
     *
     * @param aPage                 Contents of web page.
     * @param aSearchEngineName <code>String</code> search engine name.
     * @return url for next page or null.
     */
    public String GetNext(String aPage,
                       String aSearchEngineName) throws Exception
    {
        // The captured link is relative, so it gets the host as a prefix. The result is null when
        // LastPage finds no next link.
        return GetNextWithPrefix(kSEURL,
                                 LastPage(aPage, GetNextRegExPattern()));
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
        // If the border div is present, only the text after it is searched, so links above the
        // results are not picked up. Otherwise the whole page is searched.
        Matcher lMatcher = GetUrlFromPageResultPattern().matcher(aPage);
        if (lMatcher.find()==true)
            GetURLs(aResult,
                lMatcher.group(1),
                GetRegExPattern(),
                "ISO-8859-1");
        else
            GetURLs(aResult,
                aPage,
                GetRegExPattern(),
                "ISO-8859-1");
        // Runs over everything in aResult, including URLs that callers added before this call.
        ReplaceSpacesInUrls(aResult);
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
        // Passes on only the size and next URL. The name and the new-results flag have no effect.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    /**
     * Removes spaces in urls..
     *
     * @param aResult array list to put the result URLs.
     */
    private void ReplaceSpacesInUrls(ArrayList aResult)
    {
        ArrayList lNewResult = new ArrayList();

        for (String lUrl : (ArrayList<String>)aResult)
        {
            lUrl = lUrl.replaceAll("\\s+", "");

            lNewResult.add(lUrl);
        }

        // The list is emptied and refilled in place, so callers holding the same list see the
        // cleaned URLs in the same order.
        while (aResult.size() > 0)
        {
            aResult.remove(0);
        }

        aResult.addAll(lNewResult);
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
        // country, loaded from the same image path.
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
        return "ISO-8859-1";
    }

    /**
     * @param aSearchEngine search engine
     * @return the image name associated to this search engine.
     */
    public String GetImageName(String aSearchEngine)
    {
        // Returns null for a name that was never registered.
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * Create the regular expresion fot the results pages.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetRegExPattern()
    {
        // Lazy compile. The shared static Pattern is immutable, so a duplicate compile is
        // harmless.
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
                                 + Pattern.DOTALL);

            return mRegEx;
        }

        return mRegEx;
    }

    /**
     * Create the next page regular expresion.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetNextRegExPattern()
    {
        // Lazy compile. DOTALL lets the greedy prefix cross lines so that the last "Weiter" link
        // is matched.
        if (mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
                             + Pattern.DOTALL);

            return mNextRegEx;
        }

        return mNextRegEx;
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
     * Create the pattern that selects the part of the page holding the results.
     *
     * @return the pattern compiled for the regular expresions.
     */
    private Pattern GetUrlFromPageResultPattern()
    {
        if (mUrlsResult == null)
        {
            // DOTALL with a greedy "(.*)" captures the rest of the page after the first border
            // div.
            mUrlsResult = Pattern.compile("<div\\s+class=\"borderbottom\"></div>(.*)", Pattern.CASE_INSENSITIVE
                         + Pattern.DOTALL);
            return mUrlsResult;
        }
        return mUrlsResult;
    }
}
