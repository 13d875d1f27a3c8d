/*
 * Builds search URLs for Excite and its regional sites (US, Japan, UK, Italy, France, Spain), then
 * parses their result pages for result links, the total result count and the next-page link. A
 * sub-engine name such as "Excite.fr" selects the branch in each method, and a name without a dot
 * is treated as the US site. ExtractURLsFromPage stores the parsed next-page link in mNextPageURL,
 * and GetQueryURL reads it back for any page number other than zero on every site except Japan, so
 * a page must be parsed before the next page's URL is requested. Regular expressions are compiled
 * on first use into static fields shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Excite search engine, has the following groups with this instance: default, IT, FR, ES, UK, JP.
 */
public class Excite extends SearchEngine implements ISearchEngine, ISearchEngine2,
    ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
    ISubmitter, ISearchEngine4
{
    /**
     * Default constructor.
     */
    public Excite()
    {
	// InitHashRegEx runs before any registration and rebuilds the static result-count table each
	// time an instance is created.
	InitHashRegEx();
	// The country codes given here ("us", "jp", "uk", "it", "fr", "es") match the keys of the
	// result-count table built by InitHashRegEx.
	AddSubSearchEngine("Excite", kImagePath, "en", "us", false, false, "gen" );
        AddSubSearchEngine("Excite.co.jp", "com/evdevel/awebrank/searchengine/jp.gif", "en", "jp",
													false, false, "gen");
        AddSubSearchEngine("Excite.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk",
													true, false, "gen");
  		AddSubSearchEngine("Excite.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it",
													false, true, "gen");
	  	AddSubSearchEngine("Excite.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr",
													true, true, "gen");
  		AddSubSearchEngine("Excite.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es",
													true, false, "gen");

    }

  	/**
   	*	@see ISearchEngine#Init() */
	public void Init()
	{
    // Passes the image-path and property tables filled by the constructor's registrations to the
    // shared initializer, so Init must follow construction.
    InitCountryLanguage(mImagePaths, mProperties);
	}

	/**
   	*	@see ISearchEngine2#GetQueryURL1(Query, int, String) */
	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
                                                                                  UnsupportedEncodingException
	{
		// When the name resolves to nothing, it is used as given with option 0, and option 0 adds
		// neither the language nor the country parameter in GetQueryURL.
		SENameOption nameOption = GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURL(aQuery, aPageNumber, (nameOption == null) ? aCountry : nameOption.mSEName,
																	 (nameOption == null) ? 0 : nameOption.mOption);
	}

	/**
   	*	@see ISearchEnginePageN#GetQueryURLForPageN1(Query, int, String) */
	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSEName) throws
                                                              MalformedURLException,
                                                              UnsupportedEncodingException
	{
		SENameOption nameOption = GetSearchEngineNameAndSearchOption(aSEName);

		// Same resolution as GetQueryURL1, with the same fallback to option 0 when nothing
		// resolves.
		return GetQueryURLForPageN(aQuery, aPageNumber, (nameOption == null) ? aSEName : nameOption.mSEName,
																				    (nameOption == null) ? 0 : nameOption.mOption);
	}

	/**
   	*	Returns the next page URL for the sub search engine with the given name. */
	public String GetNext1(String aPage, String aSearchEngineName) throws Exception
	{
		// The name is mapped through GetSearchEngineName first, because GetNext compares exact
		// names such as "Excite.it".
		return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
	}

	/**
   	*	@see ISearchEngineParser#ExtractResultsFromPage1(String, String) */
	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	/**
   	*	@see ISearchEngineParser#GetURLsFromPage1(String, ArrayList, String) */
	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	/**
	 * Returns Excite Display name of the search engine, based on engine name param.
     *
	 * @param aSearchEngine Full search engine name
	 * @return Display name
   */
	public String GetDisplayName(String aSearchEngine)
	{
    // Uses the first language and the first country of the sub-engine, so both arrays must be
    // non-empty.
    String displayName = GetDisplayName1(aSearchEngine);
    return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], 
                                                                          GetCountry(aSearchEngine)[0]);
	}

	/**
	 * Returns Excite Display name of the search engine, based on engine name param.
     *
	 * @param aSearchEngine Full search engine name
	 * @return Display name
   */
	public String GetDisplayName1(String aSearchEngine)
	{
    String displayName = null;
    // The literal does not start with a space, so the second branch runs and the base name is the
    // first word of kName, "Excite".
    if("Excite Engines".startsWith(" "))
      displayName = kName.substring(1);
    else
      displayName = kName.substring(0, kName.indexOf(" "));

    // A dotted name such as "Excite.fr" combines the base name with its first country; a name
    // without a dot is returned unchanged.
    if(aSearchEngine.indexOf(".") != -1)
      displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
    else
      displayName = aSearchEngine;

    return displayName;
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCategory(String)
	 */
	public String GetCategory(String aSearchEngine)
	{
    // The name must be registered: an unknown name leaves prop null, and the next line then throws
    // NullPointerException. The same holds for the other property getters below.
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCategory();
	}

	/**
	 * @see ISearchEngine2#GetLanguage(String)
	 */
	public String[] GetLanguage(String aSearchEngine)
	{
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getLanguage();
	}

	/**
	 * @see ISearchEngine2#GetCountry(String)
	 */
	public String[] GetCountry(String aSearchEngine)
	{
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.getCountry();
	}

	/**
	 * @see ISearchEngine2#GetSearchInCountry(String)
	 */
	public boolean GetSearchInCountry(String aSearchEngine)
	{
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
	}

	/**
	 * @see ISearchEngine2#GetSearchInLanguage(String)
	 */
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
    SearchEngineProperties prop = mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSubSearchEngineList()
	 */
	public ArrayList GetSubSearchEngineList()
	{
    // Built once from the keys of mImagePaths and then cached. Hashtable key order is unspecified,
    // and names registered after the first call are not added.
    if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while(keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
    }
    return mSubSearchEngineList;
	}

	/**
	*	@see ISearchEnginePageN#GetQueryURLForPageN(Query, int, String) */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSEName) throws
                                                              MalformedURLException, UnsupportedEncodingException
	{
		int option = GetSECountryLanguageOption(this, aSEName);
		return GetQueryURLForPageN(aQuery, aPageNumber, aSEName, option);
	}

	/**
	*	Builds the query URL for the given page, using the given country/language search option. */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSEName, int aExtra) throws
                                                                MalformedURLException,
                                                                UnsupportedEncodingException
	{
		// Page numbers below 1 are treated as the first page.
		if(aPageNumber <= 0)
			aPageNumber = 1;
		// Page 0 makes GetQueryURL build a fresh first-page URL instead of returning mNextPageURL,
		// so the offsets below are appended to a known base.
		URL url = GetQueryURL(aQuery, 0, aSEName, aExtra);
		if(url == null)
			return null;
		String urlString = url.toString();

		// US offsets are 1-based and step by kDefaultResultsPerPage. For page 3 the start is
		// (3-1)*20+1 = 41, so the path continues "/41/20/...", and the ISO-8859-1 encoded query
		// appears again near the end.
		if (aSEName.equals("Excite"))
		{
			urlString += "/" + ((aPageNumber - 1) * kDefaultResultsPerPage + 1) + "/20/2/-/0/0/1/1/1/1/-/-/-/" +
            "on5%253A1110793675580%253A0%253A/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/" +
            URLEncoder.encode(aQuery.GetName(), "ISO-8859-1") + "/-/1/-/-/-/-/-/-/-/-/-/-/0";
		}
		else if (aSEName.equals("Excite.fr") || aSEName.equals("Excite.co.uk"))
		{
			// France and the UK step by 10 results: page 3 gives offset=20 with ovr=10.
			int offset = (aPageNumber - 1) * 10;
			int ovr = 10;
			urlString += "&offset=" + offset + "&ovr=" + ovr;
		}
    else if (aSEName.equals("Excite.it"))
		{
			// Italy uses the same 10-per-page offset as France and the UK.
			int offset = (aPageNumber - 1) * 10;
      int ovr = 10;
      
			urlString += "&offset=" + offset+"&ovr="+ovr;
		}
		else if (aSEName.equals("Excite.co.jp"))
		{
			// Japan takes a zero-based index of the first result: page 2 gives FirstResult=10.
			urlString += "&FirstResult=" + ((aPageNumber -1) * 10);
		}
		else if (aSEName.equals("Excite.es"))
		{
			// Spain sends only the offset, at 10 results per page.
			urlString += "&offset=" + ((aPageNumber -1) * 10);
		}
		// A name that matches no branch gets the first-page URL back unchanged.
		return new URL(urlString);
	}

  public int GetPageAproximationForPosition(int aPosition)
  {
    // The position-to-page estimate uses the US page size of 20 for every sub-engine, although the
    // regional sites page by 10.
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }

	/**
	 * @see ISearchEngine2#GetQueryURL(Query, int, String)
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName) throws
                                                      MalformedURLException,
                                                      UnsupportedEncodingException
	{
		// The country or language option comes from the shared lookup for this engine and name.
		int option = GetSECountryLanguageOption(this, aSEName);
    return GetQueryURL(aQuery, aPageNumber, aSEName, option);
	}

	/**
	 * Builds the query URL, using the given country/language search option.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName, int aExtra) throws
                                                                MalformedURLException,
                                                                UnsupportedEncodingException
	{
		String query = null;
		String url = null;
		// Each branch encodes the query in its site's charset: ISO-8859-1 for the US, Shift-JIS
		// for Japan and UTF-8 for the others. For any page other than 0, every branch except Japan
		// returns mNextPageURL, which ExtractURLsFromPage must already have set from the previous
		// page.
		if (aSEName.equals("Excite"))
		{
			query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
			url = kSeUrl;
			if(aPageNumber == 0)
				url += "info.xcite/search/web/"+query;
			else
				url = mNextPageURL;

		}
		else if (aSEName.equals("Excite.it"))
		{
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
			url = "http://www.excite.it";
			if(aPageNumber == 0)
			{
                url += "/search/web/results?q="+query;
				// Option 1 adds the Italian language filter; any other option leaves the search
				// unfiltered.
				if(aExtra == 1) url += "&l=it";
			}
			else url = mNextPageURL;
		}
		else if (aSEName.equals("Excite.fr"))
		{
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
			// Here the base already contains the query, so the page-0 check decides only whether
			// to add the French filter.
			url = "http://www.excite.fr/search/web/results?q="+query;
			if(aPageNumber == 0)
			{
				if(aExtra == 1) url += "&l=fr";
			}
			else url = mNextPageURL;
		}
		else if (aSEName.equals("Excite.co.jp"))
		{
			query = URLEncoder.encode(aQuery.GetName(), "Shift-JIS");
			url = "http://www.excite.co.jp/";
			if(aPageNumber == 0)
          url += "search.gw?target=combined&look=excite%5Fjp&search="+query;
				else
				{
          // Later Japanese pages are built from the query instead of mNextPageURL, with a
          // zero-based start index and 10 per page: page 3 gives start=20.
          url += "search.gw?search=" + query +
                 "&look=excite_jp&lang=all&target=web&collection=web" +
								 "&start=" + ((aPageNumber-1) * 10) +
                 "&showSummary=true&perPage=10&next=%8E%9F%82%CC%8C%8B%89%CA&pref=all";
				}
		}
		else if (aSEName.equals("Excite.co.uk"))
		{
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

			url = "http://www.excite.co.uk/search/web/results?q="+query;
			if(aPageNumber == 0)
			{
				// For the UK, option 2 (not 1) adds the country parameter.
				if(aExtra == 2) url += "&c=uk";
			}
			else
				url = mNextPageURL;
		}
		else
		{
			// The fallback handles "Excite.es" and any unrecognised name, building a Spanish URL.
			// Option 2 adds its language parameter.
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

			url = "http://www.excite.es/search/web/results/?q="+query;
			if(aPageNumber == 0)
			{
				if(aExtra == 2) url += "&l=es";
			}
			else url = mNextPageURL;
		}
		return new URL(url);
	}

   /**
	*	Initializes Hash Table with regular expressions for search tags in a search result page.
	*/
	private void InitHashRegEx()
	{
		// The keys are country codes read by GetHashRegExResults. These patterns are compiled
		// eagerly here, unlike the others, which are compiled on first use.
		mRegExResults = new Hashtable();
		mRegExResults.put("us", GetNoResultsRegExUSPattern());
		mRegExResults.put("uk", GetNoResultsRegExUKPattern());
		mRegExResults.put("it", GetNoResultsRegExITPattern());
		mRegExResults.put("jp", GetNoResultsRegExJPPattern());
		mRegExResults.put("fr", GetNoResultsRegExFRPattern());
		mRegExResults.put("es", GetNoResultsRegExESPattern());
	}

  /**
	*	Returns the number-of-results regular expression for the given search engine,
	*	falling back to the US one.
	*
	*	@return Pattern for the number of results.
	*/
  public Pattern GetHashRegExResults(String aSearchEngineName)
  {
    String country = null;
    // A dotted name uses its first country, so "Excite.co.uk" (registered with "uk") gets the UK
    // pattern, and "Excite" maps to "us". A country missing from the table falls back to the US
    // pattern.
    if(aSearchEngineName.indexOf(".") != -1)
      country = GetCountry(aSearchEngineName)[0];
    else
      country = "us";
    Pattern result = (Pattern)mRegExResults.get(country);
    if(result == null)
    {
			return (Pattern)mRegExResults.get("us");
    }
    return result;
  }

	/**
   	*	@see ISearchEngineParser#ExtractResultsFromPage(String, String)
	*/
	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
	{
		Pattern pattern = GetHashRegExResults(aSearchEngineName);
		Matcher matcher = pattern.matcher(aPage);
		String noResults = null;

		// Group 1 is the raw total; for example "1 - 10 of 2,340 Results" yields "2,340", which is
		// then passed through GetSearchResults. A page with no match reports "0".
		if(matcher.find())
		{
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
    	return noResults;
		}
		return "0";
	}

	/**
	 * @see com.evdevel.awebrank.searchengine.SearchEngine#ExtractURLsFromPage(String, ArrayList, String)
	 */
  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception
  {
    // The sizes before and after parsing show whether this page added any links. The next link is
    // stored in mNextPageURL for the following GetQueryURL call.
    int size = aResult.size();
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
    int newsize = aResult.size();

		return IsLastPage(newsize, mNextPageURL, aSEName, (size != newsize));
  }

	private Pattern GetRegExPatternKWEncoded()
	{
		// Compiled once, then shared through the static field.
		if(mRegExKWEncoded == null)
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExKWEncoded;
	}

	/**
	 * Returns the next page URL for Excite, re-encoding the keyword as UTF-8 when it
	 * contains non ASCII characters.
	 */
	public String GetNextUsingEncoding(String aPage, String aSearchEngineName) throws Exception
	{
		// The US next link is taken with the next-page pattern. Its keyword path segment, between
		// "/search/web/" and "/21/20/", is then checked for characters that need re-encoding.
		String next = LastPage(aPage, GetNextRegExPattern());
		Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
		String kwEncoded = null;
		if(matcher.find())
		{
			String keyword = matcher.group(1);
			// Each "%2B" in the keyword becomes a space again before the character check.
			keyword = keyword.replaceAll("%2B", " ");
			// The keyword is UTF-8 encoded only when ContainsASCIICharacters returns false;
			// otherwise kwEncoded stays null.
			if(!ContainsASCIICharacters(keyword))
				kwEncoded = URLEncoder.encode(keyword, "UTF-8");
		}
		// With no re-encoded keyword, each run of whitespace in the link becomes "%20" so that the
		// string can be parsed as a URL.
		if(kwEncoded == null)
		{
			next = next.replaceAll("\\s+", "%20");
			return next;
		}
		// The re-encoded keyword replaces the keyword segment between "/search/web/" and
		// "/21/20/", and the rest of the link is kept.
		next = next.replaceAll("\\/search\\/web\\/(.*?)\\/21\\/20\\/", "/search/web/" + kwEncoded + "/21/20/");
		return next;
	}

	/**
	 * Returns the next page URL from the given result page.
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// Dispatch is by exact name. Links from the regional sites get their site prefix through
		// GetNextWithPrefix, and any unmatched name falls through to the Spanish site.
		if(aSearchEngineName.equals("Excite"))
			return GetNextUsingEncoding(aPage, aSearchEngineName);
		if(aSearchEngineName.equals("Excite.it"))
			return GetNextWithPrefix("http://www.excite.it", LastPage(aPage, GetNextRegITPattern()));
		if(aSearchEngineName.equals("Excite.co.jp"))
			return GetNextWithPrefix("http://www.excite.co.jp", LastPage(aPage, GetNextRegExJPPattern()));
		if(aSearchEngineName.equals("Excite.fr"))
			return GetNextWithPrefix("http://www.excite.fr", LastPage(aPage, GetNextRegExFRPattern()));
		if(aSearchEngineName.equals("Excite.co.uk"))
		{
			String next = GetNextWithPrefix("http://www.excite.co.uk", LastPage(aPage, GetNextRegExUKPattern()));
			// In UK links, each run of whitespace becomes "+".
			next = next.replaceAll("\\s+", "+");
			return next;
		}
		return GetNextWithPrefix("http://www.excite.es", LastPage(aPage, GetNextRegExESPattern()));
	}

	/**
	 * @see ISearchEngineParser#GetURLsFromPage(String, ArrayList, String)
	 */
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Only these four sites are cut to the results list. For the US and Japan, the whole page
		// is scanned with their own link patterns.
		if(aSEName.compareTo("Excite.fr") == 0 || aSEName.compareTo("Excite.it") == 0 ||
		   aSEName.compareTo("Excite.co.uk") == 0 || aSEName.compareTo("Excite.es") == 0)
		{
			// skip the sponsored links placed before the results list
			Matcher matcher = GetOmitSponsoredPattern().matcher(aPage);
			String page = aPage;
			// If the results-list marker is missing, the whole page is scanned, sponsored links
			// included.
			if(matcher.find())
				page = matcher.group(1);

			// Italy and Spain share the Italian link pattern, France has its own, and the UK uses
			// kRegExUK.
			if(aSEName.compareTo("Excite.it") == 0 || aSEName.compareTo("Excite.es") == 0)
				GetURLs(aResult, page, GetRegExITPattern(), "ISO-8859-1");
			else if(aSEName.compareTo("Excite.fr") == 0)
				GetURLs(aResult, page, GetRegExFRPattern(), "ISO-8859-1");
			else
				GetURLs(aResult, page, GetRegExUKPattern(), "ISO-8859-1");
		}
		else if(aSEName.compareTo("Excite") == 0)
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		else if(aSEName.compareTo("Excite.co.jp") == 0)
			GetURLs(aResult, aPage, GetRegExJPPattern(), "ISO-8859-1");
		else
			GetURLs(aResult, aPage, GetRegExUKPattern(), "ISO-8859-1");
	}

	/**
	 * Tells whether the current page is the last one.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception
	{
		// For every site except Japan and the UK, the inherited check on size and next link
		// decides, and a page that added nothing also ends the walk. Japan and the UK end only
		// when nothing was added or the next link is null or blank.
		if(!aSEName.equals("Excite.co.jp") && !aSEName.equals("Excite.co.uk"))
			return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
		return !aNewResults || aNextPageURL == null || aNextPageURL.trim().length() == 0;
	}

	public String GetName()
	{
		return kName;
	}

	/**
	 * Returns the icon of the given sub search engine, or the Excite icon for null.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		// A null name asks for the main icon, cached in mImage. Any other name loads the icon at
		// its registered path and caches it per name in mImageObjects.
		if(aCountry == null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		String path = mImagePaths.get(aCountry);
		ImageIcon image = mImageObjects.get(aCountry);
		if(image == null)
		{
			image = GetImageIcon(path);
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

	/**
	 * Every sub-engine gets the same fixed submission address.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "https://secure.ah-ha.com/guaranteed_inclusion/teaser.aspx";
	}

	/**
	 * "Excite" is the root of the group, and every other name reports it as parent.
	 */
	public String GetGroupParent(String aSubSearchEngineName)
	{
		if(aSubSearchEngineName.equals("Excite"))
			return null;
		return "Excite";
	}

	/**
	 * Every sub-engine shares the same description page.
	 */
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "excite.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
		return "excite.gif";
	}

	private Pattern GetRegExPattern()
	{
		if(mRegEx == null)
			mRegEx = Pattern.compile("class=\"resultsLink\"\\s+onmouseover='window.status=\"(.*?)\"",
			                         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if(mNextRegEx == null)
			mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\"\\s+id=\"nextPagetop\">Next",
			                             Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetRegExJPPattern()
	{
		if(mRegExJP == null)
			mRegExJP = Pattern.compile("</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)\\s+class=\"hit\">\\s+<a\\s+href=\"(.*?)\">",
			                           Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExJP;
	}

	private Pattern GetNextRegExJPPattern()
	{
		if(mNextRegExJP == null)
			mNextRegExJP = Pattern.compile("<html.*<a\\s+href=\"([^\"]*?)\">[^<]*?&gt;&gt;",
			                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExJP;
	}

	private Pattern GetOmitSponsoredPattern()
	{
		if(mOmitSponsored == null)
			mOmitSponsored = Pattern.compile(kOmitSponsored, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitSponsored;
	}

	private Pattern GetNextRegExUKPattern()
	{
		if(mNextRegExUK == null)
			mNextRegExUK = Pattern.compile("<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>next",
			                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExUK;
	}

	private Pattern GetNextRegExFRPattern()
	{
		if(mNextRegExFR == null)
			mNextRegExFR = Pattern.compile("<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>suivant",
			                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExFR;
	}

	private Pattern GetRegExITPattern()
	{
		if(mRegExIT == null)
			mRegExIT = Pattern.compile("(?:</span>\\s+</li>|(?:<ul\\s+class=(?:'|\")results(?:'|\")>)*)\\s*<li>\\s*<a href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\")",
			                           Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExIT;
	}

	private Pattern GetRegExFRPattern()
	{
		if(mRegExFR == null)
			mRegExFR = Pattern.compile("(?:</span>\\s+</li>|(?:<ul\\s+class=(?:'|\")results(?:'|\")>)*)\\s*<li>\\s*<a href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:\\?url=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\")",
			                           Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExFR;
	}

	private Pattern GetNextRegITPattern()
	{
		if(mNextRegExIT == null)
			mNextRegExIT = Pattern.compile("<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>successiva",
			                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExIT;
	}

	private Pattern GetNextRegExESPattern()
	{
		if(mNextRegExES == null)
			mNextRegExES = Pattern.compile("<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>siguiente",
			                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExES;
	}

	private Pattern GetNoResultsRegExUSPattern()
	{
		// For the US, "20 of 5,000</td><td" yields group 1 = "5,000".
		if(mNoResultsRegExUS == null)
			mNoResultsRegExUS = Pattern.compile(kNoResultsRegExUS, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExUS;
	}

	private Pattern GetRegExUKPattern()
	{
		if(mRegExUK == null)
			mRegExUK = Pattern.compile(kRegExUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExUK;
	}

	private Pattern GetNoResultsRegExUKPattern()
	{
		if(mNoResultsRegExUK == null)
			mNoResultsRegExUK = Pattern.compile(kNoResultsRegExUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExUK;
	}

	private Pattern GetNoResultsRegExITPattern()
	{
		if(mNoResultsRegExIT == null)
			mNoResultsRegExIT = Pattern.compile(kNoResultsRegExIT, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExIT;
	}

	private Pattern GetNoResultsRegExFRPattern()
	{
		if(mNoResultsRegExFR == null)
			mNoResultsRegExFR = Pattern.compile("<span\\s+class='ht'>\\d+\\s*\\-\\s*\\d+\\s+de\\s+(.*?)\\s+Resultats",
			                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExFR;
	}

	private Pattern GetNoResultsRegExESPattern()
	{
		if(mNoResultsRegExES == null)
			mNoResultsRegExES = Pattern.compile("<span\\s+class='ht'>\\d+\\s*\\-\\s*\\d+\\s+de\\s+(.*?)\\s+Resultados",
			                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExES;
	}

	private Pattern GetNoResultsRegExJPPattern()
	{
		// After a bold "1" and a bold number, group 1 is the text in parentheses up to its
		// trailing non-digits: "(1,234 hits)" yields "1,234".
		if(mNoResultsRegExJP == null)
			mNoResultsRegExJP = Pattern.compile(kNoResultsRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExJP;
	}


	/******************************************************************************

		The fields of this class

	******************************************************************************/

	private final static int kDefaultResultsPerPage = 20;

  /**
   * Group 1 is the keyword segment of the US next link, between "/search/web/" and "/21/20/", in a
   * run without whitespace.
   */
  private final static String kRegExKWEncoded = "\\S+\\/search\\/web\\/(.*?)\\/21\\/20\\/\\S+";
  private static Pattern mRegExKWEncoded;

	// engine name
	private final static String kName = "Excite Engines";

	private final static String kEncodingIt = "UTF-8";
	private final static String kEncodingJP = "Shift-JIS";


	//small icon path
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/excite.gif";


   /*---------------------------------------------------------------------------------------
        	  - US -
   ---------------------------------------------------------------------------------------*/

  //pattern for results variable
	private final static String kNoResultsRegExUS = "\\d+\\s+of\\s+(.*?)</td><td";

	//regular expression
	private static Pattern mRegEx, mNextRegEx;
	private static Pattern mNoResultsRegExUS;

   /*---------------------------------------------------------------------------------------
        	  - UK -
   ---------------------------------------------------------------------------------------*/

   	   //pattern for results variable
	private final static String kRegExUK = "(?:</span>\\s+</li>\\s+)*<li>\\s*<a href="+
										"(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|"+
                    "'\\s+class='results'|\"\\s+class=\"results\")";
	/**
	 * For the UK, "<span class='ht'>1 - 10 of 2,340 Results" yields group 1 = "2,340".
	 */
	private final static String kNoResultsRegExUK = "<span\\s+class='ht'>\\d+\\s*\\-\\s*\\d+"+
                            "\\s+of\\s+(.*?)\\s+Results";
	/**
	 * All compiled patterns are static, so every instance shares them, and each one is created on
	 * the first call to its getter.
	 */
	private static Pattern mRegExUK, mNoResultsRegExUK, mNextRegExUK;


   /*---------------------------------------------------------------------------------------
        	  - IT -
   ---------------------------------------------------------------------------------------*/

	//pattern for results variable
	private final static String kNoResultsRegExIT = "<span\\s+class='ht'>\\d+\\s*\\-\\s*\\d+"+
                            "\\s+di\\s+(.*?)\\s+Risultati";
	/**
	 * Italy, France and Spain each get their own count and next patterns, while Spain reuses the
	 * Italian link pattern.
	 */
	private static Pattern mNoResultsRegExIT, mNoResultsRegExFR, mNoResultsRegExES;
	private static Pattern mRegExIT, mRegExFR, mNextRegExIT, mNextRegExFR, mNextRegExES;

	/*---------------------------------------------------------------------------------------
        	  - JP -
	---------------------------------------------------------------------------------------*/

	//pattern for results variable
	private final static String kNoResultsRegExJP = "<B>1</B>\\S*<B>\\S+</B>.*?[(](.*?)[^\\d]+[)].*?</FONT>";
	/**
	 * Japan has its own link, count and next patterns, and its pages are never cut at the results
	 * list.
	 */
	private static Pattern mRegExJP, mNoResultsRegExJP, mNextRegExJP;


   /*---------------------------------------------------------------------------------------
        	  - rest -
   ---------------------------------------------------------------------------------------*/

	private static Hashtable mRegExResults;

	//search engine url
	private static final String kSeUrl = "http://msxml.excite.com/";
  /**
   * Group 1 runs from just after the opening results list to "</html>". The greedy "<html.*" ties
   * it to the last such list in the page.
   */
  private final static String kOmitSponsored =
                   "<html.*<ul\\s+class=(?:\"|')results(?:\"|')>(.*?)</html>";
  private static Pattern mOmitSponsored;

}
