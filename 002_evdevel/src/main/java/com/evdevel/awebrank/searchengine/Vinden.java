/*
 * Connects one sub-engine to the shared search framework and chooses between two forms of query
 * address using an option number found for a country or language key. The three-argument
 * GetQueryURL and GetQueryURLForPageN look the option up with GetSECountryLanguageOption. The
 * methods ending in 1 first resolve the key through GetSearchEngineNameAndSearchOption or
 * GetSearchEngineName and then call the plain versions. Paging either follows the next link that
 * ExtractURLsFromPage stores in mNextPageURL or adds a page number to the first-page address.
 * Result links come only from the part of the page after a fixed marker when that marker exists,
 * and the total count comes from the pager text.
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
 * Vinden search engine class.
 */
 
public class Vinden extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, 
ISearchEngineParser, ISubmitter, ISearchEngine4
{    
	private final static int kDefaultResultsPerPage = 10; 
	private final static String kName               = "Vinden Engines";  
	private final static String kImagePath          = "com/evdevel/awebrank/searchengine/vinden.gif";
	
	/**
	 * Group 1 is the href of an anchor inside a title_up div that also carries target _blank,
	 * class title and an onclick cl call with a quoted string and a number. Attribute order and
	 * quoting must match exactly; only the \s runs allow varied spacing.
	 */
	private final static String kRegEx  = "<div\\s+class=\"title_up\">\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"title\"\\s+onclick=\"cl\\('[^\"]*?','\\d+'\\);\">";
	private static Pattern mRegEx;
	
	/**
	 * The href is unquoted, so group 1 runs up to the > before <u>Volgende</u><img; for
	 * href=/?q=a&pg=2><u>Volgende</u><img it is /?q=a&pg=2. Greedy <html.* makes it pick the href
	 * nearest the last such link text.
	 */
	private final static String kNextRegEx = "<html.*href=(.*?)><u>Volgende</u><img";
	private static Pattern mNextRegEx;
	
	/**
	 * Group 1 is the approximate total: for Pagina <b>1</b> van circa <b>12.300</b> resultaten it
	 * is 12.300, which ExtractResultsFromPage hands to GetSearchResults.
	 */
	private final static String kNoResultsRegEx = "Pagina\\s+<b>\\d+</b>\\s+van\\s+circa\\s+<b>(.*?)</b>\\s+resultaten";
	private static Pattern mNoResultsRegEx;
	
	private static Pattern mUrlsResult;
	
	private final static String kSEURL = "http://www.vinden.nl";
	
	public Vinden(){
		AddSubSearchEngine("Vinden", kImagePath, "nl", "nl", true, false, "gen");
	}
	
	/**
	 * Hands the inherited mImagePaths and mProperties tables to InitCountryLanguage; it is a
	 * separate call from the constructor.
	 */
	public void Init()
	{		
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	/**
	 * When no name and option are found for the key, the key itself is used with option 0, which
	 * GetQueryURL treats as the general web form; otherwise the name and option that were found
	 * are used.
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, senameoption == null ? aCountry : senameoption.mSEName, senameoption == null ? 0 : senameoption.mOption);
	}
	
	/**
	 * The key is first translated to a sub-engine name, though the parser methods reached from
	 * these wrappers do not read that argument.
	 */
	public String GetNext1(String aPage, String aCountry) throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}
	
	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}
	
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}
	
	/**
	 * Appends the first language and the first country stored for the engine to the base name, so
	 * both arrays must hold at least one element.
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}
	
	public String GetDisplayName1(String aSearchEngine)
	{
		return "Vinden";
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
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	/**
	 * Pages 0 and 1 give the first-page address. A later page adds &pg= with the page number
	 * itself rather than an offset, so page 3 gives &pg=3.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if(url == null) {
			return null;
		}
		if(aPageNumber <= 1) {
			return url;
		}
		else {
			String str = url.toString();
			str += "&pg=" + aPageNumber;
			return new URL(str);
		}
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}		
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	/**
	 * Option 2 selects the query form with where=nl plus refer and x/y values, and every other
	 * option, including 0, uses where=web. Any page number other than 0 returns mNextPageURL
	 * whatever the option, and aCountry is not read.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
		String url = kSEURL;
		if(aPageNumber == 0)
		{
			if( aOption == 2 )
			{
				url = url+"/?vid=l82776480I1138347341&refer=&query="+query+"&where=nl&x=24&y=6";
			}
			else
			{
				url = url+"/?vid=l82776480I1138347341&query="+query+"&where=web" ;
			}
		}
		else
		{
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
	/**
	 * Only the first match counts; with no pager text the count is the string "0".
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		if(matcher.find())
		{
			String noResults  = null;
			noResults  = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	/**
	 * Passes false as the new-results flag, but IsLastPage below does not read it.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage( aPage, aResult, aSEName);
		mNextPageURL =  GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}	
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));
	}
	
	/**
	 * When the STANDAARD marker is present, links are taken only from the text after its first
	 * occurrence; otherwise the whole page is scanned.
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		Matcher matcher = GetUrlFromPageResultPattern().matcher(aPage);
		if(matcher.find())
		{
			GetURLs(aResult, matcher.group(1), GetRegExPattern(),"UTF-8");
		}else
		{
			GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
		}
		
	}
	
	/**
	 * Decides on the result count and the next link only; the name and flag are ignored.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}
	
	public String GetName(){
		return kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		if(aCountry == null) {
			if(mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else {
			ImageIcon image = mImageObjects.get(aCountry);
			if(image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}

	public String GetEncoding(){
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://www.vinden.nl/i/toevoegen-gratis";
	}
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}

	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "vinden.html";
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		return "vinden.gif";
	}
	
	private Pattern GetRegExPattern(){
		if (mRegEx == null) mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern(){
		if (mNextRegEx == null) mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern(){
		if (mNoResultsRegEx == null) mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
	/**
	 * Greedy (.*) with DOTALL makes group 1 run from the first marker to the end of the page. The
	 * pattern is compiled once into a static field shared by all instances.
	 */
	private Pattern GetUrlFromPageResultPattern()
	{
		if(mUrlsResult == null)mUrlsResult = Pattern.compile("class=sh>STANDAARD(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mUrlsResult;
	}
}
