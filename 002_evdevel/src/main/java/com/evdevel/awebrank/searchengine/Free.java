/*
 * Queries a French portal's search script, requesting the first results page by POST and later
 * pages by GET, and scrapes links, the total count and the next-page link from the returned HTML.
 * GetQueryURL for page 0 fills mParameters with the form fields, and GetPostParameters exposes
 * them to the caller. ExtractURLsFromPage stores the next link in mNextPageURL, and GetNext then
 * sets mParameters to null, so later requests carry no POST body. The methods ending in "1" turn a
 * country key into an engine name and a search option before delegating to the plain versions.
 * Patterns are compiled lazily into static fields shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Free extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEnginePost
{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Free Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/free.gif";
    private static final String kRegEx = "<span\\s+" +
            "class=\"linkgoogle\">http[:]//([^<]*?)</span><span\\s+class=\"linknav2\">";
    private static Pattern mRegEx   = null;
    /**
     * The greedy prefix with DOTALL makes the match land on the last "Suivant" link on the page.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">Suivant</a>";
    private static Pattern mNextRegEx   = null;
    /**
     * Captures the count inside the RED span, up to the whitespace before its closing tag.
     */
    private static final String kNoResultsRegEx = "Nbre\\s+de\\s+r.sultats[:]\\s+<span\\s+class=\"RED\">(.*?)\\s+</span>";
    private static Pattern mNoResultsRegEx   = null;
    private static final String kSEURL  = "http://search.free.fr/";

	public Free()
	{
        // Registers "Free" as the only sub-engine key; the property and display-name lookups use
        // it.
        AddSubSearchEngine("Free", Free.kImagePath, "fr", "fr", false, true, "gen");
    }


    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

	public URL GetQueryURL1(Query aQuery,  int aPageNumber, String aCountry)
        throws MalformedURLException,
		 	   UnsupportedEncodingException
	{
        // When GetSearchEngineNameAndSearchOption finds no mapping, the country key itself is used
        // with option 0, which GetQueryURL turns into type_search "2".
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURL(aQuery, aPageNumber,
                          (seNameOption == null ? aCountry : seNameOption.mSEName),
                          (seNameOption == null ? 0        : seNameOption.mOption) );
	}
	
    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber,
                                    (seNameOption == null ? aCountry : seNameOption.mSEName),
                                    (seNameOption == null ? 0        : seNameOption.mOption) );
    }

	public String GetNext1(String aPage, String aCountry)
         throws Exception
    {
        // These "1" variants only translate the name through GetSearchEngineName and then call the
        // plain method.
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
        // The key needs at least one language and one country entry, since only element 0 of each
        // is added to the name "Free".
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine,
                  GetLanguage(aSearchEngine)[0],
                  GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
    {
        return "Free";
    }

	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

    public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while (keys.hasMoreElements()) {
                    mSubSearchEngineList.add(keys.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // The search option for this key comes from GetSECountryLanguageOption and feeds the
        // type_search field.
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
         throws MalformedURLException,
         	   UnsupportedEncodingException
	{
	    // Calling GetQueryURL with page 0 also rebuilds mParameters as a side effect, so a request
	    // made through this method always carries fresh POST fields.
	    URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
	    if (url == null)
	        return null;
	    // Pages 0 and 1 return the base URL; later pages add a 10-per-page offset, e.g. page 3
	    // gives "?start=20". The base URL has no query string, as the first page is posted.
	    if (aPageNumber <= 1)
	      return url;
	    String urlText = url.toString();
        urlText = new StringBuffer(urlText).append("?start=")
                         .append((aPageNumber-1)*10)
                         .toString();
	    return new URL(urlText);
	}

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, Free.kDefaultResultsPerPage);
    }

	public URL GetQueryURL(Query aQuery,  int aPageNumber, String aCountry)
		throws MalformedURLException,
		 	   UnsupportedEncodingException
	{
        int option = GetSECountryLanguageOption(this, aCountry);
 		return GetQueryURL(aQuery, aPageNumber,  aCountry, option);
	}

	public URL GetQueryURL(Query aQuery,  int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException,
		 	   UnsupportedEncodingException
	{
		// The query is encoded as ISO-8859-1, the same charset GetEncoding reports, before it goes
		// into the "qs" field.
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = Free.kSEURL;
		// Every call starts from the script path, but only page 0 keeps it; any other page
		// replaces it with mNextPageURL and fails in the URL constructor when none is stored.
		url = new StringBuffer(url)
                          .append("infospace/infospace.pl")
                          .toString();
		if (aPageNumber == 0)
        {
            // the first page is requested by POST with these form fields
            mParameters = new HashMap();
           // Option 1 sends type_search "1", and every other value sends "2"; for example, option
           // 0 sends "2".
           if(aOption == 1)
               mParameters.put("type_search","1");
           else
               mParameters.put("type_search","2");
           mParameters.put("qs", query);
           mParameters.put("ok.x", "62");
           mParameters.put("ok.y", "4");
           mParameters.put("ok", "submit");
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
        // No match returns "0" rather than null; matched text goes through GetSearchResults.
        if(matcher.find()) {
			String noResults = null;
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
	    // GetNext stores the next link and also clears the POST fields, so the next GetQueryURL
	    // call for a non-zero page is a plain GET.
	    mNextPageURL = GetNext(aPage, aSEName);
		// aNewResults is passed as false, but this class's IsLastPage ignores it.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}

	public String GetName()
	{
		return Free.kName;
	}
	
	public ImageIcon GetImage(String aCountry)
	{
       // A null country uses the single cached mImage; any other country gets its own cached entry
       // in mImageObjects, all loaded from the same path.
       if (aCountry == null)
       {
         if (mImage == null)
        	   mImage = GetImageIcon(Free.kImagePath);
  		 return mImage;
       }
       ImageIcon image = mImageObjects.get(aCountry);
	   if (image == null)
	   {
           image = GetImageIcon(Free.kImagePath);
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

    public String GetNext(String aPage, String aSearchEngineName)
         throws Exception
    {
        String nextUrl = LastPage(aPage, GetNextRegExPattern());
        if (nextUrl != null){
            // Runs of whitespace in the scraped link become %20 before the site prefix is added;
            // for example, "a  b" becomes "a%20b".
            nextUrl = nextUrl.replaceAll("\\s+", "%20");
            nextUrl = GetNextWithPrefix(Free.kSEURL, nextUrl);
        }
        // following pages are fetched without POST parameters
        synchronized(this) {
		  mParameters = null;
        }
        return nextUrl;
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
		// Only the result count and the next link decide whether this was the last page.
		return (IsLastPage(aResultSize, aNextPageURL));
	}


    public String GetSubmissionURL(String aSubSearchEngineName)
    {
    	return "http://www.google.com/addurl/?continue=/addurl";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
      if (aSubSearchEngineName.equals("Google"))
    	return null;
      return "Google";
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
    	// Each pattern is compiled once on first use and shared through a static field by every
    	// instance.
    	if (mRegEx == null)
    		mRegEx = Pattern.compile(Free.kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
    	if (mNextRegEx == null)
    		mNextRegEx = Pattern.compile(Free.kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

     private Pattern GetNoResultsRegExPattern()
    {
    	if (mNoResultsRegEx == null)
    		mNoResultsRegEx = Pattern.compile(Free.kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegEx;
    }

    /**
     * Starts as an empty map, is refilled for page 0 and is set to null by GetNext, so callers of
     * GetPostParameters can receive null.
     */
    private HashMap mParameters = new HashMap();
    public HashMap GetPostParameters() {
        return mParameters;
    }
}
