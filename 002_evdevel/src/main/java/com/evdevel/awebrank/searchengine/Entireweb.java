package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * The Entireweb	 SearchEngine allows you to search using the "http://www.entireweb.com" search engine
 */
public class Entireweb extends SearchEngine implements ISearchEngine,ISearchEngine2,ISearchEnginePageN,ISearchEngineParser,ISubmitter{
  //--------------------------------------------------------------------------
  /** The default number results per page*/
  private static final int   kDefaultResultsPerPage = 10;
  /** This search engine's display name */
  private static final String kName = " Entireweb";
  /** The location of the image for this search Engine*/
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/entireweb.gif";
  /** Regular expression Pattern for finding the search results*/
  private static final String kRegEx = "<a\\s+class=\"ewtitle\"\\s+href=\"(.*?)\">";
  /** Regular expression Pattern used to parse the search results*/
  private static Pattern mRegEx;
  /** The regular expression for the next page*/
  private static final String kNextRegEx = "<html.*<a\\s+class=number\\s+href=\"(.*?)\"><img\\s+src=\"[^\"]*?";
  /** Regular expression Pattern used to parse the next page*/
  private static Pattern mNextRegEx;
  //--------------------------------------------------------------------------------
  /** Entireweb search engine URL*/
  private static final String kSEURL = "http://www.entireweb.com";
  //--------------------------------------------------------------------------------
  /**
   * Create a new Entireweb with default properties
   */
  public Entireweb() {
    AddSubSearchEngine("Entireweb",kImagePath,"en","us",false,false,"gen");
  }
    //--------------------------------------------------------------------------------
  /**
   * Returns the display name of the given sub search engine
   * @param aSubSearchEngineName the name of the sub search engine
   * @return the display name
   */
  public String GetDisplayName(String aSubSearchEngineName){
    // Every sub-engine name maps to the same display name, as only one sub-engine is registered.
    return "Entireweb";
  }
  public String GetCategory(String aSearchEngine){
    SearchEngineProperties prop=mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  public String [] GetLanguage(String aSearchEngine){
    SearchEngineProperties prop=mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  public String [] GetCountry(String aSearchEngine){
    SearchEngineProperties prop=mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine){
    SearchEngineProperties prop=mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine){
    SearchEngineProperties prop=mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList(){
    if (mSubSearchEngineList==null){
        mSubSearchEngineList=new ArrayList();
        Enumeration enu=mImagePaths.keys();
        while (enu.hasMoreElements())
          mSubSearchEngineList.add(enu.nextElement());
    }
    return mSubSearchEngineList;
  }
  /**
   * Returns the URL for the next result page for the given query string using
   * the specified country.
   *
   * @param aQuery the query to generate the URL for
   * @param aPageNumber the result page number
   * @param aCountry the name of the search engine in which the search will be done
   * @return URL if no error occurred or null if an error occurred
   *
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException{
      URL url=GetQueryURL(aQuery,0,aCountry);
      if (url==null)
        return null;
      String us=url.toString();
      // The offset assumes 10 per page, e.g. page 3 gives of=20; page 1 adds of=0, and page 0
      // would give a negative offset of -10. n=10 is added again on top of the one already in the
      // first-page URL.
      us=us+"&n=10&of="+(aPageNumber-1)*10;
      return new URL(us);
  }
  /**
   * Estimates the result page for a result with the given position
   *
   * @param aPosition the position where to check
   * @return the corresponding resuult page for the given position
   */
  public int GetPageAproximationForPosition(int aPosition){
      return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
  }
 /**
   * Returns the URL for the given query string using the specified country.
   *
   * @param aQuery the query to generate the URL for
   * @param aPageNumber result page number
   * @param aCountry the name of the search engine in which the search will be done
   * @return URL if no error occurred or null if an error occurred
   *
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURL(Query aQuery,int aPageNumber,String aCountry)  throws MalformedURLException,UnsupportedEncodingException{
    // The query is encoded as UTF-8, matching GetEncoding and the charset passed to GetURLs.
    String query=URLEncoder.encode(aQuery.GetName(),"UTF-8");
    String us=kSEURL;
    // Any page number other than 0 reuses mNextPageURL, which is only set by ExtractURLsFromPage,
    // so pages must be read in order.
    if (aPageNumber==0)
      us=us+"/search0?n=10&q="+query+"&region=";
    else
      us=mNextPageURL;
    return new URL(us);
  }

  /**
   * Extract the result URLs form the given page and add them to the result ArrayList.
   * Stores the URL of the page following this page.
   *
   * @param aPage the result page in which to find URLs
   * @param aResult the search results ArrayList to which to add the URLs
   * @param aCountry the name of the search engine in which the search will be done
   * @return true if nothing more to be added
   * @throws Exception if the thread was canceled
   */
  public boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String aCountry) throws Exception{
      int sizeBefore=aResult.size();
      GetURLsFromPage(aPage,aResult,aCountry);
      // The next link must be stored before IsLastPage runs, and before any later GetQueryURL call
      // for a nonzero page.
      mNextPageURL=GetNext(aPage,aCountry);
      return IsLastPage(aResult.size(),mNextPageURL,aCountry,aResult.size()>sizeBefore);
  }

  /**
    * Returns the next result page for the given page content
    *
    * @param aPage the result page to check
    * @return next page address
    *
    * @throws Exception if the thread is canceled while extracting  the URLs for the next Result Page
    */
  public String GetNext(String aPage, String aCountry) throws Exception{
    // The greedy leading "<html.*" makes the pattern match the last numbered link that is followed
    // by an image, which is the next-page arrow.
    return GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));
  }

