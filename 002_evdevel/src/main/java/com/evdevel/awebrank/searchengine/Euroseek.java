/*
 * Queries Euroseek and parses its result pages for link URLs, the total result count and the link
 * to the next page. Only the first query URL is built from the search terms. Later pages reuse the
 * next-page link that ExtractURLsFromPage stored in mNextPageURL, so a page must be extracted
 * before the following one is requested. Link extraction starts after the "Search Results" header
 * when that header is present, which leaves out links placed above it. The regular expressions are
 * compiled on first use and shared statically.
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

/**
 * 
 * Euroseek search engine parsing strategy
 */
public class Euroseek extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
    ISearchEngineParser, ISubmitter {

  private static final int kDefaultResultsPerPage = 10;

  /**
   * Starts with a space, which GetName returns as is, while GetDisplayName returns a fixed name
   * without it.
   */
  private static final String kName = " Euroseek";

  private static final String kImagePath = "com/evdevel/awebrank/searchengine/euroseek.gif";

  private static Pattern mRegEx;

  private static Pattern mNextRegEx;

  private static Pattern mNoResultsRegEx;

  private static Pattern mOmitSponsoredResultsRegEx;

  public Euroseek() {
    AddSubSearchEngine("Euroseek", kImagePath, "en", "us", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine) {
    return "Euroseek";
  }

  public String GetCategory(String aSearchEngine) {
    SearchEngineProperties lProps = mProperties.get(aSearchEngine);
    return lProps.getCategory();
  }

  public String[] GetLanguage(String aSearchEngine) {
    SearchEngineProperties lProps = mProperties.get(aSearchEngine);
    return lProps.getLanguage();
  }

  public String[] GetCountry(String aSearchEngine) {
    SearchEngineProperties lProps = mProperties.get(aSearchEngine);
    return lProps.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine) {
    SearchEngineProperties lProps = mProperties.get(aSearchEngine);
    return lProps.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine) {
    SearchEngineProperties lProps = mProperties.get(aSearchEngine);
    return lProps.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList() {
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      for (Enumeration lEnum = mImagePaths.keys(); lEnum.hasMoreElements();) {
        mSubSearchEngineList.add(lEnum.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
      UnsupportedEncodingException {
    // The first-page URL is always rebuilt and the offset appended, e.g. page 3 gives "&start=20"
    // and page 1 gives "&start=0".
    URL lURL = GetQueryURL(aQuery, 0, aCountry);
    if (lURL == null) {
      return null;
    }
    String lUrl = lURL.toString();
    lUrl = new StringBuffer().append(lUrl).append("&start=").append((aPageNumber - 1) * kDefaultResultsPerPage).toString();
    return new URL(lUrl);
  }

  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
      UnsupportedEncodingException {
    String lQueryText = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String lUrl = "http://euroseek.com";
    // Any page other than 0 returns the next-page link from the last extracted page, so this
    // depends on the order of calls.
    if (aPageNumber == 0) {
      lUrl = new StringBuffer().append(lUrl).append("/system/search.cgi?mode=internet&string=").append(lQueryText).append(
          "&language=en").toString();
    } else {
      lUrl = mNextPageURL;
    }

    return new URL(lUrl);
  }

  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
    Pattern lPattern = GetNoResultsRegExPattern();
    Matcher lMatcher = lPattern.matcher(aPage);
    String lResult = null;
    // Group 1 is the total after "of", e.g. "( 1-10 of 2,340)" yields "2,340", which
    // GetSearchResults then converts.
    if (lMatcher.find()) {
      lResult = lMatcher.group(1);
      lResult = GetSearchResults(lResult);
    } else {
      lResult = "0"; // the number of results could not be extracted from page
    }
    return lResult;
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    GetURLsFromPage(aPage, aResult, aSEName);
    mNextPageURL = GetNext(aPage, aSEName);
    // New results are always reported as true, so the stop decision rests only on the inherited
    // size and next-URL check.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    // Whatever LastPage returns for the page is prefixed with the site root to form the next-page
    // URL.
    return GetNextWithPrefix("http://euroseek.com", LastPage(aPage, GetNextRegExPattern()));
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    Matcher lPageMatcher = GetOmitSponsoredResultsRegExPattern().matcher(aPage);
    // Group 1 is everything after ">Search Results (1-10" to the end of the page; if that header
    // is missing, the whole page is searched.
    if (lPageMatcher.find()) {
      GetURLs(aResult, lPageMatcher.group(1), GetRegExPattern(), "UTF-8");
    } else {
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
    return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
  }

  public String GetName() {
    return kName;
  }

  public ImageIcon GetImage(String aCountry) {
    if (aCountry == null) { // get main search engine image
      if (mImage == null) {
        mImage = GetImageIcon(kImagePath);
      }
      return mImage;
    }

    // get the image from the cache
    ImageIcon lImage = mImageObjects.get(aCountry);
    // Every country gets the same icon path, cached per country after its first load.
    if (lImage == null) {
      lImage = GetImageIcon(kImagePath);
      mImageObjects.put(aCountry, lImage);
    }
    return lImage;
  }

  public String GetEncoding() {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  }

  public String GetSubmissionURL(String aSubSearchEngine) {
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  public String GetGroupParent(String aSubSearchEngineName) {
    if (aSubSearchEngineName.equals("Google"))
      return null;
    return "Google";
  }

  public String GetDescriptionURL(String aSearchEngineName) {
    return "euroseek.html";
  }

  public String GetImageURL(String aSearchEngineName) {
    return "euroseek.gif";
  }

  private Pattern GetRegExPattern() {
    if (mRegEx == null) {
      mRegEx = Pattern
          .compile("<div\\s+align=\"left\"\\s+class=\"searchlinktext\">\\s+<a href=\"(.*?)\"",
              Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;
  }

  private Pattern GetNextRegExPattern() {
    if (mNextRegEx == null) {
      // The greedy ".*" makes this match the last href followed by "next" in the page.
      mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\">\\s*next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNextRegEx;
  }

  private Pattern GetNoResultsRegExPattern() {
    if (mNoResultsRegEx == null) {
      // Requires whitespace after "(" and a range such as "1-10" before "of"; the lazy group stops
      // at the first ")".
      mNoResultsRegEx = Pattern.compile("[(]\\s+\\d+-\\S+\\s+of\\s+(.*?)[)]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }

  private Pattern GetOmitSponsoredResultsRegExPattern() {
    if (mOmitSponsoredResultsRegEx == null) {
      // The greedy trailing group, with DOTALL, takes the rest of the page.
      mOmitSponsoredResultsRegEx = Pattern.compile(">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)", Pattern.CASE_INSENSITIVE
          | Pattern.DOTALL);
    }
    return mOmitSponsoredResultsRegEx;
  }

}
