/*
 * Connects a search site with the country "au" to the shared framework. Its query builders produce
 * ISO-8859-1 URLs, and a target parameter chooses between web-wide and Australia-only search. Its
 * page methods pass fetched HTML and regex patterns to inherited helpers to extract result links,
 * the next-page link and the total hit count. Icons, the image path map and the sub-engine list
 * are static and shared by all instances. The constructor resets the image maps, and the country
 * list is cached per instance.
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

public class Optuszoo extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchInLangCountry, ISearchTargets {

	private ArrayList mCountries;
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/optuszoo.gif";

	/**
	 * Captures the href of the link in an h3 heading inside a list item. Any number of nested div
	 * pairs with single-token class names may come between them.
	 */
	private static final Pattern kRegExPattern = Pattern
			.compile(
					"<li>(?:<div\\s+class=\"\\S+\"><div\\s+class=\"\\S+\">)*\\s*<h3><a\\s+href=\"(.*?)\"",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Greedy .* after <html means group 1 is the last href on the page directly followed by the
	 * text Next.
	 */
	private static Pattern kNextRegExPattern = Pattern.compile(
			"<html.*href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	/**
	 * Captures the text between "of about" and "for" inside the result_info block. For "of about
	 * 1,230 for", group 1 is "1,230".
	 */
	private static Pattern mNoResultsPattern = Pattern
			.compile(
					"<div\\s+class=\"result_info\">.*?of\\s+about\\s*(.*?)\\s*for",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static private ImageIcon						permIcon;
	static private ArrayList mSubSearchEngineList;
	static private Hashtable mImagePaths;
	static private Hashtable mImageObjects;

	/**
	 * Each new instance replaces the static image maps, discarding icons cached earlier.
	 */
	public Optuszoo() {
		super();

		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Optuszoo", kImagePath);

	}

	public String GetNext(String htmlContent, String parameters)
			throws Exception {

		return GetNextWithPrefix("http://www.optuszoo.com.au/",
				LastPage(htmlContent, kNextRegExPattern));
	}

	// extract the result URLs from the page
	public void GetURLsFromPage(String htmlContent, ArrayList URLList,
			HashSet URLSet, String parameters) throws Exception {
		GetURLs(URLList, URLSet, htmlContent, kRegExPattern, "ISO-8859-1");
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

		String URLPath = "http://www.optuszoo.com.au/";

		String encodedbaseName = URLEncoder.encode(baseName, "ISO-8859-1");

		// Only page one gets a query. For example, "a b" gives search?q=link%3Aa+b&target=web; any
		// other count returns the bare root.
		if (displayedUrlsCount == 0)
			URLPath += "search?q=link%3A" + encodedbaseName
					+ "&target=web";

		return new URL(URLPath);
	}

	public String GetName() {
		return "Optuszoo";
	}

	public ImageIcon GetImage(String Subse) {

		if (Subse == null) {
			if (permIcon == null)
				permIcon = GetImageIcon(kImagePath);
			return permIcon;

		} else { /* cache one image per sub SE */
			// Unlike the null case, the path is looked up by sub-name in mImagePaths, so only a
			// registered name (here the engine name) has a path.
			String imagePath = (String) mImagePaths.get(Subse);
			ImageIcon rc = (ImageIcon) mImageObjects.get(Subse);
			if (rc == null) {
				rc = GetImageIcon(imagePath);
				mImageObjects.put(Subse, rc);
			}
			return rc;
		}
	}

	public String GetEncoding() {
		return "ISO-8859-1";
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
		// GetSearchResults runs even on the empty string when nothing matched, but its result is
		// parsed only after a match. parseInt throws NumberFormatException unless that result is
		// plain base-10 digits within int range, and an unmatched page yields 0.
		numberStr = GetSearchResults(numberStr);

		if (gotResults)
			numberOfResult = Integer.parseInt(numberStr, 10);
		return numberOfResult;
	}

	public ArrayList GetSubSearchEngineList() {
		// Filled only on the first call, from whatever keys the shared path map holds then.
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
		return "Optuszoo";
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
		String baseURL;

		SELangCountryParam currSELangCountryParam = (SELangCountryParam) params
				.get(LANG_SEARCH);
		// A missing parameter and GetWebSearch() returning true both give target=web; only an
		// explicit false selects target=au.
		String searchURL = "http://www.optuszoo.com.au/search";
		// target=au restricts the search to Australia
		if ((currSELangCountryParam != null)
				&& (currSELangCountryParam.GetWebSearch() == false))
			baseURL = searchURL + "?target=au";
		else if ((currSELangCountryParam != null)
				&& (currSELangCountryParam.GetWebSearch() == true))
			baseURL = searchURL + "?target=web";
		else
			baseURL = searchURL + "?target=web";

		String encodedbaseName;
		try {
			encodedbaseName = URLEncoder.encode(baseName, "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			encodedbaseName = baseName;
		}
		String txt = encodedbaseName;
		// URLEncoder turns spaces into +, which are rewritten to %20. A literal + in the input is
		// already %2B and is left alone, so "a+b c" becomes a%2Bb%20c.
		txt = txt.replaceAll("[+]", "%20");
		// The keyword is added only for page one, after the target, for example
		// search?target=au&q=a%20b.
		if (displayedUrlsCount == 0)
			baseURL += "&q=" + txt;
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
		// Not required
	}

	public ArrayList GetCountries() {
		if (mCountries != null)
			return mCountries;
		// Built once per instance with the single entry "au".
		mCountries = new ArrayList();

		mCountries.add("au");
		return mCountries;
	}

	public ArrayList GetLanguages() {
		return null;
	}

	public String GetDisplayCountryString(String searchString) {
		return GetDisplayCountryStringSE(searchString);
	}

	public String GetDisplayLanguageString(String locale) {
		return GetDisplayLanguageStringSE(locale);
	}

	public URL GetSearchTargetQuery(String baseName)
			throws MalformedURLException {
		// baseName is appended as given, without encoding, after site%3A (the encoded site:).
		return new URL("http://www.optuszoo.com.au/search?q=site%3A" + baseName
				+ "&target=web");
	}
}
