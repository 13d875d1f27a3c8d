/*
 * Adapts one web search site to the engine framework by building query URLs and pulling the hit
 * count, result links and next-page link out of fetched HTML with regular expressions. A caller
 * builds a URL with GetQueryURL or GetQueryURLForPageN, fetches the page, then passes it to
 * ExtractResultsFromPage and ExtractURLsFromPage. ExtractURLsFromPage stores the next-page link in
 * the inherited mNextPageURL before it decides whether the page was the last. Each pattern is
 * compiled on first use and then reused. Per-name metadata is read from inherited maps keyed by
 * sub-engine name, and the constructor registers one sub-engine.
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

public class IWon
	extends SearchEngine
	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
    private static final int	kDefaultResultsPerPage	= 10;
    private static final String	kName					= " IWon";
    private static final String	kImagePath				= "com/evdevel/awebrank/searchengine/iwon.gif";
    private static final String	kSEURL					= "http://iwon.ask.com/web";
    /**
     * Group 1 captures the href of anchors whose id is r, digits, then _t, with any number of
     * class="L4" attributes allowed before the href.
     */
    private static final String	kRegEx					= "<a\\s+id=\"r\\d+_t\"\\s+(?:class=\"L4\"\\s+)*href=\"(.*?)\"";
    private Pattern				mRegEx;
    /**
     * Group 1 is the text after "of" that follows the span with id indexLast, up to the whitespace
     * before the closing div; ExtractResultsFromPage hands it to GetSearchResults.
     */
    private static final String	kNoResultsRegEx			= "<span\\s+id='indexLast'\\s+class='b'>\\d+</span>\\s+of\\s+(.*?)\\s+</div>";
    private Pattern				mNoResultsRegEx;
    private Pattern				mNextRegEx;
    /**
     * The greedy lead-in after <html makes the match settle on the last href on the page whose
     * anchor text starts with Next; the captured link cannot contain a quote.
     */
    private static final String	kNextRegEx				= "<html.*href=\"([^\"]*?)\"(?:[^>]*?)>Next";
    /**
     * Static, unlike the other pattern fields, so one compiled copy is shared by all instances.
     */
    private static Pattern		mExcludeSponsoredPattern;
    
   public IWon()
   {
	   super();
	   // Registers the only sub-engine this class has, under the name "IWon", with its image path
	   // and fixed metadata arguments.
	   AddSubSearchEngine("IWon", kImagePath, "en", "us", false, false, "gen");
   }

   public String GetDisplayName(String aSearchEngine)
	{
		return "IWon";
	}

    public String GetCategory(String aSearchEngine)
    {
        // The properties entry is dereferenced without a null check, so aSearchEngine must name a
        // registered sub-engine; the four getters below follow the same rule.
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
		// Built on the first call from the keys of mImagePaths and cached from then on, so names
		// added to mImagePaths later are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;

	}

	/**
	 * Together with GetQueryURL, page 1 yields the bare query URL, and any page N above 1 ends
	 * with "&page=N".
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
					throws MalformedURLException, UnsupportedEncodingException
	{
		// aPageNumber is 1-based and GetQueryURL takes a 0-based page.
		return GetQueryURL(aQuery, aPageNumber - 1, aCountry);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		// Passes this engine's page size of 10 results to the inherited two-argument overload.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}


    //----- ISearchEngine2 (updated interface) methods -----

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
							throws MalformedURLException, UnsupportedEncodingException
	{
        // URLEncoder turns spaces into "+", so the query "red car" ends up as "?q=red+car".
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		url = url + "?q=" + query;
		// aPageNumber is 0-based and the site's page parameter 1-based: page 0 adds none, page 2
		// adds "&page=3".
		if (aPageNumber > 0)
			url = url + "&page=" + (aPageNumber + 1);
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception
	{
		// When the count text is not found, the string "0" is returned rather than an error, so a
		// changed page layout reads as zero hits.
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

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
	    // The size is recorded before parsing so that the comparison below shows whether this page
	    // added any links.
	    int	prevResults = aResult.size();

        GetURLsFromPage(aPage, aResult, aSEName);
        // GetNext must run here, after parsing and before the last-page check, because IsLastPage
        // receives the stored mNextPageURL.
        mNextPageURL = GetNext(aPage, aSEName);

        boolean last = (prevResults == aResult.size());

		// !last is true when this page added links, but the four-argument IsLastPage below ignores
		// that flag, so the outcome rests on the inherited check of total count and next URL.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, !last);
	}


	//----- ISearchEngine methods -----

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
	    // A null country uses the single mImage field; any other country gets its own cache entry.
	    // Every entry is loaded from the same kImagePath, and each is loaded once per key.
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
        // The same UTF-8 name is used by URLEncoder in GetQueryURL and passed to GetURLs in
        // GetURLsFromPage.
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
		// LastPage applies the Next pattern, and GetNextWithPrefix receives the site's base URL
		// along with whatever link LastPage found.
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}


	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception
	{
	    // When the page has a script block that assigns var GGr, only the text from that
	    // assignment up to the following "</script><script>" is searched for result links;
	    // otherwise the whole page is searched.
	    Pattern pattern = GetExcludeSponsoredPattern();
	    Matcher matcher = pattern.matcher(aPage);

	    if (matcher.find())
	    	GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
	    else
	    	GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}


    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
        // Ignores aSEName and aNewResults and delegates to the inherited two-argument check.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        // Returns the same fixed address whatever sub-engine name is passed.
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Returns null only for the literal name compared here; every other name, including this
        // class's own sub-engine, gets that literal as its group parent.
        if (aSubSearchEngineName.equals("Google"))
            return null;

        return "Google";
    }

	public String GetDescriptionURL(String aSearchEngineName)
	{
	    // This method and the next return fixed relative file names and ignore their argument.
	    return "iwon.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
	    return "iwon.gif";
	}

	private Pattern GetExcludeSponsoredPattern()
	{
	    // DOTALL lets the script body span lines, and the reluctant group stops at the first
	    // "</script><script>" after the assignment.
	    if (mExcludeSponsoredPattern == null)
	    	mExcludeSponsoredPattern = Pattern.compile("<script>\\s*var\\s+GGr\\s+=(.*?)</script><script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	    return mExcludeSponsoredPattern;
	}

	private Pattern GetRegExPattern()
	{
		// This getter and the two below compile their expression once, case-insensitively and with
		// DOTALL so that "." also crosses line breaks, and reuse it afterwards.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}


	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
}
