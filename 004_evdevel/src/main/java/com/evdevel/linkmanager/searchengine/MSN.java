/*
 * Builds search URLs for the host in kMsnBeta and scrapes result links, next-page links and the
 * result count from its HTML. GetQuery, GetQueryURL and GetSearchTargetQuery build only page 0.
 * Later pages come from GetNext, which reads the site's next link and appends a market and filter
 * suffix chosen from the parameters that GetQuery stored in the static mParameters. GetQueryURL
 * and GetSearchTargetQuery clear mParameters, so their later pages get the default en-us/all
 * suffix. GetURLsFromPage first narrows the page to the results block and then applies
 * kRegExPattern.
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

public class MSN extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets,
		IUserAgent {

	private static final String kMsnBeta = "http://www.bing.com";

	/**
	 * Group 1 comes from the span with id count, after its leading number, word, number, word run
	 * and any further non-digit words; ExtractResultsFromPage turns it into an int.
	 */
	private static final Pattern mNoResultsPattern = Pattern.compile(
			"<span[^>]*?id=\"count\">\\s*\\d+\\s*\\S+\\s*\\d+\\s+\\S+\\s+" + "(?:\\D+\\s+)*(.*?)\\s+[^<]*?</span>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the href of the anchor with class sb_pagN; because .*? is lazy, the first such
	 * anchor after <html is used.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile(
			"<html.*?<a\\s+href=\"([^\"]*?)\"\\s+class=\"sb_pagN\"[^>]*?>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 runs from the results div to </html>, so links in the page before that block are not
	 * scanned.
	 */
	private static final Pattern mGetUrlPattern = Pattern.compile(
			"<div\\s+id=\"results\"[^>]*?>(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the result link, skipping any msn redirect prefix ending in 9SE/1? and stopping
	 * at a quote, a doubled &amp; or a trailing colon.
	 */
	private static final Pattern kRegExPattern = Pattern
			.compile("<li.*?<div\\s+class=\"sb_tlst\"><h3><a\\s+"
					+ "(?:target=\"_blank\"\\s+)*" + "href=\""
					+ "(?:\\S*" + "http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?])" + ")*" + "(.*?)" + "(?:\"|&amp;&amp;|[:]\"|[:][/]\")",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/msn.gif";

	private static Hashtable mImagePaths;

	private static Hashtable mImageObjects;

	private static ArrayList mSubSearchEngineList;

	private static ImageIcon mImage;

	private HashMap mSEParameters;

	private ArrayList mCountries;

	private ArrayList mLanguages;

	/**
	 * Static, so one value is shared by every instance. GetQuery sets it, and GetQueryURL and
	 * GetSearchTargetQuery clear it. GetNext reads it to repeat the same market suffix.
	 */
	private static HashMap mParameters = null;

	public MSN() {
		/* set path of images */
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("MSN", kImagePath);
	}

	public String GetNext(String html, String unref) throws Exception {
		/* return next page of results */
		String nextUrl = LastPage(html, kNextRegExPattern);

		// LastPage must return a non-null string. An empty string means there is no next link, and
		// then no suffix is appended before GetNextWithPrefix builds the full URL.
		if (nextUrl.length() > 0) {
			if (null != mParameters) {
				SELangCountryParam param = (SELangCountryParam) mParameters.get(LANG_SEARCH);
				if (null == param || param.GetWebSearch() == true) {
					nextUrl += "&mkt=en-us&filt=all";
				} else {
					// Country search wins over language search. Example: country de gives
					// &mkt=en-DE&filt=rf, and language fr without country search gives
					// &mkt=fr-us&filt=lf.
					if (param.GetSearchInCountry()) {
						nextUrl += "&mkt=en-" + param.GetSearchCountry().toUpperCase() + "&filt=rf";
					} else {
						nextUrl += "&mkt=" + param.GetSearchLanguage() + "-us&filt=lf";
					}
				}
			} else {
				nextUrl += "&mkt=en-us&filt=all";
			}

		}

		// we have to build the whole url for MSN
		return GetNextWithPrefix(kMsnBeta, nextUrl);
	}

	public void GetURLsFromPage(String html, ArrayList vector, HashSet niceURLs, String unused) throws Exception {
		/* get site urls from html */
		Matcher matcher = mGetUrlPattern.matcher(html);

		if (matcher.find() == true)
			GetURLs(vector, niceURLs, matcher.group(1), kRegExPattern, "UTF-8");
		else
			GetURLs(vector, niceURLs, html, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(int pageNumber, String html, String unRef, boolean haveNext) throws Exception {
		// last page when there is no NEXT button or the page is empty
		if (haveNext == false || null == html || html.trim().length() == 0) {
			return true;
		}
		return false;
	}

	public URL GetQueryURL(String webSite, int page, String unused) throws MalformedURLException,
			UnsupportedEncodingException {
		String encodedDomain = URLEncoder.encode(GetDomain(webSite, true), "UTF-8");
		String query = URLEncoder.encode(webSite, "UTF-8");
		StringBuffer sb = new StringBuffer("");

		// Only page 0 is built here. For any other page sb stays empty and new URL throws
		// MalformedURLException, because later pages come from GetNext.
		if (page == 0) {
			sb.append(kMsnBeta);
			/* exclude results from the site itself */
			sb.append("/search?q=" + query + "+-site%3A" + encodedDomain + "&go=&form=QBRE&filt=all&mkt=en-us&first=0");
		}
		// Clearing the stored parameters makes GetNext use the default en-us/all suffix for this
		// search.
		mParameters = null;
		return new URL(sb.toString());
	}

	public String GetName() {
		return "MSN";
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public ImageIcon GetImage(String name) {
		if (null == name) {
			if (null == mImage) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		String path = (String) mImagePaths.get(name);
		ImageIcon img = (ImageIcon) mImageObjects.get(name);
		if (null == img) {
			img = GetImageIcon(path);
			mImageObjects.put(name, img);
		}
		return img;
	}

	public ArrayList GetSubSearchEngineList() {
		if (null == mSubSearchEngineList) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while (enumeration.hasMoreElements())
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		return mSubSearchEngineList;
	}

	/**
	 * Returns 0 when the count span is absent. When it is present, Integer.parseInt throws
	 * NumberFormatException unless GetSearchResults leaves only digits.
	 */
	public int ExtractResultsFromPage(String html, String keyWrd) throws Exception {
		Matcher matcher = mNoResultsPattern.matcher(html);
		String result = new String("");
		int ok = 0;

		if (matcher.find()) {
			result = matcher.group(1);
			ok = 1;
		}

		result = GetSearchResults(result);

		if (ok != 0) {
			return Integer.parseInt(result, 10);
		} else {
			return 0;
		}
	}

	public String GetDisplayName(String engineName) {
		return "Bing";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String unused, int indexPage, String unRef, Object parameters) {
		return null;
	}

	public URL GetQuery(String keyword, String customCountry, HashMap params, int page) throws MalformedURLException {
		// read first all parameters. See what we have come up...and then on
		String query;

		StringBuffer queryRulesParameters = new StringBuffer("");
		String encodeKeyword = null;
		try {
			encodeKeyword = URLEncoder.encode(keyword.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodeKeyword = keyword.toString();
		}
		queryRulesParameters.append(encodeKeyword);

		// Stored so GetNext can append the same suffix on later pages; params must be non-null
		// because get is called on it next.
		mParameters = params;
		SELangCountryParam param = (SELangCountryParam) params.get(LANG_SEARCH);

		// A missing LANG_SEARCH entry or a web search gives the default en-us/all market and
		// filter.
		if (null == param || param.GetWebSearch() == true) {
			queryRulesParameters.append("&mkt=en-us&filt=all");
		} else {
			if (param.GetSearchInCountry()) {
				queryRulesParameters.append("&mkt=en-" + param.GetSearchCountry().toUpperCase() + "&filt=rf");
			} else {
				queryRulesParameters.append("&mkt=" + param.GetSearchLanguage() + "-us&filt=lf");
			}
		}
		query = queryRulesParameters.toString();
		StringBuffer sb = new StringBuffer("");

		// As in GetQueryURL, only page 0 produces a URL; any other page leaves an empty string,
		// which new URL rejects with MalformedURLException.
		if (page == 0) {
			sb.append(kMsnBeta);
			sb.append("/search?q=" + query + "&first=0");
		}

		return new URL(sb.toString());
	}

	public HashMap GetQueryParameters(String unused) {
		// Built lazily as an empty map; BuildSEParameters always replaces it with a new empty map.
		if (null == mSEParameters) {
			BuildSEParameters();
		}
		return mSEParameters;
	}

	public String GetParameterDescription(String option, int unused) {
		return null;
	}

	public String GetValueDescription(String unused, int index, int arrayIndex) {
		return null;
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int parameterIndex) {
		return null;
	}

	public void BuildSEParameters() {
		mSEParameters = new HashMap();
	}

	/**
	 * Built on first call and cached per instance. A chosen code goes into the market as
	 * en-<CODE>, so uk becomes mkt=en-UK.
	 */
	public ArrayList GetCountries() {
		if (null != mCountries) {
			return mCountries;
		}
		mCountries = new ArrayList();
		mCountries.add("au");
		mCountries.add("be");
		mCountries.add("it");
		mCountries.add("uk");

		mCountries.add("br");
		mCountries.add("ca");
		mCountries.add("dk");
		mCountries.add("fi");
		mCountries.add("fr");
		mCountries.add("de");
		mCountries.add("hk");
		mCountries.add("in");
		mCountries.add("ie");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("my");
		mCountries.add("mx");
		mCountries.add("nl");
		mCountries.add("nz");
		mCountries.add("no");
		mCountries.add("at");
		mCountries.add("sg");
		mCountries.add("za");
		mCountries.add("es");
		mCountries.add("se");
		mCountries.add("ch");
		mCountries.add("tw");
		return mCountries;
	}

	/**
	 * Cached per instance. A chosen code becomes the market prefix, so zh-CN becomes mkt=zh-CN-us.
	 */
	public ArrayList GetLanguages() {
		if (null != mLanguages) {
			return mLanguages;
		}
		mLanguages = new ArrayList();
		mLanguages.add("it");
		mLanguages.add("en");
		mLanguages.add("da");
		mLanguages.add("fi");
		mLanguages.add("fr");
		mLanguages.add("de");
		mLanguages.add("ja");
		mLanguages.add("ko");
		mLanguages.add("nl");
		mLanguages.add("no");
		mLanguages.add("es");
		mLanguages.add("sv");
		mLanguages.add("zh-CN");
		mLanguages.add("zh-TW");
		return mLanguages;
	}

	public String GetDisplayCountryString(String shortCountry) {
		return GetDisplayCountryStringSE(shortCountry);
	}

	public String GetDisplayLanguageString(String language) {
		return GetDisplayLanguageStringSE(language);
	}

	public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
		// The domain is appended without encoding, so it must already be URL-safe; clearing
		// mParameters gives later pages the default suffix.
		mParameters = null;
		return new URL(kMsnBeta + "/search?q=site%3A" + domain + "&mkt=en-us&filt=all&first=0");
	}

	public static String GetDomain(String url, boolean lowerCase) {
		if (url == null) {
			return null;
		}

		int startingIndex = url.indexOf("://");
		if (startingIndex != -1) {
			url = url.substring(startingIndex + 3);
		}

		int slashIndex = url.indexOf("/");
		if (slashIndex != -1) {
			url = url.substring(0, slashIndex);
		}

		if (lowerCase == true) {
			return url.toLowerCase();
		}
		return url;
	}

	/**
	 * Fixed User-Agent string this engine supplies through IUserAgent.
	 */
	public String GetUserAgent() {
		return "Mozilla/4.0 (compatible; MSIE 6.0; Windows CE; IEMobile m.n)";
	}
}
