/*
 * Scrapes a web search site for one query: it builds result-page URLs for two registered
 * sub-engines, reads the total hit count, collects result links with regexes and follows the
 * "weiter" link to later pages. ExtractURLsFromPage stores the next-page link in mNextPageURL, and
 * GetQueryURL reads it back for any page number other than 0. So pages after the first must be
 * requested only after the previous page has been parsed. The three patterns are compiled once
 * into static fields and shared by all instances.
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

public class Directories extends SearchEngine
 	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4

	{
	/**
	 * Page size used to turn a page number into a result offset; page 3 gives (3-1)*10 = 20.
	 */
	private final static int kDefaultResultsPerPage = 10; // results number in a search page

	private final static String kName = "Directories Engines"; //the search engine display's name
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/directories.gif"; //SE icon

	/**
	 * Captures the href of the first link inside each result div, after any number of heading
	 * tags; [^"] keeps the capture inside one attribute value.
	 */
	private final static String kRegEx = "<div\\s+class=\"result\">\\s+(?:<h\\d+>\\s+)*<a\\s+href=\"([^\"]*?)\">";
	private static Pattern mRegEx; //pattern to extract URLs from a given page

	/**
	 * With DOTALL the greedy .* runs toward the end of the page, so the captured href is the last
	 * one that is directly followed by "weiter".
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\">\\s*weiter";
	private static Pattern mNextRegEx; //pattern to extract the link to next page

	/**
	 * Captures the count text between "</span>," and "Treffer, Ergebnis n-m"; for "</span>, 1234
	 * Treffer, Ergebnis 1-10" the group is "1234".
	 */
	private final static String kNoResultsRegEx = "</span>,\\s+(.*?)\\s+Treffer,\\s+Ergebnis\\s+\\d+\\-\\d+";
	private static Pattern mNoResultsRegEx; //pattern to extract the number of results from the first page

	private final static String kSEURL = "http://search.bluewin.ch"; //search engine main URL

	public Directories()
	{
		// The names given here are the keys that GetQueryURL compares against, and the keys for
		// mImagePaths and mProperties.
		AddSubSearchEngine("Directories", "com/evdevel/awebrank/searchengine/directories.gif", "en", "ch", true, false, "gen");
		AddSubSearchEngine("Directories.de", "com/evdevel/awebrank/searchengine/de.gif", "en", "de", false, false, "gen");
		}

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}


	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
			{
				// When the country cannot be resolved, aCountry is used as the engine name with
				// option 0; for "Directories" that yields the region=world URL.
				SearchEngine.SENameOption senameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber, (senameOption == null) ? aCountry : senameOption.mSEName,
				(senameOption == null) ? 0 : senameOption.mOption);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException
			{
				SearchEngine.SENameOption senameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber,
				(senameOption == null) ? aCountry : senameOption.mSEName,
				(senameOption == null) ? 0 : senameOption.mOption);
	}

	public String GetNext1(String aPage, String aCountry)
			throws Exception
			{
		return GetNext(aPage, GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName)
				throws Exception
				{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
		}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
			throws Exception
			{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

		public String GetDisplayName(String aSearchEngine)
		{
		String displayName = GetDisplayName1(aSearchEngine);
		// Only the first language and the first country from the sub-engine's properties are added
		// to the name.
		return    AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine)
		{
		String displayName = null;
		// kName contains a space and does not start with one, so this gives "Directories". Each of
		// the three branches below then sets displayName again.
		if (kName.startsWith(" "))
		{
			displayName = kName.substring(1);
		}
		else
		{
			displayName = kName.substring(0, kName.indexOf(" "));
	}

		// A dotted name such as "Directories.de" is resolved through the two-argument
		// GetDisplayName, using its first country, here "de".
		if ((aSearchEngine.indexOf(".") != -1) && !aSearchEngine.equals("Directories.cntr"))
	{
			displayName = GetDisplayName("Directories", GetCountry(aSearchEngine)[0]);
  		}
		else if (aSearchEngine.equals("Directories.cntr"))
	{
			displayName = "Directories";
	}
		else
         displayName = aSearchEngine;

		return displayName;
  	}

	public String GetCategory(String aSearchEngine)
	{
		// mProperties holds only names registered in the constructor; any other name gives null
		// here, and the next line then throws NullPointerException.
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return (prop.getCategory());
	}

		public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return (prop.getLanguage());
		}

	public String[] GetCountry(String aSearchEngine)
		{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return (prop.getCountry());
	}

	public boolean GetSearchInCountry(String aSearchEngine)
		{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return (prop.isSearchInCountry());
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return (prop.isSearchInLanguage());
	}

	public ArrayList GetSubSearchEngineList()
		{
		// Built once from the keys of mImagePaths and cached, so sub-engines added later are not
		// listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}


	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
				throws MalformedURLException, UnsupportedEncodingException
				{
				// The option is looked up for this country and then decides the region in
				// GetQueryURL.
				int option = GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}
		public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
				throws MalformedURLException, UnsupportedEncodingException
	{
	URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
		if (url == null)
			return null;

		// Pages 0 and 1 both map to the first-page URL; page 3 appends &pager.offset=20.
		if (aPageNumber <= 1)
			return url;

	String str = url.toString();

	str += "&pager.offset=" + ((aPageNumber-1)*kDefaultResultsPerPage);
	return new URL(str);
	}
	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
	int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
	return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
	// Encoded as ISO-8859-1 to match GetEncoding and the charset used when parsing pages.
	String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
	String urlString = kSEURL;

		// Names are compared ignoring case; any name other than the two registered ones leaves
		// urlString as the bare kSEURL.
		if (aCountry.compareToIgnoreCase("Directories") == 0)
		{
			// For pages other than 0 the stored mNextPageURL from the last parsed page replaces
			// the whole URL, so this branch depends on ExtractURLsFromPage having run first.
			if (aPageNumber == 0)
			{
				// Option 2 restricts the search to region=ch; any other option searches
				// region=world.
				if (aOption == 2)
					urlString +=  "/bw/search/web/de/result.jsp?query=" + query + "&region=ch&service=search&mode=simple";
		else
					urlString +=  "/bw/search/web/de/result.jsp?query=" + query + "&region=world&service=search&mode=simple";
	}
	else
		urlString = mNextPageURL;
	}
		else if (aCountry.compareToIgnoreCase("Directories.de") == 0)
	{
		urlString = kSEURL;

				if (aPageNumber == 0)
					urlString +=  "/bw/search/web/de/result.jsp?query=" + query + "&region=de&service=search&mode=simple";
		else
				urlString = mNextPageURL;
		}

	return new URL(urlString);
		}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
		{
			// Creates the NoResults regex pattern.
			Pattern pattern = GetNoResultsRegExPattern();
			// Creates the matchers.
			Matcher matcher = pattern.matcher(aPage);
			// A page without the count phrase is reported as "0" results.
			if (matcher.find())
		{
			String noResults = null;
				noResults = matcher.group(1);
				noResults = GetSearchResults(noResults);
				return noResults;
		}
		return "0";
		}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
	GetURLsFromPage(aPage, aResult, aSEName);
	// The value stored here is the URL that GetQueryURL returns for the next page number other
	// than 0.
	mNextPageURL = GetNext(aPage, aSEName);

	// The false flag has no effect, because this class's IsLastPage ignores aNewResults; only the
	// result count and the next link decide.
	return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
	// The link matched by the next-page pattern is handed to GetNextWithPrefix together with
	// kSEURL.
	return GetNextWithPrefix(kSEURL, LastPage(aPage,  GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
			{
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
			throws Exception
	{
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
	return kName;
	}

	//SearchEngine icon
	public ImageIcon GetImage(String aCountry)
	{
	 	ImageIcon image;

		// A null country returns one shared icon. Any other country gets its own cached ImageIcon,
		// built from the same kImagePath.
		if (aCountry==null)
		{
			if (mImage == null)
			mImage = GetImageIcon(kImagePath);
				return mImage;
		}
		else
		{
		image = mImageObjects.get(aCountry);

		if(image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}

			return image;
		}
	}

	//document encoding
	public String GetEncoding() {
		return "ISO-8859-1";
	}


	//relative path of subsearch engine icon
	public String GetImageName(String aSearchEngine)
	{
	return mImagePaths.get(aSearchEngine);
	}

	//url of submission
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
	return "http://insite.lycos.com/";
	}

	//group parent of the sub search engine
	public String GetGroupParent(String aSubSearchEngineName)
	{
	return "Lycos";
	}

	//description page of the search engine
	public String GetDescriptionURL(String aSearchEngineName) {
	return "directories.html";
	}

	//image file name of the search engine
	public String GetImageURL(String aSearchEngineName) {
		return "uk.gif";
				 }

	//extract URLs regex pattern
	private Pattern GetRegExPattern()
		{
		// Compiled on first use and kept in a static field. DOTALL lets the pattern match across
		// line breaks in the page.
		if (mRegEx == null)
	{
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
		}
	//extract "next page" URL regex pattern
	private Pattern GetNextRegExPattern()
		{
		if (mNextRegEx == null)
	{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
		}
	//extract NoResults regex pattern
	private Pattern GetNoResultsRegExPattern()
		{
		// Compiled once with CASE_INSENSITIVE, so "treffer" or "TREFFER" in the page also match.
		if (mNoResultsRegEx == null)
	{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
		}
	}
