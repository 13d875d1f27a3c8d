/*
 * Adapts a Russian-language engine, registered as one sub-engine for language ru and country ru,
 * to the shared search-engine and submitter interfaces, using windows-1251 for query encoding and
 * page parsing. The first-page URL is built from the encoded query under kURLPrefix.
 * ExtractURLsFromPage stores the page's next link, joined to kURLPrefix, in the inherited
 * mNextPageURL, which GetQueryURL returns for any nonzero page, so each results page must be
 * parsed before the next is requested. Static Patterns, compiled on first use, extract result
 * links, the next link and the total count from raw HTML.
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

public class Aport
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
         ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Aport";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/aport.gif";
    /**
     * Matches a numbered list item whose value may be quoted or not, e.g. both value=3 and
     * value="3", then captures the quoted href of the title link that opens in _blank.
     */
    private static final String kRegEx =
        "<li\\s+value=\"*\\d+\"*>\\s*<span\\s+class=\"*title\"*" +
            ">\\s*<a\\s+href=\"(.*?)\"\\s+target=\"*_blank\"*>";
    private static Pattern mRegEx = null;
    /**
     * The greedy '<html.*' picks the last bold number followed by '&nbsp;' and a link, and
     * captures that link's unquoted target from 'template' up to the digits that close its text.
     */
    private static final String kNextRegEx =
        "<html.*<b>\\d+</b>&nbsp;\\s+<a\\s+href=(template.*?)\\d+</a>&nbsp;";
    private static Pattern mNextRegEx = null;
    /**
     * Captures the bold text after the 'best' paragraph; at least one whitespace character must
     * come before the closing bold tag and is left out of the capture.
     */
    private static final String kNoResultsRegEx =
        "<p\\s+class=\"best\">.*?<b>(.*?)\\s+</b>";
    private static Pattern mNoResultsRegEx = null;
    
    /**
     * Start of the first-page URL, and the base that GetNextWithPrefix joins to the relative
     * next-page link.
     */
    private static final String kURLPrefix =
        "http://sm.aport.ru/scripts/";

    public Aport()
    {
        // kName doubles as the sub-engine key, so GetName returns the same string the properties
        // are stored under.
        AddSubSearchEngine(kName, kImagePath, "ru", "ru",
                           false, false, "gen");
    }

 	public String GetDisplayName( String aSearchEngine)
	{
    	return "Aport";
	}

        public String GetCategory(String aSearchEngine)
    {
        // Expects a name registered in the constructor; the properties are dereferenced without a
        // null check, as in the getters that follow.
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
        // Built once from the mImagePaths keys and cached; sub-engines registered later do not
        // appear.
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
    throws MalformedURLException, UnsupportedEncodingException
    {
        // The page number is always appended, with no special case for page 1, e.g. page 2 gives
        // ...template.dll?r=term&That=std&p=2.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }

        String pageUrl = url.toString();
        pageUrl = pageUrl + "&p=" + aPageNumber;
        // construct the url for page aPageNumber
        return new URL(pageUrl);
    }
    
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Encode the query to a URL
     * @param aQuery .The query the user is looking for
     * @return URL.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) 
        throws MalformedURLException, UnsupportedEncodingException 
    {
        // URLEncoder turns spaces into '+' and writes non-ASCII letters as windows-1251 bytes,
        // e.g. Cyrillic 'а' becomes %E0.
        String query = URLEncoder.encode(aQuery.GetName(), "windows-1251");
        
        String url = kURLPrefix;
        
        if (aPageNumber == 0)
        {
            url = url + "template.dll?r=" + query + "&That=std";
        }
        else
        {
            // A nonzero page number ignores the query and reuses the link saved by the last
            // ExtractURLsFromPage call.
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
    throws Exception
    {
      Pattern pattern = GetNoResultsRegExPattern();

        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        // The flag chooses between the count normalized by GetSearchResults and "0" when the page
        // has no count marker.
        boolean found = false;
        if (matcher.find())
        {
            noResults = matcher.group(1);
            found = true;
            noResults = GetSearchResults(noResults);
        }

        if (found)
        {
            return noResults;
        }
        else
        {
            return "0";
        }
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
      // URLs go into aResult before its size is read, and mNextPageURL is overwritten on every
      // page.
      GetURLsFromPage(aPage, aResult, aSEName);
      mNextPageURL = GetNext(aPage, aSEName);
      // The false passed here has no effect, because this class's IsLastPage ignores aNewResults.
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

	/**  (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName() {
		return kName;
	}
   
    /**
     * A null country uses the single cached mImage; any other country gets its own cached entry in
     * mImageObjects, loaded from the same path.
     */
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
        return "windows-1251";
    }
    
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // LastPage applies the next-link pattern, and GetNextWithPrefix joins the captured
        // relative link with kURLPrefix; whitespace in the link is left as is.
        return GetNextWithPrefix(kURLPrefix, LastPage(aPage, GetNextRegExPattern()));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult,
                                String aSEName) throws Exception
    {
        // Result links are passed to GetURLs with the windows-1251 encoding.
        GetURLs(aResult, aPage, GetRegExPattern(), "windows-1251");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL,
                              String aSEName, boolean aNewResults)
    throws Exception
    {
        // Decided only by the result count and the next link; aSEName and aNewResults are not
        // used.
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }
    
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        // Fixed catalog address returned for any sub-engine name.
        return "http://catalog.aport.ru/rus/add/AddUrl.aspx";
    }
    
    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Always null, for any sub-engine name.
        return null;
    }
    
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "aport.html";
    }
    
    public String GetImageURL(String aSearchEngineName)
    {
        return "aport.gif";
    }
    
    /**
     * Compiled lazily, case-insensitive and DOTALL; the two patterns below follow the same scheme.
     */
    private Pattern GetRegExPattern( ) {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | 
                                     Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern( ) {
        if ( mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | 
                                         Pattern.DOTALL);
        }
        return mNextRegEx; 
    } 

    private Pattern GetNoResultsRegExPattern( ) {
        if ( mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | 
                                              Pattern.DOTALL);
        }
        return mNoResultsRegEx; 
    } 
}
