/*
 * Connects a search site offering the language "fa" to the shared framework. Queries are UTF-8
 * encoded, and a language flag can add a persian parameter. Result links, the next-page link and
 * the total hit count are pulled from fetched HTML by passing regex patterns to inherited helpers.
 * Static fields hold the icons, image path map and sub-engine list for all instances, and the
 * constructor resets the image maps. The language list is cached per instance.
 */
package com.evdevel.linkmanager.searchengine;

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

public class Parseek extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchInLangCountry {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/parseek.gif";

	/**
	 * Captures the href of an anchor with target="_blank" that follows an element whose unquoted
	 * class is i.
	 */
	private static final Pattern kRegExPattern = Pattern.compile(
			"class=i\\s+>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Greedy .* makes group 1 the last href on the page whose tag ends with an empty class
	 * attribute.
	 */
	private static Pattern kNextRegExPattern = Pattern.compile(
			"html.*href=\"(.*?)\"\\s+class=\"\">", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
	/**
	 * Group 1 is everything inside the first span of class r, used as the raw hit-count text.
	 */
	private static Pattern mNoResultsPattern = Pattern.compile(
			"<span\\s+class=\"r\"\\s+>(.*?)</span>", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	static private ImageIcon						permIcon;
	static private ArrayList mSubSearchEngineList;
	static private Hashtable mImagePaths;
	static private Hashtable mImageObjects;

	private ArrayList mSELang;

	/**
	 * Replaces the shared image maps, so icons cached by earlier instances are dropped.
	 */
	public Parseek() {
		super();

		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Parseek", kImagePath);

	}

	public String GetNext(String htmlContent, String parameters)
			throws Exception {

		return GetNextWithPrefix("http://www.parseek.com/search/",
				LastPage(htmlContent, kNextRegExPattern));
	}

	// extract the result URLs from the page
	public void GetURLsFromPage(String htmlContent, ArrayList URLList,
			HashSet URLSet, String parameters) throws Exception {
		GetURLs(URLList, URLSet, htmlContent, kRegExPattern, "UTF-8");
	}

	// also the last page when there is no next link
	public boolean IsLastPage(int displayedUrlsCount, String htmlContent,
			String parameters, boolean nextExists) throws Exception {

		return IsLastPage(displayedUrlsCount, htmlContent)
				|| (nextExists == false);
	}

	public URL GetQueryURL(String baseName, int displayedUrlsCount,
			String parameters) throws MalformedURLException,
			UnsupportedEncodingException {

		String URLPath = "http://www.parseek.com/search/";

		String encodedbaseName = URLEncoder.encode(baseName, "UTF-8");

		// Here the + produced for spaces is kept, so "a b" gives ?q=link%3Aa+b. Any count other
		// than 0 returns the bare search path.
		if (displayedUrlsCount == 0)
			URLPath += "?q=link%3A" + encodedbaseName;

		return new URL(URLPath);
	}

	public String GetName() {
		return "Parseek";
	}

	public ImageIcon GetImage(String subSE) {
		if (subSE == null) {
			if (permIcon == null)
				permIcon = GetImageIcon(kImagePath);
			return permIcon;

		} else { /* cache one image per sub SE */
			// The path is looked up by sub-name, so only the registered engine name maps to an
			// image path.
			String imagePath = (String) mImagePaths.get(subSE);
			ImageIcon rc = (ImageIcon) mImageObjects.get(subSE);
			if (rc == null) {
				rc = GetImageIcon(imagePath);
				mImageObjects.put(subSE, rc);
			}
			return rc;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String htmlContent, String parameters)
			throws Exception {
		int numberOfResult = 0;
		Matcher m = mNoResultsPattern.matcher(htmlContent);
		String numberStr = new String("");
		boolean gotResults = false;
		if (m.find()) {
			numberStr = m.group(1);
			gotResults = true;
		}
		// An unmatched page still passes the empty string through GetSearchResults but yields 0.
		// After a match, parseInt throws NumberFormatException unless the cleaned text is base-10
		// digits in int range.
		numberStr = GetSearchResults(numberStr);

		if (gotResults)
			numberOfResult = Integer.parseInt(numberStr, 10);
		return numberOfResult;
	}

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

	public String GetDisplayName(String SE) {
		return "Parseek";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String baseName, int displayedUrlsCount,
			String parameters, Object currSubSE) {
		return null;
	}

	public URL GetQuery(String baseName, String currSubSE, HashMap params,
			int displayedUrlsCount) throws MalformedURLException {
		String baseURL = "http://www.parseek.com/search/";
		String encodedbaseName;
		try {
			encodedbaseName = URLEncoder.encode(baseName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			encodedbaseName = baseName; // backup encoding
		}

		// Rewrites the + that URLEncoder gives for spaces to %20. A literal + is already %2B, so
		// "a b" becomes a%20b.
		encodedbaseName = encodedbaseName.replaceAll("[+]", "%20");

		if (displayedUrlsCount == 0)
			baseURL += "?q=" + encodedbaseName;
		SELangCountryParam currSELangCountryParam = (SELangCountryParam) params
				.get(LANG_SEARCH);
		// &persian=True is appended after the keyword when the parameter under LANG_SEARCH asks to
		// search in the language. For example, page one of "a b" gives
		// search/?q=a%20b&persian=True.
		if ((currSELangCountryParam != null)
				&& currSELangCountryParam.GetSearchInLanguage()) {
			baseURL += "&persian=True";
		}

		return new URL(baseURL);
	}

	public HashMap GetQueryParameters(String currSE) {
		return new HashMap();
	}

	public String GetParameterDescription(String currSE, int parameter) {
		return "";
	}

	public String GetValueDescription(String currSE, int parameter, int value) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int parameter) {
		return null;
	}

	public void BuildSEParameters() {
	}

	public ArrayList GetCountries() {
		return null;
	}

	public ArrayList GetLanguages() {
		if (mSELang != null)
			return mSELang;
		// Built once per instance with the single entry "fa".
		mSELang = new ArrayList();
		mSELang.add("fa");
		return mSELang;
	}

	public String GetDisplayCountryString(String searchString) {
		return GetDisplayCountryStringSE(searchString);
	}

	public String GetDisplayLanguageString(String locale) {
		return GetDisplayLanguageStringSE(locale);
	}
}
