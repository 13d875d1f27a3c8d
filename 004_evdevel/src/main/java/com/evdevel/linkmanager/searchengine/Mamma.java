/*
 * Builds search URLs for one metasearch host and scrapes result links and next-page links from its
 * HTML. GetQueryURL makes a link: query, GetQuery a keyword query and GetSearchTargetQuery a site:
 * query, all with the same type, ajax and s parameters. Only page 0 gets a search path; later
 * pages come from GetNext, which pulls the next link out of the current page with
 * kNextRegExPattern. No parameters, languages or countries are offered, and icons and the
 * sub-engine list sit in static fields.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Mamma extends com.evdevel.linkmanager.searchengine.SearchEngine implements ISearchEngine, ISearchKeyword,
		ISearchTargets {
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/mamma.gif";

	private static final Pattern kRegExPattern = Pattern
			.compile("<div\\s+class=\"right\">\\s+<div\\s+class=\"t\"><a\\s+"
					+ "href=\"(?:[^\"]*?[?]rawURL=)*([^\"]*?)(?:&[^\"]*?)*\"",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the single-quoted href of a wrd-class link followed by &nbsp; and then a » sign;
	 * the greedy <table.* makes the match take the last such link in the page.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile(
			"<table.*<a\\s+class='wrd'\\s+href='(.*?)'\\s*>&nbsp;.*?\u00bb",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon mImage;

	private static ArrayList mSubSearchEngineList;

	private static Hashtable mImagePaths;

	private static Hashtable mImageObjects;

	/**
	 * Each construction replaces the static icon tables; the path table holds the single name
	 * Mamma.
	 */
	public Mamma() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Mamma", kImagePath);
	}

	public String GetNext(String html, String unRef) throws Exception {
		// The result is the link captured by kNextRegExPattern through the inherited LastPage, not
		// a URL built here.
		return LastPage(html, kNextRegExPattern);
	}

	public void GetURLsFromPage(String html, ArrayList vector, HashSet niceURLs, String unused) throws Exception {
		/* get site urls from html */
		GetURLs(vector, niceURLs, html, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(int pageNumber, String html, String query, boolean haveNext) throws Exception {
		// Stops when the inherited two-argument IsLastPage says so or when the caller reports no
		// next link.
		if (IsLastPage(pageNumber, html) || !haveNext) {
			return true;
		}
		return false;
	}

	/*
	 * Every name gets the same image, kImagePath; the name is only the cache
	 * key.
	 */
	public ImageIcon GetImage(String name) {
		if (null == name) {
			if (null == mImage) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon img = (ImageIcon) mImageObjects.get(name);
		if (null == img) {
			img = GetImageIcon(kImagePath);
			mImageObjects.put(name, img);
		}
		return img;
	}

	public URL GetQueryURL(String dummyDomain, int page, String unused) throws MalformedURLException,
			UnsupportedEncodingException {
		String encodedDomain = null;
		try {
			encodedDomain = URLEncoder.encode(dummyDomain, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedDomain = dummyDomain;
		}
		String result = "http://www.mamma.com";
		// 1 + page == 1 holds only for page 0. For any other page the result stays the bare host
		// address with no query, because paging goes through GetNext.
		if (1 + page == 1) {
			/* Mamma - the metasearch engine. */

			result += "/result.php?&q=link%3A" + encodedDomain + "&type=web&ajax=1&s=1";
		}
		return new URL(result);
	}

	public String GetName() {
		/* name of search engine */
		return "Mamma";
	}

	public String GetEncoding() {
		/* result page encoding */
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String html, String unused) throws Exception {
		// Always -1; no result count is read from the page.
		return -1;
	}

	// --------------------Sub Search Engines-----------------------------------------------------------//
	public ArrayList GetSubSearchEngineList() {
		// Built once from the mImagePaths keys and kept in a static field, so later constructors
		// that replace the tables do not rebuild it.
		if (null == mSubSearchEngineList) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while (enumeration.hasMoreElements()) {
				mSubSearchEngineList.add(enumeration.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String seName) {
		return "Mamma";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String unused, int indexPage, String unRef, Object parameters) {
		return null;
	}

	public URL GetQuery(String keyword, String customCountry, HashMap parameters, int page) throws MalformedURLException {
		String encodedDomain;
		try {
			encodedDomain = URLEncoder.encode(keyword.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedDomain = keyword.toString();
		}
		String result = "http://www.mamma.com";
		// Same rule as GetQueryURL: only page 0 gets the search path, and other pages get the bare
		// host.
		if (page == 0) {
			result += "/result.php?&q=" + encodedDomain + "&type=web&ajax=1&s=1";
		}
		return new URL(result);
	}

	public HashMap GetQueryParameters(String unused) {
		return new HashMap();
	}

	public String GetParameterDescription(String unref1, int unref2) {
		return "";
	}

	public String GetValueDescription(String unref1, int unref2, int unref3) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int parameterIndex) {
		return null;
	}

	public void BuildSEParameters() {
	}

	public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
		String baseURL = "http://www.mamma.com";
		String query;
		String encodedDomain = domain;

		try {
			// Unlike the site: queries of the other engines, the domain is encoded here, and the
			// raw domain is used if UTF-8 encoding fails.
			encodedDomain = URLEncoder.encode(domain, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedDomain = domain;
		}

		query = baseURL + "/result.php?&q=" + "site%3A" + encodedDomain + "&type=web&ajax=1&s=1";

		return new URL(query);

	}
}
