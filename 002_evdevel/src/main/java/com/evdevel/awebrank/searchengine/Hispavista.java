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
 * Plugin for the Hispavista search engine
 */
public class Hispavista extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4 {
	/**
	 * Default number of results per page
	 */
    private static final int kDefaultResultsPerPage = 10;
	
    /**
     * Plugin name
     */
    private static final String kName = "Hispavista Engines";
	
    /**
     * Image file path
     */
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/hispavista.gif";

    /**
     * Regular expression used for extracting URLs from page
     */
    private static final String kRegEx = "(?:<br><br>\\s+|class=\"links2\">|<tr><td>\\s+)<A\\s+" + "HREF=\"(?:http\\S+(?:\\?u=|%2526url%253d|" + "%26t%3D))*(.*?)\"\\s+class=\"links2\"\\s+" + "target=\"_blank\">";
	
    /**
     * Pattern object used for extracting URLs from page
     */
    private static Pattern mRegEx;

    /**
     * Regular expression used for finding the Next
     * link in a given HTML code
     */
    private static final String kNextRegEx = "<HTML.*" + "</A>\\s+" + "<A\\s+HREF=\"(.*?)\"\\s+" + "CLASS=\"links2\">" + "Siguiente";
	
    /**
     * Pattern object used for finding the Next link
     * in a given HTML code
     */
    private static Pattern mNextRegEx;

    /**
     * Regular expression used for finding the number of results
     * in a given HTML code
     */
    private static final String kNoResultsRegEx = "Resultados\\s+" + "<strong>\\d+\\-\\d+</strong>\\s+" + "de\\s+aproximadamente\\s+" + "<strong>(.*?)</strong>";

    /**
     * Pattern object used for finding the number of results
     * in a given HTML code
     */
    private static Pattern mNoResultsRegEx;
	
    /**
     * Search engine URL
     */
    private static final String kSEURL = "http://buscar.hispavista.com";
	
    /**
     * Registers the single sub engine "Hispavista" with its icon, language "es", country "es",
     * both search-in flags set and the category "gen".
     */
    public Hispavista() {
        AddSubSearchEngine ("Hispavista", kImagePath, "es", "es", true, true, "gen");
    }
    
