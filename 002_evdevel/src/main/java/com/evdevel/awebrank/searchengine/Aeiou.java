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

public class Aeiou extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {
  /**
   * Each page holds 12 results, and the position-to-page estimate depends on that.
   */
  private static final int    kDefaultResultsPerPage = 12;
  private static final String kName                 = " Aeiou";
  private static final String kImagePath            = "com/evdevel/awebrank/searchengine/aeiou.gif";
  /**
   * Group 1 is the target URL as written in the status-bar text of the onmouseover handler. The
   * match starts at an element with class dirTit.
   */
  private static final String kRegEx = "class=\"dirTit\".*?OnMouseOver=\"window.status='(.*?)';return\\s+true\"\\s+OnMouseOut=\"window.status='';return true\"\\s+TARGET=\"_blank\">"; //$NON-NLS-1$
  private static Pattern      kRegExPattern;
  /**
   * Group 1 is the count text after "&nbsp;" in the numregs element. The leading "<html.*?" means
   * only the first such count in the document counts.
   */
  private static final String kNoResultsRegEx = "<html.*?class=\"numregs\">&nbsp;(.*?)\\s+resultados\\s+na\\s+pesquisa\\s+de"; //$NON-NLS-1$
  private static Pattern kNoResultsRegExPattern;

  /**
   * This is the only sub engine. Lookups in mProperties and mImagePaths must use the name "Aeiou".
   */
  public Aeiou() {
    AddSubSearchEngine("Aeiou", kImagePath, "pt", "pt", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngineName) {
    return "Aeiou"; //$NON-NLS-1$
  }

  public String GetCategory(String aSearchEngineName) {
    // The name must be a key of mProperties. Otherwise prop is null and this throws
    // NullPointerException. The same holds for the getters below.
    SearchEngineProperties prop = mProperties.get(aSearchEngineName);
    return prop.getCategory();
  }

  public String[] GetLanguage(String aSearchEngineName) {
    SearchEngineProperties prop = mProperties.get(aSearchEngineName);
    return prop.getLanguage();
  }

  public String[] GetCountry(String aSearchEngineName) {
    SearchEngineProperties prop = mProperties.get(aSearchEngineName);
    return prop.getCountry();
  }
  
  public boolean GetSearchInCountry(String aSearchEngineName) {
    SearchEngineProperties prop = mProperties.get(aSearchEngineName);
    return prop.isSearchInCountry();
  }
  
  public boolean GetSearchInLanguage(String aSearchEngineName) {
    SearchEngineProperties prop = mProperties.get(aSearchEngineName);
    return prop.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList() {
    // The list is built once, from the keys present at the first call.
    if(mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      Enumeration en = mImagePaths.keys();
      while(en.hasMoreElements()) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }

    return mSubSearchEngineList;
  }

  /**
   * Returns the URL on a multiple page search. If
   * the search doesn't have paged results, it will return
   * an URL of page 0 for any other pages requested.
   *
   * @param aQuery The query.
   * @param aPageNumber The page number.
   * @param aSearchEngineName The search engine name
   * @return The query URL
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
    URL url = GetQueryURL(aQuery, 0, aSearchEngineName);

    if(url == null) {
      return null;
    }

    // There is no early return for low pages. The tr parameter is appended for every page,
    // including 0 and 1: page 2 gives "...&m=aeiou&tr=2".
    String urlStr = url.toString();
    // aeiou.pt returns 12 results per page
    urlStr = new StringBuffer().append(urlStr)
                               .append("&tr=")
                               .append(aPageNumber)
                               .toString();

    // not efficient but we have to redo the URL because we add a parameter to it
    return new URL(urlStr);
  }

  /**
   * Returns the approximate page for a result position.
   *
   * @param aPosition The position.
   * @return The approximate page
   */
  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  /**
   * Returns a URL based on the query and the
   * page number.
   *
   * @param aQuery
   * @param aPageNumber
   * @param aSearchEngineName The search engine name
   * @return URL
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName)
                                throws MalformedURLException, UnsupportedEncodingException {
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8"); //$NON-NLS-1$
    String queryStr;
    String url = "http://www.aeiou.pt/pesquisa/index.php?p=";

    if(aPageNumber == 0) {
      queryStr = new StringBuffer().append(url)
                               .append(query)
                               .append("&m=aeiou").toString(); //$NON-NLS-1$
    } else {
      // For page n the tr parameter is n + 1: page 1 gives tr=2, page 2 gives tr=3. Page 0 has no
      // tr.
      queryStr = new StringBuffer().append(url)
                             .append(query)
                             .append("&m=aeiou&tr=")
                             .append(aPageNumber + 1)
                             .toString(); //$NON-NLS-1$
    }

    return new URL(queryStr);
  }

  public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String results = null;
    boolean resultsFound = false;

    if(matcher.find()) {
      results = matcher.group(1);
      resultsFound = true;

      results = GetSearchResults(results);
    }

    if(resultsFound) {
      return results;
    }

    // A page without the count reports "0".
    return "0";
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
    // backup number of results before extraction
    int prevResults = aResult.size();
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    mNextPageURL = GetNext(aPage, aSearchEngineName);

    // if this page added no new results we say it's the last page
    boolean last = prevResults == aResult.size();
    // The override below ignores the size and the next URL. Paging stops only when a page adds no
    // new result.
    return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, !last);
  }

  public String GetName() {
    return kName;
  }

  public ImageIcon GetImage(String aSearchEngineName) {
    // A null name shares one icon. Named icons are cached per name.
    if(aSearchEngineName == null) {
      if(mImage == null) {
        mImage = GetImageIcon(kImagePath);
      }

      return mImage;
    } else {
      ImageIcon image = mImageObjects.get(aSearchEngineName);
      if(image == null) {
        image = GetImageIcon(kImagePath);
        mImageObjects.put(aSearchEngineName, image);
      }

      return image;
    }
  }

  public String GetEncoding() {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngineName) {
    return mImagePaths.get(aSearchEngineName);
  }

  /**
   * No next link is parsed. mNextPageURL is always set to null here, and URLs for later pages come
   * from the page number instead.
   */
  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    return null;
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception{
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception{
    // The decision rests only on whether the last page added results.
    return !aNewResults;
  }

  // Begin Interface ISubmitter

  public String GetSubmissionURL(String aSearchEngineName) {
    return "http://www.aeiou.pt/aeiou/adicionar.php"; //$NON-NLS-1$
  }

  public String GetGroupParent(String aSearchEngineName) {
    return null;
  }

  public String GetDescriptionURL(String aSearchEngineName) {
    return "aeiou.html";
  }

  public String GetImageURL(String aSearchEngineName) {
    return "aeiou.gif";
  }

  // End Interface ISubmitter

  private Pattern GetRegExPattern() {
      // The pattern is compiled lazily into a static field. A race can only compile an equal
      // pattern twice.
      if (kRegExPattern == null) {
          kRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }

      return kRegExPattern;
  }

  private Pattern GetNoResultsRegExPattern() {
      if (kNoResultsRegExPattern == null) {
          kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }

      return kNoResultsRegExPattern;
  }
}
