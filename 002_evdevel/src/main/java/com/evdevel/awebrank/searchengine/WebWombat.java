/*
 * Builds WebWombat query URLs and parses its result pages for the rank-checking framework in
 * SearchEngine. GetQueryURL and GetQueryURLForPageN assemble the request from the encoded query, a
 * checksum from WebWombatEncode and a result offset. ExtractResultsFromPage and
 * ExtractURLsFromPage then read the returned HTML with two regular expressions, each compiled once
 * into a static field shared by all instances. No next-page link is parsed, so GetNext returns
 * null and ExtractURLsFromPage reports each parsed page as the last one. Property lookups and
 * image caching go through maps inherited from SearchEngine.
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

public class WebWombat extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
    //the number of results per page
    private static final int kDefaultResultsPerPage = 10;

    //this is the search engine name
    private static final String kName = " WebWombat";

    //icon path
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/clusty.gif";

    //reg expression for extracting the URLs from a page
    private static final String kRegEx = "class=\"textLrg\"><a\\s+href=\"(.*?)\"";

    /**
     * Filled on first use by GetRegExPattern; being static, the first call from any instance
     * compiles it for every instance.
     */
    private static Pattern mRegEx;

    //the reg expression for extracting the number of results from a page
    private static final String kNoResultsRegEx = "</b>[(](.*?)[)]";

    private static Pattern mNoResultsRegEx;

    //the search engine home page URL
    private static final String kSEURL = "http://www.webwombat.com.au";

    public WebWombat()
    {
        // Registers a single sub-engine named "WebWombat" with the shared image path, "en" and
        // "au" codes, two false flags and the "gen" category.
        AddSubSearchEngine("WebWombat", kImagePath, "en", "au", false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return "WebWombat";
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
		return prop.isSearchInCountry();    }

    public boolean GetSearchInLanguage(String aSearchEngine)
    {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
    }
  
    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the keys of mImagePaths and then reused, so sub-engines registered after
        // the first call are not added to the list.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }

        return mSubSearchEngineList;
    }

        public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
        {
            //for the first page do the same as the method GetQueryURL.
            URL url = GetQueryURL(aQuery, 0, aCountry);
            if (url == null)
                return null;

            //append the result offset of the requested page
            String str = url.toString();
            // Page N starts at result (N-1)*10, sent in both f and f1: page 3 appends
            // "&f=20&f1=20", and page 1 appends "&f=0&f1=0".
            str += "&f=" + ((aPageNumber - 1) * kDefaultResultsPerPage) + "&f1=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
            return new URL(str);
        }

        public int GetPageAproximationForPosition(int aPosition)
        {
            return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
        }

        public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
        {
            // The name is percent-encoded as ISO-8859-1, matching GetEncoding; the ri checksum is
            // computed from the raw name, not the encoded one.
            String query = URLEncoder.encode(aQuery.GetName(),
                    "ISO-8859-1");
            query = query.replaceAll(" ", "+");

            String url = kSEURL;
            url += "/aus?ix=" + query + "&ri=" + WebWombatEncode(aQuery.GetName()) + 
                    ((aPageNumber==0) ?"":("&f="+(aPageNumber * kDefaultResultsPerPage)));

            return new URL(url);
        }

        //this calculate a WebWombat code number for the query string
        private int WebWombatEncode(String aString)
        {
            // Sums the char codes of the name, adds 148 and reduces modulo 255, giving 0 to 254.
            // For "ab": 97+98=195, 195+148=343, 343%255=88. An empty name gives 148.
            int val = 0;
            
            for (int i=0; i<aString.length(); i++)
            {
                val += (int)aString.charAt(i);
            }
            
            return (val + 148) % 255;
        }

    public String ExtractResultsFromPage(String aPage,String aSEName)throws Exception
    {
        //extract number of matches
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
        // Only the first parenthesised text after a closing bold tag counts, and a page without
        // one reports "0" rather than null.
        if (matcher.find())
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            //do not forget to call GetSearchResults
        }
        else
        {
            return "0";
        }

        return noResults;
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,String aSEName) throws Exception
    {
        // Matches are appended to the caller's aResult. GetNext then sets mNextPageURL to null,
        // and passing false as aNewResults makes IsLastPage return true.
        GetURLsFromPage(aPage, aResult,aSEName);
        mNextPageURL = GetNext(aPage,aSEName);
        return IsLastPage(aResult.size(), mNextPageURL,aSEName,false);
    }

    //this returns a string or null
    // the next page URL or null in case of last page.
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        //no next page link is extracted
        return null;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult,String aSearchEngineName) throws Exception
    {
        GetURLs(aResult, aPage, GetRegExPattern(),"ISO-8859-1");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSearchEngineName, boolean aNewResults) throws Exception
    {
        // Only the aNewResults flag decides; the result count and next-page URL are ignored.
        return !aNewResults;
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country uses the single cached mImage; each country gets its own cached icon in
        // mImageObjects, and every icon is loaded from the same kImagePath.
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        else
        {
            ImageIcon image = mImageObjects.get(aCountry);
            if (image == null)
            {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(aCountry, image);
            }
            return image;
        }
    }

    public String GetEncoding()
    {
        return "ISO-8859-1";
    }

	public String GetImageName(String aSearchEngine)
	{
	    return mImagePaths.get(aSearchEngine);
	}

      public String GetSubmissionURL(String aSubSearchEngineName)
      {
          return "https://trans.webwombat.com.au/";
      }
      
    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "webwombat.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "webwombat.gif";
    }
	
    private Pattern GetRegExPattern()
    {
        // DOTALL lets .*? run across line breaks in the HTML, and CASE_INSENSITIVE accepts tags
        // and attributes in any letter case.
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(
                kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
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
