package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class UKDirectory extends SearchEngine implements ISearchEngine,
                                                         ISearchEngine2,
                                                         ISearchEnginePageN,
                                                         ISearchEngineParser,
                                                         ISubmitter 
{
  // number of results per page
  private final static int kDefaultResultsPerPage = 10;

  // unique name
  private static final String kName = " UKDirectory";

  // icon path
  private static final String kImagePath =  "com/evdevel/awebrank/searchengine/ukdirectory.gif";

  // RegEx for parsing for results from page
  private static final String kRegEx =
    "<a\\s+class=GStdBlue\\s+target=[_]blank\\s+HREF=\"(?:http://\\S+[.](?:uknetguide)[.]\\S+?(?:%26yargs%3D))*(.*?)\"";

  // RegEx pattern for matching RegEx
  private static Pattern mRegEx;

  // RegEx to extract from page the next page URL
  private static final String kNextRegEx =
    "<a class=GStdBlue target=[_]blank\\s+HREF=\".*<a\\s+class=GSmallBlueBold\\s+href='(.*?)'>NEXT ></a>";

  // RegEx pattern for the RegEx to extract from page the `NEXT' URL
  private static Pattern mNextRegEx;

  // search engine base URL
  private static final String kSEURL = "http://www.ukdirectory.co.uk";


  /**
   *  Constructor.
   *
  */
  public
  UKDirectory() {
    // The single sub engine is registered as "UKDirectory". That name is the key used by
    // mProperties, mImagePaths and mImageObjects.
    AddSubSearchEngine("UKDirectory",
           kImagePath,
           "en",
           "uk",
           false, false, "dir");
  }


  /**
   *
   *
   * @param aSearchEngine String
   * @return String
   */
  public String
  GetDisplayName(String aSearchEngine) {
    // The display name is the same whatever name is passed in.
    return "UKDirectory";
  }


  /**
   *
   *
   * @param aSearchEngine String
   * @return String
   */
  public String
  GetCategory(String aSearchEngine) {
    // Names not registered in the constructor give null here and then a NullPointerException.
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.getCategory();
  }


  /**
   *
   *
   * @param aSearchEngine String
   * @return String[]
   */
  public String[]
  GetLanguage(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.getLanguage();
  }


  /**
   *
   *
   * @param aSearchEngine String
   * @return String[]
   */
  public String[]
  GetCountry(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.getCountry();
  }


  /**
   *
   *
   * @param aSearchEngine String
   * @return boolean
   */
  public boolean
  GetSearchInCountry(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.isSearchInCountry();
  }


  /**
   *
   *
   * @param aSearchEngine String
   * @return boolean
   */
  public boolean
  GetSearchInLanguage(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);

    return prop.isSearchInLanguage();
  }


  /**
   *
   *
   * @return ArrayList
   */
  public ArrayList
  GetSubSearchEngineList() {
    // The list is built once from the mImagePaths keys and reused. Later registrations are not
    // picked up.
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();

      Enumeration en = mImagePaths.keys();

      while (en.hasMoreElements()) {
        mSubSearchEngineList.add(en.nextElement());
      }
    }

    return mSubSearchEngineList;
  }


  // ISearchEnginePageN
  // ----------------------------


  /**
   *  Get URL for a given page number for a query for a specified search engine.
   *
   * @param aQuery Query
   * @param aPageNumber int
   * @param aCountry String
   * @return URL
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL
  GetQueryURLForPageN(Query aQuery,
                      int aPageNumber,
                      String aCountry)
  throws MalformedURLException,
  UnsupportedEncodingException {
    // Page 0 is passed so the base search URL comes from the query, not from the stored next link.
    URL url = GetQueryURL(aQuery, 0, aCountry);

    if (url == null) {
      return null;
    }

    String str = url.toString();

    // "&page=" is appended for every page number, including 1. For example, page 2 gives
    // ".../Default.asp?Search=x&page=2".
    str = new StringBuffer().append(str).append("&page=").append(aPageNumber).
                toString();

    return new URL(str);
  }


  // ISearchEnginePageN
  // ----------------------------
  /**
   *
   *
   * @param aPosition int
   * @return int
   */
  public int
  GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }


  // ISearchEngine2
  // ----------------------------


  /**
   *  Get URL of a page from the web site.
   *
   *
   * @param aQuery Query
   * @param aPageNumber int
   * @param aCountry String
   * @return URL
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL
  GetQueryURL(Query aQuery,
              int aPageNumber,
              String aCountry)
  throws MalformedURLException,
  UnsupportedEncodingException {
    // The query is URL-encoded as UTF-8 before it is appended.
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

    String url = kSEURL;

    if (aPageNumber == 0) {
      url = new StringBuffer().append(url).append(
          "/Search/Default.asp?Search=").append(query).toString();
    } else {
      // Non-zero pages use mNextPageURL as a complete URL, since GetNext already prefixed it with
      // kSEURL. It must have been set by an earlier ExtractURLsFromPage.
      url = mNextPageURL;
    }

    return new URL(url);

  }


  // ISearchEngineParser
  // --------------------------------


  /**
   *  Extract URLs from HTML page content.
   *
   * @param aPage String
   * @param aResult ArrayList
   * @param aSEName String
   * @return boolean
   * @throws Exception
   */
  public boolean
  ExtractURLsFromPage(String aPage,
                      ArrayList aResult,
                      String aSEName)
      throws Exception
  {
    // Order matters: the URLs are parsed and the next link stored before IsLastPage looks at both.
    GetURLsFromPage(aPage, aResult, aSEName);

    // check if it has the NEXT link in it
    // -----------------------------------
    mNextPageURL = GetNext(aPage, aSEName);

    return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
  } // ExtractURLsFromPage


  /**
   *  Get the next page URL from the page.
   *
   * @param aPage String
   * @param aSearchEngineName String
   * @return String
   * @throws Exception
   */
  public String
  GetNext(String aPage,
          String aSearchEngineName)
        throws Exception
  {
    // The NEXT href is captured from single quotes without the host, so kSEURL is put in front of
    // it. The pattern needs a result link before NEXT, so a page with no results yields no next
    // link.
    return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
  }


  /**
   *  Extract result URLs from page.
   *
   * @param aPage String
   * @param aResult ArrayList
   * @param aSEName String
   * @throws Exception
   */
  public void
  GetURLsFromPage(String aPage,
                  ArrayList aResult,
                  String aSEName)
              throws Exception
  {
    // extract URLs
    // ------------
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }


  /**
   *  Check if given parameters have reached the last page.
   *
   * @param aResultSize int
   * @param aNextPageURL String
   * @param aSEName String
   * @param aNewResults boolean
   * @return boolean
   * @throws Exception
   */
  public boolean
  IsLastPage(int aResultSize,
             String aNextPageURL,
             String aSEName,
             boolean aNewResults)
      throws Exception
  {
    return IsLastPage(aResultSize, aNextPageURL);
  }


  // --------------------
  // SearchEngine support
  // --------------------


  /**
   *  UKDirectory.
   *
   * @return String
   */
  public String
  GetName() {
    return kName;
  }


  /**
   *  Get current country image.
   *
   * @param aCountry String
   * @return ImageIcon
   */
  public ImageIcon
  GetImage(String aCountry) {
    // A null country uses the shared mImage. Other countries are cached one icon each, all from
    // kImagePath.
    if (aCountry == null) {
      // default

      if (mImage == null) {
        mImage = GetImageIcon((kImagePath));
      } // if

      return mImage;
    }

    // for a country

    ImageIcon image = mImageObjects.get(aCountry);

    if (image == null) {
      image = GetImageIcon((kImagePath));
      mImageObjects.put(aCountry, image);
    }

    return image;
  }


  /**
   *
   *
   * @return String
   */
  public String
  GetEncoding() {
    return "UTF-8";
  }


  /**
   *
   *
   * @param aSearchEngine String
   * @return String
   */
  public String
  GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  }


  // required from ISubmitter


  /**
   *
   *
   * @param aSubSearchEngineName String
   * @return String
   */
  public String
  GetSubmissionURL(String aSubSearchEngineName) {
    // The submission URL is the same for every sub engine name.
    return "http://www.uksitereview.co.uk/submit.asp";
  }


  /**
   *
   *
   * @param aSubSearchEngineName String
   * @return String
   */
  public String
  GetGroupParent(String aSubSearchEngineName) {
    // null means this engine has no group parent.
    return null;
  }


  /**
   *
   *
   * @param aSearchEngineName String
   * @return String
   */
  public String
  GetDescriptionURL(String aSearchEngineName) {
    return "ukdirectory.html";
  }


  /**
   *
   *
   * @param aSearchEngineName String
   * @return String
   */
  public String
  GetImageURL(String aSearchEngineName) {
    return "ukdirectory.gif";
  }


  private Pattern
  GetRegExPattern() {
    if (mRegEx == null) {
      // The pattern skips an optional uknetguide redirect prefix up to "%26yargs%3D" and captures
      // the rest of the href. Case is ignored, so "HREF" and "href" both match.
      mRegEx = Pattern.compile(kRegEx,
                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mRegEx;
  }


  /**
   *
   *
   * @return Pattern
   */
  private Pattern
  GetNextRegExPattern() {
    if (mNextRegEx == null) {
      // The greedy ".*" under DOTALL spans from the first result link to the last NEXT link in the
      // page.
      mNextRegEx = Pattern.compile(kNextRegEx,
                                   Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mNextRegEx;
  }


}
