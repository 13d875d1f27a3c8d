/*
 * Adapts one French-language web search site to the SearchEngine framework. It builds query URLs,
 * reads the result count and the result links out of the returned HTML using case-insensitive,
 * DOTALL regular expressions, and finds the link to the next page. Paging carries state:
 * ExtractURLsFromPage stores the next-page link in mMextPageURL's place, mNextPageURL, and
 * GetQueryURL returns that stored link for any nonzero page number, so pages must be parsed in
 * order on the same instance. Compiled patterns live in static fields that every instance shares.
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

public class Indexa extends SearchEngine
      implements 
      ISearchEngine,
      ISearchEngine2,
      ISearchEngineResults,
      ISearchEnginePageN,
      ISearchEngineParser
{
   /**
    * Results per page used only when turning a result position into an approximate page number; it
    * plays no part in building page URLs.
    */
   private static final int kDefaultResultsPerPage = 10;

   public Indexa()
   {
      // Registers the single sub-engine "Indexa" with the image path, the two locale codes "fr",
      // two false flags and the category "gen".
      AddSubSearchEngine("Indexa", kImagePath, "fr", "fr", false, false, "gen");
   }
   
   public String GetDisplayName(String aSearchEngine) 
   {
      return "Indexa";
   }   
   
   /**
    * Reads from the properties stored under the given sub-engine name; the language, country and
    * search-in getters below use the same lookup.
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
      // Built from the keys of mImagePaths on the first call and cached afterwards, so later calls
      // return the same list even if mImagePaths changes.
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
      // Always starts from the page-0 URL, so this path never reads mNextPageURL. For the query
      // foo, page 3 gives index.phc?chaine=foo&page=3, while page 1 or less rebuilds the
      // first-page address unchanged.
      URL url = GetQueryURL(aQuery, 0, aCountry);
      if (url == null)
         return null;
      String str = url.toString();
      // add page parameter
      if (aPageNumber > 1)
      {
         str += "&page=" + aPageNumber;
      }
      return new URL(str);
   }

   public int GetPageAproximationForPosition(int aPosition)
   {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }
   
   /**
    * Page number 0 means the first page, built from the encoded query. Any other value uses
    * mNextPageURL, which already starts with kURL, so ExtractURLsFromPage must already have run on
    * the previous page.
    */
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
      throws MalformedURLException, UnsupportedEncodingException
   {
      // encode query
      String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
      // The query above is encoded as ISO-8859-1 to match GetEncoding and the decoding in
      // GetURLsFromPage, so é becomes %E9 rather than the UTF-8 %C3%A9.
      String url = kURL;
      // if first page
      if (aPageNumber == 0)
      {
         url += "?chaine=" + query;
      }
      // other page
      else
      {
         // The stored link replaces the whole address, so aQuery affects only page 0.
         url = mNextPageURL;
      }
      return new URL(url);
   }
   
   public String ExtractResultsFromPage(String aPage, String aSEName) 
      throws Exception
   {
      // Group 1 holds the count text that precedes the word "sites"; GetSearchResults converts it,
      // and its result is what this method returns.
      Pattern pattern = GetNoResultsRegExPattern();
      Matcher matcher = pattern.matcher(aPage);
      if (matcher.find())
      {
         String noResults = null;
         // extract number of search results and set it
         noResults = matcher.group(1);
         
         noResults = GetSearchResults(noResults);
         return noResults;
      }
      else
      {
         // A page without the count pattern is reported as the string "0", not null.
         return "0";
      }
   }
   
   public boolean ExtractURLsFromPage(String aPage, 
                                      ArrayList aResult, 
                                      String aSEName) 
      throws Exception
   {
      // The order matters: URLs are appended to aResult first, so the size passed below already
      // includes them, and mNextPageURL must be set before GetQueryURL is asked for a later page.
      GetURLsFromPage(aPage, aResult, aSEName);
      mNextPageURL = GetNext(aPage, aSEName);
      // Passes false for aNewResults, but this class's IsLastPage ignores that flag and uses the
      // two-argument base check.
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
   }
   
   public String GetNext(String aPage, String aSearchEngineName) 
      throws Exception
   {
      // The last matching next-page href goes through LastPage and is then combined with kURL as
      // its prefix.
      return GetNextWithPrefix(kURL, LastPage(aPage, GetNextRegExPattern()));
   }
   
   public void GetURLsFromPage(String aPage, 
                               ArrayList aResult,
                               String aSEName)
      throws Exception
   {      
      // When the page has a sponsored-links marker, only the text after its last occurrence is
      // scanned, which skips the links above it; otherwise the whole page is scanned.
      Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
      if (matcher.find())
      {
         GetURLs(aResult, matcher.group(1), GetRegExPattern(), "ISO-8859-1");
      }
      else
      {
         GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
      }
   }
   
   public boolean IsLastPage(int aResultSize, 
                             String aNextPageURL, 
                             String aSEName,
                             boolean aNewResults)
      throws Exception
   {
      return IsLastPage(aResultSize, aNextPageURL);
   }
   
   public String GetName()
   {
      return kName;
   }
   
   public ImageIcon GetImage(String aCountry)
   {
      // A null country uses the single cached mImage. Each other country gets its own cached icon
      // in mImageObjects, although every one is loaded from the same kImagePath.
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
      return "ISO-8859-1";
   }

   public String GetImageName(String aSearchEngine)
   {
      return mImagePaths.get(aSearchEngine);
   }
   
   private Pattern GetRegExPattern()
   {
      // Compiled on first use and then reused by every instance through the static field; the
      // three getters below follow the same lazy scheme.
      if (mRegEx == null)
      {
         mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mRegEx;
   }

   private Pattern GetOmitSponsoredRegExPattern()
   {
      if (mOmitSponsoredRegEx == null)
      {
         mOmitSponsoredRegEx = 
            Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mOmitSponsoredRegEx;
   }
   
   private Pattern GetNextRegExPattern()
   {
      if (mNextRegEx == null)
      {
         mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mNextRegEx;
   }
   
   private Pattern GetNoResultsRegExPattern()
   {
      if (mNoResultsRegEx == null)
      {
         mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mNoResultsRegEx;
   }
   
   private static Pattern mRegEx = null;
   /**
    * Captures the href of each result anchor inside a table cell that has TARGET="_blank", the
    * Clic(n) mouse-down handler and class Lien; the lazy group stops at the first closing quote.
    */
   private static final String kRegEx = "" +
      "<tr>\\s+" +
      "<td>\\s+" +
      "<a\\s+TARGET=\"_blank\"\\s+href=\"(.*?)\"\\s+" +
      "onMouseDown=\"Clic\\(\\d+\\)\"\\s+class=\"Lien\"\\s+title=";

   private static Pattern mOmitSponsoredRegEx = null;
   /**
    * The greedy .* makes the match begin at the last "Lien sponsoris" text, and group 1 runs from
    * there to the next </html>.
    */
   private static final String kOmitSponsoredRegEx = "<html.*>Lien\\s+sponsoris(.*?)</html>";

   private static Pattern mNextRegEx = null;
   /**
    * The greedy .* after <html skips ahead to the last lienOrange link that is followed by an
    * image and the words Page suivante, so group 1 is that last href.
    */
   private static final String kNextRegEx = 
      "<html.*<a\\s+class=\"lienOrange\"\\s+href=\"(.*?)\"><img\\s+" +
      "align=[^>]*?>\\s+Page\\s+suivante";
   
   private static Pattern mNoResultsRegEx = null;
   /**
    * Each lone dot accepts any one character around the count, so group 1 is the text between that
    * character and the whitespace before "sites".
    */
   private static final String kNoResultsRegEx = 
      "</B>\\s+.(.*?)\\s+sites\\s*.\\s+</TD>";
   
   private static final String kName = " Indexa";
   
   private static final String kImagePath = 
         "com/evdevel/awebrank/searchengine/fr.gif";

   /**
    * Base address used both for the first-page query and as the prefix for next-page links.
    */
   private static final String kURL = 
      "http://www.indexa.fr/entreprises/Recherche/index.phc";
}
