/*
 * Builds Baidu search URLs, scrapes result links from the returned gb2312 pages, and pages by
 * following Baidu's own next link. Only page 0 gets a query string; later pages come from GetNext,
 * which pulls the next link out of the current page and joins it to the site root. The static
 * result pattern kRegExPattern is replaced by GetQueryURL and by GetQuery, each of which installs
 * the pattern for its own result layout. GetURLsFromPage must therefore run after the query
 * builder for the same search, and the last builder called by any instance decides the pattern.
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

public class Baidu extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/baidu.gif";
    /**
     * Starts as the link-search pattern; it is not final because both query builders reassign it.
     */
    private static Pattern kRegExPattern = 
    	Pattern.compile("<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*<a(?:\\s+onmousedown=\"(?:[^\"]*?)\")*\\s+href=\"(.*?)\"\\s+", 
    				Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
    /**
     * This field and the next are compiled lazily by their private getters and shared by all
     * instances.
     */
    private static Pattern mNextRegEx = null;
	private static Pattern mGetUrlFromPageResult = null;
    private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
    private static Hashtable mImagePaths = null;
	private HashMap mSEParams = null;

    public Baidu()
	{
		// Each construction replaces the shared path table, which holds only "Baidu".
		mImagePaths = new Hashtable();
		mImagePaths.put("Baidu", kImagePath);
	}
    
	public int ExtractResultsFromPage(String aRobotPage, String aEngineName) throws Exception 
	{
	    return 0;
	}

	public String GetDisplayName(String aSearchEngineName) 
	{
		return "Baidu";
	}


	public String GetEncoding() 
	{
		return "gb2312";
	}

	/**
	 * aVariant is ignored, so every variant gets the same cached icon.
	 */
	public ImageIcon GetImage(String aVariant) 
	{
		if (mImage == null)
        {
            mImage = GetImageIcon(kImagePath);
        }
        
        return mImage; 
	}

	public String GetName() 
	{
		return "Baidu";
	}

	/**
	 * LastPage applies the next-link pattern to the page, and GetNextWithPrefix joins the result,
	 * which may be relative, with the site root.
	 */
	public String GetNext(String aPageContent, String aEngineName) throws Exception 
	{
		String lRet = null;
        lRet = LastPage(aPageContent, GetNextRegExPattern());
        lRet = GetNextWithPrefix("http://www.baidu.com/", lRet);
        return lRet;
	}

	public URL GetQueryURL(String aKeyword, int aPage, String aEngineName) throws MalformedURLException, UnsupportedEncodingException 
	{
		String lKeyword = null;
    	lKeyword = URLEncoder.encode(aKeyword, "gb2312");
        // Reinstalls the link-search result pattern so GetURLsFromPage parses this layout.
        kRegExPattern = 
        	Pattern.compile("<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*<a(?:\\s+onmousedown=\"(?:[^\"]*?)\")*\\s+href=\"(.*?)\"\\s+", 
        					Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 

		String lRet = "http://www.baidu.com/";
		
		if (aPage == 0)
		{
			lRet = lRet + "s?wd=link:" + lKeyword;
		}
		
		return new URL(lRet);
	}

	public URL GetQueryURL(String aKeyword, int aPage, String aEngineName, Object aAlternateName) throws MalformedURLException, UnsupportedEncodingException 
	{
		return null;
	}

	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			
			Enumeration lKeys = mImagePaths.keys();
			
			while(lKeys.hasMoreElements())
			{
				mSubSearchEngineList.add(lKeys.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}


	public void GetURLsFromPage(String aRobotPage, ArrayList aOutputList, HashSet aHSOutputList, String aEngineName) throws Exception 
	{
		// When the region between the marker anchor and <br clear=all> is found, only group 1 is
		// scanned, which keeps links outside that region out of the output; otherwise the whole
		// page is scanned.
		Matcher lMatcher = GetUrlFromPageResultPattern().matcher(aRobotPage);
		
		if (lMatcher.find())
		{
			GetURLs(aOutputList, aHSOutputList, lMatcher.group(1), kRegExPattern,"gb2312");
		}
		else
		{
			GetURLs(aOutputList, aHSOutputList, aRobotPage, kRegExPattern,"gb2312");
		}
	}

	public boolean IsLastPage(int aPage, String aPageContent, String aEngineName, boolean aNextResult) throws Exception 
	{
		// An empty page ends paging at once; otherwise the caller's flag decides, so non-empty
		// content with aNextResult false is the last page.
		boolean lRet = (aPageContent.length() == 0);	
		
		if (!lRet)
		{
			lRet = !aNextResult;
		}

		return lRet;
	}

	public boolean IsUpdateAvailable() 
	{
		return true;
	}

	private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
        	// The leading <html.* is greedy, so the match settles on the last fitting anchor on
        	// the page, and group 1 is its href without surrounding quotes.
        	mNextRegEx = Pattern.compile("<html.*(?:</a>\\s*)*<a\\s+href=\"*(.*?)\"*(?:><font\\s+size=3>.*?</font></a>(?:&nbsp;|\\s*)*</div>|\\s+class=\"n\">)", 
        						Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mNextRegEx;
    }

	private Pattern GetUrlFromPageResultPattern()
	{
		if (mGetUrlFromPageResult == null)
		{
			mGetUrlFromPageResult = Pattern.compile(
					"<body.*<a\\s+href=\"[^>]*?class=\"m\">..</a></font></td>(.*?)<br\\s+clear=all>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mGetUrlFromPageResult;
	}

	public URL GetQuery(String aKeyword, String aEngineName, HashMap aSEParams, int aPage) throws MalformedURLException
	{
		String lKeyword = null;

		try
        {
        	lKeyword = URLEncoder.encode(aKeyword, GetEncoding());
        }
        catch (Exception e)
        {
        	lKeyword = null;
        }

        // Installs the pattern for plain-keyword results: a table with a numeric id whose cell of
        // class f holds the result anchor, whose href is group 1.
        kRegExPattern = 
        	Pattern.compile("<table[^>]*?id=\"\\d*\"[^>]*.?>.*?<tr>\\s*<td\\s+class=\"*f\"*[^>]*?>.*?<a[^>]*?href=\"(.*?)\"[^>]*?>", 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 

        lKeyword = (lKeyword != null) ? lKeyword : aKeyword;
		String lRet = "http://www.baidu.com/";
		if (aPage == 0)
		{
			lRet += ("s?wd=" + lKeyword);
		}
		
		return new URL(lRet);
	}
	

	/**
	 * Builds an empty map on the first call and returns that same per-instance map afterwards.
	 */
	public HashMap GetQueryParameters(String aEngineName) 
	{
		if (mSEParams == null)
		{
			BuildSEParameters();
		}

		return mSEParams;
	}

	public void BuildSEParameters() 
	{
		mSEParams = new HashMap();
	}

	@Override
	public int GetMaxParameterIndex() 
	{
		return 0;
	}

	@Override
	public String GetParameterDescription(String aEngineName,
			int aParameterIndex) 
	{
		return null;
	}

	@Override
	public String GetValueDescription(String aEngineName, int aParameterIndex,
			int aValueIndex) 
	{
		return null;
	}

	@Override
	public int[] GetParameterType(int aParameterIndex) 
	{
		return null;
	}
}
