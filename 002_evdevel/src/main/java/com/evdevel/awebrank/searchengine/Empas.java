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

/**	Empas. */
public class Empas extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
  /* Default results per page used by the search engine*/
  private static final int kDefaultResultsPerPage = 10;
  //All information for the complete search engine.
  private static final String kName = " Empas";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/kr.gif";
  //Information for the subengine.
  private static final String kRegEx = "(?:<li(?:\\s+class='tit')*><dl\\s*><dt(?:\\s+class='fl')*>|<dt>)\\s*<a\\s+href=(?:'|\")(?:\\S*http(?:[:]//|%3a)\\S+[.](?:empas)[.]\\S+?(?:\\:s\\/\\*|[/][*]))*([^<]*?)(?:%3Fkw%3D.*?)*(?:'|\")(?:\\s+class='link\\d+')*\\s+target='*_blank'*";     
  private static Pattern mRegEx = null;
  /**
   * The leading "<html.*" is greedy, so with DOTALL the match settles on the last "next-on" link
   * on the page.
   */
  private static final String kNextRegEx = "<html.*href=(?:'|\")(.*?)(?:'|\")\\s+class='pageFunc\\s+next\\-on'";
  private static Pattern mNextRegEx = null;
  /**
   * Group 1 is the approximate result count shown after "of about".
   */
  private static final String kNoResultsRegEx = "of\\s+about&nbsp;<b>(.*?)</b>"; 
  private static Pattern mNoResultsRegEx = null;  
  private static final String kSEName = "Empas";
  private static final String kSEURL = "http://search.empas.com/search/";
  /**
   * Creates a new instance of Empas
   */
  public Empas()
  {
    // Registers the single sub-engine with language ko, country kr and category gen. Its image
    // path also fills the list in GetSubSearchEngineList.
    AddSubSearchEngine(kSEName, kImagePath, "ko", "kr", false, false, "gen");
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
    // Throws NullPointerException for a name that was never registered; the same holds for the
    // property getters below.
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
    // The list is built once from the registered image-path keys. Sub-engines added later are not
    // reflected.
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
   * engine. The URL is going to be used in the ISearchEngineResults.ExtractResultsFromPage
   * method to extract the number of results.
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
    // The first-page URL is always built with page 0, so the query is encoded afresh and the
    // stored next-page URL is not used.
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
    // Page N begins at (aPageNumber - 1) * 10 + 1, so page 2 gives start=11 and page 3 gives start=21.
    // Pages 0 and 1 never reach this line, so start=1 is never added here.
    urlAsString += "&start=" + (((aPageNumber - 1) * kDefaultResultsPerPage) + 1);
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
   * @throws UnsupportedEncodingException 
   */
  @Override
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aSESubEngine) throws MalformedURLException, UnsupportedEncodingException
  {
    // http://search.empas.com/search/site.html?z=D&q=lotto&a=w&s=s&f=&x=0&y=0
    String query = URLEncoder.encode(aQuery.GetName(), "EUC-KR");
    String queryAsString = kSEURL;
    if (aPageNumber == 0)
    {
      // Only page 0 carries the encoded query; EUC-KR encoding matches the charset the result
      // pages are read in.
      queryAsString += "site.html?z=D&q=" + query + "&a=w&s=s&f=&x=0&y=0";
    }
    else
    {
      // Any non-zero page number returns the next-page URL taken from the last parsed page. It has
      // no query of its own, so pages must be read in order, and it is null before the first
      // ExtractURLsFromPage call.
      queryAsString = mNextPageURL;
    }

    return new URL(queryAsString);
  }

  /**
   * Gets the number of results from the result page of a query.
   * @param aPage the page from where to extract the number of results
   * @param aSEName the sub-search engine name 
   * @return the number of results from the result page of a query.
   * @throws java.lang.Exception
   */
  @Override
  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String numberString = null;
    if (matcher.find())
    {
      numberString = matcher.group(1);
      // The raw captured text, which may hold separators, is handed to GetSearchResults for
      // normalising.
      numberString = GetSearchResults(numberString);
    }
    else
    {
      // A page with no "of about" count gives "0" rather than null, so callers can parse it as a
      // number.
      return "0";
    }
    return numberString;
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
    // The next-page URL is stored on the instance before the last-page check, so the following
    // GetQueryURL call with a non-zero page follows it. Sharing one instance between two running
    // queries would mix their next links.
    mNextPageURL = GetNext(aPage, aSEName);
    // Always passes true for new results, so only the result count and the next link decide
    // whether this is the last page.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception
  {
    // The captured link is relative, so the search base URL is put in front of it.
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
    // Result links are decoded as EUC-KR, the same charset as GetEncoding.
    GetURLs(aResult, aPage, GetRegExPattern(),"EUC-KR");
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
    // Reading stops when the shared check says so or when the last page gave no new results.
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
        // When no sub-engine is named, one shared icon is loaded lazily.
        mImage = GetImageIcon(kImagePath);
      }
      image = mImage;
    }
    else
    {
      image = mImageObjects.get(aSESubEngine);
      if (image == null)
      {
        // Each named sub-engine caches its own icon, even though they all load the same image
        // file.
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
    return "EUC-KR";
  }

  @Override
  public String GetImageName(String aSESubEngine)
  {
    return mImagePaths.get(aSESubEngine);
  }

  private Pattern GetRegExPattern()
  {
    if (mRegEx == null)
    {
      // The pattern is compiled on first use and shared by all instances. DOTALL lets matches span
      // line breaks in the HTML.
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

  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null)
    {
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }
}
