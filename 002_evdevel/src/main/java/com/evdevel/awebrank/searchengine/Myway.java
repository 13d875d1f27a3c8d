package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Implment the search engine <a href=http://www.myway.com>Myway</a>.
 */
public class Myway extends SearchEngine implements ISearchEngine,
    ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
    ISearchEngineParser {

  private static final int kDefaultResultsPerPage = 10;

  private Hashtable mRegExResults;

  //search engine's human-readable name
  private static final String kName = " Myway";

  // The regular expression used to omit the sponsored links
  private static final String kOmitSponsoredRegEx = "<html.*span\\s+class=\"title\">\\s+Web\\s+Results(.*?)<span\\s+class=\"title\">Sponsored\\s+Links</span><br\\s+/>";

  // standard variable
  private static Pattern mOmitSponsoredRegEx = null;

  // search engine's base URL,for search query
  private static final String kSEURL = "http://search.myway.com/search/";

  // The regular expression used to isolate URLs.
  private static final String kRegEx =
      "class=\"uri\">(.*?)</a>\\s+<br\\s+/><br\\s+/>";

  //standard variable
  private static Pattern mRegExPattern = null;

  // The regular expression used to find the next results page.
  private static final String kNextRegEx =
      "<html.*href=\"([^>]*?)\"\\s+id=\"pn_next\"";

  //standard variable
  private static Pattern mNextRegExPattern = null;

  // The regular expression that extracts the total number of query results
  private static final String kNoResultsRegEx =
      "Web\\s+Results\\s+\\d+-\\d+\\s+of\\s+(.*?)[.]";

  // Standard variable
  private static Pattern kNoResultsRegExPattern = null;

  public Myway() {

    // Registers the single sub-engine; its key matches the "za" fallback used for the result-count
    // pattern.
    AddSubSearchEngine("Myway", "com/evdevel/awebrank/searchengine/za.gif",
        "en", "za", false, false, "gen");

    InitHashRegEx();

  }

  public String GetDisplayName(String aSearchEngine) {

    return "Myway";
  }

  public String GetCategory(String aSearchEngine) {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  public String[] GetLanguage(String aSearchEngine) {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  public String[] GetCountry(String aSearchEngine) {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine) {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine) {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList() {
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      // The list is built once from the image-path keys and cached; sub-engines added afterwards
      // do not appear.
      Enumeration keys = mImagePaths.keys();
      while (keys.hasMoreElements()) {
        mSubSearchEngineList.add(keys.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
      throws MalformedURLException, UnsupportedEncodingException {
    // Always builds the first-page URL, so the stored next-page URL is ignored and paging rests
    // only on the appended start index.
    URL url = GetQueryURL(aQuery, 0,aCountry);
    if (url == null) {
      return null;
    }

    String urlString = url.toString();
    // The start index is one-based: page 1 gives 1, page 3 gives (3-1)*10+1 = 21. Page 0 or below
    // yields 0 or a negative index, so callers must pass at least 1.
    urlString += "&andy=" + ((aPageNumber - 1) * kDefaultResultsPerPage + 1);

    return new URL(urlString);

  }

  public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery,int aPageNumber, String aCountry) throws
      MalformedURLException, UnsupportedEncodingException {

      String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
      String url = kSEURL;
      if (aPageNumber == 0) {
        url += "AJmain.jhtml?ptnrS=mw&type=w&searchfor=" + query + "&st=site";
      }
      else {
        // Any page number other than 0 appends the URL stored by the last ExtractURLsFromPage
        // call, so pages must be fetched in order and on the same instance; before any extraction
        // it is whatever the base class holds.
        url += mNextPageURL;
      }
      return new URL(url);
    }


    /**
     * Extract results number from a page, for the given query
     * @param aPage          page to extract from
     * @param aSEName         search engine name
     * @return                the number of results
     * @throws Exception
     */
    public String ExtractResultsFromPage(String aPage,
                                       String aSEName) throws Exception {
     //control variable
     String result = null;
     boolean bSearchResult = false;

     //find the regExp result
     Pattern pattern = GetHashRegExResults(aSEName);
     Matcher matcher = pattern.matcher(aPage);

     // find results matches
     if(matcher.find()){
       result = matcher.group(1);
       bSearchResult = true;
       result = GetSearchResults(result);
     }

     // A page with no result count yields "0" instead of null.
     if(bSearchResult)
     return result;
     else
     return "0";
   }


      /**
       * Extract URLs from a page, for the given query
       * @param aPage          page to extract from
       * @param aResult        Array with URLs extracted
       * @param aSEName        search engine name
       * @return boolean       true if it's the last page
       * @throws Exception
       */
      public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
                                         String aSEName) throws Exception {

        // This path parses the whole page, sponsored links included, unlike GetURLsFromPage which
        // first cuts the page down to the web-results section.
        GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
        // The stored link is used unprefixed by GetQueryURL, which appends it to the base URL;
        // GetNext instead prefixes it through GetNextWithPrefix.
        mNextPageURL = LastPage(aPage, GetNextRegExPattern());
        // An empty next-page link marks the last page; LastPage must return an empty string rather
        // than null, or length() throws here.
        boolean lastPage = mNextPageURL.length() == 0;
        // A page that offers a next link but yields no URLs counts as a parse failure, not as the
        // end of the results.
        if (!lastPage && aResult.size() == 0) {
          throw new Exception("Empty result array.");
        }
        return lastPage;

      }


   public String GetName() {

     return kName;
   }

   public ImageIcon GetImage(String aCountry) {

     if (aCountry == null) {
      if (mImage == null) {
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");
      }
      return mImage;
    }
    // Images are cached per country; every country gets the same icon file.
    ImageIcon image = mImageObjects.get(aCountry);
    if (image == null) {
      image = GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");
      mImageObjects.put(aCountry, image);
    }
    return image;
   }



   public String GetEncoding() {
    return "UTF-8";
   }

   /**
    * Initialize the Hashtable that will be used as structure
    * where we store each search engine and their regExpResults
    */
   private void InitHashRegEx(){

     mRegExResults = new Hashtable();

     // Only "za" is registered, so every lookup in GetHashRegExResults resolves to this pattern.
     mRegExResults.put("za",GetNoResultsRegExPattern());


   }

   /**
    * Returns the regExp used to find search results for this search engine
    * @param aSearchEngineName
    * @return
    */
   public Pattern GetHashRegExResults(String aSearchEngineName){

       //control variable
       String country = null;

       // A dotted name is looked up through its properties and its first country is used; a name
       // with no dot, or a country with no pattern in the table, falls back to "za".
       if(aSearchEngineName.indexOf(".") != -1)
         country =  GetCountry(aSearchEngineName)[0];
       else
         country = "za";

       Pattern result = (Pattern)mRegExResults.get(country);

       if(result == null){
         return (Pattern)mRegExResults.get("za");
       }

       return result;
   }

   public String GetImageName(String aSearchEngine){
     return mImagePaths.get(aSearchEngine);
   }

   /**
    * Get the next page URL.
    * @param aPage the content of the page for which we need to calculate the
    *              next page.
    * @param aSearchEngineName The name of the sub search engine that corresponds
    *                          to the page.
    * @return the URL for the next page, or and empty sting
    * if there is no next page.
    * @throws Exception If an error occures.
    */
   public String GetNext(String aPage, String aSearchEngineName) throws Exception {

     String nextUrl = GetNextWithPrefix(kSEURL,LastPage(aPage,
         GetNextRegExPattern()));

     if(nextUrl == null || nextUrl.length() == 0){
       nextUrl = "";
     }

     return nextUrl;
   }
   /**
    * Get the URLs from a page based on the specific query.
    * @param aPage the content of the page to be parsed
    * @param aResult the array where to put the results.
    *                The current content of this array is not removed.
    * @param aSEName the search engine name
    * @throws Exception If an error occurs.
    */
   public void GetURLsFromPage(String aPage, ArrayList aResult,
                               String aSEName) throws Exception{

     Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
    // we omit sponsored links for pages that have some
    if(matcher.find()){
          // Group 1 holds only the text between the web-results title and the sponsored-links
          // title, so links after that heading are not collected.
          GetURLs(aResult,matcher.group(1) , GetRegExPattern(), GetEncoding());
    }
    else{
      GetURLs(aResult,aPage , GetRegExPattern(), GetEncoding());

    }

   }
   /**
   * Verify if it's the last page, given the results of the current page.
   * @param aResultSize the size of the result array.
   * @param aNextPageURL the next page URL.
   * @param aSEName The sub search engine name.
   * @param aNewResults TRUE if there are new results.
   * @throws Exception If any error occured
   */
  public boolean IsLastPage(int aResultSize, String aNextPageURL,
                            String aSEName, boolean aNewResults) throws
      Exception {

    return IsLastPage(aResultSize, aNextPageURL);

  }

  // method that compiles the omit sponsored links
  private Pattern GetOmitSponsoredRegExPattern() {
    // Lazy static initialisation with no locking; concurrent first calls may compile twice, which
    // is harmless since each compile gives an equivalent pattern.
    if (mOmitSponsoredRegEx == null) {
      mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,
                                         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return mOmitSponsoredRegEx;

  }
    // return the standard pattern
   private Pattern GetRegExPattern() {
   if (mRegExPattern == null) {
     mRegExPattern = Pattern.compile(kRegEx,
                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
   }

   return mRegExPattern;
 }

   // return the standard pattern
   private Pattern GetNextRegExPattern() {
    if (mNextRegExPattern == null) {
      mNextRegExPattern = Pattern.compile(kNextRegEx,
                                         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNextRegExPattern;
  }

  // compiles the no result regExp
  private Pattern GetNoResultsRegExPattern() {
    // DOTALL lets the count text span line breaks; group 1 is the text after "of" up to the first
    // period.
    if (kNoResultsRegExPattern == null) {
      kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx,
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    return kNoResultsRegExPattern;

  }

}
