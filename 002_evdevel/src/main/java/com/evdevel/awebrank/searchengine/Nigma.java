/*
 * Queries the engine registered as "Nigma", with language and country "ru", and scrapes its result
 * pages with regular expressions. Unlike link-following engines, it builds every page URL directly
 * from the encoded query and a "startpos" offset. ExtractURLsFromPage therefore stores null as the
 * next link, and IsLastPage reports the last page only when the caller says no new results
 * arrived. Result totals are read from a span and stripped of non-breaking-space entities, and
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

public class Nigma extends SearchEngine implements ISearchEngine, ISearchEngine2, 
                ISearchEngineResults,
                ISearchEnginePageN, ISearchEngineParser 
{
	/**
	 * Used only to approximate the page of a ranking position, while the URL offsets step by 20.
	 */
	private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Nigma";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/ru.gif";

	/**
	 * Group 1 is the href of the first target="_blank" link after a numbered paragraph such as
	 * "<p> 3.&nbsp;", ending where the onMouseDown attribute begins. Under DOTALL the lazy ".*?"
	 * can cross line breaks.
	 */
	private static final String kRegEx = "<p>\\s+\\d+\\.&nbsp;.*?<a\\s+target=\"_blank\"\\s+" +
			"href=\"(.*?)\"\\s+onMouseDown="; 

    private static Pattern mRegEx;
    
    /**
     * Group 1 is the text after the first colon inside a span of class "mwh_small", up to the
     * closing span tag.
     */
    private static final String kNoResultsRegEx = "<span\\s+class=\"mwh_small\">[^>]*?" +
    		"\\:\\s+(.*?)</span>"; 
    private static Pattern mNoResultsRegEx;
    
    private static final String kSEName = "Nigma";
    private static final String kSEURL = "http://nigma.ru"; 
        

    public Nigma()
    {
        AddSubSearchEngine(kSEName, kImagePath, "ru", "ru", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return kSEName;
    }

    public String GetCategory(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).getCategory();
    }

    public String[] GetLanguage(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).getLanguage();
    }

    public String[] GetCountry(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine)
    {
        return mProperties.get(aSearchEngine).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine)
    {
    	return mProperties.get(aSearchEngine).isSearchInLanguage();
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
     * Starts from the page-0 URL, which already ends with "&startpos=0". Pages 0 and 1 return it
     * unchanged, while page 2 appends "&startpos=40" and page 3 appends "&startpos=60" after it.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }

        if (aPageNumber > 1) 
        {
			String str = url.toString();
			str = str + "&startpos=" + (aPageNumber * 20);
			
			return new URL(str);
		}
        
        return url;        
    }
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }    

    /**
     * Always builds the full URL with startpos = page * 20, so page 2 gives 40. Neither
     * mNextPageURL nor aCountry plays any part, and the "lang" parameter is left empty.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
    	throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        
        String url = kSEURL + 
					 "/index.php?s=" + query +
					 "&t=web&gl=1&yh=1&ms=1&yn=1&rm=1&av=1&ap=1&nm=1&lang=" +					 
					 "&startpos=" + aPageNumber * 20;                    

		return new URL(url);
    }        
    
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        // Stays "0" when the total span is missing from the page.
        String noResults = "0";
        Pattern pattern = GetNoResultsRegExPattern();
        
        Matcher matcher = pattern.matcher(aPage);
        if (matcher.find()) 
        {
        	noResults = null;
            noResults = matcher.group(1);

            noResults = GetSearchResults(noResults);
            // Removes non-breaking-space entities that the site uses as digit group separators,
            // for example "1&nbsp;234" becomes "1234".
            noResults = noResults.replaceAll("&nbsp;", "");
        }
                
		return noResults;
    }

    /**
     * Passes true for aNewResults, so the IsLastPage below returns false here, and mNextPageURL
     * becomes null.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }
    
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
		// No next page link is followed; pages are requested by start position
		return null;
    }
    
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
    }

    /**
     * Ignores the count and the next link: the page counts as last exactly when aNewResults is
     * false.
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
		return(!aNewResults); 
    }
    
    
        
    public String GetName()
    {
        return kName;
    }
    
    /**
     * Every non-null name gets the same icon, cached per name in mImageObjects; a null name
     * returns the shared default cached in mImage.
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
        return "http://www.google.com/addurl/?continue=/addurl"; //$NON-NLS-1$
    }
    
    /**
     * "Google" gets null, and any other name gets an empty string rather than null.
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {
    	if (aSubSearchEngineName.equals("Google"))
        {
            return null;
        }
        else
            return "";	        
    }
    
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "google.html"; //$NON-NLS-1$
    }    

    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif"; //$NON-NLS-1$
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

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
	    	mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, 
		                Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
        }

        return mNoResultsRegEx;
    }    
    
}
