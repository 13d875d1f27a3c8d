/*
 * Adapts a web search site whose pages are read as EUC-JP to the shared search-engine base class.
 * It builds encoded query URLs and pulls result links and the next-page link out of returned HTML
 * with two fixed regular expressions. It serves a single icon and offers no query parameters or
 * result count. The image maps and the sub-engine list are static, so every instance shares them.
 * Each constructor call replaces both maps, while the sub-engine list is built once, from
 * whichever map is current on its first request.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Sonet extends SearchEngine
                        implements ISearchEngine,ISearchKeyword, ISearchTargets
{
    private final static String kImagePath = "com/evdevel/linkmanager/searchengine/sonet.gif";
    /**
     * Matches each result entry, a list item whose definition list opens with a linked term, and
     * captures that link's href; the [^\"]*? group stops at the closing quote, so a capture never
     * runs past the attribute.
     */
    private static final Pattern kRegExPattern = Pattern.compile(
		"<li>\\s*<dl>\\s*<dt><a\\s+href=\"([^\"]*?)\">",
       	Pattern.DOTALL|Pattern.CASE_INSENSITIVE);   
	/**
	 * The greedy <body.* backtracks from the end of the page, so the capture is the href of the
	 * last anchor with class="arrow" that is later followed by &raquo;</a>.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile(
		"<body.*<a\\s+href=\"([^\"]*?)\"\\s+class=\"arrow\">.*?&raquo;</a>",
       	Pattern.DOTALL|Pattern.CASE_INSENSITIVE);	
		
	private static ImageIcon mImage;   
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;    
	
    private static final String kName                   = "Sonet";
    
    public Sonet()
    {
        // These static maps are replaced on every construction, so icons cached through an earlier
        // instance are dropped for all instances.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        mImagePaths.put(kName,kImagePath);
    }  

	public String GetNext(String content,String baseURL)
		throws Exception
	{
		// The href found with kNextRegExPattern is handed, together with the site root, to the
		// inherited GetNextWithPrefix; baseURL plays no part.
		return GetNextWithPrefix("http://www.so-net.ne.jp",LastPage(content,kNextRegExPattern));
	}
	
	public void GetURLsFromPage(String content,ArrayList URLs,HashSet processed,String baseURL)
		throws Exception
	{
		GetURLs(URLs,processed,content,kRegExPattern,"EUC-JP");
	}
	
	public boolean IsLastPage(int pageNumber,String content,String baseUrl,boolean nextUrlFound) 
		throws Exception
	{
		// Paging ends exactly when no next link was found; the page number and content are
		// ignored.
		return !nextUrlFound;
	}
	
	public URL GetQueryURL(String hostname,int pageNumber,String port)
		throws MalformedURLException,UnsupportedEncodingException
	{
		// The host is percent-escaped as EUC-JP bytes and placed after linkdomain%3A, the encoded
		// form of linkdomain:.
		hostname = URLEncoder.encode(hostname, GetEncoding());
		String url = "http://www.so-net.ne.jp";
		if(pageNumber==0)
			url+="/search/web/?query=linkdomain%3A"+hostname+"&from=gp&kz=&suggest=gp_suggest_on";
		return new URL(url);
	}
	
	public String GetName() 
	{  
		return kName; 
	}
	
	public ImageIcon GetImage(String key) 
    {
        // A null key shares one lazily loaded icon; any other key gets its own cached ImageIcon,
        // always loaded from kImagePath whatever the key is.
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
		return "EUC-JP";
	}
	
	public int ExtractResultsFromPage(String content,String url) 	
		throws Exception
    {
		// No count is parsed from this site's pages: -1 comes back for every page, where the other
		// engines give 0 when their count pattern is missing.
		return -1;    	
    }
	
	public ArrayList GetSubSearchEngineList()
    {
        // Built only on the first call, from the keys of mImagePaths, which holds only kName;
        // later calls return the same list object, so changes to it are seen by every caller.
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
        return "So-net"; 
    }	
	
	public URL GetQueryURL(String hostname,int pageNumber,String port,Object object)
	{
		return null;
	}	

	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
    public URL GetQuery(String hostname,String port,HashMap params,int offset)
    	throws MalformedURLException
    {
    	SELangCountryParam pLangCountryParams=null;
    	
    	String pEncodedHostName=null;
    	
    	String pHostName=hostname;
    	try
    	{
    		// If the encoding is unsupported, the host is used unescaped and the query still gets
    		// built.
    		pEncodedHostName=URLEncoder.encode(pHostName, GetEncoding());
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		pEncodedHostName=pHostName;
    	}

    	String url="http://www.so-net.ne.jp";
    	// Unlike GetQueryURL, the host is the whole query here, with no linkdomain: prefix.
    	if(offset==0)
    		url+="/search/web/?query="+pEncodedHostName+"&from=gp&kz=&suggest=gp_suggest_on";
    	
    	return new URL(url);
    }	
    
    public URL GetSearchTargetQuery(String domain)
    	throws MalformedURLException
	{
    	// The domain is inserted as given, with no URL encoding.
    	String url= "http://www.so-net.ne.jp/search/web/?query="+domain+"&from=gp&kz=&suggest=gp_suggest_on";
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
