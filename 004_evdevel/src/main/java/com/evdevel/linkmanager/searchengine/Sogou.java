/*
 * Adapter for the Sogou web search: it builds linkdomain:, keyword and site: queries against
 * mSEURL and scrapes the result pages. One selectable parameter, where the keyword must appear, is
 * set up by BuildSEParameters, described by GetValueDescription and turned into query fields by
 * GetExtraQuery, and indexes 0 to 3 line up across all three. Result links are read only from the
 * results block when it is found, the next link is passed on with mSEURL as prefix, and the hit
 * total comes from an HTML comment. Icons and the sub-engine list live in static fields that each
 * constructor resets.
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

public class Sogou extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	private static final String kImagePath	     = "com/evdevel/linkmanager/searchengine/sogou.gif";
	private static final String kName            = "Sogou";

	private String              mSEURL             = "http://www.sogou.com/web";
	/**
	 * Group 1 is the results block up to the left-column div, so extraction skips what surrounds
	 * it.
	 */
	private static final Pattern kOmitSponsoredRegExPattern =
			Pattern.compile("<div\\s+class=\"results\">(.*?)<div\\s+class=\"left\">", Pattern.DOTALL | 
					                                                                 Pattern.CASE_INSENSITIVE);
	/**
	 * Matches either of two result headers, a table with id 1 or an h3 of class pt, and captures
	 * the first href after it.
	 */
	private static final Pattern kRegExPattern   =
		Pattern.compile("(?:<table\\s+border=\"0\"\\s+cellpadding=\"0\"\\s+cellspacing=\"0\"\\s+id=\"1\">\\s*<tr>\\s*<td\\s+class=\"*f\"*>|<h3\\s+class=\"pt\">).*?<a[^>]*?href=\"([^\"]*?)\"[^>]*?>",
							 Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the href of the anchor with id sogou_next.
	 */
	private static final Pattern kNextRegExPattern        =
		Pattern.compile("<a\\s+id=\"sogou_next\"\\s+href=\"(.*?)\"[^>]*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the text inside the resultbarnum HTML comment.
	 */
	private static final Pattern kNoResultsRegExPattern =
		Pattern.compile("<!\\-\\-resultbarnum\\:(.*?)\\-\\->", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths = null;
	private static Hashtable mImageObjects = null;
	
	/**
	 * Built lazily by GetQueryParameters and held per instance.
	 */
	private HashMap          mSEParameters = null;
	
	public Sogou ()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kName,kImagePath);
	}
	public String GetDisplayName(String subEngineName)
	{
		return kName;
	}
	
	/**
	 * Only page 0 carries the linkdomain: query; for other pages the URL is mSEURL alone.
	 */
	public URL GetQueryURL( String keyword , int nPage , String language ) throws MalformedURLException , 
	                                                                             java.io.UnsupportedEncodingException
	{
		// Convert URL parts to encoded URL
		String encKeyword  = URLEncoder.encode( keyword , "UTF-8" );
		
		String url = mSEURL;
	    if (nPage==0)
	      url += "?query=linkdomain%3A" + encKeyword + "&_asf=www.sogou.com";

	    return new URL(url);
	}


	public int ExtractResultsFromPage( String response , String pageURL ) throws Exception {
    	Matcher regEx = kNoResultsRegExPattern.matcher(response);
		// if we cannot find any result => no results
    	boolean bFound = false;
    	String toConvert = new String("");
    	if ( regEx.find() == true )
    	{
    		bFound = true;
    		toConvert = regEx.group(1); 
    	}
        // Without a match the empty string still passes through GetSearchResults but 0 is
        // returned; a match must convert to base-10 digits or parseInt throws.
        String results = GetSearchResults(toConvert);
		if (bFound)
			return Integer.parseInt(results, 10);
		return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumKey = mImagePaths.keys();
			while (enumKey.hasMoreElements())
				mSubSearchEngineList.add(enumKey.nextElement());
		}
		return mSubSearchEngineList;
	}

	public String GetNext ( String SEResponse , String pageURL ) throws Exception
	{       
		// The next link found by LastPage is passed on with mSEURL as the prefix.
		return GetNextWithPrefix (mSEURL, LastPage(SEResponse,kNextRegExPattern));
	}

	public void GetURLsFromPage ( String response , ArrayList urls , HashSet urlHash , String toRemove ) throws Exception
	{
		//find content containing only URLs
        Matcher regEx = kOmitSponsoredRegExPattern.matcher(response);
        if ( regEx.find() == true )
        {
            response = regEx.group(1);
    		GetURLs( urls , urlHash , response , kRegExPattern , "UTF-8" );
        }
        else
    		GetURLs( urls , urlHash , response , kRegExPattern , "UTF-8" );
	}
	
	/**
	 * An empty response returns true. On page 0 a non-empty response throws instead of returning;
	 * on later pages the result is the negation of noNextLink.
	 */
	public boolean IsLastPage ( int currentPage , String response , String removePrefix ,  boolean noNextLink ) throws Exception 
	{
		boolean isEmpty = (response.length()==0);
    	if ((!isEmpty)&&(currentPage==0))
    		throw new Exception("Empty result array.");
		return isEmpty || !noNextLink;
    }
    
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String subSEName)
	{
		ImageIcon image;
		if (subSEName == null)
		{
			// return most used/best suited search engine image
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		String imagePath = (String)mImagePaths.get(subSEName);
		image = (ImageIcon)mImageObjects.get(subSEName);
		if (image == null)
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(subSEName,image);
		}
		return image;
	}
	
	public String GetEncoding()
	{
	    return "UTF-8";
	}
	
	
	/**
	 * Returns null for names not registered in mImagePaths.
	 */
	public String GetImageName(String subSearchEngine)
	{
		return (String)mImagePaths.get(subSearchEngine);
	}
	
	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
	public URL GetQueryURL(String keyword,int page,String lang,Object params)
	{
		return null;
	}
	
	/**
	 * extraParams must not be null, since GetExtraQuery reads from it. Only page 0 gets the query;
	 * other pages return mSEURL alone.
	 */
	public URL GetQuery(String keyword,String lang,HashMap extraParams,int page) throws MalformedURLException
	{
		String encKeyword = null;
		try
		{
			encKeyword  = URLEncoder.encode(keyword, GetEncoding());
		}
		catch (UnsupportedEncodingException e)
		{
			// this should not happen 
			encKeyword = keyword;
		}

		String url = mSEURL;
	    if (page==0)
	    	url += "?num=10" + GetExtraQuery ( encKeyword , extraParams );

	    return new URL(url);
	}
	
	/**
	 * Without a ZERO entry the plain keyword is sent. Otherwise the selected index picks the
	 * field: index 1 with keyword abc gives &tro=off&query=intitle%3Aabc&fieldtitle=on&located=1.
	 * An index outside 0 to 3 leaves only &tro=off, with no query.
	 */
	private String GetExtraQuery(String keyword, HashMap otherQueryParams)
	{
		SEParameter opt = (SEParameter) otherQueryParams.get(SearchEngine.ZERO);
		if (opt == null)
			return "&query=" + keyword;
		StringBuffer ret = new StringBuffer();
		
		ret.append("&tro=off");
		switch (opt.GetSelectedIndex())
		{
			case 0:
				   ret.append("&query=" + keyword+"&located=0");
		           break;
			case 1:
				   ret.append("&query=intitle%3A" + keyword+"&fieldtitle=on&located=1");
		           break;
			case 2:
				   ret.append("&query=" + keyword+"&fieldcontent=on&located=3");	
				   break;
			case 3:
				   ret.append("&query=inurl%3A" + keyword+"&fieldstripurl=on&located=4");
				   break;
		}
		return ret.toString();
	}
	
	/**
	 * Builds the map on the first call and returns that same instance afterwards, whatever
	 * sub-engine name is given.
	 */
	public HashMap GetQueryParameters(String subSEName)
	{
	  if (mSEParameters == null)
		  BuildSEParameters();
		return mSEParameters;
	}
	
	/**
	 * The same text is returned for every parameter index.
	 */
	public String GetParameterDescription(String subSEName,int nPar)
	{
		return Message.Arg(GetResourceBundle(),"search.text.in");
	}
	
	/**
	 * Indexes 0 to 3 match the cases in GetExtraQuery; any other index returns null.
	 */
	public String GetValueDescription(String subSEName,int nPar,int nVal)
	{
		switch (nVal)
		{
			case 0:	
				return Message.Arg(GetResourceBundle(),"text.anywhere");
			case 1:	
			  return Message.Arg(GetResourceBundle(),"text.in.title");
			case 2:	
				return Message.Arg(GetResourceBundle(),"text.in.body");
			case 3:	
				return Message.Arg(GetResourceBundle(),"text.in.url");
				
		}
		return null;
	}
	
	public int GetMaxParameterIndex()
	{
		return 1;
	}
	
	/**
	 * Returns the same two-element array for any nPar.
	 */
	public int[] GetParameterType(int nPar)
	{
		return new int[] {0, 1};
	}
	
	/**
	 * Creates a single entry keyed ZERO whose list holds ZERO to THREE, one for each choice
	 * described by GetValueDescription.
	 */
	public void BuildSEParameters()
	{
		mSEParameters = new HashMap();
		ArrayList lang = new ArrayList();

		ArrayList values = new ArrayList();
		values.add(ZERO);
		values.add(ONE);
		values.add(TWO);
		values.add(THREE);
		mSEParameters.put(SearchEngine.ZERO,values);
	}


	/**
	 * siteName is inserted without URL encoding, and ten results are requested.
	 */
	public URL GetSearchTargetQuery(String siteName)
			throws MalformedURLException {
			return new URL("http://www.sogou.com/web?query=site%3A"+siteName+"&_asf=www.sogou.com&num=10&dp=1");
	}
}
