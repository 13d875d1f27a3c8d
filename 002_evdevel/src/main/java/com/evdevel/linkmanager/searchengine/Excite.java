/*
 * Adapts one search site, optionally switching to an Italian or Japanese regional site, and
 * extracts result links, the next-page link and a hit count from its HTML. The per-instance fields
 * mLang, mEncoding, mFindLinkPartners and mPrefixForNext are set by whichever query builder ran
 * last: GetQueryURL resets them to the default site, and GetQuery may select a regional one.
 * GetURLsFromPage, GetNext and GetEncoding then read those fields to choose patterns, the prefix
 * for relative links and the character encoding, so a query builder has to be called before the
 * pages of that query are parsed. The regex patterns and image tables are static, and each
 * constructor replaces the image tables.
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

public class Excite extends SearchEngine implements ISearchEngine, ISearchKeyword,
		ISearchInLangCountry {

	/**
	 * On the default site the target URL is read from the onmouseover window.status text rather
	 * than from an href.
	 */
	private static final Pattern kRegExPattern = Pattern
			.compile(
					"class=\"resultsLink\"\\s+onmouseover='window.status=\"(.*?)\"",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Greedy, so this picks the last href that carries id "nextPagetop" and is followed by "Next".
	 */
	private static final Pattern kNextRegExPattern = Pattern
			.compile("<html.*href=\"(.*?)\"\\s+id=\"nextPagetop\">Next",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the text between "of" and the next "</td><td".
	 */
	private static final Pattern mExtractPattern = Pattern.compile(
			"of\\s+(.*?)</td><td", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final String kImagePath =
	"com/evdevel/linkmanager/searchengine/excite.gif";

	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private String mPrefixForNext; // host prefix for relative "next" links; differs by language/country
	private ArrayList mLanguages;
	private ArrayList mCountries;
	/**
	 * Switched to Shift-JIS for the Japanese site, where it controls both how the query is encoded
	 * and how found links are decoded.
	 */
	private String mEncoding = "UTF-8";
	private String mLang = null;
	private static Pattern mRegExJP;
	private static Pattern mNextRegExJP;
	/**
	 * The greedy "<html.*" backtracks to the last results list, and the lazy group runs from there
	 * to the first "</html>" that follows.
	 */
	private static final String kOmitSponsored = 
	    "<html.*<ul\\s+class=(?:\"|')results(?:\"|')>(.*?)</html>";
	private static Pattern mOmitSponsored;
	private static Pattern mRegExIT;
	private static Pattern mNextRegExIT;
	/**
	 * Set to true by GetQuery and to false by GetQueryURL; it decides whether GetNext adds a host
	 * prefix and whether GetURLsFromPage may trim the page.
	 */
	private boolean mFindLinkPartners = false;

	public Excite() {
		super();
		// Each construction replaces these static tables, and "Excite" is the only path entry,
		// which is also what GetSubSearchEngineList lists.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put("Excite", kImagePath);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#ExtractResultsFromPage(java.lang.String,
	 *      java.lang.String)
	 */
	public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
	    
		// Parses the captured count and multiplies it by 20; for "of 37</td><td" the method
		// returns 740, and a count that cannot be parsed returns 0.
		Matcher m = mExtractPattern.matcher(aPage);
		String nr = new String("");
		boolean resultFound = false;
		if (m.find()) {
			nr = m.group(1);
			resultFound = true;
		}

		int total;
		nr = GetSearchResults(nr);

		if (resultFound) {
			try {
				total = Integer.parseInt(nr);
				total = total * 20;
				nr = Integer.toString(total);
			}
			catch (Exception e) {
				return 0;
			}
			return (Integer.parseInt(nr, 10));
		}
		else
			return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String aSearchEngineName) {
		return "Excite";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding() {
		return mEncoding;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage(java.lang.String)
	 */
	public ImageIcon GetImage(String aCountry) {
		// A null country uses the single default icon; any other key is looked up in mImagePaths,
		// and the loaded icon is cached per country in mImageObjects.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}
		else {
			String path = (String) mImagePaths.get(aCountry);
			ImageIcon img = (ImageIcon) mImageObjects.get(aCountry);
			if (img == null) {
				img = GetImageIcon(path);
				mImageObjects.put(aCountry, img);
			}
			return img;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {
		return "Excite";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetNext(java.lang.String,
	 *      java.lang.String)
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		String r;
		// If no next link is found, LastPage returns an empty string, and so does this method.
		r = LastPage(aPage, GetNextRegExPattern());
		/* some of the search have relative link for next */
		if (mFindLinkPartners) {
			// mPrefixForNext is the regional host chosen in GetQuery, or null when the default
			// site was kept.
			r = GetNextWithPrefix(mPrefixForNext, r);
		}
		// Whitespace runs become "%20", so "q=a b" becomes "q=a%20b".
		r = r.replaceAll("\\s+", "%20");
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int,
	 *      java.lang.String)
	 */
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {

		String fullpath = null;
		// This path always encodes the query as UTF-8, whatever encoding an earlier GetQuery left
		// behind.
		String eQuery = URLEncoder.encode(aQuery, "UTF-8");

		String s = "http://msxml.excite.com/";
		// Resets to the default site, including mLang and mEncoding, so the default patterns apply.
		mFindLinkPartners = false;
		mLang = null;
		mEncoding = "UTF-8";
		if (aPageNumber == 0) {
			fullpath = "_1_2RH7TMW02G3TS85__info.xcite/dog/results?otmpl=dog/webresults.htm&qcat=web&foo=bar&&qk=20&fs=infospace_excite_search" +
			"&stype=web" +
			"&qkw=link:http://" + eQuery + "&top=1" + "&start=";

			s = s + fullpath;
		}
		return new URL(s);
	}

	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters) {
		return null;
	}

	/**
	 * Resets the shared state first, then starts from a default URL ending in "qkw=" so the
	 * encoded query can simply be appended; the regional branches replace that URL.
	 */
	public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage)
			throws MalformedURLException {

		mFindLinkPartners = true;
		mEncoding = "UTF-8";
		mLang = null;
		mPrefixForNext = null;
		String def_url = "http://msxml.excite.com//_1_2RH7TMW02G3TS85__info.xcite/dog/results?" +
		                 "otmpl=dog/webresults.htm&qcat=web&foo=bar&&qk=20&fs=infospace_excite_search" +
		                 "&stype=web" +
		                 "&top=1&" +
		                 "start=&qkw=";
		// Reads the language/country setting stored under LANG_SEARCH, so aParameters must not be
		// null.
		SELangCountryParam searhInLangCountryParam = 
		    (SELangCountryParam) aParameters.get(LANG_SEARCH);
		if (searhInLangCountryParam != null) {
		    // Regional sites are used only when plain web search is off, and the country setting
		    // is checked before the language one; any other country or language keeps the default
		    // URL.
		    if (!searhInLangCountryParam.GetWebSearch()) {
		        if (searhInLangCountryParam.GetSearchInCountry()) {
		            /* Select the best SE depending on locale country */
		            String country = searhInLangCountryParam.GetSearchCountry();
		            if (country.equals("it")) { /* Italy */
		                mPrefixForNext = "http://www.excite.it";
		                def_url = mPrefixForNext + "/search/web/results?q=";
		                mLang = "it";
		            }
		            else if (country.equals("jp")) { /* Japan */
		                mPrefixForNext = "http://www.excite.co.jp";
		                // Shift-JIS set here is then used for the query encoding below and for
		                // link decoding later.
		                mEncoding = "Shift-JIS";
		                def_url = mPrefixForNext + "/search.gw?lk=excite_jp&c=web&target=combined&pref=all&search=";
		                mLang = "jp";
		            }
		        }
		        else if (searhInLangCountryParam.GetSearchInLanguage()) {
		            String lang = searhInLangCountryParam.GetSearchLanguage();
		            if (lang.equals("it")) {
		                mPrefixForNext = "http://www.excite.it";
		                def_url = mPrefixForNext + "/search/web/results?l=it&q=";
		                mLang = "it";
		            }
		            else if (lang.equals("ja")) {
		                // Language code "ja" maps to the same internal value "jp" that the country
		                // branch uses, so both share the Japanese patterns.
		                mPrefixForNext = "http://www.excite.co.jp";
		                mEncoding = "Shift-JIS";
		                def_url = mPrefixForNext + "/search.gw?&target=combined&look=excite_jp&Language=japanese&search=";
		                mLang = "jp";
		            }
		        }
		    }
		}
		
		String query = null;
		try {
			// Uses whichever encoding was chosen above and falls back to the raw text if that
			// charset is not supported.
			query = URLEncoder.encode(aQuery, GetEncoding());
		}
		catch (UnsupportedEncodingException e) {
			query = aQuery;
		}
		// Only page 0 gets the query appended; later pages come from the next links.
		if (aPage == 0) {
			def_url += query;
		}
		return new URL(def_url);

	}

	/**
	 * Returns a new empty map on every call.
	 */
	public HashMap GetQueryParameters(String aSearchEngineName) {
		return new HashMap();
	}

	public String GetParameterDescription(String aSearchEngineName, int aParameterIndex) {
		return "";
	}

	public String GetValueDescription(String aSearchEngineName, int aParameterIndex,
			int aParameterValueIndex) {
		return "";
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int aParameterIndex) {
		return null;
	}

	public void BuildSEParameters() {

	}

	/**
	 * Filled once from the keys of mImagePaths, which means just "Excite"; later constructor calls
	 * do not change it.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList != null) {
			return mSubSearchEngineList;
		}
		else {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements()) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * The codes "it" and "ja" match the language branches in GetQuery.
	 */
	public ArrayList GetLanguages() {
	    if (mLanguages != null) {
	        return mLanguages;
	    }
	    mLanguages = new ArrayList();
	    mLanguages.add("it");
	    mLanguages.add("ja");
	    return mLanguages;
	}

	/**
	 * The codes "it" and "jp" match the country branches in GetQuery.
	 */
	public ArrayList GetCountries() {
	    if (mCountries != null) {
	        return mCountries;
	    }
	    mCountries = new ArrayList();
	    mCountries.add("it");
	    mCountries.add("jp");
	    return mCountries;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet, String aSEName)
			throws Exception {

	    // Only GetQuery results can be trimmed: on the Italian site just the part after the last
	    // results list is scanned, and every other case scans the whole page.
	    if (mFindLinkPartners) {
	        String page = null;
	        
	        // This compares references; it matches because mLang is only ever assigned the literal
	        // "it", and string literals are interned.
	        if (mLang == "it") {
	            Matcher tmpMatcher = GetOmitSponsoredPattern().matcher(aPage);
	            if (tmpMatcher.find())
	                page = tmpMatcher.group(1);
	        }
            else
                page = aPage;
	        
	        // The pattern and the encoding both follow mLang and mEncoding as left by the last
	        // query builder.
	        GetURLs(aResult, aResultSet, page, GetRegExPattern(), GetEncoding());
	    }
		else
			GetURLs(aResult, aResultSet, aPage, GetRegExPattern(), GetEncoding());

	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	/**
	 * The new-results flag is not consulted, and the decision is left entirely to the base-class
	 * check.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName,
			boolean aNewResults) throws Exception {
		return IsLastPage(aResultSize, aNextPageURL);
	}

	/**
	 * A null or unrecognised mLang falls back to the default-site pattern.
	 */
	private Pattern GetRegExPattern() {
	    if (mLang == null)
            return kRegExPattern;
	    
		if (mLang.equals("jp"))
			return GetRegExJPPattern();
		else if(mLang.equals("it"))
			return GetRegExITPattern();
		else { /* www.excite.com */
			return kRegExPattern;
		}
	}

	private Pattern GetNextRegExPattern() {
	    if (mLang == null)
	        return kNextRegExPattern;
	    
		if (mLang.equals("jp"))
			return GetNextRegExJPPattern();
		else if(mLang.equals("it"))
			return GetNextRegITPattern();
		else { /* www.excite.com */
			return kNextRegExPattern;
		}
	}

	private Pattern GetRegExJPPattern() {
		if (mRegExJP == null) {
			// Captures the first link inside a "hit" div or blockquote that follows a closing FONT
			// tag.
			String regex = "</FONT>\\s*(?:</div>|</blockquote>)\\s+" +
					"<(?:div|blockquote)\\s+class=\"hit\">\\s+<a\\s+href=\"(.*?)\">";
			mRegExJP = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegExJP;
	}

	private Pattern GetNextRegExJPPattern() {
		if (mNextRegExJP == null) {
			// Group 1 is the last href whose anchor text comes just before the "&gt;&gt;" arrow;
			// the greedy "<html.*" picks the last such link.
			String regex = "<html.*<a\\s+href=\"([^\"]*?)\">[^<]*?&gt;&gt;";
			mNextRegExJP = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegExJP;
	}
	
	/**
	 * Compiled lazily from kOmitSponsored and shared by all instances.
	 */
	private Pattern GetOmitSponsoredPattern() {
        if (mOmitSponsored == null) {
            String regex = kOmitSponsored;
            mOmitSponsored = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mOmitSponsored;
    }

	private Pattern GetRegExITPattern() {
		if (mRegExIT == null) {
			String regex = "(?:</span>\\s+</li>|(?:<ul\\s+class=(?:'|\")results(?:'|\")>)*)\\s*" +
					"<li>\\s*" +
					"<a href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?" +
                    "(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\")";
			mRegExIT = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegExIT;
	}

	private Pattern GetNextRegITPattern() {
		if (mNextRegExIT == null) {
			// Greedy, so this picks the last href with either quote style whose link text starts
			// with "successiva".
			String regex = "<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>successiva";
			mNextRegExIT = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegExIT;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayCountryString(java.lang.String)
	 */
	public String GetDisplayCountryString(String aCountry) {
		// Delegates to the base-class helper, as does GetDisplayLanguageString.
		return GetDisplayCountryStringSE(aCountry);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.linkmanager.searchengine.ISearchInLangCountry#GetDisplayLanguageString(java.lang.String)
	 */
	public String GetDisplayLanguageString(String aLanguage) {
		return GetDisplayLanguageStringSE(aLanguage);
	}

}
