/*
 * Builds Alltheweb "link:" query URLs and scrapes result URLs, the total result count and the
 * next-page link out of returned HTML. Each regex, the icon, the sub-engine list and the parameter
 * map is created on first use and kept in a static field, so all instances share them.
 * GetURLsFromPage first cuts the page down to the region starting at the resultWell div and then
 * applies the result-URL pattern. Only page 0 gets a search path; later pages are reached by
 * following the URL that GetNext returns.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Alltheweb extends SearchEngine implements ISearchEngine,
		ISearchKeyword {
	private static final String kName = "Alltheweb";

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/alltheweb.gif";

	private static Pattern mRegEx;

	private static Pattern mExcludeSponsoredRegEx;

	private static Pattern mNextRegEx;

	private static Pattern mExtractPattern;

	private static ImageIcon mImage;

	private static ArrayList mSubSearchEngineList;

	private static HashMap mSeParams;

	/**
	 * Takes the text of the first ofSoMany span, passes it through GetSearchResults and parses the
	 * outcome as base 10; Integer.parseInt throws if that outcome is not a plain integer.
	 */
	public int ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {
		Matcher lMatcher = null;
		Pattern lPattern;
		String lResults = new String("");
		boolean lFound = false;
		lPattern = GetExtractPattern();
		lMatcher = lPattern.matcher(aPage);
		if (lMatcher.find()) {
			lResults = lMatcher.group(1);
			lFound = true;
		}
		// Runs even when nothing matched, but its result is used only when lFound is true, so a
		// page without the span yields 0.
		lResults = GetSearchResults(lResults);

		if (lFound) {
			return Integer.parseInt(lResults, 10);
		} else {
			return 0;
		}
	}

	public String GetDisplayName(String aSearchEngineName) {
		return kName;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * The country is ignored; the icon is loaded once and shared by every instance.
	 */
	public ImageIcon GetImage(String aCountry) {
		if (mImage == null)
			mImage = GetImageIcon(kImagePath);
		return mImage;
	}

	public String GetName() {
		return kName;
	}

	/**
	 * Returns null when the next-link pattern finds nothing.
	 */
	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		String lNext = LastPage(aPage, GetNextRegExPattern());
		if (lNext != null) {
			// An encoded colon marks a fully encoded URL; if decoding fails the URL is kept as
			// captured.
			if (lNext.indexOf("%3a") != -1 || lNext.indexOf("%3A") != -1) // if
																			// url
																			// is
																			// encoded
			{
				try {
					lNext = URLDecoder.decode(lNext, "UTF-8");
				} catch (Exception ex) {
				} // do not change url
			}
			// URLDecoder turns "+" into spaces, so this turns each whitespace run back into one
			// "+", e.g. "a  b" becomes "a+b".
			lNext = lNext.replaceAll("\\s+", "+");
		}

		return lNext;
	}

	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// The link: operator makes the search return pages that link to aQuery, e.g. "example.com"
		// gives "link:example.com".
		String lQuery = "link:" + URLEncoder.encode(aQuery, "UTF-8");
		String lUrl = new String();

		lUrl = "http://www.alltheweb.com/";

		// For any later page the URL is just the site root.
		if (aPageNumber == 0) // only the first page gets the search path
		{
			lUrl += "search?" + "cat=web&cs=iso88591&q=" + lQuery
					+ "&rys=0&itag=crv&_sb_lang=any";
		}
		return new URL(lUrl);
	}

	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry,
			Object aParameters) throws MalformedURLException,
			UnsupportedEncodingException {
		return null;
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			// init search engine list
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add(kName);
		}
		return mSubSearchEngineList;
	}

	/**
	 * When a resultWell div exists, the greedy capture keeps everything from it to the closing
	 * html tag, so links placed before it are not scanned; otherwise the whole page is scanned.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet,
			String aSEName) throws Exception {
		String lRegExResult = null;
		Pattern lRegExSponsoredPattern = GetExcludeSponsoredRegExPattern();
		Pattern lRegExNonsponsoredPattern = GetRegExPattern();
		Matcher lSponsoredMathcer = lRegExSponsoredPattern.matcher(aPage);

		// find sponsored links and exclude them from page
		if (lSponsoredMathcer.find()) {
			lRegExResult = lSponsoredMathcer.group(1);
			GetURLs(aResult, aResultSet, lRegExResult, lRegExNonsponsoredPattern,
					"UTF-8");
		} else {
			GetURLs(aResult, aResultSet, aPage, lRegExNonsponsoredPattern, "UTF-8");
		}
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			// The reluctant group captures each resURL span separately, and DOTALL lets a span
			// cross line breaks.
			String aRegExPattern = "<span\\s+class=\"resURL\">(.*?)</span>";
			mRegEx = Pattern.compile(aRegExPattern, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetExcludeSponsoredRegExPattern() {
		if (mExcludeSponsoredRegEx == null) {
			String aRegExPattern = "<div\\s+class=\"resultWell\">(.*)</html>";
			mExcludeSponsoredRegEx = Pattern.compile(aRegExPattern,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mExcludeSponsoredRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			// next pattern using yahoo tracked redirection
			String aRegExPattern = "Result\\sPage.*href=\"(?:http://\\S+[.](?:rds.yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"\\sclass=\"rnavLink\">Next</a>";
			mNextRegEx = Pattern.compile(aRegExPattern,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/**
	 * Pattern used by ExtractResultsFromPage method
	 **/
	private Pattern GetExtractPattern() {
		if (mExtractPattern == null) {
			String aRegExPattern = "<span\\s+class=\"ofSoMany\">\\s*(.*?)\\s*</span>";
			mExtractPattern = Pattern.compile(aRegExPattern,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mExtractPattern;
	}

	@Override
	public void BuildSEParameters() {
		// Replaces the shared map with a new empty one.
		mSeParams = new HashMap();

	}

	@Override
	public int GetMaxParameterIndex() {
		return 0;
	}

	@Override
	public String GetParameterDescription(String aSearchEngineName,
			int aParameterIndex) {
		return null;
	}

	@Override
	public int[] GetParameterType(int aParameterIndex) {
		return null;
	}

	/**
	 * Same URL as GetQueryURL but without the link: prefix; aSE and aParameters are ignored.
	 */
	@Override
	public URL GetQuery(String aQuery, String aSE, HashMap aParameters,
			int aPage) throws MalformedURLException {
		String lQuery = null;
		try {
			lQuery = URLEncoder.encode(aQuery, "UTF-8");
		} catch (Exception ex) {
		} // fall back to the raw query below

		// If encoding throws, the raw query goes into the URL unencoded.
		if (lQuery == null)
			lQuery = aQuery;

		String lUrl = new String();

		lUrl = "http://www.alltheweb.com/";

		if (aPage == 0) // only the first page gets the search path
		{
			lUrl += "search?" + "cat=web&cs=iso88591&q=" + lQuery
					+ "&rys=0&itag=crv&_sb_lang=any";
		}
		return new URL(lUrl);
	}

	@Override
	public HashMap GetQueryParameters(String aSearchEngineName) {
		// Created lazily and shared by all instances; it always stays empty here.
		if (mSeParams == null)
			mSeParams = new HashMap();
		return mSeParams;
	}

	@Override
	public String GetValueDescription(String aSearchEngineName,
			int aParameterIndex, int aValueIndex) {
		return null;
	}

}
