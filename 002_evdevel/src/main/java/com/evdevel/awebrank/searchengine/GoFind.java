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
 * GoFind adapter. Its pages are ISO-8859-1, and it is paged by an np parameter and by a next link
 * taken from the page.
 */
public class GoFind extends SearchEngine implements ISearchEngine,ISearchEngine2,ISearchEngineResults,ISearchEnginePageN,ISearchEngineParser {
  
	// kDefaultResultsPerPage - the number of results per page 
	private static final int kDefaultResultsPerPage = 10;
	
	// kName - the name of this search engine
	private static final String kName = "GoFind Engines";
	
	// kImagePath - the path to the image of this search engine
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/gofind.gif";
	
	// kRegEx - the regular expression to extract urls from the page
	private static final String kRegEx = "\\d+\\.\\s+&nbsp</font></b><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
	
	// mRegEx - the precompiled regular expression (cached for performance)
	private static Pattern mRegEx = null;
	
	// kNextRegEx - the regular expression to extract the url of the next page of results
	private static final String kNextRegEx = "html.*HREF=\"(.*?)\"><BR><SMALL><font[^>]*?>Urmatoarea";
	
	// mNextRegEx - the precompiled regular expression (cached for performance)
	private static Pattern mNextRegEx = null;
	
	// kNoResultsRegEx - regex to extract the number of total results
	private static final String kNoResultsRegEx = "Documentele\\s+\\d+\\s+\\-\\s+\\d+\\s+din\\s+(.*?)\\s+gasite";
	
	// mNoResultsRegEx - the precompiled regular expression (cached for performance)
	private static Pattern mNoResultsRegEx = null;
	
	// kSEName - the base name of this search engine
	private static final String kSEName = "GoFind";
	
	// kSEURL - the base search url for this search engine
    private static final String kSEURL = "http://www.gofind.ro";
    
    /**
	 * Function Name: GoFind
	 * Description: Class constructor. In the construcotor all sub search engine attached to this search engine will be created
	 */
	public GoFind() {

	
		AddSubSearchEngine(kSEName,kImagePath,"ro","ro",false,false,"gen"); //$NON-NLS-1$ //$NON-NLS-2$
	
	}//GoFind
	
	/**
	 * Function Name: GetDisplayName
	 * Description: 
	 * 
	 * @param aName - the sub engine name
	 * @return String - the display name of this search engine 
	 */	
	public String GetDisplayName(String aName) {
	
		return kSEName;
		
	}//GetDisplayName	
	
	/**
	 * Function Name: GetCategory
	 * Description: 
	 * 
	 * @param aName - the sub engine name
	 * @return String - the category of the given subengine name
	 */
	public String GetCategory(String aName) {
		
        return mProperties.get(aName).getCategory();
        
	}//GetCategory

	/**
	 * Function Name: GetLanguage
	 * Description: 
	 * 
	 * @param aName - the sub engine name
	 * @return String[] - represent the language used by this search enigne
	 */
	public String[] GetLanguage(String aName) {
        
        return mProperties.get(aName).getLanguage();
        
	}//GetLanguage

	/**
	 * Function Name: GetCountry
	 * Description: 
	 * 
	 * @param aName - the sub engine name
	 * @return String[] - represent the country used by this search enigne
	 */
	public String[] GetCountry(String aName) {
            
        return mProperties.get(aName).getCountry();
        
	}//GetCountry

	/**
	 * Function Name: GetSearchInCountry
	 * Description: 
	 * 
	 * @param aName - the sub engine name
	 * @return boolean - true if this search engine can search web pages by country, false otherwise
	 */
	public boolean GetSearchInCountry(String aName) {
        
        return mProperties.get(aName).isSearchInCountry();
        
	}//GetSearchInCountry

	/**
	 * Function Name: GetSearchInLanguage
	 * Description: 
	 * 
	 * @param aName - the sub engine name
	 * @return boolean - true if this search engine can search web pages by language, false otherwise
	 */
	public boolean GetSearchInLanguage(String aName) {
        
        return mProperties.get(aName).isSearchInLanguage();
        
	}//GetSearchInLanguage

