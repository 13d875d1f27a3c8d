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
 * Implements the Mywebsearch search engine.
 */
public class Mywebsearch extends SearchEngine
                                implements ISearchEngine, ISearchEngine2,
		                           ISearchEngineResults,
		                           ISearchEnginePageN, ISearchEngineParser
{

  /**
   * the number of results on each page
   */
  private static final int kDefaultResultsPerPage = 10;

  /**
   * the human-readable name of the search engine
   */
  private static final String kName = "Mywebsearch Engines";
  /**
   * The regular expression used to isolate URLs.
   */
  private static final String kRegEx =
      "<br\\s+/>\\s+<a\\s+href=\"[^>]*?class=\"uri\">(.*?)</a>";
  private static Pattern mRegEx = null;
  /**
   * The regular expression used to find the next results page.
   */
  private static final String kNextRegEx =
      "<html.*href=\"\\S+redirect=(.*?)\"\\s+id=\"pn_next\"";
  private static Pattern mNextRegEx = null;
  /**
   * The regular expression that extracts the total number of query results
   */
  private static final String kNoResultsRegEx =
      "Results\\s+\\d+-\\d+\\s+of\\s+(.*?)[.]";
  private static Pattern mNoResultsRegEx = null;

  // static constants for subSearchEngines
  private static final String kMywebsearchAsk = "Mywebsearch.ask";
  private static final String kMywebsearchGoogle = "Mywebsearch.google";
  private static final String kMywebsearchYahoo = "Mywebsearch.yahoo";
  private static final String kMywebsearchLooksmart = "Mywebsearch.looksmart";

  // search engine's base URL,for search query
  private static final String kSEURL = "http://search.mywebsearch.com/mywebsearch/";


  // constructor
  public Mywebsearch() {
    // we create sub search engine for Mywebsearch
    AddSubSearchEngine(kMywebsearchAsk, "com/evdevel/awebrank/searchengine/us.gif",
                       "en", "uk", false, false, "gen");
    // All four sub-engines share the same icon, language, country and category; only the key
    // differs.
    AddSubSearchEngine(kMywebsearchGoogle, "com/evdevel/awebrank/searchengine/us.gif",
                       "en", "uk", false, false, "gen");
    AddSubSearchEngine(kMywebsearchYahoo, "com/evdevel/awebrank/searchengine/us.gif",
                       "en", "uk", false, false, "gen");
    AddSubSearchEngine(kMywebsearchLooksmart, "com/evdevel/awebrank/searchengine/us.gif",
                       "en", "uk", false, false, "gen");
  }

  // method that return the display name
  public String GetDisplayName(String aSearchEngine) {
        // control variable
    String displayName = null;

    // "this." reaches a static constant; the comparison is the same as the unqualified ones below.
    if(aSearchEngine.equals(this.kMywebsearchAsk))
      return "MyWebSearch (Ask)";

   if(aSearchEngine.equals(this.kMywebsearchGoogle))
         return "MyWebSearch (Google)";

     if (aSearchEngine.equals(kMywebsearchYahoo))
         return "MyWebSearch (Yahoo)";

     if (aSearchEngine.equals(kMywebsearchLooksmart))
         return "MyWebSearch (Looksmart)";

     // Any name other than the four sub-engine keys returns null.
     return displayName;

  }

  // method that get category for the given search engine
  public String GetCategory(String aSearchEngine) {
     SearchEngineProperties prop = mProperties.
                                     get(aSearchEngine);
     return prop.getCategory();
  }

  // method that return the languages for the given search engine
  public String[] GetLanguage(String aSearchEngine) {

    SearchEngineProperties prop = mProperties.
                                    get(aSearchEngine);
    return prop.getLanguage();
  }

    // method that return search engine countries
    public String[] GetCountry(String aSearchEngine) {
       SearchEngineProperties prop = mProperties.
                                       get(aSearchEngine);
       return prop.getCountry();

    }

    // method that return true if are not international search
    public boolean GetSearchInCountry(String aSearchEngine) {
      SearchEngineProperties prop = mProperties.
                                       get(aSearchEngine);
      return prop.isSearchInCountry();
    }

    // method that return true if are not international search
    public boolean GetSearchInLanguage(String aSearchEngine) {
      SearchEngineProperties prop = mProperties.
                                       get(aSearchEngine);
      return prop.isSearchInLanguage();
    }

    // method that get any sub engines that has
    public ArrayList GetSubSearchEngineList() {
      // Built once from the image-path keys and then cached.
      if(mSubSearchEngineList == null){
       mSubSearchEngineList = new ArrayList();
       Enumeration keys = mImagePaths.keys();
       while(keys.hasMoreElements()) {
         mSubSearchEngineList.add(keys.nextElement());
       }
     }
     return mSubSearchEngineList;
  }

  // method that get the query URL for a page
  public URL GetQueryURLForPageN(Query query, int pageNr, String aCountry)
                                throws MalformedURLException,
                                       UnsupportedEncodingException {
      URL url = GetQueryURL(query, 0,aCountry);
      if (url == null) {
        return null;
      }
      // Page 1 and anything below it reuse the first-page URL, which already carries pn=1.
      if (pageNr <= 1) {
        return url;
      } // the url for the next pages is the same with the first page's, with
        // one change: "&pn=1" becomes "&pn=index" where index is th number of the page
      String urlString = url.toString();

      // The pn=1 already in the first-page URL is replaced, so only one pn parameter is sent.
      urlString = urlString.replaceFirst("&pn=1&", "&pn=" + pageNr + "&");
      return new URL(urlString);
    }

    // methods that get the page approximation for a position
    public int GetPageAproximationForPosition(int position){
      return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    // method the returns the query URL for a given query
   public URL GetQueryURL(Query query ,int pageNr, String aCountry)
              throws MalformedURLException,UnsupportedEncodingException
    {
       String queryS = URLEncoder.encode(query.GetName(),
                                          "UTF-8");
       String url = kSEURL;

       if(pageNr == 0){
         // The sub-engine name, not a country, picks the URL. A name matching none of the four
         // leaves only the base URL, and a null name throws a NullPointerException.
         if (aCountry.equals(kMywebsearchAsk))

             url += "AJweb.jhtml?" +
             "pg=AJmain&" +
             "action=click&" +
             "searchfor=" + queryS + "&" +
             "pn=" + 1 + "&" +
             "tpr=&" +
             "st=site&" +
             "ptnrS=&" +
             "ct=PN";
         else if (aCountry.equals(kMywebsearchGoogle))
             url += "GGweb.jhtml?" +
             "pg=GGmain&" +
             "action=click&" +
             "searchfor=" + queryS + "&" +
             "pn=" + 1 + "&" +
             "tpr=&" +
             "st=site&" +
             "ptnrS=&" +
             "ct=PN";
         else if (aCountry.equals(kMywebsearchYahoo))
             url += "AWweb.jhtml?" +
             "pg=AWmain&" +
             "action=click&" +
             "searchfor=" + queryS + "&" +
             "pn=" + 1 + "&" +
             "tpr=&" +
             "st=site&" +
             "ptnrS=&" +
             "ct=PN";
         else if (aCountry.equals(kMywebsearchLooksmart))
             url += "LSweb.jhtml?" +
             "pg=LSmain&" +
             "action=click&" +
             "searchfor=" + queryS + "&" +
             "pn=" + 1 + "&" +
             "tpr=&" +
             "st=site&" +
             "ptnrS=&" +
             "ct=PN";
   }
   else{
    // Replaces the base URL entirely: GetNext already prefixed it. Before any extraction
    // mNextPageURL is whatever the base class holds, so the first request must use page 0.
    url = mNextPageURL; // otherwise the stored next page URL is used
  }

   return new URL(url);

  }


  /**
   * Extract results number from a page, for the given query
   * @param aURLPage       page to extract from
   * @param aSEName         search engine name
   * @return                the number of results
   * @throws Exception
   */
 public String ExtractResultsFromPage(String aURLPage,
                                      String aSEName) throws Exception {
   //control variable
   String result = null;

   // One pattern serves all four sub-engines, so aSEName has no effect on the count.
   Pattern pattern = GetNoResultsRegExPattern();
   Matcher matcher = pattern.matcher(aURLPage);

   if(matcher.find()){
       // we extract the number of results from the regexp result
       result =  matcher.group(1);
       // we pass the number of result for formatting
       result = GetSearchResults(result);
       return result;
   }

   // A page with no result count yields "0" instead of null.
   return "0";
 }



  /**
   * Extract URLs from a page, for the given query
   * @param aURLPage       page to extract from
   * @param aResult        Array with URLs extracted
   * @param aSEName        search engine name
   * @return boolean       true if it's the last page
   * @throws Exception
   */
  public boolean ExtractURLsFromPage(String aURLPage, ArrayList aResult,
                                     String aSEName) throws Exception {
     // we extract the URL's from the page

      GetURLsFromPage(aURLPage, aResult, aSEName);

     // we extract the next url
     // this is done by get next

      mNextPageURL = GetNext(aURLPage, aSEName);

     //and finally we return if it's the last page or not

      return IsLastPage(aResult.size(),mNextPageURL, aSEName, true);

  }

      /**
    * Get the next page URL.
    * @param aPage the content of the page for which we need to calculate the
    *              next page.
    * @param aSearchEngineName The name of the sub search engine that corresponds
    *                          to the page.
    * @return the URL for the next page
    * @throws Exception If an error occures.
    */
   public String GetNext(String aPage, String aSearchEngineName) throws
      Exception {

      String next = null;

      next = GetNextWithPrefix(kSEURL,
                               LastPage(aPage,
                                        GetNextRegExPattern()));

    if(next != null)
      next = next.replaceFirst("[.]jhtml&", ".jhtml?");


    return next;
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
                               String aSEName) throws Exception {

      // Results are appended, so URLs from earlier pages stay in aResult and its size grows across
      // pages.
      GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());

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

   // Passing false for aNewResults forces last-page, which stops paging when a page added nothing
   // new. ExtractURLsFromPage always passes true.
   return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
  }


  /**
   * Get the search engine name (human readable).
   * @return The name.
   */
  public String GetName(){    return kName;}

  /**
   * Get the search engine's image.
   *
   * @param aCountry The country for which to return the image.
   * @return the image (flag).
   */
  public ImageIcon GetImage(String aCountry)
  {
    // if there is no country, use a global engine image
    if (aCountry == null) {
      if (mImage == null) {
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
      }
      return mImage;
    }
    // Images are cached per key, and every key gets the same icon file.
    ImageIcon image = mImageObjects.get(aCountry);

    // if the image not already found, create one
    if (image == null) {
      image = GetImageIcon("com/evdevel/awebrank/searchengine/us.gif");
      mImageObjects.put(aCountry, image);
    }
    return image;
  }

  /**
   * Get the encoding required by the search engine.
   *
   * @return The encoding associated with the search engine.
   */

  public String GetEncoding(){    return "UTF-8";}

  /**
   * Get the image path of the given search engine
   * @param aSearchEngine
   * @return
   */
  public String GetImageName(String aSearchEngine) {
    return mImagePaths.get(aSearchEngine);
  }


  /**
   * Get the submission URL for a given engine.
   * @param aSubSearchEngineName name of submission URL
   * @return the submission URL, for sub searthc engine
   */
  public String GetSubmissionURL(String aSubSearchEngineName){

    // Every sub-engine shares the same submission URL; the argument is not used.
    return "http://www.google.com/addurl/?continue=/addurl";

  }

  /**
   * Returns the aSubSearchEngineName's parent
   * @param aSubSearchEngineName
   * @return null for "Google", otherwise an empty string
   */
  public String GetGroupParent(String aSubSearchEngineName){
    // Only the exact name "Google" has no parent; all other names, including the four sub-engine
    // keys, get an empty string.
    if(aSubSearchEngineName.equals("Google"))
      return null;
    else
      return "";
  }

  /**
   * Get the URL of the page with description of searchEngineName
   * @param SearchEngineName
   * @return
   */
  public String GetDescriptionURL(String SearchEngineName){

   return "mywebsearch.html";

  }

  /**
   * Get the image URL
   * @param aSearchEngineName
   * @return the name of the image
   */
  public String GetImageURL(String aSearchEngineName){
   return "mywebsearch.gif";


  }

         // regExp section
         // methods that return the aproiate regExp pattern
         private Pattern GetRegExPattern(){
             // Lazy static initialisation with no locking; a duplicate compile on a race gives an
             // equivalent pattern.
             if(mRegEx == null)
             mRegEx = Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

             return mRegEx;
         }

         private Pattern GetNextRegExPattern(){
             if(mNextRegEx == null)
             mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE |
                                                     Pattern.DOTALL);
             return mNextRegEx;
         }

         private Pattern GetNoResultsRegExPattern(){
             if(mNoResultsRegEx == null)
             mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE |
                                                               Pattern.DOTALL);

             return mNoResultsRegEx;

         }

}
