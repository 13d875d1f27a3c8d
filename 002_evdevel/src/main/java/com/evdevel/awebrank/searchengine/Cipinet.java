/*
 * Queries the Cipinet link directory and parses its result HTML. One pattern, compiled on first
 * use, pulls each result's link, title and optional description; another reads the total "matching
 * results" count. Paging uses the site's one-based page query parameter, which GetQueryURL sets
 * from a zero-based page and GetQueryURLForPageN rewrites. No next link is parsed: GetNext returns
 * null, and IsLastPage answers from isRetry alone. GetURLsTitleDescriptionFromPage maps the engine
 * name and can request descriptions, while the three-argument GetURLsFromPage never does.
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

public class Cipinet extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {

   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = " Cipinet";
   
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/cipinet.gif";
   /**
    * Group 1 is the href and group 2 the title inside a link-class cell. Optional group 3 is the
    * text between the following <br/> and the detaillink anchor. The negative lookahead keeps that
    * tail from crossing into the next link-class cell, so a result without a description stays
    * empty.
    */
   private static final String kRegEx = 
         "<td[^>]*?class=\"link\">\\s*<a\\s+href=\"([^\"]*?)\"[^>]*?>\\s*"+
         "(.*?)\\s*</a>(?:(?:(?!<td[^>]*?class=\"link\">).)*?<br\\s*/>\\s*(.*?)\\s*<a\\s+class=\"detaillink\"\\s+href=)?";
   private static Pattern mRegEx = null;
   /**
    * Group 1 is the <h1> text just before "matching results found", which is passed to
    * GetSearchResults.
    */
   private static final String kNoResultsRegEx = 
         "<h1>(.*?)\\s+matching\\s+results\\s+found";
   private static Pattern mNoResultsRegEx = null;
   private static final String kSEName = "Cipinet";
   private static final String kSEURL = "http://www.cipinet.com";

   public Cipinet() {
      super();      
      
      // Registers the sub-engine with language en, country in, both search-in flags off and
      // category gen.
      AddSubSearchEngine(kSEName, kImagePath, "en", "in", false, false, "gen");      
   }   

   public String GetDisplayName(String name) {
      return "Cipinet";
   }
   
   /**
    * An unregistered name makes mProperties.get return null, so this getter and the ones below
    * throw NullPointerException for it.
    */
   public String GetCategory(String name) 
   {
      return mProperties.get(name).getCategory();
   }

   public String[] GetLanguage(String name) 
   {
      return mProperties.get(name).getLanguage();
   }
   
   public String[] GetCountry(String name) 
   {      
      return mProperties.get(name).getCountry();
   }   
   
   public boolean GetSearchInCountry(String name) 
   {
      return mProperties.get(name).isSearchInCountry();      
   }

   public boolean GetSearchInLanguage(String name) 
   {
      return mProperties.get(name).isSearchInLanguage();
   }

   /**
    * Filled from the registered keys on the first call and reused afterwards.
    */
   public ArrayList GetSubSearchEngineList() {
      if(mSubSearchEngineList == null) {   
         mSubSearchEngineList = new ArrayList();
         Enumeration e = mProperties.keys();
         while (e.hasMoreElements()) 
            mSubSearchEngineList.add((String) e.nextElement());
      }
      
      return mSubSearchEngineList;
   }
   
   public URL GetQueryURLForPageN(Query query, int page, String searchEngine)
         throws MalformedURLException, UnsupportedEncodingException
   {
      URL url = GetQueryURL(query, 0, searchEngine);
      if (url == null)
         return null;
      // Pages 0 and 1 keep the page=1 that GetQueryURL produced for page 0.
      if (page <= 1)
         return url;

      // Here the argument is used directly as the site's page number: page 3 becomes page=3,
      // whereas GetQueryURL(query, 3, …) would produce page=4.
      String newURL = url.toString().replaceAll("page=\\d+", "page=" + page);
      return new URL(newURL);
   }
   
   public int GetPageAproximationForPosition(int position) {
      return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
   }
   
   public URL GetQueryURL(Query query, int page, String searchEngine) 
      throws MalformedURLException,
         UnsupportedEncodingException 
   {
      String searchString = URLEncoder.encode(query.GetName(), "UTF-8");
      // The zero-based page is turned into the site's one-based parameter: page 0 gives page=1 and
      // page 2 gives page=3.
      String url = kSEURL + "/search.php?whichtype=links&search=" + searchString +
                   "&filled=1&condition=like&page=" + (page + 1);
      return new URL(url);
   }
   
   public String ExtractResultsFromPage(String str, String searchEngine) throws Exception {
      String results = null;
      Matcher keywordMatcher = GetNoResultsRegExPattern().matcher(str);
      
      // When no count heading is found, the result is "0".
      if(keywordMatcher.find()) {
         String type = keywordMatcher.group(1);
         results = GetSearchResults(type);
      } else results = "0";

      return results;
   }
   
   public boolean ExtractURLsFromPage(String str, ArrayList URLs, String searchEngine)
         throws Exception {
      GetURLsFromPage(str, URLs, searchEngine);

      // GetNext returns null, so mNextPageURL is null after every parse.
      mNextPageURL = GetNext(str, searchEngine);
      return IsLastPage(URLs.size(), mNextPageURL, searchEngine, true);
   }

   public String GetNext(String str, String searchEngine) throws Exception {
      return null;
   }
   
   public void GetURLsTitleDescriptionFromPage(String str, ArrayList URLs, String searchEngine, boolean isGetDescription)
      throws Exception 
   {
      // Maps the name through GetSearchEngineName before parsing, unlike the three-argument
      // overload.
      searchEngine = GetSearchEngineName(searchEngine);
      GetURLsFromPage(str, URLs, searchEngine, isGetDescription);
   }   
   
   public void GetURLsFromPage(String str, ArrayList URLs, String searchEngine)
         throws Exception 
   {
      GetURLsFromPage(str, URLs, searchEngine, false);
   }

   public void GetURLsFromPage(String str, ArrayList URLs, String searchEngine,
                               boolean getDescription) throws Exception 
   {
      // With getDescription false, GetURLs is told not to use the description group.
      GetURLs(URLs, str, GetRegExPattern(), "UTF-8", getDescription);
   }

   public boolean IsLastPage(int numberResults, String nextURL, String searchEngine, boolean isRetry)
      throws Exception 
   {
      // The result depends only on isRetry; ExtractURLsFromPage passes true and so always receives
      // false.
      return !isRetry;
   }
   
   public String GetName() {
      return kName; 
   }
   
   public ImageIcon GetImage(String searchEngine) {
      // With no name, the shared mImage is loaded once; otherwise one icon per sub-engine name is
      // cached in mImageObjects, all from kImagePath.
      if(searchEngine == null) {
         if(mImage == null)
            mImage = GetImageIcon(kImagePath);
         return mImage;
      } else {
         ImageIcon image = mImageObjects.get(searchEngine);
         if(image == null) {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(searchEngine, image);
         }

         return image;
      }
   }
   
   public String GetEncoding() {
      return "UTF-8";
   }
   
   public String GetImageName(String name) 
   {
      return mProperties.get(name).getImagePath();      
   }     
   
   private Pattern GetRegExPattern() {
      if(mRegEx == null)
         mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return mRegEx;
   }

   private Pattern GetNoResultsRegExPattern() {
      if(mNoResultsRegEx == null)
         mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return mNoResultsRegEx;
   }


}
