/*
 * Adapts the ElmerFind search site to the shared search-engine interfaces: it builds query URLs,
 * extracts result addresses and the result total from fetched HTML, and records the next-page
 * link. ExtractURLsFromPage collects addresses from green font runs, passes them through
 * ReplaceBInUrls, saves the next link in mNextPageURL, and then reports whether paging should
 * stop. GetQueryURL returns that saved link for any nonzero page, so it must follow an extraction.
 * Its submission, description and image strings, and GetGroupParent, refer to a different engine
 * name rather than ElmerFind.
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

public class ElmerFind extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
  ISearchEnginePageN, ISearchEngineParser
{

  /**
   * Ten results per page: the step for the start offset and for the position-to-page estimate.
   */
  private static final int kDefaultResultsPerPage = 10;

  private static final String kName = " ElmerFind";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
  /**
   * Captures the text inside each green font element between two line breaks, trimming trailing
   * whitespace before "</font>".
   */
  private static final String kRegEx = "<br>\\s+<font\\s+color=\"green\">(.*?)\\s*</font>\\s+<br>";
  private static Pattern mRegEx;

  private static final String kNextRegEx = "html.*href=\"(.*?)\">Next";
  private static Pattern mNextRegEx;

  /**
   * Captures N from a header like "Results <b>1 - 10</b> of about <b>N</b> for".
   */
  private static final String kNoResultsRegEx =
      "Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
  private static Pattern mNoResultsRegEx;

  private static final String kSEName = "ElmerFind";
  private static final String kSEURL = "http://www.elmerfind.com/";


  public ElmerFind()
  {
    AddSubSearchEngine("ElmerFind", kImagePath, "en", "us",  false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine)
  {
    return "ElmerFind";
  }

  /**
   * GetCategory
   *
   * @param aSearchEngine String
   * @return String
   */
  public String GetCategory(String aSearchEngine)
  {
    // Throws NullPointerException when aSearchEngine has no entry in mProperties; the other
    // property getters share this precondition.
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
    // The list is built once from mImagePaths keys and then reused as the same object.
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
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if (url == null)
    {
      return null;
    }
    // Page 1 or lower returns the base URL with no offset, so page 0 and negative pages behave
    // like page 1.
    if (aPageNumber <= 1)
    {
      return url;
    }
    String urlString = url.toString();
    // The offset here is 0-based, unlike the DMOZ one: page 2 gives start=10, page 4 gives
    // start=30.
    urlString = urlString + "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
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
   * @return URL
   */
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws
      MalformedURLException, UnsupportedEncodingException
  {
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String url = kSEURL;

    // Page 0 builds a full search URL from the encoded keywords; other values return the link from
    // the last ExtractURLsFromPage call, ignoring the query.
    if (aPageNumber == 0)
    {
      url += "search.php?keywords=" + query +
          "&page=1&username=&alt_search=&adult_filter=2&separeteResult=&action=google_search&is_advanced=&results_number=";
    }
    else
    {
      url = mNextPageURL;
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
    // Without a matching header the method returns "0", never null.
    if (matcher.find())
    {
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);
    }
    else
    {
      return "0";
    }
    return noResults;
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
    mNextPageURL = GetNext(aPage, aSEName);
    // Passes true, so only the two-argument IsLastPage check decides the result here.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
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
    // The href is taken relative to kSEURL before it is stored as the next page.
    return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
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
    // Runs after extraction, so it sees every address just added to aResult.
    ReplaceBInUrls(aResult);
  }


  /**
   * IsLastPage
   *
   * @param aResultSize int
   * @param aNextPageURL String
   * @return boolean
   */
  public boolean IsLastPage(int aResultSize, String aNextPageURL,
                            String aSEName, boolean aNewResults) throws
      Exception
  {
    // Returns true whenever aNewResults is false, whatever the count and next link are.
    return IsLastPage(aResultSize, aNextPageURL) || (aNewResults == false);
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
    // A null country uses the single cached mImage; other countries each get a cache entry in
    // mImageObjects, all loaded from the same path.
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
    return "http://www.google.com/addurl/?continue=/addurl";
  }


  public String GetGroupParent(String aSubSearchEngineName)
  {
    // Only the exact, case-sensitive name "Google" gets null; every other name, including this
    // engine's own, gets an empty string. A null argument throws NullPointerException.
    if (aSubSearchEngineName.equals("Google"))
    {
      return null;
    }
    else
    {
      return "";
    }
  }


  public String GetDescriptionURL(String aSearchEngineName)
  {
    return "google.html";
  }


  public String GetImageURL(String aSearchEngineName)
  {
    return "google.gif";
  }


  private Pattern GetRegExPattern()
  {
    if (mRegEx == null)
    {
      // CASE_INSENSITIVE with DOTALL lets the font match span line breaks and ignore tag case.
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
