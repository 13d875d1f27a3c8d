/*
 * Queries three regional sites of one engine (a base site, a Mexican one and a Brazilian one) and
 * scrapes their result links and hit counts. The sub-engine name chooses both the base URL and
 * which regexes parse the page, and an integer option picks one of three query forms. Methods
 * ending in "1" first resolve a key into a sub-engine name and option through the base class, then
 * delegate to the matching overload. Paging appends a "&first=" offset instead of following a Next
 * link: GetNext always returns null and ExtractURLsFromPage always reports the page as the last.
 * Compiled Patterns are cached in static fields.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Terra extends SearchEngine implements ISearchEngine2, ISearchEngine, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
    public Terra()
    {
        // Registers three sub-engines. The Mexican one passes true for both flags, and the
        // Brazilian one only for the second. These names serve as map keys and also as the
        // prefixes that the parsing methods test with startsWith.
        AddSubSearchEngine(kSEName, "com/evdevel/awebrank/searchengine/terra.gif", "es", "es", false, false, "gen");
        AddSubSearchEngine(kSENameMX, "com/evdevel/awebrank/searchengine/mx.gif", "es", "mx", true, true, "gen");
        AddSubSearchEngine(kSENameBR, "com/evdevel/awebrank/searchengine/br.gif", "pt", "br", false, true, "gen");
    }
    public void Init()
    {
        // Hands the image-path and property maps filled by the constructor to the inherited
        // InitCountryLanguage, so the constructor must have run first.
        InitCountryLanguage(mImagePaths, mProperties);
    }
    public java.net.URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
            throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {

        // When GetSearchEngineNameAndSearchOption finds nothing, aCountry is used as the
        // sub-engine name with option 0, the "ca=s" query form.
        SearchEngine.SENameOption SenameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURL(aQuery, aPageNumber, SenameOption == null ? aCountry : SenameOption.mSEName,
                SenameOption == null ? 0 : SenameOption.mOption);
    }
    public java.net.URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
            throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {
        SearchEngine.SENameOption SenameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, SenameOption == null ? aCountry : SenameOption.mSEName,
                SenameOption == null ? 0 : SenameOption.mOption);
    }
    public String GetNext1(String aPage, String aCountry)
            throws java.lang.Exception
    {
        // Because GetNext returns null for every name, this also always returns null.
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }
    public String ExtractResultsFromPage1(String aPage, String aSEName)
            throws java.lang.Exception
    {
        return ExtractResultsFromPage(aPage, aSEName);
        }
    public String ExtractResultsFromPage(String aPage, String aSEName)
            throws java.lang.Exception {
        Pattern pattern = null;
        // Only the Brazilian and Mexican sites have count patterns, and Brazil is tested first.
        // Any other name, including the base kSEName, returns "0" without scanning the page.
        if ( aSEName.startsWith(kSENameBR))
        {
            pattern = GetNoResultsRegExPattern();
        }
        else
        if( aSEName.startsWith(kSENameMX))
        {
            pattern = GetNoResultsRegExMxPattern();
        }
        else
            return "0";

        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
        // Group 1 is the raw count text, which GetSearchResults converts. A page without the
        // header returns "0".
        if ( matcher.find())
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        else
            return "0";

    }
    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
            throws java.lang.Exception
    {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }
    public String GetDisplayName(String aSearchEngine)
    {
        String displayName = GetDisplayName1(aSearchEngine);
        // The base name comes from kSEName and the first country, not from aSearchEngine itself.
        // The first language and first country are then added by the inherited helper.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0],
                GetCountry(aSearchEngine)[0]);
    }
    public String GetDisplayName1(String aSearchEngine)
    {
        return GetDisplayName(kSEName, GetCountry(aSearchEngine)[0]);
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
        // Built from the mImagePaths keys only on the first call and cached afterwards.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }
        return mSubSearchEngineList;
    }
    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {
        // The option from GetSECountryLanguageOption selects the query form used by the
        // four-argument overload.
        int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }
    public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
        throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {
        // This always starts from the page-0 URL, and pages 1 and below are returned unchanged.
        // Otherwise the offset is (page-1)*10+1, so page 2 gives "&first=11" and page 3 gives
        // "&first=21".
        URL url = GetQueryURL(aQuery, 0, aCountry, aOption);
        if ( url == null)
            return null;
        if ( aPageNumber <= 1)
            return url;

        String str = url.toString();
        str += "&first=" + ((aPageNumber-1)*10+1);
        return new URL(str);

    }
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, Terra.kDefaultResultsPerPage);
    }
    public java.net.URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }
    public java.net.URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
            throws java.net.MalformedURLException, java.io.UnsupportedEncodingException
    {

        // The query is form-encoded as UTF-8, so "a b" becomes "a+b".
        String query = java.net.URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String url = null;

        // These are exact equals tests. kSEName selects the base site and kSENameMX the Mexican
        // site, while any other string, including an unregistered name, falls through to the
        // Brazilian URL.
        if (aCountry.equals(kSEName) )
        {
           url = kSEURL;
           }
        else
        if (aCountry.equals(kSENameMX) )
        {
            url = kSEURLMX;
        }
        else
            url = kSEURLBR;

        {
         // Option 0 uses "ca=s". Option 1 uses "ca=e", except names starting with kSENameBR, which
         // get the Default.aspx form with "ca=c&source=Search". Option 2 uses "ca=c". Any other
         // value appends nothing, leaving only the base URL with no query.
         switch (aOption)
         {
             case 0:
               url += "default.asp?ca=s&query=" + query;
				break;
             case 1:
               if ( aCountry.startsWith(kSENameBR))
                {
                   url += "Default.aspx?ca=c&source=Search&query=" + query;
                }
               else
               {
                   url += "default.asp?ca=e&query=" + query;
            }
            break;
            case 2:
                   url += "default.asp?ca=c&query=" + query;

            break;
         }
        }

       // Pages here count from 0, so page 1 gives "&first=11", unlike GetQueryURLForPageN, which
       // passes 0 and adds its own offset.
       if ( aPageNumber != 0)
          url += "&first=" + (aPageNumber*kDefaultResultsPerPage+1);
        return new URL(url);
    }
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws java.lang.Exception
    {
        // GetNext always yields null and IsLastPage is called with aNewResults false, so this
        // returns true for every page no matter how many URLs were found.
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }
    public String GetNext(String aPage, String aSearchEngineName)
            throws java.lang.Exception
    {
        return null;
    }
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
        throws java.lang.Exception
    {
        Matcher matcher = null;
        // The Brazilian and Mexican sites first cut the page down to their organic-results
        // section. For other names the matcher stays null, but the next test excludes those names,
        // so it is never used.
        if (aSEName.startsWith(kSENameBR))
        {
            matcher = GetOmitSponsoredRegExPatternBR().matcher(aPage);
        }
        else
        if (aSEName.startsWith(kSENameMX))
        {
            matcher = GetOmitSponsoredRegExPatternMX().matcher(aPage);
        }

        if ( aSEName.startsWith(kSENameBR) || aSEName.startsWith(kSENameMX))
        {
            // If the section is found, only group 1 is scanned; otherwise the whole page is
            // scanned. Both sites share the kRegExBR link pattern.
            if ( matcher.find())
                GetURLs(aResult, matcher.group(1), GetRegExPatternBR(), "UTF-8");
            else
                GetURLs(aResult, aPage, GetRegExPatternBR(), "UTF-8");
            return;
        }
        // Any other name narrows the page to the text between "Resultados del N al M" and the
        // sponsored-results div or the end of input, then applies kRegEx.
        matcher = GetUrlFromPageResultPattern().matcher(aPage);
        if ( matcher.find())
        {
            GetURLs(aResult, matcher.group(1), GetRegExPattern(), "UTF-8");
            }
        else
            GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");

    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
    {
        // The outcome depends only on aNewResults; the size, the next link and the name are
        // ignored.
        return !aNewResults;
    }

    public String GetName()
    {
        return kName;
    }
    public ImageIcon GetImage(String aCountry)
    {
        // A null country gets the shared kImagePath icon. Otherwise the sub-engine's own image
        // path is loaded once and cached under that name in mImageObjects.
        if ( aCountry == null)
        {
            if ( mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        else
        {
            String path = mImagePaths.get(aCountry);
            ImageIcon image = mImageObjects.get(aCountry);
            if ( image == null)
            {
                image = GetImageIcon(path);
                mImageObjects.put(aCountry, image);
            }
            return image;
        }

    }

    public String GetEncoding()
    {
        return "UTF-8";
    }
    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * Every pattern getter below compiles once into a static field, using CASE_INSENSITIVE and
     * DOTALL so matches can span lines.
     */
    private Pattern GetRegExPattern()
    {
        if ( mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }
    private Pattern GetUrlFromPageResultPattern()
    {
        if ( mUrlsResult == null)
            mUrlsResult = Pattern.compile(kRegExNoResults, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mUrlsResult;
        }
    private Pattern GetOmitSponsoredRegExPatternBR()
    {
        if ( mOmitSponsoredRegExBR == null)
            mOmitSponsoredRegExBR = Pattern.compile(kOmitSponsoredRegExBR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mOmitSponsoredRegExBR;
        }
    private Pattern GetOmitSponsoredRegExPatternMX()
    {
        if ( mOmitSponsoredRegExMX == null)
            mOmitSponsoredRegExMX = Pattern.compile(kOmitSponsoredRegExMX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mOmitSponsoredRegExMX;
        }
    private Pattern GetRegExPatternBR()
    {
        if ( mRegExBR == null)
            mRegExBR = Pattern.compile(kRegExBR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExBR;
        }
    private Pattern GetNoResultsRegExPattern()
    {
        if ( mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegEx;
    }
    private Pattern GetNoResultsRegExMxPattern()
    {
        if ( mNoResultsRegExMx == null)
            mNoResultsRegExMx = Pattern.compile(kNoResultsRegExMx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExMx;
    }
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "Terra Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/terra.gif";
    /**
     * Captures the href of a link that follows a "nopatroc" div, a "<br>" or a numbered "<li
     * value=N>", with optional target="_blank" attributes.
     */
    private static final String kRegEx = "(?:<div\\s+id=\"nopatroc\">|<br>|<li\\s+value=\"\\d+\">\\s*)<a href=\"(.*?)\"(?:\\s+target=\"_blank\")*>";
    private static Pattern mRegEx;
    /**
     * GetUrlFromPageResultPattern compiles this to isolate the organic results. Group 1 runs to
     * the "patrocinados" div or, failing that, to the end of input.
     */
    private static final String kRegExNoResults = "Resultados\\s+del\\s+\\d+\\s+al\\s+\\d+(.*?)(?:<div\\s+id=\"patrocinados\">|\\z)";
    private static Pattern mUrlsResult;
    /**
     * The greedy part finds the last "RESULTADOS" that still allows a match. Group 1 runs from the
     * next "exibindo" to the first "</html>".
     */
    private static final String kOmitSponsoredRegExBR = "<html.*RESULTADOS.*?exibindo(.*?)</html>";
    private static Pattern mOmitSponsoredRegExBR;
    /**
     * Group 1 is the text after the last "<h2>RESULTADOS en" header, up to the following "</ul>".
     */
    private static final String kOmitSponsoredRegExMX = "<html.*<h2>RESULTADOS\\s+en(.*?)</ul>";
    private static Pattern mOmitSponsoredRegExMX;
    /**
     * Captures links inside "<li><strong>" items that open in a new window, for both the Brazilian
     * and Mexican pages.
     */
    private static final String kRegExBR = "<li><strong><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
    private static Pattern mRegExBR;
    /**
     * The Brazilian count is the token after the colon in the RESULTADOS header, ending at
     * whitespace.
     */
    private static final String kNoResultsRegEx = "<ul\\s+class=\"resultados\">\\s+<h2>RESULTADOS[^\"]*?\\:\\s+(.*?)\\s+";
    private static Pattern mNoResultsRegEx;
    /**
     * The Mexican count is the text after "de" up to the closing "</h2>".
     */
    private static final String kNoResultsRegExMx = "<ul\\s+class=\"resultados\">\\s+<h2>RESULTADOS[^\"]*?de\\s+(.*?)</h2>";
    private static Pattern mNoResultsRegExMx;
    private static final String kSEName = "Terra";
    private static final String kSENameMX = "Terra.com.mx";
    private static final String kSENameBR = "Terra.com.br";
    private static final String kSEURL = "http://buscador.terra.es/";
    private static final String kSEURLMX = "http://buscador.terra.com.mx/";
    private static final String kSEURLBR = "http://buscador.terra.com.br/";
}
