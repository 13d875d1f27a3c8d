/*
 * Connects a web search site to the shared framework using UTF-8 queries that also fix charset,
 * page size and a grouping flag. Fetched HTML and regex patterns go to inherited helpers, which
 * extract result text, the next-page link and the total hit count. Besides ISearchEngine it
 * implements only the keyword interface, and its last-page test ignores whether a next link
 * exists. Static fields hold the icons, the image path map and the sub-engine list, and the
 * constructor resets the image maps.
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

public class Phantis extends SearchEngine implements ISearchEngine,
		ISearchKeyword {

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/phantis.gif";
	private static final String kName = "Phantis";

	/**
	 * Group 1 is not an href. It is the text between a commented-out opening tag and a
	 * commented-out </A>, inside a small gr-class element. That element follows a numbered result
	 * cell and precedes a text/html comment.
	 */
	private static final Pattern kRegExPattern = Pattern
			.compile(
					"\\d+\\.</b></td>\\s+<td><a\\s+href=.*?<small\\s+class=gr><!--\\s+<[^>]*?>\\s+-->([^<]*?)<!--\\s+</A>\\s+-->\\s+<!\\-\\-\\s+\\(text/html",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Greedy .* after <html makes group 1 the last HREF on the page directly followed by
	 * <SMALL>Next; matching ignores case.
	 */
	private static final Pattern kNextRegExPattern = Pattern
			.compile(
					"<html.*HREF=\"(.*?)\"><SMALL>Next",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the bold total after "Sites n-m of". For "Sites 1-10 of <B>2,345</B>", group 1 is
	 * "2,345".
	 */
	private static final Pattern kNoResultsRegExPattern = Pattern
			.compile(
					"<div\\s+id=sitesfound>\\s+Sites\\s+\\d+\\-\\d+\\s+of\\s+<B>(.*?)</B>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static private ImageIcon						kImage;
	static private ArrayList mSubSearchEngineList;
	static private Hashtable mImagePaths;
	static private Hashtable mImageObjects;

	/**
	 * Replaces the static image maps, so earlier cached icons are lost.
	 */
	public Phantis() {
		super();

		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Phantis", kImagePath);

	}

	public String GetNext(String htmlContent, String parameters)
			throws Exception {
		// The site root here has no trailing slash, while the query path adds its own leading
		// slash.
		return GetNextWithPrefix("http://world.phantis.com",
				LastPage(htmlContent, kNextRegExPattern));
	}

	// extract the result URLs from the page
	public void GetURLsFromPage(String htmlContent, ArrayList URLList,
			HashSet URLSet, String parameters) throws Exception {
		GetURLs(URLList, URLSet, htmlContent, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(int displayedUrlsCount, String htmlContent,
			String parameters, boolean nextExists) throws Exception {

		// nextExists is ignored; only the inherited check on the count and page content decides.
		return IsLastPage(displayedUrlsCount, htmlContent);
	}

	public URL GetQueryURL(String baseName, int displayedUrlsCount,
			String parameters) throws MalformedURLException,
			UnsupportedEncodingException {

		String encodedbaseName = URLEncoder.encode(baseName, "UTF-8");

		String URLPath = "http://world.phantis.com";

		// Page one only. For example, "a b" gives /spade.get?q=link%3Aa+b&cs=utf-8&ps=10&gr=on;
		// any other count returns the bare root.
		if (displayedUrlsCount == 0)
			URLPath += "/spade.get?q=link%3A" + encodedbaseName
					+ "&cs=utf-8&ps=10&gr=on";

		return new URL(URLPath);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String subSE) {
		if (subSE == null) {
			if (kImage == null)
				kImage = GetImageIcon(kImagePath);
			return kImage;
		} else { /* take an SE image for all sub SEs */
			// Each sub-name gets its own cached copy of the same engine icon, without consulting
			// mImagePaths.
			ImageIcon rc = (ImageIcon) mImageObjects.get(subSE);
			if (rc == null) {
				rc = GetImageIcon(kImagePath);
				mImageObjects.put(subSE, rc);
			}
			return rc;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String htmlContent, String parameters)
			throws Exception {
		int numberOfResult = 0;
		Matcher m = kNoResultsRegExPattern.matcher(htmlContent);
		String numberStr = new String("");
		boolean gotResults = false;
		if (m.find()) {
			numberStr = m.group(1);
			gotResults = true;
		}
		// If nothing matched, the empty string still goes through GetSearchResults and the result
		// is 0. Otherwise parseInt throws NumberFormatException unless the cleaned text is base-10
		// digits within int range.
		numberStr = GetSearchResults(numberStr);

		if (gotResults)
			numberOfResult = Integer.parseInt(numberStr, 10);
		return numberOfResult;
	}

	public ArrayList GetSubSearchEngineList() {

		/** Build List of SubSearchEngines */
		if (mSubSearchEngineList == null) {
			// Filled once, from the keys of the shared path map at the time of the first call.
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;

	}

	public String GetDisplayName(String SE) {
		return kName;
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
			encodedbaseName = URLEncoder.encode(baseName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			encodedbaseName = baseName;
		}
		String URLPath = "http://world.phantis.com";
		// Same layout as GetQueryURL without the link: operator. The + that URLEncoder gives for
		// spaces is kept, and no language or parameter map entries are read.
		if (displayedUrlsCount == 0)
			URLPath += "/spade.get?q="
					+ encodedbaseName
					+ "&cs=utf-8&ps=10&gr=on";
		return new URL(URLPath);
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
	}

}
