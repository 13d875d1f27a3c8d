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

/**
 * Alexa source for incoming links ("link:" queries) and keyword searches; the image tables are
 * static and refilled by every constructor.
 */
public class Alexa extends SearchEngine implements ISearchEngine, ISearchKeyword 
{   
    private static final String kImagePath = 
        "com/evdevel/linkmanager/searchengine/alexa.gif";
    public Alexa()
    {
        super();
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Alexa",kImagePath);
    }
    /**
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetNext
     * (java.lang.String, java.lang.String)
     */
    public String GetNext(String aPage,String aSearchEngineName)
    throws Exception
    {
        // An empty string, never null, marks that there is no next page.
        String nextUrl = LastPage(aPage, kNextRegExPattern);
        if((nextUrl == null) || (nextUrl.length()==0))
            nextUrl = "";
        return nextUrl;
    }   
    
    /**
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetURLsFromPage
     * (java.lang.String, java.util.ArrayList, java.util.HashSet, java.lang.String)
     */
    public void GetURLsFromPage(String aPage,ArrayList aResult,HashSet aResultSet,
            String aSEName)
    throws Exception
    {
        GetURLs(aResult, aResultSet, aPage, kRegExPattern,"UTF-8");
        
    }

    
    /**
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#IsLastPage
     * (int, java.lang.String, java.lang.String, boolean)
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,
            boolean aNewResults)
    throws Exception
    {
        return IsLastPage(aResultSize, aNextPageURL);
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetQueryURL
     * (java.lang.String, int, java.lang.String)
     */
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) 
    throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery,"UTF-8");
        String url = "http://www.alexa.com/";
        // Only page 0 gets query parameters; any other page number yields the bare site root.
        if(aPageNumber == 0)
        url += "data/ds/linksin?q=link:" + query + "&url=" + query;
        // A country name other than "alexa" replaces the host's "alexa.com" part, so the caller
        // must pass a host name.
        if((aCountry != null)&&(!aCountry.toLowerCase().equals("alexa")))
        url = url.replaceFirst("alexa.com", aCountry);
        return new URL(url);
    }
    
    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
     */
    public String GetName() 
    {
        return "Alexa";
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage(java.lang.String)
     */
    public ImageIcon GetImage(String aCountry) 
    {
        if(aCountry == null)
        {
            if(mImage == null) 
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        // Icons are cached per country and loaded once each; the null country uses the separate
        // static mImage.
        ImageIcon image = (ImageIcon)mImageObjects.get(aCountry);
        if(image == null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, image);
        }
        return image;
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetEncoding()
     */
    public String GetEncoding() 
    {
        return "UTF-8";
    }
    
    
    /**
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#ExtractResultsFromPage
     * (java.lang.String, java.lang.String)
     */
    public int ExtractResultsFromPage(String aPage,String aSEName) 
    throws Exception
    {
        Matcher matcher = mExtractResPattern.matcher(aPage);
        String noResults = new String("");
        boolean found = false;
        if (matcher.find())
        {
            noResults = matcher.group(1);
            found = true;
        }
        // found guards parseInt, because an absent count would leave an empty string that cannot
        // be parsed; a badly formed count still throws NumberFormatException.
        noResults = GetSearchResults(noResults);
        if(found)
            return Integer.parseInt(noResults, 10);
        else
            return 0;
    }
    
    /**
     * @see com.evdevel.linkmanager.searchengine.ISubSearchEngine#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the image path keys and cached in a static field, so keys added later
        // are not listed.
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while(en.hasMoreElements())
            {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
    /**
     * @see com.evdevel.linkmanager.searchengine.ISubSearchEngine#GetDisplayName
     * (java.lang.String)
     */
    public String GetDisplayName(String aSearchEngineName) 
    {
        return "Alexa";
    }
    
    /**
     * The extract results REG EX from the page
     */
    final static private Pattern kRegExPattern = 
        Pattern.compile(
                "href=\"(?:http://redirect.alexa.com/redirect[?])*([^\"]*?)(?:<\\S+)*\"\\s+isData=\\\"true\\\"",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
    final static private Pattern kNextRegExPattern = 
        Pattern.compile(
                "<html.*<a href=\\\"(.*?)\\\"><img\\s+border=\\\"0\\\"\\s+align=\\\"absmiddle\\\"\\s+height=\\\"\\S+\\\"\\s+width=\\\"\\S+\\\"\\s+src=\\\"http[:]//client.alexa.com/ds/images/search_more_results[.]gif\\\">",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
    /**
     * Captures the text between "of" and "linked" as the total result count.
     */
    final static private Pattern mExtractResPattern = Pattern.compile("Sites&nbsp;(?:.*?)of(.*?)linked",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;    
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    /**
     * @see com.evdevel.linkmanager.searchengine.AbstractSEVersion3#IsUpdateAvailable()
     */
    public boolean IsUpdateAvailable() 
    {
    	return true;
    }
    /**
     * @see com.evdevel.linkmanager.searchengine.AbstractSEVersion3#GetQueryURL
     * (java.lang.String, int, java.lang.String, java.lang.Object)
     */
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry,
    		Object aParameters)
    {
    	// Always returns null; keyword queries are built by GetQuery.
    	return null;
    }
	
	/**
	 * Returns the query URL 
	 * @param aQuery the query
	 * @param aSE the search engine
	 * @param aParameters the parameters
	 * @return the query URL
	 * @throws MalformedURLException when the URL is malformed
	 */
	public URL GetQuery(String aQuery,String aSE,HashMap aParameters,
    		int aPage)
		throws MalformedURLException
	{
		String query = null;
		// If UTF-8 is not supported, the query is sent unencoded.
		try
		{
			query = URLEncoder.encode(aQuery,"UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			query = aQuery;
		}
		String url = "http://www.alexa.com/";
		// As in GetQueryURL, pages after 0 get no search parameters.
		if(aPage == 0)
			url += "search?q=" + query;
		if((aSE != null)&&(!aSE.toLowerCase().equals("alexa")))
			url = url.replaceFirst("alexa.com", aSE);
		return new URL(url);
	}
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryParameters
	 * (java.lang.String)
	 */
	public HashMap GetQueryParameters(String aSearchEngineName) 
	{
		return new HashMap();
	}
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#BuildSEParameters()
	 */
	public void BuildSEParameters() 
	{
	}
	
	/**
	 * Return description of parameter
	 * @param aSearchEngineName the name of the search engine
	 * @param aParameterIndex the index of the parameter
	 * @return the description of the parameter
	 */
	public String GetParameterDescription(String aSearchEngineName,int aParameterIndex)
	{
		return "";
	}
	/**
	 * Returns the description of the parameter value
	 * @param aSearchEngineName the search engine
	 * @param aParameterIndex the parameter index
	 * @param aValueIndex the value index
	 * @return the description of the value
	 */
	public String GetValueDescription(String aSearchEngineName,int aParameterIndex,int aValueIndex)
	{
		return "";
	}
	/**
	 * Returns the index of the last parameter
	 * @return the last parameter index
	 */
	public int GetMaxParameterIndex()
	{
		return 0;
	}
	/**
	 * Returns the parameter type, either selection or text, search string or not
	 * @return the parameter type
	 */
	public int []GetParameterType(int aParameterIndex)
	{
		return null;
	}

	public String GetDisplayCountryString(String aCountry) 
	{
		return GetDisplayCountryStringSE(aCountry);	
	}

	public String GetDisplayLanguageString(String aLanguage) 
	{
		return GetDisplayLanguageStringSE(aLanguage);	
	}
}
