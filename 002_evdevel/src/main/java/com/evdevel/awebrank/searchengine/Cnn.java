package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * CNN.com search engine implementation.
 */
public class Cnn extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{

    

    // default number of results for a page
    private static final int kDefaultResultsPerPage = 10;

    // search engine name
    private static final String kName = " Cnn";

    // search engine icon
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/cnn.gif";

    // RegEx to match URLs from the search engine results page
    private static final String kRegEx = "(?:<ol\\s+start=\"\\d+\">|</span>\\s+<br>\\s+<br>\\s+</li>)+\\s+<li>\\s+" +
    		"<a\\s+href=\"\\S+\\s+onmouseover=\"return\\s+window.status='(.*?)';\"\\s+" +
    		"onmouseout=\"window.status='Done';\">";
    /**
     * Group 1 is the URL taken from the onmouseover status text rather than the href; the first
     * alternative matches the list opening, the second the end of a previous item.
     */
    private static java.util.regex.Pattern mRegEx = null;

    // RegEx to match next page from the search engine results page
    private static final String kNextRegEx ="<html.*href=\"(.*?)\"><img src=\"\\S+cnn_search_next.gif\"";
    /**
     * The greedy "<html.*" with DOTALL makes group 1 the last href before the next-button image.
     */
    private static java.util.regex.Pattern mNextRegEx = null;

       

    // search engine base URL
    private static final String kSEURL = "http://websearch.cnn.com";

    /**
     * constructor
     */
    public Cnn()
    {
        // Registers a single "Cnn" sub engine with language "en", country "us" and category "gen".
        AddSubSearchEngine("Cnn", kImagePath, "en", "us", false, false, "gen");
    }

    /**
	 *
	 * @param aSearchEngine string with cnn search engine key
	 * @return Cnn Search Engine name
	 */
	public String GetDisplayName(String aSearchEngine)
	{
		// Drops the leading space of kName, giving "Cnn".
		return kName.substring(1);
	}

    /**
     * 
     * @param aSearchEngine string with cnn search engine key
     * @return Cnn Search Engine category
     */
    public String GetCategory(String aSearchEngine)
    {
        // An unregistered key yields null and this call throws NullPointerException.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    /**
     * 
     * @param aSearchEngine string with cnn search engine key
     * @return Cnn Search Engine language
     */
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

     /**
     * @param aSearchEngine - which search engine country will be returned
     * @return - search engine country
     */
    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }

