/*
 * Builds search URLs for the busca.aonde.com host, encoded in ISO-8859-1, and scrapes its result
 * pages for linked URLs, the next-page link and the hit count. GetQuery makes a plain keyword
 * search and GetQueryURL a link: search; both add the query only for offset 0, and later pages
 * come from the link that GetNext finds. No search parameters are offered, so the parameter
 * methods return empty, zero or null values. The icon caches and the sub-engine list are static
 * and shared by every instance.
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

/**
 * Encapsulates functionality for Aonde search engine. 
 * @see SearchEngine
 *
 */
public class Aonde extends SearchEngine implements ISearchEngine, ISearchKeyword {

	/**
	 * The file for this aonde.com icon
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/aonde.gif";
	
	/**
	 * Captures the href up to the first "&amp;". When the link goes through a "?url=" redirect,
	 * only the target after it is kept. The title must be at least six characters long.
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"resultItem\">" +
			"\\s+<a\\s+href=\"(?:[^\"]*?\\?url=)*([^\"]*?)(?:&amp;[^\"]*?)*\"\\s+target=\"_blank" +
			"\"\\s+rel=\"nofollow\"\\s+title=\".....[^\"]+?\"\\s+style=\"font\\-size\\:\\s+\\d+px\">",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The greedy "<html.*" keeps the last href whose title attribute matches, and group 1 is that
	 * href.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile(
			"<html.*href='(.*?)'\\s+title='Pr.xima\\s+P.gina'>&gt;",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the content of the last <strong> element that is followed by whitespace and
	 * "resultados encontrados".
	 */
	private static final Pattern kNoResultsRegExPattern = Pattern.compile("<html.*<strong>(.*?)</strong>\\s+resultados\\s+encontrados",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
	private static ImageIcon mImage=null;
	
	private static ArrayList mSubSearchEngineList = null;
	
	private static Hashtable mImagePaths = null;
	
	private static Hashtable mImageObjects = null;
	
	private static final String kName = "Aonde"; 
	
	/**
	 * Reassigns the shared static maps, dropping icons cached through earlier instances.
	 */
	public Aonde(){

		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		
		mImagePaths.put(kName,Aonde.kImagePath);
	}
	
	public String GetNext(String url_, String page_) throws Exception {
				
		// The link is returned as found, without URL-decoding.
		return LastPage(url_,kNextRegExPattern);
	}

	public void GetURLsFromPage(String page_, ArrayList url_, HashSet urlSet_, String host_) throws Exception {
		
		GetURLs(url_,urlSet_,page_,kRegExPattern,"ISO-8859-1");
	}

	public boolean IsLastPage(int offset_, String page_, String host_, boolean lastHref_) throws Exception {
		
		return IsLastPage(offset_,page_)||!lastHref_;
	}

	/**
	 * Offsets other than 0 give just the host URL, with no query.
	 */
	public URL GetQueryURL(String userQuery_, int offset_, String host_) throws MalformedURLException, UnsupportedEncodingException {

		String query = "";

		query = URLEncoder.encode(userQuery_, "ISO-8859-1");
		
		String urlString = "http://busca.aonde.com/";
		
		if (offset_ == 0)
			urlString += "?keys=link%3A"+query;	
									
		return new URL(urlString);

	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String seName_) {
		
		if(seName_==null){
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
					
			return mImage;			
		}
		
		// Every non-null name maps to the same icon file, which is loaded once per name and cached
		// in mImageObjects.
		ImageIcon imIcon = (ImageIcon)mImageObjects.get(seName_);
		if(imIcon==null){
			imIcon = GetImageIcon(Aonde.kImagePath);
			mImageObjects.put(seName_,imIcon);
		}
		return imIcon;
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	/**
	 * Uses only the first match, cleaned by GetSearchResults and parsed as a decimal; text that is
	 * not a plain number makes parseInt throw, and no match gives 0.
	 */
	public int ExtractResultsFromPage(String page_, String url_) throws Exception {

		boolean found = false;
		Matcher m = kNoResultsRegExPattern.matcher(page_);
		String noOfResults = new String("");
		
		if(m.find()){

			 found = true;
			 noOfResults = m.group(1);
		}
		noOfResults = GetSearchResults(noOfResults);
		
		if (found)
			return Integer.parseInt(noOfResults,10);
		else return 0;
	}

	/**
	 * Built once from the keys of mImagePaths, which hold only kName.
	 */
	public ArrayList GetSubSearchEngineList() {
		
		if(mSubSearchEngineList==null){
			
			mSubSearchEngineList = new ArrayList();
			
			Enumeration enumeration = mImagePaths.keys();
			while(enumeration.hasMoreElements())
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String seName_) {
		return kName;
	}

	public boolean IsUpdateAvailable(){
		return true;
	}

	public URL GetQueryURL(String userQuery_, int offset_, String host_,Object optionalParemeter) {
		return null;
	}

	/**
	 * seParameters_ and host_ are not read. If ISO-8859-1 is unsupported, the raw query goes into
	 * the URL.
	 */
	public URL GetQuery(String userQuery, String host_, HashMap seParameters_, int offset_) throws MalformedURLException {

		String query = null;
		
		try {
			
			query = URLEncoder.encode(userQuery, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			
			query = userQuery;
		}
		
		String urlStr = "http://busca.aonde.com/";
		
		if (offset_ == 0)
			urlStr += "?keys="+query;

		return new URL(urlStr.toString());
	}
	
	/**
	 * Returns the widget parameters for the search using the corresponding international
	 * search engine.
	 */
	public HashMap GetQueryParameters(String url_) {
		
		// Returns a new empty map on each call, matching GetMaxParameterIndex of 0.
		return new HashMap();
	}
	
	public String GetParameterDescription(String seName_, int index_){
		
		return "";
	}
		
	public String GetValueDescription(String seName_, int index_, int valueIndex_){
		
		return "";
	}
	
	public int GetMaxParameterIndex(){
		return 0;
	}
	
	/**
	 * Returns an array representing the parameter groupings from the ui.
	 * For example: if there will be two select boxes and three radio boxes
	 * it will be returned {0,0,1,1,1} -> 0-select boxes, 1-radio boxes
	 */
	public int[] GetParameterType(int parameterIndex_){
		
		return null;
	}
	public void BuildSEParameters(){
	}
}
