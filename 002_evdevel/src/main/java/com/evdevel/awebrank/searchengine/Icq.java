/*
 * Adapts one search site to the engine framework by building query URLs and pulling the hit count,
 * result links and next-page link out of fetched HTML with regular expressions.
 * GetQueryURLForPageN builds page URLs from the query plus a computed start offset. GetQueryURL
 * instead reuses the link that the last ExtractURLsFromPage call stored in mNextPageURL, which
 * GetNext first escapes and prefixes with the site root. The three patterns live in static fields,
 * are compiled on first use and are shared by all instances.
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

	public class Icq 
	 	extends SearchEngine
	 	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
	{
        private static final int		kDefaultResultsPerPage	= 10;
        private static final String		kName					= " Icq";
        private static final String		kImagePath				= "com/evdevel/awebrank/searchengine/icq.gif";

        /**
         * Group 1 is the href of the first anchor after an h2 with a res_list_ class; that anchor
         * must carry a res-N-lnk class and a target, followed by onmouseover. With DOTALL, the
         * reluctant gap may cross lines between the heading and the anchor.
         */
        private static final String		kRegEx					= "<h2\\s+class=\"res_list_\\d+\"\\s+dir=\"ltr\">.*?<a\\s+href=\"(.*?)\"\\s+class=\"res-\\d+-lnk\"\\s+target=\"[^\"]*?\"\\s+onmouseover=";
        private static Pattern			mRegEx;
        /**
         * The greedy lead-in picks the last href on the page whose anchor has class pg1-1-lnk and
         * wraps an image.
         */
        private static final String		kNextRegEx				= "html.*href=\"(.*?)\"\\s+class=\"pg1-1-lnk\"><img\\s+src";
        private static Pattern			mNextRegEx;
        /**
         * Group 1 is the total in text such as "<div>Results <b>1 - 10</b> of about <b>total</b>".
         */
        private static final String		kNoResultsRegEx			= "<div>Results\\s+<b>\\d+\\s+-\\s+\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
        private static Pattern			mNoResultsRegEx;

        private static final String		kSEName					= "Icq";
        /**
         * The root that GetQueryURL extends for page 0 and that GetNext puts in front of scraped
         * next links.
         */
        private static final String		kSEURL					= "http://search.icq.com" ;

   public Icq()
   {
	   super();
	   AddSubSearchEngine("Icq", kImagePath, "en", "us", false, false, "gen");
   }

   public String GetDisplayName(String aSearchEngine)
	{
		return "Icq";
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
		// Always builds the first-page URL, then adds a start offset of (page - 1) * 10. For
		// example, page 3 gives "&start=20", while pages 1 and below return the first-page URL
		// unchanged.
		URL	url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null)
	    	return null;
	    if (aPageNumber <= 1)
	        return url;
		String str = url.toString();
		str = str + "&start=" + ((aPageNumber-1) * kDefaultResultsPerPage);
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition)
	{
		// The page size of 10 matches the step used for the start offset in GetQueryURLForPageN.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}


    //----- ISearchEngine2 (updated interface) methods -----

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
							throws MalformedURLException, UnsupportedEncodingException
	{
        // URLEncoder turns spaces into "+", so "red car" becomes "q=red+car" in the results.php
        // request.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;

		// Any page other than 0 returns mNextPageURL, so that page works only after the previous
		// one has been parsed by ExtractURLsFromPage.
		if (aPageNumber == 0)
			url = url + "/search/results.php?q=" + query + "&search_mode=web";
		else
			url = mNextPageURL;

		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception
	{
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);

		String noResults = null;

		// Returns the string "0" when the count text is missing, so a changed layout reads as zero
		// hits.
		if (matcher.find())
		{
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
        // The next link must be stored before the last-page check, which receives it as an
        // argument.
        mNextPageURL = GetNext(aPage, aSEName);

		// Passing true means the "aNewResults == false" branch of IsLastPage never fires from
		// here; the result comes from the inherited two-argument check.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	//----- ISearchEngine methods -----

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String aCountry)
	{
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
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		// replaceAll is called on the result, so LastPage must return a string and not null here.
		// Spaces are escaped before GetNextWithPrefix adds the root.
		String next = LastPage(aPage, GetNextRegExPattern());

		next = next.replaceAll(" ", "%20");				//if the url has spaces change them with %20

		return GetNextWithPrefix(kSEURL, next);
	}


	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception
	{
	    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
        // True when the inherited check reports the last page, or when the caller says this page
        // brought no new results.
        return IsLastPage(aResultSize, aNextPageURL) || aNewResults == false;
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        // Returns one fixed address for every sub-engine name.
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Returns null only for the literal name compared here; any other name gets an empty
        // string rather than a parent name.
        if (aSubSearchEngineName.equals("Google"))
            return null;

        return "";
    }

	public String GetDescriptionURL(String aSearchEngineName)
	{
	    // This method and the next return fixed relative file names and ignore their argument.
	    return "google.html";
	}

	public String GetImageURL(String aSearchEngineName)
	{
	    return "google.gif";
	}

	private Pattern GetRegExPattern()
	{
		// Each pattern getter compiles once, case-insensitively and with DOTALL, into the static
		// field shared by all instances.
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
