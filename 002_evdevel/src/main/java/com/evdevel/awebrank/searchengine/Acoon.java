/*
 * Queries the Acoon search site for a term, reads the reported hit count and collects result URLs
 * page by page. GetQueryURL for page 0 builds the query with an ISO-8859-1 encoded term and
 * startwith=1; any other page number returns mNextPageURL, which ExtractURLsFromPage sets from the
 * last parsed page. GetQueryURLForPageN instead computes the startwith offset directly, so it does
 * not depend on that stored link. Result and count patterns are compiled lazily into static fields
 * shared by all instances.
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

public class Acoon extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = " Acoon";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/acoon.gif";
   private static final String kRegEx =
      // match the result number
      "<b>\\d+" +
      // match up to the result tag
      "[)]\\s+" + 
      "<a\\s+" +
      // extract URL
      "href=\"(.*?" + 
      // match up to result end
      ")\"\\s+onMouseOver"; 
   private static Pattern mRegEx = null;
   /**
    * The greedy ".*" after "<html" makes the match take the last href on the page that is followed
    * by "Weiter &gt;&gt;". The captured link is returned as is, without a site prefix.
    */
   private static final String kNextRegEx =
      // match html tag
      "<html" +
      // match till href tag
      ".*" +
      // extract next page URL
      "href=\"(.*?)\"" +
      // match by next text identifier for next page URL
      ">Weiter\\s+&gt;&gt;";
   private static Pattern mNextRegEx = null;
   /**
    * The bracket is a character class, not a word: the capture may hold no k, e, i or n in either
    * case. A count like "1.234" matches, while "keine" in that slot makes that occurrence fail, so
    * ExtractResultsFromPage falls back to "0" when nothing else matches.
    */
   private static final String kNoResultsRegEx =
      "Es" + 
      // match till no. of results
      "\\s+wurden\\s+" +
      // get no. of results
      "([^keine]*?)\\s+" +
      // match required text after number of results
      "WWW-Seiten";
   /**
    * Compiled once by GetNoResultsRegExPattern and shared by every instance.
    */
   private static Pattern mNoResultsRegEx = null;
   private static final String kSEURL = "http://www.acoon.de";

  
   public Acoon()
   {
      AddSubSearchEngine("Acoon", kImagePath, "en", "us", false, false, "gen");
   }
   
   public String GetDisplayName(String aSearchEngine)
   {
      return "Acoon";
   }
   
   /**
    * Looks up aSearchEngine in mProperties and uses the result without a null check, so the name
    * must have an entry there; the other property getters follow the same rule.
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
    * Filled from the keys of mImagePaths on the first call only; afterwards the cached list is
    * returned unchanged.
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
    * Builds the page-0 URL and swaps its startwith value, so it needs no earlier page parse; page
    * 1 or lower returns the base URL as is.
    */
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
   {
      URL url = GetQueryURL(aQuery, 0, aCountry);
     
      if (url == null)
         return null;
      
      if (aPageNumber <= 1)
         return url;
         
      String str = url.toString();
              
      // Removes the trailing startwith=1 of the base URL and appends the first result index: page
      // 3 gives (3 - 1) * 10 + 1 = 21, so the URL ends in &startwith=21.
      str = str.replaceFirst("&startwith=\\d+$", "") + "&startwith=" + ((aPageNumber - 1) * kDefaultResultsPerPage + 1);
      
      return new URL(str);
   }

   public int GetPageAproximationForPosition(int aPosition)
   {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }
   
   /**
    * Only page 0 builds a query, with startwith equal to aPageNumber + 1, that is 1; every other
    * value returns mNextPageURL from the last ExtractURLsFromPage call, so that call must come
    * first.
    */
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException 
   {
      String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
      
      // replace whitespace with %20
      query = query.replaceAll("\\s+", "%20");
      
      String url = kSEURL;
      
      if (aPageNumber == 0)  
      { 
        
         url += "/cgi-bin/search.exe?begriff="+query+
                           "&preferde=on"+
                           "&startwith="+(aPageNumber + 1);

      }
      else  
        url  = mNextPageURL;
      
      return new URL(url);
   }
   
   /**
    * Only the first match is used; when none is found the string "0" is returned.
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
    * Appends this page's URLs to aResult and replaces mNextPageURL with the raw link from GetNext.
    * As aNewResults is true, only the size and next-link check decides the answer.
    */
   public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception
   {
      GetURLsFromPage(aPage, aResult, aSEName);
      mNextPageURL = GetNext(aPage, aSEName);
      
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
   }
   
   public String GetNext(String aPage, String aSearchEngineName) throws Exception
   {
      return LastPage(aPage, GetNextRegExPattern());
   }
   
   public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
   {   
      // Scans the whole page with no section filter, using the same charset as the query encoding.
      GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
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
    * A null country gives one icon cached in mImage; other countries get separate cached ImageIcon
    * objects in mImageObjects, all loaded from kImagePath.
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
      return "ISO-8859-1";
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
     
   // lazy attribute for regular expression pattern
   private Pattern GetRegExPattern()
   {
      // Compiled once and cached; CASE_INSENSITIVE lets onMouseOver and the tags match in any
      // case, and DOTALL lets wildcards cross line breaks.
      if (mRegEx == null)
         mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
         
      return mRegEx;
   }
   
   // get regular expression pattern that identifies next page URL
   private Pattern GetNextRegExPattern()
   {
      // The flags let the greedy wildcard span the full multi-line page before backtracking to the
      // last next-page link.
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
}
