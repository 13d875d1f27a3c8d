/*
 * Scrapes Best of the Web search pages. GetQueryURL builds the first-page address from the encoded
 * query. ExtractURLsFromPage then pulls listing links, stores the scraped next link in
 * mNextPageURL and reports whether paging ends. A later GetQueryURL call with a nonzero n returns
 * that stored link, so each page must be parsed before the following one is requested. The
 * patterns are compiled once into static fields shared by every instance.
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

public class BestOfTheWeb extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	private static final int	kDefaultResultsPerPage = 20;
	
   private static final String kName = " BestOfTheWeb";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/botw.gif";
   
   /**
    * Group 1 keeps the page body up to the Related Directory Categories heading, so listings after
    * that heading are not parsed.
    */
   private static final String kOmitSponsoredRegEx = "<body(.*?)Related\\s+Directory\\s+Categories";
   private static Pattern mOmitSponsoredRegEx = null;
   
	/**
	 * Group 1 is the listing link and group 2 its text. Group 3 is the optional description found
	 * in the nested divs after a CategoryBreakdown block. Each match ends at the DisplayedURL div
	 * that follows a listing.
	 */
	private static final String kRegExUrlTitleDescription = "<div\\s+class=\"ListingLink\">\\s*<a\\s+href=\"(.*?)\">\\s*(.*?)</a>.*?(?:<div[^>]*?class=\"CategoryBreakdown\">.*?</div>\\s*<div>\\s*<div>\\s*(.*?)\\s*</div>.*?)?<div\\s+class=\"DisplayedURL\">";
   private static Pattern mRegEx = null;
   /**
    * The greedy html.* backtracks from the end of the page, so the match settles on the last href
    * that is still followed by "">Next"; with several Next links, the final one is used.
    */
   private static final String kNextRegEx = "html.*href=\"(.*?)\">Next";
   private static Pattern mNextRegEx = null;
   /**
    * Group 1 is the total in text such as Results <b>1</b> to <b>20</b> of <b>345</b>, here 345.
    * The greedy part after <body picks the last such line.
    */
   private static final String kNoResultsRegEx = "<body.*Results\\s*<b>\\s*\\d+</b>\\s+to\\s+<b>\\s*\\d+</b>\\s+of\\s+<b>\\s*(.*?)</b>";
   private static Pattern mNoResultsRegEx = null;
   
   private static final String kSEName = "BestOfTheWeb";
   private static final String kSEURL = "http://search.botw.org";
   
   public BestOfTheWeb()
   {
   	// Registers the only sub-engine, keyed BestOfTheWeb, with language en, country us and category
   	// gen. The getters below read these values back from mProperties by name.
   	AddSubSearchEngine("BestOfTheWeb", kImagePath, "en", "us", false, 
   				  		  false, "gen");
   }
   
	public String GetDisplayName(String engineName)
	{
		return "Best of the Web";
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

   /**
    * The list is built once from the keys of mProperties and cached, so sub-engines added after
    * the first call are not listed.
    */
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

	public URL GetQueryURLForPageN(Query query, int n, String engineName) 
												throws MalformedURLException, UnsupportedEncodingException 
   {
      URL url = GetQueryURL(query, 0, engineName);
      if (url == null)
         return null;

   	if (n <= 1)
   		return url;

   	String urlStr = url.toString();
   	String nPageUrlStr = urlStr + "&Page=" + n;
   	return new URL(nPageUrlStr);
	}

	public int GetPageAproximationForPosition(int position) 
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

   /**
    * Only n == 0 builds an address from the query; for example, red shoes gives
    * /search?q=red+shoes. Any other n returns mNextPageURL, which the last ExtractURLsFromPage
    * call set.
    */
   public URL GetQueryURL(Query query, int n, String engineName)
         throws MalformedURLException, UnsupportedEncodingException	
   {
      String q = URLEncoder.encode(query.GetName(), "UTF-8");
      String sUrl = kSEURL;

      if (n == 0)
      {
         sUrl = sUrl + "/search?q=" + q;
      }
      else
      {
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
		// A page without the results line reports "0".
		return "0";
   }

   public boolean ExtractURLsFromPage(String sContent,
         ArrayList oURLs, String engineName)
         throws Exception
   {
      GetURLsFromPage(sContent, oURLs, engineName);
      // The stored link serves the next GetQueryURL call with nonzero n. Passing true leaves the
      // answer to the base IsLastPage check on the URL count and that link.
      mNextPageURL = GetNext(sContent, engineName);
      return IsLastPage(oURLs.size(), mNextPageURL, engineName, true); 
   }

   public String GetNext(String content, String engineName) 
   								throws Exception 
   {
      String nextPageURL = LastPage(content, GetNextRegExPattern());
      // Whitespace runs in the scraped link become %20, so "a  b" becomes "a%20b" before the site
      // root is prefixed.
      nextPageURL = nextPageURL.replaceAll("\\s+", "%20");
      return GetNextWithPrefix(kSEURL, nextPageURL);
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
      // When the body-to-categories section is found, only group 1 is scanned; otherwise the whole
      // page is.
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
      return IsLastPage(nCBs, nextPageURL) || !goToNextPage;
   }

   public String GetName()
   {
      return kName;
   }

   /**
    * A null name shares one cached icon in mImage. Other names each get their own cached entry in
    * mImageObjects, all loaded from the same image path.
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
    * Each pattern getter compiles on first use and keeps the result in a static field. DOTALL lets
    * .* cross line breaks in the HTML, and matching ignores case.
    */
   private Pattern GetOmitSponsoredRegExPattern()
   {
   	if (mOmitSponsoredRegEx == null)
      {
   		mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      }
      return mOmitSponsoredRegEx;
   }

   private Pattern GetRegExPattern()
   {
      if (mRegEx == null)
      {
         mRegEx = Pattern.compile(kRegExUrlTitleDescription, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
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
