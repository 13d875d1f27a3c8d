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

/**
 * Search engine adapter that builds query URLs and scrapes result pages. It works in two modes,
 * switched by the query builders: backlink/target searches use mRegExPattern, and link-partner
 * searches (mFindLinkPartners) use the grouped result patterns.
 */
public class AvantFind extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets 
{

	// pattern for exctracting URL when searching for links to a certain domain
	private static Pattern mRegExAvantFindGroup = null;
	/**
	 * Compiled lazily by their getters on first use and then shared by all instances.
	 */
	private static Pattern mRegExAvantFindWithOurlParameter = null;
	private static Pattern mRegExAvantFindWithoutOurlParameter = null;

	// default pattern for exctracting URL
	private static Pattern mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	private static Pattern mRegExPattern = Pattern.compile("<td\\s+class=\"info\">\\s+<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	
	// pattern for exctracting the number of results
	private static Pattern mNoResultsPattern = Pattern.compile("<span class=\"btn\">(?:Pages|Inlinks)\\s*\\((.*?)\\)<i class=\"tl\">", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

	// default encoding for searching
	private static final String kEncoding = "UTF-8";
	
	/**
	 * Set by GetQuery, cleared by GetQueryURL and GetSearchTargetQuery. It decides which parser
	 * GetURLsFromPage runs, so a page must be parsed after the query that produced it.
	 */
	private boolean mFindLinkPartners = false;
	
	private HashMap mSEParameters;
	
	private ArrayList mCountries;
	private ArrayList mLanguages;
	
	// variables needed to work with images
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/avantfind.gif";
	private static ImageIcon mImage;
	/**
	 * These tables are static but are replaced by every constructor call, so building a new
	 * instance drops any icons cached by earlier ones.
	 */
	private static Hashtable mImagePaths;		// base image and alternate search engines image path(overrides)
	private static Hashtable mImageObjects;		// base image and other images
	/**
	 * Filled once from the keys of mImagePaths. Paths added after the first call never appear in
	 * this list.
	 */
	private static ArrayList mSubSearchEngineList;

	
		
	public AvantFind() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("AvantFind", kImagePath);
	}

	/**
	 * Extracts the URL for the next page from the current page. the starting URL of the search is used to check if the URL was correctly extracted
	 * @param currPage The HTML source of the current search page
	 * @param domain The first URL with the search results, if AvantFind used for profiles search then the domain name parameter is not used
	 * @return The URL of the next search result page
	 * @throws Exception
	 */	
	public String GetNext(String currPage, String domain) throws Exception
	{
		// The next-page link may come back percent-encoded, for example "http%3A%2F%2F...".
		String lURL = LastPage(currPage, mNextRegExPattern);
		
		if (lURL.startsWith("http%3A") || lURL.startsWith("http%3a")) {
			
			// If it holds an encoded '?', the whole link is decoded so the query string is usable.
			// Otherwise only the first encoded colon is restored and the rest stays encoded.
			if (lURL.indexOf("%3f") != -1 || lURL.indexOf("%3F") != -1) {

				lURL = URLDecoder.decode(lURL, kEncoding);
			}
			else {
				lURL = lURL.replaceFirst("%3A",":");
				lURL = lURL.replaceFirst("%3a",":");
			}
			
			// Whitespace left after decoding is turned into '+' so the link can still be used as a
			// URL.
			lURL = lURL.replaceAll("\\s+", "+");
		}

		return lURL;
	}
	
	/**
	 * Extracts the list of URLs from the HTML source of a page
	 * @param page The HTML source of the search page to be parsed
	 * @param fLinks A list of URLs to which all the URLs from this search page will be added
	 * @param fLinksHash A hash used to avoid duplicate URLs in the previous list 
	 * @param domain The domain of the first search URL, if this is empty the search was done for profiles, the domain parameter is not used
	 * @throws Exception
	 */
	public void GetURLsFromPage(String page, ArrayList fLinks, HashSet fLinksHash, String domain) throws Exception {
		// mFindLinkPartners is set by whichever query method ran last, so this branch follows the
		// mode of that query.
		if (mFindLinkPartners)
			GetURLsYahoo(fLinks, fLinksHash, page, GetRegExAvantFindGroupPattern(), GetRegExAvantFindWithOurlParameterPattern(), GetRegExAvantFindWithoutOurlParameterPattern(), kEncoding);
		else {
			GetURLs(fLinks, fLinksHash, page, mRegExPattern, kEncoding);   // update the URL list
			// Applied only to the default-mode results, after they are added to fLinks.
			ReplaceBInUrls(fLinks);
		}
	}


	/**
	 * Checks if the current page is the last one of the search results
	 * @param linksSize Number of results that exist on the current search page
	 * @param currPage The HTML source of the current search page
	 * @param backLinkDomain The backlink domain of the search
	 * @param isProfile True if the search was performed for profiles
	 * @return True if the current page is the last one from the search result, false otherwise
	 * @throws Exception
	 */
	public boolean IsLastPage(int linksSize, String currPage, String backLinkDomain, boolean isProfile) throws Exception {
			
		// An empty page marks the end of the results. A non-empty page with no extracted links is
		// treated as a parse failure, not as the end.
		boolean lLast = currPage.length() == 0;
		
		if (!lLast && linksSize == 0)
			throw new Exception("Empty result array.");
		
		// Non-profile searches always stop after one page. Only profile searches follow next links
		// until an empty page comes back.
		return lLast || !isProfile;
	}
	
	
	/**
	 * Restores the backlink next-page pattern. This is the same pattern that GetQueryURL and
	 * GetSearchTargetQuery set.
	 */
	public void InitPatternsDomains() {
		mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	}
	
	
	/**
	 * Switches to the web-search next-page pattern, which is the same pattern GetQuery sets.
	 */
	public void InitPatternsTerms() {
		mNextRegExPattern = Pattern.compile("<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	}
	
	
	private Pattern GetRegExAvantFindGroupPattern() {
		if (mRegExAvantFindGroup == null)
			mRegExAvantFindGroup = Pattern.compile("<li(?:\\s+id=\"r\\d+\")*><div\\s+[^>]*?class=\"[^\"]*?\">(.*?)</div></li>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegExAvantFindGroup;
	}
	
	
	private Pattern GetRegExAvantFindWithOurlParameterPattern() {
		if (mRegExAvantFindWithOurlParameter == null)
			mRegExAvantFindWithOurlParameter = Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")[^>]*?ourl=\"(.*?)\">(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
				return mRegExAvantFindWithOurlParameter;
	}
	
	
	private Pattern GetRegExAvantFindWithoutOurlParameterPattern() {
		if (mRegExAvantFindWithoutOurlParameter == null)
			mRegExAvantFindWithoutOurlParameter = Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
				return mRegExAvantFindWithoutOurlParameter;
	}
	
	
	
	/**
	 * Generates a valid URL for the search engine.
	 * The URL will be generated according to the search engine parameters
	 * @param lEncodedSearchStr The keywords for the search
	 * @param lSearchType The type of search that the user selected
	 * @param lLinkDomain unused
	 * @return The URL from which the request will be made
	 * @throws UnsupportedEncodingException 
	 * @throws MalformedURLException 
	 */
	public URL GetQueryURL(String lEncodedSearchStr, int lSearchType, String lLinkDomain) throws MalformedURLException, UnsupportedEncodingException
	{
		// Resets the shared parsing state, so pages from a previous GetQuery are no longer parsed
		// in link-partner mode.
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		String lEncodedSearchStr1 = URLEncoder.encode(lEncodedSearchStr, kEncoding);
		
		StringBuffer lQueryString = new StringBuffer("");
		lQueryString.append("http://siteexplorer.search.yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=u&p=");

		if (lSearchType == 0)		// backlinks for a URL
		{
			// A bare host gets an encoded scheme. For example, "example.com" becomes
			// p=http%3A%2F%2Fexample.com.
			if (!lEncodedSearchStr1.startsWith("http")) {
				lQueryString.append(new StringBuffer().append("http%3A%2F%2F").append(lEncodedSearchStr1).toString());
			}
			else {
				lQueryString.append(lEncodedSearchStr1);
			}
		}
		
		// Turns the first "%3A//" back into "://" for input whose slashes were left unencoded.
		lQueryString = new StringBuffer(lQueryString.toString().replaceFirst("%3A//", "://"));
		return new URL(lQueryString.toString());
	}



	/**
	 * @inheritDoc
	 */
	public String GetName() {
		return "AvantFind";
	}

	/**
	 * Retrieves the information about the sub-search engines.
	 * @param subSearchEngineId String representation of the subSearchEngineId
	 * @return ImageIcon object
	 */
	public ImageIcon GetImage(String subSearchEngineId)
	{
		// A null id means the base icon, which is cached separately from the per-id icons.
		if (subSearchEngineId == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		String lImagePath = (String) mImagePaths.get(subSearchEngineId);
		ImageIcon lImage = (ImageIcon) mImageObjects.get(subSearchEngineId);
		// The icon is loaded once per id and then served from mImageObjects.
		if (lImage == null) {
			lImage = GetImageIcon(lImagePath);
			mImageObjects.put(subSearchEngineId, lImage);
		}
		return lImage;
	}

	public String GetEncoding() {
		return kEncoding;
	}

	/**
	 * Extracts the Number of results of a search from the first page of results
	 * @param currPage The HTML source of the first page of the search results
	 * @param domain unused
	 * @return The number of results found for a search, 0 if the results message cannot be found
	 * @throws Exception if the number of results cannot be parsed
	 */
	public int ExtractResultsFromPage(String currPage, String domain) throws Exception
	{
		Matcher lMatcher = mNoResultsPattern.matcher(currPage);
		String lSearchStr = new String("");
		boolean lResFound = false;

		if (lMatcher.find())
		{
			lSearchStr = lMatcher.group(1);
			lResFound = true;
		}
		
		// GetSearchResults runs even when no count was found, but its result is parsed only when
		// the pattern matched. A count that is not digits makes parseInt throw
		// NumberFormatException.
		String lTmpStr = GetSearchResults(lSearchStr);
		int lResults = 0;
		if (lResFound) {
			lResults = Integer.parseInt(lTmpStr, 10);
		}
		return lResults;
	}

	/**
	 * Lists the id's of the subsequent search engines. If there are no subsequent search engines this will be null or an empty array
	 * @return ArrayList of id objects of the subequent search engines.
	 */
	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
		
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements(); ) {
				mSubSearchEngineList.add(e.nextElement());
			}

		}
		return mSubSearchEngineList;
	}
	
	public String GetDisplayName(String subSearchEngineId) {
		return subSearchEngineId;
	}
	
	
	public void SetFindLinkPartners(boolean findLinkPartners) {
		
		mFindLinkPartners = findLinkPartners;
	}

	
	public boolean IsUpdateAvailable() {
		
		return true;
	}


	public URL GetQueryURL(String queryText, int queryType, String oldQuery,
			Object parameter) {
		
		return null;
	}
	
	/**
	 * Generates the URL object for the query at the search engine.
	 * @param queryText The text to be searched
	 * @param oldQuery - parameter used for next page
	 * @param searchParameters - the user value (selected) for each query parameter
	 * @param mode - the search mode; parameters are only added for mode 0
	 * @return The URL from where the request will be made
	 * @throws MalformedURLException if the URL is not well built
	 */
	public URL GetQuery(String queryText, String oldQuery, HashMap searchParameters, int mode) throws MalformedURLException 
	{
		// Puts the engine in link-partner mode, so later pages go through the grouped result
		// patterns.
		mFindLinkPartners = true;
		mNextRegExPattern = Pattern.compile("<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

		String lEncodedSearchStr = null;
		
		try {  lEncodedSearchStr = URLEncoder.encode(queryText, kEncoding); } catch (UnsupportedEncodingException ex) { }
		
		StringBuffer lQueryString = new StringBuffer("");
		lQueryString.append("http://search.yahoo.com/search?_adv_prop=web");

		if (mode == 0) {
			// The ids here match the descriptions in GetParameterDescription: 0 search using, 1
			// text in, 2 files per domain, 3 not linking to, 4 to domain.
			SEParameter lSearchUsing = (SEParameter) searchParameters.get(ZERO);
			SEParameter lSearchTextIn = (SEParameter) searchParameters.get(ONE);
			SEParameter lFilesPerDomain = (SEParameter) searchParameters.get(TWO);

			SEParameter lNotLinkingTo = (SEParameter) searchParameters.get(THREE);
			SEParameter lToDomain = (SEParameter) searchParameters.get(FOUR);
			
			//--------------------------------------------------------------
			if (lNotLinkingTo != null && lNotLinkingTo.GetParamText().trim().length() > 0) {
				// Each domain is added as an already-encoded operator. For example, "a.com b.com"
				// adds "+-linkdomain%3Aa.com+-linkdomain%3Ab.com" to the search string.
				StringBuffer lNotLinkingDomains = new StringBuffer();
				ArrayList lDomains = GetDomains(lNotLinkingTo.GetParamText().trim());
				for (int i = 0; i < lDomains.size(); i++) {
					String lDomain = (String) lDomains.get(i);
					String lQD = new StringBuffer().append(" -linkdomain:").append(lDomain).toString();
					try {
						lNotLinkingDomains.append(URLEncoder.encode(lQD, kEncoding));
					} catch (UnsupportedEncodingException ignore) {}
				}
				// The exclusions go before the to-domain terms, and both go into lEncodedSearchStr
				// before it is placed in the URL, so they share one query value.
				lEncodedSearchStr = new StringBuffer().append(lEncodedSearchStr).append(lNotLinkingDomains.toString()).toString();
			}
			//--------------------------------------------------------------

			if (lToDomain != null && lToDomain.GetParamText().trim().length() > 0) {
				StringBuffer lToDomains = new StringBuffer();
				ArrayList lDomains = GetDomains(lToDomain.GetParamText().trim());
				for (int i = 0; i < lDomains.size(); i++) {
					String lDomain = (String) lDomains.get(i);
					String lQD = new StringBuffer().append(" linkdomain:").append(lDomain).toString();
					try {
						lToDomains.append(URLEncoder.encode(lQD, kEncoding));
					} catch (UnsupportedEncodingException ignore) {}
				}
				lEncodedSearchStr = new StringBuffer().append(lEncodedSearchStr).append(lToDomains.toString()).toString();
			}
			//--------------------------------------------------------------

			if (lSearchUsing != null && lSearchTextIn != null) {
				String lSearchInKey = GetSearchInKeyText(lSearchUsing.GetSelectedIndex(), lSearchTextIn.GetSelectedIndex(), lEncodedSearchStr);
				lQueryString.append(lSearchInKey);
			}
			else {
				lQueryString.append("&p=");
				lQueryString.append(lEncodedSearchStr);
			}

			if (lFilesPerDomain != null && lFilesPerDomain.GetParamText().trim().length() > 0) {
				try { lQueryString.append(new StringBuffer().append("&vs=").append(URLEncoder.encode(lFilesPerDomain.GetParamText().trim(), kEncoding)).toString()); } catch (UnsupportedEncodingException ignore) {}
			}

			// add country/language to query
			SELangCountryParam lLangParam = (SELangCountryParam) searchParameters.get(LANG_SEARCH);
			// A plain web search adds no region filter. Otherwise a country takes priority over a
			// language: "de" gives "&vc=countryDE", and a language gives "&vl=lang_de".
			if (lLangParam != null && !lLangParam.GetWebSearch()) {
				if (lLangParam.GetSearchInCountry()) {
					lQueryString.append(new StringBuffer().append("&vc=country").append(lLangParam.GetSearchCountry().toUpperCase()).toString());
				}
				else {
					lQueryString.append(new StringBuffer().append("&vl=lang_").append(lLangParam.GetSearchLanguage()).toString());
				}
			}
		}

		// Only the first "%3A//" is rewritten. Encoded colons in the query terms stay as they are.
		String lSearchStr = new String(lQueryString.toString().replaceFirst("%3A//","://"));
		return new URL(lSearchStr);
	}


	/**
	 * Maps the two selector indexes to query keys. For example, using=2 and textIn=1 with "red"
	 * gives "&vp=red&vp_vt=title". Indexes outside the cases leave a key null, and it is appended
	 * as the text "null".
	 */
	private String GetSearchInKeyText(int searchUsingIndex, int searchTextInIndex, String search) {

		String lSKey = null;
		switch (searchTextInIndex) {
			case 0 	: lSKey = "any"; break;
			case 1	: lSKey = "title"; break;
			case 2	: lSKey = "url";  break;
		}
		String lSInKey = null;
		switch (searchUsingIndex) {
			case 0 	: lSInKey = "va"; break;
			case 1	: lSInKey = "vo"; break;
			case 2	: lSInKey = "vp"; break;
			case 3	: lSInKey = "ve"; break;
		}

		// &vo=burgundy&vo_vt=title&ve=bordeaux&ve_vt=any&vp=red wine&vp_vt=title
		return new StringBuffer().append("&").append(lSInKey).append("=").append(search).append("&").append(lSInKey).append("_vt=").append(lSKey).toString();
	}
	
	
	/**
	 * The Query parameters for the search engine.
	 * @param searchEngineSubId - the string ID of the sub search engine. Advanced query parameters are different for different sub search.
	 * @return a map with the list of possible values for each parameter ID (0-2)
	 */
	public HashMap GetQueryParameters(String searchEngineSubId)
	{
		// Built once on first request, and the same map is returned for every sub-engine id.
		if (mSEParameters == null) {
			BuildSEParameters();
		}
		return mSEParameters;
	}

	/**
	 * Returns the description of the parameter for the search engine.
	 * @param searchEngineSubId The id of the sub search engine. Advanced query parameters are different for different sub search.
	 * @param parameterId The id of the parameter. Corresponds to the parameter id in GetQueryParameters
	 * @return the description of the parameter, null if there is no such parameter
	 */
	public String GetParameterDescription(String searchEngineSubId, int parameterId)
	{
		switch(parameterId)
		{
			case 0: return Message.Arg(GetResourceBundle(), "search.using");
			case 1: return Message.Arg(GetResourceBundle(), "search.text.in");
			case 2: return Message.Arg(GetResourceBundle(), "from.domain");
			case 3: return Message.Arg(GetResourceBundle(), "not.linking.to");
			case 4: return Message.Arg(GetResourceBundle(), "to.domain");
			default: return null;
		}
	}

	/**
	 * Returns the description of the parameter value for the search engine.
	 * @param searchEngineSubId The id of the sub search engine. Advanced query parameters are different for different sub search.
	 * @param parameterId The id of the parameter. Corresponds to the parameter id in GetQueryParameters
	 * @param valueId The position of the value in the list of possible values (list of values is returned by GetQueryParameters)
	 * @return the description of the parameter, null if there is no such parameter
	 */
	public String GetValueDescription(String searchEngineSubId, int parameterId, int valueId)
	{
		switch (parameterId)
		{
			case 0:
				switch(valueId)
				{
					case 0: return Message.Arg(GetResourceBundle(), "all.words");
					case 1: return Message.Arg(GetResourceBundle(), "any.word");
					case 2: return Message.Arg(GetResourceBundle(), "exact.phrase");
					case 3: return Message.Arg(GetResourceBundle(), "none.of.words");
					default: return null;
				}
			case 1:
				switch(valueId)
				{
					case 0: return Message.Arg(GetResourceBundle(), "text.anywhere");
					case 1: return Message.Arg(GetResourceBundle(), "text.in.title");
					case 2: return Message.Arg(GetResourceBundle(), "text.in.url");
					default: return null;
				}
			default:
				return null;
		}
	}

	public int GetMaxParameterIndex()
	{
		// One more than the highest parameter id (0-4) that GetParameterDescription and
		// GetParameterType handle.
		return 5;
	}

	public int[] GetParameterType(int parameterId)
	{
		switch(parameterId)
		{
			case 0: return new int[]{0, 1};
			case 1: return new int[]{0, 1};
			case 2: return new int[]{0, 2};
			case 3: return new int[]{0, 2};
			case 4: return new int[]{0, 2};
			default: return null;
		}
	}






	public void BuildSEParameters() {

		mSEParameters = new HashMap();

		// The values are indexes that match the cases in GetValueDescription and the switches in
		// GetSearchInKeyText.
		ArrayList SearchUsingValues = new ArrayList();
		SearchUsingValues.add(ZERO);
		SearchUsingValues.add(ONE);
		SearchUsingValues.add(TWO);
		SearchUsingValues.add(THREE);
		mSEParameters.put(ZERO, SearchUsingValues);   // search using

		ArrayList SearchTextInValues = new ArrayList();
		SearchTextInValues.add(ZERO);
		SearchTextInValues.add(ONE);
		SearchTextInValues.add(TWO);
		mSEParameters.put(ONE, SearchTextInValues);   // search text in

		// An empty value list for id 2, so it has no predefined choices. Ids 3 and 4 are not put
		// in this map at all.
		mSEParameters.put(TWO, new ArrayList());

	}

	
	/**
	 * Retrieves the list of countries supported by AvantFind.
	 * @return A list of countries
	 */
	public ArrayList GetCountries()  {
		
		// Built once and then returned as the same list, so callers share it.
		if (mCountries != null)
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
	
	
	
	/**
	 * Retrieves the list of languages supported by AvantFind
	 * @return The list of languages
	 */
	public ArrayList GetLanguages()  {

		// Built once and then returned as the same list, so callers share it.
		if (mLanguages != null)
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
	
	
	public String GetDisplayCountryString(String country) {

		return GetDisplayCountryStringSE(country);
	}


	public String GetDisplayLanguageString(String language) {

		return GetDisplayLanguageStringSE(language);
	}


	/**
	 * Generates the URL needed to perform a search for backlinks farms using the specified target's domain
	 * @param target The URL of the target for which backlink farms will be searched
	 * @return The backlink farm search query URL
	 * @throws MalformedURLException
	 */
	public URL GetSearchTargetQuery(String target) throws MalformedURLException 
	{
		// Uses the backlink result parser and the backlink next-page pattern. The target is
		// appended without encoding, so it must already be URL-safe.
		mFindLinkPartners = false;

		mNextRegExPattern = Pattern.compile("<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return new URL(new StringBuffer().append("http://siteexplorer.search.yahoo.com/search?p=").append(target).append("&bwm=p&bwms=p&fr=yfp-t-501&fr2=seo-rd-se").toString());
	}
	

	private ArrayList GetDomains(String str) {

		ArrayList lDomains = new ArrayList();
		// Splits on single spaces only. Tokens that are empty after trimming are dropped, so "a
		// b" gives two domains.
		StringTokenizer st = new StringTokenizer(str, " ");
		while (st.hasMoreTokens()) {
			String lToken = st.nextToken().trim();
			if (lToken.length() > 0)
				lDomains.add(lToken);
		}

		return lDomains;
	}
	
}
