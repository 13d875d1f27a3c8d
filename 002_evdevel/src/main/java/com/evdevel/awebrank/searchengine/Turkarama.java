/*
 * Builds search URLs for a Turkish custom-search endpoint, then parses the returned HTML with
 * three regular expressions: one for result links, one for the next-page link and one for the
 * result count. ExtractURLsFromPage collects links, then stores the next link in the inherited
 * mNextPageURL. GetQueryURL hands that stored link back for any non-zero page number, so
 * ExtractURLsFromPage must run on the previous page first. The methods ending in 1 take a country,
 * map it to a sub-engine name and option, and delegate to the name-based methods.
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

public class Turkarama extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4 {

  private static final int kDefaultResultsPerPage = 10;
  private static final String kName = "Turkarama Engines";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/turkarama.gif";

  /**
   * Group 1 captures the href of each result's h2 link and group 2 its remaining attributes. The
   * alternation accepts either a table-cell or a div result wrapper in front of that link.
   */
  private static final String kRegEx = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*" +
      "<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";
  private static Pattern mRegEx = null;
  /**
   * Group 1 is the href of an anchor followed by one of the next-page markers. The greedy .* after
   * class=b lets the match land on a later anchor rather than the first one.
   */
  private static final String kNextRegEx = "class=b.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>" +
      "(?:.*?nav_next.gif|<span\\s+id=nn>|<div\\s+id=nn>)";
  private static Pattern mNextRegEx = null;
  /**
   * Group 1 is the bold text that comes before two bold numbers.
   */
  private static final String kNoResultsRegEx = "<b>([^<]*?)</b>[^<]*?<b>\\d+</b>[^<]*?<b>\\d+</b>";
  private static Pattern mNoResultsRegEx = null;



  private final static String kSEName = "Turkarama";
  private final static String kSEURL = "http://www.google.com.tr";

  /**
   * Registers one sub-engine under kSEName, with the shared image, "tr" codes and category "gen".
   */
  public Turkarama() {
    AddSubSearchEngine(kSEName, kImagePath, "tr", "tr", true, true, "gen");
  }


  public void Init() {
    InitCountryLanguage(mImagePaths, mProperties);
  }

  /**
   * With no name and option for the country, the country string is used as the engine name and
   * option 0 is passed, so GetQueryURL adds no meta restriction.
   */
  public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
    SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
    return GetQueryURL(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName,
                       seNameOption == null ? 0 : seNameOption.mOption);
  }

  public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
    SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
    return GetQueryURLForPageN(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName,
                       seNameOption == null ? 0 : seNameOption.mOption);
  }

  public String GetNext1(String aPage, String aCountry) throws Exception {
    return GetNext(aPage, GetSearchEngineName(aCountry));
  }

  public String ExtractResultsFromPage1(String aPage, String aCountry) throws Exception {
    return ExtractResultsFromPage(aPage, GetSearchEngineName(aCountry));
  }

  public void GetURLsFromPage1(String aPage, ArrayList aResult, String aCountry) throws Exception {
    GetURLsFromPage(aPage, aResult, GetSearchEngineName(aCountry));
  }

  /**
   * Uses only the first language and first country entry of the sub-engine's properties.
   */
  public String GetDisplayName(String aSearchEngine) {
    String displayName = GetDisplayName1(aSearchEngine);
    return AddLanguageCountryToDisplayName(displayName, aSearchEngine,
      GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
  }

  public String GetDisplayName1(String aSearchEngine) {
    return kSEName;
  }

  public String GetCategory(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  public String[] GetLanguage(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  public String[] GetCountry(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  /**
   * Built once from the keys of mImagePaths and cached, so sub-engines added later are not listed.
   */
  public ArrayList GetSubSearchEngineList() {
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      Enumeration en = mImagePaths.keys();
      for (; en.hasMoreElements(); ) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }
    return mSubSearchEngineList;
  }


  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSEName) throws MalformedURLException, UnsupportedEncodingException {
    int option = SearchEngine.GetSECountryLanguageOption(this, aSEName);
    return GetQueryURLForPageN(aQuery, aPageNumber, aSEName, option);
  }

  /**
   * The base URL is always built with page 0, so a fresh query URL is used rather than
   * mNextPageURL. Example: page 3 appends &start=(3-1)*10=20, and pages 1 and below get the base
   * URL unchanged.
   */
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSEName, int aOption) throws MalformedURLException, UnsupportedEncodingException {
    URL url = GetQueryURL(aQuery, 0, aSEName, aOption);
    if (url == null) return null;
    if (aPageNumber <= 1) return url;
    String urlString = url.toString();
    urlString += "&start=" + (aPageNumber - 1) * kDefaultResultsPerPage;
    return new URL(urlString);
  }

  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName) throws MalformedURLException, UnsupportedEncodingException {
    int option = SearchEngine.GetSECountryLanguageOption(this, aSEName);
    return GetQueryURL(aQuery, aPageNumber, aSEName, option);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber/*first page*/, String aSEName, int aOption) throws MalformedURLException, UnsupportedEncodingException {
    // The query is UTF-8 encoded to match the ie/oe parameters in the URL.
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String url = kSEURL;
    url += "/custom?hl=tr&inlang=tr&ie=UTF-8&oe=UTF-8&q=" + query + "&btnG=Ara";
    if (aPageNumber == 0) {
      // option 2 restricts the search by country, option 1 by language
      if (aOption == 2) {
        url += "&meta=cr%3DcountryTR";
      } else if (aOption == 1) {
        url += "&meta=lr%3Dlang_tr";
      }
    } else {
      url = mNextPageURL;
    }

    return new URL(url);
  }

  /**
   * The captured text is passed through GetSearchResults. A page with no match reports "0".
   */
  public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    if (matcher.find()) {
      String noResults = null;
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);
      return noResults;
    } else {
      return "0";
    }
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
    GetURLsFromPage(aPage, aResult, aSearchEngineName);
    mNextPageURL = GetNext(aPage, aSearchEngineName);
    // Passing true lets the four-argument IsLastPage decide from the result count and the next
    // link.
    return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);
  }

  /**
   * Spaces are escaped so the link stored in mNextPageURL can later be passed to new URL without
   * raw spaces.
   */
  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    String next = LastPage(aPage, GetNextRegExPattern());
    next = next.replaceAll(" ", "%20");
    return GetNextWithPrefix(kSEURL, next);
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
    GetURLs(aResult, aPage, GetRegExPattern(),
            "UTF-8");
  }

  /**
   * True when the two-argument check says the last page was reached, or when aNewResults is false.
   */
  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception {
    return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
  }

  public String GetName() {
    return kName;
  }

  /**
   * With a null country, one icon is cached in mImage. Otherwise icons are cached per country in
   * mImageObjects, and every entry is loaded from the same kImagePath.
   */
  public ImageIcon GetImage(String aCountry) {
    if (aCountry == null) {
      if (mImage == null) {
        mImage = GetImageIcon(kImagePath);
      }
      return mImage;
    } else {
      ImageIcon image = mImageObjects.get(aCountry);
      if (image == null) {
        image = GetImageIcon(kImagePath);
        mImageObjects.put(aCountry, image);
      }
      return image;
    }
  }

  public String GetEncoding() {
    return "UTF-8";
  }

  public String GetImageName(String aCountry) {
    return mImagePaths.get(aCountry);
  }

  /**
   * Compiled on first use and then shared by all instances. DOTALL lets .*? cross line breaks, and
   * CASE_INSENSITIVE matches tags in any case.
   */
  private Pattern GetRegExPattern() {
    if (mRegEx == null) {
      mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mRegEx;
  }

  private Pattern GetNextRegExPattern() {
    if (mNextRegEx == null) {
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mNextRegEx;
  }

  private Pattern GetNoResultsRegExPattern() {
    if (mNoResultsRegEx == null) {
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mNoResultsRegEx;
  }
}
