/*
 * Queries the Actimonde search site and collects result links from each page, and also gives a
 * directory submission page for the site. Unlike engines that follow a stored link, it builds
 * every page URL from the page number alone: GetQueryURL writes p as the page index plus one.
 * ExtractURLsFromPage gathers links with the article pattern and stores GetNext's value in
 * mNextPageURL, which is always null here. The result pattern is compiled lazily into a static
 * field shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Actimonde extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,  
                                                       ISearchEngineParser, ISubmitter
{
   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = " Actimonde";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/actimonde.gif";
   private static final String kRegEx =
      // match the token which identifies the results section
      "<div class=\"article\">\\s+<h2><span><a\\s+href=\"" +
      // get URL
      "(.*?)" +
      // match end of result
      "\"\\s+target=\"_blank\"";
   /**
    * Compiled once by GetRegExPattern and shared by every instance.
    */
   private static Pattern mRegExPattern = null;
   /**
    * The greedy ".*" selects the last href before the "|&gt;&gt;" marker.
    */
   private static final String kNextRegEx =
      // match html tag
      "<html" +
      // match till href tag
      ".*" +
      // extract next page URL
      "href=\"(.*?)\"" +
      // match by next page identifier for next page URL
      ">\\|&gt;&gt;";
   private static Pattern mNextRegExPattern = null;
  
   public Actimonde()
   {
      AddSubSearchEngine("Actimonde", kImagePath, "fr", "fr", false, false, "gen");
   }
   
   public String GetDisplayName(String aSearchEngine)
   {
      return "Actimonde";
   }

   /**
    * Looks up aSearchEngine in mProperties and uses the result without a null check, so the name
    * must have an entry there; the property getters below share this rule.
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
    * Built from the keys of mImagePaths on the first call only, then returned as the same cached
    * list.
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
    * Turns a one-based page number into the zero-based index GetQueryURL expects: page 3 becomes
    * index 2, which GetQueryURL writes as p=3, and page 1, 0 or below all map to p=1.
    */
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
   {
      if (aPageNumber <= 1)
         return GetQueryURL(aQuery, 0, aCountry);
      else
         return GetQueryURL(aQuery, aPageNumber - 1, aCountry);
   }

   public int GetPageAproximationForPosition(int aPosition)
   {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }
   
   /**
    * Needs no earlier page parse and ignores aCountry; the p parameter is aPageNumber + 1, so
    * index 0 requests p=1.
    */
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException 
   {
      String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
      String url = "http://www.actimonde.com/";
      
      url += "recherche.php?q="+query+"&p=" + (aPageNumber + 1);
      
      return new URL(url);
   }
   
   /**
    * Appends the page's links to aResult and sets mNextPageURL from GetNext. Because aNewResults
    * is passed as false, this class's IsLastPage returns true.
    */
   public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception
   {
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
      mNextPageURL = GetNext(aPage, kNextRegEx);
      
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);    
   }

   public String GetName()
   {
      return kName;
   }
   
   /**
    * A null country gives one icon cached in mImage; each other country gets its own cached
    * ImageIcon in mImageObjects, all loaded from the same kImagePath.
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
      return "UTF-8";
   }
   
   public String GetImageName(String aSearchEngine)
   {
      return mImagePaths.get(aSearchEngine);
   }
    
   public String GetNext(String aPage, String aSearchEngineName) throws Exception
   {
      // Returns null for any page, so later page URLs come only from the page number in
      // GetQueryURL.
      return null;
   }
   
   public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
      // Same link extraction as ExtractURLsFromPage, but mNextPageURL is left untouched.
      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
   }
   
   public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
   {
      // Ignores the result count and next link; the answer depends only on aNewResults.
      return !aNewResults;
   }
   
// implemented for ISubmitter interface
   public String GetSubmissionURL(String aSubSearchEngineName)
   {
      // Points to the directory's add-site page with category id 0.
      return "http://www.actimonde.com/annuaire_ajouter.php?p_id_category=0";
   }
   
   public String GetGroupParent(String aSubSearchEngineName)
   {
     return null;      
   }
   
   public String GetDescriptionURL(String aSearchEngineName)
   {
      return "actimonde.html";
   }
   
   public String GetImageURL(String aSearchEngineName)
   {
      return "actimonde.gif";
   }
   
   // lazy attribute for regular expression
   private Pattern GetRegExPattern()
   {
      // Compiled once and cached; CASE_INSENSITIVE lets the tags match in any case and DOTALL lets
      // the lazy capture cross line breaks.
      if (mRegExPattern == null)
         mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
         
      return mRegExPattern;
   }
   
   // get regular expression pattern that identifies next page URL
   private Pattern GetNextRegExPattern()
   {
      if (mNextRegExPattern == null)
         mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
         
      return mNextRegExPattern;
   }
      
}