	public void Init() {
        InitCountryLanguage ( mImagePaths, mProperties );
	}
    
    
    /**
     * Resolves aCountry to an engine name and search option. When no mapping is found, aCountry
     * itself is used as the name and option 0 applies.
     */
    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
        SENameOption seNO = GetSearchEngineNameAndSearchOption ( aCountry );
    	return GetQueryURL (
    			aQuery,
    			aPageNumber,
    			seNO == null ? aCountry : seNO.mSEName,
    					seNO == null ? 0 : seNO.mOption
    	);
    }
    public URL GetQueryURLForPageN1 (Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
        SENameOption seNO = GetSearchEngineNameAndSearchOption ( aCountry );
    	return GetQueryURLForPageN (
    			aQuery,
    			aPageNumber,
    			seNO == null ? aCountry : seNO.mSEName,
    					seNO == null ? 0 : seNO.mOption
    	);
    }
    /**
     * The *1 variants translate the caller's name with GetSearchEngineName before delegating to
     * the matching method without the suffix.
     */
    public String GetNext1(String aPage, String aCountry)
		throws Exception {
        return GetNext ( aPage, GetSearchEngineName ( aCountry ) );
    }
    public String ExtractResultsFromPage1 (String aPage, String aSEName)
		throws Exception {
        return ExtractResultsFromPage ( aPage, GetSearchEngineName ( aSEName ) );
    }
    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
		throws Exception {
        GetURLsFromPage (aPage, aResult, GetSearchEngineName ( aSEName ) );
    }
    

	/**
	 * The displayed name is "Hispavista" decorated with the first language and first country of
	 * the given engine.
	 */
	public String GetDisplayName(String aSearchEngine) {
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName ( displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0] );
	}
    public String GetDisplayName1(String aSearchEngine) {
    	return "Hispavista";
    }
	
	/**
	 * aSearchEngine must be a key of mProperties, because the looked-up value is cast and
	 * dereferenced without a check. The same holds for the property getters below.
	 */
	public String GetCategory (String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get (aSearchEngine);
    	return prop.getCategory();
    }
    public String[] GetLanguage (String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get (aSearchEngine);
    	return prop.getLanguage();
    }
    public String[] GetCountry (String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get (aSearchEngine);
    	return prop.getCountry();
    }
    public boolean GetSearchInCountry (String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get (aSearchEngine);
    	return prop.isSearchInCountry();
    }
    public boolean GetSearchInLanguage (String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get (aSearchEngine);
    	return prop.isSearchInLanguage();
    }
    /**
     * Used to provide the SE with it's siblings search engines (SEs that have the same base class)
     */
    public ArrayList GetSubSearchEngineList () {
    	// The list is built once from mImagePaths and then cached. Engines registered after the
    	// first call will not appear in it.
    	if ( mSubSearchEngineList == null ) {
    		mSubSearchEngineList = new ArrayList ();
    		Enumeration en = mImagePaths.keys();
    		while ( en.hasMoreElements() )
    			mSubSearchEngineList.add ( en.nextElement() );
    	}
    	return mSubSearchEngineList;
    }
    
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
    	int option = GetSECountryLanguageOption ( this, aCountry );
    	return GetQueryURLForPageN ( aQuery, aPageNumber, aCountry, option );
    }
    /**
     * Builds the first-page URL with option aOption, then adds a zero-based result offset. For
     * example, page 3 appends "&en=20", and pages 1 and below get no offset.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
		// Page 0 is passed on purpose so that GetQueryURL builds a fresh URL instead of returning
		// mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null) return null;
		if (aPageNumber <= 1) return url;
		String str = url.toString();
		str += "&en=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
		return new URL(str);
    }
    public int GetPageAproximationForPosition (int aPosition)
    {
		return GetPageAproximationForPosition ( aPosition, kDefaultResultsPerPage );
    }
    /**
     * Composes a query based on a string input
     * @param aQuery used as input for search
     * @param aPageNumber page number
     * @param aCountry country or sub search engine name
     * @return an URL object for downloading the result
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
    	int option = GetSECountryLanguageOption ( this, aCountry );
    	return GetQueryURL ( aQuery, aPageNumber, aCountry, option );
    }
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
    	// The query is encoded as ISO-8859-1 to match GetEncoding, so non-ASCII letters become
    	// single-byte escapes.
    	String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL + "/?cadena=" + query + "&ambito=0&Submit=Buscar+en+Internet" + "&oculto=SPAIN";
		// Only page 0 builds a URL from the query. Any other page reuses mNextPageURL, which is
		// set by ExtractURLsFromPage, so the previous page must have been parsed first.
		if (aPageNumber == 0)
                if ( aOption == 2 )
                    url += "&buscaren=2";
                else if ( aOption == 1 )
                    url += "&buscaren=1";
                else
                    url += "&buscaren=0";
            else
                url = mNextPageURL;
		return new URL(url);
    }
	
    
    /**
     * Identifies if there are new results
     * @param aPage Page contents
     * @param aSEName Search engine name
     * @return String with results or "0" if there aren't any.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        // The group captures the text after "aproximadamente", and GetSearchResults turns it into
        // the returned count. When the line is absent, the result is "0".
        Pattern pattern = GetNoResultsRegExPattern();
        // Match RegExp pattern
        Matcher matcher = pattern.matcher(aPage);
        // Extract the number of results
        if (matcher.find()) {
            String str = null;
            str = matcher.group(1);
            str = GetSearchResults(str);
            return str;
        }
        else {
            return "0";
        }
    }
	
    
    /**
     * Extract the list of URLs from a page. Also calls all the other methods
     * used in this interface
     * @param aPage String data
     * @param aResult Result list
     * @param aSEName Search engine name
     * @return True if it is the last page, or no results were found
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        // The order matters here. mNextPageURL has to be stored before the next GetQueryURL call
        // with a nonzero page, because that call reads it.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext (aPage, aSEName);
        // false is passed for aNewResults, but this class's IsLastPage ignores that flag.
        return IsLastPage (aResult.size(), mNextPageURL, aSEName, false);
    }
    
    
    /**
     * Knowing the name of an SE it extracts the "Next" URL from a page
     * @param aPage String data
     * @param aSearchEngineName SE name
     * @return the URL of the next page
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // The greedy "<HTML.*" with DOTALL backtracks from the end of the page, so the pattern
        // matches the last "Siguiente" link that follows a closing </A>.
        String pageURL = LastPage(aPage, GetNextRegExPattern());
        // Spaces in the extracted href become %20 so that the prefixed result forms a URL without
        // literal spaces.
        pageURL = pageURL.replaceAll(" ", "%20");
        return GetNextWithPrefix ( kSEURL, pageURL );
    }
	
    
    /**
     * Understands the Regular Expression to extract the URLs.
     * It insert them on a list object
     * @param aPage String data
     * @param aResult Result list
     * @param aSEName Search engine name
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        // A match skips any leading redirect wrappers that end in "?u=", "%2526url%253d" or
        // "%26t%3D", so group 1 holds the target that follows. Text from the page is handled as
        // ISO-8859-1.
        GetURLs ( aResult, aPage, GetRegExPattern (), "ISO-8859-1" );
    }
	
    
    /**
     * Verifies if it is the last available page
     * @param aNextPageURL String with next page URL
     * @param aSEName Search engine name
     * @return True if it is the last page or no results were found
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // The decision rests only on the result count and the next URL.
        return IsLastPage (aResultSize, aNextPageURL);
    }
	
    
    /**
     * Returns the plugin name
     * @return Name of the plugin
     */
    public String GetName() {
        return kName;
    }
	
    
    public ImageIcon GetImage(String aCountry) {
    	// A null country shares one lazily loaded icon. Any other country gets its own cached
    	// instance, although every instance comes from the same kImagePath.
    	if ( aCountry == null ) {
    		if ( mImage == null )
    			mImage = GetImageIcon ( kImagePath );
    		return mImage;
    	}
    	ImageIcon image = mImageObjects.get ( aCountry );
    	if ( image == null ) {
    		image = GetImageIcon ( kImagePath );
    		mImageObjects.put ( aCountry, image );
    	}
    	return image;
	}
    public String GetEncoding () {
    	return "ISO-8859-1";
    }
    public String GetImageName (String aSearchEngine) {
    	return mImagePaths.get ( aSearchEngine );
    }
	
    
    /**
     * Inserts in a static variable the RegEx pattern used to extract URLs
     * @return mRegEx pattern
     */
    private Pattern GetRegExPattern() {
		// The pattern is compiled lazily once and shared by all instances through the static
		// field. The flags make tags case-insensitive and let "." span line breaks.
		if (mRegEx == null)
			// Compile search URLs RegExp pattern
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
    }
	
    
    /**
     * Inserts in a static variable the RegEx pattern used to determine
     * if there are more results available for a specific query
     * @return mNextRegEx pattern
     */
    private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			// Compile Next link RegExp pattern
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
    }

    
    /**
     * Inserts in a static variable the RegEx pattern used to extract the 
     * number of results available for a query
     * @return mNoResultsRegEx pattern
     */
    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null)
            // Compile number of results RegExp pattern
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }
    
    
}
