/*
 * Builds keyword, link and site queries for one search site and scrapes its result pages for
 * links, the hit count and the next-page address. GetQueryURL prefixes the keyword with link:,
 * GetSearchTargetQuery prefixes it with site:, and GetQuery sends it as is; each asks for ten
 * results. ExtractResultsFromPage, GetURLsFromPage and GetNext each run one precompiled pattern
 * over the fetched page. The class exposes no query options, and its static icon and sub-engine
 * tables are shared by every instance, with each constructor call replacing the icon tables.
 */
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

public class Gulesider extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/gulesider.gif";
	
	/**
	 * Site root that every query URL and every next-page link starts with.
	 */
	private String mSEURL = "http://www.kvasir.no";

	/**
	 * Captures the href of each result anchor with class noClick that sits directly inside an
	 * <li><h3> pair.
	 */
	private static final Pattern kRegExPattern = Pattern.compile("<li>\\s*<h3>\\s*<a\\s+class=\"noClick\"\\s+href=\"(.*?)\"\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * The greedy "<html.*" picks the last link on the page whose label is "&gt;" or "Neste".
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">(?:&gt;|Neste)", Pattern.CASE_INSENSITIVE
			| Pattern.DOTALL);
	
	/**
	 * Captures the hit-count text that comes before "treff" and after the Netts&oslash;k label;
	 * the label is matched in its HTML-entity form, not as the literal character.
	 */
	private static final Pattern kNoResultsRegExPattern = Pattern.compile(
		"<span\\s+class=\"nettsok\">Netts&oslash;k</span>\\s+<span>(.*?)\\s+treff",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	
	public Gulesider()
	{
		// Each construction replaces the class-wide tables, so icons cached earlier by GetImage
		// are dropped and loaded again on their next request.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();		
		
		String lsKey = "Gulesider";
		String lsPath = kImagePath;
		mImagePaths.put(lsKey, lsPath);
	}
	
	public String GetDisplayName(String inDisplayName)
	{
		return "Gulesider";
	}

	// Return the http query for the specified keyword and page number
	public java.net.URL GetQueryURL(String keyword, int page, String displayName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// Encoded as ISO-8859-1, the charset GetEncoding reports. Keyword abc gives mSEURL +
		// "/nettsok?pageSize=10&q=link%3Aabc", where %3A is the escaped colon.
		String loQuery = URLEncoder.encode(keyword, "iso-8859-1");		
	
		String loUrlQuery = mSEURL;

		// Any page other than 0 returns only the site root.
		if (page == 0)
		{
			loUrlQuery += "/nettsok?pageSize=10&q=link%3A" + loQuery;
		}

		return new URL(loUrlQuery);
	}

	// Extract Results from page and returns total result
	public int ExtractResultsFromPage(String inPageBuffer, String displayName) throws Exception
	{
		int liTotalResults = 0;
		boolean lsFlag = false;
		Pattern loPattern;

		loPattern = kNoResultsRegExPattern;

		Matcher loMatcher = loPattern.matcher(inPageBuffer);
		String lsResponse = new String("");

		// With no match the count stays 0 and the parse below is skipped.
		if (loMatcher.find())
		{
			lsResponse = loMatcher.group(1);
			lsFlag = true;
		}

		String totalResults = GetSearchResults(lsResponse);

		if (lsFlag)
		{
			// NumberFormatException from a non-numeric or out-of-range value is not caught and
			// reaches the caller.
			liTotalResults = Integer.parseInt(totalResults, 10);
		}

		return liTotalResults;

	}

	// Return the sub search engine list for this search engine
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the image-path keys and then reused by every instance; with the
		// constructor's entry it holds only "Gulesider".
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration leEnum = mImagePaths.keys();

			while (leEnum.hasMoreElements())
			{
				mSubSearchEngineList.add((String) leEnum.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	// Returns the next url from given page
	public String GetNext(String inBufferString, String subSEName) throws Exception
	{
		// The inherited LastPage applies kNextRegExPattern to the page, and GetNextWithPrefix
		// joins the result to the site root.
		return GetNextWithPrefix(mSEURL, LastPage(inBufferString, kNextRegExPattern));
	}

	// Extract the urls from the given buffer
	public void GetURLsFromPage(String inBufferString, ArrayList inUrlList, HashSet inUrlSet, String displayName)
			throws Exception
	{
		GetURLs(inUrlList, inUrlSet, inBufferString, kRegExPattern, "iso-8859-1");
	}

	// Returns true if this is last page
	public boolean IsLastPage(int inResultsCount, String pageBuffer, String displayName, boolean isNextPage)
			throws Exception
	{
		boolean llContinue = false;
		boolean llEmpty = pageBuffer.length() == 0;
		// A non-empty page with no results raises an exception rather than counting as a last
		// page.
		if (llEmpty == false && inResultsCount == 0)
		{
			throw new Exception("Empty result array.");
		}

		// True for an empty page or when no next page exists; a non-empty page with results and
		// isNextPage true gives false.
		llContinue = (llEmpty || (isNextPage == false));

		return llContinue;
	}

	// Return search engine name
	public String GetName()
	{
		return "Gulesider";
	}

	public ImageIcon GetImage(String displayName)
	{
		String lsImagePath = null;

		if (displayName == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}
		else
		{
			// An unregistered name yields a null path here, which is then handed to GetImageIcon.
			lsImagePath = (String) mImagePaths.get(displayName);

			ImageIcon loIcon = (ImageIcon) mImageObjects.get(displayName);

			if (loIcon == null)
			{
				loIcon = GetImageIcon(lsImagePath);
				mImageObjects.put(displayName, loIcon);
			}

			// Return the image for the sub-search engine Name
			return loIcon;
		}
	}

	public String GetEncoding()
	{
		return "iso-8859-1";
	}

	public String GetImageName(String displayName)
	{
		return (String) mImagePaths.get(displayName);
	}

	public URL GetSearchTargetQuery(String targetName) throws MalformedURLException
	{
		// targetName is put in unencoded; target abc gives mSEURL +
		// "/nettsok?pageSize=10&q=site%3Aabc", and this URL does not depend on a page number.
		return new URL(mSEURL + "/nettsok?pageSize=10&q=" + "site%3A" + targetName);
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public URL GetQueryURL(String query, int page, String displayName, Object params)
	{
		return (null);
	}

	public URL GetQuery(String keyword, String displayName, HashMap params, int page) throws MalformedURLException
	{
		String lsQuery = null;

		try
		{
			// If the charset is unsupported the raw keyword is used, so encoding never makes this
			// method throw.
			lsQuery = URLEncoder.encode(keyword, GetEncoding());
		}
		catch (UnsupportedEncodingException loEx)
		{
			lsQuery = keyword;
		}

		String loUrlQuery = mSEURL;

		if (page == 0)
		{
			// Keyword "a b" gives mSEURL + "/nettsok?pageSize=10&q=a+b"; other pages get only the
			// site root.
			loUrlQuery += "/nettsok?pageSize=10&q=" + lsQuery;

		}

		return new URL(loUrlQuery);
	}

	public HashMap GetQueryParameters(String displayName)
	{
		// A fresh empty map on each call, since this engine has no query options;
		// GetMaxParameterIndex returns 0 to match.
		return new HashMap();
	}

	public String GetParameterDescription(String paramName, int paramIndex)
	{
		return null;
	}

	public String GetValueDescription(String paramName, int paramIndex, int valueIndex)
	{
		return null;
	}

	public void BuildSEParameters()
	{
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int paramIndex)
	{
		return null;
	}
}
