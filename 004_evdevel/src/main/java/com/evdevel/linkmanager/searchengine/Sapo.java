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
 * 
 * Class that implements Sapo search engine
 * 
 */
public class Sapo extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{
	/**
	 * Path to Sapo image icon
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/sapo.gif";

	/**
	 * Regular expression used to find URLs in search result page
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<li\\s+id=\"result_\\d+\"[^>]*?>\\s+<h3\\s+class=\"title\"\\s*>.*?<a.*?href=\"(.*?)\"\\s+id=\"[^>]*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Regular expression used to find next result page in search result page
	 */
	private static Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"[^>]*?>seguinte", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Regular expression used to find the number of results in search result page
	 */
	private static Pattern mNoResultsPattern = Pattern.compile("Resultados\\s+\\d+\\-\\d+\\s+de\\s+<span\\s+class=\"high\">(.*?)</span>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Image instance of Sapo image icon
	 */
	private static ImageIcon mImage;

	/**
	 * The list of subsearch engines that can be attached to this search engine
	 */
	private static ArrayList mSubSearchEngineList;

	/**
	 * Image paths for subsearch engines
	 */
	private static Hashtable mImagePaths;

	/**
	 * ImageIcon objects for subsearch engines
	 */
	private static Hashtable mImageObjects;

	/**
	 * Search Engine's available languages Codes
	 */
	private ArrayList mSELang;

	/**
	 * Search Engine's available countries Codes
	 */
	private ArrayList mSECntr;

	/**
	 * Creates a new Sapo object
	 */
	public Sapo()
	{
		// Initialize images for sub search engines
		mImagePaths = new Hashtable();
		// These maps are static but every constructor replaces them, so creating another Sapo
		// discards the icons cached so far for all instances.
		mImageObjects = new Hashtable();

		// Put Sapo logo
		mImagePaths.put("Sapo", kImagePath);
	}

	/**
	 * Returns the URL for next page given current page
	 * 
	 * @param page1
	 *            page content
	 * @param page2
	 *            page relative path
	 * @return next result page URL
	 * @see ISearchEngine#GetNext(java.lang.String, java.lang.String)
	 */
	public String GetNext(String page1, String page2) throws Exception
	{

		// Because the pattern starts with a greedy "<html.*", it picks the last href on the page
		// that is followed by the text "seguinte". page2 is not used.
		return GetNextWithPrefix("http://pesquisa.sapo.pt", LastPage(page1, kNextRegExPattern));
	}

	/** 
	 * Extracts the result links from the page and adds them to the given list
	 * 
	 * @see ISearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, 
     *   java.lang.String)
	 */
	public void GetURLsFromPage(String page1, ArrayList arArgURLs, HashSet arOutURLs, String en)
			throws Exception
	{
		// Captures the href of each result title link: an li with id "result_N" that holds an h3
		// of class "title".
		GetURLs(arArgURLs, arOutURLs, page1, kRegExPattern, "UTF-8");
	}

	/**
	 * Determines if it's the last result page in search result
	 * 
	 * @param index
	 *            page index
	 * @param page1
	 *            page content
	 * @param URL
	 *            page address
	 * @param isLastPage
	 *            the flag that indicates if it's the last page of search
	 *            results Returns the true in case last page or false otherwise
	 * 
	 * @see ISearchEngine#IsLastPage(int, java.lang.String, java.lang.String,
     *   boolean)
	 */
	public boolean IsLastPage(int index, String page1, String URL, boolean isLastPage)
			throws Exception
	{
		// The flag is read as "a next page exists", so false ends paging even when the inherited
		// check would continue.
		return (IsLastPage(index, page1) || (isLastPage == false));
	}

	/**
	 * Given the value represented by index, language and a keyword generate and
	 * return the associated URL for Sapo search engine
	 * 
	 * @param index
	 *            results page index
	 * @param keyword
	 *            search wanted information
	 * @param lang
	 *            the language where the search is being performed
	 * @return query URL
	 * @see ISearchEngine#GetQueryURL(java.lang.String, int,
   *    java.lang.String)
	 */
	public java.net.URL GetQueryURL(String keyword, int index, String lang)
			throws java.net.MalformedURLException, UnsupportedEncodingException
	{
		String query = "";
		String strQuery = "http://pesquisa.sapo.pt";
		
			query = URLEncoder.encode(keyword, "UTF-8");
			// Only page 0 gets a query string; any other index yields the bare host URL. "link%3A"
			// is the URL-encoded "link:" operator.
			if (index == 0)
			{
				strQuery += "/?barra=resumo&format=html&limit=10&location=pt&q=link%3A" + query + "&st=web";
			}
	
		return new java.net.URL(strQuery);
	}

	/**
	 * Returns the name of this search engine
	 * 
	 * @see ISearchEngine#GetName()
	 */
	public String GetName()
	{
		return "Sapo";
	}

	/**
	 * Gets a image representing this search engine
	 * 
	 * @param specifier
	 *            particular objects of the search engine
	 * @return <code>ImageIcon</code> object instance associated with the search
	 *         engine.
	 * @see ISearchEngine#GetImage(java.lang.String)
	 */
	public javax.swing.ImageIcon GetImage(String specifier)
	{
		if (specifier == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}

		// Only "Sapo" is ever put in mImagePaths, so any other specifier looks up a null path.
		String path = (String) mImagePaths.get(specifier);
		ImageIcon icon = (ImageIcon) mImageObjects.get(specifier);

		if (icon == null)
		{
			icon = GetImageIcon(path);
			// Hashtable rejects null values, so this line requires GetImageIcon to return an icon.
			mImageObjects.put(specifier, icon);
		}

		return icon;
	}

	/**
	 * Returns the encoding used by Sapo server
	 * 
	 * @see ISearchEngine#GetEncoding()
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}

	/**
	 * Extracts the number of results for the current search
	 * 
	 * @throws Exception
	 * @see ISearchEngine#ExtractResultsFromPage(java.lang.String, java.lang.String)
	 */
	public int ExtractResultsFromPage(String sCode, String sPage) throws Exception
	{
		Matcher matcher = mNoResultsPattern.matcher(sCode);
		String sResults = new String("");
		boolean found = false;

		if (matcher.find())
		{
			found = true;
			sResults = matcher.group(1);
		}

		// GetSearchResults runs even without a match, but its result is parsed only when the
		// pattern matched. parseInt throws NumberFormatException unless the cleaned text is a
		// plain decimal within int range.
		sResults = GetSearchResults(sResults);
		if (found)
		{
			return (Integer.parseInt(sResults, 10));
		}

		return 0;
	}

	/**
	 * Returns the subsearch engine list
	 * 
	 * @return ArrayList object instance containing the subsearch engine list
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths at the first call and shared afterwards; later
		// constructor runs do not refresh it.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enum1 = mImagePaths.keys();

			while (enum1.hasMoreElements())
			{
				mSubSearchEngineList.add(enum1.nextElement());
			}

		}

		return mSubSearchEngineList;
	}

	/**
	 * Provides the user friendly display name for this search engine. This name
	 * will be used inside the GUI.
	 * 
	 * @param specifier
	 *            sub-Search Engine specifier
	 * @return The search engine user friendly name
	 */
	public String GetDisplayName(String specifier)
	{
		return "Sapo";
	}

	/**
	 * Checks if a update for this search engine is available
	 * 
	 * @return <code>true</code> if a update is available, <code>false</code>
	 *         otherwise
	 * @see ISearchEngine#IsUpdateAvailable()
	 */
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	/**
	 * Not implemented for this search engine; always returns null
	 */
	public java.net.URL GetQueryURL(String keyword, int index, String language, Object param)
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.evdevel.linkmanager.searchengine.ISearchEngine#GetQuery(java.lang
	 * .String, java.lang.String, java.util.HashMap, int)
	 */
	public java.net.URL GetQuery(String keyword, String keywordSpecifier, HashMap seParams,
			int ContentType) throws MalformedURLException
	{
		String query = null;
		try {
			// If encoding fails, the raw keyword is used as it is.
			query = URLEncoder.encode(keyword, "UTF-8");
		} catch (Exception e) {
		}
		if (query == null)
			query = keyword;
		// URLEncoder writes spaces as '+' and a literal '+' as "%2B", so only spaces change here.
		// For example, "a b+c" encodes to "a+b%2Bc" and then becomes "a%20b%2Bc".
		query = query.replaceAll("[+]", "%20");// replace space with %20 not +
		String strQuery = "http://pesquisa.sapo.pt";
			strQuery += "/?barra=resumo&format=html&limit=10&location=pt&q=" + query;
	        // seParams must not be null. Language search takes precedence over country search;
	        // with neither flag set, or no parameter at all, the scope is "web".
	        SELangCountryParam selc = (SELangCountryParam)seParams.get(LANG_SEARCH);
		    if (selc != null && selc.GetSearchInLanguage()==true) {
		        strQuery += "&st=pt";
		    } else if (selc != null && selc.GetSearchInCountry()==true) {
		        strQuery += "&st=local";
		    } else strQuery+="&st=web";
	
		return new java.net.URL(strQuery);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryParameters
	 * (java.lang.String)
	 */
	public HashMap GetQueryParameters(String keywordSpecifier)
	{
		return new HashMap();
	}

	public String GetParameterDescription(String keywordSpecifier, int parameter)
	{
		return "";
	}

	public String GetValueDescription(String keywordSpecifier, int parameter, int value)
	{
		return "";
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int index)
	{
		return null;
	}

	public void BuildSEParameters()
	{
	}

	public ArrayList GetCountries()
	{
		// The country and language lists are built lazily per instance, and the same list is
		// returned on later calls, so changes a caller makes to it persist.
		if (mSECntr != null)
			return mSECntr;
		mSECntr = new ArrayList();
		mSECntr.add("pt");
		return mSECntr;
	}

	/**
	 * Gets the Languages that the current Search Engine implements
	 *
	 * @return <code>ArrayList</code> object instance containing the language
	 *         codes
	 * @see ISearchEngine#GetLanguages()
	 */
	public ArrayList GetLanguages()
	{
		
		if (mSELang != null)
			return mSELang;
		mSELang = new ArrayList();
		mSELang.add("pt");
		return mSELang;
	}

	public String GetDisplayCountryString(String iso)
	{
		return GetDisplayCountryStringSE(iso);
	}

	/**
	 * Gets the display name of the given language code
	 *
	 * @return <code>String</code> object instance representing the language
	 *         display name
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayLanguageString(java.lang.String)
	 */
	public String GetDisplayLanguageString(String iso)
	{
		return GetDisplayLanguageStringSE(iso);
	}


	public URL GetSearchTargetQuery(String sTarget) throws MalformedURLException
	{
		String strTarget = sTarget;
		// sTarget is appended without encoding, so it must already be URL-safe. "site%3A" is the
		// encoded "site:" operator.
		String strQuery = "http://pesquisa.sapo.pt/?barra=resumo&format=html&limit=10&location=pt&st=web&q=site%3A" +strTarget;

		return new URL(strQuery);
	}
}
