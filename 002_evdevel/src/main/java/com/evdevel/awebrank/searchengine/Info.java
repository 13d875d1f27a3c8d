/*
 * Adapts an English-language web search site to the SearchEngine framework: it builds UTF-8 query
 * URLs and pulls result links and the next-page path out of the HTML with case-insensitive, DOTALL
 * patterns. Result links may be wrapped in redirect addresses, and the link pattern strips those
 * wrappers so the captured group is the target address. ExtractURLsFromPage stores the next-page
 * path in mNextPageURL, and GetQueryURL appends it to kSEURL for any nonzero page number, so pages
 * are parsed in order on one instance. Because no result-count interface is implemented, only
 * links and paging are read.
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

public class Info extends SearchEngine 
      implements 
      ISearchEngine,
      ISearchEngine2,
      ISearchEnginePageN,
      ISearchEngineParser
{
   /**
    * Results per page used only for estimating which page holds a given result position.
    */
   private static final int kDefaultResultsPerPage = 10;

   public Info()
   {
      // Registers the single sub-engine "Info" with its image path, the codes "en" and "us", two
      // false flags and the category "gen".
      AddSubSearchEngine("Info", kImagePath, "en", "us", false, false, "gen");
   }
   
   public String GetDisplayName(String aSearchEngine) 
   {
      return "Info";
   }   
   
   /**
    * Reads from the properties stored under the given sub-engine name, as the getters that follow
    * also do.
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
      // Created once from the keys of mImagePaths, and the cached list is returned on every later
      // call.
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
      // get url for first page
      URL url = GetQueryURL(aQuery, 0, aCountry);
      if (url == null)
         return null;
      // Page 1 or less returns the first-page URL unchanged.
      if (aPageNumber <= 1)
      {
         return url;
      }
      else
      {
         // append the first result index (20 results per page) and the page number
         String str = url.toString();
         // The first index is (n-1)*20+1; for example, page 3 gives "/41/20/3". The query name is
         // URL encoded in the same way as on the first page.
         str += "/" + ((aPageNumber - 1) * 20 + 1) + "/20/" + aPageNumber +
            "/-/-/0/1/1/1/1/_blank/-/-/di11%253A1175172012853%253A0%253A/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/" +
            URLEncoder.encode(aQuery.GetName(), "UTF-8") + 
            "/-/-/-/-/-/-/-/-/-/-/-/-/0?&tpxnws=1";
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
      String url = kSEURL;
      // if first page
      if (aPageNumber == 0)
      {
         // The encoded query goes into the path, so the query a b becomes
         // /infocom.us/search/web/a+b.
         url += "/infocom.us/search/web/" + query;
      }
      // other page
      else
      {
         // Later pages append the stored path to kSEURL, so mNextPageURL must come from a page
         // already parsed on this instance; aQuery is not used here.
         url += mNextPageURL;
      }
      return new URL(url);
   }
   
   public boolean ExtractURLsFromPage(
      String aPage, 
      ArrayList aResult, 
      String aSEName)
         throws Exception
   {
      // if results are sponsored
      Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
      // When a sponsored block exists, only the text before it is scanned, so links from the
      // sponsored block and anything after it are left out.
      if (matcher.find())
      {
         // extracts URLs from matched group
         GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
      }
      else
      {
         // extracts URLs from page
         GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
      }
      // Whatever LastPage returns for the last Next link is stored as is; GetQueryURL later adds
      // the host.
      mNextPageURL = LastPage(aPage, GetNextRegExPattern());
      // An empty next path marks the last page.
      boolean lastPage = mNextPageURL.length() == 0;
      // throw exception if a parsing error occurs (empty result array)
      if (!lastPage && aResult.size() == 0)
      {
         throw new Exception("Empty result array.");
      }
      return lastPage;
   }
   
   public String GetName()
   {
      return kName;
   }
   
   public ImageIcon GetImage(String aCountry)
   {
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

   public String GetNext(String aPage, String aSearchEngineName) 
      throws Exception
   {
      String nextUrl = LastPage(aPage, GetNextRegExPattern());
      // A missing or empty match becomes "", so callers can test the length without a null check.
      if (nextUrl == null || nextUrl.length() == 0)
      {
         nextUrl = "";
      }
      return nextUrl;
   }

   public void GetURLsFromPage(
      String aPage, 
      ArrayList aResult,
      String aSEName)
         throws Exception
   {      
      // if results are sponsored
      Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
      // Applies the same sponsored cut as ExtractURLsFromPage but leaves mNextPageURL untouched.
      if (matcher.find())
      {
         // extracts URLs from matched group
         GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
      }
      else
      {
         // extracts URLs from page
         GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
      }
   }
   
   public boolean IsLastPage(int aResultSize, 
                             String aNextPageURL, 
                             String aSEName,
                             boolean aNewResults)
            throws Exception
   {
      // aSEName and aNewResults are ignored; only the two-argument base check decides.
      return IsLastPage(aResultSize, aNextPageURL);
   }
   
   private Pattern GetRegExPattern()
   {
      // Compiled on first use and then shared by every instance through the static field; the two
      // getters below do the same.
      if (mRegExPattern == null)
      {
         mRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | 
                                                 Pattern.CASE_INSENSITIVE);
      }
      return mRegExPattern;
   }

   private Pattern GetNextRegExPattern()
   {
      if (mNextRegExPattern == null)
      {
         mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.DOTALL | 
                                                         Pattern.CASE_INSENSITIVE);
      }
      return mNextRegExPattern;
   }
   
   private Pattern GetOmitSponsoredRegExPattern()
   {
      if (mOmitSponsoredRegEx == null)
      {
         mOmitSponsoredRegEx = 
            Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | 
                                                 Pattern.CASE_INSENSITIVE);
      }
      return mOmitSponsoredRegEx;
   }
   
   private static Pattern mRegExPattern = null;
   private static final String kRegEx = "" + 
      "<a\\s+target=\"_blank\"\\s+href=\"" + 
         "(?:\\S*http(?:[:]//|%3a)\\S+[.](?:info|about|yahoo|atdmt|decdna|ic-live)[.]\\S+?" + 
            "(?:rawto=|zu=|[?]u=|%3Fhref%3D|\\d+/\\d+/|%26ic_url%3D))*" + 
         "(.*?)\"\\s+title=";
   
   private static Pattern mNextRegExPattern = null;
   /**
    * The greedy .* after "html" selects the last np-class link whose text begins with Next.
    */
   private static final String kNextRegEx = 
      "html.*<a\\s+class=\"np\"\\s+href=\"(.*?)\">Next";
   
   private static Pattern mOmitSponsoredRegEx = null;
   /**
    * The lazy group runs from the first "html" to the first "Sponsored Results", so group 1 is the
    * page text before the sponsored section.
    */
   private static final String kOmitSponsoredRegEx = "html(.*?)Sponsored Results";
      
   private static final String kName = " Info";
   
   private static final String kImagePath =
         "com/evdevel/awebrank/searchengine/info.gif";

   /**
    * Host that is prefixed to both the first-page path and every stored next-page path.
    */
   private static final String kSEURL = "http://web.info.com";
}
