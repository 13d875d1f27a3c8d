/*
 * Builds Yahoo search and Site Explorer request URLs, then uses regular expressions to pull out
 * result links, the next-page link and the result count from the returned HTML. The query builders
 * GetQueryURL, GetQuery and GetSearchTargetQuery each set the mFindLinkPartners flag and recompile
 * the static next-page pattern. Whichever builder ran last therefore decides how GetURLsFromPage
 * and GetNext read the pages that follow. The static patterns, image tables and sub-engine list
 * are shared by every instance. GetQueryParameters, GetParameterDescription and
 * GetValueDescription describe the option indexes that GetQuery reads back from the parameter map.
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

public class Yahoo
	extends SearchEngine
	implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup {

	/**
	 * Starting next-page pattern. With DOTALL, the leading "<html.*" means a match needs an html
	 * tag somewhere earlier in the text. Group 1 is the raw href of the Next button.
	 * InitPatternsTerms, GetQuery and the other builders replace this value.
	 */
	private static Pattern mNextRegExPattern = Pattern.compile(
		"<html.*" + //to ensure the matching is done only if the page is a html page.
		"<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL
	);

	private static Pattern mRegExPattern = Pattern.compile(
		"<td\\s+class=\"info\">\\s+" +
			"<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL
	);

	/**
	 * Link-partner patterns. Each is compiled by its getter on first use and then kept for all
	 * instances.
	 */
	private static Pattern mRegExYahooGroup;
	private static Pattern mRegExYahooWithOurlParameter;
	private static Pattern mRegExYahooWithoutOurlParameter;

	/**
	 * Group 1 is the text inside the parentheses after a Pages or Inlinks label.
	 * ExtractResultsFromPage reads it as the total count.
	 */
	private static Pattern mNoResultsPattern = Pattern.compile("<span class=\"btn\">(?:Pages|Inlinks)\\s*\\((.*?)\\)<i class=\"tl\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final String kEncoding = "UTF-8";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo.gif";
	private static ImageIcon mImage;
	/**
	 * Maps sub-engine name to icon resource path. Its keys feed GetSubSearchEngineList.
	 */
	private static Hashtable mImagePaths;
	/**
	 * Cache of loaded icons keyed by sub-engine name, filled by GetImage.
	 */
	private static Hashtable mImageObjects;

	private static ArrayList mSubSearchEngineList;
	/**
	 * True after GetQuery and false after GetQueryURL or GetSearchTargetQuery. It selects the
	 * extraction path in GetURLsFromPage.
	 */
	private boolean mFindLinkPartners = false;
	private HashMap mSEParameters;

	private ArrayList mCountries;
	private ArrayList mLanguages;

	/**
	 * Each construction replaces the shared static tables, so icons cached through an earlier
	 * instance are no longer found.
	 */
	public Yahoo() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Yahoo", kImagePath);
	}

	/**
	 * Gets the next-page href through LastPage with the current pattern and unescapes an escaped
	 * absolute URL. Example: "http%3A%2F%2Fsite%2Fp" contains no %3F, so only the scheme colon is
	 * unescaped, giving "http:%2F%2Fsite%2Fp". A value containing %3F is fully URL-decoded
	 * instead. Values not starting with an escaped "http:" are returned unchanged.
	 */
	public String GetNext(String text, String baseURL) throws Exception {

		String result = null;
		String resultString = LastPage(text, mNextRegExPattern);

		if (
			resultString.startsWith("http%3A") ||
				(resultString.startsWith("http%3a"))) {
			if ((resultString.indexOf("%3f") == -1) &&
				(resultString.indexOf("%3F") == -1)) {
				result = resultString.replaceFirst("%3A", ":").replaceFirst(
					"%3a", ":");
			} else {
				result = URLDecoder.decode(resultString, kEncoding);
			}
			// Runs of whitespace, including any produced by decoding, become single '+' signs, so
			// the result holds no spaces.
			result = result.replaceAll("\\s+", "+");
		} else {
			result = resultString;
		}

		return result;
	}

	public void GetURLsFromPage(String text, ArrayList linkDataList,
	                            HashSet linkDataSet,
	                            String baseURL) throws Exception {

		// Link-partner pages use the three grouped patterns. Other pages use the single result
		// pattern, after which ReplaceBInUrls post-processes the collected list.
		if (mFindLinkPartners) {
			GetURLsYahoo(linkDataList, linkDataSet, text, GetRegExYahooGroupPattern(),
				GetRegExYahooWithOurlParameterPattern(), GetRegExYahooWithoutOurlParameterPattern(), kEncoding);
		} else {
			GetURLs(linkDataList, linkDataSet, text, mRegExPattern, kEncoding);
			ReplaceBInUrls(linkDataList);
		}
	}

	public boolean IsLastPage(int urlsPerPageCount, String text,
	                          String baseURL,
	                          boolean havePage)
		throws Exception {

		// Paging ends when the page text is empty or no page was fetched. A non-empty fetched page
		// that produced zero URLs throws instead of ending paging.
		boolean isLastPage =
			(text.length() == 0) ||
				(!havePage);

		if ((isLastPage == false) &&
			(urlsPerPageCount == 0)) {
			throw new Exception("Empty result array.");
		}

		return isLastPage;

	}

	/**
	 * Restores the Site Explorer next-page pattern, the same one the field starts with.
	 */
	public void InitPatternsDomains() {
		mNextRegExPattern = Pattern.compile(
			"<html.*" + //to ensure the matching is done only if the page is a html page.
				"<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
		);
	}

	public void InitPatternsTerms() {
		mNextRegExPattern = Pattern.compile(
			"<a[^>]*?\\s" +
				"+id=\"pg-next\"" +
				"(?:" +
				"\\s+class=\"pg\"" +
				")*" +
				"\\s" +
				"+href\\s*=\\s*" +
				"(?:\"|\')*" +
				"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*" +
				"(?:\\S+/[*])*" +
				"(.*?)(?:\"|\')" +
				"\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	private Pattern GetRegExYahooGroupPattern() {
		if (mRegExYahooGroup == null) {
			// Group 1 is the inner content of one result list item's div.
			mRegExYahooGroup = Pattern.compile("<li(?:\\s+id=\"r\\d+\")*><div\\s+[^>]*?class=\"[^>]*?>(.*?)</div></li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooGroup;
	}

	private Pattern GetRegExYahooWithOurlParameterPattern() {
		if (mRegExYahooWithOurlParameter == null) {
			// The alternatives cover several result-title markups. Group 1 is the value of an ourl
			// attribute, group 2 the title text, and the optional group 3 the abstract.
			mRegExYahooWithOurlParameter = Pattern.compile(
				"(?:" +
					"(?:<li>)*" +
					"(?:<div>)*" +
					"<a\\s+class=yschttl\\s+id=\"" +
					"|" +
					"(?:<div\\s+class=\"sm\\-hd\">" +
					"|" +
					"<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*" +
					")" +
					"<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"" +
					"|" +
					"(?:<li>)*\\s*" +
					"(?:<div>)\\s*" +
					"(?:<h3>)*\\s*" +
					"<a\\s+class=[^<]*?\\s+href=\"" +
					"|" +
					"<li><h3><a\\s+class=\"yschrestit\"\\s+href=\"" +
					")" +
					"[^>]*?ourl=\"" +
					"(.*?)\">" +
					"(.*?)</a></h3>.*?" +
					"(?:" +
					"</div>" +
					"(?:<div[^>]*?><div[^>]*?>)*" +
					"<div class=\"(?:abstr|sm\\-\\s*abs)\">" +
					"(.*?)" +
					"</div>.*?" +
					")?",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooWithOurlParameter;
	}

	private Pattern GetRegExYahooWithoutOurlParameterPattern() {
		if (mRegExYahooWithoutOurlParameter == null) {
			// Uses the same alternatives as the ourl variant, but takes the target from the href
			// itself. A repeated non-capturing block strips known redirect and tracking host
			// prefixes up to their marker. Group 1 is the rest of the URL, stopping before
			// trailing "&" or encoded "&" parameters; group 2 is the title and the optional group
			// 3 the abstract.
			mRegExYahooWithoutOurlParameter = Pattern.compile(
				"(?:" +
					"(?:<li>)*" +
					"(?:<div>)*" +
					"<a\\s+class=yschttl\\s+id=\"" +
					"|" +
					"(?:<div\\s+class=\"sm\\-hd\"[^>]*?>" +
					"|" +
					"<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*" +
					")" +
					"<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"" +
					"|" +
					"(?:<li>)*\\s*" +
					"(?:<div>)\\s*" +
					"(?:<h3>)*\\s*" +
					"<a\\s+class=[^<]*?\\s+href=\"" +
					"|" +
					"<li><h3><a\\s+class=\"yschrestit\"\\s+href=\"" +
					")" +
					"(?:" +
					"\\S*" +
					"http" +
					"(?:" +
					"[:]//" +
					"|" +
					"%3a" +
					")" +
					"\\S+[.]*" +
					"(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D)" +
					")*" +
					"(?:\\S+/[*])*" +
					"(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>" +
					"(.*?)</a></h3>.*?" +
					"(?:" +
					"</div>" +
					"(?:<div[^>]*?><div[^>]*?>)*" +
					"<div class=\"(?:abstr|sm\\-\\s*abs)\">" +
					"(.*?)" +
					"</div>.*?" +
					")?",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooWithoutOurlParameter;
	}

	public URL GetQueryURL(String queryString, int searchResultsPerPage,
	                       String searchType) throws MalformedURLException, UnsupportedEncodingException {

		// Resets to link-search mode so that GetURLsFromPage and GetNext read Site Explorer pages.
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern.compile(
			"<html.*" + //to ensure the matching is done only if the page is a html page.
				"<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
		);

		URL url = null;

		String queryStr = URLEncoder.encode(queryString, kEncoding);
		StringBuffer urlQuery = new StringBuffer("");
		urlQuery.append("http://siteexplorer.search.yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=u&p=");

		if (searchResultsPerPage == 0) {
			if (!queryStr.startsWith("http")) {
				urlQuery.append("http%3A%2F%2F" + queryStr);
			} else {
				urlQuery.append(queryStr);
			}
		}

		String queryStrDecoded = urlQuery.toString().replaceFirst("%3A//",
			"://");

		url = new URL(queryStrDecoded);

		return url;
	}

	public String GetName() {
		return "Yahoo";
	}

	public ImageIcon GetImage(String imageName) {

		// returns the cached image if it was loaded before
		if (imageName == null) {
			// A null name loads the default icon once into the static field.
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			// A named lookup finds the path in mImagePaths and caches the loaded icon per name in
			// mImageObjects.
			String imagePath = (String)mImagePaths.get(imageName);
			ImageIcon imageIcon = (ImageIcon)mImageObjects.get(imageName);
			if (imageIcon == null) {
				imageIcon = GetImageIcon(imagePath);
				mImageObjects.put(imageName, imageIcon);
			}

			return imageIcon;
		}

	}

	public String GetEncoding() {
		return kEncoding;
	}

	public int ExtractResultsFromPage(String urlContents,
	                                  String searchString) throws Exception {

		Matcher resultsMatcher = mNoResultsPattern.matcher(urlContents);
		String searchResults = new String("");
		boolean haveResults = false;

		// Only the first match counts. Without a match the count is 0.
		if (resultsMatcher.find()) {
			searchResults = resultsMatcher.group(1);
			haveResults = true;
		}

		// GetSearchResults also runs when nothing matched, but its output is used only when
		// haveResults is true.
		String searchResultsNoThousandSeparator = GetSearchResults(
			searchResults);

		int resultCount;
		if (haveResults) {
			// Parsed in base 10. Text that is not a plain integer after GetSearchResults throws
			// NumberFormatException.
			resultCount = Integer.parseInt(searchResultsNoThousandSeparator,
				10);
		} else {
			resultCount = 0;
		}

		return resultCount;
	}

	public ArrayList GetSubSearchEngineList() {
		// Built once from the image-path keys and kept in a static field, so later changes to
		// mImagePaths do not show here. The constructor registers the single name Yahoo.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			Enumeration imagePathEnumeration = mImagePaths.keys();
			while (imagePathEnumeration.hasMoreElements()) {
				mSubSearchEngineList.add(imagePathEnumeration.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public String GetDisplayName(String name) {
		return name;
	}

	public void SetFindLinkPartners(boolean _mFindLinkPartners) {
		this.mFindLinkPartners = _mFindLinkPartners;
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	/**
	 * This engine does not support the object-based query variant and returns null.
	 */
	public URL GetQueryURL(String queryString, int searchResultsPerPage,
	                       String searchType, Object searchObject) {

		return null;
	}

	/**
	 * Returns generated query URL.
	 */
	public URL GetQuery(String queryString,
	                    String enviroment,
	                    HashMap SEParamsHashMap,
	                    int searchResultsPerPage) throws MalformedURLException {

		// Switches to link-partner mode and to the web-search next-page pattern before building
		// the URL.
		mFindLinkPartners = true;
		mNextRegExPattern = Pattern.compile("<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		URL url;

		String urlEncodedSearchText = null;
		try {
			urlEncodedSearchText = URLEncoder.encode(queryString,
				kEncoding);
		} catch (UnsupportedEncodingException e) {
		}

		StringBuffer urlQuery = new StringBuffer("");
		urlQuery.append("http://search.yahoo.com/search?_adv_prop=web");

		// Options are read only when searchResultsPerPage is 0; otherwise the URL carries only the
		// fixed _adv_prop parameter. Each parameter is looked up under keys ZERO to FOUR and
		// skipped when absent.
		if (searchResultsPerPage == 0) {

			SEParameter searchUsing =
				(SEParameter)SEParamsHashMap.get(ZERO);
			SEParameter keyWords =
				(SEParameter)SEParamsHashMap.get(ONE);
			SEParameter phrase =
				(SEParameter)SEParamsHashMap.get(TWO);
			SEParameter searchNotLinkingToDomains =
				(SEParameter)SEParamsHashMap.get(THREE);
			SEParameter searchLinkingToDomains =
				(SEParameter)SEParamsHashMap.get(FOUR);

			// add linkdomains

			if (searchNotLinkingToDomains != null) {
				// Each domain becomes an encoded " -linkdomain:" term appended to the query text.
				// "a.com b.com" gives "+-linkdomain%3Aa.com+-linkdomain%3Ab.com", because
				// URLEncoder turns the space into '+' and the colon into %3A.
				if (searchNotLinkingToDomains.GetParamText().trim().length() > 0) {
					StringBuffer linkdomains = new StringBuffer();

					ArrayList domains = GetDomains(
						searchNotLinkingToDomains.GetParamText().trim());

					for (int j = 0; j < domains.size(); j++) {
						String domain = (String)domains.get(j);

						String tempStr = " -linkdomain:" + domain;
						try {
							linkdomains.append(URLEncoder.encode(tempStr,
								kEncoding));
						} catch (UnsupportedEncodingException e) {
						}
					}

					urlEncodedSearchText = urlEncodedSearchText + linkdomains.toString();
				}
			}

			if (searchLinkingToDomains != null) {
				// Same as the block above but with positive linkdomain terms. Both blocks extend
				// the query text, so they must run before the keyword step places it in the URL.
				if (searchLinkingToDomains.GetParamText().trim().length() > 0) {
					StringBuffer linkdomains = new StringBuffer();

					ArrayList domains = GetDomains(
						searchLinkingToDomains.GetParamText().trim());

					for (int j = 0; j < domains.size(); j++) {
						String domain = (String)domains.get(j);

						String tempStr = " linkdomain:" + domain;
						try {
							linkdomains.append(URLEncoder.encode(tempStr,
								kEncoding));
						} catch (UnsupportedEncodingException e) {
						}
					}

					urlEncodedSearchText = urlEncodedSearchText + linkdomains.toString();
				}
			}

			// add keywords 

			if (searchUsing != null && keyWords != null) {
				urlQuery.append(GetSearchInKeyText(searchUsing.GetSelectedIndex(),
					keyWords.GetSelectedIndex(), urlEncodedSearchText));
			} else {
				urlQuery.append("&p=" + urlEncodedSearchText);
			}

			// add phrase
			if (phrase != null) {

				// A non-blank phrase is sent separately, trimmed and encoded, as vs.
				if (phrase.GetParamText().trim().length() > 0) {

					try {
						urlQuery.append("&vs=" + URLEncoder.encode(phrase.GetParamText().trim(), kEncoding));
					} catch (UnsupportedEncodingException exception) {
						// NOTHING TO DO
					}

				}

			}

			// add langs and countries

			SELangCountryParam langCountry =
				(SELangCountryParam)SEParamsHashMap.get(LANG_SEARCH);

			if (langCountry != null) {

				// test if search the web 

				if (langCountry.GetWebSearch() == false) {

					// test if search the country

					if (langCountry.GetSearchInCountry()) {

						urlQuery.append("&vc=country" + langCountry.GetSearchCountry()
							.toUpperCase());

					} else {

						urlQuery.append("&vl=lang_" + langCountry.GetSearchLanguage());

					}

				}

			}
		}

		String queryStrDecoded = urlQuery.toString().replaceFirst("%3A//", "://");

		url = new URL(queryStrDecoded);

		return url;
	}

	/**
	 * Maps the two option indexes to parameter names. Search-using 0..3 maps to va, vo, vp and ve,
	 * and keyword location 0..2 maps to any, title and url. Example: searchUsing 2, keywords 1 and
	 * text "foo" give "&vp=foo&vp_vt=title". An index outside those ranges leaves its value null,
	 * which concatenation writes as "null".
	 */
	private String GetSearchInKeyText(int searchUsing, int keywords, String urlEncodedSearchText) {
		String mode = null;
		switch (keywords) {
			case 0:
				mode = "any";
				break;
			case 1:
				mode = "title";
				break;
			case 2:
				mode = "url";
				break;
		}

		String searchUsingValue = null;
		switch (searchUsing) {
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

		return "&" + searchUsingValue + "=" + urlEncodedSearchText + "&" + searchUsingValue + "_vt=" + mode;
	}

	public HashMap GetQueryParameters(String enviroment) {

		// init parameters hashmap

		if (mSEParameters == null) {
			BuildSEParameters();
		}

		return mSEParameters;
	}

	public String GetParameterDescription(String enviroment,
	                                      int index) {

		// Indexes outside 0..4 give null.
		switch (index) {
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

	public String GetValueDescription(String enviroment,
	                                  int index, int objectIndex) {

		// Index 0 lists four search-using labels and index 1 three text locations, in the same
		// order as the va/vo/vp/ve and any/title/url mapping in GetSearchInKeyText. Any other
		// combination returns null.
		switch (index) {
			case 0:
				switch (objectIndex) {
					case 0:
						return Message.Arg(GetResourceBundle(), "all.words");
					case 1:
						return Message.Arg(GetResourceBundle(), "any.word");
					case 2:
						return Message.Arg(GetResourceBundle(), "exact.phrase");
					case 3:
						return Message.Arg(GetResourceBundle(), "none.of.words");
				}
				break;
			case 1:
				switch (objectIndex) {
					case 0:
						return Message.Arg(GetResourceBundle(), "text.anywhere");
					case 1:
						return Message.Arg(GetResourceBundle(), "text.in.title");
					case 2:
						return Message.Arg(GetResourceBundle(), "text.in.url");
				}
			default:
				return null;
		}

		return null;

	}

	public int GetMaxParameterIndex() {
		return 5;
	}

	public int[] GetParameterType(int index) {

		// Indexes 0 and 1 share one pair of values, and 2 to 4 share another. Indexes outside 0..4
		// give null.
		switch (index) {
			case 0:
				return new int[]{0, 1};
			case 1:
				return new int[]{0, 1};
			case 2:
				return new int[]{0, 2};
			case 3:
				return new int[]{0, 2};
			case 4:
				return new int[]{0, 2};
			default:
				return null;
		}

	}

	public void BuildSEParameters() {

		// Replaces any earlier map. Key ZERO lists four option indexes, matching the four
		// search-using values. Key ONE lists three, matching the three text locations. Key TWO
		// gets an empty list.
		mSEParameters = new HashMap();

		// build search using array list

		ArrayList searchUsingAL = new ArrayList();
		searchUsingAL.add(ZERO);
		searchUsingAL.add(ONE);
		searchUsingAL.add(TWO);
		searchUsingAL.add(THREE);

		mSEParameters.put(ZERO, searchUsingAL);

		// build search in array list

		ArrayList searchInAL = new ArrayList();
		searchInAL.add(ZERO);
		searchInAL.add(ONE);
		searchInAL.add(TWO);

		mSEParameters.put(ONE, searchInAL);

		// build text fields parameter

		mSEParameters.put(TWO, new ArrayList());
	}

	public ArrayList GetCountries() {
		// Built once per instance. Callers receive the same list object, so any changes they make
		// to it persist.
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

	public ArrayList GetLanguages() {
		// Uses the same lazy per-instance caching as GetCountries.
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

	public String GetDisplayCountryString(String displayCountryString) {
		return GetDisplayCountryStringSE(displayCountryString);
	}

	public String GetDisplayLanguageString(String displayLangString) {
		return GetDisplayLanguageStringSE(displayLangString);
	}

	public URL GetSearchTargetQuery(String url) throws MalformedURLException {
		// Resets to link-search mode, like GetQueryURL. The url argument is inserted without URL
		// encoding.
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern.compile(
			"<html.*" + //to ensure the matching is done only if the page is a html page.
				"<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
		);

		URL searchUrl = new URL("http://siteexplorer.search.yahoo.com/search?p=" + url + "&bwm=p&bwms=p&fr=yfp-t-501&fr2=seo-rd-se");

		return searchUrl;
	}

	private ArrayList GetDomains(String Domains) {
		ArrayList domains = new ArrayList();

		// Splits on spaces only, so tabs or commas stay inside a token. Example: " a.com  b.com "
		// gives [a.com, b.com].
		StringTokenizer tokens = new StringTokenizer(Domains, " ");

		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken().trim();

			if (token.length() > 0) {
				domains.add(token);
			}

		}

		return domains;
	}

	public int GetParentId() {
		// Same value as YahooDomainExport.GetParentId, since both hash the string "Yahoo".
		return "Yahoo".hashCode();
	}

}
