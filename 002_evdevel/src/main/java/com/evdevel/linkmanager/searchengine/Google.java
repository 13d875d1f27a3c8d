/*
 * Adapts the Google web search to the link manager's search-engine interfaces: it builds query
 * URLs from a query string and a map of parameter objects, then reads result pages with regular
 * expressions for result links, the next-page link and the total result count. GetQuery sets mLang
 * for Japanese searches, and GetEncoding reads it, so the encoding depends on the last GetQuery
 * call on the same instance. The parameter metadata (BuildSEParameters, GetParameterDescription,
 * GetValueDescription, GetParameterType) describes the five parameter slots that GetQuery and
 * GetExtraQuery read back from the map. Image tables are static but are recreated by every
 * constructor call, while the country, language and parameter lists are built lazily and cached.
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

public class Google extends SearchEngine  implements ISearchEngine, ISearchKeyword, 
ISearchInLangCountry, ISearchTargets, ISearchEngineGroup {


	/**
	 * Reassigning the static tables here drops any icons cached in mImageObjects by earlier
	 * instances. The single "Google" key is what GetSubSearchEngineList and GetImageName see.
	 */
	public Google() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Google", kImagePath);
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public String GetDisplayName(String aSearchEngine) {
		return "Google";
	}

	/**
	 * Only page 0 gets a search path, putting the encoded query after the "link:" operator. For
	 * any other page number the bare base address is returned.
	 */
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
			UnsupportedEncodingException {
		aQuery = URLEncoder.encode(aQuery, kEncoding);

		String ourDomain;
		// extract the domain-name we have the URL from
		ourDomain = GetDomain(aQuery, true);
		ourDomain = URLEncoder.encode(ourDomain, kEncoding);
		String sLink = mSEURL;
		if (aPageNumber == 0) {

			sLink = sLink + "/search?q=link:" + aQuery + "&ie=" + kEncoding + "&oe=" + kEncoding;

		}
		return new URL(sLink);
	}

	// ********************************************************************
	//
	// ExtractResultsFromPage - read the total number of results from the page
	//
	// ********************************************************************
	public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		// Group 1 captures the bold text that follows the bold "first - last" range inside a
		// right-aligned small-font cell, which is taken as the total hit count.
		Pattern ptn = Pattern.compile("align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>",
																	Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		

		final Matcher m = ptn.matcher(aPage);
		String sNoRes = new String("");
		boolean parsed = false;
	
		if (m.find()) {
			parsed = true;
			sNoRes = m.group(1);	
		}
		// GetSearchResults runs even when nothing matched, but only a real match is handed to
		// ParseResultCount. A page without the pattern yields 0.
		sNoRes = GetSearchResults(sNoRes);
		if (parsed)
			return ParseResultCount(sNoRes);
		return 0;
	}

	private static final String kEncoding = "utf-8";
	private static final String kEncodingJP = "Shift-JIS";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google.gif";
	private String mSEURL = "http://www.google.com";
	/**
	 * Group 1 is the href of each result anchor inside an h2 with class r. That anchor is preceded
	 * by a div with class g in either of two markup layouts.
	 */
	private static final Pattern kRegExPattern = Pattern.compile(
            "(?:(?:<div class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|" +
            "<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*" + 
            "<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy ".*" after class=n backtracks from the end of the page. The captured href is
	 * therefore the last anchor that is followed by the next-page image or the nn div, with
	 * surrounding quotes left outside the group.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile(
            "class=n.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<div\\s+id=nn>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// image that is seen in the combo-box
	private static ImageIcon mImage;

	// collection of strings used by the combo-box
	private static ArrayList mSubSearchEngineList;

	// names of specific search engines (sub-search engines)
	private static Hashtable mImagePaths;

	// shortened image objects for specific search engines
	private static Hashtable mImageObjects;

	/** parameters as shown in the search results pane * */
	private HashMap mSEParameters;

	/**
	 * Instance-wide, so two queries built concurrently on one instance share this value and the
	 * encoding it selects.
	 */
	private String mLang;

	/**
	 * Always returns null; callers must use GetQuery for parameterised searches.
	 */
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters) {

		return null;
	}

	/**
	 * Example: query "foo" with the TWO and THREE texts "a" and "b" becomes "foo daterange:a-b"
	 * before encoding. The query lands in the field chosen by GetExtraQuery, and a language choice
	 * adds "&hl=xx"; a country choice "de" adds "&meta=cr%3DcountryDE". Language wins when both
	 * are enabled, and pages other than 0 return the bare base URL.
	 */
	public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException {
		String q;
		// Japanese country or language switches this instance to Shift-JIS for this query;
		// mLang is reset first so other queries use UTF-8.
		SELangCountryParam lang = (SELangCountryParam) aParameters.get(LANG_SEARCH);
		mLang = null;
		if (lang != null) {
			// && binds tighter than ||, so either an enabled country "jp" or an enabled language
			// "ja" is enough.
			if (lang.GetSearchInCountry() && lang.GetSearchCountry().equals("jp")
					|| lang.GetSearchInLanguage() && lang.GetSearchLanguage().equals("ja")) {
				mLang = "jp";
			}
		}
		try {
			SEParameter dr1 = (SEParameter) aParameters.get(TWO);
			SEParameter dr2 = (SEParameter) aParameters.get(THREE);
			// The date range is added only when both texts are non-blank after trimming; one empty
			// bound leaves the query unchanged.
			if (dr1 != null && dr2 != null && dr1.GetParamText().trim().length() != 0
					&& dr2.GetParamText().trim().length() != 0) {
				aQuery = aQuery + " daterange:" + dr1.GetParamText().trim() + "-" + dr2.GetParamText().trim();
			}
			q = URLEncoder.encode(aQuery, GetEncoding());
		} catch (UnsupportedEncodingException e) {
			// If the selected encoding is unsupported, the raw unencoded query is used instead of
			// failing.
			q = aQuery;
		}

		String sLink = mSEURL;
		if (aPage == 0) {
			sLink += ("/search?&ie=" + GetEncoding() + "&oe=" + GetEncoding() + "&as_ft=i&as_qdr=all")
					+ GetExtraQuery(q, aParameters);
			if (null != lang) {
				if (lang.GetSearchInLanguage()) {
					sLink += ("&hl=" + lang.GetSearchLanguage());
				} else if (lang.GetSearchInCountry()) {
					sLink += ("&meta=cr%3Dcountry" + lang.GetSearchCountry().toUpperCase());
				}
			}
		}
		return new URL(sLink);
	}

	/**
	 * The ZERO, ONE and FOUR entries must be present, since GetSelectedIndex is called on each
	 * without a null check. A selected index outside the listed cases appends nothing for that
	 * parameter.
	 */
	private String GetExtraQuery(String aQuery, HashMap aSEParams) {
		SEParameter sePar = (SEParameter) aSEParams.get(ZERO);
		final StringBuffer extraQuery = new StringBuffer();
		switch (sePar.GetSelectedIndex()) {
		case 0:
			// The query goes into one of four fields while the other three are sent empty.
			// Example: index 1 puts "foo" into as_epq, giving "&as_eq=&as_q=&as_oq=&as_epq=foo".
			extraQuery.append("&as_eq=&as_oq=&as_epq=&as_q=" + aQuery);
			break;
		case 1:
			extraQuery.append("&as_eq=&as_q=&as_oq=&as_epq=" + aQuery);
			break;
		case 2:
			extraQuery.append("&as_eq=&as_q=&as_epq=&as_oq=" + aQuery);
			break;
		case 3:
			extraQuery.append("&as_q=&as_oq=&as_epq=&as_eq=" + aQuery);
			break;
		}

		sePar = (SEParameter) aSEParams.get(ONE);
		switch (sePar.GetSelectedIndex()) {
		case 0:
			extraQuery.append("&as_occt=any");
			break;
		case 1:
			extraQuery.append("&as_occt=title");
			break;
		case 2:
			extraQuery.append("&as_occt=body");
			break;
		case 3:
			extraQuery.append("&as_occt=url");
			break;
		case 4:
			extraQuery.append("&as_occt=links");
			break;
		}
		sePar = (SEParameter) aSEParams.get(FOUR);
		switch (sePar.GetSelectedIndex()) {
		case 0:
			// The domain text is trimmed but not URL-encoded. Example: index 0 with "example.org"
			// adds "&as_dt=i&as_sitesearch=example.org".
			extraQuery.append("&as_dt=i&as_sitesearch=" + sePar.GetParamText().trim());
			break;
		case 1:
			extraQuery.append("&as_dt=e&as_sitesearch=" + sePar.GetParamText().trim());
			break;
		}

		return extraQuery.toString();
	}

	/** Return a HashMap with ArrayList as values and String as keys */
	public HashMap GetQueryParameters(String aSearchEngineName) {
		// Built once on first request; later calls return the same map object, so changes made by
		// a caller persist.
		if (mSEParameters == null) {
			BuildSEParameters();
		}
		return mSEParameters;
	}

	/** Retruns the description of the specified parameter. */
	public String GetParameterDescription(String aSearchEngineName, int aParameterIndex) {
		switch (aParameterIndex) {
		case 0:
			return Message.Arg(GetResourceBundle(), "search.using");
		case 1:
			return Message.Arg(GetResourceBundle(), "search.text.in");
		case 2:
			return Message.Arg(GetResourceBundle(), "dr.start");
		case 3:
			return Message.Arg(GetResourceBundle(), "dr.stop");
		case 4:
			return Message.Arg(GetResourceBundle(), "google.domain.filter");
		}

		return null;
	}

	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex) {
		// unmatched value indexes fall through to the next parameter's descriptions
		switch (aParameterIndex) {
		case 0:
			switch (aValueIndex) {
			case 0:
				return Message.Arg(GetResourceBundle(), "all.words");
			case 1:
				return Message.Arg(GetResourceBundle(), "exact.phrase");
			case 2:
				return Message.Arg(GetResourceBundle(), "any.word");
			case 3:
				return Message.Arg(GetResourceBundle(), "none.of.words");
			}
		case 1:
			switch (aValueIndex) {
			case 0:
				return Message.Arg(GetResourceBundle(), "text.anywhere");
			case 1:
				return Message.Arg(GetResourceBundle(), "text.in.title");
			case 2:
				return Message.Arg(GetResourceBundle(), "text.in.body");
			case 3:
				return Message.Arg(GetResourceBundle(), "text.in.url");
			case 4:
				return Message.Arg(GetResourceBundle(), "text.in.link");
			}
		case 4:
			switch (aValueIndex) {
			case 0:
				return Message.Arg(GetResourceBundle(), "only");
			case 1:
				return Message.Arg(GetResourceBundle(), "dont");
			}
			break;
		default:
			return null;
		}

		return null;
	}

	/** return the number of parameters available */
	public int GetMaxParameterIndex() {
		// Matches the five slots 0 to 4 used by GetParameterDescription and BuildSEParameters.
		return 5;
	}

	/** return the type of the parameter that corresponds to aParameterIndex */
	public int[] GetParameterType(int aParameterIndex) {
		switch (aParameterIndex) {
		case 0:
			return new int[] { 0, 1 };
		case 1:
			return new int[] { 0, 1 };
		case 2:
			return new int[] { 0, 2, 3 };
		case 3:
			return new int[] { 0, 2, 3 };
		case 4:
			return new int[] { 1, 0, 2 };
		}
		return null;
	}

	/** call this to construct the mSEParameters object */
	public void BuildSEParameters() {
		// Each key maps to the list of selectable value indexes for that slot: four for slot 0,
		// five for slot 1, none for the two date slots and two for the domain filter. These counts
		// line up with the cases in GetValueDescription and GetExtraQuery.
		mSEParameters = new HashMap();
		ArrayList listOfParamIndexes = new ArrayList();
		listOfParamIndexes.add(ZERO);
		listOfParamIndexes.add(ONE);
		listOfParamIndexes.add(TWO);
		listOfParamIndexes.add(THREE);
		// first parameter (search usin)
		mSEParameters.put(ZERO, listOfParamIndexes);
		// second parameter (search in)
		listOfParamIndexes = new ArrayList();
		listOfParamIndexes.add(ZERO);
		listOfParamIndexes.add(ONE);
		listOfParamIndexes.add(TWO);
		listOfParamIndexes.add(THREE);
		listOfParamIndexes.add(FOUR);
		mSEParameters.put(ONE, listOfParamIndexes);
		// third parameter (start date)
		listOfParamIndexes = new ArrayList();
		mSEParameters.put(TWO, listOfParamIndexes);
		// fourth parameter (end date)
		listOfParamIndexes = new ArrayList();
		mSEParameters.put(THREE, listOfParamIndexes);
		// fifth parameter (Domain filter)
		listOfParamIndexes = new ArrayList();
		listOfParamIndexes.add(ZERO);
		listOfParamIndexes.add(ONE);
		mSEParameters.put(FOUR, listOfParamIndexes);
	} // end BuildSEParameters

	/** This method is used by the combo-boxes */
	public ArrayList GetSubSearchEngineList() {
		// The list is static and filled only once from the keys present at that moment; keys added
		// to mImagePaths later are not reflected.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			// For the moment we only have one service from Google
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}

		return mSubSearchEngineList;
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// LastPage extracts the next link with kNextRegExPattern, and the result is prefixed with
		// mSEURL so a relative href becomes a full address.
		return GetNextWithPrefix(mSEURL, LastPage(aPage, kNextRegExPattern));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet, String aSEName)
			throws Exception {
		GetURLs(aResult, aResultSet, aPage, kRegExPattern, kEncoding);
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
			throws Exception {
		// An empty next URL marks the last page. A page that has a next link but produced no
		// results throws instead of paging on.
		final boolean isLast = (aNextPageURL.length() == 0);
		if (!isLast && aResultSize == 0)
			throw new Exception("Empty result array.");
		return isLast;
	}

	public String GetName() {
		return "Google";
	}

	public ImageIcon GetImage(String aCountry) {
		// With no country, one static icon loaded from kImagePath is shared by all instances.
		// Otherwise the path registered under the given key is loaded once and cached in
		// mImageObjects.
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		// retrive the complete path of the image
		String path = (String) mImagePaths.get(aCountry);
		// get the shortened image
		ImageIcon img = (ImageIcon) mImageObjects.get(aCountry);
		if (img == null) {
			img = GetImageIcon(path);
			mImageObjects.put(aCountry, img);
		}

		return img;
	}

	public String GetEncoding() {
		// Shift-JIS is returned only while mLang is "jp" from the latest GetQuery; every other
		// case uses UTF-8.
		if (mLang == null)
			return kEncoding;
		if (mLang.equals("jp"))
			return kEncodingJP;
		else
			return kEncoding;
	}

	/** Returns the name of the specifiesd image */
	public String GetImageName(String aSearchEngine) {
		return (String) mImagePaths.get(aSearchEngine);
	}

	/** Country codes available for country-restricted searches. */
	private ArrayList mCountries;

	public ArrayList GetCountries() {
		// Built on the first call and cached per instance. "jp" is the country that makes GetQuery
		// switch to Shift-JIS.
		if (mCountries != null) {
			return mCountries;
		}
		mCountries = new ArrayList();
		mCountries.add("ae");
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
		mCountries.add("as");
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

	private ArrayList mLanguages;

	public ArrayList GetLanguages() {
		// Cached per instance like the country list. "ja" is the language that triggers Shift-JIS
		// in GetQuery.
		if (mLanguages != null) {
			return mLanguages;
		}
		mLanguages = new ArrayList();
		mLanguages.add("fr");
		mLanguages.add("nl");
		mLanguages.add("es");
		mLanguages.add("de");
		mLanguages.add("hu");
		mLanguages.add("iw");
		mLanguages.add("pt");
		mLanguages.add("el");
		mLanguages.add("ko");
		mLanguages.add("ja");
		mLanguages.add("sv");
		mLanguages.add("it");
		mLanguages.add("ru");
		mLanguages.add("pl");
		mLanguages.add("lv");
		mLanguages.add("lt");
		mLanguages.add("da");
		mLanguages.add("zh-TW");
		mLanguages.add("zh");
		mLanguages.add("tr");
		mLanguages.add("no");
		mLanguages.add("vn");
		mLanguages.add("ro");

		return mLanguages;
	}

	public String GetDisplayCountryString(String aCountry) {
		return GetDisplayCountryStringSE(aCountry);
	}

	public String GetDisplayLanguageString(String aLanguage) {
		return GetDisplayLanguageStringSE(aLanguage);
	}

	/**
	 * Builds and returns the search query that will be used to search for the aDomain occurrences.
	 */
	public URL GetSearchTargetQuery(String aDomain) throws java.net.MalformedURLException {
		// The domain is appended unencoded after the already encoded "site:" operator.
		return new URL("http://www.google.com/search?&q=site%3A" + aDomain + "&filter=0");
	}

	public static String GetDomain(String aURL, boolean aConvertToLowerCase) {

		if (aURL == null) {
			return null;
		}
		int idx = aURL.indexOf("://");
		if (idx != -1) {
			aURL = aURL.substring(idx + 3);
		}
		int index = aURL.indexOf("/");
		if (index != -1) {
			aURL = aURL.substring(0, index);
		}

		if (aConvertToLowerCase) {
			return aURL.toLowerCase();
		}
		return aURL;
	}

	public int GetParentId() {
		// Derived from the constant name, so every instance reports the same id.
		return "Google".hashCode();
	}
}
