/*
 * Builds Yahoo Japan search URLs and reads the returned HTML pages for result links, the next-page
 * link and the total result count. GetQuery, the three-argument GetQueryURL and
 * GetSearchTargetQuery each recompile the static patterns that GetURLsFromPage and GetNext later
 * read, so a page is parsed with whatever patterns the most recent builder set; InitPatterns sets
 * another pair. mRegExPattern starts null, so one of these methods must run before
 * GetURLsFromPage. Parameter indexes ZERO to FOUR drive both query building and the option
 * descriptions offered to callers.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class YahooJapan extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchInLangCountry,ISearchTargets,ISearchEngineGroup
{	
  	/**
  	 * Group 1 captures the href of the "Next" anchor; every query builder except
  	 * GetSearchTargetQuery replaces this initial value.
  	 */
  	private static Pattern  	mNextRegExPattern = Pattern.compile("<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);	
	/**
	 * Group 1 is a result's target URL; stays null until a query builder or InitPatterns assigns
	 * it, and is shared by all instances.
	 */
	private static Pattern  	mRegExPattern;
  	/**
  	 * Skips the first strong element holding digits, such as "1 - 10", and captures the content of
  	 * the following strong element as the total.
  	 */
  	private static Pattern  	mNoResultsPattern = Pattern.compile("<strong>\\d+.*?\\d+</strong>[^<]*?<strong>(.*?)</strong>",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
  
  	/**
  	 * Charset used to encode query text, to decode next links, and reported by GetEncoding.
  	 */
  	private static final String kEncoding = "UTF-8";		
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/jp.gif";
	private static ImageIcon    mImage;
	/**
	 * Maps sub-engine name to icon resource path; being static, every constructor call replaces
	 * this table and mImageObjects for all instances, dropping cached icons.
	 */
	private static Hashtable 		mImagePaths;
	/**
	 * Icons cached per country key, filled lazily by GetImage.
	 */
	private static Hashtable 		mImageObjects;	
	/**
	 * Built once from the keys of mImagePaths on the first call and not rebuilt afterwards.
	 */
	private static ArrayList 		mSubSearchEngineList; 
	
	/**
	 * Filled lazily by BuildSEParameters through GetQueryParameters.
	 */
	private HashMap mSEParameters;
	private ArrayList mCountries;
	private ArrayList mLanguages;
	
	private static final String 	kJapan      			= "Yahoo Japan";
	
	public boolean IsUpdateAvailable()
	{
		return true;
	}
	/**
	 *	Get the link query
	 */
	public URL GetQueryURL(String aQuery, int aPageNumber,
			String aCountry, Object aParameters)
	{
		return null;
	}

	/**
	 * @param aParameters the search parameters, keyed by parameter index
	 * @throws MalformedURLException
	 */
	public URL GetQuery(String aQuery, String aSE, 
						HashMap aParameters, int aPage) throws MalformedURLException
	{
		mRegExPattern = Pattern.compile("<li><div(?:\\s+class=\"\\S+\")*><h\\d+><a\\s+class=\"*yschttl\"*\\s+(?:id=\"\\S+\"\\s+)*href=\"(?:(?:http://|http%3A)\\S+[.](?:search.yahoo|yahoo)[.]\\S+?(?:/[*]-|/[*][*]|[?]u=))*(.*?)\"",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		
  		mNextRegExPattern = Pattern.compile("<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
  		
		String	query = null;
  		try{
  			// Every Java platform supports UTF-8, so the empty catch below is not reached in
  			// practice.
  			query = URLEncoder.encode(aQuery,kEncoding);
  		}
  		catch(UnsupportedEncodingException e)
  		{
  			
  		}
  		
  
  		StringBuffer url = new StringBuffer("");
  		
		url.append("http://search.yahoo.co.jp/search?ei=UTF-8&x=wrt");

		// For any page other than 0 the URL carries only the fixed base parameters and no search
		// terms.
		if( aPage == 0 ) 
		{
			// ZERO and ONE are dereferenced without a null check when the keyword part is built,
			// so they must be present; TWO, THREE and FOUR are optional.
			SEParameter paramSelection = (SEParameter)aParameters.get(ZERO);
			SEParameter textPlacement = (SEParameter)aParameters.get(ONE);
			SEParameter vsParam = (SEParameter)aParameters.get(TWO);
			
			StringBuffer notLinking = null; 
			SEParameter notLinkingParam = (SEParameter)aParameters.get(THREE);
			if( notLinkingParam != null && notLinkingParam.GetParamText().trim().length() > 0 )
			{
				String notLink = null;
				String domain = null;
				notLinking = new StringBuffer();
				ArrayList domains = GetDomains( notLinkingParam.GetParamText().trim() );
				for(int i =0;i < domains.size(); i++ )
				{
					domain = (String) domains.get(i);		
					// The leading space separates terms: "a.com b.org" becomes " -linkdomain:a.com
					// -linkdomain:b.org", encoded so spaces turn into "+" and colons into "%3A",
					// then appended to the already encoded query.
					notLink = " -linkdomain:"+domain;					
					try{
						String enc = URLEncoder.encode(notLink,kEncoding);				  				
						notLinking.append(enc);
					}
					catch(UnsupportedEncodingException e){}
				}
				query = query + notLinking.toString();				
			}			
			
			StringBuffer linking = null; 
			SEParameter linkingParam = (SEParameter)aParameters.get(FOUR);
			if( linkingParam != null &&  linkingParam.GetParamText().trim().length() > 0 )
			{
				String link = null;
				String domain = null;
				linking = new StringBuffer();				
				ArrayList domains = GetDomains( linkingParam.GetParamText().trim() );
				for(int i =0;i < domains.size(); i++ )
				{
					domain = (String) domains.get(i);			
					// Same as the exclusion loop but without the minus, so results must link to
					// these domains.
					link = " linkdomain:"+domain;
		  				try{
		  				String enc = URLEncoder.encode(link,kEncoding);				  				
		  				linking.append(enc);
		  				}
		  				catch(UnsupportedEncodingException e){}					
				}
					query = query + linking.toString();				
			}
				
				
			  // Example: selection 2, placement 1 and query "cat" append "&vp=cat&vp_vt=title".
			  url.append(GetSearchInKeyText( paramSelection.GetSelectedIndex(), 
					  						   textPlacement.GetSelectedIndex(), query ));
			  
			  // vs param
			  if( vsParam != null && vsParam.GetParamText().trim().length() > 0 )
			  {
			      try{
			          // Text of parameter TWO, described to users as "from.domain", goes in
			          // encoded as vs.
			          url.append( "&vs=" + URLEncoder.encode(vsParam.GetParamText().trim(),kEncoding) );
			      }
			      catch(UnsupportedEncodingException e){}
			  }
			  
			  // Restrict the search to a country or to a language
			  SELangCountryParam lang = (SELangCountryParam)aParameters.get(LANG_SEARCH);
			  // No restriction when the setting is missing or web search is chosen; otherwise
			  // country wins over language, e.g. "jp" gives "&vc=countryJP" and "ja" gives
			  // "&vl=lang_ja".
			  if( lang != null && lang.GetWebSearch() == false )
			  {
				  if( lang.GetSearchInCountry() )
				  {
					  url.append("&vc=country"+lang.GetSearchCountry().toUpperCase());				  
				  }
				  else // search in language
				  {
					  url.append("&vl=lang_"+lang.GetSearchLanguage());					  
				  }
			  }				  			  			    
		}		
		// Only the first "%3A//" becomes "://"; without a match the string is unchanged.
		String urlString = url.toString().replaceFirst("%3A//","://");
		return new URL(urlString);
	}
	
	/**
	 * aParam 0 to 3 picks va, vo, vp or ve; aIndex 0 to 2 picks any, title or url for the matching
	 * "_vt" field.
	 */
	private String GetSearchInKeyText(int aParam, int aIndex, String query)
	{
		String inPart = null;
		switch( aIndex ){
		case 0:
			  inPart = "any";
			  break;
		case 1:
		  	inPart = "title";
		  	break;
		case 2:
			inPart = "url";
			break;
		default:
		}		
	  		
	  	String param = null;
	  	
	  	switch( aParam )
	  	{
	  		case 0:
	  			param = "va";
	  			break;
	  		case 1:
	  			param = "vo";
	  			break;
	  		case 2:
	  			param = "vp";
	  			break;
	  		case 3:
	  			param = "ve";
	  			break;
	  	}
	  	
	  	// query is already URL-encoded by the caller and is inserted as-is.
	  	return "&"+param+"="+query+"&"+param+"_vt="+inPart;
	}	
	
	/**
	 * Registers a single sub-engine, kJapan, whose icon path equals kImagePath.
	 */
	public YahooJapan()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kJapan,"com/evdevel/linkmanager/searchengine/jp.gif");
	}
	
	public String GetNext(String aPage,String aSEName) throws Exception
	{
		String next = null;
		// next is used directly by startsWith, so it must not be null here.
		next = LastPage( aPage, mNextRegExPattern );
		if( next.startsWith("http%3A") || next.startsWith("http%3a") )
		{
			if( next.indexOf("%3f") == -1 && next.indexOf("%3F") == -1)
			{
				// Two calls cover upper- and lower-case hex; each replaces only the first
				// occurrence.
				next = next.replaceFirst("%3A",":");
				next = next.replaceFirst("%3a",":");
			}
			else
			{
				next = URLDecoder.decode(next,"UTF-8");
			}
			
			// Decoding turns "+" into spaces; this puts "+" back so the link is a valid URL again.
			next = next.replaceAll("\\s+","+");
		}
		return next;
	}
	
	public void GetURLsFromPage(String aPage,ArrayList aResult,HashSet aHashSet,String aSEName) throws Exception
	{
		// Uses the result pattern set by the query builder that ran last.
		GetURLs( aResult, aHashSet, aPage, mRegExPattern,"UTF-8" );	
		ReplaceBInUrls(aResult);
	}
	
	
	/*
	 A source link may lead to an empty page, or to a very long results page; we don't want to wait to download the dumb page, so we try and avoid doing that this way:
	 - if the results extracted from this page are zero, but the 'next' URL is not empty, then there must be a problem with the page's results.
	*/
	public boolean IsLastPage(int aResultSize, String aNextPageURL,String aSEName, boolean aNewResults) throws Exception
	{
		// An empty next link marks the last page; aNextPageURL must not be null. Example: size 0
		// with next "" returns true, size 0 with a non-empty next throws.
		boolean lastPage = aNextPageURL.length()==0;
		
		if( !lastPage &&  aResultSize == 0 )
			throw new Exception("Empty result array.");		
		
		return lastPage;
	}
	
  	public void InitPatterns()
  	{
  		mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
  		mNextRegExPattern = Pattern.compile("<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
  	}
		public URL GetQueryURL(String aQuery, int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException
		{
			mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	  		mNextRegExPattern = Pattern.compile("<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		
	  		// Unlike GetQuery, this variant lets UnsupportedEncodingException propagate.
	  		String query = URLEncoder.encode(aQuery,"UTF-8");
	  		StringBuffer url = new StringBuffer("");
	  		
			// Builds a link: search; for page 0 and query "example.com" the URL ends with
			// "p=link%3Ahttp%3A%2F%2Fexample.com".
			url.append("http://search.yahoo.co.jp/search?ei=UTF-8&x=wrt&p=link%3A");
			if( aPageNumber == 0 ) 	
				url.append(new StringBuffer("http%3A%2F%2F").append(query).toString());
	
	  		String urlString = url.toString().replaceFirst("%3A//","://");
	  		return new URL(urlString);
		}

	public String GetName()
	{
		return kJapan; 
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		// A null country returns the flag icon cached in mImage; any other key is looked up in
		// mImagePaths and cached in mImageObjects.
		if( aCountry == null )
		{
			if( mImage == null )
				mImage = GetImageIcon(kImagePath);
			return mImage;		
		}
		else
		{
			String path = (String)mImagePaths.get(aCountry);
			ImageIcon image = (ImageIcon)mImageObjects.get(aCountry);
			if( image == null )
			{
				image = GetImageIcon(path);				
				mImageObjects.put(aCountry,image);
			}
			
			return image;
		}
	}
	
	/*
	 return the used encoding used by this search engine's web pages 
	 */
	public String GetEncoding()
	{
		return kEncoding;
	}

	public int ExtractResultsFromPage(String aPage,String aSEName) throws Exception
    {
      // Group 1 passes through GetSearchResults before parsing; with no match the method returns
      // 0, and non-digit text left after that call makes parseInt throw NumberFormatException.
      Matcher m = mNoResultsPattern.matcher(aPage);
      String nrResults = new String("");
      boolean resultsDefined = false;
      if ( m.find() )
      {
        nrResults = m.group(1);
        resultsDefined = true;
      }
  	    
      nrResults = GetSearchResults(nrResults);
      
      if( resultsDefined )
    	  return Integer.parseInt(nrResults,10);
      
      return 0;      
    }	
	

	public ArrayList GetSubSearchEngineList()
	{
		// The list is static, so all instances share the keys present at the first call.
		if( mSubSearchEngineList == null )
		{
			mSubSearchEngineList = new ArrayList();
			for(Enumeration en = mImagePaths.keys(); en.hasMoreElements();)
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}
	public String GetDisplayName(String aSearchEngineName)
	{
		return aSearchEngineName;
	}

	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException	
	{
		// Only the result pattern is recompiled; the next-link pattern keeps the value from an
		// earlier call.
		mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
  		StringBuffer url = new StringBuffer();
  		
		// aDomain is appended without encoding after the encoded "site:" operator.
		url.append("http://search.yahoo.co.jp/search?p=site%3A");	
		url.append(aDomain);
		url.append("&ei=UTF-8&x=wrt");
		return new URL(url.toString());
	}
	public int GetParentId()
	{
		// String.hashCode is fixed by the language, so this id is identical across instances and
		// runs.
		return "Yahoo".hashCode();
	}
	
	public ArrayList GetCountries()
	{
		// Returns the same list object on every call, so changes a caller makes persist.
		if( mCountries != null )
			return mCountries;
		mCountries = new ArrayList();
		
		// Codes are lower case; GetQuery upper-cases the chosen one for the vc parameter.
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("br");		
		mCountries.add("ca");
		mCountries.add("dk");		
		mCountries.add("cn");
		mCountries.add("fi");
		mCountries.add("fr");
		mCountries.add("de");
		mCountries.add("in");
		mCountries.add("it");		
		mCountries.add("jp");
		mCountries.add("kr");		
		mCountries.add("mx");
		mCountries.add("nl");		
		mCountries.add("no");
		mCountries.add("pl");
		mCountries.add("ru");
		mCountries.add("es");
		mCountries.add("se");
		mCountries.add("ch");				
		mCountries.add("tw");
		mCountries.add("uk");
		mCountries.add("us");
				
		return mCountries;
	}	
	
	public ArrayList GetLanguages()
	{
		if( mLanguages != null )
			return mLanguages;
		mLanguages = new ArrayList();
		
		// A chosen code is appended after "lang_" in the vl parameter.
		mLanguages.add("zh-CN");
		mLanguages.add("zh-TW");
		mLanguages.add("da");
		mLanguages.add("nl");
		mLanguages.add("en");		
		mLanguages.add("fi");
		mLanguages.add("fr");		
		mLanguages.add("de");
		mLanguages.add("el");
		mLanguages.add("iw");
		mLanguages.add("hu");
		mLanguages.add("it");
		mLanguages.add("ja");
		mLanguages.add("ko");
		mLanguages.add("lv");
		mLanguages.add("lt");
		mLanguages.add("no");
		mLanguages.add("pl");
		mLanguages.add("pt");
		mLanguages.add("ro");
		mLanguages.add("ru");
		mLanguages.add("es");
		mLanguages.add("sv");
		mLanguages.add("tr");				
		mLanguages.add("sl");
				
		return mLanguages;
	}		
	
	
	public String GetDisplayCountryString(String aCountry)
	{
		return GetDisplayCountryStringSE(aCountry);
	}	
	
	public String GetDisplayLanguageString(String aLanguage)
	{
		return GetDisplayLanguageStringSE(aLanguage);
	}
	
	public HashMap GetQueryParameters(String aSearchEngineName)
	{
		if( mSEParameters == null )
			BuildSEParameters();
			
		return mSEParameters;
	}
	
	public String GetParameterDescription(String aSearchEngineName,int aParameterIndex)
	{
		// Indexes 0 to 4 match the aParameters keys that GetQuery reads; any other index returns
		// null.
		switch( aParameterIndex )
		{
			case 0:
				return Message.Arg(GetResourceBundle(),"search.using");			  			  
			case 1:
				return Message.Arg(GetResourceBundle(),"search.text.in");
			case 2:
				return Message.Arg(GetResourceBundle(),"from.domain");
				
			case 3:
				return Message.Arg(GetResourceBundle(),"not.linking.to");				
			case 4:
				return Message.Arg(GetResourceBundle(),"to.domain");				
		}
		
		return null;
	}

	public String GetValueDescription(String aSearchEngineName,int aParameterIndex, int aValueIndex)
	{
		// Index 0 returns one of four match-mode labels; index 1 falls through to the placement
		// labels below; any other combination returns null.
		switch( aParameterIndex )
		{
			case 0:
				switch( aValueIndex )
				{
					case 0:
						return Message.Arg(GetResourceBundle(),"all.words");
					case 1:
						return Message.Arg(GetResourceBundle(),"any.word");
					case 2:
						return Message.Arg(GetResourceBundle(),"exact.phrase");
					case 3:
						return Message.Arg(GetResourceBundle(),"none.of.words");
				}
				break;
			case 1:
				break;
			default:
				return null;
		}
		
		switch( aValueIndex )
		{
			case 0:
				return Message.Arg(GetResourceBundle(),"text.anywhere");
			case 1:
				return Message.Arg(GetResourceBundle(),"text.in.title");
			case 2:
				return Message.Arg(GetResourceBundle(),"text.in.url");	
		}
		
		return null;
	}
	
	/**
	 * Five parameters, indexes 0 to 4, matching the cases in GetParameterType and
	 * GetParameterDescription.
	 */
	public int GetMaxParameterIndex()
	{
		/*
		 Matches	--	0 - 3
		 Scope		--	0 - 2
		 */
		return 5;
	}	


	/**
	 * The second element is 1 for indexes 0 and 1, which GetQuery reads as a selected index, and 2
	 * for indexes 2 to 4, which it reads as text; other indexes return null.
	 */
	public int[] GetParameterType(int aParameterIndex)
	{
		int[] type = null;
		
		switch( aParameterIndex )
		{
			case 0:
				type = new int[2];
				type[0] = 0;
				type[1] = 1;
				break;
			case 1:
				type = new int[2];
				type[0] = 0;
				type[1] = 1;
				break;
			case 2:
				type = new int[2];
				type[0] = 0;
				type[1] = 2;		
				break;
			case 3:
				type = new int[2];
				type[0] = 0;
				type[1] = 2;								
				break;
			case 4:
				type = new int[2];
				type[0] = 0;
				type[1] = 2;								
		}
		
		return type;		
	}
	
		
	/**
	 * The value lists are keyed by parameter index. Index ZERO gets four entries, index ONE gets
	 * three, and index TWO gets an empty list.
	 */
	public void BuildSEParameters()
	{
		// The list sizes line up with GetValueDescription: four match modes and three placements;
		// THREE and FOUR get no entry.
		mSEParameters = new HashMap();
		ArrayList values = new ArrayList();
		
		values.add(ZERO);
		values.add(ONE);
		values.add(TWO);
		values.add(THREE);
		mSEParameters.put(ZERO,values);
		
		values = new ArrayList();
		values.add(ZERO);
		values.add(ONE);
		values.add(TWO);
		mSEParameters.put(ONE,values);
		
		values = new ArrayList();
		mSEParameters.put(TWO,values);		
	}

	
	/**
	 * Splits on spaces only, e.g. "a.com  b.org" yields ["a.com", "b.org"]; a tab inside the text
	 * stays part of a token.
	 */
	private ArrayList GetDomains( String aInput )
	{
		ArrayList list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(aInput," ");
		
		while( tokenizer.hasMoreTokens() )
		{
			String token = tokenizer.nextToken().trim();
			if( token.length() > 0 )
				list.add(token);			
		}
		
		return list;
	}
}
