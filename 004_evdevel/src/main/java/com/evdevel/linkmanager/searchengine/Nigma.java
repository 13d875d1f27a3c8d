/*
 * Builds query URLs for the Nigma engine and pulls result links from its pages. GetQueryURL issues
 * a link: search with fixed option flags. GetQuery assembles a keyword search from a parameter
 * map: a term style, an optional site filter, and a language from an SELangCountryParam. Both page
 * by a startpos offset of ten results per page, and neither a next-page link nor a hit count is
 * read from the HTML. Icons and the sub-engine list live in static tables shared across instances,
 * and each constructor resets the icon tables.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Nigma extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry
{

	/**
	 * Replaces the static icon tables and registers the single sub-engine Nigma with its gif path.
	 */
	public Nigma()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Nigma", kImagePath);
	}
	
	
	
	public String GetDisplayName(String keywordDisplayString)
	{
		return "Nigma";
	}

	
	/**
	 * The link: operator is sent already encoded as link%3A, followed by the encoded keyword.
	 * startpos is pageNr*10, so page 2 asks from result 20. Language is fixed to all here.
	 */
	public URL GetQueryURL(String keyword ,int pageNr, String nextUri) throws MalformedURLException, UnsupportedEncodingException
	{
		String urlString;
		urlString = URLEncoder.encode(keyword, "UTF-8");
		String URLString = mSEURL + "/index.php?s=" + "link%3A" + urlString+ "&t=web&yn=1&gl=1&rm=1&ms=1&av=1&yh=1&ap=1" + "&nm=1&lang=all&docs_on_page=10&" + "startpos=" + pageNr*10;
		
		return  new URL(URLString);
	}


	
	/**
	 * Returns -1 for every page; no hit total is extracted.
	 */
	public int ExtractResultsFromPage(String sourcePage, String nextURI) throws Exception {
		return -1;
	}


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
	 * No next link is scraped, so this returns null; both query builders page by startpos.
	 */
	public String GetNext(String nextPageHTML, String nextURI) throws Exception {
		return null;
	}


	public void GetURLsFromPage(String nextPage, ArrayList aUrlArray, HashSet aAllUrl, String nextURI) throws Exception 
	{
		GetURLs(aUrlArray, aAllUrl, nextPage, kRegExPattern, "UTF-8");
	}


	/**
	 * Returns false only for an empty page.
	 */
	public boolean IsLastPage(int pageNr, String nextPageHTML, String nextURI, boolean isEmptyPage) throws Exception 
	{
		return !isEmptyPage;
	}

	
	public String GetName()
	{
		return "Nigma";
	}


	/**
	 * A null name returns the main icon, loaded once into the static mImage. Any other name is
	 * cached per name in mImageObjects, using the path registered in mImagePaths.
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
	
	
	public URL GetQueryURL(String keyword, int pageNr, String nextUri, Object parameter)
	{
		return null;
	}


	
	/**
	 * The language parameter is read under LANG_SEARCH. If it is absent or its search-in-language
	 * flag is off, lang=all is sent; otherwise its language code is used. Example: page 1 with no
	 * ZERO entry and language uk gives ...docs_on_page=10&startpos=10&s=kw&lang=uk.
	 */
	public URL GetQuery(String keyword, String siteDomain, HashMap seParams, int pageNr) throws MalformedURLException {
		
		String keyWord;
		
		SELangCountryParam langCountryParam = (SELangCountryParam)seParams.get(Nigma.LANG_SEARCH);
		
		try {
			keyWord = URLEncoder.encode(keyword, GetEncoding());
		} catch (UnsupportedEncodingException e1) {
			keyWord = keyword;
		}
		String URLString = mSEURL + "/index.php?" + "t=web&yn=1&gl=1&rm=1&ms=1&yh=1&av=1&ap=1&nm=1&docs_on_page=10&" + "startpos=" + pageNr * 10;
		URLString += GetExtraQuery(keyWord, seParams);
		
		
		if( (langCountryParam != null) && langCountryParam.GetSearchInLanguage()) 
			URLString += "&lang=" + langCountryParam.GetSearchLanguage();
		else
			URLString += "&lang=all";
		
		
		return  new URL(URLString);
	}
	
	
	/**
	 * Without a ZERO entry the keyword goes into s as is. ZERO case 1 wraps it in encoded double
	 * quotes (%22kw%22), case 2 in parentheses, and case 3 puts a minus in front. ONE is read
	 * without a null check once ZERO is present. Only its index 0 appends +site%3A with the
	 * trimmed text, so any other index adds no filter.
	 */
	private String GetExtraQuery( String keyWord, HashMap seParams)
	{
		SEParameter paramZero = (SEParameter)seParams.get(ZERO);
		if( paramZero == null ) {
			return "&s=" + keyWord;
		}		
		StringBuffer  extraStrBuff = new StringBuffer();
	
		switch(paramZero.GetSelectedIndex()) 
		{
			case 0:
				extraStrBuff.append("&s=" + keyWord);
				break;
			case 1:
				extraStrBuff.append("&s=%22" + keyWord + "%22");					
				break;
			case 2:
				extraStrBuff.append("&s=(" + keyWord + ")");					
				break;
			case 3:
				extraStrBuff.append("&s=-" + keyWord );					
				break;
		}
		
		SEParameter paramOne = (SEParameter)seParams.get(ONE);
	
		switch(paramOne.GetSelectedIndex()) 
		{
			case 0:
				extraStrBuff.append("+site%3A" + paramOne.GetParamText().trim());
				break;
		}
		
		return extraStrBuff.toString();
	}

	/**
	 * Built on the first call and reused after that; engineName is not used.
	 */
	public HashMap GetQueryParameters(String engineName) {
		if( mSEParameters == null ) {
			BuildSEParameters();
		}
		return mSEParameters;
	}

	
	/**
	 * Only two labels exist: index 0 is the term style and index 1 is the domain filter. paramID
	 * is not used, and other indices return null.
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
				                   "google.domain.filter");

			default:
				return null;
		}
	}
	
	
	
	/**
	 * For parameter 0, index 1 labels exact phrase and index 2 any word, the same order as the
	 * cases in GetExtraQuery. Unmatched indices return null.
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
						                   "exact.phrase");
				
					case 2:
						return Message.Arg(
						                   GetResourceBundle(),
						                   "any.word");
				
					case 3:				
						return Message.Arg(
						                   GetResourceBundle(),
						                   "none.of.words");
				
	
					default:
						return null;
				}
			
			case 1:
				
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
		return 2;
	}


	public int[] GetParameterType(int index) {
		
		switch (index)
		{
			case 0:
				return new int[] {0, 1};
			case 1:
				return new int[] {1, 0, 2};
			default:
				return null;
		}
		
	}




	

	
	
	/**
	 * Gives ZERO four value keys and ONE two, matching the two parameters counted by
	 * GetMaxParameterIndex.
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
		
		mSEParameters.put(ONE, templateList);
		
	}


	/**
	 * Returns null; only GetLanguages supplies a list.
	 */
	public ArrayList GetCountries() {
		return null;
	}


	/**
	 * Builds a per-instance list of three language codes on first call, then returns the cached
	 * list.
	 */
	public ArrayList GetLanguages() {
		
		if( mLanguages != null )
			return mLanguages;
		
		mLanguages = new ArrayList();
		
		mLanguages.add("ru");
		mLanguages.add("en");
		mLanguages.add("uk");
		
		return mLanguages;
	}


	public String GetDisplayCountryString(String countryCode) 
	{
		return GetDisplayCountryStringSE(countryCode);
	}



	public String GetDisplayLanguageString(String langCode) 
	{
		return GetDisplayLanguageStringSE(langCode);
	}
	
	
	private String mSEURL = "http://nigma.ru";
		
	/**
	 * Group 1 is the href of the first target="_blank" anchor inside a snippet_title div that
	 * opens a numbered li. Tags between the div and the anchor are skipped, and [^"]*? keeps the
	 * capture inside the quotes.
	 */
	private final static Pattern kRegExPattern = Pattern.compile("<li value=\"\\d+\"[^>]*?>\\s+<div\\s+class=\"snippet_title\">(?:\\s*<[^>]*?>)*\\s*<a\\s+target=\"_blank\"\\s+href=\"([^\"]*?)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);	

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/nigma.gif";
	
	private static ImageIcon mImage;
	
	private static ArrayList mSubSearchEngineList;
	
	private static Hashtable mImagePaths;
	
	private HashMap mSEParameters;
	
	private static Hashtable mImageObjects;
	
	/**
	 * Per instance, unlike the static icon tables.
	 */
	private ArrayList mLanguages;	
	
	
}
