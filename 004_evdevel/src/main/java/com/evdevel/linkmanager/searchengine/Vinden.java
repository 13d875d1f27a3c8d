/*
 * Connects one web search site to the shared SearchEngine base. It builds query URLs for plain
 * keyword, link and site lookups, and uses regexes to pull result links, the next-page link and
 * the total hit count out of the returned HTML. GetQuery reads an options map keyed by ZERO, ONE
 * and LANG_SEARCH, whose allowed values GetQueryParameters exposes through a lazily built map. The
 * constructor fills static image tables that GetImage and GetSubSearchEngineList then read.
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

/** Vinden search engine
 *  
 */
public class Vinden extends SearchEngine 
						implements ISearchEngine,ISearchKeyword,
										ISearchInLangCountry,ISearchTargets{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/vinden.gif";
	/**
	 * The match starts at either the first list item with a numbered list id or the marker text,
	 * and the greedy (.*) runs to the last </ol>, so group 1 keeps everything from that start to
	 * the final list end.
	 */
	private static final Pattern kOmitSponsoredResultsRegExPattern=Pattern.compile("(?:<li\\s+id=\"list\\d+\"|class=sh>STANDAARD)(.*)</ol>",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
	
	/**
	 * Group 1 is the anchor text of each title link with class green, matched lazily up to </a>; a
	 * trailing bold ellipsis, with or without a dot before it, is left out of the group.
	 */
	private final static Pattern kRegExPattern  = Pattern.compile("<div\\s+class=\"title_up\">.*?<a\\s+href=\"[^>]*?class=\"green\"[^>]*?>(.*?)(?:\\.?<b>\\.\\.\\.</b>)*</a>",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
	/**
	 * The leading greedy <html.* pushes the match to the last href= that comes before the Volgende
	 * link, and group 1 is the raw attribute text up to the next >.
	 */
	private final static Pattern kNextRegExPattern  = Pattern.compile("<html.*href=(.*?)><u>Volgende</u><img",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the total count shown between bold tags; ExtractResultsFromPage filters it
	 * through GetSearchResults before parsing.
	 */
	private final static Pattern mExtractPattern=Pattern.compile("Pagina\\s+<b>\\d+</b>\\s+van\\s+circa\\s+<b>(.*?)</b>\\s+resultaten",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
	public static final String kName="Vinden";

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	/**
	 * Per-instance map, null until GetQueryParameters first triggers BuildSEParameters.
	 */
	private HashMap mSEParameters;
	/**
	 * Per-instance cache, filled on the first GetCountries call.
	 */
	private ArrayList mCountries;

	/**Constructor 
	 */
	public Vinden() {
		// These tables are static, so each new instance replaces the ones every instance shares,
		// and icons cached earlier are no longer found.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Vinden", kImagePath);		
	}

	/** Returns the next page
	 * 
	 * @param currentPage the page to extract the 'next page' of
	 * @return the next page
	 */
	public String GetNext(String currentPage, String startPage) throws Exception{
		// Hands the link that LastPage finds with kNextRegExPattern to GetNextWithPrefix, along
		// with the site root that serves as the prefix.
		return GetNextWithPrefix("http://www.vinden.nl",LastPage(currentPage,kNextRegExPattern));	 		
	}
	
	/**Parses the html passed as parameter and extracts links to other web pages into the links argument
	 * 
	 * @param currentPage page to parse and extract links from
	 * @param linksURL list of urls
	 */
	public void GetURLsFromPage(String currentPage, ArrayList linksURL, HashSet sponsoreLinks,String html) throws Exception{
		Matcher matcher=kOmitSponsoredResultsRegExPattern.matcher(currentPage);
		// find() is used rather than matches(), so the standard-results block can sit anywhere in
		// the page; if it is absent, the whole page is scanned.
		if (matcher.find()){
			// process only standard links
			GetURLs(linksURL,sponsoreLinks,matcher.group(1),kRegExPattern,"UTF-8");
		}else{		
			GetURLs(linksURL,sponsoreLinks,currentPage,kRegExPattern,"UTF-8");
		}
		// Runs after either branch, so every collected entry is post-processed the same way.
		ReplaceBInUrls(linksURL);
	}

	public boolean IsLastPage(int pageNumber,String pageHTML,String referrer,boolean foundNext) throws Exception{
		// Paging stops when the base check reports the last page or when the caller found no next
		// link.
		return IsLastPage(pageNumber,pageHTML) || !foundNext;
	}
	
	/**Creates a search url, using the search phrase
	 * 
	 * @param phrase the search phrase to look for
	 * @param searchFor identifies the kind of query to build
	 * @return an URL object containing the search link ready to connect
	 */
	public URL GetQueryURL(String phrase,int searchFor,String html) throws MalformedURLException,UnsupportedEncodingException{
		URL url=null;
		String encPhrase = URLEncoder.encode(phrase,"UTF-8");
		// The phrase parameter is reused as the URL buffer, so the search text survives only in
		// encPhrase; for any searchFor other than 0 the URL is just the site root.
		phrase="http://www.vinden.nl";
		switch (searchFor) {
			case 0:
				// link%3A is the percent-encoded "link:" operator; for example, phrase "a b"
				// encodes to "a+b" and yields q=link%3Aa+b.
				phrase+=("/?target=web&template=&dzn=&type=&q=link%3A"+encPhrase+"&x=11&y=10&where=web");
			break;
		}
		url=new URL(phrase);
		return url;		
	}

	/**Returns the name of the search engine (e.g. "Google")
	 * 
	 * @return the search engine name
	 */
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String displayName) {
		if (displayName == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		// The path is looked up by display name, so a name missing from mImagePaths hands a null
		// path to GetImageIcon.
		String pathImage=(String)mImagePaths.get(displayName);
		ImageIcon image = (ImageIcon) mImageObjects.get(displayName);
		// The first request for a display name loads the icon and caches it; later requests reuse
		// that object.
		if (image == null) {
			image = GetImageIcon(pathImage);
			mImageObjects.put(displayName, image);
		}
		return image;
	}

	/**returns the web pages encoding
	 * @return string with encoding type
	 */
	public String GetEncoding() {
		return "UTF-8";
	}
	
		// given the search engine results page and the respective encoding, extract the number of occurances
	public int ExtractResultsFromPage(String html,String encoding) throws Exception{
		Matcher matcher =mExtractPattern.matcher(html);
		String result=new String("");
		boolean foundMatch=false;
		// With no match the method returns 0; with a match the filtered text is parsed in base 10,
		// and text that is not a plain integer throws NumberFormatException.
		if (matcher.find() ){
			result=matcher.group(1);
			foundMatch=true;
		}
		String filtered=GetSearchResults(result);
		if (foundMatch ) 
			return Integer.parseInt(filtered,10);
		
		return 0;	
	}

	public ArrayList GetSubSearchEngineList() {
		// Built once from the keys of mImagePaths at the first call; the constructor puts only the
		// key "Vinden" there.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
		    Enumeration enumm = mImagePaths.keys();
		    while (enumm.hasMoreElements())
		      mSubSearchEngineList.add(enumm.nextElement());
		  }
		  return mSubSearchEngineList;
		}

	public String GetDisplayName(String displayName) {
		return "Vinden";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

		public URL GetQueryURL(String phrase,int searchFor,String html,Object obj)
		{
			return null;
		}
	
	public HashMap GetQueryParameters(String displayName)
	{
		// Builds the map on first use and then returns the same map instance on every call.
		if(mSEParameters==null)
			BuildSEParameters();
		
		return mSEParameters;
	}
	
	public String GetParameterDescription(String displayName,int index)
	{
		switch (index) 		
		{
			// Index 0 describes how the words are combined and index 1 the domain filter; any
			// other index gives null.
			case 0:
				return Message.Arg(GetResourceBundle(), "search.using");
			case 1:
				return Message.Arg(GetResourceBundle(), "google.domain.filter");				
			default:
				return null;
		}
	}
	
	public String GetValueDescription(String displayName,int parameterIndex,int valueIndex)
	{
		switch (parameterIndex) 		
		{
			case 0:
				// The four values line up with the q_and, q_phr, q_or and q_not cases in GetQuery.
				switch (valueIndex) 		
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "all.words");
					case 1:
						return Message.Arg(GetResourceBundle(), "exact.phrase");
					case 2:
						return Message.Arg(GetResourceBundle(), "any.word");
					case 3:
						return Message.Arg(GetResourceBundle(), "none.of.words");						
					default:
						return null;
				}
			case 1:
				// The two values line up with specifiedDomain in GetQuery, where only value 0 adds
				// a domain.
				switch (valueIndex) 		
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "only");
					case 1:
						return Message.Arg(GetResourceBundle(), "dont");
					default:
						return null;
				}
			default:
				return null;
		}
	}
	
	public URL GetQuery(String phrase,String displayName,HashMap optionsMap,int searchFor) throws MalformedURLException
	{	
		URL url=null;
		String encPhrase;
		try{		
			encPhrase = URLEncoder.encode(phrase,"UTF-8");
		} catch( UnsupportedEncodingException ex ){
			encPhrase=phrase;
		}
		
		phrase="http://www.vinden.nl";
		switch (searchFor) {
			case 0:
			{
				// These fixed parameters always come before the search terms; optionsMap must not
				// be null, because it is read without a check.
				phrase+="/?target=web&ilang=default&idyn=y&pp=10";
				SEParameter alloneornone=(SEParameter)optionsMap.get(ZERO);

				if(alloneornone!=null)
				{
					// With no ZERO entry the plain q= term is used; a selected index outside 0 to
					// 3 appends no search term.
					switch(alloneornone.GetSelectedIndex())
					{
						case 0:
							phrase+=("&q_and="+encPhrase);
						break;
						case 1:
							phrase+=("&q_phr="+encPhrase);
						break;
						case 2:
							phrase+=("&q_or="+encPhrase);
						break;
						case 3:
							phrase+=("&q_not="+encPhrase);
						break;					
					}
				}		
				else
					phrase+=("&q="+encPhrase);
					
				SEParameter specifiedDomain=(SEParameter)optionsMap.get(ONE);
				if(specifiedDomain!=null)
				{
					switch(specifiedDomain.GetSelectedIndex())
					{
						case 0:
							// The domain text is appended after trimming but without URL encoding.
							phrase+=("&domain="+specifiedDomain.GetParamText().trim());
						break;
					}
				}								
				SELangCountryParam inLanguageValue=(SELangCountryParam)optionsMap.get(LANG_SEARCH);
				// Country search takes precedence, then web search, then any; for example, a
				// country param with GetSearchInCountry true and country "nl" adds where=nl.
				if(inLanguageValue!=null&&inLanguageValue.GetSearchInCountry())
				{
					phrase+=("&where="+inLanguageValue.GetSearchCountry());
				}
				else{
					if(inLanguageValue!=null&&inLanguageValue.GetWebSearch())
					{
						phrase+="&where=web";
					}
					else
						phrase+="&where=any";
				}	
				break;				
			}
			
		}
		url=new URL(phrase);
		return url;	
	}	
	
	public int GetMaxParameterIndex()
	{
		// Two parameters exist, indices 0 and 1, matching GetParameterDescription.
		return 2;
	}
	
	public int[] GetParameterType(int parameterIndex)
	{
		// A type array exists only for indices 0 and 1; any other index gives null.
		switch (parameterIndex) 		
		{
			case 0:
									
				int[] paramArray={0,1};					
				return paramArray;

			case 1:
				int[] typeArray={1,0,2};
				return typeArray;				
			default:					
				return null;
		}
	}
	
	public void BuildSEParameters()
	{
		// Replaces any earlier map; ZERO maps to four value keys for the word mode and ONE maps to
		// two for the domain filter.
		mSEParameters=new HashMap();
		ArrayList allOneOrNoneValues=new ArrayList();
		
		allOneOrNoneValues.add(ZERO);
		allOneOrNoneValues.add(ONE);
		allOneOrNoneValues.add(TWO);
		allOneOrNoneValues.add(THREE);
		mSEParameters.put(ZERO,allOneOrNoneValues);		

		ArrayList specifiedDomain=new ArrayList();
		specifiedDomain.add(ZERO);
		specifiedDomain.add(ONE);
		mSEParameters.put(ONE,specifiedDomain);		
	}
	
	public ArrayList GetCountries()
	{
		// The list is filled once and the same instance is returned afterwards, so callers share
		// it.
		if(mCountries!=null)
			return mCountries;
		
		mCountries=new ArrayList();
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("ca");
		mCountries.add("ch");
		mCountries.add("cl");
		mCountries.add("es");
		mCountries.add("hu");
		mCountries.add("il");
		mCountries.add("in");
		mCountries.add("je");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("ls");
		mCountries.add("nz");
		mCountries.add("uk");
		mCountries.add("th");
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("br");
		mCountries.add("co");
		mCountries.add("do");
		mCountries.add("fj");
		mCountries.add("gr");
		mCountries.add("hk");
		mCountries.add("mx");
		mCountries.add("mt");
		mCountries.add("nf");
		mCountries.add("ni");
		mCountries.add("np");
		mCountries.add("pa");
		mCountries.add("pe");
		mCountries.add("pk");
		mCountries.add("pr");
		mCountries.add("py");
		mCountries.add("sg");
		mCountries.add("uy");
		mCountries.add("tr");
		mCountries.add("tw");
		mCountries.add("ve");
		mCountries.add("vn");
		mCountries.add("bi");
		mCountries.add("cd");
		mCountries.add("de");
		mCountries.add("dj");
		mCountries.add("dk");
		mCountries.add("fi");
		mCountries.add("fm");
		mCountries.add("fr");
		mCountries.add("gg");
		mCountries.add("gl");
		mCountries.add("gm");
		mCountries.add("hn");
		mCountries.add("ie");
		mCountries.add("it");
		mCountries.add("li");
		mCountries.add("lu");
		mCountries.add("lt");
		mCountries.add("lv");
		mCountries.add("ms");
		mCountries.add("mu");
		mCountries.add("mw");
		mCountries.add("nl");
		mCountries.add("pl");
		mCountries.add("pn");
		mCountries.add("pt");
		mCountries.add("rw");
		mCountries.add("sh");		
		mCountries.add("sm");
		mCountries.add("td");
		mCountries.add("vg");
		mCountries.add("ro");						
		mCountries.add("ph");
		mCountries.add("ec");
		mCountries.add("cn");
		mCountries.add("no");
		mCountries.add("za");
		mCountries.add("bo");																																																																				
										
		return mCountries;
	}
	
	public ArrayList GetLanguages()
	{
		// No language list is offered; callers receive null.
		return null;
	}
	
	public String GetDisplayCountryString(String displayFormat)
	{
		return GetDisplayCountryStringSE(displayFormat);
	}

	public String GetDisplayLanguageString(String displayFormat)
	{
		return GetDisplayLanguageStringSE(displayFormat);
	}	

	public URL  GetSearchTargetQuery(String phrase) throws MalformedURLException
	{
		// The phrase is inserted without URL encoding, so the caller must pass text that is
		// already valid in a URL.
		return new URL("http://www.vinden.nl/?target=web&template=&dzn=&type=&q=site%3A" + phrase + "&x=0&y=0&where=web");
	}
}
