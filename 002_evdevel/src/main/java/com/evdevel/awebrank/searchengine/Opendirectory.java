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
 * One sub search engine is registered in the constructor with French language and country; the
 * property getters below look that name up in mProperties.
 */
public class Opendirectory extends SearchEngine
                            implements ISearchEngine,
                                       ISearchEngine2,
                                       ISearchEngineResults,
                                       ISearchEnginePageN,
                                       ISearchEngineParser
{

    // default results per page
  private static final   int    kDefaultResultsPerPage = 10;

  // name
  private static final String kName    =                  " Opendirectory";

  // path to image
  private static final String kImagePath             = "com/evdevel/awebrank/searchengine/opendirectory.gif";

  // regular expressions
  // TODO: review regular expressions

  // regular expression to extract URLs
  private static final String kRegEx                 =
                         "<table width='100%' border=0 cellpadding=0>\\s+<tr>\\s+<td width=\"100\"\\s+rowspan=\"4\"\\s+valign=\"top\"><a\\s+href=.*?onMouseOver=\"window[.]status='(.*?)';\\s+return\\s+true\"\\s+onMouseOut";
  private static       Pattern mRegEx;

  // regular expression to extract next page
  private static final String kNextRegEx         =
          "<html.*href='(.*?)'><img\\s+src=[^>]*?image/next[.]gif'";
  private static       Pattern mNextRegEx;

  // no results
  private static final String kNoResultsRegEx        = "R.sultats\\s+recherche\\s+[:]\\s+<b>(.*?)</b>";
  private static       Pattern mNoResultsRegEx;

  private static final String kSEName = "Opendirectory";

  private static final String kSEURL = "http://www.opendirectory.fr";
  
  // constructor
  public Opendirectory()
  {
      AddSubSearchEngine(kSEName, kImagePath, "fr", "fr", false, false, "gen");
  }


  /**
   * Get display name
   * @param aSearchEngine
   * @return
   */
  public String GetDisplayName(String aSearchEngine)
  {
      return kSEName;
  }

	/**
	 * Get category for search engine
	 */
	public String GetCategory(String aSearchEngine)
	{
	    // The cast assumes the name was registered through AddSubSearchEngine; an unknown name
	    // returns null from the map and the getter call then throws.
	    SearchEngineProperties prop = mProperties.get(aSearchEngine);
	    return prop.getCategory();
	}

	/**
	 * Get languages for search engine
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	/**
	 * Get countries
	 */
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
        // The list is built once from the image path keys on first call and reused after that.
        if (mSubSearchEngineList == null)
        {
             mSubSearchEngineList = new ArrayList();
             Enumeration en = mImagePaths.keys();
             while (en.hasMoreElements())
             {
                 mSubSearchEngineList.add(en.nextElement());
             }
        }

        return mSubSearchEngineList;
    }    


    /**
     * Gets the nth query URL
     * @param aQuery
     * @param aPageNumber
     * @param aCountry optional Country filter
     * @return Object that describes the query URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
                                                   throws MalformedURLException,
                                                          UnsupportedEncodingException
   {
      // The first-page URL is always built with page 0 here, so it comes from the fixed path and
      // not from mNextPageURL.
      URL url = GetQueryURL(aQuery, 0, aCountry);
      if (url == null)
         return null;

      if (aPageNumber <= 1)
         return url;

      String str = url.toString();
      // From page 2 on, the page number replaces the first-page path suffix, so page 3 turns
      // "/page-1.html" into "/page-3.html".
      str = str.substring(0, str.length() - "/page-1.html".length()) + "/page-" + (aPageNumber) + ".html";

      return new URL(str);
    }


    /**
     * Gets an aproximation of the page a result is on if the result is at a given position
     * @param aPosition
     * @return the page number
     */
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
  

  /**
   * Get query URL
   * @param aQuery
   * @param aPageNumber
   * @param aCountry
   * @return ...
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
                                     throws MalformedURLException,
                                            UnsupportedEncodingException
  {
      String query    = URLEncoder.encode(aQuery.GetName(), "UTF-8");
      String baseUrl  = kSEURL;

      String url;

      if (aPageNumber == 0)
      { // main page
          // The encoded query goes into the path, so page 0 always asks for "page-1.html" of the
          // results for that query.
          url = baseUrl + "/recherche/" + query + "/page-1.html";
      }
      else
      { // next page
          // Any page other than 0 reuses mNextPageURL, which is only set by ExtractURLsFromPage;
          // it must run on the previous page first, and a null value makes the URL constructor
          // throw.
          url = mNextPageURL;
      }

      return new URL(url);
  }


  /**
   * Get search results count.
   * @param aPage
   * @param aSearchEngineName
   * @return
   * @throws Exception
   */
  public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
  {

      // match pattern
      Pattern pattern = GetNoResultsRegExPattern();
      Matcher matcher = pattern.matcher (aPage);

      String result = null;

      // When the results-count text is not found, the count is reported as "0" and not as null.
      if (matcher.find ())
      {
          result = matcher.group(1);

          // extract results count
          result = GetSearchResults(result);
          return result;
      }

      return "0";
  }

	/**
	 * Extract URLsFromPage.
	 * @param aPage
	 * @param aResult
	 * @param aSearchEngineName
	 * @return
	 * @throws Exception
	 */
	public boolean ExtractURLsFromPage(String         aPage,
                                                                    ArrayList      aResult,
                                                                    String         aSearchEngineName
                                     )
		                                                                          throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		// The next-page link must be stored before the last-page check, since both GetQueryURL for
		// later pages and IsLastPage read it.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		return IsLastPage(aResult.size(),mNextPageURL, aSearchEngineName, true);
	}

  /**
   * Extract "Next" from page
   * @param aPage
   * @param aSearchEngineName
   * @return
   * @throws Exception
   */
  public String GetNext(String aPage, String aSearchEngineName) throws Exception
  {
	  // The next-link pattern starts at "<html" with a greedy ".*", so it takes the last "next"
	  // image link on the page.
	  return LastPage(aPage, GetNextRegExPattern());
  }

  /**
   * Extract urls from page.
   * @param aPage
   * @param aResult
   * @param aSearchEngineName
   * @throws Exception
   */
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception
  {
      // get urls
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

	/**
	 * Check if it's last page.
	 * @param aResultSize
	 * @param aNextPageURL
	 * @param aSearchEngineName
	 * @param aUniqueResults
	 * @return true if this is the last page
	 * @throws Exception
	 */
	public boolean IsLastPage(int aResultSize,
		                      String aNextPageURL,
		                      String aSearchEngineName,
                              boolean aUniqueResults)
	                                  throws Exception
	{
		// A page counts as last when the shared check on result count and next URL says so, or
		// whenever non-unique results were asked for.
		return IsLastPage(aResultSize, aNextPageURL) || !aUniqueResults;
	}

  public String GetName()
  {
      return kName;
  }


  public ImageIcon GetImage(String aCountry)
  {
      // With no country, a single shared icon is cached; otherwise one icon is cached per country,
      // each loaded from the same image path.
      if (aCountry == null)
      {
          if (mImage == null)
              mImage = GetImageIcon(kImagePath);

          return mImage;
      }

      ImageIcon ret = mImageObjects.get(aCountry);
      if (ret == null)
      {
          ret = GetImageIcon(kImagePath);
          mImageObjects.put(aCountry, ret);
      }

      return ret;
  }


  /**
   * Get encoding of the search results
   * @return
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

  /**
   * Get the group parent of a sub search engine
   * @return
   */
  public String GetGroupParent(String aSubSearchEngineName)
  {
        // "Google" is the only name that gets a null parent; every other name gets an empty
        // string.
        if (aSubSearchEngineName.equals("Google"))
        {
            return null;
        }
        return "";
  }

  // methods below this point:
  // they are used in Search Engine Properties

  public String GetDescriptionURL(String aSearchEngineName)
  {
      return "google.html";
  }

  public String GetImageURL(String aSearchEngineName)
  {
      return "google.gif";
  }


  // return pattern (lazily initiated)
  private Pattern GetRegExPattern()
  {
      // The pattern is compiled on first use and kept in a static field shared by all instances.
      if (mRegEx == null)
          mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

      return mRegEx;
  }

  // return pattern (lazily initiated)
  private Pattern GetNextRegExPattern()
  {
      if (mNextRegEx == null)
          mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

      return mNextRegEx;
  }

  // return pattern (lazily initiated)
  private Pattern GetNoResultsRegExPattern()
  {
      if (mNoResultsRegEx == null)
          mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

      return mNoResultsRegEx;
  }

}
