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

/**
 * This is the ISearchEngine support for the Polish Interia search engine.
 * 
 */
public class Interia extends SearchEngine 
	implements ISearchEngine, ISearchKeyword, ISearchTargets, ISearchInLangCountry
{
	/**
	 * Classpath location of the logo. The constructor also registers it in mImagePaths under
	 * kName, so the engine icon and the sub-engine icon load the same file.
	 */
	private static final String kImagePath = 
		"com/evdevel/linkmanager/searchengine/interia.gif";

	/**
	 * The search engine URL
	 */
	private String mSEURL = "http://google.interia.pl";

	/** pattern object used for matching the "Next" link in the page */
	private static final Pattern kNextRegExPattern =  
		Pattern.compile("<body.*<a\\s+[^>]*?href=\"(.*?)\">Nast.pna\\s+&raquo;",34);

	/** pattern object used for extracting the URLs from the page */
	private static final Pattern kRegExPattern = 
		Pattern.compile("<div\\s+class=\"row\">.*?"+
			"<a\\s+href=\"(.*?)\">",34);
			

	// cache for the image icon
	private static ImageIcon mImage;

	// cache for the sub Search engine list
	private static ArrayList mSubSearchEngineList;

	// logo image file paths (VERY IMPORTANT)
	private static Hashtable mImagePaths;

	// cache for image objects
	private static Hashtable mImageObjects;

	/**
	 * This is the display name and also the only key put in mImagePaths, so the sub-engine list
	 * holds exactly this one name.
	 */
	private static final String kName = "Interia";

	private HashMap mSEParameters;

	// cache for the supported language codes
	private ArrayList mLanguages;
	
	/**
	 * Default constructor
	 */
	public Interia()
	{
		// These tables are static but are recreated by every constructor call. Building a new
		// instance therefore drops the icons that earlier instances cached in mImageObjects.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put(kName, kImagePath);
	}

	/********************************************************************************
	  * ISearchEngine implementation
	  *////////////////////////////////////////////////////////////////////////////////

	/*******************************************************************************
	 * GetQueryURL   (see SearchEngine.java long description)
	 **************************************************************************/ 
	public URL GetQueryURL(String url, int offset, String country)
		throws MalformedURLException, UnsupportedEncodingException
	{
		url = URLEncoder.encode(url,"UTF-8");
		// build the base URL
		String queryUrl = mSEURL;
		// Only offset 0 gets the search path. Any other offset returns the bare host URL, and
		// later pages are reached through the link returned by GetNext instead.
		if (offset == 0)
			queryUrl = queryUrl +"/szukaj?q=link%3A"+url+"&s=szukaj&w=sw&szukaj=";

		// return the query URL
		return new URL(queryUrl);
	}

	/*******************************************************************************
	 * ExtractResultsFromPage   (see SearchEngine.java long description)
	 **************************************************************************/ 
	public int ExtractResultsFromPage(String page, String country)
		throws Exception
	{
		// this should not be used
		return -1;
	}

	/*******************************************************************************
	 * GetSubSearchEngineList   (see SearchEngine.java long description)
	 **************************************************************************/ 
	public ArrayList GetSubSearchEngineList()
	{
		// Built lazily once from the keys of mImagePaths. The list is static, so every instance
		// shares it.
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

	/*******************************************************************************
	 * GetNext   (see SearchEngine.java long description)
	 **************************************************************************/ 
	public String GetNext(String seName, String country) throws Exception 
	{
		// the "Next" link extracted from the last page
		String page = LastPage(seName, kNextRegExPattern);

		// replace whitespace with %20
		page = page.replaceAll("\\s+","%20");

		// The Next href taken from the page is joined to the host prefix. Whitespace was turned
		// into %20 first so the joined string can be parsed as a URL.
		return GetNextWithPrefix("http://google.interia.pl", page);
	}

	/*******************************************************************************
	 * GetURLsFromPage   (see SearchEngine.java long description)
	 **************************************************************************/ 
	public void GetURLsFromPage(String page, ArrayList results, HashSet hosts, String country) 
		throws Exception
	{
		// get sites from page
		GetURLs(results, hosts, page, kRegExPattern,"UTF-8");
	}

	/*******************************************************************************
	 * IsLastPage   (see SearchEngine.java long description)
	 **************************************************************************/ 
	public boolean IsLastPage(int newURLCount, String next, String country, boolean hasNext)
		throws Exception
	{
		// Paging stops when the base rule says so or when the page had no Next link.
		return IsLastPage (newURLCount, next) || hasNext == false;
	}

	/*******************************************************************************
	 * GetName  (see ISearchEngine.java long description)
	 * @return the search engine name
	 **************************************************************************/ 
	public String GetName() 
	{		
		return kName;
	}

	/*******************************************************************************
	 * GetImage   (see ISearchEngine.java long description)
	 * @return the search engine logo icon for the subengine
	 **************************************************************************/ 
	public ImageIcon GetImage(String subSeName)
	{
		// A null name asks for the engine's own logo, which is cached once in the static mImage.
		if (subSeName == null)
		{
			if (mImage == null)
			{				
				mImage = GetImageIcon(kImagePath);				
			}

			return mImage;
		}

		// return the image corresponding to the subsearch engine name
		String imagePath = (String)mImagePaths.get(subSeName);

		// Per-sub-engine icon cache. A name missing from mImagePaths leaves imagePath null here.
		ImageIcon imageIcon = (ImageIcon)mImageObjects.get(subSeName);
		
		if (imageIcon == null)
		{
			imageIcon = GetImageIcon(imagePath);

			mImageObjects.put(subSeName, imageIcon);
		}

		return imageIcon;
	}

	/*******************************************************************************
	 * GetEncoding   (see ISearchEngine.java long description)
	 * @return the encoding for the html page
	 **************************************************************************/ 
	public String GetEncoding() 
	{
		// GetQuery encodes keywords with this value, matching the "UTF-8" that GetQueryURL and
		// GetURLsFromPage use.
		return "UTF-8";
	}

	/*******************************************************************************
	 * GetImageName (see ISearchEngine.java long description)
	 * @param subSeName the subEngine name
	 * @return the image name
	 **************************************************************************/ 
	public String GetImageName(String subSeName)
	{
		return (String)mImagePaths.get(subSeName);
	}
	
	/*****************************************************************************
	 * IsUpdateAvailable 
	 * @return 
	 ****************************************************************************/
	public boolean IsUpdateAvailable()
	{
		return true;
	}

		/*******************************************************************************
	 * GetDisplayName    (see ISearchEngine.java long description)
	 * @return the name used to display this search engine to the user
	 **************************************************************************/ 
	public String GetDisplayName(String subSEName)
	{
		return kName;
	}	
	/**
	 * The overload taking extra data always returns null.
	 */
	public URL GetQueryURL (String url, int offset, String country, Object appendData) {		
		return null;
	}

	/*******************************************************************************
	 * GetQuery 
	 * @see ISearchKeyword
	 *************************************************************************/	
	public URL GetQuery(String keywords, String country, HashMap parameters,int offset)
		throws MalformedURLException
	{
		URL queryURL = null;

		// The language parameter may be absent. When it is null, no language restriction is added.
		SELangCountryParam langParameter = (SELangCountryParam)parameters.get(LANG_SEARCH);

		try
		{
			// If encoding fails, the keywords are appended unencoded.
			keywords = URLEncoder.encode(keywords, GetEncoding());
		}
		catch (UnsupportedEncodingException ex)
		{
			
		}
		String queryUrl = mSEURL;
		// As in GetQueryURL, only offset 0 builds the search path; other offsets return the bare
		// host.
		if (offset == 0)
		{
				queryUrl += "/szukaj?s=szukaj&w=sw" + GetExtraQuery(keywords,parameters);
		
	
			// check for language restriction
			if (langParameter != null && langParameter.GetSearchInLanguage())
			{					
				// For example, the language "pl" adds &lr=lang_pl. The codes come from the list in
				// GetLanguages.
				queryUrl = queryUrl + "&lr=lang_"+langParameter.GetSearchLanguage();					
			}
		
		}

		// return the query URL
		return new URL(queryUrl);		
	}

	/**
	 * Builds the google query parameter string
	 * @param keywords the keyword string from the user interface
	 * @param parameters the hash-map of ISEParameter's entered by the user
	 * @return the parameter query string for this search domain
	 */
	private String GetExtraQuery(String keywords,HashMap parameters)
	{
		// Without parameter ZERO the query is a plain q=keywords. Once ZERO is present, ONE and
		// TWO are read as well and are expected to exist.
		SEParameter p0 = (SEParameter)parameters.get(ZERO);

		if (p0 == null)
			return "&q="+keywords;

		StringBuffer extra = new StringBuffer();

		// The selected index picks the field name. An index outside 0..3 adds no keyword field at
		// all.
		extra.append("&advanced=1");
		
		// ----- TEXT SEARCH -----
		// Search for keywords using with all or exact phrase
		switch (p0.GetSelectedIndex())
		{
			//all the words
			case 0:extra.append("&as_q="+keywords);break;
			//exact phrase
			case 1:extra.append("&as_epq="+keywords);break;
			//any of words
			case 2:extra.append("&as_oq="+keywords);break;
			//none of the words
			case 3:extra.append("&as_eq="+keywords);break;			
		}

		// ----- IN TEXT SEARCH -----
		// search for keywords in title or body
		SEParameter p1 = (SEParameter)parameters.get(ONE);

		// ONE selects where the terms must occur. Its indices must stay in step with
		// GetValueDescription case 1.
		switch (p1.GetSelectedIndex())
		{
			case 0:extra.append("&as_occt=title");break;
			case 1:extra.append("&as_occt=body");break;
			case 2:extra.append("&as_occt=url");break;
			case 3:extra.append("&as_occt=links");break;
		}

		// search only certain sites
		SEParameter p2 = (SEParameter)parameters.get(TWO);	
		switch (p2.GetSelectedIndex())
		{			
			// Index 0 restricts results to the site (as_dt=i) and index 1 excludes it (as_dt=e).
			// The site text is trimmed but not URL-encoded.
			case 0:extra.append("&as_dt=i&as_sitesearch="+p2.GetParamText().trim());break;
			case 1:extra.append("&as_dt=e&as_sitesearch="+p2.GetParamText().trim());break;
			
		}

		return extra.toString();
	}

	/**	
	 * Returns a list of paramater SEIDs supported 
	 * by this search engine.
	 * @param countryCode 
	 * @see SearchEngine for currently known SEIDs
	 * @return a list of SEIDs supported by this search engine
	 */
	public HashMap GetQueryParameters(String countryCode)
	{						
		// The parameter map is built on the first call and then reused by this instance.
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		
		return mSEParameters;
	}
	
	/**	
	 * Returns the a descriptive name for a query parameter,
	 * given its SEID and index (@see IParameterSE)
	 * @param parameterID the SEID
	 * @param pIndex the index of the parameter
	 * @return the description of that option
	 */
	public String GetParameterDescription(String parameterID,int pIndex)
	{
		// Parameter indices 0, 1 and 2 correspond to the keys ZERO, ONE and TWO read in
		// GetExtraQuery.
		switch (pIndex)
		{
			case 0 : return Message.Arg(GetResourceBundle(),"search.using");
			case 1: return Message.Arg(GetResourceBundle(),"search.text.in");
			case 2:
				return Message.Arg(GetResourceBundle(),"google.domain.filter");
		}
		
		return null;
	}

	/**
	 * Returns the a descriptive name for a query parameter value,
	 * given the SEID of the parameter, the index of the parameter,
	 * and the index of the value (@see IParameterSE)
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
				// The value order must match the switch on p0 in GetExtraQuery: all, exact, any,
				// none.
				switch (v)
				{
					case 0:return Message.Arg(GetResourceBundle(),"all.words");
					case 1:return Message.Arg(GetResourceBundle(),"exact.phrase");
					case 2:return Message.Arg(GetResourceBundle(),"any.word");
					case 3:return Message.Arg(GetResourceBundle(),"none.of.words");			
					
				}
				break;

			// search in text options
			case 1:
				switch (v)
				{						
					case 0:return Message.Arg(GetResourceBundle(),"text.in.title");
					case 1:return Message.Arg(GetResourceBundle(),"text.in.body");
					case 2:return Message.Arg(GetResourceBundle(),"text.in.url");
					case 3:return Message.Arg(GetResourceBundle(),"text.in.link");
					
				}
				break;

			case 2:
				// The order "only", then "dont", matches as_dt=i and as_dt=e in GetExtraQuery.
				switch (v)
				{
					case 0:return Message.Arg(GetResourceBundle(),"only");
					case 1:return Message.Arg(GetResourceBundle(),"dont");
				}
				break;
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
		return 3;
	}

	/**
	 * Gets the type list of a parameter, given its SEID index
	 * @param pIndex the SEID index
	 * @return the type of that parameter
	 * @see IParameterSE for the type list
	 */
	public int[] GetParameterType(int pIndex)
	{					
		switch (pIndex)
		{				
			case 0:
				return new int[]{0,1};
			case 1:
				return new int[]{0,1};
			case 2:
				return new int[]{1,0,2};
					
		}

		return null;
	}

	/**
	 * Create and populate the available query options for this 
	 * search engine.
	 */
	public void BuildSEParameters()
	{
		// Key FOUR is registered with two values, but GetExtraQuery never reads it.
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
		// search in text - title, body, url or links
		ArrayList p1ValueList = new ArrayList();

		p1ValueList.add(ZERO);
		p1ValueList.add(ONE);
		p1ValueList.add(TWO);
		p1ValueList.add(THREE);
		
		

		// add p1ValueList to the hash map under the [ONE] key
		mSEParameters.put(ONE,p1ValueList);	

		/*************** parameter 2 **********************/
		// domain filter
		ArrayList p2ValueList = new ArrayList();
		p2ValueList.add(ZERO);
		p2ValueList.add(ONE);
		
		mSEParameters.put(TWO, p2ValueList);

		/*************** parameter 4 **********************/
		ArrayList p4ValueList = new ArrayList();
		p4ValueList.add(ZERO);
		p4ValueList.add(ONE);

		mSEParameters.put(FOUR, p4ValueList);
		
	}

	//****************** ISearchInLangCountry implementation ********************//

	/**
	 * Get a list of country codes
	 * 
	 * @return
	 */
	public ArrayList GetCountries() 
	{
		return null;
	}

	/**
	 * Get a list of language codes
	 * 
	 * @return
	 */
	public ArrayList GetLanguages() 
	{
		// The list is built once per instance and returned as the same object afterwards.
		if (mLanguages != null)
			return mLanguages;

		// create new languages list
		mLanguages = new ArrayList();

		mLanguages.add("da"); //Danish
		mLanguages.add("sv"); //				Swedish
		mLanguages.add("en");//      			English     
		mLanguages.add("ar");//      			Arabic      
		mLanguages.add("bg");//      			Bulgarian   
		mLanguages.add("fi");//      			Finnish     
		
		mLanguages.add("fr");//      			French      
		mLanguages.add("el");//      			Greek       
		mLanguages.add("iw");//      			Hebrew      
		mLanguages.add("nl");//      			Dutch       
		mLanguages.add("sr");//      			Serbian     
		mLanguages.add("hr");//      			Croatian    
		mLanguages.add("is");//      			Icelandic   
		mLanguages.add("id");//      			Indonesian  
		mLanguages.add("et");//      			Estonian    
		mLanguages.add("it");//      			Italian     
		mLanguages.add("ja");//      			Japanese    
		mLanguages.add("zh-CN");//      	    Chinese Simplified   
		mLanguages.add("zh-TW");//      		Chinese Traditional   
		mLanguages.add("ko");//      			Korean      
		mLanguages.add("lv");//      			Latvian     
		mLanguages.add("lt");//      			Lithuanian  
		mLanguages.add("no");//      			Norwegian   
		mLanguages.add("pt");//      			Portuguese  
		mLanguages.add("pl");//      			Polish      
		mLanguages.add("ro");//      			Romanian    
		mLanguages.add("ru");//      			Russian     
		mLanguages.add("sk");//      			Slovak      
		mLanguages.add("sl");//      			Slovenian   
		mLanguages.add("es");//      			Spanish     
		mLanguages.add("cs");//      			Czech       
		mLanguages.add("tr");//      			Turkish     
		mLanguages.add("de");//      			German      
		mLanguages.add("hu");//      			Hungarian 	

		return mLanguages;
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

	/** 
	 * Creates the query URL using the site: operator for the domain name.
	 * @return an URL request to a search with the target option
	 * @param domainName the domain to search on
	 **/	
	public URL GetSearchTargetQuery(String domainName)
		throws MalformedURLException
	{
		// The domain is appended unencoded after site%3A, which is an encoded "site:".
		String url = "http://google.interia.pl/szukaj?q=site%3A"+domainName+"&s=szukaj&w=sw&szukaj=";
		
		return new URL(url);
	}

}
