/*
 * Adapts the Alexa site to the shared search-engine framework. It builds alexa.com search URLs and
 * reads result links, the next-page link and the total hit count out of returned HTML with
 * precompiled regular expressions. Only offset 0 carries a search term; other offsets produce the
 * bare site URL, while GetNext takes the following page's link from the page itself. Icons and the
 * sub-engine list live in static fields shared by every instance, and the constructor rebuilds the
 * two static tables each time it runs.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Alexa extends SearchEngine implements ISearchEngine,
        ISearchKeyword
{

    private final static String kImagePath = "com/evdevel/linkmanager/searchengine/alexa.gif";

    private static ImageIcon	        mImage;

    /**
     * Built once from the keys of mImagePaths on the first GetSubSearchEngineList call and then
     * reused, even after a later constructor refills the tables.
     */
    private static ArrayList            mSubSearchEngineList = null;

    private static Hashtable            mImagePaths;

    /**
     * Per-name icon cache filled lazily by GetImage; emptied whenever a new instance is
     * constructed.
     */
    private static Hashtable            mImageObjects;

    /**
     * Captures the href of each site listing; the repeated non-capturing group consumes any path
     * up to the last "/siteinfo/", so href="/siteinfo/example.com" yields "example.com".
     */
    private final static Pattern        mRegExPattern = Pattern.compile("<div\\s+class=\"site\\-listing\">\\s*<a\\s+href=\"(?:[^\"]*?/siteinfo/)*(.*?)\"[^>]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The greedy .* after <html makes the match settle on the last href='...' directly followed by
     * "Next", capturing its quoted value.
     */
    private final static Pattern        kNextRegExPattern = Pattern.compile("<html.*href='(.*?)'>Next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Reads the total from a range line such as "1 - 20 out of 1,234 sites" (or "1 to 20"),
     * capturing "1,234".
     */
    private final static Pattern        mExtractResPattern = Pattern.compile("\\d+\\s+(?:\\-|to)\\s+\\d+\\s+out\\s+of\\s+(.*?)\\s+sites", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Replaces the shared static tables on every construction, dropping icons cached by earlier
     * instances, and registers "Alexa" as the only sub-engine with its icon path.
     */
    public Alexa ()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Alexa", kImagePath);
    }

    public String GetNext(String page, String query) throws Exception
    {
        return GetNextWithPrefix("http://www.alexa.com/", LastPage(page, kNextRegExPattern));
    }

    public void GetURLsFromPage(String str, ArrayList urlList, HashSet alreadyGot, String subSEName) throws Exception
    {
        GetURLs(urlList, alreadyGot, str, mRegExPattern, "UTF-8");
    } //end GetURLsFromPage

    public boolean IsLastPage(int offset, String page, String subSearchEngine, boolean hasNext) throws Exception {
		// Paging ends when either the base-class check on offset and page content says so or no
		// next link was found.
		return IsLastPage(offset, page) || !hasNext;
	}
    
    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL()
     */
    public URL GetQueryURL(String domain, int queryOffset, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        // UTF-8 is always supported by the Java platform, so the declared
        // UnsupportedEncodingException does not arise here.
        String enc = URLEncoder.encode(domain, "UTF-8");
        String sQuery = "http://www.alexa.com/";
        // only the first page gets a search query; other offsets return the bare site URL
        if(queryOffset == 0)
        {
            sQuery += "search?q=linkdomain%3A" + enc;
        } //end if first page
        return new URL(sQuery);
    } //end GetQueryURL

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
     */
    public String GetName()
    {
        return "Alexa";
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetImage()
     */
    public ImageIcon GetImage(String subSearchEngine)
    {
         if(subSearchEngine == null)
         {
             if(mImage == null)
             {
                 mImage = GetImageIcon(kImagePath);
             }
             return mImage;
         } else {
             // Each named sub-engine gets its own cached ImageIcon, but all of them are loaded
             // from the same kImagePath whatever the name.
             ImageIcon image = (ImageIcon) mImageObjects.get(subSearchEngine);
             if(image == null)
             {
                 image = GetImageIcon(kImagePath);
                 mImageObjects.put(subSearchEngine, image);
             }
             return image;
         }
    }

    public String GetEncoding()
    {
        return "UTF-8";
    }

    public int ExtractResultsFromPage(String str, String subSEName) throws Exception
    {
        Matcher m =  mExtractResPattern.matcher(str);
        String sTmp = new String("");
        boolean bFound = false;
        if(m.find())
        {
            bFound = true;
            sTmp = m.group(1);
        }

        // GetSearchResults runs on the empty string too when nothing matched; its output is then
        // discarded and 0 is returned.
        String strNumber =  GetSearchResults(sTmp);

        if(bFound)
        {
            // parseInt throws NumberFormatException for text that is not a plain decimal integer,
            // and it leaves this method through its throws clause.
            return Integer.parseInt(strNumber, 10);
        }

        return 0;

    } //end  ExtractResultsFromPage

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            for(Enumeration enumer = mImagePaths.keys(); enumer.hasMoreElements();)
            {
                mSubSearchEngineList.add(enumer.nextElement());
            } //end for
        } //end if
        return mSubSearchEngineList;
    }

    public String GetDisplayName(String seName)
    {
        return "Alexa";
    }

    public boolean IsUpdateAvailable()
    {
        return true;
    }

    public String GetValueDescription(String seName, int index, int entry)
    {
        return "";
    }

    public String GetParameterDescription(String seName, int index)
    {
        return "";
    }

    public int GetMaxParameterIndex()
    {
        return 0;
    }

    public int[] GetParameterType(int index)
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
     */
    public URL GetQueryURL(String expression, int queryOffset, String subSEName, Object seParams)
    {
        return null;
    }

    public URL GetQuery(String query, String subSEName, HashMap configuration, int offset) throws MalformedURLException
    {
        String enc = null;
        try {
             enc = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the raw query is inserted unescaped.
            enc = query;
        }
        String sQuery = "http://www.alexa.com/";
        // same as in GetQueryURL: only the first page gets a search query
        if(offset == 0)
        {
            // Unlike GetQueryURL, no linkdomain: operator is added, so the query text is searched
            // as given.
            sQuery += "search?q=" + enc;
        } //end if
        return new URL(sQuery);
    } //end GetQuery

    /**
     * {@inheritDoc}
     */
    public HashMap GetQueryParameters(String subSEName)
    {
        // A fresh empty map on every call; there are no configurable parameters here.
        return new HashMap();
    }

    public void BuildSEParameters() {
	}
} //end Alexa
