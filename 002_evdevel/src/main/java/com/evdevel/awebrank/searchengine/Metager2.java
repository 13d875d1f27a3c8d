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

/* This public class searches the Web using the metager2 search engine.
 * It searches the following country specific engines:
 * DE(Germany) www.metager2.de
*/


public class Metager2 extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
  ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Page N starts at offset (N-1)*10, so page 3 uses start=20.
	 */
	private static final int kDefaultResultsPerPage = 10;
       		
 
    /**
     * The leading space is part of the returned name.
     */
    private static final String kName = " Metager2";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/de.gif";
    
    /**
     * Group 1 is the result link's href. The trailing part requires a "<b>" or "</a>" after the
     * link text.
     */
    private static final String kRegEx = "<div\\s+class=\"side\">\\s+<a\\s+target=\"_blank\"\\s+class=\"linkt\"\\s+href=\"(.*?)\">[^<]*?(?:<b>|</a>)";
    private static Pattern mRegEx;
    /**
     * Group 1 is the count inside the bold tag after "of about&nbsp;".
     */
    private static final String kNoResultsRegEx = "of\\s+about&nbsp;<b>(.*?)</b>";
    private static Pattern mNoResultsRegEx;
    
    private static final String kSEName = "Metager2";
    private static final String kSEURL  = "http://www.metager2.de";
    
    public Metager2()
    {
      super();
      // This is the only sub engine registered. Its name is also the display name for every
      // argument.
      AddSubSearchEngine(kSEName, kImagePath, "de", "de", false, false, "gen");
    }
    
    public String GetDisplayName(String aSearchEngine)
    {
      return kSEName;
    }
    
    public String GetCategory(String aSearchEngine)
	{
		// The name must be registered. An unknown name gives null and this call then throws. The
		// same holds for the getters below.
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
		// Built once, on first call, from the registered image path keys.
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
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
    	// Page 0 is passed because GetQueryURL ignores the page number. Paging is added only
    	// through the start parameter.
    	URL url = GetQueryURL(aQuery, 0, aCountry);
    	if(url == null)
    	   return null;
    	if(aPageNumber <= 1)
    		return url;
    	String urlString = url.toString();
    	// For example, page 2 adds "&start=10". Pages 1 and below return the base URL unchanged.
    	urlString = urlString + "&start=" + ((aPageNumber-1)*kDefaultResultsPerPage);
    	return new URL(urlString);
    }
    
    public int GetPageAproximationForPosition(int aPosition) 
    {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
    
    /*It created the query URL for the search engine according to the country.
      It throws an exception in case it does not like the argument given.
	*/
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
      // The query is encoded as ISO-8859-1, matching GetEncoding and the charset used for URL
      // extraction.
      String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
      String url = kSEURL;
      
	      url = url + "/search/index.php?q=" + query + "&ses=web&best=off";

      return new URL(url);
    }
    
    /* It extracts the results for the search engine given.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
         Pattern pattern = GetNoResultsRegExPattern();
	     Matcher matcher = pattern.matcher(aPage);
	     String noResults = null;
	     // Only the first match counts. A page without the count pattern reports "0".
	     if(matcher.find())
	     {
		   noResults = matcher.group(1);
	       noResults = GetSearchResults(noResults);
	       return noResults;
	     }
		 return "0";
    }
    
    /*It extracts the URLs list from the page given.
	* It returns true if the page is the last page for the search engine query.
	*/
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
    	GetURLsFromPage(aPage, aResult, aSEName);
    	// GetNext always returns null here, so mNextPageURL is cleared after every page.
    	mNextPageURL = GetNext(aPage, aSEName);
    	return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }
    
    /* There is no next page; the results come on a single page.
	*/
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
    	return null;
    }
    
    /*Extracts the URL's list for this search engine into the given array list.
      It throws an exception if it does not like the pattern specified.
	*/
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
    	// The page is decoded as ISO-8859-1, unlike the UTF-8 used by Metacrawler.
    	GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }
    
    /* It return true if it does not find the pattern for next page.
	 * Because for this we have a single page for results alway return true.
	*/
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
    	// Always true, so callers never request a second page.
    	return true;
    }
    
    /* This method return the name of the search engine.
	*/
    public String GetName()
    {
      return kName;
    }
    
    /* This method return the image of the search engine.
	*/
    public ImageIcon GetImage(String aCountry)
    {
  	  if(aCountry == null)
  	  {
  	     if(mImage == null)
  	        mImage = GetImageIcon(kImagePath);
	     return mImage;
  	  }
  	  else
  	  {
	    // Every country gets the same image, cached per country key.
	    ImageIcon image = mImageObjects.get(aCountry);
	    if(image == null)
	    {
		  image = GetImageIcon(kImagePath);
		  mImageObjects.put(aCountry, image);
		}
	   return image;
  	  }
    }
    
    /* It return the string that describes the encoding used.
	*/
    public String GetEncoding()
    {
      return "ISO-8859-1";
    }
    
    /*This method return the path for the image. 
	 */
    public String GetImageName(String aSearchEngine)
  	{
  		return mImagePaths.get(aSearchEngine);
  	}
    
    public String GetSubmissionURL(String aSubSearchEngineName) {
    	return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    /*Returns the group parent; null for the Google sub search engine.*/
    public String GetGroupParent(String aSubSearchEngineName)
    {
       if(aSubSearchEngineName.equals("Google"))
         return null;
       else
         return "";
    }
    
    /* It returns the name of the HTML file for help */
    public String GetDescriptionURL(String aSearchEngineName)
    {
      return "google.html";
    }
    
    /* It returns the name of the GIF file for help */
    public String GetImageURL(String aSearchEngineName)
    {
  	  return "google.gif";
    }
    
    /*Return the pattern used to extract the URLs list from the results page.*/
  	private Pattern GetRegExPattern()
  	{
  	  // Compiled lazily on first use and shared by all instances through the static field.
  	  if(mRegEx==null)
    	  mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mRegEx;
  	}
  	
  	/*This returns a compiled RegEx pattern for the number of results in an esearch.*/
  	private Pattern GetNoResultsRegExPattern()
  	{
  	  if(mNoResultsRegEx == null)
  	    mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  	  return mNoResultsRegEx;
  	}
}
