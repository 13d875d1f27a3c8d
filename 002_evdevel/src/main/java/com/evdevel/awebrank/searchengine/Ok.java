/*
 * Builds search URLs for two ok.hu sub-engines, a general one and an images one, and parses their
 * Latin-1 result pages with regular expressions. A first page is the encoded query plus mode
 * parameters. A later page either adds an offset to that first-page URL or reuses the next-page
 * link that ExtractURLsFromPage saved in mNextPageURL from the page before. The compiled patterns
 * are static, built lazily on first use and shared by all instances. The methods ending in "1"
 * first turn a combined name into an engine name and option, then delegate.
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

public class Ok extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineTitleDescription
{
  private static final int kDefaultResultsPerPage = 10;
  private static final String kName = "Ok.hu Engines";
  private static final String kOk = "Ok.hu";            // SubSearchEngine names
  private static final String kOkImages = "Ok.images";
  private static final String kSEURL = "http://ok.hu";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/ok.gif";
  /**
   * Group 1 is the result link's href, group 2 the link text, and the optional group 3 the text of
   * a paragraph right after the link; only anchors with an id of "tl" followed by digits count as
   * results.
   */
  private static final String kRegEx = "<a\\s+id=\"tl\\d+\"\\s+href=\"(.*?)\"\\s+onclick=[^>]*?>(.*?)</a>(?:\\s*<p>(.*?)</p>)?";
  private static Pattern mRegExPattern;
  /**
   * The greedy "html.*" with DOTALL backtracks to the last anchor on the page that is followed by
   * this span, so group 1 holds that link's href.
   */
  private static final String kNextRegEx = "html.*<a\\s+href=\"(.*?)\"\\s+class=[^>]*?><span>tov&aacute;bb";
  private static Pattern mNextRegExPattern;
  /**
   * Group 1 captures the bold text after a result range such as "1-10", which
   * ExtractResultsFromPage hands to GetSearchResults.
   */
  private static final String kNoResultsRegEx = "\\d+\\-\\d+</b>\\s+\\-\\s+&ouml;sszesen[^>]*?\\s+<b>(.*?)</b>";
  private static Pattern kNoResultsRegExPattern;
  /**
   * For image results only the href of each anchor opening a table cell is captured; there is no
   * title or description group.
   */
  private static final String kRegExImages = "<td><a\\s+href=\"(.*?)\"\\s+onclick=[^>]*?>";
  private static Pattern mRegExImagesPattern;
  
  public Ok()
  {
		// The two registrations differ only in name, one boolean flag and category ("gen" versus
		// "image"); both use the same icon and "hu" for language and country.
		AddSubSearchEngine(kOk, kImagePath, "hu", "hu", true, false,"gen");
		AddSubSearchEngine(kOkImages, kImagePath, "hu", "hu", false, false,"image");
  }
  
// IDisplayName
  public String GetDisplayName(String pName)
  {
	// Uses only the first entry of the country and language arrays; any name containing
	// "Ok.images" also gets " Images" appended.
	return AddLanguageCountryToDisplayName(GetDisplayName("Ok", GetCountry(pName)[0]), pName, GetLanguage(pName)[0], GetCountry(pName)[0]) + (pName.indexOf(kOkImages) == -1 ? "" : " Images");
  }
// IDisplayName end
  public String GetCategory(String pName)
  {
	// pName must be a name registered in mProperties by the constructor.
	return mProperties.get(pName).getCategory();
  }
  public String[] GetLanguage(String pName)
  {
	  return mProperties.get(pName).getLanguage();
  }
  public String[] GetCountry(String pName)
  {
	  return mProperties.get(pName).getCountry();
  }
  public boolean GetSearchInCountry(String pName)
  {
	  return mProperties.get(pName).isSearchInCountry();
  }
  public boolean GetSearchInLanguage(String pName)
  {
	  return mProperties.get(pName).isSearchInLanguage();
  }
  public ArrayList GetSubSearchEngineList()
  {
	// Built once from the mProperties keys in enumeration order, so sub-engines added after the
	// first call are not listed.
	if (mSubSearchEngineList == null)
    {
	  mSubSearchEngineList = new ArrayList();
	  for (Enumeration keys = mProperties.keys(); keys.hasMoreElements(); )
	  {
	    mSubSearchEngineList.add(keys.nextElement());
	  }
    }
	return mSubSearchEngineList;
  }
  