    /**
     * @param aSearchEngine - search if this Search engine search in country
     * @return - true if search engine aCountry searches in country
     */
    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    /**
     * @param aSearchEngine - search if this Search engine search in language
     * @return - true if search engine aCountry searches in language
     */
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    /**
     * 
     * @return return a list of all 'Cnn' SubSearchEngines
     */
    public ArrayList GetSubSearchEngineList()
    {
        java.util.Enumeration en;
        
        // Built once from the image-path keys and then cached.
        if(mSubSearchEngineList == null) 
        {
            mSubSearchEngineList = new ArrayList();
            en = mImagePaths.keys();
            while(en.hasMoreElements())
            {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList; 
    }

    /**
     * function which creates the query url for a certain search engine, search
     * query and page number
     *
     * @param aQuery -
     *            query to be searched
     * @param aPageNumber -
     *            number of page for which url is created
     * @param aCountry -
     *            search engine with name identifier aCountry
     * @return a url corresponding to the requested search engine, query and
     *         page number
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
            String aCountry) throws java.net.MalformedURLException, UnsupportedEncodingException
    {
         // get the base query URL
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }

        // Pages 0 and 1 both return the first results page unchanged.
        if (aPageNumber <= 1) {
            return url;
        }

        String str = url.toString();

        // The offset counts results, not pages: page 3 gives "&pager.offset=20".
        str += "&pager.offset="+(aPageNumber-1)*kDefaultResultsPerPage;

        return new URL(str);
    }

    /**
     * function which for a certain result position within the whole results,
     * search engine, and number of results in page, gives an approximate page
     * number
     *
     * @param aPosition -
     *            position of fragment
     * @return an approximation for the page where position is located
     */
    public int GetPageAproximationForPosition(int aPosition)
    {
        // Uses 10 results per page for the approximation.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);

    }

    /**
     * function which creates the query url for a certain search engine, search
     * query and page number
     *
     * @param aQuery -
     *            query to be searched
     * @param aPageNumber -
     *            number of page for which url is created
     * @param aCountry -
     *            search engine with name identifier aCountry
     * @return a url corresponding to the requested search engine, query and
     *         page number
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws java.net.MalformedURLException, UnsupportedEncodingException
    {
        // put the query in the ISO-8859-1 charset
        String query = java.net.URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        // Unlike Clusty, the query is encoded as ISO-8859-1 to match GetEncoding.
        String url = kSEURL;

        // first page is with url
        if (aPageNumber == 0)
        {
            url += "/websearch/search?query=" + query ;
        } else { // next pages have already saved the parameters in the saved url
            // Is null until ExtractURLsFromPage has stored a next link, so creating the URL fails
            // if a later page is requested first.
            url = mNextPageURL;
        }

        return new URL(url);
    }


    /**
     * function which parses the document page and extracts the urls of
     * fragments
     *
     * @param aPage -
     *            the document
     * @param aResult -
     *            the vector in which to add the urls
     * @param aCountry -
     *            the country of the search engine
     * @return page is valid
     * @throws java.lang.Exception
     */
    public boolean ExtractURLsFromPage(String aPage,
            ArrayList aResult, String aCountry)
            throws Exception
    {
        // do the job
        GetURLsFromPage(aPage, aResult, aCountry);

        // Saved so that GetQueryURL with a non-zero page follows this link.
        mNextPageURL = GetNext(aPage, aCountry);
        // Passes true, so the last-page decision here depends only on the result count and whether
        // a next link was found.
        return IsLastPage(aResult.size(), mNextPageURL, aCountry, true);
    }


        /**
     * function which searches within the document page for the link that gives
     * the next page of results
     *
     * @param aPage
     *            - the document
     * @param aSearchEngineName
     *            - the name of the search engine
     * @return the link to the next page
     * @throws java.lang.Exception
     */
    public String GetNext(String aPage, String aSearchEngineName)  throws
            Exception
    {
    	// The link is returned as found, with no base-URL prefix added.
    	return LastPage(aPage, GetNextRegExPattern());
    }

    /**
     * add to aResult all unique urls that match in document page
     *
     * @param aPage
     *            document in which to search for
     * @param aResult
     *            urls vector
     * @param aCountry
     *            - the name of the search engine
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aCountry)
            throws Exception
    {
        // Result URLs are decoded as ISO-8859-1, the same charset used for the query.
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    /**
     * function which checks if the hole list of pages has been finished
     *
     * @param aResultSize -
     *            current number of fragments from page 0 to current page
     * @param aNextPageURL -
     *            url to the next page
     * @param aCountry -
     *            the country of the search engine
     * @return true if this is the last page
     * @throws java.lang.Exception
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL,
            String aCountry, boolean aPageValid)
            throws Exception
    {
        // A page flagged invalid ends paging even when a next link is present.
        return IsLastPage(aResultSize, aNextPageURL) || !aPageValid;
    }

    /**
     * get the default search engine name (without any language/country
     * information added)
     * @return name
     */
    public String GetName()
    {
        return kName;
    }   //end of function getName

    /**
     * get the image icon corresponding to search engine aCountry
     * 
     * @param aCountry
     *            search engine name
     * @return image icon
     */
    public ImageIcon GetImage(String aCountry)
    {
        // A null key shares one cached icon; other keys are cached per key from the same image
        // path.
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
    }   //end of function getImage

    /**
     * Returns Cnn search engine encoding
     *
     * @return "ISO-8859-1"
     */
    public String GetEncoding()
    {
        return "ISO-8859-1";
    }   //end of function getEncoding

    /**
     *
     * @param aSearchEngine which is subsearch engine key
     * @return subsearchengine image name
     */
    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }

        /**
     * gets the common RegExPattern that retrieves the urls for Cnn
     *
     * @return Pattern for Cnn search engine
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE |
                    Pattern.DOTALL);
        }
        return mRegEx;
    }

    /**
     * gets the common RegExPattern that retrieves the link to the next page
     *
     * @return Pattern for Cnn search engine
     */
    private Pattern GetNextRegExPattern()
    {
    	if (mNextRegEx == null)
    	{
    		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE |
    				Pattern.DOTALL);
    	}
    	return mNextRegEx;
    }

    /**
     * function that gets the Google address for submission
     * @param aSubSearchEngineName Cnn parent search engine name
     * @return Google submission address
     */
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        // Returns a fixed submission address whatever the sub engine name.
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Return the parent in the hierarchical search system, null if this subsearch
     * engine is the parent
     * @param aSubSearchEngineName search engine name for which to return
     * the parent search engine
     * @return String with Cnn group parent
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {

        // Only the exact name "Google" gets null (no parent); any other name gets an empty string,
        // and a null name throws.
        if (aSubSearchEngineName.equals("Google"))
        {
            return null;
        }
        else
        {
            return "";
        }
    }

    /**
     *
     * @return "google.html"
     */
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "google.html";
    }

    /**
     *
     * @return "google.gif"
     */
    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";
    }
}
