/*
 * Builds Netsprint query URLs and scrapes its result pages with regular expressions. GetQueryURL
 * makes a link: query for a keyword. GetQuery instead builds a keyword search whose term field,
 * text placement and domain filter come from the SEParameter map that BuildSEParameters templates
 * and GetQueryParameters hands out. GetURLsFromPage collects result links, GetNext takes the
 * paging link and ExtractResultsFromPage reads the hit total. Icons and the sub-engine list sit in
 * static tables shared by every instance, and each constructor call replaces the two icon tables.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class Netsprint extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{

	/**
	 * Re-creates the static path and icon tables, so icons cached by earlier instances are
	 * dropped. The one entry maps the name Netsprint to the bundled gif.
	 */
	public Netsprint()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Netsprint", kImagePath);
	}
	
	
	
	public String GetDisplayName(String keywordDisplayString)
	{
		return "Netsprint";
	}

	
	/**
	 * Only page 0 gets the search path and query; for any other page the URL is the bare base
	 * address. Example: keyword "a b" encodes to a+b, giving
	 * .../serwis/search?fff=0&rpp=10&q=link:a+b.
	 */
	public URL GetQueryURL(String keyword ,int pageNr, String nextUri) throws MalformedURLException, UnsupportedEncodingException
	{
		String urlString;
		urlString = URLEncoder.encode(keyword, "UTF-8");
		String URLString = mSEURL;
		if( pageNr == 0 ) {
			URLString += "search?fff=0&rpp=10&q=link:" + urlString;
		}
		return  new URL(URLString);
	}


	
	/**
	 * Returns the total captured by kNoResultsRegEx, or 0 when the pattern does not occur. The
	 * capture goes through GetSearchResults before a base-10 parse; if anything non-numeric
	 * remains, parseInt throws NumberFormatException.
	 */
	public int ExtractResultsFromPage(String sourcePage, String nextURI) throws Exception {
		
		Matcher mtc = kNoResultsRegEx.matcher(sourcePage);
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
	 * Fills the static list from the keys of mImagePaths on the first call only. Later calls
	 * return that same list object, even after a constructor has replaced mImagePaths.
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


	/**
	 * The page goes through LastPage with kNextRegExPattern, and the result is joined to mSEURL by
	 * GetNextWithPrefix.
	 */
	public String GetNext(String nextPageHTML, String nextURI) throws Exception {
		return GetNextWithPrefix(mSEURL, LastPage(nextPageHTML, kNextRegExPattern));
	}


	public void GetURLsFromPage(String nextPage, ArrayList aUrlArray, HashSet aAllUrl, String nextURI) throws Exception 
	{
		GetURLs(aUrlArray, aAllUrl, nextPage, kRegExPattern, "UTF-8");
	}


	/**
	 * An empty next-page string marks the last page, but on page 0 a non-empty string throws
	 * instead. Otherwise the method returns false only when more HTML follows and the page was
	 * empty.
	 */
	public boolean IsLastPage(int pageNr, String nextPageHTML, String nextURI, boolean isEmptyPage) throws Exception 
	{
		boolean lastPage = (nextPageHTML.length() == 0);
		if( !lastPage && pageNr == 0) {
			throw new Exception("Empty result array.");
		}
		return lastPage || !isEmptyPage;
	}

	
	public String GetName()
	{
		return "Netsprint";
	}


	/**
	 * A null name returns the main icon, loaded once into the static mImage. A named sub-engine is
	 * cached per name in mImageObjects; a name not in mImagePaths gives GetImageIcon a null path.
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
			String path = (String)mImagePaths.get(subSearchEngine);
			ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngine);
			if( image == null ) {
				image = GetImageIcon(path);
				mImageObjects.put(subSearchEngine, image);
			}
			return image;
		}
	}
	
	
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	
	public String GetImageName(String subSearchEngine)
	{
		return (String)mImagePaths.get(subSearchEngine);
	}

	
	public boolean IsUpdateAvailable()
	{
		return true;
	}
	
	
	/**
	 * Returns null for every input.
	 */
	public URL GetQueryURL(String keyword, int pageNr, String nextUri, Object parameter)
	{
		return null;
	}


	
	/**
	 * Encodes the keyword with GetEncoding and keeps it raw if that charset is rejected. As in
	 * GetQueryURL, only page 0 adds the search path, and GetExtraQuery supplies the term and
	 * filter fields.
	 */
	public URL GetQuery(String keyword, String siteDomain, HashMap seParams, int pageNr) throws MalformedURLException {
		
		String keyWord;
		try {
			keyWord = URLEncoder.encode(keyword, GetEncoding());
		} catch (UnsupportedEncodingException e1) {
			keyWord = keyword;
		}
		String URLString = mSEURL;
		if( pageNr == 0 ) {
			URLString += "search?fff=0&format=-1&rpp=10";
			URLString += GetExtraQuery(keyWord, seParams);
		}
		return  new URL(URLString);
	}
	
	
	/**
	 * Without a ZERO entry the keyword is sent as plain q. Otherwise ZERO picks the field the
	 * keyword goes into, ONE the place value and TWO the domain filter. ONE and TWO are read
	 * without null checks, so callers supply all three. Example: indices 1, 2, 0 with text "
	 * example.com " give &any=kw&place=keywords&domain=example.com.
	 */
	private String GetExtraQuery( String keyWord, HashMap seParams)
	{
		SEParameter paramZero = (SEParameter)seParams.get(ZERO);
		if( paramZero == null ) {
			return "&q=" + keyWord;
		}		
		StringBuffer  extraStrBuff = new StringBuffer();
	
		switch(paramZero.GetSelectedIndex()) 
		{
			case 0:
				extraStrBuff.append("&all=" + keyWord);
				break;
			case 1:
				extraStrBuff.append("&any=" + keyWord);					
				break;
			case 2:
				extraStrBuff.append("&phrase=" + keyWord);					
				break;
			case 3:
				extraStrBuff.append("&without=" + keyWord);					
				break;
		}
		
		SEParameter paramOne = (SEParameter)seParams.get(ONE);
		switch(paramOne.GetSelectedIndex()) 
		{
			case 0:
				extraStrBuff.append("&place=");
				break;
			case 1:
				extraStrBuff.append("&place=title");					
				break;
			case 2:
				extraStrBuff.append("&place=keywords");					
				break;
			case 3:
				extraStrBuff.append("&place=link");					
				break;
		}
		
	
		SEParameter paramTwo = (SEParameter)seParams.get(TWO);
		switch(paramTwo.GetSelectedIndex()) 
		{
			case 0:
				extraStrBuff.append("&domain=" + paramTwo.GetParamText().trim());
				break;
			case 1:
				extraStrBuff.append("&domain=");
				break;
		}
		
		return extraStrBuff.toString();
	}

	/**
	 * Builds the map on first call and returns the same map after that; engineName is not used.
	 */
	public HashMap GetQueryParameters(String engineName) {
		if( mSEParameters == null ) {
			BuildSEParameters();
		}
		return mSEParameters;
	}



	/**
	 * Labels come from the resource bundle by index; paramID is not used, and indices past 2
	 * return null.
	 */
	public String GetParameterDescription(String paramID, int index) 
	{
		switch (index)
		{
			case 0:
				return Message.Arg(
				                   GetResourceBundle(),
				                   "search.using");
				
			case 1:

				return Message.Arg(
				                   GetResourceBundle(),
				                   "search.text.in");
				
			case 2:

				return Message.Arg(
				                   GetResourceBundle(),
				                   "google.domain.filter");
				

			default:
				return null;
		}
	}
	
	
	
	/**
	 * Any parameter or value index without a case returns null; paramID is not used.
	 */
	public String GetValueDescription(String paramID, int paramIndex, int valueIndex) {
		
		switch (paramIndex)
		{
			case 0:
				switch (valueIndex)
				{
					case 0:
						return Message.Arg(
						                   GetResourceBundle(),
						                   "all.words");
				
					case 1:
						return Message.Arg(
						                   GetResourceBundle(),
						                   "any.word");
				
					case 2:				
						return Message.Arg(
						                   GetResourceBundle(),
						                   "exact.phrase");
				
					case 3:				
						return Message.Arg(
						                   GetResourceBundle(),
						                   "none.of.words");
				
			
					default:
						return null;
				}
			case 1:
				switch (valueIndex)
				{
					case 0:
						return Message.Arg(
						                   GetResourceBundle(),
						                   "text.anywhere");
				
					case 1:
						return Message.Arg(
						                   GetResourceBundle(),
						                   "text.in.title");
				
					case 2:				
						return Message.Arg(
						                   GetResourceBundle(),
						                   "text.in.body");
				
					case 3:				
						return Message.Arg(
						                   GetResourceBundle(),
						                   "text.in.url");
				
			
					default:
						return null;
				}
			
			case 2:
				
				switch( valueIndex )
				{
					case 0:						
						return Message.Arg(
						                   GetResourceBundle(),
						                   "only");
					case 1:
						return Message.Arg(
						                   GetResourceBundle(),
						                   "dont");
					default:
						return null;
				}
			default:
				return null;
		}
			
	}



	
	public int GetMaxParameterIndex() {
		return 3;
	}


	public int[] GetParameterType(int index) {
		
		switch (index)
		{
			case 0:
				return new int[] {0, 1};
			case 1:
				return new int[] {0, 1};
			case 2:
				return new int[] {1, 0, 2};
			default:
				return null;
		}
		
	}




	

	
	
	/**
	 * Maps each parameter key to its list of value keys: four for ZERO and ONE, two for TWO and
	 * two under FOUR.
	 */
	public void BuildSEParameters() 
	{
		mSEParameters = new HashMap();
		
		ArrayList templateList = new ArrayList();
		
		templateList.add(ZERO);		
		templateList.add(ONE);
		templateList.add(TWO);
		templateList.add(THREE);
		
		mSEParameters.put(ZERO, templateList);
		
		templateList = new ArrayList();
		
		templateList.add(ZERO);		
		templateList.add(ONE);
		templateList.add(TWO);
		templateList.add(THREE);
		
		mSEParameters.put(ONE, templateList);
		
		templateList = new ArrayList();
		
		templateList.add(ZERO);		
		templateList.add(ONE);
		
		mSEParameters.put(TWO, templateList);
		
		templateList = new ArrayList();
		
		templateList.add(ZERO);		
		templateList.add(ONE);
		
		mSEParameters.put(FOUR, templateList);
		

	}


	/**
	 * Builds a site: query with targetDomain appended without URL encoding.
	 */
	public URL GetSearchTargetQuery(String targetDomain) throws MalformedURLException {
		return new URL("http://www.netsprint.pl/serwis/search?q=site%3A" + targetDomain);
	}

	private String mSEURL = "http://www.netsprint.pl/serwis/";
		
	/**
	 * Group 1 is the href of an anchor right after an h1 opening tag, allowing any number of
	 * target="_blank" attributes. The lazy capture stops at the first closing quote.
	 */
	private final static Pattern kRegExPattern = Pattern.compile("<h1>\\s*<A\\s+(?:target=\"_blank\"\\s+)*href=\"(.*?)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/netsprint.gif";
	/**
	 * The greedy .* after <html makes the match land on the last anchor whose text starts with
	 * Nast...pna, and group 1 is its href.
	 */
	private final static Pattern kNextRegExPattern = Pattern.compile("<html.*<a\\s+href=\"(.*?)\"\\s*>Nast\\S+pna", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage;
	
	private static ArrayList mSubSearchEngineList;
	
	private static Hashtable mImagePaths;
	
	/**
	 * Per instance, unlike the static tables around it; it stays null until GetQueryParameters
	 * first builds it.
	 */
	private HashMap mSEParameters;
	
	private static Hashtable mImageObjects;
	
	/**
	 * Group 1 is the total inside the strong tag that follows a two-number range. Example: "Wyniki
	 * 1 - 10 z <strong>352</strong>" captures 352.
	 */
	private final static Pattern kNoResultsRegEx = Pattern.compile("<span>\\s*Wyniki\\s+\\d+\\s*-\\s*\\d+\\s*z\\s*<strong>(.*?)</strong>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


	
}
