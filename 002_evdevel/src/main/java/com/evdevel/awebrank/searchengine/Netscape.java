/*
 * Queries two Netscape search front ends, registered as "Netscape" and "Netscape.fr", and scrapes
 * their HTML result pages with regular expressions. The first page URL is built from the encoded
 * query. ExtractURLsFromPage then collects the result links and stores the page's next link in the
 * inherited mNextPageURL, and GetQueryURL returns that link for any later page, so each page must
 * be parsed before the following one is requested. Each engine name selects its own result,
 * next-link and total-count pattern, and each pattern is compiled once on first use.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Netscape extends SearchEngine implements ISearchEngine, ISearchEngine2,
                 ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngineResults
{
	/**
	 * Used only to approximate which page holds a given ranking position.
	 */
	private static final int kDefaultResultsPerPage = 10;
	
    /**
     * GetDisplayName takes the text before the first space of this value, "Netscape", as the base
     * display name.
     */
    private static final String kName = "Netscape Engines";
    private static Pattern mRegEx;
    /**
     * Group 1 is the result URL: when the href carries a clickedItemURN= redirect, the prefix is
     * skipped and capture stops at the first "&amp;" or the closing quote.
     */
    private static final String kRegEx = "<li\\s+about=\"r\\d+\">\\s*(?:<div\\s+class=\"indent\">|<span class=\"mimetype\">[^\"]*?</span>)*<a\\s+class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S*clickedItemURN=)*(.*?)(?:&amp;\\S*|\")\\s+property=\"f\\:title\"";
    private static Pattern mRegExFR;
    /**
     * For the French page the URL is always taken from after "URN=" up to the first "&amp;", so a
     * result link without that parameter is not matched.
     */
    private static final String kRegExFR = "<a\\s+class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:.*?)URN=(.*?)&amp;[^>]*?\"\\s+property=\"f[:]title\"\\s+>";
    /**
     * The leading "<html.*" is greedy under DOTALL, so the match backtracks to the last "Next"
     * link on the page; group 1 is its href.
     */
    private static final String kNextRegEx = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Next";
    private static Pattern mNextRegEx;
    /**
     * Same shape as the English next-link pattern, for links labelled "Suivant".
     */
    private static final String kNextRegExFR = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Suivant";
    private static Pattern mNextRegExFR;
    /**
     * Total-count patterns keyed by engine name and filled lazily by GetCompetitionPattern; the
     * constructor replaces the table with an empty one.
     */
    private static Hashtable mCompetitionRegEx;

    public static final String kNetscape = "Netscape";
    public static final String kNetscapeFr = "Netscape.fr";

    private static final String kImagePathNetscape = "com/evdevel/awebrank/searchengine/netscape.gif";

    private static final String kSEURL = "http://search.netscape.com/search/";   
    private static final String kSEURLFR = "http://www.netscape.fr/";   
   
    
    
    
    public Netscape()
    {
        AddSubSearchEngine(kNetscape, kImagePathNetscape, "en", "us", false, false, "gen");
        AddSubSearchEngine(kNetscapeFr, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, "gen");
        mCompetitionRegEx = new Hashtable();
    }

    public String GetDisplayName(String aSearchEngine)
    {
    	// With kName "Netscape Engines" the else branch applies and yields "Netscape"; a leading
    	// space would instead drop only that space.
    	String displayName = null;
    	if (kName.startsWith(" "))
    		displayName = kName.substring(1);
    	else
    		displayName = kName.substring(0, kName.indexOf(" "));        
        // A dotted name such as "Netscape.fr" is passed to the base overload together with that
        // engine's first country, "fr"; an undotted name is returned as given.
        if (aSearchEngine.indexOf(".") != -1)
        {
            displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
        }
        else
        {
            displayName = aSearchEngine;
        }
        
        return displayName;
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
    
    /**
     * Built once from the keys of mImagePaths and then cached, so names added later are not
     * listed; the order is the key enumeration order, not the registration order.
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
     * Rebuilds the first-page URL and appends "&page=" plus the page number, so page 3 ends in
     * "&page=3"; the stored next link is not consulted here.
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
        str += "&page=" + aPageNumber;
                    
        return new URL(str);
    }
    

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }    

    /**
     * Page 0 builds a fresh search URL from the UTF-8 encoded query, and any other page number
     * returns the next link saved by the last ExtractURLsFromPage call. Any name other than
     * "Netscape" takes the French branch.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

        String url = null;
        
        if (aCountry.equals(Netscape.kNetscape))
        {
            url = kSEURL; 
            if (aPageNumber == 0)
            {
                url += "search?invocationType=topsearchbox.search&query=" + query;
            }
            else
            {
                url = mNextPageURL;
            }
        }
        else // .fr
        {
            url = kSEURLFR;
            if (aPageNumber == 0)
            {
                url += "aol/search?enc=iso&service=WebMondial&query=" + query + "&p=wf";
            }
            else
            {
                url = mNextPageURL;
            }
        }         
                
                                        
        // For any engine name other than "netscape" (ignoring case), replaceFirst treats
        // "netscape.com" as a regex, with the dot matching any character, and swaps the first
        // match for the engine name.
        if (aCountry.compareToIgnoreCase("netscape") != 0)
		{
            url = url.replaceFirst("netscape.com", aCountry);
		}
		
        return new URL(url);
    }        

    /**
     * The links are parsed first, then the next link is stored for GetQueryURL, and the base
     * IsLastPage decides from the result count and that link whether paging stops.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }
    
    /**
     * Picks the English or French next-link pattern by engine name, extracts the link with the
     * inherited LastPage, and prefixes that engine's base URL via GetNextWithPrefix.
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        if (aSearchEngineName.equals(Netscape.kNetscape))
        {
            return(GetNextWithPrefix(Netscape.kSEURL, LastPage(aPage,GetNextRegExPattern())));
        }
        else
        {
            return(GetNextWithPrefix(Netscape.kSEURLFR, LastPage(aPage,GetNextRegExFRPattern())));
        }        
    }
    
    /**
     * Appends the group 1 matches to aResult. Any name other than "Netscape" uses the French
     * pattern, which only matches links that carry a "URN=" parameter.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        if (aSEName.equals(Netscape.kNetscape))
        {
            GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8"); //$NON-NLS-1$
        }
        else
        {
            GetURLs(aResult, aPage, GetRegExFRPattern(),"UTF-8"); //$NON-NLS-1$
        }
    }

    /**
     * Ignores the engine name and aNewResults and defers to the two-argument base check.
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
     * A null name returns the default Netscape icon, cached in mImage. Otherwise the icon path
     * registered for that name is loaded once and cached in mImageObjects under the name.
     */
    public ImageIcon GetImage(String aCountry)
    {
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage =  GetImageIcon(kImagePathNetscape);
            }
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
     * "Google" itself has no parent; every other name reports "Google" as its parent.
     */
    public String GetGroupParent(String aSubSearchEngineName)
    {
        if (aSubSearchEngineName.equals("Google"))
        {
            return null;
        }
        else
        {
            return "Google";
        }
    }
    
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "netscape.html"; //$NON-NLS-1$
    }    

    public String GetImageURL(String aSearchEngineName)
    {
    	// Only the exact name "Netscape" gets its own icon; every other name, unknown ones
    	// included, gets "fr.gif".
    	if(aSearchEngineName.equals(kNetscape))
    	    return "netscape.gif";
    	else
    	    return "fr.gif";
    }

    /**
     * DOTALL lets the ".*?" runs cross line breaks, and CASE_INSENSITIVE tolerates changes in tag
     * case. The other three getters follow the same lazy pattern.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            mRegEx = Pattern.compile(kRegEx, 
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mRegEx;
    }

    private Pattern GetRegExFRPattern()
    {
        if (mRegExFR == null)
        {
            mRegExFR = Pattern.compile(kRegExFR, 
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mRegExFR;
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
    private Pattern GetNextRegExFRPattern()
    {
        if (mNextRegExFR == null)
        {
            mNextRegExFR = Pattern.compile(kNextRegExFR, 
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mNextRegExFR;
    }
    
    /**
     * Compiles and caches a pattern only for "Netscape" and "Netscape.fr"; any other name yields
     * null and nothing is cached. These patterns use no flags, so case and line breaks must match
     * exactly.
     */
    private Pattern GetCompetitionPattern(String aSEName)
    {
        Pattern pattern = (Pattern)mCompetitionRegEx.get(aSEName);

        if (pattern == null)
        {
        	if (aSEName.equals(kNetscape))
        	{
	        	// Group 1 is the total after "of about"; for example, "<span
	        	// id="upperLimit">10</span></b>&nbsp;of&nbsp;about&nbsp;<b>1,230</b>" gives
	        	// "1,230".
	        	String regExp = "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
	        	pattern = Pattern.compile(regExp);
	
	        	mCompetitionRegEx.put(kNetscape, pattern);
        	}
        	else if (aSEName.equals(kNetscapeFr))
        	{
        		// Group 1 is the total that follows "sur un total de", with either whitespace or a
        		// "&nbsp;" entity after "sur".
        		String regExp = "sur(?:\\s+|&nbsp;)un\\s+total\\s+de\\s*&nbsp;<b>(.*?)</b>";
	        	pattern = Pattern.compile(regExp);
	
	        	mCompetitionRegEx.put(kNetscapeFr, pattern);
        	}
            
        }
        return pattern;
    }
    
    /**
     * Returns "0" when the engine has no pattern, when the pattern finds no match, or when the
     * inherited GetSearchResults reduces the captured text to an empty string; otherwise it
     * returns the normalised count.
     */
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        Pattern pattern = GetCompetitionPattern(aSEName);
        if (pattern == null)
            return "0";
        Matcher match = pattern.matcher(aPage);
        if (match.find())
        {
        	String res = GetSearchResults(match.group(1));
        	if (res.length() == 0)
        		res = "0";
        	
            return res;
        }
        return "0";
    }
}
