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

/**
 * Adapter for the Apexoo search engine; queries and scraped links use UTF-8.
 */
public class Apexoo 
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, 
    ISearchEnginePageN, ISearchEngineParser {

    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Apexoo";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/apexoo.gif";
    /**
     * Group 1 is the href of the link that follows the site class attribute, taken verbatim.
     */
    private static final String kRegEx = 
        "class='site'><a\\s+href=\"(.*?)\"\\s+target=\"_self\">";
    private static Pattern mRegEx = null;
    /**
     * The greedy html prefix makes the match take the last link followed by Next in the page.
     */
    private static final String kNextRegEx = 
        "<html.*href='(.*?)'>\\s+Next";
    private static Pattern mNextRegEx = null;
    /**
     * The optional groups skip any words between of and the count, so group 1 is the final token
     * before the closing strong tag.
     */
    private static final String kNoResultsRegEx = 
        "Results\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+(?:.?\\s+)*(.*?)\\s+</strong>";
    private static Pattern mNoResultsRegEx = null;
    private static final String kSEURL = "http://apexoo.com";

    /**
     * Create SearchEngineProperties for this Search Engine.
     */
    public Apexoo() {
        AddSubSearchEngine("Apexoo", kImagePath, "en", "us",
                           false, false, "gen");
    }

    /**
     * @return search engine name
     */
    public String GetDisplayName(String aSearchEngine) {
        return "Apexoo";
    }

    public String GetCategory(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.
                get(aSearchEngine);
        return prop.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.
                get(aSearchEngine);
        return prop.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.
                get(aSearchEngine);
        return prop.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.
                get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.
                get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
            {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    /**
     * Encode the query to a URL
     * @param aQuery .The query the user is looking for
     * @return URL.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) 
    throws MalformedURLException, UnsupportedEncodingException {
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }
        if (aPageNumber <= 1) {
            return url;
        }

        String pageUrl = url.toString();
        // The start parameter is the page number minus one, so page 3 gives start=2.
        pageUrl = pageUrl + "&start=" + Integer.toString(aPageNumber - 1);
        // construct the url for page aPageNumber
        return new URL(pageUrl);

   }

   public int GetPageAproximationForPosition(int aPosition) {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }


    /**
     *  Encode the query to a URL
     * @param aQuery .The query the user is looking for
     * @return URL.
     */
    public URL GetQueryURL(Query aQuery,int aPageNumber, String aCountry) 
    throws MalformedURLException, UnsupportedEncodingException {
        // Encoded in UTF-8 to match the GetEncoding value used when parsing.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        
        String url = kSEURL;

        // Page 0 builds the search URL from the token; any other value reuses the link stored by
        // the last parsed page.
        if (aPageNumber == 0)
        {
            url = url + "/search?token=" + query +
                            "&rank=default&Submit1=Search+with+Apexoo";
        }
        else
        {
            url = mNextPageURL;
        }
        
        return new URL(url);
    }

    /**
     * Extract from the page the total number of results
     * @param aPage .The page that contains the search results
     * @param aSEName .The subsearch engine name
     * @return number of results
     */
    public String ExtractResultsFromPage(String aPage, String aSEName)
    throws Exception {

        Pattern pattern = GetNoResultsRegExPattern();

        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        if (matcher.find()) {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
        }
        else {
            // A page without the count pattern reports zero results.
            noResults = "0";
        }
        return noResults;
    }

    /**
     * Find and put URLs in @param aResult Extract from the page the URL
     * hasNext-pattern to determine if there are more pages to load
     * @param aPage .The page that contains the search results
     * @param aResult .An ArrayList to put the results in
     * @return boolean, true if last results page
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
                                       String aSEName) throws
        Exception
    {
      GetURLsFromPage(aPage, aResult, aSEName);
      // Stored so a later GetQueryURL call with a non-zero page follows this link.
      mNextPageURL = GetNext(aPage, aSEName);
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws
        Exception
    {
        String next = LastPage(aPage, GetNextRegExPattern());
        // Whitespace is escaped before the link is prefixed, so new URL does not receive raw
        // spaces.
        next = next.replaceAll("\\s+", "%20");

        // The scraped link is relative to the search path and gets kSEURL plus /search in front of
        // it.
        return GetNextWithPrefix(kSEURL + "/search", next) ;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult,
                                String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * Verify if this is the last page of results
     * @param aResultSize - int - the number of results for this page
     * @return boolean - true if this is the last page of results
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL,
                              String aSEName, boolean aNewResults)
        throws Exception
    {
        return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);

    }

    /**  (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
     */
    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String aCountry) 
    {
        // There are no special images for countries
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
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
        return kSEURL;
    }
    
    public String GetGroupParent(String aSubSearchEngineName)
    {
        if (aSubSearchEngineName.equals("Apexoo"))
        {
            return null;

        }
        return "";
    }
    
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "apexoo.html";

    }
    
    public String GetImageURL(String aSearchEngineName)
    {
        return "apexoo.gif";
    }

	private Pattern GetRegExPattern( ) {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE |
									 Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNextRegExPattern( ) {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE |
										 Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern( ) {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,
											  Pattern.CASE_INSENSITIVE |
											  Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
