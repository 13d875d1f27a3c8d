/*
 * Adapts three sub-engines under one plugin, a web search, a directory search and a metasearch,
 * each with its own host, query address, link pattern and next-page pattern. Each parsing method
 * picks its pattern by comparing the sub-engine key it receives with kPandiaWeb, kPandiaDirectory
 * or kPandiaMeta. For any other key those methods add no links, return "0" or return null.
 * ExtractURLsFromPage saves the parsed next-page address in mNextPageURL, and GetQueryURL returns
 * that address for every nonzero page, so later pages depend on the previous page having been
 * parsed with the same key. Patterns are compiled lazily into static fields shared across
 * instances.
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

/**
 * <p>
 * Description: Pandia Search Engines Plugin
 * </p>
 */
public class Pandia extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
		ISearchEngineParser
{

	/**
	 * Step for the start offset in GetQueryURLForPageN: page 4 gives start=(4-1)*10 = 30.
	 */
	private static final int kDefaultResultsPerPage = 10;

	// regular expressions used to extract information from the result page
	private static final String kName = "Pandia Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/pandia.gif";
	/**
	 * Web result links are anchors after class=g, <p> or <div>. An optional /url...q= redirect
	 * prefix is skipped, so group 1 is the target, ending at &sa=, >, whitespace, &e= or a quote.
	 */
	private static final String kRegEx = "(?:\\s+class\\s*=\\s*g\\s*.*?|<p>|<div>)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=))*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
	private static Pattern mRegEx;
	/**
	 * Also used for the metasearch next link; the greedy <html.* makes the last "Next" link win,
	 * and the quotes around the href are optional.
	 */
	private static final String kNextRegEx = "<html.*href=\"*(.*?)\"*>(?:<span>)*Next";
	private static Pattern mNextRegEx;
	/**
	 * Skips the two bold numbers of the shown range and captures the third bold value; for example
	 * "<b>1</b> - <b>10</b> of about <b>2,340</b>" gives "2,340".
	 */
	private static final String kNoResultsRegEx = "align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;
	/**
	 * Directory result links: the href of a bold anchor inside a font tag with the listed face and
	 * size 3.
	 */
	private static final String kRegExDir = "<font\\s+face=\"times\\s+new\\s+roman,\\s+serif\"\\s+size=\"3\"><b><a\\s+href=\"(.*?)\">";
	private static Pattern mRegExDir;
	/**
	 * Greedy like kNextRegEx, so the last "MORE SITES" link on the page is captured.
	 */
	private static final String kNextRegExDir = "<html.*href=\"(.*?)\">MORE\\s+SITES";
	private static Pattern mNextRegExDir;
	/**
	 * Captures the text between the first "of " and the next ")" after "Web Pages for"; for
	 * example "Web Pages for cars (1 - 20 of 450)" gives "450".
	 */
	private static final String kNoResultsRegExDir = "Web\\s+Pages\\s+for.*?of\\s+(.*?)[)]";
	private static Pattern mNoResultsRegExDir;
	/**
	 * Metasearch links follow a <dt>. A prefix that names one of the listed hosts and ends at one
	 * of the listed parameter markers may occur and is skipped, so group 1 is the address after
	 * it, up to the closing quote.
	 */
	private static final String kRegExMeta = "<dt>.*?<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:curryguide|doubleclick|clickmanage|atdmt|ic-live|decdna)[.]\\S+?(?:&rurl=|%253Bt%253F|%26u%3D|01%3Fhref%3D|%26ic_url%3D|/n/\\d+/\\d+/|%253Bv%253F))*(.*?)\">";
	private static Pattern mRegExMeta;
	/**
	 * These three keys name the sub-engines; every dispatch in this class compares against them
	 * with equals.
	 */
	private static final String kPandiaWeb = "Pandia.web";
	private static final String kPandiaDirectory = "Pandia.dir";
	private static final String kPandiaMeta = "Pandia.meta";

	/**
	 * Host for the web sub-engine; GetNext also uses it as the prefix for web next links.
	 */
	private static final String kSEURL = "http://www.google.com";
	/**
	 * Hosts for the directory and metasearch sub-engines, used both for the first-page address and
	 * as next-link prefixes.
	 */
	private static final String kSEURLDir = "http://www.pandia.com";
	private static final String kSEURLMeta = "http://search.curryguide.com";

	public Pandia()
	{
		// All three sub-engines share one icon path and the same property arguments.
		AddSubSearchEngine(kPandiaWeb, kImagePath, "en","uk",false,false,"gen");
		AddSubSearchEngine(kPandiaDirectory, kImagePath, "en","uk",false,false,"gen");
		AddSubSearchEngine(kPandiaMeta, kImagePath, "en","uk",false,false,"gen");
	}

	public String GetDisplayName(String aSearchEngine)
	{
		String displayName = null;

		if (aSearchEngine.equals(kPandiaWeb))
		{
			return "Pandia Web";
		}

		if (aSearchEngine.equals(kPandiaDirectory))
		{
			return "Pandia Directory";
		}

		if (aSearchEngine.equals(kPandiaMeta))
		{
			return "Pandia Metasearch";
		}

		// Reached only for a key other than the three sub-engine keys.
		return displayName;
	}

	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);

		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);

		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);

		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);

		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties
				.get(aSearchEngine);

		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();

			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	/*
	 * returns the results which correspond to the page number. 10 results on a
	 * page is suppose by default
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,String aCountry)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// The third argument is passed straight through, so it must be a sub-engine key for
		// GetQueryURL to build an address.
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null)
		{
			return null;
		}

		// Page 1, page 0 and lower numbers return the first-page address unchanged.
		if (aPageNumber <= 1)
		{ // 1 is usually good
			return url;
		}

		String str = url.toString();
		str += "&start=" + ((aPageNumber - 1) * kDefaultResultsPerPage);

		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = null;

		if (aPageNumber == 0)
		{
			// aCountry is matched against the sub-engine keys, not against a country code; only
			// these three values give a first-page address.
			if(aCountry.equals(kPandiaWeb))
			{
				url = kSEURL;
				url +=  "/custom?q=" + query + "&hl=en&oe=ISO-8859-1&client=pub-0000000000000000&channel=0000000000&cof=FORID:11%3BGL:1%3BS:http://www.pandia.com/%3BL:http://www.pandia.com/graphics/pandia.gif%3BLH:25%3BLW:104%3BLBGC:000000%3BLC:%23000033%3BVLC:%23666666%3BGALT:%23666666%3BGFNT:%23666666%3BGIMP:%23666666%3BDIV:%23000000%3B&sig=SIGNATURE_PLACEHOLDER&flav=0000&ad=w9&start=0&sa=N";

			} else if(aCountry.equals(kPandiaDirectory))
			{
				url = kSEURLDir;
				url += "/cgi-local/plus3.pl?search=" + query + "&etype=odp";
			} else if(aCountry.equals(kPandiaMeta))
			{
				url = kSEURLMeta;
				url += "/execute/search/nph-web.cgi?query="
				+ query
				+ "&ac=pandia&adbg=ffffff&intprom=s&where=&lang=&match=&sum=n%3An&pp=16&sd=";
			}
		} else
		{
			// Any nonzero page ignores the query and reuses the link saved by the last
			// ExtractURLsFromPage call.
			url = this.mNextPageURL;
		}

		return new URL(url);
	}

	/*
	 * Extracts the number of results from the string page It uses the pattern
	 * from kNoResultsRegEx After search no results string will be extracted and
	 * cleaned up to get only numbers
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception
	{
		Pattern pattern = null;

		// Each sub-engine has its own count pattern; any key other than web or directory leaves
		// pattern null, not only the metasearch key.
		if (aSEName.equals(kPandiaDirectory))
		{
			pattern = GetNoResultsRegExPatternDir();
		}

		if(aSEName.equals(kPandiaWeb))
		{
			pattern = GetNoResultsRegExPattern();
		}		

		// the metasearch engine has no results count pattern
		if (pattern == null)
		{
			return "0";
		}

		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;

		// Only the first match on the page is used.
		if (matcher.find() == true)
		{
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);

			return noResults;
		} else
		{
			return "0";
		}
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName)
			throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);

		// Stored for GetQueryURL; a null from GetNext, as for an unknown key, is passed on to
		// IsLastPage.
		mNextPageURL = this.GetNext(aPage, aSEName);

		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception
	{
		String next = null;
		// Web and metasearch share kNextRegEx but get different host prefixes; the directory uses
		// its own MORE SITES pattern.
		if (aSearchEngineName.equals(kPandiaWeb))
			next = GetNextWithPrefix(kSEURL, LastPage(aPage,
					GetNextRegExPattern()));
		else if (aSearchEngineName.equals(kPandiaDirectory))
			next = GetNextWithPrefix(kSEURLDir, LastPage(aPage,
					GetNextRegExPatternDir()));
		else if (aSearchEngineName.equals(kPandiaMeta))
			next = GetNextWithPrefix(kSEURLMeta, LastPage(aPage,
					GetNextRegExPattern()));
		// Skipped when next is null. Otherwise each run of whitespace becomes a single %20, so "a
		// b" becomes "a%20b".
		if (next != null)
		{
			next = next.replaceAll("\\s+", "%20");
		}
		return next;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult,String aSEName)
			throws Exception
	{
		// An unknown key adds nothing to aResult.
		if (aSEName.equals(kPandiaMeta))
			GetURLs(aResult, aPage, GetRegExPatternMeta(), "UTF-8");
		else if (aSEName.equals(kPandiaDirectory))
			GetURLs(aResult, aPage, GetRegExPatternDir(), "UTF-8");
		else if(aSEName.equals(kPandiaWeb))
			GetURLs( aResult, aPage, GetRegExPattern() ,"UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,String aSEName, boolean aNewResults) throws Exception
	{
		// If aNewResults is false, the page counts as the last one even when the base check would
		// continue.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses one shared icon; each other key gets its own cached icon, loaded
		// from the same path.
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else
		{
			ImageIcon image = mImageObjects.get(aCountry);

			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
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
		// Null only for "Google"; an empty string for every other name, including the three keys
		// used here.
		return (aSubSearchEngineName.equals("Google")) ? null
				: "";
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
		if (mRegEx == null)
		{
			// Compiled once into a static field; case-insensitive, and DOTALL so that tags can
			// span lines. The other pattern getters below follow the same scheme.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegEx;
	}
	
	private Pattern GetRegExPatternDir()
	{
		if (mRegExDir == null)
		{
			mRegExDir = Pattern
					.compile(kRegExDir, Pattern.CASE_INSENSITIVE
							| Pattern.DOTALL);
		}

		return mRegExDir;
	}

	private Pattern GetNextRegExPatternDir()
	{
		if (mNextRegExDir == null)
		{
			mNextRegExDir = Pattern.compile(kNextRegExDir,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegExDir;
	}

	private Pattern GetNoResultsRegExPatternDir()
	{
		if (mNoResultsRegExDir == null)
		{
			mNoResultsRegExDir = Pattern.compile(kNoResultsRegExDir,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNoResultsRegExDir;
	}	

	private Pattern GetRegExPatternMeta()
	{
		if (mRegExMeta == null)
		{
			// Reached only through GetURLsFromPage with the metasearch key.
			mRegExMeta = Pattern.compile(kRegExMeta, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		}

		return mRegExMeta;
	}
}
