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
 * Adapter for Globo's search, which is served by a Yahoo Brazil results page. Paging uses a start
 * offset in the URL instead of a Next link.
 */
public class Globo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {

  private static final int kDefaultResultsPerPage = 12;

  private static final String kName = " Globo";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/br.gif";

  /**
   * Group 1 is the result URL after any ad or redirect prefix from the listed hosts is stripped;
   * the capture stops at the first quote or "&".
   */
  private static final String kRegEx = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*))*(?:\\S+/[*])*(.*?)(?:\"|&)";
  private static Pattern kRegExPattern;

  /**
   * Group 1 is the Portuguese total following "de" or "de aproximadamente" and ending before
   * "para", "de" or "sobre".
   */
  private static final String kNoResultsRegEx = "<p>\\d+\\s+.*\\s+\\d+\\s+de\\s+(?:aproximadamente\\s+)*(.*?)\\s+(?:para|de|sobre)";
  private static Pattern kNoResultsRegExPattern;

  private static final String kSEURL = "http://br.hs.search.yahoo.com/";


  public Globo() {
    AddSubSearchEngine("Globo", kImagePath, "pt", "br", false, false, "gen");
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
    // Page numbers here are 1-based while GetQueryURL is 0-based, so page 1 maps to offset 0.
    URL url = GetQueryURL(aQuery, aPageNumber - 1, aCountry);
    if (url == null) return null;

    String str = url.toString();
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
    // "b" is the 1-based index of the first result, counted in steps of 10: page 0 gives b=1, page
    // 2 gives b=21. This stays at 10 even though kDefaultResultsPerPage is 12.
    url += "search?prssweb=Buscar&ei=UTF-8&p=" + query + "&pstart=6&fr=cb-globocom&b=" + (aPageNumber * 10 + 1);

    return new URL(url);
  }

  //we will expect a string with the nb. of results
  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
    //create pattern and matcher to look for no. of results
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;
    boolean found = false;

    //if present extract from group 1 the no. of results as a string
    if (matcher.find()) {
      noResults = matcher.group(1);
      found = true;
      //get search results in numeric form
      noResults = GetSearchResults(noResults);
    }

    //if results were found return them
    if (found) return noResults;

    //if no results were found return 0
    return "0";
  }

  //extract the list of URLs from a page and determine if the page is last page
  //for Yahoo there's no Next link in the page
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    // Counted before extraction so a page that adds no URLs to aResult can be detected.
    int prevResults = aResult.size();
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    // GetNext always returns null for this engine, so mNextPageURL ends up null and only the
    // new-results flag matters.
    mNextPageURL = GetNext(aPage, aSEName);

    // True when this page added nothing. In that case IsLastPage receives false for aNewResults
    // and reports the last page.
    boolean last = (prevResults == aResult.size());

    return IsLastPage(aResult.size(), mNextPageURL, aSEName, !last);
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

  // there's no next link on the yahoo page
  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    return null;
  }

  //extract the list of URLs from a page.
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  //there's no next link on the yahoo page so if no new urls extracted from the page then it's the last page
  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
    // Without a Next link, the end is detected only when a page yields no new URLs, which costs
    // one extra fetch past the final page.
    return !aNewResults;
  }

  public String GetSubmissionURL(String aSubSearchEngineName) {
    return "https://siteexplorer.search.yahoo.com/submit";
  }

  public String GetGroupParent(String aSubSearchEngineName) {
    return null;
  }

  public String GetDescriptionURL(String aSearchEngineName) {
    return "yahoo.html";
  }

  public String GetImageURL(String aSearchEngineName) {
    return "br.gif";
  }

  // creates and compiles a regular expresion pattern based on the
  // static string value kRegEx or return already created pattern
  private Pattern GetRegExPattern() {
    if (kRegExPattern == null) {
      kRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return kRegExPattern;
  }

  private Pattern GetNoResultsRegExPattern() {
    if (kNoResultsRegExPattern == null) {
      kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return kNoResultsRegExPattern;
  }
}
