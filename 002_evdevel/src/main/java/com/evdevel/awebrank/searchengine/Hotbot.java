package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/*
 * This class provides Hotbot (Lycos group) search engine related resources
 */

public class Hotbot extends SearchEngine implements
   ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
   ISearchEngineParser, ISubmitter
{
   //Constants

	//Number of results per page
	private static final int kDefaultResultsPerPage = 10;
	
   // Store regular expresions for the locale
   private Hashtable mRegExResults;
	
	private static final String kName= "Hotbot Engines";
   //Search engine icon name
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/hotbot.gif";
   
	//Regular expression patterns
	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	private static Pattern mNextRegExUK;
	private static Pattern mNextRegExDE;

	//Results number regular expressions for various Hotbot localized versions
	private static final String kNoResultsRegExUS = "[(]Showing\\s+Results\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)[)]";
	private static Pattern mNoResultsRegExUS;
	private static final String kNoResultsRegExUK = "Showing\\s+Results\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)</";
	private static Pattern mNoResultsRegExUK;
	private static final String kNoResultsRegExDE = "Treffer\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)</";
	private static Pattern mNoResultsRegExDE;
	private static final String kNoResultsRegExFR = "ltats\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)</";
	private static Pattern mNoResultsRegExFR;
	private static final String kNoResultsRegExNL = "Resultaten\\s+tonen\\s+\\d+\\s+-\\s+\\d+\\s+/\\s+(.*?)</div>";
	private static Pattern mNoResultsRegExNL;
	private static final String kNoResultsRegExES = "Mostrar\\s+Resultados\\s+\\d+\\s+-\\s+\\d+\\s+/\\s+(.*?)</";
	private static Pattern mNoResultsRegExES;
	
	//Next page regular expression for the Spanish search engine
	private static final String kESNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"nav\">Siguiente";
	private static Pattern mESNextRegEx;
	
	// Regular expression pattern used by all localized Hotbot search engines
	private static Pattern mRegExCommons;

	//Spanish search engine name; Spanish URL are parsed differently
	private static final String kSpainSEName = "Hotbot.es";
   
   
   //Constructor
   public Hotbot ()
   {
     //Initialize hashtable with translations;
	InitHashRegEx();
    
    //Build search engine list
    AddSubSearchEngine("Hotbot","com/evdevel/awebrank/searchengine/hotbot.gif","en","us",false,false,"gen");
	AddSubSearchEngine("Hotbot.co.uk","com/evdevel/awebrank/searchengine/uk.gif","en","uk",false,false,"gen");
	AddSubSearchEngine("Hotbot.fr","com/evdevel/awebrank/searchengine/fr.gif","fr","fr",false,false,"gen");
	AddSubSearchEngine("Hotbot.de","com/evdevel/awebrank/searchengine/de.gif","de","de",false,false,"gen");
	AddSubSearchEngine("Hotbot.nl","com/evdevel/awebrank/searchengine/nl.gif","nl","nl",false,false,"gen");
	AddSubSearchEngine("Hotbot.es","com/evdevel/awebrank/searchengine/es.gif","es","es",false,false,"gen");
   }
   
/**
	 * Returns search engines display name.
	 */
	public String GetDisplayName(String aSearchEngine)
  {
    String displayName = null;
    
    // The display name is the first word of kName, or the rest of it when kName starts with a
    // space.
    if (kName.startsWith(" "))
      displayName = kName.substring(1);
    else
      displayName = kName.substring(0,kName.indexOf(" "));
 
    // Only dotted, localized names get a country-qualified name; the plain name is returned
    // unchanged.
    if (aSearchEngine.indexOf(".") != -1)
      displayName = GetDisplayName(displayName,GetCountry(aSearchEngine)[0]);
    else
      displayName = aSearchEngine;
     
    return displayName;
  }
	
	/**
	 * Returns engines category (eg "gen")
	 */
	public String GetCategory(String aSearchEngine)
	{
	  // An engine name not in mProperties makes this and the following getters throw
	  // NullPointerException.
	  SearchEngineProperties prop = mProperties.get(aSearchEngine);
	  return prop.getCategory();
	}
		
	/**
	 * Returns engines language (eg de,..)
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
	  SearchEngineProperties prop = mProperties.get(aSearchEngine);
	  return prop.getLanguage();
	}
	
	
	/**
	 * Returns engines country (eg uk,..)
	 */
	public String[] GetCountry(String aSearchEngine)
	{
	  SearchEngineProperties prop = mProperties.get(aSearchEngine);
	  return prop.getCountry();
	}
	
	/**
	 * Returns weather engine searches in country
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
	  SearchEngineProperties prop = mProperties.get(aSearchEngine);
	  return prop.isSearchInCountry();
	}
	
	/**
	 * Returns weather engine searches in Language
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
	  SearchEngineProperties prop = mProperties.get(aSearchEngine);
	  return prop.isSearchInLanguage();
	}


	/*
	 * Returns sub search engines list that this class provides
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from mImagePaths keys, so its order follows Hashtable iteration
		// rather than registration order.
		if (mSubSearchEngineList == null)
		{
			//Populate the sub search engines list with keys from image hashtable
			mSubSearchEngineList = new ArrayList();
		
			Enumeration en = mImagePaths.keys ();
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * Builds query URL
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		//Construct the first page URL
		URL url = GetQueryURL(aQuery,0, aCountry);
		
		// GetQueryURL never returns null in the shown code, but an unmatched country leaves its
		// url null and new URL then throws MalformedURLException.
		if (url == null) return null;
		
		String str = url.toString();
		
		// The default engine numbers pages from 1 in a "page" parameter, while localized engines
		// take a zero-based "pag"; page 3 gives "&page=3" here but "&pag=2" elsewhere.
		if (aCountry.compareTo("Hotbot") == 0)
		{
			//Hotbot
			str += "&page=" + aPageNumber;
		}
		else	
		{
			//Localized country
			str += "&pag=" + (aPageNumber-1);
		}
		
		return new URL(str);
	}

	/*
	 * Get the page a given Query position would displayed in
	 */
	public int GetPageAproximationForPosition(int aPosition)
	
	{
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
	}
	
	/**
	 * Builds query URL
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// The query text is always UTF-8 percent-encoded, matching the enc=utf-8 parameter sent to
		// the localized engines.
		String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");

	   String url = null;
		if (aCountry.compareTo("Hotbot")==0)
		{
			url = "http://www.hotbot.com/";
		
			if (aPageNumber == 0)
			{
				url += "?query=" + query + "&ps=&loc=searchbox&tab=web&mode=search&currProv=yahoo";
			}
			else
			{
				// Pages after the first reuse the link scraped by the last ExtractURLsFromPage
				// call, so pages must be fetched in order on the same instance.
				url = mNextPageURL;
			}
		}
		else
		if (aCountry.compareTo("Hotbot.co.uk")==0)
		{
			url = "http://search.hotbot.co.uk";
		
			if (aPageNumber == 0)
			{
				url += "/cgi-bin/pursuit?query=" + query + "&cat=hb_loc&enc=utf-8&SITE=uk&command="; 
			}
			else
			{
				url = mNextPageURL;
			}
		}
		else
		if (aCountry.compareTo("Hotbot.fr")==0)
		{
			url = "http://search.hotbot.fr";
		
			if (aPageNumber == 0)
			{
			url += "/cgi-bin/pursuit?SITE=fr&cat=hb_loc&enc=utf-8&query=" + query;
			}
			else
			{
				url = mNextPageURL;
			}
		} 
		else
		if (aCountry.compareTo("Hotbot.de")==0)
		{
			url = "http://search.hotbot.de";
		
			if (aPageNumber == 0)
			{
				url += "/cgi-bin/pursuit?query=" + query + "&cat=hb_loc&enc=utf-8&SITE=de&command="; 
			}
			else
			{
				url = mNextPageURL;
			}
		}
		else
		if (aCountry.compareTo("Hotbot.nl")==0)
		{
			url = "http://search.hotbot.nl";
		
			if (aPageNumber == 0)
			{
				url += "/cgi-bin/pursuit?query=" + query + "&cat=hb_loc&enc=utf-8&SITE=nl&command=";
			}
			else
			{
				url = mNextPageURL;
			}
		}
		else if(aCountry.equals(kSpainSEName))
		  {
			/*
			 * Requests look like in the following example:
			 * http://search.hotbot.es/cgi-bin/pursuit?CO=AccswwHB&CP=www&MG=HB&SITE_SKIN=es&nh=10&cat=hb&enc=utf-8&SITE=es&enc=utf-8&query=ghx%2B+%2C&command=quick_%2B
			 */
		    if(aPageNumber==0){
		      url="http://search.hotbot.es/cgi-bin/pursuit?query=";
		      url=url+query;
		      url=url+"&cat=hb_loc&enc=utf-8&SITE=es&command="; 
		    }
		    else{
		      url=mNextPageURL;
		    }
		  }
		
		// An engine name matching none of the branches reaches here with url still null.
		return new URL(url);
	}
	
	/**
	 * Extracts search engine results from a given page content
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
		throws Exception
	{
		//Use different regular expressions for localized search engines
		Pattern pattern = GetHashRegExResults(aSEName);
		
		Matcher matcher = pattern.matcher(aPage);
		
		String noResults = null;
		
		// Only the first match is used; a page without the count banner is reported as "0" results
		// rather than failing.
		if (matcher.find())
		{
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
		}
		else return "0";
		
		return noResults;
	}
	
	/**
	 * Extracts URL from page content and updates the URL list and the next page URL
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	  throws Exception
	{
	   GetURLsFromPage(aPage,aResult, aSEName);
	   // The next link is stored before the last-page test so the following GetQueryURL call with
	   // a page above zero can reuse it.
	   mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	
	/**
	 * Returns this class name
	 */
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		// A null country yields the group icon instead of a per-engine flag.
		if (aCountry == null)
		{
			// For default return base class icon
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			
			return mImage;
		}
		else
		{
			String path = mImagePaths.get(aCountry);
			
			// Icons are loaded once per country and cached in mImageObjects.
			ImageIcon image = mImageObjects.get(aCountry);

			if (image == null)
			{
				image = GetImageIcon(path);	
				mImageObjects.put(aCountry,image);
			}
			
			return image;
		}
	}
	
	/**
	 * Returns the encoding used by this search engine
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
/**
 * Create an Hashtable with translation for Hotbot localized versions regarding regular expressions
 * describing results number for each version
 */
	private void InitHashRegEx()
	{
		// Keys are the country codes passed to AddSubSearchEngine in the constructor, so every
		// registered engine has a count pattern.
		mRegExResults = new Hashtable();
		mRegExResults.put("us",GetNoResultsRegExUSPattern());
		mRegExResults.put("uk",GetNoResultsRegExUKPattern());
		mRegExResults.put("de",GetNoResultsRegExDEPattern());
		mRegExResults.put("fr",GetNoResultsRegExFRPattern());
		mRegExResults.put("nl",GetNoResultsRegExNLPattern());
		mRegExResults.put("es",GetNoResultsRegExESPattern());
	}

	public Pattern GetHashRegExResults(String aSearchEngineName)
	{
		String country = null;
		
		//Select engine's country
		if (aSearchEngineName.indexOf(".") != -1)
		  country = GetCountry(aSearchEngineName)[0];
		else country = "us";
		
		//Get the corresponding pattern
		Pattern result = (Pattern) mRegExResults.get(country);
		
		//If no direct match, use US pattern
		if (result == null) return (Pattern)mRegExResults.get("us");
		else return result;
	}
	
	/*
	 * Returns specified search engine icon path
	 */
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

