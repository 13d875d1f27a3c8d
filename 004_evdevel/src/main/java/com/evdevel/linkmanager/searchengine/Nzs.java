/*
 * Builds ISO-8859-1 search URLs for the Nzs engine and scrapes result links and the hit total from
 * its pages. Paging uses an srt offset of 25 results per page; no next-page link is read. No
 * search parameters are offered, so GetQuery uses only the keyword. The icon tables are static and
 * replaced by each constructor.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Nzs extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	/**
	 * Registers the single sub-engine kName with its icon path; GetSubSearchEngineList builds its
	 * list from these keys.
	 */
	public Nzs()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kName, kImagePath);		
	}

	
	public String GetNext(String nextPageHTML, String nextURI) throws Exception 
	{
		return null;
	}

	public void GetURLsFromPage(String nextPage, ArrayList aUrlArray, HashSet aAllUrl, String nextURI) throws Exception 
	{
		GetURLs(aUrlArray, aAllUrl, nextPage, mRegExPattern, "ISO-8859-1");
	}

	/**
	 * Returns false only for an empty page.
	 */
	public boolean IsLastPage(int pageNr, String nextPageHTML, String nextURI, boolean isEmptyPage) throws Exception 
	{
		return !isEmptyPage;
	}

	/**
	 * Example: keyword "a b" on page 2 gives w=link:a+b and srt=50. The x and y values are fixed.
	 */
	public URL GetQueryURL(String keyword ,int pageNr, String nextUri) throws MalformedURLException, UnsupportedEncodingException
	{
		String urlString;
		urlString = URLEncoder.encode(keyword, "ISO-8859-1");
		String URLString = "http://search.nzs.com/search?w=link:" + urlString + "&websearch=0&x=0&y=0&srt=" + pageNr*25;
				
		return  new URL(URLString);
	}

		
	public String GetName()
	{
		return kName;
	}

	/**
	 * Every name gets the same kImagePath icon, cached once per name in mImageObjects; a null name
	 * uses the static mImage.
	 */
	public ImageIcon GetImage(String subSearchEngine) {
		if( subSearchEngine == null ) 
		{
			if( mImage == null ) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} 
		else 
		{
			ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngine);
			if( image == null ) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(subSearchEngine, image);
			}
			return image;
		}
	}
	
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	/**
	 * Returns the total captured by mExtractResPattern, or 0 when it does not match. parseInt
	 * throws NumberFormatException if GetSearchResults leaves non-digits.
	 */
	public int ExtractResultsFromPage(String sourcePage, String nextURI) throws Exception {
		
		Matcher mtc = mExtractResPattern.matcher(sourcePage);
		String resultStr = new String("");
		boolean resultFound = false;
		if( mtc.find() == true )
		{
			resultStr = mtc.group(1);
			resultFound = true;
		}
		
		resultStr = GetSearchResults(resultStr);
		if( resultFound )
			return Integer.parseInt(resultStr, 10);
		else
			return 0;
	}

	/**
	 * Fills the static list once from the mImagePaths keys; later calls return the same list.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if( mSubSearchEngineList == null ) {
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while( keys.hasMoreElements() ) {
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String keywordDisplayString)
	{
		return kName;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
	
	public URL GetQueryURL(String keyword, int pageNr, String nextUri, Object parameter)
	{
		return null;
	}


	/**
	 * siteDomain and seParams are not used. The keyword is encoded as ISO-8859-1 and kept raw if
	 * that charset is rejected, and the offset follows the same 25-per-page rule as GetQueryURL.
	 */
	public URL GetQuery(String keyword, String siteDomain, HashMap seParams, int pageNr) throws MalformedURLException {
		
		String keyWord;		
	
		try {
			keyWord = URLEncoder.encode(keyword, "ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			keyWord = keyword;
		}
		
		String URLString = "http://search.nzs.com/search?w=" + keyWord + "&websearch=0&x=14&y=10&srt=" + pageNr*25;

		return  new URL(URLString);

	}



	/**
	 * Returns a fresh empty map on each call. Together with a maximum index of 0 and null
	 * parameter types, no search options are offered.
	 */
	public HashMap GetQueryParameters(String engineName) {
		return new HashMap();
	}



	public String GetParameterDescription(String paramID, int index) {
		return "";
	}



	public String GetValueDescription(String paramID, int paramIndex, int valueIndex) {
		return "";
	}



	public int GetMaxParameterIndex() {
		return 0;
	}
	


	public int[] GetParameterType(int index) {
		return null;
	}


	public void BuildSEParameters() {
	}




	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/nzs.gif";

	/**
	 * The optional repeated prefix skips a redirect address on a resultspage or nzs host up to its
	 * url= or desturl= field, so group 1 is the target address. The capture ends before &uid=,
	 * &rk= or the closing quote ahead of title.
	 */
	private static final Pattern mRegExPattern = Pattern.compile("<li>\\s+<a\\s+class=\"link\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:resultspage|nzs)[.]\\S+?(?:&url=|&desturl=))*(.*?)(?:&uid=\\S+\"|&rk=\\S+\"|\")\\s+title=\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the total after a range such as 1 - 25</strong> of <strong>; for example, "of
	 * <strong>480</strong>" captures 480.
	 */
	private static final Pattern mExtractResPattern = Pattern.compile("\\d+\\s+\\-\\s+\\d+</strong>\\s+of\\s+<strong>(.*?)</strong>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage;
	
	private static ArrayList mSubSearchEngineList;
	
	private static Hashtable mImagePaths;
	
	private static Hashtable mImageObjects;

	public static final String kName = "Nzs";
	
}
