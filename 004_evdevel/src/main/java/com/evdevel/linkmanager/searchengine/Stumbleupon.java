/*
 * Adapts an ISO-8859-1 web search site to the shared search-engine base class. Query URLs carry a
 * result offset of ten per page, result links are cut out of redirect-style hrefs by one regular
 * expression, and the total hit count is read from a heading. GetNext always returns null, so no
 * next link is taken from the content. The image maps and the sub-engine list are static and
 * shared by all instances; each constructor call replaces both maps, and the list is built once on
 * first request.
 */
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

public class Stumbleupon extends SearchEngine
implements ISearchEngine,ISearchKeyword
{
    private final static String kImagePath = "com/evdevel/linkmanager/searchengine/stumbleupon.gif";
    private static final Pattern mRegExPattern = Pattern.compile(
		"<li\\s+class=\"listLi[^>]*?>.*?<h4><a\\s+href=\"(?:[^\"]*?[/]to[/][^/]*?[/])*(.*?)(?:t[:][^\"]*?)*\"\\s*>",
       	Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    /**
     * Captures the text between the borderBottom h3 and the words total results, so 57 total
     * results yields 57.
     */
    private static final Pattern mNoResultsRegExPattern = Pattern.compile(
   		"<h3 class=\"borderBottom\">(.*?)\\s+total\\s+results",
   		Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;    
	private static Hashtable mImageObjects;
	
    public Stumbleupon()
    {
        // Replacing the static maps here clears icons cached through any earlier instance.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        mImagePaths.put("Stumbleupon",kImagePath);       
    }  
    
	public String GetNext(String content,String baseURL)
		throws Exception
	{
		return null;
	}
	
	public void GetURLsFromPage(String content,ArrayList URLs,HashSet processed,String baseURL)
		throws Exception
	{
		// The page text goes to the inherited GetURLs with ISO-8859-1, the same charset
		// GetEncoding reports.
		GetURLs(URLs,processed,content,mRegExPattern,"ISO-8859-1");
	}
	
	public boolean IsLastPage(int pageNumber,String content,String baseUrl,boolean nextUrlFound) 
		throws Exception
	{
		// Only whether a next URL was found decides; the other arguments are ignored.
		return !nextUrlFound;
	}
	
	public URL GetQueryURL(String hostname,int pageNumber,String port)
		throws MalformedURLException,UnsupportedEncodingException
	{
		hostname = URLEncoder.encode(hostname, GetEncoding());
		// The o parameter is a result offset of ten per page: page 0 gives o=0 and page 2 gives
		// o=20.
		String url = "http://www.stumbleupon.com/search?q=link%3A"+hostname+"&o="+(pageNumber*10);
		return new URL(url);
	}
	
    public String GetName() 
    {  
    	return "Stumbleupon"; 
    }	
    
    public ImageIcon GetImage(String key) 
    {
        // A null key shares one lazily loaded icon; any other key gets its own cached ImageIcon,
        // always loaded from kImagePath.
        if(key==null)
        {
            if(mImage==null)
                mImage = GetImageIcon(kImagePath);       
            return mImage;
        }
        else
        {
            ImageIcon imageObject = (ImageIcon)mImageObjects.get(key);            
            if(imageObject==null)
            {
                imageObject = GetImageIcon(kImagePath);
                mImageObjects.put(key,imageObject);
            }
            return imageObject;
        }        
    }	
    
    public String GetEncoding()
    {
    	return "ISO-8859-1";
    }
    
	public int ExtractResultsFromPage(String content,String url) 	
		throws Exception
    {
		// Only the first match is used, and if the heading is absent the method returns 0.
		Matcher results=mNoResultsRegExPattern.matcher(content);
		String resultsString=new String("");
		boolean found=false;
		
		if(results.find())
		{
			resultsString=results.group(1);
			found=true;
		}
		
		// Called even without a match, in which case its result is dropped. When a match was
		// found, a value that is not a plain decimal integer makes Integer.parseInt throw
		// NumberFormatException.
		resultsString=GetSearchResults(resultsString);
		
		if(found)
			return Integer.parseInt(resultsString,10);
		else
			return 0;    	
    }
	
	public ArrayList GetSubSearchEngineList()
    {
        // Built once from the keys of mImagePaths, which holds only "Stumbleupon"; later calls
        // return the same list object.
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();

            while(keys.hasMoreElements())
                mSubSearchEngineList.add(keys.nextElement());
        }
        return mSubSearchEngineList;
    }
	
	public String GetDisplayName(String key)
    { 
        return "Stumbleupon"; 
    }
	
	public boolean IsUpdateAvailable()
	{
			return true;
	}
	
	public URL GetQueryURL(String hostname,int pageNumber,String port,Object object)
	{
		return null;
	}	
	
	public URL GetQuery(String hostname,String port,HashMap params,int offset)
    	throws MalformedURLException
    {
    	SELangCountryParam pLangCountryParams=null;
    	
    	String pEncodedHostName=null;
    	
    	String pHostName=hostname;
    	try
    	{
    		// If the encoding is unsupported, the host is used unescaped so the URL is still
    		// built.
    		pEncodedHostName=URLEncoder.encode(pHostName, GetEncoding());
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		pEncodedHostName=pHostName;
    	}
    		
    	// Same ten-per-page offset as GetQueryURL, but with the bare host as the query instead of
    	// the link: operator.
    	String url="http://www.stumbleupon.com/search?q="+pEncodedHostName+"&o="+(offset*10);
    	return new URL(url); 	
    }
	
	public HashMap GetQueryParameters(String hostname)
	{
		return new HashMap();
	}
	
	public String GetParameterDescription(String key,int index)
	{
		return "";
	} 
	
	public String GetValueDescription(String key,int index,int valueIndex)
	{
		return "";
	} 
	
	public int GetMaxParameterIndex()
	{
		return 0;
	}   
	
	public int[] GetParameterType(int index)
	{
		return null;	
	}	
	
	public void BuildSEParameters()
	{
	}
	
}
