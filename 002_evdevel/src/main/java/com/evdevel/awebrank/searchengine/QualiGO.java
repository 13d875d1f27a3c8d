package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Adapter for four country sub engines that share one site and one German language setting. They
 * differ only by country code.
 */
public class QualiGO extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
    private static final int    kDefaultResultsPerPage     = 20;
    
    private static final String kName                      = "QualiGO Engines";
    private static final String kQualiGODE                  = "QualiGO.de";
    private static final String kQualiGOAT                  = "QualiGO.at";
    private static final String kQualiGOCH                  = "QualiGO.ch";
    private static final String kQualiGONL                  = "QualiGO.nl";
    private static final String kImagePath                  = "com/evdevel/awebrank/searchengine/qualigo.gif";
    
    /**
     * Each match is one numbered result row. Group 1 is the row body, which GetURLsFromPage then
     * parses with the inner pattern.
     */
    private static final String kRegExGroup                 = "<tr\\s+valign=\"top\">\\s*<td><font[^>]*?>\\s*\\d+\\.(.*?)</tr>";
    private static Pattern      mRegExGroup                 = null;
    
    /**
     * Group 1 is the href and group 2 is the link text. The optional group 3 is the text between
     * the next two br tags.
     */
    private static final String kRegEx                      = "</font>\\s+</td>\\s+.*?<a\\s+href=\"(.*?)\"\\s+onMouseOver=[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<br>\\s*(.*?)\\s*<br>)?";
    private static Pattern      kRegExPattern               = null;
    
    /**
     * The greedy lead-in selects the last anchor on the page whose text begins with "vor".
     */
    private static final String kNextRegEx                  = "<html.*class=\"s\"\\s+href=\"(.*?)\">vor";
    private static Pattern      kNextRegExPattern           = null;
    
    private static final String kSEURL                      = "http://www.qualigo.de/doks/search/source/std/";
    /**
     * Public Constructor populates hard coded Sub Search
     * Engines there should always be at least one
     */
    
    public QualiGO()
    {
        // The country code is the first entry of GetCountry. It sets both the display name and the
        // "wo" query parameter.
        AddSubSearchEngine(kQualiGODE, kImagePath, "de", "de", false, false, "gen");
        AddSubSearchEngine(kQualiGOAT, kImagePath, "de", "at", false, false, "gen");
        AddSubSearchEngine(kQualiGOCH, kImagePath, "de", "ch", false, false, "gen");
        AddSubSearchEngine(kQualiGONL, kImagePath, "de", "nl", false, false, "gen");
    }
    
    /**
     * Implementation of {@link ISearchEngine2}.
     *
     * @param dirName The key.
     * @see ISearchEngine2#GetDisplayName(String)
     */
    public String GetDisplayName(String dirName)
    {
        ResourceBundle bundle = SearchEngine.GetResourceBundle();
        
        // This needs a bundle entry "country.<code>" for each registered country, or getString
        // throws MissingResourceException.
        return "QualiGO " + bundle.getString("country." + GetCountry(dirName)[0]);
    }
    
    /**
     * @see ISearchEngine2#GetCategory(String)
     */
    public String GetCategory(String dirName)
    {
        return mProperties.get(dirName).getCategory();
    }
    
    /**
     * @see ISearchEngine2#GetLanguage(String)
     */
    public String[] GetLanguage(String dirName)
    {
        return mProperties.get(dirName).getLanguage();
    }
    
    /**
     * @see ISearchEngine2#GetCountry(String)
     */
    public String[] GetCountry(String dirName)
    {
        return mProperties.get(dirName).getCountry();
    }
    
    /**
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInCountry(java.lang.String)
     */
    public boolean GetSearchInCountry(String dirName)
    {
        return mProperties.get(dirName).isSearchInCountry();
    }
    
    /**
     * @see com.evdevel.awebrank.searchengine.ISearchEngine2#GetSearchInLanguage(java.lang.String)
     */
    public boolean GetSearchInLanguage(String dirName)
    {
        return mProperties.get(dirName).isSearchInLanguage();
    }
    
    /**
     * @see ISearchEngine2#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            
            Enumeration e = mProperties.keys();
            while (e.hasMoreElements())
            {
                mSubSearchEngineList.add(e.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
    /**
     * @see ISearchEnginePageN#GetQueryURLForPageN(Query, int,
     *      String)
     */
    public URL GetQueryURLForPageN(Query query, int pageNumber, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        URL queryURL = GetQueryURL(query, 0, subSearchEngine);
        if (queryURL == null)
        {
            return null;
        }
        
        // There is no page-1 shortcut here, so page 1 appends offset 0. Both s and of get the same
        // offset. For example, page 3 gives (3 - 1) * 20 = 40. Because the base URL already has s
        // and of, the value appears twice.
        String url = queryURL.toString() + "&s=" + ((pageNumber - 1) * kDefaultResultsPerPage) + "&of=" + ((pageNumber - 1) * kDefaultResultsPerPage);
        
        return new URL(url);
    }
    
    /**
     * @see ISearchEnginePageN#GetPageAproximationForPosition(int)
     */
    public int GetPageAproximationForPosition(int position)
    {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }
    
    /**
     * @see ISearchEngine2#GetQueryURL(Query,
     *      int, String)
     */
    public URL GetQueryURL(Query aQuery, int pageNumber, String aSubSearchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        String q = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url;
        String baseURL = kSEURL;
        
        if (pageNumber == 0)
        {
            // The URL contains "wo" twice. The first is fixed to "at" and the second is the sub
            // engine's country. Which one counts is up to the server.
            url = baseURL + "joint_search2.php?q=" + q + "&p=0&wo=at&ds=qualigo_de&m=at&c=" + kDefaultResultsPerPage + "&s=0&of=0&pl=1&wo=" + GetCountry(aSubSearchEngine)[0];
        }
        else
        {
            // Other pages reuse mNextPageURL, which stays null until a page has been parsed.
            url = mNextPageURL;
        }
        
        return new URL(url);
    }
    
    /**
     * @see
     * ISearchEngineParser#ExtractURLsFromPage(String,
     *      ArrayList, String)
     */
    public boolean ExtractURLsFromPage(String aPageText, ArrayList aList, String aSubSearchEngine) throws Exception
    {
        GetURLsFromPage(aPageText, aList, aSubSearchEngine);
        
        mNextPageURL = GetNext(aPageText, aSubSearchEngine);
        // IsLastPage ignores this flag in this class.
        return IsLastPage(aList.size(), mNextPageURL, aSubSearchEngine, false);
    }
    
    /**
     * Gets the name of the search engine
     *
     * @return Name of Search Engine
     */
    public String GetName()
    {
        return kName;
    }
    
    /**
     * Gets the Image for display in the results
     *
     * @param subSearchEngine Name of the sub search engine to display.
     * @return Companies Logo
     */
    public ImageIcon GetImage(String subSearchEngine)
    {
        if (subSearchEngine == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        else
        {
            ImageIcon imageIcon = mImageObjects.get(subSearchEngine);
            if (imageIcon == null)
            {
                imageIcon = GetImageIcon(kImagePath);
                mImageObjects.put(subSearchEngine, imageIcon);
            }
            return imageIcon;
        }
    }
    
    /**
     * Gets the search engines encoding.
     *
     * @return <code>String</code> name of the encoding.
     */
    public String GetEncoding()
    {
        return "UTF-8";
    }
    
    /**
     * Gets the name of the image used for the specified Sub Engine.
     *
     * @param aSubSearchEngine Name of the sub search engine to submit.
     * @return Name of file with image of search engine.
     */
    public String GetImageName(String aSubSearchEngine)
    {
        return mProperties.get(aSubSearchEngine).getImagePath();
    }
    
    /**
     * Creates the Pattern to search for the enclosing Results entries
     *
     * @return Compiled Pattern object
     */
    private Pattern GetRegExGroupPattern()
    {
        if (mRegExGroup == null)
            mRegExGroup = Pattern.compile(kRegExGroup, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExGroup;
    }
    
    /**
     * Creates the Pattern to search for inner entries
     *
     * @return Compiled Pattern object
     */
    private Pattern GetRegExPattern()
    {
        if (kRegExPattern == null)
            kRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return kRegExPattern;
    }
    
    /**
     * Creates the Pattern to search for the next page entry
     *
     * @return Compiled Pattern object
     */
    private Pattern GetNextRegExPattern()
    {
        if (kNextRegExPattern == null)
            kNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return kNextRegExPattern;
    }
    
    /**
     * Retrieves the URL of the next results page.
     * 
     * @return String representation of the next page URL.
     */
    public String GetNext(String aPageText, String aSubSearchEngine) throws Exception
    {
        // The scraped link is relative to this search directory, not to the site root.
        String currentURL = kSEURL;
        // whitespace in the extracted link is encoded as %20
        String cleanCurrentURL = LastPage(aPageText, GetNextRegExPattern()).replaceAll("\\s+", "%20");
        return GetNextWithPrefix(currentURL, cleanCurrentURL);
    }
    
    /**
     * @see ISearchEngineTitleDescription#GetURLsTitleDescriptionFromPage(String,
     *      ArrayList, String, boolean)
     */
    public void GetURLsTitleDescriptionFromPage(String aPageText, ArrayList aList, String aSubSearchEngine, boolean aWhetherForHTMLReport) throws Exception
    {
        GetURLsFromPage(aPageText, aList, GetSearchEngineName(aSubSearchEngine), aWhetherForHTMLReport);
    }
    
    /**
     * @see
     * ISearchEngineParser#GetURLsFromPage(String,
     *      ArrayList, String)
     */
    public void GetURLsFromPage(String aPageText, ArrayList aList, String aSubSearchEngine) throws Exception
    {
        GetURLsFromPage(aPageText, aList, aSubSearchEngine, false);
    }
    
    /**
     * Extracts the result entries and add to list
     *
     * @param aPageText
     * @param aList
     * @param aSubSearchEngine
     * @param aWhetherForHTMLReport
     * @throws Exception
     */
    public void GetURLsFromPage(String aPageText, ArrayList aList, String aSubSearchEngine, boolean aWhetherForHTMLReport) throws Exception
    {
        try
        {
            Matcher aGroupMatcher = GetRegExGroupPattern().matcher(aPageText);
            
            // Result rows are isolated first, so the inner pattern's lazy ".*?" cannot run into
            // the following result.
            while (aGroupMatcher.find())
            {
                GetURLs(aList, aGroupMatcher.group(1), GetRegExPattern(), "UTF-8", aWhetherForHTMLReport);
            }
            
        }
        catch (Throwable e)
        {
            // Any Throwable, including errors, is wrapped with the original cause kept.
            throw new Exception("Error parsing page.", e);
        }
    }
    
    /**
     * Calculates whether the current page is the last one
     *
     * @param countURLs The number of delivered URLs.
     * @param currentURL The last unused first URL of the search
     *            engine.
     * @param aSubSearchEngine Name of the sub search engine to search.
     * @param aEmptyContent Socket returned the value -1 instead of an
     *            html document.
     * @return boolean value saying if the if this is the last page
     */
    public boolean IsLastPage(int countURLs, String currentURL, String aSubSearchEngine, boolean aEmptyContent) throws Exception
    {
        // Only the URL count and the next link decide the result. The sub engine and content flag
        // are ignored.
        return IsLastPage(countURLs, currentURL);
    }
    
}
