/*
 * Adapts one search site to the engine framework by building query URLs and pulling the hit count,
 * result links and next-page link out of fetched HTML with regular expressions. Only the first
 * page URL is built from the query. For any later page, GetQueryURL returns whatever
 * ExtractURLsFromPage last stored in mNextPageURL, so each page must be parsed before the next one
 * is requested. The three patterns sit in static fields, are compiled on first use and are shared
 * by all instances.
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

public class Icerocket
	extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    private static final int		kDefaultResultsPerPage	= 20;
    private static final String		kName					= " Icerocket";
    private static final String		kImagePath				= "com/evdevel/awebrank/searchengine/icerocket.gif";
    private static final String		kRegEx					= "<a\\s+class=\"main_link\"\\s+href=\"(?:\\S*http\\S+[.](?:feedpatrol|validclick|archive)[.]\\S+?(?:&amp;sitehost=|[*]/))*(.*?)\">";
    /**
     * Static, so the compiled pattern is shared by all instances; the same holds for the two other
     * pattern fields.
     */
    private static Pattern			mRegEx;
    /**
     * The greedy lead-in makes the match settle on the last href whose closing quote and bracket
     * are directly followed by Next.
     */
    private static final String		kNextRegEx				= "<html.*href=\"(.*?)\">Next";
    private static Pattern			mNextRegEx;
    /**
     * Group 1 is the total between the third pair of b tags in text such as "<b>1</b> - <b>20</b>
     * of <b>total</b> results for".
     */
    private static final String		kNoResultsRegEx			= "<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+<b>(.*?)</b>\\s+results\\s+for";
    private static Pattern			mNoResultsRegEx;

   public Icerocket()
	{
		super();
		AddSubSearchEngine("Icerocket", kImagePath, "en", "us", false, false, "gen");
	}

   public String GetDisplayName(String aSearchEngine)
	{
		return "Icerocket";
	}

    public String GetCategory(String aSearchEngine)
    {
        // The entry is dereferenced without a null check, so aSearchEngine must name a registered
        // sub-engine; the three getters below share this rule.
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
		// Filled once from the keys of mImagePaths and then cached, so later additions to
		// mImagePaths are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
					throws MalformedURLException, UnsupportedEncodingException
	{
		// Always asks for page 0, so the stored next link is not used here. The page number is
		// then appended as p: page 3 gives "&p=3", and page 1 still adds "&p=1".
		URL	url = GetQueryURL(aQuery, 0, aCountry);
		if (url == null)
		    return null;

		String str = url.toString();
		str = str + "&p=" + aPageNumber;
        return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		// Passes this engine's page size of 20 results to the inherited overload.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}


    //----- ISearchEngine2 (updated interface) methods -----

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
							throws MalformedURLException, UnsupportedEncodingException
	{
        // URLEncoder turns spaces into "+", so "red car" is sent as "q=red+car".
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = "http://www.icerocket.com/";

   		// Only page 0 is built from the query. Any other number returns mNextPageURL exactly as
   		// the last ExtractURLsFromPage call stored it.
   		if (aPageNumber == 0)
			url = url + "search?tab=web&q=" + query;
		else
			url = mNextPageURL;

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		// When the count text is absent, the string "0" is returned instead of an error.
		if (matcher.find())
		{
			String noResults = null;
			noResults = matcher.group(1);
			noResults = GetSearchResults(noResults);
			return noResults;
		}
		else
			return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	        throws Exception
	{
        GetURLsFromPage(aPage, aResult, aSEName);
        // The next link is stored in the shared mNextPageURL, which GetQueryURL reads for any page
        // after the first.
        mNextPageURL = GetNext(aPage, aSEName);

		// Passes false for aNewResults, which the four-argument override ignores.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	//----- ISearchEngine methods -----

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
	    // A null country uses mImage; other countries each get one cached icon, all loaded from
	    // kImagePath.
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

    // encoding to be used during content encoding conversion
    public String GetEncoding()
    {
        return "UTF-8";
    }
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}


	//----- ISearchEngineParser interface methods -----

	// returns the next result page URL or an empty str if no more data
	// (indicating no more result page(s))
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// No base prefix is added, so the stored link reaches new URL in GetQueryURL as it is and
		// must already be an absolute address there.
		return LastPage(aPage, GetNextRegExPattern());
	}


	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception
	{
	    // The whole page is searched with the result pattern, and UTF-8 is passed as the charset
	    // argument.
	    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}


    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
        // Ignores aSEName and aNewResults and delegates to the inherited two-argument check.
        return IsLastPage(aResultSize, aNextPageURL);
    }


	private Pattern GetRegExPattern()
	{
		// Each pattern getter compiles once, case-insensitively and with DOTALL, into the shared
		// static field.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

}
