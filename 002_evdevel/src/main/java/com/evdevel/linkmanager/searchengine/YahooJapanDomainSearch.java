/*
 * Builds Yahoo Japan search URLs that look for pages linking to given domains, then reads result
 * pages back into URL lists, next-page links and result counts. The query builders GetQueryURL,
 * GetQuery and GetSearchTargetQuery each recompile the static result pattern, and the first two
 * also the next-page pattern. GetURLsFromPage and GetNext therefore parse with whatever the last
 * builder, or InitPatterns, set; one of them must run before parsing, because the result pattern
 * starts out null. The keyword form assembles its query from five parameter objects plus an
 * optional language or country choice, and the describing methods supply the labels and value
 * ranges for those parameters. Icons, the sub-engine list and the pattern fields are static and so
 * are shared by all instances.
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

public class YahooJapanDomainSearch extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup
{
	/**
	 * Each construction replaces both static tables, so icons cached by GetImage are dropped. The
	 * only sub-engine registered is this engine's own name, mapped to its icon path.
	 */
	public YahooJapanDomainSearch()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put(kJapanDomainSearch, kImagePath);
	}
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsUpdateAvailable()
	 */
	public boolean IsUpdateAvailable()
	{

		return true;
		
	}
	
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters)
	{
		// The four-argument form builds no URL and returns null; queries go through the
		// three-argument form or GetQuery.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetNext(java.lang.String, java.lang.String)
	 */
	public String GetNext(String aPage, String aSEName) throws Exception
	{
		String next = null;
		// LastPage extracts the next link with the current next-page pattern, which the last query
		// builder set.
		next =  LastPage(aPage, mNextRegExPattern);
		// the link are sometimes encoded 
		if (next.startsWith("http%3A") || next.startsWith("http%3a"))
		{
			if (next.indexOf("%3f") == -1 && next.indexOf("%3F") == -1)
			{
				next = next.replaceFirst("%3A", ":");
				next = next.replaceFirst("%3a", ":");
			}
			else
			{
				next = URLDecoder.decode(next, "UTF-8");
			}
			// Full decoding turns every '+' into a space, so each run of whitespace is turned back
			// into a single '+' to keep the link usable as a URL.
			next = next.replaceAll("\\s+", "+");
		}
		return next;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, java.lang.String)
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aHashSet, String aSEName) throws Exception
	{
		// Matches hrefs with the result pattern left by the last query builder and collects them
		// into aResult, passing aHashSet through. ReplaceBInUrls then post-processes the collected
		// entries.
		GetURLs(aResult, aHashSet, aPage, mRegExPattern, "UTF-8");
		ReplaceBInUrls(aResult);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#IsLastPage(int, java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception
	{
		// An empty next link marks the last page. A page that has a next link yet produced no
		// results throws rather than letting paging continue.
		boolean lastPage = aNextPageURL.length() == 0;
		if (!lastPage && (aResultSize == 0))
		{
			throw new Exception("Empty result array.");
		}
		return lastPage;	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#InitPatterns()
	 */
	public void InitPatterns()
	{
		//http://search.yahoo.co.jp/search?ei=UTF-8&fr=top_ga1_sa&id=topsa&p=linkdomain%3Amsdn.microsoft.com&ts=389
		mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// Resets both patterns; any later query builder overwrites them with its own forms.
		mNextRegExPattern = 
			Pattern.compile("<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
	
	/**
	 * Compiled at class load with the same expression InitPatterns uses, so GetNext has a pattern
	 * even before any builder runs; mRegExPattern has no such default.
	 */
	private static Pattern mNextRegExPattern = 
		Pattern.compile("<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern mRegExPattern;		
	/**
	 * Group 1 captures the contents of a strong element that follows, with only text in between, a
	 * strong element holding two numbers (for example "1 - 10"). ExtractResultsFromPage reads this
	 * group as the count.
	 */
	private static Pattern mNoResultsPattern = Pattern.compile("<strong>\\d+.*?\\d+</strong>[^<]*?<strong>(.*?)</strong>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
	
	private static final String kEncoding = "UTF-8";
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetQueryURL(java.lang.String, int, java.lang.String)
	 */
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// Recompiles the shared result and next-page patterns for this query's result pages before
		// building the URL; GetURLsFromPage and GetNext depend on this order.
		mRegExPattern = 
			Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
		mNextRegExPattern = Pattern.compile("<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// The encoded query follows a literal "linkdomain%3A", so "alpha" gives
		// "...&p=linkdomain%3Aalpha". Only page 0 gets the query appended.
		String query = URLEncoder.encode(aQuery, kEncoding);
		StringBuffer url = new StringBuffer("");
		url.append("http://search.yahoo.co.jp/search?ei=UTF-8&x=wrt&p=linkdomain%3A");
		if (aPageNumber == 0)
		{
			url.append(query);
		}
		String st = url.toString().replaceFirst("%3A//", "://");
		return new URL(st);
	}
	
	public String GetName()
	{
		return kJapanDomainSearch;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// With no country, the single shared icon from kImagePath is loaded once and then reused.
		if(aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		// Otherwise aCountry is used as a sub-engine name: its registered path is looked up, and
		// the loaded icon is cached in mImageObjects. The constructor registers only
		// kJapanDomainSearch.
		String path = (String)mImagePaths.get(aCountry);
		ImageIcon image = (ImageIcon)mImageObjects.get(aCountry);
		
		if (image == null)
		{
			image = GetImageIcon(path);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return kEncoding;
	}

	public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		// The count is group 1 of mNoResultsPattern. When the group is absent, the method returns
		// 0. When it is present, the text goes through GetSearchResults and must then parse as a
		// base-10 integer, or parseInt throws NumberFormatException.
		Matcher matcher = mNoResultsPattern.matcher(aPage);
        String noResults = new String("");
        boolean found = false;
        if (matcher.find())
        {
            noResults = matcher.group(1);
            found = true;   
        }
        noResults = GetSearchResults(noResults);
        if (found)
        {
            return Integer.parseInt(noResults, 10);
        }
        else
        {   
            // no results found
            return 0;
        }
	}

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/jp.gif"; 
	private static ImageIcon mImage;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	/**
	 * Built once from the keys of mImagePaths and kept across instances.
	 */
	private static ArrayList mSubSearchEngineList;
	static final private String kJapanDomainSearch = "Yahoo Japan Domain Search";
 	/* (non-Javadoc)
 	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
 	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Filled lazily on the first call, so later changes to mImagePaths are not reflected in
		// the returned list.
		if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
            {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
	}

	/* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
     */
    public String GetDisplayName(String aSearchEngineName)
    {
        return aSearchEngineName;
    }
    
    public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException
    {
    	mRegExPattern = Pattern.compile("<li><div(?:\\s+class=\"\\S+\")*><h\\d+><a\\s+class=\"*yschttl\"*\\s+(?:id=\"\\S+\"\\s+)*href=\"(?:(?:http://|http%3A)\\S+[.](?:search.yahoo|yahoo)[.]\\S+?(?:/[*]-|/[*][*]|[?]u=))*(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
    	mNextRegExPattern = Pattern.compile("<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	String query = null;
    	try
    	{
    		 query = URLEncoder.encode(aQuery, kEncoding);
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		
    	}
		
		StringBuffer url = new StringBuffer("");
		url.append("http://search.yahoo.co.jp/search?ei=UTF-8&x=wrt");	
  		
		// Only the first page builds the full query; other pages return the bare base URL.
		if (aPage == 0)
		{
			// Parameters ZERO and ONE are dereferenced without a null check, so both must be
			// present in aParameters whenever aPage is 0; the other three are optional.
			SEParameter p1 = ((SEParameter)aParameters.get(ZERO)); // Search using
			SEParameter p2 = ((SEParameter)aParameters.get(ONE)); // text in
			SEParameter p3 = ((SEParameter)aParameters.get(TWO)); // Find results with
			SEParameter p4 = ((SEParameter)aParameters.get(THREE)); // not linking to
			SEParameter p5 = ((SEParameter)aParameters.get(FOUR)); // to domain 
								
			//	domains not linking to begin with "-linkdomain:"
			if (p4 != null && p4.GetParamText().trim().length() > 0)
			{
				StringBuffer notLinking = new StringBuffer();
				ArrayList domains = GetDomains(p4.GetParamText().trim());
				for (int i = 0; i < domains.size(); i++)
				{
					String domain = (String)domains.get(i);
					String notLink = " -linkdomain:" + domain;
					String enc;
		    		try
		    		{
		    			enc = URLEncoder.encode(notLink, kEncoding);
		    			notLinking.append(enc);
		    		}
		    		catch (UnsupportedEncodingException e)
		    		{
		    			
		    		}
				}
				
				query = query +  notLinking.toString(); 
			}
			
			// domains linking to begin with "linkdomain:"
			if (p5 != null && p5.GetParamText().trim().length() > 0)
			{
				StringBuffer linking = new StringBuffer();
				ArrayList domains = GetDomains(p5.GetParamText().trim());
				for (int i = 0; i < domains.size(); i++)
				{
					String domain = (String)domains.get(i);
					String link = " linkdomain:" + domain;
		    		String enc;
		    		try
		    		{
		    			enc = URLEncoder.encode(link, kEncoding);
		    			linking.append(enc);
		    		}
		    		catch (UnsupportedEncodingException e)
		    		{
		    			
		    		}
				}
				
				query = query +  linking.toString(); 
			}
			
			// The search-using choice picks the parameter name and the text-in choice picks its
			// _vt suffix, with the whole assembled query as the value.
			url.append(GetSearchInKeyText(p1.GetSelectedIndex(), p2.GetSelectedIndex(), query));
			
			// The find-results text is sent as the vs parameter, trimmed and encoded.
			if ( p3 != null  && p3.GetParamText().trim().length() > 0)
			{
				try
				{
					url.append("&vs=" + URLEncoder.encode(p3.GetParamText().trim(), kEncoding));
				}
				catch (UnsupportedEncodingException e)
				{
					
				}
			}
            // A language or country restriction applies only when the parameter is present and not
            // set to web search. The country code is upper-cased, so "jp" gives "&vc=countryJP"; a
            // language gives, for example, "&vl=lang_ja".
            SELangCountryParam lang = (SELangCountryParam)aParameters.get(LANG_SEARCH);
            if(lang != null && !lang.GetWebSearch())
            {
                if(lang.GetSearchInCountry())
                {
                    url.append("&vc=country" + lang.GetSearchCountry().toUpperCase());
                }
                else
                {
                    url.append("&vl=lang_" + lang.GetSearchLanguage());
                }
            }
		}
        
		String st = url.toString().replaceFirst("%3A//", "://");
		return new URL(st);
    }

  	/**
  	 * Maps the two selection indexes to Yahoo field names: aParam 0 to 3 chooses va, vo, vp or ve,
  	 * and aIndex 0 to 2 chooses any, title or url. For example, aParam 0, aIndex 1 and query
  	 * "java" give "&va=java&va_vt=title".
  	 */
  	private String GetSearchInKeyText(int aParam, int aIndex, String query)
  	{
  		/*
vp [all words, any word, exact phrase, none of the words] select a parameter
vp_vt [text anywhere, text in title, text in url] select a parameter within the selected parameter

vp - vp_vt 
all words - text anywhere 
all words - text in title 
all words - text in url 
any word - text anywhere 
any word - text in title 
any word - text in url 
exact phrase - text anywhere 
exact phrase - text in title 
exact phrase - text in url 
none of the words - text anywhere 
none of the words - text in title 
none of the words - text in url 
		  */

  		String inPart = null;
  		switch (aIndex)
  		{
	  		case 0:
	  			inPart = "any";
	  			break;
	  		case 1:
	  			inPart = "title";
	  			break;
	  		case 2:
	  			inPart = "url";
	  	  	default:
	  	  		break;
  		}
  		
  		String param = null; 
  		switch (aParam)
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
	  		default:
	  			break;
  	  	}
  		
  		//?p=howto&vp=howto&vp_vt=any
  		
  		return "&" + param + "=" + query + "&"+ param + "_vt=" + inPart;
  	}

  	/**
  	 * Parameter map built on demand by BuildSEParameters and then returned as the same object on
  	 * every call.
  	 */
  	private HashMap mSEParameters;

	/**
	 * The country and language lists are built once per instance on first request and then
	 * returned as the same list objects, so any change a caller makes persists.
	 */
	private ArrayList mCountries;

	private ArrayList mLanguages;

	public HashMap GetQueryParameters(String aSearchEngineName)
	{
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterDescription(java.lang.String, int)
	 
	[search in keywords] vp [all words] [anywhere]
	[find results with] vs	
	[from domain] vo
	[not linking to] ve-linkdomain
	[ linkdomain]
*/	
	public String GetParameterDescription(String aSearchEngineName, int aParameterIndex)
	{
		// Gives five labels from the resource bundle for indexes 0 to 4; any other index yields
		// null.
		switch(aParameterIndex)
		{
			case 0:
				return Message.Arg(GetResourceBundle(), "search.using");
			case 1:
				return Message.Arg(GetResourceBundle(), "search.text.in");
			case 2:
				return Message.Arg(GetResourceBundle(), "from.domain");
			case 3:
				return Message.Arg(GetResourceBundle(), "not.linking.to");
			case 4:
				return Message.Arg(GetResourceBundle(), "to.domain");
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetValueDescription(java.lang.String, int, int)
	 */
	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex)
	{
		// Parameter 0 has four value labels and parameter 1 has three, in the same order
		// GetSearchInKeyText turns them into Yahoo fields. Every other combination, including an
		// out-of-range value, ends in null.
		switch(aParameterIndex)
		{
			case 0:
				switch(aValueIndex)
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "all.words");
					case 1:
						return Message.Arg(GetResourceBundle(), "any.word");
					case 2:
						return Message.Arg(GetResourceBundle(), "exact.phrase");
					case 3:
						return Message.Arg(GetResourceBundle(), "none.of.words");
				}
			case 1:
				switch(aValueIndex)
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "text.anywhere");
					case 1:
						return Message.Arg(GetResourceBundle(), "text.in.title");
					case 2:
						return Message.Arg(GetResourceBundle(), "text.in.url");
				}
				break;
			default:
				return null;
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetMaxParameterIndex()
	 */
	public int GetMaxParameterIndex()
	{
		return 5;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterType(int)
	 */
	public int[] GetParameterType(int aParameterIndex)
	{
		// Parameters 0 and 1 share one type pair and 2 to 4 share another; any other index gives
		// null.
		switch (aParameterIndex)
		{
			case 0:
				return new int[]{0, 1};
			case 1:
				return new int []{0, 1};
			case 2:
			case 3:
			case 4:
				return new int[]{0, 2};
		}
		return null;
	}

	
	/**
	 * Maps a parameter index to its allowed value indexes: 0 has four values, 1 has three, and 2
	 * has none.
	 */
	public void BuildSEParameters()
	{
		mSEParameters = new HashMap();

		ArrayList values = new ArrayList();
		values.add(ZERO);
		values.add(ONE);
		values.add(TWO);
		values.add(THREE);
		
		mSEParameters.put(ZERO, values);
		
		values = new ArrayList();
		
		values.add(ZERO);
		values.add(ONE);
		values.add(TWO);
		
		mSEParameters.put(ONE, values);
		
		mSEParameters.put(TWO, new ArrayList());
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetCountries()
	 */
	public ArrayList GetCountries()

    {
		if (mCountries != null)
		{
		    return mCountries;
		}
		    
		mCountries = new ArrayList();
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

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetLanguages()
	 */
	public ArrayList GetLanguages()
	{
		if (mLanguages != null)
		{
		    return mLanguages;
		}
		    
		mLanguages = new ArrayList();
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

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayCountryString(java.lang.String)
	 */
	public String GetDisplayCountryString(String aCountry)
	{
		return GetDisplayCountryStringSE(aCountry);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayLanguageString(java.lang.String)
	 */
	public String GetDisplayLanguageString(String aLanguage)
	{
		return GetDisplayLanguageStringSE(aLanguage);
	}
	
	/**
	 * return the url use to search for informations about a target
	 * @param aDomain 
	 * @return
	 * @throws MalformedURLException 
	 */
	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException
	{
		// Only the result pattern is reset here; the next-page pattern stays as the last builder
		// left it.
		mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
		
		// The domain is appended after "site%3A" without URL encoding.
		return new URL("http://search.yahoo.co.jp/search?p=site%3A" + aDomain + "&ei=UTF-8&x=wrt");
	}
	
	/**
	 * Splits on spaces. StringTokenizer already skips repeated spaces, and the trim and length
	 * check drop other whitespace around a token or a token made only of it, so "  alpha   beta "
	 * gives [alpha, beta].
	 */
	private ArrayList GetDomains(String aInput)
	{
		ArrayList list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(aInput, " ");
		
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken().trim();
			if (token.length() > 0)
			{
				list.add(token);
			}
		}
		return list;
	}
	
	/* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#GetParentId()
     */
    public int GetParentId()
    {
        // String.hashCode depends only on the characters, so this id is the same in every run and
        // for any class that hashes the same string.
        return "Yahoo".hashCode();
    }
}
