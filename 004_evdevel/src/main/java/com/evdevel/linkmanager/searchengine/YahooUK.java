/*
 * Builds Yahoo UK search URLs in two modes and parses their result pages: an inlink search on site
 * explorer (GetQueryURL, GetSearchTargetQuery) and a link-partner web search (GetQuery). The mode
 * lives in mFindLinkPartners and in the static mNextRegExPattern. Each query builder resets both,
 * so call the builder for a mode before GetNext and GetURLsFromPage read pages of that mode.
 * Link-partner options reach GetQuery as a HashMap keyed by ZERO to FOUR and LANG_SEARCH.
 * GetParameterDescription, GetValueDescription and GetParameterType describe those options, and
 * BuildSEParameters lists their value keys. Sub-engine names and icon paths come from static
 * tables that the constructor fills.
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

public class YahooUK extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup {

	// PATTERN THAT INDICATES NEXT PAGE FOR INLINKS SEARCH
	private static Pattern mNextRegExPattern = Pattern
			.compile(
					"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Picks how GetURLsFromPage extracts links. GetQuery sets it to true, GetQueryURL and
	 * GetSearchTargetQuery set it to false, and SetFindLinkPartners can set it either way.
	 */
	private boolean mFindLinkPartners = false;

	// PATTERN THAT CAPTURES TARGET PAGE
	private static Pattern mRegExPattern = Pattern
			.compile(
					"<td\\s+class=\"info\">\\s+<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// PATTERN THAT CAPTURES NO RESULTS
	private static Pattern mNoResultsPattern = Pattern
			.compile(
					"<span class=\"btn\">(?:Pages|Inlinks)\\s*\\((.*?)\\)<i class=\"tl\">",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// PATTERN THAT CAPTURES TARGET PAGE FOR THE SEARCH FOR LINK PARTNERS
	private static Pattern mRegExYahooGroup;

	/**
	 * Compiled lazily by its getter. Group 1 is the ourl attribute value, group 2 the link title
	 * and group 3 the optional abstract.
	 */
	private static Pattern mRegExYahooWithOurlParameter;

	/**
	 * Compiled lazily by its getter. Group 1 is the href with any redirect prefix from the listed
	 * tracking hosts removed and trailing '&' or encoded-ampersand parts dropped. Group 2 is the
	 * title and group 3 the optional abstract.
	 */
	private static Pattern mRegExYahooWithoutOurlParameter;

	/**
	 * Used for every encode and decode here, and passed to the URL extraction helpers whatever
	 * encoding the caller supplies.
	 */
	private static final String kEncoding = "UTF-8";

	/**
	 * Also registered in mImagePaths under kYahooUK, so a null id and the "Yahoo UK" id load the
	 * same resource.
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo uk.gif";

	/**
	 * Icon cached for GetImage calls with a null id.
	 */
	private static ImageIcon mImage;

	/**
	 * Maps sub-engine name to icon resource path. Its keys also become the sub-engine list.
	 */
	private static Hashtable mImagePaths;

	/**
	 * Per-id icon cache filled lazily by GetImage.
	 */
	private static Hashtable mImageObjects;

	/**
	 * Built once from the keys of mImagePaths and then kept for every instance, since the field is
	 * static.
	 */
	private static ArrayList mSubSearchEngineList;

	// KEYS IN subSearchEnginesTable
	private static final String kYahooUK = "Yahoo UK";

	/**
	 * Built on the first GetQueryParameters call and reused after that.
	 */
	private HashMap mSEParameters;

	/**
	 * Filled once per instance by GetCountries.
	 */
	private ArrayList mCountries;

	/**
	 * Filled once per instance by GetLanguages.
	 */
	private ArrayList mLanguages;

	// ///
	// CONSTRUCTION
	// ///
	public YahooUK() {
		// These tables are static, so each new instance replaces them for all instances, and icons
		// cached earlier in mImageObjects are loaded again on the next request.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kYahooUK, kImagePath);
	}

	/**
	 * Finds the next-page href with whichever next-page pattern the last query builder set. If the
	 * href is a percent-encoded absolute URL, it decodes the href; other hrefs are returned
	 * exactly as matched.
	 */
	public String GetNext(String theLastPage, String theQueryString)
			throws Exception {
		// GET THE LAST PAGE
		String aNextURL = null;
		String aNextEncodedURL = LastPage(theLastPage, mNextRegExPattern);

		if (aNextEncodedURL.startsWith("http%3A")
				|| aNextEncodedURL.startsWith("http%3a")) {
			// DECODE THE ENCODED URL
			if (aNextEncodedURL.indexOf("%3f") == -1
					&& aNextEncodedURL.indexOf("%3F") == -1) {
				// With no encoded '?', only the first encoded colon of each letter case is turned
				// back, so 'http%3A%2F%2Fx' becomes 'http:%2F%2Fx' and the rest stays encoded.
				aNextURL = aNextEncodedURL.replaceFirst("%3A", ":")
						.replaceFirst("%3a", ":");
			} else {
				// Full decoding turns '+' into spaces. The whitespace step below turns each run of
				// them back into a single '+' so the keywords stay split.
				aNextURL = URLDecoder.decode(aNextEncodedURL, kEncoding);
			}
			// SPLIT KEYWORDS USING + INSTEAD OF SPACE
			aNextURL = aNextURL.replaceAll("\\s+", "+");
		} else {
			aNextURL = aNextEncodedURL;
		}
		return aNextURL;
	}

	public void GetURLsFromPage(String theLastPage, ArrayList theResultArray,
			HashSet theSetOfURLs, String theEncoding) throws Exception {
		if (mFindLinkPartners) {
			GetURLsYahoo(theResultArray, theSetOfURLs, theLastPage,
					GetRegExYahooGroupPattern(),
					GetRegExYahooWithOurlParameterPattern(),
					GetRegExYahooWithoutOurlParameterPattern(), kEncoding);
		} else {
			GetURLs(theResultArray, theSetOfURLs, theLastPage, mRegExPattern,
					kEncoding);
			ReplaceBInUrls(theResultArray);
		}
	}

	/**
	 * An empty HTML page always ends paging. A non-empty page that produced zero results throws
	 * instead of returning. Otherwise the page is last only when no next-page link was found. For
	 * example, length 500 with 10 results and a next link gives false.
	 */
	public boolean IsLastPage(int theLastPageResultsCount,
			String theLastPageHtml, String theOriginalUrl, boolean theIsNextPageAvailable)
			throws Exception {
		boolean aResult = theLastPageHtml.length() == 0;

		if (!aResult && (theLastPageResultsCount == 0)) {
			throw new Exception("Empty result array.");
		}
		return aResult || !theIsNextPageAvailable;
	}

	/**
	 * Puts back the site-explorer next-page pattern, the same one GetQueryURL installs. Because
	 * the field is static, this changes the pattern for every instance.
	 */
	public void InitPatternsDomains() {
		mNextRegExPattern = Pattern
				.compile(
						"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	public void InitPatternsTerms() {
		mNextRegExPattern = Pattern
				.compile(
						"<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>",
								Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * Returns the regex used to identify a Yahoo group of links
	 * 
	 * @return regex for a Yahoo group of links
	 */
	private Pattern GetRegExYahooGroupPattern() {
		// Compiled on the first call and shared by all instances. Group 1 is the inner div content
		// of each result list item.
		if (mRegExYahooGroup == null) {
			mRegExYahooGroup = Pattern.compile(
					"<li(?:\\s+id=\"r\\d+\")*><div\\s+[^>]*?class=\"[^\"]*?\">(.*?)</div></li>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooGroup;
	}

	/**
	 * Returns the expression to extract links with the content of
	 * ourl="([^"]*?)
	 * 
	 */
	private Pattern GetRegExYahooWithOurlParameterPattern() {
		// Compiled on first use and shared by all instances.
		if (mRegExYahooWithOurlParameter == null) {
			mRegExYahooWithOurlParameter = Pattern
					.compile(
							"(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")[^>]*?ourl=\"(.*?)\">(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?",
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooWithOurlParameter;
	}

	/**
	 * Returns the expression to extract links without the content of
	 * ourl="([^"]*?)
	 * 
	 */
	private Pattern GetRegExYahooWithoutOurlParameterPattern() {
		// Compiled on first use and shared by all instances.
		if (mRegExYahooWithoutOurlParameter == null) {
			mRegExYahooWithoutOurlParameter = Pattern
					.compile(
							"(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?",
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooWithoutOurlParameter;
	}

	/**
	 * Builds the site-explorer inlinks URL and switches this instance to inlink mode.
	 * theOriginalUrl is not used. Only page 0 gets the query after 'p='; other pages get the base
	 * URL with an empty p value.
	 */
	public URL GetQueryURL(String theQuery, int thePageNumber,
			String theOriginalUrl) throws MalformedURLException,
			UnsupportedEncodingException {
		// SET TO FALSE SINCE QUERY URL IS FOR INLINKS SEARCH
		mFindLinkPartners = false;
		// Restores the site-explorer next-page pattern, because a previous GetQuery may have
		// replaced the shared static pattern.
		mNextRegExPattern = Pattern
				.compile(
						"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		// UTF-8 ensures normal chars for Chinese search
		String aQuery = URLEncoder.encode(theQuery, kEncoding);
		// STRING BUFFER HOLDING THE QUERY
		StringBuffer aSearchURL = new StringBuffer("");

		aSearchURL
				.append("http://siteexplorer.search.yahoo.com/uk/siteexplorer/search?bwm=i&bwmf=s&bwmo=&fr=yfp-t-702&fr2=seo-rd-se&p=");

		if (thePageNumber == 0) {
			// NEED TO PUT HTTP%3A%2F%2F IN FRONT
			if (!aQuery.startsWith("http")) {
				aSearchURL.append("http%3A%2F%2F" + aQuery);
			} else {
				aSearchURL.append(aQuery);
			}
		}
		// GET RID OF http%3A//
		String aFinalSearchString = aSearchURL.toString().replaceFirst(
				"%3A//", "://");
		return new URL(aFinalSearchString);
	}

	public String GetName() {
		return kYahooUK;
	}

	/**
	 * A null id returns the single cached mImage. Any other id looks up its path in mImagePaths
	 * and caches the loaded icon per id in mImageObjects.
	 */
	public ImageIcon GetImage(String theId) {
		if (theId == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			String anImageFile = (String) mImagePaths.get(theId);
			ImageIcon anImageIcon = (ImageIcon) mImageObjects.get(theId);
			if (anImageIcon == null) {
				anImageIcon = GetImageIcon(anImageFile);
				mImageObjects.put(theId, anImageIcon);
			}
			return anImageIcon;
		}
	}

	/**
	 * Get the encoding scheme
	 */
	public String GetEncoding() {
		return kEncoding;
	}

	/**
	 * Extract the number of results from a page of results
	 */
	public int ExtractResultsFromPage(String theLastPage, String theQueryString)
			throws Exception {
		// Takes the text in parentheses after the 'Pages' or 'Inlinks' button label. For example,
		// '(1,234)' yields '1,234' before GetSearchResults normalizes it.
		Matcher aMatcher = mNoResultsPattern.matcher(theLastPage);
		String aSearchResultString = new String("");
		boolean aResult = false;
		if (aMatcher.find()) {
			aSearchResultString = aMatcher.group(1);
			aResult = true;
		}

		// This runs even when nothing matched, but the result is then ignored and 0 is returned.
		// When a match is found, Integer.parseInt throws NumberFormatException if the normalized
		// text is not a plain base-10 integer.
		aSearchResultString = GetSearchResults(aSearchResultString);
		if (aResult) {
			return Integer.parseInt(aSearchResultString, 10);
		} else {
			return 0;
		}
	}

	/**
	 * Get the sub search engine list for applying an expression to all sub
	 * search engines.
	 * 
	 * @return the sub search engine list
	 */
	public ArrayList GetSubSearchEngineList() {
		// Built once from mImagePaths keys. Here that is the single name kYahooUK.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while (keys.hasMoreElements()) {
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String theName) {
		return theName;
	}

	/**
	 * Changes only the extraction mode. The next-page pattern stays whatever the last query
	 * builder or InitPatterns call installed.
	 */
	public void SetFindLinkPartners(boolean theFindLinkPartners) {
		mFindLinkPartners = theFindLinkPartners;
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	/**
	 * Defined in ISearchEngine, left blank for this class
	 */
	public URL GetQueryURL(String theQuery, int thePageNumber,
			String theOriginalUrl, Object theExtraInfo) {
		// Always returns null. This class builds its URLs through the other GetQueryURL overload
		// and GetQuery.
		return null;
	}

	/**
	 * Builds a Yahoo UK web-search URL for the link-partner search and switches this instance to
	 * link-partner mode. Only page 0 carries the query and options; later pages get the bare base
	 * URL. theOriginalUrl is not used.
	 */
	public URL GetQuery(String theQuery, String theOriginalUrl,
			HashMap theParameters, int thePageNumber)
			throws MalformedURLException {
		// SET TO TRUE SINCE QUERY URL IS FOR THE SEARCH FOR LINK PARTNERS
		mFindLinkPartners = true;
		// Installs the web-search next-page pattern that GetNext will use for pages built here.
		mNextRegExPattern = Pattern
				.compile(
						"<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>",
								Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		// UTF-8 ENSURES NORMAL CHARS FOR CHINESE SEARCH
		String aQuery = null;
		try {
			aQuery = URLEncoder.encode(theQuery, kEncoding);
		} catch (UnsupportedEncodingException e) {
			// NOTHING TO DO
		}
		// STRING BUFFER HOLDING THE QUERY
		StringBuffer aSearchURL = new StringBuffer("");

		// BUILD FIRST PART OF THE YAHOO SEARCH QUERY
		aSearchURL
				.append("http://uk.search.yahoo.com/search?ei=UTF-8&fr=yfp-t-702");
		if (thePageNumber == 0) {

			// GET THE SE PARAMETERS
			SEParameter aParamSearchIn = (SEParameter) theParameters.get(ZERO);
			// The two choice parameters give selected indexes. The three text parameters give free
			// text. Missing keys come back null and their step is skipped.
			SEParameter aParamSearchInType = (SEParameter) theParameters.get(ONE);
			SEParameter aKeySearchWords = (SEParameter) theParameters.get(TWO);
			SEParameter aFromDomainRemove = (SEParameter) theParameters.get(THREE);
			SEParameter aFromDomainAdd = (SEParameter) theParameters.get(FOUR);

			/**************************************************
			 * ADD FROM DOMAIN REMOVE PARAMETER
			 **************************************************/
			if (aFromDomainRemove != null && aFromDomainRemove.GetParamText().trim().length() > 0) {
				// Each domain becomes an encoded exclusion term appended to the already encoded
				// query. For example, 'a.com b.com' appends
				// '+-linkdomain%3Aa.com+-linkdomain%3Ab.com', because URLEncoder writes the space
				// as '+' and ':' as '%3A'.
				StringBuffer aNotLinkTo = new StringBuffer();
				// GET THE DOMAIN LIST
				ArrayList<String> aDomainList = GetDomains(aFromDomainRemove.GetParamText().trim());
				for (int i = 0; i < aDomainList.size(); i++) {
					String aDomain = aDomainList.get(i);
					aDomain = " -linkdomain:" + aDomain;
					try {
						aNotLinkTo.append(URLEncoder.encode(aDomain, kEncoding));
					} catch (UnsupportedEncodingException exception) {
						// NOTHING TO DO
					}
				}
				aQuery += aNotLinkTo.toString();
			}

			/**************************************************
			 * ADD FROM DOMAIN ADD PARAMETER
			 **************************************************/
			if (aFromDomainAdd != null && aFromDomainAdd.GetParamText().trim().length() > 0) {
				// Same encoding as the exclusions but without the minus, e.g. 'a.com' appends
				// '+linkdomain%3Aa.com'.
				StringBuffer aLinkTo = new StringBuffer();
				// GET THE DOMAIN LIST
				ArrayList<String> aDomainList = GetDomains(aFromDomainAdd.GetParamText().trim());
				for (int i = 0; i < aDomainList.size(); i++) {
					String aDomain = aDomainList.get(i);
					aDomain = " linkdomain:" + aDomain;
					try {
						aLinkTo.append(URLEncoder.encode(aDomain, kEncoding));
					} catch (UnsupportedEncodingException exception) {
						// NOTHING TO DO
					}
				}
				aQuery += aLinkTo.toString();
			}

			/**************************************************
			 * ADD KEY WORD TEXT
			 **************************************************/
			if (aParamSearchIn != null && aParamSearchInType != null) {
				// Only when both choice parameters exist does the query go under a search-in name
				// chosen by their indexes. Otherwise it is sent as the plain 'p' parameter.
				String aSearchInKey = GetSearchInKeyText(aParamSearchIn
						.GetSelectedIndex(), aParamSearchInType
						.GetSelectedIndex(), aQuery);
				aSearchURL.append(aSearchInKey);
			} else {
				// BUILD DEFAULT YAHOO QUERY
				aSearchURL.append("&p=" + aQuery);
			}

			// FROM DOMAIN PARAMETER
			if (aKeySearchWords != null && aKeySearchWords.GetParamText().trim().length()>0) {
				// The trimmed keyword text is encoded on its own and sent as the 'vs' parameter,
				// separate from the main query.
				try {
					aSearchURL.append("&vs=" + URLEncoder.encode(aKeySearchWords.GetParamText().trim(), kEncoding));
				} catch (UnsupportedEncodingException exception) {
					// NOTHING TO DO
				}
			}

			/**************************************************
			 * ADD SEARCH LANGUAGE AND COUNTRY
			 **************************************************/
			SELangCountryParam aLangCountrySE = (SELangCountryParam) theParameters
					.get(LANG_SEARCH);
			// Country or language is added only when the parameter exists and is not set to plain
			// web search. Country takes precedence. For example, 'uk' becomes '&vc=UK', while
			// language 'en' becomes '&vl=lang_en'.
			if (aLangCountrySE != null && !aLangCountrySE.GetWebSearch()) {
				if (aLangCountrySE.GetSearchInCountry()) {
					// SEARCH IN A SPECIFIC COUNTRY
					aSearchURL.append("&vc="
							+ aLangCountrySE.GetSearchCountry()
									.toUpperCase());
				} else {
					// SEARCH IN THE LANGUAGE
					aSearchURL.append("&vl=lang_"
							+ aLangCountrySE.GetSearchLanguage()
							);
				}
			}
		}
		// GET RID OF http%3A//
		String aFinalSearchString = aSearchURL.toString().replaceFirst(
				"%3A//", "://");

		return new URL(aFinalSearchString);
	}

	/**
	 * theOptionIndex 0, 1, 2 picks the scope any, title, url. theParamIndex 0 to 3 picks the name
	 * va, vo, vp, ve. For example, (1, 2, 'foo') gives '&vo=foo&vo_vt=url'. An index outside these
	 * ranges leaves the text 'null' in the name or scope.
	 */
	private String GetSearchInKeyText(int theParamIndex, int theOptionIndex,
			String theQuery) {
		String aSearchInOption = null;

		switch (theOptionIndex) {
		case 0:
			aSearchInOption = "any";
			break;
		case 1:
			aSearchInOption = "title";
			break;
		case 2:
			aSearchInOption = "url";
			break;
		default:
			// NOTHING TO DO
		}

		String aSearchInParam = null;

		switch (theParamIndex) {
		case 0:
			aSearchInParam = "va";
			break;
		case 1:
			aSearchInParam = "vo";
			break;
		case 2:
			aSearchInParam = "vp";
			break;
		case 3:
			aSearchInParam = "ve";
			break;
		default:
			// NOTHING TO DO
		}
		StringBuffer aSearchURL = new StringBuffer();

		aSearchURL.append("&" + aSearchInParam + "=" + theQuery + "&"
				+ aSearchInParam + "_vt=" + aSearchInOption + "");

		return aSearchURL.toString();
	}

	/**
	 * theParamName is ignored; every name gets the same map, built once per instance.
	 */
	public HashMap GetQueryParameters(String theParamName) {
		if (mSEParameters != null) {
			return mSEParameters;
		}
		BuildSEParameters();
		return mSEParameters;
	}

	/**
	 * Only indexes 0 to 4 have a description, matching the five option keys GetQuery reads; any
	 * other index gives null.
	 */
	public String GetParameterDescription(String theParamName, int theParamIndex) {
		switch (theParamIndex) {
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

	/**
	 * The value order matches what GetSearchInKeyText emits for the same indexes. Parameter 0 maps
	 * all, any, exact and none to va, vo, vp, ve. Parameter 1 maps anywhere, title, url to any,
	 * title, url. Unlisted combinations give null.
	 */
	public String GetValueDescription(String theParamName,
			int theParameterIndex, int theValueIndex) {
		switch (theParameterIndex) {
		case 0:
			switch (theValueIndex) {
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
			switch (theValueIndex) {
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
	 * Counts the parameters handled by the index switches, which cover indexes 0 to 4.
	 */
	public int GetMaxParameterIndex() {
		return 5;
	}

	/**
	 * Indexes 0 and 1 share one type pair and indexes 2 to 4 share another. These match the choice
	 * parameters that GetQuery reads by selected index and the text parameters it reads by param
	 * text.
	 */
	public int[] GetParameterType(int theParamIndex) {
		switch (theParamIndex) {
		case 0:
			return new int[] { 0, 1 };
		case 1:
			return new int[] { 0, 1 };
		case 2:
			return new int[] { 0, 2 };
		case 3:
			return new int[] { 0, 2 };
		case 4:
			return new int[] { 0, 2 };
		}
		return null;
	}

	/**
	 * Builds the search engine parameters and their value indexes
	 */
	public void BuildSEParameters() {
		// Key ZERO gets four value keys and ONE gets three, matching the value counts in
		// GetValueDescription. TWO gets an empty list, and THREE and FOUR get no entry.
		mSEParameters = new HashMap();
		ArrayList aList = new ArrayList();
		aList.add(ZERO);
		aList.add(ONE);
		aList.add(TWO);
		aList.add(THREE);
		mSEParameters.put(ZERO, aList);
		aList = new ArrayList();
		aList.add(ZERO);
		aList.add(ONE);
		aList.add(TWO);
		mSEParameters.put(ONE, aList);
		aList = new ArrayList();
		mSEParameters.put(TWO, aList);
	}

	/**
	 * Codes are lowercase here; GetQuery upper-cases the chosen one for the 'vc' parameter.
	 */
	public ArrayList GetCountries() {
		if (mCountries != null) {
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

	/**
	 * GetQuery sends the chosen code after the 'lang_' prefix.
	 */
	public ArrayList GetLanguages() {
		if (mLanguages != null) {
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

	public String GetDisplayCountryString(String theCountry) {
		return GetDisplayCountryStringSE(theCountry);
	}

	public String GetDisplayLanguageString(String theLanguage) {
		return GetDisplayLanguageStringSE(theLanguage);
	}

	/**
	 * Builds the site-explorer pages URL for a site and switches to inlink mode. theOriginalUrl is
	 * inserted without encoding, so it must already be valid in a URL.
	 */
	public URL GetSearchTargetQuery(String theOriginalUrl)
			throws MalformedURLException {
		// SET TO FALSE SINCE QUERY URL IS FOR INLINKS SEARCH
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern
				.compile(
						"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return new URL(
				"http://siteexplorer.search.yahoo.com/uk/siteexplorer/search?p="
						+ theOriginalUrl + "&bwm=p&bwms=p&fr=sfp&fr2=seo-rd-se");
	}

	// SPLITS THE DOMAIN LIST AT SPACES
	private ArrayList<String> GetDomains(String theDomainListRegEx) {
		// Splits only on spaces, and StringTokenizer skips runs of them. Trimming removes other
		// outer whitespace, and empty words are dropped, so 'a.com   b.com' gives [a.com, b.com].
		ArrayList<String> anArrayList = new ArrayList<String>();
		StringTokenizer aTokenizer = new StringTokenizer(theDomainListRegEx, " ");
		while (aTokenizer.hasMoreTokens()) {
			String aWord = aTokenizer.nextToken().trim();
			if (aWord.length() > 0) {
				anArrayList.add(aWord);
			}
		}
		return anArrayList;
	}
	
	/**
	 * Derived from the fixed string 'Yahoo', so any engine that returns the hash of the same
	 * string reports the same parent id.
	 */
	public int GetParentId() {
		return "Yahoo".hashCode();
	}

}
