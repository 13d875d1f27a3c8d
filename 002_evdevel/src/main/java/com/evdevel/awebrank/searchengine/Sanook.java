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

/**
 * Class Sanook
 */
public class Sanook extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4,
      ISearchEngineTitleDescription
{

   private static final int kDefaultResultsPerPage = 10;
   private static final String kName = "Sanook Engines";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/sanook.gif";
   private static final String kSEName = "Sanook";
   private static final String kSEURL = "http://search.sanook.com/search.php";

   /**
    * Group 1 is the result URL, group 2 the title with surrounding whitespace trimmed, and group 3
    * the description. The description block is optional, so group 3 is null when a result has
    * none.
    */
   private static final String kRegEx = "<span\\s+class=[^>]*?result_gl><a\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)\\s*</a>"
         + "(?:(?:(?!result_gl).)*?<span\\s+class=font_read_black_gl>\\s*(.*?)\\s*</span><br>)?";

   // here we have to match values for contents and addresses
   private Pattern mRegEx;

   /**
    * Matches a range such as "1 - 10" and captures the bold text after it as the total count. The
    * capture is raw page text that GetSearchResults turns into a number.
    */
   private static final String kNoResultsRegEx = "\\d+\\s*\\-\\s*\\d+[^<]*?<b>(.*?)</b>";

   // here we have to match the total number of results
   private Pattern mNoResultsRegEx;

   /**
    * Constructor
    */
   public Sanook()
   {
      // This engine has a single sub-engine, registered for the Thai language and country in the
      // general category.
      AddSubSearchEngine("Sanook", kImagePath, "th", "th", false, true, "gen");
   }// end constructor

   /**
    * Init
    */
   public void Init()
   {
      InitCountryLanguage(mProperties);
   }

   /**
    * The sub-engine name may carry a search option. When it does not parse, the raw name is used
    * with option 0.
    */
   public URL GetQueryURL1(Query query, int queryResults, String subSE) throws MalformedURLException, UnsupportedEncodingException
   {
      SENameOption se = GetSearchEngineNameAndSearchOption(subSE);

      return GetQueryURL(query, queryResults, se == null ? subSE : se.mSEName, se == null ? 0 : se.mOption);
   }

   public URL GetQueryURLForPageN1(Query query, int queryResults, String subSE) throws MalformedURLException, UnsupportedEncodingException
   {
      SENameOption se = GetSearchEngineNameAndSearchOption(subSE);

      return GetQueryURLForPageN(query, queryResults, se == null ? subSE : se.mSEName, se == null ? 0 : se.mOption);
   }

   public String GetNext1(String page, String subSE) throws Exception
   {
      return GetNext(page, GetSearchEngineName(subSE));
   }

   public String ExtractResultsFromPage1(String page, String subSE) throws Exception
   {
      return ExtractResultsFromPage(page, GetSearchEngineName(subSE));
   }

   public void GetURLsFromPage1(String page, ArrayList arrURLs, String subSE) throws Exception
   {
      GetURLsFromPage(page, arrURLs, GetSearchEngineName(subSE));
   }

   /**
    * GetDisplayName
    * <p>
    * now display unique hierarchical name for UI
    */
   public String GetDisplayName(String subSE)
   {
      // Only the first language and the first country of the sub-engine feed the display name.
      return AddLanguageCountryToDisplayName(GetDisplayName1(subSE), subSE, GetLanguage(subSE)[0], GetCountry(subSE)[0]);
   }// end GetDisplayName

   public String GetDisplayName1(String subSE)
   {
      return kSEName;
   }// end GetDisplayName1

   public String GetCategory(String subSE)
   {
      // These property getters throw a NullPointerException for a sub-engine name that was never
      // registered in the constructor.
      return mProperties.get(subSE).getCategory();
   }// end GetCategory

   public String[] GetLanguage(String subSE)
   {
      return mProperties.get(subSE).getLanguage();
   }// end GetLanguage()

   /*
    * (non-Javadoc)
    * 
    * @see com.evdevel.awebrank.searchengine.ISearchEngine4#GetCountry(java.lang.String)
    */
   public String[] GetCountry(String subSE)
   {
      return mProperties.get(subSE).getCountry();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.evdevel.awebrank.searchengine.ISearchEngine4#GetSearchInCountry()
    */
   public boolean GetSearchInCountry(String subSE)
   {
      return mProperties.get(subSE).isSearchInCountry();
   }

   public boolean GetSearchInLanguage(String subSE)
   {
      return mProperties.get(subSE).isSearchInLanguage();
   }

   public ArrayList GetSubSearchEngineList()
   {
      // The list is built once from the property keys. Later additions to mProperties are not
      // reflected in it.
      if (mSubSearchEngineList == null)
      {
         mSubSearchEngineList = new ArrayList();

         Enumeration keys = mProperties.keys();
         while (keys.hasMoreElements())
         {
            mSubSearchEngineList.add(keys.nextElement());
         }

      }
      return mSubSearchEngineList;
   }// end GetSearchenginesList

   /**
    * Get QueryURL for specified page of results
    * 
    * @param query :
    *           Query object
    * @param page :
    *           page number
    * @param subSE :
    *           sub search engine name
    * @return QueryURL for specified page of results
    */
   public URL GetQueryURLForPageN(Query query, int page, String subSE) throws MalformedURLException, UnsupportedEncodingException
   {
      return GetQueryURLForPageN(query, page, subSE, GetSECountryLanguageOption(this, subSE));
   }

   public URL GetQueryURLForPageN(Query query, int page, String subSE, int option) throws MalformedURLException, UnsupportedEncodingException
   {
      // The base URL is always built for offset 0; the page offset is appended here instead.
      URL url = GetQueryURL(query, 0, subSE, option);

      if (url == null)
      {
         return null;
      }

      // Page 0, page 1 and negative pages all return the first-page URL unchanged.
      if (page <= 1)
      {
         return url;
      }

      // Pages are 1-based and each holds kDefaultResultsPerPage results, so page 3 gives
      // start=(3-1)*10=20, the offset of the 21st result.
      String strQuery = url.toString() + "&start=" + ((page - 1) * kDefaultResultsPerPage);

      return new URL(strQuery);
   }// end GetQueryURLForPageN

   /**
    * Calculates the id of the page, given the position of the query in the list
    */
   public int GetPageAproximationForPosition(int position)
   {
      return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
   }

   public URL GetQueryURL(Query query, int queryResults, String subSE) throws MalformedURLException, UnsupportedEncodingException
   {
      return GetQueryURL(query, queryResults, subSE, GetSECountryLanguageOption(this, subSE));
   }

   public URL GetQueryURL(Query query, int queryResults, String subSE, int option) throws MalformedURLException, UnsupportedEncodingException
   {
      String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8");

      // queryResults counts pages, not results: a value of 2 yields start=20. The query text is
      // encoded as UTF-8, the charset used to read the results page.
      StringBuffer strBufQuery = new StringBuffer(kSEURL + "?stype=&q=" + encodedQuery + "&si=" + "w" + "&start=" + queryResults * kDefaultResultsPerPage
            + "&num=10&nl=&dt=&qID=&fi=&output=&sf=&ml=&mn=");

      // Option 1 selects si=t; every other option value, including 0 from a missing name option,
      // selects si=w.
      if (option == 1)
      {
         strBufQuery.append("&si=" + "t");
      }
      else
      {
         strBufQuery.append("&si=" + "w");
      }

      return new URL(strBufQuery.toString());
   }// end GetQueryURL

   public String ExtractResultsFromPage(String page, String subSE) throws Exception
   {
      String result = "";
      Matcher match = GetNoResultsRegExPattern().matcher(page);

      if (match.find())
      {
         result = match.group(1);

         match = null;

         return GetSearchResults(result);

      }

      // "0" is returned when no total is found on the page, for example when the search has no
      // results.
      return "0";
   }// end ExtractResultsFromPage

   public boolean ExtractURLsFromPage(String page, ArrayList arrURLs, String subSE) throws Exception
   {
      GetURLsFromPage(page, arrURLs, subSE);

      // The next page URL is stored before the last-page check, because GetQueryURL-style callers
      // and IsLastPage read it.
      mNextPageURL = GetNext(page, subSE);

      return IsLastPage(arrURLs.size(), mNextPageURL, subSE, false);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.evdevel.awebrank.searchengine.SearchEngine#GetName()
    */
   public String GetName()
   {
      return kName;
   }// end GetName

   /*
    * (non-Javadoc)
    * 
    * @see com.evdevel.awebrank.searchengine.SearchEngine#GetImage()
    */
   public ImageIcon GetImage(String name)
   {
      // A null name uses one shared icon. Any other name gets its own cached icon, loaded from the
      // same image path.
      if (name == null)
      {
         if (mImage == null)
         {
            mImage = GetImageIcon(kImagePath);
         }

         return mImage;
      }

      ImageIcon image = mImageObjects.get(name);

      if (image == null)
      {
         image = GetImageIcon(kImagePath);

         mImageObjects.put(name, image);
      }

      return image;

   }// end GetImage

   /**
    * GetEncoding
    * <p>
    * 
    * this method is used for retrieve encoding type for reading web page
    * 
    * @return a string representing the encoding type. Encoding types can be find in java.nio.charset.Charset class
    */

   public String GetEncoding()
   {
      return "UTF-8";
   }// end GetEncoding

   public String GetImageName(String name)
   {
      return mProperties.get(name).getImagePath();
   }// end GetImageName

   public String GetNext(String page, String subSE) throws Exception
   {
      // No next-page link is extracted for this engine, so paging relies on GetQueryURLForPageN
      // offsets.
      return null;
   }

   public void GetURLsTitleDescriptionFromPage(String page, ArrayList arrURLs, String subSE, boolean simpleAddinResults) throws Exception
   {
      GetURLsFromPage(page, arrURLs, GetSearchEngineName(subSE), simpleAddinResults);
   }

   public void GetURLsFromPage(String page, ArrayList arrURLs, String subSE) throws Exception
   {
      GetURLsFromPage(page, arrURLs, subSE, false);
   }

   public void GetURLsFromPage(String page, ArrayList arrURLs, String subSE, boolean wantDescription) throws Exception
   {
      // Descriptions are requested from GetURLs only when wantDescription is true, and the page is
      // always decoded as UTF-8.
      GetURLs(arrURLs, page, GetRegExPattern(), "UTF-8", wantDescription);
   }

   public boolean IsLastPage(int urlsFound, String nextPageURL, String subSE, boolean wantDescription) throws Exception
   {
      // todo: if we are also interested in description for an url !
      return !wantDescription;
   }

   private Pattern GetRegExPattern()
   {
      // The pattern is compiled lazily on first use and then reused. DOTALL lets a result span
      // line breaks in the HTML.
      if (mRegEx == null)
      {
         mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return mRegEx;
   }

   private Pattern GetNoResultsRegExPattern()
   {
      if (mNoResultsRegEx == null)
      {
         mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return mNoResultsRegEx;
   }

}// end class Sanook
