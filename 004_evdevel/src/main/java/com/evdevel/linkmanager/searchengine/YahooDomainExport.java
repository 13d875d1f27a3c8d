/*
 * Builds a Site Explorer export URL for a site and treats the reply as a single page. GetNext
 * returns null, IsLastPage always returns true, and GetURLsFromPage hands the whole text to
 * GetURLsExport. The result count is the number of newline characters in the reply. The image
 * tables and sub-engine list are static and work as in the Yahoo engine, and GetParentId returns
 * the same value as that engine.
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

public class YahooDomainExport
	extends SearchEngine
	implements ISearchEngine, ISearchEngineGroup, ISearchTargets, IExportProvider {

	private static final String kEncoding = "UTF-8";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo domain export.gif";
	private static ImageIcon mImage;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	private static ArrayList mSubSearchEngineList;

	/**
	 * Each construction replaces the shared tables, so icons cached earlier are no longer found.
	 */
	public YahooDomainExport() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Yahoo Domain Export", kImagePath);
	}

	public String GetNext(String text, String baseURL) throws Exception {

		// Export replies are not paged, so there is never a next URL.
		return null;

	}

	public void GetURLsFromPage(String text, ArrayList linkDataList,
	                            HashSet linkDataSet,
	                            String baseURL) throws Exception {

		GetURLsExport(linkDataList, linkDataSet, text, kEncoding);

	}

	public boolean IsLastPage(int urlsPerPageCount, String text,
	                          String baseURL,
	                          boolean havePage) throws Exception {

		return true;
	}

	public URL GetQueryURL(String queryString, int searchResultsPerPage,
	                       String searchType) throws MalformedURLException, UnsupportedEncodingException {

		URL url = null;

		String queryStr = URLEncoder.encode(queryString, kEncoding);
		StringBuffer urlQuery = new StringBuffer("");
		urlQuery.append("http://siteexplorer.search.yahoo.com/export?bwm=i&bwmf=s&fr=yfp-t-501&fr2=seo-rd-se&p=");

		urlQuery.append(queryStr);

		url = new URL(urlQuery.toString());

		return url;
	}

	public String GetName() {

		return "Yahoo Domain Export";
	}

	public ImageIcon GetImage(String imageName) {

		// returns the cached image if it was loaded before

		if (imageName == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			String imagePath = (String)mImagePaths.get(imageName);
			ImageIcon imageIcon = (ImageIcon)mImageObjects.get(imageName);
			if (imageIcon == null) {
				imageIcon = GetImageIcon(imagePath);
				mImageObjects.put(imageName, imageIcon);
			}

			return imageIcon;
		}

	}

	public String GetEncoding() {
		return kEncoding;
	}

	public int ExtractResultsFromPage(String urlContents,
	                                  String searchString) throws Exception {

		int resultCount = 0;
		int index = 0;
		// Counts '\n' characters, stepping past each hit. "a\nb\n" gives 2. A final line without a
		// trailing newline is not counted, and empty input gives 0.
		while ((index = urlContents.indexOf('\n', index)) != -1) {
			resultCount++;
			index++;
		}

		return resultCount;
	}

	public ArrayList GetSubSearchEngineList() {

		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();

			Enumeration imagePathEnumeration = mImagePaths.keys();
			while (imagePathEnumeration.hasMoreElements()) {
				mSubSearchEngineList.add(imagePathEnumeration.nextElement());
			}
		}

		return mSubSearchEngineList;

	}

	public String GetDisplayName(String name) {
		// Returns one fixed label, whatever name is passed.
		return "Yahoo Linkdomain (csv export)";
	}

	public boolean IsUpdateAvailable() {

		return true;
	}

	public URL GetQueryURL(String queryString, int searchResultsPerPage,
	                       String searchType, Object searchObject) {

		return null;
	}

	public String GetDisplayCountryString(String displayCountryString) {
		return GetDisplayCountryStringSE(displayCountryString);
	}

	public String GetDisplayLanguageString(String displayLangString) {
		return GetDisplayLanguageStringSE(displayLangString);
	}

	public int GetParentId() {
		// Matches Yahoo.GetParentId, so both engines report the same parent.
		return "Yahoo".hashCode();
	}

	public URL GetSearchTargetQuery(String url) throws MalformedURLException {

		// Unlike GetQueryURL, the url is inserted without encoding, and the bwmf parameter
		// differs.
		return new URL("http://siteexplorer.search.yahoo.com/export?p=" + url + "&fr=yfp-t-501&fr2=seo-rd-se&bwmf=d");
	}

	public boolean WorksWithDomains() {
		return true;
	}

}
