/*
 * Runs Dutch-language backlink, keyword and site searches for the Ilse entry through the Google
 * AJAX web search API and pulls result URLs out of the JSON reply with a pattern. Site searches
 * keep state in the instance: GetSearchTargetQuery starts at page 1 and records the domain, and
 * each GetNext advances the page and rebuilds the same query. GetQueryURL and GetQuery clear that
 * state, after which GetNext returns null. No result count is extracted, and the keyword parameter
 * map is always empty.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Ilse extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/ilse.gif";
	private static Pattern mRegEx;
	/**
	 * True while a site search is being paged; mPageNumber and mCurrentDomain are only meaningful
	 * then.
	 */
	boolean mSearchTargetQuery =false;
	int mPageNumber = -1;
	String mCurrentDomain = null;

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static HashMap mSeParams;

	public int ExtractResultsFromPage(String body, String domain) throws Exception
	{
		// Always -1, because no result count is read from the reply.
		return -1;
	}

	public String GetDisplayName(String name_tag)
	{
		return "Ilse";
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public ImageIcon GetImage(String name_tag)
	{
		if (mImage == null)
		{
			mImage = GetImageIcon(kImagePath);
		}
		return mImage;
	}

	public String GetName()
	{
		return "Ilse";
	}

	public String GetNext(String body, String domain) throws Exception
	{
		if(mSearchTargetQuery)
		{
			// The page advances before the query is rebuilt, e.g. after page 1 (start=0) the next
			// call yields page 2 with start=8; passing true keeps the recorded domain.
			mPageNumber++;
			return GetSearchTargetQuery(mCurrentDomain, true).toString();
		}
		else
			return null;
	}

	public URL GetQueryURL(String domain, int option, String Lang)
			throws MalformedURLException, UnsupportedEncodingException
	{
		mSearchTargetQuery  = false;
		String link = "link%3A" + URLEncoder.encode(domain, GetEncoding());
		// Results come in steps of 8, so start is option times 8, e.g. option 2 gives start=16.
		String query = "http://ajax.googleapis.com/ajax/services/search/web?v=1.0&" +
		"rsz=large&safe=active&start=" + (option * 8) + "&hl=nl&q=" + link + "&lr=lang_nl";

		return new URL(query);
	}

	/* Unused */
	public URL GetQueryURL(String keyword, int option, String country, Object SEParameters) throws MalformedURLException, UnsupportedEncodingException
	{
		return null;
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add("Ilse");
		}
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String body, ArrayList URLs, HashSet Unique,
			String domain) throws Exception
	{
		GetURLs(URLs, Unique, body, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int count, String body, String domain, boolean mNext)	throws Exception
	{
		//paging is driven by GetNext, so only the response decides
		return !mNext;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public void BuildSEParameters()
	{
		mSeParams = new HashMap();
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public String GetParameterDescription(String param, int index)
	{
		return null;
	}

	public int[] GetParameterType(int index)
	{
		return null;
	}

	public URL GetQuery(String keyword, String country, HashMap SEParameters,
			int option) throws MalformedURLException
	{
		mSearchTargetQuery = false;
		String domain = null;
		try
		{
			domain = java.net.URLEncoder.encode(keyword, GetEncoding());
		}
		catch(Exception ex)
		{
			domain = keyword;
		}

		if(domain == null)
			domain = keyword;
		String query = "http://ajax.googleapis.com/ajax/services/search/web?v=1.0&" +
		"rsz=large&safe=active&start=" + (option * 8) + "&hl=nl&q=" + domain + "&lr=lang_nl";

		return new URL(query);
	}

	public URL GetSearchTargetQuery(String domain) throws MalformedURLException
	{
		return GetSearchTargetQuery(domain, false);
	}
	
	public URL GetSearchTargetQuery(String domain, boolean mNext) throws MalformedURLException
	{
		// A fresh call from outside resets state to page 1 for the new
		// domain.
		if(!mNext)
			mSearchTargetQuery = false;
		// On a fresh call, or after another query has ended paging, the state resets to page 1 for
		// this domain.
		if(!mSearchTargetQuery)
		{
			mSearchTargetQuery = true;
			mPageNumber = 1;
			mCurrentDomain = domain;
		}

		String searchTarget = "site%3A";
		// The start offset is (page-1)*8, so page 1 gives 0 and page 3 gives 16; the domain is
		// inserted without encoding.
		String query = "http://ajax.googleapis.com/ajax/services/search/web?v=1.0&" +
		"rsz=large&safe=active&start=" + ((mPageNumber - 1) * 8) + "&hl=nl&q=" + searchTarget + domain + "&lr=lang_nl";

		return new URL(query);		
	}

	public HashMap GetQueryParameters(String country)
	{
		// Shared statically and created lazily; BuildSEParameters replaces it with a new empty
		// map.
		if(mSeParams == null)
			mSeParams = new HashMap();
		return mSeParams;
	}

	public String GetValueDescription(String param, int index, int value)
	{
		return null;
	}

	private Pattern	GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile("\\{\"GsearchResultClass\"\\:[^>]*?\"url\"\\:\"([^\"]*?)\",",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
}
