/*
 * Scrapes Biglobe's Japanese web search. The first page comes from a fixed address asking for ten
 * UTF-8 results limited to Japanese. ExtractURLsFromPage reads result links, stores the resolved
 * next link in mNextPageURL and reports whether paging ends; GetQueryURL with a nonzero n then
 * returns that stored link. Direct page jumps through GetQueryURLForPageN instead add a start
 * offset to the first-page address. Patterns are compiled lazily into static fields shared by
 * every instance.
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

public class Biglobe extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	private static final int kDefaultResultsPerPage = 10;
	
   private static final String kName = " Biglobe";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/biglobe.gif";
   
   /**
    * Each match starts at a numbered pageNum div such as "1." followed by an sr-wrap and sr block.
    * Group 1 is the h3 link, group 2 its text and group 3 the optional ex-sr description.
    */
   private static final String kRegEx ="<div\\s+class=\"pageNum\">\\d+\\.</div>\\s+<div\\s+class=\"sr\\-wrap\">\\s*<div\\s+class=\"sr\">\\s+.*?"+
   					"<h3><a\\s+href=\"(.*?)\"\\s+[^>]*?>(.*?)</a></h3>\\s+(?:<div\\s+class=\"ex-sr\">(.*?)</div>)?";
   private static Pattern mRegEx = null;

   /**
    * The greedy <html.* makes the match settle on the last anchor with class nextPage on the page.
    */
   private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s+class=\"nextPage\">";
   private static Pattern mNextRegEx = null;
   /**
    * Group 1 is the text in the strong tag that follows the hitCount span with only plain text
    * between them.
    */
   private static final String kNoResultsRegEx = "<span\\s+class=\"hitCount\">[^<]*?<strong>(.*?)</strong>";
   private static Pattern mNoResultsRegEx = null;
   
   private static final String kSEName = "Biglobe";
   private static final String kSEURL = "http://cgi.search.biglobe.ne.jp";
   
   public Biglobe()
   {
   	// Registers the single sub-engine Biglobe with language ja, country jp and category gen.
   	AddSubSearchEngine(kSEName, kImagePath, "ja", "jp", false, false, "gen");
   }
   
	public String GetDisplayName(String engineName)
	{
		return kSEName;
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

   public ArrayList GetSubSearchEngineList() 
   {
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

	/**
	 * Pages are one-based and ten results apart: n = 3 appends &start=20 to the first-page
	 * address, and any n up to 1 returns that address unchanged.
	 */
	public URL GetQueryURLForPageN(Query query, int n, String engineName) 
												throws MalformedURLException, UnsupportedEncodingException 
   {
      URL url = GetQueryURL(query, 0, engineName);
      if (url == null)
         return null;

   	if (n <= 1)
   		return url;

   	String urlStr = url.toString();
   	String nPageUrlStr = urlStr + "&start=" + (n-1)*10;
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
      String sUrl = kSEURL;

      if (n == 0)
      {
         // num=10 must agree with kDefaultResultsPerPage and with the step of 10 in
         // GetQueryURLForPageN; otherwise start offsets and page estimates point at the wrong
         // results.
         sUrl = sUrl + "/cgi-bin/search_lp?ie=utf8&num=10&q=" + q + "&lr=lang_ja";
      }
      else
      {
         // Later pages follow the scraped next link, which GetNext has already resolved against
         // the site root.
         sUrl = mNextPageURL;
      }
      
      return new URL(sUrl);
   }

   public String ExtractResultsFromPage(String sContent, String engineName)
        throws Exception
   {
      Matcher m = GetNoResultsRegExPattern().matcher(sContent);
		String resultsStr = null;			
		
		if (m.find()) 
		{
			resultsStr = m.group(1);
			return GetSearchResults(resultsStr);
		}
		
		// A page without the hit count reports "0".
		return "0";
   }

   public boolean ExtractURLsFromPage(String sContent,
         ArrayList oURLs, String engineName)
         throws Exception
   {
      GetURLsFromPage(sContent, oURLs, engineName);
      // The stored link is what a following GetQueryURL call with nonzero n returns.
      mNextPageURL = GetNext(sContent, engineName);
      return IsLastPage(oURLs.size(), mNextPageURL, engineName, true); 
   }

   public String GetNext(String content, String engineName) 
   								throws Exception 
   {
      // The link may be relative, so it is resolved against the site root; no link gives "".
      String next = LastPage(content, GetNextRegExPattern());
      return (next.length() == 0) ? next : new URL(new URL(kSEURL), next).toString();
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
		// The whole page is scanned; unlike BestOfTheWeb, no section is cut away first.
		GetURLs(oURLs, sContent, GetRegExPattern(), "UTF-8", includeTitleAndDescription);
   }
   
   public boolean IsLastPage(int nCBs, String nextPageURL, String engineName, boolean goToNextPage) 
   											throws Exception 
   {
      // goToNextPage is ignored here, so only the base check on the URL count and next link
      // decides.
      return IsLastPage(nCBs, nextPageURL);
   }

   public String GetName()
   {
      return kName;
   }

   /**
    * A null name shares one cached icon in mImage. Other names each get their own cached entry in
    * mImageObjects, loaded from the same path.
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
    * Each pattern is compiled on first use with DOTALL and case-insensitive matching, then reused
    * from its static field.
    */
   private Pattern GetRegExPattern()
   {
      if (mRegEx == null)
      {
         mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mRegEx;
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
}
