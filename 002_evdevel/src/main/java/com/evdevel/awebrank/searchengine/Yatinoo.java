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
 * Engine with a single sub-engine. Names may carry a country/language option, which the *1 methods
 * split off before delegating.
 */
public class Yatinoo
extends SearchEngine
implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4{
	private static final int kDefaultResultsPerPage = 10;

    /**
     * The display group name starts with a space, while kSEName does not.
     */
    private static final String kName = " Yatinoo";

    protected static final String kImagePath = "com/evdevel/awebrank/searchengine/yatinoo.gif";

    private static Pattern mRegEx;
    // total number of results
    private static Pattern mNoResultsRegEx;
    
    private static final String kSEName = "Yatinoo";
    
    public Yatinoo() {
    	AddSubSearchEngine( kSEName, kImagePath, "en", "es" , false, false, "gen");
    }
    

    public void Init() {
		InitCountryLanguage( mProperties );
    }
    
	/**
	 * When the name cannot be split, the raw name and option 0 are used.
	 */
	public URL GetQueryURL1(Query query, int pageN, String name) throws MalformedURLException, UnsupportedEncodingException {
		SearchEngine.SENameOption se = GetSearchEngineNameAndSearchOption(name);
		return GetQueryURL(query, pageN, (se == null ? name : se.mSEName), (se == null ? 0 : se.mOption));
	}
	public URL GetQueryURLForPageN1(Query query, int pageN, String name) throws MalformedURLException, UnsupportedEncodingException {
		SearchEngine.SENameOption se = GetSearchEngineNameAndSearchOption(name);
		return GetQueryURLForPageN(query, pageN, (se == null ? name : se.mSEName), (se == null ? 0 : se.mOption));
	}
	public String GetNext1(String page, String name) throws Exception {return GetNext(page, GetSearchEngineName(name));}
	public String ExtractResultsFromPage1(String page, String name) throws Exception {return ExtractResultsFromPage(page, GetSearchEngineName(name));}
	public void GetURLsFromPage1(String page, ArrayList URLs, String name) throws Exception {GetURLsFromPage(page, URLs, GetSearchEngineName(name));}

	/**
	 * Display name is "Yatinoo" plus the first language and country taken from the properties, so
	 * the name must be registered or the lookup fails.
	 */
	public String GetDisplayName(String name) {
		return AddLanguageCountryToDisplayName( GetDisplayName1(name), name, GetLanguage(name)[0], GetCountry(name)[0] );
	}

	public String GetDisplayName1(String name) {
		return kSEName;
	}
    
    // Get Search Engine current category
	public String GetCategory(String name)  {
		return mProperties.get(name).getCategory();
	}

	public String[] GetLanguage(String name) {
		return mProperties.get(name).getLanguage();
	}

	public String[] GetCountry(String name) {
		return mProperties.get(name).getCountry();
	}

	// Check if Search Engine can perform country-specific search.
    public boolean GetSearchInCountry(String name) {
        return mProperties.get(name).isSearchInCountry();
    }

    /**
     * Does Search Engine support Language specific search
     * @param name Search Engine name
     * @return true if supports search by language
     */
	public boolean GetSearchInLanguage(String name) {
		return mProperties.get(name).isSearchInLanguage();
	}
    
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration e = mProperties.keys();
            while (e.hasMoreElements()) {
                mSubSearchEngineList.add(e.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query query, int pageN, String name) throws MalformedURLException, UnsupportedEncodingException {
    	return GetQueryURLForPageN(query, pageN, name, SearchEngine.GetSECountryLanguageOption(this, name));
    }
    /**
     * Pages 0 and 1 return the base URL. Later pages rewrite the index parameter to n-1, e.g. page
     * 4 becomes "&index=3"; the base URL always carries "&index=0".
     */
    public URL GetQueryURLForPageN(Query query, int pageN, String name, int option) throws MalformedURLException, UnsupportedEncodingException {
        URL qURL;
        // Every page has an URL; so take page index 0, which has the page loading the first time
        qURL = GetQueryURL( query, 0, name, option);
        if(qURL == null){
            // If name is not recognized, then return null; this means that this search engine is not valid
            return null;
        }
        if(pageN <= 1){
            return qURL;
        }
		int page = pageN;

		String tmpURL = qURL.toString().replaceAll("&index=\\d+", "&index=" + (page-1));
		return new URL(tmpURL);
    }

    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetPageAproximationForPosition(int)
     */
    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition( position, kDefaultResultsPerPage );
     }

    public URL GetQueryURL(Query query, int pageN, String name) throws MalformedURLException, UnsupportedEncodingException {
    	return GetQueryURL( query, pageN, name, SearchEngine.GetSECountryLanguageOption(this, name));
    }
    
