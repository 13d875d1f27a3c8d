/*
 * Adapts the Delfi web search at otsing.delfi.ee to the search-engine framework. It builds keyword
 * and link query URLs, optionally under an English or Russian path, and reads result links, the
 * next-page link and the result count from returned HTML with regular expressions. The engine
 * exposes no query parameters, and its only language options are the two that GetQuery maps to
 * path prefixes. Image paths and the sub-engine list are static and shared, and each constructor
 * call replaces the image tables.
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

public class Delfi extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry {
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/delfi.gif";
    /**
     * Group 1 is the href of the anchor with class wt directly inside each webtitle div.
     */
    private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"webtitle\">\\s+<a\\s+class=\"wt\"\\s+href=\"(.*?)\">", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
    /**
     * The greedy ".*" captures the last link before a "&raquo;" marker. The link is relative, so
     * GetNext prefixes it with the host.
     */
    private static Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">\\s+[^\"]*?\\s+&raquo;", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
    /**
     * Captures the count text after the bold label and before either three non-breaking spaces or
     * the web_res_title span. The greedy ".*" inside the label lets the match run to the last
     * point where the label's end fits.
     */
    private static Pattern mNoResultsPattern =  Pattern.compile("<b>Www\\s+lehek.*lgi:</b>\\s*(.*?)\\s*" +
    															"(?:&nbsp;&nbsp;&nbsp;|</div><span\\s+class=\"web_res_title\">)",
    															Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    /**
     * Per-instance language list, built on the first GetLanguages call.
     */
    private ArrayList mSELang;
	
	public Delfi() {
        super();
        // These tables are static, so a second instance discards icons already cached by the
        // first.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
		mImagePaths.put("Delfi", kImagePath);

	}

	public String GetNext(String htmldocument, String encoding)
			throws Exception {
		return 	GetNextWithPrefix("http://otsing.delfi.ee", LastPage(htmldocument, kNextRegExPattern));
	}

	public void GetURLsFromPage(String htmldocument, ArrayList urls,
			HashSet domains, String encoding) throws Exception {
		// The encoding argument is ignored, and pages are always read as UTF-8.
		GetURLs(urls, domains, htmldocument, kRegExPattern, "UTF-8");
	}
	
	public boolean IsLastPage(int page_index, String htmldocument, String encoding, boolean has_next) throws Exception 
	{
		return IsLastPage(page_index, htmldocument) || (!has_next);
	}

	public URL GetQueryURL(String request, int searchType, String domain)
			throws MalformedURLException, UnsupportedEncodingException 
	{
	    
		String strQuery="http://otsing.delfi.ee";
		String query = URLEncoder.encode(request, "UTF-8");
		// Only type 0 adds the link: query, where %3A is the encoded colon. Other types return the
		// bare host URL.
		if(searchType==0)
		{
			strQuery += "/find?c=web&q=link%3A"+query;
		}
		return new URL(strQuery);
		
	}
	
	public String GetName() 
	{
		return "Delfi";
	}
	
	public String GetEncoding() 
	{
		return "UTF-8";
	}

	public ImageIcon GetImage(String name) {
	    // A null name gives the lazily loaded default icon. Other names use the path registered in
	    // mImagePaths, where "Delfi" is the only entry.
	    if (name == null) {
		if (mImage == null) 
			mImage = GetImageIcon(kImagePath);
		return mImage;
	    }
	    String strImagePath = (String) mImagePaths.get(name);
	    ImageIcon image = (ImageIcon)mImageObjects.get(name);
	    if (image == null) {
	        image = GetImageIcon(strImagePath);
	        mImageObjects.put(name, image);
	    }
		return image;
	}

	public int ExtractResultsFromPage(String htmldocument, String encoding) throws Exception 
	{
		Matcher matcher = mNoResultsPattern.matcher(htmldocument);
		String noOfResultsText = new String("");
		boolean matched = false;
		if (matcher.find()) {
			noOfResultsText = matcher.group(1);
			matched = true;
		}
		int count = 0;
		// GetSearchResults runs even without a match, but only a match gets parsed, so a page
		// without the label yields 0. Returned text that is not a decimal integer makes parseInt
		// throw NumberFormatException.
		String results = GetSearchResults(noOfResultsText);
		if (matched) 
			count = Integer.parseInt(results, 10);
		return count;
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
		    Enumeration imgEnum = mImagePaths.keys();
		    while (imgEnum.hasMoreElements()) {
		        mSubSearchEngineList.add(imgEnum.nextElement());
		    }
		}
	    return mSubSearchEngineList;
	}
	
	public String GetDisplayName(String strImageName) {
	    
			return "Delfi";
	}

	public boolean IsUpdateAvailable() {
	    
		return true;
	}

	public URL GetQueryURL(String strQuery, int nMethod, String folder,
			Object sen) {
		return null;
	}

	public URL GetQuery(String searchDomain,
			String domainSubSE, HashMap SEParameterValues,
			int nSearchType) throws MalformedURLException {
		String strQuery = "http://otsing.delfi.ee";
		
		// SEParameterValues must be non-null, because it is read before the search type is
		// checked.
		SELangCountryParam param = (SELangCountryParam) SEParameterValues.get(LANG_SEARCH);
	    
	    if (param != null && param.GetSearchInLanguage()) {
	         
	         // The language string is compared by contents, so /en or /ru is added whenever the
	         // language matches.
	         if ("en".equals(param.GetSearchLanguage())) 
	             strQuery += "/en";
	         else if ("ru".equals(param.GetSearchLanguage()))
	             strQuery += "/ru";
	    }
	    
	    strQuery += "/find?c=web&q=";
		String query = null;
		try {
		    query = URLEncoder.encode(searchDomain, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		    query = searchDomain;
		}
		/* URLEncoder encodes a space as +, so each + is
		 * replaced with %20.
		 */
		query = query.replaceAll("[+]", "%20");
        // For any other search type the URL ends with an empty q=. For type 0, "my site" encodes
        // to "my+site" and is sent as "my%20site". A literal plus in the input is already encoded
        // as %2B, so the replacement leaves it alone.
        if (nSearchType == 0) 
		    strQuery += query;
		return new URL(strQuery);
	}

	/**
	 * No parameters are offered: a new empty map is returned on each call, and the description
	 * methods return empty strings.
	 */
	public HashMap GetQueryParameters(String subSearchEngine) {	    
	    return new HashMap();
	}

	public String GetParameterDescription(String subSearchEngine, int index) {	    
	    return "";
	}

	public String GetValueDescription(String arg0, int arg1, int arg2) {		   
		return "";
	}

	/**
	 * Zero matches the empty parameter map.
	 */
	public int GetMaxParameterIndex() {
		return 0;
	}

	public int[] GetParameterType(int index) {

		return null;
	}
	
	public void BuildSEParameters() {
	    
	}

	public ArrayList GetCountries() {

		return null;
	}

	public ArrayList GetLanguages() {
	    
	    // The list holds only en and ru, the two codes GetQuery turns into path prefixes. It is
	    // cached per instance and returned directly.
	    if (mSELang != null) return mSELang;
	    
	    mSELang = new ArrayList();
	    
	    mSELang.add("en");
	    mSELang.add("ru");
	    
	    return mSELang;
	}

	public String GetDisplayCountryString(String country) {
	    return GetDisplayCountryStringSE(country);
	}
	
	public String GetDisplayLanguageString(String language) {
	    return GetDisplayLanguageStringSE(language);
	}
}
