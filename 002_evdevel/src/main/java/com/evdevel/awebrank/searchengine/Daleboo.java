/*
 * Queries the Daleboo site through an English and a Spanish sub-engine, then parses result pages
 * with regular expressions. GetQueryURL builds the first-page address from the encoded query.
 * ExtractURLsFromPage collects result links and stores the next-page link in mNextPageURL, which
 * GetQueryURL returns whenever resultsToSkip is non-zero, so a page must be parsed before the
 * following one is requested. The three patterns are compiled on first use and kept in static
 * fields shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Daleboo extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEnginePageN, ISearchEngineParser,
		ISearchEngineTitleDescription, ISearchEngineResults {

	private final static int kDefaultResultsPerPage = 10;
	
	private final static String kName = "Daleboo Engines";

	private final static String kImagePath = "com/evdevel/awebrank/searchengine/daleboo.gif";

	// Matches one result: URL, title and optional teaser
	private final static String kRegEx = "<p\\s+class=\"result\"\\s+id=\"res\\d+\"><span\\s+class=\"resTitle\"><a class=\"res\"\\s+target=_blank\\s+rel=nofollow\\s+href=\"(.*?)\"\\s*>(.*?)</a>(?:</span><br><span\\s+class=\"resTeaser\">(.*?)</span>)?";
 
	/**
	 * Compiled lazily from kRegEx by GetRegExPattern; DOTALL lets the lazy groups span line breaks
	 * while stopping at the first closing tag.
	 */
	private static Pattern mRegEx = null;
	
	/**
	 * The greedy html.* backtracks from the end of the page, so the captured href belongs to the
	 * last link whose text begins with Next or Siguiente.
	 */
	private final static String kNextRegEx = "html.*href=\"(.*?)\"[^>]*?>(?:Next|Siguiente)";

	private static Pattern mNextRegEx = null;
	
	//    <TABLE cellSpacing=3 cellpadding=0 width="100%" border=0>
	//    <TR><TD align="left"><font face="Tahoma" size="2"><B>53</b> 
	//    <B><FONT FACE="tahoma" size="2">Results</FONT>&nbsp;<FONT FACE="tahoma" size="2">for <b>playstation</b></FONT></b>&nbsp;</FONT></TD></TR></TABLE>
	private final static String kNoResultsRegEx = "<TABLE cellSpacing=3 cellpadding=0 width=\"100%\" border=0>"+
												  "\\s+<TR>"+
												  "\\s+<TD align=\"left\"><font\\s+face=\"Tahoma\"\\s+size=\"\\d+\">(.*?)<B><FONT\\s+FACE=\"tahoma\"\\s+size=\"*\\d+\"*>"+
												  "\\s*(?:Results|Resultados)";

	/**
	 * Compiled lazily by GetNoResultsRegExPattern; group 1 captures the text before the Results or
	 * Resultados label, such as "<B>53</b> " in the sample above, and size="*\d+"* accepts the
	 * size with or without quotes.
	 */
	private static Pattern kNoResultsRegExPattern = null;
	
	private final static String kSEName = "Daleboo";
	
	private final static String kSENameSpanish = "Daleboo.spanish";

	private final static String kSEURL = "http://daleboo.com";
	

	/**
	 * Registers both sub-engines with the same image and category "gen", differing in name and
	 * language ("en" or "es").
	 */
	public Daleboo() {
			  AddSubSearchEngine(kSEName, kImagePath,	"en","us", false, false,"gen");
		  AddSubSearchEngine(kSENameSpanish, kImagePath,
				  "es", "us", false, false,"gen");
	}

	/**
	 * Returns a human-readable name for this <code>SearchEngine</code>,
	 * 
	 */
	public String GetDisplayName(String subSEName) {
		String name = kSEName;
		// For "Daleboo.spanish" the name becomes "Daleboo" plus the bundle entry under
		// "language.es"; any other sub-name yields plain "Daleboo".
		if (subSEName.indexOf(kSENameSpanish) != -1) {
			ResourceBundle bundle = GetResourceBundle();
			name = name + " "
					+ bundle.getString("language."+GetLanguage(subSEName)[0]);
		}
		return name;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String subSEName) {
		if (subSEName == null) {
			// A null sub-name uses the single cached mImage; other names get one icon each in
			// mImageObjects, all loaded from the same path.
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon imageIcon = mImageObjects.get(subSEName);
			if (imageIcon == null) {
				imageIcon = GetImageIcon(kImagePath);
				mImageObjects.put(subSEName, imageIcon);
			}
			return imageIcon;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String subSEName) {
		return mProperties.get(subSEName)
				.getImagePath();
	}
	
	public String GetCategory(String subSEName) {
		return mProperties.get(subSEName)
				.getCategory();
	}

	public String[] GetLanguage(String subSEName) {
		return mProperties.get(subSEName)
				.getLanguage();
	}

	public String[] GetCountry(String subSEName) {
		return mProperties.get(subSEName)
				.getCountry();
	}

	public boolean GetSearchInCountry(String subSEName) {
		return mProperties.get(subSEName)
				.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String subSEName) {
		return mProperties.get(subSEName)
				.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		// Built once from the keys of mProperties, so sub-engines registered afterwards are not
		// listed.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mProperties.keys();
			while (e.hasMoreElements()) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int resultsToSkip,
			String subSEName) throws MalformedURLException,
			UnsupportedEncodingException {
		// The base URL is always the first-page form; paging is done by appending an offset
		// instead of reading mNextPageURL.
		URL u = GetQueryURL(query, 0, subSEName);
		if (u == null)
			return null;
		if (resultsToSkip <= 1)
			return u;
		String s1 = u.toString();
		// For resultsToSkip = 3 the offset is (3 - 1) * 10 = 20; values of 1 or less return the
		// base URL unchanged.
		String s2 = s1 + "&offset=" + (resultsToSkip - 1)
				* kDefaultResultsPerPage;
		return new URL(s2);
	}
	
	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int resultsToSkip, String subSEName)
			throws MalformedURLException, UnsupportedEncodingException {
		String keywStr = URLEncoder.encode(query.GetName(),
				"UTF-8");

		String queryURL = kSEURL + "/";

		if (resultsToSkip == 0) {
			if (subSEName.equals(kSEName)) {
				queryURL += "search";
			} else {
				queryURL += "es";
			}
			queryURL += "/results.php?searchterm=" + keywStr;
		} else {
			// Relies on mNextPageURL having been set by a preceding ExtractURLsFromPage call.
			queryURL = mNextPageURL;
		}

		return new URL(queryURL);
	}	

	public boolean ExtractURLsFromPage(String text, ArrayList list,
			String subSEName) throws Exception {
		GetURLsFromPage(text, list, subSEName);
		mNextPageURL = GetNext(text, subSEName);
		// Passing true means the result depends only on the list size and whether a next link was
		// found.
		return IsLastPage(list.size(), mNextPageURL, subSEName, true);
	}

	public String ExtractResultsFromPage(String text, String subSEName)
	throws Exception {		
		Pattern pt = GetNoResultsRegExPattern();
		Matcher m = pt.matcher(text);
		boolean hasResults = false;
		String results  = null;
		// Only the first match is used; its captured text goes to GetSearchResults, and a page
		// without the header reports "0".
		if (m.find()) {
			String str = m.group(1);
			hasResults = true;
			results =  GetSearchResults(str); 
		}
		if (hasResults) {
			return results;
		}
		return "0";
	}	
	
	
	public String GetNext(String text, String subSEName) throws Exception {
		return LastPage(text, GetNextRegExPattern());
	}

	public void GetURLsTitleDescriptionFromPage(String text, ArrayList list,
			String subSEName, boolean flag) throws Exception {
		GetURLsFromPage(text, list, GetSearchEngineName(subSEName), flag);
	}	

	public void GetURLsFromPage(String text, ArrayList list, String subSEName)
			throws Exception {
		GetURLsFromPage(text, list, subSEName, false);
	}

	public void GetURLsFromPage(String text, ArrayList list, String subSEName,
			boolean flag) throws Exception {
		// The sub-engine name is not used here, so both languages are parsed with the same
		// pattern.
		GetURLs(list, text, GetRegExPattern(), "UTF-8", flag);
	}

	public boolean IsLastPage(int listSize, String nextPageURL,
			String subSEName, boolean flag) throws Exception {
		// A false flag forces the page to be treated as the last one.
		return IsLastPage(listSize, nextPageURL) || !flag;
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern() {
		if (kNoResultsRegExPattern == null) {
			kNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return kNoResultsRegExPattern;
	}
}
