/*
 * Runs Yahoo Japan link-domain searches that take no user options. It builds a fixed linkdomain
 * query, then scrapes result links, the next-page link and the hit count from the returned HTML
 * using the same patterns and steps as YahooJapan, through the inherited helpers LastPage and
 * GetURLs. The parameter methods report an empty set, so no advanced query is built. Icons and the
 * sub-engine list sit in static fields shared by all instances.
 */
package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class YahooJapanDomainSearch extends SearchEngine implements
		ISearchEngine, ISearchTargets, ISearchEngineGroup
{
	/**
	 * Group 1 is the results block, so only entries inside it are scanned for links.
	 */
	private final static Pattern mOmitSponsoredRegExPattern = Pattern
			.compile("<html.*(?:<div\\s+id=\"(?:res|WS2m|web)\">|<div id=yschres>)(.*?)(?:</ol>|<div id=yschpg>|</ul>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final static Pattern mRegExPattern = Pattern
			.compile("(?:<ol>\\s*<li>|</li>\\s*<li>|<h3>)<a\\s+(?:class=\"yschttl\"\\s+)*href=\"(?:[^\"]*?(?:[/][*]\\-|&amp;followup=|\\d+[/][*][*]))*([^\"]*?)\"[^>]*?>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final static Pattern mNextRegExPattern = Pattern
			.compile("<html.*(?:<big id=\"yschnxtb\">)*<a\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*]-))*(.*?)\">(?:[^<]*?&nbsp;&raquo;|<b>[^<]*?</b><span>&gt;|<span\\s+class=\"underLline\">.*?</span><span\\s+class=\"arr\">&gt;</span>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 is the text that ExtractResultsFromPage reads as the total hit count.
	 */
	private final static Pattern mNoResultsPattern = Pattern
			.compile("(?:<div\\s+id=\"inf\">|<span\\s+class=\"bo\">).*?\\d+.\\d+(?:</span>)*.*?[/]\\s*.(?:<span\\s+class=\"bo\">)*(.*?)(?:</span>)*.\\s*\\-\\s*\\d+",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final static String kEncoding = "UTF-8";

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo japan domain search.gif";

	private static ImageIcon mImage;

	private static Hashtable mImagePaths;

	private static Hashtable mImageObjects;

	private static ArrayList mSubSearchEngineList;

	private static final String kJapanDomainSearch = "Yahoo Japan Domain Search";

	/**
	 * Each construction replaces the shared static tables and so drops icons cached by earlier
	 * instances.
	 */
	public YahooJapanDomainSearch()
	{
		super();
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put(kJapanDomainSearch, kImagePath);

	}

	/**
	 * An encoded absolute link is fully decoded when it holds an encoded question mark, otherwise
	 * only its first colon is restored, and whitespace runs become +; other links pass through
	 * unchanged.
	 */
	public String GetNext(String aQueryURL, String aCountry) throws Exception
	{
		String retValue = null;
		String encodedNext = LastPage(aQueryURL, mNextRegExPattern);
		if (encodedNext.startsWith("http%3A")
				|| encodedNext.startsWith("http%3a"))
		{
			if (encodedNext.indexOf("%3f") != -1
					|| encodedNext.indexOf("%3F") != -1)
				retValue = URLDecoder.decode(encodedNext, kEncoding);
			else
				retValue = encodedNext.replaceFirst("%3A", ":")
						.replaceFirst("%3a", ":");

			retValue = retValue.replaceAll("\\s+", "+");
		}
		else
			retValue = encodedNext;

		return retValue;
	}

	public void GetURLsFromPage(String aPageText,
			java.util.ArrayList aResultSet, java.util.HashSet aSet,
			String aCountry) throws Exception
	{
		Matcher omitSponsoredMatcher = mOmitSponsoredRegExPattern
				.matcher(aPageText);
		if (omitSponsoredMatcher.find())
			GetURLs(aResultSet, aSet, omitSponsoredMatcher.group(1),
					mRegExPattern, kEncoding);
		else
			GetURLs(aResultSet, aSet, aPageText, mRegExPattern, kEncoding);
	}

	/**
	 * An empty page is the last page, a non-empty page with aSize zero throws, otherwise the page
	 * is last only when aFound is false.
	 */
	public boolean IsLastPage(int aSize, String aPageText, String aNext,
			boolean aFound) throws Exception
	{
		boolean retValue = false;
		boolean bStringEmpty = false;

		if (aPageText.length() == 0)
			bStringEmpty = true;

		if (bStringEmpty == false && aSize == 0)
			throw new Exception("Empty result array.");

		if (bStringEmpty == true || aFound == false)
			retValue = true;

		return retValue;
	}

	/**
	 * The keyword is appended only when aCount is 0, e.g. keyword a.com gives
	 * ...&p=linkdomain%3Aa.com; for any other count the URL ends at linkdomain%3A with no keyword.
	 */
	public URL GetQueryURL(String aKeyword, int aCount, String aEncoding)
			throws java.net.MalformedURLException,
			java.io.UnsupportedEncodingException
	{

		URL retValue = null;

		String encodedLink = URLEncoder.encode(aKeyword, kEncoding);

		StringBuffer retVal = new StringBuffer("");
		retVal
				.append("http://search.yahoo.co.jp/search?ei=UTF-8&x=wrt&p=linkdomain%3A");
		if (aCount == 0)
			retVal.append(encodedLink);
		String retString = retVal.toString();
		retString = retString.replaceFirst("%3A//", "://");
		retValue = new URL(retString);

		return retValue;
	}

	public String GetName()
	{
		return kJapanDomainSearch;
	}

	public ImageIcon GetImage(String aSEName)
	{
		if (aSEName == null)
		{
			if (mImage == null)
				mImage = SearchEngine.GetImageIcon(kImagePath);
			return mImage;
		}

		String imagePath = (String) mImagePaths.get(aSEName);
		ImageIcon imgIcon = (ImageIcon) mImageObjects.get(aSEName);
		if (imgIcon == null)
		{
			imgIcon = SearchEngine.GetImageIcon(imagePath);
			mImageObjects.put(aSEName, imgIcon);
		}
		return imgIcon;
	}

	public String GetEncoding()
	{
		return kEncoding;
	}

	/**
	 * Returns 0 when the count pattern fails; a match must reduce through GetSearchResults to a
	 * decimal int or parseInt throws.
	 */
	public int ExtractResultsFromPage(String aPageText, String aSE)
			throws Exception
	{
		int retValue = 0;
		Matcher matcher = null;
		matcher = mNoResultsPattern.matcher(aPageText);

		boolean found = false;
		String results = new String("");
		if (matcher.find())
		{
			found = true;
			results = matcher.group(1);
		}
		String retResult = GetSearchResults(results);
		if (found)
			retValue = Integer.parseInt(retResult, 10);
		return retValue;
	}

	/**
	 * Built once from the mImagePaths keys and cached statically, so it holds the one
	 * domain-search name.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}

	/**
	 * Returns the same label whatever name is passed.
	 */
	public String GetDisplayName(String aSubSEName)
	{
		return "Yahoo Japan Linkdomain";
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public URL GetQueryURL(String aKeyword, int aCount, String aEncoding,
			Object aParam)
	{
		return null;
	}

	/**
	 * The empty map here, together with the zero maximum index and null types below, means this
	 * engine offers no query options.
	 */
	public HashMap GetQueryParameters(String aSEName)
	{
		return new HashMap();
	}

	public String GetParameterDescription(String aSEName, int aType)
	{
		return "";
	}

	public String GetValueDescription(String aSEName, int aType, int aValue)
	{
		return "";
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int aItem)
	{
		return null;
	}

	public String GetDisplayCountryString(String aCountry)
	{
		return GetDisplayCountryStringSE(aCountry);
	}

	public String GetDisplayLanguageString(String aLanguage)
	{
		return GetDisplayLanguageStringSE(aLanguage);
	}

	/**
	 * aTarget is inserted after site%3A without URL-encoding.
	 */
	public URL GetSearchTargetQuery(String aTarget) throws MalformedURLException
	{
		return new URL(
				"http://search.yahoo.co.jp/search?p=site%3A" + aTarget
						+ "&ei=UTF-8&x=wrt");
	}

	/**
	 * Shares the Yahoo parent id with YahooJapan.
	 */
	public int GetParentId()
	{
		return "Yahoo".hashCode();
	}
}
