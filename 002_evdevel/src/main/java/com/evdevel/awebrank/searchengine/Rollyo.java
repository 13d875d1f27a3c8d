/*
 * Adapts the Rollyo web search to the shared SearchEngine base by building query URLs, parsing
 * result pages with three lazily compiled regular expressions, and answering property lookups from
 * mProperties. A caller requests GetQueryURL with page 0, then hands the fetched HTML to
 * ExtractURLsFromPage, which collects result links and stores the next-page link in mNextPageURL.
 * Later calls to GetQueryURL with any nonzero page return that stored link, so pages must be
 * fetched in order, each after the previous one was parsed.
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

public class Rollyo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
	private static final int kDefaultResultsPerPage = 10;	// default number of results per specific page
	private static final String kName = " Rollyo";	// the user friendly name
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/rollyo.gif";
  private static final String kRegEx = "<dl><dt><a\\s+rel=\"nofollow\"\\s+href=\"(?:[^\"]*?[/][*][*])*([^\"]*?)\">\\s*(.*?)\\s*</a>(?:(?:(?!<dt>).)*?<dd>\\s*(.*?)\\s*</dd>)?";
  /**
   * Built on first use by GetRegExPattern and then shared by every instance; the other two pattern
   * fields follow the same scheme.
   */
  private static Pattern mRegEx = null;		// pseudo static pattern for parsing the search results
  /**
   * The greedy ".*" with DOTALL backtracks to the latest href that can still reach "Next Page", so
   * the captured link is the one right before that text.
   */
  private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next\\s+Page";
  private static Pattern mNextRegEx = null;		// pseudo static pattern for the next URL
	/**
	 * Group 1 stops at the first comma followed by "showing", so "Matched about 1,230, showing 1
	 * to 10" yields "1,230".
	 */
	private static final String kNoResultsRegEx = "Matched\\s+about\\s+(.*?),\\s+showing\\s+\\d+\\s+to\\s+\\d+";
	private static Pattern mNoResultsRegEx = null;	// pseudo static pattern for the no results string
	private static final String kSEName = "Rollyo";
  private static final String kSEURL = "http://rollyo.com";
  
  /**
   * Registers the single sub-engine keyed by kSEName, which the property getters below look up.
   */
  public Rollyo()
  {
  	// add sub engines
   	AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
  }
  
   /*
   GetDisplayName
   	- get the visible name - usefull when dealing with search engine with embeded engines
 	 	- eg. yahoo: amazon 
  */
  public String GetDisplayName(String SEName)
  {
	return kSEName;
  }
  
 	public URL GetQueryURLForPageN(Query inQuery, int inPageNumber, String SEName) throws MalformedURLException, UnsupportedEncodingException
 	{
		// Page 0 builds the first-page URL directly and ignores mNextPageURL.
		URL url = GetQueryURL(inQuery, 0, SEName);	// get the URL for the first page
		if (url == null)
			return null;
		if (inPageNumber <= 1)
			return url;
		// Offsets step by the results per page and are one-based: page 2 gives start=11, page 3
		// gives start=21.
		String s = url.toString() + "&start=" + (((inPageNumber - 1) * kDefaultResultsPerPage) + 1);
		return new URL(s);
	}

  	public int GetPageAproximationForPosition(int inPosition)
	{
	  return GetPageAproximationForPosition(inPosition, kDefaultResultsPerPage);
	}
	
  public URL GetQueryURL(Query inQuery, int page, String SEName) throws MalformedURLException, UnsupportedEncodingException
  {
	 String s;
 	 // The search terms are encoded with GetEncoding, which is UTF-8.
 	 String terms = URLEncoder.encode(inQuery.GetName(), GetEncoding());
	 String kURL = kSEURL + "/search.html?q=" + terms + "&sid=web";
	 // For any other page, the link saved by the last ExtractURLsFromPage call is used, so the
	 // result depends on parsing order.
	 if (page == 0)
	    s = kURL;
	 else 
	   s = mNextPageURL;
	 return new URL(s);
  }

  public String ExtractResultsFromPage(String inPage, String SEName) throws Exception
  {
	  Matcher mc = GetNoResultsRegExPattern().matcher(inPage);
      String result = null;
      // A page without the count line reports "0"; otherwise the captured text, such as "1,230",
      // goes to GetSearchResults.
      if (mc.find())
       	result = GetSearchResults(mc.group(1));
       else
       	result = "0";
       return result;
  }

  public boolean ExtractURLsFromPage(String inPage, ArrayList inoutURLs, String SEName) throws Exception
  {
  	GetURLsFromPage(inPage, inoutURLs, SEName);
 	// The next link is stored after the URLs are collected, so the following GetQueryURL call with
 	// a nonzero page uses it.
 	mNextPageURL = GetNext(inPage, SEName);
  	return IsLastPage(inoutURLs.size(), mNextPageURL, SEName, true);
  }
  
   public String GetNext(String inPage, String SEName) throws Exception
  {	
	// Joins the site root with the link that the next-page pattern finds in the page.
	return GetNextWithPrefix("http://rollyo.com", LastPage(inPage, GetNextRegExPattern()));
  }
  
   public void GetURLsTitleDescriptionFromPage(String inPage, ArrayList inoutURLsTitleDescription, String SEName, boolean getMoreDescription) throws Exception
   {
     	// The given name is first resolved through GetSearchEngineName before parsing.
     	GetURLsFromPage(inPage, inoutURLsTitleDescription, GetSearchEngineName(SEName), getMoreDescription);
   }

  public void GetURLsFromPage(String inPage, ArrayList inoutURLs, String SEName) throws Exception
  {
  	GetURLsFromPage(inPage, inoutURLs, SEName, false);
  }
  
  public void GetURLsFromPage(String inPage, ArrayList inoutURLs, String SEName, boolean getMoreDescription) throws Exception
  {
	  GetURLs(inoutURLs, inPage, GetRegExPattern(), GetEncoding(), getMoreDescription);
  }
  
  public boolean IsLastPage(int inResultCount, String nextPageURL, String SEName, boolean flag) throws Exception
  {
  	// When flag is false this always reports the last page; ExtractURLsFromPage passes true, so
  	// the base check decides.
  	return IsLastPage(inResultCount, nextPageURL) || !flag;
  }

  public String GetName()
  {
	return kName;
  }
  
  public ImageIcon GetImage(String arg)
  {
	  // With a null key, one icon is cached in mImage; any other key gets its own cached entry in
	  // mImageObjects, all loaded from kImagePath.
	  if (arg == null)
	  {
	  	if (mImage == null)
			  mImage = GetImageIcon(kImagePath);
		  return mImage;
	  }
	  ImageIcon newImg = mImageObjects.get(arg);
	if (newImg == null)
	    {
		newImg = GetImageIcon(kImagePath);
		  mImageObjects.put(arg, newImg);
	    }
	  return newImg;
  }

  public String GetEncoding()
  {
	return "UTF-8";
  }

  //-----------------------------------------------------------------------------------
  //	GetImageName
  //-----------------------------------------------------------------------------------

  public String GetImageName(String inSearchEngineName)
  {
    SearchEngineProperties	props = mProperties.get(inSearchEngineName);
    return props.getImagePath();
  }
  
  private Pattern GetRegExPattern()
  {	
  	if (mRegEx == null)
  		mRegEx = Pattern.compile(kRegEx,  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	return mRegEx;
  }
  
 private Pattern GetNextRegExPattern()
 {	
 	if (mNextRegEx == null)
 		mNextRegEx = Pattern.compile(kNextRegEx,  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	return mNextRegEx;
 }
 
 private Pattern GetNoResultsRegExPattern()
 {	
 	if (mNoResultsRegEx == null)
 		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	return mNoResultsRegEx;
 }
  public ArrayList GetSubSearchEngineList()
  {
    // Built once from the keys of mProperties on the first call, so engines added afterwards are
    // not listed.
    if (mSubSearchEngineList == null)
    {
      mSubSearchEngineList = new ArrayList();
      for (Enumeration e = mProperties.keys(); e.hasMoreElements();)
        mSubSearchEngineList.add(e.nextElement());
    }
    return mSubSearchEngineList;
  }

  public String GetCategory(String arg0)
  {
    // Like the other getters here, this reads the properties stored under the given name.
    SearchEngineProperties	props = mProperties.get(arg0);
    return props.getCategory(); 
  }

  public boolean GetSearchInCountry(String arg0)
  {
    SearchEngineProperties	props = mProperties.get(arg0);
    return props.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String arg0)
  {
    SearchEngineProperties	props = mProperties.get(arg0);
    return props.isSearchInLanguage();
  }

  public String[] GetCountry(String arg0)
  {
    SearchEngineProperties	props = mProperties.get(arg0);
    return props.getCountry();
  }

  public String[] GetLanguage(String arg0)
  {
    SearchEngineProperties	props = mProperties.get(arg0);
    return props.getLanguage();
  }

}
