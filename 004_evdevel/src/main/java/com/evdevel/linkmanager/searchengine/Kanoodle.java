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

public class Kanoodle extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/kanoodle.gif";

	private static final Pattern kRegExPattern = 
    	Pattern.compile("JavaScript:\\s+pop_window\\(\'http://web.archive.org/web/\\*/(.*?)\'\\);", 
                	Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * The greedy "<html.*" selects the last anchor whose text is Next followed by the literal
	 * "<a>".
	 */
	private static final Pattern kNextRegExPattern = 
    	Pattern.compile("<html.*href=\"(.*?)\">Next<a>", 
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Group 1 is the bold total after "of about". For example, "1,230" comes from "</b> of about
	 * <b>1,230</b>", and that text is handed to GetSearchResults before parsing.
	 */
	private static final Pattern mExtractPattern =
		Pattern.compile("</b>\\s+of\\s+about\\s+<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon 
    					mImage = null;
    private static ArrayList 
    					mSubSearchEngineList = null;
    private static Hashtable 
						mImagePaths = null;  // maps SE name to image path
    private static Hashtable 
    					mImageObjects = null;
	
    public Kanoodle()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Kanoodle", kImagePath);
	}

	public String GetNext(String urlString, String characterEncoding)	throws Exception 
	{
		return GetNextWithPrefix("http://www.kanoodle.com/", LastPage(urlString, kNextRegExPattern));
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
	    // Page number, URL and HTML are all ignored; only whether the last page produced results
	    // decides.
	    return !lastResultsFound;
	}

	public URL GetQueryURL(	String keyword, 
							int pageNumber,
							String characterEncoding) throws MalformedURLException, UnsupportedEncodingException
    {
		String
				encodedKeyword = URLEncoder.encode(keyword, "UTF-8"),
				queryURL = "";

		/* Strip a trailing encoded slash from the keyword
		 */
		
		queryURL = "http://www.kanoodle.com/";
		// Example: "example.com/" encodes to "example.com%2F", which is 14 characters. Lowercasing
		// makes the check case-insensitive, and substring(0, 11) leaves "example.com". At most one
		// trailing slash is removed.
		if (encodedKeyword.toLowerCase().endsWith("%2f"))
			encodedKeyword = encodedKeyword.substring(0, encodedKeyword.length() - 3);

		// Any other page number yields just the site root.
		if (pageNumber == 0) 
		{
			queryURL += "results.html?query=linkdomain:" + encodedKeyword;
		}

		return new URL(queryURL);
	}
	
	public String GetName()
	{
		return "Kanoodle";
	}


	public ImageIcon GetImage(String subEngineName)
	{
		if (subEngineName == null)
		{
			// A null name shares one lazily loaded icon, while each named entry is cached
			// separately from the same kImagePath.
			if (mImage == null)
				mImage = SearchEngine.GetImageIcon(kImagePath);
			
			return mImage;
		}
		
		ImageIcon searchImage = (ImageIcon)mImageObjects.get(subEngineName);
	
		if (searchImage == null)
		{
			searchImage = SearchEngine.GetImageIcon(kImagePath);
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
		Matcher m = mExtractPattern.matcher(htmlPage);
		String resultsNumber = new String("");
		boolean	found = false;
		
		if (m.find())
		{
			resultsNumber = m.group(1); 
			found = true;
		}
		
		// A missed match still calls GetSearchResults, but then returns 0; a match whose cleaned
		// text is not a decimal integer makes parseInt throw.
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
		return("Kanoodle");
	}
	
	public boolean	IsUpdateAvailable()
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
			// Unlike GetQueryURL, this query strips no trailing %2F and adds no linkdomain:
			// operator. The UTF-8 fallback is not reached in practice.
			keyword = URLEncoder.encode(keyword, "UTF-8");
		}
		catch (UnsupportedEncodingException e1){ /* keep the keyword unencoded */ }
		
		String queryURL = "http://www.kanoodle.com/";
		
		/* http://www.kanoodle.com/results.html?query=[KW]
		 */
		if (pageNumber == 0)
			queryURL += "results.html?query=" + keyword;
		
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
		// The domain is appended without encoding after site%3A; for example, "example.com" gives
		// query=site%3Aexample.com.
		return new URL(	"http://www.kanoodle.com/results.html?query=" + "site%3A" + domain);
	}
	
	/**
	 * Both display-string methods pass the sub-search name straight to the inherited SE variants.
	 */
	public String GetDisplayCountryString(String subSearch)
	{
		return GetDisplayCountryStringSE(subSearch);
	}

	public String GetDisplayLanguageString(String subSearch)
	{
		return GetDisplayLanguageStringSE(subSearch);
	}
}
