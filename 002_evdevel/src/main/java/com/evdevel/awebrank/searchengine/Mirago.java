/*
 * Builds search URLs for three regional sub engines (UK, FR and DE), pulls the ranked result links
 * out of each returned HTML page with region-specific regular expressions, and finds the next-page
 * link. GetQueryURL builds the first-page URL for each region. For any later page it returns
 * mNextPageURL, which ExtractURLsFromPage stores after parsing the previous page, so the page must
 * be parsed before the next one is requested. GetQueryURLForPageN pages by offset instead.
 * Property lookups read the inherited maps that the constructor fills, and the compiled patterns
 * are cached in static fields shared by every instance.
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

/**
 * @AddSearchEngine Engine name = "Mirago Engines" Engine icon =
 *                  "com/evdevel/awebrank/searchengine/mirago.gif" Subsearch
 *                  engine name = "Mirago.co.uk" Country = "uk" Language ="en"
 *                  Category = "gen" Image name =
 *                  "com/evdevel/awebrank/searchengine/mirago.gif" Subsearch
 *                  engine name = "Mirago.fr" Country = "fr" Language ="fr"
 *                  Category = "gen" Image name =
 *                  "com/evdevel/awebrank/searchengine/fr.gif" Subsearch search
 *                  engine name = "Mirago.de" Country = "de" Language ="de"
 *                  Category =  "gen" Image name =
 *                  "com/evdevel/awebrank/searchengine/de.gif"
 */