/*
 * Extract the next page URL
 */
	public String GetNext(String aPage, String aSearchEngineName)
	  throws Exception
	{
		String nextUrl=null;
		if (aSearchEngineName.compareTo("Hotbot")==0)
		{
			nextUrl = GetNextWithPrefix("http://www.hotbot.com/",
				LastPage(aPage,GetNextRegExPattern()));
			return nextUrl;
		}
		else if (aSearchEngineName.compareTo("Hotbot.co.uk")==0)
		{
			nextUrl = GetNextWithPrefix("http://search.hotbot.co.uk",
				LastPage(aPage,GetNextRegExUKPattern()));
			return nextUrl;
		}
		else if (aSearchEngineName.compareTo("Hotbot.fr")==0)
		{
			// The French and Dutch engines share the UK pattern, which also accepts their
			// localized "next" link texts.
			nextUrl = GetNextWithPrefix("http://search.hotbot.fr",
				LastPage(aPage,GetNextRegExUKPattern()));
			return nextUrl;
		}
		else if (aSearchEngineName.compareTo("Hotbot.de")==0)
		{
			nextUrl = GetNextWithPrefix("http://search.hotbot.de",
				LastPage(aPage,GetNextRegExDEPattern()));
			return nextUrl;
		}
		else if (aSearchEngineName.compareTo("Hotbot.nl")==0)
		{
			nextUrl = GetNextWithPrefix("http://search.hotbot.nl",
				LastPage(aPage,GetNextRegExUKPattern()));
			return nextUrl;
		}
		else if(aSearchEngineName.equals(kSpainSEName))
		  {
		    nextUrl=GetNextWithPrefix("http://search.hotbot.es",
		      			      LastPage(aPage,GetESNextRegExPattern()));
		    return nextUrl;
		  }
		// Unknown engine names get an empty next link instead of null.
		return "";
	}
	
	/*
	 * Extract search result URLs and add then to URL list
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	  throws Exception
	{
	  // Only the default engine lists results through the mouse-over pattern; all localized
	  // engines share the common pattern.
	  if(aSEName.equals("Hotbot")){
	    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	  }
	  else{
	    GetURLs(aResult, aPage, GetRegExPatternCommons(), "UTF-8");
	  }
	}

/*
 * Returns weather supplied URL is the last page
 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
	  throws Exception
	{
		return IsLastPage(aResultSize,aNextPageURL);
	}

/* (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISubmitter#GetSubmissionURL(java.lang.String)
 */
