/*
 * Wikio connects a French search site to the SearchEngine framework: it builds query URLs and uses
 * regular expressions to pull result links and the next-page link out of fetched HTML. GetQueryURL
 * builds page zero from the encoded query text. Every later page reuses mNextPageURL, which
 * ExtractURLsFromPage sets from the page it just parsed, so each page must be parsed before the
 * next URL is requested. Both patterns are compiled once into static fields shared by every
 * instance.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Wikio extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
  ISearchEngineParser
{
  private static final int kDefaultResultsPerPage = 10;
  private static final String kName = " Wikio";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/wikio.gif";
  private static final String kRegEx = "<div\\s+class=\"inf\"[^>]*?>\\s+<h2\\s+id=\"[^\"]*?\"><a href=\"(.*?)\"\\s+target=(?:\"_blank\"|\"_self\")";
  private static Pattern mRegEx;
  private static final String kNextRegEx = "html.*href=\"(.*?)\"\\s+title=\"page\\s+suivante\">";
  private static Pattern mNextRegEx;
  private static final String kSEName = "Wikio";
  private static final String kSEURL = "http://www.wikio.fr";

  public Wikio()
  {
    // Registers the single sub-engine named Wikio, which is the key that the property getters and
    // GetImageName look up.
    AddSubSearchEngine(kSEName, kImagePath, "fr", "fr", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine) {
    return kSEName;
  }

  public String GetCategory(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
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

  public ArrayList GetSubSearchEngineList() {
    // The list is built once from the keys of mImagePaths and then reused, so sub-engines added
    // after the first call never appear.
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      Enumeration en = mImagePaths.keys();

      while (en.hasMoreElements()) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException
  {
    URL urlFirst = GetQueryURL(aQuery, 0, aCountry);

    if (urlFirst == null) {
      return null;
    }
    // Page numbers are one-based; zero, one or a negative number all return the plain first-page
    // URL.
    if (aPageNumber <= 1) {
      return urlFirst;
    }
    String urlString = urlFirst.toString();
    // Page 3 gives (3 - 1) * 10 = 20, appended as &start=20 after the first-page URL's own query
    // string.
    urlString = new StringBuffer().append(urlString).append("&start=").append((aPageNumber - 1) * kDefaultResultsPerPage).toString();
    return new URL(urlString);
  }

  public int GetPageAproximationForPosition(int aPosition)
  {
    return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException
  {
    String search = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String url = kSEURL;
    // Page zero builds a fresh search URL; any other number returns the link stored by the last
    // ExtractURLsFromPage call, so pages must be parsed in order.
    if (aPageNumber == 0) {
      url = new StringBuffer().append(url).append("/search/").append(search).append("?start=0&count=15&sort=0").toString();
    }
    else {
      url = mNextPageURL;
    }
    return new URL(url);
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);

    mNextPageURL = GetNext(aPage, aSEName);
    // The literal true for aNewResults leaves the decision to the two-argument IsLastPage alone.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  public String GetNext(String aPage, String aSearchEngineName)
    throws Exception
  {
    return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception
  {
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    // After extraction, the collected result links are passed to AddDomainToURL together with
    // kSEURL.
    AddDomainToURL(aResult, kSEURL);
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
    throws Exception
  {
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
  }

  public String GetName()
  {
    return " Wikio";
  }

  public ImageIcon GetImage(String aCountry) {
    // A null country uses one shared icon in mImage; each other country gets its own cached entry
    // in mImageObjects, all loaded from the same gif.
    if (aCountry == null) {
      if (mImage == null) {
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/wikio.gif");
      }
      return mImage;
    }

    ImageIcon image = mImageObjects.get(aCountry);
    if (image == null) {
      image = GetImageIcon("com/evdevel/awebrank/searchengine/wikio.gif");
      mImageObjects.put(aCountry, image);
    }

    return image;
  }

  public String GetEncoding()
  {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  }

  private Pattern GetRegExPattern()
  {
    if (mRegEx == null) {
      // Captures the href of the link inside an h2 that follows a div of class inf, but only when
      // that link's target is _blank or _self.
      mRegEx = Pattern.compile("<div\\s+class=\"inf\"[^>]*?>\\s+<h2\\s+id=\"[^\"]*?\"><a href=\"(.*?)\"\\s+target=(?:\"_blank\"|\"_self\")", 
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mRegEx;
  }

  private Pattern GetNextRegExPattern() {
    if (mNextRegEx == null) {
      // The greedy html.* pushes the match to the last link titled page suivante, not the first.
      mNextRegEx = Pattern.compile("html.*href=\"(.*?)\"\\s+title=\"page\\s+suivante\">",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mNextRegEx;
  }
}
