/*
 * Builds search URLs for Yahoo-hosted services and parses the HTML they return: GetQueryURL and
 * GetSearchTargetQuery target the site explorer, and GetQuery targets Yahoo web search with link
 * and domain operators. Each query builder also sets the static next-page pattern, and all but
 * GetQuery clear the link-partner flag, so GetNext and GetURLsFromPage must run after the builder
 * whose page they parse. The flag picks between two URL extraction paths: several Yahoo result
 * patterns, or one site explorer pattern. Images, parameter maps, country and language lists are
 * built lazily on first request and cached.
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

public class Altavista extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{
	/**
	 * Group 1 captures the href of the "Next" button inside the li with classes "last next". The
	 * field is static and not final, so every instance shares whichever next-page pattern the init
	 * or query methods compiled last.
	 */
	private static Pattern	mNextRegExPattern	= Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the result link inside a td of class "info", taken after an optional redirect
	 * prefix that ends in "**".
	 */
	private static Pattern	mRegExPattern		= Pattern.compile("<td\\s+class=\"info\">\\s+<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the text in parentheses after a "Pages" or "Inlinks" button label, read by
	 * ExtractResultsFromPage as the result count.
	 */
	private static final Pattern	mNoResultsPattern	= Pattern.compile("<span class=\"btn\">(?:Pages|Inlinks)\\s*\\((.*?)\\)<i class=\"tl\">",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;	
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/altavista.gif";
	private static final String kSEName = "Altavista";
	
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	
	private HashMap mSEParameters;
	private ArrayList mCountries;
	private ArrayList mLanguages;	
	private HashMap mLangsToCountries;
	
	private boolean	mFindLinkPartners = false;
	
	/**
	 * Replaces the shared static tables on each construction, dropping icons cached by earlier
	 * instances, and registers kSEName as the only display name with an image path.
	 */
	public Altavista()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		
		mImagePaths.put(kSEName,kImagePath);		
	}
	
	@Override
	public void InitPatternsDomains()
	{
		// Site explorer form of the next-page pattern, the same one the site explorer query
		// builders compile.
		mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}

	@Override
	public void InitPatternsTerms()
	{
		// Web search form, matching the anchor with id "pg-next" and skipping an optional Yahoo
		// redirect prefix so group 1 holds the target link.
		mNextRegExPattern = Pattern.compile("<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}
	
	@Override
	public String GetNext(String page,String urlPrefix) throws Exception
	{
		String regexpOutput = null;	
		// LastPage applies the current next-page pattern, so the link returned depends on which
		// query method ran last.
		regexpOutput = LastPage(page,mNextRegExPattern);
		// Only links whose scheme colon is percent-encoded are rewritten; others are returned as
		// matched.
		if(regexpOutput.startsWith("http%3A") || regexpOutput.startsWith("http%3a"))
		{
			String afterDecoding = null;
			if(regexpOutput.indexOf("%3f") == -1 && regexpOutput.indexOf("%3F") == -1)
			{
				// Without an encoded "?" only the scheme colon is decoded.
				String urlAfterDecoding = regexpOutput.replaceFirst("%3A", ":").replaceFirst("%3a", ":");
			    afterDecoding = urlAfterDecoding;
			}
			else
			{
				afterDecoding = URLDecoder.decode(regexpOutput,"UTF-8");
			}			    
			// Whitespace left after decoding becomes "+", keeping the link usable as a URL.
			regexpOutput = afterDecoding.replaceAll("\\s+", "+");
		}
		return regexpOutput;
	}

	@Override
	public void GetURLsFromPage(String searchEngine, ArrayList URLs, HashSet badURLs, String urlPrefix) throws Exception
	{		
		// The flag is set by GetQuery, cleared by the site explorer query builders, or set
		// directly through SetFindLinkPartners.
		if(mFindLinkPartners)
		{
			GetURLsYahoo(URLs, badURLs, searchEngine, GetRegExYahooGroupPattern(), GetRegExYahooWithOurlParameterPattern(), GetRegExYahooWithoutOurlParameterPattern(), "ISO-8859-1");
		}
		else
		{
			GetURLs(URLs,badURLs,searchEngine,mRegExPattern,"ISO-8859-1");
			ReplaceBInUrls(URLs);
		}
	}
	
	@Override
	public boolean IsLastPage(int pageNumber, String searchEngine, String urlPrefix, boolean queryPage) throws Exception
	{		
		// A page not marked as a query page always counts as last, so paging happens only for
		// query pages.
		return IsLastPage(pageNumber,searchEngine) || !queryPage;	
	}
	
	@Override
	public URL GetQueryURL(String searchQuery, int subSearchID, String url) throws MalformedURLException, UnsupportedEncodingException
	{		
		// Switches back to site explorer mode so later page parsing uses the matching patterns.
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		String encodedQuery = URLEncoder.encode(searchQuery, "UTF-8");
		String searchFor = "http://siteexplorer.search.yahoo.com";		

		// Only sub-search 0 adds a search path and query; any other id yields the bare site
		// explorer host.
		if(subSearchID==0)
		{
			searchFor += ("/search?bwm=i&bwmf=s&bwmo=&"+
										"fr=altavista&fr2=seo-rd-se" +
										"&p=");
			// A bare domain gets an encoded scheme prefix, e.g. "example.com" becomes
			// "p=http%3A%2F%2Fexample.com"; a query starting with "http" is already encoded whole,
			// e.g. "http%3A%2F%2Fa.com".
			if(!encodedQuery.startsWith("http"))
				searchFor = searchFor + "http%3A%2F%2F" + encodedQuery;
			else
				searchFor += encodedQuery;
		}
		
		searchFor = searchFor.replaceFirst("%3A//", "://");
		
		return new URL(searchFor);
	}
	
	@Override
	public String GetName()
	{		
		return kSEName;
	}
	
	@Override
	public ImageIcon GetImage(String displayName)
	{
		// If Null was passed don't search in the Hashtables. This way speeds up the 
		// whole process.
		//
		if(displayName==null)
		{
			// The default icon is cached in a static field, so it is loaded once for all
			// instances.
			if(mImage==null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			String imagePath;
			ImageIcon seImage; 
			// Display names are looked up in the path table and the loaded icon is stored in
			// mImageObjects, so later calls for the same name skip loading.
			imagePath = (String)mImagePaths.get(displayName);
			seImage = (ImageIcon)mImageObjects.get(displayName);
			if(seImage==null)
			{
				seImage = GetImageIcon(imagePath);
				mImageObjects.put(displayName,seImage);
			}			
			return seImage;
		}
	}
	
	@Override
	public String GetEncoding()
	{
		return "UTF-8";
	}

	@Override
	public int ExtractResultsFromPage(String textFromPage, String urlPrefix) throws Exception
	{
		boolean bNoResults = false;
		int nResults = 0;
		Matcher matcher = mNoResultsPattern.matcher(textFromPage);		
		String resultString = new String("");
		
		// Without a match the count stays 0 and no parsing is attempted.
		if(matcher.find())
		{ 
			resultString = matcher.group(1);
			bNoResults = true;
		}
		
		// The captured text, e.g. "1,234" from "Pages (1,234)", goes through GetSearchResults
		// first; Integer.parseInt throws NumberFormatException unless the result is plain decimal
		// digits.
		resultString = GetSearchResults(resultString);
		if(bNoResults)			
			nResults = Integer.parseInt(resultString,10);
		return nResults;
	}
	
	@Override
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of the path table and kept in a static field, so later
		// instances reuse it even though their constructors replace that table.
		if(mSubSearchEngineList==null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while(e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}
		
		return mSubSearchEngineList;
	}
	
	@Override
	public String GetDisplayName(String internalName)
	{
		return kSEName;
	}
	
	@Override
	public boolean IsUpdateAvailable()
	{
		return true;
	}	
	
	@Override
	public URL GetQueryURL(String searchQuery, int searchEngineType, String url, Object args)
	{
		return null;
	}	

	@Override
	public URL GetQuery(String searchQuery, String domainOnly,HashMap params, int searchEngineID) throws MalformedURLException
	{		
		// Switches to web search mode: the flag makes GetURLsFromPage use the Yahoo result
		// patterns, and the next-page pattern matches the "pg-next" link.
		mFindLinkPartners=true;		
		mNextRegExPattern = Pattern.compile("<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		String query = null;
		try
		{
			query = URLEncoder.encode(searchQuery, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{		
		}
		StringBuffer searchForBuffer = new StringBuffer("");
			
		searchForBuffer.append("http://search.yahoo.com/search?"+
		"_adv_prop=web");
		
		// Only engine id 0 appends the query and options; any other id yields the bare advanced
		// search URL with no query.
		if(searchEngineID==0)
		{		
			SEParameter searchParam = null;
			SEParameter searchInText = null;
			SEParameter vsParam = null;
			SEParameter hostParam = null;
			SEParameter linkedParam = null;
			SELangCountryParam langSearchParam = null;
			
			// Parameter ids follow GetParameterDescription: 0 match mode, 1 text location, 2 from
			// domain, 3 not linking to, 4 to domain.
			searchParam = (SEParameter)params.get(ZERO);
			searchInText = (SEParameter)params.get(ONE);
			vsParam = (SEParameter)params.get(TWO);
			hostParam = (SEParameter)params.get(THREE);
			linkedParam = (SEParameter)params.get(FOUR);
			langSearchParam = (SELangCountryParam)params.get(LANG_SEARCH);
			
			// Not Linking To:
			if((hostParam!=null) && (hostParam.GetParamText().trim().length()>0))
			{
				StringBuffer target = new StringBuffer();
				// Each space-separated domain becomes an encoded excluding operator, e.g. "a.com
				// b.com" appends "+-linkdomain%3Aa.com+-linkdomain%3Ab.com", because URLEncoder
				// turns the space into "+" and the colon into "%3A".
				ArrayList links = GetDomains(hostParam.GetParamText().trim());
				for(int i=0;i<links.size();i++)
				{
					String domainName = (String)links.get(i);
					String encodeDomainName = " -linkdomain:" + domainName;
					try
					{
						target.append(URLEncoder.encode(encodeDomainName, "UTF-8"));
					} 
					catch (UnsupportedEncodingException e)
					{			
					}
				}
				query = query + target.toString();
			}
	
			// To Domain:
			if((linkedParam!=null) && (linkedParam.GetParamText().trim().length()>0))
			{
				StringBuffer to = new StringBuffer();
				// Same encoding as above without the minus sign, so results must link to these
				// domains.
				ArrayList links = GetDomains(linkedParam.GetParamText().trim());
				for(int i=0;i<links.size();i++)
				{
					String domainName = (String)links.get(i);
					String encodeDomainName = " linkdomain:" + domainName;
					try
					{
						to.append(URLEncoder.encode(encodeDomainName, "UTF-8"));
					} 
					catch (UnsupportedEncodingException e)
					{			
					}
				}
				query = query + to.toString();
			}
					
			// Both selections are needed to build the mode-specific query names; otherwise the
			// query goes out as plain "p".
			if(searchParam != null && searchInText != null)
			{
				String result = GetSearchInKeyText(searchParam.GetSelectedIndex(),searchInText.GetSelectedIndex(),query);
				searchForBuffer.append(result);
			}
			else
			{
				searchForBuffer.append("&p=" + query);
			}
										
			// The from-domain text restricts results to a site through the "vs" parameter.
			if( (vsParam!=null)&&(vsParam.GetParamText().trim().length()>0) )
			{
				try
				{
					searchForBuffer.append("&vs=" + URLEncoder.encode(vsParam.GetParamText().trim(), "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
				}
			}
			
			// Language or country filtering is added only when the setting is not plain web
			// search; a country wins over a language, e.g. "de" gives "&vc=countryDE", otherwise
			// "&vl=lang_" plus the language code.
			if(langSearchParam!=null && langSearchParam.GetWebSearch()==false)
			{		
				if(langSearchParam.GetSearchInCountry())
				{
					searchForBuffer.append("&vc=country" + langSearchParam.GetSearchCountry().toUpperCase());
				}
				else
					searchForBuffer.append("&vl=lang_" + langSearchParam.GetSearchLanguage());					
			}
		}
		String searchFor = searchForBuffer.toString();
		searchFor = searchFor.replaceFirst("%3A//", "://");
		return new URL(searchFor);
	}	
	
	/**
	 * searchIn picks the query name in the order of GetValueDescription's match modes (all, any,
	 * exact phrase, none) and searchIn2 picks where the text must appear. Example: searchIn 2,
	 * searchIn2 1 and query "foo+bar" give "&vp=foo+bar&vp_vt=title".
	 */
	private String GetSearchInKeyText(int searchIn, int searchIn2, String query)
	{
		String paramText = null;
		String param2 = null;
		switch(searchIn2)
		{
			case 0:
				paramText = "any";
				break;
			case 1:
				paramText = "title";
				break;
			case 2:
				paramText = "url";
				break;
			default:
				break;
		}
		switch(searchIn)
		{
			case 0:
				param2 = "va";
				break;
			case 1:
				param2 = "vo";
				break;
			case 2:
				param2 = "vp";
				break;
			case 3:
				param2 = "ve";
				break;
			default:
				break;
		}
			
		return new StringBuffer().append("&").append(param2).append("=").append(query).
		append("&").append(param2).append("_vt=").append(paramText).toString();
	}

	@Override
	public HashMap GetQueryParameters(String domain)
	{
		// Built on first request and cached for the instance.
		if(mSEParameters==null)
			BuildSEParameters();
		return mSEParameters;
	}
	
	@Override
	public String GetParameterDescription(String domain, int parameterId)
	{
		switch(parameterId)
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
	
	@Override
	public String GetValueDescription(String domain, int parameterId, int parameterValueId)
	{
		switch(parameterId)
		{
			case 0:
				switch(parameterValueId)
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
				switch(parameterValueId)
				{
					case 0:
						return Message.Arg(GetResourceBundle(),"text.anywhere");
					case 1:
						return Message.Arg(GetResourceBundle(),"text.in.title");
					case 2:
						return Message.Arg(GetResourceBundle(),"text.in.url");
					case 3:	
				}
		}
		return null;
	}

	@Override
	public int GetMaxParameterIndex()
	{
		return 5;
	}
	
	@Override
	public int[] GetParameterType(int parameterId)
	{
		// Ids 0 and 1, read in GetQuery with GetSelectedIndex, share one type pair; ids 2 to 4,
		// read with GetParamText, share the other. Other ids return null.
		switch(parameterId)
		{
			case 0:
				return new int[]{0,1};
			case 1:
				return new int[]{0,1};
			case 2:
				return new int[]{0,2};
			case 3:
				return new int[]{0,2};
			case 4:
				return new int[]{0,2};
		}		
		return null;
	}
	
	@Override
	public void BuildSEParameters()
	{
		mSEParameters = new HashMap();
		
		// Value ids for parameter 0 are the four match modes, and for parameter 1 the three
		// locations, matching the labels in GetValueDescription; parameter 2 has no preset values.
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
	
	@Override
	public ArrayList GetCountries()
	{
		// Built once per instance; the same list object is returned on later calls.
		if(mCountries!=null)
			return mCountries;
		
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
	
	@Override
	public ArrayList GetLanguages()
	{
		// Built once per instance, like the country list.
		if(mLanguages!=null)
			return mLanguages;
		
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
	
	@Override
	public String GetCountryForLang(String lang)
	{
		if(mLangsToCountries==null)
			BuildLangToCountries();
		// Only da, sv, ko and en have a country mapped, with en giving "uk"; any other language
		// returns null.
		return (String)mLangsToCountries.get(lang);
	}
	
	private void BuildLangToCountries()
	{
		mLangsToCountries = new HashMap();
		mLangsToCountries.put("da", "dk");
		mLangsToCountries.put("sv", "se");
		mLangsToCountries.put("ko", "kr");
		mLangsToCountries.put("en", "uk");
	}
	
	@Override
	public String GetDisplayCountryString(String countryCode)
	{
		return GetDisplayCountryStringSE(countryCode);
	}
	
	@Override
	public String GetDisplayLanguageString(String langCode)
	{
		return GetDisplayLanguageStringSE(langCode);
	}
	
	@Override
	public URL GetSearchTargetQuery(String domain) throws MalformedURLException
	{
		// Resets to site explorer mode and pattern, like GetQueryURL.
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return new URL("http://siteexplorer.search.yahoo.com/search?"+ "p=http%3A%2F%2F" + domain + "&bwm=p&bwms=p&fr=altavista&fr2=seo-rd-se");
	}
	
	private static Pattern	mRegExYahooGroup;
	private static Pattern	mRegExYahooWithOurlParameter;
	private static Pattern	mRegExYahooWithoutOurlParameter;

	// Match the groups of results, each contained in an li element.
	// Ex: <li id="r0"><div class="before-results" ... </div></li>
	//     <li><div class="  " ... </div></li>
	//
	private Pattern GetRegExYahooGroupPattern()
	{
		// Compiled on first use and kept static, so all instances share one compiled pattern; the
		// two getters below work the same way.
		if(mRegExYahooGroup==null)
			mRegExYahooGroup = Pattern.compile("<li(?:\\s+id=\"r\\d+\")*><div\\s+[^>]*?class=\"[^>]*?>(.*?)</div></li>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegExYahooGroup;
	}
	
	
	// Match lines containing the ourl parameter. Group(1) is the ourl parameter, 
	// group(2) (if present) the link text and group(3) (if present) the abstract.
	// Ex: <li><h3><a class="yschrestit" ... ></h3><div class="ft"><span>
	private Pattern GetRegExYahooWithOurlParameterPattern()
	{
		if(mRegExYahooWithOurlParameter==null)
			mRegExYahooWithOurlParameter = Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")[^>]*?ourl=\"(.*?)\">(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegExYahooWithOurlParameter;
	}
		
	// If link wasn't malformed/was malformed in-house (so it wasn't converted to /r/...)
	//
	private Pattern GetRegExYahooWithoutOurlParameterPattern()
	{
		if(mRegExYahooWithoutOurlParameter==null)
			mRegExYahooWithoutOurlParameter = Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\"[^>]*?>|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegExYahooWithoutOurlParameter;
	}
		
	public void SetFindLinkPartners(boolean findLinkPartners)
	{
		// Changes only the extraction mode; the next-page pattern stays whatever the last query
		// method compiled.
		mFindLinkPartners = findLinkPartners;
	}
	
	private ArrayList GetDomains(String domains)
	{
		ArrayList links = new ArrayList();
		// Splits on spaces only, and empty tokens after trimming are dropped, e.g. "a.com  b.com"
		// gives [a.com, b.com] and an all-space string gives an empty list.
		StringTokenizer st = new StringTokenizer(domains," ");
		while(st.hasMoreTokens())
		{
			String domain = st.nextToken().trim();	
			if(domain.length()>0)
				links.add(domain);
		}
			
		return links;
	}
}
