/*
 * Builds search URLs for a web search site under six sub-engine names and parses its result pages
 * into result URLs, a next-page link and a total-results figure. The constructor registers each
 * sub-engine, and the methods ending in "1" map a country string to a sub-engine name and option
 * before calling the main methods. ExtractURLsFromPage stores the parsed next link in the shared
 * field mNextPageURL, and GetQueryURL returns that stored link for any nonzero page number, so a
 * page must be extracted before the following page is requested. The three patterns are compiled
 * lazily into static fields that all instances share.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Jekoo
extends SearchEngine
implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4{
    /**
     * Used only when estimating a page from a result position; the paging URLs use a "page"
     * parameter instead of an offset.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Jekoo Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/jekoo.gif";
	
	/**
	 * Captures the encoded target URL that follows "%3D%26u%3D" in each result link, stopping at
	 * the first "&amp;". The target stays percent-encoded here.
	 */
	private static final String kRegEx = "id=\"searchInSiteBox\\d+\"><span\\s+class=\"titolo\"><a\\s+target=\"_blank\"\\s+href=\"\\S+%3D%26u%3D(.*?)&amp;[^\"]*?\">";
	/**
	 * Compiled on first use by GetRegExPattern and shared by all instances because it is static.
	 */
	private static Pattern mRegEx;
	
	/**
	 * With DOTALL the greedy "<html.*" backtracks to the last anchor that sits just before the
	 * closing divs and the bottomSearch div, so the capture is the href of that final link.
	 */
	private static final String kNextRegEx = "<html.*<a\\s+href=\"\\s*(.*?)\">[^<]*?</a></div>\\s+</div>\\s+<div\\s+id=\"bottomSearch\">";
	private static Pattern mNextRegEx;
	
	/**
	 * Captures the text of the second bold element after the "n - m" range in the numberPageTop
	 * div, which ExtractResultsFromPage reports as the result total.
	 */
	private static final String kNoResultsRegEx = "<div\\s+class=\"numberPageTop\">[^<]*?<b>\\d+\\D+\\-\\D+\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;
	
	private static final String kSEName = "Jekoo";
	private static final String kJekooFR = "Jekoo.fr";
	private static final String kJekooIT = "Jekoo.it";
	private static final String kJekooDE= "Jekoo.de";
	private static final String kJekooES = "Jekoo.es";
	private static final String kJekooNL = "Jekoo.nl";
	
	private static final String kSEURL = "http://www.jekoo.com/";

    public Jekoo() {
        // All six registrations pass the same last five arguments and differ only in name, icon
        // path and third argument.
        AddSubSearchEngine(kSEName, kImagePath, "en", "it", false, false, "gen");
        AddSubSearchEngine(kJekooFR, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "it", false, false, "gen");
        AddSubSearchEngine(kJekooES, "com/evdevel/awebrank/searchengine/es.gif", "es", "it", false, false, "gen");
        AddSubSearchEngine(kJekooDE, "com/evdevel/awebrank/searchengine/de.gif", "de", "it", false, false, "gen");
        AddSubSearchEngine(kJekooIT, "com/evdevel/awebrank/searchengine/it.gif", "it", "it", false, false, "gen");
        AddSubSearchEngine(kJekooNL, "com/evdevel/awebrank/searchengine/nl.gif", "nl", "it", false, false, "gen");
    }
    
    
    /**
     * Reads the image-path and property maps that the constructor filled, so it must run after
     * construction.
     */
    public void Init(){
        InitCountryLanguage(mImagePaths, mProperties);
    }
    
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		
		// When the country resolves to no sub-engine entry, the country string itself is used as
		// the engine name and the option falls back to 0.
		SearchEngine.SENameOption seNameOpt = GetSearchEngineNameAndSearchOption(aCountry);
		
		return GetQueryURL(aQuery, aPageNumber, (seNameOpt==null) ? aCountry : seNameOpt.mSEName, seNameOpt==null ? 0 : seNameOpt.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException{
		
	    SearchEngine.SENameOption seNameOpt = GetSearchEngineNameAndSearchOption(aCountry);
	            
		return GetQueryURLForPageN(aQuery, aPageNumber, (seNameOpt==null) ? aCountry : seNameOpt.mSEName, seNameOpt==null ? 0 : seNameOpt.mOption);
	}

	public String GetNext1(String aPage, String aCountry) throws Exception {		
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}
	
	public String ExtractResultsFromPage1(String aPage, String aCountry) throws Exception {
		
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aCountry));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aCountry) throws Exception {
		
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aCountry));
	}

	public String GetDisplayName(String aCountry) {
		
		String name = GetDisplayName1(aCountry);
		// Only the base name is returned bare; every other sub-engine gets the shared name
		// combined with its first language through GetDisplayNameLang.
		if (aCountry.equals(kSEName)){
			return name;			
		}else{
			return GetDisplayNameLang(name, GetLanguage(aCountry)[0]) ;
		}
	}
	
	public String GetDisplayName1(String aCountry/*it SE is the aCountry parameter*/) {
		return kSEName;
	}
	
	public String GetCategory(String aSearchEngine) {
		// The name must be one registered in the constructor; for any other name the lookup gives
		// null and the next call throws.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine){
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	
    public ArrayList GetSubSearchEngineList() {
        // Built once on first call from the keys of mImagePaths and then cached, in the order that
        // the key enumeration gives.
        if (mSubSearchEngineList==null){
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		int option = SearchEngine.GetSECountryLanguageOption(this, aSearchEngineName);
		
		return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineName, option);
	}
    
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName, int aOption) throws MalformedURLException, UnsupportedEncodingException {
	    
	    // Page 0 is passed so a fresh first-page URL is built instead of reusing mNextPageURL;
	    // page 3 then becomes that URL plus "&page=3", while pages 0 and 1 return it unchanged.
	    URL url = GetQueryURL(aQuery, 0, aSearchEngineName, aOption);
		if (url==null){
			return null;
		}		
		if (aPageNumber<=1){
			return url;
		}
		String str = url.toString();
		str = str + "&page=" + aPageNumber;
	    return new URL(str);	   
	}
	
	public int GetPageAproximationForPosition(int aPosition){
		
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException, UnsupportedEncodingException {
		int option = SearchEngine.GetSECountryLanguageOption(this, aSearchEngineName);
		
		return GetQueryURL(aQuery, aPageNumber, aSearchEngineName, option);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngineName, int option) throws MalformedURLException, UnsupportedEncodingException {
	    	    
	    // Form-encodes the query as UTF-8, so "web rank" becomes "web+rank".
	    String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");	    
	    String url = kSEURL;
	    
		if (aPageNumber == 0){
			url = url + "search.asp?cln=&src=1&adv=&key=&ksc="+ query + "&submit.x=0&submit.y=0";
			
			// The base sub-engine always sends market "uk"; every other sub-engine sends the first
			// entry of its language property.
			if(aSearchEngineName.equals(kSEName)){
			    url = url+"&mkt=uk";  
			} else{
			    url = url + "&mkt=" + GetLanguage(aSearchEngineName)[0];
			}
		} else{
			// Any nonzero page ignores the query and reuses the link saved by the most recent
			// ExtractURLsFromPage call.
			url = mNextPageURL;
		}		
		return new URL(url);
	}	

    
	 public String GetNext(String aPage, String aSearchEngineName) throws Exception {	
		// LastPage applies the next-link pattern to the page and GetNextWithPrefix combines the
		// captured link with kSEURL.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	 }
	
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception {
		
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());	
    }
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception {

	    // Only the result count and the next URL decide; the engine name and aNewResults are not
	    // used here.
	    return IsLastPage(aResultSize, aNextPageURL);        
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) throws Exception{
		GetURLsFromPage(aPage, aResult, aSearchEngineName);
		// Saved in the shared field so that a later GetQueryURL call with a nonzero page can
		// return it.
		mNextPageURL = GetNext(aPage, aSearchEngineName);
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, false);		
	}

	public String GetName(){
		return kName;
	}
	
	public ImageIcon GetImage(String aSearchEngineName){
			
		// A null name returns the parent engine's icon, which is loaded once; a named sub-engine's
		// icon is loaded from its own path and cached in mImageObjects under that name.
		if (aSearchEngineName == null){
			if (mImage==null){
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}else{
			String imageName = mImagePaths.get(aSearchEngineName);
			ImageIcon image = mImageObjects.get(aSearchEngineName);
			if (image==null){
				image =  GetImageIcon(imageName);
				mImageObjects.put(aSearchEngineName, image);
			}
			return image;							
		}
			
	}

	public String GetEncoding(){
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngineName){
		return mImagePaths.get(aSearchEngineName);
	}
	
	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception{
		
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);			
		String result = null;
		boolean found = false;
		// Only the first match counts, and its raw capture goes through GetSearchResults; a page
		// without a match reports "0".
		if(matcher.find()){
			result = matcher.group(1);
			found = true;
		    result = GetSearchResults(result);
		}

		if (found ) {
		  return result;		  
		}else{
			return "0";
		}		
	}

    private Pattern GetRegExPattern(){
    	// DOTALL lets "." cross line breaks, which the patterns need because their tags span
    	// lines; CASE_INSENSITIVE accepts tag names in either case.
    	if (mRegEx == null){
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
		return mRegEx;
    }
    
    private Pattern GetNextRegExPattern(){
		if (mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern(){
		if (mNoResultsRegEx == null){
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
    }
}