// ISearchEnginePageN
  
  public URL GetQueryURLForPageN(Query query, int pageN, String pName) throws MalformedURLException, UnsupportedEncodingException
  { 
    return GetQueryURLForPageN(query, pageN, pName, GetSECountryLanguageOption(this, pName));
  }
  
  public URL GetQueryURLForPageN(Query query, int pageN, String pName, int pCountryLanguage) throws MalformedURLException, UnsupportedEncodingException
  {
    // Always asks for page index 0, so the base is the first-page query and never the stored
    // mNextPageURL.
    URL theURL = GetQueryURL(query, 0, pName, pCountryLanguage);
    if (theURL == null) return null;
  
	// Pages 0 and 1 both return the base URL with no offset parameter.
	if (pageN <= 1) return theURL;
	
	String strURL = theURL.toString();
    // Offset of results: page 4 gives offset=10*3=30. The pCountryLanguage option picks the
    // parameters of the base URL above, which every page keeps.
    strURL += "&offset="+(kDefaultResultsPerPage * (pageN - 1));
	
	return new URL(strURL);
  }
 
 //ISearchEngine4
  
  public URL GetQueryURLForPageN1(Query q, int pg, String pName) throws MalformedURLException, UnsupportedEncodingException
  {
	SENameOption seAux = GetSearchEngineNameAndSearchOption(pName);  
	// With no name mapping the name is used as is with option 0, which for the general engine
	// selects "&mode=1&hol=2".
	return GetQueryURLForPageN(q, pg, seAux == null? pName : seAux.mSEName, seAux == null? 0 : seAux.mOption);
  }
  
  public int GetPageAproximationForPosition(int aPosition)
  {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }
  
// ISearchEngine
  public URL GetQueryURL(Query aQuery, int aPageIndex, String pName) throws MalformedURLException, UnsupportedEncodingException
  {
    return GetQueryURL(aQuery, aPageIndex, pName, GetSECountryLanguageOption(this, pName));
  }
  
  public URL GetQueryURL(Query aQuery, int aPageIndex, String pName, int pCountryLanguageOption) throws MalformedURLException, UnsupportedEncodingException
  {
    // Uses the same charset that GetEncoding reports; URLEncoder turns a space into '+'.
    String aQueryStringEnc = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
    String aURLString;
	if (aPageIndex == 0)
	{  
      aURLString = kSEURL + "/katalogus?q="+aQueryStringEnc;
      // The images sub-engine is matched by substring, and for it the country/language option is
      // ignored.
      if (pName.indexOf(kOkImages) != -1)
      {
      	aURLString += "&mode=2&hol=1";
      }
      else 
      {
		if (pCountryLanguageOption == 0)
		{
          aURLString += "&mode=1&hol=2";
		}
		else
		{
		  aURLString += "&mode=1&x=0&y=0";
		}
      }
	}
	else
	{  
	  // Appends the next-page link that ExtractURLsFromPage stored, unprefixed, for the previous
	  // page, so that call must come first.
	  aURLString = kSEURL + mNextPageURL;
	}
	
	return new URL(aURLString);
  }

  public URL GetQueryURL1(Query q, int pg, String pName) throws MalformedURLException, UnsupportedEncodingException
  {
	SENameOption seAux = GetSearchEngineNameAndSearchOption(pName);  
	return GetQueryURL(q, pg, seAux == null? pName : seAux.mSEName, seAux == null? 0 : seAux.mOption);
  }
 //ISearchEngine4 end
  
  public String ExtractResultsFromPage(String pageContent, String pName) throws Exception
  { 
	String aResults = null;
	// Only the first match is used; a page without the result-count text yields "0".
	Matcher aMatcher = GetNoResultsRegExPattern().matcher(pageContent);
	boolean isResults = false;
	if (aMatcher.find()) 
	{
		String pgsAux = aMatcher.group(1);
		isResults = true;
		aResults = GetSearchResults(pgsAux);
	}
	if (isResults)
	{
	  return aResults;
	}
	
	return "0";
  }
  
  public boolean ExtractURLsFromPage(String pageContent, ArrayList URLs, String pName) throws Exception
  {   
	    // GetURLsFromPage picks the images pattern for the images sub-engine.
	    GetURLsFromPage(pageContent, URLs, pName);
	    // Saved so that a later GetQueryURL call with a nonzero page index can follow it; an empty
	    // string means no next link was found.
	    mNextPageURL = LastPage(pageContent, GetNextRegExPattern());
	    boolean aIsLastPage = mNextPageURL.length() == 0;
	    // More pages exist but nothing was extracted, which means the result pattern did not match
	    // this page.
	    if (!aIsLastPage && URLs.size() == 0) throw new Exception("Empty result array.");
	    return aIsLastPage;
  }
  
  public String GetName()
  {
    return kName;
  }
  
  public ImageIcon GetImage(String pName)
  {
    // A null name shares one icon, while each named sub-engine gets its own cached icon; all are
    // loaded from the same path.
    if (pName == null)
    {
      if (mImage == null)
      {
        mImage = GetImageIcon(kImagePath);
      }
      return mImage;
    }
    else  
    {
      ImageIcon theImage = mImageObjects.get(pName);
      if (theImage == null)
      {
      	theImage = GetImageIcon(kImagePath);
        mImageObjects.put(pName, theImage);
      }
      return theImage; 
    }
  }
