/*
 * Adapts a search site, registered with "hu" codes, to the SearchEngine framework, encoding
 * queries and parsing pages in windows-1250. Three lazily compiled regular expressions pull result
 * links, the next-page link and the total count out of the HTML. ExtractURLsFromPage stores the
 * raw, unprefixed next-page path in mNextPageURL, and GetQueryURL appends it to kSEURL for any
 * page number other than 0, so a page must be parsed before that URL is built. GetNext returns the
 * same link with the site prefix added.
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

public class Tango extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Tango";
	private static final String kSEURL = "http://tango.hu";
	
	private static final String kRegEx = "<a\\s+class=\"campaign_title\"\\s+href=\"(?:.*?)url=(.*?)&\"\\s+target=\"_blank\"";
	private static Pattern mRegExPattern;
	
	/**
	 * Captures the single-quoted location.href target of the button whose value fits the label;
	 * each "." in the label matches any one character.
	 */
	private static final String kNextRegEx = "html(?:.*?)<input\\s+value=\"K.vetkez.\"\\s+type=\"button\".*?onclick=\"location.href='(.*?)'\"";
	private static Pattern mNextRegExPattern;
	
    /**
     * The lazy group grows until whitespace followed by the label comes next, so "sszesen 12 345
     * talalat" yields "12 345".
     */
    private static final String kNoResultsRegEx = "sszesen\\s+(.*?)\\s+tal.lat";
	private static Pattern mNoResultsRegExPattern;

	
	public Tango() {
		// Registers the one sub-engine with the same image path that GetImage loads.
		AddSubSearchEngine("Tango", "com/evdevel/awebrank/searchengine/hu.gif", "hu", "hu", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return "Tango";
	}
	
	public String GetCategory(String aSearchEngine) {
		// aSearchEngine is expected to be a name registered in the constructor.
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
		// Built once from the image-path keys and then cached, so sub-engines added later are not
		// listed.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements(); ) {
				mSubSearchEngineList.add(en.nextElement());				
			}
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry);
		
		if (url == null)
			return null;
			
		// Page 1 or lower returns the first-page URL; later pages append wssk as a zero-based
		// index, so page 3 adds "&wssk=2" after "st=0&q=...".
		if (aPageNumber <= 1)
			return url;
	
		String str = url.toString();
		str = str + "&wssk=" + (aPageNumber - 1);
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		// Encoded in windows-1250, the same charset that GetEncoding reports and that is passed to
		// GetURLs.
		String query = URLEncoder.encode(aQuery.GetName(), "windows-1250");
		String str = kSEURL;
		
		// A nonzero page joins kSEURL with mNextPageURL, which ExtractURLsFromPage stores without
		// a prefix.
		if (aPageNumber == 0)
			str += "/search.php?st=0&q=" + query;
		else
			str += mNextPageURL;
		
		return new URL(str);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		String result = null;
		Pattern pn = GetNoResultsRegExPattern();
		Matcher mt = pn.matcher(aPage);
		boolean match = false;
		
		// Only the first match counts; with no match the result is "0".
		if (mt.find()) {
			result = mt.group(1);
			match = true;
			result = GetSearchResults(result);
		}
		
		if (match)
			return result;
		else
			return "0";
	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "windows-1250");
		
		// Stored raw rather than through GetNextWithPrefix, since GetQueryURL adds kSEURL itself.
		mNextPageURL = LastPage(aPage, GetNextRegExPattern());
		// An empty next link marks the last page.
		boolean lastPage = (mNextPageURL.length() == 0);
		
		// A page that offers a next link but yields no URLs is treated as a parse failure, not as
		// an empty page.
		if (!lastPage && aResult.size() == 0)
			throw new Exception("Empty result array.");
		
		return lastPage;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/hu.gif");
			
			return mImage;			
		} else {
			ImageIcon image = mImageObjects.get(aCountry);
			
			if (image == null) {
				image = GetImageIcon("com/evdevel/awebrank/searchengine/hu.gif");
				mImageObjects.put(aCountry, image);
			}
			
			return image;
		}
	}

	public String GetEncoding() {
		return "windows-1250";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		String next = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		
		// A null link becomes an empty string, so callers can test its length alone.
		if (next == null || next.length() == 0)
			next = "";
		
		return next;
	}
	
	public void GetURLsFromPage(String aPage,  ArrayList aResult, String aSEName) throws Exception {
		GetURLs(aResult, aPage, GetRegExPattern(), "windows-1250"); 
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, 
			String aSEName, boolean aNewResults) throws Exception {
		// aNewResults plays no part here; only the result size and the next link decide.
		return IsLastPage(aResultSize, aNextPageURL);
	}


    /**
     * Each pattern getter compiles its constant on first use into a static field shared by all
     * instances; DOTALL lets "." span lines.
     */
    private Pattern GetRegExPattern() {
    	if (mRegExPattern == null)
    		mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mRegExPattern;
    }
    
    private Pattern GetNextRegExPattern() {
    	if (mNextRegExPattern == null)
    		mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNextRegExPattern;
    }
    
    private Pattern GetNoResultsRegExPattern() {
    	if (mNoResultsRegExPattern == null)
    		mNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	
    	return mNoResultsRegExPattern;
    }
}
