/*
 * Adapts the Overture pay-per-click search site to the application's search engine interfaces, as
 * a group of regional sub-engines that share one result parser. The constructor registers sixteen
 * regional variants, each with its language, country and icon. Per-engine lookups go through the
 * inherited mProperties map, keyed by sub-engine name. Searching calls GetQueryURL for page 0,
 * then ExtractURLsFromPage collects results with one regex and stores the next-page link in
 * mNextPageURL. A later GetQueryURL call with a nonzero page reuses that link, so pages must be
 * fetched in order.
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

/**
 * Overture search engine
 * 
 * http://www.overture.com/
 */

public class Overture extends SearchEngine implements ISearchEngine,
ISearchEngine2, ISearchEngineParser, ISubmitter {

	
	private static final String kName = "Overture Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/overture.gif";
	
	/**
	 * Lazily captures the text after a br tag, optional whitespace and an em tag, up to the next
	 * '<'; with DOTALL the capture may span lines.
	 */
	private static final String kRegEx =
		"<br>\\s*<em>(.*?)(?:<)";

	/**
	 * Static, so it is compiled once and shared by every instance.
	 */
	private static Pattern mRegEx;

	/**
	 * The greedy .* under DOTALL backtracks from the end of the page, so the last paragraph with
	 * exactly this inline style and class=small wins; its unquoted href is captured.
	 */
	private static final String kNextRegEx =
		"<br>\\s*<em>.*<p\\s+style=\""+
		"float[:]right;margin[:]0px;padding-right[:]10px;padding-bottom[:]6px;\""+
		"\\s+class=small>\\s+<a\\s+href=(.*?)>";

	private static Pattern mNextRegEx;
	
	private static final String kSEURL = "http://www.overture.com/";	
	
	public Overture()
	{
 		AddSubSearchEngine("Overture","com/evdevel/awebrank/searchengine/overture.gif","en","us",false,false,kPpp);
		AddSubSearchEngine("Overture.de","com/evdevel/awebrank/searchengine/de.gif","de","de",false,false,kPpp);
		AddSubSearchEngine("Overture.fr","com/evdevel/awebrank/searchengine/fr.gif","fr","fr",false,false,kPpp);
		AddSubSearchEngine("Overture.uk","com/evdevel/awebrank/searchengine/uk.gif","en","uk",false,false,kPpp);
		AddSubSearchEngine("Overture.au","com/evdevel/awebrank/searchengine/au.gif","en","au",false,false,kPpp);
		AddSubSearchEngine("Overture.at","com/evdevel/awebrank/searchengine/at.gif","de","at",false,false,kPpp);
		AddSubSearchEngine("Overture.no","com/evdevel/awebrank/searchengine/no.gif","no","no",false,false,kPpp);
		AddSubSearchEngine("Overture.nl","com/evdevel/awebrank/searchengine/nl.gif","nl","nl",false,false,kPpp);
		AddSubSearchEngine("Overture.dk","com/evdevel/awebrank/searchengine/dk.gif","da","dk",false,false,kPpp);
		AddSubSearchEngine("Overture.fi","com/evdevel/awebrank/searchengine/fi.gif","fi","fi",false,false,kPpp);
		AddSubSearchEngine("Overture.ch","com/evdevel/awebrank/searchengine/ch.gif","de","ch",false,false,kPpp);
		AddSubSearchEngine("Overture.it","com/evdevel/awebrank/searchengine/it.gif","it","it",false,false,kPpp);
		AddSubSearchEngine("Overture.jp","com/evdevel/awebrank/searchengine/jp.gif","ja","jp",false,false,kPpp);
		AddSubSearchEngine("Overture.kr","com/evdevel/awebrank/searchengine/kr.gif","ko","kr",false,false,kPpp);
		AddSubSearchEngine("Overture.se","com/evdevel/awebrank/searchengine/se.gif","sv","se",false,false,kPpp);
		AddSubSearchEngine("Overture.es","com/evdevel/awebrank/searchengine/es.gif","es","es",false,false,kPpp);
	}
	

	public String GetDisplayName(String pSEName)
	{
		// kName has no leading space, so this takes the text before the first space: "Overture".
		String name = kName.startsWith(" ") 
		    ? kName.substring(1)
		    : kName.substring(0,kName.indexOf(" "));
		String dn;
		// Dotted regional names such as "Overture.de" are rebuilt from "Overture" and their first
		// country code, "de"; the plain "Overture" name is returned as given.
		if (pSEName.indexOf(".") != -1)
		{
		   dn = GetDisplayName(name,GetCountry(pSEName)[0]);
		}
		else
		{
			dn = pSEName;
		}
		return dn;
	}
	
	public String GetCategory(String pSEName)
	{
		return mProperties.get(pSEName).getCategory();
	}
	
	public String[] GetLanguage(String pSEName)
	{
		return mProperties.get(pSEName).getLanguage();
	}

	public String[] GetCountry(String pSEName)
	{
		return mProperties.get(pSEName).getCountry();
	}
	
	public boolean GetSearchInCountry(String pSEName)
	{
		return mProperties.get(pSEName).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String pSEName)
	{
		return mProperties.get(pSEName).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the image-path keys and then cached, so names registered afterwards are
		// not added; the order is whatever the key enumeration yields.
		if  (mSubSearchEngineList == null)
		{
		    mSubSearchEngineList = new ArrayList();
		    Enumeration e = mImagePaths.keys();
		    while (e.hasMoreElements())
		    {
		        mSubSearchEngineList.add(e.nextElement());
		    }
		}
	    return mSubSearchEngineList;
	}

   
   public URL GetQueryURL(Query pQuery,int pPage,String pSEName) 
		throws MalformedURLException, UnsupportedEncodingException
   {
      // Encodes the query as UTF-8, so "red car" becomes "red+car".
      String lName = URLEncoder.encode(pQuery.GetName(),"UTF-8");
      String name = kSEURL;
      if (pPage == 0)
      {
          String url = 
            name +  "d/search/?type=home&Keywords="+lName;
          name = url + "&mkt="+GetCountry(pSEName)[0];
      }
      else
      {
          // Any nonzero page reuses the link saved by the previous ExtractURLsFromPage call; the
          // page number and pSEName are not otherwise used.
          name = mNextPageURL;
      }
      return new URL(name);
   }
   
   public boolean ExtractURLsFromPage(String pPage,ArrayList pURLList,
       String pSEName)
       throws Exception
   {
      GetURLsFromPage(pPage,pURLList,pSEName);
      // Stored here so the following GetQueryURL call for the next page can read it.
      mNextPageURL = GetNext(pPage,pSEName);
      return IsLastPage(pURLList.size(),mNextPageURL,pSEName,false);
   }

   public String GetNext(String pPage,String pSEName)
       throws Exception
   {
      return GetNextWithPrefix(kSEURL, 
      	LastPage(pPage,GetNextRegExPattern()));
   }

   public void GetURLsFromPage(String pPage,ArrayList pURLList,String pSEName)
       throws Exception 
   {
      GetURLs(pURLList,pPage,GetRegExPattern(),"UTF-8");
   }

   public boolean IsLastPage(
      int pNumberURLExtracted,
      String pNext,
      String pSEName,
      boolean pFirstTime) 
      throws Exception 
   {
      // pSEName and pFirstTime are ignored; only the result count and the next link decide.
      return IsLastPage(pNumberURLExtracted,pNext);
   }

   public String GetName() 
   {
      return kName;
   }

   public ImageIcon GetImage(String pSEName) 
   {
       ImageIcon icon;
   
       // A null name asks for the group icon, which is loaded once and cached in mImage.
       if (pSEName == null)
       {
           if (mImage == null) 
           {
               mImage = GetImageIcon(kImagePath);
           }
           return mImage;
       }
       
       // Each regional icon is loaded on its first request and then served from mImageObjects.
       String path = mImagePaths.get(pSEName);
       icon = mImageObjects.get(pSEName);
       if (icon == null)
       {
           icon = GetImageIcon(path);
           mImageObjects.put(pSEName,icon);
       }
       return icon;
   }
   
   public String GetEncoding() 
   {
      return "UTF-8";
   }

    
   public String GetImageName(String pEngineName) 
   {
       return mImagePaths.get(pEngineName);
   }
    
   private Pattern GetRegExPattern()
   {
   		// Compiled on first use, case-insensitive, with '.' also matching newlines.
   		if (mRegEx == null)
   		{
            mRegEx = Pattern.compile(kRegEx,
              Pattern.CASE_INSENSITIVE| Pattern.DOTALL);
     	}   		
   		return mRegEx;
   }	   
    
   private Pattern GetNextRegExPattern()
   {
   		if (mNextRegEx == null)
   		{
            mNextRegEx = Pattern.compile(kNextRegEx,
               Pattern.CASE_INSENSITIVE| Pattern.DOTALL);
     	}   		
   		return mNextRegEx;
   }

   public String GetSubmissionURL(String pSEName)
   {
   	 return "http://www.overture.com/d/advertisers/p/mbr/";
   }

   public String GetGroupParent(String pName)
   {
   	// "Overture" is the root of the group; every other name, registered or not, reports "Overture"
   	// as its parent.
   	if (pName.equals("Overture"))
   	{
   	  return null;
   	}
    return "Overture";
   }

   public String GetDescriptionURL(String pEngineName)
   {
   	return "overture.html";
   }

   public String GetImageURL(String pEngineName)
   {
   	return "overture.gif";
   }
  
}
