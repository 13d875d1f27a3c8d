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

public class ExactSeek extends SearchEngine implements ISearchEngine, 
													ISearchEngine2, 
													ISearchEngineResults, 
													ISearchEnginePageN, 
													ISearchEngineParser, 
													ISubmitter {
	
	// default results per page		
	private final static int kDefaultResultsPerPage = 10;	
	
	// the name of the search engine
	private final static String kName = " ExactSeek";
	
	// image path
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/exactseek.gif";
	
	// regular expression to match the url
	private final static String kRegEx = "</div>\\s+<p><a\\s+class=\"title\"\\s+href=\"(.*?)\">";

	// compiled regular expression object
	private static Pattern mRegEx = null;
	
	// NoResults RegularEx
	private final static String kNoResultsRegEx = 
		"<td>Found\\s+(.*?)\\s+for\\s+\"[^\"]*?\"\\s+in[^\"]*?displaying\\s+result";

	
	// compiled No Results RegularEx
	private static Pattern mNoResultsRegEx	= null;
	
	
	public ExactSeek() {

		// Only the sub search engine "ExactSeek" is registered, with language "en" and country
		// "us".
		AddSubSearchEngine("ExactSeek", kImagePath, "en", "us", false, false, "gen");
		
	}// end ExactSeek()
	
	
	
	public String GetDisplayName(String aSearchEngine) {
		return "ExactSeek";	
	}
	
	public String GetCategory(String aSearchEngine) {
		
		 // An unregistered name makes get return null, and prop.getCategory() then throws
		 // NullPointerException. The same holds for the getters below.
		 SearchEngineProperties prop = 
		   	mProperties.get(aSearchEngine);
		  	
		 return prop.getCategory();    
	}
	
    public String[] GetLanguage(String aSearchEngine) {
		
	 	SearchEngineProperties prop = 
	   	mProperties.get(aSearchEngine);
	  	
	  	return prop.getLanguage();
    }
	
    public String[] GetCountry(String aSearchEngine) {
    	
    	  SearchEngineProperties prop = 
		   	mProperties.get(aSearchEngine);
		  	
		  return prop.getCountry();
    }
	
    public boolean GetSearchInCountry(String aSearchEngine) {
    	   SearchEngineProperties prop = 
		   	mProperties.get(aSearchEngine);
		  	
		  return prop.isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage(String aSearchEngine) {
    	SearchEngineProperties prop = 
		   	mProperties.get(aSearchEngine);
		  	
		  return prop.isSearchInLanguage();
    }
	
	// get an array with all the sub search engines
	// the map has the name of the sub search engine as the key 
	// and the path of the image as the value
	public ArrayList GetSubSearchEngineList() {
		
		// The list is built on the first call only, from the keys of mImagePaths. Its order
		// follows Hashtable enumeration, not the order of registration.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	
	}// end GetSubSearchEngineList()


	
	// get query url given a query and page number
	public URL GetQueryURLForPageN(
		Query aQuery, 
		int aPageNumber,
		String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) return null;
		String str = url.toString();
		// The base URL from GetQueryURL already ends in "&start=1&offset=&lang=ENG", so this
		// appends a second start parameter. For example, page 2 gives
		// "...&start=1&offset=&lang=ENG&start=3".
		str += "&start="+(aPageNumber+1);
		return new URL(str);
		
	}// end GetQueryURLForPageN(...)
	
	
	// get page aproximation for a certain search position
	public int GetPageAproximationForPosition(int aPosition) {
		
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
		
	}// end GetPageAproximationForPosition(...)	
	
	
	public URL GetQueryURL(
		Query aQuery, 
		int aPageNumber,
		String aCountry) throws MalformedURLException, UnsupportedEncodingException {
			
		// try to encode the query name
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
			
		// builde the complete path to the search engine
		String url = "http://web1.exactseek.com";

	    url += "/webclient/?query=";
			
		// attach query to the path
		url += query;
		url += "&start=";
		// The start value is one above the page number, so page 0 sends start=1 and page 2 sends
		// start=3.
		url += aPageNumber+1;
		url +=  "&offset=&lang=ENG";
				
		// build the url
		return new URL(url);
			
	}// end GetQueryURL()
	
	
	// this parses trough the page and returns the number of results as a String
	// when no results are found "0" is returned
	public String ExtractResultsFromPage(
		String aPage, 
		String aSEName) 
		throws Exception {
		
		Pattern pat = GetNoResultsRegExPattern();
		
		Matcher m = pat.matcher(aPage);
		String resultsString = null;
	
		// Only the first match counts. Group 1 is the text between "Found" and "for", and
		// GetSearchResults strips the commas from it. When the page has no such line the method
		// falls through to "0", so a layout change reads as zero results rather than an error.
		if(m.find()) {			
			resultsString = m.group(1);
			// delete comas
			resultsString = GetSearchResults(resultsString);
			
			return resultsString;
		}
		
		
		return "0";
		
	}// end ExtractResultsFromPage(...)
	
		
	// get the URLs form the current page
	public boolean ExtractURLsFromPage(
		String aPage, 
		ArrayList aResult,
		String aSEName) 
		throws Exception {
			
		int sizeBefore = aResult.size();
		
		// get the urls from the current page
		GetURLsFromPage(aPage, aResult, aSEName);
		
		// get the next page url
		mNextPageURL = GetNext(aPage, aSEName);
		
		// test if this is the last page
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, aResult.size() > sizeBefore);
		
	}// end ExtractURLsFromPage(...)
	
	
	
		
	
	// aPage - the text of the current page
	// aSearcEngineName - the sub search engine name
	// returns - the url for the next page
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		
		// This always returns null, so ExtractURLsFromPage stores null in mNextPageURL after every
		// page.
		return null;
		
	}// end GetNext(...)
	
	
	
	// returns all the urls in the page	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
	
		// current http encoding
        String encoding = "UTF-8";
		
       	// The page text is parsed with the same UTF-8 encoding that GetQueryURL uses for the
       	// query.
       	GetURLs(aResult, aPage, GetRegExPattern(), encoding); 
		
	}// end GetURLsFromPage(...)
	
	
	
	// test if this if the last result page
	public boolean IsLastPage(
		int aResultSize, 
		String aNextPageURL, 
		String aSearchEngineName, 
		boolean aNewResults) 
		throws Exception {
		
		// last page when no new results were found
		return (aNewResults != true);
			
	}// end IsLastPage(...)
	
		

	
	
	
	
	
	
	// get this seach engine name
	public String GetName() {
		// kName begins with a space, so this differs from "ExactSeek", which GetDisplayName
		// returns.
		return kName;
	}// end GetName()
	
	
	
	// get this serach engine image
	public ImageIcon GetImage(String aCountry) {
		
		// A null country uses the single shared mImage and never touches mImageObjects.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		// The image is cached once per key in mImageObjects. Every key loads the same kImagePath
		// file, so keys differ only in which cached object they get.
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry , image );
		
		}
		
		return image;
		
	}// end GetImage()
	
	

	

	
	public String GetEncoding() {
		// This must agree with the "UTF-8" passed to URLEncoder in GetQueryURL.
		return "UTF-8";
	}
	
	
	
	// get the image name for the specified subsearch engine
	public String GetImageName(String aSearchEngine) {
		
		return mImagePaths.get(aSearchEngine);
				
	}// end GetImageName(...)
	
	
	
	
	
	
	
	
	
	
	// returns the url for the submission service of this search engine
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.exactseek.com/add.html";
	}// end GetSubmissionURL(...)
	
	
	// returns the name of the parent search engine
	// returns null when there is no parent
	 public String GetGroupParent(String aSubSearchEngineName) {
	 						
		return null;
			
	}// end GetGroupParent(...)
	
	
	// returns the name of the description URL resource file
	public String GetDescriptionURL(String aSearchEngineName) {
		return "exactseek.html";
	}// end GetDescriptionURL(...)
	
	
	// returns the name of the image URL resource file
	public String GetImageURL(String aSearchEngineName) {
		return "exactseek.gif";
	}// end GetImageURL(...)
	
	
	
	
	
	
	
	
	// get a compiled regular expression pattern
	private Pattern GetRegExPattern() {
		
		// Lazy static compile with no locking. Concurrent first calls may each compile, but they
		// build equal patterns from the same constant.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(
				kRegEx,
				Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		}
		
		return mRegEx;
	
	}// end GetRegExPattern()
	
	
	//	get a compiled no result regular expresion pattern
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(
					kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}

}// end class ExactSeek
