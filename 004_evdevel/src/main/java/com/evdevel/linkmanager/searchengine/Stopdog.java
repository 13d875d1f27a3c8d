/*
 * Adapts a UTF-8 web search site to the shared search-engine base class. Query URLs carry a
 * 1-based page number, result links come from list-item anchors that open in a new window, and the
 * total hit count is read from the status text. GetNext returns null for every page, so no next
 * link is taken from the content. The image maps and the sub-engine list are static and shared by
 * all instances; each constructor call replaces both maps, and the list is built once on first
 * request.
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

public class Stopdog extends SearchEngine
implements ISearchEngine,ISearchKeyword
{
    private final static String kImagePath = "com/evdevel/linkmanager/searchengine/stopdog.gif";
    /**
     * Captures the href of each list-item anchor that has target="_blank" followed by a style
     * attribute; the lazy (.*?) ends at the first closing quote.
     */
    private static final Pattern mRegExPattern = Pattern.compile(
		"<li>\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style",
       	Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    
    /**
     * Matches status text such as 1 - 10</span> of <span class="statusnav_results">250</span> and
     * captures the total, 250 in that example.
     */
    private static final Pattern mNoResultsPattern = Pattern.compile(
    		"\\d+\\s+\\-\\s+\\d+</span>\\s+of\\s+<span\\s+class=\"statusnav_results\">(.*?)</span>",
           	Pattern.DOTALL|Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage;   
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;    
	
    public Stopdog()
    {
        // Replacing the static maps here clears icons cached through any earlier instance.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        mImagePaths.put("Stopdog",kImagePath);
    }  
    
	public String GetNext(String content,String baseURL)
		throws Exception
	{
		return null;
	}	
	
	public void GetURLsFromPage(String content,ArrayList URLs,HashSet processed,String baseURL)
		throws Exception
	{
		// The page text goes to the inherited GetURLs with UTF-8, the same charset GetEncoding
		// reports.
		GetURLs(URLs,processed,content,mRegExPattern,"UTF-8");
	}	
	
	public boolean IsLastPage(int pageNumber,String content,String baseUrl,boolean nextUrlFound) 
		throws Exception
	{
		// The page number and content are ignored; only whether a next URL was found decides.
		return !nextUrlFound;
    }
	
	public URL GetQueryURL(String hostname,int pageNumber,String port)
		throws MalformedURLException,UnsupportedEncodingException
    {
		hostname = URLEncoder.encode(hostname, GetEncoding());
		// The site counts pages from 1, so page number 0 becomes page=1 and 2 becomes page=3;
		// link%3A is the encoded link: operator.
		String url = "http://www.stopdog.com/search?s=w&q=link%3A"+hostname+"&page="+(pageNumber+1);
		return new URL(url);
    }
	
    public String GetName() 
    {  
    	return "Stopdog"; 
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
    	return "UTF-8";
    }
    
	public int ExtractResultsFromPage(String content,String url) 	
		throws Exception
    {
		// Only the first match counts, and with no match the method returns 0.
		Matcher results=mNoResultsPattern.matcher(content);
		String resultsString=new String("");
		boolean found=false;
		
		if(results.find())
		{
			resultsString=results.group(1);
			found=true;
		}
		
		// Runs even when nothing matched, in which case its result is discarded. If a matched
		// value does not come out as a plain decimal integer, Integer.parseInt throws
		// NumberFormatException to the caller.
		resultsString=GetSearchResults(resultsString);
		
		if(found)
			return Integer.parseInt(resultsString,10);
		else
			return 0;    	
    }
	
	public ArrayList GetSubSearchEngineList()
    {
        // Filled once from the keys of mImagePaths, which holds only "Stopdog"; every later call
        // returns that same list.
        if(mSubSearchEngineList==null)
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
        return "Stopdog"; 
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
    		// If the encoding is unsupported, the raw host is used so that a URL is still
    		// produced.
    		pEncodedHostName=URLEncoder.encode(pHostName, GetEncoding());
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		pEncodedHostName=pHostName;
    	}
    		
    	// The offset becomes a 1-based page just as in GetQueryURL, for example offset 1 gives
    	// page=2, but here the host is the bare query without the link: operator.
    	String url="http://www.stopdog.com/search?s=w&q="+pEncodedHostName+"&page="+(offset+1);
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
	
	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}
	
	public String GetDisplayLanguageString(String language)
	{
		return GetDisplayLanguageStringSE(language);
	}
	
}
