/*
 * Adapts the Goo.ne.jp web search to the shared search-engine framework by building EUC-JP encoded
 * query URLs and scraping result links and the next-page link from the returned HTML. A crawl
 * starts with GetQueryURL at page 0. Each ExtractURLsFromPage call then collects links, stores the
 * next-page link in the inherited mNextPageURL and reports whether the last page was reached.
 * Later GetQueryURL calls with a nonzero page return that stored link. The metadata getters read
 * the properties the constructor registered under the single sub-engine name.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Goo
    extends com.evdevel.awebrank.searchengine.SearchEngine
    implements com.evdevel.awebrank.searchengine.ISearchEngine, com.evdevel.awebrank.searchengine.ISearchEngine2, com.evdevel.awebrank.searchengine.ISearchEnginePageN, com.evdevel.awebrank.searchengine.ISearchEngineParser, com.evdevel.awebrank.searchengine.ISubmitter
{
    /**
     * Results per Goo page; GetQueryURLForPageN steps by the same 10, written there as a literal.
     */
    private static final int kDefaultResultsPerPage = 10;
    /**
     * The leading space matters: GetDisplayName drops only that first character, giving "Goo".
     */
    private static final String kName = " Goo";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/goo.gif";
    /**
     * These patterns are static, compiled on first use by their getters and then shared by every
     * instance.
     */
    private static java.util.regex.Pattern mRegEx = null;
    private static java.util.regex.Pattern mExcludeSponsoredRegEx = null;
    private static java.util.regex.Pattern mNextRegEx = null;


    public Goo()
    {
        // Registers the one sub-engine "Goo.ne.jp" with language "ja", country "jp", both
        // search-in flags false and category "gen"; every property getter below looks it up by
        // this name.
        AddSubSearchEngine("Goo.ne.jp", kImagePath, "ja", "jp", false, false, "gen");

    }


    public String GetDisplayName(String aSearchEngine)
    {

        String displayName = null;

        // With kName = " Goo" the first branch runs and yields "Goo"; the else branch would keep
        // the text before the first space.
        if (kName.startsWith(" ")) {
            displayName = kName.substring(1);
        } else {
            displayName = kName.substring(0, kName.indexOf(" "));
        }

        // A dotted name such as "Goo.ne.jp" is combined with its first registered country, "jp",
        // by the inherited two-argument overload; an undotted name is returned unchanged.
        if (aSearchEngine.indexOf(".") != -1) {
            displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
        } else {
            displayName = aSearchEngine;
        }

        return displayName;
    }


    public String GetCategory(String aSearchEngine)
    {
        // Assumes aSearchEngine was registered by the constructor; the other property getters rely
        // on the same lookup.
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
        // Built from the keys of mImagePaths on the first call and cached, so sub-engines added
        // after that call are not listed.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new java.util.ArrayList();
            java.util.Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements()) {
                mSubSearchEngineList.add(en.nextElement());
            }
        }
        return mSubSearchEngineList;
    }


    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {

        // Always starts from the page-0 search URL rather than mNextPageURL, so it works without
        // any page having been parsed.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null) {
            return null;
        }
        if (aPageNumber <= 1) {
            return url;
        }

        String str = url.toString();

        // Appends an offset of (page-1)*10, so page 3 gives "&FR=20"; pages 1 and below return the
        // plain URL above.
        str += "&FR=" + ((aPageNumber-1)*10);

        return new URL(str);

    }


    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public java.net.URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {

        // Encoded as EUC-JP to match GetEncoding.
        String query = URLEncoder.encode(aQuery.GetName(), "EUC-JP");
        String url = "http://search.goo.ne.jp/";
        // Page 0 builds the fixed search URL with the encoded query in MT; any other page returns
        // mNextPageURL, whatever the last ExtractURLsFromPage call stored there.
        if (aPageNumber == 0)
        {
            url += "web.jsp?UI=web&TAB=web&CK=0&QGR=1&UI=web&QGA=1&DE=2&OCR=0&MT="
                    + query + "&web.x=0&web.y=0&web=%A5%A6%A5%A7%A5%D6&JP=1&DC=10";
        } else {
            url = mNextPageURL;
        }
        return new URL(url);
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        // Links are collected first, then the next link is stored, and that stored link is what
        // GetQueryURL returns for later pages.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        String base = "http://search.goo.ne.jp/";
        Pattern p = GetNextRegExPattern();
        // The inherited LastPage applies the pattern, and GetNextWithPrefix joins its result to
        // the site root.
        String next = LastPage(aPage, p);
        return GetNextWithPrefix(base, next);
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        Matcher m;
        //exclude sponsored results
        Pattern p = GetExcludeSponsoredRegExPattern();
        // When the results marker is present only the text after it is scanned, because DOTALL
        // lets group 1 run to the page end; without the marker the whole page is scanned.
        m = p.matcher(aPage);
        if (m.find()) {
            GetURLs(aResult, m.group(1), GetRegExPattern(), GetEncoding());
        } else {
            GetURLs(aResult, aPage, GetRegExPattern(), GetEncoding());
        }

    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
        // The name and new-results flag are ignored; the decision rests on the inherited check of
        // result count and next link.
        return IsLastPage(aResultSize, aNextPageURL);
    }


    public String GetName()
    {
        return kName;
    }


    public ImageIcon GetImage(String aCountry)
    {
        // A null country returns one shared icon; any other key gets its own cached icon, though
        // every key loads the same image file.
        if (aCountry == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        } else {
            ImageIcon image = mImageObjects.get(aCountry);
            if (image == null) {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(aCountry, image);
            }
            return image;
        }
    }


    public String GetEncoding()
    {
        return "EUC-JP";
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
        if (aSubSearchEngineName.equals("Google")) {
            return null;
        } else {
            return "Google";
        }
    }


    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "goo.html";
    }


    public String GetImageURL(String aSearchEngineName)
    {
        return "goo.gif";
    }


    private Pattern GetRegExPattern()
    {
        if (mRegEx == null) {
            // Group 1 is the href of each title link inside a list item, minus any non-space
            // prefix ending in "DEST="; the lazy capture stops at the closing quote or at "&no=".
            mRegEx = Pattern.compile("<li(?:\\s+style=\"[^\"]*?\")*>\\s*<div\\s+class=\"title\">\\s*" +
                            "<a\\s+(?:id=\"a\\d+\"\\s+)*href=\"(?:\\S+DEST=)*(.*?)(?:\"|&no=)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetExcludeSponsoredRegExPattern(){
        if (mExcludeSponsoredRegEx == null){
            // Group 1 is everything after the marker comment, up to the end of the page.
            mExcludeSponsoredRegEx = Pattern.compile("<!--SEARCH-RESULTS-->(.*)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mExcludeSponsoredRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null) {
            // The greedy ".*" after "<html" makes the match settle on the last href on the page
            // that leads to "&from=next"; group 1 is the link up to that parameter.
            mNextRegEx = Pattern.compile("<html.*" +
                    "href=\"(.*?)&from=next",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }
}
