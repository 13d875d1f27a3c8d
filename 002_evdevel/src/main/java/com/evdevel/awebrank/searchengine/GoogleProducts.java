/*
 * Adapts a Google product search, in US, German and UK variants, to the shared search-engine
 * framework. The constructor registers three sub-engines and builds the result-count pattern
 * table. GetQueryURL picks the host from the sub-engine name. ExtractURLsFromPage scrapes product
 * links with GetURLsGoogleProducts and stores the next-page link in the inherited mNextPageURL,
 * which later GetQueryURL calls for nonzero pages return. ExtractResultsFromPage reads the total
 * result count from the page text. The regular expressions are compiled on first use and shared
 * through static fields.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class GoogleProducts
    extends com.evdevel.awebrank.searchengine.SearchEngine
    implements com.evdevel.awebrank.searchengine.ISearchEngine, com.evdevel.awebrank.searchengine.ISearchEngine2, com.evdevel.awebrank.searchengine.ISearchEngineResults, com.evdevel.awebrank.searchengine.ISearchEnginePageN, com.evdevel.awebrank.searchengine.ISearchEngineParser
{
    private static final int kDefaultResultsPerPage = 10;

    /**
     * Maps a key to the result-count pattern; the constructor fills it with a single "us" entry.
     */
    private Hashtable mRegExResults;

    private static final String kName = "Google Product Search Engines";
    /**
     * Group 1 is the product link in a result image cell. Leading redirect segments through the
     * listed hosts, up to parameters such as url%3D, and a "/product_url?q=" prefix are skipped,
     * and the lazy capture stops before "&fr=", "%3F" or the closing quote. GetRegExPattern
     * compiles the same expression as a literal, so an edit here must be repeated there.
     */
    private static final String kRegEx = "<td\\s+class=\"ol\\s+ps-rimg\">\\s*<a\\s+(?:style=\"font-size[:]medium\"\\s+)*href=\"(?:\\S*http(?:[:]//|%3A)\\S+[.](?:mediaplex|buy|dell|pangora|argos|s2d6|tesco|etracker)[.]\\S+?(?:loc%3D|sURL%3D|DURL%3D|url%3D|%26t%3D|%26url%3D|%26et_url%3D))*(?:/product_url[?]q=)*(.*?)(?:(?:&fr=|%3F)[^\"]*?)*\"";
    private static Pattern mRegEx = null;

    /**
     * Group 1 is the href of the link placed just before the empty div with id "nn"; the greedy
     * ".*" after "<html" selects the last such link on the page.
     */
    private static final String kNextRegEx = "<html.*a\\s+href=\"(.*?)\">\\s+<div\\s+id=\"nn\"></div>\\s+<span\\s+class=b>";
    private static Pattern mNextRegEx = null;


    /**
     * Reads the total from text like "Results <b>1</b> - <b>10</b> of about <b>1,230</b>" or its
     * German form, capturing "1,230" up to the next tag.
     */
    private static final String kNoResultsRegEx = "(?:Results|Ergebnisse)\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+(?:of\\s+about|von ca.)\\s+<b>(.*?)<";
    private static Pattern mNoResultsRegEx = null;


    public GoogleProducts()
    {
        //locale (language, country)
        //language category
        //search (in country, in language)
        AddSubSearchEngine("GoogleProducts", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false,"gen");
        AddSubSearchEngine("GoogleProducts.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
        AddSubSearchEngine("GoogleProducts.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, "gen");

        // Fills mRegExResults so ExtractResultsFromPage has its pattern from the first call on.
        InitHashRegEx();
    }


    public String GetDisplayName(String aSearchEngine)
    {

        String displayName = null;
        displayName = "Google Product Search";
        // Plain "GoogleProducts" keeps the fixed name. Dotted names such as "GoogleProducts.de"
        // add their first country, "de", through the inherited overload. Any other name is
        // returned as given.
        if (aSearchEngine.equals("GoogleProducts"))
        {
            displayName = "Google Product Search";
        }
        else if (aSearchEngine.indexOf(".") != -1)
            displayName = GetDisplayName(displayName, GetCountry(aSearchEngine)[0]);
        else
            displayName = aSearchEngine;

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


    public java.util.ArrayList GetSubSearchEngineList()
    {
        // Built from the keys of mImagePaths on the first call and cached, so later registrations
        // do not appear.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new java.util.ArrayList();
            java.util.Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }
        return mSubSearchEngineList;
    }


    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // Starts from the page-0 search URL and appends start=(page-1)*10, so page 1 gives start=0
        // and page 3 gives start=20; page 1 also gets the parameter.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
            return null;
        String str = url.toString();
        str += "&start=" + ((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL(str);
    }


    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {

        // Encoded as UTF-8, matching GetEncoding.
        String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = null;

        // The sub-engine name chooses the host; any name other than the .de and .co.uk variants,
        // "GoogleProducts" included, uses the .com host.
        if (aCountry.equals("GoogleProducts.de"))
        {
            url = "http://froogle.google.de";
        }
        else
        if (aCountry.equals("GoogleProducts.co.uk"))
        {
            url = "http://froogle.google.co.uk";
        }
        else
            url = "http://froogle.google.com";


        // Page 0 builds a new search URL. Other pages return mNextPageURL as stored by the last
        // ExtractURLsFromPage call, so the host chosen above plays no part for them.
        if (aPageNumber == 0)
        {
            url += "/froogle?q="+query+"&btnG=Search+Froogle";
        }
        else
        {
            url = mNextPageURL;
        }


        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        // The "us" pattern is used whatever the engine name. Group 1, the total as text, goes to
        // the inherited GetSearchResults, and a page without the phrase counts as "0".
        Pattern p = GetHashRegExResults(aSEName);
        Matcher m = p.matcher(aPage);
        String result = null;
        if (m.find()) {
            return GetSearchResults(m.group(1));
        } else {
            return "0";
        }
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        // Links are collected first, then the next link is stored for GetQueryURL to return on
        // later pages.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        String base = "http://froogle.google.com";

        // Uses the same host choice as GetQueryURL, so the next link is prefixed with the site
        // that served the page.
        if (aSearchEngineName.equals("GoogleProducts.de"))
        {
            base = "http://froogle.google.de";
        }
        else
        if (aSearchEngineName.equals("GoogleProducts.co.uk"))
        {
            base = "http://froogle.google.co.uk";
        }

        Pattern p = GetNextRegExPattern();
        String next = LastPage(aPage, p);
        return GetNextWithPrefix(base, next);
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
            GetURLsGoogleProducts(aResult, aPage, GetRegExPattern(), GetEncoding());
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // The name and new-results flag are ignored; the inherited check decides from result count
        // and next link.
        return IsLastPage(aResultSize, aNextPageURL);
    }


    public String GetName()
    {
        return kName;
    }


    public ImageIcon GetImage(String aCountry)
    {
        // A null country returns the shared default icon; otherwise the icon registered for that
        // sub-engine name is loaded once and cached under that name.
        if (aCountry == null) {
            if (mImage == null)
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/google.gif");

            return mImage;
        }

        String imagePath = mImagePaths.get(aCountry);
        ImageIcon image = mImageObjects.get(aCountry);

        if (image == null) {
            image = GetImageIcon(imagePath);
            mImageObjects.put(aCountry, image);
        }

        return image;
    }


    public String GetEncoding()
    {
        return "UTF-8";
    }


    private void InitHashRegEx()
    {
        mRegExResults = new Hashtable();
        // This is the only entry, so GetHashRegExResults returns it for every engine name.
        mRegExResults.put("us", GetNoResultsRegExPattern());
    }


    public Pattern GetHashRegExResults(String aSearchEngine)
    {
        return (Pattern)mRegExResults.get("us");
    }


    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }

  /**
   * Appends one cleaned absolute URL per pattern match to aResult and returns that same list. Any
   * failure, including a match whose group 1 is null, is rethrown wrapped as "Error parsing
   * page.".
   */
  public java.util.ArrayList GetURLsGoogleProducts(java.util.ArrayList aResult, String aPage,
                                         java.util.regex.Pattern aPattern, String aDecodeType)
            throws Exception
    {
        try {
            java.util.regex.Matcher matcher = aPattern.matcher(aPage);
            while (matcher.find()) {
                String g = matcher.group(1);
                if (g == null)
                    throw new Exception("Null pattern returned!");

                // Relative product paths are made absolute on the .com host, whichever regional
                // host served the page.
                if (g.startsWith("/products"))
                {
                    g = "http://www.google.com" + g;
                }
                // Decodes repeatedly while a '%' remains, so a doubly encoded "%253A" becomes
                // "%3A" and then ":". Each pass either shortens the string or throws, so the loop
                // ends, and a throw leaves g as far as it was decoded.
                try {
                    //check for more then 1 encoding
                    while (g.indexOf("%") != -1) {
                        g = URLDecoder.decode(g, aDecodeType);
                    }
                } catch (Exception e) {
                } //ignore

                // Trims the value, turns "&amp;" into "&", drops spaces beside slashes and removes
                // newlines.
                String newstr = g.trim().replaceAll("&amp;", "&").replaceAll(" /", "/").replaceAll("/ ", "/").replaceAll("\n", "");
                //in the case of weird addresses
                if (!newstr.toLowerCase().matches("\\w+://.*")) {
                    newstr = "http://" + newstr;
                }
                aResult.add(newstr);
            }
            return aResult;
        }
        catch (Throwable t)
        {
            // Catching Throwable also wraps runtime exceptions and Errors raised during matching
            // into the checked Exception that callers declare.
            throw new Exception("Error parsing page.", t);
        }
    }



    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
             // Case-insensitive and DOTALL, so tags may differ in case and the markup may span
             // lines.
             mRegEx = Pattern.compile("<td\\s+class=\"ol\\s+ps-rimg\">\\s*<a\\s+(?:style=\"font-size[:]medium\"\\s+)*href=\"(?:\\S*http(?:[:]//|%3A)\\S+[.](?:mediaplex|buy|dell|pangora|argos|s2d6|tesco|etracker)[.]\\S+?(?:loc%3D|sURL%3D|DURL%3D|url%3D|%26t%3D|%26url%3D|%26et_url%3D))*(?:/product_url[?]q=)*(.*?)(?:(?:&fr=|%3F)[^\"]*?)*\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL  );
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


    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
             // Compiled on first use; InitHashRegEx triggers this in the constructor, so the
             // static field is set once the first instance exists.
             mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL  );
        }
        return mNoResultsRegEx;
    }

}
