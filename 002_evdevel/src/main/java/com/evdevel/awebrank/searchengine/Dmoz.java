/*
 * Adapts the DMOZ directory search to the shared search-engine interfaces: it builds query URLs,
 * parses result pages with three regular expressions, and reports paging state. A caller fetches
 * the page named by GetQueryURL with page 0, then passes that page to ExtractURLsFromPage. That
 * call appends the matched links to the caller's list and stores the next-page link in
 * mNextPageURL. A later GetQueryURL with a nonzero page returns that stored link, so the calls
 * must alternate in this order. The compiled patterns are static and built on first use, so every
 * instance shares them.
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

public class Dmoz extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
  ISearchEnginePageN, ISearchEngineParser, ISubmitter
{

  /**
   * Step size of the start offset in GetQueryURLForPageN and of the position-to-page estimate.
   */
  private static final int kDefaultResultsPerPage = 20;

  private static final String kName = " DMOZ";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/dmoz.gif";
  /**
   * Captures the href value of each list-item link, stopping at the first closing quote because
   * the group is lazy.
   */
  private static final String kRegEx =
    "<li><a\\s+href\\s*=\\s*\"(.*?)(?:\")";
  private static Pattern mRegEx;

  /**
   * The greedy ".*" with DOTALL runs as far as it can, so the captured href is the one directly
   * before the last "Next" link text on the page.
   */
  private static final String kNextRegEx =
    "<li><a.*href\\s*=\\s*\"(.*?)\"\\s*>\\s*Next\\s*</a>";
  private static Pattern mNextRegEx;

  /**
   * Captures the total from a header such as "(1-20 of N)<p>" after the "Sites" label; group 1 is
   * N.
   */
  private static final String kNoResultsRegEx =
    "Sites</b></font>\\s+[(]1-\\S+\\s+of\\s+(.*?)[)]<p>";
  private static Pattern mNoResultsRegEx;

  private static final String kSEURL =
    "http://search.dmoz.org/cgi-bin/";


  public Dmoz()
  {
    AddSubSearchEngine("DMOZ", kImagePath, "en", "us",
                       false, false, "gen");
  }


  /**
   * GetDisplayName
   *
   * @param aSearchEngine String
   * @return String
   */
  public String GetDisplayName(String aSearchEngine)
  {
    return "DMOZ";
  }


  /**
   * GetCategory
   *
   * @param aSearchEngine String
   * @return String
   */
  public String GetCategory(String aSearchEngine)
  {
    // A name with no entry in mProperties yields null, and the next line then throws
    // NullPointerException; the four getters below share this precondition.
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }


  /**
   * GetLanguage
   *
   * @param aSearchEngine String
   * @return String[]
   */
  public String[] GetLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }


  /**
   * GetCountry
   *
   * @param aSearchEngine String
   * @return String[]
   */
  public String[] GetCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCountry();
  }


  /**
   * GetSearchInCountry
   *
   * @param aSearchEngine String
   * @return boolean
   */
  public boolean GetSearchInCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }


  /**
   * GetSearchInLanguage
   *
   * @param aSearchEngine String
   * @return boolean
   */
  public boolean GetSearchInLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }


  public ArrayList GetSubSearchEngineList()
  {
    // Built once from the keys of mImagePaths; names added to mImagePaths after the first call do
    // not show up in the cached list.
    if (mSubSearchEngineList == null)
    {
      mSubSearchEngineList = new ArrayList();
      Enumeration keys = mImagePaths.keys();
      while (keys.hasMoreElements())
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
    // Always starts from a fresh first-page URL (page 0), so this path never reads mNextPageURL.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if (url == null)
    {
      return null;
    }
    String urlString = url.toString();
    // The offset is 1-based: page 1 gives start=1, page 3 gives (3-1)*20+1 = 41.
    urlString = urlString + "&start=" + (((aPageNumber - 1) * kDefaultResultsPerPage) + 1);
    return new URL(urlString);
  }


  public int GetPageAproximationForPosition(int aPosition)
  {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  /**
   * GetQueryURL
   *
   * @param aQuery Query
   * @param aPageNumber int
   * @param aCountry String
   * @return URL
   */
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws
    MalformedURLException, UnsupportedEncodingException
  {
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String url = kSEURL;

    // Page 0 builds a new search URL; any other value reuses the link saved by the last
    // ExtractURLsFromPage call, and the query and aCountry-independent base are then ignored.
    if (aPageNumber == 0)
    {
      url += "search?search=" + query;
    }
    else
    {
      url = mNextPageURL;
    }
    // A null country, or "dmoz" in any case, leaves the URL unchanged; any other value replaces
    // the first "dmoz.com" match. replaceFirst treats its first argument as a regular expression,
    // so the dot matches any character.
    if (aCountry != null)
    {
      if (aCountry.compareToIgnoreCase("dmoz") != 0)
      {
        //select other countries
        url = url.replaceFirst("dmoz.com", aCountry);
      }
    }
    return new URL(url);
  }


  /**
   * ExtractResultsFromPage - extracts the search engnis results string from the
   * aPage param (the results string may be "1,950" or "1,950,000" or "1,950.000")
   *
   * @param aPage String
   * @return String
   */
  public String ExtractResultsFromPage(String aPage, String aSEName) throws
    Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;
    boolean found = false;
    // When the header is not found the method returns "0" rather than null, so callers always get
    // a string.
    if (matcher.find())
    {
      noResults = matcher.group(1);
      found = true;
      noResults = GetSearchResults(noResults);
    }
    if (found)
    {
      return noResults;
    }
    else
    {
      return "0";
    }
  }


  /**
   * ExtractURLsFromPage
   *
   * @param aPage String
   * @param aResult ArrayList
   * @return boolean
   */
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
                                     String aSEName) throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);
    // The next link must be saved before the last-page test, because that test and a later
    // GetQueryURL with a nonzero page both read it.
    mNextPageURL = GetNext(aPage, aSEName);
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
  }


  /**
   * GetNext
   *
   * @param aPage String
   * @return String
   */
  public String GetNext(String aPage, String aSearchEngineName) throws
    Exception
  {
    // The matched href is passed with the site prefix kSEURL, since DMOZ next links are taken as
    // relative to that base.
    return GetNextWithPrefix(kSEURL, LastPage(aPage,
                                              GetNextRegExPattern()));
  }


  /**
   * GetURLsFromPage
   *
   * @param aPage String
   * @param aResult ArrayList
   */
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws
    Exception
  {
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }


  /**
   * IsLastPage
   *
   * @param aResultSize int
   * @param aNextPageURL String
   * @return boolean
   */
  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws
    Exception
  {
    // The search-engine name and aNewResults are ignored; only the result count and next link
    // decide.
    return IsLastPage(aResultSize, aNextPageURL);
  }


  /**
   * GetName
   *
   * @return String
   */
  public String GetName()
  {
    return kName;
  }


  /**
   * GetImage
   *
   * @param aCountry String
   * @return ImageIcon
   */
  public ImageIcon GetImage(String aCountry)
  {
    // A null country uses the single cached mImage; every other country gets its own cache entry
    // in mImageObjects, though all load the same kImagePath.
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


  public String GetImageName(String aSearchEngine)
  {
    return mImagePaths.get(aSearchEngine);
  }


  public String GetSubmissionURL(String aSubSearchEngineName)
  {
    return "http://www.dmoz.com/add.html";
  }


  public String GetGroupParent(String aSubSearchEngineName)
  {
    return null;
  }


  public String GetDescriptionURL(String aSearchEngineName)
  {
    return "dmoz.html";
  }


  public String GetImageURL(String aSearchEngineName)
  {
    return "dmoz.gif";
  }


  private Pattern GetRegExPattern()
  {
    // Compiled with CASE_INSENSITIVE and DOTALL, so tag case does not matter and "." also crosses
    // line breaks.
    if (mRegEx == null)
    {
      mRegEx = Pattern.compile(kRegEx,
                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;
  }


  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null)
    {
      mNextRegEx = Pattern.compile(kNextRegEx,
                                   Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNextRegEx;
  }


  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null)
    {
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                                        Pattern.CASE_INSENSITIVE |
                                        Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }

}
