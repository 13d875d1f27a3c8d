/*
 * Queries the CerCat directory and scrapes its result HTML using three regular expressions, each
 * compiled on first use. One pattern reads the result rows (link, title, optional description),
 * one reads the "next results" link, and one reads the total hit count. GetQueryURL builds the
 * first-page URL from the encoded query. ExtractURLsFromPage then collects the links and stores
 * the absolute next-page link in mNextPageURL. Later GetQueryURL calls with a non-zero page return
 * that stored link instead of building a new one.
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

public class Cercat extends SearchEngine implements ISearchEngine, ISearchEngine2,
ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {
   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = " Cercat";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/cercat.gif";

   /**
    * Group 1 is the href and group 2 the link text. The optional tail captures, as group 3, the
    * text between the next <BR> and <br>. Its negative lookahead stops the tail at the start of
    * the following result row, so a result with no description never takes the next row's text.
    */
   private static final String kRegEx =
         "<tr><td\\s+BGCOLOR=\"#FFF2E6\"\\s+VALIGN=\"TOP\">.*?" +
         "<a\\s+href=\"([^\"]*?)\"\\s+onMouseOver[^>]*?>\\s*" +
         "(.*?)\\s*</a>(?:(?:(?!<tr><td\\s+BGCOLOR=\"#FFF2E6\").)*?<BR>\\s*(.*?)\\s*<br>)?";
   /**
    * Compiled once by GetRegExPattern on first use and then shared by every instance, like the
    * other static Pattern fields.
    */
   private static Pattern mRegEx = null;
   /**
    * Group 1 is the relative href of the link whose label matches "M.s resultats". The lone dot
    * accepts any single character at that spot.
    */
   private static final String kNextRegEx = "html.*href=\"(.*?)\">M.s\\s+resultats";
   private static Pattern mNextRegEx = null;
   /**
    * Group 1 is the bold total that follows the "N resultats d.un total de" text;
    * ExtractResultsFromPage passes it to GetSearchResults.
    */
   private static final String kNoResultsRegEx =
         "\\d+\\s+resultats\\s+d.un\\s+total\\s+de\\s+<B>(.*?)</B>";
   private static Pattern mNoResultsRegEx = null;
   private static final String kSEName = "Cercat";
   private static final String kSEURL = "http://www.cercat.com/cgi-cercat/templates/";   

   public Cercat() {
      super();

      // Registers the sub-engine under kSEName with language ca, country ct, both search-in flags
      // off and category gen. The property getters below read these values back by name.
      AddSubSearchEngine(kSEName, kImagePath, "ca", "ct", false, false, "gen");
   }
   
   public String GetDisplayName(String name) {
      return "CerCat";
   }
   
   /**
    * Each property getter looks the name up in mProperties. A name that was never registered
    * yields null there, so the getter call throws NullPointerException.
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
    * Built from the registered keys on the first call and returned unchanged afterwards, so
    * sub-engines registered later are not listed.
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
      // Always asks for page 0, so whatever page is passed, the result is the first results page.
      URL url = GetQueryURL(query, 0, searchEngine);
      if(url == null) return null;
      return url;
   }
   
   public int GetPageAproximationForPosition(int position) {
      // Estimates the page from the fixed 10 results per page.
      return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
   }
   
   public URL GetQueryURL(Query query, int page, String searchEngine) throws MalformedURLException,
   UnsupportedEncodingException {
      String searchString = URLEncoder.encode(query.GetName(), "UTF-8");
      String url;

      // Page 0 builds a fresh query URL. Any other page reuses mNextPageURL, which only
      // ExtractURLsFromPage sets, so a page must have been parsed first.
      if(page == 0) {
         url = kSEURL + "results.cfm?cercat__descripcio=" + searchString + "&total=657&buscar=tot&";
      } else {
         url = mNextPageURL;
      }

      return new URL(url);
   }
   
   public String ExtractResultsFromPage(String str, String searchEngine) throws Exception {
      String results = null;
      Matcher keywordMatcher = GetNoResultsRegExPattern().matcher(str);
      
      // When the page has no total line, the count is reported as "0".
      if(keywordMatcher.find()) {
         String type = keywordMatcher.group(1);
         results = GetSearchResults(type);
      } else results = "0";

      return results;
   }
   
   public boolean ExtractURLsFromPage(String str, ArrayList URLs, String searchEngine)
         throws Exception {
      GetURLsFromPage(str, URLs, searchEngine);

      // Stored before the last-page check so that a following GetQueryURL call with a non-zero
      // page can follow this link.
      mNextPageURL = GetNext(str, searchEngine);
      return IsLastPage(URLs.size(), mNextPageURL, searchEngine, true);
   }

   /**
    * The next-page link match is turned into an absolute URL by prefixing kSEURL.
    */
   public String GetNext(String str, String searchEngine) throws Exception {
      String startIdx = "";
      startIdx = LastPage(str, GetNextRegExPattern());
      return GetNextWithPrefix(kSEURL, startIdx);
   }
   
   public void GetURLsTitleDescriptionFromPage(String str, ArrayList URLs, String searchEngine, boolean isGetDescription)
      throws Exception 
   {
      // Maps the name through GetSearchEngineName before parsing, which the three-argument
      // GetURLsFromPage does not do.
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
      GetURLs(URLs, str, GetRegExPattern(), "UTF-8", getDescription);
   }

   public boolean IsLastPage(int numberResults, String nextURL, String searchEngine, boolean isRetry)
      throws Exception 
   {
      boolean result = false;
      result = IsLastPage(numberResults, nextURL);
      // A false isRetry forces true whatever the result count and next link are.
      // ExtractURLsFromPage passes true, so there the base check decides.
      if(!isRetry) result = true;
      return result;
   }   
   
   public String GetName() {
      return kName; 
   }
   
   public ImageIcon GetImage(String searchEngine) {
      // With no name, the shared mImage is loaded once. Otherwise one icon per sub-engine name is
      // cached in mImageObjects, all loaded from the same kImagePath.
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

   private Pattern GetNextRegExPattern() {
      if(mNextRegEx == null)
         mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return mNextRegEx;
   }

   private Pattern GetNoResultsRegExPattern() {
      if(mNoResultsRegEx == null)
         mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return mNoResultsRegEx;
   }
   

}
