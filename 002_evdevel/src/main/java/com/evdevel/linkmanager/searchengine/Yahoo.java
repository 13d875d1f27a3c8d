package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class Yahoo extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup
{
	private static Pattern mRegExYahooGroup = null;
	private static Pattern mRegExYahoo = null;
	private static Pattern mRegExYahooTextLinks = null;
	private static Pattern mNextRegExPattern =
		Pattern.compile("<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",
						Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static Pattern mRegExPattern;
	private static Pattern mNoResultsPattern = Pattern.compile("<strong>Inlinks\\s*(.*?)</strong>",
																	  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final String kEncoding = "UTF-8";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo.gif";
	private static ImageIcon mImage;
	
	/** Table with the relative path to images for each sub search engine*/
	private static Hashtable mImagePaths;

	/** Table with the images for each sub search engine */
	private static Hashtable mImageObjects;
	
	/** List of this search engine's sub-engines */
	private static ArrayList mSubSearchEngineList;
	
	/** A map of parameters for every search type. */
	private HashMap mSEParameters;
	
	private ArrayList mCountries;
	private ArrayList mLanguages;
	
	// Tells if the search engine is looking for link partners.
	private boolean mFindLinkPartners = false;
	
	/**
	 * The image tables are static, yet each construction replaces them, which discards icons
	 * cached by earlier instances.
	 */
	public Yahoo()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Yahoo", kImagePath);		
	}
	
	public String GetNext(String pageContent, String extractedUrlCharSet) throws Exception
	{
		String next = null;
		
		next = LastPage(pageContent, mNextRegExPattern);
		
		// Only a fully encoded absolute link is unescaped here. If it also holds an encoded "?",
		// the whole link is decoded. Otherwise only the first "%3A"/"%3a" becomes ":", so the
		// other escapes in the query stay intact.
		if (next.startsWith("http%3A") || next.startsWith("http%3a"))
		{
			String decoded = null;
			if ((next.indexOf("%3f") != -1) || (next.indexOf("%3F") != -1))
				decoded = java.net.URLDecoder.decode(next, kEncoding);
			else
				decoded = next.replaceFirst("%3A", ":").replaceFirst("%3a", ":");
			// Whitespace left after decoding is turned into "+" so the link stays a valid query
			// URL.
			next = decoded.replaceAll("\\s+","+");
		}
		
		return next;
	}
	
	public void GetURLsFromPage(
		String  pageContent, 
		ArrayList   urlList,
		HashSet     urlSet,
		String      extractedUrlCharSet
	) throws Exception
	{
		if (mFindLinkPartners)
			GetURLsYahoo(urlList, pageContent, GetRegExYahooGroupPattern(),
						 GetRegExYahooPattern(), GetRegExYahooTextLinksPattern(),
						 kEncoding);
		else 
		{
			GetURLs(urlList, urlSet, pageContent, mRegExPattern, kEncoding);
			ReplaceBInUrls(urlList);
		}
	}
	
	/**
	 * Parses the Yahoo specific URL-s from a result page.
	 */ 
	protected ArrayList GetURLsYahoo(ArrayList urlList, String page, Pattern regExYahooGroup,
								     Pattern regExYahooPattern,  Pattern regExYahooTextLinksPattern,
								     String encoding) throws Exception
	{
		try
		{
			Matcher matcher = regExYahooGroup.matcher(page);
			Matcher otherMatcher = null;
			String str = null;
			String url = null;
			while (matcher.find())
			{
				url = null;
				str = matcher.group(1);
				
				// Blocks containing "Quick Links" carry their address in a url span rather than an
				// anchor, so they are parsed with the text-links pattern instead.
				if (str.contains("Quick Links"))
				{
					otherMatcher = regExYahooTextLinksPattern.matcher(str);
					if (otherMatcher.find())
					{
						url = otherMatcher.group(1);
					}
				}
				else
				{
					otherMatcher = regExYahooPattern.matcher(str);
					if (otherMatcher.find())
					{
						url = otherMatcher.group(1);
					}
				}
				
				if (url == null)
					continue;
				
				// Replace HTML specific characters
				url = ReplaceHTMLSpecialEntities(url.replaceAll("<[^>]*?>","").
										  		     replaceAll("%3A", "\\:").
										  		     replaceAll("%3F", "\\?"));

				
				try
				{
					// Decode repeatedly, because result links can be encoded several times over
					// (e.g. "%253A" needs two passes to become ":"). A malformed escape makes
					// decode throw, and the catch keeps whatever was decoded so far.
					while (url.indexOf("%") != -1)
						url = URLDecoder.decode(url, encoding);
				}
				catch(Exception ex)
				{
				}
				
				url = url.trim().replaceAll("&amp;","&").replaceAll(" /", "/").replaceAll("/ ","/").replaceAll("\n","");
				if (!url.toLowerCase().matches("\\w+://.*"))		
					url = "http://" + url;
				
				urlList.add(url);
			}
		}
		catch (Throwable ex)
		{
			// Any failure, including runtime errors from the regex engine, is rethrown as a
			// checked Exception with the cause attached.
			throw new Exception("Error parsing page.",ex);
		}
		return urlList;
	}
	
	public boolean IsLastPage(int urlCount, String pageContent, String extractedUrlCharSet, boolean noResults) throws Exception
	{
		// The run ends when the page is empty or when noResults is false. Going on with no URLs
		// extracted is treated as a parse failure and throws.
		boolean result = (pageContent.length() == 0) || (!noResults);
		if (!result && urlCount == 0)
			throw new Exception("Empty result array.");	
		return result;
	}
	
	public  void InitPatterns()
	{
		mRegExPattern =
			Pattern.compile(	
							"<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+" +
							"[*][*])*(.*?)\"\\s*>",
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		mNextRegExPattern = 
			Pattern.compile("<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",
									Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
	}
	
	private Pattern GetRegExYahooGroupPattern()
	{
		if (mRegExYahooGroup == null)
		{
			mRegExYahooGroup = Pattern.compile("<li(?:\\s+id=\"r\\d+\")*><div\\s+class=\"[^\"]*?\">(.*?)</li>",
											   Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		
		return mRegExYahooGroup;
	}
	
	private Pattern GetRegExYahooPattern()
	{
		if (mRegExYahoo == null)
		{
			mRegExYahoo = Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"" +
										  "\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|" +
										  "<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|"+
										  "yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex)[.]\\S+?(?:%253Fhref%253D|/[*]-|"+
										  "/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|"+
										  "%253Fhref%253D|%252526mpro%25253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)",
										  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExYahoo;
	}
	
	private Pattern GetRegExYahooTextLinksPattern()
	{
		if (mRegExYahooTextLinks == null)
		{
			mRegExYahooTextLinks =  Pattern.compile("<span\\s+class=url>(.*?)</span>",
												  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		
		return mRegExYahooTextLinks;
	}
	
	public java.net.URL GetQueryURL(String url, int type, String urlCharSet)
		throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
	{	
		// This call switches the engine to plain-result parsing, so GetURLsFromPage uses
		// mRegExPattern and ReplaceBInUrls. The patterns are recompiled on every call because
		// GetQuery and GetSearchTargetQuery overwrite the same static fields.
		mFindLinkPartners = false;
		
		mRegExPattern =
			Pattern.compile(	
							"<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+" +
							"[*][*])*(.*?)\"\\s*>",
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		mNextRegExPattern = 
			Pattern.compile("<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span>" +
							"</a></big></div></div>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// The whole URL is encoded first. After "http%3A%2F%2F" is prepended, the replaceFirst
		// below restores only the first "%3A//"; the "%2F%2F" stays encoded.
		url = URLEncoder.encode(url,kEncoding);
		StringBuffer queryURL = new StringBuffer("");
		queryURL.append("http://siteexplorer.search.yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=u&p=");
		
		// Only type 0 appends the address. Any other type yields the bare advanced-search URL with
		// an empty "p=" value.
		if (type == 0)			
			queryURL.append("http%3A%2F%2F" + url);

		String resultURL = queryURL.toString().replaceFirst("%3A//","://");
		return new URL(resultURL);
	}

	public String GetName()
	{
		return "Yahoo";	
	}
	
	public ImageIcon GetImage(String subEngineName)
	{
		if(subEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			// The path is looked up by sub-engine name. Only "Yahoo" is registered, and the loaded
			// icon is cached per name.
			String relativeImagePath = (String)mImagePaths.get(subEngineName);
			ImageIcon searchEngineIcon = (ImageIcon) mImageObjects.get(subEngineName);
			if(searchEngineIcon == null)
			{
				searchEngineIcon = GetImageIcon(relativeImagePath);
				mImageObjects.put(subEngineName, searchEngineIcon);
			}
			return searchEngineIcon;
		}
	}

	/**
	 * Gets the encoding used by the Search Engine.
	 * 
	 * @return The encoding used by the Search Engine.
	 */
	public String GetEncoding()
	{
		return this.kEncoding;
	}
	
	public int ExtractResultsFromPage(String pageContent, String extractedUrlCharSet) throws Exception
	{
		// The "Inlinks" count is read from the page. With no match, num stays empty and 0 is
		// returned without parsing it.
		Matcher m = mNoResultsPattern.matcher(pageContent);
		String num = new String("");
		int match = 0;
			if (m.find())
			{
				num = m.group(1);
				match = 1;
			}
		num = GetSearchResults(num);
		
		// parseInt throws NumberFormatException if GetSearchResults leaves anything that is not
		// plain digits.
		if (match != 0)
			return Integer.parseInt(num, 10);
			
		return 0;
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once, from the keys registered at that time, and later additions to
		// mImagePaths are not reflected.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration s = mImagePaths.keys();
			while(s.hasMoreElements())
				mSubSearchEngineList.add(s.nextElement());
		}
		return mSubSearchEngineList;
	}
	
	public String GetDisplayName(String originalSubSearchEngineName)
	{
		return originalSubSearchEngineName;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public URL GetQueryURL(String query, int type, String charSet, Object argument)
	{
		return null;
	}
	
	/**
	 * Gets a query. 
	 * 
	 * @param query The text to search for.
	 * @param charSet The character set.
	 * @param parameters The search parameters.
	 * @param queryType The query type.
	 * @return the URL that performs the search
	 * @throws MalformedURLException
	 */
	public URL GetQuery(String query, String charSet, HashMap parameters, int queryType) 
		throws MalformedURLException
	{
		// Switches the engine to link-partner parsing; GetURLsFromPage then takes the GetURLsYahoo
		// path. The result and next-page patterns are static, so they are shared by all instances
		// and replaced on each call.
		mFindLinkPartners = true;
		mRegExPattern = Pattern.compile(	
				"(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"" +
				"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|" +
				"<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|"+
				"yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|"+
				"%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F))*"+
				"(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		mNextRegExPattern =
			Pattern.compile("<a\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|\')*" +
							"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*" +
							"(?:\\S+/[*])*(.*?)(?:\"|\')\\s*>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		String url = null;
		try
		{
			// If encoding fails, url stays null and is appended as the text "null"; with UTF-8
			// this exception does not occur in practice.
			url = URLEncoder.encode(query, kEncoding);
		}
		catch (java.io.UnsupportedEncodingException ex)
		{
		}
		
		StringBuffer queryURL = new StringBuffer("");
		queryURL.append("http://search.yahoo.com/search?_adv_prop=web");
		
		if (queryType == 0)
		{
			SEParameter searchUsingParam = (SEParameter) parameters.get(ZERO);
			SEParameter searchInTextParam = (SEParameter) parameters.get(ONE);
			SEParameter fromDomainParam = (SEParameter) parameters.get(TWO);
			SEParameter notLinkingToDomainParam = (SEParameter) parameters.get(THREE);
			SEParameter toDomainParam = (SEParameter) parameters.get(FOUR);
			
			// Each space-separated domain becomes an encoded " -linkdomain:" term. For "a.com
			// b.com" the key text gains "+-linkdomain%3Aa.com+-linkdomain%3Ab.com".
			if ((notLinkingToDomainParam != null) && (notLinkingToDomainParam.GetParamText().trim().length() > 0))
			{
				StringBuffer domain = new StringBuffer();
				ArrayList domainArray = GetDomains(notLinkingToDomainParam.GetParamText().trim());
				for (int i = 0; i < domainArray.size(); i++)
				{
					String dom = (String) domainArray.get(i);
					dom = " -linkdomain:" + dom;
					
					try
					{
						domain.append(URLEncoder.encode(dom, kEncoding));
					}
					catch (java.io.UnsupportedEncodingException ex)
					{
					}
				}
				url = url + domain.toString();
			}
			
			if ((toDomainParam != null) && (toDomainParam.GetParamText().trim().length() > 0))
			{
				StringBuffer domain = new StringBuffer();
				ArrayList domainArray = GetDomains(toDomainParam.GetParamText().trim());
				for (int i = 0; i < domainArray.size(); i++)
				{
					String dom = (String) domainArray.get(i);
					dom = " linkdomain:" + dom;
					
					try
					{
						domain.append(URLEncoder.encode(dom, kEncoding));
					}
					catch (java.io.UnsupportedEncodingException ex)
					{
					}							
				}
				url = url + domain.toString();
			}
			
			// searchUsingParam and searchInTextParam are dereferenced without a null check, so for
			// query type 0 the parameters map must contain ZERO and ONE.
			queryURL.append(GetSearchInKeyText(searchUsingParam.GetSelectedIndex(), searchInTextParam.GetSelectedIndex(), url));
			if ((fromDomainParam != null) && (fromDomainParam.GetParamText().trim().length() > 0))
			{
				try
				{
					queryURL.append("&vs=" + URLEncoder.encode(fromDomainParam.GetParamText().trim(), kEncoding));
				}
				catch (java.io.UnsupportedEncodingException ex)
				{
				}
			}
			
			SELangCountryParam searchInLangCountry = (SELangCountryParam) parameters.get(LANG_SEARCH);
			// The country or language filter is applied only when the web-wide option is off.
			// Country takes precedence, and its code is upper-cased (e.g. "uk" gives
			// "&vc=countryUK").
			if ((searchInLangCountry != null) && !searchInLangCountry.GetWebSearch())
			{
				if (searchInLangCountry.GetSearchInCountry())
					queryURL.append("&vc=country" + searchInLangCountry.GetSearchCountry().toUpperCase());
				else
					queryURL.append("&vl=lang_" + searchInLangCountry.GetSearchLanguage());
			}
		}
		
		// Only the first "%3A//" is restored. Any later encoded colons in the query are left
		// unchanged.
		String resultQueryURL = queryURL.toString().replaceFirst("%3A//","://");
		
		return new URL(resultQueryURL);
	}
	
	/**
	 * Gets the Search In Key Text suffix of the URL.
	 * 
	 * @param searchUsing The index (0, 1, 2 or 3) of "Search using" param.
	 * @param searchInText The index (0, 1 or 2) of "Search in text" param.
	 * @param key_text The key text that is to be searched.
	 * @return The Search In Key Text suffix of the URL.
	 */
	private String GetSearchInKeyText(int searchUsing, int searchInText, String key_text)
	{
		String searchInTextValue = null;
		
		switch (searchInText)
		{
			case 0:
				searchInTextValue = "any";
				break;
			case 1:
				searchInTextValue = "title";
				break;
			case 2:
				searchInTextValue = "url";
				break;
		}
		
		String searchUsingValue = null;
		
		switch (searchUsing)
		{
			case 0:
				searchUsingValue = "va";
				break;
			case 1:
				searchUsingValue = "vo";
				break;
			case 2:
				searchUsingValue = "vp";
				break;
			case 3:
				searchUsingValue = "ve";
				break;
		}
		
		return ("&" + searchUsingValue + "=" + key_text + "&" + searchUsingValue + "_vt=" + searchInTextValue);
	}
		
	/**
	 * @return HashMap containing the search parameters. The parameters are built
	 * on the first invocation of this method and after that they are cached in
	 * mSEParameters. Subsequent calls to this method return the parameters from the 
	 * cache.
	 */
	public HashMap GetQueryParameters(String searchType)
	{
		if (mSEParameters == null)
			BuildSEParameters();
		
		return mSEParameters;
	}
	
	/**
	 * Gets a specified parameter's label. 
	 * 
	 * @param searchType The type of search.
	 * @param parameterIndex The parameter's index.
	 * @return The parameter's label.
	 */
	public String GetParameterDescription(String searchType, int parameterIndex)
	{
		switch (parameterIndex)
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
			default:
				return null;
		}	
	}
	
	/**
	 * Gets a specified value's label. 
	 * 
	 * @param searchType The type of search.
	 * @param parameterIndex The parameter's index.
	 * @param valueIndex The value's index.
	 * @return The value's label.
	 */
	public String GetValueDescription(String searchType, int parameterIndex, int valueIndex)
	{
		switch (parameterIndex)
		{
			case 0:
				switch (valueIndex)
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
				
			// Parameter 0 with an unknown value index falls through into the case-1 switch. It
			// returns a "Search in text" label for index 0-2 and null otherwise.
			case 1:
				switch (valueIndex)
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "text.anywhere");
					case 1:
						return Message.Arg(GetResourceBundle(), "text.in.title");
					case 2:
						return Message.Arg(GetResourceBundle(), "text.in.url");
				}
		}
		return null;
	}
	
	/**
	 * Gets the greatest parameter's index for the Yahoo Search Engine.
	 * 
	 * @return the greatest parameter's index for the Yahoo Search Engine.
	 */
	public int GetMaxParameterIndex()
	{
		// This is one past the highest index handled by GetParameterDescription (0-4).
		return 5;
	}

	/**
	 * Gets the parameter's type by the parameter's index.
	 * 
	 * @param parameterIndex The parameter's index.
	 * @return The parameter's type, represented by int.
	 */
	public int[] GetParameterType(int parameterIndex)
	{
		// Every parameter starts with type 0. Indexes 0-1 add type 1 and indexes 2-4 add type 2.
		// Any other index returns null.
		switch (parameterIndex)
		{
			case 0:
				int[] types = {0, 1};
				return types;
			case 1:
				int[] types2 = {0, 1};
				return types2;
			case 2:
				int[] types3 = {0, 2};
				return types3;
			case 3:
				int[] types4 = {0, 2};
				return types4;
			case 4:
				int[] types5 = {0, 2};
				return types5;
		}
		return null;
	}
	
	/**
	 * Creates the mSEParameters object by adding the parameter lists to it.
	 * This method is invoked the first time that GetQueryParameters() is invoked.
	 */
	public void BuildSEParameters()
	{
		// The keys group the parameter indexes: ZERO holds the keyword-search parameters 0-4, ONE
		// the language/country filters and TWO the link-partner search, which takes none.
		mSEParameters = new HashMap();
		
		// A list of parameters to be applied when searching for a string.
		ArrayList list = new ArrayList();
		list.add(ZERO);		// Search using
		list.add(ONE);		// Search in text
		list.add(TWO);		// From domain
		list.add(THREE);	// Not linking to domain
		list.add(FOUR);		// To domain
		
		mSEParameters.put(ZERO, list);
		
		ArrayList languageCountrySearchFilterList = new ArrayList();
		languageCountrySearchFilterList.add(ZERO);
		languageCountrySearchFilterList.add(ONE);
		languageCountrySearchFilterList.add(TWO);
		
		mSEParameters.put(ONE, languageCountrySearchFilterList);
		
		ArrayList findLinkPartnersList = new ArrayList();
		mSEParameters.put(TWO, findLinkPartnersList);
	}
	
	/**
	 * Gets the ArrayList of countries suported by the SearchEngine.
	 * 
	 * @return The ArrayList of countries suported by the SearchEngine
	 */
	public ArrayList GetCountries()
	{
		if (mCountries != null)
			return mCountries;

		mCountries = new ArrayList();
		
		mCountries.add("ar");	//Argentina
		mCountries.add("au");	//Australia
		mCountries.add("at");	//Austria
		mCountries.add("be");	//Belgium
		mCountries.add("br");	//Brazil
		mCountries.add("ca");	//Canada
		mCountries.add("dk");	//Denmark
		mCountries.add("cn");	//China
		mCountries.add("fi");	//Finland
		mCountries.add("fr");	//France
		mCountries.add("de");	//Germany
		mCountries.add("in");	//India
		mCountries.add("it");	//Italy
		mCountries.add("jp");	//Japan
		mCountries.add("kr");	//Korea
		mCountries.add("mx");	//Mexico
		mCountries.add("nl");	//Netherlands
		mCountries.add("no");	//Norway
		mCountries.add("pl");	//Poland
		mCountries.add("ru");	//Russia
		mCountries.add("es");	//Spain
		mCountries.add("se");	//Sweden
		mCountries.add("ch");	//Switzerland
		mCountries.add("tw");	//Taiwan
		mCountries.add("uk");	//UK
		mCountries.add("us");	//USA
		
		return mCountries;
	}

	/**
	 * Gets the ArrayList of languages suported by the SearchEngine. 
	 * 
	 * @return The ArrayList of languages suported by the SearchEngine
	 */
	public ArrayList GetLanguages()
	{
		if (mLanguages != null)
			return mLanguages;
		
		mLanguages = new ArrayList();
		
		mLanguages.add("zh-CN");		//Chinese(Simplified)
		mLanguages.add("zh-TW");		//Chinese(Traditional)
		mLanguages.add("da");		//Danish
		mLanguages.add("nl");		//Dutch
		mLanguages.add("en");		//English
		mLanguages.add("fi");		//Finnish
		mLanguages.add("fr");		//French
		mLanguages.add("de");		//German
		mLanguages.add("el");		//Greek
		mLanguages.add("iw");		//Hebrew
		mLanguages.add("hu");		//Hungarian
		mLanguages.add("it");		//Italian
		mLanguages.add("ja");		//Japanese
		mLanguages.add("ko");		//Korean
		mLanguages.add("lv");		//Latvian
		mLanguages.add("lt");		//Lithuanian
		mLanguages.add("no");		//Norwegian
		mLanguages.add("pl");		//Polish
		mLanguages.add("pt");		//Portuguese
		mLanguages.add("ro");		//Romanian
		mLanguages.add("ru");		//Russian
		mLanguages.add("es");		//Spanish
		mLanguages.add("sv");		//Swedish
		mLanguages.add("tr");		//Turkish
		mLanguages.add("sl");		//Slovenian
		
		return mLanguages;
	}
	
	/**
	 * Gets the display string for a country code.
	 */
	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}
	
	/**
	 * Gets the display string for a language code.
	 */
	public String GetDisplayLanguageString(String language)
	{
		return GetDisplayLanguageStringSE(language);
	}
	
	/**
	 * Gets the Target query.
	 * 
	 * @param targetAddress To which targer url will be searched.
	 * @return The Target query.
	 * @throws MalformedURLException
	 */
	public URL GetSearchTargetQuery(String targetAddress) throws MalformedURLException
	{
		mRegExPattern =
			Pattern.compile(	
							"<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+" +
							"[*][*])*(.*?)\"\\s*>",
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		// targetAddress is appended without encoding, so the caller must pass text that is valid
		// in a URL.
		String url = "http://search.yahoo.com/search?p=site%3A" + targetAddress;
		
		return new URL(url);
	}
	
	/**
	 * Gets a list of Donains from a String.
	 * The String components should be serparated by spaces;
	 * 
	 * @param str The string to be tokenized.
	 * @return The String components as elements of an ArrayList.
	 */
	private ArrayList GetDomains(String str)
	{
		ArrayList domains = new ArrayList();
		
		// The input is split on spaces only. Tabs and other separators remain part of a domain,
		// and empty tokens are dropped.
		StringTokenizer strT = new StringTokenizer(str, " ");
		String domain = null;
		
		while (strT.hasMoreTokens())
		{
			domain = strT.nextToken().trim();
			if (domain.length() > 0)
				domains.add(domain);
		}
		
		return domains;
	}
	
	/**
	 * Gets this search engine's parent ID.
	 */
	public int GetParentId()
	{
		// The id is derived from the engine name's string hash, so it stays the same across runs.
		return "Yahoo".hashCode();
	}
}
