/*
 * Adapts a single search site to the engine framework: it builds the query address, then parses
 * each returned HTML page for result links, the total hit count and the next-page link.
 * ExtractURLsFromPage saves the parsed next-page address in mNextPageURL. GetQueryURL returns that
 * saved address for every page number other than zero, so later pages depend on the previous page
 * having been parsed first. The three regular expressions are compiled lazily into static fields
 * that all instances share. Icons are cached per country key, and every one is loaded from the
 * same image path.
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

public class Paisvasco extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	
	/**
	 * Step for the posicion offset in GetQueryURLForPageN: page 3 gives (3-1)*10 = 20.
	 */
	private static final int kDefaultResultsPerPage=10;
	// regular expressions used to extract information from the result page
	private static final String kName="\u0020Paisvasco";
	private static final String kImagePath="com/evdevel/awebrank/searchengine/paisvasco.gif";
	/**
	 * Group 1 is the single-quoted href of each result title anchor; GetURLsFromPage hands the
	 * pattern to GetURLs.
	 */
	private static final String kRegEx="class='webtitle'><B><A\\s+href='(.*?)'\\s+target='_blank'>";
	private static Pattern mRegEx; 
	/**
	 * The leading "<html.*" is greedy under DOTALL, so it runs as far as possible and the group
	 * captures the last "&gt;&gt; próximas" link on the page, not the first.
	 */
	private static final String kNextRegEx="<html.*href='(.*?)'>&gt;&gt;\\s+pr&oacute;ximas";	
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is the bold text after "de un total de"; for example "de un total de <B>1.234</B>"
	 * gives "1.234" before GetSearchResults processes it.
	 */
	private static final String kNoResultsRegEx="de\\s+un\\s+total\\s+de\\s+<B>(.*?)</B>";
	private static Pattern mNoResultsRegEx;
	private static final String kSEURL="http://www.paisvasco.com/";
	
	/**
	 * Registers one sub-engine under the key "Paisvasco"; the property getters below look up
	 * mProperties by that key.
	 */
	public Paisvasco()
	{		
		// add the only sub search engine.
		AddSubSearchEngine("Paisvasco",kImagePath,"es","es",false,false,"gen");
	}
	
	public String GetDisplayName(String aSearchEngine)
	{
		return "Paisvasco";
	}

	public String GetCategory(String aSearchEngine)
	{ 
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop=mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	// add here all sub-search engine names in this search engine.
	public ArrayList GetSubSearchEngineList()
	{		
		// Built once from the mImagePaths keys and then cached, so sub-engines added after the
		// first call are not included.
		if (mSubSearchEngineList==null)
		{
			mSubSearchEngineList=new ArrayList();
			Enumeration en=mImagePaths.keys();
			while(en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}			
		return mSubSearchEngineList;
	}

	/*
	 * returns the results which correspond to the page number. 10 results on a page is suppose by default
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Starts from the page-0 address so the offset is added to the base query and not to a
		// stored next-page link.
		URL url=GetQueryURL(aQuery,0,aCountry);
		if (url==null)
			return null;

		// Page 1, page 0 and negative numbers all return the base address unchanged.
		if (aPageNumber<=1)//1 is usually good
			return url;
		String str=url.toString();
		str+="&posicion="+(aPageNumber-1)*kDefaultResultsPerPage;
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
		String query= URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url=kSEURL;
		// Only page 0 builds the address from the query; any other value reuses mNextPageURL,
		// which the last ExtractURLsFromPage call set.
		if (aPageNumber==0)
			url+="buscador/search.cgi?search="+ query; 
		else
			url=this.mNextPageURL;
		return new URL(url);
    }

	/*
	 * Extracts the number of results from the string page
	 * It uses the pattern from kNoResultsRegEx
	 * After search no results string will be extracted and cleaned up to get only numbers
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern=GetNoResultsRegExPattern();
		Matcher matcher=pattern.matcher(aPage);
		String noResults=null;
		// Only the first match counts; a page without the phrase reports "0".
		if (matcher.find()==true)
		{
			noResults=matcher.group(1);
			noResults=GetSearchResults(noResults);
			return noResults;
		}
		else
			return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult ,String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);		
		// Runs after the link scan; the next GetQueryURL call with a nonzero page reads this
		// stored address.
		mNextPageURL=this.GetNext(aPage, aSEName);
		// Passing true for aNewResults leaves the decision to the base IsLastPage, which uses the
		// result count and the next address.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName,true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		String next=LastPage(aPage,GetNextRegExPattern());
		// Each space in the link is escaped on its own before the buscador/ prefix is added.
		next=next.replaceAll(" ", "%20");

		return GetNextWithPrefix(kSEURL+"buscador/",next);
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// True when the base check reports the last page, or when the caller reports no new
		// results.
		return IsLastPage(aResultSize,aNextPageURL) || !aNewResults;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses one shared icon; each other key gets its own cached icon, loaded
		// from the same path.
		if (aCountry==null)
		{
			if (mImage==null)
				mImage=GetImageIcon(kImagePath);
			return mImage;
		}
		ImageIcon image=mImageObjects.get(aCountry);
		if (image==null)
		{
			image=GetImageIcon(kImagePath);
			mImageObjects.put(aCountry,image);
		}
		return image;	
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String aSubSearchEngineName)
	{
		// Null only for the exact name "Google"; every other name, including this engine's key,
		// gets an empty string.
		if(aSubSearchEngineName.equals("Google"))
			return null;
		else
			return "";
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}
	
	private Pattern GetRegExPattern()
	{
		// Compiled on first use and kept in a static field; case-insensitive, and DOTALL so that
		// tags may span lines.
		if (mRegEx==null)
			mRegEx=Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx==null)
			mNextRegEx=Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx==null)
			mNoResultsRegEx=Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNoResultsRegEx;
	}
}
