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
 * The EniroEngine SearchEngine allows you to search using the "http://www.eniro.se" search engine in multiple countries
 */
public class Eniro extends SearchEngine implements ISearchEngine,ISearchEngine2,ISearchEngineResults,ISearchEnginePageN,ISearchEngineParser,ISubmitter,ISearchEngine4{
  //--------------------------------------------------------------------------
  /** The default number results per page*/
  private static final int   kDefaultResultsPerPage = 10;
  /** This search engine's display name */
  private static final String kName = "Eniro Engines";
  /** The location of the image for this search engine*/
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/eniro.gif";
    /** Regular expression Pattern for search results*/
  private static final String kRegEx = "(?:<ul[^>]*?>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)\"";

  //--------------------------------------------------------------------------
  /** Regular expression Pattern used to parse the search results*/
  private static Pattern mRegEx;
    /** Regular expression for obtaining the next page on the results for the "Eniro" search engine*/
  private static final String kNextRegEx = "<html.*href=\"(.*?)\">N&auml;sta\\s+&raquo;";
  //--------------------------------------------------------------------------
  /** Regular expression Pattern used to obtain the Pattern or obtaining the next page*/
  private static Pattern mNextRegEx;
  /** Regular expression for obtaining the number of results from the "Eniro" search engine */
  private static final String kNoResultsRegEx = "Webben\\s+<a\\s+id=\"web\\-hits\\-header\"[^>]*?>\\s*(.*?)\\s+tr&auml;ffar</a>";
  //--------------------------------------------------------------------------
  /** Regular expression Pattern for obtaining the number of results from the "Eniro" search engine  */
  private static Pattern mNoResultsRegEx;
  /** Regular expression for obtaining the number of results from the "Eniro Finland" search engine */
  private static final String kNoResultsRegExFi = "class=\"result\\s+clearfix\">\\s+<h2>\\s+(.*?)\\s+osumaa";
  //--------------------------------------------------------------------------
  /** Regular expression used to obtain the pattern for obtaining the number of results from the "Eniro Finland" search engine  */
  private static Pattern mNoResultsRegExFi;
  /** Regular expression for obtaining the next page on the results for the "Eniro Denmark" search engine */
  private static final String kNextRegExDK = "<html.*href=\"(.*?)\"><span\\s+class=\"next\">";
  //--------------------------------------------------------------------------
  /** Regular expression used to obtain the pattern for obtaining the next page on the results for the "Eniro Denmark" */
  private static Pattern mNextRegExDK;
  /** Regular expression for obtaining the number of results from the "Eniro Denmark" search engine */
  private static final String kNoResultsRegExDk = "class=\"result\\s+clearfix\">\\s+<h2>\\s+(.*?)\\s+resultater";
  //--------------------------------------------------------------------------
  /** Regular expression used to obtain the pattern for obtaining the number of results from the "Eniro Denmark" search engine */
  private static Pattern mNoResultsRegExDk;
    /** Regular expression Pattern for omitting the sponsored links*/
  private static final String kOmitSponsoredRegEx = "<div\\s+id=\"web[-]hits\">(.*?)(?:<div\\s+class=\"paging\">|<div\\s+class=\"sponsored[-]links\\s+sponsored[-]links[-]bottom\">)";
  /**
   * Compiled lazily by GetOmitSponsoredRegExPattern; group 1 is the organic hit list between the
   * web-hits block and either the paging block or the bottom sponsored block, so sponsored links
   * after it are never parsed as results.
   */
  private static Pattern mOmitSponsoredRegEx;
  //--------------------------------------------------------------------------
    /**Eniro search engine URL*/
    private static final String kSEURL = "http://www.eniro.se";
    /**Eniro Finland search engine URL*/
    private static final String kSEURLFi = "http://www.eniro.fi";
    /**Eniro Denmark search engine URL*/
    private static final String kSEURLDk = "http://www.eniro.dk";

  //--------------------------------------------------------------------------
    /** Sub-search engine name for Eniro*/
    private static final String kEniro = "Eniro";
    /** Sub-search engine name for Eniro Finland*/
    private static final String kEniroFinland = "Eniro.fi";
    /** Sub-search engine name for Eniro Denmark*/
    private static final String kEniroDenmark = "Eniro.dk";

