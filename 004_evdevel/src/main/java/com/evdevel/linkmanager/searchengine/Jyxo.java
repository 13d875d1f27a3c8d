/*
 * Queries the service at the base address held in mSEURL. That address is set per instance and
 * reused for page-zero queries, next-page links and site: target queries. Result pages go to
 * inherited helpers with this class's link and next-page patterns. ExtractResultsFromPage reads
 * the hit count from a wrn div. Unlike the sibling engines, GetImage looks up each name's path in
 * mImagePaths, and GetImageName exposes that table. The static image tables are replaced on every
 * construction, and the sub-engine list is cached after its first build.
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

public class Jyxo extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	   
	private static final String kImagePath ="com/evdevel/linkmanager/searchengine/jyxo.gif";
	
	/**
	 * The pattern '* lets the class be written as r, 'r' or with any run of single quotes. Group 1
	 * is the href of an anchor that also has class=ri and an onmousedown handler beginning with
	 * "return".
	 */
	private static final Pattern kRegExPattern = 
    	Pattern.compile("<div\\s+class='*r'*[^>]*?><A\\s+HREF=\"(.*?)\"[^>]*?class=ri[^>]*?onmousedown=\"return",
                	Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy "html.*" makes group 1 the href of the last anchor with accesskey="N" that is
	 * followed by the literal label and &raquo.
	 */
	private static final Pattern kNextRegExPattern =
    	Pattern.compile("html.*href=\"(.*?)\"\\s+accesskey=\"N\">Dal..\\s+&raquo", 
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	                
	/**
	 * Base address for every URL this class builds; GetNext also passes it as the prefix.
	 */
	private String 
    					mSEURL;
    private static ImageIcon 
    					mImage = null;
    private static ArrayList 
    					mSubSearchEngineList = null;
    private static Hashtable 
						mImagePaths = null;  // maps SE name to image path
    private static Hashtable 
    					mImageObjects = null;

	public Jyxo()
	{
		mSEURL	=	"http://jyxo.1188.cz";
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Jyxo", kImagePath);
	}
	
	public String	GetDisplayName(String subSearch)
	{
		return("Jyxo");
	}
	
	public URL GetQueryURL(	String keyword, 
							int pageNumber,
							String characterEncoding) throws MalformedURLException, UnsupportedEncodingException
	{
		String 
					queryURL = "",
						encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
		
		queryURL = mSEURL;
        // Other pages get only the base address. Example: "example.com" gives
        // /s?q=link%3Aexample.com&d=cz&src=semp&cnt=, with cnt left empty.
        if (pageNumber == 0)
        {
        	queryURL += "/s?q=link%3A" + encodedKeyword + "&d=cz&src=semp&cnt=";
       	}

        return new URL(queryURL);
	}

	public int ExtractResultsFromPage(String htmlPage, String characterEncoding) throws Exception
	{
		// This pattern is compiled anew on each call, unlike the static ones. Group 1 is the bold
		// text that follows the literal "Jyxo nalezlo".
		Pattern p = 
						Pattern.compile("<div\\s+class=\"wrn\">Jyxo\\s+nalezlo\\s+<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = p.matcher(htmlPage);
		String resultsNumber = new String("");
		boolean	found = false;
		
		if (m.find())
		{
			resultsNumber = m.group(1); 
			found = true;
		}
		
		// When nothing matched, the cleaned empty string is dropped and 0 is returned. Otherwise
		// parseInt throws NumberFormatException on non-digit text.
		resultsNumber = GetSearchResults(resultsNumber);
		
		if (found)
			return Integer.parseInt(resultsNumber, 10);
		else
			return 0;
	}

	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while(e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}			
		
		return mSubSearchEngineList;
	}
	
	public String GetNext(String urlString, String characterEncoding)	throws Exception 
	{
		return GetNextWithPrefix(mSEURL, LastPage(urlString, kNextRegExPattern));
	}

	public void GetURLsFromPage(	String htmlPage, 
									ArrayList urlArray, 
									HashSet urlSet, 
									String characterEncoding) throws Exception 
	{
		GetURLs(urlArray, urlSet, htmlPage, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(	int pageNum, 
								String urlString, 
								String htmlPage, 
								boolean lastResultsFound) throws Exception 
	{
		// Paging stops when urlString is empty or when the last page had no results.
		boolean isEmpty = (urlString.length() == 0);
	    
		if (!isEmpty)
		{
			if (pageNum == 0)
				throw new Exception("Empty result array.");
		}
		
		return isEmpty || !lastResultsFound;
	}

	public String GetName()
	{
		return "Jyxo";
	}

	public ImageIcon GetImage(String subEngineName)
	{
		if (subEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
				
			return mImage;
		}
		
		// Hashtable.get returns null for any name not in mImagePaths, so only "Jyxo" maps to a
		// known path. Each loaded icon is cached per name in mImageObjects.
		String imagePath = (String)mImagePaths.get(subEngineName); 
		ImageIcon searchImage = (ImageIcon)mImageObjects.get(subEngineName);
	
		if (searchImage == null)
		{
			searchImage = GetImageIcon(imagePath);
			mImageObjects.put(subEngineName, searchImage);
		}
		
		return searchImage;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String subSearch)
	{
		// Returns null for any name other than "Jyxo"; Hashtable throws NullPointerException on a
		// null key.
		return (String)mImagePaths.get(subSearch);
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
	public URL GetQueryURL(	String keyword, 
							int pageNumber, 
							String characterEncoding,
							Object privateData)
	{
		return null;
	}

	public URL GetQuery(String keyword, String characterEncoding, HashMap parameters, 
																					int pageNumber) throws MalformedURLException
	{
		try
		{
			// GetEncoding always returns UTF-8, so this encodes the same way as GetQueryURL.
			keyword = URLEncoder.encode(keyword, GetEncoding());
		}
		catch (UnsupportedEncodingException e1){ /* keep the keyword unencoded */ }
		
		/* http://jyxo.1188.cz/s?d=cz&cnt=15&q=[KW] */
	    String queryURL = mSEURL;
	    
	    // This keyword query fixes cnt at 15, while the link query leaves cnt empty.
	    if (pageNumber == 0)
	    {		
    		queryURL += "/s?d=cz&cnt=15&q=" + keyword;
	    }
        
        return new URL(queryURL);
	}
	
	public HashMap GetQueryParameters(String searchEngineName)
	{
		return new HashMap();
	}
	
	public String	GetParameterDescription(String keyword, int valueIndex)
	{
		return new String("");
	}
	
	public String	GetValueDescription(String keyword, int parameterIndex, int valueIndex)
	{
		return new String("");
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
		
	public URL GetSearchTargetQuery(String domain) throws MalformedURLException
	{
		// The domain is appended unencoded after the already encoded site%3A.
		return new URL(mSEURL + "/s?q=" + "site%3A" + domain + "&d=cz&cnt=");
	}
}
