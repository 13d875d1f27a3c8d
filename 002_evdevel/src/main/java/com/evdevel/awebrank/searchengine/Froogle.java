/*
 * Serves three Froogle sub-engines for the .com, .de and .co.uk hosts, which share one result
 * pattern, one next-link pattern and one hit-count pattern. GetQueryURL picks the host by
 * sub-engine name and builds the first-page URL. ExtractURLsFromPage parses a page with
 * GetURLsFroogle, which unwraps redirect and percent-encoded links into plain URLs, and stores the
 * absolute next-page link in mNextPageURL for the following nonzero-page request.
 * GetQueryURLForPageN instead computes a start offset directly. The constructor runs
 * InitHashRegEx, which must happen before ExtractResultsFromPage can look up its hit-count
 * pattern.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/*
 * Froogle, Froogle.de and Froogle.co.uk are the same search engine,
 * but with another url and country.
 */
public class Froogle extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Maps a key to a compiled hit-count pattern; InitHashRegEx fills only the "us" entry.
	 */
	private Hashtable mRegExResults;

	private static final String kName = "Froogle Engines";

	private static final String kImagePathFroogle = "com/evdevel/awebrank/searchengine/froogle.gif";

	private static final String kSEURL = "http://froogle.google.com";

	private static final String kFroogle = "Froogle";

	private static final String kFroogleDE = "Froogle.de";

	private static final String kFroogleUK = "Froogle.co.uk";

	/**
	 * Group 1 is the merchant target behind each product-image link. Optional redirect prefixes
	 * that end in a url-style parameter, and an optional "/product_url?q=", are skipped. The lazy
	 * capture stops before an "&fr=" or "%3F" tail, or at the closing quote.
	 */
	private static final String kRegEx = "<td\\s+class=\"ol\\s+ps-rimg\">\\s*<a\\s+(?:style=\"font-size[:]medium\"\\s+)*href=\"(?:\\S*http(?:[:]//|%3A)\\S+[.](?:mediaplex|buy|dell|pangora|argos|s2d6|tesco|etracker)[.]\\S+?(?:loc%3D|sURL%3D|DURL%3D|url%3D|%26t%3D|%26url%3D|%26et_url%3D))*(?:/product_url[?]q=)*(.*?)(?:(?:&fr=|%3F)[^\"]*?)*\"";

	private static Pattern mRegEx;

	/**
	 * Group 1 is the href of the link just before the "nn" div; the greedy "<html.*" prefix binds
	 * the match to the last such link on the page.
	 */
	private static final String kNextRegEx = "<html.*a\\s+href=\"(.*?)\">\\s+<div\\s+id=\"nn\"></div>\\s+<span\\s+class=b>";

	private static Pattern mNextRegEx;

	/**
	 * Accepts both the English "Results ... of about" and the German "Ergebnisse ... von ca."
	 * wording, so one pattern serves every host; group 1 is the total text.
	 */
	private static final String kNoResultsRegEx = "(?:Results|Ergebnisse)\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+(?:of\\s+about|von ca.)\\s+<b>(.*?)<";
	private static Pattern mNoResultsRegEx;

	public Froogle() {
		AddSubSearchEngine("Froogle", kImagePathFroogle, "en", "us", false, false, "gen");
		AddSubSearchEngine("Froogle.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
		AddSubSearchEngine("Froogle.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, "gen");
		// Runs after the registrations and fills mRegExResults, which ExtractResultsFromPage
		// reads.
		InitHashRegEx();
	}

	public String GetDisplayName(String aSearchEngine) {
		String category = null;
		String result = null;
		    
			// kName has no leading space, so the category is the text before the first space,
			// "Froogle".
			if (this.kName.startsWith(" ")) 
				category = kName.substring(1);
			else category = kName.substring(0, kName.indexOf(" ")); 
		
			// A dotted name such as "Froogle.de" gets a display name built from "Froogle" and its
			// first registered country, "de"; the plain "Froogle" is returned unchanged.
			if(aSearchEngine.indexOf(".") != -1){
				String country;
				
				country = GetCountry(aSearchEngine)[0];
				result = GetDisplayName(category, country);
			}else
				result = aSearchEngine;
		
		
		return result;
	}

	public String GetCategory(String aSearchEngine) {
		return mProperties.get(aSearchEngine)
				.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
		return mProperties.get(aSearchEngine)
				.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine) {
		return mProperties.get(aSearchEngine)
				.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
		return mProperties.get(aSearchEngine)
				.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
		return mProperties.get(aSearchEngine)
				.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {

		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements();) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * Extended for page number adding.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		URL url = null;

		url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null)
			return null;
		String str = url.toString();
		// The offset is (page - 1) times 10: page 1 gives "&start=0" and page 3 gives "&start=20".
		str = new StringBuffer().append(str).append("&start=").append((aPageNumber - 1)*kDefaultResultsPerPage)
				.toString();

		url = new URL(str);
		return url;
	}

	/**
	 * Extended for page calculus.
	 */
	public int GetPageAproximationForPosition(int aPosition) {
	  return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		URL url = null;
		String sEngineUrl = null;
		
		// aCountry carries the sub-engine name; anything other than the .de or .co.uk names falls
		// back to the .com host.
		if (aCountry.equals("Froogle.de")) {
			sEngineUrl = "http://froogle.google.de";
		} else if (aCountry.equals("Froogle.co.uk")) {
			sEngineUrl = "http://froogle.google.co.uk";
		} else
			sEngineUrl = "http://froogle.google.com";

		if (aPageNumber == 0) {
			sEngineUrl += "/froogle?q=" + query + "&btnG=Search+Froogle";
		} else {
			// A nonzero page replaces the whole URL, host included, with the absolute link that
			// GetNext saved.
			sEngineUrl = mNextPageURL;
		}

		url = new URL(sEngineUrl);
		return url;
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {
		// The same "us" pattern is used whatever aSEName is.
		Pattern p = GetHashRegExResults(aSEName);
		Matcher matcher = p.matcher(aPage);
		String result = null;
		if (matcher.find()) {
			result = matcher.group(1);
			result = GetSearchResults(result);
		} else
			result = "0";

		return result;
	}// just get number of results, with regEx, from a normal SE

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception {

		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSEName) throws Exception {

		// The matched next link is passed with the host of the sub-engine to GetNextWithPrefix, so
		// later requests stay on that host.
		if (aSEName.equals("Froogle.de")) {
			return GetNextWithPrefix("http://froogle.google.de", LastPage(
					aPage, GetNextRegExPattern()));
		} else if (aSEName.equals("Froogle.co.uk")) {
			return GetNextWithPrefix("http://froogle.google.co.uk", LastPage(
					aPage, GetNextRegExPattern()));
		}

		else
			return GetNextWithPrefix("http://froogle.google.com",
					LastPage(aPage, GetNextRegExPattern()));
	}

	// just get the 'next' page from the normal SE

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		GetURLsFroogle(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	// get the URLs from the normal SE

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {

		return IsLastPage(aResultSize, aNextPageURL);

	}

	// check the last page from a normal SE

	public String GetName() {
		return kName;
	}

	// The image is different depending on the country
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePathFroogle);
			return mImage;
		} else {
			// Each sub-engine name has its own registered image path, so the .de and .co.uk
			// entries use their own icons; null shares the default Froogle icon.
			String imagePath = mImagePaths.get(aCountry);
			ImageIcon tmpImage = mImageObjects.get(aCountry);
			if (tmpImage == null) {
				tmpImage = GetImageIcon(imagePath);
				mImageObjects.put(aCountry, tmpImage);
			}
			return tmpImage;
		}

	}

	public String GetEncoding() {
		return "UTF-8";
	}

	private void InitHashRegEx() {
		mRegExResults = new Hashtable();
		mRegExResults.put("us", GetNoResultsRegExPattern());
	}

	// search the pattern for results

	public Pattern GetHashRegExResults(String aSEName) {
		return (Pattern) mRegExResults.get("us");
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public ArrayList GetURLsFroogle(ArrayList aResult, String aPage,
			Pattern aPattern, String aEncoding) throws Exception {
		try {
			Matcher m = aPattern.matcher(aPage);
			while (m.find()) {
				String url = m.group(1);
				if(url == null)
					throw new Exception("Null pattern returned!");
				// Relative product links are made absolute on the google.com host.
				if (url.startsWith("/products")) {
					url = new StringBuffer()
							.append("http://www.google.com")
							.append(url)
							.toString();
				}

				try {
					// Decoding repeats until no '%' is left, which undoes double encoding: "%253A"
					// becomes "%3A" and then ":". A '%' that is not followed by two hex digits
					// makes decode throw; the empty catch then keeps the last decoded text and
					// ends the loop.
					while (url.indexOf("%") != -1) {
						url = URLDecoder.decode(url, aEncoding);
					}
				} catch (Exception e) {
				}

				url = url.trim();

				// Entity and whitespace cleanup runs after decoding, because decoding can reveal
				// "&amp;" and spaces around slashes.
				url = url.replaceAll("&amp;", "&");
				url = url.replaceAll(" /", "/");
				url = url.replaceAll("/ ", "/");
				// Newlines are removed before the scheme test because "." in that test does not
				// match a line break.
				url = url.replaceAll("\n", "");

				if (!url.toLowerCase().matches("\\w+://.*")) {
					url = new StringBuffer().append("http://").append(url)
							.toString();
				}
				aResult.add(url);
			}
			return aResult;
		} catch (Throwable t) {
			// Any failure, including the null-group exception thrown above, is rethrown as one
			// "Error parsing page." exception with the cause attached.
			throw new Exception("Error parsing page.", t);
		}
	}

	// get the real URLs, not Froogle's URLs

	// -----Regular Expressions-------------------------------------------------
	// ---Pattern mRegEx--------------------------------------------------------
	private Pattern GetRegExPattern() {
		// Each pattern is compiled once into a static field; DOTALL lets it span line breaks in
		// the HTML.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mRegEx;
	}

	// ---Pattern mNextRegEx----------------------------------------------------
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mNextRegEx;
	}

	// ---Pattern mNoResultsRegEx-----------------------------------------------
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