  //--------------------------------------------------------------------------------
  /**
   * Create a new Eniro with default properties
   */
  public Eniro() {
      // add the sub search engines associated with this search engine
      AddSubSearchEngine(kEniro,kImagePath,"sv","se",false,false,"gen");
      // Finland and Denmark are registered with searchInLanguage true while the Swedish engine has
      // both flags false; the sub-engine names contain a dot, which GetDisplayName1 uses to tell
      // them from the general engine.
      AddSubSearchEngine(kEniroFinland,"com/evdevel/awebrank/searchengine/fi.gif","fi","fi",false,true,"gen");
      AddSubSearchEngine(kEniroDenmark,"com/evdevel/awebrank/searchengine/dk.gif","da","dk",false,true,"gen");
  }
  //--------------------------------------------------------------------------------
  /**
   * Initialize this engine
   */
  public void Init() {
    // Must run before any lookup through mProperties, since the getters below cast the map entry
    // without a null check and would throw for an engine that was never registered.
    InitCountryLanguage(mImagePaths,mProperties);
  }
    //--------------------------------------------------------------------------------
  /**
   * Returns the URL for the given query string, resolving the search engine name
   * and search option from the given country
   *
   * @param aQuery query to generate the URL for
   * @param aPageNumber the result page number
   * @param aCountry the name of the search engine in which to do the search
   * @return URL if no error occurred or null if an error occurred
   *
   * @throws MalformedURLException
   */
    public URL GetQueryURL1(Query aQuery,int aPageNumber,String aCountry)  throws MalformedURLException,UnsupportedEncodingException{
        // When the country name does not resolve to a sub-engine, the raw country string is used
        // as the engine name with option 0, which selects the plain web search URL rather than the
        // local one.
        SENameOption se = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery,aPageNumber,(se==null)?aCountry:se.mSEName,(se==null)?0:se.mOption);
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
  public URL GetQueryURLForPageN1(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException{
      SENameOption se = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURLForPageN(aQuery,aPageNumber,(se==null)?aCountry:se.mSEName,(se==null)?0:se.mOption);
  }

    /**
     * The country name is mapped to the sub-engine name first, because GetNext compares against
     * the sub-engine names such as "Eniro.fi", not against country names.
     */
    public String GetNext1(String aPage,String aCountry) throws Exception {
      return GetNext(aPage,GetSearchEngineName(aCountry));
    }

    public String ExtractResultsFromPage1(String aPage,String aCountry) throws Exception{
      return ExtractResultsFromPage(aPage,GetSearchEngineName(aCountry));
    }

    public void GetURLsFromPage1(String aPage,ArrayList aResult,String aCountry) throws Exception{
      GetURLsFromPage(aPage,aResult,GetSearchEngineName(aCountry));
    }

    public String GetDisplayName(String aSearchEngine){
    // The language and country arrays are read at index 0 only, so each sub-engine is expected to
    // have at least one of each registered.
    String displayName=GetDisplayName1(aSearchEngine);
        // add the country and the language to the display name
        return AddLanguageCountryToDisplayName(displayName,aSearchEngine,GetLanguage(aSearchEngine)[0],GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine){
    String displayName=null;
    //try to put in the display name only the name of the general search engine Ex.if you have Google Portugal, display just Google
    if (kName.startsWith(" ")){
      // kName here is "Eniro Engines", so this branch is not taken; the else branch cuts at the
      // first space and yields "Eniro".
      displayName=kName.substring(1);
    }else{
      displayName=kName.substring(0,kName.indexOf(" "));
    }
    // A dot in the name marks a sub-engine such as "Eniro.fi"; the plain "Eniro" engine has no dot
    // and keeps its own name as the display name.
    if (aSearchEngine.indexOf(".")!=-1) //if a sub-search engine
      displayName=GetDisplayName(displayName,GetCountry(aSearchEngine)[0]);
    else //general search engine
      displayName=aSearchEngine;
      return displayName;
  }

  public String GetCategory(String aSearchEngine){
    // Each of these getters throws a NullPointerException for a name that was not added through
    // AddSubSearchEngine, because the map lookup result is used unchecked.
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
    // Built once from the image path keys and cached, so sub-engines added after the first call
    // will not appear; the order follows the Enumeration, not registration order.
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
      int option=SearchEngine.GetSECountryLanguageOption(this,aCountry);
      return GetQueryURLForPageN(aQuery,aPageNumber,aCountry,option);
  }

  /**
   * Returns the URL for the next result page for the given query string using
   * the specified country and option.
   *
   * @param aQuery the query to generate the URL for
   * @param aPageNumber the result page number
   * @param aCountry the name of the search engine in which the search will be done
   * @param aOption the option used. If search in the same country and language a different URL is returned
   * @return URL if no error occurred or null if an error occurred
   *
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry,int aOption) throws MalformedURLException,UnsupportedEncodingException{
      // The first page URL is always rebuilt from the query with page 0, so later pages do not
      // depend on mNextPageURL as GetQueryURL does for nonzero page numbers.
      URL url=GetQueryURL(aQuery,0,aCountry,aOption);
      if (url==null)
        return null;
      // Page 0 and page 1 both return the first page unchanged; only from page 2 on is an offset
      // appended.
      if (aPageNumber<=1)
        return url;
      String us=url.toString();
      // The offset assumes 10 results per page, e.g. page 3 gives stq=20; it is not tied to
      // kDefaultResultsPerPage, so changing one will not change the other.
      us=us+"&stq="+(aPageNumber-1)*10;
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

  public URL GetQueryURL(Query aQuery,int aPageNumber,String aCountry)  throws MalformedURLException,UnsupportedEncodingException{
      int option=SearchEngine.GetSECountryLanguageOption(this,aCountry);
      return GetQueryURL(aQuery,aPageNumber,aCountry,option);
  }

    /**
     * Returns the URL for the given query string using the specified country and option.
     *
     * @param aQuery the query to generate the URL for
     * @param aPageNumber result page number
     * @param aCountry the name of the search engine in which the search will be done
     * @param aOption the option to use. If search in the same country and language an specific URL is generated
     * @return URL if no error occurred or null if an error occurred
     *
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(Query aQuery,int aPageNumber,String aCountry,int aOption)  throws MalformedURLException,UnsupportedEncodingException{
      // The query is encoded as ISO-8859-1 to match GetEncoding, so that characters such as
      // Swedish vowels reach the site in the charset it expects.
      String query=URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");
      String us=null;
      // Any name other than the Finnish or Danish sub-engine falls back to the Swedish site,
      // including an unresolved country string.
      if (aCountry.equals(kEniroFinland))
          us=kSEURLFi;
      else
          if (aCountry.equals(kEniroDenmark))
              us=kSEURLDk;
          else
              us=kSEURL;
      // Only page 0 builds a fresh URL; any other page number reuses mNextPageURL from the last
      // ExtractURLsFromPage call, so pages must be fetched in order and this throws
      // MalformedURLException if no next link was stored yet.
      if (aPageNumber==0){
          // Option 1 requests the local search; the Finnish variant differs only by adpage=1, and
          // parameter order differs per site.
          if (aOption==1){ // search in the same country and language
              if (aCountry.equals(kEniroDenmark))
                  us=us+"/query?hpp=&ax=&lang=&adpage=&search_word="+query+"&what=web_local";
              else
                  if (aCountry.equals(kEniroFinland))
                      us=us+"/query?hpp=&ax=&lang=&adpage=1&search_word="+query+"&what=web_local";
                  else
                      us=us+"/query?hpp=&ax=&search_word="+query+"&lang=&what=web_local";
          }
          else
              if (aCountry.equals(kEniroDenmark))
                  us=us+"/query?hpp=&ax=&lang=&adpage=&search_word="+query+"&what=web";
              else
                  if (aCountry.equals(kEniro))
                      us=us+"/query?search_word="+query+"&what=web";
                  else
                      us=us+"/query?hpp=&ax=&search_word="+query+"&what=web";
      }
      else
          us=mNextPageURL;
    // The URL is built by plain string concatenation; only the query part is encoded.
    return new URL(us);
  }
    /**
     * Extracts the results from the given page
     *
     * @param aPage the result page  for which the URLs are extracted
     * @param aCountry the name of the search engine in which the search will be done
     * @return String containing the number of results found in the web page
     * @throws Exception
     */
    public String ExtractResultsFromPage(String aPage,String aCountry) throws Exception{
    // Any engine other than the Swedish and Finnish ones uses the Danish pattern, so an unknown
    // name is parsed as Denmark.
    Pattern pattern=null;
    if (aCountry.equals(kEniro))
        pattern=GetNoResultsRegExPattern();
    else
        if (aCountry.equals(kEniroFinland))
            pattern=GetNoResultsRegExFiPattern();
        else
            pattern=GetNoResultsRegExDkPattern();
    Matcher m=pattern.matcher(aPage);
    String noResults=null;
    // When the count text is not found, "0" is returned rather than null, so callers always get a
    // number string.
    if (m.find()){
      noResults=m.group(1);
      // The captured text is passed through GetSearchResults to normalise the count before it is
      // returned.
      noResults=GetSearchResults(noResults);
      return noResults;
    }
    return "0";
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
      // The order matters: results are collected before the next link is stored in mNextPageURL,
      // which the following GetQueryURL call for page 1 or more reads.
      GetURLsFromPage(aPage,aResult,aCountry);
      mNextPageURL=GetNext(aPage,aCountry);
      // aNewResults is passed as false but ignored by IsLastPage below, so the end is decided only
      // from the result count and next link.
      return IsLastPage(aResult.size(),mNextPageURL,aCountry,false);
    }

    /**
    * Returns the next result page for the given page content
    *
    * @param aPage the result page to check
    * @return next page address
    *
    * @throws Exception if the thread is canceled while extracting  the URLs for the next Result Page
    */
    public String GetNext(String aPage,String aCountry) throws Exception{
      // Finland reuses the Danish next-page pattern; only the prefix differs per site.
      String next=null;
      if (aCountry.equals(kEniroFinland))
          next=GetNextWithPrefix(kSEURLFi,LastPage(aPage,GetNextRegExDKPattern()));
      else
          if (aCountry.equals(kEniroDenmark))
              next=GetNextWithPrefix(kSEURLDk,LastPage(aPage,GetNextRegExDKPattern()));
          else
              next=GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));
			// remove all whitespace from the address
			next = next.replaceAll("\\s+","");
      // The trailing replaceAll is applied to the result of GetNextWithPrefix and would throw a
      // NullPointerException if that ever returned null.
      return next;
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
      // When the organic block is found, only it is scanned; otherwise the whole page is scanned,
      // which may include sponsored links.
      Matcher m=GetOmitSponsoredRegExPattern().matcher(aPage);
      if (m.find())
        GetURLs(aResult,m.group(1),GetRegExPattern(),"ISO-8859-1");
      else
          GetURLs(aResult,aPage,GetRegExPattern(),"ISO-8859-1");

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
    public boolean IsLastPage(int aResultSize,String aNextPageURL,String aCountry,boolean aNewResults) throws Exception{
    // Unlike Entireweb, the new-results flag is not used, so a page with no new URLs does not by
    // itself end the search.
    return IsLastPage(aResultSize,aNextPageURL);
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
    // A null country uses the shared mImage; every other country gets its own cached icon, but all
    // are loaded from the same Swedish image path.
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

  //-----------------------------------------------------------------------
  /**
   * Returns the encoding used by this search engine
   *
   */
  public String GetEncoding(){
    return "ISO-8859-1";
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
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  /**
   * Return if this sub search engin is a group parent
   * @param aSubSearchEngineName the name of the sub search engine
   * @return the name of the search engine which is the parent or null
   */
    public String GetGroupParent(String aSubSearchEngineName){
      // Only the name "Google" is treated as a parent; every Eniro sub-engine is reported as a
      // child of "Google".
      if (aSubSearchEngineName.equals("Google")){ //a parent
        return null;
      }
      else //a child
        return "Google";
  }

  /**
   * Returns the file name containing the description for this search engine.
   */
    public String GetDescriptionURL(String aSearchEngineName){
    return "eniro.html";
  }

  /**
   * Returns the file name containing the image for this engine
   */
    public String GetImageURL(String aSearchEngineName){
    return "eniro.gif";
  }

  /**
   * Return the first Pattern used to search for results
   */
  private Pattern GetRegExPattern(){
    // The Patterns are static and lazily initialised without synchronisation; a race only compiles
    // the same pattern twice, since Pattern objects are immutable.
    if (mRegEx==null)
      mRegEx=Pattern.compile(kRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    return mRegEx;
  }

    /**
     * Returns the Pattern used to search for the next result page
     */
    private Pattern GetNextRegExPattern(){
    if (mNextRegEx==null)
      mNextRegEx=Pattern.compile(kNextRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    return mNextRegEx;
  }

  /**
   * Returns the Pattern used  to find  out how many results were found
   */
  private Pattern GetNoResultsRegExPattern(){
    if (mNoResultsRegEx==null)
      mNoResultsRegEx=Pattern.compile(kNoResultsRegEx,Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
    return mNoResultsRegEx;
  }

  /**
   * Returns the Pattern used  to find  out how many results were found
   */
  private Pattern GetNoResultsRegExFiPattern(){
    if (mNoResultsRegExFi==null)
      mNoResultsRegExFi=Pattern.compile(kNoResultsRegExFi,Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
    return mNoResultsRegExFi;
  }

    /**
     * Returns the Pattern used to search for the next result page on the Finland and Denmark engines
     */
    private Pattern GetNextRegExDKPattern(){
    if (mNextRegExDK==null)
      mNextRegExDK=Pattern.compile(kNextRegExDK,Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
    return mNextRegExDK;
  }
  /**
   * Returns the Pattern used  to find  out how many results were found
   */
  private Pattern GetNoResultsRegExDkPattern(){
    if (mNoResultsRegExDk==null)
      mNoResultsRegExDk=Pattern.compile(kNoResultsRegExDk,Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
    return mNoResultsRegExDk;
  }

    /**
     * Returns the Pattern used to omit the sponsored links
     */
    private Pattern GetOmitSponsoredRegExPattern(){
    if (mOmitSponsoredRegEx==null)
      mOmitSponsoredRegEx=Pattern.compile(kOmitSponsoredRegEx,Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
    return mOmitSponsoredRegEx;
  }

}