//	  ISearchEngineEncoding
	public String GetEncoding()
	{
	  return "ISO-8859-1";
	}
//	  ISearchEngineEncoding end
//IImageResource
	public String GetImageName(String engine)
	{
      return mProperties.get(engine).getImagePath();
	}
//IImageResource end
	
	public String GetNext(String pageContent, String pName) throws Exception
	{
		 // Unlike ExtractURLsFromPage, this adds the site prefix and removes all whitespace; a
		 // null or empty result becomes "".
		 String refUrl = LastPage(pageContent, GetNextRegExPattern());
		 String refUrlNew = GetNextWithPrefix(kSEURL, refUrl);
		 if (refUrlNew != null && refUrlNew.length() != 0) refUrlNew = refUrlNew.replaceAll("\\s+", "");
		 else refUrlNew = "";
		 return refUrlNew;
	}

    public void GetURLsTitleDescriptionFromPage(String pageContent, ArrayList URLs, String pName, boolean mustCheckTitleDescription) throws Exception
	{
	  // Maps the combined name to the engine name first, because pattern selection depends on the
	  // "Ok.images" substring.
	  GetURLsFromPage(pageContent, URLs, GetSearchEngineName(pName), mustCheckTitleDescription);
	}

    public void GetURLsFromPage(String pageContent, ArrayList URLs, String pName) throws Exception
	{
		GetURLsFromPage(pageContent, URLs, pName, false);
    }

    public void GetURLsFromPage(String pageContent, ArrayList URLs, String pName, boolean mustCheckTitleDescription) throws Exception
	{
	    if (pName.indexOf(kOkImages) != -1)
	    {
	      GetURLs(URLs, pageContent, GetRegExImagesPattern(), "ISO-8859-1");    
	    }
	    else                            
	    {
          GetURLs(URLs, pageContent, GetRegExPattern(), "ISO-8859-1", mustCheckTitleDescription);
	    }
	}
	
    public boolean IsLastPage(int aNoResults, String nextPageUrl, String pName, boolean aMustCheckLastPage) throws Exception
	{
	  // When aMustCheckLastPage is false this always returns true, whatever the result count or
	  // next URL.
	  return IsLastPage(aNoResults, nextPageUrl) || !aMustCheckLastPage;
	}
	
	/**
	 * All four pattern getters compile once on first call into static fields and use
	 * CASE_INSENSITIVE and DOTALL, so tags spanning lines still match.
	 */
	private Pattern GetRegExPattern()
	{
	  if (mRegExPattern == null)
	  {
		mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	  }
	  return mRegExPattern;
   }
   
   
   private Pattern GetNextRegExPattern()
   {
	 if (mNextRegExPattern == null)
	 {
	   mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	 }
	 return mNextRegExPattern;
   }
  
   private Pattern GetNoResultsRegExPattern()
   {
	 if (kNoResultsRegExPattern == null)
	 {
	   kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
	 }
	return kNoResultsRegExPattern;
   }
   
   private Pattern GetRegExImagesPattern()
   {
     if (mRegExImagesPattern == null)
	 {
	   mRegExImagesPattern = Pattern.compile(kRegExImages, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	 }
	 return mRegExImagesPattern;
   }
   
	public void Init()
	{
	  InitCountryLanguage(mProperties);
	}
  
   /**
    * Each of these wrappers strips a combined name down to the engine name before delegating to
    * the plain method.
    */
   public String GetNext1(String pageContent, String name) throws Exception {
       
	   return GetNext(pageContent, GetSearchEngineName(name));
   }
   
   public String ExtractResultsFromPage1(String pageContent, String name) throws Exception {
	 
	   return ExtractResultsFromPage(pageContent, GetSearchEngineName(name));
   } 
   
   public void GetURLsFromPage1(String pageContent, ArrayList URLs, String name) throws Exception {
       
	   GetURLsFromPage(pageContent, URLs, GetSearchEngineName(name));
   }
  
}
