/*
 * Adapts the Dogpile metasearch site to the shared search-engine interfaces: it builds query and
 * paging URLs, extracts result links and the result total from fetched HTML, and records the
 * next-page link. ExtractURLsFromPage first narrows the page to the part before the "Are you
 * looking for" side panel, when that panel exists, and pulls links only from there. It then stores
 * the next link in mNextPageURL, which GetQueryURL returns for any nonzero page number. The four
 * patterns are static, built on first use and shared by all instances.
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

public class Dogpile extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
  ISearchEnginePageN, ISearchEngineParser, ISubmitter
{

  /**
   * Used both as the paging step in GetQueryURLForPageN and as the multiplier applied to the
   * extracted total in ExtractResultsFromPage.
   */
  private static final int kDefaultResultsPerPage = 20;

  private static final String kImagePath =
    "com/evdevel/awebrank/searchengine/dogpile.gif";
  private static Pattern mRegEx;
  private static Pattern mOmitSponsoredRegEx;

  private static Pattern mNextRegEx;
  private static Pattern mNoResultsRegEx;


  public Dogpile()
  {
    AddSubSearchEngine("Dogpile", kImagePath, "en", "us", false, false, "gen");
  }


  /**
   * GetCategory
   *
   * @param aSearchEngine String
   * @return String
   */
  public String GetCategory(String aSearchEngine)
  {
    // A name missing from mProperties gives null here and the call throws NullPointerException;
    // the other property getters behave the same way.
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }


  /**
   * GetDisplayName
   *
   * @return String
   */
  public String GetDisplayName(String aSearchEngine)
  {
    return "Dogpile";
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
    // Filled only on the first call from the keys of mImagePaths; later calls return the same list
    // object.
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
    // Built from page 0 so the base is always the fresh search URL and never the stored
    // mNextPageURL.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if (url == null)
    {
      return null;
    }
    String urlString = url.toString();
    // The offset is 1-based, so page 2 gives 21. The path appends aQuery.GetName() URL-encoded,
    // in the same form made in GetQueryURL.
    urlString = urlString + "/" +
      (((aPageNumber - 1) * kDefaultResultsPerPage) + 1) +
      "/20/2/-/0/0/1/1/1/1/-/-/-/" +
      "on5%253A1110793675580%253A0%253A/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/" +
      URLEncoder.encode(aQuery.GetName(), "UTF-8") + "/-/1/-/-/-/-/-/-/-/-/-/-/0";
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
    String url = "http://www.dogpile.com/info.dogpl/";

    // Page 0 builds a new search path from the encoded query; any other value returns the link
    // saved by the previous ExtractURLsFromPage call, so that call must come first.
    if (aPageNumber == 0)
    {
      url += "search/web/" + query;
    }
    else
    {
      url = mNextPageURL;
    }
    // aCountry is not used by this engine.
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
    // No header match returns "0"; a match whose cleaned text is not a plain integer also returns
    // "0" through the catch below.
    if (matcher.find())
    {
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);
      try
      {
        // The captured figure is multiplied by 20, so a header figure of "12" is reported as 240;
        // a product above the int range wraps without error.
        int res = Integer.parseInt(noResults) * kDefaultResultsPerPage;
        noResults = Integer.toString(res);
      }
      catch (Exception ex)
      {
        return "0";
      }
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
    // Saved before the last-page test because both that test and the next GetQueryURL call with a
    // nonzero page depend on it.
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
    // Unlike the DMOZ version, no prefix is added, so the matched href is used exactly as found.
    return LastPage(aPage, GetNextRegExPattern());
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
    // Group 1 covers everything from "<html" up to the side-panel title, so links listed after
    // that title are skipped; without the title the whole page is scanned.
    Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
    if (matcher.find())
    {
      GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
    }
    else
    {
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }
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
    // The name and aNewResults arguments have no effect here.
    return IsLastPage(aResultSize, aNextPageURL);
  }


  /**
   * GetName
   *
   * @return String
   */
  public String GetName()
  {
    return "Dogpile";
  }


  /**
   * GetImage
   *
   * @param aCountry String
   * @return ImageIcon
   */
  public ImageIcon GetImage(String aCountry)
  {
    // Null country returns one shared icon; other countries each get a cached icon loaded from the
    // same image path.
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
    //Guaranteed Inclusion
    return "https://secure.ah-ha.com/guaranteed_inclusion/" +
      "teaser.aspx?network=dogpile";
  }


  public String GetGroupParent(String aSubSearchEngineName)
  {
    return null;
  }


  public String GetDescriptionURL(String aSearchEngineName)
  {
    return "dogpile.html";
  }


  public String GetImageURL(String aSearchEngineName)
  {
    return "dogpile.gif";
  }


  private Pattern GetRegExPattern()
  {
    if (mRegEx == null)
    {
      // Captures the text placed in window.status by each result link's mouse-over handler; the
      // lazy group stops at the first single quote.
      mRegEx =
        Pattern.compile("onMouseOver=\"window.status='(.*?)'",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;
  }


  private Pattern GetOmitSponsoredRegExPattern()
  {
    if (mOmitSponsoredRegEx == null)
    {
      mOmitSponsoredRegEx =
        Pattern.compile("<html(.*?)" +
                        "class=\"rightRailTitle\">Are\\s+you\\s+looking\\s+for",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mOmitSponsoredRegEx;
  }


  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null)
    {
      // The greedy ".*" from "<html" makes the capture the href just before the last "Next" link
      // text on the page.
      mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\">Next",
                                   Pattern.CASE_INSENSITIVE |
                                   Pattern.DOTALL);
    }
    return mNextRegEx;
  }


  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null)
    {
      // Matches a header like "<B> 1 - 20 </B> of N from All Search Engines" and captures N; the
      // whitespace runs are required, so a header without spaces around the numbers does not
      // match.
      mNoResultsRegEx =
        Pattern.compile("<B>\\s+\\d+\\s+[-]\\s+\\d+\\s+<[/]B>\\s+of\\s+(.*?)\\s+" +
                        "from\\s+All\\s+Search\\s+Engines",
                        Pattern.CASE_INSENSITIVE |
                        Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }

}
