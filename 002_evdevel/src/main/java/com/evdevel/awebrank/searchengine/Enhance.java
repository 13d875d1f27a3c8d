package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**	Enhance. */
public class Enhance extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
  /* Default results per page used by the search engine*/
  private static final int kDefaultResultsPerPage = 10;
  //All information for the complete search engine.
  private static final String kName = " Enhance";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/enhance.gif";
  //Information for the subengine.
  private static final String kRegEx = "VALIGN=\"MIDDLE\"\\s+ALIGN=\"LEFT\">\\s+</TD><TD\\s+CLASS=\"med\"><A\\s+CLASS=\"med\".*?</TD></TR><TR><TD CLASS=\"med\"><SPAN><A\\s+CLASS=\"med\"\\s+HREF=\"[^\"]*?\"\\s+TARGET=\"NEW\">(.*?)</A>";
  private static Pattern mRegEx = null;  
  /**
   * The greedy "<html.*" makes the last "Next Page" link on the page the one that is captured.
   */
  private static final String kNextRegEx = "<html.*HREF=\"(.*?)\"\\s+CLASS=\"med\">Next\\s+Page";
  private static Pattern mNextRegEx = null;
  private static final String kSEName = "Enhance";
  private static final String kSEURL = "http://cp.ah-ha.com";
  /**
   * Creates a new instance of Enhance
   */
  public Enhance()
  {
    AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "ppp");
  }

  /**
   * Returns the sub-search engine name which should be displayed
   * @param aSearchEngine the sub-search engine name
   * @return the sub-search engine name which should be displayed
   */
  @Override
  public String GetDisplayName(String aSearchEngine)
  {
    return kSEName;
  }

  /** Gets the category of the sub-search engine. */
  @Override
  public String GetCategory(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  /** Gets the languages of the sub-search engine:*/
  @Override
  public String[] GetLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  /** Gets the countries of the sub-search engine.*/
  @Override
  public String[] GetCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  /** Specifies if the countries are relevant for the sub-search engine.*/
  @Override
  public boolean GetSearchInCountry(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  /** Specifies if the languages are relevant for the sub-search engine.*/
  @Override
  public boolean GetSearchInLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  /**
   * Gets an ArrayList with the sub-search engine names supported by this search engine
   * @return an ArrayList with the sub-search engine names supported by this search engine
   */
  @Override
  public ArrayList GetSubSearchEngineList()
  {
    if (mSubSearchEngineList == null)
    {
      mSubSearchEngineList = new ArrayList();
      Enumeration seEnum = mImagePaths.keys();
      while (seEnum.hasMoreElements())
      {
        mSubSearchEngineList.add(seEnum.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  /**
   * Gets a query URL for a query and page number for the given sub-search
   * engine.
   * @param aQuery the query for which the number of results will be searched
   * @param aPageNumber the page number
   * @param aSESubEngine the sub-search engine
   * @return a query URL for a query and page number for the given sub-search
   * engine.
   * @throws java.net.MalformedURLException
   * @throws java.io.UnsupportedEncodingException
   */
  @Override
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSESubEngine) throws MalformedURLException, UnsupportedEncodingException
  {
    // The page-N URL is always built on top of the page-0 URL with the encoded query, not on the
    // stored next link.
    URL url = GetQueryURL(aQuery, 0, aSESubEngine);
    if (url == null)
    {
      return null;
    }
    if (aPageNumber <= 1)
    {
      return url;
    }
    String urlAsString = url.toString();
    // Offsets step by the results per page, so page 2 gives O=10 and page 3 gives O=20. This matches
    // the 10 results per page used for the position approximation.
    urlAsString += "&O=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
    return new URL(urlAsString);
  }

  /**
   * Gets the page approximation needed to get a given search result position
   * @param aPosition the position
   * @return the page approximation needed to get a given search result position
   */
  @Override
  public int GetPageAproximationForPosition(int aPosition)
  {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  /**
   * Gets a query URL for a query and page number for the given sub-search
   * engine.
   * @param aQuery the query for which to create the URL
   * @param aPageNumber the number of the page
   * @param aSESubEngine the sub-search engine
   * @return a query URL for a query and page number for the given sub-search
   * engine.
   * @throws java.net.MalformedURLException
   */
  @Override
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aSESubEngine) throws MalformedURLException, UnsupportedEncodingException
  {
    // http://cp.ah-ha.com/1000.aspx?sc=1&mb=.029&Q=lotto&cid=1000&search=Go%21
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String queryAsString = kSEURL;
    if (aPageNumber == 0)
    {
      // Only page 0 carries the UTF-8 encoded query.
      queryAsString += "/1000.aspx?sc=1&mb=.029&Q=" + query + "&cid=1000&search=Go%21";
    }
    else
    {
      // Any non-zero page number uses the next-page URL found on the last parsed page. It is null
      // until a page has been parsed, and new URL then fails.
      queryAsString = mNextPageURL;
    }

    return new URL(queryAsString);
  }

  /**
   * Extracts the URLs from a page.
   * @param aPage the page from which to extract URLs
   * @param aResult where to add the URLs
   * @param aSEName the sub-search engine name
   * @return true if this is the last page
   * @throws java.lang.Exception
   */
  @Override
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);
    // Stored on the instance before the last-page check, so the next GetQueryURL call with a
    // non-zero page follows it. Concurrent queries on one instance would overwrite each other's
    // link.
    mNextPageURL = GetNext(aPage, aSEName);
    // New results are always reported as true, so the stop decision rests on the count and the
    // next link.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception
  {
    // The Next Page href is host-relative, so the site root is put in front of it.
    return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
  }

  /**
   * Gets all the URLs in a page and adds them to a result array
   * @param aPage the page from which to extract the URLs
   * @param aResult ArrayList where the result will be added
   * @param aSEName the name of the search engine
   * @throws java.lang.Exception
   */
  @Override
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
  {
    // Matches are decoded as UTF-8, the same charset as GetEncoding.
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  /**
   * Checks if there is another page to be read.
   * @param aResultSize the number of results
   * @param aNextPageURL the url of the next page
   * @param aSEName the name of the search engine
   * @param aNewResults true if there where new results on the last open page
   * @return true if there are no more results to be read
   * @throws java.lang.Exception
   */
  @Override
  public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
  {
    // The shared check ends reading on its own terms, or when the last page added nothing.
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
  }

  /**
   * Gets the name of this search engine.
   * @return the name of this search engine.
   */
  @Override
  public String GetName()
  {
    return kName;
  }

  /**
   * Gets the image for this search engine.
   * @return the image for this search engine.
   */
  @Override
  public ImageIcon GetImage(String aSESubEngine)
  {
    ImageIcon image = null;
    if (aSESubEngine == null)
    {
      if (mImage == null)
      {
        mImage = GetImageIcon(kImagePath);
      }
      image = mImage;
    }
    else
    {
      image = mImageObjects.get(aSESubEngine);
      if (image == null)
      {
        image = GetImageIcon(kImagePath);
        mImageObjects.put(aSESubEngine, image);
      }
    }
    return image;
  }

  /**
   * Gets the page's encoding.
   * @return the page's encoding.
   */
  @Override
  public String GetEncoding()
  {
    return "UTF-8";
  }

  @Override
  public String GetImageName(String aSESubEngine)
  {
    return mImagePaths.get(aSESubEngine);
  }

  @Override
  public String GetSubmissionURL(String aSubSearchEngineName)
  {
    // Returns the same submission address for every sub-engine name.
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  @Override
  public String GetGroupParent(String aSubSearchEngineName)
  {
    // Only the name "Google" returns null; every other name returns an empty string, so callers
    // must tell null and "" apart.
    if (aSubSearchEngineName.equals("Google"))
    {
      return null;
    }
    return "";
  }

  @Override
  public String GetDescriptionURL(String aSearchEngineName)
  {
    return "google.html";
  }

  @Override
  public String GetImageURL(String aSearchEngineName)
  {
    return "google.gif";
  }

  private Pattern GetRegExPattern()
  {
    if (mRegEx == null)
    {
      // Compiled once on first use and shared across instances. DOTALL lets ".*?" run across line
      // breaks in the result HTML.
      mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;
  }

  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null)
    {
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNextRegEx;
  }
}
