/*
 * Adapts a German web search portal to the shared search-engine base class with three kinds of
 * query: a linkdomain: query from GetQueryURL, a keyword query from GetQuery, and a site: query
 * from GetSearchTargetQuery. In GetQuery, the word mode and the language or country scope are
 * taken from the caller's parameter map. Only the site: query is paged here: GetSearchTargetQuery
 * records the domain and starts at page 1, each GetNext advances mPageNumber and rebuilds the URL,
 * and either of the other builders clears mSearchTargetQuery so that GetNext returns null. The
 * image maps and the sub-engine list are static and shared, while the paging state and the
 * parameter lists belong to each instance.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class TOnline extends SearchEngine
                        implements ISearchEngine,ISearchKeyword,ISearchInLangCountry,ISearchTargets
{
	private String mSEURL = "http://suche.t-online.de";
	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/tonline.gif";
    private static final Pattern kRegExPattern = Pattern.compile(
       	"<li\\s+class=\"tsc_Content\"><a\\s+class=\"tsc_result_title\"\\s+id=\"tscc.www.\\d+.title\"\\s+" +
       	"href=\"(.*?)\"\\s+target=\"_blank\">",
       	Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    
    /**
     * Reads the total from text like "1-10 von ca. 500 " and captures lazily up to the next
     * whitespace, 500 in that example.
     */
    private static final Pattern kNoResultsRegExPattern = Pattern.compile(
    	"\\d+\\-\\d+\\s+von\\s+ca\\.\\s+(.*?)\\s+",
    	Pattern.DOTALL|Pattern.CASE_INSENSITIVE);    
	
	private static ImageIcon mImage;   
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;    
	
	/**
	 * True while a site: query started by GetSearchTargetQuery is being paged; GetNext builds a
	 * URL only while this is set.
	 */
	boolean mSearchTargetQuery=false;
	
	/**
	 * 1-based page of the current site: query; it stays -1 until one starts.
	 */
	int mPageNumber=-1;
	
	/**
	 * Domain of the active site: query, reused by GetNext for each following page.
	 */
	String mCurrentDomain=null;
	
	/**
	 * Filled lazily by GetQueryParameters, GetCountries and GetLanguages; each is created once per
	 * instance and the same object is returned afterwards.
	 */
	private HashMap mSEParameters;
	private ArrayList mLanguages,mCountries;
	
	public TOnline()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        mImagePaths.put("TOnline",kImagePath);
    }  
    
    public String GetDisplayName(String name)
    {
    	return "T-Online";
    }
    
    public URL GetQueryURL(String hostname,int pageNumber,String port)
	throws MalformedURLException,UnsupportedEncodingException
	{
    	// Clears site: paging, so a GetNext after this query returns null.
    	mSearchTargetQuery=false;
    	
    	hostname = URLEncoder.encode(hostname, GetEncoding());
	    // adpage is 1-based and www_start is a ten-per-page offset: page 2 gives adpage=3 and
	    // www_start=20.
	    String url=mSEURL+
	    "/fast-cgi/tsc?mandant=toi&portallanguage=de&userlanguage=de&device=html" +
	    "&context=internet-tab&tpc=internet&ptl=std" +
	    "&dia=suche_start&classification=internet-tab_internet_std&" +
	    "q=linkdomain%3A"+ hostname+
	    "&lang=any" +	    
	    "&adpage="+(pageNumber+1)+
	    "&www_start="+(pageNumber*10);
	    return new URL(url);
	}
    
    public int ExtractResultsFromPage(String content,String url) 	
		throws Exception
    {
		// Only the first match is read; with no match the method returns 0.
		Matcher results=kNoResultsRegExPattern.matcher(content);
		String resultsString=new String("");
		boolean found=false;
		
		if(results.find())
		{
			resultsString=results.group(1);
			found=true;
		}
		
		// Runs even when nothing matched, and the result is then unused. For a matched value that
		// does not come out as a plain decimal integer, Integer.parseInt throws
		// NumberFormatException.
		resultsString=GetSearchResults(resultsString);
		
		if(found)
			return Integer.parseInt(resultsString,10);
		else
			return 0;
    }
    
    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList==null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();            
            while(keys.hasMoreElements())
                mSubSearchEngineList.add(keys.nextElement());
        }
        return mSubSearchEngineList;
    }
    
    public String GetNext(String content,String baseURL)
    	throws Exception
	{
		// only target queries are paged here; other searches have no next page
    	
    	if(mSearchTargetQuery)
        {
    		// Advances before rebuilding, so the first GetNext after a fresh site: query at page 1
    		// yields adpage=2 and www_start=10.
    		mPageNumber++;

    		// Passing next=true keeps the stored domain and page instead of restarting at page 1.
    		return GetSearchTargetQuery(mCurrentDomain,true).toString();
        }

		return null;
	}
    
    public void GetURLsFromPage(String content,ArrayList URLs,HashSet processed,String baseURL)
		throws Exception
	{
		GetURLs(URLs,processed,content,kRegExPattern,"UTF-8");
	}
    
    public boolean IsLastPage(int pageNumber,String content,String baseUrl,boolean nextUrlFound) 
		throws Exception
	{
		return !nextUrlFound;
	}
	    
    public String GetName() 
    {  
    	return "TOnline"; 
    }
    
    public ImageIcon GetImage(String key) 
    {
        if(key==null)
        {
            if(mImage==null)
                mImage = GetImageIcon(kImagePath);       
            return mImage;
        }
        else
        {
            // Unlike the other engines, the path is looked up per key; only "TOnline" is mapped,
            // so any other key passes a null path to GetImageIcon.
            String imagePath = (String)mImagePaths.get(key);
            ImageIcon imageObject = (ImageIcon)mImageObjects.get(key);            
            if(imageObject==null)
            {
                imageObject = GetImageIcon(imagePath);
                mImageObjects.put(key,imageObject);
            }
            return imageObject;
        }        
    }
        
    public String GetEncoding()
    {
    	return "UTF-8";
    }

    public String GetImageName(String key) 
    { 
        // Hashtable.get returns null for any key other than "TOnline".
        return (String)mImagePaths.get(key);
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
    	// Clears site: paging, so GetNext returns null after this query.
    	mSearchTargetQuery=false;
    	
    	// A null params map throws NullPointerException here, before GetExtraQuery reads it again.
    	SELangCountryParam pLangCountryParams=(SELangCountryParam)params.get(LANG_SEARCH);
    	
    	String pEncodedHostName=null; 	
    	
    	String pHostName=hostname;
    	try
    	{
    		pEncodedHostName=URLEncoder.encode(pHostName, GetEncoding());
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		pEncodedHostName=pHostName;
    	}
    	
    	// The encoded host appears twice: once as encQuery and once as the q or q_opt term from
    	// GetExtraQuery.
    	String url=mSEURL+
    	"/fast-cgi/tsc?encQuery="+pEncodedHostName+"&x=0&y=0&mandant=toi&device=html&portallanguage=de" +
    	"&userlanguage=de&dia=suche&context=internet-tab&tpc=internet&ptl=std" +
    	"&classification=internet-tab_internet_std&start=0&num=10&ocr=yes&type=all&sb=top&more=none" +
    	GetExtraQuery(pEncodedHostName,params)+
    	"&adpage="+(offset+1)+
	    "&www_start="+(offset*10);
	    
    	// Language scope wins over country scope; with neither flag set, or no LANG_SEARCH entry,
    	// the search stays unrestricted with lang=any.
    	if((pLangCountryParams!=null)&&(pLangCountryParams.GetSearchInLanguage()))
    		url+="&lang=primary";
    	else
    	{
    		if((pLangCountryParams!=null)&&(pLangCountryParams.GetSearchInCountry()))
    			url+="&lang=all&cr=all";
    		else
    			url+="&lang=any";
    	}
		    
	    return new URL(url);
    }
    
    private String GetExtraQuery(String host,HashMap params)
    {
    	// The word-mode choice is the SEParameter stored under ZERO; when there is none, the &q=
    	// term is used.
    	SEParameter parameter=((SEParameter)params.get(ZERO));
    	if(parameter==null)
    		return "&q="+host;
    	
		StringBuffer stringBuffer=new StringBuffer();
		
    	// Index 0 sends &q= (all words) and 1 sends &q_opt= (any word), matching
    	// GetValueDescription; any other index gives an empty string, so no such term is added.
    	switch(parameter.GetSelectedIndex())
    	{
    	case 0 : stringBuffer.append("&q="+host);
    			break;
    	
    	case 1 : stringBuffer.append("&q_opt="+host);
    			break;
    	}
    	return stringBuffer.toString();
    }
    
	public HashMap GetQueryParameters(String hostname)
	{
		// Built on first use and then shared, so changes made by one caller are seen by later
		// callers.
		if(mSEParameters==null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}
	
	public String GetParameterDescription(String key,int index)
	{
		return Message.Arg(GetResourceBundle(),"search.using");
	} 
	
	public String GetValueDescription(String key,int index,int valueIndex)
	{
		// Value indexes follow the list order set in BuildSEParameters; any index other than 0 or
		// 1 returns null.
		switch(valueIndex)
    	{
    	case 0: return Message.Arg(GetResourceBundle(),"all.words");
		case 1: return Message.Arg(GetResourceBundle(),"any.word");
    	}   	
    	return null;
	} 
	
	public int GetMaxParameterIndex()
	{
		return 1;
	}   
	
	public int[] GetParameterType(int index)
	{
		int [] type= {0,1};
		return type;
	}	
	
	public void BuildSEParameters()
	{
		// Defines one parameter, keyed ZERO, with the two choices ZERO and ONE, which
		// GetExtraQuery later reads back as a selected index.
		mSEParameters=new HashMap();
		ArrayList values=new ArrayList();
		values.add(ZERO);
		values.add(ONE);
				
		mSEParameters.put(ZERO,values);
	}
	
	/**
	 * 
	 * @return  - the list with all the supported countries by this search engine
	 */
	public ArrayList GetCountries()
	{
		// The list is built on the first call and the same object is returned afterwards, so
		// callers share it.
		if(mCountries!=null)
			return mCountries;
		
		mCountries= new ArrayList();
		mCountries.add("de");
		return mCountries;
	}	

	/**
	 * 
	 * @return  - the list with all the supported languages by this search engine
	 */
	public ArrayList GetLanguages()
	{
		if(mLanguages!=null)
			return mLanguages;
		
		mLanguages= new ArrayList();
		mLanguages.add("de");
		return mLanguages;
	}
	
	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}
	
	public String GetDisplayLanguageString(String language)
	{
		return GetDisplayLanguageStringSE(language);
	}
	
	public URL GetSearchTargetQuery(String domain)
		throws MalformedURLException
	{	
		return GetSearchTargetQuery(domain,false);
	}
	
	public URL GetSearchTargetQuery(String domain,boolean next)
		throws MalformedURLException
	{	
		// A call from outside GetNext restarts the query, even for the same domain.
		if(!next)
        	mSearchTargetQuery=false;        	
        
		// When next is true and a site: query is active, the stored domain and page are kept and
		// the domain argument is ignored.
		if(!mSearchTargetQuery)
        {
			mSearchTargetQuery=true;
			// A fresh query starts at page 1, giving adpage=1 and www_start=0.
			mPageNumber=1;
			mCurrentDomain=domain;
        }
		// Uses the literal host rather than mSEURL and inserts the domain without URL encoding
		// after the encoded site: operator.
		String url="http://suche.t-online.de/fast-cgi/tsc?mandant=toi&portallanguage=de&userlanguage=de" +
					"&device=html"+
					"&context=internet-tab&tpc=internet&ptl=std&dia=suche_start&classification=internet-tab_internet_std" +					
					"&q=site%3A"+domain+"&x=0&y=0&lang=any"+
					 "&adpage="+mPageNumber+
				     "&www_start="+((mPageNumber-1)*10);
		
	    return new URL(url);
	}
}
