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

/**
 * Search engine wrapper for the Bluewin portal, with one sub-engine for Switzerland and one each
 * for the French, Italian and German regions, all served from the same host.
 */
public class Bluewin extends SearchEngine implements ISearchEngine , ISearchEngine2 , ISearchEngineResults, 
                         ISearchEnginePageN, ISearchEngineParser, ISearchEngine4 {

    // maximum number of results returned by the search engine per page 
    private static final int kDefaultResultsPerPage = 10;     
    
    /**
     * The search engine name 
     */
    private static final String kName = "Bluewin Engines";
    
    /**
     * Image of the main search engine
     */
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/bluewin.gif";
    
    /**
     * Regular expression pattern that extracts the url of each result from the search engine page
     */
    private static final String kRegEx = 
        "<div\\s+class=\"result\">\\s+" +  //match the beginning of the result. The tag is div 
        "(?:<h\\d+>\\s+)*" + // match the title of the result. Match also the tags associated with the title
        "<a\\s+href=\"([^\"]*?)\">";//group 1 - result url   

    /**
     * Compiled lazily on first use and shared by all instances; the fields are static and
     * unsynchronized, so two threads may both compile, which only wastes work.
     */
    private static Pattern mRegEx = null;
    
    /**
     * Regular expression pattern that extracts the link to the next page of search results.
     * This is used to find the next link in the search engine page
     */
    private static final String kNextRegEx = 
        "<html.*href=\"(.*?)\">\\s*weiter";//group 1 - next link url

    /**
     * The leading "<html.*" is greedy under DOTALL, so the group captures the href nearest before
     * the last "weiter" link text on the page.
     */
    private static Pattern mNextRegEx = null;
    
    /**
     * Regular expression pattern that extracts the number of results found. 
     * This is used to find this info in the search engine page
     */
    private static final String kNoResultsRegEx = 
        "</span>,\\s+(.*?)\\s+Treffer,\\s+Ergebnis\\s+\\d+\\-\\d+";

    /**
     * Group 1 holds the count text between "</span>," and "Treffer", which GetSearchResults turns
     * into the returned number string.
     */
    private static Pattern mNoResultsRegEx = null;
    
    
    // used for reading next link
    private static final String kNextRegExIT = 
        "<html.*href=\"(.*?)\">\\s*successivi";//group 1 - next link url

    /**
     * Italian pages label the next link "successivi" instead of "weiter"; GetNext picks this
     * pattern only for Bluewin.it.
     */
    private static Pattern mNextRegExIT = null;
    
    
    /**
     * French pages label the next link "page suivante"; GetNext picks this pattern only for
     * Bluewin.fr.
     */
    private static final String kNextRegExFR = 
        "<html.*href=\"(.*?)\">\\s*page\\s+suivante";//group 1 - next link url

    private static Pattern mNextRegExFR = null;
	
	/*
	 * constants describing Bluewin country engine
	 */
	private static final String kBluewin		= "Bluewin";
	/**
	 * These names must match the sub-engine names registered in the constructor, because
	 * GetQueryURL and GetNext compare against them to choose URL and pattern.
	 */
	private static final String kBluewinFR  	= "Bluewin.fr";
	private static final String kBluewinIT  	= "Bluewin.it";
	private static final String kBluewinDE  	= "Bluewin.de";

	/**
	 * The Swiss and German sub-engines both use the "de" path; they differ only by the region
	 * parameter.
	 */
	private static final String kSEURLCh 	= "http://search.bluewin.ch/bw/search/web/de/";
	private static final String kSEURLIt 	= "http://search.bluewin.ch/bw/search/web/it/";
	private static final String kSEURLFr  = "http://search.bluewin.ch/bw/search/web/fr/";
	/**
	 * Next links found on result pages are relative, so GetNext prefixes them with this host.
	 */
	private static final String kSEURL  	  = "http://search.bluewin.ch";

	
    
    /**
     * Registers the four sub-engines; only the Swiss one passes true for the first flag, and each
     * carries its own language, country and icon.
     */
    public Bluewin(){
        //the Bluewin class will have the following engines:
        AddSubSearchEngine(kBluewin,  kImagePath, 	"de", "ch", true, false, "gen");
        AddSubSearchEngine(kBluewinFR, "com/evdevel/awebrank/searchengine/fr.gif", 
        				   "fr", "fr", false, false, "gen");
        AddSubSearchEngine(kBluewinIT, "com/evdevel/awebrank/searchengine/it.gif", 
						   "it", "it", false, false, "gen");
        AddSubSearchEngine(kBluewinDE, "com/evdevel/awebrank/searchengine/de.gif", 
		   				   "de", "de", false, false, "gen");    
    }
    
    public void Init() {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * Resolves the search engine name and search option from aCountry and calls 
     * the overloaded method GetQueryURL with them.
     * 
     * @return the URL of the requested page of the results
     * 
     */
    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException {
    	SENameOption option = GetSearchEngineNameAndSearchOption(aCountry);
    	// When aCountry resolves to no name and option, the raw value is used as the engine name
    	// with option 0.
    	return GetQueryURL(aQuery, aPageNumber, option == null ? aCountry : option.mSEName, option == null ? 0 : option.mOption);
	}

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
	    throws MalformedURLException, UnsupportedEncodingException {
		SENameOption option = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, option == null ? aCountry : option.mSEName, option == null ? 0 : option.mOption);
	}
    
    /**
     * aCountry is mapped to the sub-engine name first, because GetNext chooses its pattern by
     * exact name.
     */
    public String GetNext1(String aPage, String aCountry) throws Exception {
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }

    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	public String GetDisplayName(String aSearchEngine) {
    	String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }
    
    public String GetDisplayName1(String aSearchEngine) {
    	String displayName = null;
        // kName has no leading space, so this takes the first word, "Bluewin"; the result is
        // overwritten in every branch below anyway.
        if (kName.startsWith(" ")) {
            displayName = kName.substring(1);
        } else {
            displayName = kName.substring(0, kName.indexOf(" "));
        }
        // Dotted names other than "Bluewin.cntr" get a country-specific display name built from
        // their first country; an undotted name is shown as given.
        if (aSearchEngine.indexOf(".") != -1 && !aSearchEngine.equals(kBluewin+".cntr")) {
            displayName = GetDisplayName("Bluewin", GetCountry(aSearchEngine)[0]);
        }
        else if (aSearchEngine.equals(kBluewin+".cntr")) {
			displayName = "Bluewin";        	
        } else {
        	displayName = aSearchEngine;
        }
        return displayName;
    }
    
    /**
     * GetCategory, GetLanguage, GetCountry and the two flag getters below all cast the properties
     * entry and dereference it, so an unregistered name throws NullPointerException.
     */
    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }
    
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
    
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }
    
    /**
     * Built once from the image path keys and cached; since the keys come from a hashtable, the
     * list order is not the registration order.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
    /**
     * Calling the overloaded method GetQueryURLForPageN with the country/language option 
     * of the search engine aCountry.
     * 
     * @return the query URL for page n
     * 
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
    throws MalformedURLException, UnsupportedEncodingException {
    	int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
    	return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }
    
    /**
     * Get the query URL for page n. It transforms the URL for page one in the URL for page n
     * 
     * @return the query URL for page n
     * 
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
    	throws MalformedURLException, UnsupportedEncodingException {
        // Page 0 is asked for so the base query URL is always built, never the stored next-page
        // URL.
        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if(url == null) return null;
	    // Page numbers of 1 and below return the first-page URL unchanged.
	    if(aPageNumber <= 1) return url;
        
        String str = url.toString();
        // The offset counts results, not pages: page 3 gives (3-1)*10 = 20.
        str += "&pager.offset=" + ((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL(str);
    }

    /**
     * Get the number of the results page aProximatelly corresponding to aPosition
     * 
     * @param aPosition	the position of the result for which we search the page number
     * 
     * @return 			the number of the results page
     */
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Calling the overloaded method GetQueryURL with the country/language option 
     * of the search engine aCountry.
     * 
     * @return the URL of the requested page of the results
     * 
     */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
	throws MalformedURLException, UnsupportedEncodingException {		
    	int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
    	return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }    	
	
	/**
	 * Depending on the search engine country and language, etc...(all search criteria)
	 * (this can be found in the aOption parameter) returns the search engine URL
	 * 
	 * @param aQuery	the query
	 * @param aPageNumber the page number
	 * @param aCountry	   the search engine name
	 * @param aOption	   the options
	 * @return			the URL of the search engine page n
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
    throws MalformedURLException, UnsupportedEncodingException {
        String str = null;
        // Bluewin pages are read as ISO-8859-1, so the query is encoded the same way, e.g. "ü"
        // becomes "%FC".
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        // An aCountry that matches none of the four names leaves str null, so the final new URL
        // call throws MalformedURLException.
        if (aCountry.compareToIgnoreCase(kBluewin) == 0) {
			str = kSEURLCh;
			if (aPageNumber == 0){
                str += "result.jsp?query=" + query;
                String region = null;
                // Option 0 searches the world and option 2 searches Switzerland; any other option
                // leaves region null, which is appended literally as "region=null".
                switch (aOption) {
                	case 0:
               			region = "world";
            			break;
                	case 2:
                		region = "ch";
                		break;
                	default:
                		break;
                }
        		str += ("&region=" + region);                
            }
            else {
                // Pages after the first reuse the next link stored by ExtractURLsFromPage, so the
                // previous page must have been parsed first; if it was not, str is null here.
                str = mNextPageURL;
            }
        }
        else if (aCountry.compareToIgnoreCase(kBluewinDE) == 0) {
        	str = kSEURLCh;
			if (aPageNumber == 0){
				str += "result.jsp?region=de&query=" + query;
			}
            else {
                str = mNextPageURL;
            }
        }
        else if (aCountry.compareToIgnoreCase(kBluewinFR) == 0) {
        	str = kSEURLFr;
            if (aPageNumber == 0){
            	str += "result.jsp?region=fr&query=" + query;
            }
            else {
                str = mNextPageURL;
            }
        }
        else if (aCountry.compareToIgnoreCase(kBluewinIT) == 0){
			str = kSEURLIt;	
			if (aPageNumber == 0){
				// The Italian query carries extra service and mode parameters that the other
				// regions do not send.
				str += "result.jsp?region=it&query=" + query + "&service=search&mode=simple";
			}
        	else {
				str = mNextPageURL;
			}
        }
        return new URL(str);
    }

    /**
	 * Gets the next link in the search engine page, using the next link pattern 
	 * matching the language of the search engine, prefixed with the search engine URL.
	 * 
     * @param aPage the page
     * @param aSearchEngineName the search engine name
     * 
     * @return the query URL for the next page
     * 
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        if (aSearchEngineName.equals(kBluewinIT)){
        	// Italian and French pages need their own next-link patterns because the link text is
        	// translated; every other name, including the Swiss and German engines, uses the
        	// "weiter" pattern.
        	return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPatternIT()));
        }
		else if (aSearchEngineName.equals(kBluewinFR)){
			return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPatternFR()));
		}
		else {
			return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		}
	}

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        // Results are taken from the whole page with one pattern, whatever sub-engine aSEName
        // names.
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    /**
     * aSEName and aNewResults are ignored; the decision rests on the result count and next link
     * alone.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
    	return IsLastPage(aResultSize, aNextPageURL);
    }

	/**
	 * Extracts the external URLs from the search engine page. The result is put in  
	 * aResult.
	 * 
	 * @param aPage		the page to parse
	 * @param aResult	the results array
	 * @param aSEName	the search engine name
	 * @return 			true if this is the last page of results
	 * 
	 * @exception Exception
	 * 
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        // Order matters: the next link stored here is what GetQueryURL uses for the following page
        // number.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName() {
        return kName;
    }
    
    public ImageIcon GetImage(String aCountry) {
        if (aCountry == null) {
            if(mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        // Icons are loaded once per sub-engine name and cached in mImageObjects.
        String path = mImagePaths.get(aCountry);
        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null) {
            image = GetImageIcon(path);
            mImageObjects.put(aCountry, image);
        }
        return image;
    }

    public String GetEncoding() {
        return "ISO-8859-1";
    }
    
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /**
	 * 
	 * Extracts the total number of results from the search engine page.
	 * 
	 * @param aPage		the page to parse
	 * @param aSEName	the search engine name
	 * 
	 * @return 			the number of the result in a string
	 *  
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
	throws Exception {
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		
		String result = null;
		boolean matched = false;
		// Only the first match in the page is used.
		if (matcher.find()){
			result = matcher.group(1);
			matched = true;
			// parse result to get the number
			result = GetSearchResults(result);					
		}
		// A page without a count yields "0" rather than null so the search can go on.
		if(matched) {
			return result;
		}
		else {
			// in case no information about results is available, the process has to continue
			return "0";
		}
	}
	
	private Pattern GetRegExPattern() {
	    if (mRegEx == null){
	        mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }
        return mRegEx;
    }

	private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null){
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }
        return mNextRegEx;
    }
    
	private Pattern GetNoResultsRegExPattern() {
	    if (mNoResultsRegEx == null){
	        mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }
        return mNoResultsRegEx;
	}
	  
	private Pattern GetNextRegExPatternIT() {
        if (mNextRegExIT == null) {
            mNextRegExIT = Pattern.compile(kNextRegExIT, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }
        return mNextRegExIT;
    }
	
	private Pattern GetNextRegExPatternFR() {
        if (mNextRegExFR == null){
            mNextRegExFR = Pattern.compile(kNextRegExFR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        }
        return mNextRegExFR;
    }
    
}