	/**
	 * Function Name: GetSubSearchEngineList
	 * Description: 
	 * 
	 * @return ArrayList - list with all sub search engine names
	 */
	public ArrayList GetSubSearchEngineList() {

		if(mSubSearchEngineList == null) {
		
			mSubSearchEngineList = new ArrayList();
			
			for(Enumeration keys = mProperties.keys(); keys.hasMoreElements();) {
				
				mSubSearchEngineList.add(keys.nextElement());
				
			}
	    
		}
    
		return mSubSearchEngineList;
	    
	}//GetSubSearchEngineList

	
  /**
	 * Function Name: GetQueryURLForPageN
	 * Description: This method must return the url as described by the argument of this function 
	 * 
	 * @param aQuery - the query to be searched
	 * @param aPage - the number of the result page (values <= 1 mean the first page)
	 * @param aName - the sub engine name
	 * @return URL - the url of the requested result page
	 */ 
	public URL GetQueryURLForPageN(Query aQuery,int aPage,String aName) throws MalformedURLException,UnsupportedEncodingException {

		// The first-page URL is always built with aPage 0, never from the stored next URL.
		URL url =	GetQueryURL(aQuery,0,aName);
		
		if(url == null) {
		 
		  return null;
		  
	  }
		if(aPage <= 1) {
			
			return url;
			
		}
		String urlString = url.toString();
		
		// np is 0-based, so page 2 gives np=1. Pages at or below 1 return the base URL unchanged.
		urlString+="&np="+(aPage - 1);//$NON-NLS-1$ //$NON-NLS-2$
	  return new URL(urlString);
	  
  }//GetQueryURLForPageN
  
  
  /**
	 * Function Name: GetPageAproximationForPosition
	 * Description:
	 * 
	 * @param aPosition - the position of the result for which the page number must be calculated 
	 */	
	public int GetPageAproximationForPosition(int aPosition) {
    
	  return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
    
  }//GetPageAproximationForPosition
	

  
  /** 
   * Function Name: GetQueryURL
   * Description: This method must return the url as described by the argument of this function 
   * 
   * @param aQuery - the query to be searched
   * @param aPage - 0 for the first result page, otherwise the stored next page url is used
   * @param aName - the sub engine name
   * @return URL - the url of the result page
   */	  
  public URL GetQueryURL(Query aQuery,int aPage,String aName) throws MalformedURLException,UnsupportedEncodingException {
    String urlString;
    //encode the query as the ascii of all characters that are not letters or digits
    String query = URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");
	  
	  //the url for GoFind searches is
  	//http://www.gofind.ro/cgi-bin/s.cgi?q=Iasi&ps=10&fm=off
    if(aPage == 0) {
  
  	  // ps fixes the page size at kDefaultResultsPerPage, which keeps the position-to-page
  	  // estimate consistent.
  	  urlString = kSEURL + "/cgi-bin/s.cgi?q=" + query + "&ps="+ kDefaultResultsPerPage + "&fm=off";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  
    }
    else {
      
        // Any page other than 0 follows the link stored by the previous parse. A null link makes
        // the URL constructor throw.
        urlString = mNextPageURL;
  
    }//if
    
    return new URL(urlString);
    
  }//GetQueryURL	
	
  /**
   * Function Name: ExtractResultsFromPage
   * Description: 
   * 
   * @param aPageSource - the source of the page that is to be parsed
   * @param aName - the sub engine name
   * @return String - the total results to be extracted from the page source
   */  
  public String ExtractResultsFromPage(String aPageSource,String aName) throws Exception {
  
  	  Pattern regEx = GetNoResultsRegExPattern();
      Matcher matcher = regEx.matcher(aPageSource);
      String results = null;
      
      if(matcher.find()) {
    	  
    	 results = GetSearchResults(matcher.group(1));
      }
      else {
      	
      	results = "0"; //$NON-NLS-1$
          	
     }

	    return results;

  }//ExtractResultsFromPage	
	
	
  /**
   * Function Name: ExtractURLsFromPage
   * Description:
   * 
   * @param aPageSource - the source of the page that is to be parsed
   * @param aList - the list where the URLs found will be added
   * @param aName - the sub engine name
   * @return boolean - true if this is the last page, false otherwise
   */	  
  public boolean ExtractURLsFromPage(String aPageSource,ArrayList aList,String aName) throws Exception {

	  GetURLsFromPage(aPageSource,aList,aName); 
      mNextPageURL = GetNext(aPageSource,aName);
      
      // Passing true lets the count and next-link test in IsLastPage decide whether this is the
      // last page.
      return IsLastPage(aList.size(),mNextPageURL,aName,true);
    
  }//ExtractURLsFromPage

