/*
 * Adapts the rechercher.aliceadsl.fr portal, whose URL path embeds a /search?q=... request, to the
 * shared search-engine framework. GetQueryURL and GetQuery build link: and keyword searches whose
 * page is chosen by offset, ten results per page. GetSearchTargetQuery starts a site: search whose
 * domain and page are kept in instance fields and advanced by GetNext. Both query builders clear
 * the site-search flag, so GetNext yields a following URL only while a site: search is the most
 * recent query. Result links and the total count are read from ISO-8859-1 HTML with regular
 * expressions.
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

/**
 * Alice en = Aliceadsl.fr
 * 
 */
public class Alice extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets {

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/alice.gif";

	/**
	 * Captures the href of each anchor that opens a paragraph and carries a class attribute, one
	 * per result.
	 */
	private final static Pattern kRegExPattern = Pattern.compile("<p>\\s+<a\\s+href=\"(.*?)\"\\s+class=\"[^\"]*?\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Matches the French count label "de résultats: <span class="RED">N </span>"; the dot in
	 * r.sultats accepts whatever single character holds the accented letter, and group 1 is the
	 * count text.
	 */
	private static Pattern mNoResultsPattern = Pattern.compile("de\\s+r.sultats\\:\\s+<span\\s+class=\"RED\">(.*?)\\s+</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon mImage;

	private static ArrayList mSubSearchEngineList = null;

	private static Hashtable mImagePaths;

	private static Hashtable mImageObjects;

	/**
	 * Language list, built lazily by GetLanguages and reused afterwards by this instance.
	 */
	private ArrayList mSELang;

	/**
	 * True while a site: search started by GetSearchTargetQuery is in progress; GetQueryURL and
	 * GetQuery reset it.
	 */
	boolean mSearchTargetQuery = false;

	/**
	 * One-based page of the current site: search; -1 until a site search starts.
	 */
	int mPageNumber = -1;

	String mCurrentDomain = null;

	/**
	 * Replaces the shared static tables on every construction, dropping icons cached earlier, and
	 * registers "Alice" as the only sub-engine.
	 */
	public Alice() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Alice", kImagePath);
	}

	public String GetNext(String str, String query) throws Exception {
		// The page number rises before the URL is built and true keeps mCurrentDomain, so page 1
		// (start=0) is followed by page 2 (start=10); after a link or keyword query the flag is
		// false and null signals no next page.
		if (mSearchTargetQuery) {
			// continue the site query with the next page
			mPageNumber++;
			URL siteQuery = GetSearchTargetQuery(mCurrentDomain, true);
			return siteQuery.toString();
		}
		return null;
	}

	public void GetURLsFromPage(String str, ArrayList urlList, HashSet alreadyGot, String subSEName) throws Exception {
		GetURLs(urlList, alreadyGot, str, kRegExPattern, "ISO-8859-1");
	} // end GetURLsFromPage

	public boolean IsLastPage(int offset, String page, String subSearchEngine, boolean hasNext) throws Exception {
		// Only the presence of a next URL decides; offset and page content are ignored.
		return !hasNext;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL()
	 */
	public URL GetQueryURL(String domain, int queryOffset, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException {

		String sQuery = "http://rechercher.aliceadsl.fr/";
		mSearchTargetQuery = false;

		String enc = null;
		try {
			enc = URLEncoder.encode(domain, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			enc = domain;
		}
		// The page is picked through start, ten results per page: offset 2 gives start=20.
		sQuery += "google.pl?next=/search?q=link%3A" + enc + "&hl=fr&client=freefr2-aliceadsl" + "&ad=w10&output=xml_no_dtd&ie=UTF-8&oe=ISO-8859-1&start=" + queryOffset * 10 + "&sa=N";
		return new URL(sQuery);
	} // end GetQueryURL

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {
		return "Alice";
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage()
	 */
	public ImageIcon GetImage(String subSearchEngine) {
		if (subSearchEngine == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			// This local kImagePath shadows the static constant and is looked up by sub-engine
			// name; for "Alice" it is the same path.
			String kImagePath = (String) mImagePaths.get(subSearchEngine);
			ImageIcon image = (ImageIcon) mImageObjects.get(subSearchEngine);
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(subSearchEngine, image);
			}
			return image;
		}
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public int ExtractResultsFromPage(String str, String subSEName) throws Exception {
		Matcher m = mNoResultsPattern.matcher(str);
		String sTmp = new String("");
		boolean bFound = false;

		if (m.find()) {
			bFound = true;
			sTmp = m.group(1);
		}

		String strNumber = GetSearchResults(sTmp);
		if (bFound) {
			// A count that is not a plain decimal integer makes parseInt throw
			// NumberFormatException out of this method.
			return Integer.parseInt(strNumber, 10);
		}

		return 0;
	} // end ExtractResultsFromPage

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration enumer = mImagePaths.keys(); enumer.hasMoreElements();) {
				mSubSearchEngineList.add(enumer.nextElement());
			} // end for
		} // end if
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String seName) {
		return "Alice";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public String GetValueDescription(String seName, int index, int entry) {
		return "";
	}

	public String GetParameterDescription(String seName, int index) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int index) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL(String expression, int queryOffset, String subSearchEngine, Object seParams) {
		return null;
	}

	public URL GetQuery(String query, String subSEName, HashMap configuration, int offset) throws MalformedURLException {
		String sQuery = "http://rechercher.aliceadsl.fr/";
		mSearchTargetQuery = false;

		String enc = null;
		try {
			enc = URLEncoder.encode(query, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			enc = query;
		}
		sQuery += "google.pl?next=/search?q=" + enc + "&hl=fr&client=freefr2-aliceadsl" + "&ad=w10&output=xml_no_dtd&ie=UTF-8&oe=ISO-8859-1&start=" + offset * 10 + "&sa=N";

		// configuration must be non-null; a missing LANG_SEARCH entry or a disabled flag leaves
		// results unrestricted, otherwise &lr=lang_fr limits them to French.
		SELangCountryParam langParam = (SELangCountryParam) configuration.get(LANG_SEARCH);
		if (langParam != null && langParam.GetSearchInLanguage()) {
			sQuery += "&lr=lang_fr";
		} // end if
		return new URL(sQuery);
	} // end GetQuery

	/**
	 * {@inheritDoc}
	 */
	public HashMap GetQueryParameters(String subSEName) {
		return new HashMap();
	}

	public void BuildSEParameters() {
	}

	public ArrayList GetCountries() {
		return null;
	}

	public ArrayList GetLanguages() {
		if (mSELang != null) {
			return mSELang;
		}
		// Only French is offered, matching the lr=lang_fr restriction GetQuery can add.
		mSELang = new ArrayList();
		mSELang.add("fr");
		return mSELang;
	}

	public String GetDisplayCountryString(String iso2Country) {
		return GetDisplayCountryStringSE(iso2Country);
	}

	public String GetDisplayLanguageString(String iso3Language) {
		return GetDisplayLanguageStringSE(iso3Language);
	}

	public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
		return GetSearchTargetQuery(domain, false);
	}

	/**
	 * A plain (non-next) call starts a new query; calls from GetNext keep the current domain and
	 * page.
	 */
	public URL GetSearchTargetQuery(String domain, boolean isNextQuery) throws MalformedURLException {
		// A plain call clears the flag so the block below restarts at page 1 with the new domain.
		if (!isNextQuery) {
			mSearchTargetQuery = false;
		}
		if (!mSearchTargetQuery) {
			mSearchTargetQuery = true;
			mPageNumber = 1;
			mCurrentDomain = domain;
		}
		// Page 1 gives start=0 and page 3 gives start=20; the domain is inserted as given, without
		// URL encoding.
		String sQuery = "http://rechercher.aliceadsl.fr/" + "google.pl?next=/search?q=site%3A" + mCurrentDomain + "&hl=fr&client=freefr2-aliceadsl&ad=w10" + "&output=xml_no_dtd&ie=UTF-8&oe=ISO-8859-1&sa=N&start=" + ((mPageNumber - 1) * 10);

		return new URL(sQuery);
	}
}
