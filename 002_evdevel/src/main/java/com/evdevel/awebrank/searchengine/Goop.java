/*
 * Adapts the Goop Hebrew search site to the shared search-engine framework as a single sub-engine.
 * GetQueryURL puts the page number into the flag parameter of every request. ExtractURLsFromPage
 * scrapes result links through the inherited GetURLs with one regular expression. No next-page
 * link is read: GetNext yields null, and the last-page check depends only on the flag passed to
 * it, so paging works by rebuilding URLs rather than following links.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Goop
    extends com.evdevel.awebrank.searchengine.SearchEngine
    implements com.evdevel.awebrank.searchengine.ISearchEngine, com.evdevel.awebrank.searchengine.ISearchEngine2, com.evdevel.awebrank.searchengine.ISearchEnginePageN, com.evdevel.awebrank.searchengine.ISearchEngineParser
{
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = " Goop";
    /**
     * Group 1 is the href of a link that opens in a new window and is followed by <U>, where the
     * link starts a top-aligned table cell or follows two <BR> tags.
     */
    private static final String kRegEx = "(?:<TR><TD\\s+VALIGN=Top\\s+WIDTH=\\d+\\s+>|<BR><BR>)<A\\s+href=\"(.*?)\"\\s+target='_blank'><U>";
    private static java.util.regex.Pattern mRegEx = null;

    /**
     * Group 1 is the href of the last link marked rel="nofollow", because the greedy ".*" follows
     * "<html".
     */
    private static final String kNextRegEx = "<html.*HREF=\"(.*?)\"\\s+rel=\"nofollow\">";
    private static java.util.regex.Pattern mNextRegEx = null;

    private static final String kSEURL = "http://index.goop.co.il/";

    public Goop()
    {

        // Registers "Goop" with language "iw" and country "il"; the property getters look it up by
        // this name.
        AddSubSearchEngine("Goop", "com/evdevel/awebrank/searchengine/il.gif", "iw", "il", false, false,"gen");

    }


    public String GetDisplayName(String aSearchEngine)
    {

        // Returns the same name for any argument.
        return "Goop";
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


    public java.util.ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new java.util.ArrayList();
            java.util.Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }
        return mSubSearchEngineList;
    }


    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
            return null;
        // Pages 1 and below keep the flag=1 URL; page 3 becomes "&flag=3&". GetQueryURL counts
        // pages from 0, so its page 2 and this method's page 3 produce the same URL.
        if (aPageNumber <= 1)
            return url;
        String str = url.toString();
        // Replaces the flag parameter set in GetQueryURL for page 0, giving "&flag=N".
        str = str.replace("&flag=1&", "&flag=" + (aPageNumber) + "&");
        return new URL(str);
    }


    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public java.net.URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {

        // The country argument is ignored; the one site root is always used.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = kSEURL;
        // The flag is page+1, so page 0 sends flag=1, the value GetQueryURLForPageN rewrites.
        url += "main/search.asp?key="+query+"&flag="+(aPageNumber+1)+"&ct=UOUHDMUOMIR";
        return new URL(url);
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, aSEName);
        // GetNext yields null, so mNextPageURL is cleared, and passing true makes IsLastPage
        // return false on every call.
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        return null;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
            GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // Only the new-results flag decides; result count and next link are ignored.
        return ! aNewResults;
    }


    public String GetName()
    {
        return kName;
    }


    public ImageIcon GetImage(String aCountry)
    {
        // Each country key caches its own icon, but every one loads the same il.gif as the
        // default.
        if (aCountry == null) {
            if (mImage == null)
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/il.gif");

            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);

        if (image == null) {
            image = GetImageIcon("com/evdevel/awebrank/searchengine/il.gif");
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
        return "http://www.google.com/addurl/?continue=/addurl";
    }


    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Returns null for "Google" and an empty string for every other name.
        if (aSubSearchEngineName.equals("Google"))
            return null;
        else
            return "";
    }


    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "google.html";
    }


    public String GetImageURL(String aSearchEngineName)
    {
        return "google.gif";
    }


    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
             // Case-insensitive with DOTALL, so upper-case tags and line breaks inside the markup
             // still match.
             mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL  );
        }
        return mRegEx;
    }


    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
             mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL  );
        }
        return mNextRegEx;
    }

}
