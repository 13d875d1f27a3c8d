/*
 * Adapts one Portuguese-language engine, registered as a single sub-engine for language pt and
 * country br, to the shared search-engine interfaces. The first-page URL is built from the query
 * text encoded as ISO-8859-1. After each results page is parsed, ExtractURLsFromPage stores that
 * page's next link in the inherited mNextPageURL, and GetQueryURL returns it for any nonzero page
 * number, so each page must be parsed before the next one is requested. Regular expressions pull
 * result URLs, the next link and the total count out of raw HTML; each is compiled once into a
 * static Pattern shared by all instances.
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

public class Aonde
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
    ISearchEnginePageN, ISearchEngineParser
{
    /**
     * Results per page, handed to the inherited position-to-page estimate.
     */
    private static final int kDefaultResultsPerPage = 15;
    /**
     * Captures the q parameter value, lazily up to the first '&', from a string with at least one
     * non-space character before q= and after that '&'.
     */
    private static final String kRegExKWEncoded = "\\S+q=(.*?)&\\S+";
    private static Pattern mRegExKWEncoded = null;
    
    /**
     * Returned by GetName; unlike kSEName it begins with a space, so the two strings are not
     * equal.
     */
    private static final String kName = " Aonde";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/br.gif";
    /**
     * Matches each result block and captures the value of its link's url parameter, from after
     * '?url=' up to the first '&amp;'; the rest of the href must contain no double quote.
     */
    private static final String kRegEx =
        "<div\\s+class=\"resultItem\"" +
            ">\\s+" +
            "<a\\s+href=\"\\S+\\?url=(.*?)&amp;[^\"]*?\"" +
            "\\s+target=\"_blank\"\\s+title=";
    private static Pattern mRegEx = null;
    /**
     * With DOTALL, the greedy '<html.*' makes the capture the href of the last link with this
     * title; each '.' in the title matches any single character, so an accented letter there
     * matches whatever character it decodes to.
     */
    private static final String kNextRegEx =
        "<html.*href='(.*?)'\\s+title='Pr.xima\\s+P.gina'>&gt;";
    private static Pattern mNextRegEx = null;
    
    /**
     * Captures the text inside the strong tag that comes just before the word 'resultados'.
     */
    private static final String kNoResultsRegEx =
        "<span\\s+class=\"count\"><strong>(.*?)</strong>\\s+resultados";
    private static Pattern mNoResultsRegEx = null;
    
    private static final String kSEName = "Aonde";
    private static final String kSEURL = "http://busca.aonde.com/";
    
    public Aonde()
    {
        // Registers the only sub-engine under kSEName with the image path, language pt, country
        // br, both search-in flags false and category gen; the property getters and image lookups
        // below key on this name.
        AddSubSearchEngine(kSEName, kImagePath, "pt", "br",
                           false, false, "gen");
    }

    public String GetDisplayName(String aSearchEngine)
    {
        return kSEName;
    }

    public String GetCategory(String aSearchEngine)
    {
        // Expects a name registered in the constructor; the looked-up properties are used without
        // a null check, as in the getters that follow.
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
        // Built once from the keys of mImagePaths and then cached, so sub-engines registered after
        // the first call are not listed.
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

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
                                   String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
        // Always builds the first-page URL (page 0) so the keys parameter is present, then appends
        // the page number; pages 1 and below return it unchanged, e.g. page 3 gives
        // ...?keys=term&np=3.
        URL url = GetQueryURL(aQuery, 0, aCountry);
        if (url == null)
        {
            return null;
        }
        if (aPageNumber <= 1)
        {
            return url;
        }

        String pageUrl = url.toString();
        pageUrl = pageUrl + "&np=" + Integer.toString(aPageNumber);

        // construct the url for page aPageNumber
        return new URL(pageUrl);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition,
                                              kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber,
                           String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
        // URLEncoder maps a space to '+' and writes non-ASCII letters as ISO-8859-1 bytes, e.g.
        // 'ç' becomes %E7.
        String query = URLEncoder.encode(aQuery.GetName(),
                                         "ISO-8859-1");
        query = query.replaceAll("\\s+", "%20");
        
        String url = kSEURL;
        
        if (aPageNumber == 0)
        {
            url = url + "?keys=" + query;
        }
        else
        {
            // Any nonzero page number ignores the query and reuses the next link saved by the last
            // ExtractURLsFromPage call.
            url = mNextPageURL;
        }
        
        return new URL(url);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName)
        throws Exception
    {
        Pattern pattern = GetNoResultsRegExPattern();

        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;

        // A page without the count marker reports "0"; a match is passed through GetSearchResults
        // before it is returned.
        if (matcher.find())
        {
            noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
        }

        else
        {
            noResults = "0";
        }
        return noResults;
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
                                       String aSEName) throws
        Exception
    {
      // Order matters: URLs are appended to aResult first, so its size includes them when the last
      // page is decided, and mNextPageURL is replaced on every page.
      GetURLsFromPage(aPage, aResult, aSEName);
      mNextPageURL = GetNext(aPage, aSEName);
      // aNewResults is passed as true, so only the result count and the next link decide.
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

    private Pattern GetRegExPatternKWEncoded()
    {
        if (mRegExKWEncoded == null)
        {
            mRegExKWEncoded = Pattern.compile(kRegExKWEncoded,
                                              Pattern.CASE_INSENSITIVE |
                                              Pattern.DOTALL);
        }
        return mRegExKWEncoded;
    }
    
    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        // The string LastPage returns for the next-link pattern is then checked for a q parameter
        // whose value may need re-encoding.
        String next = LastPage(aPage, GetNextRegExPattern());
        Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
        String KWEncoded = null;
        if (matcher.find()) 
        {
            String keyword = matcher.group(1);
            // Only when ContainsASCIICharacters returns false is the keyword encoded as
            // ISO-8859-1, e.g. an 'é' in it becomes %E9.
            if (!ContainsASCIICharacters(keyword)) 
            {
                KWEncoded = URLEncoder.encode(keyword, "ISO-8859-1");
            }
        }
        
        if (KWEncoded == null)
        {
            // Without re-encoding, whitespace in the link becomes %20 so the string can later be
            // passed to new URL.
            next = next.replaceAll("\\s+", "%20");
            return next;
        }
        else
        {
            // replaceAll substitutes every 'q=...&' run, not only the one matched above;
            // URLEncoder output holds no '$' or backslash, so it is taken literally in the
            // replacement string.
            next = next.replaceAll("q=(.*?)&", "q=" + KWEncoded + "&");
            return next;
        }
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult,
                                String aSEName) throws Exception
    {
        // Result links are extracted with the ISO-8859-1 page encoding handed to GetURLs.
        GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL,
                              String aSEName, boolean aNewResults)
        throws Exception
    {
        // Also true when aNewResults is false, whatever the count and next link are.
        return IsLastPage(aResultSize, aNextPageURL) || (!aNewResults);
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * A null country uses the single cached mImage; any other country gets its own cached entry in
     * mImageObjects, loaded from the same image path.
     */
    public ImageIcon GetImage(String aCountry)
    {
        // There are no special images for countries
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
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
        return "ISO-8859-1";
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
        // Only the name Google yields null; every other name, kSEName included, yields an empty
        // string.
        if (aSubSearchEngineName.equals("Google"))
        {
            return null;
        }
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
        // Compiled lazily on first use, case-insensitive and with '.' also matching line breaks;
        // the two patterns below follow the same scheme.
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

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
