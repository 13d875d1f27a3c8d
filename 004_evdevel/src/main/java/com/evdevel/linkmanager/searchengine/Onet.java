/*
 * Connects a search site that offers the language "pl" to the shared search-engine framework. Its
 * query builders produce ISO-8859-2 encoded URLs. Its page methods pass fetched HTML and
 * precompiled regular expressions to inherited helpers, which pull out result links and the
 * next-page link. Icons, the image path map and the sub-engine list are static and shared by every
 * instance. Each constructor call replaces the image maps, while the language list is cached per
 * instance.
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

public class Onet extends SearchEngine implements ISearchEngine, ISearchKeyword,
		ISearchTargets, ISearchInLangCountry {
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/onet.gif";
	/**
	 * Cuts the page down to the text between the result container and the first marker phrase or
	 * closing html tag. The lazy group stops at the first such marker, so links after it are not
	 * scanned.
	 */
	private static final Pattern kOmitSponsoredRegExPattern = Pattern
			.compile(
					"<div\\s+id=\"result\">(.*?)(?:Linki\\s+sponsorowane|html>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the href of a result anchor only when it directly follows one of three layouts: a
	 * small-class link closing a paragraph, a closing div, or a file-type span.
	 */
	private static final Pattern kRegExPattern = Pattern
			.compile(
					"(?:class=\"a_small\">[^<]*?</a>\\s+</p><p>|</div><p>|<span\\s+class=\"file\">[^<]*?</span>\\s*)<a\\s+href=\"(.*?)\">",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy .* after <html backtracks, so group 1 is the last href on the page that is
	 * immediately followed by the next-page image.
	 */
	private static final Pattern kNextRegExPattern = Pattern
			.compile(
					"<html.*href=\"(.*?)\"><img\\s+src=\"_s/nastepne.gif\"\\s+alt=\"Nast.pna\">",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Icon for the engine itself (null sub-name), loaded on the first request and then reused.
	 */
	static private ImageIcon						kImage;
	static private ArrayList mSubSearchEngineList;
	static private Hashtable mImagePaths;
	static private Hashtable mImageObjects;
	private ArrayList mSELang;

	/**
	 * The image maps are static, so building a new instance drops any icons cached by earlier
	 * instances; afterwards the path map holds only the engine name.
	 */
	public Onet() {
		super();
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put("Onet", kImagePath);

	}

	public String GetNext(String htmlContent, String parameters)
			throws Exception {
		return GetNextWithPrefix("http://szukaj.onet.pl/",
				LastPage(htmlContent, kNextRegExPattern));
	}

	// extract the result URLs from the page, skipping sponsored links
	public void GetURLsFromPage(String htmlContent, ArrayList URLList,
			HashSet URLSet, String parameters) throws Exception {

		Matcher m = kOmitSponsoredRegExPattern.matcher(htmlContent);
		// If the result container is not found, the whole page is scanned with nothing excluded.
		if (m.find()) {
			GetURLs(URLList, URLSet, m.group(1), kRegExPattern, "ISO-8859-2");
		} else {
			GetURLs(URLList, URLSet, htmlContent, kRegExPattern, "ISO-8859-2");
		}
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
		// Encodes in ISO-8859-2 to match GetEncoding. A space becomes +, so "a b" gives
		// qt=link%3Aa+b, where %3A is the encoded colon of link:.
		String encodedbaseName = URLEncoder.encode(baseName, "ISO-8859-2");
		String URLPath = "http://szukaj.onet.pl/";

		// Only the first page (count 0) gets a query; for any other count the bare site root is
		// returned.
		if (displayedUrlsCount == 0)
			URLPath += "query.html?qt=link%3A" + encodedbaseName;
		return new URL(URLPath);
	}

	public String GetName() {
		return "Onet";
	}

	public ImageIcon GetImage(String SubSE) {
		if (SubSE == null) {
			if (kImage == null)
				kImage = GetImageIcon(kImagePath);
			return kImage;
		} else { /* take an SE image for all sub SEs */
			// Every sub-name gets its own cached copy of the same engine icon; sub-names are not
			// looked up in mImagePaths.
			ImageIcon rc = (ImageIcon) mImageObjects.get(SubSE);
			if (rc == null) {
				rc = GetImageIcon(kImagePath);
				mImageObjects.put(SubSE, rc);
			}
			return rc;
		}
	}

	public String GetEncoding() {
		return "ISO-8859-2";
	}

	public int ExtractResultsFromPage(String htmlContent, String parameters)
			throws Exception {

		// Always reports 0 hits, whatever the page holds.
		return 0;
	}

	public ArrayList GetSubSearchEngineList() {

		/** Build List of SubSearchEngines */
		if (mSubSearchEngineList == null) {
			// Built only once from the keys of the shared path map, so later changes to that map
			// are not reflected.
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String SE) {
		return "Onet";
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
		String encodedbaseName;
		try {
			encodedbaseName = URLEncoder.encode(baseName, "ISO-8859-2");
		} catch (UnsupportedEncodingException ex) {
			// If ISO-8859-2 is not supported, the raw text is used unencoded.
			encodedbaseName = baseName;
		}
		String baseURL = "http://szukaj.onet.pl/";
		if (displayedUrlsCount == 0) {
			baseURL += "query.html?qt=" + encodedbaseName;
		}
		SELangCountryParam currSELangCountryParam = (SELangCountryParam) params
				.get(LANG_SEARCH);
		// &lr=Polska is added only when a parameter is stored under LANG_SEARCH and asks to search
		// in the language. For example, "a b" on page one gives query.html?qt=a+b&lr=Polska.
		if ((currSELangCountryParam != null)
				&& currSELangCountryParam.GetSearchInLanguage())
			baseURL += "&lr=Polska";
		return new URL(baseURL);

	}

	public HashMap GetQueryParameters(String currSE) {
		return new HashMap();
	}

	public String GetParameterDescription(String currSE, int index) {
		return "";
	}

	public String GetValueDescription(String currSE, int index, int valueIndex) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int index) {
		return null;
	}

	public void BuildSEParameters() {
	}

	public String GetDisplayCountryString(String locale) {
		return GetDisplayCountryStringSE(locale);
	}

	public String GetDisplayLanguageString(String locale) {
		return GetDisplayLanguageStringSE(locale);
	}

	public URL GetSearchTargetQuery(String baseName)
			throws MalformedURLException {
		// baseName is appended as given, without encoding, after site%3A (the encoded site:).
		return new URL("http://szukaj.onet.pl/query.html?qt=site%3A" + baseName);
	}

	public ArrayList GetCountries() {
		return null;
	}

	public ArrayList GetLanguages() {
		if (mSELang != null)
			return mSELang;
		// Built once per instance; callers receive the cached list itself.
		mSELang = new ArrayList();
		mSELang.add("pl");
		return mSELang;
	}

}
