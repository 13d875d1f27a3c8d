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
 * Search engine adapter for Accoona. It removes the sponsored blocks before extracting result URLs
 * and resolves the "Next" link against kSEURL.
 */
public class Accoona 	extends SearchEngine
				 	implements ISearchEngine,
							   ISearchEngine2,
							   ISearchEngineResults,
							   ISearchEnginePageN,
							   ISearchEngineParser{
    /**
     * Default results per page value.
     */
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " Accoona";
	
	/** Default image path. */
	private static final String kImagePath =
									"com/evdevel/awebrank/searchengine/accoona.gif";	
 
	/**
	 * Group 1 is the href of a numbered result cell ("N.&nbsp;") whose anchor has target "_main"
	 * followed by an onmouseover attribute. "[^\"]*?" stops the capture at the first quote.
	 */
	private static final String kRegEx =
			"\\d+\\.&nbsp;</td>\\s+<td\\s+width=\"\\d+\"\\s+valign=\"top\">\\s+<a\\s+href=\"([^\"]*?)\"\\s+target=\"_main\"\\s+onmouseover=";
			
	private static Pattern mRegEx;
	
	/**
	 * Group 1 is the text between the "END TWING BLURB" and "START BOTTOM SPONSORED RESULTS"
	 * comments. The greedy prefix anchors on the last END marker that comes before a START marker.
	 */
	private static final String kOmitSponsoredRegEx =
			"<html.*<!\\-\\-\\s+END\\s+TWING\\s+BLURB\\s+\\-\\->" +
			"(.*?)" +
			"<!\\-\\-\\s+START\\s+BOTTOM\\s+SPONSORED\\s+RESULTS\\s+\\-\\->";
			
	private static Pattern mOmitSponsoredRegEx;
			
    /**
     * Regular expression for finding the URL of the next result page.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">" +
                                             "<img\\s+src=[^>]*?\\s+alt=\"Next\"";

	private static Pattern mNextRegEx;
	
	/** Regular expression for finding the total no of results. */	
	private static final String kNoResultsRegEx =
			"\\d+\\s+-\\s+\\d+\\s+Relevant\\s+Results\\s+from\\s+about\\s+(.*?)\\s+for";
			
	private static Pattern mNoResultsRegEx;	
	
	private static final String kSEName = "Accoona";
	
	/** Default search engine's URL. */
	private static final String kSEURL =
									"http://www.accoona.com";
	
    /**
     * Accoona search engine constructor.
     */
	public Accoona(){
		AddSubSearchEngine(kSEName /* name */,
                           kImagePath /* image path */,
							"en" /* language */,
							"us" /* country */,
							false /* search in country */,
							false /* search in language */,
							"gen" /* category */);
	}
	
    /**
     * Gets search engine's display name.
     *
     * @param aSearchEngine internal search engine name.
     *
     * @return search engine's display name.
     */	 
    public String GetDisplayName(String aSearchEngine){
    	return kSEName;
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
    public ArrayList GetSubSearchEngineList() {
    	// Built once from the keys of mImagePaths and cached for later calls.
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
        // The base URL is always built as page zero. Pages 2 and up add "&pg=N"; for example, page
        // 4 appends "&pg=4".
        URL url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null) {
            return null;
        }

        if (aPageNumber <= 1) {
            return url;
        } else {
            // Page number modifier.
            String str = url.toString();
            String modifier  = "&pg=" + aPageNumber;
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
     * Returns query's URL used by Accoona to find results for a given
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
        
        // Page zero builds the search URL with fixed options and the query in "qt". Other page
        // numbers reuse the stored next-page URL.
        if(aPageNumber == 0){
	        url += "/search?col=ac&expw=1&expb=0&expn=0&order=0&qc=ro&ql=en&qt=" +
	        						queryStr;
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
     * @exception Exception
     */		
	public String ExtractResultsFromPage(String aPage,
	                                     String aSEName) throws Exception{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		
		String number = null;
		
		// Only the first match is used, and "0" is returned when the results text is missing.
		if(matcher.find()){
            number= matcher.group(1);
            number = GetSearchResults(number);
            return number;
      	}
      	
	    return "0";	
	}
	
	
    /**
     * Extracts URLs from  current page.
     *
     * @return boolean is last page flag
     * @exception Exception
     */	
	public boolean ExtractURLsFromPage(String aPage,
	                                   ArrayList aResult,
                                       String aSEName) throws Exception{
		GetURLsFromPage(aPage, aResult, aSEName);

		// This must be stored before the next page is requested, because GetQueryURL uses
		// mNextPageURL for any nonzero page.
		mNextPageURL = GetNext(aPage, aSEName);

		// Because true is passed here, the "!aNewResults" term has no effect in this call.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}  
	
	/**
	 * Gets the next page URL.
	 * 
     * @return the url of the next result page.
	 * @exception Exception
	 */    
    public String GetNext(String aPage,
    					  String aSearchEngineName) throws Exception {
		String url = LastPage(aPage, GetNextRegExPattern());
		// The extracted link is resolved with kSEURL as its prefix.
		return GetNextWithPrefix(kSEURL, url);
    }
    
    /**
     * Gets the URL results from the result page given
     * 
     * @param aPage the SE result page as a String
     * @param aResult the array with URLs
     * 
     * @exception Exception
     */
    public void GetURLsFromPage(String aPage,
                                ArrayList aResult,
                                String aSEName) throws Exception {
        Pattern pat = GetOmitSponsoredRegExPattern();
		Matcher matcher = pat.matcher(aPage);
		// When the sponsored markers are missing, the whole page is scanned, and sponsored links
		// may then end up in the results.
		if (matcher.find()) {
			GetURLs(aResult,matcher.group(1), GetRegExPattern(),
                    GetEncoding());
		} else{
			GetURLs(aResult,aPage,GetRegExPattern(), GetEncoding());
		}    
    }
    
    /**
	 * Checks if page is last for current search engine.
	 *
	 * @param aResultSize result size
	 * @param aNextPageURL NextPageURL
	 * @param aSEName search engine name
	 *
	 * @return true if last page for current search engine.
	 */
	public boolean IsLastPage(int aResultSize,
                              String aNextPageURL,
                              String aSEName,
                              boolean aNewResults) throws Exception{
		// The page also counts as the last one when no new results were reported.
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
    	// A null country shares one cached icon, and each other country gets its own icon cached
    	// on first request.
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
     * @return null for "Google", otherwise an empty string.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
    	// A null name throws NullPointerException here. Only the exact name "Google" returns null.
    	if(aSubSearchEngineName.equals("Google"))
    		return null;
    	return "";
    }
    
    public String GetDescriptionURL(String aSearchEngineName) {
    	return "google.html";
    }
    
    public String GetImageURL(String aSearchEngineName) {
    	return "google.gif";
    }

    /**
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */    
    private Pattern GetRegExPattern(){
        // Compiled lazily into a static field that every instance shares.
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mRegEx;	
    }

    /**
     * Extracts result from sponsored links page.
     * 
     * @return pattern
     */
    private Pattern GetOmitSponsoredRegExPattern(){
        if (mOmitSponsoredRegEx == null) {
            mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx
                                       , Pattern.CASE_INSENSITIVE 
                                        |Pattern.DOTALL);
        }

        return mOmitSponsoredRegEx;
    }

    /**
     * Extract next link.
     * 
     * @return pattern
     */
    private Pattern GetNextRegExPattern(){
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx
                                       , Pattern.CASE_INSENSITIVE 
                                        |Pattern.DOTALL);
        }

        return mNextRegEx;
    }

    /**
     * Extract no of results from page.
     * 
     * @return pattern
     */
    private Pattern GetNoResultsRegExPattern(){
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx
                                       , Pattern.CASE_INSENSITIVE
                                        |Pattern.DOTALL);
        }

        return mNoResultsRegEx;
    }	
}
