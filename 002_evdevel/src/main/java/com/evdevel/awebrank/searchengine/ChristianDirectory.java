/*
 * Builds search URLs for the Christian Directory site and scrapes its result pages with two
 * regular expressions compiled on first use. One captures each numbered result link and the other
 * the total match count. Paging works by offset: GetQueryURL puts page × 10 into the trailing st
 * parameter, and GetQueryURLForPageN rewrites that parameter. GetNext returns null, so
 * ExtractURLsFromPage always stores a null next-page URL and its last-page answer depends only on
 * isRetry. The ISubmitter methods return a fixed submission form URL and fixed description and
 * image names.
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

public class ChristianDirectory extends SearchEngine implements ISearchEngine, ISearchEngine2,
ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {
   
   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = " ChristianDirectory";
   private static final String kImagePath = 
      "com/evdevel/awebrank/searchengine/christiandirectory.gif";

   /**
    * Matches a bold "N." result number followed by a link that opens in a new window; group 1 is
    * that link's href.
    */
   private static final String kRegEx =
         "<strong>\\d+\\.\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
   private static Pattern mRegEx = null;
   /**
    * Group 1 is the text between Found<strong> and </strong> Matches, which is handed to
    * GetSearchResults.
    */
   private static final String kNoResultsRegEx =
         "Found<strong>\\s*(.*?)</strong>\\s*Matches";
   private static Pattern mNoResultsRegEx = null;
   
   private static final String kSEName = "ChristianDirectory";
   private static final String kSEURL = "http://christiandirectory.info";   

   public ChristianDirectory() {
      super();

      // Registers the sub-engine with language en, country us, both search-in flags off and
      // category gen.
      AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
   }
   
   public String GetDisplayName(String name) {
      return "Christian Directory";
   }
   
   /**
    * A name missing from mProperties makes get return null and this call throw
    * NullPointerException. The same holds for the other property getters.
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
    * Built from the registered keys on the first call only; later calls return the same list.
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
      // Pages 0 and 1 both map to the first page, with offset 0.
      if (page <= 1)
         return url;

      // Here page is one-based: page 3 gives (3 - 1) × 10 = 20.
      int offset = (page - 1) * kDefaultResultsPerPage;
      // The pattern replaces everything from &st= to the end of the URL. This works because
      // GetQueryURL always puts st last.
      String newURL = url.toString().replaceAll("&st=.*", "&st=" + offset);
      return new URL(newURL);
   }
   
   public int GetPageAproximationForPosition(int position) {
      return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
   }
   
   public URL GetQueryURL(Query query, int page, String searchEngine) 
      throws MalformedURLException,
         UnsupportedEncodingException 
   {      
      // Here page is zero-based: page 2 gives st=20, the same offset that page 3 gives in
      // GetQueryURLForPageN.
      int offset = page * kDefaultResultsPerPage;
      // The query is percent-encoded as ISO-8859-1 bytes, not UTF-8.
      String searchString = URLEncoder.encode(query.GetName(), "ISO-8859-1");
      String url = kSEURL + "/cgi-bin/pseek/search2.cgi?nd=" + kDefaultResultsPerPage +
                   "&keywords=" + searchString  + "&st=" + offset;      
      
      return new URL(url);
   }   
   
   public String ExtractResultsFromPage(String str, String searchEngine) throws Exception {
      String results = null;
      Matcher keywordMatcher = GetNoResultsRegExPattern().matcher(str);
      
      // When no count line is found, the result is "0".
      if(keywordMatcher.find()) {
         String type = keywordMatcher.group(1);
         results = GetSearchResults(type);
      } else results = "0";

      return results;
   }
   
   public boolean ExtractURLsFromPage(String str, ArrayList URLs, String searchEngine)
         throws Exception {
      GetURLsFromPage(str, URLs, searchEngine);

      // GetNext returns null, so mNextPageURL is set to null on every parse.
      mNextPageURL = GetNext(str, searchEngine);
      return IsLastPage(URLs.size(), mNextPageURL, searchEngine, true);
   }

   public String GetNext(String str, String searchEngine) throws Exception {
      return null;
   }

   public void GetURLsFromPage(String str, ArrayList URLs, String searchEngine)
         throws Exception 
   {
      GetURLs(URLs, str, GetRegExPattern(), "UTF-8");
   }

   public boolean IsLastPage(int numberResults, String nextURL, String searchEngine, boolean isRetry)
      throws Exception 
   {
      // Ignores both the count and the link. ExtractURLsFromPage passes true, so from there the
      // answer is always "not the last page"; only a false isRetry reports the last page.
      return !isRetry;
   }
   
   public String GetName() {
      return kName; 
   }
   
   public ImageIcon GetImage(String searchEngine) {
      // With no name, the shared mImage is loaded once; otherwise each sub-engine name gets its
      // own cached icon, all from kImagePath.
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
   
   public String GetSubmissionURL(String searchEngine) 
   {
      // Fixed form address, returned for every engine name.
      return "http://christiandirectory.info/cgi-bin/pseek/addurl.cgi";      
   }
   
   public String GetGroupParent(String searchEngine)
   {      
      return null;
   }   
//********************************* ISubmitter ********************************************  
   public String GetDescriptionURL(String searchEngine) 
   {
      // Fixed relative names that do not depend on the argument.
      return "christiandirectory.html";
   }
   public String GetImageURL(String searchEngine) 
   {
      return "us.gif";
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
