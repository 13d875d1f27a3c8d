package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class FastSearch extends SearchEngine implements ISearchEngine, 
													ISearchEngine2, 
													ISearchEnginePageN, 
													ISearchEngineParser {
	
	// default results per page		
	private final static int kDefaultResultsPerPage = 10;	
	
	// the name of the search engine
	private final static String kName = " FastSearch";
	
	// image path
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/fastsearch.gif";

	
	// regular expression to match the url
	private final static String kRegEx = 
		"<tr><td><A\\s+onMouseOver=\"window\\.status='(.*?)';\\s+return\\s+true;";
	
	// compiled regular expression object
	private static Pattern mRegEx = null;
		
	// NextPage RegExp
	private final static String kNextRegEx = 
		"<html.*href=\"(.*?)\">more\\s+results";

	// compile next Reg Ex
	private static Pattern mNextRegEx = null;
		
	// the name of this search engine
	private final static String kSEName = "FastSearch";
	
	
	private final static String kSEURL = "http://www.fastsearch.co.uk";

	
	
	public FastSearch() {

		// The single sub engine is registered with language "en" and country "uk".
		AddSubSearchEngine(kSEName, kImagePath, "en", "uk", false, false, "gen");

	}// end FastSearch()
	

	public String GetDisplayName(String aSearchEngine) {
		// The display name has no leading space, unlike kName returned by GetName.
		return kSEName;	
	}
	
	
	public String GetCategory(String aSearchEngine) {
		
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
		
		// The list is filled once from the keys of mImagePaths and then reused on every later
		// call.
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
		String aCountryName) throws MalformedURLException, UnsupportedEncodingException {
		
		URL url = GetQueryURL(aQuery, 0, aCountryName);
		if (url == null) return null;
		// Pages 0 and 1 return the base URL unchanged. Page 3 appends offset=(3-1)*10=20 after the
		// base "&offset=0", so the URL carries two offset parameters.
		if (aPageNumber <= 1) return  url;
		String str = url.toString();
		str += "&offset="+((aPageNumber - 1) * kDefaultResultsPerPage);
		return new URL(str);
		
	}// end GetQueryURLForPageN(...)

	
	
	// get page aproximation for a certain search position
	public int GetPageAproximationForPosition(int aPosition) {
		
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
		
	}// end GetPageAproximationForPosition(...)	
	
	
	
	public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry) throws MalformedURLException, UnsupportedEncodingException {
			
		// try to encode the query name
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
			
		// builde the complete path to the search engine
		String url = kSEURL;

        // A page other than 0 reuses mNextPageURL unchanged. If no next link was found it is null,
        // and new URL then throws MalformedURLException.
        url = (aPageNumber == 0) ? url + "/index.php?qry=" + query + "&offset=" + 0 : mNextPageURL;
				
		// build the url
		return new URL(url);
			
	}// end GetQueryURL()
	
	
	
	// get the URLs form the current page
	public boolean ExtractURLsFromPage(
		String aPage, 
		ArrayList aResult,
		String aSEName) 
		throws Exception {
			
		// get the urls from the current page
		GetURLsFromPage(aPage, aResult, aSEName);
		
		// get the next page url
		mNextPageURL = GetNext(aPage, aSEName);
		
		// test if this is the last page
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
		
	}// end ExtractURLsFromPage(...)
	
	
	
	
	// aPage - the text of the current page
	// aSearcEngineName - the sub search engine name
	// returns - the url for the next page
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// The relative "more results" link is prefixed with the site root so that it forms an
		// absolute URL for GetQueryURL.
		return GetNextWithPrefix(kSEURL,LastPage(aPage, GetNextRegExPattern()));
	}// end GetNext(...)
	
	
	
	// returns all the urls in the page	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
       	GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1"); 
	}// end GetURLsFromPage(...)
	
	
	
	// test if this if the last result page
	public boolean IsLastPage(
		int aResultSize, 
		String aNextPageURL, 
		String aSearchEngineName, 
		boolean aNewResults) 
		throws Exception {
		
		// delegate to superclass		
		return IsLastPage(aResultSize, aNextPageURL) || (aNewResults != true);
			
	}// end IsLastPage(...)
		
	
	// get this seach engine name
	public String GetName() {
		return kName;
	}// end GetName()
	

	
	// get this serach engine image
	public ImageIcon GetImage(String aCountry) {
		
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		// All country keys share the one kImagePath image, cached once per key.
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry , image );
		}
		
		return image;
		
	}// end GetImage()

	
	
	public String GetEncoding() {
		return "ISO-8859-1";
	}
	
	
	
	// get the image name for the specified subsearch engine
	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);		
	}// end GetImageName(...)

	
	
	// returns the url for the submission service of this search engine
	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}// end GetSubmissionURL(...)
	
	
	
	// returns the name of the parent search engine
	// returns null when there is no parent
	public String GetGroupParent(String aSubSearchEngineName) {
							
		// Only the name "Google" yields null. The registered name "FastSearch" and every other
		// name get an empty string.
		if(aSubSearchEngineName.equals("Google"))
			return null;
		else
		    return "";
		
	}// end GetGroupParent(...)
	
	
	// returns the name of the description URL resource file
	public String GetDescriptionURL(String aSearchEngineName) {
		// The description and image resource names are the "google" files, not files named after
		// this engine.
		return "google.html";
	}// end GetDescriptionURL(...)
	
	
	// returns the name of the image URL resource file
	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}// end GetImageURL(...)
	

	
	
	
	
	
	
	// get a compiled regular expression pattern
	private Pattern GetRegExPattern() {
		
		if (mRegEx == null) {
			mRegEx = Pattern.compile(
				kRegEx,
				Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		}
		
		return mRegEx;
	
	}// end GetRegExPattern()

	
	
	
	// get a compiled next page regular expresion
	private Pattern GetNextRegExPattern() {
		
		// The greedy "<html.*" under DOTALL makes the last "more results" link on the page win.
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(
				kNextRegEx, 
				Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}

}// end class FastSearch
