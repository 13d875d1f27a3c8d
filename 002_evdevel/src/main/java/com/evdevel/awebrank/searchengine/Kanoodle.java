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
 * Search engine adapter that builds query URLs and scrapes result URLs, the total result count and
 * the next page link from the returned HTML; the compiled patterns are static and shared by all
 * instances.
 */
public class Kanoodle extends SearchEngine 
                       implements ISearchEngine, ISearchEngine2, 
                                  ISearchEngineResults, ISearchEnginePageN, 
                                  ISearchEngineParser, ISubmitter
{

    private final static int kDefaultResultsPerPage = 10;
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/kanoodle.gif";
    private static Pattern mRegEx;
    private static Pattern mNextRegEx;
    private static Pattern mNoResultsRegEx;

    /**
     * The class constructor
     */
    public Kanoodle ()
    {
        super();
        AddSubSearchEngine (
            "Kanoodle",
            kImagePath,
            "en",
            "us",
            false, false, "gen");
    }
    
    /**
     * Gets the sub search engine display name.
     * 
     * @param aSearchEngine the sub search engine name
     */
    public String GetDisplayName(String aSearchEngine)
    {
        return "Kanoodle";
    }

    /**
     * Gets the sub search engine category
     * 
     * @param aSearchEngine
     */
    public String GetCategory(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        
        return prop.getCategory();
    }
    
    /**
     * Gets the languages of a sub search engine.
     * 
     * @param aSearchEngine the sub search engine name
     */
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        
        return prop.getLanguage();
    }
    
    /**
     * Gets the country of a sub serach engine.
     * 
     * @param aSearchEngine the sub search engine name
     */
    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        
        return prop.getCountry();
    }

    /**
     * Checks if the search is performed in the selected country of the searchengine.
     * 
     * @param aSearchEngine the sub search engine name
     */
    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        
        return prop.isSearchInCountry();
    }
    
    /**
     * Checks if the search is performed in the selected language of the searchengine.
     * 
     * @param aSearchEngine the sub search engine name
     */
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        
        return prop.isSearchInLanguage();
    }
    
    /**
     * Gets the list with the sub search engines. 
     */
    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the image path keys and then cached, so sub engines added later are not
        // listed.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList<String>();
            Enumeration<String> en = mImagePaths.keys();
            
            while (en.hasMoreElements())
            {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        
        return mSubSearchEngineList;
    }

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSEName) 
        throws MalformedURLException, UnsupportedEncodingException
    {
		// The base URL is always built as the first page, so the offsets below are appended to the
		// fresh query and not to a stored next page link.
		URL url = GetQueryURL(aQuery, 0, aSEName);		
		if (url == null)
			return null;
		
		String str = url.toString();							
    	
		// Pages are one-based, so page 1 gives offset 0; page 3 gives first=14 and aFirst=20, and
		// page 0 or below gives negative offsets.
		int pageOffset = aPageNumber - 1;
		
		// the site pages by two offsets: 7 entries and 10 entries per page
		str = str + "&first=" + (pageOffset*7) + "&aFirst=" + (pageOffset*10);
		return new URL(str);
	}

    /**
     * {@inheritDoc}
     */
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    } 
    
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aSEName)
  throws MalformedURLException, UnsupportedEncodingException
{
// The query is encoded as UTF-8, the same charset GetEncoding reports for decoding result URLs.
String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

String path = "http://www.kanoodle.com";

// Page 0 builds a new query; any other page reuses the link saved by the last ExtractURLsFromPage
// call, so that call must come first or the URL is null or stale.
if (aPageNumber == 0)
{
    path = path + "/results.html?query=" + query + "&x=0&y=0";
}
else
{
	 path = mNextPageURL;
}

return new URL(path);
}    

    /**
     * {@inheritDoc}
     */
    public String ExtractResultsFromPage(String aPage, String aSearchEngineName)
        throws Exception
    {
        Pattern regExPattern = GetNoResultsRegExPattern();
        Matcher matcher = regExPattern.matcher(aPage);
        
        String results = null;
        // Group 1 is the text between the bold tags after "of about"; when the phrase is absent
        // the count is reported as "0".
        if (matcher.find())
        {
            results = matcher.group(1);
            
            results = GetSearchResults(results);
            
            return results;
        }
        
        return "0";
    }
    
    
    /**
     * {@inheritDoc}
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName) 
        throws Exception
    {
        // The URLs are gathered before the next link is stored, and the stored link feeds the
        // following GetQueryURL call with a nonzero page.
        GetURLsFromPage(aPage, aResult, aSearchEngineName);
        mNextPageURL = GetNext(aPage, aSearchEngineName);
        
        // Passing true makes IsLastPage return false here, so the end of paging is never detected
        // from this call alone.
        return IsLastPage(aResult.size(), mNextPageURL, aSearchEngineName, true);
    }
    
    /**
     * Gets the name of the ISearchEngine.
     * 
     * @return the name of the search engine.
     */
    public String GetName()
    {
        return "Kanoodle";
    }
 
    /**
     * Gets the image that represent the search engine.
     * 
     * @return an ImageIcon
     */
    public ImageIcon GetImage(String aSubSearchEngineName)
    {
        // A null name uses the shared engine icon; any other name gets its own cached icon entry,
        // although every entry loads the same image file.
        if (aSubSearchEngineName == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
        
            return mImage;
        }
        else
        {
            ImageIcon image = mImageObjects.get(aSubSearchEngineName);
            
            if (image == null)
            {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(aSubSearchEngineName, image);
            }
            
            return image;
        }
    }

    
    public String GetEncoding()
    {
        return "UTF-8";    
    }

    /**
     * Get the image name for the selected sub search engine.
     * 
     * @param aSubSearchEngineName
     */
    public String GetImageName(String aSubSearchEngineName)
    {
        return mImagePaths.get(aSubSearchEngineName);
    }
    
    
    /**
     * Gets the next page search engine url.
     *  
     * Is the same for all sub search engines.
     * 
     * @param aPage the HTML page.
     * @param aSearchEngineName the search engine name.
     */
    public String GetNext(String aPage, String aSearchEngineName) 
        throws Exception
    {
    	// The captured relative link is given the site root as prefix; what happens when no link
    	// is found depends on LastPage and GetNextWithPrefix.
    	return GetNextWithPrefix("http://www.kanoodle.com/", LastPage(aPage, GetNextRegExPattern()));
    }
    
    
    /**
     * Gets the URL list from the HTML page.
     * 
     * @param aPage HTML page.
     * @param aResult - the array list in which will insert the URL's
     * @param aSearchEngineName the search engine name.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName)
        throws Exception
    {
    	GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
    }
    
    /**
     * Checks if the last page was reached.
     * 
     * @param aResultSize the size of the result
     * @param aNextPageURL the next page url
     * @param aSearchEngineName the search engine name
     * @param aNewResults URLs added in the last operation.
     *  
     * @return true if is last page false otherwise
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults)
        throws Exception 
    {
        // Only the flag decides; the result size and next URL are ignored.
        return !aNewResults;
    }
    
    /**
     * Gets the URL for submission of a page.
     * 
     * @return the Submission URL.
     * @param aSearchEngineName the search engine name.
     */
    public String GetSubmissionURL(String aSearchEngineName)
    {
        return "https://safe.kanoodle.com/client_services/sign_up/basic.cool";
    }

    /**
     * Gets the parent using alias for the specified sub search engine
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {
      return null;
    }
    
    /**
     * Gets the URL of an HTML page.
     * 
     * Should contains the description of the search engine.
     * 
     * @param aSearchEngineName the search engine name.
     */
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "kanoodle.html";
    }
    
    
    /**
     * Gets the URL for the search engine image.
     * 
     * @param aSearchEngineName the search engine name.
     */
    public String GetImageURL(String aSearchEngineName)
    {
        return "kanoodle.gif";
    }
    
    /**
     * Gets the regular expression a page.
     * 
     * @return a Pattern object of the Regular Expression that should be used
     *         to extract the results from this SearchEngine Pages
     */
    
    private Pattern GetRegExPattern()
    {
        // Compiled on first use into a static field; the capture is the target URL found after the
        // archive prefix inside the pop_window script call.
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile("JavaScript:\\s+pop_window[(]'http://web.archive.org/web/[*]/(.*?)'[)];", 
                                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        
        return mRegEx;
    }
     
    /**
     * Gets the regular expression for gathering next page.
     * 
     * @return a Pattern object of the Regular Expression that should be used
     *         to extract the next link from this SearchEngine Pages
     */  
    
    private Pattern GetNextRegExPattern()
    
    {
    	if (mNextRegEx == null)
        {
            // DOTALL together with the greedy "<html.*" makes the match run to the last "Next"
            // link in the page, not the first.
            mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\">Next<a>", 
                                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
    	
    	
    	return mNextRegEx;
    }
    
    /**
     * Gets the regular expression for the number of results.
     * 
     * @return a Pattern object of the Regular Expression that should be used
     *         to extract the number of results from this SearchEngine Pages
     */  
    
    private Pattern GetNoResultsRegExPattern()
    
    {
    	if (mNoResultsRegEx == null)
        {
            // Case-insensitive and DOTALL, so the whitespace between "of" and "about" may span
            // line breaks.
            mNoResultsRegEx = Pattern.compile("</b>\\s+of\\s+about\\s+<b>(.*?)</b>", 
                                                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
    	
    	
    	return mNoResultsRegEx;
    }
}
