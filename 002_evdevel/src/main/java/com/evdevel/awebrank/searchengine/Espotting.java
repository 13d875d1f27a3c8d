/*
 * Builds search requests for the Espotting group of sub-engines and pulls result links out of the
 * pages they return. The constructor registers five sub-engines, and the sub-engine name chooses
 * the path. "Espotting" gets a plain GET URL. Every other name gets a miva.com URL plus a
 * parameter map that GetPostParameters hands back, so that map always belongs to the most recent
 * GetQueryURL call. ExtractURLsFromPage picks one of four lazily compiled static link patterns by
 * sub-engine name, collects the matches and then decides whether paging should stop.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * 
 * Espotting search engine parsing strategy
 */
public class Espotting extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser,
    ISubmitter, ISearchEnginePost {

  /**
   * Results per page, used only to turn a result position into an approximate page number.
   */
  private static final int kDefaultResultsPerPage = 10;

  /**
   * GetDisplayName derives the group name from this: with no leading space it keeps the text
   * before the first space, "Espotting".
   */
  private static final String kName = "Espotting Engines";

  private static final String kImagePath = "com/evdevel/awebrank/searchengine/espotting.gif";

  private static final String kSEURL = "http://www.espotting.com";

  /**
   * Captures the visible text of a "resultsurl" anchor, but only when a "resultscost" span follows
   * it directly.
   */
  private static final String kRegEx = "<a\\s+class=\"resultsurl\"\\s+href=\".*?\">(.*?)</a><span\\s+class=\"resultscost\">";

  private static Pattern mRegEx;

  /**
   * Group 1 runs from just after "<html" to the first "<!--linkfromvariable--" marker, so only
   * links before that marker are searched.
   */
  private static final String kOmitHideResultsRegEx = "<html(.*?)<!\\-\\-linkfromvariable\\-\\-";

  private static Pattern mOmitHideResultsRegEx;

  private static final String kRegExUs = "align=\"\\S+\">\\s*<a(?:[^<]*?)href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:espotting|miva)[.]\\S+?(?:url=|u=))*(.*?)(?:\"|&pr=|&bidid=|&amp;|%26)";

  private static Pattern mRegExUs;

  /**
   * Captures the text of every "resultsurl" anchor, with no cost span required.
   */
  private static final String kRegExIt = "<a\\s+class=\"resultsurl\".*?>(.*?)</a>";

  private static Pattern mRegExIt;

  /**
   * Captures the href of a "resultstitle" anchor inside a table cell, skipping the same redirect
   * prefix and stopping at the closing quote or the first "&".
   */
  private static final String kRegExDe = "<td.*?><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:espotting|miva)[.]\\S+?(?:url=|u=))*([^\"]*?)(?:\"|&[^\"]*?\")\\s+class=\"resultstitle\">";

  private static Pattern mRegExDe;

  /**
   * POST body for the last query built; null after a GET query.
   */
  private HashMap mParameters;

  public Espotting() {
    AddSubSearchEngine("Espotting", kImagePath, "en", "uk", false, false, "gen");
    AddSubSearchEngine("Espotting.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, "gen");
    AddSubSearchEngine("Espotting.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
    AddSubSearchEngine("Espotting.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, "gen");
    AddSubSearchEngine("Espotting.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine) {
    Object lResult = null;
    String lName;
    if (kName.startsWith(" ")) {
      lName = kName.substring(1);
    } else {
      lName = kName.substring(0, kName.indexOf(" "));
    }
    // Dotted names are country variants, e.g. "Espotting.de" is shown via the group name and its
    // first country code "de"; undotted names are returned unchanged.
    if (aSearchEngine.indexOf(".") != -1) {
      lResult = GetDisplayName(lName, (GetCountry(aSearchEngine))[0]);
    } else {
      lResult = aSearchEngine;
    }
    return (String) lResult;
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

  /**
   * aPageNumber is 1-based and GetQueryURL takes a 0-based page, so for the POST countries the
   * parameters stored by that call ask for page aPageNumber. The page is then appended as "page=N",
   * after "&" when the URL has a query part and after "?" when it has none.
   */
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
      UnsupportedEncodingException {
    URL lURL = GetQueryURL(aQuery, aPageNumber - 1, aCountry);
    if (lURL == null) {
      return null;
    }
    String lUrl = lURL.toString();
    // The "Espotting" URL already carries "?keyword=", so page 2 becomes "...&page=2"; a miva.com
    // URL has no query, so it becomes "...results.asp?page=2".
    lUrl = new StringBuffer().append(lUrl).append(lURL.getQuery() == null ? "?page=" : "&page=").append(aPageNumber).toString();
    return new URL(lUrl);
  }

  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
      UnsupportedEncodingException {
    // replace blank with %20
    String lQueryText = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
    // URLEncoder turns spaces into "+"; these two steps rewrite them as %20, e.g. "red car"
    // becomes "red%20car", while a literal plus was already encoded as %2B.
    lQueryText = lQueryText.replaceAll("\\s+", "%20");
    lQueryText = lQueryText.replaceAll("\\+", "%20");
    String lUrl = null;
    if (aCountry.equals("Espotting")) {
      lUrl = new StringBuffer().append(kSEURL).append("/espottingresults.asp?keyword=").append(lQueryText).toString();
      // Cleared so that GetPostParameters reports no body for this GET request.
      mParameters = null;
    } else if (aCountry.equals("Espotting.de") || aCountry.equals("Espotting.fr")) {
      // prepare POST request for espotting DE & FR
      String lBase = new StringBuffer().append("http://www.miva.com/").append((GetCountry(aCountry))[0]).toString();
      lUrl = new StringBuffer().append(lBase).append("/content/search/results.asp").toString();
      mParameters = new HashMap();
      mParameters.put("keyword", aQuery.GetName());
      mParameters.put("hits", "10");
      mParameters.put("page", Integer.toString(aPageNumber + 1));
    } else {
      // prepare POST request for all other countries
      String lBase = new StringBuffer().append("http://www.miva.com/").append((GetCountry(aCountry))[0]).toString();
      lUrl = new StringBuffer().append(lBase).append("/content/search/results.asp").toString();
      mParameters = new HashMap();
      mParameters.put("keyword", aQuery.GetName());
      mParameters.put("hits", "10");
      mParameters.put("page", Integer.toString(aPageNumber + 1));
      // add constant parameters
      mParameters.put("AffiliateID", Integer.toString(324));
      mParameters.put("BKFill", Integer.toString(1));
    }

    return new URL(lUrl);
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    // The size before parsing is recorded so that IsLastPage can tell whether this page added any
    // links.
    int lInitialResultSize = aResult.size();
    GetURLsFromPage(aPage, aResult, aSEName);

    // GetNext always returns null here, so no next-page URL is kept between calls.
    mNextPageURL = GetNext(aPage, aSEName);
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, aResult.size() != lInitialResultSize);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    return null;
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
    if (aSEName.equals("Espotting")) {
      Matcher lPageMatcher = GetOmitHideResultsRegExPattern().matcher(aPage);
      // If the marker is missing, the whole page is searched instead.
      if (lPageMatcher.find()) {
        GetURLs(aResult, lPageMatcher.group(1), GetRegExUsPattern(), "ISO-8859-1");
      } else {
        GetURLs(aResult, aPage, GetRegExUsPattern(), "ISO-8859-1");
      }
    } else if (aSEName.equals("Espotting.de")) {
      GetURLs(aResult, aPage, GetRegExDePattern(), "ISO-8859-1");
    } else if (aSEName.equals("Espotting.it")) {
      GetURLs(aResult, aPage, GetRegExItPattern(), "ISO-8859-1");
    } else {
      GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
    if (aSEName.equals("Espotting") || aSEName.equals("Espotting.de")) {
      // these results are always treated as a single page
      return true;
    } else {
      // For the paged variants, a page that added no links ends the paging.
      return !aNewResults;
    }
  }

  public String GetName() {
    return kName;
  }

  public ImageIcon GetImage(String aCountry) {
    // The main icon and the per-country icons are loaded once each and reused afterwards.
    if (aCountry == null) { // get main search engine image
      if (mImage == null) {
        mImage = GetImageIcon(kImagePath);
      }
      return mImage;
    }

    // get the image from the cache
    String lImagePath = mImagePaths.get(aCountry);
    ImageIcon lImage = mImageObjects.get(aCountry);
    if (lImage == null) {
      lImage = GetImageIcon(lImagePath);
      mImageObjects.put(aCountry, lImage);
    }
    return lImage;
  }

  public String GetEncoding() {
    return "ISO-8859-1";
  }

  public String GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  }

  public String GetSubmissionURL(String aSubSearchEngine) {
    return "http://www.espotting.com/advertisers/listyoursite1.asp";
  }

  public String GetGroupParent(String aSubSearchEngineName) {
    // "Espotting" is the group root; every other name is grouped under it.
    if (aSubSearchEngineName.equals("Espotting"))
      return null;
    return "Espotting";
  }

  public String GetDescriptionURL(String aSearchEngineName) {
    return "espotting.html";
  }

  public String GetImageURL(String aSearchEngineName) {
    return "espotting.gif";
  }

  public HashMap GetPostParameters() {
    // Must be read after GetQueryURL for the same query, since the next call replaces the map.
    return mParameters;
  }

  private Pattern GetRegExPattern() {
    if (mRegEx == null) {
      // CASE_INSENSITIVE and DOTALL let "." span line breaks in the HTML. Each pattern is static
      // and shared across instances.
      mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;
  }

  private Pattern GetOmitHideResultsRegExPattern() {
    if (mOmitHideResultsRegEx == null) {
      mOmitHideResultsRegEx = Pattern.compile(Espotting.kOmitHideResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mOmitHideResultsRegEx;
  }

  private Pattern GetRegExUsPattern() {
    if (mRegExUs == null) {
      mRegExUs = Pattern.compile(kRegExUs, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegExUs;
  }

  private Pattern GetRegExItPattern() {
    if (mRegExIt == null) {
      mRegExIt = Pattern.compile(kRegExIt, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegExIt;
  }

  private Pattern GetRegExDePattern() {
    if (mRegExDe == null) {
      mRegExDe = Pattern.compile(kRegExDe, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegExDe;
  }

}
