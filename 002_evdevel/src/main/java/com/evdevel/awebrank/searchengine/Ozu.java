/*
 * Builds search URLs for a single Spanish sub-engine and scrapes its result pages with regular
 * expressions, decoding links as windows-1252. The first page's URL comes from the encoded query
 * and a search option. Other page numbers reuse the next-page link that ExtractURLsFromPage stored
 * in mNextPageURL, so a page must be parsed before the URL of the page after it is requested. Link
 * extraction first tries to cut the page down to the part after the sponsored-links label, and
 * compiled patterns are cached in static fields shared by all instances.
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

public class Ozu extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
      ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{

   public Ozu()
   {
      // Registers the one sub-engine under kOzu with the engine's own image, Spanish language and
      // country codes, both flags false and the category "gen".
      AddSubSearchEngine(kOzu, kImagePath, "es", "es", false, false, "gen");
   }

   
   public void Init()
   {
      InitCountryLanguage(mImagePaths, mProperties);
   }
   
   public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
      throws MalformedURLException, UnsupportedEncodingException
   {
      // Maps the incoming name to a sub-engine name and option; with no mapping, the name is used
      // unchanged with option 0.
      SENameOption nameAndOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURL(aQuery, aPageNumber, (nameAndOption == null ? aCountry : nameAndOption.mSEName),
         (nameAndOption == null ? 0 : nameAndOption.mOption));
   }
   
   public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
         throws MalformedURLException, UnsupportedEncodingException
   {
      SENameOption nameAndOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURLForPageN(aQuery, aPageNumber, (nameAndOption == null ? aCountry : nameAndOption.mSEName),
         (nameAndOption == null ? 0 : nameAndOption.mOption));
   }
   
   public String GetNext1(String aPage, String aCountry) throws Exception
   {
      return GetNext(aPage, GetSearchEngineName(aCountry));
   }
   
   public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
   {
      // Passes the name through unconverted; ExtractResultsFromPage does not use it.
      return ExtractResultsFromPage(aPage, aSEName);
   }
    
   public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
      GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
   }
   
   public String GetDisplayName(String aSearchEngine)
   {
      // The base name is always kOzu, whatever name is passed; language and country are appended
      // from index 0 of their arrays.
      String name = GetDisplayName1(aSearchEngine);
      
      return AddLanguageCountryToDisplayName(name, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]); 
   }
   
   public String GetDisplayName1(String aSearchEngine)
   {
      return kOzu;
   }

   public String GetCategory(String aSearchEngine)
   {
      // This getter and the four below dereference the properties without a null check, so the
      // name must be a registered sub-engine.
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
   
   public ArrayList GetSubSearchEngineList()
   {
      // Built once from the keys of mImagePaths and cached; later registrations do not appear.
      if (mSubSearchEngineList == null)
      {
         mSubSearchEngineList = new ArrayList();
         Enumeration en = mImagePaths.keys();
         while (en.hasMoreElements())
            mSubSearchEngineList.add(en.nextElement());
      }
      return mSubSearchEngineList;
   }
   
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
         throws MalformedURLException, UnsupportedEncodingException
   {
      int option = GetSECountryLanguageOption(this, aCountry);
     return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
   }
   
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
         throws MalformedURLException, UnsupportedEncodingException
   {
      // Builds the page-0 URL, and beyond page 1 appends a "start" offset of (page - 1) * 10. For
      // example, page 2 gives "&start=10", while page 0 or 1 returns the base URL.
      URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
      
      if (url == null) return null;

      if (aPageNumber <= 1) return url;

      String str = url.toString();

      str = str + "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);

      return new URL(str);
   }

   public int GetPageAproximationForPosition(int aPosition)
   {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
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
       // With kSEURL ending in "?", parameters are appended directly; a query "a b" becomes
       // "q=a+b". Option 2 adds "&as_dt=i&cr=countryES", and any other option sends only the
       // query. A nonzero page number ignores the query and reuses mNextPageURL, the link stored
       // by the last ExtractURLsFromPage call.
       String query = URLEncoder.encode(aQuery.GetName(), "windows-1252");
       String str = kSEURL;

       if (aPageNumber == 0)
       {
          if (aOption == 2)
          {
              str += "q=" + query + "&as_dt=i&cr=countryES";
          }
          else
          {
              str += "q=" + query;
          }
       
       }
       else
       {
           str = mNextPageURL;
       }

       return new URL(str);
   }


   public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
       // URLs are collected first, then the next-page link is stored for the next GetQueryURL
       // call, and the last-page decision uses the entry count of aResult and that link.
       GetURLsFromPage(aPage, aResult, aSEName);
       mNextPageURL = GetNext(aPage, aSEName);
       return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
   }
   
   public String GetNext(String aPage, String aSearchEngineName) throws Exception
   {
      // Takes the last "siguiente" link and replaces each run of whitespace with %20 so no raw
      // spaces reach the URL, e.g. "q=foo bar" becomes "q=foo%20bar". It is then prefixed with
      // buscar.ozu.es by GetNextWithPrefix.
      String next = LastPage(aPage, GetNextRegExPattern());
      next = next.replaceAll("\\s+", "%20"); 
      return GetNextWithPrefix("http://buscar.ozu.es/", next);
   }
   
   public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
   {
       Pattern pat = GetUrlFromPageResultPattern();
       Matcher mat = pat.matcher(aPage);
       
       // When the sponsored-links label is found, only the text after the first </td> that follows
       // it is scanned; otherwise the whole page is.
       if (mat.find())
       {
          GetURLs(aResult, mat.group(1), GetRegExPattern(), "windows-1252");
       }
       else
       {
          GetURLs(aResult, aPage, GetRegExPattern(), "windows-1252");
       }
   }
   
   public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName,
          boolean aNewResults) throws Exception
   {
      // The sub-engine name and aNewResults are ignored; only the result count and next-page link
      // decide.
      return IsLastPage(aResultSize, aNextPageURL);
   }

   public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
   {
       Pattern pattern = GetNoResultsRegExPattern();
       Matcher matcher = pattern.matcher(aPage);
       String str = null;
       
       // Group 1 goes to GetSearchResults; a page without the "Resultados del ... de
       // aproximadamente" text yields "0".
       if (matcher.find())
       {
          str = matcher.group(1);
          str = GetSearchResults(str);
          return str;
       }
       else
          return "0";
   }

   public String GetName()
   {
      return kName;
   }
   
   public ImageIcon GetImage(String aSubSearchEngineName)
   {
      // A null name returns the engine icon cached in mImage. Any other name gets an icon loaded
      // from the same kImagePath, cached per name in mImageObjects, so each distinct name loads
      // its own copy once.
      if(aSubSearchEngineName == null)
      {
         if(mImage == null)
            mImage = GetImageIcon(kImagePath);
         return mImage;
      }

      ImageIcon image = mImageObjects.get(aSubSearchEngineName);

      if (image == null)
      {
         image = GetImageIcon(kImagePath);
         mImageObjects.put(aSubSearchEngineName, image);
      }

      return image;
   }
   
   public String GetEncoding()
   {
      return "windows-1252";
   }
   
   public String GetImageName(String aSearchEngine)
   {
      return mImagePaths.get(aSearchEngine);
   }
   
   private Pattern GetRegExPattern()
   {
      // Each getter compiles on first use into a static field, case-insensitive and with DOTALL so
      // "." crosses line breaks.
      if (mRegEx == null)
         mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return mRegEx;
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
   
   // Matches the part of the page that follows the sponsored links
   private Pattern GetUrlFromPageResultPattern()
   {
       // The lazy ".*?" stops at the first </td> after "Enlace Patrocinado", and the greedy group
       // 1 takes the rest of the page.
       if(mUrlsResult == null)
          mUrlsResult = Pattern.compile("Enlace\\s+Patrocinado.*?</td>(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
       return mUrlsResult; 
   }
   
   private static final int kDefaultResultsPerPage = 10;
   
   private static final String kName = "Ozu Engines";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/ozu.gif";
   
   /**
    * An optional repeated group skips a noxtrum redirect prefix ending in "&uc=". Group 1 captures
    * the target up to the quote, dropping any "&dv=" suffix, and the anchor must carry
    * target="_blank" and class="titulo".
    */
   private static final String kRegEx = "<td\\s+width=\"100%\"><br>\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:noxtrum)[.]\\S+?(?:&uc=))*([^\"]*?)(?:&dv=[^\"]*)*\"\\s+target=\"_blank\"\\s+class=\"titulo\">";
   private static Pattern mRegEx;
   
   /**
    * The greedy "html.*" makes group 1 the href of the last link whose text starts with
    * "siguiente".
    */
   private static final String kNextRegEx = "html.*href=\"(.*?)\">siguiente";
   private static Pattern mNextRegEx;
   /**
    * Group 1 is the approximate total after the two range numbers, up to the closing </div>.
    */
   private static final String kNoResultsRegEx = "Resultados\\s+del\\s+\\d+\\s+al\\s+\\d+\\s+de\\s+aproximadamente\\s+(.*?)</div>";
   private static Pattern mNoResultsRegEx;
   
   private static final String kOzu = "Ozu";
   
   /**
    * Ends in "?" so GetQueryURL can append parameters directly.
    */
   private static final String kSEURL = "http://buscador.ozu.es/ozu_search.php?";

   private static Pattern mUrlsResult;
}
