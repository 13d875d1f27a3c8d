/*
 * Scrapes Bizrate product search pages. Paging never follows a scraped link: GetQueryURL builds
 * each page address from the query and a result offset, GetNext gives null, and
 * ExtractResultsFromPage always reports "0". Parsing first trims the page to the part before the
 * footer spacer div, then collects product links, titles and optional descriptions.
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

public class Bizrate extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	private static final int	kDefaultResultsPerPage = 20;
	
   private static final String kName = " Bizrate";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/bizrate.gif";
   
   /**
    * The leading (?:...\?t=)* drops redirect prefixes, and the trailing &amp; or %26 group trims
    * tracking parameters, so group 1 keeps the inner target. Group 3 is the optional description.
    */
   private static final String kRegEx = "<div\\s+class=\"product\\-title\\s+[^>]*?product\\-title\\-\\d+\">\\s+(?:<[^>]*?>\\s+)?<a\\s+[^>]*?href=\"(?:[^\"]*?\\?t=)*(.*?)(?:&amp;[^\"]*?|%26[^\"]*?)*\"[^>]*?>(.*?)</a>(?:(?:(?!<div\\s+class=\"product\\-title).)*?<div\\s+class=\"description\">\\s*(.*?)\\s*<span\\s+class=)?";
   private static Pattern mRegEx = null;
   /**
    * Group 1 runs lazily from <html to the first footer_spacer_fix div; if that div is missing,
    * the whole page is parsed instead.
    */
   private static final String kOmitSponsoredRegEx = "<html(.*?)<div\\s+class=\"footer_spacer_fix\">";
   private static Pattern mOmitSponsoredRegEx = null;
   
   private static final String kSEName = "Bizrate";
   private static final String kSEURL = "http://www.bizrate.com";
   
   public Bizrate()
   {
   	// Registers the single sub-engine Bizrate with language en, country ca and category gen.
   	AddSubSearchEngine("Bizrate", kImagePath, "en", "ca", false, false, "gen");
   }
   
	public String GetDisplayName(String engineName)
	{
		return "Bizrate";
	}		
   
	public String GetCategory(String engineName)
	{
		return mProperties.get(engineName).getCategory();
	}

	public String[] GetLanguage(String engineName)
	{
		return mProperties.get(engineName).getLanguage();
	}

	public String[] GetCountry(String engineName)
	{
		return mProperties.get(engineName).getCountry();
	}

	public boolean GetSearchInCountry(String engineName)
	{
		return mProperties.get(engineName).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String engineName)
	{
		return mProperties.get(engineName).isSearchInLanguage();
	}

   public ArrayList GetSubSearchEngineList() {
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
   }

	public URL GetQueryURLForPageN(Query query, int n, String engineName) 
												throws MalformedURLException, UnsupportedEncodingException 
   {
      URL url = GetQueryURL(query, 0, engineName);
      if (url == null)
         return null;

   	if (n <= 1)
   		return url;

   	String urlStr = url.toString();
   	// n is one-based here. The __start--0 segment of the first-page address is rewritten, so n = 3
   	// gives __start--40, and any n up to 1 keeps __start--0.
   	String nPageUrlStr = urlStr.replaceAll("__start\\-\\-\\d+", "__start--" + (n-1)*kDefaultResultsPerPage);
   	return new URL(nPageUrlStr);
	}
	
	public int GetPageAproximationForPosition(int position) 
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

   public URL GetQueryURL(Query query, int n, String engineName)
         throws MalformedURLException, UnsupportedEncodingException	
   {
      String q = URLEncoder.encode(query.GetName(), "UTF-8");
      // Here n is a zero-based page index times 20: n = 0 gives __start--0 and n = 2 gives
      // __start--40. The query sits in the path, so red shoes appears as __keyword--red+shoes.
      // mNextPageURL is never read.
      String sUrl =  kSEURL+"/search__keyword--"+q+"__show--"+kDefaultResultsPerPage+"__start--"+(n*kDefaultResultsPerPage)+".html";
      
      return new URL(sUrl);
   }

   public String ExtractResultsFromPage(String sContent, String engineName)
        throws Exception
   {
		// No result count is parsed from the page.
		return "0";
   }

   public boolean ExtractURLsFromPage(String sContent,
         ArrayList oURLs, String engineName)
         throws Exception
   {
      GetURLsFromPage(sContent, oURLs, engineName);
      // GetNext returns null, so this clears mNextPageURL. Because true is passed, IsLastPage
      // returns false for every page read this way.
      mNextPageURL = GetNext(sContent, engineName);
      return IsLastPage(oURLs.size(), mNextPageURL, engineName, true); 
   }

   public String GetNext(String content, String engineName) 
   								throws Exception 
   {
      return null;
   }

	public void GetURLsTitleDescriptionFromPage(String sContent,
			ArrayList oURLs, String engineName, boolean hasDescription)
			throws Exception 
	{
		GetURLsFromPage(sContent, oURLs, GetSearchEngineName(engineName), hasDescription);
	}

   public void GetURLsFromPage(String sContent, ArrayList oURLs, String engineName) 
   					throws Exception 
   {
   	GetURLsFromPage(sContent, oURLs, engineName, false);
   }
   
   public void GetURLsFromPage(String sContent, ArrayList oURLs, String engineName, boolean includeTitleAndDescription) 
   					throws Exception 
   {
   	Matcher m = GetOmitSponsoredRegExPattern().matcher(sContent);
		if (m.find())
		{
			GetURLs(oURLs, m.group(1), GetRegExPattern(), "UTF-8", includeTitleAndDescription);
		}
		else
		{
			GetURLs(oURLs, sContent, GetRegExPattern(), "UTF-8", includeTitleAndDescription);
		}
   }
   
   public boolean IsLastPage(int nCBs, String nextPageURL, String engineName, boolean goToNextPage) 
   											throws Exception 
   {
      // Only goToNextPage decides; the URL count and next link are ignored.
      return !goToNextPage;
   }

   public String GetName()
   {
      return kName;
   }

   /**
    * A null name shares one cached icon in mImage. Other names each get an entry in mImageObjects,
    * loaded from the same path.
    */
   public ImageIcon GetImage(String engineName)
   {
      if (engineName == null)
      {
         if (mImage == null)
         {
            mImage = GetImageIcon(kImagePath);
         }
         return mImage;
      }

      ImageIcon image = mImageObjects.get(engineName);
      if (image == null)
      {
         image = GetImageIcon(kImagePath);
         mImageObjects.put(engineName, image);
      }
      return image;
   }

   public String GetImageName(String engineName)
   {
      return mProperties.get(engineName).getImagePath();
   }
   
   public String GetEncoding()
   {
      return "UTF-8";
   }  
   
   /**
    * Both pattern getters compile on first use with DOTALL and case-insensitive matching and keep
    * the result in a static field.
    */
   private Pattern GetRegExPattern()
   {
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
   		mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mOmitSponsoredRegEx;
   }
}
