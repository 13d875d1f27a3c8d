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
 * Vindex search engine
 */
public class Vindex extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchTargets  
{
	/**
	 * One image serves the default icon and all named icons.
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/vindex.gif";
	private final static Pattern mRegExPattern = Pattern.compile("<div\\s+class=\"organic\\-result\">\\s+<h3><a\\s+href=\"(?:[^\"]*?(?:[/][*][*]))*(.*?)\"",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
	/**
	 * Greedy "<html.*" picks the last link before "Volgende".
	 */
	private final static Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">Volgende",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the total count text between "van" and "voor".
	 */
	private final static Pattern mExtractResPattern = Pattern.compile("Resultaten\\s+\\d+\\-\\d+\\s+van\\s+(.*?)\\s+voor",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	/**
	 * Constructor
	 */
	public Vindex() {
		// Static tables are replaced on each construction, discarding icons cached by earlier
		// instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Vindex", kImagePath);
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
		// The next link is joined to the "/web" path rather than the bare host.
		return GetNextWithPrefix("http://www.vindex.nl/web",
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
		// The whole page is parsed; no region is cut out first.
		GetURLs(linksURL, sponsoreLinks, currentPage, mRegExPattern, "UTF-8");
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
		// UTF-8 encoding of the phrase is appended after the encoded "linkdomain:" prefix.
		String encPhrase = URLEncoder.encode(phrase, "UTF-8");

		String url = "http://www.vindex.nl";
		// Any searchFor other than 0 yields the bare host URL.
		switch (searchFor) {
		case 0:
			// The submit coordinates are fixed form fields sent with every query.
			url += "/web?search_for=linkdomain%3A" + encPhrase
					+ "&submit.x=0&submit.y=0";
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
		return "Vindex";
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

	// given the search engine results page and the respective encoding, extract
	// the number of occurances
	public int ExtractResultsFromPage(String html, String encoding)
			throws Exception {
		Matcher matcher = mExtractResPattern.matcher(html);
		String result = new String("");
		boolean foundMatch = false;
		if (matcher.find()) {
			result = matcher.group(1);
			foundMatch = true;
		}
		// With no match 0 is returned; a matched value that GetSearchResults cannot make numeric
		// makes parseInt throw.
		String filtered = GetSearchResults(result);
		if (foundMatch)
			return Integer.parseInt(filtered, 10);

		return 0;
	}

	
	public ArrayList GetSubSearchEngineList() {
		// Filled once from the keys present at the first call.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumm = mImagePaths.keys();
			while (enumm.hasMoreElements())
				mSubSearchEngineList.add(enumm.nextElement());
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String displayName) {
		return "Vindex";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String phrase, int searchFor, String html,
			Object obj) {
		return null;
	}

	public HashMap GetQueryParameters(String displayName) {
		return new HashMap();
	}

	public String GetParameterDescription(String displayName, int index) {
		return "";
	}

	public String GetValueDescription(String displayName, int parameterIndex,
			int valueIndex) {
		return "";
	}

	public URL GetQuery(String phrase, String displayName, HashMap optionsMap,
			int searchFor) throws MalformedURLException {
		URL url = null;
		String encPhrase;
		try {
			encPhrase = URLEncoder.encode(phrase, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Falls back to the unencoded phrase so a URL is still produced.
			encPhrase = phrase;
		}

		phrase = "http://www.vindex.nl";
		// Only searchFor 0 adds a query; other values give the bare host URL.
		switch (searchFor) {
		case 0: {
			phrase += "/web?search_for=" + encPhrase + "&submit.x=0&submit.y=0";
			break;
		}

		}
		url = new URL(phrase);
		return url;
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int parameterIndex) {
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


	 public URL  GetSearchTargetQuery(String phrase) throws MalformedURLException
	 {
	 // The phrase is inserted without URL encoding, unlike GetQuery.
	 return new
	 URL("http://www.vindex.nl/web?search_for=site%3A"+phrase+"&submit.x=0&submit.y=0");
	 }

}
