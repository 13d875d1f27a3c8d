/*
 * Adapts the UKNetGuide search site to the shared SearchEngine framework as a single sub engine
 * named "UKNetGuide", and also supplies fixed submission and description details. The first page
 * is a fresh Default.asp search URL. ExtractURLsFromPage collects result links with a regex, then
 * saves the next-page link, built by GetNextWithPrefix from the base URL, in the inherited
 * mNextPageURL. GetQueryURL returns that saved link for any nonzero page number, while
 * GetQueryURLForPageN appends a page parameter to the first-page URL. Both patterns are static and
 * compiled lazily, once.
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

/**  SearchEngine for UKNetGuide.
 *
 *  Currently for the UK.
 *
 *
*/
public class UKNetGuide
  extends SearchEngine
  implements ISearchEngine, ISearchEngine2,
  ISearchEnginePageN,
  ISearchEngineParser,
  ISubmitter {
  // number of results per page
  private final static int kDefaultResultsPerPage = 10;

  // unique name
  private static final String kName = " UKNetGuide";

  // icon path
  private static final String kImagePath =
    "com/evdevel/awebrank/searchengine/uknetguide.gif";

  // RegEx for parsing for results from page
  private static final String kRegEx =
    "style=\"color[:]red\"\\s+target=\"(?:_blank)\"[^>]*(?:onMouseOut=\"window[.]status='';\\s+return\\s+true;\")*\\s+HREF=\"(?:http://\\S+(?:[.]|%2E)(?:uknetguide|overture)(?:[.]|%2E)\\S+?(?:%26yargs%3D|&URL=))*((?:http%3A%2F%2F\\S+(?:[.]|%2E)(?:uknetguide)(?:[.]|%2E)\\S+?)|(.*?))(?:\"|%26)";

  // RegEx pattern for matching RegEx
  private static Pattern mRegEx;

  // RegEx to extract from page the next page URL
  private static final String kNextRegEx =
    "<html.*href=\"/Search/(.*?)\"><b>next";

  // RegEx pattern for the RegEx to extract from page the `NEXT' URL
  private static Pattern mNextRegEx;

  // search engine base URL
  private static final String kSEURL = "http://www.uknetguide.co.uk/Search/";


  /**
   *  Constructor.
   *
  */
  public
  UKNetGuide() {
    // Registers language "en", country "uk", both search-in flags false and category "gen".
    AddSubSearchEngine("UKNetGuide",
                       kImagePath,
                       "en",
                       "uk",
                       false, false, "gen");

  } // constructor


  /**
   * Returns the same name whatever sub engine is asked for.
   */
  public String
  GetDisplayName(String aSearchEngine) {
    return "UKNetGuide";
  } // GetDisplayName


  public String
  GetCategory(String aSearchEngine) {
    // Property getters read the inherited mProperties by name, so the argument must be a
    // registered name such as "UKNetGuide".
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.getCategory();
  } // GetCategory


  public String[]
  GetLanguage(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.getLanguage();
  } // GetLanguage


  public String[]
  GetCountry(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.getCountry();
  } // GetCountry


  public boolean
  GetSearchInCountry(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.isSearchInCountry();
  } // GetSearchInCountry


  public boolean
  GetSearchInLanguage(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.isSearchInLanguage();
  } // GetSearchInLanguage


  /**
   * The list is filled once from the mImagePaths keys and then cached, so later calls return the
   * same object.
   */
  public ArrayList
  GetSubSearchEngineList() {
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();

      Enumeration en = mImagePaths.keys();

      while (en.hasMoreElements()) {
        mSubSearchEngineList.add(en.nextElement());
      } // while
    } // if

    return mSubSearchEngineList;
  } // GetSubSearchEngineList


  // ISearchEnginePageN
  // ----------------------------
  public URL
  GetQueryURLForPageN(Query aQuery,
                      int aPageNumber,
                      String aCountry)
  throws MalformedURLException,
  UnsupportedEncodingException {
    // Uses the page-0 URL rather than the scraped next link, so this works before any page has
    // been parsed.
    URL url = GetQueryURL(aQuery, 0, aCountry);

    if (url == null) {
      return null;
    } // if

    String str = url.toString();

    // The page number is always appended, even for page 1, after the query string of the base
    // URL. For example, page 2 appends "&Page=2".
    str = new StringBuffer().append(str).append("&Page=").append(aPageNumber).
                toString();

    return new URL(str);
  } // GetQueryURLForPageN


  // ISearchEnginePageN
  // ----------------------------
  public int GetPageAproximationForPosition(int aPosition) {
    // Assumes 10 results per page when mapping a result position to a page.
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  } // GetPageAproximationForPosition


  // ISearchEngine2
  // ----------------------------
  public URL GetQueryURL(Query aQuery,
                         int aPageNumber,
                         String aCountry)
  throws MalformedURLException,
  UnsupportedEncodingException {
    // UTF-8 form encoding; for example, "red car" becomes "red+car".
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

    String url = kSEURL;

    if (aPageNumber == 0) {
      url = new StringBuffer().append(url).append("Default.asp?Search=").append(
          query).append("&x=22&y=19").toString();
    }
    else {
      // Any nonzero page number returns the complete URL saved by ExtractURLsFromPage, so that
      // method must have run on the previous page; the number's value is otherwise unused.
      url = mNextPageURL;
    } // if

    return new URL(url);
  } // GetQueryURL


  // ISearchEngineParser
  // --------------------------------
  public boolean ExtractURLsFromPage(String aPage,
                                     ArrayList aResult,
                                     String aSEName)
  throws Exception {
    // Result links are added to aResult before the next link is read, so the size passed to
    // IsLastPage includes them along with anything already in the list.
    GetURLsFromPage(aPage, aResult, aSEName);

    // Saved in the shared mNextPageURL, which GetQueryURL reads on its next nonzero-page call.
    mNextPageURL = GetNext(aPage, aSEName);

    return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
  } // ExtractURLsFromPage


  // interface ISearchEngineParser
  public String
  GetNext(String aPage,
          String aSearchEngineName)
  throws Exception {
    // The next-page pattern captures only the part after "/Search/", and that capture goes to
    // GetNextWithPrefix together with the base URL, which already ends in "/Search/".
    return GetNextWithPrefix(kSEURL,LastPage(aPage, GetNextRegExPattern()));
  } // GetNext


  // interface ISearchEngineParser
  public void
  GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
  throws Exception {
    // The result pattern needs a red-styled anchor with target _blank, skips optional uknetguide
    // or overture redirect prefixes ending in "%26yargs%3D" or "&URL=", and captures in group 1
    // the text up to a closing quote or an encoded '&'.
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  } // GetURLsFromPage


  // interface ISearchEngineParser
  public boolean
  IsLastPage(int aResultSize,
             String aNextPageURL,
             String aSEName,
             boolean aNewResults)
  throws Exception {
    // Only the result count and the next link decide; the engine name and new-results flag are
    // unused.
    return IsLastPage(aResultSize, aNextPageURL);
  } // IsLastPage


  // --------------------
  // SearchEngine support
  // --------------------
  public String
  GetName() {
    return kName;
  } // GetName


  public ImageIcon
  GetImage(String aCountry) {
    // A null country gets one shared icon kept in mImage; any other country gets its own cached
    // copy of the same image in mImageObjects.
    if (aCountry == null) {
      // default

      if (mImage == null) {
        mImage = GetImageIcon((kImagePath));
      } // if

      return mImage;
    } // if

    // for a country

    ImageIcon image = mImageObjects.get(aCountry);

    if (image == null) {
      image = GetImageIcon((kImagePath));

      mImageObjects.put(aCountry, image);
    } // if

    return image;
  } // GetImage


  public String
  GetEncoding() {
    return "UTF-8";
  } // GetEncoding


  public String
  GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  } // GetImageName


  // required from ISubmitter
  public String GetSubmissionURL(String aSubSearchEngineName) {
    // The submission address is fixed and the same for any sub engine name.
    return "http://submit.uknetguide.co.uk/";
  } // GetSubmissionURL


  public String GetGroupParent(String aSubSearchEngineName) {
    return null;
  } // GetGroupParent


  public String GetDescriptionURL(String aSearchEngineName) {
    return "uknetguide.html";
  } // GetDescriptionURL


  public String GetImageURL(String aSearchEngineName) {
    return "uknetguide.gif";
  } // GetImageURL


  private Pattern
  GetRegExPattern() {
    if (mRegEx == null) {
      // CASE_INSENSITIVE lets HREF, onMouseOut and the encoded escapes match in any case; DOTALL
      // lets the lazy parts span line breaks.
      mRegEx = Pattern.compile(kRegEx,
                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    } // if

    return mRegEx;
  } // GetRegExPattern


  private Pattern
  GetNextRegExPattern() {
    if (mNextRegEx == null) {
      // With DOTALL, the greedy "<html.*" backtracks to the last "/Search/" href that is directly
      // followed by "><b>next".
      mNextRegEx = Pattern.compile(kNextRegEx,
                                   Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    } // if

    return mNextRegEx;
  } // GetNextRegExPattern


}
