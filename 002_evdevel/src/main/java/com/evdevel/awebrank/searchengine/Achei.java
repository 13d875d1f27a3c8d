/*
 * Queries the Achei search site for a term, reads the reported hit count and collects result URLs
 * one page at a time. A caller first asks GetQueryURL for page 0, which builds a fixed query
 * string. ExtractURLsFromPage then gathers links from the fetched HTML, using only the text
 * between the link_pat and hr markers when both are found, and stores the next-page link in the
 * inherited mNextPageURL. Any later GetQueryURL call with a nonzero page returns that stored link,
 * so pages must be fetched and parsed in order. The regex patterns are compiled on first use into
 * static fields that every instance shares.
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

public class Achei extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = " Achei";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/achei.gif";
   /**
    * Captures the text inside each span of class font14, stopping at the first closing span after
    * it; with DOTALL the capture may cross line breaks, and GetURLs receives each captured piece.
    */
   private static final String kRegEx =
      // match start of search results
      "<span\\s+class=\"font14\">" +
      // extract URL
      "(.*?)" +
      // match end of result
      "</span>";  
   /**
    * Filled by GetRegExPattern on first use; being static, it is compiled once for all Achei
    * instances.
    */
   private static Pattern mRegEx = null;
   /**
    * With DOTALL, the greedy ".*" after "<html" runs to the end of the page and backtracks. The
    * captured href is therefore the last one on the page that is followed by the "Próximo"
    * mouseover and the four "&gt;" entities.
    */
   private static final String kNextRegEx =
      // match html tag
      "<html" +
      // match till href tag
      ".*HREF='" +
      // extract next page URL
      "(.*?)" +
      // match by mouseover identifier for next page URL
      "'\\s+ONMOUSEOVER=\"window\\.status='Pr.ximo[^>]*?>" +
      // match till "&gt;&gt;&gt;&gt;" text
      "&gt;&gt;&gt;&gt;";
   private static Pattern mNextRegEx = null;
   /**
    * Captures whatever lies between "Encontrados" and "sites contendo:", for example "1.234" from
    * "Encontrados 1.234 sites contendo:", which ExtractResultsFromPage hands to GetSearchResults.
    */
   private static final String kNoResultsRegEx =
      "Encontrados\\s+" +
      // match number of results
      "(.*?)" +
      // match required text after number of results
      "\\s+sites\\s+contendo:";
   private static Pattern mNoResultsRegEx = null;
   /**
    * Selects the stretch from the link_pat closing div up to the first `<br clear="all">` that is
    * followed by an hr tag with a numeric size; the lazy group keeps it to the nearest such end
    * marker.
    */
   private static final String kOmitSponsoredRegEx = 
      // match the token that precedes the non-sponsored results
      "</div\\s+id=link_pat>" +
      // get everything till the ending section
      "(.*?)" +
      // match till finish token
      "<br\\s+clear=\"all\">\\s+<hr\\s+size=\"\\d+\"";
   private static Pattern mOmitSponsoredRegEx;
   private static final String kSEName = "Achei";
   private static final String kSEURL = "http://www.achei.com.br";
   
  
   public Achei()
   {
      AddSubSearchEngine(kSEName, kImagePath, "pt", "br", false, false, "gen");
   }
   
   public String GetDisplayName(String aSearchEngine)
   {
      return kSEName;
   }

   /**
    * Looks up aSearchEngine in mProperties and uses the result without a null check, so the name
    * must have an entry there; the four getters below work the same way.
    */
   public String GetCategory(String aSearchEngine)
   {
      SearchEngineProperties prop = mProperties.get(aSearchEngine);
      return prop.getCategory();
   }

   public String[] GetLanguage(String aSearchEngine)
   {
      SearchEngineProperties prop = mProperties.get(aSearchEngine);
      return prop.getLanguage();
   }

   public String[] GetCountry(String aSearchEngine)
   {
      SearchEngineProperties prop = mProperties.get(aSearchEngine);
      return prop.getCountry();
   }

   public boolean GetSearchInCountry(String aSearchEngine)
   {
      SearchEngineProperties prop = mProperties.get(aSearchEngine);
      return prop.isSearchInCountry();
   }

   public boolean GetSearchInLanguage(String aSearchEngine)
   {
      SearchEngineProperties prop = mProperties.get(aSearchEngine);
      return prop.isSearchInLanguage();
   }
   
   /**
    * Built from the keys of mImagePaths on the first call only; later calls return the same cached
    * list, so names added to mImagePaths afterwards do not show up.
    */
   public ArrayList GetSubSearchEngineList()
   {
      if (mSubSearchEngineList == null)
      {
         mSubSearchEngineList = new ArrayList();
        
         Enumeration en = mImagePaths.keys();
         while(en.hasMoreElements())
         {
            mSubSearchEngineList.add(en.nextElement());
         }
      }
      return mSubSearchEngineList;
   }
   
   /**
    * Starts from the page-0 URL and never from mNextPageURL, so it needs no earlier parse; page 1
    * or lower returns that URL unchanged.
    */
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
   {
      URL url = GetQueryURL(aQuery, 0, aCountry);
      
      if (url == null)
         return null;
      
      if (aPageNumber <= 1)
         return url;
         
      String str = url.toString();
              
      // Appends a further grupo parameter after the grupo=0 already in the base query, so for page
      // 3 the URL ends with &grupo=0&franq=028&grupo=3.
      str = str + "&grupo=" + aPageNumber;
      
      return new URL(str);
   }

   public int GetPageAproximationForPosition(int aPosition)
   {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }
   
   /**
    * Page 0 builds the full query with the UTF-8 encoded term and a group size of 10. Any other
    * value, negative ones included, returns mNextPageURL as left by the last ExtractURLsFromPage
    * call, so that call must come first.
    */
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException 
   {
      String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
      String url = kSEURL;
      
      if (aPageNumber == 0)  
         url += "/cgi-ps/ps_query1.cgi?query="+query+"&tipo=e&tam_grupo=10&pesq=1171&country=BR&countries=BRARELPYPECLCOMXVE&grupo=0&franq=028";
      else
         url  = mNextPageURL;
      
      return new URL(url);
   }
   
   /**
    * Only the first match counts; if the phrase is absent, the string "0" is returned instead of a
    * processed count.
    */
   public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
   {
      String noOfResults = null;
      
      Pattern reg = GetNoResultsRegExPattern();
      Matcher matchedResult = reg.matcher(aPage);
      
      if (matchedResult.find())
      {
         noOfResults = matchedResult.group(1);
         noOfResults = GetSearchResults(noOfResults);

         return noOfResults;
      }
      return "0";
   }
   
   /**
    * Appends this page's URLs to aResult, then overwrites mNextPageURL for the next GetQueryURL
    * call. Since aNewResults is passed as true, the answer comes only from the two-argument
    * IsLastPage check on the list size and next link.
    */
   public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception
   {
      GetURLsFromPage(aPage, aResult, aSEName);
      mNextPageURL = GetNext(aPage, aSEName);
      
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
   }
   
   public String GetNext(String aPage, String aSearchEngineName) throws Exception
   {
      // The link captured by the next-page pattern through the inherited LastPage is passed with
      // the site root to GetNextWithPrefix.
      return GetNextWithPrefix(kSEURL,LastPage(aPage, GetNextRegExPattern()));
   }
   
   public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
      Matcher matchedResult;
      
      // If the section pattern finds no match, the else branch scans the whole page with the
      // result pattern.
      Pattern reg = GetOmitSponsoredRegExPattern();
      matchedResult = reg.matcher(aPage);
      
      if (matchedResult.find())
         // get all the URLs except the sponsored ones
         GetURLs(aResult, matchedResult.group(1), GetRegExPattern(), "UTF-8");
      else
         GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
   }
   
   /**
    * True when the inherited size and next-link check says so, or when aNewResults is false.
    */
   public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
   {
      return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
   }
   
   public String GetName()
   {
      return kName;
   }
   
   /**
    * A null country gives one icon cached in mImage; every other country gets its own cached
    * ImageIcon in mImageObjects, though every entry is loaded from the same kImagePath.
    */
   public ImageIcon GetImage(String aCountry)
   {
      ImageIcon image;
      
      if (aCountry == null)
      {
         if (mImage == null)
            mImage = GetImageIcon(kImagePath);
         return mImage;
      }
      
      image = mImageObjects.get(aCountry);
      if (image == null) 
      {
         image = GetImageIcon(kImagePath);
         mImageObjects.put(aCountry,image);
      }
      return image;
   }

   public String GetEncoding()
   {
      // Same charset name this class passes to URLEncoder and to GetURLs.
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
         return null;
         
      return "";
   }
   
   public String GetDescriptionURL(String aSearchEngineName)
   {
      return "google.html";
   }
   
   public String GetImageURL(String aSearchEngineName)
   {
      return "google.gif";
   }
     
   // lazy attribute for regular expression
   private Pattern GetRegExPattern()
   {
      // Compiled once and cached; CASE_INSENSITIVE lets tags match in any letter case and DOTALL
      // lets each wildcard cross line breaks.
      if (mRegEx == null)
         mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
         
      return mRegEx;
   }
   
   // get regular expression pattern that identifies next page URL
   private Pattern GetNextRegExPattern()
   {
      // Same lazy caching; the flags matter here because the greedy wildcard must run across the
      // whole multi-line page.
      if (mNextRegEx == null)
         mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
         
      return mNextRegEx;
   }
   
   private Pattern GetNoResultsRegExPattern()
   {
      if (mNoResultsRegEx == null)
         mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
         
      return mNoResultsRegEx;
   }
   
   private Pattern GetOmitSponsoredRegExPattern()
   {
      // Lazily compiled pattern for the section that GetURLsFromPage narrows the scan to.
      if (mOmitSponsoredRegEx == null)
         mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
         
      return mOmitSponsoredRegEx;
   }
}
