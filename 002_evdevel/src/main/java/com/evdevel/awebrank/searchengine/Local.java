/*
 * Adapts one search site to the shared engine interfaces: it builds query URLs, then pulls result
 * titles, the next-page link and the total-hit text out of the returned HTML with regular
 * expressions. Locales registered through AddSearchEngineLocale become sub-engines, and their name
 * is sent as a location on the first-page query. ExtractURLsFromPage stores the next link in
 * mNextPageURL, which GetQueryURL then reads for any later page. This makes each instance stateful
 * across calls. The "1"-suffixed methods take a combined SE string, reduce it to a plain engine
 * name and option through inherited helpers, and delegate to the plain versions.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Local extends SearchEngine implements ISearchEngine, ISearchEngine2,ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4, ISearchEngineWithLocalSettings
{
	/**
	 * Results per page; it is the only page option offered and the divisor used for
	 * position-to-page approximation.
	 */
	private static final int 	kDefaultResultsPerPage							= 10;
	private static final String kName											= "Local Engines";

	
	private static final String kImagePath										= "com/evdevel/awebrank/searchengine/local.gif";
	/**
	 * With DOTALL, the greedy ".*" after "<html" makes the match settle on the last link with
	 * class "next" followed by "Next" in the page; group 1 is its href.
	 */
	private static final String kNextRegEx										= "<html.*href=\"(.*?)\"\\s+class=\"next\">Next";
	private static Pattern	   mNextRegEx										= null;
		
	/**
	 * Group 1 is the trimmed link text of the title item in each left-floated list, so
	 * GetURLsFromPage collects titles, one per match thanks to the lazy quantifiers.
	 */
	private static final String kRegEx											= "<ul\\s+class=\"left\">\\s*<li\\s+class=\"title\">.*?<a\\s+href[^>]*?>\\s*(.*?)\\s*</a>";
	private static Pattern	   mRegEx											= null;
	/**
	 * Captures the total that follows a range such as "1-10 of"; the span tag must contain the
	 * space exactly as written here.
	 */
	private static final String kNoResultsRegEx									= "<span >\\d+\\-\\d+\\s+of\\s+(.*?)</span>";
	private static Pattern	   mNoResultsRegEx									= null;
	
	/**
	 * Maps "Local." plus a locale name to its LocalObject; stays null until the first
	 * AddSearchEngineLocale call.
	 */
	private Hashtable mLocales 													= null;
	
	private static final String kSEURL											= "http://www.local.com";
	private static final String kSEName											= "Local";
	
	// { required for ISearchEngine
	@Override
	public void Init() 
	{
		// Country and language settings are initialised from the per-sub-engine properties table.
		InitCountryLanguage(mProperties);
	}
	/**
	 * GetNext must run after parsing, because the next-page URL it stores is what GetQueryURL uses
	 * for any pageNumber other than 0.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList urlsList, String SE) throws Exception
	{
		GetURLsFromPage(aPage, urlsList, SE);
		mNextPageURL = GetNext(aPage, SE);		
		// Because false is passed, the local IsLastPage returns true for every parsed page.
		return IsLastPage(urlsList.size(), mNextPageURL, SE, false);
	}// end - ExtractURLsFromPage
	public String ExtractResultsFromPage(String aPage, String SE) throws Exception
	{
		// When the count pattern matches, its text goes through the inherited GetSearchResults; a
		// page without it reports "0".
		Matcher lKey = GetNoResultsRegExPattern().matcher(aPage);
		String lResString = null;
		boolean found = false;

		if (lKey.find())
		{
			lResString = lKey.group(1);
			found = true;
			lResString = GetSearchResults(lResString);
		}
		if (!found)
			lResString = "0";
		return lResString;
	}
	// } end required for ISearchEngine
	
	
	
	// { required for ISearchEngine2
	public URL GetQueryURL1(Query query, int pageNumber, String SE) throws MalformedURLException, UnsupportedEncodingException
	{
		// If the SE string cannot be split, it is used whole as the engine name with option 0.
		SENameOption SEField = GetSearchEngineNameAndSearchOption(SE);
		return GetQueryURL(query, pageNumber, SEField == null ? SE : SEField.mSEName,
						   			  SEField == null ? 0 : SEField.mOption);
	} // end - GetQueryURL1
	// } end required for ISearchEngine2
	
	// { required for ISearchEngine4
	public URL GetQueryURLForPageN1(Query query, int pageNumber, String SE)  throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption SEField = GetSearchEngineNameAndSearchOption(SE);
		return GetQueryURLForPageN(query, pageNumber, SEField == null ? SE : SEField.mSEName,
				   			  SEField == null ? 0 : SEField.mOption);

	} // end - GetQueryURLForPageN1
	public String GetNext1(String aString, String SE) throws Exception
	{
		// This method and the next two strip the combined SE string to the engine name before
		// delegating.
		return GetNext(aString, GetSearchEngineName(SE));
	}
	public String ExtractResultsFromPage1(String aPage, String SE) throws Exception
	{
		return ExtractResultsFromPage (aPage, GetSearchEngineName(SE));
	} // end - ExtractResultsFromPage1
	public void GetURLsFromPage1(String page, ArrayList results, String subSE) throws Exception
	{
		GetURLsFromPage(page, results, GetSearchEngineName(subSE));
	} // end - GetURLsFromPage1
	public String GetDisplayName(String SE) {
		// Only the first configured language and the first country are added to the display name.
		return AddLanguageCountryToDisplayName(GetDisplayName1(SE), SE, GetLanguage(SE)[0], GetCountry(SE)[0]);
	}
	// } end required for ISearchEngine4
	
	public void AddSearchEngineLocale(String name, String lat, String lon, String latSpan, String lonSpan)
	{
		if (mLocales == null)
			mLocales = new Hashtable();
		// The key carries the same "Local." prefix used by the sub-engine IDs, so later lookups by
		// SE hit it; adding the same name again replaces the earlier entry.
		mLocales.put(kSEName + '.' + name, new LocalObject(name, lat, lon, latSpan, lonSpan));
	}
	
	public String GetDisplayName1(String SE)
	{
		// SE must be a key registered through AddSearchEngineLocale, e.g. "Local.Boston", which
		// gives "Local Boston".
		LocalObject obj = (LocalObject)mLocales.get(SE);
		return new StringBuffer().append(kSEName).append(" ").append(obj.GetName()).toString();
	}
	
	public String GetCategory(String SE) {
		return mProperties.get(SE).getCategory();
	}
	public String[] GetLanguage(String SE) {
		return mProperties.get(SE).getLanguage();
	}
	public String[] GetCountry(String SE) {
		return mProperties.get(SE).getCountry();
	}
	public boolean GetSearchInCountry(String SE) {
		return mProperties.get(SE).isSearchInCountry();
	}
	public boolean GetSearchInLanguage(String SE) {
		return mProperties.get(SE).isSearchInLanguage();
	}
	public ArrayList GetSubSearchEngineList() 
	{
		// The list is built once and cached, so locales must be added before the first call; later
		// additions do not appear in the list.
		if (mSubSearchEngineList == null)
		{
			if (mLocales != null)
			{
				Set set = mLocales.keySet();
				Iterator it = set.iterator();
				
				while (it.hasNext())
				{
					String ID = (String)it.next();				
					// Every locale is registered with the same icon, English/US settings, both
					// search flags off and category "gen".
					AddSubSearchEngine (ID, kImagePath, "en", "us", false, false, "gen");
				}
			}

			// The returned list holds the keys of mProperties, which include the locale IDs
			// registered just above.
			mSubSearchEngineList = new ArrayList();
			Enumeration enm = mProperties.keys();
			while (enm.hasMoreElements())
			{
				mSubSearchEngineList.add(enm.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	// { required for ISearchEngineResults interface
	public int[] GetPageOptions(String SEName) 
	{
		return new int[] {kDefaultResultsPerPage};
	}
	// } end required for ISearchEngineResults interface
	
	
	// { required for ISearchEnginePageN
	public URL GetQueryURLForPageN(Query query, int pageNumber, String SE) throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(query, pageNumber, SE, GetSECountryLanguageOption(this, SE));
	} // end - GetQueryURLForPageN
	public URL GetQueryURLForPageN(Query query, int pageNumber, String SE, int option) throws MalformedURLException, UnsupportedEncodingException
	{
		// Always builds the first-page URL (pageNumber 0) so the stored next link is not used; the
		// page number is added afterwards.
		URL url = GetQueryURL(query, 0, SE, option);
		if (url == null)
			return null;
		// Page 0 or 1 returns the first-page URL; page 3 gives that URL plus "&page=3".
		if(pageNumber <= 1)
			return url;
		String urlStr = url.toString();
		urlStr += "&page="+pageNumber;
		return new URL(urlStr);
	} // end - GetQueryURLForPageN
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	} // end - GetPageAproximationForPosition
	// } end required for ISearchEnginePageN
		
	public URL GetQueryURL(Query query, int pageNumber, String SE) throws MalformedURLException, UnsupportedEncodingException
	{
			return GetQueryURL(query, pageNumber, SE,GetSECountryLanguageOption(this, SE));
	} // end - GetQueryURL
	
	public URL GetQueryURL(Query query, int pageNumber, String SE, int option) throws MalformedURLException, UnsupportedEncodingException
	{
		String urlText;

		String name = query.GetName();
		// URLEncoder uses form encoding in UTF-8, so "pizza place" becomes "pizza+place".
		String keyword = URLEncoder.encode(name, "UTF-8").replaceAll("\\s+", "%20");
		
		// Any pageNumber other than 0 reuses mNextPageURL from the last parsed page, so a page
		// must be parsed before asking for the next one.
		if (pageNumber == 0)
			urlText = kSEURL+"/results.aspx?keyword="+keyword;
		else 
			urlText = mNextPageURL;
		
		// The location is added only to the first-page URL. A locale ID such as "Local.New York"
		// adds "&location=New+York"; IDs with no locale entry add nothing.
		if (pageNumber == 0)
		{
			if (mLocales != null)
			{
				LocalObject obj = (LocalObject)mLocales.get(SE);
				if (obj != null)
				{
					String area = URLEncoder.encode(obj.GetName(), "UTF-8").replaceAll("\\s+", "%20");
					urlText += "&location="+area;
				}
			}
		}
		return new URL(urlText);
	} // end - GetQueryURL
	
	public String GetName()
	{
		return kName;
	} // end - GetName
	
	public ImageIcon GetImage(String SE)
	{
		// A null SE gets the engine-wide icon, cached in mImage; any other SE loads the path from
		// its properties once and caches the icon per SE.
		if (SE == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		String path = mProperties.get(SE).getImagePath();
		ImageIcon image = mImageObjects.get(SE);
		if (image == null)
		{
			image = GetImageIcon(path);
			mImageObjects.put(SE, image);
		}
		
		return image; 
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	} // end - GetEncoding
	
	public String GetImageName(String SE)
	{
		return mProperties.get(SE).getImagePath();
	} // end - GetImageName
	
	public String GetNext(String htmlPage, String SE) throws Exception
	{
		// Whitespace inside the captured link becomes %20, and the result is trimmed.
		String lLast = LastPage(htmlPage, GetNextRegExPattern());
		String urlText = lLast.replaceAll("\\s+", "%20");
		if (urlText != null)
			return urlText.trim();
		return urlText;
	} // end - GetNext
	
	public void GetURLsFromPage(String htmlPage, ArrayList results, String SE) throws Exception
	{
		GetTitles(results, htmlPage, GetRegExPattern(), GetEncoding());
	} // end - GetURLsFromPage
	
	public boolean IsLastPage(int urlListSize, String nextPage, String SE, boolean seCanReturnInvalidatePageSizeForLastPage) throws Exception
	{
		// Returns true when the inherited two-argument check reports the last page, or whenever
		// the flag is false.
		return IsLastPage(urlListSize, nextPage) || (!seCanReturnInvalidatePageSizeForLastPage);
	} // end - IsLastPage
		
	private Pattern GetNextRegExPattern()
	{
		// Patterns are compiled lazily into static fields shared by all instances; DOTALL lets "."
		// cross line breaks in the HTML.
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	} // end - GetNextRegExPattern

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	} // end - GetRegExPattern
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	} // end - GetNoResultsRegExPattern
	
}
