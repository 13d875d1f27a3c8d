/*
 * Builds search URLs for a family of Ask sub-engines (US, several regional sites, sponsored
 * results and user-added local areas), then parses the returned HTML with regular expressions to
 * collect result links, the next-page link and the total result count. Every public method takes a
 * sub-engine name and dispatches on it by exact, case-insensitive or prefix string comparison.
 * ExtractURLsFromPage stores the parsed next-page link in mNextPageURL, and GetQueryURL reuses it
 * for any page number other than 0, so pages must be fetched in order. Patterns are compiled
 * lazily into static fields and shared by all instances.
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
 * One engine object that exposes several sub-engines, each identified only by a name string; the
 * name passed to each method decides which URL template, pattern and encoding are used.
 */
public class Askjeeves extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN
             , ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings
{
    /**
     * Page size assumed when turning a result position into an approximate page number.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Askjeeves Engines";
    /**
     * Used to URL-encode query text and local area names, and as the page encoding for the
     * Japanese and local extractors.
     */
    private static final String kUTFEncoding = "UTF-8";
    private static final String kImagePathAskjeeves = "com/evdevel/awebrank/searchengine/askjeeves.gif";
    
    
    /**
     * Group 1 captures the destination of each organic result link. The first alternation accepts
     * three anchor shapes. The optional non-capturing prefix skips a redirect URL on one of the
     * listed hosts up to its %7C, url= or u= marker, so a redirect whose u= parameter holds the
     * destination yields only the destination. The lazy capture stops at the first quote or
     * ampersand, so a destination that contains & is cut short at that point.
     */
    private static final String kRegEx = "(?:<a\\s+id=\"r\\d+_t\"\\s+(?:class=\"L4\"\\s+)*href=\""+
    									 "|<div\\s+id=\"resultTop\\d+\"\\s+style=\"POSITION:\\s+relative\"><a\\s+href=\""+
    									 "|class=\"L4\"\\s+href=\")"+
    									 "(?:http://\\S+[.](?:looksmart|directhit|ask)[.]\\S+?(?:%7C|url=|u=))*" +
    									 "(.*?)" +
    									 "(?:\"|&)";
    /**
     * Null until GetRegExPattern compiles kRegEx on first use, then reused by every instance.
     */
    private static Pattern mRegEx = null;
    
    /**
     * Japanese result anchors sit inside a span with a resultTop id; redirects are skipped only at
     * url= or u=, and the capture ends at a quote or ampersand, as in kRegEx.
     */
    private static final String kRegExJP = "<span\\s+class=\"(?:[^\"]*?)\"\\s+id=\"resultTop\\d+\"><a\\s+href=\""+
    								"(?:http://\\S+[.](?:looksmart|directhit|ask)[.]\\S+?(?:url=|u=))*" +
    								"(.*?)" +
    								"(?:\"|&)";
    
    private static Pattern mRegExJP = null;
    
    
    /**
     * Matches ad blocks. The optional prefix skips an ad click-tracking URL up to one of its
     * destination markers, and the capture runs to the quote that comes just before the
     * onMouseDown handler, so group 1 is the advertiser link.
     */
    private static final String kRegExSponsored = "<div\\s+class=\"spl_ad\\S*\">\\s+<a\\s+href=\""+
													"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:google)[.][^<]*?(?:&adurl=|%2526r%253d|&q=))*" +
													"(.*?)" +
													"\"\\s+onMouseDown=\"return\\s+pk";
    
    private static Pattern mRegExSponsored = null;
    
    /** Pattern used for Ask.co.uk and the other regional engines */
    private static Pattern mRegExUK = null;
    
    /**
     * Because DOTALL lets the greedy html.* run to the end of the page before backtracking, group
     * 1 is the href of the last link labelled Next, not the first.
     */
    private static final String kNextRegEx = "<html.*href=\"([^>]*?)\"(?:[^>]*?)>Next";
    private static Pattern mNextRegEx = null;
    
    /**
     * Italian next link: the same last-occurrence behaviour, with an optional onMouseDown and
     * class pair between the closing quote and the label.
     */
    private static final String kItNextRegEx = "<html.*(?:href=\")(.*?)(?:\"(?:\\s+onMouseDown=\"return\\s+\\S+\"\\s+class=\"\\S+\")*>Successiva)";
    private static Pattern mItNextRegEx = null;
    
    /**
     * Japanese next link: group 1 is the value after u= in the href, and the anchor text must end
     * with an escaped double right angle quote.
     */
    private static final String kJANextRegEx = "<html.*href=\"\\S+u=(.*?)\""+
    										"(?:\\s+onmouseover=\"return ss[(]'Go\\s+to\\s+.\\s+\\S+\\s+.'[)]\")*>"+
    										"\\S+&gt;&gt;";
    private static Pattern mJANextRegEx = null;
    
    private static final String kFrNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"L\\d+\"\\s+style=\"[^\"]*?\"\\s+>Suivante";
    private static Pattern mFrNextRegEx = null;
    
    private static final String kDeNextRegEx = "<html.*(?:href=\")(.*?)(?:\"(?:\\s+onMouseDown=\"return\\s+\\S+\"\\s+class=\"\\S+\")*>Weiter)";
    private static Pattern mDeNextRegEx = null;
    
    private static final String kEsNextRegEx = "<html.*href=\"(.*?)\"\\s+onMouseDown=\"return\\s+ct\\(this,\\d+\\)\"\\s+class=\"L\\d+\">Siguiente";
    private static Pattern mEsNextRegEx = null;
    
    private static final String kNLNextRegEx = "<html.*href=\"([^\"]*?)\"[^>]*?>Volgende";
    private static Pattern mNLNextRegEx = null;
    
    /**
     * Group 1 is the total that follows "of" in the first-last range shown on English pages;
     * ExtractResultsFromPage passes it to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "<span\\s+id='indexFirst'\\s+class='b'>\\d+</span>\\-<span\\s+id='indexLast'\\s+class='b'>\\d+</span>\\s+of\\s+(.*?)\\s+";
    private static Pattern mNoResultsRegEx = null;
    
    private static final String kNoResultsRegExJP = "</noscript></span>[^<]*?<b>(.*?)</b>[^<]*?<b>\\d+\\-\\d+</b>";
    private static Pattern mNoResultsRegExJP = null;
   
    // de
    private static final String kNoResultsRegExDE = "style=\"padding-right[:]\\d+px\"\\s+nowrap>.*?\\s+\\d+-\\d+\\s+von\\s+(.*?)\\s+</td>";
    private static Pattern mNoResultsRegExDE = null;
    
    // fr
    private static final String kNoResultsRegExFR = "<span\\s+id='indexFirst'>\\d+</span>[-]<span\\s+id='indexLast'>\\d+</span>\\s+sur\\s+(.*?)\\s+</span>";
    private static Pattern mNoResultsRegExFR = null;
    
    // it
    private static final String kNoResultsRegExIT = "style=\"padding-right[:]\\d+px\"\\s+nowrap>.*?\\s+\\d+-\\d+\\s+di\\s+(.*?)\\s+</td>";
    private static Pattern mNoResultsRegExIT = null;

    // es
    private static final String kNoResultsRegExES = "Resultados\\s+\\d+-\\d+\\s+de\\s+(.*?)\\s+</td>";
    private static Pattern mNoResultsRegExES = null;
    
    // nl
    private static final String kNoResultsRegExNL = "Weergegeven\\s+resultaten\\s+\\d+[-]\\d+\\s+van\\s+(.*?)\\s+";
    private static Pattern mNoResultsRegExNL = null;
   
    
    /**
     * Group 1 is a location_name attribute and the optional group 2 is its website_link, read from
     * self-closing elements that begin with a dist attribute.
     */
    private static final String kRegExAskLocal = "dist=[^>]*?location_name=\"(.*?)\"[^>]*?(?:website_link=\"(.*?)\")*/>";
    private static Pattern mRegExAskLocal = null;
    
    /**
     * Group 1 is the overallItemCount attribute, used as the total for local searches.
     */
    private static final String kNoResultsRegExLocal = "totalItemCount=\"\\d+\"\\s+overallItemCount=\"(.*?)\"";
    private static Pattern mNoResultsRegExLocal = null;
 
    /**
     * Name prefix shared by all local sub-engines; each one is keyed as this prefix, a dot, and
     * the locale passed to AddSearchEngineLocale.
     */
    public static final String kAskLocal = "Ask.local";

    
    /**
     * Maps each local sub-engine name to its LocalObject. It stays null until the first
     * AddSearchEngineLocale call and is read for display names, query URLs and the sub-engine
     * list.
     */
    private Hashtable mLocales;


    private static final String kSEURL = "http://www.ask.com/";
    private static final String kSEURLNL = "http://nl.ask.com/";
    private static final String kSEURLES = "http://es.ask.com/";
    /**
     * These exact strings are what the dispatch methods compare against, so renaming one changes
     * which template and patterns the sub-engine gets.
     */
    private static final String kAskUkSEName = "Ask.co.uk";			// search engine name
    private static final String kAskItalySEName = "Ask.co.it";
    private static final String kAskFranceSEName = "Ask.co.fr";
    private static final String kAskGermanySEName = "Ask.co.de";
    private static final String kAskJPSEName = "Ask.jp";
    private static final String kAskESSEName = "Ask.es";
    private static final String kAskNLSEName = "Ask.nl";
    private static final String kAskName = "Ask.com";                 
    private static final String kAskSponsored = "Ask.sponsored";
    
    /**
     * Registers the nine fixed sub-engines with their image, language, country, two boolean flags
     * and a category; the sponsored entry alone uses category "ppp" and reuses the main image.
     */
    public Askjeeves() 
    {
        AddSubSearchEngine( "Askjeeves", kImagePathAskjeeves, "en", "us", false, false, "gen" );
        AddSubSearchEngine( kAskUkSEName, "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true, false,"gen" );
        AddSubSearchEngine( kAskItalySEName, "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, true,"gen" );
        AddSubSearchEngine( kAskFranceSEName, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", true, true,"gen" );
        AddSubSearchEngine( kAskGermanySEName, "com/evdevel/awebrank/searchengine/de.gif", "de", "de", true, true,"gen" );
        AddSubSearchEngine( kAskJPSEName, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false,"gen" );
        AddSubSearchEngine( kAskESSEName, "com/evdevel/awebrank/searchengine/es.gif", "es", "es", true, true,"gen" );
        AddSubSearchEngine( kAskNLSEName, "com/evdevel/awebrank/searchengine/nl.gif", "nl", "nl", true, true,"gen" );
        AddSubSearchEngine( kAskSponsored, kImagePathAskjeeves, "en", "us", false, false,"ppp" );
    }
    
	public void Init()
	{
		InitCountryLanguage( mImagePaths, mProperties );
	}
    
    /**
     * Resolves aCountry through GetSearchEngineNameAndSearchOption. When that returns null,
     * aCountry is used as the sub-engine name with option 0; otherwise the mapped name and option
     * are used.
     */
    public URL GetQueryURL1( Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
    	SearchEngine.SENameOption lSENameAndOption = GetSearchEngineNameAndSearchOption( aCountry );
    	return GetQueryURL( aQuery, aPageNumber, (lSENameAndOption == null)? aCountry : lSENameAndOption.mSEName,
    					   (lSENameAndOption == null)? 0 : lSENameAndOption.mOption );
    }
    
    /**
     * Same resolution as GetQueryURL1, applied to the paged URL builder.
     */
    public URL GetQueryURLForPageN1( Query aQuery, int aPageNumber, String aCountry)
    	throws MalformedURLException, UnsupportedEncodingException
    {
    	SearchEngine.SENameOption lSENameAndOption = GetSearchEngineNameAndSearchOption( aCountry );
    	return GetQueryURLForPageN( aQuery, aPageNumber, (lSENameAndOption == null)? aCountry : lSENameAndOption.mSEName,
    			   (lSENameAndOption == null)? 0 : lSENameAndOption.mOption );

    }
    
    /**
     * The remaining *1 variants only map the caller's country value to a sub-engine name before
     * delegating.
     */
    public String GetNext1(String aPage, String aCountry)
		throws Exception
    {
        return GetNext( aPage, GetSearchEngineName(aCountry) );
    }
    
    public String ExtractResultsFromPage1( String aPage, String aCountry )
        throws Exception
    {
        return ExtractResultsFromPage( aPage, GetSearchEngineName(aCountry) );   
    }
    
    
    //--------------------------------------------------------------------------
    public void GetURLsFromPage1( String aPage,  ArrayList aResult, String aCountry )
    	throws Exception
    {
        GetURLsFromPage( aPage, aResult, GetSearchEngineName(aCountry) );
    }
    
	//--------------------------------------------------------------------------
	public String GetDisplayName(String aSearchEngine) 
	{
	    // Appends the first configured language and country of the sub-engine to the name returned
	    // by GetDisplayName1.
	    String lDisplayName = GetDisplayName1(aSearchEngine); 
	    return AddLanguageCountryToDisplayName( lDisplayName, aSearchEngine, 
	            GetLanguage( aSearchEngine )[0], GetCountry( aSearchEngine )[0]);
	}

	/**
	 * Checks run in a fixed order: sponsored, then local, then any dotted name. For example,
	 * "Ask.co.uk" contains a dot, so it is named from kAskName and its first country "uk", while
	 * "Askjeeves" has no dot and yields plain kAskName. A local name is looked up in mLocales to
	 * read the area name.
	 */
	public String GetDisplayName1( String aSearchEngine )
    {
		if ( aSearchEngine.equals(kAskSponsored))
		{
			return "Ask.com Sponsored Results";
		}
		
		if ( aSearchEngine.startsWith( kAskLocal ) )
		{
			// get local name
			LocalObject lObj = (LocalObject)mLocales.get(aSearchEngine);
			return "Ask.com Local " +lObj.GetName();
		}
		
		if(aSearchEngine.indexOf(".")!=-1)
			return GetDisplayName( kAskName, GetCountry(aSearchEngine)[0] );
		else
			return kAskName;
    }
	
	 public String GetCategory(String aSearchEngine)
    {
        // The property getters below read the SearchEngineProperties stored for the given
        // sub-engine name.
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);
        return lProp.getCategory();
    }
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);
        return lProp.getLanguage();
    }
    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);
        return lProp.getCountry();
    }
    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);
        return lProp.isSearchInCountry();
    }
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties lProp = mProperties.get(aSearchEngine);
        return lProp.isSearchInLanguage();
    }
    
    /**
     * The list is built once and cached, so locales added after the first call never appear in it.
     * Each local entry is registered with the main image, English, US and category "gen". The list
     * order follows the enumeration order of mImagePaths, not the registration order.
     */
    public ArrayList GetSubSearchEngineList()
    {
    	if ( mSubSearchEngineList == null )
    	{
    		if (mLocales != null)
    		{
    			for (Iterator it = mLocales.keySet().iterator(); it.hasNext(); )
    	    	{
    	    		String key = (String)it.next();
	    			mImagePaths.put(key, kImagePathAskjeeves );
					AddSubSearchEngine( key, kImagePathAskjeeves, "en", "us", false, false, "gen" );
    	    	}	
    		}
    		
    		
    	    mSubSearchEngineList = new ArrayList();
    	    for (Enumeration en = mImagePaths.keys(); en.hasMoreElements() ; )
    	    {
    	    	mSubSearchEngineList.add(en.nextElement());
    	    }
    	}
    	return mSubSearchEngineList;
    }
    
    public int[] GetPageOptions(String aSearchEngine)
    {
        // Local searches page by a fixed offset of 10 in GetQueryURL, so 10 is their only
        // page-size choice.
        if( aSearchEngine.startsWith(kAskLocal) )
        {
        	int[] lPageOptions = {10};
        	return lPageOptions;
        }
        else return mPageOptions;
    }
    
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException 
    {
        // The country or language option comes from the base class for this sub-engine name, then
        // the four-argument overload does the work.
        int lOption = SearchEngine.GetSECountryLanguageOption( this, aCountry );
        return GetQueryURLForPageN( aQuery, aPageNumber, aCountry, lOption );
	}
    
    public URL GetQueryURLForPageN( Query aQuery, int aPageNumber, String aCountry, int aOption ) 
    	throws MalformedURLException, UnsupportedEncodingException 
    {
        // Always starts from the page-0 URL so that a fresh query is built instead of reusing
        // mNextPageURL. Pages 0 and 1 return it unchanged; page 5 gets "&page=5" appended.
        URL lQueryUrl = GetQueryURL( aQuery, 0, aCountry, aOption );
        if( null == lQueryUrl ) return null;
        if(aPageNumber <= 1)
        {
            return lQueryUrl;
        }
        String strQueryUrl = lQueryUrl.toString();
        
        // http://www.ask.com/web?q=sport&page=5  
        strQueryUrl += "&page=" + aPageNumber;
        
        return  new URL( strQueryUrl );
    }
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        // Uses 10 results per page; for example, position 35 falls in the fourth page of ten.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
   
    public URL GetQueryURL( Query aQuery, int aPageNumber, String aCountry ) 
    	throws MalformedURLException, UnsupportedEncodingException 
    {
        int lOption = SearchEngine.GetSECountryLanguageOption( this, aCountry );
        return GetQueryURL( aQuery, aPageNumber, aCountry, lOption );
    }
    
    /**
     * Chooses the count pattern by name: exact matches for JP, DE, FR and IT; prefix matches for
     * ES, NL and local; the English pattern for everything else. Only the first match is read, and
     * its group 1 is normalised by GetSearchResults. A page with no match reports "0".
     */
    public String ExtractResultsFromPage( String aPage, String aCountry )
        throws Exception
    {
		Pattern lNoResultsPattern = null;
    	if( aCountry.equals( kAskJPSEName ) )
    	    lNoResultsPattern = GetNoResultsRegExJPPattern();
    	else if (aCountry.equals( kAskGermanySEName ))
    		lNoResultsPattern = GetNoResultsRegExDEPattern();
    	else if (aCountry.equals( kAskFranceSEName ))
    		lNoResultsPattern = GetNoResultsRegExFRPattern();
    	else if (aCountry.equals( kAskItalySEName ))
    		lNoResultsPattern = GetNoResultsRegExITPattern();
    	else if (aCountry.startsWith( kAskESSEName ))
    		lNoResultsPattern = GetNoResultsRegExESPattern();
    	else if (aCountry.startsWith( kAskNLSEName ))
    		lNoResultsPattern = GetNoResultsRegExNLPattern();
    	else if (aCountry.startsWith( kAskLocal ))
    		lNoResultsPattern = GetNoResultsRegExLocalPattern();
    	else
    	    lNoResultsPattern = GetNoResultsRegExPattern();

		Matcher lMatcher = lNoResultsPattern.matcher( aPage );
		String lResults = null;
		boolean lNoResults = false;
		
		boolean lFlag = lMatcher.find();
		if( lFlag )
		{
			lResults = lMatcher.group( 1 );
	        lNoResults =  true;
	        lResults = GetSearchResults( lResults );
		}
		if( lNoResults ) 
		    return lResults;
		else
		    return "0";
    }
    
    /**
     * For page 0 a new URL is built from the encoded query and the option; for any other page
     * number on the non-local branches the stored mNextPageURL from the previous
     * ExtractURLsFromPage call is returned instead. For IT, FR, DE, ES and NL, options 0, 1 and 2
     * set dm to all, lang and ctry; any other value leaves dm empty.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
			throws MalformedURLException, UnsupportedEncodingException 
	{
	    String lQueryString = null;

	    // Form encoding in UTF-8, so spaces become + and non-ASCII characters become
	    // percent-escaped bytes.
	    lQueryString = URLEncoder.encode(aQuery.GetName(), kUTFEncoding);
	    String lUrl = null;
		// US and sponsored share one template, matched without regard to case; the regional
		// branches below use exact, case-sensitive comparisons.
		if(aCountry.compareToIgnoreCase( "askjeeves" )==0 ||	aCountry.compareToIgnoreCase( kAskSponsored )==0 )
		{
		    if(0 == aPageNumber)
		    {
		        lUrl = kSEURL + "web?q=" + lQueryString + "&jss=0";
		    }
		    else
				lUrl = mNextPageURL;
		}
		else if(aCountry.compareToIgnoreCase( kAskUkSEName )==0)
		{
		    if(0 == aPageNumber)
			{
		        lUrl = "http://www.ask.co.uk/web?q=" + lQueryString;
		        
		        // UK options differ from the other regions: 0 adds jss=0, 1 adds nothing, and 2
		        // restricts the search to the country.
		        switch(aOption)
		    	{
		    	case 0:
		    		lUrl += "&jss=0";
		    		break;
		    	case 1:
		    		break;
		    	case 2:
		    		lUrl += "&dm=ctry";
		    		break;
		    	}
			}
		    else
				lUrl = mNextPageURL;
		}
		else if (aCountry.compareTo( kAskItalySEName ) == 0)
		{
			if(0 == aPageNumber)
			{
				lUrl = "http://it.ask.com/web?q=" + lQueryString;
				
				lUrl += "&qsrc=0&o=0&dm=";
				
				switch(aOption)
		    	{
		    	case 0:
		    		lUrl += "all";
		    		break;
		    	case 1:
		    		lUrl += "lang";
		    		break;
		    	case 2:
		    		lUrl += "ctry";
		    		break;
		    	}
				
			}
		    else
				lUrl = mNextPageURL;
		}
		else if (aCountry.compareTo( kAskFranceSEName ) == 0)
		{
			if(0 == aPageNumber)
			{
				lUrl = "http://fr.ask.com/web?q=" + lQueryString;
				
				lUrl += "&qsrc=0&o=0&dm=";
				
				switch(aOption)
		    	{
		    	case 0:
		    		lUrl += "all";
		    		break;
		    	case 1:
		    		lUrl += "lang";
		    		break;
		    	case 2:
		    		lUrl += "ctry";
		    		break;
		    	}
				
			}
		    else
				lUrl = mNextPageURL;
		}
		else if (aCountry.equals( kAskJPSEName ))
		{
			if(0 == aPageNumber)
			{
				lUrl = "http://ask.jp/web.asp?o=0&qsrc=3&ln=ja&q=" + lQueryString;
			}
		    else
				lUrl = mNextPageURL;
		}
		else if (aCountry.compareTo( kAskGermanySEName ) == 0)
		{
			if(0 == aPageNumber)
			{
				lUrl = "http://de.ask.com/web?q=" + lQueryString;
				
				lUrl += "&qsrc=1&o=0&dm=";
				
				switch(aOption)
		    	{
		    	case 0:
		    		lUrl += "all";
		    		break;
		    	case 1:
		    		lUrl += "lang";
		    		break;
		    	case 2:
		    		lUrl += "ctry";
		    		break;
		    	}
			}
		    else
				lUrl = mNextPageURL;
		}
		else if (aCountry.compareTo( kAskESSEName ) == 0 ||
				aCountry.compareTo( kAskNLSEName ) == 0)
		{
			if(0 == aPageNumber)
			{
				// Spanish and Dutch share one template and differ only in the base host.
				if (aCountry.equals( kAskESSEName )) 
				{
					lUrl = kSEURLES;
				}
				else
				{
					lUrl = kSEURLNL;			
				}
				
				lUrl += "web?q=" + lQueryString;
				
				lUrl += "&qsrc=1&o=0&l=dir&dm=";
				
				switch(aOption)
		    	{
		    	case 0:
		    		lUrl += "all";
		    		break;
		    	case 1:
		    		lUrl += "lang";
		    		break;
		    	case 2:
		    		lUrl += "ctry";
		    		break;
		    	}
			}
		    else
				lUrl = mNextPageURL;
		}
		else if (aCountry.startsWith( kAskLocal ))
		{
			String kLocalEngine = "http://city.ask.com";
			// Local search pages by an explicit offset rather than by mNextPageURL; for example,
			// aPageNumber 2 gives from=20. The where parameter is added only when the name is
			// registered in mLocales.
			lUrl = kLocalEngine + "/localsearchx?pstyle=2&from=" + (aPageNumber*10) + "&q=" + lQueryString + "&o=0&l=dir";
			if (mLocales != null)
			{
				LocalObject obj = (LocalObject)mLocales.get(aCountry);
				if (obj != null)
				{
					String kWhere = URLEncoder.encode( obj.GetName(), kUTFEncoding );
					lUrl += "&where=" + kWhere;
				}
			}
		}
		// When the previous page had no next link, mNextPageURL is the empty string and this
		// constructor throws MalformedURLException.
		return new URL( lUrl );
	}

	/**
	 * Removes repeats in place while keeping the first occurrence and the original order; for
	 * example, [a, b, a, c] becomes [a, b, c]. Elements are cast to String.
	 */
	private void RemoveDuplicateResults( ArrayList aResult )
	{
		if( aResult == null ) return;
		
		HashSet hs = new HashSet();		
		ArrayList newResult = new ArrayList();
		
		for( Iterator itr = aResult.iterator(); itr.hasNext(); )
		{
			String res = (String)itr.next();
			if ( ! hs.contains( res ) )
			{
				newResult.add( res );
			}
			hs.add( res );
		}
		aResult.clear();
		aResult.addAll( newResult );
	}

    public boolean ExtractURLsFromPage( String aPage, ArrayList aResult, String aCountry )
        throws Exception
    {
        // The size taken before parsing lets the last-page test know whether this page added
        // anything.
        int lSizeBefore = aResult.size();
        GetURLsFromPage( aPage, aResult, aCountry);
        // Stored as shared state for the next GetQueryURL call with a non-zero page number.
        mNextPageURL = GetNext( aPage, aCountry );
        // mNextPageURL can be "" to indicate no next page
        return IsLastPage( aResult.size(), mNextPageURL, aCountry, aResult.size() > lSizeBefore );
    }

    /**
     * Sponsored and local pages count as the last page once a page adds nothing new. Because
     * sponsored results are de-duplicated across the whole list, a page that returns only repeats
     * leaves the size unchanged and ends paging; for example, the list stays at 8 after adding 3
     * duplicates. All other sub-engines defer to the base test using the next-page URL.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults)
    	throws Exception
    {
    	if ( aSearchEngineName.equals( kAskSponsored ) || 
    		 aSearchEngineName.startsWith( kAskLocal ) )
    	{
    		return ! aNewResults;
    	}
    	else	//other search engines
    	{
    		return IsLastPage( aResultSize, aNextPageURL );
    	}
    }
    
	
	
    public String GetName()
	{
        return kName;
	}
	
	//------------------------------------------------------------------------
	public ImageIcon GetImage( String aSearchEngine )
	{
		// With no name, the main image is loaded once into mImage; named sub-engines are cached
		// per name in mImageObjects, loaded from the path stored in mImagePaths on the first
		// request.
		if ( aSearchEngine == null )
		{
		    if (mImage == null)
		    {
				mImage = GetImageIcon( kImagePathAskjeeves );
		    }
		    return mImage;
		}
		
		String lImagePath = mImagePaths.get( aSearchEngine );
		
		ImageIcon lImage = mImageObjects.get( aSearchEngine );
		if ( lImage == null )
		{
			lImage = GetImageIcon( lImagePath );
			mImageObjects.put( aSearchEngine, lImage );
		}
		return lImage;
	}
	
	//-------------------------------------------------------------------------
	public String GetEncoding()
	{
	    // One fixed encoding is reported for all sub-engines, although the Japanese and local
	    // extractors pass UTF-8 to their own parsing calls.
	    return "ISO-8859-1";
	}
	
	//-------------------------------------------------------------------------
    public String GetImageName(String aSearchEngine) 
    {
        return mImagePaths.get(aSearchEngine);
    }
    //--------------------------------------------------------------------------

	public String GetNext( String aPage, String aSearchEngineName )
        throws Exception
    {
		// Exact names are checked first, then the US, UK and sponsored group, then the ES, NL and
		// local prefixes, and the English pattern serves as the fallback. FR and the US group pass
		// the extracted link, with a base path, through GetNextWithPrefix. Local returns null
		// directly; every other branch turns a null or empty link into "".
		String lNextUrl = null;
		if(aSearchEngineName.equals( kAskItalySEName ))
		{
			lNextUrl = LastPage(aPage, GetItNextRegExPattern())	;
		}
		else if(aSearchEngineName.equals( kAskFranceSEName ))
		{
			lNextUrl = LastPage(aPage, GetFrNextRegExPattern())	;
			lNextUrl = GetNextWithPrefix("http://fr.ask.com/web", lNextUrl);
		}
		else if(aSearchEngineName.equals( kAskGermanySEName ))
		{
			lNextUrl = LastPage(aPage, GetDeNextRegExPattern())	;
		}
		else if(aSearchEngineName.equals( kAskJPSEName ))
		{
			lNextUrl = LastPage(aPage, GetJANextRegExPattern())	;
		}
    	else if(aSearchEngineName.compareToIgnoreCase( "askjeeves" )==0 ||
				aSearchEngineName.compareToIgnoreCase( kAskUkSEName )==0 ||
		        aSearchEngineName.compareToIgnoreCase( kAskSponsored )==0)
    	{
        	lNextUrl = LastPage(aPage, GetNextRegExPattern())	;
			lNextUrl = GetNextWithPrefix("http://www.ask.com/web", lNextUrl);
    	}
		else if(aSearchEngineName.startsWith( kAskESSEName ))
		{
			lNextUrl = LastPage(aPage, GetEsNextRegExPattern())	;
		}
		else if(aSearchEngineName.startsWith( kAskNLSEName ))
		{
			lNextUrl = LastPage(aPage, GetNLNextRegExPattern())	;
		}
		else if(aSearchEngineName.startsWith( kAskLocal ))
		{
			return null;
		}
    	else 
    	{
        	lNextUrl = LastPage(aPage, GetNextRegExPattern())	;
    	}
		if(null == lNextUrl || lNextUrl.length() == 0)
			return "";
		return lNextUrl;
    }
    
    
	  
  public void GetURLsFromPage( String aPage,  ArrayList aResult, String aSearchEngineName )
        throws Exception
    {

      // The "Askjeeves" test is case-sensitive here. UK, IT, FR, DE and NL fall to the last
      // branch, whose pattern is compiled from the same kRegEx source as the US one.
      if( aSearchEngineName.compareTo("Askjeeves")==0 || aSearchEngineName.equals( kAskESSEName ) )
      {
          GetURLs( aResult, aPage, GetRegExPattern(), "ISO-8859-1");
      }
      else if( aSearchEngineName.equals( kAskJPSEName ) )
      {
          GetURLs( aResult, aPage, GetRegExJPPattern(), kUTFEncoding);
      }
      else if( aSearchEngineName.equals( kAskSponsored ) )
      {
          GetURLs( aResult, aPage, GetRegExSponsoredPattern(), "ISO-8859-1");
          // Run after every sponsored page, so duplicates are removed across all pages collected
          // into aResult so far, not only within this page.
          RemoveDuplicateResults(aResult);
      }
      else if(aSearchEngineName.startsWith( kAskLocal ))
      {
    	  // call a different method an special regular expression
    	  GetURLsLocale( aResult, aPage, GetRegExAskLocalPattern(), kUTFEncoding );
      }
      else
      {
          GetURLs( aResult, aPage, GetRegExPatternUK(), "ISO-8859-1");
      }  
    }

	//--------------------------------------------------------------------------
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		// Returns the same submission address whatever name is given.
		return "http://ask.ineedhits.com/";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
    	// "Askjeeves" is the root of the group, and every other sub-engine name, including local
    	// ones, is grouped under it.
    	if(aSubSearchEngineName.equals( "Askjeeves" ))
    		return null;

		return "Askjeeves";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "askjeeves.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "askjeeves.gif";
	}

    /**
     * Each getter below compiles its pattern with CASE_INSENSITIVE and DOTALL on the first call
     * and returns the cached static instance afterwards.
     */
    private Pattern GetRegExPattern()
    {
        if( mRegEx == null )
        {
            mRegEx = Pattern.compile( kRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mRegEx;
    }
    
    
    
    private Pattern GetRegExJPPattern()
    {
        if( mRegExJP == null )
        {
            mRegExJP = Pattern.compile( kRegExJP,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mRegExJP;
    }
    
    private Pattern GetRegExSponsoredPattern()
    {
        if( mRegExSponsored == null )
        {
            mRegExSponsored = Pattern.compile( kRegExSponsored,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mRegExSponsored;
    }
   
    
    /**
     * Uses the same kRegEx source as GetRegExPattern but keeps its own cached instance.
     */
    private Pattern GetRegExPatternUK()
    {
        if( mRegExUK == null )
        {
            mRegExUK = Pattern.compile( kRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mRegExUK;
    }
    
    
    
    
    
    
    private Pattern GetNextRegExPattern()
    {
        if(mNextRegEx == null)
        {
            mNextRegEx =  Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	    
        }
        return mNextRegEx;
    }
    
    private Pattern GetItNextRegExPattern()
    {
        if(mItNextRegEx == null)
        {
            mItNextRegEx =  Pattern.compile(kItNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	    
        }
        return mItNextRegEx;
    }
    
    private Pattern GetJANextRegExPattern()
    {
        if(mJANextRegEx == null)
        {
            mJANextRegEx =  Pattern.compile(kJANextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	    
        }
        return mJANextRegEx;
    }
    
    
    private Pattern GetFrNextRegExPattern()
    {
        if(mFrNextRegEx == null)
        {
            mFrNextRegEx =  Pattern.compile(kFrNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	    
        }
        return mFrNextRegEx;
    }
    
    private Pattern GetDeNextRegExPattern()
    {
        if(mDeNextRegEx == null)
        {
            mDeNextRegEx =  Pattern.compile(kDeNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	    
        }
        return mDeNextRegEx;
    }
    
    private Pattern GetEsNextRegExPattern()
    {
        if(mEsNextRegEx == null)
        {
            mEsNextRegEx =  Pattern.compile(kEsNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	    
        }
        return mEsNextRegEx;
    }
    
    private Pattern GetNLNextRegExPattern()
    {
        if(mNLNextRegEx == null)
        {
            mNLNextRegEx =  Pattern.compile(kNLNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	    
        }
        return mNLNextRegEx;
    }

    
    
    private Pattern GetNoResultsRegExPattern()
    {
        if( mNoResultsRegEx == null )
        {
            mNoResultsRegEx = Pattern.compile( kNoResultsRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegEx;
    }    
    
    private Pattern GetNoResultsRegExJPPattern()
    {
        if( mNoResultsRegExJP == null )
        {
            mNoResultsRegExJP = Pattern.compile( kNoResultsRegExJP,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegExJP;
    }
    
    private Pattern GetNoResultsRegExDEPattern()
    {
        if( mNoResultsRegExDE == null )
        {
        	mNoResultsRegExDE = Pattern.compile( kNoResultsRegExDE,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegExDE;
    }
    
    private Pattern GetNoResultsRegExFRPattern()
    {
        if( mNoResultsRegExFR == null )
        {
            mNoResultsRegExFR = Pattern.compile( kNoResultsRegExFR,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegExFR;
    }
    
    private Pattern GetNoResultsRegExITPattern()
    {
        if( mNoResultsRegExIT == null )
        {
            mNoResultsRegExIT = Pattern.compile( kNoResultsRegExIT,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegExIT;
    }
    
    private Pattern GetNoResultsRegExESPattern()
    {
        if( mNoResultsRegExES == null )
        {
            mNoResultsRegExES = Pattern.compile( kNoResultsRegExES,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegExES;
    }

    private Pattern GetNoResultsRegExNLPattern()
    {
        if( mNoResultsRegExNL == null )
        {
            mNoResultsRegExNL = Pattern.compile( kNoResultsRegExNL,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegExNL;
    }
    
    /**
     * Case-insensitive matching also lets the local pattern match attribute names whatever their
     * case.
     */
    private Pattern GetRegExAskLocalPattern()
	{
		if( mRegExAskLocal == null )
		{
			mRegExAskLocal = Pattern.compile( kRegExAskLocal,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
		}
		return mRegExAskLocal;
	}

    private Pattern GetNoResultsRegExLocalPattern()
    {
        if( mNoResultsRegExLocal == null )
        {
        	mNoResultsRegExLocal = Pattern.compile( kNoResultsRegExLocal,Pattern.CASE_INSENSITIVE|Pattern.DOTALL );
        }
        return mNoResultsRegExLocal;
    }
    

    /**
     * Re-adding the same locale replaces its LocalObject. Locales must be added before the first
     * GetSubSearchEngineList call to appear in the cached list.
     */
    public void AddSearchEngineLocale( String aLocale, String aLatitude, String aLongitude,
            						String aLatitudeSpan, String aLongitudeSpan )
	{
		if ( mLocales == null ) mLocales = new Hashtable();
		
		mLocales.put(	kAskLocal + "." + aLocale, 
						  new LocalObject( aLocale, aLatitude, aLongitude, aLatitudeSpan, aLongitudeSpan) );
	}
    
    // results per page: 10, 20, 30, 50 and 100 
	private static int[] mPageOptions = { 10, 20, 30, 50, 100 };

}
