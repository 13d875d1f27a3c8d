/*
 * Finds pages that link to a site, or runs keyword searches, on a family of country search hosts,
 * and scrapes result links, next-page links and result counts. GetQueryURL builds a "link:" query
 * on the default host and clears mFindLinkPartners. GetQuery sets that flag and, for a country
 * search, picks the host, mCntr and a country-specific kNextRegExPattern. Those fields then steer
 * GetNext, which chooses the base URL for the next link, and GetURLsFromPage, which chooses the
 * page section to scan, so a query builder must run before paging. kNextRegExPattern is static, so
 * all instances share whichever version was set last.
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

public class AOL extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchInLangCountry, ICookieProvider
{
    private static final String kName="AOL";
    private static final String kEncoding="UTF-8";
    private static final String kImagePath="com/evdevel/linkmanager/searchengine/aol.gif";

    /**
     * Group 1 is the href value after skipping any prefix up to "URN=", "&amp;s_cu=" or "&u=", and
     * it stops before trailing "&amp…" parameters. Only anchors marked property="f:title" inside
     * `<li about="rN">` items count.
     */
    private static final Pattern kRegExPattern=Pattern.compile("<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:[^\"]*?(?:URN=|&amp;s_cu=|&u=))*(.*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\"",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    /**
     * Not final: GetQueryURL and GetQuery replace it to suit the chosen host.
     */
    private static Pattern kNextRegExPattern=Pattern.compile("<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    /**
     * Captures the total that follows "of about" after the upperLimit span, e.g. the text in
     * `<b>2,310</b>`.
     */
    private static Pattern mExtractURLsPattern= Pattern.compile("<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>",Pattern.CASE_INSENSITIVE| Pattern.DOTALL);

    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    /**
     * Built lazily by GetCountries.
     */
    private ArrayList mCountries;
    /**
     * Null means the default host; GetQuery sets "fr", "de" or "uk" for a country search.
     */
    private String mCntr = null;;
    /**
     * These section patterns are compiled on first use by their private getters.
     */
    private static Pattern mRegExUKOmitSponsored;
    private static Pattern mUrlsFromPageAOLDE;
    private static Pattern mUrlsFromPageAOL;
    private static Pattern mUrlsFromPageAOLFR;

    /**
     * Set to true by GetQuery and false by GetQueryURL; only when it is true does GetNext use a
     * country host.
     */
    private boolean mFindLinkPartners = false;

    public AOL()
    {

        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("AOL", kImagePath);
    }

    /**
     * The next link found by LastPage with kNextRegExPattern is relative, so it is prefixed with
     * the host that matches the last query. The default host is used when mFindLinkPartners is
     * false or mCntr is unrecognised.
     */
    public String GetNext(String htmlCurrentPage,String foundIn) throws Exception
    {
        String kBaseSEURL = null;
        if (mFindLinkPartners != false) {
            if (mCntr == "fr") {
                kBaseSEURL = "http://www.recherche.aol.fr/";
	}
            else if (mCntr == "de"){
                kBaseSEURL = "http://suche.aol.de/aol/";
	}
            else if (mCntr == "uk"){
                kBaseSEURL = "http://search.aol.co.uk/aol/";
	}
            else {
                kBaseSEURL = "http://search.aol.com/aol/";
	}
        }
        else {
            kBaseSEURL = "http://search.aol.com/aol/";
        }

        return GetNextWithPrefix(kBaseSEURL, LastPage(htmlCurrentPage,kNextRegExPattern));
    }

    public void GetURLsFromPage(String htmlCurrentPage,ArrayList linkedPages,
                                HashSet mSetTemp,String foundIn) throws Exception
    {
        // First narrows the page to the results section chosen by mCntr, so links outside it are
        // not collected. If that section is missing, the whole page is scanned instead.
        Matcher kUSMatcher=GetURLsFromPagePattern().matcher(htmlCurrentPage);

        if (kUSMatcher.find())
        {
            GetURLs(linkedPages,mSetTemp,kUSMatcher.group(1),kRegExPattern,kEncoding);
        }
        else
        {
            GetURLs(linkedPages,mSetTemp,htmlCurrentPage,kRegExPattern,kEncoding);
        }
    }

    public boolean IsLastPage(int pageIndex,String htmlPage, String foundIn,boolean foundNext)  throws Exception
    {
        // A null or whitespace-only page ends paging, as does a missing next link.
        if (!foundNext || htmlPage == null || htmlPage.trim().length() == 0){
            return true;
        }

        return false;

    }


public URL GetQueryURL(String queryString,int index, String Language) throws MalformedURLException,UnsupportedEncodingException
   {
       mFindLinkPartners=false;
       // Restores the default next-link pattern, which an earlier GetQuery may have replaced with
       // a country version.
       kNextRegExPattern=Pattern.compile("<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

       int idx=queryString.indexOf("://");

       if (idx!=-1)
       {
        queryString=queryString.substring(idx+3);
       }

       String str="http://search.aol.com/aol/";

       String encodedQuery=URLEncoder.encode(queryString,"UTF-8");

       // Only index 0 carries the query; for other indexes the bare host URL is returned, since
       // later pages come from GetNext.
       if (index==0)
       {
        str=str+"search?query=link%3A"+encodedQuery;
       }

       return new URL(str);
   }

   public String GetName()
   {
       return kName;
   }

   public ImageIcon GetImage(String seName) {
        if (seName == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;

        } else {
            // Only "AOL" is registered, so any other name finds a null path here.
            String path = (String) mImagePaths.get(seName);

            ImageIcon img = (ImageIcon) mImageObjects.get(seName);
            if (img == null) {
                img = GetImageIcon(path);
                mImageObjects.put(seName, img);
            }
            return img;
        }
    }


    public String GetEncoding()
   {
       return kEncoding;
   }

   public int ExtractResultsFromPage(String foundIn,String htmlCurrentPage) throws Exception
    {
        Matcher kResultsMatcher=mExtractURLsPattern.matcher(foundIn);
        String tempStr= new String("");
        boolean findOnFirstPage=false;

        if (kResultsMatcher.find())
        {
            findOnFirstPage=true;
            tempStr=kResultsMatcher.group(1);
        }

        tempStr=GetSearchResults(tempStr);

        if (findOnFirstPage!=false)
        {
            int numResults=0;
            numResults=Integer.parseInt(tempStr,10);
            return numResults;
        }
        else
        {
            return 0;
        }
    }

    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();

            Enumeration e = mImagePaths.keys();

            while (e.hasMoreElements()) {
                mSubSearchEngineList.add(e.nextElement());
            }
        }
        return mSubSearchEngineList;
    }



    public String GetDisplayName(String seName)
    {
        return "AOL";
    }

    public boolean IsUpdateAvailable() {
            return true;
        }

    public URL GetQueryURL(String feed, int index, String item, Object type) { return null ;}

    public void BuildSEParameters(){}

    public HashMap GetQueryParameters(String language) {
        return new HashMap();
    }

    /**
     * seParams must be non-null. A country search happens only when a language/country parameter
     * is present and GetWebSearch() is false. A country other than fr, de or uk keeps the default
     * URL, while mCntr and kNextRegExPattern keep whatever values they already held.
     */
    public URL GetQuery(String query, String language, HashMap seParams, int index) throws MalformedURLException {

        mFindLinkPartners = true ;


        SELangCountryParam selcp = (SELangCountryParam)seParams.get(LANG_SEARCH);
        String kSearchURLAOL = "http://search.aol.com/aol/search?s_it=comsearch40&query=";

        if (selcp != null && selcp.GetWebSearch() == false)
        {
            String country = selcp.GetSearchCountry() ;
            if (country.equals("fr")) {
                kSearchURLAOL = "http://recherche.aol.fr/aol/search?invocationType=topsearchbox.search&rp=countryFR&query=";
                mCntr = "fr";
                // The French page's next link must be followed by the "Suivant" label.
                kNextRegExPattern=Pattern.compile("<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Suivant",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            } else if (country.equals("de")) {
                kSearchURLAOL = "http://suche.aol.de/aol/search?invocationType=topsearchbox.search&rp=countryDE&query=";
                mCntr = "de";
                // The German page marks its next link with a gspPageNext span rather than nextRes.
                kNextRegExPattern=Pattern.compile("<span\\s+class=\"gspPageNext\"><a\\s+href=\"(.*?)\">",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            } else if (country.equals("uk")) {
                kSearchURLAOL = "http://search.aol.co.uk/web?x=0&y=0&isinit=true&restrict=countryUK&query=";
                mCntr = "uk";
                kNextRegExPattern=Pattern.compile("<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\"",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            }
        }
        else
        {
            kNextRegExPattern=Pattern.compile("<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            mCntr = null;
        }

        StringBuffer sb = new StringBuffer(kSearchURLAOL);

        String q = null;
        try {
            q = URLEncoder.encode(query, GetEncoding());
        } catch (UnsupportedEncodingException ignored) {
        }
        if (q == null) q = query;

        // As in GetQueryURL, only the first page gets the query appended.
        if (index == 0) {
            sb.append(q);
        }

        return new URL(sb.toString());
    }

    public String GetParameterDescription(String name, int index) {
        return "";
    }

    public String GetValueDescription(String name, int index, int index2) {
        return "";
    }


    public int GetMaxParameterIndex() {
        return 0; // no parameters
    }

    public int[] GetParameterType(int index) {
        return null; // no parameters
    }

    /**
     * A fixed list of the three country codes that GetQuery handles, built once per instance.
     */
    public ArrayList GetCountries()
    {
        if (mCountries != null)
        {
            return mCountries;
        }

        mCountries = new ArrayList();
        mCountries.add("fr");
        mCountries.add("de");
        mCountries.add("uk");
        return mCountries;
    }

    /**
     * Returns null: no language choices are offered.
     */
    public ArrayList GetLanguages()
    {
        return null;
    }

    private Pattern GetRegExUKOmitSponsored()
    {
        if (mRegExUKOmitSponsored != null)
        {
            return mRegExUKOmitSponsored;
        }

        // Captures from "Web Results" up to "sponsored links" or the end of input, so the
        // sponsored block is not scanned.
        mRegExUKOmitSponsored = Pattern.compile("Web\\s+Results(.*?)(?:sponsored\\s+links|\\z)",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mRegExUKOmitSponsored;
    }

    private Pattern GetUrlsFromPageResultDEPattern()
    {
        if (mUrlsFromPageAOLDE != null)
        {
            return mUrlsFromPageAOLDE;
        }
        // Captures from the MSL div up to the SLL div marker, or up to `</html>` when that marker
        // is absent.
        mUrlsFromPageAOLDE = Pattern.compile("<div\\s+class=\"MSL\">(.*?)(?:<\\!\\-\\-sSLMS\\-\\-><div\\s+class=\"SLL\">|</html>)",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mUrlsFromPageAOLDE;
    }

    private Pattern GetUrlsFromPageResultPattern()
    {
        if (mUrlsFromPageAOL != null)
        {
            return mUrlsFromPageAOL;
        }
        mUrlsFromPageAOL = Pattern.compile("<!--sMSL-->(.*?)(?:<!--eMSL MSLS-->)",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mUrlsFromPageAOL;
    }

    private Pattern GetUrlsFromPageResultFRPattern()
    {
        if (mUrlsFromPageAOLFR != null)
        {
            return mUrlsFromPageAOLFR;
        }
        mUrlsFromPageAOLFR = Pattern.compile("<!--eDIVIDER--><!--sMSL-->(.*?)<!--eMSL-->",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mUrlsFromPageAOLFR;
    }

    /**
     * Unrecognised mCntr values fall back to the default section pattern.
     */
    private Pattern GetURLsFromPagePattern()
    {
        if (mCntr == null)
        {
            return GetUrlsFromPageResultPattern();
        }
        else if (mCntr == "uk")
        {
            return GetRegExUKOmitSponsored();
        }
        else if (mCntr == "de")
        {
            return GetUrlsFromPageResultDEPattern();
        }
        else if (mCntr == "fr")
        {
            return GetUrlsFromPageResultFRPattern();
        }
        return GetUrlsFromPageResultPattern();
    }


    public String GetDisplayCountryString(String country)
    {
        return GetDisplayCountryStringSE(country);
    }

    public String GetDisplayLanguageString(String lang)
    {
        return GetDisplayLanguageStringSE(lang);
    }


    /**
     * Refuses cookies for every URL.
     */
    public boolean AllowCookies(String seURL){ return false;}
 }
