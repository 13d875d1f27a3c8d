/*
 * Winoo connects a French-language search site to the SearchEngine framework by building query
 * URLs and using regular expressions to pull result links and next-page links out of returned
 * HTML. GetQueryURL builds page zero from the encoded query. It serves every later page from
 * mNextPageURL, which ExtractURLsFromPage refreshes after each parse, so pages have to be parsed
 * in sequence. The two patterns are compiled lazily into static fields shared by all instances.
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

public class Winoo extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
  ISearchEngineParser
{
  private static final int kDefaultResultsPerPage = 10;
  private static final String kName = " Winoo";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/winoo.gif";
  private static final String kRegEx = "color=\"[^\"]*?\"><a\\s+href=\"(.*?)\">";
  private static Pattern mRegEx;
  private static final String kNextRegEx = "html.*href=\"(.*?)\">Page\\s+suivante";
  private static Pattern mNextRegEx;
  private static final String kSEName = "Winoo";
  private static final String kSEURL = "http://www.winoo.com";

  public Winoo()
  {
    // Registers one sub-engine named Winoo with the codes fr and tn, which the getters below read
    // back through mProperties under that name.
    AddSubSearchEngine(kSEName, kImagePath, "fr", "tn", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine) {
    return kSEName;
  }

  public String GetCategory(String aSearchEngine)
  {
    // If the given name was never registered, prop is null and this line throws
    // NullPointerException; the other property getters behave the same way.
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  public String[] GetLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = 
      mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  public String[] GetCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = 
      mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = 
      mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = 
      mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList() {
    // Built once from the keys of mImagePaths on the first call and then reused.
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      Enumeration en = mImagePaths.keys();

      while (en.hasMoreElements()) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException
  {
    URL urlFirst = GetQueryURL(aQuery, 0, aCountry);

    if (urlFirst == null) {
      return null;
    }
    // Pages one and below return the first-page URL unchanged.
    if (aPageNumber <= 1) {
      return urlFirst;
    }
    String urlString = urlFirst.toString();
    // The page number itself is appended, not an offset: page 3 gives &p=3.
    urlString = new StringBuffer().append(urlString).append("&p=").append(aPageNumber).toString();
    return new URL(urlString);
  }

  public int GetPageAproximationForPosition(int aPosition)
  {
    return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException
  {
    String search = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String url = kSEURL;
    if (aPageNumber == 0) {
      url = new StringBuffer().append(url).append("/search/index.cfm?s=").append(search).append("&m=a&x=0&y=0").toString();
    }
    else {
      // Any non-zero page number is ignored in favour of the link found by the most recent
      // ExtractURLsFromPage call.
      url = mNextPageURL;
    }
    return new URL(url);
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);

    mNextPageURL = GetNext(aPage, aSEName);
    // Passing true for aNewResults leaves the decision to the two-argument IsLastPage.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  public String GetNext(String aPage, String aSearchEngineName)
    throws Exception
  {
    String urlNext = LastPage(aPage, GetNextRegExPattern());
    // Each run of whitespace in the captured link becomes %20 before the prefix is added, so a
    // link containing "a  b" becomes "a%20b".
    urlNext = urlNext.replaceAll("\\s+", "%20");
    return GetNextWithPrefix(kSEURL, urlNext);
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception
  {
    // No AddDomainToURL step follows the extraction here.
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
    throws Exception
  {
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
  }

  public String GetName()
  {
    return " Winoo";
  }

  public ImageIcon GetImage(String aCountry) {
    // A null country uses the single cached mImage; each other country code gets its own cached
    // icon, all loaded from winoo.gif.
    if (aCountry == null) {
      if (mImage == null) {
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/winoo.gif");
      }
      return mImage;
    }

    ImageIcon image = mImageObjects.get(aCountry);
    if (image == null) {
      image = GetImageIcon("com/evdevel/awebrank/searchengine/winoo.gif");
      mImageObjects.put(aCountry, image);
    }

    return image;
  }

  public String GetEncoding()
  {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  }

  public String GetSubmissionURL(String aSubSearchEngineName) {
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  public String GetGroupParent(String aSubSearchEngineName) {
    if (aSubSearchEngineName.equals("Google")) {
      return null;
    }
    return "";
  }

  public String GetDescriptionURL(String aSearchEngineName)
  {
    return "google.html";
  }

  public String GetImageURL(String aSearchEngineName)
  {
    return "google.gif";
  }

  private Pattern GetRegExPattern() {
    if (mRegEx == null) {
      // Captures the href of a link that comes right after the closing quote of a color attribute
      // and its >, matched case-insensitively.
      mRegEx = Pattern.compile("color=\"[^\"]*?\"><a\\s+href=\"(.*?)\">", 
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mRegEx;
  }

  private Pattern GetNextRegExPattern() {
    if (mNextRegEx == null) {
      // The greedy html.* pushes the match to the last link whose text begins with Page suivante.
      mNextRegEx = Pattern.compile("html.*href=\"(.*?)\">Page\\s+suivante",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mNextRegEx;
  }
}
