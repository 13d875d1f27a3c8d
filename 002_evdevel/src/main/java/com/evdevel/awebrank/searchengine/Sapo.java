/*
 * Adapts the Sapo web search to the shared search-engine framework: it builds query URLs, then
 * parses each fetched page with three regular expressions, one each for result links, the
 * next-page link and the total hit count. ExtractURLsFromPage stores the parsed next link in
 * mNextPageURL, and GetQueryURL reads it back for any page number other than 0, so a page must be
 * parsed before the following one is requested. Compiled patterns are cached in static fields, and
 * sub-engine data lives in inherited maps keyed by sub-engine name.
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

public class Sapo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
									ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
	private final static int kDefaultResultsPerPage = 10;
	private final static String kName = "Sapo Engines";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/sapo.gif";

	// result regular expression pattern
	// must contain one group in which the url is

	private static final String kSEUrl = "http://pesquisa.sapo.pt/";
	/**
	 * Group 1 is the href of an anchor that has s:rid with digits and s:b="Web" and is followed by
	 * an id attribute; the lazy [^>]*? parts keep each match inside one tag.
	 */
	private static final String kRegEx = "<a\\s+s\\:rid=\"\\d+\"\\s+s\\:b=\"Web\"[^>]*?href=\"(.*?)\"\\s+id=[^>]*?>";
	private static Pattern mRegEx;

	// regular expression pattern for parsing the next page link

	private static final String kNextRegEx = "<html.*<a\\s+href=\\s*\"(.*?)\">seg.";
	/**
	 * Because the leading <html.* is greedy and DOTALL lets it cross lines, this pattern captures
	 * the href of the last anchor in the page whose text starts with "seg".
	 */
	private static Pattern mNextRegEx;

	// regular expression pattern for parsing the no results number

	private static final String kNoResultsRegEx = "<span\\s+class=\"high\">\\s*(.*?)\\s*</span>\\s+resultados";
	/**
	 * Group 1 is the text in the span of class high that comes before the word resultados, with
	 * surrounding whitespace dropped.
	 */
	private static Pattern mNoResultsRegEx;

	/**
	 * Registers the single sub-engine "Sapo", whose name is the key for the property and
	 * image-path lookups below.
	 */
	public Sapo()
	{
		super();
		AddSubSearchEngine("Sapo",    kImagePath, "pt",         "pt",             true,      true, "gen");
	}

	public String GetDisplayName(String aSearchEngine)
	{
		// Hands the first language and first country of the sub-engine to the base class, which
		// adds them to the name "Sapo".
		return super.AddLanguageCountryToDisplayName("Sapo", aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
	}

	public String GetCategory(String aSearchEngine)
	{
		// The name must be present in mProperties, because the entry is used without a null check;
		// the four getters below share this rule.
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		final SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and then reused, so sub-engines added after the
		// first call do not appear.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

 	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		final int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		// When the name and option lookup returns null, the given country string and option 0 are
		// used.
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber,
									senameoption == null ? aCountry : senameoption.mSEName,
									senameoption == null ? 0 : senameoption.mOption);
	}

 	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		// The first-page URL comes from the three-argument GetQueryURL, which works out its own
		// option from aCountry.
		final URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		// Page 1 and below, including 0 and negative numbers, get the unchanged first-page URL.
		if (aPageNumber <= 1)
			return url;
		String str = url.toString();
		// Adds an offset of ten results per earlier page: page 2 adds "&fs=10", page 3 adds
		// "&fs=20".
		str = str +
				"&fs=" + ((aPageNumber-1) * kDefaultResultsPerPage);
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber,
								senameoption == null ? aCountry : senameoption.mSEName,
								senameoption == null ? 0 : senameoption.mOption);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		final int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
		return GetQueryURL(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
	{
		final String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");//$NON-NLS-1$
		String url = kSEUrl;
		if (aPageNumber == 0)
		{
			// Option 0 selects st=web, option 1 selects st=pt, and any other value switches to
			// barra=mundial with st=.pt.
			if (aOption == 0)
				url += "search?barra=resumo&location=pt&st=web&q=";
			else
				if (aOption == 1)
					url += "search?barra=resumo&location=pt&st=pt&q=";
				else
					url += "search?barra=mundial&location=pt&st=.pt&q=";
			url += query;
		}
		else
		{
			// later pages follow the link parsed from the previous page
			url = mNextPageURL;
		}
		return new URL(url);
	}

	/*
	*	take the page and find out the number of results
	*/
	public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
	{
		// Maps the name through GetSearchEngineName before the shared extraction; GetNext1 and
		// GetURLsFromPage1 do the same.
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		final Pattern pattern = GetNoResultsRegExPattern(); // get the pattern
		final Matcher matcher = pattern.matcher(aPage); // check if match
		if (matcher.find()) // it found the pattern
		{
			// the number of results is in group 1
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		// With no match the count is reported as the string "0", not null.
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		// Links are appended to aResult first, then the next link is saved for GetQueryURL, and
		// the last-page test sees a size that includes any entries aResult already held.
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetNext1(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNext(aPage, GetSearchEngineName(aSearchEngineName));
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return LastPage(aPage, GetNextRegExPattern());
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// The engine name and the new-results flag are ignored; only the result count and the next
		// link decide.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
		// A null country shares one cached icon, and each other country gets its own cached icon,
		// all loaded from the same image path.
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
		return "UTF-8";
	}

    public String GetImageName(String aSearchEngine)
    {
    	return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
    	return "http://directorio.sapo.pt/";
    }

	public String GetGroupParent(String aSubSearchEngineName)
	{
		return null;
	}

    public String GetDescriptionURL(String aSearchEngineName)
    {
    	return "sapo.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
    	return "sapo.gif";
    }


    private Pattern GetRegExPattern()
	{
		// Compiled on first use and kept in a static field shared by all instances; the two flags
		// are distinct bits, so + acts as a bitwise OR. The two getters below work the same way.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
    private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
}
