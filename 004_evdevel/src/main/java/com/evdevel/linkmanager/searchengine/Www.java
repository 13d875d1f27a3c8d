/*
 * Connects one search site to the link manager's SearchEngine framework. GetQueryURL and GetQuery
 * build a search address from kSEURL and an encoded target. The page parsers then apply regular
 * expressions to the returned HTML to pull out result links, the reported result count and the
 * next-page link. Compiled patterns, the icon, the sub-engine list and the parameter map live in
 * static fields that are filled on first use and then shared by every instance.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Www
    extends SearchEngine
    implements ISearchEngine, ISearchKeyword
{
    private final static String kName = "WWW.ee";
    private final static String kImagePath =
        "com/evdevel/linkmanager/searchengine/www.ee.gif";
    /**
     * The first group skips an optional redirect prefix that ends in "&amp;url=", so group 1 holds
     * only the target URL. Any trailing "&amp;..." parameters stay outside the capture.
     */
    private final static String kRegEx =
        "</a>&nbsp;\\s+<a\\s+href\\s*=\\s*\"(?:\\S*http(?:[:]//|%3a)\\S+" +
        "[.]*(?:www)[.][^\"]*?(?:&amp;url=))*(.*?)(?:&amp;[^\"]*?)*\"\\s+" +
        "style\\s*=\\s*\"color\\:[^>]*?>";
    /**
     * Compiled from kRegEx by GetRegExPattern on the first call and reused afterwards by every
     * instance.
     */
    private static Pattern mRegEx;

    /**
     * Group 1 is the href of a link whose visible text matches the trailing word; the greedy
     * leading .* makes the match settle on the last such link in the page.
     */
    private final static String kNextRegEx =
        "html.*href\\s*=\\s*\"(.*?)\">J..?rgmine";
    private static Pattern mNextRegEx;

    /**
     * Group 1 is the text inside the bold red font tag that follows the leading word; compiled
     * eagerly into mExtractPattern below.
     */
    private final static String kNoResultsRegEx =
        "leiti\\s+<font\\s+color\\s*=\\s*\"#CC0000\"><b>(.*?)</b></font>";

    private final static String kEncoding = "utf-8";
    private final static String kSEURL = "http://search.www.ee/";
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;

    private static final Pattern mExtractPattern =
        Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Stays empty: BuildSEParameters and GetQueryParameters each create an empty map and nothing
     * adds to it.
     */
    private static HashMap mSeParams;

    /**
     * Returns the result count shown on a page, or 0 when the count pattern does not match. The
     * captured text passes through the inherited GetSearchResults and then Integer.parseInt, so a
     * NumberFormatException escapes if what remains is not a plain decimal number.
     */
    public int ExtractResultsFromPage(final String pageText,
                                      final String source) throws Exception
    {
        Matcher m = mExtractPattern.matcher(pageText);
        String results = new String("");
        boolean anythingFound = false;

        if (m.find())
        {
            results = m.group(1);
            anythingFound = true;
        }

        // Runs even when nothing matched, on the empty string; that result is then dropped by the
        // 0 return below.
        results = GetSearchResults(results);

        if (anythingFound)
        {
            return Integer.parseInt(results);
        }

        return 0;
    }

    public String GetDisplayName(final String language)
    {
        return kName;
    }

    public String GetEncoding()
    {
        return kEncoding;
    }

    public ImageIcon GetImage(final String language)
    {
        if (mImage == null)
        {
            mImage = GetImageIcon(kImagePath);
        }
        return mImage;
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * Normalises the next-page link found by LastPage; a null link is passed through unchanged.
     * For example "q=a+b%3A" decodes to "q=a b:", and the whitespace step turns it back into
     * "q=a+b:".
     */
    public String GetNext(final String pageText, final String source)
    throws Exception
    {
        String lp =
            LastPage(pageText, GetNextRegExPattern());

        if (lp != null)
        {
            // Decoding happens only for links carrying an encoded colon, so links that are already
            // decoded are not decoded twice.
            if ((lp.indexOf("%3a") != -1) || (lp.indexOf("%3A") != -1))
            {
                lp =
                    URLDecoder.decode(
                        lp,
                        "utf-8");
            }
            // Each run of whitespace, including spaces produced by decoding a '+', becomes a
            // single '+'.
            lp =
                lp.replaceAll(
                    "\\s+",
                    "+");
        }
        return lp;
    }

    public URL GetQueryURL(final String url, final int pageNumber,
                           final String locale)
    throws MalformedURLException, UnsupportedEncodingException
    {
        final String realUrl =
            "link:" + URLEncoder.encode(url, "utf-8");

        String strUrl =
            kSEURL;

        // For any page number other than 0, the bare base address is returned with no search
        // terms.
        if (pageNumber == 0)
        {
            strUrl += "et/search/" + realUrl + "/?query=" +
                      realUrl + "&SType=1";
        }

        return new URL(strUrl);
    }

    public URL GetQueryURL(final String keyword, final int pageNumber,
                           final String language, final Object param)
    throws MalformedURLException, UnsupportedEncodingException
    {
        return null;
    }

    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            mSubSearchEngineList.add(kName);
        }
        return mSubSearchEngineList;
    }

    public void GetURLsFromPage(final String pageText,
                                final ArrayList listToAddIn,
                                final HashSet uniqueTestSet,
                                final String source) throws Exception
    {
        GetURLs(listToAddIn, uniqueTestSet, pageText, GetRegExPattern(), kEncoding);
    }

    /**
     * A page counts as last when the inherited two-argument check says so or when isLP is false.
     */
    public boolean IsLastPage(final int urlCount, final String pageText,
                              final String source, final boolean isLP)
    throws Exception
    {
        return (IsLastPage(urlCount, pageText) || !isLP);
    }

    public boolean IsUpdateAvailable()
    {
        return true;
    }

    // SE Param Stuff
    public void BuildSEParameters()
    {
        // Replaces any map handed out earlier by GetQueryParameters with a new empty one.
        mSeParams = new HashMap();
    }

    public int GetMaxParameterIndex()
    {
        return 0;
    }

    public String GetParameterDescription(final String language,
                                          final int parameterNum)
    {
        return null;
    }

    public int[] GetParameterType(final int parameterNum)
    {
        return null;
    }

    /**
     * Builds the same address shape as GetQueryURL but without the "link:" prefix; source and
     * parameters are ignored.
     */
    public URL GetQuery(final String url, final String source, final HashMap parameters,
                        final int pageNumber) throws MalformedURLException
    {

        String realUrl = null;

        try
        {
            realUrl = URLEncoder.encode(url, "utf-8");
        }
        catch (Exception e)
        {
            // falls back to the unencoded url below
        }

        // If encoding threw, realUrl is still null and the raw url is used as it is.
        if (realUrl == null)
        {
            realUrl = url;
        }

        String strUrl =
            kSEURL;

        if (pageNumber == 0)
        {
            strUrl += "et/search/" + realUrl + "/?query=" +
                      realUrl + "&SType=1";
        }

        return new URL(strUrl);
    }

    public HashMap GetQueryParameters(final String language)
    {
        if (mSeParams == null)
        {
            mSeParams = new HashMap();
        }
        return mSeParams;
    }

    public String GetValueDescription(final String str,
                                      final int p,
                                      final int vl)
    {
        return null;
    }

    /**
     * Compiles kRegEx case-insensitively with DOTALL on the first call, so a match may span lines,
     * then returns the cached static pattern.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
        {
            mRegEx =
                Pattern.compile(
                    kRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
        {
            mNextRegEx =
                Pattern.compile(
                    kNextRegEx,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        return mNextRegEx;
    }
}
