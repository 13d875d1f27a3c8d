/*
 * Builds search URLs for one French site's search script and scrapes its HTML result pages with
 * three regular expressions: one for result links, one for the total count and one for the
 * next-page link. ExtractURLsFromPage collects the links and stores the next-page link in
 * mNextPageURL. GetQueryURL reads that stored link back for any page other than 0, so a page must
 * be parsed before the following one is requested. The compiled patterns are held in static fields
 * that all instances share. The per-name property getters read mProperties using the single key
 * registered by the constructor.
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

public class Formation extends SearchEngine
	implements ISearchEngine, ISearchEngine2,
		       ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Results per page, used to estimate which page holds a given rank position.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Formation";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/formation.gif";
	/**
	 * Captures the href of each anchor that directly follows a <dl><dt> opener and opens with
	 * target="blank"; the lazy group stops at the first closing quote.
	 */
	private static final String kRegEx = "<dl>\\s+<dt><a\\s+" +
			"href=\"(.*?)\"\\s+target=\"blank\">";
    private static Pattern mRegEx   = null;
	/**
	 * With DOTALL, the greedy .* after <html backtracks from the end of the page, so the captured
	 * link is the last one whose text is ">>".
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">>></a>";
    private static Pattern mNextRegEx   = null;
	/**
	 * Captures the text between the site's "a trouvé" phrase and "résultats"; each dot matches any
	 * single character, such as an accented letter.
	 */
	private static final String kNoResultsRegEx = "Formation[.]fr\\s+a\\s+trouv.\\s+(.*?)\\s+r.sultats";
    private static Pattern mNoResultsRegEx   = null;
    private static final String kSEName = "Formation";
    private static final String kSEURL  = "http://www.formation.fr";



	public Formation()
	{
        // Registers kSEName as the only sub-engine key; callers pass that key back as
        // aSearchEngine.
        AddSubSearchEngine(Formation.kSEName, Formation.kImagePath, "fr", "fr", false, false, "gen");
	}

    public String GetDisplayName(String aSearchEngine)
    {
        return Formation.kSEName;
    }

    public String GetCategory(String aSearchEngine)
    {
        // The name must have an entry in mProperties, because the result is dereferenced without a
        // null check; the other property getters below follow the same pattern.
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
        // The list is built once from the mImagePaths keys and then cached, so keys added later do
        // not appear; the order follows the enumeration.
        if (mSubSearchEngineList == null) {
              mSubSearchEngineList = new ArrayList();
              Enumeration keys = mImagePaths.keys();
              while (keys.hasMoreElements())
                  mSubSearchEngineList.add(keys.nextElement());
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // The base URL is always built as page 0. Pages up to 1 return it unchanged, and later
        // pages append a suffix to its query string; for example, page 3 gives base + ";page=3".
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
            return null;
        if (aPageNumber <= 1)
            return url;
        String urlText = url.toString();
        urlText = new StringBuffer(urlText).append(";page=").append((aPageNumber)).toString();
        return new URL(urlText);
    }

	public int GetPageAproximationForPosition(int aPosition)
	{
		return GetPageAproximationForPosition(aPosition, Formation.kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery,  int aPageNumber, String aCountry)
		throws MalformedURLException,
		 	   UnsupportedEncodingException
	{
		// Page 0 builds a fresh URL from the encoded query name. Any other page number returns the
		// link stored by the last ExtractURLsFromPage call, and if none is stored the URL
		// constructor throws MalformedURLException.
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = Formation.kSEURL;
		if (aPageNumber == 0)
        {
			url = (new StringBuffer(url)).append("/cgi-bin/htsearch?words=")
			                             .append(query)
			                             .append("&config=htgoogle-fr&exclude=&restrict=")
                                         .toString();
        }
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
        // When the count phrase is absent the method reports "0" rather than null; matched text is
        // passed through GetSearchResults.
        if (matcher.find())
        {
          noResults = matcher.group(1);
		  noResults = GetSearchResults(noResults);
		  return noResults;
        }
        return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
        GetURLsFromPage(aPage, aResult, aSEName);
	    // The stored next-page link is the shared state that GetQueryURL reads for any non-zero
	    // page number.
	    mNextPageURL = GetNext(aPage, aSEName);
		// Passing true for aNewResults means only the two-argument IsLastPage check decides
		// whether this was the last page.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}
	
    public String GetNext(String aPage, String aSearchEngineName)
         throws Exception
    {
        // The link found by the next-page pattern gets the site root as its prefix.
        return GetNextWithPrefix(Formation.kSEURL, LastPage(aPage, GetNextRegExPattern()));
    }

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLs(aResult, aPage,
                GetRegExPattern(),
                      "UTF-8"
 		        );
	}
	

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception
	{
		return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
	}

	public String GetName()
	{
		return Formation.kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
       // With no country, one icon is cached in mImage. Otherwise each country gets its own cached
       // entry in mImageObjects, although every entry loads the same image path.
       if (aCountry == null)
       {
         if (mImage == null)
        	   mImage = GetImageIcon(Formation.kImagePath);
  		 return mImage;
       }
       ImageIcon image = mImageObjects.get(aCountry);
	   if (image == null)
	   {
           image = GetImageIcon(Formation.kImagePath);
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
    	// Each pattern is compiled on first use and kept in a static field; CASE_INSENSITIVE lets
    	// tag names match in any case, and DOTALL lets .* cross line breaks.
    	if (mRegEx == null)
    		mRegEx = Pattern.compile(Formation.kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
    	if (mNextRegEx == null)
    		mNextRegEx = Pattern.compile(Formation.kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
    	if (mNoResultsRegEx == null)
    		mNoResultsRegEx = Pattern.compile(Formation.kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegEx;
    }

}
