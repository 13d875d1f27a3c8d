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
 * Search engine adapter for Accessnz. Its results page is served by the all4one host in kSEURL,
 * and it is registered as the single sub-engine "Accessnz".
 */
public class Accessnz  extends SearchEngine
				  implements ISearchEngine,
							 ISearchEngine2,
							 ISearchEngineResults,
							 ISearchEnginePageN, 
							 ISearchEngineParser {
    /**
     * Default result number per page.
     */
	private static final int kDefaultResultsPerPage = 10;
	
	/** Accessnz search engine's name. */
	private static final String kName = " Accessnz";
	
	/** Default image path. */
	private static final String kImagePath= 
                           "com/evdevel/awebrank/searchengine/accessnz.gif";
	
    /**
     * Regular expression for finding searched expression
     * occurrences on the results page.
     */
    private static final String kRegEx =
        "<font\\s+face=\"Arial\"\\s+size=\"3\">\\d+[.]\\s+" +
        "<A\\s+HREF=\"(.*?)\"\\s+id=lnk\\d+>";
        
        
    private static Pattern mRegEx;

	/**
     * Regular expression for finding the URL of the next result page. 
     */
    private static final String kNextRegEx="<html.*HREF=\"(.*?)\"" +
    	"\\s+class=\"plain\">Next";

    private static Pattern mNextRegEx;
    
    /**
     * Reqular expression for finding the total no of results.
     */
    private static final String kNoResultsRegEx =
        "Total\\s+</small><b>(.*?)</b>\\s+<small>filtered";

    private static Pattern mNoResultsRegEx;

    /** Default search engine's URL. */
	private static final String kSEURL =
									"http://all4one.searchallinone.com";
	
    /**
     * Accessnz search engine constructor.
     */
	public Accessnz(){
		AddSubSearchEngine( "Accessnz" /* name */,
						 	kImagePath /* image path */,
						 	"en" /* language */,
						 	 "nz" /* country */,
						 	false /* search in country */,
						 	 false /* search in language */,
						 	 "gen" /* category */);
	}	
	
    /**
     * Returns the default search engine's display name for a given
     * subsearchengine.
     *
     * @param aSearchEngine internal subsearch engine name.
     *
     * @return search engine's display name.
     */	
    public String GetDisplayName(String aSearchEngine) {
    	return "Accessnz";
    }
    
    /**
     * Gets search engine's category.
     *
     * @param aSearchEngine search engine's internal name.
     *
     * @return search engine's category.
     */
    public String GetCategory(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.getCategory();
    }
    
    /**
     * Gets search engine's language(s).
     *
     * @param aSearchEngine search engine's internal name.
     *
     * @return search engine's language(s).
     */    
    public String[] GetLanguage(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.getLanguage();
    }
    
    /**
     * Gets search engine's country(s).
     *
     * @param aSearchEngine search engine's internal name.
     *
     * @return search engine's country(s).
     */    
    public String[] GetCountry(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.getCountry();
    }
    
    /**
     * Determines if the search engine can constrain its search to a
     * specific country.
     *
     * @param aSearchEngine search engine's internal name.
     *
     * @return <code>true</code> if the search engine can constrain its
     *         search in a country;
     *         <code>false</code> if the search engine can not constrain
     *         its search in a country.
     */        
    public boolean GetSearchInCountry(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.isSearchInCountry();
    }
    
    /**
     * Determines if the search engine can constrain its search to a
     * specific language.
     *
     * @param aSearchEngine search engine's internal name.
     *
     * @return <code>true</code> if the search engine can constrain its
     *         search in a language;
     *         <code>false</code> if the search engine can not constrain
     *         its search in a language.
     */        
    public boolean GetSearchInLanguage(String aSearchEngine) {
        SearchEngineProperties prop =
            mProperties.get(aSearchEngine);

        return prop.isSearchInLanguage();
    }    
	
    /**
	 * Gets an array that represents the subsearchengine list
	 * for current searchengine object
	 *
	 * @return list of subsearchengine for current object
	 */	  
    public ArrayList GetSubSearchEngineList(){
    	// Built lazily from the keys of mImagePaths and then cached for later calls.
    	if (mSubSearchEngineList == null) {
    		mSubSearchEngineList = new ArrayList();
    	
			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements(); ) {
				mSubSearchEngineList.add(en.nextElement());
			}
    	}
    	
        return mSubSearchEngineList;    	
    }    
    
    /**
     * Gets query's URL used by engine to find results.
     * Supported only by search engines which have results distributed over
     * multiple pages.
     *
     * @param aQuery query for which the engines URL will be computed.
     * @param aPageNumber page number from which results are retrieved.
     * @param aCountry country to use on the query.
     * 
     * @return engine's URL.
     */
    public URL GetQueryURLForPageN(Query aQuery,
    							   int aPageNumber,
    							   String aCountry)
    		  throws MalformedURLException,
                     UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null) {
            return null;
        }

        // Pages 2 and up append "&page=N", for example "...&y=7&page=2". The base URL already
        // contains a '?', so the page number is added as a further parameter.
        if (aPageNumber <= 1) {
            return url;
        } else {
            // Page number modifier.
            String str = url.toString();
            String modifier;

            modifier =
                "&page="
                 + aPageNumber;

            str += modifier;
            url = new URL(str);
        }

        return url;
    }

    public int GetPageAproximationForPosition(int aPosition) {
    	return GetPageAproximationForPosition(aPosition,
    										  kDefaultResultsPerPage);
    }
    
    /**
     * Returns query's URL used by Accessnz to find results for a given
     * query.
     *
     * @param aQuery query for which URL will be computed.
     * @param aPageNumber page number from which results are retrieved.
     * @param aCountry country to use on the query.
     * 
     * @return engine's query URL.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
              throws MalformedURLException,
                     UnsupportedEncodingException {
        String queryStr =
        	URLEncoder.encode(aQuery.GetName(), "UTF-8");
        
        String url = kSEURL;
        
        // Page zero builds the query URL from kSEURL. Any other page number returns mNextPageURL
        // as set by the most recent ExtractURLsFromPage.
        if(aPageNumber == 0){
        	url +=
	        	"/cgi-bin/cgi/xtest.cgi?qry_str=" +	queryStr +
	        								"&category=web3&timeout=10&x=42&y=7";
	    }else{
	    	url = mNextPageURL;
	    }
	    
	    return new URL(url);
    }    

    /**
     * Extracts the results number from page.
     *
     * @param aPage html page
     * @return String the results number
     */	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		String number = null;
		// Only the first match is used, and "0" is returned when the page has no "Total ...
		// filtered" text.
		if(matcher.find()){
            number= matcher.group(1);
            number = GetSearchResults(number);
            return number;
      	}
      	
	    return "0";	
	}
	
	
    /**
     * Extracts URLs from current page.
     *
     * @return boolean is last page flag
     * @exception Exception
     */	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	 																throws Exception{
		GetURLsFromPage(aPage, aResult, aSEName);
		// This must run before the next page is requested, because GetQueryURL with a nonzero page
		// reads mNextPageURL.
		mNextPageURL = GetNext(aPage, aSEName);

		// Because true is passed here, the "|| !aNewResults" term in IsLastPage never fires from
		// this call, and the outcome depends only on the result count and the next URL.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
 
	/**
	 * Gets the next page URL.
	 * 
	 * @return the url of the next result page.
	 * @exception Exception
	 */    
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		String url = LastPage(aPage,	GetNextRegExPattern());
		// Spaces in the extracted link are percent-encoded so that new URL accepts them. Unlike
		// About and Accoona, no kSEURL prefix is added here, so the link is used exactly as
		// extracted.
		return url.replaceAll(" ","%20");
	}
 
	/**
	 * Gets the URL results from the result page given.
	 * 
	 * @param aPage the result page as a String
	 * @param aResult the array with URLs
	 * 
	 * @exception Exception
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
                                                            throws Exception{
		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	} 
 	
 	
	/**
	 * Checks if page is last for current search engine.
	 *
	 * @param aResultSize result size
	 * @param aNextPageURL NextPageURL
	 * @param aSEName search engine name
	 *
	 * @return true  if last page for current search engine.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL,
                              String aSEName,
                              boolean aNewResults) throws Exception{
		// The page also counts as the last one when the caller reports that no new results were
		// found.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

    /**
     * Gets the search engine name.
     *
     * @return the search engine name
     */
    public String GetName() {
        return kName;
    }

    /**
     * Gets the image associated with a search engine.
     * 
     * @param aCountry the country
     *
     * @return the image associated with search engine.
     */    
    public ImageIcon GetImage(String aCountry) { 
    	// A null country shares one cached icon, and each other country is cached separately in
    	// mImageObjects.
    	if (aCountry == null) {
    		if (mImage == null) {
    			mImage = GetImageIcon(kImagePath);
    		}
    		
    		return mImage;
    	} else {
    		ImageIcon image = mImageObjects.get(aCountry);

			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
		
			return image;	
    	}
    }    
    
    /**
     * Gets the encoding type used by current search engine.
     * 
     * @return the encoding type.
     */
    public String GetEncoding() {
    	return "UTF-8";
    }

    /**
     * Gets the image path corresponding to search engine.
     * 
     * @param aSearchEngine the search engine name
     * 
     * @return String the image path
     */    
    public String GetImageName(String aSearchEngine) {
    	return mImagePaths.get(aSearchEngine);
    }

    /**
     * Gets the URL where a site can be submitted.
     * 
     * @param aSubSearchEngineName the subsearchengine name
     *
     * @return The Submission URL.
     */    
    public String GetSubmissionURL(String aSubSearchEngineName) {
    	return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Gets the group parent of a subsearchengine.
     * 
     * @param aSubSearchEngineName the subsearchengine name
     *
     * @return null for "Google", otherwise an empty string.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
    	// A null aSubSearchEngineName throws NullPointerException here. Only the exact,
    	// case-sensitive name "Google" yields null.
    	if(aSubSearchEngineName.equals("Google"))
    		return null;
    	return "";
    }	

	/**
     * Gets the description page name.
     * 
     * @param aSearchEngineName the searchengine name
     *
     * @return The description page name.
     */    

    public String GetDescriptionURL(String aSearchEngineName) {
    	return "google.html";
    }

    /**
     * Gets the image file name.
     * 
     * @param aSearchEngineName the searchengine name
     *
     * @return The image file name.
     */    
    
    public String GetImageURL(String aSearchEngineName) {
    	return "google.gif";
    }   
 
    /**
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */
    private Pattern GetRegExPattern(){
        // Compiled on first use into a static field that all instances share.
        if (mRegEx == null) {
            mRegEx= Pattern.compile(kRegEx
                                       , Pattern.CASE_INSENSITIVE
                                        |Pattern.DOTALL);
        }
        return mRegEx;
    }

    /**
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */
    private Pattern GetNextRegExPattern(){
        if (mNextRegEx == null) {
            mNextRegEx= Pattern.compile(kNextRegEx
                                        , Pattern.CASE_INSENSITIVE
                                         |Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    /**
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */
    private Pattern GetNoResultsRegExPattern(){
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx= Pattern.compile(kNoResultsRegEx
                                       , Pattern.CASE_INSENSITIVE 
                                        |Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
