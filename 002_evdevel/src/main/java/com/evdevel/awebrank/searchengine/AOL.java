/*
 * Builds search-request URLs for AOL's country sites and a sponsored-results variant, then scrapes
 * the returned HTML with regular expressions for result links, the total hit count and the
 * next-page link. A caller gets the page-0 URL from GetQueryURL and passes each fetched page to
 * ExtractURLsFromPage. That method appends links to the caller's list and stores the next-page
 * link in mNextPageURL. GetQueryURL returns that stored link for any page other than 0, so pages
 * must be fetched in order. Almost every method branches on the sub-engine names registered in the
 * constructor. All compiled patterns are static, compiled on first use and shared by every
 * instance.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 *  Title: AOL
 * Description: Class used to communicate with aol search engines
 * www.aol.com, www.aol.co.uk, www.aol.de, www.aol.ca, www.aol.com.au
 *
 */
public class AOL extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
	/**
	 * Page size used to turn a page number into the UK first/last and French offset parameters,
	 * and to estimate a page from a rank position.
	 */
	private final static int kDefaultResultsPerPage = 10;
	/**
	 * Captures the query parameter's value in a next-page link, up to the following '&'. The
	 * Australian and Canadian branches of GetNext use it to re-encode the keyword.
	 */
	private final static String kRegExKWEncoded = "\\S+query=(.*?)&\\S+";
	private static Pattern mRegExKWEncoded;
	
	/**
	 * GetDisplayName1 uses the text before the first space of this name as the base display name.
	 */
	private final static String kName = "AOL Engines";
	private final static String kImagePathAol = "com/evdevel/awebrank/searchengine/aol.gif";

	/**
	 * Each Pattern field starts null and is compiled by its getter on first use. Being static, one
	 * compiled copy serves all instances.
	 */
	static private Pattern mRegEx;
	static private Pattern mNextRegEx;
	static private Pattern mRegExUK;
	static private Pattern mNextRegExUK;
	static private Pattern mRegExUKOmitSponsored;
	static private Pattern mRegExDE;
	static private Pattern mRegExMX;
	static private Pattern mNextRegExDE;
	static private Pattern mRegExFR;
	static private Pattern mNextRegExFR;
	static private Pattern mNextRegExMX;
	static private Pattern mNoResultsRegEx;
	static private Pattern mNoResultsRegExUK;
	static private Pattern mNoResultsRegExFR;
	static private Pattern mNoResultsRegExMX;
	static private Pattern mNoResultsRegExDE;
	static private Pattern mUrlsFromPageAOL;
	static private Pattern mUrlsFromPageAOLDE;

	// Patterns for Australia AOL support
	private final static String kRegExAU="<li\\s+about=\"r\\d+\">\\s*<a\\s+class=\"[^\"]*?\"\\s+href=\"\\S+&amp;clickedItemURN=(.*?)&amp;[^\"]*?\"";
	static private Pattern mRegExAU;
	/**
	 * The greedy leading <html.* makes the match settle on the last "Next" link in the page and
	 * capture its href.
	 */
	private final static String kNextRegExAU="<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Next";
	static private Pattern mNextRegExAU;
	/**
	 * Captures the bold hit count that follows "of about".
	 */
	private final static String kNoRegExAU="of\\s+about\\s+<b>(.*?)</b>";
	static private Pattern mNoRegExAU;

	// Patterns for Canada AOL support
	private final static String kRegExCA="<li\\s+about=\"r\\d+\">\\s*<a\\s+class=\"[^\"]*?\"(?:[^\"]*?)href=\"\\S+&amp;clickedItemURN=(.*?)&amp;";
	static private Pattern mRegExCA;
	/**
	 * Captures the total after "page N of" inside the webInfo span.
	 */
	private final static String kNoRegExCA="<span\\s+class=\"webInfo\">page&nbsp;\\d+\\s+of\\s+&nbsp;(.*?)</span>";
	static private Pattern mNoRegExCA;
	
	/**
	 * Result-item pattern for the Indian site; the capture is the clickedItemURN value up to
	 * &amp;.
	 */
	private final static String kRegExIN = "<li\\s+about=\"r\\d+\">\\s+<a\\s+class=\"[^\"]*?\"\\s+href=[^>]*?clickedItemURN=(.*?)&amp;[^\"]*?\"";
	static private Pattern mRegExIN;
	
	/**
	 * Captures the displayed URL text of each pdurl span, with or without the twoLineSL class.
	 */
	private final static String kRegExSpons="<span\\s+class=\"pdurl\\s+(?:twoLineSL)*\"\\s+property=\"f\\:durl\">(.*?)</span>";
	static private Pattern mRegExSpons;
	
	/**
	 * Maps a country code to its hit-count pattern. InitHashRegEx fills it and GetHashRegExResults
	 * reads it.
	 */
	static private Hashtable mRegExResults;

	private final static String kAUURL="http://search.aol.com.au/aol/";
	private final static String kFRURL="http://www.recherche.aol.fr/";
	private final static String kCAURL="http://search.aol.ca/aol/";	
	private final static String kDEURL="http://suche.aol.de/aol/";
	private final static String kMXURL="http://search.aol.com.mx/aol/";
	private final static String kINURL="http://search.aol.in/aol/";
	
	private final static String kAOLIn="AOL.in";
		
	/**
	 * Rebuilds the shared hit-count table, then registers each sub-engine with an image path,
	 * language code, country code, two flags and a category. The names given here are the keys
	 * that the branching methods compare against.
	 */
	public AOL()
	{
		InitHashRegEx();

		AddSubSearchEngine("AOL", kImagePathAol,"en","us",false,false,"gen");
		AddSubSearchEngine("AOL.co.uk", "com/evdevel/awebrank/searchengine/uk.gif","en","uk",true,false,"gen");
		AddSubSearchEngine("AOL.de", "com/evdevel/awebrank/searchengine/de.gif","de","de",true,true,"gen");
		AddSubSearchEngine("AOL.fr", "com/evdevel/awebrank/searchengine/fr.gif","fr","fr",true,true,"gen");
		AddSubSearchEngine("AOL.com.mx", "com/evdevel/awebrank/searchengine/mx.gif","es","mx",true,true,"gen");
		AddSubSearchEngine("AOL.com.au","com/evdevel/awebrank/searchengine/au.gif","en","au",true,false,"gen");
		AddSubSearchEngine("AOL.ca", "com/evdevel/awebrank/searchengine/ca.gif","en","ca",true,false,"gen");
		// The sponsored variant reuses the US image, language and country. It is the only entry
		// with category "ppp".
		AddSubSearchEngine("AOL.spons", kImagePathAol,"en","us",false,false,"ppp");
		AddSubSearchEngine(kAOLIn, "com/evdevel/awebrank/searchengine/in.gif","en","in",true,false,"gen");
		
	}
	
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.getCategory();	
	}
	
	public void Init()
	{
		InitCountryLanguage(mImagePaths,mProperties);
	}

	public URL GetQueryURL1( Query aQuery , int aPageNumber, String aCountry)
													throws MalformedURLException, UnsupportedEncodingException
	{
		// Resolves aCountry into a sub-engine name and search option. Without a match, the name is
		// used as given with option 0.
		SENameOption senameoption=GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURL(aQuery,aPageNumber,senameoption==null ? aCountry : senameoption.mSEName,senameoption==null ? 0 : senameoption.mOption);
	}


	public URL GetQueryURLForPageN1( Query aQuery , int aPageNumber, String aCountry) 
																throws MalformedURLException, UnsupportedEncodingException
	{
		SearchEngine.SENameOption senameoption=GetSearchEngineNameAndSearchOption(aCountry);
		
		return GetQueryURLForPageN(aQuery, aPageNumber, senameoption==null?aCountry : senameoption.mSEName,senameoption==null ? 0 : senameoption.mOption);
	}


	public String GetNext1(String aPage,String aCountry) throws Exception
	{
		// The incoming name is first mapped through GetSearchEngineName; the next two wrappers do
		// the same.
		return GetNext(aPage,GetSearchEngineName(aCountry)  );
	}


	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage,GetSearchEngineName(aSEName));
	}


	public void GetURLsFromPage1(String aPage, ArrayList aResult,String aSEName) throws Exception
	{
		GetURLsFromPage(aPage,aResult,GetSearchEngineName(aSEName));
	}
	
	public String GetDisplayName( String aSearchEngine)
	{
		String displayName=GetDisplayName1( aSearchEngine );

		// The sponsored variant gets a fixed label. Every other name gets the base from
		// GetDisplayName1, decorated with its first language and country codes.
		if( aSearchEngine.equals("AOL.spons"))
		{
			return "AOL Sponsored Results";
		}

		return AddLanguageCountryToDisplayName(displayName,aSearchEngine,GetLanguage(aSearchEngine)[0],GetCountry(aSearchEngine)[0]);
	}
	
	public String GetDisplayName1( String aSearchEngine )
	{
		String displayName=null;

		// kName has no leading space, so the else branch runs and yields "AOL".
		if( kName.startsWith( " " ))
		{
			displayName=kName.substring( 1 );
		}
		else
		{
			displayName=kName.substring( 0 , kName.indexOf( " " ));
		}
				
		// A dotted name such as AOL.de is built from "AOL" and its country code by the inherited
		// two-argument GetDisplayName. The undotted US name is returned unchanged.
		if( aSearchEngine.indexOf( "." )!=-1 )
			displayName=GetDisplayName( displayName , GetCountry( aSearchEngine )[0] );
		else
			displayName=aSearchEngine;
			
		return displayName;
	}

	public String[] GetLanguage( String aSearchEngine )
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.getLanguage();	
	}
	
	public String[] GetCountry( String aSearchEngine )
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.getCountry();	
	}
	
	public boolean GetSearchInCountry( String aSearchEngine)
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();	
	}

	public boolean GetSearchInLanguage( String aSearchEngine)
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();	
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the image-path keys, so names added afterwards are not listed. The order
		// follows Hashtable enumeration, not registration order.
		if( mSubSearchEngineList == null )
		{
			mSubSearchEngineList = new ArrayList();
		
			Enumeration en = mImagePaths.keys();
		
			while( en.hasMoreElements() )
				mSubSearchEngineList.add( en.nextElement() );
		}

		return mSubSearchEngineList;
	}
	
	/**
	 * Returns the pattern used to extract the number of results for the given search engine
	 * (falls back to the US pattern)
	 * @param aSearchEngineName name of the sub search engine
	 * @return pattern extracting the number of results
	 */
	public Pattern GetHashRegExResults(String aSearchEngineName)
	{
		String country=null;

		// Example: "AOL" has no dot and maps to "us". "AOL.spons" has a dot and its country is
		// "us". "AOL.in" has country "in", which is absent from the table, so the null check below
		// falls back to the US pattern.
		if( aSearchEngineName.indexOf( "." )!=-1 )
			country=GetCountry( aSearchEngineName )[0];
		else
			country="us";

		Pattern result=(Pattern)mRegExResults.get(country);

		if( result==null )
		{
			return (Pattern)mRegExResults.get("us");
		}

		return result;
	}

	private void InitHashRegEx()
	{
		// The static table is rebuilt on each construction, while the patterns in it come from the
		// caching getters.
		mRegExResults=new Hashtable();
		mRegExResults.put("us",GetNoResultsRegExPattern());
		mRegExResults.put("uk",GetNoResultsRegExUKPattern());
		mRegExResults.put("fr",GetNoResultsRegExFRPattern());
		mRegExResults.put("de",GetNoResultsRegExDEPattern());
		mRegExResults.put("mx",GetNoResultsRegExMXPattern());
		mRegExResults.put("mx",GetNoResultsRegExMXPattern());
		mRegExResults.put("au",GetNoResultsRegExAUPattern());
		mRegExResults.put("ca",GetNoResultsRegExCAPattern());
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException 
	{								  					
		int option=GetSECountryLanguageOption(this,aCountry);
		return GetQueryURLForPageN( aQuery,aPageNumber,aCountry ,option);
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,String aCountry, int aOption)	throws MalformedURLException, UnsupportedEncodingException 
	{								  					
		// Always builds the fresh page-0 URL, so this method does not depend on mNextPageURL.
		URL url = GetQueryURL(aQuery, 0,aCountry, aOption);
		if( url == null )
			return null;
		
		// A page number of 0 or below returns the first-page URL untouched.
		if (aPageNumber <=0) 
			return url;
		
		String str = url.toString();		
		
		// Every later page gets a page parameter, and then the site-specific parameters below.
		str+="&page="+aPageNumber;
		
		if( aCountry.compareTo( "AOL" )==0 || aCountry.compareTo( "AOL.ca" )==0 || aCountry.compareTo( "AOL.spons" )==0)
        	str += "&page=" + aPageNumber;
		else if( aCountry.compareTo( "AOL.co.uk" )==0 )
		{
        	// UK page 3 gives first = 3*10 - 9 = 21 and last = 3*10 = 30.
        	str += "&first=" + (((aPageNumber) * kDefaultResultsPerPage) - (kDefaultResultsPerPage - 1));
			str += "&last=" + (aPageNumber * kDefaultResultsPerPage);
		}
		else if( aCountry.compareTo( "AOL.de" ) == 0 )
		{
        	// The German site takes the page number itself.
        	str += "&cpi=" + aPageNumber;
		}
		else if( aCountry.compareTo( "AOL.fr" ) == 0 )
		{
        	// The French offset is zero-based: page 3 gives s=20 and page 1 gives s=0.
        	str += "&s=" + (aPageNumber - 1) * kDefaultResultsPerPage;
		}

		return new URL(str);
	}
	
	public int GetPageAproximationForPosition(int aPosition) //gives an approximation of pageNumber based on SearchEngine
	{
		// Delegates to the inherited estimate, using the page size of 10.
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
	}
	
    public URL GetQueryURL( Query aQuery , int aPageNumber,String aCountry)
    								throws MalformedURLException, UnsupportedEncodingException
	{
		int option=GetSECountryLanguageOption(this,aCountry);
		return GetQueryURL(aQuery,aPageNumber,aCountry,option);
	}
    
    public URL GetQueryURL( Query aQuery , int aPageNumber,String aCountry,int aOption)
    								throws MalformedURLException, UnsupportedEncodingException
	{
    	String query=null;

		// The US, UK, French, Canadian, sponsored, Australian and Indian names get UTF-8 keywords.
		// The German and Mexican sites, and any other name, get ISO-8859-1.
		if(aCountry.compareTo("AOL.fr")==0 || aCountry.compareTo("AOL")==0 || 
		   aCountry.compareTo("AOL.co.uk")==0 || aCountry.compareTo("AOL.ca")==0 || 
		   aCountry.compareTo("AOL.spons")==0 || aCountry.startsWith("AOL.com.au") ||
		   aCountry.startsWith("AOL.in"))
    		query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
    	else
    		query = URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");

    	String url=null;

    	// Only page 0 builds a URL. Any other number returns the link stored by the last
    	// ExtractURLsFromPage call, so that call must come first.
    	if (aPageNumber == 0)
		{
			if( aCountry.compareTo( "AOL" )==0 || aCountry.compareTo("AOL.spons" ) ==0) //US search engine
			{
				url="http://search.aol.com/aol/";
		    	url+= "search?query=" + query;
			}
			else if (aCountry.compareTo("AOL.co.uk") == 0)
			{
				url="http://search.aol.co.uk/";
		    	url+= "aol/search?query=" + query;

		    	// Option 2 restricts the UK search to the country; other options add nothing.
		    	if (aOption==2)
					url+= "&restrict=countryUK";
			}
			else if (aCountry.compareTo("AOL.de") == 0)
			{
				url=kDEURL+"search?invocationType=topsearchbox.search&query=";
				
				// Option 0 leaves rp empty, 1 restricts by language and 2 by country. The other
				// sites follow the same numbering with their own codes.
				if(aOption==0)
			    	url += query+"&rp=";
			    else if(aOption==1)
			   		url += query+"&rp=lang_de";
			    else if(aOption==2)
        			url += query+"&rp=countryDE";
			}
			else if (aCountry.compareTo("AOL.fr") == 0)
			{
				url=kFRURL;

				url +="aol/search?invocationType=topsearchbox.search&query="+query;
			    
				if(aOption==1)
			    	url += "&rp=lang_fr";
			    else if(aOption==2)
        			url += "&rp=countryFR";
			}
			else if (aCountry.compareTo("AOL.com.mx") == 0)
			{
				url=kMXURL;
			    
				if(aOption==0)
			    	url += "search?invocationType=aolcomsearch-mexico&query="+query+"&do=Buscar&lr=lang_en&rp=";
			    else if(aOption==1)
			   		url += "search?invocationType=topsearchbox.search&query="+query+"&rp=lang_es";
			    else if(aOption==2)
        			url += "search?invocationType=topsearchbox.search&query="+query+"&rp=countryMX";
			}
			else if (aCountry.equals("AOL.com.au"))
			{
				url=kAUURL;

				// On the Australian, Canadian and Indian sites, only options 0 and 2 have a
				// branch. Any other option leaves url null here.
				if(aOption==0)
			    	url+="search?invocationType=topsearchbox&query="+query+"&rp=";
			    else if(aOption==2)
        			url+="search?invocationType=topsearchbox.search&query="+query+"&rp=countryAU";
			}
            else if(aCountry.equals("AOL.ca"))
            {
				url=kCAURL;

				if(aOption==0)
    	        	url+="search?&query="+query;
				else if(aOption==2)
					url+="search?invocationType=topsearchbox.search&query="+query+"&rp=countryCA";
			}
            else if(aCountry.equals(kAOLIn))
            {
				url=kINURL;

				if(aOption==0)
    	        	url+="search?query="+query+"&cr=";
				else if(aOption==2)
					url+="search?invocationType=topsearchbox.search&query="+query+"&rp=countryIN";
			}
    	}
    	else
    		url=mNextPageURL;

    	return new URL(url);       
	}

	public String ExtractResultsFromPage( String aPage,String aSEName ) throws Exception
	{
		// AOL Pattern
		Pattern pattern=GetHashRegExResults(aSEName);

	  	Matcher matcher = pattern.matcher(aPage);
        String results = null;
        
        boolean found=false;

        // Only the first match counts, and its text is normalised by the inherited
        // GetSearchResults.
        if (matcher.find())
        {
        	results = matcher.group(1);
        	found=true;

			results = GetSearchResults(results);
        }
        
		if( found )
			return results; 

		// A page with no match reports zero hits as the string "0".
		return "0";
	}

	public boolean ExtractURLsFromPage( String aPage , ArrayList aResult , String aSEName ) throws Exception
	{
		// The size before extraction lets IsLastPage tell whether this page added any links.
		int previousSize = aResult.size();
		GetURLsFromPage( aPage , aResult, aSEName );

        // Stored for GetQueryURL, which returns it for every page number above 0.
        mNextPageURL = GetNext( aPage,aSEName );

		return IsLastPage(aResult.size(), mNextPageURL,aSEName , aResult.size() > previousSize);
    }

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage( String aCountry )
	{
		if( aCountry == null )
		{
			// A null country returns the default icon, loaded once and cached.
			if( mImage == null )
				mImage = GetImageIcon( kImagePathAol );
			
			return mImage;
		}
		else
		{

			// Icons for named sub-engines are loaded from their registered path and cached per
			// name in mImageObjects.
			String path = mImagePaths.get( aCountry );
			ImageIcon image=mImageObjects.get( aCountry );

			if( image == null )
			{
				image = GetImageIcon( path );
				mImageObjects.put( aCountry, image );
			}
					
			return image;
		}
	}

	public String GetEncoding()
	{
		// One fixed encoding is reported for every sub-engine.
		return "ISO-8859-1";
	}

	public String GetImageName( String aSearchEngine )
	{
		return mImagePaths.get( aSearchEngine );
	}
	
	public String GetNext( String aPage,String aSearchEngineName ) throws Exception
	{
		String nextUrl=null;

		// Each branch finds the next link with its site's pattern through the inherited LastPage,
		// then prefixes the site's base with GetNextWithPrefix. An unmatched name returns null,
		// which IsLastPage treats as the last page.
		if( aSearchEngineName.compareTo( "AOL" )==0 || aSearchEngineName.compareTo("AOL.spons" )==0)
		{
			nextUrl=GetNextWithPrefix("http://search.aol.com/aol/",LastPage(aPage,GetNextRegExPattern()));
		}
		else if (aSearchEngineName.compareTo("AOL.co.uk") == 0)
		{
			nextUrl=GetNextWithPrefix("http://search.aol.co.uk/aol/",LastPage(aPage,GetNextRegExUKPattern()));

		}
		else if (aSearchEngineName.compareTo("AOL.de") == 0)
		{
			nextUrl=GetNextWithPrefix(kDEURL,LastPage(aPage,GetNextRegExDEPattern()));
		}
		else if (aSearchEngineName.compareTo("AOL.fr") == 0)
		{
			nextUrl=GetNextWithPrefix(kFRURL,LastPage(aPage,GetNextRegExFRPattern()));
		}
		else if (aSearchEngineName.startsWith("AOL.com.mx"))
		{
			nextUrl=GetNextWithPrefix(kMXURL,LastPage(aPage,GetNextRegExMXPattern()));
		}
		else if( aSearchEngineName.startsWith( "AOL.com.au" ) )
		{
			String next=LastPage(aPage,GetNextRegExAUPattern());
			String KWEncoded=null;
			
			// Pulls the keyword out of the next link. When ContainsASCIICharacters reports false
			// for it, the keyword is re-encoded as UTF-8 and written back in place of the query
			// value.
			Matcher matcher=GetRegExPatternKWEncoded().matcher(next);

			if( matcher.find() )
			{
				String keyword=matcher.group(1);
				if( !ContainsASCIICharacters(keyword))
					KWEncoded=URLEncoder.encode( keyword , "UTF-8");
			}
		
			if( KWEncoded==null )
				nextUrl=GetNextWithPrefix(kAUURL,next);
			else
			{
				// The lazy query=(.*?)& replaces every query value up to its next '&'. URLEncoder
				// output holds no '$' or '\', so replaceAll copies it literally.
				next=(next.replaceAll("query=(.*?)&","query="+KWEncoded+"&") );
				nextUrl=GetNextWithPrefix(kAUURL,next);
			}
		}
		else if( aSearchEngineName.startsWith( "AOL.ca" ) )
		{
			// Canada uses the generic nextRes pattern, not a pattern of its own.
			String next=LastPage(aPage,GetNextRegExPattern());
			String KWEncoded=null;
			
			Matcher matcher=GetRegExPatternKWEncoded().matcher(next);

			if( matcher.find() )
			{
				String keyword=matcher.group(1);
				if( !ContainsASCIICharacters(keyword))
					KWEncoded=URLEncoder.encode( keyword , "UTF-8");
			}
		
			if( KWEncoded==null )
			{
				// Without re-encoding, each whitespace run becomes %20, so "a  b" becomes "a%20b".
				next = next.replaceAll("\\s+","%20");
				nextUrl=GetNextWithPrefix(kCAURL,next);
			}
			else
			{
				next=(next.replaceAll("query=(.*?)&","query="+KWEncoded+"&") );
				nextUrl=GetNextWithPrefix(kCAURL,next);
			}	
		}
		else if(aSearchEngineName.compareTo("AOL.in")==0)
		{
			nextUrl=GetNextWithPrefix(kINURL,LastPage(aPage,GetNextRegExPattern()));
		}
		else
			return null;

		return nextUrl;
	}
	
	private Pattern GetRegExPatternKWEncoded() 
	{
		// DOTALL lets the captured query value span line breaks.
		if (mRegExKWEncoded == null)
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegExKWEncoded;
	}

	public void GetURLsFromPage( String aPage , ArrayList aResult , String aSEName ) throws Exception
	{
		Matcher matcher;

		// US links are searched only inside the <!--sMSL--> to <!--eMSL--> block. If the block is
		// missing, nothing is added.
		if( aSEName.compareTo( "AOL" )==0 )
		{
			matcher = GetUrlsFromPageResultPattern().matcher(aPage);

			if( matcher.find() )
				GetURLs( aResult , matcher.group( 1 ), GetRegExPattern(),"ISO-8859-1" );
		}
		else if( aSEName.compareTo( "AOL.co.uk" )==0 )
		{
			// UK scans only the text between "Web Results" and "sponsored links" (or the page
			// end). Without that heading, the whole page is scanned and UTF-8 is passed instead of
			// ISO-8859-1.
			matcher=GetRegExUKOmitSponsored().matcher(aPage);

			if( matcher.find() )
				GetURLs( aResult , matcher.group( 1 ), GetRegExUKPattern(),"ISO-8859-1" );
			else
			{
				GetURLs(aResult,aPage,GetRegExUKPattern(),"UTF-8");
			}
		}
		else if( aSEName.compareTo( "AOL.de" )==0 )
		{
			// Germany scans the MSL block with the generic link pattern, and the whole page if the
			// block is missing.
			matcher = GetUrlsFromPageResultDEPattern().matcher(aPage);

			if( matcher.find() )
				GetURLs( aResult , matcher.group( 1 ), GetRegExPattern(),"ISO-8859-1" );
			else
				GetURLs( aResult , aPage , GetRegExPattern() ,"ISO-8859-1");
		}
		else if( aSEName.startsWith( "AOL.com.mx" ) )
		{
			// The Mexican site is parsed with the Canadian result-item pattern.
			GetURLs( aResult , aPage , GetRegExCAPattern() ,"UTF-8");
		}
		else if( aSEName.compareTo( "AOL.fr" ) ==0 )
		{
			GetURLs( aResult , aPage , GetRegExFRPattern() ,"UTF-8");
		}
		else if( aSEName.compareTo( "AOL.com.au" ) ==0 )
		{
			GetURLs( aResult , aPage , GetRegExAUPattern() ,"UTF-8");
		}
		else if( aSEName.compareTo( "AOL.ca" ) ==0 )
		{
			GetURLs( aResult , aPage , GetRegExCAPattern() ,"UTF-8");
		}
		else if( aSEName.compareTo( kAOLIn ) ==0 )
		{
			GetURLs( aResult , aPage , GetRegExINPattern() ,"UTF-8");
		}
		else if(aSEName.startsWith("AOL.spons"))
		{
			GetURLs(aResult,aPage,GetRegExSponsPattern(),"UTF-8");
			// Deduplication runs over the whole list, including links appended by earlier calls.
			RemoveDuplicateResults(aResult);
		}
		
	}
	 
	/**
	 * Keeps the first occurrence of each string, in order: [a, b, a, c, b] becomes [a, b, c]. The
	 * result is copied back into the caller's own list object. Any element that is not a String
	 * makes the cast throw.
	 */
	private void RemoveDuplicateResults(ArrayList aResult)
	{
		if(aResult==null)
			return;
		
		HashSet hs=new HashSet();
		ArrayList newResult=new ArrayList();
		
		Iterator it=aResult.iterator();
		
		while(it.hasNext())
		{
			String res=(String)it.next();
			
			if(!hs.contains(res))
			{
				newResult.add(res);
			}
			
			hs.add(res);
		}
		
		aResult.clear();
		
		aResult.addAll(newResult);
	}
	
	public boolean IsLastPage( int aResultSize , String aNextPageURL ,String aSEName ,boolean aNewResults) throws Exception
	{
		// A page is the last when it added no links or when its next link is missing or blank.
		// aResultSize is not consulted.
		if( !aNewResults )
			return true; 

		if( aNextPageURL == null || aNextPageURL.trim().length()==0 )
			return true;

		return false;
	}

	public String GetSubmissionURL( String aSubSearchEngineName )
	{
		// No submission page is offered for these engines; callers receive null.
		return null;
	}
	
	public String GetGroupParent( String aSubSearchEngineName )
	{
		// The same group parent is returned for every sub-engine name.
		return  "Google";
	}

	public String GetDescriptionURL( String aSearchEngineName )
	{
		return "aol.html";
	}

	public String GetImageURL( String aSearchEngineName )
	{
		return "aol.gif";
	}

	/****************************************************************************************
	* VARIOUS REGEX PATTERNS TO EXTRACT INFO FROM RESULTS
	******************************************************************************************/

	private Pattern GetRegExPattern() // extracts url from result strings
	{
		// Captures the link target, or the part after "URN=" if present, ending at the closing
		// quote or "&amp".
		if( mRegEx == null )
			mRegEx = Pattern.compile("<a\\s+class=\"find[^<]*?\"\\s+(?:target='_blank'\\s+)*href=\"" +
					           		 "(?:\\S+URN=)*(.*?)(?:\"|&amp)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}

	private Pattern GetNextRegExPattern() // extracts next button url
	{
		if( mNextRegEx == null )
			mNextRegEx = Pattern.compile("<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
		
		return mNextRegEx;
	}
	
	private Pattern GetRegExUKPattern() 
	{
		if( mRegExUK == null )
			mRegExUK=Pattern.compile("<a\\s+class=\"find[^<]*?\"(?:\\s+target='_blank')*\\s+href=\""+
								     "(?:\\S+URN=)*(.*?)(?:\"|&amp)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegExUK;
	}
	
	private Pattern GetNextRegExUKPattern() 
	{
		if( mNextRegExUK == null )
			mNextRegExUK = Pattern.compile("<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegExUK;
	}
	
	private Pattern GetRegExUKOmitSponsored() 
	{
		if( mRegExUKOmitSponsored == null)
			mRegExUKOmitSponsored=Pattern.compile("Web\\s+Results(.*?)(?:sponsored\\s+links|\\z)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mRegExUKOmitSponsored;
	}
	
	private Pattern GetRegExDEPattern() 
	{
		if( mRegExDE == null )
			mRegExDE = Pattern.compile("<li\\s+about=\"r\\d+\">" +
									"(?:<div\\s+class=\"indent\">|<span\\s+class=\"mimetype\">[^<]*?</span>)*+" +
									"<a\\s+class=\"[^\"]*?\"(?:[^\"]*?)href=\"(?:\\S+?(?:&amp;clickedItemURN=))*(.*?)(?:&amp;\\S+)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegExDE;
	}
	
	private Pattern GetRegExMXPattern() 
	{
		if( mRegExMX==null )
			mRegExMX=Pattern.compile("<td>\\s*<a\\s+href=\"redir[?]urn=(.*?)(?:\"|&rank=\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegExMX;
	}
	
	private Pattern GetNextRegExDEPattern() 
	{
		if( mNextRegExDE == null )
			mNextRegExDE=Pattern.compile("<span\\s+class=\"gspPageNext\"><a\\s+href=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNextRegExDE;
	}
	
	private Pattern GetRegExFRPattern()
	{
		if(mRegExFR==null)
			mRegExFR=Pattern.compile("class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=)*(.*?)(?:&amp;|\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mRegExFR;
	}

	private Pattern GetNextRegExFRPattern()
	{
		if(mNextRegExFR==null)
			mNextRegExFR=Pattern.compile("<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Suivant", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNextRegExFR;
	}
	
	private Pattern GetNextRegExMXPattern()
	{
		if(mNextRegExMX==null)
			mNextRegExMX=Pattern.compile("<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Siguiente", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegExMX;
	}

	private Pattern GetNoResultsRegExPattern() // extract number of results
	{
		if( mNoResultsRegEx == null )
			mNoResultsRegEx = Pattern.compile( "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;" +
					           		 "of&nbsp;about&nbsp;<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

		return mNoResultsRegEx;
	}
	
	private Pattern GetNoResultsRegExUKPattern() 
	{
		if( mNoResultsRegExUK == null )
			mNoResultsRegExUK=Pattern.compile( "&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

		return mNoResultsRegExUK;
	}

	private Pattern GetNoResultsRegExFRPattern() 
	{
		if(mNoResultsRegExFR==null)
			mNoResultsRegExFR=Pattern.compile( "sur(?:\\s+|&nbsp;)un\\s+total\\s+de\\s*&nbsp;<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegExFR;
	}

	private Pattern GetNoResultsRegExMXPattern() 
	{
		if(mNoResultsRegExMX==null)
			mNoResultsRegExMX=Pattern.compile( "<span\\s+class=\"MatchingResultsLegend\">Se\\s+encontraron(.*?)resultados\\s+sobre", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegExMX;
	}

	private Pattern GetNoResultsRegExDEPattern() 
	{
		if(mNoResultsRegExDE==null)
			mNoResultsRegExDE=Pattern.compile("<span\\s+id=\"upperLimit\">\\d+</span></b>[^<]*?<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNoResultsRegExDE;
	}

	private Pattern GetUrlsFromPageResultPattern() // extract search result string
	{
		if( mUrlsFromPageAOL == null )
        	mUrlsFromPageAOL = Pattern.compile( "<!--sMSL-->(.*?)(?:<!--eMSL-->)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
        return mUrlsFromPageAOL;
	}

	private Pattern GetUrlsFromPageResultDEPattern() // extract whole result string
	{
		if( mUrlsFromPageAOLDE == null )
        	mUrlsFromPageAOLDE = Pattern.compile( "<div\\s+class=\"MSL\">(.*)(?:<\\!\\-\\-sSLMS\\-\\-><div\\s+class=\"SLL\">|</html>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
        return mUrlsFromPageAOLDE;
	}
	
	// Patterns for Australia AOL support
	private Pattern GetRegExAUPattern() 
	{
		if(mRegExAU==null)
			mRegExAU=Pattern.compile(kRegExAU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			
		return mRegExAU;
	}

	private Pattern GetNextRegExAUPattern()
	{
		if(mNextRegExAU==null)
			mNextRegExAU=Pattern.compile(kNextRegExAU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

		return mNextRegExAU;
	}
	
	private Pattern GetNoResultsRegExAUPattern()
	{
		if(mNoRegExAU==null)
			mNoRegExAU=Pattern.compile(kNoRegExAU,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			
		return mNoRegExAU;	
	}
	
	// Patterns for Canada AOL support
	private Pattern GetRegExCAPattern() 
	{
		if(mRegExCA==null)
			mRegExCA=Pattern.compile(kRegExCA, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			
		return mRegExCA;
	}
	
	private Pattern GetNoResultsRegExCAPattern()
	{
		if(mNoRegExCA==null)
			mNoRegExCA=Pattern.compile(kNoRegExCA,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			
		return mNoRegExCA;	
	}
	
	private Pattern GetRegExINPattern() 
	{
		if(mRegExIN==null)
			mRegExIN=Pattern.compile(kRegExIN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			
		return mRegExIN;
	}
	
	private Pattern GetRegExSponsPattern() 
	{
		if(mRegExSpons==null)
			mRegExSpons=Pattern.compile(kRegExSpons, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			
		return mRegExSpons;
	}
	
	
}
