/*
 * Builds search URLs for the single sub-engine "Leit" and parses its result pages with regular
 * expressions to get the hit count, the result links and the link to the next page. A first query
 * is built from the query text, and ExtractURLsFromPage stores the next-page link in mNextPageURL.
 * GetQueryURL then returns that stored link for any page number other than zero, so a page must be
 * parsed before the following one can be requested. The patterns are compiled on first use into
 * static fields shared by every instance.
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

public class Leit extends SearchEngine implements ISearchEngine, ISearchEngine2,
        ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
  private static final int kDefaultResultsPerPage = 10;
  /**
   * Captures the value of the qt parameter, stopping lazily at the next '&'.
   */
  private static final String kRegExKWEncoded = "\\S+qt=(.*?)&\\S+";
  private static Pattern mRegExKWEncoded = null;
  private static final String kName = " Leit";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/leit.gif";
  /**
   * The optional non-capturing prefix skips a redirect link through an .aspx page up to its
   * "&url=" or "&url", so group 1 holds the rest of the href.
   */
  private static final String kRegEx = "<P\\s+class=\"ResultTitle\"><a\\s+class=\"ResultTitle\"\\s+href=\"(?:\\S*(?:thjonsla|len)\\S+[.](?:aspx)\\S+?(?:&url=|&url))*(.*?)\">";
  private static Pattern mRegEx = null;
  private static final String kNextRegEx = "<html.*class=\"Forward\"\\s+href=\"(.*?)\">N.sta";
  private static Pattern mNextRegEx = null;
  private static final String kNoResultsRegEx = "<td\\s+class=\"ResultInfo\"><b>(.*?)</b>\\s+ni.urst..ur\\s+fundust";
  private static Pattern mNoResultsRegEx = null;
  private static final String kSEURL = "http://www.leit.is/";

  public Leit()
  {
    // Registers the one sub-engine key "Leit"; GetSubSearchEngineList reads the keys of
    // mImagePaths, and the property getters below look names up in mProperties.
    AddSubSearchEngine("Leit", kImagePath, "iw", "il", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine)
  {
    return "Leit";
  }

  public String GetCategory(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  public String[] GetLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  public String[] GetCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList()
  {
    // Built once and then cached, so sub-engines registered after the first call are not listed.
    if (mSubSearchEngineList == null)
    {
      mSubSearchEngineList = new ArrayList();
      Enumeration keys = mImagePaths.keys();
      while (keys.hasMoreElements())
        mSubSearchEngineList.add(keys.nextElement());
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
  {
    // Always starts from the page-0 URL and appends a page number, e.g. page 3 adds "&cp=3"; pages
    // 1 and below get the base URL unchanged.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if (url == null)
      return null;

    if (aPageNumber <= 1)
      return url;

    String urlString = url.toString();
    urlString += "&cp="+aPageNumber;

    return new URL(urlString);
  }

  public int GetPageAproximationForPosition(int aPosition)
  {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
  {
    // ISO-8859-1 encoding turns each non-ASCII character into a single %XX byte, matching
    // GetEncoding.
    String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");

    String url = kSEURL;
    // Any non-zero page ignores the query and reuses the next-page link stored by the last
    // ExtractURLsFromPage call.
    if (aPageNumber == 0)
      url += "query.aspx?qt=" + query + "&Qo=leit&x=23&y=2";
    else
      url = mNextPageURL;

    return new URL(url);
  }

  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;
    // Group 1 is normalized by GetSearchResults; a page without the count text yields "0".
    if (matcher.find())
    {
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);
    }
    else
      noResults = "0";

    return noResults;
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);
    // Links are collected first, then the next link is stored; passing true for aNewResults leaves
    // the decision to the base IsLastPage.
    mNextPageURL = GetNext(aPage, aSEName);

    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception
  {
    String next = LastPage(aPage, GetNextRegExPattern());
    String KWEncoded = null;
      Matcher matcher = GetRegExPatternKWEncoded().matcher(next);

      // The keyword taken from qt= is re-encoded only when ContainsASCIICharacters reports false.
      if (matcher.find() )
      {
          String keyword = matcher.group(1);
          if ( !ContainsASCIICharacters(keyword))
            KWEncoded = URLEncoder.encode(keyword, "ISO-8859-1");
      }
      if (KWEncoded == null)
      {
           // Runs of whitespace become %20 so the link parses as a URL, e.g. "a  b" becomes
           // "a%20b".
           next = next.replaceAll("\\s+", "%20");
           return GetNextWithPrefix(kSEURL, next);
      }
      else
      {
          // URLEncoder output never contains '$' or a backslash, so the encoded keyword is not
          // read as a group reference in this replacement.
          next = next.replaceAll("qt=(.*?)&", "qt="+KWEncoded+"&");
          return GetNextWithPrefix(kSEURL, next);
      }

  }

  private Pattern GetRegExPatternKWEncoded()
  {
    if (mRegExKWEncoded == null)
      mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return mRegExKWEncoded;
  }


  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
  {
    GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
  {
    // Last page when the base check says so or when no new results were added.
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
  }

  public String GetName()
  {
    return kName;
  }

  public ImageIcon GetImage(String aCountry)
  {
    // With no country, one shared icon is cached in mImage; otherwise each country gets its own
    // cached icon loaded from the same image path.
    if (aCountry == null)
    {
      if (mImage == null)
        mImage = GetImageIcon(kImagePath);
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
    return "ISO-8859-1";
  }

  public String GetImageName(String aSearchEngine)
  {
    return mImagePaths.get(aSearchEngine);
  }

  private Pattern GetRegExPattern()
  {
    if (mRegEx == null)
      mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return mRegEx;
  }

  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null)
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return mNextRegEx;
  }

  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null)
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return mNoResultsRegEx;
  }
}
