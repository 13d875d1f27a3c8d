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
 * Vihtori search engine
 */
public class Vihtori extends SearchEngine implements ISearchEngine,
		ISearchKeyword
{
	/**
	 * Used both for the default icon and for every named icon, since this engine has only one
	 * image.
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/vihtori.gif";
	/**
	 * Group 1 keeps only the part of the page after the results list opens, so links before it are
	 * not collected; without a match the whole page is parsed.
	 */
	private static final Pattern kOmitSponsoredRegExPattern = Pattern
			.compile("<html.*<ol\\s+id=\"results\">(.*?)</html>", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 is the result link; a trailing "?t=" or "?ses=" query is matched outside the group
	 * and so dropped from the captured URL.
	 */
	private final static Pattern kRegExPattern = Pattern.compile("\\s+<li(?:\\s+class=\"more\")*><a\\s+href=\"(.*?)(?:(?:[?]t=|[?]ses=)[^\"]*?)*\"\\s+class=\"blue\">(?:.*?)<br><span class=\"style1\">",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
	/**
	 * The greedy "<html.*" makes this find the last link before "Seuraava" on the page, not the
	 * first.
	 */
	private final static Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">Seuraava",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the approximate total hit count text that follows "noin", before "sivulta".
	 */
	private final static Pattern kNoResultsRegExPattern = Pattern
			.compile("<h1>Hakutuloksesi\\s+'(?:.*?)'&nbsp;(?:\\d+-\\d+&nbsp;)*noin\\s+(.*?)\\s+sivulta",
					Pattern.DOTALL + Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	/**
	 * Constructor
	 */
	public Vihtori() {
		// These tables are static, so each new instance replaces the ones shared by all instances,
		// dropping cached icons.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Vihtori", kImagePath);
	}

	/**
	 * Returns the next page
	 * 
	 * @param currentPage
	 *            the page to extract the 'next page' of
	 * @return the next page
	 */
	public String GetNext(String currentPage, String startPage)
			throws Exception {
		// The captured next link is joined to this host prefix.
		return GetNextWithPrefix("http://www.vihtori.fi",
				LastPage(currentPage, kNextRegExPattern));
	}

	/**
	 * Parses the html passed as parameter and extracts links to other web pages
	 * into the links argument
	 * 
	 * @param currentPage
	 *            page to parse and extract links from
	 * @param linksURL
	 *            list of urls
	 */
	public void GetURLsFromPage(String currentPage, ArrayList linksURL,
			HashSet sponsoreLinks, String html) throws Exception {
		// Restricting to the results region matters because the link pattern could also match
		// entries outside it.
		Matcher matcher = kOmitSponsoredRegExPattern.matcher(currentPage);
		if (matcher.find()) {
			GetURLs(linksURL, sponsoreLinks, matcher.group(1), kRegExPattern,
					"UTF-8");
		} else {
			GetURLs(linksURL, sponsoreLinks, currentPage, kRegExPattern, "UTF-8");
		}
	}

	public boolean IsLastPage(int pageNumber, String pageHTML, String referrer,
			boolean foundNext) throws Exception {
		return IsLastPage(pageNumber, pageHTML) || !foundNext;
	}

	/**
	 * Creates a search url, using the search phrase
	 * 
	 * @param phrase
	 *            the search phrase to look for
	 * @param searchFor
	 *            identifies the kind of query to build
	 * @return an URL object containing the search link ready to connect
	 */
	public URL GetQueryURL(String phrase, int searchFor, String html)
			throws MalformedURLException, UnsupportedEncodingException {
		// The phrase is percent-encoded as UTF-8 and then appended after an already encoded
		// "link:" prefix ("link%3A").
		String encPhrase = URLEncoder.encode(phrase, "UTF-8");

		String url = "http://www.vihtori.fi";
		// Any searchFor other than 0 yields the bare host URL with no query.
		switch (searchFor) {
		case 0:
			url += ("/s/?q=link%3A" + encPhrase);
			break;
		}
		return new URL(url);
	}

	/**
	 * Returns the name of the search engine (e.g. "Google")
	 * 
	 * @return the search engine name
	 */
	public String GetName() {
		return "Vihtori";
	}

	public ImageIcon GetImage(String name) {
		if (name == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		ImageIcon image = (ImageIcon) mImageObjects.get(name);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(name, image);
		}
		return image;
	}

	/**
	 * returns the web pages encoding
	 * 
	 * @return string with encoding type
	 */
	public String GetEncoding() {
		return "UTF-8";
	}

	// page with search terms. returns the number of found items in the search
	// engine for a given query
	public int ExtractResultsFromPage(String phrase, String html)
			throws Exception {
		// The count is read from the first argument, not from the second.
		Matcher matcher = kNoResultsRegExPattern.matcher(phrase);
		String result = new String("");
		boolean foundMatch = false;
		if (matcher.find()) {
			result = matcher.group(1);
			foundMatch = true;
		}
		// When nothing matched, the result is cleaned but ignored and 0 is returned; a matched but
		// non-numeric value makes parseInt throw.
		String filtered = GetSearchResults(result);
		if (foundMatch)
			return Integer.parseInt(filtered, 10);

		return 0;
	}

	public ArrayList GetSubSearchEngineList() {
		// Built once from the keys present at first call; later changes to mImagePaths are not
		// reflected.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumm = mImagePaths.keys();
			while (enumm.hasMoreElements())
				mSubSearchEngineList.add(enumm.nextElement());
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String name) {
		return "Vihtori";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String phrase, int searchFor, String html,
			Object obj) {
		return null;
	}

	public HashMap GetQueryParameters(String name) {
		return new HashMap();
	}

	public String GetParameterDescription(String key, int paramIndex) {
		return "";
	}

	public String GetValueDescription(String key, int paramIndex,
			int selectedValue) {
		return "";
	}

	public URL GetQuery(String phrase, String searchFor, HashMap params,
			int queryType) throws MalformedURLException {
		String url = null;
		String encPhrase;
		try {
			encPhrase = URLEncoder.encode(phrase, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Falls back to the raw phrase so a URL is still built, though unencoded.
			encPhrase = phrase;
		}

		url = "http://www.vihtori.fi";
		// Only queryType 0 adds a query; others return the bare host URL.
		switch (queryType) {
		case 0:
			url += ("/s/?q=" + encPhrase);
			break;
		}

		return new URL(url);
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int index) {
		return null;
	}

	public void BuildSEParameters() {
	}

	public String GetDisplayCountryString(String displayFormat) {
		return GetDisplayCountryStringSE(displayFormat);
	}

	public String GetDisplayLanguageString(String displayFormat) {
		return GetDisplayLanguageStringSE(displayFormat);
	}
}
