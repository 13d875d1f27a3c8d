/*
 * Builds search URLs for one web search service, scans its result pages with regular expressions
 * for result links, and follows its "Next" link for paging. ExtractURLsFromPage collects the links
 * through GetURLsFromPage and stores the next-page link in mNextPageURL through GetNext. A later
 * GetQueryURL call with a nonzero resultsCount reuses that link, so a page must be parsed before
 * the next one is requested. GetQueryURLForPageN instead jumps straight to a page by adding a
 * start offset. Both compiled patterns are built on first use and cached in static fields shared
 * by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Go extends SearchEngine implements ISearchEngine, ISearchEngine2, 
												ISearchEnginePageN, ISearchEngineParser, 
												ISubmitter
{
	/**
	 * Page size assumed when turning a page number into a start offset and a position into a page.
	 */
	private final static int kDefaultResultsPerPage = 10; 

	private static final String kName = " Go"; 
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/go.gif";
	/**
	 * Matches a result anchor in any of three list-item layouts, skips any chain of redirect
	 * prefixes on the listed hosts, and captures the target up to a quote, '&' or "%26".
	 */
	private static final String kRegEx =  
	"(?:<li>(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<li>(?:<div>)*<a\\s+class=\\S+\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")" +
	"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo|inktomi|imageinclude)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d))*" +
	"(?:\\S+/[*])*(.*?)(?:\"|&|%26)";

	private static Pattern mRegEx;
	
	/**
	 * Captures the href of the anchor whose text is the "Next" span, after any redirect prefix.
	 */
	private static final String kNextRegEx = "<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')><span>Next</span>";
	private static Pattern mNextRegEx;

	private static final String kSEURL = "http://search.yahoo.com/search?";
	
	public Go()
	{
		AddSubSearchEngine("Go", "com/evdevel/awebrank/searchengine/go.gif", "en", "us", false, false, kGen);
	}
	
	public String GetDisplayName(String name)
	{
		return "Go";
	}
	
	public String GetCategory(String name)
	{
		return  mProperties.get(name).getCategory();
	}

	public String[] GetLanguage(String name)
	{
		return  mProperties.get(name).getLanguage();
	}

	public String[] GetCountry(String name)
	{
		return  mProperties.get(name).getCountry();
	}

	public boolean GetSearchInCountry(String name)
	{
		return  mProperties.get(name).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String name)
	{
		return  mProperties.get(name).isSearchInLanguage();
	}	
		
	public ArrayList GetSubSearchEngineList()
	{
	    // The list is built from the mImagePaths keys only once, so later calls return that same
	    // list even if the keys change.
	    if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
		    while (e.hasMoreElements()) 
		    {
		    	mSubSearchEngineList.add( e.nextElement() );
		    }
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query query, int page, String encoding) throws MalformedURLException, UnsupportedEncodingException
	{
		// Pages below 1 count as page 1, so page 3 gives start=20 and page 1 gives start=0.
		if(page <= 0)
			page = 1;
		
		// Passing 0 always yields the first-search URL, never mNextPageURL, so paging here does
		// not depend on earlier parsing.
		URL url = GetQueryURL(query, 0, encoding);
    	
    	if (url == null) 
    		return null;
        
        String urlS = url.toString();
            urlS += "&start=" + ((page -1) * kDefaultResultsPerPage);
        return new URL(urlS);
	}
	
	public int GetPageAproximationForPosition(int position)
    {
    	return super.GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }
	
	public URL GetQueryURL(Query query, int resultsCount, String encoding) throws MalformedURLException, UnsupportedEncodingException
	{
		String queryName = URLEncoder.encode(query.GetName(), "UTF-8");
	    String SEURL = kSEURL;
		
		String specificQueryURL;
		// Any nonzero count means the follow-up request, which reuses the link saved by the last
		// ExtractURLsFromPage call.
		if (resultsCount == 0)	//the first search
		{
		     specificQueryURL = SEURL + "p=" + queryName;
		}
		else
		{	//use mNextPageURL after the first search          
		    specificQueryURL = mNextPageURL;
		}       
		return new URL(specificQueryURL);
	}
	
    public boolean ExtractURLsFromPage(String page, ArrayList urls, String encoding) throws Exception
    {
        GetURLsFromPage(page, urls, encoding);
        
        // Results are collected before the next link is saved, and IsLastPage judges both the
        // result count and that link.
        mNextPageURL = GetNext(page, encoding);
        return IsLastPage(urls.size(), mNextPageURL, encoding,false); 
    }

    public String GetNext(String page, String encoding) throws Exception
    {
    	String next = super.LastPage(page, GetNextRegExPattern());
    	if (next != null &&
    			(next.startsWith("http%3A") || next.startsWith("http%3a")))
    	{
    		if (next.indexOf("%3f") != -1 || next.indexOf("%3F") != -1)
    		{ // contains '?' escaped
    			next = URLDecoder.decode(next, "UTF-8");
    		}
    		else
    			next = next.replaceFirst("%3A", ":").replaceFirst("%3a", ":");
    		
    		// Replaces whitespace left in the link with '+' before the string is used to build a
    		// URL.
    		next = next.replaceAll("\\s+", "+"); 
    	}
    	return next;
    }

    public void GetURLsFromPage(String page, ArrayList urls, String encoding) throws Exception
    {
    	super.GetURLs(urls, page, GetRegExPattern(), 
                "UTF-8");
    }
    
    public boolean IsLastPage(int resultsCount, String nextPageURL, String encoding, boolean showReusltsNumber) throws Exception
    {
        return super.IsLastPage(resultsCount, nextPageURL);
    }
    
    public String GetName()
    {
        return kName;
    }
    
    public ImageIcon GetImage(String language)
    {
        // With no language, one shared icon is used. With a language, a per-language cache is
        // used, and every entry loads the same image path.
        if (language == null)
        {
            if (mImage == null)
                mImage = super.GetImageIcon(kImagePath);
            return mImage;
        }
        else
        {
            ImageIcon image = mImageObjects.get(language);
            if (image == null)
            {
                image = super.GetImageIcon(kImagePath);
                mImageObjects.put(language, image);
            }
            return image;
        
        }
    }
    
    public String GetEncoding()
    {
        return "UTF-8";
    }

	public String GetImageName(String language)
	{
		return mImagePaths.get(language);
	}

	public String GetSubmissionURL(String name)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}	
	
	public String GetGroupParent(String name)
	{
		// Returns the fixed parent name for every engine name except that parent itself, which
		// gets null.
		return name.equals("Google") ? null : "Google" ;
	}

	public String GetDescriptionURL(String name)
	{
		return "go.html";
	}	

	public String GetImageURL(String name)
	{
		return "go.gif";
	}	
	
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        	mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }
    
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        	mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }
}