public class Mirago extends SearchEngine implements ISearchEngine,
                                                    ISearchEngine2,
                                                    ISearchEnginePageN,
                                                    ISearchEngineParser,
                                                    ISubmitter
{
    // number of results on one result page
    private final static int kDefaultResultsPerPage = 10;

    /**
     * GetDisplayName uses only the text before the first space, which gives "Mirago".
     */
    private final static String kName = "Mirago Engines";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/mirago.gif";
    
    // first box pattern
    private final static String kRegEx = "<B>\\d+[.]\\s+</B><A\\s+HREF=\"(?:http://\\S+[.](?:mirago|decdna)[.]\\S+?(?:(?:\\d+%2f)+|&url=))*(.*?)\"";
    /**
     * Cached by GetRegExPattern. Group 1 skips any number of leading redirect URLs on mirago or
     * decdna hosts, each ending in a run of digit-plus-%2f segments or in "&url=", and captures
     * the target link that follows.
     */
    private static Pattern mRegEx = null;

    /**
     * Captures the href of the link that follows a closing FONT tag and three non-breaking spaces.
     */
    private final static String kNextRegEx = "</FONT>&nbsp;&nbsp;&nbsp;<A\\s+href=\"(.*?)\"";
    private static Pattern mNextRegEx = null;

    // first box pattern
    private final static String kRegExDE = "class=\"organictitle\"\\s+onMouseOver=\"[^>]*?href=\"(?:http://\\S+[.](?:mirago|decdna)[.]\\S+?(?:(?:\\d+%2f)+|&url=))*(.*?)\">";
    private static Pattern mRegExDE = null;

    /**
     * The greedy "<html.*" with DOTALL pushes the match to the last "Vorw&auml;rts" link on the
     * page.
     */
    private final static String kNextRegExDE = "<html.*href=\"(.*?)\">Vorw&auml;rts";
    private static Pattern mNextRegExDE = null;

    /**
     * As with the DE pattern, the greedy prefix picks the last "Page&nbsp;suivante" link on the
     * page.
     */
    private final static String kNextRegExFR = "<html.*HREF=\"(.*?)\">Page&nbsp;suivante";
    private static Pattern mNextRegExFR = null;

    /**
     * Has no constant; GetUrlFromPageResultPattern compiles it inline.
     */
    private static Pattern mUrlsResult = null;

    // the first URL from the querry
    private final static String kSEURL = "http://www.mirago.co.uk";
    
    /**
     * These names are the keys registered by the constructor and the values that GetQueryURL,
     * GetNext, GetURLsFromPage and GetSiteURL compare against.
     */
    private final static String kMiragoDE = "Mirago.de";
    private final static String kMiragoFR = "Mirago.fr";
    private final static String kMiragoUK = "Mirago.co.uk";
    
    /**
     * Registers the three sub engines, each with its flag image, a language, a country code and
     * the category "gen".
     */
    public Mirago()
    {
        AddSubSearchEngine(kMiragoUK, "com/evdevel/awebrank/searchengine/mirago.gif", "en", "uk", false, false, "gen");
        AddSubSearchEngine(kMiragoFR, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, "gen");
        AddSubSearchEngine(kMiragoDE, "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
    }

    /**
     * All three registered names contain a dot, so each is combined with its first country code,
     * for example "Mirago.fr" gives base "Mirago" with "fr". A name without a dot is returned
     * unchanged.
     */
    public String GetDisplayName(String aSearchEngine)
    {
        String displayName = null;
        if (kName.startsWith(" "))
        {
            displayName = kName.substring(1);
        }
        else
        {
            displayName = kName.substring(0, kName.indexOf(" "));
        }
        
        if(aSearchEngine.indexOf(".") != -1)
            displayName = GetDisplayName(displayName,GetCountry(aSearchEngine)[0]);
        else
            displayName = aSearchEngine;
        
        return displayName;
    }
    

    /**
     * aSearchEngine must be one of the registered sub engine names for the property lookup to find
     * an entry.
     */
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

    /**
     * Built once from the keys of mImagePaths and then cached. Its order is whatever that
     * enumeration yields, not the order of registration.
     */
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
     * aPageNumber counts from 1. The first-page URL gets a result offset of (N-1)*10.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {       
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if(url == null)
            return null;
        
        String str = url.toString();
        // For example, page 1 gives txtOffset=0 and page 3 gives txtOffset=20.
        str += "&txtOffset=" + ((aPageNumber - 1) * kDefaultResultsPerPage);
        
        return new URL(str);
    }
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    /**
     * Only page 0 builds a URL from aQuery. Any other page number returns the stored mNextPageURL
     * and ignores the query.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        String s = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        // URLEncoder turns spaces into "+", and this step rewrites them as %20. A literal plus in
        // the query was already encoded as %2B, so it is not affected.
        s = s.replaceAll("\\+", "%20");

        String url = GetSiteURL(aCountry);

        if (aPageNumber == 0)
        {
            // The DE and FR searches need extra fixed parameters. The UK search takes only qry.
            if (aCountry.equals(kMiragoDE))
            {
                url += "/search_de/search.aspx?qry=" + s + "&ass=&filter=&fsonly=0"; 
            } 
            else if (aCountry.equals(kMiragoFR))
            {
                url += "/scripts/qhandler.aspx?qry=" + s + "&x=0&y=0";
            } 
            else
            {
                url += "/scripts/qhandler.aspx?qry=" + s;
            }
        }
        else
        {
            url = mNextPageURL;
        }

        return new URL(url);
    }   


    /**
     * Appends the links to aResult and stores the next-page link for the following GetQueryURL
     * call. The last-page test then uses the total result count and that link.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        //	extract URLs from page
        GetURLsFromPage(aPage, aResult, aSEName);
        
        //	extract next page
        mNextPageURL = GetNext(aPage, aSEName);
        
        //  we have reached the last page
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
     }
    
    /**
     * Picks the next-link pattern for the sub engine and takes the match through the inherited
     * LastPage. Whitespace is then escaped and the link is prefixed with the host.
     */
    public String GetNext(String aPage, String aSearchEngineName)
    throws Exception
    {
        String next = null;
        if (aSearchEngineName.equals(kMiragoDE)) 
        {
            next = LastPage(aPage, GetNextRegExDEPattern());
        } 
        else if(aSearchEngineName.equals(kMiragoFR))
        {
            next = LastPage(aPage, GetNextRegExFRPattern());
        }
        else
        {
            next = LastPage(aPage, GetNextRegExPattern());         
        }

        // Each run of whitespace becomes a single %20, so "red  car" becomes "red%20car".
        next = next.replaceAll("\\s+", "%20");

        // Each sub engine's own host is the prefix for its relative links; any other name gets
        // the UK host.
        String prefix = GetSiteURL(aSearchEngineName);
        return GetNextWithPrefix(prefix == null ? kSEURL : prefix, next);
    }

    /**
     * The host of each of the three sub engines, or null for any other name.
     */
    private static String GetSiteURL(String aSearchEngineName)
    {
        if (aSearchEngineName.equals(kMiragoUK))
            return kSEURL;
        if (aSearchEngineName.equals(kMiragoFR))
            return "http://www.mirago.fr";
        if (aSearchEngineName.equals(kMiragoDE))
            return "http://de.mirago.com";
        return null;
    }
    
    /**
     * For UK and FR, when the page has a web-results heading, only the text after it is searched,
     * which leaves out links placed above the results. Otherwise the whole page is searched. DE
     * always uses its own pattern on the whole page.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
    throws Exception
    {
        // The matcher is built for every name but is only used by the non-DE branches.
        Matcher matcher = GetUrlFromPageResultPattern().matcher(aPage);
        
        if (aSEName.equals(kMiragoDE)) 
        {
            GetURLs(aResult, aPage, GetRegExDEPattern(), "UTF-8");
        } 
        else if (matcher.find())
        {
            GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
        }
        else
        {
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
        } 
    }
    
	/**
	 * Ignores the engine name and aNewResults. The inherited check uses only the result count and
	 * the next link.
	 */
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
	    return IsLastPage(aResultSize, aNextPageURL);
	}

    public String GetName()
    {	
		return kName;
    }

    /**
     * A null argument returns the main engine icon, loaded on first use. Otherwise each sub
     * engine's icon is loaded from its registered path on first request and then cached in
     * mImageObjects.
     */
    public ImageIcon GetImage(String aCountry)
    {
        if (aCountry == null)
        {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
                
            return mImage;
        }

        String path = mImagePaths.get(aCountry);
        ImageIcon image = mImageObjects.get(aCountry);
        if (image == null)
        {
            image = GetImageIcon(path);
            
            mImageObjects.put(aCountry, image);
        }
        
        return image; 
    }

    /**
     * Pages are read as UTF-8, even though GetQueryURL encodes the query as ISO-8859-1.
     */
    public String GetEncoding()
    {
        return "UTF-8";
    }
    
    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * All sub engines share this one submission URL.
     */
    public String GetSubmissionURL(String aSubSearchEngineName) 
    {
        return "http://www.mirago.co.uk/regions/submit.asp";
    }
    
    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

	public String GetDescriptionURL(String aSearchEngineName) 
	{
		return "mirago.html";
	}
	
	public String GetImageURL(String aSearchEngineName) 
	{
		return "mirago.gif";
	}
    
    /**
     * Every pattern in this class uses CASE_INSENSITIVE and DOTALL, so "." also matches across
     * line breaks in the HTML.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mRegEx;
    }
    
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNextRegEx;
    }
    
    private Pattern GetRegExDEPattern()
    {
        if (mRegExDE == null)
        {
            mRegExDE = Pattern.compile(kRegExDE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mRegExDE;
    }
    
    private Pattern GetNextRegExDEPattern()
    {
        if (mNextRegExDE == null)
        {
            mNextRegExDE = Pattern.compile(kNextRegExDE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNextRegExDE;
    }
    
    private Pattern GetNextRegExFRPattern()
    {
        if (mNextRegExFR == null)
        {
            mNextRegExFR = Pattern.compile(kNextRegExFR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNextRegExFR;
    }
    /**
     * The single-character wildcards in "R.sultats" and "Fran.ais" match the accented letters
     * whatever their encoding. Group 1 captures everything after the heading to the end of the
     * page.
     */
    private Pattern GetUrlFromPageResultPattern()
    {
        if (mUrlsResult == null)
            mUrlsResult = Pattern.compile("(?:Webergebnisse|R.sultats\\s+sur\\s+le\\s+Web\\s+Fran.ais|Web\\s+Results)</P></DT>(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        return mUrlsResult;   
    }


}
