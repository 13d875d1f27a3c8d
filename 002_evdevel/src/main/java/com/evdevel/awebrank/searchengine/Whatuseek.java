/*
 * Adapts one web search site to the engine plug-in interfaces. It builds query URLs, and it pulls
 * result URLs and the total hit count out of returned HTML using static regular expressions that
 * are compiled on first use. It also answers the submission-page queries. The constructor
 * registers a single sub search engine, and that name keys the property and image-path lookups the
 * getters read. Paging is done by page number in the query URL, because GetNext yields null and
 * every parsed page is reported as the last.
 */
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

public class Whatuseek 
       extends SearchEngine             
       implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
                  ISearchEnginePageN, ISearchEngineParser, ISubmitter{
  /**
   * Passed to the inherited GetPageAproximationForPosition to map a result position to the page
   * that holds it.
   */
  private static final int kDefaultResultsPerPage = 20;
  
  private static final String kName = " Whatuseek";
  private static final String kImagePath = 
                        "com/evdevel/awebrank/searchengine/whatuseek.gif";
  /**
   * Captures the text that each result link's onmouseover handler writes into window.status; that
   * quoted value, not the href, is what is collected as the result URL.
   */
  private static final String kRegEx =
          "<span\\s+class=\"result\"><a\\s+onmouseout=\"window.status='';\\s*" +
          "return true\"\\s*onmouseover=\"window.status='(.*?)';\\s*return\\s+true\"";
  private static Pattern mRegEx;
  /**
   * Captures the total count between "of" and "total results" in the unbold headline span; the
   * leading lazy group skips the range text in front of it.
   */
  private static final String kNoResultsRegEx =
          "<span\\s+class\\s*=\\s*\"results_headline_unbold\">" +
          "(?:.*?)of\\s+(.*?)\\s+total\\s+results</span>";
  private static Pattern mNoResultsRegEx;
  
                                              
  public Whatuseek(){
    AddSubSearchEngine("Whatuseek", "com/evdevel/awebrank/searchengine/whatuseek.gif", "en", "us", false, false, "gen");
  }

  /*
   * To the parent search engine name it returns the corresponding sub search engine name.
   * If for the parent there are no sub searchers then to the name of the parent the method
   * will return as result the name of this parent.
   */
  public String GetDisplayName(String aSearchEngine){
    return "Whatuseek";
  }

  public String GetCategory(String aSearchEngine){
    // prop is dereferenced without a null check, so aSearchEngine must be a key of mProperties,
    // such as the name registered in the constructor; the same holds for the getters below.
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
    // Built once from the keys of mImagePaths and then cached, so names added to mImagePaths
    // afterwards do not appear in later calls.
    if(mSubSearchEngineList == null){
      mSubSearchEngineList = new ArrayList();
      Enumeration keys = mImagePaths.keys();
      while(keys.hasMoreElements()){
        mSubSearchEngineList.add(keys.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, 
                                 String aCountry)
    throws MalformedURLException, UnsupportedEncodingException{
    // The page-1 URL already ends with "&page=1", so the appended parameter gives a second page
    // field; page 3 yields "...&page=1&page=3".
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if(url == null){
      return null;
    }
    String urlString = url.toString();
    urlString += "&page=" + aPageNumber;
    return new URL(urlString);
  }
  
  public int GetPageAproximationForPosition(int aPosition){
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }
  
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
    throws MalformedURLException, UnsupportedEncodingException{
    // Form-encodes the query in UTF-8, so a space becomes a plus sign.
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    
    // aPageNumber is zero-based here: 0 requests page=1 and 2 requests page=3.
    String url = "http://chubba2.whatuseek.com/cgi-bin/texis/scripts/search4?" +
            "weather_on=0&source=engine&arg=" + query + 
            "&page=" + (aPageNumber + 1);
    return new URL(url);
  }
  
  /**
  * Receives a page and searchengine name and return the number of results 
  * found by the search engine for the given query.
  */
  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    // A page without the headline counts as zero results.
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
    // GetNext returns null, so mNextPageURL is cleared on every call.
    mNextPageURL = GetNext(aPage, aSEName);
    // Passing false makes IsLastPage return true, so this method returns true for every page.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
  }

  public String GetNext(String aPage, String aSearchEngineName) throws Exception{
    return null;
  }
   /**
   * Receives a page and searchengine name and
   * should return the urls of results found on this page  by this
   * search engine.
   */
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception{
    Matcher matcher =
       GetRegExOmitSponsored().matcher(aPage);
    // When the "Results From The Web:" marker is found, only the text after it is searched and
    // everything before it is left out; otherwise the whole page is used.
    if(matcher.find()){
      GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
    } else{
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }     
  }
  
  public boolean IsLastPage(int aResultSize, String aNextPageURL,
                            String aSEName, boolean aNewResults) throws Exception{
    // Ignores the result size and next URL; the answer depends only on aNewResults.
    return !aNewResults;
  }

	/**
	 * Will be called from the GUI to display to the user this plug in search engine
	 */
	public String GetName(){
    return kName;
  }

  public ImageIcon GetImage(String aCountry){
    // A null country shares one icon cached in mImage; each other country gets its own cached
    // entry in mImageObjects, all loaded from the same image.
    if(aCountry == null){
      if(mImage == null){  	 	      
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/whatuseek.gif");
      }
      return mImage;
    }
    ImageIcon image = mImageObjects.get(aCountry);
    if(image == null){  	 	      
      image = GetImageIcon("com/evdevel/awebrank/searchengine/whatuseek.gif");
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

  public String GetSubmissionURL(String aSubSearchEngineName){
    return "http://www.whatuseek.com/addurl.shtml";
  }

  public String GetGroupParent(String aSubSearchEngineName){
    return null;
  }

  public String GetDescriptionURL(String aSearchEngineName){
    return "whatuseek.html";
  }

  public String GetImageURL(String aSearchEngineName){
    return "whatuseek.gif";
  }
  
  // private methods
  private Pattern GetRegExPattern(){
    // Static and compiled on first use with case-insensitive and dot-matches-newline flags, so all
    // instances share one Pattern.
    if(mRegEx == null){
      mRegEx = Pattern.compile(kRegEx, 
                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;	
  }
  
  private Pattern GetNoResultsRegExPattern(){
    if(mNoResultsRegEx == null){
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }
  
  /**
   * The leading quote and angle bracket require the marker to follow the end of a tag; the greedy
   * group then captures everything after it to the end of the page.
   */
  private static String kOmitSponsored =
       "\">Results\\s+From\\s+The\\s+Web:(.*)";
  private static Pattern mRegExUKOmitSponsored;
    
  private Pattern GetRegExOmitSponsored(){
    if(mRegExUKOmitSponsored == null){
      mRegExUKOmitSponsored = Pattern.compile(kOmitSponsored,
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegExUKOmitSponsored;
  }
}
