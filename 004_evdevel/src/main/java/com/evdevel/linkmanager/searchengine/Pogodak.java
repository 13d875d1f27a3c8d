/*
 * Builds search URLs for the Pogodak site and reads its result pages. GetQueryURL or GetQuery,
 * which adds the advanced options from GetExtraQuery and a language filter, builds the first-page
 * URL. The fetched HTML then goes to GetURLsFromPage, ExtractResultsFromPage, GetNext and
 * IsLastPage, each applying one of the class patterns. The option indexes described by
 * GetParameterDescription and GetValueDescription line up with the switches in GetExtraQuery. The
 * image tables and the sub-engine list are static, so all instances share them.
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

public class Pogodak extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/pogodak.gif";

	/**
	 * Base of every query URL, and the prefix given to GetNextWithPrefix together with the
	 * captured next-page link.
	 */
	private String mSEURL = "http://www.pogodak.hr";

	// Result links
	private static final Pattern kRegExPattern = Pattern.compile("<li\\s+class=\"[^\"]*?\">.*?<a\\s+href=\"\\S+redirect=(.*?)\"\\s+onMouseOver=\"window",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// Next page link
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"\\s+class=\"results_pages_link\"><strong>Sljed[^<]*?stranica",
	Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// Total number of search results
	private static final Pattern kNoResultsRegExPattern = Pattern.compile("\\s+\\d+-\\d+</span><span\\s+class=\"main_smalltitle_red\">\\s+od\\s+(.*?)</span>",
	Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Icon returned for a null sub-engine name; it is loaded on the first such GetImage call and
	 * then kept for the class.
	 */
	private static ImageIcon mImage;
	/**
	 * Built once, on the first GetSubSearchEngineList call, from the keys of mImagePaths; later
	 * constructor calls do not rebuild it.
	 */
	private static ArrayList mSubSearchEngineList;
	/**
	 * These static tables are replaced by every constructor call, so icons cached per sub-engine
	 * name are dropped whenever another instance is made.
	 */
	private static Hashtable mImagePaths, mImageObjects;

	private HashMap mSEParameters;
	private ArrayList mLanguages;

	public Pogodak() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Pogodak", kImagePath);
	}

	@Override
	public String GetDisplayName(String p_subEngineName) {
		return "Pogodak";
	}

	@Override
	public URL GetQueryURL(String p_query, int p_PageIndex, String p_SubEngineName) throws MalformedURLException, UnsupportedEncodingException {
		// URLEncoder turns spaces into '+' and escapes non-ASCII characters as UTF-8 bytes, e.g.
		// "a b" becomes "a+b".
		String l_Query = URLEncoder.encode(p_query, "UTF-8");
		String l_Next = mSEURL;
		// Only page index 0 gets a search path; any other index yields the bare site URL.
		if (p_PageIndex == 0) {
			l_Next += "/search.jsp?q=" + l_Query + "&unomitted=true";
		}

		return new URL(l_Next);
	}

	@Override
	public int ExtractResultsFromPage(String p_FirstPageContent, String p_FirstPageURL) throws Exception {
		// Looks for a results range such as "1-10" followed by a span; the text after "od" in that
		// span is captured as the total.
		Matcher l_Matcher = kNoResultsRegExPattern.matcher(p_FirstPageContent);
		String l_Found = new String("");
		boolean l_MatchFound = false;

		// Find
		if (l_Matcher.find()) {
			l_Found = l_Matcher.group(1);
			l_MatchFound = true;
		}

		// Called even when nothing matched, with an empty string; its result is parsed only when a
		// match was found.
		String l_Parsed = this.GetSearchResults(l_Found);

		if (l_MatchFound) {
			// Base-10 parsing throws NumberFormatException unless the parsed text is an optional
			// sign and digits; with no match the count is 0.
			return Integer.parseInt(l_Parsed, 10);
		}
		return 0;
	}

	@Override
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;

	}

	@Override
	public String GetNext(String p_currPageContent, String p_currPageURL) throws Exception {

		// The pattern starts with a greedy "<html.*" under DOTALL, so when a page holds several
		// next-page links the last one is captured.
		String l_next = LastPage(p_currPageContent, kNextRegExPattern);

		return GetNextWithPrefix(mSEURL, l_next);
	}

	@Override
	public void GetURLsFromPage(String p_PageContent, ArrayList p_URLList, HashSet p_URLSet, String p_PageURL) throws Exception {
		// Each result target is the href text after "redirect=", taken from list items that carry
		// a class attribute and are followed by an onMouseOver handler.
		GetURLs(p_URLList, p_URLSet, p_PageContent, kRegExPattern, "UTF-8");
	}

	@Override
	public boolean IsLastPage(int p_PageIndex, String p_PageContent, String p_PageURL, boolean p_hasNext) throws Exception {
		boolean l_emptyArray = (p_PageContent.length() == 0);

		// Empty content ends paging at any index, non-empty content on page 0 throws, and from
		// page 1 on paging stops once no next link was found.
		if ((l_emptyArray) || (p_PageIndex == 0)) {
			// Generate Error message
			if ((!l_emptyArray) && (p_PageIndex == 0)) {
				throw new Exception("Empty result array.");
			}

			return true;
		}

		return !p_hasNext;
	}

	@Override
	public String GetName() {
		return "Pogodak";
	}

	@Override
	public ImageIcon GetImage(String p_subEngineName) {
		// A null name selects the class-wide icon; any other name is looked up in mImagePaths and
		// its icon is cached in mImageObjects on first use.
		if (p_subEngineName == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		String l_ImagePath = (String) mImagePaths.get(p_subEngineName);
		ImageIcon l_image = (ImageIcon) mImageObjects.get(p_subEngineName);

		if (l_image == null) {
			l_image = GetImageIcon(l_ImagePath);
			mImageObjects.put(p_subEngineName, l_image);
		}
		return l_image;
	}

	@Override
	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String p_subEngineName) {
		return (String) mImagePaths.get(p_subEngineName);
	}

	@Override
	public boolean IsUpdateAvailable() {
		return true;
	}

	@Override
	public URL GetQueryURL(String p_query, int p_PageIndex, String p_SubEngineName, Object p_param) {
		// This overload builds no URL and always returns null.
		return null;
	}

	public URL GetQuery(String p_query, String p_SubEngineName, HashMap p_seParam, int p_PageIndex) throws MalformedURLException {
		SELangCountryParam l_langCountryParam = null;

		// A missing LANG_SEARCH entry leaves this null, which skips the language filter below.
		l_langCountryParam = (SELangCountryParam) p_seParam.get(LANG_SEARCH);

		String l_Query = new String();
		try {
			// If the encoding is unsupported, the query is used unescaped.
			l_Query = URLEncoder.encode(p_query, GetEncoding());
		} catch (UnsupportedEncodingException e) {
			l_Query = p_query;
		}

		String l_Next = mSEURL;

		// Example: query "x y" with option indexes 1, 2, 0 and location " hr " gives
		// /search.jsp?stemmerswitch=true&unomitted=true&st=adv&qphrase=x+y&field=abstract&locationmode=include&location=hr.
		if (p_PageIndex == 0) {
			l_Next += "/search.jsp?stemmerswitch=true&unomitted=true&st=adv" + GetExtraQuery(l_Query, p_seParam);

			if ((l_langCountryParam != null) && l_langCountryParam.GetSearchInLanguage()) {
				// Only "en" and "hr", the codes GetLanguages offers, add a language; any other
				// code adds nothing.
				if ("en".equals(l_langCountryParam.GetSearchLanguage()))
					l_Next += "&language=engleski";
				else if ("hr".equals(l_langCountryParam.GetSearchLanguage()))
					l_Next += "&language=hrvatski";
			}
		}

		return new URL(l_Next);
	}

	private String GetExtraQuery(String p_query, HashMap p_seParam) {
		SEParameter param0 = (SEParameter) p_seParam.get(ZERO);

		// Without a ZERO entry the plain all-words form is sent and the other groups are not read.
		if (param0 == null)
			return "&q=" + p_query;

		StringBuffer sb = new StringBuffer();
		// Indexes 0 to 3 select all words, exact phrase, any word or none of the words; any other
		// index adds no query term at all.
		switch (param0.GetSelectedIndex()) {
			case 0 :
				sb.append("&q=" + p_query);
				break;
			case 1 :
				sb.append("&qphrase=" + p_query);
				break;
			case 2 :
				sb.append("&qone=" + p_query);
				break;
			case 3 :
				sb.append("&qnot=" + p_query);
				break;
		}

		// When ZERO is present, ONE and TWO must be as well; a missing entry throws
		// NullPointerException here or below.
		SEParameter param1 = (SEParameter) p_seParam.get(ONE);
		// Index 0 sends an empty field, which searches anywhere; indexes outside 0 to 3 add no
		// field.
		switch (param1.GetSelectedIndex()) {
			case 0 :
				sb.append("&field=");
				break;
			case 1 :
				sb.append("&field=title");
				break;
			case 2 :
				sb.append("&field=abstract");
				break;
			case 3 :
				sb.append("&field=anchortext");
				break;
		}

		SEParameter param2 = (SEParameter) p_seParam.get(TWO);
		// Index 0 includes the trimmed location and index 1 excludes it; other indexes add
		// nothing.
		switch (param2.GetSelectedIndex()) {
			case 0 :
				sb.append("&locationmode=include&location=" + param2.GetParamText().trim());
				break;
			case 1 :
				sb.append("&locationmode=exclude&location=" + param2.GetParamText().trim());
				break;
		}
		return sb.toString();
	}

	public HashMap GetQueryParameters(String p_SubEngineName) {
		if (mSEParameters == null)
			BuildSEParameters();
		return mSEParameters;
	}

	public String GetParameterDescription(String p_SubEngine, int i) {
		// Group 0 is the match mode, 1 the field and 2 the location filter, as read by
		// GetExtraQuery; other indexes return null.
		switch (i) {
			case 0 :
				return Message.Arg(GetResourceBundle(), "search.using");
			case 1 :
				return Message.Arg(GetResourceBundle(), "search.text.in");
			case 2 :
				return Message.Arg(GetResourceBundle(), "google.domain.filter");
		}
		return null;
	}

	public String GetValueDescription(String p_SubEngine, int i, int j) {
		// Option labels follow the same order as the cases in GetExtraQuery; an unknown pair
		// returns null.
		if (i == 0) {
			switch (j) {
				case 0 :
					return Message.Arg(GetResourceBundle(), "all.words");
				case 1 :
					return Message.Arg(GetResourceBundle(), "exact.phrase");
				case 2 :
					return Message.Arg(GetResourceBundle(), "any.word");
				case 3 :
					return Message.Arg(GetResourceBundle(), "none.of.words");
			}
		}

		if (i == 1) {
			switch (j) {
				case 0 :
					return Message.Arg(GetResourceBundle(), "text.anywhere");
				case 1 :
					return Message.Arg(GetResourceBundle(), "text.in.title");
				case 2 :
					return Message.Arg(GetResourceBundle(), "text.in.body");
				case 3 :
					return Message.Arg(GetResourceBundle(), "text.in.link");
			}
		}

		if (i == 2) {
			switch (j) {
				case 0 :
					return Message.Arg(GetResourceBundle(), "only");
				case 1 :
					return Message.Arg(GetResourceBundle(), "dont");
			}
		}

		return null;
	}

	public int GetMaxParameterIndex() {
		// Three groups, indexes 0 to 2, have descriptions and query mappings here.
		return 3;
	}

	public int[] GetParameterType(int p_index) {
		// Groups 0 and 1 share one type array and group 2 has another; any other index returns
		// null.
		switch (p_index) {
			case 0 :
			case 1 :
				return new int[] { 0, 1};
			case 2 :
				return new int[] { 1, 0, 2};
		}
		return null;
	}

	public void BuildSEParameters() {
		// Each group key maps to its option keys: four for groups 0 and 1, matching cases 0 to 3
		// in GetExtraQuery, and two for group 2.
		mSEParameters = new HashMap();

		ArrayList l_Param0 = new ArrayList();
		l_Param0.add(ZERO);
		l_Param0.add(ONE);
		l_Param0.add(TWO);
		l_Param0.add(THREE);
		mSEParameters.put(ZERO, l_Param0);

		ArrayList l_Param1 = new ArrayList();
		l_Param1.add(ZERO);
		l_Param1.add(ONE);
		l_Param1.add(TWO);
		l_Param1.add(THREE);
		mSEParameters.put(ONE, l_Param1);

		ArrayList l_Param2 = new ArrayList();
		l_Param2.add(ZERO); //only
		l_Param2.add(ONE); //do not
		mSEParameters.put(TWO, l_Param2);

		ArrayList l_Param4 = new ArrayList();
		l_Param4.add(ZERO);
		l_Param4.add(ONE);
		mSEParameters.put(FOUR, l_Param4);

	}

	public ArrayList GetCountries() {
		//not used. Languages are used instead
		return null;
	}

	public ArrayList GetLanguages() {
		// Built once per instance; these are the codes GetQuery turns into a language filter.
		if (mLanguages != null)
			return mLanguages;

		mLanguages = new ArrayList();

		mLanguages.add("hr");
		mLanguages.add("en");

		return mLanguages;
	}

	public String GetDisplayCountryString(String Country) {
		return super.GetDisplayCountryStringSE(Country);
	}

	public String GetDisplayLanguageString(String Language) {
		return super.GetDisplayLanguageStringSE(Language);
	}
}
