/*
 * Scrapes Yelp UK search pages for ranking. It builds search URLs from a query and an optional
 * location, then uses regular expressions to pull result titles, the total-result text and the
 * "Next" link out of the returned HTML. Locales registered through AddSearchEngineLocale become
 * sub-engines keyed "Yelp." plus their URL; each locale's name supplies both the find_loc
 * parameter and the display name. Paging carries state: ExtractURLsFromPage saves the parsed Next
 * link in mNextPageURL, and GetQueryURL with a nonzero page returns that saved link. A page must
 * therefore be parsed before the following page's URL is requested.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Yelp extends SearchEngine implements ISearchEngine, ISearchEngine2,
  ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
  ISearchEngine4, ISearchEngineWithLocalSettings {
  /**
   * Page size used for the start= offset and for page approximation; the first-page URL writes
   * rpp=10 on its own, so the two values have to be kept in step.
   */
  private final static int kDefaultResultsPerPage = 10;

  private static final String kName = "Yelp Engines";

  private static final String kImagePathYelp = "com/evdevel/awebrank/searchengine/yelp.gif";

  // Last</span>\s*</a>\s*<a href="/search?find_desc=manchester+united&amp;ns;start=10
  // Looks for next URL
  private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";

  /**
   * With DOTALL, the greedy lead-in after <html backs off from the end of the page, so the capture
   * starts at the last href=" that is still followed by ">Next. It is compiled on first use and
   * shared as a static field by all instances.
   */
  private static Pattern mNextRegEx;

  // Looks for title of the search result URL
  private static final String kRegEx = "<div\\s+class=\"itemheading\"\\s+id=\"bizTitle\\d+\">" +
    "\\s*<a\\s+id=\"bizTitleLink\\d+\"\\s+href=[^>]*?>\\s*(?:\\d+\\.\\s*)*(.*?)\\s*</a>";

  /**
   * Captures a result's link text after dropping numbering prefixes: for <a id="bizTitleLink3"
   * href="/biz/x">3. Some Cafe</a>, group 1 is "Some Cafe".
   */
  private static Pattern mRegEx;

  // Looks for and extracts number of results
  private static final String kNoResultsRegEx = "<strong\\s+class=\"pager_total\">(.*?)</strong>";

  /**
   * Group 1 is the raw text of the pager_total element, which ExtractResultsFromPage hands to
   * GetSearchResults.
   */
  private static Pattern mNoResultsRegEx;

  /**
   * Maps "Yelp." plus a locale URL to its LocalObject; it stays null until AddSearchEngineLocale
   * is first called, which is why GetQueryURL and GetSubSearchEngineList check it.
   */
  private Hashtable mLocales;

  private static final String kSEURL = "http://www.yelp.co.uk";
  private static final String kSEName = "Yelp";

  public Yelp() {
    super();
  }

  public void Init() {
    InitCountryLanguage(mProperties);
  }

  public URL GetQueryURL1(Query _Query, int _iPage, String _strSearchEngine)
    throws MalformedURLException, UnsupportedEncodingException {
    // If the combined string can't be split into a name and an option, it is used whole with
    // option 0.
    SENameOption _seNameOption = GetSearchEngineNameAndSearchOption(_strSearchEngine);
    return GetQueryURL(_Query, _iPage
      , _seNameOption == null?_strSearchEngine:_seNameOption.mSEName
      , _seNameOption == null? 0: _seNameOption.mOption);
  }

  public URL GetQueryURLForPageN1(Query _Query, int _iPage,
    String _strSearchEngine) throws MalformedURLException,
    UnsupportedEncodingException {
    SENameOption _seNameOption = GetSearchEngineNameAndSearchOption(_strSearchEngine);
    return GetQueryURLForPageN(_Query, _iPage
      , _seNameOption == null?_strSearchEngine:_seNameOption.mSEName
      , _seNameOption == null? 0: _seNameOption.mOption);
  }

  public String GetNext1(String _strHTMLPageSource, String _strSearchEngine)
    throws Exception {
    return GetNext(_strHTMLPageSource, GetSearchEngineName(_strSearchEngine));
  }

  public String ExtractResultsFromPage1(String _strHTMLPageSource,
    String _strSearchEngine) throws Exception {
    return ExtractResultsFromPage(_strHTMLPageSource, GetSearchEngineName(_strSearchEngine));
  }

  public void GetURLsFromPage1(String _strHTMLPageSource, ArrayList _vURLs,
    String _strSearchEngine) throws Exception {
    GetURLsFromPage(_strHTMLPageSource, _vURLs, GetSearchEngineName(_strSearchEngine));
  }

  public String GetDisplayName(String _strSearchEngine) {
    return AddLanguageCountryToDisplayName(GetDisplayName1(_strSearchEngine)
      , _strSearchEngine
      , GetLanguage(_strSearchEngine)[0]
      , GetCountry(_strSearchEngine)[0]);
  }

  public String GetDisplayName1(String _strSearchEngine) {
    // The name must be a key added by AddSearchEngineLocale; otherwise the lookup yields null and
    // GetName throws.
    LocalObject locale = (LocalObject)mLocales.get(_strSearchEngine);
    return kSEName + " " + locale.GetName();
  }

  public String GetCategory(String _strSearchEngine) {
    return mProperties.get(_strSearchEngine).getCategory();
  }

  public String[] GetLanguage(String _strSearchEngine) {
    return mProperties.get(_strSearchEngine).getLanguage();
  }

  public String[] GetCountry(String _strSearchEngine) {
    return mProperties.get(_strSearchEngine).getCountry();
  }

  public boolean GetSearchInCountry(String _strSearchEngine) {
    return mProperties.get(_strSearchEngine).isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String _strSearchEngine) {
    return mProperties.get(_strSearchEngine).isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList() {
    // Built only once, so locales added after the first call are not listed. Locale keys are
    // registered with fixed English/US settings and image before the property keys are copied.
    if (mSubSearchEngineList == null) {
      if(mLocales != null) {
        Set _locales = mLocales.keySet();
        Iterator _it = _locales.iterator();
        while(_it.hasNext())
          AddSubSearchEngine((String)_it.next(), kImagePathYelp, "en", "us", false, false, "gen");
      }
      mSubSearchEngineList = new ArrayList();
      Enumeration _enumProperties = mProperties.keys();
      while (_enumProperties.hasMoreElements()) {
        mSubSearchEngineList.add(_enumProperties.nextElement());
      }
    }
    return mSubSearchEngineList;
  }
  
  public int[] GetPageOptions(String _strSearchEngine){
    // Only one page size is offered.
    return new int[]{kDefaultResultsPerPage};
  }

  /**
   * Gets the URL for Nth Page of search results (starts from 1)
   */
  public URL GetQueryURLForPageN(Query _Query, int _iPage
    , String _strSearchEngine) throws MalformedURLException
    , UnsupportedEncodingException {
    return GetQueryURLForPageN(_Query, _iPage, _strSearchEngine
      , SearchEngine.GetSECountryLanguageOption(this, _strSearchEngine));
  }

  /**
   * Generates the URL for a specific result page.
   */
  public URL GetQueryURLForPageN(Query _Query, int _iPage,
    String _strSearchEngine, int _iLanguageCountryOption)
    throws MalformedURLException, UnsupportedEncodingException {

    // Page 0 forces a freshly built first-page URL, so the saved next-page link plays no part in
    // this path.
    URL _URL = GetQueryURL(_Query, 0, _strSearchEngine, _iLanguageCountryOption);
    if (_URL == null)
      return null;
    // Pages 0 and 1 both return the first-page URL; page 3 appends &start=20, because (3 - 1) * 10
    // = 20.
    if (_iPage <= 1)
      return _URL;

    String _strURL = _URL.toString();
    
    // Yelp uses "start=" as the parameter name for the page value
    _strURL += "&start=" + (_iPage - 1) * kDefaultResultsPerPage;

    return new URL(_strURL);
  }

  public int GetPageAproximationForPosition(int _iPosition) {
    return GetPageAproximationForPosition(_iPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query _Query, int _iPage, String _strSearchEngine)
      throws MalformedURLException, UnsupportedEncodingException {
    return GetQueryURL(_Query, _iPage, _strSearchEngine
      , SearchEngine.GetSECountryLanguageOption(this, _strSearchEngine));
  }

  public String ExtractResultsFromPage(String _strHTMLPageSource
    , String _strSearchEngine) throws Exception {
    Matcher _matcher = GetNoResultsRegExPattern().matcher(_strHTMLPageSource);
    String _strResult = null;
    boolean bFound = false;
    if (_matcher.find()) {
      _strResult = _matcher.group(1);
      bFound = true;
      _strResult = GetSearchResults(_strResult);     
    }

    // Without a pager_total element the count is reported as "0".
    if(bFound) return _strResult;
        
    return "0";
  }

  public URL GetQueryURL(Query _Query, int _iPage, String _strSearchEngine
    , int _iLanguageCountryOption) throws MalformedURLException
    , UnsupportedEncodingException {

    // keywords in query are encoded
    String _strKeywords = URLEncoder.encode(_Query.GetName(), "UTF-8");

    String _URL = kSEURL;

    // Only page 0 builds the URL from the query; the keywords and the locale name are both
    // URL-encoded as UTF-8.
    if (_iPage == 0) {
      _URL += "/search?find_desc=" + _strKeywords + "&ns=1&rpp=10";
      if(mLocales != null) {
        LocalObject _locale = (LocalObject)mLocales.get(_strSearchEngine);
        if(_locale != null) {
          String _strLocale = URLEncoder.encode(_locale.GetName(), "UTF-8");
          _URL += "&find_loc=" + _strLocale;
        }
      }      
    } else {
      // Reuses the link saved by the most recent ExtractURLsFromPage, so the previous page must
      // already have been parsed.
      _URL = mNextPageURL;
    }

    return new URL(_URL);
  }

  public boolean ExtractURLsFromPage(String _strHTMLPageSource, ArrayList _vURLs
    , String _strSearchEngine) throws Exception {

    GetURLsFromPage(_strHTMLPageSource, _vURLs, _strSearchEngine);

    // Saved here for GetQueryURL's next nonzero-page call.
    mNextPageURL = GetNext(_strHTMLPageSource, _strSearchEngine);
    // if there are no more next pages and no more urls for found
    // there are no more URLs to parse
    return IsLastPage(_vURLs.size(), mNextPageURL, _strSearchEngine, true);
  }

  public String GetName() {
    return kName;
  }

  public ImageIcon GetImage(String imageName) {
    if (imageName == null) {
      // A null name returns the default Yelp icon, cached in mImage; named sub-engines each get
      // their own icon, loaded from their property image path and cached in mImageObjects.
      if (mImage == null) {
        mImage = GetImageIcon(kImagePathYelp);
      }
      return mImage;
    }

    String _strImagePath = mProperties.get(imageName).getImagePath();
    ImageIcon imageIcon = mImageObjects.get(imageName);

    if (imageIcon == null) {
      imageIcon = GetImageIcon(_strImagePath);
      mImageObjects.put(imageName, imageIcon);
    }

    return imageIcon;
  }

  public String GetEncoding() {
    return "UTF-8";
  }

  public String GetImageName(String _strSearchEngine) {
    return mProperties.get(_strSearchEngine).getImagePath();
  }

  public String GetNext(String _strHTMLPageSource, String _strSearchEngine)
      throws Exception {

    // Runs of whitespace in the captured link become %20, and the result is then joined with
    // kSEURL by GetNextWithPrefix.
    String _strNext = LastPage(_strHTMLPageSource, GetNextRegExPattern());
    // after the last page, so there is no next page
    // parse out all the \s to % 20
    _strNext = _strNext.replaceAll("\\s+", "%20");

    // before we return value make sure we return the full format of the link
    return GetNextWithPrefix(kSEURL, _strNext);

  }

  public void GetURLsFromPage(String _strHTMLPageSource, ArrayList _vURLs
      , String _strSearchEngine) throws Exception {

    // Collects result titles matched by the title pattern rather than link targets, passing UTF-8
    // as the encoding.
    GetTitles(_vURLs, _strHTMLPageSource, GetRegExPattern(), "UTF-8");
  }

  public boolean IsLastPage(int _iURLsFound, String _strNextURL
    , String _strSearchEngine, boolean _bMoreMarker) throws Exception {

    // A caller passing false for the more marker has every page treated as the last.
    return IsLastPage(_iURLsFound, _strNextURL) || (!_bMoreMarker);
  }

  private Pattern GetNextRegExPattern() {
    if (mNextRegEx == null) {
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE 
      	       | Pattern.DOTALL);
    }
    return mNextRegEx;
  }

  private Pattern GetRegExPattern() {
    if (mRegEx == null) {
      mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE 
      	       | Pattern.DOTALL);
    }
    return mRegEx;
  }

  private Pattern GetNoResultsRegExPattern() {
    if (mNoResultsRegEx == null)
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE 
      	       | Pattern.DOTALL);
    return mNoResultsRegEx;
  }

  public void AddSearchEngineLocale(String _strUrl, String _strCountry
    , String _strRegion, String _strName, String _strLat) {
    if (mLocales == null)
      mLocales = new Hashtable();
    
    LocalObject _locale = new LocalObject(_strUrl, _strCountry, _strRegion
      , _strName, _strLat);
    
    // Registering the same URL again replaces the earlier locale. This key form is what
    // GetQueryURL and GetDisplayName1 look up by sub-engine name.
    mLocales.put(kSEName + "." + _strUrl, _locale);
  }
}
