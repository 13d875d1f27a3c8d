/*
 * Drives queries against Lycos and nine country sites: it builds the search URL for each named
 * sub-engine, then parses the returned HTML with regular expressions to pull result links, the
 * total hit count and the link to the following page. Each sub-engine name picks a host and a
 * pattern set, and the Swiss site reuses the Austrian patterns. Paging carries state:
 * ExtractURLsFromPage stores the next-page link in mNextPageURL, and a later GetQueryURL call with
 * a nonzero page number returns that stored link instead of building one. Every pattern is static
 * and compiled on its first use.
 */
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

/**
 * One instance serves every sub-engine; most methods take the sub-engine name and branch on it, so
 * adding a site means touching the constructor, GetQueryURL, GetNext, GetURLsFromPage and
 * InitHashRegEx together.
 */
public class Lycos extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
	/**
	 * Used both to turn a page number into a result offset for the main site and to estimate which
	 * page holds a given rank.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Lycos Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/lycos.gif";
	
	/**
	 * Captures the status-bar text set by a result's onmouseover handler; GetURLsFromPage uses it
	 * only for the main Lycos site.
	 */
	private final static String	kRegEx					= "onmouseover=\"window\\.status='(.*?)';\\s+return\\s+true";
	private static Pattern		mRegEx					= null;
	/**
	 * Captures the body of the first ordered list that has a numeric start attribute, so link
	 * matching on the main site runs inside that block rather than over the whole page.
	 */
	private final static String	kRegExOmitSponsored		= "<ol\\s+start=\"\\d+\">\\s+<li>(.*?)</ol>";
	private static Pattern		mRegExOmitSponsored		= null;
	/**
	 * For the Swedish site, captures the text between the web-results start and end comment
	 * markers.
	 */
	private final static String	kRegExOmitSponsoredSE	= "<\\!-- Web results -->(.*?)<!-- End Web results -->";
	private static Pattern		mRegExOmitSponsoredSE	= null;
	private final static String kRegExCountry			= "<li>\\s+<h3><a\\s+class=\"result\"\\s+href=\"(.*?)\"\\s+>";
	private static Pattern		mRegExCountry			= null;
	private final static String kRegExUKCountry			= "<li>\\s+<h3><a\\s+class=\"result\"\\s+href=\"(.*?)\"\\s+>";
	private static Pattern		mRegExUKCountry			= null;
	private final static String kRegExSE				= "(?:<ul[^>]*?>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)\"";
	private static Pattern		mRegExSE				= null;
	/**
	 * Each next-page pattern opens with a greedy lead-in under DOTALL, so the engine backtracks
	 * from the end of the page and the href it captures is the one nearest the end that is
	 * followed by that site's next-page label.
	 */
	private final static String kNextRegExDE			= "<html.*href=\"(.*?)\"\\s+(?:class=\"nav\"|tabindex=\"\"\\s+title=\"next\\s+page\")>";
	private static Pattern		mNextRegExDe			= null;
	private final static String kNextRegExFR			= "<html.*href=\"(.*?)\"\\s+[^>]*?>Suivant";
	private static Pattern		mNextRegExFr			= null;
	private final static String kNextRegExUK			= "<html.*href=\"(.*?)\"[^>]*?>Forward";
	private static Pattern		mNextRegExUk			= null;
	private final static String kNextRegExSE			= "<html.*href=\"(.*?)\">N&auml;sta\\s+&raquo;";
	private static Pattern		mNextRegExSE			= null;
	private final static String kNextRegExIT			= "<html.*href=\"(.*?)\"[^>]*?>Avanti";
	private static Pattern		mNextRegExIT			= null;
	private final static String kNextRegExNL			= "<html.*href=\"(.*?)\"[^>]*?>Verder";
	private static Pattern		mNextRegExNL			= null;
	private final static String kNextRegExAT			= "<html.*href=\"(.*?)\"[^>]*?>Vorw&auml;rts";
	private static Pattern		mNextRegExAT			= null;
	private final static String kNextRegExES			= "<html.*href=\"(.*?)\"[^>]*?>Siguiente";
	private static Pattern		mNextRegExES			= null;
	private final static String kNextRegEx				= "<html.*href\\s*=\\s*\"(.*?)\">\\s*Next";
	private static Pattern		mNextRegEx				= null;
	
	/**
	 * Each hit-count pattern captures the total as text, e.g. "thru 10 of 1,234 (" yields "1,234",
	 * which ExtractResultsFromPage passes to GetSearchResults.
	 */
	private final static String	kNoResultsRegExUS	= "thru\\s+\\d+\\s+of\\s+(.*?)\\s+\\(";
	private static Pattern		mNoResultsRegExUS	= null;
	private final static String	kNoResultsRegExUK	= "The\\s+TOP[^<]*?of\\s+(.*?)Results";
	private static Pattern		mNoResultsRegExUK	= null;
	private final static String	kNoResultsRegExFR	= "<span\\s+class=\"right\">Top\\s+\\d+\\s+.*?sur\\s+(.*?)\\s+";
	private static Pattern		mNoResultsRegExFR	= null;
	private final static String	kNoResultsRegExDE	= "<span\\s+class=\"right\">Die\\s+TOP\\s+\\d+\\s+.*?von\\s+(.*?)\\s+Tr";
	private static Pattern		mNoResultsRegExDE	= null;
	private final static String	kNoResultsRegExES	= "<span\\s+class=\"right\">Resultados(?:.*?)\\s+de\\s+(.*?)\\s+Resultados</span>";
	private static Pattern		mNoResultsRegExES	= null;
	private final static String	kNoResultsRegExIT	= "<span\\s+class=\"right\">Top\\s+\\d+\\s+.*?\\s+di\\s+(.*?)\\s+Risultati</span>";
	private static Pattern		mNoResultsRegExIT	= null;
	private final static String	kNoResultsRegExNL	= "<span\\s+class=\"right\">De\\s+TOP(?:.*?)\\s+van\\s+(.*?)\\s+Resultaten</span>";
	private static Pattern		mNoResultsRegExNL	= null;
	private final static String	kNoResultsRegExAT	= "von\\s+(.*?)\\s+Ergebnissen";
	private static Pattern		mNoResultsRegExAT	= null;
	private final static String	kNoResultsRegExSE	= "Webben\\s+<a\\s+id=\"web\\-hits\\-header\"[^>]*?>\\s*(.*?)\\s+tr&auml;ffar</a>";
	private static Pattern		mNoResultsRegExSE	= null;
	private final static String kLycosURL			= "http://search.lycos.com";
	/**
	 * Maps a country code to its hit-count pattern; static, and rebuilt by every constructor call.
	 */
	private static Hashtable	mRegExResults;

	/**
	 * The hit-count table is filled before the sub-engines are registered; each registration gives
	 * a name, icon path, language code, country code, two boolean flags and a category.
	 */
	public Lycos()
	{
		InitHashRegEx();
	
		AddSubSearchEngine("Lycos", "com/evdevel/awebrank/searchengine/lycos.gif", "en", "us", false, false, "gen");
		AddSubSearchEngine("Lycos.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true, false, "gen");
		AddSubSearchEngine("Lycos.fr", "com/evdevel/awebrank/searchengine/fr.gif",  "fr", "fr", false, true, "gen");
		AddSubSearchEngine("Lycos.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, true, "gen");
		AddSubSearchEngine("Lycos.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, true, "gen");
		AddSubSearchEngine("Lycos.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, false, "gen");
		AddSubSearchEngine("Lycos.nl", "com/evdevel/awebrank/searchengine/nl.gif", "nl", "nl", true, false, "gen");
		AddSubSearchEngine("Lycos.at", "com/evdevel/awebrank/searchengine/at.gif", "de", "at", true, false, "gen");
		AddSubSearchEngine("Lycos.se", "com/evdevel/awebrank/searchengine/se.gif", "sv", "se", false, true, "gen");
		AddSubSearchEngine("Lycos.ch", "com/evdevel/awebrank/searchengine/ch.gif", "de", "ch", true, false, "gen");
	}

	/**
	 * Passes the icon-path and property tables filled by the constructor to InitCountryLanguage,
	 * so it has to run after construction.
	 */
	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	/**
	 * Splits a combined name into sub-engine name and search option; when that lookup returns null
	 * the name is used as given with option 0.
	 */
	public URL GetQueryURL1( Query query, int pageNumber, String SEName ) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOp = GetSearchEngineNameAndSearchOption(SEName);
		return GetQueryURL(query, pageNumber, seNameOp == null ? SEName : seNameOp.mSEName, seNameOp == null ? 0 : seNameOp.mOption);
	}
	public URL GetQueryURLForPageN1( Query query, int pageNumber, String SEName ) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOp = GetSearchEngineNameAndSearchOption(SEName);
		return GetQueryURLForPageN(query, pageNumber, seNameOp == null ? SEName : seNameOp.mSEName, seNameOp == null ? 0 : seNameOp.mOption);
	}
	/**
	 * These three forward to the two-argument methods after mapping the combined name to a plain
	 * sub-engine name.
	 */
	public String GetNext1(String inputString, String SEName) throws Exception { return GetNext(inputString,GetSearchEngineName(SEName)); }
	public String ExtractResultsFromPage1( String sInputString, String SEName ) throws Exception { return ExtractResultsFromPage(sInputString,GetSearchEngineName(SEName)); }
	public void GetURLsFromPage1( String inputString, ArrayList urls, String SEName ) throws Exception { GetURLsFromPage(inputString, urls,GetSearchEngineName(SEName)); }

	public String GetDisplayName( String SESubName )
	{
		// Only the first language and first country listed for the sub-engine are added to the
		// name.
		return AddLanguageCountryToDisplayName(GetDisplayName1(SESubName), SESubName,
				GetLanguage(SESubName)[0], GetCountry(SESubName)[0]);
	}

	public String GetDisplayName1( String SESubName )
	{
		// kName starts with "Lycos", not a space, so the else branch runs and baseName becomes
		// "Lycos".
		String baseName = null;
		
		if (kName.startsWith(" "))  
			baseName = kName.substring(1);
		else
			baseName = kName.substring(0, kName.indexOf(" "));
			
		// A dotted name such as "Lycos.fr" is rebuilt from baseName and its first country; a name
		// with no dot such as "Lycos" comes back unchanged.
		if(SESubName.indexOf(".") != -1)
			return GetDisplayName(baseName, GetCountry(SESubName)[0]);
		else 
			return SESubName;
	}

	public String GetCategory( String SESubName )
	{
		return mProperties.get(SESubName).getCategory();
	}

	public String[] GetLanguage( String SESubName )
	{
		return mProperties.get(SESubName).getLanguage();
	}

	public String[] GetCountry( String SESubName )
	{
		return mProperties.get(SESubName).getCountry();
	}

	public boolean GetSearchInCountry( String SESubName )
	{
		return mProperties.get(SESubName).isSearchInCountry();
	}

	public boolean GetSearchInLanguage( String SESubName )
	{
		return mProperties.get(SESubName).isSearchInLanguage();
	}

	/**
	 * Built once from the keys of mImagePaths and cached, so names added to that table afterwards
	 * are not listed.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			
			for(Enumeration enumerat = mImagePaths.keys(); enumerat.hasMoreElements();)
				mSubSearchEngineList.add(enumerat.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN( Query query, int pageNumber, String SEName ) throws MalformedURLException, UnsupportedEncodingException
	{
		// The country/language option is resolved from the sub-engine name before delegating.
		return GetQueryURLForPageN(query, pageNumber, SEName, SearchEngine.GetSECountryLanguageOption(this, SEName));
	}

	public URL GetQueryURLForPageN( Query query, int pageNumber, String SEName, int searchCountryLanguageOption ) throws MalformedURLException, UnsupportedEncodingException
	{
		// Always asks for page 0 so a fresh query URL is built rather than the stored next-page
		// link being returned.
		URL url = GetQueryURL(query, 0, SEName, searchCountryLanguageOption);
		
		if(url == null)
			return null;
		
		// Page 0 or 1 returns the first-page URL unchanged, with no paging parameter.
		if (pageNumber <= 1)
			return url;
			
		String u = url.toString();
		
		// Lycos.com pages by result offset, the country sites by page index
		if(u.startsWith(kLycosURL))
			u = u + "&offset=" + (pageNumber - 1) * kDefaultResultsPerPage;
		else
			u = u + "&pag=" + (pageNumber - 1);
		
		return new URL(u);
	}

	/**
	 * Uses the fixed ten results per page for every sub-engine.
	 */
	public int GetPageAproximationForPosition( int position )
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL( Query query, int pageNumber, String SEName ) throws MalformedURLException, UnsupportedEncodingException
	{ 
        return GetQueryURL(query, pageNumber, SEName, SearchEngine.GetSECountryLanguageOption(this, SEName)); 
	}

    /**
     * Page 0 builds a new first-page URL; any other page number returns the link stored in
     * mNextPageURL by the last ExtractURLsFromPage call, which therefore has to have run first, or
     * toLowerCase throws on null.
     */
    public URL GetQueryURL(Query query, int pageNumber, String SEName, int searchCountryLanguageOption) throws
            MalformedURLException, UnsupportedEncodingException
    {
        // the query text is URL-encoded as UTF-8
        String queryString = URLEncoder.encode(query.GetName(), "UTF-8");
        // Sub-engine names are compared without regard to case here; the block further down
        // compares the exact name with equals.
        String URL = null;
        if (SEName.compareToIgnoreCase("Lycos.co.uk") == 0){ URL = "http://search.lycos.co.uk/"; }
        else if (SEName.compareToIgnoreCase("Lycos.fr") == 0) { URL = "http://vachercher.lycos.fr/"; }
        else if (SEName.compareToIgnoreCase("Lycos.de") == 0 || SEName.compareToIgnoreCase("Lycos.at") == 0) { URL = "http://suche." + SEName + "/"; }
        else if (SEName.compareToIgnoreCase("Lycos.es") == 0) { URL = "http://buscador.lycos.es/"; }
        else if (SEName.compareToIgnoreCase("Lycos.it") == 0) { URL = "http://cerca.lycos.it/"; }
        else if (SEName.compareToIgnoreCase("Lycos.nl") == 0) { URL = "http://zoek.lycos.nl/"; }    
        else if (SEName.compareToIgnoreCase("Lycos.se") == 0) { URL = "http://www.eniro.se"; }
        else if (SEName.compareToIgnoreCase("Lycos.ch") == 0) { URL = " http://search.lycos.ch/"; }
        else URL = kLycosURL;
          
        // E.g. "Lycos.fr", option 0 and the query "a b": the encoder gives "a+b" and the result is
        // the fr host + "cgi-bin/pursuit?query=a+b&enc=UTF-8&cat=web", lowercased.
        if (pageNumber == 0)
        {  	
        	// The main site takes a "/?query=" path; every other site except the Swedish one takes
        	// the pursuit path, while the Swedish query text is added only inside the
        	// country/language block below.
        	if (SEName.compareToIgnoreCase("Lycos") == 0) 
        		URL += "/?query=" + queryString;
        	else 
        		if(!SEName.equals("Lycos.se"))
        			URL += "cgi-bin/pursuit?query=" + queryString + "&enc=" + "UTF-8";
        	
        	// Runs only when the sub-engine has its search-in-country or search-in-language flag
        	// set; option 0 selects web-wide results ("&cat=web") and any other value local
        	// results ("&cat=loc").
        	if (GetSearchInCountry(SEName) || GetSearchInLanguage(SEName) )
            {
                if (searchCountryLanguageOption == 0) 
                {
                	if (SEName.equals("Lycos.se"))
                		URL += "/query?partnerid=spray_web&ax=spray&search_word=" + queryString + "&what=web";	
                	else	if (SEName.equals("Lycos.de")) URL += "&cat=web&ref=sboxlink"; else URL += "&cat=web";
                }
                else     
                    if (SEName.equals("Lycos.se"))
                        URL += "/query?search_word=" + queryString + "&lang=&ax=spray&what=web_local";
                    else  URL += "&cat=loc"; 
            }
        }
        else URL = mNextPageURL;     
        // The whole URL is lowercased, so percent escapes in the encoded query such as "%C3"
        // become "%c3" as well.
        URL = URL.toLowerCase();
        return new URL(URL);
    }

	public String ExtractResultsFromPage( String inputString, String SEName ) throws Exception
	{
		// Picks the hit-count pattern by the sub-engine's country.
		Pattern pat = GetHashRegExResults(SEName); 
		Matcher m = pat.matcher(inputString); 
		
		if(m.find())
		{
			String stringValue = null;
			stringValue = GetSearchResults(m.group(1));
			return stringValue;
		}
		
		// A page where the pattern finds no match counts as zero results.
		return "0";
	}

	/**
	 * Order matters: links are collected first, then the next-page link is found and kept in
	 * mNextPageURL, which the next GetQueryURL call with a nonzero page number returns.
	 */
	public boolean ExtractURLsFromPage( String inputString, ArrayList urlList, String SEName ) throws Exception
	{
		GetURLsFromPage(inputString, urlList, SEName);
   		mNextPageURL = GetNext(inputString,SEName);
   		
        // The last two arguments are ignored by the four-argument IsLastPage below; only the link
        // count and the next-page link are passed on.
        return IsLastPage(urlList.size(), mNextPageURL, SEName, false); 
	}

	/**
     * Get next URL from search results page
     */
    public String GetNext(String inputString, String SEName) throws Exception{
    	
    	// Each branch sets the host prefix and the next-page pattern for one sub-engine; the Swiss
    	// site uses the Austrian pattern, and unknown names fall to the main site.
    	String prefix=null;
    	String s=null;
    	Pattern p=null;

    	if (SEName.compareToIgnoreCase("Lycos.co.uk") == 0) { prefix = "http://search.lycos.co.uk/";p=GetNextRegExUkPattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.fr") == 0) { prefix = "http://vachercher.lycos.fr/";p=GetNextRegExFrPattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.de") == 0) { prefix = "http://suche." + SEName + "/";p=GetNextRegExDePattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.at") == 0) { prefix = "http://suche." + SEName + "/";p=GetNextRegExATPattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.es") == 0) { prefix = "http://buscador.lycos.es/";p=GetNextRegExESPattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.it") == 0) { prefix = "http://cerca.lycos.it/";p=GetNextRegExITPattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.nl") == 0) { prefix = "http://zoek.lycos.nl/";p=GetNextRegExNLPattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.se") == 0) { prefix = "http://www.eniro.se";p=GetNextRegExSEPattern();}
    	else if (SEName.compareToIgnoreCase("Lycos.ch") == 0) { prefix = "http://search.lycos.ch";p=GetNextRegExATPattern();}
    	else {prefix = kLycosURL;p=GetNextRegExPattern();}
 
   		// The link found by LastPage goes to GetNextWithPrefix with the host prefix, and all
   		// whitespace is then removed from the joined result.
   		s=LastPage(inputString, p);
		return GetNextWithPrefix(prefix, s).replaceAll("\\s+","") ;
	    }


	public void GetURLsFromPage( String inputString, ArrayList urlList, String SEName ) throws Exception
	{
		// The main site and the Swedish site first narrow the page to their results block and fall
		// back to the whole page when the block is not found; the UK and other country sites match
		// links over the whole page.
		if (SEName.compareToIgnoreCase("Lycos") == 0) 
		{
			Pattern tempRegex = null;
			tempRegex = GetRegExOmitSponsoredPattern();
			Matcher mtemp = tempRegex.matcher(inputString);
			
			if(mtemp.find())
				GetURLs(urlList, mtemp.group(1), GetRegExPattern(), "UTF-8");
			else 
				GetURLs(urlList, inputString, GetRegExPattern(), "UTF-8");
		}
		else if (SEName.indexOf("Lycos.se") != -1 )
		{
			Pattern tempRegex = null;
			tempRegex = GetRegExOmitSponsoredSEPattern();
			Matcher mtemp = tempRegex.matcher(inputString);
			
			if(mtemp.find())
				GetURLs(urlList, mtemp.group(1), GetRegExSEPattern(), "UTF-8");
			else
				GetURLs(urlList, inputString, GetRegExSEPattern(), "UTF-8");
		}
		else if (SEName.indexOf("Lycos.co.uk") != -1 )
			GetURLs(urlList, inputString, GetRegExUKCountryPattern(), "UTF-8");
		else  
            GetURLs(urlList, inputString, GetRegExCountryPattern(), "UTF-8");
	}

	/**
	 * Only the link count and the next-page link are passed on.
	 */
	public boolean IsLastPage( int totalURLs, String nextPageURL, String SEName, boolean hasNextPage ) throws Exception
	{
		return IsLastPage(totalURLs, nextPageURL);
	}

	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String SESubName)
	{ 
		// A null name returns the engine's own icon, loaded once and kept in mImage; other names
		// use a per-name cache in mImageObjects.
		if(SESubName == null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage; 
		}
		else
		{
			// The path comes from the table filled by the constructor's registrations.
			String path = mImagePaths.get(SESubName);
		
			ImageIcon imageIcon = mImageObjects.get(SESubName);
		
			if(imageIcon == null)
			{
			   	imageIcon = GetImageIcon(path);
				mImageObjects.put(SESubName, imageIcon);
			}
			return imageIcon;
		}
	}
	public String GetEncoding() { return "UTF-8"; }
	
    /**
     * A name with no dot is treated as the main site and looked up as "us"; a dotted name uses its
     * first registered country.
     */
    public Pattern GetHashRegExResults(String SEName)
    {
    	String country=null;
    	if(SEName.indexOf(".") != -1) 
			country=GetCountry(SEName)[0];
		else 
			country="us";
		
		Pattern pattern=null;
    	
    	// Every country passed in the constructor has an entry, so the US fallback below only
    	// matters for a country not in the table.
    	pattern=(Pattern) mRegExResults.get(country);
    	//if the country is not in the hash we'll extract the results for us
    	if (pattern==null) pattern= (Pattern) mRegExResults.get("us");
    	
    	return pattern;
    }
    
    /**
     * Called from the constructor before any sub-engine is registered; "ch" is given the same
     * pattern as "at".
     */
    private void InitHashRegEx()
    {
    	mRegExResults = new Hashtable();
    	
    	mRegExResults.put("us", GetNoResultsRegExUSPattern());
    	mRegExResults.put("uk", GetNoResultsRegExUKPattern());
    	mRegExResults.put("at", GetNoResultsRegExATPattern());
    	mRegExResults.put("fr", GetNoResultsRegExFRPattern());
    	mRegExResults.put("de", GetNoResultsRegExDEPattern());
    	mRegExResults.put("it", GetNoResultsRegExITPattern());
    	mRegExResults.put("es", GetNoResultsRegExESPattern());
    	mRegExResults.put("nl", GetNoResultsRegExNLPattern());
    	mRegExResults.put("ch", GetNoResultsRegExATPattern());
    	mRegExResults.put("se", GetNoResultsRegExSEPattern());
    	} 
   
	
	/**
	 * Each getter below compiles its pattern once on first call and keeps it in a static field
	 * shared by all instances; DOTALL lets ".*?" span line breaks, and CASE_INSENSITIVE ignores
	 * tag and label case.
	 */
	private Pattern GetRegExPattern()
	{
		if(mRegEx == null)
		    mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mRegEx;
	}
    
    private Pattern GetRegExOmitSponsoredPattern()
	{
    	if(mRegExOmitSponsored == null)
    		mRegExOmitSponsored = Pattern.compile(kRegExOmitSponsored, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mRegExOmitSponsored;
	}
	
    private Pattern GetRegExOmitSponsoredSEPattern()
	{
    	if(mRegExOmitSponsoredSE == null)
    		mRegExOmitSponsoredSE = Pattern.compile(kRegExOmitSponsoredSE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mRegExOmitSponsoredSE;
	}
	
    private Pattern GetRegExCountryPattern()
	{
    	if(mRegExCountry == null)
    		mRegExCountry = Pattern.compile(kRegExCountry, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		return mRegExCountry;
	}
    
    private Pattern GetRegExUKCountryPattern()
 	{
     	if(mRegExUKCountry == null)
     		mRegExUKCountry = Pattern.compile(kRegExUKCountry, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
 		return mRegExUKCountry;
 	}
	
    private Pattern GetRegExSEPattern()
	{
    	if(mRegExSE == null)
    		mRegExSE = Pattern.compile(kRegExSE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		return mRegExSE;
	}
    
    private Pattern GetNextRegExDePattern()
    {
    	if(mNextRegExDe == null)
    		mNextRegExDe = Pattern.compile(kNextRegExDE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExDe;
    }
    
    private Pattern GetNextRegExFrPattern()
    {
    	if(mNextRegExFr == null)
    		mNextRegExFr = Pattern.compile(kNextRegExFR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExFr;
    }
    
    private Pattern GetNextRegExUkPattern()
    {
   	if(mNextRegExUk == null)
   		mNextRegExUk = Pattern.compile(kNextRegExUK, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExUk;
    }
    private Pattern GetNextRegExSEPattern()
    {
    	if(mNextRegExSE == null)
    		mNextRegExSE = Pattern.compile(kNextRegExSE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExSE;
    }
    private Pattern GetNextRegExITPattern()
    {
    	if(mNextRegExIT == null)
    		mNextRegExIT = Pattern.compile(kNextRegExIT, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExIT;
    }
    private Pattern GetNextRegExNLPattern()
    {
    	if(mNextRegExNL == null)
    		mNextRegExNL = Pattern.compile(kNextRegExNL, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExNL;
    }
    private Pattern GetNextRegExATPattern()
    {
    	if(mNextRegExAT == null)
    		mNextRegExAT = Pattern.compile(kNextRegExAT, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExAT;
    }
    private Pattern GetNextRegExESPattern()
    {
    	if(mNextRegExES == null)
    		mNextRegExES = Pattern.compile(kNextRegExES, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNextRegExES;
    }
    
    private Pattern GetNextRegExPattern()
    {
	    if(mNextRegEx == null)
	    	mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		  
	    return mNextRegEx;
    }

    private Pattern GetNoResultsRegExUSPattern()
    {
	    if(mNoResultsRegExUS == null)
		    mNoResultsRegExUS  = Pattern.compile(kNoResultsRegExUS, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExUS;
    }

    private Pattern GetNoResultsRegExUKPattern()
    {
	    if(mNoResultsRegExUK == null)
		    mNoResultsRegExUK  = Pattern.compile(kNoResultsRegExUK, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExUK;
    }	     
    private Pattern GetNoResultsRegExFRPattern()
    {
	    if(mNoResultsRegExFR == null)
		    mNoResultsRegExFR  = Pattern.compile(kNoResultsRegExFR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExFR;
    }
    private Pattern GetNoResultsRegExDEPattern()
    {
	    if(mNoResultsRegExDE == null)
		    mNoResultsRegExDE  = Pattern.compile(kNoResultsRegExDE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExDE;
    }
    private Pattern GetNoResultsRegExESPattern()
    {
	    if(mNoResultsRegExES == null)
		    mNoResultsRegExES  = Pattern.compile(kNoResultsRegExES, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExES;
    }
    private Pattern GetNoResultsRegExITPattern()
    {
	    if(mNoResultsRegExIT == null)
		    mNoResultsRegExIT  = Pattern.compile(kNoResultsRegExIT, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExIT;
    }
    private Pattern GetNoResultsRegExNLPattern()
    {
	    if(mNoResultsRegExNL == null)
		    mNoResultsRegExNL  = Pattern.compile(kNoResultsRegExNL, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExNL;
    }
    private Pattern GetNoResultsRegExATPattern()
    {
	    if(mNoResultsRegExAT == null)
		    mNoResultsRegExAT  = Pattern.compile(kNoResultsRegExAT, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExAT;
    }
    private Pattern GetNoResultsRegExSEPattern()
    {
	    if(mNoResultsRegExSE == null)
		    mNoResultsRegExSE  = Pattern.compile(kNoResultsRegExSE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 
	    return mNoResultsRegExSE;
    }
    
    /**
     * Returns the icon path registered for the sub-engine, not a loaded image.
     */
    public String GetImageName(String subTypeName)
	{
		return mImagePaths.get(subTypeName);
	}

	public String GetSubmissionURL( String SEName ) { return "http://insite.lycos.com/"; }

	/**
	 * Every sub-engine except the main one is grouped under "Lycos"; the main one has no parent.
	 */
	public String GetGroupParent(String SEName) { return SEName.equals("Lycos") ? null : "Lycos"; }

	public String GetDescriptionURL( String SEName ) { return "lycos.html"; }

	public String GetImageURL( String SEName ) { return "lycos.gif"; }

}
