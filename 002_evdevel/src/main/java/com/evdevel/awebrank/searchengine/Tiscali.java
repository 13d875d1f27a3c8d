/*
 * Builds search URLs and scrapes result pages for three Tiscali sub-engines, keyed by the names
 * "Tiscali.co.uk", "Tiscali.it" and "Tiscali.cz". The constructor registers each name, and every
 * later method branches on that name: "Tiscali.co.uk" and "Tiscali.cz" are tested explicitly, and
 * any other name takes the Italian branch. The "...1" methods first map a caller-supplied country
 * to an engine name and option through the base class, then delegate. ExtractURLsFromPage stores
 * the scraped next-page link in mNextPageURL, and GetQueryURL returns that stored link for any
 * page number other than 0, so parsing a page must come before asking for the next one.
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

public class Tiscali
	extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
	/**
	 * Results per page for every sub-engine; it sets the paging offsets in GetQueryURLForPageN and
	 * the divisor passed to the position approximation.
	 */
	private static final int kDefaultResultsPerPage			= 10;

	private static final String kName						= "Tiscali Engines";
	private static final String kImagePath					= "com/evdevel/awebrank/searchengine/tiscali.gif";
	/**
	 * Group 1 captures the href of each result title link on a UK results page.
	 */
	private static final String kRegEx						= "<div\\s+style=\"[^>]*?\"><div\\s+class=\"result\">\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"resulttitle\">";
	private static Pattern mRegEx							= null;
	/**
	 * With DOTALL, the greedy "<html.*" runs to the end of the page and backtracks, so group 1 is
	 * the href of the last "next page >>" link.
	 */
	private static final String kNextRegEx					= "<html.*<a\\s+href=\"(.*?)\"[^>]*?>next\\s+page\\s+&gt;&gt;</a>";
	private static Pattern mNextRegEx						= null;
	private static final String kRegExIT					= "<div\\s+class=\"item\"\\s+style=\"margin[-]bottom\\:\\d+px\\;\">\\s+<a\\s+href=\"(.*?)\"\\s+onclick=\"window\\.open\\(this\\.href,\\s+'_blank'\\)";
	private static Pattern mRegExIT							= null;
	/**
	 * The "[.]" sits outside the group, so a relative href such as "./?q=x" is captured without
	 * its leading dot.
	 */
	private static final String kNextRegExIT				= "<html.*href=\"[.](.*?)\">&gt;&gt;";
	private static Pattern mNextRegExIT						= null;
	/**
	 * Group 1 is the total count text after "of about", up to the next tag.
	 */
	private static final String kNoResultsRegEx				= "Results\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+(.*?)<";
	private static Pattern mNoResultsRegEx					= null;
	private static final String kNoResultsRegExIT			= "Risultati\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+su\\s+circa\\s+<b>(.*?)</b>\\s+per";
	private static Pattern mNoResultsRegExIT				= null;

	/**
	 * The capture excludes quote characters, so it cannot run past the end of the href attribute.
	 */
	private static final String kRegExCZ					= "</div>\\s+(?:<div\\s+[^>]*?>|</div>)*<a\\s+href=\"([^\"]*?)\"\\s+class=\"title\">";
	private static Pattern mRegExCZ							= null;
	private static final String kNextRegExCZ				= "<html.*href=\"(.*?)\"\\s+[^>]*?class=\"pg\\s+next\">";
	private static Pattern mNextRegExCZ						= null;
	private static final String kNoResultsRegExCZ			= "<b>\\d+\\s+\\-\\s+\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExCZ				= null;
	
	private static final String kTiscali					= "Tiscali.co.uk";
	private static final String kTiscaliIT					= "Tiscali.it";
	private static final String kTiscaliCZ					= "Tiscali.cz";
	
	
	/**
	 * Page-0 query strings are appended to these bases, and GetNext passes them as the prefix for
	 * scraped next-page links.
	 */
	private String kSEURL_UK								= "http://www.tiscali.co.uk/search/results.php";
	private String kSEURL_IT								= "http://search.tiscali.it";
	private String kSEURL_CZ								= "http://hledani.tiscali.cz";
	
	/**
	 * Registers the three sub-engines, each with an icon path, language code, country code, two
	 * flags and the "gen" category; the three names are the keys used by every lookup below.
	 */
	public Tiscali()	
	{
		// .uk
		AddSubSearchEngine(kTiscali, "com/evdevel/awebrank/searchengine/tiscali.gif", "en", "uk", false, false, "gen");
		
		// .it
		AddSubSearchEngine(kTiscaliIT, "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, false, "gen");
		
		// .cz
		AddSubSearchEngine(kTiscaliCZ, "com/evdevel/awebrank/searchengine/cz.gif", "cs", "cz", false, true, "gen");
	}
	

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);				
	}
	

	/**
	 * If the country maps to no engine, the country string is used as the engine name with option
	 * 0.
	 */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		
		return GetQueryURL(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName, 
					seNameOption == null ? 0 : seNameOption.mOption);
	}
	
	
	/**
	 * Same mapping as GetQueryURL1, with a null lookup falling back to the country and option 0.
	 */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURLForPageN(aQuery, aPageNumber, seNameOption == null ? aCountry : seNameOption.mSEName,
					seNameOption == null ? 0 : seNameOption.mOption);
	}
	
	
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
	

	//************************************************************************//
	public String GetDisplayName(String aSearchEngine)
	{
		String displayName = GetDisplayName1(aSearchEngine);
		return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}
	
	
	//************************************************************************//
	public String GetDisplayName1(String aSearchEngine)
	{
		// kName is "Tiscali Engines", which does not start with a space, so the else branch cuts
		// at the first space and yields "Tiscali".
		String displayName = null;

		// keep only the first word of the engine name
		if(kName.startsWith(" "))
			displayName = kName.substring(1);
		else
			displayName = kName.substring(0, kName.indexOf(" "));
		
		// Each name registered in the constructor contains a dot, so it is handed to the base
		// two-argument GetDisplayName with its first country code; a dotless name is returned
		// unchanged.
		if(aSearchEngine.indexOf(".") != -1)// country-specific engine, e.g. Tiscali.it
			displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
		else
			displayName = aSearchEngine;
			
		return displayName;
	}


	//************************************************************************//
	public String GetCategory(String aSearchEngine)
	{
		// The name must be one registered in the constructor, since the properties are looked up
		// directly and used without a check; the four getters below follow the same rule.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCategory();
	}


	//************************************************************************//
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getLanguage();
	}


	//************************************************************************//
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);

		return prop.getCountry();
	}


	//************************************************************************//
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		
		return prop.isSearchInCountry();
	}


	//************************************************************************//
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		
		return prop.isSearchInLanguage();
	}
	
	
	//************************************************************************//
	public ArrayList GetSubSearchEngineList()
	{
		// first time called
		if(mSubSearchEngineList == null)
		{
			// The list is built once from the image-path keys and then cached, so its order is the
			// table's enumeration order, and engines added afterwards do not appear.
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();

			while(keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}

		return mSubSearchEngineList;
	}
	

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
	
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// Builds the page-0 URL first, then appends paging parameters to it; a null result is
		// passed straight back.
		URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		
		if(url == null)
			return null;
		
		// Page 1 (or any lower number) is the unmodified first-page URL.
		if(aPageNumber <= 1)
			return url;
		
		String urlString = url.toString();
		
		// Worked values for page 3: the UK URL gets "&first=21" (10*2+1), the Czech URL
		// "&startat=30" (3*10), and the Italian URL "&pg=3&offset=20" (10*2).
		if(aCountry.compareTo(kTiscali) == 0)
			urlString += "&first=" + ((kDefaultResultsPerPage * (aPageNumber - 1)) + 1);
		else
			if(aCountry.compareTo(kTiscaliCZ) == 0)
				urlString	+= "&startat=" + (aPageNumber * kDefaultResultsPerPage);
			else		
				urlString	+= "&pg=" + aPageNumber + "&offset=" + ((kDefaultResultsPerPage * (aPageNumber - 1)));
			
		return new URL(urlString);
	}
	
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}
	
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// The query text is URL-encoded as UTF-8 for all three sub-engines.
		String query				= URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url					= null;
		
		// Only "Tiscali.co.uk" and "Tiscali.cz" are tested; any other name, including
		// "Tiscali.it", builds an Italian URL.
		if(aCountry.compareTo(kTiscali) == 0)
		{
			// www.tiscali.co.uk/search/results.php?query=computer

			url			= kSEURL_UK;
		
			// For any page number other than 0, the URL is the mNextPageURL stored by the last
			// ExtractURLsFromPage call.
			if(aPageNumber == 0)
				url	+= ("?query=" + query);
			else
				url	= mNextPageURL;
		}
		else 
			if(aCountry.compareTo(kTiscaliCZ) == 0)
			{
				// hledani.tiscali.cz/web/search.php?lang=any&query=computer&kde=internet
				url			= kSEURL_CZ;
		
				// Option 1 restricts the search to Czech language and Czech sites; any other
				// option searches all languages on the whole web.
				if(aPageNumber == 0)
					if(aOption == 1)
						url	+= ("/web/search.php?lang=cs&query=" + query + "&kde=cz_internet");
					else
						url	+= ("/web/search.php?lang=any&query=" + query + "&kde=internet");
				else
					url	= mNextPageURL;
			}
			else
			{
				// http://search.tiscali.it/?tiscalitype=web&collection=web&q=computer
				url			= kSEURL_IT;
		
				// Option 2 selects the Italian collection; any other option searches the general
				// web collection.
				if(aPageNumber == 0)
					if(aOption == 2)
						url	+= ("/?tiscalitype=web&collection=it&q=" + query);
					else
						url	+= ("/?tiscalitype=web&collection=web&q=" + query);
						
				else
					url	= mNextPageURL;
			}
		
		return new URL(url);
	}
	
	
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		Pattern pattern				= GetHashRegExResults(aSEName);

		if(pattern == null)
			return "0";
	
		Matcher matcher				= pattern.matcher(aPage);
		
		// Group 1 is converted by GetSearchResults; a page where the pattern does not match
		// reports "0".
		if(matcher.find() == true)
		{
			String noResults		= null;
			
			noResults				= matcher.group(1);
			noResults				= GetSearchResults(noResults);
			
			return noResults;
		}
		else
			return "0";
	}


	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		
		// Stores the next-page link, which GetQueryURL later returns for page numbers other than
		// 0.
		mNextPageURL		= GetNext(aPage, aSEName);
		
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		if(aSearchEngineName.compareTo(kTiscali) == 0)
		{
			String next = GetNextWithPrefix(kSEURL_UK, LastPage(aPage, GetNextRegExPattern()));
			// Collapses repeated runs of the results path into one, so a link built as
			// ".../search/results.php/search/results.php?first=11" becomes
			// ".../search/results.php?first=11".
			if(next != null)
				next = next.replaceAll("(?:/search/results.php)+", "/search/results.php");
			
			return next;
		}
		else 
			if(aSearchEngineName.compareTo(kTiscaliCZ)	== 0)
				return GetNextWithPrefix(kSEURL_CZ, LastPage(aPage, GetNextRegExCZPattern()));
			else
				return GetNextWithPrefix(kSEURL_IT, LastPage(aPage, GetNextRegExITPattern()));
	}
	
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception 
	{
		// Czech pages are decoded with windows-1250 when extracting URLs; the other sub-engines
		// use UTF-8.
		if(aSEName.compareTo(kTiscali) == 0)
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		else
			if(aSEName.compareTo(kTiscaliCZ) == 0)
				GetURLs(aResult, aPage, GetRegExCZPattern(), "windows-1250");
			else
				GetURLs(aResult, aPage, GetRegExITPattern(), "UTF-8");
	}
	
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// The engine name and the new-results flag are ignored; only the result count and the next
		// link reach the base check.
		return IsLastPage(aResultSize, aNextPageURL);
	}


	//************************************************************************//
	public String GetName()
	{
		return kName;
	}


	//************************************************************************//
	public ImageIcon GetImage(String aCountry)
	{
		{
			// A null country returns the default Tiscali icon, loaded once; otherwise the icon for
			// that engine name is loaded from its registered path and cached in mImageObjects.
			if(aCountry == null)
			{
				if(mImage == null)
					mImage = GetImageIcon(kImagePath);

				return mImage;
			}
			else
			{
				String path		= mImagePaths.get(aCountry);
				ImageIcon image	= mImageObjects.get(aCountry);

				if(image == null) 
				{
					image	= GetImageIcon(path);
					mImageObjects.put(aCountry, image);
				}

				return image;
			}
		}
	}


	//************************************************************************//
	public String GetEncoding()
	{
		// The same value is returned for all three sub-engines; the Czech charset is applied only
		// inside GetURLsFromPage.
		return "UTF-8";
	}


	/**
	 * As in GetQueryURL, any name other than the UK or Czech ones gets the Italian count pattern.
	 */
	public Pattern GetHashRegExResults(String aSearchEngineName)
	{
		if(aSearchEngineName.equals(kTiscali))
			return GetNoResultsRegExPattern();
		else 
			if(aSearchEngineName.equals(kTiscaliCZ))
				return GetNoResultsRegExPatternCZ();
			else
				return GetNoResultsRegExPatternIT();
	}

	// local implementations
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	

	private Pattern GetRegExPattern()
	{
		// Patterns are static, compiled on first use and then shared by every instance; all of
		// them use CASE_INSENSITIVE and DOTALL.
		if(mRegEx == null)
			mRegEx			= Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	}


	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
			mNextRegEx	= Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	}
	
	
	private Pattern GetRegExITPattern()
	{
		if(mRegExIT == null)
			mRegExIT	= Pattern.compile(kRegExIT, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegExIT;
	}


	private Pattern GetNextRegExITPattern()
	{
		if(mNextRegExIT == null)
			mNextRegExIT	= Pattern.compile(kNextRegExIT, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegExIT;
	}
	
	
	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNoResultsRegEx;
	}
	
	private Pattern GetNoResultsRegExPatternIT()
	{
		if(mNoResultsRegExIT == null)
			mNoResultsRegExIT = Pattern.compile(kNoResultsRegExIT, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mNoResultsRegExIT;
	}
	
	private Pattern GetRegExCZPattern()
	{
		if(mRegExCZ == null)
			mRegExCZ			= Pattern.compile(kRegExCZ, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegExCZ;
	}


	private Pattern GetNextRegExCZPattern()
	{
		if(mNextRegExCZ == null)
			mNextRegExCZ	= Pattern.compile(kNextRegExCZ, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegExCZ;
	}
	
	
	private Pattern GetNoResultsRegExPatternCZ()
	{
		if(mNoResultsRegExCZ == null)
			mNoResultsRegExCZ = Pattern.compile(kNoResultsRegExCZ, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
		return mNoResultsRegExCZ;
	}	


}
