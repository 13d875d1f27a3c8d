/*
 * Builds windows-1251 encoded search URLs for a single Belarus/Russian-language sub-engine and
 * scrapes its HTML results with three lazily compiled regular expressions. ExtractURLsFromPage
 * gathers result links and saves the next-page link in mNextPageURL. GetQueryURL returns that
 * saved link for any non-zero page number, so page parsing has to come before requesting a
 * following page. Unlike the country-aware engines, the query URL takes no country or language
 * option.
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

public class Tut extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

  private static final int kDefaultResultsPerPage = 10;
  /**
   * The leading space makes GetName differ from the display name kSEName.
   */
  private static final String kName = " Tut";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/tut.gif";

  /**
   * Group 1 captures the href of a link that opens in a new window inside an h3 of a list item.
   */
  private static final String kRegEx = "<li>\\s+<h3>.*?<a\\s+href=\"([^\"]*?)\"\\s+target=\"_blank\">";
  private static Pattern mRegEx = null;
  /**
   * Group 1 is the HREF of an anchor whose text ends in the escaped ">>" marker.
   */
  private static final String kNextRegEx = "html.*HREF=\"(.*?)\">[^\"]*?&gt;&gt;";
  private static Pattern mNextRegEx = null;
  /**
   * Group 1 is the first bold text inside a div with an inline style.
   */
  private static final String kNoResultsRegEx = "<div\\s+style=\"[^\"]*?\">[^<]*?<b>(.*?)</b>";
  private static Pattern mNoResultsRegEx = null;

  private final static String kSEName = "Tut";
  private final static String kSEURL = "http://search.tut.by/";



  public Tut() {
    // Registers the one sub-engine with language "ru", country "by", both booleans false and
    // category "gen".
    AddSubSearchEngine(kSEName, kImagePath, "ru", "by", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine) {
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

  /**
   * The base URL is always built with page 0 and never taken from mNextPageURL. Example: page 3
   * appends &page=2, and pages 1 and below return the base URL as is.
   */
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngine) throws MalformedURLException, UnsupportedEncodingException {
    URL url = GetQueryURL(aQuery, 0, aSearchEngine);
    if (url == null) return null;
    if (aPageNumber <= 1) return url;
    String urlString = url.toString();
    urlString += "&page=" + (aPageNumber - 1);
    return new URL(urlString);
  }

  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber/*first page*/, String aSearchEngine) throws MalformedURLException, UnsupportedEncodingException {
    // The query is encoded in windows-1251 to match the encoding the page is decoded with in
    // GetURLsFromPage and GetEncoding.
    String query = URLEncoder.encode(aQuery.GetName(), "windows-1251");
    String url = kSEURL;
    if (aPageNumber == 0) {
      url += "?status=1&encoding=1&page=0&how=rlv&query=" + query;
    } else {
      url = mNextPageURL;
    }

    return new URL(url);
  }

  /**
   * The captured bold text goes through GetSearchResults. "0" is returned when the pattern is not
   * found.
   */
  public String ExtractResultsFromPage(String aPage, String aSearchEngine) throws Exception {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;
    if (matcher.find()) {
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);
      return noResults;
    } else {
      return "0";
    }
  }

  /**
   * Passing true leaves the decision to the two-argument IsLastPage, which uses the result count
   * and the next link.
   */
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngine) throws Exception {
    GetURLsFromPage(aPage, aResult, aSearchEngine);

    mNextPageURL = GetNext(aPage, aSearchEngine);
    return IsLastPage(aResult.size(), mNextPageURL, aSearchEngine, true);
  }

  public String GetNext(String aPage, String aSearchEngine) throws Exception {
    // Relative links are resolved by GetNextWithPrefix against kSEURL.
    return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngine) throws Exception {
    GetURLs(aResult, aPage, GetRegExPattern(), "windows-1251");
  }

  /**
   * Returns true if the base check signals the end, or when no new results were reported.
   */
  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngine, boolean aNewResults) throws Exception {
    return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
  }

  public String GetName() {
    return kName;
  }

  /**
   * A null country uses the single cached mImage. Any other country gets its own cached entry in
   * mImageObjects, all loaded from the same image path.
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
    return "windows-1251";
  }

  public String GetImageName(String aCountry) {
    return mImagePaths.get(aCountry);
  }

  /**
   * Each pattern is compiled on first request and kept in a static field for every instance.
   * DOTALL lets patterns span line breaks, and CASE_INSENSITIVE makes tag case irrelevant.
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
