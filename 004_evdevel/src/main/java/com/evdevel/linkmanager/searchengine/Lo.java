/*
 * Builds search URLs for one search host and pulls result links out of the HTML it returns.
 * GetQueryURL makes a link: query for a domain, GetQuery makes a keyword query with an optional fr
 * language filter, and GetSearchTargetQuery makes a site: query. Only site: searches page through
 * GetNext: GetSearchTargetQuery stores the domain and page 1, and each GetNext call moves one page
 * on. GetQuery and GetQueryURL clear that mode, so after them GetNext returns null. Icons are held
 * in static tables that each constructor replaces.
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

public class Lo extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets {
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/lo.gif";

	/**
	 * Group 1 is the href of a res_title link placed directly inside a styled div; GetURLsFromPage
	 * passes this pattern to the inherited GetURLs with UTF-8.
	 */
	private static final Pattern kRegExPattern = Pattern
			.compile(
					"<div\\s+style=\"[^\"]*?\"\\s*><a\\s+class=\"res_title\"\\s+href=\"(.*?)\"[^>]*?>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * True only from a GetSearchTargetQuery call until the next GetQuery or GetQueryURL call;
	 * GetNext pages only while it is set.
	 */
	boolean mSearchTargetQuery = false;

	/**
	 * Stays -1 until the first site: search, which sets it to 1; after that GetNext raises it by
	 * one for each page.
	 */
	int mPageNumber = -1;

	/**
	 * Domain that GetNext reuses when it builds each later site: page.
	 */
	String mCurrentDomain = null;

	private static ImageIcon mImage;

	private static ArrayList mSubSearchEngineList;

	private static Hashtable mImagePaths;

	private static Hashtable mImageObjects;

	private ArrayList mSELang;

	/**
	 * Each construction replaces the static icon tables, so icons cached by earlier instances are
	 * dropped; the path table holds the single name Lo.
	 */
	public Lo() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Lo", kImagePath);
	}

	/**
	 * Example: after GetSearchTargetQuery("a.com") the page is 1, so the first call here moves to
	 * page 2 and returns a URL with x_start=8 and x_nr=1. Passing next=true keeps the stored page
	 * instead of restarting at 1. Outside site: paging the result is null whatever html holds.
	 */
	public String GetNext(String html, String curentUrl) throws Exception {
		if (mSearchTargetQuery) {
			mPageNumber++;
			return GetSearchTargetQuery(mCurrentDomain, true).toString();
		}
		return null;
	}

	public void GetURLsFromPage(String html, ArrayList vector, HashSet niceURLs, String query) throws Exception {
		GetURLs(vector, niceURLs, html, kRegExPattern, "UTF-8");
	}

	/**
	 * Only the caller's haveNext flag decides; pageNumber, html and query are not read.
	 */
	public boolean IsLastPage(int pageNumber, String html, String query, boolean haveNext) throws Exception {
		if (!haveNext) {
			return true;
		}
		return false;
	}

	public URL GetQueryURL(String dummyDomain, int page, String unused) throws MalformedURLException,
			UnsupportedEncodingException {
		String baseURL = "http://lo.st";
		mSearchTargetQuery = false;
		String result;
		String encodedDomain = null;
		try {
			encodedDomain = URLEncoder.encode(dummyDomain, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedDomain = dummyDomain;
		}
		// Page p gives x_start=8p and x_nr=p, so page 2 asks for x_start=16 and x_nr=2; link%3A is
		// an already encoded link: prefix placed before the encoded domain.
		result = baseURL + "/cgi-bin/eolost.cgi" + "?" + "x_hl=fr" + "&x_start=" + (8 * page) + "&x_nr=" + page
				+ "&x_service=text" + "&x_query=" + "link%3A" + encodedDomain + "&x_sort=relevance"
				+ "&horaire_depart=0&horaire_retour=0&num_adults=1&num_children=0&num_babies=0&type_vol=0&ticketclass=economy";
		return new URL(result);
	}

	public String GetName() {
		return "Lo";
	}

	/**
	 * A null name returns one shared default icon loaded on first use; any other name is resolved
	 * through mImagePaths and its icon is cached in mImageObjects.
	 */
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

	public String GetEncoding() {
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String html, String keyword) throws Exception {
		return 0;
	}

	/**
	 * Built once from the mImagePaths keys and kept in a static field, so later constructors that
	 * replace the tables do not rebuild it.
	 */
	public ArrayList GetSubSearchEngineList() {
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
		return "Lo";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String unused, int indexPage, String unRef, Object parameters) {
		return null;
	}

	public URL GetQuery(String key, String customCountry, HashMap parameters, int page) throws MalformedURLException {
		String baseURL = "http://lo.st";

		mSearchTargetQuery = false;
		String query;
		String encodedQuery = null;
		try {
			encodedQuery = URLEncoder.encode(key.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedQuery = key.toString();
		}
		query = baseURL + "/cgi-bin/eolost.cgi" + "?" + "x_hl=fr" + "&x_start=" + (8 * page) + "&x_nr=" + page
				+ "&x_service=text" + "&x_query=" + encodedQuery + "&x_sort=relevance"
				+ "&horaire_depart=0&horaire_retour=0&num_adults=1&num_children=0&num_babies=0&type_vol=0&ticketclass=economy";

		// parameters.get is called without a null check, so a null map throws
		// NullPointerException; a missing LANG_SEARCH entry only skips the language filter.
		SELangCountryParam param = (SELangCountryParam) parameters.get(LANG_SEARCH);

		if (param != null && param.GetSearchInLanguage()) {
			// GetLanguages offers only fr, so the filter is fixed to that language.
			query += "&x_lr=lang_fr";
		}

		return new URL(query);
	}

	public HashMap GetQueryParameters(String unused) {
		return new HashMap();
	}

	public String GetParameterDescription(String option, int unref) {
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

	public ArrayList GetCountries() {
		return null;
	}

	public ArrayList GetLanguages() {
		if (null != mSELang) {
			return mSELang;
		}
		mSELang = new ArrayList();

		mSELang.add("fr");
		return mSELang;
	}

	public String GetDisplayCountryString(String country) {
		return GetDisplayCountryStringSE(country);
	}

	public String GetDisplayLanguageString(String lang) {
		return GetDisplayLanguageStringSE(lang);
	}

	public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
		return GetSearchTargetQuery(domain, false);
	}

	public URL GetSearchTargetQuery(String domain, boolean next) throws MalformedURLException {
		String baseURL = "http://lo.st";
		String query;

		// A fresh call starts a new search, not a continuation.
		if (!next) {
			mSearchTargetQuery = false;
		}
		if (mSearchTargetQuery == false) {
			mSearchTargetQuery = true;
			// A new site: search restarts at page 1 and remembers its domain for GetNext.
			mPageNumber = 1;
			mCurrentDomain = domain;
		}

		// Page n maps to x_start=8(n-1) and x_nr=n-1, so page 1 gives x_start=0 and x_nr=0, which
		// matches page 0 of GetQueryURL. The domain is appended without encoding, so it must
		// already be URL-safe.
		query = baseURL + "/cgi-bin/eolost.cgi" + "?" + "x_hl=fr" + "&x_start=" + (8 * (mPageNumber - 1)) + "&x_nr="
				+ (mPageNumber - 1) + "&x_service=text" + "&x_query=site%3A" + domain
				+ "&x_sort=relevance&horaire_depart=0&horaire_retour=0&num_adults=1&num_children=0&num_babies=0&type_vol=0&ticketclass=economy";

		return new URL(query);
	}
}
