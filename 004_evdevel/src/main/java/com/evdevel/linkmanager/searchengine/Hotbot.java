package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Hotbot extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{
	private static final String	kName			= "Hotbot";

	private static final String	kEncoding		= "UTF-8";

	private static final String	kImagePath		= "com/evdevel/linkmanager/searchengine/hotbot.gif";

	/**
	 * Result URLs come from the quoted argument of the onmouseover "return sb('...')" handler, not
	 * from the anchor href.
	 */
	private static final Pattern	kRegExPattern	= Pattern.compile("onmouseover=\"return\\s+sb\\('(.*?)'\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The greedy <html.* prefix makes this pick the last href on the page whose link text is Next,
	 * either bare or wrapped in <strong>.
	 */
	private static final Pattern	kNextRegExPattern	= Pattern.compile("<html.*<a\\s+href\\s*=\\s*\"(.*?)\">(?:\\s+|<strong>)Next(?:\\s+|</strong>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
	/**
	 * Group 1 is what follows 'Showing Results 1 - N' and one more token, e.g. '(Showing Results 1
	 * - 10 of 1,234)' gives '1,234'; only pages whose range starts at 1 match.
	 */
	private static final Pattern	mExtractPattern	= Pattern.compile("[(]Showing\\s+Results\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)[)]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
	private static ImageIcon	mImage			= null;

	private static ArrayList	mSubSearchEngineList	= null;

	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private HashMap mSEParameters;
	private ArrayList mCountries;
	/**
	 * Country code of the last country search on this instance; while it is non-null, GetNext uses
	 * the alternate next-link pattern.
	 */
	private	String mLang;
    
    public Hotbot() {
        // Each construction replaces the shared static tables, which drops icons cached by earlier
        // instances.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Hotbot", kImagePath);
    }

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetNext(java.lang.String, java.lang.String)
	 */
	public String GetNext(String body, String domain) throws Exception
	{
		// The pattern comes from GetNextRegExPattern, so it depends on whether a country search
		// has set mLang.
		return GetNextWithPrefix("http://www.hotbot.com/", LastPage(body, GetNextRegExPattern()));
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.util.HashSet, java.lang.String)
	 */
	public void GetURLsFromPage(String body, ArrayList URLs, HashSet Unique, String domain) throws Exception
	{
		GetURLs(URLs, Unique, body, GetRexExPattern(), kEncoding);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsLastPage(int, java.lang.String, java.lang.String, boolean)
	 */
	public boolean IsLastPage(int nPagesSoFar, String body, String domain, boolean response) throws Exception
	{
		return IsLastPage(nPagesSoFar, body) || !response;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String)
	 */
	public java.net.URL GetQueryURL(String domain, int option, String domain_prefix) throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
	{
		domain = java.net.URLEncoder.encode(domain, kEncoding);

		String query = null;
		String linkdomPrefix = "linkdomain:";
		
		try
		{
			linkdomPrefix = java.net.URLEncoder.encode(linkdomPrefix, kEncoding);
		}
		catch (Exception ex)
		{
			//ignore
		}
		// URLEncoder already turns the colon into %3A; this replace matters only when encoding
		// threw and the raw prefix was kept, so either way the prefix becomes 'linkdomain%3A'.
		linkdomPrefix = linkdomPrefix.replaceAll("\\:", "%3A");

		query = "http://www.hotbot.com/";
		// Only option 0 builds the search; other values give the bare host URL.
		if(option == 0)
		{
			query = query + "?query=" + linkdomPrefix + domain + "&ps=&loc=searchbox&tab=web&mode=search&currProv=yahoo";
		}
		java.net.URL q = new java.net.URL(query);

		return q;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
	 */
	public String GetName()
	{
		return(kName);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage(java.lang.String)
	 */
	public ImageIcon GetImage(String tag)
	{
		// A null tag uses the shared default icon; other tags look up their own path in
		// mImagePaths and cache the loaded icon per tag in mImageObjects.
		if (tag == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		String path = (String)mImagePaths.get(tag);
		ImageIcon ret_val = (ImageIcon)mImageObjects.get(tag);
		if (ret_val == null)
		{
			ret_val = GetImageIcon(path);
			mImageObjects.put(tag, ret_val);
		}
		return ret_val;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetEncoding()
	 */
	public String GetEncoding()
	{
		return kEncoding;
	}

	/**
	 * Extracts the total number of results reported on a result page.
	 * @param body - body of page to work with
	 * @param domain - searched domain
	 * @return - the number of results, or 0 if the page does not show it
	 */
	public int ExtractResultsFromPage(String body, String domain) throws Exception
	{
		//search for number of results
		Matcher resultsMatcher = mExtractPattern.matcher(body);
		String strResults = new String("");
		boolean bFound = false;
		
		// Only the first match is used; with no match the method returns 0 and the cleaned string
		// is ignored.
		if (resultsMatcher.find())
		{
			strResults = resultsMatcher.group(1);
			bFound = true;
		}
		strResults = GetSearchResults(strResults);
		
		return (bFound ? Integer.parseInt(strResults, 10) : 0);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumImagePaths = mImagePaths.keys();
			while (enumImagePaths.hasMoreElements())
			{
				Object aKey = enumImagePaths.nextElement();
				mSubSearchEngineList.add(aKey);
			}
		}
		return mSubSearchEngineList;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
	 */
	public String GetDisplayName(String nameTag)
	{
		return kName;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#IsUpdateAvailable()
	 */
	public boolean IsUpdateAvailable()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL(String keyword, int option, String domain_prefix, Object params)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQuery(java.lang.String, java.lang.String, java.util.HashMap, int)
	 */
	public URL GetQuery(String keyword, String country, HashMap SEParameters, int option) throws MalformedURLException
	{
		String domain = null;
		try
		{
			domain = java.net.URLEncoder.encode(keyword, kEncoding);
		}
		catch(java.io.UnsupportedEncodingException ex)
		{
			domain = keyword;
		}

		// The domain filter, if present, is stored under the ZERO key as an SEParameter whose
		// selected index chooses include or exclude.
		Object aParam = SEParameters.get(ZERO);
		SEParameter aZeroParam = null;
		if (aParam != null)
			aZeroParam = (SEParameter)aParam;

		SELangCountryParam aLangParam = (SELangCountryParam)SEParameters.get(LANG_SEARCH);

                String NewPageQuery = "http://www.hotbot.com/";
		if(option == 0)
		{
			NewPageQuery = NewPageQuery + "?query=" + domain + "&ps=&loc=searchbox&tab=web&mode=search&currProv=yahoo";

			// When the language/country setting is not a plain web search, its country code is
			// appended as &country= and kept in mLang, so that later next-page parsing on this
			// instance uses the alternate pattern.
			if (aLangParam != null)
			{
				if (!aLangParam.GetWebSearch())
				{
					String lang = aLangParam.GetSearchCountry();
					NewPageQuery = NewPageQuery + "&country=" + lang;
					//set it we can use it in parse methods
					mLang = lang;
				}
			}
	
			if (aZeroParam != null)
			{
				// Index 0 appends dfi= and index 1 appends dfe= with the trimmed filter text, and
				// other indexes add nothing; e.g. index 1 with ' example.com ' appends
				// '&dfe=example.com'.
				switch (aZeroParam.GetSelectedIndex())
				{
					//only this domain
					case 0:
						NewPageQuery = NewPageQuery + "&dfi=" + aZeroParam.GetParamText().trim();
						break;

					//not this domain
					case 1:
						NewPageQuery = NewPageQuery + "&dfe=" + aZeroParam.GetParamText().trim();
						break;

					default:
						break;
				}
			}
		}
	
		java.net.URL q = new URL(NewPageQuery);
		return q;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetQueryParameters(java.lang.String)
	 */
	public HashMap GetQueryParameters(String country)
	{
		// Built lazily: one list holding ZERO then ONE, stored under ZERO, which matches the drop
		// box and text field that GetParameterType describes.
		if (mSEParameters == null)
			BuildSEParameters();
		return mSEParameters;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterDescription(java.lang.String, int)
	 */
	public String GetParameterDescription(String param, int index)
	{
        // The same description is returned for every parameter and index, since the only parameter
        // is the domain filter.
        return Message.Arg(GetResourceBundle(), ISearchKeyword.kDomainFilter);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetValueDescription(java.lang.String, int, int)
	 */
	public String GetValueDescription(String param, int index, int value)
	{
		// Value indexes mirror the switch in GetQuery: 0 means only this domain and 1 means not
		// this domain; other values return null.
		switch (value)
		{
			case 0:
                                return Message.Arg(GetResourceBundle(), ISearchKeyword.kOnly);

			case 1:
                                return Message.Arg(GetResourceBundle(), ISearchKeyword.kDont);
			
			default:
				return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetParameterType(int)
	 */
	public int[] GetParameterType(int index)
	{
		//a drop box, a label and a text field
		int[] type = new int[3];
		type[0] = ISearchKeyword.kDrop;
		type[1] = ISearchKeyword.kLabel;
		type[2] = ISearchKeyword.kText;
		return type;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#BuildSEParameters()
	 */
	public void BuildSEParameters()
	{
		// Each call replaces any existing map.
		mSEParameters = new HashMap();
		ArrayList params = new ArrayList();
                
		//First is the drop box
		params.add(ZERO);

		//This is the special search words
		params.add(ONE);

		mSEParameters.put(ZERO, params);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetMaxParameterIndex()
	 */
	public int GetMaxParameterIndex()
	{
		return 1;
	}

	public ArrayList GetCountries()
	{
		// Country codes offered for country searches; the list is built on the first call and
		// reused afterwards.
		final String cntr[] = { "uk", "de", "fr", "nl" };
		
		if (mCountries == null)
		{
			mCountries = new ArrayList();
			for (int i = 0; i < cntr.length; i++)
				mCountries.add(cntr[i]);
		}
		return mCountries;
	}

	public ArrayList GetLanguages()
	{
		// No language list is offered; callers receive null.
		return null;
	}

	private static Pattern	mNextRegExUK = null;
	private	Pattern	GetNextRegExUKPattern()
	{
		if (mNextRegExUK == null)
		{
			// Compiled on first use and shared by all instances; it takes the last href before
			// Forward, Suivant, Verder or Next, optionally with class nav, so pages in those
			// languages also yield a next link.
			mNextRegExUK = Pattern.compile("<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>(?:Forward|Suivant|Verder|\\s*Next)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExUK;
	}

	private	Pattern	GetNextRegExPattern()
	{
		// With no country search recorded, the default Next pattern is used.
		if (mLang == null)
			return kNextRegExPattern;
		
		return GetNextRegExUKPattern();
	}

	private Pattern	GetRexExPattern()
	{
		return kRegExPattern;
	}

	public String GetDisplayCountryString(String displayTag)
	{
		return GetDisplayCountryStringSE(displayTag);
	}

	public String GetDisplayLanguageString(String displayTag)
	{
		return GetDisplayLanguageStringSE(displayTag);
	}

	public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
		// Only the site: prefix is encoded and the domain is inserted as given, so the caller must
		// pass URL-safe text.
		String badHotbot = "http://www.hotbot.com/?query=site%3A" + domain + "&ps=&loc=searchbox&tab=web&mode=search&currProv=yahoo";
		return new URL(badHotbot );
	}
	
}
