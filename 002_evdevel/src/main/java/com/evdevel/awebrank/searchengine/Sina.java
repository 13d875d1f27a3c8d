/*
 * Builds Sina search URLs in GBK encoding and scrapes result links and the next-page link from
 * result pages. The first page is a fixed search.cgi query carrying the encoded key.
 * ExtractURLsFromPage narrows the page to the organic section when its marker is found, collects
 * the text of each t4 span, and stores the scraped next link in mNextPageURL. GetQueryURL returns
 * that link for any nonzero page number, so pages must be fetched in order.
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

public class Sina extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{

	/**
	 * Step for the pn offset: page 3 gives pn = (3 - 1) * 10 = 20.
	 */
	private final static int kDefaultResultsPerPage = 10;

	private final static String kName = " Sina";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/sina.gif";

	/**
	 * Group 1 is the text inside each span of class t4; the lazy match keeps each span separate
	 * even under DOTALL.
	 */
	private final static String kRegEx = "<span\\s+class=\"t4\">(.*?)</span>";
	private static Pattern mRegEx = null;
	/**
	 * Group 1 is the unquoted href, up to the next ">", of the final &nbsp;-prefixed link before
	 * "<br></div>" in the centred t2 span.
	 */
	private final static String
			kNextRegEx =
			"<div\\s+align=\"center\"><span\\s+class=\"t2\">.*" +
			"(?:&nbsp;<a\\s+href=\\S+>\\S+</a>)*&nbsp;<a\\s+href=(.*?)>\\S+</a><br></div>";
	private static Pattern mNextRegEx = null;

	private final static String kSEURL = "http://search.iask.com/cgi-bin/search/";

	/**
	 * Compiled once on first use by GetUrlFromPageResultPattern and shared by all instances, like
	 * the other static patterns here.
	 */
	private static Pattern mUrlsResult = null;


	public Sina()
	{
		super();
		// Registers one sub-engine keyed "Sina" with language zh-CN, country cn and gen; the
		// getters below look it up by that key.
		AddSubSearchEngine("Sina", kImagePath, "zh-CN", "cn", false, false, "gen");
	}


	public String GetDisplayName(String aSearchEngine)
	{
		return "Sina";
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

	// Specific for this engine

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws
			MalformedURLException, UnsupportedEncodingException
	{
		URL baseURL = GetQueryURL(aQuery, 0, aCountry);
		if (baseURL == null)
		{
			return null;
		}

		String sURL = baseURL.toString();

		// The offset is appended for every page number, so page 1 gets "&pn=0" on top of the
		// first-page URL.
		sURL += "&pn=" + ((aPageNumber - 1) * kDefaultResultsPerPage);

		return new URL(sURL);
	}


	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}


	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// Encoded as GBK, the same charset GetEncoding reports and GetURLs is given when parsing.
		String query = URLEncoder.encode(aQuery.GetName(), "gbk");

		String sURL = kSEURL;

		if (aPageNumber == 0)
		{
			// first page
			sURL += "search.cgi?_andor=and&title=&iask_value=&key=&_searchkey=" + query + "&_ss=sina&_search=+%CB%D1+%CB%F7+&from=sinas";
		}
		else
		{
			// Any nonzero page number returns the link stored by the last ExtractURLsFromPage
			// call, so that call must run first.
			sURL = mNextPageURL;
		}

		return new URL(sURL);
	}


	public boolean ExtractURLsFromPage(String aPage,
									   java.util.ArrayList aResult, String aSEName) throws Exception
	{
		// Extract all URLs from current page and attach them to aResult
		GetURLsFromPage(aPage, aResult, aSEName);

		mNextPageURL = GetNext(aPage, aSEName);

		// The flag is ignored by the four-argument IsLastPage below, which defers only to the
		// two-argument base check.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));

	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Matcher match = GetUrlFromPageResultPattern().matcher(aPage);

		// When the organic-results marker is absent, the whole page is scanned instead.
		if(match.find())
		{
			GetURLs(aResult, match.group(1), GetRegExPattern(),"gbk");
		}
		else
			GetURLs(aResult, aPage, GetRegExPattern(), "gbk");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
							  String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
		return kName;
	}


	public ImageIcon GetImage(String aCountry)
	{
		// A null country caches one icon in mImage; other countries each get a cached icon in
		// mImageObjects from the same path.
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else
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
		return "gbk";
	}


	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		}

		return mNextRegEx;
	}
	
	// Narrows the page to the part holding the organic results
	private Pattern GetUrlFromPageResultPattern()
	{
		if(mUrlsResult == null)
		{
			// Group 1 is everything after the text "if(excl_Agnt == false)" up to the closing
			// </html>, spanning lines under DOTALL.
			mUrlsResult = Pattern.compile
					("if[(]excl_Agnt\\s+==\\s+false[)](.*?)</html>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mUrlsResult;

	}
}