	/**
	 * Returns the URL used in the query.
	 * @param query is the keyword to query the search engine.
	 * @param name is the Search Engine name
	 * @param option to add supplimentary filters ( involved, Last Modified, URL, etc. )
	 * @return the URL used in the query for the result page.
	 */
	public URL GetQueryURL(Query query, int pageN, String name, int option) throws MalformedURLException, UnsupportedEncodingException {
    // The query is encoded as ISO-8859-1, matching GetEncoding, so characters outside Latin-1
    // cannot be represented.
    String q = URLEncoder.encode(query.GetName(), GetEncoding());
    String sQueryURL = null;

    // The option and name do not change the URL; only the query text and pageN do.
    sQueryURL = "http://search.wiinoo.com/"+"search.php?search=" + q + "&type=Web&filetype=" +
    "&index=" + pageN;

		return new URL(sQueryURL);
	}

	/**
	 * Extract the number of results reported by the search engine
	 * 
	 * @param pageN       - the page where the results are searched
	 * @param name is the Search Engine name
	 * @return String containing the number of results returned by the engine (by searching in the html of the response page)
	 */
	public String ExtractResultsFromPage(String pageN, String name) throws Exception
	{
		// Returns "0" when the total_results span is missing.
		String total = "0";
		//look for the total_results span
		Matcher matcher = GetNoResultsRegExPattern().matcher(pageN);
		if( matcher.find() ) {
			total = GetSearchResults( matcher.group(1) );
		}
		return total;
	}

    /**
     * Extracts the URLs resulted from the query
     * 
     * @param pageN       - the page keeping the result
     * @param URLs       - the ArrayList containing the resulted URLs
     * @param name is the Search Engine name
     * @return true if all the urls were extracted
     */
    public boolean ExtractURLsFromPage(String pageN, ArrayList URLs, String name) throws Exception{
        // Check if this page has more URLs
        GetURLsFromPage(pageN, URLs, name);
        // GetNext always returns null here, so mNextPageURL is always cleared.
        mNextPageURL = GetNext(pageN, name);
        return IsLastPage(URLs.size(), mNextPageURL, name, false);
    }
    
    /**
     * Get the url of the following page of results, in case of the searchengine
     * with next page.
     * 
     * @param page      - the page where this url is searched
     * @param name is the Search Engine name
     * @return the url of the following page
     */
    public String GetNext(String page, String name) throws Exception {
        // no next page link is extracted
        return null;
    }
    
    /**
     * Extract the urls of resulted URLs from the page.
     * 
     * @param page       - the content of the page
     * @param URLs       - ArrayList containing the urls from the page
     * @param name is the Search Engine name
     */
    public void GetURLsFromPage(String page, ArrayList URLs, String name) throws Exception {
    		GetURLs(URLs,page,GetRegExPattern(),GetEncoding());
    }
    
    /**
     * Indicates whether this page is the last page
     * 
     * @param nrResults     - the number of resulted urls
     * @param nextURLasked  - the next url, but not found
     * @param name is the Search Engine name
     * @return true if there is and no other result page for this query
     */
    public boolean IsLastPage(int nrResults, String nextURLasked, String name, boolean hasNext) throws Exception {
        // Only hasNext decides. ExtractURLsFromPage always passes false, so every page is reported
        // as the last one.
        return (hasNext == false);
    }
    
    /**
     * Get the name of the Search Engine
     * 
     * @return the name of the search engine
     */
    public String GetName() {
        return kName;
    }
    
    /**
     * Finds an image for the search engine.
     * 
     * @param name is the Search Engine name
     * @return the image icon
     */
    public ImageIcon GetImage(String name) {
        if(name == null){
            if(mImage == null){
                mImage = GetImageIcon( kImagePath );
            }
            return mImage;
        } else {
            // search for the image corresponding to the name
            ImageIcon image = mImageObjects.get(name);
            if(image == null){
                image = GetImageIcon( kImagePath );
                mImageObjects.put(name, image);
            }
            return image;
        }
    }
    
    /**
     * Returns the search engine encoding.
     * 
     * @return Search engine encoding
     */
    public String GetEncoding() {
    	// Used both for encoding the query and for decoding extracted URLs.
    	return "ISO-8859-1";
    }
    
    public String GetImageName(String name) {
        return mProperties.get(name).getImagePath();
    }
    
	/**
	 * Compiles a RegEx pattern for the regular expresion used to extract URLs
	 * @return the resulted pattern.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile("<iframe\\s+id=\"qlook_fra\\d+\"\\s+src=\"\"\\s+src\\d+=\"(?:\\S+%26t%3D|\\S+[/]\\d+[/]\\d+[/]|\\S+%2526mpro%253d|\\S+&mpro=|\\S+%26RURL%3D|\\S+%3Fhref%3D)*(.*?)\"\\s+loaded", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	/**
	 * Compiles the pattern for the total number of results.
	 * @return the resulted pattern.
	 */
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile("<span\\s+class=\"total_results\">(.*?)</span>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

}
