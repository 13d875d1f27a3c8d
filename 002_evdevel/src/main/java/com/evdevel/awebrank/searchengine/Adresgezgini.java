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

public class Adresgezgini extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
                                              ISearchEnginePageN, ISearchEngineParser, ISearchEngine4 {
  private static final int    kDefaultResultsPerPage = 10;
  private static final String kName                 = "Adresgezgini Engines"; //$NON-NLS-1$
  /**
   * Group 1 captures the href of the first link inside an h3 class=r that follows the start of a
   * result block (a div or li with class g). DOTALL lets ".*?" cross line breaks.
   */
  private static final String kRegEx                = "(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h3\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)"; //$NON-NLS-1$
  private static Pattern mRegEx;
  /**
   * The greedy ".*" after class=b makes the match take the last anchor that is followed by a next
   * marker (nav_next.gif, or a span or div with id nn). Group 1 is that anchor's href without its
   * surrounding quotes.
   */
  private static final String kNextRegEx = "class=b.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<span\\s+id=nn>|<div\\s+id=nn>)"; //$NON-NLS-1$
  private static Pattern mNextRegEx;
  /**
   * Group 1 is the bold text that follows the phrase. GetSearchResults then turns it into the
   * result count.
   */
  private static final String kNoResultsRegEx = "(?:dilindeki[^\"]*?|in\\s+yakla[^>]*?)+<b>(.*?)</b>"; //$NON-NLS-1$
  private static Pattern mNoResultsRegEx;
  private static final String kSEName           = "Adresgezgini";
  private static final String kSEURL            = "http://www.google.com.tr";

  public Adresgezgini() {
    // This is the only sub engine. It is keyed by kSEName, so lookups in mProperties and
    // mImagePaths must use that name.
    AddSubSearchEngine(kSEName, "com/evdevel/awebrank/searchengine/tr.gif", "tr", "tr", true, true, "gen");
  }
  
  public void Init() {
    InitCountryLanguage(mImagePaths, mProperties);
  }

  public URL GetQueryURL1(Query aQuery, int aPageNumber, String aSearchEngineName)
                                throws MalformedURLException, UnsupportedEncodingException {
    SENameOption seNameOpt = GetSearchEngineNameAndSearchOption(aSearchEngineName);
    // If the name does not split into an engine name and an option, the raw name is used with
    // option 0, the general search.
    return GetQueryURL(aQuery, aPageNumber, (seNameOpt == null ? aSearchEngineName : seNameOpt.mSEName),
      (seNameOpt == null ? 0 : seNameOpt.mOption));
  }

  public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSearchEngineName)
                                throws MalformedURLException, UnsupportedEncodingException {
    // Uses the same fallback as GetQueryURL1: the raw name with option 0.
    SENameOption seNameOpt = GetSearchEngineNameAndSearchOption(aSearchEngineName);
    return GetQueryURLForPageN(aQuery, aPageNumber, (seNameOpt == null ? aSearchEngineName :
      seNameOpt.mSEName), (seNameOpt == null ? 0 : seNameOpt.mOption));
  }

  public String GetNext1(String aPage, String aSearchEngineName) throws Exception {
    return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
  }

  public String ExtractResultsFromPage1(String aPage, String aSearchEngineName) throws Exception {
    return ExtractResultsFromPage(aPage, GetSearchEngineName(aSearchEngineName));
  }

  public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
    GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSearchEngineName));
  }

  public String GetDisplayName(String aSearchEngineName) {
    // Only the first language and the first country are shown in the display name.
    return AddLanguageCountryToDisplayName(GetDisplayName1(aSearchEngineName), aSearchEngineName,
      GetLanguage(aSearchEngineName)[0], GetCountry(aSearchEngineName)[0]);
  }

  public String GetDisplayName1(String aSearchEngineName) {
    return kSEName;
  }

  public String GetCategory(String aSearchEngineName) {
    // The name must be a key of mProperties. Otherwise seProps is null and this line throws
    // NullPointerException. The same holds for the property getters below.
    SearchEngineProperties seProps = mProperties.get(aSearchEngineName);
    return seProps.getCategory();
  }

  public String[] GetLanguage(String aSearchEngineName) {
    SearchEngineProperties seProps = mProperties.get(aSearchEngineName);
    return seProps.getLanguage();
  }

  public String[] GetCountry(String aSearchEngineName) {
    SearchEngineProperties seProps = mProperties.get(aSearchEngineName);
    return seProps.getCountry();
  }
  
  public boolean GetSearchInCountry(String aSearchEngineName) {
    SearchEngineProperties seProps = mProperties.get(aSearchEngineName);
    return seProps.isSearchInCountry();
  }
  
  public boolean GetSearchInLanguage(String aSearchEngineName) {
    SearchEngineProperties seProps = mProperties.get(aSearchEngineName);
    return seProps.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList() {
    // The list is built once, on first call, from the keys of mImagePaths. Sub engines added after
    // that call do not appear in it.
    if(mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      Enumeration enume = mImagePaths.keys();
      while(enume.hasMoreElements()) {
        mSubSearchEngineList.add(enume.nextElement());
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
   * @return
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
    return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineName, GetSECountryLanguageOption(this, aSearchEngineName));
  }

  /**
   * Returns the URL on a multiple page search. If
   * the search doesn't have paged results, it will return
   * an URL of page 0 for any other pages requested.
   * Googles URLs have paged results, so we will just
   * update the URL with the page
   *
   * @param aQuery The query.
   * @param aPageNumber The page number.
   * @param aOption The search option
   * @return
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName, int aOption) throws MalformedURLException, UnsupportedEncodingException {
    // This always starts from the page-0 form of the URL. Page numbers 0 and 1 both return that
    // form unchanged.
    URL url = GetQueryURL(aQuery, 0, aSearchEngineName, aOption);

    if(url == null) {
      return null;
    }

    if(aPageNumber <= 1) {
      return url;
    }

    // Each page holds 10 results, so page 3 gives start=20 and page 2 gives start=10.
    String urlStr = url.toString();
    // Google returns 10 results per page
    urlStr = new StringBuffer().append(urlStr)
                               .append("&start=")
                               .append((aPageNumber - 1) * 10)
                               .toString();

    // not efficient but we have to redo the URL because we add a parameter to it
    return new URL(urlStr);
  }

  /**
   * Returns the approximate page for a result position.
   *
   * @param aPosition The position.
   * @return
   */
  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName)
                                throws MalformedURLException, UnsupportedEncodingException {
    return GetQueryURL(aQuery, aPageNumber, aSearchEngineName, GetSECountryLanguageOption(this, aSearchEngineName));
  }

  /**
   * Returns a URL based on the query and the
   * page number.
   *
   * @param aQuery
   * @param aPageNumber
   * @return URL
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName, int aOption)
                                throws MalformedURLException, UnsupportedEncodingException {
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8"); //$NON-NLS-1$
    String queryStr;
    String url = kSEURL;

    // Only page 0 is built from the query. Any other page reuses mNextPageURL, which the last
    // ExtractURLsFromPage call stored. So a page above 0 is only valid after a page has been
    // parsed. If mNextPageURL is still null, the URL constructor fails.
    if(aPageNumber == 0) {
      if(aOption == 2) { // search in country
        queryStr = new StringBuffer().append(url)
                               .append("/search?q=")  //$NON-NLS-1$
                               .append(query)
                               .append("&hl=tr&cr=countryTR&start=0&sa=N").toString();  //$NON-NLS-1$
      } else if (aOption == 1) { // search in language
        queryStr = new StringBuffer().append(url)
                                    .append("/search?q=")  //$NON-NLS-1$
                                    .append(query)
                                    .append("&hl=tr&lr=lang_tr&start=0&sa=N").toString();  //$NON-NLS-1$

      } else { // general option
        queryStr = new StringBuffer().append(url)
                               .append("/search?hl=tr&q=")  //$NON-NLS-1$
                               .append(query).append("&btnG=Ara&meta=" ).toString(); //$NON-NLS-1$
      }
    } else {
      queryStr = mNextPageURL;
    }

    return new URL(queryStr);
  }

  public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String results = null;

    // Only the first match counts.
    if(matcher.find()) {
      results = matcher.group(1);

      results = GetSearchResults(results);
      return results;
    }

    // A page without the count phrase reports the string "0", not null.
    return "0";
  }

  /**
   * Extracts the results there is an additional check to find the
   * next URL . If there results then we process the next page
   *
   * @param aPage The page.
   * @param aResult The result.
   * @param aSearchEngineName The search engine name used to determine parsing
   * @throws Exception
   * @return boolean (true if it is last page)
   */
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
    GetURLsFromPage(aPage, aResult, aSearchEngineName);
    mNextPageURL = GetNext(aPage, aSearchEngineName);

    // Passing false for aNewResults makes the IsLastPage override below return true, whatever the
    // size or next URL are.
    return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, false);
  }

  public boolean IsLastPage(int aResultSize, String aNextURL, String aSearchEngineName, boolean aNewResults) throws Exception{
    // The shared check on size and next URL decides the result only when aNewResults is true.
    return IsLastPage(aResultSize, aNextURL) || !aNewResults;
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    // LastPage's result may be a relative link. GetNextWithPrefix resolves it against kSEURL.
    String str = LastPage(aPage, GetNextRegExPattern());
    return GetNextWithPrefix(kSEURL, str);
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception{
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  public String GetName() {
    return kName;
  }

  public ImageIcon GetImage(String aSearchEngineName) {
    // A null name shares one icon. Named icons are cached per name in mImageObjects.
    if(aSearchEngineName == null) {
      if(mImage == null) {
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/tr.gif");
      }

      return mImage;
    } else {
      ImageIcon imageIcon = mImageObjects.get(aSearchEngineName);
      if(imageIcon == null) {
        imageIcon = GetImageIcon("com/evdevel/awebrank/searchengine/tr.gif");
        mImageObjects.put(aSearchEngineName, imageIcon);
      }

      return imageIcon;
    }
  }

  public String GetEncoding() {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngineName) {
    return mImagePaths.get(aSearchEngineName);
  }

  private Pattern GetRegExPattern() {
      // The pattern is compiled lazily into a static field without locking. Concurrent first calls
      // may each compile it, but they build equal patterns.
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