 /**
	 * Function Name: GetNext
	 * Description:
	 * 
	 * @param aPageSource - the source of the page that is to be parsed
	 * @param aName - the sub engine name
	 * @return String - the url of the next result page 
	 */	
	public String GetNext(String aPageSource,String aName) throws Exception {
	    
	    Pattern regEx = GetNextRegExPattern();
	    String nextPageURL = null;
	    
	    nextPageURL = LastPage(aPageSource,regEx);

	    // The link found on the page is site-relative, so kSEURL is prefixed to it.
	    return GetNextWithPrefix(kSEURL,nextPageURL); 
		
	}//GetNext 
	
    /**
     * Function Name: GetURLsFromPage
     * Description:
     * 
     * @param aPageSource - the page source 
     * @param aList - the list where url objects found will be added to (if URL objects derivated classes are returned all URL objects hold on the list will be these derivated objects)
     * @param aName - the sub engine name
     */
    public void GetURLsFromPage(String aPageSource,ArrayList aList,String aName) throws Exception {
            
		Pattern regEx = GetRegExPattern();
			
		// The charset given here must match the page encoding so that decoded URLs come out
		// correct.
		GetURLs(aList,aPageSource,regEx,"ISO-8859-1");
		
	}//GetURLsFromPage

	/**
	 * Function Name: IsLastPage
	 * Description: 
	 * 
	 * @param currentNumber - the current number of results extracted 
	 * @param nextUrl - the next page url to be extracted from the current page source or any other containing the type of information that allows this verification
	 * @param aSEName - the sub engine name
	 * @param lastURL - if false this is always reported as the last page
	 * @return boolean - true if this is the last result page, false otherwise
	 */
	public boolean IsLastPage(int currentNumber,String nextUrl,String aSEName,boolean lastURL) throws Exception {
        // A false lastURL forces the last-page result no matter how many results or links there
        // are.
        return IsLastPage(currentNumber,nextUrl) || !lastURL;
        
	}//IsLastPage
	
	
  /** 
   * Function Name: GetName
   * Description: 
   * 
   * @return the name of this search engine
   */  
  public String GetName() {
  
	  return kName;
    
  }//GetName  
	
	
  public ImageIcon GetImage(String aName) {
  
	if(aName == null) {
	  
      if(mImage == null) {
      
        mImage = GetImageIcon(kImagePath);
          
      }//if
      
      return mImage;
      
     }//if
    else {
      
      ImageIcon icon = mImageObjects.get(aName);
      
      if(icon == null) {
        
        icon = GetImageIcon(kImagePath);
        mImageObjects.put(aName,icon);
      
      }
      
      return icon;
        
    }//if
    
  }//GetImage
	
	/**
	 * Function Name: GetEncoding
	 * Description: 
	 * 
	 * @return String - the supported encoding for this search engine 
	 */
	public String GetEncoding() {
    
	  return "ISO-8859-1"; //$NON-NLS-1$
      
  }	//GetEncoding 
	
	/**
	 * Function Name: GetImageName
	 * Description: 
	 * 
	 * @param aName - the sub engine name
	 * @return String - the image path of the given sub engine
	 */
	public String GetImageName(String aName) {
        
        return mProperties.get(aName).getImagePath();
        
	}//GetImageName

	
	/**
	 * Function Name: GetRegExPattern
	 * 
	 * @return Pattern - the regular expression to extract the URLs from the page
	 */
	private Pattern GetRegExPattern() {
    
	  if(mRegEx == null) {
	      
          // The pattern is compiled once and shared statically by every instance.
          mRegEx = Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
          
      }
	    
	    return mRegEx;
  }//GetRegExPattern		
  
  /**
   * Function Name: GetNextRegExPattern
   * 
   * @return Pattern - the regular expression to extract the next page url 
   */
  private Pattern GetNextRegExPattern() {
    
      if(mNextRegEx == null) {
          
          mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
          
      }
        
        return mNextRegEx;
  }//GetNextRegExPattern  
  
  /**
   * Function Name: GetNoResultsRegExPattern
   * 
   * @return Pattern - the regular expression to extract the number of results 
   */
  
  private Pattern GetNoResultsRegExPattern() {
    
      if(mNoResultsRegEx == null) {
          
          mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
          
      }
        
      return mNoResultsRegEx;
      
  }//GetNoResultsRegExPattern  
}
