/*
 * Fetches a Stumbleupon tag page for a query and pulls result links out of it with a lazily
 * compiled regular expression. The constructor registers one sub-engine. GetQueryURL and
 * GetQueryURLForPageN build request URLs, and ExtractURLsFromPage fills the caller's list, then
 * stores the next-page URL in the inherited mNextPageURL. Only one results page is ever parsed:
 * GetNext yields null and IsLastPage always reports true, so paging stops after the first fetch.
 * The methods ending in 1 first resolve an engine name and option through the superclass, then
 * delegate to the plain methods.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Stumbleupon extends SearchEngine implements ISearchEngine,
ISearchEngine2,ISearchEnginePageN, ISearchEngineParser, ISubmitter,
ISearchEngine4 
{

	/**
	 * Results per page. GetQueryURLForPageN uses it for the stq offset and
	 * GetPageAproximationForPosition uses it for page estimates, so both stay in step through this
	 * one value.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = "Stumbleupon Engines";
	
	/**
	 * Path to the search engine image.
	 */
	private static final String kImagePath =
		"com/evdevel/awebrank/searchengine/uk.gif";
	
	/**
	 * Regular expression string for search engine.
	 */
	private static final String kRegEx =
		"<dd\\s+class=\"thumbnail\\s+textCenter\">\\s*<a\\s+href=" +
			"(?:.*?)</a></dd>\\s+<dt><a\\s+href=\"\\S+url=(.*?)\">";
	
	/**
	 * Compiled form of kRegEx, built once by GetRegExPattern and shared by every instance. The
	 * pattern skips the thumbnail link in the dd element. Group 1 captures whatever follows "url="
	 * in the href of the next dt link, up to the closing quote.
	 */
	private static Pattern mRegEx;
	/**
	 * URL of the search engine.
	 */
	private static final String kSEURL = "http://www.stumbleupon.com";
	
	/**
	 * Default constructor.
	 */
	public Stumbleupon() 
	{
		// Assign UK image by default.
		AddSubSearchEngine("Stumbleupon", kImagePath,
		                   "en", "uk", false, false, "gen");
	}
	
	/**
	 * Init function for InternationalSEs.
	 */
	public void Init()
	{
		// Passes the image-path and properties maps filled by the constructor to the superclass
		// routine.
		InitCountryLanguage(mImagePaths, mProperties); //from super class
	}

	public URL GetQueryURL1(Query query, int aPageNumber, String aSearchEngine)
	throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
	{
		// When no name/option pair comes back, the raw name and option 0 are passed on instead.
		SENameOption option = GetSearchEngineNameAndSearchOption(aSearchEngine); //from super class
		return GetQueryURL(query, aPageNumber, option == null ? aSearchEngine
				: option.mSEName, option == null ? 0 : option.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query query, int aPageNumber, String aSearchEngine)
	throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
	{
		SENameOption option = GetSearchEngineNameAndSearchOption(aSearchEngine); //from super class
		return GetQueryURLForPageN(query, aPageNumber, option == null ? aSearchEngine
				: option.mSEName, option == null ? 0 : option.mOption);
	}
	
	public String GetNext1(String aPage, String aSearchEngine)
			throws Exception 
	{
		// The name is resolved first, but the result is null either way, since GetNext returns
		// null for any input.
		return GetNext(aPage, GetSearchEngineName(aSearchEngine)); //from super class
	}
	
	public String ExtractResultsFromPage1(String aPage, String aSearchEngine) 
			throws Exception 
	{
		// No result count is extracted for this engine, so callers receive null rather than "0".
		return null;
	}

	
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSearchEngine)
			throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSearchEngine)); //from super class
	}
	

	
	public String GetDisplayName(String aSearchEngine) 
	{
		// The label combines the fixed name with only the first language and country stored for
		// aSearchEngine, e.g. "en" and "uk" for the default sub-engine. The name must be
		// registered and both arrays must be non-empty.
		return AddLanguageCountryToDisplayName(GetDisplayName1(aSearchEngine),
				aSearchEngine, GetLanguage(aSearchEngine)[0],
				GetCountry(aSearchEngine)[0]);
	}

	
	
	public String GetDisplayName1(String aSearchEngine) 
	{
		return "Stumbleupon";
	}
	
	
	public String GetCategory(String aSearchEngine)
	{
		return mProperties.get(aSearchEngine).getCategory();
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		return mProperties.get(aSearchEngine).getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine)
	{
		return mProperties.get(aSearchEngine).getCountry();
	}
	

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		return mProperties.get(aSearchEngine).isSearchInCountry();
	}
	
	
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		return mProperties.get(aSearchEngine).isSearchInLanguage();
	}
	

	public ArrayList GetSubSearchEngineList()
	{
		// The list is built from the image-path keys on the first call only, so sub-engines added
		// later do not appear in it.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while (enumeration.hasMoreElements())
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query query, int aPageNumber,
	                               String aSearchEngine) throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(query, aPageNumber, aSearchEngine,
				GetSECountryLanguageOption(this, aSearchEngine));//from super class
	}
	
	public URL GetQueryURLForPageN(Query query, int aPageNumber,
	                               String aSearchEngine, int aSearchCountryAndLanguageOption)
		   	throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(query, 0, aSearchEngine,
				aSearchCountryAndLanguageOption);
		if (url == null)
			return null;
		// Pages 0 and 1 both map to the bare tag URL.
		if (aPageNumber <= 1)
			return url;
	
		String urlString = url.toString();
		// Offset of the first result on the page, e.g. page 3 gives "?stq=20". The base URL
		// carries the query in its path and has no query string.
		urlString += "?stq=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
		return new URL(urlString);
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage); //from super class
	}
	
	public URL GetQueryURL(Query query, int aPageNumber, String aSearchEngine)
				throws MalformedURLException, UnsupportedEncodingException
	{
	   return GetQueryURL(query, aPageNumber, aSearchEngine,
			   GetSECountryLanguageOption(this, aSearchEngine));
	}
	
	public URL GetQueryURL(Query query, int aPageNumber,
	                       String aSearchEngine, int aSearchCountryAndLanguageOption)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 builds the tag URL from the query encoded as ISO-8859-1, e.g. "C++ tips" gives
		// /tag/C%2B%2B+tips. Any other page number reuses mNextPageURL as saved by
		// ExtractURLsFromPage.
		String query1 = URLEncoder.encode(query.GetName(), "ISO-8859-1");
		
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			url +="/tag/" + query1;
		}
		else
		{
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
	                                   String aSearchEngine) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSearchEngine);
		 // Always stores null, because GetNext does not parse the page. The returned flag is
		 // always true, which ends paging after this page.
		 mNextPageURL = GetNext(aPage, aSearchEngine);
		return IsLastPage(aResult.size(), mNextPageURL, aSearchEngine, false);
	}
	
	public String GetNext(String aPage, String aSearchEngine) throws Exception 
	{
		// only the first page is parsed
		return null;
	}
	
	
	public void GetURLsFromPage(String aPage, ArrayList aResult,
	                            String aSearchEngine) throws Exception
	{
		// The charset passed here is the same one GetEncoding reports.
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1"); //from SuperClass
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, 
	                          String aSearchEngine, boolean aNewResults)
			throws Exception 
	{
		// only the first page is parsed
		return true;
	}
	
	public String GetName() 
	{
		return this.kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
		// A null country shares one lazily loaded icon. Each named country gets its own cache
		// entry, though every entry loads the same UK image path.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}
	
	public String GetEncoding() 
	{
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}

	
	public String GetSubmissionURL(String aSearchEngine)
	{
		return null;
	}

	public String GetGroupParent(String aSearchEngine)
	{
		// Every sub-engine is grouped under "Google", whatever name is passed.
		return "Google";
	}
	
	public String GetDescriptionURL(String aSearchEngine) 
	{
		return "Stumbleupon.html";
	}
	
	public String GetImageURL(String aSearchEngine) 
	{
		return "Stumbleupon.gif";
	}
	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// DOTALL lets the lazy .*? groups span line breaks between the dd and dt tags, and
			// CASE_INSENSITIVE lets tags match in either case.
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
}
