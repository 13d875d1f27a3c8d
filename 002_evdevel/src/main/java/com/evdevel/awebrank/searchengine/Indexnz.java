/*
 * Adapts an English-language web search site to the SearchEngine framework. It builds UTF-8 query
 * URLs, reads the match count, and extracts the numbered result links and the next-page link from
 * the HTML using case-insensitive, DOTALL patterns. ExtractURLsFromPage saves the next link in
 * mNextPageURL, and GetQueryURL returns it for any nonzero page number, so pages have to be
 * fetched and parsed in sequence on one instance. GetQueryURLForPageN instead derives a page
 * address directly from the first-page URL.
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

public class Indexnz extends SearchEngine
      implements 
      ISearchEngine,
      ISearchEngine2,
      ISearchEngineResults,
      ISearchEnginePageN,
      ISearchEngineParser
{
   /**
    * Results per page assumed only when estimating the page number for a result position.
    */
   private static final int kDefaultResultsPerPage = 10;

   public Indexnz()
   {
      // Registers the single sub-engine "Indexnz" with its image path, the codes "en" and "nz",
      // two false flags and the category "gen".
      AddSubSearchEngine("Indexnz", kImagePath, "en", "nz", false, false, "gen");
   }
   
   public String GetDisplayName(String aSearchEngine) 
   {
      return "Indexnz";
   }   
   
   /**
    * Returns a field of the properties stored under the given sub-engine name; the getters that
    * follow use the same lookup.
    */
   public String GetCategory(String aSearchEngine)
   {
      SearchEngineProperties prop = 
         mProperties.get(aSearchEngine);
      return prop.getCategory();
   }

   public String[] GetLanguage(String aSearchEngine)
   {
      SearchEngineProperties prop = 
         mProperties.get(aSearchEngine);
      return prop.getLanguage();
   }

   public String[] GetCountry(String aSearchEngine)
   {
      SearchEngineProperties prop = 
         mProperties.get(aSearchEngine);
      return prop.getCountry();
   }
   
   public boolean GetSearchInCountry(String aSearchEngine)
   {
      SearchEngineProperties prop = 
         mProperties.get(aSearchEngine);
      return prop.isSearchInCountry();
   }
   
   public boolean GetSearchInLanguage(String aSearchEngine)
   {
      SearchEngineProperties prop = 
         mProperties.get(aSearchEngine);
      return prop.isSearchInLanguage();
   }
   
   public ArrayList GetSubSearchEngineList()
   {
      // Filled once from the keys of mImagePaths on the first call, then the cached list is
      // returned.
      if (mSubSearchEngineList == null) 
      {
         mSubSearchEngineList = new ArrayList();

         Enumeration<String> en = mImagePaths.keys();
         while (en.hasMoreElements())
         { 
            mSubSearchEngineList.add(en.nextElement());
         }
      }

      return mSubSearchEngineList;
   }
   
   public URL GetQueryURLForPageN(
      Query aQuery, 
      int aPageNumber, 
      String aCountry)
         throws MalformedURLException, UnsupportedEncodingException
   {      
      // Built from the page-0 URL, independent of mNextPageURL. Page 1 or less returns that URL
      // object itself; page 4 for foo gives /search.php?keytext=foo&page=4.
      URL url = GetQueryURL(aQuery, 0, aCountry);
      if (url == null)
         return null;
      if (aPageNumber <= 1)
      {
         return url;
      }
      else
      {
         String str = url.toString();
         str += "&page=" + aPageNumber;
         return new URL(str);
      }
   }

   public int GetPageAproximationForPosition(int aPosition)
   {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }
   
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
      throws MalformedURLException, UnsupportedEncodingException
   {
      // encode query
      String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
      // The query is UTF-8 encoded to match GetEncoding and the decoding passed to GetURLs; a
      // space becomes +.
      String url = kSEURL;
      // if first page
      if (aPageNumber == 0)
      {
         url += "/search.php?keytext=" + query;
      }
      // other page
      else
      {
         // The stored next link is the whole address, since GetNext built it with kSEURL as the
         // prefix, so aQuery only matters for page 0.
         url = mNextPageURL;
      }
      return new URL(url);
   }
   
   public String ExtractResultsFromPage(String aPage, String aSEName) 
      throws Exception
   {
      Pattern pattern = GetNoResultsRegExPattern();
      Matcher matcher = pattern.matcher(aPage);
      String noResults = null;
      // Group 1 is the bold text after "Matches found:", converted by GetSearchResults. A page
      // without that text yields "0".
      if (matcher.find())
      {
         // extract number of search results and set it
         noResults = matcher.group(1);
         noResults = GetSearchResults(noResults);
         return noResults;
      }
      else 
      {
         return "0";
      }
   }

   public boolean ExtractURLsFromPage(
      String aPage, 
      ArrayList aResult, 
      String aSEName)
         throws Exception
   {
      // URLs are collected before the size check below and before mNextPageURL is replaced, so the
      // last-page decision sees this page's links.
      GetURLsFromPage(aPage, aResult, aSEName);
      mNextPageURL = GetNext(aPage, aSEName);
      // Passes true for aNewResults, so here the override reduces to the base two-argument check.
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
   }

   public String GetNext(String aPage, 
                         String aSearchEngineName) 
           throws Exception
   {
      // The last Next href goes through LastPage and is then combined with kSEURL.
      return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
   }
   
   public void GetURLsFromPage(String aPage, 
                               ArrayList aResult,
                               String aSEName)
         throws Exception
   {      
      // The whole page is scanned; no sponsored section is cut away first.
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
   }
   
   public boolean IsLastPage(int aResultSize, 
                             String aNextPageURL, 
                             String aSEName,
                             boolean aNewResults)
            throws Exception
   {
      // Also reports the last page whenever aNewResults is false: IsLastPage(10, link, name,
      // false) is true even when the base check would continue.
      return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
   }
   
   public String GetName()
   {
      return kName;
   }
   
   public ImageIcon GetImage(String aCountry)
   {
      // A null country shares mImage, while each named country caches its own icon in
      // mImageObjects, all loaded from kImagePath.
      if (aCountry == null)
      {
         if (mImage == null)
         {
            mImage = GetImageIcon(kImagePath);
         }
         return mImage;
      }
      
      ImageIcon image = mImageObjects.get(aCountry);
      if (image == null)
      {
         image = GetImageIcon(kImagePath);
         mImageObjects.put(aCountry, image);
      }
      
      return image;
   }
   
   public String GetEncoding()
   {
      return "UTF-8";
   }

   public String GetImageName(String aSearchEngine)
   {
      return mImagePaths.get(aSearchEngine);
   }
   
   public String GetSubmissionURL(String aSubSearchEngineName)
   {
      return "http://www.google.com/addurl/?continue=/addurl";
   }
   
   public String GetGroupParent(String aSubSearchEngineName)
   {
      if (aSubSearchEngineName.equals("Google"))
      {
         return null;
      }
      return "";
   }
   
   /**
    * Fixed file name, the same for every sub-engine name; GetImageURL below follows the same rule.
    */
   public String GetDescriptionURL(String aSearchEngineName)
   {
      return "indexnz.html";
   }
   
   public String GetImageURL(String aSearchEngineName)
   {
      return "indexnz.gif";
   }

   private Pattern GetRegExPattern()
   {
      // Compiled once on first use; the static field is then shared by all instances, and the
      // getters below work the same way.
      if (mRegEx == null)
      {
         mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mRegEx;
   }

   private Pattern GetNextRegExPattern()
   {
      if (mNextRegEx == null)
      {
         mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | 
                                                  Pattern.CASE_INSENSITIVE);
      }
      return mNextRegEx;
   }
   
   private Pattern GetNoResultsRegExPattern()
   {
      if (mNoResultsRegEx == null)
      {
         mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
                                           Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mNoResultsRegEx;
   }
   
   private static Pattern mRegEx = null;
   /**
    * Matches a bold rank number followed by four &nbsp; entities and the result anchor, capturing
    * its href up to the first quote.
    */
   private static final String kRegEx = "" +
      "<B>\\d+</B>&nbsp;&nbsp;&nbsp;&nbsp;" +
      "<A\\s+HREF=\"(.*?)\">";
   
   private static Pattern mNextRegEx = null;
   /**
    * The greedy .* after "html" makes group 1 the href of the last link whose text starts with a
    * bold Next.
    */
   private static final String kNextRegEx = 
      "html.*HREF=\"(.*?)\"><b>Next";
   
   private static Pattern mNoResultsRegEx = null;
   /**
    * The lazy group captures the bold text that follows "Matches found:".
    */
   private static final String kNoResultsRegEx = "Matches\\s+found:\\s+<b>(.*?)</b>";
   
   private static final String kName = " Indexnz";
   
   private static final String kImagePath = 
         "com/evdevel/awebrank/searchengine/indexnz.gif";

   /**
    * Host that starts the first-page path and prefixes next-page links.
    */
   private static final String kSEURL = "http://www.indexnz.com";
}
