/*
 * Builds Italian search URLs for arianna.libero.it and scrapes its result pages using three lazily
 * compiled regular expressions: one for result links, one for the "Successive" next-page link and
 * one for the approximate hit count. The country-keyed entry points ending in 1 turn a country
 * into an engine name and search option, then call the name-based methods. Paging depends on
 * shared state. ExtractURLsFromPage stores the scraped next link in mNextPageURL, and GetQueryURL
 * returns that stored link for any nonzero page. A page must therefore be parsed before the page
 * after it is requested.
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

public class Libero
   extends SearchEngine
   implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
   
   /**
    * Page size used both for the start offset in page-N URLs and for mapping a result position to
    * a page.
    */
   private static final int kDefaultResultsPerPage = 10;  
   
   private static final String kName = "Libero Engines"; //$NON-NLS-1$
   
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/libero.gif"; //$NON-NLS-1$
   
   
   // Result links; a Libero redirect prefix up to "uc=" is skipped so the target URL is captured
   private static final String kRegEx =
      "<p\\s+class=\"g\">.*?class=\"testoblu\".*?href=\"(?:http://\\S+[.](?:libero)[.]\\S+?(?:uc=))*(.*?)(?:\")"; //$NON-NLS-1$
   
   private static Pattern mRegEx;
   
   /**
    * The greedy ".*" after "<html" backtracks from the end of the page, so the captured href is
    * the one in the last bold "Successive" link.
    */
   private static final String kNextRegEx = "<html.*href=\"(.*?)\"><b>Successive<";//$NON-NLS-1$
   
   private static Pattern mNextRegEx;
   
   /**
    * Captures the bold count that follows "su circa"; the raw text is then handed to
    * GetSearchResults.
    */
   private static final String kNoResultsRegEx = "</b>\\s*su\\s+circa\\s*<b>(.*?)</b>";//$NON-NLS-1$
   
   private static Pattern mNoResultsRegEx;
   
   public Libero()
   {
     // Registers the single sub-engine "Libero" with the shared image; the Get* property lookups
     // below read the properties stored here, keyed by that name.
     AddSubSearchEngine("Libero", kImagePath, "it","it",true, true, "gen"); //$NON-NLS-1$
   }
   
   public void Init()
   {
      InitCountryLanguage(mImagePaths, mProperties);
   }

   public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException
   {
      // When the country has no mapping, the country string itself becomes the engine name and
      // option 0, the integrata.cgi search, is chosen.
      SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURL(aQuery, aPageNumber,
                         (seNameOption == null)?aCountry:seNameOption.mSEName,
                         (seNameOption == null)?0:seNameOption.mOption);
   }
   
   public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
   throws MalformedURLException, UnsupportedEncodingException
   {
      SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURLForPageN(aQuery, aPageNumber,
                         (seNameOption == null)?aCountry:seNameOption.mSEName,
                         (seNameOption == null)?0:seNameOption.mOption);
   }

   public String GetNext1(String aPage, String aCountry)
      throws Exception
   {  
      return GetNext(aPage, GetSearchEngineName(aCountry));
   }
   
   public String ExtractResultsFromPage1(String aPage, String aCountry)
      throws Exception
   {
      return ExtractResultsFromPage(aPage, GetSearchEngineName(aCountry));
   }
   
   public void GetURLsFromPage1(String aPage, ArrayList aResult, String aCountry)
      throws Exception
   {
      GetURLsFromPage(aPage, aResult, GetSearchEngineName(aCountry));
   }

   public String GetDisplayName(String aSearchEngine)
   {
      String countryName1 = GetDisplayName1(aSearchEngine);
      // Only the first language and the first country of the sub-engine are added to the "Libero"
      // label.
      return AddLanguageCountryToDisplayName(countryName1, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
   }
   
   public String GetDisplayName1(String aSearchEngine)
   {
      return "Libero"; //$NON-NLS-1$
   }
   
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
   
   public ArrayList GetSubSearchEngineList()
   {
      // The list is built once from the image-path keys and then cached, so sub-engines registered
      // after the first call do not appear in it.
      if(mSubSearchEngineList == null)
      {
         mSubSearchEngineList = new ArrayList();
         for(Enumeration en = mImagePaths.keys(); en.hasMoreElements();)
         {
            mSubSearchEngineList.add(en.nextElement());
         }
      } 
      return mSubSearchEngineList;
   }

   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName)
      throws MalformedURLException, UnsupportedEncodingException
   {
      int option = GetSECountryLanguageOption(this, aSearchEngineName);
      return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineName, option);
   }
   
   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName, int aOption)
   throws MalformedURLException, UnsupportedEncodingException
   {
      // The base URL always comes from page 0, so page-N URLs are built by offset arithmetic
      // rather than from the scraped next link.
      URL url = GetQueryURL(aQuery, 0, aSearchEngineName, aOption);
      if(url == null)
         return null;
      if (aPageNumber <=1) {
    	  return url;
      }
      String urlString = url.toString();      
      // Example: page 3 appends "&pag=3&start=20", since (3 - 1) * 10 = 20; pages 0 and 1 return
      // the base URL unchanged.
      urlString = urlString + "&pag=" + aPageNumber + "&start="+ ((aPageNumber - 1) * kDefaultResultsPerPage);
      return new URL(urlString);
   }
   
   /** This function calculates the page number for the given position*/
   public int GetPageAproximationForPosition(int aPosition)
   {
      // Uses 10 results per page; the page arithmetic itself is done by the inherited two-argument
      // overload.
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName)
	    throws MalformedURLException, UnsupportedEncodingException
	{
	   int option = GetSECountryLanguageOption(this, aSearchEngineName);
	   return GetQueryURL(aQuery, aPageNumber, aSearchEngineName, option);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName, int aOption)
	    throws MalformedURLException, UnsupportedEncodingException
	{
		// The query is percent-encoded as ISO-8859-1 to match GetEncoding, so each accented
		// Italian character becomes a single-byte escape.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1"); //$NON-NLS-1$
		String s = "http://arianna.libero.it"; //$NON-NLS-1$
		if(aPageNumber == 0)
		{
         // Option 0 uses the integrata.cgi search, and options 1 and 2 use the google path with
         // tr=0 and tr=1; any other option leaves only the host, which becomes the URL as is.
         switch(aOption)
         {
            case 0:
              s += "/search/abin/integrata.cgi?&query=" + query + "&x=38&y=15"; //$NON-NLS-1$
              break;
            case 1:
               s += "/search/abin/google?tr=0&query=" + query; //$NON-NLS-1$
              break;
            case 2:
               s += "/search/abin/google?tr=1&query=" + query; //$NON-NLS-1$
              break;
         }
		}
		else
		{
			// Any nonzero page number returns the next link stored by the last ExtractURLsFromPage
			// call; the number's value is not used.
			s = mNextPageURL;
		}
		return new URL(s); 
	}

   public String ExtractResultsFromPage(String aPage, String aSearchEngineName)
      throws Exception
   {
      Pattern pattern = GetNoResultsRegExPattern();
      Matcher matcher = pattern.matcher(aPage);
      
      // Only the first match counts; a page without the "su circa" phrase reports "0" results.
      if(matcher.find())
      {
         String results = null;
         results = matcher.group(1);
         results = GetSearchResults(results);
         return results;
      }
      else
      {
         return "0"; //$NON-NLS-1$
      }
   }
   
   public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName)
      throws Exception
   {
      GetURLsFromPage(aPage, aResult, aSearchEngineName); 
      // The next link must be stored here before GetQueryURL is asked for a later page.
      mNextPageURL = GetNext(aPage, aSearchEngineName);
      // The last-page decision uses only the next link and the size of aResult, which includes any
      // entries the caller put there before; the engine name and aNewResults are ignored.
      return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, false);
   }

   public String GetName()
   {
      return kName;
   }  
   
   public ImageIcon GetImage(String aSearchEngineName)
   {
      // A null name shares one cached icon, while each named sub-engine gets its own cached icon,
      // though every icon is loaded from the same image path.
      if(aSearchEngineName == null)
      {
         if(mImage == null)
         {
            mImage = GetImageIcon(kImagePath);
         }
         return mImage;
      }
      ImageIcon image = mImageObjects.get(aSearchEngineName);
      if(image == null)
      {
         image = GetImageIcon(kImagePath);
         mImageObjects.put(aSearchEngineName, image);
      }
      return image;
   }

   public String GetEncoding()
   {
      return "ISO-8859-1"; //$NON-NLS-1$
   }

   public String GetImageName(String aSearchEngineName)
   {
      return mImagePaths.get(aSearchEngineName);
   }

   public String GetNext(String aPage, String aSearchEngineName)
      throws Exception
   {
      // LastPage applies the next-link pattern to the page, and its result is combined with the
      // Libero host prefix.
      String regex = LastPage(aPage, GetNextRegExPattern());
      String result = GetNextWithPrefix("http://arianna.libero.it", regex); //$NON-NLS-1$
      return result;
   }

   public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName)
      throws Exception
   {
      // Matched links are added to aResult, passing the same ISO-8859-1 charset that the query was
      // encoded with.
      GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1"); //$NON-NLS-1$
   }

   public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults)
   		throws Exception
   {
      return IsLastPage(aResultSize, aNextPageURL);

   }
   
   public String GetSubmissionURL(String aSearchEngineName)
   {
      return "http://arianna.libero.it/addurl/inserisci.html"; //$NON-NLS-1$
   }

   public String GetGroupParent(String aSearchEngineName)
   {
      return null;
   }
   
   public String GetDescriptionURL(String aSearchEngineName)
   {
      return "libero.html"; //$NON-NLS-1$
   }

   public String GetImageURL(String aSearchEngineName)
   {
      return "libero.gif"; //$NON-NLS-1$
   }
   
   private Pattern GetRegExPattern()
   {
      // Compiled once into a static field shared by all instances; DOTALL lets ".*?" cross the
      // line breaks between a result paragraph and its link.
      if(mRegEx == null)
      {
         mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return mRegEx;
   }
   
   private Pattern GetNextRegExPattern()
   {
      if(mNextRegEx == null)
      {
         mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return mNextRegEx;
   }
   
   private Pattern GetNoResultsRegExPattern()
   {
      if(mNoResultsRegEx == null)
      {
         mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return mNoResultsRegEx;
   }
   
}
