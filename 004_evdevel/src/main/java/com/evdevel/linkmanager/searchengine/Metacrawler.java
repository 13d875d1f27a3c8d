package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Metacrawler extends SearchEngine implements ISearchEngine, ISearchKeyword, 
ISearchInLangCountry, ISearchTargets
{
    /**
     * The constructor replaces the shared tables, so any instance rebuilds them and drops icons
     * cached by earlier instances.
     */
    private static final String kImagePath = 
        "com/evdevel/linkmanager/searchengine/metacrawler.gif";
    // variable , which is holding the regex pattern for the result URLs
    private static final Pattern kRegExPattern =
        Pattern.compile(
        "<span\\s+class=\"gruen\">(?:\\S+[?]u=)*(.*?)(?:\\.\\.[^\"]*?)*</span>\\s+<span\\s+class=\"grauknorm\">", 
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // variable , which is holding the regex pattern for the > (next page) button
    private static final Pattern kNextRegExPattern =
        Pattern.compile(
        "<html.*href=\"(.*?)\"\\s+class=\"dublaulink\">&gt;&gt;", 
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * For example, "1 - 10 von 1.234<" gives group 1 as "1.234".
     */
    private static final Pattern mExtractPattern =
        Pattern.compile("\\d+\\s+-\\s+\\S+\\s+von\\s+(.*?)<",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The static fields are shared by every Metacrawler instance.
     */
    private static ImageIcon mImage = null;
    private static ArrayList mSubSearchEngineList = null;
    static private Hashtable mImagePaths = null;
    static private Hashtable mImageObjects = null;
    
	// stores the list of all SE core languages
	private ArrayList mLanguages = null;
    
    public Metacrawler()
    {
        // The sub-engine list is built once from whichever table is current at its first request.
        // Later constructions do not rebuild it.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Metacrawler", kImagePath);
    }
    
    @Override
    public String GetNext(String ibody, String encoding) throws Exception
    {   
        return LastPage(ibody, kNextRegExPattern);
    }

    /**
     * finds the URLs using search pattern and stores them in 
     * urlqueue
     * 
     * @param ibody the current page
     * @param urlqueue the queue containing the urls
     * @param aChecksumSet the checksum set
     */     
    @Override
    public void GetURLsFromPage(String ibody,
                                ArrayList urlqueue, 
                                HashSet aChecksumSet,
								String aUserId) throws Exception
    {
        // Matches are appended to urlqueue, then the shared URL rewrite is applied to the whole
        // queue.
        GetURLs(urlqueue, aChecksumSet, ibody, kRegExPattern, GetEncoding());
        ReplaceBInUrls(urlqueue);
    }
    
    @Override
    public boolean IsLastPage(int aQueryIndex, String ibody, String encoding, boolean bNextOK)
    throws Exception
    {
        // A failed or missing next link ends paging, whatever the page itself says.
        return IsLastPage(aQueryIndex, ibody) || !bNextOK;
    }

    /**
     * gets a URL object , encoding the iquery string
     * @param iquery the query string
     * @param iquery_index the query index
     * @return the query URL object
     */    
    @Override
    public URL GetQueryURL(String iquery, int iquery_index, String aUserId) 
    throws MalformedURLException, UnsupportedEncodingException
    {
        URL url = null;
        // URLEncoder turns spaces into "+" and encodes ":" as "%3A".
        String query_encoded = URLEncoder.encode(iquery, GetEncoding()); 
        String queryURL = "http://s3.metacrawler.de";
        // Only index 0 carries the "link:" query. Any other index yields the bare host URL with no
        // query.
        if (iquery_index == 0)
        {
            queryURL = queryURL + 
            "/?per_page=10&timeout=7&qry=link%3A" + query_encoded + 
            "&type=and&tt=4&catg=webint";
        }
        url = new URL(queryURL);
        return url;
    }

    /**
     * returns the search engine name
     */    
    @Override
    public String GetName()
    {
        return "Metacrawler";
    }
    
    /**
     * returns an object of type icon for the SE
     */     
	@Override
    public ImageIcon GetImage(String aSubSearchEngine)
    {
       // A null name gives the plain logo, cached after the first load.
       if (aSubSearchEngine == null)
        {
            // return plain search engine logo
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        // An unknown sub-engine name passes a null path to GetImageIcon. Whatever comes back is
        // cached under that name.
        String path_str = (String)mImagePaths.get(aSubSearchEngine);
        ImageIcon imageIcon = (ImageIcon)mImageObjects.get(aSubSearchEngine);
        if (imageIcon == null)
        {
            imageIcon = GetImageIcon(path_str);
            mImageObjects.put(aSubSearchEngine, imageIcon);
        }
        return imageIcon;  
    }

    /**
     * returns the UTF-8 encoding
     */  
	@Override
	public String GetEncoding()
	{
		return "UTF-8";
	}

    /**
     * searches in the page for the regex pattern and 
     * gets matching group from mExtractPattern regex pattern
     * @param ibody the current page
     * @return the number of results no matter which search 
	 * options we selected
     */
	@Override
    public int ExtractResultsFromPage(String ibody,	String aUserId) 
    throws Exception
    {
        Matcher matcher = mExtractPattern.matcher(ibody);
        boolean result = false;
        String results_str = new String("");
        // Without a match the count is 0. GetSearchResults still runs on the empty string, but its
        // result is not parsed.
        if (matcher.find())
        {
            result = true;
            // the first group is the actual number of results
            results_str = matcher.group(1);
        }
        results_str = GetSearchResults(results_str);
        if (result)
            return Integer.parseInt(results_str, 10);
        else
            return 0;
    }
	
	@Override
	public ArrayList GetSubSearchEngineList()
	{
		// Built lazily once and shared; later changes to mImagePaths are not reflected.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration emk = mImagePaths.keys();
			while (emk.hasMoreElements())
			{
				mSubSearchEngineList.add(emk.nextElement());
			}			
		}
		return mSubSearchEngineList;
	}
	
	@Override
	public String GetDisplayName(String aSubSearchEngine)
	{
		return "Metacrawler";
	}
    
    @Override
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	@Override
	public  URL GetQueryURL(String iquery, int iquery_index, 
							String aSubSearchEngine, Object oParams)
	{
		return null;
	}

	/**
	 * @see ISearchEngine#GetQuery(String, String, HashMap, int)
	 */
	@Override
	public URL GetQuery(String aQuery, String aSubSearchEngine, HashMap mapParams, int aQueryIndex) 
	throws MalformedURLException
	{
		URL url = null;
        
        // If UTF-8 is refused, the raw query is sent unencoded.
        String query_encoded = null;
        try
        {
            query_encoded = URLEncoder.encode(aQuery, GetEncoding());
        }
        catch (UnsupportedEncodingException usee1)
        {
            query_encoded = aQuery;
        }
        String queryURL = "http://s3.metacrawler.de";
        // As in GetQueryURL, only index 0 gets the query string.
        if (aQueryIndex == 0)
        {
            queryURL = queryURL + "/?per_page=10&timeout=7&qry=" + query_encoded +
            "&type=and&tt=4";
            
            SELangCountryParam seParamLang = (SELangCountryParam)mapParams.get(LANG_SEARCH);
            // A missing language parameter counts as "off" and selects the "webint" category.
            if (seParamLang != null && seParamLang.GetSearchInLanguage())
            {
            	queryURL = queryURL + "&catg=web";
            }
            else
            {
            	queryURL = queryURL + "&catg=webint";
            }
        }
        url = new URL(queryURL);
        return url;
	}

	/**
	 * @see ISearchEngine#GetQueryParameters(String)
	 */
	@Override
	public HashMap GetQueryParameters(String aSubSearchEngine)
	{
		return new HashMap();
	}
	
	@Override
	/**
	 * @see ISearchEngine#GetParameterDescription(String aSubSearchEngine, int aParamIndex)
	 */
	public String GetParameterDescription(String aSubSearchEngine, int aParamIndex)
	{
		return null;
	}
	
	@Override
	/**
	 * @see ISearchEngine#GetValueDescription(String, int, int)
	 */
	public String GetValueDescription(String aSubSearchEngine, int aParamIndex, int aValueIndex)
	{
		return null;
	}
	
	@Override
	/**
	 * @see ISearchEngine#GetMaxParameterIndex()
	 */
	public int GetMaxParameterIndex()
	{
		return 0;
	}
	
	@Override
	/**
	 * @see ISearchEngine#GetParameterType(int)
	 */
	public int[] GetParameterType(int aParamIndex)
	{
		return null;
	}

	@Override
	/**
	 * @see ISearchEngine#BuildSEParameters()
	 */
	public void BuildSEParameters()
	{
	}
	
	/**
	 * @see ISearchInLangCountry#GetCountries()
	 */
	@Override
	public ArrayList GetCountries()
	{
		return null;
	}
	
	/**
	 * @see ISearchInLangCountry#GetLanguages()
	 */
	@Override
	public ArrayList GetLanguages()
	{
		// Built once per instance; "de" is the only language offered.
		if (mLanguages != null)
			return mLanguages;
		
		mLanguages = new ArrayList();
		
		mLanguages.add("de");
		
		return mLanguages;
	}
	
    /**
     * Gets the country for display in GUI
     * 
     * @param aCountry the aCountry string got a parameter
     * @return the display string for the GUI
     */
    @Override
    public String GetDisplayCountryString(String aCountry)
    {
    	return GetDisplayCountryStringSE(aCountry);
    }

    /**
     * Gets the language for display in GUI
     * 
     * @param aLanguage the aLanguage string got a parameter
     * @return the display string for the GUI
     */
    @Override
    public String GetDisplayLanguageString(String aLanguage)
    {
    	return GetDisplayLanguageStringSE(aLanguage);
    }
    
	/**
	* @see ISearchTargets#GetSearchTargetQuery(String)
	*/
	@Override
	public URL GetSearchTargetQuery(String aURLDomain) throws MalformedURLException
	{
        String query_encoded;
        String queryURL;
        // The domain is inserted as given, without URL encoding, after an already encoded "site:".
        queryURL = "http://s3.metacrawler.de"+"/?per_page=10&timeout=7&qry=";
        query_encoded = "site%3A" + aURLDomain;
        queryURL = queryURL + query_encoded +
        "&type=and&tt=4&catg=webint";
        URL url = null;
        url = new URL(queryURL);
        return url;
	}
}