public String GetSubmissionURL(String aSubSearchEngineName) {
	return "http://insite.lycos.com/";
}

/* (non-Javadoc)
 * @see com.evdevel.awebrank.searchengine.ISubmitter#GetGroupParent(java.lang.String)
 */
public String GetGroupParent(String aSubSearchEngineName) {
	return "Lycos";
}

public String GetDescriptionURL(String aSearchEngineName){
  return "hotbot.html";
}

/**
 * Returns the image file name of this search engine
 */
public String GetImageURL(String aSearchEngineName){
	return "hotbot.gif";
}

/**
 * Returns regular expression patter for Hotbot
 */
private Pattern GetRegExPattern()
{
	// The patterns are compiled lazily into static fields and shared by all instances; the check
	// is not synchronized, so two threads may each compile one.
	if (mRegEx == null)
	{
		mRegEx = Pattern.compile("onmouseover=\"return\\s+sb\\('(.*?)'\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
	
	return mRegEx;
}

/**
 * Returns next page regular expression patter for Hotbot
 */
private Pattern GetNextRegExPattern()
{
	if (mNextRegEx == null)
	{
		// The leading "<html.*" is greedy under DOTALL, so the last "Next" link on the page is
		// captured.
		mNextRegEx = Pattern.compile("<html.*<a\\s+href\\s*=\\s*\"(.*?)\">(?:\\s+|<strong>)Next(?:\\s+|</strong>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
	
	return mNextRegEx;
}

/**
 * Returns next page regular expression patter for the UK, French and Dutch Hotbot
 */
private Pattern GetNextRegExUKPattern()
{
	if (mNextRegExUK == null)
	{
		mNextRegExUK = Pattern.compile("<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>(?:Forward|Suivant|Verder)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
	
	return mNextRegExUK;
}

/**
 * Returns next page regular expression patter for German Hotbot
 */
private Pattern GetNextRegExDEPattern()
{
	if (mNextRegExDE == null)
	{
		// The capture group is greedy too, so it stretches to the last quote before the German
		// "next" text.
		mNextRegExDE = Pattern.compile("<html.*href=\"(.*)\"\\s+.*(?:Vorw&auml;rts)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
	
	return mNextRegExDE;
}
	private Pattern GetNoResultsRegExUSPattern()
	{
		if (mNoResultsRegExUS == null)
		{
			mNoResultsRegExUS = Pattern.compile(kNoResultsRegExUS, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);		
		}
		
		return mNoResultsRegExUS;
	}
	
	private Pattern GetNoResultsRegExUKPattern()
	{
		if (mNoResultsRegExUK == null)
		{
			mNoResultsRegExUK = Pattern.compile(kNoResultsRegExUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);		
		}
		
		return mNoResultsRegExUK;
	}
	
	private Pattern GetNoResultsRegExDEPattern()
	{
		if (mNoResultsRegExDE == null)
		{
			mNoResultsRegExDE = Pattern.compile(kNoResultsRegExDE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);		
		}
		
		return mNoResultsRegExDE;
	}
	
	private Pattern GetNoResultsRegExFRPattern()
	{
		if (mNoResultsRegExFR == null)
		{
			mNoResultsRegExFR = Pattern.compile(kNoResultsRegExFR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);		
		}
		
		return mNoResultsRegExFR;
	}
	
	private Pattern GetNoResultsRegExNLPattern()
	{
		if (mNoResultsRegExNL == null)
		{
			mNoResultsRegExNL = Pattern.compile(kNoResultsRegExNL, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);		
		}
		
		return mNoResultsRegExNL;
	}
	
	private Pattern GetNoResultsRegExESPattern()
	{
		if (mNoResultsRegExES == null)
		{
			mNoResultsRegExES = Pattern.compile(kNoResultsRegExES, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);		
		}
		
		return mNoResultsRegExES;
	}
	/**
	 * Returns regular expression patter for Spanish Hotbot
	 */
	private Pattern GetESNextRegExPattern()
	{
		if (mESNextRegEx == null)
		  {
		    mESNextRegEx = Pattern.compile(kESNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		  }
	
		return mESNextRegEx;
	}
	/**
	 * Returns regular expression patter for all the other Hotbot search engines
	 */
	private Pattern GetRegExPatternCommons()
	{
		if (mRegExCommons == null)
		{
			// The optional prefixes skip redirect and tracking wrappers so that group 1 holds the
			// target address, ending at the first "&amp;", quote or encoded question mark.
			mRegExCommons = Pattern.compile("\\d+(?:[.]|\\s*)(?:&nbsp;\\s*|&#\\d+;</span>)*\\s*<a\\s+href\\s*=\\s*\"(?:http://\\S+[.](?:wc[.]ask|msn|looksmart|inktomi|yahoo|netbooster|ask)[.]\\S+(?:[|]|=[|]|g[?]|url=|u=|u[%]3d|/[*]|%26RURL%3D))*(?:http://\\S+[.](?:decideinteractive)[.]\\S+(?:e[%]25253F))*(.*?)(?:[&]amp;|\"|[%]253f)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
		}
		
		return mRegExCommons;
	}
}
