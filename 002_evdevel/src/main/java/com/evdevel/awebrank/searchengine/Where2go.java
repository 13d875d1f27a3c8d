/*
 * Adapts one web search site to the engine plug-in interfaces. It builds query URLs, and it pulls
 * result URLs, the next-page link and the total hit count out of returned HTML using static
 * regular expressions that are compiled on first use. It also answers submission queries. The
 * constructor registers a single sub search engine, and that name keys the property and image-path
 * lookups the getters read. Paging by link needs a fixed order of calls: ExtractURLsFromPage
 * stores the next link in mNextPageURL, and a later GetQueryURL with a nonzero page number
 * requests that stored link.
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

public class Where2go extends SearchEngine
                   implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
                              ISearchEnginePageN, ISearchEngineParser{
  private static final int kDefaultResultsPerPage = 10;
  
  private static final String kName = " Where2go";
  private static final String kImagePath = 
                        "com/evdevel/awebrank/searchengine/where2go.gif";
  /**
   * Captures the visible text of each listurl anchor targeted at w2g, so the collected URL is the
   * link text rather than its href.
   */
  private static final String kRegEx = "target=\"w2g\"\\s+class=\"listurl\">(.*?)</a>";
  private static Pattern mRegEx;
  /**
   * The greedy "html.*" under DOTALL makes the match land on the last "Next ... Listings" link in
   * the page; [^>]* allows other words between Next and Listings without crossing a tag end.
   */
  private static final String kNextRegEx =
          "html.*href=\"(.*?)\">Next[^>]*Listings";
  private static Pattern mNextRegEx;
  /**
   * Matches a headline such as "<b>1</b> - <b>10</b> of <b>X</b> matches" and captures X.
   */
  private static final String kNoResultsRegEx = 
          "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+of\\s+<b>(.*?)</b>\\s+matches";
  private static Pattern mNoResultsRegEx;
  /**
   * The greedy prefix picks the last "Verified Listings" heading, and the lazy group stops at the
   * first </html> after it, so only that tail is searched for results.
   */
  private static final String kOmitSponsoredRegEx = 
          "html.*Verified\\s+Listings(.*?)</html>";
  private static Pattern mOmitSponsoredRegEx;         
  
  public Where2go(){
    AddSubSearchEngine("Where2go", "com/evdevel/awebrank/searchengine/where2go.gif", "en", "us", false, false, "gen");
  }

  /*
   * To the parent search engine name it returns the corresponding sub search engine name.
   * If for the parent there are no sub searchers then to the name of the parent the method
   * will return as result the name of this parent.
   */
  public String GetDisplayName(String aSearchEngine){
    return "Where2go";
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
    // Built once from the keys of mImagePaths and then cached, so names added afterwards are not
    // listed.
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
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if(url == null){
      return null;
    }
    // Page 1, and also zero or negative page numbers, reuse the first-page URL unchanged.
    if(aPageNumber <= 1){
      return url;
    }
    String urlString = url.toString();
    // Offset is the previous page times ten plus one: page 2 gives startrow=11, page 3 gives 21.
    // The first-page URL already has start=1, which stays in the string.
    urlString += "&startrow=" + (((aPageNumber - 1) * 10)+1);
    return new URL(urlString);
  }
  
  public int GetPageAproximationForPosition(int aPosition){
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }
  
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
      throws MalformedURLException, UnsupportedEncodingException{
    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    String url = kSEURL;
    // Only page 0 builds a fresh search URL from the query. Any other value ignores the query and
    // returns mNextPageURL, which only ExtractURLsFromPage sets, while parsing an earlier page.
    if(aPageNumber == 0){
          url += "/binn/b_search.w2g?function=search&type=simple&start=1&input=" +
                 query + "&searchreset=1";
    }
    else{
      url = mNextPageURL;
    }
    return new URL(url);
  }

  public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;
    // A page without the hit-count headline gives "0".
    if(matcher.find()){
      noResults = matcher.group(1);	  	        
      noResults = GetSearchResults(noResults); 
      return noResults;
    } else{
      return "0";
    }
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
      throws Exception {
    GetURLsFromPage(aPage, aResult, aSEName);
    // Overwrites the stored link on each call, so the next nonzero GetQueryURL follows the page
    // parsed most recently.
    mNextPageURL = GetNext(aPage, aSEName);
    // With true passed, !aNewResults is false, so the answer comes only from the inherited
    // two-argument IsLastPage.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }


  public String GetNext(String aPage, String aSearchEngineName) throws Exception{
    // Hands the link that LastPage picks out with the next-link pattern to GetNextWithPrefix,
    // together with the site root kSEURL.
    return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
  }
  public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
      throws Exception{
    Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
    // Falls back to the whole page when no Verified Listings section is found.
    if(matcher.find()){
      GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
    } else{
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL,
                            String aSEName, boolean aNewResults) throws Exception{
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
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
        mImage = GetImageIcon("com/evdevel/awebrank/searchengine/where2go.gif");
      }
      return mImage;
    }
    ImageIcon image = mImageObjects.get(aCountry);
    if(image == null){  	 	      
      image = GetImageIcon("com/evdevel/awebrank/searchengine/where2go.gif");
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
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  public String GetGroupParent(String aSubSearchEngineName){
    // equals is called on the argument, so a null name throws NullPointerException; only one
    // exact, case-sensitive name returns null, and every other name gets an empty string.
    if(aSubSearchEngineName.equals("Google")){
      return null;
    }
    return "";
  }

  public String GetDescriptionURL(String aSearchEngineName){
    return "where2go.html";
  }

  public String GetImageURL(String aSearchEngineName){
    return "where2go.gif";
  }

  // private methods
  private Pattern GetRegExPattern(){
    // Static and compiled on first use with case-insensitive and dot-matches-newline flags, so all
    // instances share one Pattern; the getters below follow the same scheme.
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
  
  private Pattern GetOmitSponsoredRegExPattern(){
    if(mOmitSponsoredRegEx == null){
      mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,
                 Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mOmitSponsoredRegEx;
  }
    
  private static final String kSEURL = "http://www.where2go.com";
}
