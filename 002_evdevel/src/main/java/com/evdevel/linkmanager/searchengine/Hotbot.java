/*
 * Builds Hotbot search URLs and reads result links, the next-page link and the total result count
 * out of the HTML pages that come back. GetQuery makes a URL from two drop-down selections and an
 * optional language or country choice. A country choice sets mLang, and GetNext reads mLang to
 * choose between the regional "Forward/Suivant/Verder" link pattern and the default "Next"
 * pattern, so GetQuery must run before GetNext on the same instance. The icon tables, sub-engine
 * list and regional pattern are static and shared by all instances; the parameter, country and
 * language lists belong to each instance and are built on first use.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Hotbot extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry,
    ISearchTargets {

  private static final String kName = "Hotbot";
  private static final String kEncoding = "UTF-8";
  private static final String kImagePath = "com/evdevel/linkmanager/searchengine/hotbot.gif";
  /**
   * Group 1 captures the quoted argument of sb('...') in an onmouseover attribute; GetURLsFromPage
   * uses it to pull each result link.
   */
  private static final Pattern kRegExPattern = Pattern.compile("onmouseover=\"return\\s+sb\\('(.*?)'\\)",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  // onmouseover="return sb('Saved Results')"
  private static final Pattern kNextRegExPattern = Pattern.compile(
      "<html.*<a\\s+href\\s*=\\s*\"(.*?)\">(?:\\s+|<strong>)Next(?:\\s+|</strong>)", Pattern.CASE_INSENSITIVE |
          Pattern.DOTALL);

  /**
   * The two \S+ tokens skip the upper bound and the word "Of", so "(Showing Results 1 - 10 Of
   * 2340)" captures "2340"; the literal 1 means only a page whose results start at 1 matches.
   */
  private static final Pattern mExtractPattern = Pattern.compile(
      "[(]Showing\\s+Results\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)[)]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static ImageIcon mImage;
  private static ArrayList mSubSearchEngineList;
  /**
   * Maps a sub-engine key to its icon path; the constructor registers only kName.
   */
  private static Hashtable mImagePaths;
  /**
   * Caches icons loaded by GetImage for non-null keys.
   */
  private static Hashtable mImageObjects;
  private HashMap mSEParameters;
  private ArrayList mCountries;
  private ArrayList mLanguages;

  /**
   * Country code from the last country search in GetQuery, or null; it selects the next-link
   * pattern in GetNextRegExPattern.
   */
  private String mLang;

  /**
   * Each construction replaces the shared static tables, so icons cached by earlier instances are
   * dropped.
   */
  public Hotbot() {
    mImagePaths = new Hashtable();
    mImageObjects = new Hashtable();
    mImagePaths.put(kName, kImagePath);
  }

  public boolean IsUpdateAvailable() {
    return true;
  }

  /**
   * The next-link pattern depends on mLang from the last GetQuery; the prefix stays the www root
   * even for regional hosts.
   */
  public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    String prefix = "http://www.hotbot.com/";
    String lastPage = LastPage(aPage, GetNextRegExPattern());
    return GetNextWithPrefix(prefix, lastPage);
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet, String aSEName)
      throws Exception {

    GetURLs(aResult, aResultSet, aPage, GetRexExPattern(), kEncoding);
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
      throws Exception {

    return IsLastPage(aResultSize, aNextPageURL);
  }

  /**
   * Builds a linkdomain: query for pages linking to aQuery and ignores aCountry; only page 0 gets
   * a query string, and other pages return the bare site root.
   */
  public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
      UnsupportedEncodingException {

    String query = URLEncoder.encode(aQuery, kEncoding);
    String url = null;

    url = "http://www.hotbot.com/";

    String kLinkDomain = "linkdomain:";
    try {
      kLinkDomain = URLEncoder.encode("linkdomain:", kEncoding);
    } catch (Exception e) {
    }

    // URLEncoder already turns ":" into %3A, so this only changes the value when encoding failed
    // and the raw "linkdomain:" was kept; either way the query starts "linkdomain%3A".
    kLinkDomain = kLinkDomain.replaceAll("\\:", "%3A");

    if (aPageNumber == 0) {
      url = url + "index.php?query=" + kLinkDomain + query +
          "&ps=&loc=searchbox&tab=web&mode=search&currProv=yahoo";
    }
    return new URL(url);
  }

  /**
   * This overload always returns null.
   */
  public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters) {
    return null;
  }

  /**
   * aParameters must hold SEParameter values under ZERO and ONE when aPage is 0, or
   * GetSelectedIndex throws NullPointerException; LANG_SEARCH is optional.
   */
  public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException {
    String query = null;
    try {
      query = URLEncoder.encode(aQuery, kEncoding);
    } catch (UnsupportedEncodingException ex) {
      // If encoding fails, the raw query text is used.
      query = aQuery;
    }

    SEParameter p1 = (SEParameter)aParameters.get(ZERO);
    SEParameter p2 = (SEParameter)aParameters.get(ONE);
    SELangCountryParam lang = (SELangCountryParam)aParameters.get(LANG_SEARCH);

    String url = null;

    url = "http://www.hotbot.com/";

    mLang = null;
    // A language or country applies only when the setting exists and web search is off; a language
    // search keeps the www host and adds "?lang=de&".
    if (lang != null && !lang.GetWebSearch()) {
      if (lang.GetSearchInLanguage()) {
        url += "?lang=" + lang.GetSearchLanguage() + "&";
      } else {
        String cntr = lang.GetSearchCountry();
        if (cntr.equals("uk")) {
          url = "http://search.hotbot.co.uk/cgi-bin/pursuit?site=UK&region%5B0%5D=UK&";
          // mLang is cleared at the start of each GetQuery call, so only country searches use the
          // regional next-link pattern.
          mLang = "uk";
        } else {
          url = "http://search.hotbot." + cntr + "/cgi-bin/pursuit?SITE=" + cntr + "&region%5B0%5D=" + cntr +
              "&";
          mLang = cntr;
        }

      }
    }

    if (aPage == 0) {
      // A URL that already ends in "&" after a language or country prefix is continued directly;
      // otherwise "?" starts the query string.
      url += (url.endsWith("&") ? "" : "?") + "query=" + query +
          "&ps=&loc=searchbox&tab=web&mode=search&currProv=yahoo&wfr=%2B&wfw=";
      // Indexes 3 and 2 add "&wfr=%22&wfw=title%3A". An index outside 0-4 makes the helper return
      // null, which string concatenation appends as the text "null".
      url += GetSearchUsing(p1.GetSelectedIndex());
      url += GetSearchTextIn(p2.GetSelectedIndex());
    }
    return new URL(url);
  }

  /**
   * The order matches value descriptions 0-4 for parameter 0: all words "+", any word, none "-",
   * exact phrase quote, and not exact phrase "-" plus quote.
   */
  private String GetSearchUsing(int aIndex) {

    switch (aIndex) {
    case 0:
      return "&wfr=%2B";
    case 1:
      return "&wfr=";
    case 2:
      return "&wfr=-";
    case 3:
      return "&wfr=%22";
    case 4:
      return "&wfr=-%22";
    }
    return null;
  }

  /**
   * The order matches value descriptions 0-4 for parameter 1: anywhere, body "text:", title
   * "title:", links "link.all:", URL "url.all:".
   */
  private String GetSearchTextIn(int aIndex) {
    switch (aIndex) {
    case 0:
      return "&wfw=";
    case 1:
      return "&wfw=text%3A";
    case 2:
      return "&wfw=title%3A";
    case 3:
      return "&wfw=link.all%3A";
    case 4:
      return "&wfw=url.all%3A";
    }
    return null;
  }

  public String GetName() {
    return kName;
  }

  /**
   * A null country gives the default icon, loaded once; other keys are looked up in mImagePaths
   * and their icons cached in mImageObjects.
   */
  public ImageIcon GetImage(String aCountry) {
    if (aCountry == null) {
      if (mImage == null) {
        mImage = GetImageIcon(kImagePath);
      }
      return mImage;
    } else {
      String path = (String)mImagePaths.get(aCountry);
      ImageIcon image = (ImageIcon)mImageObjects.get(aCountry);
      if (image == null) {
        image = GetImageIcon(path);
        mImageObjects.put(aCountry, image);
      }

      return image;
    }
  }

  public String GetEncoding() {
    return kEncoding;
  }

  /**
   * Returns 0 when the count text is missing; otherwise the captured text passes through
   * GetSearchResults and is parsed as decimal, and a parse failure propagates as
   * NumberFormatException.
   */
  public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
    // (Showing Results 1 - 10 Of Sun)
    Matcher matcher = mExtractPattern.matcher(aPage);
    String noResults = new String("");
    boolean found = false;
    if (matcher.find()) {
      noResults = matcher.group(1);
      found = true;
    }

    noResults = GetSearchResults(noResults);
    if (found) {
      return Integer.parseInt(noResults, 10);
    }
    return 0;
  }

  /**
   * Built once from the keys of the static mImagePaths and then reused by every instance.
   */
  public ArrayList GetSubSearchEngineList() {
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      Enumeration en = mImagePaths.keys();
      while (en.hasMoreElements()) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public HashMap GetQueryParameters(String aSearchEngineName) {
    if (mSEParameters == null) {
      BuildSEParameters();
    }
    return mSEParameters;
  }

  public String GetParameterDescription(String aSearchEngineName, int aParameterIndex) {
    switch (aParameterIndex) {
    case 0:
      return Message.Arg(GetResourceBundle(), kSearchUsing);
    case 1:
      return Message.Arg(GetResourceBundle(), kSearchTextIn);
    }
    return null;
  }

  /**
   * Case 0 has no break, so an out-of-range value index for parameter 0 falls into the parameter-1
   * switch and still ends at null.
   */
  public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex) {
    switch (aParameterIndex) {
    case 0:
      switch (aValueIndex) {
      case 0:
        return Message.Arg(GetResourceBundle(), kAllWords);
      case 1:
        return Message.Arg(GetResourceBundle(), kAnyWord);
      case 2:
        return Message.Arg(GetResourceBundle(), kNoneOfTheWords);
      case 3:
        return Message.Arg(GetResourceBundle(), kExactPhrase);
      case 4:
        return Message.Arg(GetResourceBundle(), "not.exact.phrase");
      }
    case 1:
      switch (aValueIndex) {
      case 0:
        return Message.Arg(GetResourceBundle(), kTextAnywhere);
      case 1:
        return Message.Arg(GetResourceBundle(), kTextInBody);
      case 2:
        return Message.Arg(GetResourceBundle(), kTextInTitle);
      case 3:
        return Message.Arg(GetResourceBundle(), kTextInLinks);
      case 4:
        return Message.Arg(GetResourceBundle(), kTextInURL);
      }
    }
    return null;
  }

  /**
   * Matches the three keys ZERO, ONE and TWO built in BuildSEParameters.
   */
  public int GetMaxParameterIndex() {
    return 2;
  }

  /**
   * Every index gets the same pair: a label followed by a drop-down.
   */
  public int[] GetParameterType(int aParameterIndex) {
    return new int[] { ISearchKeyword.kLabel, ISearchKeyword.kDrop };
  }

  /**
   * Keys ZERO and ONE each list five value indexes, matching the five options in GetSearchUsing
   * and GetSearchTextIn; TWO lists two.
   */
  public void BuildSEParameters() {
    mSEParameters = new HashMap();

    ArrayList values = new ArrayList();
    values.add(ZERO);
    values.add(ONE);
    values.add(TWO);
    values.add(THREE);
    values.add(FOUR);
    mSEParameters.put(ZERO, values);

    values = new ArrayList();
    values.add(ZERO);
    values.add(ONE);
    values.add(TWO);
    values.add(THREE);
    values.add(FOUR);
    mSEParameters.put(ONE, values);

    values = new ArrayList();
    values.add(ZERO);
    values.add(ONE);
    mSEParameters.put(TWO, values);
  }

  public String GetDisplayName(String aSNE) {
    return kName;
  }

  /**
   * Includes "uk", which GetQuery sends to its own regional host; the language list has no "uk".
   */
  public ArrayList GetCountries() {
    if (mCountries != null) {
      return mCountries;
    }

    mCountries = new ArrayList();
    mCountries.add("uk");
    mCountries.add("de");
    mCountries.add("fr");
    mCountries.add("nl");
    return mCountries;
  }

  public ArrayList GetLanguages() {
    if (mLanguages != null) {
      return mLanguages;
    }
    mLanguages = new ArrayList();
    mLanguages.add("de");
    mLanguages.add("fr");
    mLanguages.add("nl");
    return mLanguages;
  }

  private static Pattern mNextRegExUK;

  /**
   * Because "<html.*" is greedy under DOTALL, the last matching link in the page wins, with an
   * optional repeated class="nav" before the link text.
   */
  private Pattern GetNextRegExUKPattern() {
    if (mNextRegExUK == null) {
      mNextRegExUK = Pattern.compile(
          "<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>(?:Forward|Suivant|Verder)<", Pattern.CASE_INSENSITIVE |
              Pattern.DOTALL);
    }
    return mNextRegExUK;
  }

  /**
   * Without a country search, the default pattern is used; it takes the last link whose text is
   * "Next", surrounded by whitespace or <strong> tags.
   */
  private Pattern GetNextRegExPattern() {
    if (mLang == null) {
      return kNextRegExPattern;
    } else {
      return GetNextRegExUKPattern();
    }
  }

  private Pattern GetRexExPattern() {
    return kRegExPattern;
  }

  public String GetDisplayCountryString(String country) {
    return GetDisplayCountryStringSE(country);
  }

  public String GetDisplayLanguageString(String language) {
    return GetDisplayLanguageStringSE(language);
  }

  /**
   * Builds a site: query listing pages indexed under the domain; aDomainName is inserted without
   * URL encoding.
   */
  public URL GetSearchTargetQuery(String aDomainName) throws MalformedURLException {
    String query = "http://www.hotbot.com/?query=site%3A" + aDomainName +
        "&ps=&loc=searchbox&tab=web&mode=search&currProv=yahoo";
    return new URL(query);
  }

}
