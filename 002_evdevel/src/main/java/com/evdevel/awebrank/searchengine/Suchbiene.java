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

/**
 * Search engine: Suchbiene
 */
public class Suchbiene extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
    ISearchEnginePageN, ISearchEngineParser
{
  /**
   * Default number of results per page. This value is used in estimation of the
   * position for a page number.
   */
  private static final int kDefaultResultsPerPage = 10;
  

  /**
   * The leading space is part of the value returned by GetName.
   */
  private static final String kName = " Suchbiene";
    
  /**
   * Path to the search engine image.
   */
  private static final String kImagePath =
      "com/evdevel/awebrank/searchengine/suchbiene.gif";

  /**
   * Regular expression string for search engine.
   */
  private static final String kRegEx =
      "<td\\s+width=\"93%\"\\s+height=\"20\"><font\\s+face=\"Arial\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";

  /**
   * Compiled lazily by GetRegExPattern and shared by all instances.
   */
  private static Pattern mRegEx;

  /**
   * Regular expression string for searching in search engine the URL for next
   * page.
   */
  private static final String kNextRegEx =
      "<html.*href=\"(.*?)\">N.chste\\s+Seite";

  private static Pattern mNextRegEx;

  /**
   * Regular expression string for searching in search engine the number of results part.
   */
  private static final String kNoResultsRegEx =
     "ergab\\s+(.*?)\\s+Treffer";
  
  private static Pattern mNoResultsRegEx;

  /**
   * Name of the search engine.
   */
  private static final String kSEName = "Suchbiene";

  /**
   * URL of the search engine.
   */
  private static final String kSEURL = "http://www.suchbiene.de/";

  /**
   * Registers the only sub-engine, German language and country. The property getters look it up by
   * this name.
   */
  public Suchbiene()
  {
    AddSubSearchEngine(kSEName, kImagePath, "de", "de", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine)
  {
    return kSEName;
  }

  public String GetCategory(String aSearchEngine)
  {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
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

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
      String aCountry) throws MalformedURLException,
      UnsupportedEncodingException
  {
    // Always builds the first-page URL. Page 0 selects the fixed search URL rather than
    // mNextPageURL.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if (url == null)
      return null;
    // Pages 0 and 1 both map to the first page.
    if (aPageNumber <= 1)
      return url;

    String urlString = url.toString();
    // Page 3 gives "&start=20" (two pages of kDefaultResultsPerPage). This matches the per-page
    // count used by GetPageAproximationForPosition.
    urlString = urlString + "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
    return new URL(urlString);
  }
  
  public int GetPageAproximationForPosition(int aPosition)
  {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
      throws MalformedURLException, UnsupportedEncodingException
  {
    // Encoded as UTF-8 to match GetEncoding.
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String url = kSEURL;
    // Any non-zero page reuses the link stored by the last ExtractURLsFromPage call, so that call
    // must come first.
    if (aPageNumber == 0)
    	url +="suche.php4?string="+query+"&submit.x=0&submit.y=0"; //submit.x, submit.y are form elements
    else
      url = mNextPageURL;
    return new URL(url);
  }
  
  public String ExtractResultsFromPage(String aPage, String aSEName)
      throws Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;
    // No "ergab ... Treffer" text means "0" results, not null.
    if (matcher.find())
    {
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);      
    }
    else
      return "0";
    
    return noResults;
  }
  
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
      String aSEName) throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);
    // Stored after parsing the page, for GetQueryURL with a non-zero page.
    mNextPageURL = GetNext(aPage, aSEName);
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  public String GetNext(String aPage, String aSearchEngineName)
      throws Exception
  {     		
    // The scraped href is resolved against kSEURL, which already ends in '/'.
    return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult,
      String aSEName) throws Exception
  {
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL,
      String aSEName, boolean aNewResults) throws Exception
  {
    // Last page when the base check says so, or when the caller found no new results.
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
  }

  /**
   * Get the local name of the search engine. This name is appended to the
   * language code before getting the properties from the properties file.
   * 
   * @return the local name of this search engine
   */
  public String GetName()
  {
    return kName;
  }

  /**
   * Get the image related to this search engine.
   * 
   * @param aCountry
   *          the country determining the icon used
   * 
   * @return the image related to this search engine
   */
  public ImageIcon GetImage(String aCountry)
  {
    // A null country uses one shared icon. Other countries each cache their own instance of the
    // same image.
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

  /**
   * Get the encoding of the page from this search engine.
   * 
   * @return the encoding
   */
  public String GetEncoding()
  {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngine)
  {
    return mImagePaths.get(aSearchEngine);
  }

  public String GetSubmissionURL(String aSubSearchEngineName)
  {
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  public String GetGroupParent(String aSubSearchEngineName)
  {
    // Returns null only for the exact name "Google".
    if (aSubSearchEngineName.equals("Google"))
      return null;
    // TODO: internationalize it.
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

  /**
   * Get the regular expression pattern from this object.
   * 
   * @return the pattern
   */
  private Pattern GetRegExPattern()
  {
    if (mRegEx == null)
    {
      mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
          | Pattern.CASE_INSENSITIVE);
    }
    return mRegEx;
  }

  /**
   * Get the regular expression pattern for next page from this object.
   * 
   * @return the pattern
   */
  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null)
    {
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL
          | Pattern.CASE_INSENSITIVE);
    }
    return mNextRegEx;
  }
  
  /**
   * Get the regular expression pattern for results from this object.
   * 
   * @return the pattern
   */
  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null)
    {
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL
          | Pattern.CASE_INSENSITIVE);
    }
    return mNoResultsRegEx;
  }
}
