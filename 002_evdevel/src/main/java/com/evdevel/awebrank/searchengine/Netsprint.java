/*
 * Queries the single engine "Netsprint", registered with language and country "pl", and scrapes
 * its HTML result pages with regular expressions. The first page is a search URL built from the
 * encoded query. ExtractURLsFromPage collects the result links and saves the page's next link into
 * the inherited mNextPageURL, and GetQueryURL returns that link for every later page, so each page
 * must be parsed before the next one is requested. Result totals come from a separate pattern, and
 * each pattern is compiled once on first use.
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

public class Netsprint extends SearchEngine implements ISearchEngine, ISearchEngine2, 
                ISearchEngineResults,
                ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
	/**
	 * Page size used for the "nm" and "st" parameters in GetQueryURLForPageN and for the
	 * position-to-page approximation.
	 */
	private static final int kDefaultResultsPerPage = 20;
    /**
     * GetName returns this value as is, leading space included; GetDisplayName does not use it.
     */
    private static final String kName = " Netsprint";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/netsprint.gif";

	/**
	 * Group 1 is the href of a link that opens an h1 heading, with any number of target="_blank"
	 * attributes allowed before it.
	 */
	private static final String kRegEx = "<h1>\\s*<A\\s+(?:target=\"_blank\"\\s+)*" +
			"href=\"(.*?)\"";
    private static Pattern mRegEx;
    
    /**
     * The greedy "<html.*" makes the match settle on the last link whose text starts with "Nast"
     * and ends with "pna", with any run of non-space characters between.
     */
    private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>Nast\\S+pna";
    private static Pattern mNextRegEx;
    /**
     * Group 1 is the total inside the strong tag after "Wyniki a - b z"; for example, "Wyniki 1 -
     * 20 z <strong>345</strong>" gives "345".
     */
    private static final String kNoResultsRegEx = "<span>\\s*Wyniki\\s+\\d+\\s*-" +
    					"\\s*\\d+\\s*z\\s*<strong>(.*?)</strong>";
    private static Pattern mNoResultsRegEx;

    public Netsprint()
    {
        AddSubSearchEngine("Netsprint", kImagePath, "pl", "pl", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return "Netsprint";
    }

    public String GetCategory(String aSearchEngine)
    {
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
     * Requests 20 results starting at offset (page - 1) * 20: page 1 gives st=0 and page 3 gives
     * st=40. Page 0 would give a negative offset of -20.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }

        String str = url.toString();
        str += "&nm=" + kDefaultResultsPerPage + "&st=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
                    
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }    

    /**
     * Any positive page number returns the next link saved by ExtractURLsFromPage instead of
     * building a URL; aCountry is not used.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        
        String url = kSEURL + "search?";
                        
        if (aPageNumber > 0)
        {
            url = mNextPageURL;
        }
        else        
        {
            url += "q=" + query;
        }         
		
        return new URL(url);
    }        
    
    /**
     * Returns "0" when the total pattern finds no match. Otherwise it returns whatever
     * GetSearchResults makes of the captured text, and an empty result is not replaced by "0".
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        String noResults;
        Pattern pattern = GetNoResultsRegExRegExPattern();
        
        Matcher matcher = pattern.matcher(aPage);
        if (matcher.find()) {
        	noResults = null;
            noResults = matcher.group(1);

            noResults = GetSearchResults(noResults);
            return noResults;
        }
        else 
        	return "0";		
    }
    
    /**
     * The links are parsed first, then the next link is stored for GetQueryURL, and the base check
     * decides from the count and that link whether paging stops.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }
    
    /**
     * Prefixes kSEURL to the last next link and rewrites every encoded space "%20" as "+".
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {		
		String str = GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
		str = str.replaceAll("%20", "+");		
		return(str);    	
    }
    
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
        return IsLastPage(aResultSize, aNextPageURL);
    }
    
    
        
    public String GetName()
    {
        return kName;
    }
    
    /**
     * Every non-null name gets the Netsprint icon, loaded once per name and cached in
     * mImageObjects; a null name returns the shared default cached in mImage.
     */
    public ImageIcon GetImage(String aCountry)
    {
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage =  GetImageIcon(kImagePath);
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
        return "UTF-8"; //$NON-NLS-1$
    }
    
    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }
    
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
    	return "http://netsprint.pl/dodaj_url.html";
    }
    
    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }
    
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "netsprint.html"; //$NON-NLS-1$
    }    

    public String GetImageURL(String aSearchEngineName)
    {
        return "netsprint.gif"; //$NON-NLS-1$
    }    
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, 
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx, 
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
        }

        return mNextRegEx;
    }    
    
    private Pattern GetNoResultsRegExRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, 
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mNoResultsRegEx;
    }    
    
    
    /**
     * An instance field, initialised before the constructor body runs; it is the base for both
     * first-page URLs and next links.
     */
    private String kSEURL = "http://www.netsprint.pl/serwis/";
}
