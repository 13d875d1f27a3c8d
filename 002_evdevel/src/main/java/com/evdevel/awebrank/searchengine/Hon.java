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
 * Plugin for <code>http://debussy.hon.ch</code> search engine
 */
public class Hon extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	/**
	 * Default number of results per page
	 */
    private static final int kDefaultResultsPerPage = 10;

    /**
     * Plugin name
     */
    private static final String kName = " Hon";

    /**
     * Image file path
     */
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/hon.gif";

    /**
     * Regular expression used for extracting URLs from page
     */
    private static final String kRegEx = "<TD[^<]*?VALIGN=\"*TOP\"*[^<]*?><A\\s+" + "class=menu\\s+" + "HREF=\"(.*?)\">";

    /**
     * Pattern object used for extracting URLs from page
     */
    private static Pattern mRegEx;

    /**
     * Regular expression used for finding the Next link
     * in a given HTML code
     */
    private static final String kNextRegEx = "<html.*" + "HREF=\"(.*?)\">" + "Next\\s+results";

    /**
     * Pattern object used for finding the Next link
     * in a given HTML code
     */
    private static Pattern mNextRegEx;

    /**
     * Regular expression used for finding the number of results
     * in a given HTML code
     */
    private static final String kNoResultsRegEx = "Results[:]\\s+" + "<FONT\\s+COLOR=RED>(.*?)</FONT>";

    /**
     * Pattern object used for finding the number of results
     * in a given HTML code
     */
    private static Pattern mNoResultsRegEx;


    private static final String kSEName = "Hon";

	/**
	 * Search engine URL
	 */
	private static final String kSEURL = "http://debussy.hon.ch";

    /**
     * Registers the single sub engine "Hon" with language "en", country "ch", both search-in flags
     * cleared and the category "gen".
     */
    public Hon() {
        AddSubSearchEngine ("Hon", kImagePath, "en", "ch", false, false, "gen");
    }

    /**
     * kName starts with a space, so it is trimmed for display. GetName still returns the untrimmed
     * value.
     */
    public String GetDisplayName (String aSearchEngine) {
    	return kName.trim();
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
    	// The list is built once from mImagePaths and cached. Engines added after the first call
    	// will not appear in it.
    	if ( mSubSearchEngineList == null ) {
    		mSubSearchEngineList = new ArrayList ();
    		Enumeration en = mImagePaths.keys();
    		while ( en.hasMoreElements() )
    			mSubSearchEngineList.add ( en.nextElement() );
    	}
    	return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN (Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
		// Page 0 forces a fresh query URL instead of reuse of mNextPageURL.
		URL url = GetQueryURL ( aQuery, 0, aCountry );
		if ( url == null )
			return null;
		if ( aPageNumber <= 1 )
			return url;
		String str = url.toString();
		// Appends the page size, the one-based index of the first result and a trailing 1. For
		// example, page 3 gives "?1+others+10,21,1", and page 1 or below adds nothing.
		str += "?1+others+" + kDefaultResultsPerPage + "," + (((aPageNumber - 1) * kDefaultResultsPerPage) + 1) + "," + 1;
		return new URL(str);
    }
    public int GetPageAproximationForPosition (int aPosition)
    {
		return GetPageAproximationForPosition ( aPosition, kDefaultResultsPerPage );
    }

	/**
	 * Composes a query based on a string input
	 * @param aQuery Used as input for search
	 * @param aPageNumber Page number
	 * @return The URL object for downloading the search
	 */
	public URL GetQueryURL (Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
		// URLEncoder turns spaces into "+", and the service expects %20 instead, so "a b" becomes
		// "a+b" and then "a%20b". A literal plus was already encoded as %2B, so the replacement
		// leaves it alone.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        query = query.replaceAll("\\s+", "%20");
		query = query.replaceAll("\\+", "%20");
		String url = kSEURL;
		// Only page 0 builds a URL from the query. Other pages reuse mNextPageURL, so
		// ExtractURLsFromPage must have run on the previous page.
		if (aPageNumber == 0)
			url += "/cgi-bin/find?1+submit+" + query;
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
        // Group 1 is the text inside the red FONT tag after "Results:". GetSearchResults converts
        // it, and "0" is returned when the marker is missing.
        Pattern pattern = GetNoResultsRegExPattern();
        // Match RegExp pattern
        Matcher matcher = pattern.matcher(aPage);
        // Extract the number of results
        String str = null;
        if (matcher.find()) {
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
        // mNextPageURL has to be stored here before a later GetQueryURL call with a nonzero page
        // reads it.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext (aPage, aSEName);
        // true is passed, so the extra !aNewResults condition in IsLastPage never ends paging from
        // this call.
        return IsLastPage (aResult.size(), mNextPageURL, aSEName, true);
    }

    /**
     * Knowing the name of an SE it extracts the "Next" URL from a page
     * @param aPage String data
     * @param aSearchEngineName SE name
     * @return the URL of the next page
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // The greedy "<html.*" with DOTALL makes the match land on the last "Next results" link in
        // the page. The href is then joined with kSEURL by GetNextWithPrefix.
        return GetNextWithPrefix (kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

    /**
     * Understands the Regular Expression to extract the URLs.
     * It insert them on a list object
     * @param aPage String data
     * @param aResult Result list
     * @param aSEName Search engine name
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        // Matches anchors with class=menu inside top-aligned table cells. The quotes around TOP
        // are optional, and page text is read as ISO-8859-1.
        GetURLs ( aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    /**
     * Verifies if it is the last available page
     * @param aNextPageURL String with next page URL
     * @param aSEName Search engine name
     * @return True if it is the last page or no results were found
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // Paging stops when the base check says so, or whenever the caller reports that no new
        // results arrived.
        return (IsLastPage (aResultSize, aNextPageURL) || !aNewResults);
    }

    /**
     * Returns the plugin name
     * @return Name of the plugin
     */
    public String GetName() {
        return kName;
    }

    /**
     * A null country shares one lazily loaded icon. Other countries get their own cached instance
     * loaded from the same kImagePath.
     */
    public ImageIcon GetImage(String aCountry) {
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
     */
    private Pattern GetRegExPattern() {
        // The pattern is compiled once into a static field shared by all instances. It is
        // case-insensitive, and "." also matches line breaks.
        if (mRegEx == null)
            // Compile search URLs RegExp pattern
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

    /**
     * Inserts in a static variable the RegEx pattern used to determine 
     * if there are more results available for a specific query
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
     */
    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null)
            // Compile number of results RegExp pattern
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }
}
