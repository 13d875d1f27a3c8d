/*
 * Adapts the Copernic web search service to the link manager's search-engine framework. It builds
 * query URLs for keyword, link and site searches, and reads result URLs, the next-page link and
 * the result count out of returned HTML with fixed regular expressions. Parameter metadata fits
 * together: BuildSEParameters lists the value keys that GetValueDescription labels and that
 * GetQuery switches on. Image paths and the derived sub-engine list are static fields shared by
 * all instances, and each constructor call replaces the static path and image tables.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class Copernic extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets 
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/copernic.gif";
	/**
	 * Captures the text inside the window.status='...' handler of the anchor in each listingMain
	 * div. GetURLsFromPage hands this pattern to the inherited GetURLs, so group 1 is the handler
	 * text rather than the anchor's href.
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"listingMain\">\\s+<a[^>]*?" +
															"onMouseOver=\"window\\.status='(.*?)';return\\s+true[^>]*?\">", 
															Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

	/**
	 * With DOTALL the greedy "<html.*" runs to the end of the page and backtracks, so the capture
	 * is the href of the last link whose text starts with Next.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">Next", 
																 Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

	/**
	 * Matches a range line such as "1 - 10 of about 2,340 <" and captures "2,340", because the
	 * lazy group stops before optional whitespace and the next "<".
	 */
	private static final Pattern kNoResultsPattern = Pattern.compile("\\d+\\s*\\-\\s*\\d+\\s+of\\s+about\\s+(.*?)\\s*<", 
			Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	private static ImageIcon mImage;
	/**
	 * Built once from the keys of mImagePaths on the first GetSubSearchEngineList call and kept
	 * afterwards, even if a later constructor replaces mImagePaths.
	 */
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	/**
	 * Caches icons by sub-engine name for GetImage; the default icon for a null name is held
	 * separately in mImage.
	 */
	private static Hashtable mImageObjects;
	/**
	 * Per-instance map from parameter key to the list of its value keys, filled lazily by
	 * BuildSEParameters.
	 */
	private HashMap mSEParameters;
	private ArrayList mLanguages;
	
	public Copernic() {
        // These tables are static, so constructing another instance discards icons already cached
        // in mImageObjects.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
		mImagePaths.put("Copernic", kImagePath);
	}

	public String GetNext(String htmldocument, String encoding) throws Exception 
	{
        return LastPage(htmldocument, kNextRegExPattern);
	}
	
	public void GetURLsFromPage(String htmldocument, ArrayList urls, HashSet domains, String encoding) throws Exception 
	{
		// The encoding argument is ignored, and the page is always handled as UTF-8.
		GetURLs(urls, domains, htmldocument, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(int page_index, String htmldocument, String encoding, boolean has_next) throws Exception 
	{
		// A page counts as last either when the inherited check on index and content says so or
		// when the caller found no next link.
		return IsLastPage(page_index, htmldocument) || (!has_next);
	}

	public String GetName() 
	{
		return "Copernic";
	}

	public String GetEncoding() 
	{
		return "UTF-8";
	}

	public ImageIcon GetImage(String name) 
	{
		// A null name returns the default icon, loaded on first use. Any other name is resolved
		// through mImagePaths and its icon is cached in mImageObjects; "Copernic" is the only path
		// the constructor registers.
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
		Matcher matcher = kNoResultsPattern.matcher(htmldocument);
		String noOfResultsText = new String("");
		boolean matched = false;
		if (matcher.find()) 
		{
			noOfResultsText = matcher.group(1);
			matched = true;
		}
		int count = 0;
		// GetSearchResults runs even when the pattern missed, but its output is parsed only on a
		// match, so a page without a range line yields 0. If the returned text is not a plain
		// decimal integer, parseInt throws NumberFormatException out of this method.
		String results = GetSearchResults(noOfResultsText);
		
		if (matched) 
			count = Integer.parseInt(results, 10);
		
		return count;
	}

	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
		    Enumeration imgEnum = mImagePaths.keys();
		    while (imgEnum.hasMoreElements()) {
		        mSubSearchEngineList.add(imgEnum.nextElement());
		    }
		    
		}
	    return mSubSearchEngineList;
		
	}

	/**
	 * Returns the same label for every argument.
	 */
	public String GetDisplayName(String strImageName) {
	    
			return "Copernic";
	    
	}

	public boolean IsUpdateAvailable() {
	    
		return true;
	}

	public URL GetQueryURL(String strQuery, int nMethod, String folder)
			throws MalformedURLException, UnsupportedEncodingException {

		// dots in the domain are written as !FE in the Copernic URL path
		String query = URLEncoder.encode(strQuery, "UTF-8").replaceAll("[.]", "!FE");
		String strURL = "http://ws.copernic.com";
		if (nMethod == 0) {
			strURL += "/pemonitorhosted/ws/results/Web/link!3A"+query+"/1/417/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
		}
		return new URL(strURL);
	}

	public URL GetQueryURL(String strQuery, int nMethod, String folder,
			Object sen) {
		// This overload ignores all its arguments and always returns null.
		return null;
	}

	public URL GetQuery(String searchDomain,
			String domainSubSE, HashMap SEParameterValues,
			int nSearchType) throws MalformedURLException 
	{
		// If encoding fails, the raw text is used as it is.
		String query = null;
		try {
		    query = URLEncoder.encode(searchDomain, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		    query = searchDomain;
		}
		String strQuery = new String();
		strQuery = "http://ws.copernic.com";
		// Everything below runs only for search type 0, and SEParameterValues must then be
		// non-null because get is called on it. Other types return the bare host URL.
		if (nSearchType==0) {
        strQuery += "/pemonitorhosted/ws/results/Web/"+query+"/1/417/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
			// Parameter ZERO picks how the words are matched, and its four value keys from
			// BuildSEParameters line up with cases 0 to 3. Any other selected index appends no adv
			// parameter, and a missing parameter defaults to all words.
			SEParameter parameter = (SEParameter)SEParameterValues.get(ZERO);
		    if (parameter != null) {
		        switch (parameter.GetSelectedIndex()) {
    		    case 0:
    		        strQuery += "&adv=qall%3d"+query;
    		        break;
    		    case 1:
				// The phrase mode discards the URL built so far and starts again, wrapping the
				// query in %27 quotes inside the path.
				strQuery = "http://ws.copernic.com/pemonitorhosted/ws/results/Web/%27"+query+"%27/1/485/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true&adv=qphrase%3d"+query;
    		        break;
    		    case 2:
    		        strQuery += "&adv=qany%3d"+query;
        		    break;
    		    case 3:
    		        // This case adds an adv parameter carrying qnot, like the other modes.
    		        strQuery += "&adv=qnot%3d"+query;
        		    break;		                		                
		        }
		    } else {
		        
		        strQuery += "&adv=qall%3d"+query;
		    }
		    
		    // Parameter ONE adds a domain include or exclude filter. Its pieces start with %26 and
		    // %3d, so they extend the adv value instead of forming separate URL parameters. The
		    // filter text is only trimmed, so include with " example.com " appends
		    // "%26domaini%3dinclude%26domaint%3dexample.com".
		    parameter = (SEParameter)SEParameterValues.get(ONE);
		    if (parameter != null) {
		        switch (parameter.GetSelectedIndex()) {
    		    case 0:
    		        strQuery += "%26domaini%3dinclude%26domaint%3d"+parameter.GetParamText().trim();
    		        break;
    		    case 1:
    		        strQuery += "%26domaini%3dexclude%26domaint%3d"+parameter.GetParamText().trim();
    		        break;
		        }
		    }
		    
		    // The language filter is added only when the lang/country parameter exists and its
		    // search-in-language flag is set. The code, such as "de" from GetLanguages, is
		    // appended inside adv in the same way.
		    SELangCountryParam param = (SELangCountryParam) SEParameterValues.get(LANG_SEARCH);
		    if (param != null && param.GetSearchInLanguage()) {
		       strQuery += "%26lang%3d"+param.GetSearchLanguage();
		    }
		}
		
		return new URL(strQuery);
	}

	public HashMap GetQueryParameters(String subSearchEngine) 
	{
	    // Built on the first call and reused afterwards; the sub-engine name is ignored.
	    if (mSEParameters == null) {
	        BuildSEParameters();	        
	    }
	    return mSEParameters;
	}

	/**
	 * Index 0 is the match mode and index 1 the domain filter, the same order GetQuery uses; other
	 * indices return null.
	 */
	public String GetParameterDescription(String subSearchEngine, int index) {

		String result;
		
		switch (index) {
		case 0:
			result = Message.Arg(GetResourceBundle(), "search.using");
			break;
		case 1:
			result = Message.Arg(GetResourceBundle(), "google.domain.filter");
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * arg1 is the parameter index and arg2 the value index within it, in the order GetQuery
	 * switches on. For example, (0,1) labels the exact phrase and (1,1) the exclude filter, and
	 * unmatched pairs give null.
	 */
	public String GetValueDescription(String arg0, int arg1, int arg2) {
		String result;
		
		switch (arg1) {
		case 0:
			switch (arg2) {
			case 0:
				result = Message.Arg(GetResourceBundle(), "all.words");
				break;
			case 1:
				result = Message.Arg(GetResourceBundle(), "exact.phrase");
				break;
			case 2:
				result = Message.Arg(GetResourceBundle(), "any.word");
				break;	
			case 3:
				result = Message.Arg(GetResourceBundle(), "none.of.words");
				break;	
			default:
				result = null;
				}
			break;
		case 1:
			switch (arg2) {
			case 0:
				result = Message.Arg(GetResourceBundle(), "only");
				break;
			case 1:
				result = Message.Arg(GetResourceBundle(), "dont");
				break;
			default:
				result = null;
				}
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * Equals the number of parameter indices, 0 and 1, that the description and type methods
	 * handle.
	 */
	public int GetMaxParameterIndex() {
		return 2;
	}

	public int[] GetParameterType(int index) {
		int[] result;
		
		// Each call builds a fresh array, so a caller that changes it does not affect later calls.
		switch (index) {
		case 0:
			int[] restrict = {0, 1};
			result = restrict;	
			break;
		case 1:
			int[] domain = {1, 0, 2};
			result = domain;
			break;
		default:
			result = null;
		}
		return result;
	}
	
	/**
	 * Maps each parameter key to its value keys. ZERO gets four keys, one per match mode, and ONE
	 * gets two, for include and exclude. Calling this again replaces the whole map.
	 */
	public void BuildSEParameters() {
	    
	    mSEParameters = new HashMap();
	    
	    ArrayList list = new ArrayList();
	    list.add(ZERO);
	    list.add(ONE);
	    list.add(TWO);
	    list.add(THREE);
	    
	    mSEParameters.put(ZERO, list);
	    
	    list = new ArrayList();
	    list.add(ZERO);
	    list.add(ONE);
	    mSEParameters.put(ONE, list);	    
	}

	/**
	 * No country list is offered; this engine offers only languages.
	 */
	public ArrayList GetCountries() {
		return null;
	}

	public ArrayList GetLanguages() {
	    
	    // The list is cached per instance and returned directly, so a caller that modifies it
	    // changes what later calls see.
	    if (mLanguages != null) return mLanguages;
	    mLanguages = new ArrayList();
	    mLanguages.add("da");
	    mLanguages.add("nl");
	    mLanguages.add("en");
	    mLanguages.add("fr");
	    mLanguages.add("de");
	    mLanguages.add("it");
	    mLanguages.add("no");
	    mLanguages.add("pt");
	    mLanguages.add("es");
	    mLanguages.add("sv");
	    
	    
	    return mLanguages;
	}
	
	public String GetDisplayCountryString(String country) {
	    return GetDisplayCountryStringSE(country);
	}
	
	public String GetDisplayLanguageString(String language) {
	    return GetDisplayLanguageStringSE(language);
	}

	/**
	 * Unlike GetQueryURL, this method does not URL-encode the target before turning dots into !FE,
	 * so "example.com" yields the segment "site!3Aexample!FEcom". A null target throws
	 * NullPointerException from replaceAll.
	 */
	public URL GetSearchTargetQuery(String target) throws MalformedURLException {	    
	    
	    String query = target.replaceAll("[.]", "!FE");
	    String strQuery = "http://ws.copernic.com/pemonitorhosted/ws/results/Web/site!3A";
	    
	    strQuery += query;
	    
	    strQuery += "/1/417/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
	    
	    return new URL(strQuery);
	}
}
