/*
 * Runs searches against metabuscador.com.mx using ISO-8859-1 query encoding, extracts result
 * links, the "Next Page" link and the total result count from the HTML. The constructor registers
 * one sub-engine named "Metabuscador", whose properties the ISearchEngine getters read. Direct
 * paging appends from/step offsets to the first-page URL. Sequential paging uses mNextPageURL,
 * which ExtractURLsFromPage saves and GetQueryURL returns for any nonzero page. All three patterns
 * are compiled lazily into static fields that every instance shares.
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

public class Metabuscador
	extends SearchEngine
		implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
			ISearchEngineParser, ISearchEngineResults
{

	private static final int kDefaultResultsPerPage		       = 10;
	private static final String kName						     = " Metabuscador";
	/**
	 * Matches a bold "N." marker and the anchor after it; the repeated optional group strips
	 * redirect prefixes on hosts containing one of the listed tracker words up to one of the
	 * listed parameter markers, so group 1 holds the remaining link up to the closing quote.
	 */
	private static final String kRegEx						= "<B>\\d+[.]</B>.*?<A\\s+HREF=\"(?:http://\\S+[.](?:wc.ask|atdmt|yahoo|decdna|doubleclick|quill|clickmanage)[.]\\S+?(?:click[?]u=|&u=|[?]href=|\\d+/\\d+/|%3Bt%3F|e%26u%3d))*(.*?)(?:\")";
	private static Pattern mRegEx							= null;
	/**
	 * Greedy "<html.*" with DOTALL backtracks from the page end, so group 1 is the quoted value
	 * just before class="plain" of the last "Next Page >>" link.
	 */
	private static final String kNextRegEx					= "<html.*\"(.*?)\" class=\"plain\">Next&nbsp;Page&nbsp;&gt;&gt;</A>";
	private static Pattern mNextRegEx						= null;
	/**
	 * Group 1 captures the bold text following "Total" and the closing small tag.
	 */
	private static final String kNoResultsRegEx				= "Total\\s*</SMALL><B>(.*?)</B>";
	private static Pattern mNoResultsRegEx					= null;

	private static final String kSEURL                    = "http://www.metabuscador.com.mx";
    

	public Metabuscador()
	{	    
		// Registers the single sub-engine with Spanish language, Mexico country, both search-in
		// flags false and category "gen", using the mx image.
		AddSubSearchEngine("Metabuscador", "com/evdevel/awebrank/searchengine/mx.gif", "es", "mx", false, false, "gen");
	}

	// ISearchEngine
	public String GetDisplayName(String aSearchEngine)
	{
		return "Metabuscador";
	}

	public String GetCategory(String aSearchEngine)
	{
		// Properties are keyed by sub-engine name, and only "Metabuscador" is registered.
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

	// ISearchEngine2
	public ArrayList GetSubSearchEngineList()
	{
		// The list is filled from the image-path keys on the first call only and then reused.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	// ISearchEnginePageN
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {

		// Page 0 is treated as page 1, so both produce from=1.
		if (aPageNumber == 0) {
			aPageNumber = 1;
		}

		URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null) {
			return null;
		}

		String str = url.toString();
		// The offset is (page - 1) * 10 + 1 with 10 results per step; for example page 3 gives 2 *
		// 10 + 1 = 21, appending "&from=21&step=10".
		str = str + "&from=" + ((aPageNumber - 1) * 10 + 1) + "&step=10";
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	// ISearchEngineParser
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {

		// The query is encoded as ISO-8859-1 to match GetEncoding.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");

		String url = kSEURL;

		if (aPageNumber == 0) {
			url = url + "/cgi-bin/buscador/nph-x-t.cgi?qry_str=" + query;
		} else {
			// Any nonzero page returns the link saved by the last ExtractURLsFromPage call.
			url = mNextPageURL;
		}

		return new URL(url);
	}

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {

		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		// When the total marker is absent, the method falls through and returns the string "0".
		if (matcher.find()) {
			String noResultsStr = null;
			noResultsStr = matcher.group(1);
			// The captured text is passed through GetSearchResults before being returned.
			noResultsStr = GetSearchResults(noResultsStr);
			return noResultsStr;
        }

		return "0";
	}
    
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    	throws Exception
    {

		GetURLsFromPage(aPage, aResult, aSEName);
		// The saved link feeds GetQueryURL for the next nonzero page.
		mNextPageURL = GetNext(aPage, aSEName);

		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName)
    	throws Exception
    {
		// The link is returned exactly as LastPage extracts it, with no site root added.
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception {

		GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception {

		// The aNewResults flag is ignored, so only the result count and the next link decide.
		return IsLastPage(aResultSize, aNextPageURL);
	}

    public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country uses one shared cached icon; each other country caches its own copy of
		// the same image.
		if (aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/mx.gif");
			}

			return mImage;
		}

		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon("com/evdevel/awebrank/searchengine/mx.gif");
			mImageObjects.put(aCountry, image);
		}

		return image;
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	//local functions
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern(){
		if(mNextRegEx == null){
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			// DOTALL and CASE_INSENSITIVE let the total marker match across line breaks and in any
			// letter case.
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNoResultsRegEx;
	}

}
