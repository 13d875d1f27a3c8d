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
 * Search engine adapter that builds Globalspec query URLs and parses its result pages with regular
 * expressions; the next page is followed from the link found on the previous page.
 */
public class Globalspec extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

  private static final int kDefaultResultsPerPage = 10;

  /**
   * The leading space is kept in the name; the display name trims it.
   */
  private static final String kName = " Globalspec";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/globalspec.gif";

  /**
   * Group 1 is the target URL: any Globalspec redirect prefix up to "gotoUrl=" is skipped, and the
   * capture ends before "&gotoType".
   */
  private static final String kRegEx = "<td\\s+colspan=\"2\">\\s+"
      + "<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:globalspec)[.]\\S+?(?:gotoUrl=))*(.*?)&gotoType[^>]*\"\\s+"
      + "target=\"\"\\s+class=\"engWebMatchTitleLink\">";
  private static Pattern mRegEx;

  /**
   * With DOTALL, the greedy ".*" after "<html" makes group 1 the href of the last anchor followed
   * by "Next" on the page.
   */
  private static final String kNextRegEx = "<html.*href=\"(.*?)\"(?:[^>]*?)>\\s+Next";
  private static Pattern mNextRegEx;

  /**
   * Group 1 is the total in a header such as "Engineering Web Sites: 1 - 10 of 1,234"; here
   * "1,234" is captured and converted later.
   */
  private static final String kNoResultsRegEx = "Engineering\\s+Web\\s+Sites[:]\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+(.*?)\\s+</span>";
  private static Pattern mNoResultsRegEx;

  private static final String kSEURL = "http://search.globalspec.com";


  public Globalspec() {
    AddSubSearchEngine("Globalspec", kImagePath, "en", "us", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine) {
    return kName.trim();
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
      for (Enumeration en = mImagePaths.keys(); en.hasMoreElements();) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
      UnsupportedEncodingException {
    // The URL is always built as the first page, so the page N link is derived from the base query
    // and not from mNextPageURL.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if (url == null) return null;
    // Page 1 and lower take the base URL unchanged; page N appends "&pg=N-1", so page 3 gets
    // "&pg=2".
    if (aPageNumber <= 1) return url;

    String str = url.toString();
    str += "&pg=" + (aPageNumber - 1);
    return new URL(str);
  }

  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  //result is not dependent of country
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
      UnsupportedEncodingException {
    //encode the query
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

    String url = kSEURL;
    // Only page 0 builds a fresh URL. Any other number reuses mNextPageURL, which
    // ExtractURLsFromPage sets from the previous page. Pages must therefore be fetched in order.
    if (aPageNumber == 0) {
      url += "/Search?query=" + query + "&show=total";
    } else {
      // If no next link was found, mNextPageURL may be null, and new URL(null) then throws
      // MalformedURLException.
      url = mNextPageURL;
    }

    return new URL(url);
  }

  //we will expect a string with the nb. of results
  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
    //create pattern and matcher to look for no. of results
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;

    //if present extract from group 1 the no. of results as a string
    if (matcher.find()) {
      noResults = matcher.group(1);
      //get search results in numeric form
      noResults = GetSearchResults(noResults);
      return noResults;
    }

    // A page without the results header counts as zero results.
    return "0";
  }

  //extract the list of URLs from a page and determine if it's the last page
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {

    GetURLsFromPage(aPage, aResult, aSEName);
    // This must run after each page is parsed so that the next GetQueryURL call with a nonzero
    // page follows the link from this page.
    mNextPageURL = GetNext(aPage, aSEName);

    // aNewResults is always true here, so only the base IsLastPage check on the result count and
    // the next URL decides.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  //method to extract the link to the next page of results from the page.
  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    return LastPage(aPage, GetNextRegExPattern());
  }

  //extract the list of URLs from a page.
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  //this is the last page (i.e. there are no more pages after this - null next url) or there is none new URL on this page
  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
  }

  public String GetName() {
    return kName;
  }

  public ImageIcon GetImage(String aCountry) {
    if (aCountry == null) {
      if (mImage == null) {
        mImage = GetImageIcon(kImagePath);
      }
      return mImage;
    }
    ImageIcon image = mImageObjects.get(aCountry);
    if (image == null) {
      image = GetImageIcon(kImagePath);
      mImageObjects.put(aCountry, image);
    }
    return image;
  }

  public String GetEncoding() {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  }

  public String GetSubmissionURL(String aSubSearchEngineName) {
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  public String GetGroupParent(String aSubSearchEngineName) {
    if (aSubSearchEngineName.equals("Google")) return null;
    return "";
  }

  public String GetDescriptionURL(String aSearchEngineName) {
    return "google.html";
  }

  public String GetImageURL(String aSearchEngineName) {
    return "google.gif";
  }

  // creates and compiles a regular expresion pattern based on the
  // static string value kRegEx or return already created pattern
  private Pattern GetRegExPattern() {
    if (mRegEx == null) {
      mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;
  }

  private Pattern GetNextRegExPattern() {
    if (mNextRegEx == null) {
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNextRegEx;
  }

  private Pattern GetNoResultsRegExPattern() {
    if (mNoResultsRegEx == null) {
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }
}
