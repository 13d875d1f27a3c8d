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

/**
 * This is the ISearchEngine support for the Ixquick meta search engine.
 * 
 */
public class Ixquick 
	extends SearchEngine 
	implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	/**
	 * The same classpath image is used both for the engine icon and for every sub-engine icon in
	 * GetImage.
	 */
	private static final String kImagePath = 
		"com/evdevel/linkmanager/searchengine/ixquick.gif";

	/** pattern object used for extracting the URLs from the page */
	private static final Pattern kRegExPattern = 
		Pattern.compile("<TD>\\s+<div[^>]*?>\\s*<FONT[^>]*?>\\s+<a\\s+href[^>]*?"+
			"onMouseOver=\"window\\.status='(.+?)';\\s+return\\s+true;\"",34);	
	/**
	 * Pattern to find the number of search results
	 */		
	private static Pattern mExtractPattern = 
		Pattern.compile("from\\s+at\\s+least\\s+(.*?)\\s+matching",34);	

	/**
	 * Pattern for extracting the part of the page containing the URLs
	 */
	private static final Pattern mGetUrlsPattern = 
		Pattern.compile("<HTML.*<td\\s+width=72\\s+BGCOLOR='#F7F9FF'>(.*)",34);

	// cache for the image icon
	private static ImageIcon mImage;

	// cache for the sub Search engine list
	private static ArrayList mSubSearchEngineList;

	// logo image file paths (VERY IMPORTANT)
	private static Hashtable mImagePaths;

	// cache for image objects
	private static Hashtable mImageObjects;
	
	// flag for search target query
	boolean mSearchTargetQuery = false;

	// current page number of the search target query
	int mPageNumber = -1;

	// the current domain that will be searched
	String mCurrentDomain = null;

	/**
	 * Default constructor
	 */
	public Ixquick()
	{
		// These static tables are recreated by each constructor call, dropping icons cached by
		// earlier instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put("Ixquick", kImagePath);
	}
	
	/********************************************************************************
		  * ISearchEngine implementation
		  *////////////////////////////////////////////////////////////////////////////////
	
	/** 
		$describe GetNext   (see SearchEngine.java long description)
		@param searchengine
		@param country
		@exception
		@return String
	 **************************************************************************/	
	public String GetNext(String searchengine, String country) throws Exception 
	{
		// Only target (host:) queries paginate here. Link and keyword queries return null and rely
		// on their offset instead.
		if (mSearchTargetQuery == true)
		{
			// Pages count from 1, so the second page gives startat=(2-1)*10=10.
			mPageNumber++;

			return GetSearchTargetQuery(mCurrentDomain,true).toString();
		}
		else
			return null;
	}

	/** 
		$describe GetURLsFromPage   (see SearchEngine.java long description)
		@param page
		@param results
		@param hosts
		@param country
		@exception
		@return void
	 **************************************************************************/	
	public void GetURLsFromPage(String page, ArrayList results, HashSet hosts, String country) 
		throws Exception
	{
		// Flag 34 is CASE_INSENSITIVE|DOTALL. Because the leading .* is greedy, group 1 is
		// everything after the last marker cell.
		Matcher matcher = mGetUrlsPattern.matcher(page);

		if (matcher.find())
		{
			// get list from page
			GetURLs(results, hosts, matcher.group(1), kRegExPattern,"UTF-8");
		}
		else			
		{			
			// When the marker cell is absent, the whole page is scanned instead.
			GetURLs(results, hosts, page, kRegExPattern,"UTF-8");
		}

		// add the "b." 
		ReplaceBInUrls(results);
	}

	/** 
		$describe IsLastPage   (see SearchEngine.java long description)
		@param newURLCount
		@param page
		@param country
		@exception
		@return boolean
	 **************************************************************************/	
	public boolean IsLastPage(int newURLCount, String page, String country, boolean nextText) 
	throws Exception 
	{		
		// Only the presence of a Next indicator decides. The new-URL count is ignored.
		return nextText == false;
	}

	/** 
		$describe GetQueryURL   (see SearchEngine.java long description)
		@param url
		@param offset
		@param country
		@exception
		@return URL
	 **************************************************************************/
	public URL GetQueryURL(String url, int offset, String country)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Clearing the flag makes GetNext return null for link queries.
		mSearchTargetQuery = false;
		url = URLEncoder.encode(url,"UTF-8");

		// build the base URL
		String queryURL = "http://www.ixquick.com"
			+ "/do/metasearch.pl?cmd=process_search&"
			+ "language=english&rcount=&rl=NONE&cat=web&"
			+ "query=link:http://"+url+"&startat="+offset*10;

		// return the query URL
		return new URL(queryURL);
	}

	/*******************************************************************************
	 * GetName (see ISearchEngine.java long description)
	 * @return the name of this search engine
	 **************************************************************************/ 
	public String GetName() 
	{
		return "Ixquick";
	}

	/*******************************************************************************
	 * GetImage (see ISearchEngine.java long description)
	 * @param subSeName the sub engine name
	 * @return the image icon for that sub engine
	 **************************************************************************/ 
	public ImageIcon GetImage(String subSeName)
	{
		if (subSeName == null)
		{
			if (mImage == null)
			{				
				mImage = GetImageIcon(kImagePath);				
			}

			return mImage;
		}

		// return the image corresponding to the subsearch engine name
		ImageIcon imageIcon = (ImageIcon)mImageObjects.get(subSeName);
		
		if (imageIcon == null)
		{
			imageIcon =  GetImageIcon(kImagePath);

			mImageObjects.put(subSeName, imageIcon);
		}

		return imageIcon;
	}

	/*******************************************************************************
	 * GetEncoding (see ISearchEngine.java long description)
	 * @return the encoding of this search engine
	 **************************************************************************/ 
	public String GetEncoding() 
	{
		return "UTF-8";
	}

	/** 
		$describe ExtractResultsFromPage   (see SearchEngine.java long description)
		@param page
		@param country
		@exception
		@return int
	 **************************************************************************/
	public int ExtractResultsFromPage(String page, String country) throws Exception
	{
		// hold the number of search results
		String intStr = null;

		Matcher matcher = mExtractPattern.matcher(page);

		// whether the results count was found
		boolean intFound = false;

		// Left empty when the count phrase is missing. The result is then 0 regardless of what
		// GetSearchResults returns.
		intStr = new String("");

		if (matcher.find())
		{		
			intStr = matcher.group(1);

			intFound = true;
		}		
		
		String numMatches = GetSearchResults(intStr);
		
		// Integer.parseInt throws NumberFormatException unless GetSearchResults yields plain
		// decimal digits.
		if (intFound)		
		{
			// results count was found, return matches found as an integer			
			return Integer.parseInt(numMatches,10);
		}
		
		return 0;			
	}

	/** 
		$describe GetSubSearchEngineList   (see SearchEngine.java long description)
		@param
		@exception
		@return ArrayList
	 **************************************************************************/
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration enumeration = mImagePaths.keys();

			while (enumeration.hasMoreElements())
			{
				mSubSearchEngineList.add(enumeration.nextElement());
			}
		}

		return mSubSearchEngineList;		
	}

	/** 
		$describe GetDisplayName   (see SearchEngine.java long description)
		@param subSeName
		@exception
		@return String
	 **************************************************************************/
	public String GetDisplayName(String subSeName)
	{
		return "Ixquick";
	}

	/*****************************************************************************
	 * IsUpdateAvailable 
	 * @return 
	 ****************************************************************************/
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	/**
	 * Not used for this class   
	 */
	public URL GetQueryURL (String url, int offset, String country, Object data) 
	{		
		return null;
	}

	//****************** ISearchKeyword implementation ********************//

	/*******************************************************************************
	 * GetQuery 
	 * @see ISearchKeyword
	 *************************************************************************/	
	public URL GetQuery(String keywords,String country,HashMap parameters, int offset) 
		throws MalformedURLException
	{
		// Clearing the flag stops GetNext from paging an earlier target query.
		mSearchTargetQuery = false;//must be set back to false;
		// encode the keywords
		try
		{
			// If encoding fails, the keywords are used unencoded.
			keywords = URLEncoder.encode(keywords, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			
		}
		StringBuffer queryURL = new StringBuffer();
		// Each offset step moves 10 results, so offset 3 gives startat=30.
		queryURL.append("http://www.ixquick.com/do/metasearch.pl?language=english&cat=web&startat="+offset*10+"&query=");

		// parameter 1 - all the words /any of the words /exact phrase / none of the words 
		SEParameter param1 = (SEParameter)parameters.get(ZERO);
		// param 2 - url or title
		SEParameter param2 = (SEParameter)parameters.get(ONE);
		// param 3 - from domain
		SEParameter param3 = (SEParameter)parameters.get(TWO);
		// parameter 4 - to domain
		SEParameter param4 = (SEParameter)parameters.get(THREE);
		

		if (param2 != null)
		{
			// the text is encoded as the keywords are
			String text = param2.GetParamText();
			try
			{
				text = URLEncoder.encode(text, "UTF-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				
			}
			switch (param2.GetSelectedIndex())
			{
				//in url
				case 0:
					// Blank text adds no operator. Otherwise the encoded text is wrapped in %22
					// (encoded quotes) and followed by + as a separator.
					if (param2.GetParamText().trim().length() == 0)
						break;

					queryURL.append("url:%22");
					queryURL.append(text);
					queryURL.append("%22");
					queryURL.append("+");

					break;

				//in title
				case 1:
					if (param2.GetParamText().trim().length() == 0)
						break;

					queryURL.append("title:%22");
					queryURL.append(text);
					queryURL.append("%22");
					queryURL.append("+");
					
					break;
			}
		}
		String fromDomain = param3 == null ? "" : param3.GetParamText();
		String toDomain = param4 == null ? "" : param4.GetParamText();
		try
		{
			fromDomain = URLEncoder.encode(fromDomain, "UTF-8");
			toDomain = URLEncoder.encode(toDomain, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			
		}
		//encode the from domain name
		if (param3 != null)
		{
			// The from-domain becomes host:, and the to-domain below becomes link:. Both are
			// URL-encoded and followed by +.
			if (param3.GetParamText().length() > 0)				
				queryURL.append("host:"+fromDomain+"+");			
		}
		//encode the to domain name
		if (param4 != null)
		{
			if (param4.GetParamText().length() > 0)				
				queryURL.append("link:"+toDomain+"+");			
		}
		if (param1 != null)
		{
			// Indices must match GetValueDescription case 0: %2B is an encoded "+" (all), 1 is
			// unchanged (any), 2 adds %22 quotes (phrase), and "-" marks exclusion (none).
			switch (param1.GetSelectedIndex())
			{
				// all of the words
				case 0:
					keywords = "%2B"+keywords;
					break;

				// any of words 
				case 1:
					keywords = keywords;
					break;

				// exact phrase
				case 2:
					keywords = "%22"+keywords+"%22";
					break;

				// none of the words
				case 3:
					keywords = "-"+keywords;
					break;
			}
		}
		// Keywords always come last, after any operators added above.
		queryURL.append(keywords);

		return new URL(queryURL.toString());
		
	}
	
	/********************** ISearchParameters implementation *******************************/
	private HashMap mSEParameters;
	/**	
	 * Returns a list of paramater SEIDs supported 
	 * by this search engine.
	 * @param countryCode 
	 * @see SearchEngine for currently known SEIDs
	 * @return a list of SEIDs supported by this search engine
	 */
	public HashMap GetQueryParameters(String countryCode)
	{						
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		
		return mSEParameters;
	}
	
	/**	
	 * Returns the a descriptive name for a query parameter,
	 * given its SEID and index (@see ISearchParameterSE)
	 * @param parameterID the SEID
	 * @param pIndex the index of the parameter
	 * @return the description of that option
	 */
	public String GetParameterDescription(String parameterID,int pIndex)
	{
		switch (pIndex)
		{
			case 0 : return Message.Arg(GetResourceBundle(),"search.using");
			case 1: return Message.Arg(GetResourceBundle(),"text.in.the");
			case 2: return Message.Arg(GetResourceBundle(),"from.domain")+":";
			case 3: return Message.Arg(GetResourceBundle(),"to.domain")+":";
		}
		
		return "";
	}

	/**
	 * Returns the a descriptive name for a query parameter value,
	 * given the SEID of the parameter, the index of the parameter,
	 * and the index of the value (@see ISearchParameterSE)
	 * @param parameterID the SEID
	 * @param p the index of the parameter
	 * @param v the index of the query parameter value
	 * @return the descriptive name for a query parameter
	 */	
	public String GetValueDescription(String parameterID,int p,int v)
	{
		switch (p)
		{
			// search for text options
			case 0:
				switch (v)
				{
					case 0:return Message.Arg(GetResourceBundle(),"all.words");//And all words
					case 1:return Message.Arg(GetResourceBundle(),"any.word");//Any word
					case 2:return Message.Arg(GetResourceBundle(),"exact.phrase");//phrase with no AND requirement
					case 3:return Message.Arg(GetResourceBundle(),"none.of.words");
				}
				break;

			// search in text options
			case 1:
				switch (v)
				{						
					case 0:return Message.Arg(GetResourceBundle(),"url");
					case 1:return Message.Arg(GetResourceBundle(),"title");
					
				}
		}		
		return null;
	}

	/**
	 * Find the maximum parameter SEID index for this 
	 * search engine.
	 * @return the maximum parameter SEID for this search engine
	 * @see SearchEngine for more information on SEIDs
	 */
	public int GetMaxParameterIndex()
	{
		return 4;
	}

	/**
	 * Gets the type list of a parameter, given its SEID index
	 * @param pIndex the SEID index
	 * @return the type of that parameter
	 * @see ISearchParameterSE for the type list
	 */
	public int[] GetParameterType(int pIndex)
	{					
		switch (pIndex)
		{				
			case 0:
				return new int[]{0,1};
			case 1:
				return new int[]{0,1,2};
					
			case 2:
				return new int[]{0,2};
			case 3:
				return new int[]{0,2};
		}

		return null;
	}

	/**
	 * Create and populate the available query options for this 
	 * search engine.
	 */
	public void BuildSEParameters()
	{
		mSEParameters = new HashMap();

		/*************** parameter 0 **********************/
		// search for text
		ArrayList p0ValueList = new ArrayList();

		p0ValueList.add(ZERO);
		p0ValueList.add(ONE);
		p0ValueList.add(TWO);
		p0ValueList.add(THREE);
		

		// add p0ValueList to the hash map under the [ZERO] key
		mSEParameters.put(ZERO,p0ValueList);
		
		/*************** parameter 1 **********************/
		// search in text - url or title
		ArrayList p1ValueList = new ArrayList();

		p1ValueList.add(ZERO);
		p1ValueList.add(ONE);
		
		// add p1ValueList to the hash map under the [ONE] key
		mSEParameters.put(ONE,p1ValueList);	

		/*************** parameter 2 **********************/
		// from domain
		ArrayList p2ValueList = new ArrayList();

		// These empty value lists mark parameters that take free text rather than a choice.
		mSEParameters.put(TWO, p2ValueList);

		/*************** parameter 3 **********************/
		// to domain
		ArrayList p3ValueList = new ArrayList();

		mSEParameters.put(THREE, p3ValueList);
		
	}

	/**
	 * Gets the display string for the country code given as a paramter
	 * @param countryCode the ISO country code used by linkmanager database
	 * @return the description string for that country
	 */
	public String GetDisplayCountryString(String countryCode)
	{
		return super.GetDisplayCountryStringSE(countryCode);
	}

	/**
	 * Gets the display string for the language code given as a paramter
	 * @param languageCode the ISO language code used by linkmanager database
	 * @return the description string for that language
	 */
	public String GetDisplayLanguageString(String languageCode)
	{
		return super.GetDisplayLanguageStringSE(languageCode);
	}

	//****************** ISearchTargets implementation **************************//

	/** 
	 * Creates the query URL using the host: operator for the domain name.
	 * @return an URL request to a search with the target option
	 * @param domainName the domain to search on
	 **/	
	public URL GetSearchTargetQuery(String domainName)
		throws MalformedURLException
	{
		return GetSearchTargetQuery(domainName,false);
	}

	/** 
	 * Creates the query URL using the host: operator for the domain name.
	 * @return an URL request to a search with the target option
	 * @param domainName the domain to search on
	 * @param calledFromNext whether the call comes from GetNext
	 **/	
	public URL GetSearchTargetQuery(String domainName, boolean calledFromNext)
		throws MalformedURLException
	{
		// A direct call forgets the old domain and restarts at page 1.
		if (calledFromNext == false)
		{
			mSearchTargetQuery = false;
		}
		
		// build the query the first time
		if (mSearchTargetQuery == false)
		{
			mSearchTargetQuery = true;
			
			// Page 1 maps to startat=0.
			mPageNumber = 1;

			mCurrentDomain = domainName;
		}

		// The domain is appended after host: without encoding.
		return new URL("http://www.ixquick.com/do/metasearch.pl?" +
			"language=english&cat=web&startat="+(mPageNumber-1)*10
			+"&query=host:"+mCurrentDomain);
	}
}
