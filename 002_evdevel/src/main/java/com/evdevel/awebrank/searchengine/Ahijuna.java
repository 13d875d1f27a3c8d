/*
 * Queries a fixed search host for one Spanish-language, Argentina sub-engine and scrapes its
 * result pages. GetQueryURL builds the first-page URL; ExtractURLsFromPage then collects result
 * links with a regex and stores the next-page link in mNextPageURL. Any later GetQueryURL call
 * with a nonzero start returns that stored link, so pages must be parsed in order. The compiled
 * patterns are static, so every instance shares them.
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

public class Ahijuna extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter{

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Ahijuna";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/ahijuna.gif";
	/**
	 * Built on first use by GetRegExPattern and kept for the life of the class.
	 */
	private static Pattern mRegEx;
	/**
	 * Under DOTALL the greedy ".*" backtracks to the last href directly followed by a bold
	 * "Siguiente" label. Group 1 captures that link.
	 */
	private static final String kNextRegEx = "html.*href=\"(.*?)\"><span><b>\\s*Siguiente";
	private static Pattern mNextRegEx;
    private static final String kSEName = "Ahijuna";
    private static final String kSEURL = "http://www.google.com.ar";


	public Ahijuna()
	{
		// Registers the single sub-engine, keyed by kSEName, with language "es", country "ar",
		// both search-in flags false and category "gen".
		AddSubSearchEngine(kSEName, kImagePath, "es", "ar", false, false, "gen");
	}
	
	public String GetDisplayName(String theKey) {
		return kSEName;
	}
	
	public String GetCategory(String theKey)
	{
		// A key that was never registered makes get return null, so this call throws
		// NullPointerException. The getters below behave the same way.
		return mProperties.get(theKey).getCategory();
	}
	
	public String[] GetLanguage(String theKey)
	{
		return mProperties.get(theKey).getLanguage();
	}
	
	public String[] GetCountry(String theKey)
	{
		return mProperties.get(theKey).getCountry();
	}
	
	public boolean GetSearchInCountry(String theKey)
	{
		return mProperties.get(theKey).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String theKey)
	{
		return mProperties.get(theKey).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// The list is filled once on the first call and then reused. Keys added to mProperties
		// after that are not in it.
		if (mSubSearchEngineList == null)
		{			
			mSubSearchEngineList = new ArrayList();
			
			for (Enumeration e = mProperties.keys(); e.hasMoreElements(); ) 
			{
				Object key = e.nextElement();
				mSubSearchEngineList.add(key);
			}
		}
		
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query theQuery, int pageno, String key) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(theQuery, 0, key);
		if (url == null)
		{
			return null;
		}
		// Page 1, 0 or a negative number all return the first-page URL unchanged.
		if (pageno <= 1)
		{
			return url;
		}
		
		String result = url.toString();
		
		// Offset is (pageno - 1) * 10 results, so page 3 appends "&start=20" after the "&start=0"
		// already in the first-page URL.
		String newUrlString = new StringBuffer().append(result).append("&start=").append((pageno - 1)*kDefaultResultsPerPage).toString();
		return new URL(newUrlString);
	}
	
	public int GetPageAproximationForPosition(int pos)
	{
		return GetPageAproximationForPosition(pos, kDefaultResultsPerPage); 
	}

	public URL GetQueryURL(Query query, int nextPageStart, String subEngine) throws MalformedURLException, UnsupportedEncodingException
	{				
		// The encoded query is inserted twice: once inside the escaped rurl value and once as the
		// q parameter.
		String encodedQuery = URLEncoder.encode(query.GetName(),"UTF-8");
		
		String sebaseURL = kSEURL;

		String URLString;
		// Any nonzero start value is treated the same way. The number itself is not used; the link
		// stored by the previous ExtractURLsFromPage call is returned instead.
		if (nextPageStart == 0)
		{
			URLString = new StringBuffer().append(sebaseURL).append("/custom?hl=es&safe=active&client=pub-0000000000000000&channel=0000000000&cof=FORID:11%3BAH:left%3BCX:WebSearch&ad=w9&cx=partner-pub-0000000000000000:placeholder&rurl=http://www.ahijuna.com/srch/web_search.php%3Fcx%3D" +
            		"partner-pub-0000000000000000%253Aplaceholder%26cof%3DFORID%253A11%26ie%3DISO-8859-1%26q%3D").append(encodedQuery).
            		append("%26sa%3DBuscar&oe=ISO-8859-1&q=").append(encodedQuery).append("&start=0&sa=N").toString();
		}
		else
		{
			URLString = mNextPageURL;
		}
		
		return new URL(URLString);
	}
	
	public boolean ExtractURLsFromPage(String thePage, ArrayList theList, String subEngine) throws Exception
	{
		GetURLsFromPage(thePage, theList, subEngine);
		// Saved so that the next GetQueryURL call with a nonzero start can fetch the following
		// page.
		mNextPageURL = GetNext(thePage, subEngine);

		// Because true is passed, the "|| !allowDuplicate" part is false. The result therefore
		// rests only on the base IsLastPage check of the result count and the next link.
		return IsLastPage(theList.size(), mNextPageURL, subEngine, true);
	}
	
	public String GetNext(String thePage, String subEngine) throws Exception
	{
		String last = LastPage(thePage, GetNextRegExPattern());
		String sebaseURL = kSEURL;
		// The captured link is relative to the host, so the base URL is joined to it.
		return GetNextWithPrefix(sebaseURL, last);
	}

	public void GetURLsFromPage(String thePage, ArrayList theList, String subEngine) throws Exception 
	{
		GetURLs(theList, thePage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int thesize, String theNextURL, String subEngine, boolean allowDuplicate) throws Exception
	{
		// With allowDuplicate false this returns true whatever the base check says. For example, a
		// full page with a next link still counts as the last page.
		return IsLastPage(thesize, theNextURL) || !allowDuplicate;
	}
	
	public String GetName() {
		return kName;
	}
	
	public ImageIcon GetImage(String subEngine) 
	{
		// A null key uses the single cached mImage. Any other key gets its own cached entry in
		// mImageObjects, but every entry is loaded from the same kImagePath.
		if (subEngine == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(subEngine);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(subEngine, image);
		}
		
		return image;
	}
	
	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String theKey)
	{
		return mProperties.get(theKey).getImagePath();
	}
		
	public String GetSubmissionURL(String subEngine) 
	{
		// Fixed value; the sub-engine key does not change it, nor the three values below.
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String subEngine)
	{
		return "Google";
	}

	public String GetDescriptionURL(String subEngine)
	{
		return "google.html";
	}

	public String GetImageURL(String subEngine)
	{
		return "google.gif";
	}

	private Pattern GetRegExPattern() 
	{
		if (mRegEx == null) 
		{
			// Matches each result block that opens as a div or li with class g, with optional
			// inline margin styles. It then finds the result anchor. Group 1 is the href with any
			// "/url?...q=" or "interstitial?url=" redirect prefix stripped, and with trailing usg
			// or ei parameters left out of the capture.
			mRegEx = Pattern.compile("(?:(?:<(?:div|li) class=\"*g(?:\\s+s)?\">(?:<!--m-->)?\\s*" +
					").*?(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:" +
					"left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
					"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+" +
					"interstitial[?]url=)*([^>]*?)(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]" +
					"*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|" +
					"target=_blank\\s+class=l>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
}
