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
 * This engine also reads names that may carry a search option; the methods ending in 1 split that
 * option off before calling the plain versions.
 */
public class Optusnet extends SearchEngine
                       implements ISearchEngine,
                                       ISearchEngine2,
                                       ISearchEngineResults,
                                       ISearchEnginePageN,
                                       ISearchEngineParser,
                                       ISearchEngine4
{
    // default results per page
    private static final   int    kDefaultResultsPerPage = 10;

    // name
    private static final String kName    =                 "Optusnet Engines";

    // path to image
    private static final String kImagePath             = "com/evdevel/awebrank/searchengine/optusnet.gif";

    // regular expressions
    // TODO: review regular expressions

    // regular expression to extract URLs
    private static final String kRegEx                 =
	"<li[^<]*?<h3><a\\s+(?:target=\"_blank\"\\s+)*href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(?:record.aspx[?]path=)*(.*?)(?:\"|&amp;&amp;)";
    /**
     * Unlike the other patterns here, this one is kept per instance and is compiled once for each
     * Optusnet object.
     */
    private        Pattern mRegEx;

    // regular expression to extract next page
    private static final String kNextRegEx =
		"<html.*<a\\s+class=\"sb_pagN\"\\s+href=\"([^\"]*?)\"\\s+onmousedown"; 
	private Pattern mNextRegEx;

    // no results
    private static final String kNoResultsRegEx        = 
    		"<span[^>]*?id=\"count\">\\s*\\d+\\-\\d+\\s+\\S+\\s+(.*?)</span>";
    private        Pattern mNoResultsRegEx;

    private static final String kOmitSponsoredRegEx = 
    	"<div\\s+id=\"results\">(.*?)</div>";
    /**
     * This pattern is static, so it is shared by all instances, while the other three are per
     * instance.
     */
    private static Pattern mOmitSponsoredRegEx;

    // there is only one subsearch engine
    private static final String kSEName = "Optusnet";

    // base url
    private static final String kSEURL = "http://search.live.com";

    // constructor
    public Optusnet()
    {
        AddSubSearchEngine(kSEName, kImagePath, "en", "au", true, false, "gen");
    }


    /**
     * Init method.
     */
    public void Init()
    {
        // Country and language settings are filled in from the image path and property maps when
        // the engine is set up.
        InitCountryLanguage(mImagePaths, mProperties);
    }


    /**
     * Get query URL
     */
    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aSearchEngine)
                             throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption op = GetSearchEngineNameAndSearchOption(aSearchEngine);
        // When the name carries no option, the whole string is used as the engine name and the
        // option defaults to 0.
        return GetQueryURL(aQuery, aPageNumber, op == null ? aSearchEngine : op.mSEName, op == null ? 0 : op.mOption);
    }


    /**
     * Gets the nth query URL
     * @param aQuery
     * @param aPageNumber
     * @param aSearchEngine search engine name, possibly with a search option
     * @return Object that describes the query URL
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
   public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSearchEngine)
                                                   throws MalformedURLException,
                                                          UnsupportedEncodingException
   {
       SENameOption op = GetSearchEngineNameAndSearchOption(aSearchEngine);

       return GetQueryURLForPageN(aQuery, aPageNumber, op == null ? aSearchEngine : op.mSEName, op == null ? 0 : op.mOption);
   }

   /**
    * Extract "Next" from page.
    * @param aPage
    * @param aSearchEngineName
    * @return
    * @throws Exception
    */
   public String GetNext1(String aPage, String aSearchEngineName) throws Exception
   {
       return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
   }


   /**
    * Get search results count.
    * @param aPage
    * @param aSearchEngineName
    * @return
    * @throws Exception
    */
   public String ExtractResultsFromPage1(String aPage, String aSearchEngineName) throws Exception
   {
       return ExtractResultsFromPage(aPage, GetSearchEngineName(aSearchEngineName));
   }

   /**
    * Extract urls from page, using the search engine name resolved from <aSearchEngineName>.
    * @param aPage
    * @param aResult
    * @param aSearchEngineName
    * @throws Exception
    */
   public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSearchEngineName)
                                                       throws Exception
   {
       GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSearchEngineName));
   }



    /**
     * Get search engine name.
     * @param aSearchEngine
     * @return
     */
    public String GetDisplayName(String aSearchEngine)
    {
        // The display name takes the first language and first country from the properties, so both
        // arrays must hold at least one entry.
        return AddLanguageCountryToDisplayName(GetDisplayName1(aSearchEngine), 
                        aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }


    public String GetDisplayName1(String aSearchEngine)
    {
        return kSEName;
    }

  /**
   * Get category for search engine
   */
  public String GetCategory(String aSearchEngine)
  {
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
    * @param aQuery query to perform
    * @param aPageNumber page number
    * @param aSearchEngine used search engine
    * @return Object that describes the query URL
    * @throws MalformedURLException
    * @throws UnsupportedEncodingException
    */
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngine)
                                                  throws MalformedURLException,
                                                         UnsupportedEncodingException
   {

       return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngine, 
               SearchEngine.GetSECountryLanguageOption(this, aSearchEngine));
   }
   
  /**
   * Gets the nth query URL
   * @param aQuery
   * @param aPageNumber
   * @param aSearchEngine used search engine
   * @param aOption search option
   * @return Object that describes the query URL
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngine, int aOption)
                                                 throws MalformedURLException,
                                                        UnsupportedEncodingException
 {
     // The first-page URL is always built with page 0, so the page suffix is added to the fixed
     // search URL and not to mNextPageURL.
     URL url = GetQueryURL(aQuery, 0, aSearchEngine, aOption);
     if (url == null)
        return null;

     if (aPageNumber <= 1)
        return url;

     String str = url.toString();
     // Results are offset by ten per page: page 3 appends "&first=20", and pages 1 and below keep
     // the first-page URL.
     str = str + "&first=" + ((aPageNumber-1)*10);
     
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
     * Get query URL.
     * @param aQuery which query to perform
     * @param aPageNumber the nth page
     * @param aSearchEngine which search engine was used
     * @return the URL where the query can be performed
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngine) 
            throws MalformedURLException, UnsupportedEncodingException
    {
        return GetQueryURL(aQuery, aPageNumber, aSearchEngine, 
                SearchEngine.GetSECountryLanguageOption(this, aSearchEngine));
    }
            
    /**
     * Get query URL
     * @param aQuery which query to perform
     * @param aPageNumber the nth page
     * @param aSearchEngine which search engine was used
     * @return the URL where the query can be performed
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngine, int aOption)
                                     throws MalformedURLException,
                                            UnsupportedEncodingException
    {
        String query    = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String baseUrl  = kSEURL;

        String url;

        if (aPageNumber == 0)
        { // main page
            // The market is fixed to en-au; only option 2 adds the rf flag, and any other option
            // value leaves the URL unchanged.
            url = baseUrl + "/results.aspx?q=" + query + "&go=&form=QBRE&mkt=en-au"; 
            // option 2 adds the rf flag to the query
            if (aOption == 2)
                url += "&rf=1";
        }
        else
        { // next page
            // Any page other than 0 reuses mNextPageURL from the last ExtractURLsFromPage call; a
            // null value makes the URL constructor throw.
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
        mNextPageURL = GetNext(aPage, aSearchEngineName);
        return IsLastPage(aResult.size(),mNextPageURL, aSearchEngineName, true);
    }

    public String GetName()
    {
        return kName;
    }


    public ImageIcon GetImage(String aCountry)
    {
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

    /**
     * Get the group parent of a sub search engine
     * @return
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {
          // Every sub search engine of this class reports a null group parent.
          return null;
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

    /**
     * Extract "Next" from page.
     * @param aPage
     * @param aSearchEngineName
     * @return
     * @throws Exception
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // Next page string
        String nextPage = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
        // The market parameter is appended to a found next link; without one the empty string
        // marks the last page.
        return nextPage.length() == 0 ? nextPage : nextPage + "&mkt=en-au";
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
        // When the results block is found, URLs are taken only from inside it, which leaves out
        // links outside that block; without it the whole page is searched.
        Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
        if (matcher.find())
        {
            GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
        }
        else
        {
            // get urls
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        }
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





    // return pattern (lazily initiated)
    private Pattern GetRegExPattern()
    {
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

  // return pattern (lazily initiated)
  private Pattern GetOmitSponsoredRegExPattern()
  {
      if (mOmitSponsoredRegEx == null)
          mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

      return mOmitSponsoredRegEx;
  }

}
