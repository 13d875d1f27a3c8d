/*
 * Builds search URLs for a local-business listing site and parses its result pages for titles, the
 * total-result count and the next-page link. Each locale added through AddSearchEngineLocale is
 * stored in mLocales, and its label becomes the place parameter of the first-page URL. Later pages
 * reuse mNextPageURL, which ExtractURLsFromPage sets from the page it has just parsed, so each
 * page must be extracted before the URL of the page after it is requested. Compiled patterns are
 * kept in static fields once first built. The methods whose names end in 1 split a combined engine
 * name into a name and an option, then delegate.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Openlist extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
    ISearchEngine4, ISearchEngineWithLocalSettings
{
    private static final int kDefaultResultsPerPage = 10;

    private static final String kName = "Openlist Engines";

    private static final String kImagePath = "com/evdevel/awebrank/searchengine/openlist.gif";

    /**
     * Because the leading .* is greedy and DOTALL is set, the match settles on the last
     * single-quoted href that is directly followed by the link text Next; group 1 is that href.
     */
    private static final String kNextRegEx = "<html.*href='(.*?)'>\\s*Next";

    private static Pattern mNextRegEx;

    /**
     * Group 1 is the trimmed anchor text of each numbered business-name entry, such as "3."
     * followed by the link.
     */
    private static final String kRegEx = "<p\\s+class=\"results\\-biz\\-name\"><span>\\d+\\.</span>\\s+<a\\s+href=[^>]*?>\\s*(.*?)\\s*</a>";

    private static Pattern mRegEx;

    /**
     * Group 1 is the text after "out of" up to the closing period, for example "1,234" in "Showing
     * 1 through 10 out of 1,234.".
     */
    private static final String kNoResultsRegEx = "<h4>Showing\\s+\\d+\\s+through\\s+\\d+\\s+out\\s+of\\s+(.*?)\\.</h4>";

    private static Pattern mNoResultsRegEx;

    /**
     * Maps "Openlist.<code>" to a LocalObject; it stays null until the first locale is registered.
     */
    private Hashtable mLocales;

    private static final String kSEURL = "http://www.openlist.com";

    private static final String kSEName = "Openlist";

    public URL GetQueryURL1(Query iQuery, int iNrPage, String iSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption SESearchOption = GetSearchEngineNameAndSearchOption(iSearchEngineName);
        // When the helper cannot split the name it returns null, and the raw name is then used
        // with option 0.
        return GetQueryURL(iQuery, iNrPage, SESearchOption == null ? iSearchEngineName : SESearchOption.mSEName, SESearchOption == null ? 0
            : SESearchOption.mOption);
    }

    public URL GetQueryURLForPageN1(Query iQuery, int iNrPage, String iSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption SESearchOption = GetSearchEngineNameAndSearchOption(iSearchEngineName);
        return GetQueryURLForPageN(iQuery, iNrPage, SESearchOption == null ? iSearchEngineName : SESearchOption.mSEName, SESearchOption == null ? 0
            : SESearchOption.mOption);

    }

    public String GetNext1(String iPage, String iSearchEngineName) throws Exception
    {
        return GetNext(iPage, GetSearchEngineName(iSearchEngineName));
    }

    public String ExtractResultsFromPage1(String iPageResults, String iSearchEngineName) throws Exception
    {
        return ExtractResultsFromPage(iPageResults, GetSearchEngineName(iSearchEngineName));
    }

    public void GetURLsFromPage1(String iPageResults, ArrayList ioStorageContainerURLs, String iSearchEngineName) throws Exception
    {
        GetURLsFromPage(iPageResults, ioStorageContainerURLs, GetSearchEngineName(iSearchEngineName));
    }

    public void Init()
    {
        InitCountryLanguage(mProperties);
    }

    public String GetDisplayName(String properties)
    {
        return AddLanguageCountryToDisplayName(GetDisplayName1(properties), properties, GetLanguage(properties)[0], GetCountry(properties)[0]);
    }

    public String GetDisplayName1(String properties)
    {
        // properties must be a key registered through AddSearchEngineLocale; for any other key
        // lObject is null and the GetName call throws.
        LocalObject lObject = (LocalObject) mLocales.get(properties);
        return new StringBuffer().append("Openlist ").append(lObject.GetName()).toString();
    }

    public String GetCategory(String properties)
    {
        return mProperties.get(properties).getCategory();
    }

    public String[] GetLanguage(String properties)
    {
        return mProperties.get(properties).getLanguage();
    }

    public String[] GetCountry(String properties)
    {
        return mProperties.get(properties).getCountry();
    }

    public boolean GetSearchInCountry(String properties)
    {
        return mProperties.get(properties).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String properties)
    {
        return mProperties.get(properties).isSearchInLanguage();
    }

    /**
     * The list is built only on the first call. Later calls return the same list, even if more
     * locales have been added since.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            if (mLocales != null)
            {
                Set keys = mLocales.keySet();
                for (Iterator iter = keys.iterator(); iter.hasNext();)
                {
                    String locale = (String) iter.next();
                    String imageName = kImagePath;
                    // Every locale shares the default image and the fixed en/us language, country
                    // and "gen" settings.
                    AddSubSearchEngine(locale, imageName, "en", "us", false, false, "gen");
                }
            }
            mSubSearchEngineList = new ArrayList();
            Enumeration propNames = mProperties.keys();
            while (propNames.hasMoreElements())
            {
                Object propName = propNames.nextElement();
                mSubSearchEngineList.add(propName);
            }
        }
        return mSubSearchEngineList;
    }

    public int[] GetPageOptions(String iSENameOption)
    {
        // A single choice of 10 results per page, which matches kDefaultResultsPerPage.
        return new int[] { 10 };
    }

    public URL GetQueryURLForPageN(Query iQuery, int iNrPage, String iSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        return GetQueryURLForPageN(iQuery, iNrPage, iSearchEngineName, GetSECountryLanguageOption(this, iSearchEngineName));
    }

    /**
     * The base URL is always built with page 0. Pages 0 and 1 return it unchanged; page 3, for
     * example, appends "&page=3".
     */
    public URL GetQueryURLForPageN(Query iQuery, int iNrPage, String iSearchEngineName, int iOption) throws MalformedURLException,
        UnsupportedEncodingException
    {
        URL urlInitial = GetQueryURL(iQuery, 0, iSearchEngineName, iOption);
        if (urlInitial == null)
        {
            return null;
        }
        if (iNrPage <= 1)
            return urlInitial;
        String l_url = urlInitial.toString() + "&page=" + iNrPage;
        return new URL(l_url);
    }

    public int GetPageAproximationForPosition(int iPosition)
    {
        return GetPageAproximationForPosition(iPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query iQuery, int iNrPage, String iSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        return GetQueryURL(iQuery, iNrPage, iSearchEngineName, GetSECountryLanguageOption(this, iSearchEngineName));
    }

    /**
     * Returns "0" when the page has no "Showing … out of" header. Otherwise the captured total is
     * passed to GetSearchResults, and its value is returned.
     */
    public String ExtractResultsFromPage(String iPageResults, String iSearchEngineName) throws Exception
    {
        boolean resultInText = false;
        String result = null;
        Pattern regExPattern;
        regExPattern = GetNoResultsRegExPattern();

        Matcher regExMatcher = regExPattern.matcher(iPageResults);
        Object searchResults = null;
        if (regExMatcher.find())
        {
            resultInText = true;
            searchResults = regExMatcher.group(1);
            result = GetSearchResults((String) searchResults);
        }
        if (!resultInText)
        {
            return "0";
        }
        return result;
    }

    public URL GetQueryURL(Query iQuery, int iNrPage, String iSearchEngineName, int iOption) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = URLEncoder.encode(iQuery.GetName(), GetEncoding());
        String url = kSEURL;
        String l_url = null;
        if (iNrPage == 0)
        {
            l_url = url + "/results/?query=" + query;
            if (mLocales != null)
            {
                LocalObject lObj = (LocalObject) mLocales.get(iSearchEngineName);
                // Names with no registered locale still get a URL, just without the place
                // parameter.
                if (lObj != null)
                {
                    String label = lObj.GetName();
                    label = URLEncoder.encode(label, "UTF-8");
                    l_url += "&place=" + label;
                }
            }
        }
        else
            l_url = mNextPageURL;
        return new URL(l_url);
    }

    /**
     * Order matters here: titles are collected first, then the next link is stored for the
     * following GetQueryURL call, and finally the last-page test uses both.
     */
    public boolean ExtractURLsFromPage(String iPageResults, ArrayList ioStorageContainerURLs, String iSearchEngineName) throws Exception
    {
        GetURLsFromPage(iPageResults, ioStorageContainerURLs, iSearchEngineName);
        mNextPageURL = GetNext(iPageResults, iSearchEngineName);
        return IsLastPage(ioStorageContainerURLs.size(), mNextPageURL, iSearchEngineName, false);
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * A null key returns one shared default icon cached in mImage. Other keys are loaded from
     * their configured image path and cached per key in mImageObjects.
     */
    public ImageIcon GetImage(String properties)
    {
        if (properties == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        String image = mProperties.get(properties).getImagePath();
        ImageIcon icon = mImageObjects.get(properties);
        if (icon == null)
        {
            icon = GetImageIcon(image);
            mImageObjects.put(properties, icon);
        }
        return icon;
    }

    public String GetEncoding()
    {
        return "UTF-8";
    }

    public String GetImageName(String iSearchEngineName)
    {
        return mProperties.get(iSearchEngineName).getImagePath();
    }

    public String GetNext(String iPage, String iSearchEngineName) throws Exception
    {
        // Runs of whitespace in the extracted link become %20, so the stored next-page URL holds
        // no raw spaces.
        return LastPage(iPage, GetNextRegExPattern()).replaceAll("\\s+", "%20");
    }

    public void GetURLsFromPage(String iPageResults, ArrayList ioStorageContainerURLs, String iSearchEngineName) throws Exception
    {
        GetTitles(ioStorageContainerURLs, iPageResults, GetRegExPattern(), GetEncoding());
    }

    public boolean IsLastPage(int iStorageContainerURLsSize, String iNextURL, String iSearchEngine, boolean shouldSearchSpamLinks) throws Exception
    {
        // When shouldSearchSpamLinks is false, this returns true whatever the count or next link
        // is. ExtractURLsFromPage always passes false.
        return IsLastPage(iStorageContainerURLsSize, iNextURL) || !shouldSearchSpamLinks;
    }

    private Pattern GetNextRegExPattern()
    {
        // Compiled only on the first call, then reused by every instance through the static field.
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
        {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }

    public void AddSearchEngineLocale(String iCode, String iLang, String iCountry, String iLabel, String iSearchEngineType)
    {
        if (mLocales == null)
        {
            mLocales = new Hashtable();
        }
        // Code "nyc" is stored under "Openlist.nyc". Registering the same code again replaces the
        // earlier entry.
        mLocales.put(new StringBuffer().append(kSEName).append(".").append(iCode).toString(), new LocalObject(iCode, iLang, iCountry, iLabel,
            iSearchEngineType));

    }
}
