/*
 * Builds info.com query URLs and pulls result links and next-page links out of the returned HTML
 * with regular expressions. It also offers the UI a two-group option model: a match mode and a
 * domain filter. The first page comes from GetQueryURL (a link: query), GetQuery (an advanced
 * query shaped by the options) or GetSearchTargetQuery (a site: query). Each page body then goes
 * to GetURLsFromPage and GetNext, and IsLastPage decides when to stop. The image and sub-engine
 * tables are static, so every instance shares them, and each constructor call replaces the two
 * image tables.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Info extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/info.gif";
	private final static String kName = "Info";

	/**
	 * An optional redirect prefix on the listed hosts, up to a marker such as rawURL= or %26u%3D,
	 * is skipped, as is a clk.about redirect, so group 1 holds the target URL up to the first
	 * trailing & or %26 segment before the closing quote.
	 */
	private final static Pattern kRegExPattern = Pattern.compile(
	"(?:<li><div\\s+class=\"*t\"*>|<td\\s+width=\"[^\"]*?\">)<a\\s+href=\"(?:http\\S+[.](?:info|ask|inktomi|infospace|pttf)[.][^>]*?(?:%2526u%253D|[?]rawURL=|%26u%3D|%3Fu%3D|&t=|&destUrl=|%2526t%253D))*(?:http\\S+clk[.]about[.]\\S+zu%3D)*(.*?)(?:&[^\"]*?|%26[^\"]*?)*\"",
	Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * The greedy ".*" after the html tag picks the last link whose text begins with "Next &gt;".
	 */
	private final static Pattern kNextRegExPattern = Pattern.compile("<html.*<a\\s+href=\"(.*?)\"[^>]*?>Next\\s+&gt;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Static, so all instances share it; it is filled once by the first GetImage(null) call.
	 */
	private static ImageIcon mImage;
	/**
	 * Built once from whatever mImagePaths holds at the first call; later constructor calls do not
	 * refresh it.
	 */
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	/**
	 * Stays null until GetQueryParameters or BuildSEParameters runs.
	 */
	private HashMap mSEParameters;
	private String mSEURL = "http://info.com";

	public Info()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Info", kImagePath);
	}

	
	public String GetDisplayName(String name)
	{
		return "Info";
	}	
	
	/**
	 * The query is appended only when iNrOfReturnedLinks is 0; any other value returns the bare
	 * host URL. For example, "a b" becomes link%3Aa+b, repeated in the qkw, qhqn, KW and q
	 * parameters.
	 */
	public URL GetQueryURL( String sSearchString, int iNrOfReturnedLinks, String sProtocolAndUserAgent ) throws MalformedURLException, UnsupportedEncodingException
	{

		String sEncoded = URLEncoder.encode(sSearchString, "utf-8");

		String sURL = mSEURL;

		if (iNrOfReturnedLinks == 0)
		{
			sURL += "/searchw?qkw=link%3A" + sEncoded + "&qcat=web&qhqn=" + "link%3A" + sEncoded + 
			"&KW=" + "link%3A" + sEncoded + "&q=" + "link%3A" + sEncoded; ;
		}

		return new URL(sURL);
	}

	public int ExtractResultsFromPage(String page, String sURL)
			throws Exception {
		
		return 0;
	}
	
	
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
			{
				mSubSearchEngineList.add(e.nextElement());
			}
		}

		return mSubSearchEngineList;
	}	

	public String GetNext( String sPageBody, String sPageProtocolAndHost ) throws Exception
	{
		// The last match of the next-link pattern is joined to mSEURL, so the relative links on
		// the page become absolute.
		return GetNextWithPrefix( mSEURL, LastPage(sPageBody, kNextRegExPattern) );
	}

	public void GetURLsFromPage( String sBody, ArrayList linksList, HashSet domainNames, String sPageProtocolAndHost ) throws Exception
	{
		GetURLs(linksList, domainNames, sBody, kRegExPattern, "utf-8");
	}

	/**
	 * An empty body ends the search, and a non-empty body with a count of 0 throws. Otherwise the
	 * result is true exactly when bLinksArrayEmpty is false.
	 */
	public boolean IsLastPage(int iCount, String sBody, String sPageProtocolAndHost, boolean bLinksArrayEmpty) throws Exception
	{
		boolean bReturn = false;
		if ( sBody.length() == 0 )
		{
			bReturn = true;
		}
		else if ( iCount == 0 )
		{
			throw new Exception("Empty result array.");
		}
		
		return bReturn || ! bLinksArrayEmpty ;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String name)
	{
		if (name == null)
		{
			if (mImage == null)	
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		else
		{
			// Icons are cached per name in mImageObjects after the first lookup of their path in
			// mImagePaths.
			String sImagePath = (String)mImagePaths.get(name);
			ImageIcon imageIcon = (ImageIcon)mImageObjects.get(name);
			if (imageIcon == null)
			{
				imageIcon = GetImageIcon(sImagePath);
				mImageObjects.put(name, imageIcon);
			}
			return imageIcon;
		}
	}
	
	public String GetEncoding()
	{
		return "utf-8";
	}	
	
	public String GetImageName(String name)
	{
		return (String)mImagePaths.get(name);
	}	
	
	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
	public URL GetQueryURL( String sSearchString, int iNrOfReturnedLinks, String sProtocolAndUserAgent, Object object )
	{
		return null;
	}
	public URL GetQuery(String sSearchString, String UsedLanguage, HashMap sePrameters,
			int iNrOfReturnedLinks) throws MalformedURLException {
	String sEndoded = null;
		try {
			sEndoded = URLEncoder.encode(sSearchString, GetEncoding());
		} catch (UnsupportedEncodingException e) {
			sEndoded = sSearchString;
		}
		
		String sURL = mSEURL;
		
		if (iNrOfReturnedLinks == 0) {
			// Fixed advanced-search flags come first, and GetExtraQuery appends the query words
			// and the domain filter.
			sURL += "/searchw?qcat=web&advanced=1&top=1&nde=1&domaini=0" + GetExtraQuery(sEndoded,sePrameters);
	   		
        }
		return new URL(sURL);
	}	

	/**
	 * Without a ZERO entry, only &qkw=query is produced. When ZERO is present, ONE must be present
	 * too, because its selected index is read without a null check. Example: ZERO at index 1 and
	 * ONE at index 0 with text " gr " give "&q_phrase=query&domaint=gr".
	 */
	private String GetExtraQuery(String query,HashMap sePrameters) {

		SEParameter aParameter = null;
		StringBuffer sReturn = new StringBuffer();
		aParameter = (SEParameter)sePrameters.get(ZERO);
		if (aParameter  == null)
		{
			return new StringBuffer().append("&qkw=").append(query).toString();
		}
		
        // Indices 0 to 3 pick all words, exact phrase, any word or none of the words; any other
        // index adds no query words.
        switch(aParameter.GetSelectedIndex()) {
	       case 0: 
	    	   sReturn.append(new StringBuffer().append("&q_all=").append(query).toString());
	    	   break;
	        case 1:
	        	sReturn.append(new StringBuffer().append("&q_phrase=").append(query).toString());
	        	break;
	        case 2:
	        	sReturn.append(new StringBuffer().append("&q_any=").append(query).toString());
	        	break;
	        case 3:
	        	sReturn.append(new StringBuffer().append("&q_not=").append(query).toString());
	        	break;
	        default: 
         }
       
        aParameter = (SEParameter)sePrameters.get(ONE);
        
		switch(aParameter.GetSelectedIndex())
		{
			// Only index 0 ("only") adds the domain text; other choices add nothing.
			case 0:
			{
				sReturn.append(new StringBuffer().append("&domaint=").append(aParameter.GetParamText().trim()).toString());
				break;
			}
		
			default: 
		}
		  
        return sReturn.toString();
	}	
	
	
	public HashMap GetQueryParameters(String language) {
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}	

	public String GetParameterDescription(String sUsedLanguage, int guiParamIndex)
	{
		// Group indices other than 0 and 1 yield null.
		switch (guiParamIndex)
		{
			case 0:
				return Message.Arg(GetResourceBundle(), "search.using");
				
			case 1:
				return Message.Arg(GetResourceBundle(), "google.domain.filter");
		}
		return null;
	}

	public String GetValueDescription(String sUsedLanguage, int guiParamIndex, int seParamIndex)
	{
		switch (guiParamIndex)
		{
			
			// An seParamIndex outside 0 to 3 falls through into case 1, whose inner switch matches
			// only 0 and 1; since 0 and 1 already returned above, the result is null.
			case 0:            
				switch (seParamIndex)
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "all.words");
											
					case 1:
						return Message.Arg(GetResourceBundle(), "exact.phrase");
						
					case 2:
						return Message.Arg(GetResourceBundle(), "any.word");
						
					case 3:
						return Message.Arg(GetResourceBundle(), "none.of.words");
				}
				
			case 1:            
				switch (seParamIndex)
				{	case 0:
						return Message.Arg(GetResourceBundle(), "only");
					
					case 1:
						return Message.Arg(GetResourceBundle(), "dont");
					
				}	
			break;
		}
		return null;
	}

	public int GetMaxParameterIndex() 
	{
		// Matches the two option groups, ZERO and ONE, created by BuildSEParameters.
		return 2;
	}
	
	public int[] GetParameterType(int type) 
	{
		int[] types;
		switch (type)
		{
	    case 0:
	        types = new int[2];
	        types[0] = 0;
	        types[1] = 1;	        
	        break;
	    case 1:
	        types = new int[3];
	        types[0] = 1;
	        types[1] = 0;
	        types[2] = 2;
	        break;
	    default:		
	    	types = null;
		}
		return types;	
	}	
	
	public void BuildSEParameters()
	{
		// ZERO lists four choices, matching the four match modes in GetExtraQuery; ONE lists two,
		// matching "only" and "dont".
		mSEParameters = new HashMap();
		
		ArrayList aList = new ArrayList();	
		aList.add(ZERO);
		aList.add(ONE);
		aList.add(TWO);
		aList.add(THREE);
		
		mSEParameters.put(ZERO, aList);
		aList = new ArrayList();
		aList.add(ZERO);
		aList.add(ONE);
		mSEParameters.put(ONE, aList);
	}

	/**
	 * Return the search query of this search engine 
	 * @param sSearchString
	 * @return the search query of this search engine 
	 * @throws MalformedURLException
	 */
	public URL GetSearchTargetQuery(String sSearchString) throws MalformedURLException
	{
		// Unlike GetQueryURL, the search string is inserted without URL encoding, so the caller
		// must pass it already encoded.
		return new URL("http://info.com/searchw?qkw=site%3A" + sSearchString + "&qcat=web" + 
				"&qhqn=" + "site%3A" + sSearchString + "&KW=" + "site%3A" + sSearchString + "&q=" + "site%3A" + sSearchString);
	}
}
