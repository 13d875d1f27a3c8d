/*
 * Fetches an inbound-link export for a site in a single request and treats the whole response as
 * its only page. GetQueryURL builds the export URL, GetURLsFromPage hands the response to
 * GetURLsExport, and ExtractResultsFromPage counts lines as the result total. GetNext returns null
 * and IsLastPage always returns true, so no paging happens. The static image tables follow the
 * same pattern as the domain search engine, and each constructor call resets them.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Yahoo Inlink export engine. Gets data from siteexplorer.search.yahoo.com/export
 */
public class YahooExport extends SearchEngine implements ISearchEngine, ISearchEngineGroup, ISearchTargets,
		IExportProvider {
	private final static String kEncoding = "UTF-8";
	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo export.gif";

	private static ImageIcon mImage;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private static ArrayList mSubSearchEngineList;
	
	private final static String kDomainSearch = "Yahoo Export";


	/**
	 * Replaces the shared static tables and registers one engine name.
	 */
	public YahooExport() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kDomainSearch, kImagePath);
	}

	/**
	 * No next page exists, because the export arrives in one response.
	 */
	public String GetNext(String aPage, String aQuery) throws Exception {
		return null;
	}

	public void GetURLsFromPage(String aPage, ArrayList aURLList,
			HashSet aDomainSkipList, String aQuery) throws Exception {
		GetURLsExport(aURLList, aDomainSkipList, aPage, "UTF-8");
	}

	/**
	 * Check if we have reached the last page of results
	 */
	public boolean IsLastPage(int aPage, String aPageStr, String aQuery, boolean aUseCache) throws Exception {
		// Always true, so a search stops after the first download.
		return true;
	}

	/**
	 * The offset and aCharEncoding are ignored. The query is always encoded as UTF-8, so "a b.com"
	 * becomes "p=a+b.com".
	 */
	public URL GetQueryURL(String aQuery, int anOffset, String aCharEncoding)
			throws MalformedURLException, UnsupportedEncodingException {

		aQuery = URLEncoder.encode(aQuery, "UTF-8");

		StringBuffer urlStr = new StringBuffer("");
		urlStr
			.append("http://siteexplorer.search.yahoo.com/export?bwm=i&bwmf=u&bwmo=d&p=");
		urlStr.append(aQuery);
		
		return new URL(urlStr.toString());
	}

	public String GetName() {
		return "Yahoo Export";
	}

	/**
	 * A null name returns the default icon, loaded once. Named icons are loaded from mImagePaths
	 * and cached per name.
	 */
	public ImageIcon GetImage(String anEngineName) {
		if(anEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		else
		{
			Object path = mImagePaths.get(anEngineName);
			ImageIcon img = (ImageIcon)mImageObjects.get(anEngineName);
			
			if(img == null)
			{
				img = GetImageIcon((String)path);
				mImageObjects.put(anEngineName, img);
			}			
		
			return img;
		}
	}

	public String GetEncoding() {
		return kEncoding;
	}

	/**
	 * Counts newline characters (code 10), moving past each hit so the same one is not found
	 * again. "a\nb\n" gives 2, "a\nb" gives 1, and an empty page gives 0, so a last line without a
	 * trailing newline is not counted.
	 */
	public int ExtractResultsFromPage(String aPage, String aQuery) throws Exception {
		int aNewLineChar = 10;
		int aLineCount = 0, aStartPos = 0;
		while ((aStartPos = aPage.indexOf(aNewLineChar, aStartPos)) != -1) {
			aLineCount++;
			aStartPos++;
		}
			
		return aLineCount;
	}
	
	/**
	 * Filled lazily from the registered names on the first call and reused afterwards.
	 */
	public ArrayList GetSubSearchEngineList() {
		
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration anEnum = mImagePaths.keys();
			
			while (anEnum.hasMoreElements()) {
				mSubSearchEngineList.add(anEnum.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public String GetDisplayName(String aName) {
		return "Yahoo (csv export)";
	}

	public boolean IsUpdateAvailable() {		
		return true;
	}

	/**
	 * This overload is not supported and returns null.
	 */
	public URL GetQueryURL(String aQuery, int anOffset, String aCharEncoding,
			Object anExtraInfo) {
		return null;
	}

	public String GetDisplayCountryString(String aCountryCode) {
		return GetDisplayCountryStringSE(aCountryCode);
	}

	public String GetDisplayLanguageString(String aLangCode) {
		return GetDisplayLanguageStringSE(aLangCode);
	}

	/**
	 * Shares the parent id of the domain search engine, since both hash the same string.
	 */
	public int GetParentId() {
		return "Yahoo".hashCode();
	}

	/**
	 * The domain is inserted without URL encoding.
	 */
	public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException {
		return new URL("http://siteexplorer.search.yahoo.com/export?p=" + aDomain +
				"&bwm=p&bwms=p&fr=yfp-t-501&fr2=seo-rd-se");
	}

	public boolean WorksWithDomains() {
		return false;
	}
	
}
