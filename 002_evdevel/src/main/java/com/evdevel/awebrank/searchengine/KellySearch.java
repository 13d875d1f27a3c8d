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
 * Search engine adapter for a single English sub engine; the compiled patterns are static and
 * shared by all instances.
 */
public class KellySearch extends SearchEngine
                         implements ISearchEngine, ISearchEngine2, 
                                    ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser 
{
	
	 private final static int kDefaultResultsPerPage = 10;
	    /**
	     * The leading space is part of the returned name, so it differs from kSEName and from the
	     * sub engine key.
	     */
	    private final static String kName = " KellySearch";

	    private final static String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
	    
	    private final static String kRegEx=
	        "<div\\s+class=\"hit\"><span\\s+class=\"title\"><a\\s+href=\"(.*?)\">";
	    private static Pattern mRegEx;
	    
	    private final static String kNextRegEx = 
	        "<html.*href=\"(.*?)\">Next";
	    private static Pattern mNextRegEx;
	    
	    private final static String kNoResultsRegEx = 
	        "<html.*span>\\d+\\s+-\\s+\\d+\\s+of\\s+</span><span\\s+class=\"totalpages\">(.*?)</span>";
	    private static Pattern mNoResultsRegEx;
	    
	    private final static String kSEName = "KellySearch";	
	    
	    private final static String kSEURL = "http://www.kellysearch.com/";
	   
	    
	
	    /**
	     * The class constructor
	     */
	    public KellySearch()
	    {
	        super();
	        
	        AddSubSearchEngine (
                "KellySearch", 
                kImagePath,
                "en",
                "us",
                false, false, "gen");
	    }
	    
	    /**
	     * Gets the sub search engines display name
	     * 
	     * @param aSearchEngine the sub search engine name
	     */
	    public String GetDisplayName(String aSearchEngine)
	    {
	        return "KellySearch";
	    }

	    /**
	     * Gets the sub search engine category
	     * 
	     * @param aSearchEngine
	     */
	    public String GetCategory(String aSearchEngine)
	    {
	        SearchEngineProperties prop = mProperties.get(aSearchEngine);
	        
	        return prop.getCategory();
	    }
	    
	    /**
	     * Gets the languages of a sub search engine.
	     * 
	     * @param aSearchEngine the sub search engine name
	     */
	    public String[] GetLanguage(String aSearchEngine)
	    {
	        SearchEngineProperties prop = mProperties.get(aSearchEngine);
	        
	        return prop.getLanguage();
	    }
	    
	    /**
	     * Gets the country of a sub serach engine.
	     * 
	     * @param aSearchEngine the sub search engine name
	     */
	    public String[] GetCountry(String aSearchEngine)
	    {
	        SearchEngineProperties prop = mProperties.get(aSearchEngine);
	        
	        return prop.getCountry();
	    }

	    /**
	     * Checks if the search is performed in the selected country of the searchengine.
	     * 
	     * @param aSearchEngine the sub search engine name
	     */
	    public boolean GetSearchInCountry(String aSearchEngine)
	    {
	        SearchEngineProperties prop = mProperties.get(aSearchEngine);
	        
	        return prop.isSearchInCountry();
	    }
	    
	    /**
	     * Checks if the search is performed in the selected language of the searchengine.
	     * 
	     * @param aSearchEngine the sub search engine name
	     */
	    public boolean GetSearchInLanguage(String aSearchEngine)
	    {
	        SearchEngineProperties prop = mProperties.get(aSearchEngine);
	        
	        return prop.isSearchInLanguage();
	    }
	    
	    /**
	     * Gets the list with the sub search engines. 
	     */
	    public ArrayList GetSubSearchEngineList()
	    {
	        if (mSubSearchEngineList == null)
	        {
	            mSubSearchEngineList = new ArrayList<String>();
	            Enumeration<String> en = mImagePaths.keys();
	            
	            while (en.hasMoreElements())
	            {
	                mSubSearchEngineList.add(en.nextElement());
	            }
	        }
	        
	        return mSubSearchEngineList;
	    }
	    
	    /**
	     * {@inheritDoc}
	     */
		@Override
		public URL	GetQueryURLForPageN(Query	aQuery,
										int		aPageNumber,
										String	aSEName) 
		        throws MalformedURLException, UnsupportedEncodingException
		{
			// Page 0 is requested so that the numbered URL is built from the fresh query and not
			// from the stored next page link.
			URL url = GetQueryURL(aQuery, 0, aSEName);    
			
			if (url == null) return null;

			// Page 1 or lower returns the first page URL; from page 2 on, start is the page number
			// plus one, so page 2 adds start=3.
			if (aPageNumber <= 1) return url;

			String str = url.toString();    
			
			str = str + "&start=" + (aPageNumber + 1);
			
			return new URL(str);
		}

		   /**
	     * {@inheritDoc}
	     */
	    public int GetPageAproximationForPosition(int aPosition)
	    {
	        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	    } 
	    
	    
	    
	     
	      public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName)
	                                                              throws MalformedURLException, UnsupportedEncodingException
	    {
	            String query = aQuery.GetName();
	            String searchQuery = URLEncoder.encode(query, "UTF-8");
	            String result = kSEURL;

	            // Page 0 builds the query with page=1; any other page reuses the link stored by
	            // the last ExtractURLsFromPage call.
	            if (aPageNumber == 0)
	            {
	            	result = result + "Web.aspx?SearchText=" + searchQuery   + "&page=1";
	            }
	            else
	            {
	                result = mNextPageURL;
	            }
	            
	            return new URL(result);
	    }
	    
	    
	   
	    /**
	     * {@inheritDoc}
	     */
	    public String ExtractResultsFromPage(String aPage, String aSEName)
	            throws Exception
	    {
	        Pattern regExPattern = GetNoResultsRegExPattern();
	        Matcher matcher = regExPattern.matcher(aPage);
	        
	        String results = null;
	        
	        if (matcher.find())
	        {
	            results = matcher.group(1);
	            results = GetSearchResults(results);
	            return results;
	        }
	           
	        return "0";
	    }
	    
	    
	    /**
	     * {@inheritDoc}
	     */
	    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
	            throws Exception 
	    {
	        GetURLsFromPage(aPage, aResult, aSEName);
	        mNextPageURL = GetNext(aPage, aSEName);
	        
	        // True is passed, so the result rests only on the two-argument IsLastPage check.
	        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	    }
	    
	    /**
	     * Gets the name of the ISearchEngine.
	     * 
	     * @return the name of the search engine.
	     */
	    public String GetName()
	    {
	        return kName;
	    }
	 
	    
	    /**
	     * Gets the image that represent the search engine.
	     * 
	     * @return an ImageIcon
	     */
	    public ImageIcon GetImage(String aSubSearchEngineName)
	    {
	        if (aSubSearchEngineName == null)
	        {
	            if (mImage == null)
	            {
	                mImage = GetImageIcon(kImagePath);
	            }
	            
	            return mImage;
	        }
	        else
	        {
	            ImageIcon image = mImageObjects.get(aSubSearchEngineName);
	            
	            if (image == null)
	            {
	                image = GetImageIcon(kImagePath);
	                mImageObjects.put(aSubSearchEngineName, image);
	            }
	            
	            return image;
	        }
	    }

	    public String GetEncoding()
	    {
	        return "UTF-8";    
	    }

	    /**
	     * Get the image name for the selected sub search engine.
	     * 
	     * @param aSubSearchEngineName
	     */
	    public String GetImageName(String aSubSearchEngineName)
	    {
	        return mImagePaths.get(aSubSearchEngineName);
	    }
	    
	    
	    /**
	     * Gets the next page search engine url.
	     *  
	     * Is the same for all sub search engines.
	     * 
	     * @param aPage the HTML page.
	     * @param aSearchEngineName the search engine name.
	     */
	    public String GetNext(String aPage, String aSearchEngineName) 
	            throws Exception
	    {
	        // The captured relative link is given the site root as prefix.
	        return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	    }
	    
	    
	    /**
	     * Gets the URL list from the HTML page.
	     * 
	     * @param aPage HTML page.
	     * @param aResult - the array list in which will insert the URL's
	     * @param aSearchEngineName the search engine name.
	     */
	    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) 
	            throws Exception
	    {
	        GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	    }
	    
	    /**
	     * Checks if the last page was reached.
	     * 
	     * @param aResultSize the size of the result
	     * @param aNextPageURL the next page url
	     * @param aSearchEngineName the search engine name
	     * @param aNewResults URLs added in the last operation.
	     *  
	     * @return true if is last page false otherwise
	     */
	    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults)
	            throws Exception 
	    {
	        // Paging ends when the size and next link say so, or when the last pass added no URLs.
	        return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	    }
	    
	    /**
	     * Gets the URL for submission of a page.
	     * 
	     * @return the Submission URL.
	     * @param aSubSearchEngineName the search engine name.
	     */
	    public String GetSubmissionURL(String aSubSearchEngineName)
	    {
	        return "http://www.google.com/addurl/?continue=/addurl";
	    }

	    /**
	     * Gets the parent using alias for the specified sub search engine
	     */
	    public String GetGroupParent(String aSubSearchEngineName)
	    {
	        // Only the name "Google" yields null; any other name yields an empty string, and a
	        // null name throws.
	        return aSubSearchEngineName.equals("Google") ? 
	        		null : "";
	    }
	    
	    /**
	     * Gets the URL of an HTML page.
	     * 
	     * Should contains the description of the search engine.
	     * 
	     * @param aSearchEngineName the search engine name.
	     */
	    public String GetDescriptionURL(String aSearchEngineName)
	    {
	        return "google.html";
	    }
	    
	    
	    /**
	     * Gets the URL for the search engine image.
	     * 
	     * @param aSearchEngineName the search engine name.
	     */
	    public String GetImageURL(String aSearchEngineName)
	    {
	        return "google.gif";
	    }
	    
	    /**
	     * Gets the regular expression for the result URLs.
	     * 
	     * @return a Pattern object of the Regular Expression that should be used
	     *         to extract the results from this SearchEngine Pages
	     */
	    private Pattern GetRegExPattern()
	    {
	        if (mRegEx == null)
	        {
	            // Compiled once on first use; the capture is the link in each hit's title span.
	            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	        }
	        
	        return mRegEx;
	    }
	    
	    /**
	     * Gets the regular expression for gathering next page.
	     * 
	     * @return a Pattern object of the Regular Expression that should be used
	     *         to extract the next link from this SearchEngine Pages
	     */ 
	    private Pattern GetNextRegExPattern()
	    {
	        if (mNextRegEx == null)
	        {
	            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	        }
	        
	        return mNextRegEx;
	    } 
	    
	    /**
	     * Gets the regular expression for the number of results.
	     * 
	     * @return a Pattern object of the Regular Expression that should be used
	     *         to extract the number of results from this SearchEngine Pages
	     */ 
	    private Pattern GetNoResultsRegExPattern()
	    {
	        if (mNoResultsRegEx == null)
	        {
	            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	        }
	        
	        return mNoResultsRegEx;
	    }

}
