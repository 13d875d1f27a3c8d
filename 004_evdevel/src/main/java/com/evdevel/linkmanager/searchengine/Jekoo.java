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

public class Jekoo extends SearchEngine implements ISearchEngine, ISearchKeyword
{
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/jekoo.gif";
    
    /**
     * Group 1 is the text after "%3D%26u%3D" (percent-encoded "=&u=") in the redirect href, up to
     * the first "&amp;", so it can still be percent-encoded.
     */
    private static final Pattern kRegExPattern = 
    	Pattern.compile("id=\"searchInSiteBox\\d+\"><span\\s+class=\"titolo\"><a\\s+target=\"_blank\"\\s+href=\"\\S+%3D%26u%3D(.*?)&amp;[^\"]*?\">", 
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The greedy "<html.*" pushes the match as far right as it can. Group 1 is therefore the href
     * of the last anchor that is followed directly by the closing divs and the bottomSearch div.
     */
    private static final Pattern kNextRegExPattern = 
    	Pattern.compile("<html.*<a\\s+href=\"\\s*(.*?)\">[^<]*?</a></div>\\s+</div>\\s+<div\\s+id=\"bottomSearch\">", 
    			            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the text of the second bold element after numberPageTop; the first bold element
     * holds a range such as "1 - 10". ExtractResultsFromPage parses group 1 as the total.
     */
    private static final Pattern kNoResultsRegExPattern = 
    	Pattern.compile(	"<div\\s+class=\"numberPageTop\">[^<]*?<b>\\d+" +
    						"\\D+\\-\\D+\\d+</b>[^<]*?<b>(.*?)</b>",
								Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    private static ImageIcon 
    					mImage = null;
    private static ArrayList 
    					mSubSearchEngineList = null;
    private static Hashtable	mImagePaths = null;  // maps SE name to image path
    /**
     * Per-name icon cache filled lazily by GetImage; its keys are whatever names callers pass in.
     */
    private static Hashtable 	mImageObjects = null;
    
    public Jekoo()
    {
    	mImagePaths = new Hashtable();
    	mImageObjects = new Hashtable();
    	mImagePaths.put("Jekoo", kImagePath);
    }
    
	public String GetNext(String urlString, String characterEncoding)
			throws Exception 
	{
		// Only the next-page href found by kNextRegExPattern is passed on, with the site root as
		// the prefix.
		return GetNextWithPrefix("http://www.jekoo.com/", LastPage(urlString, kNextRegExPattern));
	}

	public void GetURLsFromPage(	String htmlPage, 
									ArrayList urlArray, 
									HashSet urlSet, 
									String characterEncoding) 
		throws Exception 
	{
		// The characterEncoding argument is ignored; UTF-8 is always passed.
		GetURLs(urlArray, urlSet, htmlPage, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(	int pageNum, 
								String urlString, 
								String htmlPage, 
								boolean lastResultsFound) 
			throws Exception 
	{
		// Paging ends when the inherited two-argument check says so, or when the last page yielded
		// no results.
		return IsLastPage(pageNum, urlString) || !lastResultsFound;
	}

	public URL GetQueryURL(String keyword, int pageNumber, String characterEncoding) 
									throws MalformedURLException, UnsupportedEncodingException
	{
		String 
    				encodedKeyword = URLEncoder.encode(keyword, "UTF-8"),
    				queryURL = "http://www.jekoo.com/";

		// Only page zero gets a search path; any other page number yields the bare site root.
		// Example: keyword "a b.com" encodes to "a+b.com", giving ...ksc=linkdomain%3Aa+b.com.
		if (pageNumber == 0) 
		{
    
            /* 	http://www.jekoo.com/search.asp?cln=&mkt=uk&src=1&adv=&key=&ksc=linkdomain%3A[KW]
            
            */
			queryURL += "search.asp?cln=&mkt=uk&src=1&adv=&key=&ksc=linkdomain%3A" + encodedKeyword;
		}
    
		return new URL(queryURL);

	}

	public String GetName() {

		return "Jekoo";
	}

	public ImageIcon GetImage(String subEngineName) {

		// A null name returns the one shared icon, loaded on first use. Any other name gets its
		// own cached entry, loaded from the same kImagePath.
		if (subEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		
		ImageIcon searchImage = (ImageIcon)mImageObjects.get(subEngineName);
	
		if (searchImage == null)
		{
			searchImage = GetImageIcon(kImagePath);
			mImageObjects.put(subEngineName, searchImage);
		}
		
		return searchImage;		
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String htmlPage, String characterEncoding) throws Exception 
	{
		Matcher 		m; 
		String 			resultsNumber = new String("");
		boolean			found = false;

		m = kNoResultsRegExPattern.matcher(htmlPage);
    
		if (m.find())
		{
			resultsNumber = m.group(1); 
			found = true;
		}
            
		// GetSearchResults runs even when nothing matched, but its output is then discarded and 0
		// is returned. On a match, Integer.parseInt throws NumberFormatException unless the
		// returned text is a plain decimal integer.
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
	
	public String	GetDisplayName(String subSearch)
	{
		return("Jekoo");
	}
	
	public boolean	IsUpdateAvailable()
	{
		return true;
	}
	
	/**
	 * Returns null for every input, so callers get no URL from this overload.
	 */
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
		String 
			queryURL = "http://www.jekoo.com/";
		
		// Every Java platform must support UTF-8, so the fallback to the raw keyword is not
		// reached in practice. Unlike GetQueryURL, the keyword goes into ksc without the
		// linkdomain operator.
		try
		{
			keyword = URLEncoder.encode(keyword, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// keep the keyword unencoded
		}
		
		// http://www.jekoo.com/search.asp?cln=&mkt=uk&src=1&adv=&key=&ksc=[KW]
		if (pageNumber == 0)
			queryURL += "search.asp?cln=&mkt=uk&src=1&adv=&key=&ksc=" + keyword;
		
		return new URL(queryURL);
	}
	
	/**
	 * Returns a new empty map on each call, in line with GetMaxParameterIndex returning 0.
	 */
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
	
	public String GetDisplayCountryString(String subSearch)
	{
		return GetDisplayCountryStringSE(subSearch);
	}

	public String GetDisplayLanguageString(String subSearch)
	{
		return GetDisplayLanguageStringSE(subSearch);
	}
	
}
