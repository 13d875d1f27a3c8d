/*
 * Builds search URLs for the es.altavista.com host and scrapes its result pages for linked URLs,
 * the next-page link and the hit count. GetQuery puts the encoded query into one of four aq
 * parameters, chosen by the search-type index from BuildSEParameters, and may swap the host for a
 * country code. GetNext takes the next-page link, URL-decodes it and re-encodes the keyword so the
 * next request carries it intact. The icons, icon caches and sub-engine list are static fields
 * shared by every instance, while the parameter map and the country and language lists are built
 * lazily per instance.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class AltavistaSpain extends SearchEngine implements ISearchEngine,
        ISearchKeyword, ISearchInLangCountry, ISearchTargets {
    
    /**
     * Group 1 is the value of the first aqa, aqp, aqo or aqn parameter in a decoded link, and it
     * may be empty; the lazy prefix makes the earliest such parameter win.
     */
    private final static String kRegExKWEncoded = "\\S+?(?:&aqa=|&aqp=|&aqo=|&aqn=)(.*?)&\\S+";

    /**
     * Compiled on first use by GetRegExPatternKWEncoded and then shared by all instances.
     */
    private static Pattern mRegExKWEncoded;

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/altavista spain.gif";
	
	private final static String kSEName = "Altavista Spain";
	
	/**
	 * Captures what follows "**" in the href of the link that ends with "&gt;&gt;". The leading
	 * "<html.*" is greedy under DOTALL, so it keeps the last such link on the page.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile(
		"<html.*<a\\s+href\\s*=\\s*\"\\S+[*][*](.*?)\".*&gt;&gt;</a></b>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static final Pattern kRegExPattern = Pattern
		.compile(
			"<a\\s+class='res'\\s+href=.*?<span class=ngrn>(.*?)(?:\\.\\..*?)*</span>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Group 1 is the token after "AltaVista" and one more word, ending at whitespace followed by a
	 * non-digit; ExtractResultsFromPage turns it into the hit count.
	 */
	private static final Pattern mNoResultsPattern = Pattern.compile(
		"(?:class=lbl|#999999'\")>AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage=null;
	
	/**
	 * Filled once from the keys of mImagePaths on the first GetSubSearchEngineList call and never
	 * rebuilt.
	 */
	private static ArrayList mSubSearchEngineList = null;
	
	/**
	 * Maps engine name to icon resource path; only kSEName is registered.
	 */
	private static Hashtable mImagePaths = null;
	
	/**
	 * Caches loaded icons by engine name for GetImage.
	 */
	private static Hashtable mImageObjects = null;
	
	/**
	 * Built lazily by GetQueryParameters; maps key ZERO to the four search-type choices.
	 */
	private HashMap mSEParameters = null;
	
	private ArrayList mCountries = null;
	
	private ArrayList mLanguages = null;
	
	/**
	 * Language code to host country code, filled by BuildLangToCountries on the first lookup.
	 */
	private HashMap mLangsToCountries = null;

    /**
     * Reassigns the shared static maps, so icons cached through an earlier instance are dropped
     * and only the kSEName path is registered.
     */
    public AltavistaSpain() {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put(kSEName,AltavistaSpain.kImagePath);
    }
    
    private Pattern GetRegExPatternKWEncoded(){
        if(mRegExKWEncoded==null)
            mRegExKWEncoded = Pattern.compile(kRegExKWEncoded,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExKWEncoded;
    }

	public String GetNext(String url_,String page_) throws Exception {
		
        // Fetches the next-page target from url_ with the "&gt;&gt;" link pattern; a null or empty
        // result means there is no further page.
        String next = LastPage(url_,kNextRegExPattern);
        if(next==null||next.length()==0)
            return "";
        
        // URLDecoder also turns "+" into a space, which is why whitespace is put back as %20
        // further down.
        next = URLDecoder.decode(next, "UTF-8" );
        
        String stringToReplace = null;
        Matcher m = GetRegExPatternKWEncoded().matcher(next);
        // Only a keyword value that ContainsASCIICharacters rejects is re-encoded; otherwise
        // stringToReplace stays null and the plain path is taken.
        if(m.find()){
            String aq = m.group(1);
        	if(!ContainsASCIICharacters(aq))
        	    stringToReplace = URLEncoder.encode(aq, "UTF-8" );
        }
            
        // With nothing to re-encode, each whitespace run becomes one %20, so "q=a  b&x" becomes
        // "q=a%20b&x".
        if(stringToReplace==null)
        	return next.replaceAll("\\s+","%20");
        
        StringBuffer stringBuffer = new StringBuffer();

        // Re-encode the keyword values of the aqa/aqp/aqo/aqn parameters
        Pattern p = Pattern.compile("(?:aqa=|aqp=|aqo=|aqn=)(.*?)&", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = p.matcher(next);
        
        // The matcher keeps scanning the string it was created on, while each pass rebuilds next
        // from its current value. Every non-blank aq value is swapped for the encoding of the
        // first value found; GetQueryUsing fills only one of the four, so normally a single swap
        // happens.
        while(matcher.find()){
            String rep = matcher.group(1);
            if(rep.trim().length()==0)
                continue;
                
            // indexOf finds the first occurrence of the value anywhere in the current string, and
            // that is where the swap lands.
            int index = next.indexOf(rep);

            stringBuffer.append(next.substring(0,index));
            stringBuffer.append(stringToReplace);
            stringBuffer.append(next.substring(index+rep.length()));
            
            next = stringBuffer.toString();
            stringBuffer.setLength(0);
        }
        return next;
	}

	public void GetURLsFromPage(String page_, ArrayList url_, HashSet urlSet_, String host_)
			throws Exception{
	    GetURLs(url_,urlSet_,page_,kRegExPattern,"ISO-8859-1");
	}

	public boolean IsLastPage(int currentPageNo_,String page_, String host_
			, boolean lastHref)throws Exception {
	    
		// Stops when the base class reports the last page for this page number, or when no next
		// link was found.
		return IsLastPage(currentPageNo_,page_)||!lastHref;
	}

	/**
	 * Builds a link: query; the path and parameters are added only for offset 0, so any other
	 * offset gives just the host URL.
	 */
	public URL GetQueryURL(String userQuery_, int offset_, String host_) throws MalformedURLException, UnsupportedEncodingException {

		String query = URLEncoder.encode(userQuery_, "UTF-8");
		
        String urlString = "http://es.altavista.com";
        
        if (offset_ == 0) {
			urlString += "/web/results?q=link:"+
						query+"&itag=ody&kgs=0&kls=1&avkw=aapt";
		}
										
		return new URL(urlString);
	}

	public String GetName() {
		return kSEName;
	}

	/**
	 * A null name returns the default icon, loaded once into mImage; a named engine gets its path
	 * from mImagePaths, and its icon is loaded once and cached in mImageObjects.
	 */
	public ImageIcon GetImage(String seName_) {
		
	    if(seName_==null){
	        if(mImage == null)
	    		mImage = GetImageIcon(kImagePath);
				
		    return mImage;
	    }
	    
	    String imagePath = (String)mImagePaths.get(seName_);
	    
	    ImageIcon imIcon = (ImageIcon)mImageObjects.get(seName_);
	    if(imIcon==null){
	        imIcon = GetImageIcon(imagePath);
	        mImageObjects.put(seName_,imIcon);
	    }
	    return imIcon;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * Uses the first mNoResultsPattern match, cleaned by GetSearchResults; no match gives 0.
	 * Integer.parseInt throws NumberFormatException if the cleaned text is not a plain decimal,
	 * and that exception reaches the caller.
	 */
	public int ExtractResultsFromPage(String page_, String url_) throws Exception {
		
        boolean found = false;
        
		Matcher m = mNoResultsPattern.matcher(page_);
		String noOfResults = new String("");
		if(m.find()){
			found = true;
 			noOfResults = m.group(1);
		}
        noOfResults = GetSearchResults(noOfResults);
        if (found)
			return Integer.parseInt(noOfResults,10);
        else return 0;
	}

	/**
	 * Cached on the first call, so names put into mImagePaths later are not picked up.
	 */
	public ArrayList GetSubSearchEngineList() {
		
		if(mSubSearchEngineList==null){
			
			mSubSearchEngineList = new ArrayList();
			
			Enumeration enumeration = mImagePaths.keys();
			while(enumeration.hasMoreElements())
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String seName_) {
		
		return kSEName;
	}
	
	public boolean IsUpdateAvailable(){
		return true;
	}

	public URL GetQueryURL(String userQuery_, int offset_, String host_,Object optionalParemeter) {
		
		return null;
	}

	public URL GetQuery(String userQuery, String host_, HashMap seParameters_, int offset) throws MalformedURLException {
		
		// The search type is read from key ZERO and the country or language choice from
		// LANG_SEARCH; a missing search type means index 0, which is aqa.
		SEParameter searchType = (SEParameter)seParameters_.get(ZERO);
		SELangCountryParam langCountryParam = (SELangCountryParam)seParameters_.get(LANG_SEARCH);
		
		String urlStr = "http://es.altavista.com/web/results?itag=ody";
		// The query, country and language parts are added only for the first page; the fixed tail
		// below is appended for every offset.
		if (offset == 0){
			int brIdx = (searchType != null ? searchType.GetSelectedIndex() : 0);
		
			 urlStr += GetQueryUsing(brIdx, userQuery);

			//build url for search in country/language
			
			if(langCountryParam != null){
			    
			    // A country search wins over a language search because of the else-if.
			    if(langCountryParam.GetSearchInCountry()){
					    
				    // The "es" host prefix is replaced by the selected country code.
				    // Only the kgs/kls flags differ between country and language searches.
				    String newUrl = urlStr.replaceFirst("://es\\.","://"+langCountryParam.GetSearchCountry()+".");
				    
				    urlStr = newUrl + "&kgs=1&kls=0";
			    }
			    else if(langCountryParam.GetSearchInLanguage()){
			        
			        String lang = langCountryParam.GetSearchLanguage();
			        String country = GetCountryForLang(lang);
			        // A language without a mapping uses its own code as the host, so "fr" gives
			        // the fr. host, while "sv" maps to "se".
			        country = (country==null?lang:country);
			        
			        String newUrl = urlStr.replaceFirst("://es\\.","://"+country+".");
			        urlStr = newUrl + "&kgs=0&kls=1";
			    }
			}
		}
		
		// For index 1 and "a b" the URL reads ...?itag=ody&aqa=&aqp=a+b&aqo=&aqn= followed by this
		// tail.
		urlStr += "&dt=tmperiod&d2=0&filetype=&rc=dmn&swd=&nbq=10&pg=aq&aqmode=s";

		return new URL(urlStr.toString());
	}
    
    /**
     * Always emits all four parameters and puts the encoded query in the one for brIdx 0 to 3; any
     * other index leaves all four empty. If UTF-8 is unsupported, the raw query is used.
     */
    private String GetQueryUsing(int brIdx, String userQuery) {
        String query = null;
        
        try {
            query = URLEncoder.encode(userQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            query = userQuery;
        }
        
        StringBuffer result = new StringBuffer();
        result.append("&aqa=");
        if(brIdx == 0)
            result.append(query);
        result.append("&aqp=");
        if(brIdx == 1)
            result.append(query);

        result.append("&aqo=");
        if(brIdx == 2)
            result.append(query);
        result.append("&aqn=");
        if(brIdx == 3)
            result.append(query);

        return result.toString();
    }

	/**
	 * Returns the widget parameters for the search using the corresponding international
	 * search engine.
	 */
	public HashMap GetQueryParameters(String url_) {
		
		// Built once per instance; later calls return the same map, so changes made by callers
		// persist.
		if (mSEParameters == null)
			BuildSEParameters();
				
		return mSEParameters;
	}
	
	public String GetParameterDescription(String seName_, int index_){
		
		// Only index 0 has a label; every other index returns null.
		switch(index_){
			case 0:
				return Message.Arg(SearchEngine.GetResourceBundle(),
								   "search.using");
		}
		return null;
	}
		
	public String GetValueDescription(String seName_, int index_, int valueIndex_){
		
		switch(index_){
			case 0:
				
				switch(valueIndex_){
					case 0:
						return Message.Arg(SearchEngine.GetResourceBundle(),
						   				   "all.words");
					case 1:
						return Message.Arg(SearchEngine.GetResourceBundle(),
						   				   "exact.phrase");
					case 2:
						return Message.Arg(SearchEngine.GetResourceBundle(),
						   				   "any.word");
					case 3:
						return Message.Arg(SearchEngine.GetResourceBundle(),
   								   		   "none.of.words");
				}
		}
		return null;
	}
	
	public int GetMaxParameterIndex(){
		return 1;
	}
	
	/**
	 * Returns an array representing the parameter groupings from the ui.
	 * For example: if there will be two select boxes and three radio boxes
	 * it will be returned {0,0,1,1,1} -> 0-select boxes, 1-radio boxes
	 */
	public int[] GetParameterType(int parameterIndex_){
		
		// Index 0 is described by {0,1}; other indexes return null.
		if(parameterIndex_==0)
		    return new int[]{0,1};
		return null;
	}
	
	/**
	 * Puts under key ZERO the four choice indexes that GetValueDescription labels 0 to 3 and
	 * GetQueryUsing maps onto aqa, aqp, aqo and aqn.
	 */
	public void BuildSEParameters(){
		
		mSEParameters = new HashMap();
		ArrayList parameter = null;
		
		// Create list for the first type of selection.
		parameter = new ArrayList(); 
		parameter.add(ZERO);
		parameter.add(ONE);
		parameter.add(TWO);
		parameter.add(THREE);
		
		mSEParameters.put(ZERO, parameter);
	}

    /**
     * Twenty country codes, cached per instance after the first call; the cached list itself is
     * returned.
     */
    public ArrayList GetCountries() {
     
        if(mCountries!=null)
            return mCountries;
        
        mCountries = new ArrayList();
        
        mCountries.add("au"); mCountries.add("be"); mCountries.add("br");
        mCountries.add("ca"); mCountries.add("dk"); mCountries.add("fi");
        mCountries.add("fr"); mCountries.add("de"); mCountries.add("in");
        mCountries.add("ie"); mCountries.add("it"); mCountries.add("kr");
        mCountries.add("nl"); mCountries.add("nz"); mCountries.add("at");
        mCountries.add("pt"); mCountries.add("es"); mCountries.add("se");
        mCountries.add("ch"); mCountries.add("uk");
        
        return mCountries;
    }

    /**
     * Eleven language codes, cached in the same way as GetCountries.
     */
    public ArrayList GetLanguages() {

        if(mLanguages != null)
            return mLanguages;
        
        mLanguages = new ArrayList();
        
        mLanguages.add("fr"); mLanguages.add("nl"); mLanguages.add("es");
        mLanguages.add("en"); mLanguages.add("de"); mLanguages.add("pt");
        mLanguages.add("ko"); mLanguages.add("sv"); mLanguages.add("it");
        mLanguages.add("da"); mLanguages.add("fi");
        
        return mLanguages;
    }

    /**
     * Returns null for codes outside the four mapped pairs, such as "fr"; GetQuery then uses the
     * language code as the host.
     */
    public String GetCountryForLang(String langCode_) {

        if(mLangsToCountries == null)
            BuildLangToCountries();
        
        return (String)mLangsToCountries.get(langCode_);
    }
    
    private void BuildLangToCountries(){
       
        mLangsToCountries = new HashMap();
        mLangsToCountries.put("da","dk");
        mLangsToCountries.put("sv","se");
        mLangsToCountries.put("ko","kr");
        mLangsToCountries.put("en","uk");
    }
    
    public String GetDisplayCountryString(String country_) {
        
        return GetDisplayCountryStringSE(country_);
    }

    public String GetDisplayLanguageString(String language_) {
        
        return GetDisplayLanguageStringSE(language_);
    }

    /**
     * Builds a "site:" query with the colon written as %3A; targetDomain_ is appended without
     * encoding.
     */
    public URL GetSearchTargetQuery(String targetDomain_) throws MalformedURLException {
        
        String urlStr = "http://es.altavista.com/web/results?q=site%3A"+targetDomain_;
        
        return new URL(urlStr);
    }
}
