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

public class Alexa extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
                                              ISearchEnginePageN, ISearchEngineParser, ISubmitter {
  private static final int    kDefaultResultsPerPage = 10;
  private static final String kImagePath     = "com/evdevel/awebrank/searchengine/alexa.gif";
  private static Pattern kRegExPattern;
  private static Pattern kNextRegExPattern;
  private static Pattern kNoResultsRegExPattern;

  /**
   * This registers the only sub engine, keyed "Alexa". That key is what makes the later lookups
   * and the host check work.
   */
  public Alexa() {
    AddSubSearchEngine("Alexa", kImagePath, "en", "us", false, false, "gen");
  }

  public String GetCategory(String aSearchEngineName) {
    // The name must be a key of mProperties. Otherwise prop is null and this throws
    // NullPointerException. The same holds for the getters below.
    SearchEngineProperties prop = mProperties.get(aSearchEngineName);
    return prop.getCategory();
  }

  public String GetDisplayName(String aSearchEngineName) {
    return "Alexa";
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

  /**
   * Returns a list of sub search engines indexed by their own names.
   * While the GetName() return the source name. This is useful because
   * one ISearchEngine can encapsulate more than one search engines and
   * lower the overhead associated with classes designed around a certain search
   * engine.
   *
   * @return The sub search engine list
   */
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

    // Pages 0 and 1 are the plain query. Page 3 appends page=3.
    if(aPageNumber <= 1) {
      return url;
    }

    String urlStr = url.toString();
    urlStr = new StringBuffer().append(urlStr)
                               .append("&page=")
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
    String url = "http://www.alexa.com/";

    if(aPageNumber == 0) {
      queryStr = new StringBuffer().append(url)
                               .append("search?q=")
                               .append(query)
                               .toString(); //$NON-NLS-1$
    } else {
      // Later pages reuse the next URL stored by the last ExtractURLsFromPage call. If that is
      // null, replaceFirst throws NullPointerException for any name other than "alexa". The URL
      // constructor fails for the others.
      queryStr = mNextPageURL;
    }

    // since alexa.com is the standard search engine we need to 
    // change just the alexa part
    if(aSearchEngineName != null) {
      if(aSearchEngineName.compareToIgnoreCase("alexa") != 0) {
        queryStr = queryStr.replaceFirst("alexa.com", aSearchEngineName);
      }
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
    GetURLsFromPage(aPage, aResult, aSearchEngineName);
    mNextPageURL = GetNext(aPage, aSearchEngineName);

    // The override below ignores aNewResults. The outcome depends only on the result size and the
    // next URL.
    return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, false);
  }

  public String GetName() {
    return "Alexa";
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

  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    String nextUrl = LastPage(aPage, GetNextRegExPattern());
    // A missing next link is normalized to "", so this never returns null.
    if(nextUrl == null || nextUrl.length() == 0) {
      nextUrl = "";
    }

    return nextUrl;
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception{
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception{
    return IsLastPage(aResultSize, aNextPageURL);
  }

  public String GetSubmissionURL(String aSearchEngineName) {
    return "http://pages.alexa.com/help/webmasters/"; //$NON-NLS-1$
  }

  public String GetGroupParent(String aSearchEngineName) {
    return null;
  }

  public String GetDescriptionURL(String aSearchEngineName) {
    return "alexa.html";
  }

  public String GetImageURL(String aSearchEngineName) {
    return "alexa.gif";
  }

  private Pattern GetRegExPattern() {
      // The pattern is compiled lazily into a static field. A race can only compile an equal
      // pattern twice.
      if (kRegExPattern == null) {
          // Group 1 is the result URL. Any leading redirect prefix is left outside the group, and
          // trailing "<..." fragments before the closing quote are dropped. Only links marked
          // isData="true" count.
          kRegExPattern = Pattern.compile("href=\"(?:http://redirect.alexa.com/redirect[?])*([^\"]*?)(?:<\\S+)*\"\\s+isData=\"true\"",  //$NON-NLS-1$
                                                    Pattern.DOTALL |
                                                    Pattern.CASE_INSENSITIVE);
      }

      return kRegExPattern;
  }

  private Pattern GetNextRegExPattern() {
      if (kNextRegExPattern == null) {
          // The greedy "<html.*" makes the match take the last anchor that wraps the more-results
          // image. Group 1 is that anchor's href.
          kNextRegExPattern = Pattern.compile("<html.*<a href=\"(.*?)\"><img\\s+border=\"0\"\\s+align=\"absmiddle\"\\s+height=\"\\S+\"\\s+width=\"\\S+\"\\s+src=\"http[:]//client.alexa.com/ds/images/search_more_results[.]gif\">", //$NON-NLS-1$
                                                       Pattern.DOTALL |
                                                       Pattern.CASE_INSENSITIVE);
      }

      return kNextRegExPattern;
  }

  private Pattern GetNoResultsRegExPattern() {
      if (kNoResultsRegExPattern == null) {
          // Group 1 is the total from text of the form "</strong> of about <strong>N</strong>".
          kNoResultsRegExPattern = Pattern.compile("</strong>\\s*of\\s+about\\s*<strong>(.*?)</strong>", //$NON-NLS-1$
                                                       Pattern.DOTALL |
                                                       Pattern.CASE_INSENSITIVE);
      }

      return kNoResultsRegExPattern;
  }
}
