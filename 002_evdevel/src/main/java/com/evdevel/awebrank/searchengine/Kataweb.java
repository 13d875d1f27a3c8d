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
 * Search engine adapter for one Italian sub engine; lookups by name with an option suffix go
 * through the methods ending in 1, which split the name before delegating.
 */
public class Kataweb extends SearchEngine 
                             implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
                                        ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
	
    /**
     * Number of results to be used for page approximation.
     */
    private final static int kDefaultResultsPerPage = 10;
    private final static String kName = "Kataweb Engines";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/kataweb.gif";
    private final static String kSEUrl = "http://www.kataweb.it/";
    /**
     * The optional prefix group skips redirect wrappers up to their RURL or u= marker, so group 1
     * holds the target URL and not the redirect link.
     */
    private final static String kRegEx=
        "<li>\\s+<a href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:netbooster|inktomi)[.]\\S+?(?:%26RURL%3D|[?]u=))*([^\"]*?)\">(?:[^<]|<b>)";
	private static Pattern mRegEx;
	
	/**
	 * Greedy "<html.*" with DOTALL captures the href of the last "Successiva" link in the page.
	 */
	private final static String kNextRegEx = 
		"<html.*<a\\s+href=\"(.*?)\">Successiva";
	private static Pattern mNextRegEx;
	
	/**
	 * Matches the Italian "Risultati a - b di circa N" header and captures N.
	 */
	private final static String kNoResultsRegEx = 
	    "Risultati\\s+<b>\\d+\\s+-\\s+\\d+</b>\\s+di\\s+circa\\s+<b>(.*?)</b>"
	    ;
	
	private static Pattern mNoResultsRegEx;
	

    
    /**
     * The class constructor
     */
    public Kataweb ()
    {
        super();
        
        AddSubSearchEngine (
            "Kataweb",
            kImagePath,
            "it",
            "it",
            false, true, "gen");
    }
    
    /**
     *  Initializes the SearchEngine object.
     */
    public void Init() 
    {
        // Sets up the country and language data from the image paths and properties registered in
        // the constructor.
        InitCountryLanguage(mImagePaths, mProperties);
    }

    
    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aSEName) 
        throws MalformedURLException, UnsupportedEncodingException
    {
        // When the name carries no option, the plain name is used with option 0.
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aSEName);
        
        return GetQueryURL(aQuery, aPageNumber, (seNameOption == null) ? aSEName : seNameOption.mSEName,
                (seNameOption == null) ? 0 : seNameOption.mOption);
    }

    
	@Override
	public URL	GetQueryURLForPageN1(Query	aQuery, int	aPageNumber, String aSEName) 
	        throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aSEName);
		
		return GetQueryURLForPageN(
		        aQuery, 
		        aPageNumber,
                (seNameOption == null) ? aSEName : seNameOption.mSEName, 
                (seNameOption == null) ? 0 : seNameOption.mOption);
	}
	
	
	public String GetNext1(String aPage, String aSEName) 
	        throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aSEName));
	}
   
	
	   /**
     * {@inheritDoc}
     * 
     * Extract the results number from the HTML page.
     */
	public String  ExtractResultsFromPage1(String aPage, String aSEName) 
	        throws Exception
    {
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
    }    
	
	
    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) 
            throws Exception
	{
	    GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}
	
	
	   /**
     * Gets the sub search engine display name.
     * 
     * To this it is added info about country and language.
     * 
     * @param aSEName the sub search engine name
     */
    public String GetDisplayName(String aSEName)
    {
        String s = GetDisplayName1(aSEName);
        // Only the first language and country are used; a sub engine registered without them would
        // fail on the [0] index.
        s = AddLanguageCountryToDisplayName(s, aSEName, GetLanguage(aSEName)[0], GetCountry(aSEName)[0]);
        
        return s;
    }
    
    /**
     * Gets the base display name of the sub search engine.
     * 
     * @param aSearchEngine the sub search engine name
     */
    public String GetDisplayName1(String aSearchEngine)
    {
        return "Kataweb";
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
									String  aSEName) 
	        throws MalformedURLException, UnsupportedEncodingException
	{
        int seo = SearchEngine.GetSECountryLanguageOption(this, aSEName);
        
	    return GetQueryURLForPageN(aQuery, aPageNumber, aSEName, seo);
	}
	
	public URL	GetQueryURLForPageN(Query	aQuery,
    		int		aPageNumber,
    		String  aSEName,
    		int     aSearchEngineOption) 
    	throws MalformedURLException, UnsupportedEncodingException
	{
		// The URL is always built as page 0, so a stored next page link never takes part in
		// numbered paging.
		URL url = GetQueryURL(aQuery, 0, aSEName, aSearchEngineOption);
		
		if (url == null)
		    return null;
		
		// Page 1 or lower returns the first page URL unchanged; from page 2 on, the page number is
		// appended as is, so page 3 adds page=3.
		if (aPageNumber <= 1) 
				return url;
    	
		String str = url.toString();
    	
		// Add page delimiter
    	str = str + "&page=" + (aPageNumber);
    	
		return new URL(str);
	}

	   /**
     * {@inheritDoc}
     */
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    } 
    
	   /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.SearchEngine#GetQueryURL(java.lang.String)
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName) 
        throws MalformedURLException, UnsupportedEncodingException
    {
        int option = SearchEngine.GetSECountryLanguageOption(this, aSEName);
        
        return GetQueryURL(aQuery, aPageNumber, aSEName, option);
    }
    
   /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.SearchEngine#GetQueryURL(java.lang.String)
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName, int aSearchEngineOption) 
        throws MalformedURLException, UnsupportedEncodingException
    {
        String query = aQuery.GetName();
        // ISO-8859-1 matches GetEncoding; characters outside that charset cannot be sent as they
        // are.
        String searchQuery = URLEncoder.encode(query, "ISO-8859-1");
        String result = kSEUrl;
        
        if (aPageNumber == 0)
        {
            // Option 1 adds the Italian language restriction; every other option value uses the
            // plain query form.
            if (aSearchEngineOption == 1)
                result = result + "ricerca?hl=it&start=0&q=" + searchQuery + "&btnG=Cerca&meta=lr%3Dlang_it";
            else
                result = result + "ricerca?q=" + searchQuery + "&amp;hl=it&amp;start=0";
        }
        else
        {
            // Any nonzero page reuses the link stored by the last ExtractURLsFromPage call, which
            // must run first.
            result = mNextPageURL;
        }
        
        return new URL(result);
    }	
    
    
	   /**
     * {@inheritDoc}
     */
	@Override
	public String  ExtractResultsFromPage(String aPage, String aSEName) 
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
     * 
     * Extract the URLS and Next page URL from page.
     */
	@Override
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
	        throws Exception 
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		
		// The new-results flag is ignored here; the decision rests on the two-argument IsLastPage
		// with the size and next URL.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
    /**
     * Gets the Kataweb web search SearchEngine name.
     * 
     * @return the name of the Kataweb SearchEngine.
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
    public ImageIcon GetImage(String aSEName)
    {
        if (aSEName == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            
            return mImage;
        }
        else
        {
            ImageIcon image = mImageObjects.get(aSEName);
            
            if (image == null)
            {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(aSEName, image);
            }
            
            return image;
        }
    }

    public String GetEncoding()
    {
        return "ISO-8859-1";    
    }

    /**
     * Get the image name for the selected sub search engine.
     * 
     * @param aSEName
     */
    public String GetImageName(String aSEName)
    {
        return mImagePaths.get(aSEName);
    }
    
    
	@Override
	public String  GetNext(String aPage, String aSEName) 
	        throws Exception
	{
		String result = null;
        result = LastPage(aPage, GetNextRegExPattern());
        
        // A missing or empty link yields an empty string rather than null.
        if ((result == null) || (result.length() == 0))
            return "";
        
        // change the spaces in + for next button returned link
        result = result.replaceAll("\\s", "+");
        result = result.replaceAll("%20", "+");

        // The captured link is taken to be relative to the site root.
        result = kSEUrl + result;
        return result;
    }
	
    
    /**
     * Gets the URL list from the HTML page.
     * 
     * @param aPage HTML page.
     * @param aResult - the array list in which should put the URLs
     * @param aSEName the search engine name.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) 
            throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	}
    
    /**
     * Checks if the last page was reached.
     * 
     * @param aResultSize the size of the result
     * @param aNextPageURL the next page url
     * @param aSEName the search engine name
     * @param aNewResults URLs added in the last operation.
     *  
     * @return true if is last page false otherwise
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception 
    {
        return IsLastPage(aResultSize, aNextPageURL);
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