  /**
   * Extracts the URLs from the given page
   *
   * @param aPage the page from which the URLs are to be extracted
   * @param aResult the ArrayList that contains the URLs
   * @param aCountry the name of the search engine in which the search will be done
   * @throws Exception if the thread is canceled while extracting URLs
   */
  public void GetURLsFromPage(String aPage,ArrayList aResult,String aCountry) throws Exception{
    GetURLs(aResult,aPage,GetRegExPattern(),"UTF-8");
  }

  /**
   * Return true if it should not try to find other result URLs
   * on other  result pages.
   *
   * @param aResultSize the current number of URLs
   * @param aNextPageURL URL for the next results page if any
   * @param aCountry The name of the search engine from which URLs are obtained
   * @param aNewResults true if new results were obtained
   * @throws Exception If any error occurs
   * @return true if this is the last page
   */
  public boolean IsLastPage(int aResultSize,String aNextPageURL,String aCountry, boolean aNewResults) throws Exception{
    // The search also stops as soon as a page brings no new results, even when a next link exists;
    // ExtractURLsFromPage passes whether the page added any results.
    return IsLastPage(aResultSize,aNextPageURL) || !aNewResults;
  }
  /**
   * Returns this search engine's name
   *
   */
  public String GetName(){
    return kName;
  }

  /**
   * Gets the image associated with this search engine
   *
   */
  public ImageIcon GetImage(String aCountry){
    // A null country uses the shared mImage; any other country caches its own icon instance loaded
    // from the same path.
    if (aCountry==null){
        if (mImage==null)
            mImage=GetImageIcon(kImagePath);
        return mImage;
    }
    ImageIcon image=mImageObjects.get(aCountry);
    if (image==null){
        image=GetImageIcon(kImagePath);
        mImageObjects.put(aCountry,image);
    }
    return image;
  }
  /**
   * Returns the encoding used by this search engine
   */
  public String GetEncoding(){
    return "UTF-8";
  }


    /**
     * Gets the name of the image associated with this sub search engine
     *
     */
    public String GetImageName(String aSearchEngine){
    return mImagePaths.get(aSearchEngine);
  }

  /**
   * Returns the URL where you can submit your pages for inclusion in the
   * search engine results.
   */
    public String GetSubmissionURL(String aSubSearchEngineName){
    return "http://www.entireweb.com/submit_site/";
  }

  /**
   * Return if this sub search engin is a group parent
   * @param aSubSearchEngineName the name of the sub search engine
   * @return the name of the search engine which is the parent or null
   */
    public String GetGroupParent(String aSubSearchEngineName){
    return null;
  }

  /**
   * Returns the file name containing the description for this search engine.
   */
  public String GetDescriptionURL(String aSearchEngineName){
      return "entireweb.html";
  }

  /**
   * Returns the file name containing the image for this engine
   */
  public String GetImageURL(String aSearchEngineName){
      return "entireweb.gif";
  }
  /**
   * Returns the Pattern used to search for results
   */
  private Pattern GetRegExPattern(){
    if (mRegEx==null)
      mRegEx=Pattern.compile(kRegEx,Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
    return mRegEx;
  }

  /**
   * Returns the Pattern used to search for the next result page
   */
  private Pattern GetNextRegExPattern(){
    if (mNextRegEx==null)
      mNextRegEx=Pattern.compile(kNextRegEx,Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
    return mNextRegEx;
  }


}
