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
 * Search engine adapter for About: builds query URLs, follows the "Next" link between result pages
 * and pulls result URLs and the total result count out of the returned HTML.
 */
public class About 	extends SearchEngine
				 	implements ISearchEngine,
							   ISearchEngine2,
							   ISearchEngineResults,
							   ISearchEnginePageN,
							   ISearchEngineParser{
    /**
     * Default results per page value.
     */
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kName = " About";
	
	/** Default image path. */
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/about.gif";	

	/** Default search engine's URL. */
	private static final String kSEURL = "http://search.about.com/";
	
	
	/** Regular expression for extracting result's URLS. */	
	private static final String kRegEx = "(?:<div\\s+id=\"result\">|<div\\s+class=\"res\">)\\s*<a.*?href=\"(?:\\S*http://\\S+[.](?:ask)[.]\\S+?(?:u=))*(.*?)(?:\"|[?]terms=)";    
    private static Pattern kRegExPattern;    
		
	/** Regular expression for finding the URL of the next result page. 
	 */    
    private static final String kNextRegEx = 
    	"<html.*href=\"(.*?)\"(\\s+onclick=\"\\S+\")*>(?:\\s+<b>)*Next";

	private static Pattern kNextRegExPattern;    
	
	/** Regular expression for finding the total no of ocurences */
	private static final String kNoResultsRegEx =
		"<span\\s+class=\"ds\">Displaying(?:\\s+results)*.*?&nbsp;<b>(.*?)</b></span>";

	private static Pattern kNoResultsRegExPattern;	
	 
	private static Pattern mUrlFromPage = null;
	
    /**
     * About search engine constructor.
     */		
	public About(){
		AddSubSearchEngine( "About" /* name */,
							kImagePath /* image path */,
							"en" /* language */,
							"us" /* country */,
							false /* search in country */,
							false /* search in language */,
							"gen" /* category */ );
	}

    /**
     * Gets search engine's display name.
     *
     * @param aSearchEngine internal search engine name.
     *
     * @return search engine's display name.
     */	
    public String GetDisplayName(String aSearchEngine) {
    	return "About";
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
    	// The list is built once from the keys of mImagePaths and cached, so sub-engines added
    	// after the first call will not show up in it.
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
        // 3 appends "&pg=3" to ".../fullsearch.htm?terms=q".
        URL url = GetQueryURL(aQuery, 0, aCountry);

        if (url == null) {
            return null;
        }

        // Page numbers of 1 or less, including zero and negatives, all return the first-page URL.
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
     * Gets About search engine's URL
     *
     * @param aQuery query for which the engines URL will be computed.
     * @param aPageNumber page number from which results are retrieved.
     * @param aCountry country to use in the search.
     *
     * @return search URL.
     */
    public URL GetQueryURL(Query aQuery,
    					   int aPageNumber,
                           String aCountry)
              throws MalformedURLException,
                     UnsupportedEncodingException {
        // The query is encoded as ISO-8859-1 to match GetEncoding.
        String queryStr =
        	URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        
        String url = kSEURL;
        
        // Page zero builds a fresh search URL. Any other page number reuses the URL taken from the
        // last parsed page, so the query and country arguments have no effect there.
        if(aPageNumber == 0){
	        url += "fullsearch.htm?terms=" + queryStr;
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
        boolean matches = false;
        
        // Only the first match counts. The captured text goes through GetSearchResults, and "0" is
        // returned when the count marker is absent.
        if(matcher.find()){
            number= matcher.group(1);
            matches = true;
            number = GetSearchResults(number);
        }        
        
        return matches? number : "0";		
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

		// The next-page URL is stored here because GetQueryURL reads mNextPageURL for every page
		// number other than zero. This call must therefore run before the next page is requested.
		mNextPageURL = GetNext(aPage, aSEName);

        // The false passed here is ignored by the four-argument IsLastPage overload, which decides
        // only from the result count and the next URL.
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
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
    	// A null country shares one cached icon. Each non-null country gets its own icon, cached
    	// in mImageObjects the first time it is requested.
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
    	return "ISO-8859-1";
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
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */	
	private Pattern GetRegExPattern(){
        // Compiled on first use and cached in a static field, so every instance shares the
        // pattern.
        if (kRegExPattern == null) {
            kRegExPattern = Pattern.compile(
                kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return kRegExPattern;		
	}
	
	
	/**
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */		
	private Pattern GetNextRegExPattern(){
        if (kNextRegExPattern== null) {
            kNextRegExPattern = Pattern.compile(
                kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return kNextRegExPattern;		
	}	
	
	/**
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */			
	private Pattern GetNoResultsRegExPattern(){
        if (kNoResultsRegExPattern == null) {
            kNoResultsRegExPattern = Pattern.compile(
                kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return kNoResultsRegExPattern;		
	}	
	
	
	/**
     * Accessor method for regular expression pattern
     *
     * @return Pattern
     */		
	private Pattern GetUrlFromPagePattern(){
        if (mUrlFromPage == null) {
        	// Greedy "(.*)" with DOTALL captures everything from the "<html" tag up to the last
        	// "Next</a></div>", so result links after that point are left out.
        	String regexPattern ="<html(.*)>Next</a></div>";
            mUrlFromPage = Pattern.compile(regexPattern,
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mUrlFromPage;		
	}	
	
	/**
	 * Gets the next page URL.
	 * 
     * @param aPage the result page as a String
     * 
     * @return the url of the next result page.
	 * @exception Exception
	 */    
    public String GetNext(String aPage,
    					  String aSearchEngineName) throws Exception {
		String url= LastPage(aPage, GetNextRegExPattern());
		return GetNextWithPrefix(kSEURL, url);
    }
    
    /**
     * Gets the URL results from the result page given
     * 
     * @param aPage the result page as a String
     * @param aResult the array with URLs
     * 
     * @exception Exception
     */
    public void GetURLsFromPage(String aPage,
                                ArrayList aResult,
                                String aSEName) throws Exception {
		Pattern pat = GetUrlFromPagePattern();
		Matcher matcher = pat.matcher(aPage);
		// When the "Next" marker is missing, such as on a final page, the whole page is scanned
		// for results instead.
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
                              boolean aNewResults) throws Exception {
        return IsLastPage(aResultSize, aNextPageURL);
    }
}
