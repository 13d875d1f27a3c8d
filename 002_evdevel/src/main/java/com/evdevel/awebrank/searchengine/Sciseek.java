/*
 * Adapts the Sciseek search to the shared search-engine framework: the first page is a fresh query
 * URL, and each fetched page is parsed for result links, the total record count and a NEXT link.
 * ExtractURLsFromPage stores that link, joined with the site root, in mNextPageURL, and
 * GetQueryURL uses it for every page number other than 0, so pages have to be parsed in order.
 * GetQueryURLForPageN instead builds a page directly from a p offset. Compiled patterns are cached
 * in static fields.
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

public class Sciseek extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
										ISearchEnginePageN, ISearchEngineParser
{
	private final static int kDefaultResultsPerPage = 10;
	private final static String kName = " Sciseek";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/sciseek.gif";

	// result regular expression pattern
	// must contain one group in which the url is
	private static final String kRegEx = "<a\\s+class=\"websnapr\"\\s+id=\"id_\\d+\"\\s+href=\"(.*?)\"\\s+title=\"Preview\\s+Link\"\\s+>";
	/**
	 * Group 1 is the href of a preview anchor of class websnapr that has a numbered id_ attribute.
	 */
	private static Pattern mRegEx;

	// regular expression pattern for parsing the next page link
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">NEXT";
	/**
	 * The greedy <html.* with DOTALL makes this pattern capture the href of the last link in the
	 * page whose text begins with NEXT.
	 */
	private static Pattern mNextRegEx;

	// regular expression pattern for parsing the no results number
	private static final String kNoResultsRegEx = "<p>Total\\s+records\\:\\s+(.*?)<br\\s+/>";
	/**
	 * Group 1 is the text between "Total records:" and the following <br />.
	 */
	private static Pattern mNoResultsRegEx;

	private static final String kSEURL = "http://www.sciseek.com";

	public Sciseek()
	{
		super();
		// Registers the single sub-engine "Sciseek", the key for the property and image-path
		// lookups.
		AddSubSearchEngine("Sciseek", kImagePath, "en", "us", false,      false, "ppp");
	}

	public String GetDisplayName(String aSearchEngine)
	{
		return "Sciseek";
	}

	public String GetCategory(String aSearchEngine)
	{
		// The name must be present in mProperties, because the entry is used without a null check;
		// the getters below share this rule.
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
		// Built once from the keys of mImagePaths and reused on later calls.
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
		// Always starts from the page-0 URL, so this path does not depend on mNextPageURL.
		final URL url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
			return null;
		// Page 1 or below returns the first-page URL unchanged.
		if (aPageNumber <= 1)
			return url;
		String str = url.toString();
		// The offset is the previous page times 15 plus 1: page 2 gives "&p=16", page 3 gives "&p=31",
		// differing from the 10 used for position estimates.
		str = str +
				"&p=" + ((aPageNumber - 1) * 15 + 1);
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		final String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");//$NON-NLS-1$
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			// Page 0 always starts a fresh search on index.php with the UTF-8 encoded query.
			url += "/index.php?search=" + query;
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
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
	{
		final Pattern pattern = GetNoResultsRegExPattern(); // get the pattern
		final Matcher matcher = pattern.matcher(aPage); // check if match
		String noResults = null;
		if (matcher.find()) // it found the pattern
		{
			// the number of results is in group 1
			noResults = matcher.group(1);
			// The raw matched text is passed through GetSearchResults; when nothing matches, "0"
			// is returned instead.
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		// The links must be collected before the next link overwrites mNextPageURL, which the
		// following GetQueryURL call for a later page reads.
		mNextPageURL = GetNext(aPage, aSEName);
		// Passing true as the new-results flag leaves the decision to the base last-page check
		// alone.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// GetNextWithPrefix joins the raw href found by LastPage with kSEURL before the result is
		// stored.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// Reports the last page when the base check on result count and next link says so, or when
		// the page brought no new results.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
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
    	return "http://www.google.com/addurl/?continue=/addurl";
    }

	public String GetGroupParent(String aSubSearchEngineName)
	{
		if (aSubSearchEngineName.equals("Google"))
			return null;
		return "";
	}

    public String GetDescriptionURL(String aSearchEngineName)
    {
    	return "google.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
    	return "google.gif";
    }


    private Pattern GetRegExPattern()
	{
		// Compiled on first use and kept in a static field shared by all instances; the two
		// getters below work the same way.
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
}
