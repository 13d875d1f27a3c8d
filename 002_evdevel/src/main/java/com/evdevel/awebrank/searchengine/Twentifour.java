/*
 * Adapts the 24.com search site to the shared SearchEngine framework under two sub engine names,
 * "24.com" and "24.com.za": it builds query URLs and parses fetched HTML for result links, the
 * next-page link and the result count. Per-engine settings sit in inherited maps keyed by sub
 * engine name, which the getters read back. ExtractURLsFromPage stores the scraped next-page link
 * in the inherited mNextPageURL, and GetQueryURL uses it for any nonzero page number, so each page
 * must be parsed before the one after it is requested. The three regex patterns are static,
 * compiled lazily on first use and shared by all instances.
 */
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

/**  SearchEngine for 24.com.
  *
  *  Sub engines: 24.com and 24.com.za.
  *
  *
 */
public class Twentifour extends SearchEngine implements ISearchEngine,
                                                        ISearchEngine2,
                                                        ISearchEngineResults,
                                                        ISearchEnginePageN,
                                                        ISearchEngineParser
{
  // number of results per page
  private final static int kDefaultResultsPerPage = 10;

  // unique name
  private static final String kName = "24.com Engines";

  // search engine base URL
  private static final String kSEURL = "http://search.24.com/";

  // RegEx for parsing for results from page
  private static final String kRegEx =
    "class=\"titleresult-link\"\\s+onmousedown=.*?href=\"([^<]*?)\"";

  // country names
  private static final String k24comza    = "24.com.za";
  /**
   * GetQueryURL maps this name to the "WORLD" scope; every other name, including k24comza, gets
   * "SA".
   */
  private static final String k24com    = "24.com";

  // RegEx pattern for matching RegEx
  private static Pattern mRegExPattern;

  // RegEx to extract from page the next page URL
  private static final String kNextRegEx =
    "<html.*href=\"(.*?)\"[^>]*?>Next";

  // RegEx pattern for the RegEx to extract from page the `NEXT' URL
  private static Pattern mNextRegExPattern;

  // RegEx to extract from page the number of results
  private static final String kNoResultsRegEx =
    "\\[<b>(.*?)</b>\\s+results\\s+in(?:.*)";

  // RegEx pattern for the RegEx to extract from page the number of results
  private static Pattern kNoResultsRegExPattern;


  /**
   * Both sub engines get the same image, language "en", country "za", both search-in flags false
   * and category "gen"; only the name differs, and that name later picks the display name and the
   * search scope.
   */
  public
  Twentifour() {
    super.AddSubSearchEngine(k24com, 
        "com/evdevel/awebrank/searchengine/za.gif",
        "en", 
        "za", 
        false, 
        false, 
        "gen");

    super.AddSubSearchEngine(k24comza,
        "com/evdevel/awebrank/searchengine/za.gif",
        "en",
        "za",
        false, 
        false, 
        "gen");
  } // constructor


  /**
   * Only "24.com.za" gets a localized suffix, giving "24.com (" plus the bundle's country.za text
   * plus ")"; any other name, registered or not, yields plain "24.com".
   */
  public String 
  GetDisplayName(String aSearchEngine) 
  {
    if (aSearchEngine.equals(k24comza)) 
    {

      ResourceBundle strBundle = GetResourceBundle();

      return new StringBuffer().append("24.com (").
                  append(strBundle.getString("country.za")).append(")").
                  toString();
    }
    
    return "24.com";
  }


  /**
   * Each property getter looks the name up in the inherited mProperties, so the argument must be a
   * registered sub engine name.
   */
  public String
  GetCategory(String aSearchEngine) 
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    
    return prop.getCategory();
  }


  public String[]
  GetLanguage(String aSearchEngine) 
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    
    return prop.getLanguage();
  }


  public String[]
  GetCountry(String aSearchEngine) 
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.getCountry();
  }


  public boolean
  GetSearchInCountry(String aSearchEngine) 
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.isSearchInCountry();
  }


  public boolean
  GetSearchInLanguage(String aSearchEngine) 
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    
    return prop.isSearchInLanguage();
  }


  /**
   * The list is built once from the keys of mImagePaths and then cached, so later calls return the
   * same list object.
   */
  public ArrayList
  GetSubSearchEngineList() 
  {
    if (mSubSearchEngineList == null) 
    {
      mSubSearchEngineList = new ArrayList();
      
      Enumeration en = mImagePaths.keys();
      
      while (en.hasMoreElements()) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }
    
    return mSubSearchEngineList;
  } // GetSubSearchEngineList


  // ISearchEnginePageN
  // ----------------------------
  public URL
  GetQueryURLForPageN(Query aQuery,
         int aPageNumber,
         String aCountry)
  throws MalformedURLException,
  UnsupportedEncodingException
  {
    // Always starts from the page-0 URL, so the page parameter goes onto a fresh query and never
    // onto a scraped next link.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    
    if (url == null)
      return null;
    
    if (aPageNumber <= 1)
      return url; // first page;

    String str = url.toString();
    
    str = new StringBuffer().append(str).append("&p=").append(aPageNumber).
                toString();

    return new URL(str);
  } // GetQueryURLForPageN


  // ISearchEnginePageN
  // ----------------------------
  public int GetPageAproximationForPosition(int aPosition) {
    // Uses the inherited two-argument helper, assuming 10 results per page.
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  } // GetPageAproximationForPosition


  // ISearchEngine2
  // ----------------------------
  public URL GetQueryURL(Query aQuery,
                         int aPageNumber,
                         String aCountry)
                    throws MalformedURLException,
                           UnsupportedEncodingException
  {
    // Form-encodes the query as UTF-8, so spaces become '+' and reserved characters become percent
    // escapes.
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

    String url = kSEURL;

    // Page 0 builds a fresh search URL; any other value ignores the number and reuses the link
    // saved by the last ExtractURLsFromPage call.
    if (aPageNumber == 0) 
    {
      if (aCountry.equals(k24com))
      {
        url = new StringBuffer().append(url).append("search?q=").append(query).
            append("&s=").append("WORLD").toString();
      }
      else 
      {
        url = new StringBuffer().append(url).append("search?q=").append(query).
            append("&s=").append("SA").toString();
      }
    }
    else 
    {
      url = new StringBuffer().append(url).append(mNextPageURL).toString();
    }

    return new URL(url);
  } // GetQueryURL


  // ISearchEngineResults
  // -----------------------------
  public String ExtractResultsFromPage(String aPage, String aSEName)
                    throws Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();

    Matcher matcher = pattern.matcher(aPage);

    String noResults = null;

    boolean found = false;

    // Only the first match counts; with no match, found stays false and the method returns "0"
    // instead of null.
    if (matcher.find()) 
    {
      // Group 1 is the bold text just before "results in", and GetSearchResults's return value is
      // passed back unchanged.
      noResults = matcher.group(1);

      found = true;

      noResults = GetSearchResults(noResults);
    }

    // return results?
    // ---------------
    if (found)
      return noResults;
    else
      return "0";

  } // ExtractResultsFromPage


  // ISearchEngineParser
  // --------------------------------
  public boolean ExtractURLsFromPage(String aPage,
                                     ArrayList aResult,
                                     String aSEName)
                    throws Exception
  {
    // extract URLs
    // ------------
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");

    // last page?
    // ----------
    mNextPageURL = LastPage(aPage, GetNextRegExPattern());
    

    // An empty next-page string marks the last page; the same value stays in mNextPageURL for
    // GetQueryURL's next nonzero-page call.
    boolean lastPage = (mNextPageURL.length() == 0);

    // a next page but no parsed results
    // -----------
    if (!lastPage && aResult.size() == 0)
    {
      // A next link with no result links is treated as a parse failure, so crawling stops with an
      // exception rather than paging on; aResult.size() counts every entry in the list, including
      // any added before this call.
      throw new Exception("Empty result array.");
    }
    // if

    return lastPage;
  } // ExtractURLsFromPage


  // --------------------
  // SearchEngine support
  // --------------------
  public String
  GetName()
  {
    return kName;
  } // GetName


  public ImageIcon
  GetImage(String aCountry)
  {
    // A null country returns one shared default icon, loaded on the first call and kept in mImage.
    if (aCountry == null) {
      // default

      if (mImage == null) {
        mImage = GetImageIcon(("com/evdevel/awebrank/searchengine/za.gif"));
      } // if

      return mImage;

    }

    // for a country

    ImageIcon image = mImageObjects.get(aCountry);

    // Per-country icons are cached in mImageObjects, but every country loads the same za.gif, so
    // the cache only avoids reloading it.
    if (image == null) {
      image = GetImageIcon(("com/evdevel/awebrank/searchengine/za.gif"));
      mImageObjects.put(aCountry, image);
    }

    return image;
  } // GetImage


  public String
  GetEncoding()
  {
    return "UTF-8";
  } // GetEncoding


  public String
  GetImageName(String aSearchEngine)
  {
    return mImagePaths.get(aSearchEngine);
  } // GetImageName


  // interface ISearchEngineParser
  public String
  GetNext(String aPage,
          String aSearchEngineName)
    throws Exception
  {
    // Scrapes the next link the same way ExtractURLsFromPage does, but leaves mNextPageURL
    // untouched; a null or empty result comes back as "".
    String nextUrl = LastPage(aPage, GetNextRegExPattern());

    if (nextUrl == null || nextUrl.length() == 0)
      nextUrl = "";

    return nextUrl;
  }


  // interface ISearchEngineParser
  public void
  GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception
  {
    // Does the same link extraction as ExtractURLsFromPage, without the next-link handling or the
    // empty-result check.
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }


  // interface ISearchEngineParser
  public boolean
  IsLastPage(int aResultSize,
             String aNextPageURL,
             String aSEName,
             boolean aNewResults)
    throws Exception
  {
    // The engine name and new-results flag are ignored, and the inherited two-argument IsLastPage
    // decides.
    return IsLastPage(aResultSize, aNextPageURL);
  }


  private Pattern
  GetRegExPattern() {

    if (mRegExPattern == null) 
    {
      // DOTALL lets '.' cross line breaks in the HTML, and the lazy .*? stops at the first href
      // after each title link's onmousedown.
      mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mRegExPattern;

  } // GetRegExPattern


  private Pattern
  GetNextRegExPattern() {

    if (mNextRegExPattern == null) 
    {
      // With DOTALL, the greedy "<html.*" backtracks to the last href whose tag ends right before
      // the text "Next".
      mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mNextRegExPattern;

  } // GetNextRegExPattern


  private Pattern
  GetNoResultsRegExPattern() {

    if (kNoResultsRegExPattern == null)
    {
      // The trailing (?:.*) swallows the rest of the page under DOTALL and does not affect group
      // 1.
      kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return kNoResultsRegExPattern;

  } // GetNoResultsRegExPattern


}
