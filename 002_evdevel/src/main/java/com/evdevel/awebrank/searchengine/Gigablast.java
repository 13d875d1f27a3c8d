/*
 * Queries a web search engine and scrapes its HTML result pages to get result URLs, the hit count
 * and the next-page link. It also supplies a URL-submission address and description resources
 * through ISubmitter. The first page is built from the UTF-8-encoded query. For any nonzero page
 * number GetQueryURL uses the next link that ExtractURLsFromPage stored in mNextPageURL. Numbered
 * pages come from GetQueryURLForPageN instead, as a first-page URL with a result offset.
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

/**
 * Class Gigablast Search Engine
 * 
 */
public class Gigablast 	extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {

	public Gigablast() {
        // The property getters below dereference the mProperties entry for the given name
        // directly, so a name with no entry raises a NullPointerException.
        AddSubSearchEngine("Gigablast", kImagePath, "en", "us", false, false, "gen");
    }
	
	public String GetDisplayName(String aSearchEngine) {
		return "Gigablast";
	}
	
	private static final int kDefaultResultsPerPage = 10;
	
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

	public ArrayList GetSubSearchEngineList() {
        // The list is built once from the keys of mImagePaths and cached; later keys are not added
        // to it.
        if (mSubSearchEngineList == null) {
        	mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
        }
        
        return mSubSearchEngineList;
	}

	public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null) {
			return null;
		}
		
		String str = url.toString();
		// Offset of the first result on the requested page
		str += "&s=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
		url = new URL(str);
		return url;
	}

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/gigablast.gif";

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
		// Group 1 is the bold total in text such as "Results <b>1</b> to <b>10</b> of about
		// <b>9,876</b> for", giving "9,876". A page without it reports "0".
		if (matcher.find()) {
        	noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSEName);
        // The next link saved here is the URL GetQueryURL returns for nonzero page numbers. The
        // false argument has no effect, because the override below ignores aNewResults.
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// The greedy "<html.*" makes the pattern capture the last "navigation-next" link on the
		// page, and that link is then combined with the site root.
		return GetNextWithPrefix("http://www.gigablast.com", LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		// Only the result count and the next link decide whether this is the last page.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName() {
		return "Gigablast";
	}

	public ImageIcon GetImage(String aCountry) {
		// A null country caches one icon in mImage. Otherwise each country code gets its own
		// cached entry in mImageObjects from the same image file.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {

		// UTF-8 encoding turns spaces into "+", so "blue widgets" becomes "q=blue+widgets". The
		// fixed parameters after it are appended unchanged.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = "http://www.gigablast.com";

		if ( aPageNumber == 0 ) {
			url += "/index.php?q=" + query + "&k3d=294932&submit.x=0&submit.y=0";
		} else {
			// A nonzero page number discards the query text and returns the next link stored by
			// the last ExtractURLsFromPage call.
			url = mNextPageURL;
		}
    
		return new URL(url);
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.gigablast.com/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName) {
		// This engine never has a group parent.
		return null;
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "gigablast.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "gigablast.gif";
	}

	/**
	 * Group 1 is the quoted href of each anchor with class "result-title", stopping at the closing
	 * quote before ">".
	 */
	private static final String kRegEx =
		"<a\\s+class=\"result\\-title\"\\s+href=\"(.*?)\">";
			
	private Pattern GetRegExPattern() {
        if (mRegEx == null) {
	        mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
	}

	private static Pattern mRegEx;

	/**
	 * Needs a "navigation-next" element that directly wraps an anchor of class "navigation", whose
	 * text is "Next" after at least one whitespace character. Group 1 is that anchor's href.
	 */
	private static final String kNextRegEx	=
		"<html.*class=\"navigation\\-next\"><a\\s+class=\"navigation\"\\s+href=\"(.*?)\">\\s+Next";
			
	private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
	        mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNextRegEx;
	}

	private static Pattern mNextRegEx;

	private static final String kNoResultsRegEx = 
		"Results\\s+<b>\\d+</b>\\s+to\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
	
	private Pattern GetNoResultsRegExPattern() {
        // Compiled on first use into a static field, so all instances share one Pattern.
        if (mNoResultsRegEx == null) {
	        mNoResultsRegEx =
	        	Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegEx;
	}
	
	private static Pattern mNoResultsRegEx;
}
