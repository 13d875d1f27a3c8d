/*
 * Drives link lookups against Yahoo Japan. It builds search URLs, then pulls result links, the
 * next-page link and the hit count out of the returned HTML with regular expressions. The matching
 * is handed to inherited helpers such as LastPage and GetURLs. GetQueryURL builds a plain
 * linkdomain query, while GetQuery builds an advanced query from an SEParameter map whose choices
 * are described by GetParameterDescription, GetValueDescription, GetParameterType and
 * BuildSEParameters. Icons and the sub-engine list live in static fields shared by all instances,
 * while the parameter, country and language lists are built lazily per instance.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class YahooJapan extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchInLangCountry, ISearchTargets,
		ISearchEngineGroup
{
	private final static Pattern mNextRegExPattern = Pattern
			.compile("<html.*(?:<big id=\"yschnxtb\">)*<a\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*]-))*(.*?)\">(?:[^<]*?&nbsp;&raquo;|<b>[^<]*?</b><span>&gt;|<span\\s+class=\"underLline\">.*?</span><span\\s+class=\"arr\">&gt;</span>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 is the results block between the results container div and the end of its list or
	 * the pager div, so text outside that block, such as sponsored entries, is not scanned for
	 * links.
	 */
	private final static Pattern mOmitSponsoredRegExPattern = Pattern
			.compile("<html.*(?:<div\\s+id=\"(?:res|WS2m|web)\">|<div id=yschres>)(.*?)(?:</ol>|<div id=yschpg>|</ul>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final static Pattern mRegExPattern = Pattern
			.compile("(?:<ol>\\s*<li>|</li>\\s*<li>|<h3>)<a\\s+(?:class=\"yschttl\"\\s+)*href=\"(?:[^\"]*?(?:[/][*]\\-|&amp;followup=|\\d+[/][*][*]))*([^\"]*?)\"[^>]*?>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 takes the text after the slash that follows a digit-dot-digit figure and before a
	 * dash and digits; ExtractResultsFromPage turns it into the hit count.
	 */
	private final static Pattern mNoResultsPattern = Pattern
			.compile("(?:<div\\s+id=\"inf\">|<span\\s+class=\"bo\">).*?\\d+.\\d+(?:</span>)*.*?[/]\\s*.(?:<span\\s+class=\"bo\">)*(.*?)(?:</span>)*.\\s*\\-\\s*\\d+",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final static String kEncoding = "UTF-8";

	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo japan.gif";

	/**
	 * Main icon for a null sub-engine name, loaded on first request and then shared by all
	 * instances.
	 */
	private static ImageIcon mImage;

	/**
	 * Sub-engine name to icon resource path; the constructor fills it with the single Yahoo Japan
	 * entry.
	 */
	private static Hashtable mImagePaths;

	/**
	 * Icons already loaded, keyed by sub-engine name, so each is loaded once.
	 */
	private static Hashtable mImageObjects;

	private static ArrayList mSubSearchEngineList;

	/**
	 * Parameter index to its selectable value indexes, built by BuildSEParameters on first use.
	 */
	private HashMap mSEParameters;

	private ArrayList mCountries;

	private ArrayList mLanguages;

	private final static String kJapan = "Yahoo Japan";

	/**
	 * Each construction replaces the shared static tables, so icons cached in mImageObjects by
	 * earlier instances are dropped, while mImage and mSubSearchEngineList are kept.
	 */
	public YahooJapan()
	{
		super();
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put(kJapan, kImagePath);

	}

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
		// When the results block is found only its text is scanned, otherwise the whole page;
		// either way GetURLs fills aResultSet, with aSet passed along.
		if (omitSponsoredMatcher.find())
			GetURLs(aResultSet, aSet, omitSponsoredMatcher.group(1),
					mRegExPattern, kEncoding);
		else
			GetURLs(aResultSet, aSet, aPageText, mRegExPattern, kEncoding);
	}

	/**
	 * An empty page marks the last page; a non-empty page with aSize zero throws; otherwise the
	 * page is the last one exactly when aFound is false.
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
	 * Builds a linkdomain: search for the UTF-8 encoded keyword, e.g. keyword a.com gives
	 * ...&p=linkdomain%3Aa.com; aCount and aEncoding do not change the result.
	 */
	public URL GetQueryURL(String aKeyword, int aCount, String aEncoding)
			throws java.net.MalformedURLException,
			java.io.UnsupportedEncodingException
	{

		URL retValue = null;
		StringBuffer retVal = null;

		String encodedLink = URLEncoder.encode(aKeyword, kEncoding);

		retVal = new StringBuffer("");
		retVal
				.append("http://search.yahoo.co.jp/search?ei=UTF-8&x=wrt&p=linkdomain%3A");
		retVal.append(encodedLink);

		retValue = new URL(retVal.toString());

		return retValue;
	}

	public String GetName()
	{
		return kJapan;
	}

	/**
	 * A null name returns the main icon; any other name has its path looked up in mImagePaths and
	 * its icon loaded once, then served from mImageObjects.
	 */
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
	 * Returns 0 when the count pattern does not match; otherwise group 1 goes through
	 * GetSearchResults and must then parse as a decimal int, or parseInt throws.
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
	 * Built once from the keys of mImagePaths and then cached in a static field, so it holds the
	 * single Yahoo Japan name.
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

	public String GetDisplayName(String aSubSEName)
	{
		return aSubSEName;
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
	 * Only operator 0 adds search terms; for any other operator the URL holds just the fixed base
	 * parameters.
	 */
	public URL GetQuery(String aKeyword, String aEncoding, HashMap aESParams,
			int aOperator) throws MalformedURLException
	{
		URL retValue = null;

		String encodedKeyword = null;
		try
		{
			encodedKeyword = URLEncoder.encode(aKeyword, kEncoding);
		}
		catch (UnsupportedEncodingException ex)
		{
		}

		StringBuffer retParam = new StringBuffer("");
		retParam
				.append("http://search.yahoo.co.jp/search?search.x=1&fr=top_ga1&tid=top_ga1&ei=UTF-8");
		if (aOperator == 0)
		{
			// The five entries are read by the inherited index keys; any of them may be missing,
			// and each is skipped when null or blank.
			SEParameter all = (SEParameter) aESParams.get(ZERO);
			SEParameter in = (SEParameter) aESParams.get(ONE);
			SEParameter dup = (SEParameter) aESParams.get(TWO);
			SEParameter from = (SEParameter) aESParams.get(THREE);
			SEParameter to = (SEParameter) aESParams.get(FOUR);

			// Each space-separated domain adds an excluding term, e.g. a.com b.com appends
			// +-linkdomain%3Aa.com+-linkdomain%3Ab.com to the encoded keyword; the to block below
			// adds the same terms without the minus.
			if (from != null && from.GetParamText().trim().length() > 0)
			{
				StringBuffer key = new StringBuffer();
				String fromDomain = from.GetParamText().trim();
				ArrayList domains = GetDomains(fromDomain);
				for (int i = 0; i < domains.size(); i++)
				{
					String domain = (String) domains.get(i);
					String query = " -linkdomain:" + domain;
					try
					{
						query = URLEncoder.encode(query, kEncoding);
					}
					catch (UnsupportedEncodingException ex1)
					{
					}
					key.append(query);
				}
				encodedKeyword = encodedKeyword + key.toString();
			}

			if (to != null && to.GetParamText().trim().length() > 0)
			{
				StringBuffer key = new StringBuffer();
				String toDomain = to.GetParamText().trim();
				ArrayList domains = GetDomains(toDomain);
				for (int i = 0; i < domains.size(); i++)
				{
					String domain = (String) domains.get(i);
					String query = " linkdomain:" + domain;
					try
					{
						query = URLEncoder.encode(query, kEncoding);
					}
					catch (UnsupportedEncodingException ex1)
					{
					}
					key.append(query);
				}
				encodedKeyword = encodedKeyword + key.toString();
			}

			// With both the word-mode and text-in choices present the keyword goes into a
			// mode-specific field through GetSearchInKeyText, otherwise into the plain p field.
			if (all != null && in != null)
			{
				retParam.append(GetSearchInKeyText(all.GetSelectedIndex(), in
						.GetSelectedIndex(), encodedKeyword));
			}
			else
				retParam.append("&p=" + encodedKeyword);
			if (dup != null && dup.GetParamText().trim().length() > 0)
			{
				try
				{
					retParam.append("&vs=" + URLEncoder.encode(dup.GetParamText().trim(), kEncoding));
				}
				catch (UnsupportedEncodingException ex)
				{
				}
			}

			SELangCountryParam seParam = (SELangCountryParam) aESParams
					.get(LANG_SEARCH);

			// Language or country filters apply only when the setting is not a plain web search; a
			// country jp becomes &vc=countryJP, a language ja becomes &vl=lang_ja.
			if (seParam != null && !seParam.GetWebSearch())
			{
				if (seParam.GetSearchInCountry())
				{
					retParam.append("&vc="
							+ "country"
							+ seParam.GetSearchCountry().toUpperCase());
				}
				else
				{
					retParam
							.append("&vl=" + "lang_"
									+ seParam.GetSearchLanguage());
				}
			}

		}

		String retString = retParam.toString();
		// Turns the first %3A directly followed by // back into :// before the URL is built.
		retString = retString.replaceFirst("%3A//", "://");

		retValue = new URL(retString);
		return retValue;
	}

	/**
	 * Maps the text-in choice to any, title or url and the word-mode choice to va, vo, vp or ve,
	 * in the same orders GetValueDescription lists them; e.g. aItem 2, anIn 1 and keyword abc give
	 * &vp=abc&vp_vt=title.
	 */
	private String GetSearchInKeyText(int aItem, int anIn, String aKeyword)
	{

		String inValue = null;
		switch (anIn)
		{
		case 0:
			inValue = "any";
			break;
		case 1:
			inValue = "title";
			break;
		case 2:
			inValue = "url";
			break;
		}

		String queryName = null;
		switch (aItem)
		{
		case 0:
			queryName = "va";
			break;
		case 1:
			queryName = "vo";
			break;
		case 2:
			queryName = "vp";
			break;
		case 3:
			queryName = "ve";
			break;
		}
		StringBuffer retVal = new StringBuffer("");
		retVal.append("&" + queryName + "=" + aKeyword + "&" + queryName
				+ "_vt=" + inValue);
		return retVal.toString();
	}

	/**
	 * aSEName is ignored; the map is built on the first call and the same object is returned
	 * afterwards.
	 */
	public HashMap GetQueryParameters(String aSEName)
	{
		if (mSEParameters == null)
			BuildSEParameters();
		return mSEParameters;
	}

	/**
	 * Types 0 to 4 map to resource bundle labels; any other type returns null.
	 */
	public String GetParameterDescription(String aSEName, int aType)
	{
		String paramDescription = null;
		switch (aType)
		{
		case 0:
			paramDescription = Message.Arg(GetResourceBundle(), "search.using");
			break;

		case 1:
			paramDescription = Message.Arg(GetResourceBundle(),
					"search.text.in");
			break;
		case 2:
			paramDescription = Message.Arg(GetResourceBundle(), "from.domain");
			break;
		case 3:
			paramDescription = Message
					.Arg(GetResourceBundle(), "not.linking.to");
			break;
		case 4:
			paramDescription = Message.Arg(GetResourceBundle(), "to.domain");
			break;
		}
		return paramDescription;
	}

	/**
	 * Type 0 values follow the word modes va, vo, vp, ve and type 1 values follow any, title, url
	 * in GetSearchInKeyText; unlisted combinations return null.
	 */
	public String GetValueDescription(String aSEName, int aType, int aValue)
	{
		String valueDescription = null;
		switch (aType)
		{
		case 0:
			switch (aValue)
			{
			case 0:
				valueDescription = Message.Arg(GetResourceBundle(), "all.words");
				break;
			case 1:
				valueDescription = Message.Arg(GetResourceBundle(), "any.word");
				break;
			case 2:
				valueDescription = Message.Arg(GetResourceBundle(),
						"exact.phrase");
				break;
			case 3:
				valueDescription = Message.Arg(GetResourceBundle(),
						"none.of.words");
				break;
			}
			break;
		case 1:
			switch (aValue)
			{
			case 0:
				valueDescription = Message.Arg(GetResourceBundle(),
						"text.anywhere");
				break;
			case 1:
				valueDescription = Message.Arg(GetResourceBundle(),
						"text.in.title");
				break;
			case 2:
				valueDescription = Message.Arg(GetResourceBundle(),
						"text.in.url");
				break;
			}
			break;
		}
		return valueDescription;
	}

	/**
	 * Matches the five parameter types 0 to 4 handled by GetParameterType and
	 * GetParameterDescription.
	 */
	public int GetMaxParameterIndex()
	{
		return 5;
	}

	/**
	 * Items 0 and 1 return {0, 1}, items 2 to 4 return {0, 2}, and any other item returns null.
	 */
	public int[] GetParameterType(int aItem)
	{
		int[] retValue = null;
		switch (aItem)
		{
		case 0:
			retValue = new int[]
			{ 0, 1 };
			break;
		case 1:
			retValue = new int[]
			{ 0, 1 };
			break;
		case 2:
			retValue = new int[]
			{ 0, 2 };
			break;
		case 3:
			retValue = new int[]
			{ 0, 2 };
			break;
		case 4:
			retValue = new int[]
			{ 0, 2 };
			break;
		}
		return retValue;
	}

	public void BuildSEParameters()
	{
		// Selectable value indexes for each popup parameter
		mSEParameters = new HashMap();

		// Four value indexes here, one per word mode, and three below, one per text-in choice,
		// matching the value lists in GetValueDescription.
		ArrayList part1 = new ArrayList();
		part1.add(ZERO);
		part1.add(ONE);
		part1.add(TWO);
		part1.add(THREE);

		mSEParameters.put(ZERO, part1);

		ArrayList part2 = new ArrayList();
		part2.add(ZERO);
		part2.add(ONE);
		part2.add(TWO);
		mSEParameters.put(ONE, part2);

		// The third entry has no selectable values.
		ArrayList part3 = new ArrayList();
		mSEParameters.put(TWO, part3);
	}

	/**
	 * Built on the first call and cached per instance; later calls return the same list object.
	 */
	public ArrayList GetCountries()
	{
		if (mCountries != null)
			return mCountries;
		mCountries = new ArrayList();
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("br");
		mCountries.add("ca");
		mCountries.add("dk");
		mCountries.add("cn");
		mCountries.add("fi");
		mCountries.add("fr");
		mCountries.add("de");
		mCountries.add("in");
		mCountries.add("it");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("mx");
		mCountries.add("nl");
		mCountries.add("no");
		mCountries.add("pl");
		mCountries.add("ru");
		mCountries.add("es");
		mCountries.add("se");
		mCountries.add("ch");
		mCountries.add("tw");
		mCountries.add("uk");
		mCountries.add("us");
		return mCountries;
	}

	/**
	 * Same lazy per-instance caching as GetCountries.
	 */
	public ArrayList GetLanguages()
	{
		if (mLanguages != null)
			return mLanguages;
		mLanguages = new ArrayList();
		mLanguages.add("zh-CN");
		mLanguages.add("zh-TW");
		mLanguages.add("da");
		mLanguages.add("nl");
		mLanguages.add("en");
		mLanguages.add("fi");
		mLanguages.add("fr");
		mLanguages.add("de");
		mLanguages.add("el");
		mLanguages.add("iw");
		mLanguages.add("hu");
		mLanguages.add("it");
		mLanguages.add("ja");
		mLanguages.add("ko");
		mLanguages.add("lv");
		mLanguages.add("lt");
		mLanguages.add("no");
		mLanguages.add("pl");
		mLanguages.add("pt");
		mLanguages.add("ro");
		mLanguages.add("ru");
		mLanguages.add("es");
		mLanguages.add("sv");
		mLanguages.add("tr");
		mLanguages.add("sl");
		return mLanguages;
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
	 * aTarget is placed after site%3A without URL-encoding.
	 */
	public URL GetSearchTargetQuery(String aTarget) throws MalformedURLException
	{
		return new URL(
				"http://search.yahoo.co.jp/search?p=site%3A"
						+ aTarget
						+ "&ei=UTF-8&fr=top_ga1_sa&x=wrt");
	}

	/**
	 * Splits on spaces only and keeps the non-empty trimmed tokens, e.g. a.com  b.com gives
	 * [a.com, b.com]; an all-space string gives an empty list.
	 */
	private ArrayList GetDomains(String aFromString)
	{
		ArrayList alRet = new ArrayList();

		StringTokenizer stTokenizer = new StringTokenizer(aFromString, " ");
		while (stTokenizer.hasMoreTokens())
		{
			String strToken = stTokenizer.nextToken().trim();
			if (strToken.length() > 0)
				alRet.add(strToken);
		}

		return alRet;

	}

	/**
	 * Both Yahoo Japan classes return the hash of the same string, so they report the same parent
	 * id.
	 */
	public int GetParentId()
	{
		return "Yahoo".hashCode();
	}
}
