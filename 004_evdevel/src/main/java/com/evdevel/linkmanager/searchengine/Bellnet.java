/*
 * Queries the Bellnet CGI on suchmaschine.com, extracts result URLs from the UTF-8 HTML, and pages
 * by following the page's "Weiter>>" link. GetQueryURL runs a linkdomain: search and GetQuery runs
 * a plain keyword search. Both put the query only on page 0, and later pages come from GetNext.
 * GetURLsFromPage trims the page to the text after the Spidersuchergebnisse marker before
 * matching. IsLastPage combines the inherited page check with the caller's next-result flag.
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

public class Bellnet extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/bellnet.gif";
	private static final String kName = "Bellnet";
	/**
	 * Group 1 runs from the marker to </html>, so text before the marker is never scanned for
	 * results.
	 */
	private static final Pattern kOmitSponsoredRegExPattern =
		Pattern.compile("<html.*Spidersuchergebnisse(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the text inside each <em> element followed by a <p>, and that text is handed to
	 * GetURLs as a result.
	 */
	private static final Pattern kRegExPattern =
			Pattern.compile("<em>(.*?)</em>\\s+<p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The greedy <html.* makes the match pick the last "Weiter>>" link on the page; group 1 is its
     * href.
     */
    private static final Pattern kNextRegExPattern =
		Pattern.compile("<html.*HREF=\"(.*?)\">Weiter&gt;&gt;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths = null;
	private static Hashtable mImageObjects = null;

	/**
	 * Each construction replaces both shared tables, which clears per-variant icons cached
	 * earlier.
	 */
	public Bellnet()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kName, kImagePath);
	}
	
	public String GetNext(String aPageContent, String aEngineName) throws Exception 
	{
		String lRet = null;
		lRet = LastPage(aPageContent, kNextRegExPattern);
		// The next link may be relative, so it is joined with the host before being returned.
		lRet = GetNextWithPrefix("http://www.suchmaschine.com", lRet);
		return lRet;
	}

	public void GetURLsFromPage(String aRobotPage, ArrayList aOutputList, HashSet aHSOutputList, String aEngineName) throws Exception 
	{
		Matcher lMatcher = kOmitSponsoredRegExPattern.matcher(aRobotPage);
		
		if (lMatcher.find())
		{
			GetURLs(aOutputList, aHSOutputList, lMatcher.group(1), kRegExPattern, "UTF-8");
		}
		else
		{
			GetURLs(aOutputList, aHSOutputList, aRobotPage, kRegExPattern, "UTF-8");
		}
	}

	/**
	 * Stops when the inherited two-argument check reports the last page or when no next result was
	 * found; the inherited check runs first.
	 */
	public boolean IsLastPage(int aPage, String aPageContent, String aEngineName, boolean aNextResult) throws Exception 
	{
		return IsLastPage(aPage, aPageContent) || !aNextResult;
	}

	public URL GetQueryURL(String aKeyword, int aPage, String aEngineName) throws MalformedURLException, UnsupportedEncodingException 
	{
		// For "a b" the query becomes suchstr=linkdomain%3Aa+b. Pages after 0 return the bare host
		// because they are reached through GetNext.
		String lKeyword = URLEncoder.encode(aKeyword, "UTF-8");
		String lRet = "http://www.suchmaschine.com";
		
		if (aPage == 0)
		{
			lRet += "/cgi-bin/bellnet.cgi?suchstr=linkdomain%3A" + lKeyword + "&suchen=suchen!";
		}
		
		return new URL(lRet);
	}

	public String GetName() 
	{
		return kName;
	}

	public ImageIcon GetImage(String aVariant) 
	{
		if (aVariant == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			
			return mImage;
		}
		
		// Named variants all share the one image path, but each gets its own cached icon object
		// under its variant key.
		ImageIcon lImage = (ImageIcon)mImageObjects.get(aVariant);
		
		if (lImage == null)
		{
			lImage = GetImageIcon(kImagePath);
			mImageObjects.put(aVariant, lImage);
		}
		
		return lImage;
	}

	public String GetEncoding() 
	{
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String aRobotPage, String aEngineName) throws Exception 
	{
		return 0;
	}

	/**
	 * Built once from the path table keys, so it holds only "Bellnet".
	 */
	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration lKeys = mImagePaths.keys();
			
			while (lKeys.hasMoreElements())
			{
				mSubSearchEngineList.add(lKeys.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String aSearchEngineName) 
	{
		return kName;
	}

	public boolean IsUpdateAvailable() 
	{
		return true;
	}

	public URL GetQueryURL(String aKeyword, int aPage, String aEngineName, Object aAlternateEngineName) 
	{
		return null;
	}
	
	/**
	 * Like GetQueryURL but without the linkdomain: prefix; the raw keyword is kept if encoding is
	 * refused.
	 */
	public URL GetQuery(String aKeyword, String aEngineName, HashMap aSEParams, int aPage) throws MalformedURLException
	{
		String lKeyword = null;

		try
        {
        	lKeyword = URLEncoder.encode(aKeyword, GetEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
        	lKeyword = aKeyword;
        }

		String lRet = "http://www.suchmaschine.com";
		if (aPage == 0)
		{
			lRet += ("/cgi-bin/bellnet.cgi?suchstr=" + lKeyword + "&suchen=suchen!");
		}
		
		return new URL(lRet);
	}
	

	/**
	 * Returns a new empty map on every call because this engine has no extra query parameters.
	 */
	public HashMap GetQueryParameters(String aEngineName) 
	{
		return new HashMap();
	}

	public void BuildSEParameters() 
	{
		
	}

	@Override
	public String GetParameterDescription(String aEngineName,
			int aParameterIndex) {
		return "";
	}

	@Override
	public String GetValueDescription(String aEngineName, int aParameterIndex,
			int aValueIndex) {
		return "";
	}

	@Override
	public int GetMaxParameterIndex() {
		return 0;
	}

	@Override
	public int[] GetParameterType(int aParameterIndex) {
		return null;
	}
}
