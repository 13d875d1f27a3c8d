/*
 * Adapts one site, with one sub-engine, to the shared search framework; its getters read the
 * inherited mProperties and mImagePaths tables under the sub-engine name. A search runs as a loop.
 * GetQueryURL builds the first-page address from the encoded query. ExtractURLsFromPage collects
 * the result entries and stores the next-page link in the inherited mNextPageURL, and every later
 * GetQueryURL call returns that stored link. Both regular expressions are compiled once into
 * static fields and shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * UKPlus search engine class.
 */

public class UKPlus extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineParser
{    
	private final static String kName              = " UKPlus";  
	private final static String kImagePath         = "com/evdevel/awebrank/searchengine/ukplus.gif";
	/**
	 * Group 1 is the text between the opening and closing anchor tags, not the href value, which
	 * [^>]*? skips over; for example </p><span><a href="x">Example Title</a> yields Example Title.
	 */
	private final static String kRegEx = "</p><span><a\\s+href=\"[^>]*?>(.*?)</a>";
	private static Pattern mRegEx;
	
	/**
	 * The greedy <html.* backtracks from the end of the page, so group 1 is normally the quoted
	 * href just before the last Next link text; DOTALL lets both wildcards cross line breaks.
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx;
	
	private final static String kSEURL = "http://www.ukplus.co.uk";
	
	public UKPlus()
	{
		AddSubSearchEngine("UKPlus", kImagePath, "en", "uk", false, false, "gen");
	}
     
	public String GetDisplayName(String aSearchEngine)
	{
		return "UKPlus";
	}
	
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String aSearchEngine) 
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine) 
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	/**
	 * Built once from the keys of mImagePaths and then cached, so names added after the first call
	 * do not appear in the list.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	/**
	 * Page 0 builds the address from the query: "red shoes" encodes to red+shoes and gives the
	 * path /uk/red+shoes under kSEURL. Any other page number returns mNextPageURL, so
	 * ExtractURLsFromPage must have run on the previous page first; aCountry is not read.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
		String url = kSEURL;
		if(aPageNumber == 0){
			url = url+"/uk/"+query ;
		} else {
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
	/**
	 * URLs are collected before the next link is looked up, and the stored link is what the next
	 * GetQueryURL call returns; the list size and that link decide whether paging stops.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage( aPage, aResult, aSEName);
		mNextPageURL =  GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}	
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
	}
	
	/**
	 * Ignores the engine name and the new-results flag and delegates to the inherited two-argument
	 * check.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName(){
		return kName;
	}
	
	/**
	 * A null country uses one cached icon in mImage; any other country gets its own entry in
	 * mImageObjects, loaded from the same image path on its first request.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if(aCountry == null) {
			if(mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else {
			ImageIcon image = mImageObjects.get(aCountry);
			if(image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}

	public String GetEncoding(){
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	/**
	 * Compiled on first call into a static field, so every instance shares the one Pattern.
	 */
	private Pattern GetRegExPattern(){
		if (mRegEx == null) mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern(){
		if (mNextRegEx == null) mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
}
