/*
 * Builds search URLs for the single sub-engine "Leta" and extracts the hit count and result links
 * from its pages. The query string carries an option read per country: option 1 asks for local web
 * results, any other value for plain web results. The methods ending in "1" take a country or name
 * string, resolve the engine name and option through GetSearchEngineNameAndSearchOption, and fall
 * back to the given string and option 0 when it returns null. GetNext always returns null, so
 * later pages are reached only through page-number URLs. IsLastPage depends only on aNewResults.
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

public class Leta extends SearchEngine implements ISearchEngine, ISearchEngine2,
        ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
  private static final int kDefaultResultsPerPage = 10;
  private static final String kName = "Leta Engines";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/leta.gif";
  /**
   * Group 1 is the href of the link in an h4 heading of a list item that follows an opening ul tag
   * or a closing li tag.
   */
  private static final String kRegEx = "(?:<ul[^>]*?>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)\"";
  private static Pattern mRegEx = null;
  /**
   * Group 1 is the text between the web-hits header anchor and the entity-coded word that closes
   * it; GetSearchResults turns it into the count.
   */
  private static final String kNoResultsRegEx = "Webben\\s+<a\\s+id=\"web\\-hits\\-header\"[^>]*?>\\s*(.*?)\\s+tr&auml;ffar</a>";
  private static Pattern mNoResultsRegEx = null;
  /**
   * Group 1 is the web-hits block, ending at the paging div or at the bottom sponsored-links div,
   * whichever comes first.
   */
  private static final String kOmitSponsoredRegEx = "<div\\s+id=\"web[-]hits\">(.*?)(?:<div\\s+class=\"paging\">|<div\\s+class=\"sponsored[-]links\\s+sponsored[-]links[-]bottom\">)";
  private static Pattern mOmitSponsoredRegEx = null;
  private static final String kSEURL = "http://www.eniro.se";

  public Leta()
  {
    AddSubSearchEngine("Leta", kImagePath, "sv", "se", false, true, "gen");
  }

  public void Init()
  {
    // Passes both registration maps to InitCountryLanguage, which sets up the country and language
    // data for the registered sub-engine.
    InitCountryLanguage(mImagePaths, mProperties);
  }

  public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
  {
    SENameOption nameOption = GetSearchEngineNameAndSearchOption(aCountry);
    // With no resolved entry, aCountry itself is used as the engine name and option 0 gives plain
    // web results.
    return GetQueryURL(aQuery, aPageNumber, nameOption == null ? aCountry : nameOption.mSEName, nameOption == null ? 0 : nameOption.mOption);
  }

  public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
  {
    SENameOption nameOption = GetSearchEngineNameAndSearchOption(aCountry);
    return GetQueryURLForPageN(aQuery, aPageNumber, nameOption == null ? aCountry : nameOption.mSEName, nameOption == null ? 0 : nameOption.mOption);
  }

  public String GetNext1(String aPage, String aCountry) throws Exception
  {
    // The engine name is resolved, but GetNext ignores it and returns null.
    return GetNext(aPage, GetSearchEngineName(aCountry));
  }

  public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
  {
    return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
  }

  public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
  {
    GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
  }

  public String GetDisplayName(String aSearchEngine)
  {
    String displayName = GetDisplayName1(aSearchEngine);
    // Appends the first language and country from the sub-engine's properties, so both arrays need
    // at least one entry.
    return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
  }

  public String GetDisplayName1(String aSearchEngine)
  {
    return "Leta";
  }

  public String GetCategory(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  public String[] GetLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  public String[] GetCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList()
  {
    if (mSubSearchEngineList == null)
    {
      mSubSearchEngineList = new ArrayList();
      Enumeration keys = mImagePaths.keys();
      while (keys.hasMoreElements())
        mSubSearchEngineList.add(keys.nextElement());
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
  {
    // The option is read for this engine and country, then passed to the four-argument form.
    int option = GetSECountryLanguageOption(this, aCountry);

    return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
  {
    // aPageNumber is one-based here: page 1 or less returns the base URL, and page 3 appends
    // "&stq=20", that is (3 - 1) * 10.
    URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
    if (url == null)
      return null;

    if (aPageNumber <= 1)
      return url;

    String urlString = url.toString();
    urlString += "&stq=" + ((aPageNumber - 1) * kDefaultResultsPerPage);

    return new URL(urlString);
  }

  public int GetPageAproximationForPosition(int aPosition)
  {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
  {
    int option = GetSECountryLanguageOption(this, aCountry);
    return GetQueryURL(aQuery, aPageNumber, aCountry, option);
  }

  /**
   * Unlike GetQueryURLForPageN, aPageNumber is zero-based here: page 0 builds the query-string
   * form, while page 2 builds the path form ending in "/stq/20", the same offset
   * GetQueryURLForPageN gives page 3.
   */
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
  {
    String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");

    String url = kSEURL;
    if (aPageNumber == 0)
    {
      // Only option 1 selects what=web_local; 0 or any other value selects what=web.
      if (aOption == 1)
        url += "/query?partner=leta_web&ax=leta&search_word=" + query + "&image.x=0&image.y=0&what=web_local&js=1";
      else
        url += "/query?partner=leta_web&ax=leta&search_word=" + query + "&image.x=0&image.y=0&what=web&js=1";
    }
    else
    {
      // Later pages use the path form, with the same parameters written as name/value path
      // segments.
      if (aOption == 1)
        url += "/query/image.x/0/image.y/0/what/web_local/js/1/partner/leta_web/search_word/" + query + "/ax/leta";
      else
        url += "/query/image.x/0/image.y/0/what/web/js/1/partner/leta_web/search_word/" + query + "/ax/leta";
      url += "/stq/" + (aPageNumber * kDefaultResultsPerPage);
    }

    return new URL(url);
  }

  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    // With no match the count is reported as "0" and no further parsing is done.
    if (matcher.find())
    {
      String noResults = null;
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);

      return noResults;
    }
    else
      return "0";
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);
    mNextPageURL = GetNext(aPage, aSEName);

    // Passing false for aNewResults makes IsLastPage return true, so every parsed page is reported
    // as the last one.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception
  {
    return null;
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
  {
    // Links are taken from the web-hits block when it is found, which keeps sponsored blocks after
    // it out of the results; otherwise the whole page is scanned.
    Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
    if (matcher.find())
      GetURLs(aResult, matcher.group(1), GetRegExPattern(), "ISO-8859-1");
    else
      GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
  {
    return !aNewResults;
  }

  public String GetName()
  {
    return kName;
  }

  public ImageIcon GetImage(String aCountry)
  {
    // With no country, one shared icon is cached in mImage; otherwise each country gets its own
    // cached icon from the same image path.
    if (aCountry == null)
    {
      if (mImage == null)
        mImage = GetImageIcon(kImagePath);
      return mImage;
    }

    ImageIcon image = mImageObjects.get(aCountry);
    if (image == null)
    {
      image = GetImageIcon(kImagePath);
      mImageObjects.put(aCountry, image);
    }
    return image;
  }

  public String GetEncoding()
  {
    return "ISO-8859-1";
  }

  public String GetImageName(String aSearchEngine)
  {
    return mImagePaths.get(aSearchEngine);
  }

  public String GetSubmissionURL(String aSubSearchEngineName)
  {
    return null;
  }

  public String GetGroupParent(String aSubSearchEngineName)
  {
    return "Google";
  }

  public String GetDescriptionURL(String aSearchEngineName)
  {
    return "leta.html";
  }

  public String GetImageURL(String aSearchEngineName)
  {
    return "leta.gif";
  }

  private Pattern GetRegExPattern()
  {
    // Each pattern is compiled on first use into a static field, case-insensitive and with DOTALL
    // so '.' also matches line breaks in the HTML.
    if (mRegEx == null)
      mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return mRegEx;
  }

  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null)
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return mNoResultsRegEx;
  }

  private Pattern GetOmitSponsoredRegExPattern()
  {
    if (mOmitSponsoredRegEx == null)
      mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    return mOmitSponsoredRegEx;
  }
}
