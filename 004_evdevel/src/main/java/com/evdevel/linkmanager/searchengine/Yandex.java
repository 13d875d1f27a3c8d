/*
 * Yandex search engine that builds yandex.ru query URLs, extracts result links from a page and
 * follows its next-page link. GetQueryURL and GetQuery build the same form of URL for page 0, and
 * GetQuery also adds stype and nl arguments. For any other page number, both return the bare host.
 * It exposes no options: the parameter methods return null or 0, and the parameter map is empty.
 * ExtractResultsFromPage always reports -1.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Yandex extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {

	private static HashMap mSEParams;

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yandex.gif";

	private static Pattern mRegEx;

	private static Pattern mNextRegEx;

	private static ImageIcon mImage;

	private static ArrayList mSubSearchEngineList;

	/**
	 * Always -1, whatever the page holds.
	 */
	public int ExtractResultsFromPage(String theLastPage,
			String theOriginalUrl) throws Exception {
		return -1;
	}

	public String GetDisplayName(String theName) {
		return "Yandex";
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public ImageIcon GetImage(String theId) {
		if (mImage == null) {
			mImage = GetImageIcon(kImagePath);
		}
		return mImage;
	}

	public String GetName() {
		return "Yandex";
	}

	public String GetNext(String theLastPage, String theOriginalUrl)
			throws Exception {
		return GetNextWithPrefix(
				"http://yandex.ru",
				LastPage(theLastPage, GetNextRegExPattern()));
	}

	public URL GetQueryURL(String theQuery, int thePageNumber,
			String theOriginalUrl) throws MalformedURLException,
			UnsupportedEncodingException {
		// UTF-8 ENSURES NORMAL CHARS FOR CHINESE SEARCH
		String aQuery = URLEncoder.encode(theQuery, "UTF-8");

		String aSearchURL = "http://yandex.ru";

		// Page 0 alone carries the encoded query and lr=225. Later pages rely on the next-page
		// link, not on this URL.
		if (thePageNumber == 0) {
			aSearchURL += "/yandsearch?text=" + aQuery
					+ "&lr=225";
		}
		return new URL(aSearchURL);
	}

	public URL GetQueryURL(String theQuery, int thePageNumber,
			String theOriginalUrl, Object theExtraInfo)
			throws MalformedURLException, UnsupportedEncodingException {
		return null;
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add("Yandex");
		}
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String theLastPage, ArrayList theResultArray,
			HashSet theSetOfURLs, String theOriginalUrl) throws Exception {
		// theOriginalUrl is not used. Links are taken with the lazily compiled result pattern and
		// the fixed UTF-8 encoding.
		GetURLs(theResultArray, theSetOfURLs, theLastPage, GetRegExPattern(),
				"UTF-8");
	}

	public boolean IsLastPage(int theLastPageResultsCount, String theLastPage,
			String theUrl, boolean theIsNextPageLink) throws Exception {
		// Defers to the base-class check on count and page text, and also ends paging when the
		// page had no next link.
		return IsLastPage(theLastPageResultsCount, theLastPage)
				|| !theIsNextPageLink;
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	/**
	 * Replaces the shared static map with an empty one, since this engine has no options.
	 */
	public void BuildSEParameters() {
		mSEParams = new HashMap();

	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public String GetParameterDescription(String theParamName,
			int theParamIndex) {
		return null;
	}

	public int[] GetParameterType(int theParamIndex) {
		return null;
	}

	public URL GetQuery(String theQuery, String theOriginalUrl,
			HashMap theParameters, int thePageNumber)
			throws MalformedURLException {
		String aQuery = null;
		// If encoding throws, aQuery stays null and the raw query text is used instead.
		try {
			aQuery = URLEncoder.encode(theQuery, "UTF-8");
		} catch (Exception exception) {
		}
		if (aQuery == null) {
			aQuery = theQuery;
		}

		String aSearchURL = "http://yandex.ru";

		if (thePageNumber == 0) {
			aSearchURL += "/yandsearch?stype=www&nl=0&text=" + aQuery
					+ "&lr=225";
		}

		return new URL(aSearchURL);
	}

	public HashMap GetQueryParameters(String theParamName) {
		if (mSEParams == null) {
			BuildSEParameters();
		}
		return mSEParams;
	}

	public String GetValueDescription(String theParamName,
			int theParameterIndex, int theValueIndex) {
		return null;
	}

	public URL GetSearchTargetQuery(String theOriginalUrl)
			throws MalformedURLException {
		// The site is inserted unencoded after 'site=', so it must already be valid in a URL.
		return new URL(
				"http://yandex.ru/yandsearch?date=&text=&spcctx=notfar"
						+ "&zone=all&wordforms=all&lang=all&within=0&mime=all&site="
						+ theOriginalUrl + "&numdoc=10&lr=225");
	}

	private Pattern GetRegExPattern() {
		// Compiled on first use and shared by all instances. Group 1 is the href of each anchor
		// that has a class, a numeric tabindex and an onmousedown handler in that order.
		if (mRegEx == null) {
			mRegEx = Pattern
					.compile(
							"<a\\s+class=\"[^\"]*?\"\\s+tabindex=\"\\d+\"\\s+href=\"([^\"]*?)\"\\s+onmousedown=[^>]*?>",
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		// Compiled on first use. Group 1 is the href of the anchor with id next_page and the
		// pager-next class.
		if (mNextRegEx == null) {
			mNextRegEx = Pattern
					.compile(
							"<a\\s+id=\"next_page\"\\s+class=\"b\\-pager__next\"\\s+href=\"(.*?)\"",
							Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
}
