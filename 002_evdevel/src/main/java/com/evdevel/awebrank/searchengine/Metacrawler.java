package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/*  This public class searches the Web using the metacrawler search engine.
 *  It searches the following country specific engines:
 *  US(USA) www.metacrawler.com
 *  DE(Germany) www.metacrawler.de
 */ 

public class Metacrawler extends SearchEngine implements ISearchEngine, 
	 ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, 
	 ISubmitter, ISearchEngine4
{
	/**
	 * Results per page assumed when building page URLs and estimating pages. Page N starts at
	 * result (N-1)*20+1, so page 3 starts at 41.
	 */
	private static final int kDefaultResultsPerPage = 20;

    /**
     * Maps a country code ("us" or "de") to the pattern that finds the total result count. It is
     * filled once by InitHashRegEx in the constructor.
     */
    private Hashtable mRegExResults;
    /**
     * The display name is taken from this text up to the first space, which gives "Metacrawler".
     * See GetDisplayName1.
     */
    private static final String kName = "Metacrawler Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/metacrawler.gif";
    
	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	
	
	/**
	 * Group 1 captures the result URL text. Any leading "...?u=" segments are skipped first.
	 */
	private static final String kRegExDE = "<span\\s+class=\"gruen\">(?:\\S+[?]u=)*(.*?)</span>\\s+<span\\s+class=\"grauknorm\">";
	private static Pattern mRegExDE;

	
	/**
	 * The greedy ".*" after "<html" makes the match use the last "&gt;&gt;" link on the page.
	 */
	private static final String kNextRegExDE = "<html.*href=\"(.*?)\"\\s+class=\"dublaulink\">&gt;&gt;";
	private static Pattern mNextRegExDE;
	
	
	private static Pattern mNoResultsRegEx;
	/**
	 * Group 1 captures the total count that follows "1 - x von".
	 */
	private static final String kNoResultsRegExDE = "1\\s+-\\s+\\S+\\s+von\\s+(.*?)<";
	private static Pattern mNoResultsRegExDE;
	
	public Metacrawler()
	{
	  super();
	  // The sub engine names matter elsewhere. A name with a dot marks the German site in
	  // GetDisplayName1 and GetHashRegExResults, and the exact name "Metacrawler" selects the US
	  // branches.
	  AddSubSearchEngine("Metacrawler", "com/evdevel/awebrank/searchengine/metacrawler.gif", "en", "us", false, false, "gen");
	  AddSubSearchEngine("Metacrawler.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", true, false, "gen");
	  
	  // This must run after the constructor registers the sub engines, so that result count
	  // patterns exist before any page is parsed.
	  InitHashRegEx();
	}
	/*Initializes the country list.
	 */
	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, 
		                                                                         UnsupportedEncodingException
	{
		// When the country has no name/option entry, the country string itself is used as the
		// engine name, with option 0.
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, 
	                                                                         UnsupportedEncodingException
    {
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);		
    }
	
	public String GetNext1(String aPage, String aCountry) throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	public String GetDisplayName(String aSearchEngine)
	{
		String displayName = GetDisplayName1(aSearchEngine); 
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}
	
	public String GetDisplayName1(String aSearchEngine)
	{
		  String displayName=null;
		  // For kName this takes the else branch, so the result is the text before the first
		  // space, "Metacrawler". A name starting with a space would instead drop only that space.
		  if(kName.startsWith(" ")==true)
		     displayName = kName.substring(1);
		  else
		     displayName = kName.substring(0, kName.indexOf(" "));
		  
		  // Names containing a dot get a country-based display name. Any other name is shown as
		  // given.
		  if(aSearchEngine.indexOf(".") != -1)
		   displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
		  else
			   displayName = aSearchEngine;
		return displayName;
	}
	
	public String GetCategory(String aSearchEngine)
	{
		// The name must have been registered through AddSubSearchEngine. An unknown name gives
		// null here and this call then throws. The same holds for the getters below.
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
		// Built once, on first call, from the image path keys. Engines added later will not appear
		// in the list.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while(keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
     /*It creates the query URL for the page specified, according to the country.
       It throws an exception in case it does not like the argument given.
	*/
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, 
	                                                                         UnsupportedEncodingException
    {
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);		
    }
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, 
	                                                                         UnsupportedEncodingException
    {
		// The base URL is always built with page 0. Later pages get extra path segments appended
		// rather than using mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if(url == null)
		   return null;
		if(aPageNumber <= 1)
			return url;
		String urlString = url.toString();
		// Each appended segment is the first result number and then the page size. Page 2 gives
		// "/21/20/...", page 3 gives "/41/20/...". The rest of the path is fixed text plus the
		// query name, which is URL-encoded as UTF-8 here.
		urlString = urlString + "/" + ((aPageNumber-1)*kDefaultResultsPerPage+1) + "/" + 
			        kDefaultResultsPerPage + "/2/-/0/0/1/1/1/1/-/-/-/" + 
		    		"on3%253A1110804319245%253A0%253A/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/" + 
		    		URLEncoder.encode(aQuery.GetName(), "UTF-8") + "/-/1/-/-/-/-/-/-/-/-/-/-/0";
		return new URL(urlString);
    }
	
	public int GetPageAproximationForPosition(int aPosition) 
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/*It creates the query URL according to the country.
       It throws an exception in case it does not like the argument given.
	*/
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, 
                                                                                 UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, 
                                                                                                  UnsupportedEncodingException
	{
		String query = null;
		// The US site takes UTF-8. Every other name is first transformed by MetacrawlerEncoding
		// and then encoded as ISO-8859-1.
		if(aCountry.equals("Metacrawler"))
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		else
			query = URLEncoder.encode(MetacrawlerEncoding(aQuery.GetName()), "ISO-8859-1");
		String url = null;
		if(aCountry.compareTo("Metacrawler") == 0)
		{
		  url = "http://www.metacrawler.com";
		  // Page 0 builds a fresh search URL. Any other page number reuses mNextPageURL, so
		  // ExtractURLsFromPage must have parsed the previous page first. Otherwise this is null
		  // and the URL constructor throws.
		  if(aPageNumber == 0)
			 url += "/info.metac/search/web/" + query;
		  else
			  url = mNextPageURL;
		}
		else
		{
		  url = "http://www.metacrawler.de/";
		  if(aPageNumber == 0)
		  {
			// Option 2 selects a shorter-named web category and a longer timeout than the other
			// options.
			if (aOption == 2)
			{
			  url = "http://213.239.197.106/?per_page=25&timeout=7&qry=jjf93kw1" 
				     + query
			        + "&type=and&tt=4&catg=web";
			}
			else
				url = "http://213.239.197.106/?per_page=25&timeout=5&qry=jjf93kw1"
					+ query
		            + "&type=and&tt=4&catg=webint";
	  	  }
		  else
			  url = mNextPageURL;
		}
		return new URL(url);
	}
	
	/* It extracts the results for the search engine given.
     */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
          Pattern pattern = GetHashRegExResults(aSEName);
	      Matcher matcher = pattern.matcher(aPage);
	      
	      // Only the first match is used. A page without the count pattern reports "0".
	      if(matcher.find())
	      {
		      String noResults = null;
		      noResults = matcher.group(1);
		      noResults = GetSearchResults(noResults);
		      return 	noResults;
	      }
	   return "0";
	}
	
	/*It extracts the URLs list from the page given.
	* It returns true if the page is the last page for the search engine query.
	*/	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
	                                                                   throws Exception
	{
        // The order is required. URLs are collected first, then the next link is stored in
        // mNextPageURL, which GetQueryURL reads for the following page.
        GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// The last two arguments are ignored by the override below, which only uses the size and
		// the next URL.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);		
	}
	
    /* It returns the query URL for the next page.
	*/
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		Pattern regex = null;
		// The exact name "Metacrawler" uses the US pattern. Every other sub engine falls to the
		// German pattern.
		if(aSearchEngineName.compareTo("Metacrawler")==0)
    	  regex = GetNextRegExPattern();
		else
		  regex = GetNextRegExDEPattern();
		
		return LastPage(aPage, regex);
	}
	
	/*Extracts the URL's list for this search engine into the given array list.
      It throws an exception if it does not like the pattern specified.
	*/
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		if(aSEName.compareTo("Metacrawler")==0)
	      GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		else
		  GetURLs(aResult, aPage, GetRegExDEPattern(), "UTF-8");	
		// The collected URLs are post-processed in place after both branches.
		ReplaceBInUrls(aResult);
	}
	
	/* It return true if it does not find the pattern for next page.
	*/
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	/* This method return the name of the search engine
	*/
	public String GetName()
	{
	  return kName;
	}
	
	/* This method return the image of the search engine.
	*/
	public ImageIcon GetImage(String aCountry)
	{
		// A null country returns the shared group icon, loaded once. Otherwise each country's icon
		// is loaded on first request from its registered path and then cached.
		if(aCountry == null)
		{
		  if(mImage == null)
		    mImage = GetImageIcon(kImagePath);
		  return mImage;
		}
		else
		{
		  String path = mImagePaths.get(aCountry);
		  ImageIcon image = mImageObjects.get(aCountry);
		  if(image == null)
		  {
			  image = GetImageIcon(path);
			  mImageObjects.put(aCountry, image);
		  }
		  return image;
		}
	}
	
	/* It return the string that describes the encoding used.
	*/
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	/* Shifts lowercase letters by 7 and uppercase letters by 13, wrapping around the alphabet.
	*/
	private String MetacrawlerEncoding(String aStr)
	{
		StringBuffer newStr = new StringBuffer();
		
		for(int i=0;i<aStr.length();i++)
		{
			char ch = aStr.charAt(i);
			if('a' <= ch && ch <= 'z')
			{
				// Lowercase letters are rotated forward by 7 with wrap-around. For example, 'x'
				// (120) becomes 127, which is past 'z', and subtracting 26 gives 'e'.
				ch += 7;
				if(ch > 'z')
				{
					char dif = 'z'-'a';
					ch = (char)(ch - dif - 1);
				}
			}
			// A rotated lowercase letter stays lowercase, so it is never rotated again here.
			// Uppercase letters rotate by 13, so 'Z' becomes 'M'. All other characters pass
			// through unchanged.
			if('A' <= ch && ch <= 'Z')
			{
				char dif = 13;
				ch = (char)(ch + dif);
				if(ch > 'Z')
				{
					dif = 'Z'-'A';
					ch = (char)(ch - dif - 1);
				}
			}
			newStr.append(ch);
		}
		return newStr.toString();
	}
	
	/*This initializes the HashTable with RegEx patterns for each search engine which has a 
	  unique search engine results pattern.
	 */
	private void InitHashRegEx()
	{
		mRegExResults = new Hashtable();
		mRegExResults.put("us", GetNoResultsRegExPattern());
		mRegExResults.put("de", GetNoResultsRegExDEPattern());
	}
	
	/*Return the pattern to search for the no results matches.
	*/
	public Pattern GetHashRegExResults(String aSearchEngineName)
	{
		String country = null;
		// Names with a dot look up their first country code. Names without a dot use "us". An
		// unmatched country also falls back to the US pattern.
		if(aSearchEngineName.indexOf(".") != -1)
		     country = GetCountry(aSearchEngineName)[0];
		else
			 country = "us";
		Pattern result = (Pattern)mRegExResults.get(country);
		if(result==null)
		  return (Pattern)mRegExResults.get("us"); //the default is the US
		else
		  return result;
	}
	
	/*This method return the path for the image. 
	 */
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "https://secure.ah-ha.com/guaranteed_inclusion/teaser.aspx?network=metacrawler";
	}
	
	 public String GetGroupParent(String aSubSearchEngineName)
	  {
		 // Only the exact name "Metacrawler" is the group root. Every other sub engine is grouped
		 // under it.
		 if(aSubSearchEngineName.equals("Metacrawler"))
		   return null;
		 else
		   return "Metacrawler";
	  }
	 
	  public String GetDescriptionURL(String aSearchEngineName)
	  {
         return "metacrawler.html";
	  }
	  
	  public String GetImageURL(String aSearchEngineName)
	  {
		  return "metacrawler.gif";
	  }
	/* This method return the string that will be used to find the results from this search engine. 
	*/
	private Pattern GetRegExPattern()
	{
		// Compiled lazily on first use and shared by all instances through the static field. The
		// same applies to the other patterns below.
		if(mRegEx==null)
    	  mRegEx = Pattern.compile(
	           "<a\\s+id=[^>]*?class=\"resultsLink\"\\s+onMouseOver=\"window\\.status='(.*?)'\\;return\\s+true\"\\s+onMouseOut=\"window.status=", 
	    	    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mRegEx;
	}
	
	/* This method return the string that will be used to find the next page. 
	*/
	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx==null)
		   mNextRegEx = Pattern.compile("<html.*href=\"([^>]*?)\"(?:\\s+id=\"nextPagetop\")*>Next",
		    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	/* This method return the string that will be used to find the results from the german site. 
	*/
	private Pattern GetRegExDEPattern()
	{
		if(mRegExDE==null)
    	  mRegExDE = Pattern.compile(kRegExDE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mRegExDE;
	}
	
	/* This method return the string that will be used to find the next page from the german site. 
	*/
	private Pattern GetNextRegExDEPattern()
	{
		  if(mNextRegExDE==null)
		    mNextRegExDE = Pattern.compile(kNextRegExDE,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		  return mNextRegExDE;
	}
	
	/*This returns a compiled RegEx pattern for the number of results in an esearch.*/
	private Pattern GetNoResultsRegExPattern()
	{
	  if(mNoResultsRegEx == null)
	    mNoResultsRegEx = Pattern.compile("All\\s+Search\\s+Engines&nbsp;\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)(?:\\s+|&nbsp;)",
	        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	  return mNoResultsRegEx;
	}
	
	/*This returns a compiled RegEx pattern for the number of results in an esearch.*/
	private Pattern GetNoResultsRegExDEPattern()
	{
	  if(mNoResultsRegExDE == null)
	    mNoResultsRegExDE = Pattern.compile(kNoResultsRegExDE,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	  return mNoResultsRegExDE;
	}
}
