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
 * Plug-in for one Australian search engine, registered as a single sub engine; result links are
 * taken from click-tracking anchors and paging follows the "Next" link scraped from each page.
 */
public class Websearch extends SearchEngine
       implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
                  ISearchEnginePageN, ISearchEngineParser{
   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = " Websearch";
   /**
    * Captures the query string after the click-tracking path, lazily, so each anchor yields only
    * its own href content up to the closing quote.
    */
   private static final String kRegEx = "<a\\s+href=\"/cgi-bin/clicksau[?](.*?)\"";
   private static Pattern mRegEx;
   /**
    * Starts at "<html" with a greedy ".*", so under DOTALL the match lands on the last "Next
    * &raquo;" link in the page.
    */
   private static final String kNextRegEx =
           "<html.*HREF=\"(.*?)\">Next\\s+&raquo;</b>";
   private static Pattern mNextRegEx;
   /**
    * Group 1 is the total after "of" in a header such as "<b>1-10</b> of <B>1,234</B>"; the raw
    * text goes through GetSearchResults.
    */
   private static final String kNoResultsRegEx =
           "<b>\\d+-\\d+</b>\\s+of\\s+<B>(.*?)</B>";
   private static Pattern mNoResultsRegEx;
         
   public Websearch(){
     AddSubSearchEngine("Websearch", "com/evdevel/awebrank/searchengine/au.gif", "en", "au", false, false, "gen");
   }
  /*
   * To the parent search engine name it returns the corresponding sub search engine name.
   * If for the parent there are no sub searchers then to the name of the parent the method
   * will return as result the name of this parent.
   */
  public String GetDisplayName(String aSearchEngine){
    return "Websearch";
  }
  
  public String GetCategory(String aSearchEngine){
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
  }
  
  public String[] GetLanguage(String aSearchEngine){
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }
 
  public String[] GetCountry(String aSearchEngine) {
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCountry();
  }
  
  public boolean GetSearchInCountry(String aSearchEngine){
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }
  
  public boolean GetSearchInLanguage(String aSearchEngine){
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }
  
  public ArrayList GetSubSearchEngineList(){
    if(mSubSearchEngineList == null){
      mSubSearchEngineList = new ArrayList();
      Enumeration keys = mImagePaths.keys();
      while(keys.hasMoreElements()){
        mSubSearchEngineList.add(keys.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

	/**
	 * Receives the query, page number and country
	 * Returns the first URL where the search is to be made for the given page number
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
																 String aCountry)
      throws MalformedURLException, UnsupportedEncodingException {		
    // Always builds the first-page URL; later pages are reached by appending paging parameters,
    // not through mNextPageURL.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if(url == null){
      return null;
    }
    String urlString = url.toString();
    // Page 1 keeps the plain query URL. For page 3 this appends "&ps=10&fm=off&np=2", so np counts
    // pages skipped, not a result offset.
    if(aPageNumber > 1){
      urlString = urlString + "&ps=" + kDefaultResultsPerPage + "&fm=off" +
                  "&np=" + (aPageNumber - 1);
    }
    return new URL(urlString);
  }
  
  public int GetPageAproximationForPosition(int aPosition){
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
      throws MalformedURLException, UnsupportedEncodingException {
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");    
    String url = kURL;
    // Any non-zero page uses mNextPageURL, which is only set by ExtractURLsFromPage, so a page
    // must be parsed before asking for the next one.
    if(aPageNumber == 0){
      url += "/search?q=" + query;
    } else{
      url = mNextPageURL;
    }
    return new URL(url);
  }
  
  /**
  * Receives a page and searchengine name and return the number of results
  * found by the search engine for the given query.
  */
  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    if(matcher.find()){
      String noResults = null;
      noResults = matcher.group(1);	  	        
      noResults = GetSearchResults(noResults);
      return noResults;
    } else{
      return "0";
    }
  }

  /**
   * Receives a result page, searchengine name and the urls container and
   * should populate the second parameter with urls from the first one
   * and then return whether this is the last page
   */
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
      throws Exception {
    GetURLsFromPage(aPage, aResult, aSEName);
    // Must run after the URLs are collected, since IsLastPage reads both the result count and the
    // next link found here.
    mNextPageURL = GetNext(aPage, aSEName);
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception{
    return GetNextWithPrefix(kURL, LastPage(aPage, GetNextRegExPattern()));
  }

  public String GetNextForQuery(String aPage, String aSearchEngineName, String aQuery) throws
      Exception {
    String next = LastPage(aPage, GetNextRegExPattern());
    if (next == null) {
      return "";
    }
    String query = URLEncoder.encode(aQuery, "UTF-8");
    // The next link is appended after an encoded query path segment, unlike GetNext, which
    // prefixes only the host.
    return kURL + "/search/" + query + next;
  }
   /**
   * Receives a page and searchengine name and
   * should return the urls of results found on this page  by this
   * search engine.
   */
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
      throws Exception{  
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8"); 
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL,
                            String aSEName, boolean aNewResults) throws Exception{
    // The new-results flag is ignored; the decision rests only on the result count and whether a
    // next link was found.
    return IsLastPage(aResultSize, aNextPageURL);
  }

	/**
	 * Will be called from the GUI to display to the user this plug in search engine
	 */
	public String GetName(){
    return kName;
  }

  public ImageIcon GetImage(String aCountry){
    // A null country shares one cached icon; other countries each get their own cached entry, all
    // loaded from the same image.
    if(aCountry == null){
      if(mImage == null){  	 	      
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/au.gif");
      }
      return mImage;
    }
    ImageIcon image = mImageObjects.get(aCountry);
    if(image == null){  	 	      
      image = GetImageIcon("com/evdevel/awebrank/searchengine/au.gif");
      mImageObjects.put(aCountry, image);
    }
    return image;
  }

	public String GetEncoding(){
	  return "UTF-8";
	}

  public String GetImageName(String aSearchEngine){
    return mImagePaths.get(aSearchEngine);
  }
    
  // private methods
  private Pattern GetRegExPattern(){
    // Patterns are compiled once into static fields on first use; concurrent first calls may
    // compile twice, which only costs time.
    if(mRegEx == null){
      mRegEx = Pattern.compile(kRegEx, 
                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;	
  }

  private Pattern GetNextRegExPattern(){
    if(mNextRegEx == null){
      mNextRegEx = Pattern.compile(kNextRegEx,
                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNextRegEx;
  }
  
  private Pattern GetNoResultsRegExPattern(){
    if(mNoResultsRegEx == null){
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }
  
  private static String kURL = "http://www.websearch.com.au";
}
