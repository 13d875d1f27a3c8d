/*
 * Builds search URLs for two sub-engines, a UK one and a French one, and scrapes their result
 * pages with regular expressions. The first page's URL is built from the encoded query and a
 * search option. Other UK page numbers reuse the next-page link that ExtractURLsFromPage stored in
 * mNextPageURL, so a page must be parsed before the URL of the page after it is requested. Parsing
 * branches on the sub-engine name, and each branch has its own patterns for result links, the
 * next-page link and the result-count text, and its own character set for decoding links. Compiled
 * patterns are cached in static fields that every instance shares.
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

public class Orange extends SearchEngine implements ISearchEngine,
      ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{

   /**
    * Registers both sub-engines by name, each with its flag image, language and country codes, two
    * boolean flags and the category "gen".
    */
   public Orange()
   {
      AddSubSearchEngine(kUK, "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true,
            false, "gen");
      AddSubSearchEngine(kFR, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", true,
            false, "gen");
   }
   
   /**
    * The base name comes from "Orange" and the first country code, and
    * AddLanguageCountryToDisplayName then appends language and country; only index 0 of each array
    * is used.
    */
   public String GetDisplayName(String aSearchEngine)
   {
      String name = GetDisplayName("Orange", GetCountry(aSearchEngine)[0]);
      return AddLanguageCountryToDisplayName(name, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]); 
   }

   /**
    * This getter and the four below dereference the looked-up properties without a null check, so
    * callers must pass a registered sub-engine name.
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
    * Builds the list once from the keys of mImagePaths and caches it, so later calls return the
    * same list and sub-engines registered afterwards do not appear; order is whatever the keys
    * enumeration yields.
    */
   public ArrayList GetSubSearchEngineList()
   {
      if(mSubSearchEngineList == null)
      {
         mSubSearchEngineList = new ArrayList();
         Enumeration en = mImagePaths.keys();
         while(en.hasMoreElements()) 
            mSubSearchEngineList.add(en.nextElement());
      }
      return mSubSearchEngineList;
   }
   
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
         throws MalformedURLException, UnsupportedEncodingException
   {
      // Resolves the country/language option for this sub-engine before building the paged URL.
      int option = GetSECountryLanguageOption(this, aCountry);
      return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
   }
   
   public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
         throws MalformedURLException, UnsupportedEncodingException
   {
      // Maps the incoming name to a sub-engine name and search option; when no mapping is found,
      // the name is used as given with option 0.
      SENameOption nameAndOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURLForPageN(aQuery, aPageNumber, (nameAndOption == null ? aCountry : nameAndOption.mSEName),
         (nameAndOption == null ? 0 : nameAndOption.mOption));
   }
   
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
         throws MalformedURLException, UnsupportedEncodingException
   {
      // Always builds the page-0 URL first. For later pages it appends an "fs" offset of (page -
      // 1) * 10, so page 3 adds "&fs=20", while page 0 or 1 returns the base URL unchanged. The
      // offset is appended for both sub-engines.
      URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
      
      if (url == null) return null;

      if (aPageNumber <= 1) return url;

      String str = url.toString(); //htttp://search.orange.co.uk/all?p=_searchbox&pt=resultgo&brand=ouk&q=test&tab=web

      str = str + "&fs=" + ((aPageNumber - 1) * kDefaultResultsPerPage);

      return new URL(str);
   }

   public int GetPageAproximationForPosition(int aPosition)
   {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }
   
   public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
         throws MalformedURLException, UnsupportedEncodingException
   {
      SENameOption nameAndOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURL(aQuery, aPageNumber, (nameAndOption == null ? aCountry : nameAndOption.mSEName),
         (nameAndOption == null ? 0 : nameAndOption.mOption));
   }
   
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
      throws MalformedURLException, UnsupportedEncodingException
   {
      int option = GetSECountryLanguageOption(this, aCountry);
      
      return GetQueryURL(aQuery, aPageNumber, aCountry, option);
   }
   
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aSubSearchEngineName, int aOption)
         throws MalformedURLException, UnsupportedEncodingException
   {
      // The query text is encoded as ISO-8859-1 for both sub-engines.
      String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
      String str = null;
      
      // UK: page 0 builds a fresh search URL, with tab=web for option 0 and tab=home for any other
      // option. Any other page number reuses mNextPageURL, the link scraped by the last
      // ExtractURLsFromPage call.
      if (aSubSearchEngineName.equals(kUK))
      {
          str = kSEurl;
          if(aPageNumber == 0)
          {
             str += "/all?p=_searchbox&pt=resultgo&brand=ouk&q=" + query;
             if(aOption == 0)
                 str += "&tab=web";
             else
                 str += "&tab=home";
          }
          else
          {
              str = mNextPageURL;
          }
      }
      else if (aSubSearchEngineName.equals(kFR))
      {
         // The French URL ignores the page number and picks bhv=web_mondial for option 0, or
         // bhv=web_fr otherwise.
         str = kSEurlFR;
         if(aOption == 0)
               str += "/S/orange?bhv=web_mondial&profil=orange&rdata=" + query + "&rtype=kw";
         else
               str += "/S/orange?rtype=kw&profil=orange&bhv=web_fr&rdata=" + query;
      }

      return new URL(str);
   }

   public  String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
   {
      // Converts the incoming name with GetSearchEngineName first, so the comparison against kFR
      // sees a sub-engine name.
      return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
   }
   
   public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
   {
       // The French sub-engine has its own result-count pattern, and any other name falls back to
       // the UK one. Group 1 holds the raw count text, which GetSearchResults converts; a page
       // with no match yields "0".
       Pattern pattern = null;
       if (aSEName.equals(kFR))
       {
           pattern = GetNoResultsRegExPatternFr();
       }
       else
       {
           pattern = GetNoResultsRegExPattern();
       }
       Matcher matcher = pattern.matcher(aPage);
       if (matcher.find())
       {
          String str = null;
          str = matcher.group(1);
          str = GetSearchResults(str);
          return str;
       }
       else
          return "0";
   }
   
   public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
       // Order matters: URLs are collected first, then the next-page link is stored for the
       // following GetQueryURL call. The last-page decision uses both the entry count of aResult
       // and that link.
       GetURLsFromPage(aPage, aResult, aSEName);
       mNextPageURL = GetNext(aPage, aSEName);
       return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
   }
   
   public String GetNext1(String aPage, String aSearchEngineName) throws Exception
   {
      return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
   }
   
   public String GetNext(String aPage, String aSearchEngineName) throws Exception
   {
       String nextUrl = null;
       // For the UK engine, the scraped link goes to GetNextWithPrefix together with kSEurl; for
       // any other name, the link found by the French pattern is returned without a prefix.
       if (aSearchEngineName.equals(kUK))
       {
          return GetNextWithPrefix(kSEurl, LastPage(aPage, GetNextRegExPattern()));
       }
       else
       {
          nextUrl = LastPage(aPage, GetNextRegExPatternFr());
          return nextUrl;
       }
   }
   
   public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
       GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
   }
   
   public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
       // The sponsored-skip match is only consulted for the French engine. When it matches, only
       // the text after div id="rR" up to </body> is scanned; otherwise the whole page is. French
       // links are decoded as ISO-8859-1, while the UK branch always scans the whole page and
       // decodes as UTF-8.
       Pattern pat = GetOmitSponsoredRegExPattern();
       Matcher mat = pat.matcher(aPage);
       
       if (aSEName.equals(kFR))
       {
          if (mat.find())
          {
             GetURLs(aResult, mat.group(1), GetRegExPatternFR(), "ISO-8859-1");
          }
          else
          {
             GetURLs(aResult, aPage, GetRegExPatternFR(), "ISO-8859-1");
          }
       }
       else
       {
           GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
       }
    }
    
   public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName,
          boolean aNewResults) throws Exception
   {
      // The sub-engine name and aNewResults are ignored; the decision rests on the result count
      // and the next-page link alone.
      return IsLastPage(aResultSize, aNextPageURL);
   }
   
   public String GetName()
   {
      return kName;
   }
   
   public ImageIcon GetImage(String aSubSearchEngineName)
   {
      // A null name returns the engine's own icon, loaded once into mImage. Any other name's icon
      // is loaded from its registered image path on first request and cached in mImageObjects
      // under that name.
      if(aSubSearchEngineName == null)
      {
         if(mImage == null)
            mImage = GetImageIcon(kImagePath);
         return mImage;
      }

      String str = mImagePaths.get(aSubSearchEngineName);
      ImageIcon image = mImageObjects.get(aSubSearchEngineName);

      if(image == null)
      {
         image = GetImageIcon(str);
         mImageObjects.put(aSubSearchEngineName, image);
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
      return "http://guide-voila.search.ke.voila.fr/Soumission/";
   }
   
   public String GetGroupParent(String aSubSearchEngineName)
   {
      return null;
   }

   public String GetDescriptionURL(String aSearchEngineName)
   {
      return "orange.html";
   }
   
   public String GetImageURL(String aSearchEngineName)
   {
      return "uk.gif";
   }
   
   /**
    * Each pattern getter compiles its expression on first use into a static field,
    * case-insensitive and with DOTALL so that "." also crosses line breaks in the HTML.
    */
   private Pattern GetRegExPattern()
   {
      if (mRegEx == null)
         mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return mRegEx;
   }
   
   private Pattern GetOmitSponsoredRegExPattern()
   {
      if (mOmitSponsoredRegEx == null)
         mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return mOmitSponsoredRegEx;
   }
   
   private Pattern GetNextRegExPattern()
   {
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
   
   private Pattern GetRegExPatternFR()
   {
       if (mRegExFR == null)
          mRegExFR = Pattern.compile(kRegExFr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
       return mRegExFR;
   }
   
   private Pattern GetNextRegExPatternFr()
   {
       if (mNextRegExFr == null)
          mNextRegExFr = Pattern.compile(kNextRegExFr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
       return mNextRegExFr;
   }

   private Pattern GetNoResultsRegExPatternFr()
   {
       if (mNoResultsRegExFr == null)
          mNoResultsRegExFr = Pattern.compile(kNoResultsRegExFr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
       return mNoResultsRegExFr;
   }

   public void Init()
   {
      InitCountryLanguage(mImagePaths, mProperties);
   }

   private static final int kDefaultResultsPerPage = 10;
   
   private static final String kName = "Orange Engines";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/orange.gif";

   /**
    * Captures the link target of each result title. The optional repeated group skips a redirect
    * prefix on inktomi or netbooster hosts that ends in an encoded "?u=" or double-encoded
    * "&RURL=" marker, so group 1 is the URL after it, up to the closing quote.
    */
   private static final String kRegEx = "<div\\s+class=\"title\"><a.*?href=\"(?:[^<]*?)&u=(?:\\S*http(?:[:]//|%3a)\\S+[.](?:inktomi|netbooster)[.]\\S+?(?:%3Fu%3D|%2526RURL%253D))*(.*?)\"";
   private static Pattern mRegEx;
   /**
    * The greedy "<html.*" makes the match start at the last div id="rR" that is followed by
    * </body>; group 1 is the text between them.
    */
   private static final String kOmitSponsoredRegEx = "<html.*<div\\s+id=\"rR\">(.*?)</body>";
   private static Pattern mOmitSponsoredRegEx;


   /**
    * The greedy prefix makes group 1 the href of the last element with class "next" whose link
    * text begins with "next".
    */
   private static final String kNextRegEx = "<html.*class=\"next\"><a\\s+href=\"(.*?)\">next";
   private static Pattern mNextRegEx;
   /**
    * Group 1 is the text between "of about" and "results for", e.g. "1,230" in "of about 1,230
    * results for".
    */
   private static final String kNoResultsRegEx = "of\\s+about\\s+(.*?)\\s+results\\s+for";
   private static Pattern mNoResultsRegEx;

   /**
    * Skips an optional voila redirect prefix ending in "r?url=" and captures the target. A
    * trailing "&rurl=" parameter is required before the closing quote and title=, so links without
    * it are not matched.
    */
   private static final String kRegExFr = "<p>\\s+(?:<b>\\s+)*<a\\s+class=\"titre\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:voila)[.]\\S+?(?:r\\?url=))*(.*?)(?:&rurl=\\S+)\"\\s+title=";
   static Pattern mRegExFR;
   /**
    * The greedy prefix makes group 1 the href of the last titled anchor whose text is "page
    * suivante".
    */
   private static final String kNextRegExFr = "<html.*<a\\s+title=\".*?\"\\s+href=\"(.*?)\">page\\s+suivante\\s*</a>";
   private static Pattern mNextRegExFr;
   /**
    * "r&eacute;ponse" matches the HTML entity as it appears in the raw page, not an accented
    * character.
    */
   private static final String kNoResultsRegExFr = "<span\\s+class=\"nombreReponses\">\\s+(.*?)\\s+r&eacute;ponse(?:s)*\\s+en";
   private static Pattern mNoResultsRegExFr;
   
   /**
    * Base host for UK queries, also used as the prefix for scraped UK next-page links.
    */
   private static final String kSEurl = "http://search.orange.co.uk";
   private static final String kSEurlFR = "http://search.ke.voila.fr";

   /**
    * Sub-engine names; incoming names are compared against these with equals.
    */
   private static final String kUK = "Orange.co.uk";
   private static final String kFR = "Orange.fr";
}
