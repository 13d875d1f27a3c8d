/*
 * Builds search URLs for the Rambler site and reads its result pages. GetQuery joins the options
 * from GetExtraQuery with a dlang code. The fetched HTML goes to GetURLsFromPage, GetNext and
 * IsLastPage. Queries are escaped in windows-1251, and that encoding is also passed on when result
 * links are read. The image tables and the sub-engine list are static and shared by all instances.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Rambler extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/rambler.gif";

	private String mSEURL = "http://nova.rambler.ru";

	// Result links
	private static final Pattern kRegExPattern = Pattern.compile("<li>.*?<a\\s+class=\"title\\s+n_title_\\d+\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// Next page link
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*<a\\s+id=\"nextPage\"[^>]*?\\s+href=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon mImage;
	/**
	 * Built once from the keys of mImagePaths, on the first GetSubSearchEngineList call.
	 */
	private static ArrayList mSubSearchEngineList;
	/**
	 * Replaced by each constructor call, so icons cached earlier are dropped whenever another
	 * instance is made.
	 */
	private static Hashtable mImagePaths, mImageObjects;

	private HashMap mSEParameters;
	private ArrayList mLanguages;

	public Rambler() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Rambler", kImagePath);
	}

	@Override
	public String GetDisplayName(String p_subEngineName) {
		return "Rambler";
	}

	@Override
	public URL GetQueryURL(String p_query, int p_PageIndex, String p_SubEngineName) throws MalformedURLException, UnsupportedEncodingException {
		// windows-1251 escapes each Cyrillic letter as one %XX byte; the prefix "link%3A" is an
		// escaped "link:" placed before the query.
		String l_Query = URLEncoder.encode(p_query, "windows-1251");
		String l_Next = mSEURL;
		// Any page index other than 0 gets the bare site URL.
		if (p_PageIndex == 0) {
			l_Next += "/srch?" + "query=link%3A" + l_Query;
		}

		return new URL(l_Next);
	}

	@Override
	public int ExtractResultsFromPage(String p_FirstPageContent, String p_FirstPageURL) throws Exception {
		// No result count is read from the page; every call returns -1.
		return -1;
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
		// The greedy "<html.*" under DOTALL makes the last anchor with id "nextPage" win when
		// several exist.
		String l_next = LastPage(p_currPageContent, kNextRegExPattern);

		return GetNextWithPrefix(mSEURL, l_next);
	}

	@Override
	public void GetURLsFromPage(String p_PageContent, ArrayList p_URLList, HashSet p_URLSet, String p_PageURL) throws Exception {
		// Result links are the hrefs of anchors inside list items with class "title
		// n_title_<digits>" and target "_blank".
		GetURLs(p_URLList, p_URLSet, p_PageContent, kRegExPattern, "windows-1251");
	}

	@Override
	public boolean IsLastPage(int p_PageIndex, String p_PageContent, String p_PageURL, boolean p_hasNext) throws Exception {
		boolean l_emptyArray = (p_PageContent.length() == 0);

		// Empty content ends paging, non-empty content on page 0 throws, and later pages stop once
		// no next link was found.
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
		return "Rambler";
	}

	@Override
	public ImageIcon GetImage(String p_subEngineName) {
		// A null name uses the class-wide icon; other names are cached per name in mImageObjects
		// on first use.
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
		return "windows-1251";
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
		// This overload always returns null.
		return null;
	}

	public URL GetQuery(String p_query, String p_SubEngineName, HashMap p_seParam, int p_PageIndex) throws MalformedURLException {
		SELangCountryParam l_langCountryParam = null;

		// Without a LANG_SEARCH entry this stays null and no dlang is added.
		l_langCountryParam = (SELangCountryParam) p_seParam.get(LANG_SEARCH);

		String l_Query = new String();
		try {
			// If the encoding is unsupported, the query is used unescaped.
			l_Query = URLEncoder.encode(p_query, GetEncoding());
		} catch (UnsupportedEncodingException e) {
			l_Query = p_query;
		}

		String l_Next = mSEURL;

		// Example: query "a b" with option indexes 1, 0, 1 and text "x.ru" gives
		// /srch?query=a+b&and=2&news=0&exclude=x.ru.
		if (p_PageIndex == 0) {
			l_Next += "/srch" + GetExtraQuery(l_Query, p_seParam);

			// Only ru, en and uk, the codes from GetLanguages, add dlang 1, 2 or 3; other codes
			// add nothing.
			if ((l_langCountryParam != null) && l_langCountryParam.GetSearchInLanguage()) {
				//DLANG	С любого языка (по умолчанию)
				//1	Русский
				//2	Английский
				//3	Украинский
				if ("ru".equals(l_langCountryParam.GetSearchLanguage()))
					l_Next += "&dlang=1";
				else if ("en".equals(l_langCountryParam.GetSearchLanguage()))
					l_Next += "&dlang=2";
				else if ("uk".equals(l_langCountryParam.GetSearchLanguage()))
					l_Next += "&dlang=3";
			}
		}

		return new URL(l_Next);
	}

	private String GetExtraQuery(String p_query, HashMap p_seParam) {
		SEParameter param0 = (SEParameter) p_seParam.get(ZERO);

		// Without ZERO only the query is sent and the other groups are not read.
		if (param0 == null) {
			return "?query=" + p_query;
		}
		StringBuffer sb = new StringBuffer();
		// The query always comes first, so every later option can start with '&'.
		sb.append("?query=" + p_query);

		// The values do not follow index order: 0 gives and=1, 1 gives and=2, 2 gives and=0; other
		// indexes add nothing.
		switch (param0.GetSelectedIndex()) {
			case 0 :
				sb.append("&and=1");
				break;
			case 1 :
				sb.append("&and=2");
				break;
			case 2 :
				sb.append("&and=0");
				break;
		}

		// ONE and TWO must exist whenever ZERO does; a missing entry throws NullPointerException.
		SEParameter param1 = (SEParameter) p_seParam.get(ONE);
		// Index 0 gives news=0, 1 gives news=3 and 2 gives news=2, matching the anywhere, title
		// and URL labels.
		switch (param1.GetSelectedIndex()) {
			case 0 :
				sb.append("&news=0");
				break;
			case 1 :
				sb.append("&news=3");
				break;
			case 2 :
				sb.append("&news=2");
				break;
		}

		SEParameter param2 = (SEParameter) p_seParam.get(TWO);
		// The trimmed text goes to filter for index 0 or to exclude for index 1.
		switch (param2.GetSelectedIndex()) {
			case 0 :
				sb.append("&filter=" + param2.GetParamText().trim());
				break;
			case 1 :
				sb.append("&exclude=" + param2.GetParamText().trim());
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
		// Group 0 is the match mode, 1 the text location and 2 the site filter; other indexes
		// return null.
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
		// Labels follow the case order in GetExtraQuery; group 0 has three modes here, and unknown
		// pairs return null.
		if (i == 0) {
			switch (j) {
				case 0 :
					return Message.Arg(GetResourceBundle(), "all.words");
				case 1 :
					return Message.Arg(GetResourceBundle(), "exact.phrase");
				case 2 :
					return Message.Arg(GetResourceBundle(), "any.word");
			}
		}

		if (i == 1) {
			switch (j) {
				case 0 :
					return Message.Arg(GetResourceBundle(), "text.anywhere");
				case 1 :
					return Message.Arg(GetResourceBundle(), "text.in.title");
				case 2 :
					return Message.Arg(GetResourceBundle(), "text.in.url");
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
		// Three groups, indexes 0 to 2, are described and mapped.
		return 3;
	}

	public int[] GetParameterType(int p_index) {
		// Groups 0 and 1 share one type array and group 2 has another; other indexes return null.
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
		// Three option keys for groups 0 and 1 and two for group 2, the same counts as the cases
		// in GetExtraQuery.
		mSEParameters = new HashMap();

		ArrayList l_Param0 = new ArrayList();
		l_Param0.add(ZERO);
		l_Param0.add(ONE);
		l_Param0.add(TWO);
		mSEParameters.put(ZERO, l_Param0);

		ArrayList l_Param1 = new ArrayList();
		l_Param1.add(ZERO);
		l_Param1.add(ONE);
		l_Param1.add(TWO);
		mSEParameters.put(ONE, l_Param1);

		ArrayList l_Param2 = new ArrayList();
		l_Param2.add(ZERO); //only
		l_Param2.add(ONE); //do not
		mSEParameters.put(TWO, l_Param2);
	}

	public ArrayList GetCountries() {
		//not used. Languages are used instead
		return null;
	}

	public ArrayList GetLanguages() {
		//DLANG	С любого языка (по умолчанию)
		//1	Русский
		//2	Английский
		//3	Украинский

		if (mLanguages != null)
			return mLanguages;

		// Built once per instance; the order ru, en, uk matches dlang 1, 2, 3 in GetQuery.
		mLanguages = new ArrayList();

		mLanguages.add("ru");
		mLanguages.add("en");
		mLanguages.add("uk");

		return mLanguages;
	}

	public String GetDisplayCountryString(String Country) {
		return super.GetDisplayCountryStringSE(Country);
	}

	public String GetDisplayLanguageString(String Language) {
		return super.GetDisplayLanguageStringSE(Language);
	}
}
